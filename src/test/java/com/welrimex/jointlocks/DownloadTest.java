/*
 * Launches without a store and drives DownloadManager on the free first lesson. Each test covers
 * one path: a full download, playback from the file and deletion; files of the wrong size or
 * content; an HTTP error; no free space; and the activity being destroyed mid-download. Progress
 * is observed by polling isDownloading through Launch.await.
 */
package com.welrimex.jointlocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	MainActivity main;
	DownloadManager downloads;
	MovieItem lesson;

	@Before
	public void startApp() throws Exception {
		Launch.setUpHost(false);
		main = Launch.launch();
		downloads = main.mDownloadManager;
		// The first lesson is free, so no purchase is needed before downloading it.
		lesson = main.mMovies[0];
	}

	void downloadAndWait(MovieItem movie) throws Exception {
		downloads.download(movie);
		// Fails if the download is still running after Launch.await's 15 seconds.
		assertTrue(Launch.await(() -> !downloads.isDownloading(movie)));
	}

	@Test
	public void aLessonDownloadsToAVerifiedFilePlaysFromItAndIsDeleted() throws Exception {
		Launch.act("download 1");
		File file = new File(downloads.getVideoFilePath(lesson));
		// The finished file is exactly the size declared in the lesson's MovieItem.
		assertEquals(lesson.videoSize, file.length());
		assertEquals(" Lesson 1: Basics Downloaded [Delete]", Launch.texts(Launch.cell(1)));

		Launch.tap(1);
		Intent intent = Launch.front.getIntent();
		// A downloaded lesson is played from the local file, not the link.
		assertEquals(file.getPath(), intent.getStringExtra("video_file"));
		Launch.act("back");

		Launch.act("trash 1");
		assertFalse(file.exists());
		assertEquals(" Lesson 1: Basics [Download]", Launch.texts(Launch.cell(1)));
	}

	@Test
	public void aFileOfTheWrongSizeOrContentIsDeleted() throws Exception {
		File file = new File(downloads.getVideoFilePath(lesson));
		// Ten bytes do not match the declared size, so the check fails and deletes the file.
		write(file, new byte[10]);
		assertFalse(downloads.isDownloaded(lesson));
		assertFalse(file.exists());

		// The right size filled with zero bytes still fails, this time on content, and is deleted
		// as well.
		write(file, new byte[(int) lesson.videoSize]);
		assertFalse(downloads.isDownloaded(lesson));
		assertFalse(file.exists());
	}

	static void write(File file, byte[] data) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	@Test
	public void anHttpErrorLeavesNoFile() throws Exception {
		// An empty MD5 and a link that answers with an HTTP error.
		MovieItem missing = new MovieItem("Missing", null, "https://video.example.com/missing.mp4", "missing", 1, "");
		downloadAndWait(missing);
		// No partial file is left behind.
		assertFalse(new File(downloads.getVideoFilePath(missing)).exists());
	}

	@Test
	public void withoutFreeSpaceNoDownloadStarts() throws Exception {
		// Zero free and zero available blocks out of 262144.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 262144, 0, 0);
		// Clicks the icon itself, so the space check in MainActivity's cell listener runs.
		Launch.cell(1).findViewById(R.id.download_icon).performClick();
		assertFalse(downloads.isDownloading(lesson));
		assertEquals("Not enough free space for Lesson 1: Basics", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingTheAppStopsTheDownloads() throws Exception {
		downloads.download(lesson);
		// onDestroy calls stopAllDownloads.
		Launch.main.pause().stop().destroy();
		assertFalse(downloads.isDownloading(lesson));
		// The release is awaited rather than checked at once, because background work may still be
		// finishing.
		assertTrue(Launch.await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld()));
	}
}
