/*
 * Holds one board piece's money, resources, companions and screen position, draws its sprite, and
 * moves it across a map of 16-pixel tiles each frame. tick first judges the path while canMove is
 * set: it picks a direction from the map's nonzero tile codes and, once stepsLeft and blockedTicks
 * are both 0, applies the landing tile's effect, such as random events, lot rent or upgrades,
 * public buildings or crossroads. It then walks the piece in timed steps, either moving it on
 * screen or scrolling the map, and sets canMove again at each step boundary so the next frame
 * judges the new tile. endTurn saves and swaps the two sides' scroll positions and flips
 * GameState.enemyTurn. Turn state lives in static GameState fields, and the opposing piece is
 * passed to tick as other for rent and roadblock data.
 */
import com.calrero.api.ui.Graphics;
import com.calrero.api.ui.Image;
import java.util.Random;

public final class Player2 {
   int kind;
   /**
    * Four companion slots. Rent on lots of types 3 to 5, and on type 2 at level 0, is charged once
    * per non-null slot, so an empty party pays no gold for those.
    */
   Hero[] companions = new Hero[4];
   int gold;
   /**
    * Each charge takes from savings instead of gold when gold is 0 or less at that moment, and
    * nothing in tick clamps savings at 0.
    */
   int savings;
   /**
    * In tick these fall only through type-2 rent, and both are then clamped at 0.
    */
   int food;
   int supplies;
   /**
    * The paying piece's own multiplier scales every rent amount and the food and supplies loss. At
    * 1, a level-0 type-0 lot costs 150.
    */
   int priceMultiplier = 1;
   /**
    * While above 0, landing on any built lot lowers its level instead of paying rent, whichever
    * side owns it.
    */
   int energy;
   /**
    * Gates the judge pass at the top of tick. Each judge clears it, and the timed walk sets it
    * again at every step boundary.
    */
   boolean canMove = true;
   final byte stateNone = 0;
   final byte stateLeft = 1;
   final byte stateUp = 2;
   final byte stateRight = 3;
   final byte stateDown = 4;
   final byte actionNone = 0;
   final byte actionLeft = 1;
   final byte actionUp = 2;
   final byte actionRight = 3;
   final byte actionDown = 4;
   final byte moveNone = 0;
   final byte moveLeft = 1;
   final byte moveUp = 2;
   final byte moveRight = 3;
   final byte moveDown = 4;
   final byte faceNone = 0;
   final byte faceLeft = 1;
   final byte faceUp = 2;
   final byte faceRight = 3;
   final byte stepNone = 0;
   final byte stepUp10 = 10;
   final byte stepRight20 = 20;
   final byte stepDown30 = 30;
   final byte stepLeft40 = 40;
   /**
    * Sprite mode read by drawPiece: 0 idle, 1 walking up, 2 down, 3 left, 4 right.
    */
   byte actionMode;
   /**
    * Walking direction: 0 none, 1 up, 2 down, 3 left, 4 right. The walk reads it every frame.
    */
   byte moveDir;
   /**
    * 10, 20, 30 or 40 moves the piece itself up, down, left or right. It is 0 when the map scrolls
    * instead.
    */
   byte nextAction;
   /**
    * Frame counter for drawPart, cycling -1 to 3. It starts at 0, so the first walking frame drawn
    * is base + 2.
    */
   int animStep;
   int targetY;
   int roadblockX;
   int roadblockY;
   /**
    * Extra steps walked after stepsLeft runs out. A landing is judged only when both are 0.
    */
   int blockedTicks;
   /**
    * Screen pixel position, not map position. The tile under the piece comes from adding the map's
    * scroll offset.
    */
   int x;
   int y;
   /**
    * 0 up, 1 down, 2 left, 3 right, as the neighbor checks in tick use them.
    */
   int facing;
   /**
    * Set when the last judge only turned the piece, so the next step boundary consumes no step.
    */
   boolean turned;
   int rolled;
   int moveTick;
   int nextTurn;
   /**
    * Tile code written back when the piece lands on a code-32 tile. On the NPC turn, the other
    * piece's value is used.
    */
   int coveredFlag;
   boolean wantsExit;
   int eventKind;
   /**
    * Nonzero replaces walking with the pause branch at the end of tick.
    */
   int stopped;
   /**
    * Set by a public building so the pause branch skips its own message once.
    */
   boolean pauseShown;
   int targetX;
   /**
    * Tile under the piece, recomputed at the start of every tick.
    */
   int tileRow;
   int tileCol;
   int tickCount;
   int reserveCount;
   byte spareByte;
   CardDeck[] items;
   int eventRoll;
   int eventId;
   Random random;

   /**
    * items is created with 23 empty slots. Companion slots start null, and the rent loops skip
    * null slots.
    */
   Player2(int kind, int x, int y, int facing) {
      this.kind = kind;
      this.x = x;
      this.y = y;
      this.facing = facing;
      // Each piece has its own Random, and every roll in endTurn and tick draws from it.
      this.random = new Random();
      this.items = new CardDeck[23];
   }

