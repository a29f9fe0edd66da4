/*
 * On each incoming GCM message, stores the subtitle under "push" and posts a notification with
 * fixed id 1 that opens MainActivity. When the static foreground flag is set, it also shows the
 * subtitle in an alert on MainActivity's UI thread. setAppForeground sets the flag and context,
 * which are shared static state. A true flag requires mainContext to be a MainActivity, because it
 * is cast.
 */
package com.elsario.pireasp1.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.elsario.pireasp1.DataStorage;
import com.elsario.pireasp1.MainActivity;
import com.elsario.pireasp1.R;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmIntentService extends GcmListenerService {
    /**
     * Static state shared with the activity through setAppForeground; it is read on the message
     * thread.
     */
    public static boolean appForeground = false;
    public static Context mainContext;

    @Override
    public void onMessageReceived(String from, final Bundle data) {
        showNotification(from, data);

    }

    private void showNotification(String from, Bundle data) {
        String text_title = data.getString("title");
        final String text_message = data.getString("subtitle");

        DataStorage dataStorage = new DataStorage(this);
        // Bundle.getString yields null for a missing key, so a message without "subtitle" stores
        // null.
        dataStorage.saveData("push", text_message);


        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.notification)
                        .setAutoCancel(true)
                        .setTicker(text_title)
                        .setContentTitle(text_title)
                        .setContentText(text_message);

        Intent notIntent = new Intent(getApplicationContext(), MainActivity.class);
        // With both flags, an existing MainActivity is brought to the front and receives the
        // intent, instead of a new instance being stacked on top.
        notIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationBuilder.setContentIntent(PendingIntent
                .getActivity(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager =
                ( NotificationManager ) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling and re-posting the same id 1 means a new message replaces the previous one,
        // so only the latest is shown.
        notificationManager.cancel(1);


        Notification notification = notificationBuilder.build();

        notificationManager.notify(1 , notification);


        if( appForeground ) {
            final MainActivity mainActivity = (MainActivity) mainContext;
            // Messages arrive off the main thread, and UI work must be posted to the activity's UI
            // thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainActivity.showPushAlert(text_message);
                }
            });
        }
    }



    public static void setAppForeground(boolean isForeground, Context calledContext) {
        appForeground = isForeground;
        mainContext = calledContext;
    }
}
