package com.srpago.connectionmanager

/**
 * Receives the failure of a request, on the main thread.
 */
interface ConnectionErrorListener {
    /**
     * For one request, Connection calls this or onSuccessResponse, never both.
     */
    fun onErrorResponse(error: ConnectionError)
}
