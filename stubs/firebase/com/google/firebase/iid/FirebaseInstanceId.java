// Stand-in for the push service's client library (Firebase), which needs the push service's
// servers and cannot be had here. Only the members that the app calls; see the README.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Gives this install's push token: made once, then the same on every call.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
