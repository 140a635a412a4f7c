/*
 * A fragment that shows the player's playlist and its controls: a row list of VideoItems,
 * transport buttons, a seekbar and a channel panel for the playing video. The host pushes state in
 * through refreshList, loaded, loadFailed, setVideoTime and setVideoControl, and gets user actions
 * back through PlaylistFragmentListener. list keeps display order and videoIds keeps play order,
 * which is list order or a shuffled copy of it; curIndex points into videoIds for next, prev and
 * getNextVideoId. When a loaded video has no channel thumbnail, GetChannelData reads the watch
 * page in the background and fills the panel if that video is still current. initView must run
 * first, since the other methods use the views and fields it sets up.
 */
package io.tm.kpop.stream.ui.fragment;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.adapter.ReAbstractViewHolder;
import io.tm.kpop.stream.adapter.VideoAdapter;
import io.tm.kpop.stream.base.BaseFragment;
import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.common.LogUtil;
import io.tm.kpop.stream.common.Util;
import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.data.FavoriteVideoItem;
import io.tm.kpop.stream.data.RecommendItem;
import io.tm.kpop.stream.data.TodayVideoItem;
import io.tm.kpop.stream.data.VideoItem;
import io.tm.kpop.stream.ui.dialog.RecommendDialog;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PlaylistFragment extends BaseFragment {

    /**
     * Shuffle modes, stored through sp.setPlayerShuffleMode and read back when the view is built.
     */
    public static final int SHUFFLE_OFF = 0;
    public static final int SHUFFLE_ON = 1;

    /**
     * Repeat modes, stored through sp.setPlayerRepeatMode. The repeat button steps NONE to LOOP to
     * ONCE and back to NONE.
     */
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_ONCE = 1;
    public static final int REPEAT_LOOP = 2;

    /**
     * Layout types applied by setType. Live hides the repeat, shuffle, bookmark and time controls
     * and shows the live label.
     */
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_LIVE = 1;

    RecyclerView lv;
    /**
     * Display order of the rows. This same instance is handed to VideoAdapter, and refreshList and
     * moveItem change it in place rather than replacing it.
     */
    ArrayList<VideoItem> list;
    /**
     * A GridLayoutManager with one column, so the rows lay out as a single vertical list.
     */
    LinearLayoutManager manager;
    VideoAdapter adapter;
    /**
     * Built from createHelperCallback. Long-press drag is turned off there, so a drag starts only
     * when the adapter reports onStartDrag.
     */
    ItemTouchHelper helper;

    TextView mainText, subText, liveText;
    ImageView subscriptionsImage;
    ImageButton miniButton, repeatButton, shuffleButton;
    ImageButton bookmarkButton;

    LinearLayout channelLayout;
    ImageView channelImage;
    TextView channelText, channelSubText;
    ImageButton channelAddButton, recommendButton;
    LottieAnimationView channelAddLottie;

    TextView currentText, durationText;
    ImageButton fullscreenButton, prevButton, nextButton, playButton;
    SeekBar timeSeekbar;

    PlaylistFragmentListener listener;

    int modeRepeat = REPEAT_NONE;
    int modeShuffle = SHUFFLE_OFF;

    /**
     * Id passed to the last loaded or loadFailed call with a non-empty id and a non-empty list.
     * deleteItem compares against it to protect the playing row, and moveItem and deleteItem use
     * it to find curIndex again.
     */
    String curVideoId = "";
    /**
     * The list entry whose id matched in loaded or loadFailed, or null after an empty id. The
     * bookmark, recommend and add-channel buttons read from it, and GetChannelData checks it
     * before showing a result.
     */
    VideoItem currentItem;
    int selectedIndex;
    /**
     * Position in videoIds used by next, prev and getNextVideoId.
     */
    int curIndex = 0;
    /**
     * The type last set through setType. GetChannelData's header fallback copies it into the
     * item's kind.
     */
    int curType = TYPE_VIDEO;

    /**
     * Play order of video ids. It is created by the first refreshList call and rebuilt from list
     * in refreshList, setShuffleMode and moveItem.
     */
    ArrayList<String> videoIds;

    /**
     * One Paint reused for every swipe frame. Its color, alignment and text size are set again
     * each time they are used.
     */
    private Paint paint = new Paint();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_playlist;
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {

        initView();
    }

    private void initView() {

        lv = fv(R.id.lv);
        list = new ArrayList<>();
        manager = new GridLayoutManager(getActivity(), 1);
        lv.setLayoutManager(manager);
        adapter = new VideoAdapter(getActivity(), R.layout.item_channel_play_list, list, new VideoAdapter.VideoAdapterListener() {
            @Override
            public void onStartDrag(ReAbstractViewHolder holder) {
                // The adapter reports a touch on its drag handle here, and the helper takes over
                // the drag from that holder.
                helper.startDrag(holder);
            }

            @Override
            public void OnItemClick(int position, VideoItem item) {

                if (item == null) return;

                // A tap sets curIndex to the tapped video's place in videoIds and asks the host to
                // play that video.
                curIndex = videoIds.indexOf(item.getVideoId());
                if (listener != null)
                    listener.onChangedVideo(item.getVideoId());
            }

            @Override
            public void OnItemLongClick(int position, VideoItem item) {

            }
        });

        lv.setAdapter(adapter);

        helper = new ItemTouchHelper(createHelperCallback());
        helper.attachToRecyclerView(lv);

        mainText = fv(R.id.text_main);
        subText = fv(R.id.text_sub);
        liveText = fv(R.id.text_live);
        subscriptionsImage = fv(R.id.image_subscriptions);

        miniButton = fv(R.id.button_mini);
        miniButton.setOnClickListener(view -> {

            if (listener != null)
                listener.onMiniButtonClick();
        });

        repeatButton = fv(R.id.button_loop);
        repeatButton.setOnClickListener(view -> {

            // Cycles NONE to LOOP to ONCE to NONE, then stores the new mode and updates the icon.
            // A stored value outside the three constants matches no case and stays as it is.
            switch (modeRepeat) {
                case REPEAT_NONE:
                    modeRepeat = REPEAT_LOOP;
                    break;
                case REPEAT_ONCE:
                    modeRepeat = REPEAT_NONE;
                    break;
                case REPEAT_LOOP:
                    modeRepeat = REPEAT_ONCE;
                    break;
            }

            sp.setPlayerRepeatMode(modeRepeat);
            setRepeatMode();
        });
        // Restores the saved repeat mode and draws its icon when the view is built.
        modeRepeat = sp.getPlayerRepeatMode();
        setRepeatMode();

        shuffleButton = fv(R.id.button_shuffle);
        shuffleButton.setOnClickListener(view -> {

            modeShuffle = modeShuffle == SHUFFLE_OFF ? SHUFFLE_ON : SHUFFLE_OFF;

            sp.setPlayerShuffleMode(modeShuffle);
            setShuffleMode();
        });
        // Only the mode is restored here. The shuffle icon and order are applied by
        // setShuffleMode, which refreshList calls once videoIds exists.
        modeShuffle = sp.getPlayerShuffleMode();

        bookmarkButton = fv(R.id.button_bookmark);
        bookmarkButton.setOnClickListener(view -> {

            // Bookmarks the playing entry, so a video must be loaded. The icon turns
            // filled without reading the stored state back.
            FavoriteVideoItem item = new FavoriteVideoItem(currentItem);
            item.setHistoryAt(System.currentTimeMillis());
            db.insertOrUpdateFavoriteItem(item);
            bookmarkButton.setImageResource(R.drawable.ic_favorite_pink_24);
        });

        channelLayout = fv(R.id.layout_channel);
        channelImage = fv(R.id.image_channel_thumbnail);
        channelText = fv(R.id.text_channel_title);
        channelSubText = fv(R.id.text_channel_sub);
        channelSubText.setVisibility(View.GONE);

        recommendButton = fv(R.id.button_recommend);
        // Pauses playback, then opens RecommendDialog for the current video's channel. It does
        // nothing if no video is loaded or the video has no channel title.
        recommendButton.setOnClickListener(view -> {

            if (currentItem == null) return;
            if (TextUtils.isEmpty(currentItem.getChannelTitle())) return;

            if (listener != null) {
                listener.onPauseButtonClicked();
            }

            // Runs 100 ms later on the UI thread. The ChannelItem is built from currentItem as it
            // is at that moment, not as it was at the click.
            recommendButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChannelItem item = new ChannelItem();
                    item.setChannelId(currentItem.getChannelId());
                    item.setTitle(currentItem.getChannelTitle());

                    RecommendDialog dialog = RecommendDialog.newInstance(RecommendDialog.TAG);
                    dialog.setListener(new RecommendDialog.RecommendDialogListener() {
                        @Override
                        public void onRecommendChannel(int category) {

                            // The push() call below adds a new child with its own generated key
                            // under recommend_channel/KPOP_STREAM, so each recommendation is
                            // written as a separate record.
                            DatabaseReference ref = FirebaseDatabase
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

                            ref.push().setValue(recommendItem.getData());
                            // The local copy is saved before alreadyRecommendChannel is queried,
                            // so the thumb icon and the disabled state reflect this recommendation
                            // at once.
                            db.insertOrUpdateRecommendItem(recommendItem);

                            boolean already = db.alreadyRecommendChannel(item.getChannelId());
                            recommendButton.setImageResource(already ? R.drawable.ic_thumb_up_color_36 : R.drawable.ic_thumb_up_violet_36);
                            recommendButton.setEnabled(!already);

                            // Resumes the playback that was paused before the dialog opened.
                            if (listener != null) listener.onPlayButtonClicked();

                        }

                        @Override
                        public void onCancelRecommend() {

                            // Cancelling redraws the rows and resumes playback without storing
                            // anything.
                            if (adapter != null) adapter.notifyDataSetChanged();
                            if (listener != null) listener.onPlayButtonClicked();
                        }
                    });
                    sdf(dialog);
                    dialog.setItem(item);
                }
            }, 100);
        });

        channelAddButton = fv(R.id.button_add_channel);
        // Swaps the button for the Lottie animation and saves the channel as added. The
        // animation's end handler brings the button back as a disabled "added" icon.
        channelAddButton.setOnClickListener(view -> {

            if (currentItem != null) {

                channelAddButton.setVisibility(View.GONE);
                channelAddLottie.setVisibility(View.VISIBLE);

                channelAddLottie.playAnimation();

                // An existing stored ChannelItem is reused so its other fields are kept. Its index
                // becomes the current maximum plus one, which places it after every other added
                // channel; for example, a maximum of 4 gives index 5.
                ChannelItem item = db.getChannelItem(currentItem.getChannelId());
                if (item == null)
                    item = new ChannelItem(currentItem);
                item.setAdded(true);
                item.setAddedAt(System.currentTimeMillis());
                item.setIndex(db.getMyIdolChannelMaxIndex() + 1);
                db.insertOrUpdateChannelItem(item);

                if (listener != null) {
                    listener.onAddedChannel();
                }
            }
        });

        // The click handler above reads this field only when the button is tapped, and initView
        // has set it by then.
        channelAddLottie = fv(R.id.lottie_add_idol);
        channelAddLottie.setVisibility(View.GONE);
        channelAddLottie.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Runs when the add animation finishes. It shows the button again as already added
                // and disables it, matching what loaded shows for an added channel.
                channelAddLottie.setVisibility(View.GONE);

                channelAddButton.setVisibility(View.VISIBLE);
                channelAddButton.setImageResource(R.drawable.ic_added_my_idol_violet_36);
                channelAddButton.setEnabled(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        currentText = fv(R.id.text_time_current);
        durationText = fv(R.id.text_time_duration);

        fullscreenButton = fv(R.id.button_fullscreen);
        fullscreenButton.setOnClickListener(view -> {

            if (listener != null)
                listener.onFullScreenButtonClicked();
        });

        prevButton = fv(R.id.button_prev);
        prevButton.setOnClickListener(view -> {

            // prev returns the text "first" instead of an id when curIndex is 0. For example,
            // curIndex 0 gives prev -1, so the toast shows and the host is not called.
            String videoId = prev();
            if (videoId.equalsIgnoreCase("first")) {
                Util.showToast(getActivity(), r.s(R.string.message_first_video), false);
                return;
            }

            if (listener != null)
                listener.onPrevButtonClicked(videoId);
        });

        nextButton = fv(R.id.button_next);
        nextButton.setOnClickListener(view -> {

            // next returns "last" when curIndex is the final position. With 5 ids and curIndex 4,
            // next is 5, which is at least the size 5, so the toast shows and the host is not
            // called.
            String videoId = next();
            if (videoId.equalsIgnoreCase("last")) {
                Util.showToast(getActivity(), r.s(R.string.message_last_video), false);
                return;
            }

            if (listener != null)
                listener.onNextButtonClicked(videoId);
        });

        playButton = fv(R.id.button_play);
        playButton.setOnClickListener(view -> {

            if (listener != null)
                listener.onPlayButtonClicked();
        });

        timeSeekbar = fv(R.id.seekbar_time);
        timeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only drags by the user are passed on. The setProgress calls from setVideoTime
                // arrive with fromUser false, so they are not sent back to the host as seeks.
                if (listener != null && fromUser) listener.onSeekMoved(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Does nothing until initView has bound the views. The visibility changes are posted to
     * repeatButton, so they run on the UI thread. Repeat and shuffle become INVISIBLE and keep
     * their space, while the bookmark and time texts become GONE.
     */
    public void setType(int type) {

        if (repeatButton == null) return;

        curType = type;
        boolean isVideo = type == TYPE_VIDEO;

        repeatButton.post(() -> {
            repeatButton.setVisibility(isVideo ? View.VISIBLE : View.INVISIBLE);
            shuffleButton.setVisibility(isVideo ? View.VISIBLE : View.INVISIBLE);
            bookmarkButton.setVisibility(isVideo ? View.VISIBLE : View.GONE);

            timeSeekbar.setEnabled(isVideo);
            currentText.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            durationText.setVisibility(isVideo ? View.VISIBLE : View.GONE);

            liveText.setVisibility(isVideo ? View.GONE : View.VISIBLE);
        });
    }

    public void setVideoTime(long currentTime, long totalTime, boolean fromSeek) {

        // Both times are formatted by Util.getTimeString, and the seekbar uses the same units, so
        // onSeekMoved progress values come back in whatever units the host sends here.
        currentText.setText(Util.getTimeString(currentTime));
        durationText.setText(Util.getTimeString(totalTime));

        // On an update from a seek, the seekbar position is left alone and only the texts follow
        // the player. The long times are cast to int for the seekbar.
        if (!fromSeek) {
            timeSeekbar.setMax((int) totalTime);
            timeSeekbar.setProgress((int) currentTime);
        }
    }

    public void setVideoControl(boolean playing) {

        // The icon shows the action the button will take: pause while playing, play otherwise.
        playButton.setImageResource(playing ? R.drawable.ic_pause_white_36 : R.drawable.ic_play_arrow_white_36);
    }

    public void refreshList(ArrayList<VideoItem> items) {

        // Replaces the rows and scrolls to the top, then rebuilds videoIds in list order.
        // setShuffleMode then shuffles it again if shuffle is on and updates the icon. curIndex is
        // not touched here; the next loaded call sets it.
        if (list == null) list = new ArrayList<>();
        else list.clear();
        list.addAll(items);
        adapter.notifyDataSetChanged();

        if (lv != null) lv.scrollToPosition(0);

        if (videoIds == null) videoIds = new ArrayList<>();
        else videoIds.clear();

        for (VideoItem item : items) {
            videoIds.add(item.getVideoId());
        }

        setShuffleMode();
    }

    /**
     * Selects the entry whose id matches. It updates the title, description, bookmark icon,
     * channel panel and row selection, and records the video in today's history. An empty id only
     * clears currentItem. An id that is not in the list changes nothing except curVideoId.
     */
    public void loaded(String videoId) {

        if (TextUtils.isEmpty(videoId)) {
            currentItem = null;
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            // Assigned on every pass with the same value, so it is set whenever the list has at
            // least one entry, even if no entry matches.
            curVideoId = videoId;

            VideoItem item = list.get(i);

            if (videoId.equals(item.getVideoId())) {
                currentItem = item;
                // curIndex is looked up in videoIds rather than taken from i, because under
                // shuffle the play position differs from the row position.
                curIndex = videoIds.indexOf(videoId);

                boolean favorite = db.existFavoriteItem(videoId);
                bookmarkButton.setImageResource(favorite ? R.drawable.ic_favorite_pink_24 : R.drawable.ic_favorite_border_gray_24);

                if (!TextUtils.isEmpty(item.getTitle()))
                    mainText.setText(Util.decodeHtmlEntities(item.getTitle()));
                if (!TextUtils.isEmpty(item.getDescription()))
                    subText.setText(Util.decodeHtmlEntities(item.getDescription()));

                channelLayout.setVisibility(TextUtils.isEmpty(item.getChannelId()) ? View.GONE : View.VISIBLE);
                // Without a thumbnail the panel is filled later by GetChannelData. Until that
                // finishes, the channel text, buttons, subscriber count and layout type keep the
                // values from the previous video.
                if (TextUtils.isEmpty(item.getChannelThumbnail())) {
                    new GetChannelData().execute(item);
                } else {

                    if (!TextUtils.isEmpty(item.getChannelTitle()))
                        channelText.setText(item.getChannelTitle());

                    if (!TextUtils.isEmpty(item.getChannelThumbnail())) {
                        Glide.with(getActivity()).load(item.getChannelThumbnail()).asBitmap().centerCrop().into(new BitmapImageViewTarget(channelImage) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                channelImage.setImageDrawable(circularBitmapDrawable);
                            }
                        });
                    }

                    // Strips the path prefix so the stored channel key is the bare id. For
                    // example, "/channel/abc" and "/user/abc" both become "abc".
                    String key = item.getChannelId().replace("/user/", "").replace("/channel/", "");
                    boolean added = db.existAddedChannelItem(key);
                    channelAddButton.setImageResource(added ? R.drawable.ic_added_my_idol_violet_36 : R.drawable.ic_add_my_idol_color_36);
                    channelAddButton.setEnabled(!added);

                    boolean already = db.alreadyRecommendChannel(key);
                    recommendButton.setImageResource(already ? R.drawable.ic_thumb_up_color_36 : R.drawable.ic_thumb_up_violet_36);
                    recommendButton.setEnabled(!already);

                    // The etag field carries the subscriber count text that GetChannelData stores
                    // there. The count and its icon are shown only when it is present.
                    if (!TextUtils.isEmpty(item.getEtag())) {
                        channelSubText.setVisibility(View.VISIBLE);
                        channelSubText.setText(item.getEtag());

                        subscriptionsImage.setVisibility(View.VISIBLE);
                    } else {
                        channelSubText.setVisibility(View.GONE);

                        subscriptionsImage.setVisibility(View.GONE);
                    }

                    // A kind of "LIVE", in any case, switches to the live layout. Any other value,
                    // including an empty one, uses the video layout.
                    if (!TextUtils.isEmpty(item.getKind()) && item.getKind().equalsIgnoreCase("LIVE"))
                        setType(TYPE_LIVE);
                    else
                        setType(TYPE_VIDEO);
                }

                adapter.setSelectedIndex(i);
                if (lv != null) lv.scrollToPosition(i);

                // The timestamp is set on the list's own entry and then copied into a new
                // TodayVideoItem for the history table.
                item.setHistoryAt(System.currentTimeMillis());
                db.insertOrUpdateTodayVideoItem(new TodayVideoItem(item));
                break;
            }
        }
    }

    /**
     * Performs the same selection and text updates as loaded, but hides the channel panel and
     * records no history. Returns false for an empty id; otherwise returns whether the list holds
     * more than one entry.
     */
    public boolean loadFailed(String videoId) {

        channelLayout.setVisibility(View.GONE);

        if (TextUtils.isEmpty(videoId)) {
            currentItem = null;
            return false;
        }

        for (int i = 0; i < list.size(); i++) {
            curVideoId = videoId;

            VideoItem item = list.get(i);

            if (videoId.equals(item.getVideoId())) {
                currentItem = item;
                curIndex = videoIds.indexOf(videoId);

                boolean favorite = db.existFavoriteItem(videoId);
                bookmarkButton.setImageResource(favorite ? R.drawable.ic_favorite_pink_24 : R.drawable.ic_favorite_border_gray_24);

                if (!TextUtils.isEmpty(item.getTitle()))
                    mainText.setText(Util.decodeHtmlEntities(item.getTitle()));
                if (!TextUtils.isEmpty(item.getDescription()))
                    subText.setText(Util.decodeHtmlEntities(item.getDescription()));

                adapter.setSelectedIndex(i);
                if (lv != null) lv.scrollToPosition(i);
                break;
            }
        }

        return list != null && list.size() > 1;
    }

    /**
     * Asks the host to play the next video, then removes the one that was playing. Returns early
     * when the list has zero or one entries.
     */
    public void deletePlayNext() {

        if (list == null || list.size() <= 1) return;

        String videoId = next();

        if (videoId.equalsIgnoreCase("last")) {
            // When the play order is at its end, playback wraps to the first row in display order,
            // which under shuffle need not be the first id in videoIds.
            videoId = list.get(0).getVideoId();
        }

        if (listener != null) {
            listener.onNextButtonClicked(videoId);
        }

        // The playing entry's list position; curIndex counts in videoIds, which shuffle reorders.
        int position = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getVideoId().equals(curVideoId)) position = i;
        }

        // Clearing curVideoId first keeps deleteItem's playing-row check from matching, so that
        // row is actually removed.
        curVideoId = "";

        deleteItem(position);
    }

    /**
     * Returns the id to play automatically after the current video. It returns "" for REPEAT_NONE
     * and the current id again for REPEAT_ONCE. For REPEAT_LOOP it returns the following id and
     * wraps: with 3 ids and curIndex 2, next becomes 3, is reset to 0, and videoIds.get(0) is
     * returned. curIndex itself is left for loaded to update.
     */
    public String getNextVideoId() {

        String videoId = "";
        if (modeRepeat == REPEAT_NONE) return videoId;

        if (modeRepeat == REPEAT_ONCE) {
            videoId = videoIds.get(curIndex);

        } else {
            int next = curIndex + 1;
            if (next >= videoIds.size()) {
                next = 0;
                if (modeRepeat == REPEAT_ONCE) return videoId;
            }
            videoId = videoIds.get(next);
        }

        return videoId;
    }

    /**
     * next and prev only read curIndex. It moves once the host plays the returned id and calls
     * loaded with it.
     */
    public String next() {

        int next = curIndex + 1;
        if (next >= videoIds.size()) return "last";

        return videoIds.get(next);
    }

    public String prev() {


        int prev = curIndex - 1;
        if (prev < 0) return "first";

        return videoIds.get(prev);
    }

    public void setListener(PlaylistFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Maps the repeat mode to its icon. A value outside the three modes keeps the "off" icon set
     * as the default.
     */
    private void setRepeatMode() {

        int resId = R.drawable.ic_repeat_off_gray_24;

        switch (modeRepeat) {
            case REPEAT_NONE:
                resId = R.drawable.ic_repeat_off_gray_24;
                break;
            case REPEAT_ONCE:
                resId = R.drawable.ic_repeat_one_on_gray_24;
                break;
            case REPEAT_LOOP:
                resId = R.drawable.ic_repeat_on_gray_24;
                break;
        }

        repeatButton.setImageResource(resId);
    }

    /**
     * With shuffle off it rebuilds videoIds in display order, which undoes an earlier shuffle.
     * With shuffle on it shuffles videoIds in place, so each call while on gives a new order.
     * curIndex is not recomputed here.
     */
    private void setShuffleMode() {

        boolean off = modeShuffle == SHUFFLE_OFF;
        shuffleButton.setImageResource(off ? R.drawable.ic_shuffle_off_gray_24 : R.drawable.ic_shuffle_on_gray_24);
        if (off) {
            videoIds.clear();
            for (VideoItem item : list) {
                videoIds.add(item.getVideoId());
            }
        } else {
            Collections.shuffle(videoIds);
        }
    }

    /**
     * Rows can be dragged in any direction and swiped either way to delete. Each drag step moves
     * the row at once, and each swipe goes through deleteItem.
     */
    private ItemTouchHelper.Callback createHelperCallback() {

        return new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                        ItemTouchHelper.START | ItemTouchHelper.END) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView,
                                          RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                        // Called each time the dragged row passes another row, so the item moves
                        // one step at a time and videoIds is rebuilt on every step.
                        moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                        return true;
                    }

                    @Override
                    public boolean isLongPressDragEnabled() {
                        return false;
                    }

                    @Override
                    public boolean isItemViewSwipeEnabled() {
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                        deleteItem(viewHolder.getAdapterPosition());
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                            float dX, float dY, int actionState, boolean isCurrentlyActive) {

                        // While swiping, it draws a background strip over the uncovered part of
                        // the row, with a delete icon and label on top.
                        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                            View itemView = viewHolder.itemView;
                            int defaultColor = ContextCompat.getColor(getActivity(), R.color.black_a100);
                            // The icon is placed in the middle third of the row's height. For a
                            // row 90 px high, heightPadding is 30, so the icon box spans left+30
                            // to left+60 and top+30 to bottom-30. The label is centered at
                            // left+90, with its baseline 6 dp below the box's center.
                            float height = (float) itemView.getBottom() - (float) itemView.getTop();
                            float heightPadding = height / 3.0f;

                            // A positive dX means the row is moving right and uncovering its left
                            // edge. The strip runs from the row's left edge to x = dX.
                            if (dX > 0) {

                                paint.setColor(defaultColor);
                                c.drawRect(new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX, (float) itemView.getBottom()), paint);

                                // The icon bitmap is decoded from resources again on every frame
                                // of the swipe.
                                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_white_24);

                                RectF rectF = new RectF((float) itemView.getLeft() + heightPadding,
                                        (float) itemView.getTop() + heightPadding,
                                        (float) itemView.getLeft() + 2 * heightPadding,
                                        (float) itemView.getBottom() - heightPadding);

                                c.drawBitmap(bm, null, rectF, paint);

                                paint.setColor(Color.WHITE);
                                paint.setTextAlign(Paint.Align.CENTER);
                                paint.setTextSize(Util.convertDpToPixel(10, getActivity()));
                                c.drawText(r.s(R.string.delete), rectF.right + heightPadding, rectF.centerY() + Util.convertDpToPixel(6, getActivity()), paint);
                            } else {

                                paint.setColor(defaultColor);
                                // A negative dX uncovers the right edge, so the strip runs from
                                // right+dX to right, and the icon and label mirror the right-swipe
                                // layout.
                                c.drawRect(new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom()), paint);

                                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_white_24);

                                RectF rectF = new RectF((float) itemView.getRight() - 2 * heightPadding,
                                        (float) itemView.getTop() + heightPadding,
                                        (float) itemView.getRight() - heightPadding,
                                        (float) itemView.getBottom() - heightPadding);

                                c.drawBitmap(bm, null, rectF, paint);

                                paint.setColor(Color.WHITE);
                                paint.setTextAlign(Paint.Align.CENTER);
                                paint.setTextSize(Util.convertDpToPixel(10, getActivity()));
                                c.drawText(r.s(R.string.delete), rectF.left - heightPadding, rectF.centerY() + Util.convertDpToPixel(6, getActivity()), paint);

                            }
                        }

                        // The base class then draws the moved row itself over the strip.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                };
    }

    /**
     * Moves the entry in list, rebuilds videoIds and reshuffles it if shuffle is on, so every drag
     * step under shuffle gives a new random play order. Afterwards curIndex is found again by
     * curVideoId; if that id is missing, curIndex is left as it was.
     */
    private void moveItem(int from, int to) {

        VideoItem item = list.get(from);
        list.remove(from);
        list.add(to, item);
        adapter.notifyItemMoved(from, to);

        videoIds.clear();
        for (VideoItem video : list) {
            videoIds.add(video.getVideoId());
        }

        if (modeShuffle == SHUFFLE_ON) {
            Collections.shuffle(videoIds);
        }

        for (int i = 0; i < videoIds.size(); i++) {
            if (videoIds.get(i).equalsIgnoreCase(curVideoId)) {
                curIndex = i;
                break;
            }
        }
    }

    /**
     * Deleting the playing row is refused: notifyDataSetChanged redraws the swiped row back in
     * place and a toast is shown. Any other row is removed through the adapter, and its first
     * matching id is dropped from videoIds.
     */
    private void deleteItem(int position) {

        String videoId = list.get(position).getVideoId();

        if (videoId.equalsIgnoreCase(curVideoId)) {
            adapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), r.s(R.string.message_playing), Toast.LENGTH_SHORT).show();
        } else {
            adapter.removeItem(videoId);
            videoIds.remove(videoId);
        }

        // Removing an earlier id shifts positions, so curIndex is found again. For example, with
        // [a, b, c] and c playing at 2, deleting a leaves [b, c] and sets curIndex to 1.
        for (int i = 0; i < videoIds.size(); i++) {
            if (videoIds.get(i).equalsIgnoreCase(curVideoId)) {
                curIndex = i;
                break;
            }
        }
    }

    /**
     * Set in the background task to record which form of the embedded data was parsed.
     */
    String debug_message_init = "";

    /**
     * Looks up channel id, title, thumbnail, subscriber count and live state for one VideoItem by
     * reading its watch page. The given item is changed in place and returned to onPostExecute.
     */
    private class GetChannelData extends AsyncTask<VideoItem, Void, VideoItem> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected VideoItem doInBackground(VideoItem... items) {

            // In the path from loaded, this is the list's own entry, so the setters below change
            // that row's data directly from the background thread.
            VideoItem item = items[0];
            if (item == null) return null;

            try {
                // Fetches the watch page over HTTP with Jsoup. Any failure from here to the end
                // lands in the outer catch.
                Document doc = Jsoup.connect(Common.URL_Y + "/watch?v=" + item.getVideoId()).get();
                if (doc == null) return null;

                // Channel info is read from the ytInitialData JSON embedded in the page scripts
                Elements scripts = doc.select("script");

                for (Element script : scripts) {

                    String scriptHtml = script.toString();

                    // Two forms of the data are handled. In the window[...] form, the JSON runs
                    // from the first brace to the player-response assignment. In the var form, it
                    // runs from the first brace to the end of the script text.
                    if (scriptHtml.indexOf("var ytInitialData") >= 0 || scriptHtml.indexOf("window[\"ytInitialData\"]") >= 0) {

                        String data;
                        if (scriptHtml.indexOf("window[\"ytInitialData\"]") >= 0) {
                            data = scriptHtml.substring(scriptHtml.indexOf("{"), scriptHtml.indexOf("window[\"ytInitialPlayerResponse\"]"));
                            debug_message_init = "window ytInitialData";
                        } else {
                            data = scriptHtml.substring(scriptHtml.indexOf("{"));
                            debug_message_init = "var ytInitialData";
                        }

                        if (TextUtils.isEmpty(data)) continue;

                        data = data.trim();
                        // script.toString() includes the closing tag, so the text is cut at its
                        // last ';'. This drops the "};</script>" tail down to the closing brace,
                        // for example.
                        data = data.substring(0, data.lastIndexOf(";"));

                        JSONObject json = new JSONObject(data);

                        try {
                            // Liveness is read from the first entry of the results. A missing key
                            // at any step falls back to kind VIDEO and does not stop the channel
                            // lookup.
                            JSONObject primary = json.getJSONObject("contents")
                                    .getJSONObject("twoColumnWatchNextResults")
                                    .getJSONObject("results").getJSONObject("results")
                                    .getJSONArray("contents").getJSONObject(0)
                                    .getJSONObject("videoPrimaryInfoRenderer")
                                    .getJSONObject("viewCount").getJSONObject("videoViewCountRenderer");

                            item.setKind("VIDEO");
                            if (primary.has("isLive") && primary.getBoolean("isLive")) item.setKind("LIVE");
                        } catch (Exception e) {
                            e.printStackTrace();
                            item.setKind("VIDEO");
                        }

                        // Channel data comes from the second entry of the results. A missing key
                        // here throws to the outer catch, which returns the item without trying
                        // the header fallback below.
                        JSONObject channel = json.getJSONObject("contents")
                                .getJSONObject("twoColumnWatchNextResults")
                                .getJSONObject("results").getJSONObject("results")
                                .getJSONArray("contents").getJSONObject(1)
                                .getJSONObject("videoSecondaryInfoRenderer")
                                .getJSONObject("owner").getJSONObject("videoOwnerRenderer");

                        String channelId = channel.getJSONObject("navigationEndpoint").getJSONObject("browseEndpoint").getString("browseId");
                        String channelTitle = channel.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text");

                        String channelThumbnail = "";
                        JSONArray thumbnails = channel.getJSONObject("thumbnail").getJSONArray("thumbnails");
                        if (thumbnails != null && thumbnails.length() > 0) {
                            // The last entry of the thumbnails array is the one used.
                            channelThumbnail = thumbnails.getJSONObject(thumbnails.length() - 1).getString("url");
                        }

                        if (!TextUtils.isEmpty(channelId)) item.setChannelId(channelId);
                        if (!TextUtils.isEmpty(channelTitle)) item.setChannelTitle(channelTitle);
                        if (!TextUtils.isEmpty(channelThumbnail)) item.setChannelThumbnail(channelThumbnail);

                        try {
                            String subscriberCount = channel.getJSONObject("subscriberCountText").getJSONArray("runs").getJSONObject(0).getString("text");
                            if (!TextUtils.isEmpty(subscriberCount)) item.setEtag(subscriberCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // item was checked for null at the start, so this returns at the first
                        // script that parses, and the remaining scripts are skipped.
                        if (item != null) return item;
                    }
                }

                // Used only when no script held the data. It reads the channel link, name and
                // thumbnail from the user header block.
                Element element = doc.select("div[id=watch7-user-header]").first();
                if (element != null) {

                    String channelId = element.select("a").attr("href");
                    String channelTitle = element.select("img").attr("alt");
                    String channelThumbnail = element.select("img").attr("data-thumb");

                    if (!TextUtils.isEmpty(channelId)) item.setChannelId(channelId);
                    if (!TextUtils.isEmpty(channelTitle)) item.setChannelTitle(channelTitle);
                    if (!TextUtils.isEmpty(channelThumbnail)) item.setChannelThumbnail(channelThumbnail);

                    // An empty selection gives empty text(), which the isEmpty check then skips.
                    if (element.select("span[class=yt-subscription-button-subscriber-count-branded-horizontal yt-subscriber-count]") != null) {
                        String subscriberCount = element.select("span[class=yt-subscription-button-subscriber-count-branded-horizontal yt-subscriber-count]").text();

                        if (!TextUtils.isEmpty(subscriberCount)) item.setEtag(subscriberCount);
                    }

                    // The header gives no live flag, so the kind follows the type currently on
                    // screen.
                    item.setKind(curType == TYPE_VIDEO ? "VIDEO" : "LIVE");
                }

                return item;
            } catch (Exception e) {

                // The item is still returned, with whatever fields were set before the failure.
                LogUtil.log(e.getMessage());
            }

            return item;
        }

        @Override
        protected void onPostExecute(VideoItem item) {

            // Null only when execute was given a null item. A video that is no longer the current
            // one shows nothing.
            if (item == null || currentItem == null || !TextUtils.equals(item.getVideoId(), currentItem.getVideoId())) {
                return;
            }

            // The remaining steps apply the same panel rules that loaded uses when the thumbnail
            // is already known.
            channelLayout.setVisibility(TextUtils.isEmpty(item.getChannelId()) ? View.GONE : View.VISIBLE);

            if (!TextUtils.isEmpty(item.getChannelId())) {

                String key = item.getChannelId().replace("/user/", "").replace("/channel/", "");
                boolean added = db.existAddedChannelItem(key);
                channelAddButton.setImageResource(added ? R.drawable.ic_added_my_idol_violet_36 : R.drawable.ic_add_my_idol_color_36);
                channelAddButton.setEnabled(!added);

                boolean already = db.alreadyRecommendChannel(key);
                recommendButton.setImageResource(already ? R.drawable.ic_thumb_up_color_36 : R.drawable.ic_thumb_up_violet_36);
                recommendButton.setEnabled(!already);
            }

            if (!TextUtils.isEmpty(item.getChannelTitle())) {

                // Only blank fields of currentItem are filled, so values it already had are kept.
                if (TextUtils.isEmpty(currentItem.getChannelTitle()))
                    currentItem.setChannelTitle(item.getChannelTitle());

                channelText.setText(item.getChannelTitle());
            }

            if (!TextUtils.isEmpty(item.getChannelThumbnail())) {

                if (TextUtils.isEmpty(currentItem.getChannelThumbnail()))
                    currentItem.setChannelThumbnail(item.getChannelThumbnail());

                Glide.with(getActivity()).load(item.getChannelThumbnail()).asBitmap().centerCrop().into(new BitmapImageViewTarget(channelImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        channelImage.setImageDrawable(circularBitmapDrawable);
                    }
                });
            }

            if (!TextUtils.isEmpty(item.getEtag())) {
                channelSubText.setVisibility(View.VISIBLE);
                channelSubText.setText(item.getEtag());

                subscriptionsImage.setVisibility(View.VISIBLE);
            } else {
                channelSubText.setVisibility(View.GONE);

                subscriptionsImage.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(item.getKind()) && item.getKind().equalsIgnoreCase("LIVE"))
                setType(TYPE_LIVE);
            else
                setType(TYPE_VIDEO);

            // Writes the history entry again, this time with the channel fields filled in.
            db.insertOrUpdateTodayVideoItem(new TodayVideoItem(item));
        }
    }

    /**
     * Callbacks from the playlist screen to the host that owns the player.
     */
    public interface PlaylistFragmentListener {

        public void onPlayButtonClicked();

        public void onPauseButtonClicked();

        /**
         * Receives the previous id in play order. The "first" marker is handled in the fragment
         * and never passed here.
         */
        public void onPrevButtonClicked(String videoId);

        /**
         * Called by the next button and by deletePlayNext. The "last" marker is never passed: the
         * button stops with a toast, and deletePlayNext swaps in the first row's id.
         */
        public void onNextButtonClicked(String videoId);

        /**
         * Receives seekbar progress from user drags only, in the units of the totalTime given to
         * setVideoTime.
         */
        public void onSeekMoved(int time);

        public void onFullScreenButtonClicked();

        public void onMiniButtonClick();

        /**
         * Called when a row is tapped, after curIndex has been moved to that id.
         */
        public void onChangedVideo(String videoId);

        public void onChangedPlaylist(ArrayList<String> videoIds);

        public void onAddedFavoriteVideo();

        public boolean isPlaying();

        public void onAddedChannel();

    }
}
