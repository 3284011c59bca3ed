/*
 * Keeps at most one reader row. insertReaderInfo clears the table and inserts in one transaction,
 * writing the new row id back into the passed object; updateReaderInfo relies on that id. Reads go
 * through readReader, which takes the highest row_id and maps it with toReaderInfo. Results reach
 * callers either through a Consumer or through the shared getReaderInfoLiveData, which the
 * one-argument getReaderInfo posts to. Each call opens and closes its own database helper.
 */
package com.srpago.storagemanager.repository

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import androidx.core.util.Consumer
import androidx.lifecycle.MutableLiveData
import com.srpago.sdkentities.reader.model.database.ReaderInfo
import com.srpago.storagemanager.database.SrPagoDatabase
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.BATTERY
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.EXTRAS
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.FIRMWARE
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.MAC
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.READERS
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.ROW_ID
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.TYPE
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.UID

/**
 * Stores the paired reader in the readers table. Calls run synchronously on the calling thread.
 */
class ReaderRepository {

    companion object {
        /**
         * Shared by everything in the process that observes it; null is posted when no reader is
         * stored, despite the non-null type parameter.
         */
        val getReaderInfoLiveData = MutableLiveData<ReaderInfo>()

        fun deleteReaders(context: Context) {
            SrPagoDatabase(context).use { it.writableDatabase.delete(READERS, null, null) }
        }

        /**
         * Performs a full read and mapping only to test whether a row exists.
         */
        fun isReaderInDB(context: Context): Boolean = readReader(context) != null

        /**
         * Delete and insert share one transaction. If insertOrThrow throws, endTransaction runs
         * without setTransactionSuccessful, so the delete is rolled back, the old row stays and
         * rowId is not changed.
         */
        fun insertReaderInfo(context: Context, readerInfo: ReaderInfo) {
            SrPagoDatabase(context).use {
                val db = it.writableDatabase
                db.beginTransaction()
                try {
                    db.delete(READERS, null, null)
                    readerInfo.rowId = db.insertOrThrow(READERS, null, toValues(readerInfo))
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        /**
         * Matches by rowId, so an object that never came from insertReaderInfo or a read still has
         * rowId 0 and updates nothing, because AUTOINCREMENT ids start at 1.
         */
        fun updateReaderInfo(context: Context, readerInfo: ReaderInfo) {
            SrPagoDatabase(context).use {
                it.writableDatabase.update(READERS, toValues(readerInfo), "$ROW_ID = ?",
                        arrayOf(readerInfo.rowId.toString()))
            }
        }

        fun getReaderInfo(context: Context) {
            // Posts asynchronously, so observers may receive the value after this returns.
            getReaderInfoLiveData.postValue(readReader(context))
        }

        fun getReaderInfo(context: Context, consumer: Consumer<ReaderInfo>) {
            consumer.accept(readReader(context))
        }

        /**
         * Has no WHERE clause, so it sets battery on every row, which is the single row
         * insertReaderInfo keeps; on an empty table nothing changes.
         */
        fun updateReaderBattery(context: Context, battery: String) {
            val values = ContentValues().apply { put(BATTERY, battery) }
            SrPagoDatabase(context).use { it.writableDatabase.update(READERS, values, null, null) }
        }

        /**
         * rowId is left out, so SQLite assigns it on insert and updates never change it.
         */
        private fun toValues(readerInfo: ReaderInfo) = ContentValues().apply {
            put(MAC, readerInfo.mac)
            put(TYPE, readerInfo.type)
            put(UID, readerInfo.uid)
            put(FIRMWARE, readerInfo.firmware)
            put(BATTERY, readerInfo.battery)
            put(EXTRAS, readerInfo.extras)
        }

        private fun readReader(context: Context): ReaderInfo? =
            SrPagoDatabase(context).use {
                // Descending row_id order picks the newest row if more than one exists.
                it.readableDatabase.query(READERS, null, null, null, null, null, "$ROW_ID DESC", "1").use { cursor ->
                    if (cursor.moveToFirst()) toReaderInfo(cursor) else null
                }
            }

        private fun toReaderInfo(cursor: Cursor) = ReaderInfo().apply {
            rowId = cursor.getLong(cursor.getColumnIndexOrThrow(ROW_ID))
            mac = cursor.getString(cursor.getColumnIndexOrThrow(MAC)).orEmpty()
            type = cursor.getString(cursor.getColumnIndexOrThrow(TYPE)).orEmpty()
            uid = cursor.getString(cursor.getColumnIndexOrThrow(UID)).orEmpty()
            firmware = cursor.getString(cursor.getColumnIndexOrThrow(FIRMWARE)).orEmpty()
            battery = cursor.getString(cursor.getColumnIndexOrThrow(BATTERY)).orEmpty()
            extras = cursor.getString(cursor.getColumnIndexOrThrow(EXTRAS)).orEmpty()
        }
    }
}
