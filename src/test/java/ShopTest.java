import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shop keeper on chapter 1's map (actor 10, script 3): page menu, buy page, quantity dialog. */
public class ShopTest {
    private static int owned() throws Exception {
        return Game.num("ItemTables.inventoryItems", 0, 0, 11); // template 0, one of them at the start
    }

    @Test
    public void buysWithSpiritStonesAndIsRefusedWhenShort() throws Exception {
        Game.toMap();
        for (int i = 0; i < 60 && Game.num("MainGameCanvas.actionTarget") != 10; i++) {
            Game.key(-3); // west, up to the shop keeper
        }
        Game.key(-5); // talk
        Game.key(-5); // his line; then the shop's page menu: sell, buy, close
        assertTrue((Boolean) Game.get("MainGameCanvas.pageMenuOpen"));
        Game.key(-2);
        Game.key(-5);
        assertEquals(11, Game.waitScreen(11));
        assertEquals(6, Game.num("GameState.listCount")); // the six special equipment templates
        Game.key(-5); // into the list
        Game.key(-5); // the first (300 spirit stones): quantity dialog
        Game.key(-5); // buy one
        assertEquals(200, Game.num("ItemTables.stones"));
        assertEquals(2, owned());
        Game.closeMessage();
        Game.key(-5);
        assertTrue((Boolean) Game.get("GameState.dialogOpen"));
        Game.key(-5); // 300 more: refused
        assertTrue((Boolean) Game.get("HudPainter.messageVisible"));
        assertEquals(200, Game.num("ItemTables.stones"));
        assertEquals(2, owned());
        Game.closeMessage();
        Game.key(-7); // back to the page menu
        Game.key(-7); // and out of it
        assertEquals(10, Game.waitScreen(10));
        assertFalse((Boolean) Game.get("MainGameCanvas.pageMenuOpen"));
    }
}
