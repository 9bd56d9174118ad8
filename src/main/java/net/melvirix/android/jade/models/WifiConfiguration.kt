/*
 * Mutable Wi-Fi network fields, all null by default, plus constant strings for WPA2 and WPA3
 * security.
 */
package net.melvirix.android.jade.models

class WifiConfiguration {

    companion object {
        const val SECURITY_WPA2 = "wpa2"
        const val SECURITY_WPA3 = "wpa3"
    }

    var ssid: String? = null
    var macAddress: String? = null
    var password: String? = null
    var security: String? = null
}
