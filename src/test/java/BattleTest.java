import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** A random encounter on chapter 1's map, fought with the battle's touch commands (TouchUi's icons). */
public class BattleTest {
    /** Test set-up: the encounter state Combat.checkEvents sets, then the loading screen (7) into the battle. */
    static void randomBattle() throws Exception {
        Game.set("ItemTables.enemyPool", Game.get("ResourceTable.encounterPool"));
        Game.set("BattleCanvas.difficulty", Game.get("ResourceTable.difficulty"));
        Game.set("MainGameCanvas.scriptedFight", false);
        Game.set("MainGameCanvas.encounterFight", true);
        Game.call("MainGameCanvas.fadeOutTo", 7);
        for (int i = 0; i < 100 && Game.screen() == 8; i++) {
            Game.sleep(20); // from a fight still open: its fade-out first
        }
        assertEquals(8, Game.waitScreen(8));
    }

    /** Waits until a member's gauge is full and the command menu is open; false once the battle is decided. */
    static boolean waitMenu() throws Exception {
        for (int i = 0; i < 400 && Game.screen() == 8 && Game.num("BattleCanvas.battleState") < 11; i++) {
            if (Game.num("BattleCanvas.battleState") == 0 && Game.num("BattleCanvas.pendingAction") == -100) {
                return true;
            }
            Game.sleep(50);
        }
        return false;
    }

    /** The attack icon, then the left soft key strikes the highlighted monster. */
    static void attack() throws Exception {
        Game.touch(548, 185);
        Game.key(-6);
    }

    /** A private field of the running battle. */
    static Object battle(String name) throws Exception {
        Object battle = Game.get("MainGameCanvas.battle");
        Field f = battle.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(battle);
    }

    @Test
    public void aRandomEncounterIsWonWithSkillItemAndAttacksAndGivesExpLevelAndStones() throws Exception {
        Game.toMap();
        Game.set("MainGameCanvas.noemy", false);
        ((int[]) Game.get("ItemTables.memberExp"))[0] = 30; // 10 short of level 2
        for (int i = 0; i < 300 && Game.screen() == 10; i++) {
            Game.key(i / 3 % 2 == 0 ? -4 : -3); // right and left until a monster meets the hero
        }
        assertEquals(8, Game.waitScreen(8));
        short[][] stats = (short[][]) Game.get("ItemTables.curStats");

        assertTrue(waitMenu());
        for (int[] monster : (int[][]) battle("unitStats")) {
            monster[2] = 70; // HP: a critical skill (hero's 5 % crit) hits for up to 68 and would end a one-monster fight
        }
        Game.touch(584, 307); // skill list
        Game.touch(300, 70); // the first learned skill, 5 MP
        Game.key(-6); // on the highlighted monster
        Game.sleep(300);
        assertEquals(60 - 5, stats[0][3]);

        assertTrue(waitMenu());
        stats[0][2] = 50;
        int potions = Game.bagCount(300);
        Game.touch(95, 183); // the bag (GameState, screen 11)
        Game.waitScreen(11);
        Game.key(-5); // into the list
        Game.key(-5); // the first consumable, 300 (+100 HP)
        assertEquals(8, Game.waitScreen(8));
        int[] hero = ((int[][]) Game.get("TouchUi.unitRegions"))[0];
        Game.touch(hero[1] + 25, hero[2] + 35);
        Game.sleep(300);
        assertEquals(150, stats[0][2]);
        assertEquals(potions - 1, Game.bagCount(300));

        while (waitMenu()) {
            attack();
        }
        assertEquals(11, Game.num("BattleCanvas.battleState")); // 战斗胜利
        int exp = ((int[]) battle("rewards"))[0];
        int stones = Game.num("ItemTables.stones");
        boolean levelAlert = false;
        for (int i = 0; i < 10 && Game.screen() == 8; i++) {
            Game.key(-5); // exp, level-up, stones
            levelAlert |= Game.num("MainGameCanvas.alertType") == -6 && Game.num("MainGameCanvas.alertValue") == 2;
        }
        assertEquals(10, Game.waitScreen(10));
        assertTrue(levelAlert);
        assertEquals(30 + exp, Game.num("ItemTables.memberExp", 0));
        assertEquals(2, Game.num("ItemTables.memberLevels", 0));
        assertTrue(Game.num("ItemTables.stones") >= stones + 14); // 20 x 70..140 %
    }
}
