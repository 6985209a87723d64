/*
 * Wraps an ArrayList of sections and parcels it as a typed list. Each element is written by
 * SectionListItem.writeToParcel and rebuilt through its CREATOR. loadItems swaps in new content
 * while this object stays in place.
 */
package com.galleza.mlearningx.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of one course, in list order. get and item are the same 0-based lookup.
 */
public class SectionListItems implements Parcelable {

    public static final Creator<SectionListItems> CREATOR = new Creator<SectionListItems>() {
        @Override
        public SectionListItems createFromParcel(Parcel in) {
            return new SectionListItems(in);
        }

        @Override
        public SectionListItems[] newArray(int size) {
            return new SectionListItems[size];
        }
    };

    private final ArrayList<SectionListItem> items;

    public SectionListItems() {
        items = new ArrayList<>();
    }

    public SectionListItems(Parcel in) {
        // Rebuilds each element through SectionListItem.CREATOR, matching the writeTypedList call
        // in writeToParcel.
        items = in.createTypedArrayList(SectionListItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void addSectionListItem(SectionListItem item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    /**
     * Throws IndexOutOfBoundsException when the index is below 0 or not below size().
     */
    public SectionListItem get(int index) {
        return items.get(index);
    }

    public SectionListItem item(int index) {
        return get(index);
    }

    public void clear() {
        items.clear();
    }

    /**
     * Replaces the content with the other list's items.
     */
    public void loadItems(SectionListItems other) {
        loadItems(other.items);
    }

    public void loadItems(List<SectionListItem> list) {
        // Clearing runs before the copy, so loading this object's own list into itself leaves it
        // empty. Elements are shared with the source rather than duplicated.
        items.clear();
        items.addAll(list);
    }
}
