import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PauseTest {
    /** The phone hides or shows the game's canvas (an incoming call, say). */
    private static void phone(String notify) throws Exception {
        Game.canvas.getClass().getMethod(notify).invoke(Game.canvas);
    }

    @Test
    public void hidingPausesAndATouchResumesTheScreenAndItsMusic() throws Exception {
        Game.toTitle();
        Game.key(-5); // ends the title's prompt
        Game.key(-2);
        Game.key(-5);
        assertEquals(3, Game.screen()); // the music and volume screen
        phone("hideNotify");
        assertEquals(-5, Game.screen());
        assertNull(Game.get("ResourceTable.player")); // the music stopped
        phone("showNotify");
        Game.touch(320, 180);
        assertEquals(3, Game.waitScreen(3));
        assertEquals(2, Game.num("ResourceTable.currentMusic"));
        assertNotNull(Game.get("ResourceTable.player"));
    }
}
