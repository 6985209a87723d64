/*
 * Lists the settings page titles as string resource ids taken from SettingsItem.getSettingTitles.
 * A tap goes from the holder's onClick, with its adapter position, to the adapter's lambda. The
 * lambda looks up the title id at that position and hands both to the Callback given to the
 * constructor.
 */
package com.galleza.mlearningx.ui.adapters;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.SettingsItem;
import com.galleza.mlearningx.utils.ViewDimension;

import java.util.List;

public class SettingsListAdapter extends RecyclerView.Adapter<SettingsListAdapter.ViewHolder> {

   private Callback mCallback;

   private List<Integer> mItems = SettingsItem.getSettingTitles();

   /**
    * mCallback is used without a null check, so the constructor must receive a non-null Callback.
    */
   private ViewHolder.Callback callback = position -> {
      int title = mItems.get(position);
      mCallback.onItemSelected(position, title);
   };

   public interface Callback {
      void onItemSelected(int position, int title);
   }

   public SettingsListAdapter(Callback callback) {
      mCallback = callback;
   }

   @NonNull
   @Override
   public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());

      @SuppressLint("InflateParams")
      final View view = inflater.inflate(R.layout.settings_item, parent, false);
      return new ViewHolder(callback, view);
   }

   @Override
   public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
      int title = mItems.get(position);
      // setText(int) treats the value as a string resource id.
      holder.titleView.setText(title);
   }

   @Override
   public int getItemCount() {
      return mItems.size();
   }

   static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      private final TextView titleView;
      private final Callback callback;

      private interface Callback {
         void onItemClicked(int position);
      }

      ViewHolder(Callback callback, View v) {
         super(v);
         v.setOnClickListener(this);
         this.callback = callback;

         final ViewDimension dimension = ViewDimension.i();
         ViewDimension.setHeight(v, ViewDimension.SIZE_LIST_ITEM_HEIGHT);

         TextView textView = titleView = v.findViewById(R.id.title);
         ViewDimension.setTextStyle(textView, ViewDimension.SIZE_CONTENT_TITLE);
         textView.setGravity(Gravity.CENTER_VERTICAL);

         textView.setGravity(Gravity.CENTER_VERTICAL);
         int marginLR = dimension.getScaledPxInt(30);
         LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
         layoutParams.leftMargin = layoutParams.rightMargin = marginLR;
         // settings_item is the same layout SettingsAdapter uses. Only the title is shown here, so
         // the description and arrow are hidden once per holder.
         v.findViewById(R.id.description).setVisibility(View.GONE);
         v.findViewById(R.id.arrow_view).setVisibility(View.GONE);

      }

      @Override
      public void onClick(View v) {
         int position = getAdapterPosition();
         // The raw adapter position is passed on as is, including -1 when the holder has none.
         callback.onItemClicked(position);
      }
   }
}
