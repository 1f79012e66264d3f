/*
 * Runs the in-game menu screen: it loads the menu images, paints each page, and routes key input
 * for the party, UpgradeScreen, PetMenu, item, task and system pages, plus the item lists opened
 * under other menuType values. enterMenu records the screen to return to, loadImages resets the
 * cursor state and picks the tabs and option lists from menuType, and closeMenu drops most image
 * references and switches back. Each frame, update gives input to the first open overlay in a
 * fixed order, and only when none is open does it dispatch on screenMode; paint draws the page for
 * screenMode and then calls each overlay drawer. All state is static and shared with
 * InventoryScreen, PetMenu, UpgradeScreen, ItemTables and MainGameCanvas, so the order of calls
 * matters. Item ids are packed as category * 100 + index into ItemTables.itemTable.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static and the class is never instantiated, so cursor, list and panel state
 * carries over between visits until loadImages or setMode resets it.
 */
public final class GameState {

    /**
     * Spendable money, shown beside the stones count in drawHeader. trySpend and the paid chance
     * steps in the select panel take from it, and backing out of that panel refunds extraCost into
     * it.
     */
    public static int money = 0;

    /**
     * Per-member bonus arrays with seven entries each. applyRecovery adds to attack and defense
     * using the index it is given, while applyPetItem and applyUpgradeItem add to the other four
     * through ItemTables.partyMembers. Nothing in this file resets them.
     */
    public static short[] attackBonus = new short[7];
    public static short[] defenseBonus = new short[7];
    public static short[] speedBonus = new short[7];
    public static short[] luckBonus = new short[7];
    public static short[] hpBonus = new short[7];
    public static short[] mpBonus = new short[7];

    /**
     * Menu images. loadImages fills them and closeMenu sets most of them back to null. coinIcon,
     * lifeBarImage and petHeadIcon keep their references after closeMenu, and the scene,
     * background and portrait fields are not loaded by loadImages at all.
     */
    public static Image coinIcon = null;
    public static Image lifeBarImage = null;
    public static Image swordIcon1 = null;
    public static Image swordIcon2 = null;
    public static Image senceImage = null;
    public static Image topBarImage = null;
    public static Image equipPanelImage = null;
    public static Image deployButtonImage = null;
    public static Image headIcon = null;
    public static Image petHeadIcon = null;
    public static Image emptyImage = null;
    public static Image slotFrameImage = null;
    public static Image menuListImage = null;
    public static Image taskMenuImage1 = null;
    public static Image taskMenuImage2 = null;
    public static Image sideBarImage = null;
    public static Image tileSheet = null;
    public static Image equipBgImage = null;
    public static Image equipBagBgImage = null;
    public static Image petBagBgImage = null;
    public static Image eButtonImage = null;
    public static Image exitButtonImage = null;
    public static Image buttonImage = null;
    public static Image buttonImage1 = null;
    public static Image panelImageA = null;
    public static Image panelImageB = null;
    public static Image panelImageD = null;
    public static Image panelImageC = null;
    public static Image soundIcon = null;
    public static Image bgFrame = null;
    public static Image bgInner = null;
    public static Image bgCorner = null;
    public static Image bagBackground = null;
    public static Image menuTextImage = null;
    public static Image menuFrameImage = null;
    public static Image portraitImage = null;
    /**
     * Set while the info panel opened by action 28 is shown. While it is true, update only checks
     * the close keys, and paint adds drawSelectedPanel on top.
     */
    public static boolean isPanelOpen = false;

    /**
     * Number of icon columns in itemSheet. An icon number n is cut from x = n % 7 * 38 and y = n /
     * 7 * 38, so icon 9 comes from (76, 38).
     */
    public static byte iconColumns = 7;

    /**
     * Page currently shown and driven: 0 is the tab list, 1, 8, 9 and 10 are the party panel, 2 is
     * the UpgradeScreen page, 3 is the PetMenu page, 4 is the item grid, 5 is tasks and 6 is the
     * system menu. paint and update both switch on it. setMode assigns it together with that
     * page's cursor defaults.
     */
    public static byte screenMode;

    /**
     * Number of tasks, refreshed by loadImages from MainGameCanvas.countKnownTasks. It decides
     * which task rows show a name and which show the filler label.
     */
    public static int taskCount;

    /**
     * Rows visible in the task list. visibleRows >> 1, which is 2, is the count at or below which
     * the list is drawn from the first task without scrolling.
     */
    private static int visibleRows = 5;

    /**
     * Added to 32 in drawEquipSlots to give the 80-pixel step between slot icons, which matches
     * the 80-pixel step of the slot frames drawn behind them.
     */
    public static int cellWidth = 48;

    /**
     * Screen id captured by enterMenu; closeMenu switches back to it unless a Bonus panel is open.
     */
    public static int returnMode = -1;

    /**
     * Menu flavour passed to enterMenu, 0 to 5. It picks the tab set and option lists in
     * loadImages, the list setMode loads, what the back key does in updateItemScreen, and which
     * label drawItemGrid writes under the grid.
     */
    public static int menuType = -1;

    /**
     * Icon sheets cut into 38-pixel cells. itemSheet is indexed by the item's icon field split
     * over iconColumns; skillSheet is used for list ids of 600 and above, by a template column.
     */
    public static Image itemSheet;
    public static Image skillSheet;

    /**
     * Party index the current page works on. Some code uses it directly and some through
     * ItemTables.partyMembers. Pet pages start it at 2, and the upgrade panel limits it to 0 or 1.
     */
    public static int activeMember = 0;

    /**
     * Cursor column, or -1 for no selection. In the item grid it runs 0..4 and combines with
     * cursorRow; in the system menu it is the row index; while choosing a slot for a bag item it
     * is the equipment slot 0..5.
     */
    public static int cursorItem = -1;

    /**
     * Cursor row. In the grid, 0 is the option tab bar and rows from 1 map to list entries five
     * per row, so row 3 column 2 is entry (3 - 1) * 5 + 2 = 12. In the system menu, 0 means
     * browsing and 1 means inside the chosen entry.
     */
    public static int cursorRow;

    /**
     * Highlighted yes/no button, 0 or 1. The value 2 marks the multi-use case in the recovery
     * panel and the state after a pet upgrade prompt.
     */
    public static int subCursor;

    /**
     * Counter whose meaning depends on the page. On the task page it is the first task row. In the
     * equip select panel it is the step: 0 adjusts the chance and 1 chooses a button. In the
     * upgrade panel it is the step: 0 picks the member, 1 sets the quantity and 2 confirms.
     */
    public static int scrollOffset;

    /**
     * Cursor saved when a page hands over to an equip or bag picker, and put back by the return
     * helpers. In the equip picker, savedColumn also names the equipment slot being filled.
     */
    public static int savedColumn = 0;
    public static int savedRow = 0;

    /**
     * subCursor saved together with savedColumn and savedRow, restored when returning to the
     * upgrade or pet page.
     */
    public static int savedSub = 0;

    /**
     * Index into menuItems of the highlighted left-hand tab. paint in screenMode 0 and
     * updateMainMenu both read menuItems[menuTab].
     */
    public static int menuTab = 0;

    /**
     * Index into optionIds and optionCategories of the chosen option tab above the grid. At -1,
     * drawItemGrid draws no icons.
     */
    public static int selectedMenuIndex = -1;

    /**
     * Label ids of the left-hand tabs for this menuType. Their order is tied to page numbers,
     * because updateMainMenu opens mode menuTab + 1.
     */
    public static int[] menuItems;

    /**
     * Length of menuItems. drawMenuTabs draws the tabs only when it is above 4; of the sets
     * assigned in loadImages, only the six-entry set of menuType 0 passes.
     */
    private static int menuCount;

    /**
     * Label ids of the option tabs. The byte at the same index in optionCategories is the item
     * category that loadList filters on. openActionMenu replaces both arrays together.
     */
    public static int[] optionIds = new int[0];

    public static byte[] optionCategories = new byte[0];

    /**
     * Taken from the initial empty array, so it is 0 until openActionMenu runs; afterwards it is
     * kept equal to optionIds.length.
     */
    public static int optionCount = optionIds.length;

    /**
     * Horizontal step between option tabs, 450 / (optionCount + 1), set in openActionMenu.
     */
    private static int optionSpacing = 0;


    /**
     * Frame counter cycling through 0..15 in update. It stays still while a HUD message is
     * visible, because update returns before reaching it.
     */
    public static byte animTick = 0;

    /**
     * Maps a stat code (the index into this array) to a label id. Equipment field 6, pet item
     * field 3 and upgrade item field 4 are all used as that code.
     */
    public static int[] statLabelIds = {12, 13, 9, 10, 11, 17, 14, 15, 16, 19, 18, 20};

    /**
     * Rows of the current item list, up to 100. Field 0 is the packed id (or 600 plus a field for
     * inventory items) and field 1 is the count. Rows built from tables carry a copy of the source
     * row starting at field 2, while rows copied from bag slots keep the slot's own layout.
     */
    public static short[][] listEntries = new short[100][];

    /**
     * Number of valid rows in listEntries. Each list builder resets it to 0, so stale rows beyond
     * it are ignored.
     */
    public static int listCount = 0;

    /**
     * Label ids for stats 5 onward in drawStatsPanel; entry k labels stat 5 + k.
     */
    public static final int[] statIconIds = {17, 14, 15, 16, 19};

    /**
     * First grid row shown in the 5 x 3 item grid, counted in rows. drawItemGrid starts at entry
     * listScroll * 5.
     */
    public static int listScroll = 0;

    /**
     * Label ids of the five system menu rows. The same ids select the sub-panel in drawSystemMenu
     * and in updateSystemMenu.
     */
    public static final int[] systemMenuIds = {67, 68, 69, 70, 75};

    /**
     * True while the save result box is shown, so a second confirm does not save again until the
     * box is closed.
     */
    private static boolean confirmOpen = false;

    /**
     * Set by saveToSlot once a write has been attempted; the next key press then closes the result
     * box. initSlotMessage clears it.
     */
    private static boolean pendingChoice = false;

    /**
     * Label id of the text in the save result box, set by saveToSlot or initSlotMessage.
     */
    private static int messageId;

    /**
     * Scroll window for the help text: scrollPos is the first line shown, scrollMax bounds it, and
     * visibleItems is the number of lines drawn. setupScrollList sets all three.
     */
    private static short scrollPos = 0;

    private static short scrollMax = 0;

    private static short visibleItems = 0;

    /**
     * True while the quantity dialog is open. It comes third in update's priority order, after the
     * info panel and the action menu.
     */
    public static boolean dialogOpen = false;

    /**
     * Dialog kind, 0, 1 or 2. It indexes dialogTitleIds and selects the confirm action in
     * updateDialog. Kind 0 also hides the price box and reopens the action menu on cancel.
     */
    private static byte dialogType = -1;

    /**
     * Upper bound of quantity in the dialog and in the upgrade panel. Stepping past it wraps to 1,
     * and stepping below 1 wraps to it.
     */
    private static int maxCount = 99;

    /**
     * Count chosen in the dialog, the upgrade panel or the recovery panel; each of them starts it
     * at 1 or at the value passed in.
     */
    public static int quantity = 1;

    /**
     * Price per unit in the quantity dialog. The price box shows unitValue * quantity, and buying
     * or selling moves that many stones.
     */
    private static int unitValue = 1;

    /**
     * Item handed to the dialog's buy or sell step.
     */
    private static int targetIndex = 1;

    /**
     * Where a purchase from the dialog goes: above 300 the quantity is added to money, 0..300 goes
     * through InventoryScreen, and below 0 goes to the bag. updateDialog sets it back to -1 after
     * each confirm.
     */
    private static int targetMode = -1;

    /**
     * Title label ids for dialog kinds 0, 1 and 2.
     */
    private static int[] dialogTitleIds = new int[]{54, 100, 101};

    /**
     * Full money price of the next pet grade, set by setPanelLayout type 8 and divided by
     * spiritDivisor when paid.
     */
    public static int upgradeCost = 0;

    /**
     * Percent chance for an equip attempt in the equip select panel, tested as Rng.nextInt(0, 100)
     * <= successChance. It is seeded from item field 4 and changes by 5 for each paid step.
     */
    public static int successChance = 0;

    /**
     * Money already taken for chance steps in the current select panel, kept so that cancelling
     * can give it back.
     */
    public static int extraCost = 0;

    /**
     * Overlay flags. update checks them in a fixed order and gives the frame to the first one that
     * is set, so a lower overlay waits until the ones above it close.
     */
    public static boolean isActionMenuOpen = false;

    public static boolean isRecoveryPanelOpen = false;

    public static boolean isPetItemPanelOpen = false;

    public static boolean isUpgradeOpen = false;

    /**
     * True while picking a bag item for equipment slot savedColumn. It also switches
     * drawSelectPanel and updateSelectPanel to their equip layout.
     */
    public static boolean isEquipMode = false;

    /**
     * True while picking the equipment slot, held in cursorItem, for the bag item targetId.
     */
    public static boolean isBagMode = false;

    /**
     * Checked in update before isEquipMode and isBagMode, so the select panel opened from either
     * picker takes input first, and the picker resumes once it closes.
     */
    public static boolean isSelectMode = false;

    /**
     * Rows drawn by drawSelectPanel. Each row except the last is a list of label ids; the last row
     * holds one number, a cost or an amount. Built by setPanelLayout, and null after type 1.
     */
    private static short[][] panelLayout;

    /**
     * Action label ids offered for targetId, their count, and the highlighted one; set by
     * openActionList.
     */
    private static int[] actionList;

    private static int actionCount;

    private static int actionIndex;

    /**
     * Item the current action works on, usually a packed id. openEquipSlotSelect and
     * updateBagSelect pass it to setupCompare as an index into category 0.
     */
    public static int targetId = 0;

    /**
     * Two compare rows of {stat code, direction, amount}: row 0 is the incoming item and row 1 the
     * item being replaced. setupCompare writes direction 0 for a rise, 1 for a fall and 2 for no
     * change, and drawCompareRow picks an icon from it. A row is null when it is absent.
     */
    public static short[][] compareSlots = new short[2][3];

    /**
     * currentScreen is captured before switchScreen so that closeMenu can go back to it.
     * loadImages runs before the switch so the first paint on screen 11 finds its images and
     * lists.
     */
    public static void enterMenu(int mode) {
        returnMode = MainGameCanvas.currentScreen;
        menuType = mode;
        loadImages();
        MainGameCanvas.switchScreen(11);
    }

