/*
 * Runs the main screen: three tab containers switched by a bottom menu, a draggable panel with a
 * player fragment on top and a playlist fragment below, an exit overlay, a rate-app panel, and
 * banner and interstitial ads. The fragments report events through the listener fields near the
 * end, and the activity routes them across; for example, playlist buttons call
 * playerFragment.startPlay and player time updates go to playlistFragment. A video picked on the
 * TV tab goes through PlayVideoTask, which fetches a page off the main thread, builds a list of
 * that video plus related ones, then fills the playlist, starts the first item and shows the
 * panel. currMenu and fullAdShow are the shared state that onResume reads back.
 */
package io.tm.kpop.stream.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.lifecycle.Lifecycle;

import com.airbnb.lottie.LottieAnimationView;
import com.github.pedrovgs.DraggableListener;
import com.github.pedrovgs.DraggablePanel;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.tm.kpop.stream.R;
import io.tm.kpop.stream.base.BaseActivity;
import io.tm.kpop.stream.base.ExpandLayout;
import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.common.LogUtil;
import io.tm.kpop.stream.ui.dialog.MessageDialog;
import io.tm.kpop.stream.common.Util;
import io.tm.kpop.stream.data.FavoriteVideoItem;
import io.tm.kpop.stream.data.VideoItem;
import io.tm.kpop.stream.ui.dialog.TutorialDialog;
import io.tm.kpop.stream.ui.fragment.MainBottomMenuFragment;
import io.tm.kpop.stream.ui.fragment.MainIdolFragment;
import io.tm.kpop.stream.ui.fragment.MainLibraryFragment;
import io.tm.kpop.stream.ui.fragment.MainTVFragment;
import io.tm.kpop.stream.ui.fragment.PlayerFragment;
import io.tm.kpop.stream.ui.fragment.PlaylistFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MainActivity extends BaseActivity {

	private FirebaseAnalytics mFirebaseAnalytics;

	LinearLayout topLayout;
	ImageButton playerButton;
	ImageButton searchButton;

	LinearLayout exitLayout;
	Button exitCancelButton;
	Button exitButton;

	Button rateNegativeButton;
	Button ratePositiveButton;

	LinearLayout loadingLayout;
	LottieAnimationView loadingLottie;

	DraggablePanel draggablePanel;
	PlayerFragment playerFragment;
	PlaylistFragment playlistFragment;

	ExpandLayout rateAppExpand;
	LottieAnimationView rateAppLottie;
	View dimRateClose;

	InterstitialAd interstitialAd;

	AdView exitAdView;

	MainTVFragment tvFragment;
	LinearLayout tvLayout;

	MainLibraryFragment libraryFragment;
	LinearLayout libraryLayout;

	MainIdolFragment idolFragment;
	LinearLayout idolLayout;

	MainBottomMenuFragment bottomMenuFragment;
	AdView bottomAdView;
	/**
	 * Selected bottom tab. The bottom banner is hidden only on MAIN_MENU_IDOL.
	 */
	int currMenu = Common.MAIN_MENU_IDOL;

	/**
	 * Cleared just before each interstitial show and never set back in this class, so later loads
	 * and resumes skip showing it.
	 */
	boolean fullAdShow = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The screen starts locked to portrait; onFullScreened later switches between sensor
		// landscape and sensor portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		initView();
		initAdView();
		showTutorial();
	}

	@Override
	public void onBackPressed() {
		// The player fragment gets the press first; when isBackPressed returns false the press is
		// consumed here and the panel and exit checks are skipped.
		if(playerFragment != null) {
			if(!playerFragment.isBackPressed()) {
				return;
			}
		}

		// A maximized panel is minimized, a minimized one is closed (its listener then pauses the
		// video), and only when the panel is hidden does the exit overlay appear.
		if(draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE && draggablePanel.isMaximized()) {
			draggablePanel.minimize();

		}else if(draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE && draggablePanel.isMinimized()) {
			draggablePanel.closeToLeft();

		}else {
			if(exitLayout != null) {
				exitLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A minimized panel is closed when the activity pauses, and closing it triggers
		// onClosedToLeft, which pauses playback.
		if(draggablePanel != null && draggablePanel.getVisibility() == View.VISIBLE && draggablePanel.isMinimized()) {
			draggablePanel.closeToLeft();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void initView() {
		topLayout = fv(R.id.layout_top);
		playerButton = fv(R.id.button_player);
		playerButton.setOnClickListener((view) -> {
			playFavoriteList();
		});
		searchButton = fv(R.id.button_search);
		searchButton.setOnClickListener((view) -> {
			startActivity(new Intent(this, SearchActivity.class));
		});


		tvLayout = fv(R.id.layout_channel);
		tvFragment = new MainTVFragment();
		tvFragment.setListener(tvFragmentListener);
		// Each tab fragment is placed into its own container with replace; the idol fragment gets
		// no listener, so it sends no events back here.
		getSupportFragmentManager().beginTransaction().replace(R.id.layout_channel, tvFragment).commit();

		libraryLayout = fv(R.id.layout_library);
		libraryFragment = new MainLibraryFragment();
		libraryFragment.setListener(libraryFragmentListener);
		getSupportFragmentManager().beginTransaction().replace(R.id.layout_library, libraryFragment).commit();

		idolLayout = fv(R.id.layout_idol);
		idolFragment = new MainIdolFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.layout_idol, idolFragment).commit();

		bottomMenuFragment = new MainBottomMenuFragment();
		bottomMenuFragment.setListener(bottomMenuListener);
		getSupportFragmentManager().beginTransaction().replace(R.id.layout_main_bottom_menu, bottomMenuFragment).commit();

		exitLayout = fv(R.id.layout_exit);
		// A tap anywhere on the overlay dismisses it like the cancel button does.
		exitLayout.setOnClickListener(view -> {
			exitLayout.setVisibility(View.GONE);
		});
		exitCancelButton = fv(R.id.button_exit_cancel);
		exitCancelButton.setOnClickListener(view -> {
			exitLayout.setVisibility(View.GONE);
		});
		exitButton = fv(R.id.button_exit_ok);
		exitButton.setOnClickListener(view -> {
			// Calls the superclass handler directly, skipping the overridden onBackPressed, so
			// this is the only path in this class that leaves the screen through back handling.
			super.onBackPressed();
		});

		loadingLayout = fv(R.id.layout_loading);
		// Loading starts hidden; startLoading and endLoading toggle only its visibility, while the
		// animation runs with a repeat count of 10000.
		loadingLayout.setVisibility(View.GONE);
		loadingLottie = fv(R.id.lottie_loading);
		loadingLottie.playAnimation();
		loadingLottie.setRepeatCount(10000);

		draggablePanel = fv(R.id.draggable_panel);
		draggablePanel.setFragmentManager(getSupportFragmentManager());
		playerFragment = new PlayerFragment();
		playerFragment.setListener(playerFragmentListener);
		draggablePanel.setTopFragment(playerFragment);
		playlistFragment = new PlaylistFragment();
		playlistFragment.setListener(playlistFragmentListener);
		draggablePanel.setBottomFragment(playlistFragment);
		// initializeView runs after both top and bottom fragments are set, and the panel stays
		// hidden until the first playlist is shown.
		draggablePanel.initializeView();
		draggablePanel.setVisibility(View.GONE);
		hookDraggablePanelListeners();

		rateAppExpand = fv(R.id.expand_rate_app);
		rateAppExpand.collapse(false);
		rateAppExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
			@Override
			public void onExpanded() {
				if(rateAppLottie == null) {
					return;
				}

				rateAppLottie.playAnimation();
				rateAppLottie.setRepeatCount(10000);
				// Each time the rate panel finishes expanding, the stored open count for the
				// review prompt is reset.
				sp.resetReviewNotiOpenCount();
			}

			@Override
			public void onCollapsed() {
				if(rateAppLottie == null) {
					return;
				}

				if(rateAppLottie.isAnimating()) {
					rateAppLottie.cancelAnimation();
				}
			}
		});

		dimRateClose = fv(R.id.button_dim_rate_app);
		dimRateClose.setOnClickListener(view -> {
			rateAppExpand.collapse(true);
			dimRateClose.setVisibility(View.GONE);
		});
		rateAppLottie = fv(R.id.lottie_rate_app);
		rateNegativeButton = fv(R.id.button_rate_negative);
		rateNegativeButton.setOnClickListener(view -> {
			rateAppExpand.collapse(true);
			dimRateClose.setVisibility(View.GONE);
		});
		ratePositiveButton = fv(R.id.button_rate_positive);
		ratePositiveButton.setOnClickListener(view -> {
			rateAppExpand.collapse(true);
			dimRateClose.setVisibility(View.GONE);
			// Accepting turns off the review prompt and opens a store page whose URL is
			// Common.PLAYSTORE_URL followed by this app's package name.
			sp.setShowReviewNoti(false);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(Common.PLAYSTORE_URL + getPackageName()));
			startActivity(intent);
		});
	}

	private void initAdView() {
		interstitialAd = new InterstitialAd(this);
		// Debug builds load the test ad unit instead of the real one.
		interstitialAd.setAdUnitId(r.s(LogUtil.DEBUG_MODE ? R.string.admob_full_test : R.string.admob_full_screen));
		interstitialAd.loadAd(new AdRequest.Builder().build());
		
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// Shown only in front; otherwise onResume shows it.
				if(fullAdShow && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
					fullAdShow = false;
					interstitialAd.show();
				}
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				if(LogUtil.DEBUG_MODE) Util.showToast(MainActivity.this, "InterstitialA onAdOpened : show = true", false);
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				if(LogUtil.DEBUG_MODE) Util.showToast(MainActivity.this, "InterstitialA onAdClosed : show = false", false);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				if(LogUtil.DEBUG_MODE) Util.showToast(MainActivity.this, "InterstitialA onAdFailedToLoad : " + errorCode, false);
			}
		});

		bottomAdView = fv(R.id.adview_bottom);
		bottomAdView.loadAd(new AdRequest.Builder().build());

		exitAdView = fv(R.id.adview_exit);
		exitAdView.loadAd(new AdRequest.Builder().build());
	}

	private void showTutorial() {
		// The tutorial opens when the preference asks for it, and always in debug mode.
		if(!sp.isShowTutorial() && !LogUtil.DEBUG_MODE) {
			return;
		}

		sdf(TutorialDialog.newInstance(TutorialDialog.TAG));
	}
	
	private void startLoading() {
		if(loadingLayout == null) {
			return;
		}

		loadingLayout.setVisibility(View.VISIBLE);
	}

	private void endLoading() {
		if(loadingLayout == null) {
			return;
		}

		// Hiding is skipped when the layout is already hidden, so calling this twice has no
		// effect.
		if(loadingLayout.getVisibility() == View.VISIBLE) {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns the stored favorites into a playlist in database order and plays its first entry; with
	 * three favorites the playlist has three items and item 0 starts. With no favorites a message
	 * dialog is shown and the player is left alone.
	 */
	private void playFavoriteList() {
		ArrayList<VideoItem> playlist = new ArrayList<>();

		ArrayList<FavoriteVideoItem> favoriteVideoItems = new ArrayList<>();
		favoriteVideoItems.addAll(db.getFavoriteItems());

		if(favoriteVideoItems.size() > 0) {
			for(int i = 0; i < favoriteVideoItems.size(); i++) {
				playlist.add(new VideoItem(favoriteVideoItems.get(i)));
			}

			if(playlistFragment != null) {
				playlistFragment.refreshList(playlist);
			}

			if(playerFragment != null) {
				playerFragment.startPlay(playlist.get(0).getVideoId());
			}

			// The first time, the panel is only made visible; if it is already visible, it is
			// maximized instead, which also fires onMaximized and resumes playback.
			if(draggablePanel.getVisibility() == View.GONE) {
				draggablePanel.setVisibility(View.VISIBLE);
			}else {
				draggablePanel.maximize();
			}

		}else {
			MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
			dialog.setMessage(r.s(R.string.message_empty_video_liked));
			dialog.setPositiveLabel(r.s(R.string.ok));
			sdf(dialog);
		}
	}

	private void hookDraggablePanelListeners() {
		// Maximizing resumes playback and closing to either side pauses it; minimizing does
		// nothing, so video keeps playing in the mini player.
		draggablePanel.setDraggableListener(new DraggableListener() {
			@Override
			public void onMaximized() {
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
		if(playerFragment != null) {
			playerFragment.pauseVideo();
		}
	}

	private void playVideo() {
		if(playerFragment != null) {
			playerFragment.playVideo();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restores the visible hint of the current tab and the banner rule from currMenu;
		// bottomAdView is already set because initAdView runs in onCreate before any resume.
		switch (currMenu) {
			case Common.MAIN_MENU_IDOL:
				if(idolFragment != null) {
					idolFragment.setUserVisibleHint(true);
				}
				bottomAdView.setVisibility(View.GONE);
				break;

			case Common.MAIN_MENU_TV:
				if(tvFragment != null) {
					tvFragment.setUserVisibleHint(true);
				}
				bottomAdView.setVisibility(View.VISIBLE);
				break;

			case Common.MAIN_MENU_LIBRARY:
				if(libraryFragment != null) {
					libraryFragment.setUserVisibleHint(true);
				}
				bottomAdView.setVisibility(View.VISIBLE);
				break;
		}

		// Covers an interstitial that finished loading while the activity was not in front; the
		// show is posted through topLayout with a 100 ms delay.
		if(topLayout != null && fullAdShow && interstitialAd != null && interstitialAd.isLoaded()) {
			topLayout.postDelayed(() -> {
				fullAdShow = false;
				interstitialAd.show();
			}, 100L);
		}
	}

	/**
	 * Reselecting the current tab is ignored. Otherwise only the chosen container stays visible
	 * and currMenu is updated. A value matching none of the three constants hides all containers,
	 * leaves currMenu unchanged and shows the banner.
	 */
	MainBottomMenuFragment.MainBottomMenuListener bottomMenuListener = menu -> {
		if(currMenu == menu) {
			return;
		}

		idolLayout.setVisibility(menu == Common.MAIN_MENU_IDOL ? View.VISIBLE : View.GONE);
		tvLayout.setVisibility(menu == Common.MAIN_MENU_TV ? View.VISIBLE : View.GONE);
		libraryLayout.setVisibility(menu == Common.MAIN_MENU_LIBRARY ? View.VISIBLE : View.GONE);

		switch (menu) {
			case Common.MAIN_MENU_IDOL:
				currMenu = Common.MAIN_MENU_IDOL;
				if(idolFragment != null) {
					idolFragment.setUserVisibleHint(true);
				}
				break;

			case Common.MAIN_MENU_TV:
				currMenu = Common.MAIN_MENU_TV;
				if(tvFragment != null) {
					tvFragment.setUserVisibleHint(true);
				}
				break;

			case Common.MAIN_MENU_LIBRARY:
				currMenu = Common.MAIN_MENU_LIBRARY;
				if(libraryFragment != null) {
					libraryFragment.setUserVisibleHint(true);
				}
				break;
		}

		if(bottomAdView != null) {
			bottomAdView.setVisibility(menu == Common.MAIN_MENU_IDOL ? View.GONE : View.VISIBLE);
		}
	};

	MainLibraryFragment.MainLibraryFragmentListener libraryFragmentListener = new MainLibraryFragment.MainLibraryFragmentListener() {
		@Override
		public void onOpenRateApp() {
			dimRateClose.setVisibility(View.VISIBLE);
			rateAppExpand.expand(true);
		}
	};

	MainTVFragment.MainTVFragmentListener tvFragmentListener = new MainTVFragment.MainTVFragmentListener() {
		@Override
		public void onOpenPlayer(VideoItem item) {
			// A null item is ignored; otherwise the related list is built on a background task,
			// which shows the loading layout while it runs.
			if(item == null) {
				return;
			}

			new PlayVideoTask().execute(item);
		}
	};

	PlayerFragment.PlayerFragmentListener playerFragmentListener = new PlayerFragment.PlayerFragmentListener() {
		@Override
		public void setVideoTime(long currentMillis, long durationMillis, boolean fromSeek) {
			if(playlistFragment != null) {
				playlistFragment.setVideoTime(currentMillis, durationMillis, fromSeek);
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
			// The freshly loaded video plays at once only while the panel is visible.
			if(draggablePanel.getVisibility() == View.VISIBLE && playerFragment != null) {
				playerFragment.playVideo();
			}

			if(playlistFragment != null) {
				playlistFragment.loaded(videoId);
			}
		}

		@Override
		public void onVideoLoadFail(String videoId) {
			// The dialog appears only when playlistFragment.loadFailed returns true; pressing OK
			// calls deletePlayNext on the playlist.
			if(playlistFragment != null && playlistFragment.loadFailed(videoId)) {
				MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
				dialog.setMessage(r.s(R.string.message_not_playable));
				dialog.setPositiveListener((fragment, tag) -> {
					if(playlistFragment != null) {
						playlistFragment.deletePlayNext();
					}
				});
				dialog.setPositiveLabel(r.s(R.string.ok));
				sdf(dialog);
			}
		}

		@Override
		public void onVideoEnded() {
			if(playlistFragment != null && playerFragment != null) {
				// An empty next id means nothing follows, so playback stops after the last item.
				String videoId = playlistFragment.getNextVideoId();
				if(!TextUtils.isEmpty(videoId)) {
					playerFragment.startPlay(videoId);
				}
			}
		}

		@Override
		public void onClickedPlayerLayout() {
			// A tap on the minimized player maximizes the panel; on a maximized panel the same tap
			// toggles fullscreen.
			if(draggablePanel != null && draggablePanel.isMinimized()) {
				draggablePanel.maximize();

			}else if(playerFragment != null){
				playerFragment.onFullscreenButtonClicked();
			}
		}

		@Override
		public void onFullScreened(boolean isFullscreen) {
			if(isFullscreen) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
	};

	PlaylistFragment.PlaylistFragmentListener playlistFragmentListener = new PlaylistFragment.PlaylistFragmentListener() {
		@Override
		public void onMiniButtonClick() {
			// Minimizing is requested only when the panel is not already minimized.
			if (!draggablePanel.isMinimized()) {
				draggablePanel.minimize();
			}
		}

		@Override
		public void onChangedVideo(String videoId) {
			if(playerFragment != null) {
				playerFragment.startPlay(videoId);
			}
		}

		@Override
		public boolean isPlaying() {
			// Always reports false, whatever the player's state.
			return false;
		}

		@Override
		public void onAddedChannel() {
			// Only the idol list is refreshed after a channel is added, and only while the idol
			// tab is current.
			if(currMenu == Common.MAIN_MENU_IDOL && idolFragment != null)
				idolFragment.refreshList();
		}

		@Override
		public void onAddedFavoriteVideo() {

		}
		
		@Override
		public void onChangedPlaylist(ArrayList<String> videoIds) {
			
		}
		
		@Override
		public void onFullScreenButtonClicked() {
			if(playerFragment != null) {
				playerFragment.onFullscreenButtonClicked();
			}
		}

		@Override
		public void onSeekMoved(int progress) {
			if(playerFragment != null) {
				playerFragment.onSeekMoved(progress);
			}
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
	};

	/**
	 * PlayVideoTask writes this on its background thread to record which ytInitialData form
	 * matched.
	 */
	String debug_message_init = "";

	// Builds a playlist of the given video followed by its related videos, read from the ytInitialData of the watch page.
	private class PlayVideoTask extends AsyncTask<VideoItem, Void, ArrayList<VideoItem>> {

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so the loading layout is shown before the
			// network work starts.
			startLoading();
		}

		@Override
		protected ArrayList<VideoItem> doInBackground(VideoItem... in) {
			// Only the first argument is used; a null seed gives a null result.
			VideoItem seedItem = in[0];

			if(seedItem == null) {
				return null;
			}

			ArrayList<VideoItem> out = new ArrayList<>();

			try {
				// Fetches the watch page for the seed's id from the base address in Common.URL_Y.
				Document doc = Jsoup.connect(Common.URL_Y + "/watch?v=" + seedItem.getVideoId()).get();

				if(doc == null) {
					return null;
				}

				for(Element script : doc.select("script")) {
					String scriptText = script.toString();
					// Skips every script that contains neither the var form nor the window form of
					// the marker.
					if(scriptText.indexOf("var ytInitialData") < 0 && scriptText.indexOf("window[\"ytInitialData\"]") < 0) {
						continue;
					}

					String initialDataJson;

					// In the window form, the JSON runs from the first '{' up to the
					// player-response assignment; in the var form, it runs from the first '{' to
					// the end of the element text.
					if(scriptText.indexOf("window[\"ytInitialData\"]") >= 0) {
						initialDataJson = scriptText.substring(scriptText.indexOf("{"), scriptText.indexOf("window[\"ytInitialPlayerResponse\"]"));
						debug_message_init = "window ytInitialData";

					}else {
						initialDataJson = scriptText.substring(scriptText.indexOf("{"));
						debug_message_init = "var ytInitialData";
					}

					if(!TextUtils.isEmpty(initialDataJson)) {
						initialDataJson = initialDataJson.trim();
						// The element text includes its tags, so "<script>var ytInitialData =
						// {…};</script>" becomes "{…};</script>" and is then cut at the last ';'
						// to give "{…}". Without any ';', substring throws, and the outer catch
						// ends the whole scan.
						initialDataJson = initialDataJson.substring(0, initialDataJson.lastIndexOf(";"));
					}else {
						continue;
					}

					JSONArray itemArray;
					try{
						// Follows contents, twoColumnWatchNextResults, secondaryResults,
						// secondaryResults and then results; if any key is missing, this script is
						// skipped and the next one is tried.
						JSONObject jsonObj = new JSONObject(initialDataJson);
						JSONObject watchNextResults = jsonObj.getJSONObject("contents").getJSONObject("twoColumnWatchNextResults");
						JSONObject secondaryResults = watchNextResults.getJSONObject("secondaryResults").getJSONObject("secondaryResults");
						itemArray = secondaryResults.getJSONArray("results");

					}catch (Exception e1) {
						continue;
					}


					// Each result is tried against two renderer shapes in separate try blocks. A
					// result that matches neither, or lacks any needed key, adds nothing and is
					// dropped without notice.
					for(int i = 0; i < itemArray.length(); i++) {
						try {
							JSONObject videoPrimaryInfoRenderer = itemArray.getJSONObject(i).getJSONObject("videoPrimaryInfoRenderer");
							String videoId = videoPrimaryInfoRenderer.getString("videoId");
							String title;
							// The title comes from simpleText, else from the first run's text,
							// else it is empty.
							if (videoPrimaryInfoRenderer.getJSONObject("title").has("simpleText")) {
								title = videoPrimaryInfoRenderer.getJSONObject("title").getString("simpleText");
							}else if(videoPrimaryInfoRenderer.getJSONObject("title").has("runs")) {
								title = videoPrimaryInfoRenderer.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text");
							}else {
								title = "";
							}

							// The description joins the view count and published time with " • ",
							// for example "1,234 views • 2 days ago".
							String desc = videoPrimaryInfoRenderer.getJSONObject("viewCountText").getString("simpleText")
									+ " • " + videoPrimaryInfoRenderer.getJSONObject("publishedTimeText").getString("simpleText");

							JSONArray thumbs = videoPrimaryInfoRenderer.getJSONObject("thumbnail").getJSONArray("thumbnails");
							String thumb = "";
							if(thumbs != null && thumbs.length() > 0) {
								// The last thumbnail in the array is taken.
								thumb = thumbs.getJSONObject(thumbs.length() - 1).getString("url");
							}

							VideoItem item = new VideoItem();
							item.setVideoId(videoId);
							item.setThumbnail(thumb);
							item.setTitle(title);
							item.setDescription(desc);
							item.setHistoryAt(System.currentTimeMillis());
							out.add(item);

						}catch (Exception e) {
						}

						try {
							JSONObject compactVideoRenderer = itemArray.getJSONObject(i).getJSONObject("compactVideoRenderer");
							String videoId = compactVideoRenderer.getString("videoId");
							String title;
							if (compactVideoRenderer.getJSONObject("title").has("simpleText")) {
								title = compactVideoRenderer.getJSONObject("title").getString("simpleText");
							}else if(compactVideoRenderer.getJSONObject("title").has("runs")) {
								title = compactVideoRenderer.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text");
							}else {
								title = "";
							}

							String desc = compactVideoRenderer.getJSONObject("viewCountText").getString("simpleText")
									+ " • " + compactVideoRenderer.getJSONObject("publishedTimeText").getString("simpleText");

							JSONArray thumbs = compactVideoRenderer.getJSONObject("thumbnail").getJSONArray("thumbnails");
							String thumb = "";
							if(thumbs != null && thumbs.length() > 0) {
								thumb = thumbs.getJSONObject(thumbs.length() - 1).getString("url");
							}

							VideoItem item = new VideoItem();
							item.setVideoId(videoId);
							item.setThumbnail(thumb);
							item.setTitle(title);
							item.setDescription(desc);
							item.setHistoryAt(System.currentTimeMillis());
							out.add(item);

						}catch (Exception e2) {
						}
					}

					// Once one script yields related items, the seed is put at index 0 and no
					// further scripts are read; if none yields any, the seed is never added and
					// the list stays empty.
					if(out.size() > 0) {
						out.add(0, seedItem);
						break;
					}
				}


			} catch (Exception e) {
				// On a network or parse failure, the items gathered so far are returned, which can
				// be an empty list with no seed.
				e.printStackTrace();
			}

			return out;
		}

		@Override
		protected void onPostExecute(ArrayList<VideoItem> videoItems) {
			// A playlist is built only from more than one item, meaning the seed plus at least one
			// related video; for the seed plus five related, six items are listed and the seed at
			// index 0 plays. Otherwise the loading layout is only hidden.
			if(videoItems.size() > 1) {
				if(playlistFragment != null) {
					playlistFragment.refreshList(videoItems);
				}

				if(playerFragment != null) {
					playerFragment.startPlay(videoItems.get(0).getVideoId());
				}

				if(draggablePanel.getVisibility() == View.GONE) {
					draggablePanel.setVisibility(View.VISIBLE);
				}else {
					draggablePanel.maximize();
				}

				endLoading();

			}else {
				endLoading();
			}
		}
	}
}
