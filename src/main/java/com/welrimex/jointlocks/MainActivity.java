/*
 * Shows the lessons in mMovies in a grid through MovieAdapter and routes each tap. A locked lesson
 * (a productId not in mOwnedProducts) becomes a buy request to InAppBillingV3. Any other lesson
 * opens VideoViewActivity with its link and, once downloaded, the local file. The lifecycle
 * methods and onActivityResult are forwarded to the billing object, and onDestroy also stops
 * downloads. The public callbacks either unlock products or redraw the grid, which re-reads every
 * state from mDownloadManager and the billing object.
 */
package com.welrimex.jointlocks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynetix.framework.InAppBillingV3;
import com.cynetix.framework.MessageReceivingService;

import java.util.HashSet;
import java.util.Set;

/**
 * The start: shows the catalog, sells the locked lessons, downloads and plays them, and starts push
 * registration and the e-mail prompt.
 */
public class MainActivity extends Activity {

	/**
	 * Set to the latest activity created.
	 */
	public static MainActivity CurrentInstance = null;

	public enum TransactionState { Success, Failed, Restored, NotReady }

	// One free lesson and two locked behind products; sizes and MD5s are those of the files the
	// video host serves.
	final MovieItem[] mMovies = {
		new MovieItem("Lesson 1: Basics", null, "https://video.example.com/lesson1.mp4", "lesson1", 24576, "8bb0cceb745a00220937ee97f7782468"),
		new MovieItem("Lesson 2: Wrist locks", "lesson_2", "https://video.example.com/lesson2.mp4", "lesson2", 36864, "b20604627e0333fade1bcb4c4216039f"),
		new MovieItem("Lesson 3: Arm locks", "lesson_3", "https://video.example.com/lesson3.mp4", "lesson3", 30720, "9c48d1ce336543fcd23d90a3fa68e0da"),
	};

	DownloadManager mDownloadManager;
	InAppBillingV3 mInAppBilling;
	/**
	 * Kept only in memory and starts empty on each launch, so lessons unlock again only through
	 * Success or Restored reports.
	 */
	Set<String> mOwnedProducts = new HashSet<String>();
	boolean mProductsInfoFetched = false;
	/**
	 * Created on the main thread with the activity, so its posts run there.
	 */
	Handler mHandler = new Handler();
	BaseAdapter mAdapter = new MovieAdapter();

	// A fetch is dropped while billing setup or another query runs, so it is asked again each
	// second while the activity is in front, until the details have come.
	final Runnable mFetchProductsInfo = new Runnable() {
		public void run() {
			// Polling stops only once onInAppDetailsFetched has set the flag.
			if (!mProductsInfoFetched) {
				mInAppBilling.fetchProductsInfo();
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CurrentInstance = this;
		setContentView(R.layout.movie_list);

		mDownloadManager = new DownloadManager();
		mInAppBilling = new InAppBillingV3(Settings.LicenseKey, this);
		// Free lessons have no productId and are not registered; every product id is added before
		// init().
		for (MovieItem movie : mMovies)
			if (movie.productId != null)
				mInAppBilling.addInAppProductId(movie.productId, true);
		mInAppBilling.init();

		GridView grid = (GridView) findViewById(R.id.grid_view);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openMovie(mMovies[position]);
			}
		});

