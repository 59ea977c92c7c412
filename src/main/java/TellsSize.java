import com.apple.cocoa.foundation.NSSize;

////////////////////////////////////////////////////
/////////////////// TellsSize ///////////////
/////////////////////////////////////////////////////
// Implemented by screens that determine the size of the
// main window when KARTClientController.loadScreen shows them.

public interface TellsSize {

	public NSSize appropriateSize();

}  // --- interface TellsSize ---
