package com.obdaro.android.tools.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {
    /**
     * The first address of the device outside loopback, IPv4 or IPv6 as asked, or "" when there is
     * none.
     */
    @JvmStatic
    fun getIPAddress(useIPv4: Boolean): String = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { !it.isLoopbackAddress && (it is Inet4Address) == useIPv4 }
        ?.hostAddress
        ?.substringBefore('%')
        ?: ""

    /**
     * Whether the active network goes over Wi-Fi.
     */
    @JvmStatic
    fun onWifi(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }
}
