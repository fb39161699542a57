package com.app.media

import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.app.media.settings.AppSettings
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The privacy consent on first run and the two legal pages, run from MainActivity.
 */
@RunWith(AndroidJUnit4::class)
class LegalTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    private fun dialogShows() = compose.onAllNodes(hasText("隐私政策与用户协议提示")).fetchSemanticsNodes().isNotEmpty()

    private fun webView(): WebView {
        compose.waitForIdle()
        return findWebView(activity.window.decorView)!!
    }

    // Taps the link inside the dialog's text, where a user would.
    private fun clickLink(link: String) {
        val node = compose.onNodeWithText(link, substring = true)
        val layouts = mutableListOf<TextLayoutResult>()
        node.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        val box = layouts[0].getBoundingBox(layouts[0].layoutInput.text.indexOf(link) + 1)
        node.performTouchInput { click(box.center) }
    }

    @Test
    fun agreeingHidesTheDialogForGood() {
        assertTrue(dialogShows())
        compose.onNodeWithText("同意").performClick()
        assertFalse(dialogShows())
        assertTrue(AppSettings.hasPrivacyAgreement(activity))
        scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("媒体转换").assertExists()
        assertFalse(dialogShows())
    }

    @Test
    fun decliningClosesTheApp() {
        compose.onNodeWithText("不同意").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksOpenTheirPagesAndBackShowsTheDialogAgain() {
        clickLink("《用户协议》")
        assertFalse(dialogShows())
        assertEquals("file:///android_asset/user.html", shadowOf(webView()).lastLoadedUrl)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(dialogShows())
        clickLink("《隐私政策》")
        assertEquals("https://legal.example/privacy_policy.html", shadowOf(webView()).lastLoadedUrl)
        compose.onNodeWithText("‹").performClick()
        assertTrue(dialogShows())
    }

    private fun request(mainFrame: Boolean) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "isForMainFrame") mainFrame else null
    } as WebResourceRequest

    // The message (as LegalWebViewClient words it) and the reload button.
    private fun assertFailure(message: String) {
        compose.onNodeWithText(message).assertExists()
        compose.onNodeWithText("重新加载").assertExists()
    }

    @Test
    fun legalPageFailuresShowTheirMessagesAndReloadRebuildsThePage() {
        clickLink("《隐私政策》")
        val page = webView()
        val client = shadowOf(page).webViewClient
        val offline = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        client.onReceivedError(page, request(mainFrame = false), offline)
        compose.onNodeWithText("重新加载").assertDoesNotExist()
        client.onReceivedError(page, request(mainFrame = true), offline)
        assertFailure("\u6682\u65f6\u65e0\u6cd5\u52a0\u8f7d\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002")
        client.onPageStarted(page, null, null)
        compose.onNodeWithText("重新加载").assertDoesNotExist()
        client.onReceivedHttpError(page, request(mainFrame = true), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null))
        assertFailure("\u534f\u8bae\u9875\u9762\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002")
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        client.onReceivedSslError(page, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://legal.example/"))
        assertTrue(cancelled)
        assertFailure("\u534f\u8bae\u9875\u9762\u8bc1\u4e66\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002")

        compose.onNodeWithText("重新加载").performClick()
        val reloaded = webView()
        assertNotSame(page, reloaded)
        assertEquals("https://legal.example/privacy_policy.html", shadowOf(reloaded).lastLoadedUrl)
        // The new page never finishes loading here, so the 20 s timeout gives up on it.
        compose.onNodeWithText("正在加载协议…").assertExists()
        compose.mainClock.advanceTimeBy(20_000)
        assertFailure("加载超时，请检查网络后重试。")
    }
}
