// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): interfaces.ZoneDownloadReqData, a download request and its state.
package kr.imgtech.lib.zoneplayer.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * fileName is the URL to download. DownloadService3 fills downloadId, filePath, fileId, totalSize
 * and the times while it works. This class parcels only the state fields; a subclass parcels the
 * request fields after calling super.
 */
public class ZoneDownloadReqData implements Parcelable {
    public String siteId;
    public String siteName;
    public String userId;
    public String userKey;
    public String courseId;
    public String courseName;
    /**
     * The section number as a string.
     */
    public String lectureId;
    public String lectureName;
    public byte isCert;
    public String fileName;
    public String fileTitle;
    public String filePath;
    public String totalLength;
    public String bookMarkList;
    public String etcInfo;
    public int downloadStatus;
    public int fileId;
    public String downloadMsg;
    public int downloadResult;
    public int downloadId;
    public long totalSize;
    public long createTime;
    public long startTime;
    public long endTime;

    public ZoneDownloadReqData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(downloadStatus);
        dest.writeInt(fileId);
        dest.writeString(downloadMsg);
        dest.writeInt(downloadResult);
        dest.writeInt(downloadId);
        dest.writeLong(totalSize);
        dest.writeLong(createTime);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public void readFromParcel(Parcel src) {
        downloadStatus = src.readInt();
        fileId = src.readInt();
        downloadMsg = src.readString();
        downloadResult = src.readInt();
        downloadId = src.readInt();
        totalSize = src.readLong();
        createTime = src.readLong();
        startTime = src.readLong();
        endTime = src.readLong();
    }
}
