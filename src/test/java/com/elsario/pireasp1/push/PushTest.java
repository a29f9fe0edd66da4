package com.elsario.pireasp1.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elsario.pireasp1.DataStorage;
import com.elsario.pireasp1.Host;
import com.elsario.pireasp1.MainActivity;
import com.elsario.pireasp1.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Push registration and push messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServices.class)
public class PushTest {

    @After
    public void settle() {
        Host.settle();
    }

    static int tokensSaved(String token, String number) {
        return Host.serverLog().split("token " + token + " saved for " + number + "\n", -1).length - 1;
    }

    @Test
    public void theMapAndATokenRefreshSendTheTokenWithTheStoredNumberAndPin() throws Exception {
        String number = Host.newNumber();
        Host.onMap(number);
        String token = InstanceID.getInstance(Host.app()).getToken("", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        Host.await(() -> tokensSaved(token, number) == 1);
        Robolectric.buildService(GcmIDListenerService.class).create().startCommand(0, 1);
        Host.await(() -> tokensSaved(token, number) == 2);
    }

    static void push(String title, String text) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "sender").putExtra("title", title).putExtra("subtitle", text);
        Robolectric.buildService(GcmIntentService.class, message).create().startCommand(0, 1);
        Host.clock(0);
    }

    @Test
    public void aMessageIsStoredNotifiedAndShownAtOnceWithTheAppInFront() {
        MainActivity activity = Host.start();
        push("Your taxi", "It is waiting outside");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Your taxi", shadowOf(notification).getContentTitle());
        assertEquals("It is waiting outside", shadowOf(notification).getContentText());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("It is waiting outside", Host.text(Host.dialog(), R.id.tv_alert));
        assertEquals("empty", new DataStorage(activity).getData("push"));
    }

    @Test
    public void aMessageInTheBackgroundShowsOnceAtTheNextResume() {
        MainActivity activity = Host.start();
        Host.controller.pause();
        push("Your taxi", "Arriving in 2 minutes");
        int shown = ShadowDialog.getShownDialogs().size();
        assertEquals("Arriving in 2 minutes", new DataStorage(activity).getData("push"));
        Host.controller.resume();
        Dialog alert = Host.dialog();
        assertEquals("Arriving in 2 minutes", Host.text(alert, R.id.tv_alert));
        Host.click(alert, R.id.bt_left);
        Host.controller.pause().resume();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(!alert.isShowing());
    }
}
