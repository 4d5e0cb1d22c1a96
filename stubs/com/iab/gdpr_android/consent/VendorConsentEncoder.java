// Stand-in for com.iab.gdpr_android (the TCF v1 consent string library, not served): hands on to
// the served com.conversantmedia.gdpr:consent-string-sdk-java (package com.iab.gdpr.consent).
package com.iab.gdpr_android.consent;

import com.iab.gdpr.consent.VendorConsent;

public class VendorConsentEncoder {

    public static String toBase64String(VendorConsent vendorConsent) {
        return com.iab.gdpr.consent.VendorConsentEncoder.toBase64String(vendorConsent);
    }
}
