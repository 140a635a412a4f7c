/*
 * Shows the channel items of one group category as a shuffled single-column list, with the
 * category chosen through setGroupType before the page fills itself. refreshList rebuilds the list
 * that the adapter already holds and then notifies the adapter. It runs once when the views are
 * built, again each time the page becomes visible, and on a pull to refresh. Tapping an item opens
 * ChannelDetailActivity. The add button marks the item as added, saves it through db and tells the
 * registered GroupFragmentListener.
 */
package io.tm.kpop.stream.ui.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.adapter.GroupChannelAdapter;
import io.tm.kpop.stream.base.BaseFragment;
import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.ui.ChannelDetailActivity;

import java.util.ArrayList;
import java.util.Collections;

public class GroupFragment extends BaseFragment{
    public static final int TYPE_GROUP_BOY = 0;
    public static final int TYPE_GROUP_GIRL = 1;
    /**
     * Read only by refreshList, so a change made through setGroupType shows on the next refresh;
     * any value but TYPE_GROUP_BOY selects the girl category.
     */
    int currType = TYPE_GROUP_BOY;
    /**
     * initView hands this same instance to the adapter, so refreshList has to refill it in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    ArrayList<ChannelItem> list;
    RecyclerView lv;
    LinearLayoutManager layoutManager;
    GroupChannelAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    GroupFragmentListener listener;

    public interface GroupFragmentListener{
        public void onChannelAdded();
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before onCreateView has built the views, lv is null and the hint is only recorded;
        // initView does the first fill itself.
        if (lv == null) {
            return;
        }
        if (isVisibleToUser) {
            refreshList();
        }
    }

    private void refreshList(){
        if (lv == null) {
            return;
        }
        if (list == null) {
            list = new ArrayList<ChannelItem>();
        } else {
            // Clearing instead of replacing keeps the adapter's reference to this list valid.
            list.clear();
        }
        // Any type other than TYPE_GROUP_BOY loads the girl groups.
        if (currType == TYPE_GROUP_BOY) {
            list.addAll(db.getChannelItemsByCategory(ChannelItem.CATEGORY_BOY));
        } else {
            list.addAll(db.getChannelItemsByCategory(ChannelItem.CATEGORY_GIRL));
        }
        // The list is shuffled on every refresh, so the order changes each time the page is shown
        // or pulled.
        Collections.shuffle(list);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Does not refresh by itself; the new type is used by the next refreshList call.
     */
    public void setGroupType(int type){
        currType = type;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_group;
    }
    private void initView(){
        refreshLayout = fv(R.id.layout_refresh);
        refreshLayout.setColorSchemeResources(R.color.red_a100);
        refreshLayout.setOnRefreshListener(refreshListener);
        lv = fv(R.id.lv);
        list = new ArrayList<>();
        // A span count of 1 lays the grid out as one column.
        layoutManager = new GridLayoutManager(getActivity(), 1);

        lv.setLayoutManager(layoutManager);
        adapter = new GroupChannelAdapter(getActivity(), R.layout.item_idol_group, list, adapterListener);
        lv.setAdapter(adapter);
        refreshList();
    }

    GroupChannelAdapter.GroupChannelAdapterListener adapterListener = new GroupChannelAdapter.GroupChannelAdapterListener() {
        @Override
        public void OnItemClick(int position, ChannelItem item) {
            Intent intent = new Intent(getActivity(), ChannelDetailActivity.class);
            intent.putExtra(Common.INTENT_CHANNEL_ITEM, item);
            startActivity(intent);
        }

        @Override
        public void OnItemLongClick(int position, ChannelItem item) {

        }

        @Override
        public void onAddButtonClick(int position, ChannelItem item) {
            // The added flag, time and index are set on the item before it is written, so the
            // saved record carries all three.
            item.setAdded(true);
            item.setAddedAt(System.currentTimeMillis());
            // Takes the next index after the highest in use; for example, a maximum of 4 gives
            // this item 5.
            item.setIndex(db.getMyIdolChannelMaxIndex() + 1);
            db.insertOrUpdateChannelItem(item);
            // With no listener set, the item is still saved and only the notification is skipped.
            if (listener != null) {
                listener.onChannelAdded();
            }
        }
    };

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshList();
            // refreshList finishes synchronously, so the spinner can be stopped as soon as it
            // returns.
            refreshLayout.setRefreshing(false);
        }
    };

    public void setListener(GroupFragmentListener listener) {
        this.listener = listener;
    }
}
