package com.srpago.locationmanager

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * Gives the device's last known location. The application context is handed over by
 * com.srpago.connectionmanager.Connection when the SDK's repository is created; before that, or
 * without a location permission, there is no location.
 */
class LocationService {

    companion object {
        private var appContext: Context? = null

        fun setContext(context: Context) {
            // The application context is kept, so no Activity stays referenced.
            appContext = context.applicationContext
        }

        @SuppressLint("MissingPermission")
        fun getLastKnownLocation(): Location? {
            val context = appContext ?: return null
            // Either fine or coarse location permission is enough.
            val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
            if (!granted) return null
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // This gives the newest fix among enabled providers, by time, or null when none has
            // one.
            return locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        }
    }
}
