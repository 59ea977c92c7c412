package com.lorrofen.fwkagiencryption;

import java.math.BigInteger;

/**
 *  <p>
 *  A class for encoding and decoding of Strings, as well as a variety
 *  of other utility methods.  Instances of this class are used for
 *  encryption of String values, and for generation of verifiable
 *  encoded output.
 *  </p>
 */
public class KAGIEncryption
{
    /**
    * Constructor.  This creates a new KAGIEncryption instance.
    *
    * @param key The KAGIKey required for encoding and decoding operations.
    * @throws IllegalArgumentException if key is null.
    */
    public KAGIEncryption(KAGIKey key)
    {
        // A null key is rejected here so the later calls on _key in the constructor and in
        // operate() never see null.
        if(key == null)
            throw new IllegalArgumentException("null KAGIKey argument supplied to KAGIEncryption constructor.");

        _key = key;
        // Each plain block gets a leading '1' in hexBlockEncode, so a block of plainBlockLength
        // digits grows to key.modulusLength(16) - 1 digits before it is encrypted. For example, if
        // modulusLength(16) is 32, plain blocks hold 30 hex digits.
        plainBlockLength = key.modulusLength(16) - 2;
        // Every encrypted block is zero padded to this fixed width, and decodeHexString cuts on
        // the same width. Both values must therefore come from the same key on the encoding and
        // decoding side. With modulusLength(16) of 32, cipher blocks are 33 digits wide.
        cipherBlockLength = key.modulusLength(16) + 1;
    }

    /**
    * Accepts as a String argument and returns an encrypted String representation
    * of that String.
    *
    * @param plain   the String which we wish to encrypt.
    * @param efficient   Specifies whether each character is hex encoded using
    *   four digits instead of two.  Use of the efficient flag requires
    *   that similar arguments be supplied to both encode() and decode().
    * @return An encrypted representation of the supplied String argument.
    * @see #decode(String,boolean)
    */
    public String encode(String plain, boolean efficient)
    {
        // The efficient flag only changes hexEncode. For example, "A" becomes "41" with false and
        // "0041" with true before the hex is split into blocks and encrypted.
        return encodeHexString(hexEncode(plain, efficient));
    }

    /**
    * Accepts as an argument an encrypted String and returns that String's
    * unencrypted counterpart.  Only String values returned by this class's encode()
    * can be decrypted using this method.
    *
    * @param cipher the String which we wish to decypher
    * @param efficient Specifies whether characters were hex encoded using four digits.
    *   Requires that a consistent value be supplied to both encode() and decode().
    * @return   An unencrypted representation of the supplied String argument.
    * @see #encode(String,boolean)
    */
    public String decode(String cipher, boolean efficient)
    {
        // These are the steps of encode() in reverse order. A cipher block that is not valid hex
        // decodes to nothing and is dropped, not reported.
        return hexDecode(decodeHexString(cipher), efficient);
    }

    /**
    * Accepts as an argument an unencrypted String and returns an encrypted String
    * representation of that String, padded with zeros to whole four digit codes
    * (decoded as an empty last block) and shortened by stripZeros().
    *
    * @param plain   the String which we wish to encrypt.
    * @return An encrypted representation of the supplied String argument
    * @see #encode(String,boolean)
    * @see #decodeEfficient(String)
    */
    public String encodeEfficient(String plain)
    {
        // Four digit codes are used so that every char, including ones above ASCII, survives the
        // round trip.
        String cipher = encode(plain, true);
        // stripZeros only accepts lengths that are a multiple of 4, so trailing zeros are
        // appended. For example, a cipher of 66 digits gets (4 - 2) % 4 = 2 zeros, and one of 68
        // digits gets none. On decoding, the zeros form a short last chunk that hexBlockDecode
        // turns into an empty string. An empty plain argument gives an empty cipher, and
        // stripZeros throws IllegalArgumentException for it.
        return stripZeros(cipher + "000".substring(0, (4 - cipher.length() % 4) % 4));
    }

