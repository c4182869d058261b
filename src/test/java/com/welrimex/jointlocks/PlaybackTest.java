/*
 * Plays lesson 1 in VideoViewActivity under Robolectric on a 400x600dp portrait mdpi screen and
 * checks three things: the playback position kept in the "prefName" preferences is restored and
 * written back, a touch on the root view outside the video toggles the media controller, and the
 * video view is sized to the screen, then refit after rotation. Each test launches a fresh main
 * screen in @Before and reaches the player by tapping the first cell. Seeking and reading the
 * position go through Launch.player.
 */
package com.welrimex.jointlocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h600dp-port-mdpi")
public class PlaybackTest {
	/**
	 * The key the tests expect is this prefix followed by lesson 1's link, the same link
	 * MainScreenTest expects in the player's intent.
	 */
	static final String KEY = "playback_position_https://video.example.com/lesson1.mp4";
	SharedPreferences prefs;

	@Before
	public void startApp() throws Exception {
		Launch.setUpHost(false);
		// resumesFromTheStoredPosition only passes if the player reads and writes this same named
		// preferences file.
		prefs = Launch.launch().getSharedPreferences("prefName", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the activity held by Launch.video, so tests can call into it and deliver
	 * configuration changes to it.
	 */
	VideoViewActivity play() throws Exception {
		Launch.tap(1);
		return Launch.video.get();
	}

	@Test
	public void resumesFromTheStoredPosition() throws Exception {
		// Stored before play() so the activity finds it when it starts; commit writes it at once.
		prefs.edit().putInt(KEY, 30000).commit();
		play();
		assertEquals(30000, Launch.player.getCurrentPosition());
	}

	static void seek(int position) {
		Launch.player.seekTo(position);
		// Idling the main looper runs posted callbacks, so the seek has taken effect before the
		// next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void keepsAPositionOnlyOneSecondOrMoreFromEitherEnd() throws Exception {
		play();
		seek(30000);
		Launch.front.onBackPressed();
		assertEquals(30000, prefs.getInt(KEY, 0));

		play();
		// At 999 ms the position is under a second from the start, so going back must remove the
		// 30000 stored above rather than store 999.
		seek(999);
		Launch.front.onBackPressed();
		assertFalse(prefs.contains(KEY));

		prefs.edit().putInt(KEY, 30000).commit();
		VideoViewActivity video = play();
		seek(59001);
		// Robolectric never plays to the end, so the VideoView's completion listener is fetched
		// from its shadow and called by hand. Even with 30000 stored beforehand, completion must
		// clear the key and finish the activity.
		shadowOf((VideoView) video.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(Launch.player);
		assertFalse(prefs.contains(KEY));
		assertTrue(video.isFinishing());
	}

	@Test
	public void onlyATouchOutsideTheVideoTogglesTheControls() throws Exception {
		VideoViewActivity video = play();
		View root = video.findViewById(R.id.video_root_view);
		// The starting state is read, not assumed, so the toggle checks hold whether or not the
		// controller shows at start.
		boolean shown = video.mMediaController.isShowing();

		root.dispatchTouchEvent(touch(1, 1));
		assertNotEquals(shown, video.mMediaController.isShowing());
		root.dispatchTouchEvent(touch(1, 1));
		assertEquals(shown, video.mMediaController.isShowing());

		int[] at = new int[2];
		View videoView = video.findViewById(R.id.video_view);
		videoView.getLocationOnScreen(at);
		// A touch at the video's centre, in screen coordinates, is passed straight to onTouch and
		// must leave the controller as it was.
		video.onTouch(root, touch(at[0] + videoView.getWidth() / 2, at[1] + videoView.getHeight() / 2));
		assertEquals(shown, video.mMediaController.isShowing());
	}

	static MotionEvent touch(float x, float y) {
		// An ACTION_DOWN event with the same down and event time and metaState 0.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
	}

	@Test
	public void fitsTheVideoToTheScreenInPortraitAndLandscape() throws Exception {
		VideoViewActivity video = play();
		ViewGroup.LayoutParams size = video.findViewById(R.id.video_view).getLayoutParams();
		assertEquals(400, size.width);
		// Portrait, width-limited: 400 wide at 4:3 gives 400 * 3 / 4 = 300 tall.
		assertEquals(300, size.height);

		RuntimeEnvironment.setQualifiers("w600dp-h400dp-land");
		Launch.video.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		// Identity shows the activity handled the change itself instead of being recreated.
		assertTrue(video == Launch.video.get());
		size = video.findViewById(R.id.video_view).getLayoutParams();
		// Landscape, height-limited: 400 * 4 / 3 = 533.3, kept as 533.
		assertEquals(533, size.width);
		assertEquals(400, size.height);
	}
}
