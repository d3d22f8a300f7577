/*
 * Wraps an Android Bitmap with cached width and height and a mutability flag. The factories load a
 * resource, decode bytes, cut a region from another image, or create a blank black bitmap. Only
 * images from createMutable are mutable. getGraphics builds one Graphics per image the first time
 * it is called and returns that same object afterwards.
 */
package com.calrero.api.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

import org.meteoroid.plugin.device.MIDPDevice;

public class Image {
	public Bitmap bitmap;
	private Graphics graphics;
	public int width;
	public int height;
	public boolean mutable;
	/**
	 * One static matrix is reset and reused by every createSubImage call, so concurrent calls
	 * share it.
	 */
	private final static Matrix matrix = new Matrix();

	private Image(Bitmap bitmap) {
		this(bitmap, false);
	}

	private Image(Bitmap bitmap, boolean mutable) {
		this.bitmap = bitmap;
		// With a null bitmap, width and height stay 0.
		if (bitmap != null) {
			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
		}
		this.mutable = mutable;

	}

	public static Image load(String name) throws IOException {
		Bitmap bmp = org.meteoroid.core.Bitmaps.decode(MIDPHelper.getResourceAsStream(name));
		// A missing resource or data that cannot be decoded surfaces as IOException.
		if (bmp == null) {
			throw new IOException();
		}
		Image img = new Image(bmp);
		img.mutable = false;

		return img;
	}

	public static Image createSubImage(Image image, int x, int y, int width,
			int height, int transform) {
		if (image == null)
			throw new NullPointerException();

		matrix.reset();
		matrix.setTranslate(x, y);
		MIDPDevice.applyTransform(0, matrix);
		// The region is always 16x16 with no transform; width, height and transform are not used.
		Bitmap bitmap = Bitmap.createBitmap(image.bitmap, x, y, 16, 16, matrix, true);

		if (bitmap == null)
			throw new IllegalArgumentException("Area out of Image");

		Image img = new Image(bitmap);
		img.mutable = false;
		return img;
	}

	/**
	 * A null array throws NullPointerException while the log text is built, and bytes that do not
	 * decode throw IllegalArgumentException. The result is immutable.
	 */
	public static Image createFromBytes(byte[] data, int offset, int count) {
		String s = "With byte array:" + data.length + " offset:" + offset
				+ " length:" + count;
		Bitmap bmp = org.meteoroid.core.Bitmaps.decode(data,
				offset, count);
		if (bmp == null)
			throw new IllegalArgumentException();
		Image img = new Image(bmp);
		return img;
	}

	public static Image createMutable(int width, int height) {
		String s = "width:" + width + " height:" + height;
		Bitmap bitmap = org.meteoroid.core.Bitmaps.create(width, height,
				false, Color.BLACK);
		// The bitmap is created black, and the image is the only kind marked mutable, so only
		// these images can hand out a Graphics.
		return new Image(bitmap, true);
	}

	public final Graphics getGraphics() {
		// Images from load, createSubImage and createFromBytes all throw here.
		if (!mutable)
			throw new IllegalStateException("Image is immutable");
		
		if (graphics == null) {
			graphics = new MIDPDevice.BitmapGraphics(bitmap);
			getClass().getName();
			String s = "Create a MutableImage Graphics." + width + " "
					+ height;
		}
		// reset() runs on every call, including the first, before the shared Graphics is returned.
		graphics.reset();
		return graphics;
	}

	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		return width;
	}

	public final boolean isMutable() {
		return mutable;
	}
}
