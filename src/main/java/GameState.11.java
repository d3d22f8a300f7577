import java.util.Random;
import com.calrero.api.ui.Canvas;
import com.calrero.api.ui.Image;

public final class GameState extends Canvas
        implements Runnable
{
  Thread gameThread;
  MidiPlayer menu;
  GameMap map;
  static int screenWidth = 240;
  static int screenHeight = 320;
  static boolean animating;
  static boolean moveBlocked;
  static boolean exitPending;
  static boolean isSecondTheme;
  static boolean enemyTurn;
  static boolean moveLocked;
  static boolean inBattle;
  static boolean itemPending;
  static int stageIndex;
  static int slot;
  static int cellRow;
  static boolean countdownActive;
  static int dayTicks;
  static int turnPhase;
  static boolean actionBusy;
  static int currentRow;
  static int year = 8;
  static int month = 3;
  static int day = 12;
  Player2 player;
  Player2 enemyCommander;
  Region cellGrid[][];
  int infoX;
  static int mapLayout[][];
  byte screenState;
  static Building fortresses[];
  int endTimer;
  boolean extendedSave;
  boolean gameStarted;
  boolean scriptAdvance;
  Random random;
  int randomEvent;
  byte nextState;
  boolean eventPending;
  int phase;
  int phaseReset;
  int phaseCounter;
  int phaseTimer;
  int transitionProgress;
  boolean introDone;
  Image bagItems[];
  int hintCount = 2;
  int boardCells[][];
  int buildingSlots[][];
  int mapId;
  int bagItemRow;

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
              cellGrid[currentRow][slot].limit = cellGrid[currentRow][slot].limit + enemyCommander.supplies;
              cellGrid[currentRow][slot].capacity = cellGrid[currentRow][slot].capacity + enemyCommander.food;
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
              cellGrid[0][cellRow].limit = cellGrid[0][cellRow].limit + player.supplies;
              cellGrid[0][cellRow].capacity = cellGrid[0][cellRow].capacity + player.food;
              for (int k1 = 0; k1 < 4; k1++)
              {
                if (player.companions[k1] == null)
                  continue;
                cellGrid[0][cellRow].addHero(player.companions[k1]);
              }

              player = null;
            }
            extendedSave = false;
            inBattle = false;
            animating = false;
            screenState = 20;
            nextState = 40;
          }
          if (screenState == 20)
          {
            byte byte1 = nextState;
            transitionProgress += 10;
            // changeState runs only on the first transition frame. The transition ends once
            // progress passes screenWidth, so 240 takes 25 frames.
            if (transitionProgress == 10)
              changeState(byte1);
            if (transitionProgress > screenWidth)
            {
              screenState = byte1;
              transitionProgress = 0;
              if (hintCount != 0)
                openScene(true, infoX, hintCount * 20);
              else
                menu.close();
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
              Player2 player1 = player;
              player1.stopped--;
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
            // Day ticks and reserves grow only while both sides' stopped counter is above zero.
            // Since the daily step lowers stopped, the calendar halts once either side reaches
            // zero.
            if (player.stopped > 0 && enemyCommander.stopped > 0)
            {
              dayTicks++;
              player.reserve++;
              enemyCommander.reserve++;
            }
            if (!enemyTurn)
            {
              Player2 player2 = player;
              GameMap gameMap = map;
              int j2 = mapId;
              Building ad1[] = fortresses;
              player2.tick(gameMap, j2, enemyCommander);
              Player2 player3 = player;
              GameMap gameMap1 = map;
              // spareByte 1 to 4 moves a value by 16 per frame. The edge is checked before the
              // step is taken.
              switch (player3.spareByte)
              {
                case 1:
                  if (player3.spawnCount > 0)
                    player3.spawnCount -= 16;
                  break;

                case 2:
                  if (player3.spawnCount < screenHeight - 16)
                    player3.spawnCount += 16;
                  break;

                case 3:
                  if (player3.pendingDamage > 0)
                    player3.pendingDamage -= 16;
                  break;

                case 4:
                  if (player3.pendingDamage < screenWidth - 16)
                    player3.pendingDamage += 16;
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
              // While jitterX is 15 the enemy does not act. A pending item sets eventPending only
              // once.
              if (player.jitterX == 15)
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
                Player2 player4 = enemyCommander;
                GameMap gameMap2 = map;
                int k2 = mapId;
                Building ad2[] = fortresses;
                player4.tick(gameMap2, k2, player);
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
                      enemyCommander.switchWorld(map);
                      System.out.println("npcChange");
                      enemyCommander.wantsExit = false;
                    }
                  } else
                  {
                    enemyCommander.switchWorld(map);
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

}
