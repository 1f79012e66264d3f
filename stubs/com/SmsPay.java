package com;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the SMS billing library's callback interface (the library is not served): the game
 * canvas that PayCanvas reports to.
 */
public interface SmsPay {
    void drawOther(Graphics g);

    void keyPointerOther();

    void updateSmsPay(int state);
}
