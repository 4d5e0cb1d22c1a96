/*
 * Carries one error message fixed at construction; EventListener routes it to error.
 */
package io.didomi.sdk.events;

public class ErrorEvent extends Event {
    private final String errorMessage;

    public ErrorEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