   // Draws the next of four walking frames starting after the given base image.
   private void drawPart(Graphics graphics, Image[] images, int base, int dx, int dy, boolean fixed) {
      // animStep is advanced before the switch, and case 3 sets it to -1, so the next call shows
      // case 0. When fixed is set, dx and dy are not applied.
      ++this.animStep;
      switch (this.animStep) {
         case 0:
            if (fixed) {
               // Frames sit at base + 1 to base + 4, drawn at y - 16, one tile above the piece's
               // position.
               graphics.drawImage(images[base + 1], this.x, this.y - 16, 0);
            } else {
               graphics.drawImage(images[base + 1], this.x + dx, this.y - 16 + dy, 0);
            }
            break;
         case 1:
            if (fixed) {
               graphics.drawImage(images[base + 2], this.x, this.y - 16, 0);
            } else {
               graphics.drawImage(images[base + 2], this.x + dx, this.y - 16 + dy, 0);
            }
            break;
         case 2:
            if (fixed) {
               graphics.drawImage(images[base + 3], this.x, this.y - 16, 0);
            } else {
               graphics.drawImage(images[base + 3], this.x + dx, this.y - 16 + dy, 0);
            }
            break;
         case 3:
            if (fixed) {
               graphics.drawImage(images[base + 4], this.x, this.y - 16, 0);
            } else {
               graphics.drawImage(images[base + 4], this.x + dx, this.y - 16 + dy, 0);
            }

            this.animStep = -1;
      }
   }

   /**
    * Images come in runs of five per direction, an idle frame then four walking frames: down at 0,
    * right at 5, up at 10, left at 15, so the array needs at least 20 entries. actionMode 0 draws
    * the idle frame for facing, and modes 1 to 4 animate walking, with mirrored passed on as
    * drawPart's fixed flag.
    */
   public final void drawPiece(Graphics graphics, int dx, int dy, boolean mirrored, boolean flipped, Image[] images, boolean fixed) {
      switch (this.actionMode) {
         case 0:
            switch (this.facing) {
               case 0:
                  // dx and dy are added when fixed is set, or when mirrored and flipped are not
                  // both set. Only mirrored with flipped, and without fixed, draws at the bare
                  // position.
                  if (fixed) {
                     graphics.drawImage(images[10], this.x + dx, this.y - 16 + dy, 0);
                  } else if (mirrored && flipped) {
                     graphics.drawImage(images[10], this.x, this.y - 16, 0);
                  } else {
                     graphics.drawImage(images[10], this.x + dx, this.y - 16 + dy, 0);
                  }
                  break;
               case 1:
                  if (fixed) {
                     graphics.drawImage(images[0], this.x + dx, this.y - 16 + dy, 0);
                  } else if (mirrored && flipped) {
                     graphics.drawImage(images[0], this.x, this.y - 16, 0);
                  } else {
                     graphics.drawImage(images[0], this.x + dx, this.y - 16 + dy, 0);
                  }
                  break;
               case 2:
                  if (fixed) {
                     graphics.drawImage(images[15], this.x + dx, this.y - 16 + dy, 0);
                  } else if (mirrored && flipped) {
                     graphics.drawImage(images[15], this.x, this.y - 16, 0);
                  } else {
                     graphics.drawImage(images[15], this.x + dx, this.y - 16 + dy, 0);
                  }
                  break;
               case 3:
                  if (fixed) {
                     graphics.drawImage(images[5], this.x + dx, this.y - 16 + dy, 0);
                  } else if (mirrored && flipped) {
                     graphics.drawImage(images[5], this.x, this.y - 16, 0);
                  } else {
                     graphics.drawImage(images[5], this.x + dx, this.y - 16 + dy, 0);
                  }
            }

            return;
         case 1:
            this.drawPart(graphics, images, 10, dx, dy, mirrored);
            break;
         case 2:
            this.drawPart(graphics, images, 0, dx, dy, mirrored);
            break;
         case 3:
            this.drawPart(graphics, images, 15, dx, dy, mirrored);
            break;
         case 4:
            this.drawPart(graphics, images, 5, dx, dy, mirrored);
      }
   }

   // Ends the current turn and swaps the saved map view with the other side's.
   public final void endTurn(GameMap map) {
      // While reportDone is set or turnPhase is 1, the call does nothing, so repeated calls in
      // those states leave the turn unchanged.
      if (!GameState.reportDone && GameState.turnPhase != 1) {
         // eventRoll is 0 to 29 and eventId is 0 to 5. Math.abs is taken of a remainder smaller than
         // the divisor, so it never meets Integer.MIN_VALUE.
         this.eventRoll = Math.abs(this.random.nextInt() % 30);
         this.eventId = Math.abs(this.random.nextInt() % 6);
         GameState.moveLocked = true;
         // The ending side's scroll is saved to its slot, and the other side's scroll is loaded.
         // This must happen before enemyTurn flips, because enemyTurn picks the slots.
         if (GameState.enemyTurn) {
            GameState.mapTargetX = map.offsetX;
            GameState.mapTargetY = map.offsetY;
            map.offsetX = GameState.heroX;
            map.offsetY = GameState.heroY;
         } else {
            GameState.heroX = map.offsetX;
            GameState.heroY = map.offsetY;
            map.offsetX = GameState.mapTargetX;
            map.offsetY = GameState.mapTargetY;
         }

         // From here on, every reset treats the side that just became current as the one acting.
         GameState.enemyTurn = !GameState.enemyTurn;
         GameState.itemPending = true;
         GameState.fixedDiceActive = false;
         // actionBusy is cleared only when control returns to the player side. The NPC side keeps
         // whatever value it had.
         if (!GameState.enemyTurn) {
            GameState.actionBusy = false;
         }

         GameState.inputLocked = false;
         GameState.moveBlocked = false;
         GameState.fixedDiceRoll = 0;
         GameState.tempCounter = 0;
         // countdownActive lasts while countdownTicks counts down. For example, at 2 the next two switches
         // keep it and the third clears it.
         if (GameState.countdownTicks > 0) {
            --GameState.countdownTicks;
         } else {
            GameState.countdownActive = false;
         }

         System.out.println("切换");
      }
   }

