package com.srpago.connectionmanager

/**
 * HTTP method of a [ConnectionRequest].
 */
enum class ConnectionMethod {
    /**
     * Only POST sends a body; GET ignores ConnectionRequest.body.
     */
    GET,
    POST
}
