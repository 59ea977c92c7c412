import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Vector;

public class EntryScreen extends NSView implements KARTConstants, TellsSize {

	/* outlets */
	public NSPopUpButton receiptMenu;
	public NSPopUpButton ccMonthMenu;
	public NSTextField ccNumberField;
	public NSPopUpButton ccTypeMenu;
	public NSPopUpButton ccYearMenu;
	public NSTextField ccZipcode;
	public NSPopUpButton countryMenu;
	public NSPopUpButton currencyMenu;
	public NSTextField emailField;
	public NSPopUpButton langMenu;
	public NSTextField nameField1;
	public NSTextField nameField1Label;
	public NSTextField nameField2;
	public NSTextField nameField2Label;
	public NSTextField productNameDisplay;
	
	public NSTextField finalProductNameDisplay;
	
	public ReceiptData2 receiptData;
	public NSTextField securityIDField;
	public NSTextField totalAmountDisplay;
	public NSBox box1;
	public NSBox box2;
	public NSTextField ccNumberLabel;
	public NSTextField ccTypeLabel;
	public NSTextField ccZipcodeLabel;
	public NSTextField countryLabel;
	public NSTextField emailLabel;
	public NSTextField expiryMonthLabel;
	public NSTextField expiryYearLabel;
	public NSTextField securityIDLabel;
	public NSButton securityIDButton;
	public NSTextField receiptChoiceLabel;
	public NSTextField productAmount;
	public NSTextField receiptAmount;
	public NSTextField taxAmount;
	public NSTextField receiptChargeLabel;
	public NSTextField productNameDisplay2;
	public NSTextField taxChargeLabel;
	public NSButton taxImmunityButton;
	/* VAT sheet */
	public NSPanel vatSheet;
	public NSTextField vatSheetTitle;
	public NSTextField vatSheetText;
	public NSTextField vatMemberStateMenuLabel;
	public NSPopUpButton vatMemberStateMenu;
	public NSTextField vatNumberFieldLabel;
	public NSTextField vatNumberField;
	
	/* constants */
	private static float    _FIELD_HEIGHT = 24f;
	
	/* variables */
	private KARTClientController _controller;
	private KARTInitDataReader _reader;
	private boolean          _alreadyIssuedEmailWarning;
	private boolean          _alreadyIssuedCCNumberWarning;
	private boolean          _alreadyIssuedSecurityIDWarning;
	private boolean          _alreadyIssuedCCZipcodeWarning;
	private boolean          _alreadyIssuedReceiptZipcodeWarning;
	/**
	 * Set from bounds() in both constructors. appropriateSize adds to it rather than reading the
	 * current frame.
	 */
	private float			 _baseHeight; // view height as loaded; adjusted for name fields
										  // and receipt in appropriateSize
	private boolean 		 _continueVAT;
	
	public EntryScreen() {
		super();
		setBaseHeight();
	}
	    
	public EntryScreen(NSRect frame) {
		super(frame);
		setBaseHeight();
	}
	      
	private void setBaseHeight() {
		_baseHeight = bounds().height();	
	}

	public void initScreen(KARTClientController controller) {
		_controller = controller;
		_reader = _controller.getInitDataReader();		
		setNameFields(); // drop second name field if not needed
		initPresetCustomerValues();   // fill in preset customer values
		initCountryMenu();            // set country menu
		// The action method is called by hand so _reader holds the preset country, and the zip
		// field and tax labels match it, before anything else reads them.
		countryMenuUpdated(null);     //   and whatever relies on it
		initCCDateMenus();            // set expiry menus
		initVatMemberStateMenu();     // set VAT member state menu
		initCurrencyMenu();           // set currency menu
		initCardTypeMenu();           //   and set dependent card menu
		initReceiptMenu();            // set receipt type menu
		// The receipt menu and the selection stored in _reader must agree before the totals are
		// computed. If the preset receipt type is anything but "none", this call also opens the
		// receipt sheet.
		receiptSelectionUpdated(null);//   and set receipt amount
		initLangMenu();               // set language menu
		// This runs last because it rebuilds the receipt and card menus and relabels the view in
		// the selected language. It relies on the country, currency and receipt selections already
		// stored in _reader.
		langMenuUpdated(null);        //   and update all UI labels
	}
	
