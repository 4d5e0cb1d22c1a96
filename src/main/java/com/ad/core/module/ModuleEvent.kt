/*
 * One ad event as sent to modules: its type, its ad if any, and the break's manager.
 */
package com.ad.core.module

import com.ad.core.adBaseManager.AdEvent

class ModuleEvent(
    val type: AdEvent.Type,
    val ad: AdDataForModules?,
    val adBaseManagerForModules: AdBaseManagerForModules
)
