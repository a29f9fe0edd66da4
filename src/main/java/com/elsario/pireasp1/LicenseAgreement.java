/*
 * Shows a dialog that cannot be cancelled, holding the license text and an accept button, and
 * fills the text from RestClient on a worker thread. The constructor first creates a Handler on
 * the main looper, then starts the fetch, then builds and shows the dialog; the fetched text
 * reaches the TextView through that Handler.
 */
package com.elsario.pireasp1;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elsario.pireasp1.https.RestClient;

public class LicenseAgreement {

	public Dialog dialog;
	
	public Button btAccept;
	public TextView tvAgreement;
	Context localContext;
	private Handler handler;
	
	public LicenseAgreement(Context context){
		
		this.localContext = context;
        // Must run before the fetch starts, because the worker thread posts its result through
        // handler.
        createHandler(context);
        getLicenseContentFromUrl();

        dialog = new Dialog(this.localContext,R.style.ThemeDialogCustom);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    startLicense();
	    dialog.show();  
	}
	
	private void startLicense(){
			
		dialog.setContentView(R.layout.license_agreement);

		btAccept = (Button) dialog.findViewById(R.id.btAccept);
        tvAgreement = (TextView) dialog.findViewById(R.id.tvAgreement);
		tvAgreement.setMovementMethod(new ScrollingMovementMethod());

        dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
	}

    private void getLicenseContentFromUrl() {
	    new Thread(new Runnable(){
	        String data;
            @Override
            public void run() {
                try {
                    data = RestClient.getInstance().getRequest();
                    // Views may only be touched on the main thread; when the constructor itself
                    // runs there, the posted runnable executes after startLicense has assigned
                    // tvAgreement.
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            tvAgreement.setText(data);
                        }
                    });

                } catch (Exception e) {
                    // On failure only the stack trace is printed and the text view keeps whatever
                    // the layout gives it.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void createHandler(Context localContext){
        handler = new Handler(localContext.getMainLooper());
    }
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }
}
