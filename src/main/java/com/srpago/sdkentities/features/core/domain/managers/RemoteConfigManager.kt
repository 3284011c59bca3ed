package com.srpago.sdkentities.features.core.domain.managers

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Reads flags from the app's remote configuration.
 */
class RemoteConfigManager {
    fun fetchBoolean(key: String): Boolean = FirebaseRemoteConfig.getInstance().getBoolean(key)
}
