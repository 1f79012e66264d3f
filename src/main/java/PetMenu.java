import javax.microedition.lcdui.Graphics;

/**
 * Pet screen. In menuState 0 the player browses pets, in 1 picks one of three tabs through
 * choiceIndex, and in 2 picks one of six slots through slotIndex.
 */
public final class PetMenu {
    public static boolean subMenuActive;
    public static boolean upgradeActive;
    public static int selectedPet;

    static {
        subMenuActive = false;
        upgradeActive = false;
        selectedPet = 0;
    }

    public static void render(Graphics g) {
        if (ItemTables.petListSize > 0) {
            drawPetCard(g, selectedPet);
            // Detail panels use pet index selectedPet + 2, so selectedPet 0 maps to 2. This offset
            // matches isInParty(i + 2) and the petCursor range 2..ownedPetCount.
            drawDetailPanel(g, selectedPet + 2);
            drawBottomBar(g);
        } else {
            HudPainter.resetClip(g);
            // 16777215 is 0xFFFFFF, which is white.
            g.setColor(16777215);
            // Anchor 17 is HCENTER | TOP, so the text is centred on x = 370.
            g.drawString("宠物系统尚未开启",370, 180, 17);
        }
        GameState.drawOverlay(g);
    }

    public static void handleInput() {
        switch (GameState.menuState) {
            case 0: {
                if (MainGameCanvas.consumeKey(262144)) {
                    GameState.resetState();
                    ResourceTable.dispatchAction(ResourceTable.actionClose);
                    return;
                }
                if (MainGameCanvas.consumeKey(4112)) {
                    if (selectedPet > 0) {
                        --selectedPet;
                        // petCursor moves in step with selectedPet so the two keep the same
                        // offset. Change one without the other and they drift apart.
                        --GameState.petCursor;
                        return;
                    }
                } else if (MainGameCanvas.consumeKey(8256)) {
                    // Browsing stops at either end and does not wrap.
                    if (selectedPet < ItemTables.petListSize - 1) {
                        ++selectedPet;
                        ++GameState.petCursor;
                        return;
                    }
                } else if (MainGameCanvas.consumeKey(33024)) {
                    ++GameState.menuState;
                    GameState.subState = 0;
                    return;
                }
                break;
            }
            case 1: {
                if (MainGameCanvas.consumeKey(131072) || MainGameCanvas.consumeKey(65568)) {
                    handleMenuChoice(GameState.choiceIndex);
                   return;
                }
                if (MainGameCanvas.consumeKey(262144)) {
                    --GameState.menuState;
                    GameState.subState = 0;
                    GameState.slotIndex = 0;
                    return;
                }
                break;
            }
            case 2: {
                if (MainGameCanvas.consumeKey(131072) || MainGameCanvas.consumeKey(65568)) {
                    // A -1 in petSlotIndex marks an empty slot. Filled slots get action 32 and
                    // empty slots get action 31.
                    if (ItemTables.petSlotIndex[ItemTables.petListIndices[selectedPet]][GameState.slotIndex] != -1) {
                        GameState.setAction(new int[]{32}, GameState.slotIndex);
                        return;
                    }
                    GameState.setAction(new int[]{31}, GameState.slotIndex);
                    return;
                } else if (MainGameCanvas.consumeKey(8256)) {
                    // Slots run from 0 to 5 here. The item grid in handleMainInput stops at 4.
                    if (GameState.slotIndex < 5) {
                        ++GameState.slotIndex;
                        return;
                    }
                } else if (MainGameCanvas.consumeKey(4112)) {
                    if (GameState.slotIndex > 0) {
                        --GameState.slotIndex;
                        return;
                    }
                } else if (MainGameCanvas.consumeKey(16388)) {
                    // This key also clears slotIndex. The key in the next branch keeps it.
                    --GameState.menuState;
                    GameState.slotIndex = 0;
                    GameState.subState = 0;
                    return;
                } else if (MainGameCanvas.consumeKey(262144)) {
                    --GameState.menuState;
                    GameState.subState = 0;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    private static void drawPetCard(Graphics g, int idx) {
        drawPartySlots(g, 285, 102);
        HudPainter.drawSpriteAt(g, GameState.petSheet, idx * 89, 0, 89, 87, 0, 160, 40);
        HudPainter.drawSpriteAt(g, GameState.buttonSheet, 0, 0, 53, 32, 0, 210, 125);
        HudPainter.drawSpriteAt(g, GameState.buttonSheet, 0, 0, 53, 32, 8192, 157, 125);
        HudPainter.drawOutlinedText(g, ResourceTable.texts[3 + idx], 210, 142, 12758616, -1, 3);
    }

    private static void drawPartySlots(Graphics g,int x,int y) {
        // Five party slots, one for each of pets 2 to 6. Frame pieces and icon row differ for pets
        // that are in the party.
        for(int i = 0;i < 5;++i) {
            if(isInParty(i + 2)) {
                HudPainter.drawSpriteAt(g, GameState.slotSheet, 28, 0, 28, 56, 0, x + 28 + 20 * i + GameState.slotSpacing * i, y);
                HudPainter.drawSpriteAt(g, GameState.slotSheet, 28, 0, 28, 56, 8192, x + 20 * i + GameState.slotSpacing * i, y);
                HudPainter.drawSpriteAt(g, GameState.petIcons, i * 38, 0, 38, 41, 0, x+9+69*i, y+7);
            } else {
                HudPainter.drawSpriteAt(g, GameState.slotSheet, 0, 0, 28, 56, 0, x + 4 + 20 * i + GameState.slotSpacing * i, y);
                HudPainter.drawSpriteAt(g, GameState.slotSheet, 0, 0, 28, 56, 8192, x + 28 + 20 * i + GameState.slotSpacing * i, y);
                HudPainter.drawSpriteAt(g, GameState.petIcons, i * 38, 41, 38, 41, 0, x+9+69*i, y+7);
            }
         }
    }

    private static void drawDetailPanel(Graphics g, int idx) {
        GameState.drawPanelHeader(g, 295, 20, idx);
        HudPainter.drawStatPanel(g, 295, 50, idx);
        HudPainter.drawExpPanel(g, 475, 20, idx);
        GameState.drawSlotRow(g, 160, 168, GameState.menuState == 2 ? GameState.slotIndex : -1, idx);
        HudPainter.drawSpriteAt(g, GameState.arrowSheet, 0, 0, 41, 50, 0, 180, 230);
        HudPainter.drawSpriteAt(g, GameState.arrowSheet, 0, 0, 41, 50, 8192, 221, 230);
        HudPainter.drawOutlinedText(g, ResourceTable.texts[31], 205, 245, 16777215, -1, 20);
        HudPainter.drawStyledBox(g, 280, 230, 330, 80, 21);
        if (GameState.menuState != 2) {
            if (GameState.menuState != 0) {
                GameState.drawActionButton(g, 300, 245, idx);
                GameState.drawCancelButton(g, 410, 245, idx);
                // Stat entries from index 5 onward are shown. Entry 5 sits on the header line, and
                // the rest fill a three-column grid below it.
                for (int i = 5; i < ItemTables.petStats[idx].length; ++i) {
                    if (i == 5) {
                        HudPainter.drawOutlinedText(g, ResourceTable.texts[GameState.statIndexes[i - 5]], 520, 245, 12758616, -1, 20);
                        HudPainter.drawDigits(g, ItemTables.petStats[idx][5], 568, 249, 2, 20);
                    } else {
                        // Column = (i - 1) % 3 gives x = 300 + 110 * col. Row = (i - 6) / 3 gives
                        // y = 264 + 20 * row. So i = 6 lands at (520, 264), i = 7 at (300, 264),
                        // and i = 9 at (520, 284).
                        HudPainter.drawOutlinedText(g, ResourceTable.texts[GameState.statIndexes[i - 5]], 300 + ((i - 1) % 3 == 0 ? 0 : (i - 1) % 3 == 1 ? 1 : 2) * 110, 264 + (i - 6) / 3 * 20, 12758616, -1, 20);
                        GameState.drawStatValue(g, ItemTables.petStats[idx][i], 300 + ((i - 1) % 3 == 0 ? 0 : (i - 1) % 3 == 1 ? 1 : 2) * 110 + 48, 266 + (i - 6) / 3 * 20, 2);
                    }
                }
            } else GameState.drawMenuPane(g, idx);
        } else drawPetStats(g, idx);
    }

    private static void drawPetStats(Graphics g, int index) {
        HudPainter.drawOutlinedText(g, ResourceTable.texts[35], 400, 235, 16777215, -1, 20);
        // An empty slot shows only a placeholder line.
        if(ItemTables.petSlotIndex[index][GameState.slotIndex] == -1) HudPainter.drawOutlinedText(g, ResourceTable.texts[116], 420, 265, 16777215, -1, 20);
        else {
            HudPainter.drawOutlinedText(g, ItemTables.skillIcons[0][ItemTables.petStatTable[0][ItemTables.petSlotIndex[GameState.petCursor][GameState.slotIndex]][2]], 365,255, 16777215, -1, 24);
            HudPainter.drawOutlinedText(g, ResourceTable.texts[36 + ItemTables.petStatTable[0][ItemTables.petSlotIndex[GameState.petCursor][GameState.slotIndex]][3]], 395,255, 16777215, -1, 20);
            HudPainter.drawOutlinedText(g, ResourceTable.texts[GameState.nameIndexes[ItemTables.petStatTable[0][ItemTables.petSlotIndex[GameState.petCursor][GameState.slotIndex]][6]]], 315, 275, 16777215, -1, 20);
            HudPainter.drawOutlinedText(g, ResourceTable.texts[56], 384, 275, 16777215, -1, 20);
            // A nonzero field 7 is shown together with an extra sprite. Otherwise field 8 is
            // shown.
            if(ItemTables.petStatTable[0][ItemTables.petSlotIndex[GameState.petCursor][GameState.slotIndex]][7] != 0) {
                HudPainter.drawDigits(g, ItemTables.petStatTable[0][ItemTables.petSlotIndex[GameState.petCursor][GameState.slotIndex]][7], 446, 279, 2, 24);
                HudPainter.drawSpriteAt(g, ResourceTable.images[2], 84, 0, 8, 70, 0, 446,279);
            } else HudPainter.drawDigits(g, ItemTables.petStatTable[0][ItemTables.petSlotIndex[GameState.petCursor][GameState.slotIndex]][8], 446, 279, 2, 24);
        }
    }

    private static void drawBottomBar(Graphics g) {
        HudPainter.resetClip(g);
        for(int i = 0;i < 3;++i) {
            // The selected tab uses the right half of tabSheet and the others use the left half.
            // Each tab is two halves side by side, 80 pixels apart per tab.
            if(i == GameState.choiceIndex) {
                HudPainter.drawSpriteAt(g, GameState.tabSheet, GameState.tabSheet.getWidth()/2, 0, GameState.tabSheet.getWidth()/2,GameState.tabSheet.getHeight(), 8192, 285 + i*80, 70);
                HudPainter.drawSpriteAt(g, GameState.tabSheet, GameState.tabSheet.getWidth()/2, 0, GameState.tabSheet.getWidth()/2,GameState.tabSheet.getHeight(), 0, 285 + GameState.tabSheet.getWidth()/2 + i*80, 70);
            } else {
                HudPainter.drawSpriteAt(g, GameState.tabSheet, 0, 0, GameState.tabSheet.getWidth()/2,GameState.tabSheet.getHeight(), 0, 285 + i*80, 70);
                HudPainter.drawSpriteAt(g, GameState.tabSheet, 0, 0, GameState.tabSheet.getWidth()/2,GameState.tabSheet.getHeight(), 8192, 285 + GameState.tabSheet.getWidth()/2 + i*80, 70);
            }
        }
        // The first tab label depends on party membership, and the portrait is drawn only for a
        // pet in the party.
        if(!isInParty(GameState.petCursor)) HudPainter.drawOutlinedText(g, ResourceTable.texts[123], 300, 77, 16777215, -1, 20);
        else {
            HudPainter.drawOutlinedText(g, ResourceTable.texts[124], 300, 77, 16777215, -1, 20);
            HudPainter.drawSpriteAt(g, GameState.petPortrait, 0, 0, GameState.petPortrait.getWidth(), GameState.petPortrait.getHeight(), 0, 180, 60);
        }
        HudPainter.drawOutlinedText(g, ResourceTable.texts[120], 380, 77, 16777215, -1, 20);
        HudPainter.drawOutlinedText(g, ResourceTable.texts[30], 460, 77, 16777215, -1, 20);
    }

    private static void handleMenuChoice(int idx) {
        if(idx == 0) {
            if(!isInParty(GameState.petCursor)) addToParty();
            else removeFromParty();
        } else if(idx == 1) openSubMenu(4);
        else tryUpgrade();
    }

    private static void tryUpgrade() {
        // Pets at level 27 or above are refused with a message and not upgraded.
        if(ItemTables.petLevels[ItemTables.ownedPetIds[GameState.petCursor]] < 27) {
            upgradeActive = true;
            GameState.menuState = 1;
            GameState.subState = 0;
            GameState.animating = true;
            GameState.startAnimation(121, 0, 8);
        } else HudPainter.showMessage("宠物为至尊，不可升级",16711680);
    }

    private static void addToParty() {
        // A partySize of 2 blocks any further joins.
        if(ItemTables.partySize == 2) HudPainter.showMessage("最多1只灵宠出战", 12758616);
        else if(ItemTables.canJoinParty((byte) GameState.petCursor)) {
            // Index 0 is never filled here. The pet goes into the first of slots 1 and 2 holding
            // -1, and if neither is free nothing happens.
            for(byte i = 1; i < 3;++i) {
                if(ItemTables.partyIds[i] == -1) {
                    ItemTables.partyIds[i] = (byte) GameState.petCursor;
                    ++ItemTables.partySize;
                    ItemTables.refreshParty();
                    return;
                }
            }
        }
    }

    private static void removeFromParty() {
        // Scans from partySize down to 0 and clears every matching entry, not just the first.
        // partyIds must be long enough for index partySize.
        for (byte i = ItemTables.partySize; i >= 0; --i) {
            if (ItemTables.partyIds[i] == GameState.petCursor) {
                ItemTables.partyIds[i] = -1;
                --ItemTables.partySize;
            }
        }
    }

    private static boolean isInParty(final int idx) {
        // Entries 0 through partySize, inclusive, are checked.
        for (int i = 0; i < ItemTables.partySize + 1; i++) if (ItemTables.partyIds[i] == ItemTables.ownedPetIds[idx]) return true;
        return false;
    }

    public static void handleDetailInput() {
        if (GameState.choiceIndex == 0) {
            if (MainGameCanvas.consumeKey(262144)) {
                GameState.detailOpen = false;
                GameState.choiceIndex = 0;
                GameState.subState = 0;
                return;
            }
            if (MainGameCanvas.consumeKey(4112)) {
                --GameState.petCursor;
                // petCursor wraps within 2..ownedPetCount in both directions.
                if (GameState.petCursor < 2) {
                    GameState.petCursor = ItemTables.ownedPetCount;
                    return;
                }
            } else if (MainGameCanvas.consumeKey(8256)) {
                ++GameState.petCursor;
                if (GameState.petCursor > ItemTables.ownedPetCount) {
                    GameState.petCursor = 2;
                    return;
                }
            }
        } else if (MainGameCanvas.consumeKey(65568) || MainGameCanvas.consumeKey(131072)) {
            // subState 0 uses the item. Any other value just closes the detail view.
            if (GameState.subState == 0) {
                GameState.useItemOn(GameState.petCursor, GameState.itemId, GameState.useCount);
                // Items are paged five to a row: index = (menuState - 1) * 5 + slotIndex. For
                // example, menuState 3 and slot 2 give 12.
                ItemTables.applyItem((GameState.menuState - 1) * 5 + GameState.slotIndex);
                GameState.playFx(GameState.effectStep, (byte)1);
                HudPainter.showMessage("使用成功", 12758616);
                GameState.detailOpen = false;
                GameState.subState = 0;
                GameState.choiceIndex = 0;
            } else {
                GameState.detailOpen = false;
                GameState.subState = 0;
                GameState.choiceIndex = 0;
                return;
            }
        } else if (MainGameCanvas.consumeKey(262144)) {
            GameState.detailOpen = false;
            GameState.subState = 0;
            GameState.choiceIndex = 0;
            return;
        }
    }

    private static void openSubMenu(final int target) {
        GameState.returnTarget = (byte)target;
        GameState.setAction(new int[]{50}, new byte[]{1});
        GameState.scrollOffset = 0;
        GameState.subMode = 3;
        GameState.effectStep = 0;
        // slotIndex and menuState are saved here so that returnFromSubMenu can restore them. Both
        // calls must stay paired.
        GameState.savedSlot = GameState.slotIndex;
        GameState.savedMenu = GameState.menuState;
        GameState.menuState = 1;
        GameState.slotIndex = 0;
        GameState.subState = 0;
        subMenuActive = true;
        GameState.playFx(GameState.effectStep, (byte)1);
    }

    public static void returnFromSubMenu(final int target) {
        GameState.returnTarget = (byte)target;
        GameState.subMode = 2;
        GameState.effectStep = 0;
        GameState.slotIndex = GameState.savedSlot;
        GameState.menuState = GameState.savedMenu;
        GameState.subState = 1;
    }

    public static void handleMainInput() {
        // All input is ignored while a message is on screen.
        if (HudPainter.messageVisible) {
            return;
        }
        if (MainGameCanvas.consumeKey(8256)) {
            if (GameState.slotIndex < 4) {
                ++GameState.slotIndex;
                return;
            }
        } else if (MainGameCanvas.consumeKey(4112)) {
            if (GameState.slotIndex > 0) {
                --GameState.slotIndex;
                return;
            }
        } else if (MainGameCanvas.consumeKey(16388)) {
            if (GameState.menuState > 1) {
                --GameState.menuState;
            }
            // scrollOffset keeps row menuState - 1 inside a three-row window. For example, with
            // offset 2, moving to row 5 scrolls the offset to 3.
            if (GameState.menuState > 0 && GameState.menuState - 1 < GameState.scrollOffset) {
                --GameState.scrollOffset;
                return;
            }
        } else if (MainGameCanvas.consumeKey(33024)) {
            // Rows stop at index 19, giving 20 rows of five items.
            if (GameState.menuState - 1 < 19) {
                ++GameState.menuState;
            }
            if (GameState.scrollOffset + 3 <= GameState.menuState - 1) {
                ++GameState.scrollOffset;
                return;
            }
        } else if (MainGameCanvas.consumeKey(262144)) {
            subMenuActive = false;
            returnFromSubMenu(3);
            return;
        } else if (MainGameCanvas.consumeKey(196640)) {
            // A confirm on a slot at or past itemCount is ignored.
            if (GameState.itemCount - 1 < (GameState.menuState - 1) * 5 + GameState.slotIndex) {
                return;
            }
            GameState.itemId = GameState.itemSlots[(GameState.menuState - 1) * 5 + GameState.slotIndex][0];
            GameState.animating = true;
            GameState.startAnimation(GameState.itemId, 0, 6);
        }
    }
}
