import com.lorrofen.fwkagiencryption.KAGIEncryption;

import jaltetro.convenienthttp.ConvenientHTTP;
import jaltetro.convenienthttp.HTTPStatusListener;
import jaltetro.fwxmlobject.XMLObject;

/**
  * Class KARTServerConnection implements a custom
  * interface to the KART server via HTTP.
  * The method "processMessage(int, String)" sends
  * a message to the server and returns a status code.
  * Progress reports received from the underlying
  * ConvenientHTTP request are forwarded to the
  * KARTConnectionListener supplied at construction.
  * After a message has been processed, the accessor
  * methods of this class return the values extracted
  * from the server response.
  * <BR></BR><BR></BR>The values returned by processMessage are:<BR></BR><BR></BR>
  * a.SERVER_CONNECTION_SUCCESSFUL is returned if the connection and transmission are successful<BR></BR>
  * b.SERVER_CONNECTION_TIMEOUT is returned if the specified connection timeout is exceeded<BR></BR>
  * c.SERVER_CONNECTION_INVALID_URL is returned if the server URL is invalid<BR></BR>
  * d.SERVER_CONNECTION_CONNECTION_EXCEPTION is returned if a network or connection exception occurs<BR></BR>
  * e.SERVER_CONNECTION_NULL_RESPONSE_CONTENT is returned if the response returned from the server is null<BR></BR>
  * f.SERVER_CONNECTION_NO_AVAILABLE_INSTANCE is returned if the server instance is unavailable<BR></BR>
  * g.SERVER_CONNECTION_CAN_NOT_PARSE_DATA is returned if the data can not be parsed<BR></BR><BR></BR>
  */

public class KARTServerConnection extends XMLObject implements HTTPStatusListener {

   /**
     * Connection status value for invalid storefront 
     * address.  Static final int (-700).
     */
   public static final int SERVER_CONNECTION_INVALID_URL = -700;
   /**
     * Connection status value for exceeded timeout.
     * Static final int (-600).
     */
   public static final int SERVER_CONNECTION_TIMEOUT = -600;
   /**
     * Connection status value for unknown connection exception.
     * Static final int (-500).
     */
   public static final int SERVER_CONNECTION_CONNECTION_EXCEPTION = -500;
   /**
     * Connection status value for null response from server.
     * Static final int (-400).
     */
   public static final int SERVER_CONNECTION_NULL_RESPONSE_CONTENT = -400;
   /**
     * Connection status value for server instance unavailable at this time.
     * Static final int (-300).
     */
   public static final int SERVER_CONNECTION_NO_AVAILABLE_INSTANCE = -300;
   /**
     * Connection status value for unexpected condition with call to
     * parse the server response content.
     * Static final int (-200).
     */
   public static final int SERVER_CONNECTION_CAN_NOT_PARSE_DATA = -200;
   /**
     * Connection status value for successful open, transmit
     * and response return from server.
     * Static final int (100).
     */
   public static final int SERVER_CONNECTION_SUCCESSFUL = 100;

   private static final boolean _DEBUG_DEFAULT = false;

   /**
    * Each entry is trimmed and matched case-insensitively as a substring anywhere in the raw
    * response, so a longer server text that contains it still counts.
    */
   private static final String[] _NO_INSTANCE_STRINGS = { "no instance available" };

   /**
    * Every message starts from this root element with empty attributes. The setters fill the
    * attributes in, and prepareForMessageSend replaces the body with the hex-encoded payload.
    */
   private static final String _TEMPLATE = "<kagiMessage encryption=\"\" lang=\"\"" +
                                                 " messageType=\"\"" +
                                                 " messageVersion=\"\"" +
                                                 " sourceID=\"\"" +
                                                 " sourceTransactionKey=\"\"" +
                                                 " xmlns=\"http://www.lorrofen.com\"></kagiMessage>";

