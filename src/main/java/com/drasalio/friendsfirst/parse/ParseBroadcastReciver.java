/*
 * Push receiver built on Parse's push broadcast receiver. Each broadcast is first handled by the
 * base class. When the push payload has type chat, a LoadMessages broadcast is then sent so that
 * open screens can reload. Before Parse's default notification is shown, a foreground check runs,
 * and the notification is posted only while the app has no foreground process. sendNotification
 * posts its own grouped chat notification that opens Chatting and adds a summary once more than
 * one is active. It needs the context stored by an earlier onReceive on the same instance.
 */
package com.drasalio.friendsfirst.parse;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.drasalio.friendsfirst.Chatting;
import com.drasalio.friendsfirst.R;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ParseBroadcastReciver extends ParsePushBroadcastReceiver {

    /**
     * Stored by onReceive and read by sendNotification and getNotificationManagerService, so
     * onReceive must run on this instance before either of them.
     */
    private Context context;
    private String TAG = "ParseBroadcastReciver";
    private Bundle data;
    private NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the broadcast by its action to onPushReceive, onPushOpen or
        // onPushDismiss, so the chat check below runs after that handling.
        super.onReceive(context, intent);
        this.context = context;
        Log.d(TAG, "onReceive: " + intent.getExtras());
        data = intent.getExtras();
        if (data != null) {
            // optString returns an empty string for a missing type, so equals never sees null.
            if (getPushData(intent) != null && getPushData(intent).optString("type").equals("chat")) {
                // Any receiver registered for the action LoadMessages gets the extra
                // data=MessageReceived.
                Intent broadCastintent = new Intent("LoadMessages");
                broadCastintent.putExtra("data","MessageReceived");
                context.sendBroadcast(broadCastintent);
            }
        }
    }

    @Override
    public IBinder peekService(Context myContext, Intent service) {
        Log.d(TAG, "peekService: ");
        return super.peekService(myContext, service);
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        Log.d(TAG, "onPushReceive: ");
        boolean foregroud = false;
        try {
            // get() blocks this thread until the pool thread returns its answer, so the check runs
            // effectively synchronously.
            foregroud = new ForegroundCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context).get();
            if (!foregroud) {
                super.onPushReceive(context, intent);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        Log.d(TAG, "onPushDismiss: ");
        super.onPushDismiss(context, intent);
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        Log.d(TAG, "onPushOpen: ");
        // After the base class handles the open, every notification this app has posted is
        // removed, including the stack summary.
        super.onPushOpen(context, intent);
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    @Override
    protected Class<? extends Activity> getActivity(Context context, Intent intent) {
        return super.getActivity(context, intent);
    }

    @Override
    protected int getSmallIconId(Context context, Intent intent) {
        return super.getSmallIconId(context, intent);
    }

    @Override
    protected Bitmap getLargeIcon(Context context, Intent intent) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.notification);
    }

    @Override
    protected android.support.v4.app.NotificationCompat.Builder getNotification(Context context, Intent intent) {
        return super.getNotification(context, intent);
    }

    /**
     * Posts a chat notification from a record whose user pointer holds the sender, whose name is
     * read, and whose content field holds the text. It then adds a stack summary if needed and
     * plays the default notification sound.
     */
    public void sendNotification(ParseObject notification) {
        MatchboxUser user = (MatchboxUser) notification.getParseUser("user");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
        builder.setContentTitle(user.getName());
        builder.setContentText(notification.getString("content"));
        builder.setGroup("com.matchbox.android");
        builder.setSmallIcon(R.drawable.notification);

        Intent notificationIntent = new Intent(context, Chatting.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent that carries no chat-specific data.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        Notification builtNotification = builder.build();
        // The id is the current time in whole seconds, so two calls within the same second share a
        // tag and id, and the second replaces the first.
        getNotificationManagerService().notify("com.matchbox.android", (int) (System.currentTimeMillis() / 1000L), builtNotification);

        sendStackNotificationIfNeeded(notification);

        Uri notificationTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(this.context, notificationTone);
        r.play();
    }

    protected NotificationManager getNotificationManagerService() {
        if (mNotificationManager == null)
            mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        return mNotificationManager;
    }

    private void sendStackNotificationIfNeeded(ParseObject remoteNotification) {

        // A fixed id lets each new summary replace the previous one and keeps the summary out of
        // the count below.
        int STACK_NOTIFICATION_ID = -1000;

        // getActiveNotifications exists only from API 23, so older devices never get a summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // if more than one notification then create a stack push notification
            ArrayList<StatusBarNotification> groupedNotifications = new ArrayList<>();
            for (StatusBarNotification sbn : getNotificationManagerService().getActiveNotifications()) {
                if ("com.matchbox.android".equals(sbn.getNotification().getGroup())
                        && sbn.getId() != STACK_NOTIFICATION_ID) {

                    groupedNotifications.add(sbn);
                }
            }

            // A summary is built only for two or more grouped notifications. With two active, the
            // text reads 2 new activities and shows two lines.
            if (groupedNotifications.size() > 1) {
                Collections.reverse(groupedNotifications);
                // The title uses the sender of the notification just posted.
                MatchboxUser user = (MatchboxUser) remoteNotification.getParseUser("user");
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentTitle(user.getName())
                        .setContentText(String.format("%d new activities", groupedNotifications.size()));
                builder.setSmallIcon(R.drawable.notification);

                    android.support.v4.app.NotificationCompat.InboxStyle inbox = new android.support.v4.app.NotificationCompat.InboxStyle();

                    for (StatusBarNotification activeSbn : groupedNotifications) {
                        // android.text is each notification's content text extra, and a
                        // notification without text adds no line.
                        String stackNotificationLine = (String) activeSbn.getNotification().extras.get("android.text");
                        if (stackNotificationLine != null)
                            inbox.addLine(stackNotificationLine);
                    }
                    inbox.setSummaryText(String.format("%d new activities", groupedNotifications.size()));
                    builder.setStyle(inbox);

                builder.setGroup("com.matchbox.android").setGroupSummary(true);

                builder.setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_HIGH);

                // If the user clicks on the StackNotification, then the defined intent will be executed
                Intent stackOpenIntent = new Intent(context, Chatting.class);

                // A request code in seconds combined with FLAG_ONE_SHOT gives each summary its own
                // PendingIntent, which can be sent only once.
                int requestID = (int) (System.currentTimeMillis() / 1000);
                PendingIntent pendingStackOpenIntent =
                        PendingIntent.getActivity(context,
                                requestID,
                                stackOpenIntent,
                                PendingIntent.FLAG_ONE_SHOT);
                builder.setContentIntent(pendingStackOpenIntent);


                Notification stackNotification = builder.build();
                // Use the default sound, vibration and lights
                stackNotification.defaults = Notification.DEFAULT_ALL;

                getNotificationManagerService().notify("com.matchbox.android", STACK_NOTIFICATION_ID, stackNotification);

            }
        }
    }

    /**
     * Checks on a pool thread whether the app is in the foreground, for onPushReceive.
     */
    class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Only a process named exactly like the package with IMPORTANCE_FOREGROUND counts.
                // A process with a suffixed name does not.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
