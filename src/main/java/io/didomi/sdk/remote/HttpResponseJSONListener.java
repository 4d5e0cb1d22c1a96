package io.didomi.sdk.remote;

import org.json.JSONObject;

/**
 * Receives the body parsed as a JSON object (empty when it is not JSON).
 */
public interface HttpResponseJSONListener extends HttpResponseListener {
    void onFailure(JSONObject response);

    void onSuccess(JSONObject response);
}
