/*
 * Base for the app's tests: it builds ActivityMain under Robolectric and offers helpers that send
 * and receive real UDP datagrams on the loopback address. Background threads post to the main
 * looper, so waitFor and idle run that looper so their work reaches the UI. After each test the
 * shared static wifiAdmin stops reading, so the next test can bind a port again.
 */
package com.dorranix.udpmonitor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorranix.udpmonitor.views.ActivityMain;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does (MainApp from the manifest, then ActivityMain) and talks to it
 * with real UDP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    protected ActivityMain startMain() {
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    protected static DatagramSocket socket() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only.
        DatagramSocket socket = new DatagramSocket(0, LOOPBACK);
        // With a 5-second timeout, a datagram that never comes makes receive throw
        // SocketTimeoutException instead of hanging the test.
        socket.setSoTimeout(5000);
        return socket;
    }

    protected static void send(DatagramSocket from, byte[] data, int port) throws Exception {
        from.send(new DatagramPacket(data, data.length, LOOPBACK, port));
    }

    protected static byte[] receive(DatagramSocket socket) throws Exception {
        // Room for 2048 bytes; a longer datagram would be cut to that size.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        // Copies only the received length, not the whole 2048-byte buffer.
        byte[] data = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), 0, data, 0, data.length);
        return data;
    }

    protected static int freePort() throws Exception {
        // The socket is closed on return, which frees the port for the app to bind.
        try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds, for background threads that post to it. */
    protected static void waitFor(BooleanSupplier condition) throws Exception {
        // The deadline is 5 seconds of real time, since the background threads run in real time.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Runs the tasks that background threads posted before checking the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails with the message once the deadline has passed; otherwise it sleeps 10 ms and
            // tries again.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Frees the listening port for the next test: the admins are static and outlive an activity. */
    @After
    public void stopListening() {
        if (ActivityMain.wifiAdmin != null) {
            ActivityMain.wifiAdmin.stopReadingThread();
        }
    }
}
