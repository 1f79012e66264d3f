import java.io.DataInputStream;
import java.io.IOException;

/**
 * The script and event runner. A chapter's scripts come from the end of its /d/c<n>.hy file
 * (loadScripts): script 0 is the chapter's entry, the others are the talks of the NPCs and the
 * scripts of the event actors, by NPC id or event id. A script is a list of commands
 * {op, short arguments, texts}; updateEvents runs them one after the other until one has to wait,
 * and the update and tick calls end the waits. Scripts that start on the map (screen 10) run there,
 * events and the entry run on screen 9; at the end the map (10) takes over again.
 */
public final class Bonus {
    /** A GameState panel shown over screen 9 by a script, and its pending input. */
    public static boolean panelOpen;
    public static boolean panelPending;
    /** The story and credits pages: storyStep counts a page's frames, -1 once the last page is up. */
    public static boolean storyShowing;
    public static int storyStep;
    /** Set to 2 by MainGameCanvas when the player leaves the pages. */
    public static int storyExit;
    public static boolean flashing;
    /** The fill of each flash frame; 1 draws the scene instead. */
    public static int[] flashColors;
    public static int flashFrame;
    /** Actors drawn over the flash fill (0 none). */
    public static int[] flashActorIds;
    public static boolean showFlashActors;
    public static String[] chapterNames;
    public static String[] npcNames;
    /** The hint of each task. */
    public static String[] hints;
    /** 0 none, 1 a mini-game is on, -1 it failed. */
    public static byte miniGameState;
    public static int miniGameTries;
    public static int returnX;
    public static int returnY;
    public static int returnDirection;
    public static short scriptProgress;
    public static boolean flightBlocked;
    // Party members at or above this level get no exp from battles; -1 = no cap.
    public static int skipLevel = -1;

    private static boolean running;
    /** Per script: the seen flag it sets at its end and that keeps it from running again, -1 none. */
    private static short[] onceFlags;
    private static byte[][] ops;
    private static short[][][] args;
    private static String[][][] texts;
    private static int script = -1;
    private static int pc;
    /** The command the script waits on. */
    private static int current;
    /**
     * 0 none; 1 the player (popup, choice, alert, battle, shop, wait panel): resumeScript; 2 the
     * purchase gate; 3 a move; 4 an animation; 5 a camera pan; 6 a flash; 7 a delay; 8 a shake; 9
     * the pages.
     */
    private static int wait;
    private static boolean resumed;
    private static int timer;
    private static int panX;
    private static int panY;
    private static int shakeX;
    private static int shakeY;
    private static int storyPages;
    private static Enemy reactor;
    private static byte reactorAnimation;
    /** The leader's last positions; each follower stands four entries behind the one before. */
    private static int[] trailX = new int[32];
    private static int[] trailY = new int[32];
    private static int[] trailDirection = new int[32];
    private static int trailHead;

    /**
     * The engine's tables: byte n, n UTF chapter names; byte n, n UTF NPC names; byte n, n UTF hints
     * (/d/bs.hy). A new game also clears the story: the seen flags of the scripts.
     */
    public static void loadNamesAndHints() {
        try {
            DataInputStream in = new DataInputStream("bs".getClass().getResourceAsStream("/d/bs.hy"));
            chapterNames = readNames(in);
            npcNames = readNames(in);
            hints = readNames(in);
            in.close();
        } catch (IOException e) {
        }
        if (MainGameCanvas.startFlag) {
            for (int i = 0; i < MainGameCanvas.seenFlags.length; i++) {
                MainGameCanvas.seenFlags[i] = 0L;
            }
        }
    }

    private static String[] readNames(DataInputStream in) throws IOException {
        String[] names = new String[in.readByte()];
        for (int i = 0; i < names.length; i++) {
            names[i] = in.readUTF();
        }
        return names;
    }

    /**
     * short scripts; per script short onceFlag, short commands; per command byte op, byte n,
     * n short arguments, byte m, m UTF texts.
     */
    public static void loadScripts(DataInputStream in) throws IOException {
        int count = in.readShort();
        onceFlags = new short[count];
        ops = new byte[count][];
        args = new short[count][][];
        texts = new String[count][][];
        for (int s = 0; s < count; s++) {
            onceFlags[s] = in.readShort();
            int commands = in.readShort();
            ops[s] = new byte[commands];
            args[s] = new short[commands][];
            texts[s] = new String[commands][];
            for (int c = 0; c < commands; c++) {
                ops[s][c] = in.readByte();
                args[s][c] = new short[in.readByte()];
                for (int i = 0; i < args[s][c].length; i++) {
                    args[s][c][i] = in.readShort();
                }
                texts[s][c] = new String[in.readByte()];
                for (int i = 0; i < texts[s][c].length; i++) {
                    texts[s][c][i] = in.readUTF();
                }
            }
        }
    }

