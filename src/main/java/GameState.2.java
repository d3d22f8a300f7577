import java.lang.reflect.Array;

import com.calrero.api.ui.Canvas;
import com.calrero.api.ui.Image;

/**
 * Most game state lives in static fields, so it is shared by every instance and outlives any one
 * of them.
 */
public final class GameState extends Canvas implements Runnable {

    static boolean enemyTurn;
    static int mapTargetX;
    static int mapTargetY;
    static int heroX;
    static int heroY;
    static int stageIndex;
    static int slot;
    static int itemCount;
    static boolean actionPending;
    static boolean itemInUse;
    static int actionStep;
    static boolean armedFlag;
    static int dayTicks;
    static boolean autoRun;
    static int turnPhase;
    static boolean dropPending;
    static boolean actionBusy;
    static Building[] fortresses;
    static int currentRow;
    static int year = 8;
    static int month = 3;
    static int day = 12;
    static boolean boardActive;
    boolean allied;
    Player player;
    Player enemyCommander;
    Image backgroundImage;
    Image[] cityImages;
    Image[] cityFrames;
    Image background;
    Image[] bgImages;
    int menuMode;
    Image cursorImage;
    Image[] hudImages2;
    Image panelImage;
    Image cursorImage2;
    Image[][] mapSprites;
    boolean extendedSave;
    ResourceArchive bagBank;
    ResourceArchive mapBank;
    ResourceArchive boardBank;
    ResourceArchive iconBank;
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
    Image[] cardSlots;
    Image lingImage;
    Image[] cardImages;
    Image[] actionImages;
    Image[] menuImages;
    Image[] letterImages;
    boolean extraLoaded;
    int encounterCount;
    boolean animRunning;
    boolean stateFlag;
    int difficulty;
    int menuSelection;
    boolean menuState;
    int cellRow;
    boolean hadInput;
    boolean actionFlag;
    int bagRow;
    int bagOffset;
    boolean bagOpened;
    Image[] actorImages;
    Image[] bagItems;
    int[][] boardCells;
    int[][] buildingSlots;
    Hero[] carriedItems;
    Region buildings[];
    GameMap map;
    Region cellGrid[][];

    /**
     * Maps the kind of the selected marker to an actionStep and sets actionPending and itemInUse
     * so the step runs later. Triggers that need two presses keep hadInput between calls.
     */
    private void handleTileEvent() {
        // 当前选中的标记为空时不处理
        if (player.markers[bagRow + bagOffset / 25] == null) {
            return;
        }
        // The slot is bagRow + bagOffset / 25 with integer division. For example, bagRow 1 and
        // bagOffset 60 give slot 3. Kinds 15, 16 and anything above 22 match no case and change
        // nothing.
        switch (player.markers[bagRow + bagOffset / 25].kind) {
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
            player.pendingDamage = player.x;
            player.spawnCount = player.y;
            bagOpened = false;
            break;

        case 2:
            actionPending = true;
            itemInUse = true;
            bagOpened = false;
            actionStep = 7;
            break;

        // The effect is applied before the flags are set. A nonzero carriedItem skips the
        // two-trigger path and goes straight to step 28.
        case 3:
            if (hadInput) {
                // 第二次触发：执行该标记的效果
                player.markers[bagRow + bagOffset / 25].apply(player, enemyCommander, map);
                hadInput = false;
                actionPending = true;
                itemInUse = true;
                actionStep = 4;
                break;
            }
            // 第一次触发
            if (player.carriedItem == 0) {
                hadInput = true;
                player.pendingDamage = player.x;
                player.spawnCount = player.y;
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
                player.markers[bagRow + bagOffset / 25].usesLeft--; // 减少剩余次数
                // 次数耗尽时移除标记
                if (player.markers[bagRow + bagOffset / 25].usesLeft <= 0) {
                    player.markers[bagRow + bagOffset / 25] = null;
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
        animRunning = false;
        difficulty = 0;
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

    private void resetMapState() {
        map.offsetX = 0;
        map.offsetY = 0;
        boardActive = true;
        dayTicks = 0;
        autoRun = false;
        actionBusy = false;
        mapTargetX = 0;
        mapTargetY = 0;
        heroX = 0;
        heroY = 0;
        fortresses = null;
        // All entries become null here, so the fortress owner checks in handleTileEvent fail until
        // the array is filled again.
        fortresses = new Building[buildingSlots[0].length / 2];
    }

    private void releaseBgImages() {
        // 释放背景资源包及对应图片
        bgImages = null;
        // The fields are cleared before release. backgroundBank must be non-null, so a second call
        // without a new load throws.
        backgroundBank.release();
        backgroundBank = null;
        System.gc();
    }

    private void loadOfficerImages() {
        castleBank = new ResourceArchive((char) 111, 30);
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

    private void releaseHudImages() {
        backgroundImage = null;
        if (letterImages != null) {
            letterImages = null;
        }
        if (menuImages != null) {
            menuImages = null;
        }
        cursorImage = null;

        // hudBank must be non-null, so this must follow a load.
        hudBank.release();
        hudBank = null;
        System.gc();
    }

    private void releaseIconImages() {
        cardImages = null;
        iconBank.release();
        iconBank = null;
        System.gc();
    }

    private void loadBoardImages() {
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

    }

    private void releaseBoardImages() {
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
        // boardBank must be non-null, so call this once per loadBoardImages.
        boardBank.release();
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
        // panelImage points to the same image as buildMenuImage. loadBoardImages also writes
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
        bagBank.release();
        bagBank = null;
        System.gc();
    }

    private void releaseTileImages() {
        // 释放资源内存
        mapSprites = null;
        mapBank.release();
        mapBank = null;
        System.gc();
    }

}
