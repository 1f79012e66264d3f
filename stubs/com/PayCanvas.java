package com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing library (not served). No message is sent and nothing is granted:
 * every purchase is answered unpaid through updateSmsPay(0), and the display goes back to the
 * game's canvas as soon as this one is shown.
 */
public class PayCanvas extends Canvas {
    private final MIDlet midlet;
    private final SmsPay game;

    public PayCanvas(MIDlet midlet, SmsPay game, String gameId, String server, String channel,
            String recordName, int width, int height, boolean test, boolean log) {
        this.midlet = midlet;
        this.game = game;
    }

    public void paySms(boolean once, int option, String name, String description, int price,
            int backColor, int textColor, char separator, String code, String port, boolean confirm,
            String extra) {
        game.updateSmsPay(0);
    }

    // The game shows this canvas after paySms returns: hand the display straight back.
    protected void showNotify() {
        Display.getDisplay(midlet).setCurrent((Canvas) game);
    }

    protected void paint(Graphics g) {
        game.drawOther(g);
    }
}
