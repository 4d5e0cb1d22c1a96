/*
 * Holds the SDK's remote configuration as public fields on one shared instance, fills them from a
 * zero-config XML document and saves each value to SharedPreferences. A caller must open editor on
 * preferences, call parseSettings, then clampSettings, then apply the editor; ZeroConfigTask
 * follows that order. parseSettings reads only the tags named in settingKeys and sets a field for
 * each scalar tag, while three tags are saved as serialized XML fragments instead. getSensors,
 * getDetectionInfos and getMonitoringSettings later rebuild objects from those saved fragments, or
 * fall back to defaults or null when nothing usable is saved.
 */
package com.obleno.sdk;

import android.content.SharedPreferences;

import com.obleno.sdk.csapi.adinfo.vo.ad.type.AdInfoType;
import com.obleno.sdk.data.format.DataFormat;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.interactiveAds.detection.model.DetectionInfo;
import com.obleno.sdk.sensor.DefaultSensorInfoList;
import com.obleno.sdk.sensor.SensorInfo;
import com.obleno.sdk.util.SdkUtils;
import com.obleno.sdk.util.XmlUtils;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

import static com.obleno.sdk.debug.LoggingBehavior.ERRORS;

public class SdkSettings {

    /**
     * Log tag shared with ZeroConfigTask, which logs under it as SdkSettings.logTag.
     */
    final static String logTag = "b";
    /**
     * Tags parseSettings looks up, handled in this array order; a tag in the XML that is not
     * listed here is never read, and a key added here also needs a branch in parseSettings or its
     * value is read and then dropped.
     */
    private final String[] settingKeys = {
            "sdk-monitoring-settings",
            "sdk-interactive-ads-enabled",
            "sdk-interactive-ads-variables",
            "sdk-interactive-ads-grservice-enabled-for-native-shake",
            "sdk-sonar-enabled",
            "sdk-metrics-enabled",
            "sdk-metrics-url",
            "sdk-geolocation-enabled",
            "sdk-fallback-refresh-interval",
            "sdk-timeout-companion-request",
            "sdk-impression-requests-timeout",
            "sdk-unique-host-impression-request-interval-ms",
            "sdk-impression-requests-max-interval-ms",
            "sdk-impression-requests-queue-byte-size",
            "sdk-impression-requests-max-age-hours",
            "sdk-sonar-dynamic-upload-interval",
            "sdk-sonar-polling-interval",
            "sdk-sonar-polling-ad-break-interval",
            "sdk-sonar-dynamic-collect-time",
            "sdk-sonar-dynamic-check-interval",
            "sdk-sonar-base-url",
            "sdk-sonar-profile-enabled",
            "sdk-sonar-self-declared-enabled",
            "sdk-sonar-tracking-enabled",
            "sdk-sonar-tracking-interval",
            "sdk-sonar-sensors",
            "sdk-max-wrapper-redirects",
            "sdk-gps-decimal-numbers",
            "sdk-enable-dfp-support",
            "sdk-gps-update-interval",
            "sdk-sonar-global-data-format",
            "sdk-sonar-dynamic-data-format",
            "sdk-sonar-applist-collection"
    };

