/*
 * Ties the main screen to the shared wifiAdmin and configAdmin objects held by ActivityMain. It
 * starts and stops the reading thread together with a partial wake lock kept in MainApp.wl, and it
 * answers broadcast commands for the same actions. Each received buffer is filtered by sender,
 * logged into the bounded msgList on the UI thread, and may then raise a notification, trigger
 * auto-responses and be rebroadcast. msgList feeds view.messagesAdapter and the share text
 * builders. Stopping releases MainApp.wl, so it relies on an earlier successful start having
 * acquired that lock.
 */
package com.dorranix.udpmonitor.controllers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dorranix.udpmonitor.MainApp;
import com.dorranix.udpmonitor.R;
import com.dorranix.udpmonitor.models.Message;
import com.dorranix.udpmonitor.utils.ByteUtils;
import com.dorranix.udpmonitor.views.ActivityMain;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainController {
    ActivityMain view;
    public PowerManager pm;

    /**
     * Set to false by the screen when it leaves the foreground; pushNotification posts nothing
     * while this is true.
     */
    public boolean isActivityInForeground = true;

    /**
     * One "sender: content" line per message notified since the last cancelNotificacions; its size
     * drives the notification title and inbox lines.
     */
    public ArrayList<String> notifMsgs = new ArrayList<>();

    /**
     * Log backing the message list, oldest entry first; it is only changed inside pushMessage's
     * UI-thread runnable.
     */
    public ArrayList<Message> msgList = new ArrayList<>();

    public MainController(ActivityMain view) {
        this.view = view;

        pm = (PowerManager) this.view.getSystemService(Context.POWER_SERVICE);

    }

    /**
     * Clearing notifMsgs here means the next notification starts again with a single-sender title
     * instead of a running count.
     */
    public void cancelNotificacions(){
        NotificationManager notificationManager = (NotificationManager) this.view.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        notifMsgs.clear();
    }

    /**
     * The on/off button decides what to do from whether readThread exists and is alive, not from
     * any stored flag.
     */
    public void receiveToogle(){
        //button start, stop listening
        if(ActivityMain.wifiAdmin.readThread != null && ActivityMain.wifiAdmin.readThread.isAlive()) {

            // The thread is stopped before the wake lock is released.
            ActivityMain.wifiAdmin.stopReadingThread();
            MainApp.wl.release();
            this.view.showToast(this.view.getResources().getString(R.string.stop_tst), Toast.LENGTH_SHORT);
        } else {
            //start listening
            String startError = ActivityMain.wifiAdmin.startReadingThread();
            // An empty string from startReadingThread means the start worked; any other text is
            // appended to the error toast.
            if (startError.equals("")) {
                this.view.showToast(this.view.getResources().getString(R.string.start_tst), Toast.LENGTH_SHORT);
                // A new lock is created on each start and stored in the static MainApp.wl, so the
                // next stop releases the lock taken by the latest start.
                MainApp.wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tag");
                MainApp.wl.acquire();
            } else {
                this.view.showToast(this.view.getResources().getString(R.string.start_error) + " - " + startError, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * createSendPaq reads wifiAdmin.remoteHost after defineAddress has been given the host under
     * that same name, so these two calls must keep this order.
     */
    public void sendMessage(byte[] msg, String host, int port){
        ActivityMain.wifiAdmin.defineAddress("remoteHost", host);
        ActivityMain.wifiAdmin.createSendPaq(msg, ActivityMain.wifiAdmin.remoteHost, port);
    }

    /**
     * Timestamps the entry now, using the pattern from the date_format resource and the default
     * locale, then hands it to the UI-thread overload.
     */
    public void pushMessage(byte[] msg, String headder, boolean outgoing){
        Date currentTime = Calendar.getInstance().getTime();

        pushMessage(msg, headder, new SimpleDateFormat(view.getString(R.string.date_format)).format(currentTime), outgoing);

    }

    /**
     * All list changes run on the UI thread so the adapter is never notified while the list is
     * changed from the reading thread.
     */
    private void pushMessage(final byte[] msg, final String headder, final String fecha, final boolean outgoing){
        view.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgList.add(new Message(msg, headder, fecha, outgoing));

                // msg_limit selects the cap: 0 means no cap, 1 gives 10, 2 gives 20, and any other
                // value gives 50.
                int msgnum = 50;
                if (ActivityMain.configAdmin.msg_limit == 0) msgnum = Integer.MAX_VALUE;
                else if (ActivityMain.configAdmin.msg_limit == 1) msgnum = 10;
                else if (ActivityMain.configAdmin.msg_limit == 2) msgnum = 20;

                // Example: with msg_limit 1 and 10 entries, adding one makes 11, and index 0 is
                // removed until 10 remain, so the oldest entries go first.
                while(msgList.size() > msgnum)
                    msgList.remove(0);

                view.messagesAdapter.notifyData();
                // Scrolling to getItemCount keeps the newest entry in view when moveDown is on.
                if (ActivityMain.configAdmin.moveDown) {
                    view.lst_messages.smoothScrollToPosition(view.messagesAdapter.getItemCount());
                }
            }
        });

    }

    /**
     * Slashes are stripped from the address before every list lookup, so the avoid lists must hold
     * bare addresses.
     */
    public void receiveMessage(String address, String port, byte[] buffer) {

        if (ActivityMain.configAdmin.avoidIps) {
            if (ActivityMain.configAdmin.avoidIps_list.contains(address.replace("/", ""))) {
                return;
            }
        }

        // The header has the form "host:port" and matches the meta line built by
        // getStringMessageMeta.
        String addressPort = address.replace("/", "");
        addressPort += ":" + port;

        pushMessage(buffer, addressPort, false);

        // pushNotification also checks isActivityInForeground, so this setting alone does not make
        // a notification appear.
        if (ActivityMain.configAdmin.showNotifications) {
            pushNotification(address, port, buffer);
        }

        //send autorespond (only ips that not are in ips skip list -coming from!!-)
        if (ActivityMain.configAdmin.autoResp) {
            // Skipped senders get no auto-response; the broadcast below still goes out.
            boolean skipSender = false;
            if (ActivityMain.configAdmin.autoRespAvoidIps) {
                if (ActivityMain.configAdmin.autoRespAvoidIps_list.contains(address.replace("/", ""))) {
                    skipSender = true;
                }
            }
            //check if message matches trigger
            //we check all triggers and send every message to that match
            for (int i = 0; !skipSender && i < ActivityMain.configAdmin.autoResp_list.size(); i++) {
                // Every matching trigger sends its reply, so one incoming buffer can produce
                // several outgoing messages.
                if (ActivityMain.configAdmin.autoResp_list.get(i).isTrigered(buffer)) {
                    byte[] buffer2 = ActivityMain.configAdmin.autoResp_list.get(i).getMsgInBytes();

                    // The reply goes back to the sender's address on the port stored in the
                    // trigger; a non-numeric port string makes Integer.parseInt throw
                    // NumberFormatException.
                    sendMessage(buffer2, address.replace("/", ""), Integer.parseInt(ActivityMain.configAdmin.autoResp_list.get(i).port));

                    buffer2 = ActivityMain.configAdmin.autoResp_list.get(i).getMsgInBytes();
                    String addressLcl = address.replace("/", "");
                    // Each reply is logged as outgoing, with the autoresponse label after
                    // "host:port".
                    pushMessage(buffer2, addressLcl + ":" + ActivityMain.configAdmin.autoResp_list.get(i).port + " " + this.view.getResources().getString(R.string.autoresponse), true);
                }
            }
        }

        // Both switches must be on for the broadcast; its "ip" extra carries the address
        // unstripped, unlike the header above.
        if (ActivityMain.configAdmin.intentComunicaction) {
            if (ActivityMain.configAdmin.resendIntent) {
                Intent intent = new Intent();
                intent.setAction("com.dorranix.udpmonitor.RECEIVED");
                intent.putExtra("ip", address);
                intent.putExtra("port", port);
                intent.putExtra("message", byteToMsg(buffer));
                this.view.sendBroadcast(intent);
            }
        }
    }

    public void pushNotification(String address, String port, byte[] buffer){
        // Each background message is added to notifMsgs and the whole notification is rebuilt from
        // that list.
        if (isActivityInForeground == false) {
            String from = address.replace("/", "");
            String content = byteToMsg(buffer);
            notifMsgs.add(from + ": " + content);

            String title;
            // Example: after three background messages the title becomes "3 " plus notif_content
            // and the inbox shows all three lines; with one message it names the sender and shows
            // only the content.
            if (notifMsgs.size() == 1) {
                title = view.getResources().getString(R.string.notif_title) + " " + from;
            } else {
                title = notifMsgs.size() + " " + view.getResources().getString(R.string.notif_content);
            }

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(title);
            if (notifMsgs.size() == 1) {
                inboxStyle.addLine(content);
            } else {
                for (int l = 0; l < notifMsgs.size(); l++) {
                    inboxStyle.addLine(notifMsgs.get(l));
                }
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(view, MainApp.CHANNEL_ID)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setStyle(inboxStyle);

            Intent intent = new Intent(view, ActivityMain.class);

            PendingIntent pi;

            // FLAG_IMMUTABLE is added only on API 23 and above; older versions get
            // FLAG_UPDATE_CURRENT alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pi = PendingIntent.getActivity(view, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pi = PendingIntent.getActivity(view, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            builder.setContentIntent(pi);

            NotificationManager notificationManager = (NotificationManager) this.view.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 0 is always used, so each call replaces the previous notification instead of
            // adding another.
            notificationManager.notify(0, builder.build());

        }
    }

    /**
     * Decodes with the display settings hex and ascii, then trims surrounding whitespace.
     */
    public String byteToMsg(byte[] buffer){
        return ByteUtils.byteToMsg(buffer, ActivityMain.configAdmin.hex, ActivityMain.configAdmin.ascii).trim();
    }

    /**
     * Encodes with the sending settings hex_send and ascii_send, which are separate from the
     * display settings.
     */
    public byte[] msgToByte(String msg){
        return ByteUtils.msgToByte(msg, ActivityMain.configAdmin.hex_send, ActivityMain.configAdmin.ascii_send);
    }

    /**
     * Does the same work as the toggle's start branch on the UI thread, then reports the outcome
     * as an ALREADYSTARTED, STARTED or STARTERROR broadcast with "response" and "port" extras.
     */
    public void startByIntent(){
        view.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(ActivityMain.wifiAdmin.readThread != null &&  ActivityMain.wifiAdmin.readThread.isAlive()) {
                    Intent intent = new Intent();
                    intent.setAction("com.dorranix.udpmonitor.ALREADYSTARTED");
                    intent.putExtra("response", view.getResources().getString(R.string.start_tst_already));
                    intent.putExtra("port", view.viewModel.getLocal_port());
                    view.sendBroadcast(intent);
                } else {
                    String startError = ActivityMain.wifiAdmin.startReadingThread();
                    if (startError.equals("")) {
                        view.showToast(view.getResources().getString(R.string.start_tst), Toast.LENGTH_SHORT);
                        MainApp.wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tag");
                        MainApp.wl.acquire();

                        Intent intent = new Intent();
                        intent.setAction("com.dorranix.udpmonitor.STARTED");
                        intent.putExtra("response", "");
                        intent.putExtra("port", view.viewModel.getLocal_port());
                        view.sendBroadcast(intent);
                    } else {
                        view.showToast(view.getResources().getString(R.string.start_error) + " - " + startError, Toast.LENGTH_SHORT);

                        Intent intent = new Intent();
                        intent.setAction("com.dorranix.udpmonitor.STARTERROR");
                        intent.putExtra("response", view.getResources().getString(R.string.start_error) + " - " + startError);
                        intent.putExtra("port", view.viewModel.getLocal_port());
                        view.sendBroadcast(intent);
                    }
                }
            }
        });
    }

    /**
     * Mirrors the toggle's stop branch and reports STOPED or ALREADYSTOPED; these broadcasts carry
     * no port extra.
     */
    public void stopByIntent(){
        view.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(ActivityMain.wifiAdmin.readThread != null &&  ActivityMain.wifiAdmin.readThread.isAlive()) {
                    ActivityMain.wifiAdmin.stopReadingThread();
                    MainApp.wl.release();
                    view.showToast(view.getResources().getString(R.string.stop_tst),  Toast.LENGTH_SHORT);

                    Intent intent = new Intent();
                    intent.setAction("com.dorranix.udpmonitor.STOPED");
                    intent.putExtra("response", view.getResources().getString(R.string.stop_tst));
                    view.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.dorranix.udpmonitor.ALREADYSTOPED");
                    intent.putExtra("response", view.getResources().getString(R.string.stop_tst_already));
                    view.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Any negative position means the whole log; otherwise position must be a valid index into
     * msgList.
     */
    public String getShareMessages(int position, boolean meta) {
        if (position < 0) {
            return getStringAllMessages(meta);
        } else {
            return getStringMessage(position, meta);
        }
    }

    /**
     * Entries are joined with single newlines, with none before the first entry; an empty log
     * gives an empty string.
     */
    private String getStringAllMessages(boolean meta) {
        String ret = "";
        for (int l = 0; l < msgList.size(); l++) {
            ret += (ret.length() > 0 ? "\n" : "") + getStringMessage(l, meta);
        }
        return ret;
    }

    /**
     * With meta on, each entry gets a header line in the form "date /local --> host:port" above
     * its decoded content.
     */
    private String getStringMessage(int position, boolean meta) {
        String ret = "";
        ret += meta ? getStringMessageMeta(position) + "\n" : "";
        ret += getFormattedMessage(position);
        return ret;
    }

    /**
     * The arrow is "-->" for outgoing entries and "<--" for received ones.
     */
    public String getStringMessageMeta(int position){
        return msgList.get(position).fecha + " /local "  + (msgList.get(position).outgoing ? "-->" : "<--") + " " + msgList.get(position).headder;
    }

    public String getFormattedMessage(int position){
        return byteToMsg(msgList.get(position).msg);
    }
}
