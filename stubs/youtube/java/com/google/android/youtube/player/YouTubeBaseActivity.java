// Stand-in for the YouTube Android Player API (not served by Maven Central): a plain Activity base.
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Base of activities that show a YouTubePlayerView. The real one ties the players of its views to
 * the activity's life; the stand-in's players need nothing from it.
 */
public class YouTubeBaseActivity extends Activity {
}
