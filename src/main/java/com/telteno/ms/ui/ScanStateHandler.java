package com.telteno.ms.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.ITrackingHelper;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ufo.Infection;

import java.io.File;
import java.lang.ref.WeakReference;

import app.scan.IScanListener;
import app.scan.IScanManager;
import app.scan.InfectionMonitor;
import app.scan.NotificationHelper;
import app.scan.ProtectionManager;
import app.scan.ScanServiceClient;

/**
 * Manages the scan-related state of {@link MainActivity}.
 */
public class ScanStateHandler implements Handler.Callback {

	/**
	 * The current state of scanning.
	 */
	enum ScanningState {
		// Nothing to do
		IDLE,
		// Manual scan requested
		MANUAL_SCAN_STARTED,
		// Currently doing the scan
		SCANNING_FILES,
		// Scan finished
		FINISHED,
		// Scan at error state
		ERROR
	}

	/**
	 * Used to hold data from ScanListener callbacks.
	 */
	final class CallbackData {
		/**
		 * count carries the new total for message 507, path the started file for 508, and status
		 * the end status for 505.
		 */
		final long jobId;
		final int status;
		final int count;
		final String path;

		CallbackData(long jobId, int status, int count, String path) {
			this.jobId = jobId;
			this.status = status;
			this.count = count;
			this.path = path;
		}
	}

	/**
	 * Runnable used to poll progress updates for a scan.
	 * Runs at 350ms intervals.
	 */
	final class ScanStatusPoller implements Runnable {
		// Will be set to true when the real-time poller is in use
		private volatile boolean running = false;
		// The HandlerThread the poller is utilizing
		private HandlerThread pollThread;
		// The Handler the poller is utilizing
		private Handler pollHandler;
		// The callback Handler the poller sends updates to
		private Handler callbackHandler;

		private ScanStateHandler owner = ScanStateHandler.this;

		@Override
		public final synchronized void run() {
			// Returns without rescheduling once stop has run, so a run that is already queued ends
			// the loop.
			if (pollHandler == null || pollThread == null || !running) {
				Object[] vals = { pollHandler, pollThread, running, this };
				return;
			}

			if (callbackHandler != null) {
				// update progress
				callbackHandler.sendEmptyMessage(500);
			}
			if (pollHandler != null) {
				// Reschedules itself every 350 ms on the poll thread until stop.
				pollHandler.postDelayed(this, 350L);
			}
		}

		/**
		 * Initiate the repeating task to poll the progress of the currently
		 * running scanning operation.
		 * @param callbackHandler The handler to send progress updates to
		 */
		final synchronized void start(Handler callbackHandler) {
			// A second start while running is ignored, keeping a single poll thread and the first
			// callback handler.
			if (!running) {
				this.callbackHandler = callbackHandler;
				running = true;
				// Timing runs on its own thread. Only the 500 messages reach the main looper.
				pollThread = new HandlerThread("poll scan progress");
				pollThread.start();
	
				// Create a Handler to send the polls on
				pollHandler = new Handler(pollThread.getLooper());
	
				// Start polling
				pollHandler.post(this);
			}
		}

		/**
		 * Stop polling the scanning operation.
		 */
		final synchronized void stop() {
			// A second stop does nothing, so the callbackHandler that was cleared is never used
			// again.
			if (running) {
				running = false;
				pollHandler.removeCallbacksAndMessages(this);
				pollThread.quit();
				pollThread = null;
				pollHandler = null;
	
				IScanManager svc = getScanService();
				if (svc != null) {
					owner.progressMax = (int) (owner.totalFiles * 1.01F);
					int count = owner.scannedCount;
					try {
						// Paired with the addListener calls in messages 501 and 510.
						svc.removeListener(owner.scanListener);
					} catch (RemoteException e) {
					}
				}
				// hide progress bar
				callbackHandler.sendEmptyMessage(503);
				callbackHandler = null;
			}
		}
	}

