/*
 * Plays a new game under the launcher from the splash screen to the world map, then drives the map
 * through a key helper and a tap helper, both of which go to GameDriver. The test reads and sets
 * GameState fields directly to check the result of each step. Some tests skip the menu keys by
 * writing the dialog state themselves: phase2, eventActive, mode, actionKind and dialogType. Rolls
 * replaces the game's Random, which makes outcomes repeatable. drawn() paints one frame into a
 * recording Graphics so the messages can be matched. Because GameState keeps statics and the game
 * thread outlives each test, setUp resets those statics and tearDown parks the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.calrero.api.ui.Graphics;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.meteoroid.core.MeteoroidActivity;
import org.meteoroid.core.Screens;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The world and city map of a new game under the launcher, played with keys and with taps on the
 * key bar: browsing the lords and their cities, developing a city, the hero actions, ending the
 * turn and attacking a city, with the messages of what the game checks. The tutorial of the first
 * game is left out (the game's screens test plays it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldMapTest {
	private static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER, OK = KeyEvent.KEYCODE_SOFT_LEFT,
			BACK = KeyEvent.KEYCODE_SOFT_RIGHT, UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
			LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
	private ActivityController<MeteoroidActivity> controller;
	private GameState game;
	private Region city;

	@Before
	public void setUp() throws Exception {
		// These statics outlive the previous test's game, so they are reset before the activity
		// starts. Otherwise the new game would start on another row, slot or dialog.
		GameState.animating = false;
		GameState.stageIndex = 0;
		GameState.currentRow = 0;
		GameState.slot = 0;
		GameState.cellRow = 0;
		GameState.dialogOpen = false;
		controller = Robolectric.buildActivity(MeteoroidActivity.class).setup();
		game = (GameState) Screens.getShown();
		// Fire is pressed only after more than 30 intro frames, which keeps the press from landing
		// before the splash takes keys.
		waitUntil("the splash", () -> game.screenState == 0 && game.introFrame > 30);
		press(FIRE);
		waitUntil("the story", () -> game.screenState == 5);
		press(KeyEvent.KEYCODE_0);
		waitUntil("the menu", () -> game.screenState == 10);
		press(FIRE);
		waitUntil("the lords", () -> game.menuMode == 1);
		press(FIRE);
		waitUntil("the world map", () -> game.screenState == 30);
		// Cleared once the map is up, as part of keeping the first-game tutorial out of these
		// tests.
		game.gameStarted = false;
		// The own lord's capital, at row 0, column 0 of cellGrid; most tests act on it.
		city = game.cellGrid[0][0];
	}

	/** The game thread runs on after the test: on the about screen it leaves the shared statics be. */
	@After
	public void tearDown() {
		game.screenState = 90;
	}

	@Test
	public void keysAndTapsBrowseTheLordsAndTheirCitiesWithTheCameraAndTheStats() throws Exception {
		// The target list for the row's layout holds x, y pairs: indices 0 and 1 for the capital,
		// 2 and 3 for the second city.
		int[] camera = game.cameraTargets[GameState.mapLayout[0][0]];
		waitUntil("the camera on the capital", () -> game.map.offsetX == camera[0] && game.map.offsetY == camera[1]);
		// Down moves both the city slot and cellRow to 1. The camera then glides to that city's
		// pair.
		press(DOWN);
		assertEquals(1, GameState.slot);
		assertEquals(1, GameState.cellRow);
		waitUntil("the camera on city 1", () -> game.map.offsetX == camera[2] && game.map.offsetY == camera[3]);
		// right on the key bar: the next lord's row, from its capital
		tap(144, 300);
		// Moving to the next lord sets currentRow to 1 and resets the slot to that lord's capital.
		assertEquals(1, GameState.currentRow);
		assertEquals(0, GameState.slot);
		int[] enemy = game.cameraTargets[GameState.mapLayout[0][1]];
		waitUntil("the camera on the next lord", () -> game.map.offsetX == enemy[0] && game.map.offsetY == enemy[1]);
		assertTrue(drawn().contains(game.cellGrid[1][3].name));
		// A change in this sprite's count shows the map keeps animating on the game thread while
		// no keys come.
		int count = game.buildingSprites[17].count;
		waitUntil("the sprites flicker", () -> game.buildingSprites[17].count != count);
		// back to the own row; fire shows the city's stats
		press(LEFT);
		// Fire on the capital opens the stats panel. Its frame draws a label joined directly to
		// the population value.
		press(FIRE);
		assertTrue(game.eventActive);
		assertTrue(drawn().contains("\u4eba  \u53e3\uff1a" + city.population));
		// A tap at x 210 on the key bar closes the panel.
		tap(210, 300);
		assertFalse(game.eventActive);
		// a touch on fire that Android cancels sends fire once; a later tap off the key bar sends no key
		GameDriver.touch(168, 300, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL);
		// Fire opened the panel once, even though the gesture ended in a cancel.
		assertTrue(game.eventActive);
		press(BACK);
		tap(120, 150);
		// The tap at y 150 lies above the bar. The panel that back closed stays closed, so that
		// tap sent no key.
		assertFalse(game.eventActive);
	}

	@Test
	public void aCityBuildsConscriptsTrainsAndSellsGrain() throws Exception {
		// A type 3 building in slot 5 is not a market, since the market is type 2 in the next
		// test. The grain sale below therefore adds no trade income.
		city.buildings[5] = new Building(game.cardSlots[3], 3, 1, 1, 0);
		// fire, OK: the commands; down: building; right: its first page
		press(FIRE);
		press(OK);
		press(DOWN);
		press(RIGHT);
		press(DOWN);
		assertEquals(1, game.dialogType);
		press(FIRE);
		press(FIRE);
		// The second fire enters aiming at a place. The third builds type 1 in slot 0, which costs
		// 200 from the 2000 the capital starts with.
		assertTrue(game.aiming);
		press(FIRE);
		assertEquals(1, city.buildings[0].type);
		assertEquals(2000 - 200, city.funds);
		assertTrue(drawn().contains(game.buildMessages[0]));
		// The next keys are sent only after the build message has closed.
		waitUntil("the message ends", () -> !GameState.dialogOpen);
		// the military page: conscript with the second hero, 3 entered
		press(RIGHT);
		press(UP);
		// actionKind -65 is the military page. The private visit test below reaches the same
		// value.
		assertEquals(-65, game.actionKind);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		// rolling is the number entry. Each of the three downs raises the entry by one, to the 3
		// shown.
		assertTrue(game.rolling);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertTrue(drawn().contains("\u5f81\u5175\uff1a"));
		press(OK);
		// Integer division runs left to right: 200 / 10 gives 20, times the hero's leadership,
		// over 100. For leadership 80 that is 16 conscripts, taken from the 8000 people.
		int conscripts = 200 / 10 * city.heroes[1].leadership / 100;
		assertEquals(conscripts, city.spare);
		assertEquals(8000 - conscripts, city.population);
		// train the third hero's worth into troops
		press(BACK);
		press(DOWN);
		press(FIRE);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(OK);
		assertEquals(0, city.spare);
		// Training moves every spare conscript into the 50 soldiers already there, leaving spare
		// at 0.
		assertEquals(50 + conscripts, city.soldiers);
		// sell 150 grain with the first hero, free again after some turns
		city.heroes[0].flag = false;
		press(BACK);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		press(LEFT);
		for (int i = 0; i < 5; i++) {
			press(DOWN);
		}
		press(LEFT);
		press(DOWN);
		assertTrue(drawn().contains("\u552e\u7cae:"));
		press(OK);
		// no market, so no trade income on top
		assertEquals(50, city.baseIncome);
		// The sale brings exactly 150 on top of the 1800 left after the build.
		assertEquals(1800 + 150, city.funds);
	}

	@Test
	public void buildingChecksTheMoneyTheOneMarketAndTheTopLevel() throws Exception {
		// These fields put the game straight into the build dialog of the capital, skipping the
		// menu keys.
		game.phase2 = 2;
		game.eventActive = true;
		game.mode = 28;
		game.actionKind = -10;
		game.dialogType = 2;
		city.funds = 300;
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertNull(city.buildings[0]);
		// With 300 in funds nothing is built. The game reports error 1 and draws message 1.
		assertEquals(1, GameState.errorCode);
		assertTrue(drawn().contains(game.buildMessages[1]));
		waitUntil("the message ends", () -> !GameState.dialogOpen);
		city.funds = 40000;
		city.heroes[0].flag = false;
		press(FIRE);
		press(FIRE);
		press(FIRE);
		// With enough money a market (type 2) is built for 400.
		assertEquals(2, city.buildings[0].type);
		assertEquals(40000 - 400, city.funds);
		waitUntil("the message ends", () -> !GameState.dialogOpen);
		// a second market is refused before a hero is asked for
		press(FIRE);
		assertEquals(8, GameState.errorCode);
		// Error 8 comes before the hero list opens, so choosing stays false.
		assertFalse(game.choosing);
		waitUntil("the message ends", () -> !GameState.dialogOpen);
		// the market raised at its place, a hero a time: three levels, then the top
		for (int level = 1; level <= 4; level++) {
			city.heroes[0].flag = false;
			game.choosing = true;
			press(FIRE);
			press(FIRE);
			// Each raise needs a free hero, so the flag is cleared and the list reopened on every
			// pass. Raises one to three report 3; the fourth, at the top level, reports 2 and
			// costs nothing.
			assertEquals(level < 4 ? 3 : 2, GameState.errorCode);
			waitUntil("the message ends", () -> !GameState.dialogOpen);
		}
		assertEquals(3, city.buildings[0].level);
		// The three raises cost 3000, 8000 and 20000, on top of the market's 400.
		assertEquals(40000 - 400 - 3000 - 8000 - 20000, city.funds);
	}

	/** Fire on an empty row of the capital's hero list, or on its last row, leaves the list as it is. */
	@Test
	public void fireOnAnEmptyRowOfAHeroListAndScrollingToItsEndKeepTheList() throws Exception {
		// fire, OK: the commands; right: the page whose entry asks for a hero; fire: its hero list
		press(FIRE);
		press(OK);
		press(RIGHT);
		press(FIRE);
		assertTrue(game.choosing);
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		// Three downs put the cursor on the fourth row, which holds no hero.
		assertNull(city.heroes[3]);
		// the key as the runtime hands it on, so what the game throws reaches the test
		game.onKeyPressed(-5);
		assertTrue(game.choosing);
		// Twenty-five downs overshoot the list. The cursor stops at the last entry, where the
		// screen row plus the scroll offset equals length - 1.
		for (int i = 0; i < 25; i++) {
			press(DOWN);
		}
		assertEquals(city.heroes.length - 1, game.cursorRow + game.cursorOffset);
		game.onKeyPressed(-5);
		press(BACK);
		assertFalse(game.choosing);
	}

	@Test
	public void aPrivateVisitFindsATalentWhoIsPersuadedAndMovedToAnotherCity() throws Exception {
		// The first nextInt gives 90 and all later ones 0. With these rolls the visit finds the
		// talent listed first in bonusTable[0].
		game.random = new Rolls(90, 0);
		game.phase2 = 2;
		game.eventActive = true;
		game.mode = 0;
		game.actionKind = -65;
		press(FIRE);
		assertTrue(drawn().contains(city.heroes[0].name));
		press(FIRE);
		// The talent the visit found waits in carriedItems[0] until he is persuaded.
		Hero talent = game.carriedItems[0];
		assertEquals(game.bonusTable[0][0], talent.index);
		game.animTimer = 240;
		waitUntil("the visit's tale", () -> game.showEndingPanel);
		assertTrue(drawn().contains("\u58eb\uff0c\u53eb:" + talent.name));
		waitUntil("the visit ends", () -> !GameState.animating);
		// persuade him, the second hero speaking
		press(BACK);
		press(DOWN);
		assertEquals(1, game.dialogType);
		press(FIRE);
		assertTrue(drawn().contains(talent.name));
		press(OK);
		press(DOWN);
		press(FIRE);
		assertTrue(game.rolling);
		waitUntil("the persuasion ends", () -> !game.rolling);
		// The persuaded talent fills the capital's fourth hero slot and leaves carriedItems.
		assertSame(talent, city.heroes[3]);
		assertNull(game.carriedItems[0]);
		// the military page: move him to the third city
		press(BACK);
		press(BACK);
		press(DOWN);
		press(RIGHT);
		press(RIGHT);
		assertEquals(-65, game.actionKind);
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		assertEquals(3, game.dialogType);
		press(FIRE);
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		press(FIRE);
		assertTrue(talent.alive);
		press(OK);
		// Choosing the target turns on the home view. Two downs move it to the third city of the
		// own row.
		assertTrue(game.inHomeView);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertSame(talent, game.cellGrid[0][2].heroes[2]);
		// Moving the talent took the capital from four heroes back to three.
		assertEquals(3, city.heroCount);
	}

	@Test
	public void recruitingPaysItsTierAndAMoveAfterwardsStaysWithTheOwnCities() throws Exception {
		game.random = new Rolls(10);
		city.funds = 5000;
		// persuasion page: a hero looks over the next lord's cities and offers 1500
		game.phase2 = 2;
		game.eventActive = true;
		game.mode = 0;
		game.actionKind = -10;
		press(FIRE);
		press(FIRE);
		assertTrue(game.inHomeView);
		// On the persuasion page the hero looks at row 1, the next lord's cities.
		assertEquals(1, game.homeRow);
		press(DOWN);
		press(FIRE);
		assertTrue(drawn().contains("1500"));
		press(DOWN);
		press(OK);
		assertTrue(game.rewardGranted);
		assertSame(game.cellGrid[1][1], game.buildings[0]);
		// Accepting the 1500 offer takes it from the 5000 in funds. buildings[0] then holds the
		// chosen enemy city.
		assertEquals(3500, city.funds);
		assertFalse(game.rolling);
		game.animTimer = 240;
		waitUntil("the answer ends", () -> !GameState.animating);
		// moving a hero now goes to one of the own cities
		press(BACK);
		press(DOWN);
		press(RIGHT);
		press(RIGHT);
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(OK);
		// on the own row, at the column the last pick left
		assertEquals(0, game.homeRow);
		// After the recruit, the move starts on the own row but keeps column 1 from the last pick.
		// Fire therefore moves the hero to cellGrid[0][1].
		assertEquals(1, game.homeCol);
		press(FIRE);
		assertEquals(3, game.cellGrid[0][1].heroCount);
		assertEquals(2, city.heroCount);
	}

	@Test
	public void endingTheTurnHarvestsLetsTheOtherLordsGrowAndBuildAndTurnsTheYear() throws Exception {
		game.random = new Rolls();
		// The last days of month 12, so ending this turn rolls into the first day of a new year.
		GameState.month = 12;
		GameState.day = 22;
		Building farm = new Building(game.cardSlots[0], 0, 1, 1, 0);
		// The farm has its own Random, so its harvest does not depend on the game's rolls either.
		farm.random = new Rolls();
		city.buildings[0] = farm;
		int spare = game.cellGrid[2][3].spare;
		press(BACK);
		assertTrue(game.inGameMenuOpen);
		press(FIRE);
		waitUntil("the harvest", () -> drawn().contains("\u6536\u83b7\u7cae\u98df\uff1a"));
		// The other lords play their turns before the camera unlocks, so this wait allows more
		// time.
		waitUntil(30000, "the turn's end", () -> !game.cameraLocked);
		assertEquals(9, GameState.year);
		assertEquals(1, GameState.month);
		assertEquals(1, GameState.day);
		// the harvest of 300 in, upkeep of twice the 100 troops out; the people grow by 5%
		assertEquals(200 + 300 - 200, city.baseIncome);
		// Five percent of 8000 is 400, giving 8400.
		assertEquals(8400, city.population);
		assertEquals(spare + 30 + 190, game.cellGrid[2][3].spare);
		for (int b = 0; b < 4; b++) {
			// An enemy city ends the turn with building types 0 to 3 in slots 0 to 3.
			assertEquals(b, game.cellGrid[1][2].buildings[b].type);
		}
		assertEquals(0, GameState.currentRow);
	}

	@Test
	public void tapsSendTheChosenHeroesAndShareOfACityIntoTheBoardBattle() throws Exception {
		city.funds = 6000;
		// Taps at x 144, 96 and 30 give right, down and OK. These are the same three keys the
		// attack check test presses, and they open the attack selection on the next lord's second
		// city.
		tap(144, 300);
		tap(96, 300);
		tap(30, 300);
		assertTrue(game.attackSelect);
		// x 168 is fire, which picks the first hero.
		tap(168, 300);
		assertTrue(city.heroes[0].alive);
		tap(30, 300);
		assertTrue(game.shareChooserOpen);
		assertTrue(drawn().contains("\u91d1\u94b1\uff1a6000"));
		tap(96, 300);
		// The tap at 96 moves the share to 1. Below, this sends 3600 of 6000 (60 percent) into the
		// battle and leaves the city 2400.
		assertEquals(1, game.attackShare);
		Hero hero = city.heroes[0];
		tap(30, 300);
		waitUntil("the board", () -> game.screenState == 30 && game.extendedSave);
		assertEquals(3600, game.player.gold);
		assertEquals(2400, city.funds);
		assertSame(hero, game.player.companions[0]);
		assertEquals(1000, game.enemyCommander.gold);
		// The enemy commander starts with 1000 gold, and the target city's funds are emptied into
		// the battle.
		assertEquals(0, game.cellGrid[1][1].funds);
	}

	@Test
	public void aHeroWithNoFreeSlotOnTheKeptSideStaysCountedInItsCity() throws Exception {
		// All four companion slots are filled first, so the chosen hero finds no room on the
		// player's side.
		game.player = new Player2(0, 0, 0, 1);
		for (int s = 0; s < 4; s++) {
			game.player.companions[s] = new Hero(30 + s);
		}
		city.funds = 6000;
		Hero hero = city.heroes[0];
		int count = city.heroCount;
		// Right, down, OK, fire, OK, OK: the same taps as the previous test, ending in the battle.
		for (int[] key : new int[][] { { 144, 300 }, { 96, 300 }, { 30, 300 }, { 168, 300 }, { 30, 300 }, { 30, 300 } }) {
			tap(key[0], key[1]);
		}
		waitUntil("the board", () -> game.screenState == 30 && game.extendedSave);
		assertSame(hero, city.heroes[0]);
		assertEquals(count, city.heroCount);
	}

	@Test
	public void anAttackNeedsMoneyAndTroopsTheSmallCitiesFirstAndACityNotYetTaken() throws Exception {
		press(RIGHT);
		press(DOWN);
		press(OK);
		// Code 4 is the attack refused for lack of money, with no selection opened.
		assertEquals(4, GameState.errorCode);
		assertTrue(drawn().contains(game.buildMessages[4]));
		assertFalse(game.attackSelect);
		waitUntil("the message ends", () -> !GameState.dialogOpen);
		city.funds = 6000;
		press(UP);
		press(OK);
		// With money enough, the city above is refused with code 7, which by the test's name is
		// the small-cities-first rule.
		assertEquals(7, GameState.errorCode);
		waitUntil("the message ends", () -> !GameState.dialogOpen);
		// Row 1, column 1 of the board is marked 1. After that the same city is refused with code
		// 6.
		game.boardCells[1][1] = 1;
		press(DOWN);
		press(OK);
		assertEquals(6, GameState.errorCode);
		assertTrue(drawn().contains(game.buildMessages[6]));
		assertFalse(game.attackSelect);
	}

	/** A Random that gives the listed values, then 0. */
	private static class Rolls extends Random {
		/**
		 * Only the no-argument nextInt is replaced. Random's bounded nextInt calls next rather
		 * than nextInt, so it keeps its own seeded values.
		 */
		private final int[] values;
		private int next;

		Rolls(int... values) {
			this.values = values;
		}

		@Override
		public int nextInt() {
			return next < values.length ? values[next++] : 0;
		}
	}

	/** The strings one frame of the current screen draws. */
	private List<String> drawn() {
		List<String> strings = new ArrayList<>();
		// Only drawString is recorded. The frame is drawn on the test thread, apart from the game
		// thread's painting.
		game.drawScreen(new Graphics() {
			@Override
			public void drawString(String str, int x, int y, int anchor) {
				strings.add(str);
			}
		});
		return strings;
	}

	private void press(int keyCode) {
		GameDriver.press(controller.get(), keyCode);
	}

	/** A touch at x, y of the 240x320 screen (the key bar is at y 280-320). */
	private void tap(int x, int y) {
		GameDriver.tap(x, y);
	}

	private void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		waitUntil(10000, what, condition);
	}

	private void waitUntil(long millis, String what, BooleanSupplier condition) throws InterruptedException {
		// The failure message is built only on timeout, so it reports the screen state at that
		// moment.
		GameDriver.waitUntil(millis, () -> what + " not reached, at screen " + game.screenState, condition);
	}
}
