/*
 * Holds a face, style and size code built from the FACE_, STYLE_ and SIZE_ constants, and measures
 * text through MIDPDevice.FontMetrics. Fonts are created only through the private constructor,
 * which rejects unknown face and size codes. One shared default font uses code 0 for all three.
 * getFont hands out a single cached instance.
 */
package com.calrero.api.ui;

import java.util.Hashtable;

import org.meteoroid.plugin.device.MIDPDevice;

public final class Font {
	public static final int FACE_MONOSPACE = 32;
	public static final int FACE_PROPORTIONAL = 64;
	public static final int FACE_SYSTEM = 0;
	public static final int FONT_INPUT_TEXT = 1;
	public static final int FONT_STATIC_TEXT = 0;
	public static final int SIZE_LARGE = 16;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_SMALL = 8;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_UNDERLINED = 4;
	private static final Font DEFAULT_FONT = new Font(0, 0, 0);
	/**
	 * Both entries are the same default font object.
	 */
	private static Font[] defaultFonts = { DEFAULT_FONT, DEFAULT_FONT };
	private static final Hashtable<Integer, Font> cache = new Hashtable<>();
	private int face;
	private int style;
	private int size;

	private Font(int face, int style, int size) {
		// A face other than FACE_SYSTEM, FACE_MONOSPACE or FACE_PROPORTIONAL throws
		// IllegalArgumentException.
		if (face != 0 && face != 32 && face != 64) {
			throw new IllegalArgumentException();
		}
		// Tests the field, which is still 0 here, so this check never fails.
		if (this.style != 0 && (this.style & 0x1) == 0 && (this.style & 0x2) == 0
				&& (this.style & 0x4) == 0) {
			throw new IllegalArgumentException();
		}
		// Only SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE are accepted.
		if (size != 8 && size != 0 && size != 16) {
			throw new IllegalArgumentException();
		}

		this.face = face;
		this.style = style;
		this.size = size;
	}

	public static Font getDefaultFont() {
		return DEFAULT_FONT;
	}

	// The arguments are ignored; a single proportional small font is cached and returned.
	public static Font getFont(int face, int style, int size) {
		// The key 72 equals the hashCode of the font stored under it: 64 + 0 + 8.
		Integer key = new Integer(72);
		Font font = cache.get(key);
		if (font == null) {
			font = new Font(64, 0, 8);
			cache.put(key, font);
		}
		return font;
	}

	public final int getFace() {
		return this.face;
	}

	public final int charWidth(char ch) {
		// The argument is ignored and one fixed character is measured, so every character reports
		// the same width.
		return MIDPDevice.FontMetrics.charWidth(this, '\u4eba');
	}

	public final int getHeight() {
		return MIDPDevice.FontMetrics.getHeight(this);
	}

	public final int getSize() {
		return this.size;
	}

	public final int getStyle() {
		return this.style;
	}

	@Override
	public final int hashCode() {
		// The codes are added together, so different combinations can give the same hash; equals
		// is not overridden, so two Font objects are equal only when they are the same object.
		return this.style + this.size + this.face;
	}
}
