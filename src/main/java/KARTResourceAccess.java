import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSData;
import com.lorrofen.fwkagiencryption.KAGIAuthentication;
import com.lorrofen.fwkagiencryption.KAGIKey;

import java.io.File;

/**
 * Reads UTF-8 .txt resources from one bundle. When a key was given, it can also pass them through
 * KAGI authentication.
 */
public class KARTResourceAccess
{
  private NSBundle _theBundle = null;
  /**
   * Null when no key was supplied, in which case getSignedTextResource throws.
   */
  private KAGIAuthentication _kagiAuthentication = null;
  private boolean _debugOutput = false;

  /**
   * This is the prefered constructor (it needs the Framework name for
   * access to signed resources).
   * 
   * @param frameworkName The framework's official name.
   * @param authenticationKey The signature key.
   * @param debugOutput The debug output switch. 
   */
  public KARTResourceAccess(String frameworkName, KAGIKey authenticationKey, boolean debugOutput)
  {
    // Remember the debug output switch.
    _debugOutput = debugOutput;
    
    // The name is trimmed and placed in the main bundle's Frameworks folder, so " Foo " gives
    // "<main bundle path>/Contents/Frameworks/Foo.framework".
    if( frameworkName == null )
    {
      throw new IllegalArgumentException("Null framework name argument supplied to " +
                                         "KARTResourceAccess.constructor.");
    }

    // Get the main bundle object.
    NSBundle mainBundle = NSBundle.mainBundle();
    
    // Now set the supplier object based on the framework.
    _theBundle = NSBundle.bundleWithPath(new String(
      mainBundle.bundlePath() + "/Contents/Frameworks/" +
		 frameworkName.trim() + ".framework"));

    // If bundleWithPath finds no bundle at that path and returns null, getTextResource returns
    // null for every name.
    output("KARTResourceAccess bundle: " + _theBundle);
    
    // If we have an authentication key (which we should) we use it to
    // implement the KAGI Authentication protocols.
    if( authenticationKey != null )
    {
      _kagiAuthentication = new KAGIAuthentication(authenticationKey);
    }

    output("KARTResourceAccess KAGIAuthentication object: " + _kagiAuthentication);
  }
  
  /**
   * This constructor uses the default NSBundle (app).
   * 
   * @param authenticationKey The signature key.
   * @param debugOutput The debug output switch. 
   */
  public KARTResourceAccess(KAGIKey authenticationKey, boolean debugOutput)
  {
    // The main bundle is used directly, without the Frameworks path. Its null check happens in the
    // delegated constructor.
    this(NSBundle.mainBundle(), authenticationKey, debugOutput);
  }
  
  /**
   * This constructor is supplied in case we want to provide another mechanism
   * for getting the proper bundle.  Generally though, the prefered constructor
   * should instead be used (see KARTResourceAccess(String, KAGIKey, boolean).
   * 
   * @param bundle The framework's NSBundle resources access object.
   * @param authenticationKey The signature key.
   * @param debugOutput The debug output switch. 
   */
  public KARTResourceAccess(NSBundle bundle, KAGIKey authenticationKey, boolean debugOutput)
  {
    // Remember the debug output switch.
    _debugOutput = debugOutput;
    
    if( bundle == null )
    {
      throw new IllegalArgumentException("Null NSBundle argument supplied to " +
                                         "KARTResourceAccess.constructor.");
    }

    // Remember the supplied bundle object.
    _theBundle = bundle;

    output("KARTResourceAccess bundle: " + _theBundle);
    
    // If we have an authentication key (which we should) we use it to
    // implement the KAGI Authentication protocols.
    if( authenticationKey != null )
    {
      _kagiAuthentication = new KAGIAuthentication(authenticationKey);
    }
  }

  // Acquire the plain text resource with the given name (a .txt resource
  // in the bundle).
  public String getTextResource(String resourceName)
  {
    // A missing name or bundle gives null instead of an exception.
    if( resourceName == null || _theBundle == null ) return null;
    
    // Get ready to read the file.
    String path = _theBundle.pathForResource(resourceName, "txt");
    
    // Make sure we got something from the pathResource method.
    if( path == null )
    {
      output("KARTResourceAccess.getTextResource: Path for " +
        "resource [" + resourceName + "] is null.");
      return null;
    }
    
    // Get ready to read the file...
    File textResourceFile = new File( path );
    NSData textResourceData = new NSData( textResourceFile );
    
    if(textResourceData==null)
    {
      output("KARTResourceAccess.getTextResource: " +
                                         " Null NSData from text resource for " +
                                         "filename \"" + resourceName + "\"");
    }
    
    // Turn the resource data into a String.
    byte[] textBytes = textResourceData.bytes(0, textResourceData.length());
    
    try
    {
      // All bytes of the file, from offset 0 to its length, are decoded as UTF-8. Any exception
      // here gives null.
      return new String(textBytes,"UTF-8");
    }
    catch(Exception e)
    {
      return null;
    }
  }
  
  /**
   * Returns the validated signed resource (text file) stored.
   * The String will be null if either the resource can not be
   * found or the resource fails authentication.
   * @param resourceName The name of the resource to retrieve.
   * @return The resource.
   */
  public String getSignedTextResource(String resourceName)
  {
    // Checked before any file is read, so a missing key fails even when the resource does not
    // exist.
    if( _kagiAuthentication == null )
    {
      throw new IllegalStateException("KARTResourceAccess.getSignedTextResource " +
                                      "method can not be called because no " +
                                      "KAGIKey value was supplied to " +
                                      "KARTResourceAccess constructor.");
    }
    
    // Get the plain resource.
    String plainResource = getTextResource(resourceName);
    // Missing or whitespace-only resources return null without reaching authentication.
    if( plainResource == null || plainResource.trim().length()==0 ) return null;
    
    // Process through authentication filter.
    return _kagiAuthentication.getAuthenticContent(plainResource);
  }

  /**
   *  Class debug output method.
   */
  private void output(String textToSend)
  {
    // Null messages are dropped even when debug output is on.
    if( _debugOutput && textToSend != null )
    {
      System.out.println(textToSend);
    }
  }
}
