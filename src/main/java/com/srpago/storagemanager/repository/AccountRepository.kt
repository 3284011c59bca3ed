/*
 * Each public method delegates to readAccount, which opens a new database helper, queries the
 * account table with a limit of 1, hands the cursor to a mapping lambda and closes both cursor and
 * helper. The methods differ only in the columns they map and in how they deliver the result:
 * through a Consumer, or by posting to LiveData. No state is kept between calls.
 */
package com.srpago.storagemanager.repository

import android.content.Context
import android.database.Cursor
import androidx.core.util.Consumer
import androidx.lifecycle.MutableLiveData
import com.srpago.sdkentities.MSI
import com.srpago.sdkentities.services.model.database.AccountInfo
import com.srpago.storagemanager.database.SrPagoDatabase
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.ACCOUNT
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.ADDRESS
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.ALLOWED_MSI
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.ALLOW_BAND_CARDS
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.MAIL
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.OPERATOR
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.OPERATOR_MAIL
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.PHONE
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.TOKEN
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.TOKEN_EXPIRATION
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.USER
import com.srpago.storagemanager.database.SrPagoDatabase.Companion.USERNAME

/**
 * Reads the signed-in account that the host app stored in the account table. Each call answers
 * synchronously on the calling thread; with no account row the answers are null, false or empty.
 */
class AccountRepository {

    companion object {

        /**
         * The consumer receives null when there is no row or the token column is NULL, even though
         * its type parameter is String.
         */
        fun getBearerToken(context: Context, consumer: Consumer<String>) {
            consumer.accept(readAccount(context) { it.getString(it.getColumnIndexOrThrow(TOKEN)) })
        }

        /**
         * Gives null for a missing row or a null or empty token, so a pair, when passed, has a
         * non-empty token; a missing expiration becomes "" rather than null.
         */
        fun getBearerTokenAndExpiration(context: Context, consumer: Consumer<Pair<String, String>?>) {
            val pair = readAccount(context) {
                val token = it.getString(it.getColumnIndexOrThrow(TOKEN))
                if (token.isNullOrEmpty()) null
                else Pair(token, it.getString(it.getColumnIndexOrThrow(TOKEN_EXPIRATION)).orEmpty())
            }
            consumer.accept(pair)
        }

        /**
         * NULL text columns map to "", and isOperator is true only for the stored value 1. With no
         * row, the consumer receives null instead of an AccountInfo.
         */
        fun getAccountInfo(context: Context, consumer: Consumer<AccountInfo>) {
            consumer.accept(readAccount(context) { cursor ->
                AccountInfo().apply {
                    token = cursor.getString(cursor.getColumnIndexOrThrow(TOKEN)).orEmpty()
                    mail = cursor.getString(cursor.getColumnIndexOrThrow(MAIL)).orEmpty()
                    username = cursor.getString(cursor.getColumnIndexOrThrow(USERNAME)).orEmpty()
                    address = cursor.getString(cursor.getColumnIndexOrThrow(ADDRESS)).orEmpty()
                    phone = cursor.getString(cursor.getColumnIndexOrThrow(PHONE)).orEmpty()
                    user = cursor.getString(cursor.getColumnIndexOrThrow(USER)).orEmpty()
                    isOperator = cursor.getInt(cursor.getColumnIndexOrThrow(OPERATOR)) == 1
                    operatorMail = cursor.getString(cursor.getColumnIndexOrThrow(OPERATOR_MAIL)).orEmpty()
                }
            })
        }

        fun getAllowedBandCards(context: Context, liveData: MutableLiveData<Boolean>) {
            // postValue hands the value to the main thread later, so observers may see it after
            // this returns; a missing row posts false.
            liveData.postValue(readAccount(context) { it.getInt(it.getColumnIndexOrThrow(ALLOW_BAND_CARDS)) == 1 } ?: false)
        }

        fun getAllowedMSI(context: Context, consumer: Consumer<ArrayList<MSI>>) {
            val months = readAccount(context) { it.getString(it.getColumnIndexOrThrow(ALLOWED_MSI)) }.orEmpty()
            val msiList = ArrayList<MSI>()
            // For example, " 3, 6,12" is split on commas, trimmed and mapped to MSI_3, MSI_6 and
            // MSI_12; a NULL or empty column gives an empty list. Each stored count must match an
            // MSI_ name accepted by MSI.valueOf.
            months.split(",").map { it.trim() }.filter { it.isNotEmpty() }.mapTo(msiList) { MSI.valueOf("MSI_$it") }
            consumer.accept(msiList)
        }

        /**
         * The read lambda runs only when moveToFirst finds a row, and its result is returned after
         * use has closed the cursor and then the helper. There is no ORDER BY, so if several rows
         * exist, SQLite decides which one is first.
         */
        private fun <T> readAccount(context: Context, read: (Cursor) -> T): T? =
            SrPagoDatabase(context).use {
                it.readableDatabase.query(ACCOUNT, null, null, null, null, null, null, "1").use { cursor ->
                    if (cursor.moveToFirst()) read(cursor) else null
                }
            }
    }
}
