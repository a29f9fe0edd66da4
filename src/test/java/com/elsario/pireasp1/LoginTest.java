/*
 * Robolectric tests of the licence dialog and the login screen: the licence text by locale, the
 * field patterns that enable the two buttons, the country picker that sets the number's prefix,
 * the help image, hiding the keyboard on a tap, and registration and sign-in against the server.
 * Fields are filled by setting their text directly, and server answers are awaited as the alerts
 * they produce, matched by their message. Results are checked in DataStorage, where a successful
 * sign-in or registration leaves the full number, prefix included, and the account's pin.
 */
package com.elsario.pireasp1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The licence agreement and the login screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServices.class)
public class LoginTest {

    @After
    public void settle() {
        Host.settle();
    }

    /**
     * Sets a field's text directly, with no typing or key events.
     */
    static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The login screen's name, number and e-mail fields, in that order; the number is typed
     * without its prefix.
     */
    static void fill(MainActivity activity, String name, String number, String mail) {
        type(activity, R.id.et_alert, name);
        type(activity, R.id.editText2, number);
        type(activity, R.id.editText3, mail);
    }

    /** Waits for the alert that shows this message, as the server's answer comes back. */
    static Dialog awaitAlert(int message) {
        String expected = Host.app().getString(message);
        // The latest dialog may be another kind that lacks tv_alert, so that view's presence is
        // checked before its text is read, which would otherwise fail on a null view.
        Host.await(() -> Host.dialog().isShowing() && Host.dialog().findViewById(R.id.tv_alert) != null
                && Host.text(Host.dialog(), R.id.tv_alert).equals(expected));
        return Host.dialog();
    }

    static String stored(String key) {
        // Reads a value the app saved; after a refused sign-in the userpin is expected to read
        // "empty".
        return new DataStorage(Host.app()).getData(key);
    }

    @Test
    public void theLicenceCannotBeCancelledShowsTheEnglishTextAndAcceptClosesIt() {
        // Once the launch screen has passed, the licence is expected to be the latest dialog.
        Host.start();
        Dialog licence = Host.dialog();
        assertFalse(shadowOf(licence).isCancelable());
        // Its text arrives later, so it is awaited rather than read at once.
        Host.await(() -> Host.text(licence, R.id.tvAgreement).startsWith("LICENCE AGREEMENT"));
        Host.click(licence, R.id.btAccept);
        assertFalse(licence.isShowing());
    }

