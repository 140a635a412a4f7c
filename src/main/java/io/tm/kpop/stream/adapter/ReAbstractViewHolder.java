/*
 * Holds one RecyclerView row, passes taps and long presses on the whole row to a listener along
 * with the row's position at that moment, finds child views by id cast to the caller's type, and
 * keeps a list of image views that callers register through addRecyclableImageView.
 */
package io.tm.kpop.stream.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ReAbstractViewHolder extends RecyclerView.ViewHolder {
    /**
     * Filled only through addRecyclableImageView; the getter returns this same list, not a copy.
     */
    private List<ImageView> recyclableImageViews;
    public OnItemViewClickListener listener;

    public ReAbstractViewHolder(View v) {
        super(v);
        recyclableImageViews = new ArrayList<>();
    }

    public void setOnCellClickListener(OnItemViewClickListener l) {
        listener = l;

        if (l != null) {
            // The handlers read the listener field and the position only when the row is clicked,
            // so a later call with another non-null listener redirects them, and callers such as
            // VideoAdapter check that the position is not negative.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemViewClick(getPosition(), ReAbstractViewHolder.this);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return listener.onItemViewLongClick(getPosition(), ReAbstractViewHolder.this);
                }
            });
        }
    }

    public interface OnItemViewClickListener {
        public void onItemViewClick(int position, ReAbstractViewHolder h);

        public boolean onItemViewLongClick(int position, ReAbstractViewHolder h);
    }

    public <T extends View> T fv(int id) {
        try {
            return ((T) itemView.findViewById(id));
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void addRecyclableImageView(ImageView image) {
        recyclableImageViews.add(image);
    }

    public List<ImageView> getRecyclableImageViews() {
        return recyclableImageViews;
    }

}
