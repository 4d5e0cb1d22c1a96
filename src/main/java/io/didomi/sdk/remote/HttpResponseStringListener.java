/*
 * HttpRequestHelper passes the whole body as one string, or "" when there is none.
 */
package io.didomi.sdk.remote;

public interface HttpResponseStringListener extends HttpResponseListener {
    void onFailure(String response);

    void onSuccess(String response);
}
