package com.app.media

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.app.media.ads.MainAdController
import com.app.media.ui.theme.MediaCoral
import com.app.media.ui.theme.MediaInk
import com.app.media.ui.theme.MediaMuted
import com.app.media.ui.theme.MediaNavy
import com.app.media.ui.theme.MediaPanel
import com.app.media.ui.theme.MediaTeal
import com.app.media.ui.theme.MediaTealSoft
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val kindLabels = mapOf(MediaKind.Image to "图片", MediaKind.Audio to "音频", MediaKind.Video to "视频")
private val tabLabels = mapOf(Tab.Convert to "转换", Tab.Queue to "队列", Tab.Settings to "设置")

@Composable
fun MediaApp(
    ads: MainAdController,
    onPrivacyPolicyClick: () -> Unit,
) {
    var page by remember { mutableStateOf(Page.Splash) }
    var tab by remember { mutableStateOf(Tab.Convert) }
    val context = LocalContext.current
    val database = remember { MediaDatabase(context.applicationContext) }
    var records by remember { mutableStateOf(database.all()) }
    // Exports run in the app's scope, so leaving the Convert tab doesn't cancel one.
    val scope = rememberCoroutineScope()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(MediaNavy, MediaTealSoft)))
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        when (page) {
            Page.Splash -> {
                // The app's name shows for a moment before the main page.
                LaunchedEffect(Unit) {
                    delay(1_500)
                    page = Page.Main
                }
                Text("式锦像素跃迁", color = MediaTeal, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center))
            }
            Page.Main -> Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp)) {
                    when (tab) {
                        Tab.Convert -> ConvertTab(scope, onCreated = {
                            database.insert(it)
                            records = database.all()
                        })
                        Tab.Queue -> QueueTab(records, onClear = {
                            database.clear()
                            records = database.all()
                        })
                        Tab.Settings -> SettingsTab(ads, onPrivacyPolicyClick, onOpen = { page = it })
                    }
                }
                Row(Modifier.fillMaxWidth().background(MediaPanel)) {
                    Tab.entries.forEach {
                        Text(
                            tabLabels.getValue(it),
                            color = if (it == tab) MediaCoral else MediaMuted,
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f).clickable { tab = it }.padding(vertical = 16.dp),
                        )
                    }
                }
            }
            Page.Feedback -> FeedbackPage(onBack = { page = Page.Main })
            Page.Agreement -> UserAgreementScreen(onBack = { page = Page.Main })
        }
    }
}

// The preferences that recordExport reads and Settings writes.
private fun Context.mediaPreferences() = getSharedPreferences("media_settings", Context.MODE_PRIVATE)

@Composable
private fun ConvertTab(scope: CoroutineScope, onCreated: (MediaRecord) -> Unit) {
    val context = LocalContext.current
    var kind by remember { mutableStateOf(MediaKind.Image) }
    var source by remember { mutableStateOf<Uri?>(null) }
    val format = remember { mutableStateOf(exportFormats.getValue(MediaKind.Image).first()) }
    val quality = remember { mutableStateOf(90f) }
    val name = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) source = uri }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("媒体转换", color = MediaInk, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MediaKind.entries.forEach {
                FilterChip(selected = it == kind, label = { Text(kindLabels.getValue(it)) }, onClick = {
                    kind = it
                    source = null
                    format.value = exportFormats.getValue(it).first()
                })
            }
        }
        OutlinedButton(onClick = { picker.launch(kind.mimeType) }) { Text("选择文件") }
        Text(source?.lastPathSegment?.let { "已选择：$it" } ?: "尚未选择文件", color = MediaMuted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            exportFormats.getValue(kind).forEach {
                FilterChip(selected = it == format.value, label = { Text(it) }, onClick = { format.value = it })
            }
        }
        Text("质量：${quality.value.toInt()}", color = MediaInk)
        Slider(value = quality.value, onValueChange = { quality.value = it }, valueRange = 1f..100f)
        OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("文件名称") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(
            onClick = {
                val picked = source
                if (picked == null) {
                    notice.value = "请先选择要转换的文件。"
                    return@Button
                }
                // recordExport ends with a Toast and may open a viewer, so it resumes on the main thread.
                scope.launch(Dispatchers.Main) { recordExport(kind, onCreated, context, context.mediaPreferences(), picked, format, quality, name, notice) }
            },
            colors = ButtonDefaults.buttonColors(containerColor = MediaCoral),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("开始导出") }
        if (notice.value.isNotEmpty()) Text(notice.value, color = MediaTeal)
    }
}

