/*
 * Unit tests of ByteUtils.msgToByte and byteToMsg. Their boolean flags choose hex or decimal, and
 * with both flags off each char becomes one ISO-8859-1 byte. Each assertion pins one rule of
 * grouping, wrapping, rejection or trailing-zero trimming.
 */
package com.dorranix.udpmonitor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules by which typed text becomes bytes and arriving bytes become text. */
public class ByteUtilsTest {

    @Test
    public void typedHexAndDecimalBecomeBytes() {
        // Unspaced hex is read two digits per byte, and an odd last digit stands alone: "1A2B3"
        // gives 1a, 2b, 03. Runs of spaces separate tokens, the 0x or 0X prefix is optional, and
        // the single digit "a" gives 0x0a.
        assertArrayEquals(new byte[]{0x1a, 0x2b, 0x03}, ByteUtils.msgToByte("1A2B3", true, false));
        assertArrayEquals(new byte[]{0x1a, (byte) 0xff, 0x0a}, ByteUtils.msgToByte("0x1a  0XFF a", true, false));
        // Decimal bytes wrap, so 300 gives 44. Unspaced decimal is read three digits at a time:
        // "012034" gives 12 and 34.
        assertArrayEquals(new byte[]{1, 44, (byte) 255}, ByteUtils.msgToByte("1 300 255", false, true));
        assertArrayEquals(new byte[]{12, 34}, ByteUtils.msgToByte("012034", false, true));
        assertArrayEquals(new byte[]{(byte) 0xe9}, ByteUtils.msgToByte("\u00e9", false, false));
        // A leading space in hex text, or null text, gives null.
        assertNull(ByteUtils.msgToByte(" 41", true, false));
        assertNull(ByteUtils.msgToByte(null, false, false));
    }

    @Test
    public void arrivingBytesShowAsTextHexOrDecimalWithoutTrailingZeros() {
        // Trailing zero bytes are dropped, but the inner zero is kept, so this five-byte array
        // shows as three values.
        byte[] data = {0x05, 0x00, (byte) 0xc8, 0x00, 0x00};
        assertEquals("0x05 0x00 0xc8", ByteUtils.byteToMsg(data, true, true));
        assertEquals("5 0 200", ByteUtils.byteToMsg(data, false, true));
        assertEquals("\u00e9", ByteUtils.byteToMsg(new byte[]{(byte) 0xe9, 0}, false, false));
        // An all-zero array is entirely trailing zeros, so it renders as the empty string.
        assertEquals("", ByteUtils.byteToMsg(new byte[4], true, false));
    }
}
