/*
 * Forwards Timber logs to Crashlytics: any attached throwable is recorded as an exception.
 */
package no.galdetec.tmc.logging

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashlyticsTree : Timber.Tree() {

    override fun log(
        priority: Int,
        tag: String?,
        message: String,
        throwable: Throwable?
    ) {
        throwable?.let {
            FirebaseCrashlytics.getInstance().recordException(it)
        }
        // The tag is ignored, and messages below WARN are dropped.
        if (priority >= Log.WARN) {
            FirebaseCrashlytics.getInstance().log(message)
        }
    }
}
