import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;

import jaltetro.fwxmlobject.XMLObject;

////////////////////////////////////////////////////
/////////////////// KARTInitDataReader ///////////////
/////////////////////////////////////////////////////
// Reads the init document answered by the KART server and holds the
// selections of the order form (codes; the menus show display strings).
//
// The init document:
// <krmInitializationReply status="0">          (any root name; status "0" = success)
//   <krmInitialization langVersion="1.0">      (required language file version)
//     <product vendorID=".." partNumber=".." displayName=".." dbName=".." supplierSKU=".."/>
//     <url name="processTransaction" timeout="60000">http://..</url>   (timeout in ms; also
//          languageFile, aboutKagi, securityID, connectionFailure, transactionFailure)
//     <currency code="USD" name="US Dollar" symbol="$" decimals="2" price="29.95">
//       <card code="visa"/> ...                (cards this currency takes)
//     </currency> ...                          (the first currency is the default)
//     <country code="USA" iso="US" name="United States" ccZip="yes"/>   (ccZip: card zip required)
//     <country code="DE" iso="DE" name="Germany"><tax rate="16" exemption="yes"/></country>
//          (tax: VAT in percent of the product price; exemption: VAT number exemption allowed)
//     <receipt code="none"/>
//     <receipt code="mail"><charge currency="USD">5.00</charge> ...</receipt>
//     <vat dbName="..">                        (dbName: the tax product's db name)
//       <memberState code="DE" name="Germany"/> ...
//     </vat>
//   </krmInitialization>
// </krmInitializationReply>
// Card and receipt display strings are translated: keys "card_" + code, "receipt_" + code.
////////////////////////////////////////////////////

public class KARTInitDataReader implements KARTConstants {

	private KARTClientController _controller;
	private XMLObject _main;
	private String[] _langList = new String[0];
	private String _lang = DEFAULT_LANG;
	private String _currency;
	private String _card;
	private String _country;
	private String _receipt = NO_RECEIPT;
	private int _callingAppTimeout = -1;
	private boolean _taxImmunityIsSelected = false;
	private String _vatMemberStateCode;
	private String _vatNumber;

	public KARTInitDataReader(KARTClientController controller, String initDoc,
								String mainElementPath) throws Exception {
		_controller = controller;
		_main = new XMLObject(initDoc);
		if (mainElementPath != null) {
			_main = _main.getChildAtPath(mainElementPath);
		}
		if (_main == null) {
			throw new Exception("KARTInitDataReader: no " + mainElementPath + " element in init document.");
		}
		XMLObject firstCurrency = _main.getChildNamed("currency");
		if (firstCurrency != null) {
			_currency = firstCurrency.getAttribute("code");
		}
	}

	///////////////////////////
	// helpers
	///////////////////////////
	private XMLObject find(String tag, String attribute, String value) {
		return _main.getChildWithMatchingAttribute(tag, attribute, value);
	}

	// Display string of a catalog element: its name, or the translation of its code.
	private String display(XMLObject element, String keyPrefix) {
		if (element == null) return null;
		if (keyPrefix == null) return element.getAttribute("name");
		String code = element.getAttribute("code");
		return _controller.translate(keyPrefix + code, code);
	}

	private String[] displayList(Vector elements, String keyPrefix) {
		String[] result = new String[elements.size()];
		for (int i=0; i<result.length; i++) {
			result[i] = display((XMLObject)elements.elementAt(i), keyPrefix);
		}
		return result;
	}

	private String codeFromDisplay(Vector elements, String keyPrefix, String displayString) {
		for (int i=0; i<elements.size(); i++) {
			XMLObject element = (XMLObject)elements.elementAt(i);
			String elementDisplay = display(element, keyPrefix);
			if (elementDisplay != null && elementDisplay.equals(displayString)) {
				return element.getAttribute("code");
			}
		}
		return null;
	}

	private String product(String attribute) {
		return _main.getAttributeAtPath("product", attribute);
	}

	private XMLObject currency() {
		return find("currency", "code", _currency);
	}

	private Vector cards() {
		XMLObject currency = currency();
		return (currency == null) ? new Vector() : currency.getChildrenNamed("card");
	}

	private XMLObject country() {
		return find("country", "code", _country);
	}

	private XMLObject tax() {
		XMLObject country = country();
		return (country == null) ? null : country.getChildNamed("tax");
	}

	private Vector memberStates() {
		return _main.getChildrenAtPath("vat/memberState");
	}

