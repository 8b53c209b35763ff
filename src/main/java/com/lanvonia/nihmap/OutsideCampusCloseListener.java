/*
 * Cancels the activity's whole timeoutTimer when the dialog closes. A java.util.Timer that has
 * been cancelled accepts no further schedule calls.
 */
package com.lanvonia.nihmap;

import android.content.DialogInterface;

/**
 * "Close" button of the outside campus dialog. Tracking is already stopped, so only the pending
 * acquisition timeout is dropped.
 */
class OutsideCampusCloseListener implements DialogInterface.OnClickListener {
	final MapActivity activity;
	OutsideCampusCloseListener (MapActivity activity) {
		this.activity = activity;
	}
	public void onClick(DialogInterface dialog, int which) {
		activity.timeoutTimer.cancel();
	}
}
