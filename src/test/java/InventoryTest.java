import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The special-equipment screen (GameState modes 8 and 9, InventoryScreen), entered from the menu's status page. */
public class InventoryTest {
    private static short[] slot(int member, int tab) throws Exception {
        return ((short[][][]) Game.get("ItemTables.partySlots"))[member][tab];
    }

    @Test
    public void equipsAnItemIntoTheHerosSlotAndRefusesOneAboveHisLevel() throws Exception {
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
}
