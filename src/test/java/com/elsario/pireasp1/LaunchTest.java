/*
 * Robolectric tests of MainActivity's start: the launch screen's timing, the location permission
 * and the wait for it, the network and Play services checks with their dialogs, and automatic
 * sign-in with a stored number and pin. Each test drives the app through Host, which steps the
 * main looper's clock, polls conditions while server replies arrive, and creates accounts on the
 * server whose log it reads. The Play services answer is a static field shared across tests, so
 * the test that changes it restores it. The @After method waits for the app's worker threads to
 * end, so none runs on into the next test.
 */
package com.elsario.pireasp1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Start, launch checks, auto sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServices.class)
public class LaunchTest {

    @After
    public void settle() {
        Host.settle();
    }

    @Test
    public void startsOnTheLaunchScreenThenWithNothingStoredShowsTheLogin() {
        Host.grantLocation();
        MainActivity activity = Host.launch();
        assertEquals("LAUNCH", activity.getDisplayedFragment());
        // Advancing 1000 ms keeps the launch screen and 500 ms more shows the login, so the switch
        // falls between 1000 and 1500 ms after setup; with no number stored, the login follows
        // rather than the map.
        Host.clock(1000);
        assertEquals("LAUNCH", activity.getDisplayedFragment());
        Host.clock(500);
        assertEquals("LOGIN", activity.getDisplayedFragment());
    }

    @Test
    public void aPermissionDeniedWithRationaleIsSettledWithoutAskingAgain() {
        // Location is not granted here, and both location permissions are set to ask for a
        // rationale.
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}) {
            shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        MainActivity activity = Host.launch();
        assertEquals("LAUNCH", activity.getDisplayedFragment());
        // No permission request is expected to be made, and the launch screen stays.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aPendingPermissionMakesTheStartWaitUntilItIsGranted() throws Exception {
        // Waiting for the server before begin is read keeps that wait out of the measured time,
        // since launch() would otherwise do it inside the measurement.
        Host.fromServerLog("(listening)");
        // This thread plays the user, granting location 1.2 s after the launch begins.
        Thread user = new Thread(() -> {
            try {
                Thread.sleep(1200);
            } catch (InterruptedException ignored) {
            }
            Host.grantLocation();
        });
        long begin = System.currentTimeMillis();
        user.start();
        MainActivity activity = Host.launch();
        // launch() returns only after setup, so taking at least 1200 ms shows the start was held
        // until the grant came from the other thread.
        assertTrue(System.currentTimeMillis() - begin >= 1200);
        assertEquals("LAUNCH", activity.getDisplayedFragment());
    }

    @Test
    public void aPermissionNeverAnsweredHoldsTheStartOnlyForAWhile() {
        // Location is never granted; that launch() returns at all shows the wait for an answer
        // ends by itself, and the launch screen is still shown.
        MainActivity activity = Host.launch();
        assertEquals("LAUNCH", activity.getDisplayedFragment());
    }

    @Test
    public void recreatedOnTheLaunchScreenItSignsInOnceAndGoesOn() throws Exception {
        String number = Host.newNumber();
        // account() registers the number, making one register2 call, and signedIn stores it with
        // its pin so that the launch goes on to auto sign-in.
        Host.signedIn(number, Host.account(number, "again@example.com"));
        Host.grantLocation();
        Host.launch();
        // The activity is recreated while still on the launch screen, before its 1.5 s have
        // passed.
        MainActivity activity = Host.controller.recreate().get();
        Host.clock(1500);
        Host.await(() -> activity.getDisplayedFragment().equals("MAP"));
        // Settling first lets any late sign-in reach the server's log before counting; two
        // matching entries split the log into three pieces.
        Host.settle();
        // the account's own register2 and one auto sign-in, none from the launch screen replaced
        assertEquals(3, Host.serverLog().split("register2 " + number + " ").length);
    }

    @Test
    public void withoutNetworkTheAlertRetriesOrOpensWifiSettings() {
        // The active network is kept so it can be restored later, then cleared so the app sees no
        // connection.
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.grantLocation();
        MainActivity activity = Host.launch();
        Dialog alert = Host.dialog();
        assertEquals(activity.getString(R.string.launch_no_internet), Host.text(alert, R.id.tv_alert));
        // The alert cannot be cancelled, so only its buttons leave it.
        assertFalse(shadowOf(alert).isCancelable());

        // The right button opens the Wi-Fi settings and leaves the alert up.
        Host.click(alert, R.id.bt_right);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(alert.isShowing());

        // The left button retries: with the network still cleared, this alert closes and a new one
        // shows.
        Host.click(alert, R.id.bt_left);
        assertFalse(alert.isShowing());
        assertTrue(Host.dialog() != alert);
        // With the network restored, a retry from the new alert lets the start go on to the login
        // after 1.5 s.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        Host.click(Host.dialog(), R.id.bt_left);
        Host.clock(1500);
        assertEquals("LOGIN", activity.getDisplayedFragment());
    }

    @Test
    public void withoutPlayServicesGooglesDialogShowsAndItsDismissalClosesTheApp() {
        // The shadow's static answer makes GoogleApiAvailability report Play services as missing.
        Host.PlayServices.answer = ConnectionResult.SERVICE_MISSING;
        try {
            MainActivity activity = Host.start();
            Dialog error = Host.dialog();
            assertTrue(error.isShowing());
            // The shown dialog lacks the app's tv_alert view, so it is not the app's own alert.
            assertNull(error.findViewById(R.id.tv_alert));
            assertEquals("LAUNCH", activity.getDisplayedFragment());
            error.dismiss();
            // Dismissing it is expected to finish the activity, which await polls for.
            Host.await(activity::isFinishing);
        } finally {
            // Reset even when an assertion fails, since the static answer would otherwise carry
            // into later tests.
            Host.PlayServices.answer = ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void autoSignInWithTheStoredAccountShowsTheMap() throws Exception {
        String number = Host.newNumber();
        Host.signedIn(number, Host.account(number, "auto@example.com"));
        MainActivity activity = Host.start();
        Host.await(() -> activity.getDisplayedFragment().equals("MAP"));
        assertTrue(activity.autoLoginPermitted);
    }

    @Test
    public void autoSignInWithAWrongPinShowsTheLogin() throws Exception {
        String number = Host.newNumber();
        // Appending a digit gives a pin that differs from the server's, so the stored sign-in is
        // refused.
        Host.signedIn(number, Host.account(number, "wrong@example.com") + "0");
        MainActivity activity = Host.start();
        Host.await(() -> activity.getDisplayedFragment().equals("LOGIN"));
        assertFalse(activity.autoLoginPermitted);
    }

    @Test
    public void aReplyThatIsNotJsonClosesTheProgressAndLeadsToTheLogin() {
        Host.grantLocation();
        MainActivity activity = Host.launch();
        // The request is started by hand with the autoSignIn tag and a URL whose reply is expected
        // not to be JSON.
        new AsyncedServerResponses(activity, "autoSignIn").execute("https://apps.company.example/ios/elsario/none.txt");
        // The latest dialog right after execute is taken as the progress dialog, which must be
        // closed once the login shows.
        Dialog progress = Host.dialog();
        Host.await(() -> activity.getDisplayedFragment().equals("LOGIN"));
        assertFalse(progress.isShowing());
    }
}
