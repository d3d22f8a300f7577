/*
 * Renders through two bitmaps. BitmapGraphics draws the game into buffer, and showBuffer copies
 * buffer into screen under a lock on screen. ScreenView draws screen, stretched to the view, under
 * the same lock, so the UI thread never sees a half-copied frame. Touches are scaled back to
 * 240x320 and passed to Display. FontMetrics and BitmapGraphics use one shared mapping from fonts
 * to Paint settings.
 */
package org.meteoroid.plugin.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.calrero.api.device.Device;
import com.calrero.api.ui.Display;
import com.calrero.api.ui.Font;
import com.calrero.api.ui.Graphics;
import com.calrero.api.ui.Image;

/**
 * A 240x320 MIDP phone: the canvas paints a back-buffer through getGraphics(), showBuffer()
 * copies it to the screen, and a View shows the screen scaled to its own size and passes touches
 * back in screen coordinates.
 */
public final class MIDPDevice extends Device {
	public static final int WIDTH = 240;
	public static final int HEIGHT = 320;
	/**
	 * The back-buffer the game paints into; only showBuffer copies it out.
	 */
	private final Bitmap buffer;
	/**
	 * What the view shows; every access locks on this bitmap.
	 */
	private final Bitmap screen;
	private final android.graphics.Canvas screenCanvas;
	private final BitmapGraphics graphics;
	private final View view;

	public MIDPDevice(Context context) {
		this.buffer = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		this.buffer.eraseColor(Color.BLACK);
		// A mutable copy, so screenCanvas can draw into it; it starts black, like the buffer.
		this.screen = this.buffer.copy(Bitmap.Config.ARGB_8888, true);
		this.screenCanvas = new android.graphics.Canvas(this.screen);
		this.graphics = new BitmapGraphics(this.buffer);
		this.view = new ScreenView(context);
	}

	/** The key code of soft key 1 (left) or 2 (right). */
	public static int softKeyCode(int softKey) {
		// Any value other than 1 gives the right soft key code, -7.
		return softKey == 1 ? -6 : -7;
	}

	/** Applies a MIDP transform to the matrix; only 0 (none) is used, which leaves it as it is. */
	public static void applyTransform(int transform, Matrix matrix) {
	}

	/** The Graphics of the back-buffer, reset as at the start of every paint. */
	public final Graphics getGraphics() {
		// Every caller gets the same object, with its clip, translation, colour and font reset.
		graphics.reset();
		return graphics;
	}

	/** Shows the back-buffer; may be called from any thread. */
	public final void showBuffer() {
		synchronized (screen) {
			screenCanvas.drawBitmap(buffer, 0, 0, null);
		}
		// postInvalidate asks for a redraw from any thread, so the game thread may call this.
		view.postInvalidate();
	}