	/**
	 * Runs only when a single name field is used. The second field and its label are removed, and
	 * every listed view below them moves up by one field height. Any new view below the name
	 * fields must be added to this list.
	 */
	private void setNameFields() { // views are shifted up by hand
		if (!_controller.usesDualNames()) {
			nameField2.removeFromSuperview();
			nameField2Label.removeFromSuperview();
			// The label is taken out of the translation basket while its text changes to the key
			// "name", then put back.
			_controller.getTranslationBasket().removeFromBasket(nameField1Label);
			nameField1Label.setStringValue("name");
			_controller.getTranslationBasket().addToBasket(nameField1Label);
			adjustItemForRemovedNameField(box1);
			adjustItemForRemovedNameField(box2);
			adjustItemForRemovedNameField(ccNumberLabel);
			adjustItemForRemovedNameField(ccTypeLabel);
			adjustItemForRemovedNameField(ccZipcodeLabel);
			adjustItemForRemovedNameField(countryLabel);
			adjustItemForRemovedNameField(emailLabel);
			adjustItemForRemovedNameField(expiryMonthLabel);
			adjustItemForRemovedNameField(expiryYearLabel);
			adjustItemForRemovedNameField(securityIDLabel);
			adjustItemForRemovedNameField(receiptChoiceLabel);
			adjustItemForRemovedNameField(receiptMenu);
			adjustItemForRemovedNameField(ccMonthMenu);
			adjustItemForRemovedNameField(ccNumberField);
			adjustItemForRemovedNameField(ccTypeMenu);
			adjustItemForRemovedNameField(ccYearMenu);
			adjustItemForRemovedNameField(ccZipcode);
			adjustItemForRemovedNameField(countryMenu);
			adjustItemForRemovedNameField(emailField);
			adjustItemForRemovedNameField(securityIDField);
			adjustItemForRemovedNameField(securityIDButton);
		}
	}
	
	/**
	 * Outlets that are not connected are skipped. In an unflipped view, a larger y moves the view
	 * up by _FIELD_HEIGHT (24).
	 */
	private void adjustItemForRemovedNameField(NSView view) {
		if (view == null) return;
		view.setFrameOrigin(new NSPoint(view.frame().x(),
										view.frame().y() + _FIELD_HEIGHT));
	}
	
	private void initLangMenu() {
		String[] languageDisplayStrings = _controller.getTextTranslator().getLanguageDisplayStrings();
		langMenu.removeAllItems();
		for (int i=0; i<languageDisplayStrings.length; i++) {
			langMenu.addItem(languageDisplayStrings[i]);
		}
		// With only one language the menu is disabled. The stored selection is still applied
		// afterward by title.
		if (languageDisplayStrings.length == 1) {
			langMenu.selectItemAtIndex(0);
			langMenu.setEnabled(false);
		}
		langMenu.selectItemWithTitle(_reader.getLangSelectionDisplay());
	}
	
	private void initCountryMenu() {
		countryMenu.removeAllItems();
		// The blank first item lets "no country chosen" be caught by fieldIsEmpty(countryMenu).
		countryMenu.addItem("");
		String[] countryList = _reader.getCountryList();
		for (int i=0; i<countryList.length; i++) {
			countryMenu.addItem(countryList[i]);
		}
		String countrySelectionDisplay = _reader.getCountrySelectionDisplay();
		if (countrySelectionDisplay != null) {
			countryMenu.selectItemWithTitle(countrySelectionDisplay);
		}
	}
	
	private void initCCDateMenus() {
		String[] monthTitles = { "01", "02", "03", "04", "05", "06",
								 "07", "08", "09", "10", "11", "12" };
		ccMonthMenu.removeAllItems();
		ccMonthMenu.addItemsWithTitles(new NSArray(monthTitles));
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// Offers twelve years, from the current year through the current year plus 11.
		String[] yearTitles = new String[12];
		for (int in=0; in<12; in++) {
			yearTitles[in] = String.valueOf(currentYear+in);
		}
		ccYearMenu.removeAllItems();
		ccYearMenu.addItemsWithTitles(new NSArray(yearTitles));
	}
	
	private void initCurrencyMenu() {
		currencyMenu.removeAllItems();
		String[] currencyList = _reader.getCurrencyList();
		for (int i=0; i<currencyList.length; i++) {
			currencyMenu.addItem(currencyList[i]);
		}
		String currencySelectionDisplay = _reader.getCurrencySelectionDisplay();
		if (currencySelectionDisplay != null) {
			currencyMenu.selectItemWithTitle(currencySelectionDisplay);
		}
	}

