/*
 * Draws and drives an equipment screen: a row of six equipment slots for a party member, a two-row
 * bag grid that scrolls a page at a time, a detail card for one item, and a pop-up that names a
 * newly equipped item. handleInput walks the six slots as a 3 by 2 cursor and maps it to
 * selectedTab. openMode switches screenMode, and handleSelectInput then moves through the bag and
 * equips through equipSelectedItem. Equipping, unequipping and consuming finish with rebuildLists,
 * which packs every bag table and rebuilds the per-member visible list from table 0. State is
 * shared through static fields here and in GameState and ItemTables. Entries are 12-field short
 * rows in which field 0 set to -1 marks an empty row and field 11 holds the count.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class InventoryScreen {
    /**
     * Bag grid width in cells. The cell-to-entry mapping (row * columnCount + col) and cursorIndex
     * both use it, while the highlight test in drawItemGrid assumes 4 columns and 8 cells per
     * page.
     */
    public static int columnCount = 4;
    /**
     * Row stride of GameState.listEntries for the status 2 card, where cell (row, col) reads entry
     * (row - 1) * gridWidth + col, so row 1, col 0 is entry 0. Some lookups in that branch use the
     * literal 5 instead, so both must change together.
     */
    public static int gridWidth = 5;
    /**
     * Maps the stat code stored in fields 7 and 9 of a bag or slot entry (fields 9 and 11 of a
     * list entry) to an index into ResourceTable.labels. Codes must be 0 to 11; for example, code
     * 2 shows label 9.
     */
    public static int[] statLabelIds = { 12, 13, 9, 10, 11, 17, 14, 15, 16, 19, 18, 20 };
    /**
     * Equipment slot index 0 to 5, also used as the bag table index. handleInput sets it to
     * cursorRow * 2 + cursorItem, so row 2, column 1 gives 5. Tab 0 shows the active member's
     * filtered visible list instead of a table.
     */
    public static int selectedTab = 0;
    /**
     * Upper bound for scrollOffset in handleSelectInput: Down stops once scrollOffset reaches
     * scrollLimit - 2.
     */
    public static int scrollLimit = 0;
    /**
     * First bag row shown. It moves in steps of 2, so each step shows a fresh page of 8 cells and
     * 4 * scrollOffset stays a multiple of 8.
     */
    public static int scrollOffset = 0;
    /**
     * Row added to scrollOffset when cursorIndex is computed.
     */
    public static int rowBase = 0;
    /**
     * Entry index of the bag cursor within the current table or visible list, set by
     * handleSelectInput. Drawing, rebuildLists and equipping all read it, so it must stay below
     * 40.
     */
    public static int cursorIndex = 0;

    /**
     * Set by showMessage and cleared by updateMessage; drawMessage draws only while it is true.
     */
    public static boolean messageVisible = false;
    /**
     * Party member whose prefix label, labels[1 + member], starts the message line.
     */
    public static int messageMember;
    public static int messageTextIndex; // index into names

    /**
     * The slot row is drawn for member p, but the detail card reads GameState.activeMember. Mode 8
     * shows the equipped item of selectedTab (status 0), mode 9 shows the bag item under
     * cursorIndex (status 1), and other modes draw no card. Only status 2 reads the col and row
     * arguments.
     */
    public static void drawPanel(Graphics g, int p) {
        drawSlotRow(g, p, 138, 168); // partySlot
        drawItemGrid(g, 158, 230);
        if (GameState.screenMode == 8) {
            drawItemEntry(g, 390, 205, 130, 150, 1, GameState.cursorItem, GameState.cursorRow, 0);
        } else if (GameState.screenMode == 9) {
            drawItemEntry(g, 390, 205, 130, 150, 1, GameState.cursorItem, GameState.cursorRow, 1);
        }

    }

    /**
     * Builds a 486-pixel wide backdrop from a 243-pixel sprite and its mirror, does the same for
     * the button that carries labels[48], then draws six slot boxes 60 pixels apart.
     */
    private static void drawSlotRow(Graphics g, int p, int x, int y) {
        HudPainter.drawSpriteAt(g, GameState.equipBgImage, 0, 0, 243, 64, 0, x, y);
        // The second half is the same image flipped and placed right after the first, so the two
        // halves meet at x + 243.
        HudPainter.drawSpriteAt(g, GameState.equipBgImage, 0, 0, 243, 64, DirectGraphics.FLIP_HORIZONTAL, x + 243, y);
        HudPainter.drawSpriteAt(g, GameState.eButtonImage, 0, 0, 41, 50, 0, x + 380, y + 7);
        HudPainter.drawSpriteAt(g, GameState.eButtonImage, 0, 0, 41, 50, DirectGraphics.FLIP_HORIZONTAL, x + 421, y + 7);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[48], x + 422, y + 30, 0xffffff, -1, Graphics.VCENTER | Graphics.HCENTER);

        for (int i = 0; i < 6; i++) {
            // Source x 52 picks the highlighted box frame and source x 0 the plain one; both
            // frames are 52 by 53.
            if (i == selectedTab)
                HudPainter.drawSpriteAt(g, GameState.equipBagBgImage, 52, 0, 52, 53, 0, x + 12 + i * 60, y + 7); // slotbox
            else
                HudPainter.drawSpriteAt(g, GameState.equipBagBgImage, 0, 0, 52, 53, 0, x + 12 + i * 60, y + 7); // slotbox

            // Field 0 is -1 for an empty slot, so an empty slot keeps only its box. Field 2
            // selects a 38-pixel frame in skillSheet; frame 3, for example, starts at source x
            // 114.
            if (ItemTables.partySlots[p][i][0] != -1)
                HudPainter.drawSpriteAt(g, GameState.skillSheet, ItemTables.partySlots[p][i][2] * 38, 0, 38, 38, 0,
                        x + 19 + i * 60,
                        y + 13); // item list
        }
    }

    /**
     * Draws 2 rows of columnCount cells starting at bag row scrollOffset, then the scroll arrows,
     * the currency box and a framed area to the right. Tab 0 reads the active member's
     * visibleItems; other tabs read inventory table selectedTab.
     */
    private static void drawItemGrid(Graphics g, int startX, int startY) {
        // draw slot box
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < columnCount; col++) {
                // Because scrollOffset is even, cursorIndex % 8 equals rowBase * 4 plus the cursor
                // column. Example: scrollOffset 2, rowBase 0 and column 3 give cursorIndex 11, and
                // 11 % 8 = 3 lights row 0, column 3.
                if (cursorIndex % 8 == (row * 4 + col)) {
                    HudPainter.drawSpriteAt(g, GameState.equipBagBgImage, 52, 0, 52, 53, 0,
                            -8 + startX + (60 * col),
                            10 + startY + (55 * row));
                } else {
                    HudPainter.drawSpriteAt(g, GameState.equipBagBgImage, 0, 0, 52, 53, 0,
                            -8 + startX + (60 * col),
                            10 + startY + (55 * row));
                }
            }
        }

        // draw items
        if (selectedTab == 0) {
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < columnCount; col++) {
                    // Cell (row, col) shows entry (scrollOffset + row) * columnCount + col. For
                    // example, scrollOffset 2, row 1, col 3 gives entry 15. An empty entry (-1)
                    // draws nothing, as in the other tabs.
                    if (ItemTables.visibleItems[GameState.activeMember][(scrollOffset + row) * columnCount + col][0] == -1) {
                        continue;
                    }
                    // The icon sits 7 pixels right of and 6 pixels below the box origin, so the
                    // 38-pixel frame lands inside the 52 by 53 box.
                    HudPainter.drawSpriteAt(g, GameState.skillSheet,
                            ItemTables.visibleItems[GameState.activeMember][(scrollOffset + row) * columnCount
                                    + col][2] *
                                    38,
                            0,
                            38,
                            38, 0,
                            -1 + startX + (60 * col),
                            16 + startY + (55 * row));

                    // Field 11 is the stack count, drawn at the lower right of the cell.
                    HudPainter.drawDigits(g,
                            ItemTables.visibleItems[GameState.activeMember][(scrollOffset + row) * columnCount
                                    + col][11],
                            30 + startX + (60 * col),
                            40 + startY + (60 * row), 2, 0);
                }
            }
        } else {
            // Other tabs read table selectedTab of inventoryItems with the same cell mapping and
            // pixel offsets as tab 0.
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < columnCount; col++) {
                    if (ItemTables.inventoryItems[selectedTab][scrollOffset == 5 ? 4 : (scrollOffset + row) * columnCount + col][0] != -1) {
                        HudPainter.drawSpriteAt(g, GameState.skillSheet,
                                ItemTables.inventoryItems[selectedTab][(scrollOffset + row) * columnCount
                                        + col][2] *
                                        38,
                                0,
                                38,
                                38, 0,
                                -1 + startX + (60 * col),
                                16 + startY + (55 * row));
                        HudPainter.drawDigits(g,
                                ItemTables.inventoryItems[selectedTab][(scrollOffset + row) * columnCount
                                        + col][11],
                                30 + startX + (60 * col),
                                40 + startY + (60 * row), 2, 0);
                    }
                }
            }
        }

        // scrollArrow
        HudPainter.drawSpriteAt(g, GameState.buttonImage, 0, 0, 44, 55, 0, startX + 320 + 35, startY + 5);
        // The down arrow is the up-arrow sprite flipped vertically and placed 55 pixels lower.
        HudPainter.drawSpriteAt(g, GameState.buttonImage, 0, 0, 44, 55, DirectGraphics.FLIP_VERTICAL, startX + 320 + 35, startY + 60);

        // the spirit stones / money
        int coinBoxX = 565;
        int coinBoxY = 232;
        // The currency box uses a fixed screen position that does not depend on startX.
        HudPainter.drawStyledBox(g, coinBoxX, coinBoxY, 55, 82, 22); // coinBox
        HudPainter.drawSpriteAt(g, GameState.coinIcon, 0, 0, 25, 22, 0, coinBoxX + 15, coinBoxY + 3); // icon
        // The spirit stones and the money are each drawn under their icon in the coin box.
        HudPainter.drawDigits(g, ItemTables.getStones(), coinBoxX + 5, coinBoxY + 38, 2, Graphics.BOTTOM | Graphics.LEFT); // number
        HudPainter.drawSpriteAt(g, GameState.coinIcon, 25, 0, 28, 22, 0, coinBoxX + 15, coinBoxY + 43); // icon

        HudPainter.drawDigits(g, GameState.money, coinBoxX + 5, coinBoxY + 78, 2, Graphics.BOTTOM | Graphics.LEFT); // number
        
        HudPainter.drawStyledBox(g, startX + 230, startY + 10, 120, 103, 21);
    }

    /**
     * Maps the rarity field to an RGB text colour: 1 gives 0xFFFFFF, 2 gives 0xFFFF00, 3 gives
     * 0xFF0000 and 4 gives 0xD59800. Any other value, including -1 from an empty entry, gives 0.
     */
    private static int getRarityColor(int rarity) {
        switch (rarity) {
            case 1:
                return 16777215;
            case 2:
                return 16776960;
            case 3:
                return 16711680;
            case 4:
                return 13998080;
        }
        return 0;
    }

    /**
     * Draws the detail card for one entry. Status 0 reads the active member's slot selectedTab,
     * status 2 reads GameState.listEntries, and any other status reads the bag entry at
     * cursorIndex; statuses 0 and 1 draw nothing when field 0 is -1. Lines sit at sixths of height
     * with integer division: with height 150 and y1 205, the name is at y 255 and the stat lines
     * at 280 and 305.
     */
    public static void drawItemEntry(Graphics g, int x1, int y1, int width, int height, int glyphSet, int col, int row, int status) {
        
        if (status == 0) {
            if (ItemTables.partySlots[GameState.activeMember][selectedTab][0] != -1) {
                HudPainter.resetClip(g);
                // The name comes from specialNames by item id (field 4), coloured by rarity (field
                // 1).
                HudPainter.drawShortGlyphs(g, ItemTables.specialNames[ItemTables.partySlots[GameState.activeMember][selectedTab][4]],
                        x1 + width / 2,
                        y1 + height / 6 * 2, getRarityColor(ItemTables.partySlots[GameState.activeMember][selectedTab][1]), -1, Graphics.VCENTER | Graphics.HCENTER);
                // Two stat lines follow. Each label comes from statLabelIds for the codes in
                // fields 7 and 9, and each value from fields 8 and 10, drawn at x1 + width / 4 * 2
                // + 5, which is 69 pixels in for width 130.
                HudPainter.drawShortGlyphs(g,
                        ResourceTable.labels[statLabelIds[ItemTables.partySlots[GameState.activeMember][selectedTab][7]]],
                        x1 + width / 4,
                        y1 + height / 6 * 3, getRarityColor(ItemTables.partySlots[GameState.activeMember][selectedTab][1]), -1, Graphics.VCENTER | Graphics.HCENTER);
                HudPainter.drawDigits(g, ItemTables.partySlots[GameState.activeMember][selectedTab][8], x1 + width / 4 * 2 + 5,
                        y1 + height / 6 * 3, glyphSet, Graphics.VCENTER | Graphics.HCENTER);
                HudPainter.drawShortGlyphs(g,
                        ResourceTable.labels[statLabelIds[ItemTables.partySlots[GameState.activeMember][selectedTab][9]]], x1 + width / 4,
                        y1 + height / 6 * 4, getRarityColor(ItemTables.partySlots[GameState.activeMember][selectedTab][1]), -1, Graphics.VCENTER | Graphics.HCENTER);
                HudPainter.drawDigits(g, ItemTables.partySlots[GameState.activeMember][selectedTab][10], x1 + width / 4 * 2 + 5,
                        y1 + height / 6 * 4, glyphSet, Graphics.VCENTER | Graphics.HCENTER);

                // Level line: labels[8] with field 5, the value handleSelectInput compares against
                // ItemTables.getLevel. For height 150, height / 5 * 4 and height / 6 * 5 - 5 both
                // give 120, so the label and the number share a line.
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[8], x1 + width / 4, y1 + height / 5 * 4,
                        getRarityColor(ItemTables.partySlots[GameState.activeMember][selectedTab][1]), -1, Graphics.VCENTER | Graphics.HCENTER);
                HudPainter.drawDigits(g, ItemTables.partySlots[GameState.activeMember][selectedTab][5], x1 + width / 4 * 2 + 5,
                        y1 + height / 6 * 5 - 5, glyphSet, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else if (status == 2) {
            // Row 1 is the first list row, so row 1, col 0 reads listEntries[0]. The card is drawn
            // only while that index is below ItemTables.specialNames.length.
            if ((row - 1) * gridWidth + col < ItemTables.specialNames.length) {
                HudPainter.resetClip(g);
                // name
                HudPainter.drawShortGlyphs(g,
                        ItemTables.specialNames[GameState.listEntries[(row - 1) * gridWidth + col][6]],
                        x1 + width / 2,
                        y1 + height / 6, getRarityColor(GameState.listEntries[(row - 1) * 5 + col][3]), -1, Graphics.VCENTER | Graphics.HCENTER);

                // In list entries, field 6 names the entry, field 3 gives the rarity, and fields 9
                // and 11 hold stat codes. Their values in fields 10 and 12 are placed 40 pixels
                // right of the labels at x1 - 80.
                HudPainter.drawShortGlyphs(g,
                        ResourceTable.labels[statLabelIds[GameState.listEntries[(row - 1) * gridWidth + col][9]]], x1 - 80,
                        y1 + height / 6 * 2, getRarityColor(GameState.listEntries[(row - 1) * 5 + col][3]), -1, Graphics.VCENTER | Graphics.HCENTER);
                HudPainter.drawDigits(g, GameState.listEntries[(row - 1) * gridWidth + col][10],
                        x1 - 80 + 40,
                        y1 + height / 6 * 2, glyphSet, Graphics.VCENTER | Graphics.HCENTER);

                HudPainter.drawShortGlyphs(g,
                        ResourceTable.labels[statLabelIds[GameState.listEntries[(row - 1) * gridWidth + col][11]]],
                        x1 - 80, y1 + height / 6 * 3, getRarityColor(GameState.listEntries[(row - 1) * 5 + col][3]), -1, Graphics.VCENTER | Graphics.HCENTER);
                HudPainter.drawDigits(g, GameState.listEntries[(row - 1) * gridWidth + col][12],
                        x1 - 80 + 40,
                        y1 + height / 6 * 3, glyphSet, Graphics.VCENTER | Graphics.HCENTER);

                // A second column uses labels[8] with field 7 and labels[79] with field 5, placed
                // at multiples of width to the right of x1.
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[8], x1 + width, y1 + height / 6 * 2,
                        getRarityColor(GameState.listEntries[(row - 1) * 5 + col][3]), -1, Graphics.VCENTER | Graphics.HCENTER);
                HudPainter.drawDigits(g, GameState.listEntries[(row - 1) * gridWidth + col][7], x1 + width * 2,
                        y1 + height / 6 * 2, glyphSet, Graphics.VCENTER | Graphics.HCENTER);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[79],
                        x1 + width * 3,
                        y1 + height / 6 * 3, getRarityColor(GameState.listEntries[(row - 1) * 5 + col][3]), -1, Graphics.VCENTER | Graphics.HCENTER);
                // Field 5 is halved by a right shift when the current page icon id is 101; for
                // example, 250 shows as 125.
                HudPainter.drawDigits(g,
                        MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 101
                                ? GameState.listEntries[(row - 1) * gridWidth + col][5] >> 1
                                : GameState.listEntries[(row - 1) * gridWidth + col][5],
                        x1 + width * 5, y1 + height / 2, glyphSet, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            // Status 1 shows the bag cursor entry, from the active member's visible list on tab 0
            // or from table selectedTab otherwise. It uses the status 0 layout, except that the
            // level label and number both sit at height / 6 * 5.
            if (selectedTab == 0) {
                if (ItemTables.visibleItems[GameState.activeMember][cursorIndex][0] != -1) {
                    HudPainter.resetClip(g);
                    HudPainter.drawShortGlyphs(g, ItemTables.specialNames[ItemTables.visibleItems[GameState.activeMember][cursorIndex][4]],
                            x1 + width / 2,
                            y1 + height / 6 * 2, getRarityColor(ItemTables.visibleItems[GameState.activeMember][cursorIndex][1]), -1, Graphics.VCENTER | Graphics.HCENTER);
                    HudPainter.drawShortGlyphs(g,
                            ResourceTable.labels[statLabelIds[ItemTables.visibleItems[GameState.activeMember][cursorIndex][7]]],
                            x1 + width / 4,
                            y1 + height / 6 * 3,
                            getRarityColor(ItemTables.visibleItems[GameState.activeMember][cursorIndex][1]), -1, Graphics.VCENTER | Graphics.HCENTER);
                    HudPainter.drawDigits(g, ItemTables.visibleItems[GameState.activeMember][cursorIndex][8], x1 + width / 4 * 2 + 5,
                            y1 + height / 6 * 3, glyphSet, Graphics.VCENTER | Graphics.HCENTER);
                    HudPainter.drawShortGlyphs(g,
                            ResourceTable.labels[statLabelIds[ItemTables.visibleItems[GameState.activeMember][cursorIndex][9]]],
                            x1 + width / 4, y1 + height / 6 * 4, getRarityColor(ItemTables.visibleItems[GameState.activeMember][cursorIndex][1]), -1,
                            Graphics.VCENTER | Graphics.HCENTER);
                    HudPainter.drawDigits(g, ItemTables.visibleItems[GameState.activeMember][cursorIndex][10], x1 + width / 4 * 2 + 5,
                            y1 + height / 6 * 4, glyphSet, Graphics.VCENTER | Graphics.HCENTER);

                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[8], x1 + width / 4, y1 + height / 6 * 5, getRarityColor(ItemTables.visibleItems[GameState.activeMember][cursorIndex][1]), -1, Graphics.VCENTER | Graphics.HCENTER); // 等级
                    HudPainter.drawDigits(g, ItemTables.visibleItems[GameState.activeMember][cursorIndex][5], x1 + width / 4 * 2 + 5, y1 + height / 6 * 5, glyphSet, Graphics.VCENTER | Graphics.HCENTER);
                }
            } else {
                if (ItemTables.inventoryItems[selectedTab][cursorIndex][0] != -1) {
                    HudPainter.resetClip(g);
                    HudPainter.drawShortGlyphs(g, ItemTables.specialNames[ItemTables.inventoryItems[selectedTab][cursorIndex][4]],
                            x1 + width / 2, y1 + height / 6 * 2, getRarityColor(ItemTables.inventoryItems[selectedTab][cursorIndex][1]), -1, Graphics.VCENTER | Graphics.HCENTER);

                    HudPainter.drawShortGlyphs(g,
                            ResourceTable.labels[statLabelIds[ItemTables.inventoryItems[selectedTab][cursorIndex][7]]], x1 + width / 4,
                            y1 + height / 6 * 3, getRarityColor(ItemTables.inventoryItems[selectedTab][cursorIndex][1]), -1, Graphics.VCENTER | Graphics.HCENTER);
                    HudPainter.drawDigits(g, ItemTables.inventoryItems[selectedTab][cursorIndex][8], x1 + width / 4 * 2 + 5,
                            y1 + height / 6 * 3, glyphSet, Graphics.VCENTER | Graphics.HCENTER);
                    HudPainter.drawShortGlyphs(g,
                            ResourceTable.labels[statLabelIds[ItemTables.inventoryItems[selectedTab][cursorIndex][9]]], x1 + width / 4,
                            y1 + height / 6 * 4, getRarityColor(ItemTables.inventoryItems[selectedTab][cursorIndex][1]), -1, Graphics.VCENTER | Graphics.HCENTER);
                    HudPainter.drawDigits(g, ItemTables.inventoryItems[selectedTab][cursorIndex][10], x1 + width / 4 * 2 + 5,
                            y1 + height / 6 * 4, glyphSet, Graphics.VCENTER | Graphics.HCENTER);

                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[8], x1 + width / 4, y1 + height / 6 * 5, getRarityColor(ItemTables.inventoryItems[selectedTab][cursorIndex][1]), -1, Graphics.VCENTER | Graphics.HCENTER);
                    HudPainter.drawDigits(g, ItemTables.inventoryItems[selectedTab][cursorIndex][5], x1 + width / 4 * 2 + 5, y1 + height / 6 * 5, glyphSet, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }

    }

    /**
     * Packs every bag table and rebuilds the visible lists, so it must run after any count change.
     * addItem's scan relies on non-empty rows sitting at the front. It indexes with selectedTab
     * and cursorIndex, which must be in range (below 6 and 40).
     */
    public static void rebuildLists() {
        // clear the selected entry when its count is zero
        if (ItemTables.inventoryItems[selectedTab][cursorIndex][11] == 0) {
            for (int i = 0; i < ItemTables.inventoryItems[selectedTab][cursorIndex].length; i++) {
                ItemTables.inventoryItems[selectedTab][cursorIndex][i] = -1;
            }
        }

        // reset slot
        short[][][] inventoryItems = new short[6][40][12];
        // Fresh arrays: 6 tables and 2 members, each with 40 entries of 12 fields. Only members 0
        // and 1 have visible lists.
        ItemTables.visibleItems = new short[2][40][12];
        int index = 0;

        // Starting every field at -1 marks unused rows as empty, matching the field 0 test used by
        // drawing and addItem.
        for (int i = 0; i < inventoryItems.length; i++)
            for (int j = 0; j < inventoryItems[i].length; j++)
                for (int v = 0; v < inventoryItems[i][j].length; v++) {
                    inventoryItems[i][j][v] = -1;
                }

        // copy the non-empty entries into the new array
        for (int i = 0; i < inventoryItems.length; i++) {
            index = 0;
            // Keeps entries whose count is above 0, in their old order; a count of 0, a negative
            // count or -1 drops the entry. Example: counts 3, -1, 0, 2 pack to 3, 2, followed by
            // empty rows. Kept rows are the same array objects, not copies, so a write through
            // either reference changes both.
            for (int j = 0; j < inventoryItems[i].length; j++)
                if (ItemTables.inventoryItems[i][j][11] > 0) {
                    inventoryItems[i][index] = ItemTables.inventoryItems[i][j];
                    index++;
                }
        }
        ItemTables.inventoryItems = inventoryItems;

        // reset visibleItems
        for (int i = 0; i < ItemTables.visibleItems.length; i++) {
            for (int j = 0; j < ItemTables.visibleItems[i].length; j++)
                for (int v = 0; v < ItemTables.visibleItems[i][j].length; v++) {
                    ItemTables.visibleItems[i][j][v] = -1;
                }
        }

        // copy inventoryItems into visibleItems
        if (GameState.activeMember == 0) {

            index = 0;
            // Member 0 sees the table 0 entries whose item id (field 4) is 0 to 15.
            for (int i = 0; i < ItemTables.visibleItems[0].length; i++)
                if (ItemTables.inventoryItems[0][i][11] > 0 && ItemTables.inventoryItems[0][i][4] >= 0 && ItemTables.inventoryItems[0][i][4] <= 15) {
                    ItemTables.visibleItems[0][index] = ItemTables.inventoryItems[0][i];
                    index++;
                }
        } else if (GameState.activeMember == 1) {
            // Member 1 sees the table 0 entries with id 84 or above; any other activeMember leaves
            // the list all -1. Visible rows share objects with table 0 rows, so decrementing a
            // count in table 0 also changes the visible entry.
            index = 0;
            for (int i = 0; i < ItemTables.visibleItems[1].length; i++)
                if (ItemTables.inventoryItems[0][i][11] > 0 && ItemTables.inventoryItems[0][i][4] >= 84) {
                    ItemTables.visibleItems[1][index] = ItemTables.inventoryItems[0][i];
                    index++;
                }
        }

    }

    /**
     * Handles the slot row. The six slots are walked as 3 rows by 2 columns of the GameState
     * cursor with wrap-around, and each move recomputes selectedTab and rebuilds the lists. The
     * key masks match the Back, Enter, Up, Down, Left and Right labels used in handleSelectInput.
     */
    public static void handleInput() {
        if (MainGameCanvas.consumeKey(262144)) {
            // Back leaves for mode 1 and resets the slot to 0.
            GameState.setMode(1);
            selectedTab = 0;
        } else if (MainGameCanvas.consumeKey(65568)) {
            selectedTab = GameState.cursorRow * 2 + GameState.cursorItem;
            rebuildLists();
            // Enter offers labels 48 and 117 for a filled slot and only 48 for an empty one,
            // passing the slot index along.
            GameState.openActionList(ItemTables.partySlots[GameState.activeMember][selectedTab][0] != -1 ? new int[]{48, 117} : new int[]{48}, selectedTab);
        } else if (MainGameCanvas.consumeKey(16388)) {
            // Up wraps from row 0 to row 2; Down below wraps from row 2 to row 0.
            if (GameState.cursorRow == 0)
                GameState.cursorRow = 2;
            else
                GameState.cursorRow--;
            selectedTab = GameState.cursorRow * 2 + GameState.cursorItem;
            rebuildLists();
        } else if (MainGameCanvas.consumeKey(33024)) {
            if (GameState.cursorRow == 2)
                GameState.cursorRow = 0;
            else
                GameState.cursorRow++;
            selectedTab = GameState.cursorRow * 2 + GameState.cursorItem;
            rebuildLists();
        } else if (MainGameCanvas.consumeKey(4112)) {
            // With only two columns, Left and Right both just toggle the column.
            if (GameState.cursorItem == 0)
                GameState.cursorItem = 1;
            else
                GameState.cursorItem = 0;
            selectedTab = GameState.cursorRow * 2 + GameState.cursorItem;
            rebuildLists();
        } else if (MainGameCanvas.consumeKey(8256)) {
            if (GameState.cursorItem == 0)
                GameState.cursorItem = 1;
            else
                GameState.cursorItem = 0;
            selectedTab = GameState.cursorRow * 2 + GameState.cursorItem;
            rebuildLists();
        }

        // While any key is held, the slot and the lists are recomputed on every call, on top of
        // the rebuild a move has already done.
        if (MainGameCanvas.heldKeys != 0) {
            selectedTab = GameState.cursorRow * 2 + GameState.cursorItem;
            rebuildLists();
        }
    }

    /**
     * Sets screenMode, narrowed to a byte. Modes 8 and 9 choose which card drawPanel shows.
     */
    public static void openMode(int newState) {
        GameState.screenMode = (byte) newState;
        GameState.animTick = 0;

        // Saves the tab grid position so restoreState and equipSelectedItem can return to it. The
        // sub-mode then starts at its top-left cell.
        GameState.savedColumn = GameState.cursorItem;
        GameState.savedRow = GameState.cursorRow;

        GameState.cursorRow = 0;
        GameState.cursorItem = 0;

    }

    /**
     * Back from the sub-mode returns to mode 8 and restores the slot cursor that openMode saved.
     */
    private static void restoreState() {
        GameState.screenMode = 8;
        GameState.cursorRow = GameState.savedRow;
        GameState.cursorItem = GameState.savedColumn;
        GameState.animTick = 0;
    }

    /**
     * Handles bag navigation and equipping in the sub-mode. Rows move through scrollOffset in
     * steps of 2, and cursorRow only records whether the last page has been reached. Example with
     * scrollLimit 6: Down from offset 0 gives 2; Down again gives 4 and sets row 1; a further Down
     * does nothing; Up from row 1 returns to offset 2 and row 0.
     */
    public static void handleSelectInput() {
        // back method
        if (MainGameCanvas.consumeKey(262144)) {
            restoreState();
            // The next visit to the bag starts on the first page.
            scrollOffset = 0;
            return;
        }

        // handle input
        if (MainGameCanvas.consumeKey(65568)) { // Enter
            // use item
            if (selectedTab == 0) {
                // Equips only when the entry has stock and its level field 5 is not above the
                // member's level from ItemTables.getLevel. Otherwise a red message is shown.
                if (ItemTables.visibleItems[GameState.activeMember][cursorIndex][11] > 0)
                    if (ItemTables.visibleItems[GameState.activeMember][cursorIndex][5] <= ItemTables.getLevel(GameState.activeMember)) {

                        equipSelectedItem(GameState.activeMember);

                        scrollOffset = 0;
                        // Called after equipSelectedItem has copied the chosen entry into the slot, so
                        // this names the newly equipped item.
                        showMessage(GameState.activeMember, ItemTables.partySlots[GameState.activeMember][selectedTab][4]);
                    } else
                        HudPainter.showMessage("\u7b49\u7ea7\u4e0d\u8db3", 0xff0000); // level too low
            } else {
                if (ItemTables.inventoryItems[selectedTab][cursorIndex][11] > 0)
                    if (ItemTables.inventoryItems[selectedTab][cursorIndex][5] <= ItemTables.getLevel(GameState.activeMember)) {

                        equipSelectedItem(GameState.activeMember);

                        scrollOffset = 0;
                        showMessage(GameState.activeMember, ItemTables.partySlots[GameState.activeMember][selectedTab][4]);
                    } else
                        HudPainter.showMessage("\u7b49\u7ea7\u4e0d\u8db3", 0xff0000); // level too low
            }

        } else {
            if (MainGameCanvas.consumeKey(16388)) { // Up
                if (GameState.cursorRow == 0) {
                    if (scrollOffset > 0) {
                        scrollOffset -= 2;
                        GameState.cursorRow = 0;
                    }
                } else {
                    scrollOffset -= 2;
                    GameState.cursorRow--;
                }
            } else if (MainGameCanvas.consumeKey(33024)) { // Down
                if (GameState.cursorRow == 1) {
                    if (scrollOffset < scrollLimit - 2) {
                        scrollOffset += 2;
                        GameState.cursorRow = 0;
                    }
                } else {
                    scrollOffset += 2;
                    if (scrollOffset == scrollLimit - 2) {
                        GameState.cursorRow++;
                    }
                }
            } else if (MainGameCanvas.consumeKey(4112)) { // Left
                // Left and Right wrap across columnCount columns; with 4 columns, Left from column
                // 0 goes to column 3.
                if (GameState.cursorItem == 0) {
                    GameState.cursorItem = columnCount - 1;
                } else {
                    GameState.cursorItem--;
                }
            } else if (MainGameCanvas.consumeKey(8256)) { // Right
                if (GameState.cursorItem == columnCount - 1) {
                    GameState.cursorItem = 0;
                } else {
                    GameState.cursorItem++;
                }
            }

            // cursorRow does not enter the index, because the vertical position comes from
            // scrollOffset and rowBase. For example, scrollOffset 2, rowBase 0 and column 3 give 4
            // * 2 + 3 = 11.
            cursorIndex = columnCount * (scrollOffset + rowBase) + GameState.cursorItem;
        }
    }

    // ====================================== Item Data ======================================

    private static void equipSelectedItem(int p) {
        // Leaves the sub-mode and restores the saved slot cursor like restoreState, but leaves
        // animTick unchanged. The old slot item then goes back to the bag before the slot is
        // overwritten by the cursor entry's fields.
        GameState.screenMode = 8;
        GameState.cursorRow = GameState.savedRow;
        GameState.cursorItem = GameState.savedColumn;

        // Return the previous equipment to the bag
        addItem(ItemTables.partySlots[p][selectedTab][4], ItemTables.partySlots[p][selectedTab][0], 1);

        // Apply equipment properties to characters
        for (int i = 0; i < ItemTables.partySlots[p][selectedTab].length; i++) {
            // The copy includes field 11, so the slot keeps the count as it was before the
            // decrement below. Fields are copied one by one, so later bag changes do not reach the
            // slot.
            if (selectedTab == 0)
                ItemTables.partySlots[p][selectedTab][i] = ItemTables.visibleItems[GameState.activeMember][cursorIndex][i];
            else
                ItemTables.partySlots[p][selectedTab][i] = ItemTables.inventoryItems[selectedTab][cursorIndex][i];
        }

        // Remove equipment from the bag
        if (selectedTab == 0) {
            // On tab 0 the cursor entry comes from the visible list, so every table 0 row with the
            // same item id loses one. Because visible rows share objects with table 0 rows, the
            // cursor entry's own count drops as well.
            for (int i = 0; i < ItemTables.inventoryItems[selectedTab].length; i++) {
                if (ItemTables.visibleItems[GameState.activeMember][cursorIndex][4] == ItemTables.inventoryItems[selectedTab][i][4])
                    ItemTables.inventoryItems[selectedTab][i][11]--;
            }
        } else {
            // Other tabs decrement the cursor entry directly; an entry that reaches 0 is dropped
            // by rebuildLists.
            ItemTables.inventoryItems[selectedTab][cursorIndex][11]--;
        }

        // Reset the Visible List
        rebuildLists();

        // refresh the properties
        ItemTables.refreshMember(GameState.activeMember);

    }

    /**
     * Unequips slot selectedTab of the active member. The item goes back to the bag table named by
     * its field 0, the slot is cleared to -1, and the lists are repacked and the member refreshed.
     * Unlike equipSelectedItem, the saved cursor is not restored.
     */
    public static void removeSelectedItem() {
        GameState.screenMode = 8;

        // For an empty slot, field 4 is -1, so addItem returns -1 and nothing is added.
        addItem(ItemTables.partySlots[GameState.activeMember][selectedTab][4], ItemTables.partySlots[GameState.activeMember][selectedTab][0], 1);

        for (int i = 0; i < ItemTables.partySlots[GameState.activeMember][selectedTab].length; i++)
            ItemTables.partySlots[GameState.activeMember][selectedTab][i] = -1;

        // Reset the Visible List
        rebuildLists();

        // refresh the properties
        ItemTables.refreshMember(GameState.activeMember);
    }

    /**
     * Puts template itemIndex into slot s of member p straight from itemTemplates and returns the
     * old item to the bag; nothing is taken from the bag. rebuildLists still works on selectedTab
     * and cursorIndex, not on s.
     */
    public static void equipItem(int p, int s, int itemIndex) {
        // Return the previous equipment to the bag
        addItem(ItemTables.partySlots[p][s][4], ItemTables.partySlots[p][s][0], 1);

        for (int i = 0; i < ItemTables.partySlots[p][s].length; i++) {
            ItemTables.partySlots[p][s][i] = ItemTables.itemTemplates[itemIndex][i];
        }

        rebuildLists(); // rebuild the lists

        ItemTables.refreshMember(p); // refresh the properties
    }

    /**
     * Empties slot s without returning its item to the bag or rebuilding the lists, then refreshes
     * the member.
     */
    public static void clearSlot(int p, int s) {
        for (int i = 0; i < ItemTables.partySlots[p][s].length; i++) {
            ItemTables.partySlots[p][s][i] = -1;
        }
        ItemTables.refreshMember(p);
    }

    /**
     * Takes count from every row of the table whose item id matches. A row holding exactly count
     * is cleared; otherwise count is subtracted. A row holding less goes negative, for example 3
     * minus 5 leaves -2, and rebuildLists then drops it through its count > 0 filter.
     */
    public static void consumeItemStack(int itemIndex, int table, int count) {
        for (int i = 0; i < ItemTables.inventoryItems[table].length; i++) {
            if (ItemTables.inventoryItems[table][i][4] == itemIndex) {
                if (ItemTables.inventoryItems[table][i][11] == count) {
                    for (int j = 0; j < ItemTables.inventoryItems[table][i].length; j++) {
                        ItemTables.inventoryItems[table][i][j] = -1;
                    }
                } else {
                    ItemTables.inventoryItems[table][i][11] -= count;
                }
            }
        }

        rebuildLists(); // rebuild the lists
    }

    // return inventory index
    public static int addItem(int itemIndex, int type, int count) {
        // itemIndex splits into an entry index (its last two decimal digits) and a group; for
        // example, 312 gives 12 and 3. A negative itemIndex, such as the -1 of an empty slot, or a
        // non-positive count returns -1 and changes nothing.
        byte equipmentIndex = (byte) (itemIndex % 100);
        byte group = (byte) (itemIndex / 100);
        if (group < 0 || equipmentIndex < 0 || count <= 0)
            return -1;

        // Scans table type, which must be 0 to 5. A matching row gets count added and its index
        // returned; otherwise the first empty row is filled from itemTemplates[equipmentIndex].
        // Returns -1 when all 40 rows hold other items. A match is found before any empty row only
        // when rows are packed, as rebuildLists leaves them.
        for (int entry = 0; entry < ItemTables.inventoryItems[0].length; entry++) {
            // The match compares field 4 with equipmentIndex, the value after % 100, not with the
            // full itemIndex.
            if (ItemTables.inventoryItems[type][entry][4] == equipmentIndex) {
                ItemTables.inventoryItems[type][entry][11] += count;
                return entry;
            } else if (ItemTables.inventoryItems[type][entry][0] == -1) {

                for (int v = 0; v < ItemTables.itemTemplates[equipmentIndex].length; v++) {
                    ItemTables.inventoryItems[type][entry][v] = ItemTables.itemTemplates[equipmentIndex][v];
                }
                // The template's own count field is replaced by count.
                ItemTables.inventoryItems[type][entry][11] = (short) count;
                return entry;
            }
        }

        return -1;
    }

    // show message panel
    private static void showMessage(int member, int itemId) {
        // Records the member and the item name for drawMessage; the panel stays up until
        // updateMessage sees input.
        messageVisible = true;
        messageMember = member;
        messageTextIndex = itemId;
    }

    public static void drawMessage(Graphics g) {
        if (messageVisible) {
            // === 容器尺寸 ===
            int boxWidth = 280 + ItemTables.specialNames[messageTextIndex].length * 16;
            int boxHeight = 35;

            // The box is centred on x 320, and its width is 280 plus 16 per element of the name. A
            // 4-element name gives width 344 and boxX 148.
            int boxX = 320 - boxWidth / 2;
            int boxY = 180;

            // 绘制容器
            HudPainter.drawStyledBox(g, boxX, boxY, boxWidth, boxHeight, 0);

            // === 起始 X 坐标（排版） ===
            int startX = boxX + 100;
            // The prefix, labels[134] and the name share one line, starting at startX, 32 pixels
            // after it and 80 pixels after it, all in colour 0xC2AE58.
            int textY = boxY + 10;

            // === 1. 绘制前缀 ===
            HudPainter.drawShortGlyphs(
                    g,
                    ResourceTable.labels[1 + messageMember],
                    startX,
                    textY, // 字体在 y+10
                    0xC2AE58,
                    -1,
                    Graphics.TOP | Graphics.LEFT);

            // === 2. 绘制标签 ===
            HudPainter.drawShortGlyphs(
                    g,
                    ResourceTable.labels[134],
                    startX + 32,
                    textY,
                    0xC2AE58,
                    -1,
                    Graphics.TOP | Graphics.LEFT);

            // === 3. 绘制道具名称 ===
            HudPainter.drawShortGlyphs(
                    g,
                    ItemTables.specialNames[messageTextIndex],
                    startX + 32 + 48,
                    textY,
                    0xC2AE58,
                    -1,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Hides the panel on the first valid touch or key press. Because || stops at the first true
     * test, a touch leaves any key press unconsumed.
     */
    public static void updateMessage() {
        if (TouchUi.consumeValidTouch() || MainGameCanvas.consumeAnyKey()) {
            messageVisible = false;
        }
    }

}
