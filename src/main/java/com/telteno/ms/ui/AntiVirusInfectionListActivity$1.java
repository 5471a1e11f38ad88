package com.telteno.ms.ui;

import android.widget.Toast;

import com.telteno.ms.engine.RateAndReviewRequestManager;

/**
 * Runs on the UI thread after a delete completes.
 */
class AntiVirusInfectionListActivity$1 implements Runnable {

	private AntiVirusInfectionListActivity activity;

	AntiVirusInfectionListActivity$1(AntiVirusInfectionListActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run() {
		// The progress dialog is always dismissed. At most one toast appears until toastShown is
		// reset, and failure wins. The done toast needs neither a single-item delete nor
		// deleteSucceeded.
		this.activity.dismissDialog();
		if ((!this.activity.deleteInProgress) && (!this.activity.toastShown))
		{
			if (this.activity.scanFailed)
			{
				// Duration 1 is Toast.LENGTH_LONG.
				Toast.makeText(this.activity, this.activity.getText(R.string.av_delete_list_fail), 1).show();
				this.activity.toastShown = true;
			} else if ((!this.activity.detailDeleted) && (!this.activity.deleteSucceeded)) {
				Toast.makeText(this.activity, this.activity.getText(R.string.av_delete_list_done), 1).show();
				this.activity.toastShown = true;
			}
		}
		// The review request does not depend on the toast.
		if (this.activity.reviewPending)
        {
            RateAndReviewRequestManager.requestReviewIfEligible();
        }
	}
}
