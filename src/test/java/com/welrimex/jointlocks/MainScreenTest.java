/*
 * Launches the main screen through Launch.setUpHost(false) and Launch.launch(), then checks the
 * lesson grid. It expects three cells: the first marked for download, the other two with a lock
 * image. Tapping the first cell must open VideoViewActivity with lesson 1's remote link and no
 * local file.
 */
package com.welrimex.jointlocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void startShowsTheLessonsAndATapPlaysAFreeOne() throws Exception {
		Launch.setUpHost(false);
		MainActivity main = Launch.launch();

		assertEquals(3, ((GridView) main.findViewById(R.id.grid_view)).getChildCount());
		assertEquals(" Lesson 1: Basics [Download]", Launch.texts(Launch.cell(1)));
		assertEquals(" (lock_image) Lesson 2: Wrist locks", Launch.texts(Launch.cell(2)));
		assertEquals(" (lock_image) Lesson 3: Arm locks", Launch.texts(Launch.cell(3)));

		Launch.tap(1);
		assertTrue(Launch.front instanceof VideoViewActivity);
		Intent intent = Launch.front.getIntent();
		assertEquals("https://video.example.com/lesson1.mp4", intent.getStringExtra("video_link"));
		// With no video_file extra, the player has only the streamed link to work from.
		assertFalse(intent.hasExtra("video_file"));
	}
}
