import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The special-equipment screen (GameState modes 8 and 9, InventoryScreen), entered from the menu's status page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InventoryTest {
    private static short[] slot(int member, int tab) throws Exception {
        return ((short[][][]) Game.get("ItemTables.partySlots"))[member][tab];
    }

    @Test
    public void a_equipsAnItemIntoTheHerosSlotAndRefusesOneAboveHisLevel() throws Exception {
        Game.toMap();
        Game.call("InventoryScreen.addItem", 5, 5, 1); // test set-up: a level-10 item for tab 5
        Game.key(-6);
        Game.waitScreen(11);
        Game.key(-5);
        assertEquals(8, Game.num("GameState.screenMode"));

        Game.touch(160, 250); // first cell of tab 0: the start item (attack +5, defence +2)
        Game.touch(540, 190); // confirm
        assertEquals(0, slot(0, 0)[4]);
        assertEquals(-1, ((short[][][]) Game.get("ItemTables.inventoryItems"))[0][0][0]); // left the bag
        assertEquals(25, ((short[][]) Game.get("ItemTables.baseStats"))[0][0]);
        assertTrue((Boolean) Game.get("InventoryScreen.messageVisible"));
        Game.key(-5);
        assertFalse((Boolean) Game.get("InventoryScreen.messageVisible"));

        Game.touch(451, 200); // tab 5
        Game.touch(160, 250);
        Game.touch(540, 190);
        assertEquals(-1, slot(0, 5)[0]);
        assertTrue((Boolean) Game.get("HudPainter.messageVisible")); // level too low
    }

    @Test
    public void b_aTouchedTabMovesByKeysAndTheEquippedItemComesOff() throws Exception {
        Game.closeMessage();
        Game.key(-7); // back from the picker to the tabs
        Game.touch(451, 200); // tab 5: its slot is empty, so the picker opens on it
        assertEquals(5, Game.num("InventoryScreen.selectedTab"));
        Game.key(-7);
        int[] keys = {-4, -2, -3, -1}, tabs = {4, 0, 1, 5};
        for (int i = 0; i < keys.length; i++) {
            Game.key(keys[i]);
            assertEquals(tabs[i], Game.num("InventoryScreen.selectedTab"));
        }

        Game.touch(160, 200); // tab 0 holds the start item: choose or remove
        assertTrue((Boolean) Game.get("GameState.isActionMenuOpen"));
        Game.key(-2);
        Game.key(-5); // remove
        assertEquals(-1, slot(0, 0)[0]);
        short[] back = ((short[][][]) Game.get("ItemTables.inventoryItems"))[0][0];
        assertEquals(0, back[4]);
        assertEquals(1, back[11]);
        assertEquals(20, ((short[][]) Game.get("ItemTables.baseStats"))[0][0]);
    }

    @Test
    public void c_theStatusPagesSlotWordsOpenTheTabUnderTheTap() throws Exception {
        int[] xs = {495, 440}, tabs = {5, 4}; // slot i: x 150 + 60 * i, 52 px wide
        for (int i = 0; i < xs.length; i++) {
            while (Game.num("GameState.screenMode") != 1) {
                Game.key(-7); // back to the status page
            }
            Game.touch(xs[i], 200);
            assertEquals(tabs[i], Game.num("InventoryScreen.selectedTab"));
        }
    }
}
