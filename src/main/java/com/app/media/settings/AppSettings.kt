/*
 * Keeps the privacy-agreement flag in private shared preferences and mirrors it in Compose state,
 * so UI reading privacyAgreed recomposes once agreeToPrivacy sets it.
 */
package com.app.media.settings

import android.content.Context
import androidx.compose.runtime.mutableStateOf

class AppSettings(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * Seeded once from storage when the object is built; writes made elsewhere later do not reach
     * this state.
     */
    private val privacyAgreedState = mutableStateOf(hasPrivacyAgreement(context))

    var privacyAgreed: Boolean
        get() = privacyAgreedState.value
        private set(value) {
            privacyAgreedState.value = value
        }

    fun agreeToPrivacy() {
        preferences.edit().putBoolean(KEY_PRIVACY_AGREED, true).apply()
        privacyAgreed = true
    }

    companion object {
        private const val PREFERENCES = "media_privacy_settings"
        private const val KEY_PRIVACY_AGREED = "privacy_agreed"

        /**
         * Reads storage directly, so no instance is needed; returns false until agreeToPrivacy has
         * run.
         */
        fun hasPrivacyAgreement(context: Context): Boolean =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(KEY_PRIVACY_AGREED, false)
    }
}
