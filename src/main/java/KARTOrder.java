import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import jaltetro.fwxmlobject.XMLObject;

public class KARTOrder extends XMLObject
{
  // Address elements.  We store these for multi-model support.
  private String _city = null;
  private String _state = null;
  private String _country = null;
  private String _zipPostal = null;
  private Vector _streetLines = null;

  private String _cityCC = null;
  private String _stateCC = null;
  private String _countryCC = null;
  private String _zipPostalCC = null;
  private Vector _streetLinesCC = null;
  
  // ACG Data values (held until the order is turned into XML).
  private Vector _acgValues = null;
  
  // XML template for new shopping carts.
  private static final String _TEMPLATE = 
    "<kartOrder " + 
      "currency=\"\" " + 
      "sourceDate=\"\" " + 
      "paymentMethod=\"\" xmlns=\"http://www.lorrofen.com/kart\">" +
    "<total></total>" +
    "<receipt sendReceipt=\"\" type=\"\"></receipt>" +
    "<customer ID=\"\" type=\"registration\">" +
      "<nameFirst></nameFirst>" +
      "<nameLast></nameLast>" +
      "<email></email>" +
      "<address></address>" +
    "</customer>" +
    "<items>" +
      "<item currency=\"\" dbName=\"\" displayName=\"\" lineID=\"\" partNo=\"\" vendorID=\"\" supplierSKU=\"\">" +
        "<priceEach></priceEach>" +
        "<quantity></quantity>" +
        "<total></total>" +
        "<acg/>" +
        "<vendorData></vendorData>" +
      "</item>" +
    "</items>" +
    "<taxation/>" +
    "<creditCard type=\"\">" +
      "<name></name>" +
      "<number></number>" +
      "<expiryMonth></expiryMonth>" +
      "<expiryYear></expiryYear>" +
      "<securityID></securityID>" +
      "<address></address>" +
    "</creditCard>" +
    "<vendorData></vendorData>" +
    "<purchaseOrderNumber></purchaseOrderNumber>" +
    "<affiliateTracking></affiliateTracking>" +
    "<clientMetrics></clientMetrics>" +
  "</kartOrder>";

  public KARTOrder() throws Exception
  {
    // Call the superclass constructor (passing our template).
    super(KARTOrder._TEMPLATE);
    
    // Set some defaults...
    setSourceDate(null); // Set it to the current date.
    setPaymentMethod("card"); // Set to credit card processing.
    setItemLineID("1"); // Note that items (not VAT mods) start at "1".
  }
  
  public void setCurrency(String currency)
  {
    setAtt("currency",currency);
  }
  
  public void setSourceDate(Calendar dateObject)
  {
    setAtt("sourceDate", KARTOrder.dateToString(dateObject));
  }
  
  public void setPaymentMethod(String payment)
  {
    setAtt("paymentMethod", payment);
  }
  
  public void setTotal(BigDecimal total)
  {
    setValAtPath("total", total);
  }
  
  public void setReceiptCharge(BigDecimal charge)
  {
    setValAtPath("receipt", charge);
  }
  
  public void setSendReceipt(boolean sendIt)
  {
    setAttAtPath("receipt", "sendReceipt", sendIt);
  }
  
  public void setReceiptType(String type)
  {
    setAttAtPath("receipt", "type", type);
  }
  
  public void setCustomerID(String id)
  {
    setAttAtPath("customer","ID", id);
  }
  
  public void setCustomerFirstName(String firstName)
  {
    setValAtPath("customer/nameFirst", firstName);
  }
  
  public void setCustomerLastName(String lastName)
  {
    setValAtPath("customer/nameLast", lastName);
  }
  
  public void setCustomerEmail(String email)
  {
    setValAtPath("customer/email", email);
  }
  
  public void addAdditionalCustomerEmail(String email)
  {
    if( email == null ) return;
    
    XMLObject customerNode = this.getChildNamed("customer");
    XMLObject newEmailNode = new XMLObject("email", email);

    // Insert it after the existing emailNode.
    if( customerNode != null )
    {
      customerNode.insertChildNextToSiblings(newEmailNode, false);
    }
  }
  
  public void addStreetLine(String lineEntry)
  {
    if( lineEntry != null )
    {
      streetLines().addElement(lineEntry);
    }
  }
  
  public void clearStreetLines()
  {
    streetLines().removeAllElements();
  }
  
