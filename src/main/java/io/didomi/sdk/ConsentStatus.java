/*
 * Three states of a choice; the repository treats UNKNOWN as no recorded choice.
 */
package io.didomi.sdk;

public enum ConsentStatus {
    ENABLE, DISABLE, UNKNOWN
}
