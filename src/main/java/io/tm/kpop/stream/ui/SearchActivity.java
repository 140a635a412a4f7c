/*
 * Runs a video search screen. A keyword that is typed or picked from history is saved with
 * db.insertOrUpdateKeywordItem, and then SearchTask loads a results page from Common.URL_Y, cuts
 * the ytInitialData JSON out of a script tag and fills resultList, adding the next page when the
 * list is scrolled to its end. Clicking a result starts PlayVideoTask, which reads that video's
 * watch page for related entries over up to four attempts. It then gives the clicked video plus
 * the related ones to playlistFragment and playerFragment inside draggablePanel. The two fragment
 * listeners pass playback events between player and playlist, two banner ads are filled at random
 * on resume, and both tasks share the loading overlay, whose visibility also holds back paging.
 */
package io.tm.kpop.stream.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.github.pedrovgs.DraggableListener;
import com.github.pedrovgs.DraggablePanel;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.adapter.ChannelAdapter;
import io.tm.kpop.stream.adapter.KeywordAdapter;
import io.tm.kpop.stream.adapter.ReAbstractViewHolder;
import io.tm.kpop.stream.adapter.VideoAdapter;
import io.tm.kpop.stream.base.BaseActivity;
import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.ui.dialog.MessageDialog;
import io.tm.kpop.stream.common.Util;
import io.tm.kpop.stream.data.AdInfoItem;
import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.data.KeywordItem;
import io.tm.kpop.stream.data.VideoItem;
import io.tm.kpop.stream.ui.fragment.PlayerFragment;
import io.tm.kpop.stream.ui.fragment.PlaylistFragment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SearchActivity extends BaseActivity {

    ImageButton        backButton;

    /**
     * The loading overlay. Its visibility also serves as the busy flag that the scroll listener
     * checks before it asks for another page.
     */
    LinearLayout       loadingLayout;
    LottieAnimationView loadingLottie;

    // 키워드
    EditText           searchEdit;
    ImageButton        editDelButton;
    ImageButton        searchButton;

    LinearLayout       emptyLayout;
    TextView           emptyText;
    TextView           resultText;


    /**
     * The keyword history section. refreshKeywordItems shows either this or emptyLayout, never
     * both at once.
     */
    LinearLayout keywordLayout;
    ImageButton keywordAllDelButton;
    RecyclerView keywordLv;
    LinearLayoutManager keywordManager;
    /**
     * The list given to KeywordAdapter. refreshKeywordItems only clears and refills it and never
     * replaces the instance.
     */
    ArrayList<KeywordItem> keywordItems;
    KeywordAdapter keywordAdapter;

    RecyclerView resultLv;
    LinearLayoutManager resultManager;
    /**
     * The list given to VideoAdapter. SearchTask clears it for page 1 and adds later pages to the
     * end of it.
     */
    ArrayList<VideoItem> resultList;
    VideoAdapter resultAdapter;

    // 광고
    ArrayList<AdInfoItem> adInfoItems;
    RelativeLayout        aAdLayout;
    RelativeLayout        bAdLayout;

    ImageView             aAdIcon;
    ImageView             bAdIcon;

    TextView              aAdTitle;
    TextView              aAdMessage;
    TextView              bAdTitle;
    TextView              bAdMessage;

    ImageButton           aAdCloseButton;
    ImageButton           bAdCloseButton;

    /**
     * The ad shown in the first banner, picked by refreshAdView. Its package name is launched when
     * that banner is clicked.
     */
    AdInfoItem            aAdInfoItem;
    AdInfoItem            bAdInfoItem;

    /**
     * The last search result that was clicked. PlayVideoTask retries run again with this item
     * until playAttemptCount reaches four.
     */
    VideoItem videoItem;
    /**
     * refreshList reloads channelList from db.getChannelItems() and notifies this adapter only
     * when it has been set.
     */
    ChannelAdapter adapter;
    ArrayList<ChannelItem> channelList;

    PlayerFragment playerFragment;
    PlaylistFragment playlistFragment;
    /**
     * Holds playerFragment on top and playlistFragment below. It stays GONE until PlayVideoTask
     * first has a playlist to show.
     */
    DraggablePanel draggablePanel;

    /**
     * Watches resultLv and starts the next SearchTask page when the end of the list comes into
     * full view.
     */
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The cast works because resultLv uses a GridLayoutManager, which is a subclass of
            // LinearLayoutManager.
            LinearLayoutManager lm = LinearLayoutManager.class.cast(recyclerView.getLayoutManager());
            // Load the next page once the last item is fully visible
            if (lm.findLastCompletelyVisibleItemPosition() >= lm.getItemCount() - 1) {
                // Paging happens only after a search has run, because searchKeyword starts out
                // empty, and not while a load is still showing its loading screen.
                if (!TextUtils.isEmpty(searchKeyword) && loadingLayout.getVisibility() != View.VISIBLE) {
                    // page is raised before the task starts because SearchTask reads this field
                    // when it builds its URL. For example, after a search sets page to 1, the
                    // first scroll to the end fetches page 2.
                    page++;
                    new SearchTask().execute(searchKeyword);
                }
            }
        }
    };

    /**
     * Gets player events and passes time and play state on to playlistFragment. It also handles
     * load failure, the end of a video and fullscreen changes itself.
     */
    PlayerFragment.PlayerFragmentListener playerFragmentListener = new PlayerFragment.PlayerFragmentListener() {
        @Override
        public void setVideoTime(long currentTime, long playerDuration, boolean fromSeek) {
            if (playlistFragment != null) {
                playlistFragment.setVideoTime(currentTime, playerDuration, fromSeek);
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
            // A loaded video starts playing only while the panel is shown. Otherwise it just stays
            // loaded.
            if (draggablePanel.getVisibility() == View.VISIBLE) {
                if (playerFragment != null) {
                    playerFragment.playVideo();
                }
            }
            if (playlistFragment != null) {
                playlistFragment.loaded(videoId);
            }
        }

        @Override
        public void onVideoLoadFail(String videoId) {
            if (playlistFragment != null) {
                // The dialog appears only when playlistFragment.loadFailed returns true for that
                // id. Its OK action calls deletePlayNext on the playlist.
                if (playlistFragment.loadFailed(videoId)) {
                    MessageDialog messageDialog = MessageDialog.newInstance(MessageDialog.TAG);
                    messageDialog.setMessage(r.s(R.string.message_not_playable));

                    messageDialog.setPositiveListener((dialog, tag) -> {
                        if (playlistFragment != null) {
                            playlistFragment.deletePlayNext();
                        }
                    });
                    messageDialog.setPositiveLabel(r.s(R.string.ok));
                    sdf(messageDialog);
                }
            }
        }

        @Override
        public void onVideoEnded() {
            if (playlistFragment != null && playerFragment != null) {
                // An empty id means the playlist has nothing after the current video, so playback
                // stops there.
                String nextVideoId = playlistFragment.getNextVideoId();
                if (!TextUtils.isEmpty(nextVideoId)) {
                    playerFragment.startPlay(nextVideoId);
                }
            }
        }

        @Override
        public void onClickedPlayerLayout() {
            // A tap on the minimized player brings the panel back to full size. A tap on the
            // full-size player toggles fullscreen instead.
            if (draggablePanel != null && draggablePanel.isMinimized()) {
                draggablePanel.maximize();
            } else if (playerFragment != null) {
                playerFragment.onFullscreenButtonClicked();
            }
        }

        @Override
        public void onFullScreened(boolean isFullScreen) {
            // Landscape is forced while fullscreen and portrait otherwise, matching the portrait
            // default that onCreate sets.
            if (isFullScreen) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    };
    /**
     * Turns playlist controls into playerFragment calls. Previous, next and changed-video all
     * start the given id in the same way.
     */
    PlaylistFragment.PlaylistFragmentListener playlistFragmentListener = new PlaylistFragment.PlaylistFragmentListener() {
        @Override
        public void onMiniButtonClick() {
            // 플레이어 작게 보기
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
        public void onChangedPlaylist(ArrayList<String> playlist) {

        }

        @Override
        public void onAddedChannel() {
            // Adding a channel from the playlist reloads channelList so that its adapter, when
            // set, shows the new entry.
            refreshList();
        }

        @Override
        public void onFullScreenButtonClicked() {
            if (playerFragment != null) {
                playerFragment.onFullscreenButtonClicked();
            }
        }

        @Override
        public void onSeekMoved(int seekPosition) {
            if (playerFragment != null) {
                playerFragment.onSeekMoved(seekPosition);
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

        @Override
        public boolean isPlaying() {
            return false;
        }
    };

    /**
     * Orientation is fixed to portrait here and changes only through onFullScreened.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // initView must run first, because the ad code and onResume use the views it binds, such
        // as searchEdit and emptyLayout.
        initView();

        adInfoItems = app.getAdInfoItems();
        // The ad views are bound when there is at least one ad and banners are enabled, or on
        // the first resume that shows them. clearAdView's null checks cover the case where they
        // were never bound.
        if (adInfoItems != null && adInfoItems.size() > 0) {
            if (sp.isShowBannerAd()) {
                initAdView();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The activity's own back steps run only when there is no playerFragment or its
        // isBackPressed() returns true. If the call returns false, this press does nothing more
        // here.
        if (playerFragment == null || playerFragment.isBackPressed()) {
            if (draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE &&
                    draggablePanel.isMaximized()) {
                draggablePanel.minimize();
            } else if (draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE &&
                    draggablePanel.isMinimized()) {
                draggablePanel.closeToLeft();
            } else {
                // Once the panel is out of the way, back first hides the results to show the
                // history or empty view again, and only the next press leaves the screen.
                if (resultLv != null && resultLv.getVisibility() == View.VISIBLE) {
                    resultLv.setVisibility(View.GONE);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // History is reloaded on every resume. This also picks between emptyLayout and
        // keywordLayout before the keyboard check below reads emptyLayout.
        refreshKeywordItems();

        // The keyboard opens when there is no search history to show and closes otherwise. The
        // call is posted 80 ms later on searchEdit's queue instead of running at once.
        if (emptyLayout != null && emptyLayout.getVisibility() == View.VISIBLE) {
            searchEdit.postDelayed(() -> Util.showKeyBoard(searchEdit), 80);
        } else {
            searchEdit.postDelayed(() -> Util.hideKeyBoard(searchEdit), 80);
        }

        if (adInfoItems != null && adInfoItems.size() > 0 && sp.isShowBannerAd()) {
            // aAdLayout stays null until initAdView runs, so the banner views are bound on the
            // first resume that can show ads if onCreate skipped them.
            if (aAdLayout == null) initAdView();
            refreshAdView();
        } else {
            clearAdView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only a minimized panel is closed when the screen pauses. A full-size panel is left as it
        // is.
        if (draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE &&
                draggablePanel.isMinimized()) {
            draggablePanel.closeToLeft();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds every view and wires its listeners. The search edit, search button and history click
     * all run the same save-reset-search steps.
     */
    private void initView() {
        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(v -> finish());

        loadingLayout = fv(R.id.layout_loading);
        // Starting hidden matters, because both the paging guard and endLoading read this
        // visibility.
        loadingLayout.setVisibility(View.GONE);
        loadingLottie = fv(R.id.lottie_loading);

        // Search
        searchEdit = fv(R.id.edit_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while the edit has text. Typing one letter shows it,
                // and deleting that letter hides it again.
                boolean isEmpty = TextUtils.isEmpty(s.toString());

                editDelButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
        });
        // Only the search action starts a query, but true is returned for every action, so each
        // editor action counts as handled here.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String search = searchEdit.getText().toString().trim();

                // Input made only of spaces trims to empty. It gets a toast and leaves history,
                // page and searchKeyword unchanged.
                if (TextUtils.isEmpty(search)) {
                    Util.showToast(SearchActivity.this, r.s(R.string.search_empty_main), false);
                    return true;
                }

                Util.hideKeyBoard(searchEdit);

                // The keyword is saved with count 1 and the current time. How an existing entry
                // with the same text is merged is up to db.insertOrUpdateKeywordItem.
                KeywordItem keywordItem = new KeywordItem()
                        .setKeywordKey(search)
                        .setKeywordCount(1)
                        .setKeywordAt(System.currentTimeMillis());

                db.insertOrUpdateKeywordItem(keywordItem);

                refreshKeywordItems();

                // A new search resets page to 1, which makes SearchTask clear resultList instead
                // of adding to it. Setting searchKeyword also lets the scroll listener page from
                // now on.
                page = 1;
                searchKeyword = search;
                searchRepeat = 0;

                new SearchTask().execute(searchKeyword);
            }
            return true;
        });

        editDelButton = fv(R.id.button_edit_del);
        // Emptying the text fires afterTextChanged, which hides this button again.
        editDelButton.setOnClickListener(v -> {
            searchEdit.setText("");
        });
        searchButton = fv(R.id.button_search);
        // Follows the keyboard search path step by step, from the empty-input toast to starting
        // SearchTask.
        searchButton.setOnClickListener(v -> {
            String search = searchEdit.getText().toString().trim();

            if (TextUtils.isEmpty(search)) {
                Util.showToast(SearchActivity.this, r.s(R.string.search_empty_main), false);
                return;
            }

            Util.hideKeyBoard(searchEdit);

            KeywordItem keywordItem = new KeywordItem()
                    .setKeywordKey(search)
                    .setKeywordCount(1)
                    .setKeywordAt(System.currentTimeMillis());

            db.insertOrUpdateKeywordItem(keywordItem);

            refreshKeywordItems();

            page = 1;
            searchKeyword = search;
            searchRepeat = 0;

            new SearchTask().execute(searchKeyword);
        });


        emptyLayout = fv(R.id.layout_empty);
        emptyText = fv(R.id.text_message_empty);
        resultText = fv(R.id.text_message_result);

        keywordLayout = fv(R.id.layout_search_history);
        keywordAllDelButton = fv(R.id.button_delete_all);
        // Clearing the whole history asks first. Only the delete choice removes all entries and
        // refreshes, which then shows emptyLayout.
        keywordAllDelButton.setOnClickListener(v -> {
            MessageDialog messageDialog = MessageDialog.newInstance(MessageDialog.TAG);
            messageDialog.setMessage(r.s(R.string.message_search_history_remove));
            messageDialog.setPositiveListener((dialog, tag) -> {

                db.deleteAllKeywordItems();
                refreshKeywordItems();

            });

            messageDialog.setPositiveLabel(r.s(R.string.delete));
            messageDialog.setNegativeLabel(r.s(R.string.cancel));
            sdf(messageDialog);
        });

        keywordLv = fv(R.id.lv_search_history);
        keywordItems = new ArrayList<>();
        // A GridLayoutManager with one span lays the history out as a single column.
        keywordManager = new GridLayoutManager(SearchActivity.this, 1);
        keywordLv.setLayoutManager(keywordManager);
        keywordAdapter = new KeywordAdapter(SearchActivity.this, R.layout.item_search_keyword, keywordItems, new KeywordAdapter.KeywordAdapterListener() {
            @Override
            public void OnItemLongClick(int position, KeywordItem item) {

            }

            @Override
            public void onDeleteButtonClick(int position, KeywordItem item) {
                // Removing one entry reloads the whole list from db. If it was the last entry,
                // emptyLayout takes its place.
                db.deleteKeywordItem(item);
                refreshKeywordItems();
            }

            @Override
            public void OnItemClick(int position, KeywordItem item) {
                // A history entry runs its own keyword again and updates its saved time. The text
                // in searchEdit is left unchanged.
                String keyword = item.getKeywordKey();

                if (TextUtils.isEmpty(keyword)) {
                    return;
                }

                Util.hideKeyBoard(searchEdit);

                KeywordItem keywordItem = new KeywordItem()
                        .setKeywordKey(keyword)
                        .setKeywordCount(1)
                        .setKeywordAt(System.currentTimeMillis());

                db.insertOrUpdateKeywordItem(keywordItem);

                refreshKeywordItems();

                page = 1;
                searchKeyword = keyword;
                searchRepeat = 0;

                new SearchTask().execute(keyword);
            }
        });
        keywordLv.setAdapter(keywordAdapter);


        resultLv = fv(R.id.lv);
        resultList = new ArrayList<>();
        // A one-column grid again. Being a LinearLayoutManager subclass, it satisfies the cast in
        // onScrollListener.
        resultManager = new GridLayoutManager(SearchActivity.this, 1);
        resultLv.setLayoutManager(resultManager);
        resultAdapter = new VideoAdapter(SearchActivity.this, R.layout.item_videos_search_result, resultList, new VideoAdapter.VideoAdapterListener() {

            @Override
            public void OnItemLongClick(int position, VideoItem item) {

            }

            @Override
            public void onStartDrag(ReAbstractViewHolder viewHolder) {

            }

            @Override
            public void OnItemClick(int position, VideoItem item) {
                // A null item is ignored, so videoItem and playAttemptCount keep their values from
                // the last real click.
                if (item != null) {
                    // The item is kept so that PlayVideoTask can retry with the same video, and
                    // its attempts are counted from zero.
                    videoItem = item;
                    playAttemptCount = 0;
                    new PlayVideoTask().execute(item);
                }
            }
        });
        resultLv.setAdapter(resultAdapter);
        resultLv.addOnScrollListener(onScrollListener);

        draggablePanel = fv(R.id.draggable_panel);
        // The fragment manager is given before the fragments. initializeView comes only after both
        // top and bottom fragments are set.
        draggablePanel.setFragmentManager(getSupportFragmentManager());

        playerFragment = new PlayerFragment();
        playerFragment.setListener(playerFragmentListener);
        draggablePanel.setTopFragment(playerFragment);
        playlistFragment = new PlaylistFragment();
        playlistFragment.setListener(playlistFragmentListener);
        draggablePanel.setBottomFragment(playlistFragment);

        draggablePanel.initializeView();
        // The panel stays hidden after it is built. PlayVideoTask shows it when it first has
        // results.
        draggablePanel.setVisibility(View.GONE);

        hookDraggablePanelListeners();
    }

    /**
     * Reloads the history from db into keywordItems and shows emptyLayout or keywordLayout
     * depending on whether any entry exists.
     */
    private void refreshKeywordItems() {
        if (keywordItems == null) {
            keywordItems = new ArrayList<>();
        }

        keywordItems.clear();
        keywordItems.addAll(db.getKeywordItems());

        if (keywordAdapter != null) {
            keywordAdapter.notifyDataSetChanged();
        }

        // Zero entries counts as empty, so emptyLayout is shown and keywordLayout is hidden.
        boolean isEmptyKeywordItems = keywordItems.size() <= 0;

        emptyLayout.setVisibility(isEmptyKeywordItems ? View.VISIBLE : View.GONE);
        keywordLayout.setVisibility(isEmptyKeywordItems ? View.GONE : View.VISIBLE);
    }

    /**
     * Binds both banner views. These listeners read aAdInfoItem and bAdInfoItem, so refreshAdView
     * must have filled them before a click.
     */
    private void initAdView() {
        aAdLayout = fv(R.id.layout_ad_c);
        // Clicking a banner hides only that banner, stores the time with sp.setBannerAdCloseAt and
        // opens the ad's package through launchApp.
        aAdLayout.setOnClickListener(v -> {
            aAdLayout.setVisibility(View.GONE);
            sp.setBannerAdCloseAt(System.currentTimeMillis());
            launchApp(aAdInfoItem.getPackageName());

        });
        bAdLayout = fv(R.id.layout_ad_d);
        bAdLayout.setOnClickListener(v -> {
            bAdLayout.setVisibility(View.GONE);
            sp.setBannerAdCloseAt(System.currentTimeMillis());
            launchApp(bAdInfoItem.getPackageName());

        });

        aAdIcon = fv(R.id.image_icon_ad_c);
        bAdIcon = fv(R.id.image_icon_ad_d);

        aAdTitle = fv(R.id.text_title_ad_c);
        aAdMessage = fv(R.id.text_message_ad_c);
        bAdTitle = fv(R.id.text_title_ad_d);
        bAdMessage = fv(R.id.text_message_ad_d);

        aAdCloseButton = fv(R.id.button_ad_close_c);
        // Either close button hides both banners and stores the close time, but it opens nothing.
        aAdCloseButton.setOnClickListener(v -> {
            aAdLayout.setVisibility(View.GONE);
            bAdLayout.setVisibility(View.GONE);

            sp.setBannerAdCloseAt(System.currentTimeMillis());
        });

        bAdCloseButton = fv(R.id.button_ad_close_d);
        bAdCloseButton.setOnClickListener(v -> {
            aAdLayout.setVisibility(View.GONE);
            bAdLayout.setVisibility(View.GONE);

            sp.setBannerAdCloseAt(System.currentTimeMillis());
        });
    }

    /**
     * Callers make sure adInfoItems is not empty, since nextInt needs a positive bound. The two
     * picks are independent: with three ads each index is 0 to 2, and both banners can show the
     * same ad.
     */
    private void refreshAdView() {
        int randomIndex = new Random().nextInt(adInfoItems.size());
        aAdInfoItem = adInfoItems.get(randomIndex);

        int randomIndex2 = new Random().nextInt(adInfoItems.size());
        bAdInfoItem = adInfoItems.get(randomIndex2);

        // Both banners are made visible on each call, so a banner closed earlier shows again on
        // the next resume while sp.isShowBannerAd() is still true.
        aAdLayout.setVisibility(View.VISIBLE);
        bAdLayout.setVisibility(View.VISIBLE);

        // An empty icon URL skips the load, and the ImageView keeps whatever image it had before.
        if (!TextUtils.isEmpty(aAdInfoItem.getIcon())) {

            Glide.with(this).load(aAdInfoItem.getIcon()).asBitmap().centerCrop()
                    .into(new BitmapImageViewTarget(aAdIcon) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // Replaces the loaded bitmap with a version that has rounded corners.
                            // The 5 dp radius is converted to pixels for this activity.
                            RoundedBitmapDrawable roundedBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            roundedBitmapDrawable.setCornerRadius(Util.convertDpToPixel(5, SearchActivity.this));

                            aAdIcon.setImageDrawable(roundedBitmapDrawable);
                        }
                    });
        }
        if (!TextUtils.isEmpty(bAdInfoItem.getIcon())) {

            Glide.with(this).load(bAdInfoItem.getIcon()).asBitmap().centerCrop()
                    .into(new BitmapImageViewTarget(bAdIcon) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable roundedBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            roundedBitmapDrawable.setCornerRadius(Util.convertDpToPixel(5, SearchActivity.this));

                            bAdIcon.setImageDrawable(roundedBitmapDrawable);
                        }
                    });
        }

        aAdTitle.setText(aAdInfoItem.getTitle());
        aAdMessage.setText(aAdInfoItem.getMessage());

        bAdTitle.setText(bAdInfoItem.getTitle());
        bAdMessage.setText(bAdInfoItem.getMessage());

    }

    /**
     * Hides whatever banners were bound. Before initAdView has run, both fields are null and
     * nothing happens.
     */
    private void clearAdView() {
        if (aAdLayout != null) {
            aAdLayout.setVisibility(View.GONE);
        }
        if (bAdLayout != null) {
            bAdLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Scans the activities that show in the launcher instead of looking up the package directly.
     * Any activity whose package name starts with packageName counts as a match, and an exception
     * during the scan gives false.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean isInstalled = false;

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> packageList = pm.queryIntentActivities(intent, 0);

        try {
            for (ResolveInfo ri : packageList) {
                if (ri.activityInfo.packageName.startsWith(packageName)) {
                    isInstalled = true;
                    break;
                }
            }
        } catch (Exception e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * An installed package is opened through its launch intent in a new task. Otherwise
     * Common.PLAYSTORE_URL with the package name added is opened with ACTION_VIEW.
     */
    private void launchApp(String packageName) {
        try {
            if (isPackageInstalled(packageName)) {
                {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else {
                {
                    Uri uri = Uri.parse(Common.PLAYSTORE_URL + packageName);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            }
        } catch (Exception e) {
            // Also reached when the launch intent is null, because addFlags then throws. Opening
            // the store link is the fallback in that case too.
            Uri uri = Uri.parse(Common.PLAYSTORE_URL + packageName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    private void refreshList() {
        if (channelList == null) {
            channelList = new ArrayList<>();
        }

        channelList.clear();
        channelList.addAll(db.getChannelItems());

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Maximizing resumes playback and closing to either side pauses it. Minimizing leaves the
     * video playing.
     */
    private void hookDraggablePanelListeners() {
        draggablePanel.setDraggableListener(new DraggableListener() {
            @Override
            public void onMaximized() {
                playVideo();
            }

            @Override
            public void onMinimized() {
                //Empty
            }

            @Override
            public void onClosedToLeft() {

                pauseVideo();
            }

            @Override
            public void onClosedToRight() {
                pauseVideo();
            }
        });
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

    /**
     * Builds a playlist for one clicked video by reading the related entries embedded in its watch
     * page. onPostExecute starts a new instance to retry.
     */
    private class PlayVideoTask extends AsyncTask<VideoItem, Void, ArrayList<VideoItem>> {
        @Override
        protected void onPreExecute() {
            startLoading();
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(VideoItem... videoItems) {

            // This local is the task argument and hides the field of the same name. OnItemClick
            // and the retries both pass the field videoItem in.
            VideoItem videoItem = videoItems[0];

            if (videoItem == null) {
                return null;
            }

            ArrayList<VideoItem> videoList = new ArrayList<>();
            try {
                String url= Common.URL_Y + "/watch?v=" + videoItem.getVideoId();

                Document document = Jsoup.connect(url).get();

                if (document == null) {
                    return null;
                }

                // Looks through each script tag for the one holding ytInitialData. Scripts without
                // either marker are skipped.
                for (Element element : document.select("script")) {

                    String script = element.toString();

                    if (script.indexOf("var ytInitialData") < 0 && script.indexOf("window[\"ytInitialData\"]") < 0) {
                        continue;
                    }

                    String initialDataJson;
                    // In the window[...] form, the JSON ends where the ytInitialPlayerResponse
                    // assignment begins. In the var form, it runs to the end of the script.
                    if (script.indexOf("window[\"ytInitialData\"]") >= 0) {
                        initialDataJson = script.substring(script.indexOf("{"), script.indexOf("window[\"ytInitialPlayerResponse\"]"));
                        // Records which of the two marker forms matched, as text.
                        debug_message_init = "window ytInitialData";
                    } else {
                        initialDataJson = script.substring(script.indexOf("{"));
                        debug_message_init = "var ytInitialData";
                    }

                    if (TextUtils.isEmpty(initialDataJson)) {
                        continue;
                    }

                    initialDataJson = initialDataJson.trim();
                    // Cutting at the last semicolon drops the statement's ending and anything
                    // after it. With no semicolon, lastIndexOf returns -1, substring throws, and
                    // the outer catch ends the whole scan with the list built so far.
                    initialDataJson = initialDataJson.substring(0, initialDataJson.lastIndexOf(";"))    ;

                    try {
                        // Any missing key along this path throws and is swallowed, so the script
                        // gives no items and the loop moves on.
                        JSONArray items = new JSONObject(initialDataJson)
                                .getJSONObject("contents")
                                .getJSONObject("twoColumnWatchNextResults")
                                .getJSONObject("secondaryResults")
                                .getJSONObject("secondaryResults")
                                .getJSONArray("results");

                        for (int i = 0; i < items.length(); i++) {
                            try {
                                String videoId;
                                String title;
                                String description;
                                String thumbnail = "";

                                // Each entry is tried as a videoPrimaryInfoRenderer here and as a
                                // compactVideoRenderer below. A missing key throws and is ignored,
                                // so entries of other kinds add nothing.
                                JSONObject obj = items.getJSONObject(i).getJSONObject("videoPrimaryInfoRenderer");
                                {
                                    videoId = obj.getString("videoId");
                                    title = obj.getJSONObject("title").getString("simpleText");
                                    // The description joins the view-count text and the
                                    // published-time text with a bullet between them.
                                    description = obj.getJSONObject("viewCountText").getString("simpleText") + " \u2022 "
                                            + obj.getJSONObject("publishedTimeText").getString("simpleText");

                                    JSONArray thumbnailArray = obj.getJSONObject("thumbnail").getJSONArray("thumbnails");
                                    if (thumbnailArray != null && thumbnailArray.length() > 0) {
                                        // The last entry in thumbnails is used. With three
                                        // entries, that is index 2.
                                        thumbnail = thumbnailArray.getJSONObject(thumbnailArray.length() - 1).getString("url");
                                    }

                                }

                                VideoItem videoInfo = new VideoItem();

                                videoInfo.setVideoId(videoId);
                                videoInfo.setThumbnail(thumbnail);
                                videoInfo.setTitle(title);
                                videoInfo.setDescription(description);

                                try {
                                    // Each related item gets the current time as its history time.
                                    videoInfo.setHistoryAt(System.currentTimeMillis());

                                    videoList.add(videoInfo);
                                } catch (Exception ignored) {

                                }
                            } catch (Exception ignored) {

                            }

                            try {
                                String videoId;
                                String title;
                                String description;
                                String thumbnail = "";

                                JSONObject obj = items.getJSONObject(i).getJSONObject("compactVideoRenderer");
                                {
                                    videoId = obj.getString("videoId");
                                    title = obj.getJSONObject("title").getString("simpleText");
                                    description = obj.getJSONObject("viewCountText").getString("simpleText") + " \u2022 "
                                            + obj.getJSONObject("publishedTimeText").getString("simpleText");

                                    JSONArray thumbnailArray = obj.getJSONObject("thumbnail").getJSONArray("thumbnails");
                                    if (thumbnailArray != null && thumbnailArray.length() > 0) {
                                        thumbnail = thumbnailArray.getJSONObject(thumbnailArray.length() - 1).getString("url");
                                    }

                                }

                                VideoItem videoInfo = new VideoItem();

                                videoInfo.setVideoId(videoId);
                                videoInfo.setThumbnail(thumbnail);
                                videoInfo.setTitle(title);
                                videoInfo.setDescription(description);

                                try {
                                    videoInfo.setHistoryAt(System.currentTimeMillis());

                                    videoList.add(videoInfo);
                                } catch (Exception ignored) {

                                }
                            } catch (Exception ignored) {

                            }
                        }
                    } catch (Exception ignored) {

                    }

                    // The clicked video heads the playlist
                    if (videoList.size() > 0) {
                        // The clicked item goes in only when related items were found. A
                        // successful return therefore always holds at least two items, and
                        // otherwise the scan goes on to later scripts.
                        videoList.add(0, videoItem);
                        return videoList;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached with an empty list when no script gave items or a request or parse step
            // failed.
            return videoList;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> results) {

            // playAttemptCount counts finished attempts for the clicked video; a click resets it.
            playAttemptCount++;

            // null means there was no item or no document. Four attempts in a row that return
            // empty lists end the attempt. For example, attempts 1 to 3 return empty lists and
            // retry, and attempt 4 is empty too, so the count of 4 stops it.
            if (results == null || (playAttemptCount >= 4 && results.size() <= 0)) {

                endLoading();
                return;
            }

            // Retry while nothing related was found
            if (results.size() <= 1 && playAttemptCount < 4) {
                new PlayVideoTask().execute(videoItem);
                return;
            }

            if (results.size() > 1 || (playAttemptCount >= 4 && results.size() > 0)) {
                if (playlistFragment != null) {
                    playlistFragment.refreshList(results);
                }
                if (playerFragment != null) {

                    // Index 0 is the clicked video, so it plays first.
                    playerFragment.startPlay(results.get(0).getVideoId());
                }

                // The first success shows the hidden panel. Later ones bring an already shown
                // panel back to full size.
                if (draggablePanel.getVisibility() == View.GONE) {
                    draggablePanel.setVisibility(View.VISIBLE);
                } else {
                    draggablePanel.maximize();
                }

                endLoading();
            }
        }
    }

    /**
     * The keyword the scroll listener pages with. It stays empty until the first search, which
     * keeps paging off until then.
     */
    String searchKeyword = "";
    /**
     * The result page SearchTask asks for. It is reset to 1 by each new search and raised by the
     * scroll listener.
     */
    int page = 0;
    /**
     * Reset to 0 by each new search and raised once per finished SearchTask.
     */
    int searchRepeat = 0;
    /**
     * Finished PlayVideoTask runs for the current clicked video, capped at four by onPostExecute.
     */
    int playAttemptCount = 0;
    String debug_message_init = "";

    /**
     * Loads one results page for a keyword, using the current page field and
     * sp.getSettingLocations() in the query, and merges it into resultList.
     */
    class SearchTask extends AsyncTask<String, Void, ArrayList<VideoItem>> {
        @Override
        protected void onPreExecute() {
            Util.hideKeyBoard(searchEdit);
            startLoading();
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(String... keywords) {

            // An empty keyword returns null, which onPostExecute handles like an empty page.
            if (TextUtils.isEmpty(keywords[0])) {
                return null;
            }

            // Search
            ArrayList<VideoItem> pageResults = new ArrayList<>();

            try {
                // The keyword is URL-encoded as UTF-8, so spaces and non-ASCII text stay intact in
                // the query string.
                String url = Common.URL_Y + "/results?search_query=" + URLEncoder.encode(keywords[0], "UTF-8") + "&gl=" + sp.getSettingLocations() + "&page=" + page;

                Document document = Jsoup.connect(url).get();

                if (document == null) {
                    return null;
                }

                for (Element element : document.select("script")) {

                    String script = element.toString();

                    // Only the var ytInitialData form is looked for here, unlike PlayVideoTask,
                    // which also takes the window[...] form.
                    if (script.indexOf("var ytInitialData") < 0) {
                        continue;
                    }

                    String initialDataJson;
                    initialDataJson = script.substring(script.indexOf("{"));
                    if (TextUtils.isEmpty(initialDataJson)) {
                        continue;
                    }

                    initialDataJson = initialDataJson.trim();
                    initialDataJson = initialDataJson.substring(0, initialDataJson.lastIndexOf(";"));

                    if (TextUtils.isEmpty(initialDataJson)) {
                        continue;
                    }

                    try {
                        // Only the first section of the primary contents is read. Items in other
                        // sections are never collected.
                        JSONArray items = new JSONObject(initialDataJson).getJSONObject("contents").getJSONObject("twoColumnSearchResultsRenderer")
                                .getJSONObject("primaryContents").getJSONObject("sectionListRenderer").getJSONArray("contents")
                                .getJSONObject(0).getJSONObject("itemSectionRenderer").getJSONArray("contents");

                        for (int i = 0; i < items.length(); i++) {
                            try {

                                // Entries without a videoRenderer throw here and are skipped, so
                                // only plain videos end up in the page.
                                JSONObject videoRenderer = items.getJSONObject(i).getJSONObject("videoRenderer");

                                {
                                    String videoId = videoRenderer.getString("videoId");

                                    String title = videoRenderer.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text");

                                    String thumbnail = "";
                                    JSONArray thumbnails = videoRenderer.getJSONObject("thumbnail").getJSONArray("thumbnails");
                                    if (thumbnails != null && thumbnails.length() > 0) {
                                        thumbnail = thumbnails.getJSONObject(thumbnails.length() - 1).getString("url");
                                    }

                                    String description = "";
                                    // The view count and time text are optional. If either is
                                    // missing, the description stays empty and the item is still
                                    // added.
                                    try {
                                        description = videoRenderer.getJSONObject("viewCountText").getString("simpleText")
                                                + " \u2022 " + videoRenderer.getJSONObject("publishedTimeText").getString("simpleText");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    String channelTitle = "";
                                    String channelId = "";
                                    // Channel fields stay empty when the byline is absent or its
                                    // first run has no browse id.
                                    if (videoRenderer.has("shortBylineText")) {
                                        try {
                                            channelTitle = videoRenderer.getJSONObject("shortBylineText").getJSONArray("runs").getJSONObject(0).getString("text");
                                            channelId = videoRenderer.getJSONObject("shortBylineText").getJSONArray("runs").getJSONObject(0).getJSONObject("navigationEndpoint").getJSONObject("browseEndpoint").getString("browseId");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    VideoItem videoInfo = new VideoItem();

                                    videoInfo.setVideoId(videoId);
                                    videoInfo.setThumbnail(thumbnail);
                                    videoInfo.setTitle(title);
                                    videoInfo.setHistoryAt(System.currentTimeMillis());
                                    videoInfo.setDescription(description);
                                    videoInfo.setChannelId(channelId);
                                    videoInfo.setChannelTitle(channelTitle);

                                    pageResults.add(videoInfo);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The first script that gives any videos ends the scan. A script that
                        // gives none lets the loop try the next one.
                        if (pageResults.size() > 0) {
                            return pageResults;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure on the matched script returns whatever was collected
                        // before it, possibly nothing.
                        return pageResults;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pageResults;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> results) {
            searchRepeat++;

            // An empty page keeps the current results. The list is hidden only if nothing has been
            // shown yet. page is not lowered, so the next scroll asks for the page after it.
            if (results == null || results.size() <= 0 ) {

                if (resultList == null || resultList.size() <= 0) {
                    resultLv.setVisibility(View.GONE);
                }


                endLoading();
                return;
            }

            if (resultList == null) {
                resultList = new ArrayList<>();
            }
            // Page 1 replaces the old results, and later pages are added after them.
            if (page == 1) {
                resultList.clear();
            }
            resultList.addAll(results);

            if (resultAdapter != null) {
                resultAdapter.notifyDataSetChanged();
            }

            resultLv.setVisibility(View.VISIBLE);
            endLoading();
        }
    }

    /**
     * Shows the overlay and plays the animation. The repeat count is set after playAnimation is
     * called.
     */
    private void startLoading() {
        if (loadingLayout == null) {
            return;
        }
        loadingLottie.playAnimation();
        loadingLottie.setRepeatCount(10000);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the animation only while it is running and hides the overlay only while it is visible,
     * so calling this twice does nothing extra.
     */
    private void endLoading() {
        if (loadingLayout == null) {
            return;
        }
        if (loadingLottie.isAnimating()) {
            loadingLottie.cancelAnimation();
        }
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
        }
    }
}
