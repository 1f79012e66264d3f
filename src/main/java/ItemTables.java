import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The party, item, pet and skill data of the game. Units 0 and 1 are the two heroes, 2 to 6 the
 * pets; a unit id is also the index of its map actor. Item ids are type * 100 + index (type 0
 * equipment, 1 pet items, 2 upgrade pills, 3 consumables).
 */
public final class ItemTables {
    // Definition tables, read from /d/i.hy by loadItems.
    public static short[][][] itemTable;
    public static short[][][] itemDescs;
    public static short[][] itemTemplates;
    public static short[][] specialNames;
    public static short[][] attrBases;
    public static short[] memberNameIds;
    public static String[] speakerNames;
    public static short[][] shopList;
    public static short[][] skillList;
    public static short[][] equipList;
    public static byte equipShopType;
    public static boolean showAll;

    // Skill tables, read from /d/s.hy by loadSkills; skillStats changes in play and is saved.
    public static short[][] skillStats;
    public static short[][] skillNames;
    public static byte[][] unitSkillIds;
    public static String[] skillDescs = new String[0];

    // Task names, read from /d/t.hy by loadTasks.
    public static short[][] taskNames;

    // The party and its belongings.
    public static short[][] bagSlots;
    public static short[][][] inventoryItems;
    public static short[][][] visibleItems;
    public static short[][][] partySlots;
    public static short[][] equipSlots;
    public static short[][] baseStats;
    public static short[][] curStats;
    public static int[] memberExp;
    public static byte[] memberLevels;
    public static byte[] memberFlags;
    public static byte[] petGrades;
    public static byte[] partyIds;
    public static byte partyCount;
    public static byte[] partyMembers;
    public static int lastMemberIndex;
    public static int petCount;
    public static int lastHeroIndex;
    // GameState.countUnlockedSlots: hero i has joined when unlockedSlots[i] == i.
    public static byte[] unlockedSlots = new byte[]{-1, -1};
    public static final int partyCountMax = 1;
    public static int stones;
    public static byte bodyLevel;
    public static byte leaderIndex;
    public static byte formation;
    public static byte tactic;
    public static byte[] quickSlots;
    public static byte[] enemyPool;

    // The hero's spawn point on the map, read by the map loader.
    public static int startX;
    public static int startY;
    public static int startDirection;

    // The choice box of body training.
    public static boolean menuVisible;
    public static int selectedRow;
    public static boolean shopOpen;

    private static String[] choices;
    private static short[][] skillBase;
    private static String[] skillTexts;
    // rules: exp curve a, b, c, d; body training cost base, cost step, HP and attack per level;
    // pet grade percent; start stones, start gold, equipment shop type.
    private static short[] rules;
    private static short[] startUnits;
    private static short[][] startBag;
    private static short[][] startSpecials;

    private static DataInputStream open(String name) {
        return new DataInputStream(name.getClass().getResourceAsStream("/d/" + name + ".hy"));
    }

