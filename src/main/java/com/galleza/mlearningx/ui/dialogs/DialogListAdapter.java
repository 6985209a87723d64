/*
 * Backs a list inside a dialog with text rows and optional check boxes, holding the texts and a
 * parallel list of check flags of the same length. setItems resets both lists with every item
 * unchecked. setItemChecked marks rows and turns on the check box column, which stays hidden until
 * then. getView builds or reuses a row and binds it from both lists.
 */
package com.galleza.mlearningx.ui.dialogs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.utils.ViewDimension;

import java.util.ArrayList;

public class DialogListAdapter extends BaseAdapter {

    final LayoutInflater lf;
    final int ItemHeight;
    private boolean checkAble = false;
    private boolean multiCheckable = false;
    private final ArrayList<Boolean> selectedItems = new ArrayList<>();
    private final ArrayList<CharSequence> items = new ArrayList<>();


    DialogListAdapter(Activity context) {
        lf = LayoutInflater.from(context);
        ViewDimension vd = ViewDimension.i();
        ItemHeight = vd.getScaledPxInt(92);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    private void initContentView(int position, View view) {
        // The tag is the row's holder, set by the base holder's constructor when the row was
        // inflated.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.Title.setText(this.items.get(position));
        holder.DialogItemSelect.setChecked(selectedItems.get(position));
        // Check boxes stay hidden until any setItemChecked call sets checkAble.
        holder.DialogItemSelect.setVisibility(this.checkAble ? View.VISIBLE : View.GONE);
        // Tags the check box with the holder so that a handler on the box can recover the row
        // position.
        holder.setPosition(position);
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        // Recycled rows are reused, and only new rows are inflated.
        if (view == null) {
            ViewHolder holder = new ViewHolder(lf);
            view = holder.convertView;
        }
        initContentView(index, view);
        return view;
    }

    /**
     * Each item starts unchecked, so both lists keep the same length.
     */
    public void setItems(CharSequence[] items) {
        this.items.clear();
        this.selectedItems.clear();
        for (CharSequence item : items) {
            this.items.add(item);
            this.selectedItems.add(false);
        }
    }

    /**
     * Returns the first checked index, or -1 when nothing is checked or the list is empty.
     */
    int getItemChecked() {
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In single mode every flag is rewritten so that only index stays true, e.g. index 2 of four
     * gives false,false,true,false. In multi mode only that flag is set, and an index out of range
     * throws.
     */
    void setItemChecked(int index) {
        if (multiCheckable)
            selectedItems.set(index, true);
        else {
            for (int
                 i = 0; i < selectedItems.size(); i++) {
                selectedItems.set(i, (index == i));
            }
        }
        checkAble = true;
    }

    void setItemChecked(int index, boolean value) {
        if (multiCheckable)
            selectedItems.set(index, true);
        else if (value) {
            // Re-checks only when the row is not already checked; in single mode a false value
            // changes no flags.
            if (!selectedItems.get(index)) {
                setItemChecked(index);
            }
        }
        checkAble = true;
    }

    static class ViewHolder extends com.galleza.mlearningx.ui.adapters.ViewHolder {

        public final TextView Title;
        final CheckBox DialogItemSelect;

        public ViewHolder(LayoutInflater lf) {
            super(lf, R.layout.dialog_list_item);
            ViewDimension vd = ViewDimension.i();
            int ItemHeight = vd.getScaledPxInt(92);

            // The minimum row height and the check box size below come from scaled 92 and 32 pixel
            // values.
            convertView.setMinimumHeight(ItemHeight);

            this.Title = convertView.findViewById(R.id.title);
            ViewDimension.setTextStyle(Title, ViewDimension.SIZE_CONTENT_TEXT);

            this.DialogItemSelect = convertView.findViewById(R.id.DialogItemSelect);
            int size = vd.getScaledPxInt(32);
            ViewGroup.LayoutParams params = DialogItemSelect.getLayoutParams();
            params.height = size;
            params.width = size;
        }

        public void setPosition(int position) {
            this.position = position;
            this.DialogItemSelect.setTag(this);
        }
    }

}
