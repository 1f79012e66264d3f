import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlightTest {
    private static boolean flying() throws Exception {
        return (Boolean) Game.get("MainGameCanvas.flying");
    }

    private static int leaderY() throws Exception {
        Object leader = ((Object[]) Game.get("ResourceTable.actors"))[Game.num("ItemTables.partyIds", 0)];
        return leader.getClass().getField("y").getShort(leader);
    }

    @Test
    public void takingOffNeedsThePurchaseAndLandingNeedsOpenGround() throws Exception {
        Game.toMap();
        Game.touch(528, 233); // the fly button, key mask 512
        assertTrue((Boolean) Game.get("HudPainter.popupVisible"));
        assertFalse(flying());
        Game.sleep(200); // the message box opens before it takes the key that closes it
        Game.key(-5);
        ((byte[]) Game.get("MainGameCanvas.playerStats"))[1] = -100; // test only: the flight purchase owned
        Game.touch(528, 233);
        assertTrue(flying());
        for (int i = 0; i < 60 && leaderY() / 16 < 39; i++) {
            Game.key(-2); // over the wall at row 25 down to the map's blocked bottom row
        }
        Game.touch(528, 233);
        assertTrue(flying());
        Game.key(-1);
        Game.key(-1);
        Game.touch(528, 233);
        assertFalse(flying());
    }
}
