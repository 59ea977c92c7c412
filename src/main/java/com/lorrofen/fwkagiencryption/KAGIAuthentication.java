package com.lorrofen.fwkagiencryption;

import java.security.MessageDigest;

/**
 *  <p>
 *  A class for encoding and decoding of client-specified Strings.
 *  It can be used to generate and extract authentication digests for
 *  arbitrary content.  Instances of class KAGIEncryption are used to
 *  do the actual encryption and decryption.
 *  </p>
 */
public class KAGIAuthentication
{
    /**
    * Constructor.  This creates a new KAGIAuthentication instance.
    *
    * @param key The KAGIKey required for encoding and decoding operations.
    * @throws IllegalArgumentException if key is null.
    */
    public KAGIAuthentication(KAGIKey key)
    {
        if(key == null)
            throw new IllegalArgumentException("null KAGIKey argument supplied to KAGIAuthentication constructor.");

        _encryption = new KAGIEncryption(key);
    }

    /**
    * Generates and returns an encrypted digest to verify the legitimacy of the
    * specified content.  The digest is calculated using _DIGEST_ALGORITHM.
    * Returned String values can be verified using the getAuthenticContent
    * method of this class.
    *
    * @param content The content about which a verifiable digest is desired.
    * @return  An encrypted, verifiable digest of the supplied content, or null
    *          if there is a failure for any of the interior processes of the
    *          function.
    * @see #getAuthenticContent(String)
    */
    public String generateAuthenticOutput(String content)
    {
        /* generate cryptographic hash for this content */
        String contentHash = calculateHash(content);

        /* store the hash code in encrypted text along with random padding */
        String hashString = generateHashString(contentHash);

        if((content == null) || (contentHash == null) || (hashString == null))
            return null;

        /* create String to hold output string */
        StringBuffer output = new StringBuffer();

        /* write tag and authentication parameter */
        output.append("<" + _CONTENT_TAG.trim() + " ");
        output.append(_AUTHENTICATION_TAG.trim() + "=\"");
        output.append (hashString + "\">");

        /* now the original content */
        output.append(content);

        /* now ending tag */
        output.append("</" + _CONTENT_TAG.trim() + ">");

        return output.toString();
    }

    public String getAuthenticContent(String authentic)
    {
        if(authentic == null)
            return null;

        /* extract the exact content embedded between the content tags */
        String extractedContent =  extractContent(authentic);

        /* extract stored hash from authentication parameter */
        String storedHash = getStoredHash(authentic);

        /* calculate hash code on extracted content */
        String calculatedHash = calculateHash(extractedContent);

        if( (extractedContent == null) ||
            (storedHash == null) ||
            (calculatedHash == null)
          )
            return null;

        /* if calculated and stored hash code matches, return output */
        if(storedHash.equals(calculatedHash))
            return extractedContent;

        /* if hash code doesn't match, return null */
        else
            return null;
    }


    /************************************************************************
    * PRIVATE METHODS
    ***********************************************************************/

