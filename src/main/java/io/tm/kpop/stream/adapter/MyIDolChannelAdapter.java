/*
 * Shows the user's channels as rows that can have a circular thumbnail, a square thumbnail, a drag
 * handle, delete and recommend buttons, and first and last markers. Any of these can be missing
 * from the layout, and the code then skips it. The constructor takes a
 * MyIDolChannelAdapterListener, so the casts in the button and drag handlers match the type passed
 * in. onCreateViewHolder looks up views and wires the handlers once, and onBindViewHolder fills
 * images, the recommend state and markers from the item. Clicks report the holder's current
 * position, and drags are started through the listener's onStartDrag.
 */
package io.tm.kpop.stream.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.data.ChannelItem;

import java.util.ArrayList;

public class MyIDolChannelAdapter extends ReSelectableAdapter<ChannelItem, MyIDolChannelAdapter.MyIDolChannelHolder> {
    private Context context;
    private ArrayList<ChannelItem> items = new ArrayList<>();

    private boolean deleteMode = false;

    public MyIDolChannelAdapter(Context context, int layoutId, ArrayList<ChannelItem> items , MyIDolChannelAdapterListener listener) {
        super(layoutId, items, context);

        this.context = context;
        this.items = items;
        this.listener = listener;

        setSelectMode(CHOICE_SINGLE);
    }

    @Override
    public void onBindViewHolder(MyIDolChannelHolder holder, int position) {
        ChannelItem item = items.get(position);
        holder.title.setText(item.getTitle());

        // With no thumbnail, each image view that is present shows its own empty icon: the profile
        // icon for the round view and the video icon for the square one.
        if(TextUtils.isEmpty(item.getThumbnail())){
            if(holder.thumbnail != null)
                holder.thumbnail.setImageResource(R.drawable.ic_empty_profile_gray_72);
            if(holder.squareThumbnail != null)
                holder.squareThumbnail.setImageResource(R.drawable.ic_empty_video_gray_96);

        }else {
            if(holder.thumbnail != null) {
                // The round view gets the bitmap clipped to a circle in setResource; the square
                // view below loads the same url unclipped.
                Glide.with(context).load(item.getThumbnail())
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.ic_empty_profile_gray_72)
                        .into(new BitmapImageViewTarget(holder.thumbnail) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                holder.thumbnail.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }
            if(holder.squareThumbnail != null) {
                // When both views are in the layout, the url is loaded twice, once for each view.
                Glide.with(context).load(item.getThumbnail())
                        .placeholder(R.drawable.ic_empty_video_gray_96)
                        .into(holder.squareThumbnail);
            }
        }

        if(holder.recommendButton != null) {
            // A recommended channel shows the colored thumb and a disabled button, so the row
            // offers no second recommend. Other channels show the violet thumb and stay clickable.
            holder.recommendButton.setImageResource(item.isRecommended() ? R.drawable.ic_thumb_up_color_36 : R.drawable.ic_thumb_up_violet_36);
            holder.recommendButton.setEnabled(!item.isRecommended());
        }

        if(holder.firstView != null) {
            // With 4 channels, firstView shows only on row 0 and lastView only on row 3; a list of
            // one row shows both.
            holder.firstView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        }
        if(holder.lastView != null) {
            holder.lastView.setVisibility(position == items.size() - 1 ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public MyIDolChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyIDolChannelAdapter.MyIDolChannelHolder holder = new MyIDolChannelAdapter.MyIDolChannelHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));

        holder.move = holder.fv(R.id.image_move);
        holder.thumbnail = holder.fv(R.id.image_thumbnail);
        holder.squareThumbnail = holder.fv(R.id.image_thumbnail_square);
        holder.title = holder.fv(R.id.text_title);

        holder.firstView = holder.fv(R.id.view_first);
        holder.lastView = holder.fv(R.id.view_last);

        holder.deleteButton = holder.fv(R.id.button_delete);
        holder.recommendButton = holder.fv(R.id.button_recommend);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if(listener != null) {
                    if (position >= 0 && items.size() > position) {
                        listener.OnItemClick(position, items.get(position));
                    }
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                return false;
            }
        });

        // Delete only reports the click; the row stays until the listener changes the list and
        // notifies the adapter.
        holder.setOnDeleteButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if(listener != null) {
                    if (position >= 0 && items.size() > position) {
                        ((MyIDolChannelAdapterListener)listener).onDeleteButtonClick(position, items.get(position));
                    }
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                return false;
            }
        });

        // The icon and enabled state change only after item.isRecommended() changes and the row is
        // rebound.
        holder.setOnRecommendButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if(listener != null) {
                    if (position >= 0 && items.size() > position) {
                        ((MyIDolChannelAdapterListener)listener).onRecommendButtonClick(position, items.get(position));
                    }
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                return false;
            }
        });

        // touching the move handle starts a drag of this row
        if(holder.move != null) {
            // Calls onStartDrag for every touch event this handle receives, not only the first
            // press. It returns false, so the touch is not consumed.
            holder.move.setOnTouchListener((view, event) -> {
                if (listener != null) {
                    ((MyIDolChannelAdapterListener) listener).onStartDrag(holder);
                }

                return false;
            });
        }


        return holder;
    }


    public class MyIDolChannelHolder extends ReAbstractViewHolder {

        ImageView move;
        ImageView thumbnail;
        ImageView squareThumbnail;
        TextView title;

        ImageButton deleteButton;
        ImageButton recommendButton;

        View firstView;
        View lastView;

        public MyIDolChannelHolder(View itemView) {
            super(itemView);

        }

        private OnItemViewClickListener deleteButtonClickListener;
        public void setOnDeleteButtonClickListener(OnItemViewClickListener clickListener){
            deleteButtonClickListener = clickListener;
            if (deleteButtonClickListener != null && deleteButton != null) {
                // getAdapterPosition is read at click time, so it is -1 for a row already removed;
                // the adapter's handlers drop that case.
                deleteButton.setOnClickListener(v -> deleteButtonClickListener.onItemViewClick(getAdapterPosition(), MyIDolChannelHolder.this));
            }
        }

        private OnItemViewClickListener recommendButtonClickListener;
        public void setOnRecommendButtonClickListener(OnItemViewClickListener clickListener){
            recommendButtonClickListener = clickListener;
            if (recommendButtonClickListener != null && recommendButton != null) {
                // Same pattern as delete: the position is read when the click happens, not when
                // the row was bound.
                recommendButton.setOnClickListener(v -> recommendButtonClickListener.onItemViewClick(getAdapterPosition(), MyIDolChannelHolder.this));
            }
        }

    }

    /**
     * The constructor's listener implements these; onStartDrag receives the holder whose handle
     * was touched.
     */
    public interface MyIDolChannelAdapterListener  extends  ReOnItemClickListener<ChannelItem>{
        void onDeleteButtonClick(int position, ChannelItem item);
        void onRecommendButtonClick(int position, ChannelItem item);
        void onStartDrag(ReAbstractViewHolder viewHolder);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they follow the slot in the list; after a drag reorders rows, a
        // channel's id changes with its position.
        return position;
    }



}
