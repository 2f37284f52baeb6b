/*
 * Unchecked exception wrapping an HttpError whose toString() supplies the message, so the error
 * can be thrown and later retrieved with getHttpError.
 */
package com.elvivik.socsav.util.http;

import com.lanvenix.http.HttpError;

public class HttpErrorException extends RuntimeException {

    private static final long serialVersionUID = -7340703996504095434L;
    private final HttpError httpError;

    public HttpErrorException(HttpError httpError) {
        this.httpError = httpError;
    }

    @Override
    public String getMessage() {
        return httpError.toString();
    }

    public HttpError getHttpError() {
        return httpError;
    }

}
