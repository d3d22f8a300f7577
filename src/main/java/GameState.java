import com.calrero.api.ui.Graphics;
import com.calrero.api.ui.Image;
import com.game.sdk.rms.RecordEnumeration;
import com.game.sdk.rms.RecordStore;
import com.game.midp.rms.RecordStoreException;

public final class GameState extends ObjectCache implements Runnable {
    static boolean animating;       // true while the construction animation is playing
    static int mapTargetX;
    static int mapTargetY;
    static int heroX;
    static int heroY;
    static int stageIndex;
    static int currentColumn;
    static int cellRow;
    static boolean bonusFlag;
    static int bonusStage;
    static Building[] fortresses;
    static int currentRow;
    /**
     * All layout on this screen is computed from these two sizes.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    /**
     * These defaults apply until a save is loaded, which overwrites them from bytes 1..3.
     */
    static int year = 8;
    static int month = 3;
    static int day = 12;
    static int[][] mapLayout;
    int encounterRoll;
    boolean released;
    StorageChecker saveManager;
    boolean bagReady;
    boolean fromShop;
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
    int flagY;
    int scrollHold;
    boolean sliderActive;
    int encounterCount;
    int heroPage;
    int heroCursor;
    int heroIndex;
    int dialogState;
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
    int eventType;
    GameMap gameMap;
    Region[][] cellGrid;