	// Amount in the selected currency's decimals.
	private BigDecimal money(BigDecimal amount) {
		int decimals = 2;
		try {
			decimals = Integer.parseInt(currency().getAttribute("decimals"));
		} catch (Exception e) {
			// two decimals
		}
		return amount.setScale(decimals, RoundingMode.HALF_UP);
	}

	///////////////////////////
	// URLs
	///////////////////////////
	public String getURL(String name) {
		XMLObject url = find("url", "name", name);
		String value = (url == null) ? null : url.getValue();
		return (value == null) ? null : value.trim();
	}

	public int getTimeoutForURL(String name) {
		try {
			return Integer.parseInt(find("url", "name", name).getAttribute("timeout"));
		} catch (Exception e) {
			return -1;
		}
	}

	// The transaction timeout: the calling application's, else the document's.
	public int getTimeout() {
		if (_callingAppTimeout > 0) {
			return _callingAppTimeout;
		}
		return getTimeoutForURL("processTransaction");
	}

	public void setCallingAppSpecifiedTimeout(int timeout) {
		_callingAppTimeout = timeout;
	}

	public boolean urlDataIsValid() {
		String mainURL = getURL("processTransaction");
		return (mainURL != null) && (mainURL.indexOf(VALID_MAIN_URL_DOMAIN) > -1);
	}

	public boolean languageVersionIsCurrentEnough(float version) {
		try {
			return version >= Float.parseFloat(_main.getAttribute("langVersion"));
		} catch (Exception e) {
			return true;
		}
	}

	///////////////////////////
	// Language
	///////////////////////////
	public void setLangList(String[] languageCodes) {
		_langList = languageCodes;
	}

	public void setLangSelection(String languageCode) {
		for (int i=0; i<_langList.length; i++) {
			if (_langList[i] != null && _langList[i].equals(languageCode)) {
				_lang = languageCode;
			}
		}
	}

	public String getLangSelection() {
		return _lang;
	}

	public String getLangSelectionDisplay() {
		return _controller.getTextTranslator().getDisplayStringFromLanguageCode(_lang);
	}

	///////////////////////////
	// Currency
	///////////////////////////
	public void setCurrencySelection(String currencyCode) {
		if (find("currency", "code", currencyCode) != null) {
			_currency = currencyCode;
		}
	}

	public String getCurrencySelection() {
		return _currency;
	}

	public String[] getCurrencyList() {
		return displayList(_main.getChildrenNamed("currency"), null);
	}

	public String getCurrencySelectionDisplay() {
		return display(currency(), null);
	}

	public String getCurrencyCodeFromDisplayString(String displayString) {
		return codeFromDisplay(_main.getChildrenNamed("currency"), null, displayString);
	}

	///////////////////////////
	// Card (among those the selected currency takes)
	///////////////////////////
	public void setCardSelection(String cardCode) {
		_card = (cardElement(cardCode) != null) ? cardCode : null;
	}

	private XMLObject cardElement(String cardCode) {
		XMLObject currency = currency();
		return (currency == null) ? null : currency.getChildWithMatchingAttribute("card", "code", cardCode);
	}

	public String getCardSelection() {
		return _card;
	}

	public String[] getCardListForCurrency() {
		return displayList(cards(), "card_");
	}

	public String getCardSelectionDisplay() {
		return display(cardElement(_card), "card_");
	}

	public String getCardTypeFromDisplayString(String displayString) {
		return codeFromDisplay(cards(), "card_", displayString);
	}

	///////////////////////////
	// Country
	///////////////////////////
	public void setCountrySelection(String countryCode) {
		_country = (find("country", "code", countryCode) != null) ? countryCode : null;
	}

	public void setCountrySelectionISO(String isoCode) {
		XMLObject country = find("country", "iso", isoCode);
		_country = (country == null) ? null : country.getAttribute("code");
	}

	public String getCountrySelection() {
		return _country;
	}

	public String getCountrySelectionISO() {
		XMLObject country = country();
		return (country == null) ? null : country.getAttribute("iso");
	}

	public String[] getCountryList() {
		return displayList(_main.getChildrenNamed("country"), null);
	}

	public String getCountrySelectionDisplay() {
		return display(country(), null);
	}

	public String getCountryCodeFromDisplayString(String displayString) {
		return codeFromDisplay(_main.getChildrenNamed("country"), null, displayString);
	}

	public boolean getCountryRequiresCCZip() {
		XMLObject country = country();
		return (country != null) && "yes".equals(country.getAttribute("ccZip"));
	}

	///////////////////////////
	// Receipt
	///////////////////////////
	public void setReceiptSelection(String receiptCode) {
		if (find("receipt", "code", receiptCode) != null) {
			_receipt = receiptCode;
		}
	}

