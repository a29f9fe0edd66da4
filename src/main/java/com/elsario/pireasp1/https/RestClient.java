/*
 * Sends two blocking HTTP requests through one lazily created shared instance: a POST with a fixed
 * JSON body, and a GET for a text whose URL depends on the system language. Each request builds a
 * new client from HTTPUtils, runs the request and reads the response body into a string. The HTTPS
 * variant of the client is chosen when the URL starts with "https". Any exception is swallowed, so
 * callers get an empty string on failure, never an exception.
 */
package com.elsario.pireasp1.https;

import com.elsario.pireasp1.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Singleton client for HTTP(S) requests,
 * built on org.apache.http.
 */
@SuppressWarnings("deprecation")
public class RestClient {
    private static final String HTTPS_STRING = "https";
    String REST_SERVER_HTTPS_POST_URI = "https://www.googleapis.com/urlshortener/v1/url";
    private static RestClient instance;

    private RestClient() {
    }

    /**
     * Singleton getInstance
     *
     * @return RestClient instance
     */
    public static RestClient getInstance() {
        // The first call creates the instance, and every later call returns that same object.
        if (null == instance)
            instance = new RestClient();

        return instance;
    }

    public String postRequest() {
        // The flag is true here, because the URI begins with "https".
        HttpClient httpClient = HTTPUtils.getNewHttpClient(REST_SERVER_HTTPS_POST_URI.startsWith(HTTPS_STRING));
        //create the post request
         URI jsonUri = URI.create(REST_SERVER_HTTPS_POST_URI);
        HttpPost httpPostRequest = new HttpPost(jsonUri);

        // Stays "" when any step below throws, since the catch discards the exception.
        String result = "";

        try {
            //set entity
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("longUrl", "https://www.google.com/");
            httpPostRequest.setEntity(new StringEntity(jsonParam.toString(), HTTP.UTF_8));
            //set headers
            httpPostRequest.setHeader("Content-Type", "application/json");

            //execute request
            HttpResponse response = httpClient.execute(httpPostRequest);

            //read content as string
            InputStream instream = response.getEntity().getContent();
            result = convertStreamToString(instream);

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Also used as a public static helper; the caller's stream is consumed and closed.
     */
    public static String convertStreamToString(InputStream is)
            throws Exception {
        // InputStreamReader without a charset decodes with the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            // readLine strips line terminators, so a body "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            // The stream is closed when reading finishes and when readLine throws.
            is.close();
        }
        return sb.toString();
    }

    /**
     * Downloads the license agreement text.
     *
     * @return - service response, empty on failure
     */
    public String getRequest() {
        //create client
        HttpClient httpClient = HTTPUtils.getNewHttpClient(chooseLicenseUrl().startsWith(HTTPS_STRING));
        //create uri of the license text
        URI jsonUri = URI.create(chooseLicenseUrl());
        //create the get request
        HttpGet httpGetRequest = new HttpGet(jsonUri);
        String result = "";
        try {
            //execute request
            HttpResponse response = httpClient.execute(httpGetRequest);
            //read content as string
            HttpEntity entity = response.getEntity();

            // UTF-8 applies only when the entity declares no charset. A null entity throws, and
            // the empty result is kept.
            result = EntityUtils.toString(entity, HTTP.UTF_8);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Picks the Greek text when the language equals "el"; "en", "de" or any other value gets the
     * English text. getRequest calls this twice, once for the client flag and once for the URI.
     */
    public String chooseLicenseUrl() {
        return MainActivity.getSystemLanguage().equals("el") ? "https://apps.company.example/ios/elsario/license_agreement_el.txt" : "https://apps.company.example/ios/elsario/license_agreement_en.txt";
    }


}
