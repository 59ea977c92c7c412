import com.apple.cocoa.application.NSPrintOperation;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;

////////////////////////////////////////////////////
/////////////////// PrintScreen ///////////////
/////////////////////////////////////////////////////
// Off-screen view holding the text of the result screen
// for printing.

public class PrintScreen extends NSView {

	////////////////////
	/// IBOutlets ///
	////////////////////
	public NSTextField textField;

	public void setText(String text){
		textField.setStringValue(text);
	}
	
	public void printContent(){
		NSPrintOperation.printOperationWithView(this).runOperation();
	}

}  // --- class PrintScreen ---
