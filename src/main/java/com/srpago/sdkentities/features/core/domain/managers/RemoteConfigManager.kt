package com.srpago.sdkentities.features.core.domain.managers

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import sr.pago.sdk.R

/**
 * Reads flags from the app's remote configuration, with the SDK's defaults in force until the
 * remote values arrive.
 */
class RemoteConfigManager {
    private val remoteConfig = FirebaseRemoteConfig.getInstance().apply {
        // Defaults load asynchronously, and a read before they land gets Firebase's false for
        // booleans.
        setDefaultsAsync(R.xml.remote_config_defaults)
    }

    /**
     * Nothing is fetched here; the value is the activated one or the default.
     */
    fun fetchBoolean(key: String): Boolean = remoteConfig.getBoolean(key)
}
