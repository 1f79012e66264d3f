/*
 * Draws the game's layered frame on a 640x360 MIDP Graphics: sprites from ResourceTable, status
 * icons, a code panel, boxes and frames, bitmap digits and 16x16 glyphs, timed message and popup
 * boxes, sparkle bursts and drifting sprites, with Nokia DirectGraphics used for flipped images.
 * drawForeground and drawBackground are the per-frame entry points; each lays down sprites, then
 * the hint animation, then the gated full-screen overlays, then the drift sprites. Most helpers
 * reset the clip to the full screen first, because drawDigits and drawSpriteAt leave narrow clips
 * behind. All state is static. The message and popup each keep a visible flag and a frame timer.
 * Bursts live in a ring of emitter slots, and drift sprites in parallel arrays. drawMessage,
 * drawPopup, updateBursts and the fading overlay modes change that state as they draw, so each is
 * meant to run once per frame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudPainter {
   public static Image dialogBackground = null;
   /**
    * Gate for overlayType 2 and 3 in both draw entry points; overlayType 1 draws without any flag.
    * subLayerTwoShown and subLayerThreeShown play the same part for Overlay.state 2 and 3.
    */
   public static boolean layerTwoShown = false;
   public static boolean layerThreeShown = false;
   public static boolean subLayerTwoShown = false;
   public static boolean subLayerThreeShown = false;
   /**
    * Four rows of four colors. Style 4 in drawStyledBox uses row 1, from [3] outermost to [0]
    * innermost.
    */
   public static int[][] palette = new int[][]{{5622761, 10018801, 11858175, 38588}, {16777215, 15975918, 15310064, 13526527}, {16777215, 12516349, 5763317, 167828}, {16777215, 16776090, 15722309, 12301057}};
   /**
    * Scratch row reused by every fillAlphaRect call. The whole buffer is refilled with one ARGB
    * value, and drawRGB repeats it down the rectangle, so a fill may be at most 640 px wide.
    */
   private static int[] lineBuffer = new int[640];
   /**
    * One row per digit strip, indexed the same way as ResourceTable.icons in drawDigits. [0] is
    * both the clip width and the stride between digit cells in the strip image, [1] is the cell
    * height and [2] is the x advance from one digit to the next.
    */
   public static final byte[][] glyphMetrics = new byte[][]{{40, 22, 0}, {7, 10, 7}, {7, 10, 7}, {15, 23, 15}, {15, 23, 15}, {15, 23, 15}};
   /**
    * The message fields below are set by showMessage or showMessageWithValue and are read and
    * advanced by drawMessage. messageTimer counts the four opening frames, and messageStyle picks
    * the shape those frames grow in.
    */
   public static boolean messageVisible = false;
   private static String messageText = "";
   private static int messageColor = 0;
   /**
    * Shown only for the one literal message text tested in drawMessage, and written only by
    * showMessageWithValue.
    */
   private static int messageNumber = 0;
   private static int messageTimer = 0;
   private static int messageStyle = 0;
   /**
    * Popup state follows the same pattern as the message fields, set by showPopup and advanced by
    * drawPopup, with a title and subtitle line in place of one line and a number.
    */
   public static boolean popupVisible = false;
   private static String popupTitle = "";
   private static String popupSubtitle = "";
   private static int popupTitleColor = 0;
   private static int popupSubtitleColor = 0;
   private static int popupTimer = 0;
   private static int popupStyle = 0;
   /**
    * Six rows of sixteen colors for drawGlyphColored, one color per glyph row from top to bottom.
    * A row is chosen by paletteIndex 0 to 5 in drawShortGlyphs.
    */
   private static int[][] glyphRowPalette = new int[][]{{16765701, 16760837, 16754181, 16746757, 16746757, 16414734, 15952674, 15424827, 14766167, 14042228, 13449358, 12988068, 14766167, 14042228, 13449358, 12988068}, {393165, 393172, 393182, 392680, 1306093, 2874352, 4834803, 6991094, 9147128, 11238138, 13002492, 13002492, 14766167, 14042228, 13449358, 12988068}, {16181768, 15264534, 14085161, 12512320, 10808665, 9105269, 7270801, 5436076, 3797958, 2290908, 1045744, 1045744, 14766167, 14042228, 13449358, 12988068}, {16577283, 16576007, 16574222, 16637719, 16635423, 16632872, 16695602, 16693307, 16690756, 16688716, 16752466, 16752466, 14766167, 14042228, 13449358, 12988068}, {14223625, 13502734, 12651029, 11537181, 10292262, 9047345, 7736635, 6360645, 5181263, 4067415, 3149918, 3149918, 14766167, 14042228, 13449358, 12988068}, {14283264, 14411271, 14540815, 14799898, 15058726, 15251506, 15510079, 15833931, 16027223, 16220769, 16414826, 16414826, 14766167, 14042228, 13449358, 12988068}};
   /**
    * particleTick counts active-emitter updates since the last spawnBurst. lastBurstTick is the
    * tick at which a finishing particle last restarted hintAnimation. Both counters are shared by
    * all emitters and are reset by every spawn.
    */
   private static int particleTick = 0;
   private static int lastBurstTick = 0;
   /**
    * Slot that the next spawnBurst fills. It wraps to 0 at emitterCount, so the eleventh burst
    * replaces the oldest slot whether or not that slot has finished.
    */
   private static int particleNext = 0;
   /**
    * The per-emitter arrays below are sized from this value when the class loads.
    */
   private static int emitterCount = 10;
   /**
    * 0 marks an idle emitter. spawnBurst sets it to 1 and each finished particle adds 1, so the
    * burst is done once the value minus 1 reaches burstSize.
    */
   private static int[] burstActive = new int[emitterCount];
   private static int[] burstSize = new int[emitterCount];
   // per particle: [0] x, [1] y, [2] x speed, [3] y speed, [4] phase, [5]/[6] direction, [7] rest counter
   private static int[][][] particleState = new int[emitterCount][][];
   /**
    * Per-particle frame counter for drawSparkle. It starts at a random Rng.nextInt(0, 8) value and
    * goes up once per drawn frame.
    */
   private static int[][] sparklePhase = new int[emitterCount][];
   /**
    * 0 turns drift sprites off, 1 draws them every frame, and 2 draws them only while
    * driftOverlayActive is set. initDriftSprites fills the sprites only when this is nonzero.
    */
   public static int driftMode = 0;
   public static boolean driftOverlayActive = false;
   /**
    * The drift arrays hold 30 entries, so ResourceTable.driftSprites may have at most 30.
    */
   public static int[] driftX = new int[30];
   public static int[] driftY = new int[30];
   public static int[] driftSpeed = new int[30];
   /**
    * true moves the matching sprite left by driftSpeed each frame; false moves it right.
    */
   public static boolean[] driftMoveLeft = new boolean[30];

   /**
    * Foreground pass. Unlike drawBackground, it first paints the status icons along y 335 at x 0,
    * 210 and 420, then the code panel at y 50 and its toggle image at 390,0, before the sprites.
    */
   public static void drawForeground(Graphics g) {
      if (MainGameCanvas.noemy) {
         g.drawImage(MainGameCanvas.noEnemyStateImage, 0, 335, 0);
      }

      if (MainGameCanvas.nohit) {
         g.drawImage(MainGameCanvas.noHitStateImage, 210, 335, 0);
      }

      if (MainGameCanvas.fastWalk) {
         g.drawImage(MainGameCanvas.fastWalkStateImage, 420, 335, 0);
      }

      // Without codeButtonsShown, codePanelImage is shown. With it, exactly one of the eight
      // codeButtons images matches each combination of noemy, nohit and fastWalk.
      if (MainGameCanvas.codePanelOpen) {
         if (!MainGameCanvas.codeButtonsShown) {
            g.drawImage(MainGameCanvas.codePanelImage, 0, 50, 0);
         } else if (!MainGameCanvas.noemy && !MainGameCanvas.nohit && !MainGameCanvas.fastWalk) {
            g.drawImage(MainGameCanvas.codeButtonsImage, 0, 50, 0);
         } else if (MainGameCanvas.noemy && !MainGameCanvas.nohit && !MainGameCanvas.fastWalk) {
            g.drawImage(MainGameCanvas.codeButtonsNoEnemyImage, 0, 50, 0);
         } else if (!MainGameCanvas.noemy && MainGameCanvas.nohit && !MainGameCanvas.fastWalk) {
            g.drawImage(MainGameCanvas.codeButtonsNoHitImage, 0, 50, 0);
         } else if (!MainGameCanvas.noemy && !MainGameCanvas.nohit && MainGameCanvas.fastWalk) {
            g.drawImage(MainGameCanvas.codeButtonsFastImage, 0, 50, 0);
         } else if (MainGameCanvas.noemy && MainGameCanvas.nohit && !MainGameCanvas.fastWalk) {
            g.drawImage(MainGameCanvas.codeButtonsNoEnemyNoHitImage, 0, 50, 0);
         } else if (MainGameCanvas.noemy && MainGameCanvas.nohit && MainGameCanvas.fastWalk) {
            g.drawImage(MainGameCanvas.codeButtonsAllImage, 0, 50, 0);
         } else if (MainGameCanvas.noemy && !MainGameCanvas.nohit && MainGameCanvas.fastWalk) {
            g.drawImage(MainGameCanvas.codeButtonsNoEnemyFastImage, 0, 50, 0);
         } else if (!MainGameCanvas.noemy && MainGameCanvas.nohit && MainGameCanvas.fastWalk) {
            g.drawImage(MainGameCanvas.codeButtonsNoHitFastImage, 0, 50, 0);
         }

         // The toggle image is drawn on every call, with the on image while the panel is open and
         // the off image otherwise.
         g.drawImage(MainGameCanvas.codeToggleOnImage, 390, 0, 0);
      } else {
         g.drawImage(MainGameCanvas.codeToggleOffImage, 390, 0, 0);
      }

      // In flying mode the party sprites are held back during the loop, and only partyIds[0] is
      // drawn afterwards, so that sprite lands on top of every other sprite and HUD copy.
      if (MainGameCanvas.flying) {
         // Each sprite not in the party queue is drawn after a fresh copy of the status and code
         // panel images. Those images therefore sit under every such sprite but over the sprites
         // drawn before it.
         for(int index = 0; index < ResourceTable.actorCount; ++index) {
            // isQueued scans party slots 0 through partyCount for each sprite, so this pass costs
            // about actorCount times partyCount+1 comparisons.
            if (!isQueued(ResourceTable.spriteOrder[index])) {
               if (MainGameCanvas.noemy) {
                  g.drawImage(MainGameCanvas.noEnemyStateImage, 0, 335, 0);
               }

               if (MainGameCanvas.nohit) {
                  g.drawImage(MainGameCanvas.noHitStateImage, 210, 335, 0);
               }

               if (MainGameCanvas.fastWalk) {
                  g.drawImage(MainGameCanvas.fastWalkStateImage, 420, 335, 0);
               }

               if (MainGameCanvas.codePanelOpen) {
                  if (!MainGameCanvas.codeButtonsShown) {
                     g.drawImage(MainGameCanvas.codePanelImage, 0, 50, 0);
                  } else if (!MainGameCanvas.noemy && !MainGameCanvas.nohit && !MainGameCanvas.fastWalk) {
                     g.drawImage(MainGameCanvas.codeButtonsImage, 0, 50, 0);
                  } else if (MainGameCanvas.noemy && !MainGameCanvas.nohit && !MainGameCanvas.fastWalk) {
                     g.drawImage(MainGameCanvas.codeButtonsNoEnemyImage, 0, 50, 0);
                  } else if (!MainGameCanvas.noemy && MainGameCanvas.nohit && !MainGameCanvas.fastWalk) {
                     g.drawImage(MainGameCanvas.codeButtonsNoHitImage, 0, 50, 0);
                  } else if (!MainGameCanvas.noemy && !MainGameCanvas.nohit && MainGameCanvas.fastWalk) {
                     g.drawImage(MainGameCanvas.codeButtonsFastImage, 0, 50, 0);
                  } else if (MainGameCanvas.noemy && MainGameCanvas.nohit && !MainGameCanvas.fastWalk) {
                     g.drawImage(MainGameCanvas.codeButtonsNoEnemyNoHitImage, 0, 50, 0);
                  } else if (MainGameCanvas.noemy && MainGameCanvas.nohit && MainGameCanvas.fastWalk) {
                     g.drawImage(MainGameCanvas.codeButtonsAllImage, 0, 50, 0);
                  } else if (MainGameCanvas.noemy && !MainGameCanvas.nohit && MainGameCanvas.fastWalk) {
                     g.drawImage(MainGameCanvas.codeButtonsNoEnemyFastImage, 0, 50, 0);
                  } else if (!MainGameCanvas.noemy && MainGameCanvas.nohit && MainGameCanvas.fastWalk) {
                     g.drawImage(MainGameCanvas.codeButtonsNoHitFastImage, 0, 50, 0);
                  }

                  g.drawImage(MainGameCanvas.codeToggleOnImage, 390, 0, 0);
               } else {
                  g.drawImage(MainGameCanvas.codeToggleOffImage, 390, 0, 0);
               }

               ResourceTable.actors[ResourceTable.spriteOrder[index]].draw(g);
            }
         }

         // Only slot 0 of the party is drawn; other queued members are not drawn at all in flying
         // mode.
         ResourceTable.actors[ItemTables.partyIds[0]].draw(g);
      } else {
         // Sprite 1 is deactivated while the tutorial is at step 0 with partyCount 1, or while a
         // bonus is active.
         if (MainGameCanvas.tutorialStep == 0 && ItemTables.partyCount == 1) {
            // Nothing in this method makes the sprite visible again, so it stays hidden on later
            // frames until other code changes it.
            ResourceTable.actors[1].setVisible(false);
         }

         if (Bonus.miniGameState == 1) {
            ResourceTable.actors[1].setVisible(false);
         }

         // Outside flying mode every sprite in spriteOrder is drawn in order, without the
         // isVisible check used in drawBackground's first pass.
         for(int index = 0; index < ResourceTable.actorCount; ++index) {
            ResourceTable.actors[ResourceTable.spriteOrder[index]].draw(g);
         }
      }

      // The hint animation is repositioned from the camera on every call so it keeps a fixed 15,75
      // offset from it; drawBackground repeats these same steps.
      ResourceTable.hintAnimation.setX(Camera.getX() + 15);
      ResourceTable.hintAnimation.setY(Camera.getY() + 75);
      ResourceTable.hintAnimation.draw(g);
      // Checked after the sprites so the full-screen tint covers them. With overlay style 1 or 2,
      // drawModeOverlay also steps MainGameCanvas.overlayAlpha on each call.
      if (MainGameCanvas.overlayType == 1 || MainGameCanvas.overlayType == 2 && layerTwoShown || MainGameCanvas.overlayType == 3 && layerThreeShown) {
         drawModeOverlay(g, MainGameCanvas.overlayColor, MainGameCanvas.overlayAlpha, MainGameCanvas.overlayStyle);
      }

      // Overlay.state 1 always draws, while states 2 and 3 need their sub-layer flag; any other
      // state draws nothing.
      if (Overlay.state == 1 || Overlay.state == 2 && subLayerTwoShown || Overlay.state == 3 && subLayerThreeShown) {
         Overlay.draw(g);
      }

      // Drift sprites are drawn last, over the HUD and overlays. Mode 2 also needs driftOverlayActive.
      if (driftMode == 1 || driftMode == 2 && driftOverlayActive) {
         updateDriftSprites(g);
      }

   }

   /**
    * Background counterpart of drawForeground. It runs two sprite passes, then overlaySprite and
    * the bars, then the same hint, overlay and drift steps, with no status icons or code panel.
    */
   public static void drawBackground(Graphics g) {
      // The first pass draws only sprites whose isVisible reports true, in spriteOrder.
      for(int index = 0; index < ResourceTable.actorCount; ++index) {
         if (ResourceTable.actors[ResourceTable.spriteOrder[index]].isVisible()) {
            ResourceTable.actors[ResourceTable.spriteOrder[index]].draw(g);
         }
      }

      // The second pass draws, again in spriteOrder, sprites whose animation is -115 through -110,
      // -119, -121 or -123, without checking visibility. A visible sprite with one of those values
      // is therefore drawn twice, and the second copy lands over everything from the first pass.
      for(int index = 0; index < ResourceTable.actorCount; ++index) {
         if (ResourceTable.actors[ResourceTable.spriteOrder[index]].animation >= -115 && ResourceTable.actors[ResourceTable.spriteOrder[index]].animation <= -110) {
            ResourceTable.actors[ResourceTable.spriteOrder[index]].draw(g);
         }

         if (ResourceTable.actors[ResourceTable.spriteOrder[index]].animation == -119) {
            ResourceTable.actors[ResourceTable.spriteOrder[index]].draw(g);
         }

         if (ResourceTable.actors[ResourceTable.spriteOrder[index]].animation == -121) {
            ResourceTable.actors[ResourceTable.spriteOrder[index]].draw(g);
         }

         if (ResourceTable.actors[ResourceTable.spriteOrder[index]].animation == -123) {
            ResourceTable.actors[ResourceTable.spriteOrder[index]].draw(g);
         }
      }

      // overlaySprite and then the bars come after both sprite passes, so they are painted over
      // the sprites.
      ResourceTable.overlaySprite.draw(g);

      for(int index = 0; index < ResourceTable.bars.length; ++index) {
         ResourceTable.bars[index].draw(g);
      }

      ResourceTable.hintAnimation.setX(Camera.getX() + 15);
      ResourceTable.hintAnimation.setY(Camera.getY() + 75);
      ResourceTable.hintAnimation.draw(g);
      if (MainGameCanvas.overlayType == 1 || MainGameCanvas.overlayType == 2 && layerTwoShown || MainGameCanvas.overlayType == 3 && layerThreeShown) {
         drawModeOverlay(g, MainGameCanvas.overlayColor, MainGameCanvas.overlayAlpha, MainGameCanvas.overlayStyle);
      }

      if (Overlay.state == 1 || Overlay.state == 2 && subLayerTwoShown || Overlay.state == 3 && subLayerThreeShown) {
         Overlay.draw(g);
      }

      if (driftMode == 1 || driftMode == 2 && driftOverlayActive) {
         updateDriftSprites(g);
      }

   }

   /**
    * Checks slots 0 through partyCount inclusive; a partyCount below 0 gives an empty queue.
    */
   private static boolean isQueued(int id) {
      for(int slot = 0; slot <= ItemTables.partyCount; ++slot) {
         if (ItemTables.partyIds[slot] == id) {
            return true;
         }
      }

      return false;
   }

   /**
    * Parameter order is h, color, w, outerWidth. A black bevel outerWidth+2 wide forms the rim,
    * and a colored bevel w wide and h-2 tall sits one pixel inside it. A plain fill over rows y+2
    * to y+h-3 then fills in the colored bevel's stepped corners on those rows.
    */
   public static void drawFramedBox(Graphics g, int x, int y, int h, int color, int w, int outerWidth) {
      resetClip(g);
      drawBevelRect(g, x, y, outerWidth + 2, h, 0);
      drawBevelRect(g, x + 1, y + 1, w, h - 2, color);
      g.setColor(color);
      g.fillRect(x + 1, y + 2, w, h - 4);
   }

   /**
    * Shows label 11 at x,y with a bar 45 px to its right. Above the bar it shows expInLevel over
    * the rankPoints of the rank that the experience reaches. The bar strips are drawn at full
    * width whatever the numbers are.
    */
   public static void drawExpPanel(Graphics g, int x, int y, int exp) {
      int xBase = x + 45;
      int yBase = y;
      // The label takes the mono glyph path (paletteIndex -1) in one fixed color.
      drawShortGlyphs(g, ResourceTable.labels[11], x, y, 12758616, -1, Graphics.TOP | Graphics.LEFT);
      // Negative experience is treated as 0 before the ItemTables lookups.
      if (exp < 0) {
         exp = 0;
      }

      int required = ItemTables.expInLevel(exp);
      int rank = ItemTables.rankOf(exp);
      int points = ItemTables.rankPoints(rank);
      resetClip(g);
      // Strip (0,16) of lifeBarImage is drawn first, 3 px lower, and the frame strip at (0,0) is
      // drawn over it.
      drawSpriteAt(g, GameState.lifeBarImage, 0, 16, 86, 12, 0, xBase, yBase + 3);
      drawSpriteAt(g, GameState.lifeBarImage, 0, 0, 86, 16, 0, xBase, yBase);
      // The separator is cell 10 of the 7-px digit strip in icons[2], just past digit 9. Example:
      // x 100 puts the separator at 190, the first number right-aligned to end there, and the
      // second number starting at 197.
      drawSpriteAt(g, ResourceTable.icons[2], 70, 0, 7, 10, 0, xBase + 45, yBase - 10);
      drawDigits(g, required, xBase + 45, yBase - 10, 2, Graphics.TOP | Graphics.RIGHT);
      drawDigits(g, points, xBase + 45 + 7, yBase - 10, 2, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws nested bevels, each one pixel further in and two pixels smaller, so each earlier bevel
    * is left as a one-pixel ring and the last one fills the inside. Example: style 0 at 0,0 with
    * size 20 by 20 gives a colorOuter ring, a colorMid ring and a 16 by 16 colorOuter interior.
    * Any style not listed draws nothing.
    */
   public static void drawStyledBox(Graphics g, int x, int y, int w, int h, int style) {
      resetClip(g);
      int colorOuter = 0;
      int colorMid = 0;
      int colorInner = 0;
      int fillColor = 0;
      switch (style) {
         case 0:
            colorOuter = 1115399;
            colorMid = 6455494;
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorMid);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, colorOuter);
            break;
         case 1:
            colorOuter = 9865324;
            colorMid = 6178329;
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorMid);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, colorOuter);
            break;
         case 2:
            colorOuter = 10325552;
            colorMid = 68633;
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorMid);
            break;
         case 3:
            colorOuter = 6178329;
            drawBevelRect(g, x, y, w, h, colorOuter);
            break;
         case 4:
            colorOuter = palette[1][3];
            colorMid = palette[1][2];
            colorInner = palette[1][1];
            fillColor = palette[1][0];
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorMid);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, colorInner);
            drawBevelRect(g, x + 3, y + 3, w - 6, h - 6, fillColor);
            break;
         case 5:
            colorOuter = 1860974;
            drawBevelRect(g, x, y, w, h, colorOuter);
            break;
         case 6:
            colorOuter = 10325552;
            colorMid = 68633;
            drawBevelRect(g, x, y, w, h, colorMid);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorOuter);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, colorMid);
            break;
         // Style 7 first draws a copy offset 2 px down and right. The main box then covers it, so
         // only the copy's right and bottom edges show, as a shadow.
         case 7:
            colorOuter = 16187347;
            colorMid = 10930551;
            drawBevelRect(g, x + 2, y + 2, w, h, colorOuter);
            drawBevelRect(g, x, y, w, h, colorMid);
            break;
         case 8:
            colorOuter = 68633;
            drawBevelRect(g, x, y, w, h, colorOuter);
            break;
         case 9:
            colorOuter = 6178329;
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorOuter);
            break;
         case 10:
            colorOuter = 16777215;
            drawBevelRect(g, x, y, w, h, colorOuter);
            break;
         case 11:
            colorOuter = 0;
            drawBevelRect(g, x, y, w, h, colorOuter);
            break;
         case 12:
            colorOuter = 14530155;
            colorMid = 11435322;
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorMid);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, colorOuter);
            break;
         case 13:
            colorOuter = 14530155;
            colorMid = 11435322;
            drawBevelRect(g, x, y, w, h, colorMid);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorOuter);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, colorMid);
            break;
         case 14:
            colorOuter = 7609141;
            colorMid = 6681077;
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorMid);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, colorOuter);
            break;
         case 15:
            colorOuter = 8592132;
            colorMid = 13217831;
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorMid);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, colorOuter);
            break;
         case 16:
            colorOuter = 7609141;
            colorMid = 6681077;
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorMid);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, colorOuter);
            break;
         case 17:
            colorOuter = 16765907;
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, 0);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, 0);
            break;
         case 18:
            colorOuter = 16765907;
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, 0);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, 0);
            break;
         case 19:
            colorOuter = 16765907;
            colorMid = 16711680;
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorMid);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, colorMid);
            break;
         case 20:
            colorOuter = 16765907;
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, 255);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, 255);
            break;
         // Styles 21, 25 and 26 use a translucent fill instead of bevels, then a one-pixel
         // drawRect. drawRect covers w+1 by h+1, so the outline reaches one pixel past the fill on
         // the right and bottom.
         case 21:
            colorOuter = 3155787;
            colorMid = 6070235;
            fillAlphaRect(g, x, y, w, h, colorOuter, 120);
            g.setColor(colorMid);
            g.drawRect(x, y, w, h);
            break;
         case 22:
            colorOuter = 1638929;
            colorMid = 6070235;
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorMid);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, colorOuter);
            break;
         case 23:
            colorOuter = 3155787;
            colorMid = 6070235;
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorMid);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, colorOuter);
            break;
         case 24:
            colorOuter = 3155787;
            colorMid = 6070235;
            drawBevelRect(g, x, y, w, h, colorOuter);
            drawBevelRect(g, x + 1, y + 1, w - 2, h - 2, colorMid);
            drawBevelRect(g, x + 2, y + 2, w - 4, h - 4, colorOuter);
            break;
         case 25:
            colorOuter = 4558809;
            colorMid = 6070235;
            fillAlphaRect(g, x, y, w, h, colorOuter, 126);
            g.setColor(colorMid);
            g.drawRect(x, y, w, h);
            break;
         case 26:
            colorOuter = 3687017;
            colorMid = 6070235;
            fillAlphaRect(g, x, y, w, h, colorOuter, 200);
            g.setColor(colorMid);
            g.drawRect(x, y, w, h);
      }

   }

   /**
    * Three overlapping fills make a rectangle with each corner cut by a two-step stair: the first
    * and last rows are inset 2 px, and the second and next-to-last rows 1 px. Example: w 10 and h
    * 10 at 0,0 fill row 0 from x 2 to 7, row 1 from x 1 to 8, and rows 2 through 7 in full.
    */
   private static void drawBevelRect(Graphics g, int x, int y, int w, int h, int color) {
      g.setColor(color);
      g.fillRect(x, y + 2, w, h - 4);
      g.fillRect(x + 1, y + 1, w - 2, h - 2);
      g.fillRect(x + 2, y, w - 4, h);
   }

   /**
    * Covers the whole 640x360 screen with one translucent color; alpha goes into the top byte as
    * in fillAlphaRect.
    */
   public static void fillScreenAlpha(Graphics g, int color, int alpha) {
      fillAlphaRect(g, 0, 0, 640, 360, color, alpha);
   }

   /**
    * Resets the clip, builds one ARGB row from alpha and color, and lets drawRGB blend it over the
    * rectangle with alpha processing on. color must use only its low 24 bits, because it is ORed
    * under alpha << 24; alpha 100 gives a top byte of 100 out of 255.
    */
   private static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int color, int alpha) {
      resetClip(g);

      for(int index = 0; index < 640; ++index) {
         lineBuffer[index] = alpha << 24 | color;
      }

      // scan length 0 repeats the single buffered row for every line
      g.drawRGB(lineBuffer, 0, 0, x, y, w, h, true);
   }

   /**
    * Each style paints a translucent or beveled body w+1 wide, then adds lines and thin
    * translucent bands just inside the edges. fillAlphaRect resets the clip itself, and the
    * explicit resetClip calls keep the line draws unclipped as well. Any style above 4 draws
    * nothing.
    */
   public static void drawPanelFrame(Graphics g, int x, int y, int w, int h, int color, int style) {
      switch (style) {
         case 0:
            fillAlphaRect(g, x, y, w + 1, h, color, 100);
            resetClip(g);
            g.setColor(11896655);
            g.drawLine(x, y, x + w, y);
            g.drawLine(x, y, x, y + h - 10);
            g.drawLine(x + w, y, x + w, y + h - 10);
            g.setColor(6898452);
            g.drawLine(x + 10, y + h - 2, x + w - 10, y + h - 2);
            fillAlphaRect(g, x + 1, y + 1, w - 1, 3, 271661, 100);
            fillAlphaRect(g, x + 1, y + 4, 4, h - 6, 271661, 100);
            fillAlphaRect(g, x + w - 4, y + 4, 4, h - 6, 271661, 100);
            fillAlphaRect(g, x + 4, y + h - 5, w - 4, 3, 271661, 100);
            // Four stacked one-pixel rows, each slightly shorter at the right end, shade the top
            // inside edge.
            fillAlphaRect(g, x + 4, y + 4, w - 6, 1, 5543115, 100);
            fillAlphaRect(g, x + 4, y + 5, w - 6, 1, 5543115, 100);
            fillAlphaRect(g, x + 4, y + 6, w - 7, 1, 5543115, 100);
            fillAlphaRect(g, x + 4, y + 7, w - 8, 1, 5543115, 100);
            break;
         case 1:
            fillAlphaRect(g, x, y, w + 1, h, 0, 150);
            resetClip(g);
            g.setColor(5832959);
            g.drawRect(x, y, w, h);
            g.setColor(14211288);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(4473924);
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
            break;
         case 2:
            fillAlphaRect(g, x, y, w + 1, h, color, 100);
            resetClip(g);
            g.setColor(5832959);
            g.drawRect(x, y, w, h);
            fillAlphaRect(g, x + 1, y + 1, w - 1, 3, 271661, 100);
            fillAlphaRect(g, x + 1, y + 4, 4, h - 6, 271661, 100);
            fillAlphaRect(g, x + w - 4, y + 4, 4, h - 6, 271661, 100);
            fillAlphaRect(g, x + 4, y + h - 5, w - 4, 3, 271661, 100);
            fillAlphaRect(g, x + 4, y + 4, w - 6, 1, 5543115, 100);
            fillAlphaRect(g, x + 4, y + 5, w - 6, 1, 5543115, 100);
            fillAlphaRect(g, x + 4, y + 6, w - 7, 1, 5543115, 100);
            fillAlphaRect(g, x + 4, y + 7, w - 8, 1, 5543115, 100);
            resetClip(g);
            g.setColor(11896655);
            g.drawLine(x + 4, y + 8, x + w - 7, y + 8);
            g.drawLine(x + 5, y + 39, x + 5, y + h - 10);
            g.drawLine(x + w - 5, y + 39, x + w - 5, y + h - 10);
            g.drawLine(x + 10, y + 30, x + w - 10, y + 30);
            break;
         case 3:
            fillAlphaRect(g, x, y, w + 1, h, color, 100);
            fillAlphaRect(g, x + 1, y + 1, w - 1, 3, 271661, 100);
            fillAlphaRect(g, x + 1, y + 4, 3, h - 6, 271661, 100);
            fillAlphaRect(g, x + w - 3, y + 4, 3, h - 6, 271661, 100);
            fillAlphaRect(g, x + 4, y + h - 5, w - 4, 3, 271661, 100);
            resetClip(g);
            g.setColor(11896655);
            g.drawLine(x + 10, y, x + w - 10, y);
            g.drawLine(x, y + 9, x, y + h - 10);
            g.drawLine(x + w, y + 9, x + w, y + h - 10);
            g.setColor(6898452);
            g.drawLine(x + 10, y + h - 2, x + w - 10, y + h - 2);
            fillAlphaRect(g, x + 10, y + 2, w - 16, 3, 5543115, 100);
            break;
         // Style 4 uses an opaque bevel in color for the body instead of a translucent fill.
         // Otherwise it matches style 3, except that the top band is 2 rows tall instead of 3.
         case 4:
            resetClip(g);
            drawBevelRect(g, x, y, w + 1, h, color);
            fillAlphaRect(g, x + 1, y + 1, w - 1, 3, 271661, 100);
            fillAlphaRect(g, x + 1, y + 4, 3, h - 6, 271661, 100);
            fillAlphaRect(g, x + w - 3, y + 4, 3, h - 6, 271661, 100);
            fillAlphaRect(g, x + 4, y + h - 5, w - 4, 3, 271661, 100);
            resetClip(g);
            g.setColor(11896655);
            g.drawLine(x + 10, y, x + w - 10, y);
            g.drawLine(x, y + 9, x, y + h - 10);
            g.drawLine(x + w, y + 9, x + w, y + h - 10);
            g.setColor(6898452);
            g.drawLine(x + 10, y + h - 2, x + w - 10, y + h - 2);
            fillAlphaRect(g, x + 10, y + 2, w - 16, 2, 5543115, 100);
      }

   }

   /**
    * Shows labels 9 and 10, each with a bar, 140 px apart. Each group shows curStats over
    * baseStats from columns 2 and 3 of row index; a negative index reads row 0.
    */
   public static void drawStatPanel(Graphics g, int x, int y, int index) {
      int xBase = x + 45;
      int yBase = y;
      int secondX = x + 185;
      if (index < 0) {
         index = 0;
      }

      resetClip(g);
      drawShortGlyphs(g, ResourceTable.labels[9], x, y, 12758616, -1, 0);
      drawShortGlyphs(g, ResourceTable.labels[10], x + 140, y, 12758616, -1, 0);
      // The bar strips at source y 28 and 40 differ between the two groups, and each one is
      // covered by the shared frame strip at source y 0.
      drawSpriteAt(g, GameState.lifeBarImage, 0, 28, 86, 12, 0, xBase, yBase + 5);
      drawSpriteAt(g, GameState.lifeBarImage, 0, 0, 86, 16, 0, xBase, yBase + 2);
      drawSpriteAt(g, GameState.lifeBarImage, 0, 40, 86, 12, 0, secondX, yBase + 5);
      drawSpriteAt(g, GameState.lifeBarImage, 0, 0, 86, 16, 0, secondX, yBase + 2);

      for(int i = 0; i < 2; ++i) {
         // With i 0 the numbers read column 2 and sit around x+90; with i 1 they read column 3 and
         // sit around x+230.
         drawDigits(g, ItemTables.curStats[index][2 + i], xBase + 45 + i * 140, yBase - 8, 2, Graphics.TOP | Graphics.RIGHT);
         drawSpriteAt(g, ResourceTable.icons[2], 70, 0, 7, 10, 0, xBase + 45 + i * 140, yBase - 8);
         drawDigits(g, ItemTables.baseStats[index][2 + i], xBase + 45 + i * 140 + 7, yBase - 8, 2, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Draws value in bitmap digits from strip icons[glyphSet] and returns the number of digits
    * drawn.
    */
   public static int drawDigits(Graphics g, int value, int x, int y, int glyphSet, int anchor) {
      int placeValue = value;

      int digitCount;
      // Divides until the quotient is zero, so digitCount ends one below the number of digits: 0
      // and 7 give 0, 42 gives 1 and 100 gives 2. A value of 0 still draws one digit.
      for(digitCount = 0; (placeValue /= 10) != 0; ++digitCount) {
      }

      // anchor takes Graphics anchor values. Digits are drawn right to left starting from x, so x is
      // first moved to the right edge. Left anchors (and 0) add the full width, centred ones add
      // half of it, and right anchors leave x as is. The vertical cases lift y by half or all of
      // the glyph height.
      switch (anchor) {
         // Any anchor not listed, TOP | RIGHT included, falls through every case and leaves x and
         // y as given.
         case 0:
         case Graphics.TOP | Graphics.LEFT:
            x += glyphMetrics[glyphSet][2] * (digitCount + 1);
            break;
         case Graphics.VCENTER | Graphics.HCENTER:
            // The shift binds after the multiply. Example: set 2 with 3 digits moves x right by 21
            // >> 1, which is 10.
            x += glyphMetrics[glyphSet][2] * (digitCount + 1) >> 1;
            y -= glyphMetrics[glyphSet][1] >> 1;
            break;
         case Graphics.VCENTER | Graphics.LEFT:
            x += glyphMetrics[glyphSet][2] * (digitCount + 1);
            y -= glyphMetrics[glyphSet][1] >> 1;
            break;
         case Graphics.VCENTER | Graphics.RIGHT:
            y -= glyphMetrics[glyphSet][1] >> 1;
            break;
         case Graphics.TOP | Graphics.HCENTER:
            x += glyphMetrics[glyphSet][2] * (digitCount + 1) >> 1;
            break;
         case Graphics.BOTTOM | Graphics.HCENTER:
            x += glyphMetrics[glyphSet][2] * (digitCount + 1) >> 1;
            y -= glyphMetrics[glyphSet][1];
            break;
         case Graphics.BOTTOM | Graphics.LEFT:
            x += glyphMetrics[glyphSet][2] * (digitCount + 1);
            y -= glyphMetrics[glyphSet][1];
            break;
         case Graphics.BOTTOM | Graphics.RIGHT:
            y -= glyphMetrics[glyphSet][1];
      }

      // Each glyph is clipped to a cell glyphMetrics[0] wide, and the strip image is shifted so
      // the cell for digit d, at d * glyphMetrics[0], lands in it. Example: set 2 (7,10,7), value
      // 42, anchor TOP | LEFT, x 100. x becomes 114, then '2' is drawn at 107 and '4' at 100, and the call
      // returns 2.
      do {
         x -= glyphMetrics[glyphSet][2];
         // The clip uses the cell width [0], while the step uses the advance [2]; for set 2 both
         // are 7.
         g.setClip(x, y, glyphMetrics[glyphSet][0], glyphMetrics[glyphSet][1]);
         // value % 10 takes the lowest digit first, which is why drawing starts at the right edge
         // and moves left.
         g.drawImage(ResourceTable.icons[glyphSet], x - value % 10 * glyphMetrics[glyphSet][0], y, Graphics.TOP | Graphics.LEFT);
         resetClip(g);
      } while ((value /= 10) != 0);

      return digitCount + 1;
   }

   /**
    * Returns DirectGraphics flip flags: horizontal, vertical or both.
    */
   public static int combineFlags(boolean flipX, boolean flipY) {
      if (flipX) {
         return flipY ? DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL : DirectGraphics.FLIP_HORIZONTAL;
      } else {
         return flipY ? DirectGraphics.FLIP_VERTICAL : 0;
      }
   }

   /**
    * The screen is taken as 640x360 throughout. Helpers call this so a clip left by drawDigits,
    * drawSpriteAt or setClipRect does not cut later drawing.
    */
   public static void resetClip(Graphics g) {
      g.setClip(0, 0, 640, 360);
   }

   public static void setClipRect(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
   }

   /**
    * Clamps the rectangle to the 640x360 screen before setting the clip. Example: x -10 and w 50
    * become x 0 and w 40, and y 350 with h 20 becomes h 10.
    */
   private static void clipAndSetRect(Graphics g, int x, int y, int w, int h) {
      if (y < 0) {
         h += y;
         y = 0;
      }

      if (y + h > 360) {
         h = 360 - y;
      }

      if (x < 0) {
         w += x;
         x = 0;
      }

      if (x + w > 640) {
         w = 640 - x;
      }

      setClipRect(g, x, y, w, h);
   }

   /**
    * Resets the clip first, as fillColorRect does, so an earlier narrow clip cannot limit the
    * fill.
    */
   public static void fillScreen(Graphics g, int color) {
      resetClip(g);
      g.setColor(color);
      g.fillRect(0, 0, 640, 360);
   }

   public static void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
      resetClip(g);
      g.setColor(color);
      g.fillRect(x, y, w, h);
   }

   public static void drawTextWithFlags(Graphics g, String text, int x, int y, int anchor, int color) {
      // Graphics.VCENTER is not accepted by drawString. It is replaced by BOTTOM and y moves down
      // half a font height, so VCENTER | HCENTER becomes BOTTOM | HCENTER.
      if ((anchor & Graphics.VCENTER) != 0) {
         y += GameText.halfFontHeight;
         anchor = anchor & ~Graphics.VCENTER | Graphics.BOTTOM;
      }

      g.setFont(GameText.font);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Unlike drawTextWithFlags, passes anchor straight to drawString, so a VCENTER anchor is not
    * converted here.
    */
   public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
      g.setFont(GameText.font);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Paints the text eight times in the outline color, once at each one-pixel offset around x,y,
    * then once in color on top, giving a one-pixel outline.
    */
   public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outline, int anchor) {
      g.setFont(GameText.font);
      g.setColor(outline);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x - 1, y - 1, anchor);
      g.drawString(text, x - 1, y + 1, anchor);
      g.drawString(text, x + 1, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Opens the message box and restarts its four-frame opening. messageNumber keeps whatever
    * showMessageWithValue last set.
    */
   public static void showMessage(String text, int color) {
      messageVisible = true;
      messageText = text;
      messageColor = color;
      MainGameCanvas.clearKeyState();
      messageTimer = 0;
      // Picks the opening shape: 0 grows vertically, 1 grows horizontally, and any other value
      // grows both ways.
      messageStyle = Rng.nextInt(0, 2);
   }

   public static void showMessageWithValue(String text, int color, int value) {
      messageVisible = true;
      messageText = text;
      messageColor = color;
      messageNumber = value;
      MainGameCanvas.clearKeyState();
      messageTimer = 0;
      messageStyle = Rng.nextInt(0, 2);
   }

   /**
    * Call once per frame. For the first four calls it only draws the growing box and returns, so
    * text and the dismiss check start on the fifth call.
    */
   public static void drawMessage(Graphics g) {
      if (messageVisible) {
         if (messageTimer < 4) {
            ++messageTimer;
            // Style 0 keeps width 156 and grows the height by 10 per frame around y 180, so frame
            // 4 gives y 160 and h 40. Style 1 keeps h 40 and widens by 39 per frame around x 320,
            // so frame 4 gives x 244 and w 156. The default case combines both.
            switch (messageStyle) {
               case 0:
                  drawStyledBox(g, 242, 180 - messageTimer * 5, 156, messageTimer * 10, 0);
                  return;
               case 1:
                  drawStyledBox(g, 320 - 19 * messageTimer, 160, 39 * messageTimer, 40, 0);
                  return;
               default:
                  drawStyledBox(g, 320 - 19 * messageTimer, 180 - messageTimer * 5, 39 * messageTimer, messageTimer * 10, 0);
                  return;
            }
         } else if (messageText.equals("获得经验")) {
            drawStyledBox(g, 242, 160, 156, 60, 0);
            // The text's top sits half a font height above y 180, which centres a single line in
            // the box spanning y 160 to 200.
            drawTextWithFlags(g, messageText, 320, 180 - GameText.halfFontHeight, Graphics.TOP | Graphics.HCENTER, messageColor);
            drawTextWithFlags(g, messageNumber + "", 320, 180 - GameText.halfFontHeight + 24, Graphics.TOP | Graphics.HCENTER, 16776960);
         } else {
            drawStyledBox(g, 182, 160, 276, 40, 0);
            drawTextWithFlags(g, messageText, 320, 180 - GameText.halfFontHeight, Graphics.TOP | Graphics.HCENTER, messageColor);
         }

         // Dismisses on a valid touch or any key. The touch is tested first, and || skips
         // consumeAnyKey when a touch is taken.
         if (TouchUi.consumeValidTouch() || MainGameCanvas.consumeAnyKey()) {
            messageVisible = false;
            MainGameCanvas.clearKeyState();
            messageText.endsWith("机会");
            // With smsAllowed and soundOn, dismissing a message that ends with either suffix
            // below opens screen -6 or -12.
            if (MainGameCanvas.smsAllowed && MainGameCanvas.soundOn) {
               if (messageText.endsWith("灵石不足")) {
                  MainGameCanvas.enterScreen(-6, true);
               }

               if (messageText.endsWith("灵气不足")) {
                  MainGameCanvas.enterScreen(-12, true);
               }
            }
         }

      }
   }

   public static void showPopup(String title, int titleColor, String subTitle, int subtitleColor) {
      popupVisible = true;
      popupTitle = title;
      popupTitleColor = titleColor;
      popupSubtitle = subTitle;
      popupSubtitleColor = subtitleColor;
      MainGameCanvas.clearKeyState();
      popupTimer = 0;
      popupStyle = Rng.nextInt(0, 2);
   }

   /**
    * Works like drawMessage, but the opening frames use break instead of return; text and input
    * still wait, because they sit in the else branch. The final box is 191 by 90 at 222,140, with
    * the title ending at y 178 and the subtitle starting at y 185.
    */
   public static void drawPopup(Graphics g) {
      if (popupVisible) {
         if (popupTimer < 4) {
            ++popupTimer;
            switch (popupStyle) {
               case 0:
                  // At frame 4, style 0 reaches y 140 and h 80 at width 166, and style 1 reaches x
                  // 240 and w 164.
                  drawStyledBox(g, 237, 180 - popupTimer * 10, 166, popupTimer * 20, 0);
                  break;
               case 1:
                  drawStyledBox(g, 320 - 20 * popupTimer, 140, 41 * popupTimer, 80, 0);
                  break;
               default:
                  drawStyledBox(g, 320 - 20 * popupTimer, 180 - popupTimer * 10, 41 * popupTimer, popupTimer * 20, 0);
            }
         } else {
            drawStyledBox(g, 222, 140, 191, 90, 0);
            drawTextWithFlags(g, popupTitle, 320, 178, Graphics.BOTTOM | Graphics.HCENTER, popupTitleColor);
            drawTextWithFlags(g, popupSubtitle, 320, 185, Graphics.TOP | Graphics.HCENTER, popupSubtitleColor);
            if (TouchUi.consumeValidTouch() || MainGameCanvas.consumeAnyKey()) {
               popupVisible = false;
               MainGameCanvas.clearKeyState();
            }
         }

      }
   }

   /**
    * A 176 by 208 panel at 232,76, centred horizontally on x 320.
    */
   public static void drawDefaultPanel(Graphics g) {
      drawPanelBackground(g, 232, 76, 176, 208);
   }

   /**
    * Uses drawIconFrame style 9 with fixed border and fill colors; the colorInner of 0 is passed,
    * but style 9 never reads it.
    */
   public static void drawPanelBackground(Graphics g, int x, int y, int w, int h) {
      drawIconFrame(g, x, y, w, h, 9, 6681077, 2427161, 0);
   }

   /**
    * Glyphs are 16x16 bitmaps of 32 bytes in ResourceTable.glyphData, two bytes per row with the high bit
    * leftmost. anchor uses Graphics anchor values measured on a box count * 16 wide and 16 tall;
    * for example, 3 glyphs with anchor TOP | HCENTER shift x left by 24. A paletteIndex of -1 draws in color.
    * Values 0..5 pick a glyphRowPalette row with one color per glyph row, and color is then unused.
    */
   public static void drawShortGlyphs(Graphics g, short[] glyphIndices, int x, int y, int color, int paletteIndex, int anchor) {
      int count = glyphIndices.length;
      switch (anchor) {
         case Graphics.VCENTER | Graphics.HCENTER:
            x -= 16 * count >> 1;
            y -= 8;
            break;
         case Graphics.VCENTER | Graphics.LEFT:
            y -= 8;
            break;
         case Graphics.VCENTER | Graphics.RIGHT:
            x -= 16 * count;
            y -= 8;
            break;
         case Graphics.TOP | Graphics.HCENTER:
            x -= 16 * count >> 1;
            break;
         case Graphics.TOP | Graphics.RIGHT:
            x -= 16 * count;
            break;
         case Graphics.BOTTOM | Graphics.HCENTER:
            x -= 16 * count >> 1;
            y -= 16;
            break;
         case Graphics.BOTTOM | Graphics.LEFT:
            y -= 16;
            break;
         case Graphics.BOTTOM | Graphics.RIGHT:
            x -= 16 * count;
            y -= 16;
      }

      // The color is set once for the mono path; the colored path replaces it row by row.
      g.setColor(color);
      resetClip(g);
      // One 32-byte scratch copy per call holds the current glyph, taken from offset
      // glyphIndices[i] * 32 in ResourceTable.glyphData.
      byte[] glyphData = new byte[32];

      for(int i = 0; i < count; ++i) {
         System.arraycopy(ResourceTable.glyphData, glyphIndices[i] * 32, glyphData, 0, 32);
         if (paletteIndex == -1) {
            drawGlyphMono(g, glyphData, x + i * 16, y);
         } else {
            drawGlyphColored(g, glyphData, paletteIndex, x + i * 16, y);
         }
      }

   }

   /**
    * Plots each set bit as a one-pixel line in the current color. The mask 128 >> bit tests bits
    * from the high end, so byte 2*row gives the left 8 pixels and byte 2*row+1 the right 8.
    */
   private static void drawGlyphMono(Graphics g, byte[] glyphData, int x, int y) {
      for(int row = 0; row < 16; ++row) {
         for(int half = 0; half < 2; ++half) {
            for(int bit = 0; bit < 8; ++bit) {
               if ((glyphData[row * 2 + half] & 128 >> bit) != 0) {
                  g.drawLine(x + half * 8 + bit, y + row, x + half * 8 + bit, y + row);
               }
            }
         }
      }

   }

   /**
    * Uses the same bit walk as drawGlyphMono, but switches color per row from
    * glyphRowPalette[paletteIndex], so each of the 16 rows gets its own color.
    */
   private static void drawGlyphColored(Graphics g, byte[] glyphData, int paletteIndex, int x, int y) {
      for(int row = 0; row < 16; ++row) {
         g.setColor(glyphRowPalette[paletteIndex][row]);

         for(int half = 0; half < 2; ++half) {
            for(int bit = 0; bit < 8; ++bit) {
               if ((glyphData[row * 2 + half] & 128 >> bit) != 0) {
                  g.drawLine(x + half * 8 + bit, y + row, x + half * 8 + bit, y + row);
               }
            }
         }
      }

   }

   /**
    * The footer texts sit 2 px in from the left and right screen edges, with their bottoms at y
    * 358.
    */
   public static void drawFooter(Graphics g, String leftText, String rightText, int color) {
      drawTextWithFlags(g, leftText, 2, 358, Graphics.BOTTOM | Graphics.LEFT, color);
      drawTextWithFlags(g, rightText, 638, 358, Graphics.BOTTOM | Graphics.RIGHT, color);
   }

   /**
    * transform 0 uses the plain MIDP drawImage. Any other value goes through Nokia DirectGraphics,
    * which takes flags such as those built by combineFlags.
    */
   public static void drawImageMode(Graphics g, Image image, int transform, int x, int y, int anchor) {
      if (transform == 0) {
         g.drawImage(image, x, y, anchor);
      } else {
         DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, transform);
      }

   }

   /**
    * Clips to the w by h destination rectangle at dx,dy and draws the whole image shifted by
    * -sx,-sy, so only the source rectangle at sx,sy shows. A transformFlags of 17 is handled as no
    * transform.
    */
   public static void drawSpriteAt(Graphics g, Image image, int sx, int sy, int w, int h, int transformFlags, int dx, int dy) {
      setClipRect(g, dx, dy, w, h);
      if (transformFlags == 17) {
         transformFlags = 0;
      }

      if (transformFlags == 0) {
         g.drawImage(image, dx - sx, dy - sy, 0);
      } else {
         // Flipping mirrors the whole image, so the source rectangle is mirrored too. Example:
         // image 100 wide, sx 10, w 20 gives sx 70.
         if ((transformFlags & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            sx = image.getWidth() - sx - w;
         }

         if ((transformFlags & DirectGraphics.FLIP_VERTICAL) != 0) {
            sy = image.getHeight() - sy - h;
         }

         DirectUtils.getDirectGraphics(g).drawImage(image, dx - sx, dy - sy, 0, transformFlags);
      }

   }

   /**
    * Same as drawSpriteAt, except that clipAndSetRect first clamps the clip to the screen, and a
    * transformFlags of 17 is not mapped to 0.
    */
   public static void drawSpriteAtClamped(Graphics g, Image image, int sx, int sy, int w, int h, int transformFlags, int dx, int dy) {
      clipAndSetRect(g, dx, dy, w, h);
      if (transformFlags == 0) {
         g.drawImage(image, dx - sx, dy - sy, 0);
      } else {
         if ((transformFlags & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            sx = image.getWidth() - sx - w;
         }

         if ((transformFlags & DirectGraphics.FLIP_VERTICAL) != 0) {
            sy = image.getHeight() - sy - h;
         }

         DirectUtils.getDirectGraphics(g).drawImage(image, dx - sx, dy - sy, 0, transformFlags);
      }

   }

   /**
    * Starts a burst of count particles at source's position, converted to screen space, in slot
    * particleNext, then advances particleNext. A count of 0 or less becomes 1.
    */
   public static void spawnBurst(int count, Enemy source) {
      if (count <= 0) {
         count = 1;
      }

      // Resetting both ticks here also affects every emitter still running, since all emitters
      // share these counters.
      particleTick = 0;
      lastBurstTick = 0;
      // New particle arrays are allocated for the slot, which drops any particles an earlier burst
      // still had there.
      burstActive[particleNext] = 1;
      burstSize[particleNext] = count;
      particleState[particleNext] = new int[burstSize[particleNext]][8];
      sparklePhase[particleNext] = new int[count];

      for(int index = 0; index < burstSize[particleNext]; ++index) {
         // Directions [5] and [6] are -1 or 1, depending on whether nextInt gives 0 or 1. The
         // speeds take the nextInt(6, 10) result with the opposite sign, so adding the direction
         // each frame brings them toward zero. Example: with [5] at 1 and a speed of -8, x moves
         // right by 7, 6 and so on down to 1 over seven frames, then stops.
         particleState[particleNext][index][5] = (Rng.nextInt(0, 1) << 1) - 1;
         particleState[particleNext][index][6] = (Rng.nextInt(0, 1) << 1) - 1;
         particleState[particleNext][index][0] = source.x - Camera.getX() - 8;
         particleState[particleNext][index][1] = source.y - Camera.getY() - 20;
         particleState[particleNext][index][2] = -particleState[particleNext][index][5] * Rng.nextInt(6, 10);
         particleState[particleNext][index][3] = -particleState[particleNext][index][6] * Rng.nextInt(6, 10);
         particleState[particleNext][index][4] = 0;
         particleState[particleNext][index][7] = 0;
         sparklePhase[particleNext][index] = Rng.nextInt(0, 8);
      }

      ++particleNext;
      if (particleNext >= emitterCount) {
         particleNext = 0;
      }

   }

   /**
    * Advances and draws every active burst; call once per frame. Each particle passes through
    * phase 0, where its speeds shrink to zero, then a rest, then phase 1, where it moves back
    * toward the screen's top-left at a fixed speed. It ends in phase -1 once its y falls below its
    * y speed.
    */
   public static void updateBursts(Graphics g) {
      for(int emitter = 0; emitter < emitterCount; ++emitter) {
         if (burstActive[emitter] > 0) {
            // particleTick goes up once per active emitter per call, not once per frame.
            ++particleTick;

            for(int particle = 0; particle < burstSize[emitter]; ++particle) {
               if (particleState[emitter][particle][4] > -1) {
                  // The finish test runs in every phase. Once y is smaller than the y speed, the
                  // particle stops being drawn and counts toward the end of its burst.
                  if (particleState[emitter][particle][1] < particleState[emitter][particle][3]) {
                     // The hint animation is restarted with animation 1 at most once every two
                     // ticks, however many particles finish together.
                     if (particleTick - lastBurstTick > 1) {
                        lastBurstTick = particleTick;
                        ResourceTable.hintAnimation.setAnimation((byte)1);
                     }

                     particleState[emitter][particle][4] = -1;
                     ++burstActive[emitter];
                  } else {
                     if (particleState[emitter][particle][4] == 0) {
                        // A speed already at zero stays there, so the axis that reaches zero first
                        // stays still while the other keeps slowing.
                        if (Math.abs(particleState[emitter][particle][2]) > 0) {
                           particleState[emitter][particle][2] += particleState[emitter][particle][5];
                        }

                        if (Math.abs(particleState[emitter][particle][3]) > 0) {
                           particleState[emitter][particle][3] += particleState[emitter][particle][6];
                        }

                        // Each frame with both speeds at zero counts a rest in [7]. On the third
                        // rest frame the particle switches to phase 1, with speeds of one eighth
                        // of its x and y (plus 1 on y), and moves at those speeds in the same
                        // frame. Example: at 160,80 the speeds become 20 and 11, and the particle
                        // finishes on the eighth frame, when y is 3 and below 11.
                        if (particleState[emitter][particle][2] == 0 && particleState[emitter][particle][3] == 0) {
                           ++particleState[emitter][particle][7];
                           if (particleState[emitter][particle][7] % 3 == 0) {
                              particleState[emitter][particle][4] = 1;
                              particleState[emitter][particle][2] = particleState[emitter][particle][0] >> 3;
                              particleState[emitter][particle][3] = (particleState[emitter][particle][1] >> 3) + 1;
                           }
                        }
                     }

                     // Positions move by minus the speed, so a negative speed moves the particle
                     // right or down.
                     particleState[emitter][particle][0] -= particleState[emitter][particle][2];
                     particleState[emitter][particle][1] -= particleState[emitter][particle][3];
                     drawSparkle(g, particleState[emitter][particle][0], particleState[emitter][particle][1], 10, 10, sparklePhase[emitter][particle]);
                     ++sparklePhase[emitter][particle];
                  }
               }
            }

            // burstActive starts at 1 and gains 1 per finished particle, so this frees the slot
            // once all burstSize particles are done.
            if (burstActive[emitter] - 1 >= burstSize[emitter]) {
               burstActive[emitter] = 0;
            }
         }
      }

   }

   /**
    * Draws a sparkle in a w by h box: a plus for phase % 8 of 0 to 3 and an X for 4 to 7, so the
    * shape flips every four frames. A 3 by 3 filled square sits near the centre. Example: w 10
    * puts the square at x+4 through x+6.
    */
   private static void drawSparkle(Graphics g, int x, int y, int w, int h, int phase) {
      resetClip(g);
      int sparkleColor = 15310064;
      g.setColor(sparkleColor);
      if (phase % 8 < 4) {
         g.drawLine(x + (w >> 1), y, x + (w >> 1), y + h);
         g.drawLine(x, y + (h >> 1), x + w, y + (h >> 1));
      } else {
         g.drawLine(x, y, x + w, y + h);
         g.drawLine(x, y + h, x + w, y);
      }

      fillColorRect(g, x + (w - 3 >> 1) + 1, y + (h - 3 >> 1) + 1, 3, 3, 16777215);
   }

   /**
    * Styles not listed, including 0, 1, 2, 11 and 14, draw nothing beyond resetting the clip.
    * colorInner is read only by styles 5 and 10.
    */
   public static void drawIconFrame(Graphics g, int x, int y, int w, int h, int style, int colorOuter, int colorMid, int colorInner) {
      resetClip(g);
      switch (style) {
         case 0:
         case 1:
         case 2:
         case 14:
         default:
            break;
         case 3:
            g.setColor(colorOuter);
            g.drawRect(x, y, w, h);
            break;
         // Style 3 is a plain outline. Style 4 draws only the two side edges, each stopping 10 px
         // short of the top and bottom.
         case 4:
            g.setColor(colorOuter);
            g.drawLine(x, y + 10, x, y + h - 10);
            g.drawLine(x + w - 1, y + 10, x + w - 1, y + h - 10);
            break;
         case 5:
            g.setColor(colorMid);
            // Style 5 fills between x+10 and x+w-10, then draws colorOuter and colorInner rows at
            // the top and bottom, leaving 10 px at each side unpainted.
            g.fillRect(x + 10, y + 1, w - 20, h - 1);
            g.setColor(colorOuter);
            g.drawLine(x + 10, y, x + w - 10, y);
            g.drawLine(x + 10, y + h, x + w - 10, y + h);
            g.setColor(colorInner);
            g.drawLine(x + 10, y + 1, x + w - 10, y + 1);
            g.drawLine(x + 10, y + h - 1, x + w - 10, y + h - 1);
            break;
         // Styles 6 and 8 draw the same filled box with a colorOuter border; style 7 adds nested
         // square marks in each corner.
         case 6:
            g.setColor(colorMid);
            g.fillRect(x, y, w, h);
            g.setColor(colorOuter);
            g.drawLine(x, y, x + w, y);
            g.drawLine(x, y, x, y + h);
            g.drawLine(x + w, y, x + w, y + h);
            g.drawLine(x, y + h, x + w, y + h);
            break;
         case 7:
            g.setColor(colorMid);
            g.fillRect(x, y, w, h);
            g.setColor(colorOuter);
            g.drawLine(x, y, x + w, y);
            g.drawLine(x, y, x, y + h);
            g.drawLine(x + w, y, x + w, y + h);
            g.drawLine(x, y + h, x + w, y + h);
            g.drawRect(x + 2, y + 2, 8, 7);
            g.drawRect(x, y, 12, 12);
            g.drawRect(x + w - 10, y + 2, 8, 7);
            g.drawRect(x + w - 12, y, 12, 12);
            g.drawRect(x + 2, y + h - 10, 8, 7);
            g.drawRect(x, y + h - 12, 12, 12);
            g.drawRect(x + w - 10, y + h - 10, 8, 7);
            g.drawRect(x + w - 12, y + h - 12, 12, 12);
            break;
         case 8:
            g.setColor(colorMid);
            g.fillRect(x, y, w, h);
            g.setColor(colorOuter);
            g.drawLine(x, y, x + w, y);
            g.drawLine(x, y, x, y + h);
            g.drawLine(x + w, y, x + w, y + h);
            g.drawLine(x, y + h, x + w, y + h);
            break;
         // Style 9 builds a stepped body from five fills. Strips inset 10 px and then 5 px sit at
         // the top and bottom around a full-width middle, and their heights add up to h: 6 + 5 +
         // (h - 22) + 5 + 6. The colorOuter lines and small squares that follow trace the outline
         // and one corner pattern per corner.
         case 9:
            g.setColor(colorMid);
            g.fillRect(x + 10, y, w - 20, 6);
            g.fillRect(x + 5, y + 6, w - 10, 5);
            g.fillRect(x, y + 11, w, h - 22);
            g.fillRect(x + 5, y + h - 11, w - 10, 5);
            g.fillRect(x + 10, y + h - 6, w - 20, 6);
            g.setColor(colorOuter);
            g.drawLine(x + 10, y - 1, x + w - 11, y - 1);
            g.drawLine(x - 1, y + 11, x - 1, y + h - 12);
            g.drawLine(x + w, y + 10, x + w, y + h - 12);
            g.drawLine(x + 9, y + h, x + w - 11, y + h);
            g.drawLine(x, y + 11, x + 3, y + 11);
            g.fillRect(x + 1, y + 13, 4, 4);
            g.drawLine(x + 4, y + 6, x + 4, y + 11);
            g.fillRect(x + 6, y + 7, 4, 4);
            g.drawLine(x + 4, y + 5, x + 9, y + 5);
            g.fillRect(x + 12, y + 2, 4, 3);
            g.drawLine(x + 9, y + 5, x + 9, y - 1);
            g.drawLine(x, y + 18, x + 5, y + 18);
            g.drawLine(x + 6, y + 12, x + 6, y + 18);
            g.drawLine(x + 6, y + 12, x + 12, y + 12);
            g.drawLine(x + 12, y + 12, x + 12, y + 6);
            g.drawLine(x + 12, y + 6, x + 16, y + 6);
            g.drawLine(x + 17, y + 6, x + 17, y);
            g.drawLine(x - 1, y + h - 11, x + 4, y + h - 11);
            g.fillRect(x + 1, y + h - 16, 4, 4);
            g.drawLine(x + 4, y + h - 6, x + 4, y + h - 11);
            g.fillRect(x + 6, y + h - 11, 4, 4);
            g.drawLine(x + 4, y + h - 6, x + 9, y + h - 6);
            g.fillRect(x + 12, y + h - 5, 4, 3);
            g.drawLine(x + 9, y + h - 5, x + 9, y + h - 1);
            g.drawLine(x, y + h - 18, x + 5, y + h - 18);
            g.drawLine(x + 6, y + h - 13, x + 6, y + h - 18);
            g.drawLine(x + 6, y + h - 13, x + 12, y + h - 13);
            g.drawLine(x + 12, y + h - 12, x + 12, y + h - 7);
            g.drawLine(x + 12, y + h - 7, x + 16, y + h - 7);
            g.drawLine(x + 17, y + h - 7, x + 17, y + h - 1);
            g.drawLine(x + w - 5, y + 10, x + w, y + 10);
            g.fillRect(x + w - 5, y + 13, 4, 4);
            g.drawLine(x + w - 5, y + 6, x + w - 5, y + 10);
            g.fillRect(x + w - 10, y + 7, 4, 4);
            g.drawLine(x + w - 5, y + 5, x + w - 10, y + 5);
            g.fillRect(x + w - 15, y + 2, 4, 3);
            g.drawLine(x + w - 10, y + 5, x + w - 10, y - 1);
            g.drawLine(x + w, y + 18, x + w - 7, y + 18);
            g.drawLine(x + w - 7, y + 12, x + w - 7, y + 18);
            g.drawLine(x + w - 7, y + 12, x + w - 12, y + 12);
            g.drawLine(x + w - 13, y + 12, x + w - 13, y + 6);
            g.drawLine(x + w - 13, y + 6, x + w - 16, y + 6);
            g.drawLine(x + w - 17, y + 6, x + w - 17, y);
            g.drawLine(x + w - 5, y + h - 11, x + w, y + h - 11);
            g.fillRect(x + w - 5, y + h - 16, 4, 4);
            g.drawLine(x + w - 5, y + h - 7, x + w - 5, y + h - 11);
            g.fillRect(x + w - 10, y + h - 11, 4, 4);
            g.drawLine(x + w - 5, y + h - 6, x + w - 10, y + h - 6);
            g.fillRect(x + w - 16, y + h - 5, 4, 3);
            g.drawLine(x + w - 10, y + h - 5, x + w - 10, y + h);
            g.drawLine(x + w, y + h - 18, x + w - 7, y + h - 18);
            g.drawLine(x + w - 7, y + h - 13, x + w - 7, y + h - 18);
            g.drawLine(x + w - 7, y + h - 13, x + w - 12, y + h - 13);
            g.drawLine(x + w - 13, y + h - 13, x + w - 13, y + h - 7);
            g.drawLine(x + w - 13, y + h - 7, x + w - 18, y + h - 7);
            g.drawLine(x + w - 18, y + h - 6, x + w - 18, y + h);
            break;
         // Style 10 draws a colorOuter rectangle and a colorInner one a pixel outside it, with the
         // outer one's corners left open.
         case 10:
            g.setColor(colorOuter);
            g.drawLine(x, y, x + w, y);
            g.drawLine(x, y, x, y + h);
            g.drawLine(x + w, y, x + w, y + h);
            g.drawLine(x, y + h, x + w, y + h);
            g.setColor(colorInner);
            g.drawLine(x + 1, y - 1, x + w - 1, y - 1);
            g.drawLine(x - 1, y + 1, x - 1, y + h - 1);
            g.drawLine(x + w + 1, y + 1, x + w + 1, y + h - 1);
            g.drawLine(x + 1, y + h + 1, x + w - 1, y + h + 1);
            break;
         // Style 12 fills one pixel inside the edges. It then draws colorOuter edge lines that
         // leave 7 to 8 px open at each corner, and a black line just inside each of them.
         case 12:
            g.setColor(colorMid);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(colorOuter);
            g.drawLine(x + 8, y, x + w - 8, y);
            g.drawLine(x, y + 7, x, y + h - 7);
            g.drawLine(x + w - 1, y + 7, x + w - 1, y + h - 7);
            g.drawLine(x + 8, y + h - 1, x + w - 8, y + h - 1);
            g.setColor(0);
            g.drawLine(x + 8, y + 1, x + w - 8, y + 1);
            g.drawLine(x + 1, y + 7, x + 1, y + h - 7);
            g.drawLine(x + w - 2, y + 7, x + w - 2, y + h - 7);
            g.drawLine(x + 8, y + h - 2, x + w - 8, y + h - 2);
            break;
         case 13:
            g.setColor(colorOuter);
            g.drawLine(x + 5, y, x + w - 5, y);
            g.drawLine(x, y + 5, x + 4, y + 5);
            g.drawLine(x + 5, y, x + 5, y + 5);
            g.drawLine(x, y + 5, x, y + h);
            g.drawLine(x + w, y + 5, x + w, y + h);
            g.drawLine(x + w - 5, y, x + w - 5, y + 5);
            g.drawLine(x + w - 4, y + 5, x + w, y + 5);
            break;
         case 15:
            g.setColor(colorOuter);
            g.drawLine(x + 5, y, x + w - 5, y);
            // Style 15 also draws below the box, down to y+h+5, and adds small rectangle pairs at
            // both top corners, as style 16 does.
            g.drawLine(x + 5, y + h + 5, x + w - 5, y + h + 5);
            g.drawLine(x, y + 9, x, y + h);
            g.drawLine(x + w, y + 9, x + w, y + h);
            g.drawLine(x, y + h, x + 4, y + h);
            g.drawLine(x + 5, y + h, x + 5, y + h + 5);
            g.drawLine(x + w - 5, y + h, x + w - 5, y + h + 5);
            g.drawLine(x + w - 4, y + h, x + w, y + h);
            g.drawRect(x - 2, y, 8, 9);
            g.drawRect(x, y + 2, 4, 5);
            g.drawRect(x + w - 6, y, 8, 9);
            g.drawRect(x + w - 4, y + 2, 4, 5);
            break;
         case 16:
            g.setColor(colorOuter);
            g.drawLine(x + 5, y, x + w - 5, y);
            g.drawLine(x, y + 9, x, y + h);
            g.drawLine(x + w, y + 9, x + w, y + h);
            g.drawRect(x - 2, y, 8, 9);
            g.drawRect(x, y + 2, 4, 5);
            g.drawRect(x + w - 6, y, 8, 9);
            g.drawRect(x + w - 4, y + 2, 4, 5);
      }

   }

   /**
    * Draws value+1 over max, so value is 0-based and shown 1-based. Nothing is drawn for max below
    * 2 or a negative value. Example: value 2 with max 9 shows 3 and 9.
    */
   public static void drawListPosition(Graphics g, int x, int y, int offsetY, int max, int value) {
      if (max < 2) {
         return;
      }

      if (value < 0) {
         return;
      }

      resetClip(g);
      // Also skipped in screenMode 5, and when screenMode is 0 and the current status code is
      // 65. In that case menuItems must have an entry at menuTab.
      if (GameState.screenMode != 5) {
         if (GameState.screenMode == 0 && GameState.menuItems != null && GameState.menuItems[GameState.menuTab] == 65) {
            return;
         }

         // The first number ends at x+5, where the separator cell starts, and max starts at x+10.
         drawDigits(g, value + 1, x + 5, y + offsetY + 12, 2, Graphics.TOP | Graphics.RIGHT);
         drawSpriteAt(g, ResourceTable.icons[2], 70, 0, 7, 10, 0, x + 5, y + offsetY + 12);
         drawDigits(g, max, x + 5 + 5, y + offsetY + 12, 2, Graphics.TOP | Graphics.LEFT);
      }

   }

   public static void drawSlotEntry(Graphics g, int x, int y, int value, int max, int width, int index) {
      // A value above max is shown as max. Rows are 18 px apart by index, and the label comes from
      // ResourceTable.labels[9 + index].
      if (value > max) {
         value = max;
      }

      // Uses the same number layout as drawExpPanel, placed around x + width/2 + 25; for example,
      // width 100 puts the separator at x+75.
      drawShortGlyphs(g, ResourceTable.labels[9 + index], x, y + 18 * index, 16777215, -1, 0);
      drawDigits(g, value, x + (width >> 1) + 25, y + 18 * index + 4, 2, Graphics.TOP | Graphics.RIGHT);
      drawSpriteAt(g, ResourceTable.icons[2], 70, 0, 7, 10, 0, x + (width >> 1) + 25, y + 18 * index + 4);
      drawDigits(g, max, x + (width >> 1) + 5 + 25, y + 18 * index + 4, 2, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Mode 0 only tints. Modes 1 and 2 tint with the alpha passed in, then step
    * MainGameCanvas.overlayAlpha, so the change shows on the next call. Any other mode draws
    * nothing.
    */
   private static void drawModeOverlay(Graphics g, int color, int alpha, int mode) {
      switch (mode) {
         case 0:
            fillScreenAlpha(g, color, alpha);
            break;
         case 1:
            fillScreenAlpha(g, color, alpha);
            // Fade-out: subtracts fadeStep and stops at 0. Example: alpha 40 with step 16 gives
            // 24, then 8, then 0.
            if (MainGameCanvas.overlayAlpha > MainGameCanvas.fadeStep) {
               MainGameCanvas.overlayAlpha = MainGameCanvas.overlayAlpha - MainGameCanvas.fadeStep;
            } else {
               MainGameCanvas.overlayAlpha = 0;
            }
            break;
         case 2:
            fillScreenAlpha(g, color, alpha);
            // Fade-in: adds fadeStep while the result stays below 255, otherwise sets 255.
            // Example: step 16 from 200 gives 216, 232, 248, then 255.
            if (MainGameCanvas.overlayAlpha < 255 - MainGameCanvas.fadeStep) {
               MainGameCanvas.overlayAlpha = MainGameCanvas.overlayAlpha + MainGameCanvas.fadeStep;
            } else {
               MainGameCanvas.overlayAlpha = 255;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Must run with a nonzero driftMode before updateDriftSprites, which sets and draws every
    * ResourceTable.driftSprites entry; each index also writes into the drift arrays.
    */
   public static void initDriftSprites() {
      // Slot 0 is loaded from "304" and every other slot is a copy of it. With driftMode 0,
      // ResourceTable.driftSprites is left untouched.
      if (driftMode != 0) {
         for(int index = 0; index < ResourceTable.driftSprites.length; ++index) {
            if (index == 0) {
               ResourceTable.driftSprites[index] = ResourceTable.createAnimation("304");
            } else {
               ResourceTable.driftSprites[index] = Enemy.copyOf(ResourceTable.driftSprites[0]);
            }

            ResourceTable.driftSprites[index].rangeMaxX = 80;
            ResourceTable.driftSprites[index].rangeMinX = -80;
            ResourceTable.driftSprites[index].rangeMinY = -127;
            ResourceTable.driftSprites[index].rangeMaxY = 127;
            ResourceTable.driftSprites[index].setVisible(true);
            // Start positions are random within Camera.width() and Camera.height() as they are
            // when this runs.
            driftX[index] = Rng.nextInt(0, Camera.width());
            driftY[index] = Rng.nextInt(0, Camera.height());
            driftSpeed[index] = Rng.nextInt(1, 4);
            // Every drift sprite starts moving left from a random screen position, at a speed from
            // nextInt(1, 4) per call.
            driftMoveLeft[index] = true;
         }

      }
   }

   /**
    * Moves each drift sprite by its speed, respawns it at a screen edge once it is more than 100
    * px outside the camera width, and draws it.
    */
   private static void updateDriftSprites(Graphics g) {
      if (driftMode != 0) {
         for(int index = 0; index < ResourceTable.driftSprites.length; ++index) {
            if (driftMoveLeft[index]) {
               driftX[index] -= driftSpeed[index];
            } else {
               driftX[index] += driftSpeed[index];
            }

            // A drift sprite that leaves the tested range restarts at the right edge moving left or at
            // the left edge moving right, with a new row and speed.
            if (driftX[index] + 100 < 0 || driftX[index] > Camera.width() + 100) {
               // Example with width 640: a sprite moving left wraps once x is -101 or less. If the
               // pick is 0 it reappears at x 640 moving left; otherwise it reappears at x 0 moving
               // right.
               if (Rng.nextInt(0, 1) == 0) {
                  driftX[index] = Camera.width();
                  driftY[index] = Rng.nextInt(0, Camera.height());
                  driftMoveLeft[index] = true;
               } else {
                  driftX[index] = 0;
                  driftY[index] = Rng.nextInt(0, Camera.height());
                  driftMoveLeft[index] = false;
               }

               driftSpeed[index] = Rng.nextInt(1, 4);
            }

            // driftX and driftY are set on the sprite directly, with no camera offset added.
            ResourceTable.driftSprites[index].setX(driftX[index]);
            ResourceTable.driftSprites[index].setY(driftY[index]);
            ResourceTable.driftSprites[index].draw(g);
         }

      }
   }
}