    /**
     * Base address for the zero-config request; ZeroConfigTask replaces null with its default host
     * and appends a missing trailing slash, writing the result back here.
     */
    static String zeroConfigUrl;
    private static SdkSettings instance;
    /**
     * Must be assigned before getSensors, getDetectionInfos, getMonitoringSettings or a
     * zero-config run, since each reads it without a null check.
     */
    public SharedPreferences preferences;
    /**
     * Open only during a zero-config run: ZeroConfigTask assigns it from preferences.edit() before
     * parseSettings and applies it after clampSettings.
     */
    SharedPreferences.Editor editor;
    /**
     * Lazy cache filled by getSensors from the saved sdk-sonar-sensors fragment; parseSettings
     * does not reset it, so a list already built stays in use after a new config is parsed.
     */
    public List<SensorInfo> sensors;
    /**
     * Lazy cache filled by getDetectionInfos; like sensors, parseSettings never clears it.
     */
    public List<DetectionInfo> detectionInfos;
    public boolean sonarEnabled;
    public boolean geolocationEnabled;
    public boolean metricsEnabled;
    public String sonarBaseUrl;
    public String metricsUrl;
    public boolean interactiveAdsEnabled;
    public boolean grServiceEnabledForNativeShake;
    public int fallbackRefreshInterval;
    public int timeoutCompanionRequest;
    public int impressionRequestsTimeout;
    public int uniqueHostImpressionRequestIntervalMs;
    public int impressionRequestsMaxIntervalMs;
    public int impressionRequestsQueueByteSize;
    public int impressionRequestsMaxAgeHours;
    public long sonarDynamicUploadInterval;
    public long sonarPollingInterval;
    public long sonarPollingAdBreakInterval;
    public long sonarDynamicCollectTime;
    public long sonarDynamicCheckInterval;
    public long sonarTrackingInterval;
    public boolean sonarProfileEnabled;
    public boolean sonarSelfDeclaredEnabled;
    public boolean sonarTrackingEnabled;
    public boolean sonarAppListCollection;
    public int maxWrapperRedirects;
    public int gpsDecimalNumbers;
    public boolean dfpSupportEnabled;
    public long gpsUpdateInterval;
    public DataFormat sonarGlobalDataFormat;
    public DataFormat sonarDynamicDataFormat;
    /**
     * Touched only by clampSettings, which keeps it between 1.0 and 10000.0; left unset it starts
     * at 0.0 and becomes 1.0.
     */
    private float scaleFactor;


    private SdkSettings() {
    }

    /**
     * Returns the one shared instance, creating it on the first call and reusing it afterwards.
     */
    public static SdkSettings getInstance() {
        if (instance == null) {
            instance = new SdkSettings();
        }
        return instance;
    }

