/*
 * Collects device and network details through stateless companion functions: serial, Android ID,
 * app build number, carrier name, connection type and bandwidth. Each function accepts a nullable
 * input and falls back to UNAVAILABLE, or to null for numeric results, when that input is missing.
 * Checks on Build.VERSION.SDK_INT pick the platform API available at runtime, and deprecated calls
 * are used only on older releases.
 */
package sr.pago.sdk.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import java.util.Locale

class MobileUtils {
    companion object {
        /**
         * Text fallback for a missing context or an unreadable value; the numeric getters return
         * null instead.
         */
        const val UNAVAILABLE = "unavailable"

        @SuppressLint("HardwareIds")
        fun getSerialNumber(context: Context?): String {
            if (context == null) return UNAVAILABLE
            return when {
                // From Android 10 the serial is not read at all, so these releases always report
                // UNAVAILABLE.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    UNAVAILABLE
                }

                // On Android 8 and 9, Build.getSerial needs READ_PHONE_STATE; without it the
                // literal "unknown" is returned, so callers can see two different fallback
                // strings.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    if (ActivityCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_PHONE_STATE
                        ) == PackageManager.PERMISSION_GRANTED
                    ) Build.getSerial() else "unknown"
                }

                else -> {
                    @Suppress("DEPRECATION")
                    Build.SERIAL
                }
            }
        }

        @SuppressLint("HardwareIds")
        fun getAndroidId(context: Context?): String {
            return if (context != null) {
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            } else UNAVAILABLE
        }

        /**
         * A null packageInfo gives null; from Android 9 the long version code is used, and earlier
         * the int versionCode is widened to Long.
         */
        fun getAppBuild(packageInfo: PackageInfo?): Long? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo?.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo?.versionCode?.toLong()
            }
        }

        fun getCarrierName(context: Context?): String {
            if (context == null) return UNAVAILABLE
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return manager.networkOperatorName
        }

        fun getConnectionType(context: Context?): String {
            if (context == null) return UNAVAILABLE
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                // Checks run in this order, so a network with both Wi-Fi and VPN transports
                // reports "wifi"; null capabilities give UNAVAILABLE.
                when {
                    capabilities == null -> UNAVAILABLE
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wired"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                    else -> "unknown"
                }
            } else {
                // Before Android 6 the legacy type name is lowercased with Locale.ROOT so the
                // result does not depend on the device locale, so "WIFI" becomes "wifi".
                @Suppress("DEPRECATION")
                cm.activeNetworkInfo?.typeName?.lowercase(Locale.ROOT) ?: UNAVAILABLE
            }
        }

        fun getConnectionBandwidth(context: Context?): Int? {
            if (context == null) return null
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                // Averages the downstream and upstream link estimates with integer division: 10000
                // and 2001 kbps give 6000.
                capabilities?.let {
                    (it.linkDownstreamBandwidthKbps + it.linkUpstreamBandwidthKbps) / 2
                }
            } else {
                null
            }
        }
    }
}
