/*
 * Keeps export history in one SQLite table and maps its rows to MediaRecord objects; insert, all
 * and clear each open the database on demand through the helper.
 */
package com.app.media

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class MediaDatabase(context: Context):SQLiteOpenHelper(context,"media_history.db",null,1){
    override fun onCreate(db: SQLiteDatabase){db.execSQL("CREATE TABLE records (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, kind TEXT NOT NULL, format TEXT NOT NULL, state TEXT NOT NULL, uri TEXT, time INTEGER NOT NULL)")}
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    /**
     * The record's id is not written, so AUTOINCREMENT assigns a fresh one and any id passed in,
     * such as 0, is ignored.
     */
    fun insert(record: MediaRecord)= writableDatabase.insert("records",null, ContentValues().apply{put("name",record.name);put("kind",record.kind);put("format",record.format);put("state",record.state);put("uri",record.uri);put("time",record.time)})
    fun all():List<MediaRecord>{
        val result=mutableListOf<MediaRecord>()
        // Column indices follow the SELECT order, newest time first; a NULL uri reads back as
        // null, and an empty table yields an empty list.
        readableDatabase.rawQuery("SELECT id,name,kind,format,state,uri,time FROM records ORDER BY time DESC",null).use{cursor->while(cursor.moveToNext()){result+=MediaRecord(cursor.getLong(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getLong(6))}}
        return result
    }
    /**
     * A null where clause removes every row, but AUTOINCREMENT keeps counting from the highest id
     * used before.
     */
    fun clear(){writableDatabase.delete("records",null,null)}
}
