package com.srpago.connectionmanager

/**
 * A request to [endpoint] (appended to the connection's base URL). [body] is sent as JSON on POST;
 * [timeout] is in milliseconds.
 */
class ConnectionRequest @JvmOverloads constructor(
    val endpoint: String,
    val method: ConnectionMethod,
    val body: Any? = null
) {
    /**
     * Ten seconds, applied separately to connect, read and write.
     */
    var timeout: Int = 10000
    /**
     * Entries with a null value aren't sent.
     */
    var headers: HashMap<String, String?> = HashMap()
}
