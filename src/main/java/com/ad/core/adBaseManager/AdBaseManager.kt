package com.ad.core.adBaseManager

/**
 * The manager of the ads of one ad break, handed to the stream listeners.
 */
interface AdBaseManager {
    val ads: List<AdData>
}
