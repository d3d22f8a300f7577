/*
 * Builds a hero from an index into parallel stat tables. It copies strength, wisdom, leadership
 * and the name, and creates a SkillType from the cost table. drawSprite is a static helper that
 * draws a given image at a point.
 */
import com.calrero.api.ui.Graphics;
import com.calrero.api.ui.Image;

public final class Hero
{
  String[] heroNames = { "\u5b8b\u6c5f", "\u5362\u4fca\u4e49", "\u5434\u7528", "\u516c\u5b59\u80dc", "\u5173\u80dc", "\u6797\u51b2", "\u6b66\u677e", "\u547c\u5ef6\u707c", "\u82b1\u8363", "\u9c81\u667a\u6df1", "\u6768\u5fd7", "\u674e\u9035", "\u6248\u4e09\u5a18", "\u59dc\u5b50\u7259", "\u9ec4\u98de\u864e", "\u5357\u5bab\u9002", "\u9ec4\u5929\u5316", "\u6bb7\u7ea2", "\u91d1\u5412", "\u674e\u9756", "\u54ea\u5412", "\u6768\u622c", "\u571f\u884c\u5b59", "\u96f7\u9707\u5b50", "\u9f99\u987b\u864e", "\u6768\u4efb", "\u66f9\u64cd", "\u5218\u5907", "\u5b59\u6743", "\u8bf8\u845b\u4eae", "\u5178\u97e6", "\u53f8\u9a6c\u61ff", "\u592a\u53f2\u6148", "\u8d75\u4e91", "\u5f20\u98de", "\u5173\u7fbd", "\u5468\u745c", "\u5f20\u8fbd", "\u9b4f\u5ef6", "\u79e6\u660e", "\u674e\u5e94", "\u987e\u5927\u5ac2", "\u5b59\u4e8c\u5a18", "\u59b2\u5df1", "\u7533\u516c\u8c79", "\u6563\u5b9c\u751f", "\u95fb\u4ef2", "\u9c81\u8083", "\u5927\u4e54", "\u8c82\u8749", "\u5e9e\u7edf" };

  /**
   * heroNames and the four number tables are parallel with 51 entries each, so a valid heroIndex
   * is 0 to 50; every starting hero index used by Region falls in that range.
   */
  int[] force = { 60, 85, 50, 70, 85, 95, 75, 85, 70, 85, 75, 85, 70, 50, 95, 50, 80, 80, 80, 95, 90, 96, 50, 80, 65, 75, 80, 50, 70, 50, 
    90, 80, 80, 90, 85, 90, 70, 60, 70, 80, 80, 70, 80, 50, 70, 60, 80, 80, 60, 60, 70 };

  int[] intelligence = { 80, 75, 90, 75, 70, 75, 50, 75, 65, 50, 60, 40, 65, 95, 65, 90, 60, 65, 65, 80, 70, 75, 75, 45, 40, 75, 80, 75, 
    70, 90, 50, 80, 70, 70, 50, 60, 80, 70, 60, 80, 70, 80, 70, 90, 80, 80, 90, 80, 70, 70, 80 };

  int[] command = { 90, 80, 75, 70, 75, 80, 80, 70, 70, 75, 60, 75, 70, 90, 80, 60, 70, 65, 65, 85, 75, 70, 60, 70, 60, 80, 90, 80, 80, 
    85, 60, 70, 70, 80, 70, 80, 90, 70, 60, 70, 65, 70, 70, 95, 80, 75, 85, 70, 80, 90, 70 };

  /**
   * cost ranges from 1 to 10, and skill gets cost minus 1, e.g. index 0 with cost 1 gives
   * SkillType(0).
   */
  int[] cost = { 1, 5, 4, 9, 3, 1, 6, 3, 2, 7, 8, 6, 2, 4, 3, 9, 10, 8, 1, 3, 7, 1, 8, 5, 6, 2, 4, 6, 9, 10, 3, 3, 5, 1, 7, 1, 2, 8, 5, 3, 8, 10, 
    5, 10, 6, 9, 1, 5, 4, 7, 8 };

  int SP = 10;
  String name;
  boolean alive;
  int index;
  int strength;
  int wisdom;
  int leadership;
  SkillType skill;
  boolean flag;
  int spare;

  /**
   * For example, index 1 takes strength 85, wisdom 75 and leadership 80, and because its cost is 5
   * it gets SkillType(4).
   */
  Hero(int heroIndex)
  {
    this.index = heroIndex;
    this.strength = this.force[heroIndex];
    this.wisdom = this.intelligence[heroIndex];
    this.leadership = this.command[heroIndex];
    this.name = this.heroNames[heroIndex];
    this.skill = new SkillType(this.cost[heroIndex] - 1);
  }

  public static void drawSprite(Graphics g, int x, int y, Image image)
  {
    g.drawImage(image, x, y, 0);
  }
}
