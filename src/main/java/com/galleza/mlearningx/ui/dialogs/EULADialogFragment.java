/*
 * Hosts a non-cancelable license dialog in a fragment and forwards the choice. Accepting notifies
 * the host activity when it is a SplashActivity and then dismisses; declining dismisses and
 * finishes the host. The listener is bound in onAttach and cleared in onDetach, which also
 * dismisses a dialog that is still showing.
 */
package com.galleza.mlearningx.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galleza.mlearningx.ui.SplashActivity;

public class EULADialogFragment extends DialogFragment {

    public interface OnEULADialogFragmentListener {
        void onEULAAcceptClicked(EULADialogFragment df);
    }

    private EulaAlertDialog dialog;
    private OnEULADialogFragmentListener mAcceptListener;

    public EULADialogFragment() {
    }

    public static EULADialogFragment newInstance() {
        return new EULADialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity act = getActivity();
        dialog = new EulaAlertDialog(act);
        dialog.setCancelable(false);
        // Both the dialog and the fragment are made non-cancelable, so back or an outside touch
        // cannot close it without a choice.
        setCancelable(false);

        setEvents();
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the splash activity receives the accept callback
        if (context instanceof SplashActivity) {
            // The cast throws ClassCastException if the splash activity does not implement the
            // listener.
            mAcceptListener = (OnEULADialogFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAcceptListener = null;
        if (dialog.isShowing()) {
            dismiss();
        }
    }

    private void setEvents() {
        dialog.setEulaYesClickedListener((dialog, which) -> {
            // With no listener bound, accepting only dismisses.
            if (mAcceptListener != null) {
                mAcceptListener.onEULAAcceptClicked(EULADialogFragment.this);
            }
            dismiss();
        });

        dialog.setEulaNoClickedListener((dialog, which) -> {
            dismiss();
            // getActivity can be null once the fragment is detached, so it is checked before
            // finishing.
            Activity ac = getActivity();
            if (ac != null) {
                ac.finish();
            }
        });


    }
}
