package com.galleza.mlearningx.ui.fragments;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.services.DownloadQueueStatus;
import com.galleza.mlearningx.tasks.BaseTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the course groups for offline files: only courses with at least one section in
 * downloadStatus COMPLETE, each holding only those sections.
 */
class AsyncLoader extends BaseTask<List<Crs>> {
    private final WeakReference<OfflineFilesFragment> refFragment;
    private final boolean checkable;

    AsyncLoader(OfflineFilesFragment fragment, boolean checkable) {
        this.refFragment = new WeakReference<>(fragment);
        this.checkable = checkable;
        super.running = true;
    }

    @Override
    public List<Crs> call() {
        // get all crs list
        String userId = App.auth().isLoggedIn() ? App.auth().getUserID() : "mltests";
        List<LectureListItem> lectureList = App.db().lectureList().select(userId, "mltests");

        // get configured and loaded crs
        List<SectionListItem> sections = App.db().sectionList().select();
        List<SectionListItem> configuredCrs = new ArrayList<>();
        Set<String> crsCodes = new HashSet<>();

        // extract configured crs codes
        for (int i = sections.size() - 1; i >= 0; i--) {
            SectionListItem sectionItem = sections.get(i);

            if (sectionItem.downloadStatus == DownloadQueueStatus.COMPLETE) {
                crsCodes.add(sectionItem.CrsCode);
                configuredCrs.add(sectionItem);
            }
        }

        // find configured crs in all crs list
        final List<Crs> crsList = new ArrayList<>();
        for (LectureListItem item : lectureList) {
            // contains only configured crs
            if (crsCodes.contains(item.CrsCode)) {
                // extract configured sections for crs
                final List<SectionListItem> crsSection = new ArrayList<>();
                for (int i = configuredCrs.size() - 1; i >= 0; i--) {
                    SectionListItem section = configuredCrs.get(i);
                    if (item.CrsCode.equals(section.CrsCode)) {
                        crsSection.add(section);
                    }
                }
                // sort crs
                Collections.sort(crsSection, (o1, o2) -> o1.SecNo - o2.SecNo);
                // new crs with only configured sections
                Crs crs = new Crs(item, crsSection);
                // Starts expanded so CrsViewHolder.bind draws the arrow in the expanded position
                // with no animation.
                crs.expanded = true;
                crsList.add(crs);
            }
        }
        return crsList;
    }

    @Override
    public void onPostCall(List<Crs> crsList) {
        OfflineFilesFragment fragment = refFragment.get();
        // The result is dropped if the task was cancelled or the fragment was collected;
        // super.onPostCall still runs.
        if (!isCancelled() && fragment != null) {
            fragment.refreshCompleteDelayed(crsList, checkable);
        }
        super.onPostCall(crsList);
    }
}
