// Stand-in for Firebase Cloud Messaging's client (not served here). No push service stands behind
// it: the device token is a random id kept in this app's preferences until it is deleted.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String KEY = "token";

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    private SharedPreferences prefs() {
        return FirebaseApp.applicationContext().getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
    }

    public synchronized Task<String> getToken() {
        try {
            String token = prefs().getString(KEY, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs().edit().putString(KEY, token).apply();
            }
            return new Task<>(token, null);
        } catch (IllegalStateException e) {
            return new Task<>(null, e);
        }
    }

    public synchronized Task<Void> deleteToken() {
        prefs().edit().remove(KEY).apply();
        return new Task<>(null, null);
    }
}
