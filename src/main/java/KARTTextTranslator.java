import java.util.Vector;

import jaltetro.fwxmlobject.XMLObject;

/**
  * Class KARTTextTranslator translates key values into 
  * foreign-language equivalents using an XML-based dictionary
  * format.  It may be used by clients desiring direct
  * translation capability for various key values. 
  */

public class KARTTextTranslator implements KARTConstants {

   /**
    * These names must match the element and attribute names used in the language document.
    */
   private static final String _LANGUAGE_TAG = "language";
   private static final String _CODE_ATTRIBUTE = "code";
   private static final String _NAME_ATTRIBUTE = "name";
   private static final String _TEXT_TAG = "text";
   private static final String _KEY_ATTRIBUTE = "key";
   private static final String _DEFAULT_LANGUAGE = "English";
   private static final String _DEFAULT_LANGUAGE_CODE = "en";
   private static final String _PIXELS_PER_CHAR_ATTRIBUTE = "pixelsPerChar";

   private XMLObject _languageXML;
   private String[] _languageDisplayStrings;
   private String[] _languageCodeList;
   private String _currentLanguageCode;
   private boolean _debugEnabled;
   


   /**
     * Public explicit constructor.  Initializes the object
     * to prepare it for translation service.  If the XML
     * can not be parsed, only English is listed as a
     * supported language.
     * @param languageXML A String containing the XML that
     * represents supported languages and serves as a dictionary.
     * @param debugEnabled True if debug messages should be output, false otherwise.
     */
   
   public KARTTextTranslator(String languageXML, boolean debugEnabled) {

      _debugEnabled = debugEnabled;

      // Any failure while parsing or reading the document falls back to a single English entry,
      // with _languageXML set to null. That turns translation off: translate then always returns
      // the default text.
      try {

         // Extract all of the node elements of type "language"
         // and pull the values of the name and code fields.

         _languageXML = new XMLObject(languageXML);
         Vector languages = _languageXML.getChildrenNamed(_LANGUAGE_TAG);
         int languageCount = languages.size(); 

         // Entries are null where a language element has no name or code attribute.
         // isSupportedLanguage skips such entries.
         _languageDisplayStrings = new String[languageCount];
         _languageCodeList = new String[languageCount];

         for (int i = 0; i < languageCount; i++) {
            XMLObject node = (XMLObject) languages.elementAt(i);
              
            _languageDisplayStrings[i] = node.getAttribute(_NAME_ATTRIBUTE);

            _languageCodeList[i] = node.getAttribute(_CODE_ATTRIBUTE);
         }

      } catch (Exception e) {
         output("KARTTextTranslator.constructor exception: " + e.toString());
         _languageXML = null;
         // The fallback pair keeps the display and code arrays parallel, so index 0 means English
         // in both.
         _languageDisplayStrings = new String[] {_DEFAULT_LANGUAGE};
         _languageCodeList = new String[] {_DEFAULT_LANGUAGE_CODE};
      }
   }

   
   /**
     * Returns a String array containing all of the display
     * strings of the language names managed by this instance.
     * @return A String array containing all of the display
     * strings of the language names managed by this instance.
     */

   public String[] getLanguageDisplayStrings() {
      // The internal array is returned directly, so a caller that changes it also changes this
      // instance's list.
      return _languageDisplayStrings;
   }


   /**
     * Returns a String array containing all of the language
     * codes managed by this instance.
     * @return A String array containing all of the language
     * codes managed by this instance.
     */

   public String[] getLanguageCodeList() {
      return _languageCodeList;
   }


   /**
     * Allows the assignment of the language in which this
     * translator will provide translations.
     * @param languageCode The identifier for the language to use
     * (see the "code" attribute for language elements
     * in the language document)
     */

   public void setLanguage(String languageCode) {
      // No validation is done here. An unsupported code simply yields no translations, and null
      // makes getLanguage() fall back to "en".
      _currentLanguageCode = languageCode;
   }


