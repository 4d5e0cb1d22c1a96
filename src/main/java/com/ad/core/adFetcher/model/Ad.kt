package com.ad.core.adFetcher.model

import android.net.Uri
import com.ad.core.companion.CompanionResourceType
import com.ad.core.module.AdDataForModules

/**
 * One VAST <Ad>: an inline ad (media file, ad parameters, companions) or a wrapper.
 */
class Ad(
    override val id: String?,
    val vastWrapperUrl: String?,
    val mediaFileUrl: String?,
    override val adParametersString: String?,
    val impressionUrls: List<String>,
    override val allCompanions: List<Companion>,
    val videoClickThrough: String? = null,
    val videoClickTrackingUrls: List<String> = emptyList()
) : AdDataForModules {

    /**
     * A companion banner with its resource, click-through and tracking urls.
     */
    data class Companion(
        val id: String?,
        val width: Int?,
        val height: Int?,
        val resource: String,
        val resourceType: CompanionResourceType,
        val clickThrough: String?,
        val clickTrackingUrls: List<String>,
        val creativeViewTrackingUrls: List<String>
    )

    override val selectedCompanionVast: Companion? get() = allCompanions.firstOrNull()
    override val selectedCreativeForCompanion: String? get() = selectedCompanionVast?.id
    override val hasFoundCompanion: Boolean get() = selectedCompanionVast != null
    override val companionResource: String? get() = selectedCompanionVast?.resource
    override val companionResourceType: CompanionResourceType? get() = selectedCompanionVast?.resourceType

    fun getVastWrapperURI(): Uri? = vastWrapperUrl?.let { Uri.parse(it) }

    /**
     * The selected companion as HTML: its HTML resource, or markup showing its image or frame.
     */
    fun getVastHTML(): String? = selectedCompanionVast?.let {
        when (it.resourceType) {
            CompanionResourceType.HTML -> it.resource
            CompanionResourceType.STATIC -> "<img src=\"${it.resource}\"/>"
            CompanionResourceType.IFRAME -> "<iframe src=\"${it.resource}\"></iframe>"
        }
    }
}