	private void initCardTypeMenu() {
		String[] cardTypeList = _reader.getCardListForCurrency();
		ccTypeMenu.removeAllItems();
		for (int i=0; i<cardTypeList.length; i++) {
			ccTypeMenu.addItem(cardTypeList[i]);
		}
		String cardSelectionDisplay = _reader.getCardSelectionDisplay();
		if (cardSelectionDisplay != null) {
			ccTypeMenu.selectItemWithTitle(cardSelectionDisplay);
		} else {
			ccTypeMenu.selectItemAtIndex(0);
			// Selecting an item in code does not send the menu's action, so the card code is
			// stored in _reader here. When a preset title is selected instead, _reader is not
			// updated by this method.
			cardMenuUpdated(null); // fire action update
		}
	}
	
	private void initReceiptMenu() {
		receiptMenu.removeAllItems();
		String[] receiptList = _reader.getReceiptList();
		for (int i=0; i<receiptList.length; i++) {
			receiptMenu.addItem(receiptList[i]);
		}
		receiptMenu.selectItemWithTitle(_reader.getReceiptSelectionDisplay());
	}
	
	private void initVatMemberStateMenu() {
		vatMemberStateMenu.removeAllItems();
		String[] memberStates = _reader.getVatMemberStateDisplayList();
		for (int i=0; i<memberStates.length; i++) {
			vatMemberStateMenu.addItem(memberStates[i]);
		}
	}
	
	private void updateSecurityIDButtonText() {
		String title = _controller.translate("securityID", "Card ID") + ":";
		String tip   = _controller.translate("securityIDTip",
								"Click for more information about Card ID...");
		setLinkButton(securityIDButton, title, tip);
	}
	
	private void initPresetCustomerValues() {
		if (presetValue("firstName") != null) {
			nameField1.setStringValue(presetValue("firstName"));
		}
		// The last name is only filled in when the second field is still in the view.
		if (presetValue("lastName") != null && _controller.usesDualNames()) {
			nameField2.setStringValue(presetValue("lastName"));
		}			
		if (presetValue("email") != null) {
			emailField.setStringValue(presetValue("email"));
		}
		if (presetValue("street1") != null) {
			receiptData.setStreet1(presetValue("street1"));
		}
		if (presetValue("street2") != null) {
			receiptData.setStreet2(presetValue("street2"));
		}
		if (presetValue("city") != null) {
			receiptData.setCity(presetValue("city"));
		}
		if (presetValue("stateProvince") != null) {
			receiptData.setStateProvince(presetValue("stateProvince"));
		}
		if (presetValue("zipPostal") != null) {
			receiptData.setZipPostal(presetValue("zipPostal"));
		}
	}
	    
	private void showEmptyFieldWarning() {
		String warningStart = _controller.translate("emptyFieldWarning", "emptyFieldWarning");
		StringBuffer buffer = new StringBuffer(warningStart);
		buffer.append("\n");
		String[] emptyFields = emptyFieldList();
		for (int i=0; i<emptyFields.length; i++) {
			buffer.append("\n  - ");
			buffer.append(_controller.translate(emptyFields[i], emptyFields[i]));
		}
		String warningTitle = _controller.translate("emptyFieldWarningTitle", "emptyFieldWarningTitle");
		_controller.oneButtonLongAlertSheet(warningTitle, buffer.toString());
	}
	    
