/*
 * Sends one HTTP/1.0 GET or POST per call over a plain socket, or over a TLS socket when the URL
 * starts with "https:", and blocks the caller until the request finishes or a timer runs out.
 * sendRequest parses the URL, then starts two threads: a ConnectionThread that writes the request
 * and reads the reply, and a TimeoutThread that sleeps for the timeout. Both report through
 * setStatus, which keeps only the first result and wakes the waiting caller. Results are held in
 * fields of this object and are read afterwards through getStatus, getReturnedContent and
 * getException, so each call replaces the previous call's results.
 */
package jaltetro.convenienthttp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Title:        ConvenientHTTP.java
 *
 * Description:  A multi-threaded wrapper for making HTTP requests.
 *
 */

public class ConvenientHTTP{

    /**
     * Used unless a positive value is given to setTimeout or the constructor; 15000 ms is 15
     * seconds.
     */
    private final static int DEFAULT_TIMEOUT = 15000;
    private final static String DEFAULT_USER_AGENT = "Java HTTP Client (Mozilla Compatible)";
    private final static boolean DEFAULT_URL_ENCODING = false;
    /**
     * These are the result codes returned by sendRequest and getStatus; UNDETERMINED means no
     * result has been recorded yet for the current call.
     */
    public final static int SUCCESSFUL = 1;
    public final static int UNDETERMINED = 0;
    public final static int TIMEOUT = -1;
    public final static int URL_EXCEPTION = -2;
    public final static int CONNECTION_EXCEPTION = -4;
    private int _timeoutInMilliseconds;
    private String _userAgent;
    private boolean _performURLEncoding;
    private boolean _useSecureSocket;
    /**
     * Set once per request by setStatus, where the first caller wins, and read by the waiting
     * caller under this object's monitor.
     */
    private int _status;
    private Exception _exception;
    private Thread _connectionThread;
    private Thread _timeoutThread;
    private String _returnedContent;
    private HTTPStatusListener _listener;

    public ConvenientHTTP() {
        setTimeout(DEFAULT_TIMEOUT);
        setUserAgent(DEFAULT_USER_AGENT);
        setPerformURLEncoding(DEFAULT_URL_ENCODING);
        _status = UNDETERMINED;
    }

    /**
     * this() applies the default first, so a non-positive argument leaves the timeout at 15000 ms.
     */
    public ConvenientHTTP(int timeoutInMilliseconds) {
        this();
        setTimeout(timeoutInMilliseconds);
    }

    public int getTimeout()
    {return(_timeoutInMilliseconds);}

    /**
     * Sets the timeout in milliseconds for HTTP requests generated
     * by this object.
     *
     * @param milliseconds milliseconds for a timeout
     */
    public void setTimeout(int milliseconds) {
        // Zero or negative values are ignored and the previous timeout is kept.
        if(milliseconds > 0)
            _timeoutInMilliseconds = milliseconds;
    }

    /**
     * Set by sendRequestInternal from the URL scheme and copied by ConnectionThread's constructor;
     * clearFields resets it to false at the start of every request.
     */
    public boolean getUseSecureSocket()
    {return(_useSecureSocket);}

    public void setPerformURLEncoding(boolean doURLEncode)
    {_performURLEncoding = doURLEncode;}

    public boolean getPerformURLEncoding()
    {return(_performURLEncoding);}

    public String getUserAgent()
    {return(_userAgent);}

    public void setUserAgent(String theUserAgent) {
        // A null agent is ignored, keeping the earlier value.
        if(theUserAgent != null)
            _userAgent = theUserAgent;
    }

    /**
     * Registers a listener to receive status updates.
     *
     * @param listener the listener that will be notified of
     *                 changes.
     */
    public void setListener(HTTPStatusListener listener) {
        _listener = listener;
    }

    /**
     * Called from the connection thread, so the listener runs on that thread rather than on the
     * one that called sendRequest.
     */
    public void updateListener(int status) {
        if(_listener != null) {
            _listener.statusUpdated(status);
        }
    }

    /**
     * A non-empty content string makes the request a POST; null or empty content gives a GET.
     */
    public int sendRequest(String url, String content) {
        return(sendRequestInternal(url,content));
    }