   /**
     * Returns a String that contains the language code
     * to which this translator is currently set.
     * @return A String that contains the language code
     * to which this translator is currently set.
     */

   public String getLanguage() {
      
      if (_currentLanguageCode != null) {
         return _currentLanguageCode;
      } else {
         return _DEFAULT_LANGUAGE_CODE;
      }
   }


   /**
     * Returns the pixels-per-character value for the 
     * language that this translator is currently set to use.
     * @return A float containing the pixels per character value
     * for the currently-selected language.
     */

   public float getPixelsPerChar() {
      // This uses the effective language, which is "en" when none has been set.
      Float result = getPixelsPerCharFromLanguageCode(getLanguage());

      if (result != null) {
         return result.floatValue();
      } else {
         // DEFAULT_PIXELS_PER_CHAR is used when the language is unknown, the attribute is missing
         // or the value is not numeric.
         return DEFAULT_PIXELS_PER_CHAR;  // Fallback when the language defines no value
      }
   }


   /**
     * Returns a Float containing the pixelsPerChar value 
     * for the specified language.
     * @return A Float containing the pixelsPerChar value 
     * for the specified language.
     * @param languageCode The code that specifies the
     * language for which the value should be returned.
     */

   public Float getPixelsPerCharFromLanguageCode(String languageCode) {
      if ((languageCode == null) || (_languageXML == null)) { return null; }

      XMLObject language = _languageXML.getChildWithMatchingAttribute(_LANGUAGE_TAG, _CODE_ATTRIBUTE, languageCode);
   
      // A missing language element (null here) or a missing or non-numeric attribute throws inside
      // the try, and each of these cases yields null.
      try {
         return new Float(language.getAttribute(_PIXELS_PER_CHAR_ATTRIBUTE));
      } catch (Exception e) {
         return null;
      } 
   }


   /**
     * Returns the language identified by the specified code
     * in the form in which it would be presented to an end-user.
     * @param languageCode The language code for which
     * the display name string is desired.
     * @return The language identified by the specified
     * code in the form that would be presented to an end-user.
     */

   public String getDisplayStringFromLanguageCode(String languageCode) {

      if (languageCode == null) { return null; }
      // Without a dictionary, only the fallback code "en" maps to "English".
      if (_languageXML == null) { return isSupportedLanguage(languageCode) ? _DEFAULT_LANGUAGE : null; }
      XMLObject language = _languageXML.getChildWithMatchingAttribute(_LANGUAGE_TAG, _CODE_ATTRIBUTE, languageCode);

      if (language == null) { return null; }  // requesting non-supported language???
      return language.getAttribute(_NAME_ATTRIBUTE);
   }


   /**
     * Returns the language code identified by the specified
     * display string.
     * @param displayString The string for which the language
     * code is desired.
     * @return The code that is identified by the specified
     * display string.
     */

   public String getLanguageCodeFromDisplayString(String displayString) {

      if (displayString == null) { return null; }
      // This mirrors the fallback in getDisplayStringFromLanguageCode: only the exact string
      // "English" maps back to "en".
      if (_languageXML == null) { return _DEFAULT_LANGUAGE.equals(displayString) ? _DEFAULT_LANGUAGE_CODE : null; }
      XMLObject language = _languageXML.getChildWithMatchingAttribute(_LANGUAGE_TAG, _NAME_ATTRIBUTE, displayString);

      if (language == null) { return null; }  // requesting non-supported language???
      return language.getAttribute(_CODE_ATTRIBUTE);
   }


   /**
     * Returns a String containing the translated text of the 
     * String that identifies the specified lookup key in the 
     * currently-selected language.  If a translation is not 
     * available, an attempt will use the English words from 
     * the translation data for that key.  If a translation is
     * still not available, the value of the string referenced
     * by defaultText will be returned.
     * @param lookupKey The text (key value) that should be
     * translated into the current language.
     * @param defaultText The string to return if no translation
     * for the lookupKey could be found, either in the currently
     * selected language or English.
     * @return A String containing the translated text.
     */

