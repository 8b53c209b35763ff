/*
 * Inherits all of its behaviour from AcquireCancelListener; only the type differs.
 */
package com.lanvonia.nihmap;

/**
 * Cancel handler for the slow fix dialog: stops tracking as cancelling the progress dialog does
 */
class SlowFixCancelListener extends AcquireCancelListener {
	SlowFixCancelListener (MapActivity activity) {
		super(activity);
	}
}
