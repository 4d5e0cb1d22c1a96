/*
 * Tests SharedUtils' favourites and mixtapes. Favourites toggle on and off and are read back
 * through getInstance, whether it is given null or the application context. Mixtapes added from
 * several threads while another is being removed must all be kept.
 */
package fr.synonia.nrj.utils

import com.google.gson.Gson
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.models.Mixtape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubserver.StubServerRunner
import java.util.concurrent.Executors

@RunWith(StubServerRunner::class)
class FavoritesTest {

    @Test
    fun favoritesToggleAndOutliveTheInstance() {
        val nrj = BaseApplication.getRadioById(1)!!
        val nostalgie = BaseApplication.getRadioById(4)!!
        // toggleFavorite returns true both when it adds and when it removes, as the later toggle
        // of radio 1 shows, so its result is not the new favourite state.
        assertTrue(SharedUtils.getInstance(null).toggleFavorite(nrj))
        assertTrue(SharedUtils.getInstance(BaseApplication.context).toggleFavorite(nostalgie))

        val afterRestart = SharedUtils.getInstance(BaseApplication.context)
        assertEquals(setOf("1", "4"), afterRestart.favorites)
        assertTrue(afterRestart.isFavorite(nostalgie))

        assertTrue(afterRestart.toggleFavorite(nrj))
        assertFalse(SharedUtils.getInstance(null).isFavorite(nrj))
        assertEquals(setOf("4"), SharedUtils.getInstance(null).favorites)
    }

    @Test
    fun mixtapesDownloadedOnSeveralThreadsWhileOneIsRemovedAreAllKept() {
        fun mixtape(url: String) = Gson().fromJson("{\"url\": \"$url\"}", Mixtape::class.java)
        // 200 adds, run on a pool of four threads, race with one removal. The final set of urls
        // must hold m1 to m200 and not "removed", so no add may be lost and the removal must not
        // take added ones with it.
        SharedUtils.getInstance(null).addMixtape(mixtape("removed"))
        val downloads = Executors.newFixedThreadPool(4)
        val added = (1..200).map { i -> downloads.submit { SharedUtils.getInstance(null).addMixtape(mixtape("m$i")) } }
        SharedUtils.getInstance(null).removeMixtape(mixtape("removed"))
        added.forEach { it.get() }
        assertEquals((1..200).map { "m$it" }.toSet(), SharedUtils.getInstance(null).mixtapes.map { it.url }.toSet())
    }
}
