package com.galleza.mlearningx.data.parsers;

import android.content.Context;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.utils.StringUtils;

import java.io.File;

import kr.imgtech.lib.zoneplayer.gui.download.ContentFileManager;
import kr.imgtech.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.imgtech.lib.zoneplayer.interfaces.ZoneDownloadData;

/**
 * Deletes downloaded section videos: the zone player's file, found by the section's fileId, and
 * the section's download row.
 */
public final class CrsListUpdater {

    private CrsListUpdater() { }

    /**
     * section is a stored section row. True when its video file is gone and its row was removed
     * from the download database.
     */
    public static boolean deleteLocalLecture(SectionListItem section) {
        if (!deleteVideoFile(App.i(), section)) {
            return false;
        }
        LectureListItem lecture = App.db().lectureList().selectByCourse(section.userId, section.CrsCode);
        return lecture != null && App.videoQueue().remove(lecture, section);
    }

    /**
     * Deletes the video files of every stored section. The caller clears the tables afterwards.
     */
    public static void deleteAllLocalLectures() {
        Context context = App.i();
        for (SectionListItem section : App.db().sectionList().select()) {
            deleteVideoFile(context, section);
        }
    }

    /**
     * True when the section has no downloaded file (any more).
     */
    private static boolean deleteVideoFile(Context context, SectionListItem section) {
        if (section.fileId <= 0) return true;

        ZoneDownloadData data = ContentsDatabase2.getInstance(context).getFileInfoDetail(section.fileId);
        if (StringUtils.isBlank(data.filePath)) return true;

        ContentFileManager.getInstance(context).deleteFile(data.filePath);
        return !new File(data.filePath).exists();
    }
}
