package io.didomi.sdk.remote;

/**
 * Common type of the response listeners of HttpRequestHelper.
 */
public interface HttpResponseListener {
}
