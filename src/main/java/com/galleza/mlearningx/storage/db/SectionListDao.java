package com.galleza.mlearningx.storage.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.services.DownloadQueueStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Table sectionList: one row per user, course and section whose video was queued for download,
 * holding its download state (services/DownloadQueueStatus codes) and the zone player fileId.
 * <p>
 * The rows in status QUEUED, PAUSED or PROCESSING form the video download queue. Its head is the
 * row with the highest downloadQueueId, then the lowest queueSeq: queued rows get
 * downloadQueueId 0 and the next queueSeq, so they run in the order they were queued, and a row
 * put back (paused, retried) gets the next downloadQueueId, so it runs first. A row keeps that
 * downloadQueueId only while it waits: saving any other status than QUEUED or PAUSED clears it.
 */
public final class SectionListDao {

    static final String TABLE = "sectionList";

    static final String CREATE = "CREATE TABLE sectionList ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "userId TEXT NOT NULL, "
            + "CrsCode TEXT NOT NULL, "
            + "SecNo INTEGER NOT NULL, "
            + "LectureType INTEGER NOT NULL DEFAULT 0, "
            + "SecName TEXT, "
            + "SecLength INTEGER NOT NULL DEFAULT 0, "
            + "SecUrlSD TEXT, "
            + "SecUrlHD TEXT, "
            + "downloadStatus INTEGER NOT NULL DEFAULT 0, "
            + "downloadQueueId INTEGER NOT NULL DEFAULT 0, "
            + "queueSeq INTEGER NOT NULL DEFAULT 0, "
            + "fileId INTEGER NOT NULL DEFAULT 0, "
            + "UNIQUE (userId, CrsCode, SecNo))";

    private static final String KEY = "userId = ? AND CrsCode = ? AND SecNo = ?";
    private static final String IN_QUEUE = "downloadStatus IN (?, ?, ?)";
    private static final String[] IN_QUEUE_ARGS = { String.valueOf(DownloadQueueStatus.QUEUED),
            String.valueOf(DownloadQueueStatus.PAUSED), String.valueOf(DownloadQueueStatus.PROCESSING) };
    private static final String QUEUE_ORDER = "downloadQueueId DESC, queueSeq ASC";

    private final SQLiteOpenHelper helper;

    SectionListDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Every row, in the order they were first stored.
     */
    public List<SectionListItem> select() {
        return query(null, null, "id", null);
    }

    /**
     * The rows of the lecture's course for either user, by section number, each pointing back to
     * the lecture. With cached, only the sections whose video is on the device (COMPLETE).
     */
    public List<SectionListItem> getSectionList(String userId, String freeUserId, LectureListItem lecture, boolean cached) {
        String where = "CrsCode = ? AND userId IN (?, ?)";
        String[] args = { lecture.CrsCode, userId, freeUserId };
        if (cached) {
            where += " AND downloadStatus = ?";
            args = new String[] { lecture.CrsCode, userId, freeUserId, String.valueOf(DownloadQueueStatus.COMPLETE) };
        }
        List<SectionListItem> items = query(where, args, "SecNo", null);
        for (SectionListItem item : items) {
            item.lectureListItem = lecture;
        }
        return items;
    }

    public SectionListItem selectByCourseSection(String userId, String crsCode, int secNo) {
        List<SectionListItem> items = query(KEY, key(userId, crsCode, secNo), null, null);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * The course's rows of any of the users, by section number; a null secNo selects every
     * section.
     */
    public List<SectionListItem> selectByCourse(List<String> userIds, String crsCode, Integer secNo) {
        List<String> args = new ArrayList<>();
        args.add(crsCode);
        String where = "CrsCode = ?";
        if (secNo != null) {
            where += " AND SecNo = ?";
            args.add(String.valueOf(secNo));
        }
        where += " AND userId IN (" + placeholders(userIds.size()) + ")";
        args.addAll(userIds);
        return query(where, args.toArray(new String[0]), "SecNo", null);
    }

    public void deleteAll() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Deletes the section's row, and the course's lectureList row once no section of that user
     * and course is left.
     *
     * @return whether a row was deleted
     */
    public boolean delete(String userId, String crsCode, int secNo) {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean deleted = db.delete(TABLE, KEY, key(userId, crsCode, secNo)) > 0;
        if (deleted) {
            db.delete(LectureListDao.TABLE,
                    "userId = ? AND CrsCode = ? AND NOT EXISTS (SELECT 1 FROM sectionList s WHERE s.userId = ? AND s.CrsCode = ?)",
                    new String[] { userId, crsCode, userId, crsCode });
        }
        return deleted;
    }

    //----------------------------------------------------------------------------------------------
    // Video download queue (VideoQueue)
    //----------------------------------------------------------------------------------------------

    /**
     * Stores the section of the lecture's user and course as QUEUED at the end of the queue.
     */
    public void enqueue(LectureListItem lecture, SectionListItem section) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userId", lecture.userId);
        values.put("CrsCode", lecture.CrsCode);
        values.put("SecNo", section.SecNo);
        values.put("LectureType", lecture.LectureType);
        values.put("SecName", section.SecName);
        values.put("SecLength", section.SecLength);
        values.put("SecUrlSD", section.SecUrlSD);
        values.put("SecUrlHD", section.SecUrlHD);
        values.put("downloadStatus", DownloadQueueStatus.QUEUED);
        values.put("downloadQueueId", 0);
        values.put("queueSeq", DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(queueSeq), 0) + 1 FROM sectionList", null));
        values.put("fileId", 0);
        String[] args = key(lecture.userId, lecture.CrsCode, section.SecNo);
        if (db.update(TABLE, values, KEY, args) == 0) {
            db.insert(TABLE, null, values);
        }
    }