    /**
     * Starts the runner of a freshly loaded map, with no script, effect or page left over.
     */
    public static void setRunning(boolean on) {
        running = on;
        script = -1;
        wait = 0;
        timer = 0;
        storyShowing = false;
        flashing = false;
        reactor = null;
        MainGameCanvas.scriptedFight = false;
    }

    /**
     * Leaves the loading screen: to screen 9 when the chapter's entry script runs, else to the map.
     */
    public static void initScene() {
        Enemy leader = actor(-1);
        for (int i = 0; i < trailX.length; i++) {
            trailX[i] = leader.x;
            trailY[i] = leader.y;
            trailDirection[i] = leader.direction;
        }
        Camera.follow(leader);
        MainGameCanvas.fadeInTo(start(0) ? 9 : 10);
    }

    private static boolean start(int id) {
        if (id >= ops.length || onceFlags[id] >= 0 && MainGameCanvas.isSeen(onceFlags[id])) {
            return false;
        }
        script = id;
        pc = 0;
        wait = 0;
        return true;
    }

    /** The leader for -1, else the actor of that index. */
    private static Enemy actor(int id) {
        return ResourceTable.actors[id < 0 ? ItemTables.partyIds[0] : id];
    }

    /**
     * The player confirmed at the NPC he touches: its talk runs on the map.
     */
    public static void startTalk() {
        if (script < 0 && MainGameCanvas.actionValue >= 0) {
            start(MainGameCanvas.actionValue);
        }
    }

    /**
     * The leader met an event actor: its script runs on screen 9.
     */
    public static void runEvent(int eventId) {
        if (script < 0 && start(eventId)) {
            Enemy leader = actor(-1);
            leader.setAnimation(leader.direction);
            MainGameCanvas.switchScreen(9);
        }
    }

    /**
     * The popup, choice, alert, shop or battle the script waits on is over.
     */
    public static void resumeScript() {
        resumed = true;
    }

    /**
     * The purchase at the gate went through: the script goes on past the gate.
     */
    public static void cancelScript() {
        if (wait == 2) {
            wait = 0;
        }
    }

    /**
     * An NPC reacts to the leader or speaks: it plays that animation until endInteraction (every
     * caller passes once = false).
     */
    public static void triggerActor(Enemy actor, byte animation, boolean once) {
        if (reactor != actor) {
            endInteraction();
            reactor = actor;
            reactorAnimation = actor.animation;
        }
        actor.setAnimation(animation);
    }

    public static void endInteraction() {
        if (reactor != null) {
            reactor.setAnimation(reactorAnimation);
            reactor = null;
        }
    }

    /**
     * The screen tint HudPainter draws: type (MainGameCanvas.overlayType), colour as hex, alpha, style
     * and fade step.
     */
    public static void resetEffect(int type, String color, int alpha, int style, int step) {
        MainGameCanvas.overlayType = (byte) type;
        MainGameCanvas.overlayColor = Integer.parseInt(color, 16);
        MainGameCanvas.overlayAlpha = alpha;
        MainGameCanvas.overlayStyle = style;
        MainGameCanvas.fadeStep = step;
    }

    /** While the pages are up the screens wait; the pages take their own keys. */
    public static boolean isBusy() {
        return storyShowing;
    }

    /**
     * Runs the script's commands until one has to wait.
     */
    public static boolean updateEvents() {
        if (!running || script < 0 || wait != 0) {
            return false;
        }
        while (script >= 0 && wait == 0) {
            runCommand();
        }
        return true;
    }

