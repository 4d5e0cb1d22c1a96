package io.didomi.sdk.apiEvents;

/**
 * Base of the "parameters" object of an API event.
 */
public class ApiEventParameters {
}
