package com.srpago.connectionmanager

import java.io.Serializable

/**
 * Receives the parsed response of a request, on the main thread.
 */
interface ConnectionListener {
    /**
     * R is the responseClass given to makeConnection, already parsed by Gson.
     */
    fun <R : Serializable> onSuccessResponse(response: R)
}