	/**
	 * Each entry doubles as a translation key and a fallback label in showEmptyFieldWarning. Keep
	 * this list matched with requiredFieldsAreNonEmpty, or the warning can list nothing or miss a
	 * field.
	 */
	private String[] emptyFieldList() {
		Vector vector = new Vector();
		if (fieldIsEmpty(nameField1) && !_controller.usesDualNames()) {
			vector.addElement("name");
		}
		if (fieldIsEmpty(nameField1) && _controller.usesDualNames()) {
			vector.addElement("firstName");
		}
		if (fieldIsEmpty(nameField2) && _controller.usesDualNames()) {
			vector.addElement("lastName");
		}
		if (fieldIsEmpty(emailField)) {
			vector.addElement("email");
		}
		if (fieldIsEmpty(countryMenu)) {
			vector.addElement("country");
		}
		if (fieldIsEmpty(ccTypeMenu)) {
			vector.addElement("ccType");
		}
		if (fieldIsEmpty(ccNumberField)) {
			vector.addElement("ccNumber");
		}
		if (fieldIsEmpty(securityIDField)) {
			vector.addElement("securityID");
		}
		if (fieldIsEmpty(ccMonthMenu)) {
			vector.addElement("expiryMonth");
		}
		if (fieldIsEmpty(ccYearMenu)) {
			vector.addElement("expiryYear");
		}
		if (fieldIsEmpty(ccZipcode) && _reader.getCountryRequiresCCZip()) {
			vector.addElement("ccZipcode");
		}
		int size = vector.size();
		String[] fieldNames = new String[size];
		for (int i=0; i<size; i++) {
			fieldNames[i] = (String)vector.elementAt(i);
		}
		return fieldNames;
	}
	
	private boolean requiredFieldsAreNonEmpty() {
		if (fieldIsEmpty(nameField1)) {
			return false;
		}
		if (fieldIsEmpty(nameField2) && _controller.usesDualNames()) {
			return false;
		}
		if (fieldIsEmpty(emailField)) {
			return false;
		}
		if (fieldIsEmpty(ccTypeMenu)) {
			return false;
		}
		if (fieldIsEmpty(ccNumberField)) {
			return false;
		}
		if (fieldIsEmpty(securityIDField)) {
			return false;
		}
		if (fieldIsEmpty(ccMonthMenu)) {
			return false;
		}
		if (fieldIsEmpty(ccYearMenu)) {
			return false;
		}
		if (fieldIsEmpty(ccZipcode) && _reader.getCountryRequiresCCZip()) {
			return false;
		}
		if (fieldIsEmpty(countryMenu)) {
			return false;
		}
		return true;
	}
	
	private boolean dataIsValidForPurchase() {
		if (!requiredFieldsAreNonEmpty()) {
			showEmptyFieldWarning();
			return false;
		} else {
			boolean ccExpiryIsCurrent = ccExpiryIsCurrent();
			boolean emailAddressValid = KARTUtils.appearsToBeValidEmailAddressEntry(getEmail(), true);
			boolean ccNumberValid     = KARTUtils.appearsToBeValidCardNumber(getCCNumber());
			boolean ccSecurityIDValid = KARTUtils.appearsToBeValidSecurityID(getCCSecurityID(),
																		   _reader.getCardSelection());
			boolean ccZipcodeValid    = true;
			if (_reader.getCountryRequiresCCZip()) {
				ccZipcodeValid = KARTUtils.zipPostalCodeIsValid(getCCZipcode(),
																_reader.getCountrySelection());
			}
			boolean receiptZipcodeValid    = true;
			if (getIncludeReceipt()) {
				receiptZipcodeValid = KARTUtils.zipPostalCodeIsValid(receiptData.getZipPostal(),
													   	_reader.getCountrySelection());
			}
			
			// Only the first failing check is reported. Its order decides which alert the user
			// sees when several values are wrong.
			if (!ccExpiryIsCurrent) {
				_controller.oneButtonShortAlertSheet("invalidCCExpiry",
													"invalidCCExpiry",
													"invalidCCExpiryText",
													"invalidCCExpiryText");
				return false;
			} else if (!emailAddressValid) {
				if (!_alreadyIssuedEmailWarning) {
				}
				_alreadyIssuedEmailWarning = true;
				_controller.oneButtonShortAlertSheet("invalidEmail",
													"invalidEmail",
													"invalidEmailText",
													"invalidEmailText");
				// This check does not block a second attempt. The flag is set before the alert, so
				// the next click skips this branch until the card number field (tag 200) is
				// edited. Every other check here blocks on every click.
				return false;
			} else if (!ccNumberValid && !_alreadyIssuedCCNumberWarning) {
				// warn but do not prevent hitting OK
				_alreadyIssuedCCNumberWarning = true;
				_controller.oneButtonShortAlertSheet("invalidCCNumber",
													"invalidCCNumber",
													"invalidCCNumberText",
													"invalidCCNumberText");
				return false;
			} else if (!ccSecurityIDValid) {
				if (!_alreadyIssuedSecurityIDWarning) {
				}
				_alreadyIssuedSecurityIDWarning = true;
				_controller.oneButtonShortAlertSheet("invalidCCSecurityID",
													"invalidCCSecurityID",
													"invalidCCSecurityIDText",
													"invalidCCSecurityIDText");
				return false;
			} else if (!ccZipcodeValid) {
				if (!_alreadyIssuedCCZipcodeWarning) {
				}
				_alreadyIssuedCCZipcodeWarning = true;
				_controller.oneButtonShortAlertSheet("invalidCCZipcode",
													"invalidCCZipcode",
													"invalidCCZipcodeText",
													"invalidCCZipcodeText");
				return false;
			} else if (!receiptZipcodeValid) {
				if (!_alreadyIssuedReceiptZipcodeWarning) {
				}
				_alreadyIssuedReceiptZipcodeWarning = true;
				_controller.oneButtonShortAlertSheet("invalidReceiptZipcode",
													"invalidReceiptZipcode",
													"invalidReceiptZipcodeText",
													"invalidReceiptZipcodeText");
				return false;												
			}
		}
		return true;
	}
	    