	public String getReceiptSelection() {
		return _receipt;
	}

	public String[] getReceiptList() {
		return displayList(_main.getChildrenNamed("receipt"), "receipt_");
	}

	public String getReceiptSelectionDisplay() {
		return getDisplayStringFromReceiptType(_receipt);
	}

	public String getReceiptTypeFromDisplayString(String displayString) {
		return codeFromDisplay(_main.getChildrenNamed("receipt"), "receipt_", displayString);
	}

	public String getDisplayStringFromReceiptType(String receiptCode) {
		return display(find("receipt", "code", receiptCode), "receipt_");
	}

	public BigDecimal getReceiptCharge() {
		XMLObject receipt = find("receipt", "code", _receipt);
		XMLObject charge = (receipt == null) ? null :
			receipt.getChildWithMatchingAttribute("charge", "currency", _currency);
		return money(new BigDecimal((charge == null) ? "0" : charge.getValue().trim()));
	}

	///////////////////////////
	// Amounts
	///////////////////////////
	public BigDecimal getProductPrice() {
		return money(new BigDecimal(currency().getAttribute("price")));
	}

	// VAT of the selected country on the product price; zero while tax immunity is selected.
	public BigDecimal getTaxTotal() {
		XMLObject tax = tax();
		if (tax == null || _taxImmunityIsSelected) {
			return money(new BigDecimal(0));
		}
		return money(getProductPrice().multiply(new BigDecimal(tax.getAttribute("rate"))).movePointLeft(2));
	}

	public BigDecimal getTotalOrderAmount() {
		return getProductPrice().add(getReceiptCharge()).add(getTaxTotal());
	}

	public String formatMoney(BigDecimal amount, boolean withSymbol) {
		String result = money(amount).toString();
		if (withSymbol) {
			result = currency().getAttribute("symbol") + result;
		}
		return result;
	}

	///////////////////////////
	// Tax
	///////////////////////////
	public String getTaxLabel() {
		return vatApplies() ? _controller.translate("vatLabel", "VAT") : null;
	}

	public boolean vatApplies() {
		return tax() != null;
	}

	public boolean getTaxImmunityOptionShouldBeEnabled() {
		XMLObject tax = tax();
		return (tax != null) && "yes".equals(tax.getAttribute("exemption"));
	}

	public String getLabelForTaxImmunityOption() {
		return _controller.translate("vatImmunityOption", "VAT exempt (EU business)");
	}

	public String getTitleForTaxImmunitySheet() {
		return _controller.translate("vatSheetTitle", "VAT Exemption");
	}

	public String getTextForTaxImmunitySheet() {
		return _controller.translate("vatSheetText", "Enter the member state and VAT number of your business");
	}

	public String getVatNumberFieldLabel() {
		return _controller.translate("vatNumber", "VAT Number");
	}

	public String[] getVatMemberStateDisplayList() {
		return displayList(memberStates(), null);
	}

	// The member state of the selected country, if it is one.
	public String getBestGuessForPreSelectedMemberStateDisplayValue() {
		String iso = getCountrySelectionISO();
		for (int i=0; i<memberStates().size(); i++) {
			XMLObject memberState = (XMLObject)memberStates().elementAt(i);
			if (iso != null && iso.equals(memberState.getAttribute("code"))) {
				return display(memberState, null);
			}
		}
		return null;
	}

	public String getMemberStateFromDisplayString(String displayString) {
		return codeFromDisplay(memberStates(), null, displayString);
	}

	public void setVatMemberStateCode(String memberStateCode) {
		_vatMemberStateCode = memberStateCode;
	}

	public String getVatMemberStateCode() {
		return _vatMemberStateCode;
	}

	public void setVatNumber(String vatNumber) {
		_vatNumber = vatNumber;
	}

	public String getVatNumber() {
		return _vatNumber;
	}

	public void setTaxImmunityIsSelected(boolean selected) {
		_taxImmunityIsSelected = selected;
	}

	public boolean getTaxImmunityIsSelected() {
		return _taxImmunityIsSelected;
	}

	public String getKagiTaxProductDBName() {
		return _main.getAttributeAtPath("vat", "dbName");
	}

	///////////////////////////
	// Product
	///////////////////////////
	public String getDisplayName() {
		return product("displayName");
	}

	public String getVendorID() {
		return product("vendorID");
	}

	public String getPartNumber() {
		return product("partNumber");
	}

	public String getDBName() {
		return product("dbName");
	}

	public String getSupplierSKU() {
		return product("supplierSKU");
	}
}
