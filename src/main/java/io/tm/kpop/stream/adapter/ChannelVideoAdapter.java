/*
 * Binds a list of VideoItem entries into RecyclerView holders in single-choice select mode. Titles
 * pass through Util.decodeHtmlEntities and thumbnails load through Glide. Cell clicks and the ad
 * close button both take ad rows out of the caller's own list, which this adapter shares by
 * reference. Neither path calls a notify method here.
 */
package io.tm.kpop.stream.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.common.LogUtil;
import io.tm.kpop.stream.common.Util;
import io.tm.kpop.stream.data.VideoItem;

import java.util.ArrayList;

/**
 * Video list adapter. A row whose channel id is Common.ID_CHANNEL_DETAIL_ADS is drawn as an ad
 * card in place of the video layout, but only in layouts that contain layout_root_ads.
 */
public class ChannelVideoAdapter extends ReSelectableAdapter<VideoItem, ChannelVideoAdapter.ChannelVideosHolder> {
    private ArrayList<VideoItem> items;
    private Context context;
    private int index;
    private int checkedIndex;

    public ChannelVideoAdapter(Context context, int layoutId, ArrayList<VideoItem> items, ChannelVideoAdapterListener listener) {
        super(layoutId, items, context);
        this.index = -1;
        this.checkedIndex = -1;
        this.context = context;
        this.items = items;
        this.listener = listener;
        setSelectMode(CHOICE_SINGLE);
    }

    @Override
    public void onBindViewHolder(ChannelVideosHolder holder, int position) {
        VideoItem item = items.get(position);
        String title = item.getTitle();
        // If decoding throws, the message is logged and the raw title is shown instead.
        try {
            title = Util.decodeHtmlEntities(title);
        } catch (Exception e) {
            LogUtil.log(e.getMessage());
        }
        holder.title.setText(title);
        if (holder.description != null) {
            holder.description.setText(item.getDescription());
            // The text is set before the visibility check, so a recycled holder never keeps the
            // previous row's description. An empty description is hidden so it takes no space.
            holder.description.setVisibility(TextUtils.isEmpty(item.getDescription()) ? View.GONE : View.VISIBLE);
        }

        if (!TextUtils.isEmpty(item.getThumbnail())) {
            Glide.with(context).load(item.getThumbnail()).centerCrop().into(holder.thumbnail);
        } else {
            holder.thumbnail.setImageResource(io.tm.kpop.stream.R.drawable.ic_empty_video_gray_164_94);
        }

        // With four items, only position 0 shows firstView and only position 3 shows lastView;
        // both are reset on every bind because holders are recycled.
        boolean isFirst = position == 0;
        boolean isLast = position == items.size() - 1;

        if (holder.firstView != null) {
            holder.firstView.setVisibility(isFirst ? View.VISIBLE : View.GONE);
        }
        if (holder.lastView != null) {
            holder.lastView.setVisibility(isLast ? View.VISIBLE : View.GONE);
        }

        // Ads
        if(holder.adsRoot != null){
            // The ad check is called on the constant, so an item without a channel id is a video.
            boolean isAds = Common.ID_CHANNEL_DETAIL_ADS.equalsIgnoreCase(item.getChannelId());
            // Both containers are set on every bind, because a holder that last showed an ad can
            // be recycled for a video row, and the other way round.
            holder.root.setVisibility(isAds ? View.GONE : View.VISIBLE);
            holder.adsRoot.setVisibility(isAds ? View.VISIBLE : View.GONE);

            if(isAds){
                holder.adsTitle.setText(item.getTitle());
                holder.adsMessage.setText(item.getDescription());
                // Ad rows reuse the VideoItem fields: title, description and thumbnail fill the ad
                // card.
                Glide.with(context).load(item.getThumbnail()).centerCrop().into(holder.adsThumbnail);
            }
        }
    }

    @Override
    public ChannelVideosHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The views are looked up before the close-button setter runs, because it wires the button
        // only if adsCloseButton is already assigned.
        final ChannelVideosHolder holder = new ChannelVideosHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));

        holder.thumbnail = holder.fv(R.id.image_thumbnail);
        holder.title = holder.fv(R.id.text_title);
        holder.description = holder.fv(R.id.text_description);
        holder.firstView = holder.fv(R.id.view_first);
        holder.lastView = holder.fv(R.id.view_last);
        holder.root = holder.fv(R.id.layout_root);
        holder.adsRoot = holder.fv(R.id.layout_root_ads);
        holder.adsThumbnail = holder.fv(R.id.image_thumbnail_ads);
        holder.adsTitle = holder.fv(R.id.text_ads_title);
        holder.adsMessage = holder.fv(R.id.text_ads_message);
        holder.adsCloseButton = holder.fv(R.id.button_ads_close);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if(listener != null && position >= 0 && (items.size() > position)){
                    // An ad row is removed from the shared list before the listener sees the
                    // clicked item, as with the close button, so the listener can notify the
                    // removal.
                    VideoItem item = items.get(position);

                    // TextUtils.isEmpty is true for null, so a missing channel id never reaches
                    // equalsIgnoreCase.
                    if(!TextUtils.isEmpty(item.getChannelId())){
                        if((item.getChannelId()).equalsIgnoreCase(Common.ID_CHANNEL_DETAIL_ADS)){
                            items.remove(position);
                        }
                    }
                    // The listener gets the row's position from before any removal, together with
                    // the item, which for an ad row is already out of the list.
                    listener.OnItemClick(position, item);
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                return false;
            }
        });

        holder.setOnAdsCloseButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                // The row is removed first, and then the listener gets the index it occupied.
                if(listener != null && position >= 0 && (items.size() > position)){
                    items.remove(position);
                    ((ChannelVideoAdapterListener)listener).onAdsCloseButtonClick(position);
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder reAbstractViewHolder) {
                return false;
            }
        });
        return holder;
    }

    public class ChannelVideosHolder extends ReAbstractViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView description;
        View firstView;
        View lastView;

        // Ads
        LinearLayout root;
        LinearLayout adsRoot;
        ImageView adsThumbnail;
        TextView adsTitle;
        TextView adsMessage;
        ImageButton adsCloseButton;
        ReAbstractViewHolder.OnItemViewClickListener adsCloseButtonClickListener;

        public ChannelVideosHolder(View v) {
            super(v);
        }


        /**
         * The handler reads the listener field at click time and passes getAdapterPosition, so the
         * position reflects the list as it is when clicked.
         */
        public void setOnAdsCloseButtonClickListener(final OnItemViewClickListener adsCloseButtonClickListener) {
            this.adsCloseButtonClickListener = adsCloseButtonClickListener;
            if (adsCloseButtonClickListener != null && adsCloseButton != null) {
                adsCloseButton.setOnClickListener(view -> this.adsCloseButtonClickListener.onItemViewClick(getAdapterPosition(), this));
            }
        }

    }

    /**
     * The constructor takes this type, so the cast in the close-button handler always succeeds.
     */
    public interface ChannelVideoAdapterListener extends ReAdapter.ReOnItemClickListener<VideoItem> {
        void onAdsCloseButtonClick(int position);
    }

    /**
     * Ids equal positions: after the ad at position 2 is removed, the item formerly at 3 reports
     * id 2.
     */
    public long getItemId(int position) {
        return position;
    }
}
