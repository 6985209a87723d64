/*
 * Shows the download queue as rows and turns download events and row taps into list updates and
 * listener calls. Taps from each SimpleViewHolder go to one adapter-level callback. That callback
 * maps the position, reads the row's current downloadStatus and calls SectionAdapterListener.
 * notifyStatus and notifyProgress write status, fileId and progress into the SectionListItem
 * objects. They then post a reusable Runnable on the given parent view, so the RecyclerView
 * notification runs on the UI thread. onBind reads those fields, and the video queue's downloading
 * state, to pick the texts, icons and visibilities.
 */
package com.galleza.mlearningx.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.services.DownloadQueueStatus;
import com.galleza.mlearningx.utils.AnimationUtils;
import com.galleza.mlearningx.utils.HtmlUtils;
import com.galleza.mlearningx.utils.ViewDimension;

import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

/**
 * Adapter for download queue rows. Positions from clicks are sectioned positions of the
 * LectureViewAdapter, so setHeaderAdapter must be called before any click. Its own notifications
 * carry base positions, which the LectureViewAdapter maps to the rows it shows.
 */
public class SectionViewAdapter extends RecyclerView.Adapter<SectionViewAdapter.SimpleViewHolder> {

   /**
    * One instance serves every holder. Both handlers map the clicked position first and then
    * bounds-check the mapped value. A click whose mapped position is negative or past the end of
    * sectionListItems does nothing.
    */
   private final SimpleViewHolder.Callback callback = new SimpleViewHolder.Callback() {

      // Row click. QUEUED, PAUSED and PROCESSING stop the download, COMPLETE plays the finished
      // video, and every other status enqueues with false.
      @Override
      public void onEnqueueDequeClicked(int position) {
         //부화면에서 클릭된 항목의 주화면에서의 position
         position = headerAdapter.sectionedPositionToPosition(position);
         if (invalidPosition(position))
            return;

         SectionListItem sectionListItem = sectionListItems.get(position);
         LectureListItem listItem = sectionListItem.lectureListItem;
         int downloadStatus = sectionListItem.downloadStatus;
         switch (downloadStatus) {
            case DownloadQueueStatus.QUEUED:
            case DownloadQueueStatus.PAUSED:
            case DownloadQueueStatus.PROCESSING:
               //목록에서 삭제하여야 한다.
               mListener.onStopClicked(listItem, sectionListItem);
               break;

            case DownloadQueueStatus.COMPLETE:
               mListener.onPlayClicked(listItem, sectionListItem);
               break;

            default:
               mListener.onEnqueueClicked(listItem, sectionListItem, false);
               break;
         }
      }

      // Switch-button click. STOPPED and FAILED stop; otherwise it pauses only when the queue is
      // downloading and this row is PROCESSING, and continues in every other case.
      @Override
      public void onStartPauseClicked(int position) {
         position = headerAdapter.sectionedPositionToPosition(position);
         if (invalidPosition(position))
            return;

         SectionListItem sectionListItem = sectionListItems.get(position);
         LectureListItem listItem = sectionListItem.lectureListItem;
         int downloadStatus = sectionListItem.downloadStatus;

         // The status is read from the item at click time, not from what the row last showed. A
         // notifyStatus that ran after the last bind therefore already decides the branch.
         switch (downloadStatus) {
            case DownloadQueueStatus.STOPPED:
            case DownloadQueueStatus.FAILED:
               mListener.onStopClicked(listItem, sectionListItem);
               break;

            // Example: a PROCESSING row while the queue is downloading gives onPauseClicked. The
            // same row with the queue idle, or a QUEUED or PAUSED row, gives onContinueClicked.
            default:
               // 다운로드 중인 항목이면 일시정지, 아니면 계속 받기
               if (!App.videoQueue().isDownloading() || sectionListItem.downloadStatus != DownloadQueueStatus.PROCESSING)
                  mListener.onContinueClicked(listItem, sectionListItem);
               else
                  mListener.onPauseClicked(listItem, sectionListItem);
               break;
         }
      }

      // The valid range is 0 to size - 1; with an empty list every position is rejected.
      private boolean invalidPosition(int position) {
         return position < 0 || position >= sectionListItems.size();
      }
   };

   /**
    * Stays null until setHeaderAdapter runs; both click handlers dereference it without a check.
    */
   private LectureViewAdapter headerAdapter;

   /**
    * Both Runnables are created once and reposted on each event instead of allocating a new one
    * per call.
    */
   private final AsyncDataChanged asyncDataChanged = new AsyncDataChanged();

   /**
    * Shared by notifyStatus and notifyProgress. If both post before the UI thread runs it, each
    * run reads the position written last.
    */
   private final AsyncItemChanged asyncItemChanged = new AsyncItemChanged();

