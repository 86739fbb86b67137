/*
 * Unit tests of Autoresponse: which incoming messages a trigger fires on, and how message text
 * turns into bytes and back for the Normal, Hex and Ascii types. Both fires helpers build an
 * Autoresponse whose reply type, text and port are fixed, so only the trigger, the trigger's type
 * and the incoming bytes vary, and then they ask isTrigered. The static converters and the
 * type-number mapping are checked directly, without a socket.
 */
package com.dorranix.udpmonitor.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** Which messages a trigger answers, and how an auto message's text becomes bytes. */
public class AutoresponseTest {

    /**
     * The reply is fixed as Normal text "r" to port "1", which none of the trigger checks depend
     * on.
     */
    private static boolean fires(String trigger, Autoresponse.Type type, byte[] message) {
        return new Autoresponse(Autoresponse.Type.Normal, "r", "1", type, trigger).isTrigered(message);
    }

    private static boolean fires(String trigger, String message) {
        // ISO-8859-1 maps each char to exactly one byte, so the test strings are byte-exact.
        return fires(trigger, Autoresponse.Type.Normal, message.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void triggersMatchExactlyOrByTheirWildcardParts() {
        // An empty trigger fires on anything, and a trigger without a star must match the whole
        // message. A leading or trailing star frees only that end, so "ab*" needs that start and
        // "*yz" needs that end. The parts of "a*c*e" must appear in order, which is why "aec"
        // fails.
        assertTrue(fires("", "anything"));
        assertTrue(fires("ping", "ping"));
        assertFalse(fires("ping", "ping!"));
        assertTrue(fires("ab*", "abc"));
        assertFalse(fires("ab*", "xabc"));
        assertTrue(fires("*yz", "xyz"));
        assertFalse(fires("*yz", "xyzw"));
        assertTrue(fires("a*c*e", "abcde"));
        assertFalse(fires("a*c*e", "aec"));
        assertTrue(fires("*mid*", "amidb"));
        assertFalse(fires("*mid*", "mi d"));
        // The zero byte in the middle does not stop a Hex trigger from matching; byteToMsg below
        // renders these same bytes as "0a c8". An Ascii trigger lists the bytes as decimals: 10 is
        // 0x0a and 200 is 0xc8.
        assertTrue(fires("0a c8", Autoresponse.Type.Hex, new byte[]{0x0a, 0, (byte) 0xc8}));
        assertTrue(fires("10 200", Autoresponse.Type.Ascii, new byte[]{0x0a, (byte) 0xc8}));
    }

    @Test
    public void autoMessagesBecomeBytesInTheirType() {
        // In Hex text the 0x prefix is optional on each token, so "0x41 42" gives 0x41 and 0x42.
        assertArrayEquals(new byte[]{0x41, 0x42}, new Autoresponse(Autoresponse.Type.Hex, "0x41 42", "1", Autoresponse.Type.Normal, "").getMsgInBytes());
        // A decimal above 255 wraps, so 300 becomes 300 - 256 = 44.
        assertArrayEquals(new byte[]{65, 44}, Autoresponse.msgToByte("65 300", Autoresponse.Type.Ascii));
        // A leading space makes Hex parsing fail, and the result is null rather than an empty
        // array.
        assertNull(Autoresponse.msgToByte(" 41", Autoresponse.Type.Hex));
        assertEquals("0a c8", Autoresponse.byteToMsg(new byte[]{0x0a, 0, (byte) 0xc8}, Autoresponse.Type.Hex));
        // typeToInt and intToType form a round trip for a type.
        assertEquals(Autoresponse.Type.Ascii, Autoresponse.intToType(Autoresponse.typeToInt(Autoresponse.Type.Ascii)));
    }
}