		// Starts the message service and shows the e-mail prompt on every creation of the
		// activity.
		startService(new Intent(this, MessageReceivingService.class));
		new EmailAggregator(this).show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mInAppBilling.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts polling each time the activity resumes; onPause removes it, so nothing polls in
		// the background.
		mHandler.post(mFetchProductsInfo);
	}

	@Override
	protected void onPause() {
		mHandler.removeCallbacks(mFetchProductsInfo);
		super.onPause();
	}

	@Override
	protected void onStop() {
		mInAppBilling.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mInAppBilling.onDestroy();
		mDownloadManager.stopAllDownloads();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mInAppBilling.onActivityResult(requestCode, resultCode, data);
	}

	boolean isLocked(MovieItem movie) {
		// For example, lesson 1 is never locked, and lesson 2 stays locked until "lesson_2"
		// reaches mOwnedProducts.
		return movie.productId != null && !mOwnedProducts.contains(movie.productId);
	}

	void openMovie(MovieItem movie) {
		if (isLocked(movie)) {
			// Nothing opens now; the outcome arrives later through onTransactionComplete.
			mInAppBilling.addInappBuyRequest(movie.productId);
			return;
		}
		Intent intent = new Intent(this, VideoViewActivity.class);
		intent.putExtra("video_link", movie.videoLink);
		// The local file is passed only when isDownloaded accepts it; otherwise the player gets
		// just the link.
		if (mDownloadManager.isDownloaded(movie))
			intent.putExtra("video_file", mDownloadManager.getVideoFilePath(movie));
		startActivity(intent);
	}

	public void onTransactionComplete(String sku, TransactionState state) {
		// Success and Restored both unlock the lesson; every other state only shows a toast.
		if (state == TransactionState.Success || state == TransactionState.Restored) {
			mOwnedProducts.add(sku);
			mAdapter.notifyDataSetChanged();
			return;
		}
		String name = sku;
		for (MovieItem movie : mMovies)
			if (sku.equals(movie.productId))
				name = movie.title;
		// The product id is replaced by the lesson's title when it matches. For example, Failed
		// for lesson_2 reads "Lesson 2: Wrist locks: purchase Failed".
		Toast.makeText(this, name + ": purchase " + state, Toast.LENGTH_LONG).show();
	}

	public void onInAppDetailsFetched() {
		mProductsInfoFetched = true;
		mAdapter.notifyDataSetChanged();
	}

	public void setDownloadPercentageFor(MovieItem movie, int percentage) {
		// The adapter reads the current percentage from mDownloadManager, so a redraw is enough.
		mAdapter.notifyDataSetChanged();
	}

	public void onDownloadFinished(MovieItem movie) {
		mAdapter.notifyDataSetChanged();
	}

	class MovieAdapter extends BaseAdapter {
		public int getCount() {
			return mMovies.length;
		}

		public Object getItem(int position) {
			return mMovies[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View cell, ViewGroup parent) {
			// Recycled cells are reused, so every view and listener below is set again for this
			// position.
			if (cell == null)
				cell = getLayoutInflater().inflate(R.layout.movie_cell, parent, false);
			final MovieItem movie = mMovies[position];
			boolean locked = isLocked(movie);
			// A locked lesson never counts as downloading or downloaded, so its cell shows only
			// the lock and, when known, the price.
			boolean downloading = !locked && mDownloadManager.isDownloading(movie);
			boolean downloaded = !locked && mDownloadManager.isDownloaded(movie);

			String price = locked ? mInAppBilling.getProductPrice(movie.productId) : null;
			String text = "";
			// Text priority is price, then percentage, then "Downloaded"; when getProductPrice
			// returns null, a locked cell has no text.
			if (price != null)
				text = price;
			else if (downloading)
				text = mDownloadManager.getDownloadPercentageFor(movie) + "%";
			else if (downloaded)
				text = "Downloaded";
			((TextView) cell.findViewById(R.id.description_label)).setText(movie.title);
			((TextView) cell.findViewById(R.id.download_text)).setText(text);
			cell.findViewById(R.id.lock_image).setVisibility(locked ? View.VISIBLE : View.GONE);

			View downloadIcon = cell.findViewById(R.id.download_icon);
			// The download icon shows only for an unlocked lesson that is neither downloading nor
			// downloaded.
			downloadIcon.setVisibility(locked || downloading || downloaded ? View.GONE : View.VISIBLE);
			downloadIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Free space is checked first; without it a toast names the lesson and no
					// download starts.
					if (mDownloadManager.hasSpaceFor(movie))
						mDownloadManager.download(movie);
					else
						Toast.makeText(MainActivity.this, "Not enough free space for " + movie.title, Toast.LENGTH_LONG).show();
				}
			});

			View trashIcon = cell.findViewById(R.id.trash_icon);
			trashIcon.setVisibility(downloaded ? View.VISIBLE : View.GONE);
			trashIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mDownloadManager.deleteLocalContent(movie);
					// Redrawing swaps the trash icon back to the download icon.
					notifyDataSetChanged();
				}
			});
			return cell;
		}
	}
}
