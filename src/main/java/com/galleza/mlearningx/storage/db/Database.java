/*
 * Builds a single set of table objects (DAOs) on first use of i(), and all of them share one
 * SQLiteOpenHelper that opens the database file. close() shuts that helper and drops the set, so
 * the next i() builds a new one from the application context. The four tables are created together
 * by the helper's onCreate the first time the file is opened.
 */
package com.galleza.mlearningx.storage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galleza.mlearningx.App;

/**
 * The app's SQLite database ("mlx.db"): the downloaded and queued lectures and sections, the study
 * time rows waiting to be sent, and the document download queue. One instance per process.
 */
public final class Database {

    private static final String NAME = "mlx.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: it calls onCreate only
     * for a new file and onUpgrade only when the stored version is lower.
     */
    private static final int VERSION = 1;

    private static Database instance;

    private final Helper helper;
    private final LectureListDao lectureList;
    private final SectionListDao sectionList;
    private final StudyRateDao studyRate;
    private final DocumentQueueDao documentQueue;

    private Database(Context context) {
        helper = new Helper(context);
        lectureList = new LectureListDao(helper);
        sectionList = new SectionListDao(helper);
        studyRate = new StudyRateDao(helper);
        documentQueue = new DocumentQueueDao(helper);
    }

    /**
     * Synchronized so that callers racing on the first call all get the same instance and the same
     * helper.
     */
    public static synchronized Database i() {
        if (instance == null) {
            instance = new Database(App.i());
        }
        return instance;
    }

    /**
     * Closes the connection; the next i() opens the database again.
     */
    public static synchronized void close() {
        // A second close() while no instance exists does nothing.
        if (instance != null) {
            instance.helper.close();
            instance = null;
        }
    }

    public LectureListDao lectureList() {
        return lectureList;
    }

    public SectionListDao sectionList() {
        return sectionList;
    }

    public StudyRateDao studyRate() {
        return studyRate;
    }

    public DocumentQueueDao documentQueue() {
        return documentQueue;
    }

    private static final class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // A null cursor factory makes the helper use SQLite's default cursors.
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(LectureListDao.CREATE);
            db.execSQL(SectionListDao.CREATE);
            db.execSQL(StudyRateDao.CREATE);
            db.execSQL(DocumentQueueDao.CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
