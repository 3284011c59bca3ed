package com.srpago.sdkentities.services.model.database

/**
 * The signed-in account as stored in the account table.
 */
class AccountInfo {
    var token: String = ""
    var mail: String = ""
    var username: String = ""
    var address: String = ""
    var phone: String = ""
    var user: String = ""
    /**
     * True only when the operator column is exactly 1.
     */
    var isOperator: Boolean = false
    var operatorMail: String = ""
}
