/*
 * Holds one study-session record as public fields. The JSON constructor fills only course,
 * lecture, timing, position, bookmark and playing fields, leaving id, applySeq, userId,
 * openCrsCode, progressTime, startTime and endTime at 0 or null.
 */
package com.galleza.mlearningx.data;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class StudyTime {

	public long id;
	public int applySeq;
	public String userId;
	public String openCrsCode;
	public String crsCode;
	public int secNo;
	public float baseTime;
	public float rateTime;
	public long progressTime;
	public long playCurTime;
	public String bookmarkListString;
	public long startTime;
	public long endTime;
	public boolean isPlaying;
	
	public StudyTime(){
	}

	/**
	 * Every key is required: a missing or mistyped key makes the org.json getter throw
	 * JSONException. Doubles pass through BigDecimal.valueOf, which uses the double's decimal
	 * string, before narrowing to float.
	 */
	public StudyTime(String jsonStr) throws JSONException {
		JSONObject jObj = new JSONObject(jsonStr);
		this.crsCode = jObj.getString("course-id");
		this.secNo = jObj.getInt("lecture-id");
		this.baseTime = BigDecimal.valueOf(jObj.getDouble("base-time")).floatValue();
		this.rateTime = BigDecimal.valueOf(jObj.getDouble("rate-time")).floatValue();
		this.playCurTime = jObj.getLong("current-position");
		this.bookmarkListString = jObj.getString("bookmark-list");
		this.isPlaying = jObj.getBoolean("is-playing");
	}
}
