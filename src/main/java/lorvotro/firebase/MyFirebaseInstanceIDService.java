/*
 * Handles FCM token refreshes by comparing the token saved in shared preferences under "fcm token"
 * with the current Firebase token. It registers the new one through NotificationUtil and logs it
 * on every refresh.
 */
package lorvotro.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import lorvotro.util.NotificationUtil;
import lorvotro.util.SharedPrefConnector;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    final String TAG = "MyFirebaseInstanceIDService";

    @Override
    public void onTokenRefresh() {
        String currentToken = SharedPrefConnector.getString(getApplicationContext(), "fcm token", "");
        String newToken = FirebaseInstanceId.getInstance().getToken();

        // Both branches reduce to one rule: register only when the new token is non-empty and
        // differs from the stored one; an empty stored token is just one case of difference.
        if ((currentToken.isEmpty() && !newToken.isEmpty()) || (!currentToken.equals(newToken) && !newToken.isEmpty()))
            NotificationUtil.registerToken(newToken, getApplicationContext(), null);

        NotificationUtil.printConsoleLog(TAG, "New fcm token", FirebaseInstanceId.getInstance().getToken());
    }
}
