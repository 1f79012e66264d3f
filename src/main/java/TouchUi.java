/*
 * Turns taps on a 640 x 360 screen into key bits and cursor moves, and paints the on-screen
 * buttons that those bits light up. handleTouch stores the point in touchX and touchY, then
 * branches on MainGameCanvas.currentScreen and the flags of the active screen. It either matches a
 * fixed table through hitRegions, which ORs that table's mask into MainGameCanvas.heldKeys, or
 * tests rectangles inline that move cursors in GameState, PetMenu, ItemTables or InventoryScreen,
 * or that write heldKeys directly. draw later picks a sprite layer for the screen and shows a
 * button's pressed frame while MainGameCanvas.isKeyHeld reports its mask, so a tap's bits feed
 * back into what is drawn. The stored point stays until onTouchReleased, reset or
 * consumeValidTouch clears it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Touch overlay: maps screen taps onto key bits held in MainGameCanvas.heldKeys,
// draws the matching on-screen button sprites when no dialog is open, and
// dispatches raw touch coordinates to the currently-active screen.
public final class TouchUi {

    // ---- UI sprite sheets ----
    public static Image uiBg45x75;
    /**
     * The four pad buttons are cut from this sheet and from uiBg45x75 above. drawLayer splits each
     * sheet into four frames of width getWidth() / 4, at source x 0, W/4, W/2 and 3W/4 for a sheet
     * W wide. Both images are assigned outside this class, and drawLayer calls getWidth and
     * getHeight on them, so they must be set before any layer that uses them is drawn.
     */
    public static Image uiBg75x45;
    /**
     * drawLayer reads this sheet and uiIconsOn at the same source rectangles, choosing between
     * them by key state. The idle and pressed art must therefore sit at matching positions in the
     * two images.
     */
    public static Image uiIconsOff;
    public static Image uiIconsOn;
    /**
     * Holds the 98 x 32 corner-button cells. Layers 0, 1, 2, 6 and 7 cut them out at several
     * source offsets and draw them at the screen corners.
     */
    public static Image uiButtonsSheet;
    public static Image uiTitleSheet;
    /**
     * Layer 3 cuts the six pet icons from this sheet. Each icon is drawn close to the matching
     * entry in petRegions.
     */
    public static Image petIconsSheet;
    public static Image uiSplashSheet;

    // ---- current touch point (-1 when no touch) ----
    public static int touchX = -1;
    /**
     * Both touchX and touchY read -1 while there is no touch, which clearTouch restores.
     * handleTouch stores its arguments before it tests for -1, so a call with -1 leaves the point
     * cleared and changes nothing else.
     */
    public static int touchY = -1;

    /**
     * These are the same two masks as the top-corner entries of mainMenuRegions, 0x20000 and
     * 0x40000, but moved down to y 322. drawLayer layer 0 draws the two matching sprites at y 323.
     */
    private static final int[][] bottomCornerRegions = {
        {131072, 0, 322, 105, 45},
        {262144, 535, 322, 105, 45}
    };
    /**
     * Index within whichever table hitRegions last matched. The battle branches compare it with
     * BattleCanvas.partyUnitCount and monsterCount. It is written only on a hit and never reset here.
     */
    public static int selectedIndex = -1;
    /**
     * Only the battle branches of handleTouch write this flag, and this class never reads it. Unit
     * and pet taps set it as the existing comments describe. A skill-menu tap sets it to true on a
     * hit and false on a miss.
     */
    public static boolean actionPending = false;

    // Tappable rectangles laid over each side-bar / button sprite.
    // Entry layout: {keyMask, x, y, width, height}
    private static final int[][] sideBarButtonRegions = {
        {128, 479, 266, 50, 50},
        {512, 503, 208, 50, 50},
        {1, 564, 193, 50, 50},
        {131072, 0, 0, 105, 45},
        {262144, 535, 0, 105, 45},
        {4112, 3, 230, 45, 75},
        {8256, 130, 230, 45, 75},
        {16388, 55, 185, 75, 65},
        {33024, 55, 306, 75, 65},
        {65568, 543, 255, 77, 77}
    };

    // Side-bar variant without the three round buttons.
    private static final int[][] mainMenuRegions = {
        {131072, 0, 0, 105, 45},
        {262144, 535, 0, 105, 45},
        {4112, 3, 230, 45, 75},
        {8256, 130, 230, 45, 75},
        {16388, 55, 185, 75, 65},
        {33024, 55, 306, 75, 65},
        {65568, 543, 255, 77, 77}
    };

    // Pet icons.
    private static final int[][] petRegions = {
        {524288, 487, 127, 122, 116},
        {1048576, 526, 253, 116, 108},
        {4194304, 38, 126, 115, 114},
        {8388608, 0, 0, 112, 120},
        {2097152, 528, 7, 109, 112},
        {16777216, 0, 257, 111, 104}
    };

    /**
     * This table is mainMenuRegions without the top-left 0x20000 corner, and with the 0x40000
     * corner moved to the end. hitRegions stops at the first entry whose rectangle contains the
     * point, so where entries overlap, their order decides which mask is sent.
     */
    private static final int[][] shopRegions = {
        {4112, 3, 230, 45, 75},
        {8256, 130, 230, 45, 75},
        {16388, 55, 185, 75, 65},
        {33024, 55, 306, 75, 65},
        {65568, 543, 255, 77, 77},
        {262144, 535, 0, 105, 45}
    };

    // Full-screen region.
    private static final int[][] fullScreenRegions = {
        {2048, 0, 0, 640, 360}
    };

    // Battle hit regions, filled in from outside this class.
    public static int[][] unitRegions;
    /**
     * Both tables must be assigned before a battle tap reaches them, because hitRegions reads
     * regions.length and a null table would throw there. Each entry uses the same {mask, x, y,
     * width, height} layout as the tables above.
     */
    public static int[][] skillMenuRegions;

    /**
     * Restores the -1 markers. heldKeys and selectedIndex are left as they are.
     */
    private static void clearTouch() {
        touchX = -1;
        touchY = -1;
    }

    /**
     * Scans the table in order and applies only the first rectangle that contains the current
     * point. It ORs that entry's mask into heldKeys, records its index in selectedIndex and
     * returns true. A miss returns false and changes nothing.
     */
    private static boolean hitRegions(int[][] regions) {
        // The index is a byte, which covers tables of up to 127 entries. The shown tables have at
        // most ten entries.
        for (byte i = 0; i < regions.length; i++) {
            if (isTouchInRect(touchX, touchY,
                              regions[i][1], regions[i][2],
                              regions[i][3], regions[i][4])) {
                // The mask is ORed in, so bits from earlier in the same tap, or from earlier taps,
                // stay set. Several branches later assign heldKeys outright, and that drops
                // whatever was ORed here.
                MainGameCanvas.heldKeys |= regions[i][0];
                // The index refers to whichever table was passed in, so it is only meaningful next
                // to that table. The battle branches rely on it lining up with BattleCanvas.units.
                selectedIndex = i;
                return true;
            }
        }
        return false;
    }

    // True if (x,y) lies inside the (x..x+w, y..y+h) rectangle.
    private static boolean isTouchInRect(int x, int y, int left, int top,
                                         int width, int height) {
        // Both edges count as inside, so a rectangle covers width + 1 by height + 1 pixels. For
        // example, left 406 with width 47 accepts x from 406 to 453.
        return x - left >= 0 && x - left <= width
            && y - top  >= 0 && y - top  <= height;
    }

    // Validates the current touch as a live in-screen point and consumes it.
    public static boolean consumeValidTouch() {
        // The bounds are strict, so a point on row 0 or column 0 fails, as does the -1 no-touch
        // marker. Coordinates of 640 or 360 and beyond are also rejected.
        if (touchX > 0 && touchY > 0 && touchX < 640 && touchY < 360) {
            // Consuming the point means a second call for the same tap returns false until
            // handleTouch stores a new point.
            touchX = -1;
            touchY = -1;
            return true;
        }
        // On failure the stored point is kept as it was.
        return false;
    }

    /**
     * Records a touch and applies it to the active screen at once. The result is left in shared
     * state: bits ORed into or assigned to MainGameCanvas.heldKeys, and cursor fields in GameState
     * and other screens. It returns nothing, and a tap that matches no rectangle only updates
     * touchX and touchY.
     */
    public static void handleTouch(int x, int y) {
        touchY = y;
        touchX = x;
        // A -1 in either coordinate is the no-touch marker. The point has already been stored, so
        // this call behaves like a release.
        if (touchX == -1 || touchY == -1) {
            return;
        }

        switch (MainGameCanvas.currentScreen) {
            // On these screens a tap uses the main side-bar table alone, unless a popup is open,
            // in which case the tap is ignored.
            case -3:
            case 12:
            case 13:
            case 15:
                if (!MainGameCanvas.popupOpen) {
                    hitRegions(mainMenuRegions);
                }
                return;

            case -2:
                // Outside purchaseMode only the two bottom corner buttons respond on this screen.
                if (MainGameCanvas.purchaseMode) {
                    // In the page menu, the arrow boxes and the row list replace the bits from
                    // hitRegions, because they assign heldKeys rather than OR into it.
                    if (MainGameCanvas.pageMenuOpen) {
                        hitRegions(mainMenuRegions);
                        if (isTouchInRect(touchX, touchY, 406, 98, 47, 55)) {
                            // This is the same value as the upper pad's mask (16388), and 0x8100
                            // below matches the lower pad (33024). A tap on the arrow boxes
                            // therefore acts like a tap on those pads.
                            MainGameCanvas.heldKeys = 0x4004;
                        } else if (isTouchInRect(touchX, touchY, 406, 202, 47, 55)) {
                            MainGameCanvas.heldKeys = 0x8100;
                        } else if (isTouchInRect(touchX, touchY, 224, 93, 162, 165)) {
                            // Rows are 55 px from y 93: touchY 200 gives 107 / 55 = 1. A tap on
                            // another row only moves pageIconCursor; a tap on the row already selected
                            // sends 0x10020.
                            int pageRow = (touchY - 93) / 55;
                            if (MainGameCanvas.pageIconCursor != pageRow) {
                                MainGameCanvas.pageIconCursor = pageRow;
                            } else {
                                // 0x10020 is the same bit pair as the 77 x 77 round button's mask
                                // (65568), here written with =.
                                MainGameCanvas.heldKeys = 0x10020;
                            }
                        }
                        return;
                    }
                    // In the option list, the arrows and the rows likewise overwrite what the
                    // side-bar table set.
                    hitRegions(mainMenuRegions);
                    if (isTouchInRect(touchX, touchY, 406, 98, 47, 55)) {
                        MainGameCanvas.heldKeys = 0x4004;
                    } else if (isTouchInRect(touchX, touchY, 406, 202, 47, 55)) {
                        MainGameCanvas.heldKeys = 0x8100;
                    } else if (isTouchInRect(touchX, touchY, 200, 55, 185, 275)) {
                        // Rows are 55 px from y 55. touchY 170 gives 115 / 55 = 2. If
                        // selectedOption is already 2, the tap sends 0x10020; otherwise it moves
                        // the cursor to 2.
                        int row = (touchY - 55) / 55;
                        // selectedOption tells which page is showing. Values of 5 and above put
                        // the rows on the second page.
                        if (MainGameCanvas.selectedOption >= 5) {
                            // Second page: rows are offset by 5 and only four exist.
                            if (row == 4) {
                                // On the second page, touchY 280 gives 225 / 55 = 4, which is
                                // clamped to 3 and so targets option 8.
                                row = 3;
                            }
                            if (MainGameCanvas.selectedOption != row + 5) {
                                MainGameCanvas.selectedOption = row + 5;
                            } else {
                                MainGameCanvas.heldKeys = 0x10020;
                            }
                        } else if (MainGameCanvas.selectedOption != row) {
                            MainGameCanvas.selectedOption = row;
                        } else {
                            MainGameCanvas.heldKeys = 0x10020;
                        }
                    }
                    return;
                }
                // The bottom-corner table is the only one tested here.
                hitRegions(bottomCornerRegions);
                return;

            case 3:
                // While musicPrompt is set, only the bottom corners respond. drawState paints
                // layer 0 for this case, and layer 2 otherwise.
                if (!MainGameCanvas.musicPrompt) {
                    hitRegions(mainMenuRegions);
                } else {
                    hitRegions(bottomCornerRegions);
                }
                return;

            case 4:
                if (!MainGameCanvas.musicPrompt) {
                    // With musicPrompt clear, confirmShown decides the table. mainMenuRegions adds
                    // the top-left corner, and shopRegions leaves it out.
                    if (MainGameCanvas.confirmShown) {
                        hitRegions(mainMenuRegions);
                    } else {
                        hitRegions(shopRegions);
                    }
                } else {
                    // While the prompt shows, the full-screen table sets 0x800 wherever the screen
                    // is tapped, and drawState paints no layer.
                    hitRegions(fullScreenRegions);
                }
                return;

            case 5:
            case 16:
                // The panel tests run first and use |=. The side-bar table is then tried on the
                // same tap, so a single tap can set bits from both.
                switch (MainGameCanvas.panelState) {
                    case 0:
                        // Two 82 px wide cards starting at x=237.
                        if (isTouchInRect(touchX, touchY, 237, 114, 164, 141)) {
                            // touchX 330 gives 93 / 82 = 1. When slotIndex is already 1, this tap
                            // sends 0x10020 instead of moving.
                            int cardIdx = (touchX - 237) / 82;
                            if (cardIdx != MainGameCanvas.slotIndex) {
                                MainGameCanvas.slotIndex = cardIdx;
                            } else {
                                MainGameCanvas.heldKeys |= 0x10020;
                            }
                        }
                        break;
                    case 1:
                        // States 1 and 3 show a single button, and any tap inside it sends
                        // 0x10020.
                        if (isTouchInRect(touchX, touchY, 242, 160, 157, 38)) {
                            MainGameCanvas.heldKeys |= 0x10020;
                        }
                        break;
                    case 2:
                        if (isTouchInRect(touchX, touchY, 261, 150, 119, 60)) {
                            // Rows are 30 px from y 150. touchY 185 gives 35 / 30 = 1.
                            int rowIdx = (touchY - 150) / 30;
                            if (rowIdx != MainGameCanvas.panelCursor) {
                                MainGameCanvas.panelCursor = rowIdx;
                            } else {
                                MainGameCanvas.heldKeys |= 0x10020;
                            }
                        }
                        break;
                    case 3:
                        if (isTouchInRect(touchX, touchY, 242, 160, 157, 38)) {
                            MainGameCanvas.heldKeys |= 0x10020;
                        }
                        break;
                }
                // This runs after any panel state, including values not listed above, which only
                // reach this table.
                if (!MainGameCanvas.popupOpen) {
                    hitRegions(mainMenuRegions);
                }
                return;

            case 8:  // battle
                // Which table is tested depends on the battle state. States not listed here, such
                // as -1 and 12, ignore the tap.
                switch (BattleCanvas.battleState) {
                    case 0:
                        // The six pet icons take the tap while pendingAction is -100, the same
                        // test under which drawState paints layer 3. Otherwise only
                        // unitRegions entries below partyUnitCount set actionPending, and a miss
                        // leaves it unchanged.
                        if (BattleCanvas.pendingAction == -100) {
                            // On a pet hit, hitRegions ORs one of the six single-bit pet masks
                            // into heldKeys. actionPending is not touched on this path.
                            hitRegions(petRegions);
                        } else if (hitRegions(unitRegions)
                                && selectedIndex < BattleCanvas.partyUnitCount) {
                            actionPending = true;
                        }
                        return;
                    case 2:
                        // Only entries from partyUnitCount up to, but not including, partyUnitCount +
                        // monsterCount count here. selectedIndex indexes BattleCanvas.units
                        // directly, so unitRegions must be ordered like units. A unit whose
                        // state is 3 clears actionPending instead of setting it. A miss, or a hit
                        // outside that range, leaves actionPending as it was.
                        if (hitRegions(unitRegions)
                                && selectedIndex >= BattleCanvas.partyUnitCount
                                && selectedIndex < BattleCanvas.partyUnitCount + BattleCanvas.monsterCount) {
                            if (BattleCanvas.units[selectedIndex].animation != 3) {
                                actionPending = true;
                            } else {
                                actionPending = false;
                            }
                        }
                        return;
                    case 3:
                    case 14:
                        // Every tap sets actionPending to whether a skillMenuRegions entry was hit,
                        // so a miss cancels an earlier hit.
                        if (hitRegions(skillMenuRegions)) {
                            actionPending = true;
                        } else {
                            actionPending = false;
                        }
                        return;
                }
                // Reached for battle states without a case above. The stored point stays, and
                // nothing else changes.
                return;

            case 9:
                // The corner box responds only while a background image is loaded or the credits
                // are shown. Otherwise taps on this screen are ignored.
                if (MainGameCanvas.backgroundImage != null
                        || MainGameCanvas.creditsShown) {
                    if (isTouchInRect(touchX, touchY, 587, 326, 77, 38)) {
                        // The value is assigned, so 0x40000, the top-right corner mask, replaces
                        // every other held bit.
                        MainGameCanvas.heldKeys = 0x40000;
                    }
                }
                break;

            case 10:
                // While Bonus.isBusy() reports true, taps on this screen are ignored entirely.
                if (!Bonus.isBusy()) {
                    // Three layouts are tried in order: the choice box when ItemTables.menuVisible
                    // is set, then the page menu, then the full side bar. The first flag that is
                    // set wins.
                    if (ItemTables.menuVisible) {
                        // Choice box: cursor on first tap, confirm on second.
                        if (isTouchInRect(touchX, touchY, 242, 133, 157, 60)) {
                            // touchY 170 gives 37 / 30 = 1. The first tap selects row 1, and a
                            // second tap sends 0x10020.
                            int row = (touchY - 133) / 30;
                            if (ItemTables.selectedRow != row) {
                                ItemTables.selectedRow = row;
                            } else {
                                MainGameCanvas.heldKeys = 0x10020;
                            }
                        }
                        if (!MainGameCanvas.popupOpen) {
                            // After a choice-box hit, the side bar with its three round buttons is
                            // still tried, unless a popup is open.
                            hitRegions(sideBarButtonRegions);
                        }
                    } else if (MainGameCanvas.pageMenuOpen) {
                        // This is the same page-menu handling as on screen -2. The arrows and
                        // second-tap confirm assign heldKeys over the bits just ORed in.
                        hitRegions(mainMenuRegions);
                        if (isTouchInRect(touchX, touchY, 406, 98, 47, 55)) {
                            MainGameCanvas.heldKeys = 0x4004;
                        } else if (isTouchInRect(touchX, touchY, 406, 202, 47, 55)) {
                            MainGameCanvas.heldKeys = 0x8100;
                        } else if (isTouchInRect(touchX, touchY, 224, 93, 162, 165)) {
                            int pageRow = (touchY - 93) / 55;
                            if (MainGameCanvas.pageIconCursor != pageRow) {
                                MainGameCanvas.pageIconCursor = pageRow;
                            } else {
                                MainGameCanvas.heldKeys = 0x10020;
                            }
                        }
                    } else if (!MainGameCanvas.popupOpen) {
                        // With no menu open, the full ten-entry side-bar table applies, again
                        // skipped while a popup is open.
                        hitRegions(sideBarButtonRegions);
                    }
                }
                break;

            case 11:
                // The left strip and its mode change respond only when none of the six GameState
                // panels is open. The box at (590, 315) sets 0x40000 in both branches.
                if (!GameState.isSelectMode && !GameState.isEquipMode
                        && !GameState.isUpgradeOpen && !GameState.isPetItemPanelOpen
                        && !GameState.isActionMenuOpen && !GameState.isRecoveryPanelOpen) {
                    if (isTouchInRect(touchX, touchY, 590, 315, 60, 55)) {
                        MainGameCanvas.heldKeys |= 0x40000;
                    }
                    // menuTab is set from y and used to index menuItems without a bound check. The
                    // rectangle limits y to 0 through 360, and 360 gives index 6, so menuItems
                    // needs at least seven entries.
                    if (GameState.menuType == 0 && isTouchInRect(touchX, touchY, 0, 0, 120, 360)) {
                        // Uses raw y, which equals touchY here. Slots are 60 px: y 130 gives slot
                        // 2 and then setMode(3). cursorRow is reset to 0 for every slot, whatever
                        // item it holds.
                        GameState.menuTab = y / 60;
                        GameState.cursorRow = 0;
                        // Only items 47, 46, 0 and 27 get extra set-up, which runs before the
                        // panel switch. Every slot still opens panel menuTab + 1.
                        if (GameState.menuItems[GameState.menuTab] == 47) {
                            // The two arrays are passed as given. Their meaning is decided inside
                            // openActionMenu.
                            GameState.openActionMenu(
                                new int[]{49, 50, 51, 52},
                                new byte[]{2, 1, 3, 0}
                            );
                        } else if (GameState.menuItems[GameState.menuTab] == 46) {
                            PetMenu.selectedPet = 0;
                            // activeMember is the pet index plus 2, here and in screenMode 3,
                            // where petIdx 1 gives 3.
                            GameState.activeMember = 2;
                        } else if (GameState.menuItems[GameState.menuTab] == 0
                                || GameState.menuItems[GameState.menuTab] == 27) {
                            GameState.activeMember = 0;
                        }
                        // setMode runs after the cursor and member set-up above, so the new mode
                        // starts with those values.
                        GameState.setMode(GameState.menuTab + 1);
                    }
                } else if (isTouchInRect(touchX, touchY, 590, 315, 60, 55)) {
                    MainGameCanvas.heldKeys |= 0x40000;
                }

                // This switch runs on the same tap after the strip handling above, reading
                // screenMode after any setMode call made there.
                switch (GameState.screenMode) {
                    case 1:
                        // The rectangle starts at x 140, one pixel left of the slot origin. touchX
                        // 140 gives -1 / 60, which is 0 by truncation.
                        if (isTouchInRect(touchX, touchY, 140, 170, 360, 60)) {
                            // Slots are 60 px from x 141, as in panel 8: touchX 300 gives 159 / 60
                            // = 2. Opening panel 8 and confirming happen in the same tap.
                            int slotIdx = (touchX - 141) / 60;
                            GameState.setMode(8);
                            // Slots pair up into rows of two. touchX 460 gives slot 319 / 60 = 5,
                            // so cursorItem is 1 and cursorRow is 2.
                            GameState.cursorItem = slotIdx % 2;
                            GameState.cursorRow = slotIdx / 2;
                            MainGameCanvas.heldKeys |= 0x10020;
                        } else if (isTouchInRect(touchX, touchY, 130, 10, 190, 160)) {
                            // 0x2040 is the right pad's mask (8256).
                            MainGameCanvas.heldKeys |= 0x2040;
                        }
                        break;

                    case 2:
                        // In select mode, two 70 px buttons set subCursor and confirm in the same
                        // tap. touchX 330 gives 80 / 70 = 1.
                        if (GameState.isSelectMode) {
                            if (isTouchInRect(touchX, touchY, 250, 180, 140, 30)) {
                                GameState.subCursor = (touchX - 250) / 70;
                                MainGameCanvas.heldKeys |= 0x10020;
                            }
                        } else if (!UpgradeScreen.upgraded && !UpgradeScreen.showInfo) {
                            // The confirm position follows cursorRow. Row 0 uses the box at (488,
                            // 63), and other rows use the box at (165, 229).
                            if (GameState.cursorRow == 0) {
                                if (isTouchInRect(touchX, touchY, 488, 63, 78, 49)) {
                                    MainGameCanvas.heldKeys |= 0x10020;
                                }
                            } else if (isTouchInRect(touchX, touchY, 165, 229, 78, 49)) {
                                MainGameCanvas.heldKeys |= 0x10020;
                            }
                            // This runs even when the confirm hit above matched. Tabs are 79 px
                            // from x 149: touchX 400 gives 251 / 79 = 3. The tab sets cursorRow 1
                            // and is copied into both scrollOffset and cursorItem.
                            if (isTouchInRect(touchX, touchY, 149, 152, 474, 62)) {
                                int tab = (touchX - 149) / 79;
                                GameState.cursorRow = 1;
                                GameState.scrollOffset = tab;
                                GameState.cursorItem = tab;
                            }
                        }
                        break;

                    case 3:
                        // While the upgrade prompt shows, the two buttons at y 180 pick subCursor
                        // 0 or 1 and send 0x10020 together.
                        if (PetMenu.upgradeActive) {
                            if (isTouchInRect(touchX, touchY, 250, 180, 60, 30)) {
                                GameState.subCursor = 0;
                                MainGameCanvas.heldKeys |= 0x10020;
                            } else if (isTouchInRect(touchX, touchY, 330, 180, 60, 30)) {
                                GameState.subCursor = 1;
                                MainGameCanvas.heldKeys |= 0x10020;
                            }
                        } else {
                            // cursorRow values other than 0, 1 and 2 leave this panel unresponsive
                            // to taps.
                            switch (GameState.cursorRow) {
                                case 0:
                                case 1: {
                                    if (isTouchInRect(touchX, touchY, 274, 102, 350, 57)) {
                                        // touchX 430 gives 156 / 70 = 2, so selectedPet becomes 2
                                        // and activeMember 4, provided petCount is above 2.
                                        int petIdx = (touchX - 274) / 70;
                                        if (petIdx < ItemTables.petCount) {
                                            PetMenu.selectedPet = petIdx;
                                            GameState.activeMember = petIdx + 2;
                                        } else {
                                            // A tap past the owned pets shows this fixed message
                                            // and leaves selectedPet and activeMember as they
                                            // were.
                                            HudPainter.showMessage("\u5ba0\u7269\u672a\u5f97\u5230", 16711680);
                                        }
                                    }
                                    // Three tab buttons: a tap on an already selected tab confirms it.
                                    if (isTouchInRect(touchX, touchY, 286, 70, 62, 39)) {
                                        GameState.cursorItem = 0;
                                        GameState.cursorRow = 1;
                                        // The tab buttons sit 80 px apart at x 286, 366 and 446.
                                        // Each one sets cursorRow 1, and a tap on the tab already
                                        // in scrollOffset confirms it.
                                        if (GameState.scrollOffset != 0) {
                                            GameState.scrollOffset = 0;
                                        } else {
                                            MainGameCanvas.heldKeys |= 0x10020;
                                        }
                                    } else if (isTouchInRect(touchX, touchY, 366, 70, 62, 39)) {
                                        GameState.cursorItem = 0;
                                        GameState.cursorRow = 1;
                                        if (GameState.scrollOffset != 1) {
                                            GameState.scrollOffset = 1;
                                        } else {
                                            MainGameCanvas.heldKeys |= 0x10020;
                                        }
                                    } else if (isTouchInRect(touchX, touchY, 446, 70, 62, 39)) {
                                        GameState.cursorItem = 0;
                                        GameState.cursorRow = 1;
                                        if (GameState.scrollOffset != 2) {
                                            GameState.scrollOffset = 2;
                                        } else {
                                            MainGameCanvas.heldKeys |= 0x10020;
                                        }
                                    }
                                    // Lower strip jumps into state 2.
                                    if (isTouchInRect(touchX, touchY, 150, 160, 470, 60)) {
                                        // touchX 400 gives 250 / 78 = 3, which becomes cursorItem
                                        // 3 in row 2.
                                        GameState.cursorItem = (touchX - 150) / 78;
                                        GameState.cursorRow = 2;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (isTouchInRect(touchX, touchY, 150, 160, 470, 60)) {
                                        GameState.cursorItem = (touchX - 150) / 78;
                                        GameState.cursorRow = 2;
                                    }
                                    // The confirm box at (180, 230) is tested only in row 2, after
                                    // any strip move on the same tap.
                                    if (isTouchInRect(touchX, touchY, 180, 230, 82, 53)) {
                                        MainGameCanvas.heldKeys |= 0x10020;
                                    }
                                    break;
                                }
                            }
                        }
                        break;

                    case 4:
                        // Screen mode 4 branches first on menuType, and for menuType 0 then on
                        // which panel flag is set.
                        switch (GameState.menuType) {
                            case 0:
                                // The panel flags are tested in a fixed order: recovery, upgrade,
                                // pet item, sub-menu, equip. If several are set, only the first is
                                // handled.
                                if (GameState.isRecoveryPanelOpen) {
                                    if (isTouchInRect(touchX, touchY, 240, 270, 60, 30)) {
                                        MainGameCanvas.heldKeys |= 0x10020;
                                    } else if (isTouchInRect(touchX, touchY, 340, 270, 60, 30)) {
                                        MainGameCanvas.heldKeys |= 0x40000;
                                    } else if (isTouchInRect(touchX, touchY, 220, 75, 70, 60)) {
                                        // 0x1010 and 0x2040 match the left and right pad masks
                                        // (4112 and 8256), so these boxes act like those pads.
                                        MainGameCanvas.heldKeys |= 0x1010;
                                    } else if (isTouchInRect(touchX, touchY, 350, 75, 70, 60)) {
                                        MainGameCanvas.heldKeys |= 0x2040;
                                    }
                                } else if (GameState.isUpgradeOpen) {
                                    // The panel's rows are numbered through scrollOffset: 0 for
                                    // the two member buttons, 1 for the arrows and 2 for the
                                    // confirm pair. A tap at (260, 100) hits the first box and
                                    // sets scrollOffset 0 and activeMember 0.
                                    if (isTouchInRect(touchX, touchY, 240, 90, 60, 30)) {
                                        GameState.scrollOffset = 0;
                                        GameState.activeMember = 0;
                                    } else if (isTouchInRect(touchX, touchY, 340, 90, 60, 30)) {
                                        GameState.scrollOffset = 0;
                                        GameState.activeMember = 1;
                                    } else if (isTouchInRect(touchX, touchY, 225, 130, 66, 47)) {
                                        GameState.scrollOffset = 1;
                                        MainGameCanvas.heldKeys |= 0x1010;
                                    } else if (isTouchInRect(touchX, touchY, 348, 133, 66, 47)) {
                                        GameState.scrollOffset = 1;
                                        MainGameCanvas.heldKeys |= 0x2040;
                                    } else if (isTouchInRect(touchX, touchY, 239, 240, 60, 30)) {
                                        GameState.scrollOffset = 2;
                                        GameState.subCursor = 0;
                                        MainGameCanvas.heldKeys |= 0x10020;
                                    } else if (isTouchInRect(touchX, touchY, 340, 240, 60, 30)) {
                                        GameState.scrollOffset = 2;
                                        GameState.subCursor = 1;
                                        MainGameCanvas.heldKeys |= 0x10020;
                                    }
                                } else if (GameState.isPetItemPanelOpen) {
                                    // This panel has no member row, so the arrows use scrollOffset
                                    // 0 and the confirm pair uses 1.
                                    if (isTouchInRect(touchX, touchY, 225, 134, 66, 47)) {
                                        GameState.scrollOffset = 0;
                                        MainGameCanvas.heldKeys |= 0x1010;
                                    } else if (isTouchInRect(touchX, touchY, 348, 133, 66, 47)) {
                                        GameState.scrollOffset = 0;
                                        MainGameCanvas.heldKeys |= 0x2040;
                                    } else if (isTouchInRect(touchX, touchY, 239, 240, 60, 30)) {
                                        GameState.scrollOffset = 1;
                                        GameState.subCursor = 0;
                                        MainGameCanvas.heldKeys |= 0x10020;
                                    } else if (isTouchInRect(touchX, touchY, 340, 240, 60, 30)) {
                                        GameState.scrollOffset = 1;
                                        GameState.subCursor = 1;
                                        MainGameCanvas.heldKeys |= 0x10020;
                                    }
                                } else if (PetMenu.subMenuActive) {
                                    // Select mode inside the sub-menu shows a yes/no pair at y
                                    // 180, numbered as scrollOffset 1.
                                    if (GameState.isSelectMode) {
                                        if (isTouchInRect(touchX, touchY, 250, 180, 60, 30)) {
                                            GameState.scrollOffset = 1;
                                            GameState.subCursor = 0;
                                            MainGameCanvas.heldKeys |= 0x10020;
                                        } else if (isTouchInRect(touchX, touchY, 330, 180, 60, 30)) {
                                            GameState.scrollOffset = 1;
                                            GameState.subCursor = 1;
                                            MainGameCanvas.heldKeys |= 0x10020;
                                        }
                                    } else {
                                        if (isTouchInRect(touchX, touchY, 159, 59, 350, 176)) {
                                            // Cells are 70 x 58 px from (159, 59). cursorRow 0 is
                                            // left for the tab row, so grid rows start at 1 and
                                            // shift by listScroll. Touch (300, 130) with listScroll
                                            // 0 gives column 141 / 70 = 2, row 71 / 58 = 1, and
                                            // cursorRow 2.
                                            int slotCol = (touchX - 159) / 70;
                                            int slotRow = (touchY - 59) / 58;
                                            GameState.cursorItem = slotCol;
                                            GameState.cursorRow = slotRow + 1 + GameState.listScroll;
                                        } else if (isTouchInRect(touchX, touchY, 520, 74, 60, 60)) {
                                            MainGameCanvas.heldKeys |= 0x4004;
                                        } else if (isTouchInRect(touchX, touchY, 520, 170, 60, 60)) {
                                            MainGameCanvas.heldKeys |= 0x8100;
                                        }
                                        // The confirm box is tested separately from the grid chain
                                        // above, so it can add 0x10020 after a grid, arrow or miss
                                        // result.
                                        if (isTouchInRect(touchX, touchY, 150, 250, 77, 48)) {
                                            MainGameCanvas.heldKeys |= 0x10020;
                                        }
                                    }
                                } else if (GameState.isEquipMode) {
                                    // Equip mode follows the same layout as the pet-item panel,
                                    // with its buttons placed lower.
                                    if (GameState.isSelectMode) {
                                        if (isTouchInRect(touchX, touchY, 230, 187, 66, 47)) {
                                            GameState.scrollOffset = 0;
                                            MainGameCanvas.heldKeys |= 0x1010;
                                        } else if (isTouchInRect(touchX, touchY, 380, 187, 66, 47)) {
                                            GameState.scrollOffset = 0;
                                            MainGameCanvas.heldKeys |= 0x2040;
                                        } else if (isTouchInRect(touchX, touchY, 250, 260, 60, 30)) {
                                            GameState.scrollOffset = 1;
                                            GameState.subCursor = 0;
                                            MainGameCanvas.heldKeys |= 0x10020;
                                        } else if (isTouchInRect(touchX, touchY, 350, 260, 60, 30)) {
                                            GameState.scrollOffset = 1;
                                            GameState.subCursor = 1;
                                            MainGameCanvas.heldKeys |= 0x10020;
                                        }
                                    } else {
                                        if (isTouchInRect(touchX, touchY, 159, 59, 350, 176)) {
                                            int slotCol = (touchX - 159) / 70;
                                            int slotRow = (touchY - 59) / 58;
                                            GameState.cursorItem = slotCol;
                                            GameState.cursorRow = slotRow + 1 + GameState.listScroll;
                                        } else if (isTouchInRect(touchX, touchY, 520, 74, 60, 60)) {
                                            MainGameCanvas.heldKeys |= 0x4004;
                                        } else if (isTouchInRect(touchX, touchY, 520, 170, 60, 60)) {
                                            MainGameCanvas.heldKeys |= 0x8100;
                                        }
                                        if (isTouchInRect(touchX, touchY, 150, 250, 77, 48)) {
                                            MainGameCanvas.heldKeys |= 0x10020;
                                        }
                                    }
                                } else {
                                    // With no panel flag set, a tab strip on top leads the grid,
                                    // arrow and confirm tests.
                                    if (isTouchInRect(touchX, touchY, 157, 22, 356, 28)) {
                                        // Four 89 px tabs from x 157: touchX 340 gives 183 / 89 =
                                        // 2. Only a change of tab resets cursorRow and sends
                                        // 0x2040; a tap on the current tab does nothing.
                                        int tabIdx = (touchX - 157) / 89;
                                        if (GameState.selectedMenuIndex != tabIdx) {
                                            GameState.cursorRow = 0;
                                            GameState.selectedMenuIndex = tabIdx;
                                            MainGameCanvas.heldKeys |= 0x2040;
                                        }
                                    } else if (isTouchInRect(touchX, touchY, 159, 59, 350, 176)) {
                                        int slotCol = (touchX - 159) / 70;
                                        int slotRow = (touchY - 59) / 58;
                                        GameState.cursorItem = slotCol;
                                        GameState.cursorRow = slotRow + 1 + GameState.listScroll;
                                    } else if (isTouchInRect(touchX, touchY, 520, 74, 60, 60)) {
                                        MainGameCanvas.heldKeys |= 0x4004;
                                    } else if (isTouchInRect(touchX, touchY, 520, 170, 60, 60)) {
                                        MainGameCanvas.heldKeys |= 0x8100;
                                    }
                                    // This confirm box is 78 x 45, slightly different from the 77
                                    // x 48 box used by the panels above.
                                    if (isTouchInRect(touchX, touchY, 150, 250, 78, 45)) {
                                        MainGameCanvas.heldKeys |= 0x10020;
                                    }
                                }
                                break;

                            case 1: {
                                // dialogOpen swaps in a fixed layout. The pair at y 239 sends
                                // 0x10020 and 0x40000, the box at x 227 sends 0x1010, and the box
                                // at x 363 sends 0x2040.
                                if (GameState.dialogOpen) {
                                    if (isTouchInRect(touchX, touchY, 240, 239, 62, 30)) {
                                        MainGameCanvas.heldKeys |= 0x10020;
                                    } else if (isTouchInRect(touchX, touchY, 339, 239, 62, 30)) {
                                        MainGameCanvas.heldKeys |= 0x40000;
                                    } else if (isTouchInRect(touchX, touchY, 363, 129, 60, 60)) {
                                        MainGameCanvas.heldKeys |= 0x2040;
                                    } else if (isTouchInRect(touchX, touchY, 227, 129, 60, 60)) {
                                        MainGameCanvas.heldKeys |= 0x1010;
                                    }
                                    break;
                                }
                                // The tab strip's width and tab size depend on pageIconCursor: 328 px of
                                // 82 px tabs when pageIconCursor is 0, and 382 px of 65 px tabs otherwise.
                                // touchX 300 gives 130 / 82 = 1 or 130 / 65 = 2. Changing tab also
                                // resets cursorItem, cursorRow and listScroll.
                                boolean tabHit = MainGameCanvas.pageIconCursor == 0
                                    ? isTouchInRect(touchX, touchY, 170, 22, 328, 30)
                                    : isTouchInRect(touchX, touchY, 170, 22, 382, 30);
                                if (tabHit) {
                                    int tabWidth = MainGameCanvas.pageIconCursor == 0 ? 82 : 65;
                                    int tabIdx = (touchX - 170) / tabWidth;
                                    GameState.cursorItem = 0;
                                    GameState.cursorRow = 0;
                                    GameState.listScroll = 0;
                                    GameState.selectedMenuIndex = tabIdx;
                                    MainGameCanvas.heldKeys |= 0x2040;
                                } else if (isTouchInRect(touchX, touchY, 152, 62, 365, 175)) {
                                    // The hit area starts at x 152, but columns are counted from x
                                    // 166. Java integer division truncates toward zero, so x 152
                                    // to 165 gives a small negative numerator and still lands in
                                    // column 0. Cells are 73 x 59 px. Touch (320, 130) gives
                                    // column 154 / 73 = 2, row 68 / 59 = 1, and cursorRow 2 when
                                    // listScroll is 0.
                                    int slotCol = (touchX - 166) / 73;
                                    int slotRow = (touchY - 62) / 59;
                                    GameState.cursorItem = slotCol;
                                    GameState.cursorRow = slotRow + 1 + GameState.listScroll;
                                } else if (isTouchInRect(touchX, touchY, 520, 74, 60, 60)) {
                                    MainGameCanvas.heldKeys |= 0x4004;
                                } else if (isTouchInRect(touchX, touchY, 520, 170, 60, 60)) {
                                    MainGameCanvas.heldKeys |= 0x8100;
                                }
                                // Confirm needs cursorRow above 0, which means a grid cell has been
                                // picked. While the tab row is selected, this button is ignored.
                                if (GameState.cursorRow > 0
                                    && isTouchInRect(touchX, touchY, 150, 250, 77, 48)) {
                                    MainGameCanvas.heldKeys |= 0x10020;
                                }
                                break;
                            }

                            case 2:
                                // Mode 2 has no tab strip and no dialog. Otherwise it matches mode
                                // 1: grid, arrows, and confirm gated on cursorRow above 0.
                                if (isTouchInRect(touchX, touchY, 152, 62, 365, 175)) {
                                    int slotCol = (touchX - 166) / 73;
                                    int slotRow = (touchY - 62) / 59;
                                    GameState.cursorItem = slotCol;
                                    GameState.cursorRow = slotRow + 1 + GameState.listScroll;
                                } else if (isTouchInRect(touchX, touchY, 520, 74, 60, 60)) {
                                    MainGameCanvas.heldKeys |= 0x4004;
                                } else if (isTouchInRect(touchX, touchY, 520, 170, 60, 60)) {
                                    MainGameCanvas.heldKeys |= 0x8100;
                                }
                                if (GameState.cursorRow > 0
                                    && isTouchInRect(touchX, touchY, 150, 250, 77, 48)) {
                                    MainGameCanvas.heldKeys |= 0x10020;
                                }
                                break;

                            case 3:
                                // In mode 3, a tap anywhere on the top strip sends 0x10020.
                                if (isTouchInRect(touchX, touchY, 170, 22, 382, 29)) {
                                    MainGameCanvas.heldKeys |= 0x10020;
                                }
                                break;

                            case 4:
                                // Mode 4 matches mode 1 without the tab strip.
                                if (GameState.dialogOpen) {
                                    if (isTouchInRect(touchX, touchY, 240, 239, 62, 30)) {
                                        MainGameCanvas.heldKeys |= 0x10020;
                                    } else if (isTouchInRect(touchX, touchY, 339, 239, 62, 30)) {
                                        MainGameCanvas.heldKeys |= 0x40000;
                                    } else if (isTouchInRect(touchX, touchY, 363, 129, 60, 60)) {
                                        MainGameCanvas.heldKeys |= 0x2040;
                                    } else if (isTouchInRect(touchX, touchY, 227, 129, 60, 60)) {
                                        MainGameCanvas.heldKeys |= 0x1010;
                                    }
                                    break;
                                }
                                if (isTouchInRect(touchX, touchY, 152, 62, 365, 175)) {
                                    int slotCol = (touchX - 166) / 73;
                                    int slotRow = (touchY - 62) / 59;
                                    GameState.cursorItem = slotCol;
                                    GameState.cursorRow = slotRow + 1 + GameState.listScroll;
                                } else if (isTouchInRect(touchX, touchY, 520, 74, 60, 60)) {
                                    MainGameCanvas.heldKeys |= 0x4004;
                                } else if (isTouchInRect(touchX, touchY, 520, 170, 60, 60)) {
                                    MainGameCanvas.heldKeys |= 0x8100;
                                }
                                if (GameState.cursorRow > 0
                                    && isTouchInRect(touchX, touchY, 150, 250, 77, 48)) {
                                    MainGameCanvas.heldKeys |= 0x10020;
                                }
                                break;

                            case 5:
                                // Mode 5 repeats mode 1's handling line for line, including the
                                // tab width that depends on pageIconCursor.
                                if (GameState.dialogOpen) {
                                    if (isTouchInRect(touchX, touchY, 240, 239, 62, 30)) {
                                        MainGameCanvas.heldKeys |= 0x10020;
                                    } else if (isTouchInRect(touchX, touchY, 339, 239, 62, 30)) {
                                        MainGameCanvas.heldKeys |= 0x40000;
                                    } else if (isTouchInRect(touchX, touchY, 363, 129, 60, 60)) {
                                        MainGameCanvas.heldKeys |= 0x2040;
                                    } else if (isTouchInRect(touchX, touchY, 227, 129, 60, 60)) {
                                        MainGameCanvas.heldKeys |= 0x1010;
                                    }
                                    break;
                                }
                                boolean tabHit = MainGameCanvas.pageIconCursor == 0
                                    ? isTouchInRect(touchX, touchY, 170, 22, 328, 30)
                                    : isTouchInRect(touchX, touchY, 170, 22, 382, 30);
                                if (tabHit) {
                                    int tabWidth = MainGameCanvas.pageIconCursor == 0 ? 82 : 65;
                                    int tabIdx = (touchX - 170) / tabWidth;
                                    GameState.cursorItem = 0;
                                    GameState.cursorRow = 0;
                                    GameState.listScroll = 0;
                                    GameState.selectedMenuIndex = tabIdx;
                                    MainGameCanvas.heldKeys |= 0x2040;
                                } else if (isTouchInRect(touchX, touchY, 152, 62, 365, 175)) {
                                    int slotCol = (touchX - 166) / 73;
                                    int slotRow = (touchY - 62) / 59;
                                    GameState.cursorItem = slotCol;
                                    GameState.cursorRow = slotRow + 1 + GameState.listScroll;
                                } else if (isTouchInRect(touchX, touchY, 520, 74, 60, 60)) {
                                    MainGameCanvas.heldKeys |= 0x4004;
                                } else if (isTouchInRect(touchX, touchY, 520, 170, 60, 60)) {
                                    MainGameCanvas.heldKeys |= 0x8100;
                                }
                                if (GameState.cursorRow > 0
                                    && isTouchInRect(touchX, touchY, 150, 250, 77, 48)) {
                                    MainGameCanvas.heldKeys |= 0x10020;
                                }
                                break;
                        }
                        break;

                    case 5:
                        if (isTouchInRect(touchX, touchY, 263, 40, 204, 267)) {
                            // Rows are 55 px from y 40, offset by scrollOffset: touchY 150 with
                            // scrollOffset 3 gives 110 / 55 + 3 = 5. A second tap on the selected row
                            // confirms only while cursorRow is below GameState.taskCount.
                            int row = (touchY - 40) / 55;
                            if (GameState.cursorRow != row + GameState.scrollOffset) {
                                GameState.cursorRow = row + GameState.scrollOffset;
                            } else if (GameState.cursorRow < GameState.taskCount) {
                                MainGameCanvas.heldKeys |= 0x10020;
                            }
                        } else if (isTouchInRect(touchX, touchY, 525, 60, 60, 60)) {
                            // The up and down buttons here send the pad masks 0x4004 and 0x8100.
                            MainGameCanvas.heldKeys |= 0x4004;
                        } else if (isTouchInRect(touchX, touchY, 525, 230, 60, 60)) {
                            MainGameCanvas.heldKeys |= 0x8100;
                        }
                        break;

                    case 6:
                        // The confirm button is tested first, whatever cursorRow is.
                        if (isTouchInRect(touchX, touchY, 508, 149, 75, 48)) {
                            MainGameCanvas.heldKeys |= 0x10020;
                        }
                        // This block runs after the confirm test above, so one tap can add 0x10020
                        // twice, which leaves the same bits set.
                        if (GameState.cursorRow == 0) {
                            if (isTouchInRect(touchX, touchY, 263, 40, 204, 267)) {
                                // touchY 100 gives 60 / 55 = 1. A first tap puts cursorItem on 1,
                                // and a second tap sends 0x10020.
                                int row = (touchY - 40) / 55;
                                if (GameState.cursorItem != row) {
                                    GameState.cursorItem = row;
                                } else {
                                    MainGameCanvas.heldKeys |= 0x10020;
                                }
                            } else if (isTouchInRect(touchX, touchY, 525, 60, 60, 60)) {
                                // In this list, the side buttons send 0x1010 and 0x2040, unlike
                                // the 0x4004 and 0x8100 that mode 5 sends for the same positions.
                                MainGameCanvas.heldKeys |= 0x1010;
                            } else if (isTouchInRect(touchX, touchY, 525, 230, 60, 60)) {
                                MainGameCanvas.heldKeys |= 0x2040;
                            }
                        } else if (GameState.cursorRow == 1) {
                            // Hit areas depend on the selected slot's type.
                            switch (GameState.systemMenuIds[GameState.cursorItem]) {
                                case 67:
                                case 75:
                                    if (isTouchInRect(touchX, touchY, 263, 110, 204, 140)) {
                                        // The area is split into two 102 px halves. touchX 380
                                        // gives 117 / 102 = 1.
                                        int pick = (touchX - 263) / 102;
                                        if (MainGameCanvas.slotIndex != pick) {
                                            MainGameCanvas.slotIndex = pick;
                                        } else {
                                            MainGameCanvas.heldKeys |= 0x10020;
                                        }
                                    }
                                    break;
                                case 68:
                                    // The centre box confirms, and the side boxes send the right
                                    // and left pad bits.
                                    if (isTouchInRect(touchX, touchY, 286, 154, 130, 60)) {
                                        MainGameCanvas.heldKeys |= 0x10020;
                                    } else if (isTouchInRect(touchX, touchY, 406, 102, 55, 44)) {
                                        MainGameCanvas.heldKeys |= 0x2040;
                                    } else if (isTouchInRect(touchX, touchY, 265, 102, 55, 44)) {
                                        MainGameCanvas.heldKeys |= 0x1010;
                                    }
                                    break;
                                case 69:
                                    // A tap anywhere in the area confirms, and the side arrows
                                    // send the pad masks.
                                    if (isTouchInRect(touchX, touchY, 263, 110, 204, 140)) {
                                        MainGameCanvas.heldKeys |= 0x10020;
                                    } else if (isTouchInRect(touchX, touchY, 525, 60, 60, 60)) {
                                        MainGameCanvas.heldKeys |= 0x4004;
                                    } else if (isTouchInRect(touchX, touchY, 525, 230, 60, 60)) {
                                        MainGameCanvas.heldKeys |= 0x8100;
                                    }
                                    break;
                                case 70:
                                    // This is a two-button pair that sends 0x10020 or 0x40000.
                                    if (isTouchInRect(touchX, touchY, 277, 181, 77, 46)) {
                                        MainGameCanvas.heldKeys |= 0x10020;
                                    } else if (isTouchInRect(touchX, touchY, 379, 181, 77, 46)) {
                                        MainGameCanvas.heldKeys |= 0x40000;
                                    }
                                    break;
                            }
                        }
                        break;

                    case 7:
                        // No clickable regions on this screen.
                        return;

                    case 8:
                        if (isTouchInRect(touchX, touchY, 140, 170, 360, 60)) {
                            // These are the same slot maths as mode 1, without opening a new mode
                            // first.
                            int tab = (touchX - 141) / 60;
                            GameState.cursorItem = tab % 2;
                            GameState.cursorRow  = tab / 2;
                            MainGameCanvas.heldKeys |= 0x10020;
                        } else if (isTouchInRect(touchX, touchY, 152, 240, 230, 100)) {
                            // openMode runs before the cursor writes below, so the tapped cell's
                            // values are written after it.
                            InventoryScreen.openMode(9);
                            // Cells are 60 x 50 px from (153, 241): touch (280, 300) gives column
                            // 127 / 60 = 2 and row 59 / 50 = 1. The column goes to cursorItem, and
                            // the row goes to both rowBase and cursorRow.
                            int gridCol = (touchX - 153) / 60;
                            int gridRow = (touchY - 241) / 50;
                            InventoryScreen.rowBase = gridRow;
                            GameState.cursorItem = gridCol;
                            GameState.cursorRow  = gridRow;
                        }
                        break;

                    case 9:
                        // Mode 9 takes grid taps like mode 8 without reopening. It adds a confirm
                        // button and the two pad-mask arrows.
                        if (isTouchInRect(touchX, touchY, 152, 240, 230, 100)) {
                            int gridCol = (touchX - 153) / 60;
                            int gridRow = (touchY - 241) / 50;
                            InventoryScreen.rowBase = gridRow;
                            GameState.cursorItem = gridCol;
                            GameState.cursorRow  = gridRow;
                        } else if (isTouchInRect(touchX, touchY, 520, 170, 100, 60)) {
                            MainGameCanvas.heldKeys |= 0x10020;
                        } else if (isTouchInRect(touchX, touchY, 510, 230, 55, 55)) {
                            MainGameCanvas.heldKeys |= 0x4004;
                        } else if (isTouchInRect(touchX, touchY, 510, 290, 55, 55)) {
                            MainGameCanvas.heldKeys |= 0x8100;
                        }
                        break;

                    case 10:
                        // Mode 10 takes no taps.
                        return;
                }
                break;
        }
    }

    /**
     * Clears the point and zeroes heldKeys completely, whatever set the bits.
     */
    public static void reset() {
        clearTouch();
        MainGameCanvas.heldKeys = 0;
    }

    // Clears the current touch point.
    public static void onTouchReleased() {
        // heldKeys is left untouched here. Bits a tap ORed in stay set until reset runs or other
        // code clears them.
        clearTouch();
    }

    // ------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------

    private static void drawState(Graphics g) {
        // Picks the sprite layer for each screen, following the tables handleTouch tests there:
        // layer 2 with mainMenuRegions, layer 0 with bottomCornerRegions, layer 3 with petRegions and
        // layer 1 with sideBarButtonRegions.
        switch (MainGameCanvas.currentScreen) {
            case -3:
                // Layer 8 draws the same four pads and round button as layer 4.
                drawLayer(g, (byte) 8);
                return;

            case -2:
                // Outside purchaseMode this screen draws no layer, even though the bottom-corner
                // table still responds to taps.
                if (MainGameCanvas.purchaseMode) {
                    drawLayer(g, (byte) 2);
                }
                return;

            case 3:
                if (!MainGameCanvas.musicPrompt) {
                    drawLayer(g, (byte) 2);
                } else {
                    drawLayer(g, (byte) 0);
                }
                return;

            case 4:
                // While the prompt shows, no buttons are painted.
                if (MainGameCanvas.musicPrompt) {
                    return;
                }
                drawLayer(g, (byte) 4);
                return;

            // Screen 11 is listed here, but draw returns before calling drawState for it.
            case 5:
            case 11:
            case 13:
            case 15:
            case 16:
                drawLayer(g, (byte) 2);
                return;

            case 8:
                switch (BattleCanvas.battleState) {
                    // Battle states -1 and 12 paint the pet icons, but handleTouch takes no taps
                    // in them.
                    case -1:
                        drawLayer(g, (byte) 3);
                        return;
                    case 0:
                        // This uses the same pendingAction test as handleTouch, so the drawn layer
                        // and the tapped table agree.
                        if (BattleCanvas.pendingAction != -100) {
                            drawLayer(g, (byte) 6);
                        } else {
                            drawLayer(g, (byte) 3);
                        }
                        return;
                    case 2:
                        drawLayer(g, (byte) 6);
                        return;
                    case 3:
                    case 14:
                        drawLayer(g, (byte) 7);
                        return;
                    case 12:
                        drawLayer(g, (byte) 3);
                        return;
                }
                return;

            case 10:
                // The Bonus.isBusy() gate matches handleTouch, so nothing is drawn while taps are
                // ignored.
                if (!Bonus.isBusy()) {
                    if (MainGameCanvas.pageMenuOpen) {
                        drawLayer(g, (byte) 2);
                    } else {
                        drawLayer(g, (byte) 1);
                    }
                }
                break;

            case 12:
                drawLayer(g, (byte) 2);
                return;

            default:
                break;
        }
    }

    /**
     * This is the entry point for painting the overlay. It draws nothing for screens that
     * drawState has no case for, as its default shows.
     */
    public static void draw(Graphics g) {
        // While popupOpen is set, handleTouch also skips the side-bar tables on several screens,
        // so hidden buttons are not tapped either.
        if (MainGameCanvas.popupOpen || MainGameCanvas.currentScreen == 11) {
            return;  // no on-screen buttons while a dialog is open or on screen 11
        }
        drawState(g);
    }

    /**
     * Draws one fixed set of button sprites. Unknown layer ids draw nothing apart from the clip
     * reset.
     */
    private static void drawLayer(Graphics g, byte layerId) {
        // The clip is reset to the full 640 x 360 screen so that earlier painting cannot hide
        // these sprites.
        g.setClip(0, 0, 640, 360);
        switch (layerId) {
            // The destinations (5, 323) and (537, 323) sit inside the bottomCornerRegions
            // rectangles at y 322.
            case 0:
                // Two corner buttons along the bottom.
                HudPainter.drawSpriteAt(g, uiButtonsSheet, 4, 77, 98, 32, 0, 5, 323);
                HudPainter.drawSpriteAt(g, uiButtonsSheet, 107, 77, 98, 32, 0, 537, 323);
                return;

            case 1:
                // The pressed frame shows while isKeyHeld(4112) is set, the same mask a tap on
                // that pad ORs in. The left pad uses frames 0 and 2, and the right pad uses frames
                // 1 and 3.
                if (MainGameCanvas.isKeyHeld(4112)) {
                    HudPainter.drawSpriteAt(g, uiBg45x75, uiBg45x75.getWidth() / 2, 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 25, 226);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg45x75, 0, 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 25, 226);
                }
                if (MainGameCanvas.isKeyHeld(8256)) {
                    HudPainter.drawSpriteAt(g, uiBg45x75, (uiBg45x75.getWidth() / 4 * 3), 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 122, 226);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg45x75, (uiBg45x75.getWidth() / 4), 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 122, 226);
                }
                // The upper pad uses frames 0 and 2 of the 75 x 45 sheet, and the lower pad uses
                // frames 1 and 3. They are drawn at (47, 204) and (47, 300), near their tap
                // rectangles.
                if (MainGameCanvas.isKeyHeld(16388)) {
                    HudPainter.drawSpriteAt(g, uiBg75x45, (uiBg75x45.getWidth() / 2), 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 204);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg75x45, 0, 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 204);
                }
                if (MainGameCanvas.isKeyHeld(33024)) {
                    HudPainter.drawSpriteAt(g, uiBg75x45, (uiBg75x45.getWidth() / 4 * 3), 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 300);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg75x45, (uiBg75x45.getWidth() / 4), 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 300);
                }
                // The top-right button is drawn only when smsAllowed is set.
                HudPainter.drawSpriteAt(g, uiButtonsSheet, 108, 4, 98, 32, 0, 5, 5);
                if (MainGameCanvas.smsAllowed) {
                    HudPainter.drawSpriteAt(g, uiButtonsSheet, 107, 41, 98, 32, 0, 537, 5);
                }
                // The round button's mask 65568 is the 0x10020 value that many handleTouch
                // branches write. That write lights this button as well.
                if (MainGameCanvas.isKeyHeld(65568)) {
                    HudPainter.drawSpriteAt(g, uiIconsOn, 74, 80, 77, 77, 0, 544, 262);
                } else {
                    HudPainter.drawSpriteAt(g, uiIconsOff, 74, 80, 77, 77, 0, 544, 262);
                }
                // The three 50 x 50 buttons are drawn at exactly the positions of their
                // sideBarButtonRegions entries: (564, 193), (479, 266) and (503, 208).
                if (MainGameCanvas.isKeyHeld(1)) {
                    HudPainter.drawSpriteAt(g, uiIconsOn, 96, 11, 50, 50, 0, 564, 193);
                } else {
                    HudPainter.drawSpriteAt(g, uiIconsOff, 96, 11, 50, 50, 0, 564, 193);
                }
                if (MainGameCanvas.isKeyHeld(128)) {
                    HudPainter.drawSpriteAt(g, uiIconsOn, 9, 85, 50, 50, 0, 479, 266);
                } else {
                    HudPainter.drawSpriteAt(g, uiIconsOff, 9, 85, 50, 50, 0, 479, 266);
                }
                if (MainGameCanvas.isKeyHeld(512)) {
                    HudPainter.drawSpriteAt(g, uiIconsOn, 33, 27, 50, 50, 0, 503, 208);
                } else {
                    HudPainter.drawSpriteAt(g, uiIconsOff, 33, 27, 50, 50, 0, 503, 208);
                }
                return;

            // Layer 2 pairs with mainMenuRegions. Both corner buttons come from source column 3,
            // and there are no small round buttons.
            case 2:
                if (MainGameCanvas.isKeyHeld(4112)) {
                    HudPainter.drawSpriteAt(g, uiBg45x75, uiBg45x75.getWidth() / 2, 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 25, 226);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg45x75, 0, 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 25, 226);
                }
                if (MainGameCanvas.isKeyHeld(8256)) {
                    HudPainter.drawSpriteAt(g, uiBg45x75, (uiBg45x75.getWidth() / 4 * 3), 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 122, 226);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg45x75, (uiBg45x75.getWidth() / 4), 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 122, 226);
                }
                if (MainGameCanvas.isKeyHeld(16388)) {
                    HudPainter.drawSpriteAt(g, uiBg75x45, (uiBg75x45.getWidth() / 2), 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 204);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg75x45, 0, 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 204);
                }
                if (MainGameCanvas.isKeyHeld(33024)) {
                    HudPainter.drawSpriteAt(g, uiBg75x45, (uiBg75x45.getWidth() / 4 * 3), 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 300);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg75x45, (uiBg75x45.getWidth() / 4), 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 300);
                }
                HudPainter.drawSpriteAt(g, uiButtonsSheet, 3, 4, 98, 32, 0, 5, 5);
                HudPainter.drawSpriteAt(g, uiButtonsSheet, 3, 41, 98, 32, 0, 537, 5);
                if (MainGameCanvas.isKeyHeld(65568)) {
                    HudPainter.drawSpriteAt(g, uiIconsOn, 74, 80, 77, 77, 0, 544, 262);
                } else {
                    HudPainter.drawSpriteAt(g, uiIconsOff, 74, 80, 77, 77, 0, 544, 262);
                }
                return;

            case 3:
                // Six pet icons.
                HudPainter.drawSpriteAt(g, petIconsSheet, 110, 123, 110, 122, 0, 492, 126);
                HudPainter.drawSpriteAt(g, petIconsSheet, 110, 245, 110, 108, 0, 532, 252);
                HudPainter.drawSpriteAt(g, petIconsSheet, 108, 10, 112, 117, 0, 525, 12);
                HudPainter.drawSpriteAt(g, petIconsSheet, 0, 122, 108, 124, 0, 45, 120);
                HudPainter.drawSpriteAt(g, petIconsSheet, 0, 0, 108, 117, 0, 7, 5);
                HudPainter.drawSpriteAt(g, petIconsSheet, 0, 240, 109, 113, 0, 0, 244);
                return;

            case 4: {
                // These are the pads and round button of shopRegions, with no corner buttons
                // drawn.
                if (MainGameCanvas.isKeyHeld(4112)) {
                    HudPainter.drawSpriteAt(g, uiBg45x75, uiBg45x75.getWidth() / 2, 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 25, 226);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg45x75, 0, 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 25, 226);
                }
                if (MainGameCanvas.isKeyHeld(8256)) {
                    HudPainter.drawSpriteAt(g, uiBg45x75, (uiBg45x75.getWidth() / 4 * 3), 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 122, 226);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg45x75, (uiBg45x75.getWidth() / 4), 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 122, 226);
                }
                if (MainGameCanvas.isKeyHeld(16388)) {
                    HudPainter.drawSpriteAt(g, uiBg75x45, (uiBg75x45.getWidth() / 2), 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 204);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg75x45, 0, 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 204);
                }
                if (MainGameCanvas.isKeyHeld(33024)) {
                    HudPainter.drawSpriteAt(g, uiBg75x45, (uiBg75x45.getWidth() / 4 * 3), 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 300);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg75x45, (uiBg75x45.getWidth() / 4), 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 300);
                }
                if (MainGameCanvas.isKeyHeld(65568)) {
                    HudPainter.drawSpriteAt(g, uiIconsOn, 74, 80, 77, 77, 0, 544, 262);
                } else {
                    HudPainter.drawSpriteAt(g, uiIconsOff, 74, 80, 77, 77, 0, 544, 262);
                }
                return;
            }

            case 6:
            case 7: {
                // Top-bar buttons only.
                HudPainter.drawSpriteAt(g, uiButtonsSheet, 3, 4, 98, 32, 0, 5, 5);
                HudPainter.drawSpriteAt(g, uiButtonsSheet, 3, 41, 98, 32, 0, 537, 5);
                return;
            }

            case 8: {
                // This layer is used for screen -3 and draws the same sprites as layer 4.
                if (MainGameCanvas.isKeyHeld(4112)) {
                    HudPainter.drawSpriteAt(g, uiBg45x75, uiBg45x75.getWidth() / 2, 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 25, 226);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg45x75, 0, 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 25, 226);
                }
                if (MainGameCanvas.isKeyHeld(8256)) {
                    HudPainter.drawSpriteAt(g, uiBg45x75, (uiBg45x75.getWidth() / 4 * 3), 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 122, 226);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg45x75, (uiBg45x75.getWidth() / 4), 0, uiBg45x75.getWidth() / 4, uiBg45x75.getHeight(), 0, 122, 226);
                }
                if (MainGameCanvas.isKeyHeld(16388)) {
                    HudPainter.drawSpriteAt(g, uiBg75x45, (uiBg75x45.getWidth() / 2), 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 204);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg75x45, 0, 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 204);
                }
                if (MainGameCanvas.isKeyHeld(33024)) {
                    HudPainter.drawSpriteAt(g, uiBg75x45, (uiBg75x45.getWidth() / 4 * 3), 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 300);
                } else {
                    HudPainter.drawSpriteAt(g, uiBg75x45, (uiBg75x45.getWidth() / 4), 0, uiBg75x45.getWidth() / 4, uiBg75x45.getHeight(), 0, 47, 300);
                }
                if (MainGameCanvas.isKeyHeld(65568)) {
                    HudPainter.drawSpriteAt(g, uiIconsOn, 74, 80, 77, 77, 0, 544, 262);
                } else {
                    HudPainter.drawSpriteAt(g, uiIconsOff, 74, 80, 77, 77, 0, 544, 262);
                }
                return;
            }
        }
    }
}
