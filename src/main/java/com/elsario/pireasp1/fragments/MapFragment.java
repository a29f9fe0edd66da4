/*
 * Shows the server's client pages in a WebView once the user is logged in. onCreateView reads the
 * stored number and PIN, configures the WebView and loads the "map" page, whose URL carries those
 * credentials, the agent and the system language. onActivityCreated then builds the side drawer
 * and starts push registration. The WebView keeps navigation on the app's own HTTPS host, hands
 * phone, mail and outside web links to other apps, and lets the page select drawer entries through
 * a JavaScript bridge. A welcome cover image hides the page until 1.5 seconds after each load
 * finishes.
 */
package com.elsario.pireasp1.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elsario.pireasp1.DataStorage;
import com.elsario.pireasp1.DetectConnection;
import com.elsario.pireasp1.MainActivity;
import com.elsario.pireasp1.R;
import com.elsario.pireasp1.drawer.TheDrawer;
import com.elsario.pireasp1.push.PushRegistrator;

public class MapFragment extends Fragment {
    public static final String TAG = "com.autotaxi";
    public View rootView;
    Context mainContext;
    DataStorage dataStorage;
    ImageButton btMenu;
    ImageButton btInfo;
    MainActivity mainActivity;
    TheDrawer theDrawer;
    PushRegistrator pushRegistrator;
    private WebView wvMap;
    TextView tvLogo;


    public static MapFragment newInstance(DataStorage dataStorage) {
        final MapFragment mapFrag = new MapFragment();
        //pass all initial Data
        mapFrag.setInitialData(dataStorage);
        //return MapFragment obj
        return mapFrag;
    }


