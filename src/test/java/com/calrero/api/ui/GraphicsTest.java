/*
 * Draws into mutable Images and reads the Android bitmap behind each one to check clipping, colour
 * setting, and where images, image regions and strings land for each anchor. It also checks that
 * bytes which are no image are refused. Native graphics mode makes the bitmap hold real drawn
 * pixels, and an untouched pixel reads as black, which the anchor checks rely on.
 */
package com.calrero.api.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

	@Test
	public void drawsIntoAnImageInsideTheClip() {
		Image image = Image.createMutable(20, 20);
		Graphics g = image.getGraphics();
		g.setRGB(255, 0, 0);
		g.fillRect(0, 0, 20, 20);
		// A 5x5 clip at 5,5 covers pixels 5 to 9. The blue fill reaches 5,5 and 9,9 but leaves 4,4
		// and 10,10 red.
		g.setClip(5, 5, 5, 5);
		g.setColor(0x0000ff);
		g.fillRect(0, 0, 20, 20);
		// A null image is passed with anchor 0 and leaves the pixels checked below as they were.
		g.drawImage(null, 0, 0, 0);
		assertEquals(Color.RED, image.bitmap.getPixel(4, 4));
		assertEquals(Color.BLUE, image.bitmap.getPixel(5, 5));
		assertEquals(Color.BLUE, image.bitmap.getPixel(9, 9));
		assertEquals(Color.RED, image.bitmap.getPixel(10, 10));

		// Each paint starts with the whole image as the clip.
		g = image.getGraphics();
		g.setColor(0x00ff00);
		g.fillRect(0, 0, 20, 20);
		assertEquals(Color.GREEN, image.bitmap.getPixel(19, 0));
	}

	@Test
	public void placesImagesByTheirAnchor() {
		Image dot = Image.createMutable(2, 2);
		Graphics g = dot.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, 2, 2);
		Image image = Image.createMutable(20, 20);
		g = image.getGraphics();
		// The 2x2 dot centred on 10,10 covers 9 and 10 on each axis, leaving 8,8 and 11,11 black.
		g.drawImage(dot, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
		// Bottom right at 20,20 puts the dot on 18 and 19.
		g.drawImage(dot, 20, 20, Graphics.BOTTOM | Graphics.RIGHT);
		// A 1x1 region of the dot drawn bottom left at 0,20 inks only pixel 0,19.
		g.drawRegion(dot, 0, 0, 1, 1, 0, 0, 20, Graphics.BOTTOM | Graphics.LEFT);
		assertEquals(Color.BLACK, image.bitmap.getPixel(8, 8));
		assertEquals(Color.WHITE, image.bitmap.getPixel(9, 9));
		assertEquals(Color.WHITE, image.bitmap.getPixel(10, 10));
		assertEquals(Color.BLACK, image.bitmap.getPixel(11, 11));
		assertEquals(Color.WHITE, image.bitmap.getPixel(18, 18));
		assertEquals(Color.WHITE, image.bitmap.getPixel(19, 19));
		assertEquals(Color.BLACK, image.bitmap.getPixel(17, 17));
		assertEquals(Color.WHITE, image.bitmap.getPixel(0, 19));
		assertEquals(Color.BLACK, image.bitmap.getPixel(1, 19));
	}

	@Test(expected = IllegalArgumentException.class)
	public void bytesThatAreNoImageAreRefused() {
		// Four bytes that form no image format.
		Image.createFromBytes(new byte[] { 1, 2, 3, 4 }, 0, 4);
	}

	@Test
	public void placesStringsByTheirAnchor() {
		// quarters: top left, top right, bottom left, bottom right
		assertEquals("0001", inkByQuarter(0));
		// Anchor 0 acts as top left, so the H lies right of and below the centre point. HCENTER
		// with TOP spans both lower quarters, and the two BOTTOM anchors mirror these cases into
		// the upper quarters.
		assertEquals("0011", inkByQuarter(Graphics.HCENTER | Graphics.TOP));
		assertEquals("0100", inkByQuarter(Graphics.BOTTOM | Graphics.LEFT));
		assertEquals("1000", inkByQuarter(Graphics.BOTTOM | Graphics.RIGHT));
	}

	/** Draws "H" at the centre of a 60x60 image and tells which quarters it inks. */
	private static String inkByQuarter(int anchor) {
		Image image = Image.createMutable(60, 60);
		Graphics g = image.getGraphics();
		g.setColor(0xffffff);
		g.drawString("H", 30, 30, anchor);
		StringBuilder quarters = new StringBuilder();
		for (int quarter = 0; quarter < 4; quarter++) {
			boolean ink = false;
			// quarter / 2 picks the upper or lower half and quarter % 2 the left or right. For
			// example, quarter 3 scans y 30 to 59 and x 30 to 59.
			for (int y = quarter / 2 * 30; y < quarter / 2 * 30 + 30; y++) {
				for (int x = quarter % 2 * 30; x < quarter % 2 * 30 + 30; x++) {
					ink |= image.bitmap.getPixel(x, y) != Color.BLACK;
				}
			}
			quarters.append(ink ? 1 : 0);
		}
		return quarters.toString();
	}
}