    public int sendRequest(String url) {
        return(sendRequestInternal(url,null));
    }

    public int getStatus() {
        return(_status);
    }

    public String getReturnedContent() {
        return(_returnedContent);
    }

    public Exception getException() {
        return(_exception);
    }

    /**
     * Resets the per-request results so that a reused object does not report the previous call's
     * status, content or exception.
     */
    private void clearFields() {
        _status = UNDETERMINED;
        _returnedContent = null;
        _exception = null;
        _useSecureSocket = false;
    }

    private void setReturnedContent(String content) {
        _returnedContent = content;
    }

    private void setExceptionData(Exception exception) {
        _exception = exception;
    }

    /**
     * Only the first result after clearFields is kept: if the reply arrives first, the timer's
     * later TIMEOUT is ignored, and the reverse also holds. notifyAll runs even when nothing
     * changes, and it wakes the caller blocked in sendRequestInternal.
     */
    private synchronized void setStatus(int status) {
        if(_status == UNDETERMINED)
            _status = status;
        notifyAll();
    }

    private int sendRequestInternal(String url, String content) {
        clearFields();
        String secureHeader = "https:";
        url = url.trim();
        int urlLength = url.length();
        int headerLength = secureHeader.length();
        if((urlLength >= headerLength)
            && (url.substring(0,headerLength)).equalsIgnoreCase(secureHeader)) {
            _useSecureSocket = true;
            url = new String("http:" + url.substring(headerLength,urlLength));
        }
        URL theURL = null;
        try{
            // A malformed URL returns URL_EXCEPTION at once, without starting any threads or
            // notifying the listener.
            theURL = new URL(url);
        } catch(Exception mue) {
            _exception = mue;
            _status = URL_EXCEPTION;
            return(_status);
        }
        // The secure flag and user agent must be set before this constructor runs, because it
        // copies them.
        ConnectionThread connectionThread = new ConnectionThread(this,theURL,content);
        TimeoutThread timeoutThread = new TimeoutThread(this,_timeoutInMilliseconds);
        _connectionThread = new Thread(connectionThread);
        _timeoutThread = new Thread(timeoutThread);
        _timeoutThread.setPriority(Thread.MIN_PRIORITY);
        _connectionThread.start();
        _timeoutThread.start();
        synchronized(this) {
            try {
                // The loop rechecks the status after every wake-up, so a spurious wake-up keeps
                // waiting. An interrupt ends the wait early, restores the interrupt flag and may
                // return UNDETERMINED.
                while(_status == UNDETERMINED)
                    wait();
            } catch(InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        // Interrupting the timer cuts its sleep short; its later setStatus(TIMEOUT) has no effect
        // once a result has been recorded.
        _connectionThread.interrupt();
        _timeoutThread.interrupt();
        return getStatus();
    }

    /**
     * Performs one request on its own thread, copying the caller's settings at construction so
     * that later setter calls do not affect a running request.
     */
    public class ConnectionThread implements Runnable
    {

        private static final String _CRLF = "\r\n";
        private static final String _DOUBLE_CRLF = "\r\n" + "\r\n";
        private ConvenientHTTP _callingObject;
        private URL _url;
        private String _messageContent;
        private boolean _urlEncode;
        private boolean _viaSecureConnection;
        private String _userAgent;

        public ConnectionThread(ConvenientHTTP caller,URL url, String content)
        {
            _url = url;
            _callingObject = caller;
            _viaSecureConnection = _callingObject.getUseSecureSocket();
            _userAgent = caller.getUserAgent();
            _urlEncode = _callingObject.getPerformURLEncoding();
            // With encoding on, the whole body string is form-encoded as a single value.
            if(content != null & _urlEncode)
                _messageContent = URLEncoder.encode(content);
            else
                _messageContent = content;
        }

        /**
         * Any exception during the request ends as CONNECTION_EXCEPTION, with the exception
         * stored. On success the content is stored before setStatus, so the woken caller sees it.
         */
        public void run()
        {
            try
            {
                String returnedContent = connectAndSendRequest();
                // FINISHED reaches the listener before the status is set, so the caller may still
                // be blocked when the listener hears it.
                update(HTTPStatusListener.FINISHED);
                _callingObject.setReturnedContent(returnedContent);
                _callingObject.setStatus(SUCCESSFUL);
            }
            catch(Exception exception)
            {
                _callingObject.setExceptionData(exception);
                _callingObject.setStatus(CONNECTION_EXCEPTION);
            }
        }

        private String connectAndSendRequest()
                throws Exception
        {
            Socket theSocket = null;
            SSLSocket theSecureSocket = null;
            OutputStream theOutputStream;
            InputStream theInputStream;
            if(_viaSecureConnection)
            {
                update(HTTPStatusListener.BEGINING_SECURE);
                SSLSocketFactory socketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
                // URL.getPort returns -1 when the URL names no port, so 443 is used here and 80
                // for plain sockets.
                theSecureSocket = (SSLSocket)socketFactory.createSocket(_url.getHost(),(_url.getPort() > -1) ? _url.getPort() : 443);
                update(HTTPStatusListener.CREATED_SOCKET);
                SSLParameters sslParameters = theSecureSocket.getSSLParameters();
                // Turns on host name checking against the server certificate; startHandshake then
                // runs that check before any data is written.
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                theSecureSocket.setSSLParameters(sslParameters);
                theSecureSocket.startHandshake();
                update(HTTPStatusListener.PERFORMED_HANDSHAKE);
                update(HTTPStatusListener.GETTING_OUTPUT_STREAM);
                theOutputStream = theSecureSocket.getOutputStream();
                update(HTTPStatusListener.GOT_OUTPUT_STREAM);
            }
            else
            {
                update(HTTPStatusListener.BEGINING_NOT_SECURE);
                theSocket = new Socket(_url.getHost(), (_url.getPort() > -1) ? _url.getPort() : 80);
                update(HTTPStatusListener.CREATED_SOCKET);
                update(HTTPStatusListener.GETTING_OUTPUT_STREAM);
                theOutputStream = theSocket.getOutputStream();
                update(HTTPStatusListener.GOT_OUTPUT_STREAM);
            }
            OutputStreamWriter theOutputStreamWriter = new OutputStreamWriter(theOutputStream);
            BufferedWriter theOutputBufferedWriter = new BufferedWriter(theOutputStreamWriter);
            PrintWriter thePrintWriter = new PrintWriter(theOutputBufferedWriter);
            update(HTTPStatusListener.SENDING_DATA);
            outputContentThroughPrintWriter(thePrintWriter);
            update(HTTPStatusListener.SENT_DATA);
            update(HTTPStatusListener.GETTING_INPUT_STREAM);
            // Only one of the two socket variables is non-null, depending on the earlier branch,
            // so the same flag must choose which socket to read from and close.
            if(_viaSecureConnection)
                theInputStream = theSecureSocket.getInputStream();
            else
                theInputStream = theSocket.getInputStream();
            update(HTTPStatusListener.GOT_INPUT_STREAM);
            InputStreamReader theInputStreamReader = new InputStreamReader(theInputStream);
            BufferedReader theInputBufferedReader = new BufferedReader(theInputStreamReader);
            update(HTTPStatusListener.RECEIVING_RESPONSE);
            String rawOutput = readInputThroughBufferedReader(theInputBufferedReader);
            update(HTTPStatusListener.FINISHED_RECEIVING_RESPONSE);
            update(HTTPStatusListener.CLOSING_INPUT_STREAM);
            theInputBufferedReader.close();
            update(HTTPStatusListener.CLOSING_OUTPUT_STREAM);
            thePrintWriter.close();
            update(HTTPStatusListener.CLOSING_SOCKET);
            if(_viaSecureConnection)
                theSecureSocket.close();
            else
                theSocket.close();
            update(HTTPStatusListener.SOCKET_CLOSED);
            update(HTTPStatusListener.RETURNING_CONTENT);
            // The raw reply, including the status line and headers, is reduced to its body here.
            return(parseResponseContent(rawOutput));
        }

        private void outputContentThroughPrintWriter(PrintWriter printWriter)
                throws Exception{
            // A null or empty body sends a GET; otherwise it sends a POST whose Content-type
            // depends on the URL-encoding setting.
            if((_messageContent != null) && (_messageContent.length() > 0))
            {
                println(printWriter,"POST " + _url.toString() + " " + "HTTP/1.0");
                println(printWriter,"User-Agent: " + _userAgent);
                println(printWriter,"Host: " + _url.getHost());
                println(printWriter,"Accept: text/html");
                println(printWriter,"Accept-Charset: utf-8");
                println(printWriter,"Connection: close");
                if(_urlEncode)
                    println(printWriter,"Content-type: application/x-www-form-urlencoded");
                else
                    println(printWriter,"Content-type: text/html");
                println(printWriter,"Content-length: " + _messageContent.length());
                // The empty line ends the headers, before the body.
                println(printWriter,null);
                println(printWriter,_messageContent);
                printWriter.flush();
            }
            else
            {
                println(printWriter,"GET " + _url.toString() + " " + "HTTP/1.0");
                println(printWriter,"User-Agent: " + _userAgent);
                println(printWriter,"Host: " + _url.getHost());
                println(printWriter,"Accept: text/html");
                println(printWriter,"Accept-Charset: utf-8");
                println(printWriter,null);
                printWriter.flush();
            }
            // PrintWriter hides I/O errors, so checkError is what turns a failed write into an
            // exception that run reports as CONNECTION_EXCEPTION.
            if(printWriter.checkError())
                throw(new Exception("PrintWriter error encountered " +
                        "within: ConnectionThread.outputContentThroughPrintWriter()"));
        }

        /**
         * Writes an explicit CRLF instead of calling PrintWriter.println, whose line separator
         * depends on the platform; a null string writes only the CRLF.
         */
        private void println(PrintWriter pw, String theString)
        {
            if(theString != null)
                pw.print(theString);
            pw.print(_CRLF);
            return;
        }

        private String readInputThroughBufferedReader(BufferedReader bufferedReader)
                throws Exception
        {
            StringBuffer stringBuffer = new StringBuffer();
            String inputData;
            // readLine strips line endings and returns null at end of stream, which comes once the
            // server closes the connection. Lines are rejoined with CRLF, added only once the
            // buffer is non-empty. For lines "HTTP/1.0 200 OK", "", "hi" the result is "HTTP/1.0
            // 200 OK\r\n\r\nhi", and blank lines at the very start are lost.
            while((inputData = bufferedReader.readLine()) != null)
            {
                if(stringBuffer.length() > 0)
                    stringBuffer.append(_CRLF);
                stringBuffer.append(inputData);
            }
            return(stringBuffer.toString());
        }

        private String parseResponseContent(String returnedData)
        {
            if((returnedData == null) || (returnedData.length() == 0))
                return returnedData;
            // The first blank line marks the end of the headers. In the example above, headerEnd
            // is 15 and start is 19, so the body "hi" is returned. A reply with no blank line
            // gives null.
            int headerEnd = returnedData.indexOf(_DOUBLE_CRLF);
            int start = headerEnd + _DOUBLE_CRLF.length();
            int end = returnedData.length();
            if((headerEnd > -1) && (start <= end))
                return( returnedData.substring(start,end));
            return null;
        }

        private void update(int someStatus) {
            _callingObject.updateListener(someStatus);
        }

    }

    /**
     * Sleeps for the timeout and then offers TIMEOUT to setStatus, which keeps it only if the
     * connection thread has not reported first.
     */
    public class TimeoutThread implements Runnable
    {

        private ConvenientHTTP _callingObject;
        private int _timeout;

        public TimeoutThread(ConvenientHTTP caller,int milliseconds)
        {
            _callingObject = caller;
            _timeout = milliseconds;
        }

        public void run()
        {
            try {
                // An interrupt from sendRequestInternal ends the sleep early; the status is still
                // offered but is then ignored.
                Thread.sleep(_timeout);
            }
            catch (InterruptedException interruptedException) {
                /* Ignore */
            }
            _callingObject.setStatus(TIMEOUT);
        }

    }

}
