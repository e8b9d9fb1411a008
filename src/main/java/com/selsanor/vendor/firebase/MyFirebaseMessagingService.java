/*
 * Builds a tappable notification from the data payload of each push message. Missing keys read as
 * empty strings, so the Global fields set here are never null, and isOpenChat is true only when
 * chat is "1". The PendingIntent and the notification share one id taken from the clock, so each
 * message posts its own notification rather than replacing the last. isAppIsInBackground is a
 * separate static check of the running processes.
 */
package com.selsanor.vendor.firebase;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selsanor.vendor.R;
import com.selsanor.vendor.ReadNotificationViewController;
import com.selsanor.vendor.custom.Global;

import java.util.List;
import java.util.Map;

/**
 * Receives the push messages. The data keys title, message, static_code and chat ("1" for a chat
 * message) go into Global; job_id and controller go as extras to ReadNotificationViewController,
 * which the shown notification opens.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Channel id used for every notification; the channel's visible name is the app name.
     */
    private static final String CHANNEL_ID = "notifications";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Global.ShowLog("onMessageReceived-data = " + data);

        Global.notification_title = value(data, "title");
        Global.notification_message = value(data, "message");
        Global.notification_static_code = value(data, "static_code");
        Global.notification_chat = value(data, "chat");
        Global.isOpenChat = Global.notification_chat.equalsIgnoreCase("1");

        Intent intent = new Intent(this, ReadNotificationViewController.class);
        // If ReadNotificationViewController is already in the task, the screens above it are
        // closed instead of another copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("job_id", value(data, "job_id"));
        intent.putExtra("controller", value(data, "controller"));
        // A new request code per message keeps each notification's extras apart.
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        // FLAG_UPDATE_CURRENT puts this message's extras into a matching PendingIntent if one
        // exists. FLAG_IMMUTABLE is required when targeting Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 a notification shows only on a channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Auto-cancel removes the notification when it is tapped.
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(Global.notification_title)
                .setContentText(Global.notification_message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Passing the same id to notify makes each message a separate notification, while a
        // repeated id would replace the one shown.
        manager.notify(id, builder.build());
    }

    /**
     * Returns "" for a key absent from the payload, so callers can compare and display the value
     * without null checks.
     */
    private static String value(Map<String, String> data, String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }

    /**
     * True unless a process of this app is running in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and that case is treated as being in the
        // background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // A process counts only if it is in the foreground and lists this app's package
                // name.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null) {
                    for (String name : process.pkgList) {
                        if (name.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