    private void drawMenu(Graphics graphics) {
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
                graphics.setColor(0, 0, 255);
                // The selected entry is redrawn in blue, using flagY as its column and scrollHold
                // as its row.
                graphics.drawString(heroNames[stageIndex][flagY * 6 + scrollHold], (flagY * screenWidth) / 2 + 8, scrollHold * 25 + 8, 0);
            } else {
                graphics.drawImage(cityFrames[flagY * 6 + scrollHold], screenWidth / 2, 8, 17);
                graphics.setColor(27, 20, 100);
                // The clip keeps the biography below y = 90, under the portrait, and leaves 30 px
                // at the bottom.
                graphics.setClip(10, 90, screenWidth, screenHeight - 120);
                String text = heroBiographies[stageIndex][flagY * 6 + scrollHold];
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
                // ten characters per line
                for (int charIndex = 0; charIndex < textLength; charIndex++) {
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
        graphics.setColor(255, 255, 255);
        // The roll picks the outcome: below 40 gives food, 40..80 gives gold, and above 80 offers
        // a recruit, but only while encounterCount is at most 4.
        if (eventType == 0 && dialogState == -65) {
            if (encounterRoll < 40) {
                graphics.drawString("在私访的路上有", x + 4, y + 4, 0);
                graphics.drawString(new StringBuffer("富商久仰").append(lordNames[stageIndex][currentRow]).append("威").toString(), x + 4,
                        y + 24, 0);
                graphics.drawString("名，愿奉上粮草", x + 4, y + 44, 0);
                // The offered amount is four times the value of the hero at heroPage + heroCursor
                // in the current cell.
                graphics.drawString(new StringBuffer().append(cellGrid[currentRow][currentColumn].heroes[heroPage + heroCursor].food * 4).toString(), x + 4, y + 64, 0);
            } else if (encounterRoll >= 40 && encounterRoll <= 80) {
                graphics.drawString("在私访的路上有", x + 4, y + 4, 0);
                graphics.drawString(new StringBuffer("富商久仰").append(lordNames[stageIndex][currentRow]).append("威").toString(), x + 4,
                        y + 24, 0);
                graphics.drawString("名，愿奉上金钱", x + 4, y + 44, 0);
                graphics.drawString(new StringBuffer().append(cellGrid[currentRow][currentColumn].heroes[heroPage + heroCursor].gold * 4).toString(), x + 4, y + 64, 0);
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
        } else if (released) {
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

    private void drawAnimation(Graphics graphics, Player2 traveler) {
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
            // currentColumn, and the x/y pair is chosen by the tile flag minus 9. A flag of 11
            // reads x at index 4 and y at index 5.
            graphics.setClip(
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + currentColumn][(gameMap.flags[traveler.tileRow][traveler.tileCol] - 9) * 2] - gameMap.offsetX + 8,
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + currentColumn][(gameMap.flags[traveler.tileRow][traveler.tileCol] - 9) * 2 + 1] - gameMap.offsetY - animOffsetY - 10,
                    26, actorImages[6].getHeight());
            graphics.drawImage(actorImages[6],
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + currentColumn][(gameMap.flags[traveler.tileRow][traveler.tileCol] - 9) * 2] - gameMap.offsetX - animOffsetX + 8,
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + currentColumn][(gameMap.flags[traveler.tileRow][traveler.tileCol] - 9) * 2 + 1] - gameMap.offsetY - animOffsetY - 10, 0);
        } else if (animState == 1) {
            // State 1 steps through a strip of 28-wide frames, moving one frame left per tick, and
            // switches to state 3 once the counter passes 4.
            frameCounter3++;
            if (frameCounter3 > 4) {
                frameCounter3 = 0;
                animState = 3;
            }
            graphics.setClip(
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + currentColumn][(gameMap.flags[traveler.tileRow][traveler.tileCol] - 9) * 2] - gameMap.offsetX + 2,
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + currentColumn][(gameMap.flags[traveler.tileRow][traveler.tileCol] - 9) * 2 + 1] - gameMap.offsetY - 6,
                    28, actorImages[7].getHeight());

            graphics.drawImage(actorImages[7],
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + currentColumn][(gameMap.flags[traveler.tileRow][traveler.tileCol] - 9) * 2] - gameMap.offsetX - (frameCounter3 - 1) * 28 + 2,
                    buildingSlots[mapLayout[stageIndex][currentRow] * 4 + currentColumn][(gameMap.flags[traveler.tileRow][traveler.tileCol] - 9) * 2 + 1] - gameMap.offsetY - 6, 0);
        } else if (animState == 3) {
            // State 3 completes the construction: it sets bonusFlag, clears animPending and
            // releases the static animating flag in one frame.
            bonusFlag = true;
            bonusStage = 0;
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
        if (saveManager.canPersist()) {
            StorageChecker save = saveManager;
            try {
                // Passing true creates the "temp" store if it does not exist yet.
                save.storage = RecordStore.openRecordStore("temp", true);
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
                save.game.hintCount = save.buffer[709] & 0xFF;
                // Everything after hintCount is restored only when fromShop is set.
                if (save.game.fromShop) {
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
                                        save.game.cellGrid[row][col].budget =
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
                                        save.game.cellGrid[row][col].capacity =
                                                ((save.buffer[row * 28 + 4 + col * 7 + slot] << 16) & 0xff0000)
                                                        + ((save.buffer[row * 28 + 88 + col * 7 + slot] << 8) & 0xff00)
                                                        + (save.buffer[row * 28 + 172 + col * 7 + slot] & 0xff);
                                    } else if (slot == 5) {
                                        save.game.cellGrid[row][col].limit =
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
                    currentColumn = save.buffer[562] & 0xFF;
                    // Coordinates are 16-bit, with the high byte in 563..568 and the low byte in
                    // 680..685. For example, 0x01 and 0x2C give 300.
                    mapTargetX = ((save.buffer[563] << 8) & 0xff00) + (save.buffer[680] & 0xff);
                    mapTargetY = ((save.buffer[564] << 8) & 0xff00) + (save.buffer[681] & 0xff);
                    heroX = ((save.buffer[565] << 8) & 0xff00) + (save.buffer[682] & 0xff);
                    heroY = ((save.buffer[566] << 8) & 0xff00) + (save.buffer[683] & 0xff);
                    save.game.gameMap.offsetX = ((save.buffer[567] << 8) & 0xff00) + (save.buffer[684] & 0xff);
                    save.game.gameMap.offsetY = ((save.buffer[568] << 8) & 0xff00) + (save.buffer[685] & 0xff);

                    if (save.game.extendedSave) {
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
        if (fromShop) {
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
                                buildingSlots[mapLayout[stageIndex][currentRow] * 4 + currentColumn][index * 2],
                                buildingSlots[mapLayout[stageIndex][currentRow] * 4 + currentColumn][index * 2 + 1],
                                fortressData[index][1]);
                        fortresses[index].level = fortressData[index][2];
                    }
                }
                for (int index = 0; index < 4; index++) {
                    if (cityIds[index] != 100 && player != null) {
                        player.heroes[index] = new Hero(cityIds[index]);
                    }
                }
                for (int index = 0; index < 23; index++) {
                    if (cityDataValues[index][0] != 100 && player != null) {
                        player.markers[index] = new CardDeck(cityDataValues[index][0]);
                        player.markers[index].stock = cityDataValues[index][1];
                    }
                }
            }
            // Fortresses, player heroes and markers are rebuilt only when extraLoaded was already
            // true on entry, so the first call skips them.
            extraLoaded = true;
            return;
        }
    }

    private int getScore() {
        // digitValues[0] holds the units and digitValues[4] the ten-thousands, so {3, 2, 1, 0, 0}
        // gives 123.
        return digitValues[4] * 10000 + digitValues[3] * 1000 + digitValues[2] * 100 + digitValues[1] * 10 + digitValues[0];
    }

    private boolean isRegionUnlocked() {
        // The region counts as unlocked only when columns 1, 2 and 3 of the current row are all 1;
        // column 0 is not checked.
        return boardCells[currentRow][1] == 1 && boardCells[currentRow][2] == 1 && boardCells[currentRow][3] == 1;
    }

}
