/*
 * Helps Unity check runtime permissions, request them, and send the user to the app's system
 * settings page. requestPermission asks through FMActivity.Instance with request code 0, so the
 * result comes back through FMActivity.onRequestPermissionsResult. makeDialogBox and makeNotice
 * show a message with a button that calls sendAppSettings.
 */
package com.zenretor.Fortress.androidPlugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class FMPermission {
    public static void requestPermission( String permission)
    {
        if( hasPermission( permission))
        {
            return ;
        }

        // Runtime permission requests exist only from API 23. Below that, permissions are granted
        // at install.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return ;
        }

        UnityPlayerActivity activity = FMActivity.Instance;
        activity.requestPermissions( new String[] { permission}, 0);
    }

    public static boolean hasPermission( String permission)
    {
        Context unityContext = UnityPlayer.currentActivity.getApplicationContext();
        // Checks the app's own package through the application context and returns true only for
        // PERMISSION_GRANTED.
        return ( unityContext.checkCallingOrSelfPermission( permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static void makeToast(String msg) {
        Context unityContext = UnityPlayer.currentActivity.getApplicationContext();
        Toast.makeText(unityContext, msg, Toast.LENGTH_LONG).show();
    }

    public static void makeDialogBox(String msg) {

        // AlertDialog needs an activity context, so this uses FMActivity.Instance rather than the
        // application context.
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(FMActivity.Instance);
        alert_confirm.setTitle("Permission Denied");
        alert_confirm.setMessage(msg);

        alert_confirm.setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                sendAppSettings();
            }
        });
        // IGNORE only closes the dialog.
        alert_confirm.setNegativeButton("IGNORE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

            }
        });
        alert_confirm.show();
    }

    public static void makeNotice() {
        Activity activity = UnityPlayer.currentActivity;
        // View changes must happen on the UI thread, so the work is posted with runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = UnityPlayer.currentActivity;
                // This replaces the activity's whole content view with permission_notice. Each
                // button is wired only if the layout contains it.
                activity.setContentView(R.layout.permission_notice);
                Button settingsButton = activity.findViewById(R.id.settings);
                if(settingsButton != null) {
                    settingsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendAppSettings();
                        }
                    });
                }
                Button exitButton = activity.findViewById(R.id.exit);
                if(exitButton != null) {
                    exitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Activity activity = UnityPlayer.currentActivity;
                            // Exit finishes the current activity.
                            activity.finish();
                        }
                    });
                }
            }
        });

    }

    public static void sendAppSettings() {
        Context unityContext = UnityPlayer.currentActivity.getApplicationContext();
        // The activity is started from the application context, so FLAG_ACTIVITY_NEW_TASK is
        // needed. The package: URI opens this app's details page.
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + unityContext.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        unityContext.startActivity(intent);
    }
}
