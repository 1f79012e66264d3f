/*
 * Boots the game and checks that it asks for the logo screen -1 first, reaches screen 3 with the
 * label, unit and skill tables loaded, and that confirming there leads to title screen 4 with
 * volume 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void startLoadsTheTablesAndReachesTheTitleMenu() throws Exception {
        Game.start();
        assertEquals(-1, Game.screen()); // /config.hy asks for the logo before the splash
        assertEquals(3, Game.waitScreen(3));
        assertNotNull(Game.get("ResourceTable.labels"));
        assertNotNull(Game.get("BattleCanvas.unitTable"));
        assertNotNull(Game.get("ItemTables.skillStats"));
        Game.key(-5);
        assertEquals(4, Game.waitScreen(4));
        assertEquals(4, Game.num("ResourceTable.volume"));
    }
}
