package io.didomi.sdk.models;

/**
 * The "google" vendor settings of the configuration.
 */
public class GoogleConfig {
}
