/*
 * Tests the app's automation against real UDP on loopback: auto-responses to matching triggers,
 * repeated auto-sends, and the START, STOP and SEND broadcasts with the replies the app broadcasts
 * back. Shared helpers come from AppTest. command sends a broadcast through the Robolectric
 * application and picks the app's reply out of the recorded broadcasts. Timing tests advance the
 * main looper's virtual clock with idleFor; waitFor polls until datagrams from the listening
 * thread appear in the message list.
 */
package com.dorranix.udpmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorranix.udpmonitor.models.Autoresponse;
import com.dorranix.udpmonitor.views.ActivityMain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Auto-response, auto-send and the broadcast intents that other apps send and get. */
public class AutomationTest extends AppTest {

    private static byte[] bytes(String s) {
        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so bytes and text convert
        // one to one.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String receiveText(DatagramSocket socket) throws Exception {
        return new String(receive(socket), StandardCharsets.ISO_8859_1);
    }

    private static void assertNothingArrives(DatagramSocket socket) throws Exception {
        // A short 300 ms wait: a timeout is the pass, and any datagram that arrives fails the test
        // with its text.
        socket.setSoTimeout(300);
        try {
            fail(receiveText(socket));
        } catch (SocketTimeoutException expected) {
        }
        // Restores the 5-second timeout that socket() set.
        socket.setSoTimeout(5000);
    }

    private static void fail(String arrived) {
        throw new AssertionError("unexpected datagram: " + arrived);
    }

    private static ActivityMain listening() throws Exception {
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // A free port is put in the view model before receiveToogle, which starts listening on it.
        a.viewModel.setLocal_port(String.valueOf(freePort()));
        a.receiveToogle();
        return a;
    }

    /** Sends a broadcast as another app would and returns the app's reply. */
    private static Intent command(String action, String... extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.dorranix.udpmonitor." + action);
        // Extras are key and value pairs, so extras must have an even length.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Counted before sending, because the shadow records the command broadcast itself as well
        // as any reply.
        int before = shadowOf(app).getBroadcastIntents().size();
        app.sendBroadcast(intent);
        idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // More than one new broadcast means the app answered, and the reply is the newest one. For
        // example, 4 before and 6 after returns index 5. With only the command recorded it returns
        // null.
        return sent.size() > before + 1 ? sent.get(sent.size() - 1) : null;
    }

    @Test
    public void matchingTriggersAnswerTheSenderOnTheTriggersPort() throws Exception {
        ActivityMain a = listening();
        // The port actually bound by the listener, which the peer sends to.
        int port = ActivityMain.wifiAdmin.listener.getLocalPort();
        try (DatagramSocket peer = socket(); DatagramSocket replies = socket()) {
            String to = String.valueOf(replies.getLocalPort());
            ActivityMain.configAdmin.autoResp = true;
            // Three rules all replying to the same port: an exact "ping", a hex reply for "ab*",
            // and an empty trigger.
            ActivityMain.configAdmin.autoResp_list.add(new Autoresponse(Autoresponse.Type.Normal, "pong", to, Autoresponse.Type.Normal, "ping"));
            ActivityMain.configAdmin.autoResp_list.add(new Autoresponse(Autoresponse.Type.Hex, "41 42", to, Autoresponse.Type.Normal, "ab*"));
            ActivityMain.configAdmin.autoResp_list.add(new Autoresponse(Autoresponse.Type.Normal, "any", to, Autoresponse.Type.Normal, ""));

            send(peer, bytes("ping"), port);
            // The incoming ping plus the two rules it matches, "ping" and the empty trigger, make
            // 3 entries.
            waitFor(() -> a.controller.msgList.size() == 3);
            // Compared as sets because the two replies may arrive in either order.
            assertEquals(new HashSet<>(Arrays.asList("pong", "any")), new HashSet<>(Arrays.asList(receiveText(replies), receiveText(replies))));
            send(peer, bytes("abc"), port);
            waitFor(() -> a.controller.msgList.size() == 6);
            // "abc" matches "ab*" and the empty trigger; the hex reply 41 42 arrives as the text
            // AB.
            assertEquals(new HashSet<>(Arrays.asList("AB", "any")), new HashSet<>(Arrays.asList(receiveText(replies), receiveText(replies))));
            assertTrue(a.controller.msgList.get(1).outgoing);
            // Entry 1 is the first reply. It is marked outgoing, and its header names the address,
            // the port and the autoresponse label.
            assertEquals("127.0.0.1:" + to + " " + a.getString(R.string.autoresponse), a.controller.msgList.get(1).headder);

            ActivityMain.configAdmin.autoRespAvoidIps = true;
            // With loopback on the ignore list, the next ping is logged but answered by no rule.
            ActivityMain.configAdmin.autoRespAvoidIps_list.add("127.0.0.1");
            ActivityMain.configAdmin.intentComunicaction = true;
            ActivityMain.configAdmin.resendIntent = true;
            send(peer, bytes("ping"), port);
            // Only the incoming message is added, taking the count from 6 to 7.
            waitFor(() -> a.controller.msgList.size() == 7);
            assertNothingArrives(replies);
            // The ignored message is still broadcast to other apps because intents and resend are
            // on.
            assertEquals("ping", last(RuntimeEnvironment.getApplication()).getStringExtra("message"));
        }
    }

