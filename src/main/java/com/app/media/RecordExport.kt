/*
 * Runs one export and reports its outcome: the pair's first value becomes the record state, the
 * notice and a toast, while its optional Uri is saved and may be opened.
 */
package com.app.media

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Exports on the IO dispatcher, stores the outcome as a record and optionally opens the result.
internal suspend fun recordExport(kind: MediaKind,onCreated:(MediaRecord)->Unit,context: Context, prefs: SharedPreferences, source: Uri, format: MutableState<String>, quality: MutableState<Float>, name: MutableState<String>, notice: MutableState<String>){
    // The gallery preference counts as true when never set.
    val result=withContext(Dispatchers.IO){exportMedia(context,source,kind,format.value,quality.value,prefs.getBoolean("gallery",true))}
    // A blank name falls back to a fixed default name.
    onCreated(MediaRecord(id=0L,name=(name.value.ifBlank{"未命名文件"}),kind=kind.name,format=format.value,state=result.first,uri=result.second?.toString(),time=System.currentTimeMillis()))
    notice.value=result.first
    Toast.makeText(context,result.first,Toast.LENGTH_SHORT).show()
    // Auto-open stays off unless enabled and needs a non-null result Uri.
    if(prefs.getBoolean("auto_open",false)&&result.second!=null)openMedia(context,result.second!!,kind)
}
