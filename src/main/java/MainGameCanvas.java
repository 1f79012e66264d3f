/*
 * Runs the game's single full-screen canvas. A thread in run() ticks about every 50 ms: it
 * repaints through drawScreen and then calls the update method for the shared currentScreen id.
 * switchScreen is where that id changes and where each screen gets its one-time setup, and
 * fadeOutTo/fadeInTo wrap it in an animated block fade. Key presses become bits in heldKeys, which
 * update methods test with isKeyHeld or take with consumeKey. Nearly all state is static and
 * shared with helper classes, including the in-game purchase flow (option list, SMS or PayCanvas
 * payment, reward grants) and the record-store format for progress, purchase counters and the two
 * save slots.
 */
import com.PayCanvas;
import com.SmsPay;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Runnable gives run() as the body of the game loop thread. SmsPay requires drawOther,
 * keyPointerOther and updateSmsPay, and this canvas passes itself as the SmsPay argument when it
 * builds its PayCanvas during loading.
 */
public final class MainGameCanvas extends FullCanvas implements Runnable, SmsPay {
    public static int coinCount;
    public static int gemCount;
    public static int scoreTotal;
    /**
     * Screen to resume after the pause screen -5. hideNotify stores it, and updateScreen switches
     * back to it on a touch.
     */
    private int pendingScreen;
    /**
     * Screen id that updateScreen and drawScreen both dispatch on. In this class only switchScreen
     * assigns it, and that call also resets screenTick and clears keys.
     */
    public static int currentScreen;
    /**
     * Screen that was current before the last switchScreen call.
     */
    public static int previousScreen;
    /**
     * Saved and restored with slot progress. Owning option 0 forces it back to true in
     * readProgress and in both reward paths.
     */
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static boolean endTurnFlag;
    /**
     * Raised just before the page menu opens GameState's menu from the purchase or map screens.
     * Nothing in this class clears it.
     */
    public static boolean showPriceLabel;
    public static boolean confirmShown;
    public static boolean scriptedFight;
    public static byte[] levelFlags;
    public static int overlayColor;
    public static int overlayAlpha;
    public static int overlayStyle;
    public static int fadeStep;
    public static int tutorialStep;
    /**
     * Condition of the game loop in run(). stopGame clears it, after which run destroys the MIDlet
     * and hideNotify stops reacting.
     */
    private static boolean running;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run() only yields, so no
     * update or repaint happens.
     */
    private static boolean paused;
    /**
     * Frames since the last switchScreen. Many screens act on exact values of it as a step clock,
     * so resetting it restarts their sequences.
     */
    public static int screenTick;
    public static Image backgroundImage;
    /**
     * Vertical offset of the story background. It grows 2 per frame until it reaches 20, which is
     * when the back label appears.
     */
    public static int scrollOffset;
    /**
     * How far story or credit text has scrolled up, in pixels.
     */
    public static int textOffset;
    /**
     * Which GameText.poems entry drawStoryPages shows.
     */
    public static int textIndex;
    /**
     * Set once the player leaves the story or credits, so the back key is no longer polled and the
     * scrolling stops.
     */
    public static boolean exitPending;
    public static byte creditsIndex;
    public static boolean creditsShown;
    /**
     * Saved with progress. During loading, handleStateChange compares it with 2 and 3 to decide
     * whether Bonus.resetEffect runs.
     */
    public static byte overlayType;
    public static int extraFlagC;
    public static int extraFlagB;
    public static int extraFlagA;
    /**
     * Bitmask of keys currently down, built from keyCodeToMask in keyPressed. consumeKey and
     * clearKeyState reset the whole mask to 0.
     */
    public static int heldKeys;
    public static String serverName;
    /**
     * Trailing byte of the purchase record gqjl_l3. This class reads it and writes it back
     * unchanged.
     */
    private static byte infoFlag;
    /**
     * Purchase screen state read by drawOptions and handleKeys: 99 while a dialog is being
     * prepared, 0 while it is shown, -1 while sending, -2 after success and -3 after failure.
     */
    private static int payState;
    /**
     * Eighteen bytes stored in record gqjl_l3. Entries 0 to 10 are per-option message counters
     * indexed by option id, and -100 marks an option as owned. Entry 17 is the running total
     * spent, which is checked against spendLimit.
     */
    public static byte[] playerStats;
    /**
     * Price of one message. countOf divides an option's price by it to get how many messages that
     * option needs.
     */
    private static int smsUnitPrice;
    /**
     * Price of each option, indexed by the same option ids as itemNames and playerStats.
     */
    public static byte[] priceTable;
    /**
     * Purchase dialog text that handleSmsPurchase builds and prepareDialog wraps into textLines.
     */
    private static String[] dialogLines;
    /**
     * The message settings chosen by initSmsNumber. They are inserted into the purchase dialog,
     * and extraText, when not empty, is wrapped ahead of the dialog text.
     */
    private static String operatorName;
    private static String productName;
    private static String servicePhone;
    private static String extraText;
    /**
     * Fixed pool of 50 wrapped lines for the purchase dialog; lineCount says how many are filled.
     */
    private static char[][] textLines;
    private static byte lineCount;
    /**
     * Lines that fit in 310 pixels of height, set by setTextWrap.
     */
    private static byte linesPerPage;
    private static short textWrapWidth;
    /**
     * First dialog line shown. handleKeys keeps it between 0 and lineCount - linesPerPage.
     */
    private static byte scrollLine;
    /**
     * Set as soon as loadConfig starts reading. initSmsNumber picks no message settings until it
     * is true.
     */
    private static boolean configLoaded;
    /**
     * SMS service centre address, read from the system property at the start of run().
     * initSmsNumber picks the message settings by searching it for prefixes.
     */
    public static String smscAddress;
    /**
     * Set to 2 when option 9 is owned, both at purchase and when readProgress re-applies owned
     * options.
     */
    public static byte spiritDivisor;
    /**
     * Destination and text of the billing message, chosen by initSmsNumber and sent by
     * purchaseWithSms.
     */
    private static String smsNumber;
    private static String smsBody;
    /**
     * Display names of the eleven purchasable options. Positions must line up with priceTable,
     * playerStats and smsCodeFor.
     */
    private static final String[] itemNames;
    /**
     * True while the -2 screen shows the option list or page menu. False while it shows a single
     * option's payment dialog or status.
     */
    public static boolean purchaseMode;
    /**
     * Code passed to enterScreen. handleKeys reads it to decide which screen each payment exit
     * returns to.
     */
    private static int targetCode;
    /**
     * Index into optionIds, not an option id itself.
     */
    public static int selectedOption;
    /**
     * Option ids offered on the -2 screen. enterScreen replaces it with a single id or with the
     * nine-entry shop list.
     */
    private static byte[] optionIds;
    /**
     * Cached optionIds.length, used for the cursor wrap-around in handleKeys.
     */
    private static int optionCount;
    /**
     * One-entry description chosen per option in startPayment. It is passed to PayCanvas and split
     * into dialog lines by prepareDialog.
     */
    private static String[] descriptionLines;
    /**
     * Screen to return to when the -2 screen closes. enterScreen leaves it alone when already on
     * -2, so nested entries still go back to the first caller.
     */
    public static int returnScreen;
    /**
     * Spending cap. The default -1, or any value at or below 0, turns off every limit check.
     */
    private static byte spendLimit;
    /**
     * Horizontal scroll of the spending banner. It advances 2 pixels per drawn frame and wraps
     * after 1040.
     */
    private static int marqueeOffset;
    /**
     * Result of the last sendSms call in purchaseWithSms.
     */
    public boolean smsSent;
    /**
     * Index one past the last description line in textLines; splitPages sets it.
     */
    public static short lastPageLine;
    /**
     * Label ids for the three page-menu entries. handleKeys and updateInputs treat 26 as close,
     * and 100 or 101 as opening GameState's menu.
     */
    public static short[] pageIconIds;
    public static int pageIconCursor;
    /**
     * Set by sendSms only after connection.send returns. purchaseWithSms treats a send without it
     * as a failure.
     */
    public boolean smsConfirmed;
    /**
     * Optional links read from the config. Each one adds a menu entry only when it is not empty.
     */
    private static String urlOne;
    private static String urlTwo;
    /**
     * Saved with progress. It gates the shop key, take-off and checkSmsGate, and owning option 0
     * forces it to true.
     */
    public static boolean smsAllowed;
    /**
     * Used on two screens. On screen 3 it selects the music question over the volume page; on
     * screen 4 it selects the press-to-continue cover over the menu.
     */
    public static boolean musicPrompt;
    private static boolean smsDisabled;
    /**
     * Title background colour; the config read in loadConfig replaces this default.
     */
    public static int bgColor;
    /**
     * Appended to the billing text for the first prefix list in initSmsNumber.
     */
    public static String dnCode;
    /**
     * Splash phase: 0 shows the logo, 1 shows the loading bar while updateIntro loads resources.
     */
    private static int introState;
    /**
     * Loading bar image. loadIntroImages or prepareTip loads it, and it is dropped when loading
     * finishes.
     */
    private static Image progressImage;
    /**
     * Menu entry ids. Each id also selects a 29-pixel row of the menu text image.
     */
    public static byte[] menuOptions;
    private static byte menuCount;
    /**
     * Index into menuOptions of the highlighted entry.
     */
    private static byte menuCursor;
    /**
     * Width of the menu text image, used to centre its rows.
     */
    private short menuTextWidth;
    /**
     * Three image slots: 0 holds the splash art and 2 the menu background. releaseMenuImages
     * clears them all.
     */
    private static Image[] screenImages;
    /**
     * Page counter and ready flag of the screen 6 sequence that updateTransition drives.
     */
    private static int introTimer;
    private static boolean introFlag;
    /**
     * Save slot (0 or 1) chosen on screen 16. saveCurrentSlot and the load path both use it.
     */
    public static int slotIndex;
    /**
     * Step of the screen 16 panel: 0 choose slot, 1 start new game, 2 load or delete, 3 confirm
     * delete.
     */
    public static int panelState;
    public static int panelCursor;
    /**
     * Lines shown by the screen 5 list. prepareList sets it, and it is cleared when the list
     * closes.
     */
    public static String[] infoLines;
    /**
     * First visible row, number of scroll positions and number of rows drawn on screen 5.
     */
    private static int scrollIndex;
    private static int maxScroll;
    private static int visibleRows;
    public static int maxPageStart;
    /**
     * Current chapter. It selects the header name and the map music and is saved with progress.
     */
    public static byte chapterIndex;
    /**
     * Requests a new game or a load from handleStateChange, which clears each flag once it has
     * acted on it.
     */
    public static boolean startFlag;
    public static boolean loadFlag;
    private static boolean fadingOut;
    /**
     * Which kind of battle screen 7 is loading. Screen 14 uses them to pick the screen to return
     * to and then clears both.
     */
    public static boolean continueFlag;
    public static boolean encounterFight;
    /**
     * Selects the screen 7 path. 0 is the short path to screen 6, -1 also resets menu state at
     * tick 8, and other values take the normal map path.
     */
    public static byte transitionState;
    /**
     * True during a block fade. run() then only repaints, so no screen logic runs until the fade
     * ends.
     */
    public static boolean transitioning;
    /**
     * Random loading tip and its characters, drawn on screens 7, 13 and 14.
     */
    public static String tipText;
    public static char[] tipChars;
    /**
     * Screen that finishFade switches to when a fade-out completes.
     */
    private static int fadeTarget;
    /**
     * Fade settings: [0] block size, [1] block rows, [2] direction (-1 out, 1 in), [3] pattern,
     * [4] progress.
     */
    public static int[] fadeParams;
    /**
     * Active battle. It is created at tick 12 of the battle load and released on screen 14.
     */
    public static BattleCanvas battle;
    private static Image flashImage;
    private static int flashX;
    private static int flashW;
    private static int flashH;
    private static int originX;
    private static int originY;
    private static int flashCount;
    private static int flashStep;
    /**
     * When set, closing an alert or popup resumes the paused Bonus script.
     */
    public static boolean pendingBonus;
    /**
     * 64 flags set and cleared by unlockAchievement and lockAchievement.
     */
    public static long unlockedMask;
    public static byte taskSlotCount;
    /**
     * Per-task state. The save format writes the length first so that parseProgress knows how many
     * entries to read.
     */
    public static byte[] taskStates;
    /**
     * Bit sets of 40 longs, 2560 bits each: bit n lives in word n/64 at position n%64.
     */
    public static long[] seenFlags;
    public static long[] unlockFlags;
    public static long[] lockFlags;
    public static long[] clearFlags;
    public static long tutorialFlags;
    /**
     * Selected entry of the modal list. It stays set after the list closes.
     */
    public static int listCursor;
    /**
     * Modal list box state: listLength entries, up to 6 shown from listScroll, listHeight pixels
     * tall, and listAnim counting the 4 opening frames.
     */
    private static boolean listOpen;
    private static int listLength;
    private static int visibleLength;
    private static int listScroll;
    private static String[] listItems;
    private static int listHeight;
    private static int listAnim;
    /**
     * Ring of 10 rising numbers, each entry holding [active, rise in pixels, amount].
     */
    private int[][] floatingNumbers;
    /**
     * Next slot of floatingNumbers to overwrite.
     */
    private int floatIndex;
    /**
     * Alert box state. alertType selects the body layout in drawAlert, and alertTimer animates the
     * opening.
     */
    private static boolean alertOpen;
    private static int alertType;
    public static byte alertTask;
    private static short[] alertLabel;
    private static byte alertGroup;
    private static byte alertItem;
    private static int alertValue;
    private static int alertTimer;
    /**
     * Current interaction. actionType is 8 for NPCs, 32 for chests, 64 for events and -1 for none;
     * actionTarget is the actor index and actionValue its NPC or chest id.
     */
    private static int actionType;
    private static int actionTarget;
    public static int actionValue;
    /**
     * Height of one header or alert row, derived from the font line height.
     */
    private static final int alertHeight;
    /**
     * Frames the chapter header has been shown; drawHeader stops at 40.
     */
    public static byte fadeTimer;
    /**
     * Saved with progress. When set, updateInputs uses the flying movement rules.
     */
    public static boolean flying;
    /**
     * Saved with progress. It locks option 1 and lets take-off work without buying it.
     */
    public static boolean autoAttackOn;
    /**
     * Three-entry page menu drawn over the shop or the map.
     */
    public static boolean pageMenuOpen;
    /**
     * Frames of input delay left after scripted updates; -1 means input is accepted.
     */
    private int actionCooldown;
    /**
     * Action saved while a hint popup temporarily takes actionValue and actionTarget.
     */
    private static int savedActionValue;
    private static int savedActionTarget;
    /**
     * Popup code. It is an NPC id, or a negative code for system popups; -7 uses the single-line
     * waiting style.
     */
    private static byte popupCode;
    public static boolean popupOpen;
    private static boolean popupWaiting;
    /**
     * Characters of the popup text; textStart and popupTextEnd mark the page being shown.
     */
    private static char[] popupChars;
    private static int popupTextEnd;
    private static int textStart;
    private static String popupTitle;
    private static int popupWidth;
    /**
     * Frames since the popup opened. Drawing and closing wait until it reaches 2.
     */
    private static int popupDelay;
    /**
     * Colour chosen by the last '#' markup. It is static, so it carries over between
     * drawWrappedText calls.
     */
    private static int markupColor;
    /**
     * When set, leaving a battle calls ItemTables.restoreParty. This class does not clear it.
     */
    public static boolean partyRestorePending;
    /**
     * Scales how long screen 15 waits before accepting a key.
     */
    public static int rewardLevel;
    /**
     * Set on screen 15 once its wait is over.
     */
    private static boolean continueReady;
    /**
     * Values stored in gqjl_l0 after the slot summaries. This class changes only savedRecord,
     * achievementCount and flagMaskB; the rest are read and written back as they are.
     */
    private static byte optionTag;
    private static byte optionMode;
    private static byte achievementCount;
    private static byte pendingRecord;
    private static byte savedRecord;
    private static int flagMaskA;
    /**
     * Bits of the achievement flags already counted in achievementCount.
     */
    private static int flagMaskB;
    /**
     * Two 26-byte save slot summaries stored in gqjl_l0. Bytes 0-2 hold party ids, 3 the party
     * count, 4-10 member levels by member id, 11 the leader, 12-18 member flags, 19 formation, 20
     * tactic and 21-25 quick slots. A -1 in byte 3 marks an empty slot.
     */
    public static byte[][] slotData;
    /**
     * Slot whose summary was last captured. It is -1 when none has been, and is reset to -1 when a
     * slot is deleted.
     */
    public static byte activeSlot;
    /**
     * Record store handle reused by every read and write below.
     */
    private static RecordStore store;
    /**
     * Slot whose progress record was last read or written. parseProgress and writeRecord use it to
     * pick the summary row.
     */
    private static byte saveSlot;
    /**
     * Per-option flag passed as the first argument to PayCanvas.paySms; all 17 entries are false
     * here.
     */
    public static boolean[] payFlags;
    /**
     * Created once, on the first new game or load.
     */
    public static PayCanvas payCanvas;
    /**
     * Images for the code panel. The button image shown depends on which of the three toggles are
     * on.
     */
    public static Image codeToggleOnImage;
    public static Image codeToggleOffImage;
    public static Image codePanelImage;
    public static Image codeButtonsImage;
    public static Image codeButtonsNoEnemyImage;
    public static Image codeButtonsNoHitImage;
    public static Image codeButtonsFastImage;
    public static Image codeButtonsNoEnemyNoHitImage;
    public static Image codeButtonsAllImage;
    public static Image codeButtonsNoEnemyFastImage;
    public static Image codeButtonsNoHitFastImage;
    /**
     * Code panel visible. While it is true, touches are not passed to TouchUi and its controls are
     * not drawn.
     */
    public static boolean codePanelOpen;
    /**
     * Whether the toggle buttons are shown inside the panel. Button taps only act while it is
     * true.
     */
    public static boolean codeButtonsShown;
    /**
     * Toggles flipped by the code panel buttons. Each one that is on draws its state icon along
     * the bottom edge. fastWalk is read in updateInputs, where it raises the walking step from 7
     * to 25 pixels.
     */
    public static boolean noemy;
    public static boolean nohit;
    public static boolean fastWalk;
    public static Image noEnemyStateImage;
    public static Image noHitStateImage;
    public static Image fastWalkStateImage;

