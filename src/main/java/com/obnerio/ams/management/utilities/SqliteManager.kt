/*
 * Keeps the last login ID in a one-row SQLite table. onCreate creates tbl_global and seeds row '1'
 * with an empty ID. The getter reads the value from the first row and the updater rewrites row
 * '1', so both rely on that seeded row.
 */
package com.obnerio.ams.management.utilities

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class SqliteManager(context: Context) : SQLiteOpenHelper(context, "nfc.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase?) {
        // execSQL runs only the first statement of a string, so each statement runs on its own.
        "CREATE TABLE if not exists tbl_global (id text Primary key, lastLoginID text);INSERT INTO tbl_global (id, lastLoginID) VALUES ('1', '');"
            .split(';').filter { it.isNotBlank() }.forEach { db?.execSQL(it) }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    fun getLastLoginID(): String {
        val db = this.readableDatabase
        val cursor: Cursor = db.query(
            "tbl_global", arrayOf("lastLoginID"), null, null, null, null, null
        )
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("lastLoginID"))
            }
        } catch (e: Exception) {
            Log.e("DB", e.message.toString())
        } finally {
            if (!cursor.isClosed) {
                cursor.close()
            }
        }
        // Returns an empty string when the table has no rows or reading throws.
        return ""
    }

    fun updateLastLoginID(loginID: String) {
        val values = ContentValues()
        values.put("lastLoginID", loginID)

        val db = this.writableDatabase
        // Changes only row '1'; if that row is missing, nothing is written.
        db.update("tbl_global", values, "id = '1'", null)
    }
}
