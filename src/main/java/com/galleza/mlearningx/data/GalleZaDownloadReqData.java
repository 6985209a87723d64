/*
 * Fills the player library's download request with site, user, course, lecture and file values so
 * it can be passed in a Parcel. writeToParcel lets the superclass write its part first and then
 * writes this class's fields. readFromParcel reads them back in that same order.
 */
package com.galleza.mlearningx.data;

import android.os.Parcel;
import android.os.Parcelable;

import kr.imgtech.lib.zoneplayer.interfaces.ZoneDownloadReqData;

public class GalleZaDownloadReqData extends ZoneDownloadReqData implements Parcelable {

    public static final Parcelable.Creator<GalleZaDownloadReqData> CREATOR = new Parcelable.Creator<GalleZaDownloadReqData>() {

        @Override
        public GalleZaDownloadReqData createFromParcel(Parcel source) {
            return new GalleZaDownloadReqData(source);
        }

        @Override
        public GalleZaDownloadReqData[] newArray(int size) {
            return new GalleZaDownloadReqData[size];
        }
    };

    public GalleZaDownloadReqData() {
        super();
    }

    public GalleZaDownloadReqData(LectureListItem lecture, SectionListItem section) {
        // Fixed site id and name; an empty user key; the section URL as file name; the section
        // name as both lecture name and file title; empty length, bookmark list and extra info.
        this("45", "Sample Academy", lecture.userId, "", lecture.CrsCode, lecture.CrsName, String.valueOf(section.SecNo), section.SecName, section.getSecUrl(),
                section.SecName, "", "", "");
    }

    public GalleZaDownloadReqData(String siteId, String siteName, String userId, String userKey, String courseId,
                                 String courseName, String lectureId, String lectureName, String fileName,
                                 String fileTitle, String totalLength, String bookmarkList, String etcInfo) {

        this.siteId = siteId;
        this.siteName = siteName;

        this.userId = userId;
        this.userKey = userKey;

        this.courseId = courseId;
        this.courseName = courseName;
        this.lectureId = lectureId;
        this.lectureName = lectureName;

        // Every request built by this constructor has isCert set to 1.
        this.isCert = 1;

        this.fileName = fileName;
        this.fileTitle = fileTitle;

        // Starts empty; nothing here sets a local path.
        this.filePath = "";

        this.totalLength = totalLength;
        this.bookMarkList = bookmarkList;
        this.etcInfo = etcInfo;
    }

    /**
     * Only CREATOR uses this constructor, when a Parcel is read back.
     */
    private GalleZaDownloadReqData(Parcel src) {
        readFromParcel(src);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first and readFromParcel also reads the superclass part first.
        // This keeps both sides in step; reordering one side alone shifts every field.
        super.writeToParcel(dest, flags);
        dest.writeString(this.siteId);
        dest.writeString(this.siteName);
        dest.writeString(this.userId);
        dest.writeString(this.userKey);
        dest.writeString(this.courseId);
        dest.writeString(this.courseName);
        dest.writeString(this.lectureId);
        dest.writeString(this.lectureName);
        // Written with writeByte and read with readByte, so it takes one byte in the Parcel.
        dest.writeByte(this.isCert);
        dest.writeString(this.fileName);
        dest.writeString(this.fileTitle);
        dest.writeString(this.filePath);
        dest.writeString(this.totalLength);
        dest.writeString(this.bookMarkList);
        dest.writeString(this.etcInfo);
    }

    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);

        this.siteId = src.readString();
        this.siteName = src.readString();
        this.userId = src.readString();
        this.userKey = src.readString();
        this.courseId = src.readString();
        this.courseName = src.readString();
        this.lectureId = src.readString();
        this.lectureName = src.readString();
        this.isCert = src.readByte();
        this.fileName = src.readString();
        this.fileTitle = src.readString();
        this.filePath = src.readString();
        this.totalLength = src.readString();
        this.bookMarkList = src.readString();
        this.etcInfo = src.readString();
    }
}
