/*
 * Holds one map as two grids of the same size, terrain and flags, read from a map archive entry.
 * It also holds the tileset cut into 16-pixel tiles, and a 176 by 208 off-screen canvas whose
 * Graphics is made once in the constructor. loadMap first drops the previous grids and images. It
 * then reads a width byte and a height byte, all terrain bytes and then all flag bytes, each grid
 * row by row.
 */
import com.calrero.api.ui.Image;
import com.calrero.api.ui.Graphics;
import java.io.DataInputStream;

public final class GameMap
{

  int[][] terrain;
  int[][] flags;
  int width;
  int height;
  int offsetX;
  int offsetY;
  int viewX;
  int viewY;
  Image tileset;
  Image[] tiles;
  int state;
  final int NONE = 0;
  final int UP = 10;
  final int DOWN = 20;
  final int LEFT = 30;
  final int RIGHT = 40;

  int  screenWidth = 176;
  int  screenHeight = 208;
  Image canvas;
  Graphics graphics;

  GameMap()
  {
    
    canvas = Image.createMutable(screenWidth, screenHeight);
    graphics = canvas.getGraphics();
  }

  public final void loadMap(ResourceArchive mapArchive, ResourceArchive imageArchive, int tileCount, int tilesPerRow, int mapIndex, String tilesetName)
  {
    // Because tileset and tiles are set to null here, the null checks further down always pass and
    // both are rebuilt on every load.
    this.height = 0;
    this.width = 0;
    this.terrain = null;
    this.flags = null;
    this.tileset = null;
    this.tiles = null;
    System.gc();
    try
    {
      // The entry name is the map index followed by ".m", so map 3 reads "3.m".
      DataInputStream iis = mapArchive.openStream(new StringBuffer(String.valueOf(mapIndex)).append(".m").toString());
      // readByte is signed, so width and height come out in -128..127, while grid cells are masked
      // with 0xFF to give 0..255.
      this.width = iis.readByte();
      this.height = iis.readByte();

      this.terrain = new int[this.height][this.width];
      this.flags = new int[this.height][this.width];

      for (int y = 0; y < this.height; y++)
      {
        for (int x = 0; x < this.width; x++)
        {
          this.terrain[y][x] = (iis.readByte() & 0xFF);
        }
      }
      for (int y = 0; y < this.height; y++)
      {
        for (int x = 0; x < this.width; x++)
        {
          this.flags[y][x] = (iis.readByte() & 0xFF);
        }
      }
      if (this.tileset == null)
      {
        this.tileset = imageArchive.loadImage(new StringBuffer(String.valueOf(tilesetName)).append(".png").toString());
      }

      if (this.tiles == null)
      {
        this.tiles = new Image[tileCount];

        // cut the tileset into 16x16 tiles, row by row
        for (int j = 0; j < tileCount; j++)
        {
          // Tile j is cut at column j % tilesPerRow and row j / tilesPerRow; with 10 tiles per
          // row, tile 23 starts at x 48, y 32.
          this.tiles[j] = Image.createSubImage(this.tileset, j % tilesPerRow * 16, j / tilesPerRow * 16, 16, 16, 0);
        }
      }
    }
    catch (Exception e)
    {
      // A failure is only printed, and the fields keep whatever was assigned before the error.
      System.out.println("LOAD-map");
    }
  }
}
