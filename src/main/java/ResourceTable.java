import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Shared resources: images, the glyph word table and font, music, sprites, and the chapter that is
 * loaded (map, actors, effects; the scripts go to Bonus).
 */
public final class ResourceTable {
    public static Image logoImage;
    /** Glyph-index words drawn through the font by HudPainter.drawShortGlyphs. */
    public static short[][] labels;
    /** The 16x16 font: 32 bytes a glyph, two bytes a row, high bit leftmost. */
    public static byte[] glyphData;
    /** Digit strips of the glyph sets 0..5 (/u/n0../u/n5). */
    public static Image[] icons;
    public static Image statusIcons;

    public static byte currentMusic;
    public static byte lastMusic;
    /** 0 (silent) to 8. */
    public static int volume;
    private static Player player;

    public static Enemy[] actors;
    public static int actorCount;
    /** Drawing order of the actors. */
    public static int[] spriteOrder;
    public static Enemy hintAnimation;
    public static Enemy coinAnimation;
    public static Enemy overlaySprite;
    public static Enemy[] bars;
    public static Enemy[] driftSprites = new Enemy[10];
    public static int randomSeed = (int) System.currentTimeMillis();
    /** Sprites the chapter preloads, by sprite id, for BattleCanvas to copy. */
    public static Enemy[] imageList;
    public static int[] imageIds;
    public static int imageCount;

    static int tileSize;
    static int mapColumns;
    static int mapRows;
    static Image[] tileImages;
    /** Tile layers, each rows x columns tile numbers (-1 none). */
    static short[][] mapLayers;
    /** One byte a tile, 1 where walking is blocked. */
    static byte[] collision;
    static byte difficulty;
    static int encounterRate;
    static byte[] encounterPool;
    private static byte mapMusic;
    private static String tileSheet;
    private static short startX;
    private static short startY;
    private static DataInputStream chapterData;

    /**
     * The image at path as given; null for a missing image. The code names some images by an
     * empty path: they get a blank (transparent) placeholder.
     */
    public static Image loadImage(String path) {
        if ("".equals(path)) {
            return Image.createRGBImage(new int[16 * 16], 16, 16, true);
        }
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static Image loadLogo(String path) {
        return loadImage(path);
    }

    /**
     * Reads the word table and the glyph font (/d/w.hy), then the item tables.
     */
    public static void loadTables() {
        DataInputStream in = new DataInputStream("w".getClass().getResourceAsStream("/d/w.hy"));
        try {
            labels = new short[in.readShort()][];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = new short[in.readByte()];
                for (int j = 0; j < labels[i].length; j++) {
                    labels[i][j] = in.readShort();
                }
            }
            glyphData = new byte[in.readShort() * 32];
            in.readFully(glyphData);
            in.close();
        } catch (IOException e) {
        }
        ItemTables.loadItems("i");
    }