@Composable
private fun QueueTab(records: List<MediaRecord>, onClear: () -> Unit) {
    val context = LocalContext.current
    val timeFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("导出记录", color = MediaInk, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            OutlinedButton(onClick = onClear) { Text("清空记录") }
        }
        if (records.isEmpty()) Text("暂无导出记录", color = MediaMuted)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(records, key = { it.id }) { record ->
                val kind = MediaKind.valueOf(record.kind)
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(MediaPanel)
                        .clickable(enabled = record.uri != null) { openMedia(context, Uri.parse(record.uri), kind) }
                        .padding(12.dp),
                ) {
                    Text(record.name, color = MediaInk, fontWeight = FontWeight.Bold)
                    Text("${kindLabels.getValue(kind)} · ${record.format} · ${record.state}", color = MediaTeal)
                    Text(timeFormat.format(Date(record.time)), color = MediaMuted)
                }
            }
        }
    }
}

@Composable
private fun SettingsTab(ads: MainAdController, onPrivacyPolicyClick: () -> Unit, onOpen: (Page) -> Unit) {
    val context = LocalContext.current
    val preferences = remember { context.mediaPreferences() }
    var showSupport by remember { mutableStateOf(false) }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("设置", color = MediaInk, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The keys and defaults are the ones recordExport reads.
        listOf(Triple("gallery", "保存到相册", true), Triple("auto_open", "导出后自动打开", false)).forEach { (key, label, default) ->
            var checked by remember { mutableStateOf(preferences.getBoolean(key, default)) }
            Row(
                Modifier.fillMaxWidth().height(56.dp).toggleable(checked, role = Role.Switch) {
                    checked = it
                    preferences.edit().putBoolean(key, it).apply()
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, color = MediaInk, modifier = Modifier.weight(1f))
                Switch(checked = checked, onCheckedChange = null)
            }
        }
        listOf(
            "隐私政策" to onPrivacyPolicyClick,
            "用户协议" to { onOpen(Page.Agreement) },
            "意见反馈" to { onOpen(Page.Feedback) },
            "支持我们" to { showSupport = true },
        ).forEach { (label, onClick) ->
            Text(label, color = MediaInk, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 16.dp))
        }
    }
    if (showSupport) {
        SupportRewardDialog(
            onDismiss = { showSupport = false },
            onConfirm = {
                showSupport = false
                ads.showRewardedAd { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
            },
        )
    }
}

@Composable
private fun FeedbackPage(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹", color = MediaInk, style = MaterialTheme.typography.headlineLarge, modifier = Modifier.clickable(onClick = onBack).padding(horizontal = 18.dp))
            Text("意见反馈", color = MediaInk, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("请描述您的问题或建议") }, modifier = Modifier.fillMaxWidth().height(200.dp).padding(horizontal = 16.dp))
        Button(
            onClick = {
                if (text.isBlank()) {
                    Toast.makeText(context, "请先填写反馈内容。", Toast.LENGTH_SHORT).show()
                    return@Button
                }
                // The device's mail app sends it; the text becomes the mail's body.
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, "意见反馈").putExtra(Intent.EXTRA_TEXT, text)
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "未找到邮件应用。", Toast.LENGTH_SHORT).show()
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = MediaCoral),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) { Text("发送反馈") }
    }
}
