/*
 * Holds one section's video urls, resume position and download progress, and carries them through
 * Parcels with its course item nested first. getSecUrl reads the player preference on each call,
 * so the chosen url follows the setting at call time. offlineAvailable links the item to the
 * download queue's COMPLETE status, and compareTo lets lists of sections be sorted by section
 * number.
 */
package com.galleza.mlearningx.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.galleza.mlearningx.services.DownloadQueueStatus;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.utils.StringUtils;

/**
 * One section (video) of a course, with its download state. The natural order is by section
 * number.
 */
public class SectionListItem implements Parcelable, Comparable<SectionListItem> {

    /**
     * The Parcel framework rebuilds sections through this field; SectionListItems uses it for each
     * element of its typed list.
     */
    public static final Creator<SectionListItem> CREATOR = new Creator<SectionListItem>() {
        @Override
        public SectionListItem createFromParcel(Parcel in) {
            return new SectionListItem(in);
        }

        @Override
        public SectionListItem[] newArray(int size) {
            return new SectionListItem[size];
        }
    };

    /** The course this section belongs to, when the caller sets it. */
    public LectureListItem lectureListItem;
    public long id;
    public String userId;
    public int LectureType;
    public String CrsCode;
    public int SecNo;
    public String SecName;
    public long SecLength;
    /** Resume position. */
    public long SecPosition;
    public String SecUrlSD;
    public String SecUrlHD;
    /** Video length. */
    public int SecTime;
    public int SecStudyTime;
    public String prerollUrl;
    public String prerollTime;
    /** services/DownloadQueueStatus codes; 7 is downloaded. */
    public int downloadStatus;
    public int downloadQueueId;
    /** Zone player file id of the downloaded video. */
    public int fileId;
    public int progressValue;
    public int progressMax;

    public SectionListItem() { }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    public SectionListItem(Parcel in) {
        // The course is read first because writeToParcel writes it first. writeParcelable stores
        // null as a null marker, so a section without a course comes back with lectureListItem
        // null.
        lectureListItem = in.readParcelable(LectureListItem.class.getClassLoader());
        id = in.readLong();
        userId = in.readString();
        LectureType = in.readInt();
        CrsCode = in.readString();
        SecNo = in.readInt();
        SecName = in.readString();
        SecLength = in.readLong();
        SecPosition = in.readLong();
        SecUrlSD = in.readString();
        SecUrlHD = in.readString();
        SecTime = in.readInt();
        SecStudyTime = in.readInt();
        prerollUrl = in.readString();
        prerollTime = in.readString();
        downloadStatus = in.readInt();
        downloadQueueId = in.readInt();
        fileId = in.readInt();
        progressValue = in.readInt();
        progressMax = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags are passed on to the nested course item.
        dest.writeParcelable(lectureListItem, flags);
        dest.writeLong(id);
        dest.writeString(userId);
        dest.writeInt(LectureType);
        dest.writeString(CrsCode);
        dest.writeInt(SecNo);
        dest.writeString(SecName);
        dest.writeLong(SecLength);
        dest.writeLong(SecPosition);
        dest.writeString(SecUrlSD);
        dest.writeString(SecUrlHD);
        dest.writeInt(SecTime);
        dest.writeInt(SecStudyTime);
        dest.writeString(prerollUrl);
        dest.writeString(prerollTime);
        dest.writeInt(downloadStatus);
        dest.writeInt(downloadQueueId);
        dest.writeInt(fileId);
        dest.writeInt(progressValue);
        dest.writeInt(progressMax);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The HD video when the player is set to high definition or no SD video is given, else the SD
     * video.
     */
    public String getSecUrl() {
        // Example: with high definition off and SecUrlSD blank, the HD url is returned. With high
        // definition on, the HD url is returned as it is, whatever SecUrlSD holds.
        if (P.player().videoDefinitionHigh() || StringUtils.isBlank(SecUrlSD)) {
            return SecUrlHD;
        }
        return SecUrlSD;
    }

    public long getSafePosition() {
        // Clamps negative positions to 0, e.g. -1 gives 0, so callers always get a position of
        // zero or more.
        return SecPosition > 0 ? SecPosition : 0;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public String getPrerollTime() {
        return prerollTime;
    }

    public boolean videoAvailable() {
        // True when at least one of the two urls is non-blank.
        return StringUtils.isNotBlank(SecUrlSD) || StringUtils.isNotBlank(SecUrlHD);
    }

    public boolean offlineAvailable() {
        // Only the COMPLETE status counts; queued or in-progress downloads give false.
        return downloadStatus == DownloadQueueStatus.COMPLETE;
    }

    @Override
    public int compareTo(@NonNull SectionListItem other) {
        // Integer.compare avoids the overflow a subtraction could cause. Equal SecNo gives 0, and
        // a stable sort such as Collections.sort keeps such sections in their list order.
        return Integer.compare(SecNo, other.SecNo);
    }
}
