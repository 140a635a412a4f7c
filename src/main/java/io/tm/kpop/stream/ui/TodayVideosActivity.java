/*
 * Lists the videos from the history that were recorded today and plays them in a DraggablePanel,
 * with a player fragment on top and a playlist fragment below. refreshList rebuilds the list from
 * the database, keeping only today's entries. Tapping a row hands the whole list to the playlist,
 * starts the tapped id in the player, and reveals or maximizes the panel. Two listener objects
 * pass events between the fragments: the player sends its progress, loading and end events to the
 * playlist, and the playlist's buttons drive the player. Rows can be deleted one at a time by
 * swiping, or all together through a confirmation dialog.
 */
package io.tm.kpop.stream.ui;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.pedrovgs.DraggableListener;
import com.github.pedrovgs.DraggablePanel;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.adapter.ReAbstractViewHolder;
import io.tm.kpop.stream.adapter.VideoAdapter;
import io.tm.kpop.stream.base.BaseActivity;
import io.tm.kpop.stream.ui.dialog.MessageDialog;
import io.tm.kpop.stream.common.Util;
import io.tm.kpop.stream.data.TodayVideoItem;
import io.tm.kpop.stream.data.VideoItem;
import io.tm.kpop.stream.ui.fragment.PlayerFragment;
import io.tm.kpop.stream.ui.fragment.PlaylistFragment;

import java.util.ArrayList;

public class TodayVideosActivity extends BaseActivity {

    ImageButton backButton;

    RecyclerView lv;
    LinearLayoutManager manager;
    ItemTouchHelper helper;

    VideoAdapter adapter;
    /**
     * The same instance is handed to the adapter and to playlistFragment.refreshList; refreshList
     * clears and refills it in place instead of replacing it.
     */
    ArrayList<VideoItem> list;

    ImageButton deleteButton;

    LinearLayout emptyLayout;
    FrameLayout listLayout;

    DraggablePanel draggablePanel;

    PlayerFragment playerFragment;
    PlaylistFragment playlistFragment;

