/*
 * Lists the user's favorite videos and plays them in a `DraggablePanel`, with a `PlayerFragment`
 * on top and a `PlaylistFragment` below. Tapping a row copies the whole list into the playlist,
 * starts that video and shows or maximizes the panel. Swiping a row left or right deletes that
 * favorite, drawing a delete background under it while it moves. The header delete button clears
 * every favorite after a confirmation dialog. Two listener fields relay events both ways: player
 * time, play state, load results and video end go to the playlist, and playlist buttons go to the
 * player. Panel callbacks pause playback when the panel is closed and resume it when maximized.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.pedrovgs.DraggableListener;
import com.github.pedrovgs.DraggablePanel;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.adapter.FavoriteVideosAdapter;
import io.tm.kpop.stream.adapter.ReAdapter;
import io.tm.kpop.stream.base.BaseActivity;
import io.tm.kpop.stream.ui.dialog.MessageDialog;
import io.tm.kpop.stream.common.Util;
import io.tm.kpop.stream.data.FavoriteVideoItem;
import io.tm.kpop.stream.data.VideoItem;
import io.tm.kpop.stream.ui.fragment.PlayerFragment;
import io.tm.kpop.stream.ui.fragment.PlaylistFragment;

import java.util.ArrayList;

public class FavoriteVideosActivity extends BaseActivity {

    ImageButton backButton;
    LinearLayout emptyLayout;
    FrameLayout listLayout;
    ImageButton deleteButton;
    RecyclerView lv;

    ArrayList<FavoriteVideoItem> list;
    LinearLayoutManager manager;
    FavoriteVideosAdapter adapter;
    ItemTouchHelper helper;

    PlaylistFragment playlistFragment;
    PlayerFragment playerFragment;
    DraggablePanel draggablePanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_videos_favorite);
        initView();
        refreshList();
    }

    @Override
    public void onBackPressed() {
        // The player gets the first chance to handle Back. Only when `isBackPressed()` returns
        // true (or there is no player) does Back step the panel: maximized becomes minimized,
        // minimized closes to the left, and otherwise the activity handles Back normally.
        if( playerFragment == null || this.playerFragment.isBackPressed()) {
            if( draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE && draggablePanel.isMaximized() ) {
                draggablePanel.minimize();
            }  else if( draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE && draggablePanel.isMinimized() ) {
                draggablePanel.closeToLeft();
            } else
                super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing a minimized panel here fires `onClosedToLeft`, which pauses the video while the
        // activity is not in front.
        if( draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE && draggablePanel.isMinimized() ) {
            draggablePanel.closeToLeft();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        // 뒤로가기
        backButton = fv(R.id.button_back);
        // Routed through `onBackPressed`, so the header button follows the same panel steps as the
        // system Back key.
        backButton.setOnClickListener(v -> onBackPressed());

        emptyLayout = fv(R.id.layout_empty);
        listLayout = fv(R.id.layout_list);
        deleteButton = fv(R.id.button_delete);
        deleteButton.setOnClickListener(v -> {
            // The dialog is built only when `fdf` returns null for `MessageDialog.TAG`.
            if( fdf(MessageDialog.TAG) == null ) {
                MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
                dialog.setMessage(r.s(R.string.message_delete_all_favorite));
                dialog.setNegativeLabel(r.s(R.string.cancel));
                dialog.setPositiveLabel(r.s(R.string.delete));
                dialog.setPositiveListener( (fragment, tag) -> {
                    db.deleteAllFavoriteItem();
                    refreshList();
                });
                sdf(dialog);
            }
        });
        lv =  fv(R.id.lv);

        list = new ArrayList<>();

        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);
        // adapter
        adapter = new FavoriteVideosAdapter(this, R.layout.item_videos, list, new ReAdapter.ReOnItemClickListener() {
            @Override
            public void OnItemClick(int position, Object item) {
                // The playlist is rebuilt from the full list in its displayed order, and playback
                // starts at the tapped video's id.
                String nowPlayingVideoId = ((FavoriteVideoItem) item).getVideoId();
                ArrayList<VideoItem> playlistArrayList = new ArrayList<>();
                for(int i = 0; i < list.size(); i++) {
                    playlistArrayList.add(new VideoItem(list.get(i)));
                }
                if(playlistFragment != null) {
                    playlistFragment.refreshList(playlistArrayList);
                }
                if(playerFragment != null) {
                    playerFragment.startPlay(nowPlayingVideoId);
                }

                // The first tap reveals the panel, which starts hidden. Later taps maximize it.
                if (draggablePanel.getVisibility() == View.GONE) {
                    draggablePanel.setVisibility( View.VISIBLE );
                } else {
                    draggablePanel.maximize();
                }
            }

            @Override
            public void OnItemLongClick(int position, Object item) {
            }
        });
        lv.setAdapter(adapter);

        helper = new ItemTouchHelper(createHelperCallback());
        helper.attachToRecyclerView(lv);

        // Player
        draggablePanel = fv(R.id.draggable_panel);
        // The fragment manager and both fragments are set before `initializeView`. The panel then
        // stays hidden until a row is tapped.
        draggablePanel.setFragmentManager(getSupportFragmentManager());
        playerFragment = new PlayerFragment();
        playerFragment.setListener(playerFragmentListener);
        draggablePanel.setTopFragment(playerFragment);
        // 플레이리스트
        playlistFragment = new PlaylistFragment();
        playlistFragment.setListener(playlistFragmentListener);
        draggablePanel.setBottomFragment(playlistFragment);
        draggablePanel.initializeView();
        draggablePanel.setVisibility(View.GONE);

        hookDraggablePanelListeners();
    }

    private void hookDraggablePanelListeners() {
        // Maximizing resumes the video and closing to either side pauses it. Minimizing leaves
        // playback as it is.
        draggablePanel.setDraggableListener(new DraggableListener() {
            @Override public void onMaximized() {
                playVideo();
            }
            @Override public void onMinimized() {}
            @Override public void onClosedToLeft() {
                pauseVideo();
            }
            @Override public void onClosedToRight() {
                pauseVideo();
            }
        });
    }

    /**
     * Pause the video when the video is not visible.
     */
    private void pauseVideo() {
        if( playerFragment != null) playerFragment.pauseVideo();
    }

    /**
     * Resume the video when the video is visible again.
     */
    private void playVideo() {
        if( playerFragment != null) playerFragment.playVideo();
    }

    /**
     * Reloads every favorite and hides the delete-all button when there is nothing to delete.
     */
    private void refreshList() {
        list.clear();
        list.addAll(db.getFavoriteItems());
        adapter.notifyDataSetChanged();
        emptyLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
        listLayout.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private void deleteItem(int pos) {
        // The id is read before the item is deleted because `adapter.removeItem` looks the row up
        // by video id.
        String videoId = list.get(pos).getVideoId();
        db.deleteFavoriteItem(list.get(pos));
        adapter.removeItem(videoId);
        // Updates the three views the same way `refreshList` does, without reloading from `db`.
        emptyLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
        listLayout.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * One `Paint` is reused on every swipe frame, so each branch sets its color, alignment and
     * text size again before drawing.
     */
    private Paint p = new Paint();
    private ItemTouchHelper.Callback createHelperCallback() {
        int dragDirs = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        int swipeDirs = ItemTouchHelper.START | ItemTouchHelper.END;
        // Dragging is effectively disabled, because `onMove` returns false and long-press drag is
        // off. Only start and end swipes act, and each one deletes the row.
        return new ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false; // true if moved, false otherwise
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                deleteItem(viewHolder.getAdapterPosition());
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // Only swipes are painted. The sign of `dX` shows which side of the row is
                // uncovered.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    View itemView = viewHolder.itemView;
                    float height = (float) itemView.getBottom() - itemView.getTop();
                    // The icon is a square one third of the row height, with a third of the row as
                    // margin. For a 96 px row, iconSize is 32, so the icon covers left+32 to
                    // left+64 and top+32 to bottom-32, and the label is centered at left+96.
                    float iconSize = height / 3;

                    // A right swipe paints from the row's left edge to `dX`. The icon and label
                    // sit near the left edge.
                    if(dX > 0){
                        p.setColor(ContextCompat.getColor(FavoriteVideosActivity.this, R.color.black_a100));
                        RectF background = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX,(float) itemView.getBottom());
                        c.drawRect(background,p);
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_white_24);
                        RectF icon_dest = new RectF((float) itemView.getLeft() + iconSize ,(float) itemView.getTop() + iconSize,(float) itemView.getLeft()+ 2*iconSize,(float)itemView.getBottom() - iconSize);
                        c.drawBitmap(icon,null,icon_dest,p);
                        p.setColor(Color.WHITE);
                        p.setTextAlign(Paint.Align.CENTER);
                        p.setTextSize(Util.convertDpToPixel(14, FavoriteVideosActivity.this));
                        // The baseline is set 6dp below the icon's center so the 14dp label sits
                        // level with the icon.
                        c.drawText(r.s(R.string.delete), icon_dest.right + iconSize, icon_dest.centerY() + Util.convertDpToPixel(6, FavoriteVideosActivity.this), p);
                    } else {
                        p.setColor(ContextCompat.getColor(FavoriteVideosActivity.this, R.color.black_a100));
                        // A left swipe has a negative `dX`. For a row whose right edge is 1080 and
                        // `dX` = -120, the background spans 960 to 1080. The icon mirrors the
                        // right-swipe layout against the right edge.
                        RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                        c.drawRect(background,p);
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_white_24);
                        RectF icon_dest = new RectF((float) itemView.getRight() - 2 * iconSize ,(float) itemView.getTop() + iconSize,(float) itemView.getRight() - iconSize,(float)itemView.getBottom() - iconSize);
                        c.drawBitmap(icon,null,icon_dest,p);
                        p.setColor(Color.WHITE);
                        p.setTextAlign(Paint.Align.CENTER);
                        p.setTextSize(Util.convertDpToPixel(14, FavoriteVideosActivity.this));
                        // The label is centered one `iconSize` to the left of the icon.
                        c.drawText(r.s(R.string.delete), icon_dest.left - iconSize, icon_dest.centerY() + Util.convertDpToPixel(6, FavoriteVideosActivity.this), p);
                    }
                }
                // Calling super after the drawing moves the row by dX on top of it, so the drawn
                // background shows through the space the row leaves.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
    }

    PlayerFragment.PlayerFragmentListener playerFragmentListener = new PlayerFragment.PlayerFragmentListener() {
        @Override
        public void setVideoTime(long current, long duration, boolean fromSeek) {
            if(playlistFragment != null) playlistFragment.setVideoTime(current, duration, fromSeek);
        }

        @Override
        public void setVideoControl(boolean isPlaying) {
            if(playlistFragment != null) playlistFragment.setVideoControl(isPlaying);
        }

        @Override
        public void onVideoLoaded(String videoId) {
            // Auto-play after loading happens only while the panel is visible. A hidden panel
            // keeps the video loaded but not playing.
            if(draggablePanel.getVisibility() == View.VISIBLE && playerFragment != null)
                playerFragment.playVideo();
            if( playlistFragment != null ) playlistFragment.loaded(videoId);
        }

        @Override
        public void onVideoLoadFail(String videoId) {
            if( playlistFragment != null ) {
                // The dialog appears only when `loadFailed` returns true, and OK calls
                // `deletePlayNext`.
                if( playlistFragment.loadFailed(videoId) ) {
                    MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
                    dialog.setMessage(r.s(R.string.message_not_playable));
                    dialog.setPositiveListener((fragment, tag) -> {
                        if (playlistFragment != null) {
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
                // An empty next id starts nothing, so playback stops after the last video.
                String nextVideoId = playlistFragment.getNextVideoId();
                if( !TextUtils.isEmpty(nextVideoId) ) playerFragment.startPlay(nextVideoId);
            }
        }

        @Override
        public void onClickedPlayerLayout() {
            // Tapping a minimized player maximizes it. Otherwise the tap toggles fullscreen.
            if(draggablePanel != null && draggablePanel.isMinimized()) draggablePanel.maximize();
            else {
                if(playerFragment != null) playerFragment.onFullscreenButtonClicked();
            }
        }

        @Override
        public void onFullScreened(boolean isFullscreen) {
            // Entering fullscreen forces landscape, and leaving it restores the portrait
            // orientation set in `onCreate`.
            if(isFullscreen)
                FavoriteVideosActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                FavoriteVideosActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    };

    PlaylistFragment.PlaylistFragmentListener playlistFragmentListener = new PlaylistFragment.PlaylistFragmentListener() {

        @Override
        public void onMiniButtonClick() {
            // Minimizes only if the panel is not already minimized.
            if(!draggablePanel.isMinimized()) draggablePanel.minimize();
        }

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
            // Reloads the favorites list when the playlist reports that a channel was added.
            refreshList();
        }

        @Override
        public void onChangedPlaylist(ArrayList<String> playlist) {

        }

        @Override
        public void onFullScreenButtonClicked() {
            if(playerFragment != null) playerFragment.onFullscreenButtonClicked();
        }

        @Override
        public void onSeekMoved(int progress) {
            if(playerFragment != null) playerFragment.onSeekMoved(progress);
        }

        @Override
        public void onPrevButtonClicked(String videoId) {
            if(playerFragment != null) playerFragment.startPlay(videoId);
        }

        @Override
        public void onNextButtonClicked(String videoId) {
            if(playerFragment != null) playerFragment.startPlay(videoId);
        }

        @Override
        public void onPlayButtonClicked() {
            if(playerFragment != null) playerFragment.onPlayButtonClicked();
        }

        @Override
        public void onPauseButtonClicked() {
            if(playerFragment != null) playerFragment.pauseVideo();
        }

        @Override
        public boolean isPlaying() {
            return false;
        }
    };
}
