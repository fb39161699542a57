/*
 * One export history row; kind and state are stored as text.
 */
package com.app.media

data class MediaRecord(val id:Long,val name:String,val kind:String,val format:String,val state:String,val uri:String?,val time:Long)
