package com.app.media

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.app.media.settings.AppSettings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The main page's jobs, run from MainActivity with the privacy consent given beforehand.
 */
@RunWith(AndroidJUnit4::class)
class MediaAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        forgetFileProviderRoots()
        AppSettings(ApplicationProvider.getApplicationContext()).agreeToPrivacy()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        show("式锦像素跃迁")
        compose.mainClock.advanceTimeBy(2_000)
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun export() = compose.onNodeWithText("开始导出").performScrollTo().performClick()
    private fun show(text: String) = compose.onNodeWithText(text).assertExists()

    @Test
    fun splashGivesWayToTheThreeTabs() {
        compose.onNodeWithText("式锦像素跃迁").assertDoesNotExist()
        show("媒体转换")
        click("队列")
        show("暂无导出记录")
        click("设置")
        show("保存到相册")
    }

    @Test
    fun exportFollowsTheSettingsAndStaysInQueueUntilCleared() {
        // Exports kept in app storage and opened when done: both switches are read by recordExport.
        click("设置")
        click("保存到相册")
        click("导出后自动打开")
        click("转换")
        val file = File(activity.cacheDir, "picked.png")
        file.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("选择文件")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals("image/*", picker.intent.type)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        click("PNG")
        compose.onNodeWithText("文件名称").performTextInput("封面")
        export()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("导出成功").fetchSemanticsNodes().isNotEmpty() }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "image/*", opened.action to opened.type)
        assertEquals("content://com.app.media.files/exports", opened.data.toString().substringBeforeLast('/'))

        click("队列")
        click("封面")
        assertEquals(opened.data, shadowOf(activity).nextStartedActivity.data)
        show("图片 · PNG · 导出成功")
        click("清空记录")
        show("暂无导出记录")
    }

    @Test
    fun exportWithNothingPickedIsRefused() {
        export()
        show("请先选择要转换的文件。")
    }

    @Test
    fun feedbackGoesToTheMailAppOnlyWithText() {
        click("设置")
        click("意见反馈")
        click("发送反馈")
        assertEquals("请先填写反馈内容。", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        compose.onNodeWithText("请描述您的问题或建议").performTextInput("导出很快")
        click("发送反馈")
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO to "mailto:", mail.action to mail.dataString)
        assertEquals("导出很快", mail.getStringExtra(Intent.EXTRA_TEXT))
        click("‹")
        show("保存到相册")
    }

    @Test
    fun agreementOpensFromSettingsAndBackReturns() {
        click("设置")
        click("用户协议")
        compose.waitForIdle()
        assertEquals("file:///android_asset/user.html", shadowOf(findWebView(activity.window.decorView)).lastLoadedUrl)
        activity.onBackPressedDispatcher.onBackPressed()
        show("保存到相册")
    }

    @Test
    fun supportDialogAsksTheAdsAndCloses() {
        click("设置")
        click("支持我们")
        click("识锐成器")
        compose.onNodeWithText("支持式锦像素跃迁").assertDoesNotExist()
        assertEquals("暂无可用的激励广告，感谢支持！", ShadowToast.getTextOfLatestToast())
        click("支持我们")
        click("对影")
        compose.onNodeWithText("支持式锦像素跃迁").assertDoesNotExist()
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
