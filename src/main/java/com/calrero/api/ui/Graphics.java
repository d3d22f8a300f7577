/*
 * A base drawing surface that tracks the current colour and a cumulative translation. Its drawing,
 * clipping, font and reset methods do nothing here, and subclasses such as
 * MIDPDevice.BitmapGraphics supply the real output. drawChar and setRGB route through drawString
 * and setColor, so they take on whatever those overrides do.
 */
package com.calrero.api.ui;

public class Graphics {
	public static final int BASELINE = 64;
	public static final int BOTTOM = 32;
	public static final int DOTTED = 1;
	public static final int HCENTER = 1;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int SOLID = 0;
	public static final int TOP = 16;
	public static final int VCENTER = 2;
	/**
	 * One static buffer serves every instance, so concurrent drawChar calls on any Graphics share
	 * it.
	 */
	private static final StringBuffer charBuffer = new StringBuffer();
	private int color;
	private int translateX = 0;
	private int translateY = 0;

	public final void drawChar(char ch, int x, int y, int anchor) {
		charBuffer.delete(0, charBuffer.length());
		charBuffer.append(ch);
		// The caller's anchor is dropped, and SOLID (0) is passed in its place.
		drawString(charBuffer.toString(), x, y, SOLID);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
	}

	public void setFont(Font font) {
	}

	public void drawImage(Image image, int x, int y, int anchor) {
	}

	public void drawRegion(Image image, int srcX, int srcY, int width,
			int height, int transform, int destX, int destY, int anchor) {
	}

	public void drawString(String str, int x, int y, int anchor) {
	}

	public final int getTranslateX() {
		return this.translateX;
	}

	public final int getTranslateY() {
		return this.translateY;
	}

	public void reset() {
	}

	public void drawRect(int x, int y, int width, int height) {
	}

	public final void setRGB(int r, int g, int b) {
		// Packs the components as 0xRRGGBB: r 255, g 128, b 0 gives 0xFF8000. The components are
		// not range-checked, so a value over 255 spills into the next component.
		setColor(b + (g << 8) + (r << 16));
	}

	public void fillRect(int x, int y, int width, int height) {
	}

	public void setClip(int x, int y, int width, int height) {
	}

	public void setColor(int c) {
		this.color = c;
	}

	public void translate(int translateX, int translateY) {
		// Offsets add up across calls: translate(5, 0) twice gives translateX 10.
		this.translateX += translateX;
		this.translateY += translateY;
	}
}
