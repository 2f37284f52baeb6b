/*
 * Abstract HTTP task for a profile update whose reply is parsed into a generic response that wraps
 * the updated user status. Both constructors pass the same converter, and subclasses supply
 * whatever the base task leaves abstract.
 */
package com.elvivik.socsav.http;

import android.content.Context;

import com.elvivik.socsav.model.GenericResponse;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.UserStatus;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SimpleHttpTask;
import com.lanvenix.http.converter.IDataConverter;

public abstract class UpdateMyProfileTask extends SimpleHttpTask<GenericResponse<UserStatus>> {

    /**
     * Built once when the class loads and shared by every instance, by wrapping the updated-status
     * converter in the generic response converter.
     */
    private static IDataConverter<GenericResponse<UserStatus>> CONVERTER = GenericResponse.getConverter(GenericResponse.UpdatedUserStatusConverter.INSTANCE);

    public UpdateMyProfileTask(Context context, HttpRequest httpRequest) {
        super(context, CONVERTER, httpRequest);
    }

    public UpdateMyProfileTask(Context context, HttpRequest httpRequest, Credentials credentials) {
        super(context, CONVERTER, httpRequest, credentials);
    }
}
