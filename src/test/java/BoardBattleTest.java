/*
 * Drives the game through the real launcher and asserts on the fields of its GameState screen.
 * setUp puts each test on the board at the start of an attack. Each test then fixes the dice,
 * places the piece with placeAt and moves on with key presses, taps and waitUntil polling. Game
 * state is static and survives between tests, so tearDown parks the old game, and setUp resets
 * animation and game state before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.lang.reflect.Method;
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
import org.robolectric.annotation.GraphicsMode;

/**
 * The board battle under the launcher: a new game on the first lord attacks the second lord's
 * city 1 (board map 5) with the capital's first hero, and the battle is played with keys and
 * taps. The dice is set to the wanted roll where a test needs a given tile; the start is row 6,
 * column 2, facing down: three steps down is lot 10, the crossroads is row 12. The dice, the
 * messages and the duel run in the game's paint, whose bitmaps partly off the screen need the
 * native canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardBattleTest {
	private MeteoroidActivity activity;
	private GameState game;

	@Before
	public void setUp() throws Exception {
		// setup() runs onCreate, which starts the MIDlet; the screen it shows is the GameState
		// these tests read.
		activity = Robolectric.buildActivity(MeteoroidActivity.class).setup().get();
		// The cast assumes the MIDlet's first shown screen is a GameState.
		game = (GameState) Screens.getShown();
		waitUntil(() -> game.screenState == 0);
		// an earlier test's game may have left a construction animation running
		GameState.animating = false;
		// a new game on the first lord, on the world map
		call("resetGameState");
		GameState.stageIndex = 0;
		game.gameStarted = false;
		// Screen 20 is made to pass on to nextState 30, the world map, which the wait below
		// confirms.
		game.screenState = 20;
		game.nextState = 30;
		waitUntil(() -> game.screenState == 30);
		attack();
	}

	/**
	 * An earlier test's game runs on in this process: it is sent to a screen that moves nothing,
	 * and without its sides it settles no battle that the next test's game flags.
	 */
	@After
	public void tearDown() throws Exception {
		game.extendedSave = false;
		game.screenState = 90;
		game.player = null;
		game.enemyCommander = null;
	}

	/** The share dialog of an attack from the capital is open; the left soft key commits it. */
	private void attack() throws InterruptedException {
		GameState.currentRow = 1;
		GameState.slot = 1;
		GameState.cellRow = 0;
		// The capital cell gets funds of 20000 before the attack is committed.
		game.cellGrid[0][0].funds = 20000;
		for (Hero hero : game.cellGrid[0][0].heroes) {
			// Only the first non-null hero is marked alive, the one the attack takes.
			if (hero != null) {
				hero.alive = true;
				break;
			}
		}
		game.shareChooserOpen = true;
		press(KeyEvent.KEYCODE_SOFT_LEFT);
		// extendedSave being true together with screen 30 is the sign, also used in the timeout
		// text, that the board is up.
		waitUntil(() -> game.screenState == 30 && game.extendedSave);
	}

	@Test
	public void aTurnRollsTheDiceWalksTheStepsAndPassesToTheOtherSide() throws Exception {
		// the action menu: down and up move its cursor
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, game.cursorRow2);
		press(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(0, game.cursorRow2);
		// From row 10, facing down, a roll of 4 goes two steps to the crossroads at row 12,
		// leaving 2. Pressing right then walks those two steps to column 4.
		placeAt(10, 2, 1);
		int day = GameState.day;
		GameState.fixedDiceRoll = 4;
		// This tap starts the roll: turnPhase is 1 right after it.
		tap(168, 300);
		assertEquals(1, GameState.turnPhase);
		// two steps down to the crossroads, where the piece waits for a direction
		waitUntil(() -> GameState.interactPending);
		assertEquals(2, GameState.stepsLeft);
		assertEquals(12, game.player.tileRow);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		waitUntil(() -> GameState.enemyTurn);
		// (no card event of the other side this time)
		game.player.eventRoll = 0;
		assertEquals(12, game.player.tileRow);
		assertEquals(4, game.player.tileCol);
		// the other side rolls, walks along the top row and hands the turn back
		waitUntil(() -> !GameState.enemyTurn && !GameState.actionBusy);
		// The message reports the other side's tile if it stopped too early.
		assertTrue("at " + game.enemyCommander.tileRow + "," + game.enemyCommander.tileCol, game.enemyCommander.tileCol > 8);
		// A full round, both sides having moved, changes the day.
		assertNotEquals(day, GameState.day);
	}

	@Test
	public void landingOnTheOtherSidesHousePaysItsRentAndAnEventShowsItsMessage() throws Exception {
		// x 32 and y 160 are column 2, row 10 in 16-pixel tiles. The last argument, 1, gives the
		// house to the other side, and landing on it costs 150 in rent.
		GameState.fortresses[1] = new Building(game.bagItems[0], 0, 32, 160, 1);
		int gold = game.player.gold;
		int enemyGold = game.enemyCommander.gold;
		// A roll of 3 from the start lands on that house.
		rollTo(3, () -> GameState.showMessage);
		assertEquals(6, GameState.messageId);
		assertEquals(gold - 150, game.player.gold);
		assertEquals(enemyGold + 150, game.enemyCommander.gold);
		waitUntil(() -> GameState.enemyTurn);
		waitUntil(() -> !GameState.enemyTurn && !GameState.actionBusy);
		// the event tile above the row-14 path: a fine, a warp or a reward, each with its message
		placeAt(14, 2, 0);
		gold = game.player.gold;
		rollTo(1, () -> GameState.showMessage);
		// The gold is checked only for the fine (18) and the reward (21); the other two messages
		// leave it unchecked.
		assertTrue(GameState.messageId >= 18 && GameState.messageId <= 21);
		if (GameState.messageId == 18) {
			assertEquals(gold - GameState.tempCounter, game.player.gold);
		} else if (GameState.messageId == 21) {
			assertEquals(gold + GameState.tempCounter, game.player.gold);
		}
	}

	/** The warp leaves the piece at its new place with its message, not judged again there. */
	@Test
	public void theWarpEventMovesThePieceAndEndsItsWalk() throws Exception {
		placeAt(14, 2, 0);
		// The stubbed nextInt() always returns 1, which makes the event the warp, message 19.
		game.player.random = new Random() {
			@Override
			public int nextInt() {
				return 1;
			}
		};
		rollTo(1, () -> GameState.showMessage && GameState.messageId == 19);
		assertFalse(game.player.canMove);
	}

	@Test
	public void theDuelTilePitsTheChosenGeneralAgainstOneOfTheOtherSideAndEndsTheTurn() throws Exception {
		// Facing right at row 12, column 9, a roll of 1 reaches the duel tile.
		placeAt(12, 9, 3);
		game.player.companions[0] = new Hero(0);
		game.enemyCommander.companions[0] = new Hero(5);
		game.enemyCommander.companions[1] = new Hero(5);
		// The wait is for the report together with the general chooser being open; the centre key
		// confirms the choice.
		rollTo(1, () -> GameState.reportDone && GameState.generalSelected);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(GameState.generalSelected);
		waitUntil(() -> !GameState.reportDone);
		assertTrue(GameState.enemyTurn);
		// both generals used their skill (3 SP each) on the other side
		assertEquals(7, game.player.companions[0].SP);
		assertEquals(17, game.enemyCommander.companions[0].SP + game.enemyCommander.companions[1].SP);
	}

	@Test
	public void anEmptyLotIsBuiltOnAndTheResearchInstituteAsksBeforeItGivesItsCard() throws Exception {
		int gold = game.player.gold;
		// The lot three steps down from the start is empty.
		rollTo(3, () -> game.player.wantsExit);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.pendingUse);
		// the building menu: down picks the pawnshop
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// Type 1 owned by 0, paid at buildingPrices[0][1].
		assertEquals(1, GameState.fortresses[1].type);
		assertEquals(0, GameState.fortresses[1].owner);
		assertEquals(gold - game.buildingPrices[0][1], game.player.gold);
		waitUntil(() -> GameState.showMessage && GameState.messageId == 0);
		waitUntil(() -> GameState.enemyTurn);
		waitUntil(() -> !GameState.enemyTurn && !GameState.actionBusy);

		// the player's own research institute: yes brings its card and the raise prompt
		GameState.fortresses[1] = new Building(game.bagItems[0], 0, 32, 160, 0);
		placeAt(6, 2, 1);
		rollTo(3, () -> GameState.autoRun);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitUntil(() -> game.player.wantsExit);
		// The card it gives is type 20, the card the rebuild test below uses.
		assertEquals(20, game.player.items[0].type);
		// without the money the raise is refused with its message, which ends the turn
		game.player.gold = 100;
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(16, GameState.messageId);
		assertEquals(0, GameState.fortresses[1].level);
		waitUntil(() -> GameState.enemyTurn);
	}

	@Test
	public void theResearchInstitutesNoAndTheRebuildCard() throws Exception {
		// Raises the yes-or-no prompt directly; right then centre answers no, which ends the turn.
		GameState.autoRun = true;
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(GameState.autoRun);
		assertTrue(GameState.enemyTurn);
		waitUntil(() -> !GameState.enemyTurn && !GameState.actionBusy);

		// the rebuild card on the player's own house turns it into another type
		GameState.fortresses[1] = new Building(game.bagItems[0], 0, 32, 160, 0);
		placeAt(9, 2, 1);
		// Two down presses in the type menu choose type 2, paid at buildingPrices[0][2].
		game.player.items[0] = new CardDeck(20);
		int gold = game.player.gold;
		openBag();
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitUntil(() -> game.endTurnRequested);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(2, GameState.fortresses[1].type);
		assertNull(game.player.items[0]);
		assertEquals(gold - game.buildingPrices[0][2], game.player.gold);
	}

	@Test
	public void theCardHouseSellsACardForItsPriceOrSaysThereIsNotEnoughMoney() throws Exception {
		// Column 17 scrolls the map; a roll of 1 facing up reaches the card house, which opens the
		// bag with baseOffset 8.
		placeAt(4, 17, 0);
		rollTo(1, () -> GameState.bagOpen);
		assertEquals(8, GameState.baseOffset);
		int gold = game.player.gold;
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// buyResult 1 is a sale, 2 is too little gold: the second try leaves the count at 1 and
		// the gold at 100.
		assertEquals(1, game.buyResult);
		assertEquals(8, game.player.items[0].type);
		assertEquals(gold - game.cardPrices[8], game.player.gold);
		game.player.gold = 100;
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(2, game.buyResult);
		assertEquals(1, game.player.items[0].count);
		assertEquals(100, game.player.gold);
		// leaving the shop says goodbye and ends the turn
		press(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertFalse(GameState.bagOpen);
		assertEquals(4, GameState.messageId);
		waitUntil(() -> GameState.enemyTurn);
	}

	@Test
	public void aCardFromTheBagTakesEffectAndTheOtherSidesCardsToo() throws Exception {
		// the cheat card: its popup, then up and down choose the steps and fire rolls them
		game.player.items[0] = new CardDeck(4);
		openBag();
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// Using the card sets actionStep to 5. The wait lets its popup pass while the turn stays
		// with the player.
		assertEquals(5, game.actionStep);
		waitUntil(() -> GameState.armedFlag);
		assertFalse(GameState.enemyTurn);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		// The steps start at 1, and each down press adds one, so two presses give 3.
		assertEquals(3, GameState.fixedDiceRoll);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertNull(game.player.items[0]);
		waitUntil(() -> game.player.wantsExit);
		// Row 6 plus 3 steps is row 9.
		assertEquals(9, game.player.tileRow);
		// the other side's money-sharing card evens out both purses
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitUntil(() -> GameState.enemyTurn);
		// Forces the other side's card event 2 on its next check; the wait ends once eventRoll has
		// been used up.
		game.player.eventId = 2;
		game.player.eventRoll = 15;
		int total = game.player.gold + game.enemyCommander.gold;
		waitUntil(() -> game.player.eventRoll == 0);
		// Both purses end at half the total: 3000 and 1000 would leave 2000 each.
		assertEquals(total / 2, game.player.gold);
		assertEquals(total / 2, game.enemyCommander.gold);
		waitUntil(() -> !GameState.enemyTurn);
	}

	/** The arrow card's two passes: its popup, then the other side is sent back and the bag is free again. */
	@Test
	public void theArrowCardSendsTheOtherSideBackAndFreesTheBag() throws Exception {
		game.player.items[0] = new CardDeck(6);
		openBag();
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// The piece of the other side is held with stopped == 3, and the bag is free again.
		waitUntil(() -> game.enemyCommander.stopped == 3);
		assertNull(game.player.items[0]);
		assertFalse(GameState.itemInUse);
	}

	@Test
	public void theWindCharmLiftsTheRoadblockAndTheRetreatCardLeavesTheBattle() throws Exception {
		game.player.coveredFlag = 1;
		// Pixel 35,131 is column 2, row 8, the map cell whose flag is set to 32 and which the
		// charm turns to 1.
		game.player.roadblockX = 32 + 3;
		game.player.roadblockY = 128 + 3;
		game.map.flags[8][2] = 32;
		game.player.items[0] = new CardDeck(2);
		game.player.items[1] = new CardDeck(8);
		openBag();
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitUntil(() -> !game.actionPending);
		assertEquals(1, game.map.flags[8][2]);
		assertEquals(0, game.player.coveredFlag);
		assertFalse(GameState.actionBusy);
		// the retreat card: each side's holdings go home and the end picture shows
		openBag();
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// Screen 40 is the end picture; the board is closed and the city cell (1,1) has funds
		// again.
		waitUntil(() -> game.screenState == 40);
		assertFalse(game.extendedSave);
		assertTrue(game.cellGrid[1][1].funds > 0);
		// The right soft key leads back to the world map.
		press(KeyEvent.KEYCODE_SOFT_RIGHT);
		waitUntil(() -> game.screenState == 30);
		assertFalse(game.extendedSave);
	}

	@Test
	public void aSideWithoutGoldLosesTheBattleWhoseEndPictureLeadsBackToTheMap() throws Exception {
		GameState.fortresses[1] = new Building(game.bagItems[0], 0, 32, 160, 1);
		game.player.gold = 100;
		int enemyGold = game.enemyCommander.gold;
		// Rent of 150 on the 100 gold the player has makes the player lose.
		GameState.fixedDiceRoll = 3;
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitUntil(() -> game.screenState == 40);
		assertFalse(GameState.firstBackground);
		// The other side's gold plus the rent goes to city cell (1,1).
		assertEquals(enemyGold + 150, game.cellGrid[1][1].funds);
		assertNull(game.player);
		// A tap at 220,300 on the end picture returns to the map.
		tap(220, 300);
		waitUntil(() -> game.screenState == 30 && !game.extendedSave);
		// the next attack starts on a clear board, on the player's turn
		attack();
		// After a lost battle every building slot is empty again.
		for (Building fortress : GameState.fortresses) {
			assertNull(fortress);
		}
		assertFalse(GameState.enemyTurn);
	}

	@Test
	public void theOtherSideWithoutGoldLosesAndItsCityIsTaken() throws Exception {
		int funds = game.cellGrid[0][0].funds;
		int gold = game.player.gold;
		game.enemyCommander.gold = 0;
		// A roll of 1 to the right from row 12, column 4 ends a turn that the broke side loses.
		placeAt(12, 4, 3);
		GameState.fixedDiceRoll = 1;
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitUntil(() -> game.screenState == 40);
		assertTrue(GameState.firstBackground);
		// Cell (1,1) now marks the city as taken, and the capital gains the player's gold.
		assertEquals(1, game.boardCells[1][1]);
		assertEquals(funds + gold, game.cellGrid[0][0].funds);
	}

	/** Puts the player's piece on a tile (the map scrolled so that it is on screen), facing 0 up, 1 down, 2 left, 3 right. */
	private void placeAt(int row, int col, int facing) {
		// Past column 14 the map scrolls by 112, so column 17 is drawn at x 272 - 112 = 160, on
		// the 240-pixel screen.
		game.map.offsetX = col > 14 ? 112 : 0;
		game.map.offsetY = 0;
		// Tiles are 16 pixels: column 2, row 10 is at 32,160.
		game.player.x = col * 16 - game.map.offsetX;
		game.player.y = row * 16;
		game.player.facing = facing;
		// the piece takes its way from its facing when it sets off
		game.player.canMove = true;
	}

	/** Rolls steps from the action menu and waits for what the landing brings. */
	private void rollTo(int steps, BooleanSupplier landed) throws InterruptedException {
		GameState.fixedDiceRoll = steps;
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		waitUntil(landed);
	}

	/** The action menu's second entry opens the bag. */
	private void openBag() throws InterruptedException {
		// Waits until the piece has a tile and no action is running, so the menu takes the key.
		waitUntil(() -> game.player.tileRow > 0 && !GameState.actionBusy);
		game.cursorRow2 = 1;
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.bagOpened);
	}

	private void call(String name) throws Exception {
		// Calls the private no-argument method by reflection.
		Method method = GameState.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(game);
	}

	private void press(int keyCode) {
		GameDriver.press(activity, keyCode);
	}

	/** A touch at x, y of the 240x320 screen. */
	private void tap(int x, int y) {
		GameDriver.tap(x, y);
	}

	/** Runs the looper and the game thread until the condition holds, or fails after 30 s. */
	private void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// The failure text reports screen, board, turn, side, gold, tile, message and battle
		// state, to show where the game stopped.
		GameDriver.waitUntil(30000, () -> "timed out at screen " + game.screenState + (game.extendedSave ? " on the board" : "") + ", turn " + GameState.turnPhase
				+ (GameState.enemyTurn ? " of the other side" : "") + (game.player == null ? "" : ", gold " + game.player.gold + " at " + game.player.tileRow + "," + game.player.tileCol)
				+ ", message " + GameState.showMessage + GameState.messageId + " battle " + GameState.inBattle, condition);
	}
}
