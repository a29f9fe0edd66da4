package com.elsario.pireasp1.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elsario.pireasp1.AsyncedServerResponses;
import com.elsario.pireasp1.CustomAlert;
import com.elsario.pireasp1.DataStorage;
import com.elsario.pireasp1.MainActivity;
import com.elsario.pireasp1.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

/****************************************************************************************************
 * This class starts by checking if there is Internet & Google Play Services on the device.
 * If both are valid, the user is signed in automatically or sent to the login screen.
 ****************************************************************************************************/
public class LaunchFragment extends Fragment {
    MainActivity mainActivity;
    Context mainContext;
    DataStorage dataStorage;
    CountDownTimer timer;
    private static final String LOG_TAG = "com.autotaxi";

    // factory method
    public static LaunchFragment newInstance(DataStorage dataStorage) {
        LaunchFragment fragment = new LaunchFragment();
        fragment.setInitialData(dataStorage);
        return fragment;
    }

    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.launchscreen, container, false);
        mainContext = getActivity();
        mainActivity = (MainActivity) mainContext;
        // A fragment that the system restores is made without newInstance, so it reads the same
        // preferences through a DataStorage of its own.
        if (dataStorage == null) dataStorage = new DataStorage(mainContext);
        initiateOperations();

        return rootView;
    }

    /** A screen made again starts its own timer, so this one must not act for the old activity. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timer != null) timer.cancel();
    }

    private void setInitialData(DataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }

    /*** Checks the resources and moves on if they are available; also rerun from the no-Internet alert */
    private void initiateOperations() {
        // When a resource is missing, the alert or dialog shown takes over and this method returns
        // without moving on.
        if (areResourcesAvailable()) {
            switchToNextFragment();
        }
    }

    /*** After a short delay, signs in to the server with the stored credentials, or shows the LOGIN fragment */
    private void switchToNextFragment() {
        // A single 1.5 s delay, because interval and duration are equal; only onFinish matters.
        timer = new CountDownTimer(1500, 1500) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                String number = dataStorage.getData("number");
                String userPin = dataStorage.getData("userpin");

                // "empty" is the value DataStorage keeps for a missing key, so both number and PIN
                // must be stored for automatic sign-in.
                if (!number.equals("empty") && !userPin.equals("empty")) {
                    String url = "https://api.taxi-service.example/scripts/register.php?" + "action=register2&number=" + number + "&userpin=" +
                            userPin + "&version=" + mainActivity.getAppVersion();
                    Log.d(LOG_TAG, "Auto sign-in request, version " + mainActivity.getAppVersion());
                    // The server reply is handled asynchronously under the "autoSignIn" tag; this
                    // fragment stays on screen until that handler changes it.
                    new AsyncedServerResponses(mainContext, "autoSignIn").execute(url);
                } else {
                    mainActivity.whichFragmentToDisplay("LOGIN");
                }
            }
        }.start();
    }

    /** Internet & Google Play Services OK - success case */
    private boolean areResourcesAvailable() {
        if (isNetworkAvailable()) {
            if (areGooglePlayServicesAvailable()) {
                return true;
            }
        } else {
            useInternetAlert();
        }

        return false;
    }

    /** Our main method to check if we have Internet access enabled on the device */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mainContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A non-null active network only means one is connected, not that the server can be
        // reached.
        return activeNetworkInfo != null;
    }

    /** If no Internet is available, we inform the user via a layer and prompt him to choose between Internet settings or Launch again */
    private void useInternetAlert() {
        final CustomAlert internetAlert = new CustomAlert(mainContext);

        internetAlert.tvAlert.setText(getString(R.string.launch_no_internet));
        internetAlert.etAlert.setVisibility(View.GONE);
        internetAlert.btLeft.setText(getString(R.string.no_internet_enter));
        internetAlert.btRight.setText(getString(R.string.no_internet_settings));
        // The alert cannot be cancelled, so one of the two buttons is the only way forward.
        internetAlert.dialog.setCancelable(false);

        // Listen for the user action
        internetAlert.btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                internetAlert.dialog.dismiss();
                // Enter with Internet if available now
                initiateOperations();

            }
        });

        internetAlert.btRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open Wi-Fi Settings
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // The alert stays open while settings are shown, so the user returns to the same
                // prompt.
                startActivity(intent);
            }
        });
    }

    /*** Google Play Services and Google Maps need to be available and up-to-date on the device. */
    private boolean areGooglePlayServicesAvailable () {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(mainContext);

        if(result != ConnectionResult.SUCCESS) {
            // Not available
            Log.d(LOG_TAG, "Google Play Services unavailable. Prompting user for download...");

            // Share it with the user
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, mainActivity, 1);
            // Dismissing the dialog leaves the app
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any dismissal, including after an update has started, closes the activity,
                    // so the app must be launched again once the services are fixed.
                    mainActivity.finish();
                }
            });
            errorDialog.setCancelable(false);
            errorDialog.show();
            return false;

        } else {
            // Installed
            Log.d(LOG_TAG, "Google Play Services available.");
            return true;
        }

    }
}
