import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, walking, NPC talk, chest, scripted event and task hint on chapter 1's map (data/chapter1.py). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    private static Object actor(int i) throws Exception {
        return ((Object[]) Game.get("ResourceTable.actors"))[i];
    }

    private static Object leader() throws Exception {
        return actor(Game.num("ItemTables.partyIds", 0));
    }

    private static int pos(Object actor, String axis) throws Exception {
        return actor.getClass().getField(axis).getShort(actor);
    }

    /** Test set-up: puts the leader at (x, y). */
    private static void place(int x, int y) throws Exception {
        leader().getClass().getField("x").setShort(leader(), (short) x);
        leader().getClass().getField("y").setShort(leader(), (short) y);
    }

    /** Presses the direction key steps times. */
    private static void walk(int code, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            Game.key(code);
        }
    }

    private static boolean is(String field) throws Exception {
        return (Boolean) Game.get(field);
    }

    /** The first line GameText.wrapText made of the credits page's text, or "" before the first paint. */
    private static String creditsLine() throws Exception {
        char[] line = ((char[][]) Game.get("GameText.wrappedLines"))[0];
        return line == null ? "" : new String(line);
    }

    @Test
    public void a_newGameLoadsChapterOneAndLandsAtTheStart() throws Exception {
        Game.toTitle();
        Game.key(-5); // ends the title's prompt
        Game.key(-5); // start
        assertEquals(16, Game.screen());
        Game.key(-5); // the empty slot
        Game.key(-5); // enter the game
        assertEquals(7, Game.waitScreen(7));
        assertEquals(9, Game.waitScreen(9)); // the entry script runs first
        assertEquals(1, Game.num("MainGameCanvas.chapterIndex"));
        assertEquals(168, pos(leader(), "x")); // tile (10, 10), the map's start
        assertEquals(172, pos(leader(), "y"));
        assertEquals("第一章 青石村", ((String[]) Game.get("Bonus.chapterNames"))[1]);
        assertTrue(Game.num("MainGameCanvas.fadeTimer") < 40); // the header with the chapter name is up
        Game.toMap();
        assertEquals(10, Game.screen());
    }

    @Test
    public void b_arrowsMoveTheHeroTheCameraFollowsAndSoDoesTheParty() throws Exception {
        Game.toMap();
        ((byte[]) Game.get("ItemTables.partyIds"))[1] = 1; // test set-up: the second hero in the party
        Game.set("ItemTables.partyCount", 1);
        Game.call("ItemTables.refreshParty");
        Object member = actor(1);
        place(400, 300);
        walk(-4, 8);
        int x = pos(leader(), "x");
        assertTrue(x > 400 && (x - 400) % 7 == 0);
        assertEquals(x - 320, Game.num("Camera.x"));
        assertTrue(pos(member, "x") > 400 && pos(member, "x") < x);
        for (int i = 0; i < 4; i++) {
            Game.touch(90, 330); // the down arrow
        }
        assertTrue(pos(leader(), "y") > 300);
        assertEquals(pos(leader(), "y") - 180, Game.num("Camera.y"));
    }

    @Test
    public void c_wallsAndTheMapsEdgeStopTheHeroAndTheCameraStaysOnTheMap() throws Exception {
        Game.toMap();
        place(400, 380);
        walk(-2, 6);
        assertEquals(24, pos(leader(), "y") / 16); // the wall is row 25
        place(40, 40);
        walk(-3, 6);
        walk(-1, 6);
        assertEquals(1, pos(leader(), "x") / 16); // the blocked border at the edge
        assertEquals(1, pos(leader(), "y") / 16);
        assertEquals(0, Game.num("Camera.x"));
        assertEquals(0, Game.num("Camera.y"));
        place(920, 600);
        walk(-4, 6);
        walk(-2, 6);
        assertEquals(58, pos(leader(), "x") / 16);
        assertEquals(38, pos(leader(), "y") / 16);
        assertEquals(960 - 640, Game.num("Camera.x"));
        assertEquals(640 - 360, Game.num("Camera.y"));
    }

    @Test
    public void d_confirmAtAnNpcOpensItsTalk() throws Exception {
        Game.toMap();
        place(210, 172);
        walk(-4, 6); // up to the village head at tile (15, 10)
        assertEquals(8, Game.num("MainGameCanvas.actionType"));
        Game.touch(580, 290); // the confirm button
        Game.sleep(200);
        assertTrue(is("MainGameCanvas.popupOpen"));
        assertEquals("村长", Game.get("MainGameCanvas.popupTitle"));
        assertNotNull(Game.get("GameState.portraitImage"));
        Game.key(-5);
        Game.sleep(300);
        assertTrue(is("MainGameCanvas.listOpen")); // the talk goes on with a choice
        Game.key(-2);
        Game.key(-5); // "wait a while"
        Game.sleep(200);
        assertEquals("想好了再来找我。", new String((char[]) Game.get("MainGameCanvas.popupChars")));
        Game.key(-5);
        assertFalse(is("MainGameCanvas.popupOpen"));
        assertEquals(-1, Game.num("Bonus.script"));
    }

    @Test
    public void e_aChestGivesItsRewardOnceAndDisappears() throws Exception {
        Game.toMap();
        int before = Game.bagCount(300);
        place(168, 210);
        walk(-2, 6); // up to the chest at tile (10, 15)
        assertEquals(32, Game.num("MainGameCanvas.actionType"));
        Game.key(-5);
        assertTrue(is("MainGameCanvas.alertOpen"));
        assertEquals(before + 2, Game.bagCount(300));
        Game.sleep(300);
        Game.key(-5);
        assertFalse(is("MainGameCanvas.alertOpen"));
        Object chest = actor(8);
        assertFalse((Boolean) chest.getClass().getMethod("isVisible").invoke(chest));
        assertTrue((Boolean) Game.call("MainGameCanvas.isUnlocked", 300)); // kept by a save: SaveLoadTest
        assertFalse((Boolean) Game.call("MainGameCanvas.isUnlocked", 301));
        chest.getClass().getMethod("setVisible", boolean.class).invoke(chest, true); // test set-up: shown again
        walk(-1, 2);
        walk(-2, 3);
        assertEquals(32, Game.num("MainGameCanvas.actionType"));
        Game.key(-5);
        assertFalse(is("MainGameCanvas.alertOpen"));
        assertEquals(before + 2, Game.bagCount(300));
    }

    @Test
    public void f_anEventActorRunsItsScriptThenWalkingResumes() throws Exception {
        Game.toMap();
        place(168, 130);
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < 8 && Game.screen() == 10; i++) {
            Game.key(-1); // into the trigger at tile (10, 5)
        }
        for (int i = 0; i < 500 && Game.screen() != 10; i++) {
            if (Game.screen() == 8) {
                seen.add("battle");
                Game.call("MainGameCanvas.fadeOutTo", 14); // the battle has its own test: leave it as an escape does
                Game.waitScreen(9);
            } else if (Game.screen() == 15 && is("MainGameCanvas.continueReady")) {
                seen.add("panel"); // "-点击屏幕继续-" is up
                Game.touch(580, 290); // the confirm button
                assertEquals(9, Game.screen());
            } else if (is("MainGameCanvas.popupOpen")) {
                seen.add((String) Game.get("MainGameCanvas.popupTitle"));
                Game.key(-5);
            } else if (is("MainGameCanvas.alertOpen")) {
                seen.add("alert");
                Game.key(-5);
            } else if (is("Bonus.flashing")) {
                seen.add("flash");
            } else if (is("MainGameCanvas.creditsShown")) {
                seen.add("credits");
                String line = ((String[]) Game.get("GameText.creditsText"))[Game.num("MainGameCanvas.creditsIndex")];
                for (int k = 0; k < 10 && !line.equals(creditsLine()); k++) {
                    Game.sleep(60); // each paint wraps the line anew
                }
                assertEquals(line, creditsLine()); // its last glyph too
                Game.touch(600, 340); // the back button
            } else if (is("Bonus.storyShowing")) {
                seen.add("story");
                Game.key(-7);
            }
            Game.sleep(100);
        }
        assertEquals(10, Game.screen());
        for (String s : new String[]{"flash", "山妖", "battle", "panel", "alert", "story", "credits"}) {
            assertTrue(s, seen.contains(s));
        }
        assertTrue((Boolean) Game.call("MainGameCanvas.isSeen", 2));
        assertTrue(((boolean[]) Game.get("UpgradeScreen.unlocked"))[0]);
        int y = pos(leader(), "y");
        walk(-2, 3);
        assertTrue(pos(leader(), "y") > y);
        walk(-1, 6); // the trigger again: the event does not rerun
        assertEquals(10, Game.screen());
    }

    @Test
    public void g_theHintKeyShowsTheCurrentTasksHint() throws Exception {
        Game.toMap();
        Game.key(42);
        Game.sleep(200);
        assertTrue(is("MainGameCanvas.popupOpen"));
        assertEquals(-6, Game.num("MainGameCanvas.popupCode"));
        assertEquals("提示:去和村长说说话。", new String((char[]) Game.get("MainGameCanvas.popupChars")));
        Game.key(-5);
        assertFalse(is("MainGameCanvas.popupOpen"));

        Arrays.fill((byte[]) Game.get("MainGameCanvas.taskStates"), (byte) 0); // test set-up: no task given
        int tick = Game.num("MainGameCanvas.screenTick");
        Game.key(42);
        Game.sleep(200);
        assertFalse(is("MainGameCanvas.popupOpen")); // no hint to show
        assertTrue(Game.num("MainGameCanvas.screenTick") > tick + 5); // and the game loop goes on
    }
}