	/**
	 * The current month still counts as valid. Calendar.MONTH is zero-based, hence the +1. A -1
	 * from an unparsable year is always below the current year, so it fails.
	 */
	private boolean ccExpiryIsCurrent() {
		Calendar cal = Calendar.getInstance();
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		int currentMonth = Calendar.getInstance().get(Calendar.MONTH)+1;
		int selectedMonth = getSelectedExpiryMonth();
		int selectedYear  = getSelectedExpiryYear();
		if (selectedYear < currentYear) {
			return false;
		} else if (selectedYear > currentYear) {
			return true;
		} else if (selectedMonth < currentMonth) {
			return false;
		}
		return true;
	}
	    
	static Class        textFieldClass;
	static Class        popUpButtonClass;
	/**
	 * Whitespace-only text counts as empty. An object that is neither a text field nor a pop-up
	 * leaves fieldValue null, so it is always reported empty. The Class objects are loaded on
	 * first use and then reused.
	 */
	public static boolean fieldIsEmpty(NSObject field) {
		String fieldValue = null;
		if ((textFieldClass==null ? (textFieldClass = loadClass("com.apple.cocoa.application.NSTextField")) : textFieldClass).isInstance(field)) {
			fieldValue = ((NSTextField)field).stringValue();
		} else if ((popUpButtonClass==null ? (popUpButtonClass = loadClass("com.apple.cocoa.application.NSPopUpButton")) : popUpButtonClass).isInstance(field)) {
			fieldValue = ((NSPopUpButton)field).titleOfSelectedItem();
		}
		if (fieldValue == null || fieldValue.trim().length() == 0) {
			return true;
		}
		return false;
	}
	    
	private void beginVatSheet() {
		// The member state is preselected only when no VAT number is stored yet, so a choice made
		// earlier is kept.
		if (_reader.getVatNumber() == null) {
			String memberState = _reader.getBestGuessForPreSelectedMemberStateDisplayValue();
			if (memberState != null) {
				vatMemberStateMenu.selectItemWithTitle(memberState);
			}
		}
		vatSheetTitle.setStringValue(_reader.getTitleForTaxImmunitySheet());
		vatSheetText.setStringValue(_reader.getTextForTaxImmunitySheet() + ":");
		vatMemberStateMenuLabel.setStringValue(_controller.translate("vatMemberState", "Member State") + ":");
		vatNumberFieldLabel.setStringValue(_reader.getVatNumberFieldLabel() + ":");

		NSApplication nsApp = NSApplication.sharedApplication();
		// runModalForWindow blocks here until vatCancelButtonClicked or vatContinueButtonClicked
		// calls stopModal. Only then does followUpFromVatSheet run, with _continueVAT set.
		nsApp.beginSheet(vatSheet, window(), this, null, "taxImmunityRoutine");
		nsApp.runModalForWindow(vatSheet);
			// resumes once a VAT sheet button calls stopModal
		followUpFromVatSheet();
	}
	    
