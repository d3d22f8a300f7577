import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Random;
import com.calrero.api.io.RequestException;
import com.calrero.api.ui.Canvas;
import com.calrero.api.ui.Font;
import com.calrero.api.ui.Graphics;
import com.calrero.api.ui.Image;
import com.game.sdk.rms.RecordEnumeration;
import com.game.sdk.rms.RecordStore;
import com.game.sdk.rms.RecordStoreException;

/**
 * Most game state lives in static fields, so it is shared by every instance and outlives any one
 * of them.
 */
public final class GameState extends Canvas implements Runnable {
    /**
     * While this is set, onKeyPressed ignores every key. Several actions below set it.
     */
    static boolean animating;
    // 地图偏移（目标/保存值）
    static int mapTargetX;
    static int mapTargetY;
    static int heroX;
    static int heroY;
    // 当前关卡：地图#, 据点#
    static int stageIndex;
    static int slot;
    static int cellRow;
    static boolean showMessage;
    static int messageId;
    /**
     * Indexed by tile flag - 9, so map flags 9 to 31 select entries 0 to 22. A null entry means
     * there is no fortress there.
     */
    static Building[] fortresses;
    static int currentRow;
    /**
     * All layout on this screen is computed from these two sizes.
     */
    static int screenWidth = 240;
    /**
     * Half of this, 160, becomes centerY when item 0 of the in-game menu returns to row 0.
     */
    static int screenHeight = 320;
    /**
     * These defaults apply until a save is loaded, which overwrites them from bytes 1..3.
     */
    static int year = 8;
    static int month = 3;
    static int day = 12;
    static int[][] mapLayout;
    int roll;
    boolean rewardGranted;
    StorageChecker saveManager;
    boolean bagReady;
    boolean restoringSave;
    // ---- 玩家/对手 ----
    Player2 player;
    Image[] cityFrames;
    Image background;
    Image panelImage;
    boolean extendedSave;
    Image[] cardSlots;
    boolean gameStarted;
    boolean extraLoaded;
    int textCharIndex;
    boolean textPaused;
    int offsetX;
    int toggleValue;
    int offsetY;
    boolean sliderActive;
    int encounterCount;
    int cursorOffset;
    int cursorRow;
    int heroIndex;
    int actionKind;
    boolean animPending;
    Image[] actorImages;
    Image[] bagItems;
    int frameCounter3;
    int animOffsetX;
    int animOffsetY;
    int animState;
    int[][] boardCells;
    int[][] buildingSlots;
    String[][] lordNames;
    String[][] heroNames;
    String[][] heroBiographies;
    int eventCount;
    int[] heroIds;
    int[] monsterIds;
    int[][][] officerValues;
    int[][] itemLevels;
    int[][] itemLevels2;
    int[][] fortressData;
    int[] cityIds;
    int[][] cityDataValues;
    int[] digitValues;
    Hero[] carriedItems;
    Region[] buildings;
    int[][] coords;
    int mode;
    // ---- 地图/网格 ----
    GameMap map;
    Region[][] cellGrid;
    static boolean enemyTurn;
    static int itemCount;
    static boolean actionPending;
    // 物品/技能使用逻辑
    static boolean itemInUse;
    /**
     * Also the actionTexts index of the popup. The values 24, 26 and 29 mark the second pass of
     * the two-pass items.
     */
    static int actionStep;
    static boolean armedFlag;
    static int dayTicks;
    static boolean autoRun;
    static int turnPhase;
    static boolean dropPending;
    static boolean actionBusy;
    static boolean boardActive;
    boolean allied;
    Player2 enemyCommander;
    Image backgroundImage;
    Image[] cityImages;
    Image[] bgImages;
    int menuMode;
    Image cursorImage;
    Image[] hudImages2;
    Image cursorImage2;
    Image[][] mapSprites;
    ResourceArchive bagBank;
    ResourceArchive mapBank;
    ResourceArchive boardBank;
    ResourceArchive iconBank;
    // ============================================================
    // ---- 游戏核心逻辑 ----
    // ============================================================
    // ---- 内存/系统 ----
    ResourceArchive hudBank;
    ResourceArchive flashBank;
    ResourceArchive castleBank;
    ResourceArchive backgroundBank;
    Image[] introImages2;
    Image buildMenuImage;
    Image frame02Image;
    Image frameImage;
    Image[] iconImages;
    Image[] decorImages;
    Image smapImage;
    Image[] bubbleImages;
    Image[] animImages;
    Image lingImage;
    Image[] cardImages;
    // ---- Sprites ----
    Image[] actionImages;
    Image[] menuImages;
    Image[] letterImages;
    boolean inGameMenuOpen;
    boolean stateFlag;
    int attackShare;
    int menuSelection;
    boolean menuState;
    boolean hadInput;
    boolean actionFlag;
    // 道具栏选中位置
    int bagRow;
    /**
     * Read in steps of 25 when added to bagRow to pick a bag slot.
     */
    int bagOffset;
    boolean bagOpened;
	int activeCount;
	boolean finished;
	int dialogType;
	MidiPlayer music;
	Image[] loadingImages;
	Random random;
	Image busyImage;
    static boolean firstBackground;
    static boolean alternateLetter;
    static boolean dialogOpen;
    static int messageTimer;
    static int errorCode;
    static int baseOffset;
    static int tempCounter;
    int heroState;
    int loadingMode;
    Image[] introSprites;
    Image splashImage;
    int currentStage;
    Image selectBorder;
    int listScroll;
    ResourceArchive loadingBank;
    ResourceArchive spriteBank;
    Image shopPanel;
    Image shopBorder;
    Image[] flameSprites;
    int phase;
    int hudOffset;
    int animCounter;
    int wayFrame;
    int wayX;
    int wayY;
    int homeRow;
    int homeCol;
    boolean aiming;
    int bagTimer;
    int scrollTimer;
    int buyResult;
    int resultTimer2;
    int[][] castleTable;
    int[][] unitPositions;
    int[][] tilesetSizes;
    String[][] menuLabels;
    String[][] stageLabels;
    String[][] inGameMenuLabels;
    String[] buildMessages;
    String[] cardNames;
    String[] cardDescriptions;
    int[] cardPrices;
    private int touchX;
    private int touchY;
    private Image wayImage;
    Image digitImage;
  int option;
  int phaseTicks;
  int choice;
  boolean eventLocked;
  boolean cameraLocked;
  boolean endOfTurn;
  int baseYield;
  int baseUpkeep;
  int baseCoins;
  int turnIndex;
  String[][] battleQuotesA;
  String[][] choiceLabels;
  int centerY;
  int[] cityLevels;
  int[][] buildSchedule;
  int[][] buildCount;
  Image iconImage;
    static int frameCounter;
    int rollTier;
    int selectedRow;
    int selectedCol;
    boolean eventActive;
    int scrollStep;
    boolean dirty;
    boolean showEndingPanel;
    int animTimer;
    int rollValue;
    int modeFlag;
    int heldIndex;
    boolean choosing;
    boolean rolling;
    boolean inHomeView;
    int moveStep;
    int phase2;
    String[][] advisorQuotes;
    int[] decorPositions;
    int[] minimapMarks;
    int[][] cameraTargets;
    int[] armyCounts;
    int[] cursorPositions;
    Flicker[] buildingSprites;
    Image digitImage1;
    Image closeImage;
    // ---- 游戏状态 ----
    byte screenState;
    static boolean inputLocked;    // 弹窗/动画显示中
    static boolean moveBlocked;
    // ---- 游戏模式 ----
    static boolean moveLocked;      // 移动锁定
    boolean encounterOpen;
    boolean endTurnRequested;
    static boolean inBattle;        // 战斗中标志
    // ---- 地图静态数据 ----
    static int[][] routeTable;   // 路线表：[2]=地图偏移, [3]=坐标
    // ---- 文本 ----
    String[] eventTexts;
    String[] marketTexts;
    // ---- 菜单 ----
    String[] actionTexts;
    // ============================================================
    // 战斗结果绘制
    // ============================================================
    int projectileStep;
    int projectileFrame;
    int arrowFrame;
    int resultTimer;
    int defenderIndex;  // 当前防守武将索引
    static int attackerIndex;  // 当前进攻武将索引
    static boolean generalSelected;
    static boolean reportDone;
    static int fixedDiceRoll;
    static boolean fixedDiceActive;
    boolean buildDisabled;
    boolean eventPending;
    boolean introDone;
    int randomEvent;      // 随机事件类型
    /**
     * Shared by the event and item popups. Each one resets it to 0 when its 20-frame display ends.
     */
    static int frameCounter2;      // 弹窗计时
    int choice2;
    static boolean countdownActive;
    static int countdownTicks;
    byte nextState;
    byte menuChoice;
    int menuSelection2;
    int cursorRow2;
    int slideX;
    int cursorFrame;
    int[][] stol;
    int[] itemValues;
    String[] lText;
    String[] buildMenuNames;
    int[][] buildMenuPrices;
    int animStep;
    int animFrame3;
    int introStep;
    int displayDice;
    private boolean repaintRequested;
    static int diceValue;
    static int titleIndex;
    static int[] bounceOffsets;
    private boolean inputReady;
    private int pendingKey;
    int introFrame;
    int endTimer;
    boolean pendingUse;
    int menuIndex;
    int animFrame;
    int scrollPos;
    int scrollPhase;
    boolean confirmArmed;
    boolean helpListOpen;
    boolean shareChooserOpen;
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Number of filled boxes on the music settings screen, out of the five drawn.
     */
    int musicVolume = 2;
    int[][] pathTable;
    int[][] routeDown;
    int[][] spawnPoints;
    int[] slideOffsets;
    String[][] scrollLines;
    int lineLimit;
    int itemLimit;
    String[][] characterBios;
    String[] buildLabels;
    int[][] buildingPrices;
    private Image keyMapImage;
    private String footerText;
    static boolean attacking;
    static boolean interactPending;
    static int stepsLeft;
    static boolean bagOpen;
    static boolean exitPending;
    static boolean isSecondTheme;
    static boolean interactRequested;
    int musicTrack;
    boolean scriptAdvance;
    int phaseReset;
    int phaseCounter;
    boolean pendingSave;
    boolean attackSelect;
    int dragX;
    int dragY;
    int cursorPos;
    int rightShift;
    int rewardTally;
    int[][] bonusTable;
    int[] actionCounts;
    int animFrame2;
    smrMIDlet midlet;
  Thread gameThread;
  static boolean itemPending;
  int phaseTimer;
  int transitionProgress;
  int tickDelta;
  int bagItemRow;

    /**
     * Creates the game's objects and tables, loads the images that stay for the whole run and
     * starts the game thread on the loading transition to the splash screen (state 20, then 0).
     */
    GameState(smrMIDlet midlet) {
        this.midlet = midlet;
        random = new Random();
        map = new GameMap();
        music = new MidiPlayer();
        initTables();
        initMapTables();
        resetGameState();
        // The transition screen draws loadingImages on every frame, so they are loaded once here
        // and kept, together with the frames and digits that the map and board screens draw.
        loadingBank = new ResourceArchive('l', 30);
        loadingImages = new Image[5];
        for (int i = 0; i < loadingImages.length; i++) {
            loadingImages[i] = loadingBank.loadImage("loading" + i + ".png");
        }
        selectBorder = loadingBank.loadImage("select.png");
        shopPanel = loadingBank.loadImage("shop0.png");
        shopBorder = loadingBank.loadImage("shop1.png");
        flameSprites = new Image[] { loadingBank.loadImage("flame.png") };
        digitImage = loadingBank.loadImage("digit.png");
        digitImage1 = loadingBank.loadImage("digit1.png");
        iconImage = loadingBank.loadImage("icon.png");
        closeImage = loadingBank.loadImage("close.png");
        busyImage = loadingBank.loadImage("busy.png");
        inputReady = true;
        // Player2.tick moves 16 / tickDelta pixels a tick, so this must divide 16.
        tickDelta = 4;
        screenState = 20;
        nextState = 0;
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void drawGallery(Graphics graphics) {
        // Tiles are 16 px, so the 240×320 screen takes 15×20 tiles.
        drawTiledBorder(graphics, 0, 0, screenWidth / 16, screenHeight / 16, background, 0, 0);
        if (bagReady) {
            if (!sliderActive) {
                graphics.setColor(0);
                // Names are laid out as two columns of six, so the index col × 6 + row runs 0..11.
                for (int col = 0; col < 2; col++) {
                    for (int row = 0; row < 6; row++) {
                        graphics.drawString(heroNames[stageIndex][col * 6 + row], (screenWidth * col) / 2 + 8, row * 25 + 8, 0);
                    }
                }
                graphics.setRGB(0, 0, 255);
                // The selected entry is redrawn in blue, using toggleValue as its column and offsetY
                // as its row.
                graphics.drawString(heroNames[stageIndex][toggleValue * 6 + offsetY], (toggleValue * screenWidth) / 2 + 8, offsetY * 25 + 8, 0);
            } else {
                graphics.drawImage(cityFrames[toggleValue * 6 + offsetY], screenWidth / 2, 8, 17);
                graphics.setRGB(27, 20, 100);
                // The clip keeps the biography below y = 90, under the portrait, and leaves 30 px
                // at the bottom.
                graphics.setClip(10, 90, screenWidth, screenHeight - 120);
                String text = heroBiographies[stageIndex][toggleValue * 6 + offsetY];
                // offsetX scrolls the biography upward.
                int drawY = 90 - offsetX;
                int lineStep = eventCount;
                // The character counter advances once per frame unless paused and never exceeds
                // the text length.
                if (!textPaused) {
                    textCharIndex++;
                }
                int textLength = text.length();
                if (textCharIndex > textLength) {
                    textCharIndex = textLength;
                }
                // ten characters per line, typed out up to the counter
                for (int charIndex = 0; charIndex < textCharIndex; charIndex++) {
                    graphics.drawString(text.substring(charIndex, charIndex + 1),
                            charIndex % 10 * 20 + 11,
                            charIndex / 10 * lineStep + drawY, 0);
                }
            }
        } else {
            graphics.setColor(0);
            graphics.drawString("没有存档", screenWidth / 2, screenHeight / 2 - 10, 17);
        }
        // The clip is restored on both branches so the biography clip does not affect later
        // drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawEncounterDialog(Graphics graphics, int x, int y) {
        drawTiledBorder(graphics, x, y, 12, 10, panelImage, 2, 2);
        graphics.setRGB(255, 255, 255);
        // The roll picks the outcome: below 40 gives food, 40..80 gives gold, and above 80 offers
        // a recruit, but only while encounterCount is at most 4.
        if (mode == 0 && actionKind == -65) {
            if (roll < 40) {
                graphics.drawString("在私访的路上有", x + 4, y + 4, 0);
                graphics.drawString(new StringBuffer("富商久仰").append(lordNames[stageIndex][currentRow]).append("威").toString(), x + 4,
                        y + 24, 0);
                graphics.drawString("名，愿奉上粮草", x + 4, y + 44, 0);
                // The offered amount is four times the value of the hero at cursorOffset + cursorRow
                // in the current cell.
                graphics.drawString(new StringBuffer().append(cellGrid[currentRow][slot].heroes[cursorOffset + cursorRow].strength * 4).toString(), x + 4, y + 64, 0);
            } else if (roll >= 40 && roll <= 80) {
                graphics.drawString("在私访的路上有", x + 4, y + 4, 0);
                graphics.drawString(new StringBuffer("富商久仰").append(lordNames[stageIndex][currentRow]).append("威").toString(), x + 4,
                        y + 24, 0);
                graphics.drawString("名，愿奉上金钱", x + 4, y + 44, 0);
                graphics.drawString(new StringBuffer().append(cellGrid[currentRow][slot].heroes[cursorOffset + cursorRow].wisdom * 4).toString(), x + 4, y + 64, 0);
            } else if (encounterCount <= 4) {
                graphics.drawString("在私访的路上发", x + 4, y + 4, 0);
                graphics.drawString("现了一名能人异", x + 4, y + 24, 0);
                graphics.drawString(new StringBuffer("士，叫:").append(carriedItems[heroIndex].name).toString(), x + 4, y + 44, 0);
                graphics.drawString("如将他收入帐下", x + 4, y + 64, 0);
                graphics.drawString("必成就大业！", x + 4, y + 84, 0);
            } else {
                graphics.drawString("很遗憾！", x + 4, y + 4, 0);
                graphics.drawString("此次出行什么都", x + 4, y + 24, 0);
                graphics.drawString("没有发现", x + 4, y + 44, 0);
            }
        } else if (rewardGranted) {
            graphics.drawString("谢将军放行，来", x + 4, y + 4, 0);
            graphics.drawString("日俾人飞黄腾达", x + 4, y + 24, 0);
            graphics.drawString("定会报答将军！", x + 4, y + 44, 0);
        } else {
            graphics.drawString("我来投靠你家君", x + 4, y + 4, 0);
            graphics.drawString("主，你竟对我如", x + 4, y + 24, 0);
            graphics.drawString("此无礼，让人心", x + 4, y + 44, 0);
            graphics.drawString("寒。", x + 4, y + 64, 0);
        }
    }

    private void drawConstruction(Graphics graphics, Player2 traveler) {
        if (animState == 0 && animPending) {
            animating = true;
            frameCounter3++;
            // After 26 frames in state 0 the animation moves to state 1. The reset happens before
            // the frame test below, so that final frame draws with the 26 px shift.
            if (frameCounter3 > 25) {
                animState = 1;
                frameCounter3 = 0;
                animOffsetX = 0;
                animOffsetY = 0;
            }
            // Every third frame shifts the sprite 26 px left with no lift, and other frames lift
            // it 11 px. The 26-wide clip then shows one of two frames, giving a flicker.
            if (frameCounter3 % 3 == 0) {
                animOffsetX = 26;
                animOffsetY = 0;
            } else {
                animOffsetX = 0;
                animOffsetY = 11;
            }
            // The slot's coordinates come from buildingSlots. The row is mapLayout × 4 +
            // slot, and the x/y pair is chosen by the tile flag minus 9. A flag of 11
            // reads x at index 4 and y at index 5.
            graphics.setClip(
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[traveler.tileRow][traveler.tileCol] - 9) * 2] - map.offsetX + 8,
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[traveler.tileRow][traveler.tileCol] - 9) * 2 + 1] - map.offsetY - animOffsetY - 10,
                    26, actorImages[6].getHeight());
            graphics.drawImage(actorImages[6],
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[traveler.tileRow][traveler.tileCol] - 9) * 2] - map.offsetX - animOffsetX + 8,
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[traveler.tileRow][traveler.tileCol] - 9) * 2 + 1] - map.offsetY - animOffsetY - 10, 0);
        } else if (animState == 1) {
            // State 1 steps through a strip of 28-wide frames, moving one frame left per tick, and
            // switches to state 3 once the counter passes 4.
            frameCounter3++;
            if (frameCounter3 > 4) {
                frameCounter3 = 0;
                animState = 3;
            }
            graphics.setClip(
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[traveler.tileRow][traveler.tileCol] - 9) * 2] - map.offsetX + 2,
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[traveler.tileRow][traveler.tileCol] - 9) * 2 + 1] - map.offsetY - 6,
                    28, actorImages[7].getHeight());

            graphics.drawImage(actorImages[7],
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[traveler.tileRow][traveler.tileCol] - 9) * 2] - map.offsetX - (frameCounter3 - 1) * 28 + 2,
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[traveler.tileRow][traveler.tileCol] - 9) * 2 + 1] - map.offsetY - 6, 0);
        } else if (animState == 3) {
            // State 3 completes the construction: it sets showMessage, clears animPending and
            // releases the static animating flag in one frame.
            showMessage = true;
            messageId = 0;
            animState = 0;
            animPending = false;
            animating = false;
            System.out.println("工程完毕!");
        }
        // The clip is reset on every path so that later drawing is not cut to the sprite box.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Restores the saved game from the "temp" record store and rebuilds the objects it describes.
    private void loadSave() {
        saveManager = new StorageChecker(this);
        if (saveManager.hasSave()) {
            StorageChecker save = saveManager;
            try {
                // Passing true creates the "temp" store if it does not exist yet.
                save.storage = RecordStore.open("temp", true);
                save.buffer = new byte[710];
                // Only the first record id from the enumeration is read; the whole save lives in
                // that one record.
                RecordEnumeration itemRecords = save.storage.enumerateRecords(null, null, false);

                System.out.println(itemRecords == null);
                int itemRecordId = itemRecords.nextRecordId();
                save.buffer = save.storage.getRecord(itemRecordId);

                // Bit 1 of byte 560 gates bagReady and stageIndex; when the bit is clear, both
                // keep their previous values.
                if (((save.buffer[560] >> 1) & 0x01) == 1) {
                    save.game.bagReady = ((save.buffer[560] >> 1) & 0x01) == 1;
                    System.out.println("RMS=" + save.game.bagReady);
                    stageIndex = save.buffer[0] & 0xFF;
                }
                save.game.musicVolume = save.buffer[709] & 0xFF;
                // Everything after musicVolume is restored only when restoringSave is set.
                if (save.game.restoringSave) {
                    System.out.println("nc.RMSNUM ------in");
                    year = save.buffer[1] & 0xFF;
                    month = save.buffer[2] & 0xFF;
                    day = save.buffer[3] & 0xFF;

                    save.game.encounterCount = save.buffer[268] & 0xFF;
                    cellRow = save.buffer[269] & 0xFF;

                    // each value is split into high, middle and low bytes kept in three separate blocks
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 4; col++) {
                            if (save.game.cellGrid[row][col] != null) {
                                for (int slot = 0; slot < 7; slot++) {
                                    if (slot == 0) {
                                        // Values here are stored as three bytes in three 84-byte
                                        // blocks (3 rows × 4 columns × 7 slots): high byte from
                                        // offset 4, middle from 88, low from 172. For row 1,
                                        // column 2, slot 3 the index is 45, so the bytes are 49,
                                        // 133 and 217, and the largest value is 0xFFFFFF
                                        // (16777215).
                                        save.game.cellGrid[row][col].population =
                                                ((save.buffer[row * 28 + 4 + col * 7 + slot] << 16) & 0xff0000)
                                                        + ((save.buffer[row * 28 + 88 + col * 7 + slot] << 8) & 0xff00)
                                                        + (save.buffer[row * 28 + 172 + col * 7 + slot] & 0xff);
                                    } else if (slot == 1) {
                                        save.game.cellGrid[row][col].baseIncome =
                                                ((save.buffer[row * 28 + 4 + col * 7 + slot] << 16) & 0xff0000)
                                                        + ((save.buffer[row * 28 + 88 + col * 7 + slot] << 8) & 0xff00)
                                                        + (save.buffer[row * 28 + 172 + col * 7 + slot] & 0xff);
                                    } else if (slot == 2) {
                                        save.game.cellGrid[row][col].funds =
                                                ((save.buffer[row * 28 + 4 + col * 7 + slot] << 16) & 0xff0000)
                                                        + ((save.buffer[row * 28 + 88 + col * 7 + slot] << 8) & 0xff00)
                                                        + (save.buffer[row * 28 + 172 + col * 7 + slot] & 0xff);
                                    } else if (slot == 3) {
                                        save.game.cellGrid[row][col].spare =
                                                ((save.buffer[row * 28 + 4 + col * 7 + slot] << 16) & 0xff0000)
                                                        + ((save.buffer[row * 28 + 88 + col * 7 + slot] << 8) & 0xff00)
                                                        + (save.buffer[row * 28 + 172 + col * 7 + slot] & 0xff);
                                    } else if (slot == 4) {
                                        save.game.cellGrid[row][col].soldiers =
                                                ((save.buffer[row * 28 + 4 + col * 7 + slot] << 16) & 0xff0000)
                                                        + ((save.buffer[row * 28 + 88 + col * 7 + slot] << 8) & 0xff00)
                                                        + (save.buffer[row * 28 + 172 + col * 7 + slot] & 0xff);
                                    } else if (slot == 5) {
                                        save.game.cellGrid[row][col].engineers =
                                                ((save.buffer[row * 28 + 4 + col * 7 + slot] << 16) & 0xff0000)
                                                        + ((save.buffer[row * 28 + 88 + col * 7 + slot] << 8) & 0xff00)
                                                        + (save.buffer[row * 28 + 172 + col * 7 + slot] & 0xff);
                                    } else if (slot == 6) {
                                        save.game.cellGrid[row][col].heroCount =
                                                ((save.buffer[row * 28 + 4 + col * 7 + slot] << 16) & 0xff0000)
                                                        + ((save.buffer[row * 28 + 88 + col * 7 + slot] << 8) & 0xff00)
                                                        + (save.buffer[row * 28 + 172 + col * 7 + slot] & 0xff);
                                    }
                                }
                            }
                        }
                    }

                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 6; col++) {
                            save.game.itemLevels2[row][col] = save.buffer[row * 6 + 500 + col] & 0xFF;
                        }
                    }

                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 20; col++) {
                            save.game.itemLevels[row][col] = save.buffer[row * 20 + 435 + col] & 0xFF;
                        }
                    }

                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 4; col++) {
                            for (int slot = 0; slot < 12; slot++) {
                                save.game.officerValues[row][col][slot] = save.buffer[row * 48 + 290 + col * 12 + slot] & 0xFF;
                            }
                        }
                    }
                    for (int index = 0; index < 8; index++) {
                        save.game.monsterIds[index] = save.buffer[index + 270] & 0xFF;
                        save.game.heroIds[index] = save.buffer[index + 280] & 0xFF;
                    }
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 4; col++) {
                            save.game.boardCells[row][col] = save.buffer[row * 4 + 256 + col] & 0xFF;
                        }
                    }
                    currentRow = save.buffer[561] & 0xFF;
                    slot = save.buffer[562] & 0xFF;
                    // Coordinates are 16-bit, with the high byte in 563..568 and the low byte in
                    // 680..685. For example, 0x01 and 0x2C give 300.
                    mapTargetX = ((save.buffer[563] << 8) & 0xff00) + (save.buffer[680] & 0xff);
                    mapTargetY = ((save.buffer[564] << 8) & 0xff00) + (save.buffer[681] & 0xff);
                    heroX = ((save.buffer[565] << 8) & 0xff00) + (save.buffer[682] & 0xff);
                    heroY = ((save.buffer[566] << 8) & 0xff00) + (save.buffer[683] & 0xff);
                    save.game.map.offsetX = ((save.buffer[567] << 8) & 0xff00) + (save.buffer[684] & 0xff);
                    save.game.map.offsetY = ((save.buffer[568] << 8) & 0xff00) + (save.buffer[685] & 0xff);

                    // The block is read only when both the game and the save are on a board, so a
                    // save made on the world map leaves the sides of a battle as they are.
                    if (save.game.extendedSave && (save.buffer[560] & 0x1) == 1) {
                        for (int index = 0; index < 20; index++) {
                            save.game.fortressData[index][0] = (save.buffer[index + 570] & 0xff);
                            save.game.fortressData[index][1] = (save.buffer[index + 590] & 0xff);
                            save.game.fortressData[index][2] = (save.buffer[index + 710] & 0xff);
                        }
                        // Player and enemy totals are 24-bit. The high byte comes from 611..617,
                        // and the middle and low bytes come in pairs from 686 onward.
                        save.game.player.gold = ((save.buffer[611] << 16) & 0xff0000) + ((save.buffer[686] << 8) & 0xff00) + (save.buffer[687] & 0xff);
                        save.game.player.food = ((save.buffer[612] << 16) & 0xff0000) + ((save.buffer[688] << 8) & 0xff00) + (save.buffer[689] & 0xff);
                        save.game.player.supplies = ((save.buffer[613] << 16) & 0xff0000) + ((save.buffer[690] << 8) & 0xff00) + (save.buffer[691] & 0xff);
                        save.game.player.savings = ((save.buffer[614] << 16) & 0xff0000) + ((save.buffer[692] << 8) & 0xff00) + (save.buffer[693] & 0xff);

                        save.game.enemyCommander.gold = ((save.buffer[615] << 16) & 0xff0000) + ((save.buffer[694] << 8) & 0xff00) + (save.buffer[695] & 0xff);
                        save.game.enemyCommander.food = ((save.buffer[616] << 16) & 0xff0000) + ((save.buffer[696] << 8) & 0xff00) + (save.buffer[697] & 0xff);
                        save.game.enemyCommander.supplies = ((save.buffer[617] << 16) & 0xff0000) + ((save.buffer[698] << 8) & 0xff00) + (save.buffer[699] & 0xff);
                        // Only one byte is kept for this field, so it reads as 0..255.
                        save.game.enemyCommander.savings = save.buffer[618] & 0xff;

                        save.game.player.x = ((save.buffer[619] << 8) & 0xff00) + (save.buffer[700] & 0xff);
                        save.game.player.y = ((save.buffer[620] << 8) & 0xff00) + (save.buffer[701] & 0xff);
                        save.game.player.facing = save.buffer[621] & 0xff;
                        save.game.enemyCommander.x = ((save.buffer[622] << 8) & 0xff00) + (save.buffer[702] & 0xff);
                        save.game.enemyCommander.y = ((save.buffer[623] << 8) & 0xff00) + (save.buffer[703] & 0xff);
                        save.game.enemyCommander.facing = save.buffer[624] & 0xff;

                        for (int index = 0; index < 4; index++) {
                            save.game.cityIds[index] = save.buffer[index + 625] & 0xff;
                        }

                        for (int index = 0; index < 23; index++) {
                            save.game.cityDataValues[index][0] = save.buffer[index + 630] & 0xff;
                            save.game.cityDataValues[index][1] = save.buffer[index + 655] & 0xff;
                        }
                    }

                    save.game.extendedSave = (save.buffer[560] & 0x1) == 1;
                    System.out.println("nc.RMSNUM ------out");
                }
                save.buffer = null;
                save.close();
            } catch (RecordStoreException e) {
                System.out.println("re错误");
            }
            // gameStarted ends up false when the storage check passes and true when it does not,
            // whether or not a record could be read.
            gameStarted = false;
        } else {
            gameStarted = true;
        }
        saveManager = null;
        // Ids of 100 are skipped in all the loops below.
        if (restoringSave) {
            // 100 marks an empty slot
            if (!extendedSave) {
                for (int index = 0; index < 8; index++) {
                    if (heroIds[index] != 100) {
                        carriedItems[index] = new Hero(heroIds[index]);
                    }
                    if (monsterIds[index] != 100) {
                        buildings[index] = new Region(monsterIds[index]);
                    }
                }
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 4; col++) {
                        for (int slot = 0; slot < 12; slot++) {
                            if (officerValues[row][col][slot] != 100 && cellGrid[row][col] != null) {
                                cellGrid[row][col].buildings[slot] = new Building(cardSlots[officerValues[row][col][slot]],
                                        officerValues[row][col][slot],
                                        coords[mapLayout[stageIndex][row] * 4 + col][slot * 2],
                                        coords[mapLayout[stageIndex][row] * 4 + col][slot * 2 + 1], 0);
                            }
                        }
                    }
                }
            }
            for (int row = 0; row < 3; row++) {
                for (int slot = 0; slot < 20; slot++) {
                    if (itemLevels[row][slot] != 100) {
                        // Only slots that already hold a hero are replaced; empty slots stay null
                        // even when a saved id exists.
                        if (cellGrid[row][0].heroes[slot] != null) {
                            cellGrid[row][0].heroes[slot] = null;
                            cellGrid[row][0].heroes[slot] = new Hero(itemLevels[row][slot]);
                        }
                    }
                }
            }
            for (int cell = 0; cell < 9; cell++) {
                for (int slot = 0; slot < 6; slot++) {
                    // Cells 0..8 map to rows cell/3 and columns 1..3, since column 0 is filled
                    // from itemLevels above. For example, cell 5 is row 1, column 3.
                    if (itemLevels2[cell][slot] != 100 && cellGrid[cell / 3][(cell % 3) + 1].heroes[slot] != null) {
                        cellGrid[cell / 3][(cell % 3) + 1].heroes[slot] = null;
                        cellGrid[cell / 3][(cell % 3) + 1].heroes[slot] = new Hero(itemLevels2[cell][slot]);
                    }
                }
            }
            if (extraLoaded) {
                for (int index = 0; index < 20; index++) {
                    // Both 0 and 100 mean an empty slot here. Other values are 1-based, so 1
                    // selects bagItems[0].
                    if (fortressData[index][0] != 100 && fortressData[index][0] != 0) {
                        fortresses[index] = new Building(bagItems[fortressData[index][0] - 1], fortressData[index][0] - 1,
                                buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][index * 2],
                                buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][index * 2 + 1],
                                fortressData[index][1]);
                        fortresses[index].level = fortressData[index][2];
                    }
                }
                for (int index = 0; index < 4; index++) {
                    if (cityIds[index] != 100 && player != null) {
                        player.companions[index] = new Hero(cityIds[index]);
                    }
                }
                for (int index = 0; index < 23; index++) {
                    if (cityDataValues[index][0] != 100 && player != null) {
                        player.items[index] = new CardDeck(cityDataValues[index][0]);
                        player.items[index].count = cityDataValues[index][1];
                    }
                }
            }
            // Fortresses, player heroes and markers are rebuilt only when extraLoaded was already
            // true on entry, so the first call skips them.
            extraLoaded = true;
            return;
        }
    }

    private int enteredNumber() {
        // digitValues[0] holds the units and digitValues[4] the ten-thousands, so {3, 2, 1, 0, 0}
        // gives 123.
        return digitValues[4] * 10000 + digitValues[3] * 1000 + digitValues[2] * 100 + digitValues[1] * 10 + digitValues[0];
    }

    private boolean isRegionUnlocked() {
        // The region counts as unlocked only when columns 1, 2 and 3 of the current row are all 1;
        // column 0 is not checked.
        return boardCells[currentRow][1] == 1 && boardCells[currentRow][2] == 1 && boardCells[currentRow][3] == 1;
    }

    /**
     * Maps the kind of the selected marker to an actionStep and sets actionPending and itemInUse
     * so the step runs later. Triggers that need two presses keep hadInput between calls.
     */
    private void useBagCard() {
        // 当前选中的标记为空时不处理
        if (player.items[bagRow + bagOffset / 25] == null) {
            return;
        }
        // The slot is bagRow + bagOffset / 25 with integer division. For example, bagRow 1 and
        // bagOffset 60 give slot 3. Kinds 15, 16 and anything above 22 match no case and change
        // nothing.
        switch (player.items[bagRow + bagOffset / 25].type) {
        case 0:
            bagOpened = false;
            actionPending = true;
            itemInUse = true;
            actionStep = 1;
            break;

        // Takes two triggers. hadInput sends the second trigger to step 2.
        case 1:
            if (hadInput) {
                // 第二次触发
                hadInput = false;
                actionPending = true;
                itemInUse = true;
                actionStep = 2;
                break;
            }
            // 第一次触发：记录当前位置
            hadInput = true;
            player.targetX = player.x;
            player.targetY = player.y;
            bagOpened = false;
            break;

        case 2:
            actionPending = true;
            itemInUse = true;
            bagOpened = false;
            actionStep = 7;
            break;

        // The effect is applied before the flags are set. A nonzero coveredFlag skips the
        // two-trigger path and goes straight to step 28.
        case 3:
            if (hadInput) {
                // 第二次触发：执行该标记的效果
                player.items[bagRow + bagOffset / 25].use(player, enemyCommander, map);
                hadInput = false;
                actionPending = true;
                itemInUse = true;
                actionStep = 4;
                break;
            }
            // 第一次触发
            if (player.coveredFlag == 0) {
                hadInput = true;
                player.targetX = player.x;
                player.targetY = player.y;
                bagOpened = false;
                break;
            }
            actionPending = true;
            itemInUse = true;
            bagOpened = false;
            actionStep = 28;
            break;

        // With armedFlag set, this spends one use and clears armedFlag. The next trigger then
        // takes the step 5 path.
        case 4:
            if (armedFlag) {
                turnPhase = 1;
                actionFlag = false;
                actionBusy = true;
                armedFlag = false;
                player.items[bagRow + bagOffset / 25].count--; // 减少剩余次数
                // 次数耗尽时移除标记
                if (player.items[bagRow + bagOffset / 25].count <= 0) {
                    player.items[bagRow + bagOffset / 25] = null;
                }
                dropPending = false;
                break;
            }
            actionPending = true;
            itemInUse = true;
            bagOpened = false;
            actionStep = 5;
            break;

        case 5:
            bagOpened = false;
            actionPending = true;
            itemInUse = true;
            actionStep = 6;
            break;

        case 6:
            bagOpened = false;
            actionPending = true;
            itemInUse = true;
            actionStep = 23;
            break;

        // Flags 9 to 31 map to fortresses 0 to 22, so fortresses needs at least 23 entries. If the
        // check fails nothing changes and the bag stays open.
        case 7:
            // 校验：所在格为城池且城池无主
            if (map.flags[player.tileRow][player.tileCol] >= 9
                    && map.flags[player.tileRow][player.tileCol] <= 31
                    && fortresses[map.flags[player.tileRow][player.tileCol] - 9] != null
                    && fortresses[map.flags[player.tileRow][player.tileCol] - 9].owner == 0) {
                bagOpened = false;
                actionPending = true;
                itemInUse = true;
                actionStep = 8;
            }
            break;

        case 8:
            bagOpened = false;
            actionPending = true;
            itemInUse = true;
            actionStep = 9;
            break;

        case 9:
            bagOpened = false;
            actionPending = true;
            itemInUse = true;
            actionStep = 10;
            break;

        case 10:
            bagOpened = false;
            actionPending = true;
            itemInUse = true;
            actionStep = 11;
            break;

        // Same flag range and index as kind 7, but the fortress must already have an owner.
        case 11:
            // 校验：所在格为城池且城池已有归属
            if (map.flags[player.tileRow][player.tileCol] >= 9
                    && map.flags[player.tileRow][player.tileCol] <= 31
                    && fortresses[map.flags[player.tileRow][player.tileCol] - 9] != null
                    && fortresses[map.flags[player.tileRow][player.tileCol] - 9].owner != 0) {
                bagOpened = false;
                actionPending = true;
                itemInUse = true;
                actionStep = 12;
            }
            break;

        case 12:
            bagOpened = false;
            actionPending = true;
            itemInUse = true;
            actionStep = 13;
            break;

        case 13:
            bagOpened = false;
            actionPending = true;
            itemInUse = true;
            actionStep = 14;
            break;

        case 14:
            bagOpened = false;
            actionPending = true;
            itemInUse = true;
            actionStep = 15;
            break;

        case 17:
            bagOpened = false;
            actionPending = true;
            itemInUse = true;
            actionStep = 18;
            break;

        case 18:
            bagOpened = false;
            actionPending = true;
            itemInUse = true;
            actionStep = 19;
            break;

        case 19:
            bagOpened = false;
            actionPending = true;
            itemInUse = true;
            actionStep = 20;
            break;

        // Same flag range and index as kind 7, but the owner must equal player.kind.
        case 20:
            // 校验：所在格为城池且城池属于该玩家
            if (map.flags[player.tileRow][player.tileCol] >= 9
                    && map.flags[player.tileRow][player.tileCol] <= 31
                    && fortresses[map.flags[player.tileRow][player.tileCol] - 9] != null
                    && fortresses[map.flags[player.tileRow][player.tileCol] - 9].owner
                    == player.kind) {
                bagOpened = false;
                actionPending = true;
                itemInUse = true;
                actionStep = 21;
            }
            break;

        case 21:
            bagOpened = false;
            actionPending = true;
            itemInUse = true;
            actionStep = 22;
            break;

        case 22:
            bagOpened = false;
            actionPending = true;
            itemInUse = true;
            actionStep = 25;
            break;
        }
    }

    /**
     * 重置游戏状态并重新分配核心数组
     */
    private void resetGameState() {
        menuState = false;
        stateFlag = false;
        menuState = false;
        allied = false;

        // 重置年月日（初始时间）
        year = 8;
        month = 3;
        day = 12;

        // 重新分配城池结构
        fortresses = null;
        // Half the width of buildingSlots, so a width of 46 gives 23 fortresses. buildingSlots
        // must already be set.
        fortresses = new Building[buildingSlots[0].length / 2];

        // 重新分配区域网格（二维数组）
        cellGrid = null;
        int[] dims = {3, 12};
        // Gives 3 rows of 12 null entries, the same shape as new Region[3][12].
        cellGrid = (Region[][]) Array.newInstance(Region.class, dims);

        menuMode = 0;
        extendedSave = false;
        enemyTurn = false;
        inGameMenuOpen = false;
        attackShare = 0;
        menuSelection = 0;
        encounterCount = 0;
        currentRow = 0;
        slot = 0;

        carriedItems = null;
        carriedItems = new Hero[8];

        buildings = null;
        buildings = new Region[8];

        cellRow = 0;
        boardCells = null;
        int[] boardDims = {3, 4};
        // Gives 3 rows of 4 zeros.
        boardCells = (int[][]) Array.newInstance(int.class, boardDims);

        encounterCount = 0;
        itemCount = 0;
        extraLoaded = false;

        // 强制垃圾回收（释放闲置内存）
        System.gc();
    }

    private void resetBoardState() {
        map.offsetX = 0;
        map.offsetY = 0;
        boardActive = true;
        dayTicks = 0;
        // The last battle may have ended on the other side's turn or under its landing message.
        turnPhase = 0;
        enemyTurn = false;
        showMessage = false;
        moveBlocked = false;
        autoRun = false;
        actionBusy = false;
        mapTargetX = 0;
        mapTargetY = 0;
        heroX = 0;
        heroY = 0;
        fortresses = null;
        // All entries become null here, so the fortress owner checks in useBagCard fail until
        // the array is filled again.
        fortresses = new Building[buildingSlots[0].length / 2];
    }

    private void releaseBgImages() {
        // 释放背景资源包及对应图片
        bgImages = null;
        // The fields are cleared before release. backgroundBank must be non-null, so a second call
        // without a new load throws.
        backgroundBank.clear();
        backgroundBank = null;
        System.gc();
    }

    private void loadOfficerImages() {
        castleBank = new ResourceArchive('o', 30);
        cityFrames = new Image[12];
        for (int i = 0; i < 12; i++) {
            // For example, stageIndex 2 and i 5 give "officer2_5.png".
            cityFrames[i] = castleBank.loadImage(new StringBuffer().append("officer").append(stageIndex).append("_").append(i).append(".png").toString());
        }
        background = castleBank.loadImage("frame.png");
    }

    private void loadFlashImages() {
        flashBank = new ResourceArchive('f', 30);
        cityImages = new Image[16];
        for (int i = 0; i < cityImages.length; i++) {
            // Names run from "flash0.png" to "flash15.png".
            cityImages[i] = flashBank.loadImage(new StringBuffer().append("flash").append(i).append(".png").toString());
        }

    }

    private void releaseMenuImages() {
        backgroundImage = null;
        if (letterImages != null) {
            letterImages = null;
        }
        if (menuImages != null) {
            menuImages = null;
        }
        cursorImage = null;

        // hudBank must be non-null, so this must follow a load.
        hudBank.clear();
        hudBank = null;
        System.gc();
    }

    private void releaseHeadImages() {
        cardImages = null;
        iconBank.clear();
        iconBank = null;
        System.gc();
    }

    private void loadWorldMapImages() {
        boardBank = new ResourceArchive('b', 30);
        decorImages = new Image[12];
        bubbleImages = new Image[4];
        hudImages2 = new Image[6];
        animImages = new Image[5];
        cardSlots = new Image[4];
        // 加载地图贴图
        for (int i = 0; i < decorImages.length; i++) {
            if (i != 2 || i != 3 || i != 6 || i != 7 || i != 10 || i != 11) {
                decorImages[i] = boardBank.loadImage(new StringBuffer().append("bmap").append(i).append(".png").toString());
            }
            // Indices 2, 3, 6, 7, 10 and 11 copy the entry before them, so 1 to 3 share one image,
            // 5 to 7 share the image of 5 and 9 to 11 share the image of 9.
            if (i == 2 || i == 3 || i == 6 || i == 7 || i == 10 || i == 11) {
                decorImages[i] = decorImages[i - 1];
            }
        }
        smapImage = boardBank.loadImage("smap.png");
        for (int i = 0; i < bubbleImages.length; i++) {
            // i + 1 makes the names run from "frame1.png" to "frame4.png".
            bubbleImages[i] = boardBank.loadImage(new StringBuffer().append("frame").append(i + 1).append(".png").toString());
        }

        for (int i = 0; i < animImages.length; i++) {
            animImages[i] = boardBank.loadImage(new StringBuffer().append("nz0").append(i + 1).append(".png").toString());
        }
        for (int i = 0; i < 4; i++) {
            // Names run from "001.png" to "004.png".
            cardSlots[i] = boardBank.loadImage(new StringBuffer().append("00").append(i + 1).append(".png").toString());
        }
        for (int i = 0; i < hudImages2.length; i++) {
            hudImages2[i] = boardBank.loadImage(new StringBuffer().append("img0").append(i + 1).append(".png").toString());
        }

        // 加载其他素材
        frameImage = boardBank.loadImage("frame03.png");
        panelImage = boardBank.loadImage("frame04.png");
        lingImage = boardBank.loadImage("ling.png");
        cursorImage2 = boardBank.loadImage("stop.png");
        initBuildingSprites();
    }

    private void releaseWorldMapImages() {
        decorImages = null;
        smapImage = null;
        cursorImage2 = null;
        bubbleImages = null;
        animImages = null;
        cardSlots = null;
        hudImages2 = null;
        frameImage = null;
        panelImage = null;
        lingImage = null;
        // boardBank must be non-null, so call this once per loadWorldMapImages.
        boardBank.clear();
        boardBank = null;
        System.gc();
    }

    private void loadActorImages() {
        bagBank = new ResourceArchive('m', 30);
        actionImages = new Image[7];
        iconImages = new Image[8];
        actorImages = new Image[8];
        bagItems = new Image[6];
        introImages2 = new Image[4];

        for (int i = 0; i < iconImages.length; i++) {
            // Names run from "r01.png" to "r08.png".
            iconImages[i] = bagBank.loadImage(new StringBuffer().append("r0").append(i + 1).append(".png").toString());
        }

        for (int i = 0; i < actionImages.length; i++) {
            actionImages[i] = bagBank.loadImage(new StringBuffer().append("action").append(i + 1).append(".png").toString());
        }

        actorImages[0] = bagBank.loadImage("lcy.png");
        actorImages[1] = bagBank.loadImage("srs.png");
        actorImages[2] = bagBank.loadImage("kpw.png");
        actorImages[3] = bagBank.loadImage("djw.png");
        actorImages[4] = bagBank.loadImage("yy.png");
        actorImages[5] = bagBank.loadImage("fdc.png");
        actorImages[6] = bagBank.loadImage("10.png");
        actorImages[7] = bagBank.loadImage("11.png");

        bagItems[0] = bagBank.loadImage("yjs.png");
        bagItems[1] = bagBank.loadImage("dp.png");
        bagItems[2] = bagBank.loadImage("kz.png");
        bagItems[3] = bagBank.loadImage("yh.png");
        bagItems[4] = bagBank.loadImage("zhp.png");
        bagItems[5] = bagBank.loadImage("yz.png");

        introImages2[0] = bagBank.loadImage("point01.png");
        introImages2[1] = bagBank.loadImage("point02.png");
        introImages2[2] = bagBank.loadImage("point03.png");
        introImages2[3] = bagBank.loadImage("point04.png");
        // 加载其他素材
        buildMenuImage = bagBank.loadImage("frame01.png");
        frame02Image = bagBank.loadImage("frame02.png");
        frameImage = bagBank.loadImage("frame03.png");
        // panelImage points to the same image as buildMenuImage. loadWorldMapImages also writes
        // frameImage and panelImage, so whichever loader ran last decides them.
        panelImage = buildMenuImage;
    }

    private void releaseActorImages() {
        // 释放资源内存
        iconImages = null;
        actionImages = null;
        actorImages = null;
        bagItems = null;
        introImages2 = null;
        buildMenuImage = null;
        frame02Image = null;
        frameImage = null;
        // bagBank must be non-null, so call this once per loadActorImages.
        bagBank.clear();
        bagBank = null;
        System.gc();
    }

    private void releasePieceImages() {
        // 释放资源内存
        mapSprites = null;
        mapBank.clear();
        mapBank = null;
        System.gc();
    }

	/**
	 * Returns false when the save could not be written.
	 */
	private boolean saveState() {
		int n;
		int item;
		int k;
		int j;
		int i;
		// Copy object ids into plain arrays; 100 marks an empty slot
		for (item = 0; item < 8; ++item) {
			if (this.carriedItems[item] != null) {
				this.heroIds[item] = this.carriedItems[item].index;
			} else {
				this.heroIds[item] = 100;
			}
			if (this.buildings[item] != null) {
				this.monsterIds[item] = this.buildings[item].id;
			} else {
				this.monsterIds[item] = 100;
			}
		}

		for (i = 0; i < 3; ++i) {
			for (j = 0; j < 4; ++j) {
				for (k = 0; k < 12; ++k) {
					if (this.cellGrid[i][j].buildings[k] != null) {
						this.officerValues[i][j][k] = this.cellGrid[i][j].buildings[k].type;
					} else {
						this.officerValues[i][j][k] = 100;
					}
				}
			}
		}

		for (i = 0; i < 3; ++i) {
			for (j = 0; j < 20; ++j) {
				if (this.cellGrid[i][0].heroes[j] != null) {
					this.itemLevels[i][j] = this.cellGrid[i][0].heroes[j].index;
				} else {
					this.itemLevels[i][j] = 100;
				}
			}
		}

		// k flattens rows 0..2 × columns 1..3 into nine entries. Only the first 6 heroes of those
		// cells are kept, while column 0 keeps 20.
		k = 0;
		for (i = 0; i < 3; ++i) {
			for (j = 0; j < 3; ++j) {
				for (n = 0; n < 6; ++n) {
					if (this.cellGrid[i][j + 1].heroes[n] != null) {
						this.itemLevels2[k][n] = this.cellGrid[i][j + 1].heroes[n].index;
					} else {
						this.itemLevels2[k][n] = 100;
					}
				}

				++k;
			}
		}

		for (i = 0; i < 20; ++i) {
			if (fortresses[i] != null) {
				// The type is stored one higher than it is held.
				this.fortressData[i][0] = fortresses[i].type + 1;
				this.fortressData[i][1] = fortresses[i].owner;
				this.fortressData[i][2] = fortresses[i].level;
			} else {
				this.fortressData[i][0] = 100;
				this.fortressData[i][1] = 100;
				this.fortressData[i][2] = 100;
			}
		}
		for (i = 0; i < 4; ++i) {
			// With a null player these ids keep whatever the previous save left in them.
			if (this.player != null) {
				if (this.player.companions[i] != null) {
					this.cityIds[i] = this.player.companions[i].index;
				} else {
					this.cityIds[i] = 100;
				}
			}
		}
		for (i = 0; i < 23; ++i) {
			if (this.player != null) {
				if (this.player.items[i] != null) {
					this.cityDataValues[i][0] = this.player.items[i].type;
					this.cityDataValues[i][1] = this.player.items[i].count;
				} else {
					this.cityDataValues[i][0] = 100;
					this.cityDataValues[i][1] = 100;
				}
			}
		}
		this.saveManager = new StorageChecker(this);
		StorageChecker saver = this.saveManager;
		saver.buffer = new byte[750];
		boolean saved = true;

		try {
			// This is cleared before the flag byte is built, so the value 4 is never set in byte
			// 560 on this path.
			saver.game.gameStarted = false;
			byte[] data = saver.buffer;
			k = saver.game.gameStarted ? 4 : 0;
			n = saver.game.bagReady ? 2 : 0;
			i = k + n;
			i += saver.game.extendedSave ? 1 : 0;
			// Flag byte: 4 for gameStarted, 2 for bagReady, 1 for extendedSave. With bagReady and
			// extendedSave set it holds 3.
			data[560] = (byte) (i & 255);

			saver.buffer[0] = (byte) (stageIndex & 255);
			saver.buffer[1] = (byte) (year & 255);
			saver.buffer[2] = (byte) (month & 255);
			saver.buffer[3] = (byte) (day & 255);
			saver.buffer[709] = (byte) (saver.game.musicVolume & 255);

			// Each city value is split into high, middle and low bytes kept in three separate blocks
			for (k = 0; k < 3; ++k) {
				for (n = 0; n < 4; ++n) {
					if (saver.game.cellGrid[k][n] != null) {
						for (j = 0; j < 7; ++j) {
							if (j == 0) {
								saver.buffer[4 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].population >> 16 & 255);
								saver.buffer[88 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].population >> 8 & 255);
								saver.buffer[172 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].population & 255);
							} else if (j == 1) {
								saver.buffer[4 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].baseIncome >> 16 & 255);
								saver.buffer[88 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].baseIncome >> 8 & 255);
								saver.buffer[172 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].baseIncome & 255);
							} else if (j == 2) {
								saver.buffer[4 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].funds >> 16 & 255);
								saver.buffer[88 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].funds >> 8 & 255);
								saver.buffer[172 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].funds & 255);
								// The masks undo sign extension of the signed bytes, so this
								// prints the funds value reassembled from its three parts.
								System.out.println((saver.buffer[4 + k * 28 + n * 7 + j] << 16 & 16711680) + (saver.buffer[88 + k * 28 + n * 7 + j] << 8 & '\uff00') + (saver.buffer[172 + k * 28 + n * 7 + j] & 255));
							} else if (j == 3) {
								saver.buffer[4 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].spare >> 16 & 255);
								saver.buffer[88 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].spare >> 8 & 255);
								saver.buffer[172 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].spare & 255);
							} else if (j == 4) {
								saver.buffer[4 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].soldiers >> 16 & 255);
								saver.buffer[88 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].soldiers >> 8 & 255);
								saver.buffer[172 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].soldiers & 255);
							} else if (j == 5) {
								saver.buffer[4 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].engineers >> 16 & 255);
								saver.buffer[88 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].engineers >> 8 & 255);
								saver.buffer[172 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].engineers & 255);
							} else if (j == 6) {
								saver.buffer[4 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].heroCount >> 16 & 255);
								saver.buffer[88 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].heroCount >> 8 & 255);
								saver.buffer[172 + k * 28 + n * 7 + j] = (byte) (saver.game.cellGrid[k][n].heroCount & 255);
							}
						}
					}
				}
			}

			for (k = 0; k < 3; ++k) {
				for (n = 0; n < 4; ++n) {
					// Board cells fill 256..267, directly after the low-byte block.
					saver.buffer[256 + k * 4 + n] = (byte) (saver.game.boardCells[k][n] & 255);
				}
			}
			saver.buffer[268] = (byte) (saver.game.encounterCount & 255);
			saver.buffer[269] = (byte) (cellRow & 255);
			// Monster ids go to 270..277 and hero ids go to 280..287.
			for (k = 0; k < 8; ++k) {
				saver.buffer[270 + k] = (byte) (saver.game.monsterIds[k] & 255);
				saver.buffer[280 + k] = (byte) (saver.game.heroIds[k] & 255);
			}
			for (k = 0; k < 3; ++k) {
				for (n = 0; n < 4; ++n) {
					for (i = 0; i < 12; ++i) {
						// 290 + k*48 + n*12 + i covers 290..433.
						saver.buffer[290 + k * 48 + n * 12 + i] = (byte) (saver.game.officerValues[k][n][i] & 255);
					}
				}
			}

			for (k = 0; k < 3; ++k) {
				for (n = 0; n < 20; ++n) {
					// 435 + k*20 + n covers 435..494.
					saver.buffer[435 + k * 20 + n] = (byte) (saver.game.itemLevels[k][n] & 255);
				}
			}

			for (k = 0; k < 9; ++k) {
				for (n = 0; n < 6; ++n) {
					// 500 + k*6 + n covers 500..553, for the nine entries flattened above.
					saver.buffer[500 + k * 6 + n] = (byte) (saver.game.itemLevels2[k][n] & 255);
				}
			}

			saver.buffer[561] = (byte) (currentRow & 255);
			saver.buffer[562] = (byte) (slot & 255);
			// Sixteen-bit coordinates are split, with high bytes at 563..568 and low bytes at
			// 680..685. A reader must join each pair from these two separate ranges.
			saver.buffer[563] = (byte) (mapTargetX >> 8 & 255);
			saver.buffer[680] = (byte) (mapTargetX & 255);
			saver.buffer[564] = (byte) (mapTargetY >> 8 & 255);
			saver.buffer[681] = (byte) (mapTargetY & 255);
			saver.buffer[565] = (byte) (heroX >> 8 & 255);
			saver.buffer[682] = (byte) (heroX & 255);
			saver.buffer[566] = (byte) (heroY >> 8 & 255);
			saver.buffer[683] = (byte) (heroY & 255);
			saver.buffer[567] = (byte) (saver.game.map.offsetX >> 8 & 255);
			saver.buffer[684] = (byte) (saver.game.map.offsetX & 255);
			saver.buffer[568] = (byte) (saver.game.map.offsetY >> 8 & 255);
			saver.buffer[685] = (byte) (saver.game.map.offsetY & 255);
			// The block from 570 to 729 is written only when extendedSave is set. Otherwise those
			// bytes stay zero in the fresh 750-byte buffer.
			if (saver.game.extendedSave) {
				for (k = 0; k < 20; ++k) {
					saver.buffer[570 + k] = (byte) (saver.game.fortressData[k][0] & 255);
					saver.buffer[590 + k] = (byte) (saver.game.fortressData[k][1] & 255);
					saver.buffer[710 + k] = (byte) (saver.game.fortressData[k][2] & 255);
				}
				// The gold, food, supplies and savings totals keep their high byte in 611..618 and
				// their middle and low bytes as pairs in 686..699.
				saver.buffer[611] = (byte) (saver.game.player.gold >> 16 & 255);
				saver.buffer[686] = (byte) (saver.game.player.gold >> 8 & 255);
				saver.buffer[687] = (byte) (saver.game.player.gold & 255);
				saver.buffer[612] = (byte) (saver.game.player.food >> 16 & 255);
				saver.buffer[688] = (byte) (saver.game.player.food >> 8 & 255);
				saver.buffer[689] = (byte) (saver.game.player.food & 255);
				saver.buffer[613] = (byte) (saver.game.player.supplies >> 16 & 255);
				saver.buffer[690] = (byte) (saver.game.player.supplies >> 8 & 255);
				saver.buffer[691] = (byte) (saver.game.player.supplies & 255);
				saver.buffer[614] = (byte) (saver.game.player.savings >> 16 & 255);
				saver.buffer[692] = (byte) (saver.game.player.savings >> 8 & 255);
				saver.buffer[693] = (byte) (saver.game.player.savings & 255);
				saver.buffer[615] = (byte) (saver.game.enemyCommander.gold >> 16 & 255);
				saver.buffer[694] = (byte) (saver.game.enemyCommander.gold >> 8 & 255);
				saver.buffer[695] = (byte) (saver.game.enemyCommander.gold & 255);
				saver.buffer[616] = (byte) (saver.game.enemyCommander.food >> 16 & 255);
				saver.buffer[696] = (byte) (saver.game.enemyCommander.food >> 8 & 255);
				saver.buffer[697] = (byte) (saver.game.enemyCommander.food & 255);
				saver.buffer[617] = (byte) (saver.game.enemyCommander.supplies >> 16 & 255);
				saver.buffer[698] = (byte) (saver.game.enemyCommander.supplies >> 8 & 255);
				saver.buffer[699] = (byte) (saver.game.enemyCommander.supplies & 255);
				saver.buffer[618] = (byte) (saver.game.enemyCommander.savings & 255);
				saver.buffer[619] = (byte) (saver.game.player.x >> 8 & 255);
				saver.buffer[700] = (byte) (saver.game.player.x & 255);
				saver.buffer[620] = (byte) (saver.game.player.y >> 8 & 255);
				saver.buffer[701] = (byte) (saver.game.player.y & 255);
				saver.buffer[621] = (byte) (saver.game.player.facing & 255);
				saver.buffer[622] = (byte) (saver.game.enemyCommander.x >> 8 & 255);
				saver.buffer[702] = (byte) (saver.game.enemyCommander.x & 255);
				saver.buffer[623] = (byte) (saver.game.enemyCommander.y >> 8 & 255);
				saver.buffer[703] = (byte) (saver.game.enemyCommander.y & 255);
				saver.buffer[624] = (byte) (saver.game.enemyCommander.facing & 255);
				for (k = 0; k < 4; ++k) {
					saver.buffer[625 + k] = (byte) (saver.game.cityIds[k] & 255);
				}
				for (k = 0; k < 23; ++k) {
					saver.buffer[630 + k] = (byte) (saver.game.cityDataValues[k][0] & 255);
					saver.buffer[655 + k] = (byte) (saver.game.cityDataValues[k][1] & 255);
				}
			}
			// Both branches write the same buffer, and only this branch runs the extra call first.
			if (saver.hasSave()) {
				try {
					RecordStore.deleteStore("temp");
				} catch (RecordStoreException ex) {
					// A failure here is only printed, and the record is still opened and written
					// below.
					System.err.println(ex.getMessage());
				}

				saver.storage = RecordStore.open("temp", true);
				saver.storage.addRecord(saver.buffer, 0, saver.buffer.length);
				saver.close();
			} else {
				saver.storage = RecordStore.open("temp", true);
				saver.storage.addRecord(saver.buffer, 0, saver.buffer.length);
				saver.close();
			}

			saver.buffer = null;
		} catch (NullPointerException | RecordStoreException e) {
			System.out.println("cun");
			saved = false;
		}
		this.saveManager = null;
		return saved;
	}

	private void paintLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(this.loadingImages[0], screenWidth / 2, screenHeight / 2 - 39, 17);
		// This is 1..4, because abs(nextInt() % 4) is 0..3. loadingImages needs at least five
		// entries, and a new one is picked on every paint.
		this.roll = Math.abs(this.random.nextInt() % 4) + 1;
		g.drawImage(this.loadingImages[this.roll], screenWidth / 2, screenHeight / 2 - 7, 17);
	}

	private void paintCityMenu(Graphics g, int x, int y) {
		// The header names city stats only in mode 0 with actionKind -10 and dialogType 1, and
		// hero stats otherwise.
		drawTiledBorder(g, 40, 70, 12, 12, this.frameImage, 2, 2);
		g.setColor(0);
		if (this.mode == 0 && this.actionKind == -10 && this.dialogType == 1) {
			g.drawString("城池", 46, 75, 0);
			g.drawString("资金", 94, 75, 0);
			g.drawString("粮食", 130, 75, 0);
			g.drawString("士兵", 166, 75, 0);
		} else {
			g.drawString("武将", 46, 75, 0);
			g.drawString("武力", 94, 75, 0);
			g.drawString("智力", 130, 75, 0);
			g.drawString("魅力", 166, 75, 0);
		}

		// Highlight bar behind the selected row, shaded dark to light and back
		g.setRGB(82, 58, 25);
		// The bar is 20 one-pixel lines starting at cursorRow*22+100. Rows are 22 pixels apart, so
		// 2 pixels stay unshaded. For example, cursorRow 2 shades y 144..163.
		g.fillRect(44, this.cursorRow * 22 + 100, 160, 1);
		g.setRGB(115, 74, 25);
		g.fillRect(44, this.cursorRow * 22 + 100 + 1, 160, 1);
		g.setRGB(140, 90, 25);
		g.fillRect(44, this.cursorRow * 22 + 100 + 2, 160, 1);
		g.setRGB(165, 115, 25);
		g.fillRect(44, this.cursorRow * 22 + 100 + 3, 160, 1);
		g.setRGB(189, 132, 16);
		g.fillRect(44, this.cursorRow * 22 + 100 + 4, 160, 1);
		g.setRGB(189, 132, 16);
		g.fillRect(44, this.cursorRow * 22 + 100 + 5, 160, 1);
		g.setRGB(222, 148, 16);
		g.fillRect(44, this.cursorRow * 22 + 100 + 6, 160, 1);
		g.setRGB(222, 148, 16);
		g.fillRect(44, this.cursorRow * 22 + 100 + 7, 160, 1);
		g.setRGB(247, 165, 16);

		// Lines +8..+11 all take the brightest colour set just above.
		for (int k = 1; k < 5; ++k) {
			g.fillRect(44, this.cursorRow * 22 + 100 + 7 + k, 160, 1);
		}

		g.setRGB(222, 148, 16);
		g.fillRect(44, this.cursorRow * 22 + 100 + 12, 160, 1);
		g.setRGB(222, 148, 16);
		g.fillRect(44, this.cursorRow * 22 + 100 + 13, 160, 1);
		g.setRGB(189, 132, 16);
		g.fillRect(44, this.cursorRow * 22 + 100 + 14, 160, 1);
		g.setRGB(189, 132, 16);
		g.fillRect(44, this.cursorRow * 22 + 100 + 15, 160, 1);
		g.setRGB(165, 115, 25);
		g.fillRect(44, this.cursorRow * 22 + 100 + 16, 160, 1);
		g.setRGB(140, 90, 25);
		g.fillRect(44, this.cursorRow * 22 + 100 + 17, 160, 1);
		g.setRGB(115, 74, 25);
		g.fillRect(44, this.cursorRow * 22 + 100 + 18, 160, 1);
		g.setRGB(82, 58, 25);
		g.fillRect(44, this.cursorRow * 22 + 100 + 19, 160, 1);

		for (int row = 0; row < 6; ++row) {
			if (this.mode != 0 || this.mode == 0 && this.dialogType == 0 || this.finished) {
				// Entries are read at cursorOffset+row, so cursorOffset+5 must stay inside heroes.
				if (this.cellGrid[0][cellRow].heroes[this.cursorOffset + row] == null) {
					// Move later entries up so the list has no gaps
					for (int k = 0; k < this.cellGrid[0][cellRow].heroes.length - 1; ++k) {
						if (this.cellGrid[0][cellRow].heroes[k] == null && this.cellGrid[0][cellRow].heroes[k + 1] != null) {
							this.cellGrid[0][cellRow].heroes[k] = this.cellGrid[0][cellRow].heroes[k + 1];
							this.cellGrid[0][cellRow].heroes[k + 1] = null;
						}
					}
				} else {
					// Flagged heroes are drawn in black with busyImage, and others are drawn in
					// white.
					if (!this.cellGrid[0][cellRow].heroes[this.cursorOffset + row].flag) {
						g.setRGB(255, 255, 255);
					} else {
						g.setRGB(0, 0, 0);
					}

					g.drawString(this.cellGrid[0][cellRow].heroes[this.cursorOffset + row].name, 46, row * 22 + 100, 0);
					g.drawString(String.valueOf(this.cellGrid[0][cellRow].heroes[this.cursorOffset + row].strength), 106, row * 22 + 100, 0);
					g.drawString(String.valueOf(this.cellGrid[0][cellRow].heroes[this.cursorOffset + row].wisdom), 138, row * 22 + 100, 0);
					g.drawString(String.valueOf(this.cellGrid[0][cellRow].heroes[this.cursorOffset + row].leadership), 172, row * 22 + 100, 0);
					if (this.cellGrid[0][cellRow].heroes[this.cursorOffset + row].alive) {
						g.drawImage(this.lingImage, screenWidth / 2, row * 22 + 100, 17);
					}

					if (this.cellGrid[0][cellRow].heroes[this.cursorOffset + row].flag) {
						g.drawImage(this.busyImage, screenWidth / 2, row * 22 + 100, 17);
					}
				}
			} else if (this.actionKind == -65) {
				g.setRGB(255, 255, 255);
				if (this.carriedItems[row] != null) {
					g.drawString(this.carriedItems[row].name, 46, row * 22 + 100, 0);
					g.drawString(String.valueOf(this.carriedItems[row].strength), 106, row * 22 + 100, 0);
					g.drawString(String.valueOf(this.carriedItems[row].wisdom), 138, row * 22 + 100, 0);
					g.drawString(String.valueOf(this.carriedItems[row].leadership), 172, row * 22 + 100, 0);
				} else if (this.carriedItems[row + 1] != null) {
					this.carriedItems[row] = this.carriedItems[row + 1];
					this.carriedItems[row + 1] = null;
				}
			} else {
				g.setRGB(255, 255, 255);
				if (this.buildings[row] != null) {
					g.drawString(this.buildings[row].name, 46, row * 22 + 100, 0);
					g.drawString(String.valueOf(this.buildings[row].funds), 106, row * 22 + 100, 0);
					g.drawString(String.valueOf(this.buildings[row].baseIncome), 138, row * 22 + 100, 0);
					g.drawString(String.valueOf(this.buildings[row].spare), 172, row * 22 + 100, 0);
				} else if (this.buildings[row + 1] != null) {
					this.buildings[row] = this.buildings[row + 1];
					this.buildings[row + 1] = null;
				}
			}
		}

		// The soft keys are drawn in this dialog state, or whenever activeCount is positive.
		if (this.mode == 0 && this.actionKind == -65 && this.dialogType == 1 && !this.finished) {
			drawSoftKeys(g, 2, 0);
		} else if (this.activeCount > 0) {
			drawSoftKeys(g, 2, 0);
		}

	}

	private void close() {
		music.close();
	}

    /**
     * Each state code frees the archives the previous screen used before it builds the next one,
     * so the old images are dropped and System.gc runs before the new archive is allocated.
     * Unknown codes do nothing.
     */
    private void changeState(byte state) {
        int i = 0;
        switch (state) {
            case 0:
                spriteBank = new ResourceArchive('l', 30);
                introSprites = new Image[6];
                for (; i < 6; i++) {
                    introSprites[i] = spriteBank.loadImage("lg" + i + ".png");
                }
                try {
                    splashImage = Image.load("/shouping.png");
                    // The splash image is optional: if it fails to load, splashImage stays null
                    // and the state change still completes.
                    break;
                } catch (Exception e) {
                    break;
                }
            case 5:
                // The save is read while the intro archive is still open, and the intro assets are
                // released only after that.
                loadSave();
                introSprites = null;
                splashImage = null;
                spriteBank.clear();
                spriteBank = null;
                System.gc();
                loadingMode = 0;
                loadFlashImages();
                break;
            case 10:
                if (backgroundBank != null) {
                    releaseBgImages();
                }
                if (hudBank != null) {
                    menuImages = null;
                    backgroundImage = null;
                    hudBank.clear();
                    hudBank = null;
                    System.gc();
                }
                if (iconBank != null) {
                    releaseHeadImages();
                }
                // All 3x12 cells are cleared so that state 30 sees cellGrid[0][0] as null and
                // rebuilds the grid for the current stageIndex.
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 12; col++) {
                        if (cellGrid[row][col] != null) {
                            cellGrid[row][col] = null;
                        }
                    }
                }
                if (boardBank != null) {
                    releaseWorldMapImages();
                }
                if (bagBank != null) {
                    releaseActorImages();
                }
                loadMenuImages(currentStage);
                loadingMode = 1;
                break;
            case 30:
                if (backgroundBank != null) {
                    releaseBgImages();
                }
                if (castleBank != null) {
                    releaseOfficerImages();
                }
                // A null cellGrid[0][0] marks an unbuilt grid. Only columns 0-3 of each row are
                // filled, from castleTable[stageIndex][row * 4 + col]; row 2, col 3 reads entry
                // 11.
                if (cellGrid[0][0] == null) {
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 4; col++) {
                            cellGrid[row][col] = new Region(castleTable[stageIndex][row * 4 + col]);
                        }
                    }
                }
                if (bagBank != null) {
                    releaseActorImages();
                }
                if (mapBank != null) {
                    releasePieceImages();
                }
                // The world map is loaded first even on a battle entry, and is released again a
                // few lines below when extendedSave is set.
                if (boardBank == null) {
                    loadWorldMapImages();
                }
                if (restoringSave) {
                    loadSave();
                }
                if (extendedSave) {
                    animState = 0;
                    animPending = false;
                    if (boardBank != null) {
                        releaseWorldMapImages();
                    }
                    loadActorImages();
                    loadPieceImages(stageIndex, currentRow);
                    loadingMode = 3;
                    // The battle layout index is mapLayout * 4 + slot, so layout 2 with slot 1
                    // gives 9. The same index selects unit positions, tileset sizes and the map to
                    // load.
                    if (mapLayout[stageIndex][currentRow] * 4 + slot == 1) {
                        heroState = 2;
                    } else {
                        heroState = 1;
                    }
                    // The commanders are created only when absent, so ones that already exist keep
                    // their state across re-entry.
                    if (player == null) {
                        // unitPositions rows hold x,y pairs: pair k sits at 2k and 2k + 1, so
                        // index 9 reads entries 18 and 19. Row 0 is the player and row 1 the
                        // enemy.
                        player = new Player2(stageIndex,
                                unitPositions[0][(mapLayout[stageIndex][currentRow] * 4 + slot) * 2],
                                unitPositions[0][(mapLayout[stageIndex][currentRow] * 4 + slot) * 2 + 1],
                                heroState);
                    }
                    if (enemyCommander == null) {
                        enemyCommander = new Player2(currentRow,
                                unitPositions[1][(mapLayout[stageIndex][currentRow] * 4 + slot) * 2],
                                unitPositions[1][(mapLayout[stageIndex][currentRow] * 4 + slot) * 2 + 1], 3);
                    }
                    // The share moved is the same truncated value subtracted from the city, so
                    // nothing is lost or created. With funds 95 at 30%, 28 moves and 67 stays.
                    // Case 2 empties the city, and any other attackShare moves nothing.
                    if (!restoringSave) {
                        // A new battle starts on a clear board, with no building or scroll left
                        // from the last one.
                        resetBoardState();
                        // the attacking army takes the chosen share of the city's funds and troops
                        switch (attackShare) {
                            case 0:
                                player.gold = cellGrid[0][cellRow].funds * 3 / 10;
                                player.food = cellGrid[0][cellRow].soldiers * 3 / 10;
                                player.supplies = cellGrid[0][cellRow].engineers * 3 / 10;
                                cellGrid[0][cellRow].funds -= cellGrid[0][cellRow].funds * 3 / 10;
                                cellGrid[0][cellRow].soldiers -= cellGrid[0][cellRow].soldiers * 3 / 10;
                                cellGrid[0][cellRow].engineers -= cellGrid[0][cellRow].engineers * 3 / 10;
                                break;
                            case 1:
                                player.gold = cellGrid[0][cellRow].funds * 6 / 10;
                                player.food = cellGrid[0][cellRow].soldiers * 6 / 10;
                                player.supplies = cellGrid[0][cellRow].engineers * 6 / 10;
                                cellGrid[0][cellRow].funds -= cellGrid[0][cellRow].funds * 6 / 10;
                                cellGrid[0][cellRow].soldiers -= cellGrid[0][cellRow].soldiers * 6 / 10;
                                cellGrid[0][cellRow].engineers -= cellGrid[0][cellRow].engineers * 6 / 10;
                                break;
                            case 2:
                                player.gold = cellGrid[0][cellRow].funds;
                                player.food = cellGrid[0][cellRow].soldiers;
                                player.supplies = cellGrid[0][cellRow].engineers;
                                cellGrid[0][cellRow].funds -= cellGrid[0][cellRow].funds;
                                cellGrid[0][cellRow].soldiers -= cellGrid[0][cellRow].soldiers;
                                cellGrid[0][cellRow].engineers -= cellGrid[0][cellRow].engineers;
                                break;
                            default:
                                break;
                        }
                        // Heroes flagged as marching leave the attacking city for the player's
                        // hero slots. heroCount drops once per hero that found a free slot.
                        for (int h = 0; h < cellGrid[0][cellRow].heroes.length; h++) {
                            if (cellGrid[0][cellRow].heroes[h] != null && cellGrid[0][cellRow].heroes[h].alive) {
                                for (int s = 0; s < 4; s++) {
                                    if (player.companions[s] == null) {
                                        player.companions[s] = cellGrid[0][cellRow].heroes[h];
                                        cellGrid[0][cellRow].heroes[h] = null;
                                    }
                                }
                                if (cellGrid[0][cellRow].heroes[h] == null)
                                    cellGrid[0][cellRow].heroCount--;
                            }
                        }
                        // The defending city hands over all its funds, and its troops are derived
                        // from them. Funds 300 give 20 soldiers (300/15) and 25 engineers
                        // (300/12). Soldiers and engineers are zeroed whatever they held.
                        enemyCommander.gold = cellGrid[currentRow][slot].funds;
                        enemyCommander.food = cellGrid[currentRow][slot].funds / 15;
                        enemyCommander.supplies = cellGrid[currentRow][slot].funds / 12;
                        cellGrid[currentRow][slot].funds = 0;
                        cellGrid[currentRow][slot].soldiers = 0;
                        cellGrid[currentRow][slot].engineers = 0;
                    } else {
                        // On a restore the saved values replace the share split above.
                        loadSave();
                    }
                    // This runs for both new and restored battles: the first four heroes of the
                    // defending city move to the enemy commander and leave the city's slots null.
                    for (int h = 0; h < 4; h++) {
                        if (cellGrid[currentRow][slot].heroes[h] != null) {
                            enemyCommander.companions[h] = cellGrid[currentRow][slot].heroes[h];
                            cellGrid[currentRow][slot].heroes[h] = null;
                        }
                    }
                    // Slot 0 loads the map named with the "hero" prefix; every other slot loads
                    // the one named with "map", both suffixed with the layout number.
                    if (slot != 0) {
                        map.loadMap(bagBank, bagBank,
                                tilesetSizes[0][mapLayout[stageIndex][currentRow] * 4 + slot],
                                tilesetSizes[1][mapLayout[stageIndex][currentRow] * 4 + slot],
                                mapLayout[stageIndex][currentRow] * 4 + slot,
                                "map" + mapLayout[stageIndex][currentRow]);
                    } else {
                        map.loadMap(bagBank, bagBank,
                                tilesetSizes[0][mapLayout[stageIndex][currentRow] * 4 + slot],
                                tilesetSizes[1][mapLayout[stageIndex][currentRow] * 4 + slot],
                                mapLayout[stageIndex][currentRow] * 4 + slot,
                                "hero" + mapLayout[stageIndex][currentRow]);
                    }
                } else {
                    loadingMode = 2;
                    // The world map always uses origin 98,14 and layout index 1.
                    map.loadMap(boardBank, boardBank, 98, 14, 1, "map1");
                }
                loadHeadImages(stageIndex);
                // The flag is cleared so that later entries into this state do not reload the
                // save.
                restoringSave = false;
                break;
            case 40:
                {
                    if (iconBank != null) {
                        releaseHeadImages();
                    }
                    if (bagBank != null) {
                        releaseActorImages();
                    }
                    if (mapBank != null) {
                        releasePieceImages();
                    }
                    if (boardBank != null) {
                        releaseWorldMapImages();
                    }
                    // These locals shadow the static flags for the rest of this block.
                    boolean firstBackground = GameState.firstBackground;
                    boolean alternateLetter = GameState.alternateLetter;
                    // The two flags pick one of four background/letter pairs. Images 2 and 3 are
                    // the same in every case.
                    backgroundBank = new ResourceArchive('w', 30);
                    bgImages = new Image[4];
                    if (firstBackground) {
                        bgImages[0] = backgroundBank.loadImage("background0.png");
                        if (alternateLetter) {
                            bgImages[1] = backgroundBank.loadImage("letter2.png");
                        } else {
                            bgImages[1] = backgroundBank.loadImage("letter0.png");
                        }
                    } else {
                        bgImages[0] = backgroundBank.loadImage("background1.png");
                        if (alternateLetter) {
                            bgImages[1] = backgroundBank.loadImage("letter3.png");
                        } else {
                            bgImages[1] = backgroundBank.loadImage("letter1.png");
                        }
                    }
                    bgImages[2] = backgroundBank.loadImage("0.png");
                    bgImages[3] = backgroundBank.loadImage("1.png");
                    initLetterScene();
                    break;
                }
            case 110:
                if (castleBank != null) {
                    releaseOfficerImages();
                }
                loadOfficerImages();
                break;
            default:
                break;
        }
    }

    private void drawTutorial(Graphics graphics) {
        // animCounter cycles through 0-10, eleven values. The % 3 and % 2 tests below use it for
        // bobbing and blinking.
        animCounter++;
        if (animCounter > 10) {
            animCounter = 0;
        }

        drawTiledBorder(graphics, 0, screenHeight - 64 + hudOffset + -10, screenWidth / 16, 5, selectBorder, 0, 0);
        Hero[] heroes = cellGrid[0][0].heroes;
        Hero.drawSprite(graphics, 4, screenHeight - 64 + 4 + hudOffset, flameSprites[0]);

        graphics.setColor(0);
        // On frames where animCounter % 3 == 0 the arrow is drawn 2 px lower, which makes it bob.
        // A wayFrame outside 0-9, such as -1, hides it.
        if (animCounter % 3 == 0) {
            if (wayFrame >= 0 && wayFrame <= 9) {
                if (wayImage != null) {
                    // way.png is a strip of ten equal frames: a 200-px-wide image gives 20-px
                    // frames, and frame 6 starts at x = 120.
                    int frameWidth = wayImage.getWidth() / 10;
                    int height = wayImage.getHeight();
                    graphics.drawRegion(wayImage, wayFrame * frameWidth, 0, frameWidth, height, 0, wayX - 5, wayY + 2 - 10, 0);
                } else {
                    try {
                        // The arrow image loads lazily. The frame that loads it draws nothing, and
                        // a failed load is retried on every later frame.
                        wayImage = Image.load("/way.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (wayFrame >= 0 && wayFrame <= 9) {
            if (wayImage != null) {
                int frameWidth = wayImage.getWidth() / 10;
                int height = wayImage.getHeight();
                graphics.drawRegion(wayImage, wayFrame * frameWidth, 0, frameWidth, height, 0, wayX - 5, wayY - 10, 0);
            } else {
                try {
                    wayImage = Image.load("/way.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // In phase 1 the digits 1-3 blink on their black boxes on every even animCounter value.
        if (phase == 1 && animCounter % 2 == 0) {
            graphics.fillRect(4, 6, 8, 10);
            drawNumberImage(graphics, digitImage, 1, 6, 6);
            graphics.fillRect(4, 22, 8, 10);
            drawNumberImage(graphics, digitImage, 2, 6, 24);
            graphics.fillRect(4, 44, 8, 10);
            drawNumberImage(graphics, digitImage, 3, 6, 46);
        }
        // These values take effect for the text drawn below in this same frame. The arrow and
        // border above already used the previous frame's values, so a phase change shows the arrow
        // one frame late.
        if (phase == 4) {
            // An offset of 100 pushes the text panel off a 320-px screen: 320 - 64 + 100 = 356.
            hudOffset = 100;
            wayFrame = 6;
            wayX = screenWidth / 2;
            wayY = screenHeight / 2;
        } else if (phase == 5) {
            hudOffset = 100;
            wayFrame = 4;
            wayX = screenWidth / 2;
            wayY = screenHeight / 2;
        } else if (phase == 6) {
            hudOffset = 100;
            wayFrame = 8;
            wayX = screenWidth / 2;
            wayY = screenHeight / 2;
        } else if (phase == 7) {
            hudOffset = 100;
            wayFrame = 2;
            wayX = screenWidth / 2;
            wayY = screenHeight / 2;
        } else if (phase == 9) {
            hudOffset = 100;
            wayFrame = 5;
            wayX = screenWidth / 2;
            wayY = screenHeight / 2;
        } else if (phase == 13) {
            hudOffset = 100;
            wayFrame = -1;
            wayX = 6;
            wayY = screenHeight - 20;
        } else if (phase == 17) {
            hudOffset = 100;
            wayFrame = 6;
            wayX = screenWidth / 2;
            wayY = screenHeight / 2;
        } else if (phase == 26) {
            hudOffset = 100;
            wayFrame = 5;
            wayX = screenWidth / 2;
            wayY = screenHeight / 2;
        } else if (phase == 30) {
            hudOffset = 100;
            wayFrame = 5;
            wayX = screenWidth / 2;
            wayY = screenHeight / 2;
        } else if (phase == 33) {
            hudOffset = 100;
            wayFrame = 5;
            wayX = screenWidth / 2;
            wayY = screenHeight + 100;
        } else if (phase == 43) {
            hudOffset = 100;
            wayFrame = -1;
            wayX = screenWidth - 15;
            wayY = screenHeight - 20;
        } else if (phase == 44) {
            hudOffset = 100;
            wayFrame = 8;
            wayX = screenWidth / 2;
            wayY = screenHeight / 2;
        } else if (phase == 53 || phase == 54 || phase == 55) {
            hudOffset = 100;
            wayFrame = -1;
            wayX = screenWidth - 15;
            wayY = screenHeight - 20;
        } else if (phase == 60) {
            hudOffset = 100;
            wayFrame = 6;
            wayX = screenWidth / 2;
            wayY = screenHeight / 2;
            inGameMenuOpen = false;
        } else if (phase == 61 || phase == 62) {
            // A negative offset lifts the panel 20 px, and the arrow is raised by the same 20 px.
            hudOffset = -20;
            wayFrame = 5;
            wayX = screenWidth - 18;
            wayY = screenHeight - 21 - 2 - 20;
        } else {
            hudOffset = 0;
            wayFrame = 5;
            wayX = screenWidth - 18;
            wayY = screenHeight - 21 - 2;
        }

        // Every phase used as an index needs a row of at least three strings in stageLabels.
        graphics.drawString(stageLabels[phase][0], 40, screenHeight - 64 + hudOffset, 0);
        graphics.drawString(stageLabels[phase][1], 40, screenHeight - 64 + hudOffset + 18, 0);
        graphics.drawString(stageLabels[phase][2], 40, screenHeight - 64 + hudOffset + 36, 0);
    }

    /**
     * Four cards are listed, starting at bagRow + baseOffset. The highlight moves in 25-px steps
     * of bagOffset, so the selected card is bagRow + baseOffset + bagOffset / 25; bagOffset 50
     * selects the third visible row. cardNames must reach index bagRow + baseOffset + 3.
     */
    private void drawShop(Graphics paramGraphics, int x, int y) {
        drawTiledBorder(paramGraphics, screenWidth / 2 - 56 + 0, 80, 7, 9, shopPanel, 0, 0);
        drawTiledBorder(paramGraphics, screenWidth / 2 - 64 + 0, 230, 8, 2, shopBorder, 0, 0);
        paramGraphics.setRGB(118, 81, 131);
        paramGraphics.fillRect(screenWidth / 2 - 56 + 26 + 0, 100, 60, 20);
        paramGraphics.fillRect(screenWidth / 2 - 56 + 26 + 0, 125, 60, 20);
        paramGraphics.fillRect(screenWidth / 2 - 56 + 26 + 0, 150, 60, 20);
        paramGraphics.fillRect(screenWidth / 2 - 56 + 26 + 0, 175, 60, 20);
        paramGraphics.setRGB(255, 255, 255);
        paramGraphics.drawRect(screenWidth / 2 - 56 + 26 + 0, bagOffset + 20 + 80, 60, 20);
        paramGraphics.drawRect(screenWidth / 2 - 56 + 25 + 0, bagOffset + 19 + 80, 62, 22);
        paramGraphics.drawString("价格：" + cardPrices[bagRow + baseOffset + bagOffset / 25], screenWidth / 2, 200, 17);
        for (int i = bagRow + baseOffset; i < bagRow + 4 + baseOffset; i++) {
            paramGraphics.drawString(cardNames[i], screenWidth / 2, (i - bagRow - baseOffset) * 25 + 24
                    + 80, 17);
        }
        if (buyResult == 0) {
            // scrolling description of the selected card
            paramGraphics.setClip(screenWidth / 2 - 56 + 0 + 4, 238, 104, 20);
            paramGraphics.drawString(cardDescriptions[bagRow + baseOffset + bagOffset / 25], screenWidth / 2 - 56
                    + 0 + 20 + bagTimer, 238, 0);
            // The description scrolls left 2 px per frame and restarts at x + 142 once scrollTimer
            // passes length * 12 + 106. A 10-character text restarts after 226 px, that is 113
            // frames.
            bagTimer -= 2;
            scrollTimer += 2;
            if (scrollTimer >= cardDescriptions[bagRow + baseOffset + bagOffset
                    / 25].length() * 12 + 106) {
                bagTimer = 142;
                scrollTimer = 0;
            }

            paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        } else if (buyResult == 1) {
            // Each result message stays for seven calls; on the seventh the counter resets and the
            // description scroll resumes.
            resultTimer2++;
            if (resultTimer2 > 6) {
                resultTimer2 = 0;
                buyResult = 0;
            }
            paramGraphics.drawString("购买成功", screenWidth / 2, 238, 17);
        } else if (buyResult == 2) {
            resultTimer2++;
            if (resultTimer2 > 6) {
                resultTimer2 = 0;
                buyResult = 0;
            }
            paramGraphics.drawString("金钱不够", screenWidth / 2, 238, 17);
        }
        paramGraphics.drawString("退出", screenWidth, screenHeight, 40);
    }

    private void drawHelpList(Graphics graphics) {
        if (!extendedSave) {
            drawTiledBorder(graphics, (screenWidth - 160) / 2, screenHeight / 2 - 80,
                    10, 10, selectBorder, 0, 0);

            for (int i = 0; i
                    < menuLabels[0].length; ++i) {
                graphics.setClip((screenWidth - 160) / 2,
                        screenHeight / 2 - 80 + 6, screenWidth, 140);

                graphics.drawString(menuLabels[0][i], screenWidth / 2,
                        screenHeight / 2 - 80 + 8 + i * 20 - listScroll, 17);
            }
        } else {
            drawTiledBorder(graphics, (screenWidth - 160) / 2, screenHeight / 2 - 80,
                    10, 10, shopBorder, 0, 0);

            for (int i = 0; i
                    < menuLabels[0].length; ++i) {
                graphics.setClip((screenWidth - 160) / 2,
                        screenHeight / 2 - 80 + 6, screenWidth, 140);

                graphics.drawString(menuLabels[1][i], screenWidth / 2,
                        screenHeight / 2 - 80 + 8 + i * 20 - listScroll, 17);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The bounds are strict, so a touch exactly on an edge counts as outside.
     */
    private boolean isTouchInside(int x, int y, int width, int height) {
        return (touchX > x) && (touchX < (x + width)) && (touchY > y)
                && (touchY < (y + height));
    }

    private void drawShareChooser(Graphics graphics) {
        drawTiledBorder(graphics, (screenWidth - 128) / 2,
                screenHeight / 2 - 64, 8, 10, selectBorder, 0, 0);

        // The three share options are drawn in white, and then the one matching attackShare is
        // redrawn in red on top of it.
        graphics.setRGB(150, 0, 150);

        // The attacking city's funds and troops, from which the share is taken.
        graphics.drawString("金钱：" + cellGrid[0][cellRow].funds, (screenWidth - 128) / 2 + 8,
                screenHeight / 2 - 64 + 8, 0);

        graphics.drawString("工程兵：" + cellGrid[0][cellRow].engineers, (screenWidth - 128) / 2 + 8,
                screenHeight / 2 - 64 + 28, 0);

        graphics.drawString("战斗兵：" + cellGrid[0][cellRow].soldiers, (screenWidth - 128) / 2 + 8,
                screenHeight / 2 - 64 + 48, 0);

        graphics.setColor(0);
        graphics.drawString("攻城金钱和兵力", screenWidth / 2,
                screenHeight / 2 - 64 + 68, 17);

        graphics.setRGB(255, 255, 255);
        graphics.drawString("百分之三十", screenWidth / 2,
                screenHeight / 2 - 64 + 88, 17);

        graphics.drawString("百分之六十", screenWidth / 2,
                screenHeight / 2 - 64 + 108, 17);

        graphics.drawString("百分之一百", screenWidth / 2,
                screenHeight / 2 - 64 + 128, 17);

        graphics.setRGB(255, 0, 0);

        switch (attackShare) {
            case 0:
                graphics.drawString("百分之三十", screenWidth / 2,
                        screenHeight / 2 - 64 + 88, 17);
                break;
            case 1:
                graphics.drawString("百分之六十", screenWidth / 2,
                        screenHeight / 2 - 64 + 108, 17);
                break;
            case 2:
                graphics.drawString("百分之一百", screenWidth / 2,
                        screenHeight / 2 - 64 + 128, 17);
        }

    }

    /**
     * Two 20-frame sets are loaded: one for faction and one for mapLayout[faction][target]. Names
     * count down from the faction, so faction 1, frame 7 loads "02-7.png". A faction of 0-3 keeps
     * the prefix a single digit.
     */
    private void loadPieceImages(int faction, int target) {
        mapBank = new ResourceArchive('r', 30);

        int[] dimensions = new int[]{2, 20};
        mapSprites = (Image[][]) Array.newInstance(Image.class, dimensions);

        for (int frame = 1; frame <= 20; ++frame) {
            mapSprites[0][frame - 1] = mapBank.loadImage("0" + (3 - faction) + "-" + frame + ".png");
        }

        for (int frame = 1; frame <= 20; ++frame) {
            mapSprites[1][frame - 1] = mapBank.loadImage("0" + (3 - mapLayout[faction][target]) + "-" + frame + ".png");
        }

    }

    private void drawInGameMenu(Graphics graphics) {
        if (!extendedSave) {
            drawTiledBorder(graphics, (screenWidth - 140) / 2,
                    screenHeight / 2 - 77 - 6, 10, 11, shopBorder, 2, 2);
        } else {
            drawTiledBorder(graphics, (screenWidth - 144) / 2,
                    screenHeight / 2 - 80 - 6, 9, 10, shopBorder, 0, 0);
        }

        graphics.setRGB(255, 255, 255);

        // Both label rows need six entries, and menuSelection must stay within 0-5.
        for (int i = 0; i
                < 6; ++i) {
            if (!extendedSave) {
                graphics.drawString(inGameMenuLabels[0][i], screenWidth / 2,
                        screenHeight / 2 - 77 + 8 + i * 22, 17);
            } else {
                graphics.drawString(inGameMenuLabels[1][i], screenWidth / 2,
                        screenHeight / 2 - 88 + 8 + i * 22, 17);
            }
        }

        graphics.setRGB(255, 0, 0);

        if (!extendedSave) {
            graphics.drawString(inGameMenuLabels[0][menuSelection], screenWidth / 2,
                    screenHeight / 2 - 77 + 8 + menuSelection * 22, 17);
        } else {
            graphics.drawString(inGameMenuLabels[1][menuSelection], screenWidth / 2,
                    screenHeight / 2 - 88 + 8 + menuSelection * 22, 17);
        }

    }

    /**
     * A nonzero kind stores a new Hero in carriedItems; kind 0 stores the home cell in buildings.
     * The first empty slot of 0-5 is used, and heroIndex is set only in that case. When all six
     * are full, slot 0 is cleared and the entry goes to index 6, so both arrays need at least
     * seven entries.
     */
    private void addToSlot(int heroId, int kind) {
        for (int i = 0; i < 6; ++i) {
            if (kind != 0) {
                if (carriedItems[i] == null) {
                    carriedItems[i] = new Hero(heroId);

                    heroIndex = i;
                    break;
                }
                if (i == 5) {
                    carriedItems[0] = null;
                    carriedItems[6] = new Hero(heroId);
                }
            } else {
                if (buildings[i] == null) {
                    buildings[i] = cellGrid[homeRow][homeCol];
                    break;
                }

                if (i == 5) {
                    buildings[0] = null;
                    buildings[6] = cellGrid[homeRow][homeCol];
                }
            }
        }

    }

    /**
     * A message stays up for ten frames. On the eleventh the timer resets and the animating,
     * dialog and aiming flags are cleared. errorCode must be a valid index into buildMessages.
     */
    private void drawMessage(Graphics graphics) {
        if (++messageTimer > 10) {
            messageTimer = 0;
            animating = false;
            dialogOpen = false;
            aiming = false;
        } else {
            animating = true;
            drawTiledBorder(graphics, (screenWidth - 112) / 2,
                    screenHeight / 2 - 24, 7, 3,
                    selectBorder, 0, 0);

            graphics.setRGB(255, 255, 255);
            graphics.drawString(buildMessages[errorCode], screenWidth / 2,
                    screenHeight / 2 - 10, 17);
        }

    }

  /**
   * Draws the date header, then advances the turn-end event sequence by one frame per call.
   * currentRow 0 shows harvests, row 1 runs an event for cellGrid[1], and row 2 runs one for
   * cellGrid[2] and closes the turn.
   */
  private void drawCalendarEvents(final Graphics g) {
    g.setRGB(51, 0, 0);
    g.fillRect(0, 0, 106, 18);
    g.setRGB(255, 255, 153);
    g.fillRect(1, 1, 104, 16);
    g.setRGB(255, 204, 0);
    g.fillRect(2, 2, 102, 14);
    // the date labels are cut out of the icon strip through the clip
    g.setClip(3, 3, 22, 12);
    g.drawImage(this.iconImage, 3, 3, 0);
    drawNumberImage(g, this.digitImage, GameState.year, 40, 4);
    // Each clip shows a different slice of the icon strip by shifting the image left. Here image x
    // 22..32 lands in screen x 45..55, after the 22-pixel first slice.
    g.setClip(45, 3, 11, 12);
    g.drawImage(this.iconImage, 23, 3, 0);
    drawNumberImage(g, this.digitImage, GameState.month, 62, 4);
    g.setClip(68, 3, 11, 12);
    g.drawImage(this.iconImage, 35, 3, 0);
    drawNumberImage(g, this.digitImage, GameState.day, 85, 4);
    g.setClip(91, 3, 11, 12);
    g.drawImage(this.iconImage, 47, 3, 0);
    // The clip must go back to the full screen, or everything drawn later is cut to the last
    // label.
    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    g.setRGB(255, 255, 255);
    if (this.cameraLocked) {
      this.eventLocked = true;
      GameState.animating = true;
      if (GameState.currentRow == 0) {
        // centerY drops twice per frame, at the label and at the number. From 160 on a 320-high
        // screen the text rises for about ten frames before the next region.
        if (this.centerY > GameState.screenHeight / 2 - 20) {
          g.setColor(0);
          g.drawString("\u6536\u83b7\u7cae\u98df\uff1a", GameState.screenWidth / 2 - 35, this.centerY-- - 24, 0);
          drawNumberImage(g, this.digitImage, this.cellGrid[0][GameState.slot].income(0), GameState.screenWidth / 2, this.centerY--);
          g.setRGB(255, 255, 255);
        }
        else if (++GameState.slot > 3) {
          GameState.slot = 3;
          GameState.currentRow = 1;
          GameState.slot = 0;
          // nextInt() % N keeps the sign, so abs gives 0..N-1.
          this.roll = Math.abs(this.random.nextInt() % 100);
          this.option = Math.abs(this.random.nextInt() % 3);
          this.choice = Math.abs(this.random.nextInt() % 4);
        }
        else {
          this.cellGrid[0][GameState.slot].income = 0;
          this.cellGrid[0][GameState.slot].incomeDirty = false;
          this.centerY = GameState.screenHeight / 2;
        }
      }
      else if (GameState.currentRow == 1) {
        ++this.phaseTicks;
        // Only rolls 41..54 (14 of 100) trigger the loss event. Otherwise a quote pair is shown
        // for 25 frames.
        if (this.roll > 40 && this.roll < 55) {
          // Frames 0..24 show labels and 25..49 show the losses. At frame 50 the loss is applied
          // once and the next row starts.
          if (this.phaseTicks < 50) {
            drawTiledBorder(g, (GameState.screenWidth - 224) / 2, 100, 14, 5, this.panelImage, 0, 0);
            g.setRGB(255, 255, 255);
            if (this.cellGrid[1][this.choice] != null) {
              g.drawString(this.cellGrid[1][this.choice].name, (GameState.screenWidth - 224) / 2, 106, 0);
            }
            GameState.slot = this.choice;
            g.setColor(0);
            if (this.phaseTicks < 25) {
              for (int i = 0; i < 3; ++i) {
                g.drawString(this.choiceLabels[this.choice][i], (GameState.screenWidth - 224) / 2 + 60, i * 20 + 56 + 50, 0);
              }
            }
            else if (this.choice == 0) {
              // Choice 0 divides by 9 because choice * 3 would be zero. Choices 1..3 divide by 3,
              // 6 and 9. For example, baseIncome 900 and roll 50 give a loss of 150 for choice 0
              // and 200 for choice 2.
              g.drawString(new StringBuffer().append("\u7cae\u98df\u51cf\u5c11").append(this.cellGrid[1][this.choice].baseIncome / 9 + this.roll).toString(), GameState.screenWidth / 2, 112, 0x11);
              g.drawString(new StringBuffer().append("\u91d1\u94b1\u51cf\u5c11").append(this.cellGrid[1][this.choice].funds / 9 + this.roll).toString(), GameState.screenWidth / 2, 132, 0x11);
            }
            else {
              g.drawString(new StringBuffer().append("\u7cae\u98df\u51cf\u5c11").append(this.cellGrid[1][this.choice].baseIncome / (this.choice * 3) + this.roll).toString(), GameState.screenWidth / 2, 112, 0x11);
              g.drawString(new StringBuffer().append("\u91d1\u94b1\u51cf\u5c11").append(this.cellGrid[1][this.choice].funds / (this.choice * 3) + this.roll).toString(), GameState.screenWidth / 2, 132, 0x11);
            }
          }
          else {
            if (this.choice == 0) {
              // Uses the same formula as the text shown during frames 25..49. Change both together
              // so the shown and applied losses match.
              this.cellGrid[1][this.choice].baseIncome -= this.cellGrid[1][this.choice].baseIncome / 9 + this.roll;
              this.cellGrid[1][this.choice].funds -= this.cellGrid[1][this.choice].funds / 9 + this.roll;
            }
            else {
              this.cellGrid[1][this.choice].baseIncome -= this.cellGrid[1][this.choice].baseIncome / (this.choice * 3) + this.roll;
              this.cellGrid[1][this.choice].funds -= this.cellGrid[1][this.choice].funds / (this.choice * 3) + this.roll;
            }
            GameState.currentRow = 2;
            GameState.slot = 0;
            this.phaseTicks = 0;
            this.roll = Math.abs(this.random.nextInt() % 100);
            this.option = Math.abs(this.random.nextInt() % 3);
            this.choice = Math.abs(this.random.nextInt() % 4);
          }
        }
        else if (this.phaseTicks < 25) {
          drawTiledBorder(g, (GameState.screenWidth - 224) / 2, 100, 14, 5, this.panelImage, 0, 0);
          // option 0..2 picks a pair of lines, so each quote row needs at least six strings.
          g.drawString(this.battleQuotesA[GameState.currentRow][this.option * 2], GameState.screenWidth / 2, 112, 0x11);
          g.drawString(this.battleQuotesA[GameState.currentRow][this.option * 2 + 1], GameState.screenWidth / 2, 134, 0x11);
        }
        else {
          GameState.currentRow = 2;
          GameState.slot = 0;
          this.phaseTicks = 0;
          this.roll = Math.abs(this.random.nextInt() % 100);
          this.option = Math.abs(this.random.nextInt() % 3);
          this.choice = Math.abs(this.random.nextInt() % 4);
        }
      }
      else {
        ++this.phaseTicks;
        if (this.roll > 40 && this.roll < 55) {
          if (this.phaseTicks < 50) {
            this.endOfTurn = false;
            drawTiledBorder(g, (GameState.screenWidth - 224) / 2, 100, 14, 5, this.panelImage, 0, 0);
            g.setRGB(255, 255, 255);
            g.drawString(this.cellGrid[2][this.choice].name, (GameState.screenWidth - 224) / 2 + 4, 106, 0);
            GameState.slot = this.choice;
            g.setColor(0);
            if (this.phaseTicks < 25) {
              for (int j = 0; j < 3; ++j) {
                g.drawString(this.choiceLabels[this.choice][j], (GameState.screenWidth - 224) / 2 + 60, j * 20 + 56 + 50, 0);
              }
            }
            else if (this.choice == 0) {
              g.drawString(new StringBuffer().append("\u7cae\u98df\u51cf\u5c11").append(this.cellGrid[2][this.choice].baseIncome / 9 + this.roll).toString(), GameState.screenWidth / 2, 112, 0x11);
              g.drawString(new StringBuffer().append("\u91d1\u94b1\u51cf\u5c11").append(this.cellGrid[2][this.choice].funds / 9 + this.roll).toString(), GameState.screenWidth / 2, 132, 0x11);
            }
            else {
              g.drawString(new StringBuffer().append("\u7cae\u98df\u51cf\u5c11").append(this.cellGrid[2][this.choice].baseIncome / (this.choice * 3) + this.roll).toString(), GameState.screenWidth / 2, 112, 0x11);
              g.drawString(new StringBuffer().append("\u91d1\u94b1\u51cf\u5c11").append(this.cellGrid[2][this.choice].funds / (this.choice * 3) + this.roll).toString(), GameState.screenWidth / 2, 132, 0x11);
            }
          }
          else {
            if (this.choice == 0) {
              this.cellGrid[2][this.choice].baseIncome -= this.cellGrid[2][this.choice].baseIncome / 9 + this.roll;
              this.cellGrid[2][this.choice].funds -= this.cellGrid[2][this.choice].funds / 9 + this.roll;
            }
            else {
              this.cellGrid[2][this.choice].baseIncome -= this.cellGrid[2][this.choice].baseIncome / (this.choice * 3) + this.roll;
              this.cellGrid[2][this.choice].funds -= this.cellGrid[2][this.choice].funds / (this.choice * 3) + this.roll;
            }
            this.endOfTurn = true;
          }
        }
        else if (this.phaseTicks < 25) {
          this.endOfTurn = false;
          drawTiledBorder(g, (GameState.screenWidth - 224) / 2, 100, 14, 5, this.panelImage, 0, 0);
          g.drawString(this.battleQuotesA[GameState.currentRow][this.option * 2], GameState.screenWidth / 2, 112, 0x11);
          g.drawString(this.battleQuotesA[GameState.currentRow][this.option * 2 + 1], GameState.screenWidth / 2, 134, 0x11);
        }
        else {
          this.endOfTurn = true;
        }
        // Clears every event flag first, so the next turn starts from row 0 whatever happens
        // below.
        if (this.endOfTurn) {
          GameState.currentRow = 0;
          GameState.slot = 0;
          this.phaseTicks = 0;
          this.eventLocked = false;
          this.cameraLocked = false;
          GameState.animating = false;
          // In months 1..6 of year 1, only cityLevels change, and baseYield, baseUpkeep and
          // baseCoins keep their earlier values. Months 1, 5 and 6 all fall to the last branch.
          if (GameState.year == 1 && GameState.month <= 6) {
            if (GameState.month == 2) {
              this.cityLevels[0] = 2;
              this.cityLevels[1] = 2;
              this.cityLevels[2] = 1;
              this.cityLevels[3] = 1;
            }
            else if (GameState.month == 3) {
              this.cityLevels[0] = 3;
              this.cityLevels[1] = 3;
              this.cityLevels[2] = 2;
              this.cityLevels[3] = 2;
            }
            else if (GameState.month == 4) {
              this.cityLevels[0] = 5;
              this.cityLevels[1] = 4;
              this.cityLevels[2] = 3;
              this.cityLevels[3] = 3;
            }
            else {
              this.cityLevels[0] = 6;
              this.cityLevels[1] = 4;
              this.cityLevels[2] = 4;
              this.cityLevels[3] = 4;
            }
          }
          else if (GameState.year == 1 && GameState.month <= 12 && GameState.month > 6) {
            this.baseYield = 500;
            this.baseUpkeep = 50;
            this.baseCoins = 800;
          }
          else if (GameState.year == 2 && GameState.month <= 6) {
            this.baseYield = 1000;
            this.baseUpkeep = 100;
            this.baseCoins = 1000;
          }
          else if (GameState.year == 2 && GameState.month <= 12 && GameState.month > 6) {
            this.baseYield = 1500;
            this.baseUpkeep = 150;
            this.baseCoins = 1500;
          }
          else {
            this.baseYield = 1900;
            this.baseUpkeep = 190;
            this.baseCoins = 2500;
          }
          // Growth for cellGrid[1] and cellGrid[2]. Column 0 gets larger constants. With roll 200,
          // baseYield 500 and cityLevels[0] = 3, income grows by (200 + 400 + 500) * 3 = 3300.
          for (int k = 1; k < 3; ++k) {
            for (int l = 0; l < 4; ++l) {
              this.roll = Math.abs(this.random.nextInt() % 500);
              if (l == 0) {
                this.cellGrid[k][l].baseIncome += (this.roll + 400 + this.baseYield) * this.cityLevels[l];
                this.cellGrid[k][l].spare += this.roll / 10 + 40 + this.baseUpkeep;
                this.cellGrid[k][l].funds += this.baseCoins + this.roll;
              }
              else {
                this.cellGrid[k][l].baseIncome += (this.roll + 300 + this.baseYield) * this.cityLevels[l];
                this.cellGrid[k][l].spare += this.roll / 10 + 30 + this.baseUpkeep;
                this.cellGrid[k][l].funds += this.baseCoins + this.roll / 3;
              }
            }
          }
          for (int n = 0; n < 4; ++n) {
            for (int m = 0; m < this.cellGrid[0][n].heroSlots[n]; ++m) {
              if (this.cellGrid[0][n].heroes[m] != null) {
                final Hero hero = this.cellGrid[0][n].heroes[m];
                // A hero's spare counts down one per turn. At zero it stays at zero and eventFlag
                // is cleared.
                hero.spare--;
                if (hero.spare < 0) {
                  hero.spare = 0;
                  hero.flag = false;
                }
              }
            }
          }
          // Each turn adds 10 days against a 30-day month. Day 12 goes to 22, then 32, which rolls
          // to day 1 of the next month.
          GameState.day += 10;
          // The first turn places the four starting buildings, ids 0..3. Each uses the coordinate
          // pair at b * 2 and b * 2 + 1.
          if (this.turnIndex == 0) {
            for (int r = 1; r < 3; ++r) {
              for (int c = 0; c < 4; ++c) {
                for (int b = 0; b < 4; ++b) {
                  this.cellGrid[r][c].build(this.cardSlots[b], b, b,
                      this.coords[GameState.mapLayout[GameState.stageIndex][r] * 4 + c][b * 2],
                      this.coords[GameState.mapLayout[GameState.stageIndex][r] * 4 + c][b * 2 + 1], 1);
                }
              }
            }
          }
          else {
            for (int r = 1; r < 3; ++r) {
              for (int c = 0; c < 4; ++c) {
                // A buildSchedule entry of 0 means no building. Other values are image index + 1.
                // New ids start at 4 after the starting four.
                if (this.cellGrid[r][c] != null && this.buildSchedule[c][this.turnIndex - 1] != 0) {
                  this.cellGrid[r][c].build(this.cardSlots[this.buildSchedule[c][this.turnIndex - 1] - 1],
                      this.buildCount[r - 1][c] + 4, this.buildSchedule[c][this.turnIndex - 1] - 1,
                      this.coords[GameState.mapLayout[GameState.stageIndex][r] * 4 + c][(this.buildCount[r - 1][c] + 4) * 2],
                      this.coords[GameState.mapLayout[GameState.stageIndex][r] * 4 + c][(this.buildCount[r - 1][c] + 4) * 2 + 1], 1);
                }
                if (this.buildSchedule[c][this.turnIndex - 1] != 0) {
                  this.buildCount[r - 1][c]++;
                  // buildCount stops at 7, so ids never pass 11. Each coords row needs 24
                  // coordinates.
                  if (this.buildCount[r - 1][c] > 7) {
                    this.buildCount[r - 1][c] = 7;
                  }
                }
              }
            }
          }
          if (GameState.day > 30) {
            GameState.day = 1;
            ++GameState.month;
            for (int n = 0; n < 12; ++n) {
              if (this.cellGrid[0][n] != null) {
                // Population grows 5% with integer rounding. 1000 becomes 1050, while any population under
                // 20 stays the same.
                this.cellGrid[0][n].population += this.cellGrid[0][n].population * 5 / 100;
                // Monthly upkeep is twice spare + soldiers + engineers. If income can't cover it,
                // income drops to 0 and each of the three loses a tenth instead.
                if (this.cellGrid[0][n].baseIncome >= (this.cellGrid[0][n].spare + this.cellGrid[0][n].soldiers + this.cellGrid[0][n].engineers) * 2) {
                  this.cellGrid[0][n].baseIncome -= (this.cellGrid[0][n].spare + this.cellGrid[0][n].soldiers + this.cellGrid[0][n].engineers) * 2;
                }
                else {
                  this.cellGrid[0][n].baseIncome = 0;
                  this.cellGrid[0][n].spare -= this.cellGrid[0][n].spare / 10;
                  this.cellGrid[0][n].soldiers -= this.cellGrid[0][n].soldiers / 10;
                  this.cellGrid[0][n].engineers -= this.cellGrid[0][n].engineers / 10;
                }
              }
            }
          }
          if (GameState.month > 12) {
            GameState.month = 1;
            ++GameState.year;
          }
          ++this.turnIndex;
          // turnIndex stops at 10, so buildSchedule is read at columns 0..9 at most.
          if (this.turnIndex > 10) {
            this.turnIndex = 10;
          }
          GameState.dialogOpen = false;
          return;
        }
      }
    }
  }

    // Paints the map with its cities, the minimap, the city tabs, the info panels and the city dialog.
    private void drawMap(Graphics graphics) {
        // In the home view the selection follows the home city; otherwise it follows the current
        // row and slot, so the minimap, tabs and camera below track whichever pair was picked
        // here.
        if (inHomeView) {
            selectedRow = homeRow;
            selectedCol = homeCol;
        } else {
            selectedRow = currentRow;
            selectedCol = slot;
        }

        // здания городов
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 12; j++)
                if (cellGrid[i][j] != null) {
                    // The grid is walked as 3 rows by 12 columns, and each cell holds up to 12
                    // buildings; null cells and null buildings are skipped.
                    Region cell = cellGrid[i][j];
                    GameMap map = this.map;
                    for (int k = 0; k < 12; k++) {
                        // A building with x or y equal to 0 is not drawn, so 0 on either axis
                        // marks an unplaced building. Map positions are drawn shifted by 48 on
                        // both axes, with buildings raised 2 more pixels.
                        if (!(cell.buildings[k] == null) && cell.buildings[k].x != 0 && cell.buildings[k].y != 0) {
                            graphics.drawImage(cell.buildings[k].image,
                                    (cell.buildings[k].x - map.offsetX) + 48, (cell.buildings[k].y - map.offsetY) - 2 + 48, 0);
                        }
                    }
                }

        graphics.setColor(0);
        // The coords row is slot + layout * 4, so each layout value owns four rows, and each row
        // holds x,y pairs per move step. For example, layout 2, slot 1 and step 3 read row 9,
        // columns 6 and 7.
        if (aiming)
            graphics.drawRect(coords[slot + (mapLayout[stageIndex][currentRow] * 4)][(moveStep * 2)] - map.offsetX + 48, coords[slot + (mapLayout[stageIndex][currentRow] * 4)][(moveStep * 2) + 1] - map.offsetY + 48, 16, 16);

        // decorPositions holds one x,y pair per decor image, so it must have at least twice as many
        // entries as decorImages. An image is drawn only when its offset position lies between -30
        // and the screen size on both axes.
        for (int k = 0; k < decorImages.length; k++) {
            if (decorPositions[k * 2] - map.offsetX <= screenWidth && decorPositions[(k * 2) + 1] - map.offsetY <= screenHeight
                    && decorPositions[k * 2] - map.offsetX >= -30 && decorPositions[(k * 2) + 1] - map.offsetY >= -30)
                graphics.drawImage(decorImages[k], decorPositions[k * 2] - map.offsetX + 48, decorPositions[(k * 2) + 1] - map.offsetY + 48, 0);
        }

        // The sprites are painted in index order, so later ones cover earlier ones. The last
        // argument (0 or 1) is fixed per sprite.
        buildingSprites[0].draw(graphics, map, 0);
        buildingSprites[1].draw(graphics, map, 1);

        buildingSprites[2].draw(graphics, map, 0);
        buildingSprites[3].draw(graphics, map, 1);
        buildingSprites[4].draw(graphics, map, 1);
        buildingSprites[5].draw(graphics, map, 0);

        buildingSprites[6].draw(graphics, map, 1);
        buildingSprites[7].draw(graphics, map, 1);
        buildingSprites[8].draw(graphics, map, 0);
        buildingSprites[9].draw(graphics, map, 1);

        buildingSprites[10].draw(graphics, map, 0);
        buildingSprites[11].draw(graphics, map, 0);
        buildingSprites[12].draw(graphics, map, 1);
        buildingSprites[13].draw(graphics, map, 1);

        buildingSprites[14].draw(graphics, map, 0);
        buildingSprites[15].draw(graphics, map, 0);
        buildingSprites[16].draw(graphics, map, 0);
        buildingSprites[17].draw(graphics, map, 1);

        // The marker for rows 1 and 2 shows while any of columns 1 to 3 in that row of boardCells
        // is still 0. Its position is the x,y pair at layout * 2 in cursorPositions.
        if (boardCells[1][1] == 0 || boardCells[1][2] == 0 || boardCells[1][3] == 0) {
            graphics.drawImage(cursorImage2, cursorPositions[mapLayout[stageIndex][1] * 2] - map.offsetX + 48,
                    cursorPositions[(mapLayout[stageIndex][1] * 2) + 1] - map.offsetY + 48, 0);
        }
        if (boardCells[2][1] == 0 || boardCells[2][2] == 0 || boardCells[2][3] == 0) {
            graphics.drawImage(cursorImage2, cursorPositions[mapLayout[stageIndex][2] * 2] - map.offsetX + 48,
                    cursorPositions[(mapLayout[stageIndex][2] * 2) + 1] - map.offsetY + 48, 0);
        }
        // Drawing маленькой карты:
        graphics.drawImage(smapImage, screenWidth - smapImage.getWidth(), 0, 0);
        // Row tabs start at x = i * 13 + (i + 1) * 2, giving 2, 17 and 32. The bubble strip is
        // shifted left by layout * 13 so the frame for the row's layout lands in the 13-pixel box.
        // Each image draw sits between a call with its own rectangle and one with the full screen;
        // keep them paired.
        for (int i = 0; i < 3; i++) {
            graphics.setClip(i * 13 + (i + 1) * 2, 22, 13, 13);
            graphics.drawImage(bubbleImages[0], (i * 13 + (i + 1) * 2) - mapLayout[stageIndex][i] * 13,  22, 0);
        }
        // The selected row gets a larger 16-pixel tab, and the strip is shifted by layout * 16.
        graphics.setClip(selectedRow * 16, 20, 16, 16);
        graphics.drawImage(bubbleImages[1], (selectedRow * 16) - mapLayout[stageIndex][selectedRow] * 16, 20, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // blinking marker of the selected city on the minimap
        if (++frameCounter % 3 == 0) {
            graphics.setRGB(255, 255, 255);
            // minimapMarks holds four x,y pairs per layout, at index col * 2 + layout * 8. For
            // example, layout 1 and column 2 read entries 12 and 13.
            graphics.fillRect((screenWidth - smapImage.getWidth()) + minimapMarks[selectedCol * 2 + mapLayout[stageIndex][selectedRow] * 8], minimapMarks[selectedCol * 2 + 1 + mapLayout[stageIndex][selectedRow] * 8], 3, 3);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // city tabs
        for (int y = 0; y < 128; y += 32) {
            graphics.setClip(armyCounts[y / 32] - 56, ((y + 42) + (y / 32 * 4)), 57, 32);
            graphics.drawImage(bubbleImages[2], armyCounts[y / 32] - 56, ((y + 42) + (y / 32 * 4)), 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // The selected column's tab is drawn again so it sits above the others.
        graphics.setClip(armyCounts[selectedCol] - 56, ((selectedCol * 32) + 42 + (selectedCol * 4)), 57, 32);
        graphics.drawImage(bubbleImages[2], (armyCounts[selectedCol] - 56) - 57, ((selectedCol * 32) + 42 + (selectedCol * 4)), 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Title buttons:
        for (int y = 0; y < 128; y += 32) {
            if (selectedRow == 0) {
                graphics.setRGB(255, 255, 255);

                graphics.drawString(cellGrid[selectedRow][y / 32].name, (armyCounts[y / 32] - 56) + 8, ((y + 42) + (y / 32 * 4)) + 4, 0);
            } else {
                graphics.setRGB(205, 205, 205);
                graphics.drawString(cellGrid[selectedRow][y / 26].name, (armyCounts[y / 32] - 56) + 8, ((y + 42) + (y / 32 * 4)) + 4, 0);
            }
        }
        // A close mark is drawn on every column whose boardCells entry in the selected row is 1.
        for (int i = 0; i < 4; i++) {
            if (boardCells[selectedRow][i] == 1)
                graphics.drawImage(closeImage, (armyCounts[i] - 56) + 18, (i * 32 + 42 + (i * 4)) + 4, 0);
        }
        // While the event is active, the tabs slide out 8 pixels per frame. Each tab starts only
        // once the one before it is under 40. Starting from 54, a tab reaches -2 after seven
        // frames.
        if (eventActive) {
            if (armyCounts[0] > 0)
                armyCounts[0] -= 8;
            if (armyCounts[1] > 0 && armyCounts[0] < 40)
                armyCounts[1] -= 8;
            if (armyCounts[2] > 0 && armyCounts[1] < 40)
                armyCounts[2] -= 8;
            if (armyCounts[3] > 0 && armyCounts[2] < 40)
                armyCounts[3] -= 8;
            // This panel only appears in the first phase.
            if (phase2 == 0) {
                // The stats panel shows only for row 0 with the camera free. It is 154 pixels wide
                // and centred: (240 - 154) / 2 = 43. The values come from currentRow and slot, not
                // from the selection.
                if (selectedRow == 0 && !cameraLocked) {
                    int left = (screenWidth - 154) / 2;
                    drawTiledBorder(graphics, left, 60, 11, 14, frameImage, 2, 2);
                    graphics.setColor(0);
                    graphics.drawString((new StringBuffer()).append("\u4eba  \u53e3\uff1a").append(cellGrid[currentRow][slot].population).toString(), 10 + left, 72, 0);
                    graphics.drawString((new StringBuffer()).append("\u7cae  \u98df\uff1a").append(cellGrid[currentRow][slot].baseIncome).toString(), 10 + left, 96, 0);
                    graphics.drawString((new StringBuffer()).append("\u8d44  \u91d1\uff1a").append(cellGrid[currentRow][slot].funds).toString(), 10 + left, 120, 0);
                    graphics.drawString((new StringBuffer()).append("\u58eb\u5175\u6570\uff1a").append(cellGrid[currentRow][slot].spare).toString(),  10 + left, 144, 0);
                    graphics.drawString((new StringBuffer()).append("\u653b\u51fb\u5175\uff1a").append(cellGrid[currentRow][slot].soldiers).toString(),  10 + left, 168, 0);
                    graphics.drawString((new StringBuffer()).append("\u5de5\u7a0b\u5175\uff1a").append(cellGrid[currentRow][slot].engineers).toString(), 10 + left, 192, 0);
                    graphics.drawString((new StringBuffer()).append("\u6b66\u5c06\u6570\uff1a").append(cellGrid[currentRow][slot].heroCount).toString(), 10 + left, 216, 0);
                }
                // The soft keys are skipped when the selected city has no hero in its first slot.
                if (cellGrid[selectedRow][selectedCol].heroes[0] != null)
                    drawSoftKeys(graphics, 2, 0);
            }
        } else {
            // Otherwise the tabs slide back in, 8 per frame, up to 54. Each tab starts only once
            // the one before it is past 16, so from -2 a tab returns to 54 in seven frames.
            if (armyCounts[0] < 54)
                armyCounts[0] += 8;
            if (armyCounts[1] < 54 && armyCounts[0] > 16)
                armyCounts[1] += 8;
            if (armyCounts[2] < 54 && armyCounts[1] > 16)
                armyCounts[2] += 8;
            if (armyCounts[3] < 54 && armyCounts[2] > 16)
                armyCounts[3] += 8;
        }
        if (phase2 == 0) {
            if (!inGameMenuOpen && !eventActive && !inHomeView) {
                if (currentRow == 0)
                    drawSoftKeys(graphics, 0, 5);
                else
                    drawSoftKeys(graphics, 3, 0);
            } else {
                drawSoftKeys(graphics, 0, 4);
            }
        }
        if (phase2 > 0) {
            if (!aiming)
                drawCommandPanel(graphics, actionKind, 20, 64);
            drawSoftKeys(graphics, 0, 4);
        }
        // Camera control
        if (!cameraLocked) {
            // The scroll is faster (24) when the target is one of three fixed offsets: (0,0),
            // (560,0) or (88,416). Anywhere else it is 8.
            if (cameraTargets[mapLayout[stageIndex][selectedRow]][selectedCol * 2] == 0 &&
                    cameraTargets[mapLayout[stageIndex][selectedRow]][selectedCol * 2 + 1] == 0 ||
                    cameraTargets[mapLayout[stageIndex][selectedRow]][selectedCol * 2] == 560 &&
                            cameraTargets[mapLayout[stageIndex][selectedRow]][selectedCol * 2 + 1] == 0 ||
                    cameraTargets[mapLayout[stageIndex][selectedRow]][selectedCol * 2] == 88 &&
                            cameraTargets[mapLayout[stageIndex][selectedRow]][selectedCol * 2 + 1] == 416)
                scrollStep = 24;
            else
                scrollStep = 8;
            // Each axis moves one whole step per frame toward the target and stops only on exact
            // equality.
            if (map.offsetX > cameraTargets[mapLayout[stageIndex][selectedRow]][selectedCol * 2])
                map.offsetX -= scrollStep;
            if (map.offsetX < cameraTargets[mapLayout[stageIndex][selectedRow]][selectedCol * 2])
                map.offsetX += scrollStep;
            if (map.offsetY > cameraTargets[mapLayout[stageIndex][selectedRow]][selectedCol * 2 + 1])
                map.offsetY -= scrollStep;
            if (map.offsetY < cameraTargets[mapLayout[stageIndex][selectedRow]][selectedCol * 2 + 1])
                map.offsetY += scrollStep;
        } else {
            // A locked camera jumps straight to the target instead of scrolling.
            map.offsetX = cameraTargets[mapLayout[stageIndex][selectedRow]][selectedCol * 2];
            map.offsetY = cameraTargets[mapLayout[stageIndex][selectedRow]][selectedCol * 2 + 1];
        }
        // With a 320-pixel screen the info panel starts at y = 224.
        int infoY = screenHeight - 96;
        graphics.setRGB(255, 255, 255);
        // info on the building under the cursor
        if (cellGrid[currentRow][slot].buildings[moveStep] != null && aiming) {
            drawTiledBorder(graphics, 0, infoY, 8, 6, panelImage, 0, 0);
            Building building = cellGrid[currentRow][slot].buildings[moveStep];
            graphics.drawString(building.buildingNames[building.type], 6, infoY + 4, 0);
            graphics.drawString((new StringBuffer()).append("\u7ea7\u522b\uff1a").append(cellGrid[currentRow][slot].buildings[moveStep].level + 1).toString(), 6, infoY + 24, 0);
            if (cellGrid[currentRow][slot].buildings[moveStep].level < 3) {
                graphics.drawString("\u4e0b\u7ea7\u9700\uff1a", 6, infoY + 44, 0);
                String s = (new StringBuffer()).append(cellGrid[currentRow][slot].buildings[moveStep].nextUpgradeCost()).toString();
                graphics.drawString(s, 6, (infoY + 44) + 20, 0);
            } else {
                graphics.drawString("\u7ea7\u522b\u6ee1", 6, (infoY + 44) + 20, 0);
            }
        }

        if (choosing) {
            paintCityMenu(graphics, 40, 70);
        }

        // city dialog
        if (rolling) {
            // The dialog is 140 by 140 and centred, at (50, 90) on a 240 by 320 screen.
            int panelX = (screenWidth - 140) / 2;
            int panelY = (screenHeight - 140) / 2;
            drawTiledBorder(graphics, panelX, panelY, 10, 10, panelImage, 2, 2);
            if (cellGrid[currentRow][slot] != null) {
                switch (dialogType) {
                    case 0:
                        // With mode not 0, case 0 shows city stats and the recruit counter. With
                        // mode 0, it falls through to the three offered sums instead.
                        if (mode != 0) {
                            graphics.drawString((new StringBuffer()).append("\u4eba\u53e3\uff1a").append(cellGrid[currentRow][slot].population).toString(), screenWidth / 2, panelY + 40, 17);
                            graphics.drawString((new StringBuffer()).append("\u7cae\u98df\uff1a").append(cellGrid[currentRow][slot].baseIncome).toString(), screenWidth / 2, panelY + 60, 17);
                            if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset] != null) {
                                // The counter is shown only while spare is below income(1).
                                // Otherwise the capacity text replaces it.
                                if (cellGrid[currentRow][slot].spare < cellGrid[currentRow][slot].income(1)) {
                                    graphics.drawString("\u5f81\u5175\uff1a", panelX + 6, panelY + 80, 0);
                                    // The counter uses the alternate digits only when its value is
                                    // at most baseIncome / 10 * leadership / 100 and at most
                                    // population / 10. For baseIncome 5000 and leadership 80, the
                                    // limit is 500 * 80 / 100 = 400.
                                    if (drawCounterDigits(graphics, digitImage1, panelX + 70, panelY + 80)
                                            <= cellGrid[currentRow][slot].baseIncome / 10 * cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].leadership / 100
                                            && drawCounterDigits(graphics, digitImage1, panelX + 70, panelY + 80)
                                            <= cellGrid[currentRow][slot].population / 10)
                                        drawCounterDigits(graphics, digitImage, panelX + 70, panelY + 80);
                                    else
                                        drawCounterDigits(graphics, digitImage1, panelX + 70, panelY + 80);
                                } else {
                                    graphics.drawString("\u5bb9\u7eb3\u4e0a\u9650", screenWidth / 2, panelY + 80, 17);
                                }
                                // Portrait choice: an index below 39 maps to index - stageIndex *
                                // 13 and must fall in 0..12. A higher index maps to index - 26 -
                                // stageIndex * 4 and must fall in 13..16. Anything outside gets a
                                // black 33-pixel square. For example, index 40 at stage 0 gives
                                // card 14.
                                if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index < 39) {
                                    if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - stageIndex * 13 >= 0 &&
                                            cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - stageIndex * 13 < 13) {
                                        graphics.drawImage(cardImages[cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - stageIndex * 13],
                                                screenWidth / 2, panelY + 4, 17);
                                    } else {
                                        graphics.setColor(0);
                                        graphics.fillRect(screenWidth / 2, panelY + 4, 33, 33);
                                    }
                                } else if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - 26 - stageIndex * 4 >= 13 &&
                                        cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - 26 - stageIndex * 4 < 17) {
                                    graphics.drawImage(cardImages[cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - 26 - stageIndex * 4],
                                            screenWidth / 2, panelY + 4, 17);
                                } else {
                                    graphics.setColor(0);
                                    graphics.fillRect(screenWidth / 2, panelY + 4, 33, 33);
                                }
                                // Three 1-pixel shades build a bevel on the right and bottom
                                // edges. It is placed from (screenWidth - 33) / 2, so it lines up
                                // with a 33-pixel portrait centred on the screen.
                                graphics.setRGB(27, 27, 27);
                                graphics.fillRect((screenWidth - 33) / 2 + 32, panelY + 4, 1, 35);
                                graphics.fillRect((screenWidth - 33) / 2, panelY + 36, 35, 1);
                                graphics.setRGB(67, 67, 67);
                                graphics.fillRect((screenWidth - 33) / 2 + 33, panelY + 4, 1, 35);
                                graphics.fillRect((screenWidth - 33) / 2, panelY + 37, 35, 1);
                                graphics.setRGB(98, 98, 98);
                                graphics.fillRect((screenWidth - 33) / 2 + 34, panelY + 4, 1, 35);
                                graphics.fillRect((screenWidth - 33) / 2, panelY + 38, 35, 1);
                                graphics.setRGB(255, 255, 255);
                            }
                            break;
                        }
                        // offered sums, the chosen one in red
                        graphics.drawString("\u4ffe\u4eba\u524d\u6765\u6295\u9760\uff1a", panelX + 4, panelY + 4, 0);
                        graphics.drawString("1000", screenWidth / 2, panelY + 44, 17);
                        graphics.drawString("1500", screenWidth / 2, panelY + 64, 17);
                        graphics.drawString("2000", screenWidth / 2, panelY + 84, 17);
                        graphics.setRGB(255, 0, 0);
                        // Only tiers 0 to 2 get a red copy over the plain text; any other value
                        // leaves all three sums white.
                        switch (rollTier) {
                            case 0:
                                graphics.drawString("1000", screenWidth / 2, panelY + 44, 17);
                                break;

                            case 1:
                                graphics.drawString("1500", screenWidth / 2, panelY + 64, 17);
                                break;

                            case 2:
                                graphics.drawString("2000", screenWidth / 2, panelY + 84, 17);
                                break;

                            default:
                                break;
                        }
                        break;

                    case 1:
                        if (mode != 0) {
                            graphics.drawString((new StringBuffer()).append("\u57ce\u5e02\u5175\u529b\uff1a").append(cellGrid[currentRow][slot].spare).toString(), panelX + 4, panelY + 40, 0);
                            // Training is offered only while spare is below income(3). The black
                            // bar marks row modeFlag, 20 pixels per row.
                            if (cellGrid[currentRow][slot].spare < cellGrid[currentRow][slot].income(3)) {
                                graphics.setColor(0);
                                graphics.fillRect(panelX + 2, panelY + 60 + modeFlag * 20, 106, 18);
                                graphics.setRGB(255, 255, 255);
                                // Each offer is the smaller of the hero's value and the city's
                                // spare troops.
                                if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].strength < cellGrid[currentRow][slot].spare) {
                                    graphics.drawString((new StringBuffer()).append("\u8bad\u7ec3\u6218\u6597\u5175\uff1a")
                                            .append(cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].strength).toString(), panelX + 4, panelY + 60, 0);
                                } else {
                                    graphics.drawString((new StringBuffer()).append("\u8bad\u7ec3\u6218\u6597\u5175\uff1a")
                                            .append(cellGrid[currentRow][slot].spare).toString(), panelX + 4, panelY + 60, 0);
                                }
                                if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].wisdom < cellGrid[currentRow][slot].spare) {
                                    graphics.drawString((new StringBuffer()).append("\u8bad\u7ec3\u5de5\u7a0b\u5175\uff1a")
                                            .append(cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].wisdom).toString(), panelX + 4, panelY + 80, 0);
                                } else {
                                    graphics.drawString((new StringBuffer()).append("\u8bad\u7ec3\u5de5\u7a0b\u5175\uff1a")
                                            .append(cellGrid[currentRow][slot].spare).toString(), panelX + 4, panelY + 80, 0);
                                }
                            } else {
                                graphics.drawString("\u5df2\u8fbe\u4e0a\u9650!\u8bf7\u5347", screenWidth / 2, panelY + 60, 17);
                                graphics.drawString("\u7ea7\u6216\u589e\u52a0\u6821\u573a", screenWidth / 2, panelY + 80, 17);
                            }
                            if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index < 39) {
                                if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - stageIndex * 13 >= 0 &&
                                        cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - stageIndex * 13 < 13) {
                                    graphics.drawImage(cardImages[cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - stageIndex * 13],
                                            screenWidth / 2, panelY + 4, 17);
                                } else {
                                    graphics.setColor(0);
                                    graphics.fillRect(screenWidth / 2, panelY + 4, 33, 33);
                                }
                            } else if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - 26 - stageIndex * 4 >= 13 &&
                                    cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - 26 - stageIndex * 4 < 17) {
                                graphics.drawImage(cardImages[cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - 26 - stageIndex * 4],
                                        screenWidth / 2, panelY + 4, 17);
                            } else {
                                graphics.setColor(0);
                                graphics.fillRect(screenWidth / 2, panelY + 4, 33, 33);
                            }
                            graphics.setRGB(27, 27, 27);
                            graphics.fillRect((screenWidth - 33) / 2 + 32, panelY + 4, 1, 35);
                            graphics.fillRect((screenWidth - 33) / 2, panelY + 36, 35, 1);
                            graphics.setRGB(67, 67, 67);
                            graphics.fillRect((screenWidth - 33) / 2 + 33, panelY + 4, 1, 35);
                            graphics.fillRect((screenWidth - 33) / 2, panelY + 37, 35, 1);
                            graphics.setRGB(98, 98, 98);
                            graphics.fillRect((screenWidth - 33) / 2 + 34, panelY + 4, 1, 35);
                            graphics.fillRect((screenWidth - 33) / 2, panelY + 38, 35, 1);
                            graphics.setRGB(255, 255, 255);
                            break;
                        }
                        // Recruit timeline, counted after the increment: frames 1 to 39 show the
                        // opening quotes, and frames 40 on show the outcome. On frame 81 the
                        // dialog closes, the timer resets and the hero transfer is applied once.
                        finished = false;
                        animating = true;
                        animTimer++;
                        if (animTimer < 40) {
                            graphics.drawString(advisorQuotes[stageIndex][0], screenWidth / 2, panelY + 4, 17);
                            graphics.drawString(advisorQuotes[stageIndex][1], screenWidth / 2, panelY + 24, 17);
                            graphics.drawString(advisorQuotes[stageIndex][2], screenWidth / 2, panelY + 44, 17);
                            break;
                        }
                        if (animTimer > 80) {
                            rolling = false;
                            animTimer = 0;
                            animating = false;
                            // Success means roll is below half the hero's leadership; with
                            // leadership 70, rolls 0 to 34 succeed. The carried slot is cleared
                            // only if the city is not full after addHero.
                            if (roll < cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].leadership / 2) {
                                cellGrid[currentRow][slot].addHero(carriedItems[heldIndex]);
                                if (!(cellGrid[currentRow][slot].full))
                                    carriedItems[heldIndex] = null;
                            }
                        }
                        // The same test picks the outcome text, so the text matches the applied
                        // result.
                        if (roll < cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].leadership / 2) {
                            graphics.drawString(advisorQuotes[stageIndex][3], screenWidth / 2, panelY + 4, 17);
                            graphics.drawString(advisorQuotes[stageIndex][4], screenWidth / 2, panelY + 24, 17);
                            graphics.drawString(advisorQuotes[stageIndex][5], screenWidth / 2, panelY + 44, 17);
                            break;
                        }
                        graphics.drawString("\u6211\u7684\u80fd\u529b\u6050\u6015", screenWidth / 2, panelY + 4, 17);
                        graphics.drawString("\u4e0d\u8db3\u4ee5\u4e3a\u5927\u4eba", screenWidth / 2, panelY + 24, 17);
                        graphics.drawString("\u89e3\u5fe7\uff0c\u544a\u8f9e\uff01", screenWidth / 2, panelY + 44, 17);
                        break;

                    case 2:
                        if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index < 39) {
                            if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - stageIndex * 13 >= 0 &&
                                    cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - stageIndex * 13 < 13) {
                                graphics.drawImage(cardImages[cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - stageIndex * 13],
                                        screenWidth / 2, panelY + 4, 17);
                            } else {
                                graphics.setColor(0);
                                graphics.fillRect(screenWidth / 2, panelY + 4, 33, 33);
                            }
                        } else if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - 26 - stageIndex * 4 >= 13 &&
                                cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - 26 - stageIndex * 4 < 17) {
                            graphics.drawImage(cardImages[cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].index - 26 - stageIndex * 4],
                                    screenWidth / 2, panelY + 4, 17);
                        } else {
                            graphics.setColor(0);
                            graphics.fillRect(screenWidth / 2, panelY + 4, 33, 33);
                        }
                        graphics.setRGB(27, 27, 27);
                        graphics.fillRect((screenWidth - 33) / 2 + 32, panelY + 4, 1, 35);
                        graphics.fillRect((screenWidth - 33) / 2, panelY + 36, 35, 1);
                        graphics.setRGB(67, 67, 67);
                        graphics.fillRect((screenWidth - 33) / 2 + 33, panelY + 4, 1, 35);
                        graphics.fillRect((screenWidth - 33) / 2, panelY + 37, 35, 1);
                        graphics.setRGB(98, 98, 98);
                        graphics.fillRect((screenWidth - 33) / 2 + 34, panelY + 4, 1, 35);
                        graphics.fillRect((screenWidth - 33) / 2, panelY + 38, 35, 1);
                        graphics.setRGB(255, 255, 255);

                        graphics.drawString("\u552e\u7cae:", panelX + 4, panelY + 40, 0);
                        // The alternate digits mark a counter above baseIncome.
                        if (drawCounterDigits(graphics, digitImage1, panelX + 90, panelY + 40) > cellGrid[currentRow][slot].baseIncome)
                            drawCounterDigits(graphics, digitImage, panelX + 90, panelY + 40);
                        else
                            drawCounterDigits(graphics, digitImage1, panelX + 90, panelY + 40);
                        graphics.drawString("\u8d5a\u5f97:", panelX + 4, panelY + 60, 0);
                        drawNumberImage(graphics, digitImage1, enteredNumber(), panelX + 90, panelY + 60);
                        graphics.drawString("\u7ecf\u5546:", panelX + 4, panelY + 80, 0);
                        // Trade income is income(2) * wisdom / 100 when wisdom or rollValue
                        // exceeds 50, and 0 otherwise. For income(2) 300 and wisdom 60, that is
                        // 180.
                        if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].wisdom > 50 ||
                                rollValue > 50)
                            drawNumberImage(graphics, digitImage1, (cellGrid[currentRow][slot].income(2) *
                                            cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].wisdom / 100), panelX + 90, panelY + 80);
                        else
                            drawNumberImage(graphics, digitImage1, 0, panelX + 90, panelY + 80);
                        break;

                    default:
                        break;
                }
            }
            // The soft keys are left out only when mode is 0, actionKind is -65 and dialogType is 1
            // all at once.
            if (mode != 0 || actionKind != -65 || dialogType != 1)
                drawSoftKeys(graphics, 2, 0);
        }

        // progress bar
        if (dirty) {
            // Seven 1-pixel lines, shaded symmetrically around the middle. Length is animTimer /
            // 4, so at 240 frames the bar spans 60 pixels, from screenWidth / 2 - 30 to
            // screenWidth / 2 + 30.
            graphics.setRGB(113, 16, 132);
            graphics.drawLine((screenWidth / 2 - 30), screenHeight - 50, screenWidth / 2 - 30 + animTimer / 4, screenHeight - 50);
            graphics.setRGB(135, 16, 159);
            graphics.drawLine((screenWidth / 2 - 30), screenHeight - 51, screenWidth / 2 - 30 + animTimer / 4, screenHeight - 51);
            graphics.setRGB(167, 16, 197);
            graphics.drawLine((screenWidth / 2 - 30), screenHeight - 52, screenWidth / 2 - 30 + animTimer / 4, screenHeight - 52);
            graphics.setRGB(210, 16, 247);
            graphics.drawLine((screenWidth / 2 - 30), screenHeight - 53, screenWidth / 2 - 30 + animTimer / 4,  screenHeight - 53);
            graphics.setRGB(167, 16, 197);
            graphics.drawLine((screenWidth / 2 - 30), screenHeight - 54, screenWidth / 2 - 30 + animTimer / 4,  screenHeight - 54);
            graphics.setRGB(135, 16, 159);
            graphics.drawLine((screenWidth / 2 - 30), screenHeight - 55, screenWidth / 2 - 30 + animTimer / 4,  screenHeight - 55);
            graphics.setRGB(113, 16, 132);
            graphics.drawLine((screenWidth / 2 - 30), screenHeight - 56, screenWidth / 2 - 30 + animTimer / 4, screenHeight - 56);
            // animTimer is shared with the recruit dialog and the ending panel. Each of them
            // resets it to 0 when it finishes.
            animTimer++;
            if (animTimer > 240) {
                animTimer = 0;
                dirty = false;
                showEndingPanel = true;
            }
        }

        if (showEndingPanel) {
            // The ending panel holds for 50 frames, then sets phase 2 and turns the event on, so
            // the tabs start sliding out on the next paint.
            drawEncounterDialog(graphics, (screenWidth - 168) / 2, (screenHeight - 140) / 2);
            animTimer++;
            if (animTimer > 50) {
                animTimer = 0;
                showEndingPanel = false;
                phase2 = 2;
                eventActive = true;
                inHomeView = false;
                animating = false;
            }
        }
        // drawCalendarEvents runs last, so whatever it draws covers everything above.
        drawCalendarEvents(graphics);
    }


    // ============================================================
    // 随机事件弹窗
    // ============================================================
    private void drawEventPopup(Graphics g_) {
        frameCounter2++;
        // The popup is drawn for 20 frames, and the event is applied on the 21st. Events 0 and 1
        // leave the opponent's turn running and roll a new randomEvent. Events 2 to 5 end the
        // opponent's turn.
        if (frameCounter2 > 20) {
            frameCounter2 = 0;
            eventPending = false;
            inputLocked = false;
            switch (player.eventId) {
                case 0 -> {
                    enemyCommander.blockedTicks = 3;
                    turnPhase = 1;
                    introDone = false;
                    moveLocked = false;
                    // In Java, % keeps the sign of a negative nextInt(), so Math.abs keeps the
                    // event number between 0 and 5.
                    randomEvent = Math.abs(random.nextInt() % 6);
                }
                case 1 -> {
                    for (int i = 0; i < 4; i++) {
                        if (enemyCommander.companions[i] != null) {
                            // SP is raised by 4 but capped at 10: 5 becomes 9, and 7 becomes 10.
                            if (enemyCommander.companions[i].SP <= 6) {
                                enemyCommander.companions[i].SP += 4;
                            } else {
                                enemyCommander.companions[i].SP = 10;
                            }
                        }
                    }

                    turnPhase = 1;
                    introDone = false;
                    moveLocked = false;
                    randomEvent = Math.abs(random.nextInt() % 6);
                }
                case 2 -> {
                    // Both sides' funds are averaged with integer division, so 301 and 100 both
                    // become 200.
                    player.gold = (player.gold + enemyCommander.gold) / 2;    // 双方金钱平均
                    enemyCommander.gold = player.gold;
                    enemyCommander.endTurn(map);
                }
                case 3 -> {

                    // Only flags 9 to 31 are fortress tiles, and they map to fortresses[0] to
                    // fortresses[22]. Ownership is set to 1 only when the fortress exists and is
                    // not already owned by 1.
                    if ((map.flags[enemyCommander.tileRow][enemyCommander.tileCol] >= 9)
                            && (map.flags[enemyCommander.tileRow][enemyCommander.tileCol] <= 31)
                            && (fortresses[map.flags[enemyCommander.tileRow][enemyCommander.tileCol] - 9] != null)
                            && (fortresses[map.flags[enemyCommander.tileRow][enemyCommander.tileCol] - 9].owner != 1)) {

                        fortresses[map.flags[enemyCommander.tileRow][enemyCommander.tileCol] - 9].owner = 1;
                    }
                    enemyCommander.endTurn(map);
                }
                case 4 -> {
                    if (player.items[0] != null) {
                        // This only affects the first bag slot, which is emptied when its count
                        // reaches 0.
                        player.items[0].count--;
                        if (player.items[0].count <= 0) {
                            player.items[0] = null;
                        }
                    }
                    enemyCommander.endTurn(map);
                }
                case 5 -> {
                    player.tickCount = 1;
                    enemyCommander.endTurn(map);
                }
            }
            // The event is cleared only after it has been applied, not while the popup is still
            // showing.
            player.eventRoll = 0;
        } else {
            // 绘制事件文本框
            inputLocked = true;
            drawTiledBorder(g_, screenWidth / 2 - 80, 90, 10, 2, frameImage, 0, 0);
            g_.drawString(eventTexts[player.eventId], screenWidth / 2, 96, 17);
        }
    }

    private void drawDuel(Graphics g) {
        g.setColor(0);
        g.drawString("友情提示：", screenWidth / 2, 2, 17);
        g.drawString("如果没有兵力将被", screenWidth / 2, 22, 17);
        g.drawString("扣掉大量金钱！", screenWidth / 2, 42, 17);


        // The animation clock advances only while no general is being selected. While it runs,
        // movement and input stay blocked.
        if (!generalSelected) {
            projectileStep++;
            moveBlocked = true;
            inputLocked = true;
        } else {
            g.drawString("请选择武将！", 6, screenHeight - 80, 0);
        }

        drawTiledBorder(g, 0, screenHeight / 2 - 48, screenWidth / 16, 6, frameImage, 0, 0);

        g.setRGB(255, 255, 255);

        int i = screenHeight / 2 - 48;

        // Timeline of projectileStep: 6 to 24 shows marketTexts[0], 26 to 44 shows marketTexts[1],
        // and 46 to 70 flies the arrows. At screenWidth = 240, the limit is 45 + 19 + (70 / 10) = 71.
        if (projectileStep > 5 && projectileStep < 25) {
            g.drawString(marketTexts[0], 6, i + 10, 0);
        } else {
            if (projectileStep > 25 && projectileStep < 45) {
                g.drawString(marketTexts[1], screenWidth - 100, i + 10, 0);
            } else {
                // projectileFrame grows by 10 per frame up to screenWidth / 2 - 50, which is 70 at the
                // default width. After that, arrowFrame cycles through 0, 1, 2.
                if (projectileStep > 45 && projectileStep < 45 + 19 + ((screenWidth / 2 - 50) / 10)) {
                    projectileFrame = projectileFrame + 10;
                    if (projectileFrame > screenWidth / 2 - 50) {
                        projectileFrame = screenWidth / 2 - 50;
                        arrowFrame++;
                        if (arrowFrame > 2) {
                            arrowFrame = 0;
                        }
                        g.setClip(screenWidth / 2 - 7, i + 50, 15, 11);
                        g.drawImage(actionImages[6], screenWidth / 2 - 7 - (arrowFrame * 15), i + 50, 0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }

                    // 绘制攻击方武将名
                    g.drawString(player.companions[attackerIndex].skill.name, 6, i + 10, 0);
                    // 绘制防御方武将名
                    g.drawString(enemyCommander.companions[defenderIndex].skill.name, screenWidth - 80, i + 10, 0);
                } else {
                    projectileFrame = 0;
                    // Once the flight is over, resultTimer takes over. 6 to 24 shows the
                    // attacker's result, 26 to 44 the defender's, and above 45 the skills are
                    // applied.
                    if (projectileStep > 5) {
                        resultTimer++;
                    }
                    // A skillResult of 2 shows troop loss, 1 shows money loss of skillLoss × 20 (a
                    // loss of 3 shows 60), and 0 shows the not-enough-stamina text.
                    if (resultTimer > 5 && resultTimer < 25) {
                        // 显示攻击方结果
                        if (player.companions[attackerIndex].skill.skillResult(player.companions[attackerIndex], player, enemyCommander) == 2) {
                            g.drawString(new StringBuffer().append("损失兵力").append(player.companions[attackerIndex].skill.skillLoss(player.companions[attackerIndex])).toString(), screenWidth - 110, i + 10, 0);
                        }
                        if (player.companions[attackerIndex].skill.skillResult(player.companions[attackerIndex], player, enemyCommander) == 1) {
                            g.drawString(new StringBuffer().append("损失金钱").append(player.companions[attackerIndex].skill.skillLoss(player.companions[attackerIndex]) * 20).toString(), screenWidth - 110, i + 10, 0);
                        }
                        if (player.companions[attackerIndex].skill.skillResult(player.companions[attackerIndex], player, enemyCommander) == 0) {
                            g.drawString("体力不足", 6, i + 10, 0);
                        }
                    } else {
                        if (resultTimer > 25 && resultTimer < 45) {
                            // 显示防御方结果
                            if (enemyCommander.companions[defenderIndex].skill.skillResult(enemyCommander.companions[defenderIndex], enemyCommander, player) == 2) {
                                g.drawString(new StringBuffer().append("损失兵力 ").append(enemyCommander.companions[defenderIndex].skill.skillLoss(enemyCommander.companions[defenderIndex])).toString(), 6, i + 10, 0);
                            }
                            if (enemyCommander.companions[defenderIndex].skill.skillResult(enemyCommander.companions[defenderIndex], enemyCommander, player) == 1) {
                                g.drawString(new StringBuffer().append("损失金钱 ").append(enemyCommander.companions[defenderIndex].skill.skillLoss(enemyCommander.companions[defenderIndex]) * 20).toString(), 6, i + 10, 0);
                            }
                            if (enemyCommander.companions[defenderIndex].skill.skillResult(enemyCommander.companions[defenderIndex], enemyCommander, player) == 0) {
                                g.drawString("体力不足", screenWidth - 80, i + 10, 0);
                            }
                        } else {
                            if (resultTimer > 45) {
                                // 应用武将法术效果
                                if (player.companions[attackerIndex].skill.skillResult(player.companions[attackerIndex], player, enemyCommander) != 0) {
                                    // apply runs only when skillResult is not 0, so a side that
                                    // lacks stamina has no effect applied.
                                    player.companions[attackerIndex].skill.apply(player.companions[attackerIndex], player, enemyCommander);
                                }
                                if (enemyCommander.companions[defenderIndex].skill.skillResult(enemyCommander.companions[defenderIndex], enemyCommander, player) != 0) {
                                    enemyCommander.companions[defenderIndex].skill.apply(enemyCommander.companions[defenderIndex], enemyCommander, player);
                                }
                                // ---- 回合结束 ----
                                reportDone = false;
                                // All animation counters go back to 0 here so that the next battle
                                // report starts from the beginning. The turn that ends is the one
                                // of whichever side is active.
                                projectileStep = 0;
                                projectileFrame = 0;
                                arrowFrame = 0;
                                resultTimer = 0;
                                moveBlocked = false;
                                inputLocked = false;
                                if (!enemyTurn) {
                                    player.endTurn(map);
                                } else {
                                    enemyCommander.endTurn(map);
                                }
                            }
                        }
                    }
                }
            }
        }


        // arrowFrame stays between 0 and 2, so frames 0 to 5 are the two arrow sets and frame 6 is
        // the centre sprite. actionImages needs at least 7 entries. The second arrow mirrors the
        // first from screenWidth - 45.
        g.drawImage(actionImages[arrowFrame], projectileFrame, i + 30, 0);
        g.drawImage(actionImages[arrowFrame + 3], (screenWidth - 45) - projectileFrame, i + 30, 0);

    }

    private void drawDirectionPad(Graphics g) {
        moveBlocked = true;
        drawTiledBorder(g, screenWidth / 2 - 32, screenHeight / 2 - 32, 4, 4, frameImage, 0, 0);
        g.drawString("上", screenWidth / 2, (screenHeight / 2 - 32) + 6, 17);
        g.drawString("下", screenWidth / 2, (screenHeight / 2 - 32) + 46, 17);
        g.drawString("右", screenWidth / 2 + 20, (screenHeight / 2 - 32) + 26, 17);
        g.drawString("左", screenWidth / 2 - 20, (screenHeight / 2 - 32) + 26, 17);
    }

    private void loadMenuImages(int mode) {
        int i = 0;
        // 初始化资源包（如果未就绪）
        if (hudBank == null) {
            // The resource archive is created once and reused on every later call.
            hudBank = new ResourceArchive('z', 30);
        }
        // The old array is dropped and collected before the new one is allocated, which keeps both
        // sets from being held in memory at once.
        if (menuImages != null) {
            menuImages = null;
            System.gc();
        }
        menuImages = new Image[6];

        if (mode == 0) {
            letterImages = new Image[7];
            // 加载背景精灵（如果未缓存）
            if (backgroundImage == null) {
                backgroundImage = hudBank.loadImage("background.png");
            }

            // 加载菜单精灵0-5
            for (i = 0; i < menuImages.length; i++) {
                menuImages[i] = hudBank.loadImage(new StringBuffer().append("menu").append(i).append(".png").toString());
            }

            // 加载光标精灵
            cursorImage = hudBank.loadImage("menu6.png");

            // 加载字母精灵0-6
            for (i = 0; i < letterImages.length; i++) {
                letterImages[i] = hudBank.loadImage(new StringBuffer().append("letter").append(i).append(".png").toString());
            }

            try {
                // Slot 4 of the archive letters is replaced by /help.png. If that load fails, the
                // stack trace is printed and the archive image stays in place.
                letterImages[4] = Image.load("/help.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (letterImages != null) {
                letterImages = null;
                System.gc();
            }
            // 加载菜单精灵0-5
            for (i = 0; i < menuImages.length; i++) {
                // Mode other than 0 loads menu00 to menu05 and drops the letter images. It does
                // not load a cursor or background.
                menuImages[i] = hudBank.loadImage(new StringBuffer().append("menu0").append(i).append(".png").toString());
            }
        }
    }

    private void updateItemUse(Graphics g) {
        frameCounter2++;
        if (frameCounter2 > 20) {
            frameCounter2 = 0;
            actionPending = false;
            inputLocked = false;
            if (actionStep == 0) {
                // This looks up the fortress for the player's tile as flag - 9, so the tile flag
                // must be between 9 and 31 whenever actionStep is 0. The item bought is the
                // fortress level + 20. At level 2 the turn ends; at any other level wantsExit is
                // set instead.
                buyItem(player.items, (fortresses[map.flags[player.tileRow][player.tileCol] - 9].level + 20), 1);
                if (fortresses[map.flags[player.tileRow][player.tileCol] - 9].level != 2) {
                    player.wantsExit = true;
                    choice2 = 0;
                } else {
                    player.endTurn(map);
                }
            }
            if (itemInUse) {
                System.out.println("现在在使用道具,有可能会换人!");
                // 按当前选中道具的类型处理
                switch (player.items[bagRow + (bagOffset / 25)].type) {
                    case 0 -> {
                        turnPhase = 1;
                        introDone = false;
                        actionBusy = true;
                        player.items[bagRow + (bagOffset / 25)].use(player, enemyCommander, map);
                        player.items[bagRow + (bagOffset / 25)].count--;
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        dropPending = false;
                    }
                    case 1 -> {
                        // Type 1 takes the count down before use() runs, while types 0 and 21 call
                        // use() first. use() therefore sees a different count depending on the
                        // type.
                        player.items[bagRow + (bagOffset / 25)].count--;
                        player.items[bagRow + (bagOffset / 25)].use(player, enemyCommander, map);
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        if (map.flags[player.tileRow][player.tileCol] == 1) {
                            actionBusy = false;
                        } else {
                            actionBusy = true;
                        }
                        dropPending = false;
                        player.canMove = true;
                        turnPhase = 2;
                    }
                    case 2 -> {
                        player.items[bagRow + (bagOffset / 25)].count--;
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        // The wind charm clears the roadblock on the board: its tile gets back the
                        // flag it had (as Player2.tick does when a piece runs into it).
                        if (player.coveredFlag != 0) {
                            map.flags[player.roadblockY / 16][player.roadblockX / 16] = player.coveredFlag;
                            player.coveredFlag = 0;
                        }
                        actionBusy = false;
                        dropPending = false;
                    }
                    case 3 -> {
                        // A roadblock card is used up only while no roadblock stands (player.coveredFlag 0).
                        if (player.coveredFlag == 0) {
                            player.items[bagRow + (bagOffset / 25)].count--;
                            if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                                player.items[bagRow + (bagOffset / 25)] = null;
                            }
                        }
                        dropPending = false;
                        actionBusy = false;
                    }
                    case 4 -> {
                        // The step choice starts at 1 and does not consume the item; the next fire
                        // rolls it (useBagCard, kind 4 with armedFlag).
                        armedFlag = true;
                        fixedDiceRoll = 1;

                    }
                    case 5 -> {
                        player.items[bagRow + (bagOffset / 25)].count--;
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        // 掉头
                        switch (player.facing) {
                            case 0 -> {
                                // The tile behind the player is checked, and the player turns
                                // around only if it is non-zero. The item is consumed either way.
                                if (map.flags[player.tileRow + 1][player.tileCol] != 0) {
                                    player.facing = 1;
                                    player.moveDir = 2;
                                }
                            }
                            case 1 -> {
                                if (map.flags[player.tileRow - 1][player.tileCol] != 0) {
                                    player.facing = 0;
                                    player.moveDir = 1;
                                }
                            }
                            case 2 -> {
                                if (map.flags[player.tileRow][player.tileCol + 1] != 0) {
                                    player.facing = 3;
                                    player.moveDir = 4;
                                }
                            }
                            case 3 -> {
                                if (map.flags[player.tileRow][player.tileCol - 1] != 0) {
                                    player.facing = 2;
                                    player.moveDir = 3;
                                }
                            }
                        }
                        actionBusy = false;
                        dropPending = false;
                    }
                    case 6 -> {
                        if (!buildDisabled) {
                            // Item types 6 and 22 run in two passes. The first pass saves the
                            // viewport in heroX/heroY and jumps it to mapTargetX/mapTargetY. It
                            // then shows the actionTexts[24] popup and returns with itemInUse
                            // still true, which skips the reset at the bottom. After 20 frames the
                            // popup ends and this case runs again, this time in the actionStep ==
                            // 24 branch, which clears itemInUse.
                            buildDisabled = true;
                            heroX = map.offsetX;         // 保存地图偏移
                            heroY = map.offsetY;
                            map.offsetX = mapTargetX;
                            map.offsetY = mapTargetY;
                            actionPending = true;
                            itemInUse = true;
                            actionStep = 24;
                            return;
                        } else if (actionStep == 24) {

                            // The route entry index is ((mapLayout[stageIndex][currentRow] * 4) +
                            // slot) * 2, taking X then Y. For example, layout 3 and slot 1 give
                            // (12 + 1) * 2 = 26, so X is at 26 and Y at 27. Row 2 holds the next
                            // viewport target and row 3 the opponent's position.
                            mapTargetX = routeTable[2][((mapLayout[stageIndex][currentRow] * 4) + slot) * 2 + 0];
                            mapTargetY = routeTable[2][((mapLayout[stageIndex][currentRow] * 4) + slot) * 2 + 1];
                            enemyCommander.x = routeTable[3][((mapLayout[stageIndex][currentRow] * 4) + slot) * 2 + 0];
                            enemyCommander.y = routeTable[3][((mapLayout[stageIndex][currentRow] * 4) + slot) * 2 + 1];
                            // The tile is (pos + offset) / 16, using the viewport set on the first
                            // pass, which is not yet restored here. The first non-zero neighbour
                            // is tried in the order down, up, right, left, and that sets the
                            // opponent's facing and moveDir. If no neighbour is open, the previous
                            // facing is kept.
                            if (map.flags[(enemyCommander.y + map.offsetY) / 16 + 1][(enemyCommander.x + map.offsetX) / 16] != 0) {
                                enemyCommander.facing = 1;
                                enemyCommander.moveDir = 2;
                            } else if (map.flags[(enemyCommander.y + map.offsetY) / 16 - 1][(enemyCommander.x + map.offsetX) / 16] != 0) {
                                enemyCommander.facing = 0;
                                enemyCommander.moveDir = 1;
                            } else if (map.flags[(enemyCommander.y + map.offsetY) / 16][(enemyCommander.x + map.offsetX) / 16 + 1] != 0) {
                                enemyCommander.facing = 3;
                                enemyCommander.moveDir = 4;
                            } else if (map.flags[(enemyCommander.y + map.offsetY) / 16][(enemyCommander.x + map.offsetX) / 16 - 1] != 0) {
                                enemyCommander.facing = 2;
                                enemyCommander.moveDir = 3;
                            }
                            player.items[bagRow + (bagOffset / 25)].count--;
                            if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                                player.items[bagRow + (bagOffset / 25)] = null;
                            }
                            map.offsetX = heroX;
                            map.offsetY = heroY;
                            actionBusy = false;
                            dropPending = false;
                            buildDisabled = false;
                            enemyCommander.stopped = 3;
                            player.wantsExit = false;
                            player.endTurn(map);
                            itemInUse = false;
                            return;
                        }
                    }

                    case 7 -> {
                        // Only an existing fortress with owner 0 on the player's tile is removed,
                        // paying 300. The item is consumed even if there is no such fortress.
                        if ((map.flags[player.tileRow][player.tileCol] >= 9) && (map.flags[player.tileRow][player.tileCol] <= 31) && (fortresses[map.flags[player.tileRow][player.tileCol] - 9] != null) && (fortresses[map.flags[player.tileRow][player.tileCol] - 9].owner == 0)) {
                            fortresses[map.flags[player.tileRow][player.tileCol] - 9] = null;
                            player.gold += 300;
                        }
                        player.items[bagRow + (bagOffset / 25)].count--;
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        actionBusy = false;
                        player.wantsExit = false;
                        dropPending = false;
                    }
                    case 8 -> {
                        player.items[bagRow + (bagOffset / 25)].count--;     //效果扣物品
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        for (int i = 0; i < 4; i++) {
                            if (player.companions[i] != null) {
                                // The merge loop covers the four general slots, 0 to 3, and skips
                                // empty ones.
                                cellGrid[0][cellRow].addHero(player.companions[i]);
                            }
                        }

                        player.reserveCount = 0;

                        // The player's generals go back to cellGrid[0][cellRow], and the
                        // opponent's funds, engineers, soldiers and generals merge into
                        // cellGrid[currentRow][slot]. Both commanders are then nulled, so the item
                        // must be consumed and every player access finished before this line.
                        // Nothing after the switch touches either commander.
                        player = null;
                        cellGrid[currentRow][slot].funds += enemyCommander.gold;
                        cellGrid[currentRow][slot].engineers += enemyCommander.supplies;
                        cellGrid[currentRow][slot].soldiers += enemyCommander.food;
                        for (int i = 0; i < 4; i++) {
                            if (enemyCommander.companions[i] != null) {
                                cellGrid[currentRow][slot].addHero(enemyCommander.companions[i]);
                            }
                        }
                        enemyCommander.reserveCount = 0;
                        enemyCommander = null;
                        encounterOpen = false;
                        inBattle = false;
                        inputLocked = false;
                        nextState = 40;
                        extendedSave = false;
                        firstBackground = false;
                        screenState = 20;
                        dropPending = false;
                    }
                    case 9 -> {
                        player.items[bagRow + (bagOffset / 25)].count--;    //效果扣物品
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        for (int i = 0; i < 4; i++) {
                            if (player.companions[i] != null) {
                                if (player.companions[i].SP <= 6) {
                                    player.companions[i].SP += 4;
                                } else {
                                    player.companions[i].SP = 10;
                                }
                            }
                        }
                        actionBusy = false;
                        dropPending = false;
                    }
                    case 10 -> {
                        player.items[bagRow + (bagOffset / 25)].use(player, enemyCommander, map);
                        player.items[bagRow + (bagOffset / 25)].count--;
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        player.endTurn(map);
                    }
                    case 11 -> {
                        player.items[bagRow + (bagOffset / 25)].use(player, enemyCommander, map);
                        player.items[bagRow + (bagOffset / 25)].count--;
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        player.endTurn(map);
                    }
                    case 12 -> {
                        if (actionStep == 29) {
                            // In Java, % keeps the sign of a negative nextInt(), so Math.abs is
                            // needed to keep the roll in the range 0 to 19.
                            roll = Math.abs(random.nextInt() % 20);
                            buyItem(player.items, roll, 1);
                            player.items[bagRow + (bagOffset / 25)].count--;
                            if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                                player.items[bagRow + (bagOffset / 25)] = null;
                            }
                            player.endTurn(map);
                            itemInUse = false;
                            return;
                        }
                        // Type 12 also uses two passes. The first pass shows actionTexts[29] and
                        // returns. The second pass grants a random item numbered 0 to 19, consumes
                        // this one and ends the turn.
                        actionPending = true;
                        itemInUse = true;
                        actionStep = 29;
                        return;
                    }
                    case 13 -> {
                        player.items[bagRow + (bagOffset / 25)].count--;      //效果扣物品
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        actionBusy = true;
                        dropPending = false;
                        player.canMove = true;
                        turnPhase = 2;
                    }
                    case 14 -> {
                        player.items[bagRow + (bagOffset / 25)].count--;      //效果扣物品
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        // The countdown starts at 10 ticks.
                        countdownActive = true;
                        countdownTicks = 10;
                        player.endTurn(map);
                    }
                    case 17 -> {
                        player.items[bagRow + (bagOffset / 25)].use(player, enemyCommander, map);
                        player.items[bagRow + (bagOffset / 25)].count--;
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        player.endTurn(map);
                    }
                    case 18 -> {
                        player.items[bagRow + (bagOffset / 25)].use(player, enemyCommander, map);
                        player.items[bagRow + (bagOffset / 25)].count--;
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        player.endTurn(map);
                    }
                    case 19 -> {
                        player.items[bagRow + (bagOffset / 25)].use(player, enemyCommander, map);
                        player.items[bagRow + (bagOffset / 25)].count--;
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        player.endTurn(map);
                    }
                    case 20 -> {
                        // This type ends the turn through endTurnRequested and does not consume
                        // the item.
                        player.wantsExit = false;
                        endTurnRequested = true;
                        dropPending = false;
                    }
                    case 21 -> {
                        turnPhase = 1;
                        introDone = false;
                        actionBusy = true;
                        player.items[bagRow + (bagOffset / 25)].use(player, enemyCommander, map);
                        player.items[bagRow + (bagOffset / 25)].count--;
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        dropPending = false;
                    }
                    case 22 -> {
                        if (!buildDisabled) {
                            buildDisabled = true;
                            heroX = map.offsetX;         // 保存地图偏移
                            heroY = map.offsetY;
                            map.offsetX = mapTargetX;
                            map.offsetY = mapTargetY;
                            actionPending = true;
                            itemInUse = true;
                            actionStep = 26;
                            return;
                        } else if (actionStep == 26) {

                            mapTargetX = routeTable[2][((mapLayout[stageIndex][currentRow] * 4) + slot) * 2 + 0];
                            mapTargetY = routeTable[2][((mapLayout[stageIndex][currentRow] * 4) + slot) * 2 + 1];
                            enemyCommander.x = routeTable[3][((mapLayout[stageIndex][currentRow] * 4) + slot) * 2 + 0];
                            enemyCommander.y = routeTable[3][((mapLayout[stageIndex][currentRow] * 4) + slot) * 2 + 1];
                            if (map.flags[(enemyCommander.y + map.offsetY) / 16 + 1][(enemyCommander.x + map.offsetX) / 16] != 0) {
                                enemyCommander.facing = 1;
                                enemyCommander.moveDir = 2;
                            } else if (map.flags[(enemyCommander.y + map.offsetY) / 16 - 1][(enemyCommander.x + map.offsetX) / 16] != 0) {
                                enemyCommander.facing = 0;
                                enemyCommander.moveDir = 1;
                            } else if (map.flags[(enemyCommander.y + map.offsetY) / 16][(enemyCommander.x + map.offsetX) / 16 + 1] != 0) {
                                enemyCommander.facing = 3;
                                enemyCommander.moveDir = 4;
                            } else if (map.flags[(enemyCommander.y + map.offsetY) / 16][(enemyCommander.x + map.offsetX) / 16 - 1] != 0) {
                                enemyCommander.facing = 2;
                                enemyCommander.moveDir = 3;
                            }
                            player.items[bagRow + (bagOffset / 25)].count--;
                            if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                                player.items[bagRow + (bagOffset / 25)] = null;
                            }
                            map.offsetX = heroX;
                            map.offsetY = heroY;
                            actionBusy = false;
                            dropPending = false;
                            buildDisabled = false;
                            enemyCommander.stopped = 3;
                            player.wantsExit = false;
                            player.endTurn(map);
                            itemInUse = false;
                            return;
                        }
                    }
                }
                // Types with no branch here, such as 15 and 16, only reach this reset. The
                // two-pass types return before it and clear itemInUse on their second pass.
                itemInUse = false;
            }
        } else {
            // Until the 20 frames are up, actionTexts[actionStep] is shown in the same box and
            // position as the event popup.
            inputLocked = true;
            drawTiledBorder(g, screenWidth / 2 - 80, 90, 10, 2, frameImage, 0, 0);
            g.drawString(actionTexts[actionStep], screenWidth / 2, 96, 17);
        }
    }

    /**
     * Returns the column of the first match across rows 0–2. A missing type also returns 0, which
     * looks the same as a match in column 0.
     */
    private int findHeadIndex(int type)
    {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 17; col++) {
                if (stol[row][col] == type) return col;
            }
        }
        return 0;
    }

    private void drawConfirmDialog(Graphics g)
    {
        drawTiledBorder(g, screenWidth / 2 - 64, 90, 8, 3, this.buildMenuImage, 0, 0);

        g.setRGB(0, 255, 255);
        g.drawString(lText[titleIndex], screenWidth / 2, 96, 17);
        g.drawString("是", screenWidth / 2 - 46, 118, 0);
        g.drawString("否", screenWidth / 2 + 36, 118, 0);

        // Both options are first drawn in cyan, then the chosen one is redrawn in red on top. A
        // choice2 other than 0 or 1 highlights neither.
        g.setRGB(255, 0, 0);
        if (choice2 == 0) {
            g.drawString("是", screenWidth / 2 - 46, 118, 0);
        }
        if (choice2 == 1)
            g.drawString("否", screenWidth / 2 + 36, 118, 0);
    }

    /**
     * Fills cardImages with head portraits, lazily opening the archive. Each file name uses the
     * head index plus 1. On side 0 index 7 reuses index 1, on side 1 index 5 reuses index 4, and
     * on other sides index 12 reuses index 11. Each reused image is loaded earlier in the loop.
     */
    private void loadHeadImages(int side)
    {
        if (this.iconBank == null) {
            this.iconBank = new ResourceArchive('p', 30);
        }

        if (!this.extendedSave) {
            // Drops the old array and requests a collection before loading, so old and new
            // portraits are not both held.
            if (this.cardImages != null) {
                this.cardImages = null;
                System.gc();
            }
            this.cardImages = new Image[17];
            for (int i = 0; i < this.cardImages.length; i++) {
                if (side == 0)
                    if (i != 7)
                        this.cardImages[i] = this.iconBank.loadImage("head_" + side + "_" + (i + 1) + ".png");
                    else
                        this.cardImages[i] = this.cardImages[1];
                else if (side == 1)
                    if (i != 5)
                        this.cardImages[i] = this.iconBank.loadImage("head_" + side + "_" + (i + 1) + ".png");
                    else
                        this.cardImages[i] = this.cardImages[4];
                else if (i != 12) {
                    this.cardImages[i] = this.iconBank.loadImage("head_" + side + "_" + (i + 1) + ".png");
                }
                else this.cardImages[i] = this.cardImages[11];
            }
        }
        else
        {
            if (this.cardImages != null) {
                this.cardImages = null;
                System.gc();
            }
            // Slots 0–3 hold the player's companions and slots 4–7 the enemy's. A null companion
            // leaves its slot null.
            this.cardImages = new Image[8];
            for (int i = 0; i < 4; i++) {
                if (this.player.companions[i] != null) {
                    // Applies the same reuse rule as the 17-image path, but loads the source file
                    // directly because only the needed heads are loaded.
                    if ((findHeadIndex(this.player.companions[i].index) == 7) && (stageIndex == 0))
                        this.cardImages[i] = this.iconBank.loadImage("head_0_2.png");
                    else if ((findHeadIndex(this.player.companions[i].index) == 5) && (stageIndex == 1))
                        this.cardImages[i] = this.iconBank.loadImage("head_1_5.png");
                    else if ((findHeadIndex(this.player.companions[i].index) == 12) && (stageIndex == 2))
                        this.cardImages[i] = this.iconBank.loadImage("head_2_12.png");
                    else {
                        this.cardImages[i] = this.iconBank.loadImage("head_" + stageIndex + "_" + (findHeadIndex(this.player.companions[i].index) + 1) + ".png");
                    }
                }
                if (this.enemyCommander.companions[i] != null) {
                    // Enemy portraits take their side from mapLayout for the current row, not from
                    // stageIndex.
                    if ((findHeadIndex(this.enemyCommander.companions[i].index) == 7) && (mapLayout[stageIndex][currentRow] == 0))
                        this.cardImages[(i + 4)] = this.iconBank.loadImage("head_0_2.png");
                    else if ((findHeadIndex(this.enemyCommander.companions[i].index) == 5) && (mapLayout[stageIndex][currentRow] == 1))
                        this.cardImages[(i + 4)] = this.iconBank.loadImage("head_1_5.png");
                    else if ((findHeadIndex(this.enemyCommander.companions[i].index) == 12) && (mapLayout[stageIndex][currentRow] == 2))
                        this.cardImages[(i + 4)] = this.iconBank.loadImage("head_2_12.png");
                    else
                        this.cardImages[(i + 4)] = this.iconBank.loadImage("head_" + mapLayout[stageIndex][currentRow] + "_" + (findHeadIndex(this.enemyCommander.companions[i].index) + 1) + ".png");
                }
            }
        }
    }


    private void drawBuildMenu(Graphics g)
    {
        drawTiledBorder(g, screenWidth / 2 - 64, 50, 8, 11, this.buildMenuImage, 0, 0);

        g.setRGB(0, 255, 255);
        // Six rows 22 px apart, starting at y 66. The name and cost arrays need six entries, and
        // menuSelection2 must be 0..5.
        for (int i = 0; i < 6; i++) {
            g.drawString(buildMenuNames[i], screenWidth / 2 - 64 + 8, i * 22 + 66, 0);

            g.drawString("钱:" + buildMenuPrices[0][i], screenWidth / 2 - 64 + 70, i * 22 + 66, 0);
        }

        g.setRGB(255, 0, 0);
        g.drawString(buildMenuNames[menuSelection2], screenWidth / 2 - 64 + 8, menuSelection2 * 22 + 66, 0);
    }

    private void drawBattleScreen(Graphics g)
    {
        g.setRGB(51, 0, 0);
        g.fillRect(0, 0, 66, 18);
        g.setRGB(255, 255, 153);
        g.fillRect(1, 1, 64, 16);
        g.setRGB(255, 204, 0);
        g.fillRect(2, 2, 62, 14);

        drawNumberImage(g, this.digitImage, month, 15, 4);
        g.setClip(21, 3, 11, 12);
        g.drawImage(this.iconImage, -12, 3, 0);
        drawNumberImage(g, this.digitImage, day, 38, 4);
        g.setClip(44, 3, 11, 12);
        g.drawImage(this.iconImage, 0, 3, 0);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setRGB(51, 0, 0);
        g.fillRect(screenWidth - 64, 0, 64, 32);
        g.setRGB(255, 255, 153);
        g.fillRect(screenWidth - 63, 1, 62, 30);
        g.setRGB(255, 204, 0);
        g.fillRect(screenWidth - 62, 2, 60, 28);
        g.setClip(screenWidth - 14, 4, 11, 11);

        g.drawImage(this.iconImages[3], screenWidth - 14, 4, 0);
        g.setClip(screenWidth - 14, 18, 11, 11);
        g.drawImage(this.iconImages[3], screenWidth - 25, 18, 0);

        // The enemy's gold is on the top row and the player's on the row below.
        drawNumberImage(g, this.digitImage, this.enemyCommander.gold, screenWidth - 29, 5);
        drawNumberImage(g, this.digitImage, this.player.gold, screenWidth - 29, 19);

        g.drawImage(this.iconImages[4], screenWidth - 22, 5, 0);
        g.drawImage(this.iconImages[4], screenWidth - 22, 20, 0);

        g.setRGB(51, 0, 0);
        g.fillRect(screenWidth - 66, screenHeight - 40, 66, 40);
        g.setRGB(255, 255, 153);
        g.fillRect(screenWidth - 65, screenHeight - 39, 64, 40);
        g.setRGB(255, 204, 0);
        g.fillRect(screenWidth - 64, screenHeight - 38, 62, 40);

        g.setRGB(0, 0, 0);
        g.drawString("工兵", screenWidth - 63, screenHeight - 37, 0);
        g.drawString("攻兵", screenWidth - 63, screenHeight - 17, 0);

        if (!enemyTurn) {
            drawNumberImage(g, this.digitImage, this.player.supplies, screenWidth - 7, screenHeight - 35);

            drawNumberImage(g, this.digitImage, this.player.food, screenWidth - 7, screenHeight - 15);
        } else {
            drawNumberImage(g, this.digitImage, this.enemyCommander.supplies, screenWidth - 7, screenHeight - 35);

            drawNumberImage(g, this.digitImage, this.enemyCommander.food, screenWidth - 7, screenHeight - 15);
        }

        // Only the side whose turn it is gets drawn. Player cards bounce by bounceOffsets, enemy
        // cards do not. The SP bar is 3 px per point.
        for (int i = 0; i < 4; i++) {
            if (!enemyTurn) {
                if (this.player.companions[i] == null) continue;
                g.drawImage(this.iconImages[5], i * 40, screenHeight - 44 - bounceOffsets[i], 0);

                this.player.companions[i].drawSprite(g, 3 + i * 40, screenHeight - 36 - bounceOffsets[i], this.cardImages[i]);
                g.setRGB(0, 0, 255);

                g.fillRect(5 + i * 40, screenHeight - 42 - bounceOffsets[i], this.player.companions[i].SP * 3, 3);
            }
            else
            {
                if (this.enemyCommander.companions[i] == null) continue;
                g.drawImage(this.iconImages[5], i * 40, screenHeight - 44, 0);

                this.enemyCommander.companions[i].drawSprite(g, 3 + i * 40, screenHeight - 36, this.cardImages[(i + 4)]);
                g.setRGB(0, 0, 255);

                g.fillRect(5 + i * 40, screenHeight - 42, this.enemyCommander.companions[i].SP * 3, 3);
            }

        }

        g.setClip(0, 0, screenWidth, screenHeight);
        drawTiledBorder(g, this.slideX -32, screenHeight / 2 -32, 2, 4, this.frameImage, 0, 0);

        g.setRGB(255, 255, 255);
        for (int i = 0; i < 3; i++) {
            g.drawImage(this.iconImages[i], this.slideX - 32 + 9, screenHeight / 2 - 32 + 4 + i * 20, 0);
        }

        // cursorFrame cycles 0..3, and % 3 == 0 holds for 0 and 3. The cursor is therefore drawn
        // small for two frames and large for two, which makes it pulse.
        this.cursorFrame += 1;
        if (this.cursorFrame > 3) this.cursorFrame = 0;

        if (this.cursorFrame % 3 == 0)
            g.drawRect(this.slideX - 32 + 7, screenHeight / 2 - 32 + 3 + this.cursorRow2 * 20, 16, 16);
        else {
            g.drawRect(this.slideX - 32 + 6, screenHeight / 2 - 32 + 2 + this.cursorRow2 * 20, 18, 18);
        }

        // slideX moves in steps of 8 between 0 and 32 and places the panel at slideX − 32. It
        // stays clamped only while it starts at a multiple of 8.
        if (!actionBusy) {
            if (this.slideX < 32) this.slideX += 8; 
        }
        else if (this.slideX > 0) this.slideX -= 8;
    }

    /**
     * Only type 2 is ever searched; any other type, or an empty cell, gives false. It checks 12
     * building slots.
     */
    private boolean hasBuildingOfType(int type)
    {
        boolean found = false;

        if ((cellGrid[0][slot] == null) || (type != 2)) return found;

        for (int j = 0; j < 12; j++) {
            if ((cellGrid[0][slot].buildings[j] != null) && (cellGrid[0][slot].buildings[j].type == type))
                return true;
        }
        return found;
    }
    private void drawDiceRoll(Graphics g)
    {
        boardActive = true;
        g.drawImage(introImages2[0], 48, 73, 0);
        if (!introDone) {
            switch (introStep) {
            case 0:
                g.setClip(114, 83, 11, 22);
                g.drawImage(introImages2[1], 114, 56, 0);
                break;
            case 1:
                g.setClip(113, 91, 11, 18);
                g.drawImage(introImages2[1], 113, 82, 0);
                break;
            case 2:
                g.setClip(112, 105, 11, 9);
                g.drawImage(introImages2[1], 112, 105, 0);
                break;
            }
            // The lever takes three frames. The value is rolled on the third, and animFrame3
            // restarts the slowdown count.
            introStep += 1;
            if (introStep > 2) {
                introStep = 0;
                introDone = true;
                if (fixedDiceRoll <= 0)
                    diceValue = Math.abs(this.random.nextInt() % 6) + 1;
                else
                    diceValue = fixedDiceRoll;

                // While the active side's tickCount is non-zero, its roll is forced to 1.
                if (!enemyTurn) {
                    if (this.player.tickCount != 0) diceValue = 1;
                }
                else {
                    if (this.enemyCommander.tickCount != 0) diceValue = 1;
                }
                animFrame3 = 0;

            }

        }
        else
        {
            g.setClip(114, 83, 11, 22);
            g.drawImage(introImages2[1], 114, 56, 0);
        }

        // displayDice is the face after diceValue, with 6 mapped to 0, because the strip is 17 px
        // per face from offset 0. For example, diceValue 3 draws the current face at −34 and the
        // next face, 4, at −51.
        displayDice = diceValue;
        if (diceValue > 5) displayDice = 0;
        g.setClip(77, 88, 23, 30);
        g.drawImage(this.introImages2[2], 77, animStep * 10 + 58, 0);
        g.drawImage(this.introImages2[2], 77, animStep * 10 + 88, 0);
        if (animStep == 2) {
            g.setClip(80, animStep * 10 + 68, 17, 16);
            g.drawImage(this.introImages2[3], 80 - displayDice * 17, animStep * 10 + 64, 0);
        }

        if (animStep == 3) {
            g.setClip(80, animStep * 10 + 64, 17, 16);
            g.drawImage(this.introImages2[3], 80 - displayDice * 17, animStep * 10 + 64, 0);
        }

        if (animStep == 0) {
            g.setClip(80, animStep * 10 + 94, 17, 16);
            g.drawImage(this.introImages2[3], 80 - (diceValue - 1) * 17, animStep * 10 + 94, 0);
        }

        if (animStep == 1) {
            g.setClip(80, animStep * 10 + 90, 17, 16);
            g.drawImage(this.introImages2[3], 80 - (diceValue - 1) * 17, animStep * 10 + 94, 0);
        }
        // The dice slows down step by step before the turn moves on
        if (introDone) {
            animFrame3 += 1;

            // The spin always advances 48 steps: 38 at one per frame, 5 on even frames 40–48, 4 on
            // frames 52–64 and 1 on frame 72. That is 12 full wraps of animStep, and 12 is a
            // multiple of 6, so a spin that starts at animStep 0 stops on the rolled value.
            if (animFrame3 <= 38) {
                animStep += 1;
            } else if ((animFrame3 > 38) && (animFrame3 <= 48)) {
                if (animFrame3 % 2 == 0) animStep += 1;
            }
            else if ((animFrame3 > 48) && (animFrame3 <= 64)) {
                if (animFrame3 % 4 == 0) { animStep += 1; }
            } else if ((animFrame3 > 64) && (animFrame3 <= 72)) 
            {
                if (animFrame3 % 8 == 0) { animStep += 1; }
            } else {
                // From frame 73 on, this branch runs on every redraw, and animFrame3 keeps
                // counting up until it is reset at the next roll.
                stepsLeft = diceValue;
                turnPhase = 2;
            }
        }
        // animStep runs 0..3 at 10 px per step. Reaching 4 scrolls one whole face, so the shown
        // value moves up by one and wraps from 6 to 1.
        if (animStep * 10 > 30) {
            animStep = 0;
            diceValue += 1;
            if (diceValue > 6) diceValue = 1;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Maps a touch position to the key code of the current screen
    @Override
    protected final void pointerPressed(int x, int y)
    {
        if (this.inputReady) {
            this.touchX = x;
            this.touchY = y;
            // While a repaint is pending, a touch only clears the flag and sends no key.
            if (this.repaintRequested) {
                if (isTouchInside(0, 0, screenWidth, screenHeight)) {
                    this.repaintRequested = false;
                }
            }
            else {
                pendingKey = 0;
                switch (screenState) {
                case 0:
                    if (isTouchInside(0, 0, screenWidth, screenHeight))
                        pendingKey = 53;
                    break;
                case 5:
                    if (isTouchInside(0, 0, screenWidth, screenHeight))
                        pendingKey = 48;
                    break;
                case 10:
                    if (this.menuMode == 0) {
                        for (int idx = 0; idx < 7; idx++) {
                            // A row whose itemValues entry exceeds 130 sends −5 instead of moving
                            // the selection.
                            if ((itemValues[idx] > 130) && (isTouchInside(screenWidth - 200, idx * 36 + 10, 200, 36))) {
                                pendingKey = -5;
                            }
                            else if (isTouchInside(screenWidth - 200, idx * 36 + 10, 200, 36)) {
                                this.menuChoice = ((byte)idx);
                            }
                        }
                    }
                    else if (this.menuMode == 1) {
                        for (int idx = 0; idx < 3; idx++) {
                            if ((itemValues[idx] > 180) && (isTouchInside(0, idx * 90 + 25, 240, 90))) {
                                pendingKey = -5;
                            }
                            else if (isTouchInside(0, idx * 90 + 25, 240, 90))
                                stageIndex = idx;
                        }
                    }
                    break;
                // The bottom bar spans y 280–320: five 24 px buttons from x 60 give −1 to −5, and
                // the 60 px ends give −6 and −7.
                case 30:
                    if (isTouchInside(60, 280, 24, 40)) {
                        pendingKey = -1;
                    }
                    else if (isTouchInside(84, 280, 24, 40)) {
                        pendingKey = -2;
                    }
                    else if (isTouchInside(108, 280, 24, 40)) {
                        pendingKey = -3;
                    }
                    else if (isTouchInside(132, 280, 24, 40)) {
                        pendingKey = -4;
                    }
                    else if (isTouchInside(156, 280, 24, 40)) {
                        pendingKey = -5;
                    }
                    else if (isTouchInside(0, 280, 60, 40)) {
                        pendingKey = -6;
                    }
                    else if (isTouchInside(screenWidth - 60, 280, 60, 40)) {
                        pendingKey = -7;
                    }
                    break;
                case 80:
                case 85:
                    if (isTouchInside(0, 110, screenWidth >> 1, 100)) {
                        pendingKey = -3;
                    }
                    else if (isTouchInside(screenWidth >> 1, 110, screenWidth >> 1, 100)) {
                        pendingKey = -4;
                    }
                    break;
                }
                // The bottom corner areas override every screen's mapping. A touch outside every
                // region sends 0.
                if (isTouchInside(0, screenHeight - 60, 60, 60))
                    pendingKey = -6;
                else if (isTouchInside(screenWidth - 60, screenHeight - 60, 60, 60))
                    pendingKey = -7;
                System.out.println("触摸传入键值" + pendingKey);
                handleKey(pendingKey);
            }
        }
    }

    @Override
    protected final void drawScreen(Graphics g) {
        g.setRGB(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);

        // This overlay replaces the whole frame and returns before the height switch below. While
        // it is up, screenHeight keeps whatever the previous frame set.
        if (repaintRequested) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.drawString("点击继续", screenWidth >> 1, screenHeight >> 1, 17);
            return;
        }

        // State 30 shrinks the shared static screenHeight to 280 so the map view stops 40 px short
        // of the bottom. The key map image is drawn at y = screenHeight, in that strip. Every
        // other state puts it back to 320, so anything reading screenHeight gets the value of the
        // last painted state.
        if (screenState == 30) {
            screenHeight = 280;
        } else if (screenHeight != 320) {
            screenHeight = 320;
        }

        switch (screenState) {
            default:
                return;
            case -1:
                g.setRGB(255, 100, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.drawString("返回", screenWidth, screenHeight - 1, 40);
                g.setClip((screenWidth - 160) / 2, screenHeight / 2 + 1 - 80 + 5, screenWidth, 140);
                // Entries are 20 px apart and shift up by listScroll.
                for (int i = 0; i < menuLabels[0].length; i++) {
                    g.drawString(menuLabels[0][i], screenWidth / 2, (screenHeight / 2 - 80) + 8 + i * 20 - listScroll, 17);
                }
                return;
            case 0:
                // introFrame is raised to at least 50 before counting, so this state starts on the
                // splash image. The prompt is shown on every third frame.
                if (introFrame < 50) {
                    introFrame = 50;
                }
                introFrame++;

                if (introFrame < 20) {
                    try {
                        g.drawImage(Image.load("/logo0.png"), screenWidth >> 1, screenHeight >> 1, 3);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (introFrame < 40) {
                    g.drawImage(introSprites[3], screenWidth / 2, screenHeight / 2, 3);
                } else {

                    g.drawImage(splashImage, 0, 0, 0);

                    if (introFrame % 3 == 0) {
                        g.setColor(0xff0000);
                        g.drawString("点击继续", screenWidth >> 1, screenHeight - 50, 17);
                    }

                }
                return;
            case 5:
                introFrame = 0;
                g.setClip(itemLimit, lineLimit, 176, 208);
                // The story intro is a five-phase state machine driven by scrollPhase, with
                // scrollPos as the per-phase counter. Each frame advances it by one step before
                // drawing.
                if (scrollPhase == 0) {
                    scrollPos += 2;
                    // Phase 0 scrolls the opening text 2 px per frame. Example: 5 lines end it
                    // after scrollPos passes 80, about 41 frames.
                    if (scrollPos > scrollLines[0].length * 16)
                    {
                        scrollPhase = 1;
                        scrollPos = 0;
                    }
                } else if (scrollPhase == 1) {
                    // Panels slide 10 px per frame from 0 and stop once past 208, so they rest at
                    // 210 and slide back out through 0 in 21 steps.
                    if (slideOffsets[0] < 208) {
                        slideOffsets[0] += 10;
                    } else {
                        scrollPos += 2;
                        if (scrollPos > scrollLines[0].length * 16 + 20)
                        {
                            scrollPhase = 2;
                            scrollPos = 0;
                        }
                    }
                } else if (scrollPhase == 2) {
                    if (slideOffsets[0] > 0) {
                        slideOffsets[0] -= 10;
                    }
                    // The next set of panels starts sliding in once the previous set is halfway
                    // out (below 104), so the two moves overlap.
                    if (slideOffsets[0] < 104) {
                        if (slideOffsets[1] < 208) {
                            slideOffsets[1] += 10;
                        }
                    }
                    if (slideOffsets[1] >= 208) {
                        scrollPos += 2;
                    }
                    if (scrollPos > scrollLines[0].length * 16 + 20)
                    {
                        scrollPhase = 3;
                        scrollPos = 0;
                    }
                } else if (scrollPhase == 3) {
                    if (slideOffsets[1] > 0) {
                        slideOffsets[1] -= 10;
                    }
                    if (slideOffsets[1] < 104) {
                        if (slideOffsets[2] < 208) {
                            slideOffsets[2] += 10;
                        }
                    }
                    if (slideOffsets[2] >= 208) {
                        scrollPos += 2;
                    }
                    if (scrollPos > scrollLines[0].length * 16 + 20)
                    {
                        scrollPhase = 4;
                        scrollPos = 0;
                    }
                } else {
                    if (slideOffsets[2] > 0) {
                        slideOffsets[2] -= 10;
                    }
                    // Once the last panels are out, the intro waits 50 more px of scrollPos, about
                    // 26 frames. It then passes to state 20 with state 10 queued as the next one.
                    if (slideOffsets[2] <= 0) {
                        scrollPos += 2;
                        if (scrollPos > 50) {
                            scrollPos = 0;
                            screenState = 20;
                            nextState = 10;
                        }
                    }
                }
                g.setRGB(255, 255, 255);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0);
                if (scrollPhase == 0) {
                    g.setClip(itemLimit, lineLimit, 176, 178);
                    // The line count of scrollLines[0] is used for every page, so each scrollLines
                    // row needs at least that many entries.
                    for (int i = 0; i < scrollLines[0].length; i++) {
                        g.drawString(scrollLines[0][i], screenWidth / 2, 60 + i * 20 - scrollPos + lineLimit, 17);
                    }
                }
                // Panel sets alternate direction: the outer images come in from above and the
                // middle one from below, each placed right after the widths of those to its left.
                g.drawImage(cityImages[0], itemLimit + 0, -206 + slideOffsets[0] + lineLimit, 0);
                g.drawImage(cityImages[1], itemLimit + cityImages[0].getWidth(), 208 + 6 - slideOffsets[0] + lineLimit, 0);
                g.drawImage(cityImages[2], itemLimit + cityImages[0].getWidth() + cityImages[1].getWidth(), -210 + slideOffsets[0] + lineLimit, 0);
                if (scrollPhase == 1) {
                    // Phases 1 to 3 blink an image on every third or fourth value of scrollPos,
                    // never on 0.
                    if (scrollPos % 3 == 0 && scrollPos != 0) {
                        g.drawImage(cityImages[9], screenWidth / 2, lineLimit + 8, 17);
                    }
                    g.drawImage(cityImages[10], itemLimit + 22, -72 + slideOffsets[0] + lineLimit, 0);

                    // Since scrollPos only grows by 2 from 0, it never equals 1, so in phase 1
                    // only the branch for values above 1 draws.
                    if (scrollPos == 1) {
                        g.drawImage(cityImages[11], itemLimit + 24, lineLimit + 136, 0);
                    }
                    if (scrollPos > 1) {
                        g.setRGB(255, 255, 255);
                        g.drawImage(cityImages[12], itemLimit + 22, lineLimit + 135, 0);
                        g.setClip(itemLimit + 10, lineLimit + 20, 140, 48);

                        // tile the text panel background
                        for (int i = 0; i < 10; i++)
                        {
                            for (int j = 0; j < 4; j++)
                            {
                                g.drawImage(cityImages[15], i * 16 + 10 + itemLimit, j * 16 + 20 + lineLimit, 0);
                            }
                        }
                        for (int i = 0; i < scrollLines[0].length; i++) {
                            g.drawString(scrollLines[1][i], itemLimit + 14, i * 16 + 20 - scrollPos + 50 + lineLimit, 0);
                        }
                    }
                }
                g.drawImage(cityImages[3], itemLimit + 0, 212 - slideOffsets[1] + lineLimit, 0);
                g.drawImage(cityImages[4], itemLimit + cityImages[3].getWidth(), -208 + slideOffsets[1] + lineLimit, 0);
                g.drawImage(cityImages[5], itemLimit + cityImages[3].getWidth() + cityImages[4].getWidth(), 212 - slideOffsets[1] + lineLimit + 0, 0);
                if (scrollPos % 3 == 0 && scrollPos != 0 && scrollPhase == 2) {
                    g.drawImage(cityImages[13], itemLimit + 62, -208 + slideOffsets[1] + 168 + lineLimit, 0);
                }

                if (scrollPhase == 2) {
                    if (scrollPos > 0) {
                        g.setRGB(255, 255, 255);
                        g.setClip(itemLimit + 10, lineLimit + 20, 140, 48);
                        for (int i = 0; i < 10; i++)
                        {
                            for (int j = 0; j < 4; j++)
                            {
                                g.drawImage(cityImages[15], i * 16 + 10 + itemLimit, j * 16 + 20 + lineLimit, 0);
                            }
                        }
                        for (int i = 0; i < scrollLines[0].length; i++) {
                            g.drawString(scrollLines[2][i], itemLimit + 14, i * 16 + 20 - scrollPos + 50 + lineLimit, 0);
                        }
                    }
                }
                g.drawImage(cityImages[6], itemLimit + 0, -210 + slideOffsets[2] + lineLimit, 0);
                g.drawImage(cityImages[7], itemLimit + cityImages[6].getWidth(), 210 - slideOffsets[2] + lineLimit, 0);
                g.drawImage(cityImages[8], itemLimit + cityImages[6].getWidth() + cityImages[7].getWidth(), -210 + slideOffsets[2] + lineLimit, 0);
                if (scrollPos % 4 == 0 && scrollPos != 0 && scrollPhase == 3) {
                    g.drawImage(cityImages[14], screenWidth / 2, lineLimit + 8, 17);
                }

                if (scrollPhase == 3) {
                    if (scrollPos > 0) {
                        g.setRGB(255, 255, 255);
                        g.setClip(itemLimit + 10, lineLimit + 20, 140, 48);
                        for (int i = 0; i < 8; i++)
                        {
                            for (int j = 0; j < 4; j++)
                            {
                                g.drawImage(cityImages[15], i * 16 + 10 + itemLimit, j * 16 + 20 + lineLimit, 0);
                            }
                        }
                        for (int i = 0; i < scrollLines[0].length; i++) {
                            g.drawString(scrollLines[3][i], itemLimit + 14, i * 16 + 20 - scrollPos + 50 + lineLimit, 0);
                        }
                    }
                }
                if (scrollPhase == 4 && scrollPos > 0) {
                    g.setClip(itemLimit + 0, 30 + lineLimit, screenWidth, 128);
                    for (int i = 0; i < scrollLines[0].length; i++) {
                        g.drawString(scrollLines[4][i], screenWidth / 2, 30 + i * 20 + lineLimit, 17);
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.drawString("点击 跳过", screenWidth / 2, screenHeight - 20, 17);

                return;
            case 10:
                g.drawImage(backgroundImage, 0, 0, 0);
                // Menu mode 0 is the main menu and mode 1 the stage picker. Both reuse menuIndex
                // and itemValues for their own animations.
                if (menuMode == 0) {
                    animFrame++;
                    // animFrame wraps after 80, so the moving sprite goes from x 160 to 0 at 2 px
                    // per frame and restarts. The frame switches whenever animFrame is a multiple
                    // of 3.
                    if (animFrame > 80) {
                        animFrame = 0;
                    }
                    g.drawImage(menuImages[0], -menuIndex, menuIndex, 0);
                    g.drawImage(menuImages[1], -menuIndex, screenHeight - menuImages[1].getHeight() + menuIndex, 0);
                    g.setClip(-menuIndex + 44, screenHeight - menuImages[1].getHeight() + menuIndex + 12, screenWidth, 30);
                    if (animFrame % 3 == 0) {
                        g.drawImage(menuImages[5], -menuIndex + 160 - animFrame * 2, screenHeight - menuImages[1].getHeight() + menuIndex + 12, 0);
                    } else {
                        g.drawImage(menuImages[4], -menuIndex + 160 - animFrame * 2, screenHeight - menuImages[1].getHeight() + menuIndex + 12, 0);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    for (int i = 0; i < 7; i++) {
                        for (int j = 0; j < 10; j++) {
                            g.drawImage(menuImages[3], j * 16 + 92 - itemValues[i] + 140 + menuIndex / 2, i * 36 + 5 + 9, 0);
                        }
                        g.drawImage(cursorImage, 120 - itemValues[i] + 140 + menuIndex / 2, i * 36 + 10 + 9, 0);
                        g.drawImage(menuImages[2], 80 - itemValues[i] + 140 + menuIndex / 4, i * 36 + 3 + 9, 0);
                        g.drawImage(letterImages[i], 106 - itemValues[i] + 140 + menuIndex / 2, i * 36 + 10 + 9, 0);
                        // The selected entry slides out 10 px per frame up to 140, and the others
                        // slide back to 0. While confirmArmed is set, every entry slides back.
                        // itemValues and letterImages need at least 7 entries.
                        if (i == menuChoice && !confirmArmed) {
                            if (itemValues[i] < 140) {
                                itemValues[i] += 10;
                            }
                        } else if (itemValues[i] > 0) {
                            itemValues[i] -= 10;
                        }
                    }
                    // After confirming, the menu moves 2 px per frame. Past 54, that is after 28
                    // frames, it switches to mode 1 with the selection reset and images for that
                    // mode loaded. animating stays true until then.
                    if (confirmArmed) {
                        animating = true;
                        menuIndex += 2;
                        if (menuIndex > 54) {
                            menuChoice = 0;
                            menuIndex = 0;
                            menuMode = 1;
                            animating = false;
                            loadMenuImages(menuMode);
                        }
                    }
                    return;
                }
                menuIndex++;
                // In mode 1 menuIndex scrolls the biography text and wraps after 20 px per line.
                if (menuIndex > characterBios[0].length * 20) {
                    menuIndex = 0;
                }
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < screenWidth; j += 10) {
                        g.drawImage(menuImages[2], screenWidth + j - 50 - itemValues[i], i * 90 + 11 + 32, 0);
                    }
                    g.drawImage(menuImages[1], screenWidth / 2 + screenWidth - 50 - itemValues[i], i * 90 + 16 + 32, 17);
                    g.drawImage(menuImages[0], screenWidth + 0 - 50 - itemValues[i], i * 90 + 9 + 32, 0);
                    g.drawImage(menuImages[i + 3], screenWidth + 10 - 50 - itemValues[i], i * 90 + 0 + 28, 0);
                }
                g.setClip(50, (stageIndex * 92) + 15 + 32, screenWidth - 50, 45);
                for (int i = 0; i < characterBios[0].length; i++) {
                    g.setColor(0);
                    g.drawString(characterBios[stageIndex][i], screenWidth + 20 - itemValues[stageIndex], (stageIndex * 92) + 40 + i * 20 - menuIndex + 32, 0);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // The chosen stage's panel opens in 10-px steps up to screenWidth - 50. With a 240
                // px screen the steps run 0, 10, … 190, so this only hits the limit exactly when
                // screenWidth - 50 is a multiple of 10.
                for (int i = 0; i < 3; i++) {
                    if (i == stageIndex) {
                        if (itemValues[i] < screenWidth - 50) {
                            itemValues[i] += 10;
                        }
                    } else if (itemValues[i] > 0) {
                        itemValues[i] -= 10;
                    }
                }
                g.setColor(0);
                g.drawString("返回", screenWidth, screenHeight - 1, 40);

                return;
            case 20:
                paintLoading(g);
                return;
            case 30:
                g.setRGB(48, 120, 192);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // one extra tile row/column is drawn unless the view sits at the map's far edge
                if (map.offsetX != map.width * 16 - screenWidth && map.width * 16 - screenWidth != 0) {
                    map.viewX = 1;
                } else {
                    map.viewX = 0;
                }
                if (map.offsetY != map.height * 16 - screenHeight && map.height * 16 - screenHeight != 0) {
                    map.viewY = 1;
                } else {
                    map.viewY = 0;
                }
                // Example: with offsetX 8, columns run from 0 up to (8 + 240) / 16 = 15, plus the
                // extra column. That gives 16 columns, including the two half-visible ones at the
                // edges.
                for (int row = map.offsetY / 16; row < (map.offsetY + screenHeight) / 16 + map.viewY; row++) {
                    for (int col = map.offsetX / 16; col < (map.offsetX + screenWidth) / 16 + map.viewX; col++) {
                        // Tiles outside the map are never indexed. They only log, so a bad offset
                        // shows up in the console and not as an exception. Tile value 0 means
                        // empty; any other value v draws tileImages[v - 1].
                        if (row >= 0 && col >= 0 && row < map.height && col < map.width) {
                            if (map.terrain[row][col] != 0) {
                                g.drawImage(map.tiles[map.terrain[row][col] - 1], col * 16 - map.offsetX, row * 16 - map.offsetY, 0);
                            }
                        } else {
                            System.out.println("drawMap...!!!");
                        }
                    }
                }
                if (extendedSave) {
                    for (int i = 0; i < (pathTable[0].length / 2); i++) {
                        // The route row is mapLayout[stageIndex][currentRow] * 4 + slot, so each
                        // layout owns four consecutive rows of pathTable, routeDown and
                        // spawnPoints. Each row holds x,y pairs in map pixels, so the loop runs
                        // over half the row length.
                        g.setClip(pathTable[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2] - map.offsetX, pathTable[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2 + 1] - map.offsetY, 10, 10);
                        g.drawImage(iconImages[6], pathTable[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2] - 10 - map.offsetX, pathTable[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2 + 1] - map.offsetY, 0);
                    }
                    for (int i = 0; i < (routeDown[0].length / 2); i++) {
                        g.setClip(routeDown[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2] - map.offsetX, routeDown[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2 + 1] - map.offsetY, 10, 10);
                        g.drawImage(iconImages[6], routeDown[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2] - 20 - map.offsetX, routeDown[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2 + 1] - map.offsetY, 0);
                    }
                    if (player.coveredFlag != 0) {
                        g.setClip(player.roadblockX - map.offsetX, player.roadblockY - map.offsetY, 10, 10);
                        g.drawImage(iconImages[6], player.roadblockX - map.offsetX, player.roadblockY - map.offsetY, 0);
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (hadInput) {
                        g.setColor(0);
                        g.drawRect(player.targetX, player.targetY, 14, 14);
                        g.drawRect(player.targetX + 1, player.targetY + 1, 12, 12);
                    }

                    for (int i = 0; i < buildingSlots[0].length / 2; i++) {
                        if (fortresses[i] != null) {
                            // A fortress is skipped while either coordinate is 0, which marks a
                            // slot with no position yet. Only the right and bottom screen edges
                            // are tested.
                            if (fortresses[i].x - map.offsetX <= screenWidth
                                    && fortresses[i].y - map.offsetY <= screenHeight
                                    && fortresses[i].x != 0 && fortresses[i].y != 0) {
                                g.setClip(fortresses[i].x - map.offsetX, fortresses[i].y - map.offsetY, 32, fortresses[i].image.getHeight());
                                // The image is a strip of 32-px frames. Shifting x left by level *
                                // 32 brings that frame under the 32-wide area set just before. The
                                // second draw below always shows the frame at index 3 under the
                                // first.
                                g.drawImage(fortresses[i].image, fortresses[i].x - map.offsetX - fortresses[i].level * 32, fortresses[i].y - map.offsetY, 0);
                                g.setClip(fortresses[i].x - map.offsetX, fortresses[i].y - map.offsetY + fortresses[i].image.getHeight(), 32, fortresses[i].image.getHeight());
                                g.drawImage(fortresses[i].image, fortresses[i].x - map.offsetX - 32 * 3, fortresses[i].y - map.offsetY + fortresses[i].image.getHeight(), 0);
                                // Owner 0 shows the left 11-px half of the flag icon, and any
                                // other owner shows the right half.
                                if (fortresses[i].owner == 0) {
                                    g.setClip(fortresses[i].x + 20 - map.offsetX, fortresses[i].y + 28 - map.offsetY, 11, 11);
                                    g.drawImage(iconImages[3], fortresses[i].x + 20 - 11 - map.offsetX, fortresses[i].y + 28 - map.offsetY, 0);
                                } else {
                                    g.setClip(fortresses[i].x + 20 - map.offsetX, fortresses[i].y + 28 - map.offsetY, 11, 11);
                                    g.drawImage(iconImages[3], fortresses[i].x + 20 - map.offsetX, fortresses[i].y + 28 - map.offsetY, 0);
                                }
                            }
                        }
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);

                    for (int i = 0; i < spawnPoints[0].length / 2; i++) {
                        if ((spawnPoints[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2] - map.offsetX <= screenWidth
                                && spawnPoints[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2 + 1] - map.offsetY <= screenHeight)) {
                            g.drawImage(actorImages[i],
                                    spawnPoints[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2] - map.offsetX,
                                    spawnPoints[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2 + 1] - map.offsetY, 0);
                        }
                    }

                    if (attacking) {
                        if (!enemyTurn) {
                            drawProjectile(g, player);
                        }
                    }
                    if (attacking) {
                        if (enemyTurn) {
                            drawProjectile(g, enemyCommander);
                        }
                    }

                    if (!enemyTurn) {
                        drawConstruction(g, player);
                    } else {
                        drawConstruction(g, enemyCommander);
                    }
                    // The side whose turn it is gets drawn last, so its piece lies on top when
                    // both share a tile.
                    if (!enemyTurn) {
                        enemyCommander.drawPiece(g, mapTargetX - map.offsetX, mapTargetY - map.offsetY, enemyTurn, boardActive, mapSprites[1], buildDisabled);
                        player.drawPiece(g, heroX - map.offsetX, heroY - map.offsetY, !enemyTurn, boardActive, mapSprites[0], buildDisabled);
                    } else {
                        player.drawPiece(g, heroX - map.offsetX, heroY - map.offsetY, !enemyTurn, boardActive, mapSprites[0], buildDisabled);
                        enemyCommander.drawPiece(g, mapTargetX - map.offsetX, mapTargetY - map.offsetY, enemyTurn, boardActive, mapSprites[1], buildDisabled);
                    }

                    if (turnPhase == 1) {
                        drawDiceRoll(g);
                    }
                    if (player.wantsExit) {
                        if (!buildDisabled) {
                            if (actionBusy) {
                                if (turnPhase != 1) {
                                    // The build prompt shows only when the player's blocked ticks
                                    // plus stepsLeft come to exactly zero, outside the dice
                                    // phase.
                                    if ((player.blockedTicks + stepsLeft) == 0) {
                                        drawTiledBorder(g, (screenWidth / 2 - 32 * 2), 90, 8, 5, buildMenuImage, 0, 0);
                                        g.setRGB(0, 255, 255);
                                        // A map flag value of 9 or more marks a build site. flag -
                                        // 9 is its index into fortresses, so flags below 9 must
                                        // never reach this line.
                                        if (fortresses[map.flags[player.tileRow][player.tileCol] - 9] == null) {
                                            g.drawString(buildLabels[0], screenWidth / 2, 96, 17);
                                        } else {
                                            // Labels and prices are looked up one level above the
                                            // current one. Price rows are levels and columns are
                                            // building types, so buildingPrices needs a row for
                                            // level + 1 of every building that can still be
                                            // upgraded.
                                            g.drawString(buildLabels[fortresses[map.flags[player.tileRow][player.tileCol] - 9].level + 1], screenWidth / 2, 96, 17);
                                            g.drawString("所需金钱：" + buildingPrices[fortresses[map.flags[player.tileRow][player.tileCol] - 9].level + 1][fortresses[map.flags[player.tileRow][player.tileCol] - 9].type], screenWidth / 2, 120, 17);
                                        }
                                        g.drawString("是", screenWidth / 2 - 46, 144, 0);
                                        g.drawString("否", screenWidth / 2 + 16 * 2 + 2, 144, 0);
                                        // Both answers are drawn first in cyan, then the chosen
                                        // one is drawn again in red over itself. choice2 values
                                        // other than 0 and 1 leave neither highlighted.
                                        g.setRGB(255, 0, 0);

                                        if (choice2 == 0) {
                                            g.drawString("是", screenWidth / 2 - 46, 144, 0);
                                        }
                                        if (choice2 == 1) {
                                            g.drawString("否", screenWidth / 2 + 16 * 2 + 2, 144, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The overlays below draw in a fixed order, so a later popup covers an earlier
                    // one whenever several flags are set at once.
                    if (pendingUse || endTurnRequested) {
                        drawBuildMenu(g);
                    }
                    drawBattleScreen(g);

                    if (bagOpen) {
                        drawShop(g, 0, 80);
                    }
                    if (bagOpened) {
                        drawBag(g, player.items, 80);
                    }
                    if (armedFlag) {
                        drawTiledBorder(g, (screenWidth / 2 - 40 * 2), 90, 10, 3, frameImage, 0, 0);
                        g.setRGB(255, 255, 255);
                        g.drawString("上下键选择步数：", screenWidth / 2, 90 + 6, 17);
                        g.drawString("行走" + fixedDiceRoll + "步", screenWidth / 2, 90 + 26, 17);
                    }

                    if (showMessage) {
                        if (!player.wantsExit) {
                            drawBoardMessage(g, tempCounter);
                        }
                    }
                    if (actionPending) {
                        updateItemUse(g);
                    }
                    if (autoRun) {
                        drawConfirmDialog(g);
                    }
                    if (interactPending) {
                        drawDirectionPad(g);
                    }
                    if (reportDone) {
                        drawDuel(g);
                    }
                    if (eventPending) {
                        drawEventPopup(g);
                    }
                } else
                {
                    drawMap(g);
                }
                if (inGameMenuOpen) {
                    drawInGameMenu(g);
                }
                if (shareChooserOpen) {
                    drawShareChooser(g);
                }
                if (helpListOpen) {
                    drawHelpList(g);
                }
                if (dialogOpen) {
                    if (!cameraLocked) {
                        drawMessage(g);
                    }
                }
                if (gameStarted) {
                    drawTutorial(g);
                }
                // The key map is loaded on the first map frame and drawn from the next one onward.
                // If loading fails, keyMapImage stays null and the load is tried again every
                // frame.
                if (keyMapImage != null) {
                    g.setClip(0, screenHeight, screenWidth, keyMapImage.getHeight());
                    g.drawImage(keyMapImage, 0, screenHeight, 0);
                } else {
                    try {
                        keyMapImage = Image.load("/keyMap.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return;
            case 40:

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                endTimer++;
                g.drawImage(bgImages[0], screenWidth / 2, screenHeight / 2 - bgImages[0].getHeight() / 2, 17);
                // The ending runs on a frame count that is never reset here. Frames 6–9 show image
                // 2, 10–11 image 3, 12–16 image 2, and 17 onward image 1.
                if (endTimer > 5 && endTimer < 10) {
                    g.drawImage(bgImages[2], screenWidth - 60, (screenHeight - 80), 0);
                }
                if (endTimer >= 10 && endTimer < 12) {
                    g.drawImage(bgImages[3], screenWidth - 70, (screenHeight - 80), 0);
                }
                if (endTimer >= 12 && endTimer < 17) {
                    g.drawImage(bgImages[2], screenWidth - 60, (screenHeight - 80), 0);
                }
                if (endTimer >= 17) {
                    g.drawImage(bgImages[1], screenWidth - 70, (screenHeight - 80), 0);
                }
                g.setRGB(255, 255, 255);
                g.drawString("返回", screenWidth, screenHeight, 40);

                return;
            case 80:
                g.drawImage(backgroundImage, 0, 0, 0);
                g.setRGB(255, 100, 0);
                g.fillRect(0, (screenHeight - 100) / 2, screenWidth, 100);
                g.setColor(0);
                g.drawRect(0, (screenHeight - 100) / 2, screenWidth - 1, 100);
                g.drawRect(1, 1 + (screenHeight - 100) / 2, screenWidth - 3, 100 - 2);
                g.drawString("音乐设置", screenWidth / 2, 6 + (screenHeight - 100) / 2, 17);
                // Five boxes are drawn and the first musicVolume are filled, so musicVolume is meant
                // to lie between 0 and 5. States 80 and 85 differ only in the backdrop: the
                // background image or plain black.
                for (int i = 0; i < 5; i++) {
                    g.setColor(0);
                    g.drawRect((screenWidth - 64) / 2 + i * 16, 30 + (screenHeight - 76) / 2, 8, 20);
                }
                g.setRGB(0, 255, 255);
                for (int i = 0; i < musicVolume; i++) {
                    g.fillRect((screenWidth - 64) / 2 + i * 16 + 1, 1 + 30 + (screenHeight - 76) / 2, 6, 20 - 1);
                }
                g.setColor(0);
                g.drawString("返回", screenWidth, screenHeight, 40);

                return;
            case 85:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setRGB(255, 100, 0);
                g.fillRect(0, (screenHeight - 100) / 2, screenWidth, 100);
                g.setColor(0);
                g.drawRect(0, (screenHeight - 100) / 2, screenWidth - 1, 100);
                g.drawRect(1, 1 + (screenHeight - 100) / 2, screenWidth - 3, 100 - 2);
                g.drawString("音乐设置", screenWidth / 2, 6 + (screenHeight - 100) / 2, 17);
                for (int i = 0; i < 5; i++) {
                    g.setColor(0);
                    g.drawRect((screenWidth - 64) / 2 + i * 16, 30 + (screenHeight - 76) / 2, 8, 20);
                }
                g.setRGB(0, 255, 255);
                for (int i = 0; i < musicVolume; i++) {
                    g.fillRect((screenWidth - 64) / 2 + i * 16 + 1, 1 + 30 + (screenHeight - 76) / 2, 6, 20 - 1);
                }
                g.setColor(0);
                g.drawString("返回", screenWidth, screenHeight, 40);

                return;
            case 90:
                g.setRGB(255, 100, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.drawString("返回", screenWidth - 4, screenHeight - 4, 40);
                // The footer text wraps to a width 40 px narrower than the screen.
                drawWrappedText(0, footerText, (short) (screenWidth - 40), (short) 20, (short) 30, (short) 0, g, font);
                return;
            case 100:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.drawString("连接网络", screenWidth / 2, screenHeight / 2 - 30, 17);

                g.drawString("http://wapgame.189.cn", screenWidth / 2, screenHeight / 2, 17);
                g.drawString("是", 0, screenHeight - 4, 36);
                g.drawString("否", screenWidth - 4, screenHeight - 4, 40);
                return;
            case 110:
                g.setRGB(255, 100, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawGallery(g);
                g.setColor(0);
                g.drawString("返回", screenWidth - 6, screenHeight - 6, 40);
                return;
        }
    }

    @Override
    protected final void onSystemRepaint() {
        repaintRequested = true;
    }

    @Override
    protected final void onKeyReleased() {
        // After a direction press with hadInput, spareByte holds 1 for up, 2 for down, 3 for left
        // and 4 for right, the same values as moveDir. Any key release sets it back to 0, and a
        // null player is skipped.
        if (player != null) {
            player.spareByte = 0;
        }
    }

    @Override
    protected final void onPointerReleased() {
        // Touch state is cleared only once inputReady is set. touchX and touchY use -1 for no
        // touch.
        if (inputReady) {
            touchX = -1;
            touchY = -1;
            pendingKey = 0;
        }
    }

    @Override
    protected final void onKeyPressed(int key) {
        // While animating is set, every key is dropped, soft keys included.
        if (!animating) {
            // -5 shares a branch with 53, the code of '5'. Likewise -4 pairs with 54 ('6'), -3
            // with 52 ('4'), -2 with 56 ('8') and -1 with 50 ('2'), so both sets of keys steer the
            // same way.
            keys: switch (key) {
                case -7:
                    // -7 always clears the five entered digits and the digit cursor first,
                    // whatever the screen.
                    for (int i = 0; i < 5; i++) {
                        digitValues[i] = 0;
                    }
                    cursorPos = 0;
                    switch (screenState) {
                        case -1:
                            screenState = 10;
                            break;
                        case 10:
                            // -7 in the menu acts only in menuMode 1. It returns to mode 0, clears
                            // the seven itemValues and reloads the images for mode 0.
                            if (menuMode == 1) {
                                menuMode = 0;
                                for (int i = 0; i < 7; i++) {
                                    itemValues[i] = 0;
                                }
                                confirmArmed = false;
                                loadMenuImages(menuMode);
                                menuIndex = 0;
                            }
                            break;
                        case 30:
                            if (!gameStarted) {
                                if (helpListOpen) {
                                    helpListOpen = false;
                                    listScroll = 0;
                                }
                                if (!extendedSave) {
                                    if (shareChooserOpen) {
                                        shareChooserOpen = false;
                                        attackSelect = false;
                                        choosing = false;
                                        // Cancelling clears alive on every hero of the selected
                                        // row-0 cell and drops player and enemyCommander.
                                        for (int i = 0; i < cellGrid[0][cellRow].heroes.length; i++) {
                                            if (cellGrid[0][cellRow].heroes[i] != null && cellGrid[0][cellRow].heroes[i].alive) {
                                                cellGrid[0][cellRow].heroes[i].alive = false;
                                            }
                                            activeCount = 0;
                                        }
                                        if (player != null) {
                                            player = null;
                                        }
                                        if (enemyCommander != null) {
                                            enemyCommander = null;
                                        }
                                        break;
                                    }
                                    if (attackSelect && choosing) {
                                        for (int i = 0; i < cellGrid[0][cellRow].heroes.length; i++) {
                                            if (cellGrid[0][cellRow].heroes[i] != null && cellGrid[0][cellRow].heroes[i].alive) {
                                                cellGrid[0][cellRow].heroes[i].alive = false;
                                            }
                                            activeCount = 0;
                                        }
                                        attackSelect = false;
                                        choosing = false;
                                        break;
                                    }
                                    dragX = 0;
                                    dragY = 0;
                                    if (inGameMenuOpen) {
                                        inGameMenuOpen = false;
                                        break;
                                    }
                                    // -7 opens the in-game menu only from the idle map view on row
                                    // 0. A second -7 closes it through the check above.
                                    if (!inGameMenuOpen && phase2 == 0 && !eventActive && !choosing && currentRow == 0) {
                                        inGameMenuOpen = true;
                                        menuSelection = 0;
                                    }
                                    // phase2 steps back one level per -7: 1 goes to 0, and 2 or
                                    // more goes to 1 unless choosing.
                                    if (phase2 == 0) {
                                        if (eventActive) {
                                            eventActive = false;
                                        }
                                    } else if (phase2 == 1) {
                                        phase2 = 0;
                                        if (eventActive) {
                                            eventActive = false;
                                        }
                                        dialogType = 0;
                                    } else if (!choosing) {
                                        phase2 = 1;
                                        actionKind = 0;
                                    }
                                    if (aiming) {
                                        aiming = false;
                                    }
                                    // Leaving choice mode clears every alive mark in the current
                                    // slot and puts the cursor at the top.
                                    if (choosing) {
                                        choosing = false;
                                        cursorRow = 0;
                                        cursorOffset = 0;
                                        for (int i = 0; i < cellGrid[currentRow][slot].heroes.length; i++) {
                                            if (cellGrid[currentRow][slot].heroes[i] != null && cellGrid[currentRow][slot].heroes[i].alive) {
                                                cellGrid[currentRow][slot].heroes[i].alive = false;
                                            }
                                            activeCount = 0;
                                        }
                                    }
                                    if (rolling) {
                                        rolling = false;
                                    }
                                    // Leaving the home view puts back choosing, phase2 2 and
                                    // eventActive, the state it was opened from.
                                    if (inHomeView) {
                                        inHomeView = false;
                                        choosing = true;
                                        phase2 = 2;
                                        eventActive = true;
                                    }
                                    break;
                                }
                                // Outside normal map input, -7 closes the bagOpen bag with
                                // message 4, which then ends the turn. It also closes the
                                // bagOpened bag along with its pending drop.
                                if (bagOpen) {
                                    moveBlocked = false;
                                    bagOpen = false;
                                    interactRequested = true;
                                    messageId = 4;
                                    showMessage = true;
                                }
                                if (bagOpened) {
                                    bagOpened = false;
                                    actionBusy = false;
                                    dropPending = false;
                                }
                                break;
                            }
                            if (phase == 43) {
                                phase2 = 1;
                                actionKind = 0;
                                phase++;
                                break;
                            }
                            if (phase == 53) {
                                phase2 = 0;
                                eventActive = true;
                                phase++;
                                break;
                            }
                            if (phase == 54) {
                                eventActive = false;
                                phase++;
                                break;
                            }
                            if (phase == 55) {
                                inGameMenuOpen = true;
                                phase++;
                                break;
                            }
                            // The test holds for phases 4, 5, 6, 7, 9, 13, 17, 26, 30, 33, 43, 44,
                            // 53, 54, 55, 60 and every phase from 63 up. It fails for 0 to 3, 8,
                            // 10 to 12, 14 to 16, 18 to 25, 27 to 29, 31, 32, 34 to 42, 45 to 52,
                            // 56 to 59, 61 and 62. Each phase in the set waits for one particular
                            // key, handled by the phase checks just before this test in that key's
                            // branch. Any other key moves the game to phase 64 and saves the
                            // waiting phase in phaseReset. The same condition is repeated in every
                            // key branch, so all copies must change together.
                            if (phase >= 4 && phase != 8 && (phase <= 9 || phase >= 13) && (phase <= 13 || phase >= 17)
                                    && (phase <= 17 || phase >= 26) && (phase <= 26 || phase >= 30) && (phase <= 44 || phase >= 53)
                                    && (phase <= 55 || phase >= 60) && (phase <= 60 || phase >= 63) && (phase <= 30 || phase >= 33)
                                    && (phase <= 33 || phase >= 43)) {
                                // Phases 63 to 65 are never copied into phaseReset, so repeated
                                // wrong keys keep the phase saved first. This handler only ever
                                // stores values below 63 in phaseReset.
                                if (phase != 63 && phase != 64 && phase != 65) {
                                    phaseReset = phase;
                                    phase = 64;
                                }
                                break;
                            }
                            // Phases outside the set go to 63 on a wrong key. Fire later restores
                            // phaseReset from 63 or 64.
                            phaseReset = phase;
                            phase = 63;
                            break;
                        case 40:
                            System.out.println("退出界面");
                            // isSecondTheme decides where the exit screen returns: 10 when set, 30
                            // otherwise. The flags below are cleared either way.
                            if (!isSecondTheme) {
                                screenState = 20;
                                nextState = 30;
                            } else {
                                screenState = 20;
                                nextState = 10;
                            }
                            choosing = false;
                            attackSelect = false;
                            isSecondTheme = false;
                            exitPending = false;
                            break;
                        case 80:
                            // With musicVolume 0 the music is stopped instead of played. Otherwise
                            // playMusic gets musicVolume * 20, so 40 for the default 2 and at most
                            // 100. Screen 80 returns to 10 and 85 returns to 30.
                            if (musicVolume != 0) {
                                playMusic(true, musicTrack, musicVolume * 20);
                            } else {
                                close();
                            }
                            screenState = 10;
                            break;
                        case 85:
                            if (musicVolume != 0) {
                                playMusic(true, musicTrack, musicVolume * 20);
                            } else {
                                close();
                            }
                            screenState = 30;
                            break;
                        case 90:
                            screenState = 10;
                            break;
                        case 100:
                            screenState = 10;
                            break;
                        case 110:
                            // The first -7 on screen 110 only closes the slider and resets
                            // offsetX. The second one leaves the screen.
                            if (!sliderActive) {
                                screenState = 20;
                                nextState = 10;
                                break;
                            }
                            sliderActive = false;
                            offsetX = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case -6:
                    switch (screenState) {
                        case 30:
                            if (!gameStarted) {
                                if (!extendedSave) {
                                    // Committing the attack goes through state 20 to 30 with
                                    // extendedSave set, and the map offsets start at 0.
                                    if (shareChooserOpen) {
                                        shareChooserOpen = false;
                                        attackSelect = false;
                                        screenState = 20;
                                        nextState = 30;
                                        extendedSave = true;
                                        map.offsetX = 0;
                                        map.offsetY = 0;
                                    }
                                    // If any hero of the row-0 cell is chosen, this press arms
                                    // shareChooserOpen and leaves the whole key switch through the
                                    // label, so the rest of this branch does not run. The next -6
                                    // press commits the attack through the block above.
                                    if (choosing && attackSelect) {
                                        for (int i = 0; i < cellGrid[0][cellRow].heroes.length; i++) {
                                            if (cellGrid[0][cellRow].heroes[i] != null && cellGrid[0][cellRow].heroes[i].alive) {
                                                shareChooserOpen = true;
                                                choosing = false;
                                                break keys;
                                            }
                                        }
                                    }
                                    if (currentRow != 0 && !choosing && !attackSelect) {
                                        // A city already taken (boardCells 1) blocks the
                                        // attack with errorCode 6.
                                        if (boardCells[currentRow][slot] == 0) {
                                            // Slot 0 also needs isRegionUnlocked(). This check
                                            // comes before the resource check, so errorCode 7 wins
                                            // over 4.
                                            if (slot == 0 && !isRegionUnlocked()) {
                                                dialogOpen = true;
                                                errorCode = 7;
                                                break;
                                            }
                                            // All three thresholds are strict: funds above 5000
                                            // and scholars and troops above 30, read from the
                                            // selected row-0 cell.
                                            if (cellGrid[0][cellRow].funds > 5000 && cellGrid[0][cellRow].engineers > 30
                                                    && cellGrid[0][cellRow].soldiers > 30) {
                                                choosing = true;
                                                attackSelect = true;
                                            } else {
                                                dialogOpen = true;
                                                errorCode = 4;
                                            }
                                        } else {
                                            dialogOpen = true;
                                            errorCode = 6;
                                        }
                                    }
                                    dragX = 0;
                                    dragY = 0;
                                    if (cellGrid[currentRow][slot].heroCount > 0 && eventActive && phase2 == 0) {
                                        phase2 = 1;
                                    }
                                    // While rolling, -6 confirms the open dialog and stops there.
                                    if (rolling) {
                                        switch (dialogType) {
                                            case 0:
                                                if (mode != 0) {
                                                    // Recruiting needs recruits below capacity(1) and
                                                    // enteredNumber() no more than population / 10. If
                                                    // either check fails, rolling stays set and no value
                                                    // changes.
                                                    if (cellGrid[currentRow][slot].spare < cellGrid[currentRow][slot].income(1)
                                                            && enteredNumber() <= cellGrid[currentRow][slot].population / 10) {
                                                        rolling = false;
                                                        // The amount is baseIncome / 10 * charisma / 100 in
                                                        // integer steps from left to right. For example,
                                                        // baseIncome 2345 and charisma 80 give 234 * 80 /
                                                        // 100 = 187. Population and recruits change by the
                                                        // same amount because neither of them feeds the
                                                        // expression.
                                                        cellGrid[currentRow][slot].population -= cellGrid[currentRow][slot].baseIncome / 10
                                                                * cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].leadership / 100;
                                                        cellGrid[currentRow][slot].spare += cellGrid[currentRow][slot].baseIncome / 10
                                                                * cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].leadership / 100;
                                                        cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag = true;
                                                        cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].spare = 3;
                                                    }
                                                    break;
                                                }
                                                // nextInt() % 100 lies in -99..99, so the absolute
                                                // value is 0..99. Taking the remainder before
                                                // Math.abs also keeps Integer.MIN_VALUE away from
                                                // it, since Math.abs returns that value unchanged
                                                // and negative.
                                                roll = Math.abs(random.nextInt() % 100);
                                                // rollTier stays within 0..2. It is moved by the
                                                // left and right keys while rolling in mode 0.
                                                switch (rollTier) {
                                                    case 0:
                                                        if (cellGrid[currentRow][slot].funds >= 1000) {
                                                            // Tier 0 costs 1000 and grants the reward for roll
                                                            // 0..19, a 20% chance. The fee is taken whether or
                                                            // not the reward comes.
                                                            if (roll < 20) {
                                                                rewardGranted = true;
                                                                addToSlot(0, 0);
                                                            } else {
                                                                rewardGranted = false;
                                                            }
                                                            cellGrid[currentRow][slot].funds -= 1000;
                                                            rolling = false;
                                                            dirty = true;
                                                            animating = true;
                                                            cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag = true;
                                                            cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].spare = 3;
                                                        }
                                                        break;
                                                    case 1:
                                                        if (cellGrid[currentRow][slot].funds >= 1500) {
                                                            // Tier 1 grants the reward for roll 0..49, and the
                                                            // fee is taken either way, as in tier 0.
                                                            if (roll < 50) {
                                                                rewardGranted = true;
                                                                addToSlot(0, 0);
                                                            } else {
                                                                rewardGranted = false;
                                                            }
                                                            cellGrid[currentRow][slot].funds -= 1500;
                                                            rolling = false;
                                                            dirty = true;
                                                            animating = true;
                                                            cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag = true;
                                                            cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].spare = 3;
                                                        }
                                                        break;
                                                    case 2:
                                                        // Tier 2 costs 2000 and always grants the reward.
                                                        if (cellGrid[currentRow][slot].funds >= 2000) {
                                                            rewardGranted = true;
                                                            addToSlot(0, 0);
                                                            cellGrid[currentRow][slot].funds -= 2000;
                                                            rolling = false;
                                                            dirty = true;
                                                            animating = true;
                                                            cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag = true;
                                                            cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].spare = 3;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 1:
                                                if (cellGrid[currentRow][slot].spare < cellGrid[currentRow][slot].income(3)) {
                                                    rolling = false;
                                                    // modeFlag picks troops (0) or scholars (1). Up sets
                                                    // it to 0 and down sets it to 1 while entering
                                                    // digits under dialogType 1.
                                                    if (modeFlag == 0) {
                                                        // This moves min(strength, recruits) from recruits
                                                        // into troops. When strength equals recruits, the
                                                        // else branch moves the same amount. For example,
                                                        // recruits 120 with strength 75 leaves 45 recruits
                                                        // and adds 75 troops.
                                                        if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].strength < cellGrid[currentRow][slot].spare) {
                                                            cellGrid[currentRow][slot].spare -= cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].strength;
                                                            cellGrid[currentRow][slot].soldiers += cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].strength;
                                                        } else {
                                                            cellGrid[currentRow][slot].soldiers += cellGrid[currentRow][slot].spare;
                                                            cellGrid[currentRow][slot].spare -= cellGrid[currentRow][slot].spare;
                                                        }
                                                    } else if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].wisdom < cellGrid[currentRow][slot].spare) {
                                                        cellGrid[currentRow][slot].spare -= cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].wisdom;
                                                        cellGrid[currentRow][slot].engineers += cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].wisdom;
                                                    } else {
                                                        cellGrid[currentRow][slot].engineers += cellGrid[currentRow][slot].spare;
                                                        cellGrid[currentRow][slot].spare -= cellGrid[currentRow][slot].spare;
                                                    }
                                                    cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag = true;
                                                    cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].spare = 2;
                                                }
                                                break;
                                            case 2:
                                                // The entered amount moves from baseIncome to funds.
                                                // Amounts above baseIncome are refused and leave
                                                // rolling set.
                                                if (enteredNumber() <= cellGrid[currentRow][slot].baseIncome) {
                                                    rolling = false;
                                                    cellGrid[currentRow][slot].baseIncome -= enteredNumber();
                                                    cellGrid[currentRow][slot].funds += enteredNumber();
                                                    // The bonus capacity(2) * wisdom / 100 is skipped
                                                    // only when wisdom and rollValue are both 50 or
                                                    // less. rollValue is drawn when this dialog starts
                                                    // rolling in mode 28. For example, capacity 400 and
                                                    // wisdom 60 add 240.
                                                    if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].wisdom <= 50 && rollValue <= 50) {
                                                        cellGrid[currentRow][slot].funds += 0;
                                                    } else {
                                                        cellGrid[currentRow][slot].funds += cellGrid[currentRow][slot].income(2)
                                                                * cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].wisdom / 100;
                                                    }
                                                    if (cellGrid[currentRow][slot].baseIncome < 0) {
                                                        cellGrid[currentRow][slot].baseIncome = 0;
                                                    }
                                                    cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag = true;
                                                    cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].spare = 4;
                                                }
                                                // The entered digits are cleared on every confirm
                                                // here, whether it was accepted or refused.
                                                for (int i = 0; i < 5; i++) {
                                                    digitValues[i] = 0;
                                                }
                                                cursorPos = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // With dialogType 3 and at least one hero chosen, -6 opens the
                                    // home view holding the chosen heroes, on the player's own
                                    // cities (row 0), whatever row an earlier enemy-city pick left.
                                    if (choosing && dialogType == 3 && activeCount > 0) {
                                        homeRow = 0;
                                        inHomeView = true;
                                        choosing = false;
                                        phase2 = 0;
                                        eventActive = false;
                                    }
                                    // This arms finished with heldIndex set to cursorRow. The next
                                    // fire press in this mode draws a roll and sets rolling.
                                    if (choosing && actionKind == -65 && dialogType == 1 && mode == 0
                                            && carriedItems[cursorRow] != null && !finished) {
                                        finished = true;
                                        heldIndex = cursorRow;
                                    }
                                }
                                break;
                            }
                            if (phase == 13) {
                                phase2 = 1;
                                phase++;
                                break;
                            }
                            if (phase >= 4 && phase != 8 && (phase <= 9 || phase >= 13) && (phase <= 13 || phase >= 17)
                                    && (phase <= 17 || phase >= 26) && (phase <= 26 || phase >= 30) && (phase <= 44 || phase >= 53)
                                    && (phase <= 55 || phase >= 60) && (phase <= 60 || phase >= 63) && (phase <= 30 || phase >= 33)
                                    && (phase <= 33 || phase >= 43)) {
                                if (phase != 63 && phase != 64 && phase != 65) {
                                    phaseReset = phase;
                                    phase = 64;
                                }
                                break;
                            }
                            phaseReset = phase;
                            phase = 63;
                            break;
                        case 100:
                            // A failed openUrl is only printed, and screenState stays 100.
                            try {
                                midlet.openUrl("http://portal.example");
                                break;
                            } catch (RequestException e) {
                                e.printStackTrace();
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case -5:
                case 53:
                    switch (screenState) {
                        case 0:
                            // The intro ignores fire until introFrame passes 30.
                            if (introFrame > 30) {
                                screenState = 20;
                                nextState = 5;
                            }
                            break;
                        case 10:
                            System.out.println("啊" + menuChoice);
                            // Menu entry 0 needs two presses. The first arms confirmArmed and sets
                            // gameStarted, and the start happens once menuMode is 1. Entry 1 needs
                            // bagReady.
                            switch (menuChoice) {
                                case 0:
                                    if (confirmArmed && menuMode == 1) {
                                        menuMode = 0;
                                        screenState = 20;
                                        nextState = 30;
                                        extendedSave = false;
                                        // The camera starts at the cameraTargets entry for the
                                        // stage's first layout value.
                                        map.offsetX = cameraTargets[mapLayout[stageIndex][0]][0];
                                        map.offsetY = cameraTargets[mapLayout[stageIndex][0]][1];
                                        confirmArmed = false;
                                        restoringSave = false;
                                        resetGameState();
                                        break;
                                    }
                                    confirmArmed = true;
                                    gameStarted = true;
                                    break;
                                case 1:
                                    if (bagReady) {
                                        resetGameState();
                                        screenState = 20;
                                        nextState = 30;
                                        restoringSave = true;
                                    }
                                    break;
                                case 2:
                                    screenState = 20;
                                    nextState = 110;
                                    break;
                                case 3:
                                    screenState = 80;
                                    break;
                                case 4:
                                    screenState = -1;
                                    listScroll = 0;
                                    break;
                                case 5:
                                    screenState = 90;
                                    break;
                                case 6:
                                    midlet.quit();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            if (!gameStarted) {
                                if (inGameMenuOpen) {
                                    switch (menuSelection) {
                                        case 0:
                                            // Item 0 in normal play moves to row 0, slot 0 and
                                            // cellRow 0. It sets centerY to half of screenHeight,
                                            // 160 by default, and clears the first cell's income.
                                            if (!extendedSave) {
                                                cameraLocked = true;
                                                currentRow = 0;
                                                centerY = screenHeight / 2;
                                                cellRow = 0;
                                                slot = 0;
                                                cellGrid[0][0].incomeDirty = false;
                                                cellGrid[0][0].income = 0;
                                            }
                                            inGameMenuOpen = false;
                                            break;
                                        case 1:
                                            helpListOpen = true;
                                            break;
                                        case 2:
                                            screenState = 85;
                                            break;
                                        case 3:
                                            // bagReady, set here, is what menu entry 1 and item 4
                                            // check.
                                            bagReady = true;
                                            // The saved message shows only once the save is written.
                                            dialogOpen = saveState();
                                            errorCode = 5;
                                            pendingSave = false;
                                            break;
                                        case 4:
                                            if (bagReady) {
                                                screenState = 20;
                                                nextState = 30;
                                                restoringSave = true;
                                            }
                                            inGameMenuOpen = false;
                                            break;
                                        case 5:
                                            screenState = 20;
                                            nextState = 10;
                                            for (int i = 0; i < 7; i++) {
                                                itemValues[i] = 0;
                                            }
                                            if (extendedSave) {
                                                // canMove must be written before player is set to
                                                // null. fortresses is replaced by a new array of
                                                // buildingSlots[0].length / 2 entries (one per
                                                // lot, as resetGameState makes it) before
                                                // saveState().
                                                player.canMove = true;
                                                enemyCommander = null;
                                                player = null;
                                                fortresses = null;
                                                fortresses = new Building[buildingSlots[0].length / 2];
                                                extendedSave = false;
                                                saveState();
                                            }
                                            resetGameState();
                                            confirmArmed = false;
                                            menuIndex = 0;
                                            animFrame = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                if (!extendedSave) {
                                    if (attackSelect && !shareChooserOpen) {
                                        if (cellGrid[0][cellRow].heroes[cursorRow + cursorOffset] != null
                                                && cellGrid[0][cellRow].heroes[cursorRow + cursorOffset].alive) {
                                            cellGrid[0][cellRow].heroes[cursorRow + cursorOffset].alive = false;
                                            activeCount--;
                                            // At most four heroes can be chosen, and a hero with
                                            // flag set cannot be chosen. Deselecting lowers
                                            // activeCount, clamped at 0.
                                            if (activeCount < 0) {
                                                activeCount = 0;
                                            }
                                        } else if (activeCount < 4 && cellGrid[0][cellRow].heroes[cursorRow + cursorOffset] != null
                                                && !cellGrid[0][cellRow].heroes[cursorRow + cursorOffset].flag) {
                                            cellGrid[0][cellRow].heroes[cursorRow + cursorOffset].alive = true;
                                            activeCount++;
                                        }
                                    }
                                    dragX = 0;
                                    dragY = 0;
                                    if (!eventActive) {
                                        if (!inHomeView) {
                                            if (currentRow == 0) {
                                                eventActive = true;
                                            }
                                            moveStep = 0;
                                            break;
                                        }
                                        if (mode != 0) {
                                            // Every hero with alive set is flagged and added to
                                            // the home cell at homeRow, homeCol. The source entry
                                            // is cleared, and heroCount lowered, only when the
                                            // home cell is not full after addHero.
                                            for (int i = 0; i < cellGrid[currentRow][slot].heroes.length; i++) {
                                                if (cellGrid[currentRow][slot].heroes[i] != null && cellGrid[currentRow][slot].heroes[i].alive) {
                                                    cellGrid[currentRow][slot].heroes[i].flag = true;
                                                    cellGrid[homeRow][homeCol].addHero(cellGrid[currentRow][slot].heroes[i]);
                                                    if (!cellGrid[homeRow][homeCol].full) {
                                                        cellGrid[currentRow][slot].heroes[i] = null;
                                                        cellGrid[currentRow][slot].heroCount--;
                                                    }
                                                }
                                            }
                                            // After the transfer the panel returns to phase2 2
                                            // with eventActive set, the same state -7 restores
                                            // when leaving the home view.
                                            inHomeView = false;
                                            choosing = false;
                                            phase2 = 2;
                                            eventActive = true;
                                            break;
                                        }
                                        rolling = true;
                                    }
                                    if (phase2 >= 2 && eventActive) {
                                        if (mode == 0 && actionKind == -10) {
                                            if (dialogType == 0) {
                                                // Choosing a hero whose flag is clear here opens the
                                                // home view at homeRow 1 and closes the panel.
                                                if (choosing && !rolling && cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset] != null
                                                        && !cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag) {
                                                    homeRow = 1;
                                                    inHomeView = true;
                                                    choosing = false;
                                                    phase2 = 0;
                                                    eventActive = false;
                                                    break;
                                                }
                                                if (!rolling) {
                                                    choosing = true;
                                                }
                                            } else {
                                                choosing = true;
                                            }
                                        }
                                        if (mode == 0 && actionKind == -65) {
                                            if (dialogType == 0) {
                                                // flag is set by every hero action here and checked
                                                // before the next one. A hero therefore acts at most
                                                // once while its flag stays set.
                                                if (choosing && cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset] != null
                                                        && !cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag) {
                                                    cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag = true;
                                                    cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].spare = 2;
                                                    dirty = true;
                                                    animating = true;
                                                    roll = Math.abs(random.nextInt() % 100);
                                                    // roll 0..39 (40%) adds strength * 4 to baseIncome.
                                                    // Roll 40..80 (41%) adds wisdom * 4 to funds. Roll
                                                    // 81..99 (19%) gives a bonusTable reward.
                                                    if (roll < 40) {
                                                        cellGrid[currentRow][slot].baseIncome += cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].strength * 4;
                                                    } else if (roll >= 40 && roll <= 80) {
                                                        cellGrid[currentRow][slot].funds += cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].wisdom * 4;
                                                    } else {
                                                        // encounterCount keeps growing past 8, but only the
                                                        // first eight entries of each bonusTable row are
                                                        // read. Each row therefore needs at least eight
                                                        // entries, and later encounters add nothing.
                                                        if (encounterCount < 8) {
                                                            addToSlot(bonusTable[stageIndex][encounterCount], 1);
                                                        }
                                                        encounterCount++;
                                                    }
                                                }
                                                choosing = true;
                                            } else {
                                                if (finished && cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset] != null
                                                        && !cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag) {
                                                    finished = false;
                                                    roll = Math.abs(random.nextInt() % 100);
                                                    rolling = true;
                                                    cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag = true;
                                                }
                                                choosing = true;
                                            }
                                        }
                                        // With aiming on, fire builds at the position picked by
                                        // moveStep. The coordinates come from coords row slot +
                                        // mapLayout[stageIndex][currentRow] * 4, columns moveStep
                                        // * 2 and moveStep * 2 + 1. For example, layout 1 with
                                        // slot 2 reads row 6, and moveStep 3 reads columns 6 and
                                        // 7.
                                        if (aiming && mode == 28 && actionKind == -10) {
                                            cellGrid[currentRow][slot].build(cardSlots[dialogType], moveStep, dialogType,
                                                    coords[slot + mapLayout[stageIndex][currentRow] * 4][moveStep * 2],
                                                    coords[slot + mapLayout[stageIndex][currentRow] * 4][moveStep * 2 + 1], 0);
                                            cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag = true;
                                        } else if (mode == 28 && actionKind == -10) {
                                            if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset] != null && choosing
                                                    && !cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag) {
                                                aiming = true;
                                                choosing = false;
                                            } else if (!hasBuildingOfType(dialogType)) {
                                                choosing = true;
                                            } else {
                                                dialogOpen = true;
                                                errorCode = 8;
                                            }
                                        } else if (mode == 28 && actionKind == -65) {
                                            if (choosing && cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset] != null
                                                    && !cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag) {
                                                switch (dialogType) {
                                                    case 0:
                                                        // income and incomeDirty are reset only on the press
                                                        // that starts rolling. Further presses while rolling
                                                        // leave them as they are.
                                                        if (!rolling) {
                                                            cellGrid[currentRow][slot].income = 0;
                                                            cellGrid[currentRow][slot].incomeDirty = false;
                                                        }
                                                        rolling = true;
                                                        break;
                                                    case 1:
                                                        if (!rolling) {
                                                            cellGrid[currentRow][slot].income = 0;
                                                            cellGrid[currentRow][slot].incomeDirty = false;
                                                        }
                                                        rolling = true;
                                                        break;
                                                    case 2:
                                                        if (!rolling) {
                                                            // rollValue is drawn once, when rolling starts, and
                                                            // is read later by the dialogType 2 confirm.
                                                            rollValue = Math.abs(random.nextInt() % 100);
                                                            cellGrid[currentRow][slot].income = 0;
                                                            cellGrid[currentRow][slot].incomeDirty = false;
                                                        }
                                                        rolling = true;
                                                        break;
                                                    case 3:
                                                        // This toggles the hero in or out of the chosen
                                                        // group. Deselecting clamps activeCount at 0, and at
                                                        // most four heroes count.
                                                        if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].alive) {
                                                            cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].alive = false;
                                                            activeCount--;
                                                            if (activeCount < 0) {
                                                                activeCount = 0;
                                                            }
                                                            break;
                                                        }
                                                        if (activeCount < 4) {
                                                            if (!cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag) {
                                                                cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].alive = true;
                                                            }
                                                            activeCount++;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            choosing = true;
                                        }
                                    }
                                    break;
                                }
                                // Fire with a general selected picks the defender and starts the
                                // animation. This needs a companion at attackerIndex.
                                if (generalSelected && player.companions[attackerIndex] != null) {
                                    // defenderIndex comes out as 0 or 1. All four bounce offsets
                                    // are cleared with the selection.
                                    defenderIndex = Math.abs(random.nextInt() % 2);
                                    animating = true;
                                    generalSelected = false;
                                    bounceOffsets[0] = 0;
                                    bounceOffsets[1] = 0;
                                    bounceOffsets[2] = 0;
                                    bounceOffsets[3] = 0;
                                }
                                // A pending drop handles the tile event and uses up the press.
                                if (dropPending) {
                                    useBagCard();
                                    break;
                                }
                                if (bagOpen) {
                                    buyItem(player.items, bagRow + baseOffset + bagOffset / 25, 0);
                                }
                                if (endTurnRequested) {
                                    // Tile flags from 9 up name fortress slots, so flag 9 is
                                    // fortresses[0]. The coordinates are columns (flag - 9) * 2
                                    // and (flag - 9) * 2 + 1 of buildingSlots row
                                    // mapLayout[stageIndex][currentRow] * 4 + slot. For example,
                                    // flag 11 on layout 2, slot 1 reads row 9, columns 4 and 5.
                                    fortresses[map.flags[player.tileRow][player.tileCol] - 9] = null;
                                    buildOrUpgradeTower(fortresses, bagItems[menuSelection2], menuSelection2,
                                            buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[player.tileRow][player.tileCol] - 9) * 2],
                                            buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[player.tileRow][player.tileCol] - 9) * 2 + 1],
                                            map.flags[player.tileRow][player.tileCol] - 9, 0, player);
                                    menuSelection2 = 0;
                                    endTurnRequested = false;
                                    dropPending = false;
                                    // bagOffset moves in steps of 25 between 0 and 75, so
                                    // bagOffset / 25 adds 0..3 to bagRow. One marker is used per
                                    // placement, and the entry is nulled once its count reaches 0.
                                    player.items[bagRow + bagOffset / 25].count--;
                                    if (player.items[bagRow + bagOffset / 25].count <= 0) {
                                        player.items[bagRow + bagOffset / 25] = null;
                                    }
                                }
                                if (pendingUse) {
                                    buildOrUpgradeTower(fortresses, bagItems[menuSelection2], menuSelection2,
                                            buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[player.tileRow][player.tileCol] - 9) * 2],
                                            buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[player.tileRow][player.tileCol] - 9) * 2 + 1],
                                            map.flags[player.tileRow][player.tileCol] - 9, 0, player);
                                    menuSelection2 = 0;
                                    pendingUse = false;
                                    break;
                                }
                                // choice2 0 builds or upgrades at the player's tile. An empty
                                // fortress slot is not built at once: pendingUse is set, and the
                                // next fire press builds.
                                if (player.wantsExit && choice2 == 0) {
                                    player.wantsExit = false;
                                    choice2 = 0;
                                    if (fortresses[map.flags[player.tileRow][player.tileCol] - 9] == null) {
                                        pendingUse = true;
                                        break;
                                    }
                                    buildOrUpgradeTower(fortresses, bagItems[menuSelection2], menuSelection2,
                                            buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[player.tileRow][player.tileCol] - 9) * 2],
                                            buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[player.tileRow][player.tileCol] - 9) * 2 + 1],
                                            map.flags[player.tileRow][player.tileCol] - 9, 0, player);
                                    break;
                                }
                                // The research institute's yes shows actionTexts[0] and then
                                // gives its item (updateItemUse, actionStep 0); no ends the turn.
                                if (autoRun) {
                                    autoRun = false;
                                    if (choice2 == 0) {
                                        actionPending = true;
                                        actionStep = 0;
                                    } else {
                                        choice2 = 0;
                                        player.endTurn(map);
                                    }
                                    break;
                                }
                                // choice2 1 switches world. actionBusy keeps the action menu below
                                // from running.
                                if (player.wantsExit && choice2 == 1) {
                                    player.wantsExit = false;
                                    choice2 = 0;
                                    actionBusy = true;
                                    player.endTurn(map);
                                    break;
                                }
                                // The action menu uses cursorRow2 0..2. Entry 0 starts a turn only
                                // when it is not the enemy's turn and stepsLeft is 0. Entry 1
                                // opens the bag at its top with a drop pending. Entry 2 opens the
                                // in-game menu at its first item.
                                if (!actionBusy) {
                                    switch (cursorRow2) {
                                        case 0:
                                            if (!enemyTurn && stepsLeft == 0) {
                                                turnPhase = 1;
                                                introDone = false;
                                                actionBusy = true;
                                                rewardTally++;
                                            }
                                            break;
                                        case 1:
                                            if (!bagOpened) {
                                                bagOpened = true;
                                                bagRow = 0;
                                                bagOffset = 0;
                                                bagTimer = 0;
                                                actionBusy = true;
                                                dropPending = true;
                                            }
                                            break;
                                        case 2:
                                            inGameMenuOpen = true;
                                            menuSelection = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            if (phase >= 4 && phase != 8 && (phase <= 9 || phase >= 13) && (phase <= 13 || phase >= 17)
                                    && (phase <= 17 || phase >= 26) && (phase <= 26 || phase >= 30) && (phase <= 44 || phase >= 53)
                                    && (phase <= 55 || phase >= 60) && (phase <= 60 || phase >= 63) && (phase <= 30 || phase >= 33)
                                    && (phase <= 33 || phase >= 43)) {
                                if (phase == 9) {
                                    eventActive = true;
                                    phase++;
                                    break;
                                }
                                if (phase == 26) {
                                    choosing = true;
                                    phase++;
                                    break;
                                }
                                if (phase == 30) {
                                    aiming = true;
                                    choosing = false;
                                    phase++;
                                    break;
                                }
                                if (phase == 33) {
                                    cellGrid[currentRow][slot].build(cardSlots[dialogType], moveStep, dialogType,
                                            coords[slot + mapLayout[stageIndex][currentRow] * 4][moveStep * 2],
                                            coords[slot + mapLayout[stageIndex][currentRow] * 4][moveStep * 2 + 1], 0);
                                    cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag = true;
                                    phase++;
                                    break;
                                }
                                // Fire undoes only 63 and 64, by going back to the phase saved
                                // when the wrong key was pressed. Other phases in the set that get
                                // here, such as 4 or 17, ignore fire.
                                if (phase != 63 && phase != 64) {
                                    break;
                                }
                                phase = phaseReset;
                                break;
                            }
                            // Phase 62 ends the phase sequence. gameStarted is cleared, so the
                            // next keys take the normal-play paths, starting on row 0.
                            if (phase == 62) {
                                gameStarted = false;
                                currentRow = 0;
                                saveState();
                                break;
                            }
                            // actionKind is set to -65 in phase 34 before the scriptAdvance check, so
                            // it changes whether or not the phase advances.
                            if (phase == 34) {
                                actionKind = -65;
                            }
                            // Phases outside the set advance on fire only after scriptAdvance is set.
                            // The advance clears scriptAdvance and phaseCounter for the next phase.
                            // An early press moves to 65 with the phase saved.
                            if (scriptAdvance) {
                                phase++;
                                scriptAdvance = false;
                                phaseCounter = 0;
                                break;
                            }
                            phaseReset = phase;
                            phase = 65;
                            break;
                        case 110:
                            sliderActive = true;
                            textCharIndex = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case -4:
                case 54:
                    switch (screenState) {
                        case 30:
                            if (!gameStarted) {
                                if (!inGameMenuOpen) {
                                    if (!extendedSave) {
                                        // While rolling, right moves cursorPos toward 0 and left
                                        // moves it toward 4, across the five digitValues entries.
                                        if (rolling) {
                                            cursorPos--;
                                            if (cursorPos < 0) {
                                                cursorPos = 0;
                                            }
                                        }
                                        if (aiming && mode == 28 && actionKind == -10) {
                                            moveStep++;
                                            // Slot 0 has twelve build positions (moveStep 0..11)
                                            // and the other slots have eight (0..7). coords rows
                                            // thus need 24 or 16 columns.
                                            if (slot == 0) {
                                                if (moveStep > 11) {
                                                    moveStep = 11;
                                                }
                                            } else if (moveStep > 7) {
                                                moveStep = 7;
                                            }
                                        }
                                        // actionKind alternates between -10 and -65, and the four
                                        // actionCounts restart on every switch.
                                        if (phase2 > 0 && !aiming && !choosing) {
                                            if (actionKind == -10) {
                                                actionKind = -65;
                                            } else {
                                                actionKind = -10;
                                            }
                                            phase2 = 2;
                                            actionCounts[0] = 0;
                                            actionCounts[1] = 0;
                                            actionCounts[2] = 0;
                                            actionCounts[3] = 0;
                                        }
                                        // currentRow stays within 0..2. Pressing past row 2 clamps
                                        // and skips the reset of armyCounts, slot and homeCol, so
                                        // the slot is kept. Inside the home view the row stays
                                        // put, but those values are still reset.
                                        if (!eventActive && !rolling && !choosing && !shareChooserOpen) {
                                            if (!inHomeView) {
                                                currentRow++;
                                            }
                                            // homeRow moves only in mode 0 with dialogType 0 and
                                            // actionKind -10, and stays within 1..2.
                                            if (mode == 0 && dialogType == 0 && actionKind == -10) {
                                                homeRow++;
                                                if (homeRow > 2) {
                                                    homeRow = 2;
                                                }
                                            }
                                            if (currentRow > 2) {
                                                currentRow = 2;
                                            } else {
                                                armyCounts[0] = 0;
                                                armyCounts[1] = 0;
                                                armyCounts[2] = 0;
                                                armyCounts[3] = 0;
                                                slot = 0;
                                                homeCol = 0;
                                            }
                                        }
                                    } else {
                                        if (generalSelected) {
                                            // attackerIndex stays within 0..3. Only the neighbours
                                            // of the new index are cleared, which is enough while
                                            // the index moves by one per press. At either end the
                                            // clamp rewrites the same values.
                                            if (++attackerIndex > 3) {
                                                attackerIndex = 3;
                                            }
                                            switch (attackerIndex) {
                                                case 0:
                                                    bounceOffsets[0] = 10;
                                                    bounceOffsets[1] = 0;
                                                    break;
                                                case 1:
                                                    bounceOffsets[0] = 0;
                                                    bounceOffsets[1] = 10;
                                                    bounceOffsets[2] = 0;
                                                    break;
                                                case 2:
                                                    bounceOffsets[1] = 0;
                                                    bounceOffsets[2] = 10;
                                                    bounceOffsets[3] = 0;
                                                    break;
                                                case 3:
                                                    bounceOffsets[2] = 0;
                                                    bounceOffsets[3] = 10;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // Direction keys answer a pending interaction. nextTurn
                                        // records the key: right 1, left 0, down 3, up 2. The
                                        // player turns only if the neighbouring tile flag is
                                        // nonzero, and in every direction moveDir is facing + 1.
                                        // The player must not stand on the last column, or tileCol
                                        // + 1 falls outside map.flags.
                                        if (interactPending) {
                                            player.nextTurn = 1;
                                            moveBlocked = false;
                                            interactPending = false;
                                            if (map.flags[player.tileRow][player.tileCol + 1] != 0) {
                                                player.facing = 3;
                                                player.moveDir = 4;
                                            }
                                            player.canMove = false;
                                        }
                                        // Without hadInput, right selects choice2 1 for the
                                        // wantsExit choice and left selects 0.
                                        if (hadInput) {
                                            player.spareByte = 4;
                                        } else if (player.wantsExit || autoRun) {
                                            choice2 = 1;
                                        }
                                    }
                                }
                                break;
                            }
                            // These phase steps repeat the normal controls. Phases 4 and 60 move
                            // the row, 17 switches actionKind, and 33 adjusts moveStep without
                            // leaving the phase; fire builds in 33.
                            if (phase == 4) {
                                currentRow++;
                                phase++;
                                break;
                            }
                            if (phase == 17) {
                                if (actionKind == -10) {
                                    actionKind = -65;
                                } else {
                                    actionKind = -10;
                                }
                                phase2 = 2;
                                actionCounts[0] = 0;
                                actionCounts[1] = 0;
                                actionCounts[2] = 0;
                                actionCounts[3] = 0;
                                phase++;
                                break;
                            }
                            // This is the same moveStep range as in normal play, 0..11 for slot 0
                            // and 0..7 otherwise.
                            if (phase == 33) {
                                moveStep++;
                                if (slot == 0) {
                                    if (moveStep > 11) {
                                        moveStep = 11;
                                    }
                                    break;
                                }
                                if (moveStep > 7) {
                                    moveStep = 7;
                                }
                                break;
                            }
                            if (phase == 60) {
                                currentRow++;
                                phase++;
                                break;
                            }
                            if (phase >= 4 && phase != 8 && (phase <= 9 || phase >= 13) && (phase <= 13 || phase >= 17)
                                    && (phase <= 17 || phase >= 26) && (phase <= 26 || phase >= 30) && (phase <= 44 || phase >= 53)
                                    && (phase <= 55 || phase >= 60) && (phase <= 60 || phase >= 63) && (phase <= 30 || phase >= 33)
                                    && (phase <= 33 || phase >= 43)) {
                                if (phase != 63 && phase != 64 && phase != 65) {
                                    phaseReset = phase;
                                    phase = 64;
                                }
                                break;
                            }
                            phaseReset = phase;
                            phase = 63;
                            break;
                        case 80:
                        case 85:
                            // musicVolume stays within 0..5.
                            musicVolume++;
                            if (musicVolume > 5) {
                                musicVolume = 5;
                            }
                            break;
                        case 110:
                            toggleValue = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case -3:
                case 52:
                    switch (screenState) {
                        case 30:
                            if (!gameStarted) {
                                if (!inGameMenuOpen) {
                                    if (!extendedSave) {
                                        if (aiming && mode == 28 && actionKind == -10) {
                                            moveStep--;
                                            if (moveStep < 0) {
                                                moveStep = 0;
                                            }
                                        }
                                        if (!eventActive && !rolling && !choosing && !shareChooserOpen) {
                                            if (!inHomeView) {
                                                currentRow--;
                                            }
                                            if (mode == 0 && dialogType == 0 && actionKind == -10) {
                                                homeRow--;
                                                if (homeRow <= 0) {
                                                    homeRow = 1;
                                                }
                                            }
                                            if (currentRow < 0) {
                                                currentRow = 0;
                                            } else {
                                                armyCounts[0] = 0;
                                                armyCounts[1] = 0;
                                                armyCounts[2] = 0;
                                                armyCounts[3] = 0;
                                                slot = 0;
                                                if (currentRow == 0) {
                                                    cellRow = 0;
                                                }
                                                homeCol = 0;
                                            }
                                        }
                                        // Left always returns actionKind to -10 when not aiming or
                                        // choosing. Right instead toggles it, and only when phase2
                                        // is above 0.
                                        if (!aiming && !choosing) {
                                            actionKind = -10;
                                            actionCounts[0] = 0;
                                            actionCounts[1] = 0;
                                            actionCounts[2] = 0;
                                            actionCounts[3] = 0;
                                        }
                                        if (rolling) {
                                            cursorPos++;
                                            if (cursorPos > 4) {
                                                cursorPos = 4;
                                            }
                                        }
                                    } else {
                                        if (generalSelected) {
                                            if (--attackerIndex < 0) {
                                                attackerIndex = 0;
                                            }
                                            switch (attackerIndex) {
                                                case 0:
                                                    bounceOffsets[0] = 10;
                                                    bounceOffsets[1] = 0;
                                                    break;
                                                case 1:
                                                    bounceOffsets[0] = 0;
                                                    bounceOffsets[1] = 10;
                                                    bounceOffsets[2] = 0;
                                                    break;
                                                case 2:
                                                    bounceOffsets[1] = 0;
                                                    bounceOffsets[2] = 10;
                                                    bounceOffsets[3] = 0;
                                                    break;
                                                case 3:
                                                    bounceOffsets[2] = 0;
                                                    bounceOffsets[3] = 10;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // The player must not stand on column 0, or tileCol - 1
                                        // falls outside map.flags.
                                        if (interactPending) {
                                            player.nextTurn = 0;
                                            moveBlocked = false;
                                            interactPending = false;
                                            if (map.flags[player.tileRow][player.tileCol - 1] != 0) {
                                                player.facing = 2;
                                                player.moveDir = 3;
                                            }
                                            player.canMove = false;
                                        }
                                        if (hadInput) {
                                            player.spareByte = 3;
                                        } else if (player.wantsExit || autoRun) {
                                            choice2 = 0;
                                        }
                                    }
                                }
                                break;
                            }
                            if (phase == 5) {
                                currentRow--;
                                phase++;
                                break;
                            }
                            if (phase == 33) {
                                moveStep--;
                                if (moveStep < 0) {
                                    moveStep = 0;
                                }
                                break;
                            }
                            if (phase >= 4 && phase != 8 && (phase <= 9 || phase >= 13) && (phase <= 13 || phase >= 17)
                                    && (phase <= 17 || phase >= 26) && (phase <= 26 || phase >= 30) && (phase <= 44 || phase >= 53)
                                    && (phase <= 55 || phase >= 60) && (phase <= 60 || phase >= 63) && (phase <= 30 || phase >= 33)
                                    && (phase <= 33 || phase >= 43)) {
                                if (phase != 63 && phase != 64 && phase != 65) {
                                    phaseReset = phase;
                                    phase = 64;
                                }
                                break;
                            }
                            phaseReset = phase;
                            phase = 63;
                            break;
                        case 80:
                        case 85:
                            musicVolume--;
                            if (musicVolume < 0) {
                                musicVolume = 0;
                            }
                            break;
                        case 110:
                            toggleValue = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case -2:
                case 56:
                    switch (screenState) {
                        case -1: {
                            // Scrolling stops once listScroll + 140 reaches the text height of 20
                            // per line. For example, 10 lines give 200, so listScroll stops at 64,
                            // since 64 + 140 is not below 200.
                            int totalHeight = menuLabels[extendedSave ? 1 : 0].length * 20;
                            if (listScroll + 140 < totalHeight) {
                                listScroll += 16;
                            }
                            break;
                        }
                        case 10:
                            if (menuMode == 0) {
                                // menuChoice wraps over 0..6 in both directions. With menuMode 1,
                                // up and down instead cycle stageIndex over 0..2 and restart
                                // menuIndex.
                                menuChoice++;
                                if (menuChoice > 6) {
                                    menuChoice = 0;
                                }
                                break;
                            }
                            menuIndex = 0;
                            if (++stageIndex > 2) {
                                stageIndex = 0;
                            }
                            break;
                        case 30:
                            if (!gameStarted) {
                                if (helpListOpen) {
                                    listScroll += 16;
                                }
                                if (!inGameMenuOpen) {
                                    if (!extendedSave) {
                                        if (shareChooserOpen) {
                                            attackShare++;
                                            if (attackShare > 2) {
                                                attackShare = 2;
                                            }
                                        }
                                        // Digits wrap from 9 to 0 and back.
                                        if (rolling && actionKind == -65) {
                                            digitValues[cursorPos]++;
                                            if (digitValues[cursorPos] > 9) {
                                                digitValues[cursorPos] = 0;
                                            }
                                            if (dialogType == 1) {
                                                modeFlag = 1;
                                            }
                                        }
                                        // cursorRow covers six visible rows, 0..5. Only slot 0
                                        // scrolls further down through cursorOffset, up to
                                        // heroes.length - 6, so the last row shows the last hero.
                                        // Up scrolls back in every slot.
                                        if (choosing && !rolling) {
                                            cursorRow++;
                                            if (cursorRow > 5) {
                                                cursorRow = 5;
                                                if (slot == 0) {
                                                    cursorOffset++;
                                                    if (cursorOffset > cellGrid[currentRow][slot].heroes.length - 6) {
                                                        cursorOffset = cellGrid[currentRow][slot].heroes.length - 6;
                                                    }
                                                }
                                            }
                                        }
                                        // mode switches between 0 and 28, with rightShift set to
                                        // 28 - mode. animFrame2 and dialogType restart.
                                        if (phase2 == 1 && !choosing) {
                                            animFrame2 = 0;
                                            if (mode == 0) {
                                                mode = 28;
                                                rightShift = 0;
                                            } else if (mode == 28) {
                                                mode = 0;
                                                rightShift = 28;
                                            }
                                            dialogType = 0;
                                        }
                                        // dialogType ranges 0..3 in mode 28 and 0..1 in mode 0.
                                        if (phase2 >= 2 && !aiming && !choosing) {
                                            dialogType++;
                                            if (mode == 28) {
                                                if (dialogType > 3) {
                                                    dialogType = 3;
                                                }
                                            } else if (dialogType > 1) {
                                                dialogType = 1;
                                            }
                                        }
                                        if (!eventActive && !rolling && !choosing && !shareChooserOpen) {
                                            if (!inHomeView) {
                                                // slot and cellRow stay within 0..3. The && stops
                                                // before ++cellRow unless phase2 is 0 on row 0, so
                                                // cellRow follows slot only there.
                                                if (++slot > 3) {
                                                    slot = 3;
                                                }
                                                if (phase2 == 0 && currentRow == 0 && ++cellRow > 3) {
                                                    cellRow = 3;
                                                }
                                            } else {
                                                homeCol++;
                                                if (homeCol > 3) {
                                                    homeCol = 3;
                                                }
                                            }
                                        }
                                        if (rolling && mode == 0 && rollTier < 2) {
                                            rollTier++;
                                        }
                                        break;
                                    }
                                    // The player must not stand on the last row, or tileRow + 1
                                    // falls outside map.flags.
                                    if (interactPending) {
                                        player.nextTurn = 3;
                                        moveBlocked = false;
                                        interactPending = false;
                                        if (map.flags[player.tileRow + 1][player.tileCol] != 0) {
                                            player.facing = 1;
                                            player.moveDir = 2;
                                        }
                                        player.canMove = false;
                                    }
                                    if (hadInput) {
                                        player.spareByte = 2;
                                    } else {
                                        menuSelection2++;
                                        if (menuSelection2 > 5) {
                                            menuSelection2 = 5;
                                        }
                                    }
                                    // The bag list shows four positions. bagOffset steps by 25
                                    // from 0 to 75, and bagRow moves only past either end. bagRow
                                    // tops out at 6 when bagOpen is set and at 19 otherwise, so
                                    // the highest index reached is 9 or 22. For example, at bagRow
                                    // 0 with bagOffset 75, down gives bagRow 1 and index 4.
                                    if (bagOpen || bagOpened) {
                                        bagOffset += 25;
                                        bagTimer = 0;
                                        if (bagOffset > 75) {
                                            bagOffset = 75;
                                            bagRow++;
                                            if (bagOpen) {
                                                if (bagRow > 6) {
                                                    bagRow = 6;
                                                }
                                            } else if (bagRow > 19) {
                                                bagRow = 19;
                                            }
                                        }
                                    }
                                    // fixedDiceRoll stays within 1..6, and it only moves while
                                    // armedFlag is set.
                                    if (armedFlag && ++fixedDiceRoll > 6) {
                                        fixedDiceRoll = 6;
                                    }
                                    if (!actionBusy) {
                                        cursorRow2++;
                                        if (cursorRow2 > 2) {
                                            cursorRow2 = 2;
                                        }
                                    }
                                    break;
                                }
                                // While the list scrolls, up and down move listScroll by 16 with
                                // no bound and leave menuSelection alone. menuSelection stays
                                // within 0..5.
                                if (!helpListOpen) {
                                    menuSelection++;
                                }
                                if (menuSelection > 5) {
                                    menuSelection = 5;
                                }
                                break;
                            }
                            if (phase == 6) {
                                slot++;
                                phase++;
                                break;
                            }
                            if (phase == 44) {
                                animFrame2 = 0;
                                if (mode == 0) {
                                    mode = 28;
                                    rightShift = 0;
                                } else if (mode == 28) {
                                    mode = 0;
                                    rightShift = 28;
                                }
                                dialogType = 0;
                                phase++;
                                break;
                            }
                            if (phase >= 4 && phase != 8 && (phase <= 9 || phase >= 13) && (phase <= 13 || phase >= 17)
                                    && (phase <= 17 || phase >= 26) && (phase <= 26 || phase >= 30) && (phase <= 44 || phase >= 53)
                                    && (phase <= 55 || phase >= 60) && (phase <= 60 || phase >= 63) && (phase <= 30 || phase >= 33)
                                    && (phase <= 33 || phase >= 43)) {
                                if (phase != 63 && phase != 64 && phase != 65) {
                                    phaseReset = phase;
                                    phase = 64;
                                }
                                break;
                            }
                            phaseReset = phase;
                            phase = 63;
                            break;
                        case 110:
                            if (!sliderActive) {
                                offsetY++;
                                if (offsetY > 5) {
                                    offsetY = 5;
                                }
                                break;
                            }
                            // offsetX moves by eventCount per press and is bounded only below, at
                            // 0. While the slider is closed, offsetY stays within 0..5.
                            offsetX += eventCount;
                            break;
                        default:
                            break;
                    }
                    break;
                case -1:
                case 50:
                    switch (screenState) {
                        case -1:
                            // listScroll moves from 0 in steps of 16, so it reaches 0 exactly. The
                            // else keeps it there.
                            if (listScroll > 0) {
                                listScroll -= 16;
                            } else {
                                listScroll = 0;
                            }
                            break;
                        case 10:
                            if (menuMode == 0) {
                                menuChoice--;
                                if (menuChoice < 0) {
                                    menuChoice = 6;
                                }
                                break;
                            }
                            menuIndex = 0;
                            if (--stageIndex < 0) {
                                stageIndex = 2;
                            }
                            break;
                        case 30:
                            if (!gameStarted) {
                                if (helpListOpen) {
                                    listScroll -= 16;
                                }
                                if (!inGameMenuOpen) {
                                    if (!extendedSave) {
                                        if (shareChooserOpen) {
                                            attackShare--;
                                            if (attackShare < 0) {
                                                attackShare = 0;
                                            }
                                        }
                                        if (!eventActive && !choosing && !rolling && !shareChooserOpen) {
                                            if (!inHomeView) {
                                                if (--slot < 0) {
                                                    slot = 0;
                                                }
                                                if (phase2 == 0 && currentRow == 0 && --cellRow < 0) {
                                                    cellRow = 0;
                                                }
                                            } else {
                                                homeCol--;
                                                if (homeCol < 0) {
                                                    homeCol = 0;
                                                }
                                            }
                                        }
                                        if (rolling && mode == 0 && rollTier > 0) {
                                            rollTier--;
                                        }
                                        if (phase2 >= 2 && !aiming && !choosing) {
                                            dialogType--;
                                            if (dialogType < 0) {
                                                dialogType = 0;
                                            }
                                        }
                                        if (choosing && !rolling) {
                                            cursorRow--;
                                            if (cursorRow < 0) {
                                                cursorRow = 0;
                                                cursorOffset--;
                                                if (cursorOffset < 0) {
                                                    cursorOffset = 0;
                                                }
                                            }
                                        }
                                        if (rolling && actionKind == -65) {
                                            digitValues[cursorPos]--;
                                            if (digitValues[cursorPos] < 0) {
                                                digitValues[cursorPos] = 9;
                                            }
                                            if (dialogType == 1) {
                                                modeFlag = 0;
                                            }
                                        }
                                        break;
                                    }
                                    if (hadInput) {
                                        player.spareByte = 1;
                                    } else {
                                        menuSelection2--;
                                        if (menuSelection2 < 0) {
                                            menuSelection2 = 0;
                                        }
                                    }
                                    if (bagOpen || bagOpened) {
                                        bagOffset -= 25;
                                        bagTimer = 0;
                                        if (bagOffset < 0) {
                                            bagOffset = 0;
                                            bagRow--;
                                            if (bagRow < 0) {
                                                bagRow = 0;
                                            }
                                        }
                                    }
                                    // The player must not stand on row 0, or tileRow - 1 falls
                                    // outside map.flags.
                                    if (interactPending) {
                                        player.nextTurn = 2;
                                        moveBlocked = false;
                                        interactPending = false;
                                        if (map.flags[player.tileRow - 1][player.tileCol] != 0) {
                                            player.facing = 0;
                                            player.moveDir = 1;
                                        }
                                        player.canMove = false;
                                    }
                                    if (armedFlag && --fixedDiceRoll <= 0) {
                                        fixedDiceRoll = 1;
                                    }
                                    if (!actionBusy) {
                                        cursorRow2--;
                                        if (cursorRow2 < 0) {
                                            cursorRow2 = 0;
                                        }
                                    }
                                    break;
                                }
                                if (!helpListOpen) {
                                    menuSelection--;
                                }
                                if (menuSelection < 0) {
                                    menuSelection = 0;
                                }
                                break;
                            }
                            if (phase == 7) {
                                slot--;
                                phase++;
                                break;
                            }
                            if (phase >= 4 && phase != 8 && (phase <= 9 || phase >= 13) && (phase <= 13 || phase >= 17)
                                    && (phase <= 17 || phase >= 26) && (phase <= 26 || phase >= 30) && (phase <= 44 || phase >= 53)
                                    && (phase <= 55 || phase >= 60) && (phase <= 60 || phase >= 63) && (phase <= 30 || phase >= 33)
                                    && (phase <= 33 || phase >= 43)) {
                                if (phase != 63 && phase != 64 && phase != 65) {
                                    phaseReset = phase;
                                    phase = 64;
                                }
                                break;
                            }
                            phaseReset = phase;
                            phase = 63;
                            break;
                        case 110:
                            if (!sliderActive) {
                                offsetY--;
                                if (offsetY < 0) {
                                    offsetY = 0;
                                }
                                break;
                            }
                            offsetX -= eventCount;
                            if (offsetX < 0) {
                                offsetX = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // 48 is the code of '0'. It acts only on screenState 5, which it leaves for the
                // menu.
                case 48:
                    if (screenState == 5) {
                        screenState = 20;
                        nextState = 10;
                    }
                    break;
                default:
                    break;
            }
        }
    }

  @Override
  public final void run()
  {
    // The loop runs forever, one frame about every 80 ms, while holding the lock on gameThread.
    synchronized (gameThread)
    {
      do
      {

        try
        {
          if (gameStarted && screenState == 30)
          {
            phaseCounter++;
            // scriptAdvance becomes true after 6 frames in state 30.
            if (phaseCounter > 5)
              scriptAdvance = true;
            if (phase == 65)
            {
              phaseTimer++;
              // Phase 65 returns to phaseReset after 11 frames.
              if (phaseTimer > 10)
              {
                phaseTimer = 0;
                phase = phaseReset;
              }
            }
          }
          // This settles a battle flagged on an earlier frame. If exitPending is false, the player
          // lost, so the enemy's gold, supplies, food and companions go to the cell at currentRow
          // and slot. If it is true, the enemy lost, that board cell is set to 1, and the player's
          // holdings go to row 0 and cellRow. If isSecondTheme is set, neither side is merged.
          if (inBattle)
          {
            endTimer = 0;
            if (!exitPending && !isSecondTheme)
            {
              player = null;
              cellGrid[currentRow][slot].funds = cellGrid[currentRow][slot].funds + enemyCommander.gold;
              cellGrid[currentRow][slot].engineers = cellGrid[currentRow][slot].engineers + enemyCommander.supplies;
              cellGrid[currentRow][slot].soldiers = cellGrid[currentRow][slot].soldiers + enemyCommander.food;
              for (int j1 = 0; j1 < 4; j1++)
              {
                if (enemyCommander.companions[j1] == null)
                  continue;
                cellGrid[currentRow][slot].addHero(enemyCommander.companions[j1]);
              }

              enemyCommander = null;
            } else
            if (exitPending && !isSecondTheme)
            {
              enemyCommander = null;
              boardCells[currentRow][slot] = 1;
              cellGrid[0][cellRow].funds = cellGrid[0][cellRow].funds + (player.gold + player.savings);
              cellGrid[0][cellRow].engineers = cellGrid[0][cellRow].engineers + player.supplies;
              cellGrid[0][cellRow].soldiers = cellGrid[0][cellRow].soldiers + player.food;
              for (int k1 = 0; k1 < 4; k1++)
              {
                if (player.companions[k1] == null)
                  continue;
                cellGrid[0][cellRow].addHero(player.companions[k1]);
              }

              player = null;
            }
            extendedSave = false;
            // The end picture: background0 and its letters for a won battle, background1 for a
            // lost one.
            firstBackground = exitPending;
            inBattle = false;
            animating = false;
            screenState = 20;
            nextState = 40;
          }
          if (screenState == 20)
          {
            transitionProgress += 10;
            // changeState runs only on the first transition frame. The transition ends once
            // progress passes screenWidth, so 240 takes 25 frames.
            if (transitionProgress == 10)
              changeState(nextState);
            if (transitionProgress > screenWidth)
            {
              screenState = nextState;
              transitionProgress = 0;
              if (musicVolume != 0)
                playMusic(true, musicTrack, musicVolume * 20);
              else
                music.close();
            }
          } else
          if (!moveBlocked && extendedSave && screenState == 30)
          {
            // advance the in-game calendar and count down both sides' timers
            if (dayTicks > 10)
            {
              dayTicks = 0;
              day++;
              // Months have 30 days. Checking month after incrementing turns day 30 of month 12
              // into day 1 of month 1 of the next year.
              if (day > 30)
              {
                day = 1;
                month++;
              }
              if (month > 12)
              {
                month = 1;
                year++;
              }
              player.stopped--;
              if (player.stopped < 0)
                player.stopped = 0;
              player.priceMultiplier--;
              // priceMultiplier never drops below 1, while the other counters floor at 0.
              if (player.priceMultiplier <= 0)
                player.priceMultiplier = 1;
              player.energy--;
              if (player.energy < 0)
                player.energy = 0;
              player.tickCount--;
              if (player.tickCount < 0)
                player.tickCount = 0;
              enemyCommander.stopped--;
              if (enemyCommander.stopped < 0)
                enemyCommander.stopped = 0;
              enemyCommander.priceMultiplier--;
              if (enemyCommander.priceMultiplier <= 0)
                enemyCommander.priceMultiplier = 1;
              enemyCommander.energy--;
              if (enemyCommander.energy < 0)
                enemyCommander.energy = 0;
              enemyCommander.tickCount--;
              if (enemyCommander.tickCount < 0)
                enemyCommander.tickCount = 0;
              animating = false;
            }
            // Day ticks and reserves grow on every board frame; the daily step above lowers a
            // stopped side's counter, so a stay lasts until the next day.
            if (player.stopped >= 0 && enemyCommander.stopped >= 0)
            {
              dayTicks++;
              player.reserveCount++;
              enemyCommander.reserveCount++;
            }
            if (!enemyTurn)
            {
              player.tick(map, tickDelta, enemyCommander);
              // spareByte 1 to 4 moves a value by 16 per frame. The edge is checked before the
              // step is taken.
              switch (player.spareByte)
              {
                case 1:
                  if (player.targetY > 0)
                    player.targetY -= 16;
                  break;

                case 2:
                  if (player.targetY < screenHeight - 16)
                    player.targetY += 16;
                  break;

                case 3:
                  if (player.targetX > 0)
                    player.targetX -= 16;
                  break;

                case 4:
                  if (player.targetX < screenWidth - 16)
                    player.targetX += 16;
                  break;

                default:
                  break;
              }
              // Running out of gold triggers the settlement on the next frame.
              if (player.gold <= 0)
              {
                exitPending = false;
                isSecondTheme = false;
                inBattle = true;
              }
            } else
            {
              actionBusy = true;
              // While eventRoll is 15 the enemy does not act. A pending item sets eventPending only
              // once.
              if (player.eventRoll == 15)
              {
                if (itemPending)
                {
                  System.out.println("------NPC用道具-----");
                  eventPending = true;
                  itemPending = false;
                }
              } else
              {
                if (moveLocked && enemyCommander.stopped == 0)
                {
                  turnPhase = 1;
                  introDone = false;
                  moveLocked = false;
                  // The value is 0 to 5 and indexes bagItems, so bagItems needs at least 6
                  // entries.
                  randomEvent = Math.abs(random.nextInt() % 6);
                }
                enemyCommander.tick(map, tickDelta, player);
                if (enemyCommander.wantsExit)
                {
                  if (!countdownActive)
                  {
                    if (enemyCommander.gold > 1500)
                    {
                      // An enemy with more than 1500 gold builds or upgrades a tower instead of
                      // switching world. The buildingSlots row is
                      // mapLayout[stageIndex][currentRow] * 4 + slot, and the columns are (flag -
                      // 9) * 2 and the next one. For example, layout 2, slot 1 and flag 10 give
                      // row 9, columns 2 and 3, so the tile flag must be at least 9.
                      buildOrUpgradeTower(fortresses, bagItems[randomEvent], randomEvent, buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[enemyCommander.tileRow][enemyCommander.tileCol] - 9) * 2], buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[enemyCommander.tileRow][enemyCommander.tileCol] - 9) * 2 + 1], map.flags[enemyCommander.tileRow][enemyCommander.tileCol] - 9, 1, enemyCommander);
                      enemyCommander.wantsExit = false;
                    } else
                    {
                      enemyCommander.endTurn(map);
                      System.out.println("npcChange");
                      enemyCommander.wantsExit = false;
                    }
                  } else
                  {
                    enemyCommander.endTurn(map);
                    enemyCommander.wantsExit = false;
                  }
                }
                if (enemyCommander.gold <= 0)
                {
                  exitPending = true;
                  isSecondTheme = false;
                  inBattle = true;
                }
              }
            }
          }
          refreshScreen();
          Thread.sleep(80L);
        }
        catch (Exception exception)
        {
          System.out.println("It's run!!!");
        }
      } while (true);
    }
  }

    /**
     * Map and coordinate tables of the world map (archive 'b', 1.m, 47x36 tiles) and of the twelve
     * board maps (archive 'm', {k}.m, 20x22 tiles), where k = mapLayout[stageIndex][row] * 4 + slot:
     * lord k / 4, city k % 4 (city 0 is the capital). World-map entries are map pixels less the 48
     * that drawMap adds; board entries are map pixels, except unitPositions and routeTable rows 1
     * and 3, which are screen positions for the offsets beside them.
     */
    private void initMapTables() {
        // Row r of stage s is the lord shown in row r: the player's own lord first.
        mapLayout = new int[][] { { 0, 1, 2 }, { 1, 0, 2 }, { 2, 0, 1 } };
        // Region ids of the 3 x 4 city grid: lord mapLayout[s][row] owns regions lord * 4 .. + 3.
        castleTable = new int[3][12];
        for (int s = 0; s < 3; s++) {
            for (int i = 0; i < 12; i++) {
                castleTable[s][i] = mapLayout[s][i / 4] * 4 + i % 4;
            }
        }
        // Start x,y of the player (row 0, walking down; left on map 1) and of the enemy (row 1,
        // walking right), at map offset 0.
        unitPositions = new int[][] { { 32, 96, 192, 32, 32, 96, 32, 96, 32, 96, 32, 96, 32, 96, 32, 96, 32, 96, 32, 96, 32, 96, 32, 96 }, { 128, 32, 128, 32, 128, 32, 128, 32, 128, 32, 128, 32, 128, 32, 128, 32, 128, 32, 128, 32, 128, 32, 128, 32 } };
        // Tile count and tiles per row of each board map's tileset.
        tilesetSizes = new int[][] { { 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16 }, { 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 } };
        // Event tile (40) warps: row 0/1 map offset and piece position beside the jail (flag 4),
        // row 2/3 the same beside the hospital (flag 7).
        routeTable = new int[][] {
            { 80, 0, 80, 72, 48, 72, 0, 72, 0, 0, 16, 0, 80, 0, 80, 72, 48, 72, 0, 72, 0, 0, 16, 0 },
            { 192, 64, 192, 152, 112, 232, 32, 184, 32, 96, 112, 32, 192, 64, 192, 152, 112, 232, 32, 184, 32, 96, 112, 32 },
            { 0, 72, 0, 0, 16, 0, 80, 0, 80, 72, 16, 72, 0, 72, 0, 0, 16, 0, 80, 0, 80, 72, 48, 72 },
            { 32, 184, 32, 96, 112, 32, 192, 64, 192, 152, 112, 232, 32, 184, 32, 96, 112, 32, 192, 64, 192, 152, 112, 232 }
        };
        // Building x,y (32 x 32, outside the path) of the lots flagged 9..31, per board map; 1, not
        // 0, at the top and left edges, as a fortress with x or y 0 is not drawn.
        buildingSlots = new int[][] {
            { 48, 1, 80, 1, 144, 1, 176, 1, 208, 1, 240, 1, 288, 80, 288, 112, 288, 144, 288, 176, 288, 240, 288, 272, 240, 320, 208, 320, 144, 320, 112, 320, 80, 320, 48, 320, 1, 240, 1, 208, 1, 176, 1, 144, 1, 80 },
            { 208, 1, 240, 1, 288, 80, 288, 112, 288, 144, 288, 176, 288, 240, 288, 272, 240, 320, 208, 320, 144, 320, 112, 320, 80, 320, 48, 320, 1, 240, 1, 208, 1, 176, 1, 144, 1, 80, 1, 48, 48, 1, 80, 1, 144, 1 },
            { 288, 144, 288, 176, 288, 240, 288, 272, 240, 320, 208, 320, 144, 320, 112, 320, 80, 320, 48, 320, 1, 240, 1, 208, 1, 176, 1, 144, 1, 80, 1, 48, 48, 1, 80, 1, 144, 1, 176, 1, 208, 1, 240, 1, 288, 80 },
            { 240, 320, 208, 320, 144, 320, 112, 320, 80, 320, 48, 320, 1, 240, 1, 208, 1, 176, 1, 144, 1, 80, 1, 48, 48, 1, 80, 1, 144, 1, 176, 1, 208, 1, 240, 1, 288, 80, 288, 112, 288, 144, 288, 176, 288, 240 },
            { 80, 320, 48, 320, 1, 240, 1, 208, 1, 176, 1, 144, 1, 80, 1, 48, 48, 1, 80, 1, 144, 1, 176, 1, 208, 1, 240, 1, 288, 80, 288, 112, 288, 144, 288, 176, 288, 240, 288, 272, 240, 320, 208, 320, 144, 320 },
            { 1, 176, 1, 144, 1, 80, 1, 48, 48, 1, 80, 1, 144, 1, 176, 1, 208, 1, 240, 1, 288, 80, 288, 112, 288, 144, 288, 176, 288, 240, 288, 272, 240, 320, 208, 320, 144, 320, 112, 320, 80, 320, 48, 320, 1, 240 },
            { 48, 1, 80, 1, 144, 1, 176, 1, 208, 1, 240, 1, 288, 80, 288, 112, 288, 144, 288, 176, 288, 240, 288, 272, 240, 320, 208, 320, 144, 320, 112, 320, 80, 320, 48, 320, 1, 240, 1, 208, 1, 176, 1, 144, 1, 80 },
            { 208, 1, 240, 1, 288, 80, 288, 112, 288, 144, 288, 176, 288, 240, 288, 272, 240, 320, 208, 320, 144, 320, 112, 320, 80, 320, 48, 320, 1, 240, 1, 208, 1, 176, 1, 144, 1, 80, 1, 48, 48, 1, 80, 1, 144, 1 },
            { 288, 144, 288, 176, 288, 240, 288, 272, 240, 320, 208, 320, 144, 320, 112, 320, 80, 320, 48, 320, 1, 240, 1, 208, 1, 176, 1, 144, 1, 80, 1, 48, 48, 1, 80, 1, 144, 1, 176, 1, 208, 1, 240, 1, 288, 80 },
            { 240, 320, 208, 320, 144, 320, 112, 320, 80, 320, 48, 320, 1, 240, 1, 208, 1, 176, 1, 144, 1, 80, 1, 48, 48, 1, 80, 1, 144, 1, 176, 1, 208, 1, 240, 1, 288, 80, 288, 112, 288, 144, 288, 176, 288, 240 },
            { 80, 320, 48, 320, 1, 240, 1, 208, 1, 176, 1, 144, 1, 80, 1, 48, 48, 1, 80, 1, 144, 1, 176, 1, 208, 1, 240, 1, 288, 80, 288, 112, 288, 144, 288, 176, 288, 240, 288, 272, 240, 320, 208, 320, 144, 320 },
            { 1, 176, 1, 144, 1, 80, 1, 48, 48, 1, 80, 1, 144, 1, 176, 1, 208, 1, 240, 1, 288, 80, 288, 112, 288, 144, 288, 176, 288, 240, 288, 272, 240, 320, 208, 320, 144, 320, 112, 320, 80, 320, 48, 320, 1, 240 }
        };
        // Marks on the two crossroads (flag 2) of each board map.
        pathTable = new int[][] {
            { 35, 163, 275, 163 },
            { 35, 131, 275, 131 },
            { 35, 195, 275, 195 },
            { 35, 163, 275, 163 },
            { 35, 131, 275, 131 },
            { 35, 195, 275, 195 },
            { 35, 163, 275, 163 },
            { 35, 131, 275, 131 },
            { 35, 195, 275, 195 },
            { 35, 163, 275, 163 },
            { 35, 131, 275, 131 },
            { 35, 195, 275, 195 }
        };
        // Marks on the three event tiles (40) and the two duel tiles (41) of each board map.
        routeDown = new int[][] {
            { 35, 51, 275, 195, 99, 163, 259, 35, 195, 163 },
            { 179, 35, 275, 259, 115, 131, 275, 163, 179, 131 },
            { 275, 115, 275, 259, 131, 195, 275, 163, 163, 195 },
            { 275, 275, 275, 291, 99, 163, 275, 259, 195, 163 },
            { 115, 307, 259, 307, 115, 131, 227, 307, 179, 131 },
            { 35, 211, 227, 307, 131, 195, 163, 307, 163, 195 },
            { 35, 51, 195, 307, 99, 163, 99, 307, 195, 163 },
            { 179, 35, 163, 307, 115, 131, 35, 291, 179, 131 },
            { 275, 115, 131, 307, 131, 195, 35, 227, 163, 195 },
            { 275, 275, 99, 307, 99, 163, 35, 131, 195, 163 },
            { 115, 307, 67, 307, 115, 131, 67, 35, 179, 131 },
            { 35, 211, 35, 291, 131, 195, 163, 35, 163, 195 }
        };
        // x,y of the public buildings flagged 3..8 (actorImages 0..5) of each board map.
        spawnPoints = new int[][] {
            { 112, 0, 288, 48, 288, 208, 176, 320, 0, 272, 0, 112 },
            { 288, 48, 288, 208, 176, 320, 0, 272, 0, 112, 112, 0 },
            { 288, 208, 176, 320, 0, 272, 0, 112, 112, 0, 288, 48 },
            { 176, 320, 0, 272, 0, 112, 112, 0, 288, 48, 288, 208 },
            { 0, 272, 0, 112, 112, 0, 288, 48, 288, 208, 176, 320 },
            { 0, 112, 112, 0, 288, 48, 288, 208, 176, 320, 0, 272 },
            { 112, 0, 288, 48, 288, 208, 176, 320, 0, 272, 0, 112 },
            { 288, 48, 288, 208, 176, 320, 0, 272, 0, 112, 112, 0 },
            { 288, 208, 176, 320, 0, 272, 0, 112, 112, 0, 288, 48 },
            { 176, 320, 0, 272, 0, 112, 112, 0, 288, 48, 288, 208 },
            { 0, 272, 0, 112, 112, 0, 288, 48, 288, 208, 176, 320 },
            { 0, 112, 112, 0, 288, 48, 288, 208, 176, 320, 0, 272 }
        };
        // The 12 building slots (x,y) of each city on the world map, row k = lord * 4 + city.
        coords = new int[][] {
            { 28, 62, 64, 62, 100, 62, 136, 62, 28, 92, 64, 92, 100, 92, 136, 92, 28, 122, 64, 122, 100, 122, 136, 122 },
            { 196, 62, 232, 62, 268, 62, 304, 62, 196, 92, 232, 92, 268, 92, 304, 92, 196, 122, 232, 122, 268, 122, 304, 122 },
            { 28, 206, 64, 206, 100, 206, 136, 206, 28, 236, 64, 236, 100, 236, 136, 236, 28, 266, 64, 266, 100, 266, 136, 266 },
            { 196, 206, 232, 206, 268, 206, 304, 206, 196, 236, 232, 236, 268, 236, 304, 236, 196, 266, 232, 266, 268, 266, 304, 266 },
            { 532, 62, 568, 62, 604, 62, 640, 62, 532, 92, 568, 92, 604, 92, 640, 92, 532, 122, 568, 122, 604, 122, 640, 122 },
            { 364, 62, 400, 62, 436, 62, 472, 62, 364, 92, 400, 92, 436, 92, 472, 92, 364, 122, 400, 122, 436, 122, 472, 122 },
            { 532, 206, 568, 206, 604, 206, 640, 206, 532, 236, 568, 236, 604, 236, 640, 236, 532, 266, 568, 266, 604, 266, 640, 266 },
            { 364, 206, 400, 206, 436, 206, 472, 206, 364, 236, 400, 236, 436, 236, 472, 236, 364, 266, 400, 266, 436, 266, 472, 266 },
            { 196, 350, 232, 350, 268, 350, 304, 350, 196, 380, 232, 380, 268, 380, 304, 380, 196, 410, 232, 410, 268, 410, 304, 410 },
            { 28, 350, 64, 350, 100, 350, 136, 350, 28, 380, 64, 380, 100, 380, 136, 380, 28, 410, 64, 410, 100, 410, 136, 410 },
            { 364, 350, 400, 350, 436, 350, 472, 350, 364, 380, 400, 380, 436, 380, 472, 380, 364, 410, 400, 410, 436, 410, 472, 410 },
            { 532, 350, 568, 350, 604, 350, 640, 350, 532, 380, 568, 380, 604, 380, 640, 380, 532, 410, 568, 410, 604, 410, 640, 410 }
        };
        // Camera offset of each lord's four cities (x,y pairs); all multiples of 24.
        cameraTargets = new int[][] {
            { 0, 0, 168, 0, 0, 144, 168, 144 },
            { 504, 0, 336, 0, 504, 144, 336, 144 },
            { 168, 288, 0, 288, 336, 288, 504, 288 }
        };
        // Stop mark on each lord's capital, x,y per lord.
        cursorPositions = new int[] { 120, 4, 624, 4, 288, 292 };
        // Each city's mark on the 64 x 49 minimap, four x,y pairs per lord.
        minimapMarks = new int[] { 10, 10, 25, 10, 10, 22, 25, 22, 53, 10, 39, 10, 53, 22, 39, 22, 25, 34, 10, 34, 39, 34, 53, 34 };
        // Decoration (bmap0..11) x,y of each city.
        decorPositions = new int[] { 48, 0, 216, 0, 48, 144, 216, 144, 552, 0, 384, 0, 552, 144, 384, 144, 216, 288, 48, 288, 384, 288, 552, 288 };
    }

    /**
     * The 18 flickering sprites of the world map, at map pixels; sprites 0-1, 2-5, 6-9, 10-13 and
     * 14-17 use nz01..nz05 (strips of eight 16 x 16 frames). Needs animImages, so it runs after
     * loadWorldMapImages has loaded them.
     */
    private void initBuildingSprites() {
        buildingSprites = new Flicker[] {
            new Flicker(72, 62, 16, 16, animImages[0]),
            new Flicker(240, 62, 16, 16, animImages[0]),
            new Flicker(72, 206, 16, 16, animImages[1]),
            new Flicker(240, 206, 16, 16, animImages[1]),
            new Flicker(576, 62, 16, 16, animImages[1]),
            new Flicker(408, 62, 16, 16, animImages[1]),
            new Flicker(576, 206, 16, 16, animImages[2]),
            new Flicker(408, 206, 16, 16, animImages[2]),
            new Flicker(240, 350, 16, 16, animImages[2]),
            new Flicker(72, 350, 16, 16, animImages[2]),
            new Flicker(408, 350, 16, 16, animImages[3]),
            new Flicker(576, 350, 16, 16, animImages[3]),
            new Flicker(204, 90, 16, 16, animImages[3]),
            new Flicker(372, 90, 16, 16, animImages[3]),
            new Flicker(204, 234, 16, 16, animImages[4]),
            new Flicker(372, 234, 16, 16, animImages[4]),
            new Flicker(708, 90, 16, 16, animImages[4]),
            new Flicker(540, 90, 16, 16, animImages[4])
        };
    }

    // MIDI: /0.mid (playMusic plays "/" + track + ".mid"; every caller passes musicTrack, which stays 0)

    // Texts and state of the board messages, the city command panel and the soft keys, and the
    // helpers that draw them and run the shop, the building and the music.
    /**
     * Board messages by messageId, which Player2 and the construction animation set: 0 built,
     * 1/2 a plain landing of the enemy/the player, 3 staying, 4 shop, 5-15 fees, 16 no money to
     * build, 17 top level, 18-21 the four events of tile 40.
     */
    String[] boardMessages;
    /**
     * City command panel pages: rows 0/1 are tab -10 with mode 0/28, rows 2/3 tab -65; entry 0 is
     * the page title and entries 1.. the commands in dialogType order.
     */
    String[][] commandLabels;
    /**
     * Soft-key labels of the city screens, picked by the two drawSoftKeys numbers; 0 is none.
     */
    String[] softKeyLabels;
    /**
     * Frames the current board message has been shown.
     */
    int bubbleTimer;

    /**
     * Draws a frame of cols x rows tiles of 16 px, each step 16 - overlap. sheet is 48 x 48: a 3 x 3
     * grid of 16-px tiles, corners, edges and centre; the clip cuts each tile out of it.
     */
    private void drawTiledBorder(Graphics g, int x, int y, int cols, int rows, Image sheet, int overlapX, int overlapY) {
        for (int row = 0; row < rows; row++) {
            int tileY = row == 0 ? 0 : (row == rows - 1 ? 2 : 1);
            for (int col = 0; col < cols; col++) {
                int tileX = col == 0 ? 0 : (col == cols - 1 ? 2 : 1);
                int drawX = x + col * (16 - overlapX);
                int drawY = y + row * (16 - overlapY);
                g.setClip(drawX, drawY, 16, 16);
                g.drawImage(sheet, drawX - tileX * 16, drawY - tileY * 16, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * digits is a strip of the ten digits 0-9 in equal widths. The units digit is drawn at x and
     * each higher digit one width further left, so 123 at x 40 with 6-px digits spans 28..46.
     */
    private void drawNumberImage(Graphics g, Image digits, int value, int x, int y) {
        int width = digits.getWidth() / 10;
        int height = digits.getHeight();
        do {
            g.setClip(x, y, width, height);
            g.drawImage(digits, x - value % 10 * width, y, 0);
            value /= 10;
            x -= width;
        } while (value > 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the five entered digitValues like drawNumberImage, units at x, boxes the one at
     * cursorPos and returns their value.
     */
    private int drawCounterDigits(Graphics g, Image digits, int x, int y) {
        int width = digits.getWidth() / 10;
        int height = digits.getHeight();
        for (int i = 0; i < 5; i++) {
            g.setClip(x - i * width, y, width, height);
            g.drawImage(digits, x - i * width - digitValues[i] * width, y, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawRect(x - cursorPos * width - 1, y - 1, width + 1, height + 1);
        return enteredNumber();
    }

    /**
     * Labels the two soft keys of the city screens: softKeyLabels[left] above the left soft key,
     * softKeyLabels[right] above the right one.
     */
    private void drawSoftKeys(Graphics g, int left, int right) {
        g.setRGB(51, 0, 0);
        if (left != 0) {
            g.fillRect(0, screenHeight - 20, 52, 20);
        }
        if (right != 0) {
            g.fillRect(screenWidth - 52, screenHeight - 20, 52, 20);
        }
        g.setRGB(255, 255, 255);
        g.drawString(softKeyLabels[left], 2, screenHeight - 2, 36);
        g.drawString(softKeyLabels[right], screenWidth - 2, screenHeight - 2, 40);
    }

    /**
     * The bag drawer, laid out like drawShop(): four slots from bagRow, the one at bagRow + bagOffset /
     * 25 boxed, and its description scrolling in the bar below.
     */
    private void drawBag(Graphics g, CardDeck[] bag, int y) {
        drawTiledBorder(g, screenWidth / 2 - 56, y, 7, 9, shopPanel, 0, 0);
        drawTiledBorder(g, screenWidth / 2 - 64, y + 150, 8, 2, shopBorder, 0, 0);
        g.setRGB(118, 81, 131);
        for (int i = 0; i < 4; i++) {
            g.fillRect(screenWidth / 2 - 30, y + 20 + i * 25, 60, 20);
        }
        g.setRGB(255, 255, 255);
        g.drawRect(screenWidth / 2 - 30, y + 20 + bagOffset, 60, 20);
        g.drawRect(screenWidth / 2 - 31, y + 19 + bagOffset, 62, 22);
        for (int i = 0; i < 4; i++) {
            CardDeck card = bag[bagRow + i];
            if (card == null) {
                g.drawString("空", screenWidth / 2, y + 24 + i * 25, 17);
            } else {
                g.drawString(card.cardNames[card.type] + "x" + card.count, screenWidth / 2, y + 24 + i * 25, 17);
            }
        }
        CardDeck chosen = bag[bagRow + bagOffset / 25];
        if (chosen != null) {
            // Scrolls 2 px a frame like the shop's description and restarts at x + 142.
            g.setClip(screenWidth / 2 - 52, y + 158, 104, 20);
            g.drawString(chosen.cardDescriptions[chosen.type], screenWidth / 2 - 36 + bagTimer, y + 158, 0);
            bagTimer -= 2;
            scrollTimer += 2;
            if (scrollTimer >= chosen.cardDescriptions[chosen.type].length() * 12 + 106) {
                bagTimer = 142;
                scrollTimer = 0;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        g.drawString("退出", screenWidth, screenHeight, 40);
    }

    /**
     * The city command panel at x, y. It slides 5 px a frame into place over four frames after a
     * page change (animFrame2). Its title is red while phase2 is 1 (page choice); from phase2 2 the command at
     * dialogType is red and slides right by its actionCounts entry.
     */
    private void drawCommandPanel(Graphics g, int kind, int x, int y) {
        if (animFrame2 < 4) {
            animFrame2++;
        }
        int left = x - (4 - animFrame2) * 5;
        String[] labels = commandLabels[(kind == -65 ? 2 : 0) + (mode == 28 ? 1 : 0)];
        drawTiledBorder(g, left, y, 8, 9, frameImage, 2, 2);
        if (phase2 == 1) {
            g.setRGB(255, 0, 0);
        } else {
            g.setRGB(255, 255, 255);
        }
        g.drawString(labels[0], left + 56, y + 6, 17);
        for (int i = 1; i < labels.length; i++) {
            if (phase2 >= 2 && i - 1 == dialogType) {
                if (actionCounts[i - 1] < 10) {
                    actionCounts[i - 1] += 2;
                }
                g.setRGB(255, 0, 0);
            } else {
                if (actionCounts[i - 1] > 0) {
                    actionCounts[i - 1] -= 2;
                }
                g.setRGB(255, 255, 255);
            }
            g.drawString(labels[i], left + 24 + actionCounts[i - 1], y + 10 + i * 22, 0);
        }
    }

    /**
     * Shows boardMessages[messageId], with amount below it when positive, for 15 frames. Then the
     * message and moveBlocked are cleared and the side whose turn it is ends its turn.
     */
    private void drawBoardMessage(Graphics g, int amount) {
        if (++bubbleTimer > 15) {
            bubbleTimer = 0;
            showMessage = false;
            moveBlocked = false;
            if (!enemyTurn) {
                player.endTurn(map);
            } else {
                enemyCommander.endTurn(map);
            }
            return;
        }
        drawTiledBorder(g, screenWidth / 2 - 80, 90, 10, 3, frameImage, 0, 0);
        g.setRGB(255, 255, 255);
        g.drawString(boardMessages[messageId], screenWidth / 2, 98, 17);
        if (amount > 0) {
            g.drawString(String.valueOf(amount), screenWidth / 2, 118, 17);
        }
    }

    /**
     * An arrow of the arrow strip above the shooter's piece.
     */
    private void drawProjectile(Graphics g, Player2 shooter) {
        g.drawImage(actionImages[arrowFrame], shooter.x, shooter.y - 32, 0);
    }

    /**
     * Draws text from start, one character at a time from x, wrapping to a new line at '\n' or
     * when the next character would pass width. Lines are the font height plus lineGap apart.
     */
    private void drawWrappedText(int start, String text, short width, short x, short y, short lineGap, Graphics g, Font font) {
        int lineX = 0;
        int lineY = y;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            int charWidth = font.charWidth(c);
            if (c == '\n' || lineX + charWidth > width) {
                lineX = 0;
                lineY += font.getHeight() + lineGap;
                if (c == '\n') {
                    continue;
                }
            }
            g.drawString(String.valueOf(c), x + lineX, lineY, 0);
            lineX += charWidth;
        }
    }

    /**
     * Adds card cardType to bag: a card already held gains a use, otherwise the first empty slot
     * takes it; a full bag takes nothing. Mode 0 buys it from the shop at cardPrices with the
     * player's gold and sets buyResult (1 bought, 2 not enough money); mode 1 is free.
     */
    private void buyItem(CardDeck[] bag, int cardType, int mode) {
        if (mode == 0 && player.gold < cardPrices[cardType]) {
            buyResult = 2;
            return;
        }
        int target = -1;
        for (int i = 0; i < bag.length; i++) {
            if (bag[i] != null && bag[i].type == cardType) {
                target = i;
                break;
            }
        }
        if (target >= 0) {
            bag[target].count++;
        } else {
            for (int i = 0; i < bag.length && target < 0; i++) {
                if (bag[i] == null) {
                    target = i;
                    bag[i] = new CardDeck(cardType);
                }
            }
            if (target < 0) {
                return;
            }
        }
        if (mode == 0) {
            player.gold -= cardPrices[cardType];
            buyResult = 1;
        }
    }

    /**
     * Builds a type building at towers[index] for buildingPrices[0][type], or raises the standing
     * one a level for buildingPrices[level + 1][its type], paid by payer, and starts the
     * construction animation, whose end shows message 0. Without the money message 16 shows, at
     * level 3 message 17; either message then ends the turn.
     */
    private void buildOrUpgradeTower(Building[] towers, Image image, int type, int x, int y, int index, int owner, Player2 payer) {
        int price;
        if (towers[index] == null) {
            price = buildingPrices[0][type];
        } else if (towers[index].level < 3) {
            price = buildingPrices[towers[index].level + 1][towers[index].type];
        } else {
            showMessage = true;
            messageId = 17;
            return;
        }
        if (payer.gold < price) {
            showMessage = true;
            messageId = 16;
            return;
        }
        payer.gold -= price;
        if (towers[index] == null) {
            towers[index] = new Building(image, type, x, y, owner);
        } else {
            towers[index].level++;
        }
        animPending = true;
    }

    /**
     * Frees the officer portraits and frame of archive 'o' (loadOfficerImages).
     */
    private void releaseOfficerImages() {
        cityFrames = null;
        background = null;
        castleBank.clear();
        castleBank = null;
        System.gc();
    }

    /**
     * Starts the end picture from its first frame.
     */
    private void initLetterScene() {
        endTimer = 0;
    }

    /**
     * Plays "/<track>.mid" through the MidiPlayer, looping when loop is set, at volume.
     */
    private void playMusic(boolean loop, int track, int volume) {
        music.open("/" + track + ".mid");
        music.play(loop, volume);
    }

    /**
     * Creates and fills the game's text and data tables (the map and coordinate tables are filled
     * by initMapTables). The id tables of the save start at 100, the empty mark.
     */
    private void initTables() {
        armyCounts = new int[4];
        itemValues = new int[7];
        slideOffsets = new int[3];
        digitValues = new int[5];
        bounceOffsets = new int[4];
        actionCounts = new int[4];
        // Growth multipliers of the enemy cities by column; the capital grows fastest.
        cityLevels = new int[] { 2, 1, 1, 1 };
        // Building the AI adds to each enemy city per turn (columns 0..3, turns 1..10): 0 none,
        // otherwise the building type + 1 (1 farm, 2 barracks, 3 market, 4 drill ground).
        buildSchedule = new int[][] { { 1, 2, 4, 0, 1, 2, 4, 0, 1, 2 }, { 1, 0, 2, 0, 4, 0, 1, 0, 2, 0 },
                { 2, 0, 1, 0, 4, 0, 2, 0, 1, 0 }, { 4, 0, 1, 0, 2, 0, 1, 0, 4, 0 } };
        buildCount = new int[2][4];
        // Talents a private visit can find, per lord: the heroes of that lord's era that start in
        // no city.
        bonusTable = new int[][] { { 1, 4, 9, 12, 39, 40, 41, 42 }, { 15, 17, 23, 25, 43, 44, 45, 46 },
                { 27, 29, 33, 37, 47, 48, 49, 50 } };
        // Hero ids by portrait: head_<side>_<col + 1>.png shows hero stol[side][col].
        stol = new int[3][17];
        for (int side = 0; side < 3; side++) {
            for (int col = 0; col < 17; col++) {
                stol[side][col] = col < 13 ? side * 13 + col : 39 + side * 4 + col - 13;
            }
        }
        heroIds = new int[8];
        monsterIds = new int[8];
        officerValues = new int[3][4][12];
        itemLevels = new int[3][20];
        itemLevels2 = new int[9][6];
        fortressData = new int[20][3];
        cityIds = new int[4];
        cityDataValues = new int[23][2];
        for (int i = 0; i < 8; i++) {
            heroIds[i] = 100;
            monsterIds[i] = 100;
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                for (int k = 0; k < 12; k++) {
                    officerValues[row][col][k] = 100;
                }
            }
            for (int k = 0; k < 20; k++) {
                itemLevels[row][k] = 100;
            }
        }
        for (int i = 0; i < 9; i++) {
            for (int k = 0; k < 6; k++) {
                itemLevels2[i][k] = 100;
            }
        }
        for (int i = 0; i < 20; i++) {
            fortressData[i][0] = 100;
            fortressData[i][1] = 100;
            fortressData[i][2] = 100;
        }
        for (int i = 0; i < 4; i++) {
            cityIds[i] = 100;
        }
        for (int i = 0; i < 23; i++) {
            cityDataValues[i][0] = 100;
            cityDataValues[i][1] = 100;
        }
        // The shop sells card types by index, so its names, texts and prices are the cards' own.
        CardDeck deck = new CardDeck(0);
        cardNames = deck.cardNames;
        cardDescriptions = deck.cardDescriptions;
        cardPrices = deck.costs;
        // Board building prices: row 0 builds, row n raises a building to level n; columns are the
        // types of Building.shopNames.
        buildingPrices = new int[][] { { 500, 400, 600, 800, 500, 700 }, { 800, 600, 1000, 1200, 800, 1000 },
                { 1200, 900, 1500, 1800, 1200, 1500 }, { 2000, 1500, 2500, 3000, 2000, 2500 } };
        buildMenuPrices = new int[][] { buildingPrices[0] };
        buildMenuNames = new String[] { "研究所", "当铺", "客栈", "钱庄", "杂货铺", "驿站" };
        // Line height of a gallery biography and its scroll step.
        eventCount = 20;

        // Lords by stage: entry 0 is the player's own lord, the other two his rivals.
        lordNames = new String[][] { { "宋江", "姬发", "曹操" }, { "姬发", "宋江", "曹操" }, { "曹操", "宋江", "姬发" } };
        // The character gallery: the names and biographies of officer<stage>_<0..11>.png.
        heroNames = new String[][] {
                { "宋江", "卢俊义", "吴用", "公孙胜", "关胜", "林冲", "武松", "呼延灼", "花荣", "鲁智深", "杨志", "李逵" },
                { "姜子牙", "黄飞虎", "南宫适", "黄天化", "殷红", "金吒", "李靖", "哪吒", "杨戬", "土行孙", "雷震子", "龙须虎" },
                { "曹操", "刘备", "孙权", "诸葛亮", "典韦", "司马懿", "太史慈", "赵云", "张飞", "关羽", "周瑜", "张辽" } };
        heroBiographies = new String[][] {
                { "梁山泊寨主，仗义疏财，江湖人称及时雨，一心招安报国。",
                  "河北大名府员外，棍棒天下无双，人称玉麒麟。",
                  "梁山军师，足智多谋，人称智多星，屡献奇计。",
                  "蓟州道士，精通道法，能呼风唤雨，人称入云龙。",
                  "关公后人，善使青龙偃月刀，人称大刀。",
                  "原八十万禁军教头，枪法精湛，人称豹子头。",
                  "景阳冈打虎英雄，拳脚过人，人称行者。",
                  "将门之后，善使双鞭，连环马威震一方。",
                  "神箭手，百步穿杨，人称小李广。",
                  "倒拔垂杨柳的花和尚，力大无穷，心地纯良。",
                  "杨家将后人，武艺高强，人称青面兽。",
                  "手持两把板斧，性如烈火，人称黑旋风。" },
                { "昆仑门下，奉师命下山辅周伐纣，封神榜主。",
                  "原为商朝武成王，反出五关投奔西岐。",
                  "西岐大将，忠勇善战，屡立战功。",
                  "黄飞虎之子，青峰山学艺，手持火龙镖。",
                  "纣王之子，得仙人传授，身怀异宝。",
                  "李靖长子，文殊广法天尊门下。",
                  "陈塘关总兵，后持玲珑宝塔，人称托塔天王。",
                  "莲花化身，脚踏风火轮，手持火尖枪。",
                  "玉鼎真人弟子，八九玄功，额生天眼。",
                  "身材矮小，善地行之术，日行千里。",
                  "周文王义子，背生双翅，手持黄金棍。",
                  "相貌奇特，力能举石，善发石伤人。" },
                { "魏国奠基人，挟天子以令诸侯，雄才大略。",
                  "汉室宗亲，仁德爱民，三顾茅庐请得卧龙。",
                  "继承父兄基业，坐镇江东，知人善任。",
                  "号卧龙，神机妙算，鞠躬尽瘁死而后已。",
                  "曹操帐前猛将，力大无比，人称古之恶来。",
                  "魏国重臣，深谋远虑，善于用兵。",
                  "东吴名将，弓马娴熟，信义著称。",
                  "常山人，一身是胆，长坂坡七进七出。",
                  "燕人，丈八蛇矛，当阳桥一声喝退曹军。",
                  "美髯公，青龙偃月刀，忠义千秋。",
                  "东吴大都督，精通音律，赤壁火烧连营。",
                  "魏国名将，威震逍遥津，智勇双全。" } };
        // Lord choice of the main menu, four lines each.
        characterBios = new String[][] { { "宋江", "梁山泊之主", "仗义疏财", "人称及时雨" },
                { "姬发", "西岐之主", "姜子牙辅佐", "兴兵伐纣" }, { "曹操", "魏国之主", "挟天子令诸侯", "雄才大略" } };
        // Help: row 0 for the city map, row 1 for the board; both rows have the same length.
        menuLabels = new String[][] {
                { "【城池】", "左右键：切换势力", "上下键：选择城池", "中键：查看城池", "左软键：指令出征", "右软键：菜单返回",
                  "出征需资金五千", "战斗兵工程兵各三十", "先攻下三座小城", "才能攻打都城" },
                { "【战场】", "上下键：选择行动", "中键：执行行动", "掷骰子前进", "空地可建造房屋", "对手经过要付费",
                  "可使用道具和卡片", "路口可选择方向", "金钱耗尽则战败", "对手破产则获胜" } };
        // The in-game menu: row 0 on the city map, row 1 on the board.
        inGameMenuLabels = new String[][] { { "结束回合", "游戏帮助", "音乐设置", "保存进度", "读取进度", "返回主菜单" },
                { "返回游戏", "游戏帮助", "音乐设置", "保存进度", "读取进度", "返回主菜单" } };
        // City messages by errorCode: 0-3 from Region.build, 4-8 from the keys.
        buildMessages = new String[] { "建造成功", "资金不足", "已达最高级", "升级成功", "兵力或金钱不足", "保存成功",
                "此城暂不能攻打", "先攻下三座小城", "市场只能建一座" };
        // Enemy events by Player2.eventId, in the order drawEventPopup applies them.
        eventTexts = new String[] { "对方使用了战鼓", "对方使用了观音露", "对方使用了分钱卡", "对方使用了霸王卡",
                "对方使用了神偷卡", "对方使用了蜗牛卡" };
        // Duel cries of the attacker (left) and the defender (right).
        marketTexts = new String[] { "我将出阵！", "敌将迎战！" };
        // Item popups by actionStep.
        actionTexts = new String[] { "研究所送来新道具", "使用了战鼓", "使用了疾行靴", "", "路障已设下", "使用了作弊器",
                "使用了转向器", "使用了风神符", "使用了拆迁证", "使用了退兵符", "使用了观音露", "使用了分钱卡",
                "使用了霸王卡", "使用了神偷卡", "使用了停留卡", "使用了梦游卡", "", "", "使用了涨价卡", "使用了查封卡",
                "使用了蜗牛卡", "使用了改造器", "使用了愤怒水", "使用了箭阵", "飞箭射中对手！", "使用了杀手",
                "杀手得手了！", "", "已经设过路障了", "偷到一件道具！" };
        // The research institute prompt, by titleIndex.
        lText = new String[] { "是否进入研究所？" };
        // The board build prompt: 0 for an empty lot, n to raise a building to level n.
        buildLabels = new String[] { "是否建造房屋？", "是否升到二级？", "是否升到三级？", "是否升到四级？" };
        // The story: row 0 scrolls first, rows 1-3 go with the three picture sets, row 4 ends it.
        // Every row has as many lines as row 0.
        scrollLines = new String[][] { { "天地异变，", "时空错乱，", "三代英雄", "同现一世，", "群雄逐鹿。" },
                { "梁山好汉聚义，", "替天行道，", "宋江举旗，", "广招豪杰，", "欲取天下。" },
                { "西岐兴兵，", "姜子牙拜将，", "众仙相助，", "誓要伐纣，", "号令诸侯。" },
                { "曹操挟天子，", "以令诸侯，", "猛将如云，", "谋臣如雨，", "虎视中原。" },
                { "三方势力各据一方，", "谁能一统天下？", "请选择你的君主，", "经营城池，", "开始征战吧！" } };
        // A talent's words in the recruit dialog, per lord: 0-2 on arrival, 3-5 when he joins.
        advisorQuotes = new String[][] { { "久闻将军大名，", "特来梁山投奔，", "愿效犬马之劳。", "承蒙将军收留，", "某愿誓死追随，", "共图大业！" },
                { "西岐仁德远播，", "贫道愿下山相助，", "不知意下如何？", "蒙主公不弃，", "愿助兴周伐纣，", "万死不辞！" },
                { "天下大乱，", "良禽择木而栖，", "愿投明主。", "主公英明，", "某愿效死力，", "共定天下！" } };
        // End-of-turn news of rows 1 and 2 when no disaster strikes: three pairs of lines each.
        battleQuotesA = new String[][] { { "本月风调雨顺，", "百姓安居乐业。", "仓廪充实，", "民心安定。", "商旅往来不绝，", "城中一片繁荣。" },
                { "敌军正在操练兵马，", "边境暂时平静。", "敌方广纳贤才，", "势力日渐壮大。", "敌方大兴土木，", "国力有所增长。" },
                { "另一方按兵不动，", "似在等待时机。", "其军粮草充足，", "不可小视。", "其主公巡视各城，", "民心归附。" } };
        // The four disasters of the end of a turn, three lines each.
        choiceLabels = new String[][] { { "天降蝗灾，", "庄稼被毁，", "粮食金钱受损。" }, { "洪水泛滥，", "冲毁良田，", "百姓流离失所。" },
                { "久旱无雨，", "颗粒无收，", "城中一片萧条。" }, { "瘟疫流行，", "人心惶惶，", "城池元气大伤。" } };
        footerText = "这是一款回合制策略游戏。选择一位君主，在大地图上经营城池、招募武将、建设城市，再率军出征，在棋盘战场上掷骰前进，建造房屋，收取过路费，使用道具和卡片，直到对手破产，夺取城池。\n左右键切换势力，上下键选择城池，中键执行，左软键指令，右软键菜单。";
        boardMessages = new String[] { "工程完工！", "对方行动结束", "我方行动结束", "停留一回合", "欢迎下次光临",
                "当铺免收费用", "研究所收取费用", "客栈收取住宿费", "钱庄收取手续费", "杂货铺收取费用", "驿站收取费用",
                "客栈收取住宿费", "客栈收取住宿费", "愤怒水：房屋降一级", "武将技能：费用减半", "武将技能：免费通过",
                "金钱不够，无法建造", "房屋已是最高级", "遇到山贼，损失金钱", "误入迷途，被传送", "乘船远行，被传送",
                "拾到金钱" };
        commandLabels = new String[][] { { "内政·外交", "招降", "城池" }, { "内政·建设", "农田", "兵营", "市场", "校场" },
                { "武将·寻访", "私访", "招贤" }, { "武将·军务", "征兵", "训练", "售粮", "调动" } };
        softKeyLabels = new String[] { "", "", "确定", "出征", "返回", "菜单" };
        // The tutorial of the first game, three lines per phase 0..65. The phases with an arrow
        // wait for the key they name; the others go on with the fire key.
        stageLabels = new String[][] {
                { "主公，欢迎来到", "这个群雄并起的乱世。", "按中键继续" },
                { "1是日期，2是势力，", "3是本势力的城池。", "按中键继续" },
                { "每个势力有四座城，", "第一座是都城。", "按中键继续" },
                { "先来看看地图吧。", "", "按中键继续" },
                { "按右键", "查看敌方势力。", "" },
                { "按左键", "回到我方势力。", "" },
                { "按下键", "选择下一座城池。", "" },
                { "按上键", "选择上一座城池。", "" },
                { "选好城池后，", "可以查看城池情况。", "按中键继续" },
                { "按中键", "打开城池信息。", "" },
                { "这里是城池的人口、", "粮食和资金。", "按中键继续" },
                { "士兵数可以训练成", "攻击兵和工程兵。", "按中键继续" },
                { "武将数是城中", "武将的人数。", "按中键继续" },
                { "按左软键", "打开指令菜单。", "" },
                { "指令分为内政", "和武将两类。", "按中键继续" },
                { "每类指令各有两页，", "按下键可以翻页。", "按中键继续" },
                { "每个武将每回合", "只能执行一个指令。", "按中键继续" },
                { "按右键", "切换指令类别。", "" },
                { "内政指令可以", "建设城中的建筑。", "按中键继续" },
                { "农田增加粮食，", "兵营增加兵力。", "按中键继续" },
                { "市场增加金钱，", "每城只能建一座。", "按中键继续" },
                { "校场可以提高", "训练士兵的上限。", "按中键继续" },
                { "建设要花费", "城中的资金。", "按中键继续" },
                { "建筑还可以升级，", "最高升到四级。", "按中键继续" },
                { "上下键选择指令，", "中键执行。", "按中键继续" },
                { "下面我们来", "建一块农田。", "按中键继续" },
                { "按中键", "选择执行的武将。", "" },
                { "这是城中的武将，", "上下键选择。", "按中键继续" },
                { "已执行指令的武将", "本回合不能再用。", "按中键继续" },
                { "选中一位武将，", "准备建设。", "按中键继续" },
                { "按中键", "开始选择位置。", "" },
                { "方框是建筑的位置，", "左右键移动。", "按中键继续" },
                { "下方显示建筑的", "级别和升级费用。", "按中键继续" },
                { "左右键选择位置，", "按中键建造。", "" },
                { "农田建好了！", "接着看武将指令。", "按中键继续" },
                { "私访可以得到", "粮食、金钱或人才。", "按中键继续" },
                { "私访找到的人才，", "可以用招贤收入城中。", "按中键继续" },
                { "征兵可以把百姓", "招为士兵。", "按中键继续" },
                { "用上下键调整数字，", "左右键选择位数。", "按中键继续" },
                { "训练把士兵练成", "攻击兵或工程兵。", "按中键继续" },
                { "售粮可以把粮食", "换成金钱。", "按中键继续" },
                { "调动可以把武将", "派到别的城池。", "按中键继续" },
                { "每回合结束，", "武将会恢复体力。", "按中键继续" },
                { "按右软键", "返回上一层。", "" },
                { "按下键", "翻到另一页。", "" },
                { "这一页是", "另一组指令。", "按中键继续" },
                { "招降可以劝说", "敌方城池归顺。", "按中键继续" },
                { "招降要花费金钱，", "出钱越多越容易。", "按中键继续" },
                { "城池一项可以查看", "已归顺的城池。", "按中键继续" },
                { "粮食不足时，", "兵力会逐月减少。", "按中键继续" },
                { "每月还要支付", "士兵的粮饷。", "按中键继续" },
                { "敌方也会", "不断发展壮大。", "按中键继续" },
                { "要抓紧时间", "积蓄力量。", "按中键继续" },
                { "按右软键", "关闭指令菜单。", "" },
                { "再按右软键", "关闭城池信息。", "" },
                { "按右软键", "打开游戏菜单。", "" },
                { "结束回合后，", "时间前进十天。", "按中键继续" },
                { "菜单中还可以", "保存和读取进度。", "按中键继续" },
                { "也可以查看帮助", "和设置音乐。", "按中键继续" },
                { "最后来看", "怎样出征。", "按中键继续" },
                { "按右键", "选择敌方城池。", "" },
                { "选好敌方城池后，", "按左软键出征。", "按中键继续" },
                { "出征要资金五千，", "攻击兵工程兵各三十。", "按中键开始游戏" },
                { "按键错误！", "请按中键返回。", "" },
                { "按键错误！", "请按中键返回。", "" },
                { "请先看完说明，", "稍后再按中键。", "" } };
    }
}