    // A table is a byte row count, then per row a byte length and that many shorts.
    private static short[][] readTable(DataInputStream in) throws IOException {
        short[][] table = new short[in.readByte()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[in.readByte()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    private static String[] readTexts(DataInputStream in) throws IOException {
        String[] texts = new String[in.readByte()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = in.readUTF();
        }
        return texts;
    }

    public static void loadItems(String name) {
        try {
            DataInputStream in = open(name);
            itemTable = new short[4][][];
            for (int t = 0; t < 4; t++) {
                itemTable[t] = readTable(in);
            }
            itemDescs = new short[4][][];
            for (int t = 0; t < 4; t++) {
                itemDescs[t] = readTable(in);
            }
            itemTemplates = readTable(in);
            specialNames = readTable(in);
            attrBases = readTable(in);
            memberNameIds = readTable(in)[0];
            rules = readTable(in)[0];
            UpgradeScreen.levelStatGains = readTable(in);
            shopList = readTable(in);
            skillList = readTable(in);
            equipList = readTable(in);
            startUnits = readTable(in)[0];
            startBag = readTable(in);
            startSpecials = readTable(in);
            speakerNames = readTexts(in);
            equipShopType = (byte) rules[11];
            in.close();
        } catch (IOException e) {
        }
    }

    public static void loadSkills(String name) {
        try {
            DataInputStream in = open(name);
            skillBase = readTable(in);
            skillStats = copyTable(skillBase);
            skillNames = readTable(in);
            short[][] ids = readTable(in);
            unitSkillIds = new byte[ids.length][];
            for (int i = 0; i < ids.length; i++) {
                unitSkillIds[i] = new byte[ids[i].length];
                for (int j = 0; j < ids[i].length; j++) {
                    unitSkillIds[i][j] = (byte) ids[i][j];
                }
            }
            skillTexts = readTexts(in);
            in.close();
        } catch (IOException e) {
        }
    }

    public static void loadTasks(String name) {
        try {
            DataInputStream in = open(name);
            taskNames = readTable(in);
            in.close();
        } catch (IOException e) {
        }
    }

    private static short[][] copyTable(short[][] table) {
        short[][] copy = new short[table.length][];
        for (int i = 0; i < table.length; i++) {
            copy[i] = new short[table[i].length];
            System.arraycopy(table[i], 0, copy[i], 0, table[i].length);
        }
        return copy;
    }

    private static void fill(short[][] rows) {
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = -1;
            }
        }
    }

    // ---- party set-up ----

    /** Clears every piece of party state; a new game or a load follows with initParty. */
    public static void resetParty() {
        bagSlots = new short[100][19];
        fill(bagSlots);
        inventoryItems = new short[6][40][12];
        for (int i = 0; i < 6; i++) {
            fill(inventoryItems[i]);
        }
        visibleItems = new short[2][40][12];
        partySlots = new short[2][6][12];
        for (int i = 0; i < 2; i++) {
            fill(visibleItems[i]);
            fill(partySlots[i]);
        }
        equipSlots = new short[7][6];
        fill(equipSlots);
        baseStats = new short[7][10];
        curStats = new short[7][10];
        memberExp = new int[7];
        memberLevels = new byte[7];
        memberFlags = new byte[7];
        petGrades = new byte[7];
        partyMembers = new byte[7];
        for (int i = 0; i < 7; i++) {
            memberLevels[i] = 1;
            GameState.hpBonus[i] = 0;
            GameState.mpBonus[i] = 0;
            GameState.attackBonus[i] = 0;
            GameState.defenseBonus[i] = 0;
            GameState.speedBonus[i] = 0;
            GameState.luckBonus[i] = 0;
        }
        partyIds = new byte[]{-1, -1, -1};
        partyCount = 0;
        quickSlots = new byte[]{-1, -1, -1, -1, -1};
        skillStats = copyTable(skillBase);
        stones = 0;
        bodyLevel = 0;
        leaderIndex = 0;
        formation = 0;
        tactic = 0;
        menuVisible = false;
        shopOpen = false;
    }

    /** The start of a new game: hero 0 alone in the party, the owned units, bag, stones and gold. */
    public static void initParty() {
        for (int i = 0; i < startUnits.length; i++) {
            memberFlags[startUnits[i]] = 1;
        }
        partyIds[0] = 0;
        partyCount = 0;
        stones = rules[9];
        GameState.money = rules[10];
        for (int i = 0; i < startBag.length; i++) {
            addItem(startBag[i][0], startBag[i][1], bagSlots, 100);
        }
        sortItems();
        for (int i = 0; i < startSpecials.length; i++) {
            InventoryScreen.addItem(startSpecials[i][0], itemTemplates[startSpecials[i][0]][0], startSpecials[i][1]);
        }
        for (int i = 0; i < 7; i++) {
            refreshMember(i);
            healMember(i);
        }
    }

    // Derives the menu order of owned units from memberFlags: heroes at 0 and 1, pets from 2.
    private static void listMembers() {
        int k = 2;
        lastMemberIndex = 0;
        for (int u = 0; u < 7; u++) {
            if (u < 2) {
                partyMembers[u] = memberFlags[u] != 0 ? (byte) u : -1;
                if (memberFlags[u] != 0) {
                    lastMemberIndex = u;
                }
            } else if (memberFlags[u] != 0) {
                partyMembers[k] = (byte) u;
                lastMemberIndex = k;
                k++;
            }
        }
        for (int i = k; i < 7; i++) {
            partyMembers[i] = -1;
        }
        petCount = k - 2;
        lastHeroIndex = memberFlags[1] != 0 ? 1 : 0;
        for (int i = 0; i < 2; i++) {
            unlockedSlots[i] = memberFlags[i] != 0 ? (byte) i : -1;
        }
    }

    private static boolean inParty(int unit) {
        for (int i = 0; i <= partyCount; i++) {
            if (partyIds[i] == unit) {
                return true;
            }
        }
        return false;
    }

    /** A unit joins (if new) and gains exp; a joining hero takes the first free party slot. */
    public static void addMember(int unit, int exp) {
        boolean joined = memberFlags[unit] == 0;
        memberFlags[unit] = 1;
        if (joined && unit < 2) {
            for (int i = 1; i < 3; i++) {
                if (partyIds[i] == -1) {
                    partyIds[i] = (byte) unit;
                    partyCount = (byte) i;
                    break;
                }
            }
        }
        addExp(unit, exp);
        if (joined) {
            healMember(unit);
        }
    }

    public static boolean canJoinParty(byte unit) {
        return memberFlags[unit] != 0 && !inParty(unit);
    }

    /** Puts the party's followers beside the leader on the map and hides the others. */
    public static void refreshParty() {
        Enemy leader = ResourceTable.actors[partyIds[0]];
        for (int u = 0; u < 7; u++) {
            if (u != partyIds[0]) {
                Enemy actor = ResourceTable.actors[u];
                if (inParty(u)) {
                    actor.x = leader.x;
                    actor.y = leader.y;
                    actor.direction = leader.direction;
                }
                actor.setVisible(inParty(u));
            }
        }
    }

    /** After a scripted fight: downed members get their HP back (all HP and MP when refill). */
    public static void restoreParty(boolean refill) {
        for (int i = 0; i <= partyCount; i++) {
            int u = partyIds[i];
            if (u != -1 && (refill || curStats[u][2] <= 0)) {
                healMember(u);
            }
        }
        refreshParty();
        MainGameCanvas.partyRestorePending = false;
    }

    public static void healMember(int unit) {
        curStats[unit][2] = baseStats[unit][2];
        curStats[unit][3] = baseStats[unit][3];
    }

    // ---- stats ----

    /** The level-derived value of one stat: level-1 value plus the per-level gain for 0..3. */
    public static short calcLevelStat(short[] row, int unit, int stat) {
        if (stat < 4) {
            return (short) (row[stat] + row[10 + stat] * (getLevel(unit) - 1));
        }
        return row[stat];
    }

    public static void recalcStats(int unit) {
        refreshMember(unit);
    }

    /**
     * Rebuilds baseStats[unit] from level, bonuses, pet grade, body training, building level and
     * equipment, then keeps current HP/MP within the new maximum (without refilling them).
     */
    public static void refreshMember(int unit) {
        listMembers();
        short[] b = baseStats[unit];
        for (int s = 0; s < b.length; s++) {
            b[s] = calcLevelStat(attrBases[unit], unit, s);
        }
        if (unit >= 2) {
            for (int s = 0; s < 4; s++) {
                b[s] += b[s] * petGrades[unit] * rules[8] / 100;
            }
        }
        b[0] += GameState.attackBonus[unit];
        b[1] += GameState.defenseBonus[unit];
        b[2] += GameState.hpBonus[unit];
        b[3] += GameState.mpBonus[unit];
        b[5] += GameState.speedBonus[unit];
        b[6] += GameState.luckBonus[unit];
        if (unit < 2) {
            b[2] += bodyLevel * rules[6];
            b[0] += bodyLevel * rules[7];
            for (int l = 0; l < UpgradeScreen.level; l++) {
                for (int s = 0; s < 4; s++) {
                    b[s] += UpgradeScreen.levelStatGains[l][s];
                }
            }
            for (int t = 0; t < 6; t++) {
                short[] e = partySlots[unit][t];
                if (e[0] != -1) {
                    addStat(b, e[7], e[8]);
                    addStat(b, e[9], e[10]);
                }
            }
        }
        for (int slot = 0; slot < 6; slot++) {
            if (equipSlots[unit][slot] != -1) {
                short[] def = itemTable[0][equipSlots[unit][slot]];
                // Kinds 6 and above are procs, summed by BattleCanvas.sumProcRates.
                if (def[6] >= 0 && def[6] <= 5) {
                    addStat(b, def[6], def[7] != 0
                            ? calcLevelStat(attrBases[unit], unit, def[6]) * def[7] / 100 : def[8]);
                }
            }
        }
        short[] c = curStats[unit];
        for (int s = 0; s < c.length; s++) {
            if (s == 2 || s == 3) {
                if (c[s] > b[s]) {
                    c[s] = b[s];
                }
            } else {
                c[s] = b[s];
            }
        }
    }

    private static void addStat(short[] stats, int kind, int value) {
        if (kind >= 0 && kind < stats.length) {
            stats[kind] += value;
        }
    }

    // ---- levels and experience: one curve ----

    /** Exp needed to go from level rank to rank + 1. */
    public static int rankPoints(int rank) {
        int l = rank - 1;
        return (rules[0] * l * l + rules[1] * l + rules[2]) / rules[3];
    }

    /** The level reached with exp in total. */
    public static int rankOf(int exp) {
        int level = 1;
        while (level < 99 && exp >= rankPoints(level)) {
            exp -= rankPoints(level);
            level++;
        }
        return level;
    }

    /** The exp gathered inside the current level. */
    public static int expInLevel(int exp) {
        int rank = rankOf(exp);
        for (int level = 1; level < rank; level++) {
            exp -= rankPoints(level);
        }
        return exp;
    }

    public static byte getLevel(int unit) {
        return memberLevels[unit];
    }

    /** How many levels unit gains from exp. */
    public static int levelsGained(int unit, int exp) {
        return rankOf(memberExp[unit] + exp) - memberLevels[unit];
    }

    /** Adds exp to the unit and raises its level along the curve. */
    public static void addExp(int unit, int amount) {
        memberExp[unit] += amount;
        int level = rankOf(memberExp[unit]);
        if (level > memberLevels[unit]) {
            memberLevels[unit] = (byte) level;
        }
        refreshMember(unit);
    }

    public static void addLevels(int unit, int count) {
        memberLevels[unit] += count;
        memberExp[unit] = 0;
        for (int level = 1; level < memberLevels[unit]; level++) {
            memberExp[unit] += rankPoints(level);
        }
        refreshMember(unit);
    }

    // ---- spirit stones ----

    public static int getStones() {
        return stones;
    }

    public static void setStones(int value) {
        stones = value;
    }

    public static void addStones(int amount) {
        stones += amount;
    }

    // ---- the bag ----

    /** Stacks count of item id onto its row, or fills the first empty row of the first max. */
    public static void addItem(int id, int count, short[][] bag, int max) {
        int free = -1;
        for (int i = 0; i < max; i++) {
            if (bag[i][0] == id) {
                bag[i][1] += count;
                return;
            }
            if (bag[i][0] <= -1 && free == -1) {
                free = i;
            }
        }
        if (free != -1) {
            short[] def = itemTable[id / 100][id % 100];
            bag[free][0] = (short) id;
            bag[free][1] = (short) count;
            System.arraycopy(def, 0, bag[free], 2, Math.min(def.length, bag[free].length - 2));
        }
    }

    /** Takes count of item id out of the bag; a row that reaches 0 is emptied. */
    public static void updateBag(int id, int count, short[][] bag, int length) {
        for (int i = 0; i < length; i++) {
            if (bag[i][0] == id) {
                bag[i][1] -= count;
                if (bag[i][1] <= 0) {
                    for (int j = 0; j < bag[i].length; j++) {
                        bag[i][j] = -1;
                    }
                }
                return;
            }
        }
    }

    /** Packs the bag: rows ordered by item id, empty rows last. */
    public static void sortItems() {
        for (int i = 1; i < bagSlots.length; i++) {
            short[] row = bagSlots[i];
            int j = i - 1;
            while (j >= 0 && (bagSlots[j][0] <= -1 ? 1000 : bagSlots[j][0]) > (row[0] <= -1 ? 1000 : row[0])) {
                bagSlots[j + 1] = bagSlots[j];
                j--;
            }
            bagSlots[j + 1] = row;
        }
    }

    /** One of the item at GameState.listEntries[index] has been used: it leaves the bag. */
    public static void removeListEntry(int index) {
        updateBag(GameState.listEntries[index][0], 1, bagSlots, bagSlots.length);
        sortItems();
    }

    // ---- battle skill description ----

    /** Fills skillDescs with the description lines of skill skillId (-1: none) and its cost. */
    public static void selectSkill(int skillId, int cost) {
        if (skillId < 0) {
            skillDescs = new String[0];
            return;
        }
        GameText.beginWrap((short) 190);
        GameText.wrapText(skillTexts[skillId].toCharArray());
        int lines = Math.min(GameText.lineCount, cost > 0 ? 2 : 3);
        skillDescs = new String[cost > 0 ? lines + 1 : lines];
        for (int i = 0; i < lines; i++) {
            skillDescs[i] = new String(GameText.wrappedLines[i]);
        }
        if (cost > 0) {
            skillDescs[lines] = "\u6d88\u8017 " + cost;
        }
    }

    // ---- the choice box of body training ----

    public static void showChoice(String[] options) {
        choices = options;
        selectedRow = 0;
        menuVisible = true;
    }

    public static void drawMenu(Graphics g) {
        HudPainter.drawPanelFrame(g, 234, 125, 173, choices.length * 30 + 16, 0, 1);
        for (int i = 0; i < choices.length; i++) {
            HudPainter.drawPanelFrame(g, 242, 133 + i * 30, 157, 28, 0, selectedRow == i ? 1 : 5);
            HudPainter.drawTextWithFlags(g, choices[i], 320, 147 + i * 30 - GameText.halfFontHeight, Graphics.TOP | Graphics.HCENTER,
                    selectedRow == i ? 65280 : 16711680);
        }
    }

    public static void updateMenu() {
        if (MainGameCanvas.consumeKey(16388)) {
            selectedRow = (selectedRow + choices.length - 1) % choices.length;
        } else if (MainGameCanvas.consumeKey(33024)) {
            selectedRow = (selectedRow + 1) % choices.length;
        } else if (MainGameCanvas.consumeKey(196640)) {
            menuVisible = false;
            if (selectedRow == 0) {
                trainBody();
            }
        } else if (MainGameCanvas.consumeKey(262144)) {
            menuVisible = false;
        }
    }

    // Spends spirit (GameState.money) on one body level, which adds HP and attack to the heroes.
    private static void trainBody() {
        int cost = (rules[4] + rules[5] * bodyLevel) / MainGameCanvas.spiritDivisor;
        if (GameState.money < cost) {
            HudPainter.showMessage("\u7075\u6c14\u4e0d\u8db3", 16711680);
            return;
        }
        GameState.money -= cost;
        bodyLevel++;
        for (int i = 0; i <= lastHeroIndex; i++) {
            refreshMember(i);
        }
        HudPainter.showMessage("\u7ec3\u4f53\u6210\u529f", 65280);
    }

    /** Draws the count of each quick slot's bag row above the bottom edge. */
    public static void drawQuickBar(Graphics g) {
        for (int i = 0; i < quickSlots.length; i++) {
            if (quickSlots[i] >= 0 && bagSlots[quickSlots[i]][0] > -1) {
                HudPainter.drawDigits(g, bagSlots[quickSlots[i]][1], 250 + i * 40, 340, 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** The map shop: a request opens the page menu whose shop pages GameState draws. */
    public static void updateShop() {
        shopOpen = false;
        MainGameCanvas.pageMenuOpen = true;
    }

    // ---- the hero on the map ----

    /** A walking step: the followers play their walk animation too. */
    public static void playStep() {
        for (int i = 1; i <= partyCount; i++) {
            if (partyIds[i] != -1) {
                Enemy actor = ResourceTable.actors[partyIds[i]];
                if (actor.animation != 4 + actor.direction) {
                    actor.setAnimation((byte) (4 + actor.direction));
                }
            }
        }
    }

    public static void stopActor(Enemy actor) {
        actor.setAnimation(actor.direction);
    }

    /** Sword flight; MainGameCanvas lets it start only with the flight purchase (option 1) owned. */
    public static void takeOff() {
        Enemy leader = ResourceTable.actors[partyIds[0]];
        MainGameCanvas.flying = true;
        leader.setAnimation((byte) (8 + leader.direction));
    }

    public static void land() {
        Enemy leader = ResourceTable.actors[partyIds[0]];
        MainGameCanvas.flying = false;
        leader.setAnimation(leader.direction);
    }
}
