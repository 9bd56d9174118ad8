/*
 * Joins the device to a given Wi-Fi network and later leaves it, choosing the method by API level.
 * On Android Q and later, addWifiNetwork builds a WifiNetworkSpecifier and files a network request
 * whose outcome arrives on the caller's callback. removeWifiNetwork then releases that request by
 * unregistering the same callback. On older releases both methods build a legacy WifiConfiguration
 * and add, update or remove it through WifiManager. No state is kept between calls, so on newer
 * releases the callback object is the only link between add and remove.
 */
package net.melvirix.android.jade.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiConfiguration.KeyMgmt
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build

object WifiUtils {
    /**
     * Chooses which key settings each builder applies; NONE and WEP set no passphrase on the
     * suggestion or specifier builders.
     */
    enum class SecurityType {
        NONE,
        WEP,
        WPA2,
        WPA3
    }

    /**
     * Builds the configuration used before Q; the SSID and any text key are wrapped in double
     * quotes, so home is stored as "home".
     */
    fun createWifiConfiguration(ssid: String, password: String?, securityType: SecurityType): WifiConfiguration {
        val conf = WifiConfiguration()
        conf.SSID = getQuotedString(ssid)
        when (securityType) {
            SecurityType.NONE -> {
                conf.hiddenSSID = true
                conf.wepKeys[0] = ""
                conf.allowedKeyManagement.set(KeyMgmt.NONE)
                conf.wepTxKeyIndex = 0
            }
            SecurityType.WEP -> {
                conf.hiddenSSID = true
                conf.allowedKeyManagement.set(KeyMgmt.NONE)
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)

                if (password != null && password.isNotEmpty()) {
                    // Hex strings of 10, 26 or 58 characters are stored raw as WEP keys; any other
                    // non-empty key, such as the five-character abcde, is quoted and treated as
                    // text.
                    if ((password.length == 10 || password.length == 26 || password.length == 58) && password.matches("[0-9A-Fa-f]*".toRegex())) {
                        conf.wepKeys[0] = password
                    } else {
                        conf.wepKeys[0] = getQuotedString(password)
                    }

                    // Only key slot 0 is filled, so it is made the transmit key; a null or empty
                    // password leaves both the keys and the index unset.
                    conf.wepTxKeyIndex = 0
                }
            }
            SecurityType.WPA2 -> {
                conf.hiddenSSID = true

                // For WPA
                conf.allowedKeyManagement.set(KeyMgmt.WPA_PSK)

                if (password != null) {
                    // A 64-character hex value is stored unquoted as a raw pre-shared key; other
                    // non-empty text is quoted as a passphrase, and an empty string sets no key.
                    if (password.matches("[0-9A-Fa-f]{64}".toRegex())) {
                        conf.preSharedKey = password
                    } else if (password.isNotEmpty()) {
                        conf.preSharedKey = getQuotedString(password)
                    }
                }
            }
            SecurityType.WPA3 -> {
            }
        }
        return conf
    }

    fun createWifiSuggestion(ssid: String, password: String?, securityType: SecurityType): WifiNetworkSuggestion {
        val suggestionBuilder = WifiNetworkSuggestion.Builder()
            .setSsid(ssid)
            .setIsHiddenSsid(false) // TODO parametrize
            .setIsAppInteractionRequired(false)
            .setIsUserInteractionRequired(false)
            .setIsMetered(false)

        // A null password, or the NONE and WEP types, leaves the suggestion without a passphrase,
        // which describes an open network.
        if (password != null) {
            when (securityType) {
                SecurityType.WPA2 -> suggestionBuilder.setWpa2Passphrase(password)
                SecurityType.WPA3 -> suggestionBuilder.setWpa3Passphrase(password)
                else -> {}
            }
        }

        return suggestionBuilder.build()
    }

    /**
     * Describes the exact network that addWifiNetwork requests on Q and later; its passphrase
     * rules match createWifiSuggestion.
     */
    fun createWifiNetworkSpecifier(ssid: String, password: String?, securityType: SecurityType): WifiNetworkSpecifier {
        val networkSpecifierBuilder = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setIsHiddenSsid(false) // TODO parametrize

        if (password != null) {
            when (securityType) {
                SecurityType.WPA2 -> networkSpecifierBuilder.setWpa2Passphrase(password)
                SecurityType.WPA3 -> networkSpecifierBuilder.setWpa3Passphrase(password)
                else -> {}
            }
        }

        return networkSpecifierBuilder.build()
    }

    fun saveWifiConfiguration(context: Context, wifiConfiguration: WifiConfiguration): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val netId: Int

        // A configuration not yet known to WifiManager carries INVALID_NETWORK_ID and is added;
        // one that already has an id is updated in place.
        if (wifiConfiguration.networkId == WifiConfiguration.INVALID_NETWORK_ID) {
            netId = wifiManager.addNetwork(wifiConfiguration)
        } else {
            netId = wifiManager.updateNetwork(wifiConfiguration)
        }

        // Both add and update return -1 on failure, in which case nothing is enabled or saved.
        if (netId == -1) {
            return false
        }

        // Enabling asks the system to connect; if saveConfiguration then fails, the entry is
        // removed again and false is returned.
        wifiManager.enableNetwork(netId, true)
        val success = wifiManager.saveConfiguration()
        if (success) {
            return true
        } else {
            wifiManager.removeNetwork(netId)
            return false
        }
    }

    fun removeWifiConfiguration(context: Context, wifiConfiguration: WifiConfiguration): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Matches by SSID only, comparing the quoted forms that createWifiConfiguration produces;
        // only the first match is removed, and false means there was no match or the removal
        // failed.
        val existingConfig = wifiManager.configuredNetworks.firstOrNull { it.SSID == wifiConfiguration.SSID }
        if (existingConfig != null) {
            return wifiManager.removeNetwork(existingConfig.networkId)
        }
        else {
            return false
        }
    }

    fun addWifiNetwork(context: Context, ssid: String, password: String?, securityType: SecurityType, networkCallback: ConnectivityManager.NetworkCallback): Boolean {
        // True here only means the request was filed; success or failure arrives later on
        // networkCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val wifiNetworkSpecifier = WifiUtils.createWifiNetworkSpecifier(ssid, password, securityType)
            // Dropping the INTERNET capability lets the request match a Wi-Fi network that offers
            // no internet access.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(wifiNetworkSpecifier)
                .build()

            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.requestNetwork(request, networkCallback)
            return true
        } else {
            // Before Q the callback is not used, and the result says whether the configuration was
            // stored.
            val wifiConfiguration = WifiUtils.createWifiConfiguration(ssid, password, securityType)
            return WifiUtils.saveWifiConfiguration(context, wifiConfiguration)
        }
    }

    fun removeWifiNetwork(
        context: Context,
        ssid: String,
        password: String?,
        securityType: SecurityType,
        networkCallback: ConnectivityManager.NetworkCallback
    ): Boolean {
        // This must be the same callback object that was given to addWifiNetwork, since
        // unregistering it releases the request; ssid, password and type are ignored on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(networkCallback)
            return true
        } else {
            // The configuration is rebuilt only for its quoted SSID, which removeWifiConfiguration
            // matches against saved entries.
            val wifiConfiguration = WifiUtils.createWifiConfiguration(ssid, password, securityType)
            return WifiUtils.removeWifiConfiguration(context, wifiConfiguration)
        }
    }

    /**
     * Quotes inside the value are not escaped.
     */
    private fun getQuotedString(string: String): String {
        return "\"" + string + "\""
    }
}