    static {
        // A missing image ends class initialisation with a RuntimeException, so every one of these
        // paths must exist as a resource.
        try {
            noEnemyStateImage = Image.createImage("/drawm/state1");
            noHitStateImage = Image.createImage("/drawm/state2");
            fastWalkStateImage = Image.createImage("/drawm/state3");
            codeButtonsImage = Image.createImage("/drawm/btsysb");
            codeButtonsNoEnemyImage = Image.createImage("/drawm/btsysc");
            codeButtonsNoHitImage = Image.createImage("/drawm/btsysd");
            codeButtonsFastImage = Image.createImage("/drawm/btsyse");
            codeButtonsNoEnemyNoHitImage = Image.createImage("/drawm/btsysf");
            codeButtonsAllImage = Image.createImage("/drawm/btsysg");
            codeButtonsNoEnemyFastImage = Image.createImage("/drawm/btsysh");
            codeButtonsNoHitFastImage = Image.createImage("/drawm/btsysi");
            codeToggleOnImage = Image.createImage("/drawm/dark1");
            codeToggleOffImage = Image.createImage("/drawm/dark2");
            codePanelImage = Image.createImage("/drawm/btsysa");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        coinCount = 0;
        gemCount = 0;
        scoreTotal = 0;
        // Start on the intro screen; loadConfig in the constructor may switch to the title screen
        // instead.
        currentScreen = 1;
        previousScreen = -1;
        soundOn = true;
        vibrateOn = false;
        running = true;
        paused = false;
        screenTick = 0;
        backgroundImage = null;
        scrollOffset = 0;
        textOffset = 0;
        textIndex = 0;
        exitPending = false;
        overlayType = 2;
        heldKeys = 0;
        infoFlag = 0;
        // Eighteen bytes, matching the count that readProgress and saveProgress copy.
        playerStats = new byte[18];
        // Default message price until initSmsNumber picks one.
        smsUnitPrice = 2;
        // At 2 per message, options 0 and 5 need two messages and the rest one. At 1 per message
        // they need four and two.
        priceTable = new byte[]{4, 2, 2, 2, 2, 4, 2, 2, 2, 2, 2};
        operatorName = "";
        productName = "";
        servicePhone = "";
        extraText = "";
        // Holds up to 50 wrapped lines, so the dialog text plus the description must stay within
        // that.
        textLines = new char[50][];
        scrollLine = 0;
        configLoaded = false;
        spiritDivisor = 1;
        itemNames = new String[]{"\u6b63\u7248\u6fc0\u6d3b", "\u5fa1\u5251\u98de\u884c",
                "\u7b49\u7ea7\u63d0\u5347\u4e8c\u5341", "\u7075\u77f3\u793c\u5305",
                "\u7ec8\u6781\u5b9d\u77f3\u793c\u5305", "\u7075\u6c14\u793c\u5305", "\u539f\u5730\u590d\u6d3b",
                "\u968f\u8eab\u5546\u5e97", "\u7075\u77f3\u7ecf\u9a8c\u7ffb\u500d",
                "\u7075\u6c14\u6d88\u8017\u51cf\u534a", "\u5ba0\u7269\u9636\u7ea7\u5168\u6ee1"};
        purchaseMode = false;
        selectedOption = 0;
        // Option 0 until enterScreen picks a list, so optionIds[selectedOption] is valid before
        // any shop has been opened.
        optionIds = new byte[]{0};
        // -1 disables the spending cap.
        spendLimit = -1;
        marqueeOffset = 0;
        lastPageLine = 0;
        // The three page-menu labels: two that open GameState's menu, and 26, which closes it.
        pageIconIds = new short[]{101, 100, 26};
        pageIconCursor = 0;
        urlOne = "";
        urlTwo = "";
        smsAllowed = true;
        musicPrompt = true;
        smsDisabled = false;
        "\u4ec5\u9650\u672c\u5361\uff0c\u672c\u6e38\u620f\u4e0a\u965020\u5143\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000-000\uff0c\u662f\u5426\u786e\u8ba4\u53d1\u9001"
                .toCharArray();
        bgColor = 16753408;
        dnCode = "";
        introState = 0;
        menuCount = 0;
        menuCursor = 0;
        screenImages = new Image[3];
        introTimer = 0;
        introFlag = false;
        slotIndex = 0;
        panelState = 0;
        panelCursor = 0;
        scrollIndex = 0;
        maxScroll = 0;
        visibleRows = 0;
        maxPageStart = 0;
        chapterIndex = 7;
        startFlag = false;
        loadFlag = false;
        fadingOut = false;
        continueFlag = false;
        encounterFight = false;
        transitionState = -1;
        transitioning = false;
        tipText = null;
        tipChars = null;
        // Five fade settings, filled by initFade.
        fadeParams = new int[5];
        flashImage = null;
        flashX = 202;
        flashW = 25;
        flashH = 19;
        pendingBonus = false;
        unlockedMask = 0L;
        // 100 task states. parseProgress reads as many entries as the saved count, so that count
        // must not exceed this.
        taskSlotCount = 100;
        taskStates = new byte[taskSlotCount];
        // 40 words each, giving 2560 bits per flag set.
        seenFlags = new long[40];
        unlockFlags = new long[40];
        lockFlags = new long[40];
        clearFlags = new long[40];
        levelFlags = new byte[8];
        tutorialFlags = 0L;
        listCursor = 0;
        listOpen = false;
        listLength = 0;
        visibleLength = 0;
        listScroll = 0;
        listItems = null;
        listHeight = 0;
        listAnim = 0;
        alertOpen = false;
        // Sentinel values meaning no alert or action is active.
        alertType = -100;
        alertTask = -99;
        alertGroup = -1;
        alertItem = -1;
        alertValue = -1;
        alertTimer = 0;
        actionType = -1;
        actionTarget = -100;
        actionValue = -1;
        // Needs GameText initialised before this class. With a line height of 20 it is 26.
        alertHeight = GameText.lineHeight + 6;
        fadeTimer = 0;
        flying = false;
        autoAttackOn = false;
        pageMenuOpen = false;
        savedActionValue = -1;
        savedActionTarget = -1;
        popupCode = 0;
        popupOpen = false;
        popupWaiting = false;
        popupTextEnd = 0;
        textStart = 0;
        popupTitle = "";
        popupWidth = 0;
        popupDelay = 0;
        partyRestorePending = false;
        rewardLevel = 0;
        continueReady = false;
        optionTag = 0;
        optionMode = 0;
        achievementCount = 0;
        pendingRecord = 0;
        savedRecord = 0;
        flagMaskA = 0;
        flagMaskB = 0;
        // Both save slots start empty; -1 in byte 3 is what the panels test.
        slotData = new byte[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
        activeSlot = -1;
        saveSlot = 0;
        payFlags = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false};
    }

    /**
     * Builds the canvas. Per-instance fields are reset, the touch control images are loaded, and
     * loadConfig reads the config file and chooses the first screen.
     */
    public MainGameCanvas() {
        pendingScreen = -1;
        smsSent = false;
        smsConfirmed = false;
        menuTextWidth = 0;
        // Ten slots of [active, rise, amount] for showFloatText.
        floatingNumbers = new int[10][5];
        floatIndex = 0;
        // -1 lets input through immediately.
        actionCooldown = -1;
        if (canSendSms()) {
            stopGame();
        }
        TouchUi.uiBg45x75 = ResourceTable.loadImage("/u/ui_fangxiangjian02");
        TouchUi.uiBg75x45 = ResourceTable.loadImage("/u/ui_fangxiangjian01");
        TouchUi.uiIconsOff = ResourceTable.loadImage("/u/ui_youjian01");
        TouchUi.uiIconsOn = ResourceTable.loadImage("/u/ui_youjian02");
        TouchUi.uiButtonsSheet = ResourceTable.loadImage("/u/ui_zi");
        loadConfig();
    }

    /**
     * Called when the canvas is hidden. It stops sound and moves to the pause screen -5,
     * remembering which screen to return to.
     */
    public final void hideNotify() {
        if (!running) {
            return;
        }
        // Screens -2 and -4 are not paused.
        if (currentScreen == -2) {
            return;
        }
        if (currentScreen == -4) {
            return;
        }
        ResourceTable.stopSound();
        // Repeated hides while already paused keep the original screen instead of storing -5
        // itself.
        if (currentScreen != -5) {
            pendingScreen = currentScreen;
        }
        switchScreen(-5);
        paused = true;
    }

    /**
     * Also clears held keys, so a key that was down when the canvas was hidden does not act on
     * return. The pause screen stays until a touch.
     */
    public final void showNotify() {
        paused = false;
        clearKeyState();
    }

    /**
     * Changes screen and runs that screen's one-time setup. screenTick restarts at 0 because
     * several screens step through work on exact tick values.
     */
    public static void switchScreen(int screen) {
        if (previousScreen != currentScreen) {
            previousScreen = currentScreen;
        }
        currentScreen = screen;
        screenTick = 0;
        // Entry hooks. Only the listed screens need setup; the others rely on state prepared
        // before the switch.
        switch (currentScreen) {
            case -2:
                loadUiImages();
                break;
            case -1:
                initTitle();
                break;
            case 1:
                loadIntroImages();
                break;
            case 5:
                prepareList();
                break;
            case 7:
                prepareTip();
                break;
            case 10:
                playCurrentMusic();
                break;
            case 11:
                refreshSkillStates();
                break;
            case 13:
                startTipScreen();
                break;
            case 14:
                prepareLeaveBattleTip();
                break;
            case 15:
                clearPressWaitScreen();
                break;
            case 16:
                resetPanel();
                break;
            default:
                break;
        }
        // Drops the key that caused the switch so the new screen does not act on it in its first
        // frame.
        clearKeyState();
    }

    /**
     * Ends the loop; run() leaves the loop at its next check and destroys the MIDlet.
     */
    private static void stopGame() {
        ResourceTable.stopSound();
        running = false;
    }

    /**
     * Game loop. Each frame repaints first and then updates, so a frame shows the state left by
     * the previous update. Frames are padded to 50 ms, about 20 per second.
     */
    public final void run() {
        // The SMS centre address is read once, before the loop; initSmsNumber later searches it.
        if (smsAllowed) {
            smscAddress = System.getProperty("wireless.messaging.sms.smsc");
        }
        while (running) {
            // While paused the loop yields without sleeping, so it keeps spinning until showNotify
            // clears the flag.
            if (paused) {
                Thread.yield();
                continue;
            }
            // During a fade only painting runs, every 20 ms. drawFade advances the fade, so screen
            // logic and screenTick stay frozen until it ends.
            if (transitioning) {
                sleepFor(20);
                repaint();
                serviceRepaints();
                continue;
            }
            // screenTick rises before painting and updating, so the first update after
            // switchScreen sees 1.
            screenTick++;
            // Deadline for this frame. Frames that finish early sleep the rest; frames that
            // overrun start the next frame at once.
            long end = System.currentTimeMillis() + 50L;
            // Screens 8, 9, 10 and 18 tick Bonus effects and timers before drawing.
            switch (currentScreen) {
                case 8:
                case 9:
                case 10:
                case 18:
                    Bonus.tickEffects();
                    Bonus.tickTimers();
                    break;
                default:
                    break;
            }
            repaint();
            serviceRepaints();
            updateScreen();
            // Bonus can request one GameState update while its panel is open; the request is
            // cleared after it runs.
            if (Bonus.panelOpen && Bonus.panelPending) {
                GameState.update();
                Bonus.panelPending = false;
            }
            // Example: if the frame's work took 35 ms, the loop sleeps 15 ms.
            if (end > System.currentTimeMillis()) {
                sleepFor((int) (end - System.currentTimeMillis()));
            }
        }
        // Reached after stopGame: the MIDlet is destroyed and its static reference cleared.
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

    /**
     * Draws the story page over a black screen when Bonus shows a story and a background image is
     * loaded. The background slides down while the poem lines slide up.
     */
    private static void drawStoryPages(Graphics g) {
        if (Bonus.storyShowing && backgroundImage != null) {
            HudPainter.fillScreen(g, 0);
            // In step -1 the page animates. The background moves down 2 pixels per frame until 20
            // pixels (10 frames), then the back label appears and the back key can end the page.
            if (Bonus.storyStep == -1) {
                if (!exitPending) {
                    if (scrollOffset >= 20) {
                        HudPainter.drawTextWithFlags(g, "\u8fd4\u56de", 640 - GameText.charWidth * 2,
                                360 - GameText.fontHeight, 0, 12758616);
                        // 262144 is the right soft key. It asks Bonus to leave with storyExit 2
                        // and stops further polling.
                        if (consumeKey(262144)) {
                            Bonus.storyExit = 2;
                            exitPending = true;
                        }
                    } else {
                        scrollOffset += 2;
                    }
                }
                // Text keeps rising until it has moved 61 pixels, independent of the back label.
                if (textOffset <= 60) {
                    textOffset++;
                }
            }
            // (640 - width) >> 1 centres the image, because subtraction binds tighter than the
            // shift.
            HudPainter.drawImageMode(g, backgroundImage, 0, 640 - backgroundImage.getWidth() >> 1, scrollOffset, 0);
            for (int i = 0; i < GameText.poems[textIndex].length; i++) {
                // Each line is centred by its character count times the fixed char width. It
                // starts 340 pixels down, less textOffset.
                HudPainter.drawTextWithFlags(g, GameText.poems[textIndex][i],
                        640 - GameText.poems[textIndex][i].length() * GameText.charWidth >> 1,
                        340 + i * GameText.fontHeight - textOffset, 0, 12758616);
            }
            if (Overlay.state == 1) {
                Overlay.draw(g);
            }
        }
    }

    /**
     * Scrolls the chosen credits text up 2 pixels per frame over a black screen until the whole
     * text has passed, then shows the back label.
     */
    private static void drawCredits(Graphics g) {
        if (creditsShown && Bonus.storyShowing) {
            HudPainter.fillScreen(g, 0);
            if (!exitPending) {
                // Scrolling stops once textOffset exceeds the total text height, lineCount times
                // fontHeight.
                if (textOffset <= GameText.lineCount * GameText.fontHeight) {
                    textOffset += 2;
                } else {
                    HudPainter.drawTextWithFlags(g, "\u8fd4\u56de", 640 - GameText.charWidth * 2,
                            360 - GameText.fontHeight, 0, 12758616);
                    if (consumeKey(262144)) {
                        Bonus.storyExit = 2;
                        exitPending = true;
                        creditsShown = false;
                    }
                }
            }
            // The text is wrapped again every frame, to two char widths less than the screen
            // width, before drawing.
            GameText.beginWrap((short) (640 - GameText.charWidth * 2));
            GameText.wrapText(GameText.creditsText[creditsIndex].toCharArray());
            g.setColor(16777215);
            g.setFont(GameText.font);
            for (int i = 0; i < GameText.lineCount; i++) {
                g.drawChars(GameText.wrappedLines[GameText.firstLine + i], 0, GameText.wrappedLines[GameText.firstLine + i].length,
                        54, 260 + i * GameText.fontHeight - textOffset, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Sleeps and ignores interruption; an early wake only shortens the frame.
     */
    public static void sleepFor(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Runs the logic of the current screen once per frame. Screens not listed here have no logic.
     */
    private void updateScreen() {
        switch (currentScreen) {
            // Pause screen: a valid touch resumes the saved screen. Music restarts unless that
            // screen is -2 or -4.
            case -5:
                if (TouchUi.consumeValidTouch()) {
                    if (pendingScreen != -2 && pendingScreen != -4) {
                        ResourceTable.playMusic(ResourceTable.currentMusic);
                    }
                    switchScreen(pendingScreen);
                    return;
                }
                break;
            case -2:
                handleKeys();
                break;
            case -1:
                updateTitle();
                return;
            case 1:
                updateIntro();
                return;
            case 3:
                updateMusicPrompt();
                return;
            case 4:
                updateMenu();
                return;
            case 5:
                updateList();
                return;
            case 6:
                updateTransition();
                return;
            case 7:
                handleStateChange();
                return;
            case 8:
                updateBattle();
                return;
            case 9:
            case 18:
                // Script screens and the map only take input and advance while Bonus is not busy.
                if (!Bonus.isBusy()) {
                    updateScriptScene();
                    return;
                }
                break;
            case 10:
                if (!Bonus.isBusy()) {
                    updateInputs();
                    return;
                }
                break;
            case 11:
                updateStatePanel();
                return;
            case 12:
                updateExitConfirm();
                return;
            case 13:
                returnToMenu();
                return;
            case 14:
                updateLeaveBattle();
                return;
            case 15:
                updatePressWaitScreen();
                return;
            case 16:
                updateSlotPanel();
                return;
            default:
                break;
        }
    }

    /**
     * Draws the current screen, then the code panel overlay: a state icon along the bottom for
     * each toggle that is on, and the toggle button at the top right.
     */
    public final void paint(Graphics g) {
        drawScreen(g);
        if (noemy) {
            g.drawImage(noEnemyStateImage, 0, 335, 0);
        }
        if (nohit) {
            g.drawImage(noHitStateImage, 210, 335, 0);
        }
        if (fastWalk) {
            g.drawImage(fastWalkStateImage, 420, 335, 0);
        }
        if (!codePanelOpen) {
            g.drawImage(codeToggleOffImage, 390, 0, 0);
        } else {
            // With the panel open, one of eight button images is chosen from the three toggles so
            // the image shows which are on. When codeButtonsShown is off, the plain panel shows
            // instead.
            if (!codeButtonsShown) {
                g.drawImage(codePanelImage, 0, 50, 0);
            } else if (!noemy && !nohit && !fastWalk) {
                g.drawImage(codeButtonsImage, 0, 50, 0);
            } else if (noemy && !nohit && !fastWalk) {
                g.drawImage(codeButtonsNoEnemyImage, 0, 50, 0);
            } else if (!noemy && nohit && !fastWalk) {
                g.drawImage(codeButtonsNoHitImage, 0, 50, 0);
            } else if (!noemy && !nohit && fastWalk) {
                g.drawImage(codeButtonsFastImage, 0, 50, 0);
            } else if (noemy && nohit && !fastWalk) {
                g.drawImage(codeButtonsNoEnemyNoHitImage, 0, 50, 0);
            } else if (noemy && nohit && fastWalk) {
                g.drawImage(codeButtonsAllImage, 0, 50, 0);
            } else if (noemy && !nohit && fastWalk) {
                g.drawImage(codeButtonsNoEnemyFastImage, 0, 50, 0);
            } else if (!noemy && nohit && fastWalk) {
                g.drawImage(codeButtonsNoHitFastImage, 0, 50, 0);
            }
            g.drawImage(codeToggleOnImage, 390, 0, 0);
        }
    }

    /**
     * Draws the screen body, then shared overlays, the fade and the story pages, in that order, so
     * later items cover earlier ones.
     */
    private void drawScreen(Graphics g) {
        // The layout assumes a 640 by 360 landscape screen. A taller canvas gets only a notice
        // drawn in a 360 by 640 area.
        if (getHeight() > 360) {
            g.setClip(0, 0, 360, 640);
            g.setColor(0);
            g.fillRect(0, 0, 360, 640);
            HudPainter.drawTextWithFlags(g, "\u672c\u6e38\u620f\u4e0d\u652f\u6301\u7ad6\u5c4f\u64cd\u4f5c\uff01", 180,
                    320, Graphics.VCENTER | Graphics.HCENTER, 16777215);
            return;
        }
        switch (currentScreen) {
            case -5:
                HudPainter.fillScreen(g, 0);
                HudPainter.drawTextWithFlags(g, "\u6e38\u620f\u6682\u505c", 320, 180, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
                HudPainter.drawTextWithFlags(g, "\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed", 320, 358, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
                break;
            case -2:
                drawOptions(g);
                break;
            case -1:
                drawTitle(g);
                break;
            case 1:
                drawSplash(g);
                break;
            case 3:
                drawMusicPrompt(g);
                break;
            case 4:
                drawMenuScreen(g);
                break;
            case 5:
                drawList(g);
                break;
            case 7:
                drawTip(g);
                break;
            case 8:
                drawBattleScreen(g);
                break;
            case 9:
                drawScriptScene(g);
                HudPainter.updateBursts(g);
                break;
            case 10:
                drawMapScreen(g);
                HudPainter.updateBursts(g);
                break;
            case 11:
                drawStatePanel(g);
                break;
            case 12:
                drawExitConfirm(g);
                break;
            case 13:
                drawReturnToMenuTip(g);
                break;
            case 14:
                drawLeaveBattleTip(g);
                break;
            case 15:
                drawPressWaitScreen(g);
                break;
            case 16:
                drawSavePanel(g);
                break;
            // Screen 18 draws the scene and then covers it with black unless a fade runs, leaving
            // only the modal boxes visible. An alert takes priority over a popup, a popup over the
            // list, and the list over the item menu.
            case 18:
                drawScriptScene(g);
                if (!transitioning) {
                    HudPainter.fillScreen(g, 0);
                }
                if (alertOpen) {
                    drawAlert(g);
                    break;
                }
                if (popupOpen) {
                    drawPopup(g);
                    break;
                }
                if (listOpen) {
                    drawListBox(g);
                    break;
                }
                if (ItemTables.menuVisible) {
                    ItemTables.drawMenu(g);
                }
                break;
            default:
                break;
        }
        // The code panel overlay is drawn here, under the message layer, and again at the end,
        // above the fade and story pages.
        if (noemy) {
            g.drawImage(noEnemyStateImage, 0, 335, 0);
        }
        if (nohit) {
            g.drawImage(noHitStateImage, 210, 335, 0);
        }
        if (fastWalk) {
            g.drawImage(fastWalkStateImage, 420, 335, 0);
        }
        if (!codePanelOpen) {
            g.drawImage(codeToggleOffImage, 390, 0, 0);
        } else {
            if (!codeButtonsShown) {
                g.drawImage(codePanelImage, 0, 50, 0);
            } else if (!noemy && !nohit && !fastWalk) {
                g.drawImage(codeButtonsImage, 0, 50, 0);
            } else if (noemy && !nohit && !fastWalk) {
                g.drawImage(codeButtonsNoEnemyImage, 0, 50, 0);
            } else if (!noemy && nohit && !fastWalk) {
                g.drawImage(codeButtonsNoHitImage, 0, 50, 0);
            } else if (!noemy && !nohit && fastWalk) {
                g.drawImage(codeButtonsFastImage, 0, 50, 0);
            } else if (noemy && nohit && !fastWalk) {
                g.drawImage(codeButtonsNoEnemyNoHitImage, 0, 50, 0);
            } else if (noemy && nohit && fastWalk) {
                g.drawImage(codeButtonsAllImage, 0, 50, 0);
            } else if (noemy && !nohit && fastWalk) {
                g.drawImage(codeButtonsNoEnemyFastImage, 0, 50, 0);
            } else if (!noemy && nohit && fastWalk) {
                g.drawImage(codeButtonsNoHitFastImage, 0, 50, 0);
            }
            g.drawImage(codeToggleOnImage, 390, 0, 0);
        }
        // Messages and popups are hidden on the pause screen.
        if (currentScreen != -5) {
            HudPainter.drawMessage(g);
            HudPainter.drawPopup(g);
        }
        // The fade comes after the screen so its blocks cover it; the story pages come after the
        // fade.
        drawFade(g);
        drawStoryPages(g);
        if (noemy) {
            g.drawImage(noEnemyStateImage, 0, 335, 0);
        }
        if (nohit) {
            g.drawImage(noHitStateImage, 210, 335, 0);
        }
        if (fastWalk) {
            g.drawImage(fastWalkStateImage, 420, 335, 0);
        }
        // TouchUi controls are drawn only while the code panel is closed, matching pointerPressed,
        // which only forwards touches then.
        if (!codePanelOpen) {
            g.drawImage(codeToggleOffImage, 390, 0, 0);
            TouchUi.draw(g);
            return;
        }
        if (!codeButtonsShown) {
            g.drawImage(codePanelImage, 0, 50, 0);
        } else if (!noemy && !nohit && !fastWalk) {
            g.drawImage(codeButtonsImage, 0, 50, 0);
        } else if (noemy && !nohit && !fastWalk) {
            g.drawImage(codeButtonsNoEnemyImage, 0, 50, 0);
        } else if (!noemy && nohit && !fastWalk) {
            g.drawImage(codeButtonsNoHitImage, 0, 50, 0);
        } else if (!noemy && !nohit && fastWalk) {
            g.drawImage(codeButtonsFastImage, 0, 50, 0);
        } else if (noemy && nohit && !fastWalk) {
            g.drawImage(codeButtonsNoEnemyNoHitImage, 0, 50, 0);
        } else if (noemy && nohit && fastWalk) {
            g.drawImage(codeButtonsAllImage, 0, 50, 0);
        } else if (noemy && !nohit && fastWalk) {
            g.drawImage(codeButtonsNoEnemyFastImage, 0, 50, 0);
        } else if (!noemy && nohit && fastWalk) {
            g.drawImage(codeButtonsNoHitFastImage, 0, 50, 0);
        }
        g.drawImage(codeToggleOnImage, 390, 0, 0);
    }

    /**
     * Adds the key's bit to heldKeys. Presses are dropped while Bonus has a panel update pending,
     * so they do not land in that update.
     */
    public final void keyPressed(int keyCode) {
        if (!Bonus.panelPending) {
            heldKeys |= keyCodeToMask(keyCode);
        }
    }

    /**
     * Only the released key's bit is cleared, so other held keys stay down.
     */
    public final void keyReleased(int keyCode) {
        heldKeys &= ~keyCodeToMask(keyCode);
    }

    /**
     * Tests without clearing, so movement and scrolling repeat every frame while a key is held.
     */
    public static boolean isKeyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    /**
     * If any bit of mask is held, all keys and the touch state are cleared, so each press acts
     * once. A mask can combine keys: 196640 is 131072 (left soft) plus 65536 (fire) plus 32 (key
     * 7), so any of them confirms.
     */
    public static boolean consumeKey(int mask) {
        boolean pressed;
        if (pressed = (heldKeys & mask) != 0) {
            clearKeyState();
        }
        return pressed;
    }

    /**
     * Reacts to any key and clears them all.
     */
    public static boolean consumeAnyKey() {
        boolean pressed;
        if (pressed = heldKeys != 0) {
            clearKeyState();
        }
        return pressed;
    }

    /**
     * Resets the touch state together with the keys.
     */
    public static void clearKeyState() {
        TouchUi.reset();
        heldKeys = 0;
    }

    /**
     * Maps device key codes to mask bits. -6 and -7 are the soft keys, -1 to -4 the arrows and -5
     * fire; unlisted keys give 0 and are ignored. No key here yields bits 2, 4, 8, 16, 64, 128,
     * 256 or 512, so masks using them can only be met when other code sets heldKeys.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 262144;
            case -6:
                return 131072;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 1;
            case KEY_NUM7:
                return 32;
            case KEY_NUM9:
                return 2048;
            default:
                return 0;
        }
    }

    /**
     * Reads /config.hy in order: server name, one string that is skipped, urlTwo, urlOne,
     * background colour, and a flag choosing the first screen (title -1 when true, intro 1 when
     * false).
     */
    private static void loadConfig() {
        DataInputStream is = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/config.hy"));
        try {
            // Set before reading, so it stays true even if a later read fails.
            configLoaded = true;
            serverName = is.readUTF();
            is.readUTF();
            urlTwo = is.readUTF();
            urlOne = is.readUTF();
            bgColor = is.readInt();
            if (is.readBoolean()) {
                switchScreen(-1);
            } else {
                switchScreen(1);
            }
            is.close();
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Number of messages an option needs: its price divided by the unit price, rounded down.
     * Example: price 4 at 2 per message gives 2; at 1 per message it gives 4.
     */
    private static int countOf(int idx) {
        return priceTable[idx] / smsUnitPrice;
    }

    private static int priceOf(int idx) {
        return priceTable[idx];
    }

    /**
     * Builds the one-entry dialogLines for the selected option and wraps it through prepareDialog.
     * For owned options it returns before changing anything.
     */
    private static void handleSmsPurchase() {
        if (isOptionLocked(optionIds[selectedOption])) {
            return;
        }
        // At the spending cap the dialog offers the option for free.
        if (isSpendLimitReached()) {
            dialogLines = new String[]{"\u60a8\u5df2\u8fbe\u6d88\u8d39\u4e0a\u9650\u7acb\u5373\u514d\u8d39\u83b7\u5f97?"};
        } else if (isFreeTier()) {
            if (countOf(optionIds[selectedOption]) > 1) {
                dialogLines = new String[]{"\u8d44\u8d39" + priceOf(optionIds[selectedOption])
                        + "\u5143\uff0c\u9700\u53d1\u9001" + countOf(optionIds[selectedOption])
                        + "\u6761\u6263\u8d39\u77ed\u4fe1\u3002\u8bf7\u70b9\u51fb\u70b9\u64ad\u7b2c"
                        + (smsSentCount() + 1) + "\u6761\u3002\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531" + operatorName
                        + "\u63d0\u4f9b\u7684" + productName + "\uff0c\u4fe1\u606f\u8d39" + smsUnitPrice
                        + "\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a"
                        + servicePhone};
            } else {
                dialogLines = new String[]{"\u8d44\u8d39" + priceOf(optionIds[selectedOption])
                        + "\u5143\uff0c\u9700\u53d1\u9001" + countOf(optionIds[selectedOption])
                        + "\u6761\u6263\u8d39\u77ed\u4fe1\u3002\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531"
                        + operatorName + "\u63d0\u4f9b\u7684" + productName + "\uff0c\u4fe1\u606f\u8d39"
                        + smsUnitPrice
                        + "\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a"
                        + servicePhone};
            }
        } else {
            // Mid-purchase text reports messages sent and messages still needed. Example: a count
            // of 2 with one sent gives 1 sent, 1 to go.
            dialogLines = new String[]{"\u4f60\u5df2\u6210\u529f\u53d1\u9001" + smsSentCount()
                    + "\u6761\uff0c\u8fd8\u9700\u53d1\u9001" + (countOf(optionIds[selectedOption]) - smsSentCount())
                    + "\u6761\u3002\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531" + operatorName
                    + "\u63d0\u4f9b\u7684" + productName + "\uff0c\u4fe1\u606f\u8d39" + smsUnitPrice
                    + "\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a"
                    + servicePhone};
        }
        prepareDialog();
    }

    /**
     * Starts a new dialog. It clears lineCount and computes lines per page from 310 pixels of
     * height with 5 pixels of spacing. Example: fontHeight 20 gives 310 / 25 = 12.
     */
    private static void setTextWrap(short width) {
        lineCount = 0;
        linesPerPage = (byte) (310 / (GameText.fontHeight + 5));
        textWrapWidth = width;
    }

    /**
     * Appends lines of buf to textLines starting at lineCount. Width starts at two char widths as
     * a margin. A line ends at the char whose width reaches textWrapWidth, and that char starts
     * the next line.
     */
    private static void wrapText(char[] buf) {
        int start = 0;
        int width = GameText.charWidth << 1;
        for (int i = 0; i < buf.length; i++) {
            if ((width += GameText.font.charWidth(buf[i])) >= textWrapWidth || i == buf.length - 1) {
                // On the last char the line includes it (i + 1); otherwise the line stops before
                // i.
                textLines[lineCount] = new char[(i == buf.length - 1 ? i + 1 : i) - start];
                for (int j = 0; j < textLines[lineCount].length; j++) {
                    textLines[lineCount][j] = buf[start + j];
                }
                width = GameText.charWidth << 1;
                start = i;
                lineCount++;
            }
        }
    }

    /**
     * Reads only the purchase record gqjl_l3, which also re-applies owned options.
     */
    private static void loadSavedGame() {
        readProgress();
    }

    /**
     * Animation 303 is created visible. drawFloatingNumbers later sets it back to animation 0
     * whenever animation 1 finishes.
     */
    private static void createHintAnimation() {
        ResourceTable.hintAnimation = ResourceTable.createAnimation("303");
        ResourceTable.hintAnimation.setVisible(true);
    }

    /**
     * Sets payState to 99 and, once the config is loaded, picks the billing number, text, unit
     * price and dialog strings from smscAddress. A missing or empty address, or one matching
     * neither prefix list, gets the default set.
     */
    private static void initSmsNumber() {
        payState = 99;
        if (configLoaded && !smsDisabled) {
            // "".equals accepts null, so both the empty and the null address reach the default set
            // before any indexOf call.
            if ("".equals(smscAddress) || smscAddress == null) {
                smsUnitPrice = 2;
                smsNumber = "10086";
                smsBody = "A63 " + serverName + " 01 38";
                operatorName = "\u793a\u4f8b\u79d1\u6280";
                productName = "\u638c\u4e0a\u5a31\u4e50\u4e1a\u52a1";
                servicePhone = "010-11111111 ";
                extraText = "";
                return;
            }
            // Prefixes are searched anywhere in the address, and the first list is tested before
            // the second.
            if (smscAddress.indexOf("1380093") >= 0 || smscAddress.indexOf("1380094") >= 0
                    || smscAddress.indexOf("1380073") >= 0 || smscAddress.indexOf("1380074") >= 0
                    || smscAddress.indexOf("1380043") >= 0 || smscAddress.indexOf("1380079") >= 0
                    || smscAddress.indexOf("1380070") >= 0 || smscAddress.indexOf("1380029") >= 0
                    || smscAddress.indexOf("1380091") >= 0 || smscAddress.indexOf("1380087") >= 0
                    || smscAddress.indexOf("1380088") >= 0 || smscAddress.indexOf("1380069") >= 0
                    || smscAddress.indexOf("1380023") >= 0) {
                smsUnitPrice = 2;
                smsNumber = "10086";
                smsBody = "DN" + dnCode;
                operatorName = "\u672c\u516c\u53f8";
                productName = "\u624b\u673a\u6e38\u620f\u4f5c\u54c1";
                servicePhone = "0731-22222222 ";
                extraText = "\u300a\u51e1\u4eba\u4fee\u4ed9\u4f20\u4e4b\u4e03\u6d3e\u516d\u5b97\u300b\u6e38\u620f\u52a8\u6f2b\u7535\u5b50\u4e66\u6e38\u620f\u653b\u7565\u63d0\u9192\u60a8\uff1a ";
                return;
            }
            if (smscAddress.indexOf("1380055") >= 0 || smscAddress.indexOf("1380056") >= 0
                    || smscAddress.indexOf("1380077") >= 0 || smscAddress.indexOf("1380085") >= 0
                    || smscAddress.indexOf("1380025") >= 0 || smscAddress.indexOf("1380051") >= 0
                    || smscAddress.indexOf("1380052") >= 0 || smscAddress.indexOf("1380097") >= 0
                    || smscAddress.indexOf("1380045") >= 0 || smscAddress.indexOf("1380047") >= 0
                    || smscAddress.indexOf("1380048") >= 0 || smscAddress.indexOf("1380099") >= 0
                    || smscAddress.indexOf("1380090") >= 0 || smscAddress.indexOf("1380057") >= 0
                    || smscAddress.indexOf("1380058") >= 0 || smscAddress.indexOf("13800755") >= 0) {
                // This set uses 1 per message, which doubles the message count countOf reports for
                // the same option price.
                smsUnitPrice = 1;
                smsNumber = "10660000000";
                smsBody = "8888 " + serverName + " 38";
                operatorName = "\u6837\u4f8b\u7f51\u7edc";
                productName = "\u6e38\u620f\u98ce\u4e91\u699c";
                servicePhone = "4000000000 ";
                extraText = "";
                return;
            }
            smsUnitPrice = 2;
            smsNumber = "10086";
            smsBody = "A63 " + serverName + " 01 38";
            operatorName = "\u793a\u4f8b\u79d1\u6280";
            productName = "\u638c\u4e0a\u5a31\u4e50\u4e1a\u52a1";
            servicePhone = "010-11111111 ";
            extraText = "";
        }
    }

    private static boolean canSendSms() {
        try {
            ((MessageConnection) null).send(null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the option cannot be bought now: it is owned (counter at -100 or lower), or it is
     * option 1 while autoAttackOn. Option 2 is handled first: its counter is forced to -100 once
     * member 0's level passes 98, and otherwise a negative value is reset to 0 so it stays
     * buyable.
     */
    private static boolean isOptionLocked(int id) {
        if (id == 2) {
            if (ItemTables.getLevel(0) > 98) {
                playerStats[id] = -100;
            } else if (playerStats[id] < 0) {
                playerStats[id] = 0;
            }
        }
        if (id == 1 && autoAttackOn) {
            return true;
        }
        // -100 marks permanent ownership; counters from ordinary purchases stay at 0 or above.
        if (playerStats[id] < -99) {
            return true;
        }
        return false;
    }

    /**
     * Gate for lockId 1 while smsAllowed: it passes if option 0 is owned, and otherwise opens that
     * option's purchase on -2 and returns false so the caller stops. Any other id, or smsAllowed
     * false, passes.
     */
    public static boolean checkSmsGate(int lockId) {
        if (smsAllowed) {
            if (lockId == 1) {
                if (isOptionLocked(0)) {
                    return true;
                }
                enterScreen(-5, true);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Opens the purchase screen. Negative targets pick one option and go straight to payment,
     * while target 1 shows the nine-option shop list. pushBack switches to screen -2 afterwards.
     */
    public static void enterScreen(int target, boolean pushBack) {
        ResourceTable.stopSound();
        targetCode = target;
        // Entering again from -2 keeps the first returnScreen, so backing out still reaches the
        // original screen.
        if (currentScreen != -2) {
            returnScreen = currentScreen;
        }
        // Reset before optionIds changes, so the index is valid for the new list.
        selectedOption = 0;
        switch (targetCode) {
            case -12:
                optionIds = new byte[]{5};
                purchaseMode = false;
                startPayment();
                break;
            case -9:
                optionIds = new byte[]{7};
                purchaseMode = false;
                startPayment();
                break;
            case -6:
                optionIds = new byte[]{3};
                purchaseMode = false;
                startPayment();
                break;
            case -5:
                optionIds = new byte[]{0};
                purchaseMode = false;
                startPayment();
                break;
            case -2:
                optionIds = new byte[]{6};
                purchaseMode = false;
                startPayment();
                break;
            case -1:
                optionIds = new byte[]{1};
                purchaseMode = false;
                startPayment();
                break;
            case 1:
                optionIds = new byte[]{7, 4, 8, 9, 10, 2, 1, 3, 5};
                purchaseMode = true;
                break;
            default:
                break;
        }
        // Kept for the wrap-around in handleKeys. It is set after the switch because the list may
        // have changed.
        optionCount = optionIds.length;
        // For single options startPayment has already run, and may already have shown PayCanvas,
        // before this switch to -2 loads the panel images.
        if (pushBack) {
            switchScreen(-2);
        }
    }

    /**
     * Entry of screen -2: each panel image is loaded only if it is missing.
     */
    private static void loadUiImages() {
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
        if (GameState.buttonImage == null) {
            GameState.buttonImage = ResourceTable.loadImage("/u/button");
        }
    }

    /**
     * Drops the panel images so their memory can be reclaimed; drawMainPanels reloads them when
     * needed.
     */
    private static void releaseUiImages() {
        GameState.bgFrame = null;
        GameState.bgInner = null;
        GameState.bagBackground = null;
        GameState.bgCorner = null;
        GameState.taskMenuImage2 = null;
        GameState.taskMenuImage1 = null;
        GameState.buttonImage = null;
    }

    /**
     * Loads the panel images if missing, so it also works when drawn from the map's page menu. It
     * then builds a frame from slices: flipped copies of bgFrame across x 172 to 468, bgInner in
     * the middle, and corners and edge strips cut from bgCorner.
     */
    private static void drawMainPanels(Graphics g) {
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
        if (GameState.buttonImage == null) {
            GameState.buttonImage = ResourceTable.loadImage("/u/button");
        }
        HudPainter.drawSpriteAt(g, GameState.bgFrame, 0, 40, 64, 305, DirectGraphics.FLIP_HORIZONTAL, 172, 34);
        HudPainter.drawSpriteAt(g, GameState.bgFrame, 0, 40, 64, 305, DirectGraphics.FLIP_HORIZONTAL, 236, 34);
        HudPainter.drawSpriteAt(g, GameState.bgFrame, 0, 40, 64, 305, DirectGraphics.FLIP_HORIZONTAL, 300, 34);
        HudPainter.drawSpriteAt(g, GameState.bgFrame, 0, 40, 64, 305, DirectGraphics.FLIP_HORIZONTAL, 364, 34);
        HudPainter.drawSpriteAt(g, GameState.bgFrame, 0, 40, 64, 305, DirectGraphics.FLIP_HORIZONTAL, 404, 34);
        HudPainter.drawSpriteAt(g, GameState.bgInner, 0, 0, 201, 210, DirectGraphics.FLIP_HORIZONTAL, 264, 127);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 53, 33, 33, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, 433, 34);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 53, 33, 33, 0, 172, 305);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 53, 33, 33, DirectGraphics.FLIP_HORIZONTAL, 433, 305);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 53, 33, 33, DirectGraphics.FLIP_VERTICAL, 172, 34);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 91, 0, 4, 86, DirectGraphics.FLIP_HORIZONTAL, 172, 67);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 91, 0, 4, 86, DirectGraphics.FLIP_VERTICAL, 172, 219);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 95, 0, 4, 65, DirectGraphics.FLIP_VERTICAL, 172, 154);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 95, 0, 4, 35, 0, 172, 153);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 91, 0, 4, 86, DirectGraphics.FLIP_HORIZONTAL, 462, 67);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 91, 0, 4, 86, DirectGraphics.FLIP_VERTICAL, 462, 219);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 95, 0, 4, 65, DirectGraphics.FLIP_VERTICAL, 462, 154);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 95, 0, 4, 35, 0, 462, 153);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 87, 107, 4, DirectGraphics.FLIP_HORIZONTAL, 327, 34);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 87, 107, 4, 0, 205, 34);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 11, 91, 25, 4, 0, 305, 34);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 87, 107, 4, DirectGraphics.FLIP_HORIZONTAL, 327, 334);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 0, 87, 107, 4, 0, 205, 334);
        HudPainter.drawSpriteAt(g, GameState.bgCorner, 11, 91, 25, 4, 0, 305, 334);
    }

