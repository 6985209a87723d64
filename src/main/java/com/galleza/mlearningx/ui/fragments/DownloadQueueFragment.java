/*
 * Shows the download queue: sections that are not COMPLETE, grouped under course headers, with
 * live status and progress pushed from DownloadQueueService. onCreateView binds to the service and
 * starts the nested AsyncLoader, which reads lectures and sections from the database and builds a
 * section adapter wrapped by a lecture header adapter; its onPostCall installs them. After the
 * binding connects, the callback is registered and forwards each status and progress event to the
 * section adapter. onDestroyView sets isStopping, drops the view references and unbinds. Play,
 * enqueue, pause, continue and stop clicks become service actions; document, stream and note
 * clicks are ignored.
 */
package com.galleza.mlearningx.ui.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.IDownloadQueueService;
import com.galleza.mlearningx.IDownloadQueueServiceCallback;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionFile;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.data.SectionListItems;
import com.galleza.mlearningx.net.downloaders.PlayOfflineTask;
import com.galleza.mlearningx.services.DownloadQueueService;
import com.galleza.mlearningx.services.DownloadQueueStatus;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.tasks.BaseTask;
import com.galleza.mlearningx.ui.adapters.LectureViewAdapter;
import com.galleza.mlearningx.ui.adapters.SectionAdapterListener;
import com.galleza.mlearningx.ui.adapters.SectionViewAdapter;
import com.galleza.mlearningx.utils.HtmlUtils;
import com.galleza.views.EmptyRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DownloadQueueFragment extends Fragment implements SectionAdapterListener {
    private EmptyRecyclerView recyclerView;
    /**
     * Unlike the section adapter, this is not cleared in onDestroyView, so a re-created view shows
     * it again while the new load runs.
     */
    private LectureViewAdapter lectureViewAdapter;
    /**
     * This is cleared in onDestroyView, so status events are dropped until the next load sets it
     * again.
     */
    private SectionViewAdapter sectionViewAdapter;

    /**
     * Non-null only from a successful connection until unbind or disconnect.
     * bindDownloadQueueService checks it so it does not bind again while a service is held.
     */
    private IDownloadQueueService downloadQueueService;
    /**
     * Set in onDestroyView and cleared in onCreateView. It lets a connection that arrives after
     * the view is gone release itself.
     */
    private boolean isStopping = false;

    private final IDownloadQueueServiceCallback downloadQueueServiceCallback = new IDownloadQueueServiceCallback.Stub() {

        @Override
        public void onStarted(String crsCode, int secNo) {
            // A start is reported as a change to PROCESSING with file id -1.
            onChange(crsCode, secNo, -1, DownloadQueueStatus.PROCESSING);
        }

        @Override
        public void onChange(String crsCode, int secNo, int fileId, int status) {
            // Both checks make events no-ops before the first load finishes and after the view is
            // destroyed. The recycler view is passed so the adapter can reach the row that shows
            // crsCode and secNo.
            if ((recyclerView != null) && (sectionViewAdapter != null)) {
                sectionViewAdapter.notifyStatus(recyclerView, crsCode, secNo, fileId, status);
            }
        }

        @Override
        public void onProgress(String crsCode, int secNo, int progressMax, int progress) {
            if ((recyclerView != null) && (sectionViewAdapter != null)) {
                // Progress is always reported with PROCESSING.
                sectionViewAdapter.notifyProgress(recyclerView, crsCode, secNo, DownloadQueueStatus.PROCESSING, progressMax, progress);
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A connection that arrives after onDestroyView is not stored and gets no callback
            // registered; its binding is released here, as onDestroyView had no service to unbind.
            if (isStopping) {
                App.i().unbindService(this);
                return;
            }
            if (service != null) {
                // If registering below throws, the service stays stored but this fragment gets no
                // status events from it.
                downloadQueueService = IDownloadQueueService.Stub.asInterface(service);
                if (downloadQueueService != null) {
                    try {
                        downloadQueueService.registerCallback(downloadQueueServiceCallback);
                    } catch (RemoteException e) {
                        Timber.e(e);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The unregister call is tried and any RemoteException is only logged. The reference
            // is then cleared either way.
            if (downloadQueueService != null) {
                try {
                    downloadQueueService.unregisterCallback(downloadQueueServiceCallback);
                } catch (RemoteException e) {
                    Timber.e(e);
                }
                downloadQueueService = null;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.isStopping = false;

        // Binding starts before the view is inflated; the connection arrives later through
        // serviceConnection.
        bindDownloadQueueService();

        View v = inflater.inflate(R.layout.download_queue_fragment, container, false);

        Context ctx = v.getContext();

        // empty text view
        TextView empty = v.findViewById(android.R.id.empty);
        empty.setText(HtmlUtils.fromHtml(getString(R.string.download_queue_empty)));

        // recycler view
        recyclerView = v.findViewById(android.R.id.list);
        recyclerView.setEmptyView(empty);

        // Disable the change animation
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Progress arrives often, and change animations would make updated rows flicker. Animators
        // that are not SimpleItemAnimator fall back to a change duration of 0.
        if (animator != null) {
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            } else {
                animator.setChangeDuration(0);
            }
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        // This reuses the adapters from an earlier view, so rows appear at once instead of waiting
        // for the loader.
        if (lectureViewAdapter != null) recyclerView.setAdapter(lectureViewAdapter);

        // Each new view starts a fresh load, so the list reflects the database at that moment.
        new AsyncLoader(this).execute();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.isStopping = true;
        this.recyclerView = null;
        // With this cleared, the callback stops touching adapters that belong to a destroyed view.
        this.sectionViewAdapter = null;
        // This runs after isStopping is set, so a connection still pending at this point will
        // unbind itself in onServiceConnected.
        unbindDownloadQueueService();
    }

    @Override
    public void onDocumentItemsDownload(List<SectionFile> viewers) {
        // skip downloads
    }

    @Override
    public void onDocumentItemOpen(SectionFile viewer) {
        // skip open
    }

    @Override
    public void onStreamClicked(LectureListItem lecItem, SectionListItem secItem) {
        // skip stream
    }

    @Override
    public void onSubNoteItemClicked(LectureListItem lecItem, SectionListItem secItem) {
        // skip notes
    }

    @Override
    public void onPlayClicked(LectureListItem lecItem, SectionListItem secItem) {
        final PlayOfflineTask playOfflineTask = new PlayOfflineTask(getActivity(), lecItem, secItem);
        playOfflineTask.download();
    }

    @Override
    public void onEnqueueClicked(LectureListItem lecItem, SectionListItem secItem, boolean userTriggered) {
        // The service actions take a SectionListItems, so the single clicked section is wrapped in
        // one.
        SectionListItems sectionListItems = new SectionListItems();
        sectionListItems.addSectionListItem(secItem);
        DownloadQueueService.actionEnqueue(getContext(), lecItem, sectionListItems);
    }

    @Override
    public void onPauseClicked(LectureListItem lecItem, SectionListItem secItem) {
        // Pause applies only to a section in PROCESSING.
        if (secItem.downloadStatus == DownloadQueueStatus.PROCESSING) {
            // actionPause carries no section, so the check of this item's status above is the only
            // link to the row that was clicked.
            DownloadQueueService.actionPause(getContext());
        }
    }

    @Override
    public void onContinueClicked(LectureListItem lecItem, SectionListItem secItem) {
        // Continue applies only to a section in PAUSED; queuedByUser() is recorded before the
        // service is told.
        if (secItem.downloadStatus == DownloadQueueStatus.PAUSED) {
            P.downloads().queuedByUser();
            DownloadQueueService.actionContinue(getContext());
        }
    }

    @Override
    public void onStopClicked(LectureListItem lecItem, SectionListItem secItem) {
        SectionListItems sectionListItems = new SectionListItems();
        sectionListItems.addSectionListItem(secItem);
        // Only the clicked section is passed to the service to stop.
        DownloadQueueService.actionStop(getContext(), lecItem, sectionListItems);
    }

    private void bindDownloadQueueService() {
        if (downloadQueueService == null) {
            App.i().bindService(
                    new Intent(App.i(), DownloadQueueService.class),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindDownloadQueueService() {
        if (downloadQueueService != null) {
            // Unbinding does not call onServiceDisconnected, so the callback is unregistered here.
            try {
                downloadQueueService.unregisterCallback(downloadQueueServiceCallback);
            } catch (RemoteException e) {
                Timber.e(e);
            }
            // Unbinding comes after unregistering; the callback is removed while the service
            // reference is still usable.
            App.i().unbindService(serviceConnection);
            downloadQueueService = null;
        }
    }

    /**
     * A static class holding the fragment weakly, so a running load does not keep a destroyed
     * fragment alive.
     */
    private static class AsyncLoader extends BaseTask<Pair<LectureViewAdapter, SectionViewAdapter>> {
        private final WeakReference<DownloadQueueFragment> refFragment;

        AsyncLoader(DownloadQueueFragment fragment) {
            this.refFragment = new WeakReference<>(fragment);
        }

        @Override
        public Pair<LectureViewAdapter, SectionViewAdapter> call() {
            String userName = App.auth().getUserID();
            List<LectureListItem> lectureList = App.db().lectureList().select(userName, "mltests");
            List<SectionListItem> sections = App.db().sectionList().select();

            // group sections by crs
            int maxQueueId = 0;
            // A section is listed under every lecture item whose course code matches it. Sections
            // whose course has no lecture item are left out.
            Map<LectureListItem, List<SectionListItem>> eachLectureToSections = new HashMap<>();
            // Backwards so removing COMPLETE sections does not skip the next entry.
            for (int i = sections.size() - 1; i >= 0; i--) {
                SectionListItem secItem = sections.get(i);
                // skip completed
                if (secItem.downloadStatus == DownloadQueueStatus.COMPLETE) {
                    sections.remove(i);
                    continue;
                }
                // find max queue id
                if ((secItem.downloadStatus < DownloadQueueStatus.FAILED)
                        && (secItem.downloadStatus > DownloadQueueStatus.DEFAULT)) {
                    if (secItem.downloadQueueId > maxQueueId) {
                        maxQueueId = secItem.downloadQueueId;
                    }
                }
                // group by crs
                for (LectureListItem lecItem : lectureList) {
                    if (lecItem.CrsCode.equals(secItem.CrsCode)) {
                        List<SectionListItem> secList = eachLectureToSections.get(lecItem);
                        if (secList == null) {
                            secList = new ArrayList<>();
                            eachLectureToSections.put(lecItem, secList);
                        }
                        secList.add(secItem);
                    }
                }
            }

            // create section items for recycler view
            List<LectureViewAdapter.Section> sectionHeaders = new ArrayList<>();
            ArrayList<SectionListItem> flatSections = new ArrayList<>();

            // offset is the index in flatSections where each course's group begins. Example:
            // course A with 2 sections and course B with 3 gives headers at 0 and 2 in a flat list
            // of 5.
            int offset = 0;
            // HashMap order is unspecified, so the order of courses can differ between loads.
            for (Map.Entry<LectureListItem, List<SectionListItem>> e : eachLectureToSections.entrySet()) {
                LectureListItem lec = e.getKey();
                List<SectionListItem> secLst = e.getValue();
                // Sections within a course follow SectionListItem's natural ordering.
                Collections.sort(secLst);

                sectionHeaders.add(new LectureViewAdapter.Section(offset, lec));

                offset += secLst.size();
                for (SectionListItem secItem : secLst) {
                    // sections with the highest queue id get PAUSED
                    if ((maxQueueId > 0) && (secItem.downloadQueueId == maxQueueId)) {
                        secItem.downloadStatus = DownloadQueueStatus.PAUSED;
                    }
                    // Each row carries its course, so adapter callbacks can pass both the lecture
                    // and the section.
                    secItem.lectureListItem = lec;
                    flatSections.add(secItem);
                }
            }

            DownloadQueueFragment fragment = refFragment.get();
            // The adapters are built here because SectionViewAdapter needs the fragment as its
            // listener. A cancelled task or a gone fragment yields null.
            if (!isCancelled() && (fragment != null)) {
                SectionViewAdapter sectionAdapter = new SectionViewAdapter(fragment, flatSections);

                // main adapter
                LectureViewAdapter.Section[] sectionHeadersArray = new LectureViewAdapter.Section[sectionHeaders.size()];
                LectureViewAdapter lectureAdapter = new LectureViewAdapter(sectionAdapter);
                // The link goes both ways: the lecture adapter wraps the section adapter, and the
                // section adapter knows its header adapter.
                sectionAdapter.setHeaderAdapter(lectureAdapter);
                lectureAdapter.setSections(sectionHeaders.toArray(sectionHeadersArray));

                return new Pair<LectureViewAdapter, SectionViewAdapter>(lectureAdapter, sectionAdapter);
            }
            return null;
        }

        @Override
        public void onPostCall(Pair<LectureViewAdapter, SectionViewAdapter> adapters) {
            DownloadQueueFragment fragment = refFragment.get();
            // If the view is gone, the adapters are still stored, and the next onCreateView picks
            // them up.
            if (!isCancelled() && (adapters != null) && (fragment != null)) {
                fragment.lectureViewAdapter = adapters.first;
                fragment.sectionViewAdapter = adapters.second;
                if (fragment.recyclerView != null) {
                    fragment.recyclerView.setAdapter(adapters.first);
                    fragment.sectionViewAdapter.notifyDataSetChanged();
                }
            }
            super.onPostCall(adapters);
        }
    }
}
