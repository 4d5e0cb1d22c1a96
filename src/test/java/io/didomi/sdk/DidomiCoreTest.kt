/*
 * Tests the consent SDK's core without screens. It covers start-up through the Application, a
 * retry after a refused key, storage of consent in the IAB preferences across restarts, events
 * posted to the events endpoint, and the strings handed to web views. Each test clears the SDK's
 * instance and waits until it is ready. It reads what was sent from StubServer.requests and what
 * was stored from the default SharedPreferences.
 */
package io.didomi.sdk

import android.os.Looper
import android.preference.PreferenceManager
import com.iab.gdpr.consent.VendorConsentDecoder
import fr.synonia.nrj.BaseApplication
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.ReadyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import stubserver.StubServer
import stubserver.StubServerRunner

@RunWith(StubServerRunner::class)
class DidomiCoreTest {

    @Test
    fun appStartInitializesTheSdkAndAsksForConsent() {
        Didomi.clearInstance()
        (RuntimeEnvironment.getApplication() as BaseApplication).onCreate()
        // Registered before the main looper is turned, so the ready event that the wait lets
        // through reaches the listener. Exactly one is expected.
        var readyEvents = 0
        Didomi.getInstance().addEventListener(object : EventListener() {
            override fun ready(event: ReadyEvent) { readyEvents++ }
        })
        val didomi = awaitConsentSdk()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, readyEvents)
        assertTrue(didomi.isConsentRequired)
        assertTrue(didomi.isUserStatusPartial)
        assertTrue(didomi.shouldConsentBeCollected())
        // The configuration of the app's key and the vendor list come from the configuration server (the stub,
        // serving the same data the app ships): three vendors, all required.
        val key = RuntimeEnvironment.getApplication().getString(fr.synonia.nrj.R.string.didomi_api_key)
        // Both requests go to the stub server. The config path carries the API key, and its query
        // ends with the app's package as the target.
        assertTrue(StubServer.requests.any { it.path == "/$key/didomi_config.json" && it.query.endsWith("target=fr.synonia.nrj") })
        assertTrue(StubServer.requests.any { it.path == "/tcf/1/vendor-list.json" })
        assertEquals(setOf("1", "2", "4"), didomi.requiredVendorIds)
        // IABConsent_SubjectToGDPR is a key of the IAB consent framework's SharedPreferences, and
        // "1" marks the user as subject to the GDPR.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("IABConsent_SubjectToGDPR", null))
    }

    @Test
    fun aRetryAfterAWrongApiKeyLoadsTheSdk() {
        // initialize throws on a wrong key with this message. The same getInstance must then
        // accept the right key and become ready.
        Didomi.clearInstance()
        val app = RuntimeEnvironment.getApplication()
        try {
            Didomi.getInstance().initialize(app, "wrong-key", null, null, null)
            fail("A wrong API key is refused")
        } catch (e: Exception) {
            assertEquals("Invalid Didomi API key", e.message)
        }
        Didomi.getInstance().initialize(app, app.getString(fr.synonia.nrj.R.string.didomi_api_key), null, null, null)
        assertTrue(awaitConsentSdk().isReady)
    }

    @Test
    fun consentIsStoredWithTheIabStringAndSurvivesARestart() {
        var didomi = restartAppAndAwaitConsentSdk()
        var changes = 0
        didomi.addEventListener(object : EventListener() {
            override fun consentChanged(event: ConsentChangedEvent) { changes++ }
        })

        // setUserAgreeToAll returns true and fires one consentChanged when it changes the status.
        // It returns false with no event when everything was already agreed.
        assertTrue(didomi.setUserAgreeToAll())
        assertEquals(1, changes)
        assertFalse(didomi.setUserAgreeToAll())

        // After a restart the stored answer is read back, so no consent needs collecting.
        didomi = restartAppAndAwaitConsentSdk()
        assertFalse(didomi.shouldConsentBeCollected())
        assertEquals(true, didomi.getUserConsentStatusForPurpose("3"))
        assertEquals(true, didomi.getUserConsentStatusForVendor("4"))
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        val consent = VendorConsentDecoder.fromBase64String(prefs.getString("IABConsent_ConsentString", null))
        assertTrue(consent.isVendorAllowed(1) && consent.isVendorAllowed(4) && !consent.isVendorAllowed(3))
        assertTrue(consent.isPurposeAllowed(5))
        // The parsed strings hold one character per id, starting at id 1. Purposes 1 to 5 are on
        // out of 20. For vendors, 1, 2 and 4 are on and 3, which the SDK does not list, is off,
        // giving "1101".
        assertEquals("11111000000000000000", prefs.getString("IABConsent_ParsedPurposeConsents", null))
        assertEquals("1101", prefs.getString("IABConsent_ParsedVendorConsents", null))

        assertTrue(didomi.setUserDisagreeToAll())
        assertEquals(false, didomi.getUserConsentStatusForVendor("1"))
        assertEquals(false, didomi.getUserConsentStatusForPurpose("1"))
        assertEquals("0000", prefs.getString("IABConsent_ParsedVendorConsents", null))

        // The first two sets are the enabled and disabled purposes, and the fifth and sixth are
        // the enabled and disabled vendors, as the events body below and the parsed string show.
        // Only vendor 2 is on here, so the parsed vendors read "0100". Vendor 2 with its required
        // purposes counts as consented and vendor 1 does not, and the unlisted id 99 gives null
        // rather than false.
        assertTrue(didomi.setUserStatus(setOf("1", "5"), setOf("2", "3", "4"), emptySet(), emptySet(), setOf("2"), setOf("1", "4"), emptySet(), emptySet()))
        assertEquals(true, didomi.getUserConsentStatusForVendorAndRequiredPurposes("2"))
        assertEquals(false, didomi.getUserConsentStatusForVendorAndRequiredPurposes("1"))
        assertEquals(null, didomi.getUserConsentStatusForVendor("99"))
        assertEquals("0100", prefs.getString("IABConsent_ParsedVendorConsents", null))
    }

    @Test
    fun givenConsentIsQueuedAndPostedToTheEventsEndpoint() {
        val didomi = restartAppAndAwaitConsentSdk()
        // One purpose and one vendor enabled, and one of each disabled, put a single consent.given
        // event in the repository's queue.
        didomi.setUserStatus(setOf("1"), setOf("2"), emptySet(), emptySet(), setOf("1"), setOf("2"), emptySet(), emptySet())

        val events = didomi.apiEventsRepository
        assertEquals("consent.given", events.eventsArray.single().type)
        // The event is dispatched, then posted, each as a task of the SDK's thread; the events API
        // (the stub server, for the host ContextHelper fixes) accepts it and the queue is cleared.
        drainConsentExecutor()
        drainConsentExecutor()
        assertEquals(0, events.eventsArray.size)
        // The last request to /events carries the event as JSON, with the purpose choices and the
        // API key.
        val body = StubServer.requests.last { it.path == "/events" }.bodyText()
        assertTrue(body, body.contains("\"type\":\"consent.given\""))
        assertTrue(body, body.contains("\"purposes\":{\"enabled\":[\"1\"],\"disabled\":[\"2\"]}"))
        assertTrue(body, body.contains("\"key\":\"" + RuntimeEnvironment.getApplication().getString(fr.synonia.nrj.R.string.didomi_api_key)))
    }

    @Test
    fun webViewStringsCarryTheStoredConsent() {
        val didomi = restartAppAndAwaitConsentSdk()
        didomi.setUserStatus(setOf("1", "3"), setOf("2"), emptySet(), emptySet(), setOf("4"), setOf("1"), emptySet(), emptySet())

        // The script calls Didomi.setUserStatus with numeric ids in the order given and ends with
        // ");});". Neither it nor the query string may contain the app's package name.
        val js = didomi.getJavaScriptForWebView("fr")
        assertTrue(js, js.contains("Didomi.setUserStatus({\"purposes\":{\"consent\":{\"enabled\":[1,3],\"disabled\":[2]}"))
        assertTrue(js, js.contains("\"vendors\":{\"consent\":{\"enabled\":[4],\"disabled\":[1]}"))
        assertTrue(js, js.endsWith(");});"))
        assertFalse(js, js.contains("fr.synonia.nrj"))

        val query = didomi.queryStringForWebView
        assertTrue(query.startsWith("didomiConfig.user.externalConsent.value="))
        // The value after the first '=' is URL-encoded JSON. Decoded, it shows the enabled vendor
        // and a user_id.
        val json = URLDecoder.decode(query.substringAfter('='), "utf-8")
        assertTrue(json, json.contains("\"enabled\":[4]") && json.contains("\"user_id\""))
        assertFalse(json, json.contains("fr.synonia.nrj"))
    }
}