    /**
    * Accepts as an argument an efficiency encoded, encrypted String and returns that
    * String's unencrypted counterpart.  Only String values returned by this class's
    * encodeEfficient() can be decrypted using this method.
    *
    * @param cipher the String which we wish to decypher
    * @return   An unencrypted representation of the supplied String argument.
    * @see #decode(String,boolean)
    * @see #encodeEfficient(String)
    */
    public String decodeEfficient(String cipher)
    {
        // replaceZeros must restore the four digit codes before decode() can split the blocks. It
        // throws IllegalArgumentException on an empty argument.
        return decode(replaceZeros(cipher), true);
    }

    /**
    * Given an unencrypted hex string, this method will return an encrypted value
    *   in hex String format.
    * @param plainHex   the unencrypted hex string we wish to operate on.
    * @return An encrypted version of the string supplied in the arugment.
    * @see #decodeHexString(String)
    */
    private String hexBlockEncode(String plainHex)
    {
        /* create StringBuffer to hold string arguments */
        StringBuffer buffer = new StringBuffer();

        /*  prefix plainHex with a '1' to eliminate the possibility of a
            leading '0' in the hex string, since hexBlockDecode treats any
            leading zero as padding.  The prefix is removed again on decoding.
        */
        buffer.append('1');

        /* now we can append the original plain string */
        buffer.append(plainHex);

        /* do the actual encrpytion algorithm */
        String encryptedValue = operate(buffer.toString());

        /* create new StringBuffer to continue operations on the output of encrpytion */
        buffer = new StringBuffer();

        /*  pad the front of the value w/ zeros up to cipherBlockLength */
        for (int i = 0; i < (cipherBlockLength - encryptedValue.length()); i++)
            buffer.append("0");

        /* so that we can append the actual encrypted value now that it is padded properly */
        buffer.append(encryptedValue);

        /* so that we can actually operate on the value when we return it */
        return buffer.toString();
    }

    /**
    * Given an encrypted hex string, this method will return its unencrypted
    *   counterpart.
    * @param cipherHex the encrypted hex string we wish to operate on.
    * @return An unencrypted version of the string supplied in the arugment
    * or an empty String on function fail.
    * @see #encodeHexString(String)
    */
    private String hexBlockDecode(String cipherHex)
    {
        /* remove all leading zeros from cipher string, keeping at least one
            character.  Leading zeros are the padding inserted by hexBlockEncode.
        */
        int i = 0;

        // The scan stops at the last character, so a block of all zeros such as "000" reduces to
        // "0" rather than to an empty string, which BigInteger would not parse. charAt(i) is read
        // before the bounds test, so an empty cipherHex would throw. decodeHexString never passes
        // one, because its loop only runs while input remains.
        while( (cipherHex.charAt(i) == '0') && (i < (cipherHex.length() - 1)) )
            i++;

        String encryptedString = cipherHex.substring(i, cipherHex.length());

        /* do the actual decryption algorithm */
        String decryptedValue = operate(encryptedString);

        /*
            Since encryption adds a leading character to plain string (see explaination in
            hexBlockEncode), we must remove that character upon decryption in order to return
            a correctly decrypted value.  In the event that function operate returns null
            or an empty String, we return an empty String.
        */
        String returnValue = new String();
        // operate() returns null only when the block is not hex. In that case the block
        // contributes an empty string instead of an exception.
        if(decryptedValue != null)
        {
           // Dropping the first character removes the '1' added by hexBlockEncode. A zero padding
           // chunk decrypts to "0", and substring(1) of that is empty, which is how the padding
           // from encodeEfficient disappears.
           if(decryptedValue.length() > 0)
               returnValue = decryptedValue.substring(1, decryptedValue.length());
        }

        return returnValue;
    }

