package com.galleza.mlearningx.storage;

import androidx.core.util.Pair;

import com.galleza.mlearningx.data.GalleZaDownloadReqData;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.services.DownloadQueueStatus;
import com.galleza.mlearningx.storage.db.Database;
import com.galleza.mlearningx.storage.pref.P;

import kr.imgtech.lib.zoneplayer.interfaces.ZoneDownloadReqData;

/**
 * The video download queue, kept in the database's section rows (see SectionListDao): a section
 * is in the queue while its status is QUEUED, PAUSED or PROCESSING. Sections run in the order
 * they were queued; a section put back runs first.
 * <p>
 * dequeue() hands out the head without taking it off the stored queue. The section leaves the
 * queue when save() stores a status that ends it (COMPLETE, FAILED) or remove() drops it, so a
 * download cut off by a restart is taken again.
 */
public final class VideoQueue {

    private volatile boolean downloading = false;

    private static Database db() {
        return Database.i();
    }

    public static ZoneDownloadReqData createItem(LectureListItem lecture, SectionListItem section) {
        return new GalleZaDownloadReqData(lecture, section);
    }

    /**
     * Queues the section of the lecture's user and course at the end of the queue and stores the
     * lecture. A section already in the queue is left where it is, unless force.
     *
     * @return whether the section was queued
     */
    public synchronized boolean offer(boolean force, LectureListItem lecture, SectionListItem section) {
        SectionListItem row = db().sectionList().selectByCourseSection(lecture.userId, lecture.CrsCode, section.SecNo);
        if (!force && row != null && inQueue(row.downloadStatus)) {
            return false;
        }
        db().lectureList().save(lecture);
        db().sectionList().enqueue(lecture, section);
        return true;
    }

    /**
     * Puts a dequeued item back at the head of the queue, keeping its downloadStatus (e.g.
     * PAUSED) and fileId.
     */
    public synchronized boolean offer(ZoneDownloadReqData item) {
        return db().sectionList().putBack(item.userId, item.courseId, Integer.parseInt(item.lectureId),
                item.downloadStatus, item.fileId);
    }

    /**
     * The head of the queue as a download request carrying the stored status and fileId, or
     * null when the queue is empty.
     */
    public synchronized ZoneDownloadReqData dequeue() {
        SectionListItem section = db().sectionList().selectQueueHead();
        if (section == null) {
            return null;
        }
        LectureListItem lecture = db().lectureList().selectByCourse(section.userId, section.CrsCode);
        ZoneDownloadReqData item = createItem(lecture, section);
        item.downloadStatus = section.downloadStatus;
        item.fileId = section.fileId;
        return item;
    }

    /**
     * Stores the item's downloadStatus and fileId in its section row.
     */
    public synchronized void save(ZoneDownloadReqData item) {
        db().sectionList().saveState(item.userId, item.courseId, Integer.parseInt(item.lectureId),
                item.downloadStatus, item.fileId);
    }

    /**
     * Drops the section of the lecture's user and course from the queue and forgets its row
     * (also a downloaded one), and the lecture's row once it has no section left.
     *
     * @return whether the section had a row
     */
    public synchronized boolean remove(LectureListItem lecture, SectionListItem section) {
        return db().sectionList().delete(lecture.userId, lecture.CrsCode, section.SecNo);
    }

    public boolean hasItem() {
        return db().sectionList().countQueued() > 0;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * Course code and section number of the head of the queue, or null.
     */
    public Pair<String, Integer> peek() {
        SectionListItem section = db().sectionList().selectQueueHead();
        return (section == null) ? null : new Pair<>(section.CrsCode, section.SecNo);
    }

    /**
     * Items of the current run: those finished since the queue was last empty plus those still
     * queued.
     */
    public int size() {
        return P.downloads().queuePosition() + db().sectionList().countQueued();
    }

    /**
     * 1-based position of the item being downloaded in the current run; one past size() once
     * the last item has finished.
     */
    public int current() {
        return P.downloads().queuePosition() + 1;
    }

    private static boolean inQueue(int status) {
        return status == DownloadQueueStatus.QUEUED || status == DownloadQueueStatus.PAUSED
                || status == DownloadQueueStatus.PROCESSING;
    }
}
