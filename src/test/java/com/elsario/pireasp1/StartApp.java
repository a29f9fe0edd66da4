package com.elsario.pireasp1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app in its host, Robolectric, as the phone does: MainActivity from its launcher
 * intent, with the location permission granted and Play services there, and prints each screen
 * it reaches. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServices.class)
public class StartApp {

    @Test
    public void start() {
        Host.grantLocation();
        MainActivity activity = Host.launch();
        System.out.println("Screen: " + activity.getDisplayedFragment());
        Host.clock(1500);
        System.out.println("Screen: " + activity.getDisplayedFragment());
    }
}
