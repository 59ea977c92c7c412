import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.foundation.NSSelector;

////////////////////////////////////////////////////
/////////////////// MainThreadTapJava ///////////////
/////////////////////////////////////////////////////
// Lets other threads have a method called in the main thread:
// the call is queued to the main run loop.  Created in the
// main thread; after deregister() no more calls are made.

public class MainThreadTapJava {

	private volatile boolean _registered = true;
	private boolean _debug;

	public void setDebug(boolean debug){
		_debug = debug;
	}
	
	public boolean actionCanBeTriggeredInMainThread(){
		return _registered;
	}
	
	public void deregister(){
		_registered = false;
	}
	
	//////////////////////////////////////////////////
	// callSelectorInMainThread
	// Queues selector on target (with argument, if not null)
	// to the main run loop and returns.
	//////////////////////////////////////////////////
	public void callSelectorInMainThread(final NSSelector selector, final Object target, final Object argument){
		if (!_registered){
			throw new IllegalStateException("MainThreadTapJava: deregistered, no more calls to the main thread.");
		}
		output("MainThreadTapJava: queueing call to the main thread.");
		NSApplication.sharedApplication().performOnMainThread(new Runnable(){
			public void run(){
				if (!_registered){
					return;
				}
				try{
					selector.invoke(target, (argument == null) ? new Object[]{} : new Object[]{argument});
				} catch (Exception e){
					System.out.println("MainThreadTapJava: Exception in main thread call: " + e.toString());
				}
			}
		});
	}  // --- callSelectorInMainThread() ---
	
	private void output(String message){
		if (_debug){
			System.out.println(message);
		}
	}

}  // --- class MainThreadTapJava ---
