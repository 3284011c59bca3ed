package com.srpago.storagemanager.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The SDK's SQLite database, file "srpago_sdk.db", version 1.
 *
 * readers: the paired reader (at most one row)
 *   row_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, type TEXT, uid TEXT, firmware TEXT,
 *   battery TEXT, extras TEXT
 * account: the signed-in account, written by the host app's sign-in (one row)
 *   token TEXT, token_expiration TEXT (Definitions.TIMESTAMP() format), mail TEXT, username TEXT,
 *   address TEXT, phone TEXT, user TEXT, operator INTEGER (0/1), operator_mail TEXT,
 *   allow_band_cards INTEGER (0/1), allowed_msi TEXT (month counts separated by commas, e.g. "3,6,12")
 *
 * The tables are created with IF NOT EXISTS, so a host may create them first with the same statements.
 */
internal class SrPagoDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Runs only when the file has no schema yet. IF NOT EXISTS keeps it from failing when the host
     * already created the tables.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_READERS)
        db.execSQL(CREATE_ACCOUNT)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        const val DATABASE_NAME = "srpago_sdk.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade for existing files instead of
         * onCreate.
         */
        const val DATABASE_VERSION = 1

        /**
         * These names must match the CREATE statements below. The repositories read columns with
         * getColumnIndexOrThrow, which throws IllegalArgumentException on a mismatch.
         */
        const val READERS = "readers"
        const val ROW_ID = "row_id"
        const val MAC = "mac"
        const val TYPE = "type"
        const val UID = "uid"
        const val FIRMWARE = "firmware"
        const val BATTERY = "battery"
        const val EXTRAS = "extras"

        const val ACCOUNT = "account"
        const val TOKEN = "token"
        const val TOKEN_EXPIRATION = "token_expiration"
        const val MAIL = "mail"
        const val USERNAME = "username"
        const val ADDRESS = "address"
        const val PHONE = "phone"
        const val USER = "user"
        const val OPERATOR = "operator"
        const val OPERATOR_MAIL = "operator_mail"
        const val ALLOW_BAND_CARDS = "allow_band_cards"
        const val ALLOWED_MSI = "allowed_msi"

        const val CREATE_READERS = "CREATE TABLE IF NOT EXISTS readers (" +
                "row_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, type TEXT, uid TEXT, " +
                "firmware TEXT, battery TEXT, extras TEXT)"
        /**
         * operator and allow_band_cards are NOT NULL DEFAULT 0. A row inserted without them reads
         * as 0, so getInt never meets a null there.
         */
        const val CREATE_ACCOUNT = "CREATE TABLE IF NOT EXISTS account (" +
                "token TEXT, token_expiration TEXT, mail TEXT, username TEXT, address TEXT, " +
                "phone TEXT, user TEXT, operator INTEGER NOT NULL DEFAULT 0, operator_mail TEXT, " +
                "allow_band_cards INTEGER NOT NULL DEFAULT 0, allowed_msi TEXT)"
    }
}
