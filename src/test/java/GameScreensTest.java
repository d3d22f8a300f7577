/*
 * Drives the launcher activity end to end. Each test starts a fresh activity, waits for the
 * splash, then presses keys and taps through GameDriver and polls screenState until the expected
 * screen appears. The GameState is taken from Screens after setup. Several of its statics are
 * reset before each start, because they outlive an activity. Every created MediaPlayer is kept, so
 * music checks can inspect the newest one. drawn() repaints one frame onto a recording Graphics to
 * read what is on screen, and private fields and methods are reached through reflection for the
 * save and load round trips.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import com.calrero.api.ui.Graphics;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.core.MeteoroidActivity;
import org.meteoroid.core.Screens;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The game's screens as a user meets them under the launcher: splash, story, main menu, a new
 * game and its tutorial, saving and continuing, the in-game menu, music, help, about, the
 * character gallery, the link, exit and the pause overlay, with keys and with taps. The menus
 * move as they are painted, and bitmaps drawn partly off the screen need the native canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameScreensTest {
	/**
	 * Replaced by start(), so after a restart every press goes to the new activity.
	 */
	private ActivityController<MeteoroidActivity> controller;
	private GameState game;
	/**
	 * Filled in creation order; the last entry is always the tune that is playing or was last
	 * released.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * Refilled on each drawn() call with the x of every string except the first.
	 */
	private final List<Integer> lastX = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Robolectric's MediaPlayer plays only sources it is told the length of; an hour, since its
		// looping player posts each end twice and a short looping tune floods the main looper
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// Records players as Robolectric creates them, since the game keeps only its current
		// player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// statics that games of earlier tests may have left
		GameState.animating = false;
		GameState.stageIndex = 0;
		GameState.currentRow = 0;
		GameState.dialogOpen = false;
		// Runs after the statics are reset, so the new game reads the cleared values.
		start();
	}

	@Test
	public void keysLeadFromTheSplashThroughTheStoryToTheMainMenu() throws Exception {
		// Fire leaves the splash for screen 5, where the city images load; key 0 then skips the
		// story to the menu at 10.
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(5);
		assertNotNull(game.cityImages[0]);
		press(KeyEvent.KEYCODE_0);
		waitFor(10);
		assertEquals(0, game.menuMode);
		assertNotNull(game.letterImages[6]);
		// down and up move the cursor over the seven entries, wrapping at the ends
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, game.menuChoice);
		// Starting from 1, the first up goes to 0 and the second wraps to 6.
		press(KeyEvent.KEYCODE_DPAD_UP);
		press(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(6, game.menuChoice);
	}

	@Test
	public void tapsLeadToTheMenuWhereContinueNeedsASaveAndTheGallerySaysThereIsNone() throws Exception {
		// Centre taps step from the splash to screen 5 and from the story to the menu at 10.
		tap(120, 160);
		waitFor(5);
		tap(120, 160);
		waitFor(10);
		// a tap selects a row; once it has slid out a second tap opens it: continue, without a save
		tap(120, 36 + 30);
		assertEquals(1, game.menuChoice);
		waitUntil("row slid out", () -> game.itemValues[1] > 130);
		tap(120, 36 + 30);
		// Continue without a save leaves the menu showing; the sleep gives the game thread time to
		// react before the check.
		Thread.sleep(300);
		assertEquals(10, game.screenState);
		tap(120, 72 + 30);
		waitUntil("row slid out", () -> game.itemValues[2] > 130);
		tap(120, 72 + 30);
		// The third row leads to screen 110, whose frame must draw the no-save message.
		waitFor(110);
		assertTrue(drawn().contains("没有存档"));
		// the bottom-right corner is the right soft key: back to the menu
		tap(230, 310);
		waitFor(10);
	}

	@Test
	public void aNewGameOpensTheChosenLordsWorldMapWithTheTutorial() throws Exception {
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(5);
		// the story, watched to its end (from its last part), goes on to the menu
		game.scrollPhase = 4;
		waitFor(10);
		// Lord 1 becomes stageIndex, and the first cell takes that lord's first castle id.
		newGame(1);
		assertEquals(1, GameState.stageIndex);
		assertFalse(game.extendedSave);
		assertEquals(game.castleTable[1][0], game.cellGrid[0][0].id);
		// the tutorial of the first game: phase 0 and its words, the arrow; fire goes on once read
		assertTrue(game.gameStarted);
		assertEquals(0, game.phase);
		assertTrue(drawn().contains(game.stageLabels[0][0]));
		// wayImage is private, so it is read through reflection; fire only moves phase 0 on once
		// scriptAdvance is set.
		waitUntil("the arrow", () -> field("wayImage") != null && game.scriptAdvance);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, game.phase);
		assertTrue(drawn().contains(game.stageLabels[1][0]));
	}

	@Test
	public void aSaveFromTheGameOutlivesARestartAndContinueResumesIt() throws Exception {
		toMenu();
		newGame(2);
		game.gameStarted = false;
		// Values the restarted game must get back from storage.
		GameState.year = 11;
		game.cellGrid[0][1].funds = 4321;
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(game.inGameMenuOpen);
		// Three downs reach the save item of the in-game menu.
		for (int i = 0; i < 3; i++) {
			press(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		// a store that can't be written: no saved message
		File store = new File(controller.get().getFilesDir(), "rms_temp");
		// Replacing the store with a directory of the same name makes the write fail.
		assertTrue(store.delete() && new File(store, "x").mkdirs());
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(GameState.dialogOpen);
		// With the blocking directory gone, the same item writes the save and opens the message
		// with errorCode 5.
		assertTrue(new File(store, "x").delete() && store.delete());
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(5, GameState.errorCode);
		assertTrue(GameState.dialogOpen);
		waitUntil("the message read", () -> !GameState.dialogOpen);

		// stageIndex and year are reset before the restart, so the values seen afterwards can only
		// come from the store.
		controller.pause().stop().destroy();
		GameState.stageIndex = 0;
		GameState.year = 8;
		start();
		toMenu();
		assertTrue(game.bagReady);
		assertEquals(2, GameState.stageIndex);
		// Down to entry 1, continue, which loads the save.
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(30);
		assertFalse(game.gameStarted);
		assertEquals(11, GameState.year);
		assertEquals(4321, game.cellGrid[0][1].funds);
		// Cell [0][1] holds the second castle of lord 2, the lord the save was made with.
		assertEquals(game.castleTable[2][1], game.cellGrid[0][1].id);
		// the in-game menu's load reads it back again; its first item ends the turn
		GameState.year = 3;
		press(KeyEvent.KEYCODE_BACK);
		choose(4);
		waitFor(30);
		assertEquals(11, GameState.year);
		press(KeyEvent.KEYCODE_BACK);
		choose(0);
		assertFalse(game.inGameMenuOpen);
		// Ending the turn locks the camera until the turn has played out.
		assertTrue(game.cameraLocked);
		waitUntil("the turn's end", () -> !game.cameraLocked);
	}

	@Test
	public void byTapsANewGameStartsAndTheInGameMenuGivesHelpMusicAndTheTitle() throws Exception {
		toMenu();
		// a new game by taps: the first row, then the third lord's row, each opened by a second tap
		tap(120, 28);
		waitUntil("row slid out", () -> game.itemValues[0] > 130);
		tap(120, 28);
		waitUntil("the lords", () -> game.menuMode == 1);
		// y 250 falls on the third lord's row, and this first tap already selects it.
		tap(120, 250);
		assertEquals(2, GameState.stageIndex);
		waitUntil("panel open", () -> game.itemValues[2] > 180);
		tap(120, 250);
		waitFor(30);
		assertEquals(game.castleTable[2][0], game.cellGrid[0][0].id);
		game.gameStarted = false;
		// the bottom bar: right soft key at the right end, down at x 84-108, fire at x 156-180
		tap(220, 300);
		assertTrue(game.inGameMenuOpen);
		// One down and fire opens item 1, the help list.
		tap(90, 300);
		tap(160, 300);
		assertTrue(game.helpListOpen);
		assertTrue(drawn().contains(game.menuLabels[0][0]));
		tap(220, 300);
		assertFalse(game.helpListOpen);
		assertFalse(game.inGameMenuOpen);
		// music from the game: the right half turns it up, back applies it
		tap(220, 300);
		// Two downs reach item 2, the music screen, 85.
		tap(90, 300);
		tap(90, 300);
		tap(160, 300);
		assertEquals(85, game.screenState);
		// The tap raises the volume from 2 to 3, which the player gets as 0.6.
		tap(200, 160);
		assertEquals(3, game.musicVolume);
		// The right soft key applies the volume and returns to the game screen, 30.
		tap(230, 310);
		assertEquals(30, game.screenState);
		assertPlaying(0.6f);
		// the menu is still open: back closes it; item 5 quits to the title
		assertTrue(game.inGameMenuOpen);
		tap(220, 300);
		assertFalse(game.inGameMenuOpen);
		tap(220, 300);
		// Five downs from item 0 reach item 5; quitting to the title clears the player.
		for (int i = 0; i < 5; i++) {
			tap(90, 300);
		}
		tap(160, 300);
		waitFor(10);
		assertNull(game.player);
	}

	@Test
	public void musicIsTurnedUpAndOffFromTheMenu() throws Exception {
		toMenu();
		// Entry 3 of the main menu is music, screen 80.
		choose(3);
		assertEquals(80, game.screenState);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(10, game.screenState);
		assertPlaying(0.6f);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// Four lefts from 3 stop at 0; back at 0 releases the player and ends the last one
		// Robolectric made.
		for (int i = 0; i < 4; i++) {
			press(KeyEvent.KEYCODE_DPAD_LEFT);
		}
		assertEquals(0, game.musicVolume);
		press(KeyEvent.KEYCODE_BACK);
		assertNull(game.music.player);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
	}

	@Test
	public void helpScrollsItsListAndGoesBack() throws Exception {
		toMenu();
		choose(4);
		assertEquals(-1, game.screenState);
		assertTrue(drawn().contains(game.menuLabels[0][0]));
		// One down moves listScroll by 16.
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(16, game.listScroll);
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(10, game.screenState);
	}

	@Test
	public void aboutWrapsItsTextInsideTheScreen() throws Exception {
		toMenu();
		choose(5);
		assertEquals(90, game.screenState);
		List<String> shown = drawn();
		// The first drawn string is left out; the rest, joined, must equal footerText without its
		// line breaks, so wrapping loses no characters.
		String text = String.join("", shown.subList(1, shown.size()));
		assertEquals(((String) field("footerText")).replace("\n", ""), text);
		// wrapped to 200 px from x 20
		assertTrue(lastX.stream().allMatch(x -> x >= 20 && x < 220));
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(10, game.screenState);
	}

	@Test
	public void theGalleryListsTheLordsHeroesAndTypesOutABiography() throws Exception {
		toMenu();
		// The gallery is opened with bagReady set, and with stageIndex 1 it must list
		// heroNames[1].
		game.bagReady = true;
		GameState.stageIndex = 1;
		choose(2);
		waitFor(110);
		assertTrue(drawn().containsAll(List.of(game.heroNames[1])));
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertNotNull(game.cityFrames[1]);
		String bio = game.heroBiographies[1][1];
		// While typing, fewer strings than characters are drawn; when done, every character plus
		// one more string, so bio.length() + 1.
		int typed = drawn().size();
		assertTrue(typed < bio.length());
		waitUntil("the biography typed out", () -> game.textCharIndex == bio.length());
		assertEquals(bio.length() + 1, drawn().size());
		// opened again, it is typed out again
		press(KeyEvent.KEYCODE_BACK);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(drawn().size() < bio.length());
		press(KeyEvent.KEYCODE_BACK);
		press(KeyEvent.KEYCODE_BACK);
		waitFor(10);
	}

	@Test
	public void theLinkScreenOpensItsAddressAndGoesBack() throws Exception {
		toMenu();
		// no entry leads here: screen 100 is shown as the code leaves it
		game.screenState = 100;
		// The bottom-left tap starts an ACTION_VIEW intent for the screen's address.
		tap(10, 310);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://portal.example", intent.getDataString());
		tap(230, 310);
		assertEquals(10, game.screenState);
	}

	@Test
	public void exitEndsTheActivity() throws Exception {
		toMenu();
		// Entry 6 is exit, which finishes the activity at once.
		choose(6);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void afterAPauseATapClearsTheOverlay() throws Exception {
		toMenu();
		assertFalse(drawn().contains("点击继续"));
		// After pause and resume the frame draws only the overlay; the tap clears it and leaves
		// the cursor at 0.
		controller.pause().resume();
		assertEquals(List.of("点击继续"), drawn());
		tap(120, 160);
		assertFalse(drawn().contains("点击继续"));
		assertEquals(0, game.menuChoice);
	}

	@Test
	public void aSaveIsReadBackAsItWasWritten() throws Exception {
		// Every saved value is set to something distinct, written, overwritten with other values,
		// then read back.
		GameState.stageIndex = 2;
		GameState.year = 9;
		GameState.currentRow = 1;
		GameState.slot = 3;
		GameState.heroX = 300;
		game.bagReady = true;
		game.extendedSave = true;
		game.musicVolume = 4;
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
		game.musicVolume = 2;
		game.cellGrid[1][2].funds = 0;
		game.cellGrid[2][3].spare = 0;
		game.player.gold = 0;
		game.player.items[2] = null;
		game.enemyCommander.supplies = 0;
		// loadSave runs with both of these flags set.
		game.restoringSave = true;
		game.extraLoaded = true;
		call("loadSave");

		assertEquals(2, GameState.stageIndex);
		assertEquals(9, GameState.year);
		assertEquals(1, GameState.currentRow);
		assertEquals(3, GameState.slot);
		assertEquals(300, GameState.heroX);
		assertEquals(4, game.musicVolume);
		assertTrue(game.extendedSave);
		// Cell [1][2] is index 6, so funds 70006; cell [2][3] has spare 5 + 3 = 8.
		assertEquals(70006, game.cellGrid[1][2].funds);
		assertEquals(8, game.cellGrid[2][3].spare);
		assertEquals(123456, game.player.gold);
		assertEquals(4321, game.enemyCommander.supplies);
		assertEquals(7, game.player.items[2].type);
		assertEquals(3, game.player.items[2].count);
		// a save from the world map, read back in a battle, leaves the battle's sides as they are
		game.extendedSave = false;
		call("saveState");
		game.extendedSave = true;
		// extendedSave reads back as false from this save, while the player's gold keeps its
		// value.
		call("loadSave");
		assertFalse(game.extendedSave);
		assertEquals(123456, game.player.gold);
	}

	/** Starts the launcher as Android does and waits for the splash. */
	private void start() throws Exception {
		// setup takes the activity through create, start and resume; the screen shown afterwards
		// must be the GameState.
		controller = Robolectric.buildActivity(MeteoroidActivity.class).setup();
		game = (GameState) Screens.getShown();
		waitFor(0);
		waitUntil("the splash", () -> game.introFrame > 30);
	}

	private void toMenu() throws Exception {
		// The same path as the first test: fire to screen 5, then key 0 to the menu at 10.
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(5);
		press(KeyEvent.KEYCODE_0);
		waitFor(10);
	}

	/** From the menu: new game, then the lord (down moves over the three), confirmed. */
	private void newGame(int lord) throws Exception {
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// Down presses only count once the lords list is showing, so the wait comes first.
		waitUntil("the lords", () -> game.menuMode == 1);
		for (int i = 0; i < lord; i++) {
			press(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(30);
	}

	/** Moves the menu cursor down to an entry and opens it. */
	private void choose(int entry) throws InterruptedException {
		for (int i = 0; i < entry; i++) {
			press(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		press(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	private void assertPlaying(float volume) {
		assertNotNull(game.music.player);
		// The newest player is the tune started last.
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertEquals(volume, shadowOf(player).getLeftVolume(), 0.001f);
	}

	/** The strings one frame of the current screen draws (their x in lastX, past the first). */
	private List<String> drawn() {
		List<String> strings = new ArrayList<>();
		lastX.clear();
		// Only drawString is overridden, so the recording sees text and nothing else.
		game.drawScreen(new Graphics() {
			@Override
			public void drawString(String str, int x, int y, int anchor) {
				// The first string's x is skipped, so lastX lines up with strings from index 1 on.
				if (!strings.isEmpty()) {
					lastX.add(x);
				}
				strings.add(str);
			}
		});
		return strings;
	}

	private Object field(String name) {
		try {
			java.lang.reflect.Field field = GameState.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(game);
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test as an AssertionError.
			throw new AssertionError(e);
		}
	}

	private void call(String name) throws Exception {
		Method method = GameState.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(game);
	}

	private void press(int keyCode) {
		GameDriver.press(controller.get(), keyCode);
	}

	/** A tap once a frame is up. */
	private void tap(int x, int y) throws InterruptedException {
		// The pause lets a frame be painted before the tap, since some screens take taps only
		// after drawing.
		Thread.sleep(200);
		GameDriver.tap(x, y);
	}

	private void waitFor(int screen) throws InterruptedException {
		waitUntil("screen " + screen, () -> game.screenState == screen);
	}

	private void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// Allows 10 s; the failure message names the screen that was reached instead.
		GameDriver.waitUntil(10000, () -> what + " not reached, at screen " + game.screenState, condition);
	}
}
