/*
 * Shows one channel passed in the launching intent: its banner, subscriber count, an
 * add-to-my-idol button and a list of its videos, with a draggable player panel on top. initView
 * wires the views and starts a network request. The request's JSON goes through ParseVideoListTask
 * into the shared list, with house-ad rows mixed in, and UpdateChannelImagesTask may refresh the
 * banner and avatar from a scraped page. Tapping a video runs PlayVideoTask, which scrapes related
 * videos into a playlist and hands it to PlaylistFragment and PlayerFragment inside the
 * DraggablePanel. The two fragment listeners relay events between player and playlist, and the
 * panel's state drives back handling, pausing and resuming.
 */
package io.tm.kpop.stream.ui;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.github.pedrovgs.DraggableListener;
import com.github.pedrovgs.DraggablePanel;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.adapter.ChannelVideoAdapter;
import io.tm.kpop.stream.base.BaseActivity;
import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.common.LogUtil;
import io.tm.kpop.stream.ui.dialog.MessageDialog;
import io.tm.kpop.stream.common.Util;
import io.tm.kpop.stream.data.AdInfoItem;
import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.data.VideoItem;
import io.tm.kpop.stream.network.KTV_network;
import io.tm.kpop.stream.ui.fragment.PlayerFragment;
import io.tm.kpop.stream.ui.fragment.PlaylistFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Uses app and db from BaseActivity. The channel must arrive as a Parcelable extra, or the
 * activity finishes before any view is built.
 */
public class ChannelDetailActivity extends BaseActivity {

    ImageButton backButton;
    LinearLayout loadingLayout;
    LottieAnimationView loadingLottie;

    //툴바 뷰
    Toolbar toolbar;
    ImageView bannerImage;
    NestedScrollView nestedScrollView;

    LinearLayout subscribersLayout;
    TextView subscribersText;
    LinearLayout playButton;

    //채널 추가 버튼 뷰
    LinearLayout addButton;
    ImageView addImage;
    TextView addText;
    LottieAnimationView addLottie;

    //리사이클러 뷰
    RecyclerView lv;
    LinearLayoutManager manager;
    ChannelVideoAdapter adapter;
    /**
     * Backs the adapter. The adapter is built around this same object, so ParseVideoListTask
     * refills it in place with clear and addAll and then notifies. It holds video rows and
     * house-ad rows; an ad row's channel id is Common.ID_CHANNEL_DETAIL_ADS.
     */
    ArrayList<VideoItem> list;

    DraggablePanel draggablePanel;
    PlayerFragment playerFragment;
    PlaylistFragment playlistFragment;

    /**
     * Read from the intent in onCreate and needed by nearly every method below.
     * UpdateChannelImagesTask changes its thumbnail, banner and lastAt in place.
     */
    ChannelItem channelItem;

