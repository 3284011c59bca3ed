/*
 * Holds fixed texts as companion functions that each return the same literal on every call, and
 * also keeps a user and secret pair that setCredentials replaces.
 */
package com.srpago.sdkentities.reader

/**
 * Shared names and values: card data keys, flag texts, EMV tags, HTTP header parts and formats.
 */
class Definitions {
    companion object {
        private var user: String? = null
        private var secret: String? = null

        /**
         * Overwrites both values together, so passing null for either one clears it.
         */
        fun setCredentials(user: String?, secret: String?) {
            this.user = user
            this.secret = secret
        }

        /**
         * Pattern for the token_expiration values in the account table: year first, then a 24-hour
         * clock.
         */
        fun TIMESTAMP(): String = "yyyy-MM-dd HH:mm:ss"
        fun GMT(): String = "GMT"

        fun CARD_HOLDER_NAME(): String = "cardholderName"
        fun MASKED_PAN(): String = "maskedPAN"
        fun ENC_TRACK_1(): String = "encTrack1"
        fun ENC_TRACK_2(): String = "encTrack2"
        fun ENC_TRACK_3(): String = "encTrack3"
        fun EXPIRY_DATE(): String = "expiryDate"
        fun KSN(): String = "ksn"

        fun TRUE(): String = "true"
        fun FALSE(): String = "false"

        fun _5F20(): String = "5F20"
        fun _5F24(): String = "5F24"
        fun EOF(): String = "\u0000"
        fun _00000(): String = "00000"
        /**
         * Pads to at least two digits, so 5 becomes "05" and 12 stays "12".
         */
        fun FORMATTED_NUMBER(): String = "%02d"
        fun ACCEPT(): String = "Aceptar"
        fun CANCEL(): String = "Cancelar"

        fun AMEX(): String = "AMEX"
        fun _221(): String = "221"

        fun CONTENT_TYPE(): String = "Content-Type"
        fun APP_JSON(): String = "application/json"
        fun AUTH_TOKEN(): String = "Authorization"
        fun BEARER(): String = "Bearer"
        /**
         * Joins two words with one space, so BEARER() and a token "abc" give "Bearer abc".
         */
        fun HEADER_CONTENT(): String = "%s %s"
        fun SR_PAGO_RELEASE(): String = "sr_pago_release"
    }
}