   private boolean _debugEnabled;
   private String _kartServerURL;
   private KARTConnectionListener _listener;
   private String _lastResponseContent;
   private Exception _lastMessageException;
   private String _lastMessageContent;
   private String _kartTransactionKey;
   private String _transactionID;
   private String _status;
   private String _userMessageString;
   private Boolean _isTestOrder;


   /**
     * Default constructor.
     * @param listener A listener that will recieve messages
     * on status changes.
     * @param serverURL the URL that points to the storefront
     * KART login servlet on the target Kagi secure server.
     */

   public KARTServerConnection(KARTConnectionListener listener, String serverURL) throws Exception {
      // Attributes set through the setters stay on this object across calls, because
      // processMessage never resets them. Only the element body and the extracted response values
      // are replaced on each send.
      super(_TEMPLATE);
      _listener = listener;
      _kartServerURL = serverURL;
      _debugEnabled = _DEBUG_DEFAULT;
   }

   /**
     * Sets the language for a message
     * that is about to be sent to the server.
     * Calling this method is optional.  If it
     * is never called, the 'lang' attribute
     * remains empty.
     * @param lang The language
     */

   public void setLang(String lang) {
      setAttribute("lang", lang);
   }

   /**
     * Sets the message type for a message
     * that is about to be sent to the server.
     * @param messageType The message type
     */

   public void setMessageType(String messageType) {
      setAttribute("messageType", messageType);
   }

   /**
     * Sets the version of a message
     * that is about to be sent to the server.
     * Calling this method is optional.  If it is
     * not called, the message version attribute
     * remains empty.
     * @param messageVersion The version
     */

   public void setMessageVersion(String messageVersion) {
      setAttribute("messageVersion", messageVersion);
   }

   /**
     * Sets the source ID for a message
     * that is about to be sent to the server.
     * @param sourceID The source
     */

   public void setSourceID(String sourceID) {
      setAttribute("sourceID", sourceID);
   }

   /**
     * Sets the source transaction key for a message
     * that is about to be sent to the server.
     * Calling this method is optional.  If it is
     * not called, the message source transaction
     * key attribute remains empty.
     * @param sourceTransactionKey The source transaction key
     */

   public void setSourceTransactionKey(String sourceTransactionKey) {
      setAttribute("sourceTransactionKey", sourceTransactionKey);
   }

   /**
     * Sets the debug status for the connection.
     * If debug is enabled, progress and status
     * information will be generated via System.out.println
     * messages.
     * @param enabled True if debug is enabled, false otherwise
     */

   public void setDebugEnabled(boolean enabled) {
      _debugEnabled = enabled;
   }

   /**
     * Returns a String containing the URL of the storefront
     * KART processing servlet.
     * @return A String containing the URL of the storefront
     * KART processing servlet.
     */

   public String getConnectionURL() {
      return _kartServerURL;
   }

   /**
     * Returns an exception that may
     * have been generated while handling
     * a specific connection with the server
     * via the KARTServerConnection.processMessage
     * method.
     */

   public Exception getException() {
      return _lastMessageException;
   }

   /**
     * Returns a String containing the
     * content of the last message sent
     * to the server.
     */

   public String getLastMessageContent() {
      return _lastMessageContent;
   }

   /**
     * Returns a String containing the
     * content received from the server
     * via the processMessage method.
     */

   public String getResponseContent() {
      return _lastResponseContent;
   }

   /**
     * Returns a String containing the KART
     * transaction key received from the server
     * via the processMessage method.
     */

   public String getKartTransactionKey() {
      return _kartTransactionKey;
   }

   /**
     * Returns a String containing the Kagi
     * transaction ID received from the server
     * via the processMessage method.
     */

   public String getTransactionID() {
      return _transactionID;
   }

   /**
     * Returns a String containing the request status
     * received from the server after processing 
     * the last processMessage method call, or null
     * if no status data was returned.
     */

   public String getRequestStatus() {
      return _status;
   }

   /**
     * Returns a String containing the string
     * presented to the end user after the processing
     * of the most recent message sent to the server.
     */

