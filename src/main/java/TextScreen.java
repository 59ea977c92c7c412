import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;

////////////////////////////////////////////////////
/////////////////// TextScreen ///////////////
/////////////////////////////////////////////////////
// The result screen: a title, a message with live links and,
// depending on the mode, the username and regcode.
// Modes and the buttons they show (actions go to KARTClientController):
//  - plain:            closeButtonPlain, printButtonPlain, saveAsTextButtonPlain
//  - resultAllowRetry: retryButton1, retryButton2
//  - resultShowCodes:  closeButton, printButton, saveAsTextButton, username and regcode

public class TextScreen extends NSView {

	////////////////////
	/// IBOutlets ///
	////////////////////
	public NSTextField titleField;
	public NSTextField textField;
	public NSTextField usernameLabel;
	public NSTextField usernameField;
	public NSTextField regcodeLabel;
	public NSTextField regcodeField;
	public NSButton closeButtonPlain;
	public NSButton printButtonPlain;
	public NSButton saveAsTextButtonPlain;
	public NSButton retryButton1;
	public NSButton retryButton2;
	public NSButton closeButton;
	public NSButton printButton;
	public NSButton saveAsTextButton;
	
	private KARTTextTranslator _translator;

	public void setTranslator(KARTTextTranslator translator){
		_translator = translator;
	}
	
	//////////////////////////////////////
	// reset
	// Empties the screen and returns to plain mode.
	//////////////////////////////////////
	public void reset(){
		titleField.setStringValue("");
		setText("");
		setUsername("");
		setRegcode("");
		setMode("plain");
	}
	
	public void setTitle(String title, String productDisplayName){
		if ( (productDisplayName != null) && (productDisplayName.trim().length() > 0) ){
			title = productDisplayName.trim() + " - " + title;
		}
		titleField.setStringValue(title);
	}
	
	public String getTitle(){
		return titleField.stringValue();
	}
	
	//////////////////////////////////////
	// setText
	// Links in the text are made live.
	//////////////////////////////////////
	public void setText(String text){
		if (text == null){
			text = "";
		}
		textField.setAttributedStringValue(KARTUtils.processStringToAddLinks(text));
	}
	
	public String getText(){
		return textField.stringValue();
	}
	
	public void appendURLToText(String url){
		setText(getText() + "\n\n" + url);
	}
	
	public void setUsername(String username){
		usernameField.setStringValue(username == null ? "" : username);
	}
	
	public String getUsername(){
		return usernameField.stringValue();
	}
	
	public void setRegcode(String regcode){
		regcodeField.setStringValue(regcode == null ? "" : regcode);
	}
	
	public String getRegcode(){
		return regcodeField.stringValue();
	}
	
	//////////////////////////////////////
	// setMode
	// Shows the buttons (and codes) of the given mode and
	// hides all others.
	//////////////////////////////////////
	public void setMode(String mode){
		boolean plain = mode.equals("plain");
		boolean allowRetry = mode.equals("resultAllowRetry");
		boolean showCodes = mode.equals("resultShowCodes");
		
		closeButtonPlain.setHidden(!plain);
		printButtonPlain.setHidden(!plain);
		saveAsTextButtonPlain.setHidden(!plain);
		
		retryButton1.setHidden(!allowRetry);
		retryButton2.setHidden(!allowRetry);
		
		closeButton.setHidden(!showCodes);
		printButton.setHidden(!showCodes);
		saveAsTextButton.setHidden(!showCodes);
		if (showCodes && (_translator != null)){
			usernameLabel.setStringValue(_translator.translate("username", "Username") + ":");
			regcodeLabel.setStringValue(_translator.translate("regcode", "Regcode") + ":");
		}
		usernameLabel.setHidden(!showCodes);
		usernameField.setHidden(!showCodes);
		regcodeLabel.setHidden(!showCodes);
		regcodeField.setHidden(!showCodes);
	}  // --- setMode() ---

}  // --- class TextScreen ---
