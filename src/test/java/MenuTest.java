import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (screen 11) opened by the left soft key on the map; its left strip is touched. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static void tap(int... xy) throws Exception {
        for (int i = 0; i < xy.length; i += 2) {
            Game.touch(xy[i], xy[i + 1]);
        }
    }

    private static int stat(String table, int unit, int col) throws Exception {
        return ((short[][]) Game.get("ItemTables." + table))[unit][col];
    }

    @Test
    public void statusBagEquipmentSettingsAndBack() throws Exception {
        Game.toMap();
        Game.key(-6);
        assertEquals(11, Game.waitScreen(11));
        Game.key(-4); // status page of the next hero
        assertEquals(1, Game.num("GameState.activeMember"));

        ((short[][]) Game.get("ItemTables.curStats"))[0][2] = 150; // test set-up: hero 0 hurt
        tap(60, 200, 345, 30, 180, 80, 180, 270); // bag, consumables tab, first item (HP +100), use
        assertEquals(true, Game.get("GameState.isRecoveryPanelOpen"));
        tap(260, 280); // OK for hero 0
        assertEquals(200, stat("curStats", 0, 2)); // healed up to the maximum
        assertEquals(4, stat("bagSlots", 3, 1)); // one of five used (rows: 0, 100, 200, 300, ...)

        Game.call("ItemTables.addItem", 200, 1, Game.get("ItemTables.bagSlots"), 100); // test set-up: 2 pills
        tap(167, 30, 180, 80, 180, 270, 358, 143, 250, 250); // pills tab, pill, use, quantity arrow, OK
        assertEquals(980, Game.num("GameState.money")); // 10 per pill
        assertEquals(20, Game.num("GameState.hpBonus", 0));

        Game.call("ItemTables.addItem", 0, 1, Game.get("ItemTables.bagSlots"), 100); // test set-up: a second attack +8
        Game.closeMessage();
        tap(460, 30, 180, 80, 180, 270); // equipment tab, the item, equip
        Game.key(-5); // the hero's first slot
        Game.key(-5); // OK
        assertEquals(0, stat("equipSlots", 0, 0));
        assertEquals(28, stat("baseStats", 0, 0));
        assertEquals(1, stat("bagSlots", 0, 1)); // one of two left the bag

        tap(60, 150, 160, 180, 200, 250); // pet page, its first equipment slot, equip
        tap(180, 80, 180, 270, 270, 270); // the bag's equipment (attack +8), choose, OK
        assertEquals(0, stat("equipSlots", 2, 0));
        assertEquals(22, stat("baseStats", 2, 0));

        tap(60, 320, 300, 110, 300, 110); // settings, volume row picked and opened
        Game.key(-4);
        assertEquals(5, Game.num("ResourceTable.volume"));
        Game.key(-7);
        tap(600, 330); // back to the map
        assertEquals(10, Game.waitScreen(10));
    }

    @Test
    public void usesPillsAndPetItemsByKeysAlone() throws Exception {
        Game.toMap();
        Game.call("ItemTables.addItem", 200, 2, Game.get("ItemTables.bagSlots"), 100); // test set-up: 2 pills
        int money = Game.num("GameState.money");
        int hp = Game.num("GameState.hpBonus", 0);
        Game.key(-6);
        tap(60, 200, 167, 30, 180, 80, 180, 270); // bag, pills tab, pill, use
        assertTrue((Boolean) Game.get("GameState.isUpgradeOpen"));
        Game.key(-2); // down to the quantity
        Game.key(-4); // 2
        Game.key(-2); // down to OK
        Game.key(-5);
        assertEquals(money - 20, Game.num("GameState.money"));
        assertEquals(hp + 20, Game.num("GameState.hpBonus", 0));
        Game.closeMessage();

        int petHp = Game.num("GameState.hpBonus", 2);
        tap(257, 30, 180, 80, 180, 270); // pet items tab, the first (HP +20), use
        assertTrue((Boolean) Game.get("GameState.isPetItemPanelOpen"));
        Game.key(-2); // down to OK
        Game.key(-5);
        assertEquals(petHp + 20, Game.num("GameState.hpBonus", 2));
        Game.closeMessage();
        Game.key(-7);
        tap(600, 330); // back to the map
        assertEquals(10, Game.waitScreen(10));
    }

    @Test
    public void withoutGoldForTheItemTheSlidersGoldComesBack() throws Exception {
        Game.toMap();
        Game.call("ItemTables.addItem", 3, 1, Game.get("ItemTables.bagSlots"), 100); // test set-up: item 3 (80 %, 20 gold)
        Game.key(-6);
        tap(60, 150, 160, 180, 200, 250); // pet page, its first equipment slot, equip: the bag's equipment
        for (int i = 0; ((short[][]) Game.get("GameState.listEntries"))[i][0] != 3; i++) {
            Game.key(-4);
        }
        Game.key(-5); // choose: the success slider
        Game.set("GameState.money", 150); // test set-up: gold for one 5 % step and nothing more
        Game.key(-4);
        assertEquals(0, Game.num("GameState.money"));
        Game.key(-2);
        Game.key(-5); // OK: the item's 20 gold cannot be paid
        assertEquals(150, Game.num("GameState.money"));
    }
}
