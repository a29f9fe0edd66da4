/*
 * Static helpers for the soft keyboard: toggle flips it depending on whether the input method is
 * active, and hide closes it using the window token of the activity's container view, which must
 * exist in the layout.
 */
package com.elsario.pireasp1;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class KeyboardManagement {

    public static void toggle(Activity activity){
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()){//if keyboard active
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }else{
            imm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hide(Activity activity){
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.findViewById(R.id.container).getApplicationWindowToken(), 0);

    }
}
