/*
 * Shows one section row with a numbered label, an HTML-formatted name and either a checkbox
 * (selection mode) or a play button. The checkbox, the play button and the row itself all end in
 * the library's onClick with itemView as the view. A row click toggles the checkbox only while the
 * box is visible. bind chooses which of the two controls is visible from the adapter's mode flag.
 */
package com.galleza.mlearningx.ui.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.utils.HtmlUtils;
import com.galleza.mlearningx.utils.ViewDimension;
import com.thoughtbot.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;

import java.util.Locale;

/**
 * Section view holder
 */
class SecViewHolder extends CheckableChildViewHolder implements View.OnClickListener {
    private final TextView secNoView;
    private final TextView secNameView;
    private final CheckBox checkbox;
    private final ImageButton playButton;

    public SecViewHolder(View itemView) {
        super(itemView);
        secNoView = itemView.findViewById(R.id.sec_no);
        ViewDimension.setTextStyle(secNoView, ViewDimension.SIZE_CONTENT_DESCRIPTION);
        // Gives the number label a fixed width so that section names line up from row to row.
        ViewDimension.setSize(secNoView, 72.0F, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewDimension.setPadding(secNoView, 16, 0, 16, 0);
        secNameView = itemView.findViewById(R.id.sec_name);
        ViewDimension.setTextStyle(secNameView, ViewDimension.SIZE_CONTENT_TEXT);
        ViewDimension.setPadding(secNameView, 24, 0, 24, 0);
        checkbox = itemView.findViewById(R.id.checkbox);
        // A CheckBox already toggles itself on click, so this goes straight to the library's
        // onClick and skips this class's override, which would toggle the box a second time.
        checkbox.setOnClickListener(view -> SecViewHolder.super.onClick(itemView));
        playButton = itemView.findViewById(R.id.action_control);
        ViewDimension.setSize(playButton, ViewDimension.SIZE_BUTTON, ViewDimension.SIZE_BUTTON);
        // The play button likewise skips the override, so a tap reports the click without toggling
        // the hidden checkbox.
        playButton.setOnClickListener(view -> SecViewHolder.super.onClick(itemView));
    }

    @Override
    public Checkable getCheckable() {
        // The library reads and sets the check through this box.
        return checkbox;
    }

    @Override
    public void onClick(View view) {
        // A hidden checkbox is left alone, so outside selection mode a row tap only reports the
        // click.
        if (checkbox.getVisibility() == View.VISIBLE) checkbox.toggle();
        super.onClick(view);
    }

    public void bind(SectionListItem item, boolean selectionModeEnabled) {
        // The number is formatted under a fixed locale, so SecNo 3 becomes "3강" whatever the
        // device language.
        String name = String.format(Locale.KOREAN, "%d강", item.SecNo);
        secNoView.setText(name);
        secNameView.setText(HtmlUtils.fromHtml(item.SecName));
        // Exactly one of the two controls is visible: the checkbox in selection mode, the play
        // button otherwise.
        checkbox.setVisibility(selectionModeEnabled ? View.VISIBLE : View.GONE);
        playButton.setVisibility(selectionModeEnabled ? View.GONE : View.VISIBLE);
    }
}
