/*
 * Stand-in for Google's play-services-gcm GoogleCloudMessaging, which no registry serves here:
 * only the token scope that the app asks InstanceID for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
