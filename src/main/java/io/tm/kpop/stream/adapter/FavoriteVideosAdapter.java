/*
 * Shows favorite videos as list rows with a title, an optional description, a channel name and a
 * thumbnail, and passes row clicks to the listener given at construction. onCreateViewHolder looks
 * up each row's views once and wires the click handler, and onBindViewHolder fills those views
 * from the item at that position. selectedIndex and checkedIndex are shared with binding:
 * setSelectedIndex and setCheckedIndex store an index and redraw every row, and binding tints the
 * matching row. removeItem deletes from the same list the adapter shows and animates only that row
 * out.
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
import io.tm.kpop.stream.data.FavoriteVideoItem;

import java.util.ArrayList;

public class FavoriteVideosAdapter extends ReSelectableAdapter<FavoriteVideoItem, FavoriteVideosAdapter.FavoriteVideosHolder> {
    private Context context;
    private ArrayList<FavoriteVideoItem> items = new ArrayList<>();

    /**
     * -1 means no row is selected; any index outside the list also matches no row, so every row
     * keeps the default background.
     */
    private int selectedIndex = -1;
    private int checkedIndex = -1;

    public FavoriteVideosAdapter(Context context, int layoutId, ArrayList<FavoriteVideoItem> items , ReOnItemClickListener listener) {
        super(layoutId, items, context);

        this.context = context;
        // This field holds the caller's own list object, so removeItem shrinks the caller's list
        // too.
        this.items = items;
        this.listener = listener;

        setSelectMode(CHOICE_SINGLE);
    }

    @Override
    public void onBindViewHolder(FavoriteVideosHolder holder, int position) {
        FavoriteVideoItem item = items.get(position);

        String title = item.getTitle();
        try {
            // If decoding throws, title keeps the raw text because the assignment never completed,
            // so the row still shows a title.
            title = Util.decodeHtmlEntities(title);
        }catch (Exception e){
            LogUtil.log(e.getMessage());
        }

        holder.title.setText(title);

        holder.description.setText(item.getDescription());
        // An empty or null description hides the view entirely instead of leaving a blank line.
        holder.description.setVisibility(TextUtils.isEmpty(item.getDescription()) ? View.GONE: View.VISIBLE);

        holder.channelTitle.setText(item.getChannelTitle());

        if(!TextUtils.isEmpty(item.getThumbnail())) {
            Glide.with(context).load(item.getThumbnail())
                    .centerCrop()
                    .into(holder.thumbnail);
        } else {
            // Clears the image a recycled row kept from its last video.
            Glide.clear(holder.thumbnail);
        }

        // Backgrounds are set in order, so the later one wins: default, then selected, then
        // checked. With selectedIndex 3 and checkedIndex 3, row 3 gets the checked color; with 3
        // and 5, the two rows get different tints. Setting the default first clears a tint that a
        // recycled row kept.
        if(holder.root != null)
            holder.root.setBackgroundResource(R.color.gray7_a100);

        if(holder.root != null && selectedIndex ==position)
            holder.root.setBackgroundResource(R.color.gray3_100);

        if(holder.root != null && checkedIndex ==position)
            holder.root.setBackgroundResource(R.color.gray4_100);

    }

    @Override
    public FavoriteVideosHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Views are looked up once per holder and reused on every bind; root may be missing from
        // the layout, and binding allows for that.
        FavoriteVideosHolder holder = new FavoriteVideosHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));

        holder.thumbnail = holder.fv(R.id.image_thumbnail);
        holder.title = holder.fv(R.id.text_title);
        holder.description = holder.fv(R.id.text_description);
        holder.channelTitle = holder.fv(R.id.text_channel_title);

        holder.root = holder.fv(R.id.layout_root);

        holder.date = holder.fv(R.id.text_date);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if(listener != null) {
                    // Skips clicks on no position (-1) or past the end of the list.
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

        return holder;
    }

    public void setSelectedIndex(int selectedIndex){
        this.selectedIndex = selectedIndex;
        // notifyDataSetChanged rebinds all rows, so the old selection's tint is cleared in the
        // same pass that draws the new one.
        notifyDataSetChanged();
    }

    public void setCheckedIndex(int checkedIndex){
        this.checkedIndex = checkedIndex;
        notifyDataSetChanged();
    }

    public void removeItem(String videoId){
        if(items == null)
            return;

        // Matches the video id ignoring case and stops at the first match, so a duplicate id
        // leaves later copies in place; no match changes nothing.
        for(int i=0; i<items.size(); i++){
            if(items.get(i).getVideoId().equalsIgnoreCase(videoId)){
                items.remove(i);
                // The index just removed is reported, so the list shifts each following row up by
                // one.
                notifyItemRemoved(i);
                return;
            }
        }

    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when a row before it is removed.
        return position;
    }

    public class FavoriteVideosHolder extends ReAbstractViewHolder {

        LinearLayout root;

        ImageView thumbnail;
        TextView title;
        TextView description;
        TextView channelTitle;
        TextView date;

        public FavoriteVideosHolder(View itemView) {
            super(itemView);

        }

    }

}
