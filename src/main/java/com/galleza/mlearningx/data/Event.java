/*
 * Immutable event entry with a group name, page URL and banner URL that can travel in a Parcel.
 * The Parcel constructor reads the three strings in the order writeToParcel writes them.
 */
package com.galleza.mlearningx.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Event implements Parcelable {

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public final String groupName;
    public final String pageUrl;
    public final String bannerUrl;

    public Event(String groupName, String pageUrl, String bannerUrl) {
        this.groupName = groupName;
        this.pageUrl = pageUrl;
        this.bannerUrl = bannerUrl;
    }

    /**
     * Used by CREATOR. The reads must stay in the same order as the writes in writeToParcel.
     */
    public Event(Parcel in) {
        groupName = in.readString();
        pageUrl = in.readString();
        bannerUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order without changing the Parcel constructor mixes up the three values
        // when they are read back.
        dest.writeString(groupName);
        dest.writeString(pageUrl);
        dest.writeString(bannerUrl);
    }
}
