package com.elsario.pireasp1.https;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the org.apache.http clients that RestClient executes its requests on.
 */
@SuppressWarnings("deprecation")
public class HTTPUtils {

    /**
     * @param secure true for a client that speaks https only, false for one that speaks http only
     */
    public static HttpClient getNewHttpClient(boolean secure) {
        SchemeRegistry registry = new SchemeRegistry();
        if (secure) {
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        } else {
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        }
        HttpParams params = new BasicHttpParams();
        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(connectionManager, params);
    }
}
