package jaltetro.fwxmlobject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

// this class provides a public constructor for building objects and getters and setters for building and accessing objects

public class XMLObject
{
    // private fields
    
    // constants
    private static final String _XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final char   _PATH_SEPARATOR = '/';

    // instance variables
    private String      _name;
    /**
     * Null and "" both mean no value when writing.
     */
    private String      _value;
    /**
     * Maps attribute name to unescaped value. getAttributes returns this table itself, so callers
     * can add entries that skip setAttribute; names are checked again when writing.
     */
    private Hashtable   _attributes;
    /**
     * Created on first use; go through getChildren, which never returns null.
     */
    private Vector      _children;
    
    // public constructor used by user to build objects and by class methods to introduce a new child to its _children array
    // provided name is checked to be XML legal.  throws an illegal argument exception if it is not legal.
    public XMLObject(String name, String value) 
    {
        _name = validateName(name);
        _value = value;
        // _children stays null until getChildren creates it.
        _attributes = new Hashtable();
    }

    // constructor to initialize an object from an XML data string.
    public XMLObject(String xml) throws Exception
    {
        // nodeArrayFromString creates XMLNode objects. As instances of a non-static inner class
        // they need an enclosing XMLObject, which is why parsing runs on this object before its
        // fields are set.
        constructXMLObjectFromNodeArray(nodeArrayFromString(xml));
    }

    // private constructor used to build children of a parent element
    private XMLObject(Vector nodes) throws Exception
    {
        // Takes over the vector and consumes it while building this object and its children.
        constructXMLObjectFromNodeArray(nodes);
    }

    // XMLNode processing
    // builds the XMLObject from an array of XMLNodes
    private void constructXMLObjectFromNodeArray(Vector nodes) throws Exception
    {
        if (nodes == null || nodes.size() == 0)
        {
            throw new Exception("Null or empty nodeArray arg supplied to XMLObject constructor.");
        }
        // Whitespace goes before the ends are read, so leading or trailing whitespace never takes
        // the place of the open or close tag.
        cleanWhitespaceFromNodeArray(nodes);
        
        XMLNode node;

        // get info from open tag to set the _name and _attributes ivars
        node = (XMLNode) nodes.elementAt(0);
        _name = node.getName();
        _attributes = node.getAttributes();
        // The array is consumed. The open tag is removed here, and the last remaining node is
        // taken to be the matching close tag.
        nodes.removeElementAt(0);  // clean up
        
        // get rid of close tag (it's now the last node in the array)
        int size = nodes.size();
        if (size > 0)
        {
            // For a self-closed element the array is already empty, so nothing is removed and the
            // object ends up with neither value nor children.
            nodes.removeElementAt(size - 1);
        }
        int kids = nodes.size();

        // handle value node to set _value if present (the only remaining element in the array)
        if (kids == 1 && ((XMLNode) nodes.elementAt(0)).isValueNode())
        {
            // A whitespace-only value kept by cleanWhitespaceFromNodeArray is stored as is: "<a>
            // </a>" gives the value " ".
            _value = ((XMLNode) nodes.elementAt(0)).getValue();
        }
        // handle element nodes
        else if (kids > 0)
        {
            // create array of child nodes and recurse XMLObject constructor.
            populateChildrenArrayFromNodeArray(nodes);
        }
    }
    
