import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchTest {
    private static int leaderX() throws Exception {
        Object leader = ((Object[]) Game.get("ResourceTable.actors"))[Game.num("ItemTables.partyIds", 0)];
        return leader.getClass().getField("x").getShort(leader);
    }

    @Test
    public void touchRegionsGiveWhatTheirKeysGive() throws Exception {
        Game.toTitle();
        Game.touch(300, 200); // any touch ends the title's prompt
        Game.touch(580, 290); // confirm: the first option, start
        assertEquals(16, Game.screen());
        Game.touch(260, 180); // the selected slot card: confirm
        Game.touch(300, 180); // the new-game button
        assertEquals(7, Game.waitScreen(7));
        Game.set("MainGameCanvas.noemy", true);
        for (int i = 0; i < 100 && (Game.screen() != 10 || (Boolean) Game.get("MainGameCanvas.transitioning")); i++) {
            Game.touch(320, 180); // confirms the entry script's dialogues and alert
        }
        int x = leaderX();
        Game.touch(150, 265); // the right arrow
        Game.touch(150, 265);
        int stepped = leaderX() - x;
        Game.sleep(300);
        assertTrue(stepped > 0 && stepped % 7 == 0);
        assertEquals(x + stepped, leaderX()); // stops when released
        Game.touch(50, 20); // left soft key: the menu
        assertEquals(11, Game.screen());
        Game.touch(600, 330); // its back button
        assertEquals(10, Game.screen());
        Game.set("MainGameCanvas.noemy", false);
        Game.set("ResourceTable.encounterRate", 1);
        Game.touch(150, 265);
        Game.touch(150, 265);
        assertEquals(8, Game.waitScreen(8));
        for (int i = 0; i < 100 && Game.num("BattleCanvas.pendingAction") != -100; i++) {
            Game.sleep(100);
        }
        Game.touch(540, 180); // the attack icon of the command menu
        assertEquals(2, Game.num("BattleCanvas.battleState")); // choosing the target, as confirm on "attack"
        assertEquals(0, Game.num("BattleCanvas.pendingAction"));
    }
}
