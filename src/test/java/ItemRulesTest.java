/*
 * Checks bag, stat and recovery rules on a party reset before each test. freshParty boots the
 * game, waits for screen 3, resets and initialises the party, and keeps the base and current stat
 * tables. Tests write into those tables as set-up and read them back after calls made through
 * Game.call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The bag, stat and recovery rules of ItemTables and GameState, on a fresh party (data/gen_i.py). */
public class ItemRulesTest {
    private short[][] base;
    private short[][] cur;

    @Before
    public void freshParty() throws Exception {
        Game.start();
        Game.waitScreen(3); // the tables are loaded
        Game.call("ItemTables.resetParty");
        Game.call("ItemTables.initParty");
        base = (short[][]) Game.get("ItemTables.baseStats");
        cur = (short[][]) Game.get("ItemTables.curStats");
    }

    @Test
    public void addItemStacksAndStopsAtTheBagsRowsAndUpdateBagEmptiesARow() throws Exception {
        // Three rows but a limit of 2 passed below, so row 2 shows whether addItem ever writes
        // past that limit.
        short[][] bag = new short[3][19];
        for (short[] row : bag) {
            Arrays.fill(row, (short) -1);
        }
        Game.call("ItemTables.addItem", 300, 2, bag, 2);
        Game.call("ItemTables.addItem", 301, 1, bag, 2);
        // Same id 300 again: the count in column 1 grows from 2 to 5 instead of a new row being
        // taken.
        Game.call("ItemTables.addItem", 300, 3, bag, 2);
        Game.call("ItemTables.addItem", 302, 1, bag, 2); // no free row among the first two
        assertArrayEquals(new short[]{300, 5, 20, 21, 9, 100}, Arrays.copyOf(bag[0], 6));
        assertEquals(301, bag[1][0]);
        assertEquals(-1, bag[2][0]);
        // Removing 2 of 5 leaves 3; removing the last 3 marks the whole row -1 again.
        Game.call("ItemTables.updateBag", 300, 2, bag, 2);
        assertEquals(3, bag[0][1]);
        Game.call("ItemTables.updateBag", 300, 3, bag, 2);
        assertArrayEquals(new short[]{-1, -1, -1}, Arrays.copyOf(bag[0], 3));
    }

    @Test
    public void refreshMemberFollowsLevelEquipmentAndPetGradeWithoutRefilling() throws Exception {
        // Current HP 30 is set below the new maximum so the refresh can be seen not to refill it.
        cur[0][2] = 30;
        Game.call("ItemTables.addLevels", 0, 1); // level 2: attack 20 + 4, HP 200 + 30
        assertEquals(24, base[0][0]);
        assertEquals(230, base[0][2]);
        short[][] equip = (short[][]) Game.get("ItemTables.equipSlots");
        equip[0][0] = 0; // attack +8
        equip[0][1] = 2; // HP +10 %
        Game.call("ItemTables.refreshMember", 0);
        assertEquals(32, base[0][0]);
        // 230 plus 10 % is 253; attack 24 plus 8 is 32.
        assertEquals(253, base[0][2]);
        assertEquals(30, cur[0][2]); // not refilled
        cur[0][2] = 999;
        Game.call("ItemTables.refreshMember", 0);
        assertEquals(253, cur[0][2]); // kept within the maximum
        ((byte[]) Game.get("ItemTables.petGrades"))[2] = 10; // 2 % per grade
        Game.call("ItemTables.refreshMember", 2);
        assertEquals(16, base[2][0]);
        assertEquals(168, base[2][2]);
    }

    @Test
    public void applyRecoveryHealsWithinTheMaximumAndRefusesFullOrFaintedMembers() throws Exception {
        cur[0][2] = 150;
        // Return 0 is a heal, and 150 plus 100 stops at the maximum of 200; return 1 means a full
        // member, 2 a fainted one.
        assertEquals(0, Game.call("GameState.applyRecovery", 0, 300, 1)); // HP +100
        assertEquals(200, cur[0][2]);
        assertEquals(1, Game.call("GameState.applyRecovery", 0, 300, 1)); // full
        cur[0][3] = 0;
        assertEquals(0, Game.call("GameState.applyRecovery", 0, 301, 2)); // MP +50 twice
        assertEquals(60, cur[0][3]);
        cur[0][2] = 0;
        assertEquals(2, Game.call("GameState.applyRecovery", 0, 301, 1)); // fainted
    }
}
