/*
 * Receives Firebase Cloud Messaging messages and only logs each message's data map and message
 * type; nothing is shown to the user and the payload is not passed on.
 */
package com.drasalio.friendsfirst.parse;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseReceiver extends FirebaseMessagingService {
    private String TAG = FirebaseReceiver.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "ParsePushService: Message Recived " + remoteMessage.getData() + " " + remoteMessage.getMessageType());
    }
}