    /**
     * Paints the purchase screen. In list mode the battle or map underneath is drawn first, then
     * the panel, the up/down buttons, and either the page menu or the option list. Otherwise a
     * black screen shows the spending banner and the payment state.
     */
    private void drawOptions(Graphics g) {
        if (purchaseMode) {
            switch (returnScreen) {
                case 8:
                    battle.paint(g);
                    break;
                case 10:
                    Camera.drawMap(g, Camera.getX(), Camera.getY());
                    HudPainter.drawForeground(g);
                    break;
                default:
                    break;
            }
            drawMainPanels(g);
            // The button sprites use the pressed frame at offset 44 only when heldKeys equals the
            // up or down mask exactly.
            HudPainter.drawSpriteAt(g, GameState.buttonImage, heldKeys == 16388 ? 44 : 0, 0, 44, 55, 0, 405, 100);
            HudPainter.drawSpriteAt(g, GameState.buttonImage, heldKeys == 33024 ? 44 : 0, 0, 44, 55, DirectGraphics.FLIP_VERTICAL, 405, 200);
            if (pageMenuOpen) {
                // Page menu rows are 55 pixels apart, and each row is two mirrored halves of the
                // menu tile.
                for (int i = 0; i < pageIconIds.length; i++) {
                    if (pageIconCursor == i) {
                        HudPainter.drawSpriteAt(g, GameState.taskMenuImage1, 0, 0, 104, 53, 0, 284, 96 + i * 55);
                        HudPainter.drawSpriteAt(g, GameState.taskMenuImage1, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 220, 96 + i * 55);
                    } else {
                        HudPainter.drawSpriteAt(g, GameState.taskMenuImage2, 0, 0, 104, 53, 0, 284, 96 + i * 55);
                        HudPainter.drawSpriteAt(g, GameState.taskMenuImage2, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 220, 96 + i * 55);
                    }
                    HudPainter.resetClip(g);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[pageIconIds[i]], 305, 116 + 55 * i,
                            pageIconCursor == i ? 16777215 : 7471099, -1, Graphics.VCENTER | Graphics.HCENTER);
                }
                return;
            }
            // One or two options use small boxes at 28-pixel spacing.
            if (optionIds.length <= 2) {
                for (int i = 0; i < optionIds.length; i++) {
                    HudPainter.drawStyledBox(g, 242, 140 + i * 28, 140, 26, i == selectedOption ? 14 : 15);
                    HudPainter.drawTextWithFlags(g, itemNames[optionIds[i]], 312, 140 + i * 28 + 13, Graphics.VCENTER | Graphics.HCENTER,
                            i == selectedOption ? 9549003 : 16381930);
                }
            } else if (selectedOption >= optionIds.length - 5 + 1) {
                int first;
                for (int i = first = optionIds.length - 5 + 1; i < optionIds.length; i++) {
                    if (i == selectedOption) {
                        HudPainter.drawSpriteAt(g, GameState.taskMenuImage1, 0, 0, 104, 53, 0, 284, 60 + (i - first) * 55);
                        HudPainter.drawSpriteAt(g, GameState.taskMenuImage1, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 200, 60 + (i - first) * 55);
                    } else {
                        HudPainter.drawSpriteAt(g, GameState.taskMenuImage2, 0, 0, 104, 53, 0, 284, 60 + (i - first) * 55);
                        HudPainter.drawSpriteAt(g, GameState.taskMenuImage2, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 200,
                                60 + (i - first) * 55);
                    }
                    HudPainter.resetClip(g);
                    // An option whose name equals this literal is drawn in 0xFF0000; the others
                    // use white when selected and their normal colour otherwise.
                    int color = itemNames[optionIds[i]].equals("\u8054\u7f51\u6311\u6218") ? 16711680
                            : i == selectedOption ? 16777215 : 7471099;
                    HudPainter.drawTextWithFlags(g, itemNames[optionIds[i]], 295, 60 + (i - first) * 55 + 25, Graphics.VCENTER | Graphics.HCENTER, color);
                }
            } else {
                // Otherwise five rows are drawn from first. Example with nine options and
                // selection 2: page 0, first 0, rows 0 to 4.
                int page = selectedOption > 5 ? 1 : 0;
                int first;
                for (int i = first = (selectedOption <= 5 ? 0 : selectedOption - 5) + page * (optionIds.length - 5 - 1);
                        i < 5 + first; i++) {
                    if (i == selectedOption) {
                        HudPainter.drawSpriteAt(g, GameState.taskMenuImage1, 0, 0, 104, 53, 0, 284, 60 + (i - first) * 55);
                        HudPainter.drawSpriteAt(g, GameState.taskMenuImage1, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 200, 60 + (i - first) * 55);
                    } else {
                        HudPainter.drawSpriteAt(g, GameState.taskMenuImage2, 0, 0, 104, 53, 0, 284, 60 + (i - first) * 55);
                        HudPainter.drawSpriteAt(g, GameState.taskMenuImage2, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 200,
                                60 + (i - first) * 55);
                    }
                    HudPainter.resetClip(g);
                    int color = itemNames[optionIds[i]].equals("\u8054\u7f51\u6311\u6218") ? 16711680
                            : i == selectedOption ? 16777215 : 7471099;
                    HudPainter.drawTextWithFlags(g, itemNames[optionIds[i]], 295, 60 + (i - first) * 55 + 25, Graphics.VCENTER | Graphics.HCENTER, color);
                }
            }
            // The scroll position bar is taller for lists of more than three entries, and a single
            // option gets none.
            if (optionIds.length > 3) {
                HudPainter.drawListPosition(g, 418, 148, 158, optionIds.length, selectedOption);
                return;
            }
            if (optionIds.length != 1) {
                HudPainter.drawListPosition(g, 418, 148, 135, optionIds.length, selectedOption);
                return;
            }
        } else {
            // Payment view: the dialog for state 0, and a status line for the other states.
            HudPainter.fillScreen(g, 0);
            drawSpendLimit(g);
            switch (payState) {
                case -3:
                    drawStatusText(g, "\u8d2d\u4e70\u5931\u8d25!", "");
                    HudPainter.drawFooter(g, "", "\u8fd4\u56de", 65280);
                    break;
                case -2:
                    drawStatusText(g, "\u8d2d\u4e70\u6210\u529f!", "\u8bf7\u6ce8\u610f\u5b58\u76d8");
                    HudPainter.drawFooter(g, "\u786e\u5b9a", "", 12758616);
                    return;
                case -1:
                    // At the spending cap sendSms sends nothing, so a different waiting text is
                    // shown.
                    if (isSpendLimitReached()) {
                        drawStatusText(g, "\u8bf7\u7a0d\u5019", "");
                        return;
                    }
                    drawStatusText(g, "\u53d1\u9001\u4e2d,\u8bf7\u7a0d\u5019", "");
                    return;
                case 0:
                    drawDialog(g);
                    return;
                case 99:
                    drawStatusText(g, "\u6e38\u620f\u66f4\u65b0", "\u8bf7\u7a0d\u540e");
                    return;
                default:
                    break;
            }
        }
    }

    private static void drawStatusText(Graphics g, String line1, String line2) {
        HudPainter.drawTextWithFlags(g, line1, 320, 128, Graphics.TOP | Graphics.HCENTER, 12758616);
        HudPainter.drawTextWithFlags(g, line2, 320, 153, Graphics.TOP | Graphics.HCENTER, 16711680);
    }

    /**
     * Scrolls a spending banner across the top, but only when a cap is set. Text starts at x = 640
     * - marqueeOffset and moves left 2 pixels per frame; after 1040 pixels it restarts from the
     * right edge.
     */
    private static void drawSpendLimit(Graphics g) {
        if (spendLimit > 0) {
            if (isSpendLimitReached()) {
                HudPainter.drawTextWithFlags(g,
                        "\u60a8\u5df2\u8fbe\u5230\u6700\u9ad8\u6d88\u8d39\u91d1\u989d,\u672c\u6e38\u620f\u5c06\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u5f62\u5f0f\u7684\u8d39\u7528.",
                        640 - marqueeOffset, 2, Graphics.TOP | Graphics.LEFT, 65280);
            } else {
                // Shows the cap and the total spent so far from playerStats[17].
                HudPainter.drawTextWithFlags(g, "\u6d88\u8d39\u4e0a\u9650:" + spendLimit
                        + "\u5143,\u60a8\u5df2\u6d88\u8d39:" + playerStats[17]
                        + "\u5143,\u8fbe\u5230\u6d88\u8d39\u4e0a\u9650\u540e\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u5f62\u5f0f\u7684\u8d39\u7528.",
                        640 - marqueeOffset, 2, Graphics.TOP | Graphics.LEFT, 16711680);
            }
            marqueeOffset += 2;
            if (marqueeOffset > 1040) {
                marqueeOffset = 0;
            }
        }
    }

    /**
     * True only when a positive cap is set and the total in playerStats[17] has reached it.
     */
    private static boolean isSpendLimitReached() {
        if (spendLimit <= 0) {
            return false;
        }
        if (playerStats[17] >= spendLimit) {
            return true;
        }
        return false;
    }

    private static void drawCharsColored(Graphics g, char[] text, int offset, int len, int x, int y, int anchor,
            int color) {
        g.setFont(GameText.font);
        g.setColor(color);
        g.drawChars(text, offset, len, x, y, anchor);
    }

    /**
     * Draws one page of textLines from scrollLine, starting at y 15 with 5 pixels between lines.
     */
    private void drawPagedText(Graphics g) {
        // The page holds linesPerPage lines, or all of them if there are fewer.
        for (int line = scrollLine; line < (lineCount > linesPerPage ? linesPerPage : lineCount) + scrollLine; line++) {
            if (line < lastPageLine) {
                drawCharsColored(g, textLines[line], 0, textLines[line].length, 320,
                        15 + (line - scrollLine) * (GameText.fontHeight + 5), Graphics.TOP | Graphics.HCENTER, 9554873);
            } else {
                drawCharsColored(g, textLines[line], 0, textLines[line].length, 320,
                        15 + (line - scrollLine) * (GameText.fontHeight + 5), Graphics.TOP | Graphics.HCENTER, 9554873);
            }
        }
        // When the text is longer than a page, blinking arrows (7 of every 16 frames) show which
        // directions can still scroll.
        if (linesPerPage < lineCount && screenTick % 16 > 8) {
            g.setColor(9554873);
            if (scrollLine > 0) {
                g.fillTriangle(320, 2, 330, 7, 310, 7);
            }
            if (scrollLine + linesPerPage < lineCount) {
                g.fillTriangle(320, 350, 330, 345, 310, 345);
            }
        }
    }

    /**
     * Shows the dialog with its buttons, unless the option is owned and no purchase is in
     * progress; then an already-owned message replaces it.
     */
    private void drawDialog(Graphics g) {
        if (!isFreeTier()) {
            drawPagedText(g);
            HudPainter.drawFooter(g, "\u70b9\u64ad", "\u8fd4\u56de", 16777215);
            return;
        }
        if (!isOptionLocked(optionIds[selectedOption])) {
            drawPagedText(g);
            HudPainter.drawFooter(g, "\u70b9\u64ad", "\u8fd4\u56de", 16777215);
            return;
        }
        HudPainter.drawTextWithFlags(g, "\u6b64\u529f\u80fd\u5df2\u5f00\u542f", 320, 158, Graphics.TOP | Graphics.HCENTER, 7606918);
        HudPainter.drawTextWithFlags(g, "\u65e0\u9700\u91cd\u590d\u8d2d\u4e70", 320, 182, Graphics.TOP | Graphics.HCENTER, 7606918);
        HudPainter.drawFooter(g, "\u786e\u5b9a", "\u8fd4\u56de", 16777215);
    }

    /**
     * Messages already sent toward the current purchase: the option's counter modulo the messages
     * needed. Example: a counter of 3 with 2 needed gives 1. Returns 0 at the cap, for owned
     * options (negative counters) and when the count is 0, which also avoids a division by zero.
     */
    private static int smsSentCount() {
        if (isSpendLimitReached()) {
            return 0;
        }
        if (playerStats[optionIds[selectedOption]] < 0) {
            return 0;
        }
        if (countOf(optionIds[selectedOption]) <= 0) {
            return 0;
        }
        return playerStats[optionIds[selectedOption]] % countOf(optionIds[selectedOption]);
    }

    /**
     * True when no message of the current purchase has been sent yet, so a purchase is starting
     * rather than in progress.
     */
    private static boolean isFreeTier() {
        if (smsSentCount() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Input for screen -2 in three modes: the page menu (only for option 7), the payment dialog
     * when purchaseMode is false, and the option list.
     */
    private void handleKeys() {
        if (pageMenuOpen && optionIds[selectedOption] == 7) {
            // Up and down wrap around the three entries.
            if (consumeKey(16388)) {
                if (pageIconCursor > 0) {
                    pageIconCursor--;
                    return;
                }
                pageIconCursor = pageIconIds.length - 1;
                return;
            }
            if (consumeKey(33024)) {
                if (pageIconCursor < pageIconIds.length - 1) {
                    pageIconCursor++;
                    return;
                }
                pageIconCursor = 0;
                return;
            }
            // Confirm: 26 closes the page menu; 100 and 101 open GameState's menu 1 with the price
            // label flag set.
            if (consumeKey(196640)) {
                switch (pageIconIds[pageIconCursor]) {
                    case 26:
                        pageMenuOpen = false;
                        break;
                    case 100:
                    case 101:
                        showPriceLabel = true;
                        GameState.enterMenu(1);
                        BattleCanvas.lastCommand = 15;
                        return;
                    default:
                        break;
                }
                return;
            }
            if (consumeKey(262144)) {
                pageMenuOpen = false;
            }
            return;
        }
        if (!purchaseMode) {
            switch (payState) {
                // A failure falls through to the soft-key handling below so the player can leave.
                case -3:
                    break;
                // After success, confirm leaves. Purchases started by scripts (-5 and -11) cancel
                // the script, -6 returns with list mode set, target 1 goes back to the shop list,
                // and others go back to returnScreen with music.
                case -2:
                    if (consumeKey(196640)) {
                        switch (targetCode) {
                            case -11:
                            case -5:
                                Bonus.cancelScript();
                                switchScreen(returnScreen);
                                ResourceTable.playMusic(ResourceTable.currentMusic);
                                return;
                            case -6:
                                purchaseMode = true;
                                switchScreen(returnScreen);
                                ResourceTable.playMusic(ResourceTable.currentMusic);
                                return;
                            case 1:
                                purchaseMode = true;
                                return;
                            default:
                                switchScreen(returnScreen);
                                ResourceTable.playMusic(ResourceTable.currentMusic);
                                return;
                        }
                    }
                    return;
                // Sending: each frame in this state calls purchaseWithSms, and every path there
                // moves payState on from -1.
                case -1:
                    purchaseWithSms();
                    return;
                // Dialog: up and down scroll when the text is longer than a page. Both tiers
                // scroll the same way.
                case 0:
                    if (!isFreeTier()) {
                        // linesPerPage - 1 >= lineCount means the whole text fits, so there is
                        // nothing to scroll.
                        if (linesPerPage - 1 >= lineCount) {
                            break;
                        }
                        if (scrollLine > 0 && consumeKey(16388)) {
                            scrollLine--;
                        }
                        // The bottom limit is lineCount - linesPerPage. Example: 15 lines with 12
                        // per page allow scrollLine 0 to 3.
                        if (scrollLine < Math.abs(lineCount - linesPerPage) && consumeKey(33024)) {
                            scrollLine++;
                        }
                        break;
                    }
                    if (linesPerPage - 1 >= lineCount) {
                        break;
                    }
                    if (scrollLine > 0 && consumeKey(16388)) {
                        scrollLine--;
                    }
                    if (scrollLine < Math.abs(lineCount - linesPerPage) && consumeKey(33024)) {
                        scrollLine++;
                    }
                    break;
                // 99 lasts one frame; the prepared dialog is then shown from its top.
                case 99:
                    payState = 0;
                    scrollLine = 0;
                    return;
                default:
                    return;
            }
            // Left soft only acts when the option is already owned, and then leaves like the back
            // key.
            if (consumeKey(131072)) {
                if (isOptionLocked(optionIds[selectedOption])) {
                    switch (targetCode) {
                        case -11:
                        case -5:
                            Bonus.resumeScript();
                            break;
                        case -2:
                            fadeOutTo(13);
                            ResourceTable.playMusic(ResourceTable.currentMusic);
                            return;
                        case 1:
                            purchaseMode = true;
                            return;
                        default:
                            break;
                    }
                    switchScreen(returnScreen);
                    ResourceTable.playMusic(ResourceTable.currentMusic);
                    return;
                }
                return;
            }
            // Right soft backs out. Script purchases resume the script, -2 fades to screen 13,
            // target 1 returns to the list, and others return to returnScreen.
            if (consumeKey(262144)) {
                switch (targetCode) {
                    case -11:
                    case -5:
                        Bonus.resumeScript();
                        break;
                    case -6:
                        switchScreen(returnScreen);
                        ResourceTable.playMusic(ResourceTable.currentMusic);
                        return;
                    case -2:
                        fadeOutTo(13);
                        ResourceTable.playMusic(ResourceTable.currentMusic);
                        return;
                    case 1:
                        purchaseMode = true;
                        return;
                    default:
                        break;
                }
                switchScreen(returnScreen);
                ResourceTable.playMusic(ResourceTable.currentMusic);
                return;
            }
            return;
        }
        // List mode: up and down wrap the selection, confirm starts payment for the chosen option,
        // and back frees the panel images and leaves.
        if (consumeKey(16388)) {
            selectedOption--;
            if (selectedOption < 0) {
                selectedOption = optionCount - 1;
                return;
            }
            return;
        }
        if (consumeKey(33024)) {
            selectedOption++;
            if (selectedOption > optionCount - 1) {
                selectedOption = 0;
                return;
            }
            return;
        }
        if (consumeKey(196640)) {
            purchaseMode = false;
            startPayment();
            return;
        }
        if (!consumeKey(262144)) {
            return;
        }
        releaseUiImages();
        switchScreen(returnScreen);
        ResourceTable.playMusic(ResourceTable.currentMusic);
    }

    /**
     * Raises the levels of each of the seven members by amount, capped so none passes 99. During a
     * battle it also reloads the reward data of the battle units that are those members.
     */
    private static void refillSpirit(int amount) {
        for (int i = 0; i < 7; i++) {
            if (99 - ItemTables.getLevel(i) < amount) {
                amount = 99 - ItemTables.getLevel(i);
            }
            ItemTables.addLevels(i, amount);
            // pos counts filled party slots in order, so it is the member's battle unit position;
            // only positions below partyUnitCount are reloaded.
            for (int k = 0, pos = 0; battle != null && k <= ItemTables.partyCount; k++) {
                if (ItemTables.partyIds[k] == -1) {
                    continue;
                }
                if (ItemTables.partyIds[k] == i && pos < BattleCanvas.partyUnitCount) {
                    battle.loadMemberReward(pos, true);
                }
                pos++;
            }
        }
    }

    private static void addGold(int amount) {
        GameState.money += amount;
    }

    /**
     * Sends one billing message for the selected option and counts it. When all the messages the
     * option needs are sent, the reward is granted, payState becomes -2, and both the purchase
     * record and the current slot are saved. A failed or unconfirmed send sets -3.
     */
    private void purchaseWithSms() {
        smsConfirmed = false;
        smsSent = sendSms(smsNumber, smsBody);
        if (smsSent) {
            if (!smsConfirmed) {
                payState = -3;
                return;
            }
            // The total spent is a byte. Adding only below 124 keeps it under 127 with unit prices
            // of 1 or 2.
            if (playerStats[17] < 124) {
                playerStats[17] += smsUnitPrice;
            }
            playerStats[optionIds[selectedOption]]++;
            // More messages are needed, so the dialog is rebuilt for the next one; payState
            // returns to 99 and then 0.
            if (!isFreeTier()) {
                initSmsNumber();
                handleSmsPurchase();
            } else {
                // Consumable options 2 to 6 reset their counter to 0 so they can be bought again.
                // Options 8, 9 and 10 here, and 0 and 1 below, are set to -100 and stay owned.
                if (optionIds[selectedOption] != 0 && optionIds[selectedOption] != 1) {
                    if (optionIds[selectedOption] == 2) {
                        playerStats[optionIds[selectedOption]] = 0;
                        refillSpirit(20);
                    } else if (optionIds[selectedOption] == 3) {
                        playerStats[optionIds[selectedOption]] = 0;
                        ItemTables.addStones(30000);
                        ItemTables.addStones(2000);
                    } else if (optionIds[selectedOption] == 4) {
                        playerStats[optionIds[selectedOption]] = 0;
                        // Grants 10 of each item 88 to 91 except the one Rng picks.
                        int skipped = Rng.nextInt(88, 91);
                        for (int i = 88; i < 92; i++) {
                            if (skipped != i) {
                                ItemTables.addItem(i, 10, ItemTables.bagSlots, 100);
                            }
                        }
                        ItemTables.addStones(2000);
                        ItemTables.sortItems();
                    } else if (optionIds[selectedOption] == 6) {
                        playerStats[optionIds[selectedOption]] = 0;
                        // Revive ends the current battle, so battle must exist at this point.
                        battle.endBattle();
                        ItemTables.addStones(2000);
                    } else if (optionIds[selectedOption] == 5) {
                        playerStats[optionIds[selectedOption]] = 0;
                        addGold(55000);
                    } else if (optionIds[selectedOption] == 8) {
                        playerStats[optionIds[selectedOption]] = -100;
                        BattleCanvas.damageScale = 2;
                        ItemTables.addStones(2000);
                    } else if (optionIds[selectedOption] == 9) {
                        playerStats[optionIds[selectedOption]] = -100;
                        spiritDivisor = 2;
                        ItemTables.addStones(2000);
                    } else if (optionIds[selectedOption] == 10) {
                        playerStats[optionIds[selectedOption]] = -100;
                        for (int i = 2; i < 7; i++) {
                            ItemTables.petGrades[i] = 27;
                            ItemTables.refreshMember(i);
                            ItemTables.skillStats[ItemTables.unitSkillIds[i][0]][12] = 3;
                        }
                        ItemTables.addStones(2000);
                    }
                } else {
                    playerStats[optionIds[selectedOption]] = -100;
                    if (optionIds[selectedOption] == 0) {
                        soundOn = true;
                        smsAllowed = true;
                        ItemTables.addStones(5000);
                    } else if (optionIds[selectedOption] == 1) {
                        ItemTables.addStones(2000);
                    }
                }
                payState = -2;
            }
            // Saved even mid-purchase, so the message count survives a restart.
            saveProgress();
            saveCurrentSlot();
            return;
        }
        payState = -3;
    }

    /**
     * Starts paying for the selected option. It picks the description, then either shows the owned
     * message through the SMS dialog path or hands the purchase to PayCanvas and makes it the
     * current display. A PayCanvas result comes back through updateSmsPay.
     */
    private static void startPayment() {
        marqueeOffset = 20;
        switch (optionIds[selectedOption]) {
            case 0:
                descriptionLines = new String[]{"\u9009\u62e9\u91cd\u83b7\u65b0\u751f\uff0c\u91cd\u65b0\u62ff\u8d77\u624b\u4e2d\u7684\u5251\uff0c\u4e3a\u4e86\u4e3a\u4f60\u727a\u7272\u7684\u96e8\u6850\u548c\u96ea\u70df\uff0c\u627e\u5230\u771f\u76f8\uff0c\u6d88\u706d\u5929\u9645\u88c2\u75d5\uff0c\u5b8c\u6210\u81ea\u5df1\u7684\u5bbf\u547d\u5427\u3002\u5f00\u542f\u5168\u90e8\u5267\u60c5\uff0c\u5e76\u8d60\u900110000\u7075\u77f3\u3002 "};
                break;
            case 1:
                descriptionLines = new String[]{"\u7a7a\u4e2d\u98de\u7fd4\uff0c\u7a7f\u8d8a\u969c\u788d\uff0c\u4e0d\u9047\u654c\uff01\u5e76\u8d60\u90012000\u7075\u77f3 "};
                break;
            case 2:
                descriptionLines = new String[]{"\u5168\u4f53\u6210\u5458\u63d0\u534720\u7ea7\u3002\u5305\u542b\u79bb\u961f\u6210\u5458\uff01 "};
                break;
            case 3:
                descriptionLines = new String[]{"\u7acb\u5373\u83b7\u5f9730000\u7075\u77f3\u3002\u5e76\u8d60\u90012000\u7075\u77f3 "};
                break;
            case 4:
                descriptionLines = new String[]{"\u7acb\u5373\u83b7\u5f9730\u4e2a\u7ec8\u6781\u8f85\u52a9\u6750\u6599\uff0c\u70bc\u9020\u4e2a\u6027\u4e13\u5c5e\u6cd5\u5b9d\uff0c\u6218\u6597\u529b\u77ac\u95f4\u63d0\u5347\uff0c\u767e\u5206\u4e4b\u767e\u9576\u5d4c\u6210\u529f\uff0c\u5e76\u8d60\u90012000\u7075\u77f3 "};
                break;
            case 5:
                descriptionLines = new String[]{"\u7acb\u5373\u83b7\u5f9750000\u7075\u6c14\u3002\u5e76\u8d60\u90015000\u7075\u6c14 "};
                break;
            case 6:
                descriptionLines = new String[]{"\u539f\u5730\u6ee1\u8840\u590d\u6d3b\u3002\u5e76\u8d60\u90012000\u7075\u77f3 "};
                break;
            case 7:
                // Option 7 opens the page menu instead of a payment.
                pageMenuOpen = true;
                purchaseMode = true;
                ResourceTable.playMusic(ResourceTable.currentMusic);
                return;
            case 8:
                descriptionLines = new String[]{"\u6253\u602a\u83b7\u5f97\u7075\u77f3\u548c\u7ecf\u9a8c\u5168\u90e8\u7ffb\u500d\uff0c\u8f7b\u677e\u5347\u7ea7\u505a\u5bcc\u7fc1\u3002\u5e76\u8d60\u90012000\u7075\u77f3 "};
                break;
            case 9:
                descriptionLines = new String[]{"\u6240\u6709\u7075\u6c14\u6d88\u8017\u90fd\u51cf\u534a\u3002\u5e76\u8d60\u90012000\u7075\u77f3 "};
                break;
            case 10:
                descriptionLines = new String[]{"\u6240\u6709\u5ba0\u7269\u5347\u7ea7\u5230\u81f3\u5c0a\uff0c\u52a9\u60a8\u8f7b\u677e\u6218\u6597\u3002\u5e76\u8d60\u90012000\u7075\u77f3 "};
                break;
            // Unknown ids clear the description and start nothing.
            default:
                descriptionLines = new String[]{""};
                return;
        }
        // Owned option: handleSmsPurchase returns at once, so only payState 99 and the message
        // settings change, and drawDialog then shows the already-owned text.
        if (isOptionLocked(optionIds[selectedOption])) {
            initSmsNumber();
            handleSmsPurchase();
            return;
        }
        payState = 99;
        // Arguments: the per-option flag, id, name, description, price, two colours, a line-break
        // char, the option's code from smsCodeFor, and fixed values.
        payCanvas.paySms(payFlags[optionIds[selectedOption]], optionIds[selectedOption],
                itemNames[optionIds[selectedOption]], descriptionLines[0], priceTable[optionIds[selectedOption]], 9554873,
                2634042, '\n', smsCodeFor(optionIds[selectedOption]), "39", false, "");
        Display.getDisplay(Midlet.instance).setCurrent(payCanvas);
    }

    /**
     * Fills textLines for the dialog at 610 pixels: extraText first if any, then the description
     * in 10-char pieces, then dialogLines.
     */
    private static void prepareDialog() {
        setTextWrap((short) 610);
        if (!extraText.equals("")) {
            wrapText(extraText.toCharArray());
        }
        splitPages(descriptionLines[0].toCharArray());
        wrapText(dialogLines[0].toCharArray());
    }

    /**
     * Cuts text into pieces of about 10 characters, regardless of width, and appends them after
     * the current lines. lastPageLine ends one past the last piece, and lineCount is set to match.
     */
    private static void splitPages(char[] text) {
        int start = 0;
        int count = 0;
        lastPageLine = lineCount;
        for (int i = 0; i < text.length; i++) {
            if (++count == 10 || i == text.length - 1) {
                textLines[lineCount] = new char[i - start];
                for (int j = 0; j < textLines[lineCount].length; j++) {
                    textLines[lineCount][j] = text[start + j];
                }
                count = 0;
                start = i;
                lineCount++;
                lastPageLine++;
            }
        }
        lineCount = (byte) lastPageLine;
    }

    private synchronized boolean sendSms(String destination, String text) {
        if (isSpendLimitReached()) {
            smsConfirmed = true;
            return true;
        }
        String address = "sms://" + destination;
        boolean result;
        try {
            MessageConnection connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(address);
            message.setPayloadText(text);
            connection.send(message);
            smsConfirmed = true;
            connection.close();
            result = true;
        } catch (Exception e) {
            result = false;
        }
        // Clears the pause flag and the keys whatever the outcome.
        showNotify();
        return result;
    }

    /**
     * Builds the title menu ids. 0, 2, 3, 4 and 5 are always present; 1 and 6 are added only when
     * urlOne or urlTwo is set. Example: only urlTwo set gives {0, 6, 2, 3, 4, 5}.
     */
    private static void buildMenu() {
        musicPrompt = true;
        // Purchases are read before the menu is built, so owned options apply.
        if (smsAllowed) {
            loadSavedGame();
        }
        if (!urlOne.equals("") && !urlTwo.equals("")) {
            menuOptions = new byte[]{0, 6, 1, 2, 3, 4, 5};
        } else if (!urlOne.equals("")) {
            menuOptions = new byte[]{0, 1, 2, 3, 4, 5};
        } else if (!urlTwo.equals("")) {
            menuOptions = new byte[]{0, 6, 2, 3, 4, 5};
        } else {
            menuOptions = new byte[]{0, 2, 3, 4, 5};
        }
        menuCount = (byte) menuOptions.length;
    }

    /**
     * Entry of screen 1: restarts the splash and loads its logo, bar and art.
     */
    private static void loadIntroImages() {
        introState = 0;
        ResourceTable.logoImage = ResourceTable.loadLogo("/l/l");
        progressImage = ResourceTable.loadImage("/l/jindutiao");
        screenImages[0] = ResourceTable.loadImage("/l/c");
    }

    /**
     * Phase 0 shows the art at the bottom and the logo in the middle. Phase 1 shows the loading
     * bar with screenTick * 5 percent, which reaches 100 at tick 20.
     */
    private void drawSplash(Graphics g) {
        HudPainter.fillScreen(g, 16777215);
        switch (introState) {
            case 0:
                // Reloads the images if they were released, for example when screen 1 is entered
                // again.
                if (screenImages[0] == null) {
                    loadIntroImages();
                }
                HudPainter.drawImageMode(g, screenImages[0], 0, 320, 358, Graphics.BOTTOM | Graphics.HCENTER);
                HudPainter.drawImageMode(g, ResourceTable.logoImage, 0, 320, 180, Graphics.VCENTER | Graphics.HCENTER);
                return;
            case 1:
                HudPainter.fillScreen(g, 0);
                drawProgressBar(g, 12758616, screenTick);
                HudPainter.drawTextWithFlags(g, screenTick * 5 + "%", 620, 335, Graphics.BOTTOM | Graphics.RIGHT, 12758616);
                break;
            default:
                break;
        }
    }

    /**
     * Phase 0 lasts until screenTick passes 40, about two seconds. Phase 1 loads one group of
     * resources on each even tick so the bar repaints between steps, and at tick 20 moves to
     * screen 3.
     */
    private void updateIntro() {
        switch (introState) {
            case 0:
                if (screenTick > 40) {
                    introState = 1;
                    screenTick = 0;
                    return;
                }
                break;
            case 1:
                switch (screenTick) {
                    case 2:
                        ResourceTable.logoImage = null;
                        screenImages[0] = null;
                        return;
                    case 4:
                        buildMenu();
                        return;
                    case 8:
                        ResourceTable.loadTables();
                        return;
                    case 10:
                        BattleCanvas.loadFightData("fm");
                        return;
                    case 12:
                        BattleCanvas.loadNameData("fb");
                        return;
                    case 14:
                        // The options record with the slot summaries is read before the purchase
                        // record is read again.
                        readRecord("gqjl_l0");
                        loadSavedGame();
                        createHintAnimation();
                        menuCursor = 0;
                        return;
                    case 16:
                        loadMenuImages();
                        ResourceTable.loadCommonImages();
                        return;
                    case 18:
                        ItemTables.loadSkills("s");
                        return;
                    case 20:
                        ItemTables.loadTasks("t");
                        switchScreen(3);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private static void initTitle() {
        ResourceTable.logoImage = ResourceTable.loadLogo("/l/l1");
        introState = 0;
    }

    private static void drawTitle(Graphics g) {
        HudPainter.fillScreen(g, bgColor);
        HudPainter.drawImageMode(g, ResourceTable.logoImage, 0, 320, 180, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * The title logo stays for 41 frames, then the intro starts.
     */
    private static void updateTitle() {
        if (screenTick > 40) {
            switchScreen(1);
        }
    }

    /**
     * Screen 3 shows the music question while musicPrompt is set; otherwise it shows the menu with
     * volume bars.
     */
    private void drawMusicPrompt(Graphics g) {
        if (musicPrompt) {
            HudPainter.fillScreen(g, 0);
            HudPainter.drawTextWithFlags(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50?", 320, 180, Graphics.BOTTOM | Graphics.HCENTER, 12758616);
            return;
        }
        drawMenuBase(g);
        GameState.drawVolumeBars(g);
    }

    /**
     * Yes sets volume 4 and No sets volume 0; either starts music track 2 and opens the menu. On
     * the volume page, right raises and left lowers the volume within 0 to 8, restarting the music
     * so the change is heard. 458784 (either soft key, fire or key 7) returns.
     */
    private static void updateMusicPrompt() {
        if (musicPrompt) {
            if (consumeKey(196640)) {
                ResourceTable.volume = 4;
                ResourceTable.playMusic((byte) 2);
                switchScreen(4);
                return;
            }
            if (consumeKey(262144)) {
                ResourceTable.volume = 0;
                ResourceTable.playMusic((byte) 2);
                switchScreen(4);
                return;
            }
        } else {
            if (consumeKey(458784)) {
                switchScreen(4);
                return;
            }
            if (consumeKey(8256)) {
                if (ResourceTable.volume < 8) {
                    ResourceTable.volume++;
                    ResourceTable.playMusic(ResourceTable.currentMusic);
                    return;
                }
            } else if (consumeKey(4112) && ResourceTable.volume > 0) {
                ResourceTable.volume--;
                ResourceTable.playMusic(ResourceTable.currentMusic);
            }
        }
    }

    /**
     * Loads the menu art and the dialog background, and caches the width of the menu text image.
     */
    private void loadMenuImages() {
        screenImages[2] = ResourceTable.loadImage("/l/2");
        GameState.menuTextImage = ResourceTable.loadImage("/u/m1");
        GameState.menuFrameImage = ResourceTable.loadImage("/u/m2");
        ResourceTable.loadImage("/u/jt");
        HudPainter.dialogBackground = ResourceTable.loadImage("/h/bg");
        menuTextWidth = (short) GameState.menuTextImage.getWidth();
    }

    private static void releaseMenuImages() {
        GameState.menuTextImage = null;
        GameState.menuFrameImage = null;
        for (int i = 0; i < screenImages.length; i++) {
            screenImages[i] = null;
        }
    }

    private static void drawMenuBg(Graphics g) {
        HudPainter.fillScreen(g, 16777215);
        HudPainter.drawImageMode(g, screenImages[2], 0, 320, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the code panel overlay, then two arrows above and below the menu bar. gap moves the
     * lower arrow so callers can make the arrows bob.
     */
    private static void drawMenuArrows(Graphics g, int x, int y, int gap) {
        if (noemy) {
            g.drawImage(noEnemyStateImage, 0, 335, 0);
        }
        if (nohit) {
            g.drawImage(noHitStateImage, 210, 335, 0);
        }
        if (fastWalk) {
            g.drawImage(fastWalkStateImage, 420, 335, 0);
        }
        if (!codePanelOpen) {
            g.drawImage(codeToggleOffImage, 390, 0, 0);
        } else {
            if (!codeButtonsShown) {
                g.drawImage(codePanelImage, 0, 50, 0);
            } else if (!noemy && !nohit && !fastWalk) {
                g.drawImage(codeButtonsImage, 0, 50, 0);
            } else if (noemy && !nohit && !fastWalk) {
                g.drawImage(codeButtonsNoEnemyImage, 0, 50, 0);
            } else if (!noemy && nohit && !fastWalk) {
                g.drawImage(codeButtonsNoHitImage, 0, 50, 0);
            } else if (!noemy && !nohit && fastWalk) {
                g.drawImage(codeButtonsFastImage, 0, 50, 0);
            } else if (noemy && nohit && !fastWalk) {
                g.drawImage(codeButtonsNoEnemyNoHitImage, 0, 50, 0);
            } else if (noemy && nohit && fastWalk) {
                g.drawImage(codeButtonsAllImage, 0, 50, 0);
            } else if (noemy && !nohit && fastWalk) {
                g.drawImage(codeButtonsNoEnemyFastImage, 0, 50, 0);
            } else if (!noemy && nohit && fastWalk) {
                g.drawImage(codeButtonsNoHitFastImage, 0, 50, 0);
            }
            g.drawImage(codeToggleOnImage, 390, 0, 0);
        }
        HudPainter.drawSpriteAt(g, GameState.menuFrameImage, 190, 0, 18, 19, 0, x, y - 14);
        HudPainter.drawSpriteAt(g, GameState.menuFrameImage, 190, 0, 18, 19, DirectGraphics.FLIP_VERTICAL, x, y + 44 + gap);
    }

    /**
     * While musicPrompt is set, only the background and a blinking prompt (8 of 16 frames) are
     * drawn. Otherwise the arrows alternate between two positions every 6 frames, and the selected
     * entry's row of the text image is drawn in the bar.
     */
    private void drawMenuScreen(Graphics g) {
        HudPainter.fillScreen(g, 0);
        if (musicPrompt) {
            drawMenuBg(g);
            if (screenTick % 16 < 8) {
                HudPainter.drawOutlinedText(g, "-\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed-", 320, 352, 0, 16777215, Graphics.BASELINE | Graphics.HCENTER);
            }
            return;
        }
        drawMenuBg(g);
        if (screenTick % 12 < 6) {
            drawMenuArrows(g, 312, 276, 2);
        } else {
            drawMenuArrows(g, 312, 274, 6);
        }
        HudPainter.drawSpriteAt(g, GameState.menuFrameImage, 0, 0, 190, 38, 0, 227, 282);
        // The row offset is id * 29, so entry id 3 reads from y 87 of the image.
        HudPainter.drawSpriteAt(g, GameState.menuTextImage, 0, menuOptions[menuCursor] * 29, menuTextWidth, 29, 0,
                320 - (menuTextWidth >> 1), 288);
    }

    private void drawMenuBase(Graphics g) {
        HudPainter.fillScreen(g, 0);
        drawMenuBg(g);
        HudPainter.drawDefaultPanel(g);
        drawMenuBar(g, menuOptions[menuCursor]);
    }

    private void drawMenuBar(Graphics g, byte id) {
        HudPainter.drawStyledBox(g, 255, 78, 135, 35, 14);
        HudPainter.drawSpriteAt(g, GameState.menuTextImage, 0, id * 29, menuTextWidth, 29, 0, 320 - (menuTextWidth >> 1), 80);
    }

    /**
     * Any key or touch first removes the cover. After that, left or up moves back and right or
     * down moves forward with wrap-around; confirm runs the entry and the back key returns to the
     * cover.
     */
    private void updateMenu() {
        if (musicPrompt) {
            if (TouchUi.consumeValidTouch() || consumeAnyKey()) {
                musicPrompt = false;
                menuCursor = 0;
            }
            return;
        }
        // consumeKey clears every key when it matches, so the other masks in the same condition
        // are not tested after a match.
        if (!consumeKey(4112) && !consumeKey(16388)) {
            if (!consumeKey(8256) && !consumeKey(33024)) {
                if (consumeKey(196640)) {
                    // Entry 0 opens the save slots, 1 and 6 open the config links, 2 the volume
                    // page, 3 and 4 the text list, and 5 the exit confirmation.
                    switch (menuOptions[menuCursor]) {
                        case 0:
                            switchScreen(16);
                            return;
                        case 1:
                            openUrl(urlOne);
                            return;
                        case 2:
                            switchScreen(3);
                            return;
                        case 3:
                        case 4:
                            switchScreen(5);
                            return;
                        case 5:
                            switchScreen(12);
                            break;
                        case 6:
                            openUrl(urlTwo);
                            return;
                        case 8:
                            switchScreen(-3);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (consumeKey(262144)) {
                    musicPrompt = true;
                }
            } else {
                menuCursor++;
                if (menuCursor > menuCount - 1) {
                    menuCursor = 0;
                    return;
                }
            }
        } else {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = (byte) (menuCount - 1);
                return;
            }
        }
    }

    /**
     * Drops the menu images and actor references before the map is loaded.
     */
    private static void resetMenuState() {
        transitionState = -100;
        screenImages[0] = null;
        screenImages[1] = null;
        screenImages[2] = null;
        ResourceTable.actors[0] = null;
        ResourceTable.actors[1] = null;
        ResourceTable.actorCount = 0;
        introTimer = 0;
        introFlag = false;
    }

    /**
     * Screen 6 pages: screenTick runs from -5 after each advance, introTimer counts pages, and
     * introFlag marks pages that accept confirm. The back key skips to loading while introTimer is
     * 4 or less.
     */
    private static void updateTransition() {
        if (consumeKey(262144) && introTimer <= 4) {
            fadeOutTo(7);
        }
        // screenTick reaches -1 four frames after being set to -5, so the page counter rises once
        // per advance.
        if (screenTick == -1) {
            introTimer++;
            return;
        }
        // At tick 4, pages 0 and 4 become ready for confirm.
        if (screenTick == 4) {
            switch (introTimer) {
                case 0:
                case 4:
                    introFlag = true;
                    break;
                default:
                    break;
            }
            return;
        }
        // Confirm past page 4 starts loading; otherwise it rewinds the clock to advance a page.
        if (screenTick > 4 && consumeKey(196640) && introFlag) {
            if (introTimer > 4) {
                fadeOutTo(7);
                return;
            }
            introFlag = false;
            screenTick = -5;
        }
    }

    private static void resetPanel() {
        slotIndex = 0;
        panelState = 0;
        panelCursor = 0;
    }

    /**
     * Draws the menu base, the two slot cards and the dialog for the current panel step. In step
     * 2, panelCursor picks which of the two lines is highlighted.
     */
    private void drawSavePanel(Graphics g) {
        drawMenuBase(g);
        drawSlotPanel(g, slotIndex);
        switch (panelState) {
            case 1:
                HudPainter.drawPanelFrame(g, 240, 160, 160, 40, 0, 1);
                HudPainter.resetClip(g);
                HudPainter.drawTextWithFlags(g, "\u8fdb\u5165\u6e38\u620f", 320, 180 - GameText.halfFontHeight, Graphics.TOP | Graphics.HCENTER,
                        16381930);
                return;
            case 2:
                HudPainter.drawPanelFrame(g, 242, 140, 156, 80, 0, 1);
                HudPainter.drawPanelFrame(g, 260, 150, 120, 28, 0, 1);
                HudPainter.drawPanelFrame(g, 260, 182, 120, 28, 0, 1);
                HudPainter.resetClip(g);
                HudPainter.drawTextWithFlags(g, "\u8fdb\u5165\u6e38\u620f", 320, 180 - GameText.halfFontHeight - 16, Graphics.TOP | Graphics.HCENTER,
                        panelCursor == 1 ? 9549003 : 16381930);
                HudPainter.drawTextWithFlags(g, "\u5220\u9664\u5b58\u6863", 320, 180 - GameText.halfFontHeight + 16, Graphics.TOP | Graphics.HCENTER,
                        panelCursor == 0 ? 9549003 : 16381930);
                return;
            case 3:
                HudPainter.drawPanelFrame(g, 240, 160, 160, 40, 0, 1);
                HudPainter.resetClip(g);
                HudPainter.drawTextWithFlags(g, "\u786e\u8ba4\u5220\u9664?", 320, 180 - GameText.halfFontHeight, Graphics.TOP | Graphics.HCENTER,
                        15986167);
                break;
            default:
                break;
        }
    }

    /**
     * Draws two save cards: a marker on the active slot and, for a filled slot, the first party
     * member's name and level. The level is read from byte 4 + member id; example: member id 2
     * reads byte 6.
     */
    public static void drawSlotCards(Graphics g, int x, int y, int sel) {
        HudPainter.drawStyledBox(g, x, y, 260, 190, 26);
        for (int i = 0; i < 2; i++) {
            HudPainter.drawStyledBox(g, x + 20 + i * 120, 100, 100, 140, sel == i ? 25 : 26);
            if (activeSlot == i) {
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[102], x + 25 + i * 120, 148,
                        sel == i ? 16711680 : 16776960, -1, 0);
            }
            if (slotData[i][3] != -1) {
                // Runs once, for party position 0.
                for (int j = 0; j <= 0; j++) {
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[ItemTables.memberNameIds[slotData[i][j]]],
                            x + i * 120 + 35 + 10, 148 + j * 45, sel == i ? 15986167 : 16777215, -1, 0);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[8], x + i * 120 + 45, 178 + j * 45,
                            sel == i ? 15986167 : 16777215, -1, 0);
                    HudPainter.drawDigits(g, slotData[i][slotData[i][j] + 4], x + i * 120 + 94, 183 + j * 45, 2, 0);
                }
            } else {
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[81], x + i * 140 + 40, 188, 15986167, -1, Graphics.TOP | Graphics.HCENTER);
            }
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[67], x + 44 + i * 120, 118, 15986167, -1, 0);
            HudPainter.drawDigits(g, i + 1, x + 88 + i * 120, 122, 2, 0);
        }
    }

    /**
     * Smaller version of drawSlotCards used on screen 16, with cards 84 pixels apart.
     */
    private static void drawSlotPanel(Graphics g, int sel) {
        for (int i = 0; i < 2; i++) {
            HudPainter.drawIconFrame(g, 238 + i * 84, 115, 80, 140, 7, 6681077, sel == i ? 9897815 : 3407941, 0);
            if (activeSlot == i) {
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[102], 243 + i * 84, 148,
                        sel == i ? 16711680 : 16776960, -1, 0);
            }
            if (slotData[i][3] != -1) {
                for (int j = 0; j <= 0; j++) {
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[ItemTables.memberNameIds[slotData[i][j]]],
                            238 + i * 84 + 18 + 10, 148 + j * 38, sel == i ? 15986167 : 12758616, -1, 0);
                    HudPainter.drawShortGlyphs(g, ResourceTable.labels[8], 238 + i * 84 + 10, 172 + j * 38,
                            sel == i ? 15986167 : 12758616, -1, 0);
                    HudPainter.drawDigits(g, slotData[i][slotData[i][j] + 4], 238 + i * 84 + 54, 178 + j * 28, 2, 0);
                }
            } else {
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[81], 238 + i * 84 + 40, 188, 15986167, -1, Graphics.TOP | Graphics.HCENTER);
            }
            HudPainter.drawShortGlyphs(g, ResourceTable.labels[67], 253 + i * 84, 128, 15986167, -1, 0);
            HudPainter.drawDigits(g, i + 1, 293 + i * 84, 130, 2, 0);
        }
    }

    /**
     * Screen 16 steps. Step 0 chooses a slot (12368 toggles between the two), 1 starts a new game
     * on an empty slot, 2 loads a filled slot or asks to delete it, and 3 confirms the deletion.
     */
    private static void updateSlotPanel() {
        switch (panelState) {
            case 0:
                if (consumeKey(12368)) {
                    slotIndex = (slotIndex + 1) % 2;
                    return;
                }
                if (consumeKey(196640)) {
                    if (slotData[slotIndex][3] == -1) {
                        panelState = 1;
                        return;
                    }
                    panelState = 2;
                    return;
                }
                if (consumeKey(262144)) {
                    switchScreen(4);
                    return;
                }
                break;
            case 1:
                if (consumeKey(196640)) {
                    // New game: startFlag triggers handleStateChange's setup at tick 10, after the
                    // fade to screen 7.
                    startFlag = true;
                    transitionState = 1;
                    loadFlag = false;
                    fadeOutTo(7);
                    return;
                }
                if (consumeKey(262144)) {
                    panelState = 0;
                    return;
                }
                break;
            case 2:
                if (consumeKey(49412)) {
                    panelCursor = (panelCursor + 1) % 2;
                    return;
                }
                if (consumeKey(196640)) {
                    if (panelCursor == 0) {
                        // panelCursor 0 loads the slot. The read happens at tick 12 of screen 7,
                        // using slotIndex.
                        startFlag = false;
                        loadFlag = true;
                        transitionState = -100;
                        fadeOutTo(7);
                        return;
                    }
                    panelState = 3;
                    return;
                }
                if (consumeKey(262144)) {
                    panelState = 0;
                    panelCursor = 0;
                    return;
                }
                break;
            case 3:
                if (consumeKey(196640)) {
                    // Deleting clears only the summary in gqjl_l0, and the panel then reads the
                    // slot as empty.
                    resetSlot(slotIndex);
                    panelState = 0;
                    panelCursor = 0;
                    return;
                }
                if (consumeKey(262144)) {
                    panelState = 2;
                    panelCursor = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops sound and pauses through hideNotify before asking the platform to open url. Failures
     * are ignored.
     */
    private void openUrl(String url) {
        try {
            ResourceTable.stopSound();
            hideNotify();
            Midlet.instance.platformRequest(url);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Entry of screen 5: picks the text for menu entry 3 or 4 and sets scroll limits for 6 visible
     * rows. Example: 10 lines give maxPageStart 5, so scrollIndex runs from 0 to 4 and row 9 is
     * the last shown. Five or fewer lines are all shown without scrolling.
     */
    private static void prepareList() {
        scrollIndex = 0;
        switch (menuOptions[menuCursor]) {
            case 3:
                infoLines = GameText.introText;
                break;
            case 4:
                infoLines = GameText.creditsText;
                break;
            default:
                break;
        }
        maxPageStart = infoLines.length - 6 + 1;
        if (maxPageStart > 0) {
            maxScroll = maxPageStart;
            visibleRows = 6;
            return;
        }
        maxScroll = 1;
        visibleRows = infoLines.length;
    }

    private void drawList(Graphics g) {
        drawMenuBase(g);
        HudPainter.resetClip(g);
        for (int i = 0; i < visibleRows; i++) {
            HudPainter.drawTextWithFlags(g, infoLines[i + scrollIndex], 313, 113 + i * 24, Graphics.TOP | Graphics.HCENTER, 15986167);
        }
    }

    /**
     * Holding up or down scrolls one row per frame. The combined soft/fire mask returns to the
     * menu and drops the text.
     */
    private static void updateList() {
        if (isKeyHeld(16388)) {
            if (scrollIndex > 0) {
                scrollIndex--;
                return;
            }
        } else if (isKeyHeld(33024)) {
            if (scrollIndex < maxScroll - 1) {
                scrollIndex++;
                return;
            }
        } else if (consumeKey(458784)) {
            switchScreen(4);
            infoLines = null;
        }
    }

    /**
     * Entry of the loading screens: makes sure the bar image is loaded, picks a random tip and
     * copies its chars.
     */
    private static void prepareTip() {
        if (progressImage == null) {
            progressImage = ResourceTable.loadImage("/l/jindutiao");
        }
        tipText = GameText.getTip(Rng.nextInt(0, 6));
        tipChars = new char[tipText.length()];
        System.arraycopy(tipText.toCharArray(), 0, tipChars, 0, tipChars.length);
        fadingOut = true;
    }

    /**
     * Shows the tip, the bar and the percentage. The bar shows tick / 15 of its width, while the
     * text shows tick * 5 percent.
     */
    private void drawTip(Graphics g) {
        drawLoading(g);
        HudPainter.resetClip(g);
        drawProgressBar(g, 12758616, screenTick);
        HudPainter.drawTextWithFlags(g, screenTick * 5 + "%", 620, 335, Graphics.BOTTOM | Graphics.RIGHT, 12758616);
    }

    /**
     * Screen 7 loader. Work is tied to exact screenTick values, so each step runs once per visit
     * and the loading bar repaints between steps. transitionState 0 takes a short path to screen
     * 6, and a pending battle builds BattleCanvas and fades into screen 8. Otherwise the map loads
     * step by step and the scene starts at tick 20.
     */
    private void handleStateChange() {
        if (transitionState == 0) {
            switch (screenTick) {
                case 2:
                    ResourceTable.stopSound();
                    // Effects are reset only when the saved layer flags say they were showing. The
                    // flags are then set, so later loads do not reset them again.
                    if (overlayType == 2 && HudPainter.layerTwoShown) {
                        Bonus.resetEffect(0, "0", 0, 0, 0);
                    }
                    if (Overlay.state == 2 && HudPainter.subLayerTwoShown) {
                        Overlay.reset(0, 0, 0);
                    }
                    HudPainter.layerTwoShown = true;
                    HudPainter.subLayerTwoShown = true;
                    return;
                case 8:
                    releaseMenuImages();
                    return;
                case 20:
                    fadeInTo(6);
                    progressImage = null;
                    break;
                default:
                    break;
            }
            return;
        }
        if (continueFlag || encounterFight) {
            switch (screenTick) {
                case 2:
                    ResourceTable.stopSound();
                    return;
                case 4:
                    ResourceTable.captureBattleBackground();
                    return;
                case 8:
                    return;
                case 12:
                    // The battle is created at tick 12, after the background capture at tick 4.
                    battle = new BattleCanvas();
                    battle.enter();
                    return;
                case 16:
                    if (continueFlag) {
                        ResourceTable.playMusic((byte) 0);
                        return;
                    }
                    ResourceTable.playMusic((byte) 0);
                    return;
                case 20:
                    fadeInTo(8);
                    progressImage = null;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (screenTick) {
            case 2:
                ResourceTable.stopSound();
                return;
            case 8:
                // Only transitionState -1 resets the menu images and actors.
                if (transitionState == -1) {
                    resetMenuState();
                }
                Bonus.loadNamesAndHints();
                return;
            case 10:
                // New game: resets the start position, chapter, flags and party, and creates
                // PayCanvas once.
                if (startFlag) {
                    releaseMenuImages();
                    ItemTables.startX = 0;
                    ItemTables.startY = 0;
                    ItemTables.startDirection = 1;
                    continueFlag = false;
                    encounterFight = false;
                    chapterIndex = 1;
                    unlockedMask = 0L;
                    actionValue = -1;
                    flying = false;
                    ItemTables.resetParty();
                    ItemTables.initParty();
                    if (payCanvas == null) {
                        // PayCanvas gets this canvas as its SmsPay and a 640 by 360 area.
                        payCanvas = new PayCanvas(Midlet.instance, this, "61", serverName, "01", "gqjl_l4", 640, 360,
                                false, false);
                    }
                    startFlag = false;
                    return;
                }
                break;
            case 12:
                // Load: reads the slot's progress record, whose party data comes from the
                // summaries in slotData. It then reads purchases again and refreshes all seven
                // members.
                if (loadFlag) {
                    releaseMenuImages();
                    continueFlag = false;
                    encounterFight = false;
                    ItemTables.resetParty();
                    ItemTables.initParty();
                    switch (slotIndex) {
                        case 0:
                            readRecord("gqjl_l1");
                            break;
                        case 1:
                            readRecord("gqjl_l2");
                            break;
                        default:
                            break;
                    }
                    loadSavedGame();
                    for (int i = 0; i < 7; i++) {
                        ItemTables.refreshMember(i);
                    }
                    if (payCanvas == null) {
                        payCanvas = new PayCanvas(Midlet.instance, this, "61", serverName, "01", "gqjl_l4", 640, 360,
                                false, false);
                    }
                    loadFlag = false;
                    return;
                }
                break;
            case 14:
                if (overlayType == 2 && HudPainter.layerTwoShown) {
                    Bonus.resetEffect(0, "0", 0, 0, 0);
                }
                if (Overlay.state == 2 && HudPainter.subLayerTwoShown) {
                    Overlay.reset(0, 0, 0);
                    return;
                }
                break;
            case 15:
                // Ticks 15 to 19 load map data, layers, actors, effects and scripts, one step per
                // frame.
                ResourceTable.loadMapData();
                return;
            case 16:
                ResourceTable.loadMapLayers();
                return;
            case 17:
                ResourceTable.loadActors();
                return;
            case 18:
                ResourceTable.loadEffects();
                return;
            case 19:
                ResourceTable.loadScripts();
                return;
            case 20:
                // Tick 20 starts the scene, resets layers whose saved flags say so, plays the
                // chapter's music and drops the loading bar.
                Bonus.setRunning(true);
                ResourceTable.stopSound();
                if (HudPainter.driftMode == 2 && HudPainter.driftOverlayActive) {
                    HudPainter.driftMode = 0;
                    HudPainter.driftOverlayActive = false;
                }
                Bonus.initScene();
                HudPainter.initDriftSprites();
                GameState.loadSenceImage();
                if (Overlay.state == 3 && HudPainter.subLayerThreeShown) {
                    Overlay.reset(0, 0, 0);
                }
                if (overlayType == 3 && HudPainter.layerThreeShown) {
                    Bonus.resetEffect(0, "0", 0, 0, 0);
                }
                HudPainter.subLayerThreeShown = true;
                HudPainter.layerThreeShown = true;
                ResourceTable.playMusic(ResourceTable.musicForChapter(chapterIndex));
                actionType = -1;
                progressImage = null;
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Starts covering the screen with growing blocks; finishFade switches to target when they are
     * full. Progress advances when the screen is painted, not in run()'s update.
     */
    public static void fadeOutTo(int target) {
        initFade(-1);
        transitioning = true;
        fadeTimer = 40;
        fadingOut = true;
        fadeTarget = target;
    }

    /**
     * Switches to target at once and uncovers it with shrinking blocks.
     */
    public static void fadeInTo(int target) {
        initFade(1);
        transitioning = true;
        fadeTimer = 0;
        fadingOut = false;
        switchScreen(target);
    }

    /**
     * fadeParams[4] rises 4 per painted frame. A fade-out fills the screen and switches once
     * progress passes 40, after about 11 frames; a fade-in ends once it passes 80, after about 21
     * frames.
     */
    private void drawFade(Graphics g) {
        if (transitioning) {
            g.setClip(0, 0, 640, 380);
            g.setColor(0);
            if (fadingOut) {
                if (fadeParams[4] > 40) {
                    g.fillRect(0, 0, 640, 380);
                    finishFade();
                    return;
                }
                drawFadeBlocks(g, 0);
                return;
            }
            if (fadeParams[4] > 80) {
                endFade();
                return;
            }
            drawFadeBlocks(g, 0);
        }
    }

    /**
     * Draws 8 columns by fadeParams[1] rows of square blocks, each centred in its 80-pixel cell.
     * Size starts at 0 for a fade-out and 80 for a fade-in, and changes by progress less a
     * per-block delay chosen by the pattern: rows, reversed rows, columns, reversed columns or one
     * of four diagonals. The size is clamped to 0..80, and nothing advances while a HUD message
     * shows.
     */
    private static void drawFadeBlocks(Graphics g, int blockSize) {
        if (HudPainter.messageVisible) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < fadeParams[1]; j++) {
                switch (fadeParams[2]) {
                    case -1:
                        blockSize = 0;
                        break;
                    case 1:
                        blockSize = fadeParams[0];
                        break;
                    default:
                        break;
                }
                switch (fadeParams[3]) {
                    case 0:
                        // Example, fade-out with pattern 0 at progress 12: blocks in row 0 are 12
                        // pixels and blocks in row 3 are 9 pixels.
                        blockSize += (j - fadeParams[4]) * fadeParams[2];
                        if (blockSize < 0) {
                            blockSize = 0;
                        } else if (blockSize > fadeParams[0]) {
                            blockSize = fadeParams[0];
                        }
                        break;
                    case 1:
                        blockSize += (fadeParams[1] - j - fadeParams[4]) * fadeParams[2];
                        if (blockSize < 0) {
                            blockSize = 0;
                        } else if (blockSize > fadeParams[0]) {
                            blockSize = fadeParams[0];
                        }
                        break;
                    case 2:
                        blockSize += (i - fadeParams[4]) * fadeParams[2];
                        if (blockSize < 0) {
                            blockSize = 0;
                        } else if (blockSize > fadeParams[0]) {
                            blockSize = fadeParams[0];
                        }
                        break;
                    case 3:
                        blockSize += (8 - i - fadeParams[4]) * fadeParams[2];
                        if (blockSize < 0) {
                            blockSize = 0;
                        } else if (blockSize > fadeParams[0]) {
                            blockSize = fadeParams[0];
                        }
                        break;
                    case 4:
                        blockSize += ((i + j >> 1) - fadeParams[4]) * fadeParams[2];
                        if (blockSize < 0) {
                            blockSize = 0;
                        } else if (blockSize > fadeParams[0]) {
                            blockSize = fadeParams[0];
                        }
                        break;
                    case 5:
                        blockSize += ((8 - i + j >> 1) - fadeParams[4]) * fadeParams[2];
                        if (blockSize < 0) {
                            blockSize = 0;
                        } else if (blockSize > fadeParams[0]) {
                            blockSize = fadeParams[0];
                        }
                        break;
                    case 6:
                        blockSize += ((i + fadeParams[1] - j >> 1) - fadeParams[4]) * fadeParams[2];
                        if (blockSize < 0) {
                            blockSize = 0;
                        } else if (blockSize > fadeParams[0]) {
                            blockSize = fadeParams[0];
                        }
                        break;
                    case 7:
                        blockSize += ((8 - i + fadeParams[1] - j >> 1) - fadeParams[4]) * fadeParams[2];
                        if (blockSize < 0) {
                            blockSize = 0;
                        } else if (blockSize > fadeParams[0]) {
                            blockSize = fadeParams[0];
                        }
                        break;
                    default:
                        break;
                }
                // (cell - size) >> 1 centres the block; a 12-pixel block starts 34 pixels into its
                // cell.
                g.fillRect(fadeParams[0] * i + (fadeParams[0] - blockSize >> 1),
                        fadeParams[0] * j + (fadeParams[0] - blockSize >> 1), blockSize, blockSize);
            }
        }
        // Advanced once per drawn frame.
        fadeParams[4] += 4;
    }

    /**
     * Cells are 80 pixels, so 359 / 80 + 1 = 5 rows cover the 360-pixel height. The pattern is
     * random.
     */
    private static void initFade(int direction) {
        fadeParams[0] = 80;
        fadeParams[1] = 359 / fadeParams[0] + 1;
        fadeParams[2] = direction;
        fadeParams[3] = Rng.nextInt(0, 7);
        fadeParams[4] = 0;
    }

    /**
     * Ends a fade-in, returning run() to normal updates and clearing keys pressed during the fade.
     */
    private static void endFade() {
        fadeTimer = 0;
        fadingOut = false;
        transitioning = false;
        clearKeyState();
    }

    /**
     * Draws the title text and up to 10 wrapped lines of the tip, 630 pixels wide.
     */
    private void drawLoading(Graphics g) {
        HudPainter.fillScreen(g, 0);
        HudPainter.drawTextWithFlags(g, "\u5929\u52ab\u53d8-\u9b3c\u6ce3\u5251\u7075", 302, 10, Graphics.TOP | Graphics.HCENTER, 12758616);
        drawWrappedText(g, 5, GameText.lineHeight + GameText.lineHeight, tipChars, 0, 10, 630, 16777215, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Ends a fade-out: switches to the target screen and clears the fade state.
     */
    private static void finishFade() {
        switchScreen(fadeTarget);
        fadeTimer = 0;
        fadingOut = false;
        transitioning = false;
        clearKeyState();
    }

    /**
     * Draws the bar image centred on screen with a width of tick * imageWidth / 15. Example: tick
     * 6 on a 300-pixel image gives 120 pixels.
     */
    private static void drawProgressBar(Graphics g, int color, int tick) {
        HudPainter.drawSpriteAt(g, progressImage, 0, 0, tick * progressImage.getWidth() / 15,
                progressImage.getHeight(), 0, 320 - progressImage.getWidth() / 2, 180 - progressImage.getHeight() / 2);
        HudPainter.resetClip(g);
        HudPainter.drawTextWithFlags(g, "\u8bfb\u53d6\u4e2d", 560, 335, Graphics.BOTTOM | Graphics.RIGHT, color);
    }

    /**
     * Paints the battle plus at most one modal box: an alert first, then a popup, then the list.
     */
    private void drawBattleScreen(Graphics g) {
        battle.paint(g);
        if (alertOpen) {
            drawAlert(g);
            return;
        }
        if (popupOpen) {
            drawPopup(g);
            return;
        }
        if (listOpen) {
            drawListBox(g);
        }
    }

    /**
     * Modal boxes take input before the battle. The alert only takes input while the battle is not
     * over; otherwise the frame goes on to the popup, the list or the battle update. Exceptions
     * from battle.update are printed and the frame is skipped, so the loop keeps running.
     */
    private void updateBattle() {
        if (alertOpen && !battle.battleOver) {
            if (TouchUi.consumeValidTouch() || consumeKey(196640)) {
                closeAlert();
            }
            return;
        }
        if (popupOpen) {
            if (TouchUi.consumeValidTouch() || consumeKey(196640)) {
                closePopup();
            }
            return;
        }
        if (listOpen) {
            updateListBox();
            return;
        }
        try {
            battle.update();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void drawFlash(Graphics g) {
        if (flashImage != null) {
            if (flashStep >= 40) {
                HudPainter.fillScreenAlpha(g, 0, flashStep * 5);
                for (int i = 0; i < flashCount; i++) {
                    HudPainter.drawSpriteAt(g, flashImage, flashX - flashW - i / 7 * flashW, i % 7 * flashH, flashW,
                            flashH, 0, originX - i / 7 * flashW, originY + i % 7 * flashH);
                }
                if (screenTick % 3 == 0) {
                    flashCount++;
                }
                if (flashCount >= 90) {
                    flashImage = null;
                    Bonus.resumeScript();
                }
                return;
            }
            if (flashStep > 10) {
                HudPainter.fillScreenAlpha(g, 0, flashStep * 5);
            } else {
                HudPainter.fillScreenAlpha(g, 0, 0);
            }
            if (screenTick % 2 == 0) {
                flashStep++;
                return;
            }
        }
    }

    /**
     * Draws the script scene. While Bonus flashes, a colour entry of 1 shows the normal map; any
     * other value fills the screen with that colour, optionally with the listed actors (id 0 is
     * skipped).
     */
    private void drawScriptScene(Graphics g) {
        if (!Bonus.flashing) {
            Camera.drawMap(g, Camera.getX(), Camera.getY());
            HudPainter.drawBackground(g);
            drawFloatingNumbers(g);
        } else if (Bonus.flashColors[Bonus.flashFrame % Bonus.flashColors.length] == 1) {
            Camera.drawMap(g, Camera.getX(), Camera.getY());
            HudPainter.drawBackground(g);
        } else {
            HudPainter.fillScreen(g, Bonus.flashColors[Bonus.flashFrame % Bonus.flashColors.length]);
            if (Bonus.showFlashActors) {
                for (int i = 0; i < Bonus.flashActorIds.length; i++) {
                    if (Bonus.flashActorIds[i] != 0) {
                        ResourceTable.actors[Bonus.flashActorIds[i]].draw(g);
                    }
                }
            }
        }
        // The header, the GameState panel, at most one modal box, and then the credits are drawn
        // above the scene.
        drawHeader(g);
        if (Bonus.panelOpen) {
            GameState.paint(g);
        }
        if (alertOpen) {
            drawAlert(g);
        } else if (popupOpen) {
            drawPopup(g);
        } else if (listOpen) {
            drawListBox(g);
        }
        drawFlash(g);
        drawCredits(g);
    }

    /**
     * Advances the random seed and runs every Bonus updater each frame, then lets the open modal
     * box take input.
     */
    private void updateScriptScene() {
        ResourceTable.randomSeed = Rng.next(ResourceTable.randomSeed);
        Bonus.updateMoves();
        Bonus.updateDialogs();
        Bonus.updateAnimations();
        Bonus.updateEvents();
        Bonus.updateCameraPan();
        Bonus.updateFlashes();
        Bonus.updateDelays();
        Bonus.updateShakes();
        if (alertOpen) {
            if (TouchUi.consumeValidTouch() || consumeKey(196640)) {
                closeAlert();
                return;
            }
        } else if (popupOpen) {
            if (TouchUi.consumeValidTouch() || consumeKey(196640)) {
                closePopup();
                return;
            }
        } else if (listOpen) {
            updateListBox();
        }
    }

    /**
     * Sets bit flag of unlockedMask; negative flags are ignored. Flags 1, 2, 3, 4 and 16 are also
     * counted once each in achievementCount, recorded in flagMaskB and saved. Example: flag 3, the
     * first time, sets bit 8 of flagMaskB.
     */
    public static void unlockAchievement(byte flag) {
        if (flag > -1) {
            unlockedMask |= 1L << flag;
        }
        if ((flag == 1 || flag == 2 || flag == 3 || flag == 4 || flag == 16) && (flagMaskB & 1 << flag) == 0) {
            flagMaskB |= 1 << flag;
            achievementCount++;
            saveSettings(false);
        }
    }

    public static void lockAchievement(byte flag) {
        if (flag > -1) {
            unlockedMask &= ~(1L << flag);
        }
    }

    /**
     * Returns the first task with a positive state. Failing that, it returns the first -1 task
     * whose next task is not -1, and otherwise -2. Example: states -1, -1, 0 give 1.
     */
    public static int currentTaskIndex() {
        for (int i = 0; i < taskStates.length; i++) {
            if (taskStates[i] > 0) {
                return i;
            }
        }
        for (int i = 0; i < taskStates.length - 1; i++) {
            if (taskStates[i] == -1 && taskStates[i + 1] != -1) {
                return i;
            }
        }
        return -2;
    }

    /**
     * Counts tasks with a non-zero state and returns at least 1.
     */
    public static int countKnownTasks() {
        int count = 0;
        for (int i = 0; i < taskStates.length; i++) {
            if (taskStates[i] != 0) {
                count++;
            }
        }
        if (count == 0) {
            return 1;
        }
        return count;
    }

    public static void setTaskState(byte task, byte state) {
        taskStates[task] = state;
    }

    /**
     * Bit n is bit n%64 of word n/64. Flags are bytes, so only 0 to 127 and words 0 and 1 are
     * reachable.
     */
    public static void setLockFlag(byte flag) {
        if (flag > -1) {
            lockFlags[flag / 64] |= 1L << flag % 64;
        }
    }

    public static void clearLockFlag(byte flag) {
        if (flag > -1) {
            lockFlags[flag / 64] &= ~(1L << flag % 64);
        }
    }

    /**
     * Unlike the setters there is no negative check here, so callers must pass 0 or more.
     */
    public static boolean isNotLocked(byte flag) {
        return (lockFlags[flag / 64] & 1L << flag % 64) == 0L;
    }

    public static void setClearFlag(byte flag) {
        if (flag > -1) {
            clearFlags[flag / 64] |= 1L << flag % 64;
        }
    }

    public static void clearClearFlag(byte flag) {
        if (flag > -1) {
            clearFlags[flag / 64] &= ~(1L << flag % 64);
        }
    }

    public static boolean isNotCleared(byte flag) {
        return (clearFlags[flag / 64] & 1L << flag % 64) == 0L;
    }

    /**
     * A single long holds the tutorial flags. Shifts use the low six bits of flag, so flags must
     * stay below 64 to be distinct.
     */
    public static void setTutorialFlag(byte flag) {
        if (flag > -1) {
            tutorialFlags |= 1L << flag;
        }
    }

    public static void clearTutorialFlag(byte flag) {
        if (flag > -1) {
            tutorialFlags &= ~(1L << flag);
        }
    }

    public static boolean isTutorialClear(byte flag) {
        return (tutorialFlags & 1L << flag) == 0L;
    }

    /**
     * Chest ids index the 2560-bit unlock set.
     */
    public static boolean isUnlocked(short idx) {
        return (unlockFlags[idx / 64] & 1L << idx % 64) != 0L;
    }

    private static void setUnlocked(short idx) {
        unlockFlags[idx / 64] |= 1L << idx % 64;
    }

    public static boolean isSeen(short idx) {
        return (seenFlags[idx / 64] & 1L << idx % 64) != 0L;
    }

    public static void markSeen(short idx) {
        seenFlags[idx / 64] |= 1L << idx % 64;
    }

    /**
     * Opens the modal list with up to 6 rows visible and a height of rows * 28 + 15. Example: 8
     * items show 6 rows in a 183-pixel box.
     */
    public static void showDialog(String[] items) {
        listOpen = true;
        listCursor = 0;
        listScroll = 0;
        listItems = items;
        listLength = listItems.length;
        if (listLength > 6) {
            visibleLength = 6;
        } else {
            visibleLength = listLength;
        }
        listHeight = visibleLength * 28 + 15;
        listAnim = 0;
    }

    /**
     * Opens over 4 frames as a box growing 40 pixels wider each frame, then draws the rows with
     * the selected one highlighted.
     */
    private static void drawListBox(Graphics g) {
        if (listAnim < 4) {
            listAnim++;
            HudPainter.drawStyledBox(g, 320 - listAnim * 20, 180 - (listHeight >> 1), listAnim * 40, listHeight, 6);
            return;
        }
        HudPainter.drawPanelFrame(g, 234, 180 - (listHeight >> 1), 172, listHeight, 0, 1);
        for (int i = 0; i < visibleLength; i++) {
            // Rows are 28 pixels apart inside the box, and listScroll maps visible rows to items.
            HudPainter.drawPanelFrame(g, 242, 180 - (listHeight >> 1) + 8 + i * 28, 146, 27, 0,
                    listCursor == i + listScroll ? 1 : 5);
            HudPainter.drawTextWithFlags(g, listItems[i + listScroll], 315,
                    180 - (listHeight >> 1) + 8 + 14 - GameText.halfFontHeight + i * 28, Graphics.TOP | Graphics.HCENTER,
                    listCursor == i + listScroll ? 65280 : 16711680);
        }
    }

    /**
     * Ignores input until the opening animation ends. Up and down move the cursor and scroll to
     * keep it visible, wrapping between the first and last item. Confirm closes the list and
     * resumes the script, and listCursor keeps the choice. A list with one visible row does not
     * move.
     */
    private static void updateListBox() {
        if (listAnim < 4) {
            return;
        }
        if (consumeKey(16388)) {
            if (visibleLength > 1) {
                listCursor--;
                if (listScroll > 0 && listCursor - listScroll < 0) {
                    listScroll--;
                }
                // Wrapping to the last item scrolls to the end. Example: 8 items with 6 visible
                // give cursor 7 and scroll 2.
                if (listCursor < 0) {
                    listCursor = listLength - 1;
                    listScroll = listLength - visibleLength;
                    if (listScroll < 0) {
                        listScroll = 0;
                        return;
                    }
                }
            }
        } else if (consumeKey(33024)) {
            if (visibleLength > 1) {
                listCursor++;
                if (listScroll + visibleLength < listLength && listCursor - listScroll > visibleLength - 1) {
                    listScroll++;
                }
                if (listCursor > listLength - 1) {
                    listCursor = 0;
                    listScroll = 0;
                    return;
                }
            }
        } else if (consumeKey(196640)) {
            Bonus.resumeScript();
            listOpen = false;
        }
    }

    private static void playCurrentMusic() {
        ResourceTable.playMusic(ResourceTable.currentMusic);
    }

    /**
     * Map view: the map, foreground, header, floating numbers and quick bar, then at most one
     * overlay (alert, popup, list, item menu or page menu). drawAction runs only when no overlay
     * is open; it draws the interaction label and also ends the interaction when contact is lost.
     */
    private void drawMapScreen(Graphics g) {
        Camera.drawMap(g, Camera.getX(), Camera.getY());
        HudPainter.drawForeground(g);
        drawHeader(g);
        drawFloatingNumbers(g);
        ItemTables.drawQuickBar(g);
        if (alertOpen) {
            drawAlert(g);
            return;
        }
        if (popupOpen) {
            drawPopup(g);
            return;
        }
        if (listOpen) {
            drawListBox(g);
            return;
        }
        if (ItemTables.menuVisible) {
            ItemTables.drawMenu(g);
            return;
        }
        if (pageMenuOpen) {
            drawMainPanels(g);
            HudPainter.drawSpriteAt(g, GameState.buttonImage, heldKeys == 16388 ? 44 : 0, 0, 44, 55, 0, 405, 100);
            HudPainter.drawSpriteAt(g, GameState.buttonImage, heldKeys == 33024 ? 44 : 0, 0, 44, 55, DirectGraphics.FLIP_VERTICAL, 405, 200);
            for (int i = 0; i < pageIconIds.length; i++) {
                if (pageIconCursor == i) {
                    HudPainter.drawSpriteAt(g, GameState.taskMenuImage1, 0, 0, 104, 53, 0, 284, 96 + i * 55);
                    HudPainter.drawSpriteAt(g, GameState.taskMenuImage1, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 220, 96 + i * 55);
                } else {
                    HudPainter.drawSpriteAt(g, GameState.taskMenuImage2, 0, 0, 104, 53, 0, 284, 96 + i * 55);
                    HudPainter.drawSpriteAt(g, GameState.taskMenuImage2, 0, 0, 104, 53, DirectGraphics.FLIP_HORIZONTAL, 220, 96 + i * 55);
                }
                HudPainter.resetClip(g);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[pageIconIds[i]], 305, 116 + 55 * i,
                        pageIconCursor == i ? 16777215 : 7471099, -1, Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }
        drawAction(g);
    }

    /**
     * Each active entry is drawn above the party leader, rises 1 pixel per frame and expires after
     * about 15 frames. The coin animation follows the leader and hides itself when finished.
     */
    private void drawFloatingNumbers(Graphics g) {
        if (ResourceTable.hintAnimation.animation == 1 && ResourceTable.hintAnimation.isFinished(1)) {
            ResourceTable.hintAnimation.setAnimation((byte) 0);
        }
        for (int i = 0; i < 10; i++) {
            if (floatingNumbers[i][0] != 0) {
                GameState.drawNumber(g, floatingNumbers[i][2],
                        ResourceTable.actors[ItemTables.partyIds[0]].x - Camera.getX() - 20,
                        ResourceTable.actors[ItemTables.partyIds[0]].y - floatingNumbers[i][1] - Camera.getY() - 50, 4);
                floatingNumbers[i][1]++;
                if (floatingNumbers[i][1] > 15) {
                    floatingNumbers[i][0] = 0;
                }
            }
        }
        if (ResourceTable.coinAnimation.isVisible()) {
            ResourceTable.coinAnimation.setX(ResourceTable.actors[ItemTables.partyIds[0]].x + 5);
            ResourceTable.coinAnimation.setY(ResourceTable.actors[ItemTables.partyIds[0]].y - 20);
        }
        ResourceTable.coinAnimation.draw(g);
        if (ResourceTable.coinAnimation.isVisible() && ResourceTable.coinAnimation.isFinished(1)) {
            ResourceTable.coinAnimation.setVisible(false);
        }
    }

    /**
     * Adds a rising number and adds amount to money. Entries form a ring: the index wraps from 9
     * to 0 and overwrites the oldest.
     */
    public final void showFloatText(int amount) {
        ResourceTable.coinAnimation.setVisible(true);
        floatingNumbers[floatIndex][0] = 1;
        floatingNumbers[floatIndex][1] = 1;
        floatingNumbers[floatIndex][2] = amount;
        floatIndex = ++floatIndex >= 10 ? 0 : floatIndex;
        GameState.money += amount;
    }

    /**
     * Opens a task alert. The heading depends on the new state (-1, 0 or any other), and the state
     * is stored.
     */
    public static void showTaskAlert(byte task, byte state) {
        alertOpen = true;
        alertType = -1;
        alertTask = task;
        switch (state) {
            case -1:
                alertLabel = ResourceTable.labels[98];
                break;
            case 0:
                alertLabel = ResourceTable.labels[99];
                break;
            default:
                alertLabel = ResourceTable.labels[83];
                break;
        }
        setTaskState(task, state);
        alertTimer = 0;
    }

    /**
     * Adds count items with id group * 100 + item to the bag and opens an alert of type alertCode.
     * Example: group 1, item 5 adds item 105.
     */
    public static void showUnitAlert(byte group, byte item, int count, byte alertCode) {
        alertOpen = true;
        alertType = alertCode;
        alertItem = item;
        alertGroup = group;
        alertValue = count;
        ItemTables.addItem(group * 100 + item, count, ItemTables.bagSlots, 100);
        ItemTables.sortItems();
        alertLabel = ResourceTable.labels[80];
        alertTimer = 0;
    }

    /**
     * Like showUnitAlert, but stores the item with a skill through InventoryScreen.
     */
    public static void showSkillAlert(byte group, byte skill, byte item, int count, byte alertCode) {
        alertOpen = true;
        alertType = alertCode;
        alertItem = item;
        alertGroup = group;
        alertValue = count;
        InventoryScreen.addItem(group * 100 + item, skill, count);
        InventoryScreen.rebuildLists();
        alertLabel = ResourceTable.labels[80];
        alertTimer = 0;
    }

    /**
     * Adds amount to stones, including negative amounts, and picks the gain or loss heading by its
     * sign.
     */
    public static void showSpiritAlert(int amount) {
        alertOpen = true;
        alertType = -5;
        alertValue = amount;
        ItemTables.addStones(amount);
        if (amount >= 0) {
            alertLabel = ResourceTable.labels[85];
        } else {
            alertLabel = ResourceTable.labels[126];
        }
        alertTimer = 0;
    }

    /**
     * Adds amount to money and picks the gain or loss heading by its sign.
     */
    public static void showGoldAlert(int amount) {
        alertOpen = true;
        alertType = -8;
        alertValue = amount;
        GameState.money += amount;
        if (amount >= 0) {
            alertLabel = ResourceTable.labels[125];
        } else {
            alertLabel = ResourceTable.labels[133];
        }
        alertTimer = 0;
    }

    private static void showItemAlert(byte group, byte item, int count) {
        alertOpen = true;
        alertType = -4;
        alertGroup = group;
        alertItem = item;
        alertValue = count;
        ItemTables.addItem(group * 100 + item, count, ItemTables.bagSlots, 100);
        ItemTables.sortItems();
        alertLabel = ResourceTable.labels[80];
        alertTimer = 0;
    }

    /**
     * Splits a code into a group (hundreds) and an item (remainder). Group 3 gives an item alert,
     * group 0 a unit alert of type -9, and any other group an item alert with the group forced to
     * 3. Example: 305 is group 3, item 5; 150 becomes group 3, item 50.
     */
    public static void showAlertByCode(int code, int amount) {
        if (code / 100 == 3) {
            showItemAlert((byte) (code / 100), (byte) (code % 100), amount);
            return;
        }
        if (code / 100 == 0) {
            showUnitAlert((byte) (code / 100), (byte) (code % 100), amount, (byte) -9);
            return;
        }
        showItemAlert((byte) 3, (byte) (code % 100), amount);
    }

    /**
     * The heading is the member's name glyphs followed by label 84. A -1 in column 13 of the
     * slot's skill stats becomes 0.
     */
    public static void showTeamAlert(int unitId, byte slot) {
        alertOpen = true;
        alertType = -3;
        alertItem = slot;
        int nameLength = ResourceTable.labels[ItemTables.memberNameIds[unitId]].length;
        int suffixLength = ResourceTable.labels[84].length;
        alertLabel = new short[nameLength + suffixLength];
        System.arraycopy(ResourceTable.labels[ItemTables.memberNameIds[unitId]], 0, alertLabel, 0, nameLength);
        System.arraycopy(ResourceTable.labels[84], 0, alertLabel, nameLength, suffixLength);
        alertTimer = 0;
        if (ItemTables.skillStats[slot][13] == -1) {
            ItemTables.skillStats[slot][13] = 0;
        }
    }

    /**
     * Adds the member at level, then shows its name followed by label 103, and the level.
     */
    public static void showSummonAlert(int unitId, int level) {
        alertOpen = true;
        alertType = -2;
        alertValue = level;
        ItemTables.addMember(unitId, level);
        int nameLength = ResourceTable.labels[ItemTables.memberNameIds[unitId]].length;
        int suffixLength = ResourceTable.labels[103].length;
        alertLabel = new short[nameLength + suffixLength];
        System.arraycopy(ResourceTable.labels[ItemTables.memberNameIds[unitId]], 0, alertLabel, 0, nameLength);
        System.arraycopy(ResourceTable.labels[103], 0, alertLabel, nameLength, suffixLength);
        alertTimer = 0;
    }

    public static void showLevelUpAlert(int unitId, int level) {
        alertOpen = true;
        alertType = -6;
        alertValue = level;
        alertLabel = ResourceTable.labels[ItemTables.memberNameIds[unitId]];
        alertTimer = 0;
    }

    /**
     * Opens by growing 4 pixels per frame around y 180 until alertTimer reaches alertHeight (7
     * frames for 26). It then draws the heading and a body chosen by alertType.
     */
    private static void drawAlert(Graphics g) {
        if (alertTimer < alertHeight) {
            alertTimer += 4;
            HudPainter.drawStyledBox(g, 3, 180 - alertTimer, 634, alertTimer << 1, 0);
            return;
        }
        HudPainter.drawStyledBox(g, 3, 160 - (alertHeight + 5), 634, (alertHeight << 1) + 20, 0);
        if (alertLabel != null) {
            HudPainter.drawShortGlyphs(g, alertLabel, 320, 155, 12758616, -1, Graphics.BOTTOM | Graphics.HCENTER);
        }
        switch (alertType) {
            case -13:
                HudPainter.drawShortGlyphs(g, ItemTables.specialNames[alertItem], 280, 190, 9350625, -1, Graphics.TOP | Graphics.LEFT);
                break;
            case -12:
                HudPainter.drawShortGlyphs(g, ItemTables.specialNames[alertItem], 280, 170, 9350625, -1, Graphics.TOP | Graphics.LEFT);
                HudPainter.drawTextWithFlags(g, "x" + alertValue, 370, 170, Graphics.TOP | Graphics.RIGHT, 9350625);
                return;
            case -11:
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[49], 320, 160, 9350625, -1, Graphics.TOP | Graphics.HCENTER);
                HudPainter.drawShortGlyphs(g, ItemTables.itemDescs[alertGroup][alertItem], 312,
                        175 + (alertHeight >> 1), 9350625, -1, Graphics.VCENTER | Graphics.HCENTER);
                HudPainter.drawTextWithFlags(g, "x" + alertValue,
                        335 + (ItemTables.itemDescs[alertGroup][alertItem].length * 12 >> 1), 176 + (alertHeight >> 1), Graphics.VCENTER | Graphics.LEFT,
                        9350625);
                return;
            case -10:
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[50], 320, 160, 9350625, -1, Graphics.TOP | Graphics.HCENTER);
                HudPainter.drawShortGlyphs(g, ItemTables.itemDescs[alertGroup][alertItem], 280, 180, 9350625, -1, Graphics.TOP | Graphics.LEFT);
                HudPainter.drawTextWithFlags(g, "x" + alertValue, 370, 180, Graphics.TOP | Graphics.RIGHT, 9350625);
                return;
            case -9:
                // Type -9 shows the item entry named by column 2 of its table row, and the label
                // picked by column 3.
                HudPainter.drawShortGlyphs(g,
                        ItemTables.itemDescs[alertGroup][ItemTables.itemTable[alertGroup][alertItem][2]], 270, 161,
                        9350625, -1, Graphics.TOP | Graphics.LEFT);
                HudPainter.drawTextWithFlags(g, "x" + alertValue,
                        292 + (ResourceTable.labels[49 + ItemTables.itemTable[alertGroup][alertItem][2]].length * 12
                                >> 1) + 40, 162, Graphics.TOP | Graphics.LEFT, 9350625);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[8], 280, 182, 9350625, -1, Graphics.TOP | Graphics.LEFT);
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[36 + ItemTables.itemTable[alertGroup][alertItem][3]],
                        360, 182, 9350625, -1, Graphics.TOP | Graphics.RIGHT);
                return;
            case -8:
            case -5:
            case -2:
                HudPainter.drawTextWithFlags(g, "" + alertValue, 320, 169, Graphics.TOP | Graphics.HCENTER, 9350625);
                return;
            case -6:
                HudPainter.drawTextWithFlags(g, "\u7b49\u7ea7\u63d0\u5347\u81f3" + alertValue + "\u7ea7", 320, 169, Graphics.TOP | Graphics.HCENTER,
                        65280);
                return;
            case -4:
                HudPainter.drawShortGlyphs(g, ResourceTable.labels[51], 320, 161, 9350625, -1, Graphics.TOP | Graphics.HCENTER);
                HudPainter.drawShortGlyphs(g, ItemTables.itemDescs[alertGroup][alertItem], 312,
                        175 + (alertHeight >> 1), 9350625, -1, Graphics.VCENTER | Graphics.HCENTER);
                HudPainter.drawTextWithFlags(g, "x" + alertValue,
                        338 + (ItemTables.itemDescs[alertGroup][alertItem].length * 12 >> 1), 177 + (alertHeight >> 1), Graphics.VCENTER | Graphics.LEFT,
                        9350625);
                return;
            // Team alerts show only the heading.
            case -3:
                return;
            case -1:
                HudPainter.drawShortGlyphs(g, ItemTables.taskNames[alertTask], 320, 169, 9350625, -1, Graphics.TOP | Graphics.HCENTER);
                return;
            default:
                break;
        }
    }

    /**
     * Ignored until the alert has fully opened. Resumes a paused script when pendingBonus is set.
     */
    private static void closeAlert() {
        if (alertTimer < alertHeight) {
            return;
        }
        if (pendingBonus) {
            Bonus.resumeScript();
            pendingBonus = false;
        }
        alertOpen = false;
        alertLabel = null;
    }

    public static void drawAlertOverlay(Graphics g) {
        if (alertOpen) {
            drawAlert(g);
        }
    }

    /**
     * Has a side effect: a fully opened alert is closed here and reported as finished.
     */
    public static boolean isAlertFinished() {
        if (!alertOpen) {
            return true;
        }
        if (alertTimer < alertHeight) {
            return false;
        }
        alertOpen = false;
        alertLabel = null;
        return true;
    }

    /**
     * Records what the leader touched. NPC contact (8) during a running mini-game while not flying
     * counts as a failure: after 3 the leader is sent back, actors are shown or hidden by their
     * reset flags and the mini-game ends; before that a message shows the chances left and the
     * leader returns to the start. Chests (32) store their id, and events (64) run at once.
     */
    public static void handleTargetAction(int targetIdx, int actionCode) {
        actionType = actionCode;
        if (actionType == 8 && Bonus.miniGameState == 1 && !flying) {
            if (Bonus.miniGameTries >= 3) {
                ResourceTable.actors[0].placeAt(Bonus.returnX, Bonus.returnY, Bonus.returnDirection);
                Camera.moveTo(Bonus.returnX - 320, Bonus.returnY - 180);
                for (int i = 0; i < ResourceTable.actors.length; i++) {
                    if (ResourceTable.actors[i].hideOnReset) {
                        ResourceTable.actors[i].setVisible(false);
                    } else if (ResourceTable.actors[i].showOnReset) {
                        ResourceTable.actors[i].setVisible(true);
                    }
                }
                Bonus.miniGameState = -1;
                Bonus.miniGameTries = -1;
                HudPainter.showMessage("\u4efb\u52a1\u5931\u8d25", 16711680);
            } else {
                // Example: miniGameTries 1 shows 2 chances and then becomes 2.
                HudPainter.showMessage("\u6311\u6218\u5931\u8d25\uff0c\u8fd8\u6709" + (3 - Bonus.miniGameTries)
                        + "\u6b21\u673a\u4f1a!", 16711680);
                Bonus.miniGameTries++;
                ResourceTable.actors[0].placeAt(Bonus.returnX, Bonus.returnY, Bonus.returnDirection);
                Camera.moveTo(Bonus.returnX - 320, Bonus.returnY - 180);
            }
            actionTarget = targetIdx;
            actionValue = ResourceTable.actors[targetIdx].getNpcId();
            return;
        }
        if (actionType == 8) {
            actionTarget = targetIdx;
            actionValue = ResourceTable.actors[targetIdx].getNpcId();
            // Outside a mini-game, NPC contact triggers the actor with mode 6.
            Bonus.triggerActor(ResourceTable.actors[targetIdx], (byte) 6, false);
            return;
        }
        if (actionType == 32) {
            actionTarget = targetIdx;
            actionValue = ResourceTable.actors[targetIdx].getChestId();
            return;
        }
        if (actionType == 64) {
            Bonus.runEvent(ResourceTable.actors[targetIdx].eventId);
            actionType = -1;
            return;
        }
    }

    /**
     * Shows the name of the touched NPC, or a chest kind chosen by id (600 and up, 300 and up,
     * lower). It ends the interaction once checkContact reports -1, which also sets actionType
     * back to -1.
     */
    private static void drawAction(Graphics g) {
        if (actionType != -1) {
            if (actionType == 8) {
                if (actionValue >= 0) {
                    HudPainter.drawStyledBox(g, 120, 0, 150, alertHeight, 0);
                    HudPainter.drawTextWithFlags(g, Bonus.npcNames[actionValue], 195, alertHeight >> 1, Graphics.VCENTER | Graphics.HCENTER, 12758616);
                }
            } else if (actionType == 32) {
                HudPainter.drawStyledBox(g, 120, 0, 150, alertHeight, 0);
                if (ResourceTable.actors[actionTarget].getChestId() >= 600) {
                    HudPainter.drawTextWithFlags(g, "\u4e0a\u53e4\u5b9d\u7bb1", 195, alertHeight >> 1, Graphics.VCENTER | Graphics.HCENTER, 12758616);
                } else if (ResourceTable.actors[actionTarget].getChestId() >= 300) {
                    HudPainter.drawTextWithFlags(g, "\u5b9d\u7bb1", 195, alertHeight >> 1, Graphics.VCENTER | Graphics.HCENTER, 12758616);
                } else {
                    HudPainter.drawTextWithFlags(g, "\u7075\u8349\u79cd\u5b50", 195, alertHeight >> 1, Graphics.VCENTER | Graphics.HCENTER, 12758616);
                }
            }
            int contact;
            if ((contact = Combat.checkContact(ResourceTable.actors[ItemTables.partyIds[0]],
                    ResourceTable.actors[actionTarget])) == -1) {
                Bonus.endInteraction();
                actionValue = -1;
                actionTarget = -100;
                actionType = contact;
            }
        }
    }

    /**
     * Shows the chapter name for the first 40 frames after a fade resets fadeTimer to 0; it counts
     * drawn frames.
     */
    private static void drawHeader(Graphics g) {
        if (fadeTimer < 40) {
            HudPainter.drawStyledBox(g, 235, 30 - (alertHeight >> 1), 170, alertHeight, 0);
            HudPainter.resetClip(g);
            HudPainter.drawTextWithFlags(g, Bonus.chapterNames[chapterIndex], 320, 30, Graphics.VCENTER | Graphics.HCENTER, 9350625);
            fadeTimer++;
        }
    }

    /**
     * Map input. The shop and the page menu come first. Then the Bonus updaters run in order, and
     * the first busy one stops the rest; while any is busy the player has no control and
     * actionCooldown is set to 3, so input resumes four frames after they finish. Otherwise modal
     * boxes and the item menu take input, then flying or walking movement and the action keys.
     */
    private void updateInputs() {
        if (ItemTables.shopOpen) {
            ItemTables.updateShop();
            return;
        }
        if (pageMenuOpen) {
            // The page menu on the map does not wrap at its ends, unlike the one on screen -2.
            // Back resumes the script and frees the panel images.
            if (consumeKey(16388)) {
                if (pageIconCursor > 0) {
                    pageIconCursor--;
                    return;
                }
            } else if (consumeKey(33024)) {
                if (pageIconCursor < pageIconIds.length - 1) {
                    pageIconCursor++;
                    return;
                }
            } else {
                if (consumeKey(196640)) {
                    switch (pageIconIds[pageIconCursor]) {
                        case 26:
                            pageMenuOpen = false;
                            break;
                        case 100:
                        case 101:
                            showPriceLabel = true;
                            GameState.enterMenu(5);
                            BattleCanvas.lastCommand = 15;
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (consumeKey(262144)) {
                    Bonus.resumeScript();
                    pageMenuOpen = false;
                    releaseUiImages();
                }
            }
            return;
        }
        ResourceTable.randomSeed = Rng.next(ResourceTable.randomSeed);
        if (!Bonus.updateMoves() && !Bonus.updateDialogs() && !Bonus.updateEvents() && !Bonus.updateAnimations()
                && !Bonus.updateCameraPan() && !Bonus.updateDelays() && !Bonus.updateFlashes()
                && !Bonus.updateShakes()) {
            if (actionCooldown > -1) {
                actionCooldown--;
                return;
            }
            if (alertOpen) {
                if (TouchUi.consumeValidTouch() || consumeKey(196640)) {
                    closeAlert();
                }
                return;
            }
            if (popupOpen) {
                if (TouchUi.consumeValidTouch() || consumeKey(196640)) {
                    closePopup();
                }
                return;
            }
            if (listOpen) {
                updateListBox();
                return;
            }
            if (ItemTables.menuVisible) {
                ItemTables.updateMenu();
                return;
            }
            // Flying moves 16 pixels per frame with flight animations 8 to 11. The first frame in
            // a new direction only turns and starts the animation.
            if (flying) {
                Combat.checkEvents(ResourceTable.actors[ItemTables.partyIds[0]]);
                Bonus.updateFollowers();
                if (isKeyHeld(4112)) {
                    ResourceTable.actors[ItemTables.partyIds[0]].direction = 2;
                    if (ResourceTable.actors[ItemTables.partyIds[0]].isPlaying((byte) 10)) {
                        if (!Combat.isBlocked(ResourceTable.actors[ItemTables.partyIds[0]], 16)) {
                            ResourceTable.actors[ItemTables.partyIds[0]].moveX(-16);
                        }
                        Camera.follow(ResourceTable.actors[ItemTables.partyIds[0]]);
                        return;
                    }
                    ResourceTable.actors[ItemTables.partyIds[0]].direction = 2;
                    ResourceTable.actors[ItemTables.partyIds[0]].setAnimation((byte) 10);
                    return;
                }
                if (isKeyHeld(8256)) {
                    ResourceTable.actors[ItemTables.partyIds[0]].direction = 3;
                    if (ResourceTable.actors[ItemTables.partyIds[0]].isPlaying((byte) 11)) {
                        if (!Combat.isBlocked(ResourceTable.actors[ItemTables.partyIds[0]], 16)) {
                            ResourceTable.actors[ItemTables.partyIds[0]].moveX(16);
                        }
                        Camera.follow(ResourceTable.actors[ItemTables.partyIds[0]]);
                        return;
                    }
                    ResourceTable.actors[ItemTables.partyIds[0]].direction = 3;
                    ResourceTable.actors[ItemTables.partyIds[0]].setAnimation((byte) 11);
                    return;
                }
                if (isKeyHeld(16388)) {
                    ResourceTable.actors[ItemTables.partyIds[0]].direction = 0;
                    if (ResourceTable.actors[ItemTables.partyIds[0]].isPlaying((byte) 8)) {
                        if (!Combat.isBlocked(ResourceTable.actors[ItemTables.partyIds[0]], 16)) {
                            ResourceTable.actors[ItemTables.partyIds[0]].moveY(-16);
                        }
                        Camera.follow(ResourceTable.actors[ItemTables.partyIds[0]]);
                        return;
                    }
                    ResourceTable.actors[ItemTables.partyIds[0]].direction = 0;
                    ResourceTable.actors[ItemTables.partyIds[0]].setAnimation((byte) 8);
                    return;
                }
                if (isKeyHeld(33024)) {
                    ResourceTable.actors[ItemTables.partyIds[0]].direction = 1;
                    if (ResourceTable.actors[ItemTables.partyIds[0]].isPlaying((byte) 9)) {
                        if (!Combat.isBlocked(ResourceTable.actors[ItemTables.partyIds[0]], 16)) {
                            ResourceTable.actors[ItemTables.partyIds[0]].moveY(16);
                        }
                        Camera.follow(ResourceTable.actors[ItemTables.partyIds[0]]);
                        return;
                    }
                    ResourceTable.actors[ItemTables.partyIds[0]].direction = 1;
                    ResourceTable.actors[ItemTables.partyIds[0]].setAnimation((byte) 9);
                    return;
                }
                // Fire near an NPC starts a talk and near a chest opens it. 512 lands unless Bonus
                // blocks it.
                if (consumeKey(65568)) {
                    if (actionType == 8) {
                        closePopup();
                        return;
                    }
                    if (actionType == 32) {
                        applyAction();
                        return;
                    }
                } else if (consumeKey(512)) {
                    if (!Bonus.flightBlocked) {
                        ItemTables.land();
                        return;
                    }
                } else {
                    // Bit 1, the star key, shows the hint for the current task.
                    if (consumeKey(1)) {
                        showHintMessage(currentTaskIndex());
                        return;
                    }
                    if (consumeKey(128)) {
                        if (ItemTables.bodyLevel <= 30) {
                            ItemTables.showChoice(new String[]{"\u7075\u6c14\u7ec3\u4f53", "\u7a0d\u540e\u518d\u8bf4"});
                            return;
                        }
                        HudPainter.showMessage("\u5df2\u5347\u81f3\u6ee1\u7ea7", 16711680);
                        return;
                    }
                    // Saving is refused while a mini-game runs.
                    if (consumeKey(8)) {
                        if (Bonus.miniGameState == 0) {
                            saveCurrentSlot();
                            HudPainter.showMessage("\u5b58\u6863\u6210\u529f", 9350625);
                            return;
                        }
                        HudPainter.showMessage("\u5c0f\u6e38\u620f\u4e2d\u4e0d\u80fd\u5b58\u6863", 16711680);
                        return;
                    }
                    if (consumeKey(2)) {
                        return;
                    }
                    // Left soft opens GameState's menu on tab 0; right soft opens the shop when
                    // smsAllowed.
                    if (consumeKey(131072)) {
                        GameState.menuTab = 0;
                        GameState.enterMenu(0);
                        return;
                    }
                    if (consumeKey(262144) && smsAllowed) {
                        enterScreen(1, true);
                        return;
                    }
                }
            } else {
                // Walking: an event found by checkEvents takes this frame.
                if (Combat.checkEvents(ResourceTable.actors[ItemTables.partyIds[0]])) {
                    return;
                }
                Bonus.updateFollowers();
                // With no key held, each party member switches to the idle animation (0 to 3) for
                // its facing.
                if (heldKeys == 0) {
                    for (int i = 0; i < ItemTables.partyCount + 1; i++) {
                        if (ResourceTable.actors[ItemTables.partyIds[i]].isFacing((byte) 2)) {
                            if (ResourceTable.actors[ItemTables.partyIds[i]].animation != 2) {
                                ResourceTable.actors[ItemTables.partyIds[i]].setAnimation((byte) 2);
                            }
                        } else if (ResourceTable.actors[ItemTables.partyIds[i]].isFacing((byte) 3)) {
                            if (ResourceTable.actors[ItemTables.partyIds[i]].animation != 3) {
                                ResourceTable.actors[ItemTables.partyIds[i]].setAnimation((byte) 3);
                            }
                        } else if (ResourceTable.actors[ItemTables.partyIds[i]].isFacing((byte) 0)) {
                            if (ResourceTable.actors[ItemTables.partyIds[i]].animation != 0) {
                                ResourceTable.actors[ItemTables.partyIds[i]].setAnimation((byte) 0);
                            }
                        } else if (ResourceTable.actors[ItemTables.partyIds[i]].isFacing((byte) 1)
                                && ResourceTable.actors[ItemTables.partyIds[i]].animation != 1) {
                            ResourceTable.actors[ItemTables.partyIds[i]].setAnimation((byte) 1);
                        }
                    }
                }
                // Walking steps are 7 pixels, or 25 with fastWalk, and call ItemTables.playStep.
                // The first frame in a new direction only starts walk animations 4 to 7 and turns.
                if (isKeyHeld(4112)) {
                    if (ResourceTable.actors[ItemTables.partyIds[0]].isFacing((byte) 2)
                            && ResourceTable.actors[ItemTables.partyIds[0]].animation == 6) {
                        ItemTables.playStep();
                        if (!Combat.isBlocked(ResourceTable.actors[ItemTables.partyIds[0]], 7)) {
                            if (fastWalk) {
                                ResourceTable.actors[ItemTables.partyIds[0]].moveX(-25);
                            } else {
                                ResourceTable.actors[ItemTables.partyIds[0]].moveX(-7);
                            }
                        }
                        Camera.follow(ResourceTable.actors[ItemTables.partyIds[0]]);
                        return;
                    }
                    ResourceTable.actors[ItemTables.partyIds[0]].setAnimation((byte) 6);
                    ResourceTable.actors[ItemTables.partyIds[0]].direction = 2;
                    return;
                }
                if (isKeyHeld(8256)) {
                    if (ResourceTable.actors[ItemTables.partyIds[0]].isFacing((byte) 3)
                            && ResourceTable.actors[ItemTables.partyIds[0]].animation == 7) {
                        ItemTables.playStep();
                        if (!Combat.isBlocked(ResourceTable.actors[ItemTables.partyIds[0]], 7)) {
                            if (fastWalk) {
                                ResourceTable.actors[ItemTables.partyIds[0]].moveX(25);
                            } else {
                                ResourceTable.actors[ItemTables.partyIds[0]].moveX(7);
                            }
                        }
                        Camera.follow(ResourceTable.actors[ItemTables.partyIds[0]]);
                        return;
                    }
                    ResourceTable.actors[ItemTables.partyIds[0]].setAnimation((byte) 7);
                    ResourceTable.actors[ItemTables.partyIds[0]].direction = 3;
                    return;
                }
                if (isKeyHeld(16388)) {
                    if (ResourceTable.actors[ItemTables.partyIds[0]].isFacing((byte) 0)
                            && ResourceTable.actors[ItemTables.partyIds[0]].animation == 4) {
                        ItemTables.playStep();
                        if (!Combat.isBlocked(ResourceTable.actors[ItemTables.partyIds[0]], 7)) {
                            if (fastWalk) {
                                ResourceTable.actors[ItemTables.partyIds[0]].moveY(-25);
                            } else {
                                ResourceTable.actors[ItemTables.partyIds[0]].moveY(-7);
                            }
                        }
                        Camera.follow(ResourceTable.actors[ItemTables.partyIds[0]]);
                        return;
                    }
                    ResourceTable.actors[ItemTables.partyIds[0]].setAnimation((byte) 4);
                    ResourceTable.actors[ItemTables.partyIds[0]].direction = 0;
                    return;
                }
                if (isKeyHeld(33024)) {
                    if (ResourceTable.actors[ItemTables.partyIds[0]].isFacing((byte) 1)
                            && ResourceTable.actors[ItemTables.partyIds[0]].animation == 5) {
                        ItemTables.playStep();
                        if (!Combat.isBlocked(ResourceTable.actors[ItemTables.partyIds[0]], 7)) {
                            if (fastWalk) {
                                ResourceTable.actors[ItemTables.partyIds[0]].moveY(25);
                            } else {
                                ResourceTable.actors[ItemTables.partyIds[0]].moveY(7);
                            }
                        }
                        Camera.follow(ResourceTable.actors[ItemTables.partyIds[0]]);
                        return;
                    }
                    ResourceTable.actors[ItemTables.partyIds[0]].setAnimation((byte) 5);
                    ResourceTable.actors[ItemTables.partyIds[0]].direction = 1;
                    return;
                }
                if (consumeKey(1)) {
                    ItemTables.stopActor(ResourceTable.actors[ItemTables.partyIds[0]]);
                    showHintMessage(currentTaskIndex());
                    return;
                }
                // When smsAllowed, take-off needs option 1 owned or autoAttackOn; without
                // smsAllowed only autoAttackOn allows it.
                if (consumeKey(512)) {
                    if (smsAllowed) {
                        if (!isOptionLocked(1) && !autoAttackOn) {
                            HudPainter.showPopup("\u8bf7\u5148\u6309 \u53f3\u8f6f\u952e", 16711680,
                                    "\u5f00\u542f[" + itemNames[1] + "]", 65280);
                            return;
                        }
                        ItemTables.takeOff();
                        return;
                    }
                    if (autoAttackOn) {
                        ItemTables.takeOff();
                        return;
                    }
                } else if (consumeKey(65568)) {
                    if (actionType == 8) {
                        ItemTables.stopActor(ResourceTable.actors[ItemTables.partyIds[0]]);
                        closePopup();
                        return;
                    }
                    if (actionType == 32) {
                        applyAction();
                        return;
                    }
                } else {
                    if (consumeKey(128)) {
                        if (ItemTables.bodyLevel <= 30) {
                            ItemTables.showChoice(new String[]{"\u7075\u6c14\u7ec3\u4f53", "\u7a0d\u540e\u518d\u8bf4"});
                            return;
                        }
                        HudPainter.showMessage("\u5df2\u5347\u81f3\u6ee1\u7ea7", 16711680);
                        return;
                    }
                    if (consumeKey(8)) {
                        if (Bonus.miniGameState == 0) {
                            saveCurrentSlot();
                            HudPainter.showMessage("\u5b58\u6863\u6210\u529f", 9350625);
                            return;
                        }
                        HudPainter.showMessage("\u5c0f\u6e38\u620f\u4e2d\u4e0d\u80fd\u5b58\u6863", 16711680);
                        return;
                    }
                    if (consumeKey(2)) {
                        return;
                    }
                    if (consumeKey(131072)) {
                        GameState.menuTab = 0;
                        GameState.enterMenu(0);
                        return;
                    }
                    if (consumeKey(262144) && smsAllowed) {
                        ItemTables.stopActor(ResourceTable.actors[ItemTables.partyIds[0]]);
                        enterScreen(1, true);
                    }
                }
            }
            return;
        }
        // Reached when a Bonus updater was busy this frame.
        actionCooldown = 3;
    }

    /**
     * Opens a task hint popup with code -6. The current action is saved and
     * actionValue/actionTarget are set to -6 so that closePopup can restore them. pendingBonus is
     * cleared so closing does not resume a script.
     */
    public static void showHintMessage(int hintIdx) {
        // currentTaskIndex gives -2 when no task is open: there is no hint to show.
        if (hintIdx < 0) {
            return;
        }
        savedActionValue = actionValue;
        savedActionTarget = actionTarget;
        actionValue = -6;
        actionTarget = -6;
        openPopup("\u63d0\u793a:" + Bonus.hints[hintIdx], (byte) actionValue, (byte) 0);
        pendingBonus = false;
    }

    /**
     * Opens the touched chest once. If its id is not yet in unlockFlags, the reward for its
     * rewardType is granted, the id is marked, the actor is hidden and the action ends.
     */
    private void applyAction() {
        if (!isUnlocked(ResourceTable.actors[actionTarget].getChestId())) {
            switch (ResourceTable.actors[actionTarget].rewardType) {
                case 0:
                    showUnitAlert(ResourceTable.actors[actionTarget].rewardType,
                            ResourceTable.actors[actionTarget].rewardItem, ResourceTable.actors[actionTarget].rewardCount,
                            (byte) -9);
                    break;
                case 1:
                    showUnitAlert((byte) 1, ResourceTable.actors[actionTarget].rewardItem,
                            ResourceTable.actors[actionTarget].rewardCount, (byte) -10);
                    break;
                case 2:
                    showUnitAlert(ResourceTable.actors[actionTarget].rewardType,
                            ResourceTable.actors[actionTarget].rewardItem, ResourceTable.actors[actionTarget].rewardCount,
                            (byte) -11);
                    break;
                case 3:
                    showUnitAlert(ResourceTable.actors[actionTarget].rewardType,
                            ResourceTable.actors[actionTarget].rewardItem, ResourceTable.actors[actionTarget].rewardCount,
                            (byte) -4);
                    break;
                case 4:
                    // Spirit and gold rewards are stored in hundreds. Example: rewardCount 5 gives
                    // 500.
                    showSpiritAlert(ResourceTable.actors[actionTarget].rewardCount * 100);
                    break;
                case 5:
                    showGoldAlert(ResourceTable.actors[actionTarget].rewardCount * 100);
                    break;
                case 6:
                    showSkillAlert(ResourceTable.actors[actionTarget].rewardType,
                            ResourceTable.actors[actionTarget].rewardSkill, ResourceTable.actors[actionTarget].rewardItem,
                            ResourceTable.actors[actionTarget].rewardCount, (byte) -12);
                    break;
                default:
                    break;
            }
            setUnlocked(ResourceTable.actors[actionTarget].getChestId());
            ResourceTable.actors[actionTarget].setVisible(false);
            actionType = -1;
        }
    }

    /**
     * Copies text and sets up the popup title and width. For codes above -5, while continueFlag is
     * clear, the first visible actor with that NPC id is triggered (mode 6 by default). Code -7
     * uses the single-line waiting style.
     */
    public static void openPopup(String text, byte code, byte actionMode) {
        popupChars = new char[text.length()];
        System.arraycopy(text.toCharArray(), 0, popupChars, 0, popupChars.length);
        popupTitle = popupTitleFor(code);
        if (popupTitle != null) {
            // Width is the title's chars times char width plus 10. It keeps the last popup's value
            // when the title is null.
            popupWidth = popupTitle.length() * GameText.charWidth + 10;
        }
        popupOpen = true;
        popupCode = code;
        popupDelay = 0;
        if (popupCode > -5 && !continueFlag) {
            for (int i = 0; i < ResourceTable.actorCount; i++) {
                if (ResourceTable.actors[i].isVisible() && ResourceTable.actors[i].getNpcId() == code) {
                    Bonus.triggerActor(ResourceTable.actors[i], actionMode == 0 ? 6 : actionMode, false);
                    return;
                }
            }
            return;
        }
        if (popupCode == -7) {
            popupWaiting = true;
        }
    }

    /**
     * Title for a popup code. Codes -7 and below have none, -6 and -5 have fixed titles, -3 and -2
     * use speaker names at index -(code + 2) (1 and 0), and codes 0 and above use the NPC's name.
     * Some codes load a portrait, but only if none is loaded yet.
     */
    private static String popupTitleFor(byte code) {
        if (code <= -7) {
            return "";
        }
        switch (code) {
            case -6:
                return "\u4efb\u52a1\u63d0\u793a";
            case -5:
                return "\u63d0\u793a";
            case -3:
                if (GameState.portraitImage == null) {
                    GameState.portraitImage = ResourceTable.loadImage("/h/h2");
                }
                return ItemTables.speakerNames[-(code + 2)];
            case -2:
                if (GameState.portraitImage == null) {
                    GameState.portraitImage = ResourceTable.loadImage("/h/h1");
                }
                return ItemTables.speakerNames[-(code + 2)];
            case 1:
            case 4:
            case 5:
            case 60:
                if (GameState.portraitImage == null) {
                    GameState.portraitImage = ResourceTable.loadImage("/h/" + code);
                }
                return Bonus.npcNames[code];
            case 20:
                if (GameState.portraitImage == null) {
                    GameState.portraitImage = ResourceTable.loadImage("/h/h1");
                }
                return Bonus.npcNames[code];
            case 24:
                if (GameState.portraitImage == null) {
                    GameState.portraitImage = ResourceTable.loadImage("/h/1");
                }
                return Bonus.npcNames[code];
            case 62:
                if (GameState.portraitImage == null) {
                    GameState.portraitImage = ResourceTable.loadImage("/h/5");
                }
                return Bonus.npcNames[code];
            default:
                return Bonus.npcNames[code];
        }
    }

    /**
     * Waits two frames after opening. In waiting style it draws one line of text in a band across
     * the middle. Otherwise it draws a title box (at the right with the portrait at the left when
     * one is loaded, else at the left), the mirrored dialog background, and two lines of text from
     * textStart; popupTextEnd records where drawing stopped.
     */
    private void drawPopup(Graphics g) {
        if (popupOpen) {
            if (popupWaiting) {
                if (popupDelay < 2) {
                    popupDelay++;
                    return;
                }
                HudPainter.drawStyledBox(g, 0, 180 - (alertHeight >> 1) - 4, 640, alertHeight + 8, 0);
                popupTextEnd = drawTextLines(g, 320, 180 - GameText.halfFontHeight, popupChars, textStart, 1, 604, 9350625,
                        Graphics.TOP | Graphics.HCENTER);
                return;
            }
            if (popupDelay < 2) {
                popupDelay++;
                return;
            }
            int color = 9350625;
            if (popupCode == -5) {
                color = 16776960;
            } else if (popupCode == -6) {
                color = 9350625;
            }
            if (popupWidth > 10 && popupTitle != null) {
                if (GameState.portraitImage != null) {
                    HudPainter.drawStyledBox(g, 640 - popupWidth - 10, 288 - alertHeight + 1, popupWidth + 10,
                            alertHeight, 0);
                    HudPainter.drawTextWithFlags(g, popupTitle, 640 - (popupWidth >> 1) - 5, 288 - (alertHeight >> 1) + 1,
                            Graphics.VCENTER | Graphics.HCENTER, color);
                    HudPainter.drawImageMode(g, GameState.portraitImage, 0, 0, 288, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    HudPainter.drawStyledBox(g, 0, 288 - alertHeight + 1, popupWidth + 10, alertHeight, 0);
                    HudPainter.drawTextWithFlags(g, popupTitle, (popupWidth >> 1) + 5, 288 - (alertHeight >> 1) + 1, Graphics.VCENTER | Graphics.HCENTER,
                            color);
                }
            }
            HudPainter.resetClip(g);
            HudPainter.drawImageMode(g, HudPainter.dialogBackground, DirectGraphics.FLIP_VERTICAL, 0, 324, Graphics.TOP | Graphics.LEFT);
            HudPainter.drawImageMode(g, HudPainter.dialogBackground, 0, 0, 288, Graphics.TOP | Graphics.LEFT);
            popupTextEnd = drawWrappedText(g, 10, 324, popupChars, textStart, 2, 620, color, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * With no popup open it starts a talk instead. Presses in the first two frames are ignored. If
     * text remains it pages on from popupTextEnd; otherwise it closes, restores an action saved by
     * showHintMessage and, when pendingBonus is set, drops the portrait and resumes the script.
     */
    private static void closePopup() {
        if (!popupOpen) {
            Bonus.startTalk();
            return;
        }
        if (popupDelay < 2) {
            return;
        }
        if (popupTextEnd < popupChars.length) {
            textStart = popupTextEnd;
            return;
        }
        popupChars = null;
        popupTextEnd = 0;
        textStart = 0;
        popupOpen = false;
        popupWaiting = false;
        Bonus.endInteraction();
        if (actionTarget == -6) {
            actionValue = savedActionValue;
            actionTarget = savedActionTarget;
        }
        if (pendingBonus) {
            GameState.portraitImage = null;
            pendingBonus = false;
            Bonus.resumeScript();
        }
    }

    // '#' followed by a digit switches colour, '$' restores the default colour, '^' forces a line break.
    private static int drawWrappedText(Graphics g, int x, int y, char[] text, int pos, int maxLines, int maxWidth,
            int color, int anchor) {
        // Draws text from pos, up to maxLines lines, and returns the index of the first char not
        // drawn so callers can page through. Drawing starts in color; markup colours persist in
        // markupColor.
        g.setColor(color);
        g.setFont(GameText.font);
        int length = text.length;
        int line = 0;
        nextLine:
        while (true) {
            if (line >= maxLines) {
                return pos;
            }
            int width = 0;
            while (pos <= length - 1) {
                if (text[pos] == '#') {
                    // The char after '#' must be a digit. Digits 1 to 7 pick a colour, and other
                    // digits keep the current markupColor.
                    switch (Integer.parseInt(String.valueOf(text[pos + 1]))) {
                        case 1:
                            markupColor = 16777215;
                            break;
                        case 2:
                            markupColor = 16711680;
                            break;
                        case 3:
                            markupColor = 65280;
                            break;
                        case 4:
                            markupColor = 255;
                            break;
                        case 5:
                            markupColor = 16776960;
                            break;
                        case 6:
                            markupColor = 16711935;
                            break;
                        case 7:
                            markupColor = 65535;
                            break;
                        default:
                            break;
                    }
                    g.setColor(markupColor);
                    pos += 2;
                    continue;
                }
                if (text[pos] == '$') {
                    g.setColor(12758616);
                    pos++;
                    markupColor = 12758616;
                    continue;
                }
                // A caret ends the line; if it is the last char, drawing is done.
                if (text[pos] == '^') {
                    pos++;
                    if (pos > length - 1) {
                        return pos;
                    }
                } else {
                    g.drawChar(text[pos], x + width, y + line * GameText.lineHeight, anchor);
                    width += GameText.font.charWidth(text[pos]);
                    pos++;
                    if (pos > length - 1) {
                        return pos;
                    }
                    // Wraps when the next char would reach maxWidth. Example: width 600, maxWidth
                    // 620 and a next char of 20 pixels move to the next line.
                    if (width < maxWidth - GameText.font.charWidth(text[pos])) {
                        continue;
                    }
                }
                line++;
                continue nextLine;
            }
            return pos;
        }
    }

    /**
     * Plain wrap without markup. It grows a run of chars until the run's measured width reaches
     * maxWidth, draws the run less its last char, and starts a new line there. The final run is
     * drawn whole, and the index after it is returned.
     */
    private static int drawTextLines(Graphics g, int x, int y, char[] text, int pos, int maxLines, int maxWidth,
            int color, int anchor) {
        g.setColor(color);
        g.setFont(GameText.font);
        int length = text.length;
        int line = 0;
        nextLine:
        while (true) {
            if (line >= maxLines) {
                return pos;
            }
            int count = 1;
            while (pos < length) {
                if (GameText.font.charsWidth(text, pos, count) >= maxWidth) {
                    g.drawChars(text, pos, count - 1, x, y + line * GameText.lineHeight, anchor);
                    pos += count - 1;
                    line++;
                    continue nextLine;
                }
                if (pos + count >= length) {
                    g.drawChars(text, pos, count, x, y + line * GameText.lineHeight, anchor);
                    return pos + count;
                }
                count++;
            }
            return pos;
        }
    }

    /**
     * Entry of screen 13: prepares a tip and clears the battle flags.
     */
    private static void startTipScreen() {
        prepareTip();
        continueFlag = false;
        encounterFight = false;
    }

    private void drawReturnToMenuTip(Graphics g) {
        drawTip(g);
    }

    /**
     * Runs on the first frame of screen 13: frees the scene, loads the menu images, starts menu
     * music and fades into the menu.
     */
    private void returnToMenu() {
        ResourceTable.stopSound();
        ResourceTable.releaseScene();
        loadMenuImages();
        ResourceTable.playMusic((byte) 2);
        fadeInTo(4);
    }

    private static void prepareLeaveBattleTip() {
        prepareTip();
    }

    private void drawLeaveBattleTip(Graphics g) {
        drawTip(g);
    }

    /**
     * Screen 14 steps on exact ticks: stop sound, free the battle, free its background, play the
     * chapter music. At tick 20 it fades back to the script scene (resuming the script) or to the
     * map, restores the party if asked, and clears the battle flags.
     */
    private static void updateLeaveBattle() {
        switch (screenTick) {
            case 2:
                ResourceTable.stopSound();
                return;
            case 6:
                if (battle != null) {
                    battle.releaseResources();
                    battle = null;
                    return;
                }
                break;
            case 10:
                ResourceTable.releaseBattleBackground();
                return;
            case 14:
                ResourceTable.playMusic(ResourceTable.musicForChapter(chapterIndex));
                return;
            case 20:
                if (continueFlag) {
                    fadeInTo(9);
                    Bonus.resumeScript();
                } else if (encounterFight) {
                    fadeInTo(10);
                }
                if (partyRestorePending) {
                    ItemTables.restoreParty(false);
                }
                progressImage = null;
                continueFlag = false;
                encounterFight = false;
                break;
            default:
                break;
        }
    }

    /**
     * Entry of screen 11: recomputes proc rates for the seven members and rebuilds inventory lists
     * for menu types 0 and 1.
     */
    public static void refreshSkillStates() {
        for (int i = 0; i < 7; i++) {
            BattleCanvas.sumProcRates(i);
        }
        if (GameState.menuType == 1 || GameState.menuType == 0) {
            InventoryScreen.rebuildLists();
        }
    }

    /**
     * The background follows GameState.returnMode: the battle for 8 and the map otherwise.
     */
    private void drawStatePanel(Graphics g) {
        switch (GameState.returnMode) {
            case 8:
                battle.paint(g);
                break;
            default:
                Camera.drawMap(g, Camera.getX(), Camera.getY());
                HudPainter.drawForeground(g);
                break;
        }
        GameState.paint(g);
        drawPopup(g);
    }

    private void updateStatePanel() {
        if (popupOpen) {
            if (TouchUi.consumeValidTouch() || consumeKey(196640)) {
                closePopup();
            }
            return;
        }
        GameState.update();
    }

    private static void clearPressWaitScreen() {
        continueReady = false;
    }

    private static void drawPressWaitScreen(Graphics g) {
        Camera.drawMap(g, Camera.getX(), Camera.getY());
        HudPainter.drawForeground(g);
        HudPainter.drawPanelBackground(g, 232, 78, 176, 204);
        if (continueReady) {
            HudPainter.drawText(g, "-\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed-", 320, 160, Graphics.TOP | Graphics.HCENTER, 12758616);
            return;
        }
    }

    /**
     * Waits until screenTick / 2 passes rewardLevel * 25 + 102, then any key returns to the script
     * scene. Holding down adds 4 extra ticks per frame. Example: rewardLevel 0 needs screenTick
     * 206, about 10 s, or 42 frames while holding down.
     */
    private static void updatePressWaitScreen() {
        if (continueReady) {
            if (consumeAnyKey()) {
                switchScreen(9);
                Bonus.resumeScript();
            }
        } else if (screenTick >> 1 > rewardLevel * 25 + 102) {
            continueReady = true;
        }
        if (isKeyHeld(33024)) {
            screenTick += 4;
        }
    }

    private void drawExitConfirm(Graphics g) {
        drawMenuBase(g);
        HudPainter.drawIconFrame(g, 240, 150, 160, 60, 6, 6681077, 7740214, 2867654);
        HudPainter.drawShortGlyphs(g, ResourceTable.labels[72], 320, 180, 12758616, -1, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Confirm stops the game loop; back returns to the menu.
     */
    private static void updateExitConfirm() {
        if (consumeKey(196640)) {
            stopGame();
            return;
        }
        if (consumeKey(262144)) {
            switchScreen(4);
        }
    }

    /**
     * Writes the current slot's progress; writeRecord also updates the summary record.
     */
    public static void saveCurrentSlot() {
        switch (slotIndex) {
            case 0:
                writeRecord("gqjl_l1");
                return;
            case 1:
                writeRecord("gqjl_l2");
                break;
            default:
                break;
        }
    }

    /**
     * Reads the purchase record: 18 counters and, when the record is longer, a trailing infoFlag
     * byte. It then applies owned options 8, 9 and 0 again. An empty record zeroes the counters,
     * and errors return false.
     */
    private static boolean readProgress() {
        try {
            store = RecordStore.openRecordStore("gqjl_l3", true);
            if (store.getNumRecords() < 1) {
                return false;
            }
            int size;
            if ((size = store.getRecordSize(1)) != 0) {
                byte[] buf = store.getRecord(1);
                for (int i = 0; i < 18; i++) {
                    playerStats[i] = buf[i];
                }
                if (size > 18) {
                    infoFlag = buf[size - 1];
                }
                if (isOptionLocked(8)) {
                    BattleCanvas.damageScale = 2;
                }
                if (isOptionLocked(9)) {
                    spiritDivisor = 2;
                }
                if (isOptionLocked(0)) {
                    soundOn = true;
                    smsAllowed = true;
                }
                store.closeRecordStore();
                System.gc();
                return true;
            }
            for (int i = 0; i < 18; i++) {
                playerStats[i] = 0;
            }
            infoFlag = 0;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the 18 counters plus infoFlag as 19 bytes to record 1, adding the record the first
     * time.
     */
    public static boolean saveProgress() {
        try {
            store = RecordStore.openRecordStore("gqjl_l3", true);
            boolean firstTime = false;
            if (store.getNumRecords() < 1) {
                firstTime = true;
            }
            byte[] buf = new byte[19];
            for (int i = 0; i < 18; i++) {
                buf[i] = playerStats[i];
            }
            buf[18] = infoFlag;
            if (firstTime) {
                store.addRecord(buf, 0, 19);
            } else {
                store.setRecord(1, buf, 0, 19);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clears the slot summary and rewrites gqjl_l0 if it exists. The slot's progress record is not
     * touched.
     */
    private static boolean resetSlot(int slot) {
        activeSlot = -1;
        slotData[slot] = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1};
        try {
            store = RecordStore.openRecordStore("gqjl_l0", true);
            if (store.getNumRecords() < 1) {
                store.closeRecordStore();
                return false;
            }
            byte[] buf = serializeOptions();
            store.setRecord(1, buf, 0, buf.length);
            store.closeRecordStore();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads record 1 of rmsName. Slot records set saveSlot before parseProgress, which takes party
     * data from slotData[saveSlot]; gqjl_l0 fills the summaries.
     */
    private static boolean readRecord(String rmsName) {
        try {
            store = RecordStore.openRecordStore(rmsName, true);
            if (store.getNumRecords() < 1) {
                store.closeRecordStore();
                return false;
            }
            if (store.getRecordSize(1) == 0) {
                store.closeRecordStore();
                return false;
            }
            byte[] buf = store.getRecord(1);
            if (rmsName.equals("gqjl_l1")) {
                saveSlot = 0;
                parseProgress(buf);
            } else if (rmsName.equals("gqjl_l2")) {
                saveSlot = 1;
                parseProgress(buf);
            } else if (rmsName.equals("gqjl_l0")) {
                parseOptions(buf);
            }
            store.closeRecordStore();
            System.gc();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes record 1 of rmsName. Slot records store progress and then call writeRecord for
     * gqjl_l0, which captures the party into slotData[saveSlot]; saveSlot was just set from the
     * name, so the summary lands in the right row. Returns false if either write fails.
     */
    public static boolean writeRecord(String rmsName) {
        System.out.println("rms==" + rmsName);
        try {
            store = RecordStore.openRecordStore(rmsName, true);
            boolean firstTime = store.getNumRecords() < 1;
            byte[] buf;
            if (rmsName.equals("gqjl_l1")) {
                saveSlot = 0;
                buf = serializeProgress();
            } else if (rmsName.equals("gqjl_l2")) {
                saveSlot = 1;
                buf = serializeProgress();
            } else {
                buf = buildSlotBytes(saveSlot, true);
            }
            if (firstTime) {
                store.addRecord(buf, 0, buf.length);
            } else {
                store.setRecord(1, buf, 0, buf.length);
            }
            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (!rmsName.equals("gqjl_l0") && !writeRecord("gqjl_l0")) {
            return false;
        }
        return true;
    }

    /**
     * Reads a slot record in exactly the order serializeProgress writes it, so a change to one
     * must be made to the other. Party layout comes from slotData, not from the record. A read
     * error stops partway and leaves the earlier fields updated.
     */
    private static void parseProgress(byte[] data) {
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            ItemTables.startX = in.readShort();
            ItemTables.startY = in.readShort();
            ItemTables.startDirection = 1;
            chapterIndex = in.readByte();
            // The stored count is used as it is, so it must not exceed taskStates.length (100).
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                taskStates[i] = in.readByte();
            }
            actionValue = -1;
            for (int i = 0; i < 40; i++) {
                unlockFlags[i] = in.readLong();
                lockFlags[i] = in.readLong();
                clearFlags[i] = in.readLong();
            }
            for (int i = 0; i < 40; i++) {
                seenFlags[i] = in.readLong();
            }
            soundOn = in.readBoolean();
            smsAllowed = in.readBoolean();
            vibrateOn = in.readBoolean();
            tutorialFlags = in.readLong();
            flying = in.readBoolean();
            autoAttackOn = in.readBoolean();
            ItemTables.setStones(in.readInt());
            Bonus.scriptProgress = in.readByte();
            coinCount = in.readInt();
            gemCount = in.readInt();
            scoreTotal = in.readInt();
            BattleCanvas.damageScale = in.readShort();
            GameState.money = in.readInt();
            for (byte i = 0; i < 7; i++) {
                GameState.hpBonus[i] = in.readShort();
                GameState.mpBonus[i] = in.readShort();
                GameState.attackBonus[i] = in.readShort();
                GameState.defenseBonus[i] = in.readShort();
                GameState.speedBonus[i] = in.readShort();
                GameState.luckBonus[i] = in.readShort();
            }
            for (int i = 0; i < 7; i++) {
                ItemTables.memberExp[i] = in.readInt();
                ItemTables.curStats[i][2] = in.readShort();
                ItemTables.curStats[i][3] = in.readShort();
            }
            ItemTables.equipSlots = new short[7][6];
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 6; j++) {
                    ItemTables.equipSlots[i][j] = in.readShort();
                }
            }
            // Skill stats are reallocated to the stored sizes.
            ItemTables.skillStats = new short[in.readByte()][];
            for (int i = 0; i < ItemTables.skillStats.length; i++) {
                ItemTables.skillStats[i] = new short[in.readByte()];
                for (int j = 0; j < ItemTables.skillStats[i].length; j++) {
                    ItemTables.skillStats[i][j] = in.readShort();
                }
            }
            for (int i = 0; i < 100; i++) {
                for (int j = 0; j < 19; j++) {
                    ItemTables.bagSlots[i][j] = in.readShort();
                }
            }
            for (int i = 0; i < ItemTables.partySlots.length; i++) {
                for (int j = 0; j < ItemTables.partySlots[i].length; j++) {
                    for (int k = 0; k < ItemTables.partySlots[i][j].length; k++) {
                        ItemTables.partySlots[i][j][k] = in.readShort();
                    }
                }
            }
            for (int i = 0; i < ItemTables.inventoryItems.length; i++) {
                for (int j = 0; j < ItemTables.inventoryItems[i].length; j++) {
                    for (int k = 0; k < ItemTables.inventoryItems[i][j].length; k++) {
                        ItemTables.inventoryItems[i][j][k] = in.readShort();
                    }
                }
            }
            UpgradeScreen.level = in.readByte();
            for (int i = 0; i < UpgradeScreen.unlocked.length; i++) {
                UpgradeScreen.unlocked[i] = in.readBoolean();
            }
            ItemTables.bodyLevel = in.readByte();
            for (int i = 1; i < 7; i++) {
                ItemTables.petGrades[i] = in.readByte();
            }
            Overlay.state = in.readByte();
            overlayType = in.readByte();
            extraFlagB = in.readByte();
            extraFlagC = in.readByte();
            extraFlagA = in.readByte();
            HudPainter.layerThreeShown = in.readBoolean();
            HudPainter.layerTwoShown = in.readBoolean();
            HudPainter.subLayerTwoShown = in.readBoolean();
            HudPainter.subLayerThreeShown = in.readBoolean();
            Overlay.stage = in.readByte();
            Bonus.miniGameState = in.readByte();
            HudPainter.driftMode = in.readByte();
            for (int i = 0; i < 3; i++) {
                ItemTables.partyIds[i] = slotData[saveSlot][i];
            }
            for (int i = 0; i < 7; i++) {
                ItemTables.memberFlags[i] = slotData[saveSlot][12 + i];
                ItemTables.memberLevels[i] = slotData[saveSlot][4 + i];
            }
            ItemTables.partyCount = slotData[saveSlot][3];
            ItemTables.leaderIndex = slotData[saveSlot][11];
            ItemTables.formation = slotData[saveSlot][19];
            ItemTables.tactic = slotData[saveSlot][20];
            for (int i = 0; i < 5; i++) {
                ItemTables.quickSlots[i] = slotData[saveSlot][21 + i];
            }
            in.close();
            bytes.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Writes slot progress: leader position, chapter, tasks with their count, flag sets, settings,
     * resources, per-member bonuses, experience and stats, equipment, skill stats with their
     * sizes, bag, party and inventory slots, upgrades and scene flags.
     */
    private static byte[] serializeProgress() {
        ByteArrayOutputStream bytes = null;
        try {
            bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(ResourceTable.actors[0].x);
            out.writeShort(ResourceTable.actors[0].y);
            out.writeByte(chapterIndex);
            out.writeInt(taskStates.length);
            for (int i = 0; i < taskStates.length; i++) {
                out.writeByte(taskStates[i]);
            }
            for (int i = 0; i < 40; i++) {
                out.writeLong(unlockFlags[i]);
                out.writeLong(lockFlags[i]);
                out.writeLong(clearFlags[i]);
            }
            for (int i = 0; i < 40; i++) {
                out.writeLong(seenFlags[i]);
            }
            out.writeBoolean(soundOn);
            out.writeBoolean(smsAllowed);
            out.writeBoolean(vibrateOn);
            out.writeLong(tutorialFlags);
            out.writeBoolean(flying);
            out.writeBoolean(autoAttackOn);
            out.writeInt(ItemTables.getStones());
            out.writeByte(Bonus.scriptProgress);
            out.writeInt(coinCount);
            out.writeInt(gemCount);
            out.writeInt(scoreTotal);
            out.writeShort(BattleCanvas.damageScale);
            out.writeInt(GameState.money);
            for (byte i = 0; i < 7; i++) {
                out.writeShort(GameState.hpBonus[i]);
                out.writeShort(GameState.mpBonus[i]);
                out.writeShort(GameState.attackBonus[i]);
                out.writeShort(GameState.defenseBonus[i]);
                out.writeShort(GameState.speedBonus[i]);
                out.writeShort(GameState.luckBonus[i]);
            }
            for (int i = 0; i < 7; i++) {
                out.writeInt(ItemTables.memberExp[i]);
                out.writeShort(ItemTables.curStats[i][2]);
                out.writeShort(ItemTables.curStats[i][3]);
            }
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 6; j++) {
                    out.writeShort(ItemTables.equipSlots[i][j]);
                }
            }
            out.writeByte(ItemTables.skillStats.length);
            for (int i = 0; i < ItemTables.skillStats.length; i++) {
                out.writeByte(ItemTables.skillStats[i].length);
                for (int j = 0; j < ItemTables.skillStats[i].length; j++) {
                    out.writeShort(ItemTables.skillStats[i][j]);
                }
            }
            for (int i = 0; i < 100; i++) {
                for (int j = 0; j < 19; j++) {
                    out.writeShort(ItemTables.bagSlots[i][j]);
                }
            }
            for (int i = 0; i < ItemTables.partySlots.length; i++) {
                for (int j = 0; j < ItemTables.partySlots[i].length; j++) {
                    for (int k = 0; k < ItemTables.partySlots[i][j].length; k++) {
                        out.writeShort(ItemTables.partySlots[i][j][k]);
                    }
                }
            }
            for (int i = 0; i < ItemTables.inventoryItems.length; i++) {
                for (int j = 0; j < ItemTables.inventoryItems[i].length; j++) {
                    for (int k = 0; k < ItemTables.inventoryItems[i][j].length; k++) {
                        out.writeShort(ItemTables.inventoryItems[i][j][k]);
                    }
                }
            }
            out.writeByte(UpgradeScreen.level);
            for (int i = 0; i < UpgradeScreen.unlocked.length; i++) {
                out.writeBoolean(UpgradeScreen.unlocked[i]);
            }
            out.writeByte(ItemTables.bodyLevel);
            for (int i = 1; i < 7; i++) {
                out.writeByte(ItemTables.petGrades[i]);
            }
            out.writeByte(Overlay.state);
            out.writeByte(overlayType);
            out.writeByte(extraFlagB);
            out.writeByte(extraFlagC);
            out.writeByte(extraFlagA);
            out.writeBoolean(HudPainter.layerThreeShown);
            out.writeBoolean(HudPainter.layerTwoShown);
            out.writeBoolean(HudPainter.subLayerTwoShown);
            out.writeBoolean(HudPainter.subLayerThreeShown);
            out.writeByte(Overlay.stage);
            out.writeByte(Bonus.miniGameState);
            out.writeByte(HudPainter.driftMode);
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    /**
     * Reads gqjl_l0: activeSlot, both 26-byte slot summaries, five bytes and two ints, 66 bytes in
     * all. This is the layout written by buildSlotBytes and serializeOptions.
     */
    private static void parseOptions(byte[] data) {
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            activeSlot = in.readByte();
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < slotData[i].length; j++) {
                    slotData[i][j] = in.readByte();
                }
            }
            optionTag = in.readByte();
            optionMode = in.readByte();
            achievementCount = in.readByte();
            pendingRecord = in.readByte();
            savedRecord = in.readByte();
            flagMaskA = in.readInt();
            flagMaskB = in.readInt();
            in.close();
            bytes.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Rewrites gqjl_l0 without capturing the party; commit first copies pendingRecord to
     * savedRecord.
     */
    private static boolean saveSettings(boolean commit) {
        if (commit) {
            savedRecord = pendingRecord;
        }
        try {
            store = RecordStore.openRecordStore("gqjl_l0", true);
            boolean firstTime = store.getNumRecords() < 1;
            byte[] buf = buildSlotBytes(saveSlot, false);
            if (firstTime) {
                store.addRecord(buf, 0, buf.length);
            } else {
                store.setRecord(1, buf, 0, buf.length);
            }
            store.closeRecordStore();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the gqjl_l0 bytes. With capture, the current party is copied into slotData[slot] in
     * the summary layout and slot becomes activeSlot. Example: member 3 at level 40 puts 40 in
     * byte 7.
     */
    private static byte[] buildSlotBytes(byte slot, boolean capture) {
        if (capture) {
            activeSlot = slot;
            for (int i = 0; i < 3; i++) {
                slotData[slot][i] = ItemTables.partyIds[i];
            }
            for (int i = 0; i < 7; i++) {
                slotData[slot][4 + i] = ItemTables.getLevel(i);
                slotData[slot][12 + i] = ItemTables.memberFlags[i];
            }
            slotData[slot][3] = ItemTables.partyCount;
            slotData[slot][11] = ItemTables.leaderIndex;
            slotData[slot][19] = ItemTables.formation;
            slotData[slot][20] = ItemTables.tactic;
            for (int i = 0; i < 5; i++) {
                slotData[slot][21 + i] = ItemTables.quickSlots[i];
            }
        }
        ByteArrayOutputStream bytes = null;
        try {
            bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(activeSlot);
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < slotData[i].length; j++) {
                    out.writeByte(slotData[i][j]);
                }
            }
            out.writeByte(optionTag);
            out.writeByte(optionMode);
            out.writeByte(achievementCount);
            out.writeByte(pendingRecord);
            out.writeByte(savedRecord);
            out.writeInt(flagMaskA);
            out.writeInt(flagMaskB);
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    /**
     * Same bytes as buildSlotBytes, without capturing the party.
     */
    private static byte[] serializeOptions() {
        ByteArrayOutputStream bytes = null;
        try {
            bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(activeSlot);
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < slotData[i].length; j++) {
                    out.writeByte(slotData[i][j]);
                }
            }
            out.writeByte(optionTag);
            out.writeByte(optionMode);
            out.writeByte(achievementCount);
            out.writeByte(pendingRecord);
            out.writeByte(savedRecord);
            out.writeInt(flagMaskA);
            out.writeInt(flagMaskB);
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    /**
     * Handles the code panel first. While it is open and its buttons show, four 50-pixel buttons
     * in the column x 461 to 510 heal all members (y 91-140) or flip noemy (154-203), nohit
     * (211-260) or fastWalk (280-329); each also sets stones and money to 10000000. The button at
     * x 226-275, y 247-296 shows or hides the buttons.
     */
    public final void pointerPressed(int x, int y) {
        if (codePanelOpen) {
            if (x > 460 && x <= 510 && y > 210 && y <= 260 && codeButtonsShown) {
                ItemTables.stones = 10000000;
                GameState.money = 10000000;
                nohit = !nohit;
            }
            if (x > 460 && x <= 510 && y > 153 && y <= 203 && codeButtonsShown) {
                ItemTables.stones = 10000000;
                GameState.money = 10000000;
                noemy = !noemy;
            }
            if (x > 460 && x <= 510 && y > 279 && y <= 329 && codeButtonsShown) {
                ItemTables.stones = 10000000;
                GameState.money = 10000000;
                fastWalk = !fastWalk;
            }
            if (x > 225 && x <= 275 && y > 246 && y <= 296) {
                codeButtonsShown = !codeButtonsShown;
            }
            if (x > 460 && x <= 510 && y > 90 && y <= 140 && codeButtonsShown) {
                ItemTables.stones = 10000000;
                GameState.money = 10000000;
                for (int i = 0; i < 7; i++) {
                    ItemTables.healMember(i);
                    ItemTables.refreshMember(i);
                }
            }
        }
        // The top-right square opens or closes the panel with a message; opening it hides the
        // buttons.
        if (x > 390 && x <= 440 && y <= 50) {
            if (!codePanelOpen) {
                HudPainter.showMessage("\u6697\u7801\u7cfb\u7edf\u5f00\u542f", 62580);
                codePanelOpen = true;
                codeButtonsShown = false;
            } else {
                HudPainter.showMessage("\u6697\u7801\u7cfb\u7edf\u5173\u95ed", 16711680);
                codeButtonsShown = true;
                codePanelOpen = false;
            }
        }
        // Tested after the toggle, so the tap that closes the panel also reaches TouchUi, while
        // the tap that opens it does not.
        if (!codePanelOpen) {
            TouchUi.handleTouch(x, y);
        }
    }

    /**
     * Clears the touch state on release.
     */
    public final void pointerReleased(int x, int y) {
        TouchUi.reset();
    }

    /**
     * Two-digit code for each option id, passed to paySms. Option 7 and unknown ids get the same
     * code as option 0.
     */
    private static String smsCodeFor(int index) {
        String code;
        switch (index) {
            case 0:
                code = "02";
                break;
            case 1:
                code = "06";
                break;
            case 2:
                code = "07";
                break;
            case 3:
                code = "12";
                break;
            case 4:
                code = "05";
                break;
            case 5:
                code = "11";
                break;
            case 6:
                code = "13";
                break;
            case 8:
                code = "09";
                break;
            case 9:
                code = "08";
                break;
            case 10:
                code = "10";
                break;
            default:
                code = "02";
                break;
        }
        return code;
    }

    /**
     * Empty: this canvas draws nothing extra for the pay screen.
     */
    public final void drawOther(Graphics g) {
    }

    public final void keyPointerOther() {
    }

    /**
     * Receives the PayCanvas result. State 1 grants the selected option's reward as
     * purchaseWithSms does (consumables reset to 0; options 0, 1, 8, 9 and 10 become -100), sets
     * payState -2 and saves. Option 0 grants 10000 stones here. State 0 sets -3, and other states
     * change nothing.
     */
    public final void updateSmsPay(int state) {
        if (state == 1) {
            if (optionIds[selectedOption] != 0 && optionIds[selectedOption] != 1 && optionIds[selectedOption] != 8
                    && optionIds[selectedOption] != 9 && optionIds[selectedOption] != 10) {
                if (optionIds[selectedOption] == 2) {
                    playerStats[optionIds[selectedOption]] = 0;
                    refillSpirit(20);
                } else if (optionIds[selectedOption] == 3) {
                    playerStats[optionIds[selectedOption]] = 0;
                    ItemTables.addStones(30000);
                    ItemTables.addStones(2000);
                } else if (optionIds[selectedOption] == 4) {
                    playerStats[optionIds[selectedOption]] = 0;
                    int skipped = Rng.nextInt(88, 91);
                    for (int i = 88; i < 92; i++) {
                        if (skipped != i) {
                            ItemTables.addItem(i, 10, ItemTables.bagSlots, 100);
                        }
                    }
                    ItemTables.addStones(2000);
                    ItemTables.sortItems();
                } else if (optionIds[selectedOption] == 6) {
                    playerStats[optionIds[selectedOption]] = 0;
                    battle.endBattle();
                    ItemTables.addStones(2000);
                } else if (optionIds[selectedOption] == 5) {
                    playerStats[optionIds[selectedOption]] = 0;
                    addGold(55000);
                }
            } else {
                playerStats[optionIds[selectedOption]] = -100;
                if (optionIds[selectedOption] == 0) {
                    soundOn = true;
                    smsAllowed = true;
                    ItemTables.addStones(10000);
                } else if (optionIds[selectedOption] == 1) {
                    ItemTables.addStones(2000);
                } else if (optionIds[selectedOption] == 8) {
                    playerStats[optionIds[selectedOption]] = -100;
                    BattleCanvas.damageScale = 2;
                    ItemTables.addStones(2000);
                } else if (optionIds[selectedOption] == 9) {
                    playerStats[optionIds[selectedOption]] = -100;
                    spiritDivisor = 2;
                    ItemTables.addStones(2000);
                } else if (optionIds[selectedOption] == 10) {
                    playerStats[optionIds[selectedOption]] = -100;
                    for (int i = 2; i < 7; i++) {
                        ItemTables.petGrades[i] = 27;
                        ItemTables.refreshMember(i);
                        ItemTables.skillStats[ItemTables.unitSkillIds[i][0]][12] = 3;
                    }
                    ItemTables.addStones(2000);
                }
            }
            payState = -2;
            saveProgress();
            saveCurrentSlot();
            return;
        }
        if (state == 0) {
            payState = -3;
        }
    }
}
