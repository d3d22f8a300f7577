/*
 * Models one of twelve regions. The constructor looks up its name, starting population, hero
 * capacity and up to three starting heroes by identifier. build either places a new building in an
 * empty slot or upgrades the building already there, and reports the outcome through
 * GameState.dialogOpen and errorCode. income totals the income of one building type; after that it
 * returns the stored total until build sets incomeDirty back to false.
 */
import com.calrero.api.ui.Image;

public final class Region
{

  String[] regionNames;
  int id;
  int income;
  int baseIncome;
  Building[] buildings;
  Hero[] heroes;
  int[] heroSlots;
  boolean full;
  String name;
  int population;
  int heroCount;
  int soldiers;
  int engineers;
  int spare;
  boolean incomeDirty;
  int[] startPopulations;
  int funds;
  int[] newBuildingPrices;
  int[][] startHeroes;

  Region(int identifier)
  {

    this.regionNames = new String[] { "\u6c74\u4eac", "\u4e34\u5b89", "\u897f\u4eac", "\u5e73\u6c5f", "\u671d\u6b4c", "\u897f\u5c90", "\u5357\u90fd", "\u4e1c\u9c81", "\u6d1b\u9633", "\u5df4\u90e1", "\u6c5f\u9675", "\u5434\u90e1" };
    this.soldiers = 50;
    this.engineers = 50;
    this.startPopulations = new int[] { 8000, 4000, 3000, 3000, 9000, 3000, 3000, 3000, 7000, 4000, 3000, 3000 };
    this.newBuildingPrices = new int[] { 100, 200, 400, 300 };
    this.heroSlots = new int[] { 20, 6, 6, 6, 20, 6, 6, 6, 20, 6, 6, 6 };
    this.startHeroes = new int[][] { { 0, 8, 11 }, { 3, 6, -1 }, { 2, 10, -1 }, { 5, 7, -1 }, { 13, 20, 16 }, { 14, 18, -1 }, { 21, 24, -1 }, { 19, 22, -1 }, { 26, 30, 38 }, { 32, 34, -1 }, { 28, 35, -1 }, { 36, 31, -1 } };

    this.id = identifier;
    this.buildings = new Building[12];

    // Regions 0, 4 and 8 start with 2000 funds and base income 200; all others get 1000 and 100.
    if ((identifier == 0) || (identifier == 4) || (identifier == 8))
      this.funds = 2000;
    else
      this.funds = 1000;

    if ((identifier == 0) || (identifier == 4) || (identifier == 8))
      this.baseIncome = 200;
    else
      this.baseIncome = 100;
    this.population = this.startPopulations[identifier];
    // Hero capacity is 20 for regions 0, 4 and 8 and 6 for the rest, so the three starting heroes
    // always fit.
    this.heroes = new Hero[this.heroSlots[identifier]];
    this.name = this.regionNames[identifier];
    addHeroes(identifier);
    for (int k = 0; k < this.heroes.length; k++)
    {
      if (this.heroes[k] != null)
      {
        this.heroCount += 1;
      }
    }
  }

  private void addHeroes(int identifier)
  {
    // A -1 entry marks an empty starting slot, and heroes go into slots 0 to 2 in table order.
    for (int t = 0; t < 3; t++)
      if (this.startHeroes[identifier][t] != -1)
        this.heroes[t] = new Hero(this.startHeroes[identifier][t]);
  }

  public final void build(Image image, int buildingType, int building, int x, int y, int owner)
  {
    // buildingType is the slot from 0 to 11 and building is the type used to index prices. A
    // filled slot holding a different type is left unchanged and opens no dialog.
    if (this.buildings[buildingType] == null)
    {
      // Owner 1 may build even when funds are short, and the price is still subtracted. errorCode
      // 1 marks too few funds here and in the upgrade branch.
      if ((this.funds < this.newBuildingPrices[building]) && (owner != 1))
      {
        GameState.dialogOpen = true;
        GameState.errorCode = 1;
      }
      else
      {
        this.buildings[buildingType] = new Building(image, building, x, y, owner);
        this.incomeDirty = false;
        this.funds -= this.newBuildingPrices[building];
        GameState.dialogOpen = true;
        GameState.errorCode = 0;
      }
    }
    else if (building == this.buildings[buildingType].type)
    {
      // At level 3 nextUpgradeCost is 0, so the check passes whenever funds are not negative. The
      // level then goes to 4 and is pulled back to 3 with errorCode 2, and nothing is charged.
      // Otherwise the charge is the price at the new level, the same value nextUpgradeCost
      // returned; for example a type-0 building going from level 1 to 2 costs 1200.
      if (this.funds >= this.buildings[buildingType].nextUpgradeCost())
      {
        this.buildings[buildingType].level += 1;
        if (this.buildings[buildingType].level > 3)
        {
          this.buildings[buildingType].level = 3;
          GameState.dialogOpen = true;
          GameState.errorCode = 2;
        }
        else
        {
          this.incomeDirty = false;
          Building upgraded = this.buildings[buildingType];
          this.funds -= (upgraded.level < 4 ? upgraded.buildPrices[upgraded.type][upgraded.level] : 0);
          GameState.dialogOpen = true;
          GameState.errorCode = 3;
        }
      }
      else
      {
        GameState.dialogOpen = true;
        GameState.errorCode = 1;
      }
    }
  }

  public final void addHero(Hero h)
  {
    // Stores h in the first empty slot. If every slot is taken, full is set on the last pass and h
    // is not stored.
    for (int i = 0; i < this.heroes.length; i++)
    {
      if (this.heroes[i] == null)
      {
        this.heroes[i] = h;
        h.alive = false;
        this.heroCount += 1;
        this.full = false;
        return;
      }

      if (i == (this.heroes.length - 1))
      {
        this.full = true;
      }
    }
  }

  public final int income(int incomeType)
  {
    // incomeDirty false means the total must be recomputed. Each rollIncome is added onto the
    // existing income rather than replacing it. For type 0 a second rollIncome call feeds
    // baseIncome, so its random bonus can differ from the first.
    if (!this.incomeDirty)
    {
      for (int b = 0; b < 12; b++)
      {
        if ((this.buildings[b] != null) && (this.buildings[b].type == incomeType))
        {
          this.income += this.buildings[b].rollIncome();
          if (incomeType == 0)
          {
            this.baseIncome += this.buildings[b].rollIncome();
          }
        }
      }
      this.incomeDirty = true;
    }
    return this.income;
  }
}
