/*
 * Binds a list of ChannelItem entries into RecyclerView holders in single-choice select mode.
 * onCreateViewHolder looks up each row view once and wires the click, delete, add and drag-handle
 * callbacks. onBindViewHolder fills the title, description and a circular thumbnail, and toggles
 * the optional views by position and by delete mode. Layouts may omit the optional views, so every
 * use of them is null-checked. The delete, add and drag callbacks cast the shared listener to
 * ChannelAdapterListener, so a listener for a layout with those controls must implement it or the
 * cast throws.
 */
package io.tm.kpop.stream.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.tm.kpop.stream.data.ChannelItem;

import java.util.ArrayList;

public class ChannelAdapter extends ReSelectableAdapter<ChannelItem, ChannelAdapter.ChannelHolder> {
    private ArrayList<ChannelItem> items;
    private Context context;
    private boolean deleteMode;

    /**
     * The caller's list is kept by reference, so adds and removals on it appear here after a
     * notify call.
     */
    public ChannelAdapter(Context context, int layoutID, ArrayList<ChannelItem> items, ReAdapter.ReOnItemClickListener listener) {
        super(layoutID, items, context);
        this.deleteMode = false;
        this.context = context;
        this.items = items;
        this.listener = listener;
        setSelectMode(CHOICE_SINGLE);
    }

    public void onBindViewHolder(final ChannelHolder holder, int position) {
        final ChannelItem item = this.items.get(position);
        holder.title.setText(item.getTitle());
        if (TextUtils.isEmpty(item.getThumbnail())) {
            holder.thumbnail.setImageResource(io.tm.kpop.stream.R.drawable.ic_empty_profile_gray_56);
        } else {
            // Glide decodes the image as a bitmap, and the overridden setResource swaps it for a
            // circular drawable before display; the placeholder shows until it loads.
            Glide.with(this.context).load(item.getThumbnail()).asBitmap().centerCrop().placeholder(io.tm.kpop.stream.R.drawable.ic_empty_profile_gray_56).into(new BitmapImageViewTarget(holder.thumbnail) {
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(ChannelAdapter.this.context.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    holder.thumbnail.setImageDrawable(circularBitmapDrawable);
                }
            });
        }

        // These are set on every bind because holders are recycled. With three items, position 0
        // shows firstView and position 2 shows lastView, while a holder reused at position 1 must
        // hide both.
        if (holder.firstView != null) {
            holder.firstView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        }

        if (holder.lastView != null) {
            holder.lastView.setVisibility(position == this.items.size() - 1 ? View.VISIBLE : View.GONE);
        }

        // setDeleteMode changes this for all rows at once, because it rebinds everything.
        if (holder.deleteButton != null) {
            holder.deleteButton.setVisibility(this.deleteMode ? View.VISIBLE : View.GONE);
        }

        if (holder.description != null) {
            holder.description.setText(item.getDescription());
        }
    }

    /**
     * The view lookups must come before the listener setters, because
     * setOnDeleteButtonClickListener and setOnAddButtonClickListener attach a handler only if the
     * button is already assigned.
     */
    public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChannelHolder holder = new ChannelHolder(LayoutInflater.from(this.context).inflate(this.layoutId, parent, false));
        holder.thumbnail = holder.fv(io.tm.kpop.stream.R.id.image_thumbnail);
        holder.title = holder.fv(io.tm.kpop.stream.R.id.text_title);
        holder.move = holder.fv(io.tm.kpop.stream.R.id.image_move);
        holder.deleteButton = holder.fv(io.tm.kpop.stream.R.id.button_delete);
        holder.firstView = holder.fv(io.tm.kpop.stream.R.id.view_first);
        holder.lastView = holder.fv(io.tm.kpop.stream.R.id.view_last);

