/*
 * Checks that buying through the purchase screen changes nothing in the game. The first test
 * snapshots stats, stones and gold, opens screen -2, picks option 6 and expects a failed payment
 * with all three unchanged. The second shows that a story gate refused twice keeps sending the
 * hero back to the map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class PurchaseTest {
    @Test
    public void thePurchaseScreenSendsTheBuyToTheBillingWhichGrantsNothing() throws Exception {
        Game.toMap();
        // Cloned so a later in-place change to the live array cannot make the comparison pass
        // against itself.
        byte[] stats = ((byte[]) Game.get("MainGameCanvas.playerStats")).clone();
        int stones = Game.num("ItemTables.stones");
        int money = Game.num("GameState.money");
        Game.key(-7);
        assertEquals(-2, Game.screen());
        assertEquals(9, ((byte[]) Game.get("MainGameCanvas.optionIds")).length);
        for (int i = 0; i < 6; i++) {
            Game.key(-2);
        }
        assertEquals(1, Game.num("MainGameCanvas.optionIds", 6)); // the sword flight
        Game.key(-5);
        assertEquals(-3, Game.num("MainGameCanvas.payState")); // "purchase failed"
        // The display still shows the game canvas after the buy.
        assertSame(Game.canvas, Display.getDisplay(Game.midlet).getCurrent());
        assertArrayEquals(stats, (byte[]) Game.get("MainGameCanvas.playerStats"));
        assertEquals(stones, Game.num("ItemTables.stones"));
        assertEquals(money, Game.num("GameState.money"));
        Game.key(-7);
        assertTrue((Boolean) Game.get("MainGameCanvas.purchaseMode"));
        Game.key(-7);
        assertEquals(10, Game.screen());
        Game.touch(528, 233); // the fly button: still refused
        assertFalse((Boolean) Game.get("MainGameCanvas.flying"));
    }

    @Test
    public void theStoryGateStaysClosedAfterARefusal() throws Exception {
        Game.toMap();
        for (int i = 0; i < 20 && Game.num("MainGameCanvas.actionType") != 8; i++) {
            Game.key(-4); // to NPC 1
        }
        for (int round = 0; round < 2; round++) {
            // At most ten presses per round; in the second round the first press also closes the
            // refusal left open.
            for (int i = 0; i < 10 && Game.screen() != -2; i++) {
                Game.key(-5); // (close the refusal,) talk, "go on" in the choice, the gate
                Game.sleep(200);
            }
            assertEquals(-2, Game.screen());
            assertEquals(0, Game.num("MainGameCanvas.optionIds", 0)); // the activation
            Game.key(-7);
            Game.sleep(300);
            assertEquals(10, Game.screen());
            assertEquals(5, Game.num("Bonus.current")); // the script's refusal line
        }
        // Bounded presses close any popup the refusal left open.
        for (int i = 0; i < 10 && (Boolean) Game.get("MainGameCanvas.popupOpen"); i++) {
            Game.key(-5);
        }
    }
}
