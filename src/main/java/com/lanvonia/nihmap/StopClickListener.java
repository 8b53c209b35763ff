/*
 * Lets a dialog button reuse AcquireCancelListener's cancel handling: a click on the button is
 * passed on as onCancel for the same dialog.
 */
package com.lanvonia.nihmap;

import android.content.DialogInterface;

/**
 * "Stop" button of the slow fix dialog: stops tracking as cancelling the progress dialog does
 */
class StopClickListener extends AcquireCancelListener implements DialogInterface.OnClickListener {
	StopClickListener (MapActivity activity) {
		super(activity);
	}
	public void onClick(DialogInterface dialog, int which) {
		onCancel(dialog);
	}
}