    /**
    * Given an String representing an arbitrary series of hex numbers, returns
    * a new String equivalent to the supplied string, however encrypted using _key.
    * The supplied string argument will be divided into individual strings of
    * length modulus.length() - 2.  This will ensure that the value represented
    * by each of these strings is less than _key.getModulus().
    *
    * Each encrypted block is padded with zeros so that it is of length
    * modulus.length() + 1, so that the blocks can be separated again when
    * decoding the concatenated result.
    *
    * @param hexString The string we wish to encrpyt
    * @return An newly encrypted version of the orginial String
    * @see #operate(String)
    */
    private String encodeHexString(String hexString)
    {
        /* create a string to hold plain substrings */
        StringBuffer plainBuffer;

        /* create a string buffer to hold the encrypted values and return it to the caller */
        StringBuffer returnBuffer = new StringBuffer();

        /* while there are still characters in the parameter hexString */
        while(hexString.length() > 0)
        {
            /*  get a new plain string to encrypt.  If parameter is long enough,
                it will be a subString of length plainBlockLength. If the parameter is
                not as long, we will simply get the remainder of the parameter's value.
            */
            if(hexString.length() > plainBlockLength)
            {
                // Full blocks are taken from the front. For example, 70 hex digits with a
                // plainBlockLength of 30 give blocks of 30, 30 and 10 digits. The short last block
                // still keeps its leading zeros because of the '1' prefix.
                plainBuffer = new StringBuffer(hexString.substring(0, plainBlockLength));
                hexString = hexString.substring(plainBlockLength, hexString.length());
            }
            else
            {
                // The remainder, which may be shorter than plainBlockLength, becomes the last
                // block. An empty hexString produces no blocks and an empty result.
                plainBuffer = new StringBuffer(hexString);
                hexString = "";
            }

            /* get an encrypted value for this block */
            String encryptedBlock = hexBlockEncode(plainBuffer.toString());

            /* append the block to the StringBuffer holding our total return value */
            returnBuffer.append(encryptedBlock);
        }

        return returnBuffer.toString();
    }

    /**
    * Given an String representing an arbitrary series of hex number encrypted
    * by encodeHexString(), returns the unencrypted equivlent.
    * The supplied string argument will be divided into individual strings of
    * length cipherBlockLength.
    *
    * @param hexString The string we wish to decrypt
    * @return An newly decrypted version of the orginial String
    * @see #operate(String)
    */
    private String decodeHexString(String hexString)
    {
        /* create a string to hold cipher substrings */
        StringBuffer cipherBuffer;

        /* create a string buffer to hold the plain values and return it to the caller */
        StringBuffer returnBuffer = new StringBuffer();

        /* while there are still characters in the arugment string*/
        while(hexString.length() > 0)
        {
            /*  get a new cipher substring to decrypt.  If parameter is long enough,
                it will be a subString of length cipherBlockLength. If the parameter is
                not as long, we will simply get the remainder of the parameter's value.
            */
            if(hexString.length() > cipherBlockLength)
            {
                // Full encrypted blocks from encodeHexString are exactly cipherBlockLength wide. A
                // shorter final chunk arises from the zero padding appended by encodeEfficient.
                cipherBuffer = new StringBuffer(hexString.substring(0, cipherBlockLength));
                hexString = hexString.substring(cipherBlockLength, hexString.length());
            }
            else
            {
                cipherBuffer = new StringBuffer(hexString);
                hexString = "";
            }

            /* get a decrypted value for this block */
            String decryptedBlock = hexBlockDecode(cipherBuffer.toString());

            /* append the block to the StringBuffer holding our total unencrypted value */
            returnBuffer.append(decryptedBlock);
        }

        return returnBuffer.toString();
    }

     /**
    * Applies modular exponentiation with the key and modulus of _key to a hex
    * String.  This value should never be greater in magnitude than _key.getModulus().
    * @return The resulting value as a hex String, or null if the argument is not hex.
    */
    private String operate(String plainArg)
    {
        // BigInteger.toString(16) yields lowercase digits with no leading zeros. This is why
        // hexBlockEncode pads the output to a fixed width and prefixes the plain value with '1'.
        BigInteger cipherNum,
                   plainNum;

        try
        {
            /* create a arbitrary precision integer from the plain text arugment */
            plainNum = new BigInteger(plainArg, 16);
        }
        catch(NumberFormatException nfe)
        {
            // null is the only signal for non-hex input. hexBlockDecode maps it to an empty
            // string.
            return null;
        }

        /* raise the value to the key's power modulo the key's modulus */
        cipherNum = plainNum.modPow(_key.getKey(), _key.getModulus());

        /* return the encrypted value of the arugment */
        return cipherNum.toString(16);
    }

