/*
 * Immutable value object describing a failed HTTP operation: an error code, a description and an
 * optional underlying throwable. toString gives a one-line summary, for example HttpError[code=X,
 * description="timeout"], with the cause's message appended only when a cause exists.
 */
package com.lanvenix.http;

public class HttpError {

    private final HttpErrorCode code;
    private final String description;
    private final Throwable cause;

    public HttpError(HttpErrorCode code, String description, Throwable cause) {
        this.code = code;
        this.description = description;
        this.cause = cause;
    }

    /**
     * Convenience form for errors without an underlying exception; getCause then returns null.
     */
    public HttpError(HttpErrorCode code, String description) {
        this(code, description, null);
    }

    public HttpErrorCode getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("HttpError[code=");
        builder.append(code);
        builder.append(", description=\"");
        builder.append(description);
        builder.append('"');
        if (cause != null) {
            builder.append(", cause=\"");
            // Only the cause's message is printed, not its type or stack trace; a null message
            // appears as "null".
            builder.append(cause.getMessage());
            builder.append('"');
        }
        builder.append(']');
        return builder.toString();
    }
}
