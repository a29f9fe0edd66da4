/*
 * Drives the login screen: three text fields are re-checked against regular expressions on every
 * edit, and the results enable a sign-up button when all three are valid or a sign-in button when
 * the number and e-mail are valid. Each button builds a query URL from trimmed, URL-encoded field
 * values plus the chosen country prefix, hands it to AsyncedServerResponses and records the
 * request tag in phase. The analyzeResponse methods then interpret the server's reply. Sign-up is
 * two requests, the second carrying a PIN typed into a verification dialog, and success in either
 * flow stores number and PIN in DataStorage and switches to the map screen. The number field is
 * shared state that signUp or signIn must set before phase two or a success handler runs.
 */
package com.elsario.pireasp1.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsario.pireasp1.AsyncedServerResponses;
import com.elsario.pireasp1.CountryAdapter;
import com.elsario.pireasp1.CustomAlert;
import com.elsario.pireasp1.DataStorage;
import com.elsario.pireasp1.KeyboardManagement;
import com.elsario.pireasp1.LicenseAgreement;
import com.elsario.pireasp1.MainActivity;
import com.elsario.pireasp1.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class LoginFragment extends Fragment {

    private static final String TAG = "com.autotaxi";
    //Widgets
    Button btEggrafi, btEisodos, btHelp;
    EditText etName, etNumber, etMail;
    private Animation animShow, animHide;
    public View rootView;
    Context mainContext;
    DataStorage dataStorage;
    MainActivity mainActivity;
    ImageButton btCountries;
    /**
     * Tag of the last request sent, the same string handed to AsyncedServerResponses; it stays
     * empty until a button is pressed.
     */
    public String phase= "";
    /**
     * Country calling code without the plus sign, prepended to the typed number; setPrefix
     * replaces it.
     */
    public String prefix= "30";
    private Pattern namePattern;
    private Pattern numberPattern;
    private Pattern mailPattern;
    /**
     * The flags start false, so both buttons stay disabled until each field has been edited into a
     * matching value; a field that is never touched never counts as valid.
     */
    private boolean isNameValid = false;
    private boolean isNumberValid = false;
    private boolean isMailValid = false;

    /**
     * Used instead of the constructor so the shared DataStorage is attached before the view is
     * built.
     */
    public static LoginFragment newInstance(DataStorage dataStorage) {
        final LoginFragment loFrag = new LoginFragment();
        //pass all initial Data
        loFrag.setInitialData(dataStorage);
        return loFrag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.loginscreen, container, false);
        mainContext = getActivity();
        mainActivity = (MainActivity)mainContext;
        // A fragment that the system restores is made without newInstance, so it reads the same
        // preferences through a DataStorage of its own.
        if (dataStorage == null) dataStorage = new DataStorage(mainContext);
        TextView myCustomLogo = (TextView)rootView.findViewById(R.id.tv_logo);
        myCustomLogo.setText(getString(R.string.app_name_full));

        // Validation patterns for name, phone number and e-mail
        namePattern = Pattern.compile("^\\p{L}+[\\p{L}\\p{Z}\\p{P}]{2,}");
        // matches() requires the whole text to fit, so the number must be 5 to 15 digits or
        // hyphens: "12-34" passes, "+3012" fails on the plus sign.
        numberPattern = Pattern.compile("^[0-9-]{5,15}");
        //X@Y.Z
        mailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
                            + "\\@"
                            + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                            + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

        //Variable Initialisation
        etName = (EditText) rootView.findViewById(R.id.et_alert);
        etNumber = (EditText) rootView.findViewById(R.id.editText2);
        etMail = (EditText) rootView.findViewById(R.id.editText3);

        //Effects
        initAnimation();

        //Initialise Buttons and Event Listener
        setHelpScreen();
        // The button setters look up btEggrafi and btEisodos, so they must run before
        // setRegExListener, whose watchers call checkIfButtonShouldEnable on those buttons after
        // the first edit.
        setHelpListener();
        setEggrafiListener();
        setEisodosListener();
        setCountriesListener();

        // The pattern passed in decides which of the three validity flags the helper updates.
        setRegExListener(etName, namePattern);
        setRegExListener(etNumber, numberPattern);
        setRegExListener(etMail, mailPattern);

        // Show the license agreement dialog
        showLicenseAgreement();
        return rootView;
    }


    /**
     * Re-tests the whole field after every edit. The pattern is compared by identity with the
     * three fields, so only those exact instances update a flag; any other Pattern would update
     * none but still refresh the buttons.
     */
    private void setRegExListener(EditText edTxt, final Pattern pattern) {
        edTxt.addTextChangedListener(new TextWatcher() {

            private boolean isValid(CharSequence text) {
                return pattern.matcher(text).matches();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editText) {
                if (pattern == namePattern) {
                    isNameValid = isValid(editText.toString());
                }else if (pattern == numberPattern) {
                    isNumberValid = isValid(editText.toString());
                }else if (pattern == mailPattern) {
                    isMailValid = isValid(editText.toString());
                }
                Log.e("Info Validation ", isNameValid + "//" + isNumberValid + "//" + isMailValid);
                checkIfButtonShouldEnable();
            }
        });
    }

    /**
     * Sign-up needs all three fields valid, sign-in only the number and e-mail, so a valid number
     * and e-mail with a two-letter name enables just btEisodos.
     */
    public void checkIfButtonShouldEnable(){
        if(isNameValid && isNumberValid && isMailValid){
            btEggrafi.setBackgroundResource(R.drawable.loginbuttonpressed);
            btEggrafi.setTextColor(Color.WHITE);
            btEggrafi.setEnabled(true);
        }else{
            btEggrafi.setBackgroundResource(R.drawable.edit_text_design);
            btEggrafi.setTextColor(Color.parseColor("#c2c2c2"));
            btEggrafi.setEnabled(false);
        }

        if(isNumberValid && isMailValid){
            btEisodos.setBackgroundResource(R.drawable.loginbuttonpressed);
            btEisodos.setTextColor(Color.WHITE);
            btEisodos.setEnabled(true);
        }else {
            btEisodos.setBackgroundResource(R.drawable.edit_text_design);
            btEisodos.setTextColor(Color.parseColor("#c2c2c2"));
            btEisodos.setEnabled(false);
        }
    }


    // Start registering user if all fields have valid entries
    private void signUp() {

        String name, mail;

        name = transformToTrimmedEncoded(etName);
        // Example: prefix "30" and a typed " 12345 " give number "3012345"; the value stays in the
        // field for phase two and the success handlers.
        number = prefix + transformToTrimmedEncoded(etNumber);
        mail = transformToTrimmedEncoded(etMail);



        // The field values are already URL-encoded, so only the agent string is inserted
        // unencoded.
        String url = "https://api.cabdispatch.example/develop/scripts/elsario2/register.php?action=register1"
                + "&number=" + number
                + "&email=" + mail
                + "&agent=" + mainContext.getString(R.string.agent)
                + "&name=" + name;

        Log.e(TAG, "signUp1 " + url);

        new AsyncedServerResponses(mainContext, "signUp1").execute(url);
        this.phase = "signUp1";
    }

    // Sign in an already registered user
    private void signIn() {
        String mail;
        // Sign-in writes the same number field as sign-up, so whichever request was sent last
        // decides what is saved on success.
        number = prefix + transformToTrimmedEncoded(etNumber);
        mail = transformToTrimmedEncoded(etMail);

        String url = "https://api.cabdispatch.example/develop/scripts/elsario2/register.php?action=loginmanual"
                                + "&number=" + number
                                + "&email=" + mail
                                + "&agent=" + mainContext.getString(R.string.agent)
                                + "&version=" + mainActivity.getAppVersion();

        Log.e(TAG, "signIn " + url);

        new AsyncedServerResponses(mainContext, "signIn").execute(url);
        this.phase = "signIn";
    }

    /**
     * Relies on number still holding the value set by signUp, since it is not re-read from the
     * text field here; the PIN is appended as typed.
     */
    private void startSignUpPhaseTwo(String pin) {
        String url = "https://api.cabdispatch.example/develop/scripts/elsario2/register.php?action=register2"
                + "&number=" + number
                + "&userpin=" + pin
                + "&agent=" + mainContext.getString(R.string.agent)
                + "&version=" + mainActivity.getAppVersion();

        Log.e(TAG, "signUp2 " + number);
        new AsyncedServerResponses(mainContext, "signUp2").execute(url);
        this.phase= "signUp2";
    }

    private String transformToTrimmedEncoded(EditText editText){
        String encoded = "";
        try {
            encoded = URLEncoder.encode(editText.getText().toString().trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;
    }
    String number = "";
    String serverPin = "";
    /**
     * An empty reply means the credentials were rejected; any other text is taken as the user PIN
     * and saved with the number before switching to the map screen.
     */
    public void analyzeResponseSignIn(String response) {
        switch (response) {
            case "":
                useErrorAlert(getString(R.string.signin_wrong_data));
                break;
            default:
                dataStorage.saveData("number", number);
                dataStorage.saveData("userpin", response);
                mainActivity.whichFragmentToDisplay("MAP");
                break;
        }
    }

    /**
     * Only "1" continues, by asking for the verification PIN; the four listed error codes show
     * their own message and any other reply is silently ignored.
     */
    public void analyzeResponseSignUp1(String response) {
        switch (response) {
            case "1":
                useVerificationAlert();
                break;
            case "2":
                useErrorAlert(getString(R.string.signup_already_registered));
                break;
            case "-1":
                useErrorAlert(getString(R.string.signup_process_fail));
                break;
            case "-2":
                useErrorAlert(getString(R.string.signup_used_cell));
                break;
            case "-3":
                useErrorAlert(getString(R.string.signup_invalid_data));
                break;
        }
    }

    /**
     * On "1" the augmentedPin argument, not the PIN typed in the dialog, is what gets stored;
     * every other reply is treated as a wrong PIN.
     */
    public void analyzeResponseSignUp2(String response, String augmentedPin) {
        switch (response) {
            case "1":
                dataStorage.saveData("number", number);
                dataStorage.saveData("userpin", augmentedPin);
                mainActivity.whichFragmentToDisplay("MAP");

                break;
            default:
                useErrorAlert(getString(R.string.signup2_wrong_pin));
                break;
        }
    }

    /**
     * The dialog cannot be cancelled and its right button is hidden, so the left button is the
     * only way out, and it always starts phase two, even with an empty PIN.
     */
    private void useVerificationAlert() {
        final CustomAlert verificationAlert = new CustomAlert(mainContext);
        verificationAlert.btRight.setVisibility(View.GONE);
        verificationAlert.dialog.setCancelable(false);
        verificationAlert.btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardManagement.toggle(mainActivity);
                String pin = verificationAlert.etAlert.getText().toString().trim();
                verificationAlert.dialog.dismiss();
                startSignUpPhaseTwo(pin);
            }
        });
    }

    /**
     * One-button message dialog: the text field and right button are hidden and the left button
     * only closes it.
     */
    private void useErrorAlert(String textMessage) {
        final CustomAlert errorAlert = new CustomAlert(mainContext);
        errorAlert.btRight.setVisibility(View.GONE);
        errorAlert.etAlert.setVisibility(View.GONE);
        errorAlert.tvAlert.setText(textMessage);
        errorAlert.btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorAlert.dialog.dismiss();
            }
        });
    }

    /**
     * Shown on every view creation; accepting only dismisses the dialog and nothing is recorded
     * here.
     */
    private void showLicenseAgreement() {
        final LicenseAgreement licenseAgreement = new LicenseAgreement(mainContext);
        licenseAgreement.btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                licenseAgreement.dialog.dismiss();
            }
        });
    }

    private void setEggrafiListener() {
        btEggrafi = (Button) rootView.findViewById(R.id.btAccept);
        //Initially inactive until the fields are valid
        btEggrafi.setEnabled(false);
        btEggrafi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                    signUp();
            }
        });
    }

    private void setEisodosListener() {
        btEisodos = (Button) rootView.findViewById(R.id.btEisodos);
        //Initially inactive until the fields are valid
        btEisodos.setEnabled(false);
        btEisodos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                signIn();
            }
        });
    }

    private void setCountriesListener() {
        btCountries = (ImageButton) rootView.findViewById(R.id.btCountries);
        btCountries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new CountryAdapter is made for each tap and is given the button it was opened
                // from.
                new CountryAdapter(mainContext, btCountries).displayListAlert();
            }
        });
    }

    private void setHelpListener() {
        final ImageView ivHelp = (ImageView) rootView.findViewById(R.id.ivHelp);
        btHelp = (Button) rootView.findViewById(R.id.btHelp);
        btHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Made visible before the animation starts; the touch listener in setHelpScreen
                // reverses this.
                ivHelp.setVisibility(View.VISIBLE);
                ivHelp.startAnimation(animShow);
            }
        });
    }

    private void initAnimation() {
        animShow = AnimationUtils.loadAnimation(mainContext, R.anim.view_show);
        animHide = AnimationUtils.loadAnimation(mainContext, R.anim.view_hide);
    }

    private void setHelpScreen() {
        final ImageView ivHelp = (ImageView) rootView.findViewById(R.id.ivHelp);
        // The drawable name follows the system language, e.g. "en" gives "help_en"; getIdentifier
        // returns 0 when no drawable has that name.
        String theDrawableHelpBackgroundName = "help_" + MainActivity.getSystemLanguage();
        Log.d(TAG, "Image name: "+ theDrawableHelpBackgroundName);
        int resID = getResources().getIdentifier(theDrawableHelpBackgroundName, "drawable", mainActivity.getPackageName());
        ivHelp.setImageResource(resID);
        ivHelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes the touch, so a touch anywhere on the help image hides
                // it.
                ivHelp.startAnimation(animHide);
                ivHelp.setVisibility(View.GONE);
                return true;
            }
        });
    }

    private void setInitialData(DataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }

    /**
     * Needs rootView, so it only works after onCreateView; prefix "30" is shown as "+30" and is
     * used by the next sign-up or sign-in.
     */
    public void setPrefix(String prefix) {
        TextView tvPrefix;
        tvPrefix = (TextView) rootView.findViewById(R.id.tvPrefix);
        tvPrefix.setText("+" + prefix);
        this.prefix = prefix;
    }
}
