/*
 * Converts between raw byte arrays and user-facing text in one of three forms: ISO-8859-1
 * characters, space-separated 0x-prefixed two-digit hex, or decimal byte values. Parsing the text
 * back yields bytes. byteToMsg first drops trailing zero bytes through byteTrim. In both
 * directions hex takes priority when both flags are set.
 */
package com.dorranix.udpmonitor.utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class ByteUtils {

    @SuppressWarnings("SameParameterValue")
    public static String byteToMsg(byte[] b, final boolean showhex, final boolean showdec) {
        String msg = "";
        // Trailing zeros are removed, e.g. {0x41, 0x00, 0x00} becomes {0x41}, so unused buffer
        // padding is not shown.
        b = byteTrim(b);

        if(!showhex && !showdec) {
            msg = new String(b, Charset.forName("ISO-8859-1"));
        }
        else {
            if(showhex) {
                for (byte aB : b) {
                    final String hex = Integer.toString(aB & 0xFF, 16);
                    // Masking gives 0..255, e.g. byte -1 gives "ff" and byte 5 gives "5", padded
                    // to "05"; hex letters stay lowercase.
                    msg += (msg.length() > 0 ? " " : "") + "0x" + String.format("%2s", hex).replace(" ","0");
                }
            }
            else if(showdec) {
                for (byte aB : b) {
                    final int dec = 0xFF & aB;
                    msg += (msg.length() > 0 ? " " : "") + String.valueOf(dec);
                }
            }
        }

        msg = msg.trim();

        return msg;
    }


    @SuppressWarnings("SameParameterValue")
    public static byte[] msgToByte(final String dataString, final boolean ishex, final boolean isdec) {
        byte[] data = null;
        try {
            if (!ishex && !isdec) {
                data = dataString.getBytes(Charset.forName("ISO-8859-1"));
            } else {
                String[] s = new String[0];
                // Uppercasing lets "0x" prefixes and lowercase hex digits both be matched.
                String b = dataString.toUpperCase().replace("0X", "");
                while (b.contains("  ")) b = b.replace("  ", " ");
                // Only digits, spaces and, for hex, A-F survive; every other character is dropped.
                final String d = b.replaceAll("[^0-9" + (ishex ? "A-F" : "") + " ]", "");

                // Each byte is taken as at most two hex digits or three decimal digits.
                final int chars = (ishex ? 2 : 3);
                if (d.contains(" ")) {
                    s = d.split(" ");
                    // Over-long tokens are cut, e.g. decimal "1234" becomes "123".
                    for (int i = 0; i < s.length; ++i) if (s[i].length() > chars)
                        s[i] = s[i].substring(0, chars);
                } else {
                    final List<String> sl = new ArrayList<>();
                    // Without spaces the text is split into fixed chunks, e.g. hex "ABC" gives
                    // "AB" and "C".
                    for (int i = 0; i < d.length(); i += chars) {
                        if (d.substring(i).length() > chars)
                            sl.add(d.substring(i, i + chars));
                        else
                            sl.add(d.substring(i));
                    }
                    s = sl.toArray(s);
                }

                data = new byte[s.length];

                for (int i = 0; i < s.length; ++i) {
                    if (ishex) {
                        if (s[i].length() > 1)
                            data[i] = (byte) ((Character.digit(s[i].charAt(0), 16) << 4) + Character.digit(s[i].charAt(1), 16));
                        else
                            data[i] = (byte) (Character.digit(s[i].charAt(0), 16));

                    } else if (isdec) {
                        // The cast keeps the low 8 bits, e.g. 300 becomes 44.
                        data[i] = (byte) Integer.valueOf(s[i]).intValue();
                    }
                }
            }
        }
        catch(Exception ignored) {
            // Any exception, including a null input or a token that fails to parse, makes the
            // result null.
            data = null;
        }


        return data;
    }


    public static byte[] byteTrim(final byte[] data)
    {
        int i;

        // iterate from the end until a non zero value is found
        for (i=data.length-1; i>=0; i--)
            if (data[i] != 0x00)
                break;

        // An empty or all-zero array leaves i at -1, giving an empty array.
        return Arrays.copyOfRange(data, 0, i+1);
    }



}