    public static void loadCommonImages() {
        icons = new Image[6];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = loadImage("/u/n" + i);
        }
        statusIcons = loadImage("/u/status_icons");
        coinAnimation = createAnimation("301");
    }

    /**
     * Loads sprite id from /s/id.hy: UTF sheet; byte animations; per animation byte frames; per frame
     * short sx, sy, w, h, ox, oy, byte ticks, byte hit.
     */
    public static Enemy createAnimation(String id) {
        DataInputStream in = new DataInputStream(id.getClass().getResourceAsStream("/s/" + id + ".hy"));
        try {
            Image sheet = loadImage(in.readUTF());
            short[][][] frames = new short[in.readByte()][][];
            for (int a = 0; a < frames.length; a++) {
                frames[a] = new short[in.readByte()][8];
                for (int f = 0; f < frames[a].length; f++) {
                    for (int k = 0; k < 6; k++) {
                        frames[a][f][k] = in.readShort();
                    }
                    frames[a][f][6] = in.readByte();
                    frames[a][f][7] = in.readByte();
                }
            }
            in.close();
            return new Enemy(sheet, frames);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Plays track /a/music.mid in a loop at the volume; volume 0 plays nothing. Without a sound device
     * the game goes on silently.
     */
    public static void playMusic(byte music) {
        stopSound();
        currentMusic = music;
        lastMusic = music;
        if (volume == 0) {
            return;
        }
        try {
            player = Manager.createPlayer("a".getClass().getResourceAsStream("/a/" + music + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(-1);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 100 / 8);
            }
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    /**
     * Plays the track again (lastMusic is the current track).
     */
    public static void replayMusic(byte mode) {
        playMusic(mode);
    }

    public static void stopSound() {
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    /**
     * The music of the chapter that is loaded.
     */
    public static byte musicForChapter(byte chapter) {
        return mapMusic;
    }

    /**
     * Opens chapter MainGameCanvas.chapterIndex (/d/c<chapter>.hy) and reads its map header: byte music;
     * short tileSize, columns, rows; UTF tile sheet; short startX, startY; byte difficulty; byte
     * encounterRate; byte poolSize, poolSize monster rows.
     */
    public static void loadMapData() {
        chapterData = new DataInputStream("c".getClass().getResourceAsStream("/d/c" + MainGameCanvas.chapterIndex
                + ".hy"));
        try {
            mapMusic = chapterData.readByte();
            tileSize = chapterData.readShort();
            mapColumns = chapterData.readShort();
            mapRows = chapterData.readShort();
            tileSheet = chapterData.readUTF();
            startX = chapterData.readShort();
            startY = chapterData.readShort();
            difficulty = chapterData.readByte();
            encounterRate = chapterData.readByte();
            encounterPool = new byte[chapterData.readByte()];
            chapterData.readFully(encounterPool);
        } catch (IOException e) {
        }
    }

    /**
     * Cuts the tile sheet and reads byte layers, each rows x columns short tiles, then rows x columns
     * byte collision.
     */
    public static void loadMapLayers() {
        Image sheet = loadImage(tileSheet);
        int across = sheet.getWidth() / tileSize;
        tileImages = new Image[across * (sheet.getHeight() / tileSize)];
        for (int t = 0; t < tileImages.length; t++) {
            tileImages[t] = Image.createImage(sheet, t % across * tileSize, t / across * tileSize, tileSize, tileSize,
                    Sprite.TRANS_NONE);
        }
        try {
            mapLayers = new short[chapterData.readByte()][mapColumns * mapRows];
            for (int layer = 0; layer < mapLayers.length; layer++) {
                for (int i = 0; i < mapLayers[layer].length; i++) {
                    mapLayers[layer][i] = chapterData.readShort();
                }
            }
            collision = new byte[mapColumns * mapRows];
            chapterData.readFully(collision);
        } catch (IOException e) {
        }
    }

    /**
     * Reads short count actors (UTF sprite; short x, y; byte direction; boolean visible; short npcId,
     * chestId; byte rewardType, rewardItem, rewardSkill; short rewardCount; short eventId; boolean
     * hideOnReset, showOnReset). Opened chests stay hidden. The party (actors 0..6) is shown at
     * ItemTables.startX/startY, or at the map's start when that is 0,0, and the camera follows the leader.
     */
    public static void loadActors() {
        try {
            actorCount = chapterData.readShort();
            actors = new Enemy[actorCount];
            spriteOrder = new int[actorCount];
            for (int i = 0; i < actorCount; i++) {
                Enemy actor = createAnimation(chapterData.readUTF());
                actor.x = chapterData.readShort();
                actor.y = chapterData.readShort();
                actor.direction = chapterData.readByte();
                actor.setVisible(chapterData.readBoolean());
                actor.npcId = chapterData.readShort();
                actor.chestId = chapterData.readShort();
                actor.rewardType = chapterData.readByte();
                actor.rewardItem = chapterData.readByte();
                actor.rewardSkill = chapterData.readByte();
                actor.rewardCount = chapterData.readShort();
                actor.eventId = chapterData.readShort();
                actor.hideOnReset = chapterData.readBoolean();
                actor.showOnReset = chapterData.readBoolean();
                actor.setAnimation(actor.direction);
                if (actor.chestId >= 0 && MainGameCanvas.isUnlocked(actor.chestId)) {
                    actor.setVisible(false);
                }
                actors[i] = actor;
                spriteOrder[i] = i;
            }
        } catch (IOException e) {
        }
        int x = ItemTables.startX;
        int y = ItemTables.startY;
        if (x == 0 && y == 0) {
            x = startX;
            y = startY;
        }
        for (int i = 0; i <= ItemTables.partyCount; i++) {
            actors[ItemTables.partyIds[i]].placeAt(x, y, ItemTables.startDirection);
            actors[ItemTables.partyIds[i]].setVisible(true);
        }
        Camera.follow(actors[ItemTables.partyIds[0]]);
    }

    /**
     * Reads UTF overlay sprite; byte bars, UTF sprite each; byte preloads, UTF sprite each (kept in
     * imageList by sprite id).
     */
    public static void loadEffects() {
        try {
            overlaySprite = createAnimation(chapterData.readUTF());
            bars = new Enemy[chapterData.readByte()];
            for (int i = 0; i < bars.length; i++) {
                bars[i] = createAnimation(chapterData.readUTF());
            }
            imageCount = chapterData.readByte();
            imageList = new Enemy[imageCount];
            imageIds = new int[imageCount];
            for (int i = 0; i < imageCount; i++) {
                String id = chapterData.readUTF();
                imageIds[i] = Integer.parseInt(id);
                imageList[i] = createAnimation(id);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Hands the rest of the chapter file, the script section, to Bonus and closes it.
     */
    public static void loadScripts() {
        try {
            Bonus.loadScripts(chapterData);
            chapterData.close();
        } catch (IOException e) {
        }
        chapterData = null;
    }

    /**
     * The battle's background: the map as the view shows it.
     */
    public static void captureBattleBackground() {
        BattleCanvas.backgroundImage = Image.createImage(640, 360);
        Camera.drawMap(BattleCanvas.backgroundImage.getGraphics(), Camera.getX(), Camera.getY());
    }

    /**
     * After a battle: drops its background.
     */
    public static void releaseBattleBackground() {
        BattleCanvas.backgroundImage = null;
    }

    /**
     * Leaving the game for the title: drops the chapter.
     */
    public static void releaseScene() {
        BattleCanvas.backgroundImage = null;
        actors = null;
        actorCount = 0;
        spriteOrder = null;
        overlaySprite = null;
        bars = null;
        imageList = null;
        imageIds = null;
        imageCount = 0;
        tileImages = null;
        mapLayers = null;
        collision = null;
    }
}
