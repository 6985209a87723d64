/*
 * Shows the settings entries through a SettingsListAdapter and passes each selection on to the
 * hosting activity. The activity must implement OnItemSelectedListener, which onAttach enforces
 * with a cast. The last selected position is kept in mCurrentPosition, saved with the instance
 * state, and restored either from saved state or, on first creation, from the activity's intent
 * extras under the same key; -1 means no selection.
 */
package com.galleza.mlearningx.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.ui.adapters.DividerItemDecoration;
import com.galleza.mlearningx.ui.adapters.SettingsListAdapter;

/**
 * The settings list fragment.
 */
public class SettingsListFragment extends Fragment implements SettingsListAdapter.Callback {
    @SuppressWarnings("WeakerAccess")
    OnItemSelectedListener mCallback;
    @SuppressWarnings("WeakerAccess")
    SettingsListAdapter mAdapter;
    @SuppressWarnings("WeakerAccess")
    int mCurrentPosition = -1;
    /**
     * Arguments
     */
    static final String ARG_POSITION = "position";


    @Override
    public void onItemSelected(int position, int id) {
        // The position is recorded before the activity is told, so a save triggered during the
        // callback already sees it.
        mCurrentPosition = position;
        this.mCallback.onItemSelected(position);
    }

    @SuppressWarnings("RedundantSuppression")
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Set the activity to listen for item selections
            this.mCallback = (OnItemSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the current selection
        if (mCurrentPosition > -1) {
            outState.putInt(ARG_POSITION, mCurrentPosition);
        }
    }

    private void initState(Bundle savedInstanceState) {
        // A null Bundle, such as an intent without extras, leaves the current position unchanged.
        if (savedInstanceState != null) {
            // Restore last selected position
            mCurrentPosition = savedInstanceState.getInt(ARG_POSITION, -1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made once per fragment instance and reused when the view is recreated.
        mAdapter = new SettingsListAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state is preferred; only a fresh creation reads the starting position from the
        // launching intent.
        if (savedInstanceState != null) {
            // Restore last state
            initState(savedInstanceState);
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                initState(activity.getIntent().getExtras());
            }
        }

        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        RecyclerView recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.section_list_divider));
        return view;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }
}