	// The hosted ScanProgressHandler
	ScanProgressHandler progressHandler = null;
	// ID of the tracked scan job (-1 if none)
	private long jobId = -1;
	// Current state of scanning
	volatile ScanningState state = ScanningState.IDLE;
	// Scanned file count
	int scannedCount = 0;
	// Infection count
	private int infectionCount = 0;
	// Last scanned count (used in progress bar)
	private int lastScannedCount = 0;
	// Last infection count (used in progress bar)
	private int lastInfectionCount = 0;
	// Upper limit for the progress bars in the UI
	int progressMax = -1;
	// Has a stop been requested?
	boolean stopRequested = false;
	// Reset to true together with the rest of the scan state
	boolean readyForUpdate = true;
	// URI of the file currently being scanned
	Uri fileUri = null;
	// Timestamp of previous scan update
	private long lastUpdateTime = 0;
	// Has the scan stalled?
	private boolean stalled = false;
	// Total file count
	int totalFiles;
	// WeakReference to the MainActivity
	private WeakReference<MainActivity> activityRef = new WeakReference<MainActivity>(
			null);
	// Scan jobs ContentProvider URI
	private final Uri jobsUri;

	/* Poller for updating the status of the scan */
	private final ScanStatusPoller poller;
	
	/**
	 * Listener methods run on binder threads and only post messages here, so callback-driven state
	 * changes happen on the main thread.
	 */
	final Handler handler;


	/**
	 * Listener receiving the scan service's events; they are forwarded to
	 * {@link #handler}.
	 */
	private final IScanListener.Stub scanListener = new IScanListener.Stub() {
		@Override
		public final void onFileResult(String path, int status, long jobId) {
			// Unlike the other callbacks this one is not filtered by job. The job ID travels in
			// obj for message 512.
			handler.sendMessage(handler.obtainMessage(512, status,
					0, jobId));
		}

		@Override
		public final void onProgress(int jobType, long jobId) {
			// polling starts when the tracked job starts and is of type 5 (CompositeScan)
			if (jobId == ScanStateHandler.this.jobId
					&& 5 == jobType) {
				handler.sendEmptyMessage(504);
			}
		}

		@Override
		public final void onInfectionFound(Infection infection, long jobId) {
			// only count infections of the tracked job
			if (jobId == ScanStateHandler.this.jobId) {
				handler.sendEmptyMessage(506);
			}
		}

		@Override
		public final void onFilesEnumerated(int totalFiles, long jobId) {
			if (jobId == ScanStateHandler.this.jobId) {
				// The new total file count travels in CallbackData.count.
				handler.sendMessage(handler.obtainMessage(
						507, new CallbackData(jobId, 0,
								totalFiles, null)));
			}
		}

		@Override
		public final void onFileStarted(String path, long jobId) {
			if (jobId == ScanStateHandler.this.jobId) {
				handler.sendMessage(handler.obtainMessage(
						508, new CallbackData(jobId, 0, 0,
								path)));
			}
		}

		@Override
		public final void onFileDone(String path, int status, long jobId) {
			if (jobId == ScanStateHandler.this.jobId) {
				handler.sendMessage(handler.obtainMessage(509));
			}
		}

		@Override
		public final void onCounts(int jobType, int verdict, long jobId) {
			// Not filtered by job here: a short scan can end before message 501 has stored the
			// job ID; message 505 compares it on the main thread, after 501.
			// Message 505 treats verdict 3 as an error. Any other verdict ends the scan as
			// finished.
			handler.sendMessage(handler.obtainMessage(
					505,
					new CallbackData(jobId, verdict, 0, null)));
		}
	};

	public ScanStateHandler() {
		// Create a Handler bound to the UI thread, handling UI updates and
		// callbacks
		handler = new Handler(Looper.getMainLooper(), this);

		poller = new ScanStatusPoller();

		progressHandler = new ScanProgressHandler(this);

		// The authority is built from the package name plus ".ScanContentProvider".
		jobsUri = Uri.parse("content://"
				+ MobileSecurityApplication.getInstance().getPackageName()
				+ ".ScanContentProvider" + "/jobs");
	}

	/**
	 * Forces a refresh of whatever view is currently being displayed in the UI.
	 */
	public final synchronized void refreshActivity() {
		final MainActivity activity = activityRef.get();
		if (activity != null) {
			// Nothing is sent once the activity has been collected or cleared.
			activity.handler.sendEmptyMessage(7004);
		}
	}

