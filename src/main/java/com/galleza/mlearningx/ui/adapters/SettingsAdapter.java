/*
 * Shows one page of settings at a time. allItems holds, per mode index, a title resource id and
 * that page's SettingsItem list, chosen by login state. setMode copies one page into currentItems,
 * which the RecyclerView methods and getItemById read. Each holder keeps the item and callback
 * from its last bind and reports taps with its adapter position.
 */
package com.galleza.mlearningx.ui.adapters;

import android.annotation.SuppressLint;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.SettingsItem;
import com.galleza.mlearningx.utils.ViewDimension;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

   /**
    * Indexed by mode: first is the page title id returned by getTitle, and second holds the items
    * that setMode copies.
    */
   private final List<Pair<Integer, List<SettingsItem<?>>>> allItems;

   /**
    * Empty until setMode runs, so the list shows no rows before that even though currentMode
    * starts at 0.
    */
   private List<SettingsItem<?>> currentItems = new ArrayList<>();

   private int currentMode = 0;

   protected Callback callback;


   public void setCallback(Callback callback) {
      this.callback = callback;
   }

   public SettingsAdapter(boolean isLoggedIn) {
      allItems = SettingsItem.getItems(isLoggedIn);

   }

   public int getTitle() {
      return allItems.get(currentMode).first;
   }

   public int getMode() {
      return currentMode;
   }

   public void setMode(int mode) {
      // mode must be a valid index into allItems. The items are copied, not referenced, and
      // nothing is notified here, so the caller has to refresh the RecyclerView after switching.
      currentItems.clear();
      currentItems.addAll(allItems.get(mode).second);
      currentMode = mode;
   }

   @NonNull
   @Override
   public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());

      @SuppressLint("InflateParams")
      final View view = inflater.inflate(R.layout.settings_item, parent, false);
      return new ViewHolder(view);
   }

   @Override
   public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
      // The callback is handed over at bind time, so a setCallback made after rows are bound
      // reaches only rows bound later.
      holder.bind(currentItems.get(position), callback);
   }

   @Override
   public int getItemCount() {
      return currentItems.size();
   }

   /**
    * Linear search of the current page only. Returns the first item with that id, or null if none
    * matches.
    */
   public SettingsItem<?> getItemById(int id) {
      for (int i=0; i<currentItems.size(); i++) {
         SettingsItem<?> item = currentItems.get(i);
         if (item.id == id) return item;
      }
      return null;
   }

   public interface Callback {
      void onItemSelected(int position, SettingsItem<?> item);
   }


   static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      private final TextView titleView;
      private final TextView descriptionView;
      private final ImageView arrowView;
      private SettingsItem<?> item;
      private Callback callback;


      void bind(SettingsItem<?> item, Callback callback) {
         this.item = item;
         this.callback = callback;

         titleView.setText(item.title);
         String desc = item.getDescription();
         // getDescription must not return null here. With a description, the title sits at the
         // bottom above it. Without one, the description is hidden and the title is centered.
         if (desc.length() > 0) {
            descriptionView.setText(desc);
            descriptionView.setVisibility(View.VISIBLE);
            titleView.setGravity(Gravity.BOTTOM);
         } else {
            descriptionView.setVisibility(View.GONE);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
         }
         // Only VIEW_TYPE_MENU shows the arrow.
         arrowView.setVisibility(item.viewType == SettingsItem.VIEW_TYPE_MENU ? View.VISIBLE : View.GONE);
      }

      ViewHolder(View v) {
         super(v);
         v.setOnClickListener(this);
         final ViewDimension dimension = ViewDimension.i();

         ViewDimension.setHeight(v, ViewDimension.SIZE_LIST_ITEM_HEIGHT);

         // One scaled margin serves as the side margins of the title and description and as the
         // arrow's right padding.
         int marginSize = dimension.getScaledPxInt(30);

         TextView textView = titleView = v.findViewById(R.id.title);
         ViewDimension.setTextStyle(textView, ViewDimension.SIZE_CONTENT_TITLE);
         LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
         params.leftMargin = params.rightMargin = marginSize;
         textView = descriptionView = v.findViewById(R.id.description);
         ViewDimension.setTextStyle(textView, ViewDimension.SIZE_CONTENT_DESCRIPTION);
         params = (LinearLayout.LayoutParams) textView.getLayoutParams();
         params.leftMargin = params.rightMargin = marginSize;
         ImageView imageView = arrowView = v.findViewById(R.id.arrow_view);
         ViewDimension.setSize(imageView, 26, 42);
         imageView.setPadding(0, 0, marginSize, 0);
      }

      @Override
      public void onClick(View v) {
         int position = getAdapterPosition();
         // Skips taps while the holder has no adapter position (-1), and taps made before any
         // callback was set.
         if (position>=0 && callback !=null) {
            callback.onItemSelected(position, item);
         }
      }
   }
}
