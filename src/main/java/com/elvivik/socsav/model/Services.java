package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

import java.util.HashMap;
import java.util.Map;

/**
 * The root services document: every known service name mapped to its endpoint (a value may be
 * null), plus whether TGT login is forbidden. The map is built by RootServicesProcessor and
 * ServicesConverter.
 */
public class Services implements Parcelable {

    public final Map<RestService.ServiceName, RestService> services;
    public boolean disableTGT;

    public Services(Map<RestService.ServiceName, RestService> services) {
        this.services = services;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the entry count (-1 for a null map), then each name as its ordinal followed by its
     * service, then the TGT flag. The Parcel constructor reads in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(services != null ? services.size() : -1);
        if (services != null) {
            for (Map.Entry<RestService.ServiceName, RestService> entry : services.entrySet()) {
                dest.writeInt(entry.getKey().ordinal());
                dest.writeParcelable(entry.getValue(), flags);
            }
        }
        dest.writeByte((byte) (disableTGT ? 1 : 0));
    }

    private Services(Parcel in) {
        final int size = in.readInt();
        if (size >= 0) {
            services = new HashMap<RestService.ServiceName, RestService>();
            for (int i = 0; i < size; i++) {
                RestService.ServiceName name = RestService.ServiceName.values()[in.readInt()];
                RestService service = in.readParcelable(RestService.class.getClassLoader());
                services.put(name, service);
            }
        } else {
            services = null;
        }
        disableTGT = in.readByte() == 1;
    }

    public static final Parcelable.Creator<Services> CREATOR = new Parcelable.Creator<Services>() {
        @Override
        public Services createFromParcel(Parcel source) {
            return new Services(source);
        }

        @Override
        public Services[] newArray(int size) {
            return new Services[size];
        }
    };
}
