package com.welrimex.jointlocks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.billing.PlayStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInHost;

/**
 * The start. Robolectric is the host here, and this class plays only the part that Android, Google
 * Play and the servers play on a device: it starts the stand-in servers, installs the Play Store
 * stand-in, gives the device free space, launches MainActivity from the launcher intent, creates
 * the services it starts, runs the looper, and prepares the media player of a video. It prints
 * what the screen shows and saves it as target/screen.png.
 *
 * Run: mvn -q test -Dtest=Launch -Duser="step; step; ..." where each step acts as the user:
 * tap N, download N, trash N (cell N from 1), email ADDRESS, button TEXT (a dialog's button),
 * back, push TITLE|TEXT (a push message arrives), restart, quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	static StandInHost host;
	static PlayStoreStandIn store;
	static ActivityController<MainActivity> main;
	static ActivityController<VideoViewActivity> video;
	static MediaPlayer player;
	static Activity front;
	static int toastsSeen;
	// AsyncTask work, run one task at a time as Android's default executor does, counted so the host can wait for it.
	static final AtomicInteger backgroundTasks = new AtomicInteger();
	static final ExecutorService background = Executors.newSingleThreadExecutor();

	@Test
	public void start() throws Exception {
		setUpHost(true);
		launch();
		await(() -> main.get().mProductsInfoFetched);
		show("start");
		for (String step : System.getProperty("user", "").split(";"))
			if (!step.trim().isEmpty()) {
				act(step.trim());
				show(step.trim());
			}
		saveScreen(new File("target/screen.png"));
	}

	/** The host's part: the stand-in servers, the Play Store with the catalog's products (when installed), free space. */
	static void setUpHost(boolean installStore) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		host = StandInHost.start();
		host.contacts.appId = app.getString(R.string.ontraport_app_id);
		host.contacts.appKey = app.getString(R.string.ontraport_app_key);
		store = null;
		if (installStore) {
			store = new PlayStoreStandIn(app);
			store.addProduct("lesson_2", "$2.99");
			store.addProduct("lesson_3", "$3.99");
			ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
			shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(bind.getAction()));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, store);
		}
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			backgroundTasks.incrementAndGet();
			background.execute(() -> {
				try {
					task.run();
				} finally {
					backgroundTasks.decrementAndGet();
				}
			});
		});
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 262144, 262144, 262144); // 1 GiB in 4 KiB blocks
		toastsSeen = 0;
	}

	/** Launches the launcher intent's activity and creates the services it starts, as Android would. */
	@SuppressWarnings("unchecked")
	static MainActivity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String activity = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
		main = Robolectric.buildActivity((Class<MainActivity>) Class.forName(activity), launcher).setup();
		front = main.get();
		// Robolectric lists bound services here too; only the started ones name their class.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;)
			if (service.getComponent() != null)
				Robolectric.buildService((Class<Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
		// Lets the push registration that the start runs end before anything else uses the SNS stand-in.
		await(() -> backgroundTasks.get() == 0);
		return main.get();
	}

	/** Runs the main looper, while background work posts back, until the condition holds; false after 15 s. */
	static boolean await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	static void settle() throws Exception {
		long end = System.currentTimeMillis() + 300;
		await(() -> System.currentTimeMillis() > end);
	}

	static View cell(int n) {
		return ((GridView) main.get().findViewById(R.id.grid_view)).getChildAt(n - 1);
	}

	/** Taps cell n; a lesson opens in VideoViewActivity, a purchase screen is answered by the store. */
	static void tap(int n) throws Exception {
		GridView grid = (GridView) main.get().findViewById(R.id.grid_view);
		grid.performItemClick(cell(n), n - 1, n - 1);
		settle();
		// Robolectric records the store's purchase screen, opened through its intent sender, as a started activity too.
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		if (started != null && PlayStoreStandIn.PURCHASE_SCREEN.equals(started.getAction())) {
			Object[] result = store.purchaseScreen(started);
			System.out.println("purchase screen: " + (result[1] == null ? "cancelled" : "paid"));
			shadowOf(main.get()).callOnActivityResult(shadowOf(main.get()).getLastIntentSenderRequest().requestCode, (Integer) result[0], (Intent) result[1]);
			settle();
		} else if (started != null) {
			video = Robolectric.buildActivity(VideoViewActivity.class, started).setup();
			front = video.get();
			player = preparePlayer(video.get());
		}
	}

	/** The device's media framework: a 60 s, 640x480 video, prepared and handed to the VideoView's listener. */
	static MediaPlayer preparePlayer(VideoViewActivity video) throws Exception {
		VideoView view = (VideoView) video.findViewById(R.id.video_view);
		Uri uri = Uri.parse(shadowOf(view).getVideoURIString());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(video, uri);
		player.prepare();
		ReflectionHelpers.setField(shadowOf(player), "videoWidth", 640);
		ReflectionHelpers.setField(shadowOf(player), "videoHeight", 480);
		// Robolectric's VideoView makes no player of its own: it gets this one and hands it to its controls, as it would.
		ReflectionHelpers.setField(view, "mMediaPlayer", player);
		ReflectionHelpers.callInstanceMethod(view, "attachMediaController");
		shadowOf(view).getOnPreparedListener().onPrepared(player);
		player.start();
		shadowOf(Looper.getMainLooper()).idle();
		return player;
	}

	static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return (dialog != null && dialog.isShowing()) ? dialog : null;
	}

	static void act(String step) throws Exception {
		String arg = step.contains(" ") ? step.substring(step.indexOf(' ') + 1) : "";
		Context app = RuntimeEnvironment.getApplication();
		switch (step.split(" ")[0]) {
			case "tap":
				tap(Integer.parseInt(arg));
				break;
			case "download":
				MovieItem movie = main.get().mMovies[Integer.parseInt(arg) - 1];
				cell(Integer.parseInt(arg)).findViewById(R.id.download_icon).performClick();
				String[] seen = { "" };
				await(() -> {
					String text = ((TextView) cell(Integer.parseInt(arg)).findViewById(R.id.download_text)).getText().toString();
					if (!text.equals(seen[0]))
						System.out.println("  cell " + arg + ": " + (seen[0] = text));
					return !main.get().mDownloadManager.isDownloading(movie);
				});
				break;
			case "trash":
				cell(Integer.parseInt(arg)).findViewById(R.id.trash_icon).performClick();
				break;
			case "email":
				AlertDialog prompt = dialog();
				((EditText) shadowOf(prompt).getView()).setText(arg);
				act("button " + prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
				break;
			case "button":
				AlertDialog shown = dialog();
				for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
					if (shown.getButton(which) != null && arg.contentEquals(shown.getButton(which).getText()))
						shown.getButton(which).performClick();
				int toasts = ShadowToast.shownToastCount();
				await(() -> ShadowToast.shownToastCount() > toasts || dialog() != shown && !(dialog() instanceof ProgressDialog));
				break;
			case "back":
				front.onBackPressed();
				front = main.get();
				break;
			case "push":
				String[] parts = (arg + "|").split("\\|", -1);
				Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
				if (!parts[0].isEmpty())
					message.putExtra("title", parts[0]);
				if (!parts[1].isEmpty())
					message.putExtra("message", parts[1]);
				app.sendBroadcast(message);
				break;
			case "restart":
				main.pause().stop().destroy();
				launch();
				await(() -> main.get().mProductsInfoFetched || store == null);
				break;
			case "quit":
				main.pause().stop().destroy();
				break;
		}
		settle();
	}

	/** Prints what the screen shows: the cells (or the playing video), a dialog, new toasts and notifications. */
	static void show(String label) {
		System.out.println("== " + label);
		if (front instanceof VideoViewActivity)
			System.out.println("playing: " + shadowOf((VideoView) front.findViewById(R.id.video_view)).getVideoURIString());
		else if (!main.get().isDestroyed()) {
			GridView grid = (GridView) main.get().findViewById(R.id.grid_view);
			for (int i = 0; i < grid.getChildCount(); i++)
				System.out.println("cell " + (i + 1) + ":" + texts(grid.getChildAt(i)));
		}
		if (dialog() != null)
			System.out.println("dialog: " + shadowOf(dialog()).getMessage() + (dialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
					? " [" + dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] [" + dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]" : ""));
		if (ShadowToast.shownToastCount() > toastsSeen)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		toastsSeen = ShadowToast.shownToastCount();
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (android.app.Notification n : shadowOf(notifications).getAllNotifications())
			System.out.println("notification: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
		System.out.println("push: " + host.sns.endpoints.size() + " endpoint(s), " + host.sns.subscriptions.size() + " subscription(s); contacts kept: " + host.contacts.emails);
	}

	static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof ViewGroup) {
			String texts = "";
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts += texts(((ViewGroup) view).getChildAt(i));
			return texts;
		}
		if (view.getId() == R.id.download_icon || view.getId() == R.id.trash_icon)
			return " [" + ((TextView) view).getText() + "]";
		if (view instanceof TextView)
			return ((TextView) view).getText().length() == 0 ? "" : " " + ((TextView) view).getText();
		return " (" + view.getResources().getResourceEntryName(view.getId()) + ")";
	}

	static void saveScreen(File file) throws Exception {
		View root = front.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog() != null) {
			View box = dialog().getWindow().getDecorView();
			canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
			box.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: " + file);
	}
}
