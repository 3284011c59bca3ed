package com.srpago.sdkentities

/**
 * Months without interest (meses sin intereses) an account may offer; the month count follows the
 * underscore of each name.
 */
enum class MSI {
    /**
     * E.g. MSI_18 means 18 months. Constants run from fewest to most months.
     */
    MSI_3,
    MSI_6,
    MSI_9,
    MSI_12,
    MSI_18,
    MSI_24
}
