/*
 * Robolectric tests of the main screen that use real loopback UDP sockets. They cover starting and
 * stopping the listener, how arriving datagrams are shown, sending from the three editors,
 * validation of fields, the known-remotes dialog, sharing and copying, notifications while paused,
 * loss of connectivity, menu items, recreation and listening at launch. start() builds a set-up
 * ActivityMain and keeps its controller in main, so tests can pause, resume or recreate it. Tests
 * reach the shared state through the static ActivityMain.configAdmin and ActivityMain.wifiAdmin.
 * listen() types a free port and presses the receive button, and row() waits until the list has
 * bound a view at a position.
 */
package com.dorranix.udpmonitor.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;

import com.dorranix.udpmonitor.AppTest;
import com.dorranix.udpmonitor.MainApp;
import com.dorranix.udpmonitor.R;
import com.dorranix.udpmonitor.WifiAdmin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ActivityMainTest extends AppTest {

    /**
     * The controller of the latest start(), used for the lifecycle steps of pause, resume and
     * recreate.
     */
    private ActivityController<ActivityMain> main;

    private ActivityMain start() {
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        return main.get();
    }

    /**
     * Returns the port, so the test can send datagrams to it or check it.
     */
    private static int listen(ActivityMain a) throws Exception {
        int port = freePort();
        a.local_port.setText(String.valueOf(port));
        a.btn_receive.performClick();
        return port;
    }

    private static View row(ActivityMain a, int position) throws Exception {
        // Rows are bound only after layout, so the test waits for the view holder instead of
        // reading it at once.
        waitFor(() -> a.lst_messages.findViewHolderForAdapterPosition(position) != null);
        return a.lst_messages.findViewHolderForAdapterPosition(position).itemView;
    }

    private static byte[] bytes(String s) {
        // ISO-8859-1 keeps each char as one byte, so the expected bytes equal the typed text.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void startShowsLocalIpAndSavedPortsAndKeepsThemForTheNextStart() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMain a = start();

        // Starting the activity creates the notification channel, registers the app's broadcast
        // receiver, shows the local ip and writes both the config file and the remotes file.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(MainApp.CHANNEL_ID));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver == MainApp.bcReceiver));
        assertEquals(ActivityMain.wifiAdmin.getLocalIP().toString(), a.local_ip.getText().toString());
        assertTrue(a.getFileStreamPath("config.xml").exists());
        assertTrue(a.getFileStreamPath("knownRemotes.txt").exists());

        // No save is called here, yet the second start reads these values back. The "&" checks
        // that the character survives the saved file.
        a.local_port.setText("5005");
        a.remote_ip.setText("127.0.0.1&");
        a.remote_port.setText("6006");
        ActivityMain next = start();
        assertEquals("5005", next.local_port.getText().toString());
        assertEquals("127.0.0.1&", next.remote_ip.getText().toString());
        assertEquals("6006", next.remote_port.getText().toString());
    }

    @Test
    public void startButtonListensOnThePortAndStopFreesIt() throws Exception {
        ActivityMain a = start();
        int port = listen(a);
        // Listening shows the start_tst toast, turns the button into Stop and locks the port
        // field.
        assertEquals(a.getString(R.string.start_tst), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.stop), a.btn_receive.getText().toString());
        assertFalse(a.local_port.isEnabled());
        // Binding the same port must fail while the app listens. Reaching the throw means the port
        // was free.
        try {
            new DatagramSocket(port).close();
            throw new AssertionError("port " + port + " is not taken");
        } catch (BindException expected) {
        }

        a.btn_receive.performClick();
        assertEquals(a.getString(R.string.start), a.btn_receive.getText().toString());
        assertTrue(a.local_port.isEnabled());
        // After stopping, the port binds again and is released at once.
        new DatagramSocket(port).close();

        a.local_port.setText("");
        a.btn_receive.performClick();
        // An empty port is refused with a toast that joins start_error and port_local_empty with "
        // - ", and the button stays Start.
        assertEquals(a.getString(R.string.start_error) + " - " + a.getString(R.string.port_local_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.start), a.btn_receive.getText().toString());
    }

    @Test
    public void datagramsShowAsRowsInTheChosenLayoutAndFormat() throws Exception {
        ActivityMain a = start();
        int port = listen(a);
        try (DatagramSocket peer = socket()) {
            // The default chat layout shows the text, a header of the sender's ip and port, and a
            // direction image.
            send(peer, bytes("hi"), port);
            waitFor(() -> a.controller.msgList.size() == 1);
            View chat = row(a, 0);
            assertEquals("hi", text(chat, R.id.message));
            assertEquals("127.0.0.1:" + peer.getLocalPort(), text(chat, R.id.title));
            assertNotNull(chat.findViewById(R.id.img_dir));

            ActivityMain.configAdmin.includeMessageMeta = false;
            ActivityMain.configAdmin.showAsChat = false;
            ActivityMain.configAdmin.hex = true;
            // changeMesageView re-renders the rows already shown. In the flat layout "hi" becomes
            // "0x68 0x69" in hex and "104 105" in decimal.
            a.changeMesageView();
            assertEquals("0x68 0x69", text(row(a, 0), R.id.lbl_msg));
            ActivityMain.configAdmin.hex = false;
            ActivityMain.configAdmin.ascii = true;
            a.changeMesageView();
            assertEquals("104 105", text(row(a, 0), R.id.lbl_msg));

            ActivityMain.configAdmin.showAsChat = true;
            a.changeMesageView();
            // Back in chat layout with meta off, the header is hidden.
            assertEquals(View.GONE, row(a, 0).findViewById(R.id.title).getVisibility());

            ActivityMain.configAdmin.avoidIps = true;
            ActivityMain.configAdmin.avoidIps_list.add("127.0.0.1");
            // A datagram from an avoided ip is dropped. There is nothing to wait for, so the fixed
            // 300 ms sleep gives the read thread time before the count is checked.
            send(peer, bytes("ignored"), port);
            Thread.sleep(300);
            idle();
            assertEquals(1, a.controller.msgList.size());
        }
    }

    @Test
    public void messageLimitDropsTheOldestRows() throws Exception {
        ActivityMain a = start();
        // Limit indexes 0 to 3 map to no limit, 10, 20 and 50. Sixty messages "1" to "60" are fed
        // straight into onMessageArrived, and the oldest are dropped. With index 1, 10 are kept
        // and the first is "51" (61 - 10). With index 0, all 60 stay and the first is "1".
        int[] limits = {Integer.MAX_VALUE, 10, 20, 50};
        for (int limit = 0; limit < 4; limit++) {
            // Clearing between rounds keeps the previous round's rows out of the count.
            a.controller.msgList.clear();
            ActivityMain.configAdmin.msg_limit = limit;
            for (int i = 1; i <= 60; i++) {
                a.onMessageArrived("/127.0.0.1", "9", bytes(String.valueOf(i)));
            }
            idle();
            int kept = Math.min(60, limits[limit]);
            assertEquals(kept, a.messagesAdapter.getItemCount());
            assertEquals(String.valueOf(61 - kept), a.controller.getFormattedMessage(0));
        }
    }

    @Test
    public void sendPutsTheTextOnTheWireLogsItAndKeepsTheRemote() throws Exception {
        ActivityMain a = start();
        // With clearMsg set, the editor is emptied after a send.
        ActivityMain.configAdmin.clearMsg = true;
        try (DatagramSocket peer = socket()) {
            String port = String.valueOf(peer.getLocalPort());
            a.remote_ip.setText("127.0.0.1");
            a.remote_port.setText(port);
            a.message.setText("hello");
            a.btn_send.performClick();

            // The text arrives as raw bytes. The log gets one outgoing entry headed by the
            // remote's ip and port, and the remote is remembered as a known remote with no name, a
            // two-element array.
            assertArrayEquals(bytes("hello"), receive(peer));
            waitFor(() -> a.controller.msgList.size() == 1);
            assertTrue(a.controller.msgList.get(0).outgoing);
            assertEquals("127.0.0.1:" + port, a.controller.msgList.get(0).headder);
            assertEquals("", a.message.getText().toString());
            assertArrayEquals(new String[]{"127.0.0.1", port}, ActivityMain.configAdmin.knownRemotes.get(0));

            // A forced out port that can't be bound (held here, as a privileged port is on a
            // device) still sends; each send's replaced socket is closed.
            ActivityMain.configAdmin.forceOutPort = true;
            // The socket is kept before the send, so the test can see that the send replaced it
            // and closed the old one.
            DatagramSocket replaced = ActivityMain.wifiAdmin.speaker;
            a.message.setText("forced");
            a.btn_send.performClick();
            assertArrayEquals(bytes("forced"), receive(peer));
            waitFor(replaced::isClosed);
        }
        // forceOutPort is still on, and each datagram's source port must equal its destination
        // port. The peer allows a second socket on its port by setting address reuse before
        // binding.
        try (DatagramSocket peer = new DatagramSocket(null)) {
            peer.setReuseAddress(true);
            peer.bind(new InetSocketAddress(LOOPBACK, 0));
            peer.setSoTimeout(5000);
            a.remote_port.setText(String.valueOf(peer.getLocalPort()));
            for (String text : new String[]{"one", "two"}) {
                DatagramSocket replaced = ActivityMain.wifiAdmin.speaker;
                a.message.setText(text);
                a.btn_send.performClick();
                DatagramPacket packet = new DatagramPacket(new byte[16], 16);
                peer.receive(packet);
                assertEquals(peer.getLocalPort(), packet.getPort());
                waitFor(replaced::isClosed);
            }
        }
    }

    @Test
    public void sendReadsHexAndDecimalInTheirOwnEditors() throws Exception {
        ActivityMain a = start();
        try (DatagramSocket peer = socket()) {
            a.remote_ip.setText("127.0.0.1");
            a.remote_port.setText(String.valueOf(peer.getLocalPort()));

            // Hex send mode swaps the editors, showing the hex one and hiding the text one.
            ActivityMain.configAdmin.hex_send = true;
            a.checkSendMsgType();
            assertEquals(View.VISIBLE, a.message_hex.getVisibility());
            assertEquals(View.GONE, a.message.getVisibility());
            a.message_hex.setText("0x41 4a2");
            a.btn_send.performClick();
            assertArrayEquals(new byte[]{0x41, 0x4a}, receive(peer));

            ActivityMain.configAdmin.hex_send = false;
            // Decimal send mode relabels the editor. 255 is sent as byte 0xff, and 300 wraps to
            // 44.
            ActivityMain.configAdmin.ascii_send = true;
            a.checkSendMsgType();
            assertEquals(a.getString(R.string.txt_ascii), a.send_msg_lbl.getText().toString());
            a.message_ascii.setText("65 255 300");
            a.btn_send.performClick();
            assertArrayEquals(new byte[]{65, (byte) 255, 44}, receive(peer));
        }
    }

    @Test
    public void sendRefusesEachBadFieldAndSendsNothing() throws Exception {
        ActivityMain a = start();
        try (DatagramSocket peer = socket()) {
            // A short timeout lets the final receive fail quickly when nothing was sent.
            peer.setSoTimeout(300);
            a.remote_ip.setText("127.0.0.1");
            a.remote_port.setText("0");
            a.message.setText("x");
            a.btn_send.performClick();
            // Port 0 is refused with port_error on the port field.
            assertEquals(a.getString(R.string.port_error), a.remote_port.getError().toString());

            a.remote_port.setText(String.valueOf(peer.getLocalPort()));
            a.remote_ip.setText("[::1");
            a.btn_send.performClick();
            // Fixing the port clears its error before the malformed IPv6 address is flagged.
            assertNull(a.remote_port.getError());
            assertEquals(a.getString(R.string.ip_error), a.remote_ip.getError().toString());

            a.remote_ip.setText("127.0.0.1");
            ActivityMain.configAdmin.hex_send = true;
            a.checkSendMsgType();
            a.message_hex.setText(" 41");
            a.btn_send.performClick();
            // A hex message with a leading space is refused.
            assertEquals(a.getString(R.string.message_error_hex), a.message_hex.getError().toString());

            // An empty message sends nothing, logs nothing and records no known remote, which the
            // timed-out receive below confirms.
            a.message_hex.setText("");
            a.btn_send.performClick();
            idle();
            assertEquals(0, a.controller.msgList.size());
            assertTrue(ActivityMain.configAdmin.knownRemotes.isEmpty());
            try {
                receive(peer);
                throw new AssertionError("a refused message was sent");
            } catch (java.net.SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void knownRemotesArePickedNamedAndDeleted() throws Exception {
        ActivityMain a = start();
        a.btn_remote.performClick();
        // With no known remotes, the button only shows a toast.
        assertEquals(a.getString(R.string.remote_empty), ShadowToast.getTextOfLatestToast());

        ActivityMain.configAdmin.addKnownRemote("127.0.0.1", "5001");
        ActivityMain.configAdmin.addKnownRemote("127.0.0.2", "5002");
        a.btn_remote.performClick();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RecyclerView rows = list.findViewById(R.id.lst_remotes);
        waitFor(() -> rows.getChildCount() == 2);
        rows.getChildAt(1).findViewById(R.id.btn_edit).performClick();

        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((android.widget.EditText) edit.findViewById(R.id.fld_port)).setText("0");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.port_error), ((android.widget.EditText) edit.findViewById(R.id.fld_port)).getError().toString());
        ((android.widget.EditText) edit.findViewById(R.id.fld_port)).setText("5003");
        ((android.widget.EditText) edit.findViewById(R.id.fld_name)).setText("lab");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The named remote moves to row 0, since named entries come first.
        waitFor(() -> ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.lbl_name)) != null);
        assertEquals("lab", text(rows.getChildAt(0), R.id.lbl_name));
        // The file is rewritten at once. Each line is ip:port, followed by :name when the entry
        // has one.
        assertEquals("127.0.0.2:5003:lab\n127.0.0.1:5001", new String(java.nio.file.Files.readAllBytes(a.getFileStreamPath("knownRemotes.txt").toPath())));

        // Tapping a row fills the remote fields and closes the dialog.
        rows.getChildAt(0).findViewById(R.id.lay_item).performClick();
        assertEquals("127.0.0.2", a.remote_ip.getText().toString());
        assertEquals("5003", a.remote_port.getText().toString());
        assertFalse(list.isShowing());
        idle();

        a.btn_remote.performClick();
        RecyclerView again = ShadowAlertDialog.getLatestDialog().findViewById(R.id.lst_remotes);
        waitFor(() -> again.getChildCount() == 2);
        again.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        // Deleting updates both the list and the file at once.
        assertEquals(1, ActivityMain.configAdmin.knownRemotes.size());
        assertEquals("127.0.0.1:5001", new String(java.nio.file.Files.readAllBytes(a.getFileStreamPath("knownRemotes.txt").toPath())));
        // The row that moved up acts on its new position.
        waitFor(() -> again.findViewHolderForAdapterPosition(0) != null && again.getChildCount() == 1);
        again.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lay_item).performClick();
        assertEquals("127.0.0.1", a.remote_ip.getText().toString());
        assertEquals("5001", a.remote_port.getText().toString());
    }

    @Test
    public void shareOpensTheChooserAndCopyFillsTheClipboard() throws Exception {
        ActivityMain a = start();
        // The third argument marks the entry as outgoing, so "two" is the outgoing message.
        a.controller.pushMessage(bytes("one"), "127.0.0.1:5000", false);
        a.controller.pushMessage(bytes("two"), "127.0.0.1:5000", true);
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "other.app";
        sharer.activityInfo.name = "Sharer";
        // A registered ACTION_SEND handler for text/plain lets the chooser find a target.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);

        shadowOf(a).clickMenuItem(R.id.action_share);
        View dialog = ShadowAlertDialog.getLatestDialog().findViewById(R.id.lbl_share_title).getRootView();
        assertEquals(a.getString(R.string.share_messages_title), text(dialog, R.id.lbl_share_title));
        // Share wraps a text intent in a chooser. Its EXTRA_TEXT joins all messages with newlines
        // and without meta.
        dialog.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("one\ntwo", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // A long click on one row opens the dialog for a single message.
        row(a, 1).performLongClick();
        dialog = ShadowAlertDialog.getLatestDialog().findViewById(R.id.lbl_share_title).getRootView();
        assertEquals(a.getString(R.string.share_message_title), text(dialog, R.id.lbl_share_title));
        ((Switch) dialog.findViewById(R.id.chk_include_meta)).setChecked(true);
        dialog.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // With meta on, the copied text is the date, " /local --> ", the remote, a newline and the
        // message. The switch's state is stored in the config.
        assertEquals(a.controller.msgList.get(1).fecha + " /local --> 127.0.0.1:5000\ntwo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ActivityMain.configAdmin.shareMessagesWithMeta);
    }

    @Test
    public void clearEmptiesTheList() throws Exception {
        ActivityMain a = start();
        a.controller.pushMessage(bytes("one"), "127.0.0.1:5000", false);
        waitFor(() -> a.messagesAdapter.getItemCount() == 1);
        // The clear menu item empties the adapter without waiting.
        shadowOf(a).clickMenuItem(R.id.action_clear);
        assertEquals(0, a.messagesAdapter.getItemCount());
    }

    @Test
    public void datagramsWhilePausedNotifyUntilResume() throws Exception {
        ActivityMain a = start();
        int port = listen(a);
        NotificationManager notifications = a.getSystemService(NotificationManager.class);
        // Datagrams that arrive while paused go to a notification instead.
        main.pause();
        try (DatagramSocket peer = socket()) {
            send(peer, bytes("one"), port);
            waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            // The first datagram's notification is titled with notif_title and the sender's ip.
            assertEquals(a.getString(R.string.notif_title) + " 127.0.0.1", notification.extras.getString(Notification.EXTRA_TITLE));
            send(peer, bytes("two"), port);
            waitFor(() -> a.controller.notifMsgs.size() == 2);
            notification = shadowOf(notifications).getAllNotifications().get(0);
            // A second datagram updates the same single notification, whose title now counts the
            // pending messages.
            assertEquals("2 " + a.getString(R.string.notif_content), notification.extras.getString(Notification.EXTRA_TITLE));
        }
        main.resume();
        // Resuming removes the notification.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void losingTheConnectionStopsListeningAndDisablesTheControls() throws Exception {
        ActivityMain a = start();
        // The machine's interfaces are real: this stands in for a device that has none.
        final InetAddress[] localIp = {null};
        // The returned address sits in an array cell, so the test can change it later. Null stands
        // for a device with no interface.
        ActivityMain.wifiAdmin = new WifiAdmin(a) {
            @Override
            public InetAddress getLocalIP() {
                return localIp[0];
            }
        };
        listen(a);
        ConnectivityManager connectivity = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // A connectivity broadcast with no active network stops listening, clears the read thread,
        // shows no_conn and disables the controls.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(a.getString(R.string.no_conn), a.local_ip.getText().toString());
        assertNull(ActivityMain.wifiAdmin.readThread);
        assertFalse(a.btn_receive.isEnabled());
        assertFalse(a.local_port.isEnabled());

        localIp[0] = LOOPBACK;
        // A connected Wi-Fi network and a loopback address restore the ip label and re-enable the
        // controls.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(LOOPBACK.toString(), a.local_ip.getText().toString());
        assertTrue(a.btn_receive.isEnabled());
        assertTrue(a.local_port.isEnabled());
    }

    @Test
    public void aboutShowsTheVersion() {
        ActivityMain a = start();
        shadowOf(a).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(a).getNextStartedActivity();
        ActivityAbout screen = Robolectric.buildActivity(ActivityAbout.class, about).setup().get();
        // The version label reads "UDP Monitor 1.0.1".
        assertEquals("UDP Monitor 1.0.1", text(screen.getWindow().getDecorView(), R.id.lbl_version));
    }

    @Test
    public void supportAndRateOpenTheStorePage() {
        ActivityMain a = start();
        String page = "http://play.google.com/store/apps/details?id=com.dorranix.udpmonitor";
        // Rate opens the store page directly.
        shadowOf(a).clickMenuItem(R.id.action_rate);
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(page, rate.getDataString());

        shadowOf(a).clickMenuItem(R.id.action_suport);
        AlertDialog support = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.support_desc), shadowOf(support).getMessage().toString());
        // Support first shows a dialog, and only its positive button opens the same page.
        support.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(page, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void recreationKeepsTheMessageTheRowsAndTheAddresses() throws Exception {
        ActivityMain a = start();
        a.controller.pushMessage(bytes("kept"), "127.0.0.1:5000", false);
        waitFor(() -> a.messagesAdapter.getItemCount() == 1);
        a.message.setText("typed");
        a.local_port.setText("5005");
        a.remote_ip.setText("127.0.0.3");
        a.remote_port.setText("6006");

        // Recreation makes a new instance, and the static Padre then points to it.
        ActivityMain b = main.recreate().get();
        assertTrue(b != a && ActivityMain.Padre == b);
        // The typed message, the rows, both ports held in the view model, the remote ip and the
        // local ip label all survive.
        assertEquals("typed", b.message.getText().toString());
        assertEquals("kept", text(row(b, 0), R.id.message));
        assertEquals("5005", b.viewModel.getLocal_port());
        assertEquals("127.0.0.3", b.remote_ip.getText().toString());
        assertEquals("6006", b.viewModel.getRemote_port());
        assertEquals(a.local_ip.getText().toString(), b.local_ip.getText().toString());
    }

    @Test
    public void startUpReceiveListensAtLaunch() throws Exception {
        ActivityMain a = start();
        int port = freePort();
        a.local_port.setText(String.valueOf(port));
        ActivityMain.configAdmin.startUpReceive = true;
        // startUpReceive is saved together with the typed port, so the next start reads both.
        ActivityMain.configAdmin.saveConfiguration();

        ActivityMain next = start();
        // The new activity listens on that port at launch, and its button shows Stop.
        assertTrue(ActivityMain.wifiAdmin.readThread.isAlive());
        assertEquals(port, ActivityMain.wifiAdmin.listener.getLocalPort());
        assertEquals(next.getString(R.string.stop), next.btn_receive.getText().toString());
    }

    @Test
    public void closeFinishesAndBackOnlyHides() {
        ActivityMain a = start();
        // Back moves the task to the background without finishing, while the close menu item
        // finishes the activity.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
        shadowOf(a).clickMenuItem(R.id.action_close);
        assertTrue(a.isFinishing());
    }
}
