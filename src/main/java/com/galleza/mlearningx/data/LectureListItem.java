/*
 * Carries one course's fields through Parcels and answers type questions from LectureType. The
 * Parcel constructor and writeToParcel must list the fields in one shared order. isPaid and
 * isBonus also exist as static checks, so code that has only a type number can test it without an
 * item.
 */
package com.galleza.mlearningx.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One course of a user. LectureType is 0 free, 1 paid, 2 bonus. A course is identified by its user
 * and course code, so two items for the same pair are equal (it is used as a map key).
 */
public class LectureListItem implements Parcelable {

    /**
     * The Parcel framework rebuilds items through this field; SectionListItem reads its nested
     * course with this class's loader, which leads here.
     */
    public static final Creator<LectureListItem> CREATOR = new Creator<LectureListItem>() {
        @Override
        public LectureListItem createFromParcel(Parcel in) {
            return new LectureListItem(in);
        }

        @Override
        public LectureListItem[] newArray(int size) {
            return new LectureListItem[size];
        }
    };

    public long id;
    public String userId;
    public int LectureType;
    public String CrsName;
    public String CrsTerm;
    public int CrsProgress;
    public int ApplySeq;
    public String OpenCrsCode;
    public String CrsCode;
    public String CrsInfoUrl;
    /** Offline play limit; below 1 offline play is not allowed. */
    public int CrsLimitTime;
    public int CrsStatus;
    public String Subject;
    public String LastStudyTime;
    public int NumOfStudiedCourse;
    public int NumOfCourse;
    public String CourseTime;
    /**
     * Kept private behind getProfId and setProfId, yet still parcelled between CourseTime and
     * ProfName.
     */
    private String profId;
    public String ProfName;
    public String CrsTypeName;
    public int CrsTabMode;
    public String CrsTabName;
    public String oldProfImageUrl;
    public String newProfImageUrl;

    public LectureListItem() { }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    public LectureListItem(Parcel in) {
        // Each read must match the write at the same position in type and order. Inserting a field
        // in only one of the two shifts every later field, e.g. an extra readInt here would make
        // userId read the next value.
        id = in.readLong();
        userId = in.readString();
        LectureType = in.readInt();
        CrsName = in.readString();
        CrsTerm = in.readString();
        CrsProgress = in.readInt();
        ApplySeq = in.readInt();
        OpenCrsCode = in.readString();
        CrsCode = in.readString();
        CrsInfoUrl = in.readString();
        CrsLimitTime = in.readInt();
        CrsStatus = in.readInt();
        Subject = in.readString();
        LastStudyTime = in.readString();
        NumOfStudiedCourse = in.readInt();
        NumOfCourse = in.readInt();
        CourseTime = in.readString();
        profId = in.readString();
        ProfName = in.readString();
        CrsTypeName = in.readString();
        CrsTabMode = in.readInt();
        CrsTabName = in.readString();
        oldProfImageUrl = in.readString();
        newProfImageUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field must be added here and in the Parcel constructor at the same position.
        dest.writeLong(id);
        dest.writeString(userId);
        dest.writeInt(LectureType);
        dest.writeString(CrsName);
        dest.writeString(CrsTerm);
        dest.writeInt(CrsProgress);
        dest.writeInt(ApplySeq);
        dest.writeString(OpenCrsCode);
        dest.writeString(CrsCode);
        dest.writeString(CrsInfoUrl);
        dest.writeInt(CrsLimitTime);
        dest.writeInt(CrsStatus);
        dest.writeString(Subject);
        dest.writeString(LastStudyTime);
        dest.writeInt(NumOfStudiedCourse);
        dest.writeInt(NumOfCourse);
        dest.writeString(CourseTime);
        dest.writeString(profId);
        dest.writeString(ProfName);
        dest.writeString(CrsTypeName);
        dest.writeInt(CrsTabMode);
        dest.writeString(CrsTabName);
        dest.writeString(oldProfImageUrl);
        dest.writeString(newProfImageUrl);
    }

    /**
     * 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getProfId() {
        return profId;
    }

    public void setProfId(String profId) {
        this.profId = profId;
    }

    public String getCrsTerm() {
        return CrsTerm;
    }

    /**
     * Only 0 is free. A value outside 0, 1 and 2, e.g. 3, makes isFree, isPaid and isBonus all
     * false.
     */
    public boolean isFree() {
        return LectureType == 0;
    }

    public boolean isPaid() {
        return isPaid(LectureType);
    }

    public boolean isBonus() {
        return isBonus(LectureType);
    }

    public static boolean isPaid(int lectureType) {
        return lectureType == 1;
    }

    public static boolean isBonus(int lectureType) {
        return lectureType == 2;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only userId and CrsCode. Two items for the same user and course are equal
        // even if CrsProgress or CrsName differ, and two null userIds match through
        // Objects.equals.
        if (this == o) return true;
        if (!(o instanceof LectureListItem)) return false;
        LectureListItem other = (LectureListItem) o;
        return Objects.equals(userId, other.userId) && Objects.equals(CrsCode, other.CrsCode);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so equal items land in the same bucket. Changing
        // userId or CrsCode while the item is a HashMap key makes it unreachable under its old
        // hash.
        return Objects.hash(userId, CrsCode);
    }
}
