import com.calrero.api.ui.Graphics;
import com.calrero.api.ui.Image;

public final class GameState extends ObjectCache implements Runnable {
    static boolean animating;
    static int stageIndex;
    static int frameCounter;
    static int slot;
    static int currentRow;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int[][] mapLayout;
    int roll;
    int rollTier;
    Image panelImage;
    Image cursorImage2;
    Image frameImage;
    Image[] decorImages;
    Image smapImage;
    Image[] bubbleImages;
    Image[] cardImages;
    int homeRow;
    int homeCol;
    int selectedRow;
    int selectedCol;
    boolean eventActive;
    int scrollStep;
    boolean dirty;
    boolean showEndingPanel;
    int animTimer;
    int rollValue;
    int trainChoice;
    int cursorRow;
    int heldIndex;
    boolean animRunning;
    boolean cameraLocked;
    int cursorOffset;
    boolean choosing;
    boolean rolling;
    boolean inHomeView;
    boolean finished;
    int moveStep;
    boolean aiming;
    int phase2;
    int actionKind;
    int dialogType;
    int[][] boardCells;
    String[][] advisorQuotes;
    int[] buildCosts;
    int[] minimapMarks;
    int[][] cameraTargets;
    int[] armyCounts;
    int[] cursorPositions;
    Hero[] carriedItems;
    int[][] coords;
    int mode;
    GameMap map;
    MapSprite[] buildingSprites;
    Region[][] cellGrid;
    Image digitImage1;
    Image digitImage;
    Image closeImage;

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

