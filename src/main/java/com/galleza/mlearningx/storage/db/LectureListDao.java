/*
 * Stores one LectureListItem per user and course: writes update the existing row and fall back to
 * an insert, and reads return the rows for a list of users or for one user and course, always in
 * id order. Rows are removed here only all at once; SectionListDao.delete drops a course's row
 * when its last section row is deleted.
 */
package com.galleza.mlearningx.storage.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galleza.mlearningx.data.LectureListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Table lectureList: one row per user and course that has a video in the download queue or on
 * the device. VideoQueue writes the rows; the offline screens read them.
 */
public final class LectureListDao {

    static final String TABLE = "lectureList";

    /**
     * UNIQUE (userId, CrsCode) backs save(): once a pair has a row, a second insert for that pair
     * fails rather than duplicating it.
     */
    static final String CREATE = "CREATE TABLE lectureList ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "userId TEXT NOT NULL, "
            + "CrsCode TEXT NOT NULL, "
            + "OpenCrsCode TEXT, "
            + "ApplySeq INTEGER NOT NULL DEFAULT 0, "
            + "LectureType INTEGER NOT NULL DEFAULT 0, "
            + "CrsName TEXT, "
            + "CrsTerm TEXT, "
            + "CrsLimitTime INTEGER NOT NULL DEFAULT 0, "
            + "oldProfImageUrl TEXT, "
            + "newProfImageUrl TEXT, "
            + "UNIQUE (userId, CrsCode))";

    private final SQLiteOpenHelper helper;

    LectureListDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * The two ids become two placeholders, and passing the same id twice still returns each row
     * once.
     */
    public List<LectureListItem> select(String userId, String freeUserId) {
        return select(Arrays.asList(userId, freeUserId));
    }

    /**
     * The courses of any of the given users, in the order they were first stored.
     */
    public List<LectureListItem> select(List<String> userIds) {
        // placeholders() makes one "?" per id, so two ids give "userId IN (?, ?)", and the ids are
        // bound in list order.
        String where = "userId IN (" + SectionListDao.placeholders(userIds.size()) + ")";
        return query(where, userIds.toArray(new String[0]));
    }

    public LectureListItem selectByCourse(String userId, String crsCode) {
        // Under the UNIQUE constraint at most one row can match.
        List<LectureListItem> items = query("userId = ? AND CrsCode = ?", new String[] { userId, crsCode });
        return items.isEmpty() ? null : items.get(0);
    }

    public void deleteAll() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Stores the course of lecture.userId, replacing what was stored for it before.
     */
    public void save(LectureListItem lecture) {
        // id is not put, so an updated row keeps its id and with it its place in the id order that
        // the readers use.
        ContentValues values = new ContentValues();
        values.put("userId", lecture.userId);
        values.put("CrsCode", lecture.CrsCode);
        values.put("OpenCrsCode", lecture.OpenCrsCode);
        values.put("ApplySeq", lecture.ApplySeq);
        values.put("LectureType", lecture.LectureType);
        values.put("CrsName", lecture.CrsName);
        values.put("CrsTerm", lecture.CrsTerm);
        values.put("CrsLimitTime", lecture.CrsLimitTime);
        values.put("oldProfImageUrl", lecture.oldProfImageUrl);
        values.put("newProfImageUrl", lecture.newProfImageUrl);
        SQLiteDatabase db = helper.getWritableDatabase();
        // update returns how many rows changed; 0 means the pair has no row yet, and only then is
        // a row inserted.
        int updated = db.update(TABLE, values, "userId = ? AND CrsCode = ?", new String[] { lecture.userId, lecture.CrsCode });
        if (updated == 0) {
            db.insert(TABLE, null, values);
        }
    }

    private List<LectureListItem> query(String where, String[] args) {
        List<LectureListItem> items = new ArrayList<>();
        // Ordering by id gives the order in which rows were first stored, since AUTOINCREMENT ids
        // only grow.
        Cursor c = helper.getReadableDatabase().query(TABLE, null, where, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                LectureListItem item = new LectureListItem();
                item.id = c.getLong(c.getColumnIndexOrThrow("id"));
                item.userId = c.getString(c.getColumnIndexOrThrow("userId"));
                item.CrsCode = c.getString(c.getColumnIndexOrThrow("CrsCode"));
                item.OpenCrsCode = c.getString(c.getColumnIndexOrThrow("OpenCrsCode"));
                item.ApplySeq = c.getInt(c.getColumnIndexOrThrow("ApplySeq"));
                item.LectureType = c.getInt(c.getColumnIndexOrThrow("LectureType"));
                item.CrsName = c.getString(c.getColumnIndexOrThrow("CrsName"));
                item.CrsTerm = c.getString(c.getColumnIndexOrThrow("CrsTerm"));
                // Whole hours: StudyTimeService.limitTimeCheck converts this to seconds with
                // TimeUnit.HOURS, so 2 allows 7200 seconds of stored study time.
                item.CrsLimitTime = c.getInt(c.getColumnIndexOrThrow("CrsLimitTime"));
                item.oldProfImageUrl = c.getString(c.getColumnIndexOrThrow("oldProfImageUrl"));
                item.newProfImageUrl = c.getString(c.getColumnIndexOrThrow("newProfImageUrl"));
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }
}
