/*
 * Runs an upgrade screen with six slots and a shared level from 0 to 6. paint composes the screen
 * from the slot sprites, buttons, tab and header, and update reads keys for the level row and the
 * slot row. upgrade spends stones, raises level, recalculates every member's stats and sets
 * upgraded. drawUpgradeResult and updateUpgradeResult then step through the members, and
 * setupLevel sets the skill grades and opens the panel that drawInfo and updateInfo step through
 * in the same way. All state lives in static fields and GameState.activeMember, which both panels
 * advance from 0 to ItemTables.lastHeroIndex and then reset to 0.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * Every field and method is static, so there is one shared screen state; level and the flags below
 * keep their values between calls and are read by the draw and update methods.
 */
public final class UpgradeScreen {
    /**
     * One row per level reached, indexed by level - 1, with four values that drawUpgradeResult
     * prints in its four stat rows.
     */
    public static short[][] levelStatGains = null;
    /**
     * Twelve rows of six ints, read by drawSlots as source x, source y, width, height, then screen
     * x and y for HudPainter.drawSpriteAt. Rows 0 and 1 belong to slot 0, and rows 10 and 11
     * belong to slot 5.
     */
    public static int[][] layout = new int[][]{new int[]{0, 0, 28, 51, 165, 91}, new int[]{108, 59, 63, 58, 162, 89}, new int[]{0, 52, 22, 50, 375, 91}, new int[]{154, 0, 50, 57, 372, 88}, new int[]{69, 3, 21, 37, 275, 30}, new int[]{52, 0, 50, 50, 273, 22}, new int[]{28, 1, 20, 47, 215, 36}, new int[]{0, 0, 48, 56, 211, 30}, new int[]{48, 1, 21, 45, 338, 36}, new int[]{103, 1, 46, 55, 336, 30}, new int[]{23, 54, 50, 40, 246, 95}, new int[]{5, 60, 102, 46, 246, 92}};
    /**
     * Ranges from 0 to 6: upgrade stops raising it at 6, update reports the maximum once it
     * reaches 6, and drawSlots treats each slot below it as unlocked.
     */
    public static int level = 0;
    /**
     * Set by upgrade after a successful purchase and cleared by updateUpgradeResult after the last
     * member's panel. drawUpgradeResult draws only while it is true.
     */
    public static boolean upgraded = false;
    /**
     * Six flags, one per slot, all false until set. update reads index level before it allows an
     * upgrade, and index cursorItem before it opens a slot's action list.
     */
    public static boolean[] unlocked = new boolean[6];
    /**
     * Drives drawInfo. setupLevel sets it unless called silent, and it is cleared at level 6 and
     * by the last step of updateInfo.
     */
    public static boolean showInfo = false;
    /**
     * Set by update when an upgrade is confirmed on an unlocked level, together with
     * GameState.isSelectMode and a panel layout change.
     */
    public static boolean pendingUpgrade = false;
    /**
     * Set by update when a slot's action list is opened from row 1.
     */
    public static boolean detailOpen = false;

    /**
     * Draw order sets the layering: equip slots first, then the six upgrade slots and the buttons,
     * then the screen-mode tab. The header is drawn last, so it lies over everything drawn before
     * it.
     */
    public static void paint(Graphics g) {
        GameState.drawEquipSlots(g, 160, 160, GameState.cursorItem, 0);
        drawSlots(g);
        drawButtons(g);
        // Only screen mode 2 adds a tab, tab 8 while the cursor is on row 0 and tab 7 on any other
        // row. Other modes draw no tab.
        switch (GameState.screenMode) {
            case 2:
                if (GameState.cursorRow == 0) {
                    GameState.drawTab(g, 8, 0);
                    break;
                }
                GameState.drawTab(g, 7, 0);
                break;
        }
        GameState.drawHeader(g);
    }