	/**
	 * Clearing the field on cancel must come before updateStoredVatValues. That way a cancel
	 * stores a null VAT number, and the check below then unchecks the box.
	 */
	private void followUpFromVatSheet() {
		if (!_continueVAT) {
			// user canceled; clear the entered value
			vatNumberField.setStringValue("");
		}
		updateStoredVatValues();
		// Tax immunity stays selected only when both a member state code and a VAT number are
		// stored.
		if (_reader.getVatMemberStateCode() == null || _reader.getVatNumber() == null) {
			// uncheck the box
			taxImmunityButton.setState(NSCell.OffState);
			_reader.setTaxImmunityIsSelected(false);
		}
		NSApplication.sharedApplication().endSheet(vatSheet);
		vatSheet.orderOut(this);
		vatSheet.close();
		window().makeKeyAndOrderFront(null);
		updateMonetaryDisplayValues();		
	}

	/**
	 * Saves the entered VAT values before closing. Setting vatSheet to null makes a second call do
	 * nothing.
	 */
	public void disposeOfVatSheet() {
		if (vatSheet != null) {
			updateStoredVatValues();
			vatSheet.setReleasedWhenClosed(true);
			vatSheet.close();
			vatSheet = null;
		}
	}
		    
	public boolean getIsVatExempt() {
		if (taxImmunityButton.state() == NSCell.OnState) return true;
		return false;
	}
		    
	private void updateStoredVatValues() {
		// get value
		String memberStateDisplay = vatMemberStateMenu.titleOfSelectedItem();
		_reader.setVatMemberStateCode(_reader.getMemberStateFromDisplayString(memberStateDisplay));
		String vatNumber = vatNumberField.stringValue();
		// Blank or whitespace-only input is stored as null, not as an empty string.
		if (vatNumber == null || vatNumber.trim().length() == 0) {
			_reader.setVatNumber(null);
		} else {
			_reader.setVatNumber(vatNumber);
		}
	}
	
	public String getFirstName() {
		return nameField1.stringValue();
	}
	
	public String getLastName() {
		if (_controller.usesDualNames()) {
			return nameField2.stringValue();
		}
		return null;
	}

	public String getEmail() {
		return emailField.stringValue();
	}

	private String presetValue(String key) {
		return KARTUtils.getPrepopulatedValueAsString(key, _controller.getInitialValues());
	}

	/**
	 * No selection and "none" both mean no receipt.
	 */
	public boolean getIncludeReceipt() {
		String receiptSelection = _reader.getReceiptSelection();
		if (receiptSelection == null || receiptSelection.equals("none")) {
			return false;
		} else {
			return true;
		}
	}

	public ReceiptData2 getReceiptData() {
		return receiptData;
	}
	
	public String getCCNumber() {
		return ccNumberField.stringValue();
	}
	
	public String getCCSecurityID() {
		return securityIDField.stringValue();
	}
	
	/**
	 * Leading zeros are stripped before parsing, so "07" gives 7. A null title or a title of only
	 * zeros throws inside the try and gives -1.
	 */
	public int getSelectedExpiryMonth() {
		try {
			String month = ccMonthMenu.titleOfSelectedItem();
			while (month.charAt(0) == '0') {
				month = month.substring(1, month.length());
			}
			return Integer.parseInt(month);
		} catch (Exception e) {
		}
		return -1;
	}
	
	public int getSelectedExpiryYear() {
		try {
			return Integer.parseInt(ccYearMenu.titleOfSelectedItem());
		} catch (Exception e) {
		}
		return -1;
	}
	
	public String getCCZipcode() {
		// Returns null when the selected country has no card zip requirement, even if the field
		// holds text.
		if (_reader.getCountryRequiresCCZip()) {
			return ccZipcode.stringValue();
		}
		return null;
	}
	
	public void setToNoReceipt() {
		String noReceipt = _reader.getDisplayStringFromReceiptType("none");
		if (noReceipt != null) {
			receiptMenu.selectItemWithTitle(noReceipt);
		}
	}
	    
	public KARTClientController getController() {
		return _controller;
	}
	
