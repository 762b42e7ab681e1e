package com.brinorio.android.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.brinorio.android.Env;
import com.brinorio.log.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Google Cloud Messaging intent service. Syncs when a push notification is received.
 */
public class GcmIntentService extends IntentService {

    Logger log = Logger.get("GcmIntentService");

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Checking isEmpty() unparcels the extras, so they must be read before filtering on
        // message type.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // A null or unrecognised message type falls through every branch and the message is
        // ignored.
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Any message types that are not recognized are ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                log.error("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                log.error("Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                String type = extras.getString("type");
                // Messages without a type are ignored
                if (type == null) {
                    // The DEFAULT fallback matches neither branch below, so untyped messages
                    // trigger no sync.
                    type = "DEFAULT";
                }
                // PUSH_OBJECT queues an incremental sync; APP_UPDATE queues a full sync. Both only
                // enqueue work for the sync service.
                if (type.equals("PUSH_OBJECT")) {
                    // Incrementally sync based on message
                    Env.getSyncInterface(this).incrementalSync();
                } else if (type.equals("APP_UPDATE")) {
                    Env.getSyncInterface(this).fullSync();
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

}
