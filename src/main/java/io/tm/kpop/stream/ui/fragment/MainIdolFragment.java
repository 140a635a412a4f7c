/*
 * Builds the main idol screen: a horizontal strip of the channels returned by
 * db.getMyIDolChannelItems, an empty-state layout, a top banner ad, and a two-tab ViewPager
 * holding a boy GroupFragment and a girl GroupFragment. The strip's list is shared with
 * MyIDolChannelAdapter and refilled in place, and the empty state is toggled from its size. Adding
 * a channel in either group page calls groupFragmentListener, which reloads the strip right away.
 * Visibility hints reload the strip and are passed on to both group pages.
 */
package io.tm.kpop.stream.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.adapter.MyIDolChannelAdapter;
import io.tm.kpop.stream.adapter.ReAbstractViewHolder;
import io.tm.kpop.stream.base.BaseFragment;
import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.ui.ChannelDetailActivity;
import io.tm.kpop.stream.ui.ChannelListActivity;
import io.tm.kpop.stream.ui.dialog.GuideAddChannelDialog;

import java.util.ArrayList;
import java.util.List;

public class MainIdolFragment extends BaseFragment{
    /**
     * Kept after setupViewPager creates them so that setUserVisibleHint can pass hints on to the
     * pages.
     */
    GroupFragment boyGroupFragment;
    GroupFragment girlGroupFragment;

    ImageButton idolMoreButton;

    LinearLayout emptyLayout;
    LinearLayout hintLayout;

    RecyclerView lv;
    /**
     * The same instance is given to the adapter in initView, so every reload clears and refills it
     * instead of replacing it.
     */
    ArrayList<ChannelItem> list;
    LinearLayoutManager manager;
    MyIDolChannelAdapter adapter;

    AdView topAdView;

    TabLayout tabLayout;
    ViewPager viewPager;

    MainMyFragmentListener listener;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
        initAdView();
        // A visibility hint that came before the views could not fill the strip.
        refreshList();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads on both show and hide, once initView has made the views refreshList uses.
        if (lv != null) refreshList();
        // Each page is passed true whatever isVisibleToUser is, so each page whose views exist
        // reshuffles its list here.
        if (boyGroupFragment != null) {
            boyGroupFragment.setUserVisibleHint(true);
        }
        if (girlGroupFragment != null) {
            girlGroupFragment.setUserVisibleHint(true);
        }
    }

    /**
     * Needs initView to have run, because the visibility lines at the end write to idolMoreButton,
     * emptyLayout and lv without checking for null.
     */
    public void refreshList(){
        if (list == null) {
            list = new ArrayList<>();
        } else {
            list.clear();
        }

        if (db != null) {
            List<ChannelItem> tempList = db.getMyIDolChannelItems();
            // A null or empty result leaves the list empty, which switches the screen to the empty
            // state.
            if (tempList != null && tempList.size() > 0) {
                list.addAll(tempList);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // For example, with zero items the empty layout is shown while the more button and the
        // strip are hidden; with one or more items it is the other way round.
        boolean isEmpty = list.size() <= 0;
        idolMoreButton.setVisibility(isEmpty ? View.GONE: View.VISIBLE);
        emptyLayout.setVisibility(isEmpty ? View.VISIBLE: View.GONE);
        lv.setVisibility(isEmpty ? View.GONE: View.VISIBLE);
    }
    @Override
    public int getLayoutId() {
        return R.layout.fragment_main_idol;
    }
    private void initView(){

        idolMoreButton = fv(R.id.button_my_idol_more);
        idolMoreButton.setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), ChannelListActivity.class));
        });
        emptyLayout = fv(R.id.layout_empty_my_idol);
        hintLayout = fv(R.id.layout_button_how_to_use);
        hintLayout.setOnClickListener(view -> {
            sdf(GuideAddChannelDialog.newInstance(GuideAddChannelDialog.TAG));
        });

        lv = fv(R.id.lv_my_idol);
        // The list is created before the adapter so that the adapter receives this instance.
        list = new ArrayList<>();

        manager = new LinearLayoutManager(getActivity());
        // A horizontal orientation makes the channels scroll sideways as a strip.
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        lv.setLayoutManager(manager);

        adapter = new MyIDolChannelAdapter(getActivity(), R.layout.item_idol_my, list, iDolChannelAdapterListener);
        lv.setAdapter(adapter);

        viewPager = fv(R.id.viewpager);
        // With two pages and a limit of 2, both group pages stay built while the user swipes
        // between them.
        viewPager.setOffscreenPageLimit(2);
        setupViewPager(viewPager);
        tabLayout = fv(R.id.tabs_main);
        // setupWithViewPager takes the tab titles from the adapter's getPageTitle, so
        // setupViewPager has to set the adapter first.
        tabLayout.setupWithViewPager(viewPager);
    }
    private void initAdView(){
        topAdView = fv(R.id.adview_top);
        topAdView.loadAd(new AdRequest.Builder().build());
    }

    private void setupViewPager(ViewPager viewPager) {
        // The pages are registered with this fragment's child manager, so they live and are
        // restored with it.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        boyGroupFragment = new GroupFragment();
        // The type is set before the page builds its views, because GroupFragment reads it on its
        // first fill.
        boyGroupFragment.setGroupType(GroupFragment.TYPE_GROUP_BOY);
        boyGroupFragment.setListener(groupFragmentListener);
        adapter.addFrag(boyGroupFragment, r.s(R.string.tab_group_boy));

        girlGroupFragment = new GroupFragment();
        girlGroupFragment.setGroupType(GroupFragment.TYPE_GROUP_GIRL);
        girlGroupFragment.setListener(groupFragmentListener);
        adapter.addFrag(girlGroupFragment, r.s(R.string.tab_group_girl));

        viewPager.setAdapter(adapter);
    }

    GroupFragment.GroupFragmentListener groupFragmentListener = new GroupFragment.GroupFragmentListener() {
        @Override
        public void onChannelAdded() {
            // Repeats the reload steps of refreshList, so a channel added in a group page appears
            // in the strip at once.
            if (list == null) {
                list = new ArrayList<ChannelItem>();
            } else {
                list.clear();
            }
            if (db != null) {
                List<ChannelItem> tempList = db.getMyIDolChannelItems();
                if (tempList != null && tempList.size() > 0) {
                    list.addAll(tempList);
                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            {
                boolean isEmpty = list.size() <= 0;
                idolMoreButton.setVisibility(isEmpty ? View.GONE: View.VISIBLE);
                emptyLayout.setVisibility(isEmpty ? View.VISIBLE: View.GONE);
                lv.setVisibility(isEmpty ? View.GONE: View.VISIBLE);
            }
        }
    };

    MyIDolChannelAdapter.MyIDolChannelAdapterListener iDolChannelAdapterListener = new MyIDolChannelAdapter.MyIDolChannelAdapterListener() {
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
        public void onStartDrag(ReAbstractViewHolder viewHolder) {

        }

        @Override
        public void onRecommendButtonClick(int position, ChannelItem item) {

        }

        @Override
        public void onDeleteButtonClick(int position, ChannelItem item) {

        }
    };
    /**
     * Holds two parallel lists indexed by page position; addFrag appends to both, so
     * getPageTitle(i) always names the page that getItem(i) returns. All pages are added before
     * setAdapter.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance that was built up front. FragmentPagerAdapter calls getItem
            // only when its FragmentManager does not already hold a page for that position.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    public interface MainMyFragmentListener{
        public void openChannelDetail(ChannelItem item);
    }

    public void setListener(MainMyFragmentListener listener) {
        this.listener = listener;
    }
}
