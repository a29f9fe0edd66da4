/*
 * Hosts the app's fragments in one container and switches between the launch, login, map and info
 * screens by string key. On API 23 and later, onCreate blocks until the location permissions are
 * settled, or five seconds at most, before setting the layout, then shows the launch fragment
 * unless the system restored the screens it had. AsyncedServerResponses later
 * calls manageAsyncResults, which forwards server results to the login fragment or, for auto
 * sign-in, picks the login or map screen. onResume shows any push text stored under the key push
 * and reloads the map, and touch handling hides the keyboard on short taps while the login screen
 * is up.
 */
package com.elsario.pireasp1;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elsario.pireasp1.fragments.InfoFragment;
import com.elsario.pireasp1.fragments.LaunchFragment;
import com.elsario.pireasp1.fragments.LoginFragment;
import com.elsario.pireasp1.fragments.MapFragment;
import com.elsario.pireasp1.push.GcmIntentService;

import java.util.Locale;

public class MainActivity extends FragmentActivity {

    /**
     * Set in onCreate and read by the static pxToDp; it is null before the first onCreate.
     */
    static Context context;
    /**
     * Set by checkStatusAutoSignIn: true after a status of "1", false otherwise.
     */
    public boolean autoLoginPermitted = false;//indicator of permission of autologin
    DataStorage dataStorage; //Retrieve or insert data from memory (storage/ram)
    public LaunchFragment launchFragment;
    public LoginFragment loginFragment;
    public MapFragment mapFragment;
    public InfoFragment infoFragment;

    /**
     * A press counts as a tap only when it is shorter than this many milliseconds and moves less
     * than MAX_CLICK_DISTANCE in dp.
     */
    private static final int MAX_CLICK_DURATION = 1000;//keyboard hide
    private static final int MAX_CLICK_DISTANCE = 15;
    /**
     * Time and position of the last ACTION_DOWN, compared against the matching ACTION_UP.
     */
    long pressStartTime;
    float pressedX;
    float pressedY;

    /**
     * onCreate waits for the pending location permissions and then shows the launch fragment
     *
     * @param savedInstanceState is the current data snapshot of this activity instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions(false);//to pick up all pending permissions
            // Polls on this thread until no location permission is left in the
            // denied-without-rationale state, or for five seconds at most, so the layout and first
            // fragment wait until then.
            waitForPermissions(0);//sleep until 0 (or negative) permissions are pending
        }
            setContentView(R.layout.activity_main);
            // Must be assigned before any touch reaches dispatchTouchEvent, because distance
            // converts through pxToDp, which reads it.
            context=this;
            dataStorage = new DataStorage(this);//data persistence with simple key,value couples

        //for normal mode initialization
        if (savedInstanceState == null) {
            whichFragmentToDisplay("LAUNCH");//app is started with a choice for user sign in/npt and to register or abandon
        } else {
            // The restored screen stays; the fragments that others call are found by their tags.
            loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LOGIN");
            mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("MAP");
        }

    }

    /**
     * Recounts pending permissions every 500 ms until the count is at most maxPending, for ten rounds at
     * most: a permission denied with do not ask again counts as pending for good. Each round blocks
     * the calling thread.
     */
    public void waitForPermissions(int maxPending){
        for (int round = 0; round < 10; round++) {
            int pending = checkPermissions(true);
            Log.d("atc", "pending permissions: "+pending);
            if(pending<=maxPending) return;
            try {
                Thread.sleep(500);//wait 500 msec and check again
            }catch (Exception e){}
        }
    }

    /**
     * onResume marks the app as foreground, shows a stored push message if any
     * and reloads the map contents
     */
    @Override
    public void onResume() {
        super.onResume();
        GcmIntentService.setAppForeground(true,this);
        // Runs on every resume, so a push stored while the app was in the background shows the
        // next time it comes to the front.
        checkPendingPush();//to check if there are pending push messages stored (string 'empty' if none)
        reloadWebviewContents();

    }

    /**
     * onPause marks the app as no longer in the foreground
     */
    @Override
    public void onPause() {
        super.onPause();
        GcmIntentService.setAppForeground(false,this);
    }


    /**
     * onBackPressed does nothing on the launch fragment, asks for exit when the back stack is empty
     * and otherwise lets the activity pop the back stack
     */
    @Override
    public void onBackPressed() {

        // INFO is the only fragment pushed onto the back stack, so depth is 1 while it is shown
        // and 0 on the other screens.
        int depth = getSupportFragmentManager().getBackStackEntryCount();

        // Back is ignored entirely while the launch fragment is in the container.
        if(!getDisplayedFragment().equals("LAUNCH")){
            if (depth==0) {//no fragments yet are loaded in stack
                //displays exit alert asking for activity termination
                useExitAlert();
            } else {
                super.onBackPressed();//pops the fragment from the stack
            }
        }
    }


