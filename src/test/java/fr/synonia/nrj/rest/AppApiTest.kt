/*
 * Checks the app's REST interface against the stub server that StubServerRunner starts. Every
 * request goes through answer, which registers a CustomRetrofitCallBack, turns the main looper
 * until one of the callbacks has stored a result, and returns the body or the failure. The test
 * reads the app infos, a live video and the update info. It then checks that a 404 reaches onFail
 * as the okhttp3 Response, and that a host with no answer reaches it as a Throwable.
 */
package fr.synonia.nrj.rest

import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.models.AppInfos
import fr.synonia.nrj.models.Card
import fr.synonia.nrj.models.LiveVideos
import fr.synonia.nrj.models.UpdateResponse
import fr.synonia.nrj.models.callbacks.CustomRetrofitCallBack
import fr.synonia.nrj.runMainLooperUntil
import fr.synonia.nrj.utils.DateUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.Call
import stubserver.StubServerRunner

@RunWith(StubServerRunner::class)
class AppApiTest {

    /** Calls through responseAPiWithCallback and returns (body, failure). */
    private fun <T> answer(call: Call<T>): Pair<T?, Any?> {
        // Stays null until a callback fires. Both callbacks store a non-null Pair, even for a null
        // body, so the wait below ends on a body as well as on a failure, and the !! after it
        // holds.
        var result: Pair<T?, Any?>? = null
        call.responseAPiWithCallback(object : CustomRetrofitCallBack<T>() {
            override fun onResponse(response: T?) { result = response to null }
            override fun onFail(error: Any, msg: String) { result = null to error }
        })
        runMainLooperUntil(message = "the API's answer") { result != null }
        return result!!
    }

    @Test
    fun apiCallsReturnParsedModelsAndFailuresReachOnFail() {
        val context = BaseApplication.context!!
        val api = ServiceBuilder.create(MTSAPI::class.java).build(context.getString(R.string.mts_base_url))
        val lang = context.getString(R.string.url_path_lang)

        val infos = answer<AppInfos>(api.getAppInfos(lang, 6, context.getString(R.string.mts_radio_id))).first!!
        assertTrue(infos.hasHd)
        assertEquals("podcasts_morning", infos.getCardByType(Card.Action.PODCASTDETAIL)!!.type)

        val live = answer<LiveVideos>(api.getLiveVideo(lang, null, "1")).first!!.videos[0]
        // The promo start must come before the live start, with both dates parsed by
        // DateUtils.liveDateFormat.
        assertTrue(DateUtils.liveDateFormat.parse(live.promoStartDateString)!!.before(DateUtils.liveDateFormat.parse(live.startDateString)))

        val update = ServiceBuilder.create(MTSAPI::class.java).build(context.getString(R.string.nrj_base_update_url))
        // The update request goes to a different base URL with its own builder, and the current
        // time is its last argument.
        val android = answer<UpdateResponse>(update.getUpdateInfo(lang, "nrj", "prod", System.currentTimeMillis())).first!!.android
        assertEquals("7.0.2", android.latest)

        // The stub answers radio id 99 with 404, so onFail gets the raw okhttp3 response rather
        // than an exception.
        val failure = answer<AppInfos>(api.getAppInfos(lang, 6, "99")).second
        assertTrue(failure is okhttp3.Response && failure.code() == 404)
        // No response comes back from port 1 on the loopback address, so the failure is expected
        // as a Throwable instead of a response.
        val unreachable = ServiceBuilder.create(MTSAPI::class.java).build("http://127.0.0.1:1/")
        assertNotNull(answer<AppInfos>(unreachable.getAppInfos(lang, 6, "1")).second as? Throwable)
    }
}
