/**
 * Ten skill kinds, picked by index, each attack a target Player2's food at an SP cost. skillResult
 * predicts the outcome: 0 when the hero lacks SP, 1 when the target's food is below the cost so
 * food is wiped and gold is charged, 2 when food covers it. skillLoss gives the food cost on its
 * own. apply does the same checks and changes hero.SP, target.food and target.gold. Kinds 8 and 9
 * also change SP, and kind 8 player.stopped, inside skillResult itself, so every call of either
 * method repeats those changes.
 */
public final class SkillType
{

    SkillType(int kind) {
        names = (new String[] {
            "\u9668\u77F3", "\u51DD\u795E", "\u6D41\u661F", "\u6551\u8D4E", "\u70C8\u7130", "\u86EE\u6A2A", "\u9738\u738B", "\u7834\u80C6", "\u5723\u5370", "\u56DE\u6625"
        });
        this.kind = kind;
        // A kind outside 0 to 9 throws ArrayIndexOutOfBoundsException here, so the constructor
        // decides the valid range for every later switch.
        name = names[kind];
    }

    /**
     * Each case compares hero.SP with the kind's threshold and target.food with the kind's cost.
     * For example, kind 2 with SP 2, strength 30 and food 15 has cost 20, and since 15 < 20 it
     * returns 1. Cases whose SP check fails break out to the final return 0.
     */
    public final int skillResult(Hero hero, Player2 player, Player2 target) {
        switch(kind) {
        default:
            return 0;

        case 0: // '\0'
            if(hero.SP > 2)
                if(target.food < hero.strength)
                    return 1;
                else
                    return 2;
            break;

        case 1: // '\001'
            if(hero.SP > 2)
                if(target.food < hero.strength)
                    return 1;
                else
                    return 2;
            break;

        case 2: // '\002'
            if(hero.SP > 1)
                if(target.food < hero.strength - 10)
                    return 1;
                else
                    return 2;
            break;

        case 3: // '\003'
            if(hero.SP > 1)
                if(target.food < hero.strength - 10)
                    return 1;
                else
                    return 2;
            break;

        case 4: // '\004'
            if(hero.SP > 1)
                if(target.food < hero.strength - 8)
                    return 1;
                else
                    return 2;
            break;

        case 5: // '\005'
            if(hero.SP > 1)
                if(target.food < hero.strength - 8)
                    return 1;
                else
                    return 2;
            break;

        case 6: // '\006'
            if(hero.SP > 2)
                if(target.food < hero.strength + 15)
                    return 1;
                else
                    return 2;
            break;

        case 7: // '\007'
            if(hero.SP > 3)
                if(target.food < hero.strength + 30)
                    return 1;
                else
                    return 2;
            break;

        case 8: // '\b'
            if(hero.SP > 0)
            {
                // The SP spent here lowers the value tested just below, so SP 2 becomes 1 and the
                // kind-8 prediction then returns 0.
                hero.SP--;
                player.stopped = 0;
            }
            if(hero.SP > 1)
                if(target.food < hero.strength - 8)
                    return 1;
                else
                    return 2;
            break;

        case 9: // '\t'
            if(hero.SP > 0)
            {
                // The net effect is +2 SP capped at 10: SP 9 becomes 8, then 11, then 10. At SP 0
                // nothing is added.
                hero.SP--;
                hero.SP += 3;
                if(hero.SP > 10)
                    hero.SP = 10;
            }
            if(hero.SP > 1)
                if(target.food < hero.strength - 8)
                    return 1;
                else
                    return 2;
            break;
        }
        return 0;
    }

    /**
     * The costs match the ones used by skillResult and apply for kinds 0 to 7. Kinds 8 and 9
     * return plain strength, the same cost their apply cases use. An unknown kind gives 0. The
     * cost can be negative when strength is small: kind 2 with strength 5 gives -5.
     */
    public final int skillLoss(Hero hero) {
        int damage = 0;
        switch(kind)
        {
        default:
            break;

        case 0: // '\0'
            damage = hero.strength;
            break;

        case 1: // '\001'
            damage = hero.strength;
            break;

        case 2: // '\002'
            damage = hero.strength - 10;
            break;

        case 3: // '\003'
            damage = hero.strength - 10;
            break;

        case 4: // '\004'
            damage = hero.strength - 8;
            break;

        case 5: // '\005'
            damage = hero.strength - 8;
            break;

        case 6: // '\006'
            damage = hero.strength + 15;
            break;

        case 7: // '\007'
            damage = hero.strength + 30;
            break;

        case 8: // '\b'
            damage = hero.strength;
            break;

        case 9: // '\t'
            damage = hero.strength;
            break;
        }
        return damage;
    }

