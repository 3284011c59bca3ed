package com.srpago.sdkentities.features.core.domain.usecases

import com.srpago.sdkentities.features.core.domain.exception.Failure
import com.srpago.sdkentities.features.core.extensions.Either
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A unit of work that runs off the main thread and reports its result on the main thread. An
 * exception thrown by execute is reported as a Failure.
 */
abstract class UseCase<Params, Type> {

    abstract suspend fun execute(params: Params): Either<Failure, Type>

    operator fun invoke(scope: CoroutineScope, params: Params, onResult: (Either<Failure, Type>) -> Unit) {
        // Launched on Main so onResult runs there, while execute runs on Dispatchers.IO.
        scope.launch(Dispatchers.Main) {
            val result = withContext(Dispatchers.IO) {
                try {
                    execute(params)
                } catch (exception: Exception) {
                    Either.Left(Failure(exception))
                }
            }
            // This line is not reached if scope is cancelled while execute runs.
            onResult(result)
        }
    }
}
