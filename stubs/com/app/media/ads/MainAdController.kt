// Stand-in for the ad service, which is not rebuilt here: it shows no ad and calls no network.
// Like the real controller it stays inert until the user has agreed to the privacy policy.
package com.app.media.ads

import android.app.Activity
import com.app.media.settings.AppSettings

class MainAdController(private val activity: Activity) {
    private var ready = false

    /**
     * Does nothing before consent; afterwards marks the ads ready. Calling it again is harmless.
     */
    fun activate() {
        if (AppSettings.hasPrivacyAgreement(activity)) ready = true
    }

    // Nothing plays, so there is nothing to pause or resume.
    fun onResume() = Unit

    fun onPause() = Unit

    fun release() {
        ready = false
    }

    /**
     * Answers the support dialog's request for a rewarded ad: this stand-in never has one.
     */
    fun showRewardedAd(onResult: (String) -> Unit) {
        onResult(if (ready) "暂无可用的激励广告，感谢支持！" else "广告尚未就绪。")
    }
}