   public String getUserMessageString() {
      return _userMessageString;
   }

   /**
     * Returns a Boolean value indicating if the order has
     * been processed as a test order by the remote
     * processing system, or null if this could not
     * be determined from the response.
     */

   public Boolean getIsTestOrder() {
      return _isTestOrder;
   }

   /**
     * Acts as a synchronous request mechanism that
     * sends the xmlContent parameter to the server,
     * receives the response data from the server
     * and parses the received data.  The server
     * will be contacted at the URL supplied to the
     * constructor.  The timeout parameter is passed
     * to the underlying ConvenientHTTP request.
     * After the call has completed,
     * the response content may be accessed via the getResponseContent()
     * method and other information may be extracted
     * using the accessor methods supplied by this class.
     * @param msTimeout The connection timeout, in milliseconds
     * @param XMLContent A String containing the XML to be
     * sent to the connected server.
     * @return
     *
     * <DL COMPACT>
     * <LI> 
     * SERVER_CONNECTION_SUCCESSFUL (100) If the connection, transmission, receipt and parsing of the data all succeeded.</LI>
     * <LI>
     * SERVER_CONNECTION_TIMEOUT (-600) If the connection timed out.</LI>
     * <LI> 
     * SERVER_CONNECTION_INVALID_URL (-700) If the storefront URL was 
     * invalid.</LI>
     * <LI>
     * SERVER_CONNECTION_CONNECTION_EXCEPTION (-500) If a network
     * communication error occurred.</LI>
     * <LI>
     * SERVER_CONNECTION_NULL_RESPONSE_CONTENT (-400) If the server
     * returned no content.</LI>
     * <LI>
     * SERVER_CONNECTION_NO_AVAILABLE_INSTANCE (-300) If the server
     * reported that no instance was available.</LI>
     * <LI>SERVER_CONNECTION_CAN_NOT_PARSE_DATA (-200) If there was a data parsing
     * error after transmission completion.</LI>
     * </DL>
     * @throws Exception If the XML content was null or malformed.
     */

   public int processMessage(int msTimeout, String XMLContent) throws Exception {
      // This must run first. It throws on null, too short or malformed content before any network
      // traffic, and it clears the results of the previous call only once the new content has been
      // encoded.
      prepareForMessageSend(XMLContent);
      output("\nServer URL: " + _kartServerURL + "\n");
      
      // A new request object is created for every call. Registering this instance routes progress
      // codes through statusUpdated to the listener.
      ConvenientHTTP handler = new ConvenientHTTP(msTimeout);
      handler.setListener(this);
      int status = handler.sendRequest(_kartServerURL, _lastMessageContent);

      // A timeout records no exception, so getException() stays null (prepareForMessageSend
      // cleared it) and getResponseContent() stays null.
      if (status == ConvenientHTTP.TIMEOUT) {
         output("Connection status: TIMEOUT");
         return SERVER_CONNECTION_TIMEOUT;
      }

      // The URL and connection failures keep the handler's exception so callers can read it
      // through getException().
      if (status == ConvenientHTTP.URL_EXCEPTION) {
         _lastMessageException = handler.getException();
         output("Connection status: URL_EXCEPTION");
         output("Exception: " + _lastMessageException.toString());
         return SERVER_CONNECTION_INVALID_URL;
      }

      if (status == ConvenientHTTP.CONNECTION_EXCEPTION) {
         _lastMessageException = handler.getException();
         output("Connection status: CONNECTION_EXCEPTION");
         output("Exception: " + _lastMessageException.toString());
         return SERVER_CONNECTION_CONNECTION_EXCEPTION;
      } 
     
      // If we have made it to this momement in our lives, we presumably
      // have a response from the server.
      
      _lastResponseContent = handler.getReturnedContent();
      // From here on, getResponseContent() holds the raw, still-encoded server text until decoding
      // succeeds.
      if (_lastResponseContent == null) {
         output("Connection status: Null Response Content");
          return SERVER_CONNECTION_NULL_RESPONSE_CONTENT;
      }
 
      // Nope.  We got somethihng.  Any content, whatsoever?
      // Did the server choose to return text that indicates
      // it's 'too busy' to service us at the moment?

      output("\n\nResponse Content:\n\n" + _lastResponseContent + "\n\n");

      // This check runs on the raw text before decoding, so a plain-text busy reply is reported as
      // SERVER_CONNECTION_NO_AVAILABLE_INSTANCE instead of failing as unparsable data.
      if (checkForNoInstanceError(_lastResponseContent)) {
         output("Connection status: No Instance Available");
         return SERVER_CONNECTION_NO_AVAILABLE_INSTANCE;
      }

      // Seems we can actually talk to the server !!!!
      // Let's de-code the content and stick it in a 
      // place where it might be of use to someone.

      try {
         // On success the decoded document replaces the raw one, so getResponseContent() returns
         // the decoded text. If decoding throws, the raw text remains.
         _lastResponseContent = decodeResponse(_lastResponseContent);

         // And then extract some of the more interesting bits
         // before we lose sight of the whole shebang.

         extractTransactionKeysAndStatus();
         // The success code is returned only when decoding and extraction both completed.
         return SERVER_CONNECTION_SUCCESSFUL;
      } catch ( Exception e ) {
         // If extraction fails partway, the values it already set keep those values, and the
         // failure is reported only through the return code and getException().
         _lastMessageException = e;
         output("Connection status: Could Not Parse Response Values");
         output("Exception: " + _lastMessageException.toString());
         return SERVER_CONNECTION_CAN_NOT_PARSE_DATA;
      }
   }