    /**
    * Given an arbitrary String, this method returns a cryptographic hash
    * code for that String.
    *
    * @param messageString The String about which we wish to construct a
    *         hash code reading.
    * @return A String representing the cryptographic hash code of the argument,
    *         or null if there is a failure in any of the interior processes of
    *         the function.
    */
    private String calculateHash(String messageString)
    {
        try
        {
            /* get a byte array holding UTF-8 equivalent values */
            byte[] bytes = messageString.getBytes("UTF-8");

            /* calculate a hash code on these new values */
            byte [] rawCode = getMessageDigest().digest(bytes);

            /* now convert resulting raw code into a cleaner String value */
            return byteArrayToString(rawCode);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private String getStoredHash(String authenticatedString)
    {
        String encryptedHash = extractAuthenticationAttribute(authenticatedString);
        return decryptAuthenticationHash(encryptedHash);
    }

    private String decryptAuthenticationHash(String authString)
    {
        try
        {
            /* use the encryption key to decode the authentication String */
            String authenticatedString = _encryption.decode(authString, false);

            /* create tag braces for hash section of authenticatedString */
            String startString = new String("<" + _HASH_TAG.trim() + ">");
            String endString = new String("</" + _HASH_TAG.trim() + ">");

            /* determine start/end boundaries for hash section */
            int startIndex = authenticatedString.indexOf(startString) + startString.length();
            int endIndex  = authenticatedString.lastIndexOf(endString);

            /* extract and return the hash section to the caller */
            return authenticatedString.substring(startIndex, endIndex);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    private String extractContent(String authenticatedString)
    {
        try
        {
            /* create tag braces for content section of authenticatedString */
            String startString = new String("<" + _CONTENT_TAG.trim());
            String endString = new String("</" + _CONTENT_TAG.trim() + ">");

            /* verify we have a start tag.  If not, we'll get negative start index */
            if(authenticatedString.indexOf(startString) < 0)
                return null;

            /* determine start/end boundaries for content section */
            int startIndex = authenticatedString.indexOf(">") + 1;
            int endIndex  = authenticatedString.lastIndexOf(endString);

            /* extract and return the content section to the caller */
            return authenticatedString.substring(startIndex, endIndex);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    private String extractAuthenticationAttribute(String authenticatedString)
    {
        try
        {
            /* create the attribute prefix of authenticatedString */
            String startString = new String(_AUTHENTICATION_TAG.trim() + "=\"");

            /* determine start/end boundaries for attribute value */
            int startIndex = authenticatedString.indexOf(startString) + startString.length();
            int endIndex  = authenticatedString.indexOf("\"", startIndex + 1);

            /* extract and return the attribute value to the caller */
            return authenticatedString.substring(startIndex, endIndex);
        }
        catch(Exception e)
        {
            return null;
        }

    }

    private String generateHashString(String hashCode)
    {
        /* return null early if passed null String */
        if(hashCode == null)
            return null;

        /* determine how much padding to add to outgoing header */
        int remainingChars = _PADDED_HASH_LENGTH - hashCode.length();

        /* distribute remaining chars between front and back of hash */
        int frontChars = random(remainingChars);
        int backChars = remainingChars - frontChars;

        /* create string to hold output string */
        StringBuffer hexBuffer = new StringBuffer();

        /* create front padding */
        for(int i = 0; i < frontChars; i++)
        {
            char c = randomChar();
            hexBuffer.append(c);
        }

        /* create hash section markers */
        String startString = new String("<" + _HASH_TAG.trim() + ">");
        String endString = new String("</" + _HASH_TAG.trim() + ">");

        /* append hash code with start and finish tags */
        hexBuffer.append(startString);
        hexBuffer.append(hashCode);
        hexBuffer.append(endString);

        /* create back padding */
        for(int i = 0; i < backChars; i++)
        {
            char c = randomChar();
            hexBuffer.append(c);
        }

        /* get the newly padded hash String */
        String paddedHashCode = hexBuffer.toString();

        /* now encrypt the padded hash code */
        return _encryption.encode(paddedHashCode, false);
    }

    /************************************************************************
    * METHODS FOR MANAGEMENT OF LAZY-LOADED DEPENDENCIES
    ***********************************************************************/

    private MessageDigest getMessageDigest()
    {
        if(_messageDigest == null)
        {
            try
            {
                _messageDigest = MessageDigest.getInstance(_DIGEST_ALGORITHM);
            }
            catch (Exception e)
            {
                return null;
            }
        }

        _messageDigest.reset();
        return _messageDigest;
    }

    /************************************************************************
    * MISCELLANEOUS PRIVATE HELPER METHODS
    ***********************************************************************/

    /**
    * Returns a random integer from 0 up to, but excluding, parameter paramVar
    */
    private int random(int paramVar)
    {
        long var = paramVar;
        return (int)Math.round(Math.random() * var * var) % paramVar;
    }

    private char randomChar()
    {
        return (char) random(127);
    }

    /**
    * @return The decimal values of the bytes, each followed by a '.'.
    */
    private String byteArrayToString(byte[] bytes)
    {
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < bytes.length; i++)
            buffer.append(String.valueOf(bytes[i]) + ".");

        return buffer.toString();
    }

    /************************************************************************
    * INSTANCE DATA
    ***********************************************************************/

    /* fields needed for general function(s) */
    private KAGIEncryption _encryption;

    /* fields needed for cryptographic hash generation */
    private MessageDigest _messageDigest;

    /************************************************************************
    * CONSTANTS
    ***********************************************************************/

    /* string values needed for generation and decoding of authentic output */
    private static final String _DIGEST_ALGORITHM = "MD5";
    private static final String _AUTHENTICATION_TAG = "auth";
    private static final String _CONTENT_TAG = "content";
    private static final String _HASH_TAG = "hash";

    /* numerical values needed for generation and decoding of authentic output */
    private static final int _PADDED_HASH_LENGTH = 100;
}
