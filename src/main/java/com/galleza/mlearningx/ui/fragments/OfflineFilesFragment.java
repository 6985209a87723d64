/*
 * Lists downloaded sections grouped under Crs entries; a tap plays a section, and in delete mode
 * the user checks sections and deletes them after a confirm dialog. Each call to refreshComplete
 * replaces the contents of the items list and builds a new adapter from the last saved Bundle, so
 * expansion, checks and mode carry over. onDeleteModeChanged flips adapter.checkable, expands all
 * groups and slides the footer holding select-all and the delete button. The adapter's state
 * Bundle is shared by saving, restoring and mode switches. View fields are nulled in
 * onDestroyView, so posted work checks recyclerView before touching views.
 */
package com.galleza.mlearningx.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.net.downloaders.PlayOfflineTask;
import com.galleza.mlearningx.tasks.BaseTask;
import com.galleza.mlearningx.ui.OfflineFilesActivity;
import com.galleza.mlearningx.ui.dialogs.MyAlertDialog;
import com.galleza.mlearningx.utils.AnimationUtils;
import com.galleza.mlearningx.utils.DialogUtils;
import com.galleza.mlearningx.utils.HtmlUtils;
import com.galleza.views.EmptyRecyclerView;
import com.thoughtbot.expandablecheckrecyclerview.listeners.OnCheckChildClickListener;
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline file listings dealing with playing and deleting the downloaded items
 */
