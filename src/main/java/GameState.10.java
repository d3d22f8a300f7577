import java.util.Random;

import com.calrero.api.io.RequestException;
import com.calrero.api.ui.KeyCanvas;
import com.calrero.api.ui.Picture;

/**
 * This canvas turns key, pointer and repaint callbacks into changes to game state. screenState
 * picks which screen a key is meant for, and a move between screens goes through state 20, which
 * keys ignore, with the destination held in nextState. Static fields are shared by every instance.
 */
public final class GameState extends KeyCanvas implements Runnable {
    /**
     * While this is set, onKeyPressed ignores every key. Several actions below set it.
     */
    static boolean animating;
    static boolean moveBlocked;
    static boolean exitPending;
    static boolean isSecondTheme;
    static boolean enemyTurn;
    static int stageIndex;
    static int slot;
    static int cellRow;
    static boolean dialogOpen;
    static int errorCode;
    static boolean interactPending;
    static boolean interactRequested;
    static int bonusStage;
    static int fixedDiceRoll;
    static boolean armedFlag;
    static boolean autoRun;
    static int costOffset;
    static int turnPhase;
    static boolean dropPending;
    static boolean generalSelected;
    static int attackerIndex;
    static boolean actionBusy;
    static int baseOffset;
    static boolean bagOpen;
    static Building[] fortresses;
    static int currentRow;
    /**
     * Half of this, 160, becomes centerY when item 0 of the in-game menu returns to row 0.
     */
    static int screenHeight = 320;
    static int[][] mapLayout;
    static int[] bounceOffsets;
    int roll;
    boolean rewardGranted;
    int rollTier;
    boolean bagReady;
    boolean fromShop;
    Player player;
    Player enemyCommander;
    int infoX;
    int menuMode;
    int listScroll;
    int introFrame;
    boolean extendedSave;
    boolean pendingUse;
    boolean endTurnRequested;
    Picture[] cardSlots;
    int menuIndex;
    int animFrame;
    boolean gameStarted;
    boolean phaseReady;
    int phase;
    int phaseReset;
    int phaseCounter;
    boolean pendingSave;
    byte nextState;
    int offsetX;
    int toggleValue;
    int offsetY;
    boolean sliderActive;
    boolean confirmArmed;
    int encounterCount;
    int homeRow;
    int homeCol;
    boolean eventActive;
    boolean dirty;
    int rollValue;
    int modeFlag;
    int cursorRow;
    int heldIndex;
    boolean animRunning;
    boolean scrollActive;
    boolean attackSelect;
    boolean cancelPending;
    int cancelChoice;
    int menuSelection;
    int dragX;
    int dragY;
    boolean cameraLocked;
    int cursorPos;
    int defenderIndex;
    int cursorOffset;
    int activeCount;
    boolean choosing;
    boolean rolling;
    boolean inHomeView;
    boolean finished;
    int moveStep;
    boolean aiming;
    int phase2;
    int rightShift;
    int actionKind;
    int dialogType;
    boolean hadInput;
    boolean introDone;
    int rewardTally;
    private boolean repaintRequested;
    byte menuChoice;
    int choice2;
    int menuSelection2;
    int cursorRow2;
    int bagRow;
    int bagOffset;
    int bagTimer;
    boolean bagOpened;
    Picture[] itemImages;
    /**
     * Kept within 0..5 by left and right on screens 80 and 85.
     */
    int hintCount = 2;
    int[][] regionLocks;
    int[][] buildingSlots;
    String[][] helpText;
    int eventCount;
    int[] itemValues;
    int centerY;
    int[] digitValues;
    int[][] bonusTable;
    int[][] cameraTargets;
    int[] armyCounts;
    int[] actionCounts;
    Hero[] carriedItems;
    int[][] coords;
    int animFrame2;
    int mode;
    private boolean inputReady;
    private int touchX;
    private int touchY;
    private int pendingKey;
    smrMIDlet midlet;
    GameMap map;
    Random random;
    Region[][] cellGrid;
    byte screenState;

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
                                loadImages(menuMode);
                                menuIndex = 0;
                            }
                            break;
                        case 30:
                            if (!gameStarted) {
                                if (scrollActive) {
                                    scrollActive = false;
                                    listScroll = 0;
                                }
                                if (!extendedSave) {
                                    if (cancelPending) {
                                        cancelPending = false;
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
                                    if (animRunning) {
                                        animRunning = false;
                                        break;
                                    }
                                    // -7 opens the in-game menu only from the idle map view on row
                                    // 0. A second -7 closes it through the check above.
                                    if (!animRunning && phase2 == 0 && !eventActive && !choosing && currentRow == 0) {
                                        animRunning = true;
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
                                // bonusStage 4 and interactRequested set. It also closes the
                                // bagOpened bag along with its pending drop.
                                if (bagOpen) {
                                    moveBlocked = false;
                                    bagOpen = false;
                                    interactRequested = true;
                                    bonusStage = 4;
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
                                animRunning = true;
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
                            // With hintCount 0 the scene is closed instead of opened. Otherwise
                            // openScene gets hintCount * 20, so 40 for the default 2 and at most
                            // 100. Screen 80 returns to 10 and 85 returns to 30.
                            if (hintCount != 0) {
                                openScene(true, infoX, hintCount * 20);
                            } else {
                                close();
                            }
                            screenState = 10;
                            break;
                        case 85:
                            if (hintCount != 0) {
                                openScene(true, infoX, hintCount * 20);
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
                                    if (cancelPending) {
                                        cancelPending = false;
                                        attackSelect = false;
                                        screenState = 20;
                                        nextState = 30;
                                        extendedSave = true;
                                        map.offsetX = 0;
                                        map.offsetY = 0;
                                    }
                                    // If any hero of the row-0 cell is chosen, this press arms
                                    // cancelPending and leaves the whole key switch through the
                                    // label, so the rest of this branch does not run. The next -6
                                    // press commits the attack through the block above.
                                    if (choosing && attackSelect) {
                                        for (int i = 0; i < cellGrid[0][cellRow].heroes.length; i++) {
                                            if (cellGrid[0][cellRow].heroes[i] != null && cellGrid[0][cellRow].heroes[i].alive) {
                                                cancelPending = true;
                                                choosing = false;
                                                break keys;
                                            }
                                        }
                                    }
                                    if (currentRow != 0 && !choosing && !attackSelect) {
                                        // A nonzero regionLocks entry blocks the attack with
                                        // errorCode 6.
                                        if (regionLocks[currentRow][slot] == 0) {
                                            // Slot 0 also needs canAttackCapital(). This check
                                            // comes before the resource check, so errorCode 7 wins
                                            // over 4.
                                            if (slot == 0 && !canAttackCapital()) {
                                                dialogOpen = true;
                                                errorCode = 7;
                                                break;
                                            }
                                            // All three thresholds are strict: funds above 5000
                                            // and scholars and troops above 30, read from the
                                            // selected row-0 cell.
                                            if (cellGrid[0][cellRow].funds > 5000 && cellGrid[0][cellRow].scholars > 30
                                                    && cellGrid[0][cellRow].troops > 30) {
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
                                                    // digitTotal() no more than population / 10. If
                                                    // either check fails, rolling stays set and no value
                                                    // changes.
                                                    if (cellGrid[currentRow][slot].recruits < cellGrid[currentRow][slot].capacity(1)
                                                            && digitTotal() <= cellGrid[currentRow][slot].population / 10) {
                                                        rolling = false;
                                                        // The amount is baseIncome / 10 * charisma / 100 in
                                                        // integer steps from left to right. For example,
                                                        // baseIncome 2345 and charisma 80 give 234 * 80 /
                                                        // 100 = 187. Population and recruits change by the
                                                        // same amount because neither of them feeds the
                                                        // expression.
                                                        cellGrid[currentRow][slot].population -= cellGrid[currentRow][slot].baseIncome / 10
                                                                * cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].charisma / 100;
                                                        cellGrid[currentRow][slot].recruits += cellGrid[currentRow][slot].baseIncome / 10
                                                                * cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].charisma / 100;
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
                                                            if (roll < 50) {
                                                                rewardGranted = true;
                                                                addToSlot(0, 0);
                                                            } else {
                                                                rewardGranted = false;
                                                                cellGrid[currentRow][slot].funds -= 1500;
                                                                rolling = false;
                                                                dirty = true;
                                                                animating = true;
                                                                cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag = true;
                                                                cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].spare = 3;
                                                            }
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
                                                if (cellGrid[currentRow][slot].recruits < cellGrid[currentRow][slot].capacity(3)) {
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
                                                        if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].strength < cellGrid[currentRow][slot].recruits) {
                                                            cellGrid[currentRow][slot].recruits -= cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].strength;
                                                            cellGrid[currentRow][slot].troops += cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].strength;
                                                        } else {
                                                            cellGrid[currentRow][slot].troops += cellGrid[currentRow][slot].recruits;
                                                            cellGrid[currentRow][slot].recruits -= cellGrid[currentRow][slot].recruits;
                                                        }
                                                    } else if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].wisdom < cellGrid[currentRow][slot].recruits) {
                                                        cellGrid[currentRow][slot].recruits -= cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].wisdom;
                                                        cellGrid[currentRow][slot].scholars += cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].wisdom;
                                                    } else {
                                                        cellGrid[currentRow][slot].scholars += cellGrid[currentRow][slot].recruits;
                                                        cellGrid[currentRow][slot].recruits -= cellGrid[currentRow][slot].recruits;
                                                    }
                                                    cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag = true;
                                                    cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].spare = 2;
                                                }
                                                break;
                                            case 2:
                                                // The entered amount moves from baseIncome to funds.
                                                // Amounts above baseIncome are refused and leave
                                                // rolling set.
                                                if (digitTotal() <= cellGrid[currentRow][slot].baseIncome) {
                                                    rolling = false;
                                                    cellGrid[currentRow][slot].baseIncome -= digitTotal();
                                                    cellGrid[currentRow][slot].funds += digitTotal();
                                                    // The bonus capacity(2) * wisdom / 100 is skipped
                                                    // only when wisdom and rollValue are both 50 or
                                                    // less. rollValue is drawn when this dialog starts
                                                    // rolling in mode 28. For example, capacity 400 and
                                                    // wisdom 60 add 240.
                                                    if (cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].wisdom <= 50 && rollValue <= 50) {
                                                        cellGrid[currentRow][slot].funds += 0;
                                                    } else {
                                                        cellGrid[currentRow][slot].funds += cellGrid[currentRow][slot].capacity(2)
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
                                    // home view holding the chosen heroes.
                                    if (choosing && dialogType == 3 && activeCount > 0) {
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
                                        fromShop = false;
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
                                        fromShop = true;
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
                                    midlet.exitGame();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            if (!gameStarted) {
                                if (animRunning) {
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
                                            animRunning = false;
                                            break;
                                        case 1:
                                            scrollActive = true;
                                            break;
                                        case 2:
                                            screenState = 85;
                                            break;
                                        case 3:
                                            // bagReady, set here, is what menu entry 1 and item 4
                                            // check.
                                            bagReady = true;
                                            resetCounters();
                                            dialogOpen = true;
                                            errorCode = 5;
                                            pendingSave = false;
                                            break;
                                        case 4:
                                            if (bagReady) {
                                                screenState = 20;
                                                nextState = 30;
                                                fromShop = true;
                                            }
                                            animRunning = false;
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
                                                // buildingSlots.length / 2 entries before
                                                // saveState().
                                                player.canMove = true;
                                                enemyCommander = null;
                                                player = null;
                                                fortresses = null;
                                                fortresses = new Building[buildingSlots.length / 2];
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
                                    if (attackSelect && !cancelPending) {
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
                                                if (choosing && !rolling && !cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag) {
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
                                                if (choosing && !cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag) {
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
                                                if (finished && !cellGrid[currentRow][slot].heroes[cursorRow + cursorOffset].flag) {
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
                                            } else if (!hasUnitOfType(dialogType)) {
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
                                    handleTileEvent();
                                    break;
                                }
                                if (bagOpen) {
                                    buyItem(player.markers, bagRow + baseOffset + bagOffset / 25, 0);
                                }
                                if (endTurnRequested) {
                                    // Tile flags from 9 up name fortress slots, so flag 9 is
                                    // fortresses[0]. The coordinates are columns (flag - 9) * 2
                                    // and (flag - 9) * 2 + 1 of buildingSlots row
                                    // mapLayout[stageIndex][currentRow] * 4 + slot. For example,
                                    // flag 11 on layout 2, slot 1 reads row 9, columns 4 and 5.
                                    fortresses[map.flags[player.tileRow][player.tileCol] - 9] = null;
                                    buildOrUpgradeTower(fortresses, itemImages[menuSelection2], menuSelection2,
                                            buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[player.tileRow][player.tileCol] - 9) * 2],
                                            buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[player.tileRow][player.tileCol] - 9) * 2 + 1],
                                            map.flags[player.tileRow][player.tileCol] - 9, 0, player);
                                    menuSelection2 = 0;
                                    endTurnRequested = false;
                                    dropPending = false;
                                    // bagOffset moves in steps of 25 between 0 and 75, so
                                    // bagOffset / 25 adds 0..3 to bagRow. One marker is used per
                                    // placement, and the entry is nulled once its count reaches 0.
                                    player.markers[bagRow + bagOffset / 25].count--;
                                    if (player.markers[bagRow + bagOffset / 25].count <= 0) {
                                        player.markers[bagRow + bagOffset / 25] = null;
                                    }
                                }
                                if (pendingUse) {
                                    buildOrUpgradeTower(fortresses, itemImages[menuSelection2], menuSelection2,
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
                                    buildOrUpgradeTower(fortresses, itemImages[menuSelection2], menuSelection2,
                                            buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[player.tileRow][player.tileCol] - 9) * 2],
                                            buildingSlots[mapLayout[stageIndex][currentRow] * 4 + slot][(map.flags[player.tileRow][player.tileCol] - 9) * 2 + 1],
                                            map.flags[player.tileRow][player.tileCol] - 9, 0, player);
                                    break;
                                }
                                // choice2 1 switches world. actionBusy keeps the action menu below
                                // from running.
                                if (player.wantsExit && choice2 == 1) {
                                    player.wantsExit = false;
                                    choice2 = 0;
                                    actionBusy = true;
                                    player.switchWorld(map);
                                    break;
                                }
                                // The action menu uses cursorRow2 0..2. Entry 0 starts a turn only
                                // when it is not the enemy's turn and costOffset is 0. Entry 1
                                // opens the bag at its top with a drop pending. Entry 2 opens the
                                // in-game menu at its first item.
                                if (!actionBusy) {
                                    switch (cursorRow2) {
                                        case 0:
                                            if (!enemyTurn && costOffset == 0) {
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
                                            animRunning = true;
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
                                resetCounters();
                                break;
                            }
                            // actionKind is set to -65 in phase 34 before the phaseReady check, so
                            // it changes whether or not the phase advances.
                            if (phase == 34) {
                                actionKind = -65;
                            }
                            // Phases outside the set advance on fire only after phaseReady is set.
                            // The advance clears phaseReady and phaseCounter for the next phase.
                            // An early press moves to 65 with the phase saved.
                            if (phaseReady) {
                                phase++;
                                phaseReady = false;
                                phaseCounter = 0;
                                break;
                            }
                            phaseReset = phase;
                            phase = 65;
                            break;
                        case 110:
                            sliderActive = true;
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
                                if (!animRunning) {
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
                                        if (!eventActive && !rolling && !choosing && !cancelPending) {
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
                            // hintCount stays within 0..5.
                            hintCount++;
                            if (hintCount > 5) {
                                hintCount = 5;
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
                                if (!animRunning) {
                                    if (!extendedSave) {
                                        if (aiming && mode == 28 && actionKind == -10) {
                                            moveStep--;
                                            if (moveStep < 0) {
                                                moveStep = 0;
                                            }
                                        }
                                        if (!eventActive && !rolling && !choosing && !cancelPending) {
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
                            hintCount--;
                            if (hintCount < 0) {
                                hintCount = 0;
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
                            int totalHeight = helpText[extendedSave ? 1 : 0].length * 20;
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
                                if (scrollActive) {
                                    listScroll += 16;
                                }
                                if (!animRunning) {
                                    if (!extendedSave) {
                                        if (cancelPending) {
                                            cancelChoice++;
                                            if (cancelChoice > 2) {
                                                cancelChoice = 2;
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
                                        // heroes.length - 1. Up scrolls back in every slot.
                                        if (choosing && !rolling) {
                                            cursorRow++;
                                            if (cursorRow > 5) {
                                                cursorRow = 5;
                                                if (slot == 0) {
                                                    cursorOffset++;
                                                    if (cursorOffset > cellGrid[currentRow][slot].heroes.length - 1) {
                                                        cursorOffset = cellGrid[currentRow][slot].heroes.length - 1;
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
                                        if (!eventActive && !rolling && !choosing && !cancelPending) {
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
                                if (!scrollActive) {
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
                                if (scrollActive) {
                                    listScroll -= 16;
                                }
                                if (!animRunning) {
                                    if (!extendedSave) {
                                        if (cancelPending) {
                                            cancelChoice--;
                                            if (cancelChoice < 0) {
                                                cancelChoice = 0;
                                            }
                                        }
                                        if (!eventActive && !choosing && !rolling && !cancelPending) {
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
                                if (!scrollActive) {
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
}