   public String translate(String lookupKey, String defaultText) {

      // With no dictionary loaded, translation is skipped entirely.
      if ((lookupKey == null) || (_languageXML == null)) {
         return defaultText;
      }

      String translation = getTranslation(getLanguage(), lookupKey);
      
      if (translation != null) {
         return translation;
      }
      // The English lookup is skipped when the current language is already English, because it
      // would repeat the lookup that just failed.
      if (!currentLanguageIsDefault()) {
         translation = getTranslation(_DEFAULT_LANGUAGE_CODE, lookupKey);
      }
      if (translation != null) {
         return translation;
      } else {
         return defaultText;
      }
   }


   /**
     * Returns true if the KARTTextTranslator object is aware of the
     * language code parameter, false if the member of the supported
     * code list can not be found.
     * @return True if the specified language code is 
     * supported, false otherwise.
     */

   public boolean isSupportedLanguage(String languageCode) {

      // Blank codes are never supported. Other codes must match a list entry exactly, including
      // case.
      if ((languageCode == null) || (languageCode.trim().length() == 0)) {
         return false;
      }

      if ((_languageCodeList == null) || (_languageCodeList.length == 0)) { return false; }
      
      for (int i = 0; i < _languageCodeList.length; i++) {
         if ((_languageCodeList[i] != null) && (_languageCodeList[i].equals(languageCode))) { return true; }
      }

      return false;
   }


   /**
    * The caller must have checked that _languageXML is not null. Only translate calls this method,
    * and it does so after that check.
    */
   private String getTranslation(String languageCode, String lookupKey) {

      if ((languageCode == null) || (lookupKey == null)) { return null; }
      XMLObject language = _languageXML.getChildWithMatchingAttribute(_LANGUAGE_TAG, _CODE_ATTRIBUTE, languageCode);
      if (language == null) { return null; } 

      XMLObject text = language.getChildWithMatchingAttribute(_TEXT_TAG, _KEY_ATTRIBUTE, lookupKey);
      if (text == null) { return null; } 

      String translation = text.getValue();

      // A blank entry counts as missing, so the English fallback or the default text is used
      // instead of an empty string.
      if ((translation == null) || (translation.trim().length() == 0)) {
         return null;  // Can't accept a null translation       
      } else {
         return translation;
      }
   }


   /**
    * The comparison ignores case, so "EN" also counts as the default language.
    */
   private boolean currentLanguageIsDefault() {
      if (getLanguage().equalsIgnoreCase(_DEFAULT_LANGUAGE_CODE)) {
         return true;
      }
      return false;
   }


   /**
     * Returns a String containing version information
     * for the internal set of language data managed
     * by this instance.
     * @return A String containing version information
     * for the internal set of language data managed
     * by this instance.
     */

   public String getVersionInfo() {
      // This returns null when no dictionary was loaded, and also when the root element has no
      // version attribute.
      if (_languageXML == null) { return null; }
      return _languageXML.getAttribute("version");
   }


   /**
     * Returns a float containing version information for 
     * the internal set of language data managed by this 
     * instance.  This float value is pulled from the
     * version attribute of the root element of the
     * language document, or 0 if it can not be read.
     * @return A float containing version information for 
     * the internal set of language data managed by this 
     * instance.
     */

   public float getLangDocumentVersion() {
      try {
         // A missing dictionary or version attribute, or a non-numeric version, throws inside the
         // try, and the result is 0.
         return Float.valueOf(_languageXML.getAttribute("version")).floatValue();
      } catch (Exception e) { 
         return 0F; 
      }
   }


   private void output(String message) {
      if (_debugEnabled) {
         System.out.println(message);
      }
   }

}
