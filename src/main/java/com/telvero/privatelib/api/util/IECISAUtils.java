package com.telvero.privatelib.api.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class IECISAUtils {

    private static String TAG = "IECISAUtils";

    /**
     * converts a hex string sequence into byte array
     *
     * @param s the string that <b>can</b> start with 0x followed by hex digits
     * @return byte array containing the sequence
     */
    private static byte[] hexStringToByteArray(String s) {
        if(s.startsWith("0x")) {
            s = s.substring(2);
        }
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Zero pad an array
     * @param bytes - the unpadded bytes
     * @param length - the block size to pad to
     * @return - a zero padded array whose length is the smallest multiple of "length" that holds the bytes
     */
    private static byte[] padToMultipleOf(byte[] bytes, int length) {
        int b = (bytes.length + length - 1) / length;
        b *= length;
        byte[] crypted = new byte[b];
        System.arraycopy(bytes, 0, crypted, 0, Math.min(b, bytes.length));
        return crypted;
    }

    /**
     * performs a xor operation on a and b
     * @param a - input array 1
     * @param b - input array 2
     * @param c - output array
     */
    private static void xor(byte[] a, byte[] b, byte[] c) {
        if((a.length != b.length)||(a.length != c.length)||(b.length != c.length))
            throw new InvalidParameterException("xor (byte[], byte[], byte[]): arrays have different length");
        for(int i = 0; i < a.length; i++)
        {
            c[i] = (byte) (a[i] ^ b[i]);
        }
    }

    /**
     * generates the hash for a password (pin) and a key (hex encoded)
     * generated key length must be 16 bytes
     *
     * @param password - in the ascii charset
     * @param _key - hex encoded
     *
     * @return the hex encoded hash
     */
    public static String generateHash(String password, String _key) {
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(_key)) return null;
        try {
            byte[] key = hexStringToByteArray(_key);
            byte[] key1 = Arrays.copyOf(key,8);
            byte[] key2 = Arrays.copyOfRange(key, 8, 16);
            byte[] clearTextArray = password.getBytes("US-ASCII");
            byte[] clearText = new byte[clearTextArray.length + 1];
            System.arraycopy(clearTextArray, 0, clearText, 0, clearTextArray.length);
            clearText[clearText.length - 1] = (byte) 0x80;
            clearText = padToMultipleOf(clearText, 8);
            SecretKeySpec specK1 = new SecretKeySpec(key1, 0, key1.length, "DES");
            Cipher cDES1 = Cipher.getInstance("DES/ECB/PKCS7Padding");
            cDES1.init(Cipher.ENCRYPT_MODE, specK1);
            byte[] xor = new byte[8];
            byte[] iv = new byte[8];
            byte[] result = new byte[8];
            // first des
            System.arraycopy(clearText, 0, xor, 0, 8);
            for(int i = 0; i < clearText.length; i += 8) {
                byte[] tmp = cDES1.doFinal(xor);
                System.arraycopy(tmp, 0, result, 0, 8);
                if((i+8) < clearText.length) {
                    System.arraycopy(clearText, i+8, iv, 0,8);
                    xor(result, iv, xor);
                }
            }

            // second des
            SecretKeySpec specK2d = new SecretKeySpec(key2, "DES");
            Cipher cDES2d = Cipher.getInstance("DES/ECB/NoPadding");
            cDES2d.init(Cipher.DECRYPT_MODE, specK2d);
            byte[] result2 = new byte[8];
            System.arraycopy(cDES2d.doFinal(result), 0, result2, 0,8);

            // third des
            byte[] result3 = new byte[8];
            System.arraycopy(cDES1.doFinal(result2), 0, result3, 0,8);
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < 4; i++) {
                sb.append(String.format("%02X", result[i]));
            }
            return sb.toString();

        } catch(UnsupportedEncodingException e) {
            Log.wtf(TAG, "Illegal encoding");
            e.printStackTrace();
        } catch(NoSuchAlgorithmException e) {
            Log.wtf(TAG, "Invalid encoding");
            e.printStackTrace();
        } catch(NoSuchPaddingException e) {
            Log.wtf(TAG, "Invalid padding");
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key");
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }



}