public class OfflineFilesFragment extends Fragment implements OfflineFilesAdapter.StateListener,
        OnCheckChildClickListener, View.OnClickListener
{
    /**
     * State management
     */
    static String STATE_CHECKABLE = "mlx.checkable";
    /**
     * The same list object is passed to every adapter; refreshComplete clears and refills it in
     * place.
     */
    private final List<Crs> items = new ArrayList<>();
    /**
     * Built with the no-argument constructor, so it posts onto the looper of the thread that
     * created the fragment; it defers loader starts and rebinding.
     */
    Handler handler = new Handler();
    private EmptyRecyclerView recyclerView;
    private OfflineFilesAdapter adapter;
    private CheckBox selectAll;
    private View footerDivider;
    private View footerLayout;
    /**
     * Kept so that a new reload can cancel a loader that is still running.
     */
    private AsyncLoader asyncLoaderTask;
    private final EmptyRecyclerView.EmptyVisibilityListener emptyVisibilityListener = isEmpty -> {
        // hide the right control when the list is empty and leave delete mode
        final FragmentActivity activity = getActivity();
        // The instanceof test also covers a fragment with no activity, since getActivity then
        // returns null.
        if (activity instanceof OfflineFilesActivity) {
            final OfflineFilesActivity ofa = (OfflineFilesActivity) activity;
            ofa.setControlRightVisibility(!isEmpty);
            if (isEmpty) {
                onDeleteModeChanged(false);
            }
        }
    };


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The first adapter may start with an empty items list; savedInstanceState carries over
        // expansion and checks after a recreation.
        adapter = new OfflineFilesAdapter(items, this, savedInstanceState);
        adapter.setChildClickListener(this);
        recyclerView.setAdapter(adapter);

        // Toggles between all and none: when every child is checked it clears them all, otherwise
        // it checks every child.
        selectAll.setOnClickListener(view1 -> {
            boolean alreadySelected = adapter.isAllChoicesSet();
            if (alreadySelected) {
                adapter.clearChoices();
            } else {
                adapter.setChoices();
            }
        });

        View selectView = view.findViewById(R.id.select_all_layout);
        // The whole row forwards to the checkbox so that the box toggles itself as well as running
        // its listener.
        selectView.setOnClickListener(view1 -> selectAll.performClick());

        // disable items up front
        footerDivider.setVisibility(View.GONE);
        // The footer stays hidden until delete mode slides it up.
        footerLayout.setVisibility(View.GONE);
        View deleteManyButton = view.findViewById(R.id.delete_many_button);
        deleteManyButton.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // After the adapter writes expansion and checks into outState, that Bundle becomes
        // adapter.state, so a later mode switch updates the same Bundle.
        adapter.onSaveInstanceState(outState);
        adapter.state = outState;
        outState.putBoolean(STATE_CHECKABLE, adapter.checkable);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Called both here and in onActivityCreated; each time a non-null Bundle becomes
        // adapter.state and sets checkable from it.
        restoreAdapter(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreAdapter(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.offline_files_fragment, container, false);
        TextView emptyView = view.findViewById(android.R.id.empty);
        emptyView.setText(HtmlUtils.fromHtml(getString(R.string.offline_files_empty)));

        recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setVisibilityListener(emptyVisibilityListener);

        selectAll = view.findViewById(R.id.select_all_button);
        footerDivider = view.findViewById(R.id.footer_divider);
        footerLayout = view.findViewById(R.id.footer_layout);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.recyclerView = null;
        this.selectAll = null;
        this.footerDivider = null;
        this.footerLayout = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the list with selection mode off, but a saved Bundle can still
        // switch checkable back on inside refreshComplete.
        refresh(true, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete_many_button:
                // we need to confirm file deletion
                MyAlertDialog dialog;
                // The selection is captured before the dialog opens, so the deleter gets these
                // items even if checks change while the dialog is showing.
                List<SectionListItem> selItems = adapter.getSelectedItems();
                if (selItems.size() > 0) {
                    dialog = DialogUtils.initYesNoDialog(getActivity(), getString(R.string.msg_delete_confirm), v -> {
                        AsyncDeleter deleter = new AsyncDeleter(OfflineFilesFragment.this, selItems);
                        deleter.execute();
                    });
                } else {
                    // With nothing checked, an informational dialog asks for at least one
                    // selection instead of a confirmation.
                    dialog = new MyAlertDialog(getActivity());
                    DialogUtils.initAlertDialog(dialog, getString(R.string.lecture_delete_all_select_least_one),
                            R.string.action_close, v -> {
                            }, R.string.action_cancel, null);
                }
                DialogUtils.safeShow(getActivity(), dialog);
                break;
        }
    }

    @Override
    public void onCheckChildCLick(View view, boolean isChecked, CheckedExpandableGroup group, int childPos) {
        // In delete mode a tap only changes the check; only outside it does a tap start playback
        // of the tapped section.
        if (!adapter.checkable) {
            if (group instanceof Crs) {
                final Crs crs = (Crs) group;
                LectureListItem item = crs.lecItem;
                // childPos is used as an index into crs.sections, so that list must follow the
                // group's child order.
                SectionListItem secItem = crs.sections.get(childPos);
                PlayOfflineTask playOfflineTask = new PlayOfflineTask(getActivity(), item, secItem);
                playOfflineTask.download();
            }
        }
    }

    @Override
    public void onCheckedStateChanged(boolean selected) {
        // The adapter can report after the view is destroyed, when selectAll is null.
        if (selectAll != null) {
            selectAll.setChecked(selected);
        }
    }

    public void onDeleteModeChanged(boolean selectMode) {
        // Leaving early when the mode is unchanged keeps the footer animation from running twice.
        if (adapter.checkable == selectMode) {
            return;
        }
        adapter.checkable = selectMode;
        if (selectMode) {
            // Expanding every group makes every child checkbox reachable in delete mode.
            adapter.expandAll();
            AnimationUtils.slideUp(footerLayout, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The view may be gone by the time the slide ends.
                    if (footerDivider != null) footerDivider.setVisibility(View.VISIBLE);
                }
            });
        } else {
            footerDivider.setVisibility(View.GONE);
            AnimationUtils.slideDown(footerLayout);
        }
        // A bundle saved before this change is brought up to date, so the next reload restores
        // this mode and the checks and expansions as they are now.
        if (adapter.state != null) {
            adapter.onSaveInstanceState(adapter.state);
            adapter.state.putBoolean(STATE_CHECKABLE, selectMode);
        }
        // The rebind makes each SecViewHolder swap its checkbox and play button for the new mode.
        this.notifyDataSetChanged();
    }

    public void refresh(boolean reload, boolean selectionModeEnabled) {
        // A reload cancels any running loader and posts a new one; otherwise the current items are
        // shown again without loading.
        if (reload) {
            BaseTask.safeCancel(asyncLoaderTask);
            handler.post(() -> {
                asyncLoaderTask = new AsyncLoader(this, selectionModeEnabled);
                asyncLoaderTask.execute();
            });
        } else {
            refreshCompleteDelayed(items, selectionModeEnabled);
        }
    }

    void refreshCompleteDelayed(List<Crs> items, boolean selectionModeEnabled) {
        // Results that arrive after the view is destroyed are dropped.
        if (recyclerView == null) {
            return;
        }
        handler.post(() -> refreshComplete(items, selectionModeEnabled));
    }

    void refreshComplete(List<Crs> items, boolean selectionModeEnabled) {
        if (recyclerView == null) {
            return;
        }
        this.items.clear();
        this.items.addAll(items);

        // A new adapter is built on every refresh from the last Bundle, so expansion and checks
        // are carried across.
        final Bundle bundle = adapter.state;
        adapter = new OfflineFilesAdapter(this.items, this, bundle);
        // Order matters: checkable is set from the argument, restoreAdapter may overwrite it from
        // the Bundle, then the OR puts back a true argument. A Bundle holding true with an
        // argument of false gives true; a Bundle holding false with an argument of true also gives
        // true.
        adapter.checkable = selectionModeEnabled;
        adapter.setChildClickListener(this);
        restoreAdapter(bundle);
        adapter.checkable |= selectionModeEnabled;
        recyclerView.setAdapter(adapter);
        // A fresh layout manager goes with the new adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // a hack to retain/restore the expansion states
        handler.postDelayed(() -> {
            adapter.notifyDataSetChanged();
        }, 1000L);
    }

    private void restoreAdapter(@Nullable Bundle savedInstanceState) {
        // With a non-null Bundle the adapter adopts it as its state, so later mode switches write
        // into the Bundle that the next refresh restores.
        adapter.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            adapter.state = savedInstanceState;
            adapter.checkable = savedInstanceState.getBoolean(STATE_CHECKABLE);
        }
    }

    void notifyDataSetChanged() {
        // Safe to call before onViewCreated has built the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
