/*
 * Wraps a SectionViewAdapter and adds header rows to its list, one before each base position given
 * to setSections. Rows on screen use sectioned positions, which count the headers; the base
 * adapter uses plain positions. positionToSectionedPosition and sectionedPositionToPosition
 * convert between the two. Headers have view type 0 and base types are moved up by one. A data
 * observer on the base adapter forwards its changes with converted positions and shows nothing at
 * all while the base adapter is empty.
 */
package com.galleza.mlearningx.ui.adapters;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.utils.HtmlUtils;
import com.galleza.mlearningx.utils.StringUtils;
import com.galleza.mlearningx.utils.ViewDimension;
import com.squareup.picasso.Picasso;

import java.util.Arrays;

import timber.log.Timber;

/**
 * The {@link RecyclerView.Adapter} used to show a headers in the list sections
 */
public class LectureViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Base view types are returned plus one and reduced by one again in onCreateViewHolder, so
     * they can never collide with this header type.
     */
    private static final int SECTION_TYPE = 0;

    /**
     * When false, getItemCount returns 0, so headers are never shown without base rows under them.
     */
    private boolean mValid = true;
    /**
     * The keys are the sectioned positions of the headers; setSections adds them in ascending
     * order, so index order matches list order.
     */
    private final SparseArray<Section> mSections = new SparseArray<>();

    private final Picasso picasso = Picasso.with(App.i());

    private final SectionViewAdapter mBaseAdapter;

    public LectureViewAdapter(SectionViewAdapter baseAdapter) {
        picasso.setIndicatorsEnabled(false);
        mBaseAdapter = baseAdapter;
        // Every base change has to go through this observer, because the RecyclerView watches only
        // this adapter, not the base one.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                // Base positions are mapped to the rows shown; a header inside the range is skipped.
                for (int i = positionStart; i < positionStart + itemCount; i++) {
                    notifyItemChanged(positionToSectionedPosition(i));
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                // Only the start position is converted; the stored header positions are left as
                // they are until setSections runs again.
                notifyItemRangeInserted(positionToSectionedPosition(positionStart), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyItemRangeRemoved(positionToSectionedPosition(positionStart), itemCount);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_queue_header, parent, false);
            return new HeaderViewHolder(view, picasso);
        } else {
            // Subtracting one undoes the shift made in getItemViewType before the base adapter
            // sees the type.
            return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((HeaderViewHolder) holder).bind(mSections.get(position).lectureListItem);
        } else {
            // The cast means base holders must be SectionViewAdapter.SimpleViewHolder, and the
            // position is converted back to base numbering.
            mBaseAdapter.onBindViewHolder((SectionViewAdapter.SimpleViewHolder) holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    /**
     * Sets the section items to be displayed
     *
     * @param sections The section items to be shown.
     */
    public void setSections(Section[] sections) {
        mSections.clear();

        // Sorting by base position, which also reorders the caller's array, makes the running
        // offset below count only the headers that come earlier.
        Arrays.sort(sections, (section1, section2) ->
                Integer.compare(section1.firstPosition, section2.firstPosition));

        // Example: sections at base 0 and 3 get sectioned positions 0 and 4, giving rows H, b0,
        // b1, b2, H, b3 and so on.
        int offset = 0;
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    /**
     * Counts the headers whose base position is not after the given one and adds that count.
     * Example: with sections at base 0 and 3, base 3 gets offset 2 and becomes row 5.
     */
    int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }

        return position + offset;
    }

    /**
     * Subtracts the number of headers at or before the given row, and a header row maps to
     * NO_POSITION. Example: with headers at 0 and 4, row 5 becomes base 3. Any exception is logged
     * and also ends in NO_POSITION.
     */
    int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;
        try {
            for (int i = 0; i < mSections.size(); i++) {
                if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                    break;
                }
                --offset;
            }
        } catch (Exception e) {
            Timber.e(e);
            return RecyclerView.NO_POSITION;
        }
        return sectionedPosition + offset;
    }

    private boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index (the second header gets
        // MAX_VALUE - 1), so base ids must stay below that range to remain distinct.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        // Example: 10 base rows and 2 sections give 12 rows, and 0 rows while the base adapter is
        // empty.
        return (mValid ? mBaseAdapter.getItemCount() + mSections.size() : 0);
    }

    /**
     * A header row: firstPosition is the base position it sits before, and sectionedPosition is
     * filled in by setSections.
     */
    public static class Section {

        int firstPosition;
        int sectionedPosition;
        LectureListItem lectureListItem;

        public Section(int firstPosition, LectureListItem lectureListItem) {
            this.firstPosition = firstPosition;
            this.lectureListItem = lectureListItem;
        }

        public CharSequence getTitle() {
            return lectureListItem.CrsName;
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final Picasso picasso;
        private final ImageView professorView;
        private final TextView titleView;

        HeaderViewHolder(View itemView, Picasso picasso) {
            super(itemView);
            this.picasso = picasso;
            professorView = itemView.findViewById(R.id.prof_image);
            // Size and padding are applied once when the holder is created, and recycled headers
            // keep them.
            ViewDimension.setSize(professorView, 184, ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewDimension.setPadding(professorView, 32, 0, 32, 0);

            titleView = itemView.findViewById(R.id.lecture_title);
            ViewDimension.setTextStyle(titleView, ViewDimension.SIZE_CONTENT_TITLE);

            ViewDimension.setPadding(titleView, 4, 0, 4, 0);
            ViewDimension.setTextStyle(titleView, ViewDimension.SIZE_CONTENT_TITLE);
        }

        void bind(LectureListItem lectureListItem) {
            // The placeholder is set first so a recycled header does not show the previous
            // professor image while the new one loads.
            professorView.setImageResource(R.drawable.prof_noimg);

            if (StringUtils.isNullOrWhitespace(lectureListItem.oldProfImageUrl)) {
                picasso.load(R.drawable.prof_noimg)
                        .into(professorView);
            } else {
                picasso.load(lectureListItem.oldProfImageUrl)
                        .error(R.drawable.prof_noimg)
                        .into(professorView);
            }
            // The course name is treated as HTML, so markup in it is rendered, not shown as text.
            titleView.setText(HtmlUtils.fromHtml(lectureListItem.CrsName));
        }
    }
}