    /**
    * Returns true if String s is a valid hexadecimal String, false
    * otherwise.
    *
    * @param s The String to be tested for validity as a hex String.
    * @return  true if String s is a valid hexadecimal String, false
    * otherwise.
    */
    public static boolean isHexString(String s)
    {
        /* if string is null, return false */
        if(s == null)
           return false;

        /* create a string to hold a hex notation strings and get its length */
        String hexString = "abcfdefABCDEF0123456789";
        // A null or empty string is rejected. Only the hex digits 0-9, a-f and A-F count, so a
        // sign character that BigInteger or Integer parsing would accept fails this test.
        int numChars = s.length();

        /* if the string length is 0, return false */
        if(numChars == 0)
           return false;

        /* check that each char of the string s is in the range of hex notation strings */
        for(int i = 0; i < numChars; i++)
        {
            /* if the char from String s is not in the range of hex notation strings */
            if( (hexString.indexOf(s.charAt(i))) < 0)
               return false;
        }

        /* if we made it this far return true */
        return true;
    }

    /**
    * Returns the unencrypted String equivalent to a String value
    * produced by hexEncode().
    *
    * @param val    The encoded string we wish to decode.
    * @param efficient    true if the String was encoded with four hex digits
    *   per character, false if with two.
    * @return An unencrypted equivalent to the String argument.
    */
    public static String hexDecode(String val, boolean efficient)
    {
        /* create a buffer to hold the return String */
        StringBuffer buffer = null;

        /* variable containing block length for hexToBaseTen conversion */
        int blockLength = (efficient ? 4 : 2);

        /* if we have not been given a hex string of length "blockLength" */
        if(val.length() % blockLength != 0)
        {
            /* give an error message to the console */
            System.out.println("bad string length for argument of KAGIEncryption.hexDecode()");
            System.out.println("    --will return an empty String.");

            // The bad length is reported only on the console. Callers get an empty string, which
            // cannot be told apart from decoding an empty input.
            return "";
        }

        /* create a new StringBuffer to hold the return Sting */
        buffer = new StringBuffer();

        /* now, loop through the String and get their individual base 10 equivalents */
        for(int i = 0; i < val.length(); i += blockLength)
        {
            /* for each block, use helper method to get base 10 value */
            int block = hexToBaseTen(val.substring(i, i + blockLength), efficient);

            /* only append the char equivalent of the block if this is not an erroneous block */
            if(block != -1)
                buffer.append((char) block);
        }

        /* return the return string to the caller */
        return buffer.toString();

    }

    /**
    * Encodes a string by writing each character as an upper case hex number,
    * zero padded to four digits if efficient is true, otherwise to two digits.
    * When efficient is false, characters outside the ASCII bounds are
    * replaced by _REPLACEMENT_CHAR.
    *
    * @param val The String we would like to encoded
    * @return A String consisting of the hex encodings of all characters
    *     in the supplied String val.
    * @see #baseTenToHex(int,boolean)
    */
    public static String hexEncode(String val, boolean efficient)
    {
        /* create a new string buffer to hold the values of the hex encoded string */
        StringBuffer buf = new StringBuffer();

        /* loop through val char by char and use helper funs to encode it */
        for(int i = 0; i < val.length(); i++)
            buf.append( baseTenToHex(val.charAt(i), efficient) );

        /* return the stringBuffers value */
        return buf.toString();
    }

    /**
    * Returns a four-digit hex encoding of the String, shortened by stripZeros().
    */
    public static String hexEncodeEfficient(String val)
    {
        return stripZeros(hexEncode(val, true));
    }

    /**
    * Returns the String from its encoding produced by hexEncodeEfficient().
    */
    public static String hexDecodeEfficient(String val)
    {
        // For example, "4162" is expanded back to "00410062" before the four digit decoding.
        return hexDecode(replaceZeros(val), true);
    }

    /**
    * Accepts a hex String and returns its integer value.
    *
    * @param val The String to be transformed into decimal form.
    * @return The decimal integer equivalent of the string, or -1 on failure.
    */
    private static int hexToBaseTen(String val, boolean efficient)
    {
        // The catch also covers charAt(0) on an empty block and any parse failure, turning both
        // into -1.
        try
        {
            /*
                remove all leading "0" characters, using assumption used throughout this class
                that any zero at the beginning of a Sting is extraneous.
            */
            while( (val.charAt(0) == '0') && (val.length() > 1) )
                val = val.substring(1, val.length());

            /*now get base 16 interger value for the characters in val */
            int baseTenValue = Integer.parseInt(val, 16);

            /* replace values outside the ASCII bounds with _REPLACEMENT_CHAR */
            baseTenValue = standardizeChar(baseTenValue, efficient);

            /* return this base ten value */
            return baseTenValue;
        }
        catch(Exception ex)
        {
            // -1 marks a failed block, and hexDecode skips it instead of appending a char.
            return -1;
        }
    }

