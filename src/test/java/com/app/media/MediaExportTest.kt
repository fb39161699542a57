/*
 * Exercises exportMedia under Robolectric for image re-encoding, gallery inserts, track copying
 * and failure on a missing source. Each call returns a pair of a status string and the output Uri,
 * and the tests read the output back through the content resolver. Every test starts by clearing
 * FileProvider's root cache.
 */
package com.app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * exportMedia and openMedia as recordExport calls them.
 */
@RunWith(AndroidJUnit4::class)
class MediaExportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun start() = forgetFileProviderRoots()

    // A picked PNG with detail, so that quality changes the encoded size.
    private fun pickedImage(): Uri {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // Each channel stays within 0 to 255: x*4 reaches 252 and y*5 reaches 235, while the blue
        // channel wraps, for example x=63, y=47 gives 2961 % 256 = 145.
        for (x in 0 until 64) for (y in 0 until 48) bitmap.setPixel(x, y, Color.rgb(x * 4, y * 5, (x * y) % 256))
        val file = File(context.cacheDir, "picked.png")
        // PNG is lossless, so the picked file keeps every pixel whatever quality is passed.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * The !! makes the test fail outright if the resolver cannot open the Uri.
     */
    private fun read(uri: Uri) = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /**
     * Decoding the whole image also checks that export kept the 64 by 48 size, not just the
     * format.
     */
    private fun decodedMime(bytes: ByteArray) = BitmapFactory.Options().apply {
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
        assertEquals(64 to 48, outWidth to outHeight)
    }.outMimeType

    @Test
    fun imagesAreReencodedAtTheChosenQuality() {
        val source = pickedImage()
        val (state, high) = exportMedia(context, source, MediaKind.Image, "JPG", 95f, gallery = false)
        assertEquals("导出成功", state)
        assertEquals("image/jpeg", decodedMime(read(high!!)))
        // The same source at quality 5 must give a strictly smaller file than at 95.
        val low = exportMedia(context, source, MediaKind.Image, "JPG", 5f, gallery = false).second!!
        assertTrue(read(low).size < read(high).size)
        val webp = exportMedia(context, source, MediaKind.Image, "WEBP", 80f, gallery = false).second!!
        assertEquals("image/webp", decodedMime(read(webp)))
    }

    @Test
    fun galleryExportsGoToTheKindsMediaStoreCollection() {
        // Robolectric has no media provider: the test stands in for it at the Uri it hands out.
        val stored = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), stored)
        val (state, uri) = exportMedia(context, pickedImage(), MediaKind.Image, "PNG", 90f, gallery = true)
        assertEquals("导出成功", state)
        // single() also fails the test if export inserted more than one row.
        val insert = shadowOf(context.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertTrue(uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        assertEquals("image/png", decodedMime(stored.toByteArray()))
    }

    @Test
    fun videoCopiesEveryTrackAndAudioOnlyTheAudioTracks() {
        // The one-byte file only has to exist; the shadow extractor supplies the tracks registered
        // for this source.
        val source = Uri.fromFile(File(context.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(0)) })
        val sound = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        val picture = byteArrayOf(9, 9, 9, 9, 9, 9)
        // The video track is added first, so a full copy is expected as the picture bytes followed
        // by the sound bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, source), MediaFormat.createVideoFormat("video/avc", 16, 16), picture)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, source), MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 1), sound)
        val (state, uri) = exportMedia(context, source, MediaKind.Audio, "M4A", 90f, gallery = false)
        assertEquals("导出成功", state)
        assertArrayEquals(sound, read(uri!!))
        val video = exportMedia(context, source, MediaKind.Video, "MP4", 90f, gallery = false).second!!
        assertArrayEquals(picture + sound, read(video))
    }

    @Test
    fun unreadableSourcesFailWithoutOutput() {
        val missing = Uri.fromFile(File(context.cacheDir, "missing.png"))
        assertEquals("导出失败" to null, exportMedia(context, missing, MediaKind.Image, "JPG", 90f, gallery = false))
        assertEquals("导出失败" to null, exportMedia(context, missing, MediaKind.Video, "MP4", 90f, gallery = false))
        // list() is non-null only if the exports folder exists, and empty means neither failed
        // call left a partial file behind.
        assertTrue(File(context.filesDir, "exports").list()!!.isEmpty())
    }
}
