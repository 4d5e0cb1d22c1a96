package io.didomi.sdk.common;

public class DidomiConstants {
    /** Preferences key of the identifier used when no advertising id is available. */
    public static final String DIDOMI_FALLBACK_ID = "Didomi_Fallback_Id";
}
