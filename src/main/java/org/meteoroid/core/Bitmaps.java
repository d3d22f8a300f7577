/*
 * Static helpers over BitmapFactory and Bitmap.createBitmap, so callers get a decoded image or a
 * filled ARGB_8888 bitmap in one call.
 */
package org.meteoroid.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Bitmap decoding and creation.
 */
public final class Bitmaps {
	private Bitmaps() {
	}

	/** Decodes a stream; null for a null stream or data that is no image. */
	public static Bitmap decode(InputStream is) {
		if (is == null) {
			return null;
		}
		return BitmapFactory.decodeStream(is);
	}

	/** Decodes count bytes from offset; null for data that is no image. */
	public static Bitmap decode(byte[] data, int offset, int count) {
		return BitmapFactory.decodeByteArray(data, offset, count);
	}

	/** A new mutable bitmap filled with the ARGB colour. */
	public static Bitmap create(int width, int height, boolean hasAlpha, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The colour is written first; setHasAlpha then only marks whether the pixels' alpha is
		// meant to count when the bitmap is drawn.
		bitmap.eraseColor(color);
		bitmap.setHasAlpha(hasAlpha);
		return bitmap;
	}
}
