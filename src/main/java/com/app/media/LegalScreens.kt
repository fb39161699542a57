/*
 * Provides the app's legal and consent UI: a consent dialog whose underlined spans open the
 * privacy or agreement pages, a support dialog, and two full-screen document screens that both
 * show their page through the shared private LegalWebContent. Each screen keeps a reloadKey
 * counter and wraps LegalWebContent in key(reloadKey), so the retry button throws away the whole
 * subtree, including the WebView and its remembered loading and error state, and builds a fresh
 * one. LegalWebContent shares its isLoading and errorMessage holders with LegalWebViewClient and
 * runs a 20-second timeout that stops the WebView through webViewRef.
 */
package com.app.media

import android.content.Context
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.app.media.ui.theme.MediaCoral
import com.app.media.ui.theme.MediaInk
import com.app.media.ui.theme.MediaMuted
import com.app.media.ui.theme.MediaNavy
import com.app.media.ui.theme.MediaPanel
import com.app.media.ui.theme.MediaTeal
import kotlinx.coroutines.delay

private const val PRIVACY_URL = "https://legal.example/privacy_policy.html"

@Composable
fun PrivacyConsentDialog(
    onAgree: () -> Unit,
    onReject: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenAgreement: () -> Unit,
) {
    // Each pushStringAnnotation/pop pair tags exactly the characters appended between them, so
    // only the two bracketed titles carry a tag and the surrounding plain text carries none.
    val text = buildAnnotatedString {
        append("欢迎使用式锦像素跃迁。请阅读并同意")
        pushStringAnnotation("agreement", "user_agreement")
        withStyle(SpanStyle(color = MediaTeal, textDecoration = TextDecoration.Underline)) {
            append("《用户协议》")
        }
        pop()
        append("和")
        pushStringAnnotation("privacy", PRIVACY_URL)
        withStyle(SpanStyle(color = MediaTeal, textDecoration = TextDecoration.Underline)) {
            append("《隐私政策》")
        }
        pop()
        append("后继续使用。所有媒体文件均在本机处理。")
    }
    // The empty onDismissRequest and the disabled back-press and outside-click dismissal mean
    // nothing but the two buttons can act on this dialog.
    AlertDialog(
        onDismissRequest = { },
        confirmButton = { TextButton(onClick = onAgree) { Text("同意") } },
        dismissButton = { TextButton(onClick = onReject) { Text("不同意") } },
        title = { Text("隐私政策与用户协议提示") },
        text = {
            ClickableText(
                text = text,
                style = MaterialTheme.typography.bodyMedium.copy(color = MediaInk, textAlign = TextAlign.Center),
                onClick = { offset ->
                    text.getStringAnnotations(tag = "privacy", start = offset, end = offset).firstOrNull()?.let { onOpenPrivacy() }
                    text.getStringAnnotations(tag = "agreement", start = offset, end = offset).firstOrNull()?.let { onOpenAgreement() }
                },
            )
        },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        containerColor = MediaPanel,
    )
}

