package com.elsario.pireasp1.push;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PushRegistrator  {
    Context callerContext;

    public PushRegistrator( Context context ) {
        callerContext = context;
    }

    public void registerPushNotifications(final String number , final String userpin){
        // Token fetch does network I/O, so it runs off the calling thread.
        new Thread() {
            @Override
            public void run() {
                String token = getToken();
                // Without a token (the fetch failed) there is nothing to send.
                if (token != null) sendTokenToServer(token , number , userpin);
            }
        }.start();
    }



    private String getToken(){
         InstanceID instanceID = InstanceID.getInstance(callerContext);
         String token = null;
         try {
             // Placeholder sender ID; the token request must use the real project sender ID.
             token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
         } catch (IOException e) {
             e.printStackTrace();
         }
        // Logs only whether a token arrived, never the token itself.
        Log.d("com.autotaxi" , "Token received: " + (token != null));
         return token;

    }

    private void sendTokenToServer(String gcmToken , final String number , final String userpin){
        try {
            // Credentials travel in the query string even though the method is POST; the body
            // stays empty.
            URL url = new URL("https://customers.company.example/develop/scripts/elsario2/register.php?action=savetoken&number=" + encode(number) + "&userpin=" + encode(userpin) + "&token=" + encode(gcmToken));
            // the query holds the user pin and token, so only the path is logged
            Log.e("com.autotaxi", url.getPath());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            // Reading the input stream is what sends the request and waits for the reply; the
            // reader is closed unread, which releases the connection.
            InputStream inStream = urlConnection.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream));
            bReader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // null values are sent as the text "null"
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

}
