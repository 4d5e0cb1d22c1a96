/*
 * Exposes an ad's id, which is null when the ad has none (an absent or empty VAST id attribute).
 */
package com.ad.core.adBaseManager

interface AdData {
    val id: String?
}
