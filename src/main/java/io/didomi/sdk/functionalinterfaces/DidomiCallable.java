/*
 * Runnable-like callback whose call may throw any checked exception.
 */
package io.didomi.sdk.functionalinterfaces;

public interface DidomiCallable {
    void call() throws Exception;
}
