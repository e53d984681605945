package org.dalratra.push

import android.content.Context

import com.google.firebase.FirebaseApp

/** Push plumbing set up once at process start. */
object FirebasePush {
    fun ensure(context: Context) {
        FirebaseApp.initializeApp(context)
    }
}
