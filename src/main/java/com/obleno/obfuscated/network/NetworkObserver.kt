/*
 * Wraps a default-network callback that is registered at construction and removed by
 * cancelNetworkObservation. It runs onAvailable whenever a default network becomes available.
 * Without a ConnectivityManager nothing is registered and cancelling does nothing.
 */
package com.obleno.obfuscated.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Calls onAvailable each time the device gets a network, until cancelled.
 */
internal class NetworkObserver(context: Context, private val onAvailable: () -> Unit) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onAvailable()
    }

    init {
        connectivityManager?.registerDefaultNetworkCallback(callback)
    }

    fun cancelNetworkObservation() {
        connectivityManager?.unregisterNetworkCallback(callback)
    }
}
