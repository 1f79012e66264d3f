import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: the battle units and effects, the map actors and the HUD cues. Frames are cut
 * from one sheet; each animation is a list of frames {sx, sy, w, h, ox, oy, ticks, hit}, where (ox, oy)
 * is the frame's point drawn at the sprite's position, ticks the number of draws it lasts and hit 1 an
 * impact frame. Positions are world pixels; draw subtracts the camera.
 */
public final class Enemy {
    private Image sheet;
    private short[][][] frames;
    private int frame;
    private int tick;
    private int loops;
    private boolean hitPending;
    private boolean visible;
    short npcId;
    short chestId;

    public short x;
    public short y;
    /** Current animation. Map actors: 0..3 stand, 4..7 walk, 8..11 fly, in direction order. */
    public byte animation;
    /** 0 up, 1 down, 2 left, 3 right. */
    public byte direction;
    public boolean dead;
    public int priority;
    public int rangeMinX;
    public int rangeMaxX;
    public int rangeMinY;
    public int rangeMaxY;
    public byte rewardType;
    public byte rewardItem;
    public byte rewardSkill;
    public int rewardCount;
    public int eventId;
    public boolean hideOnReset;
    public boolean showOnReset;

    public Enemy(Image sheet, short[][][] frames) {
        this.sheet = sheet;
        this.frames = frames;
    }

    /**
     * A new sprite with the same frames and the same position, animation and visibility.
     */
    public static Enemy copyOf(Enemy source) {
        Enemy e = new Enemy(source.sheet, source.frames);
        e.x = source.x;
        e.y = source.y;
        e.direction = source.direction;
        e.visible = source.visible;
        e.setAnimation(source.animation);
        return e;
    }

    /**
     * True once per impact frame reached by the drawing.
     */
    public static boolean isHitFrame(Enemy e) {
        if (e.hitPending) {
            e.hitPending = false;
            return true;
        }
        return false;
    }

    /**
     * Starts the animation from its first frame.
     */
    public final void setAnimation(byte a) {
        animation = a;
        frame = 0;
        tick = 0;
        loops = 0;
        hitPending = frames[a][0][7] != 0;
    }

    public final void setPosition(int px, int py, byte a) {
        x = (short) px;
        y = (short) py;
        setAnimation(a);
    }

    /**
     * Puts the actor at (px, py) standing in direction dir.
     */
    public final void placeAt(int px, int py, int dir) {
        x = (short) px;
        y = (short) py;
        direction = (byte) dir;
        setAnimation((byte) dir);
    }

    public final void setX(int px) {
        x = (short) px;
    }

    public final void setY(int py) {
        y = (short) py;
    }

    public final void moveX(int dx) {
        x += dx;
    }

    public final void moveY(int dy) {
        y += dy;
    }

    public final void setVisible(boolean v) {
        visible = v;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isPlaying(byte a) {
        return animation == a;
    }

    public final boolean isFacing(byte d) {
        return direction == d;
    }

    /**
     * True once the current animation has played through n times.
     */
    public final boolean isFinished(int n) {
        return loops >= n;
    }

    public final short getNpcId() {
        return npcId;
    }

    public final short getChestId() {
        return chestId;
    }

    /**
     * Draws the current frame when visible, then advances the animation.
     */
    public final void draw(Graphics g) {
        if (!visible) {
            return;
        }
        short[] f = frames[animation][frame];
        HudPainter.drawSpriteAt(g, sheet, f[0], f[1], f[2], f[3], 0, x - f[4] - Camera.getX(),
                y - f[5] - Camera.getY());
        HudPainter.resetClip(g);
        if (++tick >= f[6]) {
            tick = 0;
            if (++frame >= frames[animation].length) {
                frame = 0;
                loops++;
            }
            if (frames[animation][frame][7] != 0) {
                hitPending = true;
            }
        }
    }
}
