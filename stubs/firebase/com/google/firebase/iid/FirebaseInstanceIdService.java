// Stand-in for the push service's client library (Firebase), which needs the push service's
// servers and cannot be had here. Only the members that the app calls; see the README.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that hears of a new push token: the push service calls onTokenRefresh.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
