/*
 * Keeps pending study time rows in one SQLite table, reached through a caller-supplied
 * SQLiteOpenHelper; each call asks the helper for the database, so the DAO holds no state of its
 * own. A row gets its id when it is inserted. select returns those ids with the rows, and delete
 * takes one back, so a caller reads the rows, handles each one and then removes it by id.
 * sumBaseTime adds up baseTime for one user and course across the rows still present.
 */
package com.galleza.mlearningx.storage.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.galleza.mlearningx.data.StudyTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Table studyRate: the study time rows StudyTimeReceiver records, kept until StudyTimeService has
 * sent them to the server. Only the fields the CrsPlayRecord request carries are stored.
 */
public final class StudyRateDao {

    /**
     * insert, select and delete use this name, but the SQL in sumBaseTime spells the table out, so
     * a rename must change both.
     */
    static final String TABLE = "studyRate";

    /**
     * Column names must match the keys used in insert and the names looked up in select.
     * AUTOINCREMENT keeps ids rising and never reuses them, which is why ordering by id gives
     * insertion order.
     */
    static final String CREATE = "CREATE TABLE studyRate ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "userId TEXT, "
            + "applySeq INTEGER NOT NULL DEFAULT 0, "
            + "openCrsCode TEXT, "
            + "crsCode TEXT, "
            + "secNo INTEGER NOT NULL DEFAULT 0, "
            + "baseTime REAL NOT NULL DEFAULT 0, "
            + "rateTime REAL NOT NULL DEFAULT 0, "
            + "playCurTime INTEGER NOT NULL DEFAULT 0, "
            + "startTime INTEGER NOT NULL DEFAULT 0, "
            + "endTime INTEGER NOT NULL DEFAULT 0)";

    private final SQLiteOpenHelper helper;

    /**
     * The helper stays owned by the caller; this class only borrows it for each query.
     */
    StudyRateDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Stores the row and sets studyTime.id.
     */
    public void insert(StudyTime studyTime) {
        ContentValues values = new ContentValues();
        values.put("userId", studyTime.userId);
        values.put("applySeq", studyTime.applySeq);
        values.put("openCrsCode", studyTime.openCrsCode);
        values.put("crsCode", studyTime.crsCode);
        values.put("secNo", studyTime.secNo);
        values.put("baseTime", studyTime.baseTime);
        values.put("rateTime", studyTime.rateTime);
        values.put("playCurTime", studyTime.playCurTime);
        values.put("startTime", studyTime.startTime);
        values.put("endTime", studyTime.endTime);
        // SQLiteDatabase.insert returns -1 when the row could not be written, so id is -1 in that
        // case.
        studyTime.id = helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Every stored row, oldest first.
     */
    public List<StudyTime> select() {
        List<StudyTime> rows = new ArrayList<>();
        // A null column list returns every column, and "id" is the ORDER BY clause.
        Cursor c = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
        try {
            while (c.moveToNext()) {
                StudyTime row = new StudyTime();
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so
                // a schema that no longer matches CREATE fails loudly.
                row.id = c.getLong(c.getColumnIndexOrThrow("id"));
                row.userId = c.getString(c.getColumnIndexOrThrow("userId"));
                row.applySeq = c.getInt(c.getColumnIndexOrThrow("applySeq"));
                row.openCrsCode = c.getString(c.getColumnIndexOrThrow("openCrsCode"));
                row.crsCode = c.getString(c.getColumnIndexOrThrow("crsCode"));
                row.secNo = c.getInt(c.getColumnIndexOrThrow("secNo"));
                // The REAL columns are read back as float, matching the float fields they came
                // from.
                row.baseTime = c.getFloat(c.getColumnIndexOrThrow("baseTime"));
                row.rateTime = c.getFloat(c.getColumnIndexOrThrow("rateTime"));
                row.playCurTime = c.getLong(c.getColumnIndexOrThrow("playCurTime"));
                row.startTime = c.getLong(c.getColumnIndexOrThrow("startTime"));
                row.endTime = c.getLong(c.getColumnIndexOrThrow("endTime"));
                rows.add(row);
            }
        } finally {
            // The finally block closes the cursor even when mapping a row throws.
            c.close();
        }
        return rows;
    }

    /**
     * Seconds of study time (baseTime) stored for the user's course and not yet sent.
     */
    public double sumBaseTime(String userId, String crsCode) {
        // IFNULL turns the NULL that SUM gives over no rows into 0. For example, rows with
        // baseTime 30 and 45.5 for the same user and course give 75.5.
        Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT IFNULL(SUM(baseTime), 0) FROM studyRate WHERE userId = ? AND crsCode = ?",
                new String[] { userId, crsCode });
        try {
            return c.moveToFirst() ? c.getDouble(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * An id with no row deletes nothing and raises no error.
     */
    public void delete(long id) {
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[] { String.valueOf(id) });
    }
}
