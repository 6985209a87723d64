/*
 * Shows a list of events as banner images in a RecyclerView and reports taps through an optional
 * Callback. One Picasso instance, built on the application context, is shared by every holder for
 * its image loads. At bind time a holder keeps its event and the current callback, and a tap on
 * the row or its wrapper hands back the holder's current adapter position together with that
 * event.
 */
package com.galleza.mlearningx.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.Event;
import com.galleza.mlearningx.utils.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.ViewHolder> {

    /**
     * The list is kept by reference, so changes made through it by the caller need a matching
     * notify call on this adapter.
     */
    protected List<Event> mItems;
    protected Callback callback;
    private final Picasso picasso;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public EventListAdapter(List<Event> itemList) {
        this.mItems = itemList;
        picasso = Picasso.with(App.i());
        picasso.setIndicatorsEnabled(false);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_item, parent, false);
        return new ViewHolder(view, picasso);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Event event = mItems.get(position);
        // The callback is handed over on every bind, so a callback set later reaches only rows
        // that are bound after that.
        holder.bind(event, callback);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public interface Callback {
        void onEventOpen(int position, Event event);
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final Picasso picasso;
        private ImageView bannerView;
        private Callback callback;
        private Event event;

        void bind(Event event, Callback callback) {
            this.event = event;
            this.callback = callback;

            // A blank banner URL shows the placeholder directly; otherwise the placeholder serves
            // only as the error image if the download fails.
            if (StringUtils.isBlank(event.bannerUrl)) {
                picasso.load(R.drawable.prof_noimg)
                        .into(bannerView);
            } else {
                picasso.load(event.bannerUrl)
                        .error(R.drawable.prof_noimg)
                        .into(bannerView);
            }
        }

        ViewHolder(View view, Picasso picasso) {
            super(view);
            this.picasso = picasso;

            // make the full item area clickable
            view.setOnClickListener(this);
            // The wrapper gets the listener too, so taps it consumes still open the event.
            view.findViewById(R.id.layout_wrapper).setOnClickListener(this);

            bannerView = view.findViewById(R.id.banner);
        }

        @Override
        public void onClick(View v) {
            // The position is NO_POSITION (-1) while the holder is being removed or laid out, and
            // the check drops those taps along with taps arriving before a callback is set.
            int position = getAdapterPosition();
            if (position >= 0 && callback != null) {
                callback.onEventOpen(position, event);
            }
        }

    }
}
