/*
 * Formats numbers for display with one shared es-MX locale. String amounts are trimmed and parsed
 * first, and anything unparsable shows as zero.
 */
package com.srpago.sdkentities.utils

import java.text.NumberFormat
import java.util.Locale

/**
 * Formats amounts as Mexican pesos ("$1,234.50") and rates as percentages ("3.5%").
 */
class AmountParser {
    companion object {
        private val locale = Locale("es", "MX")

        /**
         * Null, blank or non-numeric input such as "12a" becomes 0.0, so it prints as zero pesos
         * instead of failing.
         */
        fun formatToCurrency(amount: String?): String =
            formatToCurrency(amount?.trim()?.toDoubleOrNull() ?: 0.0)

        fun formatToCurrency(amount: Double): String =
            NumberFormat.getCurrencyInstance(locale).format(amount)

        fun formatToPercentage(percentage: Double): String {
            val format = NumberFormat.getNumberInstance(locale)
            // Caps the fraction at two digits, so 3.456 prints as 3.46 and 3.5 stays 3.5.
            format.maximumFractionDigits = 2
            return format.format(percentage) + "%"
        }
    }
}