        holder.addButton = holder.fv(io.tm.kpop.stream.R.id.button_add_channel);
        holder.description = holder.fv(io.tm.kpop.stream.R.id.text_description);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                // The checks drop clicks with no position (-1) or past the end of the list, e.g.
                // after items were removed.
                if (ChannelAdapter.this.listener != null && position >= 0 && ChannelAdapter.this.items.size() > position) {
                    ChannelAdapter.this.listener.OnItemClick(position, ChannelAdapter.this.items.get(position));
                }

            }

            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                return false;
            }

        });

        // The position comes from getAdapterPosition at click time, so it matches the current list
        // even if rows moved after the holder was bound.
        holder.setOnDeleteButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            public void onItemViewClick(int position, ReAbstractViewHolder reAbstractViewHolder) {
                if (ChannelAdapter.this.listener != null && position >= 0 && ChannelAdapter.this.items.size() > position) {
                    ((ChannelAdapterListener) ChannelAdapter.this.listener).onDeleteButtonClick(position, ChannelAdapter.this.items.get(position));
                }

            }

            public boolean onItemViewLongClick(int position, ReAbstractViewHolder reAbstractViewHolder) {
                return false;
            }

        });

        holder.setOnAddButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            public void onItemViewClick(int position, ReAbstractViewHolder reAbstractViewHolder) {
                if (ChannelAdapter.this.listener != null && position >= 0 && ChannelAdapter.this.items.size() > position) {
                    ((ChannelAdapterListener) ChannelAdapter.this.listener).onAddButtonClick(position, ChannelAdapter.this.items.get(position));
                }

            }

            public boolean onItemViewLongClick(int position, ReAbstractViewHolder reAbstractViewHolder) {
                return false;
            }

        });

        if (holder.move != null) {
            // Any touch event that reaches the handle starts a drag through the listener;
            // returning false leaves the event unconsumed.
            holder.move.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (ChannelAdapter.this.listener != null) {
                        ((ChannelAdapterListener) ChannelAdapter.this.listener).onStartDrag(holder);
                    }

                    return false;
                }
            });
        }

        return holder;
    }

    public class ChannelHolder extends ReAbstractViewHolder {
        ImageView thumbnail;
        TextView title;
        ImageView move;
        ImageButton deleteButton;
        OnItemViewClickListener deleteButtonClickListener;
        OnItemViewClickListener addButtonClickListener;
        View firstView;
        View lastView;
        Button addButton;
        TextView description;

        public ChannelHolder(View v) {
            super(v);
        }

        /**
         * The click handler reads the listener field at click time, not the argument, and is
         * attached only when both the listener and the button exist.
         */
        public void setOnDeleteButtonClickListener(final ReAbstractViewHolder.OnItemViewClickListener deleteButtonClickListener) {
            this.deleteButtonClickListener = deleteButtonClickListener;
            if (deleteButtonClickListener != null && this.deleteButton != null) {
                this.deleteButton.setOnClickListener(view -> {
                    ChannelHolder.this.deleteButtonClickListener.onItemViewClick(ChannelHolder.this.getAdapterPosition(), ChannelHolder.this);
                });
            }

        }

        public void setOnAddButtonClickListener(final ReAbstractViewHolder.OnItemViewClickListener addButtonClickListener) {
            this.addButtonClickListener = addButtonClickListener;
            if (addButtonClickListener != null && this.addButton != null) {
                this.addButton.setOnClickListener(view -> {
                    ChannelHolder.this.addButtonClickListener.onItemViewClick(ChannelHolder.this.getAdapterPosition(), ChannelHolder.this);
                });
            }

        }
    }

    public interface ChannelAdapterListener extends ReAdapter.ReOnItemClickListener<ChannelItem> {
        void onStartDrag(ReAbstractViewHolder holder);

        void onDeleteButtonClick(int position, ChannelItem item);

        void onAddButtonClick(int position, ChannelItem item);
    }

    /**
     * Ids equal positions, so a row's id changes when items move or are removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        this.notifyDataSetChanged();
    }

    public boolean isDeleteMode() {
        return this.deleteMode;
    }

    /**
     * Only the argument's channel id is used. The first row whose id matches, ignoring case, is
     * rebound, and that rebind reloads the thumbnail from the list's own item. Nothing happens
     * when no row matches.
     */
    public void updateThumbnail(ChannelItem item) {
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.items.get(i).getChannelId().equalsIgnoreCase(item.getChannelId())) {
                this.notifyItemChanged(i);
                break;
            }
        }

    }
}
