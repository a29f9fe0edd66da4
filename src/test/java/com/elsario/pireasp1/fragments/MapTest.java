/*
 * Robolectric tests of the map screen reached by auto sign-in: the URL its web view loads, the
 * cover over it, geolocation and link handling in the page, the side menu and its highlight, the
 * page's JavaScript bridge, the info screen, recreation and the back button. The tests read the
 * shadow WebView's last loaded URL and call its WebViewClient and WebChromeClient callbacks by
 * hand, onPageFinished included. Going offline is done by clearing the active network, and the
 * drawer's slide is advanced by stepping the clock and calling computeScroll.
 */
package com.elsario.pireasp1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elsario.pireasp1.DataStorage;
import com.elsario.pireasp1.Host;
import com.elsario.pireasp1.MainActivity;
import com.elsario.pireasp1.R;
import com.elsario.pireasp1.drawer.DrawerItem;
import com.elsario.pireasp1.drawer.TheDrawer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The map screen, the side menu, the info screen, back and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServices.class)
public class MapTest {

    @After
    public void settle() {
        Host.settle();
    }

    /**
     * Builds the URL a page is expected to load with: page map, number 306912345678, pin p and
     * agent pireasp1 give .../client/map?number=306912345678&userpin=p&agent=pireasp1&language=en;
     * the language is fixed to en, so these tests run under the default locale.
     */
    static String url(String page, String number, String pin, String agent) {
        return "https://api.cabdispatch.example/develop/scripts/elsario2/client/" + page + "?number=" + number
                + "&userpin=" + pin + "&agent=" + agent + "&language=en";
    }

