/*
 * Schedules and shows local notifications for the Unity game. Register sets an alarm that later
 * delivers a broadcast back to this receiver, carrying the whole JSON. onReceive turns that JSON
 * into a notification unless the app is running. The JSON "id" is used both as the PendingIntent
 * request code and as the notification id, so Cancel, re-registering and re-showing with the same
 * id all refer to the same alarm and notification. FMActivity creates the channel in onCreate on
 * API 26 and later.
 */
package com.zenretor.Fortress.androidPlugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class FMNotify extends BroadcastReceiver {
    /**
     * Shared by CreateNotificationChannel and by setChannelId in onReceive, so notifications are
     * posted to the channel that was created.
     */
    static String ChannelID = "FMChannel";

    /**
     * The JSON needs "id" and "time", where time is seconds from now. For example, time 3600 fires
     * an hour later. RTC_WAKEUP wakes the device when the alarm fires. Null or empty input does
     * nothing.
     */
    public static void Register(String strJson) {
        if(strJson == null || strJson.equals("")) {
            return;
        }
        Context context = UnityPlayer.currentActivity;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, FMNotify.class);
        // The whole JSON travels with the alarm, so onReceive can build the notification without
        // any app state.
        intent.putExtra("data", strJson);

        try {
            JSONObject jsonRetObject = new JSONObject(strJson);
            // FLAG_UPDATE_CURRENT with the same id replaces the stored extras, and
            // AlarmManager.set with an equal PendingIntent replaces the earlier alarm. Registering
            // an id again therefore reschedules it.
            PendingIntent sender = PendingIntent.getBroadcast(context, jsonRetObject.getInt("id"), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, jsonRetObject.getInt("time"));
            long time = calendar.getTimeInMillis();
            Log.d("UnityAndroidPlugin", "alarm setting complete - alarm time : " + time);
            am.set(AlarmManager.RTC_WAKEUP, time, sender);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "id" is read. Intent matching ignores extras, so this intent without "data" matches the
     * one that was registered. Both the alarm and the PendingIntent are cancelled.
     */
    public static void Cancel(String strJson) {
        if(strJson == null || strJson.equals("")) {
            return;
        }
        Context context = UnityPlayer.currentActivity;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, FMNotify.class);
        PendingIntent sender = null;

        try {
            JSONObject jsonRetObject = new JSONObject(strJson);
            sender = PendingIntent.getBroadcast(context, jsonRetObject.getInt("id"), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (sender != null) {
                am.cancel(sender);
                sender.cancel();
                Log.d("UnityAndroidPlugin","alarm cancel complete");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void CreateNotificationChannel() {
        Context context = UnityPlayer.currentActivity;
        NotificationChannel channel = new NotificationChannel(ChannelID, "FMNotification", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Fortress Notification");
        NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
        mNotificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("UnityAndroidPlugin", "Alarm onReceive()");

        // When FMUtil.isAppRunning returns true, the alarm is dropped and no notification is
        // shown.
        if (FMUtil.isAppRunning(context) == true) {
            Log.d("UnityAndroidPlugin", "App is running then canceled");
            return;
        }

        String strJson = intent.getStringExtra("data");
        if (strJson == null || strJson.equals("")) {
            Log.d("UnityAndroidPlugin", "intent data is empty");
            return;
        }

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent resultIntent = new Intent(context, FMActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, tapping the notification brings an existing
            // FMActivity to the front instead of stacking a new one.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = new Notification.Builder(context);

            JSONObject jsonRetObject = new JSONObject(strJson);
            // ticker, title and content must all be present. If any is missing, getString throws
            // and no notification is posted.
            builder.setTicker(jsonRetObject.getString("ticker"))
                    .setContentTitle(jsonRetObject.getString("title"))
                    .setContentText(jsonRetObject.getString("content"))
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setSmallIcon(R.drawable.push)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(false);


            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){//8.0 오레오
                builder.setChannelId(ChannelID);
            }

            // Using the alarm id as the notification id means a later alarm with the same id
            // replaces the earlier notification.
            notificationManager.notify(jsonRetObject.getInt("id"), builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
