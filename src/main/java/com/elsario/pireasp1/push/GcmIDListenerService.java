/*
 * When the instance ID token is refreshed, reads the stored "number" and "userpin" and passes them
 * to PushRegistrator, which fetches a new token and sends it on a background thread.
 */
package com.elsario.pireasp1.push;

import com.elsario.pireasp1.DataStorage;
import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        DataStorage dataStorage = new DataStorage(this);

        String number = dataStorage.getData("number");
        String userpin = dataStorage.getData("userpin");

        PushRegistrator pushRegistrator = new PushRegistrator(this);
        pushRegistrator.registerPushNotifications(number, userpin);

    }
}
