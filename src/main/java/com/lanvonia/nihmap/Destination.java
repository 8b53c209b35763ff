/*
 * An immutable value that pairs a destination's spinner label with the map bitmap pixel it is
 * pinned at.
 */
package com.lanvonia.nihmap;

import android.content.Context;

/**
 * A place that can be chosen in the destination spinner, at a pixel of the map bitmap.
 */
class Destination {
	final int x;
	final int y;
	final String label;
	Destination (Context context, int x, int y, String label) {
		this.x = x;
		this.y = y;
		this.label = label;
	}
}