    private static void drawButtons(Graphics g) {
        // Each button is one 41-pixel-wide half drawn twice, the second copy at x + 41 with
        // transform FLIP_HORIZONTAL. Its label is placed by absolute coordinates over the pair.
        HudPainter.drawSpriteAt(g, GameState.eButtonImage, 0, 0, 41, 50, 0, 484, 62);
        HudPainter.drawSpriteAt(g, GameState.eButtonImage, 0, 0, 41, 50, DirectGraphics.FLIP_HORIZONTAL, 525, 62);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[127], 510, 77, 16777215, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawSpriteAt(g, GameState.eButtonImage, 0, 0, 41, 50, 0, 163, 229);
        HudPainter.drawSpriteAt(g, GameState.eButtonImage, 0, 0, 41, 50, DirectGraphics.FLIP_HORIZONTAL, 204, 229);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[31], 189, 244, 16777215, -1, Graphics.TOP | Graphics.LEFT);
        // The 300 by 90 box spans x 270 to 570 and y 220 to 310, which contains every position
        // drawDetail draws at (x 300 to 434, y 230 to 278).
        HudPainter.drawStyledBox(g, 270, 220, 300, 90, 21);
    }

    // Each slot has two layout rows: the locked graphic at i * 2 and the unlocked one at i * 2 + 1.
    private static void drawSlots(Graphics g) {
        HudPainter.resetClip(g);
        for (int i = 5; i >= 0; i--) {
            // Slot i counts as unlocked once level > i, so level 3 lights slots 0 to 2. A locked
            // slot is one half-graphic drawn twice: once with FLIP_HORIZONTAL at x, then plain at x
            // plus its width. Slot 0 locked uses row {0,0,28,51,165,91}, drawn at x 165 and again
            // at 165 + 28 = 193. An unlocked slot draws its own row at the same spot both times.
            // Slots paint from 5 down to 0, so lower slots end up on top where they overlap.
            HudPainter.drawSpriteAt(g, level > i ? GameState.swordIcon1 : GameState.swordIcon2, level > i ? layout[(i * 2) + 1][0] : layout[i * 2][0], level > i ? layout[(i * 2) + 1][1] : layout[i * 2][1], level > i ? layout[(i * 2) + 1][2] : layout[i * 2][2], level > i ? layout[(i * 2) + 1][3] : layout[i * 2][3], level > i ? 0 : DirectGraphics.FLIP_HORIZONTAL, level > i ? layout[(i * 2) + 1][4] : layout[i * 2][4], level > i ? layout[(i * 2) + 1][5] : layout[i * 2][5]);
            // Because + binds tighter than ?:, the false branch is layout[i * 2][4] + layout[i *
            // 2][2] as a whole. Only locked slots get the width offset on this second draw, and
            // the unlocked branch keeps layout[(i * 2) + 1][4] unchanged.
            HudPainter.drawSpriteAt(g, level > i ? GameState.swordIcon1 : GameState.swordIcon2, level > i ? layout[(i * 2) + 1][0] : layout[i * 2][0], level > i ? layout[(i * 2) + 1][1] : layout[i * 2][1], level > i ? layout[(i * 2) + 1][2] : layout[i * 2][2], level > i ? layout[(i * 2) + 1][3] : layout[i * 2][3], 0, level > i ? layout[(i * 2) + 1][4] : layout[i * 2][4] + layout[i * 2][2], level > i ? layout[(i * 2) + 1][5] : layout[i * 2][5]);
        }
    }

    /**
     * Shows the item in the cursor slot: a heading, then either the empty-slot label or four lines
     * from the item's row. That row is itemTable[0][equipSlots[...][cursorItem]], and its fields
     * 2, 3, 6, 7 and 8 choose what is shown.
     */
    public static void drawDetail(Graphics g, int member) {
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[35], 370, 230, 12758616, -1, Graphics.TOP | Graphics.LEFT);
        // -1 marks an empty slot. Returning here keeps the lookups below from indexing itemTable
        // with -1.
        if (ItemTables.equipSlots[member][GameState.cursorItem] == -1) {
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[116], 360, 250, 12758616, -1, Graphics.TOP | Graphics.LEFT);
            return;
        }
        HudPainter.drawShortGlyphs(g, ItemTables.itemDescs[0][ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem]][2]], 340, 250, 12758616, -1, Graphics.TOP | Graphics.RIGHT);
        // Field 3 is an offset from label 36, the same base that drawInfo uses for skill grades,
        // so a value of 2 shows labels[38].
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem]][3]], 370, 250, 12758616, -1, Graphics.TOP | Graphics.LEFT);
        // Field 6 reaches a label through GameState.statLabelIds, so it must be a valid index into
        // that array.
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[GameState.statLabelIds[ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem]][6]]], 300, 275, 12758616, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[56], 372, 275, 12758616, -1, Graphics.TOP | Graphics.LEFT);
        // A nonzero field 7 is drawn with an extra marker from ResourceTable.icons[2]. Otherwise field 8 is
        // shown at the same position.
        if (ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem]][7] != 0) {
            // Both branches draw the number right-aligned so that it ends at x 434, which is also
            // the x where the marker sprite starts.
            HudPainter.drawDigits(g, ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem]][7], 434, 278, 2, Graphics.TOP | Graphics.RIGHT);
            HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 84, 0, 8, 70, 0, 434, 278);
            return;
        }
        HudPainter.drawDigits(g, ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem]][8], 434, 278, 2, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Handles keys for one frame. Row 0 acts on the level as a whole and row 1 moves between the
     * six slots. Each branch acts on the first key that matches and then returns, so at most one
     * action happens per call.
     */
    public static void update() {
        switch (GameState.cursorRow) {
            case 0:
                if (MainGameCanvas.consumeKey(262144)) {
                    GameState.closeMenu();
                    ResourceTable.replayMusic(ResourceTable.lastMusic);
                    return;
                } else if (MainGameCanvas.consumeKey(33024)) {
                    GameState.cursorRow++;
                    // Entering row 1 resets subCursor but keeps cursorItem where it was.
                    GameState.subCursor = 0;
                    return;
                } else if (MainGameCanvas.consumeKey(131072) | MainGameCanvas.consumeKey(65568)) {
                    // unlocked[level] is read only while level < 6, which keeps the index inside
                    // the six-entry array. At level 6 the maximum-level message is shown instead.
                    if (level < 6) {
                        if (unlocked[level]) {
                            pendingUpgrade = true;
                            GameState.isSelectMode = true;
                            // This branch does not call upgrade. It only sets pendingUpgrade,
                            // select mode and the panel layout.
                            GameState.setPanelLayout(1, 0, 9);
                            return;
                        }
                        HudPainter.showMessage("未开启", 16711680);
                        return;
                    }
                    HudPainter.showMessage("已升至满级", 16711680);
                    return;
                } else {
                    return;
                }
            case 1:
                // Either mask returns to row 0. cursorItem is kept, so coming back to row 1
                // resumes on the same slot.
                if (MainGameCanvas.consumeKey(262144) | MainGameCanvas.consumeKey(16388)) {
                    GameState.cursorRow--;
                    return;
                } else if (MainGameCanvas.consumeKey(131072) | MainGameCanvas.consumeKey(65568)) {
                    // The same unlocked array gates slots by cursorItem, which stays within 0..5
                    // through the bounds checks below.
                    if (unlocked[GameState.cursorItem]) {
                        detailOpen = true;
                        // Action 32 is offered for a filled slot and action 31 for an empty one,
                        // whose entry is -1. Both calls pass cursorItem as the slot.
                        if (ItemTables.equipSlots[0][GameState.cursorItem] != -1) {
                            GameState.openActionList(new int[]{32}, GameState.cursorItem);
                            return;
                        } else {
                            GameState.openActionList(new int[]{31}, GameState.cursorItem);
                            return;
                        }
                    }
                    HudPainter.showMessage("未开启", 16711680);
                    return;
                } else if (MainGameCanvas.consumeKey(8256)) {
                    // Forward moves stop at 5 and backward moves stop at 0. Neither wraps, so
                    // cursorItem stays in 0..5 as the unlocked lookup above needs.
                    if (GameState.cursorItem < 5) {
                        GameState.cursorItem++;
                        return;
                    }
                    return;
                } else if (MainGameCanvas.consumeKey(4112) && GameState.cursorItem > 0) {
                    GameState.cursorItem--;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Spends stones and raises level by one. Levels 0 to 2 cost 1000 and levels 3 and up cost
     * 10000. From level 2 with 1500 stones, 1000 is paid and 500 is left. From level 3 the same
     * 1500 is not enough, and only the shortage message appears. A failed purchase changes no
     * state.
     */
    public static void upgrade() {
        if (level < 3) {
            if (ItemTables.stones >= 1000) {
                ItemTables.stones -= 1000;
                // The inner check keeps level at 6 at most.
                if (level < 6) {
                    level++;
                }
                // Stats are recomputed for every member, 0 to lastHeroIndex inclusive, after
                // level has changed, so they pick up the new level.
                for (int i = 0; i <= ItemTables.lastHeroIndex; i++) {
                    ItemTables.recalcStats(i);
                }
                // This flag makes drawUpgradeResult show the result panel, and updateUpgradeResult steps
                // through it.
                upgraded = true;
                return;
            }
            HudPainter.showMessage("灵石不足", 16711680);
            return;
        }
        // Same steps as the branch above, at the higher price.
        if (ItemTables.stones >= 10000) {
            ItemTables.stones -= 10000;
            if (level < 6) {
                level++;
            }
            for (int i = 0; i <= ItemTables.lastHeroIndex; i++) {
                ItemTables.recalcStats(i);
            }
            upgraded = true;
            return;
        }
        HudPainter.showMessage("灵石不足", 16711680);
    }

    /**
     * While upgraded is set, draws one panel: a name and header row, then four label and value
     * rows 20 pixels apart, with labels at x 260 and values right-aligned to x 360.
     */
    public static void drawUpgradeResult(Graphics g) {
        if (upgraded) {
            HudPainter.drawStyledBox(g, 240, 115, 140, 120, 23);
            for (int i = 0; i <= ItemTables.lastHeroIndex; i++) {
                // The text is chosen by GameState.activeMember, which updateUpgradeResult advances
                // by one member per press. The panel therefore shows the member reached so far.
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[1 + GameState.activeMember], 290, 125, 16777215, -1, Graphics.TOP | Graphics.RIGHT);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[0], 322, 125, 16777215, -1, Graphics.TOP | Graphics.RIGHT);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[56], 322, 125, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[90], 260, 150, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                // levelStatGains must be loaded before this runs, and level must be at least 1. Both hold
                // after upgrade sets upgraded, since level has just been raised. Row level - 1
                // holds the four values for the level just reached.
                HudPainter.drawDigits(g, levelStatGains[level - 1][0], 360, 152, 2, Graphics.TOP | Graphics.RIGHT);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[91], 260, 170, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                HudPainter.drawDigits(g, levelStatGains[level - 1][1], 360, 172, 2, Graphics.TOP | Graphics.RIGHT);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[93], 260, 190, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                HudPainter.drawDigits(g, levelStatGains[level - 1][2], 360, 192, 2, Graphics.TOP | Graphics.RIGHT);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[94], 260, 210, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                HudPainter.drawDigits(g, levelStatGains[level - 1][3], 360, 212, 2, Graphics.TOP | Graphics.RIGHT);
            }
            // Four icons at y 152, 172, 192 and 212 line up with the four digit rows. They sit at
            // x 308, between the labels and the values.
            for (int i = 0; i < 4; i++) {
                HudPainter.drawSpriteAt(g, ResourceTable.statusIcons, 14, 0, 11, 11, 0, 308, 152 + (i * 20));
            }
        }
    }

    /**
     * A press or tap advances through members. After the last one it resets activeMember to 0 and
     * hands off to the skill panel through setupLevel. This order means every member's result
     * panel is seen before any info panel.
     */
    public static void updateUpgradeResult() {
        // With ||, consumeValidTouch is not called when the key mask already matched.
        if (MainGameCanvas.consumeKey(65568) || TouchUi.consumeValidTouch()) {
            if (GameState.activeMember < ItemTables.lastHeroIndex) {
                GameState.activeMember++;
                return;
            }
            upgraded = false;
            GameState.activeMember = 0;
            // With lastHeroIndex 1, the first press moves activeMember from 0 to 1. The second
            // press clears upgraded, resets activeMember and calls setupLevel with silent false,
            // which rewrites the grades for the new level and sets showInfo.
            setupLevel(level, false);
        }
    }

    // Sets the grade (index 12) of both members' skills for the given level.
    public static void setupLevel(int newLevel, boolean silent) {
        // With silent true only the grades change and no panel opens. A level outside 0 to 6 then
        // changes nothing at all.
        if (!silent) {
            showInfo = true;
        }
        // Each level raises one skill per member by one grade, cycling through skill 0, 1, 2 and
        // back. The grade of skill k is 1, plus 1 when level > k, plus 1 when level > k + 3, so
        // level 4 gives 3, 2, 2. Every case sets field 13 to 1 and gives members 0 and 1 equal
        // grades.
        switch (newLevel) {
            case 0:
                ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][12] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][12] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][12] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][12] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][1]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][1]][12] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][2]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][2]][12] = 1;
                return;
            case 1:
                ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][12] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][12] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][1]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][1]][12] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][2]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][2]][12] = 1;
                return;
            case 2:
                ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][12] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][1]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][1]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][2]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][2]][12] = 1;
                return;
            case 3:
                ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][1]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][1]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][2]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][2]][12] = 2;
                return;
            case 4:
                ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][12] = 3;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][12] = 3;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][1]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][1]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][2]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][2]][12] = 2;
                return;
            case 5:
                ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][12] = 3;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][12] = 3;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][12] = 2;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][12] = 3;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][1]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][1]][12] = 3;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][2]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][2]][12] = 2;
                return;
            // At the top level the info panel is cleared again. Reaching level 6 through updateUpgradeResult
            // therefore shows no skill panel.
            case 6:
                ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][12] = 3;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][12] = 3;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][12] = 3;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][12] = 3;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][1]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][1]][12] = 3;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][2]][13] = 1;
                ItemTables.skillStats[ItemTables.unitSkillIds[1][2]][12] = 3;
                showInfo = false;
                return;
            default:
                return;
        }
    }

    /**
     * While showInfo is set, draws the active member's name and a header, then one or two skill
     * names at x 260 with their grades at x 330. Which skills appear depends on level. Level 4
     * shows one skill, and level 0, level 6 or any other value draws only the frame and header.
     */
    public static void drawInfo(Graphics g) {
        if (showInfo) {
            HudPainter.drawStyledBox(g, 240, 115, 160, 120, 23);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[1 + GameState.activeMember], 280, 125, 16777215, -1, Graphics.TOP | Graphics.HCENTER);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[84], 340, 125, 16777215, -1, Graphics.TOP | Graphics.HCENTER);
            switch (level) {
                case 1:
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][0]], 260, 150, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    // A grade is shown as labels[36 + grade], so grade 2 shows labels[38] and
                    // grade 3 shows labels[39].
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[GameState.activeMember][0]][12]], 330, 150, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][2]], 260, 170, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[GameState.activeMember][2]][12]], 330, 170, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    return;
                case 2:
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][0]], 260, 150, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[GameState.activeMember][0]][12]], 330, 150, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][1]], 260, 170, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[GameState.activeMember][1]][12]], 330, 170, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    return;
                case 3:
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][1]], 260, 150, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][12]], 330, 150, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][2]], 260, 170, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][12]], 330, 170, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    return;
                case 4:
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][0]], 260, 150, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][12]], 330, 150, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    return;
                case 5:
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][2]], 260, 150, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[GameState.activeMember][2]][12]], 330, 150, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][1]], 260, 170, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[GameState.activeMember][1]][12]], 330, 170, 16777215, -1, Graphics.TOP | Graphics.LEFT);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * This advances the skill panel per member, re-applying setupLevel each step, which also sets
     * showInfo again. After the last member it hides the panel and resets activeMember to 0.
     */
    public static void updateInfo() {
        // As in updateUpgradeResult, consumeValidTouch is not called when the key mask matched
        // first.
        if (MainGameCanvas.consumeKey(65568) || TouchUi.consumeValidTouch()) {
            if (GameState.activeMember < ItemTables.lastHeroIndex) {
                GameState.activeMember++;
                // level is unchanged here, so setupLevel writes the same grades again. Its visible
                // effect is to keep showInfo set for the next member, except at level 6, where it
                // clears showInfo.
                setupLevel(level, false);
                return;
            }
            // With lastHeroIndex 1, the first press shows member 1 and the second press closes the
            // panel. activeMember goes back to 0, the value both panels start from.
            showInfo = false;
            GameState.activeMember = 0;
        }
    }
}