    /**
     * Sets fields and puts values into the open editor from xmlString. Each listed key takes the
     * text of the first element with that tag anywhere under the root, in document order. A
     * missing tag or a null normalized value leaves both the field and the saved preference
     * unchanged. Each key runs in its own try, so a value like "12.5" for an int key throws
     * NumberFormatException, is logged, and only that key keeps its old value while later keys
     * still parse.
     */
    final void parseSettings(final DocumentBuilder db, String xmlString) {
        try {
            // If building the root element throws, the outer handlers log it and no key is applied
            // at all.
            Element zeroConfigDoc = XmlUtils.parseRootElement(db, xmlString);
            for (String key : settingKeys) {
                try {
                    Node keyNode = null;
                    NodeList keyList = zeroConfigDoc.getElementsByTagName(key);
                    if (keyList != null && keyList.getLength() > 0) {
                        keyNode = keyList.item(0);
                    }
                    String keyValue = null;
                    // getTextContent joins the text of all descendants, so a tag holding child
                    // elements yields their combined text, which lets the three fragment keys
                    // below pass the null check.
                    if (keyNode != null && keyNode.getNodeType() == Node.ELEMENT_NODE) {
                        keyValue = keyNode.getTextContent();
                    }
                    // Only a non-null result is applied; which inputs become null is decided by
                    // SdkUtils.normalizeValue.
                    keyValue = SdkUtils.normalizeValue(keyValue);
                    if (keyValue != null) {
                        if (key.equalsIgnoreCase("sdk-sonar-enabled")) {
                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // "1" or "yes" set and save false.
                            sonarEnabled = Boolean.parseBoolean(keyValue);
                            editor.putBoolean("sdk-sonar-enabled", sonarEnabled);
                        } else if (key.equalsIgnoreCase("sdk-metrics-enabled")) {
                            metricsEnabled = Boolean.parseBoolean(keyValue);
                            editor.putBoolean("sdk-metrics-enabled", metricsEnabled);
                        } else if (key.equalsIgnoreCase("sdk-metrics-url")) {
                            metricsUrl = keyValue;
                            editor.putString("sdk-metrics-url", keyValue);
                        } else if (key.equalsIgnoreCase("sdk-geolocation-enabled")) {
                            geolocationEnabled = Boolean.parseBoolean(keyValue);
                            editor.putBoolean("sdk-geolocation-enabled", geolocationEnabled);
                        } else if (key.equalsIgnoreCase("sdk-monitoring-settings")) {
                            // For this key and for sdk-sonar-sensors and
                            // sdk-interactive-ads-variables the text only opens the branch; the
                            // whole matching node list is serialized and saved, no field is set,
                            // and the getters rebuild objects from it later.
                            NodeList sdkMonitorList = zeroConfigDoc.getElementsByTagName("sdk-monitoring-settings");
                            editor.putString("sdk-monitoring-settings", XmlUtils.nodeListToString(sdkMonitorList));
                        } else if (key.equalsIgnoreCase("sdk-interactive-ads-enabled")) {
                            interactiveAdsEnabled = Boolean.parseBoolean(keyValue);
                            editor.putBoolean("sdk-interactive-ads-enabled", interactiveAdsEnabled);
                        } else if (key.equalsIgnoreCase("sdk-interactive-ads-grservice-enabled-for-native-shake")) {
                            grServiceEnabledForNativeShake = Boolean.parseBoolean(keyValue);
                            editor.putBoolean("sdk-interactive-ads-grservice-enabled-for-native-shake", grServiceEnabledForNativeShake);
                        } else if (key.equalsIgnoreCase("sdk-fallback-refresh-interval")) {
                            // Integers are saved as parsed, before clampSettings runs, so the
                            // preference holds the unclamped value while only the field is clamped
                            // afterwards.
                            fallbackRefreshInterval = Integer.parseInt(keyValue);
                            editor.putInt("sdk-fallback-refresh-interval", fallbackRefreshInterval);
                        } else if (key.equalsIgnoreCase("sdk-timeout-companion-request")) {
                            timeoutCompanionRequest = Integer.parseInt(keyValue);
                            editor.putInt("sdk-timeout-companion-request", timeoutCompanionRequest);
                        } else if (key.equalsIgnoreCase("sdk-impression-requests-timeout")) {
                            impressionRequestsTimeout = Integer.parseInt(keyValue);
                            editor.putInt("sdk-impression-requests-timeout", impressionRequestsTimeout);
                        } else if (key.equalsIgnoreCase("sdk-unique-host-impression-request-interval-ms")) {
                            uniqueHostImpressionRequestIntervalMs = Integer.parseInt(keyValue);
                            editor.putInt("sdk-unique-host-impression-request-interval-ms", uniqueHostImpressionRequestIntervalMs);
                        } else if (key.equalsIgnoreCase("sdk-impression-requests-max-interval-ms")) {
                            impressionRequestsMaxIntervalMs = Integer.parseInt(keyValue);
                            editor.putInt("sdk-impression-requests-max-interval-ms", impressionRequestsMaxIntervalMs);
                        } else if (key.equalsIgnoreCase("sdk-impression-requests-queue-byte-size")) {
                            impressionRequestsQueueByteSize = Integer.parseInt(keyValue);
                            editor.putInt("sdk-impression-requests-queue-byte-size", impressionRequestsQueueByteSize);
                        } else if (key.equalsIgnoreCase("sdk-impression-requests-max-age-hours")) {
                            impressionRequestsMaxAgeHours = Integer.parseInt(keyValue);
                            editor.putInt("sdk-impression-requests-max-age-hours", impressionRequestsMaxAgeHours);
                        } else if (key.equalsIgnoreCase("sdk-sonar-dynamic-upload-interval")) {
                            // Long.parseLong rejects decimals and out-of-range text with
                            // NumberFormatException, which the per-key handler catches.
                            sonarDynamicUploadInterval = Long.parseLong(keyValue);
                            editor.putLong("sdk-sonar-dynamic-upload-interval", sonarDynamicUploadInterval);
                        } else if (key.equalsIgnoreCase("sdk-sonar-polling-interval")) {
                            sonarPollingInterval = Long.parseLong(keyValue);
                            editor.putLong("sdk-sonar-polling-interval", sonarPollingInterval);
                        } else if (key.equalsIgnoreCase("sdk-sonar-polling-ad-break-interval")) {
                            sonarPollingAdBreakInterval = Long.parseLong(keyValue);
                            editor.putLong("sdk-sonar-polling-ad-break-interval", sonarPollingAdBreakInterval);
                        } else if (key.equalsIgnoreCase("sdk-sonar-dynamic-collect-time")) {
                            sonarDynamicCollectTime = Long.parseLong(keyValue);
                            editor.putLong("sdk-sonar-dynamic-collect-time", sonarDynamicCollectTime);
                        } else if (key.equalsIgnoreCase("sdk-sonar-dynamic-check-interval")) {
                            sonarDynamicCheckInterval = Long.parseLong(keyValue);
                            editor.putLong("sdk-sonar-dynamic-check-interval", sonarDynamicCheckInterval);
                        } else if (key.equalsIgnoreCase("sdk-sonar-base-url")) {
                            sonarBaseUrl = keyValue;
                            editor.putString("sdk-sonar-base-url", keyValue);
                        } else if (key.equalsIgnoreCase("sdk-sonar-profile-enabled")) {
                            sonarProfileEnabled = Boolean.parseBoolean(keyValue);
                            editor.putBoolean("sdk-sonar-profile-enabled", sonarProfileEnabled);
                        } else if (key.equalsIgnoreCase("sdk-sonar-self-declared-enabled")) {
                            sonarSelfDeclaredEnabled = Boolean.parseBoolean(keyValue);
                            editor.putBoolean("sdk-sonar-self-declared-enabled", sonarSelfDeclaredEnabled);
                        } else if (key.equalsIgnoreCase("sdk-sonar-tracking-enabled")) {
                            sonarTrackingEnabled = Boolean.parseBoolean(keyValue);
                            editor.putBoolean("sdk-sonar-tracking-enabled", sonarTrackingEnabled);
                        } else if (key.equalsIgnoreCase("sdk-sonar-applist-collection")) {
                            sonarAppListCollection = Boolean.parseBoolean(keyValue);
                            editor.putBoolean("sdk-sonar-applist-collection", sonarAppListCollection);
                        } else if (key.equalsIgnoreCase("sdk-sonar-global-data-format")) {
                            // The raw text is saved, not the DataFormat that fromString returned.
                            sonarGlobalDataFormat = DataFormat.fromString(keyValue);
                            editor.putString("sdk-sonar-global-data-format", keyValue);
                        } else if (key.equalsIgnoreCase("sdk-sonar-dynamic-data-format")) {
                            sonarDynamicDataFormat = DataFormat.fromString(keyValue);
                            editor.putString("sdk-sonar-dynamic-data-format", keyValue);
                        } else if (key.equalsIgnoreCase("sdk-sonar-tracking-interval")) {
                            sonarTrackingInterval = Long.parseLong(keyValue);
                            editor.putLong("sdk-sonar-tracking-interval", sonarTrackingInterval);
                        } else if (key.equalsIgnoreCase("sdk-sonar-sensors")) {
                            NodeList sensorList = zeroConfigDoc.getElementsByTagName("sdk-sonar-sensors");
                            editor.putString("sdk-sonar-sensors", XmlUtils.nodeListToString(sensorList));
                        } else if (key.equalsIgnoreCase("sdk-interactive-ads-variables")) {
                            NodeList idList = zeroConfigDoc.getElementsByTagName("sdk-interactive-ads-variables");
                            editor.putString("sdk-interactive-ads-variables", XmlUtils.nodeListToString(idList));
                        } else if (key.equalsIgnoreCase("sdk-max-wrapper-redirects")) {
                            maxWrapperRedirects = Integer.parseInt(keyValue);
                            editor.putInt("sdk-max-wrapper-redirects", maxWrapperRedirects);
                        } else if (key.equalsIgnoreCase("sdk-gps-decimal-numbers")) {
                            gpsDecimalNumbers = Integer.parseInt(keyValue);
                            editor.putInt("sdk-gps-decimal-numbers", gpsDecimalNumbers);
                        } else if (key.equalsIgnoreCase("sdk-enable-dfp-support")) {
                            dfpSupportEnabled = Boolean.parseBoolean(keyValue);
                            editor.putBoolean("sdk-enable-dfp-support", dfpSupportEnabled);
                        } else if (key.equalsIgnoreCase("sdk-gps-update-interval")) {
                            gpsUpdateInterval = Long.parseLong(keyValue);
                            editor.putLong("sdk-gps-update-interval", gpsUpdateInterval);
                        }
                    }
                } catch (Exception ex) {
                    // Per-key failures, including a put on a null editor, are logged and the loop
                    // moves to the next key; a field assigned before the failing put keeps its new
                    // value.
                    Logger.log(ERRORS, logTag, ex.getClass().getSimpleName() + ": " + ex.toString());
                }
            }

        } catch (SAXParseException exeption) {
            Logger.log(ERRORS, logTag, "zc_parse_failed", Logger.Category.APP_LIFE_CYCLE, "zc_parse failed Exception: " + exeption.toString());
        } catch (Exception ex) {
            Logger.log(ERRORS, logTag, ex.getClass().getSimpleName() + "= " + ex.toString());
        }
    }

