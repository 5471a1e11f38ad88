package com.telteno.ms.ui;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.File;
import java.lang.ref.WeakReference;

import app.scan.InfectionMonitor;
import app.scan.ProtectionManager;
import app.scan.RetryPolicy;

/**
 * Manages the display of scan progress in the UI state of {@link MainActivity}.
 */
public class ScanProgressHandler {
	/**
	 * Last value passed to updateDisplay. refresh passes it back, so a rebind keeps the file name
	 * shown or hidden as before. It is cleared when no scan runs or nothing is counted yet.
	 */
	private boolean scanning;

	// WeakReference to the progress bar (primary)
	WeakReference<ProgressBar> primaryProgressBar;
	// WeakReference to the progress bar (secondary)
	private WeakReference<ProgressBar> secondaryProgressBar;
	// WeakReference to infected count display text
	private WeakReference<TextView> infectedCountView;
	// WeakReference to total scanned count display text
	private WeakReference<TextView> totalCountView;
	// WeakReference to remaining count display text
	private WeakReference<TextView> remainingCountView;
	// WeakReference to file name display text
	private WeakReference<TextView> fileNameView;
	// WeakReference to title display text
	private WeakReference<TextView> titleView;
	private ScanStateHandler stateHandler;

	/**
	 * Construct this object. Initializes all view references to empty weak
	 * references.
	 */
	ScanProgressHandler(ScanStateHandler stateHandler) {
		this.stateHandler = stateHandler;
		// Empty references let every method test get() for null, even before bindViews runs.
		titleView = new WeakReference<TextView>(null);
		primaryProgressBar = new WeakReference<ProgressBar>(null);
		secondaryProgressBar = new WeakReference<ProgressBar>(null);
		infectedCountView = new WeakReference<TextView>(null);
		totalCountView = new WeakReference<TextView>(null);
		remainingCountView = new WeakReference<TextView>(null);
		fileNameView = new WeakReference<TextView>(null);
	}

	/**
	 * Bind the hosted TextViews and ProgressBars to the specified Views.
	 *
	 * @param titleView
	 *            The {@code TextView} to use for scan title display
	 * @param secondaryProgressBar
	 *            The {@code ProgressBar} to use for scan progress display
	 * @param infectedCountView
	 *            The {@code TextView} to use for the scanned count display
	 * @param totalCountView
	 *            The {@code TextView} to use for the total count display
	 * @param remainingCountView
	 *            The {@code TextView} to use for the remaining count display
	 * @param fileNameView
	 *            The {@code TextView} to use for the current file name
	 */
	final void bindViews(TextView titleView, ProgressBar secondaryProgressBar,
			TextView infectedCountView, TextView totalCountView,
			TextView remainingCountView, TextView fileNameView) {
		// Weak references keep this handler from holding the views, and the activity they belong
		// to, in memory.
		this.titleView = new WeakReference<TextView>(titleView);
		this.secondaryProgressBar = new WeakReference<ProgressBar>(
				secondaryProgressBar);
		this.infectedCountView = new WeakReference<TextView>(infectedCountView);
		this.totalCountView = new WeakReference<TextView>(totalCountView);
		this.remainingCountView = new WeakReference<TextView>(remainingCountView);
		this.fileNameView = new WeakReference<TextView>(fileNameView);

		// Forced UI update on secondary progress bar binding.
		if (secondaryProgressBar != null)
			refresh();
	}
	
	/**
	 * Refresh the progress bars and texts depending on whether a scan is
	 * running.
	 */
	final void refresh() {
		if (stateHandler.isScanning()) {
			// show bars
			setBarsVisible(true);

			// Before the first file is done, progressMax may still be -1 from reset, so zeros are
			// shown instead of setting the bars' maximum.
			if (stateHandler.scannedCount == 0) {
				// show 0 with good layout before first refresh
				scanning = false;
				showZeroCounts();
				return;
			}

			setProgressMax(stateHandler.progressMax);
			// The previous stalled flag is reused, so a refresh does not change whether the file
			// name is shown.
			updateDisplay(scanning);
		} else {
			// hide bars
			scanning = false;
			setBarsVisible(false);
		}
	}

