/*
 * Draws and drives the pet screen. render paints the selected pet's card, its detail panel and the
 * tab bar, and handleInput moves through the screen by GameState.cursorRow. The tab choice either
 * toggles party membership, opens an item list sub-menu or starts an upgrade. openSubMenu and
 * returnFromSubMenu save and restore the cursor around that list, and handleSubMenuInput and
 * handleDetailInput drive it. All of these share cursor state in GameState (cursorRow, cursorItem,
 * subCursor, scrollOffset, activeMember) and the party tables in ItemTables, so each handler
 * resets the fields the next one reads.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * Pet screen. In cursorRow 0 the player browses pets, in 1 picks one of three tabs through
 * scrollOffset, and in 2 picks one of six slots through cursorItem.
 */
public final class PetMenu {
    /**
     * Set true by openSubMenu and false when key 262144 leaves the list in handleSubMenuInput.
     */
    public static boolean subMenuActive;
    /**
     * Only tryUpgrade sets this, and only when the pet's grade is below 27.
     */
    public static boolean upgradeActive;
    /**
     * Index among the pets, kept in 0..petCount - 1 by the row 0 keys. drawPetCard uses it as the
     * portrait frame and as the name label offset 3 + selectedPet.
     */
    public static int selectedPet;

    static {
        subMenuActive = false;
        upgradeActive = false;
        selectedPet = 0;
    }

    /**
     * The header is drawn last in both branches, after the panels or the empty-state text.
     */
    public static void render(Graphics g) {
        if (ItemTables.petCount > 0) {
            drawPetCard(g, selectedPet);
            // Detail panels use pet index selectedPet + 2, so selectedPet 0 maps to 2. This offset
            // matches isInParty(i + 2) and the activeMember range 2..lastMemberIndex.
            drawDetailPanel(g, selectedPet + 2);
            drawTabBar(g);
        } else {
            HudPainter.resetClip(g);
            g.setColor(16777215);
            // The text is centred on x = 370.
            g.drawString("宠物系统尚未开启",370, 180, Graphics.TOP | Graphics.HCENTER);
        }
        GameState.drawHeader(g);
    }

