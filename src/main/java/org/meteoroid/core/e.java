package org.meteoroid.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Bitmap decoding and creation.
 */
public final class e {
	private e() {
	}

	/** Decodes a stream; null for a null stream or data that is no image. */
	public static Bitmap c(InputStream is) {
		if (is == null) {
			return null;
		}
		return BitmapFactory.decodeStream(is);
	}

	/** Decodes count bytes from offset; null for data that is no image. */
	public static Bitmap f(byte[] data, int offset, int count) {
		return BitmapFactory.decodeByteArray(data, offset, count);
	}

	/** A new mutable bitmap filled with the ARGB colour. */
	public static Bitmap a(int width, int height, boolean hasAlpha, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		bitmap.setHasAlpha(hasAlpha);
		return bitmap;
	}
}
