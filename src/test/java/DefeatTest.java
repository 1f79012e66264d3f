import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A lost battle offers the revive purchase (screen -2), which the billing stand-in refuses. */
public class DefeatTest {
    @Test
    public void aLostBattleOffersTheRevivePurchaseWhichIsRefusedAndGoesBackToTheTitle() throws Exception {
        Game.toMap();
        BattleTest.randomBattle();
        short[][] stats = (short[][]) Game.get("ItemTables.curStats");
        stats[0][2] = 1; // one blow fells the hero
        while (BattleTest.waitMenu()) {
            BattleTest.attack();
        }
        assertEquals(12, Game.num("BattleCanvas.battleState")); // 战斗失败
        Game.closeMessage();
        assertEquals(-2, Game.waitScreen(-2));
        assertEquals(6, Game.num("MainGameCanvas.optionIds", 0)); // 原地复活
        assertEquals(-3, Game.num("MainGameCanvas.payState")); // unpaid
        Game.key(-6);
        assertEquals(-2, Game.screen());
        assertEquals(0, stats[0][2]);
        Game.key(-7);
        assertEquals(4, Game.waitScreen(4));
    }
}
