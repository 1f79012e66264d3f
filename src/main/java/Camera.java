import javax.microedition.lcdui.Graphics;

public final class Camera {
    private static int x;
    private static int y;

    /** The view's left edge in world pixels. */
    public static int getX() {
        return x;
    }

    /** The view's top edge in world pixels. */
    public static int getY() {
        return y;
    }

    public static int width() {
        return 640;
    }

    public static int height() {
        return 360;
    }

    /**
     * Centres the view on the actor, kept inside the map.
     */
    public static void follow(Enemy actor) {
        moveTo(actor.x - 320, actor.y - 180);
    }

    /**
     * Puts the view's top-left at (left, top), kept inside the map.
     */
    public static void moveTo(int left, int top) {
        int maxX = ResourceTable.mapColumns * ResourceTable.tileSize - 640;
        int maxY = ResourceTable.mapRows * ResourceTable.tileSize - 360;
        x = left > maxX ? maxX : left;
        y = top > maxY ? maxY : top;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
    }

    /**
     * Clears the view and draws the tile layers of the map for a view whose top-left is (left, top).
     */
    public static void drawMap(Graphics g, int left, int top) {
        HudPainter.fillScreen(g, 0);
        int size = ResourceTable.tileSize;
        int firstColumn = left < 0 ? 0 : left / size;
        int firstRow = top < 0 ? 0 : top / size;
        int lastColumn = (left + 639) / size;
        int lastRow = (top + 359) / size;
        if (lastColumn >= ResourceTable.mapColumns) {
            lastColumn = ResourceTable.mapColumns - 1;
        }
        if (lastRow >= ResourceTable.mapRows) {
            lastRow = ResourceTable.mapRows - 1;
        }
        for (int layer = 0; layer < ResourceTable.mapLayers.length; layer++) {
            for (int row = firstRow; row <= lastRow; row++) {
                for (int column = firstColumn; column <= lastColumn; column++) {
                    short tile = ResourceTable.mapLayers[layer][row * ResourceTable.mapColumns + column];
                    if (tile >= 0) {
                        g.drawImage(ResourceTable.tileImages[tile], column * size - left, row * size - top, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }
}