    /**
     * Puts the section back at the head of the queue with the given status and fileId.
     *
     * @return false when the section has no row
     */
    public boolean putBack(String userId, String crsCode, int secNo, int status, int fileId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("downloadStatus", status);
        values.put("fileId", fileId);
        values.put("downloadQueueId", DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(downloadQueueId), 0) + 1 FROM sectionList", null));
        return db.update(TABLE, values, KEY, key(userId, crsCode, secNo)) > 0;
    }

    /**
     * Stores the section's status and fileId; a status other than QUEUED or PAUSED (its download
     * runs or has ended) also clears its downloadQueueId.
     */
    public void saveState(String userId, String crsCode, int secNo, int status, int fileId) {
        ContentValues values = new ContentValues();
        values.put("downloadStatus", status);
        values.put("fileId", fileId);
        if (status != DownloadQueueStatus.QUEUED && status != DownloadQueueStatus.PAUSED) {
            values.put("downloadQueueId", 0);
        }
        helper.getWritableDatabase().update(TABLE, values, KEY, key(userId, crsCode, secNo));
    }

    /**
     * The head of the queue, or null when it is empty.
     */
    public SectionListItem selectQueueHead() {
        List<SectionListItem> items = query(IN_QUEUE, IN_QUEUE_ARGS, QUEUE_ORDER, "1");
        return items.isEmpty() ? null : items.get(0);
    }

    public int countQueued() {
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE, IN_QUEUE, IN_QUEUE_ARGS);
    }

    //----------------------------------------------------------------------------------------------

    private static String[] key(String userId, String crsCode, int secNo) {
        return new String[] { userId, crsCode, String.valueOf(secNo) };
    }

    /**
     * "?, ?, ?" for 3.
     */
    static String placeholders(int count) {
        String[] marks = new String[count];
        Arrays.fill(marks, "?");
        return TextUtils.join(", ", marks);
    }

    private List<SectionListItem> query(String where, String[] args, String orderBy, String limit) {
        List<SectionListItem> items = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().query(TABLE, null, where, args, null, null, orderBy, limit);
        try {
            while (c.moveToNext()) {
                SectionListItem item = new SectionListItem();
                item.id = c.getLong(c.getColumnIndexOrThrow("id"));
                item.userId = c.getString(c.getColumnIndexOrThrow("userId"));
                item.CrsCode = c.getString(c.getColumnIndexOrThrow("CrsCode"));
                item.SecNo = c.getInt(c.getColumnIndexOrThrow("SecNo"));
                item.LectureType = c.getInt(c.getColumnIndexOrThrow("LectureType"));
                item.SecName = c.getString(c.getColumnIndexOrThrow("SecName"));
                item.SecLength = c.getLong(c.getColumnIndexOrThrow("SecLength"));
                item.SecUrlSD = c.getString(c.getColumnIndexOrThrow("SecUrlSD"));
                item.SecUrlHD = c.getString(c.getColumnIndexOrThrow("SecUrlHD"));
                item.downloadStatus = c.getInt(c.getColumnIndexOrThrow("downloadStatus"));
                item.downloadQueueId = c.getInt(c.getColumnIndexOrThrow("downloadQueueId"));
                item.fileId = c.getInt(c.getColumnIndexOrThrow("fileId"));
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }
}
