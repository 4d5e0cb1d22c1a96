/*
 * Groups the protocol, server, endpoint and optional companion zone used for streaming requests.
 */
package com.obleno.core.streaming

import com.obleno.core.adFetcher.OblenoAdRequest

data class AfrConfig(
    val protocol: OblenoAdRequest.HttpProtocol,
    val server: String,
    val endpoint: String,
    val companionZone: String? = null
)
