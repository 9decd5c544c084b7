/*
 * Turns incoming FCM data messages into either an in-app reload broadcast or a status-bar
 * notification. The payload must carry an integer "id", a "title" and a "message". A non-empty
 * "isRepoBike" value switches the notification's target screen from BidNowActivity to
 * RepoBidNowActivity.
 */
package lorvotro.firebase;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.BidNowActivity;
import lorvotro.doseatdealerapp.activity.RepoBidNowActivity;
import lorvotro.util.NotificationUtil;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    final String TAG = "MyFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        NotificationUtil.printConsoleLog(TAG, "fcm message", remoteMessage.getData().toString());

        Map<String, String> map = remoteMessage.getData();

        // Used as the notification id; a missing or non-numeric "id" throws here, before any
        // broadcast or notification.
        int id = Integer.parseInt(map.get("id").toString());
        String title = map.get("title");
        String message = map.get("message");

        Intent intent = new Intent(this, BidNowActivity.class);

        if (map.containsKey("isRepoBike") && (map.get("isRepoBike") != null && !map.get("isRepoBike").equals("")))
            intent = new Intent(this, RepoBidNowActivity.class);

        // The exact title "Refresh Auction" acts as a control message: it only sends the local
        // reload broadcast, so no notification appears and the chosen intent goes unused.
        if (title.equals("Refresh Auction")) {
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getBaseContext());
            broadcaster.sendBroadcast(new Intent("com.lorvotro.doseatdealerapp.realoadbids"));
        } else {
            NotificationUtil.setNotification(
                    id, title, message, false, -1, getApplicationContext(),
                    R.raw.doseatauction, intent);
        }
    }
}
