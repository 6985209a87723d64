/*
 * Converts DocReqData to and from documentQueue rows, using one ContentValues builder for writes
 * and one cursor reader for every query. A document is looked up by the three KEY columns, by its
 * downloadId, or by status in downloadQueueId order, and nextQueueId() supplies the number that
 * places a new entry last. Each call gets the database from the shared helper.
 */
package com.galleza.mlearningx.storage.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import com.galleza.mlearningx.data.DocReqData;

import java.util.ArrayList;
import java.util.List;

/**
 * Table documentQueue: one row per section document (course code, section number and URL) that
 * was queued for download or found on the device, with its download state. Its columns are
 * DocReqData's fields.
 */
public final class DocumentQueueDao {

    static final String TABLE = "documentQueue";

    /**
     * AUTOINCREMENT keeps the ids of deleted rows from being handed out again. No UNIQUE
     * constraint covers the KEY columns, so one row per document holds only because callers look
     * the document up before they insert it, as DocumentQueue.offer does.
     */
    static final String CREATE = "CREATE TABLE documentQueue ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "crsCode TEXT, "
            + "crsName TEXT, "
            + "secNo INTEGER NOT NULL DEFAULT 0, "
            + "secName TEXT, "
            + "docTitle TEXT, "
            + "downloadUrl TEXT, "
            + "downloadId INTEGER NOT NULL DEFAULT 0, "
            + "downloadStatus INTEGER NOT NULL DEFAULT 0, "
            + "downloadQueueId INTEGER NOT NULL DEFAULT 0)";

    /**
     * Every argument bound here goes through Android's string binding, which throws
     * IllegalArgumentException on null, so crsCode and downloadUrl must be non-null for select()
     * and delete().
     */
    private static final String KEY = "crsCode = ? AND secNo = ? AND downloadUrl = ?";

    private final SQLiteOpenHelper helper;

    DocumentQueueDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Stores a new row and returns its id.
     */
    public long insert(DocReqData item) {
        // SQLiteDatabase.insert returns -1 when the row cannot be stored, and the caller takes
        // that value as the item's id.
        return helper.getWritableDatabase().insert(TABLE, null, values(item));
    }

    /**
     * Writes every field of the row with item.id.
     */
    public void update(DocReqData item) {
        // The id is bound as text, and SQLite's integer affinity on the id column converts, for
        // example, "5" to 5 before comparing.
        helper.getWritableDatabase().update(TABLE, values(item), "id = ?", new String[] { String.valueOf(item.id) });
    }

    /**
     * The row of the same document (course code, section number and URL), or null.
     */
    public DocReqData select(DocReqData item) {
        // No order is given, so if duplicate rows exist, SQLite decides which one comes back.
        List<DocReqData> rows = query(KEY, key(item), null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<DocReqData> selectByCourse(String crsCode) {
        // Sorting by secNo and then id keeps the documents of one section in the order they were
        // stored.
        return query("crsCode = ?", new String[] { crsCode }, "secNo, id", null);
    }

    public DocReqData selectByDownloadId(long downloadId) {
        // DocumentQueue.offer resets downloadId to 0 on every queued row, so a lookup for 0 can
        // return any of those rows.
        List<DocReqData> rows = query("downloadId = ?", new String[] { String.valueOf(downloadId) }, null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The row in the given status with the lowest downloadQueueId, or null.
     */
    public DocReqData selectFirst(int status) {
        // The limit "1" keeps only the head, and id settles ties between equal downloadQueueIds.
        List<DocReqData> rows = query("downloadStatus = ?", new String[] { String.valueOf(status) }, "downloadQueueId, id", "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long nextQueueId() {
        // IFNULL gives 1 for an empty table. Rows holding 3 and 7 give 8. If the row with the
        // highest number is deleted, that number can be handed out again.
        return DatabaseUtils.longForQuery(helper.getReadableDatabase(), "SELECT IFNULL(MAX(downloadQueueId), 0) + 1 FROM documentQueue", null);
    }

    /**
     * Deletes the row of the same document.
     *
     * @return whether a row was deleted
     */
    public boolean delete(DocReqData item) {
        return helper.getWritableDatabase().delete(TABLE, KEY, key(item)) > 0;
    }

    private static String[] key(DocReqData item) {
        return new String[] { item.crsCode, String.valueOf(item.secNo), item.downloadUrl };
    }

    /**
     * id is left out, so insert lets SQLite assign it and update keeps the row's existing id.
     */
    private static ContentValues values(DocReqData item) {
        ContentValues values = new ContentValues();
        values.put("crsCode", item.crsCode);
        values.put("crsName", item.crsName);
        values.put("secNo", item.secNo);
        values.put("secName", item.secName);
        values.put("docTitle", item.docTitle);
        values.put("downloadUrl", item.downloadUrl);
        values.put("downloadId", item.downloadId);
        values.put("downloadStatus", item.downloadStatus);
        values.put("downloadQueueId", item.downloadQueueId);
        return values;
    }

    private List<DocReqData> query(String where, String[] args, String orderBy, String limit) {
        List<DocReqData> rows = new ArrayList<>();
        // Passing null columns selects every column. getColumnIndexOrThrow then fails loudly if
        // CREATE and this reader name different columns.
        Cursor c = helper.getReadableDatabase().query(TABLE, null, where, args, null, null, orderBy, limit);
        try {
            while (c.moveToNext()) {
                DocReqData row = new DocReqData();
                row.id = c.getLong(c.getColumnIndexOrThrow("id"));
                row.crsCode = c.getString(c.getColumnIndexOrThrow("crsCode"));
                row.crsName = c.getString(c.getColumnIndexOrThrow("crsName"));
                row.secNo = c.getInt(c.getColumnIndexOrThrow("secNo"));
                row.secName = c.getString(c.getColumnIndexOrThrow("secName"));
                row.docTitle = c.getString(c.getColumnIndexOrThrow("docTitle"));
                row.downloadUrl = c.getString(c.getColumnIndexOrThrow("downloadUrl"));
                row.downloadId = c.getLong(c.getColumnIndexOrThrow("downloadId"));
                row.downloadStatus = c.getInt(c.getColumnIndexOrThrow("downloadStatus"));
                row.downloadQueueId = c.getLong(c.getColumnIndexOrThrow("downloadQueueId"));
                rows.add(row);
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            c.close();
        }
        return rows;
    }
}
