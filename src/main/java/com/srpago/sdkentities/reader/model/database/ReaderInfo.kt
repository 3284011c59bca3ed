package com.srpago.sdkentities.reader.model.database

/**
 * The paired reader as stored in the readers table.
 */
class ReaderInfo {
    /**
     * 0 means not yet stored. insertReaderInfo sets it, and AUTOINCREMENT ids start at 1.
     */
    var rowId: Long = 0
    var mac: String = ""
    var type: String = ""
    var uid: String = ""
    var firmware: String = ""
    var battery: String = ""
    var extras: String = ""
}
