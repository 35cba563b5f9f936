/*
 * Drives the game's main loop and input on a full-screen MIDP canvas. run() loops until
 * quitRequested is set. Each pass applies any state queued by setState through initState, then
 * updates through one of three handlers chosen by state number (below 6, below 40, the rest), and
 * paint() uses the same split. Key and pointer callbacks only record into static fields, which the
 * handlers poll through consumeKey, consumeTap, isPointerInside and consumeButton. drawTransition
 * slides two bottom-corner overlays away and back whenever their target changes.
 */
package com.renrolia.circuit;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.Painter;
import unnamed.PixelFont;

public final class CircuitCanvas extends Canvas implements Runnable {

   /**
    * Overlay ids drawn in the left and right corners by drawTransition, where -1 draws nothing;
    * each changes only when its slide-out reaches zero.
    */
   private static int leftSprite = -1;
   private static int rightSprite = -1;
   static int leftFrame = -1;
   static int rightFrame = -1;
   /**
    * currentState is the active state and pendingState the one setState queued; initState copies
    * pending into current at the top of the next pass and keeps the old value in previousState.
    */
   static int currentState;
   private static int pendingState;
   static int previousState;
   /**
    * stateTicks grows by frameDelta per update while stateFrames grows by one, and initState
    * resets both to zero.
    */
   private static int stateTicks;
   static int stateFrames;
   static boolean statePending;
   /**
    * Target rate; frameMillis is its integer period, 1000 / 30 = 33 ms, which run recomputes.
    */
   static int fps = 30;
   private static int frameMillis = 1000 / fps;
   public static boolean paused;
   static boolean quitRequested = false;
   public static CircuitCanvas instance;
   private static Circuit app;
   private static int[] maxStrings = {64};
   static int langIndex = -1;
   static String[] languageFiles = {"/en.lng", "/es.lng", "/br.lng"};
   static String[] languageStrings = new String[maxStrings[0]];
   static String[] languageNames = {"English", "Espa\u00f1ol", "Brasileiro", "Language", "Idioma", "Idioma"};
   public static int settingOff = 0;
   public static int settingOn = 1;
   /**
    * Slide phase per corner: 0 idle, 1 sliding out toward offset 0, 2 sliding back toward the full
    * size.
    */
   private static int leftPhase;
   private static int rightPhase;
   // slide offsets are 16.16 fixed point
   private static int slideMaxX = SpriteSheet.spriteTable[SpriteSheet.spriteIds[0]][3] << 16;
   private static int slideMaxY = SpriteSheet.spriteTable[SpriteSheet.spriteIds[0]][4] << 16;
   /**
    * One twelfth of the full slide per call, since the *30/30 cancels. For a 40-pixel sprite,
    * slideMaxX is 2621440 and stepX is 218453, so 12 steps leave leftX at 4 and the 13th clamps it
    * to 0.
    */
   private static final int stepX = slideMaxX / 12 * 30 / 30;
   private static final int stepY = slideMaxY / 12 * 30 / 30;
   /**
    * Y of the button sprite drawn over a corner panel: 296 plus the corner sprite's height minus
    * the height of sprite 7.
    */
   public static final int bottomY = 296 + SpriteSheet.spriteTable[SpriteSheet.spriteIds[0]][4] - SpriteSheet.spriteTable[7][4];
   /**
    * Offsets start at full size with phase 0, so the first target change slides out from full.
    */
   private static int leftX = slideMaxX;
   private static int leftY = slideMaxY;
   private static int rightX = slideMaxX;
   private static int rightY = slideMaxY;
   public static int frameCount;
   private static int frameDelta;
   static long frameNow;
   static long lastFrameMillis;
   static long pausedMillis;
   private static long hideStartMillis;
   static Painter screen = new Painter(240, 300);
   private static PixelFont font;
   /**
    * Font line height minus 2; barY centres the loading bar on y 150, so a line height of 10 gives
    * lineHeight 8 and barY 146.
    */
   private static int lineHeight = (font = PixelFont.create(0, 1, 8)).getLineHeight() - 2;
   private static int barY = 150 - (lineHeight >> 1);
   /**
    * Bit index equals the key id passed to consumeKey: 0 up, 1 down, 2 left, 3 right, 4 fire, 5
    * and 6 for key codes 21/22 and -21/-22, 10 to 19 for digits 0 to 9.
    */
   private static int keyMask;
   static boolean pointerSupported = false;
   static int[] pointerX = new int[2];
   static int[] pointerY = new int[2];
   /**
    * Where the current press began; consumeButton compares it with the current position.
    */
   private static int[] prevPointerX = new int[2];
   static int[] prevPointerY = new int[2];
   /**
    * 0 released, 1 pressed, 2 dragged; pointerHold counts press and drag events since the last
    * release.
    */
   private static int[] pointerState = {0, 0};
   private static int pointerHold = 0;
   private static int softKeyWidth = SpriteSheet.spriteTable[15][3];
   static final int softKeyHeight = SpriteSheet.spriteTable[15][4];
   /**
    * Set while a press that began in the matching bottom-corner zone is held; drawTransition then
    * picks the pressed button frame.
    */
   static boolean leftButton;
   static boolean rightButton;
   private static boolean centerButton;
   static boolean vibrateEnabled = true;
   /**
    * Set in run from Display.vibrate(0), which returns false when the device cannot vibrate.
    */
   static boolean vibrateAvailable = false;
   private static char[] charTable = new char[100];
   /**
    * Seeded with 0 in the static block, so each launch starts from the same sequence.
    */
   public static Random random;
   static {
      int i;
      for(i = 0; i < 100; ++i) {
         charTable[i] = (char)i;
      }

      random = new Random(0L);
   }


