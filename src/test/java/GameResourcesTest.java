/*
 * Checks the game's packaged assets under Robolectric, with a set-up activity and a main-looper
 * handler placed in the holder before each test. One test builds lists of image names for each
 * single-letter archive, mostly through range, and asserts that every name plus ".png" loads with
 * a positive width. The other test loads the world map and twelve board maps into one reused
 * GameMap. It checks tile counts and widths and terrain indexes, and for the boards also where the
 * flagged path tiles lie and how many carry each flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.calrero.api.ui.Image;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.core.ActivityHolder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's resources in the app's assets: every image the game looks up is in its archive and
 * decodes, and the world map and the board maps load with their tilesets and the tiles the board
 * rules walk on.
 */
@RunWith(RobolectricTestRunner.class)
public class GameResourcesTest {

	@Before
	public void setUp() {
		// Every test gets a fresh activity in the holder before any archive or image is opened.
		ActivityHolder.set(Robolectric.buildActivity(Activity.class).setup().get(), new Handler(Looper.getMainLooper()));
	}

	@Test
	public void everyImageTheGameLooksUpIsFound() throws Exception {
		// range is inclusive at both ends, so range("lg", 0, 5) adds the six names lg0 to lg5.
		assertImages('l', range("lg", 0, 5), range("loading", 0, 4), "select", "shop0", "shop1", "flame", "digit",
				"digit1", "icon", "close", "busy");
		assertImages('f', range("flash", 0, 15));
		assertImages('z', "background", range("menu", 0, 6), range("letter", 0, 6), range("menu0", 0, 5));
		assertImages('o', range("officer0_", 0, 11), range("officer1_", 0, 11), range("officer2_", 0, 11), "frame");
		assertImages('b', range("bmap", 0, 11), "smap", range("frame", 1, 4), range("nz0", 1, 5), range("00", 1, 4),
				range("img0", 1, 6), "frame03", "frame04", "ling", "stop");
		assertImages('m', range("r0", 1, 8), range("action", 1, 7), "lcy", "srs", "kpw", "djw", "yy", "fdc", "10", "11",
				"yjs", "dp", "kz", "yh", "zhp", "yz", range("point0", 1, 4), range("frame0", 1, 3));
		assertImages('r', range("01-", 1, 20), range("02-", 1, 20), range("03-", 1, 20));
		List<String> heads = new ArrayList<>();
		// Builds head_0_1 to head_2_17, 51 names; taking out the three reused ones leaves 48.
		for (int side = 0; side < 3; side++) {
			for (String head : range("head_" + side + "_", 1, 17)) {
				// the game reuses head 2, 5 and 12 for these three
				if (!head.equals("head_0_8") && !head.equals("head_1_6") && !head.equals("head_2_13")) {
					heads.add(head);
				}
			}
		}
		// toArray yields plain Strings, which assertImages treats as single names.
		assertImages('p', heads.toArray());
		assertImages('w', "background0", "background1", range("letter", 0, 3), "0", "1");
		for (String name : new String[] { "/shouping.png", "/way.png", "/help.png", "/keyMap.png", "/logo0.png" }) {
			assertTrue(name, Image.load(name).getWidth() > 0);
		}
		// /way.png is cut into ten frames
		assertEquals(0, Image.load("/way.png").getWidth() % 10);
	}

	@Test
	public void mapsLoadWithTheirTilesetsAndBoardTiles() {
		GameMap map = new GameMap();
		ResourceArchive world = new ResourceArchive('b', 30);
		// The world map is loaded with 98 as its third argument, and assertTiles then expects
		// exactly that many tiles.
		map.loadMap(world, world, 98, 14, 1, "map1");
		assertTiles(map, 98);

		ResourceArchive boards = new ResourceArchive('m', 30);
		for (int k = 0; k < 12; k++) {
			// Every fourth board is a hero map: k 0, 4 and 8 load hero0 to hero2, and the others
			// load map plus k/4, so k 5 loads map1.
			map.loadMap(boards, boards, 16, 8, k, (k % 4 == 0 ? "hero" : "map") + k / 4);
			assertTiles(map, 16);
			// The flags index this array directly, so every flag must be below 256, or the count
			// throws before any assertion is reached.
			int[] count = new int[256];
			for (int y = 0; y < map.height; y++) {
				for (int x = 0; x < map.width; x++) {
					int flag = map.flags[y][x];
					count[flag]++;
					if (flag == 0) {
						continue;
					}
					// pieces never stand on the outer ring, and every path tile leads on
					assertTrue(k + ": edge " + x + "," + y, x > 0 && y > 0 && x < map.width - 1 && y < map.height - 1);
					// The outer-ring check above has already passed, so these four neighbour
					// indexes stay inside the grid.
					int exits = (map.flags[y - 1][x] != 0 ? 1 : 0) + (map.flags[y + 1][x] != 0 ? 1 : 0)
							+ (map.flags[y][x - 1] != 0 ? 1 : 0) + (map.flags[y][x + 1] != 0 ? 1 : 0);
					assertTrue(k + ": dead end " + x + "," + y, exits >= 2);
				}
			}
			// one tile per public building (3..8) and per lot (9..31), crossroads, events and duels
			for (int flag = 3; flag <= 31; flag++) {
				assertEquals(k + ": flag " + flag, 1, count[flag]);
			}
			// Flag 2 must appear exactly twice, and flags 40 and 41 at least once each.
			assertEquals(2, count[2]);
			assertTrue(count[40] > 0 && count[41] > 0);
		}
	}

	/**
	 * Every tile must be 16 wide, and terrain values may equal tileCount, so the allowed range is
	 * up to tileCount rather than tileCount minus one.
	 */
	private static void assertTiles(GameMap map, int tileCount) {
		assertTrue(map.width > 0 && map.height > 0);
		assertEquals(tileCount, map.tiles.length);
		for (Image tile : map.tiles) {
			assertEquals(16, tile.getWidth());
		}
		for (int[] row : map.terrain) {
			for (int tile : row) {
				assertTrue(tile <= tileCount);
			}
		}
	}

	/**
	 * Flattens the mixed arguments, single names and arrays from range, so that each image is
	 * checked and reported as archive/name; any other element type fails the String cast.
	 */
	private static void assertImages(char archive, Object... names) {
		ResourceArchive resources = new ResourceArchive(archive, 30);
		for (Object name : names) {
			for (String one : name instanceof String[] ? (String[]) name : new String[] { (String) name }) {
				Image image = resources.loadImage(one + ".png");
				assertNotNull(archive + "/" + one, image);
				assertTrue(archive + "/" + one, image.getWidth() > 0);
			}
		}
	}

	/**
	 * Inclusive bounds: range("frame", 1, 4) gives frame1 to frame4. A to one below from gives an
	 * empty array, and anything lower throws on the negative size.
	 */
	private static String[] range(String prefix, int from, int to) {
		String[] names = new String[to - from + 1];
		for (int i = from; i <= to; i++) {
			names[i - from] = prefix + i;
		}
		return names;
	}
}
