package com.app.media

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider

/**
 * Depth-first search that checks the view itself, then each child in index order; null when the
 * tree holds no WebView.
 */
internal fun findWebView(view: View): WebView? = view as? WebView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

/**
 * FileProvider keeps the roots it resolved in a static cache, which outlives a test's files
 * folder when Robolectric reuses its sandbox; a device's folder never moves.
 */
@Suppress("UNCHECKED_CAST")
internal fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<String, Any>).clear()
