/*
 * Handles "Keep trying" on slowFixDialog: it closes the dialog and schedules another
 * AcquireTimeoutTask on the activity's timeoutTimer, this time after 40000 ms.
 */
package com.lanvonia.nihmap;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
	final MapActivity activity;
	RetryClickListener (MapActivity activity) {
		this.activity = activity;
	}
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
        activity.timeoutTimer.schedule(new AcquireTimeoutTask(activity), 40000);
	}
}
