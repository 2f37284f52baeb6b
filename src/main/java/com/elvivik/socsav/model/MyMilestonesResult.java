/*
 * Wraps the milestones that Milestone.parseMilestonesList builds from a JSON array, and makes the
 * list Parcelable so it can be written to and rebuilt from a Parcel.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MyMilestonesResult implements Parcelable {

    public List<Milestone> milestones;

    public MyMilestonesResult(JSONArray json, JSONValidator jsonValidator) throws JSONException {
        milestones = Milestone.parseMilestonesList(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a typed list of Milestone entries.
        dest.writeTypedList(milestones);
    }

    public static final Parcelable.Creator<MyMilestonesResult> CREATOR = new Parcelable.Creator<MyMilestonesResult>() {
        @Override
        public MyMilestonesResult createFromParcel(Parcel in) {
            return new MyMilestonesResult(in);
        }

        @Override
        public MyMilestonesResult[] newArray(int size) {
            return new MyMilestonesResult[size];
        }
    };

    private MyMilestonesResult(Parcel in) {
        // Read back with Milestone.CREATOR, which must match the typed list written in
        // writeToParcel.
        milestones = in.createTypedArrayList(Milestone.CREATOR);
    }
}
