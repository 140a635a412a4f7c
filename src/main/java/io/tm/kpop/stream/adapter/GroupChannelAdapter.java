/*
 * Shows channels as rows with a circular thumbnail, a title and an add button, and reports row
 * clicks and add clicks to the listener. Add clicks need that listener to implement
 * GroupChannelAdapterListener, because the add handlers cast to it. Binding sets the add button
 * from item.isAdded(). A click plays the lottie animation in place of the button and, when it
 * ends, shows the button disabled with the added icon. First and last marker views are shown only
 * on those rows, and updateThumbnail rebinds one row found by its channel id.
 */
package io.tm.kpop.stream.adapter;

import android.animation.Animator;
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

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.data.ChannelItem;

import java.util.ArrayList;

public class GroupChannelAdapter extends ReSelectableAdapter<ChannelItem, GroupChannelAdapter.MyIDolChannelHolder> {
    private Context context;
    private ArrayList<ChannelItem> items = new ArrayList<>();

    private boolean deleteMode = false;

    public GroupChannelAdapter(Context context, int layoutId, ArrayList<ChannelItem> items , ReOnItemClickListener listener) {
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

        // An empty or null thumbnail shows the gray profile icon directly; otherwise the same icon
        // is the placeholder until Glide finishes loading.
        if(TextUtils.isEmpty(item.getThumbnail())){
            holder.thumbnail.setImageResource(R.drawable.ic_empty_profile_gray_56);
        }else {
            Glide.with(context).load(item.getThumbnail())
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.ic_empty_profile_gray_56)
                    .into(new BitmapImageViewTarget(holder.thumbnail) {
                        // Replaces how the loaded bitmap is set, so the centre-cropped image is
                        // drawn clipped to a circle.
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            holder.thumbnail.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }

        // A channel already added gets a disabled button, so the row offers no second add.
        holder.addButton.setEnabled(!item.isAdded());
        // The handler keeps this bind's position and item. After calling the listener, it hides
        // the button and shows the animation until the animation ends.
        holder.addButton.setOnClickListener(v -> {
            if(listener != null){
                ((GroupChannelAdapterListener)listener).onAddButtonClick(position, item);
            }

            holder.addButton.setVisibility(View.GONE);
            holder.addedLottie.setVisibility(View.VISIBLE);
            holder.addedLottie.playAnimation();
            holder.addedLottie.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the animation ends the row already looks added: the button comes back
                    // disabled with the added icon. A later rebind shows whatever item.isAdded()
                    // reports at that time.
                    holder.addedLottie.setVisibility(View.GONE);
                    holder.addButton.setVisibility(View.VISIBLE);
                    holder.addButton.setImageResource(R.drawable.ic_added_my_idol_violet_36);
                    holder.addButton.setEnabled(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        });
        // Icon and animation visibility are reset on every bind because holders are recycled
        // mid-animation; a cancelled animation does not end, so it marks no other channel added.
        holder.addButton.setImageResource(item.isAdded() ? R.drawable.ic_added_my_idol_violet_36 : R.drawable.ic_add_my_idol_color_36);
        holder.addedLottie.cancelAnimation();
        holder.addedLottie.setVisibility(View.GONE);
        holder.addButton.setVisibility(View.VISIBLE);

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
        GroupChannelAdapter.MyIDolChannelHolder holder = new GroupChannelAdapter.MyIDolChannelHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));

        holder.thumbnail = holder.fv(R.id.image_thumbnail);
        holder.title = holder.fv(R.id.text_title);

        holder.firstView = holder.fv(R.id.view_first);
        holder.lastView = holder.fv(R.id.view_last);

        holder.addButton = holder.fv(R.id.button_add);

        holder.addedLottie = holder.fv(R.id.lottie_add_idol);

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


        // This handler reads the position at click time and skips positions that are -1 or past
        // the end of the list.
        holder.setOnAddButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if(listener != null) {
                    if (position >= 0 && items.size() > position) {
                        ((GroupChannelAdapterListener)listener).onAddButtonClick(position, items.get(position));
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


    public class MyIDolChannelHolder extends ReAbstractViewHolder {

        ImageView thumbnail;
        TextView title;

        ImageButton addButton;

        LottieAnimationView addedLottie;

        View firstView;
        View lastView;

        public MyIDolChannelHolder(View itemView) {
            super(itemView);
        }

        private OnItemViewClickListener addButtonClickListener;

        public void setOnAddButtonClickListener(OnItemViewClickListener clickListener){
            addButtonClickListener = clickListener;
            if (addButtonClickListener != null && addButton != null) {
                // getAdapterPosition is read at click time, so the reported row follows inserts
                // and removals, and it is -1 for a row no longer in the adapter.
                addButton.setOnClickListener(v -> addButtonClickListener.onItemViewClick(getAdapterPosition(), MyIDolChannelHolder.this));
            }
        }

    }

    /**
     * The listener given to the constructor must implement this for add clicks, or the casts in
     * the add handlers throw ClassCastException.
     */
    public interface GroupChannelAdapterListener  extends  ReOnItemClickListener<ChannelItem>{
        void onAddButtonClick(int position, ChannelItem item);
    }

    public void updateThumbnail(ChannelItem item){
        // Finds the first channel whose id matches, ignoring case, and only asks for that row to
        // be rebound. The list entry is not replaced, so the new thumbnail appears only if the
        // entry at that index already holds it. If no id matches, nothing happens.
        for(int i=0; i<items.size(); i++){
            if(items.get(i).getChannelId().equalsIgnoreCase(item.getChannelId())){
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id stays with the slot in the list, not with a particular
        // channel.
        return position;
    }



}
