// Stand-in for Firebase's FirebaseApp (Firebase is not served here): only what org.dalratra.push calls.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) { this.context = context; }

    /** Sets up the one default app; a second call returns it. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    /** The stand-in's own hand-over of the app context to FirebaseMessaging. */
    public static synchronized Context applicationContext() {
        if (instance == null) throw new IllegalStateException("FirebaseApp is not initialized");
        return instance.context;
    }
}
