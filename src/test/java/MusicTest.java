import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Runs without a sound device here: the players still open and the game goes on. */
public class MusicTest {
    private static int volume() throws Exception {
        return Game.num("ResourceTable.volume");
    }

    @Test
    public void musicFollowsTheVolumeWithinZeroToEight() throws Exception {
        Game.start();
        Game.waitScreen(3);
        Game.key(-7); // no music
        assertEquals(4, Game.waitScreen(4));
        assertEquals(0, volume());
        assertEquals(2, Game.num("ResourceTable.currentMusic")); // the title's track, silent
        assertNull(Game.get("ResourceTable.player"));
        Game.key(-5); // ends the title's prompt
        Game.key(-2);
        Game.key(-5);
        assertEquals(3, Game.screen());
        Game.key(-3);
        assertEquals(0, volume());
        for (int i = 0; i < 9; i++) {
            Game.key(-4);
        }
        assertEquals(8, volume());
        assertNotNull(Game.get("ResourceTable.player"));
        for (int i = 0; i < 8; i++) {
            Game.key(-3);
        }
        assertEquals(0, volume());
        assertNull(Game.get("ResourceTable.player"));
    }
}
