/*
 * Runs one HTTP call described by an HttpRequest model on the base task's background thread and
 * returns the converted body. The constructor fixes the model, converter and optional credentials.
 * setParameterValues and setRequireExplicitCredentials must be called before execute, since
 * doInBackground reads them once. doInBackground builds the request through
 * SocsavHttpRequestBuilder, lets configureHttpRequest adjust it, and fetches it with or without a
 * formatted JSON body. Any failure is recorded through setException, so the base class reports it
 * via onError instead of onRealPostExecute.
 */
package com.elvivik.socsav.util.http;

import android.content.Context;

import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.security.Credentials;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.uberutils.StringUtils;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.util.Box;
import com.lanvenix.util.Failure;
import com.lanvenix.util.Full;
import com.lanvenix.util.http.UberHttpRequestUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SimpleHttpTask
 * <p/>
 * Subclass which allows use of SocsavHttpRequestBuilder to build request objects to be executed by this task.
 * <p/>
 */
public class SimpleHttpTask<T> extends SocsavHttpTask<Void, T> {

    /**
     * Protected so subclasses can read the model; a null value makes doInBackground return null
     * without any network call.
     */
    protected final HttpRequest httpRequest;
    private final IDataConverter<T> converter;
    private final Credentials credentials;

    private Map<String, String> parameterValues;
    /**
     * False by default, so a task built without credentials falls back to
     * Credentials.getInstance().
     */
    private boolean requireExplicitCredentials;

    public SimpleHttpTask(Context context, IDataConverter<T> converter, HttpRequest httpRequest) {
        this(context, converter, httpRequest, null);
    }

    public SimpleHttpTask(Context context, IDataConverter<T> converter, HttpRequest httpRequest, Credentials credentials) {
        super(context);
        this.httpRequest = httpRequest;
        this.converter = converter;
        this.credentials = credentials;
    }
    
    public void setParameterValues(Map<String, String> parameterValues) {
        this.parameterValues = parameterValues;
    }

    public void setRequireExplicitCredentials(boolean requireExplicitCredentials) {
        this.requireExplicitCredentials = requireExplicitCredentials;
    }

    @Override
    protected T doInBackground() {
        T result = null;

        if (httpRequest != null && !isCancelled()) {
            Credentials optionalCredentials = credentials;
            if (optionalCredentials == null && !requireExplicitCredentials) {
                // If a specific credential is not given and one is not explicitly required, then use current
                // application credentials
                optionalCredentials = Credentials.getInstance();
            }

            BaseHttpRequest<T> req = SocsavHttpRequestBuilder.getRequestBuilder(getContext(), converter, httpRequest)
                    .setCredentials(optionalCredentials).setParameterValues(parameterValues).toRequest();
            // Runs after the URL, the model headers and the Authorization header are in place, so
            // an override sees the finished request and can still change it.
            configureHttpRequest(req);

            UberLog.v(getLogTag(), "Task doInBackground started with url: %s using class: %s", req.getUrl(),
                    req.getClass().getSimpleName());

            Box<T> resultBox;

            // A non-blank postBody is formatted with the same parameter values as the URL and sent
            // as JSON; otherwise the request goes out without a body.
            if (StringUtils.isNotBlank(httpRequest.postBody)) {
                JSONObject typedPostBody;
                try {
                    typedPostBody = HttpRequestUtil.formatPostBody(httpRequest, parameterValues);
                } catch (JSONException e) {
                    setException(e);
                    // Returns null with the exception recorded, so nothing is fetched when the
                    // body cannot be formatted.
                    return result;
                }
                resultBox = UberHttpRequestUtil.attemptToFetchResult(getLogTag(), req, typedPostBody);
            }
            else {
                resultBox = UberHttpRequestUtil.attemptToFetchResult(getLogTag(), req);
            }

            // A box that is neither Failure nor Full leaves the result null with no exception, and
            // the base class then passes that null to onRealPostExecute.
            if (resultBox instanceof Failure) {
                setException(((Failure<T>)resultBox).getFailure());
            }
            else if (resultBox instanceof Full) {
                result = resultBox.get();
            }
        }

        return result;
    }

    /**
     * Override this method if you wish to further configure the request.  Subclasses should be careful when overriding
     * this method.  Be sure to call super.configureHttpRequest(req) if you choose to override this method.
     */
    protected void configureHttpRequest(BaseHttpRequest<T> req) {
        // no-op
    }
}
