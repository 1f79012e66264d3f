import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodePanelTest {
    private static boolean flag(String name) throws Exception {
        return (Boolean) Game.get("MainGameCanvas." + name);
    }

    private static int leaderX() throws Exception {
        Object leader = ((Object[]) Game.get("ResourceTable.actors"))[Game.num("ItemTables.partyIds", 0)];
        return leader.getClass().getField("x").getShort(leader);
    }

    /** Opens the panel at the top bar's corner, shows its buttons, touches one, closes the panel. */
    private static void useButton(int y) throws Exception {
        Game.touch(415, 25);
        assertTrue(flag("codePanelOpen"));
        Game.touch(250, 270);
        Game.touch(485, y);
        Game.touch(415, 25);
        Game.key(35); // dismisses the panel's closing message
    }

    @Test
    public void theCodePanelTogglesTheFlagsTheMapReads() throws Exception {
        Game.toMap();
        Game.set("MainGameCanvas.noemy", false);
        Game.set("ResourceTable.encounterRate", 1); // a battle at every step unless noemy
        useButton(178);
        assertTrue(flag("noemy"));
        assertEquals(10000000, Game.num("ItemTables.stones"));
        assertEquals(10000000, Game.num("GameState.money"));
        useButton(235);
        assertTrue(flag("nohit"));
        useButton(304);
        int x = leaderX();
        Game.key(-4);
        Game.key(-4);
        int moved = leaderX() - x;
        assertEquals(10, Game.screen());
        assertTrue(moved > 0 && moved % 25 == 0); // fastWalk: steps of 25 px
        useButton(178);
        Game.key(-3);
        Game.key(-3);
        assertEquals(7, Game.waitScreen(7)); // noemy off: the step meets a battle
    }
}
