package com.lanvenix.http.request;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.HttpErrorCode;
import com.lanvenix.http.R;
import com.lanvenix.http.cache.Cache;
import com.lanvenix.http.cache.CacheData;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.cache.DataUtils;
import com.lanvenix.http.converter.IDataConverter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;

/**
 * Base for requests whose subclasses supply fetchResultFromNetwork. The error field persists
 * between calls, so one failure affects later fetches.
 */
public abstract class HttpRequest<Result> implements BaseHttpRequest<Result> {
    /*
     * Request used to fetch, convert and cache data
     *
     * Checks cache for result.
     * If no result found in cache then tries to fetch from network
     * If an error is identified before a stage, that stage is skipped
     *
     * Fetching data, converting data, and writing to cache all happen inside fetchResult()
     * If fetchResult() takes a long time then the calling method needs to perform it in a background thread
     */

    protected HttpError error = null;
    protected BaseHttpRequest.OnCheckCancellationListener cancellationListener = null;
    protected HttpRequestErrorListener<Result> errorListener = null;
    /**
     * Use this default encoding where the response has no explicit encoding
     */
    protected String defaultEncoding = "UTF-8";

    /**
     * For publicly cacheable data, this is the expires interval
     */
    protected long cacheExpirationInterval = DateUtils.DAY_IN_MILLIS;
    /**
     * This is the expiration interval the data should be cached
     * for.
     * This variable is set when data is read from or written to the cache
     */
    protected long minimumExpirationInterval = 0;
    /**
     * 15,000 ms.
     */
    protected int httpTimeout = 1000 * 15;
    protected int httpBufferSize = 8192;
    /**
     * By default only 200 and 201 count as success.
     */
    protected int[] httpValidStatusCodes = {HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED};
    protected String url;
    protected final Context context;
    protected boolean readingCache = true;
    protected boolean writingCache = true;
    protected boolean cachingErrors = false;
    protected boolean allowStaleReturnData = true;
    protected boolean ignoringCacheDirectives = false;

    protected String logTag;

    protected IDataConverter<Result> converter;

    protected HttpRequest(Context context, String url, IDataConverter<Result> converter) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.converter = converter;
        this.logTag = this.getClass().getSimpleName();