@Composable
fun SupportRewardDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // With usePlatformDefaultWidth off, the platform's default dialog width is not applied and the
    // Box below sizes itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val shape = RoundedCornerShape(30.dp)
        // For a 600dp window, fillMaxWidth(0.9f) gives a 540dp slot, wrapContentWidth lets the
        // content be narrower and centers it, and widthIn caps it at 380dp; for a 400dp window the
        // 360dp slot is under the cap and is used as is. Height is fixed at 360dp.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .wrapContentWidth()
                .widthIn(max = 380.dp)
                .height(360.dp)
                .shadow(
                    elevation = 20.dp,
                    shape = shape,
                    ambientColor = MediaTeal.copy(alpha = 0.24f),
                    spotColor = MediaTeal.copy(alpha = 0.45f),
                )
                .clip(shape)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF061A38),
                            Color(0xFF0B3E6A),
                            Color(0xFF071A36),
                        ),
                    ),
                )
                .border(1.5.dp, MediaTeal.copy(alpha = 0.92f), shape),
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(58.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MediaTeal.copy(alpha = 0.2f))
                        .border(2.dp, MediaTeal, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("✎", color = MediaTeal, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(20.dp))
                Box(Modifier.fillMaxWidth(0.72f).height(3.dp).clip(RoundedCornerShape(2.dp)).background(MediaTeal))
                Spacer(Modifier.height(24.dp))
                Text("支持式锦像素跃迁", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = MediaInk)
                Spacer(Modifier.height(10.dp))
                Text("观看一段激励广告，支持我们继续完善本地媒体转换体验。", color = MediaMuted, textAlign = TextAlign.Center)
                // The weighted spacer takes all height left in the fixed 360dp card, pinning the
                // button row to the bottom.
                Spacer(Modifier.weight(1f))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons take equal halves of the row, and single-line ellipsis keeps a
                    // long label from growing the row's height. Tapping here calls onDismiss, the
                    // same callback as the back press or outside tap above.
                    TextButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("对影", maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis) }
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = MediaCoral),
                    ) {
                        Text("识锐成器", maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) {
    // System back calls the same onBack as tapping the arrow in the header.
    BackHandler(onBack = onBack)
    // Bumped by LegalWebContent's retry button; each new value makes key() below rebuild the
    // content from scratch.
    var reloadKey by remember { mutableIntStateOf(0) }
    // safeDrawing insets keep the header and page clear of system bars and display cutouts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("‹", color = MediaNavy, style = MaterialTheme.typography.headlineLarge, modifier = Modifier.clickable(onClick = onBack).padding(horizontal = 18.dp))
            Text("隐私协议", color = MediaNavy, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // A changed key disposes the old LegalWebContent, whose AndroidView onRelease destroys its
        // WebView, and composes a new one with isLoading reset to true and no error.
        key(reloadKey) {
            // weight(1f) gives the page all height left under the 56dp header.
            LegalWebContent(
                url = PRIVACY_URL,
                modifier = Modifier.fillMaxWidth().weight(1f),
                onRetry = { reloadKey++ },
            )
        }
    }
}

/**
 * Same layout and reload mechanism as PrivacyPolicyScreen, but loads a page bundled in the app's
 * assets instead of a remote one.
 */
@Composable
fun UserAgreementScreen(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    var reloadKey by remember { mutableIntStateOf(0) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("‹", color = MediaNavy, style = MaterialTheme.typography.headlineLarge, modifier = Modifier.clickable(onClick = onBack).padding(horizontal = 18.dp))
            Text("用户协议", color = MediaNavy, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        key(reloadKey) {
            LegalWebContent(
                url = "file:///android_asset/user.html",
                modifier = Modifier.fillMaxWidth().weight(1f),
                onRetry = { reloadKey++ },
            )
        }
    }
}

@Composable
private fun LegalWebContent(
    url: String,
    modifier: Modifier,
    onRetry: () -> Unit,
) {
    // These are plain remembered state holders rather than delegates, so the LegalWebViewClient
    // created in the factory can write to them after composition.
    val isLoading = remember { mutableStateOf(true) }
    // Null means no error; when set, the message and a retry button are drawn over the page.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Set by the factory so the timeout can stop the current load; cleared in onRelease.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Give up if the page is still loading after 20 seconds.
    LaunchedEffect(isLoading.value) {
        // When isLoading turns false the effect restarts with the new key and returns here, and
        // the restart cancels the earlier coroutine's pending delay. If the page finishes at 5
        // seconds, no timeout message appears; if it is still loading at 20 seconds, the lines
        // below run.
        if (!isLoading.value) return@LaunchedEffect
        delay(20_000)
        errorMessage.value = "加载超时，请检查网络后重试。"
        // Clearing isLoading hides the spinner, so only the timeout message and retry button
        // remain.
        isLoading.value = false
        webViewRef.value?.stopLoading()
    }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Remembered per url so recomposition hands AndroidView the same factory lambda; the
        // factory is what creates and starts the WebView.
        val webViewFactory = remember(url) {
            { context: Context ->
                WebView(context).apply {
                    webViewRef.value = this
                    setBackgroundColor(android.graphics.Color.WHITE)
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // The client receives the same state holders this composable reads, which is
                    // how page events can reach the spinner and error overlay.
                    webViewClient = LegalWebViewClient(errorMessage, isLoading)
                    loadUrl(url)
                }
            }
        }
        // On release the view is stopped and destroyed, and webViewRef is cleared only if it still
        // points at this view, so a newer WebView's reference is kept.
        AndroidView(
            factory = webViewFactory,
            modifier = Modifier.fillMaxSize(),
            onRelease = { view ->
                view.stopLoading()
                view.destroy()
                if (webViewRef.value === view) {
                    webViewRef.value = null
                }
            },
        )
        // Drawn after the AndroidView inside the Box, so the spinner sits on top of the page while
        // loading.
        if (isLoading.value) {
            Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = MediaCoral)
                Spacer(Modifier.height(12.dp))
                Text("正在加载协议…", color = MediaNavy)
            }
        }
        // The retry button calls onRetry, which bumps the parent's reloadKey and recreates this
        // composable instead of reloading the existing WebView.
        errorMessage.value?.let {
            Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(it, color = MediaNavy, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                Button(onClick = onRetry) { Text("重新加载") }
            }
        }
    }
}
