import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/** Saving from the game menu's system tab, back to the title, and loading that slot from the save-slot panel (16). */
public class SaveLoadTest {
    private static String progress() throws Exception {
        Object hero = ((Object[]) Game.get("ResourceTable.actors"))[0];
        Field x = hero.getClass().getField("x");
        return "chapter " + Game.num("MainGameCanvas.chapterIndex") + " x " + x.get(hero)
                + " party " + Game.num("ItemTables.partyIds", 1) + " count " + Game.num("ItemTables.partyCount")
                + " level " + Game.num("ItemTables.memberLevels", 0) + " item " + Game.num("ItemTables.bagSlots", 3, 1)
                + " stones " + Game.num("ItemTables.stones") + " gold " + Game.num("GameState.money")
                + " upgrade " + Game.num("UpgradeScreen.level") + " body " + Game.num("ItemTables.bodyLevel")
                + " seen " + Game.call("MainGameCanvas.isSeen", 0) + " chest " + Game.call("MainGameCanvas.isUnlocked", 300);
    }

    @Test
    public void savesTheSlotAndLoadsItBackFromTheTitle() throws Exception {
        Game.toMap();
        Game.key(-3);
        Game.key(-3); // a few steps west
        // test set-up: progress that differs from a new game's
        ((byte[]) Game.get("ItemTables.partyIds"))[1] = 1;
        Game.set("ItemTables.partyCount", 1);
        Game.call("ItemTables.addLevels", 0, 4);
        Game.call("ItemTables.addItem", 300, 3, Game.get("ItemTables.bagSlots"), 100);
        Game.set("ItemTables.stones", 777);
        Game.set("GameState.money", 888);
        Game.set("UpgradeScreen.level", 2);
        Game.set("ItemTables.bodyLevel", 5);
        Game.call("MainGameCanvas.setUnlocked", 300); // chest 300 opened
        String saved = progress();

        Game.key(-6);
        Game.touch(60, 330); // system tab: save, settings, help, back to the title, load
        Game.set("Bonus.miniGameState", 1);
        Game.key(-5); // save: refused during a mini-game
        assertEquals("\u5c0f\u6e38\u620f\u4e2d\u4e0d\u80fd\u5b58\u6863", Game.get("HudPainter.messageText"));
        assertEquals(-1, Game.num("MainGameCanvas.slotData", 0, 3)); // slot 0 still empty
        Game.closeMessage();
        Game.set("Bonus.miniGameState", 0);
        Game.key(-5);
        Game.key(-5); // save into slot 0 (gqjl_l1, and the slot list gqjl_l0)
        assertEquals(1, Game.num("MainGameCanvas.slotData", 0, 3));
        Game.set("UpgradeScreen.level", 0); // test set-up: what a new game does not reset is forgotten
        Arrays.fill((long[]) Game.get("MainGameCanvas.unlockFlags"), 0L);
        Arrays.fill((long[]) Game.get("MainGameCanvas.seenFlags"), 0L);
        Game.key(-5);
        Game.key(-2);
        Game.key(-2);
        Game.key(-2);
        Game.key(-5);
        Game.key(-5); // back to the title
        assertEquals(4, Game.waitScreen(4));
        for (int i = 0; i < 20 && Game.screen() != 16; i++) {
            Game.key(-5); // start
        }
        Game.key(-5); // the used slot 0: enter the game, delete
        Game.key(-5);
        assertEquals(10, Game.waitScreen(10));
        while ((Boolean) Game.get("MainGameCanvas.transitioning")) {
            Game.sleep(50);
        }
        assertEquals(saved, progress());
        Object chest = ((Object[]) Game.get("ResourceTable.actors"))[8];
        assertFalse((Boolean) chest.getClass().getMethod("isVisible").invoke(chest)); // the opened chest stays hidden
    }
}
