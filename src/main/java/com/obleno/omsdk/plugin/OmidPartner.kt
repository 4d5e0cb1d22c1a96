/*
 * Holds the partner name and a host app version taken from the first build-config class that
 * yields one, else "NA", and passes both to k.createPartner.
 */
package com.obleno.omsdk.plugin

import com.obleno.common.Utils
import com.obleno.obfuscated.u0.k

object OmidPartner {
    const val PARTNER_NAME = "obleno"
    const val OMID_VERSION = "1.3.5"

    val hostAppVersion: String = Utils.getBuildVersionName("com.ad.core.BuildConfig")
        ?: Utils.getBuildVersionName("com.obleno.sdk.BuildConfig")
        ?: "NA"

    internal var partner = k.createPartner(PARTNER_NAME, hostAppVersion)
}
