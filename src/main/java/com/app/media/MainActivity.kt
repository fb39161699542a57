/*
 * Hosts the app's Compose UI and ties the ad controller to the activity lifecycle. The controller
 * is built and activated in onCreate, then resumed, paused and released as the activity moves
 * through those states. A privacy consent dialog or one of two legal pages is drawn over the main
 * screen, chosen by local flags and the stored consent setting.
 */
package com.app.media

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.app.media.ads.MainAdController
import com.app.media.settings.AppSettings
import com.app.media.ui.theme.MediaTheme

class MainActivity : ComponentActivity() {
    private lateinit var ads: MainAdController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        ads = MainAdController(this)
        // A failed start must not stop the activity from opening, so the error is caught, the
        // controller is released and a warning is logged.
        runCatching { ads.activate() }
            .onFailure {
                ads.release()
                Log.w("MediaAds", "Unable to prepare ads", it)
            }
        setContent {
            val appSettings = remember { AppSettings(applicationContext) }
            var showPrivacyPolicy by remember { mutableStateOf(false) }
            var showUserAgreement by remember { mutableStateOf(false) }
            MediaTheme {
                MediaApp(
                    ads = ads,
                    onPrivacyPolicyClick = { showPrivacyPolicy = true },
                )
                // The dialog hides while either legal page is open, so closing that page brings it
                // back until privacyAgreed becomes true.
                if (!appSettings.privacyAgreed && !showPrivacyPolicy && !showUserAgreement) {
                    PrivacyConsentDialog(
                        onAgree = {
                            appSettings.agreeToPrivacy()
                            ads.activate()
                        },
                        onReject = ::finish,
                        onOpenPrivacy = { showPrivacyPolicy = true },
                        onOpenAgreement = { showUserAgreement = true },
                    )
                }
                // Composed after the app content, so the page is drawn over it.
                if (showPrivacyPolicy) {
                    PrivacyPolicyScreen(onBack = { showPrivacyPolicy = false })
                }
                if (showUserAgreement) {
                    UserAgreementScreen(onBack = { showUserAgreement = false })
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ads.onResume()
    }

    override fun onPause() {
        // The controller is paused before the activity's own pause handling, while on resume it is
        // called after super.
        ads.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        ads.release()
        super.onDestroy()
    }
}
