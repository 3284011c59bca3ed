/*
 * Reads one boolean remote-config flag per requested key and returns them as a key-to-flag map in
 * Either.Right, or Either.Left holding a Failure.
 */
package sr.pago.sdk.features.readers.domain.usecases

import com.srpago.sdkentities.features.core.domain.exception.Failure
import com.srpago.sdkentities.features.core.domain.managers.RemoteConfigManager
import com.srpago.sdkentities.features.core.domain.usecases.UseCase
import com.srpago.sdkentities.features.core.extensions.Either

internal class AvailableReadersUseCase(
    private val remoteConfigManager: RemoteConfigManager
): UseCase<Array<String>, Map<String, Boolean>>() {
    override suspend fun execute(params: Array<String>): Either<Failure, Map<String, Boolean>> {
        val valueMap = HashMap<String, Boolean>()
        // Keys are fetched one at a time, and a repeated key overwrites its earlier entry.
        for (key in params) {
            valueMap[key] = remoteConfigManager.fetchBoolean(key)
        }

        return try {
            Either.Right(valueMap)
        } catch (exception: Exception) {
            Either.Left(Failure(exception))
        }
    }
}