    @Test
    @Config(qualifiers = "el")
    public void inGreekTheLicenceTextAndTheHelpImageAreGreek() {
        // The el qualifier runs the app in Greek, so the licence text and the help image are
        // expected from Greek resources.
        MainActivity activity = Host.start();
        Dialog licence = Host.dialog();
        Host.await(() -> Host.text(licence, R.id.tvAgreement).startsWith("ΣΥΜΦΩΝΙΑ"));
        ImageView help = activity.findViewById(R.id.ivHelp);
        assertEquals(R.drawable.help_el, shadowOf(help.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theFieldPatternsEnableAndDisableRegistrationAndSignIn() {
        MainActivity activity = Host.start();
        View registration = activity.findViewById(R.id.btAccept);
        View signIn = activity.findViewById(R.id.btEisodos);
        // With the name empty, a ten-digit number and a full address, sign-in, which needs no
        // name, is on and registration is off.
        fill(activity, "", "6912345678", "user@example.com");
        assertTrue(signIn.isEnabled());
        assertFalse(registration.isEnabled());
        // Adding a name turns registration on.
        type(activity, R.id.et_alert, "Maria K.");
        assertTrue(registration.isEnabled());
        // Four digits are too few for either button.
        type(activity, R.id.editText2, "6912");
        assertFalse(registration.isEnabled());
        assertFalse(signIn.isEnabled());
        type(activity, R.id.editText2, "6912345678");
        // An address with no dot after the @ turns both buttons off again.
        type(activity, R.id.editText3, "user@example");
        assertFalse(registration.isEnabled());
        assertFalse(signIn.isEnabled());
    }

    @Test
    public void theCountryPickerSetsTheFlagAndPrefixThatTheNumberUsesAndCancelCloses() throws Exception {
        MainActivity activity = Host.start();
        ImageView flag = activity.findViewById(R.id.btCountries);
        Host.click(flag);
        AlertDialog countries = (AlertDialog) Host.dialog();
        ListAdapter rows = countries.getListView().getAdapter();
        // The picker lists 12 countries, Greece first, with its flag as the row's left compound
        // drawable.
        assertEquals(12, rows.getCount());
        TextView greece = (TextView) rows.getView(0, null, countries.getListView());
        assertEquals(R.drawable.greece, shadowOf(greece.getCompoundDrawables()[0]).getCreatedFromResId());

        // Picking position 2 selects Australia; clock(0) runs pending main-looper work before the
        // dialog, flag and +61 prefix are checked.
        countries.getListView().performItemClick(null, 2, 2);
        Host.clock(0);
        assertFalse(countries.isShowing());
        assertEquals(R.drawable.australia, shadowOf(flag.getBackground()).getCreatedFromResId());
        assertEquals("+61", ((TextView) activity.findViewById(R.id.tvPrefix)).getText().toString());

        // newNumber() gives 3069 plus eight digits; dropping the first four and prefixing 61
        // gives, for 306912345678, the number 6112345678.
        String number = "61" + Host.newNumber().substring(4);
        Host.account(number, "au@example.com");
        // Only the digits after 61 are typed; the stored number being the full one shows the
        // picked prefix is put in front.
        fill(activity, "", number.substring(2), "au@example.com");
        Host.click(activity.findViewById(R.id.btEisodos));
        Host.await(() -> activity.getDisplayedFragment().equals("MAP"));
        assertEquals(number, stored("number"));

        // The login screen is brought back by hand so the picker can be reopened, and its negative
        // button closes it without a pick.
        activity.whichFragmentToDisplay("LOGIN");
        Host.clock(0);
        Host.click(activity.findViewById(R.id.btCountries));
        AlertDialog again = (AlertDialog) Host.dialog();
        Host.click(again.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(again.isShowing());
    }

    @Test
    public void helpShowsTheHelpImageAndATouchHidesIt() {
        MainActivity activity = Host.start();
        ImageView help = activity.findViewById(R.id.ivHelp);
        // The help image starts hidden; the help button shows it, in English under the default
        // locale.
        assertEquals(View.GONE, help.getVisibility());
        Host.click(activity.findViewById(R.id.btHelp));
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(R.drawable.help_en, shadowOf(help.getDrawable()).getCreatedFromResId());
        // A touch down on the image hides it again.
        help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, help.getVisibility());
    }

    @Test
    public void aShortTapHidesTheKeyboardAndADragDoesNot() {
        MainActivity activity = Host.start();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View number = activity.findViewById(R.id.editText2);
        // The keyboard is shown first, so each gesture's effect on it can be seen.
        keyboard.showSoftInput(number, 0);
        // Down and up 200 px apart count as a drag and leave the keyboard up.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 440, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 440, 0));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Down and up 5 px apart in each direction count as a tap and hide it; both gestures carry
        // time 0, so only their distance differs.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 440, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 105, 445, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void registrationWithTheSmsPinStoresTheAccountAndShowsTheMap() throws Exception {
        MainActivity activity = Host.start();
        // Dropping the leading 30 leaves the ten digits typed into the number field; the stored
        // number checked below expects the app's default prefix to be 30.
        String digits = Host.newNumber().substring(2);
        fill(activity, "Maria", digits, "maria@example.com");
        Host.click(activity.findViewById(R.id.btAccept));
        // Registering shows an alert asking for the PIN, which the server sends by SMS and writes
        // to its log.
        Dialog pinAlert = awaitAlert(R.string.pin_prompt);
        String sms = Host.fromServerLog("SMS to \\+30" + digits + ": your PIN is (\\d+)");
        ((EditText) pinAlert.findViewById(R.id.et_alert)).setText(sms);
        // The PIN goes into the alert's own field and is confirmed with its left button.
        Host.click(pinAlert, R.id.bt_left);
        Host.await(() -> activity.getDisplayedFragment().equals("MAP"));
        assertEquals("30" + digits, stored("number"));
        // A manual sign-in on the server returns the account's pin, which must match what the app
        // stored and differ from the SMS PIN.
        String pin = new JSONObject(Host.post("loginmanual&number=30" + digits + "&email=maria@example.com")).getString("userpin");
        assertEquals(pin, stored("userpin"));
        assertNotEquals(sms, pin);
    }

    @Test
    public void eachOtherRegistrationAnswerShowsItsAlert() throws Exception {
        MainActivity activity = Host.start();
        String digits = Host.newNumber().substring(2);
        // The number is registered beforehand with the same e-mail, so the first attempt hits an
        // existing account; each alert is closed with its left button before the next attempt.
        Host.account("30" + digits, "nikos@example.com");
        fill(activity, "Nikos", digits, "nikos@example.com");
        Host.click(activity.findViewById(R.id.btAccept));
        Host.click(awaitAlert(R.string.signup_already_registered), R.id.bt_left);

        // The same number with another e-mail is expected to be reported as a number already used.
        type(activity, R.id.editText3, "other@example.com");
        Host.click(activity.findViewById(R.id.btAccept));
        Host.click(awaitAlert(R.string.signup_used_cell), R.id.bt_left);

        // A five-digit number is expected to be refused as invalid data.
        type(activity, R.id.editText2, "12345");
        Host.click(activity.findViewById(R.id.btAccept));
        Host.click(awaitAlert(R.string.signup_invalid_data), R.id.bt_left);

        // The answer -1 is fed straight to manageAsyncResults under the signUp1 tag, reaching the
        // process-failure alert without the server.
        activity.manageAsyncResults("-1", "", "signUp1");
        Host.click(awaitAlert(R.string.signup_process_fail), R.id.bt_left);

        // A fresh number reaches the PIN step, where a wrong PIN gives its own alert and leaves
        // the login shown.
        String fresh = Host.newNumber().substring(2);
        type(activity, R.id.editText2, fresh);
        Host.click(activity.findViewById(R.id.btAccept));
        Dialog pinAlert = awaitAlert(R.string.pin_prompt);
        ((EditText) pinAlert.findViewById(R.id.et_alert)).setText("wrong");
        Host.click(pinAlert, R.id.bt_left);
        awaitAlert(R.string.signup2_wrong_pin);
        assertEquals("LOGIN", activity.getDisplayedFragment());
    }

    @Test
    public void signInWithTheRightDataShowsTheMapAndWithWrongDataAnAlert() throws Exception {
        MainActivity activity = Host.start();
        String number = Host.newNumber();
        String pin = Host.account(number, "eleni@example.com");
        // The e-mail does not match the account, so the sign-in is refused and the stored pin
        // reads empty.
        fill(activity, "", number.substring(2), "someone@example.com");
        Host.click(activity.findViewById(R.id.btEisodos));
        Host.click(awaitAlert(R.string.signin_wrong_data), R.id.bt_left);
        assertEquals("empty", stored("userpin"));

        // With the account's own e-mail the sign-in succeeds and stores the full number and the
        // pin the server made.
        type(activity, R.id.editText3, "eleni@example.com");
        Host.click(activity.findViewById(R.id.btEisodos));
        Host.await(() -> activity.getDisplayedFragment().equals("MAP"));
        assertEquals(number, stored("number"));
        assertEquals(pin, stored("userpin"));
    }
}
