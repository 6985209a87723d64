/*
 * Deletes the stored lecture data of a set of sections through CrsListUpdater, then refreshes
 * OfflineFilesFragment and shows a success or failure toast. The fragment is held weakly, so a
 * task that finishes after the fragment is gone skips the refresh and the toast.
 */
package com.galleza.mlearningx.ui.fragments;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.data.parsers.CrsListUpdater;
import com.galleza.mlearningx.tasks.BaseTask;
import com.galleza.mlearningx.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class AsyncDeleter extends BaseTask<Boolean> {
    private final List<SectionListItem> sectionList;
    private final WeakReference<OfflineFilesFragment> refFragment;

    AsyncDeleter(OfflineFilesFragment fragment, List<SectionListItem> sectionList) {
        // The list is copied because call() removes entries from it, and the caller's list must
        // not change.
        this.sectionList = new ArrayList<>(sectionList);
        this.refFragment = new WeakReference<>(fragment);
    }

    @Override
    public Boolean call() {
        // Walking backwards lets remove(i) run without shifting entries that have not been visited
        // yet.
        for (int i = sectionList.size() - 1; i >= 0; i--) {
            SectionListItem sectionListItem = sectionList.get(i);
            // Once cancelled, the rest of the entries are passed over and nothing more is deleted.
            // A failed delete stays in the list, so the list does not end up empty.
            if (isCancelled() || !CrsListUpdater.deleteLocalLecture(sectionListItem)) {
                continue;
            }
            sectionList.remove(i);
        }
        // False when cancelled, even if some sections were already deleted, or when any section
        // could not be deleted.
        return !isCancelled() && sectionList.isEmpty();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        OfflineFilesFragment fragment = refFragment.get();
        if (fragment != null) {
            fragment.refresh(true, true);
            ToastUtils.showToast(fragment.getContext(), R.string.msg_delete_failed);
        }
    }

    @Override
    public void onPostCall(Boolean result) {
        OfflineFilesFragment fragment = refFragment.get();
        if (fragment != null) {
            fragment.refresh(true, true);
            ToastUtils.showToast(fragment.getContext(), result ? R.string.msg_delete_success : R.string.msg_delete_failed);
        }
        super.onPostCall(result);
    }
}
