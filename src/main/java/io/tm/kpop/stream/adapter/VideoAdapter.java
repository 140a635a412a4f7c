/*
 * Binds VideoItem rows for a single-choice list: each row shows a decoded title, a description
 * line, an optional live badge and a thumbnail loaded with Glide, and its background and play or
 * move icons follow selectedIndex and checkedIndex. Taps go to the listener as a position and
 * item, and touching the move handle asks the listener to start dragging that holder. Views that
 * the layout lacks come back null from fv, so each optional view is checked before use.
 */
package io.tm.kpop.stream.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.common.LogUtil;
import io.tm.kpop.stream.common.Util;
import io.tm.kpop.stream.data.VideoItem;

import java.util.ArrayList;

/**
 * Single-choice video list; selectedIndex marks the selected row and checkedIndex the checked
 * row, with -1 meaning no row.
 */
public class VideoAdapter extends ReSelectableAdapter<VideoItem, VideoAdapter.VideoHolder> {

    /**
     * The same list passed to the superclass, read here for binding, clicks and removal.
     */
    private ArrayList<VideoItem> items;
    private Context context;
    private int selectedIndex = -1;
    private int checkedIndex = -1;

    public VideoAdapter(Context context, int layoutId, ArrayList<VideoItem> items, VideoAdapterListener listener) {
        super(layoutId, items, context);

        this.context = context;
        this.items = items;
        this.listener = listener;

        setSelectMode(CHOICE_SINGLE);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when a row before it is removed or moved.
        return position;
    }

    @Override
    public void onBindViewHolder(VideoHolder vh, int position) {

        VideoItem item = items.get(position);
        String title = item.getTitle();

        // If decodeHtmlEntities throws, the raw title is shown and the error is only logged.
        try {
            title = Util.decodeHtmlEntities(title);
        } catch (Exception e) {
            LogUtil.log(e.getMessage());
        }

        vh.title.setText(title);
        vh.description.setText(item.getDescription());
        // The description line falls back to the channel title when the description is empty, and
        // stays hidden only if both are empty.
        vh.description.setVisibility(TextUtils.isEmpty(item.getDescription()) ? View.GONE : View.VISIBLE);
        if (vh.description.getVisibility() == View.GONE && !TextUtils.isEmpty(item.getChannelTitle())) {
            vh.description.setText(item.getChannelTitle());
            vh.description.setVisibility(View.VISIBLE);
        }

        if (vh.live != null) {
            // A LIVE kind, compared case-insensitively, replaces that line with the kind text and
            // shows the badge, even when the line was hidden.
            if (!TextUtils.isEmpty(item.getKind()) && item.getKind().equalsIgnoreCase("LIVE")) {
                vh.description.setVisibility(View.VISIBLE);
                vh.description.setText(item.getKind());
                vh.live.setVisibility(View.VISIBLE);
            } else {
                vh.live.setVisibility(View.GONE);
            }
        }

        if (vh.channelTitle != null) {
            vh.channelTitle.setText(item.getChannelTitle());
        }

        // With an empty thumbnail URL no load is started, and the image a recycled row kept from
        // its last video is cleared.
        if (vh.thumbnail != null && !TextUtils.isEmpty(item.getThumbnail())) {
            Glide.with(context).load(item.getThumbnail()).centerCrop().into(vh.thumbnail);
        } else if (vh.thumbnail != null) {
            Glide.clear(vh.thumbnail);
        }

        // Setting white first resets a recycled row; the later checks are applied in order, so a
        // row that is both selected and checked shows the checked colour.
        if (vh.root != null) {
            vh.root.setBackgroundResource(R.color.white_a100);
        }

        if (vh.root != null && selectedIndex == position) {
            vh.root.setBackgroundResource(R.color.gray2_a100);
        }

        if (vh.root != null && checkedIndex == position) {
            vh.root.setBackgroundResource(R.color.gray4_100);
        }

        // The selected row shows the play icon in place of the move handle; the handle is only
        // toggled in layouts that also have the play icon.
        if (vh.play != null) {
            vh.play.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            if (vh.move != null) {
                vh.move.setVisibility(selectedIndex == position ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        VideoHolder holder = new VideoHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        holder.move = holder.fv(R.id.image_move);
        holder.thumbnail = holder.fv(R.id.image_thumbnail);
        holder.title = holder.fv(R.id.text_title);
        holder.description = holder.fv(R.id.text_description);
        holder.channelTitle = holder.fv(R.id.text_channel_title);
        holder.root = holder.fv(R.id.layout_root);
        holder.play = holder.fv(R.id.image_play);
        holder.date = holder.fv(R.id.text_date);
        holder.live = holder.fv(R.id.text_live);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {

            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder h) {
                // The position comes from the holder at tap time and can be out of range, so it is
                // checked against items before the item is read.
                if (listener != null && position >= 0 && items.size() > position) {
                    listener.OnItemClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder h) {
                return false;
            }
        });

        if (holder.move != null) {
            // Every touch event on the handle calls onStartDrag, not only the first one, and
            // returning false leaves the event unconsumed. The cast relies on the
            // VideoAdapterListener that the constructor stores.
            holder.move.setOnTouchListener((v, event) -> {
                if (listener != null) {
                    ((VideoAdapterListener) listener).onStartDrag(holder);
                }
                return false;
            });
        }

        return holder;
    }

    public class VideoHolder extends ReAbstractViewHolder {
        ImageView thumbnail, move, play;
        TextView title, description, channelTitle, date, live;
        LinearLayout root;

        public VideoHolder(View v) {
            super(v);
        }
    }

    public interface VideoAdapterListener extends ReAdapter.ReOnItemClickListener<VideoItem> {
        void onStartDrag(ReAbstractViewHolder h);
    }

    /**
     * Both index setters rebind every row; passing -1 clears that highlight.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    public void setCheckedIndex(int checkedIndex) {
        this.checkedIndex = checkedIndex;
        notifyDataSetChanged();
    }

    /**
     * Removes only the first match, compared case-insensitively, and notifies that one position;
     * the selected and checked rows after it move up with their videos. An unknown id changes
     * nothing.
     */
    public void removeItem(String videoId) {
        if (items == null) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getVideoId().equalsIgnoreCase(videoId)) {
                items.remove(i);
                // Example: with selectedIndex 5 and the match at 2, selectedIndex becomes 4; an
                // index equal to i is left unchanged.
                if (selectedIndex > i) selectedIndex--;
                if (checkedIndex > i) checkedIndex--;
                notifyItemRemoved(i);
                break;
            }
        }
    }
}
