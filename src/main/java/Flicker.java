/*
 * Draws one tile-sized animated sprite from a horizontal strip of frames, advancing the animation
 * on its own counter each time draw is called. The constructor stores the tile's map position and
 * size, and draw converts that position to screen space using the map offsets.
 */
import com.calrero.api.ui.Graphics;
import com.calrero.api.ui.Image;

import java.util.Random;

public final class Flicker
{

    Flicker(int x, int y, int width, int height, Image image)
    {
        scale = 100;
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        this.image = image;
        random = new Random();
    }

    public final void draw(Graphics graphics, GameMap gamemap, int variant)
    {
        count++;
        if(count > 60)
        {
            count = 0;
            // Every 61st call picks a new base frame pair: abs of nextInt() % 2 is 0 or 1, so with
            // variant 1 baseFrame becomes 2 or 3.
            baseFrame = Math.abs(random.nextInt() % 2) + variant * 2;
        }
        // On every fifth tick, with odds of about one half, the odd frame of the pair is shown;
        // otherwise the previous frameShift is kept. Between those ticks the even frame is shown,
        // e.g. baseFrame 3 gives column 6, flickering to 7.
        if(count % 5 == 0)
        {
            jitter = Math.abs(random.nextInt() % 4);
            if(jitter < 2)
                frameShift = baseFrame * 2 + 1;
        } else
        {
            frameShift = baseFrame * 2;
        }
        graphics.setClip(x - gamemap.offsetX, y - gamemap.offsetY, width, height);
        // The strip is shifted left by frameShift * width so that only the chosen column falls
        // inside the clip set above; with width 16 and frameShift 7 the strip starts 112 pixels
        // left of the tile.
        graphics.drawImage(image, (x - gamemap.offsetX) - frameShift * width, y - gamemap.offsetY, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    int x;
    int y;
    int width;
    int height;
    int baseFrame;
    int frameShift;
    int count;
    Image image;
    int scale;
    Random random;
    int jitter;
}