    /**
     * One Paint shared by every swipe draw; color, alignment and text size are set again before
     * each use because each step changes them.
     */
    private Paint p = new Paint();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //세로 방향 고정
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_videos_today);

        initView();
        refreshList();

    }

    @Override
    public void onBackPressed() {
        // When playerFragment.isBackPressed returns false, the press is consumed here. Otherwise
        // each press steps down: maximized to minimized, minimized to closed, then the default
        // back action.
        if (playerFragment == null || (playerFragment != null && playerFragment.isBackPressed())) {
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
    protected void onResume() {
        super.onResume();



    }

    @Override
    protected void onPause() {
        super.onPause();

        // A minimized panel is closed when the screen pauses; closing goes through the
        // DraggableListener, which pauses playback.
        if (draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE && draggablePanel.isMinimized()) {
            draggablePanel.closeToLeft();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {

        backButton = fv(R.id.button_back);
        // Routed through onBackPressed, so the button steps through the panel states just like the
        // system back key.
        backButton.setOnClickListener(view -> onBackPressed());

        emptyLayout = fv(R.id.layout_empty_history);
        listLayout = fv(R.id.layout_list);

        deleteButton = fv(R.id.button_delete_all);
        deleteButton.setOnClickListener(view -> {
            if (fdf(MessageDialog.TAG) == null) {
                MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
                dialog.setMessage(r.s(R.string.message_delete_all_history));
                dialog.setNegativeLabel(r.s(R.string.cancel));
                dialog.setPositiveLabel(r.s(R.string.delete));
                // Confirming calls deleteAllTodayVideoItems and then refreshList, which also
                // updates the empty layout and the visibility of this button.
                dialog.setPositiveListener((d, tag) -> {
                    db.deleteAllTodayVideoItems();
                    refreshList();
                });
                sdf(dialog);
            }
        });

        lv = fv(R.id.lv);
        list = new ArrayList<>();
        // A span count of 1 lays the grid out as a single column.
        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);

        adapter = new VideoAdapter(this, R.layout.item_videos, list, new VideoAdapter.VideoAdapterListener() {
            @Override
            public void OnItemClick(int position, VideoItem item) {
                String videoId = item.getVideoId();

                if(playlistFragment != null) {
                    // The playlist gets the full current list before the player loads the tapped
                    // id.
                    playlistFragment.refreshList(list);
                }
                if(playerFragment != null){
                    playerFragment.startPlay(videoId);
                }
                // The panel stays GONE until the first tap, which only reveals it; later taps
                // maximize it.
                if (draggablePanel.getVisibility() == View.GONE) {
                    draggablePanel.setVisibility(View.VISIBLE);
                } else {
                    draggablePanel.maximize();
                }

            }

            @Override
            public void OnItemLongClick(int position, VideoItem item) {

            }

            @Override
            public void onStartDrag(ReAbstractViewHolder holder) {

            }
        });

        lv.setAdapter(adapter);
        // Attaches swipe-to-delete; see createHelperCallback.
        helper = new ItemTouchHelper(createHelperCallback());
        helper.attachToRecyclerView(lv);

        // draggable panel
        draggablePanel = fv(R.id.draggable_panel);
        draggablePanel.setFragmentManager(getSupportFragmentManager());
        playerFragment = new PlayerFragment();
        playerFragment.setListener(playerFragmentListener);
        draggablePanel.setTopFragment(playerFragment);

        playlistFragment = new PlaylistFragment();
        playlistFragment.setListener(playlistFragmentListener);
        draggablePanel.setBottomFragment(playlistFragment);



        // Called after the fragment manager and both fragments are set, so the panel is built with
        // them.
        draggablePanel.initializeView();
        // Hidden until the first item tap in OnItemClick.
        draggablePanel.setVisibility(View.GONE);

        hookDraggablePanelListeners();

    }

    private void hookDraggablePanelListeners() {
        draggablePanel.setDraggableListener(new DraggableListener() {
            @Override
            public void onMaximized() {
                // Maximizing resumes playback and closing to either side pauses it; minimizing
                // leaves playback as it is.
                playVideo();
            }

            @Override
            public void onMinimized() {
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
     * Forwards the player's progress, play state and load results to the playlist, and handles
     * autoplay, tap and fullscreen events.
     */
    PlayerFragment.PlayerFragmentListener playerFragmentListener = new PlayerFragment.PlayerFragmentListener() {

        @Override
        public void setVideoTime(long currentTime, long duration, boolean fromSeek) {
            if(playlistFragment != null) {
                playlistFragment.setVideoTime(currentTime, duration, fromSeek);
            }
        }

        @Override
        public void setVideoControl(boolean isPlaying) {
            if(playlistFragment != null) {
                playlistFragment.setVideoControl(isPlaying);
            }
        }

        @Override
        public void onVideoLoaded(String videoId) {
            // A loaded video starts on its own only while the panel is visible.
            if (draggablePanel.getVisibility() == View.VISIBLE && playerFragment != null) {
                playerFragment.playVideo();
            }
            if(playlistFragment != null) {
                playlistFragment.loaded(videoId);
            }
        }

        @Override
        public void onVideoLoadFail(String videoId) {

            if(playlistFragment != null) {
                // A dialog appears only when loadFailed returns true; pressing OK calls
                // deletePlayNext on the playlist.
                if (playlistFragment.loadFailed(videoId)) { //플레이 불가 영상
                    MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
                    dialog.setMessage(r.s(R.string.message_not_playable));
                    dialog.setPositiveListener((d, tag) -> {
                        if(playlistFragment != null) {
                            playlistFragment.deletePlayNext();
                        }
                    });
                    dialog.setPositiveLabel(r.s(R.string.ok));
                    sdf(dialog);
                }
            }
        }

        @Override
        public void onVideoEnded() {
            if(playlistFragment != null && playerFragment != null) {
                //자동 플레이 로직
                String nextVideoId = playlistFragment.getNextVideoId();
                // A null or empty next id ends autoplay, and the finished video stays loaded.
                if (!TextUtils.isEmpty(nextVideoId)) {
                    playerFragment.startPlay(nextVideoId);
                }
            }
        }

        @Override
        public void onClickedPlayerLayout() {
            // Tapping a minimized player maximizes the panel; any other tap toggles fullscreen.
            if (draggablePanel != null && draggablePanel.isMinimized()) {
                draggablePanel.maximize();
            } else if(playerFragment != null){
                playerFragment.onFullscreenButtonClicked();
            }
        }

        @Override
        public void onFullScreened(boolean isFullScreen) {
            //전체 화면에서만 가로
            if (isFullScreen) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //전체 화면
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //부분 화면은 항상 세로 방향 고정
            }
        }
    };

    /**
     * Forwards the playlist's controls (change, previous, next, play, pause, seek, mini,
     * fullscreen) to the player and the panel.
     */
    PlaylistFragment.PlaylistFragmentListener playlistFragmentListener = new PlaylistFragment.PlaylistFragmentListener() {

        @Override
        public void onChangedVideo(String videoId) {
            if(playerFragment != null) {
                playerFragment.startPlay(videoId);
            }
        }

        @Override
        public void onAddedFavoriteVideo() {

        }

        @Override
        public void onAddedChannel() {
            // A channel added from the playlist rebuilds the list from the database.
            refreshList();
        }

        @Override
        public void onMiniButtonClick() {
            if (!draggablePanel.isMinimized()) {
                draggablePanel.minimize();
            }
        }

        @Override
        public void onFullScreenButtonClicked() {
            if(playerFragment != null) {
                playerFragment.onFullscreenButtonClicked();
            }
        }

        @Override
        public void onChangedPlaylist(ArrayList<String> videoIds) {
        }

        @Override
        public void onPrevButtonClicked(String videoId) {
            if(playerFragment != null) {
                playerFragment.startPlay(videoId);
            }
        }

        @Override
        public void onNextButtonClicked(String videoId) {
            if(playerFragment != null) {
                playerFragment.startPlay(videoId);
            }
        }

        @Override
        public boolean isPlaying() {
            if(playerFragment != null) {
                return false;
            }else{
                return false;
            }
        }

        @Override
        public void onPlayButtonClicked() {
            if(playerFragment != null) {
                playerFragment.onPlayButtonClicked();
            }
        }

        @Override
        public void onPauseButtonClicked() {
            if(playerFragment != null) {
                playerFragment.pauseVideo();
            }
        }

        @Override
        public void onSeekMoved(int progress) {
            if(playerFragment != null) {
                playerFragment.onSeekMoved(progress);
            }
        }
    };

    /**
     * Rebuilds the list from the database and sets three views from the result: with zero items
     * the empty layout shows, and the list and delete-all button are hidden.
     */
    private void refreshList() {
        list.clear();

        // Only items whose getCompareDateString string equals today's are shown. Older history
        // stays in the database but is not listed.
        String todayDate = Util.getCompareDateString(System.currentTimeMillis());
        for (TodayVideoItem item : db.getTodayVideoItems()) {

            // Example: an item whose getHistoryAt falls on yesterday gives a different date string
            // from todayDate, so it is skipped.
            String historyDate = Util.getCompareDateString(item.getHistoryAt());
            if (todayDate.equalsIgnoreCase(historyDate)) {
                list.add(new VideoItem(item));
            }
        }

        adapter.notifyDataSetChanged();

        emptyLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
        listLayout.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE) ;
        deleteButton.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * i is the adapter position of the swiped row. The database record is looked up by the row's
     * video id and deleted, the row is removed from the adapter by id, and the visibility is
     * recomputed from the list size.
     */
    private void deleteItem(int i) {
        String videoId = list.get(i).getVideoId();
        db.deleteTodayVideoItem(db.getTodayVideoItem(videoId));

        adapter.removeItem(videoId);

        emptyLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
        listLayout.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE) ;
        deleteButton.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
    }


    private ItemTouchHelper.Callback createHelperCallback() {
        // Drag flags are set for all four directions, but onMove returns false and long-press drag
        // is off, so only swipes to start or end have any effect.
        return new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.START | ItemTouchHelper.END) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false; //순서 이동
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // A swipe in either direction deletes the row.
                deleteItem(viewHolder.getAdapterPosition());
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // The red-free delete background, icon and label are drawn only while swiping;
                // other states only get the default drawing from super.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    View itemView = viewHolder.itemView;
                    // distance is a third of the row height. Example: a 90 px row gives 30, so on
                    // a right swipe the icon fills left+30 to left+60 by top+30 to bottom-30, and
                    // the label centers at left+90.
                    float distance = (float) (itemView.getBottom() - itemView.getTop()) / 3;
                    if (dX > 0) {
                        p.setColor(ContextCompat.getColor(TodayVideosActivity.this, R.color.black_a100));
                        // On a right swipe, dX is positive and the background runs from the row's
                        // left edge to dX.
                        RectF background = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX, (float) itemView.getBottom());

                        c.drawRect(background, p);

                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_white_24);
                        RectF iconPos = new RectF((float) itemView.getLeft() + distance, (float) itemView.getTop() + distance,
                                (float) itemView.getLeft() + 2 * distance, (float) itemView.getBottom() - distance);

                        c.drawBitmap(icon, null, iconPos, p);

                        p.setColor(Color.WHITE);
                        p.setTextAlign(Paint.Align.CENTER);
                        p.setTextSize(Util.convertDpToPixel(14f, TodayVideosActivity.this));
                        // The label is centered one distance past the icon, with its baseline 6 dp
                        // below the icon's center.
                        c.drawText(r.s(R.string.delete), iconPos.right + distance, iconPos.centerY() + Util.convertDpToPixel(6f, TodayVideosActivity.this), p);

                    } else {
                        p.setColor(ContextCompat.getColor(TodayVideosActivity.this, R.color.black_a100));
                        // On a left swipe, dX is negative, so right+dX up to right is the strip
                        // the row has uncovered.
                        RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());

                        c.drawRect(background, p);

                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_white_24);
                        RectF iconPos = new RectF((float) itemView.getRight() - 2 * distance, (float) itemView.getTop() + distance,
                                (float) itemView.getRight() - distance, (float) itemView.getBottom() - distance);

                        c.drawBitmap(icon, null, iconPos, p);

                        p.setColor(Color.WHITE);
                        p.setTextAlign(Paint.Align.CENTER);
                        p.setTextSize(Util.convertDpToPixel(14f, TodayVideosActivity.this));
                        // Mirrors the right-swipe label, centered one distance to the left of the
                        // icon.
                        c.drawText(r.s(R.string.delete), iconPos.left - distance, iconPos.centerY() + Util.convertDpToPixel(6f, TodayVideosActivity.this), p);
                    }

                }
                // super applies the row's translation, so the row slides over the background drawn
                // above.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        };
    }
}