    /**
     * whichFragmentToDisplay method retrieves the fragment transaction into view according to referenced key
     * @param fragmentToDisplay
     */
    public void whichFragmentToDisplay(String fragmentToDisplay){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // An unknown key matches no case, so the transaction is never committed and the screen
        // stays as it is.
        switch(fragmentToDisplay){
            case "LOGIN":
                loginFragment = LoginFragment.newInstance(dataStorage);
                transaction.setCustomAnimations(R.anim.slide_in_bottom,R.anim.nothing,R.anim.nothing, R.anim.slide_out_bottom);
                // replace removes whatever fragment the container holds and adds no back stack
                // entry, so back from this screen leads to the exit alert.
                transaction.replace(R.id.container, loginFragment,fragmentToDisplay)
                        .commitAllowingStateLoss();
                break;
            case "LAUNCH":
                launchFragment = LaunchFragment.newInstance(dataStorage);
                transaction.setCustomAnimations(R.anim.slide_in_bottom,R.anim.nothing,R.anim.nothing, R.anim.slide_out_bottom);

                // add keeps any fragment already in the container; it is used at start, when the
                // container is empty.
                transaction.add(R.id.container,launchFragment, fragmentToDisplay).commitAllowingStateLoss();

                break;
            case "MAP":
                mapFragment = MapFragment.newInstance(dataStorage);

                transaction.setCustomAnimations(R.anim.slide_in_bottom,R.anim.nothing,R.anim.nothing, R.anim.slide_out_bottom);

                transaction.replace(R.id.container, mapFragment,fragmentToDisplay)
                        .commitAllowingStateLoss();

                break;
            case "INFO":
                infoFragment = InfoFragment.newInstance();

                transaction.setCustomAnimations(R.anim.enter,R.anim.nothing,R.anim.nothing, R.anim.pop_exit);

                // Placed over the current fragment and pushed as back stack entry info, so back
                // pops it and reveals the screen beneath.
                transaction.add(R.id.container, infoFragment,fragmentToDisplay)
                        .addToBackStack("info")
                        .commitAllowingStateLoss();
                break;
        }
    }

    public String getDisplayedFragment(){

        String fragment="";
        // findFragmentById returns the fragment most recently added to the container, so an INFO
        // overlay is reported as INFO rather than as the screen beneath it.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(
                R.id.container);

