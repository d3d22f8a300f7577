import java.io.IOException;
import java.util.Random;

import com.calrero.api.ui.Canvas;
import com.calrero.api.ui.Graphics;
import com.calrero.api.ui.Image;

public final class GameState extends Canvas implements Runnable {

    // ---- 游戏状态 ----
    byte screenState;              // 屏幕状态
    static boolean inputLocked;    // 弹窗/动画显示中

    // ---- 玩家/对手 ----
    Player2 player;       // 当前操作玩家
    Player2 enemyCommander;        // 对手

    static boolean moveBlocked;   // 移动锁定标志
    static boolean enemyTurn;       // 轮到对手行动?

    // ---- 游戏模式 ----
    static boolean moveLocked;      // 移动锁定
    boolean encounterOpen;
    boolean endTurnRequested; // 回合结束标志
    static boolean inBattle;        // 战斗中标志

    // ---- 地图/网格 ----
    GameMap map;
    Region[][] cellGrid;           // 地图单元 [地图#][单元ID]

    Image backgroundImage;
    Image cursorImage;

    /**
     * Indexed by tile flag - 9, so map flags 9 to 31 select entries 0 to 22. A null entry means
     * there is no fortress there.
     */
    static Building[] fortresses;         // 据点建筑

    // ---- 屏幕尺寸 ----
    static int D_W = 240;           // 宽度
    static int D_H = 320;           // 高度

    // ============================================================
    // ---- 游戏核心逻辑 ----
    // ============================================================

    // ---- 内存/系统 ----
    ResourceArchive hudBank;  // Sprite缓存
    Image frameImage;                 // 弹窗边框图块

    // ---- Sprites ----
    Image[] actionImages;

    // ---- 地图静态数据 ----
    static int[][] routeTable;   // 路线表：[2]=地图偏移, [3]=坐标
    static int[][] mapLayout;    // 地图布局（全局）

    Image[] menuImages;
    Image[] letterImages;

    // 当前关卡：地图#, 据点#
    static int stageIndex;
    static int currentRow;
    static int slot;
    static int cellRow;

    // 地图偏移（目标/保存值）
    static int mapTargetX;
    static int mapTargetY;
    static int heroX;
    static int heroY;

    int roll;           // 随机物品编号
    Random random;         // 随机数生成器

    // ---- 文本 ----
    String[] eventTexts;
    String[] marketTexts;