    public static void handleInput() {
        switch (GameState.cursorRow) {
            case 0: {
                // Key 262144 leaves the screen entirely and restarts ResourceTable.lastMusic.
                if (MainGameCanvas.consumeKey(262144)) {
                    GameState.closeMenu();
                    ResourceTable.replayMusic(ResourceTable.lastMusic);
                    return;
                }
                // At selectedPet 0 the key is still consumed but nothing moves. There is no wrap
                // here, unlike the member browsing in handleDetailInput.
                if (MainGameCanvas.consumeKey(4112)) {
                    if (selectedPet > 0) {
                        --selectedPet;
                        // activeMember moves in step with selectedPet so the two keep the same
                        // offset. Change one without the other and they drift apart.
                        --GameState.activeMember;
                        return;
                    }
                } else if (MainGameCanvas.consumeKey(8256)) {
                    if (selectedPet < ItemTables.petCount - 1) {
                        ++selectedPet;
                        ++GameState.activeMember;
                        return;
                    }
                } else if (MainGameCanvas.consumeKey(33024)) {
                    // scrollOffset is left as it was, so the tab row reopens on the last tab used.
                    ++GameState.cursorRow;
                    GameState.subCursor = 0;
                    return;
                }
                break;
            }
            case 1: {
                // Either confirm key runs the tab that scrollOffset points at. Row 1 itself has no
                // key that changes scrollOffset.
                if (MainGameCanvas.consumeKey(131072) || MainGameCanvas.consumeKey(65568)) {
                    handleMenuChoice(GameState.scrollOffset);
                   return;
                }
                if (MainGameCanvas.consumeKey(262144)) {
                    // Going back to row 0 also clears cursorItem, so re-entering row 2 starts at
                    // slot 0.
                    --GameState.cursorRow;
                    GameState.subCursor = 0;
                    GameState.cursorItem = 0;
                    return;
                }
                break;
            }
            case 2: {
                if (MainGameCanvas.consumeKey(131072) || MainGameCanvas.consumeKey(65568)) {
                    // A -1 in equipSlots marks an empty slot. Filled slots get action 32 and
                    // empty slots get action 31.
                    if (ItemTables.equipSlots[ItemTables.partyMembers[selectedPet + 2]][GameState.cursorItem] != -1) {
                        // The chosen slot is passed along with the single action id.
                        GameState.openActionList(new int[]{32}, GameState.cursorItem);
                        return;
                    }
                    GameState.openActionList(new int[]{31}, GameState.cursorItem);
                    return;
                } else if (MainGameCanvas.consumeKey(8256)) {
                    // Slots run from 0 to 5 here. The item grid in handleSubMenuInput stops at 4.
                    if (GameState.cursorItem < 5) {
                        ++GameState.cursorItem;
                        return;
                    }
                } else if (MainGameCanvas.consumeKey(4112)) {
                    if (GameState.cursorItem > 0) {
                        --GameState.cursorItem;
                        return;
                    }
                } else if (MainGameCanvas.consumeKey(16388)) {
                    // This key also clears cursorItem. The key in the next branch keeps it.
                    --GameState.cursorRow;
                    GameState.cursorItem = 0;
                    GameState.subCursor = 0;
                    return;
                } else if (MainGameCanvas.consumeKey(262144)) {
                    --GameState.cursorRow;
                    GameState.subCursor = 0;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The portrait comes from a horizontal strip of 89-pixel frames, so idx 2 reads source x 178.
     * Two halves of emptyImage, one mirrored, form the name plate at x 157 and 210, and the name
     * is centred on it.
     */
    private static void drawPetCard(Graphics g, int idx) {
        drawPartySlots(g, 285, 102);
        HudPainter.drawSpriteAt(g, GameState.headIcon, idx * 89, 0, 89, 87, 0, 160, 40);
        HudPainter.drawSpriteAt(g, GameState.emptyImage, 0, 0, 53, 32, 0, 210, 125);
        HudPainter.drawSpriteAt(g, GameState.emptyImage, 0, 0, 53, 32, DirectGraphics.FLIP_HORIZONTAL, 157, 125);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[3 + idx], 210, 142, 12758616, -1, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Slot i shows the pet at member index i + 2. Members in the party get the right half of
     * petBagBgImage (source x 28) and the upper head row (source y 0). The rest get the left half
     * (source x 0) and the lower head row (source y 41). Frames step by 20 + cellWidth per slot,
     * while heads step by a fixed 69 pixels.
     */
    private static void drawPartySlots(Graphics g,int x,int y) {
        for(int i = 0;i < 5;++i) {
            if(isInParty(i + 2)) {
                HudPainter.drawSpriteAt(g, GameState.petBagBgImage, 28, 0, 28, 56, 0, x + 28 + 20 * i + GameState.cellWidth * i, y);
                HudPainter.drawSpriteAt(g, GameState.petBagBgImage, 28, 0, 28, 56, DirectGraphics.FLIP_HORIZONTAL, x + 20 * i + GameState.cellWidth * i, y);
                HudPainter.drawSpriteAt(g, GameState.petHeadIcon, i * 38, 0, 38, 41, 0, x+9+69*i, y+7);
            } else {
                HudPainter.drawSpriteAt(g, GameState.petBagBgImage, 0, 0, 28, 56, 0, x + 4 + 20 * i + GameState.cellWidth * i, y);
                HudPainter.drawSpriteAt(g, GameState.petBagBgImage, 0, 0, 28, 56, DirectGraphics.FLIP_HORIZONTAL, x + 28 + 20 * i + GameState.cellWidth * i, y);
                HudPainter.drawSpriteAt(g, GameState.petHeadIcon, i * 38, 41, 38, 41, 0, x+9+69*i, y+7);
            }
         }
    }

    /**
     * The equipment row highlights cursorItem only in cursorRow 2. The box below shows slot
     * details in row 2, drawItemDetail in row 0 and stats in row 1.
     */
    private static void drawDetailPanel(Graphics g, int idx) {
        GameState.drawLevelAndGrade(g, 295, 20, idx);
        HudPainter.drawStatPanel(g, 295, 50, idx);
        HudPainter.drawExpPanel(g, 475, 20, ItemTables.memberExp[idx]);
        GameState.drawEquipSlots(g, 160, 168, GameState.cursorRow == 2 ? GameState.cursorItem : -1, idx);
        HudPainter.drawSpriteAt(g, GameState.eButtonImage, 0, 0, 41, 50, 0, 180, 230);
        HudPainter.drawSpriteAt(g, GameState.eButtonImage, 0, 0, 41, 50, DirectGraphics.FLIP_HORIZONTAL, 221, 230);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[31], 205, 245, 16777215, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawStyledBox(g, 280, 230, 330, 80, 21);
        if (GameState.cursorRow != 2) {
            if (GameState.cursorRow != 0) {
                GameState.drawAttackStat(g, 300, 245, idx);
                GameState.drawDefenseStat(g, 410, 245, idx);
                // Stat 5 sits on the first line at x 520. Each later stat i goes to x = 300 + (i -
                // 1) % 3 * 110 and y = 264 + (i - 6) / 3 * 20. So stat 6 lands at (520, 264), stat
                // 7 at (300, 264), stat 8 at (410, 264) and stat 9 at (520, 284). Labels come from
                // statIconIds[i - 5].
                for (int i = 5; i < ItemTables.baseStats[idx].length; ++i) {
                    if (i == 5) {
                        HudPainter.drawShortGlyphs(g, ResourceTable.labels[GameState.statIconIds[i - 5]], 520, 245, 12758616, -1, Graphics.TOP | Graphics.LEFT);
                        HudPainter.drawDigits(g, ItemTables.baseStats[idx][5], 568, 249, 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        HudPainter.drawShortGlyphs(g, ResourceTable.labels[GameState.statIconIds[i - 5]], 300 + (i - 1) % 3 * 110, 264 + (i - 6) / 3 * 20, 12758616, -1, Graphics.TOP | Graphics.LEFT);
                        GameState.drawNumber(g, ItemTables.baseStats[idx][i], 300 + (i - 1) % 3 * 110 + 48, 266 + (i - 6) / 3 * 20, 2);
                    }
                }
            } else GameState.drawItemDetail(g, idx);
        } else drawSlotDetail(g, idx);
    }

    /**
     * The empty test reads equipSlots[index], but the item fields read equipSlots[activeMember].
     * They name the same slot only while activeMember equals selectedPet + 2.
     */
    private static void drawSlotDetail(Graphics g, int index) {
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[35], 400, 235, 16777215, -1, Graphics.TOP | Graphics.LEFT);
        // Label 116 marks an empty slot.
        if(ItemTables.equipSlots[index][GameState.cursorItem] == -1) HudPainter.drawShortGlyphs(g, ResourceTable.labels[116], 420, 265, 16777215, -1, Graphics.TOP | Graphics.LEFT);
        else {
            // Columns of itemTable[0] used here: 2 indexes itemDescs[0], 3 is an offset from label
            // 36, 6 indexes statLabelIds, and 7 or 8 give the number shown.
            HudPainter.drawShortGlyphs(g, ItemTables.itemDescs[0][ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem]][2]], 365,255, 16777215, -1, Graphics.TOP | Graphics.RIGHT);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem]][3]], 395,255, 16777215, -1, Graphics.TOP | Graphics.LEFT);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[GameState.statLabelIds[ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem]][6]]], 315, 275, 16777215, -1, Graphics.TOP | Graphics.LEFT);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[56], 384, 275, 16777215, -1, Graphics.TOP | Graphics.LEFT);
            // When column 7 is non-zero it is drawn with an extra icon piece. Otherwise column 8
            // is drawn alone.
            if(ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem]][7] != 0) {
                HudPainter.drawDigits(g, ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem]][7], 446, 279, 2, Graphics.TOP | Graphics.RIGHT);
                HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 84, 0, 8, 70, 0, 446,279);
            } else HudPainter.drawDigits(g, ItemTables.itemTable[0][ItemTables.equipSlots[GameState.activeMember][GameState.cursorItem]][8], 446, 279, 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Tab 0's label depends on party membership: label 123 when activeMember is out, and label 124
     * plus the deploy button when it is in. This matches the add or remove choice in
     * handleMenuChoice.
     */
    private static void drawTabBar(Graphics g) {
        HudPainter.resetClip(g);
        for(int i = 0;i < 3;++i) {
            // The selected tab uses the right half of slotFrameImage and the others use the left half.
            // Each tab is two halves side by side, 80 pixels apart per tab.
            if(i == GameState.scrollOffset) {
                HudPainter.drawSpriteAt(g, GameState.slotFrameImage, GameState.slotFrameImage.getWidth()/2, 0, GameState.slotFrameImage.getWidth()/2,GameState.slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 285 + i*80, 70);
                HudPainter.drawSpriteAt(g, GameState.slotFrameImage, GameState.slotFrameImage.getWidth()/2, 0, GameState.slotFrameImage.getWidth()/2,GameState.slotFrameImage.getHeight(), 0, 285 + GameState.slotFrameImage.getWidth()/2 + i*80, 70);
            } else {
                HudPainter.drawSpriteAt(g, GameState.slotFrameImage, 0, 0, GameState.slotFrameImage.getWidth()/2,GameState.slotFrameImage.getHeight(), 0, 285 + i*80, 70);
                HudPainter.drawSpriteAt(g, GameState.slotFrameImage, 0, 0, GameState.slotFrameImage.getWidth()/2,GameState.slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 285 + GameState.slotFrameImage.getWidth()/2 + i*80, 70);
            }
        }
        if(!isInParty(GameState.activeMember)) HudPainter.drawShortGlyphs(g, ResourceTable.labels[123], 300, 77, 16777215, -1, Graphics.TOP | Graphics.LEFT);
        else {
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[124], 300, 77, 16777215, -1, Graphics.TOP | Graphics.LEFT);
            HudPainter.drawSpriteAt(g, GameState.deployButtonImage, 0, 0, GameState.deployButtonImage.getWidth(), GameState.deployButtonImage.getHeight(), 0, 180, 60);
        }
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[120], 380, 77, 16777215, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[30], 460, 77, 16777215, -1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Index 0 toggles membership, 1 opens the item list with screen mode 4, and any other value
     * tries an upgrade.
     */
    private static void handleMenuChoice(int idx) {
        if(idx == 0) {
            if(!isInParty(GameState.activeMember)) addToParty();
            else removeFromParty();
        } else if(idx == 1) openSubMenu(4);
        else tryUpgrade();
    }

    /**
     * The grade is looked up through partyMembers[activeMember]. Below 27 it enters select mode on
     * row 1 with panel layout (121, 0, 8). Otherwise it only shows a message.
     */
    private static void tryUpgrade() {
        if(ItemTables.petGrades[ItemTables.partyMembers[GameState.activeMember]] < 27) {
            upgradeActive = true;
            GameState.cursorRow = 1;
            GameState.subCursor = 0;
            GameState.isSelectMode = true;
            GameState.setPanelLayout(121, 0, 8);
        } else HudPainter.showMessage("宠物为至尊，不可升级",16711680);
    }

    /**
     * Only partyIds 1 and 2 are filled here, with the first -1 entry taking the member. partyCount
     * is raised before refreshParty runs. If canJoinParty fails or no entry is free, nothing
     * changes and no message is shown.
     */
    private static void addToParty() {
        // A partyCount of 2 blocks any further joins.
        if(ItemTables.partyCount == 2) HudPainter.showMessage("最多1只灵宠出战", 12758616);
        else if(ItemTables.canJoinParty(ItemTables.partyMembers[GameState.activeMember])) {
            for(byte i = 1; i < 3;++i) {
                if(ItemTables.partyIds[i] == -1) {
                    ItemTables.partyIds[i] = ItemTables.partyMembers[GameState.activeMember];
                    ++ItemTables.partyCount;
                    ItemTables.refreshParty();
                    return;
                }
            }
        }
    }

    /**
     * The counter is a byte, and partyCount is lowered once for each match found.
     */
    private static void removeFromParty() {
        // Scans from partyCount down to 0 and clears every matching entry, not just the first.
        // partyIds must be long enough for index partyCount.
        for (byte i = ItemTables.partyCount; i >= 0; --i) {
            if (ItemTables.partyIds[i] == ItemTables.partyMembers[GameState.activeMember]) {
                ItemTables.partyIds[i] = -1;
                --ItemTables.partyCount;
            }
        }
    }

    /**
     * idx is a member index and is mapped through partyMembers before comparing with partyIds.
     */
    private static boolean isInParty(final int idx) {
        // Entries 0 through partyCount, inclusive, are checked.
        for (int i = 0; i < ItemTables.partyCount + 1; i++) if (ItemTables.partyIds[i] == ItemTables.partyMembers[idx]) return true;
        return false;
    }

    /**
     * scrollOffset splits this view into two phases. In phase 0, left and right browse members; in
     * phase 1, the button row takes the confirm keys. No key here changes subCursor, so the button
     * chosen is whatever subCursor already holds.
     */
    public static void handleDetailInput() {
        if (GameState.scrollOffset == 0) {
            if (MainGameCanvas.consumeKey(262144)) {
                GameState.isPetItemPanelOpen = false;
                GameState.scrollOffset = 0;
                GameState.subCursor = 0;
                return;
            }
            if (MainGameCanvas.consumeKey(4112)) {
                --GameState.activeMember;
                // activeMember wraps within 2..lastMemberIndex in both directions.
                if (GameState.activeMember < 2) {
                    GameState.activeMember = ItemTables.lastMemberIndex;
                    return;
                }
            } else if (MainGameCanvas.consumeKey(8256)) {
                ++GameState.activeMember;
                if (GameState.activeMember > ItemTables.lastMemberIndex) {
                    GameState.activeMember = 2;
                    return;
                }
            } else if (MainGameCanvas.consumeKey(33024)) {
                // Down moves to the OK and cancel buttons, as a touch on them does.
                GameState.scrollOffset = 1;
            }
        } else if (MainGameCanvas.consumeKey(65568) || MainGameCanvas.consumeKey(131072)) {
            // subCursor 0 uses the item. Any other value just closes the detail view.
            if (GameState.subCursor == 0) {
                // The entry is removed and the list reloaded after the item is applied, so the
                // grid's indices match the shortened list.
                GameState.applyPetItem(GameState.activeMember, GameState.targetId, GameState.quantity);
                // Items are paged five to a row: index = (cursorRow - 1) * 5 + cursorItem. For
                // example, cursorRow 3 and slot 2 give 12.
                ItemTables.removeListEntry((GameState.cursorRow - 1) * 5 + GameState.cursorItem);
                GameState.loadList(GameState.selectedMenuIndex, (byte)1);
                HudPainter.showMessage("使用成功", 12758616);
                GameState.isPetItemPanelOpen = false;
                GameState.subCursor = 0;
                GameState.scrollOffset = 0;
            } else {
                GameState.isPetItemPanelOpen = false;
                GameState.subCursor = 0;
                GameState.scrollOffset = 0;
                return;
            }
        } else if (MainGameCanvas.consumeKey(262144)) {
            // Back, like cancel, closes the panel without using the item.
            GameState.isPetItemPanelOpen = false;
            GameState.subCursor = 0;
            GameState.scrollOffset = 0;
            return;
        }
    }

    /**
     * target becomes screenMode. The list opens on tab 3 at index 0 with one action menu entry,
     * 50.
     */
    private static void openSubMenu(final int target) {
        GameState.screenMode = (byte)target;
        GameState.openActionMenu(new int[]{50}, new byte[]{1});
        GameState.listScroll = 0;
        GameState.menuTab = 3;
        GameState.selectedMenuIndex = 0;
        // cursorItem and cursorRow are saved here so that returnFromSubMenu can restore them. Both
        // calls must stay paired.
        GameState.savedColumn = GameState.cursorItem;
        GameState.savedRow = GameState.cursorRow;
        GameState.cursorRow = 1;
        GameState.cursorItem = 0;
        GameState.subCursor = 0;
        subMenuActive = true;
        // The list is loaded after the cursor reset, so browsing starts at row 1, column 0.
        GameState.loadList(GameState.selectedMenuIndex, (byte)1);
    }

    /**
     * The list is left on tab 2, with subCursor 1 on return. handleSubMenuInput calls this with 3,
     * while openSubMenu was given 4.
     */
    public static void returnFromSubMenu(final int target) {
        GameState.screenMode = (byte)target;
        GameState.menuTab = 2;
        GameState.selectedMenuIndex = 0;
        GameState.cursorItem = GameState.savedColumn;
        GameState.cursorRow = GameState.savedRow;
        GameState.subCursor = 1;
    }

    /**
     * A message on screen blocks all input. The grid has five columns (cursorItem 0..4) and rows
     * from cursorRow 1. Row r, column c is list entry (r - 1) * 5 + c.
     */
    public static void handleSubMenuInput() {
        if (HudPainter.messageVisible) {
            return;
        }
        if (MainGameCanvas.consumeKey(8256)) {
            if (GameState.cursorItem < 4) {
                ++GameState.cursorItem;
                return;
            }
        } else if (MainGameCanvas.consumeKey(4112)) {
            if (GameState.cursorItem > 0) {
                --GameState.cursorItem;
                return;
            }
        } else if (MainGameCanvas.consumeKey(16388)) {
            // Row 1 is the top. Going up from row 2 with listScroll 2 gives row index 1 < 2, so
            // listScroll drops to 1.
            if (GameState.cursorRow > 1) {
                --GameState.cursorRow;
            }
            // listScroll keeps row cursorRow - 1 inside a three-row window. For example, with
            // offset 2, moving to row 5 scrolls the offset to 3.
            if (GameState.cursorRow > 0 && GameState.cursorRow - 1 < GameState.listScroll) {
                --GameState.listScroll;
                return;
            }
        } else if (MainGameCanvas.consumeKey(33024)) {
            // cursorRow stops at 20, so at most 100 entries can be reached.
            if (GameState.cursorRow - 1 < 19) {
                ++GameState.cursorRow;
            }
            if (GameState.listScroll + 3 <= GameState.cursorRow - 1) {
                ++GameState.listScroll;
                return;
            }
        } else if (MainGameCanvas.consumeKey(262144)) {
            subMenuActive = false;
            returnFromSubMenu(3);
            return;
        } else if (MainGameCanvas.consumeKey(196640)) {
            // A confirm on a slot at or past listCount is ignored.
            if (GameState.listCount - 1 < (GameState.cursorRow - 1) * 5 + GameState.cursorItem) {
                return;
            }
            // Column 0 of the entry is the item id used as targetId.
            GameState.targetId = GameState.listEntries[(GameState.cursorRow - 1) * 5 + GameState.cursorItem][0];
            GameState.isSelectMode = true;
            // Select mode opens the panel for that item with layout arguments (targetId, 0, 6).
            GameState.setPanelLayout(GameState.targetId, 0, 6);
        }
    }
}
