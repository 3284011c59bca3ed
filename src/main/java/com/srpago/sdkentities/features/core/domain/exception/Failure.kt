package com.srpago.sdkentities.features.core.domain.exception

/**
 * The error side of a use case result, wrapping the exception that caused it.
 */
class Failure(val exception: Exception) : Exception(exception)
