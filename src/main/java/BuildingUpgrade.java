/*
 * Runs an upgrade screen whose shared level, 0 to 6, decides how many of six stones are lit and
 * which skill values apply. render paints the background, equipment slots, stones, lamp bar, a
 * mode-dependent hint and the header. handleInput moves a three-row cursor kept in GameState, with
 * page shifting row-2 slots by three. A successful upgrade spends stones, raises level,
 * recalculates stats and sets showUpgrade; updateUpgradePanel then steps GameState.activeMember up
 * to ItemTables.lastHeroIndex before calling applyLevel, which sets showInfo for updateInfoPanel
 * to step through the same way. Each panel draw method paints only while its flag is set.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BuildingUpgrade {

    /**
     * drawUpgradePanel reads the row statValues[level - 1], four values per row, so a row is
     * needed for each level from 1 to 6. It starts null and nothing in this class fills it.
     */
    public static short[][] statValues = null;
    /**
     * Each row holds source x, y, width and height, then destination x and y. Stone i uses row 2*i
     * when unlit and row 2*i+1 when lit.
     */
    public static int[][] slotRects = {
        {0,0,28,51,13,34}, {108,59,63,58,10,34},
        {48,1,21,45,60,70}, {103,1,46,55,57,65},
        {23,54,50,40,85,40}, {5,60,102,46,83,35},
        {28,1,20,47,190,40}, {0,0,48,56,188,35},
        {69,3,21,37,225,80}, {52,0,50,50,225,70},
        {0,52,22,50,260,40}, {154,0,50,57,260,38}
    };
    /**
     * Counts the lit stones and selects both the upgrade cost and the skill values applied.
     * upgrade raises it by one, and its guard keeps it at most 6.
     */
    public static int level = 0;
    /**
     * Set by a successful upgrade and cleared by updateUpgradePanel after the last entry.
     * drawUpgradePanel paints only while it is true.
     */
    public static boolean showUpgrade = false;
    /**
     * Indexed by level in row 0 and by GameState.cursorItem, which stays within 0..2, in row 1.
     */
    public static boolean[] unlocked = new boolean[6];
    /**
     * Set by applyLevel unless justApply is true or the level is 6. updateInfoPanel clears it
     * after the last entry.
     */
    public static boolean showInfo = false;
    /**
     * Set when a row-0 confirm finds the current level open; nothing in this class clears it.
     */
    public static boolean upgrading = false;
    /**
     * Set whenever handleInput opens an action list from row 1 or 2; nothing in this class clears
     * it.
     */
    public static boolean selecting = false;
    /**
     * Page of three slots used by row 2. Moving from row 0 to row 1 resets it to 0, and moving
     * from row 1 to row 2 adds one.
     */
    static int page = 0;
    /**
     * Both images start null and nothing in this class assigns them. bgImage feeds drawBackground
     * and lampImage feeds drawTopBar.
     */
    static Image bgImage = null;
    static Image lampImage = null;

    public static void render(Graphics g) {
        // Layers are painted back to front: the background first, then slots and stones, and the
        // header last so it sits above everything else.
        drawBackground(g);
        GameState.drawEquipSlots(g, 10, 125, -1, 0);
        drawStoneSlots(g);
        drawTopBar(g);
        // Mode 0 shows hint 5 and mode 2 shows hint 8 or 7 depending on the row. Any other mode
        // shows no hint.
        switch (GameState.screenMode) {
            case 0: GameState.drawTab(g, 5, 0); break;
            case 2:
                if (GameState.cursorRow == 0) GameState.drawTab(g, 8, 0);
                else GameState.drawTab(g, 7, 0);
                break;
        }
        GameState.drawHeader(g);
    }

    private static void drawBackground(Graphics g) {
        // Together the two copies cover 320 by 240 pixels from one 160-wide strip, with the right
        // half mirroring the left.
        HudPainter.drawSpriteAt(g, bgImage, 0,0,160,240, 0,0,0);
        // The second copy starts at x=160, right where the 160-wide first copy ends, and passes
        // FLIP_HORIZONTAL where the first passes 0.
        HudPainter.drawSpriteAt(g, bgImage, 0,0,160,240, DirectGraphics.FLIP_HORIZONTAL,160,0);
    }

    private static void drawTopBar(Graphics g) {
        // The flipped lamp starts at x=127 and, being 29 wide, ends at x=156, one pixel past where
        // the unflipped copy starts at x=155. labels[127] is then drawn over them at x=144, y=104.
        HudPainter.drawSpriteAt(g, lampImage, 47,24,29,22, DirectGraphics.FLIP_HORIZONTAL,127,100);
        HudPainter.drawSpriteAt(g, lampImage, 47,24,29,22,0,155,100);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[127],144,104, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
    }

    // Slots below the current level use the lit rectangle, the rest the unlit one drawn as two halves.
    private static void drawStoneSlots(Graphics g) {
        HudPainter.resetClip(g);
        // Counting down from stone 5 paints stone 0 last, so lower-numbered stones cover higher
        // ones where their rectangles meet. With level 2, stones 0 and 1 use rows 1 and 3 and
        // swordIcon1, and stones 2 to 5 use rows 4, 6, 8 and 10 and swordIcon2.
        for (int i = 5; i >= 0; i--) {
            // For an unlit stone this first copy is flipped. Unlit stone 2 reads row 4 and draws a
            // flipped 50 by 40 piece at x=85, y=40. The call below then adds the unflipped piece
            // at x=135.
            HudPainter.drawSpriteAt(g, level > i ? GameState.swordIcon1 : GameState.swordIcon2,
                level > i ? slotRects[1+i*2][0] : slotRects[i*2][0],
                level > i ? slotRects[1+i*2][1] : slotRects[i*2][1],
                level > i ? slotRects[1+i*2][2] : slotRects[i*2][2],
                level > i ? slotRects[1+i*2][3] : slotRects[i*2][3],
                level > i ? 0 : DirectGraphics.FLIP_HORIZONTAL,
                level > i ? slotRects[1+i*2][4] : slotRects[i*2][4],
                level > i ? slotRects[1+i*2][5] : slotRects[i*2][5]);
            // An unlit stone's second copy passes 0 instead of FLIP_HORIZONTAL and starts width pixels
            // further right. For example, stone 0 is drawn at x=0 and again at x=28. A lit stone
            // is drawn twice at the same spot.
            HudPainter.drawSpriteAt(g, level > i ? GameState.swordIcon1 : GameState.swordIcon2,
                level > i ? slotRects[1+i*2][0] : slotRects[i*2][0],
                level > i ? slotRects[1+i*2][1] : slotRects[i*2][1],
                level > i ? slotRects[1+i*2][2] : slotRects[i*2][2],
                level > i ? slotRects[1+i*2][3] : slotRects[i*2][3],
                0,
                level > i ? slotRects[1+i*2][4] : slotRects[i*2][4] + slotRects[i*2][2],
                level > i ? slotRects[1+i*2][5] : slotRects[i*2][5]);
        }
    }

    public static void drawLevelInfo(Graphics g) {
        // labels[122] is centred at x=220; below it, labels[8] starts the level line at x=140.
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[122],220,140, 0xC2AE58, -1, Graphics.TOP | Graphics.HCENTER);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[8],140,155, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
        // Level n above 0 shows labels[36 + n], so level 3 shows labels[39]. Level 0 shows
        // labels[116] instead, the same label drawDetail uses for an empty slot.
        if (level > 0) {
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + level],188,155, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
        } else {
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[116],188,155, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawDetail(Graphics g, int member) {
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[35],190,135, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
        // The slot index is GameState.cursorItem plus three per page, so page 1 with item 2 reads
        // slot 5. A -1 there marks an empty slot, and only labels[116] follows the heading.
        if (ItemTables.equipSlots[member][GameState.cursorItem + page * 3] == -1) {
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[116],210,165, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
        } else {
            // The item row is read in several columns: 2 picks a line of itemDescs[0], 3 picks
            // labels[36 + value], 6 goes through GameState.statLabelIds, and 7 or 8 give the
            // number on the right.
            HudPainter.drawShortGlyphs(g, ItemTables.itemDescs[0][ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem + page * 3]][2]],190,155, 0xC2AE58, -1, Graphics.TOP | Graphics.RIGHT);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem + page * 3]][3]],210,155, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[GameState.statLabelIds[ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem + page * 3]][6]]],155,175, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[56],193,175, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
            // A nonzero column 7 is drawn right-aligned at x=242 with an 8 by 70 icon slice beside
            // it. Otherwise column 8 is drawn at x=247 with no icon.
            if (ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem + page * 3]][7] != 0) {
                HudPainter.drawDigits(g, ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem + page * 3]][7],242,176,2,Graphics.TOP | Graphics.RIGHT);
                HudPainter.drawSpriteAt(g, ResourceTable.icons[2],84,0,8,70,0,242,176);
            } else {
                HudPainter.drawDigits(g, ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem + page * 3]][8],247,176,2,Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    public static void handleInput() {
        // GameState.cursorRow picks the row. Row 0 is the level stone, and rows 1 and 2 hold three
        // slots each, with row 2 offset by page. Each branch leaves after the first key it acts
        // on, so one call performs at most one action.
        switch (GameState.cursorRow) {
            case 0: {
                // The non-short-circuit | calls consumeKey for both codes even when the first one
                // returns true.
                if (MainGameCanvas.consumeKey(262144) | MainGameCanvas.consumeKey(16388)) {
                    GameState.setMode(0);
                    return;
                }
                if (MainGameCanvas.consumeKey(33024)) {
                    GameState.cursorRow++;
                    // The page is reset on entry, which is why row 1 can index equipSlots by
                    // GameState.cursorItem alone.
                    page = 0;
                    return;
                }
                if (MainGameCanvas.consumeKey(131072) | MainGameCanvas.consumeKey(65568)) {
                    // Level 6 is the cap, so unlocked[level] is only read for levels 0 to 5. A
                    // closed level or the cap shows a red message instead of starting an upgrade.
                    if (level < 6) {
                        if (unlocked[level]) {
                            // Confirming only sets the flags and the panel layout; level itself
                            // changes only in upgrade, not here.
                            upgrading = true;
                            GameState.isSelectMode = true;
                            GameState.setPanelLayout(1, 0, 9);
                        } else {
                            HudPainter.showMessage("未开启", 0xff0000);
                        }
                    } else {
                        HudPainter.showMessage("已升至满级", 0xff0000);
                    }
                }
                break;
            }
            case 1: {
                // Back from row 1 returns to row 0 and leaves page unchanged.
                if (MainGameCanvas.consumeKey(262144) | MainGameCanvas.consumeKey(16388)) { GameState.cursorRow--; return; }
                if (MainGameCanvas.consumeKey(131072) | MainGameCanvas.consumeKey(65568)) {
                    // Row 1 opens a slot only if unlocked is set at GameState.cursorItem. Action
                    // id 32 is offered when that slot in row 0 of ItemTables.equipSlots is
                    // occupied, and 31 when it is empty.
                    if (unlocked[GameState.cursorItem]) {
                        selecting = true;
                        if (ItemTables.equipSlots[0][GameState.cursorItem] != -1) {
                            GameState.openActionList(new int[]{32}, GameState.cursorItem);
                        } else {
                            GameState.openActionList(new int[]{31}, GameState.cursorItem);
                        }
                    } else {
                        HudPainter.showMessage("未开启", 0xff0000);
                    }
                    return;
                }
                // These two checks keep GameState.cursorItem within 0..2.
                if (MainGameCanvas.consumeKey(8256)) { if (GameState.cursorItem < 2) { GameState.cursorItem++; return; } break; }
                if (MainGameCanvas.consumeKey(4112)) { if (GameState.cursorItem > 0) { GameState.cursorItem--; return; } break; }
                // Leaving for row 2 moves one page forward, so from page 0 the next page is 1.
                if (MainGameCanvas.consumeKey(33024)) { GameState.cursorRow++; page++; return; }
                break;
            }
            case 2: {
                if (MainGameCanvas.consumeKey(131072) | MainGameCanvas.consumeKey(65568)) {
                    selecting = true;
                    // Row 2 tests slot cursorItem + page * 3, so page 1 with item 0 tests slot 3.
                    // openActionList still receives GameState.cursorItem alone.
                    if (ItemTables.equipSlots[0][GameState.cursorItem + page * 3] != -1) {
                        GameState.openActionList(new int[]{32}, GameState.cursorItem);
                    } else {
                        GameState.openActionList(new int[]{31}, GameState.cursorItem);
                    }
                    return;
                }
                // The back key here always drops to row 1 and moves the page back only while
                // it is above 0. Key 262144 below returns straight to row 0.
                if (MainGameCanvas.consumeKey(16388)) { GameState.cursorRow--; if (page > 0) { page--; return; } break; }
                // This is the same 0 to 2 clamp that row 1 uses.
                if (MainGameCanvas.consumeKey(8256)) { if (GameState.cursorItem < 2) { GameState.cursorItem++; return; } break; }
                if (MainGameCanvas.consumeKey(4112)) { if (GameState.cursorItem > 0) { GameState.cursorItem--; return; } break; }
                // Jumping straight to row 0 leaves page as it was; the move from row 0 into row 1
                // resets it.
                if (MainGameCanvas.consumeKey(262144)) { GameState.cursorRow = 0; return; }
                break;
            }
        }
    }

    public static void upgrade() {
        // Levels 0 to 2 cost 1000 stones, and level 3 and above cost 10000. From level 2 the
        // player pays 1000 and reaches level 3; from level 3 the player pays 10000 and reaches
        // level 4. Without enough stones, nothing changes except a red message.
        if (level < 3) {
            if (ItemTables.stones >= 1000) {
                ItemTables.stones -= 1000;
                if (level < 6) level++;
                // Every entry from 0 through ItemTables.lastHeroIndex inclusive is refreshed after the level
                // changes.
                for (int i = 0; i <= ItemTables.lastHeroIndex; i++) ItemTables.recalcStats(i);
                // level was raised or already at 6 before this point, so it is at least 1 here.
                // drawUpgradePanel relies on that when it reads statValues[level - 1].
                showUpgrade = true;
            } else {
                HudPainter.showMessage("灵石不足", 0xff0000);
            }
        } else {
            // From level 3 on the cost is ten times higher; otherwise this branch matches the one
            // above.
            if (ItemTables.stones >= 10000) {
                ItemTables.stones -= 10000;
                if (level < 6) level++;
                for (int i = 0; i <= ItemTables.lastHeroIndex; i++) ItemTables.recalcStats(i);
                showUpgrade = true;
            } else {
                HudPainter.showMessage("灵石不足", 0xff0000);
            }
        }
    }

    public static void drawUpgradePanel(Graphics g) {
        if (showUpgrade) {
            // Shows the name for GameState.activeMember and four stat rows taken from
            // statValues[level - 1].
            HudPainter.drawPanelFrame(g, 80, 50, 162, 105, 0, 1);
            for (int i = 0; i <= ItemTables.lastHeroIndex; i++) {
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[1 + GameState.activeMember], 130, 65, 0xC2AE58, -1, Graphics.TOP | Graphics.RIGHT);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[0], 160, 65, 0xC2AE58, -1, Graphics.TOP | Graphics.RIGHT);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[56], 160, 65, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[90], 100, 90, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                // Each value is right-aligned at x=200, two pixels below its label. For example,
                // column 0 is drawn at y=92 beside the label at y=90.
                HudPainter.drawDigits(g, statValues[level - 1][0], 200, 92, 2, Graphics.TOP | Graphics.RIGHT);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[91], 100, 105, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                HudPainter.drawDigits(g, statValues[level - 1][1], 200, 107, 2, Graphics.TOP | Graphics.RIGHT);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[93], 100, 120, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                HudPainter.drawDigits(g, statValues[level - 1][2], 200, 122, 2, Graphics.TOP | Graphics.RIGHT);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[94], 100, 135, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                HudPainter.drawDigits(g, statValues[level - 1][3], 200, 137, 2, Graphics.TOP | Graphics.RIGHT);
            }
            // One icon is drawn per stat row at x=148, with y = 90 + 15i giving 90, 105, 120 and
            // 135 to match the four label rows.
            for (int i = 0; i < 4; i++) {
                HudPainter.drawSpriteAt(g, ResourceTable.statusIcons, 14, 0, 11, 11, 0, 148, 90 + i * 15);
            }
        }
    }

    public static void updateUpgradePanel() {
        // Unlike handleInput, || stops calling consumeKey as soon as one call returns true.
        if (MainGameCanvas.consumeKey(65568) || MainGameCanvas.consumeKey(131072) || MainGameCanvas.consumeKey(262144)) {
            // With ItemTables.lastHeroIndex at 1, the first press moves GameState.activeMember
            // from 0 to 1, and the second press closes the panel and applies the level.
            if (GameState.activeMember < ItemTables.lastHeroIndex) {
                GameState.activeMember++;
            } else {
                // This hands off from the upgrade panel to the info panel. GameState.activeMember goes back
                // to 0 so the info panel starts at the first entry, and applyLevel sets showInfo
                // unless level is 6.
                showUpgrade = false;
                GameState.activeMember = 0;
                applyLevel(level, false);
            }
        }
    }

    // Sets columns 13 and 12 of every entry listed in the first two rows of the slot table for the given level.
    public static void applyLevel(int level, boolean justApply) {
        // The parameter level hides the field of the same name, so every case reads the argument,
        // and a value outside 0 to 6 changes no table. When justApply is true, the values are
        // written without opening the info panel.
        if (!justApply) showInfo = true;
        // Column 13 is always 1, and column 12 starts at 1 for all three slots in both rows. Each
        // level then raises one slot by one, in turn: slot 0 at levels 1 and 4, slot 1 at levels 2
        // and 5, and slot 2 at levels 3 and 6. At level 4, for example, slot 0 holds 3 and slots 1
        // and 2 hold 2.
        switch (level) {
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
                break;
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
                break;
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
                break;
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
                break;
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
                break;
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
                break;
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
                // This undoes the showInfo set at the top, so a call at level 6 never opens the
                // info panel.
                showInfo = false;
                break;
        }
    }

    public static void drawInfoPanel(Graphics g) {
        // Each level lists one or two skill names, each followed by labels[36 + column 12], so a
        // column 12 value of 2 shows labels[38]. Levels 0 and 6 draw only the frame, the name and
        // the heading.
        if (showInfo) {
            HudPainter.drawPanelFrame(g, 80, 50, 162, 90, 0, 1);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[1 + GameState.activeMember], 120, 65, 0xC2AE58, -1, Graphics.TOP | Graphics.HCENTER);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[84], 180, 65, 0xC2AE58, -1, Graphics.TOP | Graphics.HCENTER);
            // Level 1 lists slots 0 and 2, level 2 lists slots 0 and 1, level 3 lists slots 1 and
            // 2, level 4 lists slot 0 alone, and level 5 lists slot 2 and then slot 1.
            switch (level) {
                case 1:
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][0]], 100, 90, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[GameState.activeMember][0]][12]], 170, 90, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][2]], 100, 105, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[GameState.activeMember][2]][12]], 170, 105, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][0]], 100, 90, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[GameState.activeMember][0]][12]], 170, 90, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][1]], 100, 105, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[GameState.activeMember][1]][12]], 170, 105, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][1]], 100, 90, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[0][1]][12]], 170, 90, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][2]], 100, 105, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[0][2]][12]], 170, 105, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][0]], 100, 90, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][12]], 170, 90, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    break;
                case 5:
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][2]], 100, 90, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[GameState.activeMember][2]][12]], 170, 90, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[GameState.activeMember][1]], 100, 105, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.skillStats[ItemTables.unitSkillIds[GameState.activeMember][1]][12]], 170, 105, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }
    }

    public static void updateInfoPanel() {
        // As in updateUpgradePanel, || stops calling consumeKey as soon as one call returns true.
        if (MainGameCanvas.consumeKey(65568) || MainGameCanvas.consumeKey(131072) || MainGameCanvas.consumeKey(262144)) {
            if (GameState.activeMember < ItemTables.lastHeroIndex) {
                GameState.activeMember++;
                // Each press moves to the next entry and applies the level again, which keeps
                // showInfo set below level 6. After entry ItemTables.lastHeroIndex the panel closes and the
                // selection resets.
                applyLevel(level, false);
            } else {
                // Closing returns GameState.activeMember to 0, the same starting value
                // updateUpgradePanel leaves when it hands over.
                showInfo = false;
                GameState.activeMember = 0;
            }
        }
    }
}
