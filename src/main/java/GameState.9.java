import java.io.IOException;
import com.calrero.api.ui.Canvas;
import com.calrero.api.ui.Font;
import com.calrero.api.ui.Graphics;
import com.calrero.api.ui.Image;

/**
 * One canvas paints every screen of the game. drawScreen picks what to paint from screenState, and
 * also advances the frame-driven animations of the intro, menus and ending while it paints.
 */
public final class GameState extends Canvas implements Runnable {

    GameMap map;
    Player2 player;
    Player2 enemyCommander;
    Image backgroundImage;
    Image[] cityImages;
    Image[] endImages;
    Image[] introImages;
    Image splashImage;
    int menuMode;
    Image cursorImage;
    Image[][] mapSprites;
    int listScroll;
    int introFrame;
    int endTimer;

    /**
     * screenState values with a case below are -1, 0, 5, 10, 20, 30, 40, 80, 85, 90, 100 and 110.
     * Any other value leaves only the blank white fill.
     */
    byte screenState;
    boolean extendedSave;
    boolean pendingUse;
    boolean endTurnRequested;
    Image buildMenuImage;
    Image frameImage;
    Image[] iconImages;
    Image[] menuImages;
    Image[] letterImages;
    int menuIndex;
    int animFrame;
    boolean gameStarted;
    byte nextState;
    int scrollPos;
    int scrollPhase;
    boolean confirmArmed;
    boolean animRunning;
    boolean scrollActive;
    boolean cancelPending;
    boolean cameraLocked;
    boolean buildDisabled;
    boolean hadInput;
    boolean eventPending;
    private boolean repaintRequested;
    byte menuChoice;
    int choice2;
    boolean bagOpened;
    Image[] actorImages;
    Font backdrop = Font.getFont(64, 0, 8);
    /**
     * Number of filled boxes on the music settings screen, out of the five drawn.
     */
    int hintCount = 2;
    /**
     * These are static, so every instance shares them, and drawScreen changes screenHeight while
     * the map is shown.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int mapTargetX;
    static int mapTargetY;
    static int heroX;
    static int heroY;
    static int[][] mapLayout;
    int[][] pathTable;
    int[][] routeDown;
    int[][] spawnPoints;
    int[][] buildingSlots;
    String[][] menuLabels;
    int[] slideOffsets;
    String[][] scrollLines;
    int lineLimit;
    int itemLimit;
    int[] itemValues;
    String[][] characterBios;
    int centerY;
    String[] buildLabels;
    int[][] buildingPrices;
    private Image currentMenuImage;
    private String footerText;
    static int stageIndex;
    static int slot;
    static boolean dialogOpen;
    static boolean attacking;
    static boolean reportDone;
    static boolean interactPending;
    static boolean bonusFlag;
    static boolean actionPending;
    static boolean boardActive;
    static int fixedDiceRoll;
    static int tempCounter;
    static boolean armedFlag;
    static boolean autoRun;
    static int costOffset;
    static int currentRow;
    static int turnPhase;
    static boolean actionBusy;
    static boolean bagOpen;
    static Building[] fortresses;
    static boolean animating;
    static boolean enemyTurn;

    @Override
    protected final void drawScreen(Graphics g) {
        g.setRGB(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.fillRoundRect(0, 0, screenWidth, screenHeight);
        g.setFont(backdrop);

        // This overlay replaces the whole frame and returns before the height switch below. While
        // it is up, screenHeight keeps whatever the previous frame set.
        if (repaintRequested) {
            g.fillRoundRect(0, 0, screenWidth, screenHeight);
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
                g.fillRoundRect((screenWidth - 160) / 2, screenHeight / 2 + 1 - 80 + 5, screenWidth, 140);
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
                    g.drawImage(introImages[3], screenWidth / 2, screenHeight / 2, 3);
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
                g.fillRoundRect(itemLimit, lineLimit, 176, 208);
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
                    g.fillRoundRect(itemLimit, lineLimit, 176, 178);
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
                        g.fillRoundRect(itemLimit + 10, lineLimit + 20, 140, 48);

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
                        g.fillRoundRect(itemLimit + 10, lineLimit + 20, 140, 48);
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
                        g.fillRoundRect(itemLimit + 10, lineLimit + 20, 140, 48);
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
                    g.fillRoundRect(itemLimit + 0, 30 + lineLimit, screenWidth, 128);
                    for (int i = 0; i < scrollLines[0].length; i++) {
                        g.drawString(scrollLines[4][i], screenWidth / 2, 30 + i * 20 + lineLimit, 17);
                    }
                }
                g.fillRoundRect(0, 0, screenWidth, screenHeight);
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
                    g.fillRoundRect(-menuIndex + 44, screenHeight - menuImages[1].getHeight() + menuIndex + 12, screenWidth, 30);
                    if (animFrame % 3 == 0) {
                        g.drawImage(menuImages[5], -menuIndex + 160 - animFrame * 2, screenHeight - menuImages[1].getHeight() + menuIndex + 12, 0);
                    } else {
                        g.drawImage(menuImages[4], -menuIndex + 160 - animFrame * 2, screenHeight - menuImages[1].getHeight() + menuIndex + 12, 0);
                    }
                    g.fillRoundRect(0, 0, screenWidth, screenHeight);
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
                            loadImages(menuMode);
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
                g.fillRoundRect(50, (stageIndex * 92) + 15 + 32, screenWidth - 50, 45);
                for (int i = 0; i < characterBios[0].length; i++) {
                    g.setColor(0);
                    g.drawString(characterBios[stageIndex][i], screenWidth + 20 - itemValues[stageIndex], (stageIndex * 92) + 40 + i * 20 - menuIndex + 32, 0);
                }
                g.fillRoundRect(0, 0, screenWidth, screenHeight);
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
                paintTitle(g);
                return;
            case 30:
                g.setRGB(48, 120, 192);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // one extra tile row/column is drawn unless the view sits at the map's far edge
                if (map.offsetX != map.width * 16 - screenWidth && map.width * 16 - screenWidth != 0) {
                    map.extraCol = 1;
                } else {
                    map.extraCol = 0;
                }
                if (map.offsetY != map.height * 16 - screenHeight && map.height * 16 - screenHeight != 0) {
                    map.extraRow = 1;
                } else {
                    map.extraRow = 0;
                }
                // Example: with offsetX 8, columns run from 0 up to (8 + 240) / 16 = 15, plus the
                // extra column. That gives 16 columns, including the two half-visible ones at the
                // edges.
                for (int row = map.offsetY / 16; row < (map.offsetY + screenHeight) / 16 + map.extraRow; row++) {
                    for (int col = map.offsetX / 16; col < (map.offsetX + screenWidth) / 16 + map.extraCol; col++) {
                        // Tiles outside the map are never indexed. They only log, so a bad offset
                        // shows up in the console and not as an exception. Tile value 0 means
                        // empty; any other value v draws tileImages[v - 1].
                        if (row >= 0 && col >= 0 && row < map.height && col < map.width) {
                            if (map.tiles[row][col] != 0) {
                                g.drawImage(map.tileImages[map.tiles[row][col] - 1], col * 16 - map.offsetX, row * 16 - map.offsetY, 0);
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
                        g.fillRoundRect(pathTable[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2] - map.offsetX, pathTable[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2 + 1] - map.offsetY, 10, 10);
                        g.drawImage(iconImages[6], pathTable[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2] - 10 - map.offsetX, pathTable[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2 + 1] - map.offsetY, 0);
                    }
                    for (int i = 0; i < (routeDown[0].length / 2); i++) {
                        g.fillRoundRect(routeDown[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2] - map.offsetX, routeDown[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2 + 1] - map.offsetY, 10, 10);
                        g.drawImage(iconImages[6], routeDown[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2] - 20 - map.offsetX, routeDown[mapLayout[stageIndex][currentRow] * 4 + slot][i * 2 + 1] - map.offsetY, 0);
                    }
                    if (player.carriedItem != 0) {
                        g.fillRoundRect(player.wallHits - map.offsetX, player.wallBlocks - map.offsetY, 10, 10);
                        g.drawImage(iconImages[6], player.wallHits - map.offsetX, player.wallBlocks - map.offsetY, 0);
                    }

                    g.fillRoundRect(0, 0, screenWidth, screenHeight);
                    if (hadInput) {
                        g.setColor(0);
                        g.drawRect(player.pendingDamage, player.spawnCount, 14, 14);
                        g.drawRect(player.pendingDamage + 1, player.spawnCount + 1, 12, 12);
                    }

                    for (int i = 0; i < buildingSlots[0].length / 2; i++) {
                        if (fortresses[i] != null) {
                            // A fortress is skipped while either coordinate is 0, which marks a
                            // slot with no position yet. Only the right and bottom screen edges
                            // are tested.
                            if (fortresses[i].x - map.offsetX <= screenWidth
                                    && fortresses[i].y - map.offsetY <= screenHeight
                                    && fortresses[i].x != 0 && fortresses[i].y != 0) {
                                g.fillRoundRect(fortresses[i].x - map.offsetX, fortresses[i].y - map.offsetY, 32, fortresses[i].image.getHeight());
                                // The image is a strip of 32-px frames. Shifting x left by level *
                                // 32 brings that frame under the 32-wide area set just before. The
                                // second draw below always shows the frame at index 3 under the
                                // first.
                                g.drawImage(fortresses[i].image, fortresses[i].x - map.offsetX - fortresses[i].level * 32, fortresses[i].y - map.offsetY, 0);
                                g.fillRoundRect(fortresses[i].x - map.offsetX, fortresses[i].y - map.offsetY + fortresses[i].image.getHeight(), 32, fortresses[i].image.getHeight());
                                g.drawImage(fortresses[i].image, fortresses[i].x - map.offsetX - 32 * 3, fortresses[i].y - map.offsetY + fortresses[i].image.getHeight(), 0);
                                // Owner 0 shows the left 11-px half of the flag icon, and any
                                // other owner shows the right half.
                                if (fortresses[i].owner == 0) {
                                    g.fillRoundRect(fortresses[i].x + 20 - map.offsetX, fortresses[i].y + 28 - map.offsetY, 11, 11);
                                    g.drawImage(iconImages[3], fortresses[i].x + 20 - 11 - map.offsetX, fortresses[i].y + 28 - map.offsetY, 0);
                                } else {
                                    g.fillRoundRect(fortresses[i].x + 20 - map.offsetX, fortresses[i].y + 28 - map.offsetY, 11, 11);
                                    g.drawImage(iconImages[3], fortresses[i].x + 20 - map.offsetX, fortresses[i].y + 28 - map.offsetY, 0);
                                }
                            }
                        }
                    }

                    g.fillRoundRect(0, 0, screenWidth, screenHeight);

                    for (int i = 0; i < spawnPoints.length / 2; i++) {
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
                        drawAnimation(g, player);
                    } else {
                        drawAnimation(g, enemyCommander);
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
                                    // plus costOffset come to exactly zero, outside the dice
                                    // phase.
                                    if ((player.blockedTicks + costOffset) == 0) {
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
                        drawItemMenu(g);
                    }
                    drawBattleScreen(g);

                    if (bagOpen) {
                        drawShop(g, 0, 80);
                    }
                    if (bagOpened) {
                        drawHudSlide(g, player.markers, 80);
                    }
                    if (armedFlag) {
                        drawTiledBorder(g, (screenWidth / 2 - 40 * 2), 90, 10, 3, frameImage, 0, 0);
                        g.setRGB(255, 255, 255);
                        g.drawString("上下键选择步数：", screenWidth / 2, 90 + 6, 17);
                        g.drawString("行走" + fixedDiceRoll + "步", screenWidth / 2, 90 + 26, 17);
                    }

                    if (bonusFlag) {
                        if (!player.wantsExit) {
                            drawSpeechBubble(g, tempCounter);
                        }
                    }
                    if (actionPending) {
                        updateItemUse(g);
                    }
                    if (autoRun) {
                        drawConfirmDialog(g);
                    }
                    if (interactPending) {
                        drawMessage(g);
                    }
                    if (reportDone) {
                        drawBattleReport(g);
                    }
                    if (eventPending) {
                        drawEventPopup(g);
                    }
                } else
                {
                    drawCityScreen(g);
                }
                if (animRunning) {
                    drawDifficultyMenu(g);
                }
                if (cancelPending) {
                    drawCastleInfo(g);
                }
                if (scrollActive) {
                    drawMenu2(g);
                }
                if (dialogOpen) {
                    if (!cameraLocked) {
                        drawDialog(g);
                    }
                }
                if (gameStarted) {
                    drawStageInfo(g);
                }
                // The key map is loaded on the first map frame and drawn from the next one onward.
                // If loading fails, currentMenuImage stays null and the load is tried again every
                // frame.
                if (currentMenuImage != null) {
                    g.fillRoundRect(0, screenHeight, screenWidth, currentMenuImage.getHeight());
                    g.drawImage(currentMenuImage, 0, screenHeight, 0);
                } else {
                    try {
                        currentMenuImage = Image.load("/keyMap.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return;
            case 40:

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                endTimer++;
                g.drawImage(endImages[0], screenWidth / 2, screenHeight / 2 - endImages[0].getHeight() / 2, 17);
                // The ending runs on a frame count that is never reset here. Frames 6–9 show image
                // 2, 10–11 image 3, 12–16 image 2, and 17 onward image 1.
                if (endTimer > 5 && endTimer < 10) {
                    g.drawImage(endImages[2], screenWidth - 60, (screenHeight - 80), 0);
                }
                if (endTimer >= 10 && endTimer < 12) {
                    g.drawImage(endImages[3], screenWidth - 70, (screenHeight - 80), 0);
                }
                if (endTimer >= 12 && endTimer < 17) {
                    g.drawImage(endImages[2], screenWidth - 60, (screenHeight - 80), 0);
                }
                if (endTimer >= 17) {
                    g.drawImage(endImages[1], screenWidth - 70, (screenHeight - 80), 0);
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
                // Five boxes are drawn and the first hintCount are filled, so hintCount is meant
                // to lie between 0 and 5. States 80 and 85 differ only in the backdrop: the
                // background image or plain black.
                for (int i = 0; i < 5; i++) {
                    g.setColor(0);
                    g.drawRect((screenWidth - 64) / 2 + i * 16, 30 + (screenHeight - 76) / 2, 8, 20);
                }
                g.setRGB(0, 255, 255);
                for (int i = 0; i < hintCount; i++) {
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
                for (int i = 0; i < hintCount; i++) {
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
                drawWrappedText(0, footerText, (short) (screenWidth - 40), (short) 20, (short) 30, (short) 0, g, backdrop);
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
                drawMenu(g);
                g.setColor(0);
                g.drawString("返回", screenWidth - 6, screenHeight - 6, 40);
                return;
        }
    }
}