        if( currentFragment instanceof LaunchFragment){
            fragment = "LAUNCH";
        }else if( currentFragment instanceof LoginFragment){
            fragment = "LOGIN";
        }else if( currentFragment instanceof MapFragment){
            fragment = "MAP";

        }else if( currentFragment instanceof InfoFragment){
            fragment = "INFO";
        }else{
            // Returned when no fragment is attached yet, e.g. before the first asynchronous commit
            // has executed.
            fragment = "None yet...";
        }
        return fragment;
    }

    public void checkPendingPush(){

        String pendingPush = dataStorage.getData("push");
        // "empty" is the default DataStorage returns for a missing key, so a push that was never
        // stored also counts as none.
        if(!(pendingPush.equals("empty"))){
            showPushAlert(pendingPush);
        }
    }

    public void showPushAlert(String push){

        final CustomAlert pushAlert = new CustomAlert(this);

        //btRight and etAlert
        pushAlert.btRight.setVisibility(View.GONE);
        pushAlert.etAlert.setVisibility(View.GONE);

        //tvAlert
        pushAlert.tvAlert.setText(push);

        //btLeft
        pushAlert.btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushAlert.dialog.dismiss();//close dialog
            }
        });
        // Overwriting with the marker makes each stored push show only once.
        dataStorage.saveData("push","empty");//reset data push
    }

    /**
     * hides the keyboard on a short tap while the login fragment is displayed
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The == comparison matches because getDisplayedFragment returns string literals, which
        // Java interns, so equal literals are the same object.
        if(getDisplayedFragment()=="LOGIN") {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    pressStartTime = System.currentTimeMillis();
                    pressedX = ev.getX();
                    pressedY = ev.getY();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    long pressDuration = System.currentTimeMillis() - pressStartTime;
                    float releasedX = ev.getX();
                    float releasedY = ev.getY();
                    // Example: down at (100,100) and up at (109,112) px is 15 px apart, which at
                    // density 2.0 is 7.5 dp, below 15, so within a second it counts as a tap.
                    if (pressDuration < MAX_CLICK_DURATION && distance(pressedX, pressedY, releasedX, releasedY) < MAX_CLICK_DISTANCE) {
                        //confirm that click is done in we defined range, click motion to hide keyboard in EditTexts
                        KeyboardManagement.hide(this);
                    }
                }
            }
        }
        // The event is always passed on, so the tap still reaches the views after the keyboard is
        // hidden.
        return super.dispatchTouchEvent(ev);
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        // Comparing in dp makes the tap threshold the same physical size on any screen density,
        // e.g. 30 px at density 2.0 is 15 dp.
        return pxToDp(distanceInPx);
    }

    private static float pxToDp(float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * is the  callback function invoked by AsyncedServerResponses for back-end response analysis
     * it is used for request handling and ui update - display action
     * @param status is the status returned by the server
     * @param userpin is the user pin returned by the server
     * @param phase is the phase determining which of fragment analysis methods is being invoked
     */
    public void manageAsyncResults(String status,String userpin,String phase){

        // A phase with no case is ignored and nothing on screen changes.
        switch (phase) {
            case "signIn":
                loginFragment.analyzeResponseSignIn(userpin);
                break;
            case "signUp1":
                loginFragment.analyzeResponseSignUp1(status);
                break;
            case "signUp2":
                loginFragment.analyzeResponseSignUp2(status,userpin);
                break;
            case "autoSignIn":
                checkStatusAutoSignIn(status);
                break;
        }
    }


    //checkStatusAutologin
    private void checkStatusAutoSignIn(String status) {

        // Any status other than "1", including the empty string used for a missing key, leads to
        // the login screen.
        if (!status.equals("1")) {
            whichFragmentToDisplay("LOGIN");
            autoLoginPermitted = false;
        } else {
            whichFragmentToDisplay("MAP");
            autoLoginPermitted = true;
        }
    }

    //get version of app
    public String getAppVersion() {
        // Returned as is when the package cannot be found.
        String version = "0";//in case the package info not found exception appears
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public void useExitAlert() {

        final CustomAlert exitAlert = new CustomAlert(this);

        // The message joins three string resources directly, with nothing inserted between them.
        exitAlert.tvAlert.setText(getString(R.string.exit_message)+getString(R.string.app_name_full)+ getString(R.string.questionmark));
        exitAlert.etAlert.setVisibility(View.GONE);
        exitAlert.btLeft.setText(getString(R.string.exit_yes));
        exitAlert.btRight.setText(getString(R.string.exit_no));

        exitAlert.btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAlert.dialog.dismiss();//close dialog
                finish();
            }
        });

        exitAlert.btRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAlert.dialog.dismiss();
            }
        });
    }

    private void reloadWebviewContents(){

        if(getDisplayedFragment()=="MAP"){
            mapFragment.reloadWebview();
        }
    }

    public static String getSystemLanguage(){
        return Locale.getDefault().getLanguage();
    }

    private int checkPermissions(boolean countOnly) {

        String[] perms = retrievePermissions(this);
        // Only location permissions are stored here, one slot per matching entry in perms.
        String[] permissionsToRequest = new String[100];//fill up 100 spaces with permissions
        int mustAskPermissions=0;

        for (String perm : perms) {
            if(perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || perm.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Below API 23 the value stays -10, so there every location permission counts as
                // pending.
                int intPerm = -10;
                //specific permissions are retrieved into array
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intPerm = getPermissionStatus(this, perm);
                }
                // Only -1 from getPermissionStatus counts; a denied permission for which a
                // rationale would be shown returns 0 and is not counted, and a granted one returns
                // 1.
                if (intPerm < 0) {
                    //markup permissions to show later dialog for request
                    permissionsToRequest[mustAskPermissions++] = perm;
                    if(!countOnly) Log.d("aaa", "perm: " + perm);
                }
            }
        }
        // waitForPermissions uses this branch, so its repeated counting never reopens the request
        // dialog.
        if(countOnly){
            return mustAskPermissions;
        }

        if (mustAskPermissions > 0) {
            // Requests every permission the app lists in perms, not only the entries collected in
            // permissionsToRequest, with request code 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) this.requestPermissions(perms, 1);
        }

        return mustAskPermissions;
    }

    public static String[] retrievePermissions(Context ctx){

        String[] perms = null;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            perms = pi.requestedPermissions;

        } catch (PackageManager.NameNotFoundException nnfe) {

            throw new RuntimeException("This should have never happened.", nnfe);
        }

        return perms;
    }

    /**
     * Returns 1 when granted, -1 when denied and the system would show no rationale (never asked,
     * or denied with do not ask again), and 0 when denied with a rationale or when the check
     * throws.
     */
    public static int getPermissionStatus(Activity androidContext, String androidPermissionName) {
        try {
            if (ContextCompat.checkSelfPermission(androidContext, androidPermissionName) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(androidContext, androidPermissionName)) {
                    return -1;
                }
                return 0;
            }
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

}
