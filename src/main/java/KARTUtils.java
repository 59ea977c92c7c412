import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSFileWrapper;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSSavePanel;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableAttributedString;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import jaltetro.fwxmlobject.XMLObject;

/**
 * A set of utilities, and helpers... convenience methods
 */
public class KARTUtils implements KARTConstants {

    //
    // prefixes recognized as links by isLink
    //
    private static final String[] _LINK_PREFIXES = new String[]
        {"http://", "https://" };

    //
    // global variables
    //
    private static XMLObject _metricsXML;
    private static XMLObject _userDefaultsXML;
    private static String _baseTransactionKey;
    private static int _keyGeneration = 0;
    private static boolean _useUserDefaults = false;
    private static final String _NS_USER_DEFAULTS_KEY = "krmDefaults";


    /**
     * Set this to TRUE if you would like getPrepopulatedValueAsString to use
     * any values located in the user defaults file in preference to the values
     * supplied by the client app in the initial values dictionary.
     */
    public static void setUseUserDefaultsWhenPossible(boolean b) {
        _useUserDefaults = b;
    }


    /**
     * Returns value if found, else returns null.
     *
     * could improve performance by caching the value returned by
     * getUserDefault() - assuming that user defaults can never be modified
     * by any software other than the currently-running instance of KAL.
     */
    public static String getPrepopulatedValueAsString(
                                                String key,
                                                NSDictionary initialValues) {
        // *** grab value from user defaults in preference ***
        if (_useUserDefaults) {
            // A user default made only of whitespace counts as unset, and the initial values are
            // used instead. A non-blank default is returned untrimmed.
            String tempString = getUserDefault(key);
            if (!(tempString == null || tempString.trim().length() == 0)) {
                // found a string to use...
                return tempString;
            }
        }
        try {
            // A missing initialValues dictionary or a non-String value throws here and ends up as
            // null, the same result as a missing key.
            return (String)initialValues.objectForKey(key);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * @return values if successful, returns -1 on any sort of error
     */
    public static int getPrepopulatedValueAsInt(
                                                    String key,
                                                    NSDictionary initialValues){
        try {
            // A missing key, a missing dictionary or a non-Integer value all give -1, so a stored
            // -1 cannot be told apart from an error.
            return ((Integer)initialValues.objectForKey(key)).intValue();
        } catch (Exception e) {
            return -1;
        }
    }


    /**
     * @return values if successful, returns null on any sort of error
     */
    public static Boolean getPrepopulatedValueAsBoolean(
                                                    String key,
                                                    NSDictionary initialValues){
        try {
            // A non-Boolean value throws ClassCastException here and is reported as null.
            return ((Boolean)initialValues.objectForKey(key));
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * @return NSDictionary, or null on any error
     */
    public static NSDictionary getPrepopulatedValueAsDictionary(
                                                    String key,
                                                    NSDictionary initialValues) {
        try {
            // A non-dictionary value throws ClassCastException here and is reported as null.
            return (NSDictionary)initialValues.objectForKey(key);
        } catch (Exception e) {
            return null;
        }
    }





    /**
     * metrics document, which is sent back to the server when kard is used
     * to make a kagi-based purchase.
     * @return xml document for metrics data
     */
    private static XMLObject getMetricsXMLObject() {
        // The document is created lazily, once per process. All calls to setMetricValue add to
        // this same instance, which is also the one handed to each order.
        if (_metricsXML == null)
            _metricsXML = new XMLObject("metrics",null);
        return _metricsXML;
    }
    /**
     * metrics document, which is sent back to the server when kard is used
     * to make a kagi-based purchase
     * @param key : (non-localized) string that uniquely identifies the metric
     * @param value : string value of the metric
     */
    public static void setMetricValue(String key, String value) {
        // A blank key is ignored. Keys are trimmed, and each key has at most one metric child, so
        // a later value overwrites an earlier one.
        if (key == null || key.trim().length() == 0) {
            return;
        }
        key = key.trim();
        if (value == null)
            value = "";
        XMLObject parent = getMetricsXMLObject();
        XMLObject child = parent.getChildWithMatchingAttribute("metric",
                                                                "key",
                                                                key);
        if (child == null) {
            child = new XMLObject("metric", null);
            parent.insertChild(child);
            child.setAttribute("key",key);
        }
        child.setValue(value);
    }








    /**
     * return the xml object representation of the user defaults
     * PLIST file. The string stored under the key krmDefaults in the global
     * domain is parsed as xml. If there is no such string, or parsing fails,
     * a new xmlobject root with name krmDefaults is created.
     */
    private static XMLObject getUserDefaultsXML () {
        // The defaults are parsed once and cached. Later changes made by other programs are not
        // seen until the process restarts.
        if (_userDefaultsXML == null) {
            String userDefaultsString = getUserDefaultsString ();
            try {
                // Any exception while parsing, including one caused by an absent string, falls
                // back to an empty krmDefaults root.
                _userDefaultsXML = new XMLObject (userDefaultsString);
            } catch (Exception e) {
                // consume
                _userDefaultsXML = new XMLObject ("krmDefaults", null);
            }
        }
        return _userDefaultsXML;
    }



    /**
     * If not set, or error, returns null, not the empty string
     */
    public static String getUserDefault(String key) {
        if (key == null || key.trim().length() == 0)
            return null;
        key = key.trim();
        XMLObject parent = getUserDefaultsXML ();
        XMLObject child = parent.getChildWithMatchingAttribute ( "default",
                                                                 "key",
                                                                 key);
        if (child != null)
            return child.getValue();
        return null;
    }



    /**
     * updates xml document containing user defaults data. does NOT
     * update actual userdefaults storage file automatically
     */
    public static void setUserDefault(String key, String value) {
        if (key == null || key.trim().length() == 0)
            return;
        // A blank key is ignored and a null value is stored as "". Existing entries are updated in
        // place, so each key appears at most once.
        key = key.trim();
        if (value == null)
            value = "";
        XMLObject parent = getUserDefaultsXML ();
        XMLObject child = parent.getChildWithMatchingAttribute ( "default",
                                                                 "key",
                                                                 key);
        if (child == null) {
            child = new XMLObject("default", null);
            parent.insertChild(child);
        }
        child.setAttribute("key",key);
        child.setValue(value);
    }



    /**
     * saves the xml file data as a string object with the krmDefaults key
     * in the standard user defaults (NSGlobalDomain).
     */
    public static void saveUserDefaults() {
        // The whole defaults document is written as a single XML string under krmDefaults in
        // NSGlobalDomain.
        saveUserDefaultsString (getUserDefaultsXML().getXML());
    }






    /**
     * returns the string object with the key krmDefaults in the standard
     * user defaults (NSGlobalDomain). May return null
     */
    private static String getUserDefaultsString () {
        try {
            // A value that is not a String throws on the cast and is treated as absent.
            return (String)NSUserDefaults.standardUserDefaults(
                                                        ).objectForKeyInDomain(
                                                        _NS_USER_DEFAULTS_KEY,
                                                    "NSGlobalDomain"
                                                        );
        } catch (Exception e) {
            return null;
        }
    }





    /**
     * stores the string s in the standard user defaults with the key
     * _NS_USER_DEFAULTS_KEY and synchronizes. if s is null, does nothing.
     * errors are ignored.
     */
    private static void saveUserDefaultsString ( String s ) {
        if (s == null)
            return;
        try {
            NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
            defaults.setObjectForKeyInDomain(   s,
                                                _NS_USER_DEFAULTS_KEY,
                                                "NSGlobalDomain");
            // synchronize pushes the change to disk at this point. Any error here is dropped
            // silently.
            defaults.synchronize();
        } catch (Exception e) {
            // ignore, non-critical
        }
    }











    /**
     * @return true if the provided country matches an entry of USA_LIST
     */
    public static boolean isUSA(String country) {
        if (country == null)
            return false;
        for (int i=0; i < USA_LIST.length; i++) {
            // Both values are trimmed and compared ignoring case, so " usa " matches an entry
            // "USA".
            if (country.trim().equalsIgnoreCase(USA_LIST[i].trim()))
                return true;
        }
        return false;
    }


    /**
     * A simple zip/postal code checker.
     * If we are dealing with a US zip, requires exactly 5 or 9 digits
     * (whitespace and '-' are ignored, anything else fails).
     * If not, returns true if anything is present.
     */
    public static boolean zipPostalCodeIsValid(String zip, String country) {
        if (zip == null)
            return false;
        // A zip that is null, empty or only whitespace always fails, whatever the country.
        zip = zip.trim();
        if (zip.length() == 0)
            return false;
        // Outside the USA, any non-blank zip is accepted.
        if (!isUSA(country)) {
            // a simple (perhaps too simple) check... at least one entry
            // (we could check for an even number or digits/letters, but...)
            return true;
        }
        // we are working with a US-based address, so use US rules.
        int digits = 0;
        // Spaces and hyphens are skipped, so "12345-6789" counts 9 digits and passes. "12345 67"
        // counts 7 and fails, and any letter fails at once.
        for (int i=0; i<zip.length(); i++) {
            if (Character.isWhitespace(zip.charAt(i)))
                continue;
            if (zip.charAt(i) == '-')
                continue;
            if (!Character.isDigit( zip.charAt(i) ))
                return false;
            digits ++;
            // The loop stops early once more than 9 digits have been seen.
            if (digits > 9)
                return false;
        }
        if ((digits != 9) && (digits != 5))
            return false;
        return true;
    }









    /**
     * A crude cleanup of credit_card_number entry fields - simply to aid
     * the user in data entry - removing all non-numeric characters.
     *
     * Note: does not check for consistency or correctness.
     */
    public static String cleanUpCreditCardNumber(String num){
        if (num == null || num.length() == 0)
            return "";
        String digitString = "0123456789";
        StringBuffer buffy = new StringBuffer();
        for (int i=0; i<num.length(); i++) {
            // Only ASCII '0'-'9' are kept. "4111-1111 1111 1111" becomes the 16 digits
            // "4111111111111111".
            if (digitString.indexOf(num.charAt(i)) != -1)
                buffy.append(num.charAt(i));
        }
        return buffy.toString();
    }







    /**
     * Attempt to identify the card type from the numeric part of the card
     * number, based on the leading digits and the length.
     *
     * Returns one of:
     *
     *    diners
     *    carte
     *    amex
     *    optima
     *    novus_or_discover
     *    jcb
     *    mastercard
     *    switch
     *    visa
     *
     * If no match is found, or fewer than 4 digits are present, returns null.
     */
    public static String cardType (String numberString) {

        String n = cleanUpCreditCardNumber (numberString);
        int length = n.length();

        // With at least 4 digits, every firstDigits call below is in range, so none of them
        // returns -1 here.
        if ( length < 4 ) {
            return null;
        }

        int first1 = firstDigits (n, 1);
        int first2 = firstDigits (n, 2);
        int first3 = firstDigits (n, 3);
        int first4 = firstDigits (n, 4);

        // diners
            if (first2 == 30 || first2 == 36 ||
                (first3 >= 380 && first3 <= 388)) {
                return "diners";
            }

        // carte
            if (first2 == 94 || first2 == 95 || first3 == 389) {
                return "carte";
            }

        // amex
            if (first2 == 34 || (first2 == 37 && n.charAt(3) != '7')) {
                return "amex";
            }

        // optima
            if (first2 == 37 && n.charAt(3) == '7') {
                return "optima";
            }

        // novus
        if (first4 == 6011) {
            return "novus_or_discover";
        }

        // jcb
            if ((first4 >= 3528 && first4 <= 3529) ||
                (first3 >= 353  && first3 <= 358) ) {
                return "jcb";
            }

        // mastercard
            if ( first2 >= 51 && first2 <= 55 ) {
                return "mastercard";
            }

        // switch
            if ((first2 == 49 && length != 16) || (first2 == 56) ||
                (first1 == 6  &&  first4 != 6011)) {
                return "switch";
            }

        // visa
            if (first1 == 4 && length == 16) {
                return "visa";
            }

        // no match... invalid
            return null;
    }
































    /**
     *  returns true if the number appears to match a valid credit card
     */
    public static boolean appearsToBeValidCardNumber (String numberString, String[] approvedCardTypes ) {

        String cardType = cardType(numberString);

        if ((cardType == null) || (approvedCardTypes == null))
            return false;

        for (int i=0; i < approvedCardTypes.length; i++) {
            if (approvedCardTypes[i] == null) {
                continue;
            }
            // Matching is exact and case-sensitive against the cardType names; null entries are
            // skipped.
            if (approvedCardTypes[i].equals(cardType))
                return true;
        }
        return false;

    }


    public static boolean appearsToBeValidCardNumber (String numberString) {
        return appearsToBeValidCardNumber(
                                        numberString, POSSIBLE_CARD_TYPES);

    }


    public static boolean appearsToBeValidSecurityID
                                    (String singleNumberString,
                                    String allCardNumbers) {
        return true;
    }

    /**
    * return indicated digits from beginning of the provided string, as an int.
    */
    private static int firstDigits (String nstring, int digits) {
        // Returns -1 when the string is too short, when digits is below 1, or when the prefix is
        // not numeric.
        if ((nstring == null) || (nstring.length() < digits) || (digits < 1))
            return -1;
        try {
            return Integer.parseInt( nstring.substring(0,digits) );
        } catch (Exception e) {
            return -1;
        }
    }
















    /**
     * Active email checker.
     * @return boolean
     */
    public static boolean appearsToBeValidEmailAddressEntry (String address,
                                                    boolean multipleAllowed) {

        if (address == null) {
            return false;
        }

        // parse out entries, if more than one, and returns if still invalid.
        StringTokenizer parser = new StringTokenizer(address, ", \t\r\n",
                                                             false);

        // A null address is rejected. An empty or all-separator string yields no tokens, skips the
        // loop and returns true.
        int count=0;

        // loop through entries
        while (parser.hasMoreElements()) {

            String token = parser.nextToken().trim();
            int len = token.length();
            count ++;
            if ((count > 1) && (!multipleAllowed))
                return false;

            // simple checks - string length
            if (len < 5){
                return false;
            }

            // this is by no means perfect, but catches a few common errors.

            // no double-dots
            if (token.indexOf("..") > -1) {
                return false;
            }

            // dot right next to @
            if (token.indexOf(".@") > -1) {
                return false;
            }

            // @ right next to dot
            if (token.indexOf("@.") > -1) {
                return false;
            }

            int firstPeriodIndex = token.indexOf(".");
            int lastPeriodIndex = token.lastIndexOf(".");
            int firstAtIndex = token.indexOf("@");
            int lastAtIndex = token.lastIndexOf("@");


            // no @ symbol (no domain given for email address)
            if (firstAtIndex < 0){
                return false;
            }

            // no top-level domain given (no .com, .co, etc)
            if (lastPeriodIndex < 0){
                return false;
            }

            // more than one @ sign
            if (lastAtIndex != firstAtIndex){
                return false;
            }

            // top-level domain is before the @...
            if (lastPeriodIndex < lastAtIndex) {
                return false;
            }

            // empty top-level name
            if (lastPeriodIndex == len -1){
                return false;
            }

            // no domain
            if (lastAtIndex == len -1){
                return false;
            }

            // starts with a dot
            if ( firstPeriodIndex == 0 ){
                return false;
            }

            // no user
            if (firstAtIndex == 0){
                return false;
            }

            // top level domain is only allowed letters
            String suffix = token.substring(lastPeriodIndex+1,len);
            for (int i=0; i<suffix.length(); i++){
                if (!Character.isLetter(suffix.charAt(i))){
                    return false;
                }
            }

            // we want letters (upper and lower case), numbers, @, ., - and _
            //  and that is all
            for (int i=0; i<len; i++){
                if (!acceptableEmailChar(token.charAt(i))){
                    return false;
                }
            }
        }
        return true;
    }







    /**
     * We want letters (upper and lower case), numbers, @, ., - and _
     * and that is all
     */
    private static boolean acceptableEmailChar(char c) {
        String symbols = "_-.@";
        String let = "abcdefghijklmnopqrstuvwxyz";
        String set = let + let.toUpperCase() + "0123456789";
        if (symbols.indexOf(c) > -1)
            return true;
        if (set.indexOf(c) > -1)
            return true;
        return false;
    }






    /**
     * given an email address or list of addresses, return a set of simple
     * strings with one entry per.
     * If the returnIfValid flag is set to true, then only
     * entries that appear to be valid will be returned.
     *
     * @param localEmailList : email address, or list of addresses separated
     *                          by whitespaces, tabs or commas.
     * @param returnIfValid : if TRUE, then any entry that does not pass
     *                        appearsToBeValidEmailAddressEntry will NOT be
     *                        returned
     *
     * @return : String array. entries are not escaped, if that
     *          matters. the array will be of length 0 if there are no entries.
     */
    public static String[] parseEmailAddresses ( String localEmailList,
                                                 boolean returnIfValid) {
        if (localEmailList == null) {
            return (new String[0]);
        }

        // parse out entries, if more than one, and returns if still invalid.
        StringTokenizer parser = new StringTokenizer(localEmailList, ", \t\r\n",
                                                             false);

        Vector tempStorage = new Vector();

        // loop through entries
        while (parser.hasMoreElements()) {
            String token = parser.nextToken().trim();
            // Each token is checked on its own with multiple addresses disallowed, so a list is
            // filtered entry by entry. Order is kept and rejected entries are dropped.
            if (!returnIfValid || appearsToBeValidEmailAddressEntry(token,
                                                                    false)) {
                tempStorage.addElement(token);
            }
        }

        // copy from generic vector to string array and return.
        int submissions = tempStorage.size();
        String[] emailArray = new String[submissions];
        for (int i=0; i < submissions; i++) {
            emailArray[i] = (String) tempStorage.elementAt(i);
        }
        return emailArray;
    }





    public static String getTransactionKey(String emailAddress) {
        // base key is generated once, then suffixed with a running counter
        if (_baseTransactionKey == null) {
            _baseTransactionKey = generateBaseTransactionKey(emailAddress);
        }
        StringBuffer buffy = new StringBuffer();
        buffy.append(_baseTransactionKey.trim());
        buffy.append("-");
        buffy.append(_keyGeneration);
        _keyGeneration ++;
        return buffy.toString();
    }


    private static String generateBaseTransactionKey(String localEmailAddress) {

        try {
            // If no valid address is found, this placeholder is escaped and shifted like any real
            // address.
            String email = "no_email_supplied";

            // *** determine email address ***
            if (localEmailAddress != null) {
                String[] emailList = parseEmailAddresses(localEmailAddress,
                                                            true);
                if (emailList.length > 0) {
                    // The address is lowercased so that the only letters reaching the shift loop
                    // are lowercase, whatever case was typed.
                    email = emailList[0].trim().toLowerCase();
                }
            }


            // *** current time ***
            Calendar now = Calendar.getInstance();

            StringBuffer buffy = new StringBuffer();



            // *** add email string - escaping characters ***
            for (int i=0; i<email.length(); i++) {
                char cnew = email.charAt(i);
                // The letter 'e' is doubled so that every escape below ('ew', 'ed', 'es', 'eh',
                // 'ec', 'eu') reads unambiguously. For example "j.e" becomes "jedee".
                if (cnew == 'e') {
                    buffy.append("ee");
                } else if (Character.isLetter(cnew)) {
                    buffy.append(cnew);
                } else if (Character.isDigit(cnew)) {
                    buffy.append(cnew);
                } else if (Character.isWhitespace(cnew)) {
                    buffy.append("ew");
                } else if (cnew == '.') {
                    buffy.append("ed");
                } else if (cnew == '_') {
                    buffy.append("es");
                } else if (cnew == '-') {
                    buffy.append("eh");
                } else if (cnew == ',') {
                    buffy.append("ec");
                } else {
                    buffy.append("eu");
                }
            }

            // *** append a bit of time info ***
            // year
            buffy.append(now.get(Calendar.YEAR));

            // day
            buffy.append(now.get(Calendar.DAY_OF_YEAR));

            // hour
            buffy.append(now.get(Calendar.HOUR_OF_DAY));

            // minute
            buffy.append(now.get(Calendar.MINUTE));

            // second
            buffy.append(now.get(Calendar.SECOND));

            String rawKey = buffy.toString();

            // *** shift char values to be valid but pseudo-random ***
            buffy = new StringBuffer();

            // Only characters from '0' to 'z' survive this filter. Each is moved up 11 places and
            // folded back into digits and lowercase letters: digits become 'b'..'k', 'a'..'o'
            // become 'l'..'z', 'p'..'y' become '0'..'9', and 'z' wraps to 'a'. For example '5'
            // (53) gives 64, which folds to 103, 'g'.
            for (int i=0; i<rawKey.length(); i++) {
                char cnew = rawKey.charAt(i);
                if (cnew <= '/' || cnew >= '{') {
                    continue;
                }
                // A value above 122 wraps into the digit range: 'p' (112) gives 123, then 48, '0'.
                // The one case that lands on 58 falls through to the next fold and becomes 'a'
                // (97).
                int val = cnew + 11;
                if (val > 122) {
                    val -= 122;
                    val += 47;
                }
                if ((val > 57) && (val < 97)) {
                    val -= 57;
                    val += 96;
                }
                cnew = (char)val;
                buffy.append(cnew);
            }
            return buffy.toString();
        } catch (Exception e) {

            // fixed fallback key on unexpected errors
            return "E7EEFJHGF4564";
        }
    }






    /**
     * try to create a KARTOrder object based on the data in the controller
     * @return null on error. otherwise kartorder object ready for localization and submission
     */
    public static KARTOrder getKARTOrder (KARTClientController controller) {
        // The two argument checks run outside the try block, so these exceptions reach the caller.
        // Any failure inside the try block returns null instead.
        if (controller == null) {
            throw new IllegalArgumentException(
         "KARTClientController argument is null in call to KARTUtils.getKARTOrder");
        }
        EntryScreen es = controller.getEntryScreen();
        if (es == null) {
            throw new java.lang.NullPointerException(
                    "Value for getEntryScreen is null in call to KARTUtils.getKARTOrder");
        }

        try {

            KARTOrder order = new KARTOrder();

            // ~~~ persistent values for language and country
            setUserDefault("langCode",
                            controller.getInitDataReader().getLangSelection()
                            );

            String cur = controller.getInitDataReader().getCurrencySelection();
            setUserDefault("currencyCode", cur);

            String countryString = controller.getInitDataReader(
                                                        ).getCountrySelection();

            setUserDefault("countryCodeISO",
                            controller.getInitDataReader(
                                                        ).getCountrySelectionISO()
                            );

            BigDecimal productPrice = controller.getInitDataReader(
                                                        ).getProductPrice();
            boolean includingReceipt = es.getIncludeReceipt();

            order.setCurrency (cur);

            order.setTotal (controller.getInitDataReader(
                                                        ).getTotalOrderAmount());

            order.setReceiptCharge(controller.getInitDataReader(
                                                        ).getReceiptCharge());

            order.setSendReceipt(es.getIncludeReceipt());

            order.setReceiptType(controller.getInitDataReader(
                                                        ).getReceiptSelection());

            order.setCustomerID("unknown");

            // name and personal value stuff
            order.setCustomerFirstName(es.getFirstName());
            setUserDefault("firstName", es.getFirstName());

            order.setCustomerLastName(es.getLastName());
            setUserDefault("lastName", es.getLastName());


            // customer email - single email is required, others optional
            String emailString = es.getEmail();

            setUserDefault("email", emailString);

            // Only addresses that pass validation are kept. The first becomes the customer email
            // and the rest are added as extras. If none pass, no customer email is set.
            String[] emailArray = parseEmailAddresses( emailString, true);
            if (emailArray.length >= 1) {
                order.setCustomerEmail(emailArray[0]);
                for (int i=1; i<emailArray.length; i++) {
                    order.addAdditionalCustomerEmail(emailArray[i]);
                }
            }

            // *** VAT ***
            if (controller.getInitDataReader().vatApplies()) {

                if (controller.getInitDataReader().getTaxImmunityIsSelected()) {

                    order.setVatExemptionData (
                                            es.getIsVatExempt(),
                                            controller.getInitDataReader(
                                                            ).getVatMemberStateCode(),
                                            controller.getInitDataReader(
                                                            ).getVatNumber());
                } else {

                    BigDecimal vatAmount =
                                controller.getInitDataReader().getTaxTotal();

                    String vatCurrency =
                                controller.getInitDataReader(
                                                            ).getCurrencySelection();

                    order.addVatProduct(
                                        controller.getInitDataReader(
                                                            ).getKagiTaxProductDBName(),
                                        vatAmount,
                                        vatCurrency);
                }
            }

            // receipt data
            if (includingReceipt) {

                // street address
                String addy1 = es.getReceiptData().getStreet1();

                setUserDefault("street1",
                                addy1);

                String addy2 = es.getReceiptData().getStreet2();

                setUserDefault("street2",
                                addy2);

                // Only non-empty street lines are added, so a blank first line still lets street2
                // become the first line.
                if (!(addy1 == null || addy1.length() <= 0))
                    order.addStreetLine(addy1);

                if (!(addy2 == null || addy2.length() <= 0))
                    order.addStreetLine(addy2);

                // city
                order.setCity(es.getReceiptData().getCity());
                setUserDefault("city",
                                es.getReceiptData().getCity()
                                );

                // state or province
                order.setState(es.getReceiptData().getStateProvince());
                setUserDefault("stateProvince",
                                es.getReceiptData().getStateProvince()
                                );

                // zip or postal code
                order.setZipPostal(es.getReceiptData().getZipPostal());
                setUserDefault("zipPostal",
                                es.getReceiptData().getZipPostal()
                                );

            }

            order.setCountry(countryString);

            // item attributes
            order.setItemVendorID(
                                controller.getInitDataReader().getVendorID()
                                );

            order.setItemPartNo(
                                controller.getInitDataReader(
                                                            ).getPartNumber());

            order.setItemDBName(
                                controller.getInitDataReader().getDBName());

            order.setItemSupplierSKU(
                                controller.getInitDataReader().getSupplierSKU());

            order.setItemDisplayName(
                                controller.getInitDataReader(
                                                            ).getDisplayName());

            order.setItemCurrency(cur);

            order.setItemPrice(productPrice);

            // total the same as price, no matter what receipt charge, if any
            order.setItemTotal(productPrice);

            order.setItemQuantity(1);

            // additional ACG data.
            NSDictionary ACGDictionary = getPrepopulatedValueAsDictionary(
                                                            "acgDictionary",
                                                            controller.getInitialValues()
                                                                          );
            if (ACGDictionary != null && ACGDictionary.count() > 0) {
                for (Enumeration e=ACGDictionary.keyEnumerator();
                                                        e.hasMoreElements(); ) {
                    String key = (String)e.nextElement();
                    // Each ACG value is cast to String. A value of any other type throws, and the
                    // whole method then returns null.
                    order.setACGKeyValuePair(key,
                                        (String)ACGDictionary.objectForKey(key)
                                                        );
                }
            }

            // ...and additional fields output by ACG form. If these
            // fields cannot be found, assume that the vendor settings
            // have not been configured to send back extra data for the
            // acg aspect of the kagi transaction.
            if (getPrepopulatedValueAsString("orderPassThroughData",
                                             controller.getInitialValues()
                                                    ) != null) {

                order.setVendorOrderPassThroughData(
                                                getPrepopulatedValueAsString(
                                                "orderPassThroughData",
                                                controller.getInitialValues()
                                            ));
            }

            if (getPrepopulatedValueAsString("purchaseOrderNumber",
                                             controller.getInitialValues()
                                            ) != null) {

                order.setPurchaseOrderNumber(
                                        getPrepopulatedValueAsString(
                                        "purchaseOrderNumber",
                                        controller.getInitialValues()
                                        ));
            }

            // affiliate data, if any is present in initial values
            if (getPrepopulatedValueAsString("affiliateTracking",
                                             controller.getInitialValues()
                                            ) != null) {

                order.setAffiliateTracking(
                                        getPrepopulatedValueAsString(
                                        "affiliateTracking",
                                        controller.getInitialValues()
                                        ));
            }


            // credit card data
            order.setCCType(controller.getInitDataReader().getCardSelection());

            order.setCCNumber(es.getCCNumber());

            order.setCCExpiryMonth(es.getSelectedExpiryMonth());

            order.setCCExpiryYear(es.getSelectedExpiryYear());

            order.setCCSecurityID(es.getCCSecurityID());

            order.setCCZipPostal(es.getCCZipcode());

            order.setCCCountry(countryString);

            // metrics xml object
            order.setMetrics(getMetricsXMLObject());

            saveUserDefaults();

            return order;
        } catch (Exception e) {
            return null;
        }
    }






    /**
     * attempts to launch the provided url in the appropriate web browser or other application.
     * no threading is performed within the method; it is up to the caller to
     * handle threading if desired. failures are printed, not thrown.
     */
    public static void launchURL(    String url) {

        if (url == null || url.trim().length() == 0)
            return;

        try {
            // A malformed URL throws MalformedURLException, which is printed like any other
            // failure.
            NSWorkspace.sharedWorkspace().openURL(new URL(url.trim()));
        } catch (Exception e) {
            System.out.println("Exception trying to launch url: "+url+
                                "\nException: "+e.toString());
        }
    }



    /**
     * save the provided string as a text file.
     *
     * @param text : text to write, or null entry to create empty file
     * @param directoryPath : directory to start panel in (optional - pass null here to
     * use current directory)
     * @param title : panel title (optional)
     */
    public static void saveTextFile(    String text,
                                        String directoryPath,
                                        String title)
                                                            throws Exception {


        if (text == null)
            text = "";

        // show panel and get file

        // create dialog and set extension type
        NSSavePanel panel = NSSavePanel.savePanel();
        panel.setRequiredFileType("txt");
        if (title != null && title.trim().length() > 0) {
            panel.setTitle ( title.trim () );
        }

        // show panel; nothing is written if the user cancels it
        int answer;
        if (directoryPath != null && directoryPath.trim().length() > 0) {
            answer = panel.runModalInDirectory ( null , directoryPath.trim() );
        } else {
            answer = panel.runModal();
        }
        // If the user cancels, the method returns without writing anything.
        if (answer != NSSavePanel.OKButton)
            return;

        String fileName = panel.filename();

        // shift string to NSData
        NSData d = new NSData(text.getBytes("UTF8"));

        // write string data to file
        NSFileWrapper fw = new NSFileWrapper(d,false);
        fw.writeToFile(fileName, true, true);

    }













    /**
     * @param plain : text possibly containing links
     * @return : NSAttributedString with sections marked up if they appear to be links
     */
    public static NSAttributedString processStringToAddLinks (String plain) {
        if (plain == null)
            return null;
        // assume we will parse the string using whitespaces as delimiters
        StringTokenizer parser = new StringTokenizer(plain, "\n\r\t ",true);
        NSMutableAttributedString ns = new NSMutableAttributedString();
        while (parser.hasMoreTokens()) {
            String t = parser.nextToken();
            if (isLink(t))
                ns.appendAttributedString(linkString(t));
            else
                ns.appendAttributedString(new NSAttributedString(t));
        }
        return ns;
    }




    /**
     *  returns true if the provided string appears to be a link
     */
    private static boolean isLink(String s) {
        if (s == null)
            return false;
        for (int i=0; i<_LINK_PREFIXES.length; i++) {
            if (s.length() >= _LINK_PREFIXES[i].length() &&
                    s.toLowerCase().startsWith(_LINK_PREFIXES[i].toLowerCase()))
                return true;
        }
        return false;
    }



    /**
     * set attributes in default color and underline, with provided string as link
     */
    private static NSAttributedString linkString(String s) {
        // A token from processStringToAddLinks is never empty or whitespace, so this check is not
        // triggered from there.
        if (s == null || s.trim().length() == 0)
            throw new IllegalArgumentException(
                            "Null/empty value supplied to method: linkString.");
        NSMutableAttributedString ns = new NSMutableAttributedString(s);
        // a conservative approach is taken by pushing and popping
        // an autorelease pool around the attribute setup
        int i = NSAutoreleasePool.push();

        NSMutableDictionary d = new NSMutableDictionary();
        d.setObjectForKey(NSColor.blueColor(), "NSColor");
        d.setObjectForKey(new Integer(1),"NSUnderline");
        // used for drags
        d.setObjectForKey(s.trim(),"NSLink");

        ns.addAttributesInRange(d, new NSRange(0,s.length()));
        NSAutoreleasePool.pop(i);
        return ns;
    }


    /**
     *
     * apply formatting for url hyperlinks to provided string
     * @return N.B. may return null if string is empty or null
     */
    public static NSAttributedString linkFormat(String s, NSFont font) {
        if (s == null || s.trim().length() == 0)
            return null;
        // Only the appearance is set here. No NSLink attribute is added, so the text does not act
        // as a link by itself.
        NSMutableAttributedString ns = new NSMutableAttributedString(s);
        // a conservative approach is taken by pushing and popping
        // an autorelease pool around the attribute setup
        int i = NSAutoreleasePool.push();

        NSMutableDictionary d = new NSMutableDictionary();
        if (font != null)
            d.setObjectForKey(font, "NSFont");
        d.setObjectForKey(NSColor.blueColor(), "NSColor");
        d.setObjectForKey(new Integer(1),"NSUnderline");

        ns.addAttributesInRange(d, new NSRange(0,s.length()));
        NSAutoreleasePool.pop(i);
        return ns;
    }





}
