package com.fenbenix.exambro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, with Robolectric as the Android host: it takes the launcher activity from the
 * manifest through the package manager, launches it on a device whose WebView package has the
 * versionName given as -Dwebview, and prints what the screen shows.
 * Run: mvn -q test -Dtest=Start -Dwebview=120.0.6099.43
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The WebView package is set before the activity is built, because the splash reads its
     * version during setup.
     */
    static Activity launch(String webViewVersion) throws ClassNotFoundException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(webView);

        Context context = RuntimeEnvironment.getApplication();
        // Gives null when the manifest names no launcher activity; the next line then throws
        // NullPointerException.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, launcher).setup().get();
    }

    @Test
    public void start() throws Exception {
        Activity screen = launch(System.getProperty("webview", "120.0.6099.43"));
        System.out.println("status: " + ((TextView) screen.findViewById(R.id.tvStatus)).getText());
        System.out.println("button: " + ((TextView) screen.findViewById(R.id.btnPrimary)).getText());
    }
}