   /**
    * Runs one frame for this piece: a judge pass while canMove is set, then timed walking while
    * stopped is 0. other is the opposing piece, which receives rent and whose coveredFlag is used
    * on the NPC turn. tickDelta is the number of pixels moved per frame, and it also sets how many
    * frames make one step.
    */
   public final void tick(GameMap map, int tickDelta, Player2 other) {
      // Tiles are 16 pixels and x and y are screen positions, so the scroll offset is added first.
      // For example, y 40 with offsetY 120 gives row (40 + 120) / 16 = 10.
      this.tileRow = (this.y + map.offsetY) / 16;
      this.tileCol = (this.x + map.offsetX) / 16;
      // Only a moving piece (phase 2) is judged, so a card used before the roll does not land it.
      if (this.canMove && GameState.actionBusy && GameState.turnPhase == 2 && !GameState.inputLocked) {
         // The tile straight ahead is tried first, then the two sides in a fixed order, and any
         // nonzero code counts as open. Going straight sets moveDir. A side turn only changes
         // facing, leaves moveDir 0 and sets turned, so the next judge, now facing the open side,
         // finds it straight ahead and sets moveDir.
         switch (this.facing) {
            case 0:
               if (map.flags[this.tileRow - 1][this.tileCol] != 0) {
                  this.moveDir = 0;
                  this.moveDir = 1;
                  this.turned = false;
               } else if (map.flags[this.tileRow][this.tileCol - 1] != 0) {
                  this.moveDir = 0;
                  this.facing = 2;
                  this.turned = true;
               } else if (map.flags[this.tileRow][this.tileCol + 1] != 0) {
                  this.moveDir = 0;
                  this.facing = 3;
                  this.turned = true;
               }
               break;
            case 1:
               if (map.flags[this.tileRow + 1][this.tileCol] != 0) {
                  this.moveDir = 0;
                  this.moveDir = 2;
                  this.turned = false;
               } else if (map.flags[this.tileRow][this.tileCol - 1] != 0) {
                  this.moveDir = 0;
                  this.facing = 2;
                  this.turned = true;
                  break;
               } else if (map.flags[this.tileRow][this.tileCol + 1] != 0) {
                  this.moveDir = 0;
                  this.facing = 3;
                  this.turned = true;
                  break;
               }

               // Reached after going straight or when no neighbor is open. The turn branches break
               // out before it.
               this.canMove = false;
               break;
            case 2:
               if (map.flags[this.tileRow][this.tileCol - 1] != 0) {
                  this.moveDir = 0;
                  this.moveDir = 3;
                  this.turned = false;
               } else if (map.flags[this.tileRow - 1][this.tileCol] != 0) {
                  this.moveDir = 0;
                  this.facing = 0;
                  this.turned = true;
                  break;
               } else if (map.flags[this.tileRow + 1][this.tileCol] != 0) {
                  this.moveDir = 0;
                  this.facing = 1;
                  this.turned = true;
                  break;
               }

               this.canMove = false;
               break;
            case 3:
               if (map.flags[this.tileRow][this.tileCol + 1] != 0) {
                  this.moveDir = 0;
                  this.moveDir = 4;
                  this.turned = false;
               } else if (map.flags[this.tileRow - 1][this.tileCol] != 0) {
                  this.moveDir = 0;
                  this.facing = 0;
                  this.turned = true;
                  break;
               } else if (map.flags[this.tileRow + 1][this.tileCol] != 0) {
                  this.moveDir = 0;
                  this.facing = 1;
                  this.turned = true;
                  break;
               }

               this.canMove = false;
         }

         System.out.println("..............JUDGE...............");
         // Tile code 32 ends the walk here. The tile is overwritten with a carried value: the
         // other side's on the NPC turn, this side's otherwise. Both sides' coveredFlag and roadblock
         // positions are then cleared.
         if (map.flags[this.tileRow][this.tileCol] == 32) {
            System.out.println("路障{");
            GameState.stepsLeft = 0;
            this.blockedTicks = 0;
            this.actionMode = 0;
            if (GameState.enemyTurn) {
               map.flags[this.tileRow][this.tileCol] = other.coveredFlag;
            } else {
               map.flags[this.tileRow][this.tileCol] = this.coveredFlag;
            }

            this.coveredFlag = 0;
            other.coveredFlag = 0;
            this.roadblockX = 0;
            other.roadblockX = 0;
            this.roadblockY = 0;
            other.roadblockY = 0;
            GameState.stepsLeft = 0;
            this.blockedTicks = 0;
            System.out.println("}路障");
         }

         // Both counters at 0 means the walk ended on this tile, so its code decides what happens.
         // This also holds right after a code-32 tile above zeroes them.
         if (GameState.stepsLeft == 0 && this.blockedTicks == 0) {
            System.out.println(new StringBuffer("==").append(map.flags[this.tileRow][this.tileCol]).toString());
            if (map.flags[this.tileRow][this.tileCol] == 40) {
               System.out.println("发生事件!");
               // eventKind 0 to 3 picks a fine, one of two relocations, or a reward. Every case
               // sets moveBlocked, clears canMove and returns, so the lot and crossroads checks
               // below are skipped.
               this.eventKind = Math.abs(this.random.nextInt() % 4);
               switch (this.eventKind) {
                  case 0:
                     this.rolled = Math.abs(this.random.nextInt() % 500);
                     if (this.gold > 0) {
                        // The fine is rolled + 500, so 500 to 999, and tempCounter holds it for
                        // message 18.
                        this.gold -= this.rolled + 500;
                     } else {
                        this.savings -= this.rolled + 500;
                     }

                     GameState.showMessage = true;
                     GameState.moveBlocked = true;
                     GameState.messageId = 18;
                     GameState.tempCounter = this.rolled + 500;
                     this.canMove = false;
                     return;
                  case 1:
                     this.rolled = Math.abs(this.random.nextInt() % 2);
                     // stopped becomes 0 or 1. At 1, the pause branch at the end of tick runs on
                     // this and later frames.
                     this.stopped = this.rolled;
                     GameState.showMessage = true;
                     GameState.moveBlocked = true;
                     GameState.messageId = 19;
                     // routeTable rows hold x, y pairs: row 0 the map scroll and row 1 the piece's
                     // screen position for the same entry. The entry is
                     // mapLayout[stageIndex][currentRow] * 4 + slot, doubled for the pair, so
                     // layout value 2 with slot 1 reads indexes 18 and 19.
                     map.offsetX = GameState.routeTable[0][(GameState.mapLayout[GameState.stageIndex][GameState.currentRow] * 4 + GameState.slot) * 2];
                     map.offsetY = GameState.routeTable[0][(GameState.mapLayout[GameState.stageIndex][GameState.currentRow] * 4 + GameState.slot) * 2 + 1];
                     this.x = GameState.routeTable[1][(GameState.mapLayout[GameState.stageIndex][GameState.currentRow] * 4 + GameState.slot) * 2];
                     this.y = GameState.routeTable[1][(GameState.mapLayout[GameState.stageIndex][GameState.currentRow] * 4 + GameState.slot) * 2 + 1];
                     // At the new place, the first open neighbor sets facing and moveDir, tried in
                     // the order down, up, right, left. If none is open, both keep their old
                     // values.
                     if (map.flags[(this.y + map.offsetY) / 16 + 1][(this.x + map.offsetX) / 16] != 0) {
                        this.facing = 1;
                        this.moveDir = 2;
                     } else if (map.flags[(this.y + map.offsetY) / 16 - 1][(this.x + map.offsetX) / 16] != 0) {
                        this.facing = 0;
                        this.moveDir = 1;
                     } else if (map.flags[(this.y + map.offsetY) / 16][(this.x + map.offsetX) / 16 + 1] != 0) {
                        this.facing = 3;
                        this.moveDir = 4;
                     } else if (map.flags[(this.y + map.offsetY) / 16][(this.x + map.offsetX) / 16 - 1] != 0) {
                        this.facing = 2;
                        this.moveDir = 3;
                     }
                     this.canMove = false;
                     return;
                  case 2:
                     this.rolled = Math.abs(this.random.nextInt() % 2);
                     this.stopped = this.rolled;
                     GameState.showMessage = true;
                     GameState.moveBlocked = true;
                     GameState.messageId = 20;
                     // Same as the relocation above, but using routeTable rows 2 and 3 and message
                     // 20.
                     map.offsetX = GameState.routeTable[2][(GameState.mapLayout[GameState.stageIndex][GameState.currentRow] * 4 + GameState.slot) * 2];
                     map.offsetY = GameState.routeTable[2][(GameState.mapLayout[GameState.stageIndex][GameState.currentRow] * 4 + GameState.slot) * 2 + 1];
                     this.x = GameState.routeTable[3][(GameState.mapLayout[GameState.stageIndex][GameState.currentRow] * 4 + GameState.slot) * 2];
                     this.y = GameState.routeTable[3][(GameState.mapLayout[GameState.stageIndex][GameState.currentRow] * 4 + GameState.slot) * 2 + 1];
                     if (map.flags[(this.y + map.offsetY) / 16 + 1][(this.x + map.offsetX) / 16] != 0) {
                        this.facing = 1;
                        this.moveDir = 2;
                     } else if (map.flags[(this.y + map.offsetY) / 16 - 1][(this.x + map.offsetX) / 16] != 0) {
                        this.facing = 0;
                        this.moveDir = 1;
                     } else if (map.flags[(this.y + map.offsetY) / 16][(this.x + map.offsetX) / 16 + 1] != 0) {
                        this.facing = 3;
                        this.moveDir = 4;
                     } else if (map.flags[(this.y + map.offsetY) / 16][(this.x + map.offsetX) / 16 - 1] != 0) {
                        this.facing = 2;
                        this.moveDir = 3;
                     }
                     this.canMove = false;
                     return;
                  case 3:
                     // A reward of 0 to 999 gold, shown through tempCounter with message 21.
                     this.rolled = Math.abs(this.random.nextInt() % 1000);
                     this.gold += this.rolled;
                     GameState.showMessage = true;
                     GameState.moveBlocked = true;
                     GameState.messageId = 21;
                     GameState.tempCounter = this.rolled;
                     this.canMove = false;
                     return;
               }
            } else if (map.flags[this.tileRow][this.tileCol] == 41) {
               // Sets reportDone, after which endTurn does nothing. This case does not return, so
               // the checks below still run, and code 41 falls to the plain-tile message.
               GameState.reportDone = true;
               GameState.generalSelected = true;
               GameState.attackerIndex = 0;
               GameState.bounceOffsets[0] = 10;
            }

            // Codes 9 to 31 are building lots and index fortresses[code - 9], slots 0 to 22. A null
            // slot is an empty lot.
            if (map.flags[this.tileRow][this.tileCol] >= 9 && map.flags[this.tileRow][this.tileCol] <= 31) {
               if (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9] == null) {
                  if (GameState.turnPhase == 2) {
                     // An empty lot only sets wantsExit while the piece is in phase 2.
                     this.wantsExit = true;
                  }
               } else if (GameState.turnPhase == 2 && this.energy > 0) {
                  // With energy above 0, the lot loses a level before ownership is checked. A
                  // level-0 lot drops to -1 and its slot is emptied.
                  GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level--;
                  if (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level < 0) {
                     GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9] = null;
                  }

                  GameState.showMessage = true;
                  GameState.messageId = 13;
               } else if (!GameState.enemyTurn && GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].owner == 0 || GameState.enemyTurn && GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].owner == 1) {
                  if (GameState.turnPhase == 2) {
                     if (!GameState.enemyTurn) {
                        // The player side acts on its lots below level 2, and on type 0 at any
                        // level. Any other lot at level 2 or above ends the turn at once.
                        if (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level < 2 || GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].type == 0) {
                           switch (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].type) {
                              case 0:
                                 // Type 0 requests an interaction and sets autoRun instead of
                                 // wantsExit.
                                 GameState.autoRun = true;
                                 GameState.interactRequested = true;
                                 GameState.titleIndex = 0;
                                 break;
                              case 1:
                                 this.wantsExit = true;
                                 break;
                              case 2:
                              case 4:
                                 if (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level < 2) {
                                    this.wantsExit = true;
                                 } else {
                                    this.endTurn(map);
                                 }
                                 break;
                              case 3:
                                 this.wantsExit = true;
                                 break;
                              case 5:
                                 this.wantsExit = true;
                           }
                        } else {
                           this.endTurn(map);
                        }
                     } else if (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level < 2) {
                        // The NPC side acts on its own lots below level 2 and marks itself busy.
                        // At level 2 or above, it ends the turn.
                        this.wantsExit = true;
                        if (!GameState.actionBusy) {
                           GameState.actionBusy = true;
                        }
                     } else {
                        this.endTurn(map);
                        System.out.println("----------NPC的房子满级---------");
                     }
                  }
               } else {
                  // Rent is skipped entirely while countdownActive is set. The payer's gold is charged
                  // while positive, otherwise savings. The owner always receives the full amount,
                  // even when the payer's gold is clamped to 0 below.
                  if (!GameState.countdownActive) {
                     // Rent goes to other. Each charge takes gold while gold is above 0 at that
                     // moment, else savings, so inside a companion loop, once a charge takes gold
                     // to 0 or below, the next charge comes from savings.
                     switch (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].type) {
                        case 0:
                           if (this.gold > 0) {
                              // Type 0 charges (level + 1) * 150 * priceMultiplier, so level 1
                              // with multiplier 2 costs 2 * 150 * 2 = 600.
                              this.gold -= (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 150 * this.priceMultiplier;
                              other.gold += (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 150 * this.priceMultiplier;
                           } else {
                              this.savings -= (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 150 * this.priceMultiplier;
                              other.gold += (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 150 * this.priceMultiplier;
                           }

                           GameState.messageId = 6;
                           break;
                        case 1:
                           // Type 1 charges nothing and only sets message 5.
                           GameState.messageId = 5;
                           break;
                        case 2:
                           switch (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level) {
                              case 0:
                                 // Level 0 charges per companion. A skill kind 5 companion with SP
                                 // left pays 50 * multiplier, which the owner does not receive,
                                 // and spends 1 SP. Kind 6 with at least 2 SP pays nothing and
                                 // spends 2. Any other companion pays 150 * multiplier to the
                                 // owner. messageId ends as the last non-null companion's.
                                 for (int slot = 0; slot < this.companions.length; ++slot) {
                                    if (this.companions[slot] != null) {
                                       if (this.companions[slot].skill.kind == 5 && this.companions[slot].SP > 0) {
                                          if (this.gold > 0) {
                                             this.gold -= this.priceMultiplier * 50;
                                          } else {
                                             this.savings -= this.priceMultiplier * 50;
                                          }

                                          GameState.messageId = 14;
                                          --this.companions[slot].SP;
                                       } else if (this.companions[slot].skill.kind == 6 && this.companions[slot].SP > 1) {
                                          GameState.messageId = 15;
                                          this.companions[slot].SP -= 2;
                                       } else {
                                          if (this.gold > 0) {
                                             this.gold -= this.priceMultiplier * 150;
                                             other.gold += this.priceMultiplier * 150;
                                          } else {
                                             this.savings -= this.priceMultiplier * 150;
                                             other.gold += this.priceMultiplier * 150;
                                          }

                                          GameState.messageId = 7;
                                       }
                                    }
                                 }

                                 // Food and supplies fall by 50, 100 or 150 times the multiplier
                                 // for levels 0, 1 and 2, whatever the companions, and are clamped
                                 // at 0 below.
                                 this.food -= this.priceMultiplier * 50;
                                 this.supplies -= this.priceMultiplier * 50;
                                 break;
                              case 1:
                                 // Levels 1 and 2 charge a flat 300 or 450 times the multiplier,
                                 // not a per-companion amount.
                                 if (this.gold > 0) {
                                    this.gold -= this.priceMultiplier * 300;
                                    other.gold += this.priceMultiplier * 300;
                                 } else {
                                    this.savings -= this.priceMultiplier * 300;
                                    other.gold += this.priceMultiplier * 300;
                                 }

                                 this.food -= this.priceMultiplier * 100;
                                 this.supplies -= this.priceMultiplier * 100;
                                 GameState.messageId = 11;
                                 break;
                              case 2:
                                 if (this.gold > 0) {
                                    this.gold -= this.priceMultiplier * 450;
                                    other.gold += this.priceMultiplier * 450;
                                 } else {
                                    this.savings -= this.priceMultiplier * 450;
                                    other.gold += this.priceMultiplier * 450;
                                 }

                                 this.food -= this.priceMultiplier * 150;
                                 this.supplies -= this.priceMultiplier * 150;
                                 GameState.messageId = 12;
                           }

                           if (this.food < 0) {
                              this.food = 0;
                           }

                           if (this.supplies < 0) {
                              this.supplies = 0;
                           }
                           break;
                        case 3:
                           // Types 3 to 5 charge each companion (level + 1) times a rate times the
                           // multiplier. A kind 5 companion with SP pays the lower rate and spends
                           // 1 SP, kind 6 with 2 or more SP pays nothing and spends 2, and any
                           // other pays the higher rate. Here the rates are 150 and 300.
                           for (int slot = 0; slot < this.companions.length; ++slot) {
                              if (this.companions[slot] != null) {
                                 if (this.companions[slot].skill.kind == 5 && this.companions[slot].SP > 0) {
                                    if (this.gold > 0) {
                                       this.gold -= (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 150 * this.priceMultiplier;
                                       other.gold += (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 150 * this.priceMultiplier;
                                    } else {
                                       this.savings -= (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 150 * this.priceMultiplier;
                                       other.gold += (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 150 * this.priceMultiplier;
                                    }

                                    GameState.messageId = 14;
                                    --this.companions[slot].SP;
                                 } else if (this.companions[slot].skill.kind == 6 && this.companions[slot].SP > 1) {
                                    GameState.messageId = 15;
                                    this.companions[slot].SP -= 2;
                                 } else {
                                    if (this.gold > 0) {
                                       this.gold -= (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 300 * this.priceMultiplier;
                                       other.gold += (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 300 * this.priceMultiplier;
                                    } else {
                                       this.savings -= (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 300 * this.priceMultiplier;
                                       other.gold += (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 300 * this.priceMultiplier;
                                    }

                                    GameState.messageId = 8;
                                 }
                              }
                           }
                           break;
                        case 4:
                           // Type 4 uses rates 225 and 350. At level 1 with multiplier 1, a kind 5
                           // companion holding SP plus one other companion moves 2 * 225 + 2 * 350
                           // = 1150 to other.
                           for (int slot = 0; slot < this.companions.length; ++slot) {
                              if (this.companions[slot] != null) {
                                 if (this.companions[slot].skill.kind == 5 && this.companions[slot].SP > 0) {
                                    if (this.gold > 0) {
                                       this.gold -= (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 225 * this.priceMultiplier;
                                       other.gold += (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 225 * this.priceMultiplier;
                                    } else {
                                       this.savings -= (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 225 * this.priceMultiplier;
                                       other.gold += (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 225 * this.priceMultiplier;
                                    }

                                    GameState.messageId = 14;
                                    --this.companions[slot].SP;
                                 } else if (this.companions[slot].skill.kind == 6 && this.companions[slot].SP > 1) {
                                    GameState.messageId = 15;
                                    this.companions[slot].SP -= 2;
                                 } else {
                                    if (this.gold > 0) {
                                       this.gold -= (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 350 * this.priceMultiplier;
                                       other.gold += (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 350 * this.priceMultiplier;
                                    } else {
                                       this.savings -= (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 350 * this.priceMultiplier;
                                       other.gold += (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 350 * this.priceMultiplier;
                                    }

                                    GameState.messageId = 9;
                                 }
                              }
                           }
                           break;
                        case 5:
                           // Type 5 follows the same pattern, with 180 for a kind 5 companion and
                           // 350 otherwise.
                           for (int slot = 0; slot < this.companions.length; ++slot) {
                              if (this.companions[slot] != null) {
                                 if (this.companions[slot].skill.kind == 5 && this.companions[slot].SP > 0) {
                                    if (this.gold > 0) {
                                       this.gold -= (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 180 * this.priceMultiplier;
                                       other.gold += (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 180 * this.priceMultiplier;
                                    } else {
                                       this.savings -= (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 180 * this.priceMultiplier;
                                       other.gold += (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 180 * this.priceMultiplier;
                                    }

                                    GameState.messageId = 14;
                                    --this.companions[slot].SP;
                                 } else if (this.companions[slot].skill.kind == 6 && this.companions[slot].SP > 1) {
                                    GameState.messageId = 15;
                                    this.companions[slot].SP -= 2;
                                 } else {
                                    if (this.gold > 0) {
                                       this.gold -= (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 350 * this.priceMultiplier;
                                       other.gold += (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 350 * this.priceMultiplier;
                                    } else {
                                       this.savings -= (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 350 * this.priceMultiplier;
                                       other.gold += (GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].level + 1) * 350 * this.priceMultiplier;
                                    }

                                    GameState.messageId = 10;
                                 }
                              }
                           }
                     }
                  }

                  // This clamp runs even when countdownActive skipped the rent.
                  if (this.gold < 0) {
                     this.gold = 0;
                  }

                  System.out.println(new StringBuffer("对方的 ").append(GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].shopNames[GameState.fortresses[map.flags[this.tileRow][this.tileCol] - 9].type]).append("!").toString());
                  GameState.showMessage = true;
               }
            } else if (map.flags[this.tileRow][this.tileCol] >= 3 && map.flags[this.tileRow][this.tileCol] <= 8 && GameState.turnPhase == 2) {
               System.out.println("公共建筑！");
               // Codes 3 to 8 act only in phase 2. pauseShown makes the pause branch at the end of
               // tick skip its stay message once, so this building's message is the one shown.
               this.pauseShown = true;
               switch (map.flags[this.tileRow][this.tileCol]) {
                  case 3:
                     // Sets stopped to 1 and turnPhase to 0, and takes (eventKind * 100 + 200)
                     // gold with eventKind 1 to 8, so 300 to 1000. A roll of 4 costs 600, and gold
                     // is then clamped at 0.
                     this.eventKind = Math.abs(this.random.nextInt() % 8) + 1;
                     this.stopped = 1;
                     GameState.turnPhase = 0;
                     this.gold -= (this.eventKind * 100 + 200) * this.stopped;
                     if (this.gold < 0) {
                        this.gold = 0;
                     }

                     System.out.println("丽春院");
                     break;
                  case 4:
                     for (int slot = 0; slot < this.companions.length; ++slot) {
                     }

                     System.out.println("监狱");
                     break;
                  case 5:
                     // Codes 5 and 6 open the bag for the player side with baseOffset 8 or 0, and
                     // return before the shared message. The NPC side gets message 4 instead.
                     if (!GameState.enemyTurn) {
                        GameState.bagOpen = true;
                        GameState.baseOffset = 8;
                        GameState.moveBlocked = true;
                        System.out.println("卡片屋");
                        if (GameState.stepsLeft == 0 && this.blockedTicks == 0) {
                           this.canMove = false;
                        }

                        return;
                     }

                     GameState.showMessage = true;
                     GameState.messageId = 4;
                     return;
                  case 6:
                     if (!GameState.enemyTurn) {
                        GameState.bagOpen = true;
                        GameState.baseOffset = 0;
                        GameState.moveBlocked = true;
                        System.out.println("道具屋");
                        if (GameState.stepsLeft == 0 && this.blockedTicks == 0) {
                           this.canMove = false;
                        }

                        return;
                     }

                     GameState.showMessage = true;
                     GameState.messageId = 4;
                     return;
                  case 7:
                     for (int slot = 0; slot < this.companions.length; ++slot) {
                     }

                     System.out.println("医院");
                     break;
                  case 8:
                     System.out.println("房产公司");
               }

               // Codes 3, 4, 7 and 8 reach here and show message 1 on the NPC turn, 2 otherwise.
               GameState.showMessage = true;
               if (GameState.enemyTurn) {
                  GameState.messageId = 1;
               } else {
                  GameState.messageId = 2;
               }
            } else {
               // Any tile not handled above, including codes 3 to 8 outside phase 2, shows the
               // same side message.
               GameState.showMessage = true;
               if (GameState.enemyTurn) {
                  GameState.messageId = 1;
               } else {
                  GameState.messageId = 2;
               }
            }
         }

         // Code 2 is a crossroads. The NPC picks nextTurn 0 to 3 at random. The player side sets
         // interactPending instead, which skips the automatic turn and holds the timed movement until
         // interactPending is cleared.
         if (map.flags[this.tileRow][this.tileCol] == 2) {
            this.actionMode = 0;
            if (GameState.enemyTurn) {
               this.nextTurn = Math.abs(this.random.nextInt() % 4);
            } else {
               GameState.interactPending = true;
               this.moveDir = 0;
            }

            if (!GameState.interactPending) {
               // nextTurn 0 to 3 means left, right, up, down. The choice is taken only if that
               // neighbor is open. Otherwise moveDir stays 0, and the piece stays put until the
               // next step boundary, when the crossroads is judged again.
               switch (this.nextTurn) {
                  case 0:
                     this.moveDir = 0;
                     if (map.flags[this.tileRow][this.tileCol - 1] != 0) {
                        this.facing = 2;
                        this.moveDir = 3;
                     }

                     this.canMove = false;
                     break;
                  case 1:
                     this.moveDir = 0;
                     if (map.flags[this.tileRow][this.tileCol + 1] != 0) {
                        this.facing = 3;
                        this.moveDir = 4;
                     }

                     this.canMove = false;
                     break;
                  case 2:
                     this.moveDir = 0;
                     if (map.flags[this.tileRow - 1][this.tileCol] != 0) {
                        this.facing = 0;
                        this.moveDir = 1;
                     }

                     this.canMove = false;
                     break;
                  case 3:
                     this.moveDir = 0;
                     if (map.flags[this.tileRow + 1][this.tileCol] != 0) {
                        this.facing = 1;
                        this.moveDir = 2;
                     }

                     this.canMove = false;
               }
            }
         } else {
            // Off a crossroads, every judge ends with canMove false, which hands control to the
            // timed walk below.
            this.canMove = false;
         }
      }

      if (this.stopped == 0) {
         // Walking runs only in phase 2, with steps remaining, canMove false and no crossroads
         // choice pending.
         if (!GameState.interactPending && !this.canMove && GameState.stepsLeft + this.blockedTicks > 0 && GameState.turnPhase == 2) {
            ++this.moveTick;
            // One step lasts 16 / tickDelta frames, using integer division. With tickDelta 4, that
            // is 4 frames of 4 pixels, exactly one 16-pixel tile. At the boundary, canMove is set
            // so the next frame judges the new tile.
            if (this.moveTick == 16 / tickDelta) {
               this.moveTick = 0;
               // A turn made this step costs no step and is not counted in itemCount.
               if (!this.turned) {
                  if (GameState.stepsLeft > 0) {
                     --GameState.stepsLeft;
                  } else if (this.blockedTicks > 0) {
                     --this.blockedTicks;
                  }

                  ++GameState.itemCount;
               }

               this.canMove = true;
            }

            // Either the piece moves on screen or the map scrolls under it.
            switch (this.moveDir) {
               // moveDir 0 stops both kinds of motion and shows the idle sprite, as after a side
               // turn.
               case 0:
                  map.state = 0;
                  this.nextAction = 0;
                  this.actionMode = 0;
                  break;
               case 1:
                  // Going up, the piece itself moves while the map is already at its top or the
                  // piece is in the lower half of the screen. Otherwise the map scrolls. With
                  // screenHeight 320, y 100 and offsetY 64, 116 < 160, so the map scrolls and the
                  // piece stays near the middle.
                  if (map.offsetY <= 0 || this.y + 16 >= GameState.screenHeight / 2) {
                     map.state = 0;
                     this.nextAction = 10;
                     this.actionMode = 1;
                     this.facing = 0;
                     break;
                  }

                  this.nextAction = 0;
                  map.state = 10;
                  this.actionMode = 1;
                  this.facing = 0;
                  break;
               case 2:
                  // Going down, the piece moves while it is in the upper half, or once the map's
                  // bottom edge is on screen. map.height is multiplied by 16 to compare in pixels.
                  if (this.y < GameState.screenHeight / 2 || map.height * 16 - map.offsetY <= GameState.screenHeight) {
                     map.state = 0;
                     this.nextAction = 20;
                     this.actionMode = 2;
                     this.facing = 1;
                     break;
                  }

                  this.nextAction = 0;
                  map.state = 20;
                  this.actionMode = 2;
                  this.facing = 1;
                  break;
               case 3:
                  // Going left, the piece moves when the map is at its left edge or the piece is
                  // in the right half of the screen.
                  if (map.offsetX <= 0 || this.x >= GameState.screenWidth / 2) {
                     map.state = 0;
                     this.nextAction = 30;
                     this.actionMode = 3;
                     this.facing = 2;
                     break;
                  }

                  this.nextAction = 0;
                  map.state = 30;
                  this.actionMode = 3;
                  this.facing = 2;
                  break;
               case 4:
                  // Going right, the piece moves while it is in the left half, or once the map's
                  // right edge is on screen.
                  if (this.x < GameState.screenWidth / 2 || map.width * 16 - map.offsetX <= GameState.screenWidth) {
                     map.state = 0;
                     this.nextAction = 40;
                     this.actionMode = 4;
                     this.facing = 3;
                     break;
                  }

                  this.nextAction = 0;
                  map.state = 40;
                  this.actionMode = 4;
                  this.facing = 3;
            }

            // The piece moves tickDelta pixels and stops at the screen edges. The + 16 checks keep
            // a 16-pixel tile inside the screen.
            switch (this.nextAction) {
               case 10:
                  if (this.y > 0) {
                     this.y -= tickDelta;
                  }
                  break;
               case 20:
                  if (this.y + 16 < GameState.screenHeight) {
                     this.y += tickDelta;
                  }
                  break;
               case 30:
                  if (this.x > 0) {
                     this.x -= tickDelta;
                  }
                  break;
               case 40:
                  if (this.x + 16 < GameState.screenWidth) {
                     this.x += tickDelta;
                  }
            }

            int screenWidth = GameState.screenWidth;
            int screenHeight = GameState.screenHeight;
            // The map scrolls tickDelta pixels, and only while map remains beyond the screen edge
            // in that direction.
            switch (map.state) {
               case 10:
                  if (map.offsetY > 0) {
                     map.offsetY -= tickDelta;
                  }
                  break;
               case 20:
                  if (map.height * 16 - map.offsetY > screenHeight) {
                     map.offsetY += tickDelta;
                  }
                  break;
               case 30:
                  if (map.offsetX > 0) {
                     map.offsetX -= tickDelta;
                  }
                  break;
               case 40:
                  if (map.width * 16 - map.offsetX > screenWidth) {
                     map.offsetX += tickDelta;
                  }
            }

            // After the last step the idle sprite returns at once, one frame before the landing
            // tile is judged.
            if (GameState.stepsLeft == 0 && this.blockedTicks == 0) {
               this.actionMode = 0;
            }
         }
      } else {
         // While stopped is nonzero the piece never walks. Every frame marks the side busy and
         // requests an interaction. Message 3 is skipped on the frame a public building set
         // pauseShown, so that building's message stays up, and later frames show message 3.
         GameState.actionBusy = true;
         GameState.interactRequested = true;
         if (!this.pauseShown) {
            GameState.showMessage = true;
            GameState.messageId = 3;
            System.out.println("-------------停留-------------");
         }

         this.pauseShown = false;
      }
   }
}