	/**
	 * Determines whether there is an active scan in progress.
	 * 
	 * @return true if there is an active scan, false otherwise
	 */
	public final synchronized boolean hasActiveScan() {
		final IScanManager svc = getScanService();
		// Without a service binding the state drops to IDLE, and the provider is not queried.
		if (svc == null) {
			// not connected
			state = ScanningState.IDLE;
		} else if (isScanning()) {
			return true;
		}

		final ScanningState currentState = state;
		return false;
	}

	/**
	 * Based on the current state of the scan, returns a class representing the
	 * fragment which should be visible in the Main Activity UI. A requested
	 * stop moves the state to finished.
	 *
	 * @return Class reference of the appropriate fragment
	 */
	public final Class<? extends Fragment> getFragmentClass() {
		
		// stopRequested stays set until reset, so every call returns the finished page.
		if (stopRequested)
			state = ScanningState.FINISHED;

		switch (state) {
		
			case SCANNING_FILES: // fall through
			case MANUAL_SCAN_STARTED:
				return AntiVirusBaseFragmentScanning.class;
				
			case FINISHED:
				final InfectionMonitor tracker = ProtectionManager.getInstance().tracker;
				// decide between showing clean/infected page based on number
				return (tracker.infectedCount + tracker.riskyCount) > 0 ?
						AntiVirusFragmentInfections.class : 
							AntiVirusFragmentFinished.class;
				
			case IDLE: // fall through
			default: 
				return AntiVirusFragmentIdle.class;
		}
	}

	/**
	 * @return The {@code IScanManager} from the 
	 * ProtectionManager's ScanServiceClient.
	 */
	static IScanManager getScanService() {
		final ScanServiceClient controller = ProtectionManager.getInstance().
				featureController;
		return controller != null ? controller.getService() : null;
	}

	/**
	 * Sets a reference to the running instance of {@code MainActivity} within
	 * the UI state manager. A WeakReference is kept to the current
	 * {@code MainActivity}.
	 * 
	 * @param save
	 *            If true, the activity is kept; otherwise the reference is
	 *            cleared when it is the current activity
	 * @param activity
	 *            The MainActivity
	 */
	final void setActivity(boolean save, MainActivity activity) {
		boolean isExistingActivity = (activity == this.activityRef.get());
		Object[] vals = { save, activity, isExistingActivity };
		// Releasing (save false) clears only the activity currently held, so an older activity's
		// teardown cannot wipe a newer one's registration.
		if (save || isExistingActivity) {
			this.activityRef = new WeakReference<MainActivity>(save ? activity
					: null);
		}
	}

	/**
	 * @return true if the current state is {@link ScanningState#SCANNING_FILES} or
	 * {@link ScanningState#MANUAL_SCAN_STARTED}, or if the jobs provider
	 * reports an active job. False otherwise.
	 */
	final boolean isScanning() {
		// Outside the two scanning states this queries the provider. That can set state and post
		// 510 as a side effect.
		if(state == ScanningState.MANUAL_SCAN_STARTED ||
			state == ScanningState.SCANNING_FILES)
			return true;
		else
			return queryActiveJob();
	}

	/**
	 * Queries the status of the jobs provider to see if there's an active scan.
	 * 
	 * @return true if there is one, false otherwise
	 */
	private boolean queryActiveJob() {
		boolean hasActiveScan = false;

		// Column order fixes the indexes below: 1 goes to totalFiles, 2 to scannedCount, 3 to
		// infectionCount, and 4 is the job ID.
		final String[] projection = new String[] { "c1", "c8", "c6", "c7",
				"_id" };

		final String select = "c2 = ?";

		final String[] selectArgs = new String[] { Integer.toString(1) };

		// get active scan(only one can be at a time) data
		Cursor cursor = MobileSecurityApplication.getInstance().getContentResolver().query(
				jobsUri, projection, select, selectArgs,
				"_id DESC LIMIT 1");

		if (null != cursor) {
			if (cursor.moveToFirst()) {
				cursor.getInt(0);
				totalFiles = cursor.getInt(1);
				scannedCount = cursor.getInt(2);
				infectionCount = cursor.getInt(3);

				// An infection already recorded for the job sets INFECTION_STATUS, just as the
				// first 506 message does.
				if (infectionCount > 0) {
					final ApplicationSettings editor = ApplicationSettings.isBatchEditing();
					editor.storeValue(ApplicationSettings.Key.INFECTION_STATUS,
							editor.gson.toJson(Boolean.TRUE, boolean.class));
				}

				jobId = cursor.getLong(4);
				state = ScanningState.SCANNING_FILES;
				// resume tracking the running scan
				handler.sendEmptyMessage(510);
				hasActiveScan = true;
			}
			cursor.close();
		}

		return hasActiveScan;
	}

