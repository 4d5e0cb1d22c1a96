// Stand-in for com.iab.gdpr_android (the TCF v1 consent string library, not served): hands on to
// the served com.conversantmedia.gdpr:consent-string-sdk-java, which takes Instant for Date.
package com.iab.gdpr_android.consent.implementation.v1;

import com.iab.gdpr.consent.VendorConsent;

import java.util.Date;
import java.util.Set;

public class VendorConsentBuilder {

    private final com.iab.gdpr.consent.implementation.v1.VendorConsentBuilder builder =
            new com.iab.gdpr.consent.implementation.v1.VendorConsentBuilder();

    /**
     * The only work added to the served builder is turning each Date into an Instant; every other
     * setter and build() hand their arguments straight on, so the served library's checks apply.
     */
    public VendorConsentBuilder withConsentRecordCreatedOn(Date created) {
        builder.withConsentRecordCreatedOn(created.toInstant());
        return this;
    }

    public VendorConsentBuilder withConsentRecordLastUpdatedOn(Date updated) {
        builder.withConsentRecordLastUpdatedOn(updated.toInstant());
        return this;
    }

    public VendorConsentBuilder withConsentScreenID(int id) {
        builder.withConsentScreenID(id);
        return this;
    }

    public VendorConsentBuilder withMaxVendorId(int id) {
        builder.withMaxVendorId(id);
        return this;
    }

    public VendorConsentBuilder withVendorListVersion(int version) {
        builder.withVendorListVersion(version);
        return this;
    }

    public VendorConsentBuilder withCmpID(int id) {
        builder.withCmpID(id);
        return this;
    }

    public VendorConsentBuilder withCmpVersion(int version) {
        builder.withCmpVersion(version);
        return this;
    }

    public VendorConsentBuilder withConsentLanguage(String language) {
        builder.withConsentLanguage(language);
        return this;
    }

    public VendorConsentBuilder withAllowedPurposeIds(Set<Integer> ids) {
        builder.withAllowedPurposeIds(ids);
        return this;
    }

    public VendorConsentBuilder withVendorEncodingType(int type) {
        builder.withVendorEncodingType(type);
        return this;
    }

    public VendorConsentBuilder withBitField(Set<Integer> ids) {
        builder.withBitField(ids);
        return this;
    }

    public VendorConsent build() {
        return builder.build();
    }
}
