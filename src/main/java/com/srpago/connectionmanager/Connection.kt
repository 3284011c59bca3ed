package com.srpago.connectionmanager

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.srpago.locationmanager.LocationService
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import sr.pago.sdk.utils.Logger
import java.io.IOException
import java.io.InterruptedIOException
import java.io.Serializable
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * Sends JSON requests to [mBaseURL] + endpoint with OkHttp and delivers the parsed response or the
 * failure on the main thread. The app's manifest meta-data "sr_pago_api_url", when present,
 * replaces the base URL given to the constructor.
 */
class Connection(context: Context, baseUrl: String) {

    var mBaseURL: String

    private val handler = Handler(Looper.getMainLooper())

    init {
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        mBaseURL = metaData?.getString(API_URL_KEY)?.trimEnd('/') ?: baseUrl
        LocationService.setContext(context)
    }

    fun <R : Serializable> makeConnection(
        request: ConnectionRequest,
        responseClass: Class<R>,
        listener: ConnectionListener,
        errorListener: ConnectionErrorListener
    ) {
        val url = mBaseURL + request.endpoint
        val builder = Request.Builder().url(url)
        for ((name, value) in request.headers) {
            if (value != null) builder.header(name, value)
        }
        if (request.method == ConnectionMethod.POST) {
            builder.post(gson.toJson(request.body).toRequestBody(JSON))
        }
        val timeout = request.timeout.toLong()
        val client = httpClient.newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .build()
        Logger.logDebug(TAG, "${request.method} $url")

        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.logWarning(TAG, "$url failed: $e")
                // A server that can't be reached (no name or nothing listening) reads as the
                // unreachable host that Repository reports as CONNECTION_ERROR.
                val reason = when (e) {
                    is UnknownHostException, is ConnectException -> "Unable to resolve host \"${call.request().url.host}\""
                    else -> e.message ?: e.javaClass.simpleName
                }
                val type = if (e is InterruptedIOException) ConnectionError.ErrorType.TIME_OUT
                else ConnectionError.ErrorType.CONNECTION_ERROR
                fail(errorListener, ConnectionError(reason, type, reason))
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.use { it.body?.string() }
                Logger.logDebug(TAG, "$url answered ${response.code}")
                if (!response.isSuccessful) {
                    fail(errorListener, ConnectionError("HTTP ${response.code} ${response.message}",
                        ConnectionError.ErrorType.CONNECTION_ERROR, body))
                    return
                }
                val result = try {
                    gson.fromJson(body, responseClass)
                } catch (e: RuntimeException) {
                    Logger.logError(e)
                    null
                }
                if (result == null) {
                    fail(errorListener, ConnectionError("Respuesta inválida del servidor",
                        ConnectionError.ErrorType.CONNECTION_ERROR, body))
                } else {
                    handler.post { listener.onSuccessResponse(result) }
                }
            }
        })
    }

    private fun fail(errorListener: ConnectionErrorListener, error: ConnectionError) {
        handler.post { errorListener.onErrorResponse(error) }
    }

    private companion object {
        const val TAG = "Connection"
        const val API_URL_KEY = "sr_pago_api_url"
        val JSON = "application/json; charset=utf-8".toMediaType()
        val gson = Gson()
        val httpClient = OkHttpClient()
    }
}
