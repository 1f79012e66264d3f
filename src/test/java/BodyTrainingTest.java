import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Body training: the map's round touch button at (479, 266) sends key mask 128, which opens the choice box. */
public class BodyTrainingTest {
    @Test
    public void spendsSpiritOnABodyLevelUpToTheCap() throws Exception {
        Game.toMap();
        int hp = Game.num("ItemTables.baseStats", 0, 2);
        Game.touch(504, 291);
        assertTrue((Boolean) Game.get("ItemTables.menuVisible"));
        Game.key(-5); // the first choice: train
        assertEquals(1, Game.num("ItemTables.bodyLevel"));
        assertEquals(900, Game.num("GameState.money")); // 100 spirit for the first level
        assertEquals(hp + 20, Game.num("ItemTables.baseStats", 0, 2));
        Game.closeMessage();

        Game.set("ItemTables.bodyLevel", 31); // test set-up: past the last level the box offers (30)
        Game.touch(504, 291);
        assertFalse((Boolean) Game.get("ItemTables.menuVisible"));
        assertEquals("\u5df2\u5347\u81f3\u6ee1\u7ea7", Game.get("HudPainter.messageText"));
        assertEquals(900, Game.num("GameState.money"));
    }
}