   private void prepareForMessageSend(String xmlContent) throws Exception {

      // The null check throws IllegalArgumentException directly. Every later failure in this
      // method is rewrapped as a plain Exception.
      if (xmlContent == null) {
         String errorMessage = "Null content supplied to method: KARTServerConnection.processMessage";
         output(errorMessage);
         throw new IllegalArgumentException(errorMessage);
      }

      // Make obvious attempts to get the message content in the form desired by Kagi
 
      try {

         // Get rid of leading and trailing whitespace.
 
         xmlContent = xmlContent.trim();

         // Check to see if the content is reasonably-sized
         // and does not contain the XML tag.  If it does
         // contain that tag, strip it.
 
         int offset = 0;
         int length = xmlContent.length();
         // Five characters are needed for the "<?xml" prefix test below, so shorter content is
         // rejected before substring(0, 5) could throw.
         if (length < 6) {
            throw new IllegalArgumentException("Unreasonably short content supplied to method: KARTServerConnection.processMessage");
         }
         if ((xmlContent.toLowerCase().substring(0, 5).equals("<?xml"))) {
            // The first '>' ends the XML declaration. For example, "<?xml version=\"1.0\"?><a/>"
            // becomes "<a/>". Whitespace after the declaration is kept, since the content is not
            // trimmed again.
            offset = xmlContent.indexOf(">");
            if (offset < 0) {
               throw new IllegalArgumentException("Malformed content supplied to method: KARTServerConnection.processMessage");
            }
            xmlContent = xmlContent.substring(offset + 1, length);
         }

         // Finally, we may get down to the business at hand.  Hex-encode 
         // and insert into our template before sending.

         String encodedData = KAGIEncryption.hexEncodeEfficient(xmlContent);
         // Removing the children first leaves only the current payload as the body, rather than
         // adding to the previous one.
         deleteAllChildren();
         setValue(encodedData);
         _lastMessageContent = getXML();
      }

      catch ( Exception ex ) {
         // The length and declaration exceptions above are also caught here, so callers always see
         // a plain Exception that carries the original message and the supplied content.
         String errorMessage = new String ("Unable to insert content XML in call to method: KARTServerConnection.processMessage" +
                                            "\nNested Exception: " + ex.toString() +
                                            "\nSupplied Content:\n\n" + xmlContent);
         output(errorMessage);
         throw new Exception(errorMessage);
      }

      output ("\n\nMessage content:\n\n" + _lastMessageContent + "\n\n");
      
      // Clear stuff that should not be present from any previous operation
      
      _lastResponseContent = null;
      _lastMessageException = null;
      _kartTransactionKey = null;
      _transactionID = null;
      _status = null;
      _isTestOrder = null;
      _userMessageString = null;
   }