        // buildCosts holds one x,y pair per decor image, so it must have at least twice as many
        // entries as decorImages. An image is drawn only when its offset position lies between -30
        // and the screen size on both axes.
        for (int k = 0; k < decorImages.length; k++) {
            if (buildCosts[k * 2] - map.offsetX <= screenWidth && buildCosts[(k * 2) + 1] - map.offsetY <= screenHeight
                    && buildCosts[k * 2] - map.offsetX >= -30 && buildCosts[(k * 2) + 1] - map.offsetY >= -30)
                graphics.drawImage(decorImages[k], buildCosts[k * 2] - map.offsetX + 48, buildCosts[(k * 2) + 1] - map.offsetY + 48, 0);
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
            graphics.fillRoundRect(i * 13 + (i + 1) * 2, 22, 13, 13);
            graphics.drawImage(bubbleImages[0], (i * 13 + (i + 1) * 2) - mapLayout[stageIndex][i] * 13,  22, 0);
        }
        // The selected row gets a larger 16-pixel tab, and the strip is shifted by layout * 16.
        graphics.fillRoundRect(selectedRow * 16, 20, 16, 16);
        graphics.drawImage(bubbleImages[1], (selectedRow * 16) - mapLayout[stageIndex][selectedRow] * 16, 20, 0);
        graphics.fillRoundRect(0, 0, screenWidth, screenHeight);
        // blinking marker of the selected city on the minimap
        if (++frameCounter % 3 == 0) {
            graphics.setRGB(255, 255, 255);
            // minimapMarks holds four x,y pairs per layout, at index col * 2 + layout * 8. For
            // example, layout 1 and column 2 read entries 12 and 13.
            graphics.fillRect((screenWidth - smapImage.getWidth()) + minimapMarks[selectedCol * 2 + mapLayout[stageIndex][selectedRow] * 8], minimapMarks[selectedCol * 2 + 1 + mapLayout[stageIndex][selectedRow] * 8], 3, 3);
            graphics.fillRoundRect(0, 0, screenWidth, screenHeight);
        }
        // city tabs
        for (int y = 0; y < 128; y += 32) {
            graphics.fillRoundRect(armyCounts[y / 32] - 56, ((y + 42) + (y / 32 * 4)), 57, 32);
            graphics.drawImage(bubbleImages[2], armyCounts[y / 32] - 56, ((y + 42) + (y / 32 * 4)), 0);
            graphics.fillRoundRect(0, 0, screenWidth, screenHeight);
        }
        // The selected column's tab is drawn again so it sits above the others.
        graphics.fillRoundRect(armyCounts[selectedCol] - 56, ((selectedCol * 32) + 42 + (selectedCol * 4)), 57, 32);
        graphics.drawImage(bubbleImages[2], (armyCounts[selectedCol] - 56) - 57, ((selectedCol * 32) + 42 + (selectedCol * 4)), 0);
        graphics.fillRoundRect(0, 0, screenWidth, screenHeight);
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
                    graphics.drawString((new StringBuffer()).append("\u4eba  \u53e3\uff1a").append(cellGrid[currentRow][slot].budget).toString(), 10 + left, 72, 0);
                    graphics.drawString((new StringBuffer()).append("\u7cae  \u98df\uff1a").append(cellGrid[currentRow][slot].baseIncome).toString(), 10 + left, 96, 0);
                    graphics.drawString((new StringBuffer()).append("\u8d44  \u91d1\uff1a").append(cellGrid[currentRow][slot].funds).toString(), 10 + left, 120, 0);
                    graphics.drawString((new StringBuffer()).append("\u58eb\u5175\u6570\uff1a").append(cellGrid[currentRow][slot].spare).toString(),  10 + left, 144, 0);
                    graphics.drawString((new StringBuffer()).append("\u653b\u51fb\u5175\uff1a").append(cellGrid[currentRow][slot].capacity).toString(),  10 + left, 168, 0);
                    graphics.drawString((new StringBuffer()).append("\u5de5\u7a0b\u5175\uff1a").append(cellGrid[currentRow][slot].limit).toString(), 10 + left, 192, 0);
                    graphics.drawString((new StringBuffer()).append("\u6b66\u5c06\u6570\uff1a").append(cellGrid[currentRow][slot].heroCount).toString(), 10 + left, 216, 0);
                }
                // The HUD slide is skipped when the selected city has no hero in its first slot.
                if (cellGrid[selectedRow][selectedCol].heroes[0] != null)
                    drawHudSlide(graphics, 2, 0);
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
            if (!animRunning && !eventActive && !inHomeView) {
                if (currentRow == 0)
                    drawHudSlide(graphics, 0, 5);
                else
                    drawHudSlide(graphics, 3, 0);
            } else {
                drawHudSlide(graphics, 0, 4);
            }
        }
        if (phase2 > 0) {
            if (!aiming)
                drawAnimationFrames(graphics, actionKind, 20, 64);
            drawHudSlide(graphics, 0, 4);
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
            graphics.drawString(building.districtNames[building.type], 6, infoY + 4, 0);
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
                            graphics.drawString((new StringBuffer()).append("\u4eba\u53e3\uff1a").append(cellGrid[currentRow][slot].budget).toString(), screenWidth / 2, panelY + 40, 17);
                            graphics.drawString((new StringBuffer()).append("\u7cae\u98df\uff1a").append(cellGrid[currentRow][slot].baseIncome).toString(), screenWidth / 2, panelY + 60, 17);
                            if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset] != null) {
                                // The counter is shown only while spare is below income(1).
                                // Otherwise the capacity text replaces it.
                                if (cellGrid[currentRow][slot].spare < cellGrid[currentRow][slot].income(1)) {
                                    graphics.drawString("\u5f81\u5175\uff1a", panelX + 6, panelY + 80, 0);
                                    // The counter uses the alternate digits only when its value is
                                    // at most baseIncome / 10 * leadership / 100 and at most
                                    // budget / 10. For baseIncome 5000 and leadership 80, the
                                    // limit is 500 * 80 / 100 = 400.
                                    if (drawCounterDigits(graphics, digitImage1, panelX + 70, panelY + 80)
                                            <= cellGrid[currentRow][slot].baseIncome / 10 * cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].leadership / 100
                                            && drawCounterDigits(graphics, digitImage1, panelX + 70, panelY + 80)
                                            <= cellGrid[currentRow][slot].budget / 10)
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
                            // bar marks row trainChoice, 20 pixels per row.
                            if (cellGrid[currentRow][slot].spare < cellGrid[currentRow][slot].income(3)) {
                                graphics.setColor(0);
                                graphics.fillRect(panelX + 2, panelY + 60 + trainChoice * 20, 106, 18);
                                graphics.setRGB(255, 255, 255);
                                // Each offer is the smaller of the hero's value and the city's
                                // spare troops.
                                if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].troops < cellGrid[currentRow][slot].spare) {
                                    graphics.drawString((new StringBuffer()).append("\u8bad\u7ec3\u6218\u6597\u5175\uff1a")
                                            .append(cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].troops).toString(), panelX + 4, panelY + 60, 0);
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
                        drawNumberImage(graphics, digitImage1, getScore(), panelX + 90, panelY + 60);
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
            // The HUD slide is left out only when mode is 0, actionKind is -65 and dialogType is 1
            // all at once.
            if (mode != 0 || actionKind != -65 || dialogType != 1)
                drawHudSlide(graphics, 2, 0);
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
            drawEventPanel(graphics, (screenWidth - 168) / 2, (screenHeight - 140) / 2);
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
        // drawScreen runs last, so whatever it draws covers everything above.
        drawScreen(graphics);
    }
}
