/*
 * Runs at process start: creates the notification channel on API 26 and later, then registers a
 * BcReceiver for the START, STOP and SEND actions and connectivity changes. The receiver is
 * registered on the application context and is not unregistered in this class, so it stays active
 * while the process lives. The other static fields are only declared here. getVersion reads the
 * installed version name, with a fixed fallback.
 */
package com.dorranix.udpmonitor;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;

public class MainApp extends Application {
    /**
     * Notifications must be posted with this same id to use the channel created below.
     */
    public static String CHANNEL_ID = "notification_channel";
    public static BcReceiver bcReceiver;
    public static WifiAdmin wifiAdmin;
    public static ConfigAdmin configAdmin;
    public static PowerManager.WakeLock wl;

    @Override
    public void onCreate(){
        super.onCreate();

        createNotificationChannel();
        registerBcReceiver();
    }

    private void registerBcReceiver(){
        //Creamos el receptor de eventos de red
        bcReceiver = new BcReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorranix.udpmonitor.START");
        filter.addAction("com.dorranix.udpmonitor.STOP");
        filter.addAction("com.dorranix.udpmonitor.SEND");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(bcReceiver, filter);
    }

    public static String getVersion(Context context){
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),0).versionName;
        } catch (Exception e){
            // Returned when the package info lookup throws.
            return "1.0.1";
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels only exist on API 26+
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel that already exists with this id does not apply new importance
            // settings.
            notificationManager.createNotificationChannel(channel);
        }
    }
}
