/*
 * Shows how device storage splits into photos, videos, music, apps, other and free space, as
 * percentage labels and as weighted segments of one horizontal bar. Each resume makes a fresh,
 * not-yet-computed StorageInfo2, starts a SizeLoadTask and draws the empty state at once. The task
 * registers a local broadcast receiver, starts the app storage analyzer service if it is not
 * running, and blocks its background thread on the task's own StorageInfo2 until the receiver
 * reports the app byte total. It then sums MediaStore file sizes, reads total and free bytes from
 * ScanResultProvider, and on the UI thread computes the shares and redraws. onStop cancels the
 * task.
 */
package com.renratro.android.verizon.vmsp.activity.optimize;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.mts.storage.ScanResult;
import com.renratro.android.mts.storage.ScanResultProvider;
import com.renratro.android.mts.service.AppStorageUsageAnalyzerService;
import com.renratro.android.sync.media.MediaColumns;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.CursorUtil;
import com.renratro.android.util.util.ServiceUtil;
import com.renratro.android.verizon.vmsp.format.ByteFormatter;
import com.renratro.android.verizon.vms.R;

import java.io.File;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class StorageActivity extends FragmentActivity {
	static final Logger LOG = LoggerFactory.getLogger(StorageActivity.class);

	/**
	 * The only running load task; cancelSizeTask clears it so each resume starts a new one.
	 */
	private SizeLoadTask sizeTask;

	/**
	 * Replaced by the task's own StorageInfo2 once it completes; until then it holds the
	 * not-yet-computed instance made in onResume.
	 */
	private StorageInfo2 storageInfo;
	private View barGraphView;
	private View valueContainer;
	private TextView photosPercent;
	private TextView videosPercent;
	private TextView musicPercent;
	private TextView othersPercent;
	private TextView appsPercent;
	private TextView freePercent;
	private Button managePhotosVideosButton;
	/**
	 * Looked up in onStart rather than onCreate, which still sets it before onResume and before
	 * the task's onPreExecute first use it.
	 */
	protected LinearLayout progressBarLayout;
	protected TextView storageValueText;

	protected LinearLayout detailsLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storage_detail_layout);
		this.barGraphView = this.findViewById(R.id.storage_bar_graph_view);
		this.valueContainer = this.findViewById(R.id.storage_value_container);
		this.photosPercent = this.findViewById(R.id.photos_percent);
		this.videosPercent = this.findViewById(R.id.videos_percent);
		this.musicPercent = this.findViewById(R.id.music_percent);
		this.othersPercent = this.findViewById(R.id.others_percent);
		this.appsPercent = this.findViewById(R.id.apps_percent);
		this.freePercent = this.findViewById(R.id.free_percent);
		this.managePhotosVideosButton = this
				.findViewById(R.id.manage_photos_videos_button);
		this.managePhotosVideosButton
				.setOnClickListener(new ManagePhotosVideosClickListener(this));
		// The up arrow reports android.R.id.home, which onOptionsItemSelected turns into finish().
		this.getActionBar().setHomeButtonEnabled(true);
		this.getActionBar().setIcon(R.drawable.empty);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	/**
	 * Runs after onStart, so the views found there are ready; a new StorageInfo2 starts in
	 * STATE_UNAVAILABLE, so the first draw clears the labels and fills the bar with free space.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.storageInfo = new StorageInfo2();
		this.startSizeTask(this.storageInfo);
		this.updateStorageView(this.storageInfo);
	}

	@Override
	public void onStart() {
		super.onStart();

		detailsLayout = findViewById(R.id.storage_details_linear);
		storageValueText = findViewById(R.id.storage_value);
		progressBarLayout = findViewById(R.id.progress_bar_linear);
	}

	@Override
	public void onStop() {
		super.onStop();
		this.cancelSizeTask();
	}

	/**
	 * cancel(true) interrupts the background thread, which is what wakes it from info.wait() in
	 * awaitScanResult.
	 */
	private void cancelSizeTask() {
		if (this.sizeTask != null) {
			this.sizeTask.cancel(true);
			this.sizeTask = null;
		}
	}

	/**
	 * The argument is not passed on: the task builds its own StorageInfo2 and hands it back in
	 * onPostExecute.
	 */
	private void startSizeTask(StorageInfo2 storageInfo) {
		this.cancelSizeTask();
		this.sizeTask = new SizeLoadTask(this);
		this.sizeTask.execute();
	}

	/**
	 * Shows the numbers only in STATE_COMPLETED; any other state blanks the six labels, and the
	 * bars are updated in both cases.
	 */
	protected void updateStorageView(StorageInfo2 storageInfo) {
		if (storageInfo.getState() == StorageInfo2.STATE_COMPLETED) {
			progressBarLayout.setVisibility(LinearLayout.INVISIBLE);
			valueContainer.setVisibility(LinearLayout.VISIBLE);

			// used share of the storage
			float percent = 100.0f - storageInfo.freePercent;

			// The headline value is the used share, for example a freePercent of 37.5 gives 62.5
			// before formatting.
			String string = ByteFormatter.formatPercent(percent);
			storageValueText.setText(string);
			String photoValue = storageInfo.photosLabel;
			String videoValue = storageInfo.videosLabel;
			String musicValue = storageInfo.audioLabel;
			String appValue = storageInfo.appsLabel;
			String othersValue = storageInfo.othersLabel;
			String freeValue = storageInfo.freeLabel;
			// Each label reads as a leading space, the formatted share and a percent sign, for
			// example " 12%".
			photosPercent.setText(new StringBuilder().append(' ')
					.append(photoValue).append('%').toString());
			videosPercent.setText(new StringBuilder().append(' ')
					.append(videoValue).append('%').toString());
			musicPercent.setText(new StringBuilder().append(' ')
					.append(musicValue).append('%').toString());
			othersPercent.setText(new StringBuilder().append(' ')
					.append(othersValue).append('%').toString());
			appsPercent.setText(new StringBuilder().append(' ')
					.append(appValue).append('%').toString());
			freePercent.setText(new StringBuilder().append(' ')
					.append(freeValue).append('%').toString());
		} else {
			photosPercent.setText((CharSequence) null);
			videosPercent.setText((CharSequence) null);
			musicPercent.setText((CharSequence) null);
			othersPercent.setText((CharSequence) null);
			appsPercent.setText((CharSequence) null);
			freePercent.setText((CharSequence) null);
		}
		// Bars are refreshed in both states, so an incomplete state also resets the graph.
		this.updateBars(storageInfo);
	}

	/**
	 * The six bar views share one LinearLayout whose layout weights set their widths, so the
	 * rounded percents act as proportions.
	 */
	protected void updateBars(StorageInfo2 storageInfo) {
		int photosWeight;
		int videosWeight;
		int musicWeight;
		int appsWeight;
		int othersWeight;
		int freeWeight;
		if (storageInfo.getState() == StorageInfo2.STATE_COMPLETED) {
			photosWeight = storageInfo.photosWeight;
			videosWeight = storageInfo.videosWeight;
			musicWeight = storageInfo.audioWeight;
			appsWeight = storageInfo.appsWeight;
			othersWeight = storageInfo.othersWeight;
			freeWeight = storageInfo.freeWeight;
		} else {
			photosWeight = 0;
			videosWeight = 0;
			musicWeight = 0;
			appsWeight = 0;
			othersWeight = 0;
			// With every other weight at zero, the free bar takes the whole width while data is
			// loading.
			freeWeight = 100;
		}
		TextView photosBar = (TextView) this.barGraphView
				.findViewById(R.id.photos_bar_id);
		TextView videosBar = (TextView) this.barGraphView
				.findViewById(R.id.videos_bar_id);
		TextView musicBar = (TextView) this.barGraphView
				.findViewById(R.id.music_bar_id);
		TextView appsBar = (TextView) this.barGraphView
				.findViewById(R.id.apps_bar_id);
		TextView othersBar = (TextView) this.barGraphView
				.findViewById(R.id.others_bar_id);
		TextView freeBar = (TextView) this.barGraphView
				.findViewById(R.id.free_bar_id);
		// The changed params are set back with setLayoutParams so the layout is requested again
		// with the new weight.
		final LinearLayout.LayoutParams photosParams = (LinearLayout.LayoutParams) photosBar
				.getLayoutParams();
		photosParams.weight = photosWeight;
		photosBar.setLayoutParams(photosParams);
		final LinearLayout.LayoutParams videosParams = (LinearLayout.LayoutParams) videosBar
				.getLayoutParams();
		videosParams.weight = videosWeight;
		videosBar.setLayoutParams(videosParams);
		final LinearLayout.LayoutParams musicParams = (LinearLayout.LayoutParams) musicBar
				.getLayoutParams();
		musicParams.weight = musicWeight;
		musicBar.setLayoutParams(musicParams);
		final LinearLayout.LayoutParams othersParams = (LinearLayout.LayoutParams) othersBar
				.getLayoutParams();
		othersParams.weight = othersWeight;
		othersBar.setLayoutParams(othersParams);
		final LinearLayout.LayoutParams appsParams = (LinearLayout.LayoutParams) appsBar
				.getLayoutParams();
		appsParams.weight = appsWeight;
		appsBar.setLayoutParams(appsParams);
		final LinearLayout.LayoutParams freeParams = (LinearLayout.LayoutParams) freeBar
				.getLayoutParams();
		freeParams.weight = freeWeight;
		freeBar.setLayoutParams(freeParams);
	}

	/**
	 * Scans content bytes for specified URI.
	 * 
	 * @param contentUri
	 * @param context
	 * @return size of content in bytes
	 */
	private long getContentBytes(Uri contentUri, Context context) {

		// Runs on the task's background thread; the returned total is the summed length of every
		// listed file that still exists on disk.
		Cursor c = null;
		long total = 0;
		try {
			ContentResolver cr = context.getContentResolver();
			c = cr.query(contentUri, MediaColumns.PROJECTION, null, null, null);
			// A cursor with no columns ends the scan early, and the running total is returned.
			while (c.moveToNext() && c.getColumnCount() != 0) {
				// Column 2 of MediaColumns.PROJECTION is read as a file path; rows with a null
				// path or a missing file add nothing.
				String filepath = c.getString(2);
				if (filepath != null) {
					File f = new File(filepath);
					if (f.exists()) {
						total += f.length();
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a null cursor from the query, is logged and the bytes summed
			// so far are returned, so an unreadable URI counts as 0.
			LOG.warn(
					"Error occurred while getting size for URI " + contentUri,
					e);
		} finally {
			CursorUtil.closeQuietly(c);
		}
		return total;
	}

	/**
	 * Holds the raw byte counts filled in by SizeLoadTask and, after computeStats, the derived
	 * percents, integer bar weights and label strings.
	 */
	public final class StorageInfo2 {
		public static final int STATE_UNAVAILABLE = 1;
		public static final int STATE_COMPLETED = 2;
		public long totalBytes;
		public long photoBytes;
		public long videoBytes;
		public long audioBytes;
		public long appBytes;
		public long otherBytes;
		public long freeBytes;
		public float photosPercent;
		public float videosPercent;
		public float audioPercent;
		public float appsPercent;
		public float othersPercent;
		public float freePercent;
		public int photosWeight;
		public int videosWeight;
		public int audioWeight;
		public int appsWeight;
		public int othersWeight;
		public int freeWeight;
		public String photosLabel;
		public String videosLabel;
		public String audioLabel;
		public String appsLabel;
		public String othersLabel;
		public String freeLabel;
		/**
		 * Stays STATE_UNAVAILABLE until computeStats runs, so readers must check getState before
		 * using the derived fields.
		 */
		private int state = STATE_UNAVAILABLE;

		public int getState() {
			return this.state;
		}

		/**
		 * Called on the UI thread from onPostExecute, after the background fields are filled; it
		 * is what moves the state to STATE_COMPLETED.
		 */
		private void computeStats() {
			final long totalBytes = this.totalBytes;
			final long freeBytes = this.freeBytes;
			final long photoBytes = this.photoBytes;
			final long videoBytes = this.videoBytes;
			final long audioBytes = this.audioBytes;
			final long appBytes = this.appBytes;
			// everything not accounted for by the known categories
			final long otherBytes = totalBytes
					- (freeBytes + photoBytes + videoBytes + audioBytes + appBytes);
			// Example: total 100 GB, free 40, photos 10, videos 20, audio 5, apps 5 gives
			// otherBytes = 100 - 80 = 20 GB; each share is then taken against totalBytes.
			float photosPercent = ByteFormatter.percentOf(photoBytes,
					totalBytes);
			float videosPercent = ByteFormatter.percentOf(videoBytes,
					totalBytes);
			float audioPercent = ByteFormatter.percentOf(audioBytes,
					totalBytes);
			float appsPercent = ByteFormatter.percentOf(appBytes,
					totalBytes);
			float othersPercent = ByteFormatter.percentOf(otherBytes,
					totalBytes);
			float freePercent = ByteFormatter.percentOf(freeBytes, totalBytes);
			// Math.round rounds half up, so 12.5 becomes weight 13 and 12.4 becomes 12; the six
			// weights need not add up to 100.
			final int photosWeight = Math.round(photosPercent);
			final int videosWeight = Math.round(videosPercent);
			final int audioWeight = Math.round(audioPercent);
			final int appsWeight = Math.round(appsPercent);
			final int othersWeight = Math.round(othersPercent);
			final int freeWeight = Math.round(freePercent);
			if (photosPercent == photosWeight) {
				photosPercent = photosWeight;
			}
			if (videosPercent == videosWeight) {
				videosPercent = videosWeight;
			}
			if (audioPercent == audioWeight) {
				audioPercent = audioWeight;
			}
			if (appsPercent == appsWeight) {
				appsPercent = appsWeight;
			}
			if (othersPercent == othersWeight) {
				othersPercent = othersWeight;
			}
			if (freePercent == freeWeight) {
				freePercent = freeWeight;
			}
			final String photosLabel = ByteFormatter.formatPercent(photosPercent);
			final String videosLabel = ByteFormatter.formatPercent(videosPercent);
			final String audioLabel = ByteFormatter.formatPercent(audioPercent);
			final String appsLabel = ByteFormatter.formatPercent(appsPercent);
			final String othersLabel = ByteFormatter.formatPercent(othersPercent);
			final String freeLabel = ByteFormatter.formatPercent(freePercent);
			this.totalBytes = totalBytes;
			this.photoBytes = photoBytes;
			this.videoBytes = videoBytes;
			this.audioBytes = audioBytes;
			this.appBytes = appBytes;
			this.freeBytes = freeBytes;
			this.otherBytes = otherBytes;
			this.photosPercent = photosPercent;
			this.videosPercent = videosPercent;
			this.audioPercent = audioPercent;
			this.appsPercent = appsPercent;
			this.othersPercent = othersPercent;
			this.freePercent = freePercent;
			this.photosWeight = photosWeight;
			this.videosWeight = videosWeight;
			this.audioWeight = audioWeight;
			this.appsWeight = appsWeight;
			this.othersWeight = othersWeight;
			this.freeWeight = freeWeight;
			this.photosLabel = photosLabel;
			this.videosLabel = videosLabel;
			this.audioLabel = audioLabel;
			this.appsLabel = appsLabel;
			this.othersLabel = othersLabel;
			this.freeLabel = freeLabel;
			// Set last, after every derived field is written.
			this.state = STATE_COMPLETED;

			LOG.error(String.format(
					"Photos: %d, Audio: %d, Video: %d, Free: %d, Total: %d",
					photoBytes, audioBytes, videoBytes, freeBytes, totalBytes));
		}

	}

	/**
	 * Its onPreExecute, onPostExecute and onCancelled run on the UI thread and touch the
	 * activity's views; only doInBackground runs off it.
	 */
	private final class SizeLoadTask extends
			AsyncTask<Void, Void, StorageInfo2> {

		private final Context context;

		/**
		 * Also the monitor that awaitScanResult waits on and that ScanCompleteReceiver notifies.
		 */
		private final StorageInfo2 info;
		/**
		 * Written only inside synchronized(info), where awaitScanResult checks it again before
		 * waiting.
		 */
		private boolean scanFinished;
		private BroadcastReceiver scanReceiver;

		public SizeLoadTask(Context context) {
			this.context = context;
			this.info = new StorageInfo2();
		}

		@Override
		protected void onPreExecute() {
			// Shows the spinner and hides the values while loading; the receiver is registered
			// before the service may start, so its finish broadcast is heard.
			progressBarLayout.setVisibility(LinearLayout.VISIBLE);
			valueContainer.setVisibility(LinearLayout.INVISIBLE);
			this.registerScanReceiver();
		}

		@Override
		protected StorageInfo2 doInBackground(Void... arg0) {
			// Returns either after the scan broadcast or after cancellation; the media sums and
			// scan result are read only in the first case.
			this.awaitScanResult();
			if (!this.isCancelled()) {
				this.info.photoBytes = this.getPhotoBytes(context);
				this.info.videoBytes = this.getVideoBytes(context);
				this.info.audioBytes = this.getAudioBytes(context);
				// Total and free bytes come from the provider's scan result, while app bytes came
				// from the broadcast extra.
				ScanResult result = ScanResultProvider.getInstance(context).getScanResult();
				this.info.totalBytes = result.getTotalBytes();
				this.info.freeBytes = result.getFreeBytes();
			}
			return this.info;
		}

		@Override
		protected void onPostExecute(StorageInfo2 param) {
			// AsyncTask skips this after cancel and calls onCancelled instead, so a cancelled task
			// never reaches computeStats or redraws.
			info.computeStats();
			storageInfo = this.info;
			updateStorageView(this.info);
		}

		@Override
		protected void onCancelled(StorageInfo2 param) {
			this.unregisterScanReceiver();
		}

		/**
		 * Internal and external MediaStore collections are summed; video and audio below use the
		 * same pattern.
		 */
		private long getPhotoBytes(Context context) {
			long size = 0;
			size += getContentBytes(MediaStore.Images.Media.INTERNAL_CONTENT_URI, context);
			size += getContentBytes(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, context);
			return size;
		}

		private long getVideoBytes(Context context) {
			long size = 0;
			size += getContentBytes(MediaStore.Video.Media.INTERNAL_CONTENT_URI, context);
			size += getContentBytes(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, context);
			return size;
		}

		private long getAudioBytes(Context context) {
			long size = 0;
			size += getContentBytes(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, context);
			size += getContentBytes(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, context);
			return size;
		}

		// Blocks until the app storage scan has reported back or the task is cancelled.
		private void awaitScanResult() {
			// The outer check skips locking once done; the check repeated under the lock keeps a
			// notify that came before wait() from being missed.
			while (!this.scanFinished && !this.isCancelled()) {
				synchronized (this.info) {
					if (this.scanFinished || this.isCancelled()) break;
					try {
						// The swallowed InterruptedException from cancel(true) sends control back
						// to the loop, which then sees isCancelled and stops.
						this.info.wait();
					} catch (InterruptedException ie) {
					}
				}
			}
		}

		private void registerScanReceiver() {
			this.scanReceiver = new ScanCompleteReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Actions.STORAGE_SCAN_FINISHED);
			LocalBroadcastManager.getInstance(context).registerReceiver(
					this.scanReceiver, filter);

			// The analyzer service class is resolved through ServiceLocator, and the service is
			// started only if not already running, so repeated resumes do not restart it.
			Class<?> clazz = ServiceLocator.getInstance().resolve(AppStorageUsageAnalyzerService.class);
			if (!ServiceUtil.isServiceRunning(this.context, clazz)) {
				Intent intent = new Intent(this.context, clazz);
				this.context.startService(intent);
			}
		}

		private void unregisterScanReceiver() {
			if (this.scanReceiver != null) {
				LocalBroadcastManager.getInstance(this.context)
						.unregisterReceiver(this.scanReceiver);
				this.scanReceiver = null;
			}
		}

		/**
		 * Runs on the main thread, separate from doInBackground, so it hands its result over
		 * through info's monitor.
		 */
		private final class ScanCompleteReceiver extends
				android.content.BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (Actions.STORAGE_SCAN_FINISHED.equals(intent
						.getAction())) {
					// Unregistering first makes this a one-time handoff per task.
					unregisterScanReceiver();
					// A broadcast without this extra yields 0 app bytes.
					long totalBytes = intent
							.getLongExtra(
									"com.renratro.android.extra.intent.storage.scan.total",
									0);
					info.appBytes = totalBytes;
					// appBytes is written before the lock is released, so the woken background
					// thread sees it.
					synchronized (info) {
						scanFinished = true;
						info.notify();
					}
				}
			}
		}
	}
}
