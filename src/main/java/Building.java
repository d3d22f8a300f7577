/*
 * Models one building placed on a region: its type and level index fixed price and income tables.
 * nextUpgradeCost reads the price of the next level. rollIncome returns the table income plus a
 * random bonus that only type 0 gets.
 */
import com.calrero.api.ui.Image;
import java.util.Random;

public final class Building
{

  String[] buildingNames = { "\u519c\u7530", "\u5175\u8425", "\u5e02\u573a", "\u6821\u573a" };
  String[] shopNames = { "\u7814\u7a76\u6240", "\u5f53\u94fa", "\u5ba2\u6808", "\u94b1\u5e84", "\u6742\u8d27\u94fa", "\u9a7f\u7ad9" };
  /**
   * Rows are building types and columns are levels 0 to 3, so a type-1 building at level 0 has a
   * next-level cost of 800.
   */
  int[][] buildPrices = { { 100, 600, 1200, 2000 }, { 200, 800, 2000, 4000 }, { 400, 3000, 8000, 20000 }, { 300, 1000, 2500, 5000 } };
  int[][] incomeTable = { { 300, 800, 1300, 1800 }, { 800, 2000, 4000, 8000 }, { 500, 800, 1800, 3000 }, { 200, 500, 1000, 3000 } };
  int[][] upgradeCosts = { { 500, 1000, 1500 }, { 300, 800, 1500 }, { 400, 1000, 2000 }, { 200, 800, 1600 }, { 200, 400, 600 }, { 500, 1000, 1500 } };
  int type;
  int level;
  Image image;
  Random random;
  int x;
  int y;
  int owner;
  int randomBonus;

  Building(Image image, int buildingType, int x, int y, int owner)
  {
    this.image = image;
    this.type = buildingType;
    this.x = x;
    this.y = y;
    this.owner = owner;
    this.random = new Random();
  }

  public final int nextUpgradeCost()
  {
    if (this.level < 3)
    {
      return this.buildPrices[this.type][(this.level + 1)];
    }
    // Level 3 has no further step, so the cost reads as 0.
    return 0;
  }

  public final int rollIncome()
  {
    if (this.type == 0)
      this.randomBonus = Math.abs(this.random.nextInt() % 200);
    else
      this.randomBonus = 0;
    return this.incomeTable[this.type][this.level] + this.randomBonus;
  }
}
