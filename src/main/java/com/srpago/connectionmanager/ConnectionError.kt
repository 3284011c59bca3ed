package com.srpago.connectionmanager

/**
 * A failed request. [errorBody] is the server's body for an HTTP error status; when no response
 * arrived it holds the failure's text.
 */
class ConnectionError(val reason: String, val error: ErrorType, @JvmField var errorBody: String?) {

    /**
     * Connection uses TIME_OUT only for InterruptedIOException; every other failure is
     * CONNECTION_ERROR.
     */
    enum class ErrorType {
        CONNECTION_ERROR,
        TIME_OUT
    }
}
