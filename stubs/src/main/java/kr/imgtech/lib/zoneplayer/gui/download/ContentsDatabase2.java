// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): gui.download.ContentsDatabase2, SQLite of the downloaded files.
package kr.imgtech.lib.zoneplayer.gui.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.imgtech.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.imgtech.lib.zoneplayer.interfaces.ZoneDownloadReqData;

/**
 * One row per downloaded file, keyed by file_id; a file path has one row. play_cur_time is where the
 * player last stopped in the file (seconds), 0 until then.
 */
public final class ContentsDatabase2 extends SQLiteOpenHelper {
    private static final String DB_NAME = "contents2.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "file_info";
    private static ContentsDatabase2 instance;

    private final Context context;

    private ContentsDatabase2(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    public static synchronized ContentsDatabase2 getInstance(Context context) {
        // A new Application gets a new helper.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new ContentsDatabase2(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "file_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "file_path TEXT NOT NULL UNIQUE, "
                + "site_id TEXT, user_id TEXT, course_id TEXT, course_name TEXT, "
                + "lecture_id TEXT, lecture_name TEXT, file_title TEXT, total_length TEXT, ext_info TEXT, "
                + "play_cur_time TEXT NOT NULL DEFAULT '0')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Records the request's file (req.filePath) and returns its file_id. A path already recorded
     * keeps its file_id; its play_cur_time starts again at 0.
     */
    public synchronized int putFileInfo(ZoneDownloadReqData req) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        try (Cursor c = db.query(TABLE, new String[]{"file_id"}, "file_path = ?",
                new String[]{req.filePath}, null, null, null)) {
            if (c.moveToFirst()) values.put("file_id", c.getInt(0));
        }
        values.put("file_path", req.filePath);
        values.put("site_id", req.siteId);
        values.put("user_id", req.userId);
        values.put("course_id", req.courseId);
        values.put("course_name", req.courseName);
        values.put("lecture_id", req.lectureId);
        values.put("lecture_name", req.lectureName);
        values.put("file_title", req.fileTitle);
        values.put("total_length", req.totalLength);
        values.put("ext_info", req.etcInfo);
        return (int) db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Keeps where the player stopped in the file (seconds).
     */
    public synchronized void putPlayCurTime(int fileId, long seconds) {
        ContentValues values = new ContentValues();
        values.put("play_cur_time", String.valueOf(seconds));
        getWritableDatabase().update(TABLE, values, "file_id = ?", new String[]{String.valueOf(fileId)});
    }

    /**
     * The row of fileId, or a blank ZoneDownloadData (fileId 0) when there is none.
     */
    public synchronized ZoneDownloadData getFileInfoDetail(int fileId) {
        ZoneDownloadData data = new ZoneDownloadData();
        try (Cursor c = getReadableDatabase().query(TABLE, null, "file_id = ?",
                new String[]{String.valueOf(fileId)}, null, null, null)) {
            if (c.moveToFirst()) {
                data.fileId = c.getInt(c.getColumnIndexOrThrow("file_id"));
                data.filePath = string(c, "file_path");
                data.siteId = string(c, "site_id");
                data.userId = string(c, "user_id");
                data.courseId = string(c, "course_id");
                data.courseName = string(c, "course_name");
                data.lectureId = string(c, "lecture_id");
                data.lectureName = string(c, "lecture_name");
                data.fileTitle = string(c, "file_title");
                data.totalLength = string(c, "total_length");
                data.extInfo = string(c, "ext_info");
                data.playCurTime = string(c, "play_cur_time");
            }
        }
        return data;
    }

    private static String string(Cursor c, String column) {
        String value = c.getString(c.getColumnIndexOrThrow(column));
        return value != null ? value : "";
    }
}
