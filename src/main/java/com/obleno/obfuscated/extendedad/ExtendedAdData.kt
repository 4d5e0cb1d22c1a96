package com.obleno.obfuscated.extendedad

import com.ad.core.adFetcher.model.Ad
import com.ad.core.companion.CompanionResourceType
import com.ad.core.module.AdDataForModules
import java.util.UUID

/**
 * An ad the interactive module inserts after the ad it extends: the same companion, and ad
 * parameters holding the interaction to repeat.
 */
internal data class ExtendedAdData(
    override val adParametersString: String?,
    override val companionResource: String?,
    override val companionResourceType: CompanionResourceType?,
    override val selectedCompanionVast: Ad.Companion?,
    override val selectedCreativeForCompanion: String?,
    override val hasFoundCompanion: Boolean,
    override val allCompanions: List<Ad.Companion>
) : AdDataForModules {
    override val id: String? = UUID.randomUUID().toString()
}
