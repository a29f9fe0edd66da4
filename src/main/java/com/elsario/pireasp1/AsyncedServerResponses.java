/*
 * Sends a POST to a URL on a background thread, reads the reply body into a string and then, on
 * the UI thread, reads status and userpin from it as JSON. It hands both, with the phase given at
 * construction, to MainActivity.manageAsyncResults; a failed request or a reply that is not JSON
 * hands on an empty status and userpin. A progress dialog appears in onPreExecute and is dismissed
 * only after that callback returns. inputStream and result are fields so that
 * doInBackground can pass the reply text on to onPostExecute.
 */
package com.elsario.pireasp1;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncedServerResponses extends AsyncTask<String,String,Void> {

    Context localContext;
    ProgressDialog progressDialog;
    MainActivity mainActivity;
    String phase="";
    InputStream inputStream = null;
    String result = "";
    private static final String TAG = "com.autotaxi";
    //constructor
    public AsyncedServerResponses(Context parentContext,String phase){

        localContext = parentContext;
        // The context must be a MainActivity; any other context fails here with a
        // ClassCastException.
        mainActivity = (MainActivity)localContext;//link to parent activity
        this.phase = phase;

    }

    @Override
    protected void onPreExecute() {

        SpannableString spn = new SpannableString(localContext.getString(R.string.async_system_communication));
        // Enlarges the whole message, from index 0 to its full length, by a factor of 1.2.
        spn.setSpan(new RelativeSizeSpan(1.2f), 0,spn.length(), 0);

        progressDialog = new ProgressDialog(localContext);
        progressDialog.setMessage(spn);
        progressDialog.show();
        // The listener is empty, so cancelling the dialog only closes it; the task keeps running
        // and onPostExecute still calls back.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    protected Void doInBackground(String... urls) {

        // Only the first argument is used; any further URLs are ignored.
        String url = urls[0];
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        //http post
        try{
            HttpClient httpclient = new DefaultHttpClient();
            Log.d("URL",url);
            HttpPost httppost = new HttpPost(url);
            // The list is never filled, so the POST carries an empty form body.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();

        }catch(UnsupportedEncodingException e){
            Log.e("UnsupportedEncodingException",e.toString());
            e.printStackTrace();
        }catch(ClientProtocolException e){
            Log.e("ClientProtocolException",e.toString());
            e.printStackTrace();
        }catch(IllegalStateException e){
            Log.e("IllegalStateException",e.toString());
            e.printStackTrace();
        }catch(IOException e){
            Log.e("IOException",e.toString());
            e.printStackTrace();
        }

        //convert response to string
        try{
            // If the request above failed, inputStream is still null and this step throws; the
            // catch below logs it and result keeps its empty value.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"utf-8"),8);
            StringBuilder sb = new StringBuilder();
            String line= null;
            while((line = reader.readLine()) != null){
                // readLine drops each line terminator, so a newline is appended instead; a
                // one-line reply ends with a trailing newline, which JSONObject skips as
                // whitespace.
                sb.append(line + "\n");
            }
            inputStream.close();
            result = sb.toString();
        }catch(Exception e){
            Log.e("StringBuilding & BufferedReader", "Error converting result "+e.toString());
            // A read that fails half-way still releases the stream and its connection.
            try { if (inputStream != null) inputStream.close(); } catch (IOException closing) {}
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void voids) {

        //parse json data
        try{

            // An empty result, as left by a failed request, throws JSONException here, and the
            // catch below calls back with an empty status and userpin.
            JSONObject json_data = new JSONObject(result);

            String status = "";
            // A missing key leaves the value as an empty string, which auto sign-in treats as a
            // status other than "1".
            if (json_data.has("status"))
                status = json_data.getString("status");
            String userpin="";
            if (json_data.has("userpin"))
                userpin = json_data.getString("userpin");
            Log.d(TAG,"status: "+status+",phase: "+phase);

            mainActivity.manageAsyncResults(status,userpin,phase);

            progressDialog.dismiss();

        }catch(JSONException e){
            Log.e("JSONException", "Error: " + e.toString());
            mainActivity.manageAsyncResults("","",phase);
            progressDialog.dismiss();
        }
    }

}
