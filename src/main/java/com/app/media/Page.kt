/*
 * Fixed set of page identifiers with no data or behavior.
 */
package com.app.media

internal enum class Page{Splash,Main,Feedback,Agreement}