   private boolean checkForNoInstanceError(String responseContent) {
      if (responseContent != null) {
         for (int i = 0; i < _NO_INSTANCE_STRINGS.length; i++) {
            // The response and the pattern are both lowercased, so the match ignores case.
            if ((responseContent.toLowerCase().indexOf(_NO_INSTANCE_STRINGS[i].toLowerCase().trim()) > -1)) {
               return true;
            }
         } 
         return false;
      } else return false;
   }       

   /**
    * The response is expected to be an element whose body is hex text. Only that body is decoded,
    * and the surrounding markup is kept as it is.
    */
   private String decodeResponse(String rawContent) throws Exception {

      try {

         // Decode the text-encoded binary message content. 

         // First, find document offsets from content.

         rawContent = rawContent.trim();
         // The offset normally points just past the root start tag. When a declaration is present,
         // the first '>' closes the declaration, so the search moves on to the next '>'. For
         // example, in "<?xml?><r x=\"1\">HEX</r>" the prefix is "<?xml?><r x=\"1\">", the encoded
         // part is "HEX" and the suffix is "</r>".
         int docStartOffset = rawContent.indexOf(">") + 1;
         if (rawContent.toLowerCase().indexOf("<?xml") > -1 ) {
            docStartOffset = rawContent.indexOf(">", docStartOffset) + 1; 
         }
         // The last '<' is taken as the start of the closing tag. If there is no '<', substring
         // throws, and the call ends up as SERVER_CONNECTION_CAN_NOT_PARSE_DATA.
         int docEndOffset = rawContent.lastIndexOf("<");
         int contentLength = rawContent.length();
         
         // Peel the raw returned data into constituent parts
         
         String preDecrypted = rawContent.substring(0, docStartOffset);
         String encoded = rawContent.substring(docStartOffset, docEndOffset);
         String postDecrypted = rawContent.substring(docEndOffset, contentLength);

         // Decode that thing!
            
         String decoded = KAGIEncryption.hexDecodeEfficient(encoded);

         // Re-assemble the now-decoded document
         
         return new String(preDecrypted + decoded + postDecrypted);
      } catch (Exception e) {
         // Any failure, including bad hex, is rewrapped so that processMessage can report it as
         // SERVER_CONNECTION_CAN_NOT_PARSE_DATA.
         throw new Exception ("KARTServerConnection.decodeResponse exception." +
            "\nNested exception: " + e.toString());
      }
   }

   // Extract identifiers associated with the transaction from the returned data
   
   private void extractTransactionKeysAndStatus() throws Exception {
      
      // Any exception in this method, including one caused by a missing kagiResponse element,
      // propagates to processMessage and becomes SERVER_CONNECTION_CAN_NOT_PARSE_DATA.
      XMLObject kagiResponse = new XMLObject(_lastResponseContent).getChildNamed("kagiResponse");

      _kartTransactionKey = kagiResponse.getAttribute("kagiTransactionKey");
      _transactionID = kagiResponse.getAttribute("transactionID");
      _status = kagiResponse.getAttribute("status");
      String order = kagiResponse.getAttribute("testMessage");
      // "true" in any case, with surrounding spaces allowed, gives TRUE. A blank value gives
      // FALSE. Any other value, or no attribute, leaves the field null, as cleared before sending.
      if ((order != null) && (order.trim().equalsIgnoreCase("true"))) {
         _isTestOrder = Boolean.TRUE;
      } else if ((order != null) && (order.trim().length() == 0)) {
         _isTestOrder = Boolean.FALSE;
      }
      _userMessageString = kagiResponse.getValueAtPath("statusMessage");


      output("\n### BEGIN DATA EXTRACTED FROM RESPONSE CONTENT ###\n");
      output("KART transaction key: " + _kartTransactionKey);
      output("Kagi transaction ID: " + _transactionID);
      output("status: " + _status);
      output("testOrder: " + _isTestOrder);
      output("userMessageString: " + _userMessageString);
      output("\n### END DATA EXTRACTED FROM RESPONSE CONTENT ###\n");
   }