        // If invalid url or converter, this query will be flagged with an error
        if(url == null) {
            this.error = new HttpError(HttpErrorCode.INVALID_REQUEST, "Url is null");
        }
        if(converter == null) {
            // Checked after the url, so when both are null the reported error is "Converter is
            // null".
            this.error = new HttpError(HttpErrorCode.INVALID_REQUEST, "Converter is null");
        }
    }

    protected URL buildUrl() {
        URL fullUrl;

        try {
            fullUrl = new URL(url);
        } catch (MalformedURLException ex) {
            String msg = String.format(Locale.US, "Url is not valid: %s", url);
            error = new HttpError(HttpErrorCode.INVALID_REQUEST, msg, ex);
            fullUrl = null;
        }

        return fullUrl;
    }

    @Override
    public final long getExpirationInterval() {
        return cacheExpirationInterval;
    }

    @Override
    public final void setExpirationInterval(long expirationInterval) {
        this.cacheExpirationInterval = expirationInterval;
    }

    @Override
    public long getMinimumExpirationInterval() {
        return minimumExpirationInterval;
    }

    protected void setMinimumExpirationInterval(long minimumExpirationInterval) {
        this.minimumExpirationInterval = minimumExpirationInterval;
    }

    @Override
    public final int getHttpBufferSize() {
        return httpBufferSize;
    }

    @Override
    public final void setHttpBufferSize(int httpBufferSize) {
        this.httpBufferSize = httpBufferSize;
    }

    @Override
    public final int getHttpTimeout() {
        return httpTimeout;
    }

    @Override
    public final void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    @Override
    public final int[] getValidStatusCodes() {
        return this.httpValidStatusCodes;
    }

    @Override
    public final void setValidStatusCodes(int[] httpStatusCodes) {
        // An empty array is accepted, but then isResponseCodeValid rejects every status code.
        if (httpStatusCodes == null) {
            throw new IllegalArgumentException("Null status codes");
        }

        this.httpValidStatusCodes = httpStatusCodes;
    }

    /**
     * Sets reading and writing together; use the separate setters to control one side.
     */
    @Override
    public final void setUsingCache(boolean useCache) {
        this.readingCache = useCache;
        this.writingCache = useCache;
    }

    @Override
    public final boolean isReadingCache() {
        return this.readingCache;
    }

    @Override
    public final void setReadingCache(boolean readingCache) {
        this.readingCache = readingCache;
    }

    @Override
    public final boolean isWritingCache() {
        return this.writingCache;
    }

    @Override
    public final void setWritingCache(boolean writingCache) {
        this.writingCache = writingCache;
    }

    @Override
    public final boolean isCachingErrors() {
        return this.cachingErrors;
    }

    @Override
    public final void setCachingErrors(boolean cachingErrors) {
        this.cachingErrors = cachingErrors;
    }

    @Override
    public boolean isIgnoringCacheDirectives() {
        return this.ignoringCacheDirectives;
    }

    @Override
    public void setIgnoringCacheDirectives(boolean ignoringCacheDirectives) {
        this.ignoringCacheDirectives = ignoringCacheDirectives;
    }

    @Override
    public final Context getContext() {
        return this.context;
    }

    @Override
    public final String getUrl() {
        return this.url;
    }

    @Override
    public String getUniqueIdentifier() {
        return this.url;
    }

    @Override
    public final HttpError getError() {
        return this.error;
    }

    @Override
    public final void setError(HttpError err) {
        this.error = err;
    }

    @Override
    public HttpRequestErrorListener<Result> getHttpRequestErrorListener() {
        return this.errorListener;
    }

    @Override
    public final void setHttpRequestErrorListener(HttpRequestErrorListener<Result> httpErrorListener) {
        this.errorListener = httpErrorListener;
    }

    @Override
    public final boolean isAllowStaleReturnData() {
        return this.allowStaleReturnData;
    }

    @Override
    public final void setAllowStaleReturnData(boolean allowStaleReturnData) {
        this.allowStaleReturnData = allowStaleReturnData;
    }

    @Override
    public final IDataConverter<Result> getConverter() {
        return this.converter;
    }

    @Override
    public final void setConverter(IDataConverter<Result> converter) {
        this.converter = converter;
    }

    @Override
    public final void setOnCheckCancellationListener(OnCheckCancellationListener cancellationListener) {
        this.cancellationListener = cancellationListener;
    }

    @Override
    public List<NameValuePair> getPostParameters() {
        // Requests without a body reject POST and PUT data; subclasses that send a body override
        // these methods.
        throw new IllegalStateException(context.getString(R.string.illegal_put_post_request));
    }

    @Override
    public void setPostParameters(List<NameValuePair> parameters) {
        throw new IllegalStateException(context.getString(R.string.illegal_put_post_request));
    }

    protected boolean isCancelled() {
        if(cancellationListener != null) {
            return cancellationListener.onCheckCancellation();
        }
        return false;
    }

    protected boolean isResponseCodeValid(int responseCode) {
        for(int statusCode : this.httpValidStatusCodes) {
            if(statusCode == responseCode)
                return true;
        }
        return false;
    }

    @Override
    public String getPostBody() {
        throw new IllegalStateException(context.getString(R.string.illegal_put_post_request));
    }

    @Override
    public void setPostBody(String body) {
        throw new IllegalStateException(context.getString(R.string.illegal_put_post_request));
    }

    @Override
    public void setPostBody(InputStream body) {
        throw new IllegalStateException(context.getString(R.string.illegal_put_post_request));
    }

    @Override
    public String getDefaultEncoding() {
        return defaultEncoding;
    }

    @Override
    public void setDefaultEncoding(String defaultEncoding) {
        if(defaultEncoding == null) {
            throw new IllegalArgumentException("encoding is null");
        }

        // Trimmed and upper-cased before the check; for example, " utf-8 " becomes "UTF-8".
        this.defaultEncoding = defaultEncoding.trim().toUpperCase(Locale.US);

        if(!Charset.isSupported(this.defaultEncoding)) {
            throw new IllegalArgumentException(defaultEncoding + " is not supported");
        }
    }

    @Override
    public Result fetchResult() {
        // If url is null, will have error
        // If invalid converter, will have error
        Result result = null;

        // Error is never cleared here. An error from the constructor or an earlier call makes
        // every later call return null until setError(null).
        if (error == null) {
            if (isCancelled()) {
                error = new HttpError(HttpErrorCode.REQUEST_CANCELLED, "Cancelled");
            } else {
                result = getCachedResult();

                // Fetch from network if nothing was cached, unless an error occurred while errors are being cached
                if ((result == null) && (error == null || !cachingErrors)) {
                    result = fetchResultFromNetwork();
                }
            }
        }

        return result;
    }

    protected long processExpires(String expiresStr) {
        return DataUtils.getExpirationTime(expiresStr);
    }

    /**
     * Calculates the time for data to expire in millis from a Cache-Control header
     * @param cacheControlStr
     * @return returns expiration time from the current time in millis.
     * Will be 0 for no-cache or no-store directives
     * Will be -1 if no max-age or s-maxage directive is found
     */
    protected static long processCacheControl(String cacheControlStr) {
        long expirationTimeMillis = -1;
        long sharedExpirationTimeMillis = -1;
        boolean privateData = false;

        // Splits on commas with any following whitespace. For example, "public, max-age=60" gives
        // ["public", "max-age=60"].
        String[] controlValues = cacheControlStr.trim().split(",[\\s]*");

        for (String controlValue : controlValues) {
            // no-cache or no-store wins over every other directive, even one that appeared
            // earlier. Returning 0 makes writeToCache skip the write.
            if ("no-cache".equalsIgnoreCase(controlValue)) {
                return 0;
            }
            if ("no-store".equalsIgnoreCase(controlValue)) {
                return 0;
            }
            if ("private".equalsIgnoreCase(controlValue)) {
                privateData = true;
            } else {
                // Only "key=value" with exactly two parts is read. Whitespace is allowed after '='
                // but not before it.
                String stringData[] = controlValue.split("=[\\s]*");

                if (stringData.length == 2) {
                    if ("no-cache".equalsIgnoreCase(stringData[0])) {
                        return 0;
                    } else if ("private".equalsIgnoreCase(stringData[0])) {
                        privateData = true;
                    } else if ("max-age".equalsIgnoreCase(stringData[0])) {
                        // A non-numeric value throws NumberFormatException, which is not caught
                        // here.
                        long timeValue = Long.parseLong(stringData[1]);
                        expirationTimeMillis = timeValue * DateUtils.SECOND_IN_MILLIS;
                    } else if ("s-maxage".equalsIgnoreCase(stringData[0])) {
                        long timeValue = Long.parseLong(stringData[1]);
                        sharedExpirationTimeMillis = timeValue * DateUtils.SECOND_IN_MILLIS;
                    }
                }
            }
        }

        // Private data ignores s-maxage. For example, "max-age=60, s-maxage=300" gives 300000, but
        // adding "private" gives 60000. With neither directive the result stays -1.
        if (privateData || (sharedExpirationTimeMillis < 0)) {
            sharedExpirationTimeMillis = expirationTimeMillis;
        }

        return sharedExpirationTimeMillis;
    }

    protected Result getCachedResult() {
        Result result = null;

        if (readingCache) {
            Cache cache = null;
            try {
                cache = new Cache(context);

                Data data = cache.getDataForUrl(this.getUniqueIdentifier(), allowStaleReturnData);

                if (data != null) {
                    result = convertData(data);

                    if (data instanceof CacheData) {
                        CacheData cacheData = (CacheData)data;
                        // Only CacheData carries a stored interval; other Data leaves the previous
                        // value untouched.
                        setMinimumExpirationInterval(cacheData.getMinimumExpirationInterval());
                    }
                }
            }
            finally {
                if(cache != null) {
                    cache.close();
                }
            }
        }
        return result;
    }

    protected Data writeToCache(Data data, long dateExpires) {
        Data returnedData = null;
        // Recorded even when nothing is written, so callers see the interval from the latest
        // response.
        this.setMinimumExpirationInterval(dateExpires);

        // only write to cache if writing to cache is allowed, there is no error or if there is an error why it is allowed
        // and an expiration interval is specified
        if (writingCache && (error == null || cachingErrors) && (dateExpires > 0l)) {
            Cache cache = null;
            String uniqueId = this.getUniqueIdentifier();
            try {
                cache = new Cache(context);
                cache.cacheDataForUrl(data, uniqueId, dateExpires);
                // Returns the entry as re-read from the cache, or null when nothing was written.
                returnedData = cache.getDataForUrl(uniqueId);
            }
            finally {
                if(cache != null) {
                    cache.close();
                }
            }
        }
        return returnedData;
    }

    protected void removeUrlFromCache() {
        Cache cache = null;
        try {
            cache = new Cache(context);
            cache.clearCacheForUrl(this.getUniqueIdentifier());
        }
        finally {
            if(cache != null) {
                cache.close();
            }
        }
    }

    /**
     * Will first attempt the conversion assuming that OutOfMemory errors cannot occur
     * If the first attempt fails due to an OutOfMemory error, a lock is acquired and
     * the conversion re-attempted.
     */
    public Result convertData(Data data) {
        return convertData(data, true);         // just try once, synchronizing if error occurs convertData
    }

    private Result convertData(Data data, boolean tryOnce) {
        Result result = null;

        try {
            // Every lock is matched by the unlock in finally, including the nested call made by
            // the retry.
            Cache.lockFilesForReading();
            result = converter.convert(data);
        }
        catch (Exception e) {       // any non OutOfMemory exception
            // Any other exception is recorded as EXCEPTION_WHILE_CONVERTING and yields a null
            // result.
            error = new HttpError(HttpErrorCode.EXCEPTION_WHILE_CONVERTING, e.getMessage(), e);
            result = null;
        }
        catch (OutOfMemoryError oome) {
            // The first OutOfMemoryError retries once under this instance's monitor. A second one
            // is recorded as an error instead of retrying again.
            if(tryOnce) {
                Log.w(logTag, "OutOfMemory detected, retrying");
                result = retryConvertData(data);        // retry synchronized
            }
            else {
                Log.w(logTag, "OutOfMemory occured during converstion");
                error = new HttpError(HttpErrorCode.EXCEPTION_WHILE_CONVERTING, oome.getMessage(), oome);
                result = null;
            }
        }
        finally {
            Cache.unlockFilesForReading();
        }

        return result;
    }

    /**
     * Synchronized on this request, so only retries on the same instance are serialized.
     */
    private synchronized Result retryConvertData(Data data) {
        return convertData(data, false);    // set tryOnce to false, since should not have get a second OutOfMemory exception
    }

    /**
     * Fetches the result from the network and
     * perform any related caching/storage
     */
    protected abstract Result fetchResultFromNetwork();
}
