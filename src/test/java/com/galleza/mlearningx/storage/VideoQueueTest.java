package com.galleza.mlearningx.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.services.DownloadQueueStatus;
import com.galleza.mlearningx.storage.pref.P;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.imgtech.lib.zoneplayer.interfaces.ZoneDownloadReqData;

@RunWith(RobolectricTestRunner.class)
public class VideoQueueTest {
    @Test
    public void sectionsRunInQueueOrderAPutBackOneFirst() {
        App.db().sectionList().deleteAll();
        P.downloads().queueReset();
        VideoQueue queue = App.videoQueue();
        LectureListItem lecture = new LectureListItem();
        lecture.userId = "student";
        lecture.CrsCode = "C1001";
        for (int s = 1; s <= 3; s++) {
            assertTrue(queue.offer(false, lecture, section(s)));
        }
        assertFalse(queue.offer(false, lecture, section(1))); // a queued section keeps its place
        assertEquals("1", queue.dequeue().lectureId); // the head stays queued until it ends
        assertEquals("1", queue.dequeue().lectureId);

        ZoneDownloadReqData third = VideoQueue.createItem(lecture, section(3));
        third.downloadStatus = DownloadQueueStatus.PAUSED;
        assertTrue(queue.offer(third)); // put back: runs next, as it was
        ZoneDownloadReqData head = queue.dequeue();
        assertEquals("3", head.lectureId);
        assertEquals(DownloadQueueStatus.PAUSED, head.downloadStatus);

        head.downloadStatus = DownloadQueueStatus.COMPLETE;
        queue.save(head);
        P.downloads().queuePositionNext();
        assertEquals(3, queue.size());
        assertEquals(2, queue.current());
        assertTrue(queue.remove(lecture, section(1)));
        assertFalse(queue.remove(lecture, section(1)));
        assertEquals(2, queue.size());
        assertEquals("2", queue.dequeue().lectureId);

        queue.remove(lecture, section(2));
        assertFalse(queue.hasItem());
        assertNull(queue.dequeue());
    }

    private static SectionListItem section(int secNo) {
        SectionListItem section = new SectionListItem();
        section.SecNo = secNo;
        return section;
    }
}
