/*
 * Creates a new HttpRequestHelper per call from the given context helper.
 */
package io.didomi.sdk.remote;

import io.didomi.sdk.ContextHelper;

public class HttpRequestHelperFactory {
    public HttpRequestHelper createHttpRequestHelper(ContextHelper contextHelper) {
        return new HttpRequestHelper(contextHelper);
    }
}
