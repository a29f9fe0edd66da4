/*
 * Builds the info screen: it inflates the layout, shows the build's version name and a picture
 * chosen by system language, and wires up a back button and a license button. onCreateView must
 * run before the setup methods, because each one looks up views in rootView or uses mainActivity.
 * The back button hands control to the activity's own back handling, and the license button opens
 * a LicenseAgreement dialog that closes when accepted.
 */
package com.elsario.pireasp1.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsario.pireasp1.BuildConfig;
import com.elsario.pireasp1.LicenseAgreement;
import com.elsario.pireasp1.MainActivity;
import com.elsario.pireasp1.R;

public class InfoFragment extends Fragment {
    // initiate class and variables
    View rootView;
    Context mainContext;
    MainActivity mainActivity;

    // factory method
    public static InfoFragment newInstance() {
        return new InfoFragment();
    }


    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.infoscreen, container, false);
        mainContext = getActivity();
        // The cast requires the hosting activity to be MainActivity; otherwise it throws
        // ClassCastException.
        mainActivity = (MainActivity) mainContext;
        // setup listeners
        setAppVersion();
        setInfoBackground();
        setBackButtonListener();
        setAgreementButtonListener();


        return rootView;
    }
    /** back button returns to the previous screen */
    public void setBackButtonListener() {
        ImageButton bt_back = (ImageButton) rootView.findViewById(R.id.bt_back);
        bt_back.setOnClickListener(new View.OnClickListener(){
            public void onClick (View view) {
                // This behaves the same as the system back key, so whatever the activity does on
                // back applies here too.
                mainActivity.onBackPressed();
            }
        });
    }

    /** Show license agreement when a button is pressed */
    private void showLicenseAgreement() {
        // Only the accept button's action is set here, and it dismisses the agreement's dialog.
        final LicenseAgreement licenseAgreement = new LicenseAgreement(mainContext);
        licenseAgreement.btAccept.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                licenseAgreement.dialog.dismiss();
            }
        });
    }

    private void setAgreementButtonListener () {
        Button btAgreement = (Button) rootView.findViewById(R.id.btAgreement);
        btAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLicenseAgreement();
            }
        });
    }

    /** Set the image background based on the system language */
    private void setInfoBackground() {
        ImageView ivInfo = (ImageView) rootView.findViewById(R.id.ivInfo);
        // For example, if getSystemLanguage returns "en", this looks up a drawable named
        // infoxoros_en.
        String infoBackground = "infoxoros" + "_" + MainActivity.getSystemLanguage();
        Log.d("com.autotaxi","Image name: " + infoBackground);
        // getIdentifier returns 0 when no drawable has that name, so every supported language
        // needs a matching image.
        int backgroundID = getResources().getIdentifier(infoBackground, "drawable", mainContext.getPackageName());
        ivInfo.setImageResource(backgroundID);
    }

    private void setAppVersion () {
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tvVersion);
        // The build's version name; LaunchFragment sends the installed package's version to the
        // server via getAppVersion.
        tvVersion.setText(BuildConfig.VERSION_NAME);
    }
}
