/*
 * Produces a short authentication tag for a string: a 64-byte key is derived from a password and
 * an integer multiplier, used to key HMAC-SHA256, and the last 8 bytes of the MAC over the UTF-8
 * data are returned as 16 uppercase hex characters. The generate overloads funnel into the
 * three-argument form, defaulting the key to C.API_HASH_KEY and the multiplier to
 * Integer.MAX_VALUE. Failures are logged and surface as an empty string, not an exception.
 */
package com.telvero.privatelib.api.util;

import android.util.Log;

import com.telvero.utilslib.C;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthenticationHash {

    private static String TAG = "AuthenticationHash";
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Not final, so any code can reassign these values.
     */
    public static int  BIG_PRIME_NUMBER = 472189635;
    public static int  BIG_PRIME_NUMBER2 = 624159837;

    public static String generate(String data) {
        return generate(data, C.API_HASH_KEY);
    }

    public static String generate(String data, String password) {
        return generate(data, password, Integer.MAX_VALUE);
    }

    public static String generate(String data, String password, int lastPrimeNumber) {
        // Hex encoding of the last 8 bytes of the HMAC-SHA256 of the data

        Mac SHA256Mac = getMac(password, lastPrimeNumber);

        // getMac yields null when key derivation failed or the MAC could not be created or
        // initialised.
        if (SHA256Mac == null) return "";

        try {
            byte[] raw = SHA256Mac.doFinal(data.getBytes("UTF-8"));
            // HMAC-SHA256 output is 32 bytes, so this holds whenever doFinal returns; the tag is
            // taken from bytes 24 to 31.
            if (raw.length >= 8) {
                String hex = Base16.encode(copyOfRange(raw, raw.length - 8, raw.length));

                return hex;
            }
        } catch (UnsupportedEncodingException e) {
            com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
        }

        // Reached only after an encoding failure.
        return "";
    }

    public static byte[] getKey(String password, int lastPrimeNumber) {
        return getKey(password, 64, lastPrimeNumber);
    }

    public static byte[] getKey(String password, int size, int lastPrimeNumber) {
        try {
            // A null password throws here; the catch below turns it into a null key.
            byte[] pass = password.getBytes("UTF-8");
            byte[] key = new byte[size];

            // a is a running sum of the signed password bytes, then of the indexes once the
            // password runs out. Each key byte is the low 8 bits of a times the multiplier,
            // overflow included. Integer.MAX_VALUE ends in 0xFF, so each byte becomes the low byte
            // of -a: for "AB", a is 65 then 131, giving 0xBF then 0x7D.
            for (int i = 0, a = 0; i < size; i++) {
                a += (i < pass.length) ? pass[i] : i;
                key[i] = (byte) (a * lastPrimeNumber % 0x100);
            }
            return key;
        } catch (Exception e) {
            com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Reads two characters per byte, so the length must be even; a non-hex character makes
     * Character.digit return -1.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking keeps negative bytes from producing negative table indexes.
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static Mac getMac(String password, int lastPrimeNumber) {
        Mac mac = null;
        try {
            byte[] key = getKey(password, lastPrimeNumber);
            if(key != null) {
                SecretKeySpec secretKeySpec = new SecretKeySpec(key, "HmacSHA256");
                mac = javax.crypto.Mac.getInstance("HmacSHA256");
                mac.init(secretKeySpec);
            }

        } catch(InvalidKeyException e) {
            com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
        } catch(NoSuchAlgorithmException e) {
            com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
        }

        return mac;
    }


    /**
     * Any part of the range past the end of original is left as zero bytes.
     */
    private static byte[] copyOfRange(byte[] original, int from, int to) {
        int newLength = to - from;
        if (newLength < 0)  throw new IllegalArgumentException(from + " > " + to);
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
        return copy;
    }


}
