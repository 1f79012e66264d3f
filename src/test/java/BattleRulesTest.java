import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The battle's rules: damage, evade, exp at victory, escape, a scripted fight's drops, the spell, the end of a fight. A random battle with the hero and pet 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {
    /** A private method of the running battle, called with int and boolean arguments. */
    private static int call(String name, Object... args) throws Exception {
        Object battle = Game.get("MainGameCanvas.battle");
        for (Method m : battle.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return (Integer) Game.invoke(m, battle, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Test set-up: seeds Rng so that its next nextInt(0, 100) returns roll. */
    private static void nextRoll(int roll) throws Exception {
        long seed = 0;
        while (new Random(seed).nextInt(101) != roll) {
            seed++;
        }
        ((Random) Game.get("Rng.random")).setSeed(seed);
    }

    @Test
    public void a_damageEvadeAndExpSharesFollowTheRules() throws Exception {
        Game.toMap();
        ((byte[]) Game.get("ItemTables.partyIds"))[1] = 2; // pet 2 fights in battle position 1
        Game.set("ItemTables.partyCount", 1);
        byte[] levels = (byte[]) Game.get("ItemTables.memberLevels");
        levels[0] = 3;
        levels[1] = 5;
        BattleTest.randomBattle();
        assertTrue(BattleTest.waitMenu());
        // Monsters are level 1 (chapter 1's difficulty): 20 exp each, 20 % less per level the member is above.
        int monsters = Game.num("BattleCanvas.monsterCount");
        int[] rewards = (int[]) BattleTest.battle("rewards");
        assertEquals(12 * monsters, rewards[0]);
        assertEquals(20 * monsters, rewards[1]);

        short[][] base = (short[][]) Game.get("ItemTables.baseStats");
        int[] monster = ((int[][]) BattleTest.battle("unitStats"))[0];
        base[0][0] = 100;
        monster[1] = 50;
        assertEquals(66, call("computeBaseDamage", false, 0, 0)); // 100² / (100 + 50)
        Game.set("BattleCanvas.critFlag", true);
        assertEquals(112, call("computeBaseDamage", false, 0, 0)); // attack x 1.5
        Game.set("BattleCanvas.critFlag", false);
        monster[1] = 30000;
        assertEquals(1, call("computeBaseDamage", false, 0, 0));
        monster[0] = 100;
        base[2][1] = 50;
        assertEquals(66, call("computeCounterDamage", false, 1, 0)); // on pet 2's defence

        monster[1] = 50;
        monster[4] = 101; // the monster's evade %
        int hp = monster[2];
        assertEquals(-9999, call("computeDamage", 0, 0, false));
        monster[4] = 0;
        int damage = call("computeDamage", 0, 0, false);
        assertTrue(damage >= 59 && damage <= 72); // 66 x 90..110 %
        assertEquals(hp - damage, monster[2]);
        Game.set("BattleCanvas.pendingAction", 10); // a monster's blow
        base[2][8] = 101; // pet 2's evade %
        assertEquals(-9999, call("computeDamage", 1, 0, false));
        Game.set("BattleCanvas.pendingAction", -100);
    }

    @Test
    public void aa_noDamageKeepsTheHerosHpUnderAMonstersBlow() throws Exception {
        short[][] cur = (short[][]) Game.get("ItemTables.curStats");
        ((short[][]) Game.get("ItemTables.baseStats"))[0][8] = 0; // the hero never evades
        Game.set("BattleCanvas.pendingAction", 10); // a monster's blow on the hero
        int hp = cur[0][2];
        Game.set("MainGameCanvas.nohit", true); // the code panel's "no damage"
        assertTrue(call("computeDamage", 0, 0, false) > 0);
        assertEquals(hp, cur[0][2]);
        Game.set("MainGameCanvas.nohit", false);
        assertEquals(hp - call("computeDamage", 0, 0, false), cur[0][2]);
        Game.set("BattleCanvas.pendingAction", -100);
    }

    @Test
    public void ab_theShopsDamageOverTimeItemStartsAMonstersDebuff() throws Exception {
        assertEquals(5, Game.num("ItemTables.shopList", 8, 0)); // sold in chapter 1's shop
        ((short[][]) Game.get("ItemTables.equipSlots"))[0][0] = 5; // test set-up: bought and equipped
        Game.call("BattleCanvas.sumProcRates", 0);
        int[] debuff = ((int[][]) BattleTest.battle("monsterDebuffTimers"))[0];
        for (int i = 0; i < 100 && debuff[1] == 0; i++) {
            call("computeBaseDamage", true, 0, 0); // the hero's hit rolls the item's 20 % proc
        }
        assertEquals(10, debuff[0]); // 10 % of the monster's HP
        assertEquals(3, debuff[1]); // for three of its turns
    }

    @Test
    public void b_escapeSucceedsOnARollAboveFifty() throws Exception {
        assertTrue(BattleTest.waitMenu());
        nextRoll(50);
        Game.touch(55, 310); // escape
        Game.sleep(200);
        assertEquals("逃跑失败", Game.get("HudPainter.messageText"));
        Game.closeMessage();
        assertTrue(BattleTest.waitMenu());
        nextRoll(51);
        Game.touch(55, 310);
        Game.sleep(200);
        assertEquals("成功逃跑", Game.get("HudPainter.messageText"));
        Game.closeMessage();
        assertEquals(10, Game.waitScreen(10));
    }

    @Test
    public void c_escapeIsRefusedInAScriptedFight() throws Exception {
        Game.toMap(); // back on the map
        Game.set("MainGameCanvas.scriptedFight", true); // set up as Bonus's battle command does
        Game.set("BattleCanvas.mode", 0);
        Game.set("BattleCanvas.scriptedMonsterCount", 2);
        ((byte[]) Game.get("BattleCanvas.scriptedMonsterIds"))[0] = 1; // fb.hy's monster 1, no drop
        ((byte[]) Game.get("BattleCanvas.scriptedMonsterIds"))[1] = 0; // monster 0, which drops item 300
        Game.set("MainGameCanvas.continueFlag", true);
        Game.call("MainGameCanvas.fadeOutTo", 7);
        assertEquals(8, Game.waitScreen(8));
        assertTrue(BattleTest.waitMenu());
        Game.touch(55, 310);
        Game.sleep(200);
        assertEquals("无法逃跑", Game.get("HudPainter.messageText"));
        assertEquals(0, Game.num("BattleCanvas.battleState"));
        assertEquals(8, Game.screen());
    }

    @Test
    public void ca_aScriptedFightsDropComesFromTheMonsterThatCarriesIt() throws Exception {
        int[] rewards = (int[]) BattleTest.battle("rewards");
        assertEquals(Game.num("BattleCanvas.partyUnitCount") + 2, rewards.length); // exp shares, stones, one drop
        assertEquals(300, rewards[rewards.length - 1]);
    }

    @Test
    public void cb_theSpellByTheLeftSoftKeySpendsSpiritAndDownsEveryMonster() throws Exception {
        Game.closeMessage(); // 无法逃跑
        assertTrue(BattleTest.waitMenu());
        Game.set("GameState.money", 10000); // test set-up: the spell's 10000 spirit
        Game.touch(580, 60); // the spell command
        assertEquals(14, Game.num("BattleCanvas.battleState"));
        Game.key(-6);
        assertEquals(0, Game.num("GameState.money"));
        for (int i = 0; i < 100 && Game.num("BattleCanvas.battleState") != 11; i++) {
            Game.sleep(50);
        }
        assertEquals(11, Game.num("BattleCanvas.battleState")); // 战斗胜利
        for (int i = 0; i < 10 && Game.screen() == 8; i++) {
            Game.key(-5); // exp, stones, drop
        }
        assertEquals(9, Game.waitScreen(9)); // back to the script's screen, as continueFlag asks
    }

    @Test
    public void d_expFollowsTheCurveAndLevelsAtVictory() throws Exception {
        // exp from level L to L + 1: (5(L-1)² + 30(L-1) + 40) / 1 (data/gen_i.py): 40, 75, 120
        assertEquals(2, Game.call("ItemTables.levelsGained", 3, 115)); // member 3: level 1, no exp yet
        assertEquals(1, Game.call("ItemTables.levelsGained", 3, 114));
        Game.call("ItemTables.addMember", 3, 115);
        assertEquals(3, Game.num("ItemTables.memberLevels", 3));
        assertEquals(115, Game.num("ItemTables.memberExp", 3));
    }

    @Test
    public void e_theLastMonsterDownWhileAMembersGaugeIsFullEndsInVictory() throws Exception {
        BattleTest.randomBattle();
        assertTrue(BattleTest.waitMenu()); // the hero's gauge is full
        for (int[] monster : (int[][]) BattleTest.battle("unitStats")) {
            monster[2] = 0; // test set-up: the last blow of a turn downed every monster
        }
        Game.set("BattleCanvas.battleState", -1); // that turn ends: the gauge loop runs
        Game.sleep(300);
        assertEquals(11, Game.num("BattleCanvas.battleState")); // 战斗胜利
        for (int i = 0; i < 10 && Game.screen() == 8; i++) {
            Game.key(-5);
        }
        assertEquals(10, Game.waitScreen(10));
    }
}
