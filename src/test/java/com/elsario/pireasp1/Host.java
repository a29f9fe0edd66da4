package com.elsario.pireasp1;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The host's part of a run: the phone's Play services, the user's answers, the clock and the stand-in server's log. */
public class Host {

    /** The phone's answer whether Play services are there. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        public static int answer = 0;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return answer;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** MainActivity from its launcher intent, as the phone starts it, once the stand-in server is up. */
    public static MainActivity launch() {
        fromServerLog("(listening)");
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        return controller.setup().get();
    }

    /** The last launched activity's lifecycle, for the user's leaving and coming back. */
    public static ActivityController<MainActivity> controller;

    /** Signs in with a new account on the stand-in server and waits for the map that auto sign-in shows. */
    public static MainActivity onMap(String number) throws Exception {
        signedIn(number, account(number, "map@example.com"));
        MainActivity activity = start();
        await(() -> activity.getDisplayedFragment().equals("MAP"));
        return activity;
    }

    /** Starts the app with the location granted and waits out the launch screen's 1.5 s. */
    public static MainActivity start() {
        grantLocation();
        MainActivity activity = launch();
        clock(1500);
        return activity;
    }

    public static void clock(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper run until the condition holds, for work that a worker thread or the server does. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's own worker threads finish, so that none runs on into the next test. */
    public static void settle() {
        await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.elsario.pireasp1."))));
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    public static void click(Dialog dialog, int id) {
        click(dialog.findViewById(id));
    }

    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String newNumber() {
        return "3069" + (10000000 + new Random().nextInt(90000000));
    }

    /** Makes an account on the stand-in server as the app's registration does, reading the SMS PIN from its log; gives the account's pin. */
    public static String account(String number, String email) throws Exception {
        post("register1&number=" + number + "&email=" + email + "&agent=pireasp1&name=Test");
        String sms = fromServerLog("SMS to \\+" + number + ": your PIN is (\\d+)");
        return new JSONObject(post("register2&number=" + number + "&userpin=" + sms)).getString("userpin");
    }

    static String post(String query) throws Exception {
        URL url = new URL("https://api.cabdispatch.example/scripts/register.php?action=" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Stores a number and pin as the app does after a sign-in. */
    public static void signedIn(String number, String pin) {
        DataStorage storage = new DataStorage(app());
        storage.saveData("number", number);
        storage.saveData("userpin", pin);
    }

    /** The stand-in server's log, where it also writes the SMS that carries a PIN. */
    public static String serverLog() {
        try {
            return Files.readString(Path.of(System.getProperty("standin.log")));
        } catch (Exception e) {
            return "";
        }
    }

    /** Waits for the last line of the server's log that matches, and gives its first group. */
    public static String fromServerLog(String regex) {
        Pattern pattern = Pattern.compile(regex);
        String[] found = new String[1];
        await(() -> {
            Matcher m = pattern.matcher(serverLog());
            while (m.find()) found[0] = m.group(1);
            return found[0] != null;
        });
        return found[0];
    }
}
