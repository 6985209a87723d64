package com.galleza.mlearningx.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galleza.mlearningx.data.StudyTime;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudyTimeRecordTest {

    @Test
    public void playerHistoryFillsStudyTime() throws JSONException {
        StudyTime st = new StudyTime("{\"course-id\":\"C1\",\"lecture-id\":3,\"base-time\":1.5,\"rate-time\":2.25,"
                + "\"current-position\":120,\"bookmark-list\":\"\",\"is-playing\":true}");
        assertEquals("C1", st.crsCode);
        assertEquals(3, st.secNo);
        assertEquals(2.25f, st.rateTime, 0f);
        assertEquals(120, st.playCurTime);
        assertTrue(st.isPlaying);
    }

    @Test(expected = JSONException.class)
    public void missingKeyIsRejected() throws JSONException {
        new StudyTime("{\"course-id\":\"C1\"}");
    }
}