    /**
     * Linear search of getDetectionInfos, which may first load them from preferences, for the
     * first entry whose adInfoType is the same reference as the argument; returns null when none
     * matches.
     */
    public final DetectionInfo findDetectionInfo(AdInfoType adInfoType) {

        DetectionInfo foundInfo = null;
        for (DetectionInfo info : getDetectionInfos()) {
            if (info.adInfoType == adInfoType) {
                foundInfo = info;
                break;
            }
        }

        return foundInfo;
    }

    /**
     * Forces fields into fixed ranges after parsing by passing each value with two bounds to
     * SdkUtils.clamp. It changes fields only, never the editor, so saved preferences keep the
     * parsed values. Fields not named below, such as sonarPollingInterval or maxWrapperRedirects,
     * keep whatever parseSettings set.
     */
    public final void clampSettings() {
        fallbackRefreshInterval = SdkUtils.clamp(fallbackRefreshInterval, 30000, 3600000);
        timeoutCompanionRequest = SdkUtils.clamp(timeoutCompanionRequest, 100, 10000);
        impressionRequestsTimeout = SdkUtils.clamp(impressionRequestsTimeout, 100, 100000);
        uniqueHostImpressionRequestIntervalMs = SdkUtils.clamp(uniqueHostImpressionRequestIntervalMs, 100, 10000000);
        impressionRequestsMaxIntervalMs = SdkUtils.clamp(impressionRequestsMaxIntervalMs, 100, 10000000);
        impressionRequestsQueueByteSize = SdkUtils.clamp(impressionRequestsQueueByteSize, 0, 1000000000);
        impressionRequestsMaxAgeHours = SdkUtils.clamp(impressionRequestsMaxAgeHours, 1, 100000);
        // A zero or negative upload interval passes through unchanged, so 0 stays 0, while
        // positive values go through the 5000 and 300000 bounds.
        if (sonarDynamicUploadInterval > 0)
            sonarDynamicUploadInterval = SdkUtils.clamp(sonarDynamicUploadInterval, 5000L, 300000L);
        sonarDynamicCollectTime = SdkUtils.clamp(sonarDynamicCollectTime, 10000L, 86400000L);
        sonarDynamicCheckInterval = SdkUtils.clamp(sonarDynamicCheckInterval, 10000L, 3600001L);
        // Worked: 0.0 becomes max(1, min(10000, 0)) = 1.0, and 20000.0 becomes min(10000, 20000) =
        // 10000.0.
        scaleFactor = Math.max(1.0f, Math.min(10000.0f, scaleFactor));
        sonarTrackingInterval = SdkUtils.clamp(sonarTrackingInterval, 10000L, 3600000L);
        sonarPollingAdBreakInterval = SdkUtils.clamp(sonarPollingAdBreakInterval, 5000L, 300000L);
        gpsDecimalNumbers = SdkUtils.clamp(gpsDecimalNumbers, 0, 20);
        // Only the global format gets a default here; JSON is used when the key was absent or
        // DataFormat.fromString yielded null.
        if (sonarGlobalDataFormat == null) {
            sonarGlobalDataFormat = DataFormat.JSON;
        }
    }

