package ch.ireport.app.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * MapRecyclerViewAdapter lists the values of a map keyed by id, one row each showing the item's
 * toString().  A tapped row hands its item to the registered OnItemClickListener.
 *
 * @param <T> Type of the items in the list.
 */
public class MapRecyclerViewAdapter<T> extends RecyclerView.Adapter<MapRecyclerViewAdapter.ViewHolder> {
    /**
     * Notified with the item of a tapped row.
     */
    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    protected OnItemClickListener<T> listener;

    /**
     * The items shown, in the order the maps gave them.
     */
    protected List<T> items = new ArrayList<>();


    public MapRecyclerViewAdapter(Map<Integer, T> items) {
        this.items.addAll(items.values());
    }


    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.listener = listener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final T item = items.get(position);
        holder.textView.setText(item.toString());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Removes all items and notifies that the dataset has changed.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }


    /**
     * Appends the values of the passed map and notifies that the dataset has changed.
     */
    public void addAll(Map<Integer, T> items) {
        this.items.addAll(items.values());
        notifyDataSetChanged();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(android.R.id.text1);
        }
    }
}