    static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * Clears the active network so the app sees no connection; nothing here restores it.
     */
    static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void theMapLoadsTheClientPageAndItsCoverHidesAfterThePageFinishes() throws Exception {
        String number = Host.newNumber();
        MainActivity activity = Host.onMap(number);
        assertEquals(activity.getString(R.string.app_name_full), ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        String pin = new DataStorage(activity).getData("userpin");
        WebView web = web(activity);
        // The map URL carries the stored number and pin, with the pireasp1 agent for an ordinary
        // number.
        assertEquals(url("map", number, pin, "pireasp1"), shadowOf(web).getLastLoadedUrl());

        ImageView cover = activity.findViewById(R.id.cover);
        assertEquals(R.drawable.welcome_en, shadowOf(cover.getDrawable()).getCreatedFromResId());
        // onPageFinished is called by hand; the cover is still shown 1000 ms after it and gone by
        // 1500 ms.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        Host.clock(1000);
        assertEquals(View.VISIBLE, cover.getVisibility());
        Host.clock(500);
        assertEquals(View.GONE, cover.getVisibility());

        int reloads = shadowOf(web).getReloadInvocations();
        // Pausing and resuming the activity is expected to reload the page exactly once.
        Host.controller.pause().resume();
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void theTestNumberLoadsWithTheDevelopAgent() throws Exception {
        // This fixed number is expected to load with the develop agent instead of pireasp1.
        MainActivity activity = Host.onMap("301234567890");
        String pin = new DataStorage(activity).getData("userpin");
        assertEquals(url("map", "301234567890", pin, "develop"), shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void locationIsGrantedOnlyToTheOwnHttpsHost() throws Exception {
        WebView web = web(Host.onMap(Host.newNumber()));
        List<String> allowed = new ArrayList<>();
        // The three other origins differ from the first in scheme or host; only the https api host
        // is expected to be allowed, and no answer may be retained.
        for (String origin : new String[]{"https://api.cabdispatch.example/", "http://api.cabdispatch.example/",
                "https://www.cabdispatch.example/", "https://other.example/"}) {
            shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> {
                if (allow) allowed.add(o);
                assertFalse(retain);
            });
        }
        assertEquals(List.of("https://api.cabdispatch.example/"), allowed);
    }

    @Test
    public void eachKindOfLinkGoesItsWay() throws Exception {
        MainActivity activity = Host.onMap(Host.newNumber());
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String[][] links = {{"tel:2101234567", Intent.ACTION_DIAL}, {"mailto:info@example.com", Intent.ACTION_SENDTO},
                {"https://www.example.com/", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            // Each outside link is taken from the web view, returns true, and starts an activity
            // with its own intent action and the link as data.
            assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // A link on the app's own host also returns true, but it loads in the web view and starts
        // nothing.
        String own = "https://api.cabdispatch.example/develop/scripts/elsario2/client/history";
        assertTrue(client.shouldOverrideUrlLoading(web, own));
        assertEquals(own, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineAToastShowsAndNothingLoads() throws Exception {
        MainActivity activity = Host.onMap(Host.newNumber());
        String loaded = shadowOf(web(activity)).getLastLoadedUrl();
        offline();
        // loadOnWebview reports false offline, shows the no-internet toast and leaves the loaded
        // URL as it was.
        assertFalse(activity.mapFragment.loadOnWebview("history"));
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(loaded, shadowOf(web(activity)).getLastLoadedUrl());
    }

    /** The frames that the renderer would draw while the drawer slides. */
    static void frames(DrawerLayout drawer) {
        // 40 steps of 16 ms advance the clock 640 ms, each followed by computeScroll so the
        // drawer's scroller moves as it would on a drawn frame.
        for (int i = 0; i < 40; i++) {
            Host.clock(16);
            drawer.computeScroll();
        }
    }

    static int color(View row) {
        // Row backgrounds are read as plain colors; a row without the highlight is expected to
        // have color 0.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void theSideMenuOpensLoadsItsPagesAndMovesTheHighlightOnlyWhenTheLoadStarted() throws Exception {
        String number = Host.newNumber();
        MainActivity activity = Host.onMap(number);
        String pin = new DataStorage(activity).getData("userpin");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The menu button opens the drawer, which counts as open only after its slide frames have
        // run.
        Host.click(activity.findViewById(R.id.bt_menu));
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        TheDrawer theDrawer = activity.mapFragment.theDrawer;
        ListView menu = theDrawer.mDrawerList;
        int highlight = activity.getResources().getColor(R.color.almost_transparent_color);
        // Row 1, the map, starts highlighted; the menu has six rows, the sixth being the exit
        // entry.
        assertEquals(highlight, color(menu.getChildAt(1)));
        assertEquals(6, menu.getChildCount());
        // pages is indexed by row, so pages[i] is the page that row i loads; row 1, the map
        // already shown, is left out of the loop.
        String[] pages = {"profile", "map", "history", "info", "help"};
        for (int i : new int[]{0, 2, 3, 4}) {
            View row = menu.getChildAt(i);
            DrawerItem item = (DrawerItem) menu.getAdapter().getItem(i);
            assertEquals(item.getItemName(), ((TextView) row.findViewById(R.id.drawer_itemName)).getText().toString());
            assertEquals(item.getImgResID(), shadowOf(((ImageView) row.findViewById(R.id.drawer_icon)).getDrawable()).getCreatedFromResId());
            menu.performItemClick(row, i, i);
            assertEquals(url(pages[i], number, pin, "pireasp1"), shadowOf(web(activity)).getLastLoadedUrl());
            // newSelectedView follows each row whose load started.
            assertEquals(row, theDrawer.newSelectedView);
        }
        // Picking row 1 loads nothing, so the last URL stays the help page, and the drawer closes.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        assertEquals(url("help", number, pin, "pireasp1"), shadowOf(web(activity)).getLastLoadedUrl());
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        Host.click(activity.findViewById(R.id.bt_menu));
        frames(drawer);
        // After reopening, the highlight sits on row 4, the last page loaded, and row 1 has color
        // 0.
        assertEquals(highlight, color(menu.getChildAt(4)));
        assertEquals(0, color(menu.getChildAt(1)));
        // Offline, picking row 0 starts no load, so the selection stays on row 4.
        offline();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        assertEquals(menu.getChildAt(4), theDrawer.newSelectedView);
    }

    @Test
    public void theMenusExitAsksTheExitQuestionAndThePageCanPickAnEntry() throws Exception {
        String number = Host.newNumber();
        MainActivity activity = Host.onMap(number);
        String pin = new DataStorage(activity).getData("userpin");
        ListView menu = activity.mapFragment.theDrawer.mDrawerList;
        // Row 5 asks the exit question; its right button closes it and the app stays, as the back
        // test below also checks.
        menu.performItemClick(menu.getChildAt(5), 5, 5);
        Dialog exit = Host.dialog();
        assertEquals("Do you want to exit " + activity.getString(R.string.app_name_full) + "?", Host.text(exit, R.id.tv_alert));
        Host.click(exit, R.id.bt_right);

        // The bridge the page calls is fetched under the name AndroidFunction and called on
        // another thread, as a page's JavaScript would be.
        MapFragment.MyJavaScriptInterface page = (MapFragment.MyJavaScriptInterface) shadowOf(web(activity)).getJavascriptInterface("AndroidFunction");
        String shown = shadowOf(web(activity)).getLastLoadedUrl();
        Thread bridge = new Thread(() -> page.changeMenu("2"));
        bridge.start();
        bridge.join();
        // Right after the call nothing new has loaded; the change waits on the main looper, so
        // clock(0) is needed before entry 2, the history page, shows.
        assertEquals(shown, shadowOf(web(activity)).getLastLoadedUrl());
        Host.clock(0);
        assertEquals(url("history", number, pin, "pireasp1"), shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void theInfoScreenLiesOverTheMapAndBackReturns() throws Exception {
        MainActivity activity = Host.onMap(Host.newNumber());
        // The info button shows the info screen with version 3.0.3 and the English info image.
        Host.click(activity.findViewById(R.id.bt_info));
        assertEquals("INFO", activity.getDisplayedFragment());
        assertEquals("3.0.3", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
        ImageView info = activity.findViewById(R.id.ivInfo);
        assertEquals(R.drawable.infoxoros_en, shadowOf(info.getDrawable()).getCreatedFromResId());
        // The licence can be reopened from here; its text is awaited before Accept closes it.
        Host.click(activity.findViewById(R.id.btAgreement));
        Dialog licence = Host.dialog();
        Host.await(() -> Host.text(licence, R.id.tvAgreement).startsWith("LICENCE AGREEMENT"));
        Host.click(licence, R.id.btAccept);
        // The back button on the info screen returns to the map.
        Host.click(activity.findViewById(R.id.bt_back));
        assertEquals("MAP", activity.getDisplayedFragment());
    }

    @Test
    public void recreatedOnTheMapItStaysThereAndBackAsksToExit() throws Exception {
        Host.onMap(Host.newNumber());
        // Recreating the activity on the map keeps the map once pending work has run.
        MainActivity activity = Host.controller.recreate().get();
        Host.clock(0);
        assertEquals("MAP", activity.getDisplayedFragment());
        // Back on the map asks the exit question.
        activity.onBackPressed();
        assertEquals("Do you want to exit " + activity.getString(R.string.app_name_full) + "?", Host.text(Host.dialog(), R.id.tv_alert));
    }

    @Test
    public void backDoesNothingOnTheLaunchScreenPopsTheInfoScreenElseAsksToExit() throws Exception {
        Host.grantLocation();
        // While the launch screen shows, back opens no new dialog and does not finish the
        // activity.
        MainActivity launching = Host.launch();
        Dialog before = Host.dialog();
        launching.onBackPressed();
        assertEquals(before, Host.dialog());
        assertFalse(launching.isFinishing());

        MainActivity activity = Host.onMap(Host.newNumber());
        // INFO is shown over the map by hand, and back pops it, leaving the map.
        activity.whichFragmentToDisplay("INFO");
        Host.clock(0);
        activity.onBackPressed();
        Host.clock(0);
        assertEquals("MAP", activity.getDisplayedFragment());

        // Back on the map asks to exit: the right button closes the question and the app stays,
        // while the left one finishes the activity.
        activity.onBackPressed();
        Dialog exit = Host.dialog();
        Host.click(exit, R.id.bt_right);
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        Host.click(Host.dialog(), R.id.bt_left);
        assertTrue(activity.isFinishing());
    }
}
