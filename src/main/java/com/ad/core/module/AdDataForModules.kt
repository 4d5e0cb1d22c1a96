/*
 * Extends an ad with what modules need: its ad parameters and all its companions, plus one
 * selected companion whose resource, type and id are exposed directly. Ad selects the first
 * companion.
 */
package com.ad.core.module

import com.ad.core.adBaseManager.AdData
import com.ad.core.adFetcher.model.Ad
import com.ad.core.companion.CompanionResourceType

interface AdDataForModules : AdData {
    val adParametersString: String?
    val companionResource: String?
    val companionResourceType: CompanionResourceType?
    val selectedCompanionVast: Ad.Companion?
    val selectedCreativeForCompanion: String?
    val hasFoundCompanion: Boolean
    val allCompanions: List<Ad.Companion>
}