  public void setCity(String entry)
  {
    _city = entry;
  }
  
  public void setState(String entry)
  {
    _state = entry;
  }
  
  public void setZipPostal(String entry)
  {
    _zipPostal = entry;
  }
  
  public void setCountry(String entry)
  {
    _country = entry;
  }
  
  // Records the VAT exemption data for the order.
  public void setVatExemptionData(boolean isVATExempt, String memberState, String refNumber)
  {
    setAttAtPath("taxation/vat/vatExemptionData", "isVatExempt", isVATExempt);
    setValAtPath("taxation/vat/vatExemptionData/memberState", memberState);
    setValAtPath("taxation/vat/vatExemptionData/vatNumber", refNumber);
  }
  
  // VAT is applied to the order via a product applied to the general order
  // (not to a specific item).  The important data factors are here.
  public void addVatProduct(String productName, BigDecimal vatAmountApplied, String currency) throws Exception
  {
    try
    {
      XMLObject vatSubItem = new XMLObject(
        "<item currency=\"\" dbName=\"\" displayName=\"\" lineID=\"\" partNo=\"\" vendorID=\"\" supplierSKU=\"\">" +
          "<priceEach></priceEach>" +
          "<quantity></quantity>" +
          "<total></total>" +
          "<acg/>" +
          "<vendorData></vendorData>" +
        "</item>");
      
      // Plug in what we can.
      vatSubItem.setAttribute("currency", currency);
      vatSubItem.setAttribute("dbName", productName);
      vatSubItem.setAttribute("displayName", productName);
      vatSubItem.setAttribute("lineID", "2");
      vatSubItem.setAttribute("partNo", productName);
      vatSubItem.setValueAtPath("priceEach", this.objValue(vatAmountApplied), true);
      vatSubItem.setValueAtPath("quantity", "1", true);
      vatSubItem.setValueAtPath("total", this.objValue(vatAmountApplied), true);
      
      // Add the item to the XML.
      this.insertChildAtPath("items", vatSubItem, true);
    }
    catch(Exception e)
    {
      throw new Exception("Exception while adding VAT product to XML: " + e.toString());
    }
  }
  
  public void setItemLineID(String lineID)
  {
    setAttAtPath("items/item", "lineID", lineID);
  }
  
  public void setItemVendorID(String vendorID)
  {
    setAttAtPath("items/item", "vendorID", vendorID);
  }
  
  public void setItemPartNo(String partNo)
  {
    setAttAtPath("items/item", "partNo", partNo);
  }
  
  public void setItemDBName(String dbName)
  {
    setAttAtPath("items/item", "dbName", dbName);
  }
  
  public void setItemSupplierSKU(String supplierSKU)
  {
    setAttAtPath("items/item", "supplierSKU", supplierSKU);
  }
  
  public void setItemDisplayName(String displayName)
  {
    setAttAtPath("items/item", "displayName", displayName);
  }
  
  public void setItemCurrency(String currency)
  {
    setAttAtPath("items/item", "currency", currency);
  }
  
  public void setItemPrice(BigDecimal price)
  {
    setValAtPath("items/item/priceEach", price);
  }
  
  public void setItemTotal(BigDecimal total)
  {
    setValAtPath("items/item/total", total);
  }
  
  public void setItemQuantity(int quantity)
  {
    setValAtPath("items/item/quantity", String.valueOf(quantity));
  }
  
  public void setACGKeyValuePair(String key, String value)
  {
    // Make sure the key isn't null, for everything else accept it.
    if( key != null ) 
    {
      acgValues().addElement(new ACGKeyValuePair(key, value));
    }
  }
  
  // If the same KARTOrder is being used in subsequent requests to the
  // server, then we must clear out the ACG Key/Value pairs or else we
  // may end up getting deja vu building keys.
  public void clearACGKeyValuePairs()
  {
    acgValues().removeAllElements();
  }
  
  public void setVendorItemPassThroughData(String data)
  {
    setValAtPath("items/item/vendorData", data);
  }
  
  public void setVendorOrderPassThroughData(String data)
  {
    setValAtPath("vendorData", data);
  }

  public void setCCType(String type)
  {
    setAttAtPath("creditCard", "type", type);
  }
  
  public void setCCName(String name)
  {
    setValAtPath("creditCard/name", name);
  }
  
  public void setCCNumber(String number)
  {
    setValAtPath("creditCard/number", KARTOrder.cleanUpNumber(number));
  }
  
