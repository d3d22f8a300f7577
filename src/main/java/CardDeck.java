/**
 * Holds one card of a given type, with tables of names, descriptions and costs indexed by that
 * type. use applies the card's effect by switching on the type, changing the acting player, the
 * opponent, the map flags or static GameState fields. Moves and roadblocks find the player's
 * target tile by adding the map offset to the screen point and dividing by 16. Types not listed in
 * the switch do nothing.
 */
public final class CardDeck
{
  String[] cardNames;
  String[] cardDescriptions;
  int[] costs;
  int count;
  int type;

  CardDeck(int cardType)
  {
    // The three tables are parallel with 23 entries each, so a card type indexes a name, a
    // description and a cost at the same position.
    this.cardNames = new String[] { "\u6218\u9f13", "\u75be\u884c\u9774", "\u98ce\u795e\u7b26", "\u8def\u969c", "\u4f5c\u5f0a\u5668", "\u8f6c\u5411\u5668", "\u7bad\u9635", "\u62c6\u8fc1\u8bc1", "\u9000\u5175\u7b26", "\u89c0\u97f3\u9732", "\u5206\u94b1\u5361", "\u9738\u738b\u5361", "\u795e\u5077\u5361", "\u505c\u7559\u5361", "\u68a6\u6e38\u5361", "\u8c41\u514d\u5361", "\u6e05\u9192\u5361", "\u6da8\u4ef7\u5361", "\u67e5\u5c01\u5361", "\u8717\u725b\u5361", "\u6539\u9020\u5668", "\u6124\u6012\u6c34", "\u6740\u624b" };

    this.cardDescriptions = new String[] { "\u8001\u864e\u673a\u8fd0\u884c\u540e\u70b9\u6570\u589e\u52a03\u70b9", "\u79fb\u52a8\u5230\u5f53\u524d\u5c4f\u5e55\u4efb\u610f\u4f4d\u7f6e", "\u6e05\u9664\u6cbf\u8def\u7684\u4e00\u5207\u969c\u788d\u7269", "\u4f7f\u4eba\u505c\u7559\u5728\u8bbe\u8def\u969c\u5904", "\u6307\u5b9a\u884c\u8d70\u6b65\u6570", "\u8c03\u8f6c\u5230\u76f8\u53cd\u7684\u65b9\u5411", "\u53d1\u5c04\u98de\u7bad\uff0c\u5bf9\u65b9\u8981\u4f4f\u96624\u5929", "\u62c6\u8fc1\u623f\u5c4b\u5f97\u5230\u76f8\u5e94\u91d1\u94b1", "\u653e\u51fa\u8b66\u62a5\uff0c\u6240\u6709\u4eba\u64a4\u79bb\u6218\u6597", "\u6062\u590d\u961f\u4f0d\u4e2d\u7684\u6b66\u5c06\u4f53\u529b", "\u4e0e\u654c\u65b9\u7684\u73b0\u91d1\u5e73\u5206", "\u5f3a\u5236\u6536\u8d2d\u522b\u4eba\u7684\u623f\u5c4b", "\u968f\u673a\u62a2\u593a\u5bf9\u624b\u7684\u5361\u7247\u6216\u9053\u5177", "\u505c\u7559\u5728\u539f\u5730", "\u4f7f\u5bf9\u624b\u4e27\u5931\u6536\u79df\u91d1\u3001\u4e70\u5730\u7b49\u6743\u5229", "\u53ef\u62b5\u6d88\u8fdb\u533b\u9662\u4e00\u6b21\uff0c\u8fdb\u76d1\u72f1\u4e00\u6b21", "\u4f7f\u68a6\u6e38\u5361\u5931\u6548", "1\u5929\u5185\u672c\u65b9\u6240\u6709\u5efa\u7b51\u6536\u53d6\u8d39\u7528\u52a01\u500d", "1\u5929\u5185\u5bf9\u65b9\u6240\u6709\u5efa\u7b51\u514d\u6536\u8fc7\u8def\u8d39", "1\u5929\u5185\u884c\u8d70\u6b65\u6570\u53ea\u80fd\u4e3a1", "\u6539\u9020\u5f53\u524d\u81ea\u5df1\u5efa\u7b51\u7269\u79cd\u7c7b", "\u62c6\u9664\u5f53\u524d\u623f\u5c4b\u4e00\u4e2a\u7b49\u7ea7,\u6301\u7eed\u4e00\u5929\u3002", "\u523a\u6740\u654c\u4eba\uff0c\u4f4f\u96623\u5929" };

    // The last three types cost 0.
    this.costs = new int[] { 800, 5000, 1500, 500, 1000, 1000, 3000, 500, 1000, 5000, 3000, 5000, 1000, 2000, 2000, 2000, 1000, 2000, 2000, 5000, 0, 0, 0 };

    this.count = 1;
    this.type = cardType;
  }

