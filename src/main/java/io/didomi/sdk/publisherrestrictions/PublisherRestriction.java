package io.didomi.sdk.publisherrestrictions;

/**
 * A publisher restriction on a purpose for some vendors (TCF v2; not used under v1).
 */
public class PublisherRestriction {
}