    private static void runCommand() {
        current = pc++;
        short[] a = args[script][current];
        String[] t = texts[script][current];
        switch (ops[script][current]) {
            case 0:
                // end
                if (onceFlags[script] >= 0) {
                    MainGameCanvas.markSeen(onceFlags[script]);
                }
                script = -1;
                Camera.follow(actor(-1));
                if (MainGameCanvas.currentScreen == 9) {
                    MainGameCanvas.switchScreen(10);
                }
                return;
            case 1:
                // dialogue: speaker code, animation of the speaking actor (0 its default); the line
                MainGameCanvas.openPopup(t[0], (byte) a[0], (byte) a[1]);
                MainGameCanvas.pendingBonus = true;
                waitFor(1);
                return;
            case 2:
                // move: actor (-1 the leader), x, y, pixels a frame
                waitFor(3);
                return;
            case 3:
                // animation: actor, animation, played through once
                actor(a[0]).setAnimation((byte) a[1]);
                waitFor(4);
                return;
            case 4:
                // camera pan: centre x, y, pixels a frame
                panX = Camera.getX();
                panY = Camera.getY();
                waitFor(5);
                return;
            case 5:
                // flash: frames, actors drawn over it; the colours as hex
                flashColors = new int[t.length];
                for (int i = 0; i < t.length; i++) {
                    flashColors[i] = Integer.parseInt(t[i], 16);
                }
                flashActorIds = new int[a.length - 1];
                for (int i = 1; i < a.length; i++) {
                    flashActorIds[i - 1] = a[i];
                }
                showFlashActors = a.length > 1;
                flashFrame = 0;
                flashing = true;
                timer = a[0];
                waitFor(6);
                return;
            case 6:
                // wait: frames
                timer = a[0];
                waitFor(7);
                return;
            case 7:
                // shake: frames, amplitude
                shakeX = Camera.getX();
                shakeY = Camera.getY();
                timer = a[0];
                waitFor(8);
                return;
            case 8:
                // choice: the command each option goes on at; the options
                MainGameCanvas.showDialog(t);
                waitFor(1);
                return;
            case 9:
                // reward: item code, amount
                MainGameCanvas.showAlertByCode(a[0], a[1]);
                MainGameCanvas.pendingBonus = true;
                waitFor(1);
                return;
            case 10:
                // battle: BattleCanvas.mode, then the /d/fb.hy rows of the opponents
                MainGameCanvas.scriptedFight = true;
                BattleCanvas.mode = (byte) a[0];
                BattleCanvas.scriptedMonsterCount = (byte) (a.length - 1);
                for (int i = 1; i < a.length; i++) {
                    BattleCanvas.scriptedMonsterIds[i - 1] = (byte) a[i];
                }
                MainGameCanvas.continueFlag = true;
                MainGameCanvas.fadeOutTo(7);
                waitFor(1);
                return;
            case 11:
                // story pages: first poem, pages; the background image
                MainGameCanvas.backgroundImage = ResourceTable.loadImage(t[0]);
                MainGameCanvas.textIndex = a[0];
                storyPages = a[1] - 1;
                storyStep = 0;
                showPages();
                return;
            case 12:
                // credits: GameText.creditsText index
                MainGameCanvas.creditsIndex = (byte) a[0];
                MainGameCanvas.creditsShown = true;
                storyStep = -1;
                showPages();
                return;
            case 13:
                // purchase gate: the command to go on at when it is refused
                if (!MainGameCanvas.checkSmsGate(1)) {
                    waitFor(2);
                }
                return;
            case 14:
                // shop: the page menu (buy, sell)
                MainGameCanvas.pageMenuOpen = true;
                waitFor(1);
                return;
            case 15:
                // task: task index, state (1 given, -1 done), announced by an alert
                MainGameCanvas.showTaskAlert((byte) a[0], (byte) a[1]);
                MainGameCanvas.pendingBonus = true;
                waitFor(1);
                return;
            case 16:
                // open a level of the upgrade screen (UpgradeScreen.unlocked)
                UpgradeScreen.unlocked[a[0]] = true;
                return;
            case 17:
                // wait panel (screen 15): MainGameCanvas.rewardLevel lengthens the wait, a key ends it
                MainGameCanvas.rewardLevel = a[0];
                MainGameCanvas.switchScreen(15);
                waitFor(1);
                return;
            default:
                return;
        }
    }

    private static void waitFor(int kind) {
        wait = kind;
        resumed = false;
    }

    private static void showPages() {
        storyShowing = true;
        storyExit = 0;
        MainGameCanvas.exitPending = false;
        MainGameCanvas.scrollOffset = 0;
        MainGameCanvas.textOffset = 0;
        waitFor(9);
    }

    private static int step(int distance, int speed) {
        if (distance < 0) {
            return distance < -speed ? -speed : distance;
        }
        return distance > speed ? speed : distance;
    }

