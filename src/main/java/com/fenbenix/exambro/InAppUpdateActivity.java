/*
 * Base activity that, on creation, asks the Play in-app update service for update info and starts
 * an immediate update flow when one is available and allowed. It also subscribes the device once
 * to the "info" messaging topic. onResume asks for the update info again and hands it straight to
 * the immediate flow. Both starts report back through onActivityResult with the shared request
 * code, where a toast reports acceptance or cancellation. Subclasses call super.onCreate first, so
 * all of this runs before their own layout is set.
 */
package com.fenbenix.exambro;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import com.google.firebase.messaging.FirebaseMessaging;

abstract class InAppUpdateActivity extends AppCompatActivity {
    /**
     * Request code shared by both update-flow starts and checked in onActivityResult to pick out
     * their results.
     */
    private static final int APP_UPDATE_REQUEST_CODE = 999;
    /**
     * Set in onCreate and left null if that creation threw, which is why onUpdateInfo and onResume
     * check it before use.
     */
    private AppUpdateManager updateManager;

    private void onUpdateInfo(AppUpdateInfo appUpdateInfo) {
        int updateStatus = appUpdateInfo.updateAvailability();
        // Only when an update is available and an immediate update is allowed is the flow started,
        // in immediate mode with 999 as the request code.
        if (updateStatus == UpdateAvailability.UPDATE_AVAILABLE) {
            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                if (updateManager != null) {
                    try {
                        updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, APP_UPDATE_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Success callback of the topic subscription; the Void parameter matches that task's result
     * type. commit writes the flag synchronously. Because the flag is written only on success, a
     * failed subscription is tried again on the next onCreate.
     */
    private void markSubscribed(Void unused) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is_subscribe", true).commit();
    }

    /**
     * Unlike onUpdateInfo, it checks neither availability nor the allowed update type, so every
     * info result from onResume goes to the immediate flow.
     */
    private void resumeUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, APP_UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes other than OK or CANCELED show no toast.
        if (requestCode == APP_UPDATE_REQUEST_CODE) {
            if (resultCode == RESULT_OK)
                Toast.makeText(this, "Updating app " + getString(R.string.app_name) + " from PlayStore.", Toast.LENGTH_LONG).show();
            if (resultCode == RESULT_CANCELED)
                Toast.makeText(this, "Updating app " + getString(R.string.app_name) + " has been cancelled.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            updateManager = AppUpdateManagerFactory.create(this);
            updateManager
                    .getAppUpdateInfo()
                    .addOnSuccessListener(appUpdateInfo -> onUpdateInfo(appUpdateInfo));

            // Subscribe to the "info" topic once
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_subscribe", false))
                FirebaseMessaging.getInstance().subscribeToTopic("info").addOnSuccessListener(this::markSubscribed);
        } catch (WindowManager.BadTokenException | IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        try {
            if (updateManager != null)
                updateManager
                        .getAppUpdateInfo()
                        .addOnSuccessListener(appUpdateInfo -> resumeUpdate(appUpdateInfo));
        } catch (WindowManager.BadTokenException | IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }
        super.onResume();
    }
}
