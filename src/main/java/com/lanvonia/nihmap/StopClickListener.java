package com.lanvonia.nihmap;

import android.content.DialogInterface;

/**
 * "Stop" button of the slow fix dialog
 */
class StopClickListener implements DialogInterface.OnClickListener {
	final MapActivity activity;
	StopClickListener (MapActivity activity) {
		this.activity = activity;
	}
	public void onClick(DialogInterface dialog, int which) {
		activity.stopTracking();
		activity.timeoutTimer.cancel();
	}
}
