/*
 * Deletes downloaded lecture folders under the lectures root, reporting progress from 10 to 90
 * through a shared two-slot array of current value and maximum 100. call lists the course folders
 * and collects the numeric lecture folders inside them. It then either removes from that set the
 * folders that still hold content, or wipes the local lecture data and database rows so that every
 * collected folder is deleted. Course folders are handled last and removed only when they end up
 * empty.
 */
package com.galleza.mlearningx.net.downloaders;

import android.content.Context;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.data.parsers.CrsListUpdater;
import com.galleza.mlearningx.tasks.BaseTask;
import com.galleza.mlearningx.utils.IOUtils;
import com.galleza.mlearningx.utils.PathUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class PartialContentDeleter extends BaseTask<Boolean> {

	protected final WeakReference<Context> refContext;
	private final boolean onlyInvalid;

	public PartialContentDeleter(Context context, boolean deleteAll) {
		refContext = new WeakReference<>(context);
		// Stored inverted: deleteAll false deletes only folders judged invalid, and true deletes
		// every lecture folder found.
		onlyInvalid = !deleteAll;
	}

	@Override
	public Boolean call() {
		final Context context = refContext.get();
		final Integer[] progress = { 10, 100 };


		// If the context has already been collected, nothing is deleted and the task still returns
		// true.
		if( context != null ) {
			progress[0] = 10;
			publishProgress(progress);

			List<SectionListItem> secList = App.db().sectionList().select();
			progress[0] = 20;
			publishProgress(progress);

			// Both collections are built before anything is deleted, so in the delete-all branch
			// every folder found here is removed.
			List<File> crsLectures = getAllLectureRoot();
				Set<String> contentRoots = getAllContentRoot(crsLectures);

			if (onlyInvalid) {
				progress[0] = 30;
				publishProgress(progress);

				// Valid folders are taken out of contentRoots in place, and whatever remains is
				// deleted below.
				excludeValidContent(secList, contentRoots);

			} else {
				CrsListUpdater.deleteAllLocalLectures();
				App.db().sectionList().deleteAll();
				App.db().lectureList().deleteAll();
			}

			progress[0] = 40;
			publishProgress(progress);
			deleteContentFolders(contentRoots, progress);

			progress[0] = 90;
			publishProgress(progress);
			// This runs after content deletion so that course folders emptied above can be removed
			// too.
			deleteLectureFolders(crsLectures);

		}

		return true;
	}

	private void deleteLectureFolders(List<File> crsLectures){
		for (File crsLecture : crsLectures) {
			// A course folder with any entry left, such as a lecture folder kept as valid, stays
			// in place.
			if( crsLecture.list().length > 0){
				continue;
			}
			crsLecture.delete();
		}
	}

	private void deleteContentFolders(final Set<String> contentRoots, final Integer[] progress){
		// An empty set makes total zero and unit infinite, but then the loop body never runs.
		final float total = contentRoots.size();
		final float division = 50F;

		// Each folder moves progress on from 40 by its share of 50, ending at 90.
		float unit = division / total;
		int deletedCount = 0;

		for (String contentRoot : contentRoots) {
			IOUtils.deleteRecursive(new File(contentRoot));

			// With four folders unit is 12.5, so progress reads 52, 65, 77 and then 90, because
			// the cast drops fractions.
			progress[0] = 40 + (int)(++deletedCount * unit);
			publishProgress(progress);
		}
	}

	/**
	 * A lecture folder counts as valid when it belongs to a known section or has a docs subfolder
	 * with at least one visible entry; valid folders are removed from the set so they survive.
	 */
	private void excludeValidContent(List<SectionListItem> secList, Set<String> contentRoots) {
			for (SectionListItem section : secList) {
				// The set holds paths that end in a slash, so a section protects its folder only
				// when PathUtils.getLecturesPath returns exactly that string.
				contentRoots.remove(PathUtils.getLecturesPath(section.CrsCode, section.SecNo));
			}

			// The loop walks a copy because entries are removed from contentRoots inside it.
			for (String contentRoot : new HashSet<>(contentRoots)) {
				File file = new File(contentRoot);
				File[] files = file.listFiles();

				// Empty or unlistable folders are skipped, so they stay in the set and get
				// deleted.
				if( files == null || files.length <= 0 ) continue;

				boolean valid = false;
				for (File theFile : files) {
					if (theFile.getName().equals("docs")) {
						File[] contents = theFile.listFiles();

						label: for (File content : contents) {
							// Names starting with a dot don't count, so a docs folder holding only
							// such files leaves the root invalid.
							if( content.getName().startsWith(".")) continue;

							valid = true;
							break label;
						}
					}
				}

				if( valid ){
					contentRoots.remove(contentRoot);
				}
			}
	}

	private List<File> getAllLectureRoot(){
		List<File> folders = new ArrayList<>();

		String path = PathUtils.getLecturesPath();

		File file = new File(path);
		File[] files = file.listFiles();

		// A missing or unreadable lectures root gives an empty list, and then nothing is deleted.
		if( files == null ) return folders;

		for (File theFile : files) {
			if( !theFile.isDirectory()) continue;

			folders.add(theFile);
		}

		return folders;
	}

	private Set<String> getAllContentRoot(List<File> crsFolders){
		Set<String> contentRoots = new HashSet<>();

		for(final File crsFolder : crsFolders) {
			if( !crsFolder.isDirectory()) continue;

			final File[] lectures = crsFolder.listFiles();

			for(final File lecture :lectures){
				try {
					// Only children whose names parse as integers become lecture folders: "12" is
					// kept, while "tmp" throws, is logged and skipped.
					Integer.parseInt(lecture.getName());
					contentRoots.add(String.format("%s/", lecture.getPath()));
				} catch (Exception e) {
					Timber.e(e);
				}
			}
		}

		return contentRoots;
	}
}