    // ---- 菜单 ----
    String[] actionTexts;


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
                    enemyCommander.statusTurns = 3;
                    turnPhase = 1;
                    introDone = false;
                    moveLocked = false;
                    // In Java, % keeps the sign of a negative nextInt(), so Math.abs keeps the
                    // event number between 0 and 5.
                    randomEvent = Math.abs(random.nextInt() % 6);
                }
                case 1 -> {
                    for (int i = 0; i < 4; i++) {
                        if (enemyCommander.generals[i] != null) {
                            // SP is raised by 4 but capped at 10: 5 becomes 9, and 7 becomes 10.
                            if (enemyCommander.generals[i].SP <= 6) {
                                enemyCommander.generals[i].SP += 4;
                            } else {
                                enemyCommander.generals[i].SP = 10;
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
                    player.funds = (player.funds + enemyCommander.funds) / 2;    // 双方金钱平均
                    enemyCommander.funds = player.funds;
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
                    player.effectFlag = 1;
                    enemyCommander.endTurn(map);
                }
            }
            // The event is cleared only after it has been applied, not while the popup is still
            // showing.
            player.eventStatus = 0;
        } else {
            // 绘制事件文本框
            inputLocked = true;
            drawTiledBorder(g_, D_W / 2 - 80, 90, 10, 2, frameImage, 0, 0);
            g_.drawString(eventTexts[player.eventId], D_W / 2, 96, 17);
        }
    }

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

    private void drawBattleReport(Graphics g) {
        g.setColor(0);
        g.drawString("友情提示：", D_W / 2, 2, 17);
        g.drawString("如果没有兵力将被", D_W / 2, 22, 17);
        g.drawString("扣掉大量金钱！", D_W / 2, 42, 17);


        // The animation clock advances only while no general is being selected. While it runs,
        // movement and input stay blocked.
        if (!generalSelected) {
            projectileStep++;
            moveBlocked = true;
            inputLocked = true;
        } else {
            g.drawString("请选择武将！", 6, D_H - 80, 0);
        }

        drawTiledBorder(g, 0, D_H / 2 - 48, D_W / 16, 6, frameImage, 0, 0);

        g.setRGB(255, 255, 255);

        int i = D_H / 2 - 48;

        // Timeline of projectileStep: 6 to 24 shows marketTexts[0], 26 to 44 shows marketTexts[1],
        // and 46 to 70 flies the arrows. At D_W = 240, the limit is 45 + 19 + (70 / 10) = 71.
        if (projectileStep > 5 && projectileStep < 25) {
            g.drawString(marketTexts[0], 6, i + 10, 0);
        } else {
            if (projectileStep > 25 && projectileStep < 45) {
                g.drawString(marketTexts[1], D_W - 100, i + 10, 0);
            } else {
                // projectileFrame grows by 10 per frame up to D_W / 2 - 50, which is 70 at the
                // default width. After that, arrowFrame cycles through 0, 1, 2.
                if (projectileStep > 45 && projectileStep < 45 + 19 + ((D_W / 2 - 50) / 10)) {
                    projectileFrame = projectileFrame + 10;
                    if (projectileFrame > D_W / 2 - 50) {
                        projectileFrame = D_W / 2 - 50;
                        arrowFrame++;
                        if (arrowFrame > 2) {
                            arrowFrame = 0;
                        }
                        g.fillRoundRect(D_W / 2 - 7, i + 50, 15, 11);
                        g.drawImage(actionImages[6], D_W / 2 - 7 - (arrowFrame * 15), i + 50, 0);
                        g.fillRoundRect(0, 0, D_W, D_H);
                    }

                    // 绘制攻击方武将名
                    g.drawString(player.generals[attackerIndex].profile.name, 6, i + 10, 0);
                    // 绘制防御方武将名
                    g.drawString(enemyCommander.generals[defenderIndex].profile.name, D_W - 80, i + 10, 0);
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
                        if (player.generals[attackerIndex].profile.skillResult(player.generals[attackerIndex], player, enemyCommander) == 2) {
                            g.drawString(new StringBuffer().append("损失兵力").append(player.generals[attackerIndex].profile.skillLoss(player.generals[attackerIndex])).toString(), D_W - 110, i + 10, 0);
                        }
                        if (player.generals[attackerIndex].profile.skillResult(player.generals[attackerIndex], player, enemyCommander) == 1) {
                            g.drawString(new StringBuffer().append("损失金钱").append(player.generals[attackerIndex].profile.skillLoss(player.generals[attackerIndex]) * 20).toString(), D_W - 110, i + 10, 0);
                        }
                        if (player.generals[attackerIndex].profile.skillResult(player.generals[attackerIndex], player, enemyCommander) == 0) {
                            g.drawString("体力不足", 6, i + 10, 0);
                        }
                    } else {
                        if (resultTimer > 25 && resultTimer < 45) {
                            // 显示防御方结果
                            if (enemyCommander.generals[defenderIndex].profile.skillResult(enemyCommander.generals[defenderIndex], enemyCommander, player) == 2) {
                                g.drawString(new StringBuffer().append("损失兵力 ").append(enemyCommander.generals[defenderIndex].profile.skillLoss(enemyCommander.generals[defenderIndex])).toString(), 6, i + 10, 0);
                            }
                            if (enemyCommander.generals[defenderIndex].profile.skillResult(enemyCommander.generals[defenderIndex], enemyCommander, player) == 1) {
                                g.drawString(new StringBuffer().append("损失金钱 ").append(enemyCommander.generals[defenderIndex].profile.skillLoss(enemyCommander.generals[defenderIndex]) * 20).toString(), 6, i + 10, 0);
                            }
                            if (enemyCommander.generals[defenderIndex].profile.skillResult(enemyCommander.generals[defenderIndex], enemyCommander, player) == 0) {
                                g.drawString("体力不足", D_W - 80, i + 10, 0);
                            }
                        } else {
                            if (resultTimer > 45) {
                                // 应用武将法术效果
                                if (player.generals[attackerIndex].profile.skillResult(player.generals[attackerIndex], player, enemyCommander) != 0) {
                                    // useSkill runs only when skillResult is not 0, so a side that
                                    // lacks stamina has no effect applied.
                                    player.generals[attackerIndex].profile.useSkill(player.generals[attackerIndex], player, enemyCommander);
                                }
                                if (enemyCommander.generals[defenderIndex].profile.skillResult(enemyCommander.generals[defenderIndex], enemyCommander, player) != 0) {
                                    enemyCommander.generals[defenderIndex].profile.useSkill(enemyCommander.generals[defenderIndex], enemyCommander, player);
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
        // first from D_W - 45.
        g.drawImage(actionImages[arrowFrame], projectileFrame, i + 30, 0);
        g.drawImage(actionImages[arrowFrame + 3], (D_W - 45) - projectileFrame, i + 30, 0);

    }

    private void drawDirectionPad(Graphics g) {
        moveBlocked = true;
        drawTiledBorder(g, D_W / 2 - 32, D_H / 2 - 32, 4, 4, frameImage, 0, 0);
        g.drawString("上", D_W / 2, (D_H / 2 - 32) + 6, 17);
        g.drawString("下", D_W / 2, (D_H / 2 - 32) + 46, 17);
        g.drawString("右", D_W / 2 + 20, (D_H / 2 - 32) + 26, 17);
        g.drawString("左", D_W / 2 - 20, (D_H / 2 - 32) + 26, 17);
    }

    private void loadImages(int mode) {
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

    // 物品/技能使用逻辑
    static boolean itemInUse;
    static boolean actionBusy;
    static boolean dropPending;
    static boolean actionPending;
    /**
     * Also the actionTexts index of the popup. The values 24, 26 and 29 mark the second pass of
     * the two-pass items.
     */
    static int actionStep;         // 动作阶段（提示文本编号）
    static int fixedDiceRoll;        // 固定骰子
    static boolean fixedDiceActive;
    boolean buildDisabled;
    boolean eventPending;
    static boolean armedFlag;      // 武装标志
    boolean introDone;
    static int turnPhase;             // 回合阶段
    int randomEvent;      // 随机事件类型
    /**
     * Shared by the event and item popups. Each one resets it to 0 when its 20-frame display ends.
     */
    static int frameCounter2;      // 弹窗计时
    int choice2;
    static boolean countdownActive;
    static int countdownTicks;
    byte nextState;
    // 道具栏选中位置
    int bagRow;
    /**
     * Read in steps of 25 when added to bagRow to pick a bag slot.
     */
    int bagOffset;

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
                        player.itemMove = true;
                        turnPhase = 2;
                    }
                    case 2 -> {
                        player.items[bagRow + (bagOffset / 25)].count--;
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        armedFlag = true;
                        dropPending = false;
                    }
                    case 3 -> {
                        // A guard item is consumed only while player.guard is 0.
                        if (player.guard == 0) {
                            player.items[bagRow + (bagOffset / 25)].count--;
                            if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                                player.items[bagRow + (bagOffset / 25)] = null;
                            }
                        }
                        dropPending = false;
                        actionBusy = false;
                    }
                    case 4 -> {
                        // Setting a fixed roll of 1 does not consume the item.
                        fixedDiceActive = true;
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
                            // 24 branch.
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
                            enemyCommander.posX = routeTable[3][((mapLayout[stageIndex][currentRow] * 4) + slot) * 2 + 0];
                            enemyCommander.posY = routeTable[3][((mapLayout[stageIndex][currentRow] * 4) + slot) * 2 + 1];
                            // The tile is (pos + offset) / 16, using the viewport set on the first
                            // pass, which is not yet restored here. The first non-zero neighbour
                            // is tried in the order down, up, right, left, and that sets the
                            // opponent's facing and moveDir. If no neighbour is open, the previous
                            // facing is kept.
                            if (map.flags[(enemyCommander.posY + map.offsetY) / 16 + 1][(enemyCommander.posX + map.offsetX) / 16] != 0) {
                                enemyCommander.facing = 1;
                                enemyCommander.moveDir = 2;
                            } else if (map.flags[(enemyCommander.posY + map.offsetY) / 16 - 1][(enemyCommander.posX + map.offsetX) / 16] != 0) {
                                enemyCommander.facing = 0;
                                enemyCommander.moveDir = 1;
                            } else if (map.flags[(enemyCommander.posY + map.offsetY) / 16][(enemyCommander.posX + map.offsetX) / 16 + 1] != 0) {
                                enemyCommander.facing = 3;
                                enemyCommander.moveDir = 4;
                            } else if (map.flags[(enemyCommander.posY + map.offsetY) / 16][(enemyCommander.posX + map.offsetX) / 16 - 1] != 0) {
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
                            enemyCommander.moveState = 3;
                            player.wantsExit = false;
                            player.endTurn(map);
                            return;
                        }
                    }

                    case 7 -> {
                        // Only an existing fortress with owner 0 on the player's tile is removed,
                        // paying 300. The item is consumed even if there is no such fortress.
                        if ((map.flags[player.tileRow][player.tileCol] >= 9) && (map.flags[player.tileRow][player.tileCol] <= 31) && (fortresses[map.flags[player.tileRow][player.tileCol] - 9] != null) && (fortresses[map.flags[player.tileRow][player.tileCol] - 9].owner == 0)) {
                            fortresses[map.flags[player.tileRow][player.tileCol] - 9] = null;
                            player.funds += 300;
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
                            if (player.generals[i] != null) {
                                // The merge loop covers the four general slots, 0 to 3, and skips
                                // empty ones.
                                cellGrid[0][cellRow].addHero(player.generals[i]);
                            }
                        }

                        player.reserve = 0;

                        // The player's generals go back to cellGrid[0][cellRow], and the
                        // opponent's funds, limit, capacity and generals merge into
                        // cellGrid[currentRow][slot]. Both commanders are then nulled, so the item
                        // must be consumed and every player access finished before this line.
                        // Nothing after the switch touches either commander.
                        player = null;
                        cellGrid[currentRow][slot].funds += enemyCommander.funds;
                        cellGrid[currentRow][slot].limit += enemyCommander.limit;
                        cellGrid[currentRow][slot].capacity += enemyCommander.capacity;
                        for (int i = 0; i < 4; i++) {
                            if (enemyCommander.generals[i] != null) {
                                cellGrid[currentRow][slot].addHero(enemyCommander.generals[i]);
                            }
                        }
                        enemyCommander.reserve = 0;
                        enemyCommander = null;
                        encounterOpen = false;
                        inBattle = false;
                        inputLocked = false;
                        nextState = 20;

                        screenState = 40;
                        dropPending = false;
                    }
                    case 9 -> {
                        player.items[bagRow + (bagOffset / 25)].count--;    //效果扣物品
                        if (player.items[bagRow + (bagOffset / 25)].count <= 0) {
                            player.items[bagRow + (bagOffset / 25)] = null;
                        }
                        for (int i = 0; i < 4; i++) {
                            if (player.generals[i] != null) {
                                if (player.generals[i].SP <= 6) {
                                    player.generals[i].SP += 4;
                                } else {
                                    player.generals[i].SP = 10;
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
                        player.itemMove = true;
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
                            enemyCommander.posX = routeTable[3][((mapLayout[stageIndex][currentRow] * 4) + slot) * 2 + 0];
                            enemyCommander.posY = routeTable[3][((mapLayout[stageIndex][currentRow] * 4) + slot) * 2 + 1];
                            if (map.flags[(enemyCommander.posY + map.offsetY) / 16 + 1][(enemyCommander.posX + map.offsetX) / 16] != 0) {
                                enemyCommander.facing = 1;
                                enemyCommander.moveDir = 2;
                            } else if (map.flags[(enemyCommander.posY + map.offsetY) / 16 - 1][(enemyCommander.posX + map.offsetX) / 16] != 0) {
                                enemyCommander.facing = 0;
                                enemyCommander.moveDir = 1;
                            } else if (map.flags[(enemyCommander.posY + map.offsetY) / 16][(enemyCommander.posX + map.offsetX) / 16 + 1] != 0) {
                                enemyCommander.facing = 3;
                                enemyCommander.moveDir = 4;
                            } else if (map.flags[(enemyCommander.posY + map.offsetY) / 16][(enemyCommander.posX + map.offsetX) / 16 - 1] != 0) {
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
                            enemyCommander.moveState = 3;
                            player.wantsExit = false;
                            player.endTurn(map);
                            return;
                        }
                    }
                }
                // Types with no branch here, such as 15 and 16, only reach this reset. The
                // two-pass types return before it until their second pass.
                itemInUse = false;
            }
        } else {
            // Until the 20 frames are up, actionTexts[actionStep] is shown in the same box and
            // position as the event popup.
            inputLocked = true;
            drawTiledBorder(g, D_W / 2 - 80, 90, 10, 2, frameImage, 0, 0);
            g.drawString(actionTexts[actionStep], D_W / 2, 96, 17);
        }
    }
}
