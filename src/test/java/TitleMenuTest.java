import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TitleMenuTest {
    private static int cursor() throws Exception {
        return Game.num("MainGameCanvas.menuCursor");
    }

    @Test
    public void optionsCycleAndOpenTheirScreens() throws Exception {
        Game.toTitle();
        Game.key(-5); // ends the title's prompt
        // /config.hy gives no "more games" addresses: start, music, help, about, exit
        assertArrayEquals(new byte[]{0, 2, 3, 4, 5}, (byte[]) Game.get("MainGameCanvas.menuOptions"));
        Game.key(-1);
        assertEquals(4, cursor()); // up from the first option wraps to the last
        Game.key(-5);
        assertEquals(12, Game.screen()); // exit asks first; the right soft key says no
        Game.key(-7);
        Game.key(-2);
        assertEquals(0, cursor()); // down from the last wraps to the first
        Game.key(-5);
        assertEquals(16, Game.screen()); // start: the save-slot panel
        Game.key(-7);
        Game.key(-2);
        Game.key(-5);
        assertEquals(3, Game.screen()); // music and volume
        Game.key(-5);
        Game.key(-2);
        Game.key(-5);
        assertEquals(5, Game.screen());
        assertSame(Game.get("GameText.introText"), Game.get("MainGameCanvas.infoLines")); // help
        Game.key(-7);
        Game.key(-2);
        Game.key(-5);
        assertEquals(5, Game.screen());
        assertSame(Game.get("GameText.creditsText"), Game.get("MainGameCanvas.infoLines")); // about
        Game.key(-7);
        assertEquals(4, Game.screen());
    }
}