    /**
     * Ad entries from app, pruned in onCreate to those with an image. One entry is picked at
     * random for each ad row.
     */
    ArrayList<AdInfoItem> adInfoItems;
    /**
     * Set to the ad most recently chosen while building the list. Each ad row copies the fields it
     * needs, so only the last pick remains here.
     */
    AdInfoItem showAdInfoItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_detail);
        // Starts locked in portrait; only onFullScreened switches to landscape and back.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Without an intent or a channel extra there is nothing to show, so the activity finishes
        // before initView runs.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        } else {
            channelItem = intent.getParcelableExtra(Common.INTENT_CHANNEL_ITEM);
            if (channelItem == null) {
                finish();
                return;
            }
        }

        // Entries without an image are removed from the list app returns. The walk goes backward
        // so a removal doesn't shift indexes still to be checked; e.g. with entries 0..4, removing
        // 3 leaves 0..2 where they were.
        adInfoItems = app.getAdInfoItems();
        if (adInfoItems != null && adInfoItems.size() > 0) {
            for (int i = adInfoItems.size() - 1; i >= 0; i--) {
                if (TextUtils.isEmpty(adInfoItems.get(i).getImage())) {
                    adInfoItems.remove(i);
                }
            }
        }

        // Runs only after channelItem is known to be non-null, which initView relies on
        // throughout.
        initView();
    }

    @Override
    public void onBackPressed() {
        // Back is handled here only when there is no player fragment or its isBackPressed()
        // returns true. Then a visible, maximized panel is minimized and a visible, minimized one
        // is closed to the left. Only when neither applies does the activity go back.
        if (playerFragment == null || playerFragment.isBackPressed()) {
            if (draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE && draggablePanel.isMaximized()) {
                draggablePanel.minimize();
            } else if (draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE && draggablePanel.isMinimized()) {
                draggablePanel.closeToLeft();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a visible, minimized panel is closed when the activity pauses; a maximized or
        // hidden one is left as it is.
        if (draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE && draggablePanel.isMinimized()) {
            draggablePanel.closeToLeft();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initView() {
        backButton = fv(R.id.button_back);
        backButton.setOnClickListener((view) -> finish());

        loadingLayout = fv(R.id.layout_loading);
        // Hidden at start; startLoading and endLoading toggle it during the network request and
        // the tasks.
        loadingLayout.setVisibility(View.GONE);
        loadingLottie = fv(R.id.lottie_loading);

        toolbar = fv(R.id.toolbar);
        toolbar.setTitle(channelItem.getTitle());
        bannerImage = fv(R.id.image_banner);
        nestedScrollView = fv(R.id.nestedscrollview);

        subscribersLayout = fv(R.id.layout_subscribers);
        // Hidden until channel data has loaded. ParseVideoListTask decides visibility from the
        // subscribers value.
        subscribersLayout.setVisibility(View.GONE);
        subscribersText = fv(R.id.text_subscribers);
        // Filled from the intent's channel at once, and set again in ParseVideoListTask once the
        // list request completes.
        subscribersText.setText(channelItem.getSubscribers());

        playButton = fv(R.id.button_channel_play);
        playButton.setOnClickListener((view) -> {
            // Does nothing until ParseVideoListTask has filled the list.
            if (list == null || list.isEmpty()) {
                return;
            }

            // The house-ad rows are no videos, so they stay out of the playlist.
            ArrayList<VideoItem> videos = new ArrayList<>();
            for (VideoItem item : list) {
                if (!Common.ID_CHANNEL_DETAIL_ADS.equals(item.getChannelId())) videos.add(item);
            }

            if (playlistFragment != null) {
                playlistFragment.refreshList(videos);
            }

            // list.get(0) is a video row, not an ad, because ad rows are inserted from index 1 on.
            if (playerFragment != null) {
                playerFragment.startPlay(list.get(0).getVideoId());
            }

            // The first play only makes the hidden panel visible; later plays maximize the panel
            // that is already shown.
            if (draggablePanel.getVisibility() == View.GONE) {
                draggablePanel.setVisibility(View.VISIBLE);
            } else {
                draggablePanel.maximize();
            }
        });

        addButton = fv(R.id.layout_button_channel_add);
        addButton.setOnClickListener((view) -> {
            // Marks the channel as added, with the current time and index
            // db.getMyIdolChannelMaxIndex()+1, which places it after the highest index stored;
            // e.g. a maximum of 4 gives index 5. The animation runs only if
            // insertOrUpdateChannelItem reports success; otherwise the button keeps its old look.
            channelItem.setAdded(true);
            channelItem.setAddedAt(System.currentTimeMillis());
            channelItem.setIndex(db.getMyIdolChannelMaxIndex()+1);
            if (db.insertOrUpdateChannelItem(channelItem)) {
                addImage.setVisibility(View.GONE);
                addLottie.setVisibility(View.VISIBLE);
                addLottie.playAnimation();
            }
        });
        addImage = fv(R.id.image_channel_add);
        // The initial look follows isAdded(): an added channel shows the violet icon and text and
        // a disabled button, any other channel shows the pink add state.
        addImage.setImageResource(channelItem.isAdded() ? R.drawable.ic_added_my_idol_violet_24 : R.drawable.ic_add_my_idol_color_24);
        addText = fv(R.id.text_channel_add);
        addText.setText(r.s(channelItem.isAdded() ? R.string.added : R.string.add));
        addText.setTextColor(r.c(this, channelItem.isAdded() ? R.color.violet_a100 : R.color.pink_a100));
        addButton.setEnabled(!channelItem.isAdded());
        addLottie = fv(R.id.lottie_add_idol);
        addLottie.setVisibility(View.GONE);
        // When the add animation ends, the button switches to its added state and is disabled, so
        // the add can't be repeated from this screen.
        addLottie.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                addLottie.setVisibility(View.GONE);
                addImage.setVisibility(View.VISIBLE);
                addImage.setImageResource(R.drawable.ic_added_my_idol_violet_24);
                addText.setText(r.s(R.string.added));
                addText.setTextColor(r.c(ChannelDetailActivity.this, R.color.violet_a100));
                addButton.setEnabled(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        lv = fv(R.id.lv);
        list = new ArrayList<>();
        // A one-column GridLayoutManager, so rows lay out like a vertical list.
        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);
        adapter = new ChannelVideoAdapter(this, R.layout.item_channel_detail, list, new ChannelVideoAdapter.ChannelVideoAdapterListener() {
            @Override
            public void OnItemClick(int index, VideoItem item) {
                if (item == null) {
                    return;
                }

                // Ad rows carry the advertised package name in their etag, which launchApp opens.
                // Any other row starts PlayVideoTask to build a related-video playlist.
                if(Common.ID_CHANNEL_DETAIL_ADS.equalsIgnoreCase(item.getChannelId())) {
                    adapter.notifyItemRemoved(index);

                    launchApp(item.getEtag());
                } else {
                    new PlayVideoTask().execute(item);
                }
            }

            @Override
            public void OnItemLongClick(int index, VideoItem item) {

            }

            @Override
            public void onAdsCloseButtonClick(int index) {
                adapter.notifyItemRemoved(index);
            }
        });
        lv.setAdapter(adapter);

        //Draggable Panel 스크린
        draggablePanel = fv(R.id.draggable_panel);
        // The fragment manager must be set and both fragments attached before initializeView. The
        // panel then stays GONE until the first play.
        draggablePanel.setFragmentManager(getSupportFragmentManager());
        playerFragment = new PlayerFragment();
        playerFragment.setListener(playerFragmentListener);
        draggablePanel.setTopFragment(playerFragment);
        playlistFragment = new PlaylistFragment();
        playlistFragment.setListener(playlistFragmentListener);
        draggablePanel.setBottomFragment(playlistFragment);
        draggablePanel.initializeView();
        draggablePanel.setVisibility(View.GONE);
        hookDraggablePanelListeners();

        // currentDate and getLastAt() go through the same Util formatting, so comparing the
        // strings tells whether the channel was last refreshed on another day.
        String currentDate = Util.getCompareDateString(System.currentTimeMillis());
        if (!TextUtils.isEmpty(channelItem.getBanner())) {
            // The Glide load is posted to the banner view's queue, so it runs after the current
            // setup pass.
            bannerImage.post(() -> {
                Glide.with(ChannelDetailActivity.this)
                        .load(channelItem.getBanner())
                        .fitCenter()
                        .into(bannerImage);
            });
        }

        // Banner and avatar are scraped again when there is no banner yet or the last refresh was
        // on an earlier day. The task stores a new lastAt, so a second visit on the same day skips
        // it.
        if (TextUtils.isEmpty(channelItem.getBanner()) || !Util.getCompareDateString(channelItem.getLastAt()).equalsIgnoreCase(currentDate)) {
            //썸네일 업데이트
            new UpdateChannelImagesTask().execute(channelItem);
        }

        try {
            // The overlay is shown before the request; every result path, success, false or error,
            // ends up in endLoading.
            startLoading();
            // Requests the channel's videos with channel type "1". Only a response whose first
            // value is true is parsed; a false one or an error ends the loading.
            KTV_network.getVideoList(channelItem.getChannelId(), "1")
                    .flatMap(response -> Observable.just(response))
                    .doOnError(throwable -> {
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        if (result.first) {
                            new ParseVideoListTask().execute(result.second.toString());
                        } else {
                            endLoading();
                        }
                    }, throwable -> {
                        throwable.printStackTrace();
                        endLoading();
                    });
        } catch (Exception e) {
            LogUtil.log(e.getMessage());
        }

    }

    private void hookDraggablePanelListeners() {
        // Maximizing resumes playback and closing to either side pauses it; minimizing leaves the
        // player running.
        draggablePanel.setDraggableListener(new DraggableListener() {
            @Override public void onMaximized() {
                playVideo();
            }

            @Override public void onMinimized() {
            }

            @Override public void onClosedToLeft() {
                pauseVideo();
            }

            @Override public void onClosedToRight() {
                pauseVideo();
            }
        }
        );
    }

    private void pauseVideo() {
        if (playerFragment != null) {
            playerFragment.pauseVideo();
        }
    }

    private void playVideo() {
        if (playerFragment != null) {
            playerFragment.playVideo();
        }
    }

    private void startLoading() {
        if (loadingLayout == null) {
            return;
        }

        loadingLottie.playAnimation();
        // The repeat count is set high so the animation keeps looping until endLoading cancels it.
        loadingLottie.setRepeatCount(10000);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void endLoading() {
        if (loadingLayout == null) {
            return;
        }

        // Each step checks state first, so a second call has no further effect.
        if (loadingLottie.isAnimating()) {
            loadingLottie.cancelAnimation();
        }

        if (loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Relays player events to the playlist and turns player requests, fullscreen and taps, into
     * panel and orientation changes.
     */
    PlayerFragment.PlayerFragmentListener playerFragmentListener = new PlayerFragment.PlayerFragmentListener() {

        @Override
        public void setVideoTime(long currentTime, long duration, boolean fromSeek) {
            if (playlistFragment != null) {
                // Passes progress to the playlist's controls, including whether the update came
                // from a seek.
                playlistFragment.setVideoTime(currentTime, duration, fromSeek);
            }
        }

        @Override
        public void setVideoControl(boolean isPlaying) {
            if (playlistFragment != null) {
                playlistFragment.setVideoControl(isPlaying);
            }
        }

        @Override
        public void onVideoLoaded(String videoId) {
            // Autoplay happens only while the panel is visible, so a load that finishes after the
            // panel was hidden doesn't start playback.
            if (draggablePanel.getVisibility() == View.VISIBLE && playerFragment != null) {
                playerFragment.playVideo();
            }

            if (playlistFragment != null) {
                playlistFragment.loaded(videoId);
            }
        }

        @Override
        public void onVideoLoadFail(String videoId) {
            if (playlistFragment != null) {
                // The dialog is shown only when loadFailed returns true. Confirming it calls
                // deletePlayNext on the playlist.
                if (playlistFragment.loadFailed(videoId)) {
                    MessageDialog dg = MessageDialog.newInstance(MessageDialog.TAG);
                    dg.setMessage(r.s(R.string.message_not_playable));
                    dg.setPositiveListener((dialog, tag) -> {
                        if (playlistFragment != null) {
                            playlistFragment.deletePlayNext();
                        }
                    });

                    dg.setPositiveLabel(r.s(R.string.ok));
                    sdf(dg);
                }
            }
        }

        @Override
        public void onVideoEnded() {
            if (playlistFragment != null && playerFragment != null) {
                // An empty next id means the playlist has run out, so playback simply stops.
                String nextVideoId = playlistFragment.getNextVideoId();
                if (!TextUtils.isEmpty(nextVideoId)) {
                    playerFragment.startPlay(nextVideoId);
                }
            }
        }

        @Override
        public void onClickedPlayerLayout() {
            // Tapping the mini player restores the panel; tapping the full-size player toggles
            // fullscreen.
            if (draggablePanel != null && draggablePanel.isMinimized()) {
                draggablePanel.maximize();
            } else {
                if (playerFragment != null) {
                    playerFragment.onFullscreenButtonClicked();
                }
            }
        }

        @Override
        public void onFullScreened(boolean isFullScreen) {
            // Fullscreen forces landscape and leaving it forces portrait again, matching the lock
            // set in onCreate.
            if (isFullScreen) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    };

    /**
     * Turns playlist controls into player and panel calls. Previous, next and changed-video all
     * restart the player with the given id, and isPlaying always reports false.
     */
    PlaylistFragment.PlaylistFragmentListener playlistFragmentListener = new PlaylistFragment.PlaylistFragmentListener() {
        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public void onAddedChannel() {

        }

        @Override
        public void onMiniButtonClick() {
            // Only minimizes a panel that isn't minimized already.
            if (!draggablePanel.isMinimized()) {
                draggablePanel.minimize();
            }
        }

        @Override
        public void onAddedFavoriteVideo() {

        }

        @Override
        public void onChangedVideo(String videoId) {
            if (playerFragment != null) {
                playerFragment.startPlay(videoId);
            }
        }

        @Override
        public void onChangedPlaylist(ArrayList<String> videoIds) {

        }

        @Override
        public void onFullScreenButtonClicked() {
            if (playerFragment != null) {
                playerFragment.onFullscreenButtonClicked();
            }
        }

        @Override
        public void onSeekMoved(int progress) {
            if (playerFragment != null) {
                // The progress value is passed to the player unchanged.
                playerFragment.onSeekMoved(progress);
            }
        }

        @Override
        public void onPrevButtonClicked(String videoId) {
            if (playerFragment != null) {
                playerFragment.startPlay(videoId);
            }
        }

        @Override
        public void onNextButtonClicked(String videoId) {
            if (playerFragment != null) {
                playerFragment.startPlay(videoId);
            }
        }

        @Override
        public void onPlayButtonClicked() {
            if (playerFragment != null) {
                playerFragment.onPlayButtonClicked();
            }
        }

        @Override
        public void onPauseButtonClicked() {
            if (playerFragment != null) {
                playerFragment.pauseVideo();
            }
        }
    };

    /**
     * Turns the JSON array text from the video-list request into VideoItems off the main thread.
     * Back on the main thread, it refills list, mixes in ad rows and ends the loading started in
     * initView.
     */
    class ParseVideoListTask extends AsyncTask<String, Void, ArrayList<VideoItem>> {

        @Override
        protected void onPreExecute() {
            startLoading();
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(String... strings) {
            // A null string yields null, which onPostExecute treats like a parse failure.
            String result = strings[0];
            if (result == null) {
                return null;
            }

            ArrayList<VideoItem> items = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(result);
                for (int i=0; i<jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        VideoItem item = new VideoItem(jsonObject);

                        // Each item is stamped with this channel's id, title, thumbnail and
                        // category. The channel id is what tells video rows apart from ad rows
                        // later.
                        if (channelItem != null) {
                            item.setChannelId(channelItem.getChannelId());
                            item.setChannelTitle(channelItem.getTitle());
                            item.setChannelThumbnail(channelItem.getThumbnail());
                            item.setChannelCategory(channelItem.getCategory());
                        }

                        items.add(item);
                    }
                }
            } catch (Exception e) {

                // One malformed entry fails the whole batch: null is returned instead of a partial
                // list.
                e.printStackTrace();
                return null;
            }

            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> videoItems) {
            super.onPostExecute(videoItems);

            // A missing or empty subscriber value hides the row; otherwise the row shows the
            // channel's current value.
            boolean noSubscribers = TextUtils.isEmpty(channelItem.getSubscribers());
            subscribersLayout.setVisibility(noSubscribers ? View.GONE : View.VISIBLE);
            if (!noSubscribers) {
                subscribersText.setText(channelItem.getSubscribers());
            }

            // On a parse failure the current list is left untouched and the loading ends. The
            // subscribers row above is still updated.
            if(videoItems == null ){
                endLoading();
                return;
            }

            if(list == null){
                list = new ArrayList<>();
            }
            list.clear();
            list.addAll(videoItems);

            if (adInfoItems != null && adInfoItems.size() > 0) {
                for (int i=0; i<videoItems.size(); i++) {
                    // An ad row goes in at each index i below the video count with i % 10 == 1,
                    // counted in the growing list. With 25 videos, ads land at 1 (after v0), at 11
                    // (before v10) and at 21 (before v19), giving 28 rows. One video gets no ad,
                    // and i never exceeds the list size, so list.add stays in range.
                    if (i%10 == 1) {
                        // Each ad row picks on its own, so the same ad can appear more than once.
                        int index = new Random().nextInt(adInfoItems.size());
                        showAdInfoItem = adInfoItems.get(index);
                        VideoItem item = new VideoItem();
                        item.setChannelId(Common.ID_CHANNEL_DETAIL_ADS);
                        item.setTitle(showAdInfoItem.getTitle());
                        item.setThumbnail(showAdInfoItem.getImage());
                        item.setDescription(showAdInfoItem.getMessage());
                        // The package name travels in the etag field; OnItemClick passes it to
                        // launchApp.
                        item.setEtag(showAdInfoItem.getPackageName());
                        list.add(i, item);
                    }
                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            if (nestedScrollView != null) {
                // Scrolls to the top after a 10 ms delay, giving the new rows a chance to lay out
                // first.
                nestedScrollView.postDelayed(()->{nestedScrollView.scrollTo(0,0);},10);
            }

            endLoading();
        }
    }

    /**
     * Scrapes the channel's video page at Common.URL_Y for its header data. It copies the last
     * avatar URL and the last mobile banner URL into the channel and stores the channel with a new
     * lastAt.
     */
    class UpdateChannelImagesTask extends AsyncTask<ChannelItem, Void, ChannelItem> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ChannelItem doInBackground(ChannelItem... channelItems) {
            boolean isUpdated = false;
            // This local shadows the field. Execute is given the field itself, so the setters
            // below change the activity's channel item.
            ChannelItem channelItem = channelItems[0];
            if (channelItem == null) {
                return null;
            }

            String url = Common.URL_Y + "/channel/"+channelItem.getChannelId()+"/videos?view=0&flow=list";
            try {
                Document doc = Jsoup.connect(url).get();
                if (doc == null) {
                    return null;
                }

                // Only the first script with either ytInitialData marker is used. Once it parses,
                // the loop returns, and any parse error ends the task through the outer catch.
                for (Element ele : doc.select("script")) {
                    String data = ele.toString();

                    if (data.indexOf("var ytInitialData") < 0 && data.indexOf("window[\"ytInitialData\"]") < 0) {
                        continue;
                    }

                    String result;
                    // In the window form the object text ends where the ytInitialPlayerResponse
                    // marker begins; in the var form it runs to the end of the script text.
                    // Trimming and cutting at the last ';' then leaves the object, e.g. 'var
                    // ytInitialData = {"a":1};</script>' becomes '{"a":1}'. Text without any ';'
                    // makes substring throw, which ends the task.
                    if (data.indexOf("window[\"ytInitialData\"]") >= 0) {
                        result = data.substring(data.indexOf("{"), data.indexOf("window[\"ytInitialPlayerResponse\"]"));
                        debug_message_init = "window ytInitialData";
                    } else {
                        result = data.substring(data.indexOf("{"));
                        debug_message_init = "var ytInitialData";
                    }

                    if (TextUtils.isEmpty(result)) {
                        continue;
                    }

                    result = result.trim();
                    result = result.substring(0, result.lastIndexOf(";"));
                    if (TextUtils.isEmpty(result)) {
                        continue;
                    }

                    JSONObject header = new JSONObject(result).getJSONObject("header");
                    JSONObject headerData = header.getJSONObject("c4TabbedHeaderRenderer");

                    String bannerUrl = "";
                    if (headerData.has("mobileBanner")) {
                        JSONArray bannerThumbnails = headerData.getJSONObject("mobileBanner").getJSONArray("thumbnails");
                        if (bannerThumbnails != null && bannerThumbnails.length() > 0) {
                            JSONObject o = bannerThumbnails.getJSONObject(bannerThumbnails.length()-1);
                            if (o != null && o.has("url")) {
                                bannerUrl = o.getString("url");
                            }

                            if (!TextUtils.isEmpty(bannerUrl)) {
                                if (bannerUrl.indexOf("https:") < 0) {
                                    bannerUrl = "https:" + bannerUrl;
                                }
                            }
                        }
                    }

                    String thumbnail = "";
                    // The avatar follows the same rule as the banner: last entry, 'https:' added
                    // when absent.
                    if (headerData.has("avatar")) {
                        JSONArray avatarThumbnails = headerData.getJSONObject("avatar").getJSONArray("thumbnails");
                        if (avatarThumbnails != null && avatarThumbnails.length() > 0) {
                            JSONObject o = avatarThumbnails.getJSONObject(avatarThumbnails.length()-1);
                            if (o != null && o.has("url")) {
                                thumbnail = o.getString("url");
                            }

                            if (!TextUtils.isEmpty(thumbnail)) {
                                if (thumbnail.indexOf("https:") < 0) {
                                    thumbnail = "https:" + thumbnail;
                                }
                            }
                        }
                    }

                    // A field changes only for a non-empty value that differs ignoring case.
                    // isUpdated then decides whether onPostExecute reloads the banner.
                    if (!TextUtils.isEmpty(thumbnail) && !thumbnail.equalsIgnoreCase(channelItem.getThumbnail())) {
                        channelItem.setThumbnail(thumbnail);
                        isUpdated = true;
                    }

                    if (!TextUtils.isEmpty(bannerUrl) && !bannerUrl.equalsIgnoreCase(channelItem.getBanner())) {
                        channelItem.setBanner(bannerUrl);
                        isUpdated = true;
                    }

                    // lastAt is stored even when nothing changed, which keeps initView from
                    // repeating the scrape on the same day.
                    channelItem.setLastAt(System.currentTimeMillis());
                    db.insertOrUpdateChannelItem(channelItem);

                    if (isUpdated) {
                        return channelItem;
                    }

                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(ChannelItem channelItem) {
            super.onPostExecute(channelItem);

            // Null stands for both no change and failure, so the log line appears in either case.
            // A non-null result reloads the banner from the updated channel.
            if (channelItem == null) {
                LogUtil.log("THUMBNAIL_UPDATE :: fail");
                return;
            }

            Glide.with(ChannelDetailActivity.this)
                    .load(channelItem.getBanner())
                    .fitCenter()
                    .into(bannerImage);
        }
    }

    /**
     * Scrapes the watch page of the tapped video for related videos. If any are found, the tapped
     * video plays first with the related ones after it.
     */
    private class PlayVideoTask extends AsyncTask<VideoItem, Void, ArrayList<VideoItem>> {

        @Override
        protected void onPreExecute() {
            startLoading();
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(VideoItem... videoItems) {
            VideoItem videoItem = videoItems[0];
            if (videoItem == null) {
                return null;
            }

            ArrayList<VideoItem> playlist = new ArrayList<>();


            try {
                Document doc = Jsoup.connect(Common.URL_Y + "/watch?v=" + videoItem.getVideoId()).get();
                if (doc == null) {
                    return null;
                }

                // Scripts are tried in order until one yields at least one related video. The
                // tapped item is then put at index 0 and the loop stops.
                for (Element ele : doc.select("script")) {
                    String data = ele.toString();

                    if (data.indexOf("var ytInitialData") < 0 && data.indexOf("window[\"ytInitialData\"]") < 0) {
                        continue;
                    }

                    String result;
                    if (data.indexOf("window[\"ytInitialData\"]") >= 0) {
                        result = data.substring(data.indexOf("{"), data.indexOf("window[\"ytInitialPlayerResponse\"]"));
                        debug_message_init = "window ytInitialData";
                    } else {
                        result = data.substring(data.indexOf("{"));
                        debug_message_init = "var ytInitialData";
                    }

                    if (TextUtils.isEmpty(result)) {
                        continue;
                    }

                    result = result.trim();
                    result = result.substring(0, result.lastIndexOf(";"));
                    if (TextUtils.isEmpty(result)) {
                        continue;
                    }

                    // a script whose data can't be parsed is skipped and the next one is tried
                    try {
                        JSONObject contents = new JSONObject(result).getJSONObject("contents");
                        JSONObject twoColumnWatchNextResults = contents.getJSONObject("twoColumnWatchNextResults");
                        JSONObject secondaryResults = twoColumnWatchNextResults.getJSONObject("secondaryResults");
                        JSONObject secondaryRS = secondaryResults.getJSONObject("secondaryResults");
                        JSONArray resultArray = secondaryRS.getJSONArray("results");

                        // Each result entry is tried both as videoPrimaryInfoRenderer and as
                        // compactVideoRenderer. getJSONObject throws for a missing key, so only
                        // the matching shape adds an item, and a bad entry is skipped on its own.
                        for (int i=0; i<resultArray.length(); i++) {
                            String videoId;
                            String title;
                            String description;
                            String thumbnail = "";

                            try {
                                JSONObject object = resultArray.getJSONObject(i);
                                if (object != null) {
                                    object = object.getJSONObject("videoPrimaryInfoRenderer");
                                    if (object != null) {
                                        videoId = object.getString("videoId");

                                        // The title comes from simpleText, else from the first
                                        // run's text, else it is empty.
                                        if (object.getJSONObject("title").has("simpleText")) {
                                            title = object.getJSONObject("title").getString("simpleText");
                                        } else if (object.getJSONObject("title").has("runs")) {
                                            title = object.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text");
                                        } else {
                                            title = "";
                                        }

                                        // The description joins the view count and the published
                                        // time with a bullet, as in 'X views • Y ago'; either
                                        // field missing drops the whole entry.
                                        description = object.getJSONObject("viewCountText").getString("simpleText") + " \u2022 " + object.getJSONObject("publishedTimeText").getString("simpleText");

                                        JSONArray thumbnails = object.getJSONObject("thumbnail").getJSONArray("thumbnails");
                                        if (thumbnails != null && thumbnails.length() > 0) {
                                            thumbnail = thumbnails.getJSONObject(thumbnails.length()-1).getString("url");
                                        }

                                        VideoItem item = new VideoItem();
                                        item.setVideoId(videoId);
                                        item.setThumbnail(thumbnail);
                                        item.setTitle(title);
                                        item.setDescription(description);
                                        // Items are stamped with the current time as their history
                                        // time.
                                        item.setHistoryAt(System.currentTimeMillis());

                                        try {
                                            playlist.add(item);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }

                            try {
                                JSONObject object = resultArray.getJSONObject(i);
                                if (object != null) {
                                    object = object.getJSONObject("compactVideoRenderer");
                                    if (object != null) {
                                        videoId = object.getString("videoId");

                                        if (object.getJSONObject("title").has("simpleText")) {
                                            title = object.getJSONObject("title").getString("simpleText");
                                        } else if (object.getJSONObject("title").has("runs")) {
                                            title = object.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text");
                                        } else {
                                            title = "";
                                        }

                                        // Unlike the block above, this one resets thumbnail to
                                        // empty when the array is empty, so no earlier entry's URL
                                        // carries over.
                                        description = object.getJSONObject("viewCountText").getString("simpleText") + " \u2022 " + object.getJSONObject("publishedTimeText").getString("simpleText");

                                        JSONArray thumbnails = object.getJSONObject("thumbnail").getJSONArray("thumbnails");
                                        if (thumbnails != null && thumbnails.length() > 0) {
                                            thumbnail = thumbnails.getJSONObject(thumbnails.length()-1).getString("url");
                                        } else {
                                            thumbnail = "";
                                        }
                                        VideoItem item = new VideoItem();
                                        item.setVideoId(videoId);
                                        item.setThumbnail(thumbnail);
                                        item.setTitle(title);
                                        item.setDescription(description);
                                        item.setHistoryAt(System.currentTimeMillis());
                                        playlist.add(item);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }

                    if (playlist.size() > 0) {
                        playlist.add(0, videoItem);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return playlist;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> videoItems) {
            // A size above 1 means related videos were found after the tapped one. Otherwise the
            // list is empty and only the loading ends.
            if (videoItems.size() > 1) {
                if (playlistFragment != null) {
                    playlistFragment.refreshList(videoItems);
                }

                if (playerFragment != null) {
                    playerFragment.startPlay(videoItems.get(0).getVideoId());
                }

                if (draggablePanel.getVisibility() == View.GONE) {
                    draggablePanel.setVisibility(View.VISIBLE);
                } else {
                    draggablePanel.maximize();
                }

                endLoading();
            } else {
                endLoading();
            }
        }
    }

    /**
     * Looks only among launcher activities. A package counts as present when a launcher activity's
     * package name starts with the given name, so 'com.a' also matches 'com.ab'.
     */
    private boolean isPackageInstalled(String packageName) {
        boolean isExist = false;

        PackageManager pkgMgr = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launcherApps = pkgMgr.queryIntentActivities(mainIntent, 0);

        try {
            for (int i=0; i<launcherApps.size(); i++) {
                if (launcherApps.get(i).activityInfo.packageName.startsWith(packageName)) {
                    isExist = true;
                    break;
                }
            }
        } catch (Exception e) {
            isExist = false;
        }

        return isExist;
    }

    /**
     * An installed package is started in a new task. Otherwise, or when any step throws (e.g. when
     * getLaunchIntentForPackage returns null), Common.PLAYSTORE_URL plus the package name is
     * opened with ACTION_VIEW.
     */
    private void launchApp(String packageName) {
        try {
            if (isPackageInstalled(packageName)) {
                Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else {
                Uri uri = Uri.parse(Common.PLAYSTORE_URL + packageName);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } catch (Exception e) {
            Uri uri = Uri.parse(Common.PLAYSTORE_URL + packageName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Records which of the two script forms the last scrape matched; both scraping tasks write it.
     */
    String debug_message_init = "";
}
