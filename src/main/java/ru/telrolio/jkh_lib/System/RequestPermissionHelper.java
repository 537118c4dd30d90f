/*
 * Asks the user for the notification permission when it is missing, first explaining why in a
 * dialog if the system says a rationale should be shown. The helper is built with the activity,
 * registers a permission launcher in its constructor, and `requestNotificationPermission` later
 * decides whether to launch it directly or from the dialog's positive button. The result of the
 * request is received but ignored.
 */
package ru.telrolio.jkh_lib.System;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.telrolio.jkh_lib.R;

public class RequestPermissionHelper {
    private AppCompatActivity activity;

    private ActivityResultLauncher<String> requestPermissionLauncher;

    /**
     * Must be constructed before the activity reaches the STARTED state, because
     * `registerForActivityResult` throws `IllegalStateException` when called later. The empty
     * callback means a grant or a denial changes nothing here.
     */
    public RequestPermissionHelper(AppCompatActivity activity) {
        this.activity = activity;
        requestPermissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        });
    }

    public void requestNotificationPermission(){
        // Nothing happens when the permission is already granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
            // The rationale flag is true after the user has denied the permission once without
            // choosing not to be asked again; in that case the system prompt is launched only if
            // the user taps the dialog's positive button.
            if (showRationale){
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(R.string.notification_request_title);
                alert.setMessage(R.string.notification_request);
                alert.setPositiveButton("Разрешить", (dialog, whichButton) -> requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS));
                alert.setNegativeButton("Отмена", null);
                alert.setCancelable(true);
                alert.show();
            } else {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }
}