	/**
	 * Resets all relevant scan state variables so new scans won't interfere
	 * with them.
	 */
	final void reset() {
		// jobId goes back to -1 so that 502 does nothing until a new job is tracked.
		state = ScanningState.IDLE;
		progressMax = -1;
		scannedCount = 0;
		infectionCount = 0;
		stopRequested = false;
		readyForUpdate = true;
		lastInfectionCount = 0;
		lastScannedCount = 0;
		fileUri = null;
		lastUpdateTime = 0;
		stalled = false;
		jobId = -1;
	}

	/**
	 * Checks whether the displayed progress of an ongoing scan needs an
	 * update.
	 * 
	 * @return True if either infection count or total scanned files have
	 *         changed since last progress update, or if the stalled state has
	 *         changed. False otherwise or if no scan service is bound.
	 */
	private synchronized boolean shouldUpdateProgress() {
		final ScanServiceClient controller = ProtectionManager.getInstance().
				featureController;
		
		IScanManager svc = controller != null ?
				controller.getService() : null;
		
		if (svc != null) {
			// Recomputed on every tick as totalFiles plus 1% headroom, e.g. 1000 files give 1010.
			progressMax = (int) (totalFiles * 1.01F);

			// Any count change counts as progress. It clears the stall, restarts the 10 s timer
			// and triggers a redraw.
			if (scannedCount != lastScannedCount
					|| infectionCount != lastInfectionCount) {
				// make sure we have progress here
				lastScannedCount = scannedCount;
				lastInfectionCount = infectionCount;
				// update time
				stalled = false;
				lastUpdateTime = System.currentTimeMillis();

				return true;
			} else if (fileUri != null) {
				// progress has stalled after 10 seconds without change
				long now = System.currentTimeMillis();
				// Only a change of stalled triggers a redraw. E.g. with the last change at t=0,
				// the tick near 10 350 ms marks the scan stalled and redraws once, and later ticks
				// stay quiet until the counts move.
				long timeElapsed = now - lastUpdateTime;
				boolean wasStalled = stalled;
				stalled = timeElapsed > 10000L;

				if (stalled != wasStalled) {
					// need to change its displaying state
					return true;
				}
			} else {
				// no file started yet, restart the stall timer
				lastUpdateTime = System.currentTimeMillis();
			}
		} else {
			// unbound
			state = ScanningState.IDLE;
		}

		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;

		switch (msg.what) {

			// Update the scan progress
		case 500:
			if (shouldUpdateProgress()) {
				// Passing stalled means the file name shows only while the scan is stalled.
				progressHandler.updateDisplay(stalled);
			}
			break;

			// Start a manual scan
		case 501: {
				// Clears counters and jobId left from an earlier scan. lastUpdateTime is set after
				// reset so the stall timer starts now.
				reset();
				lastUpdateTime = System.currentTimeMillis();
				progressHandler.updateDisplay(false);

				final ScanServiceClient controller = ProtectionManager.getInstance().
						featureController;
				final IScanManager svc = controller != null ? controller.getService()
						: null;
				if (svc != null) {
					try {
						state = ScanningState.MANUAL_SCAN_STARTED;
						ApplicationSettings.isBatchEditing().putBoolean(ApplicationSettings.Key.SCAN_STARTED, true);
						svc.addListener(scanListener);
						// The returned value becomes the job ID that filters all listener
						// callbacks.
						jobId = svc.startStorageScan(false);
						final ITrackingHelper trackingHelper = TrackingHelper.getInstance();
						trackingHelper.trackEvent(8, "manual");
						refreshActivity();
					} catch (RemoteException e) {
						state = ScanningState.IDLE;
					}
				} else {
					state = ScanningState.IDLE;
				}
			}
			break;

			// Stop the scan
		case 502: 
				// Without a tracked job nothing is stopped and stopRequested stays false.
				if(jobId != -1){
					try {
					    final ProtectionManager protectionManager = ProtectionManager.getInstance();
			            final ScanServiceClient controller = protectionManager.featureController;
			            final IScanManager svc = controller != null ? controller.getService() : null;
			            if (svc != null) {
			            	svc.stopScan();
			            }
					} catch (RemoteException e) {
					}
					// Set even when the service is unbound or the call fails, so the UI still
					// moves to the finished page.
					stopRequested = true; 
				}
			break;

			// Hide the progress bar
		case 503: 
				progressHandler.setBarsVisible(false);
			break;

			// Start polling to refresh the progress of the scan
		case 504:
				state = ScanningState.SCANNING_FILES;
				poller.start(handler);
			break;

			// Scan has ended, either finished or with an error
		case 505: {
				final CallbackData data = (CallbackData) msg.obj;
				if (data != null && data.jobId == jobId) {
					ApplicationSettings.isBatchEditing().putBoolean(ApplicationSettings.Key.SCAN_STARTED, false);

					// Status 3 ends in ERROR. Otherwise the scan finishes once, or again only
					// after a stop request, so the infection notification is not repeated.
					if (3 == data.status) {
						final ScanningState previousState = state;
						poller.stop();
						state = ScanningState.ERROR;
						refreshActivity();
					} else if (state != ScanningState.FINISHED || stopRequested) {
						final ScanningState previousState = state;
						poller.stop();
						state = ScanningState.FINISHED;
						refreshActivity();
						if (infectionCount > 0) {
							final NotificationHelper notificationHelper = new NotificationHelper(
									MobileSecurityApplication.getInstance());
							// show infection notification
							notificationHelper
									.showNotification(-5, new Object[0]);
						}
					}
				}
			}
			
			break;

			// New infection found, increment infection count
		case 506:
				infectionCount++;
				// Only the first infection writes the setting. Later ones only raise the count.
				if (infectionCount == 1) {
					final ApplicationSettings editor = ApplicationSettings.isBatchEditing();
					editor.storeValue(ApplicationSettings.Key.INFECTION_STATUS,
							editor.gson.toJson(Boolean.TRUE, boolean.class));
				}
			break;

			// Update the total number of files
		case 507: {
				final CallbackData data = (CallbackData) msg.obj;
				if (data != null) {
					totalFiles = data.count;
				}
			}
			break;

			// Update the URI of the file currently being scanned
		case 508: {
					final CallbackData data = (CallbackData) msg.obj;
					if (data != null) {
						// A non-null fileUri is what enables stall detection in
						// shouldUpdateProgress.
						fileUri = Uri.fromFile(new File(data.path));
					}
				} 
			break;

			// One file was done scanning, increment the scan count
		case 509: 
					scannedCount++;
			break;

			// Resume tracking a scan that is already running
		case 510: {
				lastUpdateTime = System.currentTimeMillis();
				progressHandler.updateDisplay(false);
				final ScanServiceClient controller = ProtectionManager.getInstance().
						featureController;
				final IScanManager svc = controller != null ? controller.getService()
						: null;
				if (svc != null) {
					try {
						state = ScanningState.SCANNING_FILES;
						svc.addListener(scanListener);
						poller.start(handler);
						refreshActivity();
					} catch (RemoteException e) {
						state = ScanningState.IDLE;
					}
				} else {
					state = ScanningState.IDLE;
				}
			}
			break;

			// Scan at error state
		case 511:
				state = ScanningState.ERROR;
			break;

			// Track a file result together with the job's c1 column
		case 512: {
					final ITrackingHelper trackingHelper = TrackingHelper.getInstance();
					final Object[] params = new Object[2];
					params[0] = msg.arg1;
					// obj must be the boxed job ID posted by onFileResult. Any other type throws
					// here.
					final long resultJobId = ((Long) msg.obj).longValue();
					final String[] projection = new String[] { "c1" };
					final String[] selectArgs = new String[] { String.valueOf(resultJobId) };
					int infectedCount = 0;
					Cursor cursor = MobileSecurityApplication.getInstance().getContentResolver()
							.query(jobsUri, projection, "_id = ?", selectArgs, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							infectedCount = cursor.getInt(0);
						}
						cursor.close();
					}
					// A missing job row is tracked as 0.
					params[1] = infectedCount;
					trackingHelper.trackEvent(67, params);
				}
			break;

			// ignore
		default:
				// Returning false lets the Handler fall back to its own handleMessage.
				handled = false;
			break;
		}

		return handled;
	}
}
