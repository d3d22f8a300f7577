import java.util.Random;

import com.calrero.api.ui.Canvas;
import com.calrero.api.ui.Graphics;
import com.calrero.api.ui.Image;

public final class GameState extends Canvas implements Runnable
{
  static boolean animating;
  static int stageIndex;
  static int slot;
  static boolean dialogOpen;
  static int currentRow;
  static int screenWidth = 240;
  static int screenHeight = 320;
  static int year = 8;
  static int month = 3;
  static int day = 12;
  static int[][] mapLayout;
  int roll;
  int option;
  int phaseTicks;
  int choice;
  Image panelImage;
  Image[] buildingImages;
  boolean eventLocked;
  boolean eventActive;
  boolean endOfTurn;
  int baseYield;
  int baseUpkeep;
  int baseCoins;
  int turnIndex;
  boolean finished;
  String[][] battleQuotesA;
  String[][] choiceLabels;
  int centerY;
  int[] cityLevels;
  int[][] buildSchedule;
  int[][] buildCount;
  int[][] buildPositions;
  Random random;
  Region[][] regions;
  Image digitImage;
  Image iconImage;

  /**
   * Draws the date header, then advances the turn-end event sequence by one frame per call.
   * currentRow 0 shows harvests, row 1 runs an event for regions[1], and row 2 runs one for
   * regions[2] and closes the turn.
   */
  private void drawScreen(final Graphics g) {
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
    if (this.eventActive) {
      this.eventLocked = true;
      GameState.animating = true;
      if (GameState.currentRow == 0) {
        // centerY drops twice per frame, at the label and at the number. From 160 on a 320-high
        // screen the text rises for about ten frames before the next region.
        if (this.centerY > GameState.screenHeight / 2 - 20) {
          g.setColor(0);
          g.drawString("\u6536\u83b7\u7cae\u98df\uff1a", GameState.screenWidth / 2 - 35, this.centerY-- - 24, 0);
          drawNumberImage(g, this.digitImage, this.regions[0][GameState.slot].harvest(0), GameState.screenWidth / 2, this.centerY--);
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
          this.regions[0][GameState.slot].harvestOffset = 0;
          this.regions[0][GameState.slot].eventFlag = false;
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
            if (this.regions[1][this.choice] != null) {
              g.drawString(this.regions[1][this.choice].name, (GameState.screenWidth - 224) / 2, 106, 0);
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
              g.drawString(new StringBuffer().append("\u7cae\u98df\u51cf\u5c11").append(this.regions[1][this.choice].baseIncome / 9 + this.roll).toString(), GameState.screenWidth / 2, 112, 0x11);
              g.drawString(new StringBuffer().append("\u91d1\u94b1\u51cf\u5c11").append(this.regions[1][this.choice].funds / 9 + this.roll).toString(), GameState.screenWidth / 2, 132, 0x11);
            }
            else {
              g.drawString(new StringBuffer().append("\u7cae\u98df\u51cf\u5c11").append(this.regions[1][this.choice].baseIncome / (this.choice * 3) + this.roll).toString(), GameState.screenWidth / 2, 112, 0x11);
              g.drawString(new StringBuffer().append("\u91d1\u94b1\u51cf\u5c11").append(this.regions[1][this.choice].funds / (this.choice * 3) + this.roll).toString(), GameState.screenWidth / 2, 132, 0x11);
            }
          }
          else {
            if (this.choice == 0) {
              // Uses the same formula as the text shown during frames 25..49. Change both together
              // so the shown and applied losses match.
              this.regions[1][this.choice].baseIncome -= this.regions[1][this.choice].baseIncome / 9 + this.roll;
              this.regions[1][this.choice].funds -= this.regions[1][this.choice].funds / 9 + this.roll;
            }
            else {
              this.regions[1][this.choice].baseIncome -= this.regions[1][this.choice].baseIncome / (this.choice * 3) + this.roll;
              this.regions[1][this.choice].funds -= this.regions[1][this.choice].funds / (this.choice * 3) + this.roll;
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
            g.drawString(this.regions[2][this.choice].name, (GameState.screenWidth - 224) / 2 + 4, 106, 0);
            GameState.slot = this.choice;
            g.setColor(0);
            if (this.phaseTicks < 25) {
              for (int j = 0; j < 3; ++j) {
                g.drawString(this.choiceLabels[this.choice][j], (GameState.screenWidth - 224) / 2 + 60, j * 20 + 56 + 50, 0);
              }
            }
            else if (this.choice == 0) {
              g.drawString(new StringBuffer().append("\u7cae\u98df\u51cf\u5c11").append(this.regions[2][this.choice].baseIncome / 9 + this.roll).toString(), GameState.screenWidth / 2, 112, 0x11);
              g.drawString(new StringBuffer().append("\u91d1\u94b1\u51cf\u5c11").append(this.regions[2][this.choice].funds / 9 + this.roll).toString(), GameState.screenWidth / 2, 132, 0x11);
            }
            else {
              g.drawString(new StringBuffer().append("\u7cae\u98df\u51cf\u5c11").append(this.regions[2][this.choice].baseIncome / (this.choice * 3) + this.roll).toString(), GameState.screenWidth / 2, 112, 0x11);
              g.drawString(new StringBuffer().append("\u91d1\u94b1\u51cf\u5c11").append(this.regions[2][this.choice].funds / (this.choice * 3) + this.roll).toString(), GameState.screenWidth / 2, 132, 0x11);
            }
          }
          else {
            if (this.choice == 0) {
              this.regions[2][this.choice].baseIncome -= this.regions[2][this.choice].baseIncome / 9 + this.roll;
              this.regions[2][this.choice].funds -= this.regions[2][this.choice].funds / 9 + this.roll;
            }
            else {
              this.regions[2][this.choice].baseIncome -= this.regions[2][this.choice].baseIncome / (this.choice * 3) + this.roll;
              this.regions[2][this.choice].funds -= this.regions[2][this.choice].funds / (this.choice * 3) + this.roll;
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
          this.eventActive = false;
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
          // Growth for regions[1] and regions[2]. Column 0 gets larger constants. With roll 200,
          // baseYield 500 and cityLevels[0] = 3, income grows by (200 + 400 + 500) * 3 = 3300.
          for (int k = 1; k < 3; ++k) {
            for (int l = 0; l < 4; ++l) {
              this.roll = Math.abs(this.random.nextInt() % 500);
              if (l == 0) {
                this.regions[k][l].baseIncome += (this.roll + 400 + this.baseYield) * this.cityLevels[l];
                this.regions[k][l].spare += this.roll / 10 + 40 + this.baseUpkeep;
                this.regions[k][l].funds += this.baseCoins + this.roll;
              }
              else {
                this.regions[k][l].baseIncome += (this.roll + 300 + this.baseYield) * this.cityLevels[l];
                this.regions[k][l].spare += this.roll / 10 + 30 + this.baseUpkeep;
                this.regions[k][l].funds += this.baseCoins + this.roll / 3;
              }
            }
          }
          for (int n = 0; n < 4; ++n) {
            for (int m = 0; m < this.regions[0][n].slotCounts[n]; ++m) {
              if (this.regions[0][n].slots[m] != null) {
                final Hero hero = this.regions[0][n].slots[m];
                // A hero's spare counts down one per turn. At zero it stays at zero and eventFlag
                // is cleared.
                hero.spare--;
                if (hero.spare < 0) {
                  hero.spare = 0;
                  hero.eventFlag = false;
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
                  this.regions[r][c].build(this.buildingImages[b], b, b,
                      this.buildPositions[GameState.mapLayout[GameState.stageIndex][r] * 4 + c][b * 2],
                      this.buildPositions[GameState.mapLayout[GameState.stageIndex][r] * 4 + c][b * 2 + 1], 1);
                }
              }
            }
          }
          else {
            for (int r = 1; r < 3; ++r) {
              for (int c = 0; c < 4; ++c) {
                // A buildSchedule entry of 0 means no building. Other values are image index + 1.
                // New ids start at 4 after the starting four.
                if (this.regions[r][c] != null && this.buildSchedule[c][this.turnIndex - 1] != 0) {
                  this.regions[r][c].build(this.buildingImages[this.buildSchedule[c][this.turnIndex - 1] - 1],
                      this.buildCount[r - 1][c] + 4, this.buildSchedule[c][this.turnIndex - 1] - 1,
                      this.buildPositions[GameState.mapLayout[GameState.stageIndex][r] * 4 + c][(this.buildCount[r - 1][c] + 4) * 2],
                      this.buildPositions[GameState.mapLayout[GameState.stageIndex][r] * 4 + c][(this.buildCount[r - 1][c] + 4) * 2 + 1], 1);
                }
                if (this.buildSchedule[c][this.turnIndex - 1] != 0) {
                  this.buildCount[r - 1][c]++;
                  // buildCount stops at 7, so ids never pass 11. Each buildPositions row needs 24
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
              if (this.regions[0][n] != null) {
                // Budget grows 5% with integer rounding. 1000 becomes 1050, while any budget under
                // 20 stays the same.
                this.regions[0][n].budget += this.regions[0][n].budget * 5 / 100;
                // Monthly upkeep is twice spare + capacity + limit. If income can't cover it,
                // income drops to 0 and each of the three loses a tenth instead.
                if (this.regions[0][n].baseIncome >= (this.regions[0][n].spare + this.regions[0][n].capacity + this.regions[0][n].limit) * 2) {
                  this.regions[0][n].baseIncome -= (this.regions[0][n].spare + this.regions[0][n].capacity + this.regions[0][n].limit) * 2;
                }
                else {
                  this.regions[0][n].baseIncome = 0;
                  this.regions[0][n].spare -= this.regions[0][n].spare / 10;
                  this.regions[0][n].capacity -= this.regions[0][n].capacity / 10;
                  this.regions[0][n].limit -= this.regions[0][n].limit / 10;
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
}
