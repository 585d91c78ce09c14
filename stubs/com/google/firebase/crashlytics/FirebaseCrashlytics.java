/*
 * Stand-in for Firebase Crashlytics, which is not served here: only the members the app calls.
 * log() writes the message to the Android log instead of sending it to a crash-reporting server.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /**
     * Works without Firebase setup; the library's getInstance throws IllegalStateException when no
     * default FirebaseApp is initialized.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }
}