   /**
    * Called once per frame with the wanted overlay ids. A new target first sets phase 1 with no
    * movement on that call. Phase 1 then shrinks the offsets by one step per call until X reaches
    * 0, swaps in the target, and phase 2 grows them back to full size and returns to idle. The
    * 16.16 offsets are shifted to pixels before drawing.
    */
   static void drawTransition(Painter painter, int leftTarget, int rightTarget) {
      if(leftPhase == 0 && leftSprite != leftTarget) {
         leftPhase = 1;
      } else if(leftPhase == 1) {
         if(leftX > 0) {
            leftX -= stepX;
         }

         if(leftY > 0) {
            leftY -= stepY;
         }

         // X decides the swap; Y is forced to 0 with it because both fall by the same fraction of
         // their maxima.
         if(leftX <= 0) {
            leftX = leftY = 0;
            leftPhase = 2;
            leftSprite = leftTarget;
         }
      } else if(leftPhase == 2) {
         leftFrame = leftTarget;
         if(leftX < slideMaxX) {
            leftX += stepX;
         }

         if(leftY < slideMaxY) {
            leftY += stepY;
         }

         if(leftX >= slideMaxX) {
            leftX = slideMaxX;
            leftY = slideMaxY;
            leftPhase = 0;
         }
      }

      if(rightPhase == 0 && rightSprite != rightTarget) {
         rightPhase = 1;
      } else if(rightPhase == 1) {
         if(rightX > 0) {
            rightX -= stepX;
         }

         if(rightY > 0) {
            rightY -= stepY;
         }

         if(rightX <= 0) {
            rightY = rightX = 0;
            rightPhase = 2;
            rightSprite = rightTarget;
         }
      } else if(rightPhase == 2) {
         if(rightX < slideMaxX) {
            rightX += stepX;
         }

         if(rightY < slideMaxY) {
            rightY += stepY;
         }

         if(rightX >= slideMaxX) {
            rightX = slideMaxX;
            rightY = slideMaxY;
            rightPhase = 0;
         }
      }

      painter.clipRect(0, 0, 240, 300);
      int offsetX;
      int offsetY;
      if(leftSprite != -1) {
         offsetX = leftX >> 16;
         offsetY = leftY >> 16;
         // Ids 9 and 10 draw the single sprite 7 + id anchored to the bottom edge instead of a
         // panel plus button.
         if(leftSprite == 9 || leftSprite == 10) {
            SpriteSheet.drawSprite(7 + leftSprite, offsetX - SpriteSheet.spriteTable[SpriteSheet.spriteIds[0]][3], 300 - SpriteSheet.spriteTable[7 + leftSprite][4], 0);
         } else {
            SpriteSheet.drawSprite(SpriteSheet.spriteIds[0], -SpriteSheet.spriteTable[SpriteSheet.spriteIds[0]][3] + offsetX, 300 + SpriteSheet.spriteTable[SpriteSheet.spriteIds[0]][4] - offsetY, 0);
            // Button sprite 7 + id while the left zone is held, the next sprite otherwise.
            SpriteSheet.drawSprite(7 + leftSprite + (leftButton?0:1), offsetX + 3 - SpriteSheet.spriteTable[SpriteSheet.spriteIds[0]][3], bottomY - offsetY, 0);
         }
      }

      if(rightSprite != -1) {
         // Right offset runs opposite: width minus the pixel slide, so a full slide gives 0.
         offsetX = SpriteSheet.spriteTable[SpriteSheet.spriteIds[1]][3] - (rightX >> 16);
         offsetY = rightY >> 16;
         // Id 8 draws sprite 15 alone, anchored to the bottom edge.
         if(rightSprite == 8) {
            SpriteSheet.drawSprite(7 + rightSprite, 243 + offsetX, 300 - SpriteSheet.spriteTable[7 + rightSprite][4], 0);
         } else {
            SpriteSheet.drawSprite(SpriteSheet.spriteIds[1], 240 + offsetX, 300 + SpriteSheet.spriteTable[SpriteSheet.spriteIds[1]][4] - offsetY, 0);
            SpriteSheet.drawSprite(7 + rightSprite + (rightButton?0:1), 240 - SpriteSheet.spriteTable[7 + rightSprite][3] + 3 + offsetX, bottomY - offsetY, 0);
         }
      }

   }