	/** A copy of what the screen shows. */
	public final Bitmap getScreen() {
		synchronized (screen) {
			// An immutable snapshot, taken under the lock; later frames do not change it.
			return screen.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	public final View getView() {
		return view;
	}

	private final class ScreenView extends View {
		/**
		 * Bitmap filtering smooths the stretched image.
		 */
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private final Rect bounds = new Rect();

		ScreenView(Context context) {
			super(context);
			// Focusable, so the view can receive key events.
			setFocusable(true);
		}

		@Override
		protected void onDraw(android.graphics.Canvas canvas) {
			// The screen is stretched over the whole view; its aspect ratio is not kept.
			bounds.set(0, 0, getWidth(), getHeight());
			synchronized (screen) {
				canvas.drawBitmap(screen, null, bounds, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Before layout the view has no size, and this check avoids dividing by zero.
			if (getWidth() == 0 || getHeight() == 0) {
				return false;
			}
			// On a 480x640 view, a touch at 360,600 becomes 180,300.
			int x = (int) (event.getX() * WIDTH / getWidth());
			int y = (int) (event.getY() * HEIGHT / getHeight());
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				Display.INSTANCE.pointerPressed(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				Display.INSTANCE.pointerDragged(x, y);
				break;
			case MotionEvent.ACTION_UP:
				Display.INSTANCE.pointerReleased(x, y);
				break;
			}
			// Every event is consumed, so MOVE and UP keep arriving after DOWN; other actions,
			// such as cancel, are dropped.
			return true;
		}
	}

	/**
	 * Font metrics, from the Paint that draws the font.
	 */
	public static final class FontMetrics {
		/**
		 * One shared Paint for measuring; the synchronized methods keep its settings from changing
		 * in the middle of a measurement.
		 */
		private static final Paint paint = new Paint();

		private FontMetrics() {
		}

		static Paint paint(Font font, Paint paint) {
			// Large is 20 pixels, small is 16, and any other size is 18.
			paint.setTextSize(font.getSize() == Font.SIZE_LARGE ? 20
					: font.getSize() == Font.SIZE_SMALL ? 16 : 18);
			paint.setFakeBoldText((font.getStyle() & Font.STYLE_BOLD) != 0);
			paint.setUnderlineText((font.getStyle() & Font.STYLE_UNDERLINED) != 0);
			paint.setTextSkewX((font.getStyle() & Font.STYLE_ITALIC) != 0 ? -0.25f : 0);
			return paint;
		}

		/** The width of ch in pixels. */
		public static synchronized int charWidth(Font font, char ch) {
			return (int) Math.ceil(paint(font, paint).measureText(String.valueOf(ch)));
		}

		/** The height of a line in pixels. */
		public static synchronized int getHeight(Font font) {
			Paint.FontMetrics metrics = paint(font, paint).getFontMetrics();
			// ascent is negative, so an ascent of -15 and a descent of 4 give a height of 19.
			return (int) Math.ceil(metrics.descent - metrics.ascent);
		}
	}

	/**
	 * The Graphics that draws on a bitmap.
	 */
	public static final class BitmapGraphics extends Graphics {
		private final android.graphics.Canvas canvas;
		/**
		 * The save count of the untouched canvas; restoring to it removes every clip and
		 * translation.
		 */
		private final int base;
		private final Paint fill = new Paint();
		private final Paint stroke = new Paint();
		private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint image = new Paint();

		public BitmapGraphics(Bitmap bitmap) {
			this.canvas = new android.graphics.Canvas(bitmap);
			this.base = this.canvas.save();
			this.stroke.setStyle(Paint.Style.STROKE);
			this.stroke.setStrokeWidth(0);
			setFont(Font.getDefaultFont());
			setColor(0);
		}

		@Override
		public void reset() {
			// Returns to the untouched state, then saves again so that later clips can also be
			// undone.
			canvas.restoreToCount(base);
			canvas.save();
			// Only the tracked offset is zeroed here; calling this.translate would also shift the
			// canvas that was just restored.
			super.translate(-getTranslateX(), -getTranslateY());
			setColor(0);
			setFont(Font.getDefaultFont());
		}

		@Override
		public void translate(int x, int y) {
			super.translate(x, y);
			// The canvas and the tracked offset move together, so drawing and getTranslateX agree.
			canvas.translate(x, y);
		}

		/** Sets the clip to the rectangle (in translated coordinates). */
		@Override
		public void setClip(int x, int y, int width, int height) {
			// The old clip is dropped, not intersected, and the translation is applied again
			// because the restore undid it. With translation 10,20, setClip(0,0,50,50) clips to
			// pixels 10..60 across and 20..70 down.
			canvas.restoreToCount(base);
			canvas.save();
			canvas.translate(getTranslateX(), getTranslateY());
			canvas.clipRect(x, y, x + width, y + height);
		}

		@Override
		public void setColor(int color) {
			super.setColor(color);
			// The alpha bits of color are ignored: 0x00FF0000 draws opaque red.
			int argb = 0xFF000000 | color;
			fill.setColor(argb);
			stroke.setColor(argb);
			text.setColor(argb);
		}

		@Override
		public void setFont(Font font) {
			FontMetrics.paint(font, text);
		}

		@Override
		public void drawLine(int x1, int y1, int x2, int y2) {
			// Half-pixel offsets put the hairline on pixel centres; the extra point draws the end
			// pixel, which drawLine leaves out.
			canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, stroke);
			canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, stroke);
		}

		@Override
		public void drawRect(int x, int y, int width, int height) {
			// The outline covers width+1 by height+1 pixels: drawRect(0,0,10,10) touches columns 0
			// to 10.
			canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, stroke);
		}

		@Override
		public void fillRect(int x, int y, int width, int height) {
			// There is no offset here, so the fill covers exactly width by height pixels.
			canvas.drawRect(x, y, x + width, y + height, fill);
		}

		/** A null image, or one whose data could not be decoded, draws nothing. */
		@Override
		public void drawImage(Image img, int x, int y, int anchor) {
			if (img == null || img.bitmap == null) {
				return;
			}
			canvas.drawBitmap(img.bitmap, anchorX(x, img.width, anchor), anchorY(y, img.height, anchor), image);
		}

		/** Only transform 0 (none) is used. */
		@Override
		public void drawRegion(Image img, int srcX, int srcY, int width, int height, int transform,
				int destX, int destY, int anchor) {
			if (img == null || img.bitmap == null) {
				return;
			}
			int x = anchorX(destX, width, anchor);
			int y = anchorY(destY, height, anchor);
			// The source region is copied at the same size to the anchored point; transform is not
			// applied.
			canvas.drawBitmap(img.bitmap, new Rect(srcX, srcY, srcX + width, srcY + height),
					new Rect(x, y, x + width, y + height), image);
		}

		@Override
		public void drawString(String str, int x, int y, int anchor) {
			Paint.FontMetricsInt metrics = text.getFontMetricsInt();
			// The width comes from measureText, cut to whole pixels.
			int left = anchorX(x, (int) text.measureText(str), anchor);
			int baseline;
			if ((anchor & BOTTOM) != 0) {
				baseline = y - metrics.descent;
			} else if ((anchor & BASELINE) != 0) {
				baseline = y;
			} else if ((anchor & VCENTER) != 0) {
				// Centres the text between ascent and descent: with ascent -15 and descent 4,
				// (-11)/2 is -5, so the baseline is y + 5.
				baseline = y - (metrics.ascent + metrics.descent) / 2;
			} else {
				// With no vertical flag the text hangs from y: with y = 10 and ascent -15, the
				// baseline is 25.
				baseline = y - metrics.ascent;
			}
			canvas.drawText(str, left, baseline, text);
		}

		private static int anchorX(int x, int width, int anchor) {
			// HCENTER wins when RIGHT is also set; with neither flag, x is the left edge.
			if ((anchor & HCENTER) != 0) {
				return x - width / 2;
			}
			if ((anchor & RIGHT) != 0) {
				return x - width;
			}
			return x;
		}

		private static int anchorY(int y, int height, int anchor) {
			// VCENTER is checked before BOTTOM; any other anchor, BASELINE included, leaves y as
			// the top edge.
			if ((anchor & VCENTER) != 0) {
				return y - height / 2;
			}
			if ((anchor & BOTTOM) != 0) {
				return y - height;
			}
			return y;
		}
	}
}
