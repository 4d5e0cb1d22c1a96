/*
 * Fetches the zero-config XML over HTTP GET and, on a 200 response, passes it through SdkSettings,
 * logs the resulting values and reports through the callback. run opens the editor, calls
 * parseSettings and clampSettings, then applies the editor, in that order, so fields and saved
 * preferences change in the same run. Non-200 codes and exceptions call onFailure instead, and an
 * opened connection is disconnected in the finally block.
 */
package com.obleno.sdk;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.util.SdkUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import static com.obleno.sdk.debug.LoggingBehavior.ERRORS;
import static com.obleno.sdk.debug.LoggingBehavior.INFORMATIONAL;

/**
 * run blocks on network I/O for up to the connect and read timeouts, so it belongs on a background
 * thread.
 */
public final class ZeroConfigTask implements Runnable {
    final SdkSettings settings;
    /**
     * Path appended to SdkSettings.zeroConfigUrl to form the request address.
     */
    final String url;
    final SdkSettings.ZeroConfigCallback callback;

    public ZeroConfigTask(SdkSettings settings, String url, SdkSettings.ZeroConfigCallback callback) {
        this.settings = settings;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void run() {
        HttpURLConnection urlConnection = null;

        // Turns off external general and parameter entities so fetched XML does not pull in
        // outside resources; if either call throws, the rest of that try is skipped and the
        // factory keeps its defaults for what remains.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // not every platform parser supports these features
        }


        DocumentBuilder db = null;
        // Start time for the duration values attached to the access logs.
        long requestTime = System.currentTimeMillis();

        try {
            // no call below declares TimeoutException; this keeps its handler legal
            if (false) {
                throw new TimeoutException();
            }
            // With no base set, the default host is used. Otherwise a trailing slash is ensured
            // before url is appended to it to form the request URL.
            if(SdkSettings.zeroConfigUrl==null){
                SdkSettings.zeroConfigUrl="https://zc.obleno.com/sdk/";
            }
            else if(!SdkSettings.zeroConfigUrl.endsWith("/")){
                // This writes to the shared static, so the normalized base carries over to later
                // runs.
                SdkSettings.zeroConfigUrl+="/";
            }
            URL requestUrl = new URL(SdkSettings.zeroConfigUrl + url);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();


            // Connect and read each wait at most 2500 ms; a socket timeout is an IOException and
            // reaches the generic Exception handler, not the TimeoutException one.
            urlConnection.setReadTimeout(2500);
            urlConnection.setConnectTimeout(2500);

            urlConnection.setUseCaches(false);

            urlConnection.setRequestMethod("GET");

            // getResponseCode sends the request and blocks until the status line arrives.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {
                // getContentLength returns -1 when the length is unknown, so only an explicit zero
                // logs as empty; the body is read in both cases.
                if(urlConnection.getContentLength()!=0) {
                    Logger.log(INFORMATIONAL, SdkSettings.logTag, "zc_access_ok", Logger.Category.ZC_ACCESS, "received zeroconfig response!", new HashMap<String, Object>() {{
                        put("duration", System.currentTimeMillis() - requestTime);
                    }});
                }
                else{
                    Logger.log(INFORMATIONAL, SdkSettings.logTag, "zc_access_empty", Logger.Category.ZC_ACCESS, "empty zeroconfig response");
                }
                String readStream = SdkUtils.streamToString(urlConnection.getInputStream(), "UTF-8");

                try {
                    db = dbf.newDocumentBuilder();
                } catch (ParserConfigurationException exception) {
                    Logger.log(ERRORS, SdkSettings.logTag, "zc_parse_failed", Logger.Category.APP_LIFE_CYCLE, "zc_parse failed Exception: " + exception.toString());
                }

                // Parsing is skipped when no builder could be made or the body has 10 * 1024 *
                // 1024 = 10485760 characters or more; the logging and onSuccess below still run
                // and report the previous values.
                if (db != null && readStream != null && readStream.length() < 1024 * 1024L * 10) {
                    // A fresh editor for each run; its changes reach preferences only at apply,
                    // which writes to disk asynchronously.
                    settings.editor = settings.preferences.edit();
                    settings.parseSettings(db, readStream);
                    settings.clampSettings();
                    settings.editor.apply();
                }
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-geolocation-enabled is " + String.valueOf(settings.geolocationEnabled));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-metrics-enabled is " + String.valueOf(settings.metricsEnabled));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-metrics-url is " + String.valueOf(settings.metricsUrl));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-sonar-enabled is " + String.valueOf(settings.sonarEnabled));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-sonar-base-url is " + String.valueOf(settings.getSonarBaseUrl()));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-fallback-refresh-interval is " + String.valueOf(settings.fallbackRefreshInterval));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-timeout-companion-request is " + String.valueOf(settings.timeoutCompanionRequest));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-impression-requests-timeout is " + String.valueOf(settings.impressionRequestsTimeout));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-unique-host-impression-request-interval-ms is " + String.valueOf(settings.uniqueHostImpressionRequestIntervalMs));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-impression-requests-max-interval-ms is " + String.valueOf(settings.impressionRequestsMaxIntervalMs));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-impression-requests-queue-byte-size is " + String.valueOf(settings.impressionRequestsQueueByteSize));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-impression-requests-max-age-hours is " + String.valueOf(settings.impressionRequestsMaxAgeHours));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-sonar-dynamic-upload-interval is " + String.valueOf(settings.sonarDynamicUploadInterval));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-sonar-polling-interval is " + String.valueOf(settings.sonarPollingInterval));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-sonar-polling-ad-break-interval is " + String.valueOf(settings.sonarPollingAdBreakInterval));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-sonar-dynamic-collect-time is " + String.valueOf(settings.sonarDynamicCollectTime));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-sonar-dynamic-check-interval is " + String.valueOf(settings.sonarDynamicCheckInterval));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-sonar-self-declared-enabled is " + String.valueOf(settings.sonarSelfDeclaredEnabled));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-sonar-tracking-enabled is " + String.valueOf(settings.sonarTrackingEnabled));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-sonar-applist-collection is " + String.valueOf(settings.sonarAppListCollection));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-sonar-tracking-interval is " + String.valueOf(settings.sonarTrackingInterval));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-sonar-global-data-format is " + String.valueOf(settings.sonarGlobalDataFormat.toString()));
                Logger.log(INFORMATIONAL, "OblenoSDKSettings", "sdk-sonar-dynamic-data-format is " + String.valueOf(settings.sonarDynamicDataFormat.toString()));
                // Reached for every 200 response, whether or not the settings were parsed.
                callback.onSuccess();
            } else {
                // Any code other than 200, including other 2xx codes, counts as failure.
                final String errorMessage="responseCode was: "+responseCode;
                    callback.onFailure();
                    Logger.log(ERRORS, SdkSettings.logTag, "zc_access_error", Logger.Category.ZC_ACCESS, errorMessage, new HashMap<String, Object>() {{
                        put("duration", System.currentTimeMillis() - requestTime);
                    }});
            }
        } catch (TimeoutException e) {
            callback.onFailure();
            Logger.log(ERRORS, SdkSettings.logTag, "zc_access_error", Logger.Category.ZC_ACCESS, "requested timed out", new HashMap<String, Object>() {{
                put("duration", System.currentTimeMillis() - requestTime);
            }});
        } catch (Exception e) {
            // Other failures, such as a malformed URL, I/O errors or socket timeouts, call
            // onFailure without logging anything.
            callback.onFailure();

        } finally {
            // urlConnection is null only when the failure came before openConnection, so any
            // opened connection is released here.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
