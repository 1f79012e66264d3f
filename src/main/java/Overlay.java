import javax.microedition.lcdui.Graphics;

public final class Overlay {
    /** 0 off, 1 always drawn, 2 and 3 drawn while HudPainter.subLayerTwoShown / subLayerThreeShown. */
    public static byte state;
    /** Strength of the veil, 0 (clear) to 8 (opaque). */
    public static byte stage;
    private static int color;

    public static void reset(int newState, int newStage, int newColor) {
        state = (byte) newState;
        stage = (byte) newStage;
        color = newColor;
    }

    /**
     * The overlay is a veil of one colour over the whole view.
     */
    public static void draw(Graphics g) {
        HudPainter.fillScreenAlpha(g, color, stage >= 8 ? 255 : stage << 5);
    }
}
