/*
 * Turns a ConsentToken plus an additional consent string into a JSON payload and wraps it for a
 * web page, either as a JavaScript snippet or as a URL query parameter. Both wrappers call toJSON,
 * which converts each id set through toJSONArray and serializes the resulting model with Gson.
 */
package io.didomi.sdk.remote;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import io.didomi.sdk.ConsentToken;
import io.didomi.sdk.DateHelper;
import io.didomi.sdk.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Set;

public class WebViewHelper {

    public String getJavaScriptForWebView(ConsentToken token, String additionalConsentString, String additionalJavaScript) {
        // Hide the notice and set the user consent status in the SDK
        // Then execute any configured callback
        StringBuilder js = new StringBuilder();
        // Creates the didomiOnReady array if it is absent, then pushes one function onto it;
        // additionalJavaScript goes inside that same function, after setUserStatus.
        js.append("window.didomiOnReady = window.didomiOnReady || [];");
        js.append("window.didomiOnReady.push(function (Didomi) {");
            js.append("Didomi.notice.hide();");
            js.append("Didomi.setUserStatus(");
                js.append(toJSON(token, additionalConsentString));
            js.append(");");
            if (additionalJavaScript != null && additionalJavaScript.length() > 0) {
                js.append(additionalJavaScript);
            }
        js.append("});");
        return js.toString();
    }

    public String getQueryStringForWebView(ConsentToken consentToken, String additionalConsentString) {
        String json = toJSON(consentToken, additionalConsentString);
        try {
            // URLEncoder turns spaces into '+' and quotes into %22; if the encoding fails, the raw
            // JSON is appended unencoded.
            return "didomiConfig.user.externalConsent.value=" + URLEncoder.encode(json, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Unable to URL-encode consent", e);
            return "didomiConfig.user.externalConsent.value=" + json;
        }
    }

    public String toJSON(ConsentToken consentToken, String additionalConsentString) {
        // The created and updated dates are written as ISO strings with DateHelper's format,
        // obtained fresh on each call.
        DateFormat df = DateHelper.getDateFormatForISOString();
        QueryStringForWebView model = new QueryStringForWebView(
                toJSONArray(consentToken.getEnabledPurposeIds()),
                toJSONArray(consentToken.getDisabledPurposeIds()),
                toJSONArray(consentToken.getEnabledLegitimatePurposeIds()),
                toJSONArray(consentToken.getDisabledLegitimatePurposeIds()),
                toJSONArray(consentToken.getEnabledVendorIds()),
                toJSONArray(consentToken.getDisabledVendorIds()),
                toJSONArray(consentToken.getEnabledLegIntVendorIds()),
                toJSONArray(consentToken.getDisabledLegIntVendorIds()),
                consentToken.getUserId(),
                df.format(consentToken.getCreated()),
                df.format(consentToken.getUpdated()),
                additionalConsentString
        );
        Gson gson = new Gson();
        return gson.toJson(model);
    }

    public JsonArray toJSONArray(@NonNull Set<String> identifiers) {
        final JsonArray ids = new JsonArray();

        for (String id : identifiers) {
            boolean handled = false;
            // Detect if one of the identifiers is numeric so it can be set as numeric in the JSON array
            if (id.matches("^[0-9]{1,5}$")) {
                try {
                    ids.add(Integer.parseInt(id));
                    handled = true;
                } catch (NumberFormatException e) {
                    Log.e("Invalid vendor id", e);
                }
            }

            // Otherwise add it as a string
            if (!handled) {
                ids.add(id);
            }
        }

        return ids;
    }
}
