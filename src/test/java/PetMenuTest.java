import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pet page of the menu (PetMenu); its three tabs sit at y 80 and a second tap on a tab confirms it. */
public class PetMenuTest {
    private static void tap(int... xy) throws Exception {
        for (int i = 0; i < xy.length; i += 2) {
            Game.touch(xy[i], xy[i + 1]);
        }
    }

    @Test
    public void joinsFeedsUpgradesAndLeaves() throws Exception {
        Game.toMap();
        ((byte[]) Game.get("ItemTables.petGrades"))[2] = 8; // test set-up: one grade below the second tier
        Game.key(-6);
        Game.waitScreen(11);
        tap(60, 150); // the pet page: pet 2's card
        assertEquals(3, Game.num("GameState.screenMode"));

        tap(300, 80, 300, 80); // join
        assertEquals(2, Game.num("ItemTables.partyIds", 1));

        tap(380, 80, 380, 80, 180, 270, 270, 190); // feed: pet items, first item (HP +20), choose, OK
        assertEquals(20, Game.num("GameState.hpBonus", 2));
        assertEquals(1, ((short[][]) Game.get("ItemTables.bagSlots"))[1][1]); // one of two fed

        tap(460, 80, 460, 80, 270, 190); // upgrade for 500 gold, OK
        assertEquals(9, Game.num("ItemTables.petGrades", 2));
        assertEquals(500, Game.num("GameState.money"));
        int skill = Game.num("ItemTables.unitSkillIds", 2, 0);
        assertEquals(2, Game.num("ItemTables.skillStats", skill, 12)); // grade 9 gives skill level 2

        tap(300, 80, 300, 80); // leave the party
        assertEquals(-1, Game.num("ItemTables.partyIds", 1));

        Game.call("ItemTables.addMember", 4, 0); // test set-up: pet 4 owned, pet 3 not
        Game.key(-7); // back to the cards
        Game.key(-4); // the next card: pet 4
        tap(300, 80); // join: the tab is still chosen, so one tap confirms it
        assertEquals(4, Game.num("ItemTables.partyIds", 1));
        tap(300, 80); // leave
        assertEquals(-1, Game.num("ItemTables.partyIds", 1));
    }
}