   public CircuitCanvas(Circuit circuit) {
      app = circuit;
      pointerSupported = false;
      // Pointer input counts only when both press and motion events are reported; otherwise the
      // pointer queries below return false.
      pointerSupported = this.hasPointerEvents() && this.hasPointerMotionEvents();
      SpriteSheet.loadSprites();
      SettingsStore.setMode(0);
      SettingsStore.setMode(settingOn);
      SaveStore.open("CIRCUITSYS", 1);
      System.gc();
      this.setFullScreenMode(true);
      this.setTitle(null);
   }

   public final void run() {
      instance = this;
      screen.dirty = false;
      frameDelta = 1;
      lastFrameMillis = System.currentTimeMillis();
      vibrateAvailable = Display.getDisplay(app).vibrate(0);
      fps = 30;
      frameMillis = 1000 / fps;
      // Queued rather than applied, so the first loop pass enters state 1 through initState.
      setState(1);

      while(!quitRequested) {
         if(!paused) {
            try {
               // Queued changes apply before the update. A state set during a frame or by
               // hideNotify therefore enters on the next pass, and resetting lastFrameMillis keeps
               // the enter time out of the frame count.
               if(statePending || currentState != pendingState) {
                  initState(pendingState);
                  lastFrameMillis = System.currentTimeMillis();
               }

               if(currentState < 6) {
                  CircuitIntro.updatePage();
               } else if(currentState < 40) {
                  GameState.update();
               } else {
                  CircuitGame.updateState();
               }

               SoundPlayer.update();
            } catch (Exception e) {
            }

            // Counters advance even when the update threw, because the exception is swallowed.
            stateTicks += frameDelta;
            ++stateFrames;
            ++frameCount;
            instance.repaint();
         }

         // Whole frame slots since lastFrameMillis: 70 ms at 33 ms per slot gives 2.
         frameDelta = (int)(((frameNow = System.currentTimeMillis()) - lastFrameMillis) / frameMillis);
         // Capped at 5 so a long stall cannot advance handlers by more than five slots at once.
         if(frameDelta > 5) {
            frameDelta = 5;
         }

         // Less than one slot elapsed: yield until a full slot has passed, then count it as 1.
         if(frameDelta == 0) {
            frameDelta = 1;

            while(System.currentTimeMillis() - lastFrameMillis < frameMillis) {
               Thread.yield();
            }
         }

         try {
            Thread.sleep(5L);
         } catch (InterruptedException e) {
         }

         // Advances by whole slots only, so the remainder (4 ms in the 70 ms example) carries into
         // the next measurement.
         lastFrameMillis += frameDelta * frameMillis;
      }

      Circuit.instance.quitApp();
   }