   /**
    * Holds the very list passed to the constructor, so the caller and this adapter see the same
    * elements and the same status changes.
    */
   private final ArrayList<SectionListItem> sectionListItems;

   private final SectionAdapterListener mListener;


   public void add(SectionListItem listItem, int position) {
      // -1 means append: with 3 rows the item goes to index 3. Any other value must lie in
      // 0..size, or ArrayList.add throws IndexOutOfBoundsException.
      position = position == -1 ? getItemCount() : position;
      sectionListItems.add(position, listItem);
      notifyItemInserted(position);
   }

   public void remove(int position) {
      // Positions at or past the end are ignored and nothing is notified.
      if (position < getItemCount()) {
         sectionListItems.remove(position);
         notifyItemRemoved(position);
      }
   }

   public void setHeaderAdapter(LectureViewAdapter headerAdapter) {
      this.headerAdapter = headerAdapter;
   }

   public SectionViewAdapter(SectionAdapterListener listener, ArrayList<SectionListItem> items) {
      // A null list is replaced with a new empty one, so getItemCount and the loops below never
      // see null.
      sectionListItems = items == null ? new ArrayList<SectionListItem>() : items;
      mListener = listener;
   }


   @NonNull
   @Override
   public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());

      // attachToRoot is false, so the parent's layout params apply while RecyclerView itself
      // attaches the row.
      @SuppressLint("InflateParams")
      final View view = inflater.inflate(R.layout.download_queue_item, parent, false);
      return new SimpleViewHolder(callback, view);
   }

   @Override
   public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {
      // onBind can change the item it gets: a SUCCESS item is rewritten to COMPLETE while binding.
      holder.onBind(sectionListItems.get(position));
   }

   @Override
   public int getItemCount() {
      return sectionListItems.size();
   }


   /**
    * Takes the reported row key (crsCode, secNo), its fileId and the new status. crsCode must be
    * non-null, since equals is called on it for every row.
    */
   public void notifyStatus(ViewGroup parent, String crsCode, int secNo, int fileId, int status) {

      String tmpCrsCode = "";
      // These defaults are read only in the STOPPED branch below.
      int tmpSecNo = 0;
      // Only for STOPPED, the entry at the head of the video queue is looked up; with an empty
      // queue the defaults stay.
      if (status == DownloadQueueStatus.STOPPED) {
         Pair<String, Integer> pair = App.videoQueue().peek();
         if (pair != null) {
            tmpCrsCode = pair.first;
            if (pair.second != null) tmpSecNo = pair.second;
         }
      }
      // Example: STOPPED is reported for (A, 3) while the queue head is (A, 2). Row A/2, if not
      // PROCESSING, becomes PAUSED. Row A/3 takes the fileId and STOPPED. Every other PAUSED row
      // becomes QUEUED.
      for (int i=0; i<sectionListItems.size(); i++) {
         SectionListItem listItem = sectionListItems.get(i);
         LectureListItem item = listItem.lectureListItem;
         // This check comes first, so the queue-head row gets PAUSED, not the reported status, even
         // when it is also the matched row. A row already PROCESSING is left alone.
         if (status == DownloadQueueStatus.STOPPED &&
            listItem.downloadStatus != DownloadQueueStatus.PROCESSING &&
            tmpCrsCode != null && tmpCrsCode.equals(item.CrsCode) &&
            tmpSecNo == listItem.SecNo) {
            listItem.downloadStatus = DownloadQueueStatus.PAUSED;
         } else if (crsCode.equals(item.CrsCode) && listItem.SecNo == secNo) {
            listItem.fileId = fileId;
            listItem.downloadStatus = status;
            asyncItemChanged.position = i;
         } else if (listItem.downloadStatus == DownloadQueueStatus.PAUSED) {
            listItem.downloadStatus = DownloadQueueStatus.QUEUED;
         }
      }
      // SUCCESS posts a refresh of the matched row; every other status rebuilds all rows.
      if (status == DownloadQueueStatus.SUCCESS) {
         // If no row matched, position still holds the value from an earlier call, and that row is
         // the one refreshed.
         parent.post(asyncItemChanged);
      } else
         parent.post(asyncDataChanged);

   }

   /**
    * Only the first row matching crsCode and secNo is updated; its index is notified, and the
    * LectureViewAdapter maps it to the sectioned position the RecyclerView shows.
    */
   public void notifyProgress(ViewGroup parent, String crsCode, int secNo, int status, int max, int progress) {
      // Only the stored fields change here. The text and percent are computed later in onBind from
      // progressValue and progressMax.
      for (int i=0; i<sectionListItems.size(); i++) {
         SectionListItem listItem = sectionListItems.get(i);
         LectureListItem item = listItem.lectureListItem;
         if (crsCode.equals(item.CrsCode) && listItem.SecNo == secNo) {
            listItem.downloadStatus = status;
            listItem.progressValue = progress;
            listItem.progressMax = max;

            asyncItemChanged.position = i;
            parent.post(asyncItemChanged);
            break;
         }
      }
   }


   /**
    * Row view for one queue entry. The row, action_control and action_close all send to
    * onEnqueueDequeClicked, action_switch sends to onStartPauseClicked, and taps on
    * progress_layout go nowhere.
    */
   static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      private final TextView secNoView;
      private final TextView titleView;
      private final ImageButton actionControl;
      private final View progressLayout;
      private final TextView progressView;
      private final TextView statusView;
      private final ImageButton actionSwitch;
      private final Callback callback;
      private final View sectionTitleLayout;


      private interface Callback {
         void onEnqueueDequeClicked(int position);
         void onStartPauseClicked(int position);
      }

      @Override
      public void onClick(View view) {
         switch (view.getId()) {
            case R.id.action_switch:
               // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while updates are
               // pending. It is passed on as is, and the adapter's mapping and bounds check decide
               // what happens.
               callback.onStartPauseClicked(getAdapterPosition());
               break;
            // progress_layout is clickable with its own listener, so taps on it are consumed
            // there. They never reach the row's listener and start no enqueue or dequeue.
            case R.id.progress_layout:
               Timber.d("Event Consumed...");
               break;
            default:
               callback.onEnqueueDequeClicked(getAdapterPosition());
               break;
         }
      }

      SimpleViewHolder(Callback callback, View view) {
         super(view);
         this.callback = callback;

         // The row itself is clickable, and its taps reach the default branch of onClick.
         view.setOnClickListener(this);

         sectionTitleLayout = view.findViewById(R.id.section_title_layout);

         TextView textView = secNoView = view.findViewById(R.id.sec_no);
         ViewDimension.setTextStyle(textView, ViewDimension.SIZE_CONTENT_DESCRIPTION);
         ViewDimension.setSize(textView, 72, ViewGroup.LayoutParams.WRAP_CONTENT);
         ViewDimension.setPadding(textView, 16, 0, 16, 0);

         textView = titleView = view.findViewById(R.id.sec_name);
         ViewDimension.setTextStyle(textView, ViewDimension.SIZE_CONTENT_TEXT);
         ViewDimension.setPadding(textView, 24, 0, 24, 0);

         final ImageButton imageButton = actionControl = view.findViewById(R.id.action_control);
         ViewDimension.setSize(imageButton, ViewDimension.SIZE_BUTTON, ViewDimension.SIZE_BUTTON);
         imageButton.setOnClickListener(this);

         progressLayout = view.findViewById(R.id.progress_layout);
         progressLayout.setOnClickListener(this);

         textView = progressView = view.findViewById(R.id.progress);
         ViewDimension.setTextStyle(textView, ViewDimension.SIZE_CONTENT_DESCRIPTION);

         textView = statusView = view.findViewById(R.id.download_status);
         ViewDimension.setTextStyle(textView, ViewDimension.SIZE_CONTENT_DESCRIPTION);


         final ImageButton switchButton = actionSwitch = view.findViewById(R.id.action_switch);
         ViewDimension.setSize(switchButton, ViewDimension.SIZE_BUTTON_SMALL, ViewDimension.SIZE_BUTTON_SMALL);
         switchButton.setOnClickListener(this);

         // The close button is not kept in a field. Its clicks fall to the default branch of
         // onClick and act like a row tap.
         ImageButton imgButton = view.findViewById(R.id.action_close);
         float fVal = ViewDimension.SIZE_BUTTON - 2;
         ViewDimension.setSize(imgButton, fVal, fVal);
         imgButton.setOnClickListener(this);
      }


      void onBind(SectionListItem sectionListItem) {
         // Holders are recycled, so each bind first resets actionControl's image. Views a branch
         // leaves alone keep what the previous bind set.
         actionControl.setImageResource(R.drawable.download_btn);

         switch (sectionListItem.downloadStatus) {
            case DownloadQueueStatus.QUEUED://다운로드 대기
               actionSwitch.setVisibility(View.GONE);
               progressView.setText("다운로드 대기");
               statusView.setText("대기");
               progressLayout.setVisibility(View.VISIBLE);
               break;
            case DownloadQueueStatus.PAUSED:
               // The queue's downloading state is read at bind time. A PAUSED row therefore
               // changes its look only when it is rebound, as after the full refresh notifyStatus
               // posts.
               if (App.videoQueue().isDownloading()) {//현재 다운로드중인 동영상이 있는지에 따라 표시가 다르다.
                  progressView.setText("다운로드 대기");
                  statusView.setText("대기");
                  actionSwitch.setVisibility(View.GONE);
               } else {
                  progressView.setText("다운로드 일시정지");
                  statusView.setText("정지");
                  actionSwitch.setImageResource(R.drawable.re_download_btn);
                  actionSwitch.setVisibility(View.VISIBLE);
               }
               actionControl.setImageResource(R.drawable.download_btn);
               progressLayout.setVisibility(View.VISIBLE);
               break;
            case DownloadQueueStatus.PROCESSING://다운로드 진행
               // A progressMax of 0 means no size is known yet. The row shows the waiting text,
               // and the division below is skipped.
               boolean indeterminate = sectionListItem.progressMax == 0;
               if (indeterminate) {
                  progressView.setText("다운로드 대기");
                  statusView.setText("대기");
               } else {
                  // Integer math: value 50 of max 200 gives 5000 / 200 = 25, shown as 25%. A value
                  // of 199 of 200 gives 99, since the division truncates.
                  int percent = sectionListItem.progressValue * 100 / sectionListItem.progressMax;
                  progressView.setText(String.format(Locale.KOREAN, "다운로드 진행 중 %d%%", percent));
                  statusView.setText(String.format(Locale.KOREAN, "%d%%", percent));
               }
               actionSwitch.setVisibility(View.VISIBLE);
               // Shows the pause icon while the queue is downloading and the resume icon
               // otherwise, matching the branch onStartPauseClicked takes for a PROCESSING row.
               if (App.videoQueue().isDownloading())
                  actionSwitch.setImageResource(R.drawable.download_pause_btn);
               else
                  actionSwitch.setImageResource(R.drawable.re_download_btn);
               actionControl.setImageResource(R.drawable.download_btn);
               progressLayout.setVisibility(View.VISIBLE);
               break;
            case DownloadQueueStatus.FAILED://다시 받기
               // FAILED is the only branch that sets actionControl visible.
               actionControl.setImageResource(R.drawable.download_btn);
               actionControl.setVisibility(View.VISIBLE);
               progressView.setText("");
               statusView.setText("");
               progressLayout.setVisibility(View.GONE);
               break;
            case DownloadQueueStatus.SUCCESS://다운로드 완료
               // The item is moved to COMPLETE here, so the completion text shows on this bind only;
               // later binds and clicks treat the row as playable.
               sectionListItem.downloadStatus = DownloadQueueStatus.COMPLETE;
               actionControl.setImageResource(R.drawable.video_play_btn);
               progressView.setText("다운로드 완료");
               statusView.setText("완료");
               progressLayout.setVisibility(View.GONE);
               break;
            case DownloadQueueStatus.COMPLETE:
               actionControl.setImageResource(R.drawable.video_play_btn);
               statusView.setText("완료");
               progressLayout.setVisibility(View.GONE);
               break;
            case DownloadQueueStatus.DEFAULT:
            case DownloadQueueStatus.STOPPED:
            case 8:
            default:
               actionControl.setImageResource(R.drawable.download_btn);
               statusView.setText("");
               progressLayout.setVisibility(View.GONE);
               break;
         }

         // The title text is passed through HtmlUtils.fromHtml, and the section number is
         // formatted under the Korean locale.
         titleView.setText(HtmlUtils.fromHtml(sectionListItem.SecName));
         String secNo = String.format(Locale.KOREAN, "%d강", sectionListItem.SecNo);
         secNoView.setText(secNo);
      }

      private void animationCancelCallbacks() {
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            progressLayout.clearAnimation();
         else
            sectionTitleLayout.setAlpha(1.0f);
      }

      private void animateOnComplete() {
         final View v = progressLayout;
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AnimationUtils.fadeIn(progressLayout, 500, new AnimatorListenerAdapter() {
               @Override
               public void onAnimationEnd(Animator animation) {
                  AnimationUtils.fadeOut(progressLayout, 1000, View.GONE);
               }
            });
         } else {
            itemView.post(() -> {
               secNoView.setAlpha(0.1f);
               titleView.setAlpha(0.1f);
               itemView.setPressed(true);

               itemView.postDelayed(() -> {
                  v.setVisibility(View.GONE);
                  itemView.setPressed(false);
                  sectionTitleLayout.setAlpha(1.0f);
               }, 2000);
            });
         }
      }
   }

   /**
    * Full rebind, posted by notifyStatus for every status except SUCCESS.
    */
   private class AsyncDataChanged implements Runnable {

      @Override
      public void run() {
         notifyDataSetChanged();
      }
   }

   /**
    * Single-row refresh, posted by notifyStatus on SUCCESS and by notifyProgress.
    */
   private class AsyncItemChanged implements Runnable {
      /**
       * Holds a base position. It is volatile because the caller writes it and the posted run
       * reads it later on the UI thread.
       */
      volatile int position;

      @Override
      public void run() {
         notifyItemChanged(position);
      }
   }

}
