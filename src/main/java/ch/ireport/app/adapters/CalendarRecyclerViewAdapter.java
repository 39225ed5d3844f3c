package ch.ireport.app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.ireport.app.R;
import ch.ireport.app.models.CalendarEntryModel;

import java.util.ArrayList;
import java.util.List;

/**
 * CalendarRecyclerViewAdapter contains a List of CalendarEntryModel which it uses to populate
 * a recycler view.  The information shown for entries depends on their type.  This is
 * implemented in the ViewHolder.bind method, as this class keeps a reference to each
 * of the views in an entry.
 *
 * The ViewHolder also has an onClick listener which passes clicked entries to the
 * registered OnItemClickListener.
 */
public class CalendarRecyclerViewAdapter extends RecyclerView.Adapter<CalendarRecyclerViewAdapter.ViewHolder> {
    /**
     *  Whenever any card in the CalendarRecyclerViewAdapter is clicked, this listener
     *  is notified with the clicked entry.
     */
    public interface OnItemClickListener {
        void onItemClick(CalendarEntryModel item);
    }

    /**
     * The communication between the CalendarRecyclerViewAdapter and the
     * activity which contains it.
     */
    protected static OnItemClickListener listener;

    /**
     * The elements which will be shown in the recycler view.
     */
    protected List<CalendarEntryModel> entries;


    /**
     * Create a new instance of CalendarRecyclerViewAdapter.
     */
    public CalendarRecyclerViewAdapter() {
        entries = new ArrayList<>();
    }


    /**
     * Sets the OnItemClickListener instance which will be used to notify the
     * containing activity.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // The listener is static, so it is shared by every instance of this adapter. Setting it
        // here replaces it for all of them. The static ViewHolder reaches it only this way.
        CalendarRecyclerViewAdapter.listener = listener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_calendar, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CalendarEntryModel entry = entries.get(position);
        holder.bind(entry);
    }


    @Override
    public int getItemCount() {
        return entries.size();
    }


    /**
     * Removes all of the entries from the calendar and notifies that the dataset has changed.
     */
    public void clear() {
        entries.clear();
        notifyDataSetChanged();
    }


    /**
     * Adds all the entries from the passed list and notifies that the dataset has changed.
     */
    public void addAll(List<CalendarEntryModel> entries) {
        // Appends after any existing entries and keeps duplicates; call clear first to replace the
        // list.
        for (CalendarEntryModel item : entries) {
            this.entries.add(item);
        }
        // Notifies once after the loop, not once per item.
        notifyDataSetChanged();
    }


    /**
     * Enables access to a card's views through the view holder pattern,
     * so findViewById is only called once per card.
     *
     * The ViewHolder's constructor attaches a callback to the item.  Whenever a card is
     * clicked, the containing activity is notified
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by bind. It stays null until the card is first bound, and clicks are ignored until
         * then.
         */
        public CalendarEntryModel entry;

        public TextView stateTextView;
        public ImageView typeImageView;
        public TextView timeTextView;
        public TextView durationTextView;
        public TextView description1TextView;
        public TextView description2TextView;
        public TextView description3TextView;

        public ViewHolder(View itemView) {
            super(itemView);
            stateTextView = itemView.findViewById(R.id.state_text_view);
            typeImageView = itemView.findViewById(R.id.type_image_view);
            timeTextView = itemView.findViewById(R.id.time_text_view);
            durationTextView = itemView.findViewById(R.id.duration_text_view);
            // The three description views use the customer, project and work type views of the
            // card; bind decides what each shows per entry type.
            description1TextView = itemView.findViewById(R.id.customer_text_view);
            description2TextView = itemView.findViewById(R.id.project_text_view);
            description3TextView = itemView.findViewById(R.id.work_type_text_view);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores clicks that arrive before a listener is registered or before the
                    // card was bound.
                    if (listener != null && entry != null) {
                        listener.onItemClick(entry);
                    }
                }
            });
        }


        /**
         * Uses the parameters from {@link CalendarEntryModel} to populate the views within
         * {@link ViewHolder}.
         */
        public void bind(CalendarEntryModel entry) {
            this.entry = entry;

            // Recycled cards may have hidden these views for a previous entry
            description2TextView.setVisibility(View.VISIBLE);
            description3TextView.setVisibility(View.VISIBLE);

            // For Time and Timer the list must hold at least three items, for Holiday two, and for
            // Vacation and Absence one. With fewer, get throws IndexOutOfBoundsException.
            List<String> descriptionList = entry.getDescriptionList();
            // A type not listed here sets no image or text, so a recycled card keeps what its
            // previous entry showed.
            switch (entry.type) {
                case Time:
                    typeImageView.setImageResource(R.drawable.time);
                    description1TextView.setText(descriptionList.get(0));
                    description2TextView.setText(descriptionList.get(1));
                    description3TextView.setText(descriptionList.get(2));
                    break;

                case Vacation:
                    typeImageView.setImageResource(R.drawable.vacation);
                    description1TextView.setText(descriptionList.get(0));
                    // These views are hidden, not cleared; the reset at the top of bind makes them
                    // visible again for the next entry.
                    description2TextView.setVisibility(View.GONE);
                    description3TextView.setVisibility(View.GONE);
                    break;

                case Absence:
                    typeImageView.setImageResource(R.drawable.absence);
                    description1TextView.setText(descriptionList.get(0));
                    description2TextView.setVisibility(View.GONE);
                    description3TextView.setVisibility(View.GONE);
                    break;

                case Timer:
                    typeImageView.setImageResource(R.drawable.timer);
                    description1TextView.setText(descriptionList.get(0));
                    description2TextView.setText(descriptionList.get(1));
                    description3TextView.setText(descriptionList.get(2));
                    break;

                case Holiday:
                    typeImageView.setImageResource(R.drawable.holiday);
                    description1TextView.setText(descriptionList.get(0));
                    description2TextView.setText(descriptionList.get(1));
                    // Holiday shows two description lines, so only the third is hidden.
                    description3TextView.setVisibility(View.GONE);
                    break;
            }

            // Provisorisch and Abgelehnt share the temporary colour, and Freigegeben and Bewilligt
            // share the approved one. A state not listed keeps the recycled card's previous
            // background.
            switch (entry.state) {
                case Provisorisch:
                case Abgelehnt:
                    stateTextView.setBackgroundResource(R.color.temporary);
                    break;
                case Anstehend:
                    stateTextView.setBackgroundResource(R.color.pending);
                    break;
                case Freigegeben:
                case Bewilligt:
                    stateTextView.setBackgroundResource(R.color.approved);
                    break;
            }

            timeTextView.setText(entry.getTimeString());
            durationTextView.setText(entry.getDurationString());
        }
    }

}
