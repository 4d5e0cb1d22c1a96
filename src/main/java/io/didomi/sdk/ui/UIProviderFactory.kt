/*
 * Chooses the UI provider at runtime. The TV provider is used only when the config flag
 * testAllowAndroidTVUI is true and the device reports television UI mode; otherwise the mobile
 * provider gets the configuration.
 */
package io.didomi.sdk.ui

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

import io.didomi.sdk.Log
import io.didomi.sdk.config.AppConfiguration

internal class UIProviderFactory(
    private val context: Context,
    private val appConfiguration: AppConfiguration
) {
    private fun isAndroidTV(context: Context): Boolean {
        // If the UI mode service is unavailable, the cast gives null, the let block is skipped and
        // the method returns false.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        var isAndroidTVUI = false
        uiModeManager?.currentModeType?.let {
            Log.d("Current UI Mode : $it")
            isAndroidTVUI = it == Configuration.UI_MODE_TYPE_TELEVISION
        }
        return isAndroidTVUI
    }

    /**
     * Because && short-circuits, the flag is checked first and the system service is queried only
     * when it is true.
     */
    fun createUIProvider(): UIProvider = if (appConfiguration.app.testAllowAndroidTVUI && isAndroidTV(context)) TVUIProvider() else MobileUIProvider(appConfiguration)
}
