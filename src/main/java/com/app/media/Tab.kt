/*
 * Fixed set of three tab identifiers with no data or behavior.
 */
package com.app.media

internal enum class Tab{Convert,Queue,Settings}
