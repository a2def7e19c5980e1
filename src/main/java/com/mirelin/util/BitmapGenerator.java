/*
 * Draws a string, upper-cased, as one line of text on a new ARGB bitmap sized to the measured
 * text.
 */
package com.mirelin.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapGenerator {
	/**
	 * One Paint is shared by all calls, and each call sets its size, colour and alignment again.
	 */
	static private Paint paint = new Paint();
 
	static public Bitmap getTextAsBitmap(String text, float textSize,
			int textColor) {
		String uppercase = text.toUpperCase();
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.LEFT);
		float baseline = -paint.ascent(); // ascent() is negative
		int width = Math.max(1, (int) (paint.measureText(uppercase) + 0.5f)); // round; 1 px for no text
		// For example, a baseline of 30 and descent of 8 give 30 + 8 + 0.5 + 25 = 63.5, truncated
		// to 63 px, leaving 25 px extra below the text.
		int height = (int) (baseline + paint.descent() + 0.5f+25f);
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawText(uppercase, 0, baseline, paint);
		return image;
	}
}
