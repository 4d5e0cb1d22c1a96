/*
 * Checks that deep links map to the card actions the app opens, and that dynamic shortcuts are
 * built from the radio last listened to.
 */
package fr.synonia.nrj.utils

import androidx.core.content.pm.ShortcutManagerCompat
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.models.Card
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import stubserver.StubServerRunner

@RunWith(StubServerRunner::class)
class DeepLinkAndShortcutsTest {

    @Test
    fun deepLinksMapToCardsAndShortcutsAreMadeForTheRadios() {
        // Everything after the scheme is kept whole as the card's type, path included. The webview
        // link's url parameter arrives percent-decoded, and a link with nothing after the scheme
        // maps to ERROR.
        val podcast = DeepLinkManager.redirectByDeepLink("deeplink://podcasts_morning/episodeId/4")
        assertEquals(Card.Action.PODCASTDETAIL, podcast.action)
        assertEquals("podcasts_morning/episodeId/4", podcast.type)
        val web = DeepLinkManager.redirectByDeepLink("deeplink://webview?url=https%3A%2F%2Fexample.org%2Fa")
        assertEquals(Card.Action.WEBVIEW, web.action)
        assertEquals("https://example.org/a", web.url)
        assertEquals(Card.Action.ONE_VIDEO, DeepLinkManager.redirectByDeepLink("deeplink://one_video_12").action)
        assertEquals(Card.Action.ERROR, DeepLinkManager.redirectByDeepLink("deeplink://").action)

        val context = BaseApplication.context!!
        // With radio 2 saved as the last listened, generateShortcut adds a radio_2 shortcut next
        // to the three fixed ones, labelled with that radio's name.
        SharedUtils.getInstance(context).setLastListenedRadio(2)
        ShortcutUtils.generateShortcut(context)
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(context).associate { it.id to it.shortLabel.toString() }
        assertEquals(setOf("radios", "suggestions", "favorites", "radio_2"), shortcuts.keys)
        assertEquals("Cherie FM", shortcuts["radio_2"])
    }
}