    /**
     * Ends the wait on the player once resumeScript came: a choice goes on at its option's command,
     * a refused gate at its own, a battle leaves scriptedFight.
     */
    public static boolean updateDialogs() {
        if (!resumed || wait != 1 && wait != 2) {
            return false;
        }
        resumed = false;
        if (wait == 2) {
            pc = args[script][current][0];
        } else if (ops[script][current] == 8) {
            pc = args[script][current][MainGameCanvas.listCursor];
        } else if (ops[script][current] == 10) {
            MainGameCanvas.scriptedFight = false;
        }
        wait = 0;
        return true;
    }

    /**
     * Walks the actor to its spot, first across, then up or down.
     */
    public static boolean updateMoves() {
        if (wait != 3) {
            return false;
        }
        short[] a = args[script][current];
        Enemy actor = actor(a[0]);
        int direction;
        if (actor.x != a[1]) {
            direction = actor.x > a[1] ? 2 : 3;
            actor.moveX(step(a[1] - actor.x, a[3]));
        } else if (actor.y != a[2]) {
            direction = actor.y > a[2] ? 0 : 1;
            actor.moveY(step(a[2] - actor.y, a[3]));
        } else {
            actor.setAnimation(actor.direction);
            wait = 0;
            return false;
        }
        actor.direction = (byte) direction;
        if (actor.animation != 4 + direction) {
            actor.setAnimation((byte) (4 + direction));
        }
        return true;
    }

    public static boolean updateAnimations() {
        if (wait != 4) {
            return false;
        }
        if (actor(args[script][current][0]).isFinished(1)) {
            wait = 0;
            return false;
        }
        return true;
    }

    public static boolean updateCameraPan() {
        if (wait != 5) {
            return false;
        }
        short[] a = args[script][current];
        panX += step(a[0] - 320 - panX, a[2]);
        panY += step(a[1] - 180 - panY, a[2]);
        Camera.moveTo(panX, panY);
        if (panX == a[0] - 320 && panY == a[1] - 180) {
            wait = 0;
            return false;
        }
        return true;
    }

    public static boolean updateFlashes() {
        if (wait != 6) {
            return false;
        }
        if (timer > 0) {
            return true;
        }
        flashing = false;
        wait = 0;
        return false;
    }

    public static boolean updateDelays() {
        if (wait != 7) {
            return false;
        }
        if (timer > 0) {
            return true;
        }
        wait = 0;
        return false;
    }

    public static boolean updateShakes() {
        if (wait != 8) {
            return false;
        }
        if (timer > 0) {
            return true;
        }
        Camera.moveTo(shakeX, shakeY);
        wait = 0;
        return false;
    }

    /**
     * Every frame: the flash advances and a shake moves the view.
     */
    public static void tickEffects() {
        if (flashing) {
            flashFrame++;
        }
        if (wait == 8) {
            int d = (timer & 2) == 0 ? args[script][current][1] : -args[script][current][1];
            Camera.moveTo(shakeX + d, shakeY - d);
        }
    }

    /**
     * Every frame: the timer of a wait, flash or shake runs down; the story pages turn every 60
     * frames, and once the player leaves them the script goes on.
     */
    public static void tickTimers() {
        if (timer > 0) {
            timer--;
        }
        if (storyShowing) {
            if (storyStep >= 0 && ++storyStep > 60) {
                if (storyPages > 0) {
                    storyPages--;
                    MainGameCanvas.textIndex++;
                    storyStep = 0;
                } else {
                    storyStep = -1;
                }
            }
            if (storyExit == 2) {
                storyShowing = false;
                storyExit = 0;
                MainGameCanvas.backgroundImage = null;
                MainGameCanvas.creditsShown = false;
                wait = 0;
            }
        }
    }

    /**
     * The party members behind the leader walk in his steps.
     */
    public static void updateFollowers() {
        Enemy leader = actor(-1);
        if (leader.x == trailX[trailHead] && leader.y == trailY[trailHead]) {
            return;
        }
        trailHead = (trailHead + 1) % trailX.length;
        trailX[trailHead] = leader.x;
        trailY[trailHead] = leader.y;
        trailDirection[trailHead] = leader.direction;
        for (int i = 1; i <= ItemTables.partyCount; i++) {
            int k = (trailHead + trailX.length - i * 4) % trailX.length;
            Enemy member = ResourceTable.actors[ItemTables.partyIds[i]];
            member.setX(trailX[k]);
            member.setY(trailY[k]);
            member.direction = (byte) trailDirection[k];
            if (member.animation != 4 + member.direction) {
                member.setAnimation((byte) (4 + member.direction));
            }
        }
    }
}
