import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BackToTitleTest {
    @Test
    public void theGameMenuGoesBackToTheTitleAndExitEndsTheMidlet() throws Exception {
        Game.toMap();
        assertEquals(1, Game.num("ResourceTable.currentMusic")); // chapter 1's track
        Game.key(-6);
        assertEquals(11, Game.screen()); // the game menu
        Game.touch(60, 330); // its system tab: save, settings, help, back to the title, load
        Game.key(-2);
        Game.key(-2);
        Game.key(-2);
        Game.key(-5);
        Game.key(-5); // yes
        assertEquals(4, Game.waitScreen(4)); // through screen 13
        while ((Boolean) Game.get("MainGameCanvas.transitioning")) {
            Game.sleep(50);
        }
        assertEquals(2, Game.num("ResourceTable.currentMusic"));
        Game.key(-1); // exit
        Game.key(-5);
        assertEquals(12, Game.screen());
        Game.key(-5); // yes: destroyApp ends the MIDlet, the thread's last step
        for (int i = 0; i < 40 && Game.get("Midlet.instance") != null; i++) {
            Game.sleep(50);
        }
        assertFalse((Boolean) Game.get("MainGameCanvas.running"));
        assertNull(Game.get("Midlet.instance"));
    }
}
