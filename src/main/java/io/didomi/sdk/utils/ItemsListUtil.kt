/*
 * Translates each data processing's name and joins the results with newlines; an empty collection
 * gives an empty string.
 */
package io.didomi.sdk.utils

import io.didomi.sdk.LanguagesHelper
import io.didomi.sdk.models.DataProcessing

object ItemsListUtil {

    /**
     * The translated names, one per line.
     */
    @JvmStatic
    fun dataProcessingsListToString(languagesHelper: LanguagesHelper, dataProcessings: Collection<out DataProcessing>): String =
        dataProcessings.joinToString("\n") { languagesHelper.getTranslation(it.name) }
}