    @Test
    public void autoSendRepeatsEachEntryUntilRemovedOrSwitchedOff() throws Exception {
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ConfigAdmin config = ActivityMain.configAdmin;
        try (DatagramSocket one = socket(); DatagramSocket two = socket()) {
            // Entry one repeats every second and two every 3 seconds; gone is added and then
            // removed at index 2 before anything starts.
            config.newAutosend("one", String.valueOf(one.getLocalPort()), "127.0.0.1", 1, Autoresponse.Type.Normal);
            config.newAutosend("two", String.valueOf(two.getLocalPort()), "127.0.0.1", 3, Autoresponse.Type.Normal);
            config.newAutosend("gone", String.valueOf(two.getLocalPort()), "127.0.0.1", 1, Autoresponse.Type.Normal);
            config.removeAutosend(2);

            config.autoSend = true;
            config.activaAutosendAll();
            // 3 seconds of virtual time give one three sends and two a single send, 4 logged
            // messages in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            for (int i = 0; i < 3; i++) {
                assertEquals("one", receiveText(one));
            }
            assertEquals("two", receiveText(two));
            assertEquals(4, a.controller.msgList.size());
            assertEquals("127.0.0.1:" + two.getLocalPort() + " " + a.getString(R.string.autosend), a.controller.msgList.get(2).headder);

            // Index 1 is now two, since gone was already removed.
            config.removeAutosend(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals("one", receiveText(one));
            assertNothingArrives(two);

            config.autoSend = false;
            config.desactivaAutosendAll();
            // The second 3-second run sent one three times and only one was read, so these reads
            // empty the socket before checking that nothing more comes.
            receiveText(one);
            receiveText(one);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNothingArrives(one);
        }
    }

    @Test
    public void otherAppsStartStopAndSendThroughIntents() throws Exception {
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivityMain.configAdmin.intentComunicaction = true;
        ActivityMain.configAdmin.resendIntent = true;
        String port = String.valueOf(freePort());

        // START replies STARTED with the port it was given, and the listener is bound to that
        // port.
        Intent reply = command("START", "port", port);
        assertEquals("com.dorranix.udpmonitor.STARTED", reply.getAction());
        assertEquals(port, reply.getStringExtra("port"));
        assertEquals(Integer.parseInt(port), ActivityMain.wifiAdmin.listener.getLocalPort());
        // A second START on a running listener answers ALREADYSTARTED.
        assertEquals("com.dorranix.udpmonitor.ALREADYSTARTED", command("START", "port", port).getAction());

        try (DatagramSocket peer = socket()) {
            String peerPort = String.valueOf(peer.getLocalPort());
            assertEquals("com.dorranix.udpmonitor.SENT", command("SEND", "ip", "127.0.0.1", "port", peerPort, "message", "hi", "type", "N").getAction());
            assertEquals("hi", receiveText(peer));
            // Type H reads hex; the 0x prefix is accepted, giving bytes 0x41 and 0x42.
            command("SEND", "ip", "127.0.0.1", "port", peerPort, "message", "0x41 42", "type", "H");
            assertArrayEquals(new byte[]{0x41, 0x42}, receive(peer));
            // Type A reads decimal byte values: 65 stays 65 and 200 becomes the byte (byte) 200.
            command("SEND", "ip", "127.0.0.1", "port", peerPort, "message", "65 200", "type", "A");
            assertArrayEquals(new byte[]{65, (byte) 200}, receive(peer));

            // An incoming datagram is rebroadcast as RECEIVED with the message, the sender's port
            // and its IP.
            send(peer, bytes("back"), Integer.parseInt(port));
            Application app = RuntimeEnvironment.getApplication();
            waitFor(() -> "com.dorranix.udpmonitor.RECEIVED".equals(last(app).getAction()));
            assertEquals("back", last(app).getStringExtra("message"));
            assertEquals(peerPort, last(app).getStringExtra("port"));
            // endsWith allows a prefix before the address, such as the "/" of InetAddress text.
            assertTrue(last(app).getStringExtra("ip").endsWith("127.0.0.1"));
        }

        // STOP replies STOPED and clears readThread; a second STOP answers ALREADYSTOPED.
        assertEquals("com.dorranix.udpmonitor.STOPED", command("STOP").getAction());
        assertNull(ActivityMain.wifiAdmin.readThread);
        assertEquals("com.dorranix.udpmonitor.ALREADYSTOPED", command("STOP").getAction());
    }

    private static Intent last(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void intentsAreRefusedWhenOffAndAnswerTheirErrors() throws Exception {
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // With intents off, a command gets no reply and changes nothing: no listener is started.
        assertNull(command("START", "port", String.valueOf(freePort())));
        assertNull(ActivityMain.wifiAdmin.readThread);
        assertNull(command("SEND", "ip", "127.0.0.1", "port", "9", "message", "x"));

        ActivityMain.configAdmin.intentComunicaction = true;
        // A port that is not a number answers STARTERROR and echoes the port back.
        Intent reply = command("START", "port", "abc");
        assertEquals("com.dorranix.udpmonitor.STARTERROR", reply.getAction());
        assertEquals("abc", reply.getStringExtra("port"));
        // The leading space makes this hex message invalid. The response joins send_error and
        // message_error_hex with " - ".
        reply = command("SEND", "ip", "127.0.0.1", "port", "9", "message", " 41", "type", "H");
        assertEquals("com.dorranix.udpmonitor.SENTERROR", reply.getAction());
        assertEquals(a.getString(R.string.send_error) + " - " + a.getString(R.string.message_error_hex), reply.getStringExtra("response"));
    }
}
