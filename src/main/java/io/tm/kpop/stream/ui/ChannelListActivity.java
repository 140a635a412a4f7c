/*
 * Shows the user's saved channels in a portrait, single-column list and lets the user reorder,
 * recommend, remove or open each one. `refreshList` rebuilds the shared `list` from
 * `getMyIDolChannelItems`, flags channels for which `alreadyRecommendChannel` is true, and
 * switches between the empty layout and the list. The adapter listener turns row actions into
 * dialogs or navigation. The recommend and delete actions write through `db` and then call
 * `refreshList`, so the screen always reloads from stored data after a change. Drag moves go
 * through `moveItem`, which rewrites every item's stored index.
 */
package io.tm.kpop.stream.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.adapter.MyIDolChannelAdapter;
import io.tm.kpop.stream.adapter.ReAbstractViewHolder;
import io.tm.kpop.stream.base.BaseActivity;
import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.ui.dialog.MessageDialog;
import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.data.RecommendItem;
import io.tm.kpop.stream.ui.dialog.RecommendDialog;

import java.util.ArrayList;
import java.util.List;

public class ChannelListActivity extends BaseActivity {

    ImageButton backButton;
    LinearLayout emptyLayout;
    FrameLayout listLayout;
    RecyclerView lv;

    ArrayList<ChannelItem> list;
    LinearLayoutManager manager;
    MyIDolChannelAdapter adapter;
    ItemTouchHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initView();
    }

    /**
     * Finds the views before `refreshList` runs, because `refreshList` sets the visibility of
     * `emptyLayout` and `listLayout`. The `list` object handed to the adapter here is the same one
     * `refreshList` later clears and refills.
     */
    private void initView() {
        // 뒤로가기
        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(v -> finish());

        emptyLayout = fv(R.id.layout_empty_channel);
        listLayout = fv(R.id.layout_list);
        lv =  fv(R.id.lv);

        list = new ArrayList<>();

        // A grid with a span count of 1 lays the rows out as one column.
        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);

        // adapter
        adapter = new MyIDolChannelAdapter(this, R.layout.item_idol_my_more, list, iDolChannelAdapterListener);
        lv.setAdapter(adapter);

        // Long-press drag is disabled in the callback, so a drag starts only when the adapter
        // calls `onStartDrag`.
        helper = new ItemTouchHelper(createHelperCallback());
        helper.attachToRecyclerView(lv);
        refreshList();
    }

    /**
     * A field initializer, so it already exists when `initView` passes it to the adapter.
     */
    MyIDolChannelAdapter.MyIDolChannelAdapterListener iDolChannelAdapterListener = new MyIDolChannelAdapter.MyIDolChannelAdapterListener() {
        @Override
        public void onStartDrag(ReAbstractViewHolder holder) {
            helper.startDrag(holder);
        }

        @Override
        public void onRecommendButtonClick(int position, ChannelItem item) {
            // A null item opens no dialog.
            if( item == null) return;
            RecommendDialog dialog = RecommendDialog.newInstance(RecommendDialog.TAG);
            RecommendDialog.RecommendDialogListener listener = new RecommendDialog.RecommendDialogListener() {
                @Override
                public void onRecommendChannel(int category) {

                    DatabaseReference recommendRef = FirebaseDatabase
                            .getInstance("https://YOUR_FIREBASE_PROJECT.firebaseio.com/")
                            .getReference()
                            .child("recommend_channel")
                            .child("KPOP_STREAM")
                            .getRef();

                    RecommendItem recommendItem = new RecommendItem();
                    recommendItem.setChannelId(item.getChannelId());
                    recommendItem.setTitle(item.getTitle());
                    recommendItem.setCategory(category);
                    recommendItem.setAt(System.currentTimeMillis());

                    // `push()` adds a child under a newly generated key, so each recommendation
                    // becomes a new entry instead of overwriting an earlier one. The local insert
                    // lets `alreadyRecommendChannel` report true on the next refresh.
                    recommendRef.push().setValue(recommendItem.getData());
                    db.insertOrUpdateRecommendItem(recommendItem);
                    refreshList();
                }

                @Override
                public void onCancelRecommend() {
                    // Rebinds the rows without reloading from `db`.
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
            };
            dialog.setListener(listener);
            sdf(dialog);
            dialog.setItem(item);
        }

        @Override
        public void onDeleteButtonClick(int position, ChannelItem item) {
            String msg = String.format(r.s(R.string.message_channel_remove), item.getTitle());
            MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
            dialog.setMessage(msg);
            dialog.setPositiveLabel(r.s(R.string.delete));
            dialog.setPositiveListener((fragment, tag) -> {
                // The row is not removed locally. The item is marked as not added, with `addedAt`
                // 0 and index -1, and stored. `refreshList` then rebuilds the list from what
                // `getMyIDolChannelItems` returns.
                item.setAdded(false);
                item.setAddedAt(0L);
                item.setIndex(-1);
                db.insertOrUpdateChannelItem(item);
                refreshList();
            });
            dialog.setNegativeLabel(r.s(R.string.cancel));
            sdf(dialog);
        }

        @Override
        public void OnItemLongClick(int position, ChannelItem item) {

        }

        @Override
        public void OnItemClick(int position, ChannelItem item) {
            // Open Channel Detail Activity.
            Intent intent = new Intent(ChannelListActivity.this, ChannelDetailActivity.class);
            // Passing the item as an extra requires `ChannelItem` to be `Serializable` or
            // `Parcelable`.
            intent.putExtra(Common.INTENT_CHANNEL_ITEM, item);
            startActivity(intent);
        }
    };

    private void refreshList() {
        if(list == null) list = new ArrayList<>();
        else list.clear();
        if(db != null) {
            List<ChannelItem> myIDolChannelItems = db.getMyIDolChannelItems();
            if(myIDolChannelItems != null && myIDolChannelItems.size() > 0) {
                for(int i = 0; i < myIDolChannelItems.size(); i++) {
                    // This only ever sets the flag to true. Each item costs one
                    // `alreadyRecommendChannel` lookup.
                    if(db.alreadyRecommendChannel(myIDolChannelItems.get(i).getChannelId())) {
                        myIDolChannelItems.get(i).setRecommended(true);
                    }
                }
                list.addAll(myIDolChannelItems);
            }
        }
        if (adapter != null) adapter.notifyDataSetChanged();
        boolean isEmpty = list.size() > 0 ? false : true;
        emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        listLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Removes the item, then inserts it at the target. For example, moving 0 to 2 in [A,B,C,D]
     * gives [B,C,D] and then [B,C,A,D]. Afterwards every item is renumbered 0..n-1 and written
     * back, so each call does n index writes.
     */
    private void moveItem(int oldPosition, int newPosition) {
        ChannelItem itemAtOldPosition = list.get(oldPosition);
        list.remove(oldPosition);
        list.add(newPosition, itemAtOldPosition);
        adapter.notifyItemMoved(oldPosition, newPosition);

        for(int i = 0; i < list.size(); i++) {
            ChannelItem item = list.get(i);
            item.setIndex(i);
            db.updateChannelItemIndex(item);
        }
    }

    private ItemTouchHelper.Callback createHelperCallback() {
        // Rows can be dragged in all four directions. Swiping is switched off by
        // `isItemViewSwipeEnabled`, so the swipe flags and the empty `onSwiped` have no effect.
        return new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                ItemTouchHelper.START | ItemTouchHelper.END) {
            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                // Called for each row the dragged item passes, so the list and the stored indices
                // follow every step of the drag.
                moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true; // true if moved, false otherwise
            }
            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }
        };
    }
}
