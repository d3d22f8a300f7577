import java.util.Random;
import com.calrero.api.ui.Canvas;
import com.calrero.api.ui.Graphics;
import com.calrero.api.ui.Image;

public final class GameState extends Canvas implements Runnable
{
    static int month = 3;
    static int day = 12;

    byte screenState;

    Image[] iconImages;

    byte menuChoice = 0;

    int menuSelection2;

    int choice2;

    static int stageIndex;

    Player2 player;

    Player2 enemyCommander;

    int menuMode;

    Image digitImage;
    Image iconImage;

    int cursorRow2;
    static int screenWidth = 240;
    static int screenHeight = 320;

    static int slot;
    static int fixedDiceRoll;

    int slideX;

    static boolean actionBusy;

    static int[][] mapLayout;

    int cursorFrame;

    Image buildMenuImage;

    ResourceArchive iconBank;

    Image[] introImages2;
    Image frameImage;

    int[][] stol;
    int[] itemValues;
    String[] lText;
    String[] shopItem$Name;
    int[][] shopItem$Cost;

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

    Image[] cardImages;
    boolean extendedSave;
    int animStep;
    int animFrame3;
    int introStep;
    int displayDice;
    boolean introDone;
    private boolean repaintRequested;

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


    private void drawItemMenu(Graphics g)
    {
        drawTiledBorder(g, screenWidth / 2 - 64, 50, 8, 11, this.buildMenuImage, 0, 0);

        g.setRGB(0, 255, 255);
        // Six rows 22 px apart, starting at y 66. The name and cost arrays need six entries, and
        // menuSelection2 must be 0..5.
        for (int i = 0; i < 6; i++) {
            g.drawString(shopItem$Name[i], screenWidth / 2 - 64 + 8, i * 22 + 66, 0);

            g.drawString("钱:" + shopItem$Cost[0][i], screenWidth / 2 - 64 + 70, i * 22 + 66, 0);
        }

        g.setRGB(255, 0, 0);
        g.drawString(shopItem$Name[menuSelection2], screenWidth / 2 - 64 + 8, menuSelection2 * 22 + 66, 0);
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
        g.fillRoundRect(21, 3, 11, 12);
        g.drawImage(this.iconImage, -12, 3, 0);
        drawNumberImage(g, this.digitImage, day, 38, 4);
        g.fillRoundRect(44, 3, 11, 12);
        g.drawImage(this.iconImage, 0, 3, 0);

        g.fillRoundRect(0, 0, screenWidth, screenHeight);
        g.setRGB(51, 0, 0);
        g.fillRect(screenWidth - 64, 0, 64, 32);
        g.setRGB(255, 255, 153);
        g.fillRect(screenWidth - 63, 1, 62, 30);
        g.setRGB(255, 204, 0);
        g.fillRect(screenWidth - 62, 2, 60, 28);
        g.fillRoundRect(screenWidth - 14, 4, 11, 11);

        g.drawImage(this.iconImages[3], screenWidth - 14, 4, 0);
        g.fillRoundRect(screenWidth - 14, 18, 11, 11);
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

        g.fillRoundRect(0, 0, screenWidth, screenHeight);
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
    private boolean hasUnitOfType(int type)
    {
        boolean found = false;

        if ((cellGrid[0][slot] == null) || (type != 2)) return found;

        for (int j = 0; j < 12; j++) {
            if ((cellGrid[0][slot].buildings[j] != null) && (cellGrid[0][slot].buildings[j].type == type))
                return true;
        }
        return found;
    }

    static int diceValue;
    private void drawDiceRoll(Graphics g)
    {
        boardActive = true;
        g.drawImage(introImages2[0], 48, 73, 0);
        if (!introDone) {
            switch (introStep) {
            case 0:
                g.fillRoundRect(114, 83, 11, 22);
                g.drawImage(introImages2[1], 114, 56, 0);
                break;
            case 1:
                g.fillRoundRect(113, 91, 11, 18);
                g.drawImage(introImages2[1], 113, 82, 0);
                break;
            case 2:
                g.fillRoundRect(112, 105, 11, 9);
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
            g.fillRoundRect(114, 83, 11, 22);
            g.drawImage(introImages2[1], 114, 56, 0);
        }

        // displayDice is the face after diceValue, with 6 mapped to 0, because the strip is 17 px
        // per face from offset 0. For example, diceValue 3 draws the current face at −34 and the
        // next face, 4, at −51.
        displayDice = diceValue;
        if (diceValue > 5) displayDice = 0;
        g.fillRoundRect(77, 88, 23, 30);
        g.drawImage(this.introImages2[2], 77, animStep * 10 + 58, 0);
        g.drawImage(this.introImages2[2], 77, animStep * 10 + 88, 0);
        if (animStep == 2) {
            g.fillRoundRect(80, animStep * 10 + 68, 17, 16);
            g.drawImage(this.introImages2[3], 80 - displayDice * 17, animStep * 10 + 64, 0);
        }

        if (animStep == 3) {
            g.fillRoundRect(80, animStep * 10 + 64, 17, 16);
            g.drawImage(this.introImages2[3], 80 - displayDice * 17, animStep * 10 + 64, 0);
        }

        if (animStep == 0) {
            g.fillRoundRect(80, animStep * 10 + 94, 17, 16);
            g.drawImage(this.introImages2[3], 80 - (diceValue - 1) * 17, animStep * 10 + 94, 0);
        }

        if (animStep == 1) {
            g.fillRoundRect(80, animStep * 10 + 90, 17, 16);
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
        g.fillRoundRect(0, 0, screenWidth, screenHeight);
    }

    static int titleIndex;

    Random random;

    static int currentRow;

    static boolean enemyTurn;

    Region[][] cellGrid;

    static int turnPhase;

    static boolean boardActive;
    static int[] bounceOffsets;

    private boolean inputReady;
    private int touchX;
    private int touchY;
    private int pendingKey;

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
                    if (isTouchInside(0, 110, screenWidth >> 1, 100)) {
                        pendingKey = -3;
                    }
                    else if (isTouchInside(screenWidth >> 1, 110, screenWidth >> 1, 100)) {
                        pendingKey = -4;
                    }
                    break;
                }
                // The bottom corner areas override every screen's mapping. pendingKey is not
                // cleared, so a touch outside every region resends the last code.
                if (isTouchInside(0, screenHeight - 60, 60, 60))
                    pendingKey = -6;
                else if (isTouchInside(screenWidth - 60, screenHeight - 60, 60, 60))
                    pendingKey = -7;
                pendingKey = pendingKey;
                System.out.println("触摸传入键值" + pendingKey);
                handleKey(pendingKey);
            }
        }
    }
}
