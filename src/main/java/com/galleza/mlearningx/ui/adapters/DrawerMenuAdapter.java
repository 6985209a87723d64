/*
 * Feeds drawer menu rows to a ListView. setItems copies the given entries into the adapter's own
 * list. getView inflates a row when nothing is recycled, styles its title through ViewDimension,
 * shows the icon when the item asks for it, and greys out the title of disabled items. isEnabled
 * uses the same enabled flag, so disabled rows do not accept clicks.
 */
package com.galleza.mlearningx.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.DrawerItem;
import com.galleza.mlearningx.utils.ViewDimension;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuAdapter extends BaseAdapter {

    /**
     * setItems refills this list without notifying the ListView, so callers call
     * notifyDataSetChanged afterwards for the new rows to appear.
     */
    private final ArrayList<DrawerItem> items = new ArrayList<>();
    private final LayoutInflater lf;

    private final int currentScreen;

    public DrawerMenuAdapter(Context context, int currentScreen) {
        this.lf = LayoutInflater.from(context);
        this.currentScreen = currentScreen;
    }

    public void setItems(List<DrawerItem> items) {
        this.items.clear();
        this.items.addAll(items);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewDimension viewDimension = ViewDimension.i();

        if (convertView == null) {
            convertView = lf.inflate(R.layout.drawer_item, parent, false);
            // The row height is set only when a row is inflated, and recycled rows keep it from
            // that first pass.
            ViewDimension.setHeight(convertView, ViewDimension.SIZE_LIST_ITEM_HEIGHT);
        }

        DrawerItem item = items.get(position);

        TextView title = convertView.findViewById(R.id.title);
        ViewDimension.setTextStyle(title, ViewDimension.SIZE_CONTENT_TITLE);

        // The title gets 50 scaled pixels of padding on both sides and none above or below,
        // recomputed on every bind.
        title.setPadding(viewDimension.getScaledPxInt(50), 0, viewDimension.getScaledPxInt(50), 0);
        title.setText(item.title);

        convertView.findViewById(R.id.icon).setVisibility(item.icon ? View.VISIBLE : View.GONE);

        // Both branches use the same background, so only the title color depends on the enabled
        // flag.
        if (!item.enabled) {
            convertView.setBackgroundResource(R.drawable.drawer_selector);
            title.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.gray_meta_title));
        } else {
            convertView.setBackgroundResource(R.drawable.drawer_selector);
            title.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.drawer_item_title));
        }
        // The item's id is stored as a string tag (id 3 becomes "3") so click handlers can read it
        // back from the row view.
        convertView.setTag(String.valueOf(item.id));
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).enabled;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the list position, not DrawerItem.id; the id is reachable only through the
        // tag.
        return position;
    }
}
