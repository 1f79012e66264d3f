import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The upgrade page of the game menu (UpgradeScreen, screenMode 2), reached by its tab on the menu's left strip. */
public class UpgradeScreenTest {
    /** Test set-up: chapter 1's event opens level 0 (MapTest); the test opens the levels it needs itself. */
    private static void openPage(int level, boolean opened, int stones) throws Exception {
        if (Game.midlet == null) {
            Game.toMap();
        }
        if (Game.screen() == 10) {
            Game.key(-6);
            Game.touch(60, 90); // the strip's second tab
        }
        assertEquals(2, Game.num("GameState.screenMode"));
        ((boolean[]) Game.get("UpgradeScreen.unlocked"))[Math.min(level, 5)] = opened;
        Game.set("UpgradeScreen.level", level);
        Game.set("ItemTables.stones", stones);
    }

    private static void refused(String message) throws Exception {
        Game.key(-5);
        assertEquals(message, Game.get("HudPainter.messageText"));
        assertFalse((Boolean) Game.get("GameState.isSelectMode")); // no confirm dialog
    }

    @Test
    public void buysTheNextLevelAfterTheConfirmSeesTheResultAndOpensASlot() throws Exception {
        openPage(0, true, 1500);
        int hp = Game.num("ItemTables.baseStats", 0, 2);
        Game.key(-5);
        assertTrue((Boolean) Game.get("GameState.isSelectMode")); // the confirm dialog
        Game.key(-5); // yes
        assertEquals(1, Game.num("UpgradeScreen.level"));
        assertEquals(500, Game.num("ItemTables.stones"));
        assertEquals(hp + 20, Game.num("ItemTables.baseStats", 0, 2)); // level 1's HP gain (UpgradeScreen.levelStatGains)
        assertTrue((Boolean) Game.get("UpgradeScreen.upgraded")); // the result panel, one page per hero
        Game.key(-5);
        Game.key(-5);
        assertTrue((Boolean) Game.get("UpgradeScreen.showInfo")); // then the skills it raised
        Game.key(-5);
        Game.key(-5);
        assertFalse((Boolean) Game.get("UpgradeScreen.showInfo"));
        Game.key(-2); // the slot row, slot 0 (opened)
        Game.key(-5);
        assertEquals(4, Game.num("GameState.screenMode")); // its equipment list
        assertTrue((Boolean) Game.get("GameState.isEquipMode"));
        Game.key(-7);
        assertEquals(2, Game.num("GameState.screenMode"));
        Game.key(-7);
        Game.key(-7);
        assertEquals(10, Game.waitScreen(10));
    }

    @Test
    public void refusesALevelNotOpenedTheMaximumLevelAndTooFewStones() throws Exception {
        openPage(2, false, 5000);
        refused("\u672a\u5f00\u542f"); // level 2 not opened
        Game.closeMessage();
        openPage(6, false, 50000);
        refused("\u5df2\u5347\u81f3\u6ee1\u7ea7"); // maximum level
        Game.closeMessage();
        openPage(3, true, 9999); // from level 3 on a level costs 10000
        Game.key(-5);
        Game.key(-5); // yes
        assertEquals("\u7075\u77f3\u4e0d\u8db3", Game.get("HudPainter.messageText"));
        assertEquals(3, Game.num("UpgradeScreen.level"));
        assertEquals(9999, Game.num("ItemTables.stones"));
        Game.closeMessage(); // closing it offers the stones purchase (-2); back to the page
        Game.key(-7);
        assertEquals(11, Game.waitScreen(11));
    }
}