    /**
    * The upper case hexadecimal equivalent of the integer argument is
    * returned to the caller, zero padded to four digits if efficient
    * is true, otherwise to two digits.
    *
    * @param charCode The decimal integer to be encoded.
    * @return The hexadecimal equivalent.
    * @see #hexToBaseTen(String,boolean)
    */
    private static String baseTenToHex(int charCode, boolean efficient)
    {
        /* var for length of return string */
        int length = (efficient ? 4 : 2);

        /* replace values outside the ASCII bounds with _REPLACEMENT_CHAR */
        charCode = standardizeChar(charCode, efficient);

        /* create string to hold return and put a char's equiv at the end of it */
        String intString = new String(Integer.toHexString(charCode).toUpperCase());

        /* pad zero to front of return string while there is room to pad */
        while(intString.length() < length)
           intString = "0" + intString;

        /* return value */
        return intString;
    }

    /**
    * If the second argument is true, returns the value of charCode unchanged.
    * If the second argument is false, the return value will be set to
    * _REPLACEMENT_CHAR if charCode is outside of _ASCII_LOWER_BOUND and
    * _ASCII_UPPER_BOUND.
    */
    private static int standardizeChar(int charCode, boolean efficient)
    {
        /* variable to return to caller */
        int returnVar;

        /* replace values outside the ASCII bounds with _REPLACEMENT_CHAR */
        if( (!efficient) && ((charCode < _ASCII_LOWER_BOUND) || (charCode > _ASCII_UPPER_BOUND)) )
            returnVar = _REPLACEMENT_CHAR;
        else
            returnVar = charCode;

        /* return value */
        return returnVar;
    }

    /**
    * Accepts a String whose length is a multiple of 4 and comprised of
    * four digit hex codes, and does two things to it:
    * <ul><li>if the four digit code begins with "00", the two leading zeros
    * are discarded.</li>
    * <li>otherwise, it is prefixed with the _EFFICIENCY_CHAR</li></ul>
    * @return A String of two-digit codes and of four-digit codes prefixed with _EFFICIENCY_CHAR.
    * @see #replaceZeros(String)
    */
    private static String stripZeros(String val)
    {
        /* test arguments validity */
        if(val == null)
            throw new IllegalArgumentException("Null value supplied to KAGIEncryption.stripZeros.");

        /* store length in an integer cause we'll use it a lot */
        int length = val.length();

        /* if we have illegal value...*/
        if( (length == 0) || ((length % 4) != 0) )
            throw new IllegalArgumentException("Illegal value supplied to KAGIEncryption.stripZeros: " + val);

        /* create a StringBuffer to hold the new string and return it to the caller */
        StringBuffer returnVal = new StringBuffer();

        /* go through the String 4 characters at a time */
        for(int i = 0; i < length; i+=4)
        {
            /* get zero padded, 4 digit hex code */
            String hexBlock = val.substring(i, i + 4);

            /* if the leading two digits of the hex block are zeros, append the last two, else append them all */
            if(hexBlock.substring(0, 2).equals("00"))
                returnVal.append(hexBlock.substring(2,4));

            /* we found a four digit hex code, append a _EFFICIENCY_CHAR, followed by entire code */
            else
                returnVal.append(_EFFICIENCY_CHAR + hexBlock);
        }

        /* return that to the caller as a String */
        return returnVal.toString();
    }

