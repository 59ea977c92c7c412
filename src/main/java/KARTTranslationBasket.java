/*
 * Keeps a table from each control's original text (label value, button title, window title) to the
 * controls showing that text, and rewrites them through a KARTTextTranslator when the language
 * changes. setTranslator fills the table once by reflecting over the class's declared fields, then
 * calls update. update compares the translator's language with the last one applied and, only on a
 * change, performUpdate writes the translations into every registered control. It then resizes
 * fixed groups of buttons so each group stays right-aligned after its titles change length.
 */
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class KARTTranslationBasket extends NSObject implements KARTConstants
{

//fields--------------------------------------------------------------------

 NSButton B1;
 NSButton B2;
 NSButton B3;
 NSButton B4;
 NSButton B5;
 NSButton B6;
 NSButton initCancelButton;
 NSButton entryButton1;
 NSButton entryButton2;
 NSButton entryButton3;
 NSButton securityIDButton;
 NSButton closeButton;
 NSButton printButton;
 NSButton saveAsTextButton;
 NSButton closeButtonPlain;
 NSButton printButtonPlain;
 NSButton saveAsTextButtonPlain;
 NSButton retryButton1;
 NSButton retryButton2;
 NSButton vatButton1;
 NSButton vatButton2;
 NSButton receiptCancelButton;
 NSButton receiptContinueButton;
 NSTextField L1;
 NSTextField L2;
 NSTextField L3;
 NSTextField L4;
 NSTextField L5;
 NSTextField L6;
 NSTextField L7;
 NSTextField L8;
 NSTextField L9;
 NSTextField L10;
 NSTextField L11;
 NSTextField L12;
 NSTextField L13;
 NSTextField L14;
 NSTextField L15;
 NSTextField L16;
 NSTextField L17;
 NSTextField L18;
 NSTextField L19;
 NSTextField L20;
 NSTextField L21;
 NSTextField L22;
 NSTextField L23;
 NSTextField L24;
 NSTextField L25;
 NSTextField L26;
 NSTextField L27;
 NSTextField L28;
 NSTextField L29;
 NSTextField L30;
 NSTextField L31;
 NSTextField L32;
 NSWindow W1;
 /**
  * Maps an untranslated string to a Vector of the controls that displayed it, so controls sharing
  * the same source text share one entry.
  */
 private Hashtable   _hashtable;
 private KARTTextTranslator _translator;
 /**
  * Last language applied, or null before the first update; it prevents re-translating when the
  * language is unchanged.
  */
 private String      _currentLanguage;
 private boolean _debugEnabled;

//setters and getters_____________________________________________________________________

public void setDebugEnabled (boolean flag)
{
    _debugEnabled = flag;
}

public void setTranslator (KARTTextTranslator translator)
{
    if (translator == null)
		throw new IllegalArgumentException(
		"null KARTTextTranslator object supplied to setTranslator method.");
    // The table is built only once, from the controls' texts at that moment, so a later translator
    // reuses the original strings as keys.
    if (_hashtable == null)
        initializeHashtable ();
    _translator = translator;
    update ();
}

//methods______________________________________________________________________________


public void update()
{
    // Requires setTranslator to have run first, because _translator is dereferenced here without a
    // check.
    String language = _translator.getLanguage();
    if (language == null)
        return;
    if (_currentLanguage != null && language.equals(_currentLanguage))
        return;
    _currentLanguage = language;
    performUpdate();
}


public void removeFromBasket (NSTextField textField)
{
    try {
        // Drops the field from every key's list; empty lists stay in the table and are skipped in
        // performUpdate. Exceptions, such as a null table before setTranslator, are swallowed.
        Enumeration enumerator = _hashtable.elements();
        while (enumerator.hasMoreElements())
            ((Vector)enumerator.nextElement()).remove (textField);
    }catch (Exception e) {}
}

public void addToBasket (NSTextField textField)
{
    try {
        // The field's current text becomes its key, then the field is translated at once instead
        // of waiting for the next language change.
        String key = textField.stringValue();
        add (textField, key);
        String translated = translate (key);
        if (translated != null) {
            updateObject (textField, translated);        
        }        
    }catch (Exception e) {}
}

//(private)

private void initializeHashtable ()
{
    _hashtable = new Hashtable();
    try {
        addElements ();
    }catch (Exception e) { output (
        "Exception while adding elements in initialization of translation basket."
         + e.toString ());
    }
}

private void addElements () throws Exception
{
    NSControl control;
    // Only fields declared by the runtime class are scanned, and only fields typed exactly as
    // NSTextField, NSButton, NSWindow or NSPanel are registered; null fields are skipped.
    Field[] fields = getClass().getDeclaredFields();
    if (fields == null)
        return;
    Field field;
    for (int i = 0; i < fields.length; i++) {
        field = fields[i];
        if (NSTextField.class.equals (field.getType())) {
            control = (NSTextField)field.get (this);
            if (control != null) {
                add (control, control.stringValue());
            }
        }else {
            if (NSButton.class.equals (field.getType())) {
                NSButton button = (NSButton)field.get (this);
                if (button != null) {
                    add (button, button.title());
                }
            }else {
                if  (NSWindow.class.equals (field.getType())  || 
                     NSPanel.class.equals (field.getType())) {
                    NSWindow window = (NSWindow)field.get (this);
                    if (window != null) {
                        add (window, window.title());
                    }
                }
            }
        }
    }
}

private void add (Object object, String key)
{
    if (object == null || key == null)
        return;
    // The first control with a given text creates the list, and later ones with the same text join
    // it.
    if (!_hashtable.containsKey (key)) {
        _hashtable.put (key, new Vector ());
    }
    ((Vector)_hashtable.get (key)).addElement (object);
}

private void performUpdate ()
{
    String key;
    Enumeration enumerator = _hashtable.keys();
    if (enumerator == null)
        return;
    Vector vector;
    while (enumerator.hasMoreElements()) {
        key = (String)enumerator.nextElement();
        vector = (Vector)_hashtable.get (key);
        // Lists emptied by removeFromBasket are skipped, so no translation is requested for them.
        if (vector.size() > 0) {
            String translated = translate (key);
            Enumeration enumerator2 = vector.elements();
            while (enumerator2.hasMoreElements()) {
                updateObject (enumerator2.nextElement(), translated);
            }
        }
    }
    // Alignment runs after all titles are set, because the new widths come from the translated
    // titles.
    alignEntryButtons();
    alignReceiptButtons();
    alignVatButtons();
    alignRetryButtons();
    alignRegcodeScreenButtons();
    alignPlainScreenButtons();
}

private void alignEntryButtons ()
{
    resizeButtons (entryButton1, entryButton2, entryButton3);
}

private void alignVatButtons ()
{
    resizeButtons (null, vatButton1, vatButton2);
}

private void alignReceiptButtons ()
{
    resizeButtons (null, receiptCancelButton, receiptContinueButton);
}

private void alignRetryButtons ()
{
    resizeButtons (null, retryButton1, retryButton2);
}

private void resizeSecurityIDButton ()
{
    resizeButtons (null, null, securityIDButton);
}

private void alignRegcodeScreenButtons ()
{
    resizeButtons (saveAsTextButton, printButton, closeButton);
}

private void alignPlainScreenButtons ()
{
    resizeButtons (saveAsTextButtonPlain, printButtonPlain, closeButtonPlain);
}

private void updateObject (Object object, String stringValue)
{
    if (object == null)
        return;
    if (NSTextField.class.isInstance(object)) {
        NSTextField textField = (NSTextField)object;
        // tag 1 marks a label that gets a trailing colon
        if (textField.tag() == 1) {
           // For key "Name" and translation "Nom", a tag-1 field shows "Nom:", while any other tag
           // shows "Nom".
           textField.setStringValue (stringValue + ":");
        }else{
           textField.setStringValue (stringValue);
        }
        return;
    }
    if (NSButton.class.isInstance (object)) {
        NSButton button = (NSButton)object;
        button.setTitle (stringValue);
        // a non-zero tag gives the alignment used for resizing
        int buttonAlignment = button.tag();
        if (buttonAlignment != 0) {
            // The tag is passed on as the alignment, so -1 keeps the left edge, 1 keeps the right
            // edge, and any other non-zero value keeps the centre.
            resizeButtonObject (button, buttonAlignment, 0, true);
        }
        return;
    }
    if  (NSWindow.class.isInstance (object)  || 
         NSPanel.class.isInstance (object)) {
        NSWindow window = (NSWindow)object;
        window.setTitle (stringValue);
    }
}

private String translate (String key)
{
    //the key itself is passed as the fallback translation
    return _translator.translate (key, key);

}

/**
 * For example, if button3 grows by 20 and button2 grows by 10, button2 moves left by 30, the
 * running delta becomes 30, and button1 moves left by its own growth plus 30. Null buttons
 * contribute 0.
 */
public void resizeButtons (NSButton button1, NSButton button2, NSButton button3)
{
    //the buttons are right-aligned starting from button3; each button further
    //to the left is shifted by the accumulated width change of those to its right.
    float sizeDelta = resizeButtonObject (button3, 1, 0, false);
    if (button2 != null)
        sizeDelta += resizeButtonObject (button2, 1, sizeDelta, false);
    if (button1 != null)
        resizeButtonObject (button1, 1, sizeDelta, false);
    // The redraw is done once for the whole window through button3, not once for each button.
    if (button3 != null && button3.window() != null)
        button3.window().display ();
}

private float resizeButtonObject (NSButton button, int buttonAlignment, float alignmentWidth, boolean redisplayButton)
{
    // The translator's width per non-ASCII character overrides the constant default when a
    // translator is set.
    float pixelsPerChar = DEFAULT_PIXELS_PER_CHAR;
    if (_translator != null) {
        pixelsPerChar = _translator.getPixelsPerChar();
    }
    if (button == null)
        return 0;
    NSRect rect = button.frame();
    float x = rect.x();
    float y = rect.y();
    float width = rect.width();
    float height = rect.height();
    float newXCoord;
    String title = button.title();
    float asciiChars = 0;
    float nonAsciiChars = 0;
    char character;
    int strLen = 0;
    int index = 0;
    if (title != null) {
        strLen = title.length();
        for (index = 0; index < strLen; index++) {
            character = title.charAt (index);
            // Characters below 128 are counted as ASCII. Everything else, including each half of a
            // surrogate pair, counts as non-ASCII.
            if (character < 128)
                asciiChars++;
        }
       nonAsciiChars = strLen - asciiChars;
    }
    //ascii characters use a fixed width, others the translator's width
    float newWidth =
     30.0f +
     (nonAsciiChars * pixelsPerChar) + (asciiChars * PIXELS_PER_LOW_UNICODE_CHAR);
    // A positive delta means the button grows. For example, a width of 60 that becomes 80 gives a
    // delta of 20.
    float sizeDelta = newWidth - width;
    if (buttonAlignment == -1) {
        newXCoord = x;
    }else if (buttonAlignment == 1) {
        // With right alignment the left edge moves by the growth plus the offset from buttons to
        // its right. For x=200, delta 20 and offset 0, x becomes 180, so the right edge stays at
        // 260.
        newXCoord = x - sizeDelta - alignmentWidth;
    }else {
        newXCoord = x - (sizeDelta * 0.5f);
    }
    button.setFrame (new NSRect (newXCoord, y, newWidth, height));
    if (redisplayButton)
        button.display ();
    // The growth is returned so resizeButtons can shift the buttons further left.
    return sizeDelta;
}


private void output( String msg )
{
    // Messages are printed to standard output only after setDebugEnabled(true).
    if( _debugEnabled == true )
        System.out.println( msg );
}


}
