package com.lorrofen.fwkagiencryption;

import java.math.BigInteger;

/**
 *  <p>
 *  A key and modulus pair used for KAGI encryption.
 *  </p>
 */
public class KAGIKey
{
    /**
    * Constructor for KAGIKey takes hex Strings as arguments and
    * assumes that the string values are in base 16.
    *
    * @param key  The String representation of the KAGI key
    * @param modulus The modulus of the KAGI key.
    */
    public KAGIKey(String key, String modulus) { this(key, 16, modulus, 16); }


    /**
    * Constructor allows you to specify which bases you would like to
    * use to interpret the arguments it receives.
    *
    * @param key  The String representation of the KAGI key
    * @param key_base   The base in which to interpret the first argument.
    * @param modulus The modulus of the KAGI key.
    * @param modulus_base   The base in which to interpret the third argument.
    * @throws IllegalArgumentException if a value cannot be parsed.
    */
    public KAGIKey(String key, int key_base, String modulus, int modulus_base)
    {
        try
        {
            this.key = new BigInteger(key, key_base);
            this.modulus = new BigInteger(modulus, modulus_base);
        }
        catch(NumberFormatException e)
        {
            throw new IllegalArgumentException("Illegal value supplied to KAGIKey constructor:" + "\n"
                                        + "Key String: " + key + "\n"
                                        + "Key String Radix: " + key_base + "\n"
                                        + "Modulus String: " + modulus + "\n"
                                        + "Modulus String Radix: " + modulus_base);
        }
    }

    public BigInteger getKey() { return key; }

    public BigInteger getModulus() { return modulus; }

    /**
    * Returns the length of the String of the key in the given radix.
    */
    public int keyLength(int radix) { return getKey().toString(radix).length(); }

    public int keyLength() { return keyLength(_DEFAULT_RADIX); }

    /**
    * Returns the length of the String of the modulus in the given radix.
    */
    public int modulusLength(int radix) { return getModulus().toString(radix).length(); }

    public int modulusLength() { return modulusLength(_DEFAULT_RADIX); }

    /**************************************************************************
    * INSTANCE DATA
    ******************************************************************************/

    private BigInteger key,
                       modulus;

    /**************************************************************************
    * Constants
    ******************************************************************************/

    private static final int _DEFAULT_RADIX = 16;
}
