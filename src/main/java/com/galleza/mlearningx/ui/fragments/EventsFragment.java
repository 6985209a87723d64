/*
 * Lists events in a retained fragment, so the event list and its adapter survive configuration
 * changes while the view is rebuilt. Events arrive through refreshComplete; the list fills only
 * once, and a progress indicator shows until the first delivery. Tapping an event opens its page
 * URL with IntentUtils.launchWeb.
 */
package com.galleza.mlearningx.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.Event;
import com.galleza.mlearningx.ui.adapters.DividerItemDecoration;
import com.galleza.mlearningx.ui.adapters.EventListAdapter;
import com.galleza.mlearningx.utils.IntentUtils;
import com.galleza.views.EmptyRecyclerView;
import com.galleza.views.ProgressView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class EventsFragment extends Fragment implements EventListAdapter.Callback, UiRefreshEvents<List<Event>> {
    private ProgressView progress;
    private EmptyRecyclerView recyclerView;
    private EventListAdapter adapter;
    /**
     * The adapter wraps this same list object, so the list is filled in place and never
     * reassigned.
     */
    private List<Event> eventList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // With the instance retained, onCreate and the adapter setup run once, not on each
        // configuration change.
        super.setRetainInstance(true);
        adapter = new EventListAdapter(eventList);
        adapter.setCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.events_fragment, container, false);

        progress = v.findViewById(R.id.progress);
        // The indicator shows only while the list is empty, so a view rebuilt after data has
        // arrived shows none.
        if (eventList.size() <= 0) {
            showProgress();
        }

        // empty text view
        TextView empty = v.findViewById(android.R.id.empty);

        // recycler view
        recyclerView = v.findViewById(android.R.id.list);
        recyclerView.setEmptyView(empty);

        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.section_list_divider));
        recyclerView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
    }

    @Override
    public void refreshComplete(List<Event> eventList) {
        // Later deliveries are ignored once the list holds events. An empty delivery leaves the
        // list empty, so the next delivery is still taken, and the indicator is hidden either way.
        if (this.eventList.size() <= 0) {
            this.eventList.addAll(eventList);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        hideProgress();
    }

    @Override
    public void onEventOpen(int index, Event item) {
        try {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                IntentUtils.launchWeb(activity, Uri.parse(item.pageUrl));
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private void showProgress() {
        if (progress != null) {
            progress.setRefreshing(true);
        }
    }

    private void hideProgress() {
        if (progress != null) {
            progress.setRefreshing(false);
        }
    }

    /**
     * Creates a new fragment with an empty arguments bundle.
     */
    public static Fragment i() {
        Bundle args = new Bundle();
        EventsFragment fragment = new EventsFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
