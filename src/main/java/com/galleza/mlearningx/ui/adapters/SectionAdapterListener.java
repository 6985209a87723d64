/*
 * Receives the user actions that the section list reports: downloading or opening section files,
 * and, for a given lecture and section, a sub-note click, the play, pause, continue, stop and
 * stream buttons, and the enqueue toggle.
 */
package com.galleza.mlearningx.ui.adapters;

import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionFile;
import com.galleza.mlearningx.data.SectionListItem;

import java.util.List;

public interface SectionAdapterListener {

    /**
     * The files arrive together in a single call, so the implementer can handle them as one batch.
     */
    void onDocumentItemsDownload(List<SectionFile> items);

    void onDocumentItemOpen(SectionFile item);

    void onSubNoteItemClicked(LectureListItem lecture, SectionListItem section);

    void onPlayClicked(LectureListItem lecture, SectionListItem section);

    void onPauseClicked(LectureListItem lecture, SectionListItem section);

    void onContinueClicked(LectureListItem lecture, SectionListItem section);

    void onStopClicked(LectureListItem lecture, SectionListItem section);

    void onStreamClicked(LectureListItem lecture, SectionListItem section);

    void onEnqueueClicked(LectureListItem lecture, SectionListItem section, boolean add);
}
