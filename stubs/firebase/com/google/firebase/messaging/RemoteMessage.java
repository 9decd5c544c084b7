// Stand-in for the push service's client library (Firebase), which needs the push service's
// servers and cannot be had here. Only the members that the app calls; see the README.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * One push message with its data payload.
 */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
