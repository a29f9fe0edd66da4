/*
 * Builds and at once shows a title-less dialog from the alert layout, exposing its two buttons,
 * text field and message view so that callers hide, label and wire them while the dialog is
 * already visible.
 */
package com.elsario.pireasp1;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CustomAlert {
    public Dialog dialog;
    public Button btLeft,btRight;
    public EditText etAlert;
    public TextView tvAlert;
    Context localContext;

    public CustomAlert(final Context context){

        localContext = context;

        //set up custom dialog
        dialog = new Dialog(localContext, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert);

        dialog.setCanceledOnTouchOutside(true);

        btLeft = (Button) dialog.findViewById(R.id.bt_left);
        btRight = (Button) dialog.findViewById(R.id.bt_right);
        etAlert = (EditText) dialog.findViewById(R.id.et_alert);
        tvAlert = (TextView) dialog.findViewById(R.id.tv_alert);

        dialog.show();
    }
    public void setNotCancelable(){
        // Turns off cancelling the dialog with the back key.
        dialog.setCancelable(false);
    }
}
