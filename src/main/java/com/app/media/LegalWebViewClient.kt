/*
 * Turns WebView page-load callbacks into two Compose states owned by the caller: a loading flag
 * and an optional failure message. A page start clears the old message and sets loading. A commit,
 * a finish or any reported failure clears loading, while the message stays until the next page
 * start.
 */
package com.app.media

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class LegalWebViewClient(
    private val failure: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        failure.value = null
        loading.value = true
    }

    override fun onPageCommitVisible(view: WebView, url: String?) {
        loading.value = false
    }

    override fun onPageFinished(view: WebView, url: String?) {
        loading.value = false
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Only main-frame failures are reported, so a failed subresource such as an image or
        // script does not set a message.
        if (request.isForMainFrame) {
            fail("\u6682\u65f6\u65e0\u6cd5\u52a0\u8f7d\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002")
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        if (request.isForMainFrame) {
            fail("\u534f\u8bae\u9875\u9762\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002")
        }
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError,
    ) {
        // Cancelling refuses the certificate. Unlike the other error callbacks, this one reports a
        // failure whichever frame the request came from.
        handler.cancel()
        fail("\u534f\u8bae\u9875\u9762\u8bc1\u4e66\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002")
    }

    // Shows the message and ends the loading state.
    private fun fail(message: String) {
        failure.value = message
        loading.value = false
    }
}
