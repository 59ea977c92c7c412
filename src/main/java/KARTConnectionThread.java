import java.util.Date;

// The primary job of the KARTConnectionThread class is to open a connection to
// the server and extract the proper status code.

public class KARTConnectionThread implements Runnable, KARTServerConnection.KARTConnectionListener, KARTConstants
{
  // Dependencies.
  private KARTClientController _callingObject = null;
  
  private KARTOrder _order = null;
  private String _transactionKey = null;
  
  // Connection object.
  private KARTServerConnection _connection = null;
  /**
   * Holds the exception from the latest run only. It stays null when the exchange finished without
   * throwing.
   */
  private Exception _lastException = null;
  
  // Field that stores the last connection status value (used for when the routine is
  // complete and our KARTClientController consults the status of the process.
  private int _lastConnectionStatus = UNKNOWN_CONNECTION_EXCEPTION;
  
  // Delay before each verbose status update is shown (disabled when zero).
  private static long _DELAY_STATUS_UPDATE = 0;
  
  // Transmission debug switch passed on to the connection object.
  private static boolean _ENABLE_TRANSMISSION_DEBUG = false;

  // Debug output flag.
  private boolean _debugOutput = false;

  /**
   * No argument is checked here. callingObject is used on every path, and a null order fails
   * inside run and is reported as UNKNOWN_CONNECTION_EXCEPTION.
   */
  public KARTConnectionThread(KARTClientController callingObject, KARTOrder order,
                              String transactionKey, boolean debugOutput)
  {
    // Remember our dependencies.
    _callingObject = callingObject;
    _order = order;
    _transactionKey = transactionKey;
    _debugOutput = debugOutput;
  }

  // Accesses.
  public KARTServerConnection getConnectionObject()
  {
    // Null until run has reached sendMessageToServer and built the connection.
    return _connection;
  }
  public Exception getException()
  {
    return _lastException;
  }
  public int getLastConnectionStatus()
  {
    // Stays UNKNOWN_CONNECTION_EXCEPTION, or the previous result, when the thread was interrupted,
    // because no status is recorded then.
    return _lastConnectionStatus;
  }
  
  // Principal run method of the thread.
  public void run()
  {
    // Cleared first so that a rerun of this object does not report an earlier failure.
    _lastException = null;
    
    try
    {
      // Standard processing.
      sendMessageToServer();
    }
    catch(Exception e)
    {
      _lastException = e;
      output("Exception in KARTConnectionThread thread: " + e.toString());
      // Every failure, whatever its cause, is reduced to this one status code. The exception
      // itself stays available through getException.
      this.threadHasRunItsCourse(UNKNOWN_CONNECTION_EXCEPTION);
    }
  }

  // Sets the status code and notifies the callingObject that we are done.
  private void threadHasRunItsCourse(int statusCode)
  {
    // A thread stopped by our caller (the user canceled) reports nothing.
    if( Thread.currentThread().isInterrupted() ) return;
    
    // Set our return code.
    _lastConnectionStatus = statusCode;
    
    // Notify our caller.
    _callingObject.serverConnectionThreadFinish();
  }

  private void sendMessageToServer() throws Exception
  {
    // Get our initialization parameters from the caller object.
    String urlString = _callingObject.getInitDataReader().getURL("processTransaction");
    int timeOut = _callingObject.getInitDataReader().getTimeout();
    // The order's string form is the message body sent to the server.
    String orderString = _order.toString();
    String langSelection = _callingObject.getInitDataReader().getLangSelection();
    
    // Create the connection object.
    _connection = new KARTServerConnection(this, urlString);
    
    // Set up for communication with the server.
    _connection.setLang(langSelection);
    _connection.setMessageType(MESSAGE_TYPE);
    _connection.setMessageVersion(MESSAGE_VERSION);
    _connection.setSourceID(SOURCE_ID);
    _connection.setSourceTransactionKey(_transactionKey);
    
    // Set for debug output (if this switch is turned off, the debug output will be
    // ignored).
    _connection.setDebugEnabled(_ENABLE_TRANSMISSION_DEBUG);
    
    // Send it...
    output("KARTConnectionThread Timeout For Connection: " + timeOut + " " + (new Date()).toString());
    // The status returned by processMessage is recorded as it is. If processMessage throws, the
    // handler in run records UNKNOWN_CONNECTION_EXCEPTION instead.
    this.threadHasRunItsCourse( _connection.processMessage(timeOut, orderString) );
  }
  
  // This is the main message handler for mid-connection messages from the
  // server.  These are intended to allow some user feedback.
  public void connectionUpdate(String statusUpdate)
  {
    // Output our data.
    output("KARTConnectionThread.connectionUpdate: " + statusUpdate + " " + (new Date()).toString());
    
    // If we have something, then send it along.
    if( statusUpdate != null && statusUpdate.trim().length() > 0 )
    {
      // Null or blank updates were skipped above, so they change neither the text nor the
      // indicator. Each other update either replaces the text or advances the indicator by one
      // step.
      if (_callingObject.getUseVerboseConnection())
      {
        // Wait...
        if (_DELAY_STATUS_UPDATE > 0)
        {
          try
          {
            // Any exception from the pause is ignored, so the update is still shown.
            Thread.currentThread().sleep(_DELAY_STATUS_UPDATE);
          }
          catch (Exception e) {}
        }

        // Translate, and output to progress screen.
        String translatedStatus = _callingObject.translate(statusUpdate, statusUpdate);
        _callingObject.getProgressScreen().updateProgressText(translatedStatus);
      }
      else
      {
        // Advance the progress indicator...
        _callingObject.getProgressScreen().advanceProgressIndicator();
      }
    }
  }
  
  // Internal output method from which debugging output can be funnelled.
  private void output(String message)
  {
    if (_debugOutput) System.out.println(message);
  }
}
