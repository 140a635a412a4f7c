// Stand-in for the YouTube Android Player API (not served by Maven Central): the reason an
// initialization failed. The stand-in never fails, so only SUCCESS exists.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