    /**
     * Each case spends SP only if the threshold passes, then takes the cost from food. When food
     * is short, food drops to 0 and gold drops by strength * 20, with no floor at zero. For
     * example, kind 0 with SP 5, strength 12 and food 7 leaves SP 2, food 0 and gold 240 lower.
     */
    public final void apply(Hero hero, Player2 player, Player2 target) {
        switch(kind)
        {
        case 0: // '\0'
            if(hero.SP > 2)
            {
                hero.SP -= 3;
                if(target.food >= hero.strength)
                    target.food -= hero.strength;
                else
                {
                    target.food = 0;
                    target.gold -= hero.strength * 20;
                }
            }
            break;

        case 1: // '\001'
            if(hero.SP > 2)
            {
                hero.SP -= 3;
                if(target.food >= hero.strength)
                    target.food -= hero.strength;
                else
                {
                    target.food = 0;
                    target.gold -= hero.strength * 20;
                }
            }
            break;

        case 2: // '\002'
            if(hero.SP > 1)
            {
                hero.SP -= 2;
                if(target.food >= hero.strength - 10)
                    target.food -= hero.strength - 10;
                else
                {
                    target.food = 0;
                    target.gold -= hero.strength * 20;
                }
            }
            break;

        case 3: // '\003'
            if(hero.SP > 1)
            {
                hero.SP -= 2;
                if(target.food >= hero.strength - 10)
                    target.food -= hero.strength - 10;
                else
                {
                    target.food = 0;
                    target.gold -= hero.strength * 20;
                }
            }
            break;

        case 4: // '\004'
            if(hero.SP > 1)
            {
                // Kinds 4 and 5 require more than 1 SP but take only 1.
                hero.SP--;
                if(target.food >= hero.strength - 8)
                    target.food -= hero.strength - 8;
                else
                {
                    target.food = 0;
                    target.gold -= hero.strength * 20;
                }
            }
            break;

        case 5: // '\005'
            if(hero.SP > 1)
            {
                hero.SP--;
                if(target.food >= hero.strength - 8)
                    target.food -= hero.strength - 8;
                else
                {
                    target.food = 0;
                    target.gold -= hero.strength * 20;
                }
            }
            break;

        case 6: // '\006'
            if(hero.SP > 2)
            {
                hero.SP -= 3;
                if(target.food >= hero.strength + 15)
                    target.food -= hero.strength + 15;
                else
                {
                    target.food = 0;
                    target.gold -= hero.strength * 20;
                }
            }
            break;

        case 7: // '\007'
            if(hero.SP > 3)
            {
                hero.SP -= 4;
                if(target.food >= hero.strength + 30)
                    target.food -= hero.strength + 30;
                else
                {
                    target.food = 0;
                    // Kind 7 is the only kind with a gold multiplier of 28 rather than 20.
                    target.gold -= hero.strength * 28;
                }
            }
            break;

        case 8: // '\b'
            if(hero.SP > 0)
            {
                hero.SP--;
                // The point spent here comes before the attack check, so SP 4 becomes 3 and then 0
                // after the attack, while SP 3 becomes 2 and no attack happens.
                player.stopped = 0;
            }
            if(hero.SP > 2)
            {
                hero.SP -= 3;
                if(target.food >= hero.strength)
                    target.food -= hero.strength;
                else
                {
                    target.food = 0;
                    target.gold -= hero.strength * 20;
                }
            }
            break;

        case 9: // '\t'
            if(hero.SP > 0)
            {
                hero.SP--;
                // The gain comes before the attack check: SP 1 becomes 3, which is enough to
                // attack, leaving 0.
                hero.SP += 3;
                if(hero.SP > 10)
                    hero.SP = 10;
            }
            if(hero.SP > 2)
            {
                hero.SP -= 3;
                if(target.food >= hero.strength)
                    target.food -= hero.strength;
                else
                {
                    target.food = 0;
                    target.gold -= hero.strength * 20;
                }
            }
            break;
        }
    }

    /**
     * The name table is rebuilt for each instance, and name is fixed by kind at construction.
     */
    String names[];
    int kind;
    String name;
}
