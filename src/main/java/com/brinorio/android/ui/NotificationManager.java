/*
 * Posts, cancels and clears status bar notifications through the platform notification service.
 * Each one is keyed by the object's id string as tag with id 0, so a second post for the same
 * object replaces the first, and cancelNotification removes just that one. performNotification
 * builds an intent to MainActivity that carries a boolean extra, and triggeredByNotification reads
 * that extra back from the intent the activity receives. On Android O and later a channel is
 * registered before each post; older versions build without a channel.
 */
package com.brinorio.android.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.android.MainActivity;
import com.brinorio.android.R;
import com.brinorio.data.Item;
import com.brinorio.data.NotificationConfiguration;

/**
 * Status bar notifications for objects that an application's notify-user configuration picks
 * out, one per object. Tapping one opens MainActivity, which can tell it was opened so.
 */
public class NotificationManager {
    /**
     * Marks intents built here. triggeredByNotification defaults it to false, so any other intent,
     * or a null one, reads as not opened from a notification.
     */
    private static final String EXTRA_NOTIFICATION = "com.brinorio.android.ui.NotificationManager.NOTIFICATION";
    private static final String CHANNEL = "objects";
    private final Context context;

    private NotificationManager(Context context) {
        this.context = context;
    }

    public static NotificationManager get(Context context) {
        // Only the application context is kept, so an instance holds no reference to the activity
        // that asked for it.
        return new NotificationManager(context.getApplicationContext());
    }

    public static boolean triggeredByNotification(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_NOTIFICATION, false);
    }

    private android.app.NotificationManager system() {
        return (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posts the configured message for the object, then marks the object as received.
     */
    public void performNotification(NotificationConfiguration config, Item item) throws ScriptError {
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TOP
        // brings an existing MainActivity to the front instead of stacking another.
        Intent intent = new Intent(context, MainActivity.class).putExtra(EXTRA_NOTIFICATION, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent
        // whose extras are refreshed. IMMUTABLE keeps the intent from being altered when it is
        // sent.
        PendingIntent open = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so repeating this on
            // every post is harmless.
            system().createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name),
                    android.app.NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        Notification notification = builder.setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(context.getString(R.string.app_name)).setContentText(config.getMessage(item))
                .setContentIntent(open).setAutoCancel(true).build();
        system().notify(item.getId().toString(), 0, notification);
        // This is reached only after notify returns. If getMessage throws ScriptError, nothing is
        // posted and the received time is not updated.
        config.updateReceivedAt(item);
    }

    public void cancelNotification(UUID objectId) {
        system().cancel(objectId.toString(), 0);
    }

    public void clearNotifications() {
        system().cancelAll();
    }
}
