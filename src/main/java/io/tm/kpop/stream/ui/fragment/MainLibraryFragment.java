/*
 * Fills the library tab: two counts, one for today's videos and one for liked videos, plus entries
 * that open TodayVideosActivity, FavoriteVideosActivity and a rate-app action. setData reads the
 * items through db and writes the counts into the labels. It runs once the views are built and
 * again whenever the page becomes visible. The rate-app entry hands its work to the registered
 * MainLibraryFragmentListener.
 */
package io.tm.kpop.stream.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.base.BaseFragment;
import io.tm.kpop.stream.common.Util;
import io.tm.kpop.stream.data.TodayVideoItem;
import io.tm.kpop.stream.ui.FavoriteVideosActivity;
import io.tm.kpop.stream.ui.TodayVideosActivity;

import java.util.ArrayList;
import java.util.List;

public class MainLibraryFragment extends BaseFragment {

    LinearLayout todayVideosLayout;
    TextView todayVideosText;

    LinearLayout likedVideosLayout;
    TextView likedVideosText;

    LinearLayout rateAppLayout;

    MainLibraryFragmentListener listener;
    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
        // A visibility hint that came before the labels could not show the counts.
        setData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Counts are reloaded only when the page becomes visible, and hiding it does nothing; the
        // labels are null-checked in setData, so a hint that comes before onCreateView only reads
        // data.
        if (isVisibleToUser) {
            setData();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main_library;
    }

    private void initView(){
        todayVideosLayout = fv(R.id.button_today_videos);
        todayVideosLayout.setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), TodayVideosActivity.class));
        });
        todayVideosText = fv(R.id.text_today_videos);
        likedVideosLayout = fv(R.id.button_liked_videos);
        likedVideosLayout.setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), FavoriteVideosActivity.class));
        });
        likedVideosText = fv(R.id.text_liked_videos);

        rateAppLayout = fv(R.id.button_rate_app);
        rateAppLayout.setOnClickListener(view -> {
            // With no listener set, tapping rate app does nothing.
            if (listener != null) {
                listener.onOpenRateApp();
            }
        });
    }

    private void setData(){
        // Without db the labels keep whatever text the layout gives them.
        if (db == null) {
            return;
        }
        // Collects only the items that pass today's date check; its size is the number shown.
        List<TodayVideoItem> videos = new ArrayList<>();

        //Today Videos
        if (true) {
            List<TodayVideoItem> tempList = new ArrayList<>();
            tempList.addAll(db.getTodayVideoItems());
            // An item counts as today when Util.getCompareDateString gives the same string for its
            // history time as for now, compared ignoring case.
            String today = Util.getCompareDateString(System.currentTimeMillis());

            for(TodayVideoItem item: tempList){
                String itemDay = Util.getCompareDateString(item.getHistoryAt());
                if (today.equalsIgnoreCase(itemDay)) {
                    videos.add(item);
                }
            }

            if (todayVideosText != null) {
                // The count goes into the format_videos string; for example, three matching items
                // format the string with 3.
                todayVideosText.setText(String.format(r.s(R.string.format_videos), videos.size()));
            }
        }

        //Favorite
        if (true) {
            // Liked videos are counted in full, with no date filter, unlike the today count above.
            int favoriteCount = db.getFavoriteItems().size();
            if (likedVideosText != null) {
                likedVideosText.setText(String.format(r.s(R.string.format_videos), favoriteCount));
            }
        }

    }

    public void setListener(MainLibraryFragmentListener listener) {
        this.listener = listener;
    }

    public interface MainLibraryFragmentListener{
        public void onOpenRateApp();
    }
}