   public final void paint(Graphics g) {
      try {
         screen.bind(g);
         Painter painter = screen;
         // While sprites load, only a progress bar and percentage are drawn, then paint returns.
         if(SpriteSheet.debugMode) {
            ++SpriteSheet.debugFrames;
            painter.setAlpha(255);
            painter.setOrigin(256, 256);
            // The backing band and frame are drawn only on the first loading frame; later frames
            // repaint just the bar and label.
            if(SpriteSheet.debugFrames == 1) {
               painter.setColor(-587202560);
               painter.fillRect(0, 132, 240, 37);
               painter.setAlpha(255);
               painter.setColor(16777215);
               painter.fillRect(0, 132, 240, 1);
               painter.fillRect(0, 168, 240, 1);
               painter.drawRect(78, barY - 2, 83, lineHeight + 3);
            }

            painter.setColor(-16777216);
            painter.fillRect(80, barY, 80, lineHeight);
            painter.setColor(-7680826);
            painter.fillRect(80, barY, 80 * SpriteSheet.loadedCount / SpriteSheet.totalCount, lineHeight);
            // Percent goes through degrees: with 3 of 8 loaded, 1080 / 8 = 135, then 13500 / 360 =
            // 37%.
            int progressDegrees = SpriteSheet.loadedCount * 360 / SpriteSheet.totalCount;
            String label = progressDegrees * 100 / 360 + "%";
            painter.setFont(font);
            painter.setColor(-7680826);
            painter.drawString(label, 160 - font.width(label), 150 - (font.height() >> 1) - 1, 0);
            // redraw the label in black over the filled part of the bar
            painter.clipRect(80, barY, 80 * SpriteSheet.loadedCount / SpriteSheet.totalCount, lineHeight);
            painter.setColor(-16777216);
            painter.drawString(label, 160 - font.width(label), 150 - (font.height() >> 1) - 1, 0);
            painter.clipRect(0, 0, 300, 300);
            return;
         }

         if(currentState < 6) {
            CircuitIntro.drawPage(painter);
         } else if(currentState < 40) {
            GameState.render(painter);
         } else {
            CircuitGame.render(painter);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Sets one keyMask bit per key. Raw codes and digits are tested before game actions, so a key
    * matching one of them never sets an action bit.
    */
   public final void keyPressed(int keyCode) {
      int gameAction = 0;

      try {
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      if(keyCode == 21) {
         keyMask |= 32;
      } else if(keyCode == 22) {
         keyMask |= 64;
      } else if(keyCode == -21) {
         keyMask |= 32;
      } else if(keyCode == -22) {
         keyMask |= 64;
      } else if(keyCode == KEY_NUM0) {
         keyMask |= 1024;
      } else if(keyCode == KEY_NUM1) {
         keyMask |= 2048;
      } else if(keyCode == KEY_NUM2) {
         keyMask |= 4096;
      } else if(keyCode == KEY_NUM3) {
         keyMask |= 8192;
      } else if(keyCode == KEY_NUM4) {
         keyMask |= 16384;
      } else if(keyCode == KEY_NUM5) {
         keyMask |= 32768;
      } else if(keyCode == KEY_NUM6) {
         keyMask |= 65536;
      } else if(keyCode == KEY_NUM7) {
         keyMask |= 131072;
      } else if(keyCode == KEY_NUM8) {
         keyMask |= 262144;
      } else if(keyCode == KEY_NUM9) {
         keyMask |= 524288;
      } else if(gameAction == UP) {
         keyMask |= 1;
      } else if(gameAction == DOWN) {
         keyMask |= 2;
      } else if(gameAction == LEFT) {
         keyMask |= 4;
      } else if(gameAction == RIGHT) {
         keyMask |= 8;
      } else if(gameAction == FIRE && keyCode != KEY_NUM5) {
         keyMask |= 16;
      }
   }

   /**
    * Clears the bits keyPressed sets, in the same test order; each mask is the bit's complement,
    * e.g. -33 is ~32.
    */
   public final void keyReleased(int keyCode) {
      int gameAction = 0;

      try {
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      if(keyCode == 21) {
         keyMask &= -33;
      } else if(keyCode == 22) {
         keyMask &= -65;
      } else if(keyCode == -21) {
         keyMask &= -33;
      } else if(keyCode == -22) {
         keyMask &= -65;
      } else if(keyCode == KEY_NUM0) {
         keyMask &= -1025;
      } else if(keyCode == KEY_NUM1) {
         keyMask &= -2049;
      } else if(keyCode == KEY_NUM2) {
         keyMask &= -4097;
      } else if(keyCode == KEY_NUM3) {
         keyMask &= -8193;
      } else if(keyCode == KEY_NUM4) {
         keyMask &= -16385;
      } else if(keyCode == KEY_NUM5) {
         keyMask &= -32769;
      } else if(keyCode == KEY_NUM6) {
         keyMask &= -65537;
      } else if(keyCode == KEY_NUM7) {
         keyMask &= -131073;
      } else if(keyCode == KEY_NUM8) {
         keyMask &= -262145;
      } else if(keyCode == KEY_NUM9) {
         keyMask &= -524289;
      } else if(gameAction == UP) {
         keyMask &= -2;
      } else if(gameAction == DOWN) {
         keyMask &= -3;
      } else if(gameAction == LEFT) {
         keyMask &= -5;
      } else if(gameAction == RIGHT) {
         keyMask &= -9;
      } else if(gameAction == FIRE && keyCode != KEY_NUM5) {
         keyMask &= -17;
      }
   }

   /**
    * Reports whether the key's bit is set. With consume, it clears the bit, so the key reads false
    * until keyPressed sets it again. consumeKey(10, true) tests 1 << 10 = 1024, the digit 0 bit.
    */
   static boolean consumeKey(byte key, boolean consume) {
      boolean pressed = (keyMask & 1 << key) != 0;
      if(pressed && consume) {
         keyMask ^= 1 << key;
      }

      return pressed;
   }

   protected final void pointerPressed(int x, int y) {
      pointerState[0] = 1;
      pointerX[0] = x;
      pointerY[0] = y;
      pointerHold++;
      prevPointerX[0] = pointerX[0];
      prevPointerY[0] = pointerY[0];
   }

   protected final void pointerDragged(int x, int y) {
      pointerState[0] = 2;
      pointerX[0] = x;
      pointerY[0] = y;
      pointerHold++;
   }

   /**
    * Resetting pointerHold makes the next press count from 1.
    */
   protected final void pointerReleased(int x, int y) {
      pointerState[0] = 0;
      pointerX[0] = x;
      pointerY[0] = y;
      pointerHold = 0;
   }

   /**
    * A tap is a press, a drag with fewer than 5 pointer events since release, or any drag when
    * whileHeld is set. Consuming without whileHeld marks the pointer released and sets pointerHold
    * to 5, so further drags of that touch stop counting.
    */
   static boolean consumeTap(boolean consume, boolean whileHeld) {
      boolean tapped = pointerState[0] == 1 || pointerState[0] == 2 && pointerHold < 5 || pointerState[0] == 2 && whileHeld;
      tapped &= pointerSupported;
      if(tapped && consume && !whileHeld) {
         pointerState[0] = 0;
         pointerHold = 5;
      }

      return tapped;
   }

   /**
    * True while the pointer is down strictly inside the bounds; points on an edge are excluded.
    */
   static boolean isPointerInside(int left, int top, int right, int bottom, boolean unused1, boolean unused2) {
      boolean inside = pointerState[0] == 1 || pointerState[0] == 2 && pointerHold < 5 || pointerState[0] == 2;
      inside &= pointerSupported;
      inside &= pointerX[0] > left && pointerX[0] < right && pointerY[0] > top && pointerY[0] < bottom;
      return inside;
   }

   /**
    * Press-then-release check. While the pointer is down, each call records whether it lies in the
    * zone for buttonId (2 centre, 0 left, 1 right), all below y 300 - softKeyHeight. After
    * release, one call returns true and clears the flag. Left and right also need the press to
    * have started in the zone, so sliding onto them does not count.
    */
   static boolean consumeButton(int buttonId) {
      boolean consumed = false;
      if(pointerState[0] == 1 || pointerState[0] == 2) {
         if(buttonId == 2) {
            centerButton = pointerX[0] > softKeyWidth && pointerX[0] < 240 - softKeyWidth && pointerY[0] > 300 - softKeyHeight;
         } else if(buttonId == 0) {
            leftButton = pointerX[0] < softKeyWidth && pointerY[0] > 300 - softKeyHeight && prevPointerX[0] < softKeyWidth && prevPointerY[0] > 300 - softKeyHeight;
         } else if(buttonId == 1) {
            rightButton = pointerX[0] > 240 - softKeyWidth && pointerY[0] > 300 - softKeyHeight && prevPointerX[0] > 240 - softKeyWidth && prevPointerY[0] > 300 - softKeyHeight;
         }
      } else if(pointerState[0] == 0) {
         if(buttonId == 2 && centerButton) {
            centerButton = false;
            consumed = true;
         } else if(buttonId == 0 && leftButton) {
            leftButton = false;
            consumed = true;
         } else if(buttonId == 1 && rightButton) {
            rightButton = false;
            consumed = true;
         }
      }

      return consumed;
   }

   /**
    * Does nothing unless vibration was found available and vibrateEnabled is set; exceptions are
    * ignored.
    */
   static void vibrate(int durationMillis) {
      try {
         if(vibrateAvailable && vibrateEnabled) {
            Display.getDisplay(app).vibrate(durationMillis);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Waits up to 1500 ms, in 150 ms sleeps, for SoundPlayer.busy to clear before pausing sound.
    * States 4, 102 and 103 queue another state, which applies only after resuming because run
    * skips updates while paused.
    */
   protected final void hideNotify() {
      if(!paused) {
         paused = true;
         hideStartMillis = System.currentTimeMillis();

         while(SoundPlayer.busy && System.currentTimeMillis() - hideStartMillis < 1500L) {
            try {
               Thread.sleep(150L);
            } catch (Exception e) {
            }
         }

         SoundPlayer.pause();
         if(currentState == 4) {
            setState(5);
         }

         if(currentState == 102 || currentState == 103) {
            setState(110);
         }

      }
   }

   protected final void showNotify() {
      if(paused) {
         screen.dirty = false;
         SoundPlayer.resume();
         paused = false;
         // Adds the hidden time, measured from hideNotify's timestamp.
         pausedMillis += System.currentTimeMillis() - hideStartMillis;
      }
   }

   /**
    * Inclusive range: randomRange(3, 5) takes nextInt modulo 3, giving a remainder from -2 to 2,
    * then adds its absolute value (0 to 2) to 3.
    */
   static int randomRange(int min, int max) {
      return min + Math.abs(random.nextInt() % (max + 1 - min));
   }

   /**
    * A negative bound keeps the remainder's sign, so -4 yields -3 to 3. A zero bound throws in the
    * modulo, and the catch returns 0.
    */
   static int randomBelow(int bound) {
      if(bound < 0) {
         return random.nextInt() % -bound;
      } else {
         try {
            return Math.abs(random.nextInt()) % bound;
         } catch (Exception e) {
            return 0;
         }
      }
   }

   /**
    * Only queues the state; run applies it through initState at the start of its next pass.
    */
   static void setState(int newState) {
      pendingState = newState;
      statePending = true;
   }

   /**
    * Keeps previousState, resets both counters and clears statePending, then calls the enter step
    * of the handler whose range holds the state. Exceptions are caught, so the loop continues in
    * the new state.
    */
   private static void initState(int state) {
      try {
         System.gc();
         (new StringBuffer()).append("** Initializing State ").append(state).toString();
         previousState = currentState;
         pendingState = state;
         currentState = state;
         stateFrames = 0;
         stateTicks = 0;
         statePending = false;
         System.gc();
         if(currentState < 6) {
            CircuitIntro.changePage(state);
         } else if(currentState < 40) {
            GameState.enterState(state);
         } else {
            CircuitGame.enterState(state);
         }

         (new StringBuffer()).append("** State ").append(state).append(" initialized").toString();
      } catch (Exception e) {
         (new StringBuffer()).append("ERR InitState: St.").append(currentState).append(" - Exception:").append(e.getMessage()).append("(").append(e.toString()).append(")").toString();
      }

   }
}
