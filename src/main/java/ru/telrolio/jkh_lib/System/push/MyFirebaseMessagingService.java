/*
 * Receives push messages and turns them into either a notification or an incoming-call screen. A
 * message with a notification payload becomes a tappable notification that opens the activity
 * named in a string resource, with every data pair copied into the intent. A data-only message
 * with a `call` key is checked against the intercom settings in `canCall`. If allowed, `startApp`
 * opens the call activity directly when the app's process looks active or the OS is below API 29.
 * Otherwise it posts a high-importance full-screen notification. Both notification paths post with
 * ID 0, so a newer push replaces the one shown before it.
 */
package ru.telrolio.jkh_lib.System.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Parsers.SqlLiteParser;
import ru.telrolio.core_lib.Store.GlobalParameter;
import ru.telrolio.jkh_lib.Models.Settings;
import ru.telrolio.jkh_lib.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (!remoteMessage.getData().isEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String body = remoteMessage.getNotification().getBody();
            String title = remoteMessage.getNotification().getTitle();
            Log.d(TAG, "Message Notification Body: " + body);
            sendNotification(title, body, remoteMessage);
        } else {
            if (!remoteMessage.getData().isEmpty()) {
                if (remoteMessage.getData().containsKey("call")) {
                    if (canCall())
                        startApp(remoteMessage);
                }
            }
        }
    }

    /**
     * The target activity is resolved by reflection from the `notif_activ_open` string. Data pairs
     * are added after `title`, `body` and `isNew`, so a data key with one of those names
     * overwrites it.
     */
    private void sendNotification(String title, String messageBody, RemoteMessage remoteMessage) {
        try {

            Class<?> cls = Class.forName(getString(R.string.notif_activ_open));
            Intent intent = new Intent(this, cls);
            intent.putExtra("title", title);
            intent.putExtra("body", messageBody);
            intent.putExtra("isNew", true);
            for (Map.Entry<String, String> s : remoteMessage.getData().entrySet()) {
                intent.putExtra(s.getKey(), s.getValue());
            }
            // `CLEAR_TOP` reuses an existing instance of the target activity and closes the
            // activities above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_IMMUTABLE is required for pending intents from API 31; ONE_SHOT lets this one
            // fire only once, and UPDATE_CURRENT gives an unsent one this push's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String channelId = getString(R.string.notif_channel);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_notif)
                            .setContentTitle(title)
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setChannelId(channelId)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating the channel on every push is harmless; re-creating an existing channel
                // ID does not reset the user's settings for it.
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            // Catches a `notif_activ_open` value that names no class.
            e.printStackTrace();
        }
    }

    /**
     * Any failure, including a bad class name in `mod_calls`, is reported as a toast instead of
     * being thrown.
     */
    private void startApp(RemoteMessage remoteMessage) {
        try {
            Class<?> cls = Class.forName(getString(R.string.mod_calls));
            Intent intent = new Intent(this, cls);
            for (Map.Entry<String, String> s : remoteMessage.getData().entrySet()) {
                intent.putExtra(s.getKey(), s.getValue());
            }
            // `NEW_TASK` is required to start an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 29, activities cannot be started from the background. In that case the call
            // is offered as a full-screen-intent notification instead.
            if (isAppRunning() || android.os.Build.VERSION.SDK_INT < 29) {
                startActivity(intent);
            } else {
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationManager mNotifictionManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Calls use their own channel: an existing channel's importance cannot be raised.
                String channelId = getString(R.string.notif_channel) + "_call";
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, channelId)
                                .setSmallIcon(R.drawable.ic_notif)
                                .setContentTitle("Звонок в домофон")
                                .setContentText(" ")
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                                .setChannelId(channelId)
                                .setContentIntent(contentIntent)
                                .setFullScreenIntent(contentIntent, true);

                // Since android Oreo notification channel is needed.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(channelId,
                            "Channel human readable title",
                            NotificationManager.IMPORTANCE_HIGH);
                    channel.setAllowBubbles(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mNotifictionManager.createNotificationChannel(channel);
                }

                mNotifictionManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }
        } catch (Exception e) {
            // The toast is posted to the main looper because this method runs on the messaging
            // service's worker thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "err " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * `GlobalParameter.LocalDBHelper` is set before `Settings.LoadObject()` is called. Calls are
     * refused when there are no settings, no `JsonParams`, or `useIntercom` is not true. The
     * optional `IntercomFrom`/`IntercomTo` bounds are compared with the current "HH:mm" time as
     * strings, where an empty bound means no limit. With From "08:00", To "22:00" and now "23:15",
     * "22:00" sorts before "23:15", so the call is refused. Because the window is a plain range,
     * From "22:00" To "06:00" refuses any time of day.
     */
    boolean canCall() {
        GlobalParameter.LocalDBHelper = new SqlLiteParser(this);
        Settings sets = Settings.LoadObject();
        if (sets != null) {
            JSONObject params = null;
            try {
                if (sets.JsonParams != null) {
                    params = new JSONObject(sets.JsonParams);

                    if (!params.optBoolean("useIntercom", false)) {
                        return false;
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    String currentDateandTime = sdf.format(Calendar.getInstance().getTime());

                    if(!params.optString("IntercomFrom", "").equals(""))
                    if (params.optString("IntercomFrom", "").compareTo(currentDateandTime)>0)
                        return false;
                    if(!params.optString("IntercomTo", "").equals(""))
                    if (params.optString("IntercomTo", "").compareTo(currentDateandTime)<0)
                        return false;
                    return true;
                }
            } catch (JSONException |NullPointerException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Looks for a process named after this package. Service-level and gone importance do not
     * count, but any other importance, such as foreground or visible, means running. A null
     * process list or any exception gives false.
     */
    boolean isAppRunning() {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            if (procInfos != null)
            {
                for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                    if (processInfo.processName.equals(getPackageName())) {
                        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                            continue;
                        }
                        else if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE) {
                            continue;
                        }
                        else {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return false;
    }
}
