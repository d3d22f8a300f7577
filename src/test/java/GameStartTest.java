import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.core.MeteoroidActivity;
import org.meteoroid.core.l;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game as the launcher starts it: the splash comes through the loading transition, keys lead
 * through the story to the main menu, and a save is read back as it was written.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	private MeteoroidActivity activity;
	private GameState game;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(MeteoroidActivity.class).setup().get();
		game = (GameState) l.getShown();
		waitFor(0);
	}

	@Test
	public void keysLeadFromTheSplashThroughTheStoryToTheMainMenu() throws Exception {
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(5);
		assertNotNull(game.cityImages[0]);
		press(KeyEvent.KEYCODE_0);
		waitFor(10);
		assertEquals(0, game.menuMode);
		assertNotNull(game.letterImages[6]);
		// down moves the cursor over the seven entries
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, game.menuChoice);
	}

	@Test
	public void aSaveIsReadBackAsItWasWritten() throws Exception {
		GameState.stageIndex = 2;
		GameState.year = 9;
		GameState.currentRow = 1;
		GameState.slot = 3;
		GameState.heroX = 300;
		game.bagReady = true;
		game.extendedSave = true;
		game.hintCount = 4;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 4; col++) {
				game.cellGrid[row][col] = new Region(row * 4 + col);
				game.cellGrid[row][col].funds = 70000 + row * 4 + col;
				game.cellGrid[row][col].spare = 5 + col;
			}
		}
		game.player = new Player2(0, 32, 96, 1);
		game.player.gold = 123456;
		game.player.items[2] = new CardDeck(7);
		game.player.items[2].count = 3;
		game.enemyCommander = new Player2(1, 128, 32, 3);
		game.enemyCommander.supplies = 4321;
		call("saveState");

		GameState.stageIndex = 0;
		GameState.year = 8;
		GameState.currentRow = 0;
		GameState.slot = 0;
		GameState.heroX = 0;
		game.hintCount = 2;
		game.cellGrid[1][2].funds = 0;
		game.cellGrid[2][3].spare = 0;
		game.player.gold = 0;
		game.player.items[2] = null;
		game.enemyCommander.supplies = 0;
		game.fromShop = true;
		game.extraLoaded = true;
		call("loadSave");

		assertEquals(2, GameState.stageIndex);
		assertEquals(9, GameState.year);
		assertEquals(1, GameState.currentRow);
		assertEquals(3, GameState.slot);
		assertEquals(300, GameState.heroX);
		assertEquals(4, game.hintCount);
		assertTrue(game.extendedSave);
		assertEquals(70006, game.cellGrid[1][2].funds);
		assertEquals(8, game.cellGrid[2][3].spare);
		assertEquals(123456, game.player.gold);
		assertEquals(4321, game.enemyCommander.supplies);
		assertEquals(7, game.player.items[2].type);
		assertEquals(3, game.player.items[2].count);
	}

	private void call(String name) throws Exception {
		Method method = GameState.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(game);
	}

	private void press(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Runs the looper and the game thread until the game shows the screen, or fails after 10 s. */
	private void waitFor(int screen) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (game.screenState != screen) {
			assertTrue("screen " + screen + " not reached, at " + game.screenState, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
