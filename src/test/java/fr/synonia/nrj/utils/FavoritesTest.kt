package fr.synonia.nrj.utils

import fr.synonia.nrj.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubserver.StubServerRunner

@RunWith(StubServerRunner::class)
class FavoritesTest {

    @Test
    fun favoritesToggleAndOutliveTheInstance() {
        val nrj = BaseApplication.getRadioById(1)!!
        val nostalgie = BaseApplication.getRadioById(4)!!
        assertTrue(SharedUtils.getInstance(null).toggleFavorite(nrj))
        assertTrue(SharedUtils.getInstance(BaseApplication.context).toggleFavorite(nostalgie))

        val afterRestart = SharedUtils.getInstance(BaseApplication.context)
        assertEquals(setOf("1", "4"), afterRestart.favorites)
        assertTrue(afterRestart.isFavorite(nostalgie))

        assertTrue(afterRestart.toggleFavorite(nrj))
        assertFalse(SharedUtils.getInstance(null).isFavorite(nrj))
        assertEquals(setOf("4"), SharedUtils.getInstance(null).favorites)
    }
}