    /**
     * Resets the cursor, tab and overlay state, loads the menu images, then picks tabs and option
     * lists for menuType. menuType must already be set, because the head image load and the final
     * switch both read it.
     */
    public static void loadImages() {
        listCount = 0;
        animTick = 0;
        isActionMenuOpen = false;
        dialogOpen = false;
        HudPainter.messageVisible = false;
        menuTab = 0;
        selectedMenuIndex = -1;
        listScroll = 0;
        taskCount = MainGameCanvas.countKnownTasks();
        screenMode = 1;
        cursorItem = -1;
        cursorRow = 0;
        subCursor = 0;
        activeMember = 0;
        itemSheet = ResourceTable.loadImage("");
        coinIcon = ResourceTable.loadImage("/u/ui_money");
        lifeBarImage = ResourceTable.loadImage("/u/ui_lifebar");
        skillSheet = ResourceTable.loadImage("/u/ui_equip");
        swordIcon1 = ResourceTable.loadImage("/u/ui_sword1");
        swordIcon2 = ResourceTable.loadImage("/u/ui_sword2");
        topBarImage = ResourceTable.loadImage("");
        ResourceTable.loadImage("");
        ResourceTable.loadImage("");
        equipPanelImage = ResourceTable.loadImage("");
        deployButtonImage = ResourceTable.loadImage("/u/ui_chuzhan");
        if (menuType == 0) {
            ResourceTable.loadImage("/h/head_small");
        }
        headIcon = ResourceTable.loadImage("");
        petHeadIcon = ResourceTable.loadImage("/u/ui_pet_HeadSmall");
        emptyImage = ResourceTable.loadImage("");
        slotFrameImage = ResourceTable.loadImage("");
        menuListImage = ResourceTable.loadImage("/u/ui_menulist");
        ResourceTable.loadImage("/u/ui_menubag");
        taskMenuImage1 = ResourceTable.loadImage("/u/task_menu1");
        taskMenuImage2 = ResourceTable.loadImage("/u/task_menu2");
        sideBarImage = ResourceTable.loadImage("");
        tileSheet = ResourceTable.loadImage("");
        tileSheet = ResourceTable.loadImage("");
        equipBgImage = ResourceTable.loadImage("/u/bg_equip");
        equipBagBgImage = ResourceTable.loadImage("/u/bg_equipbag");
        petBagBgImage = ResourceTable.loadImage("/u/bg_petbag");
        eButtonImage = ResourceTable.loadImage("/u/e_button");
        exitButtonImage = ResourceTable.loadImage("/u/exit");
        buttonImage = ResourceTable.loadImage("/u/button");
        buttonImage1 = ResourceTable.loadImage("/u/button1");
        panelImageA = ResourceTable.loadImage("");
        panelImageB = ResourceTable.loadImage("");
        panelImageD = ResourceTable.loadImage("");
        panelImageC = ResourceTable.loadImage("");
        soundIcon = ResourceTable.loadImage("/u/sound");
        // For menuType 0 and 3, screenMode stays at the 1 set above. The other flavours go
        // straight to the grid through setMode(4), which falls into setMode's default branch and
        // loads the first list.
        switch (menuType) {
            case 0: {
                menuItems = new int[]{0, 27, 46, 47, 65, 66};
                menuCount = menuItems.length;
                // Resets InventoryScreen's own scroll state for the party page.
                InventoryScreen.scrollLimit = 8;
                InventoryScreen.scrollOffset = 0;
                return;
            }
            case 1: {
                menuItems = new int[]{47};
                menuCount = menuItems.length;
                // Page icons 100 and 101 give the same four label ids in different orders, with
                // the categories reordered to match. Any other icon leaves the option arrays as
                // they were from the previous call.
                if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 100) {
                    openActionMenu(new int[]{51, 52, 50, 49}, new byte[]{3, 0, 1, 2});
                }else if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 101) {
                    openActionMenu(new int[]{49, 50, 51, 52}, new byte[]{2, 1, 3, 0});
                }
                setMode(4);
                return;
            }
            case 2:
            case 4: {
                menuItems = new int[]{47};
                menuCount = menuItems.length;
                // openDefaultMenu picks the options from the battle command. The screenMode
                // assignment after setMode(4) repeats the value setMode already set.
                openDefaultMenu();
                setMode(4);
                screenMode = 4;
                break;
            }
            case 3: {
                initSlotMessage();
                return;
            }
            case 5: {
                menuItems = new int[]{47};
                menuCount = menuItems.length;
                if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 100) {
                    // On page icon 100, menuType 5 offers a single option, with
                    // ItemTables.equipShopType as its category.
                    openActionMenu(new int[]{48}, new byte[]{ItemTables.equipShopType});
                }else if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 101) {
                    openActionMenu(new int[]{49, 50, 51, 52}, new byte[]{2, 1, 3, 0});
                }
                setMode(4);
                return;
            }
        }
    }

    /**
     * Battle commands 3/8 and 5/10 both get a single option, label 51 with category 3. Other
     * commands leave optionIds unchanged.
     */
    private static void openDefaultMenu() {
        switch(BattleCanvas.lastCommand) {
            case 3:
            case 8: {
                openActionMenu(new int[]{51}, new byte[]{3});
                break;
            }
            case 5:
            case 10: {
                openActionMenu(new int[]{51}, new byte[]{3});
                break;
            }
        }
    }

    /**
     * Leaves the menu. It first acts on the battle command, then drops the image references and
     * clears this class's overlay flags plus the PetMenu and UpgradeScreen flags, and finally
     * switches back to returnMode unless a Bonus panel is open.
     */
    public static void closeMenu() {
        MainGameCanvas.showPriceLabel = false;
        // For commands 4/9 and 5/10, a chosen battle item (selectedItem != -1) moves the battle to
        // state 2 or to state 0, with pendingAction 0 or -1. Commands 3/8 and 6/11 do nothing
        // here. Command 15 returns to screen 10 and enters screen 1. Any other command replays the
        // last music track.
        switch(BattleCanvas.lastCommand) {
            case 3:
            case 8: {
                break;
            }
            case 4:
            case 9: {
                if (BattleCanvas.selectedItem != -1) {
                    BattleCanvas.pendingAction = 0;
                    MainGameCanvas.battle.setState(2);
                }
                break;
            }
            case 5:
            case 10: {
                if(BattleCanvas.selectedItem != -1){
                    BattleCanvas.pendingAction = -1;
                    MainGameCanvas.battle.setState(0);
                }
                break;
            }
            case 6:
            case 11: {
                break;
            }
            case 15: {
                MainGameCanvas.currentScreen = 10;
                MainGameCanvas.enterScreen(1, true);
                break;
            }
            default: {
                ResourceTable.replayMusic(ResourceTable.lastMusic);
                break;
            }
        }
        itemSheet = null;
        skillSheet = null;
        topBarImage = null;
        equipPanelImage = null;
        deployButtonImage = null;
        headIcon = null;
        emptyImage = null;
        slotFrameImage = null;
        swordIcon1 = null;
        swordIcon2 = null;
        menuListImage = null;
        taskMenuImage1 = null;
        taskMenuImage2 = null;
        sideBarImage = null;
        tileSheet = null;
        equipBgImage = null;
        equipBagBgImage = null;
        petBagBgImage = null;
        eButtonImage = null;
        exitButtonImage = null;
        buttonImage = null;
        buttonImage1 = null;
        panelImageA = null;
        panelImageB = null;
        panelImageD = null;
        panelImageC = null;
        soundIcon = null;
        menuItems = null;
        // The page icon cursor is reset, so the next visit starts on the first page icon.
        MainGameCanvas.pageIconCursor = 0;
        isPanelOpen = false;
        isActionMenuOpen = false;
        dialogOpen = false;
        isSelectMode = false;
        isEquipMode = false;
        isBagMode = false;
        PetMenu.subMenuActive = false;
        UpgradeScreen.upgraded = false;
        UpgradeScreen.showInfo = false;
        isPetItemPanelOpen = false;
        isUpgradeOpen = false;
        isRecoveryPanelOpen = false;
        // While a Bonus panel is open, the screen is left as it is instead of switching to
        // returnMode.
        if(!Bonus.panelOpen) {
            MainGameCanvas.switchScreen(returnMode);
        }
    }

    /**
     * Draws the background, the page for screenMode, the status and toggle images, then the tabs,
     * the exit button and the overlay drawers in a fixed order. Later calls draw on top, so the
     * HUD message ends up above everything. Each overlay drawer returns at once when its panel is
     * closed.
     */
    public static void paint(Graphics g) {
        drawBackground(g);
        // Mode 0 previews the page of the highlighted tab without entering it, using the same
        // drawers as modes 1 to 6.
        switch(screenMode) {
            case 0: {
                switch(menuItems[menuTab]) {
                    case 0: {
                        drawMainPanel(g);
                        break;
                    }
                    case 27: {
                        UpgradeScreen.paint(g);
                        break;
                    }
                    case 46: {
                        PetMenu.render(g);
                        break;
                    }
                    case 47: {
                        drawItemScreen(g);
                        break;
                    }
                    case 65: {
                        drawTaskList(g);
                        break;
                    }
                    case 66: {
                        drawSystemMenu(g);
                        break;
                    }
                }
                break;
            }
            case 1:
            case 8:
            case 9:
            case 10: {
                drawMainPanel(g);
                break;
            }
            case 2: {
                UpgradeScreen.paint(g);
                break;
            }
            case 3: {
                PetMenu.render(g);
                break;
            }
            case 4: {
                drawItemScreen(g);
                break;
            }
            case 5: {
                drawTaskList(g);
                break;
            }
            case 6: {
                drawSystemMenu(g);
                break;
            }
        }
        // Status images for the three toggles sit along the bottom edge at x 0, 210 and 420.
        if(MainGameCanvas.noemy) {
            g.drawImage(MainGameCanvas.noEnemyStateImage, 0, 335, 0);
        }
        if(MainGameCanvas.nohit) {
            g.drawImage(MainGameCanvas.noHitStateImage, 210, 335, 0);
        }
        if(MainGameCanvas.fastWalk) {
            g.drawImage(MainGameCanvas.fastWalkStateImage, 420, 335, 0);
        }
        // The top-right button shows its off or on image. When the panel is open, the bare panel
        // is drawn if codeButtonsShown is false; otherwise one of eight button strips is drawn,
        // one for each combination of the three toggles, so exactly one branch matches.
        if(!MainGameCanvas.codePanelOpen) {
            g.drawImage(MainGameCanvas.codeToggleOffImage, 390, 0, 0);
        }else{
            if(!MainGameCanvas.codeButtonsShown) {
                g.drawImage(MainGameCanvas.codePanelImage, 0, 50, 0);
            }else if(!MainGameCanvas.noemy && !MainGameCanvas.nohit && !MainGameCanvas.fastWalk) {
                g.drawImage(MainGameCanvas.codeButtonsImage, 0, 50, 0);
            }else if(MainGameCanvas.noemy && !MainGameCanvas.nohit && !MainGameCanvas.fastWalk) {
                g.drawImage(MainGameCanvas.codeButtonsNoEnemyImage, 0, 50, 0);
            }else if(!MainGameCanvas.noemy && MainGameCanvas.nohit && !MainGameCanvas.fastWalk) {
                g.drawImage(MainGameCanvas.codeButtonsNoHitImage, 0, 50, 0);
            }else if(!MainGameCanvas.noemy && !MainGameCanvas.nohit && MainGameCanvas.fastWalk) {
                g.drawImage(MainGameCanvas.codeButtonsFastImage, 0, 50, 0);
            }else if(MainGameCanvas.noemy && MainGameCanvas.nohit && !MainGameCanvas.fastWalk) {
                g.drawImage(MainGameCanvas.codeButtonsNoEnemyNoHitImage, 0, 50, 0);
            }else if(MainGameCanvas.noemy && MainGameCanvas.nohit && MainGameCanvas.fastWalk ) {
                g.drawImage(MainGameCanvas.codeButtonsAllImage, 0, 50, 0);
            }else if(MainGameCanvas.noemy && !MainGameCanvas.nohit && MainGameCanvas.fastWalk) {
                g.drawImage(MainGameCanvas.codeButtonsNoEnemyFastImage, 0, 50, 0);
            }else if(!MainGameCanvas.noemy && MainGameCanvas.nohit && MainGameCanvas.fastWalk) {
                g.drawImage(MainGameCanvas.codeButtonsNoHitFastImage, 0, 50, 0);
            }
            g.drawImage(MainGameCanvas.codeToggleOnImage, 390, 0, 0);
        }
        drawMenuTabs(g);
        // Fixed 37 x 37 exit button in the lower right corner, drawn on every page.
        HudPainter.drawSpriteAt(g, exitButtonImage, 0, 0, 37, 37, 0, 595, 315);
        drawActionMenu(g);
        drawDialog(g);
        drawSelectPanel(g, 100, 200, panelLayout);
        drawRecoveryPanel(g);
        drawPetItemPanel(g);
        drawUpgradePanel(g);
        drawSelectedPanel(g);
        InventoryScreen.drawMessage(g);
        UpgradeScreen.drawInfo(g);
        UpgradeScreen.drawUpgradeResult(g);
        HudPainter.drawMessage(g);
    }

    /**
     * Draws five task rows between up and down buttons. Rows below taskCount show the task name,
     * plus a tag whose label depends on the sign of taskStates (nothing when it is 0); rows beyond
     * taskCount show label 81. A row is highlighted when cursorItem is not -1 and cursorRow equals
     * its absolute task index.
     */
    private static void drawTaskList(Graphics g) {
        HudPainter.drawSpriteAt(g, buttonImage, 0, 0, 44, 55, 0, 520, 60);
        HudPainter.drawSpriteAt(g, buttonImage, 0, 0, 44, 55, DirectGraphics.FLIP_VERTICAL, 520, 230);
        // With two tasks or fewer, the list is drawn from task 0 and scrollOffset is ignored.
        if(taskCount <= visibleRows >> 1) {
            for(int i = 0; i < visibleRows; i++) {
                if(cursorItem != -1 && cursorRow == i) {
                    HudPainter.drawSpriteAt(g, taskMenuImage1, 0, 0, 104, 53, 0, 364, 40 + 55 * i);
                    HudPainter.drawSpriteAt(g, taskMenuImage1, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 260, 40 + 55 * i);
                }else {
                    HudPainter.drawSpriteAt(g, taskMenuImage2, 0, 0, 104, 53, 0, 364, 40 + 55 * i);
                    HudPainter.drawSpriteAt(g, taskMenuImage2, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 260, 40 + 55 * i);
                }
            if(i < taskCount) {
                HudPainter.resetClip(g);
              if(MainGameCanvas.taskStates[i] < 0) {
                HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 180, 50 + i * 55);
                HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 180 + slotFrameImage.getWidth() / 2, 50 + i * 55);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[119], 185 + 10, 50 + 5 + i * 55, 0xFFFFFF, -1, 0);
              }else if(MainGameCanvas.taskStates[i] > 0) {
                HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 180, 50 + i * 55);
                HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 180 + slotFrameImage.getWidth() / 2, 50 + i * 55);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[62], 185 + 10, 50 + 5 + i * 55, 0xFFFFFF, -1, 0);
              }
                HudPainter.drawShortGlyphs(g, ItemTables.taskNames[i], 365, 62 + 55 * i, 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
            }else{
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[81], 365, 62 + 55 * i, 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
            }
            }
        }else {
            // Otherwise the window starts at scrollOffset, except that offsets up to 2 start at 0.
            // Once scrollOffset reaches taskNames.length - 2, the last branch pins the window to
            // the final five names. With 12 names and scrollOffset 5, the rows are tasks 5..9,
            // each 55 pixels below the last from y 40.
            if(scrollOffset < ItemTables.taskNames.length - (visibleRows >> 1)) {
                int first = scrollOffset <= visibleRows >> 1 ? 0 : scrollOffset;
                for(int i = first; i < visibleRows + first; i++) {
                    if(cursorItem != -1 && cursorRow == i) {
                        HudPainter.drawSpriteAt(g, taskMenuImage1, 0, 0, 104, 53, 0, 364, 40 + 55 * (i - first));
                        HudPainter.drawSpriteAt(g, taskMenuImage1, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 260, 40 + 55 * (i - first));
                    }else {
                        HudPainter.drawSpriteAt(g, taskMenuImage2, 0, 0, 104, 53, 0, 364, 40 + 55 * (i - first));
                        HudPainter.drawSpriteAt(g, taskMenuImage2, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 260, 40 + 55 * (i - first));
                    }
                if(i < taskCount) {
                    HudPainter.resetClip(g);
                  if(MainGameCanvas.taskStates[i] < 0) {
                    HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 180, 50 + (i - first) * 55);
                    HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 180 + slotFrameImage.getWidth() / 2, 50 + (i-first) * 55);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[119], 185 + 10, 50+5 + (i - first) * 55, 0xFFFFFF, -1, 0);
                  }else if(MainGameCanvas.taskStates[i] > 0) {
                    HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 180, 50 + (i - first) * 55);
                    HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 180 + slotFrameImage.getWidth() / 2, 50 + (i - first) * 55);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[62], 185 + 10, 50+5 + (i - first) * 55, 0xFFFFFF, -1, 0);
                  }
                    HudPainter.drawShortGlyphs(g, ItemTables.taskNames[i], 365, 62 + 55 * (i - first), 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
                }else{
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[81], 365, 62 + 55 * (i - first), 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
                }
                }
            }else {
                // Pinning to length - 5 requires at least five task names.
                int first = ItemTables.taskNames.length - visibleRows;
                for(int i = first; i < ItemTables.taskNames.length; i++) {
                    if(cursorItem != -1 && cursorRow == i) {
                        HudPainter.drawSpriteAt(g, taskMenuImage1, 0, 0, 104, 53, 0, 364, 40 +55 * (i - first));
                        HudPainter.drawSpriteAt(g, taskMenuImage1, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 260, 40 +55 * (i - first));
                    }else {
                        HudPainter.drawSpriteAt(g, taskMenuImage2, 0, 0, 104, 53, 0, 364, 40 +55 * (i - first));
                        HudPainter.drawSpriteAt(g, taskMenuImage2, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 260, 40 +55 * (i - first));
                    }
                if(i < taskCount) {
                  if(MainGameCanvas.taskStates[i] < 0) {
                    HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 180, 50 + (i - first) * 55);
                    HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 180 + slotFrameImage.getWidth() / 2, 50 + (i-first) * 55);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[119], 185 + 10, 50+5 + (i - first) * 55, 0xFFFFFF, -1, 0);
                  }else if(MainGameCanvas.taskStates[i] > 0) {
                    HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 180, 50 + (i - first) * 55);
                    HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 180 + slotFrameImage.getWidth() / 2, 50 + (i - first) * 55);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[62], 185 + 10, 50+5 + (i - first) * 55, 0xFFFFFF, -1, 0);
                  }
                    HudPainter.drawShortGlyphs(g, ItemTables.taskNames[i], 365, 62 + 55 * (i - first), 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
                }else{
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[81], 365, 62 + 55 * (i - first), 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
                }
                }
            }
        }
    }

    /**
     * Per-frame input. Nothing runs while a HUD message is shown. Otherwise the first open
     * overlay, in the order below, handles the frame and the rest is skipped; only when no overlay
     * is open does screenMode choose the page handler. Mode 1 is the party panel, and modes 8 and
     * 9 pass input to InventoryScreen.
     */
    public static void update() {
        if(HudPainter.messageVisible) return;
        // After 15, animTick wraps to 0, giving sixteen steps.
        animTick++;
        if(animTick > 15) {
            animTick = 0;
        }

        if(isPanelOpen) {
            updatePanelClose();
            return;
        }
        if(isActionMenuOpen) {
            updateActionMenu();
            return;
        }
        if(dialogOpen) {
            updateDialog();
            return;
        }
        if(isSelectMode) {
            updateSelectPanel();
            return;
        }
        if(isEquipMode) {
            updateItemSelect();
            return;
        }
        if(isBagMode) {
            updateBagSelect();
            return;
        }
        if(PetMenu.subMenuActive) {
            PetMenu.handleSubMenuInput();
            return;
        }
        if(UpgradeScreen.upgraded) {
            UpgradeScreen.updateUpgradeResult();
            return;
        }
        if(UpgradeScreen.showInfo){
            UpgradeScreen.updateInfo();
            return;
        }
        if(isPetItemPanelOpen) {
            PetMenu.handleDetailInput();
            return;
        }
        if(isUpgradeOpen) {
            updateUpgradeInput();
            return;
        }
        if(isRecoveryPanelOpen) {
            updateRecoveryPanel();
            return;
        }
        // InventoryScreen's own message comes last, after every overlay of this class.
        if(InventoryScreen.messageVisible) {
            InventoryScreen.updateMessage();
            return;
        }

        switch(screenMode) {
            case 0: {
                updateMainMenu();
                return;
            }
            case 1: {
                updateTabMenu();
                return;
            }
            case 2: {
                UpgradeScreen.update();
                return;
            }
            case 3: {
                PetMenu.handleInput();
                break;
            }
            case 4: {
                updateItemScreen();
                return;
            }
            case 5: {
                updateTaskList();
                return;
            }
            case 6: {
                updateSystemMenu();
                return;
            }
            case 8: {
                InventoryScreen.handleInput();
                return;
            }
            case 9: {
                InventoryScreen.handleSelectInput();
                return;
            }
        }
    }

    /**
     * Draws the card under the grid for an item split as kind = id / 100 and index = id % 100, so
     * id 305 gives kind 3 and index 5. Kinds 7 and 8 are detail pages. Kinds 0 to 6 first draw the
     * same 350 x 70 box at (240, 240).
     */
    public static void drawTab(Graphics g, int kind, int index) {
        switch(kind) {
            case 0: {
                HudPainter.drawStyledBox(g, 240, 240, 350, 70, 21);
                drawEquipCard(g, 250, 230, kind, index);
                return;
            }
            case 1: {
                HudPainter.drawStyledBox(g, 240, 240, 350, 70, 21);
                drawPetItemCard(g, kind, index, 400, 255);
                return;
            }
            case 2: {
                HudPainter.drawStyledBox(g, 240, 240, 350, 70, 21);
                drawUpgradeItemCard(g, kind, index);
                return;
            }
            case 3: {
                HudPainter.drawStyledBox(g, 240, 240, 350, 70, 21);
                drawRecoveryItemCard(g, 240, 240, kind, index);
                return;
            }
            case 4: {
                HudPainter.drawStyledBox(g, 240, 240, 350, 70, 21);
                drawInfoCard(g, 445, 240);
                return;
            }
            case 5: {
                HudPainter.drawStyledBox(g, 240, 240, 350, 70, 21);
                return;
            }
            case 6: {
                HudPainter.drawStyledBox(g, 240, 240, 350, 70, 21);
                InventoryScreen.drawItemEntry(g, 390, 225, 30, 150, 1, cursorItem, cursorRow, 2);
                return;
            }
            case 7: {
                UpgradeScreen.drawDetail(g, index);
                return;
            }
            case 8: {
                // When the first skill of both units 0 and 1 has field 13 set to 1, the card
                // alternates between them: screenTick % 100 from 0 to 50 shows unit 1, and 51 to
                // 99 shows unit 0.
                if(ItemTables.skillStats[ItemTables.unitSkillIds[0][0]][13] == 1 && ItemTables.skillStats[ItemTables.unitSkillIds[1][0]][13] == 1 && MainGameCanvas.screenTick % 100 <= 50) {
                    drawItemDetail(g, 1);
                    return;
                }
                drawItemDetail(g, 0);
                break;
            }
        }
    }

    /**
     * Draws six equipment slots 80 pixels apart over a background in two 243-pixel halves, the
     * right half mirrored. The slot at slotIndex uses the second 52-pixel cell of equipBagBgImage.
     * A slot value of -1 means empty and draws no icon.
     */
    public static void drawEquipSlots(Graphics g, int x, int y, int slotIndex, int memberIndex) {
        HudPainter.drawSpriteAt(g, equipBgImage, 0, 0, 243, 64, 0, x - 23, y - 8);
        HudPainter.drawSpriteAt(g, equipBgImage, 0, 0, 243, 64, DirectGraphics.FLIP_HORIZONTAL, x + 220, y - 8);
        for(int i = 0; i < 6; i++) {
        if(i == slotIndex) {
            HudPainter.drawSpriteAt(g, equipBagBgImage, 52, 0, 52, 53, 0, x + i * 80, y);
        }else {
            HudPainter.drawSpriteAt(g, equipBagBgImage, 0, 0, 52, 53, 0, x + i * 80, y);
        }
        if(ItemTables.equipSlots[memberIndex][i] != -1) {
            HudPainter.drawSpriteAt(g, itemSheet, ItemTables.itemTable[0][ItemTables.equipSlots[memberIndex][i]][1] % iconColumns * 38, ItemTables.itemTable[0][ItemTables.equipSlots[memberIndex][i]][1] / iconColumns * 38, 38, 38, 0, x + 7 + i * (cellWidth + 32), y + 5);
        }
        }
    }

    /**
     * Returns the first of 100 bag slots whose id equals that of list entry key, or 0 when no slot
     * matches.
     */
    public static int findMatchingIndex(int key) {
        for(int i = 0; i < 100; i++  ) {
            if(ItemTables.bagSlots[i][0] ==  listEntries[key][0]) return i;
        }
        return 0;
    }

    /**
     * Party page: portraits, then stats, then InventoryScreen's panel for the same member.
     */
    private static void drawMainPanel(Graphics g) {
        drawHeroPanels(g, activeMember);
        drawStatsPanel(g, activeMember);
        InventoryScreen.drawPanel(g, activeMember);
    }

    /**
     * Stat 5 sits alone at x 560 on the y 90 row. Stats from 6 go in three columns 120 pixels
     * apart, chosen by (i - 1) % 3, and rows 28 pixels apart from y 115, chosen by (i - 6) / 3:
     * stat 6 lands at (560, 115), 7 at (320, 115) and 9 at (560, 143). statIconIds has five
     * entries, so baseStats rows can have at most 10 values.
     */
    private static void drawStatsPanel(Graphics g, int memberIndex) {
        drawLevelAndGrade(g, 320, 30, memberIndex);
        HudPainter.drawStatPanel(g, 320, 60, memberIndex);
        HudPainter.drawExpPanel(g, 320 + 140, 30, ItemTables.memberExp[memberIndex]);
        drawAttackStat(g, 320, 90, memberIndex);
        drawDefenseStat(g, 320 + 120, 90, memberIndex);
        for(int i = 5; i < ItemTables.baseStats[memberIndex].length; i++) {
            if(i == 5) {
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[statIconIds[i - 5]], 320 + 240, 90, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                HudPainter.drawDigits(g, ItemTables.baseStats[memberIndex][5], 320 + 240 + 40, 90 + 5, 2, Graphics.TOP | Graphics.LEFT);
            }else {
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[statIconIds[i - 5]], 320 + (i - 1) % 3 *(110+10), 90 + 25 + (i - 6) / 3 * 28, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                drawNumber(g, ItemTables.baseStats[memberIndex][i], 320 + 10 + (i - 1) % 3 * (110 + 10) + 32 + 5, 90 + 27 + (i - 6) / 3 * 28, 2);
            }
        }
    }

    /**
     * Lists the unit's skills whose field 13 is 1, one per 18-pixel line from y 254. The value
     * shown is field 4 + level - 1, with the level in field 12, so a level 3 skill shows field 6.
     * Field 0 values -2, -1, 1 and 2 pick one of four labels, and the level label is 36 + level.
     * The header appears only when the unit's first skill is flagged.
     */
    public static void drawItemDetail(Graphics g, int memberIndex) {
        if(ItemTables.skillStats[ItemTables.unitSkillIds[memberIndex][0]][13] == 1) {
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[1 + memberIndex], 400, 242, 0xC2AE58, -1, Graphics.VCENTER | Graphics.HCENTER);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[104], 400 + 50, 242, 0xC2AE58, -1, Graphics.VCENTER | Graphics.HCENTER);
        }
        int count = 0;
        for(byte i = 0; i < ItemTables.unitSkillIds[memberIndex].length; i++) {
            if(ItemTables.skillStats[ItemTables.unitSkillIds[memberIndex][i]][13] == 1) {
                HudPainter.drawShortGlyphs(g, ItemTables.skillNames[ItemTables.unitSkillIds[memberIndex][i]], 305, 254 + count * 18, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                HudPainter.drawDigits(g, ItemTables.skillStats[ItemTables.unitSkillIds[memberIndex][i]][4 + ItemTables.skillStats[ItemTables.unitSkillIds[memberIndex][i]][12] - 1], 406, 254 + count * 18 + 2, 2, Graphics.TOP | Graphics.RIGHT);
                HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 84, 0, 8, 10, 0, 406, 254 + count * 18 + 2);
            switch(ItemTables.skillStats[ItemTables.unitSkillIds[memberIndex][i]][0]) {
                case -2:
                    HudPainter.drawShortGlyphs(g,ResourceTable.labels[115], 416, 254 + count * 18, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    break;
                case -1:
                    HudPainter.drawShortGlyphs(g,ResourceTable.labels[114], 416, 254 + count * 18, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    HudPainter.drawShortGlyphs(g,ResourceTable.labels[112], 416, 254 + count * 18, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    HudPainter.drawShortGlyphs(g,ResourceTable.labels[113], 416, 254 + count * 18, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    break;
            }
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[36+ItemTables.skillStats[ItemTables.unitSkillIds[memberIndex][i]][12]], 500, 254 + count * 18, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                count++;
            }
        }
    }

    /**
     * Draws the grid page. When the cursor is on a filled grid cell, that entry's card is drawn
     * through drawTab: row 2, column 3 reads entry 8, and its id 305 gives drawTab(3, 5). On the
     * tab row or on an empty cell, only the empty card box is drawn.
     */
    private static void drawItemScreen(Graphics g) {
        drawHeader(g);
        switch(menuType) {
            case 1:
            case 2:
            case 4:
            case 5: {
                HudPainter.drawSpriteAt(g, equipPanelImage, 0, 0, 128, 360, 0, 0, 0);
                break;
            }
        }
        drawOptionTabs(g, selectedMenuIndex);
        drawItemGrid(g, 170, 60, cursorRow);

        // The listCount check keeps the lookup off cells past the end of the list.
        if(cursorRow > 0 && listCount > (cursorRow - 1) * 5 + cursorItem) {
            short itemId = listEntries[(cursorRow - 1) * 5 + cursorItem][0];
            drawTab(g, itemId / 100, itemId % 100);
            return;
        }
        HudPainter.drawStyledBox(g, 240, 240, 350, 70, 21);
    }

    /**
     * Draws the five system rows and, once a row is entered (cursorRow 1), its sub-panel: slot
     * cards with the save result box, the volume panel, the scrolling text with its buttons, a
     * two-button prompt, or slot cards again.
     */
    private static void drawSystemMenu(Graphics g) {
        for(int i = 0; i < systemMenuIds.length; i++) {
            if(i == cursorItem) {
                HudPainter.drawSpriteAt(g, taskMenuImage1, 0, 0, 104, 53, 0, 364, 40 + 55 * i);
                HudPainter.drawSpriteAt(g, taskMenuImage1, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 260, 40 + 55 * i);
            }else {
                HudPainter.drawSpriteAt(g, taskMenuImage2, 0, 0, 104, 53, 0, 364, 40 + 55 * i);
                HudPainter.drawSpriteAt(g, taskMenuImage2, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 260, 40 + 55 * i);
            }
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[systemMenuIds[i]], 365, 64 + 55 * i, 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
        }
        switch(cursorRow) {
            case 0:
                return;
            case 1:
                switch(systemMenuIds[cursorItem]) {
                    case 67: {
                        MainGameCanvas.drawSlotCards(g, 235, 70, MainGameCanvas.slotIndex);

                        if(confirmOpen) {
                            HudPainter.drawPanelFrame(g, 240, 150, 160, 60, 0, 1);
                            HudPainter.drawShortGlyphs(g, ResourceTable.labels[messageId], 320, 180, 0xC2AE58, -1, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        return;
                    }
                    case 68: {
                        drawVolumePanel(g, 264, 100);
                        return;
                    }
                    case 69: {
                        HudPainter.drawSpriteAt(g, buttonImage, 0, 0, 44, 55, 0, 520, 60);
                        HudPainter.drawSpriteAt(g, buttonImage, 0, 0, 44, 55, DirectGraphics.FLIP_VERTICAL, 520, 230);
                        HudPainter.drawSpriteAt(g, eButtonImage, 0, 0, 41, 50, 0, 520 - 15, 150);
                        HudPainter.drawSpriteAt(g, eButtonImage, 0, 0, 41, 50, DirectGraphics.FLIP_HORIZONTAL, 520 + 26, 150);
                        HudPainter.drawShortGlyphs(g, ResourceTable.labels[25], 548, 174, 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
                        drawScrollList(g, 265, 100);
                        return;
                    }
                    case 70: {
                        HudPainter.drawStyledBox(g, 265, 130, 200, 100, 23);
                        for(int i = 0; i < 2; i++) {
                            HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, i * 100 + (255 + 30), 190);
                            HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, i * 100 +(255 + 30) + 31, 190);
                            HudPainter.drawShortGlyphs(g, ResourceTable.labels[57 + i], 307 + i * 100 , 197, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
                        }
                        HudPainter.drawShortGlyphs(g, ResourceTable.labels[71], 365, 150, 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
                        return;
                    }
                    case 75: {
                        MainGameCanvas.drawSlotCards(g, 235, 70, MainGameCanvas.slotIndex);
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Writes one of two records chosen by slot index. messageId becomes 76 when writeRecord
     * reports success and 77 otherwise; any other index writes nothing and leaves messageId
     * unchanged. Key state is cleared before writing, and pendingChoice makes the next key press
     * close the box.
     */
    private static void saveToSlot(byte promptIndex) {
        pendingChoice = true;
        MainGameCanvas.clearKeyState();
        switch(promptIndex) {
            case 0: {
                if(MainGameCanvas.writeRecord("gqjl_l1")) {
                    messageId = 76;
                }else {
                    messageId = 77;
                }
                break;
            }
            case 1: {
                if(MainGameCanvas.writeRecord("gqjl_l2")) {
                    messageId = 76;
                }else {
                    messageId = 77;
                }
                break;
            }
        }
    }

    private static void setupScrollList() {
        MainGameCanvas.infoLines = GameText.introText;
        scrollPos = 0;
        MainGameCanvas.maxPageStart = MainGameCanvas.infoLines.length - 6 + 1;
        if(MainGameCanvas.maxPageStart > 0) {
            scrollMax = (short) MainGameCanvas.maxPageStart;
            visibleItems = 6;
        }else {
            scrollMax = 1;
            visibleItems = (short) MainGameCanvas.infoLines.length;
        }
    }

    /**
     * Draws visibleItems lines from scrollPos, 24 pixels apart, with a position marker built from
     * scrollMax and scrollPos. setupScrollList must run first, so the window stays inside
     * infoLines.
     */
    private static void drawScrollList(Graphics g, int x, int y) {
        HudPainter.drawStyledBox(g, x, y, 200, 180, 23);
        HudPainter.drawListPosition(g, 418, 123, 104, scrollMax, scrollPos);
        for(int i = 0; i < visibleItems; i++) {
            HudPainter.drawText(g, MainGameCanvas.infoLines[i + scrollPos], x + 90, 108 + i * 24, Graphics.TOP | Graphics.HCENTER, 0xC2AE58);
        }
    }

    /**
     * Eight bars whose heights grow by 2 pixels and whose bottoms all meet at y 197. Bars with an
     * index below ResourceTable.volume get the first colour, so volume 3 lights bars 0..2.
     */
    public static void drawVolumeBars(Graphics g) {
        HudPainter.drawPanelFrame(g, 250, 150, 140, 60, 0, 1);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[68], 320, 178, 0xFFFFFF, -1, Graphics.BOTTOM | Graphics.HCENTER);
        for(int i = 0; i < 8; i++) {
            HudPainter.fillColorRect(g, 280 + i * 10, 181 + (7 - i) * 2, 9, (1 + i) * 2, (i < ResourceTable.volume ? 0xFA0757 : 0x8182BA));
        }
    }

    // Volume panel: arrows, title, bars and the sound gauge icon
    private static void drawVolumePanel(Graphics g, int x, int y) {
        HudPainter.drawStyledBox(g, x, y, 200, 160, 23);
        // An arrow shows its pressed frame, 44 pixels down the sheet, only while heldKeys equals
        // that direction's mask exactly.
        HudPainter.drawSpriteAt(g, buttonImage1, 0, MainGameCanvas.heldKeys == 0x2040 ? 44 : 0, 55, 44, 0, 405, y);
        HudPainter.drawSpriteAt(g, buttonImage1, 0, MainGameCanvas.heldKeys == 0x1010 ? 44 : 0, 55, 44, DirectGraphics.FLIP_HORIZONTAL, 260, y);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[68], x + 100, y + 30, 0xFFFFFF, -1, Graphics.BOTTOM | Graphics.HCENTER);
        // The eight dark bars share a bottom edge at y 216, each 7 pixels taller than the last.
        // The sound icon is cropped to 16 pixels per volume step, so at volume 0 none of it shows.
        for(int i = 0; i < 8; i++) {
            int x1 = 294 + i * 16;
            int y1 = 160 + (7 - i) * 7;
            int height = (1 + i) * 7;
            HudPainter.fillColorRect(g, x1, y1, 12, height, 0);
            HudPainter.drawSpriteAt(g, soundIcon, 0, 0, 16 * ResourceTable.volume, 56, 0, x + 30, y + 60);
        }
    }

    /**
     * Opens the quantity dialog in place of the action menu, with quantity starting at 1. Key
     * state is cleared so the press that opened the dialog does not carry into it.
     */
    private static void openDialog(byte dialogIndex, int maxQuantity, int itemId, int unitPrice) {
        isActionMenuOpen = false;
        dialogOpen = true;
        dialogType = dialogIndex;
        quantity = 1;
        maxCount = maxQuantity;
        targetIndex = itemId;
        unitValue = unitPrice;
        MainGameCanvas.clearKeyState();
    }

    /**
     * Sets targetMode before opening the dialog. openDialog leaves targetMode alone, and
     * updateDialog resets it to -1 after a confirm.
     */
    private static void openDialogWithIndex(byte dialogIndex, int maxQuantity, int itemId, int mode, int unitPrice) {
        targetMode = mode;
        openDialog(dialogIndex, maxQuantity, itemId, unitPrice);
    }

    /**
     * Switches to a category 0 bag list for filling an equipment slot. The cursor is saved first,
     * because savedColumn then names the slot; the cursor moves to the first grid cell, and when
     * the list is not empty the compare rows are set for its first item.
     */
    private static void openEquipItemList(int screenIndex) {
        screenMode = (byte)screenIndex;
        openActionMenu(new int[]{52}, new byte[]{0});
        listScroll = 0;
        menuTab = 3;
        selectedMenuIndex = 0;
        savedColumn = cursorItem;
        savedRow = cursorRow;
        savedSub = subCursor;
        cursorRow = 1;
        cursorItem = 0;
        loadList(selectedMenuIndex, (byte)0);
        if(listCount > 0) {
            // Category 0 ids are below 100, so the packed id is also the plain index that
            // setupCompare reads from itemTable[0].
            setupCompare(ItemTables.partyMembers[activeMember], savedColumn, listEntries[0][0]);
        }
        isEquipMode = true;
    }

    /**
     * Restores the cursor saved when the picker opened, leaves equip mode and closes
     * UpgradeScreen's detail view.
     */
    private static void returnToUpgradeScreen(int screenIndex) {
        screenMode = (byte)screenIndex;
        menuTab = 1;
        cursorItem = savedColumn;
        cursorRow = savedRow;
        subCursor = savedSub;
        isEquipMode = false;
        UpgradeScreen.detailOpen = false;
    }

    /**
     * Same restore as returnToUpgradeScreen, but onto the pet tab, without touching UpgradeScreen.
     */
    private static void returnToPetMenu(int screenIndex) {
        screenMode = (byte)screenIndex;
        menuTab = 2;
        cursorItem = savedColumn;
        cursorRow = savedRow;
        subCursor = savedSub;
        isEquipMode = false;
    }

    /**
     * Starts choosing which of the member's slots receives targetId. The grid cursor is saved,
     * cursorItem becomes the slot starting at 0, and the compare rows are computed for slot 0.
     */
    private static void openEquipSlotSelect(int screenIndex) {
        screenMode = (byte)screenIndex;
        menuTab = 1;
        savedColumn = cursorItem;
        savedRow = cursorRow;
        cursorItem = 0;
        cursorRow = 0;
        setupCompare(ItemTables.partyMembers[activeMember], cursorItem, targetId);
    }

    /**
     * Rebuilds the four-option bag view on its fourth option (label 52, category 0) and returns
     * the cursor to the saved cell.
     */
    private static void returnToBagList(int screenIndex) {
        screenMode = (byte)screenIndex;
        openActionMenu(new int[]{49, 50, 51, 52}, new byte[]{2, 1, 3, 0});
        menuTab = 4;
        selectedMenuIndex = 3;
        cursorItem = savedColumn;
        cursorRow = savedRow;
        loadList(selectedMenuIndex, (byte)0);
    }

    /**
     * The recovery panel starts on party slot 0 and replaces the action menu.
     */
    private static void openRecoveryPanel(int itemIndex) {
        isRecoveryPanelOpen = true;
        isActionMenuOpen = false;
        targetId = itemIndex;
        activeMember = 0;
    }

    /**
     * activeMember starts at 2, the first index the pet pages use.
     */
    private static void openPetItemPanel(int itemIndex, int startQuantity) {
        isPetItemPanelOpen = true;
        activeMember = 2;
        isActionMenuOpen = false;
        targetId = itemIndex;
        quantity = startQuantity;
        subCursor = 0;
        scrollOffset = 0;
    }

    /**
     * maxQuantity comes from the entry's count, so the quantity step cannot pass the number owned.
     */
    private static void openUpgrade(int itemIndex, int startQuantity, int maxQuantity) {
        isUpgradeOpen = true;
        activeMember = 0;
        isActionMenuOpen = false;
        targetId = itemIndex;
        quantity = startQuantity;
        subCursor = 0;
        scrollOffset = 0;
        maxCount = maxQuantity;
    }

    /**
     * The title label is written right-aligned against label 78 at x 320. Kinds 1 and 2 add a box
     * with the coin icon and the total unitValue * quantity, so 3 items at 40 each show 120.
     */
    private static void drawDialog(Graphics g) {
        if(!dialogOpen) return;
        HudPainter.drawStyledBox(g, 230, 100, 180, 180, 21);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[dialogTitleIds[dialogType]], 320, 110, 0xFFFFFF, -1, Graphics.TOP | Graphics.RIGHT);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[78], 320, 110, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawDigits(g, quantity, 320, 150, 2, Graphics.TOP | Graphics.HCENTER);
        HudPainter.drawSpriteAt(g, buttonImage1, 0, MainGameCanvas.heldKeys ==  0x2040 ? 44 : 0, 55, 44, 0, 360, 130);
        HudPainter.drawSpriteAt(g, buttonImage1, 0, MainGameCanvas.heldKeys ==  0x1010 ? 44 : 0, 55, 44, DirectGraphics.FLIP_HORIZONTAL, 230, 130);
        if(dialogType != 0) {
            HudPainter.drawStyledBox(g, 260, 180, 120, 40, 22);
            HudPainter.drawSpriteAt(g, coinIcon, 0, 0, 26, 22, 0, 270, 190);
            HudPainter.drawDigits(g, unitValue * quantity, 335, 195, 2, Graphics.TOP | Graphics.HCENTER);
        }
        for(int i = 0; i < 2; i++) {
            HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 240 + 100 * i, 240);
            HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 240 + slotFrameImage.getWidth() / 2 + 100 * i, 240);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[25 + i], 256 + i * 100, 245, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the yes/no panel from a label layout. In the plain form, each row except the last is a
     * run of labels advanced 16 pixels per character, with row 1 shifted 22 pixels left. In the
     * equip form, the panel adds the compare rows, successChance and a cost equal to the layout
     * value plus extraCost.
     */
    private static void drawSelectPanel(Graphics g, int x, int y, short[][] labels) {
        if(!isSelectMode) return;
        if(!isEquipMode) {
            HudPainter.drawStyledBox(g, x + 130, y - 100, 180, 120, 23);
            for(int i = 0; i < labels.length - 1; i++) {
                int offsetX = 0;
                for(int j = 0; j < labels[i].length; j++) {
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[labels[i][j]], 280 + offsetX - (i == 1 ? 1 : 0) * 22, 120 + i * 22, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
                    offsetX += ResourceTable.labels[labels[i][j]].length * 16;
                    // The last row's value is printed only after the final label of the
                    // next-to-last row, and only when the last row holds exactly one value.
                    if(i == labels.length - 2 && j == labels[i].length - 1 && labels[i + 1].length == 1) {
                      HudPainter.drawDigits(g, labels[i + 1][0], 280 + offsetX - (i == 1 ? 1 : 0) * 20, 125 + i * 22 + 1, 2, 0);
                    }
                }
            }
            for(int i = 0; i < 2; i++) {
                // The highlighted button takes the right half of slotFrameImage, with the two
                // halves drawn in swapped flip order.
                if(subCursor == i) {
                    HudPainter.drawSpriteAt(g, slotFrameImage, slotFrameImage.getWidth() / 2, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, x + i * 80 + 150, y - 20);
                    HudPainter.drawSpriteAt(g, slotFrameImage, slotFrameImage.getWidth() / 2, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, x + i * 80 + 31 + 150, y - 20);
                }else {
                    HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, x + i * 80 + 150, y - 20);
                    HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, x + i * 80 + 31 + 150, y - 20);
                }
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[57 + i], 274 + i * 80, 185, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
            }
            // Returns with the clip set to the 27 x 27 cell at the chosen button.
            clipToCursorCell(g, 254 + subCursor * 80, 190);
            return;
        }
        HudPainter.drawStyledBox(g, x + 130, y - 130, 200, 230, 23);
        int offsetX = 0;
        for(int i = 0; i < labels[0].length; i++) {
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[labels[0][i]], 290 + offsetX, 80, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
            offsetX += ResourceTable.labels[labels[0][i]].length * 16;
        }
        drawCompareRow(g, 270, 105, targetId);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[55], 270, 150, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawDigits(g, successChance, 381, 153, 2, Graphics.TOP | Graphics.RIGHT);
        HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 84, 0, 8, 10, 0, x + 285, 153);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[59], 270, 170, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[23], 318, 170, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawDigits(g, labels[2][0] + extraCost, 330, 215, 2, Graphics.VCENTER | Graphics.HCENTER);
        HudPainter.drawSpriteAt(g, buttonImage1, 0, 0, 55, 44, 0, 375, 190);
        HudPainter.drawSpriteAt(g, buttonImage1, 0, 0, 55, 44, DirectGraphics.FLIP_HORIZONTAL, 230, 190);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[135], 260, 235, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        for(int i = 0; i < 2; i++) {
            HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, x + i * 100 + 150, y + 60);
            HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, x + i * 100 + 31 + 150, y + 60);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[57 + i], 274 + i * 100, 265, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Input for the yes/no panel. In equip mode it has two steps held in scrollOffset. Otherwise
     * it is a plain two-button choice, and the confirm action depends on which picker or PetMenu
     * or UpgradeScreen flag is set.
     */
    private static void updateSelectPanel() {
        if(isEquipMode) {
            // Step 0 adjusts the chance. Each step costs 150 / spiritDivisor money and moves
            // successChance by 5; raising is allowed while it is below 100 and the money is held.
            // With divisor 1 and a base of 60, eight steps reach 100 and cost 1200. Money is taken
            // at once and tracked in extraCost so that back can refund it.
            switch(scrollOffset) {
                case 0: {
                    if(MainGameCanvas.consumeKey(0x40000)) {
                        subCursor = 0;
                        scrollOffset = 0;
                        money += extraCost;
                        successChance = 0;
                        extraCost = 0;
                        isSelectMode = false;
                        return;
                    }
                    if(MainGameCanvas.consumeKey(0x1010)) {
                        // Lowering is allowed only while at least one paid step remains in
                        // extraCost, and it refunds that step.
                        if(extraCost >= 150 / MainGameCanvas.spiritDivisor) {
                            extraCost -= 150 / MainGameCanvas.spiritDivisor;
                            successChance -= 5;
                            money += 150 / MainGameCanvas.spiritDivisor;
                            return;
                        }
                        break;
                    }
                    if(MainGameCanvas.consumeKey(0x2040)) {
                        if(successChance < 100 && money >= 150 / MainGameCanvas.spiritDivisor) {
                            extraCost += 150 / MainGameCanvas.spiritDivisor;
                            successChance += 5;
                            money -= 150 / MainGameCanvas.spiritDivisor;
                            return;
                        }
                        break;
                    }
                    // The down mask moves from step 0 to the button step.
                    if(MainGameCanvas.consumeKey(0x8100)) {
                        scrollOffset++;
                        subCursor = 0;
                        return;
                    }
                    break;
                }
                case 1: {
                    if(MainGameCanvas.consumeKey(0x40000)) {
                        subCursor = 0;
                        scrollOffset = 0;
                        money += extraCost;
                        successChance = 0;
                        extraCost = 0;
                        isSelectMode = false;
                        return;
                    }
                    // The | operator evaluates both consumeKey calls, so both confirm masks are
                    // consumed in the same frame; || would skip the second call whenever the first
                    // succeeds.
                    if(MainGameCanvas.consumeKey(0x20000) | MainGameCanvas.consumeKey(0x10020)) {
                        switch(subCursor) {
                            case 0: {
                                switch(actionList[actionIndex]) {
                                    case 31: {
                                        // Action 31 needs the slot empty and action 32 needs it
                                        // filled. Otherwise the confirm returns without closing
                                        // the panel.
                                        if(ItemTables.equipSlots[activeMember][savedColumn] != -1) {
                                            return;
                                        }
                                        short itemId = listEntries[(cursorRow - 1) * 5 + cursorItem][0];
                                        // The item's field 5 price goes through trySpend before
                                        // the roll. When it cannot be paid, the chance steps are
                                        // refunded and the panel closes with nothing changed.
                                        if(trySpend(ItemTables.itemTable[itemId / 100][itemId % 100][5])) {
                                            if(Rng.nextInt(0, 100) <= successChance) {
                                                // Members 0 and 1 are handled together here: both
                                                // receive the item in the same slot and have their
                                                // stats and proc rates refreshed.
                                                if(activeMember <= 1) {
                                                    for(int i = 0; i < 2; i++) {
                                                        ItemTables.equipSlots[i][savedColumn] = (short) (itemId % 100);
                                                        ItemTables.refreshMember(i);
                                                        BattleCanvas.sumProcRates(i);
                                                    }
                                                }else {
                                                    ItemTables.equipSlots[activeMember][savedColumn] = (short) (itemId % 100);
                                                    ItemTables.refreshMember(activeMember);
                                                    BattleCanvas.sumProcRates(activeMember);
                                                }
                                                ItemTables.updateBag(itemId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                                ItemTables.sortItems();
                                                subCursor = 0;
                                                HudPainter.showMessage("", 0xC2AE58);
                                                if(activeMember > 1) {
                                                    returnToPetMenu(3);
                                                    break;
                                                }
                                                returnToUpgradeScreen(2);
                                                break;
                                            }
                                            // On a failed roll, the item is still passed to
                                            // updateBag with count 1 and the list is reloaded, so
                                            // the player stays in the picker.
                                            ItemTables.updateBag(itemId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                            ItemTables.sortItems();
                                            subCursor = 0;
                                            loadList(selectedMenuIndex, (byte)0);
                                            HudPainter.showMessage("", 0xC2AE58);
                                            break;
                                        }
                                        subCursor = 0;
                                        money += extraCost;
                                        extraCost = 0;
                                        HudPainter.showMessage("", 0xC2AE58);
                                        break;
                                    }
                                    case 32: {
                                        if(ItemTables.equipSlots[activeMember][savedColumn] == -1) {
                                            return;
                                        }
                                        short itemId = listEntries[(cursorRow - 1) * 5 + cursorItem][0];
                                        if(trySpend(ItemTables.itemTable[itemId / 100][itemId % 100][5])) {
                                            if(Rng.nextInt(0, 100) <= successChance) {
                                                if(activeMember <= 1) {
                                                    for(int i = 0; i < 2; i++) {
                                                        ItemTables.equipSlots[i][savedColumn] = (short) (itemId % 100);
                                                        ItemTables.refreshMember(i);
                                                        BattleCanvas.sumProcRates(i);
                                                    }
                                                }else {
                                                    ItemTables.equipSlots[activeMember][savedColumn] = (short) (itemId % 100);
                                                    ItemTables.refreshMember(activeMember);
                                                    BattleCanvas.sumProcRates(activeMember);
                                                }
                                                ItemTables.updateBag(itemId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                                ItemTables.sortItems();
                                                HudPainter.showMessage("", 0xC2AE58);
                                                if(activeMember > 1) {
                                                    returnToPetMenu(3);
                                                    break;
                                                }
                                                returnToUpgradeScreen(2);
                                                break;
                                            }
                                            // For action 32, a failed roll keeps the old item when
                                            // endTurnFlag is set; otherwise the slot is cleared.
                                            // Either way, the item used is passed to updateBag and
                                            // the picker returns to its page.
                                            if(MainGameCanvas.endTurnFlag) {
                                                setupCompare(ItemTables.partyMembers[activeMember], savedColumn, targetId);
                                                ItemTables.updateBag(itemId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                                ItemTables.sortItems();
                                                HudPainter.showMessage("", 0xC2AE58);
                                            }else {
                                                if(activeMember <= 1) {
                                                    for(int i = 0; i < 2; i++) {
                                                        ItemTables.equipSlots[i][savedColumn] = -1;
                                                        ItemTables.refreshMember(i);
                                                        BattleCanvas.sumProcRates(i);
                                                    }
                                                }else {
                                                    ItemTables.equipSlots[activeMember][savedColumn] = -1;
                                                    ItemTables.refreshMember(activeMember);
                                                    BattleCanvas.sumProcRates(activeMember);
                                                }
                                                setupCompare(ItemTables.partyMembers[activeMember], savedColumn, targetId);
                                                ItemTables.updateBag(itemId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                                ItemTables.sortItems();
                                                HudPainter.showMessage("", 0xC2AE58);
                                            }
                                            subCursor = 0;
                                            if(activeMember > 0) {
                                                returnToPetMenu(3);
                                                break;
                                            }
                                            returnToUpgradeScreen(2);
                                            break;
                                        }
                                        subCursor = 0;
                                        money += extraCost;
                                        extraCost = 0;
                                        HudPainter.showMessage("", 0xC2AE58);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                subCursor = 0;
                                scrollOffset = 0;
                                money += extraCost;
                                successChance = 0;
                                extraCost = 0;
                                break;
                            }
                        }
                        isSelectMode = false;
                        return;
                    }
                    if(MainGameCanvas.consumeKey(0x4004)) {
                        scrollOffset--;
                        return;
                    }
                    if(MainGameCanvas.consumeKey(0x2040)) {
                        if(subCursor == 0) {
                            subCursor++;
                            return;
                        }
                        break;
                    }
                    if(MainGameCanvas.consumeKey(0x1010) && subCursor == 1) {
                        subCursor--;
                    }
                    break;
                }
            }
            return;
        }
        // Back closes the panel. After a pet upgrade prompt, subCursor becomes 2 and the prompt
        // flag is cleared.
        if(MainGameCanvas.consumeKey(0x40000)) {
            subCursor = 0;
            isSelectMode = false;
            if(PetMenu.upgradeActive) {
                subCursor = 2;
                PetMenu.upgradeActive = false;
            }
        }else if(MainGameCanvas.consumeKey(0x20000) | MainGameCanvas.consumeKey(0x10020)) {
            switch(subCursor) {
                case 0: {
                    // Bag mode puts targetId into slot cursorItem, using the item's own chance in
                    // field 4 and price in field 5 rather than successChance. Afterwards the bag
                    // list view is rebuilt on the saved cell.
                    if(isBagMode) {
                        if(ItemTables.equipSlots[activeMember][cursorItem] == -1) {
                            if(trySpend(ItemTables.itemTable[0][targetId % 100][5])) {
                                if(Rng.nextInt(0, 100) <= ItemTables.itemTable[0][targetId % 100][4]) {
                                    ItemTables.equipSlots[activeMember][cursorItem] = (short) (targetId % 100);
                                    ItemTables.refreshMember(ItemTables.partyMembers[activeMember]);
                                    BattleCanvas.sumProcRates(ItemTables.partyMembers[activeMember]);
                                    ItemTables.updateBag(targetId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                    ItemTables.sortItems();
                                    HudPainter.showMessage("", 0xC2AE58);
                                }else {
                                    ItemTables.updateBag(targetId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                    ItemTables.sortItems();
                                    HudPainter.showMessage("", 0xC2AE58);
                                }
                            }else {
                                HudPainter.showMessage("", 0xC2AE58);
                            }
                        }else if(trySpend(ItemTables.itemTable[0][targetId % 100][5])) {
                            if(Rng.nextInt(0, 100) <= ItemTables.itemTable[0][targetId % 100][4]) {
                                ItemTables.equipSlots[ItemTables.partyMembers[activeMember]][cursorItem] = (short) (targetId % 100);
                                ItemTables.refreshMember(ItemTables.partyMembers[activeMember]);
                                BattleCanvas.sumProcRates(ItemTables.partyMembers[activeMember]);
                                ItemTables.updateBag(targetId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                ItemTables.sortItems();
                                HudPainter.showMessage("", 0xC2AE58);
                            }else if(MainGameCanvas.endTurnFlag) {
                                HudPainter.showMessage("", 0xC2AE58);
                                ItemTables.updateBag(targetId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                ItemTables.sortItems();
                            }else {
                                ItemTables.equipSlots[ItemTables.partyMembers[activeMember]][cursorItem] = -1;
                                ItemTables.refreshMember(ItemTables.partyMembers[activeMember]);
                                BattleCanvas.sumProcRates(ItemTables.partyMembers[activeMember]);
                                ItemTables.updateBag(targetId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                ItemTables.sortItems();
                                HudPainter.showMessage("", 0xC2AE58);
                            }
                        }else {
                            HudPainter.showMessage("", 0xC2AE58);
                        }
                        isBagMode = false;
                        screenMode = 4;
                        openActionMenu(new int[]{49, 50, 51, 52}, new byte[]{2, 1, 3, 0});
                        menuTab = 4;
                        selectedMenuIndex = 3;
                        cursorRow = savedRow;
                        cursorItem = savedColumn;
                        loadList(selectedMenuIndex, (byte)0);
                    }else if(isEquipMode) {
                        switch(actionList[actionIndex]) {
                            case 31: {
                                if(ItemTables.equipSlots[activeMember][savedColumn] != -1) {
                                    return;
                                }
                                short itemId = listEntries[(cursorRow - 1) * 5 + cursorItem][0];
                                if(trySpend(ItemTables.itemTable[itemId / 100][itemId % 100][5])) {
                                    if(Rng.nextInt(0, 100) <= ItemTables.itemTable[itemId / 100][itemId % 100][4]) {
                                        ItemTables.equipSlots[activeMember][savedColumn] = (short) (itemId % 100);
                                        ItemTables.refreshMember(activeMember);
                                        BattleCanvas.sumProcRates(activeMember);
                                        ItemTables.updateBag(itemId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                        ItemTables.sortItems();
                                        subCursor = 0;
                                        HudPainter.showMessage("", 0xC2AE58);
                                        if(activeMember > 0) {
                                            returnToPetMenu(3);
                                            break;
                                        }
                                        returnToUpgradeScreen(2);
                                        break;
                                    }
                                    ItemTables.updateBag(itemId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                    ItemTables.sortItems();
                                    subCursor = 0;
                                    loadList(selectedMenuIndex, (byte)0);
                                    HudPainter.showMessage("", 0xC2AE58);
                                    break;
                                }
                                subCursor = 0;
                                HudPainter.showMessage("", 0xC2AE58);
                                break;
                            }
                            case 32: {
                                if(ItemTables.equipSlots[activeMember][savedColumn] == -1) {
                                    return;
                                }
                                short itemId = listEntries[(cursorRow - 1) * 5 + cursorItem][0];
                                if(trySpend(ItemTables.itemTable[itemId / 100][itemId % 100][5])) {
                                    if(Rng.nextInt(0, 100) <= ItemTables.itemTable[itemId / 100][itemId % 100][4]) {
                                        ItemTables.equipSlots[ItemTables.partyMembers[activeMember]][savedColumn] = (short) (itemId % 100);
                                        ItemTables.refreshMember(ItemTables.partyMembers[activeMember]);
                                        BattleCanvas.sumProcRates(ItemTables.partyMembers[activeMember]);
                                        ItemTables.updateBag(itemId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                        ItemTables.sortItems();
                                        HudPainter.showMessage("", 0xC2AE58);
                                        if(activeMember > 0) {
                                            returnToPetMenu(3);
                                            break;
                                        }
                                        returnToUpgradeScreen(2);
                                        break;
                                    }
                                    if(MainGameCanvas.endTurnFlag) {
                                        setupCompare(ItemTables.partyMembers[activeMember], savedColumn, targetId);
                                        ItemTables.updateBag(itemId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                        ItemTables.sortItems();
                                        HudPainter.showMessage("", 0xC2AE58);
                                    }else {
                                        ItemTables.equipSlots[ItemTables.partyMembers[activeMember]][savedColumn] = -1;
                                        ItemTables.refreshMember(ItemTables.partyMembers[activeMember]);
                                        BattleCanvas.sumProcRates(ItemTables.partyMembers[activeMember]);
                                        setupCompare(ItemTables.partyMembers[activeMember], savedColumn, targetId);
                                        ItemTables.updateBag(itemId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                        ItemTables.sortItems();
                                    }
                                    subCursor = 0;
                                    if(activeMember > 0) {
                                        returnToPetMenu(3);
                                        break;
                                    }
                                    returnToUpgradeScreen(2);
                                    break;
                                }
                                subCursor = 0;
                                HudPainter.showMessage("", 0xC2AE58);
                                break;
                            }
                        }
                    }else if(PetMenu.subMenuActive) {
                        // Applies a pet item once, passes one item to updateBag, and lets PetMenu
                        // return to its page in mode 3.
                        applyPetItem(activeMember, targetId, 1);
                        ItemTables.updateBag(targetId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                        ItemTables.sortItems();
                        HudPainter.showMessage("", 0xC2AE58);
                        PetMenu.subMenuActive = false;
                        PetMenu.returnFromSubMenu(3);
                    }else if(PetMenu.upgradeActive) {
                        // Pet upgrade pays upgradeCost / spiritDivisor, raises the grade and sets
                        // the first skill's level from it: 1 below grade 9, 2 from 9 and 3 from
                        // 18. Going from grade 8 to 9 lifts the level to 2.
                        if(money >= upgradeCost / MainGameCanvas.spiritDivisor) {
                            money -= upgradeCost / MainGameCanvas.spiritDivisor;
                            ItemTables.petGrades[ItemTables.partyMembers[activeMember]]++;
                            if(ItemTables.petGrades[ItemTables.partyMembers[activeMember]] >= 18) {
                                ItemTables.skillStats[ItemTables.unitSkillIds[ItemTables.partyMembers[activeMember]][0]][12] = 3;
                            }else if(ItemTables.petGrades[ItemTables.partyMembers[activeMember]] >= 9) {
                                ItemTables.skillStats[ItemTables.unitSkillIds[ItemTables.partyMembers[activeMember]][0]][12] = 2;
                            }else {
                                ItemTables.skillStats[ItemTables.unitSkillIds[ItemTables.partyMembers[activeMember]][0]][12] = 1;
                            }
                            ItemTables.refreshMember(ItemTables.partyMembers[activeMember]);
                            HudPainter.showMessage("", 0xFFFF00);
                            PetMenu.upgradeActive = false;
                            subCursor = 2;
                        }else {
                            HudPainter.showMessage("", 0xFF0000);
                            subCursor = 2;
                        }
                    }else if(UpgradeScreen.pendingUpgrade) {
                        UpgradeScreen.pendingUpgrade = false;
                        UpgradeScreen.upgrade();
                    }
                    break;
                }
                // Choosing no closes the panel, handling the pet prompt state the same way back
                // does.
                case 1: {
                    if(PetMenu.upgradeActive) {
                        subCursor = 2;
                        PetMenu.upgradeActive = false;
                    }else {
                        subCursor = 0;
                    }
                    break;
                }
            }
            isSelectMode = false;
        }else if(MainGameCanvas.consumeKey(0x2040)) {
            if(subCursor == 0) {
                subCursor++;
            }
        }else if(MainGameCanvas.consumeKey(0x1010) && subCursor == 1) {
            subCursor--;
        }
    }

    /**
     * Cursor handling in the equip picker grid. Each move re-runs setupCompare for the cell under
     * the cursor when it holds an entry; moving onto an empty cell leaves the previous compare
     * rows.
     */
    private static void updateItemSelect() {
        if(HudPainter.messageVisible) return;
        if(MainGameCanvas.consumeKey(0x2040)) {
            if(cursorItem < 4) cursorItem++;
            if(listCount - 1 >=  (cursorRow - 1) * 5 + cursorItem) {
                setupCompare(ItemTables.partyMembers[activeMember], savedColumn, listEntries[(cursorRow - 1) * 5 + cursorItem][0]);
            }
        }else if(MainGameCanvas.consumeKey(0x1010)) {
            if(cursorItem > 0) cursorItem--;
            if(listCount - 1 >=  (cursorRow - 1) * 5 + cursorItem) {
                setupCompare(ItemTables.partyMembers[activeMember], savedColumn, listEntries[(cursorRow - 1) * 5 + cursorItem][0]);
            }
        }else if(MainGameCanvas.consumeKey(0x4004)) {
            // Up jumps three rows (one screen of the grid) and does nothing from rows 1..3, so the
            // cursor stays in the grid. listScroll then moves back so the cursor row stays
            // visible.
            if(cursorRow > 3) {
                if(cursorRow != 1 || optionCount != 1) cursorRow -= 3;
            }
            if(cursorRow > 0 && cursorRow - 1 < listScroll) {
                if(listScroll < 3) {
                    listScroll = 0;
                }else {
                    listScroll -= 3;
                }
            }
            if(listCount - 1 >=  (cursorRow - 1) * 5 + cursorItem) {
                setupCompare(ItemTables.partyMembers[activeMember], savedColumn, listEntries[(cursorRow - 1) * 5 + cursorItem][0]);
            }
        }else if(MainGameCanvas.consumeKey(0x8100)) {
            // Down moves three rows until row 17 and then pins to row 20. From row 1 with
            // listScroll 0, it goes to row 4 and listScroll 3, showing list rows 4..6.
            if(cursorRow < 17) {
                cursorRow += 3;
            }else {
                cursorRow = 20;
            }
            if(listScroll + 3 <= cursorRow - 1) {
                listScroll += 3;
            }else {
                listScroll = 17;
            }
            if(listCount - 1 >=  (cursorRow - 1) * 5 + cursorItem) {
                setupCompare(ItemTables.partyMembers[activeMember], savedColumn, listEntries[(cursorRow - 1) * 5 + cursorItem][0]);
            }
        }else if(MainGameCanvas.consumeKey(0x40000)) {
            // Back leaves the picker and drops the compare rows. It returns to UpgradeScreen when
            // its detail view is open, or to the pet page for members 2 and up; otherwise it only
            // clears the flag and the row.
            isEquipMode = false;
            cursorRow = 0;
            if(compareSlots != null) {
                for(int i = 0; i < compareSlots.length; i++) {
                    compareSlots[i] = null;
                }
            }
            if(UpgradeScreen.detailOpen) {
                returnToUpgradeScreen(2);
            }else if(activeMember >= 2) {
                returnToPetMenu(3);
            }
        }else if(MainGameCanvas.consumeKey(0x30020)) {
            // Confirm on a filled cell opens the select panel for that entry, using layout 2 for
            // action 31 and layout 3 otherwise.
            if(listCount - 1 <  (cursorRow - 1) * 5 + cursorItem) return;
            targetId = listEntries[(cursorRow - 1) * 5 + cursorItem][0];
            isSelectMode = true;
            subCursor = 0;
            if(actionList[actionIndex] == 31) {
                setPanelLayout(cursorRow, cursorItem, 2);
            }else {
                setPanelLayout(cursorRow, cursorItem, 3);
            }
        }
    }

    /**
     * Slot choice for a bag item. Left and right move over slots 0..5 and refresh the compare
     * rows. Confirm opens the select panel for the bag cell saved in savedRow and savedColumn,
     * with layout 2 for an empty slot and 3 for a filled one. Back restores the bag list.
     */
    private static void updateBagSelect() {
        if(HudPainter.messageVisible) return;
        switch(cursorRow) {
            case 0: {
                if(MainGameCanvas.consumeKey(0x40000)) {
                    isBagMode = false;
                    returnToBagList(4);
                    return;
                }
                if(MainGameCanvas.consumeKey(0x20000) | MainGameCanvas.consumeKey(0x10020)) {
                    isSelectMode = true;
                    if(ItemTables.equipSlots[activeMember][cursorItem] == -1) {
                        setPanelLayout(savedRow, savedColumn, 2);
                        return;
                    }
                    setPanelLayout(savedRow, savedColumn, 3);
                    return;
                }
                if(MainGameCanvas.consumeKey(0x2040)) {
                    if(cursorItem < 5) {
                        cursorItem++;
                    }
                    setupCompare(ItemTables.partyMembers[activeMember], cursorItem, targetId);
                    return;
                }
                if(MainGameCanvas.consumeKey(0x1010)) {
                    if(cursorItem > 0) {
                        cursorItem--;
                    }
                    setupCompare(ItemTables.partyMembers[activeMember], cursorItem, targetId);
                }
                break;
            }
        }
    }

    /**
     * Quantity dialog input. Left and right wrap quantity between 1 and maxCount, so with maxCount
     * 9, left from 1 gives 9. Confirm closes the dialog and runs its kind: kind 0 passes quantity
     * to updateBag and reloads the list, kind 1 buys if unitValue * quantity stones are held, and
     * kind 2 removes the items and adds that many stones.
     */
    private static void updateDialog() {
        if(HudPainter.messageVisible) return;
        if(MainGameCanvas.consumeKey(0x40000)) {
            dialogOpen = false;
            if(dialogType == 0) {
                isActionMenuOpen = true;
            }
        }else if(MainGameCanvas.consumeKey(0x1010)) {
            quantity--;
            if(quantity < 1) quantity = maxCount;
        }else if(MainGameCanvas.consumeKey(0x2040)) {
            quantity++;
            if(quantity > maxCount) quantity = 1;
        }else if(MainGameCanvas.consumeKey(0x30020)) {
            dialogOpen = false;
            switch(dialogType) {
                case 0: {
                    ItemTables.updateBag(targetId, quantity, ItemTables.bagSlots, ItemTables.bagSlots.length);
                    ItemTables.sortItems();
                    loadList(selectedMenuIndex, optionCategories[selectedMenuIndex]);
                    break;
                }
                case 1: {
                    if(unitValue * quantity <= ItemTables.getStones()) {
                        ItemTables.addStones(-(unitValue * quantity));
                        // targetMode picks where a purchase goes. Above 300 the quantity becomes
                        // money, so buying 5 at 2 stones each costs 10 stones and adds 5 money.
                        if(targetMode > 300) {
                            money += quantity;
                        }else if(targetMode >= 0 ) {
                            InventoryScreen.addItem(targetIndex, targetMode, quantity);
                        }else {
                            ItemTables.addItem(targetIndex, quantity, ItemTables.bagSlots, 100);
                            ItemTables.sortItems();
                        }
                        HudPainter.showMessage("", 0xFFFF00);
                    }else {
                        HudPainter.showMessage("", 0xFF0000);
                    }
                    break;
                }
                case 2: {
                    if(targetMode >= 0) {
                        InventoryScreen.consumeItemStack(targetIndex, targetMode, quantity);
                    }else {
                        ItemTables.updateBag(targetIndex, quantity, ItemTables.bagSlots, ItemTables.bagSlots.length);
                        ItemTables.sortItems();
                    }
                    ItemTables.addStones(unitValue * quantity);
                    loadList(selectedMenuIndex, optionCategories[selectedMenuIndex]);
                    break;
                }
            }
            targetMode = -1;
        }
    }

    /**
     * Draws the vertical action list centred on y 180. Because >> binds looser than +, the offset
     * is (actionCount * 32 + 30) >> 1: two actions give 47, a frame from y 133 that is 89 high,
     * and rows 32 apart from y 153. Any exception while drawing ends the call quietly.
     */
    private static void drawActionMenu(Graphics g) {
        if(!isActionMenuOpen) return;
        try {
            HudPainter.resetClip(g);
            HudPainter.drawPanelFrame(g, 260, 180 - (actionCount * 32 + 30 >> 1), 120, actionCount * 32 + 25, 0, 1);
            for(int i = 0; i < actionCount; i++) {
                HudPainter.drawPanelFrame(g, 290, 180 - (actionCount * 32 + 30 >> 1) + 20 + 32 * i, 60, 20, 0, 1);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[actionList[i]], 320, 180 - (actionCount * 32 + 30 >> 1) + 20 + 32 * i + 10, 0xC2AE58, -1, Graphics.VCENTER | Graphics.HCENTER);
            }
            clipToCursorCell(g, 280, 180 - (actionCount * 32 + 30 >> 1) + 20 + 32 * actionIndex + 15);
        } catch (Exception e) {
            return;
        }
    }

    // Applies a recovery item; returns 0 on success, 1 when already full, 2 when fainted, 3 when not fainted
    public static int applyRecovery(int memberIndex, int itemId, int count) {
        // From field 2 on, a category 3 item is a list of (code, value) pairs, (length - 2) >> 1
        // of them, so a row of length 6 has pairs at 2/3 and 4/5. Each value is multiplied by
        // count. An early return keeps the changes already made by earlier pairs and skips the
        // recalculation below.
        int length = ItemTables.itemTable[3][itemId % 100].length;
        for(int i = 0; i < length - 2 >> 1; i++) {
            switch(ItemTables.itemTable[3][itemId % 100][2 + (i << 1)]) {
                // Code 9 raises stat 2 while it is below its maximum. A member at 0 or less
                // returns 2. A member at maximum returns 1, except on screen 8, where stat 2 is
                // set to the maximum and the loop goes on.
                case 9:
                    if(ItemTables.curStats[memberIndex][2] <= 0) {
                        return 2;
                    }
                    if(ItemTables.curStats[memberIndex][2] < ItemTables.baseStats[memberIndex][2]) {
                        ItemTables.curStats[memberIndex][2] += ItemTables.itemTable[3][itemId % 100][2 + (i << 1) + 1] * count;
                        continue;
                    }
                    if(ItemTables.curStats[memberIndex][2] >= ItemTables.baseStats[memberIndex][2] && MainGameCanvas.currentScreen == 8) {
                        ItemTables.curStats[memberIndex][2] = ItemTables.baseStats[memberIndex][2];
                        continue;
                    }
                    return 1;
                // Code 10 does the same for stat 3. On screen 8 at full, it breaks to the line
                // after the switch, which sets stat 3 to its maximum.
                case 10:
                    if(ItemTables.curStats[memberIndex][2] <= 0) {
                        return 2;
                    }
                    if(ItemTables.curStats[memberIndex][3] < ItemTables.baseStats[memberIndex][3]) {
                        ItemTables.curStats[memberIndex][3] += ItemTables.itemTable[3][itemId % 100][2 + (i << 1) + 1] * count;
                        continue;
                    }
                    if(ItemTables.curStats[memberIndex][3] >= ItemTables.baseStats[memberIndex][3] && MainGameCanvas.currentScreen == 8) {
                        break;
                    }
                    return 1;
                // Codes 11 and 12 add to the attack and defense bonus arrays at memberIndex.
                case 11:
                    attackBonus[memberIndex] += ItemTables.itemTable[3][itemId % 100][2 + (i << 1) + 1] * count;
                    continue;
                case 12:
                    defenseBonus[memberIndex] += ItemTables.itemTable[3][itemId % 100][2 + (i << 1) + 1] * count;
                    continue;
                // Code 13 needs stat 2 at 0 or less. It adds value * count when the maximum is
                // above the value and otherwise sets stat 2 to the maximum; a member above 0
                // returns 3.
                case 13:
                    if(ItemTables.curStats[memberIndex][2] <= 0) {
                        if(ItemTables.baseStats[memberIndex][2] > ItemTables.itemTable[3][itemId % 100][2 + (i << 1) + 1]) {
                            ItemTables.curStats[memberIndex][2] += ItemTables.itemTable[3][itemId % 100][2 + (i << 1) + 1] * count;
                            continue;
                        }
                        ItemTables.curStats[memberIndex][2] = ItemTables.baseStats[memberIndex][2];
                        continue;
                    }
                    return 3;
                // Code 14 adds to stat 3 when its maximum is above the value; otherwise it breaks
                // to the line below, which fills stat 3.
                case 14:
                    if(ItemTables.baseStats[memberIndex][3] > ItemTables.itemTable[3][itemId % 100][2 + (i << 1) + 1]) {
                        ItemTables.curStats[memberIndex][3] += ItemTables.itemTable[3][itemId % 100][2 + (i << 1) + 1] * count;
                        continue;
                    }
                    break;
                default:
                    continue;
            }
            ItemTables.curStats[memberIndex][3] = ItemTables.baseStats[memberIndex][3];
        }
        ItemTables.recalcStats(memberIndex);
        ItemTables.refreshMember(memberIndex);
        return 0;
    }

    /**
     * Field 3 of a category 1 item picks the effect: 0..3 add field 4 * count to the hp, mp, speed
     * or luck bonus, and 4 adds that much experience. The member is looked up through
     * partyMembers, and stats are recalculated afterwards.
     */
    public static void applyPetItem(int memberIndex, int itemId, int count) {
        switch(ItemTables.itemTable[1][itemId % 100][3]) {
            case 0:
                hpBonus[ItemTables.partyMembers[memberIndex]] += ItemTables.itemTable[1][itemId % 100][4] * count;
                break;
            case 1:
                mpBonus[ItemTables.partyMembers[memberIndex]] += ItemTables.itemTable[1][itemId % 100][4] * count;
                break;
            case 2:
                speedBonus[ItemTables.partyMembers[memberIndex]] += ItemTables.itemTable[1][itemId % 100][4] * count;
                break;
            case 3:
                luckBonus[ItemTables.partyMembers[memberIndex]] += ItemTables.itemTable[1][itemId % 100][4] * count;
                break;
            case 4:
                ItemTables.addExp(ItemTables.partyMembers[memberIndex], ItemTables.itemTable[1][itemId % 100][4] * count);
                break;
        }
        ItemTables.recalcStats(ItemTables.partyMembers[memberIndex]);
        ItemTables.refreshMember(ItemTables.partyMembers[memberIndex]);
    }

    /**
     * Same mapping as applyPetItem, but a category 2 item keeps the effect in field 4 and the
     * amount in field 5.
     */
    private static void applyUpgradeItem(int memberIndex, int itemId, int count) {
        switch(ItemTables.itemTable[2][itemId % 100][4]) {
            case 0:
                hpBonus[ItemTables.partyMembers[memberIndex]] += ItemTables.itemTable[2][itemId % 100][5] * count;
                break;
            case 1:
                mpBonus[ItemTables.partyMembers[memberIndex]] += ItemTables.itemTable[2][itemId % 100][5] * count;
                break;
            case 2:
                speedBonus[ItemTables.partyMembers[memberIndex]] += ItemTables.itemTable[2][itemId % 100][5] * count;
                break;
            case 3:
                luckBonus[ItemTables.partyMembers[memberIndex]] += ItemTables.itemTable[2][itemId % 100][5] * count;
                break;
            case 4:
                ItemTables.addExp(ItemTables.partyMembers[memberIndex], ItemTables.itemTable[2][itemId % 100][5] * count);
                break;
        }
        ItemTables.recalcStats(ItemTables.partyMembers[memberIndex]);
        ItemTables.refreshMember(ItemTables.partyMembers[memberIndex]);
    }

    /**
     * Confirm applies targetId to the chosen member, once normally or quantity times when
     * subCursor is 2. On success, a single use removes the list entry under the cursor and reloads
     * category 3; any other result shows a popup and leaves the panel open. Right moves on only
     * while the next party slot is not -1 and activeMember is below lastMemberIndex.
     */
    private static void updateRecoveryPanel() {
        if(MainGameCanvas.consumeKey(0x10020) || MainGameCanvas.consumeKey(0x20000)) {
            switch(applyRecovery(ItemTables.partyMembers[activeMember], targetId, subCursor != 2 ? 1 : quantity)) {
                case 0:
                    if(subCursor != 2) {
                        ItemTables.removeListEntry((cursorRow - 1) * 5 + cursorItem);
                        loadList(selectedMenuIndex, (byte)3);
                    }else {
                        subCursor = 0;
                    }
                    HudPainter.showMessage("", 0xC2AE58);
                    isActionMenuOpen = false;
                    isRecoveryPanelOpen = false;
                    quantity = 1;
                    activeMember = 0;
                    return;
                case 1:
                    HudPainter.showPopup("", 0xC2AE58, "\u4e0d\u8981\u518d\u6d6a\u8d39\u4e86\uff01", 0xC2AE58);
                    return;
                case 2:
                    HudPainter.showPopup("", 0xC2AE58, "\u8bf7\u5148\u4f7f\u7528\u56de\u7075\u4e39\uff01", 0xC2AE58);
                    return;
                case 3:
                    HudPainter.showPopup("\u770b\u4f60\u6d3b\u8e66\u4e71\u8df3\u7684", 0xC2AE58, "\u4e0d\u8981\u518d\u6d6a\u8d39\u4e86\uff01", 0xC2AE58);
                    break;
            }
            return;
        }
        if(MainGameCanvas.consumeKey(0x40000)) {
            isRecoveryPanelOpen = false;
            quantity = 1;
            activeMember = 0;
            return;
        }
        if(MainGameCanvas.consumeKey(0x1010)) {
            if(activeMember > 0) {
                activeMember--;
            }
        }else if(MainGameCanvas.consumeKey(0x2040) && activeMember < ItemTables.lastMemberIndex && ItemTables.partyMembers[activeMember + 1] != -1) {
            activeMember++;
        }
    }

    /**
     * Shows the member's bars now and after the item. The preview adds each pair's value times the
     * use count: codes 9 and 13 to the current value of stat 2, codes 10 and 14 to stat 3, and
     * codes 11 and 12 to the two maxima. It does not apply the checks that applyRecovery makes.
     */
    private static void drawRecoveryPanel(Graphics g) {
        if(!isRecoveryPanelOpen ) return;
        HudPainter.drawStyledBox(g, 220, 75, 200, 230, 23);
        int hp = ItemTables.curStats[ItemTables.partyMembers[activeMember]][2];
        int mp = ItemTables.curStats[ItemTables.partyMembers[activeMember]][3];
        int maxHp = ItemTables.baseStats[ItemTables.partyMembers[activeMember]][2];
        int maxMp = ItemTables.baseStats[ItemTables.partyMembers[activeMember]][3];
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[1 + ItemTables.partyMembers[activeMember]], 320, 110, 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
        HudPainter.drawSpriteAt(g, buttonImage1, 0, MainGameCanvas.heldKeys ==  0x2040 ? 44 : 0, 55, 44, 0, 355, 85);
        HudPainter.drawSpriteAt(g, buttonImage1, 0, 0, 55, 44, DirectGraphics.FLIP_HORIZONTAL, 230, 85);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[62], 320, 150, 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
        HudPainter.drawSlotEntry(g, 270, 160, hp, maxHp, 100, 0);
        HudPainter.drawSlotEntry(g, 270, 165, mp, maxMp, 100, 1);
        int length = ItemTables.itemTable[3][targetId % 100].length;
        for(int i = 0; i < length - 2 >> 1; i++) {
            switch(ItemTables.itemTable[3][targetId % 100][2 + (i << 1)]) {
                case 9:
                case 13: {
                    hp += ItemTables.itemTable[3][targetId % 100][2 + (i << 1) + 1] * (subCursor != 2 ? 1 : quantity);
                    break;
                }
                case 10:
                case 14: {
                    mp += ItemTables.itemTable[3][targetId % 100][2 + (i << 1) + 1] * (subCursor != 2 ? 1 : quantity);
                    break;
                }
                case 11: {
                    maxHp += ItemTables.itemTable[3][targetId % 100][2 + (i << 1) + 1] * (subCursor != 2 ? 1 : quantity);
                    break;
                }
                case 12: {
                    maxMp += ItemTables.itemTable[3][targetId % 100][2 + (i << 1) + 1] * (subCursor != 2 ? 1 : quantity);
                    break;
                }
            }
        }
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[82], 320, 215, 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
        HudPainter.drawSlotEntry(g, 270, 225, hp, maxHp, 100, 0);
        HudPainter.drawSlotEntry(g, 270, 230, mp, maxMp, 100, 1);
        for(int i = 0; i < 2; i++) {
            HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 240 + 100 * i, 270);
            HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 240 + slotFrameImage.getWidth() / 2 + 100 * i, 270);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[57 + i], 262 + i * 100, 275, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows the member's name label, the yes/no buttons, and the stat label and amount taken from
     * fields 3 and 4 of the category 1 item.
     */
    private static void drawPetItemPanel(Graphics g) {
        if(!isPetItemPanelOpen) return;
        HudPainter.drawStyledBox(g, 220, 105, 200, 170, 23);
        HudPainter.drawSpriteAt(g, buttonImage1, 0, MainGameCanvas.heldKeys == 0x2040 ? 44 : 0, 55, 44, 0, 355, 135);
        HudPainter.drawSpriteAt(g, buttonImage1, 0, 0, 55, 44, DirectGraphics.FLIP_HORIZONTAL, 230, 135);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[1 + activeMember], 320, 155, 0xC2AE58, -1, Graphics.VCENTER | Graphics.HCENTER);
        for(int i = 0; i < 2; i++) {
            HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 240 + 100 * i , 240);
            HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 240 + slotFrameImage.getWidth() / 2 + 100 * i , 240);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[57 + i], 262 + i * 100, 245, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        }
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[statLabelIds[ItemTables.itemTable[1][targetId % 100][3]]], 280, 200, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawSpriteAt(g, ResourceTable.statusIcons, 14, 0, 11, 11, 0, 328, 205);
        HudPainter.drawDigits(g, ItemTables.itemTable[1][targetId % 100][4], 348, 204, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Upgrade item panel: tabs for members 0 and 1 with the active one highlighted, the quantity,
     * the cost and the gain. The cost is field 3 divided by spiritDivisor before multiplying, so
     * price 150, divisor 2 and quantity 3 show 225. The gain is field 5 times quantity.
     */
    private static void drawUpgradePanel(Graphics g) {
        if(!isUpgradeOpen) return;
        HudPainter.drawStyledBox(g, 220, 80, 200, 200, 23);
        for(int i = 0; i < 2; i++) {
        if(i == activeMember) {
            HudPainter.drawSpriteAt(g, slotFrameImage,slotFrameImage.getWidth() / 2, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 240 + 100 * i, 90);
            HudPainter.drawSpriteAt(g, slotFrameImage, slotFrameImage.getWidth() / 2, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 240 + slotFrameImage.getWidth() / 2  + 100 * i, 90);
        }else {
            HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 240 + 100 * i, 90);
            HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 240 + slotFrameImage.getWidth() / 2 + 100 * i, 90);
        }
        }
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[1], 270, 105, 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[2], 320 + 50, 105, 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
        HudPainter.drawSpriteAt(g, buttonImage1, 0, MainGameCanvas.heldKeys == 0x2040 ? 44 : 0, 55, 44, 0, 355, 150 - 15);
        HudPainter.drawSpriteAt(g, buttonImage1, 0, 0, 55, 44, DirectGraphics.FLIP_HORIZONTAL, 230, 150 - 15);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[78], 295, 155, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawDigits(g, quantity, 345, 158, 2, Graphics.TOP | Graphics.HCENTER);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[59], 260, 195, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[23], 308, 195, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawDigits(g, ItemTables.itemTable[2][targetId % 100][3] / MainGameCanvas.spiritDivisor * quantity, 385, 201, 2, Graphics.TOP | Graphics.RIGHT);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[statLabelIds[ItemTables.itemTable[2][targetId % 100][4]]], 280, 215, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawSpriteAt(g, ResourceTable.statusIcons, 14, 0, 11, 11, 0, 328, 220);
        HudPainter.drawDigits(g, ItemTables.itemTable[2][targetId % 100][5] * quantity, 348, 221, 2, Graphics.TOP | Graphics.LEFT);
        for(int i = 0; i < 2; i++) {
            HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 240 + 100 * i, 240);
            HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 240 + slotFrameImage.getWidth() / 2 + 100 * i, 240);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[57 + i], 240 + 22 + i * 100, 240 + 5, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Confirm runs actionList[actionIndex]. Up and down wrap through the actions, so down from the
     * last of three returns to the first. Back closes the menu. A left press, or failing that a
     * right press, is consumed and ignored, so it does not reach the page underneath.
     */
    private static void updateActionMenu() {
        if(MainGameCanvas.consumeKey(0x10020) || MainGameCanvas.consumeKey(0x20000))  {
            switch(actionList[actionIndex]) {
                case 26: {
                    isActionMenuOpen = false;
                    return;
                }
                case 28: {
                    isPanelOpen = true;
                    break;
                }
                case 30: {
                    isActionMenuOpen = false;
                    subCursor = 0;
                    isSelectMode = true;
                    setPanelLayout(0, cursorItem, 1);
                    return;
                }
                case 31:
                case 32: {
                    isActionMenuOpen = false;
                    openEquipItemList(4);
                    return;
                }
                case 48: {
                    isActionMenuOpen = false;
                    InventoryScreen.openMode(9);
                    return;
                }
                // Action 53 depends on the option tab. On 49 it opens the upgrade panel with the
                // owned count as the limit; on 51 it either grants experience directly or opens
                // the recovery panel; on 52 it starts choosing a slot for the item.
                case 53: {
                    switch(optionIds[selectedMenuIndex]) {
                        case 49: {
                            openUpgrade(targetId, 1, listEntries[(cursorRow - 1) * 5 + cursorItem][1]);
                            return;
                        }
                        case 51: {
                            // Rows longer than 4 keep the effect code and amount in fields 4 and
                            // 5, shorter rows in fields 2 and 3. Code 4 gives that amount as
                            // experience to member 0 and passes one item to updateBag without
                            // opening a panel.
                            if(ItemTables.itemTable[targetId / 100][targetId % 100].length > 4) {
                                if(ItemTables.itemTable[targetId / 100][targetId % 100][4] == 4) {
                                    ItemTables.addExp(0, ItemTables.itemTable[targetId / 100][targetId % 100][5]);
                                    ItemTables.updateBag(targetId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                    HudPainter.showMessageWithValue("", 0x00FF00, ItemTables.itemTable[targetId / 100][targetId % 100][5]);
                                    ItemTables.sortItems();
                                    loadList(selectedMenuIndex, optionCategories[selectedMenuIndex]);
                                    isActionMenuOpen = false;
                                    break;
                                }
                                openRecoveryPanel(targetId);
                                break;
                            }
                            if(ItemTables.itemTable[targetId / 100][targetId % 100][2] == 4) {
                                ItemTables.addExp(0, ItemTables.itemTable[targetId / 100][targetId % 100][3]);
                                ItemTables.updateBag(targetId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                HudPainter.showMessageWithValue("", 0x00FF00, ItemTables.itemTable[targetId / 100][targetId % 100][3]);
                                ItemTables.sortItems();
                                loadList(selectedMenuIndex, optionCategories[selectedMenuIndex]);
                                isActionMenuOpen = false;
                                break;
                            }
                            openRecoveryPanel(targetId);
                            break;
                        }
                        case 52: {
                            isActionMenuOpen = false;
                            activeMember = 0;
                            isBagMode = true;
                            openEquipSlotSelect(2);
                            break;
                        }
                        default:
                            return;
                    }
                    break;
                }
                // Action 54 opens dialog kind 0 for the entry under the cursor, bounded by that
                // entry's count.
                case 54: {
                    openDialog((byte)0, listEntries[(cursorRow - 1) * 5 + cursorItem][1], listEntries[(cursorRow - 1) * 5 + cursorItem][0], 0);
                    return;
                }
                case 100:
                case 101: {
                    return;
                }
                case 117: {
                    isActionMenuOpen = false;
                    InventoryScreen.removeSelectedItem();
                    return;
                }
                // Action 120 needs at least one pet; without one, a message is shown and the menu
                // stays open.
                case 120: {
                    if(ItemTables.petCount > 0) {
                        isActionMenuOpen = false;
                        openPetItemPanel(targetId, 1);
                        return;
                    }
                    HudPainter.showMessage("", 0xC2AE58);
                    return;
                }
            }
        }else if(MainGameCanvas.consumeKey(0x40000)) {
            isActionMenuOpen = false;
        }else if(MainGameCanvas.consumeKey(0x8100)) {
            // The pre-increment stores actionIndex + 1 before the comparison, and the index wraps
            // to 0 past the last action.
            actionIndex = ++actionIndex > actionCount - 1 ? 0 : actionIndex;
        }else if(MainGameCanvas.consumeKey(0x4004)) {
            actionIndex = actionIndex - 1 < 0 ? actionCount - 1 : actionIndex - 1;
        }else if(!MainGameCanvas.consumeKey(0x1010)) {
            MainGameCanvas.consumeKey(0x2040);
        }
    }

    /**
     * Draws the level label and value. For index 2 and up, it also draws a grade as two labels,
     * tier 129 + grade / 9 and step 37 + grade % 9, dropping the step from grade 27; grade 12
     * gives labels 130 and 40. The grade is read for activeMember, not for memberIndex.
     */
    public static void drawLevelAndGrade(Graphics g, int x, int y, int memberIndex) {
        if(memberIndex >= 2) {
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[128], x + 70, y, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[129 + ItemTables.petGrades[ItemTables.partyMembers[activeMember]] / 9], x + 60 + 48, y, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
            if(ItemTables.petGrades[ItemTables.partyMembers[activeMember]] < 27) {
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[37 + ItemTables.petGrades[ItemTables.partyMembers[activeMember]] % 9], x + 60 + 48 + 32, y, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
            }
        }
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[8], x, y, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, ItemTables.getLevel(memberIndex), x + 48, y + 2, 0);
    }

    /**
     * Coin bar in the lower right: the stones count from ItemTables beside the first coin cell,
     * money beside the second.
     */
    public static void drawHeader(Graphics g) {
        HudPainter.resetClip(g);
        HudPainter.drawStyledBox(g, 425, 315, 160, 30, 22);
        HudPainter.drawSpriteAt(g, coinIcon, 0, 0, 26, 22, 0, 440, 320);
        HudPainter.drawSpriteAt(g, coinIcon, 26, 0, 26, 22, 0, 510, 320);
        HudPainter.drawDigits(g, ItemTables.getStones(), 490, 335, 2, Graphics.BOTTOM | Graphics.HCENTER);
        HudPainter.drawDigits(g, money, 560, 335, 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Draws two overlapping portrait panels for member 0 or 1, layered in opposite order; any
     * other index draws nothing.
     */
    private static void drawHeroPanels(Graphics g, int partyIndex) {
        if(partyIndex == 0) {
            HudPainter.drawSpriteAt(g, panelImageC, 0, 0, 73 + 72, 166, 0, 165 + 15, 2);
            HudPainter.drawSpriteAt(g, panelImageA, 0, 0, 91 + 91, 167, 0, 120, 0);
        }else if(partyIndex == 1) {
            HudPainter.drawSpriteAt(g, panelImageB, 0, 0, 91 + 91, 167, 0, 120 + 20, 0);
            HudPainter.drawSpriteAt(g, panelImageD, 0, 0, 73 + 72, 166, 0, 128, 2);
        }
    }

    /**
     * Draws a number 3 pixels lower than asked, with optional icons from the small icon sheet.
     * Mode 1 puts the cell at x 77 in front, mode 2 puts the cell at x 84 after the number, mode 3
     * does both, mode 4 uses a large icon and size 3 digits, and any other mode draws bare digits.
     * The trailing icon is placed from drawDigits' return value times 5 pixels.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int mode) {
        y += 3;
        switch(mode) {
            case 1: {
                HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 77, 0, 7, 10, 0, x, y);
                HudPainter.drawDigits(g, value, x + 6, y, 2, 0);
                return;
            }
            case 2: {
                int width = HudPainter.drawDigits(g, value, x, y, 2, 0);
                HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 84, 0, 8, 10, 0, x + 3 + width * 5, y);
                return;
            }
            case 3: {
                HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 77, 0, 7, 10, 0, x, y);
                int width = HudPainter.drawDigits(g, value, x + 6, y, 2, 0);
                HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 84, 0, 8, 10, 0, x + 7 + width * 5, y);
                return;
            }
            case 4: {
                HudPainter.drawSpriteAt(g, ResourceTable.icons[3], 150, 0, 15, 23, 0, x + 2, y);
                HudPainter.drawDigits(g, value, x + 17, y, 3, 0);
                return;
            }
            default: {
                HudPainter.drawDigits(g, value, x, y, 2, 0);
                return;
            }
        }
    }

    /**
     * Picks label 74 when the current slot's field 3 is not -1 and label 73 otherwise, and clears
     * pendingChoice.
     */
    private static void initSlotMessage() {
        if(MainGameCanvas.slotData[MainGameCanvas.slotIndex][3] != -1) {
            messageId = 74;
        }else {
            messageId = 73;
        }
        pendingChoice = false;
    }

    /**
     * A single option is drawn highlighted near x 320. Several options are spaced optionSpacing
     * apart from x 170, so four options at spacing 90 start at 170, 260, 350 and 440. The selected
     * one uses the right half of slotFrameImage and yellow text.
     */
    private static void drawOptionTabs(Graphics g, int selectedIndex) {
        if(optionCount == 1) {
            HudPainter.drawSpriteAt(g, slotFrameImage, slotFrameImage.getWidth() / 2, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 320, 22);
            HudPainter.drawSpriteAt(g, slotFrameImage, slotFrameImage.getWidth() / 2, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 320 + slotFrameImage.getWidth() / 2, 22);
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[optionIds[0]], 350, 36, 0xFFFF00, -1, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        for(int i = 0; i < optionCount; i++) {
            if(i == selectedIndex) {
                HudPainter.drawSpriteAt(g, slotFrameImage, slotFrameImage.getWidth() / 2, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 170 + optionSpacing * i, 22);
                HudPainter.drawSpriteAt(g, slotFrameImage, slotFrameImage.getWidth() / 2, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 170 + slotFrameImage.getWidth() / 2 + optionSpacing * i, 22);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[optionIds[i]], 200 + optionSpacing * i, 35, (i == selectedIndex ? 0xFFFF00 : 0x000000), -1, Graphics.VCENTER | Graphics.HCENTER);
            }else {
                HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), 0, 170 + optionSpacing * i, 22);
                HudPainter.drawSpriteAt(g, slotFrameImage, 0, 0, slotFrameImage.getWidth() / 2, slotFrameImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL, 170 + slotFrameImage.getWidth() / 2 + optionSpacing * i, 22);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[optionIds[i]], 200 + optionSpacing * i, 35, 0xFFFFFF, -1, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws a 5 x 3 window of the list starting at entry listScroll * 5, in cells 72 wide and 57
     * high. The highlight is cell cursorItem + 5 * ((cursorRow - 1) - listScroll), with -1 in
     * place of cursorRow - 1 on row 0, which puts it off the grid. Row 5, listScroll 3 and column
     * 2 give cell 7.
     */
    private static void drawItemGrid(Graphics g, int x, int y, int row) {
        HudPainter.drawStyledBox(g, 150, 60, 440, 175, 21);
        HudPainter.drawSpriteAt(g, buttonImage, 0, 0, 44, 55, 0, x + 320 + 35, y + 15);
        HudPainter.drawSpriteAt(g, buttonImage, 0, 0, 44, 55, DirectGraphics.FLIP_VERTICAL, x + 320 + 35, y + 110);
        HudPainter.drawSpriteAt(g, eButtonImage, 0, 0, 41, 50, 0, x - 22, y + 190);
        HudPainter.drawSpriteAt(g, eButtonImage, 0, 0, 41, 50, DirectGraphics.FLIP_HORIZONTAL, x + 19, y + 190);
        // The label under the grid depends on menuType and, for types 1 and 5, on the page icon.
        switch(menuType) {
            case 0:
            case 2: {
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[53], x, y+205, 0xFFFFFF, -1, 0);
                break;
            }
            case 1:
            case 5: {
                if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 100) {
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[100], x, y+205, 0xFFFFFF, -1, 0);
                    break;
                }
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[101], x, y+205, 0xFFFFFF, -1, 0);
                break;
            }
            case 4: {
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[100], x, y+205, 0xFFFFFF, -1, 0);
                break;
            }
        }
        for(int i = 0; i < 15; i++) {
            int x1 = x + i % 5 * 72 + 2;
            int y1 = y + i / 5 * 57 + 2;
        if(cursorItem + 5 * ((row == 0 ? -1 : row - 1) - listScroll ) == i) {
            HudPainter.drawSpriteAt(g, equipBagBgImage, 52, 0, 52, 53, 0, x1 - 8, y1 + 5);
        }else {
            HudPainter.drawSpriteAt(g, equipBagBgImage, 0, 0, 52, 53, 0, x1 - 8, y1 + 5);
        }
        // Icons are drawn only in filled cells, and only while an option tab is chosen and
        // cursorItem is not -1.
        if(listCount > i + listScroll * 5 && cursorItem >= 0 && selectedMenuIndex >= 0) {
            short itemId;
            // Ids of 600 and above come from skillSheet by template column and show the count from
            // field 13. Ids 401..599 show the coin icon. Lower ids use item field 1 on itemSheet.
            // Counts are hidden under battle commands 3 and 8 and on page icon 100.
            if((itemId = listEntries[i + listScroll *5][0]) >= 600) {
                HudPainter.drawSpriteAt(g, skillSheet, ItemTables.itemTemplates[itemId % 100][2] * 38, 0, 38, 38, 0, x1, y1 + 10);
                if(BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8 && MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] != 100) {
                    HudPainter.drawDigits(g, listEntries[i + listScroll *5][13], x1 + 48 -12, y1  + 48, 2, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }else if(itemId > 400) {
                HudPainter.drawSpriteAt(g, coinIcon, 25, 0, 28, 22, 0, x1 + 4, y1 + 17);
            }else {
                HudPainter.drawSpriteAt(g, itemSheet, ItemTables.itemTable[itemId / 100][itemId % 100][1] % iconColumns * 38, ItemTables.itemTable[itemId / 100][itemId % 100][1] / iconColumns * 38, 38, 38, 0, x1 -1, y1 + 10);
                if(BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8 && MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] != 100) {
                    HudPainter.drawDigits(g, listEntries[i + listScroll *5][1], x1 + 48, y1 + 48 + 5, 2, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
        }
    }

    /**
     * Lists each (code, value) pair of the item with its label and value. offsetX grows by 15 and
     * offsetY by 10 on every even pair index, so pairs are placed two to a row. Codes 10 and 14
     * scale offsetY by the pair count to find their line.
     */
    private static void drawRecoveryItemCard(Graphics g, int x, int y, int category, int index) {
        int offsetX = 0;
        int offsetY = 0;
        int length = ItemTables.itemTable[category][index].length;
        HudPainter.drawShortGlyphs(g, ItemTables.itemDescs[category][index], 400, y + 15, 0xC2AE58, -1, Graphics.VCENTER | Graphics.HCENTER);
        offsetX += 30;
        offsetY += 10;
        for(int i = 0; i < length - 2 >> 1; i++) {
            if(i % 2 == 0) {
                offsetX += 15;
                offsetY += 10;
            }
            switch(ItemTables.itemTable[category][index][2 + (i << 1)]) {
                case 4: {
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[105], x + 15 + i % 2 * 95, y + 5 + offsetX, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    drawNumber(g, ItemTables.itemTable[category][index][2 + (i << 1) + 1], x + 64 + i % 2 * 95 + 20, y + offsetX + 4, 1);
                    break;
                }
                case 9: {
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[107], x - 10 + offsetX, y + 10 + offsetY, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    drawNumber(g, ItemTables.itemTable[category][index][2 + (i << 1) + 1], x + 64 + offsetX, y + offsetY + 9, 1);
                    break;
                }
                case 10: {
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[108], x - 10 + offsetX, y + 10 + offsetY * (length - 2 >> 1), 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    drawNumber(g, ItemTables.itemTable[category][index][2 + (i << 1) + 1], x + 64 + offsetX, y + 9 + offsetY * (length - 2 >> 1) - 1, 1);
                    break;
                }
                case 11: {
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[95], x + 15 + i % 2 * 95, y + 5 + offsetX, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    drawNumber(g, ItemTables.itemTable[category][index][2 + (i << 1) + 1], x + 64 + i % 2 * 95 + 20, y + offsetX + 4, 1);
                    break;
                }
                case 12: {
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[96], x + 15 + i % 2 * 95, y + 5 + offsetX, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    drawNumber(g, ItemTables.itemTable[category][index][2 + (i << 1) + 1], x + 64 + i % 2 * 95 + 20, y + offsetX + 4, 1);
                    break;
                }
                case 13: {
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[107], x - 10 + offsetX, y + 10 + offsetY, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    drawNumber(g, ItemTables.itemTable[category][index][2 + (i << 1) + 1], x + 64 + offsetX, y + offsetY + 9, 1);
                    break;
                }
                case 14: {
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[108], x - 10 + offsetX, y + 10 + offsetY * (length - 2 >> 1), 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
                    drawNumber(g, ItemTables.itemTable[category][index][2 + (i << 1) + 1], x + 64 + offsetX, y + 9 + offsetY * (length - 2 >> 1) - 1, 1);
                    break;
                }
            }
        }
        // The price shown is field 0: halved on page icon 101, doubled under battle commands 3 and
        // 8, and unchanged otherwise. A price of 40 shows 20, 80 or 40.
        if(MainGameCanvas.showPriceLabel) {
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[79], x + 230, y + 50, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
            short price = ItemTables.itemTable[category][index][0];
            HudPainter.drawDigits(g, BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8 ? (MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 101 ? price >> 1 : price) : price << 1, x + 280, y + 55, 2, 0);
        }
    }

    /**
     * Pet item card: the description, the stat label from field 3 with its amount in field 4, and
     * the price under the same rule as the other cards.
     */
    private static void drawPetItemCard(Graphics g, int category, int index, int x, int y) {
        HudPainter.drawShortGlyphs(g, ItemTables.itemDescs[category][index], x, y, 0xC2AE58, -1, Graphics.VCENTER | Graphics.HCENTER);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[statLabelIds[ItemTables.itemTable[category][index][3]]], x - 100, y + 15, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[56], x - 50, y + 15, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawDigits(g, ItemTables.itemTable[category][index][4], x, y + 15 + 2, 2, 0);
        if(MainGameCanvas.showPriceLabel) {
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[79], x + 50, y + 35, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
            short price = ItemTables.itemTable[category][index][0];
            HudPainter.drawDigits(g, BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8 ? (MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 101 ? price >> 1 : price) : price << 1, x + 48 + 60, y + 40, 2, 0);
        }
    }

    /**
     * Upgrade item card: like the pet item card, but with the stat in field 4 and the amount in
     * field 5.
     */
    private static void drawUpgradeItemCard(Graphics g, int category, int index) {
        HudPainter.drawShortGlyphs(g, ItemTables.itemDescs[category][index], 400, 255, 0xC2AE58, -1, Graphics.VCENTER | Graphics.HCENTER);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[statLabelIds[ItemTables.itemTable[category][index][4]]], 260, 275, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[56], 310, 275, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawDigits(g, ItemTables.itemTable[category][index][5], 350, 277, 2, 0);
        if(MainGameCanvas.showPriceLabel) {
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[79], 450, 290, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
        short price = ItemTables.itemTable[category][index][0];
        HudPainter.drawDigits(g, BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8 ? (MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 101 ? price >> 1 : price) : price << 1, 498, 296, 2, 0);
        }
    }

    private static void drawInfoCard(Graphics g, int x, int y) {
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[29], 400, y + 55 - 35, 0xC2AE58, -1, Graphics.VCENTER | Graphics.HCENTER);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[79], x + 15, y + 50, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
        // The value printed on this card is the constant 2.
        HudPainter.drawDigits(g, 2, x + 15 + 48, y + 55 + 1, 2, 0);
    }

    /**
     * Equipment card: the description chosen by field 2 with grade label 36 + field 3, the stat
     * named by field 6 with its value, and the chance from field 4. A non-zero field 7 is shown
     * with the trailing icon; otherwise field 8 is shown without it. In the equip picker the
     * compare rows are added.
     */
    private static void drawEquipCard(Graphics g, int x, int y, int category, int index) {
        HudPainter.drawShortGlyphs(g, ItemTables.itemDescs[0][ItemTables.itemTable[category][index][2]], 400, y + 13, 0xFFFFFF, -1, Graphics.TOP | Graphics.RIGHT);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.itemTable[category][index][3]], 400, y + 13, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[statLabelIds[getItemField(category, index, 6)]], x + 15, y + 30, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 77, 0, 7, 10, 0, x + 5 + 64 + 32, y + 30 + 1);
        if(ItemTables.itemTable[category][index][7] != 0) {
            HudPainter.drawDigits(g, ItemTables.itemTable[category][index][7], x + 5 + 64 + 32 + 30, y + 30 + 1, 2, Graphics.TOP | Graphics.RIGHT);
            HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 84, 0, 8, 10, 0, x + 5 + 64 + 32 + 30, y + 30 + 2);
        }else {
            HudPainter.drawDigits(g, ItemTables.itemTable[category][index][8], x + 5 + 64 + 32 + 30, y + 30 + 1, 2, Graphics.TOP | Graphics.RIGHT);
        }
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[55], x + 15, y + 50, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawDigits(g, ItemTables.itemTable[category][index][4], x + 15 + 64 + 32 + 20, y + 50 + 1, 2, Graphics.TOP | Graphics.RIGHT);
        HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 84, 0, 8, 10, 0, x + 15 + 64 + 32 + 20, y + 50 + 1);
        if(isEquipMode) {
            drawCompareRow(g, x + 180, y + 30, index);
        }
        if(MainGameCanvas.showPriceLabel) {
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[79], x + 200, y + 60, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
            short price = ItemTables.itemTable[category][index][0];
            HudPainter.drawDigits(g, BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8 ? (MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 101 ? price >> 1 : price) : price << 1, x + 200 + 48, y + 65 + 1, 2, 0);
        }
    }

    /**
     * Row 0 (incoming) and row 1 (outgoing) each show a direction icon, the x 14 cell for 0, x 36
     * for 2 and x 25 otherwise, followed by the amount. The outgoing slot is savedColumn in the
     * equip picker and cursorItem otherwise. Row 1 gets its trailing icon when the outgoing item's
     * stat code is 6 to 11.
     */
    private static void drawCompareRow(Graphics g, int x, int y, int itemIndex) {
        if(compareSlots[0] != null) {
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[statLabelIds[getItemField(0, itemIndex, 6)]], x, y, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
            y += 5;
            if(compareSlots[0][1] == 0) {
                HudPainter.drawSpriteAt(g, ResourceTable.statusIcons, 14, 0, 11, 11, 0, x + 48, y);
            }else if(compareSlots[0][1] == 2) {
                HudPainter.drawSpriteAt(g, ResourceTable.statusIcons, 36, 0, 11, 11, 0, x + 48, y);
            }else {
                HudPainter.drawSpriteAt(g, ResourceTable.statusIcons, 25, 0, 11, 11, 0, x + 48, y);
            }
            HudPainter.drawDigits(g, compareSlots[0][2], x + 48 + 40 + 16, y + 1, 2, Graphics.TOP | Graphics.RIGHT);
            if(ItemTables.itemTable[0][itemIndex % 100][7] != 0) {
            HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 84, 0, 8, 10, 0, x + 48 + 40 + 16, y + 1);
            }
        }
        if(compareSlots[1] != null) {
            if(isEquipMode) {
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[statLabelIds[getItemField(0, ItemTables.equipSlots[ItemTables.partyMembers[activeMember]][savedColumn], 6)]], x, y + 15, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
            }else if(isBagMode) {
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[statLabelIds[getItemField(0, ItemTables.equipSlots[ItemTables.partyMembers[activeMember]][cursorItem], 6)]], x, y + 15, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
            }
            if(compareSlots[1][1] == 0) {
                HudPainter.drawSpriteAt(g, ResourceTable.statusIcons, 14, 0, 11, 11, 0, x + 48, y + 15);
            }else if(compareSlots[1][1] == 2) {
                HudPainter.drawSpriteAt(g, ResourceTable.statusIcons, 36, 0, 11, 11, 0, x + 48, y + 15);
            }else {
                HudPainter.drawSpriteAt(g, ResourceTable.statusIcons, 25, 0, 11, 11, 0, x + 48, y + 15);
            }
            HudPainter.drawDigits(g, compareSlots[1][2], x + 48 + 40 + 16, y + 15 + 1, 2, Graphics.TOP | Graphics.RIGHT);
            if(getItemField(0, ItemTables.equipSlots[ItemTables.partyMembers[activeMember]][isEquipMode ? savedColumn : cursorItem], 6) == 11 || getItemField(0, ItemTables.equipSlots[ItemTables.partyMembers[activeMember]][isEquipMode ? savedColumn : cursorItem], 6) == 6 || getItemField(0, ItemTables.equipSlots[ItemTables.partyMembers[activeMember]][isEquipMode ? savedColumn : cursorItem], 6) == 7 || getItemField(0, ItemTables.equipSlots[ItemTables.partyMembers[activeMember]][isEquipMode ? savedColumn : cursorItem], 6) == 8 || getItemField(0, ItemTables.equipSlots[ItemTables.partyMembers[activeMember]][isEquipMode ? savedColumn : cursorItem], 6) == 9 || getItemField(0, ItemTables.equipSlots[ItemTables.partyMembers[activeMember]][isEquipMode ? savedColumn : cursorItem], 6) == 10) {
                HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 84, 0, 8, 10, 0, x + 48 + 32 + 33, y + 15 + 1);
            }
        }
    }

    /**
     * Rebuilds listEntries for an option tab. Option 48 takes each inventory item whose field 0 is
     * not negative, as id 600 plus its field 4, with count 1 and the source row copied from field
     * 2. Options 49..52 copy each bag slot whose id / 100 equals the category, so id 305 matches
     * category 3. Other options leave the list empty.
     */
    public static void loadList(int tabIndex, byte category) {
        listCount = 0;
        switch(optionIds[tabIndex]) {
            case 48: {
                for(int i = 0; i < ItemTables.inventoryItems.length; i++) {
                    for(int j = 0; j < ItemTables.inventoryItems[i].length; j++) {
                        if(ItemTables.inventoryItems[i][j][0] <= -1) continue;
                        listEntries[listCount] = new short[ItemTables.inventoryItems[i][j].length + 2];
                        listEntries[listCount][0] = (short) (600 + ItemTables.inventoryItems[i][j][4]);
                        listEntries[listCount][1] = 1;
                        System.arraycopy(ItemTables.inventoryItems[i][j], 0, listEntries[listCount], 2, ItemTables.inventoryItems[i][j].length);
                        listCount++;
                    }
                }
                break;
            }
            case 49:
            case 50:
            case 51:
            case 52: {
                for(int i = 0; i < ItemTables.bagSlots.length; i++) {
                    if(ItemTables.bagSlots[i][0] > -1 && ItemTables.bagSlots[i][0] / 100 == category) {
                        listEntries[listCount] = new short[ItemTables.bagSlots[i].length];
                        System.arraycopy(ItemTables.bagSlots[i], 0, listEntries[listCount], 0, ItemTables.bagSlots[i].length);
                        listCount++;
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the list from a table of rows whose field 0 is a packed id, filtered by category.
     * Option 29 keeps the id and field 1; options 49..52 add count 1 and a copy of the item row;
     * option 48 adds count 1 and a copy of the template, filtered by level unless showAll is set.
     */
    private static void loadFilteredList(int tabIndex, byte category, short[][] items) {
        listCount = 0;
        switch(optionIds[tabIndex]) {
            case 29: {
                for(int i = 0; i < items.length; i++) {
                    if(items[i][0] / 100 != category) continue;
                    listEntries[listCount] = new short[2];
                    listEntries[listCount][0] = items[i][0];
                    listEntries[listCount][1] = items[i][1];
                    listCount++;
                }
                break;
            }
            case 48: {
                for(int i = 0; i < items.length; i++) {
                    if((items[i][0] / 100) != category) continue;
					// At level 90 or more, only templates whose field 5 is at least 60 pass. Below
					// 90, field 5 / 30 must equal the leader's level / 30, so level 45 accepts
					// field 5 values from 30 to 59.
					if(!ItemTables.showAll){
					if(ItemTables.getLevel(0) >= 90){
					if(ItemTables.itemTemplates[items[i][0] % 100][5] / 30 >= 2){
					listEntries[listCount] = new short[getItemInfo(items[i][0]).length + 2];
					listEntries[listCount][0] = items[i][0];
					listEntries[listCount][1] = 1;
					System.arraycopy(getItemInfo(items[i][0]), 0, listEntries[listCount], 2, getItemInfo(items[i][0]).length);
					listCount++;
					}
					}else if(ItemTables.getLevel(0) / 30 == ItemTables.itemTemplates[items[i][0] % 100][5] / 30){
                    listEntries[listCount] = new short[getItemInfo(items[i][0]).length + 2];
                    listEntries[listCount][0] = items[i][0];
                    listEntries[listCount][1] = 1;
                    System.arraycopy(getItemInfo(items[i][0]), 0, listEntries[listCount], 2, getItemInfo(items[i][0]).length);
                    listCount++;
					}
					}else{
					listEntries[listCount] = new short[getItemInfo(items[i][0]).length + 2];
                    listEntries[listCount][0] = items[i][0];
                    listEntries[listCount][1] = 1;
                    System.arraycopy(getItemInfo(items[i][0]), 0, listEntries[listCount], 2, getItemInfo(items[i][0]).length);
                    listCount++;
					}
                }
                break;
            }
            case 49:
            case 50:
            case 51:
            case 52: {
                for(int i = 0; i < items.length; i++) {
                    if(items[i][0] / 100 != category) continue;
                    listEntries[listCount] = new short[getItemData(items[i][0]).length + 2];
                    listEntries[listCount][0] = items[i][0];
                    listEntries[listCount][1] = 1;
                    System.arraycopy(getItemData(items[i][0]), 0, listEntries[listCount], 2, getItemData(items[i][0]).length);
                    listCount++;
                }
                break;
            }
        }
    }

    /**
     * Returns the table row itself rather than a copy; the list builders copy it with
     * System.arraycopy, so editing a list row leaves the table alone.
     */
    private static short[] getItemData(int itemIndex) {
        return ItemTables.itemTable[itemIndex / 100][itemIndex % 100];
    }

    /**
     * Looks the template up by the index part only, ignoring the category.
     */
    private static short[] getItemInfo(int itemIndex) {
        return ItemTables.itemTemplates[itemIndex % 100];
    }

    /**
     * Enters a page and sets its cursor defaults. Modes without a case, 4 among them, reset the
     * grid and load the first list for menuType. cursorRow is set to 0 at the end whatever the
     * mode.
     */
    public static void setMode(int screenIndex) {
        screenMode = (byte)screenIndex;
        switch(screenIndex) {
            case 0: {
                cursorItem = -1;
                selectedMenuIndex = -1;
                break;
            }
            case 1: {
                cursorItem = 0;
                InventoryScreen.scrollOffset = 0;
                break;
            }
            case 2: {
                cursorItem = 0;
                selectedMenuIndex = 0;
                cursorRow = 0;
                scrollOffset = -1;
                break;
            }
            case 3: {
                cursorItem = 0;
                cursorRow = 0;
                scrollOffset = -1;
                if(ItemTables.petCount > 0) {
                    PetMenu.selectedPet = 0;
                    activeMember = 2;
                }
                break;
            }
            case 5:
            case 6: {
                quantity = 1;
                cursorItem = 0;
                scrollOffset = 0;
                break;
            }
            case 8: {
                cursorItem = 0;
                cursorRow = 0;
                selectedMenuIndex = 0;
                break;
            }
            default: {
                listScroll = 0;
                selectedMenuIndex = 0;
                cursorItem = 0;
                // menuType 0 loads category 2. Types 1 and 5 load from their table on page icon
                // 100 and from the bag category 2 otherwise. Type 2 loads category 3 from the bag,
                // and type 4 loads category 3 from skillList.
                switch(menuType) {
                    case 0: {
                        loadList(selectedMenuIndex, (byte)2);
                        break;
                    }
                    case 1: {
                        if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 100) {
                            loadFilteredList(selectedMenuIndex, (byte)3, ItemTables.shopList);
                            break;
                        }
                        loadList(selectedMenuIndex, (byte)2);
                        break;
                    }
                    case 2: {
                        loadList(selectedMenuIndex, (byte)3);
                        break;
                    }
                    case 4: {
                        loadFilteredList(selectedMenuIndex, (byte)3, ItemTables.skillList);
                        break;
                    }
                    case 5: {
                        if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 100) {
                            loadFilteredList(selectedMenuIndex, ItemTables.equipShopType, ItemTables.equipList);
                            break;
                        }
                        loadList(selectedMenuIndex, (byte)2);
                        break;
                    }
                }
                break;
            }
        }
        cursorRow = 0;
    }

    /**
     * Row 0 browses the five rows, and up from the first row goes back to the tab list through
     * setMode(0). Confirm enters a row, except that saving is refused with a message while a Bonus
     * mini game runs. Entering the text row first sets up its scroll window.
     */
    private static void updateSystemMenu() {
        switch(cursorRow) {
            case 0: {
                if(MainGameCanvas.consumeKey(0x40000)) {
                    closeMenu();
                    ResourceTable.replayMusic(ResourceTable.lastMusic);
                }else if(MainGameCanvas.consumeKey(0x20000) |  MainGameCanvas.consumeKey(0x10020)) {
                    switch(systemMenuIds[cursorItem]) {
                        case 67: {
                            if(Bonus.miniGameState == 1) {
                                HudPainter.showMessage("\u5c0f\u6e38\u620f\u4e2d\u4e0d\u80fd\u5b58\u6863", 0xFF0000);
                                return;
                            }
                            break;
                        }
                        case 69: {
                            setupScrollList();
                            break;
                        }
                    }
                    cursorRow = 1;
                }else if(MainGameCanvas.consumeKey(0x8100)) {
                    if(cursorItem < systemMenuIds.length - 1) {
                        cursorItem++;
                    }
                }else if(MainGameCanvas.consumeKey(0x4004)) {
                    if(cursorItem > 0) {
                        cursorItem--;
                    }else if(cursorItem == 0) {
                        setMode(0);
                    }
                }
                break;
            }
            case 1: {
                // Back leaves the sub-panel, but the switch below still runs in the same frame.
                if(MainGameCanvas.consumeKey(0x40000)) {
                    confirmOpen = false;
                    cursorRow = 0;
                }
                switch(systemMenuIds[cursorItem]) {
                case 67: {
                    // Save flow: confirm opens the result box and writes the slot, and once
                    // written, any key closes the box. The 0x3050 mask toggles between slots 0 and
                    // 1.
                    if(pendingChoice) {
                        if(MainGameCanvas.consumeAnyKey()) {
                            cursorRow = 0;
                            pendingChoice = false;
                            confirmOpen = false;
                        }
                    }
                    else if(MainGameCanvas.consumeKey(0x30020)) {
                        if(!confirmOpen) {
                            confirmOpen = true;
                            saveToSlot((byte)MainGameCanvas.slotIndex);
                        }
                    }else if(MainGameCanvas.consumeKey(0x3050)) {
                        MainGameCanvas.slotIndex = (MainGameCanvas.slotIndex + 1) % 2;
                    }
                    break;
                }
                case 68: {
                    // Volume moves within 0..8, and the last music track is replayed after each
                    // change.
                    if(MainGameCanvas.consumeKey(0x2040)) {
                        if(ResourceTable.volume < 8) {
                            ResourceTable.volume++;
                            ResourceTable.replayMusic(ResourceTable.lastMusic);
                        }
                    }else if(MainGameCanvas.consumeKey(0x1010)) {
                        if(ResourceTable.volume > 0) {
                            ResourceTable.volume--;
                            ResourceTable.replayMusic(ResourceTable.lastMusic);
                        }
                    }else if(MainGameCanvas.consumeKey(0x30020)) {
                        cursorRow = 0;
                    }
                    break;
                }
                case 69: {
                    // These keys are checked with isKeyHeld rather than consumed, so the text
                    // keeps scrolling one line per update while a key is held, between 0 and
                    // scrollMax - 1.
                    if(MainGameCanvas.isKeyHeld(0x4004)) {
                        if(scrollPos > 0) {
                            scrollPos--;
                        }
                    }else if(MainGameCanvas.isKeyHeld(0x8100)) {
                        if(scrollPos < scrollMax - 1) {
                            scrollPos++;
                        }
                    }else if(MainGameCanvas.consumeKey(0x30020)) {
                        cursorRow = 0;
                    }
                    break;
                }
                case 70: {
                    if(MainGameCanvas.consumeKey(0x30020)) {
                        MainGameCanvas.fadeOutTo(13);
                        closeMenu();
                        BattleCanvas.backgroundImage = null;
                    }
                    break;
                }
                case 75: {
                    if(MainGameCanvas.consumeKey(0x3050)) {
                        MainGameCanvas.slotIndex = (MainGameCanvas.slotIndex + 1) % 2;
                    }else if(MainGameCanvas.consumeKey(0x30020)) {
                        // A slot whose field 3 is -1 sets startFlag and transitionState 1;
                        // otherwise loadFlag is set and transitionState becomes -100. Both fade to
                        // screen 7 and close the menu.
                        if(MainGameCanvas.slotData[MainGameCanvas.slotIndex][3] == -1) {
                          MainGameCanvas.startFlag = true;
                          MainGameCanvas.transitionState = 1;
                          MainGameCanvas.loadFlag = false;
                          MainGameCanvas.fadeOutTo(7);
                        }else {
                          MainGameCanvas.startFlag = false;
                          MainGameCanvas.loadFlag = true;
                          MainGameCanvas.transitionState = -100;
                          MainGameCanvas.fadeOutTo(7);
                        }
                        closeMenu();
                    }
                    break;
                }
                }
                break;
            }
        }
    }

    /**
     * Input for the item grid page. On the tab row, back closes the menu (menuType 5 also resumes
     * the Bonus script) and confirm enters the grid. Inside the grid, the cursor moves and confirm
     * acts on the highlighted entry.
     */
    private static void updateItemScreen() {
        switch(cursorRow) {
            case 0: {
                if(MainGameCanvas.consumeKey(0x40000)) {
                    switch(menuType) {
                        case 0: {
                            closeMenu();
                            ResourceTable.replayMusic(ResourceTable.lastMusic);
                            break;
                        }
                        case 1:
                        case 2:
                        case 4: {
                            closeMenu();
                            break;
                        }
                        case 5: {
                            closeMenu();
                            Bonus.resumeScript();
                            break;
                        }
                    }
                    return;
                }
                if(MainGameCanvas.consumeKey(0x20000) | MainGameCanvas.consumeKey(0x10020)) {
                    cursorRow++;
                    return;
                }
                if(MainGameCanvas.consumeKey(0x2040)) {
                    if(selectedMenuIndex <= optionCount - 1 && optionCount > 1) {
                        // Page icon 100 lists from shopList, battle commands 3 and 8 list from
                        // skillList, and otherwise the bag is read.
                        if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 100) {
                            loadFilteredList(selectedMenuIndex, optionCategories[selectedMenuIndex], ItemTables.shopList);
                            return;
                        }
                        if(BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8) {
                            loadList(selectedMenuIndex, optionCategories[selectedMenuIndex]);
                            return;
                        }
                        loadFilteredList(selectedMenuIndex, optionCategories[selectedMenuIndex], ItemTables.skillList);
                    }
                    return;
                }
                if(MainGameCanvas.consumeKey(0x1010) && selectedMenuIndex > 0 && optionCount > 1) {
                    selectedMenuIndex--;
                    if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 100) {
                        loadFilteredList(selectedMenuIndex, optionCategories[selectedMenuIndex], ItemTables.shopList);
                        return;
                    }
                    if(BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8) {
                        loadList(selectedMenuIndex, optionCategories[selectedMenuIndex]);
                        return;
                    }
                    loadFilteredList(selectedMenuIndex, optionCategories[selectedMenuIndex], ItemTables.skillList);
                }
                break;
            }
            default: {
                // Back in the grid returns menuType 0 and 1 to the tab row and closes the menu for
                // types 2, 4 and 5.
                if(MainGameCanvas.consumeKey(0x40000)) {
                    switch(menuType) {
                        case 0:
                        case 1: {
                            listScroll = 0;
                            cursorRow = 0;
                            break;
                        }
                        case 2:
                        case 4: {
                            closeMenu();
                            break;
                        }
                        case 5: {
                            closeMenu();
                            Bonus.resumeScript();
                            break;
                        }
                    }
                    return;
                }
                if(MainGameCanvas.consumeKey(0x20000) | MainGameCanvas.consumeKey(0x10020)) {
                    if(listCount - 1 < (cursorRow - 1) * 5 + cursorItem) {
                        return;
                    }
                    short[] entry = listEntries[(cursorRow - 1) * 5 + cursorItem];
                    // Confirm on a filled cell acts by option tab and menuType. Selling opens
                    // dialog kind 2 at half price, up to the owned count; buying opens kind 1 for
                    // up to 9 at full price, doubled under battle commands 3 and 8. Under menuType
                    // 0 the action list opens instead, and menuType 2 on option 51 hands the item
                    // to the battle and closes the menu.
                    switch(optionIds[selectedMenuIndex]) {
                        case 29: {
                            // Option 29 entries hold only an id and a count. The dialog takes up
                            // to 100 at 2 each, with entry[0] as targetMode and entry[1] as the
                            // item handed on.
                            openDialogWithIndex((byte)1, 100, entry[1], entry[0], 2);
                            break;
                        }
                        case 48: {
                            switch(menuType) {
                                case 1: {
                                    if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 100) {
                                        // The two prepended fields shift the template, so entry[2]
                                        // is its field 0, entry[5] its field 3, entry[6] its field
                                        // 4 and entry[13] its field 11.
                                        short price = entry[5];
                                        openDialogWithIndex((byte)1, 9, entry[0], entry[2], price);
                                        break;
                                    }
                                    openDialogWithIndex((byte)2, entry[13], entry[6], entry[2], entry[5] >> 1);
                                    break;
                                }
                                case 5: {
                                    if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] == 100) {
                                        short price = entry[5];
                                        openDialogWithIndex((byte)1, 9, entry[0], entry[2], price);
                                        break;
                                    }
                                    openDialogWithIndex((byte)2, entry[13], entry[6], entry[2], entry[5] >> 1);
                                    break;
                                }
                            }
                            break;
                        }
                        case 49: {
                            switch(menuType) {
                                case 0: {
                                    openActionList(new int[]{53}, entry[0]);
                                    break;
                                }
                                case 1:
                                case 4:
                                case 5: {
                                    if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] != 100 && BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8) {
                                        openDialog((byte)2, entry[1], entry[0], entry[2] >> 1);
                                        break;
                                    }
                                    openDialog((byte)1, 9, entry[0], BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8 ? entry[2] : entry[2] << 1);
                                    break;
                                }
                            }
                            break;
                        }
                        case 50: {
                            switch(menuType) {
                                case 0: {
                                    openActionList(new int[]{120}, entry[0]);
                                    break;
                                }
                                case 1: {
                                    if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] != 100 && BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8) {
                                        openDialog((byte)2, entry[1], entry[0], entry[2] >> 1);
                                        break;
                                    }
                                    short price = entry[2];
                                    openDialog((byte)1, 9, entry[0], BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8 ? price : price << 1);
                                    break;
                                }
                            }
                            break;
                        }
                        case 51: {
                            switch(menuType) {
                                case 0: {
                                    short itemId = entry[0];
                                    // Under menuType 0, items whose field 2 is -1 get no action.
                                    if(ItemTables.itemTable[itemId / 100][itemId % 100][2] != -1) {
                                        openActionList(new int[]{53}, entry[0]);
                                    }
                                    break;
                                }
                                case 1:
                                case 4:
                                case 5: {
                                    if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] != 100 && BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8) {
                                        openDialog((byte)2, entry[1], entry[0], entry[2] >> 1);
                                        break;
                                    }
                                    short price = entry[2];
                                    openDialog((byte)1, 9, entry[0], BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8 ? price : price << 1);
                                    break;
                                }
                                case 2: {
                                    BattleCanvas.selectedItem = entry[0];
                                    closeMenu();
                                    break;
                                }
                            }
                            break;
                        }
                        case 52: {
                            switch(menuType) {
                                case 0: {
                                    openActionList(new int[]{53}, entry[0]);
                                    break;
                                }
                                case 1:
                                case 4:
                                case 5: {
                                    if(MainGameCanvas.pageIconIds[MainGameCanvas.pageIconCursor] != 100 && BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8) {
                                        openDialog((byte)2, entry[1], entry[0], entry[2] >> 1);
                                        break;
                                    }
                                    openDialog((byte)1, 9, entry[0], BattleCanvas.lastCommand != 3 && BattleCanvas.lastCommand != 8 ? entry[2] : entry[2] << 1);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    return;
                }
                if(MainGameCanvas.consumeKey(0x2040)) {
                    // The column stays within 0..4.
                    if(cursorItem < 4) {
                        cursorItem++;
                    }
                    return;
                }
                if(MainGameCanvas.consumeKey(0x1010)) {
                    if(cursorItem > 0) {
                        cursorItem--;
                    }
                    return;
                }
                // Same three-row paging as in the equip picker, without the compare refresh.
                if(MainGameCanvas.consumeKey(0x4004)) {
                    if(cursorRow > 3 && (cursorRow != 1 || optionCount != 1)) {
                        cursorRow -= 3;
                    }
                    if(cursorRow > 0 && cursorRow - 1 < listScroll) {
                        if(listScroll < 3) {
                            listScroll = 0;
                        }else {
                            listScroll -= 3;
                        }
                    }
                    return;
                }
                if(MainGameCanvas.consumeKey(0x8100)) {
                    if(cursorRow < 17) {
                        cursorRow += 3;
                    }else {
                        cursorRow = 20;
                    }
                    if(listScroll + 3 <= cursorRow - 1) {
                        listScroll += 3;
                    }else {
                        listScroll = 17;
                    }
                }
                break;
            }
        }
    }

    /**
     * Pages through tasks five at a time: down while scrollOffset is below taskCount - 5, up while
     * it is above 0. Confirm shows the hint for cursorRow.
     */
    private static void updateTaskList() {
        if(MainGameCanvas.consumeKey(0x40000)) {
            closeMenu();
            ResourceTable.replayMusic(ResourceTable.lastMusic);
        }else if(MainGameCanvas.consumeKey(0x20000) | MainGameCanvas.consumeKey(0x10020)) {
            MainGameCanvas.showHintMessage(cursorRow);
        }else if(MainGameCanvas.consumeKey(0x8100)) {
            if(scrollOffset < taskCount - 5) {
                scrollOffset += 5;
            }
        }else if(MainGameCanvas.consumeKey(0x4004)) {
            if(scrollOffset > 0) {
                scrollOffset -= 5;
            }
        }
    }

    /**
     * Tab list input. Down or confirm opens page menuTab + 1, so the order of menuItems must
     * follow mode numbers 1 to 6; the tab with id 46 opens only when at least one pet exists.
     * update ignores the returned value.
     */
    private static boolean updateMainMenu() {
        if(MainGameCanvas.consumeKey(0x40000)) {
            closeMenu();
            ResourceTable.replayMusic(ResourceTable.lastMusic);
            return false;
        }
        // The | operator consumes all three masks in the same frame.
        if(MainGameCanvas.consumeKey(0x8100) | MainGameCanvas.consumeKey(0x10020) | MainGameCanvas.consumeKey(0x20000)) {
            if(menuItems[menuTab] != 46 || ItemTables.petCount > 0) {
                setMode(menuTab + 1);
            }
            return true;
        }else if(MainGameCanvas.consumeKey(0x2040)) {
            cursorRow = 0;
            if(menuItems[menuTab] == 47) {
                openActionMenu(new int[]{49, 50, 51, 52}, new byte[]{2, 1, 3, 0});
            }else if(menuItems[menuTab] == 46) {
                PetMenu.selectedPet = 0;
                activeMember = 2;
            }else if(menuItems[menuTab] == 0 || menuItems[menuTab] == 27) {
                activeMember = 0;
            }
            return true;
        }else if(MainGameCanvas.consumeKey(0x1010)) {
            cursorRow = 0;
            if(menuItems[menuTab] == 47) {
                openActionMenu(new int[]{49, 50, 51, 52}, new byte[]{2, 1, 3, 0});
            }else if(menuItems[menuTab] == 46) {
                PetMenu.selectedPet = 0;
                activeMember = 2;
            }else if(menuItems[menuTab] == 0 || menuItems[menuTab] == 27) {
                activeMember = 0;
            }
            return true;
        }
        return true;
    }

    /**
     * Party panel input. Up or back closes the menu, 0x10020 enters mode 8, and left and right
     * step activeMember within 0..countUnlockedSlots(), with right at the last member stepping
     * back one. InventoryScreen then rebuilds its lists for the member.
     */
    private static void updateTabMenu() {
        if(MainGameCanvas.consumeKey(0x4004) | MainGameCanvas.consumeKey(0x40000)) {
            closeMenu();
            ResourceTable.replayMusic(ResourceTable.lastMusic);
        }else if(MainGameCanvas.consumeKey(0x10020)) {
            setMode(8);
        }else if(MainGameCanvas.consumeKey(0x1010)) {
            if(activeMember > 0) {
            activeMember--;
            }
            InventoryScreen.rebuildLists();
        }else if(MainGameCanvas.consumeKey(0x2040)) {
            if(activeMember < countUnlockedSlots()) {
            activeMember++;
            }else if(activeMember > 0) {
                activeMember--;
            }
            InventoryScreen.rebuildLists();
        }
    }

    /**
     * Counts the positions 0..partyCountMax whose unlockedSlots value equals the position,
     * starting from -1, so it returns the highest reachable index: with only slots 0 and 1
     * matching, it returns 1.
     */
    private static int countUnlockedSlots() {
        int count = -1;
        for(int i = 0; i <= ItemTables.partyCountMax; i++) {
            if(ItemTables.unlockedSlots[i] == i) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets the option tabs. Both arrays are copied, so later changes to the caller's arrays do not
     * affect them. Spacing is 450 / (count + 1), which is 90 for four tabs, and the first tab is
     * selected.
     */
    public static void openActionMenu(int[] labelIds, byte[] categories) {
        optionIds = new int[labelIds.length];
        optionCategories = new byte[categories.length];
        System.arraycopy(labelIds, 0, optionIds, 0, labelIds.length);
        System.arraycopy(categories, 0, optionCategories, 0, categories.length);
        optionCount = optionIds.length;
        optionSpacing = 450 / (optionCount + 1);
        selectedMenuIndex = 0;
    }

    /**
     * Clip of 27 x 27 at (x, y), used to mark the chosen button or action.
     */
    private static void clipToCursorCell(Graphics g, int x, int y) {
       HudPainter.setClipRect(g, x, y, 27, 27);
    }

    /**
     * Left-hand tabs 60 pixels apart; the highlighted tab takes the second 57-pixel cell of
     * menuListImage, drawn with the flips swapped.
     */
    private static void drawMenuTabs(Graphics g) {
        if(menuCount > 4) {
            for(int i = 0; i < menuCount; i++) {
                if(menuTab == i) {
                    HudPainter.drawSpriteAt(g, menuListImage, 57, 0, 57, 45, DirectGraphics.FLIP_HORIZONTAL, 7, 8 + i * 60);
                    HudPainter.drawSpriteAt(g, menuListImage, 57, 0, 57, 45, 0, 57, 8 + i * 60);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[menuItems[i]], 45, 25 + i * 60, 0xFDFFC1, -1, Graphics.TOP | Graphics.LEFT);
                }else {
                HudPainter.drawSpriteAt(g, menuListImage, 0, 0, 57, 45, 0, 7, 8 + i * 60);
                HudPainter.drawSpriteAt(g, menuListImage, 0, 0, 57, 45, DirectGraphics.FLIP_HORIZONTAL, 57, 8 + i * 60);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[menuItems[i]], 45, 25 + i * 60, 0xFFFFFF, -1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private static short getItemField(int category, int index, int field) {
        return ItemTables.itemTable[category][index][field];
    }

    /**
     * Charges price / spiritDivisor money when it can be paid and reports whether it did. Integer
     * division means a price of 301 with divisor 2 costs 150. On false, money is left untouched.
     */
    private static boolean trySpend(int price) {
        if(money >= price/MainGameCanvas.spiritDivisor) {
            money -= price/MainGameCanvas.spiritDivisor;
            return true;
        }
        return false;
    }

    /**
     * Draws the frame around the page: ten copies of the top bar, two side bars (one flipped both
     * ways), and corner and edge strips cut from tileSheet along the top, bottom and both sides.
     */
    private static void drawBackground(Graphics g) {
        HudPainter.resetClip(g);
        for(int i = 0; i < 10; i++) {
            HudPainter.drawSpriteAt(g, topBarImage, 0, 0, topBarImage.getWidth(), topBarImage.getHeight(), 0, topBarImage.getWidth() * i, 0);
        }
        HudPainter.drawSpriteAt(g, sideBarImage, 0, 0, sideBarImage.getWidth(), sideBarImage.getHeight(), 0, 132, 360 - sideBarImage.getHeight() - 13);
        HudPainter.drawSpriteAt(g, sideBarImage, 0, 0, sideBarImage.getWidth(), sideBarImage.getHeight(), DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, 636 - sideBarImage.getHeight(), 8);
        HudPainter.drawSpriteAt(g, tileSheet, 0, 0, 43, 43, 0, 128, 8);
        HudPainter.drawSpriteAt(g, tileSheet, 0, 99, 97, 4, 0, 171, 8);
        HudPainter.drawSpriteAt(g, tileSheet, 0, 95, 107, 4, 0, 268, 8);
        HudPainter.drawSpriteAt(g, tileSheet, 0, 91, 107, 4, DirectGraphics.FLIP_HORIZONTAL, 375, 8);
        HudPainter.drawSpriteAt(g, tileSheet, 0, 87, 107, 4, DirectGraphics.FLIP_HORIZONTAL, 482, 8);
        HudPainter.drawSpriteAt(g, tileSheet, 0, 43, 43, 43, 0, 128, 309);
        HudPainter.drawSpriteAt(g, tileSheet, 0, 87, 107, 4, 0, 171, 348);
        HudPainter.drawSpriteAt(g, tileSheet, 0, 91, 107, 4, 0, 278, 348);
        HudPainter.drawSpriteAt(g, tileSheet, 0, 95, 107, 4, 0, 385, 348);
        HudPainter.drawSpriteAt(g, tileSheet, 0, 99, 97, 4, 0, 492, 348);
        HudPainter.drawSpriteAt(g, tileSheet, 43, 0, 43, 43, 0, 589, 309);
        HudPainter.drawSpriteAt(g, tileSheet, 0, 43, 43, 43, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, 589, 8);
        HudPainter.drawSpriteAt(g, tileSheet, 95, 0, 4, 86, DirectGraphics.FLIP_VERTICAL, 128, 51);
        HudPainter.drawSpriteAt(g, tileSheet, 91, 0, 4, 86, DirectGraphics.FLIP_VERTICAL, 128, 137);
        HudPainter.drawSpriteAt(g, tileSheet, 87, 0, 4, 86, DirectGraphics.FLIP_VERTICAL, 128, 223);
        HudPainter.drawSpriteAt(g, tileSheet, 95, 0, 4, 86, 0, 628, 223);
        HudPainter.drawSpriteAt(g, tileSheet, 91, 0, 4, 86, 0, 628, 137);
        HudPainter.drawSpriteAt(g, tileSheet, 87, 0, 4, 86, 0, 628, 51);
    }

    /**
     * Splits attack into the part from calcLevelStat and the rest of baseStats[member][0]: a total
     * of 120 with a level part of 100 shows 100 and then 20.
     */
    public static void drawAttackStat(Graphics g, int x, int y, int member) {
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[12], x, y, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
        HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 77, 0, 7, 10, 0, x + 64 + 12, y + 4);
        HudPainter.drawDigits(g, ItemTables.calcLevelStat(ItemTables.attrBases[member], member, 0), x + 64 + 12, y + 4, 2, Graphics.TOP | Graphics.RIGHT);
        HudPainter.drawDigits(g, ItemTables.baseStats[member][0] - ItemTables.calcLevelStat(ItemTables.attrBases[member], member, 0), x + 64 + 12 + 7, y + 4, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same split as drawAttackStat, for stat 1.
     */
    public static void drawDefenseStat(Graphics g, int x, int y, int member) {
       HudPainter.drawShortGlyphs(g, ResourceTable.labels[13], x, y, 0xC2AE58, -1, Graphics.TOP | Graphics.LEFT);
       HudPainter.drawSpriteAt(g, ResourceTable.icons[2], 77, 0, 7, 10, 0, x + 64 +12, y + 4);
       HudPainter.drawDigits(g, ItemTables.calcLevelStat(ItemTables.attrBases[member], member, 1), x + 64 + 12, y + 4, 2, Graphics.TOP | Graphics.RIGHT);
       HudPainter.drawDigits(g, ItemTables.baseStats[member][1] - ItemTables.calcLevelStat(ItemTables.attrBases[member], member, 1), x + 64 + 12 +7, y + 4, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Builds panelLayout for the select panel. Types 2 and 3 also seed successChance from item
     * field 4, clear extraCost and start at step 0. In these layouts, the value in the last row is
     * a money cost already divided by spiritDivisor.
     */
    public static void setPanelLayout(int selectedRow, int selectedColumn, int type) {
        panelLayout = null;
        switch(type) {
            case 1: {
                return;
            }
            case 2: {
                short itemId = listEntries[(selectedRow - 1) * 5 + selectedColumn][0];
                panelLayout = new short[][] {{31, 52}, {59, 23}, {(short) (ItemTables.itemTable[itemId / 100][itemId % 100][5] / MainGameCanvas.spiritDivisor)}};
                successChance = ItemTables.itemTable[itemId / 100][itemId % 100][4];
                extraCost = 0;
                scrollOffset = 0;
                return;
            }
            case 3: {
                short itemId = listEntries[(selectedRow - 1) * 5 + selectedColumn][0];
                panelLayout = new short[][] {{32, 52}, {59, 23}, {(short) (ItemTables.itemTable[itemId / 100][itemId % 100][5] / MainGameCanvas.spiritDivisor)}};
                successChance = ItemTables.itemTable[itemId / 100][itemId % 100][4];
                extraCost = 0;
                scrollOffset = 0;
                return;
            }
            case 6: {
                // Type 6 treats selectedRow as a packed item id.
                panelLayout = new short[][] {{120, 50}, {(short) statLabelIds[ItemTables.itemTable[1][selectedRow % 100][3]], 109}, {ItemTables.itemTable[selectedRow / 100][selectedRow % 100][4]}};
                return;
            }
            case 8: {
                // The pet upgrade cost rises with the grade tier: 500 for grades 0..8, 2000 for
                // 9..17 and 5000 for 18..26. From grade 27 on, the previous upgradeCost is kept.
                if(ItemTables.petGrades[ItemTables.partyMembers[activeMember]] / 9  == 0) {
                    upgradeCost = 500;
                }else if(ItemTables.petGrades[ItemTables.partyMembers[activeMember]] / 9 == 1) {
                    upgradeCost = 2000;
                }else if(ItemTables.petGrades[ItemTables.partyMembers[activeMember]] / 9 == 2) {
                    upgradeCost = 5000;
                }
                panelLayout = new short[][] {{46, 30}, {59, 23}, {(short) (upgradeCost / MainGameCanvas.spiritDivisor)}};
                return;
            }
            case 9: {
                // UpgradeScreen cost is fixed: 1000 while its level is below 3 and 10000 after
                // that.
                if(UpgradeScreen.level < 3) {
                    panelLayout = new short[][] {{27, 30}, {59, 23}, {1000}};
                    return;
                }
                panelLayout = new short[][] {{27, 30}, {59, 23}, {10000}};
                break;
            }
        }
    }

    // Works out the stat change shown when an item is put in an equipment slot
    private static void setupCompare(int member, int slot, int itemId) {
        if(compareSlots != null) {
            for(int i = 0; i < compareSlots.length; i++) {
                compareSlots[i] = null;
            }
        }
        // Each measured case puts an item into the slot, calls refreshMember and reads baseStats,
        // and the end of the method puts oldItem back and refreshes again. The empty-slot branch
        // restores -1 before its own return; any new exit must restore the slot the same way.
        short newStat = ItemTables.itemTable[0][itemId][6];
        if(ItemTables.equipSlots[member][slot] == -1) {
            // Stat codes above 6 are not measured from baseStats; the item's field 7 is shown
            // directly.
            if(newStat > 6) {
                compareSlots[0] = new short[] {newStat, 0, ItemTables.itemTable[0][itemId][7]};
            }else {
                short before = ItemTables.baseStats[ItemTables.partyMembers[activeMember]][newStat];
                ItemTables.equipSlots[member][slot] = (short) itemId;
                ItemTables.refreshMember(ItemTables.partyMembers[activeMember]);
                short after = ItemTables.baseStats[ItemTables.partyMembers[activeMember]][newStat];
                compareSlots[0] = new short[] {newStat, 0, (short) (after - before)};
            }
            ItemTables.equipSlots[member][slot] = -1;
            ItemTables.refreshMember(ItemTables.partyMembers[activeMember]);
            return;
        }
        short oldItem = ItemTables.equipSlots[member][slot];
        short oldStat;
        // Different stat codes give two rows: the incoming gain in row 0, and the loss from
        // removing the old item in row 1.
        if((oldStat = ItemTables.itemTable[0][oldItem][6]) != newStat) {
            if(oldStat > 6) {
                compareSlots[1] = new short[] {oldStat, 1, ItemTables.itemTable[0][oldItem][7]};
            }else {
                short before = ItemTables.baseStats[ItemTables.partyMembers[activeMember]][oldStat];
                ItemTables.equipSlots[member][slot] = -1;
                ItemTables.refreshMember(ItemTables.partyMembers[activeMember]);
                short after = ItemTables.baseStats[ItemTables.partyMembers[activeMember]][oldStat];
                compareSlots[1] = new short[] {oldStat, 1, (short) (before - after)};
            }
            if(newStat > 6) {
                compareSlots[0] = new short[] {newStat, 0, ItemTables.itemTable[0][itemId][7]};
            }else {
                short before = ItemTables.baseStats[ItemTables.partyMembers[activeMember]][newStat];
                ItemTables.equipSlots[member][slot] = (short) itemId;
                ItemTables.refreshMember(ItemTables.partyMembers[activeMember]);
                short after = ItemTables.baseStats[ItemTables.partyMembers[activeMember]][newStat];
                compareSlots[0] = new short[] {newStat, 0, (short) (after - before)};
            }
        }else if(oldStat > 6) {
            // When both items have the same code above 6, their field 7 values are compared
            // directly.
            short oldValue = ItemTables.itemTable[0][oldItem][7];
            short newValue = ItemTables.itemTable[0][itemId][7];
            if(oldValue > newValue) {
                compareSlots[0] = new short[] {oldStat, 1, (short) (oldValue - newValue)};
            }else if(oldValue == newValue) {
                compareSlots[0] = new short[] {oldStat, 2, 0};
            }else {
                compareSlots[0] = new short[] {oldStat, 0, (short) (newValue - oldValue)};
            }
        }else {
            // When both items have the same code up to 6, the swap is measured: 130 before and 145
            // after give direction 0 and amount 15.
            short before = ItemTables.baseStats[ItemTables.partyMembers[activeMember]][oldStat];
            ItemTables.equipSlots[member][slot] = (short) itemId;
            ItemTables.refreshMember(ItemTables.partyMembers[activeMember]);
            short after = ItemTables.baseStats[ItemTables.partyMembers[activeMember]][newStat];
            if(before > after) {
                compareSlots[0] = new short[] {oldStat, 1, (short) (before - after)};
            }else if(before == after) {
                compareSlots[0] = new short[] {oldStat, 2, 0};
            }else {
                compareSlots[0] = new short[] {oldStat, 0, (short) (after - before)};
            }
        }
        ItemTables.equipSlots[member][slot] = oldItem;
        ItemTables.refreshMember(ItemTables.partyMembers[activeMember]);
    }

    /**
     * Info panel for action 28. On pages 2 and 3 it shows a detail page by index; on the item grid
     * it shows the card for targetId, chosen by option tab.
     */
    private static void drawSelectedPanel(Graphics g) {
        if(!isPanelOpen) {
            return;
        }
        switch(screenMode) {
            case 2: {
                drawTab(g, 7, 0);
                return;
            }
            case 3: {
                drawTab(g, 7, activeMember);
                return;
            }
            case 4: {
                switch(optionIds[selectedMenuIndex]) {
                    case 49: {
                        drawTab(g, 2, targetId % 100);
                        return;
                    }
                    case 50: {
                        drawTab(g, 1, targetId % 100);
                        break;
                    }
                    case 51: {
                        drawTab(g, 3, targetId % 100);
                        return;
                    }
                    case 52: {
                        drawTab(g, 0, targetId % 100);
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * The || operator stops at the first mask consumed, so only one of the three is cleared per
     * frame.
     */
    private static void updatePanelClose() {
        if(MainGameCanvas.consumeKey(0x10020) || MainGameCanvas.consumeKey(0x20000) || MainGameCanvas.consumeKey(0x40000)) {
            isPanelOpen = false;
        }
    }

    /**
     * Three-step upgrade panel held in scrollOffset: 0 picks member 0 or 1, 1 sets the quantity
     * with wrap-around from 1 to maxCount, and 2 confirms; the down mask moves on a step. Confirm
     * with subCursor 0 charges field 3 * quantity through trySpend, applies the item that many
     * times and reloads category 2. Each exit resets the step and subCursor.
     */
    private static void updateUpgradeInput() {
        if(scrollOffset == 0) {
            if(MainGameCanvas.consumeKey(0x40000)) {
                isUpgradeOpen = false;
                scrollOffset = 0;
                subCursor = 0;
                activeMember = 0;
            }else if(MainGameCanvas.consumeKey(0x1010)) {
                activeMember = 0;
            }else if(MainGameCanvas.consumeKey(0x2040)) {
                activeMember = 1;
            }else if(MainGameCanvas.consumeKey(0x8100)) {
                scrollOffset = 1;
            }
        }else if(scrollOffset == 1) {
            if(MainGameCanvas.consumeKey(0x40000)) {
                isUpgradeOpen = false;
                scrollOffset = 0;
                subCursor = 0;
                return;
            }
            if(MainGameCanvas.consumeKey(0x1010)) {
                quantity--;
                if(quantity < 1) {
                    quantity = maxCount;
                }
            }else if(MainGameCanvas.consumeKey(0x2040)) {
                quantity++;
                if(quantity > maxCount) {
                    quantity = 1;
                }
            }else if(MainGameCanvas.consumeKey(0x8100)) {
                scrollOffset = 2;
            }
        }else {
            if(MainGameCanvas.consumeKey(0x10020) || MainGameCanvas.consumeKey(0x20000)) {
                if(subCursor == 0) {
                    if(trySpend(ItemTables.itemTable[2][targetId % 100][3] * quantity)) {
                        applyUpgradeItem(activeMember, targetId, quantity);
                        ItemTables.updateBag(targetId, quantity, ItemTables.bagSlots, ItemTables.bagSlots.length);
                        ItemTables.sortItems();
                        loadList(selectedMenuIndex, (byte)2);
                        HudPainter.showMessage("", 0xC2AE58);
                    }else {
                        HudPainter.showMessage("", 0xC2AE58);
                    }
                    isUpgradeOpen = false;
                    subCursor = 0;
                    scrollOffset = 0;
                    return;
                }
                isUpgradeOpen = false;
                scrollOffset = 0;
                subCursor = 0;
                return;
            }
            if(MainGameCanvas.consumeKey(0x40000)) {
                isUpgradeOpen = false;
                subCursor = 0;
                scrollOffset = 0;
            }
        }
    }

    /**
     * The scene image is loaded only once and kept, since closeMenu never clears it.
     */
    public static void loadSenceImage() {
        if(senceImage == null) {
            senceImage = ResourceTable.loadImage("/u/ui_sence");
        }
        ResourceTable.loadImage("");
    }

    /**
     * Sets the actions for targetId and clears the key state. With more than one action it opens
     * the menu; with a single action it runs that action at once, using the same branches as
     * updateActionMenu, so the two switches must be kept in step.
     */
    public static void openActionList(int[] actions, int target) {
        actionIndex = 0;
        actionList = actions;
        actionCount = actionList.length;
        targetId = target;
        MainGameCanvas.clearKeyState();
        if(actionCount > 1) {
            isActionMenuOpen = true;
            return;
        }
        switch(actionList[actionIndex]) {
            case 26: {
                return;
            }
            case 28: {
                isPanelOpen = true;
                break;
            }
            case 30: {
                subCursor = 0;
                isSelectMode = true;
                setPanelLayout(0, cursorItem, 1);
                return;
            }
            case 31:
            case 32: {
                openEquipItemList(4);
                return;
            }
            case 48: {
                InventoryScreen.openMode(9);
                return;
            }
            case 53: {
                // This path never opened the action menu, so unlike updateActionMenu it has no
                // flag to clear.
                switch(optionIds[selectedMenuIndex]) {
                    case 49: {
                        openUpgrade(targetId, 1, listEntries[(cursorRow - 1) * 5 + cursorItem][1]);
                        break;
                    }
                    case 51: {
                        if(ItemTables.itemTable[targetId / 100][targetId % 100].length > 4) {
                            if(ItemTables.itemTable[targetId / 100][targetId % 100][4] == 4) {
                                ItemTables.addExp(0, ItemTables.itemTable[targetId / 100][targetId % 100][5]);
                                ItemTables.updateBag(targetId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                                HudPainter.showMessageWithValue("", 0x00FF00, ItemTables.itemTable[targetId / 100][targetId % 100][5]);
                                ItemTables.sortItems();
                                loadList(selectedMenuIndex, optionCategories[selectedMenuIndex]);
                                break;
                            }
                            openRecoveryPanel(targetId);
                            break;
                        }
                        if(ItemTables.itemTable[targetId / 100][targetId % 100][2] == 4) {
                            ItemTables.addExp(0, ItemTables.itemTable[targetId / 100][targetId % 100][3]);
                            ItemTables.updateBag(targetId, 1, ItemTables.bagSlots, ItemTables.bagSlots.length);
                            HudPainter.showMessageWithValue("", 0x00FF00, ItemTables.itemTable[targetId / 100][targetId % 100][3]);
                            ItemTables.sortItems();
                            loadList(selectedMenuIndex, optionCategories[selectedMenuIndex]);
                            break;
                        }
                        openRecoveryPanel(targetId);
                        break;
                    }
                    case 52: {
                        activeMember = 0;
                        isBagMode = true;
                        openEquipSlotSelect(2);
                        break;
                    }
                }
                return;
            }
            case 54: {
                openDialog((byte)0, listEntries[(cursorRow - 1) * 5 + cursorItem][1], listEntries[(cursorRow - 1) * 5 + cursorItem][0], 0);
                return;
            }
            case 100: {
                return;
            }
            case 101: {
                return;
            }
            case 117: {
                InventoryScreen.removeSelectedItem();
                return;
            }
            case 120: {
                if(ItemTables.petCount > 0) {
                    openPetItemPanel(targetId, 1);
                    return;
                }
                HudPainter.showMessage("", 0xC2AE58);
                return;
            }
        }
    }
}