  public void setCCExpiryMonth(int month)
  {
    setValAtPath("creditCard/expiryMonth", String.valueOf(month));
  }
  
  public void setCCExpiryYear(int year)
  {
    setValAtPath("creditCard/expiryYear", String.valueOf(year));
  }
  
  public void setCCSecurityID(String securityID)
  {
    setValAtPath("creditCard/securityID", securityID);
  }
  
  public void addCCStreetLine(String lineEntry)
  {
    if( lineEntry != null )
    {
      streetLinesCC().addElement(lineEntry);
    }
  }
  
  public void clearCCStreetLines()
  {
    streetLinesCC().removeAllElements();
  }
  
  public void setCCCity(String entry)
  {
    _cityCC = entry;
  }
  
  public void setCCState(String entry)
  {
    _stateCC = entry;
  }
  
  public void setCCZipPostal(String entry)
  {
    _zipPostalCC = entry;
  }
  
  public void setCCCountry(String entry)
  {
    _countryCC = entry;
  }
  
  public void setPurchaseOrderNumber(String purchaseOrderNumber)
  {
    setValAtPath("purchaseOrderNumber",purchaseOrderNumber);
  }
  
  public void setAffiliateTracking(String data)
  {
    setValAtPath("affiliateTracking",data);
  }
  
  public void setMetrics(XMLObject metrics)
  {
    if( metrics == null ) return;
    
    // We support at most ONE set of metrics.
    // Get the original metrics node, and if we have it, delete it.
    try
    {
      XMLObject originalMetrics = this.getChildAtPath("clientMetrics/metrics");
      if( originalMetrics != null )
      {
        this.removeChild(originalMetrics);
      }

      // Now add ours in.
      this.insertChildAtPath("clientMetrics", metrics, true);
    }
    catch(Exception e) {}
  }
  
  private void updateAddressXML()
  {
    // Update both centers (customer and credit card).
    this.updateAddressObject(getChildAtPath("customer/address"),
      streetLines(), _city, _state, _zipPostal, _country);
    
    this.updateAddressObject(getChildAtPath("creditCard/address"),
      streetLinesCC(), _cityCC, _stateCC, _zipPostalCC, _countryCC);
  }
  
  private void updateAddressObject(XMLObject addressObject, Vector lines, String city,
                                   String state, String zipPostal, String country)
  {
    if( addressObject == null )
    {
      throw new IllegalArgumentException("Null address object supplied to " +
                                         "method: KARTOrder.updateAddressObject");
    }

    // We always return this address node to scratch as we build it.
    addressObject.deleteAllChildren();
    
    // Now we run through our Vector of street lines and add them all back in.
    int numberOfLines = lines.size();
    String nextLine = null;
    XMLObject streetLineObject = null;
    
    for(int i=0; i<numberOfLines; i++)
    {
      nextLine = (String)lines.elementAt(i);
      streetLineObject = new XMLObject("street", nextLine);
      streetLineObject.setAttribute("line", String.valueOf(i+1));
      addressObject.insertChild(streetLineObject);
    }

    // Add the remaining address elements that have been set.
    if( city != null )
    {
      addressObject.setValueAtPath("city", this.objValue(city), true);
    }
    if( state != null )
    {
      addressObject.setValueAtPath("state", this.objValue(state), true);
    }
    if( zipPostal != null )
    {
      addressObject.setValueAtPath("zipPostal", this.objValue(zipPostal), true);
    }
    if( country != null )
     {
      addressObject.setValueAtPath("country", this.objValue(country), true);
     }
  }
  
  // The internal ACGKeyValues are brought to the XML and ultimately turned into XML acgData values.
  private void updateACGXML()
  {
    // Get our acg node.
    XMLObject acgNode = getChildAtPath("items/item/acg");
    if( acgNode == null )
    {
      throw new IllegalStateException("KARTOrder XML is missing the required "
          + "\"acg\" element.");
    }
    
    // Clear out any existing children.
    acgNode.deleteAllChildren();
    
    // Run through each of the enumerated k/v pairs creating XML for each.
    if( acgValues().size() > 0 )
    {
      String key = null, value = null;
      ACGKeyValuePair kvp = null;
      XMLObject acgChild = null;
      
      for(Enumeration e = acgValues().elements(); e.hasMoreElements();)
      {
        kvp = (ACGKeyValuePair)e.nextElement();
        key = kvp.getKey();
        value = kvp.getValue();
        
        acgChild = new XMLObject("acgData", value);
        acgChild.setAttribute("key", key);
        acgNode.insertChildAtPath("acgInput", acgChild, true);
      }
    }
  }
  
