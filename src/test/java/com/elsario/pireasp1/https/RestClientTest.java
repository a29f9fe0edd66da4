package com.elsario.pireasp1.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elsario.pireasp1.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** URL shortening. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    @Test
    public void postRequestSendsItsJsonToTheShortenerAndReturnsTheReply() throws Exception {
        Host.fromServerLog("(listening)");
        JSONObject reply = new JSONObject(RestClient.getInstance().postRequest());
        assertEquals("https://www.google.com/", reply.getString("longUrl"));
        assertTrue(reply.getString("id").startsWith("https://goo.gl/"));
    }
}
