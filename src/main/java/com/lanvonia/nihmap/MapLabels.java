/*
 * Keeps a list of texts in map bitmap coordinates and draws them at the current pan and zoom.
 * Labels are added once, and then draw is called with MapView's offset and scale on each draw.
 * setVisible hides every label without clearing the list. All labels share one Paint, so
 * setTextSize changes every label, and the size is not multiplied by scale.
 */
package com.lanvonia.nihmap;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Texts placed on pixels of the map bitmap, each turned by its own angle in degrees.
 */
public class MapLabels {
	private static class Label {
		final int x;
		final int y;
		final String text;
		final double degrees;
		Label(int x, int y, String text, double degrees) {
			this.x = x;
			this.y = y;
			this.text = text;
			this.degrees = degrees;
		}
	}

	private ArrayList<Label> labels = new ArrayList<Label>();
	private Paint paint = new Paint();
	private boolean visible = true;

	public MapLabels() {
		paint.setAntiAlias(true);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void addLabel(int x, int y, String text, double degrees) {
		labels.add(new Label(x, y, text, degrees));
	}

	// Horizontal label
	public void addLabel(int x, int y, String text) {
		addLabel(x, y, text, 0.0);
	}

	public void setTextSize(float size) {
		paint.setTextSize(size);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * A label at map pixel p is drawn at screen point scale * p - offset, as MapView draws the pin.
	 */
	public void draw(Canvas canvas, float offsetX, float offsetY, float scale) {
		if (!visible)
			return;
		for (int i = 0; i < labels.size(); ++i) {
			Label label = labels.get(i);
			// For example, at scale 2 and offset 500, a label at map pixel 300 lands at screen x
			// 100.
			float x = scale * label.x - offsetX;
			float y = scale * label.y - offsetY;
			// Save and restore around each rotate stop one label's turn from adding onto the next
			// label.
			canvas.save();
			canvas.rotate((float) label.degrees, x, y);
			canvas.drawText(label.text, x, y, paint);
			canvas.restore();
		}
	}
}
