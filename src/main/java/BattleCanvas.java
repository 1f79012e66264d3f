/*
 * Runs one turn-based battle screen: update advances a state machine held in the static
 * battleState, and paint draws the view for the same state each frame. Units live in one units
 * array with the party first (partyUnitCount of them) and the opposing units after, while
 * unitStats, maxHp and monsterGauges are indexed by opposing slot and ItemTables.curStats by party
 * slot through slotMap. Turns come from gauges that fill on each update in state -1; a full gauge
 * opens the command menu for a party member or starts an opposing attack in state 7, and each
 * resolved hit writes into a 12-entry ring of damage texts and sprites that drawUnits plays out.
 * enter needs the static tables filled first by loadFightData and loadNameData, and
 * releaseResources nulls the sprites and shared images afterwards.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas {

    /**
     * Three pooled sprites for item and own-side skill effects, created in loadImages; effectIndex
     * picks the next one. effectSprites[0] is also the template that reloadUnits copies into
     * skillSprites.
     */
    public static Enemy[] effectSprites = new Enemy[3];
    /**
     * Next effectSprites entry to place; each use adds 1 and values above 2 wrap to 0, so only
     * three effects can show at once.
     */
    private byte effectIndex = 0;
    /**
     * Item effect index: handleMenuInput sets it to -1 when an item is aimed, and prepareItemUse
     * counts it up once per effect pair so computeDamage reads item columns 2 + 2 × attackMode.
     * resolveAttack also uses 0 or 1 to place a party-side number 70 or 50 px above the unit.
     */
    public static byte attackMode = 0;
    /**
     * Chooses the digit image set for numbers of zero or below: 0 uses ResourceTable.icons[4], 1
     * uses icons[5], 2 alternates them, and any other value falls back to drawLabel with set 3.
     */
    public static byte numberFontMode = 0;
    /**
     * prepareItemUse resets this to 1 each time it picks font mode 2.
     */
    public static byte numberFontToggle = 0;
    /**
     * Twelve crit or dodge marker sprites, one per damage-text slot, with hitShadows as their
     * companions; computeDamage and resolveSkillEffect place them at hitSlot, and drawUnits hides
     * them once that slot's countdown drops to 15.
     */
    public Enemy[] hitSprites = new Enemy[12];
    public Enemy[] hitShadows = new Enemy[12];
    /**
     * Status icon strip loaded by initBattle; status k is the 9 × 9 cell at x = 9 × k.
     */
    private Image iconSheet;
    /**
     * Records the command confirmed last: 5 or 3 from the touch commands, or the menuSprite
     * animation (7 to 12) from the key menu; releaseResources resets it to -1.
     */
    public static byte lastCommand = -1;
    /**
     * Item id in use, -1 for none. computeDamage and prepareItemUse read row selectedItem % 100 of
     * ItemTables.itemTable[3], so 316 reads row 16. Ids 312 and 316 only work on a member at 0 HP,
     * and advancePlayerCursor stops at once for them.
     */
    public static short selectedItem = -1;
    /**
     * Count passed to isFinished for the acting sprite; a code 7 proc sets it to 2, and each
     * finished action puts it back to 1.
     */
    private byte turnState = 1;
    /**
     * The team bit, 1 << 16: initMonsters and countUnits OR it into ids, isAlive tests it, and
     * unitTypeOf keeps the 16 bits below it, so a table row must fit in 0 to 65535.
     */
    public static int teamFlag = 65536;
    /**
     * Multiplier applied to every exp share and stone reward in setupRandomMonster and setupEnemy;
     * 1 leaves them as computed.
     */
    public static short damageScale = 1;

    /**
     * Current state. setState writes it together with its entry work, but endTurn writes -1
     * directly, so activeIndex is not cleared on that path.
     */
    public static int battleState;

    /**
     * Kind of action in progress: -100 means the command menu is open, 0 a plain attack, -2, -1, 1
     * and 2 come from skillStats column 0, 10 is an opposing attack, and 11 and 12 go through
     * finishMonsterSkill.
     */
    public static int pendingAction;

    /**
     * Party position that acts or is targeted; 100 stands for every party unit. It indexes units
     * and partyUnitFlags directly and the ItemTables tables through slotMap.
     */
    public static int targetIndex = -1;

    /**
     * Party position saved when a command starts, so cancelling can put it back into targetIndex;
     * during an opposing turn it holds the party member being attacked.
     */
    private int actorIndex = -1;

    /**
     * Opposing slot that is targeted or acting; 100 means every opposing unit. Its sprite is
     * units[partyUnitCount + targetSlot].
     */
    private int targetSlot = -1;

    /**
     * Copy of targetSlot taken when a command starts and restored on cancel; during an opposing
     * turn it is the acting slot that finishMonsterSkill and endTurn use.
     */
    private int targetUnit = -1;

    /**
     * Cycles 0 to 15, one step per update; frameCounter >> 3 is 0 for the first eight values and 1
     * for the rest, which drives arrow and marker bobbing.
     */
    private int frameCounter = 0;

    /**
     * Number of learned skills in learnedSkillIds; rows at or past it are drawn as not learned and
     * cannot be cast.
     */
    private byte skillCount;

    /**
     * First skill row shown, restored per party slot from savedSkill[1] when the skill menu opens.
     */
    private byte skillRow;

    /**
     * Highlighted skill row; restored from savedSkill[0] on entry and saved back when a skill is
     * confirmed on a target.
     */
    private byte skillCursor;

    /**
     * Skill id in use, indexing ItemTables.skillStats and skillSprites; -1 when none, as setState
     * sets for states -1, 1, 11 and 12.
     */
    public int activeIndex = -1;

    /**
     * Party position whose reward data state 5 reloads on its next update, after ending the
     * actor's turn; -1 means none, and entering state 5 clears it.
     */
    public static int pendingItem = -1;

    /**
     * Marker the roll methods return when nothing fires.
     */
    public static short noneValue = -1;

    /**
     * Seven rows by party slot, filled by sumProcRates. Each value is a percent compared with
     * Rng.nextInt(0, 100); a value of 0 never fires because the roll methods also require it to be
     * above 0.
     */
    public static short[][] skillRates = new short[7][7];

    /**
     * Set when state 11 is entered and cleared by enter.
     */
    public boolean battleOver = false;

    /**
     * Confirms still owed for the current member's level-up alerts; handleRewardSteps counts it
     * down, and entering state 11 resets it to -1.
     */
    private byte levelUpsLeft = -1;

    /**
     * Lets handleResult call enterScreen(-2) once; setState(12) and endBattle clear it again.
     */
    public static boolean escapeFlag = false;

    /**
     * Skill ids listed in the open menu, built by collectLearnedSkills for state 3 or as one entry
     * for state 14; null when a member has none.
     */
    public static byte[] learnedSkillIds;

    /**
     * MP cost of activeIndex from refreshSkillInfo; playSkillEffect(true) subtracts it from the
     * caster's current MP in column 3.
     */
    private int spellCost = 0;

    /**
     * Latched true by checkTeamReady and cleared by handleResult before leaving.
     */
    public boolean finished = false;

    /**
     * Runs 1, 2, 0 and repeats, since it is reset to 0 whenever it reaches a multiple of 3.
     */
    private int tickCounter = 0;

    /**
     * Base level of random opposing units; setupRandomMonster uses difficulty or one less.
     */
    public static byte difficulty;

    /**
     * World point under screen point (320, 180) at battle start; every layout offset is added to
     * originX and originY.
     */
    private int originX;

    private int originY;

    /**
     * Opposing unit count chosen by initMonsters; it sizes unitIds, unitStats and the second part
     * of units.
     */
    public static int monsterCount;

    /**
     * Party members in battle, counted by countUnits; they occupy units[0] to units[partyUnitCount
     * - 1].
     */
    public static int partyUnitCount;

    /**
     * Full-screen image drawn under the units on each paint.
     */
    public static Image backgroundImage;

    /**
     * Turn-order strip and marker graphics used by drawTurnOrder.
     */
    private Image menuIconSheet;

    /**
     * Per opposing slot: the table row in the low 16 bits and teamFlag above it, as built by
     * initMonsters.
     */
    private int[] unitIds;

    /**
     * Per party position, set to teamFlag by countUnits; isAlive on it gates hits, arrows and
     * icons.
     */
    public int[] partyUnitFlags;

    /**
     * Level of each opposing slot, used for exp shares and the drop row.
     */
    private byte[] unitLevels;

    /**
     * Gauge gain per update for each opposing slot, from table column 5.
     */
    private int[] enemySpeeds;

    /**
     * Two ints per opposing slot, current gauge then threshold; initUnits fills -1 first, then a
     * start from nextInt(0, 1000) and the threshold from table column 7.
     */
    private int[] monsterGauges;

    /**
     * Gauge gain per update for each party position, from ItemTables.baseStats column 5.
     */
    public int[] unitSpeeds;

    /**
     * Two ints per party position, current gauge then the threshold 4800; static, so drawTurnOrder
     * and endTurn read the same array.
     */
    public static int[] partyGauges;

    /**
     * Height of each opposing slot from stats column 8, lifting bars, icons and numbers above the
     * sprite.
     */
    private short[] unitHeights;

    /**
     * All battle sprites: party positions first, then opposing slots at partyUnitCount + slot;
     * rebuilt by reloadUnits.
     */
    public static Enemy[] units;

    /**
     * Indices into units; drawUnits draws from the last entry to the first, so drawOrder[0] is
     * drawn last and ends up on top.
     */
    private byte[] drawOrder;

    /**
     * Next entry of the 12-slot damage ring; it wraps from 11 to 0, overwriting the oldest entry.
     */
    private byte hitSlot = 0;

    /**
     * Crit flag per ring slot, cleared by computeDamage before each hit.
     */
    private boolean[] hitFlags = new boolean[12];

    /**
     * Hit effect sprite per ring slot, hidden by drawUnits once its animation finishes.
     */
    private Enemy[] damageSprites = new Enemy[12];

    /**
     * Per ring slot: [0] frames left, starting at 30; [1] the value, where -9999 draws nothing;
     * [2] screen x; [3] screen y before the rising offset.
     */
    private int[][] damageTexts = new int[12][4];

    /**
     * Per ring slot; computeAction sets it on a roll of 0 or below, which keeps drawUnits from
     * drawing that number.
     */
    private boolean[] missFlags = new boolean[12];

    /**
     * Per party position, six timed pairs: an even column holds a strength and the next odd column
     * a count. Column 0 is the percent of base HP lost each time the gauge fills and column 1 how
     * many times; column 3 above 0 quarters gauge gain. initBattle resizes it per battle.
     */
    private int[][] partyDebuffTimers = new int[3][12];

    /**
     * Same layout for opposing slots: resolveSkillEffect sets columns 0 and 1 to 10 and 3 (10
     * percent of max HP, three times) and columns 2 and 3 to 25 and 40 for the slowdown.
     */
    private int[][] monsterDebuffTimers = new int[3][12];

    /**
     * Skill sprites indexed by skill id and sized to ItemTables.skillStats.length by reloadUnits;
     * the last entry is the sprite that useSkillOnTarget and finishAnimation play.
     */
    public Enemy[] skillSprites = null;

    /**
     * Filled by reloadUnits; skillStats column 7 of each entry picks the sprite loaded for it.
     */
    public byte[] loadedSkillIds = new byte[7];

    /**
     * Command menu sprite from initUnits; its current animation, 7 to 12, is the highlighted
     * command.
     */
    private Enemy menuSprite = null;

    /**
     * Names of opposing units, filled only by setupEnemy from nameTable.
     */
    private String[] unitNames;

    /**
     * Per opposing slot stats: column 0 attack, 1 defense, 2 current HP, 4 dodge percent, 6 crit
     * percent, 8 height and 14 a percent used for pendingAction 11 and 12 hits.
     */
    private int[][] unitStats;

    /**
     * Starting HP per opposing slot, the divisor for both kinds of health bar.
     */
    private int[] maxHp;

    /**
     * Length of rewards once setup is done, including appended drops.
     */
    private byte rewardCount;

    /**
     * Reward step shown: -1 for the victory banner, then party positions, then the stone entry,
     * then drops.
     */
    private byte rewardIndex;

    /**
     * Exp shares captured at the end of initUnits and restored by loadMemberReward and endBattle;
     * three entries, one per position.
     */
    private int[] savedRewards = new int[3];

    /**
     * Level shown per party position in level-up alerts, raised by one on each step.
     */
    private byte[] shownLevels;

    /**
     * Per battle: one exp share per party position, then at partyUnitCount the stone amount, then
     * any drop ids.
     */
    private int[] rewards;

    /**
     * Levels each party position gains from its share, from ItemTables.levelsGained.
     */
    private byte[] levelGains;

    /**
     * Drop chance percent set by checkCounter; -1 means no drop.
     */
    private byte counterChance = 0;

    /**
     * Random opposing unit rows from loadFightData, statCount columns each; column 5 is speed, 7
     * the gauge threshold and 9 the sprite id.
     */
    private static short[][] unitTable;

    /**
     * Columns per unitTable row, and the length of a random unit's unitStats.
     */
    private static short statCount;

    /**
     * Drop ids, one row per ten-level band; setupRandomMonster picks a random column.
     */
    private static short[][] dropTable;

    private static short dropTableColumns;

    /**
     * Opposing unit names by row, read by loadNameData.
     */
    private static String[] nameTable;

    /**
     * Scripted opposing rows: column 2 is HP in hundreds, 5 speed, 7 gauge threshold, 9 sprite id,
     * 11 level, 15 an exp factor, 16 stones in tens, and 17 to 19 drop ids or -1.
     */
    private static short[][] enemyTable;

    private static int enemyColumns;

    private static int enemyRows;

    /**
     * Checked only by checkTeamReady, where 1 together with scriptedFight sends a lost battle to
     * screen 14 with HP refilled.
     */
    public static byte mode;

    /**
     * Rows for a scripted fight; each indexes enemyTable through unitIds and also nameTable.
     */
    public static byte[] scriptedMonsterIds;

    /**
     * Row ids drawn from ItemTables.enemyPool for a random fight.
     */
    public static byte[] enemyIds;

    /**
     * Opposing count for a scripted fight; it starts at -1, so it must be set before such a battle
     * begins.
     */
    public static byte scriptedMonsterCount;

    /**
     * Column indices into each curve row: a curve value is (row[idxQuad] × (level - 1)² +
     * row[idxLin] × (level - 1) + row[idxConst]) / row[idxDiv].
     */
    public static byte idxQuad;

    public static byte idxLin;

    public static byte idxConst;

    public static byte idxDiv;

    public static short[][] spareTable;

    /**
     * Growth curves read by loadFightData; the calc methods use row 7 or 8, and setupRandomMonster
     * uses levelCurve row 1.
     */
    public static short[][] hpCurve;

    public static short[][] attackCurve;

    public static short[][] defenseCurve;

    public static short[][] levelCurve;

    /**
     * Flat bonuses per ten-level band: row 5 attack, 6 defense, 7 HP and 8 exp; rows may differ in
     * length.
     */
    public static int[][] levelBonus;

    /**
     * Set by a crit roll in resolveSkillEffect; computeBaseDamage and computeCounterDamage then
     * raise attack by half, and applyDamage or applyPartyDamage clear it.
     */
    private static boolean critFlag;

    /**
     * Set by a code 11 counter during an opposing attack; computeDamage then runs resolveComboHit
     * for the party member's counter.
     */
    private static boolean comboFlag;

    private static Image fightUiImage;

    private static Image arrowImage;

    /**
     * While true in state 13, paint alternates two full-screen fills and stops once flashFrames
     * passes 8.
     */
    private boolean flashing = false;

    private int flashFrames = 0;

    /**
     * Party position to party slot in ItemTables; three entries, filled by countUnits.
     */
    private static int[] slotMap;

    /**
     * Source rectangles (x, y, w, h) in menuIconSheet for the turn markers.
     */
    private static byte[][] turnMarkerRects;

    /**
     * Offsets from originX and originY per scripted row, used instead of monsterLayouts in
     * scripted fights, so every scripted row needs an entry here.
     */
    private static short[][] monsterPos = new short[][]{{-144, 20}, {-90, 30}, {-110, 10}, {-80, 30}, {-80, 30}, {-70, 50}, {-80, 0}, {-80, 70}, {-144, -10}, {-144, 60}, {-80, 30}, {-80, 30}, {-80, 30}, {-80, 30}, {-80, 30}, {-80, 30}, {-110, 10}, {-144, -60}, {-144, 20}, {-144, -60}, {-144, 20}};

    /**
     * Offsets per party size, then position: a party of two places position 1 at (126, 36) from
     * the origin.
     */
    private final short[][][] partyLayouts = new short[][][]{{{100, 23}}, {{106, -51}, {126, 36}}, {{70, -7}, {139, 50}, {120, -53}}};

    /**
     * Same for opposing units, as monsterLayouts[monsterCount - 1][slot]; negative x puts them
     * left of the origin.
     */
    private final short[][][] monsterLayouts = new short[][][]{{{-70, 22}}, {{-144, -51}, {-144, 36}}, {{-144, -70}, {-90, -7}, {-144, 36}}};

    /**
     * Per party slot: handleTargetInput sets 2 after a plain attack and 6 after a skill.
     */
    public static byte[] partyStates = new byte[]{2, 2, 2, 2, 2, 2, 2};

    /**
     * Per party slot, row 0 the last skill cursor and row 1 the last first row, restored when the
     * skill menu opens.
     */
    public static byte[][] savedSkill = new byte[][]{{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};

    /**
     * Source rectangles in TouchUi.uiTitleSheet: rows 0 to 2 are party portraits by position and
     * row 7 is the opposing panel frame.
     */
    public static short[][] panelRects = new short[][]{{0, 0, 94, 98}, {95, 0, 91, 97}, {186, 0, 92, 96}, {186, 0, 92, 96}, {186, 0, 92, 96}, {186, 0, 92, 96}, {186, 0, 92, 96}, {0, 101, 150, 141}};

    /**
     * Starts a battle: clears the end flag and any message, points both cursors at slot 0, builds
     * all units through initBattle, then enters state -1, where gauges fill.
     */
    public final void enter() {
        battleOver = false;
        HudPainter.messageVisible = false;
        targetSlot = 0;
        targetIndex = 0;
        initBattle();
        setState(-1);
    }

    /**
     * Clears the screen, draws the background and all units, then adds the overlay of the current
     * state; states 5 and 6 add nothing here.
     */
    public final void paint(Graphics g) {
        HudPainter.fillScreen(g, 4469075);

        g.drawImage(backgroundImage, 0, 0, 0);

        drawUnits(g);

        switch (battleState) {
            case -1:
                drawTurnOrder(g, 20);
                return;
            case 0:
                drawTargetArrows(g, true, false);
                // A targetIndex above 3 is the all-party value 100, which shows the turn strip
                // instead of the member panel.
                if (targetIndex > 3) {
                    drawTurnOrder(g, 20);
                    return;
                }
                drawPartyPanel(g);
                return;
            case 1:
                menuSprite.draw(g);
                return;
            case 2:
                drawTargetArrows(g, false, true);
                drawTurnOrder(g, 20);
                drawEnemyPanel(g, targetSlot);
                return;
            case 3:
                drawSkillMenu(g, slotMap[targetIndex]);
                return;
            case 5:
            case 6:
                return;
            case 7:
                drawTurnOrder(g, 20);
                return;
            case 11:
                drawResult(g);
                return;
            case 13:
                // Even values of flashFrames use the first fill and odd ones the second; starting
                // from 0 that is nine frames before flashing turns off.
                if (flashing) {
                    if (flashFrames % 2 == 0) {
                        HudPainter.fillScreen(g, 11272192);
                    } else {
                        HudPainter.fillScreen(g, 16777215);
                    }
                    flashFrames++;
                    if (flashFrames > 8) {
                        flashing = false;
                    }
                }
                break;
            case 14:
                drawSpellMenu(g);
                return;
            default:
                break;
        }
    }

    /**
     * Advances one frame: counters, finished effect sprites, then the handler for battleState.
     * Nothing advances while a message is up.
     */
    public final void update() {
        if (HudPainter.messageVisible) {
            return;
        }
        frameCounter++;
        if (frameCounter > 15) {
            frameCounter = 0;
        }
        tickCounter++;
        if (tickCounter % 3 == 0) {
            tickCounter = 0;
        }
        hideFinishedEffects();
        switch (battleState) {
            case -1:
                tickRound();
                if (tickCounter == 1) {
                    bringToFront(-1);
                }
                return;
            case 0:
                handleMenuInput();
                return;
            case 1:
                handleActionMenu();
                return;
            case 2:
                handleTargetInput();
                return;
            case 3:
                handleSkillMenu();
                return;
            case 5:
                // State 5 follows the item menu: with pendingItem set, the actor's turn ends and
                // that member's reward data is reloaded; otherwise the command menu reopens.
                if (pendingItem != -1) {
                    endTurn(actorIndex, true);
                    loadMemberReward(pendingItem, true);
                    pendingItem = -1;
                    return;
                }
                pendingAction = -100;
                setState(0);
                return;
            case 6:
                // State 6 returns straight to the command menu.
                pendingAction = -100;
                setState(0);
                return;
            case 7:
                handleSelectAction();
                return;
            case 10: {
                // Escape is always refused in scriptedFight, and the menu reopens without spending the
                // turn.
                if (MainGameCanvas.scriptedFight) {
                    HudPainter.showMessage("无法逃跑", 12758616);
                    setState(0);
                    return;
                }
                // A roll above 50 escapes and fades to screen 14; a failure spends the turn
                // through endTurn.
                if (Rng.nextInt(0, 100) > 50) {
                    HudPainter.showMessage("成功逃跑", 12758616);
                    MainGameCanvas.fadeOutTo(14);
                    return;
                }
                HudPainter.showMessage("逃跑失败", 12758616);
                endTurn(actorIndex, true);
                return;
            }
            case 11:
                handleRewardSteps();
                return;
            case 12:
                handleResult();
                return;
            case 13:
                finishAnimation();
                break;
            case 14:
                handleSpellMenu();
                return;
            default:
                break;
        }
    }

    private void drawDamageNumber(Graphics g, int slot) {
        // -9999 is the dodge marker, which only the hit sprites show.
        if (damageTexts[slot][1] == -9999) {
            return;
        }

        // Values of 0 or below are restores, drawn from their absolute value with the isNegative
        // glyph. The y is the stored y minus 50 plus the frames left, so the number rises 1 px per
        // frame: 30 frames left gives y - 20, and 16 gives y - 34.
        if (damageTexts[slot][1] <= 0) {
            if (numberFontMode == 0) {
                drawLabelWithFont(g, Math.abs(damageTexts[slot][1]), damageTexts[slot][2],
                        damageTexts[slot][3] - 20 - 30 + damageTexts[slot][0], Graphics.TOP | Graphics.HCENTER, 4, true);
                return;
            }
            if (numberFontMode == 1) {
                drawLabelWithFont(g, Math.abs(damageTexts[slot][1]), damageTexts[slot][2], damageTexts[slot][3] - 20 - 30 + damageTexts[slot][0], Graphics.TOP | Graphics.HCENTER, 5, true);
                return;
            }
            if (numberFontMode == 2) {
                // numberFontToggle is shared by every slot drawn in the same frame. Starting at 1 it
                // yields font sets 4, 5, 4, 5 and so on: step 1 gives 4, step 0 gives 5, and step
                // -1 is reset to 1, giving 4 again.
                if (numberFontToggle == -1) {
                    numberFontToggle = 1;
                }
                drawLabelWithFont(g, Math.abs(damageTexts[slot][1]), damageTexts[slot][2], damageTexts[slot][3] - 20 - 30 + damageTexts[slot][0], Graphics.TOP | Graphics.HCENTER, 5 - numberFontToggle, true);
                numberFontToggle--;
                return;
            }
            drawLabel(g, Math.abs(damageTexts[slot][1]), damageTexts[slot][2],
                    damageTexts[slot][3] - 20 - 30 + damageTexts[slot][0], Graphics.TOP | Graphics.HCENTER, true);
            return;
        }
        drawLabel(g, Math.abs(damageTexts[slot][1]), damageTexts[slot][2], damageTexts[slot][3] - 20 - 30 + damageTexts[slot][0], Graphics.TOP | Graphics.HCENTER, false);
    }

    private void drawUnits(Graphics g) {
        // Drawing from the last drawOrder entry to the first puts drawOrder[0] on top; an
        // exception from one unit is printed and the rest still draw.
        for (int i = partyUnitCount + monsterCount - 1; i >= 0; i--) {
            try {
                units[drawOrder[i]].draw(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < skillSprites.length; i++) {
            skillSprites[i].draw(g);
        }
        // Opposing health bars show only while gauges fill or an opposing target is being chosen.
        if (battleState == 2 | battleState == -1) {
            drawHealthBars(g);
        }
        for (int i = 0; i < 12; i++) {
            if (damageSprites[i].isFinished(1)) {
                damageSprites[i].setVisible(false);
            }
            // A slot draws while its countdown is 0 or more, 31 frames from 30, and its hit
            // sprites hide once the countdown falls to 15.
            if (damageTexts[i][0] >= 0 && !missFlags[i]) {
                drawDamageNumber(g, i);
                hitShadows[i].draw(g);
                hitSprites[i].draw(g);
                damageTexts[i][0]--;
                if (damageTexts[i][0] <= 15) {
                    hitSprites[i].setVisible(false);
                    hitShadows[i].setVisible(false);
                }
            }

            damageSprites[i].draw(g);
        }

        // Status icons belong to the first partyUnitCount units and are not drawn in state 7 while an
        // action plays.
        for (int i = 0; i < partyUnitCount; i++) {
            if (battleState != 7) {
                drawBuffIcons(g, i);
            }
        }

        for (byte b = 0; b < 3; b++) {
            effectSprites[b].draw(g);
        }
    }

    // Moves the given unit to the front of the draw order.
    private void bringToFront(int i) {
        if (i != -1) {
            for (int z = 0; z < partyUnitCount + monsterCount; z++) {
                if (i == drawOrder[z] && i != 0) {
                    drawOrder[z] = 0;
                    drawOrder[0] = (byte) i;
                }
            }
            return;
        }
    }

    /**
     * With target true, the hit lands on the opposing unit units[partyUnitCount + defIdx]. With target
     * false, it lands on the party unit units[attackerIdx]. A targetSlot or targetIndex of 100
     * puts every unit on that side into animation state 2, skipping dead units and those already
     * in state 3.
     */
    private void resolveAttack(int attackerIdx, int defIdx, boolean target, boolean showEff, boolean spell, boolean showHp) {
        short targetX;
        short targetY;
        if (target) {
            if (targetSlot == 100) {
                for (int k = 0; k < monsterCount; k++) {
                    if (!units[partyUnitCount + k].dead && units[partyUnitCount + k].animation != 3) {
                        units[partyUnitCount + k].setAnimation((byte) 2);
                        units[partyUnitCount + k].priority = 1;
                    }
                }
            } else if (!units[partyUnitCount + defIdx].dead && units[partyUnitCount + defIdx].animation != 3) {
                units[partyUnitCount + defIdx].setAnimation((byte) 2);
                units[partyUnitCount + defIdx].priority = 1;
            }

            targetX = units[partyUnitCount + defIdx].x;
            targetY = units[partyUnitCount + defIdx].y;
        } else {
            if (targetIndex == 100) {
                for (int k = 0; k < partyUnitCount; k++) {
                    // On the party side, own-side actions (-1 and -2) play no hurt animation
                    // unless the attacker's sprite is dead; unflagged members and those already in
                    // pose 3 are skipped.
                    if ((pendingAction != -2 && pendingAction != -1 || units[attackerIdx].dead) && isAlive(partyUnitFlags[k]) && units[k].animation != 3) {
                        units[k].setAnimation((byte) 2);
                        units[k].priority = 1;
                    }
                }
            } else if ((pendingAction != -2 && pendingAction != -1 || units[attackerIdx].dead) && isAlive(partyUnitFlags[attackerIdx]) && units[attackerIdx].animation != 3) {
                units[attackerIdx].setAnimation((byte) 2);
                units[attackerIdx].priority = 1;
            }

            targetX = units[attackerIdx].x;
            targetY = units[attackerIdx].y;
        }

        // showHp shows the target's remaining HP (stats column 2) instead of computing a hit;
        // finishAnimation uses it.
        if (showHp) {
            damageTexts[hitSlot][0] = 30;
            damageTexts[hitSlot][1] = unitStats[defIdx][2];
            damageTexts[hitSlot][2] = targetX - Camera.getX();
            damageTexts[hitSlot][3] = targetY - Camera.getY() - unitHeights[defIdx] + 30;
        } else {
            // computeDamage also applies the amount, so this call must run only once per hit.
            int damage = computeDamage(attackerIdx, defIdx, spell);
            damageTexts[hitSlot][0] = 30;
            damageTexts[hitSlot][1] = damage;

            // Party-side numbers sit 70 px above the unit, or 50 px with attackMode 1; opposing
            // numbers sit unitHeights - 30 px above it.
            if (!target) {
                if (pendingAction != -2 && pendingAction != -1 || units[attackerIdx].dead) {
                    damageTexts[hitSlot][2] = targetX - Camera.getX();
                    damageTexts[hitSlot][3] = targetY - Camera.getY() - 100 + 30;
                } else if (attackMode == 0) {
                    damageTexts[hitSlot][2] = targetX - Camera.getX();
                    damageTexts[hitSlot][3] = targetY - Camera.getY() - 100 + 30;
                } else if (attackMode == 1) {
                    damageTexts[hitSlot][2] = targetX - Camera.getX();
                    damageTexts[hitSlot][3] = targetY - Camera.getY() - 100 + 50;
                }
            } else {
                damageTexts[hitSlot][2] = targetX - Camera.getX();
                damageTexts[hitSlot][3] = targetY - Camera.getY() - unitHeights[defIdx] + 30;
            }
        }
        if (showEff) {
            // On the party side the effect sprite shows only when the action is not own-side.
            if (!target) {
                if (pendingAction != -2 && pendingAction != -1 || units[attackerIdx].dead) {
                    damageSprites[hitSlot].setPosition(targetX + 5, targetY - 10, (byte) 0);
                    damageSprites[hitSlot].setVisible(true);
                }
            } else {
                damageSprites[hitSlot].setPosition(targetX + 15, targetY - 5, (byte) 0);
                damageSprites[hitSlot].setVisible(true);
            }
        }

        // Each hit takes the next ring slot, so up to 12 numbers can be on screen together.
        hitSlot++;
        if (hitSlot >= 12) {
            hitSlot = 0;
        }
    }

    /**
     * Queues an extra hit whose size comes from roll. With playerTarget true, the opposing unit
     * takes 15 percent of roll through applyDamage, so a roll of 80 deals 12. With false, the
     * party unit takes roll² / (roll + its baseStats column 1) through applyPartyDamage. A roll of 0 or
     * below is shown as a miss of 1.
     */
    private void resolveComboHit(int actorIdx, int targetSlotIdx, boolean playerTarget, boolean withEffect, int roll) {
        int targetX;
        short targetY;
        int amount;
        if (playerTarget) {
            units[partyUnitCount + targetSlotIdx].setAnimation((byte) 2);
            units[partyUnitCount + targetSlotIdx].priority = 1;

            targetX = units[partyUnitCount + targetSlotIdx].x + 10;
            targetY = units[partyUnitCount + targetSlotIdx].y;

            amount = computeAction(roll, targetSlotIdx, false);

            applyDamage(targetSlotIdx, amount);
        } else {
            units[actorIdx].setAnimation((byte) 2);
            units[actorIdx].priority = 1;

            targetX = units[actorIdx].x - 10;
            targetY = units[actorIdx].y;
            amount = computeAction(roll, actorIdx, true);

            applyPartyDamage(actorIdx, amount);
        }
        damageTexts[hitSlot][0] = 30;
        damageTexts[hitSlot][1] = amount;
        if (!playerTarget) {
            damageTexts[hitSlot][2] = targetX - Camera.getX();
            damageTexts[hitSlot][3] = targetY - Camera.getY() - 100;
        } else {
            // Opposing-side numbers are placed from the layout table relative to screen point
            // (320, 180), not from the sprite position.
            damageTexts[hitSlot][2] = 320 + monsterLayouts[monsterCount - 1][targetSlotIdx][0];
            damageTexts[hitSlot][3] = 180 + monsterLayouts[monsterCount - 1][targetSlotIdx][1] - unitHeights[targetSlotIdx];
        }
        if (withEffect) {
            if (!playerTarget) {
                damageSprites[hitSlot].setPosition(targetX + 5, targetY - 10, (byte) 0);
                damageSprites[hitSlot].setVisible(true);
            } else {
                damageSprites[hitSlot].setPosition(originX + monsterLayouts[monsterCount - 1][targetSlotIdx][0], originY + monsterLayouts[monsterCount - 1][targetSlotIdx][1], (byte) 0);
                damageSprites[hitSlot].setVisible(true);
            }
        }

        hitSlot++;
        if (hitSlot >= 12) {
            hitSlot = 0;
        }
    }

    /**
     * Bar width is 30 * hp / maxHp + 1 px, so full HP gives 31 and any positive HP gives at least
     * 1. maxHp must be non-zero for every unit that passes the check. In scriptedFight the status
     * icons sit 10 px higher.
     */
    private void drawHealthBars(Graphics g) {
        for (int i = 0; i < monsterCount; i++) {
            if (isAlive(unitIds[i]) && unitStats[i][2] > 0) {
                if (MainGameCanvas.scriptedFight) {
                    // Example: 120 of 400 HP gives 30 × 120 / 400 + 1 = 10 px.
                    HudPainter.drawFramedBox(g, units[partyUnitCount + i].x - Camera.getX() - 20,
                            units[partyUnitCount + i].y - Camera.getY() - unitHeights[i] + 10, 5, GameText.basicColors[3],
                            30 * unitStats[i][2] / maxHp[i] + 1, 30);
                    int row = 0;
                    for (int k = 0; k < 3; k++) {
                        // Status icons come from the odd columns 1, 3 and 5 of monsterDebuffTimers. Each
                        // active one steps 16 px to the right, so inactive ones leave no gap.
                        if (monsterDebuffTimers[i][(k << 1) + 1] > 0) {
                            HudPainter.drawSpriteAt(g, iconSheet, 9 * k, 0, 9, 9, 0, units[partyUnitCount + i].x - Camera.getX() - 11 + row * 16,
                                    units[partyUnitCount + i].y - Camera.getY() - unitHeights[i] - 20);
                            HudPainter.drawDigits(g, monsterDebuffTimers[i][(k << 1) + 1], units[partyUnitCount + i].x - Camera.getX() - 11 + row * 16 + 7,
                                    units[partyUnitCount + i].y - Camera.getY() - unitHeights[i] - 20 + 3, 2, 0);
                            row++;
                        }
                    }
                    continue;
                }
                HudPainter.drawFramedBox(g, units[partyUnitCount + i].x - Camera.getX() - 20,
                        units[partyUnitCount + i].y - Camera.getY() - unitHeights[i] + 10, 5, GameText.basicColors[3],
                        30 * unitStats[i][2] / maxHp[i] + 1, 30);
                int row = 0;
                for (int k = 0; k < 3; k++) {
                    if (monsterDebuffTimers[i][(k << 1) + 1] > 0) {
                        HudPainter.drawSpriteAt(g, iconSheet, 9 * k, 0, 9, 9, 0, units[partyUnitCount + i].x - Camera.getX() - 11 + row * 16,
                                units[partyUnitCount + i].y - Camera.getY() - unitHeights[i] - 10);
                        HudPainter.drawDigits(g, monsterDebuffTimers[i][(k << 1) + 1], units[partyUnitCount + i].x - Camera.getX() - 11 + row * 16 + 7,
                                units[partyUnitCount + i].y - Camera.getY() - unitHeights[i] - 10 + 3, 2, 0);
                        row++;
                    }
                }
            }
        }
    }

    /**
     * The arrow x bobs by 0 or 4 px with frameCounter. A targetSlot at or above monsterCount (the
     * value 100) marks every living opposing unit. partySide does the same with targetIndex for
     * the party side.
     */
    private void drawTargetArrows(Graphics g, boolean partySide, boolean monsterSide) {
        HudPainter.resetClip(g);
        if (monsterSide) {
            if (targetSlot >= monsterCount) {
                for (int k = 0; k < monsterCount; k++) {
                    if (isAlive(unitIds[k]) && unitStats[k][2] > 0) {
                        HudPainter.drawSpriteAt(g, arrowImage, 0, 0, 20, 23, DirectGraphics.FLIP_HORIZONTAL, 320 + monsterLayouts[monsterCount - 1][k][0] - ((
                                frameCounter >> 3) << 2) + 30, 180 + monsterLayouts[monsterCount - 1][k][1] - 35);
                    }
                }
            } else if (MainGameCanvas.scriptedFight) {
                HudPainter.drawSpriteAt(g, arrowImage, 0, 0, 20, 23, DirectGraphics.FLIP_HORIZONTAL, 320 + monsterPos[unitTypeOf(unitIds[targetSlot])][0] - ((
                        frameCounter >> 3) << 2) + 20, 180 + monsterPos[unitTypeOf(unitIds[targetSlot])][1] - 35);
            } else {
                HudPainter.drawSpriteAt(g, arrowImage, 0, 0, 20, 23, DirectGraphics.FLIP_HORIZONTAL, 320 + monsterLayouts[monsterCount - 1][targetSlot][0] - ((
                        frameCounter >> 3) << 2) + 30, 180 + monsterLayouts[monsterCount - 1][targetSlot][1] - 35);
            }
        }
        if (partySide) {
            if (targetIndex < partyUnitCount) {
                HudPainter.drawSpriteAt(g, arrowImage, 0, 0, 20, 23, 0, 320 + partyLayouts[partyUnitCount - 1][targetIndex][0] - ((
                        frameCounter >> 3) << 2) - 40, 180 + partyLayouts[partyUnitCount - 1][targetIndex][1] - 40);
                return;
            }
            for (int k = 0; k < partyUnitCount; k++) {
                if (isAlive(partyUnitFlags[k]) && ItemTables.curStats[slotMap[k]][2] > 0) {
                    HudPainter.drawSpriteAt(g, arrowImage, 0, 0, 20, 23, 0, 320 + partyLayouts[partyUnitCount - 1][k][0] - ((
                            frameCounter >> 3) << 2) - 40, 180 + partyLayouts[partyUnitCount - 1][k][1] - 40);
                }
            }
        }
    }

    /**
     * Party-side gauges are checked before the opposing side, so when both fill in the same update
     * the party side acts first. Once every opposing unit is down, state 11 (the result) is set and
     * no gauge ticks in this update.
     */
    private void tickRound() {
        if (allMonstersDead()) {
            setState(11);
            return;
        }

        if (tickPlayerGauges()) {
            // The menu opens only when the filled member has the team flag; otherwise the state
            // stays -1.
            if (isAlive(partyUnitFlags[targetIndex])) {
                setState(0);
                pendingAction = -100;
            }
            return;
        }

        // In scriptedFight the attacker plays its action animation where it stands. Otherwise it is
        // first placed 30 px left of its target, and then state 7 runs the action.
        if (pickEnemyTurn()) {
            if (MainGameCanvas.scriptedFight) {
                units[targetSlot + partyUnitCount].setAnimation((byte) 1);
                pendingAction = 10;
                bringToFront(-1);
            } else if (isAlive(unitIds[targetSlot])) {
                units[targetSlot + partyUnitCount]
                        .setPosition(units[actorIndex].x - 30, units[actorIndex].y, (byte) 1);
                pendingAction = 10;
                bringToFront(-1);
            }
            setState(7);
        }
    }

    /**
     * Called by the damage formulas before they compute, so a crit set here raises that same hit.
     * With isPlayer true, the attacker's equipment proc from rollSkillProc acts on opposing slot
     * defIdx: 6 marks a crit, 7 sets turnState to 2, 9 starts the slowdown and 10 the HP drain.
     * With false, the opposing unit first rolls a crit from its stats column 6, and failing that
     * the attacked member may roll a code 11 counter.
     */
    private void resolveSkillEffect(boolean isPlayer, int attackerIdx, int defIdx) {
        if (isPlayer) {
            short proc;
            if ((proc = rollSkillProc(attackerIdx)) != noneValue) {
                switch (proc) {
                    case 6:
                        critFlag = true;
                        hitFlags[hitSlot] = true;
                        hitSprites[hitSlot].setPosition(units[defIdx + partyUnitCount].x, units[defIdx + partyUnitCount].y - 40, (byte) 0);
                        hitSprites[hitSlot].setVisible(true);
                        hitShadows[hitSlot].setPosition(units[defIdx + partyUnitCount].x, units[defIdx + partyUnitCount].y, (byte) 0);
                        hitShadows[hitSlot].setVisible(true);
                        return;
                    case 7:
                        turnState = 2;
                        return;
                    case 9:
                        // Slowdown and drain start only when the matching count is 0 or below, so
                        // a second proc does not refresh one that is running.
                        if (monsterDebuffTimers[defIdx][3] <= 0) {
                            monsterDebuffTimers[defIdx][2] = 25;
                            monsterDebuffTimers[defIdx][3] = 40;
                            return;
                        }
                        break;
                    case 10:
                        if (monsterDebuffTimers[defIdx][1] <= 0) {
                            monsterDebuffTimers[defIdx][0] = 10;
                            monsterDebuffTimers[defIdx][1] = 3;
                            return;
                        }
                        break;
                    case 12:
                        if (!isAlive(unitIds[defIdx]) && monsterDebuffTimers[defIdx][5] <= 0) {
                            monsterDebuffTimers[defIdx][4] = 7;
                            monsterDebuffTimers[defIdx][5] = 99;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            if (isAlive(unitIds[defIdx]) && Rng.nextInt(0, 100) < unitStats[defIdx][6]) {
                critFlag = true;
                hitFlags[hitSlot] = true;
                hitSprites[hitSlot].setPosition(units[attackerIdx].x, units[attackerIdx].y - 40, (byte) 0);
                hitSprites[hitSlot].setVisible(true);
                hitShadows[hitSlot].setPosition(units[attackerIdx].x - 60, units[attackerIdx].y, (byte) 1);
                hitShadows[hitSlot].setVisible(true);
                return;
            }
            switch (rollCounterProc(attackerIdx)) {
                case 11:
                    if (pendingAction == 10) {
                        hitSprites[hitSlot].setPosition(units[attackerIdx].x, units[attackerIdx].y - 20, (byte) 2);
                        hitSprites[hitSlot].setVisible(true);
                        hitShadows[hitSlot].setPosition(units[attackerIdx].x - 20, units[attackerIdx].y, (byte) 0);
                        hitShadows[hitSlot].setVisible(true);
                        comboFlag = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Zeroes one skillRates row before sumProcRates adds to it.
     */
    private static void clearSkillRates(int idx) {
        for (int i = 0; i < skillRates[idx].length; i++) {
            skillRates[idx][i] = 0;
        }
    }

    // Sums the proc rates granted by the character's equipment.
    public static void sumProcRates(int idx) {
        clearSkillRates(idx);
        for (int slot = 0; slot < 6; slot++) {
            if (ItemTables.equipSlots != null && ItemTables.equipSlots[idx][slot] != -1) {
                // Column 6 of the definition is the proc code and column 7 its rate. Codes map to
                // skillRates columns as 6 to 0 (on top of the base crit, baseStats column 6), 7 to
                // 2, 9 to 4, 10 to 3 and 11 to 5, which rollSkillProc and rollCounterProc read back.
                switch (ItemTables.itemTable[0][ItemTables.equipSlots[idx][slot]][6]) {
                    case 6:
                        skillRates[idx][0] += ItemTables.itemTable[0][ItemTables.equipSlots[idx][slot]][7];
                        break;
                    case 7:
                        skillRates[idx][2] += ItemTables.itemTable[0][ItemTables.equipSlots[idx][slot]][7];
                        break;
                    case 9:
                        skillRates[idx][4] += ItemTables.itemTable[0][ItemTables.equipSlots[idx][slot]][7];
                        break;
                    case 10:
                        skillRates[idx][3] += ItemTables.itemTable[0][ItemTables.equipSlots[idx][slot]][7];
                        break;
                    case 11:
                        skillRates[idx][5] += ItemTables.itemTable[0][ItemTables.equipSlots[idx][slot]][7];
                        break;
                    case 12:
                        skillRates[idx][6] += ItemTables.itemTable[0][ItemTables.equipSlots[idx][slot]][7] > 100 ? 100 : ItemTables.itemTable[0][ItemTables.equipSlots[idx][slot]][7];
                        break;
                    default:
                        break;
                }
            }
        }
        // Base crit from baseStats column 6 is added after the equipment, while column 1 is
        // replaced by baseStats column 8 rather than summed. Two items with code 6 at 5 each and a
        // base crit of 10 give 20.
        skillRates[idx][0] += ItemTables.baseStats[idx][6];
        skillRates[idx][1] = ItemTables.baseStats[idx][8];
    }

    /**
     * Rolls each rate in turn, columns 0, 2, 3, 4 then 5, with a fresh roll each, and returns the
     * first code that fires; a rate of 0 never fires. idx is a party position, mapped through
     * slotMap.
     */
    private static short rollSkillProc(int idx) {
        if (Rng.nextInt(0, 100) <= skillRates[slotMap[idx]][0] && skillRates[slotMap[idx]][0] > 0) {
            return 6;
        }
        if (Rng.nextInt(0, 100) <= skillRates[slotMap[idx]][2] && skillRates[slotMap[idx]][2] > 0) {
            return 7;
        }
        if (Rng.nextInt(0, 100) <= skillRates[slotMap[idx]][3] && skillRates[slotMap[idx]][3] > 0) {
            return 10;
        }
        if (Rng.nextInt(0, 100) <= skillRates[slotMap[idx]][4] && skillRates[slotMap[idx]][4] > 0) {
            return 9;
        }
        if (Rng.nextInt(0, 100) <= skillRates[slotMap[idx]][5] && skillRates[slotMap[idx]][5] > 0) {
            return 12;
        }
        return noneValue;
    }

    /**
     * One roll against column 5 of the member's rates; 11 on success.
     */
    private static short rollCounterProc(int idx) {
        if (Rng.nextInt(0, 100) <= skillRates[slotMap[idx]][5] && skillRates[slotMap[idx]][5] > 0) {
            return 11;
        }
        return noneValue;
    }

    /**
     * Ends the turn of a party position (isPlayer) or an opposing slot and returns to state -1.
     * The gauge is reset to 0 only when it has reached its threshold, so an unfilled gauge keeps
     * its progress.
     */
    private void endTurn(int idx, boolean isPlayer) {
        battleState = -1;
        selectedItem = -1;
        if (isPlayer) {
            // isPlayer selects partyGauges, which covers the first partyUnitCount units. Otherwise
            // monsterGauges is used, which covers the units from index partyUnitCount on. Both arrays
            // keep a pair per unit: the current value at i << 1 and the threshold at (i << 1) + 1.
            if (partyGauges[idx << 1] >= partyGauges[(idx << 1) + 1]) {
                partyGauges[idx << 1] = 0;
                return;
            }
        } else if (monsterGauges[idx << 1] >= monsterGauges[(idx << 1) + 1]) {
            monsterGauges[idx << 1] = 0;
        }
    }

    /**
     * Runs the chosen action frame by frame. -1 and -2 are own-side skills and items, 1 and 2 are
     * skills on opposing units, 10 is an opposing unit's attack, and 11 and 12 go to
     * finishMonsterSkill. Any other value is the plain attack by the party unit at targetIndex.
     */
    private void handleSelectAction() {
        switch (pendingAction) {
            case -2:
            case -1:
                resolveTurnAction(false);
                return;
            case 1:
            case 2:
                resolveTurnAction(true);
                return;
            case 10:
                // Damage lands on the attacker's hit frame; the party member's pose is refreshed
                // after its hurt animation ends.
                if (Enemy.isHitFrame(units[partyUnitCount + targetSlot])) {
                    resolveAttack(targetIndex, targetSlot, false, true, true, false);
                }
                if (units[targetIndex].isFinished(1)) {
                    refreshUnitState(targetIndex);
                }
                // The turn closes once the attacker's animation finishes, or at once when the
                // whole party is down.
                if (!units[partyUnitCount + targetSlot].isFinished(turnState) && !allPartyDead()) {
                    break;
                }
                turnState = 1;
                refreshUnitState(targetIndex);
                // A living attacker returns to its place: monsterPos by row in scripted fights,
                // otherwise its layout slot.
                if (isAlive(unitIds[targetUnit]) && unitStats[targetSlot][2] > 0) {
                    if (MainGameCanvas.scriptedFight) {
                        units[targetUnit + partyUnitCount]
                                .setPosition(originX + monsterPos[unitTypeOf(unitIds[targetUnit])][0], originY + monsterPos[unitTypeOf(unitIds[targetUnit])][1], (byte) 0);
                    } else {
                        units[targetUnit + partyUnitCount]
                                .setPosition(originX + monsterLayouts[monsterCount - 1][targetUnit][0], originY + monsterLayouts[monsterCount - 1][targetUnit][1], (byte) 0);
                    }
                }
                bringToFront(-1);
                if (allPartyDead()) {
                    setState(12);
                    return;
                }
                endTurn(targetUnit, false);
                return;
            case 11:
            case 12:
                finishMonsterSkill(true);
                return;
            default:
                // Plain party attack: damage on the hit frame, the target's pose refreshed once
                // both animations end, then the attacker returns to its layout place and either
                // the turn ends or state 11 starts.
                if (Enemy.isHitFrame(units[targetIndex])) {
                    resolveAttack(targetIndex, targetSlot, true, true, true, false);
                }
                if (units[partyUnitCount + targetSlot].isFinished(1) && units[targetIndex].isFinished(1)) {
                    refreshMonsterState(targetSlot);
                }
                if (units[targetIndex].isFinished(turnState)) {
                    turnState = 1;
                    refreshMonsterState(targetSlot);
                    units[targetIndex]
                            .setPosition(originX + partyLayouts[partyUnitCount - 1][targetIndex][0], originY + partyLayouts[partyUnitCount - 1][targetIndex][1], (byte) 0);
                    units[targetIndex].setVisible(true);
                    refreshUnitState(targetIndex);
                    if (slotMap[targetIndex] == 0) {
                        if (allMonstersDead()) {
                            setState(11);
                        } else {
                            endTurn(actorIndex, true);
                        }
                    } else if (allMonstersDead()) {
                        setState(11);
                    } else {
                        endTurn(actorIndex, true);
                    }
                    bringToFront(-1);
                }
                break;
        }
    }

    /**
     * Lowers an opposing unit's HP in unitStats column 2. The value may go below 0 and is clamped
     * later by refreshMonsterState. The crit and combo flags are cleared only when the unit passes
     * the team-flag check.
     */
    private void applyDamage(int idx, int amount) {
        if (isAlive(unitIds[idx])) {
            unitStats[idx][2] -= amount;
            comboFlag = false;
            critFlag = false;
        }
    }

    /**
     * Adds amount to a member's current HP (column 2), capped at base HP: 70 of 100 plus 50 gives
     * 100.
     */
    private static void restoreHp(int idx, int amount) {
        ItemTables.curStats[slotMap[idx]][2] += amount;
        if (ItemTables.curStats[slotMap[idx]][2] > ItemTables.baseStats[slotMap[idx]][2]) {
            ItemTables.curStats[slotMap[idx]][2] = ItemTables.baseStats[slotMap[idx]][2];
        }
    }

    /**
     * Lowers a party member's current HP in ItemTables.curStats by amount, floored at 0. A
     * negative amount raises HP with no cap; with MainGameCanvas.nohit on, HP stays. The crit and
     * combo flags are cleared either way.
     */
    private void applyPartyDamage(int idx, int amount) {
        if (isAlive(partyUnitFlags[idx]) && !MainGameCanvas.nohit) {
            ItemTables.curStats[slotMap[idx]][2] -= amount;
            if (ItemTables.curStats[slotMap[idx]][2] <= 0) {
                ItemTables.curStats[slotMap[idx]][2] = 0;
            }
        }
        comboFlag = false;
        critFlag = false;
    }

    /**
     * With onMonsters false, this is a party-side skill or item on its own side. It waits until all
     * three effect sprites are idle, then applies the effect and ends the turn. With onMonsters
     * true, it is a skill on opposing units, resolved on the skill sprite's hit frame.
     */
    private void resolveTurnAction(boolean onMonsters) {
        if (!onMonsters) {
            // prepareItemUse runs on every update of this wait, but once it has queued at least
            // one effect pair attackMode is no longer -1, so the numbers are queued once.
            if (selectedItem != -1) {
                prepareItemUse();
                if (!effectSprites[0].isVisible() && !effectSprites[1].isVisible()) {
                    if (effectSprites[2].isVisible()) {
                        return;
                    }
                    // Item 312 was already applied when it was chosen in handleMenuInput, so only
                    // the turn ends here.
                    if (selectedItem != 312) {
                        GameState.applyRecovery(slotMap[targetIndex], selectedItem, 1);
                        ItemTables.updateBag(selectedItem, 1, ItemTables.bagSlots, 100);
                    }
                    endTurn(this.actorIndex, true);
                    refreshUnitState(targetIndex);
                }
                return;
            }
            // Own-side skill: finished effect sprites are hidden first, and the skill applies only
            // once all three are idle.
            for (byte i = 0; i < 3; i++) {
                if (effectSprites[i].isVisible() && effectSprites[i].isFinished(1)) {
                    effectSprites[i].setVisible(false);
                }
            }
            if (!effectSprites[0].isVisible() && !effectSprites[1].isVisible()) {
                if (effectSprites[2].isVisible()) {
                    return;
                }
                // With targetIndex 100 every member with HP receives the own-side effect;
                // attackMode 0 keeps the numbers 70 px up.
                if (targetIndex == 100) {
                    numberFontMode = 0;
                    attackMode = 0;
                    // targetIndex 100 hits every party unit (the first partyUnitCount) that has HP above 0.
                    for (byte i = 0; i < partyUnitCount; i++) {
                        if (ItemTables.curStats[slotMap[i]][2] > 0) {
                            resolveAttack(i, -1, false, true, false, false);
                        }
                    }
                } else {
                    numberFontMode = 0;
                    resolveAttack(TouchUi.selectedIndex, -1, false, true, false, false);
                }
                playSkillEffect(false);
                endTurn(this.actorIndex, true);
            }
            return;
        }
        // Once the caster's animation ends it returns to its layout place with a pose from its HP:
        // 3 at 0, 5 at 20 percent or less (20 of 100 still counts), otherwise 0.
        if (units[targetIndex].isFinished(1)) {
            units[targetIndex].setPosition(originX + partyLayouts[partyUnitCount - 1][targetIndex][0], originY + partyLayouts[partyUnitCount - 1][targetIndex][1],
                    (ItemTables.curStats[slotMap[targetIndex]][2] > 0) ?
                            ((ItemTables.curStats[slotMap[targetIndex]][2] * 100 / ItemTables.baseStats[slotMap[targetIndex]][2] <= 20) ?
                                    (byte) 5 : (byte) 0) : (byte) 3);
        }
        if (skillSprites[activeIndex] != null) {
            if (Enemy.isHitFrame(skillSprites[activeIndex])) {
                // Damage lands on the skill sprite's hit frame, on every flagged opposing unit not
                // already in pose 3 when targetSlot is 100.
                if (targetSlot == 100) {
                    for (byte i = 0; i < monsterCount; i++) {
                        if (isAlive(unitIds[i]) && units[partyUnitCount + i].animation != 3) {
                            resolveAttack(this.actorIndex, i, true, onMonsters, true, false);
                        }
                    }
                } else if (isAlive(unitIds[targetSlot])) {
                    resolveAttack(this.actorIndex, targetSlot, true, onMonsters, true, false);
                }
            }
            // After the sprite finishes (for a single target, also once it is hidden), poses are
            // refreshed, playSkillEffect(false) hides the sprite, and the turn ends unless every
            // opposing unit is down.
            if (targetSlot == 100) {
                if (skillSprites[activeIndex].isVisible() && skillSprites[activeIndex].isFinished(turnState)) {
                    turnState = 1;
                    if (pendingAction == 2) {
                        for (int i = 0; i < monsterCount; i++) {
                            refreshMonsterState(i);
                        }
                    } else {
                        refreshMonsterState(targetSlot);
                    }
                    playSkillEffect(false);
                    if (slotMap[targetIndex] == 0) {
                        if (allMonstersDead()) {
                            setState(11);
                            return;
                        }
                        endTurn(this.actorIndex, true);
                        return;
                    }
                    if (allMonstersDead()) {
                        setState(11);
                        return;
                    }
                    endTurn(this.actorIndex, true);
                    return;
                }
            } else if (skillSprites[activeIndex].isVisible() && skillSprites[activeIndex].isFinished(turnState) || !skillSprites[activeIndex].isVisible()) {
                turnState = 1;
                if (pendingAction == 2) {
                    for (int i = 0; i < monsterCount; i++) {
                        refreshMonsterState(i);
                    }
                } else {
                    refreshMonsterState(targetSlot);
                }
                playSkillEffect(false);
                if (slotMap[targetIndex] == 0) {
                    if (allMonstersDead()) {
                        setState(11);
                        return;
                    }
                    endTurn(this.actorIndex, true);
                    return;
                }
                if (allMonstersDead()) {
                    setState(11);
                    return;
                }
                endTurn(this.actorIndex, true);
                return;
            }
        }
    }

    /**
     * Plays an opposing unit's skill on the party: on its hit frame each member named by
     * targetIndex, or every member for 100, takes a hit, provided pendingAction is not 12 and
     * party slot 0 has HP. Poses are refreshed as hurt animations end. When the actor's animation
     * ends it returns to its layout place and the turn ends, or state 12 starts if the party is
     * down.
     */
    private void finishMonsterSkill(boolean showEffect) {
        if (Enemy.isHitFrame(units[partyUnitCount + targetUnit])) {
            for (byte i = 0; i < partyUnitCount; i++) {
                if ((targetIndex == 100 || targetIndex == i) && pendingAction != 12 && isAlive(partyUnitFlags[i]) && ItemTables.curStats[0][2] > 0) {
                    resolveAttack(i, targetUnit, false, showEffect, true, false);
                }
            }
        }

        if (pendingAction == 12) {
            for (int k = 0; k < partyUnitCount; k++) {
                if (units[k].isFinished(1)) {
                    refreshUnitState(k);
                }
            }
        } else if (units[targetIndex].isFinished(1)) {
            refreshUnitState(targetIndex);
        }
        if (units[partyUnitCount + targetUnit].isFinished(turnState)) {
            turnState = 1;
            if (pendingAction == 12) {
                for (int k = 0; k < partyUnitCount; k++) {
                    refreshUnitState(k);
                }
            } else {
                refreshUnitState(targetIndex);
            }

            units[targetUnit + partyUnitCount]
                    .setPosition(originX + monsterLayouts[monsterCount - 1][targetUnit][0], originY + monsterLayouts[monsterCount - 1][targetUnit][1], (byte) 0);

            if (allPartyDead()) {
                setState(12);
                return;
            }
            if (ItemTables.curStats[0][2] >= 0) {
                endTurn(targetUnit, false);
            }
        }
    }

    /**
     * While pendingAction is -100 the command menu is open, and each consumed key picks a command.
     * The acting unit is saved in actorIndex and targetUnit so that cancelling can restore it.
     * Otherwise a target is being chosen: 33554432 is the code stored in TouchUi.unitRegions for the
     * first partyUnitCount units, and 262144 cancels.
     */
    private void handleMenuInput() {
        if (pendingAction == -100) {
            // Touch commands: 524288 starts a plain attack target choice (state 2), 1048576 opens
            // the skill menu (3), 4194304 goes to state 5 with menu 2, 8388608 to state 6 with
            // menu 4, 2097152 opens the spell menu (14) and 16777216 tries to escape (10).
            if (MainGameCanvas.consumeKey(524288)) {
                actorIndex = targetIndex;
                targetUnit = targetSlot;
                pendingAction = 0;
                setState(2);
                return;
            }
            if (MainGameCanvas.consumeKey(1048576)) {
                actorIndex = targetIndex;
                targetUnit = targetSlot;
                pendingAction = -100;
                setState(3);
                return;
            }
            if (MainGameCanvas.consumeKey(4194304)) {
                actorIndex = targetIndex;
                targetUnit = targetSlot;
                lastCommand = 5;
                pendingAction = -100;
                setState(5);
                GameState.enterMenu(2);
                return;
            }
            if (MainGameCanvas.consumeKey(8388608)) {
                actorIndex = targetIndex;
                targetUnit = targetSlot;
                pendingAction = -100;
                setState(6);
                lastCommand = 3;
                GameState.enterMenu(4);
                MainGameCanvas.showPriceLabel = true;
                return;
            }
            if (MainGameCanvas.consumeKey(2097152)) {
                actorIndex = targetIndex;
                targetUnit = targetSlot;
                pendingAction = -100;
                setState(14);
                return;
            }
            if (MainGameCanvas.consumeKey(16777216)) {
                pendingAction = -100;
                setState(10);
                return;
            }
        } else if (MainGameCanvas.consumeKey(33554432)) {
            if (TouchUi.actionPending) {
                // A TouchUi.selectedIndex below partyUnitCount is a party-side unit.
                if (TouchUi.selectedIndex < partyUnitCount) {
                    if (selectedItem != -1) {
                        // An item effect sprite plays over the chosen member, and attackMode -1
                        // arms prepareItemUse.
                        effectSprites[effectIndex].setPosition(units[TouchUi.selectedIndex].x, units[TouchUi.selectedIndex].y - 30, (byte) 0);
                        effectSprites[effectIndex].setVisible(true);
                        effectIndex = (byte) (effectIndex + 1);
                        effectIndex = (effectIndex > 2) ? 0 : effectIndex;
                        attackMode = -1;
                        // 316 and 312 work only on a member at 0 HP; on anyone else all effect
                        // sprites hide, a message shows and nothing is used.
                        if (selectedItem == 316) {
                            if (ItemTables.curStats[slotMap[TouchUi.selectedIndex]][2] > 0) {
                                effectSprites[0].setVisible(false);
                                effectSprites[1].setVisible(false);
                                effectSprites[2].setVisible(false);
                                HudPainter.showMessage("未死亡状态不可用", 65280);
                                return;
                            }
                            // 316 applies at once, reloads the member's reward data and returns to
                            // state -1 without endTurn, so the actor's gauge stays at its
                            // threshold.
                            prepareItemUse();
                            GameState.applyRecovery(slotMap[TouchUi.selectedIndex], selectedItem, 1);
                            ItemTables.updateBag(selectedItem, 1, ItemTables.bagSlots, 100);
                            loadMemberReward(TouchUi.selectedIndex, true);
                            setState(-1);
                            refreshUnitState(TouchUi.selectedIndex);
                            targetIndex = actorIndex;
                            targetSlot = targetUnit;
                            selectedItem = -1;
                        } else if (selectedItem > 312) {
                            prepareItemUse();
                            GameState.applyRecovery(slotMap[TouchUi.selectedIndex], selectedItem, 1);
                            ItemTables.updateBag(selectedItem, 1, ItemTables.bagSlots, 100);
                            setState(-1);
                            selectedItem = -1;
                        } else if (selectedItem == 312) {
                            if (ItemTables.curStats[slotMap[TouchUi.selectedIndex]][2] > 0) {
                                effectSprites[0].setVisible(false);
                                effectSprites[1].setVisible(false);
                                effectSprites[2].setVisible(false);
                                HudPainter.showMessage("未死亡状态不可用", 65280);
                                return;
                            }
                            prepareItemUse();
                            GameState.applyRecovery(slotMap[TouchUi.selectedIndex], selectedItem, 1);
                            ItemTables.updateBag(selectedItem, 1, ItemTables.bagSlots, 100);
                            loadMemberReward(TouchUi.selectedIndex, true);
                            setState(7);
                            refreshUnitState(TouchUi.selectedIndex);
                            targetIndex = actorIndex;
                            targetSlot = targetUnit;
                        } else {
                            // Lower ids are applied later, in state 7, by resolveTurnAction.
                            setState(7);
                        }
                        refreshUnitState(TouchUi.selectedIndex);
                    } else {
                        // Without an item, the own-side skill starts here and plays out in state
                        // 7.
                        playSkillEffect(true);
                        setState(7);
                    }
                } else if (selectedItem != -1) {
                    effectSprites[effectIndex].setPosition(units[TouchUi.selectedIndex].x, units[TouchUi.selectedIndex].y - 30, (byte) 0);
                    effectSprites[effectIndex].setVisible(true);
                    effectIndex = (byte) (effectIndex + 1);
                    effectIndex = (effectIndex > 2) ? 0 : effectIndex;
                    attackMode = -1;
                    if (selectedItem == 316) {
                        if (ItemTables.curStats[slotMap[TouchUi.selectedIndex]][2] > 0) {
                            effectSprites[0].setVisible(false);
                            effectSprites[1].setVisible(false);
                            effectSprites[2].setVisible(false);
                            HudPainter.showMessage("未死亡状态不可用", 65280);
                            return;
                        }
                        prepareItemUse();
                        GameState.applyRecovery(slotMap[TouchUi.selectedIndex], selectedItem, 1);
                        ItemTables.updateBag(selectedItem, 1, ItemTables.bagSlots, 100);
                        loadMemberReward(TouchUi.selectedIndex, true);
                        setState(-1);
                        refreshUnitState(TouchUi.selectedIndex);
                        targetIndex = actorIndex;
                        targetSlot = targetUnit;
                        selectedItem = -1;
                    } else if (selectedItem > 312) {
                        prepareItemUse();
                        GameState.applyRecovery(slotMap[TouchUi.selectedIndex], selectedItem, 1);
                        ItemTables.updateBag(selectedItem, 1, ItemTables.bagSlots, 100);
                        setState(-1);
                        selectedItem = -1;
                    } else if (selectedItem == 312) {
                        if (ItemTables.curStats[slotMap[TouchUi.selectedIndex]][2] > 0) {
                            effectSprites[0].setVisible(false);
                            effectSprites[1].setVisible(false);
                            effectSprites[2].setVisible(false);
                            HudPainter.showMessage("未死亡状态不可用", 65280);
                            return;
                        }
                        prepareItemUse();
                        GameState.applyRecovery(slotMap[TouchUi.selectedIndex], selectedItem, 1);
                        ItemTables.updateBag(selectedItem, 1, ItemTables.bagSlots, 100);
                        loadMemberReward(TouchUi.selectedIndex, true);
                        setState(7);
                        refreshUnitState(TouchUi.selectedIndex);
                        targetIndex = actorIndex;
                        targetSlot = targetUnit;
                        selectedItem = -1;
                    } else {
                        setState(7);
                    }
                    refreshUnitState(TouchUi.selectedIndex);
                }
                TouchUi.actionPending = false;
                return;
            }
        } else if (MainGameCanvas.consumeKey(262144)) {
            // Cancel restores the saved cursors and reopens the command menu.
            if (selectedItem != -1) {
                targetIndex = actorIndex;
                targetSlot = targetUnit;
                selectedItem = -1;
                pendingAction = -100;
                setState(0);
                return;
            }
            targetIndex = actorIndex;
            targetSlot = targetUnit;
            pendingAction = -100;
            setState(0);
        }
    }

    /**
     * Chooses a target among the opposing units. 67108864 is the code in TouchUi.unitRegions for the
     * units from partyUnitCount on, so TouchUi.selectedIndex - partyUnitCount is the opposing slot. The
     * first touch moves the cursor, and a second touch on the same unit confirms.
     */
    private void handleTargetInput() {
        if (MainGameCanvas.consumeKey(67108864)) {
            System.out.println("选中怪1");
            if (TouchUi.actionPending) {
                System.out.println("nEnemyId==" + targetSlot);
                if (targetSlot < monsterCount) {
                    if (targetSlot == TouchUi.selectedIndex - partyUnitCount) {
                        if (selectedItem != -1) {
                            // An item in use turns the confirm into a pendingAction 1 action.
                            pendingAction = 1;
                        }
                        switch (pendingAction) {
                            case 0:
                                // The attacker moves beside the target, 35 px right for the member
                                // in party slot 0 and 40 px for others, and state 7 plays the
                                // attack.
                                if (slotMap[targetIndex] == 0) {
                                    units[actorIndex].setPosition(units[partyUnitCount + targetSlot].x + 35, units[partyUnitCount + targetSlot].y + 10, (byte) 1);
                                    setState(7);
                                } else {
                                    units[actorIndex].setPosition(units[partyUnitCount + targetSlot].x + 40, units[partyUnitCount + targetSlot].y + 10, (byte) 1);
                                    setState(7);
                                }
                                partyStates[slotMap[targetIndex]] = 2;
                                break;
                            case 1:
                            case 2:
                                // The skill starts unless the caster maps to party slot 0 and
                                // lacks the team flag; the choice is stored in partyStates and
                                // savedSkill either way.
                                if (slotMap[targetIndex] != 0 || isAlive(partyUnitFlags[targetIndex])) {
                                    playSkillEffect(true);
                                    setState(7);
                                }
                                partyStates[slotMap[targetIndex]] = 6;
                                savedSkill[0][slotMap[targetIndex]] = skillCursor;
                                savedSkill[1][slotMap[targetIndex]] = skillRow;
                                break;
                            default:
                                break;
                        }
                        TouchUi.actionPending = false;
                        return;
                    }
                    // Touching a different unit only moves targetSlot.
                    targetSlot = TouchUi.selectedIndex - partyUnitCount;
                    setState(2);
                    TouchUi.actionPending = false;
                    return;
                }
                // A targetSlot at or beyond monsterCount (the value 100 for all-unit skills)
                // confirms on any touch.
                if (slotMap[targetIndex] != 0 || isAlive(partyUnitFlags[targetIndex])) {
                    playSkillEffect(true);
                    setState(7);
                }
                partyStates[slotMap[targetIndex]] = 6;
                savedSkill[0][slotMap[targetIndex]] = skillCursor;
                savedSkill[1][slotMap[targetIndex]] = skillRow;
                TouchUi.actionPending = false;
                return;
            }
            setState(2);
            return;
        }
        if (MainGameCanvas.consumeKey(262144)) {
            // Cancel works only while the acting member has the team flag.
            if (isAlive(partyUnitFlags[targetIndex])) {
                targetIndex = actorIndex;
                targetSlot = targetUnit;
                selectedItem = -1;
                pendingAction = -100;
                setState(0);
                return;
            }
        } else if (MainGameCanvas.consumeKey(131072)) {
            if (selectedItem != -1) {
                pendingAction = 1;
            }
            switch (pendingAction) {
                case 0:
                    if (slotMap[targetIndex] == 0) {
                        units[actorIndex].setPosition(units[partyUnitCount + targetSlot].x + 35, units[partyUnitCount + targetSlot].y + 10, (byte) 1);
                        setState(7);
                    } else {
                        units[actorIndex].setPosition(units[partyUnitCount + targetSlot].x + 40, units[partyUnitCount + targetSlot].y + 10, (byte) 1);
                        setState(7);
                    }
                    partyStates[slotMap[targetIndex]] = 2;
                    return;
                case 1:
                case 2:
                    if (slotMap[targetIndex] != 0 || isAlive(partyUnitFlags[targetIndex])) {
                        playSkillEffect(true);
                        setState(7);
                    }
                    partyStates[slotMap[targetIndex]] = 6;
                    savedSkill[0][slotMap[targetIndex]] = skillCursor;
                    savedSkill[1][slotMap[targetIndex]] = skillRow;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A rewardIndex of -1, as set in initUnits, shows the victory banner. Later indices show the
     * reward being handed out.
     */
    private void drawResult(Graphics g) {
        if (HudPainter.messageVisible) {
            return;
        }
        if (rewardIndex < 0) {
            // Shift binds looser than +, so the height is (lineHeight + 6) × 2, which centres the
            // box on y 180.
            HudPainter.drawStyledBox(g, 320 - 80, 180 - GameText.lineHeight - 6, 160, GameText.lineHeight + 6 << 1, 0);

            HudPainter.drawTextWithFlags(g, "战斗胜利", 320, 180, Graphics.VCENTER | Graphics.HCENTER, 12758616);

            return;
        }
        if (rewardIndex < rewardCount) {
            MainGameCanvas.drawAlertOverlay(g);
        }
    }

    /**
     * Each confirm advances one reward step. Indices 0 to partyUnitCount-1 show a party member's
     * reward, then step its counter levelGains times, once per confirm. Index partyUnitCount grants
     * rewards[partyUnitCount], and later indices are appended drops. Past rewardCount, the battle hands
     * over to screen 14.
     */
    private void handleRewardSteps() {
        // A step needs a valid touch or key 196640 together with a finished alert.
        if ((TouchUi.consumeValidTouch() || MainGameCanvas.consumeKey(196640)) && MainGameCanvas.isAlertFinished()) {
            // Level-up alerts come before the next member: with two levels gained, the member's
            // reward shows, then two confirms show levels L + 1 and L + 2.
            if (levelUpsLeft > 0) {
                shownLevels[rewardIndex]++;
                MainGameCanvas.showLevelUpAlert(slotMap[rewardIndex], shownLevels[rewardIndex]);
                levelUpsLeft--;
                return;
            }
            rewardIndex++;
            if (rewardIndex < partyUnitCount) {
                MainGameCanvas.showSummonAlert(slotMap[rewardIndex], rewards[rewardIndex]);
                if (levelGains[rewardIndex] > 0) {
                    levelUpsLeft = levelGains[rewardIndex];
                    return;
                }
            } else {
                if (rewardIndex == partyUnitCount) {
                    MainGameCanvas.showSpiritAlert(rewards[rewardIndex]);
                    return;
                }
                if (rewardIndex < rewardCount) {
                    if (MainGameCanvas.scriptedFight) {
                        MainGameCanvas.showAlertByCode(rewards[rewardIndex], 1);
                        return;
                    }
                    // Outside scriptedFight, each appended drop is given a count from nextInt(1, 3).
                    MainGameCanvas.showAlertByCode(rewards[rewardIndex], Rng.nextInt(1, 3));
                    return;
                }
                MainGameCanvas.fadeOutTo(14);
            }
        }
    }

    /**
     * Handles a lost battle in state 12. If checkTeamReady holds, party HP is refilled and the
     * battle fades to screen 14; otherwise screen -2 opens once per reset of escapeFlag, and only
     * with smsAllowed and soundOn both set; in all other cases the battle fades to screen 13.
     */
    private void handleResult() {
        if (checkTeamReady()) {
            for (int i = 0; i < partyUnitCount; i++) {
                ItemTables.curStats[slotMap[i]][2] = ItemTables.baseStats[slotMap[i]][2];
            }
            finished = false;
            MainGameCanvas.fadeOutTo(14);
            return;
        }
        if (MainGameCanvas.smsAllowed && !escapeFlag && MainGameCanvas.soundOn) {
            escapeFlag = true;
            MainGameCanvas.enterScreen(-2, true);
            return;
        }
        MainGameCanvas.fadeOutTo(13);
    }

    /**
     * Resets after a battle: clears escapeFlag, ends the last opposing turn, and for each member
     * restores its saved exp share, refills HP and MP to base and reloads its reward data with the
     * idle pose.
     */
    public final void endBattle() {
        escapeFlag = false;
        endTurn(targetUnit, false);
        for (int i = 0; i < partyUnitCount; i++) {
            rewards[i] = savedRewards[i];
            ItemTables.curStats[slotMap[i]][2] = ItemTables.baseStats[slotMap[i]][2];
            ItemTables.curStats[slotMap[i]][3] = ItemTables.baseStats[slotMap[i]][3];
            loadMemberReward(i, false);
            units[i].setAnimation((byte) 0);
        }
    }

    /**
     * Members with HP get their saved share, the levels it yields and their current level; members
     * at 0 HP get nothing. reset also sets the idle animation.
     */
    public final void loadMemberReward(int idx, boolean reset) {
        if (ItemTables.curStats[slotMap[idx]][2] > 0) {
            rewards[idx] = savedRewards[idx];
            levelGains[idx] = (byte) ItemTables.levelsGained(slotMap[idx], rewards[idx]);
            shownLevels[idx] = ItemTables.getLevel(slotMap[idx]);
        } else {
            rewards[idx] = 0;
            levelGains[idx] = 0;
            shownLevels[idx] = 0;
        }
        if (reset) {
            units[idx].setAnimation((byte) 0);
        }
    }

    // Collects the unit's skills that are flagged as learned; returns how many there are.
    private static byte collectLearnedSkills(int idx) {
        learnedSkillIds = null;
        byte k = 0;
        // Works in two passes: the first counts so the array can be sized exactly, the second
        // fills it. learnedSkillIds is static and is left null when nothing qualifies.
        byte count = (byte) ItemTables.unitSkillIds[idx].length;
        for (byte i = 0; i < count; i++) {
            // skillStats column 13 equal to 1 marks a learned skill.
            if (ItemTables.skillStats[ItemTables.unitSkillIds[idx][i]][13] == 1) {
                k++;
            }
        }
        if (k > 0) {
            learnedSkillIds = new byte[k];
            byte filled = 0;
            for (byte i = 0; i < count; i++) {
                if (ItemTables.skillStats[ItemTables.unitSkillIds[idx][i]][13] == 1) {
                    learnedSkillIds[filled] = ItemTables.unitSkillIds[idx][i];
                    filled++;
                }
            }
            return filled;
        }
        return 0;
    }

    /**
     * The cost is read from skillStats starting at column 1, offset by column 12 minus 1, so a
     * column 12 value of 2 reads column 2. A list whose first id is 11 costs 0.
     */
    private void refreshSkillInfo() {
        if (learnedSkillIds == null) {
            activeIndex = -1;
            spellCost = 0;
        } else if (learnedSkillIds[0] == 11) {
            activeIndex = learnedSkillIds[skillCursor];
            spellCost = 0;
        } else {
            activeIndex = learnedSkillIds[skillCursor];
            spellCost = ItemTables.skillStats[activeIndex][1 + ItemTables.skillStats[activeIndex][12] - 1];
        }

        ItemTables.selectSkill(activeIndex, spellCost);
    }

    /**
     * Spell menu: one row with skill 11's name, highlighted while skillCursor is 0, and the
     * description lines while the cursor is on a learned row.
     */
    private void drawSpellMenu(Graphics g) {
        HudPainter.resetClip(g);
        drawMenuBackground(g);

        HudPainter.drawSpriteAt(g, GameState.taskMenuImage1, 0, 0, 104, 53, 0, 320 - 3, 180 - 65);

        HudPainter.drawSpriteAt(g, GameState.taskMenuImage1, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 320 - 107, 180 - 65);

        HudPainter.drawShortGlyphs(g, ItemTables.skillNames[11], 320 - 7, 146 + skillRow * 27, (skillCursor == 0) ? 16777215 : 12758616, -1, Graphics.BOTTOM | Graphics.HCENTER);

        HudPainter.resetClip(g);
        HudPainter.drawStyledBox(g, 320 - 104, 235, 202, 90, 21);

        if (skillCursor < skillCount) {
            for (int i = 0; i < ItemTables.skillDescs.length; i++) {
                HudPainter.drawTextWithFlags(g, ItemTables.skillDescs[i], 320, 180 + 66 - GameText.halfFontHeight + i * 27, Graphics.TOP | Graphics.HCENTER, 12758616);
            }
            return;
        }
    }

    /**
     * Lists a member's skills. With fewer than three, rows are 47 px apart and the highlight frame
     * sits at one fixed spot; otherwise three rows from skillRow are 67 px apart, each with a
     * highlighted or plain frame, so row skillRow + 1 sits at y 115. Rows at or past skillCount
     * show a fixed label.
     */
    private void drawSkillMenu(Graphics g, int unitSlot) {
        HudPainter.resetClip(g);
        drawMenuBackground(g);
        int row;
        if (ItemTables.unitSkillIds[unitSlot].length < 3) {
            for (row = skillRow; row < skillRow + ItemTables.unitSkillIds[unitSlot].length; row++) {
                if (skillCursor == row) {
                    HudPainter.drawSpriteAt(g, GameState.taskMenuImage1, 0, 0, 104, 53, 0, 320 - 3, 180 - 65);

                    HudPainter.drawSpriteAt(g, GameState.taskMenuImage1, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 320 - 107, 180 - 65);
                }
                if (row >= skillCount) {
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[86], 320 - 7, 146 + (row - skillRow) * 47, (skillCursor == row) ? 16777215 : 12758616, -1, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[learnedSkillIds[row]], 320 - 7, 150 + (row - skillRow) * 47, (skillCursor == row) ? 16777215 : 12758616, -1, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        } else {
            for (row = skillRow; row < skillRow + 3; row++) {
                if (skillCursor == row) {
                    HudPainter.drawSpriteAt(g, GameState.taskMenuImage1, 0, 0, 104, 53, 0, 320 - 3, 45 + (row - skillRow) * 67 + 3);

                    HudPainter.drawSpriteAt(g, GameState.taskMenuImage1, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 320 - 107, 45 + (row - skillRow) * 67 + 3);
                } else {
                    HudPainter.drawSpriteAt(g, GameState.taskMenuImage2, 0, 0, 104, 53, 0, 320 - 3, 45 + (row - skillRow) * 67 + 3);

                    HudPainter.drawSpriteAt(g, GameState.taskMenuImage2, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 320 - 107, 45 + (row - skillRow) * 67 + 3);
                }

                if (row >= skillCount) {
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[86], 320 - 7, 76 + (row - skillRow) * 67, (skillCursor == row) ? 16777215 : 12758616, -1, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[learnedSkillIds[row]], 320 - 7, 80 + (row - skillRow) * 67, (skillCursor == row) ? 16777215 : 12758616, -1, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
        HudPainter.resetClip(g);
        HudPainter.drawStyledBox(g, 320 - 104, 235, 202, 90, 21);

        if (skillCursor < skillCount) {
            for (int i = 0; i < ItemTables.skillDescs.length; i++) {
                HudPainter.drawTextWithFlags(g, ItemTables.skillDescs[i], 320, 180 + 66 - GameText.halfFontHeight + i * 27, Graphics.TOP | Graphics.HCENTER, 12758616);
            }
            return;
        }
    }

    /**
     * 134217728 is the code of the skill rows that setState(3) places in TouchUi.skillMenuRegions. The
     * first touch moves the cursor. A second touch on the same row casts, provided current MP
     * (column 3) covers spellCost.
     */
    private void handleSkillMenu() {
        if (MainGameCanvas.consumeKey(134217728)) {
            if (TouchUi.actionPending) {
                System.out.println("选中某个技能");
                if (skillCursor == (byte) TouchUi.selectedIndex) {
                    if (skillCursor < skillCount) {
                        if (ItemTables.curStats[slotMap[targetIndex]][3] < spellCost) {
                            HudPainter.showMessage("魔法不足", 16711680);
                        } else {
                            castSkill();
                        }
                    } else {
                        HudPainter.showMessage("技能尚未习得", 16711680);
                    }
                } else {
                    skillCursor = (byte) TouchUi.selectedIndex;
                    if (skillCursor < skillCount) {
                        refreshSkillInfo();
                    }
                }
                TouchUi.actionPending = false;
                return;
            }
        } else {
            if (MainGameCanvas.consumeKey(262144)) {
                targetIndex = actorIndex;
                targetSlot = targetUnit;
                pendingAction = -100;
                setState(0);
                return;
            }
            // Key 131072 casts the highlighted skill without a second touch.
            if (MainGameCanvas.consumeKey(131072)) {
                if (skillCursor < skillCount) {
                    if (ItemTables.curStats[slotMap[targetIndex]][3] < spellCost) {
                        HudPainter.showMessage("魔法不足", 16711680);
                        return;
                    }
                    castSkill();
                    return;
                }
                HudPainter.showMessage("技能尚未习得", 16711680);
            }
        }
    }

    /**
     * The cost is 10000 / spiritDivisor from GameState.money, which is 100 when spiritDivisor is 100.
     * spiritDivisor must be non-zero.
     */
    private void handleSpellMenu() {
        if (MainGameCanvas.consumeKey(2097152)) {
            if (TouchUi.actionPending) {
                System.out.println("选中某个技能");
                if (skillCursor == (byte) TouchUi.selectedIndex) {
                    if (skillCursor < skillCount) {
                        if (GameState.money < 10000 / MainGameCanvas.spiritDivisor) {
                            HudPainter.showMessage("灵气不足", 16711680);
                        } else {
                            targetSlot = 100;
                            useSkillOnTarget(targetIndex);
                        }
                    } else {
                        HudPainter.showMessage("技能尚未习得", 16711680);
                    }
                } else {
                    skillCursor = (byte) TouchUi.selectedIndex;
                    if (skillCursor < skillCount) {
                        refreshSkillInfo();
                    }
                }
                TouchUi.actionPending = false;
                return;
            }
        } else {
            if (MainGameCanvas.consumeKey(262144)) {
                targetIndex = actorIndex;
                targetSlot = targetUnit;
                pendingAction = -100;
                setState(0);
                return;
            }
            // Key 131072 uses the spell at once, aimed at every opposing unit.
            if (MainGameCanvas.consumeKey(131072)) {
                if (skillCursor < skillCount) {
                    if (GameState.money < 10000 / MainGameCanvas.spiritDivisor) {
                        HudPainter.showMessage("灵气不足", 16711680);
                        return;
                    }
                    targetSlot = 100;
                    useSkillOnTarget(targetIndex);
                    return;
                }
                HudPainter.showMessage("技能尚未习得", 16711680);
            }
        }
    }

    /**
     * Column 0 of skillStats is the action kind: -2 targets all own units (targetIndex 100), -1 the
     * caster, 1 one opposing unit, and 2 all opposing units (targetSlot 100). Throughout this
     * class, 100 means all units on a side.
     */
    private void castSkill() {
        pendingAction = ItemTables.skillStats[activeIndex][0];
        actorIndex = targetIndex;
        targetUnit = targetSlot;
        // -2 and -1 go to state 0 with pendingAction not -100, so handleMenuInput treats the next
        // party touch as the target. 1 keeps the current targetSlot for state 2. Other kinds
        // change no state.
        switch (pendingAction) {
            case -2:
                targetIndex = 100;
                setState(0);
                break;
            case -1:
                targetIndex = actorIndex;
                setState(0);
                return;
            case 1:
                targetSlot = targetUnit;
                setState(2);
                return;
            case 2:
                targetSlot = 100;
                setState(2);
                return;
            default:
                break;
        }
    }

    /**
     * Returns the signed amount for the damage ring and, except for own-side items, applies it:
     * values below 0 restore and -9999 marks a dodge. The branch follows pendingAction, and the
     * spread roll nextInt(90, 110) scales only results above 1, so a 1 stays 1.
     */
    private int computeDamage(int attackerIdx, int defIdx, boolean target) {
        int result = 0;
        hitFlags[hitSlot] = false;
        switch (pendingAction) {
            case -2:
            case -1: {
                int deficit = 0;
                if (selectedItem != -1) {
                    // An item effect pair at columns 2 + 2 × attackMode holds a type and an
                    // amount: types 9 and 13 restore HP and 10 and 14 restore MP, limited to what
                    // is missing. Missing 40 with an amount of 30 gives -30.
                    switch (ItemTables.itemTable[3][selectedItem % 100][2 + (attackMode << 1)]) {
                        case 9:
                        case 13:
                            deficit = ItemTables.baseStats[slotMap[attackerIdx]][2] - ItemTables.curStats[slotMap[attackerIdx]][2];
                            break;
                        case 10:
                        case 14:
                            deficit = ItemTables.baseStats[slotMap[attackerIdx]][3] - ItemTables.curStats[slotMap[attackerIdx]][3];
                            break;
                        default:
                            break;
                    }
                    result = -(deficit > ItemTables.itemTable[3][selectedItem % 100][2 + (attackMode << 1) + 1]
                            ? ItemTables.itemTable[3][selectedItem % 100][2 + (attackMode << 1) + 1] : deficit);
                    break;
                }
                int missing;
                // An own-side skill restores at most base HP × skill percent / 100, and at most
                // what is missing. Base 200 at 25 percent caps it at 50; 80 missing gives -50,
                // which restoreHp adds back.
                result = -((missing = ItemTables.baseStats[slotMap[attackerIdx]][2] - ItemTables.curStats[slotMap[attackerIdx]][2])
                        > ItemTables.baseStats[slotMap[attackerIdx]][2] * ItemTables.skillStats[activeIndex][4 + ItemTables.skillStats[activeIndex][12] - 1] / 100
                        ? ItemTables.baseStats[slotMap[attackerIdx]][2] * ItemTables.skillStats[activeIndex][4 + ItemTables.skillStats[activeIndex][12] - 1] / 100 : missing);
                restoreHp(attackerIdx, -result);
                break;
            }
            case 1:
            case 2:
                // A skill on an opposing unit adds its percent to the base damage: 40 with 20
                // percent gives 48, and a spread roll of 95 makes 45.
                if ((result = computeBaseDamage(target, attackerIdx, defIdx) * (ItemTables.skillStats[activeIndex][4 + ItemTables.skillStats[activeIndex][12] - 1] + 100) / 100) > 1) {
                    result = Rng.nextInt(90, 110) * result / 100;
                }
                applyDamage(defIdx, result);
                break;
            case 10:
                if (isAlive(partyUnitFlags[attackerIdx])) {
                    // The attacked member dodges with its baseStats column 8 percent.
                    if (Rng.nextInt(0, 100) < ItemTables.baseStats[slotMap[attackerIdx]][8]) {
                        result = -9999;
                        hitSprites[hitSlot].setPosition(units[attackerIdx].x, units[attackerIdx].y - 30, (byte) 1);
                        hitSprites[hitSlot].setVisible(true);
                        hitShadows[hitSlot].setPosition(units[attackerIdx].x - 20, units[attackerIdx].y, (byte) 0);
                        hitShadows[hitSlot].setVisible(true);
                    } else if ((result = computeCounterDamage(target, attackerIdx, defIdx)) > 1) {
                        result = Rng.nextInt(90, 110) * result / 100;
                    }
                }
                // A counter set during this hit makes the member strike back through
                // resolveComboHit with the rolled amount.
                if (comboFlag) {
                    resolveComboHit(attackerIdx, defIdx, true, true, result);
                    refreshMonsterState(defIdx);
                }
                if (result != -9999) {
                    applyPartyDamage(attackerIdx, result);
                }
                break;
            case 11:
            case 12:
                if (isAlive(unitIds[defIdx])) {
                    // For a flagged unit, stats column 14 scales the hit by percent: 60 at 50
                    // percent gives 30.
                    result = computeCounterDamage(target, attackerIdx, defIdx) * unitStats[defIdx][14] / 100;
                } else {
                    result = computeCounterDamage(target, attackerIdx, defIdx);
                }
                if (result > 1) {
                    result = Rng.nextInt(90, 110) * result / 100;
                }
                applyPartyDamage(attackerIdx, result);
                break;
            default:
                if (isAlive(unitIds[defIdx])) {
                    // A plain attack misses when the roll is under the opposing unit's column 4
                    // percent; otherwise base damage applies.
                    if (Rng.nextInt(0, 100) < unitStats[defIdx][4]) {
                        result = -9999;
                        hitSprites[hitSlot].setPosition(units[partyUnitCount + defIdx].x, units[attackerIdx].y - 40, (byte) 1);
                        hitSprites[hitSlot].setVisible(true);
                        hitShadows[hitSlot].setPosition(units[defIdx + partyUnitCount].x - 60 < 0 ? 0 : units[defIdx + partyUnitCount].x - 60, units[defIdx + partyUnitCount].y, (byte) 1);
                        hitShadows[hitSlot].setVisible(true);
                    } else {
                        result = computeBaseDamage(target, attackerIdx, defIdx);
                    }
                }
                if (result > 1) {
                    result = Rng.nextInt(90, 110) * result / 100;
                }
                if (result > 0) {
                    applyDamage(defIdx, result);
                }
                break;
        }
        return result;
    }

    /**
     * Becomes true when any opposing unit still has HP, maxHp is non-zero, mode is 1 and scriptedFight
     * is on. It stays true until handleResult clears it.
     */
    private boolean checkTeamReady() {
        for (int i = 0; i < unitIds.length; i++) {
            if (maxHp[i] != 0 && unitStats[i][2] != 0 && mode == 1 && MainGameCanvas.scriptedFight) {
                finished = true;
                return finished;
            }
        }
        return finished;
    }

    /**
     * Attack squared over attack plus defense, at least 1: attack 40 against defense 10 gives 1600
     * / 50 = 32, and a crit raises attack to 60 for 3600 / 70 = 51. A target without the team flag
     * yields 0.
     */
    private int computeBaseDamage(boolean withProc, int attackerIdx, int defIdx) {
        if (withProc) {
            resolveSkillEffect(true, attackerIdx, defIdx);
        }
        int attack = 0;
        int damage = 0;
        if (isAlive(partyUnitFlags[attackerIdx])) {
            attack = ItemTables.baseStats[slotMap[attackerIdx]][0];
            if (critFlag) {
                attack = attack * 150 / 100;
            }
        }

        if (isAlive(unitIds[defIdx])) {
            if (attack > 0) {
                if ((damage = attack * attack / (attack + unitStats[defIdx][1])) <= 0) {
                    damage = 1;
                }
                missFlags[hitSlot] = false;
            } else {
                missFlags[hitSlot] = false;
                damage = 1;
            }
        }
        return damage;
    }

    /**
     * Mirror of computeBaseDamage for an opposing attack: the opposing unit's stats column 0
     * against the member's baseStats column 1.
     */
    private int computeCounterDamage(boolean playerTarget, int attackerIdx, int defIdx) {
        if (playerTarget) {
            resolveSkillEffect(false, attackerIdx, defIdx);
        }
        int attack = 0;
        int damage = 0;
        if (isAlive(unitIds[defIdx])) {
            attack = unitStats[defIdx][0];
            if (critFlag) {
                attack = attack * 150 / 100;
            }
        }

        if (isAlive(partyUnitFlags[attackerIdx])) {
            if (attack > 0) {
                if ((damage = attack * attack / (attack + ItemTables.baseStats[slotMap[attackerIdx]][1])) <= 0) {
                    damage = 1;
                }
                missFlags[hitSlot] = false;
            } else {
                missFlags[hitSlot] = false;
                damage = 1;
            }
        }
        return damage;
    }

    /**
     * A roll of 5 against an opposing unit gives 5 × 15 / 100 = 0, which is raised to 1.
     */
    private int computeAction(int roll, int defIdx, boolean playerTarget) {
        int damage;
        if (roll > 0) {
            if (playerTarget) {
                damage = roll * roll / (roll + ItemTables.baseStats[defIdx][1]);
            } else {
                damage = roll * 15 / 100;
            }
            if (damage <= 0) {
                damage = 1;
            }
            missFlags[hitSlot] = false;
        } else {
            missFlags[hitSlot] = true;
            damage = 1;
        }
        return damage;
    }

    /**
     * Checks the units from index partyUnitCount on. A slot whose id lacks the team flag counts as
     * down.
     */
    private boolean allMonstersDead() {
        for (int i = 0; i < monsterCount; i++) {
            if (isAlive(unitIds[i]) && unitStats[i][2] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Steps from start in direction, wrapping both ways, until an opposing slot has HP, and stores
     * that slot in targetSlot; with monsterCount 3, a dead slot 2 stepping by 1 moves to 0. It
     * keeps looping until it finds one.
     */
    private void advanceMonsterCursor(int start, int direction) {
        while (unitStats[start][2] <= 0) {
            if ((start += direction) < 0) {
                start = monsterCount - 1;
                continue;
            }
            if (start > monsterCount - 1) {
                start = 0;
            }
        }
        this.targetSlot = start;
    }

    /**
     * Same walk over party positions into targetIndex, except that items 312 and 316 stop at the
     * starting position, since they target members at 0 HP.
     */
    private static void advancePlayerCursor(int start, int direction) {
        while (ItemTables.curStats[slotMap[start]][2] <= 0) {
            if (selectedItem == 312 || selectedItem == 316) {
                targetIndex = start;
                return;
            }
            if ((start += direction) < 0) {
                start = partyUnitCount - 1;
                continue;
            }
            if (start > partyUnitCount - 1) {
                start = 0;
            }
        }
        targetIndex = start;
    }

    /**
     * Each update advances every living unit among the first partyUnitCount by its speed, or by a
     * quarter of it while partyDebuffTimers[i][3] is positive. A speed of 60 fills the 4800 threshold
     * from 0 in 80 updates, or 320 while slowed. Returns true for the first unit that fills.
     */
    private boolean tickPlayerGauges() {
        for (byte i = 0; i < partyUnitCount; i++) {
            if (isAlive(partyUnitFlags[i]) && ItemTables.curStats[slotMap[i]][2] > 0) {
                if (partyDebuffTimers[i][3] <= 0) {
                    partyGauges[i << 1] += unitSpeeds[i];
                } else {
                    partyGauges[i << 1] += unitSpeeds[i] / 4;
                }
                if (partyGauges[i << 1] >= partyGauges[1 + (i << 1)]) {
                    // The gauge is clamped to its threshold.
                    partyGauges[i << 1] = partyGauges[1 + (i << 1)];

                    // Drain: base HP × column 0 / 100 on each fill, so 10 percent of 300 takes 30.
                    // A member it drops to 0 loses its turn.
                    if (partyDebuffTimers[i][1] > 1) {
                        queueDamageNumber(units[i], true, ItemTables.baseStats[slotMap[i]][2] * partyDebuffTimers[i][0] / 100, false, i);
                        if (!MainGameCanvas.nohit) {
                            ItemTables.curStats[slotMap[i]][2] -= ItemTables.baseStats[slotMap[i]][2] * partyDebuffTimers[i][0] / 100;
                        }
                        partyDebuffTimers[i][1]--;

                        if (ItemTables.curStats[slotMap[i]][2] <= 0) {
                            ItemTables.curStats[slotMap[i]][2] = 0;
                            partyDebuffTimers[i][0] = 0;
                            partyDebuffTimers[i][1] = 0;
                            units[i].setAnimation((byte) 3);
                            if (allPartyDead()) {
                                setState(12);
                                return false;
                            }
                            continue;
                        }
                    }
                    // Counts in columns 3, 5, 7, 9 and 11 go down once per fill; column 1 is
                    // handled by the drain above.
                    for (int j = 0; j < 6; j++) {
                        if (partyDebuffTimers[i][1 + (j << 1)] > 0 && j != 0) {
                            partyDebuffTimers[i][1 + (j << 1)]--;
                        }
                    }

                    // The acting unit becomes both targetIndex and actorIndex. advanceMonsterCursor then
                    // starts from 0 and lands on the first opposing unit with HP above 0.
                    if (partyGauges[i << 1] >= partyGauges[1 + (i << 1)]) {
                        targetIndex = i;
                        this.actorIndex = targetIndex;
                        advanceMonsterCursor(0, 1);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This uses the same gauge scheme for the units from index partyUnitCount on, with monsterGauges and
     * enemySpeeds. While monsterDebuffTimers[i][3] is positive the gain drops to 25 percent, so 40
     * becomes 10. Here the timed columns tick on every update, not only when the gauge fills.
     */
    private boolean pickEnemyTurn() {
        for (byte i = 0; i < monsterCount; i++) {
            if (isAlive(unitIds[i]) && unitStats[i][2] > 0) {
                if (monsterDebuffTimers[i][3] <= 0) {
                    monsterGauges[i << 1] += enemySpeeds[i];
                } else {
                    monsterGauges[i << 1] += enemySpeeds[i] * 25 / 100;
                }
                for (int j = 0; j < 6; j++) {
                    if (monsterDebuffTimers[i][1 + (j << 1)] > 0 && j != 0) {
                        monsterDebuffTimers[i][1 + (j << 1)]--;
                    }
                }

                if (monsterGauges[i << 1] >= monsterGauges[1 + (i << 1)]) {
                    monsterGauges[i << 1] = monsterGauges[1 + (i << 1)];
                    // Drain on an opposing unit: 10 percent of 500 max HP takes 50; a unit it
                    // drops to 0 is hidden and loses its turn.
                    if (monsterDebuffTimers[i][1] > 0) {
                        queueDamageNumber(units[i + partyUnitCount], false, maxHp[i] * monsterDebuffTimers[i][0] / 100, false, i);
                        unitStats[i][2] -= maxHp[i] * monsterDebuffTimers[i][0] / 100;
                        monsterDebuffTimers[i][1]--;
                        if (unitStats[i][2] <= 0) {
                            unitStats[i][2] = 0;
                            units[partyUnitCount + i].setVisible(false);
                            monsterDebuffTimers[i][0] = 0;
                            monsterDebuffTimers[i][1] = 0;
                            if (allMonstersDead()) {
                                setState(11);
                                return false;
                            }
                            continue;
                        }
                    }
                    targetSlot = i;
                    targetUnit = targetSlot;
                    this.actorIndex = -1;
                    // The target is the first member with HP from a random start position;
                    // actorIndex then holds that target.
                    advancePlayerCursor(Rng.nextInt(0, partyUnitCount - 1), 1);
                    this.actorIndex = targetIndex;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keys move the highlight of menuSprite between commands 7 to 12; each key has a fixed
     * successor, so 4112 moves to 11 from any command except 10, which moves to 7.
     */
    private void handleActionMenu() {
        if (MainGameCanvas.consumeKey(4112)) {
            switch (menuSprite.animation) {
                case 10:
                    menuSprite.setAnimation((byte) 7);
                    return;
            }
            menuSprite.setAnimation((byte) 11);
            return;
        }
        if (MainGameCanvas.consumeKey(8256)) {
            switch (menuSprite.animation) {
                case 11:
                    menuSprite.setAnimation((byte) 7);
                    return;
            }
            menuSprite.setAnimation((byte) 10);
            return;
        }
        if (MainGameCanvas.consumeKey(16388)) {
            switch (menuSprite.animation) {
                case 9:
                    menuSprite.setAnimation((byte) 7);
                    return;
                case 12:
                    return;
                case 8:
                    menuSprite.setAnimation((byte) 12);
                    return;
            }
            menuSprite.setAnimation((byte) 8);
            return;
        }
        if (MainGameCanvas.consumeKey(33024)) {
            switch (menuSprite.animation) {
                case 12:
                    menuSprite.setAnimation((byte) 8);
                    return;
                case 8:
                    menuSprite.setAnimation((byte) 7);
                    return;
            }
            menuSprite.setAnimation((byte) 9);
            return;
        }
        if (MainGameCanvas.consumeKey(196640)) {
            actorIndex = targetIndex;
            targetUnit = targetSlot;
            // lastCommand records the highlighted state. On confirm, 7 starts the attack target
            // choice (state 2), 8 goes to state 6, 9 to escape (state 10), 10 to state 5, 11 to
            // the skill menu (state 3) and 12 to the spell menu (state 14).
            lastCommand = menuSprite.animation;
            switch (menuSprite.animation) {
                case 10:
                    pendingAction = -100;
                    setState(5);
                    GameState.enterMenu(2);
                    return;
                case 7:
                    pendingAction = 0;
                    setState(2);
                    return;
                case 8:
                    pendingAction = -100;
                    setState(6);
                    GameState.enterMenu(4);
                    MainGameCanvas.showPriceLabel = true;
                    return;
                case 11:
                    pendingAction = -100;
                    setState(3);
                    return;
                case 9:
                    pendingAction = -100;
                    setState(10);
                    break;
                case 12:
                    pendingAction = -100;
                    setState(14);
                    return;
            }
            return;
        }
        // 262144 closes this menu and returns to state 0 with the command menu open.
        if (MainGameCanvas.consumeKey(262144)) {
            pendingAction = -100;
            setState(0);
        }
    }

    /**
     * Sets battleState and runs the entry work of the new state; states without a case only change
     * battleState.
     */
    public final void setState(int state) {
        battleState = state;
        switch (battleState) {
            case -1:
                activeIndex = -1;
                return;
            case 0:
                return;
            // No break or return here: state 11 falls through into case 1, so entering it sets
            // battleOver, resets levelUpsLeft and also clears activeIndex.
            case 11:
                battleOver = true;
                levelUpsLeft = -1;
            case 1:
                activeIndex = -1;
                break;
            case 3:
                // The skill menu restores the member's last cursor and first row before building
                // the list.
                skillCursor = savedSkill[0][slotMap[targetIndex]];
                skillRow = savedSkill[1][slotMap[targetIndex]];
                skillCount = collectLearnedSkills(slotMap[targetIndex]);
                refreshSkillInfo();

                // The first value of each region row is the code that handleSkillMenu tests with
                // consumeKey. With fewer than three skills, one large region covers the list.
                TouchUi.skillMenuRegions = new int[ItemTables.unitSkillIds[slotMap[targetIndex]].length + 2][5];
                if (ItemTables.unitSkillIds[slotMap[targetIndex]].length < 3) {
                    TouchUi.skillMenuRegions[0] = new int[]{134217728, 320 - 80, 130, 150, 30};
                    TouchUi.skillMenuRegions[1] = new int[]{131072, 0, 0, 105, 45};
                    TouchUi.skillMenuRegions[2] = new int[]{262144, 535, 0, 105, 45};
                    return;
                }
                TouchUi.skillMenuRegions[0] = new int[]{134217728, 320 - 105, 47, 205, 48};
                TouchUi.skillMenuRegions[1] = new int[]{134217728, 320 - 103, 116, 201, 46};
                TouchUi.skillMenuRegions[2] = new int[]{134217728, 320 - 103, 182, 202, 48};
                TouchUi.skillMenuRegions[3] = new int[]{131072, 0, 0, 105, 45};
                TouchUi.skillMenuRegions[4] = new int[]{262144, 535, 0, 105, 45};
                return;
            case 5:
                // Entering state 5 clears any pending or selected item.
                pendingItem = -1;
                selectedItem = -1;
                return;
            case 6:
                return;
            case 7:
                return;
            case 12:
                escapeFlag = false;
                activeIndex = -1;
                HudPainter.showMessage("战斗失败", 12758616);
                return;
            case 13:
                return;
            case 14:
                skillCursor = 0;
                skillRow = 0;
                // Spirit menu list: one skill, from unitSkillIds[7][0], with the cursor and first
                // row at 0.
                skillCount = ItemTables.unitSkillIds[7][0];
                learnedSkillIds = new byte[1];
                learnedSkillIds[0] = ItemTables.unitSkillIds[7][0];
                refreshSkillInfo();
                TouchUi.skillMenuRegions = new int[ItemTables.unitSkillIds[slotMap[targetIndex]].length + 2][5];
                TouchUi.skillMenuRegions[0] = new int[]{2097152, 320 - 86, 125, 160, 30};
                TouchUi.skillMenuRegions[1] = new int[]{131072, 0, 0, 105, 45};
                TouchUi.skillMenuRegions[2] = new int[]{262144, 535, 0, 105, 45};
                return;
            default:
                break;
        }
    }

    /**
     * Order matters here. countUnits fills partyUnitCount and slotMap before initMonsters sizes the
     * opposing side from them, and the timer tables need both counts. loadImages must run before
     * initUnits, which copies effectSprites[0] for skill sprites.
     */
    private void initBattle() {
        // World point under screen point (320, 180); all layouts are offsets from it.
        originX = 320 + Camera.getX();
        originY = 180 + Camera.getY();

        countUnits();

        initMonsters();

        // Timers are rebuilt to the new counts, so no status carries over from an earlier battle.
        partyDebuffTimers = new int[partyUnitCount][12];
        monsterDebuffTimers = new int[monsterCount][12];

        // One slot per member plus the shared stone reward; setup may append drops.
        rewards = new int[partyUnitCount + 1];

        levelGains = new byte[partyUnitCount];

        shownLevels = new byte[partyUnitCount];

        iconSheet = ResourceTable.loadImage("/f/b");

        // TouchUi.unitRegions has one row per unit, then two fixed rows for codes 131072 and 262144.
        TouchUi.unitRegions = new int[partyUnitCount + monsterCount + 2][5];
        TouchUi.unitRegions[partyUnitCount + monsterCount] = new int[]{131072, 0, 0, 105, 45};

        TouchUi.unitRegions[partyUnitCount + monsterCount + 1] = new int[]{262144, 535, 0, 105, 45};

        loadImages();

        initUnits();
    }

    private void loadImages() {
        // These three load only when not yet present; the rest reload on every battle.
        if (arrowImage == null) {
            arrowImage = ResourceTable.loadImage("/u/fjiantou");
        }
        if (fightUiImage == null) {
            fightUiImage = ResourceTable.loadImage("/f/fightUI");
        }
        if (GameState.lifeBarImage == null) {
            GameState.lifeBarImage = ResourceTable.loadImage("/u/ui_lifebar");
        }
        TouchUi.uiTitleSheet = ResourceTable.loadImage("/f/F_Head");

        TouchUi.petIconsSheet = ResourceTable.loadImage("/f/F_JI");

        TouchUi.uiSplashSheet = ResourceTable.loadImage("/f/F_HPMP");

        GameState.bgFrame = ResourceTable.loadImage("/u/ui_bg1");
        GameState.bgInner = ResourceTable.loadImage("/u/ui_bg4");
        GameState.bgCorner = ResourceTable.loadImage("/u/ui_bg5");
        GameState.bagBackground = ResourceTable.loadImage("/u/bag_bg");
        GameState.taskMenuImage1 = ResourceTable.loadImage("/u/task_menu1");
        GameState.taskMenuImage2 = ResourceTable.loadImage("/u/task_menu2");

        menuIconSheet = ResourceTable.loadImage("/f/f_icon");
        // Twelve hit sprite pairs, the first loaded and the rest copied from it.
        for (int i = 0; i < hitSprites.length; i++) {
            if (i == 0) {
                hitSprites[i] = ResourceTable.createAnimation("302");
                hitShadows[i] = ResourceTable.createAnimation("223");
            } else {
                hitSprites[i] = Enemy.copyOf(hitSprites[0]);
                hitShadows[i] = Enemy.copyOf(hitShadows[0]);
            }
            hitSprites[i].setVisible(false);
            hitShadows[i].setVisible(false);
        }
        for (byte b = 0; b < 3; b++) {
            if (b == 0) {
                effectSprites[b] = ResourceTable.createAnimation("127");
            } else {
                effectSprites[b] = Enemy.copyOf(effectSprites[0]);
            }
            effectSprites[b].setVisible(false);
        }
    }

    /**
     * Nulls the battle's sprites and shared images, asks for garbage collection, then loads the
     * dialog background and icon set 3.
     */
    public final void releaseResources() {
        for (int i = 0; i < partyUnitCount + monsterCount; i++) {
            units[i] = null;
        }

        menuSprite = null;
        for (int j = 0; j < skillSprites.length; j++) {
            skillSprites[j] = null;
        }

        menuIconSheet = null;
        lastCommand = -1;
        selectedItem = -1;
        for (int k = 0; k < effectSprites.length; k++) {
            effectSprites[k] = null;
        }

        arrowImage = null;
        TouchUi.uiTitleSheet = null;
        TouchUi.petIconsSheet = null;

        TouchUi.uiSplashSheet = null;
        GameState.bgFrame = null;
        GameState.bgInner = null;
        GameState.bgCorner = null;
        GameState.bagBackground = null;
        GameState.taskMenuImage1 = null;
        GameState.taskMenuImage2 = null;
        fightUiImage = null;
        System.gc();

        HudPainter.dialogBackground = ResourceTable.loadImage("/h/bg");

        ResourceTable.icons[3] = ResourceTable.loadImage("/u/n3");
    }

    private void initUnits() {
        // The command menu sprite sits at the origin with its first highlight, 7.
        menuSprite = ResourceTable.createAnimation("200");
        menuSprite.setPosition(originX - 1, originY + 1, (byte) 7);

        menuSprite.setVisible(true);
        // Clears the ring so no number from an earlier battle shows.
        for (int i = 0; i < 12; i++) {
            for (int b = 0; b < damageTexts[i].length; b++) {
                damageTexts[i][b] = 0;
            }
            hitFlags[i] = false;
        }
        hitSlot = 0;

        // reloadUnits builds units and the party sprites first; the loop below fills the opposing
        // entries.
        reloadUnits(false);
        for (byte i = 0; i < 12; i++) {
            if (i == 0) {
                damageSprites[i] = ResourceTable.createAnimation("222");
            } else {
                damageSprites[i] = Enemy.copyOf(damageSprites[0]);
            }
            damageSprites[i].setVisible(false);
        }
        monsterGauges = new int[monsterCount << 1];
        enemySpeeds = new int[monsterCount];
        unitStats = new int[monsterCount][];
        unitLevels = new byte[monsterCount];
        unitNames = new String[monsterCount];
        maxHp = new int[monsterCount];
        unitHeights = new short[monsterCount];
        // -1 stays in the gauges of slots without the team flag.
        for (int j = 0; j < monsterGauges.length; j++) {
            monsterGauges[j] = -1;
        }
        for (int i = 0; i < monsterCount; i++) {
            if (MainGameCanvas.scriptedFight) {
                if (isAlive(unitIds[i])) {
                    monsterGauges[i << 1] = Rng.nextInt(0, 1000);
                    monsterGauges[1 + (i << 1)] = enemyTable[unitTypeOf(unitIds[i])][7];
                    enemySpeeds[i] = enemyTable[unitTypeOf(unitIds[i])][5];
                    units[i + partyUnitCount] = ResourceTable.createAnimation(String.valueOf(enemyTable[unitTypeOf(unitIds[i])][9]));
                }
                setupEnemy(i);
            } else {
                if (isAlive(unitIds[i])) {
                    monsterGauges[i << 1] = Rng.nextInt(0, 1000);
                    monsterGauges[1 + (i << 1)] = unitTable[unitTypeOf(unitIds[i])][7];
                    enemySpeeds[i] = unitTable[unitTypeOf(unitIds[i])][5];
                    // Random units reuse a sprite from an earlier slot with the same sprite id
                    // (column 9) by copying it.
                    if (i > 0) {
                        boolean copied = false;
                        for (int j = i - 1; j >= 0; j--) {
                            if (unitTable[unitTypeOf(unitIds[i])][9] == unitTable[unitTypeOf(unitIds[j])][9]) {
                                units[i + partyUnitCount] = Enemy.copyOf(units[j + partyUnitCount]);
                                copied = true;
                                break;
                            }
                        }
                        if (!copied) {
                            units[i + partyUnitCount] = ResourceTable.createAnimation(String.valueOf(unitTable[unitTypeOf(unitIds[i])][9]));
                        }
                    } else {
                        units[i + partyUnitCount] = ResourceTable.createAnimation(String.valueOf(unitTable[unitTypeOf(unitIds[i])][9]));
                    }
                }
                setupRandomMonster(i);
            }

            // Starting HP becomes maxHp, and stats column 8 becomes the height.
            if (isAlive(unitIds[i])) {
                maxHp[i] = unitStats[i][2];
                unitHeights[i] = (short) unitStats[i][8];
            }

            if (MainGameCanvas.scriptedFight) {
                units[i + partyUnitCount]
                        .setPosition(originX + monsterPos[unitTypeOf(unitIds[i])][0], originY + monsterPos[unitTypeOf(unitIds[i])][1], (byte) 0);
            } else {
                units[i + partyUnitCount]
                        .setPosition(originX + monsterLayouts[monsterCount - 1][i][0], originY + monsterLayouts[monsterCount - 1][i][1], (byte) 0);
            }

            // Touch area 50 × 70 over the sprite, in screen coordinates, carrying the code
            // handleTargetInput waits for.
            TouchUi.unitRegions[i + partyUnitCount] = new int[]{67108864, units[i + partyUnitCount].x - 25 - Camera.getX(), units[i + partyUnitCount].y - 60 - Camera.getY(), 50, 70};

            units[i + partyUnitCount].setVisible(true);
            drawOrder[i + partyUnitCount] = (byte) (i + partyUnitCount);
        }
        // Shares are saved after every opposing unit has added to them, so revives restore the
        // full amount.
        for (int k = 0; k < partyUnitCount; k++) {
            savedRewards[k] = rewards[k];
            loadMemberReward(k, false);
        }
        // rewardCount is the full rewards length, including any appended drops, and is fixed from
        // here on.
        rewardCount = (byte) rewards.length;
        rewardIndex = -1;

        bringToFront(-1);
    }

    /**
     * The level is difficulty or one less, never below 1. Column 0 comes from calcAttack, 1 from
     * calcDefense and 2 from calcHp. All other columns are copied from unitTable.
     */
    private void setupRandomMonster(int idx) {
        if (isAlive(unitIds[idx])) {
            unitLevels[idx] = (byte) (difficulty + Rng.nextInt(-1, 0));
            if (unitLevels[idx] < 1) {
                unitLevels[idx] = 1;
            }

            unitStats[idx] = new int[statCount];

            for (int i = 0; i < statCount; i++) {
                if (i == 0) {
                    unitStats[idx][i] = calcAttack(unitTypeOf(unitIds[idx]), unitLevels[idx]);
                } else if (i == 2) {
                    unitStats[idx][i] = calcHp(unitTypeOf(unitIds[idx]), unitLevels[idx]);
                } else if (i == 1) {
                    unitStats[idx][i] = calcDefense(unitTypeOf(unitIds[idx]), unitLevels[idx]);
                } else {
                    unitStats[idx][i] = unitTable[unitTypeOf(unitIds[idx])][i];
                }
            }

            // At level 1 the quadratic and linear terms drop out, leaving levelCurve[1][idxConst]
            // / levelCurve[1][idxDiv] plus the first bonus band.
            int exp = (levelCurve[1][idxQuad] * (unitLevels[idx] - 1) * (unitLevels[idx] - 1) + levelCurve[1][idxLin] * (unitLevels[idx] - 1) + levelCurve[1][idxConst]) / levelCurve[1][idxDiv] + levelBonus[8][(unitLevels[idx] - 1) / 10];

            for (int b = 0; b < partyUnitCount; b++) {
                byte level;
                if ((level = ItemTables.getLevel(slotMap[b])) >= Bonus.skipLevel && Bonus.skipLevel != -1) {
                    rewards[b] += 0;
                } else {
                    // Each party member gains exp adjusted by 20 percent per level of difference,
                    // at least 1, times damageScale. With exp 50, a member two levels lower gets
                    // 70 and one three levels higher gets 20. Members at or above Bonus.skipLevel
                    // get nothing unless it is -1. Shares add up across all opposing units.
                    rewards[b] += (exp + (unitLevels[idx] - level) * exp / 5 > 0
                            ? exp + (unitLevels[idx] - level) * exp / 5 : 1) * damageScale;
                }
            }

            // Assigned, not added: the stone amount uses opposing slot 0's level and the last unit
            // set up sets it. Level 15 gives 21, and a roll of 100 keeps it at 21 with damageScale
            // 1.
            rewards[partyUnitCount] = stonesForLevel(unitLevels[0]) * Rng.nextInt(70, 140) / 100 * damageScale;

            // checkCounter sets counterChance to 15 or -1. A value of -1 never passes while
            // nextInt(0, 100) returns 0 or more. On success, one drop from the level's dropTable
            // row is appended.
            if (Rng.nextInt(0, 100) <= counterChance) {
                int[] rewardsOld = rewards;
                int length = rewards.length;
                rewards = new int[rewards.length + 1];
                System.arraycopy(rewardsOld, 0, rewards, 0, length);

                // Level 15 reads drop row (15 - 1) / 10 = 1.
                rewards[length] = dropTable[(unitLevels[idx] - 1) / 10][Rng.nextInt(0, dropTableColumns - 1)];
            }
        }
    }

    /**
     * 20 below level 10, one more per ten levels, 26 from level 60 on: level 35 gives 23.
     */
    private static short stonesForLevel(int lv) {
        if (lv < 10)
            return 20;
        if (lv < 20)
            return 21;
        if (lv < 30)
            return 22;
        if (lv < 40)
            return 23;
        if (lv < 50)
            return 24;
        if (lv < 60)
            return 25;
        return 26;
    }

    /**
     * In scriptedFight, opposing units take their row straight from enemyTable, with column 2
     * multiplied by 100. Each party member's share is column 15 × scriptedMonsterCount × 10 × damageScale and
     * overwrites the earlier value. Column 16 × 10 fills the entry after the shares. Columns 17 to
     * 19 that are not -1 are appended as drops.
     */
    private void setupEnemy(int idx) {
        if (isAlive(unitIds[idx])) {
            unitNames[idx] = nameTable[scriptedMonsterIds[idx]];

            unitStats[idx] = new int[enemyColumns];
            for (int i = 0; i < enemyColumns; i++) {
                unitStats[idx][i] = enemyTable[unitTypeOf(unitIds[idx])][i];
                if (i == 2) {
                    unitStats[idx][i] *= 100;
                }
            }

            // The level comes from column 11.
            unitLevels[idx] = (byte) unitStats[idx][11];

            int exp = unitStats[idx][15] * scriptedMonsterCount * 10;

            for (int b = 0; b < partyUnitCount; b++) {
                rewards[b] = exp * damageScale;
            }

            rewards[partyUnitCount] = unitStats[idx][16] * 10 * damageScale;

            int[] rewardsOld = rewards;
            int length = rewards.length;
            int extra = 0;
            for (int i = 0; i < 3; i++) {
                if (unitStats[idx][17 + i] != -1) {
                    extra++;
                }
            }
            if (extra != 0) {
                rewards = new int[rewards.length + extra];
                System.arraycopy(rewardsOld, 0, rewards, 0, length);
                int added = 0;
                for (int c = 17; c < 20; c++) {
                    if (unitStats[idx][c] != -1) {
                        rewards[length + added++] = unitStats[idx][c];
                    }
                }
                return;
            }
        }
    }

    /**
     * Tied to MainGameCanvas.playerStats[0], the same value reloadUnits checks for gauge starts.
     */
    private void checkCounter() {
        if (MainGameCanvas.playerStats[0] == -100) {
            counterChance = 15;
            return;
        }
        counterChance = -1;
    }

    /**
     * Curve row 8 when MainGameCanvas.levelFlags[7] is non-zero, else 7. With a row of 2, 10, 100,
     * 10 at level 11: (2 × 100 + 10 × 10 + 100) / 10 = 40, plus levelBonus[5][1].
     */
    private static int calcAttack(int type, int level) {
        int curve = MainGameCanvas.levelFlags[7] != 0 ? 8 : 7;
        return (attackCurve[curve][idxQuad] * (level - 1) * (level - 1) + attackCurve[curve][idxLin] * (level - 1) + attackCurve[curve][idxConst]) / attackCurve[curve][idxDiv] + levelBonus[5][(level - 1) / 10];
    }

    /**
     * Same formula for HP, with levelBonus row 7.
     */
    private static int calcHp(int type, int level) {
        int curve = MainGameCanvas.levelFlags[7] != 0 ? 8 : 7;
        return (hpCurve[curve][idxQuad] * (level - 1) * (level - 1) + hpCurve[curve][idxLin] * (level - 1) + hpCurve[curve][idxConst]) / hpCurve[curve][idxDiv] + levelBonus[7][(level - 1) / 10];
    }

    /**
     * Same formula for defense, with levelBonus row 6.
     */
    private static int calcDefense(int type, int level) {
        int curve = MainGameCanvas.levelFlags[7] != 0 ? 8 : 7;
        return (defenseCurve[curve][idxQuad] * (level - 1) * (level - 1) + defenseCurve[curve][idxLin] * (level - 1) + defenseCurve[curve][idxConst]) / defenseCurve[curve][idxDiv] + levelBonus[6][(level - 1) / 10];
    }

    // Reads the unit, growth and level-curve tables from /d/<name>.hy.
    public static void loadFightData(String name) {
        // Each table starts with a short row count and a short column count, then row-major
        // shorts; levelBonus instead gives a column count per row and int values. Tables are read
        // in this fixed order, so the file must follow it.
        try {
            int i, j;
            DataInputStream is = new DataInputStream(name.getClass().getResourceAsStream((new StringBuffer()).append("/d/").append(name).append(".hy").toString()));

            short rows = is.readShort();
            statCount = is.readShort();

            unitTable = new short[rows][statCount];
            for (i = 0; i < rows; i++) {
                for (j = 0; j < statCount; j++) {
                    unitTable[i][j] = is.readShort();
                }
            }

            rows = is.readShort();
            dropTableColumns = is.readShort();

            dropTable = new short[rows][dropTableColumns];
            for (i = 0; i < rows; i++) {
                for (j = 0; j < dropTableColumns; j++) {
                    dropTable[i][j] = is.readShort();
                }
            }

            rows = is.readShort();
            short columns = is.readShort();

            spareTable = new short[rows][columns];
            for (i = 0; i < rows; i++) {
                for (j = 0; j < columns; j++) {
                    spareTable[i][j] = is.readShort();
                }
            }

            rows = is.readShort();
            columns = is.readShort();

            hpCurve = new short[rows][columns];
            for (i = 0; i < rows; i++) {
                for (j = 0; j < columns; j++) {
                    hpCurve[i][j] = is.readShort();
                }
            }

            rows = is.readShort();
            columns = is.readShort();

            attackCurve = new short[rows][columns];
            for (i = 0; i < rows; i++) {
                for (j = 0; j < columns; j++) {
                    attackCurve[i][j] = is.readShort();
                }
            }

            rows = is.readShort();
            columns = is.readShort();

            defenseCurve = new short[rows][columns];
            for (i = 0; i < rows; i++) {
                for (j = 0; j < columns; j++) {
                    defenseCurve[i][j] = is.readShort();
                }
            }

            rows = is.readShort();
            columns = is.readShort();

            levelCurve = new short[rows][columns];
            for (i = 0; i < rows; i++) {
                for (j = 0; j < columns; j++) {
                    levelCurve[i][j] = is.readShort();
                }
            }

            rows = is.readShort();

            levelBonus = new int[rows][];
            for (i = 0; i < rows; i++) {
                columns = is.readShort();

                levelBonus[i] = new int[columns];
                for (j = 0; j < columns; j++) {
                    levelBonus[i][j] = is.readInt();
                }
            }

            is.close();

            System.gc();
        } catch (IOException iOException) {
        }
    }

    // Reads the enemy names and enemy stat table from /d/<name>.hy.
    public static void loadNameData(String name) {
        // A byte name count, that many UTF strings, a byte column count, then the short table row
        // by row.
        try {
            int i, j;
            DataInputStream is = new DataInputStream(name.getClass().getResourceAsStream((new StringBuffer()).append("/d/").append(name).append(".hy").toString()));

            enemyRows = is.readByte();

            nameTable = new String[enemyRows];
            for (i = 0; i < enemyRows; i++) {
                nameTable[i] = is.readUTF();
            }

            enemyColumns = is.readByte();

            enemyTable = new short[enemyRows][enemyColumns];
            for (i = 0; i < enemyRows; i++) {
                for (j = 0; j < enemyColumns; j++) {
                    enemyTable[i][j] = is.readShort();
                }
            }

            is.close();

            System.gc();
        } catch (IOException iOException) {
        }
    }

    /**
     * With isStart true, plays the caster's animation from skillStats column 10 (unless column 9 is
     * -1), places the effect sprite for activeIndex and deducts spellCost from current MP. With
     * false, hides that sprite and returns every party unit to its position with an HP-based
     * animation.
     */
    private void playSkillEffect(boolean isStart) {
        byte i;
        if (isStart) {
            switch (ItemTables.skillStats[activeIndex][9]) {
                case -1:
                    bringToFront(-1);
                    break;
                default:
                    units[actorIndex]
                            .setAnimation((byte) ItemTables.skillStats[activeIndex][10]);
                    units[actorIndex].setVisible(true);
                    bringToFront(-1);
                    break;
            }

            // Skills 0, 2, 5, 6, 7 and 9 place their sprite at the targeted opposing unit with a
            // fixed offset; 1, 3 and 10 use fixed points from the origin; 4 and 8 use
            // effectSprites over party members instead.
            switch (activeIndex) {
                case 0:
                    skillSprites[activeIndex].setPosition(units[partyUnitCount + targetSlot].x, units[partyUnitCount + targetSlot].y - 10, (byte) ItemTables.skillStats[activeIndex][8]);
                    skillSprites[activeIndex].setVisible(true);
                    break;
                case 1:
                    skillSprites[activeIndex].setPosition(originX - 80, originY - 25, (byte) ItemTables.skillStats[activeIndex][8]);
                    skillSprites[activeIndex].setVisible(true);
                    break;
                case 2:
                    skillSprites[activeIndex].setPosition(units[partyUnitCount + targetSlot].x, units[partyUnitCount + targetSlot].y + 20, (byte) ItemTables.skillStats[activeIndex][8]);
                    skillSprites[activeIndex].setVisible(true);
                    break;
                case 3:
                    skillSprites[activeIndex].setPosition(originX - 140, originY - 60, (byte) ItemTables.skillStats[activeIndex][8]);
                    skillSprites[activeIndex].setVisible(true);
                    break;
                case 4:
                    effectSprites[effectIndex].setPosition(units[TouchUi.selectedIndex].x, units[TouchUi.selectedIndex].y - 30, (byte) 0);
                    effectSprites[effectIndex].setVisible(true);
                    effectIndex = (byte) (effectIndex + 1);
                    effectIndex = (effectIndex > 2) ? 0 : effectIndex;
                    break;
                case 5:
                    skillSprites[5].setPosition(units[partyUnitCount + targetSlot].x, units[partyUnitCount + targetSlot].y - 60, (byte) ItemTables.skillStats[activeIndex][8]);
                    skillSprites[activeIndex].setVisible(true);
                    break;
                case 6:
                    skillSprites[activeIndex].setPosition(units[partyUnitCount + targetSlot].x, units[partyUnitCount + targetSlot].y - 60, (byte) ItemTables.skillStats[activeIndex][8]);
                    skillSprites[activeIndex].setVisible(true);
                    break;
                case 7:
                    skillSprites[activeIndex].setPosition(units[partyUnitCount + targetSlot].x, units[partyUnitCount + targetSlot].y + 20, (byte) ItemTables.skillStats[activeIndex][8]);
                    skillSprites[activeIndex].setVisible(true);
                    break;
                case 8:
                    for (i = 0; i < partyUnitCount; i++) {
                        if (ItemTables.curStats[slotMap[i]][2] > 0 || activeIndex == 100) {
                            effectSprites[effectIndex].setPosition(units[i].x, units[i].y - 30, (byte) 0);
                            effectSprites[effectIndex].setVisible(true);
                            effectIndex = (byte) (effectIndex + 1);
                            effectIndex = (effectIndex > 2) ? 0 : effectIndex;
                        }
                        if (activeIndex == 100) {
                            loadMemberReward(i, true);
                        }
                    }
                    break;
                case 9:
                    skillSprites[activeIndex].setPosition(units[partyUnitCount + targetSlot].x, units[partyUnitCount + targetSlot].y - 10, (byte) ItemTables.skillStats[activeIndex][8]);
                    skillSprites[activeIndex].setVisible(true);
                    break;
                case 10:
                    skillSprites[activeIndex].setPosition(originX - 80, originY - 25, (byte) ItemTables.skillStats[activeIndex][8]);
                    skillSprites[activeIndex].setVisible(true);
                    break;
                default:
                    break;
            }

            // A cost of 0 or below spends nothing.
            ItemTables.curStats[slotMap[actorIndex]][3] -= spellCost > 0 ? spellCost : 0;
            return;
        }

        skillSprites[activeIndex].setVisible(false);
        // Members without the team flag are shown but not moved.
        for (i = 0; i < partyUnitCount; i++) {
            if (isAlive(partyUnitFlags[i])) {
                units[i].setPosition(originX + partyLayouts[partyUnitCount - 1][i][0], originY + partyLayouts[partyUnitCount - 1][i][1],
                        (ItemTables.curStats[slotMap[i]][2] > 0) ?
                                ((ItemTables.curStats[slotMap[i]][2] * 100 / ItemTables.baseStats[slotMap[i]][2] <= 20) ?
                                        (byte) 5 : (byte) 0) : (byte) 3);
            }
            units[i].setVisible(true);
        }
        bringToFront(-1);
    }

    /**
     * partyUnitCount counts the filled ItemTables.partyIds up to partyCount, and slotMap maps each
     * position to its party slot. slotMap and the position tables allow three entries. If every
     * member is down, their HP and MP are recomputed first.
     */
    private void countUnits() {
        partyUnitCount = 0;
        // The bound is inclusive, so partyCount is the last slot index.
        for (int i = 0; i <= ItemTables.partyCount; i++) {
            if (ItemTables.partyIds[i] != -1) {
                slotMap[partyUnitCount] = ItemTables.partyIds[i];
                partyUnitCount++;
            }
        }
        if (allPartyDead()) {
            for (int i = 0; i < partyUnitCount; i++) {
                // A fully downed party returns at the HP and MP that calcLevelStat gives.
                ItemTables.curStats[slotMap[i]][2] = ItemTables.calcLevelStat(ItemTables.attrBases[slotMap[i]], slotMap[i], 2);
                ItemTables.curStats[slotMap[i]][3] = ItemTables.calcLevelStat(ItemTables.attrBases[slotMap[i]], slotMap[i], 3);
            }
        }
        partyUnitFlags = new int[partyUnitCount];

        for (int i = 0; i < partyUnitCount; i++) {
            sumProcRates(slotMap[i]);
            partyUnitFlags[i] = teamFlag;
        }
    }

    /**
     * The opposing count for partyUnitCount 1 comes from nextInt(1, 2), for 2 from nextInt(2, 3) and
     * for 3 from nextInt(2, 3). monsterLayouts has layouts for 1 to 3 units.
     */
    private void initMonsters() {
        if (MainGameCanvas.scriptedFight) {
            monsterCount = scriptedMonsterCount;

            unitIds = new int[monsterCount];
            for (int i = 0; i < unitIds.length; i++) {
                // Scripted rows get the team flag directly.
                unitIds[i] = scriptedMonsterIds[i] | teamFlag;
            }
            return;
        }
        checkCounter();

        monsterCount = Rng.nextInt((partyUnitCount < 2) ? 1 : 2, (partyUnitCount > 2) ? 3 : (partyUnitCount + 1));

        enemyIds = new byte[monsterCount];
        for (int i = 0; i < monsterCount; i++) {
            // Each unit's row is enemyPool[0] or enemyPool[1].
            enemyIds[i] = ItemTables.enemyPool[Rng.nextInt(0, 1)];
        }

        unitIds = new int[monsterCount];
        for (int i = 0; i < enemyIds.length; i++) {
            unitIds[i] = enemyIds[i] | teamFlag;
        }
    }

    /**
     * A member at 0 HP or less is clamped to 0, loses its exp share and level gains and plays pose
     * 3; at 20 percent or less it plays 5, and otherwise 0. Dead sprites and unflagged members are
     * skipped.
     */
    private void refreshUnitState(int idx) {
        if (!units[idx].dead && isAlive(partyUnitFlags[idx])) {
            if (ItemTables.curStats[slotMap[idx]][2] <= 0) {
                ItemTables.curStats[slotMap[idx]][2] = 0;
                rewards[idx] = 0;
                levelGains[idx] = 0;
                units[idx].setAnimation((byte) 3);
                return;
            }
            if (ItemTables.curStats[slotMap[idx]][2] * 100 / ItemTables.baseStats[slotMap[idx]][2] <= 20) {
                units[idx].setAnimation((byte) 5);
                return;
            }
            units[idx].setAnimation((byte) 0);
        }
    }

    /**
     * Opposing counterpart: HP at 0 or less is clamped to 0 with pose 3, otherwise pose 0.
     */
    private void refreshMonsterState(int idx) {
        if (!units[partyUnitCount + idx].dead && isAlive(unitIds[idx])) {
            if (unitStats[idx][2] <= 0) {
                unitStats[idx][2] = 0;
                units[partyUnitCount + idx].setAnimation((byte) 3);
                return;
            }
            units[partyUnitCount + idx].setAnimation((byte) 0);
        }
    }

    // A unit id carries the team flag bit in its upper half.
    private static boolean isAlive(int unitId) {
        return ((unitId & teamFlag) != 0);
    }

    // The lower 16 bits of a unit id are its table row.
    private static short unitTypeOf(int unitId) {
        return (short) (unitId & 0xFFFF);
    }

    /**
     * Queues a drain number above a sprite. A value of 0 or below stores -2 and returns 0 without
     * advancing hitSlot. With showEffect, a crit roll raises 50 to 60.
     */
    private short queueDamageNumber(Enemy sprite, boolean isEnemy, int baseValue, boolean showEffect, int targetIdx) {
        int tx;
        int ty;
        if (isEnemy) {
            tx = sprite.x + 20;
            ty = sprite.y - unitHeights[targetIdx];
        } else {
            tx = sprite.x - 5;
            ty = sprite.y - unitHeights[targetIdx];
        }

        damageTexts[hitSlot][0] = 30;
        if (baseValue <= 0) {
            damageTexts[hitSlot][1] = -2;
            damageTexts[hitSlot][2] = tx - Camera.getX();
            damageTexts[hitSlot][3] = ty - Camera.getY();
            return 0;
        }
        if (showEffect) {
            if (!isEnemy) {
                if (isAlive(partyUnitFlags[targetIdx])) {
                    if (Rng.nextInt(0, 100) < ItemTables.curStats[slotMap[targetIdx]][6]) {
                        damageTexts[hitSlot][1] = baseValue * 120 / 100;
                        hitFlags[hitSlot] = true;
                        hitSprites[hitSlot].setPosition(units[targetIdx + partyUnitCount].x, units[targetIdx + partyUnitCount].y - unitHeights[targetIdx] - 20, (byte) 0);
                        hitSprites[hitSlot].setVisible(true);
                    } else {
                        damageTexts[hitSlot][1] = baseValue;
                    }
                }
            } else if (isAlive(unitIds[targetIdx])) {
                if (Rng.nextInt(0, 100) < unitStats[targetIdx][6]) {
                    damageTexts[hitSlot][1] = baseValue * 120 / 100;
                    hitFlags[hitSlot] = true;
                    hitSprites[hitSlot].setPosition(units[targetIdx].x, units[targetIdx].y - 20, (byte) 0);
                    hitSprites[hitSlot].setVisible(true);
                } else {
                    damageTexts[hitSlot][1] = baseValue;
                }
            }
        } else {
            damageTexts[hitSlot][1] = baseValue;
        }

        damageTexts[hitSlot][2] = tx - Camera.getX();
        damageTexts[hitSlot][3] = ty - Camera.getY();

        hitSlot++;
        if (hitSlot >= 12) {
            hitSlot = 0;
        }
        return (short) baseValue;
    }

    private void drawBuffIcons(Graphics g, int i) {
        // Columns 1, 3 and 5 of the member's timers each add an icon, a glyph and the count,
        // stepping 16 px right.
        if (isAlive(partyUnitFlags[i]) && ItemTables.baseStats[i][2] > 0) {
            int row = 0;
            for (int j = 0; j < 3; j++) {
                if (partyDebuffTimers[i][1 + (j << 1)] > 0) {
                    HudPainter.drawSpriteAt(g, iconSheet, 9 * j, 0, 9, 9, 0, 320 + partyLayouts[partyUnitCount - 1][i][0] + 6 + 16 * row, 180 + partyLayouts[partyUnitCount - 1][i][1] - 57);

                    HudPainter.drawSpriteAt(g, ResourceTable.icons[3], 165, 0, 15, 23, 0, 320 + partyLayouts[partyUnitCount - 1][i][0] + 6 + 16 * row + 7 - 20, 180 + partyLayouts[partyUnitCount - 1][i][1] - 57 + 3);

                    HudPainter.drawDigits(g, Math.abs(partyDebuffTimers[i][1 + (j << 1)]), 320 + partyLayouts[partyUnitCount - 1][i][0] + 6 + 16 * row + 7, 180 + partyLayouts[partyUnitCount - 1][i][1] - 57 + 3, 3, Graphics.TOP | Graphics.LEFT);
                    row++;
                }
            }
            return;
        }
    }

    /**
     * Each member gets a column 155 px apart with HP and MP bars, a portrait from panelRects and
     * current and base values. The HP bar is 75 px at full, so 50 of 100 draws 37 one-pixel
     * slices; the MP bar is 88 px.
     */
    private static void drawPartyPanel(Graphics g) {
        HudPainter.resetClip(g);
        for (int b = 0; b < partyUnitCount; b++) {
            HudPainter.drawSpriteAt(g, TouchUi.uiSplashSheet, 57, 0, 45, 14, 0, 184 + b * 155, 306);

            HudPainter.drawSpriteAt(g, TouchUi.uiSplashSheet, 57, 0, 45, 14, 0, 184 + b * 155, 341);

            HudPainter.drawSpriteAt(g, TouchUi.uiSplashSheet, 15, 0, 40, 14, 0, 145 + b * 155, 306);

            HudPainter.drawSpriteAt(g, TouchUi.uiSplashSheet, 15, 0, 40, 14, 0, 130 + b * 155, 341);

            HudPainter.drawSpriteAt(g, TouchUi.uiSplashSheet, 15, 0, 40, 14, 0, 150 + b * 155, 341);

            HudPainter.resetClip(g);

            int barLen = 75 * ItemTables.curStats[slotMap[b]][2] / ItemTables.baseStats[slotMap[b]][2];
            for (int px = 0; px < barLen; px++) {
                HudPainter.drawSpriteAt(g, TouchUi.uiSplashSheet, 115, 0, 1, 8, 0, 145 + px + b * 155, 309);
            }

            int mpLen = 88 * ItemTables.curStats[slotMap[b]][3] / ItemTables.baseStats[slotMap[b]][3];
            for (int px = 0; px < mpLen; px++) {
                HudPainter.drawSpriteAt(g, TouchUi.uiSplashSheet, 115, 9, 1, 8, 0, 133 + px + b * 155, 344);
            }

            if (b == 2) {
                HudPainter.drawSpriteAt(g, TouchUi.uiTitleSheet, panelRects[b][0], panelRects[b][1], panelRects[b][2], panelRects[b][3], 0, 55 + b * 160, 261);
            } else {
                HudPainter.drawSpriteAt(g, TouchUi.uiTitleSheet, panelRects[b][0], panelRects[b][1], panelRects[b][2], panelRects[b][3], 0, 55 + b * 164, 261);
            }

            HudPainter.drawSpriteAt(g, TouchUi.uiSplashSheet, 0, 15, 28, 14, 0, 120 + b * 158, 295);

            HudPainter.drawSpriteAt(g, TouchUi.uiSplashSheet, 32, 15, 28, 14, 0, 120 + b * 158, 330);
            HudPainter.resetClip(g);

            for (int k = 0; k < 2; k++) {
                HudPainter.drawDigits(g, (ItemTables.curStats[slotMap[b]][2 + k] < 0) ? 0 : ItemTables.curStats[slotMap[b]][2 + k], 180 + b * 158, 297 + 33 * k, 2, Graphics.TOP | Graphics.RIGHT);

                HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 70, 0, 7, 10, 0, 180 + b * 158, 297 + 33 * k);

                HudPainter.drawDigits(g, ItemTables.baseStats[slotMap[b]][2 + k], 180 + b * 158 + 5, 297 + 33 * k, 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * A slot at or past monsterCount, including the all-units value 100, shows no panel. The bar
     * width is 156 * hp / maxHp.
     */
    private void drawEnemyPanel(Graphics g, int slot) {
        if (slot >= monsterCount)
            return;
        HudPainter.drawSpriteAt(g, TouchUi.uiSplashSheet, 0, 0, 13, 14, 0, 302, 306);

        HudPainter.drawSpriteAt(g, TouchUi.uiSplashSheet, 57, 0, 45, 14, 0, 425, 306);

        for (int i = 0; i < 3; i++) {
            HudPainter.drawSpriteAt(g, TouchUi.uiSplashSheet, 15, 0, 40, 14, 0, 314 + i * 39, 306);
        }
        HudPainter.drawSpriteAt(g, TouchUi.uiSplashSheet, 0, 15, 28, 14, 0, 330, 292);

        HudPainter.resetClip(g);

        // 250 of 500 HP draws 78 px.
        int barLen = 156 * unitStats[slot][2] / maxHp[slot];
        for (int j = 0; j < barLen; j++) {
            HudPainter.drawSpriteAt(g, TouchUi.uiSplashSheet, 115, 0, 1, 8, 0, 305 + j, 309);
        }
        HudPainter.resetClip(g);
        HudPainter.drawDigits(g, (unitStats[slot][2] < 0) ? 0 : unitStats[slot][2], 410, 297, 2, Graphics.TOP | Graphics.RIGHT);

        HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 70, 0, 7, 10, 0, 410, 297);

        HudPainter.drawDigits(g, maxHp[slot], 415, 297, 2, Graphics.TOP | Graphics.LEFT);

        HudPainter.drawSpriteAt(g, TouchUi.uiTitleSheet, panelRects[7][0], panelRects[7][1], panelRects[7][2], panelRects[7][3], 0, 158, 220);
    }

    /**
     * Shows the last skill sprite (the copy of skillSprites[1] made in reloadUnits), spends 10000 /
     * spiritDivisor spirit and hands over to state 13.
     */
    private void useSkillOnTarget(int targetSlotIdx) {
        skillSprites[skillSprites.length - 1].setVisible(true);
        skillSprites[activeIndex].setPosition(originX - 80, originY - 25, (byte) ItemTables.skillStats[activeIndex][8]);
        refreshUnitState(targetSlotIdx);
        GameState.money -= 10000 / MainGameCanvas.spiritDivisor;

        setState(13);
    }

    /**
     * Plays the spirit sprite: on its hit frame each opposing unit with HP shows its remaining HP;
     * when the sprite ends, every such unit is set to 0 HP and hidden, the caster idles and state
     * 11 starts.
     */
    private void finishAnimation() {
        if (Enemy.isHitFrame(skillSprites[skillSprites.length - 1])) {
            for (byte i = 0; i < monsterCount; i++) {
                if (unitStats[i][2] > 0) {
                    resolveAttack(targetIndex, i, true, false, true, true);
                }
            }
        }
        if (skillSprites[skillSprites.length - 1].isFinished(1)) {
            for (byte i = 0; i < monsterCount; i++) {
                if (unitStats[i][2] > 0) {
                    unitStats[i][2] = 0;
                    units[partyUnitCount + i].setVisible(false);
                }
            }

            skillSprites[skillSprites.length - 1].setVisible(false);

            units[targetIndex].setAnimation((byte) 0);

            setState(11);
            return;
        }
    }

    /**
     * loadedSkillIds holds seven skill ids: three each for party slots 0 and 1, then at index 6 (4 + i)
     * the first skill of the member in slot 2.
     */
    public final void reloadUnits(boolean teamChanged) {
        if (teamChanged) {
            countUnits();
            partyDebuffTimers = new int[partyUnitCount][12];
        }

        // Sized to the skill table so skill ids index it directly.
        skillSprites = new Enemy[ItemTables.skillStats.length];

        loadedSkillIds[0] = ItemTables.unitSkillIds[0][0];

        loadedSkillIds[1] = ItemTables.unitSkillIds[0][1];

        loadedSkillIds[2] = ItemTables.unitSkillIds[0][2];

        loadedSkillIds[3] = ItemTables.unitSkillIds[1][0];

        loadedSkillIds[4] = ItemTables.unitSkillIds[1][1];

        loadedSkillIds[5] = ItemTables.unitSkillIds[1][2];

        for (int i = 2; i <= ItemTables.partyCount; i++) {
            switch (ItemTables.partyIds[i]) {
                case 2:
                    loadedSkillIds[4 + i] = ItemTables.unitSkillIds[2][0];
                    break;
                case 3:
                    loadedSkillIds[4 + i] = ItemTables.unitSkillIds[3][0];
                    break;
                case 4:
                    loadedSkillIds[4 + i] = ItemTables.unitSkillIds[4][0];
                    break;
                case 5:
                    loadedSkillIds[4 + i] = ItemTables.unitSkillIds[5][0];
                    break;
                case 6:
                    loadedSkillIds[4 + i] = ItemTables.unitSkillIds[6][0];
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i < loadedSkillIds.length; i++) {
            // Column 7 is the sprite id; 127 reuses a copy of the effect sprite.
            if (ItemTables.skillStats[loadedSkillIds[i]][7] == 127) {
                skillSprites[loadedSkillIds[i]] = Enemy.copyOf(effectSprites[0]);
            } else {
                loadItemSpriteAt(i);
            }
            skillSprites[loadedSkillIds[i]].setVisible(false);
        }
        // The last entry always becomes a copy of skillSprites[1], so index 1 must be filled before
        // this loop. Other unused entries get the effect sprite, so none stay null.
        for (int i = 0; i < skillSprites.length; i++) {
            if (i == skillSprites.length - 1) {
                skillSprites[i] = Enemy.copyOf(skillSprites[1]);
                skillSprites[i].setVisible(false);
                break;
            }
            if (skillSprites[i] == null) {
                skillSprites[i] = Enemy.copyOf(effectSprites[0]);
                skillSprites[i].setVisible(false);
            }
        }
        units = new Enemy[partyUnitCount + monsterCount];
        drawOrder = new byte[partyUnitCount + monsterCount];

        partyGauges = new int[partyUnitCount << 1];
        unitSpeeds = new int[partyUnitCount];
        for (int i = 0; i < partyGauges.length; i++) {
            partyGauges[i] = -1;
        }
        for (byte b = 0; b < partyUnitCount; b++) {
            // A member's sprite id is 201 plus its party slot, so slot 0 uses 201.
            units[b] = ResourceTable.createAnimation(String.valueOf(200 + slotMap[b] + 1));
            if (MainGameCanvas.playerStats[0] == -100) {
                // Party gauges start between 0 and 1000 when playerStats[0] is -100. Otherwise they
                // start between 2000 and 3500 of the 4800 threshold.
                partyGauges[b << 1] = Rng.nextInt(0, 1000);
            } else {
                partyGauges[b << 1] = Rng.nextInt(2000, 3500);
            }

            // Every party gauge fills toward 4800.
            partyGauges[1 + (b << 1)] = 4800;

            unitSpeeds[b] = ItemTables.baseStats[slotMap[b]][5];
            // Pose from HP: 3 at 0, 5 at 20 percent or less, otherwise 0.
            if (ItemTables.curStats[slotMap[b]][2] <= 0) {
                units[b].setPosition(originX + partyLayouts[partyUnitCount - 1][b][0], originY + partyLayouts[partyUnitCount - 1][b][1], (byte) 3);
            } else if (ItemTables.curStats[slotMap[b]][2] * 100 / ItemTables.baseStats[slotMap[b]][2] <= 20) {
                units[b].setPosition(originX + partyLayouts[partyUnitCount - 1][b][0], originY + partyLayouts[partyUnitCount - 1][b][1], (byte) 5);
            } else if (ItemTables.curStats[slotMap[b]][2] > 0) {
                units[b].setPosition(originX + partyLayouts[partyUnitCount - 1][b][0], originY + partyLayouts[partyUnitCount - 1][b][1], (byte) 0);
            }

            // Touch area 50 × 70 over the sprite, carrying the code handleMenuInput waits for.
            TouchUi.unitRegions[b] = new int[]{33554432, units[b].x - 25 - Camera.getX(), units[b].y - 60 - Camera.getY(), 50, 70};

            units[b].setVisible(true);
            drawOrder[b] = b;
        }
        if (teamChanged) {
            // A changed team rebuilds every opposing sprite without sharing and hides units at 0
            // HP.
            for (int i = 0; i < monsterCount; i++) {
                if (MainGameCanvas.scriptedFight) {
                    units[i + partyUnitCount] = ResourceTable.createAnimation(String.valueOf(enemyTable[unitTypeOf(unitIds[i])][9]));
                    units[i + partyUnitCount]
                            .setPosition(originX + monsterPos[unitTypeOf(unitIds[i])][0], originY + monsterPos[unitTypeOf(unitIds[i])][1], (byte) 0);
                } else {
                    units[i + partyUnitCount] = ResourceTable.createAnimation(String.valueOf(unitTable[unitTypeOf(unitIds[i])][9]));
                    units[i + partyUnitCount]
                            .setPosition(originX + monsterLayouts[monsterCount - 1][i][0], originY + monsterLayouts[monsterCount - 1][i][1], (byte) 0);
                }

                if (unitStats[i][2] > 0) {
                    units[i + partyUnitCount].setVisible(true);
                } else {
                    units[i + partyUnitCount].setVisible(false);
                }
                drawOrder[i + partyUnitCount] = (byte) (i + partyUnitCount);
            }

            bringToFront(-1);
        }
    }

    /**
     * Tries the preloaded sprites first, then an earlier loadedSkillIds entry with the same sprite id.
     * Loading from resources is the last resort.
     */
    private void loadItemSpriteAt(int i) {
        for (int j = 0; j < ResourceTable.imageCount; j++) {
            if (ItemTables.skillStats[loadedSkillIds[i]][7] == ResourceTable.imageIds[j]) {
                skillSprites[loadedSkillIds[i]] = Enemy.copyOf(ResourceTable.imageList[j]);
                return;
            }
        }
        if (i > 0) {
            for (int j = i - 1; j >= 0; j--) {
                if (ItemTables.skillStats[loadedSkillIds[i]][7] == ItemTables.skillStats[loadedSkillIds[j]][7]) {
                    skillSprites[loadedSkillIds[i]] = Enemy.copyOf(skillSprites[loadedSkillIds[j]]);
                    return;
                }
            }
            skillSprites[loadedSkillIds[i]] = ResourceTable.createAnimation(String.valueOf(ItemTables.skillStats[loadedSkillIds[i]][7]));
            return;
        }
        skillSprites[loadedSkillIds[i]] = ResourceTable.createAnimation(String.valueOf(ItemTables.skillStats[loadedSkillIds[i]][7]));
    }

    /**
     * drawDigits returns the digit count; the 15 px glyph goes left of the centred digits at
     * centerX - count × 15 / 2 - 15, so three digits at 100 put it at 63. The glyph comes from x
     * 150 when isNegative, else 165, in icon set 3.
     */
    private static void drawLabel(Graphics g, int value, int centerX, int y, int anchor, boolean isNegative) {
        if (isNegative) {
            HudPainter.drawSpriteAt(g, ResourceTable.icons[3], 150, 0, 15, 23, 0, centerX - (HudPainter.drawDigits(g, value, centerX, y, 3, anchor) * 15 >> 1) - 15, y);
            return;
        }
        HudPainter.drawSpriteAt(g, ResourceTable.icons[3], 165, 0, 15, 23, 0, centerX - (HudPainter.drawDigits(g, value, centerX, y, 3, anchor) * 15 >> 1) - 15, y);
    }

    /**
     * Same layout, using icon set imageSet for both the digits and the glyph.
     */
    private static void drawLabelWithFont(Graphics g, int value, int centerX, int y, int anchor, int imageSet, boolean isNegative) {
        if (isNegative) {
            HudPainter.drawSpriteAt(g, ResourceTable.icons[imageSet], 150, 0, 15, 23, 0, centerX - (HudPainter.drawDigits(g, value, centerX, y, imageSet, anchor) * 15 >> 1) - 15, y);
            return;
        }
        HudPainter.drawSpriteAt(g, ResourceTable.icons[imageSet], 165, 0, 15, 23, 0, centerX - (HudPainter.drawDigits(g, value, centerX, y, imageSet, anchor) * 15 >> 1) - 15, y);
    }

    /**
     * Reads HP only; with no members it returns true.
     */
    private static boolean allPartyDead() {
        for (int i = 0; i < partyUnitCount; i++) {
            if (ItemTables.curStats[slotMap[i]][2] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Markers sit on a 200 px strip at x = 200 + value * 200 / threshold, so 2400 of 4800 lands at
     * 300. turnMarkerRects rows 0 to 2 serve the party and row 3 the opposing side.
     */
    private void drawTurnOrder(Graphics g, int y) {
        HudPainter.resetClip(g);

        HudPainter.drawSpriteAt(g, menuIconSheet, 0, 0, 79, 33, DirectGraphics.FLIP_HORIZONTAL, 280, y - 21);

        HudPainter.drawSpriteAt(g, menuIconSheet, 0, 34, 28, 11, 0, 200, y + 12);

        // The strip has end caps at x 200 and 408 with 18 middle pieces every 10 px from 210.
        for (int k = 0; k < 18; k++) {
            HudPainter.drawSpriteAt(g, menuIconSheet, 0, 46, 28, 11, 0, 210 + k * 10, y + 12);
        }

        HudPainter.drawSpriteAt(g, menuIconSheet, 0, 34, 28, 11, DirectGraphics.FLIP_HORIZONTAL, 408, y + 12);
        int i;
        for (i = 0; i < partyUnitCount; i++) {
            if (ItemTables.curStats[slotMap[i]][2] > 0) {
                HudPainter.drawSpriteAt(g, menuIconSheet, turnMarkerRects[i][0], turnMarkerRects[i][1], turnMarkerRects[i][2], turnMarkerRects[i][3], 0,
                        200 + partyGauges[i << 1] * 200 / partyGauges[1 + (i << 1)], y);
            }
        }

        switch (battleState) {
            case -1:
                for (i = 0; i < monsterCount; i++) {
                    if (unitStats[i][2] > 0) {
                        HudPainter.drawSpriteAt(g, menuIconSheet, turnMarkerRects[3][0], turnMarkerRects[3][1], turnMarkerRects[3][2], turnMarkerRects[3][3], 0,
                                200 + monsterGauges[i << 1] * 200 / monsterGauges[1 + (i << 1)], y - 5);
                    }
                }
                return;
            case 0:
                // While a party target is chosen, the targeted members' markers rise 20 px, plus 1
                // px of bob.
                if (pendingAction != -100) {
                    for (i = 0; i < partyUnitCount; i++) {
                        if ((targetIndex == i || targetIndex == 100) && ItemTables.curStats[slotMap[i]][2] > 0) {
                            if (i == 0) {
                                HudPainter.drawSpriteAt(g, menuIconSheet, turnMarkerRects[i][0], turnMarkerRects[i][1], turnMarkerRects[i][2], turnMarkerRects[i][3], 0,
                                        200 + partyGauges[i << 1] * 200 / partyGauges[1 + (i << 1)], y - (frameCounter >> 3) - 20);
                            } else {
                                HudPainter.drawSpriteAt(g, menuIconSheet, turnMarkerRects[1][0], 0, turnMarkerRects[1][1], 20, 0,
                                        200 + partyGauges[i << 1] * 200 / partyGauges[1 + (i << 1)], y - (frameCounter >> 3) - 20);
                            }
                        }
                    }
                    return;
                }
                return;
            case 2:
                // While choosing an opposing target, its marker sits 15 px up instead of 5.
                for (i = 0; i < monsterCount; i++) {
                    if (unitStats[i][2] > 0 && (targetSlot == i || targetSlot == 100)) {
                        HudPainter.drawSpriteAt(g, menuIconSheet, turnMarkerRects[3][0], turnMarkerRects[3][1], turnMarkerRects[3][2], turnMarkerRects[3][3], 0,
                                200 + monsterGauges[i << 1] * 200 / monsterGauges[1 + (i << 1)], y - 15);
                    } else if (unitStats[i][2] > 0) {
                        HudPainter.drawSpriteAt(g, menuIconSheet, turnMarkerRects[3][0], turnMarkerRects[3][1], turnMarkerRects[3][2], turnMarkerRects[3][3], 0,
                                200 + monsterGauges[i << 1] * 200 / monsterGauges[1 + (i << 1)], y - 5);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runs on every update before the state handler, hiding effect sprites whose animation ended.
     */
    private static void hideFinishedEffects() {
        for (byte b = 0; b < 3; b++) {
            if (effectSprites[b].isVisible() && effectSprites[b].isFinished(1)) {
                effectSprites[b].setVisible(false);
            }
        }
    }

    /**
     * Queues one number per effect pair of the item row, (length - 2) >> 1 of them: a row of 6
     * gives two with alternating fonts (mode 2); a row of 4 gives one, in font 0 when its type is
     * 9, else font 1.
     */
    private void prepareItemUse() {
        for (byte b = 0; b < 3; b++) {
            if (attackMode == -1) {
                if (ItemTables.itemTable[3][selectedItem % 100].length > 4) {
                    numberFontMode = 2;
                    numberFontToggle = 1;
                } else if (ItemTables.itemTable[3][selectedItem % 100][2] == 9) {
                    numberFontMode = 0;
                } else {
                    numberFontMode = 1;
                }

                attackMode = -1;

                for (int j = 0; j < ItemTables.itemTable[3][selectedItem % 100].length - 2 >> 1; j++) {
                    attackMode++;
                    resolveAttack(TouchUi.selectedIndex, -1, false, true, false, false);
                }
            }
        }
    }

    /**
     * Reloads any of its images that releaseResources cleared, then tiles the frame, inner panel,
     * corners and edges around screen point (320, 180).
     */
    private static void drawMenuBackground(Graphics g) {
        if (GameState.bgFrame == null) {
            GameState.bgFrame = ResourceTable.loadImage("/u/ui_bg1");
        }
        if (GameState.bgInner == null) {
            GameState.bgInner = ResourceTable.loadImage("/u/ui_bg4");
        }
        if (GameState.bagBackground == null) {
            GameState.bagBackground = ResourceTable.loadImage("/u/bag_bg");
        }
        if (GameState.bgCorner == null) {
            GameState.bgCorner = ResourceTable.loadImage("/u/ui_bg5");
        }
        if (GameState.taskMenuImage2 == null) {
            GameState.taskMenuImage2 = ResourceTable.loadImage("/u/task_menu2");
        }
        if (GameState.taskMenuImage1 == null) {
            GameState.taskMenuImage1 = ResourceTable.loadImage("/u/task_menu1");
        }

        HudPainter.drawSpriteAt(g, GameState.bgFrame, 0, 40, 64, 305, DirectGraphics.FLIP_HORIZONTAL, 320 - 148, 180 - 146);

        HudPainter.drawSpriteAt(g, GameState.bgFrame, 0, 40, 64, 305, DirectGraphics.FLIP_HORIZONTAL, 320 - 84, 180 - 146);

        HudPainter.drawSpriteAt(g, GameState.bgFrame, 0, 40, 64, 305, DirectGraphics.FLIP_HORIZONTAL, 320 - 20, 180 - 146);

        HudPainter.drawSpriteAt(g, GameState.bgFrame, 0, 40, 64, 305, DirectGraphics.FLIP_HORIZONTAL, 320 + 44, 180 - 146);

        HudPainter.drawSpriteAt(g, GameState.bgFrame, 0, 40, 64, 305, DirectGraphics.FLIP_HORIZONTAL, 320 + 84, 180 - 146);

        HudPainter.drawSpriteAt(g, GameState.bgInner, 0, 0, 201, 210, DirectGraphics.FLIP_HORIZONTAL, 320 - 56, 180 - 53);

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 53, 33, 33, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, 433, (180 - 146));

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 53, 33, 33, 0, 320 - 148, 180 + 125);

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 53, 33, 33, DirectGraphics.FLIP_HORIZONTAL, 320 + 113, 180 + 125);

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 53, 33, 33, DirectGraphics.FLIP_VERTICAL, 320 - 148, 180 - 146);

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 91, 0, 4, 86, DirectGraphics.FLIP_HORIZONTAL, 320 - 148, 180 - 113);

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 91, 0, 4, 86, DirectGraphics.FLIP_VERTICAL, 320 - 148, 180 + 39);

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 95, 0, 4, 65, DirectGraphics.FLIP_VERTICAL, (320 - 148), (180 - 26));

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 95, 0, 4, 35, 0, (320 - 148), (180 - 27));

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 91, 0, 4, 86, DirectGraphics.FLIP_HORIZONTAL, 320 + 142, 180 - 113);

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 91, 0, 4, 86, DirectGraphics.FLIP_VERTICAL, 320 + 142, 180 + 39);

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 95, 0, 4, 65, DirectGraphics.FLIP_VERTICAL, 320 + 142, (180 - 26));

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 95, 0, 4, 35, 0, 320 + 142, (180 - 27));

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 87, 107, 4, DirectGraphics.FLIP_HORIZONTAL, 320 + 7, 180 - 146);

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 87, 107, 4, 0, 320 - 115, 180 - 146);

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 11, 91, 25, 4, 0, 320 - 15, 180 - 146);

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 87, 107, 4, DirectGraphics.FLIP_HORIZONTAL, 320 + 7, 180 + 154);

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 87, 107, 4, 0, 320 - 115, 180 + 154);

        HudPainter.drawSpriteAt(g, GameState.bgCorner, 11, 91, 25, 4, 0, 320 - 15, 180 + 154);
    }

    static {
        // The idx constants fix the column order of each curve row; slotMap holds three positions.
        mode = 0;
        scriptedMonsterIds = new byte[3];
        scriptedMonsterCount = -1;

        idxQuad = 0;
        idxLin = 1;
        idxConst = 2;
        idxDiv = 3;

        critFlag = false;
        comboFlag = false;

        fightUiImage = null;
        slotMap = new int[3];

        turnMarkerRects = new byte[][]{{30, 34, 32, 29}, {63, 34, 28, 26}, {93, 45, 23, 23}, {91, 0, 32, 45}};
    }
}
