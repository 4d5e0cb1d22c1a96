package io.didomi.sdk.TCF;

import io.didomi.sdk.config.AppConfiguration;

public class TCFFactory {

    /**
     * The TCF version the SDK writes: version 1 (the only one implemented).
     */
    public static TCFRepository make(AppConfiguration appConfiguration) {
        return new TCFV1Repository();
    }
}