    /**
    * Accepts a String produced by stripZeros() and does two things to it:
    * <ul><li>if a four digit code is preceeded by a _EFFICIENCY_CHAR,
    *    the prefix is removed.</li>
    * <li>a two digit code not preceeded by a _EFFICIENCY_CHAR
    * gets a "00" prefix.</li></ul>
    * This method is the complement of stripZeros().
    * @return A String of zero padded, four digit codes.
    */
    private static String replaceZeros(String val)
    {
        /* test arguments validity */
        if(val == null)
            throw new IllegalArgumentException("Null value supplied to KAGIEncryption.replaceZeros.");

        /* store length in an integer cause we'll use it a lot */
        int length = val.length();

        /* if we have illegal value...*/
        if(length == 0)
            throw new IllegalArgumentException("Illegal value supplied to KAGIEncryption.replaceZeros: " + val);

        /* create a StringBuffer to hold the new string and return it to the caller */
        StringBuffer returnVal = new StringBuffer();

        /* loop through the argument dropping the _EFFICIENCY_CHAR, or explicitly adding "00"
           as necessary
        */
        for(int i = 0; i < length; i++)
        {
            // '-' can mark a four digit code because stripZeros output otherwise holds only hex
            // digits, and those never include '-'. For example, "-20AC41" becomes "20AC0041".
            if(val.charAt(i) == _EFFICIENCY_CHAR)
            {
                // The input must be well formed. A marker followed by fewer than four characters
                // makes substring throw StringIndexOutOfBoundsException.
                returnVal.append(val.substring(i+1, i+5));
                // Together with the loop's own increment, this consumes the marker plus four
                // digits.
                i += 4;
            }

            /* we found a two digit hex code, prefix it with "00" */
            else
            {
                returnVal.append("00" + val.substring(i,i+2));
                // Together with the loop's own increment, this consumes both digits. A lone final
                // digit makes the substring above throw.
                i++;
            }
        }

        /* return that to the caller as a String */
        return returnVal.toString();
    }

    /**
    * Leaves preserved symbols and alpha-numeric characters unchanged and
    * escapes all other characters using escapeCharF().
    */
    public static String encodeF(String str)
    {
        /* verify that a String has been passed in */
        if(str == null)
            return null;

        /* get the size of the return arguement, minimize method calls */
        int size = str.length();

        /* the string to be returned to the caller */
        StringBuffer string = new StringBuffer();

        char curChar;               // used to hold the current character for encoding purposes
        for(int i = 0; i < size; i++)
        {
            // charAt returns UTF-16 code units, so a character outside the Basic Multilingual
            // Plane is escaped as two four digit surrogate codes.
            curChar = str.charAt(i);

            // Neither escape marker, '#' or '@', is a preserved symbol or alphanumeric, so both
            // are always escaped. For example, '#' becomes "#23". This keeps decodeF from
            // mistaking a literal marker for an escape.
            if(_PRESERVED_SYMBOLS_F.indexOf(curChar) > -1)
                string.append(curChar);

            else if(_ALPHA_NUM_F.indexOf(curChar) > -1)
                string.append(curChar);

            else
                string.append(escapeCharF(curChar));
        }

        return string.toString();
    }

    /**
    * Reverses encodeF(): escape sequences are turned back into characters,
    * all other characters are left unchanged.
    */
    public static String decodeF(String str)
    {
        try
        {
            /* verify that a String has been passed in */
            if(str == null)
                return null;

            /* get the size of the return arguement, minimize method calls */
            int size = str.length();

            /* the string to be returned to the caller */
            StringBuffer string = new StringBuffer();

            char curChar;               // used to hold the current character for decoding purposes
            for(int i = 0; i < size; i++)
            {
                curChar = str.charAt(i);

                // The marker strings hold one char each, so indexOf works as an equality test. A
                // short escape always spans three characters, the marker plus two digits.
                if(_ESCAPE_CHAR_SHORT_F.indexOf(curChar) > -1)
                {
                    // If fewer than three characters remain, substring throws. The catch below
                    // rethrows that as IllegalArgumentException.
                    string.append(unescapeStringF(str.substring(i, i + 3)));
                    // Together with the loop increment, this skips the two hex digits already
                    // consumed.
                    i += 2;
                }

                else if(_ESCAPE_CHAR_LONG_F.indexOf(curChar) > -1)
                {
                    // A long escape spans five characters, the marker plus four digits.
                    string.append(unescapeStringF(str.substring(i, i + 5)));
                    i += 4;
                }

                else
                    string.append(curChar);
            }
            // Characters outside escapes are copied unchanged, so input that did not come from
            // encodeF is accepted as long as its escapes are complete.
            return string.toString();
        }
        catch(Exception e)
        {
            // An IllegalArgumentException from unescapeStringF is also caught here and wrapped a
            // second time.
            throw new IllegalArgumentException("KAGIEncryption.decode: "
                                                    + " Illegal String arugment supplied: " + str + "\n"
                                                    + "Nested Exception: " + e.toString());
        }
    }

