/*
 * Media types for export; their names are stored as record kinds.
 */
package com.app.media

internal enum class MediaKind{Image,Audio,Video}
