import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;

////////////////////////////////////////////////////
/////////////////// ProgressScreen ///////////////
/////////////////////////////////////////////////////
// Shown while the order is sent to the KART server.  The
// connection thread updates the text (verbose connection)
// or advances the indicator one step per status update.

public class ProgressScreen extends NSView {

	////////////////////
	/// IBOutlets ///
	////////////////////
	public NSTextField progressText;
	public NSProgressIndicator progressIndicator;
	
	// Number of status updates KARTServerConnection reports for one order
	private static final double _STEP_COUNT = 12;

	public void updateProgressText(String text){
		progressText.setStringValue(text);
	}
	
	public void resetProgressIndicator(){
		progressIndicator.setDoubleValue(0);
	}
	
	public void advanceProgressIndicator(){
		progressIndicator.incrementBy(progressIndicator.maxValue() / _STEP_COUNT);
	}
	
	public void finishProgressIndicator(){
		progressIndicator.setDoubleValue(progressIndicator.maxValue());
	}

}  // --- class ProgressScreen ---