    /**
     * Never returns null: an unset sonarBaseUrl yields an empty string, otherwise the same text.
     */
    public final String getSonarBaseUrl() {
        String sonarEuUrl = "";
        if (sonarBaseUrl != null) {
            sonarEuUrl += sonarBaseUrl;
        }
        return sonarEuUrl;
    }

    /**
     * Builds the sensor list once from the fragment saved by parseSettings and caches it. An empty
     * preference, a parse failure or an empty result falls back to DefaultSensorInfoList, and
     * because the field is then non-null, later calls never read preferences again.
     */
    public final List<SensorInfo> getSensors() {
        if (sensors == null) {
            String xmlString = preferences.getString("sdk-sonar-sensors", "");
            if (!xmlString.isEmpty()) {
                try {
                    sensors = SensorInfo.fromNodeList(XmlUtils.stringToNodeList(xmlString));
                } catch (Exception ex) {
                    Logger.log(ERRORS, logTag, "SensorInfoList Exception: " + ex.toString());
                }
            }
            if (sensors == null || sensors.size() == 0) {
                sensors = new DefaultSensorInfoList();
            }
        }
        return sensors;
    }

    /**
     * Same lazy load as getSensors for the sdk-interactive-ads-variables fragment, falling back to
     * DetectionInfo.defaultList() when nothing usable is saved.
     */
    public final List<DetectionInfo> getDetectionInfos() {
        if (detectionInfos == null) {
            String xmlString = preferences.getString("sdk-interactive-ads-variables", "");
            if (!xmlString.isEmpty()) {
                try {
                    detectionInfos = DetectionInfo.fromNodeList(XmlUtils.stringToNodeList(xmlString));
                } catch (Exception ex) {
                    Logger.log(ERRORS, logTag, "DetectionInfoList Exception: " + ex.toString());
                }
            }
            if (detectionInfos == null || detectionInfos.size() == 0) {
                detectionInfos = DetectionInfo.defaultList();
            }
        }
        return detectionInfos;
    }

    /**
     * Unlike the two list getters, this reparses the saved fragment on every call and caches
     * nothing; it returns null when nothing is saved or parsing fails, so callers must handle
     * null.
     */
    public final NodeList getMonitoringSettings() {
        String xmlString = preferences.getString("sdk-monitoring-settings", "");
        if (!xmlString.isEmpty()) {
            try {
                return XmlUtils.stringToNodeList(xmlString);
            } catch (Exception ex) {
                Logger.log(ERRORS, logTag, "SDKMonitorConfig Exception: " + ex.toString());
            }
        }
        return null;
    }

    /**
     * Completion signal for a zero-config run: ZeroConfigTask calls onSuccess after a 200 response
     * and onFailure on other codes or exceptions.
     */
    public interface ZeroConfigCallback {
        void onSuccess();

        void onFailure();
    }



}
