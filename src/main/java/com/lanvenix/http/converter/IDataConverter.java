package com.lanvenix.http.converter;

import com.lanvenix.http.cache.Data;

/**
 * Turns the body of a response (live or cached) into a result object.
 *
 * @param <Result> the result type.
 */
public interface IDataConverter<Result> {

    /**
     * Any exception thrown here is recorded by the request as
     * {@link com.lanvenix.http.HttpErrorCode#EXCEPTION_WHILE_CONVERTING}.
     */
    Result convert(Data data) throws Exception;
}
