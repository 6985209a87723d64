package com.galleza.mlearningx.ui.adapters;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.LayoutRes;

/**
 * Holder bound to one row view. The constructor stores the holder as the view's tag so it can be
 * recovered from a recycled view.
 */
public class ViewHolder {

    public final View convertView;
    public int position;

    public ViewHolder(LayoutInflater lf, @LayoutRes int resId) {
        // Inflated with no parent, so layout params from the layout root are not applied.
        this(lf.inflate(resId, null));
    }

    public ViewHolder(View convertView) {
        this.convertView = convertView;
        this.convertView.setTag(this);
    }

    public <T extends View> T findViewById(int viewId) {
        return convertView.findViewById(viewId);
    }

    /**
     * Helper for findViewById with cached
     *
     * @param view   The view that created a holder
     * @param viewId The id of the target
     * @return The view for the given id
     */
    public static <T extends View> T get(View view, int viewId) {
        // The view's tag is used as the cache, so this only works on views whose tag is null or a
        // SparseArray. An id not found is cached as null and searched again next time.
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(viewId);
        if (childView == null) {
            childView = view.findViewById(viewId);
            viewHolder.put(viewId, childView);
        }
        return (T) childView;
    }
}