	/**
	 * Sets the maximum progress for the progress bars, and also switches them
	 * off indeterminate mode.
	 *
	 * @param max
	 *            The maximum progress
	 */
	private void setProgressMax(int max) {
		// Each bar is switched to determinate before its max is set, because an indeterminate
		// ProgressBar ignores progress values.
		if (primaryProgressBar.get() != null) {
			primaryProgressBar.get().setVisibility(View.VISIBLE);
			primaryProgressBar.get().setIndeterminate(false);
			primaryProgressBar.get().setMax(max);
		}
		if (secondaryProgressBar.get() != null) {
			secondaryProgressBar.get().setVisibility(View.VISIBLE);
			secondaryProgressBar.get().setIndeterminate(false);
			secondaryProgressBar.get().setMax(max);
		}
	}

	/**
	 * Updates the progress bars and texts from the current scan state.
	 *
	 * @param stalled
	 *            If true, the scan has stalled and the current file name is
	 *            shown.
	 */
	public final void updateDisplay(boolean stalled) {
		scanning = stalled;
		final Context context = MobileSecurityApplication.getInstance();
		final InfectionMonitor tracker = ProtectionManager.getInstance().tracker;
		// Once scannedCount reaches totalFiles, the bar jumps to progressMax, which has about 1%
		// headroom. E.g. totalFiles 200 gives progressMax 202: counts 0 to 199 show as they are,
		// and 200 shows 202 of 202, a full bar.
		int progress = (stateHandler.scannedCount < stateHandler.totalFiles) ? stateHandler.scannedCount
				: stateHandler.progressMax;
		
		if (primaryProgressBar.get() != null) {
			setProgressMax(stateHandler.progressMax);
			primaryProgressBar.get().setProgress(progress);
		}
		if (secondaryProgressBar.get() != null) {
			setProgressMax(stateHandler.progressMax);
			secondaryProgressBar.get().setProgress(progress);
		}
		if (titleView.get() != null) {
			titleView.get().setText(context.getString(
					R.string.txt_antivirus_title_scanning));
		}

		if (fileNameView.get() != null) {
			// Only a stalled scan shows the file name. Otherwise the view is INVISIBLE, which
			// keeps its space in the layout.
			if(scanning){
				// Stays null when no file has started yet.
				String path = null;
				
				if (stateHandler.fileUri != null) {
					String filePath = RetryPolicy.getFilePathFromUri(
							context, stateHandler.fileUri);
					path = new File(filePath).getName();
				}
				
				final String fileNameText = context.getString(
						R.string.txt_antivirus_current_filename,
						RetryPolicy.truncate(path));
				
				// The resource string is parsed as HTML, so markup in it takes effect.
				fileNameView.get().setText(Html.fromHtml(fileNameText));
				fileNameView.get().setVisibility(View.VISIBLE);
			} else {
				fileNameView.get().setVisibility(View.INVISIBLE);
			}
		}

		if (infectedCountView.get() != null) {
			infectedCountView.get().setText(context.getString(
					R.string.txt_antivirus_files_found, stateHandler.scannedCount));
		}
		
		if (totalCountView.get() != null) {
			int numScanned = tracker.infectedCount + tracker.riskyCount;
			totalCountView.get().setText(context.getString(
					R.string.txt_antivirus_total_scanned, numScanned));
		}

		if (remainingCountView.get() != null) {
			remainingCountView.get().setText(context.getString(
					R.string.txt_antivirus_quarantined, tracker.riskyCount));
		}
	}

	/**
	 * Show a uniform zero progress state. Used before the first file of a
	 * scan has been counted.
	 */
	private void showZeroCounts() {
		// Only the three count texts are zeroed. The title and the bars' progress are left as they
		// were.
		setBarsVisible(true);

		final Context context = MobileSecurityApplication.getInstance();

		if (infectedCountView.get() != null) {
			infectedCountView.get().setText(
					context.getString(R.string.txt_antivirus_files_found, 0));
		}
		if (totalCountView.get() != null) {
			totalCountView.get().setText(
					context.getString(R.string.txt_antivirus_total_scanned, 0));
		}
		if (remainingCountView.get() != null) {
			remainingCountView.get().setText(
					context.getString(R.string.txt_antivirus_quarantined, 0));
		}
	}

	/**
	 * Sets the progress bars to either visible or invisible. The file name
	 * view is always made visible.
	 *
	 * @param visible
	 *           Should the progress bars be show(true) or hidden(false)?
	 */
	public final void setBarsVisible(boolean visible) {
		if(primaryProgressBar.get() != null)
			primaryProgressBar.get().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

		if (secondaryProgressBar.get() != null)
			secondaryProgressBar.get().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

		// Shown even when the bars are hidden. updateDisplay hides it again unless the scan is
		// stalled.
		if (fileNameView.get() != null)
			fileNameView.get().setVisibility(View.VISIBLE);
	}
}