    // returns true if passed in name would be legal for an XMLObject or XMLNode
    // validateName throws if name isn't legal, so we can just return what it tells use
    public boolean isValidName(String name)
    {
        // Returns false instead of throwing for null, empty and illegal names; it uses no instance
        // state.
        try
        {
            validateName(name);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    // private method that validates that a name is legal for an XMLObject.
    // if the name is not a valid xml tag name, it throws an IllegalArgument Exception
    private static String validateName(String name)
    {
        // The name is trimmed and the trimmed form returned, so " a " is stored as "a". Letters
        // are tested with Character.isLetter, so non-ASCII letters pass; digits are ASCII only and
        // may not come first.
        if (name == null || name.trim().length() == 0)
        {
            throw new IllegalArgumentException ("Null or empty name arg supplied to validateName method.");
        }
        name = name.trim();
        if (name == null || name.length() == 0)
        {
            throw new IllegalArgumentException ("Invalid tag name: " + name);
        }
        // need to allow a name of ?xml to let xml header be parsed.
        if (name.equalsIgnoreCase("?xml"))
        {
            // Matched case-insensitively, so the public constructor and path segments accept
            // "?xml" as a name too.
            return name;
        }
        // domain of valid XMLElement/XMLAttribute name is: letter|'_', followed by (letter | digit | '.' | '-' | '_' | ':')*
        if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_')
        {
            throw new IllegalArgumentException ("Invalid tag name: " + name);
        }
        if (name.length() > 1)
        {
            String valid = "-_.0123456789:";
            for (int i = 1; i < name.length(); ++i)
            {
                if (valid.indexOf(name.charAt(i)) < 0 && !Character.isLetter(name.charAt(i)))
                {
                    throw new IllegalArgumentException ("Invalid tag name: " + name);
                }
            }
            return name;
        }
        else
        {
            return name;
        }
    }

    
    // class (static) routines
    
    // returns the size of the next first child element node from the supplied nodeArray parameter
    // this method runs through the nodes in the array and trails depth counters so it can determine 
    // if an open tag is followed by a close tag with no open and close tags in between. 
    //      if so, the first child has been found so we return the distance to the first node in the
    //      array.
    private static int sizeOfNextChild(Vector nodes) throws Exception
    {
        if (nodes == null)
        {
            throw new Exception("Null nodeArray arg supplied to sizeOfNextChild method.");
        }
        int size = nodes.size();
        if (size == 0)
        {
            throw new Exception("Empty nodeArray arg supplied to sizeOfNextChild method.");
        }
        int count;
        int depth;
        XMLNode node = (XMLNode) nodes.elementAt(0);  // start with first element
        XMLNode currentNode;
        
        if (!node.isOpenTag())
        {
            throw new Exception("First node in sizeOfNextChild method is not an open tag: " + node.toString());
        }
        if (node.getName() == null)
        {
            throw new Exception("Encountered unexpected node without name: " + node.toString());
        }
        // Only tags with the first node's name move depth, so other elements inside are passed
        // over. A self-closed node counts as both open and close, taking depth to 1 and back to 0
        // in one step. For example, [<a>, <b/>, </a>, <c/>] returns 3, [<a>, <a>, </a>, </a>] goes
        // 1,2,1,0 and returns 4, and [<c/>] returns 1.
        count = 0;
        depth = 0; 
        while (true)
        {
            // get current node
            currentNode = (XMLNode) nodes.elementAt(count);
            
            // skip over value elements (no name)
            String currentName = currentNode.getName();
            if (currentName != null)
            {
                // adjust depth counter if this node is the same name as the element we're looking for
                if (currentName.equals(node.getName()) && currentNode.isOpenTag())
                {
                    ++depth;
                }
                if (currentName.equals(node.getName()) && currentNode.isCloseTag())
                {
                    --depth;
                }
                
                // if depth==0, then the size of the complete element node is count+1
                if (depth == 0)
                {
                    return count + 1;
                }
            }
            
            // depth != 0 so we just continue as this node isnt part of the first child element
            ++count;
            // stop once the end of the array is reached without closing the first child
            if (count >= size)
            {
                // Reaching the end with depth above 0 means the first child is never closed.
                throw new Exception("method sizeOfNextChild could not determine the next child.");
            }
        }
    }
     
    // escapes a value before it is placed in XML output data 
    public static String escapeXMLValue(String text)
    {
        return escapeText
            (
                text, 
                new String[] { ">", "&gt;", "<", "&lt;", "&", "&amp;"}
            );
    }
    
    // converts an escaped value before it going to be assigned as text to an XMLObject; 
    // unknown entities are dropped.
    public static String unescapeXMLValue(String text)
    {
        // Also accepts "&quot;" and "&apos;", although escapeXMLValue never writes them, so text
        // written elsewhere still decodes.
        return unescapeText
            (
                text, 
                new String []{ ">", "&gt;", "<", "&lt;", "&", "&amp;", "\"", "&quot;", "'", "&apos;"}
            );
    } 

    // escapes an attribute value before it is added to XML tag attribute data 
    public static String escapeXMLAttribute(String text)
    {
        // The double quote is escaped here but not in escapeXMLValue: attribute values sit inside
        // double quotes that the parser pairs up, while text between tags never changes the quote
        // state.
        return escapeText
            (
                text,
                new String []{"\"", "&quot;", ">", "&gt;", "<", "&lt;", "&", "&amp;"}
            );
    }

    // converts an escaped attribute value before it is assigned to the attribute of an XMLNode
    // or XMLObject
    // unknown entities are dropped.
    public static String unescapeXMLAttribute(String text)
    {
        // This list has no "&apos;" entry, unlike unescapeXMLValue, so "&apos;" inside an
        // attribute value is dropped rather than turned into a quote.
        return unescapeText
            (
                text,
                new String []{"\"", "&quot;", ">", "&gt;", "<", "&lt;", "&", "&amp;"}
            );
    }
    
    // private escapeText method
    // from and to fields (escapes from "target", "escaped", etc.)
    private static String escapeText(String text, String[] escapes)
    {
        // Pairs are (plain, escaped). An odd length or a null entry throws even for empty text,
        // since these checks run before the early return.
        if (escapes == null || escapes.length % 2 != 0)
        {
            throw new IllegalArgumentException("Bad escape value array arg supplied to escapeText method.");
        }
        for (int i = 0; i < escapes.length; ++i)
        {
            if (escapes[i] == null)
            {
                throw new IllegalArgumentException("Null escape arg supplied to escapeText method.");
            }
        }

        if (text == null || text.length() == 0 || escapes.length == 0)
        {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        int i, j;
        boolean doWrite;
        String workingChar;
        for (i = 0; i < text.length(); ++i)
        {
            // Each char is matched against single-char keys, and the entities it produces are
            // never scanned again. So "a<b&c" becomes "a&lt;b&amp;c" whatever the order of the
            // pairs.
            workingChar = text.substring(i, i+1);
            doWrite = false;
            for (j = 0; j < escapes.length; j+=2)
            {
                if (workingChar.equals( escapes[j]))
                {
                    buffer.append( escapes[j+1]);
                    doWrite = true;
                    break;
                }
            }
            if (!doWrite)
            {
                buffer.append( workingChar);  
            }
        }
        return buffer.toString();
    }

    private static String unescapeText(String text, String[] escapes)
    {
        if (escapes == null || escapes.length % 2 != 0)
        {
            throw new IllegalArgumentException("Bad escape value array arg supplied to unescapeText method.");
        }
        for (int i = 0; i < escapes.length; ++i)
        {
            if (escapes[i] == null)
            {
                throw new IllegalArgumentException("Null escape supplied to unescapeText method.");
            }
        }

        if (text == null || text.length() == 0 || escapes.length == 0)
        {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        int i, j;
        String value;
        String valueString;
        
        for (i = 0; i < text.length(); ++i)
        {
            value = text.substring(i, i+1);
            
            if (value.equals("&"))  // special processing required
            {
                StringBuffer entity = new StringBuffer();
                // Skip the '&' and collect up to the next ';'. When the loop ends the index sits
                // on the ';', so the outer loop's ++i steps past it. If there is no ';', the rest
                // of the text is taken as one entity.
                ++i;
                while (i < text.length() && text.charAt(i) != ';')
                {
                    entity.append( text.charAt(i));
                    ++i;
                }
                
                // see if we have a single char entity string (hex or decimal)
                if (entity.length() > 1 && entity.charAt(0) == '#')
                {
                    boolean hex = (entity.charAt(1) == 'X' || entity.charAt(1) == 'x');
                    try
                    {
                        // Numeric references are decoded here, so "&#65;" and "&#x41;" both give
                        // "A". A reference that does not parse, such as "&#x;" or "&#12ab;", or
                        // that names an invalid code point, is dropped with no output, because
                        // parseInt and appendCodePoint both throw into the empty catch.
                        buffer.appendCodePoint( Integer.parseInt( entity.toString().substring(hex ? 2 : 1, entity.length()), hex ? 16 : 10));
                    }
                    catch (Exception e)        // if invalid char, do nothing
                    {
                    }
                }
                else if (entity.length() > 0)
                {
                    // if escape string isn't in list - we do nothing and discard the string
                    valueString = new String("&" + entity.toString() + ";");
                    // Only entities listed in the escapes array are mapped back; any other named
                    // entity, and "&;" itself, produce no output. Decoding is a single pass, so
                    // "&amp;lt;" yields "&lt;", not "<".
                    for (j = 0; j < escapes.length; j+=2)
                    {
                        if (valueString.equals(escapes[j+1]))
                        {
                            buffer.append( escapes[j]);
                            break;      // so j doesn't get incremented before i++
                        }
                    }
                }
            }
            else
            {    
                buffer.append(value);
            }
        }
        return buffer.toString();
    }

    // breaks up the entity data string passed in as xml to get the name and any attributes set
    // this uses a String Tokenizer to break the string into token strings and then it passes
    // the work off to the inner class XMLNode to deal with each node
    private Vector nodeArrayFromString(String xml) throws Exception
    {
        if (xml == null || xml.trim().length() == 0)
        {
            throw new Exception("Null or empty xml arg supplied to nodeArrayFromString method.");
        }
        
        // step 0  - prepare data for parsing
        StringTokenizer parser = new StringTokenizer(xml.trim(), "<>\"", true);
        boolean inXMLElement = false;
        boolean inQuote = false;        
        StringBuffer workingData = new StringBuffer();
        XMLNode node;
        Vector nodes = new Vector();

        // step 1  - parse data string to build nodes array

        String token;

        while (parser.hasMoreElements())
        {
            token = (String) parser.nextElement();
            
            // catch conditions that are XMLoid (nested tags, etc.)
            if (token.equals("<") && inXMLElement && !inQuote)
            {
                // A '<' inside a quoted attribute value is allowed; outside quotes it means a tag
                // was not closed.
                throw new Exception("Encountered '<' while expecting '>' in nodeArrayFromString method.");
            }
                
            // if we encounter the end of a tag, we can create our Node and add it to the array.
            if (token.equals(">") && inXMLElement && !inQuote)
            {
                // A '>' ends the tag only outside quotes, so a="x>y" stays in one node. The buffer
                // holds the tag text without brackets, e.g. a b="1"/ for <a b="1"/>.
                node = new XMLNode( workingData.toString(), false);
                nodes.addElement( node);
                workingData = new StringBuffer();
                inXMLElement = false;
            }
            // if we encounter the beginning of a tag and there is data in the working StringBuffer
            // then we create a value node first and then the XML Element Node. If there isn't any
            // data in the working buffer, then we must have two nodes back to back so we skip the 
            // value node and just make the XML Element Node.
            else if (token.equals("<") && !inXMLElement)
            {
                // Text between tags becomes a value node; "<a></a>" yields no value node at all.
                if (workingData.length() > 0)
                {
                    node = new XMLNode( workingData.toString(), true);
                    workingData = new StringBuffer();
                    nodes.addElement( node);
                }
                inXMLElement = true;
            }
            else if (token.equals("\"") && inXMLElement)
            {
                // toggle inQuote state.
                inQuote = !inQuote;
                // Quotes are tracked only inside a tag. A '"' in text falls through to the plain
                // append below and leaves inQuote alone.
                workingData.append(token);
            }
            else
            {
                // append the delimited element to the XMLElementBuffer if nothing else to do.
                workingData.append(token);
            }
        
        } // end of while (parser.hasMoreElements()) loop

        // Text left after the last '>' is rejected, and so is an unclosed tag such as "<a", whose
        // name is still in workingData.
        if (workingData.length() > 0)
        {
            throw new Exception("Unterminated element found at end of xml in nodeArrayFromString method.");
        }

        // step 2  - remove XML header
        node = (XMLNode) nodes.elementAt(0);
        // A "?xml" node is recognised only as the first or, below, the last node; anywhere else it
        // stays in the array.
        if (node.getName() != null && node.isHeaderTag())
        {
            nodes.removeElementAt(0);
        }
        // step 3 - remove XML footer (if any)
        int size = nodes.size();
        if (size > 0)
        {
            node = (XMLNode) nodes.elementAt(size - 1);
            if (node.getName() != null && node.isHeaderTag())
            {
                nodes.removeElementAt(size - 1);
            }
        }
        
        return nodes;
    }
    
    // creates XMLObjects for all child elements passed in the nodes array.
    // this routine uses the XMLObject constructor which acts upon an array of nodes.  
    private void populateChildrenArrayFromNodeArray(Vector nodes) throws Exception
    {
        if (nodes == null)
        {
            throw new Exception("Null nodes arg supplied to populateChildrenArrayFromNodeArray method.");
        }
        
        while (nodes.size() > 0)
        {
            int childSize = sizeOfNextChild(nodes);
            
            // create the node array using the expected size
            Vector childNodes = new Vector();
            for (int i = 0; i < childSize; ++i)
            {
                // The child gets its own copy of the first childSize nodes because its constructor
                // consumes the vector it is given. The originals are removed only after the child
                // is built, and children are appended in document order.
                childNodes.addElement(nodes.elementAt(i));
            }
            
            // create the child object and insert it in the children array
            XMLObject child = new XMLObject(childNodes);
            getChildren().addElement(child);
            
            for (int i = 0; i < childSize; ++i)
            {
                nodes.removeElementAt(0);
            }
        }
    }

    // removes whitespace value nodes from the array, except a whitespace node that sits
    // directly between an open tag and the close tag of the same name (it may be the value).
    // whitespace at the start or end of the array is always removed.
    private void cleanWhitespaceFromNodeArray(Vector nodes)
    {
        if (nodes == null || nodes.size() == 0)
        {
            return;
        }
        
        int size = nodes.size();
        XMLNode node;
        XMLNode prevNode;
        XMLNode nextNode;
        
        // use a new array to collect the nodes that are to be removed, then
        // remove them from the original array.
        Vector junk = new Vector();
        String prevName;
        String nextName;
        
        int i;
        for (i = 0; i < size; ++i)
        {
            node = (XMLNode) nodes.elementAt(i);
            // The first and last nodes lack a neighbour on one side, so whitespace there is always
            // dropped, and inner nodes can read i-1 and i+1.
            if (i == 0 || i == size - 1)
            {
                if (node.isWhitespaceValueNode())
                {
                    junk.addElement(node);
                }
                continue;
            }
            
            if (node.isWhitespaceValueNode())
            {
                prevNode = (XMLNode) nodes.elementAt(i-1);
                nextNode = (XMLNode) nodes.elementAt(i+1);
                prevName = prevNode.getName();
                nextName = nextNode.getName();
                // Whitespace beside a self-closed tag is layout, not a value.
                if (prevNode.isOpenTag() && prevNode.isCloseTag())  // next to a self-closed node
                {
                    junk.addElement(node);
                }
                else if (nextNode.isOpenTag() && nextNode.isCloseTag())
                {
                    junk.addElement(node);
                }
                else if (prevNode.isOpenTag() && nextNode.isCloseTag() && prevName.equals(nextName))
                {
                    // we keep this whitespace as it's probably a value
                }
                else
                {
                    // Any other whitespace, such as between two sibling elements, is dropped.
                    // Otherwise sizeOfNextChild would meet a non-tag node and throw.
                    junk.addElement(node);
                }
            }
        }
        if (junk.size() > 0)
        {
            Enumeration enumeration = junk.elements();
            while (enumeration.hasMoreElements())
            {
                // removeElement compares with equals, which XMLNode does not override, so each
                // call removes exactly the collected node instance.
                nodes.removeElement(enumeration.nextElement());
            }
        }
    }

    
    // accessors/mutators
    
    public String getName()
    {
        return _name;
    }
    
    public String getValue()
    {
        return _value;
    }
    
    public void setValue(String value)
    {
        _value = value;
    }
    
    // gets the value of the first child of the object at the path supplied. assumes the XML path
    // supplied is made up of node names where the path simply defines how to get from the
    // current object to the value we're looking for.
    // 
    //  a typical path looks like this:
    //
    //      root/context/firstName
    //      for XML like this:
    //      <root>
    //          <context>   
    //              <firstName>
    //
    // root should be the current object, context should be a child element (the first) of root,
    // and firstName should be a child of context.
    public String getValueAtPath(String path)
    {
        // Returns null both when the path is missing and when the element has no value. An empty
        // or slash-only path also gives null.
        XMLObject node = getChildAtPath(path);
        if (node != null)
        {
            return node.getValue();
        }
        return null;
    }

    // sets the value of the last element in the path supplied. if autoCreateNode is true, the
    // elements of the path are created if they don't already exist.
    // if the element exists, then it's value is set to the value supplied. 
    public void setValueAtPath(String path, String value, boolean autoCreateNode)
    {
        // If the path does not resolve and autoCreateNode is false, nothing is set and no error is
        // raised.
        XMLObject node = getChildAtPath(path, autoCreateNode);
        if (node != null)
        {
            node.setValue(value);
        }
    }
    
    
    // attributes
    
    // returns the dictionary for the _attributes for this XMLObject
    public Hashtable getAttributes()
    {
        return _attributes;
    }
    
    // returns the value of the named attribute, or null if it isn't set.
    public String getAttribute(String name)
    {
        if (name == null || getAttributes() == null)
        {
            return null;
        }
        return (String) getAttributes().get(name);
    }
    
    // sets an attribute for the XMLObject.  attribute name and value are required or they are
    // not set.
    public void setAttribute(String name, String value)
    {
        // Hashtable rejects null keys and values, hence the guard. Names are not validated here;
        // an illegal one makes getXML throw later.
        if (name != null && value != null && getAttributes() != null)
        {
            getAttributes().put(name, value);
        }
    }
    
    // returns the value of an attribute of the last object in the path supplied. assumes the XML path
    // supplied is made up of node names where the path simply defines how to get from the
    // current object to the value we're looking for.
    // 
    //  a typical path looks like this:
    //
    //      root/context/firstName
    //      for XML like this:
    //      <root>
    //          <context>   
    //              <firstName first="Givenson">
    //                  Val
    //              </firstName>
    //          </context>
    //      </root>
    // in the example above the first attribute of <firstName> might be requested.
    public String getAttributeAtPath(String path, String name)
    {
        XMLObject node = getChildAtPath(path);
        if (node != null)
        {
            return node.getAttribute(name);
        }
        return null;
    }

    // sets the attribute of the last element in the path supplied. if autoCreateNode is true, the
    // elements of the path are created if they don't already exist.
    public void setAttributeAtPath(String path, String name, String value, boolean autoCreateNode)
    {
        XMLObject node = getChildAtPath(path, autoCreateNode);
        if (node != null)
        {
            node.setAttribute(name, value);
        }
    }


    // deletes an attribute for the XMLObject.  an attribute name is mandatory
    public void deleteAttribute(String name)
    {
        if (getAttributes() != null)
        {
            // Hashtable.remove throws NullPointerException for a null name.
            getAttributes().remove(name);
        }
    }

    
    // delete the named attribute of the last object in the path supplied. assumes the XML path
    // supplied is made up of node names where the path simply defines how to get from the
    // current object to the value we're looking for.
    // 
    //  a typical path looks like this:
    //
    //      root/context/firstName
    //      for XML like this:
    //      <root>
    //          <context>   
    //              <firstName first="Givenson">
    //                  Val
    //              </firstName>
    //          </context>
    //      </root>
    // in the example above the first attribute of <firstName> might be deleted.
    public void deleteAttributeAtPath(String path, String name)
    {
        XMLObject node = getChildAtPath(path);
        if (node != null)
        {
            node.deleteAttribute(name);
        }
    }


    // children
    
    // returns the XMLObject's _children vector.
    // as a convenince, this creates the vector when called
    public Vector getChildren()
    {
        if (_children == null)
        {
            _children = new Vector();
        }
        return _children;
    }
    
    // returns a Vector of all _children of the XMLObject that match the name supplied
    public Vector getChildrenNamed(String name)
    {
        Vector children = new Vector();
        if (getChildren().size() == 0 || name == null)
        {
            return children;
        }
        XMLObject child;
        Enumeration enumeration = getChildren().elements();
        while (enumeration.hasMoreElements())
        {
            child = (XMLObject) enumeration.nextElement();
            if (name.equals(child.getName()))
            {
                children.addElement(child);
            }
        }
        return children;
    }
    
    // returns the first child of the XMLObject that matches the supplied name
    public XMLObject getChildNamed(String name)
    {
        Vector children = getChildrenNamed(name);
        if (children.size() > 0)
        {
            return (XMLObject) children.elementAt(0);
        }
        return null;
    }
    
    // returns a vector of child element objects with the specified tag name and attribute value
    public Vector getChildrenWithMatchingAttribute(String childTagName, String attributeName, String attributeValue)
    {
        Vector childrenNamed = getChildrenNamed(childTagName);
        Vector children = new Vector();
        if (childrenNamed.size() == 0 || attributeName == null || attributeValue == null)
        {
            return children;
        }
        XMLObject child;
        Enumeration enumeration = childrenNamed.elements();
        while (enumeration.hasMoreElements())
        {
            child = (XMLObject) enumeration.nextElement();
            if (attributeValue.equals(child.getAttribute(attributeName)))
            {
                children.addElement(child);
            }
        }
        return children;
    }

    // returns the first found object with the specified tag name and matching attribute value
    public XMLObject getChildWithMatchingAttribute(String childTagName, String attributeName, String attributeValue)
    {
        Vector children = getChildrenWithMatchingAttribute(childTagName, attributeName, attributeValue);
        if (children.size() > 0)
        {
            return (XMLObject) children.elementAt(0);
        }
        return null;
    }

    // inserts an XMLObject as a child of the current XMLObject. this method just appends the object
    // to the array -- no checks are made to verify the order (and resulting XML output may be invalid)
    public void insertChild(XMLObject child)
    {
        if (child != null)
        {
            getChildren().addElement(child);
        }
    }

    // inserts an XMLObject as a child of the current XMLObject next to previously
    // inserted objects with identical names. if no such objects exist, the insertChild 
    // method is called.  method is useful for inserting nodes where order is important.
    // inserts the child before or after existing objects of the same name, depending
    // on the configuration of the insertBefore boolean parameter.
    public void insertChildNextToSiblings(XMLObject child, boolean insertBefore)
    {
        if (child == null)
        {
            return;
        }
        Vector siblings = getChildrenNamed(child.getName());
        if (siblings == null || siblings.size() == 0)
        {
            insertChild(child);
            return;
        }
        XMLObject lastSib = null;
        
        // default to first child.
        int size = siblings.size();
        // With one sibling, first and last are the same element.
        if (size == 1 || insertBefore)
        {
            lastSib = (XMLObject) siblings.elementAt(0);
        }
        else
        {
            lastSib = (XMLObject) siblings.elementAt(size-1);
        }
        
        // _children is read directly; it is non-null because siblings were found through
        // getChildren. indexOf matches by identity, as XMLObject does not override equals. With
        // children [a, b, a, c] and a new a, before gives index 0, and after gives 2 + 1 = 3, i.e.
        // [a, b, a, a, c].
        int index = _children.indexOf(lastSib);
        if (!insertBefore)  // we need to add this to the next index
        {
            ++index;
        }
        if (index == _children.size())
        {
            _children.addElement(child);
        }
        else
        {
            _children.insertElementAt(child, index);
        }
    }
    
    // returns a Vector of all _children of the XMLObject that match that XMLPath supplied.
    // the elements in the array are XMLObjects.
    // assumes the xml path supplied is made up of node names where the path simply defines how to get from the
    // current object to the value we're looking for.
    //
    //  a typical path looks like this:
    //
    //      root/context/firstName
    //      for XML like this:
    //      <root>
    //          <context>
    //              <firstName>
    //
    // root should be the current object, context should be a child element (the first) of root,
    // and firstName should be a child of context.
    public Vector getChildrenAtPath(String path)
    {
        return getChildrenAtPath(path, false);
    }

    // returns first match of an XMLObject by geting list of XMLObjects that matches path supplied.
    // path parameter works the same as in getChildrenAtPath.
    public XMLObject getChildAtPath(String path)
    {
        return getChildAtPath(path, false);
    }
        
    // this could end up adding lots of empty elements if it's not used carefully.
    // create the children, or grandchildren, as defined by the path and then return that elementName
    // as an array of XMLObjects.
    public Vector getChildrenAtPath(String path, boolean autoCreateNode)
    {
        return getChildrenAtPath(pathTokenizer(path), autoCreateNode);
    }
    
    // private method to do the work.
    private Vector getChildrenAtPath(Vector elementNames, boolean autoCreateNode)
    {
        // The first segment is looked up among this object's children, not matched against this
        // object. On <root><context/></root>, the path "context" finds context, while
        // "root/context" finds nothing. Intermediate segments follow only the first child of that
        // name; the last segment returns every match.
        if (elementNames.size() == 0)
        {
            return new Vector();
        }
        if (elementNames.size() == 1)
        {
            String nodeName = (String) elementNames.elementAt(0);
            // see if the child node we're looking for exists.
            if (getChildrenNamed(nodeName).size() > 0)
            {
                return getChildrenNamed(nodeName);
            }
            if (autoCreateNode)
            {
                // Auto-creation adds at most one element per missing level, with a null value, so
                // it is written as <name/> until it gets content.
                insertChild(new XMLObject(nodeName, null));
                return getChildrenNamed(nodeName);
            }
            else
            {
                return new Vector();
            }
        }
        String nodeName = (String) elementNames.elementAt(0);
        // elementNames is consumed one segment per level.
        elementNames.removeElementAt(0);
        XMLObject child = getChildNamed(nodeName);
        if (child == null && autoCreateNode)
        {
            child = new XMLObject(nodeName, null);
            insertChild(child);
        }
        if (child == null)
        {
            return new Vector();            
        }
        else
        {
            return child.getChildrenAtPath(elementNames, autoCreateNode);
        }
    }
    
    // returns first match of an XMLObject by geting list of XMLObjects that matches path supplied.
    // path parameter works the same as in getChildrenAtPath. if autoCreateNode is true and the path does not exist
    // the node is created.  Use care with this method.  If the path is really long, a long 
    // hierarchy will be added.
    public XMLObject getChildAtPath(String path, boolean autoCreateNode)
    {
        Vector children = getChildrenAtPath(path, autoCreateNode);
        if (children.size() > 0)
        {
            return (XMLObject) children.elementAt(0);
        }
        return null;
    }

    // returns all child element objects that match the provided path and have the specified attribute value
    public Vector getChildrenWithMatchingAttributeAtPath(String path, String attributeName, String attributeValue)
    {
        Vector childrenNamed = getChildrenAtPath(path);
        Vector children = new Vector();
        if (childrenNamed.size() == 0 || attributeName == null || attributeValue == null)
        {
            return children;
        }
        XMLObject child;
        Enumeration enumeration = childrenNamed.elements();
        while (enumeration.hasMoreElements())
        {
            child = (XMLObject) enumeration.nextElement();
            if (attributeValue.equals(child.getAttribute(attributeName)))
            {
                children.addElement(child);
            }
        }
        return children;
    }

    public XMLObject getChildWithMatchingAttributeAtPath(String path, String attributeName, String attributeValue)
    {
        Vector children = getChildrenWithMatchingAttributeAtPath(path, attributeName, attributeValue);
        if (children.size() > 0)
        {
            return (XMLObject) children.elementAt(0);
        }
        return null;
    }

    
    // inserts an XMLObject as a child of the XMLObject found at the path supplied.
    // path parameter works like getChildAtPath.
    // autoCreateNode flag automatically creates the path elements if they are not already
    // found
    public void insertChildAtPath(String path, XMLObject child, boolean autoCreateNode)
    {
        XMLObject node = getChildAtPath(path, autoCreateNode);
        if (node != null)
        {
            node.insertChild(child);
        }
    }
    
    // deletes specific child object
    public void removeChild(XMLObject child)
    {
        // Removes only the first occurrence, matched by identity.
        getChildren().removeElement(child);
    }
    
    // deletes all child objects
    public void deleteAllChildren()
    {
        getChildren().removeAllElements();
    }
    
    // deletes all child objects of the passed name
    public void deleteChildrenNamed(String name)
    {
        if (getChildren().size() == 0 || name == null)
        {
            return;
        }
        // walk a copy so removing children doesn't skip elements
        Enumeration enumeration = ((Vector) getChildren().clone()).elements();
        XMLObject child;
        while (enumeration.hasMoreElements())
        {
            child = (XMLObject) enumeration.nextElement();
            if (name.equals(child.getName()))
            {
                removeChild(child);
            }
        }
    }

    // util function for paths
    
    // returns an array of strings representing the child element "names" of the path supplied.
    // not particularly fast since ther are a lot of object instantiations and tracking.
    private Vector pathTokenizer(String path)
    {
        // One leading and one trailing '/' are stripped, and StringTokenizer skips empty segments,
        // so "/a//b/" gives {a, b}. Each segment goes through validateName, so an illegal segment
        // makes every path method throw IllegalArgumentException instead of returning null.
        String parsepath = path;
        Vector elements = new Vector();
        if (parsepath == null)
        {
            return elements;
        }
        parsepath = parsepath.trim();
        int length = parsepath.length();
        if (length == 0)
        {
            return elements;
        }
        
        // get rid of an initial seperator char if present
        if (parsepath.charAt(0) == _PATH_SEPARATOR)
        {
            parsepath = parsepath.substring(1, length);
            length = parsepath.length();
            if (length == 0)
            {
                return elements;
            }
        }
        // get rid of a trailing seperator char if present
        if (parsepath.charAt(length-1) == _PATH_SEPARATOR)
        {
            parsepath = parsepath.substring(0, length - 1);
            length = parsepath.length();
            if (length == 0)
            {
                return elements;
            }
        }

        StringTokenizer tokenizer = new StringTokenizer(parsepath, String.valueOf(_PATH_SEPARATOR), false);
        while (tokenizer.hasMoreTokens())
        {
            elements.addElement(validateName(tokenizer.nextToken()));
        }
        return elements;
    }

        
    // returns a string representation of the XMLObject with the XML header. this can't be 
    // mixed with the getXMLWithoutHeader private method because we call it recursively and that
    // would produce an XML header with every child element!
    public String getXML()
    {
        StringBuffer data = new StringBuffer();
        // The header is written with no newline before the root element; nodeArrayFromString drops
        // it again on parsing.
        data.append(_XML_HEADER);
        data.append(getXMLWithoutHeader());
        return data.toString();
    }
    
    // returns a clone of the current XMLObject. this is accomplished by creating a new XMLObject from the XMLObject's
    // xml data. Note! this routine can throw an exception back to its caller if the string data isn't parsable
    public XMLObject getClone() throws Exception
    {
        try
        {
            // The clone is rebuilt from text, so it shares no XMLObject or attribute table with
            // this one, and "" values come back as null.
            return new XMLObject(getXML());
        }
        catch (Exception e)
        {
            throw new Exception("Exception while trying to create clone XMLObject.\nNested Exception: " + e);
        }
    }
        
    // returns a string rep of the object
    public String toString()
    {
        return getXML();
    }
    
    // internal stuff.
    
    // returns the xml string for the object. Calls the children and build their xml, as needed.
    private String getXMLWithoutHeader()
    {
        StringBuffer data = new StringBuffer();
        data.append(openElementXML());
        // An empty string and null both count as no value, so after a getXML and parse round trip
        // a value of "" comes back as null.
        if (hasValue())
        {
            // Values are escaped here and unescaped when parsed back.
            data.append(escapeXMLValue(getValue()));
        }
        if (hasChildren())
        {
            XMLObject child;
            Enumeration enumeration = getChildren().elements();
            while (enumeration.hasMoreElements())
            {
                child = (XMLObject) enumeration.nextElement();
                data.append(child.getXMLWithoutHeader());
            }
        }
        // This must agree with the "/" added in openElementXML: an element with no value and no
        // children is written as <name/> with no close tag.
        if (!isSingleElement())
        {
            data.append(closeElementXML());
        }
        return data.toString();
    }

    // object manipulation utilties - internal ones
    
    // returns true if the object has a value.
    private boolean hasValue()
    {
        if (_value != null && _value.length() > 0)
        {
            return true;
        }
        return false;
    }

    // returns true if the object has children.
    private boolean hasChildren()
    {
        if (getChildren().size() > 0)
        {
            return true;
        }
        return false;
    }
    
    // returns true if the object is a single element (vs. container element).
    // logic: if you have neither a value nor children you're implied to be 
    // a single element.
    private boolean isSingleElement()
    {
        if (!hasValue() && !hasChildren())
        {
            return true;
        }
        return false;
    }

    // returns a close element tag for the object
    private String closeElementXML()
    {
        StringBuffer data = new StringBuffer();
        data.append("</");
        data.append(getName());
        data.append(">");
        return data.toString();
    }
    
    private String openElementXML()
    {
        StringBuffer data = new StringBuffer();
        data.append("<");
        data.append(getName());
        // Attributes are written in Hashtable order, not in the order they were set.
        Enumeration enumeration = getAttributes().keys();
        String attribute;
        String value;
        if (enumeration != null)
        {
            while (enumeration.hasMoreElements())
            {
                attribute = (String) enumeration.nextElement();
                try
                {
                    // the attribute dictionary can be modified directly, so validate each
                    // attribute name every time.
                    XMLObject.validateName(attribute);
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException("Illegal attribute name set in attribute dictionary: " + attribute);
                }                   
                value = (String) getAttributes().get(attribute);
                data.append(" ");
                data.append(attribute);
                data.append("=\"");
                if (value != null)
                {
                    // Escaping the value keeps an embedded '"' from toggling the parser's quote
                    // state when the text is read back.
                    data.append(escapeXMLAttribute(value));
                }
                data.append("\"");          
            }
        }
        if (isSingleElement())
        {
            data.append("/");
        }
        data.append(">");
        return data.toString();
    }
    
    // inner classes
    
    
    // inner class designed to parse a node's data string. class is used to parse the
    // xml data string passed to the object via the dataValue parameter to build the node by setting
    // the name value. this class will find the attributes from the XML Element part of the data
    // string and will create an attribute dictionary for them.
    public class XMLNode
    {
        // instance variables
        private String  _name;
        private Hashtable   _attributes;
        private boolean _isValueNode;
        private String  _value;
        private boolean _isOpenTag;
        private boolean _isCloseTag;
        /**
         * Set only for a "?xml" tag. Such a node keeps a null attribute table and is removed from
         * the array before any XMLObject reads it.
         */
        private boolean _isHeaderTag = false;
            
        // constructor
        public XMLNode(String data, boolean isValueNode) throws Exception
        {
            if (data == null)
            {
                throw new Exception("Null data value supplied to XMLNode constructor.");
            }
            _isValueNode = isValueNode;
            // all nodes come to one of two states; a value node or an XML Element node. we
            // handle both of these explicity below. a value node is a node outside of an element.
            // so it might look like this: <foo>value</foo> and only "value" might be in the
            // node for which the XMLNode constructor will be called (just a raw string).  
            // a value node will have no name and no attributes.
            
            if (_isValueNode)
            {
                // Text is unescaped once here and kept with its whitespace; it is escaped again on
                // output.
                _value = XMLObject.unescapeXMLValue(data);
                _isOpenTag = false;
                _isCloseTag = false;
            }
            else
            {
                String workingData;
                workingData = data.trim();
                int length = workingData.length();
                if (length == 0)
                {
                    throw new Exception("Empty data value supplied to XMLNode constructor."); 
                }
                
                // determine if we have an open node (or close node if the segment starts with '/')         
                if (workingData.charAt(0) == '/')
                {
                    _isOpenTag = false;
                }
                else
                {
                    _isOpenTag = true;
                }
                // Flags come from the slash position: "/a" is a close tag only, "a/" is both open
                // and close (self-closed), "a" is open only. A lone "/" is rejected below once the
                // slash is trimmed.
                if (workingData.charAt(length-1) == '/' || workingData.charAt(0) == '/')
                {
                    _isCloseTag = true;
                }
                else
                {
                    _isCloseTag = false;
                }
                
                // trim lead slash from workingData string
                if (workingData.charAt(0) == '/')
                {
                    workingData = workingData.substring(1, length);
                }                   
                
                // trim trailing slash from workingData string
                length = workingData.length();
                if (length == 0)
                {
                    throw new Exception("Invalid data value supplied to XMLNode constructor: " + data);
                }
                if (workingData.charAt(length-1) == '/')
                {
                    workingData = workingData.substring(0, length-1);
                }
            
                // Tokens split on whitespace outside quotes, so a b="x y" c= gives {a, b="x y",
                // c=}. The first token is the tag name.
                Vector tokens = dataTokens(workingData);
                if (tokens.size() == 0)
                {
                    throw new Exception("Invalid data value supplied to XMLNode constructor: " + data);
                }
                // validateName trims the name and rejects illegal ones, so tags such as "<1a>" or
                // "<!-- x -->" throw here.
                _name = XMLObject.validateName((String) tokens.elementAt(0));
                // if we have the header tag, we don't do anything but spit out the object.
                if (_name.equalsIgnoreCase("?xml"))
                {
                    _isHeaderTag = true;
                    return;
                }
                tokens.removeElementAt(0);  // we have our tag name - remove it from the array
                try
                {
                    initAttributeDictionary(tokens);
                }
                catch (Exception e)
                {
                    throw new Exception ("Invalid data value supplied to XMLNode constructor: " + data +
                        "\nNested exception: " + e);
                }
                
            }
        }

        // initializes the attribute dictionary for the node.  this method is called during the
        // construction of the node.  nodeTokens holds the attribute tokens of the tag
        // (without the tag name), each looking like this:
        //    key="value"
        private void initAttributeDictionary(Vector nodeTokens) throws Exception
        {
            _attributes = new Hashtable();  // initialize the dictionary itself.
    
            // now bind the attribute names and values.
            String token;
            Enumeration enumeration = nodeTokens.elements();
            while (enumeration.hasMoreElements())
            {
                token = (String) enumeration.nextElement();
    
                // the attribute name ends at the first '='. name and value pairs look like
                // this (foo=) or (foo="value"); a non-empty value must start and end with a double quote.
                
                int equals = token.indexOf('=');
                int length = token.length();
                // A position below 1 means there is no '=' or the name is empty ("=x"). Whitespace
                // around '=' splits the pair into separate tokens, so b = "1" fails here on the
                // token "b".
                if (equals < 1)
                {
                    throw new Exception ("Invalid attribute token: " + token);
                }
                String name = token.substring(0, equals);
                String value;
                value = "";        // default is ""
                // Both "b=" and b="" give ""; a lone '"' after '=' is too short and throws.
                // Attribute names are not checked here; openElementXML checks them when writing.
                if (equals < length - 1)  // otherwise nothing follows the '='
                {
                    value = token.substring(equals+1, length);
                    length = value.length();
                    if (length < 2)
                    {
                        throw new Exception ("Invalid attribute token: " + token);
                    }
                    if (!value.substring(0, 1).equals("\""))
                    {
                        throw new Exception ("Invalid attribute token; Expected: \" " + token);
                    }
                    if (!value.substring(length-1, length).equals("\""))
                    {
                        throw new Exception ("Invalid attribute token; Expected: \" " + token);
                    }
                    value = XMLObject.unescapeXMLAttribute(value.substring(1, length-1));
                }    // end if (equals < length - 1)
    
                // A repeated name throws rather than letting the later value win.
                if (_attributes.containsKey(name))
                {
                    throw new Exception("Duplicate attribute name: " + name);
                }
                _attributes.put(name, value);
            }        // end of (while enumeration.hasMoreElements())
        }
        
        // private routine that breaks out a string into whitespace separated tokens for XMLNodes,
        // keeping whitespace inside double quotes, so <foo bar="a b"> gives:
        // Vector {foo, bar="a b"}
        private Vector dataTokens(String workingData) throws Exception
        {
            Vector tokens = new Vector();
            if (workingData == null)
            {
                return tokens;
            }
            workingData = workingData.trim();
            if (workingData.length() == 0)
            {
                return tokens;
            }
            
            boolean inQuote = false;
            char myChar;
            StringBuffer myToken = new StringBuffer();
            
            for (int i=0; i < workingData.length(); ++i)
            {
                myChar = workingData.charAt(i);
                if (Character.isWhitespace(myChar) && !inQuote)
                { 
                    if (myToken.length() > 0)
                    {
                        tokens.addElement(myToken.toString().trim());
                        myToken = new StringBuffer();
                    }
                }
                else
                {
                    myToken.append(myChar);
                }
                // check for and switch inQuote if we see a double quote
                if (String.valueOf(myChar).equals("\""))
                {
                    // The toggle runs after the char is appended, so the quotes stay in the token
                    // for initAttributeDictionary to strip.
                    inQuote = !inQuote;
                }
            }
            // An odd number of quotes leaves inQuote set and rejects the tag.
            if (inQuote)
            {
                throw new Exception("Expected \" char within attribute data: " + workingData);
            }
            if (myToken.length() > 0)
            {
                tokens.addElement(myToken.toString().trim());
            }
            
            return tokens;
        }
        
        // accessors/mutators
        public String getName()
        {
            return _name;
        }
        public Hashtable getAttributes()
        {
            return _attributes;
        }
        public boolean isValueNode()
        {
            return _isValueNode;
        }
        public String getValue()
        {
            return _value;
        }
        public boolean isOpenTag()
        {
            return _isOpenTag;
        }
        public boolean isCloseTag()
        {
            return _isCloseTag;
        }
        public boolean isHeaderTag()
        {
            return _isHeaderTag;
        }
        
        // returns true if the node is a value node but its value only contains white space
        public boolean isWhitespaceValueNode()
        {
            if (!isValueNode())
            {
                return false;
            }
            if (getValue() == null)
            {
                return true;
            }
            String value = getValue();
            int length = value.length();
            String space = "\n\r\t ";  // new line, return, tab, space
            StringBuffer newVal = new StringBuffer();
            char thisChar;
            
            for (int i=0; i < length; ++i)
            {
                thisChar = value.charAt(i);
                if (space.indexOf(thisChar) < 0)
                {
                    newVal.append(thisChar);
                }
            }
            // Listed whitespace chars are stripped first; trim() then also drops any char at or
            // below ' ', so a value made of control chars counts as whitespace too. Value nodes
            // are unescaped when built, so "&#32;" between tags also counts as whitespace.
            if (newVal.toString().trim().length() == 0)
            {
                return true;
            }
            return false;
        }

        
        // return a data string representing the node
        public String toString()
        {
            StringBuffer ret = new StringBuffer();
            ret.append("XMLNode:\n");
            ret.append("name: " + _name + "\n");
            ret.append("valueNode: " + _isValueNode + "\n");
            ret.append("openTag: " + _isOpenTag + "\n");
            ret.append("closeTag: " + _isCloseTag + "\n");
            ret.append("isWhiteSpaceValue: " + isWhitespaceValueNode() + "\n");
            ret.append("<beginValue>" + _value + "<endValue>\n");
            if (_attributes != null)
            {
                ret.append(_attributes.toString());
            }
            else
            {
                ret.append("no attributes");
            }
            return ret.toString();
        }
    }    // end of class XMLNode
}
