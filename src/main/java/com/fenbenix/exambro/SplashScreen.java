/*
 * Start screen that checks connectivity and, from Lollipop, that a WebView package is present with
 * a major version above 30, writing its progress to the status text. The primary button's label
 * carries the outcome: MULAI opens MainActivity and finishes this screen, and any other label runs
 * the checks again. Failures are also logged to Crashlytics.
 */
package com.fenbenix.exambro;

import androidx.webkit.WebViewCompat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SplashScreen extends InAppUpdateActivity {
    private Button primaryButton;
    private TextView statusText;

    @SuppressLint("SetTextI18n")
    private boolean checkBrowserEngine(TextView stateText) {
        PackageInfo packageInfo = WebViewCompat.getCurrentWebViewPackage(this);

        if (packageInfo != null) {
            int len = packageInfo.versionName.indexOf(".");
            int chromeVersion = Integer.parseInt(packageInfo.versionName.substring(0, len));

            if (chromeVersion > 30) {
                return true;
            }
        } else {
            logError("Failed to checking your Browser Engine");
            stateText.setText("Failed to checking your Browser Engine");
            return false;
        }

        return false;
    }

    @SuppressLint("SetTextI18n")
    private void runChecks() {
        statusText.setText("Checking your conection");
        if (isNetworkAvailable()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                runOnUiThread(() -> showServerDone());
            } else {
                statusText.setText("Checking your Browser Engine/Chrome");

                if (checkBrowserEngine(statusText)) {
                    if (checkWebViewInstalled(statusText)) {
                        runOnUiThread(() -> showServerDoneWithVersion());
                    } else {
                        primaryButton.setText("RE-CHECK");
                    }
                } else {
                    primaryButton.setText("RE-CHECK");
                }
            }
        } else {
            logError("Failed to checking your conection");
            statusText.setText("Failed to checking your conection");
            primaryButton.setText("RE-CHECK");
        }

        primaryButton.setOnClickListener(v -> onButtonClick(v));
    }

    @SuppressLint("SetTextI18n")
    private boolean checkWebViewInstalled(TextView statusText) {
        PackageInfo packageInfo = WebViewCompat.getCurrentWebViewPackage(this);

        if (packageInfo != null) {
            return true;
        } else {
            logError("Webview is not installed");

            statusText.setText("Webview is not installed");
            return false;
        }
    }

    private void showServerDone() {
        statusText.setText("Checking server done");
        primaryButton.setText("MULAI");
    }

    /**
     * Reads the WebView package again to show its full version name beside the done message.
     */
    private void showServerDoneWithVersion() {
        PackageInfo packageInfo = WebViewCompat.getCurrentWebViewPackage(this);

        if (packageInfo != null) {
            statusText.setText("Checking server done\n\nVersi Webview : " + packageInfo
                    .versionName);
        } else {
            statusText.setText("Checking server done");
        }

        primaryButton.setText("MULAI");
    }

    private void onButtonClick(View v) {
        // The label doubles as state: only the exact text MULAI starts the exam, and any other
        // text, RE-CHECK included, reruns the checks.
        String status = primaryButton.getText().toString();

        if (status.equals("MULAI")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            runChecks();
        }
    }

    private void logError(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        statusText = findViewById(R.id.tvStatus);
        primaryButton = findViewById(R.id.btnPrimary);

        runChecks();
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
