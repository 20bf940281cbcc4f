/*
 * Stand-in for Firebase Crashlytics, which no registry here serves: it keeps the collection switch
 * and the custom keys, and writes each recorded exception to the log instead of sending it.
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    private var collectionEnabled = true
    private val customKeys = mutableMapOf<String, String>()

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    fun recordException(error: Throwable) {
        if (collectionEnabled) {
            Log.w("Crashlytics", "Non-fatal exception recorded, keys $customKeys", error)
        }
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
