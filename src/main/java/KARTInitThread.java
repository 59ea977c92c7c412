import com.apple.cocoa.foundation.NSAutoreleasePool;

// The primary job of the KARTInitThread class is to be a thread container in which
// to do the processing for contacting the server.  Once our
// routineForServerContact completes, we will notify the parent to resume.

public class KARTInitThread implements Runnable
{
  // Our handler object for processing the call after the thread runs its course.
  private KARTClientController _controller = null;
  
  /**
   * A null controller is rejected here, so the failure shows on the creating thread and not later
   * on the worker.
   */
  public KARTInitThread(KARTClientController controller)
  {
    // Verify our incoming argument.
    if( controller == null )
    {
      throw new IllegalArgumentException("Null KARTClientController object supplied " +
                                         "to KARTInitThread constructor.");
    }
    
    // Remember our calling object.
    _controller = controller;
  }
  
  public void run()
  {
    // Push an autorelease pool for the work done on this thread.
    int  pool = NSAutoreleasePool.push();

    // The pool is popped on both paths before the controller is called back, so neither callback
    // runs inside it.
    try
    {
      // Run the main contact routine.
      _controller.routineForServerContact();

      // Pop the autorelease pool...
      NSAutoreleasePool.pop(pool);
      
      // Reactivate our main thread (outside the autorelease portion).
      _controller.serverInitThreadFinish();
    }
    catch(Exception e)
    {
      // Pop the autorelease pool...
      NSAutoreleasePool.pop(pool);
      
      // Construct the exception, then handle it via the _controller.
      IllegalStateException ise = new IllegalStateException(
        "KARTInitThread.run Exception during init thread: " + e.toString());
      // Only the text of the original exception is carried in the new one.
      _controller.handleExceptionDuringInit(ise);
    }
  }
}
