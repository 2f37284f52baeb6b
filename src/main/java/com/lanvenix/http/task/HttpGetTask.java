/*
 * Couples an AsyncTask to one GET request. The request is exposed so callers can set it up before
 * execute and read its error afterwards. The task's own cancellation is wired into the request's
 * polling.
 */
package com.lanvenix.http.task;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.request.HttpGetRequestBuilder;

/**
 * Runs one HTTP GET in the background: the disk cache first, then the network. The request is
 * built in the constructor, so it can be configured before the task is executed, and it lives
 * for the whole task. The result is null on failure, with the reason in {@link #getError()}.
 *
 * @param <Params> the execute parameters (not used by the fetch).
 * @param <Result> the converted result type.
 */
public class HttpGetTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    private final String url;
    private final BaseHttpRequest<Result> httpRequest;

    public HttpGetTask(Context context, String url, IDataConverter<Result> converter) {
        this.url = url;
        this.httpRequest = HttpGetRequestBuilder.getRequestBuilder().buildRequest(context, url, converter);
    }

    public BaseHttpRequest<Result> getHttpRequest() {
        return httpRequest;
    }

    public String getUrl() {
        return url;
    }

    public HttpError getError() {
        return httpRequest.getError();
    }

    @Override
    protected Result doInBackground(Params... params) {
        // cancelling the task also stops the request at its next check
        httpRequest.setOnCheckCancellationListener(new BaseHttpRequest.OnCheckCancellationListener() {
            @Override
            public boolean onCheckCancellation() {
                return isCancelled();
            }
        });
        // Whatever fetchResult returns goes to onPostExecute, or to onCancelled when the task was
        // cancelled, as AsyncTask dispatches it.
        return httpRequest.fetchResult();
    }
}