	public void langMenuUpdated(Object sender) {
		String langDisplay = langMenu.titleOfSelectedItem();
		String langCode    = _controller.getTextTranslator().getLanguageCodeFromDisplayString(langDisplay);
		_reader.setLangSelection(langCode);
		_controller.getTextTranslator().setLanguage(langCode);
		_controller.updateTranslationBasket();
		updateSecurityIDButtonText();
		_controller.updateWindowTitle();
		String displayName = _reader.getDisplayName();
		if (displayName != null) {
			productNameDisplay.setStringValue(displayName);
			productNameDisplay2.setStringValue(displayName + ":");
		}
		// The receipt and card menus are rebuilt because their titles are display strings in the
		// chosen language. receiptSelectionUpdated is not called, so the receipt sheet does not
		// reopen.
		initReceiptMenu();    // set receipt type menu
		initCardTypeMenu();
		String receiptSelection = _reader.getReceiptSelection();
		String shippingDisplayString = _reader.getDisplayStringFromReceiptType(receiptSelection);
		if (shippingDisplayString != null) {
			receiptChargeLabel.setStringValue(shippingDisplayString + ":");
		}
		if (shippingDisplayString != null) {
			receiptData.setSheetTitle(shippingDisplayString);
		}
		String taxChargeString = _reader.getTaxLabel();
		if (taxChargeString == null) {
			taxChargeString = "";
		} else {
			taxChargeString += ":";
		}
		taxChargeLabel.setStringValue(taxChargeString);
		taxImmunityButton.setTitle(_reader.getLabelForTaxImmunityOption());
	}
	    
	public void countryMenuUpdated(Object sender) {
		String countryDisplay = countryMenu.titleOfSelectedItem();
		String countryCode    = _reader.getCountryCodeFromDisplayString(countryDisplay);
		_reader.setCountrySelection(countryCode);
		if (_reader.getCountryRequiresCCZip()) {
			ccZipcodeLabel.setTextColor(NSColor.controlTextColor());
			ccZipcode.setEnabled(true);
		} else {
			ccZipcodeLabel.setTextColor(NSColor.disabledControlTextColor());
			ccZipcode.setEnabled(false);
		}
		String taxChargeString = _reader.getTaxLabel();
		if (taxChargeString == null) {
			taxChargeString = "";
		} else {
			taxChargeString += ":";
		}
		taxChargeLabel.setStringValue(taxChargeString);
		// When the new country disallows tax immunity, any earlier selection is dropped without an
		// alert.
		boolean taxImmunityOptionShouldBeEnabled = _reader.getTaxImmunityOptionShouldBeEnabled();
		if (!taxImmunityOptionShouldBeEnabled) {
				// silently deselect any tax immunity
			taxImmunityButton.setState(NSCell.OffState);
			_reader.setTaxImmunityIsSelected(false);
		}
		taxImmunityButton.setEnabled(taxImmunityOptionShouldBeEnabled);
		String immunityTitle = _reader.getLabelForTaxImmunityOption();
		taxImmunityButton.setTitle(immunityTitle);
		vatSheetTitle.setStringValue(immunityTitle);
		updateMonetaryDisplayValues();
	}
	    
	public void receiptSelectionUpdated(Object sender) {
		String receiptChoice = receiptMenu.titleOfSelectedItem();
		String receiptCode   = _reader.getReceiptTypeFromDisplayString(receiptChoice);
		// The prior selection is read before it is overwritten. Focus moves into the receipt sheet
		// only when switching away from "none", not when changing between two receipt types.
		String priorReceipt  = _reader.getReceiptSelection();
		_reader.setReceiptSelection(receiptCode);
		receiptChargeLabel.setStringValue(receiptChoice + ":");
		receiptData.setSheetTitle(receiptChoice);
		if (getIncludeReceipt()) {
			receiptData.beginSheet(this);
			if (priorReceipt != null && priorReceipt.equals("none")) {
				if (window() != null) {
					window().makeFirstResponder(receiptData.getFirstField());
				}
			}
		}
		updateMonetaryDisplayValues();
	}
	    
	public void cardMenuUpdated(Object sender) {
		String cardDisplay = ccTypeMenu.titleOfSelectedItem();
		String cardCode    = _reader.getCardTypeFromDisplayString(cardDisplay);
		_reader.setCardSelection(cardCode);
	}
	
	public void currencyMenuUpdated(Object sender) {
		String currencyDisplay = currencyMenu.titleOfSelectedItem();
		String currencyCode    = _reader.getCurrencyCodeFromDisplayString(currencyDisplay);
		_reader.setCurrencySelection(currencyCode);
		// The card list depends on the currency, so it is rebuilt after the currency code is
		// stored.
		initCardTypeMenu();
		updateMonetaryDisplayValues();
	}
	
