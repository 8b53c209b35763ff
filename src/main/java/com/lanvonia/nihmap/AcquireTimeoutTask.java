/*
 * Shows the slow fix dialog only if awaitingFix is still set when the UI thread runs the posted
 * runnable, so a fix that arrived while the runnable was queued suppresses the dialog.
 */
package com.lanvonia.nihmap;

import java.util.TimerTask;

/**
 * Fires on the timer's thread when acquiring the location takes too long
 */
class AcquireTimeoutTask extends TimerTask {
	final MapActivity activity;
	AcquireTimeoutTask (MapActivity activity) {
		this.activity = activity;
	}
	public void run() {
		// Views may only be touched on the UI thread
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (activity.awaitingFix)
					activity.showSlowFixDialog();
			}
		});
	}
}
