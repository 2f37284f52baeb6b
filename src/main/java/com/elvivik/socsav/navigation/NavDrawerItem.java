package com.elvivik.socsav.navigation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the navigation drawer. A header row (the SUPPORT key) labels a section and does not
 * navigate. The counter is the badge shown on the NOTIFICATIONS row.
 */
public class NavDrawerItem implements Parcelable {

    private String title;
    /** Drawable resource of the icon, or -1 for none. */
    private int icon;
    private boolean isCounterVisible;
    private String count;
    private boolean isHeader;
    private String itemKey;
    /** Id resource that selects this row (R.array.nav_drawer_ids), or 0 for none. */
    private int id;

    public NavDrawerItem(String title, int icon, boolean isCounterVisible, String count, boolean isHeader, String itemKey, int id) {
        this.title = title;
        this.icon = icon;
        this.isCounterVisible = isCounterVisible;
        this.count = count;
        this.isHeader = isHeader;
        this.itemKey = itemKey;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public boolean getCounterVisibility() {
        return isCounterVisible;
    }

    public void setCounterVisibility(boolean isCounterVisible) {
        this.isCounterVisible = isCounterVisible;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public String getItemKey() {
        return itemKey;
    }

    public int getId() {
        return id;
    }

    //****************************************Parcelable****************************************

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(icon);
        dest.writeByte((byte) (isCounterVisible ? 1 : 0));
        dest.writeString(count);
        dest.writeByte((byte) (isHeader ? 1 : 0));
        dest.writeString(itemKey);
        dest.writeInt(id);
    }

    public static final Creator<NavDrawerItem> CREATOR = new Creator<NavDrawerItem>() {
        @Override
        public NavDrawerItem createFromParcel(Parcel source) {
            return new NavDrawerItem(source);
        }

        @Override
        public NavDrawerItem[] newArray(int size) {
            return new NavDrawerItem[size];
        }
    };

    private NavDrawerItem(Parcel in) {
        title = in.readString();
        icon = in.readInt();
        isCounterVisible = in.readByte() == 1;
        count = in.readString();
        isHeader = in.readByte() == 1;
        itemKey = in.readString();
        id = in.readInt();
    }
}
