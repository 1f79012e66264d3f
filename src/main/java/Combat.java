public final class Combat {
    /** Actors closer than this on both axes touch each other. */
    private static final int REACH = 24;
    /** The actor the leader touched at the last check, -1 none: contact acts once, when it begins. */
    private static int touched = -1;
    private static int lastX;
    private static int lastY;

    /**
     * True when the spot step pixels ahead of the actor, in its direction, cannot be entered: outside the
     * map, or a blocked tile while walking (flight passes over everything but the map's edge).
     */
    public static boolean isBlocked(Enemy actor, int step) {
        int x = actor.x;
        int y = actor.y;
        switch (actor.direction) {
            case 0:
                y -= step;
                break;
            case 1:
                y += step;
                break;
            case 2:
                x -= step;
                break;
            case 3:
                x += step;
                break;
            default:
                break;
        }
        if (x < 0 || y < 0 || x >= ResourceTable.mapColumns * ResourceTable.tileSize
                || y >= ResourceTable.mapRows * ResourceTable.tileSize) {
            return true;
        }
        if (MainGameCanvas.flying) {
            return false;
        }
        return ResourceTable.collision[y / ResourceTable.tileSize * ResourceTable.mapColumns
                + x / ResourceTable.tileSize] != 0;
    }

    /**
     * Contact of the leader with an NPC, chest or event actor goes to MainGameCanvas.handleTargetAction
     * (8, 32, 64); a step taken on foot may meet a random battle. True when an event or a battle takes over.
     */
    public static boolean checkEvents(Enemy leader) {
        // In flight over a blocked tile the leader cannot land (MainGameCanvas refuses key 512 then).
        Bonus.flightBlocked = MainGameCanvas.flying && ResourceTable.collision[leader.y / ResourceTable.tileSize
                * ResourceTable.mapColumns + leader.x / ResourceTable.tileSize] != 0;
        int found = -1;
        for (int i = 0; i < ResourceTable.actorCount; i++) {
            Enemy actor = ResourceTable.actors[i];
            if ((actor.getNpcId() >= 0 || actor.getChestId() >= 0 || actor.eventId >= 0)
                    && checkContact(leader, actor) == 0) {
                found = i;
                break;
            }
        }
        if (found != touched) {
            touched = found;
            if (found >= 0) {
                Enemy actor = ResourceTable.actors[found];
                if (actor.eventId >= 0) {
                    MainGameCanvas.handleTargetAction(found, 64);
                    return true;
                }
                MainGameCanvas.handleTargetAction(found, actor.getNpcId() >= 0 ? 8 : 32);
            }
        }
        boolean stepped = leader.animation >= 4 && leader.animation <= 7
                && (leader.x != lastX || leader.y != lastY);
        lastX = leader.x;
        lastY = leader.y;
        if (stepped && !MainGameCanvas.flying && !MainGameCanvas.noemy && ResourceTable.encounterRate > 0
                && (ResourceTable.randomSeed >>> 16) % ResourceTable.encounterRate == 0) {
            ItemTables.enemyPool = ResourceTable.encounterPool;
            BattleCanvas.difficulty = ResourceTable.difficulty;
            MainGameCanvas.scriptedFight = false;
            MainGameCanvas.encounterFight = true;
            MainGameCanvas.fadeOutTo(7);
            return true;
        }
        return false;
    }

    /**
     * 0 while the two actors touch (the second one shown), -1 otherwise.
     */
    public static int checkContact(Enemy a, Enemy b) {
        if (b.isVisible() && Math.abs(a.x - b.x) < REACH && Math.abs(a.y - b.y) < REACH) {
            return 0;
        }
        return -1;
    }
}
