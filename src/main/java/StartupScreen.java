import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;

////////////////////////////////////////////////////
/////////////////// StartupScreen ///////////////
/////////////////////////////////////////////////////
// Shown while the module initializes; shows the error
// code when initialization fails.

public class StartupScreen extends NSView {

	////////////////////
	/// IBOutlets ///
	////////////////////
	public NSTextField messageField;
	public NSProgressIndicator progressIndicator;
	public NSTextField errorCodeField;

	public void setText(String text){
		messageField.setStringValue(text);
	}
	
	public void startProgressIndicator(){
		progressIndicator.startAnimation(this);
	}
	
	public void stopProgressIndicator(){
		progressIndicator.stopAnimation(this);
	}
	
	//////////////////////////////////////////////////
	// setErrorCodeField
	// Shows the internal init state at which
	// initialization failed.
	//////////////////////////////////////////////////
	public void setErrorCodeField(int errorCode){
		errorCodeField.setStringValue(String.valueOf(errorCode));
	}

}  // --- class StartupScreen ---