	private void updateMonetaryDisplayValues() {
		BigDecimal productPriceTokenized = _reader.getProductPrice();
		String productPriceString   = _reader.formatMoney(productPriceTokenized, true);
		BigDecimal receiptPriceTokenized = _reader.getReceiptCharge();
		String receiptPriceString   = _reader.formatMoney(receiptPriceTokenized, true);
		BigDecimal taxTotalTokenized	 = _reader.getTaxTotal();
		String taxTotalString		= _reader.formatMoney(taxTotalTokenized, true);
		BigDecimal totalOrderTotalTokenized  = _reader.getTotalOrderAmount();
		String totalOrderTotalString = _reader.formatMoney(totalOrderTotalTokenized, true);
		productAmount.setStringValue(productPriceString);
		receiptAmount.setStringValue(receiptPriceString);
		taxAmount.setStringValue(taxTotalString);
		totalAmountDisplay.setStringValue(totalOrderTotalString);
	}
	    
	public void purchaseButtonClicked(Object sender) {
		if (dataIsValidForPurchase()) {
			_controller.sendKARTMessage();
		}
	}
	     
	public void immunityButtonClicked(Object sender) {
			// show the VAT sheet when taxImmunityButton is checked;
			// the box is unchecked again if no VAT data is entered
		if (taxImmunityButton != null && taxImmunityButton.state() == NSCell.OnState) {
			_reader.setTaxImmunityIsSelected(true);
			beginVatSheet();
		} else {
			_reader.setTaxImmunityIsSelected(false);
			updateMonetaryDisplayValues();
		}
	}
	
	public void vatCancelButtonClicked(Object sender) {
		_continueVAT = false;
		NSApplication.sharedApplication().stopModal();
	}

	public void vatContinueButtonClicked(Object sender) {
		_continueVAT = true;
		NSApplication.sharedApplication().stopModal();
	}
	
	/**
	 * Tags map to fields: 100 email, 200 card number, 300 security ID, 400 card zip, 500 receipt
	 * zip. Editing a field clears only its own warning flag, which lets the card number warning
	 * show again.
	 */
	public void objectEdited(Object sender) { // reset warnings
		if ((textFieldClass==null ? (textFieldClass = loadClass("com.apple.cocoa.application.NSTextField")) : textFieldClass).isInstance(sender)) {
			int senderTag = ((NSTextField)sender).tag();
			if (senderTag == 100) {
				_alreadyIssuedEmailWarning = false;
			}
			if (senderTag == 200) {
				_alreadyIssuedCCNumberWarning = false;
			}
			if (senderTag == 300) {
				_alreadyIssuedSecurityIDWarning = false;
			}
			if (senderTag == 400) {
				_alreadyIssuedCCZipcodeWarning = false;
			}
			if (senderTag == 500) {
				_alreadyIssuedReceiptZipcodeWarning = false;
			}
		}
	}
	
	public void disposeOfSheets() {
		disposeOfVatSheet();
		receiptData.disposeOfSheet();
	}
	
	private void setLinkButton(NSButton button, String title, String tip) {
		button.setAttributedTitle(KARTUtils.linkFormat(title,
				NSFont.fontWithNameAndSize("Lucida Grande", 11f)));
		button.setToolTip(tip);
		button.setAlignment(1); // right alignment
		// Keeps the right edge fixed while the button shrinks to fit. For example, a width of 120
		// that fits to 90 gives diff 30, so x moves right by 30.
		float diff = button.frame().width();
		button.sizeToFit();
		diff -= button.frame().width();
		button.setFrameOrigin(new NSPoint(button.frame().x() + diff, button.frame().y()));
		if (button.window() != null) button.window().display();
	}
			    
	/**
	 * Worked example: with _baseHeight 400, a single name field and a receipt included, the height
	 * is 400 + 134 - 24 + 16 = 526. With dual names and no receipt it is 400 + 16 = 416.
	 */
	public NSSize appropriateSize() {        
		float adjustmentForMissingNameField = 0f;
		if (!_controller.usesDualNames()) {
			adjustmentForMissingNameField += _FIELD_HEIGHT;
		}
		float adjustmentForHiddenReceiptImage = 0f;
		if (getIncludeReceipt()) {
			adjustmentForHiddenReceiptImage = 134f;
		}
		float adjustment = adjustmentForHiddenReceiptImage - adjustmentForMissingNameField + 16f;
		float height = _baseHeight + adjustment;
		return new NSSize(WINDOW_WIDTH, height);
	}
	    
    /**
     * A missing class becomes an Error, so callers need no checked exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
	    
}
