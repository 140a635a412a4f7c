package io.tm.kpop.stream.base;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * The YouTube player fragment type that Util.fyf looks up by tag.
 */
public class BaseYouTubeFragment extends YouTubePlayerSupportFragment {
}