   /**
    * Every debug trace in this class goes through here and is printed only while debugging is
    * enabled, which is off by default.
    */
   private void output(String message) {
      if (_debugEnabled) {
         System.out.println(message);
      }
   }

   
   /**
     * Method statusUpdated receives and processes updates from 
     * a ConvenientHTTP request generator, then forwards a
     * status message for each relevant update to the
     * KARTConnectionListener.
     * @see jaltetro.convenienthttp.ConvenientHTTP
     */

   public void statusUpdated(int status) {

      // Map ConvenientHTTP status codes to listener messages;
      // codes mapped to an empty message are not reported.
      String message = null;
      
      // Codes mapped to "" are deliberately silent. Any code not listed leaves the message null,
      // and that is also dropped by updateListener.
      if (status == BEGINING_SECURE) {
         message = "initializingSecureConnection";
      } else if (status == CREATED_SOCKET) {
         message = "createdSecureSocket";
      } else if (status == PERFORMED_HANDSHAKE) {
         message = "performedHandshake";
      } else if (status == GETTING_OUTPUT_STREAM) {
         message = "preparingToSendData";
      } else if (status == GOT_OUTPUT_STREAM) {
         message = "";
      } else if (status == SENDING_DATA) {
         message = "sendingData";
      } else if (status == SENT_DATA) {
         message = "sentData";
      } else if (status == GETTING_INPUT_STREAM) {
         message = "preparingToReceiveData";
      } else if (status == GOT_INPUT_STREAM) {
         message = "readyToReceiveData";
      } else if (status == RECEIVING_RESPONSE) {
         message = "receivingResponse";
      } else if (status == FINISHED_RECEIVING_RESPONSE) {
         message = "finishedReceiving";
      } else if (status == CLOSING_INPUT_STREAM) {
         message = "closingConnection";
      } else if (status == CLOSING_OUTPUT_STREAM) {
         message = "";
      } else if (status == CLOSING_SOCKET) {
         message = "";
      } else if (status == SOCKET_CLOSED) {
         message = "connectionClosed";
      } else if (status == RETURNING_CONTENT) {
         message = "";
      } else if (status == FINISHED) {
         message = "transactionComplete";
      }      
 
      updateListener(message); 
   }   
   
   /**
    * A null listener is allowed. The debug trace is still printed whether or not a listener is
    * set.
    */
   private void updateListener(String message) {
      if (_listener != null) {
         if ((message != null) && (!message.equals(""))) {
            _listener.connectionUpdate(message);
         }
      }

      // Null and empty messages are filtered here so that statusUpdated can use "" to mean "do not
      // report".
      if ((message != null) && (!message.equals(""))) {
         output("  *** " + message + " ***");
      }
   }


   /**
     * KARTConnectionListener represents the connectionUpdate(String) method,
     * which is used to receive status reports from the KARTServerConnection.
     * Implement this callback method to be notified of progress reports
     * from the connection as it opens, sends data, receives data, and
     * closes.
     * @see KARTServerConnection
     */

   public interface KARTConnectionListener {

      /**
        * Called by the KARTServerConnection instance associated 
        * with this listener when events occur or states become active.
        * The status string associated with the event will be 
        * presented so that the receiver of the event
        * notifications may track the progress of the connection's
        * network transaction.
        * @param status String indicating the event that occurred.
        */

      public void connectionUpdate(String status);
   }

}