  public String toString()
  {
    // Some nodes need to be updated from our internal storage before
    // getXML is called.
    updateAddressXML();
    updateACGXML();
    
    return super.getXML();
  }
  
  // Supporting accessors and modifiers (for super-friendly Vectors).
  private Vector streetLines()
  {
    if( _streetLines == null )
    {
      _streetLines = new Vector();
    }
    return _streetLines;
  }
  
  private Vector streetLinesCC()
  {
    if( _streetLinesCC == null )
    {
      _streetLinesCC = new Vector();
    }
    return _streetLinesCC;
  }
  
  private Vector acgValues()
  {
    if( _acgValues == null )
    {
      _acgValues = new Vector();
    }
    return _acgValues;
  }
  
  // The accessors and modifiers with prefixes on them are simple wrappers
  // around the superclass set/get methods (name droppers).
  private void setValAtPath(String path, Object value)
  {
    super.setValueAtPath(path, objValue(value), true);
  }
  private void setValAtPath(String path, boolean value)
  {
    super.setValueAtPath(path, boolToString(value), true);
  }
  private void setAtt(String name, Object value)
  {
    super.setAttribute(name, objValue(value));
  }
  private void setAtt(String name, boolean value)
  {
    super.setAttribute(name, boolToString(value));
  }
  private void setAttAtPath(String path, String name, Object value)
  {
    super.setAttributeAtPath(path, name, objValue(value), true);
  }
  private void setAttAtPath(String path, String name, boolean value)
  {
    super.setAttributeAtPath(path, name, boolToString(value), true);
  }
  
  // Little service methods.
  private String objValue(Object objVal)
  {
    if(objVal==null) return "";
    
    return objVal.toString();
  }
  
  private String boolToString(boolean val)
  {
    if(val) return "true";
    
    return "false";
  }
  
  // This method converts a Calendar to a String as mm/dd/yyyy.
  private static String dateToString(Calendar sourceDate)
  {
    // Since it can be null, make sure we got something.
    if(sourceDate==null)
    {
      sourceDate = Calendar.getInstance();
    }
    
    // Variables for next calls...
    String divisions = "/"; // Value to insert between month, day and year values.
    
    if( sourceDate==null ) return null;
    
    // We need a place to carry our data.
    StringBuffer tempString = new StringBuffer();
    
    int temp; // master temp variable for getting date info from Calendar functions.
    
    // Now we need to know what order the elements need to be in.  We know the
    // order will be month, day, year so lets gather what we need.
    temp = sourceDate.get(Calendar.MONTH);
    temp++;
    tempString.append(temp + divisions);
    
    temp = sourceDate.get(Calendar.DAY_OF_MONTH);
    tempString.append(temp + divisions);
    
    temp = sourceDate.get(Calendar.YEAR);
    tempString.append(temp);
    
    return tempString.toString();
  }

  // Cleans up a number string (useful for validations) by refusing to allow
  // non-numeric characters.  All non-numeric characters are stripped from the
  // string before returning the result.
  private static String cleanUpNumber(String origStr)
  {
    if(origStr==null || origStr.length()==0) return "";
    
    String legalChars="0123456789";
    StringBuffer newString = new StringBuffer();
    
    for(int i=0; i<origStr.length(); i++)
    {
      if(legalChars.indexOf(origStr.charAt(i))!=-1)
      {
        newString.append(origStr.charAt(i));
      }
    }
    
    return newString.toString();
  }
  
  // ACGKeyValuePair inner class for storing the elements that will be
  // transferred to ACGKeyValue pairs in the XML.
  protected class ACGKeyValuePair
  {
    private String _key = null;
    private String _value = null;
    
    public ACGKeyValuePair(String key, String value)
    {
      // You must have a key -- the value can be nullated!
      if( key == null )
      {
        throw new IllegalArgumentException("Null key value supplied to ACGKeyValuePair "
          + "constructor.\nValue: " + value);
      }
      
      _key = key;
      
      // Make sure the value is correct.
      _value = KARTOrder.this.objValue(value);
    }
    
    public String getKey()
    {
      return _key;
    }
    
    public String getValue()
    {
      return _value;
    }
  }
}
