import java.io.IOException;
import java.lang.reflect.Array;
import com.calrero.api.ui.Canvas;
import com.calrero.api.ui.Graphics;
import com.calrero.api.ui.Image;

public final class GameState extends Canvas implements Runnable {
    static boolean animating;
    static boolean firstBackground;
    static boolean alternateLetter;
    static int playerFaction;
    static int slot;
    static int attackCity;
    static boolean dialogOpen;
    static int messageTimer;
    static int errorCode;
    static int baseOffset;
    static int enemyFaction;
    static int tempCounter;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int[][] mapLayout;
    int heroState;
    boolean restoring;
    Player2 player;
    Player2 enemyCommander;
    int loadingMode;
    Image[] loadingImages;
    Image[] hudImages;
    Image hudImage;
    Image[] bgImages;
    Image[] introSprites;
    Image splashImage;
    int currentStage;
    Image selectBorder;
    Image[][] mapSprites;
    int listScroll;
    boolean extendedSave;
    ResourceArchive battleMapBank;
    ResourceArchive mapBank;
    ResourceArchive worldMapBank;
    ResourceArchive actorBank;
    ResourceArchive analysisBank;
    ResourceArchive loadingBank;
    ResourceArchive hudBank;
    ResourceArchive backgroundBank;
    ResourceArchive spriteBank;
    Image shopPanel;
    Image shopBorder;
    Image[] iconImages;
    Image[] flameSprites;
    int phase;
    int hudOffset;
    int animCounter;
    int wayFrame;
    int wayX;
    int wayY;
    int homeRow;
    int homeCol;
    boolean animRunning;
    int difficulty;
    int menuSelection;
    int heroIndex;
    boolean aiming;
    boolean animPending;
    int bagRow;
    int bagOffset;
    int bagTimer;
    int scrollTimer;
    int buyResult;
    int resultTimer2;
    int animState;
    int[][] castleTable;
    int[][] unitPositions;
    int[][] mapOrigins;
    String[][] menuLabels;
    String[][] stageLabels;
    String[][] difficultyLabels;
    String[] buildMessages;
    Hero[] carriedItems;
    Region[] buildings;
    String[] cardNames;
    String[] cardDescriptions;
    int[] cardPrices;
    private int touchX;
    private int touchY;
    private Image wayImage;
    GameMap map;
    Region[][] cellGrid;
    Image digitImage;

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
                loadExtraSprites();
                break;
            case 10:
                if (backgroundBank != null) {
                    releaseBackground();
                }
                if (hudBank != null) {
                    hudImages = null;
                    hudImage = null;
                    hudBank.clear();
                    hudBank = null;
                    System.gc();
                }
                if (loadingImages != null) {
                    loadingImages = null;
                    loadingBank.clear();
                    loadingBank = null;
                    System.gc();
                }
                if (actorBank != null) {
                    releaseActors();
                }
                // All 3x12 cells are cleared so that state 30 sees cellGrid[0][0] as null and
                // rebuilds the grid for the current playerFaction.
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 12; col++) {
                        if (cellGrid[row][col] != null) {
                            cellGrid[row][col] = null;
                        }
                    }
                }
                if (worldMapBank != null) {
                    releaseWorldMap();
                }
                if (battleMapBank != null) {
                    releaseBattleMap();
                }
                loadStageMenu(currentStage);
                loadingMode = 1;
                break;
            case 30:
                if (backgroundBank != null) {
                    releaseBackground();
                }
                if (analysisBank != null) {
                    releaseAnalysis();
                }
                // A null cellGrid[0][0] marks an unbuilt grid. Only columns 0-3 of each row are
                // filled, from castleTable[playerFaction][row * 4 + col]; row 2, col 3 reads entry
                // 11.
                if (cellGrid[0][0] == null) {
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 4; col++) {
                            cellGrid[row][col] = new Region(castleTable[playerFaction][row * 4 + col]);
                        }
                    }
                }
                if (battleMapBank != null) {
                    releaseBattleMap();
                }
                if (mapBank != null) {
                    releaseMapSprites();
                }
                // The world map is loaded first even on a battle entry, and is released again a
                // few lines below when extendedSave is set.
                if (worldMapBank == null) {
                    loadWorldMap();
                }
                if (restoring) {
                    loadSave();
                }
                if (extendedSave) {
                    animState = 0;
                    animPending = false;
                    if (worldMapBank != null) {
                        releaseWorldMap();
                    }
                    loadBattleSprites();
                    loadMapImages(playerFaction, enemyFaction);
                    loadingMode = 3;
                    // The battle layout index is mapLayout * 4 + slot, so layout 2 with slot 1
                    // gives 9. The same index selects unit positions, map origins and the map to
                    // load.
                    if (mapLayout[playerFaction][enemyFaction] * 4 + slot == 1) {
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
                        player = new Player2(playerFaction,
                                unitPositions[0][(mapLayout[playerFaction][enemyFaction] * 4 + slot) * 2],
                                unitPositions[0][(mapLayout[playerFaction][enemyFaction] * 4 + slot) * 2 + 1],
                                heroState);
                    }
                    if (enemyCommander == null) {
                        enemyCommander = new Player2(enemyFaction,
                                unitPositions[1][(mapLayout[playerFaction][enemyFaction] * 4 + slot) * 2],
                                unitPositions[1][(mapLayout[playerFaction][enemyFaction] * 4 + slot) * 2 + 1], 3);
                    }
                    // The share moved is the same truncated value subtracted from the city, so
                    // nothing is lost or created. With funds 95 at 30%, 28 moves and 67 stays.
                    // Case 2 empties the city, and any other difficulty moves nothing.
                    if (!restoring) {
                        // the attacking army takes the chosen share of the city's funds and troops
                        switch (difficulty) {
                            case 0:
                                player.gold = cellGrid[0][attackCity].funds * 3 / 10;
                                player.soldiers = cellGrid[0][attackCity].capacity * 3 / 10;
                                player.engineers = cellGrid[0][attackCity].limit * 3 / 10;
                                cellGrid[0][attackCity].funds -= cellGrid[0][attackCity].funds * 3 / 10;
                                cellGrid[0][attackCity].capacity -= cellGrid[0][attackCity].capacity * 3 / 10;
                                cellGrid[0][attackCity].limit -= cellGrid[0][attackCity].limit * 3 / 10;
                                break;
                            case 1:
                                player.gold = cellGrid[0][attackCity].funds * 6 / 10;
                                player.soldiers = cellGrid[0][attackCity].capacity * 6 / 10;
                                player.engineers = cellGrid[0][attackCity].limit * 6 / 10;
                                cellGrid[0][attackCity].funds -= cellGrid[0][attackCity].funds * 6 / 10;
                                cellGrid[0][attackCity].capacity -= cellGrid[0][attackCity].capacity * 6 / 10;
                                cellGrid[0][attackCity].limit -= cellGrid[0][attackCity].limit * 6 / 10;
                                break;
                            case 2:
                                player.gold = cellGrid[0][attackCity].funds;
                                player.soldiers = cellGrid[0][attackCity].capacity;
                                player.engineers = cellGrid[0][attackCity].limit;
                                cellGrid[0][attackCity].funds -= cellGrid[0][attackCity].funds;
                                cellGrid[0][attackCity].capacity -= cellGrid[0][attackCity].capacity;
                                cellGrid[0][attackCity].limit -= cellGrid[0][attackCity].limit;
                                break;
                            default:
                                break;
                        }
                        // Heroes flagged as marching leave the attacking city for the player's
                        // hero slots. heroCount drops once per marching hero.
                        for (int h = 0; h < cellGrid[0][attackCity].heroes.length; h++) {
                            if (cellGrid[0][attackCity].heroes[h] != null && cellGrid[0][attackCity].heroes[h].marching) {
                                for (int s = 0; s < 4; s++) {
                                    if (player.heroSlots[s] == null) {
                                        player.heroSlots[s] = cellGrid[0][attackCity].heroes[h];
                                        cellGrid[0][attackCity].heroes[h] = null;
                                    }
                                }
                                cellGrid[0][attackCity].heroCount--;
                            }
                        }
                        // The defending city hands over all its funds, and its troops are derived
                        // from them. Funds 300 give 20 soldiers (300/15) and 25 engineers
                        // (300/12). Capacity and limit are zeroed whatever they held.
                        enemyCommander.gold = cellGrid[enemyFaction][slot].funds;
                        enemyCommander.soldiers = cellGrid[enemyFaction][slot].funds / 15;
                        enemyCommander.engineers = cellGrid[enemyFaction][slot].funds / 12;
                        cellGrid[enemyFaction][slot].funds = 0;
                        cellGrid[enemyFaction][slot].capacity = 0;
                        cellGrid[enemyFaction][slot].limit = 0;
                    } else {
                        // On a restore the saved values replace the share split above.
                        loadSave();
                    }
                    // This runs for both new and restored battles: the first four heroes of the
                    // defending city move to the enemy commander and leave the city's slots null.
                    for (int h = 0; h < 4; h++) {
                        if (cellGrid[enemyFaction][slot].heroes[h] != null) {
                            enemyCommander.heroSlots[h] = cellGrid[enemyFaction][slot].heroes[h];
                            cellGrid[enemyFaction][slot].heroes[h] = null;
                        }
                    }
                    // Slot 0 loads the map named with the "hero" prefix; every other slot loads
                    // the one named with "map", both suffixed with the layout number.
                    if (slot != 0) {
                        map.load(battleMapBank, battleMapBank,
                                mapOrigins[0][mapLayout[playerFaction][enemyFaction] * 4 + slot],
                                mapOrigins[1][mapLayout[playerFaction][enemyFaction] * 4 + slot],
                                mapLayout[playerFaction][enemyFaction] * 4 + slot,
                                "map" + mapLayout[playerFaction][enemyFaction]);
                    } else {
                        map.load(battleMapBank, battleMapBank,
                                mapOrigins[0][mapLayout[playerFaction][enemyFaction] * 4 + slot],
                                mapOrigins[1][mapLayout[playerFaction][enemyFaction] * 4 + slot],
                                mapLayout[playerFaction][enemyFaction] * 4 + slot,
                                "hero" + mapLayout[playerFaction][enemyFaction]);
                    }
                } else {
                    loadingMode = 2;
                    // The world map always uses origin 98,14 and layout index 1.
                    map.load(worldMapBank, worldMapBank, 98, 14, 1, "map1");
                }
                loadFactionImages(playerFaction);
                // The flag is cleared so that later entries into this state do not reload the
                // save.
                restoring = false;
                break;
            case 40:
                {
                    if (actorBank != null) {
                        releaseActors();
                    }
                    if (battleMapBank != null) {
                        releaseBattleMap();
                    }
                    if (mapBank != null) {
                        releaseMapSprites();
                    }
                    if (worldMapBank != null) {
                        releaseWorldMap();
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
                if (analysisBank != null) {
                    releaseAnalysis();
                }
                loadBattleResources();
                break;
            default:
                break;
        }
    }

    private void drawInStage(Graphics graphics) {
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
            animRunning = false;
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
    private void shop(Graphics paramGraphics, int x, int y) {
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
            paramGraphics.fillRoundRect(screenWidth / 2 - 56 + 0 + 4, 238, 104, 20);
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

            paramGraphics.fillRoundRect(0, 0, screenWidth, screenHeight);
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

    private void drawMenu2(Graphics graphics) {
        if (!extendedSave) {
            drawTiledBorder(graphics, (screenWidth - 160) / 2, screenHeight / 2 - 80,
                    10, 10, selectBorder, 0, 0);

            for (int i = 0; i
                    < menuLabels[0].length; ++i) {
                graphics.fillRoundRect((screenWidth - 160) / 2,
                        screenHeight / 2 - 80 + 6, screenWidth, 140);

                graphics.drawString(menuLabels[0][i], screenWidth / 2,
                        screenHeight / 2 - 80 + 8 + i * 20 - listScroll, 17);
            }
        } else {
            drawTiledBorder(graphics, (screenWidth - 160) / 2, screenHeight / 2 - 80,
                    10, 10, shopBorder, 0, 0);

            for (int i = 0; i
                    < menuLabels[0].length; ++i) {
                graphics.fillRoundRect((screenWidth - 160) / 2,
                        screenHeight / 2 - 80 + 6, screenWidth, 140);

                graphics.drawString(menuLabels[1][i], screenWidth / 2,
                        screenHeight / 2 - 80 + 8 + i * 20 - listScroll, 17);
            }
        }

        graphics.fillRoundRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * The bounds are strict, so a touch exactly on an edge counts as outside.
     */
    private boolean contains(int x, int y, int width, int height) {
        return (touchX > x) && (touchX < (x + width)) && (touchY > y)
                && (touchY < (y + height));
    }

    private void drawCastleInfo(Graphics graphics) {
        drawTiledBorder(graphics, (screenWidth - 128) / 2,
                screenHeight / 2 - 64, 8, 10, selectBorder, 0, 0);

        // The three share options are drawn in white, and then the one matching difficulty is
        // redrawn in red on top of it.
        graphics.setRGB(150, 0, 150);

        graphics.drawString("金钱：" + cellGrid[0][slot].funds, (screenWidth - 128) / 2 + 8,
                screenHeight / 2 - 64 + 8, 0);

        graphics.drawString("工程兵：" + cellGrid[0][slot].limit, (screenWidth - 128) / 2 + 8,
                screenHeight / 2 - 64 + 28, 0);

        graphics.drawString("战斗兵：" + cellGrid[0][slot].capacity, (screenWidth - 128) / 2 + 8,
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

        switch (difficulty) {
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
    private void loadMapImages(int faction, int target) {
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

    private void drawDifficultyMenu(Graphics graphics) {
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
                graphics.drawString(difficultyLabels[0][i], screenWidth / 2,
                        screenHeight / 2 - 77 + 8 + i * 22, 17);
            } else {
                graphics.drawString(difficultyLabels[1][i], screenWidth / 2,
                        screenHeight / 2 - 88 + 8 + i * 22, 17);
            }
        }

        graphics.setRGB(255, 0, 0);

        if (!extendedSave) {
            graphics.drawString(difficultyLabels[0][menuSelection], screenWidth / 2,
                    screenHeight / 2 - 77 + 8 + menuSelection * 22, 17);
        } else {
            graphics.drawString(difficultyLabels[1][menuSelection], screenWidth / 2,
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
}
