/*
 * Builds its whole layout in code: a title, a list weighted to fill the space left, and a
 * description, with title and description hidden until text is set. setSingleChoiceItems fills the
 * adapter and stores the listener that a list click calls. The click handler first moves the check
 * and refreshes the list, so the listener sees the new choice.
 */
package com.galleza.mlearningx.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.galleza.mlearningx.utils.ViewDimension;

/**
 * Single-choice list dialog: a title, the choices with a check box on the checked one and an
 * optional description under them. Picking a choice checks it and calls the listener, which
 * dismisses the dialog itself.
 */
public class MyListDialog extends Dialog {

    private final TextView titleView;
    private final TextView descriptionView;
    private final DialogListAdapter adapter;
    /**
     * Null until setSingleChoiceItems runs; until then, clicks only move the check.
     */
    private DialogInterface.OnClickListener listener;

    public MyListDialog(Activity context) {
        super(context);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The same scaled padding of 30 is used around both the title and the description.
        int padding = ViewDimension.i().getScaledPxInt(30);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        ViewDimension.setTextStyle(titleView, ViewDimension.SIZE_CONTENT_TITLE);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setVisibility(View.GONE);
        layout.addView(titleView);

        adapter = new DialogListAdapter(context);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        // position is the index into the items array passed to setSingleChoiceItems, and the
        // listener receives that same index.
        list.setOnItemClickListener((parent, view, position, id) -> {
            adapter.setItemChecked(position);
            adapter.notifyDataSetChanged();
            if (listener != null) {
                listener.onClick(this, position);
            }
        });
        // A height of 0 with weight 1 lets the list take whatever height the title and description
        // leave.
        layout.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        descriptionView = new TextView(context);
        ViewDimension.setTextStyle(descriptionView, ViewDimension.SIZE_CONTENT_DESCRIPTION);
        descriptionView.setPadding(padding, padding, padding, padding);
        descriptionView.setVisibility(View.GONE);
        layout.addView(descriptionView);

        setContentView(layout);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // A null or empty title hides the view, so no padded blank line is shown.
        titleView.setVisibility(title != null && title.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * checkedItem is checked at once; -1 leaves every choice unchecked.
     */
    public void setSingleChoiceItems(String[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        this.listener = listener;
        adapter.setItems(items);
        adapter.setItemChecked(checkedItem);
        adapter.notifyDataSetChanged();
    }

    /**
     * Changes one check mark without calling the listener.
     */
    public void setItemChecked(int index, boolean checked) {
        adapter.setItemChecked(index, checked);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the dialog with the description text under the choices.
     */
    public void show(@StringRes int description) {
        // Once made visible, the description stays visible for later plain show() calls.
        descriptionView.setText(description);
        descriptionView.setVisibility(View.VISIBLE);
        show();
    }
}
