/*
 * Converts between byte arrays and uppercase hex text, two characters per byte with the high
 * nibble first.
 */
package com.telvero.privatelib.api.util;

public class Base16 {
    private static final char[] HEX = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Converts a byte array to hex string
     */
    public static String encode(byte[] buf) {
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            for(int j = 1; j >= 0; j--){
                // The shift takes 4 bits, then 0 bits; the mask drops sign extension, so the byte
                // -1 encodes as "FF".
                result.append(HEX[(buf[i]>>(j*4)) & 0xF]);
            }
        }
        return result.toString();
    }

    /**
     * Converts a hex string to byte array
     */
    public static byte[] decode(String hexString)     {
        // An odd trailing character is ignored.
        byte[] ba = new byte[hexString.length() / 2];
        int charC, charCL;
        for (int i = 0; i < ba.length; i++)
        {
            charC  = hexString.charAt(i*2);
            charCL = hexString.charAt(i*2 +1);
            // Only '0'-'9' and 'A'-'F' are mapped; any other character keeps its char code. For
            // example, "7F" gives (7 << 4) + 15 = 127.
            if      (charC  >= '0' && charC  <= '9')       charC  -= '0';
            else if (charC  >= 'A' && charC  <= 'F')       charC  -= 'A' - 10;

            if      (charCL >= '0' && charCL <= '9')       charCL -= '0';
            else if (charCL >= 'A' && charCL <= 'F')       charCL -= 'A' - 10;
            ba[i] = (byte)((charC << 4) + charCL);
        }
        return ba;
    }

}
