/*
 * Fills a RecyclerView with placeholder cards for a calendar with no entries: one fixed hint card,
 * plus an optional second card that opens the timer. The list stays empty until showTimer builds
 * it. Clicks go through a static listener that all instances share, so the last
 * setOnItemClickListener call wins.
 */
package ch.ireport.app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.ireport.app.R;

import java.util.ArrayList;
import java.util.List;

public class EmptyCalendarRecyclerViewAdapter extends RecyclerView.Adapter<EmptyCalendarRecyclerViewAdapter.ViewHolder> {

    /**
     * Informs the containing activity that the timer card was clicked.
     */
    public interface OnItemClickListener {
        void onTimerCardClick();
    }

    /**
     * The click handler compares a card's text to the timer text, so these two texts must stay
     * different.
     */
    private static final String MANUAL_ENTRY_TEXT =  "Keine Einträge vorhanden. Klicken Sie auf das Plus Symbol, um einen Eintrag hinzuzufügen.";
    private static final String TIMER_ENTRY_TEXT =  "Klicken Sie hier, um direkt auf die Stoppuhr zu gelangen.";

    /**
     * The communication between the EmptyCalendarRecyclerViewAdapter and the
     * activity which contains it.
     *
     * {@link OnItemClickListener#onTimerCardClick()} is invoked when the timer card is clicked.
     */
    protected static OnItemClickListener listener;

    /**
     * Holds the card texts in display order: at most the hint card and then the timer card.
     */
    protected List<String> entries;


    public EmptyCalendarRecyclerViewAdapter() {
        super();
        entries = new ArrayList<>();
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        EmptyCalendarRecyclerViewAdapter.listener = listener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_empty_calendar, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String entry = entries.get(position);
        holder.bind(entry);
    }


    /**
     * If showTimer is set to true, the entries list
     * will also contain a timer card which notifies the listener when clicked.
     */
    public void showTimer(boolean showTimer) {
        // Clearing first keeps repeated calls from piling up cards; for example, showTimer(true)
        // then showTimer(false) leaves only the hint card.
        entries.clear();
        entries.add(MANUAL_ENTRY_TEXT);
        if (showTimer) {
            entries.add(TIMER_ENTRY_TEXT);
        }
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return entries.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public String entry;
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_view);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the card whose text equals the timer text reacts, so clicks on the hint
                    // card do nothing.
                    if (listener != null && entry != null && entry.equals(TIMER_ENTRY_TEXT)) {
                        listener.onTimerCardClick();
                    }
                }
            });
        }


        public void bind(String entry) {
            // The text is stored so the click handler, set once in the constructor, sees the
            // card's current text after recycling.
            this.entry = entry;
            textView.setText(entry);
        }
    }
}
