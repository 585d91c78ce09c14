/*
 * Full-screen exam browser in which a notice dialog comes first. Only the dialog's close button
 * builds the WebView, marks the window secure, loads the exam page and, after a delay, pins the
 * task in lock-task mode. MainWebViewClient routes links, drives the refresh spinner and turns a
 * review query into a dialog that leads to the Play Store and process exit. Back opens an exit
 * dialog, and any pause relaunches the activity in a cleared task.
 */
package com.fenbenix.exambro;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MainActivity extends InAppUpdateActivity {
    private SwipeRefreshLayout swipeRefresh;
    private WebView webView;
    /**
     * Exit dialog, null until initWebView runs; onBackPressed uses that to tell whether the
     * browser has started.
     */
    private RelativeLayout dialogLayout;

    /**
     * Called from every onPause. It starts MainActivity in a new, cleared task, so leaving the
     * screen brings back a fresh instance that begins again at the notice dialog. From Android O
     * the intent goes through a PendingIntent, and a cancelled one is logged to Crashlytics with
     * its message, when present, and its string form.
     */
    private void bringToFront() {
        Log.d("TAG", "====Bringging Application to Front====");
        Intent i= new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);

            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                if(e.getMessage() != null) {
                    FirebaseCrashlytics.getInstance().log(e.getMessage());
                }

                FirebaseCrashlytics.getInstance().log(e.toString());
                e.printStackTrace();
            }
        } else {
            startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try{
            swipeRefresh = findViewById(R.id.swipe);
            swipeRefresh.setEnabled(false);

            RelativeLayout rlMessageDialog = findViewById(R.id.layDialogMessage);
            rlMessageDialog.setVisibility(View.VISIBLE);

            Button btnBatal = findViewById(R.id.btnBatalA);
            // The notice dialog's two buttons: one ends the process, the other hides the dialog
            // and starts the browser.
            btnBatal.setOnClickListener(v -> System.exit(0));

            Button btnTutup = findViewById(R.id.btnTutupA);
            btnTutup.setOnClickListener(v -> dismissMessageDialog(rlMessageDialog, v));
        }catch (Exception e){
            System.exit(0);
        }
    }

    private void initWebView() {
        dialogLayout = findViewById(R.id.layDialog);
        webView = findViewById(R.id.activity_main_webview);
        swipeRefresh.setEnabled(true);

        // A secure window keeps its content out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        Button btnBatal = findViewById(R.id.btnBatal);
        btnBatal.setOnClickListener(v -> {
            hideDialog(v);
        });

        Button btnTutup = findViewById(R.id.btnTutup);
        btnTutup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    // Swaps in a client whose only job is to end the process once the fixed URL
                    // below finishes loading or reports an error. From here on, links are no
                    // longer routed by MainWebViewClient.
                    webView.setWebViewClient(new WebViewClient(){
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            System.exit(0);
                        }

                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            super.onReceivedError(view, request, error);
                            System.exit(0);
                        }
                    });
                    webView.loadUrl("https://portal.example/?examkey=am");
                }
            }
        });

        swipeRefresh.setOnRefreshListener(() -> reloadPage());

        loadPage("https://exam.example/");
    }

    /**
     * Lock-task start can throw when the task is not in the foreground, for example if the delay
     * in loadPage elapses after the user has left. The exception is only logged.
     */
    private void startLockTaskSafely() {
        try {
            startLockTask();
        } catch (final IllegalArgumentException | SecurityException ignored) {
            Log.v("KioskActivity", "startLockTask - Invalid task, not in foreground");
        }
    }

    /**
     * Leaves lock-task mode first, then opens the app's store page. The market URI is tried first,
     * and the web page is the fallback when no app handles it. The outer catch makes the process
     * exit even if the fallback start throws.
     */
    private void leaveKioskAndExit() {
        try {
            try {
                stopLockTask();
            } catch (final IllegalArgumentException | SecurityException ignored) {
                Log.v("KioskActivity", "startLockTask - Invalid task, not in foreground");
            }

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenbenix.exambro")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fenbenix.exambro")));
            }

            System.exit(0);
        } catch (Exception ex) {
            System.exit(0);
        }
    }

    /**
     * Called once, from initWebView. From Android N the service-worker client returns null for
     * every request, so worker fetches go ahead without interception, and workers may read content
     * URIs. Lock-task mode exists only from Lollipop, hence the version check. The 1500 ms delay
     * runs startLockTaskSafely on the main looper after the load has begun.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void loadPage(String url) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.N) {
            ServiceWorkerController swController = ServiceWorkerController.getInstance();
            swController.setServiceWorkerClient(new ServiceWorkerClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                    return null;
                }
            });
            swController.getServiceWorkerWebSettings().setAllowContentAccess(true);
        }

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebViewClient(new MainWebViewClient());
        webView.loadUrl(url);

        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> startLockTaskSafely(), 1500);
        }
    }

    /**
     * Reached from the review dialog. From Lollipop it waits 1500 ms and goes through
     * leaveKioskAndExit, which also stops lock-task mode. Older versions have no lock-task mode,
     * so the store page opens and the process ends at once.
     */
    private void rateAndExit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> leaveKioskAndExit(), 1500);
        } else {
            try {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenbenix.exambro")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fenbenix.exambro")));
                }

                System.exit(0);
            } catch (Exception ex) {
                System.exit(0);
            }
        }
    }

    private void dismissMessageDialog(RelativeLayout rlMessageDialog, View v) {
        rlMessageDialog.setVisibility(View.GONE);
        initWebView();
    }

    private void reloadPage() {
        // Reloads through a javascript: URL, so the current page reloads itself; onPageFinished
        // then clears the spinner set by the refresh gesture.
        webView.loadUrl("javascript:window.location.reload( true )");
    }

    private void hideDialog(View v) {
        if (dialogLayout != null) {
            dialogLayout.setVisibility(View.GONE);
        }
    }

    private void onExitClicked(View v) {
        rateAndExit();
    }

    private void showReviewDialog() {
        RelativeLayout rlReviewDialog = findViewById(R.id.layDialogReview);
        rlReviewDialog.setVisibility(View.VISIBLE);

        Button btnBatalB = findViewById(R.id.btnBatalB);
        btnBatalB.setOnClickListener(v -> System.exit(0));

        Button btnTutupB = findViewById(R.id.btnTutupB);
        btnTutupB.setOnClickListener(v -> onExitClicked(v));
    }

    private class MainWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            FirebaseCrashlytics.getInstance().log(errorCode + "*" + description + "*" + failingUrl);
            view.loadUrl("file:///android_asset/error.html");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String param = Uri.parse(url).getQuery();

            if (param != null && param.equals("review=true")){
                showReviewDialog();
            }else{
                view.loadUrl(url);
            }

            return true;
        }
    }

    @Override
    public void onBackPressed() {
        if (dialogLayout != null) {
            dialogLayout.setVisibility(View.VISIBLE);
        } else {
            System.exit(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        bringToFront();
    }
}
