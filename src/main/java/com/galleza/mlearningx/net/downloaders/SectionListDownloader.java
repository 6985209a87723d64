/*
 * Downloads a course's section list, or its last-studied list, into a local file, parses it and
 * keeps the result in secItems. When force is false and the device is online, onPreCall first
 * parses the file already saved. call then downloads a fresh copy and parses it, and when that
 * yields no items it downloads and parses once more. Offline, the parsed items are merged with the
 * database's sections, which take saved video positions and parsed study times.
 */
package com.galleza.mlearningx.net.downloaders;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.data.SectionListItems;
import com.galleza.mlearningx.data.parsers.SectionListXmlParser;
import com.galleza.mlearningx.net.UrlHelper;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.storage.pref.SectionList;
import com.galleza.mlearningx.tasks.NetworkTask;
import com.galleza.mlearningx.utils.InStream;
import com.galleza.mlearningx.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import timber.log.Timber;

public class SectionListDownloader extends NetworkTask {

	private final LectureListItem mLectureListItem;
	protected final boolean force;
	protected final SectionListItems secItems;

	private final boolean isLastStudied;

	public SectionListDownloader(LectureListItem lecture, final boolean force) {
		this(lecture, force, false);
	}

	public SectionListDownloader(LectureListItem lecture, final boolean force, boolean lastStudied) {
		this.force = force;
		this.mLectureListItem = lecture;
		this.secItems = new SectionListItems();
		this.isLastStudied = lastStudied;
	}

	@Override
	public void onPreCall() {
		super.onPreCall();
		// With force set, the old file is not parsed before the download.
		if ( !force && App.hasNetwork() ) {
			loadItems(false);
		}
	}

	@Override
	public Boolean call() {

		boolean cached = cacheSection();
		// Cancellation is checked after each step, so a cancelled task returns false without doing
		// more work.
		if( isCancelled() ) return false;

		if( cached ){
			boolean success = loadItems(true);
			if( isCancelled() ) return false;

			// A parse that succeeds but gives no items also leads to the retry.
			if( success && secItems.size() > 0 ) {
				return true;
			}
		}

		Timber.i("no-items retrying...");
		cached = cacheSection();
		if( isCancelled() ) return false;

		// If the second download fails, cached is false and the file already on disk is parsed
		// with that flag.
		boolean loaded = loadItems(cached);

		// The result depends only on parsing, so an empty list still counts as success here.
		if( loaded  ) {
			return true;
		}

		return false;
	}

	/**
	 * 강의순서 파일로 각강별 정보를 초기화 하고 데이터베이스에 있는 데이터와 동기화 한다.
	 */
	protected boolean loadItems(boolean cached) {
		// Parsing goes into a separate list so that secItems keeps its old contents when parsing
		// fails.
		final SectionListItems loaded = new SectionListItems();

		if( loadFromFile( loaded, cached) ){

			secItems.clear();
			if( App.hasNetwork() ){
				secItems.loadItems(loaded);

			} else {
				// Offline, the database rows become the list, and the parsed data only adds study
				// times to them.
				final List<SectionListItem> items = syncLectures( loaded, false);
				secItems.loadItems(items);
			}
			return true;
		}

		return false;
	}

	/**
	 * 서버로 부터 저장된 강의순서 파일을 파싱한다.
	 * @param items 강의순서 분석결과를 넘겨받을 객체
	 * @param cached 파일의 무결성을 확인하여 예외처리를 할 것인지의 값
	 * @return 분석성공 값
	 */
	protected boolean loadFromFile(final SectionListItems items ,final boolean cached) {

		try {
			final Reader reader = InStream.readerFromFile(getOfflineSection());
			final SectionListXmlParser parser = new SectionListXmlParser(this, mLectureListItem, items);
			return parser.parse(reader, cached);
		} catch (IOException e) {
			Timber.e(e);
		}
		return false;
	}

	/**
	 * 로컬 데이터베이스의 데이터와 서버에서 받은 데이터를 동기화 한다.
	 */
	protected List<SectionListItem> syncLectures(final SectionListItems parsed , final boolean cached) {
		final List<SectionListItem> secList = App.db().sectionList().getSectionList(mLectureListItem.userId, "mltests", mLectureListItem, cached);

		// An empty database result is returned as it is, and the parsed items are dropped.
		if(  secList.size() > 0) {
			final SectionList listed = P.sectionList(mLectureListItem.userId, mLectureListItem.CrsCode);

			for (SectionListItem item : secList) {
				item.SecPosition = listed.getVideoPosition(item.SecNo);

				for (int i = 0; i < parsed.size(); i++) {
					final SectionListItem si = parsed.get(i);
					// Rows are matched on course code and section number; a row with no match
					// keeps its own study time, and the nested loop's cost grows with the product
					// of both sizes.
					if (si.CrsCode.equals(item.CrsCode) && si.SecNo == item.SecNo) {
						item.SecStudyTime = si.SecStudyTime;
						break;
					}
				}
			}
		}

		return secList;
	}

	/**
	 * 서버에서 지정한 강의순서 파일을 다운로드 한다.
	 * @return 다운로드 성공 값
	 */
	private boolean cacheSection() {
		if ( App.hasNetwork() ) {
			final String requestUrl = isLastStudied ? UrlHelper.getLastStudiedCrsUrl(mLectureListItem) : UrlHelper.getSectionListUrl(mLectureListItem);
			// The URL and the target file are chosen by the same flag, so each mode writes its own
			// file.
			return super.httpRequestGet(getOfflineSection(), requestUrl);
		}
		return false;
	}

	private File getOfflineSection(){
		return isLastStudied
				? PathUtils.getOfflineLastViewed(mLectureListItem.CrsCode)
				: PathUtils.getOfflineSection(mLectureListItem.CrsCode);
	}
}