    /**
     * Filled from DataStorage in onCreateView and read by getUrl and push registration, so they
     * reflect the login the login screen saved.
     */
    String number = "";
    String pin = "";
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.mapscreen, container, false);
        mainContext = getActivity();
        mainActivity = (MainActivity)mainContext;
        // A fragment that the system restores is made without newInstance, so it reads the same
        // preferences through a DataStorage of its own.
        if (dataStorage == null) dataStorage = new DataStorage(mainContext);
        setMapCoverBackground();
        tvLogo = (TextView)rootView.findViewById(R.id.tvTitle);
        tvLogo.setText(getString(R.string.app_name_full));

        number = dataStorage.getData("number");
        pin = dataStorage.getData("userpin");

        setupWebview();
        loadOnWebview("map");

        setMenuButtonListener();
        setInfoButtonListener();

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup Drawer Menu
        if (theDrawer == null){
            theDrawer = new TheDrawer(mainContext);
        }
        initiatePushNotifications();
    }

    private void initiatePushNotifications() {
        // Uses the credentials read in onCreateView, which runs before onActivityCreated.
        if (pushRegistrator == null && (number != null || pin != null)){
            new PushRegistrator(mainContext).registerPushNotifications(number, pin);
        }
    }

    /**
     * The bridge is registered as "AndroidFunction" and JavaScript is enabled here, before
     * loadOnWebview issues the first load, so the page can call changeMenu.
     */
    private void setupWebview(){
        wvMap = (WebView) rootView.findViewById(R.id.webview);
        setGeolocationPreferences(wvMap);
        setWebviewLoadListener(wvMap);
        wvMap.getSettings().setLoadWithOverviewMode(true);
        wvMap.getSettings().setUseWideViewPort(true);

        wvMap.getSettings().setDomStorageEnabled(true);

        wvMap.addJavascriptInterface(new MyJavaScriptInterface(mainContext), "AndroidFunction");
        wvMap.getSettings().setJavaScriptEnabled(true);
    }


    /**
     * Returns false and shows a toast when offline, without touching the WebView; otherwise it
     * starts loading the built URL and returns true.
     */
    public boolean loadOnWebview(String pageToLoad) {

        if ( ! DetectConnection.checkInternetConnection(mainContext)) {
            Toast.makeText(mainContext, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            return false;
        } else {
            wvMap.loadUrl(getUrl(pageToLoad));
            return true;
        }
    }

    /**
     * When offline nothing happens and, unlike loadOnWebview, no message is shown.
     */
    public void reloadWebview() {
        if ( ! DetectConnection.checkInternetConnection(mainContext)) {}
        else {
            wvMap.reload();
        }

    }

    // Grants geolocation access to the app's own pages loaded in the webview
    public void setGeolocationPreferences(WebView webView) {

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation only to https pages on the app's host; the false last
                // argument means the answer is not remembered, so each request is decided again.
                callback.invoke(origin, isOwnPage(origin), false);
            }
        });
    }

    /**
     * Null gives false; scheme and host compare case-insensitively, so "HTTPS" on the same host
     * passes but plain http on it does not.
     */
    private boolean isOwnPage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "api.cabdispatch.example".equalsIgnoreCase(uri.getHost());
    }

    public void setWebviewLoadListener(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Because true is always returned, the WebView never navigates on its own: own
                // pages are loaded explicitly, tel and mailto go to dialer and mail apps, other
                // http(s) links open outside, and any other scheme is dropped.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                } else if (isOwnPage(url)) {
                    view.loadUrl(url);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Waits 1.5 s after each finished load before removing the cover; the mainContext
                // check skips it if the fragment has no context.
                new CountDownTimer(1500, 1500) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        if (mainContext != null) {
                            dismissCoverIfOpen();
                        }
                    }
                }.start();
            }
        });
    }

    public void dismissCoverIfOpen(){
        ImageView ivCover = (ImageView) rootView.findViewById(R.id.cover);

        // Only a visible cover is animated away, so later page loads do not replay the slide.
        if (ivCover.getVisibility() == View.VISIBLE) {
            ivCover.startAnimation(AnimationUtils.loadAnimation(mainContext, R.anim.slide_out_bottom));
            ivCover.setVisibility(View.GONE);
        }

    }

    public class MyJavaScriptInterface {
        Context mContext;
        /** Instantiate the interface and set the context */
        MyJavaScriptInterface(Context c) {
            mContext = c;
        }

        // Selects the main menu entry at the given position, called from the web page on the web
        // view's bridge thread, so the drawer is handled on the UI thread
        @JavascriptInterface
        public void changeMenu(final String positionFromWebview){
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A non-numeric string makes parseInt throw NumberFormatException; "2" selects
                    // the third entry, records its visible row and fires the list's own click
                    // handling for that position.
                    int position = Integer.parseInt(positionFromWebview);
                    theDrawer.newSelectedView = theDrawer.mDrawerList.getChildAt(position);
                    theDrawer.mDrawerList.performItemClick(theDrawer.mDrawerList.getAdapter().getView(position, null, null), position, theDrawer.mDrawerList.getAdapter().getItemId(position));
                }
            });
        }
    }


    private void setMenuButtonListener() {
        /*-------------------------------*
         *       Launch Side Menu        *
         *-------------------------------*/
        btMenu = (ImageButton) rootView.findViewById(R.id.bt_menu);
        btMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // theDrawer is created in onActivityCreated, which runs before the user can tap
                // this button.
                theDrawer.drawer.openDrawer(Gravity.LEFT);
            }
        });

    }

    private void setInfoButtonListener() {
        btInfo = (ImageButton) rootView.findViewById(R.id.bt_info);
        btInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.whichFragmentToDisplay("INFO");
            }
        });
    }



    private void setMapCoverBackground() {
        ImageView ivMapCover = (ImageView) rootView.findViewById(R.id.cover);
        String theDrawableMapCoverName = "welcome_" + MainActivity.getSystemLanguage();
        Log.d(TAG, "Image name: "+ theDrawableMapCoverName);
        // The drawable name follows the system language, e.g. "en" gives "welcome_en";
        // getIdentifier returns 0 when no drawable has that name.
        int resID = getResources().getIdentifier(theDrawableMapCoverName, "drawable", mainActivity.getPackageName());
        ivMapCover.setImageResource(resID);
    }


    private void setInitialData(DataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }


    public String getNumber() {
        return number;
    }

    public String getPin() {
        return pin;
    }

    // Build the URL of the page to load on the webview
    private String getUrl(String pageToLoad) {
        // Uri.Builder escapes each path segment and query value, so a PIN with spaces or symbols
        // stays intact; page "map" gives the path develop/scripts/elsario2/client/map with number,
        // userpin, agent and language parameters.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.cabdispatch.example")
                .appendPath("develop")
                .appendPath("scripts")
                .appendPath("elsario2")
                .appendPath("client")
                .appendPath(pageToLoad)
                .appendQueryParameter("number", getNumber())
                .appendQueryParameter("userpin", getPin())
                .appendQueryParameter("agent", getAgent())
                .appendQueryParameter("language", MainActivity.getSystemLanguage());
        String url = builder.build().toString();
        Log.e(TAG, "Url: " + pageToLoad);
        return url;
    }

    // The app checks if the login is by test user or regular user
        private String getAgent() {
            String agent;

            // That one stored number switches the agent to "develop"; any other number uses the
            // agent string resource.
            if (getNumber().equals("301234567890")){
                agent = "develop";
            } else {agent = this.getString(R.string.agent);}

            return agent;
        }
}