    /**
    * Return a String with an escaped hex encoding of a char passed in.
    */
    private static String escapeCharF(char c)
    {
        /* get value of char to be escaped */
        int val = c;
        String hexString;
        int length;

        if(val > 65791)
            throw new IllegalArgumentException("KAGIEncryption.escapeCharF:  Illegal char arugment supplied: " + c
                                                + ", " + val);

        /* get the hex value of the code passed in */
        hexString = Integer.toHexString(val);
        // Codes up to 255 get '#' plus two digits, for example newline (10) becomes "#0a". Larger
        // codes get '@' plus four digits, for example 0x20AC becomes "@20ac". Integer.toHexString
        // yields lowercase digits.
        length = hexString.length();

        /* if the value doesn't fit in two hex digits, use a four digit code */
        if(val > 255)
        {
            /* if we have more than 4 signifcant digits truncate the value to 4 */
            if(length > 4)
                hexString = hexString.substring(length - 4, length);

            /* pad a zero to hex string until it is 4 digits */
            while(hexString.length() < 4)
                hexString = "0" + hexString;

            /* return that value prepended with _ESCAPE_CHAR_LONG_F */
            return _ESCAPE_CHAR_LONG_F + hexString;
        }

        /* else we can get away w/ hex-2 encoding */
        else
        {
            /* if we have more than 2 signifcant digits truncate the value to 2 */
            if(length > 2)
                hexString = hexString.substring(length - 2, length);

            /* pad a zero to hex string until it is 2 digits */
            while(hexString.length() < 2)
                hexString = "0" + hexString;

            /* return that value prepended with _ESCAPE_CHAR_SHORT_F */
            return _ESCAPE_CHAR_SHORT_F + hexString;
        }
    }

    /**
    * Generate a character from an escaped String.  Inputs passed to this
    * function will usually have been produced by escapeCharF.
    *
    */
    private static char unescapeStringF(String val)
    {
        try
        {
            /* truncate the escape char passed in */
            val = val.substring(1, val.length());

            /* get the int value of the hex number left in val */
            int value = Integer.parseInt(val, 16);

            /* return the char value of that value */
            return (char)value;
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException("KAGIEncryption.unescapeStringF:  Illegal String arugment supplied: " + val + "\n"
                                                + "Nested Exception: " + e.toString());
        }
    }

    /**************************************************************************
    * CONSTANTS
    ******************************************************************************/

    /* ASCII bounds for hex special character replacement */
    static private int _ASCII_LOWER_BOUND = 0;
    /**
     * Both bounds are inclusive in standardizeChar. In the two digit mode, codes 0 through 128
     * pass unchanged, and any other code, for example 0xE9 (233), becomes _REPLACEMENT_CHAR.
     */
    static private int _ASCII_UPPER_BOUND = 128;
    /**
     * '*' is encoded as "2A" in the two digit mode.
     */
    static private int _REPLACEMENT_CHAR = '*';

    /* special character used to denote a four-digit coded hex value */
    private static char _EFFICIENCY_CHAR = '-';

    /* symbols to be left unencoded by encodeF() */
    private static final String _PRESERVED_SYMBOLS_F = "()+-_\"'><,.=/\\&;:% ";

    /* alpha-numeric characters */
    private static final String _ALPHA_NUM_F = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /* the values to be used for escapes in the encodeF() and decodeF() methods */
    private static final String _ESCAPE_CHAR_SHORT_F = "#";
    /**
     * Both escape markers are kept out of _PRESERVED_SYMBOLS_F and _ALPHA_NUM_F so that encodeF
     * escapes them instead of copying them.
     */
    private static final String _ESCAPE_CHAR_LONG_F = "@";

    /**************************************************************************
    * INSTANCE DATA
    ******************************************************************************/

    /* defines variables and objects necessary for encryption algorithm */
    private KAGIKey _key;

    /* defines the length of block parsed from unencrypted, hex-encoded string */
    private int plainBlockLength;

    /* defines the length of block parsed from encrypted, hex-encoded string */
    private int cipherBlockLength;
}