  public final void use(Player2 self, Player2 op, GameMap map)
  {
    switch (this.type)
    {
    case 12:
      // Type 12 clears only the opponent's first item slot and leaves any others.
      op.items[0] = null;
      break;
    case 19:
      op.tickCount = 1;
      break;
    case 1:
      // The target point is (targetX, targetY) in screen pixels. Adding the map offset
      // and dividing by 16 gives the tile, e.g. 40 + 8 gives column 3. The move happens only onto
      // a tile whose flag is nonzero.
      if (map.flags[((self.targetY + map.offsetY) / 16)][((self.targetX + map.offsetX) / 16)] != 0)
      {
        self.x = self.targetX;
        self.y = self.targetY;

        // After the move the four neighbours are tried in the order below, above, right, left. The
        // first tile with a nonzero flag sets facing and moveDir, and if none matches both keep
        // their old values. These reads need the target tile to have a row and column on every
        // side in the flags array.
        if (map.flags[(((self.targetY + map.offsetY) / 16) + 1)][((self.targetX + map.offsetX) / 16)] != 0)
        {
          self.facing = 1;
          self.moveDir = 2;
        }
        else if (map.flags[(((self.targetY + map.offsetY) / 16) - 1)][((self.targetX + map.offsetX) / 16)] != 0)
        {
          self.facing = 0;
          self.moveDir = 1;
        }
        else if (map.flags[((self.targetY + map.offsetY) / 16)][((self.targetX + map.offsetX) / 16 + 1)] != 0)
        {
          self.facing = 3;
          self.moveDir = 4;
        }
        else if (map.flags[((self.targetY + map.offsetY) / 16)][((self.targetX + map.offsetX) / 16 - 1)] != 0)
        {
          self.facing = 2;
          self.moveDir = 3;
        }

      }

      break;
    case 0:
      self.blockedTicks = 3;
      break;
    case 3:
      // The tile's previous flag is saved in coveredFlag before the tile is overwritten with 32,
      // since after the write it could no longer be read.
      if (map.flags[((self.targetY + map.offsetY) / 16)][((self.targetX + map.offsetX) / 16)] != 0)
      {
        self.coveredFlag = map.flags[((self.targetY + map.offsetY) / 16)][((self.targetX + map.offsetX) / 16)];

        map.flags[((self.targetY + map.offsetY) / 16)][((self.targetX + map.offsetX) / 16)] = 32;

        // roadblockX and roadblockY record the tile position in map pixels plus 3.
        self.roadblockX = (self.targetX + 3 + map.offsetX);

        self.roadblockY = (self.targetY + 3 + map.offsetY);
      }

      break;
    case 21:
      self.energy = 1;
      break;
    case 4:
      // Type 4 changes no player and only sets a static GameState flag shared by all.
      GameState.armedFlag = true;
      break;
    case 17:
      // Types 17 and 18 both act on the opponent's priceMultiplier: 17 raises it by one, for
      // example from 1 to 2, while 18 sets it to 0.
      op.priceMultiplier += 1;
      break;
    case 18:
      op.priceMultiplier = 0;
      break;
    case 11:
      // Flags from 9 up index fortresses at flag minus 9, so the player's tile must hold a
      // flag of at least 9.
      if (GameState.fortresses[(map.flags[((self.y + map.offsetY) / 16)][((self.x + map.offsetX) / 16)] - 9)] != null)
      {
        // Only an existing fortress is changed, and its owner becomes 0.
        GameState.fortresses[(map.flags[((self.y + map.offsetY) / 16)][((self.x + map.offsetX) / 16)] - 9)].owner = 0;
      }

      break;
    case 10:
      // Both players end up with the average of their gold, using integer division, so an odd
      // total loses one; for example 301 and 100 give 200 each.
      self.gold = ((self.gold + op.gold) / 2);
      op.gold = self.gold;
      break;
    default:
      break;
    }
  }
}
