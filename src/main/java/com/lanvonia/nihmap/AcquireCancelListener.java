/*
 * Runs when the user cancels the location progress dialog: it stops tracking on the activity and
 * cancels the activity's acquisition timeout timer.
 */
package com.lanvonia.nihmap;

import android.content.DialogInterface;

/**
 * Cancel handler for the location acquisition progress dialog
 */
class AcquireCancelListener implements DialogInterface.OnCancelListener {
	final MapActivity activity;
	AcquireCancelListener (MapActivity activity) {
		this.activity = activity;
	}
    public void onCancel(DialogInterface dialog) {
    	activity.stopTracking();
    	activity.timeoutTimer.cancel();
   	}
}
