/*
 * Parses VAST XML with the DOM into Ad objects: each <Ad> child of the root becomes one Ad, read
 * from its Wrapper if present and otherwise from its InLine. Lookups match direct children by
 * exact tag name, following the VAST nesting one level at a time. Absent elements and blank texts
 * become null or empty lists instead of errors.
 */
package com.ad.core.vastparser

import com.ad.core.adFetcher.model.Ad
import com.ad.core.companion.CompanionResourceType
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource
import java.io.StringReader

/**
 * Reads the <Ad> elements of a VAST document. A document without ads gives an empty list; one
 * that is not XML throws.
 */
class AdParser {

    fun parseString(vast: String): List<Ad> {
        // Every external entity resolves to empty input, so the parser fetches no external DTD or
        // entity.
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .apply { setEntityResolver { _, _ -> InputSource(StringReader("")) } }
            .parse(vast.byteInputStream())
        // Only <Ad> elements directly under the root count; deeper ones are ignored.
        return document.documentElement.children("Ad").map { parseAd(it) }
    }

    private fun parseAd(ad: Element): Ad {
        // A Wrapper wins over an InLine in the same Ad.
        val wrapper = ad.children("Wrapper").firstOrNull()
        val body = wrapper ?: ad.children("InLine").firstOrNull()
        // The Creative elements of every Creatives block are flattened into one list.
        val creatives = body?.children("Creatives")?.flatMap { it.children("Creative") } ?: emptyList()
        // Only the first Linear across all creatives supplies the media file, ad parameters and
        // video clicks.
        val linear = creatives.flatMap { it.children("Linear") }.firstOrNull()
        val videoClicks = linear?.children("VideoClicks")?.firstOrNull()
        // An absent or empty id attribute becomes null.
        return Ad(
            id = ad.getAttribute("id").ifEmpty { null },
            vastWrapperUrl = wrapper?.children("VASTAdTagURI")?.firstOrNull()?.text(),
            mediaFileUrl = linear?.children("MediaFiles")?.flatMap { it.children("MediaFile") }?.firstOrNull()?.text(),
            adParametersString = linear?.children("AdParameters")?.firstOrNull()?.text(),
            impressionUrls = body?.children("Impression")?.mapNotNull { it.text() } ?: emptyList(),
            allCompanions = creatives.flatMap { it.children("CompanionAds") }
                .flatMap { it.children("Companion") }
                .mapNotNull { parseCompanion(it) },
            videoClickThrough = videoClicks?.children("ClickThrough")?.firstOrNull()?.text(),
            videoClickTrackingUrls = videoClicks?.children("ClickTracking")?.mapNotNull { it.text() } ?: emptyList()
        )
    }

    /**
     * The first non-blank resource wins, in the order Static, HTML, IFrame; a companion with none
     * is dropped.
     */
    private fun parseCompanion(companion: Element): Ad.Companion? {
        val (resource, type) = companion.children("StaticResource").firstOrNull()?.text()?.let { it to CompanionResourceType.STATIC }
            ?: companion.children("HTMLResource").firstOrNull()?.text()?.let { it to CompanionResourceType.HTML }
            ?: companion.children("IFrameResource").firstOrNull()?.text()?.let { it to CompanionResourceType.IFRAME }
            ?: return null
        return Ad.Companion(
            id = companion.getAttribute("id").ifEmpty { null },
            width = companion.getAttribute("width").toIntOrNull(),
            height = companion.getAttribute("height").toIntOrNull(),
            resource = resource,
            resourceType = type,
            clickThrough = companion.children("CompanionClickThrough").firstOrNull()?.text(),
            clickTrackingUrls = companion.children("CompanionClickTracking").mapNotNull { it.text() },
            creativeViewTrackingUrls = companion.children("TrackingEvents").flatMap { it.children("Tracking") }
                .filter { it.getAttribute("event") == "creativeView" }
                .mapNotNull { it.text() }
        )
    }

    /**
     * Direct element children with an exactly matching tag name; a namespace prefix is part of the
     * tag name and so does not match.
     */
    private fun Element.children(name: String): List<Element> {
        val nodes = childNodes
        return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == name }
    }

    /**
     * Trimmed text content, or null when it is blank.
     */
    private fun Element.text(): String? = textContent?.trim()?.ifEmpty { null }
}
