import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSObject;

////////////////////////////////////////////////////
/////////////////// ReceiptData2 ///////////////
/////////////////////////////////////////////////////
// The receipt address sheet of EntryScreen.  The address is
// kept in the sheet's fields.

public class ReceiptData2 extends NSObject {

	////////////////////
	/// IBOutlets ///
	////////////////////
	public NSPanel receiptSheet;
	public NSTextField sheetTitle;
	public NSTextField street1Field;
	public NSTextField street2Field;
	public NSTextField cityField;
	public NSTextField stateProvinceField;
	public NSTextField zipPostalField;
	
	private boolean _continueReceipt;

	public String getStreet1(){
		return street1Field.stringValue();
	}
	
	public void setStreet1(String value){
		street1Field.setStringValue(value);
	}
	
	public String getStreet2(){
		return street2Field.stringValue();
	}
	
	public void setStreet2(String value){
		street2Field.setStringValue(value);
	}
	
	public String getCity(){
		return cityField.stringValue();
	}
	
	public void setCity(String value){
		cityField.setStringValue(value);
	}
	
	public String getStateProvince(){
		return stateProvinceField.stringValue();
	}
	
	public void setStateProvince(String value){
		stateProvinceField.setStringValue(value);
	}
	
	public String getZipPostal(){
		return zipPostalField.stringValue();
	}
	
	public void setZipPostal(String value){
		zipPostalField.setStringValue(value);
	}
	
	public void setSheetTitle(String title){
		sheetTitle.setStringValue(title);
	}
	
	public NSTextField getFirstField(){
		return street1Field;
	}
	
	//////////////////////////////////////////////////
	// beginSheet
	// Runs the sheet on the entry screen's window until
	// Continue or Cancel is clicked.  Cancel returns to
	// no receipt, and the amounts follow.
	//////////////////////////////////////////////////
	public void beginSheet(EntryScreen entryScreen){
		NSApplication nsApp = NSApplication.sharedApplication();
		nsApp.beginSheet(receiptSheet, entryScreen.window(), this, null, null);
		nsApp.runModalForWindow(receiptSheet);
			// resumes once a receipt sheet button calls stopModal
		nsApp.endSheet(receiptSheet);
		receiptSheet.orderOut(this);
		if (!_continueReceipt){
			entryScreen.setToNoReceipt();
			entryScreen.receiptSelectionUpdated(null);
		}
	}  // --- beginSheet() ---
	
	public void continueButtonClicked(Object sender){
		_continueReceipt = true;
		NSApplication.sharedApplication().stopModal();
	}
	
	public void cancelButtonClicked(Object sender){
		_continueReceipt = false;
		NSApplication.sharedApplication().stopModal();
	}
	
	public void disposeOfSheet(){
		if (receiptSheet != null){
			receiptSheet.setReleasedWhenClosed(true);
			receiptSheet.close();
			receiptSheet = null;
		}
	}

}  // --- class ReceiptData2 ---
