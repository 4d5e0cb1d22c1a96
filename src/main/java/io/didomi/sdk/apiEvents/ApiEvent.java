/*
 * Base data of an event sent to the events API. Gson serializes its fields under the names in
 * their @SerializedName annotations, and subclasses pass their type, sampling rate and parameters
 * to the constructor.
 */
package io.didomi.sdk.apiEvents;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.DateHelper;

public class ApiEvent {

    @SerializedName("type")
    private String type;
    @SerializedName("timestamp")
    private String timestamp;
    /**
     * Sampling threshold, read through getThresholdRate when the repository decides whether the
     * event is sent.
     */
    @SerializedName("rate")
    private float rate;
    @SerializedName("user")
    private User user;
    @SerializedName("source")
    private Source source;
    /**
     * Null for events without parameters; Gson leaves null fields out by default.
     */
    @SerializedName("parameters")
    @Nullable
    private ApiEventParameters parameters;

    protected ApiEvent(String type, float rate, User user, Source source, ApiEventParameters parameters) {
        this.type = type;
        // Fixed at construction as the decimal text of DateHelper.getTimestamp(), so a queued
        // event keeps its creation time when it is posted later.
        this.timestamp = Long.toString(DateHelper.getTimestamp());
        this.rate = rate;
        this.user = user;
        this.source = source;
        this.parameters = parameters;
    }

    protected ApiEventParameters getParameters() {
        return parameters;
    }

    public Source getSource() {
        return source;
    }

    public float getThresholdRate() {
        return rate;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public User getUser() {
        return user;
    }
}
