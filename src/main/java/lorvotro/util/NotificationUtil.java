/*
 * Posts status notifications, either plain with an optional indeterminate progress bar or inbox
 * style with one line per message, and registers a device token with the server. Both posting
 * methods rebuild the shared static manager and builder on each call, then notify under the id
 * cast to int, so reusing an id replaces the earlier notification. registerToken wraps the token
 * as JSON, and RegisterToken stores it in shared preferences only after the server answers "true".
 */
package lorvotro.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import lorvotro.apiclient.SimplePost;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtil {
    final static String TAG = "NotificationUtil";
    /**
     * Each posting call overwrites both fields, so no settings carry over from one notification to
     * the next.
     */
    static NotificationManagerCompat mNotifyManager;
    static NotificationCompat.Builder mBuilder;

    public static void setNotification(long id, String title, String message, boolean showProgress,
                                       int progress, Context context, int sound, Intent intent) {

        mNotifyManager = NotificationManagerCompat.from(context);
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        if (showProgress) {
            // Passing true as the third argument makes the bar indeterminate, so the progress
            // value does not change what is drawn. Auto-cancel is off, so tapping does not dismiss
            // an in-progress notification.
            mBuilder.setProgress(100, progress, true);
            mBuilder.setAutoCancel(false);
        } else {
            mBuilder.setAutoCancel(true);
        }

        mBuilder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        mBuilder.setSmallIcon(R.mipmap.ic_new_launcher);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_new_launcher));
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        if (intent != null) {
            // The notification's id is its request code, and FLAG_UPDATE_CURRENT gives the pending
            // intent this intent's extras. FLAG_ONE_SHOT lets the pending intent fire only once.
            mBuilder.setContentIntent(PendingIntent.getActivity(context, (int) id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // -1 means no custom sound. Any other value is a resource id, turned into an
        // android.resource URI for this package.
        if (sound != -1) {
            mBuilder.setSound(Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + sound));
        }

        // The long id is truncated to int, so ids that differ only above the low 32 bits share one
        // notification.
        mNotifyManager.notify((int) id, mBuilder.build());
    }

    public static void setInboxStyleNotification(long id, String title, String[] message,
                                                 int count, Context context, int sound, Intent intent) {
        NotificationCompat.InboxStyle inboxStyle;
        mNotifyManager = NotificationManagerCompat.from(context);
        mBuilder = new NotificationCompat.Builder(context);
        inboxStyle = new NotificationCompat.InboxStyle();
        mBuilder.setContentTitle(title);
        for (int i = 0; i < message.length; i++) {
            inboxStyle.addLine(message[i]);
        }
        mBuilder.setAutoCancel(true);
        // A zero maximum with indeterminate false shows no progress bar. count is set as the
        // notification's number.
        mBuilder.setProgress(0, 0, false);
        mBuilder.setNumber(count);

        mBuilder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        mBuilder.setSmallIcon(R.mipmap.ic_new_launcher);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_new_launcher));
        mBuilder.setStyle(inboxStyle);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        if (intent != null) {
            mBuilder.setContentIntent(PendingIntent.getActivity(context, (int) id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if (sound != -1) {
            mBuilder.setSound(Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + sound));
        }

        mNotifyManager.notify((int) id, mBuilder.build());
    }

    public static void registerToken(String token, Context context, LorvotroBaseActivity activity) {
        JSONObject obj = new JSONObject();
        try {
            // The token is stored under "deviceId", the same key RegisterToken reads it back from.
            obj.put("deviceId", token);
            new RegisterToken(obj, context, activity).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void printConsoleLog(String TAG, String label, String log) {
        if ("auctions.example".equals("auctions-staging.example")) {
            System.out.println("---" + "--" + TAG + "--" + label + ": " + log);
        }
    }

    private static class RegisterToken extends SimplePost {
        Context context;
        LorvotroBaseActivity activity;
        String token;

        public RegisterToken(JSONObject obj, Context context, LorvotroBaseActivity activity) {
            super("http://auctions.example:8080/fcm", obj);
            this.context = context;
            this.activity = activity;
            try {
                // A missing key leaves token null, and the exception is ignored.
                token = obj.getString("deviceId");
            } catch (Exception e) {
            }
        }

        @Override
        protected void onSuccess() throws Exception {
            // The raw body must be exactly "true". Only then is the token saved under "fcm token",
            // so a failed registration leaves the stored value untouched.
            if (getRawResponse().equals("true")) {
                SharedPrefConnector.putString(context, "fcm token", token);
                printConsoleLog(TAG, "Registered token", token);
            } else {
                printConsoleLog(TAG, "problem registering token", "");
            }
        }

        @Override
        protected void onError() throws Exception {
            printConsoleLog(TAG, "Registering token error", error);
            // Only this exact error text shows the session-expired alert, and only when an
            // activity was given. Other errors are just logged.
            if (error.equals("Auth token expired")) {
                if (activity != null) {
                    activity.showSessionExpiredAlert();
                }
            }
        }
    }

}
