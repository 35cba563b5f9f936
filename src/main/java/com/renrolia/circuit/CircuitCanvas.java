/*
 * Drives a J2ME game on a 240x320 full-screen canvas: a thread running this Runnable changes
 * state, updates, plays sound and requests a repaint at a fixed frame rate until `exiting` is set.
 * The state number picks the handler for entering, updating and painting: `ComicScenes` below 6,
 * `CircuitScreen` below 40, `CircuitGame` from 40 up. Key and pointer callbacks only record input
 * in static fields, and the update code reads it later through `takeKey`, `pointerTap`,
 * `pointerInRect` and `consumeButton`. `drawTransition` slides the two corner labels out and back
 * in whenever their index changes. `hideNotify` and `showNotify` pause the loop and add up the
 * time spent paused.
 */
package com.renrolia.circuit;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.TextFont;
import unnamed.WrappedGraphics;

public final class CircuitCanvas extends FullCanvas implements Runnable {

    public static int        lightFont = 1;
    public static CircuitCanvas instance;
    private static Circuit   midlet;
    /**
     * Slide phase of the left label: 0 idle, 1 sliding out toward 0, 2 sliding back in toward full
     * size.
     */
    private static int       leftSlideState;
    private static int       rightSlideState;
    /**
     * Index of the label currently drawn; -1 draws nothing until the first slide-out finishes and
     * swaps in a real index.
     */
    private static int       leftIndex = -1;
    private static int       rightIndex = -1;
    private static int       leftY;
    static int               frameCount;
    public static int        paintCount;
    static int               previousState;
    static int               state;
    private static int       nextState;
    static boolean           statePending;
    /**
     * Frames elapsed in the current state, counted by `frameDelta`, so skipped frames still count;
     * initState resets it to zero.
     */
    private static int       stateTicks;
    /**
     * Whole frame periods since the last step, from 1 to 5; the run loop adds it to `stateTicks`.
     */
    private static int       frameDelta;
    private static int       frameMillis = 33;
    static int               frameRate = 30;
    static boolean           exiting = false;
    public static boolean    paused;
    static long              now;
    static long              totalPausedMs;
    private static long      pauseStart;
    static long              lastFrameTime;
    
    private static int[]     langStringCounts;
    static int               langIndex = -1;
    static String[]          langFiles;
    static String[]          langStrings;
    static String[]          langNames;
    static WrappedGraphics   screen;
    private static TextFont  font;
    private static int       barHeight;
    private static int       barY;
                              
    /**
     * Held keys as bits: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 and 6 for key codes -6 and -7,
     * and 10 to 19 for digits 0 to 9.
     */
    private static int       keyMask;
    
    static boolean           pointerSupported;
    /**
     * Pointer phase per slot: 0 released, 1 just pressed, 2 dragging; only slot 0 is ever written.
     */
    private static int[]     pointerState;
    static int[]             pointerX;
    static int[]             pointerY;
    private static int[]     pointerDownX;
    static int[]             pointerDownY;
    /**
     * Press and drag events since the last release; pointerTap sets it to 5 to stop a continuing
     * drag from counting as another tap.
     */
    private static int       dragCount;
    private static int       buttonMargin;
    static final int         buttonSize;
    static boolean           leftPressed;
    static boolean           rightPressed;
    private static boolean   firePressed;
    
    public static int        langEnglish;
    // slide positions and sizes are 16.16 fixed point
    private static int       leftX;
    private static int       rightX;
    private static int       rightY;
    private static int       slideWidth;
    private static int       slideHeight;
    /**
     * One twelfth of the full slide, so a label takes 12 frames to go fully out and 12 more to
     * come back.
     */
    private static final int slideStepX;
    private static final int slideStepY;
    public static final int  bottomY;
    
    static boolean           vibrateEnabled;
    static boolean           vibrateSupported;

    private static char[] charTable;
    public static Random random;
  
    /**
     * Call once per frame with the wanted label indexes; when an index changes, the old label
     * moves to the 0 end, the index swaps there, and the label returns. Example: with a slide
     * width of 24 px, slideWidth is 24<<16 and each frame moves 2 px, so the swap happens after 12
     * frames.
     */
    static void drawTransition(WrappedGraphics g, int left, int right) {
        int slideX = 0;
        int slideY = 0;
        // A change only arms the slide; the movement starts on the next call.
        if(leftSlideState == 0 && leftIndex != left) {
            leftSlideState = 1;
        } else if(leftSlideState == 1) {
            if(leftX > 0)
                leftX -= slideStepX;
            if(leftY > 0)
                leftY -= slideStepY;
            // Snapping to exactly 0 stops the step from going below zero, and the new index is
            // taken only here, at the far end of the slide.
            if(leftX <= 0) {
                leftX = 0;
                leftY = 0;
                leftSlideState = 2;
                leftIndex = left;
            }
        } else if(leftSlideState == 2) {
            if(leftX < slideWidth)
                leftX += slideStepX;
            if(leftY < slideHeight)
                leftY += slideStepY;
            if(leftX >= slideWidth) {
                leftX = slideWidth;
                leftY = slideHeight;
                leftSlideState = 0;
            }
        }
        if(rightSlideState == 0 && rightIndex != right) {
            rightSlideState = 1;
        } else if(rightSlideState == 1) {
            if(rightX > 0)
                rightX -= slideStepX;
            if(rightY > 0)
                rightY -= slideStepY;
            if(rightX <= 0) {
                rightX = 0;
                rightY = 0;
                rightSlideState = 2;
                rightIndex = right;
            }
        } else if(rightSlideState == 2) {
            if(rightX < slideWidth)
                rightX += slideStepX;
            if(rightY < slideHeight)
                rightY += slideStepY;
            if(rightX >= slideWidth) {
                rightX = slideWidth;
                rightY = slideHeight;
                rightSlideState = 0;
            }
        }
        // Resets the clip so the labels are not cut off by a clip left over from earlier drawing.
        g.setClip(0, 0, 240, 320);
        
        if(leftIndex != -1) {
            // Drops the 16 fractional bits. At full extent the x term cancels the frame-size entry
            // that slideWidth came from, giving an offset of 0. Lower values move the label left,
            // and the y term moves it down by up to its height.
            slideX = leftX >> 16;
            slideY = leftY >> 16;
            // Indexes 9 and 10 draw as one sprite pinned to the bottom edge, with only x moving,
            // and no background or pressed frame.
            if(leftIndex == 9 || leftIndex == 10) {
                SpriteSheet.drawSprite(7 + leftIndex, slideX - SpriteSheet.frameSizes[SpriteSheet.softKeyFrames[0]][3], 320 - SpriteSheet.frameSizes[7 + leftIndex][4], 0);
            } else {
                SpriteSheet.drawSprite(SpriteSheet.softKeyFrames[0], slideX - SpriteSheet.frameSizes[SpriteSheet.softKeyFrames[0]][3], 320 + SpriteSheet.frameSizes[SpriteSheet.softKeyFrames[0]][4] - slideY, 0);
                // Sprite 7+index is the pressed frame and 7+index+1 the normal one; leftPressed
                // comes from consumeButton.
                SpriteSheet.drawSprite(7 + leftIndex + (leftPressed ? 0 : 1), (slideX + 3) - SpriteSheet.frameSizes[SpriteSheet.softKeyFrames[0]][3], bottomY - slideY, 0);
            }
        }
        if(rightIndex != -1) {
            // Mirrors the left side: at full extent rightX>>16 equals the frame-size entry, so
            // slideX is 0, and the label shifts right as it slides out.
            slideX = SpriteSheet.frameSizes[SpriteSheet.softKeyFrames[1]][3] - (rightX >> 16);
            slideY = rightY >> 16;
            // On the right, index 8 is the single pinned sprite.
            if(rightIndex == 8) {
                SpriteSheet.drawSprite(7 + rightIndex, slideX + 243, 320 - SpriteSheet.frameSizes[7 + rightIndex][4], 0);
            } else {
                SpriteSheet.drawSprite(SpriteSheet.softKeyFrames[1], slideX + 240, 320 + SpriteSheet.frameSizes[SpriteSheet.softKeyFrames[1]][4] - slideY, 0);
                SpriteSheet.drawSprite(7 + rightIndex + (rightPressed ? 0 : 1), (240 - SpriteSheet.frameSizes[7 + rightIndex][3]) + 3 + slideX, bottomY - slideY, 0);
            }
        }
    }

    static {
        langStringCounts = new int[] {
            64
        };
        langFiles = new String[] {
            "/en.lng", "/es.lng", "/br.lng"
        };
        // Sized from the one entry in langStringCounts, so every language file shares a table of
        // 64 strings.
        langStrings = new String[langStringCounts[0]];
        langNames = new String[] {
            "English", "Espa\u00f1ol", "Brasileiro", "Language", "Idioma", "Idioma"
        };
        langEnglish = 0;
        slideWidth = SpriteSheet.frameSizes[SpriteSheet.softKeyFrames[0]][3] << 16;
        slideHeight = SpriteSheet.frameSizes[SpriteSheet.softKeyFrames[0]][4] << 16;
        // Integer maths: dividing by 12 first, then multiplying by 30 and dividing by 30, leaves
        // the value as slideWidth / 12.
        slideStepX = slideWidth / 12 * 30 / 30;
        slideStepY = slideHeight / 12 * 30 / 30;
        bottomY =  (315 + SpriteSheet.frameSizes[SpriteSheet.softKeyFrames[0]][4]) - SpriteSheet.frameSizes[7][4];
        // Labels start at full extent, the resting position of phase 0.
        leftX =  slideWidth;
        leftY =  slideHeight;
        rightX =  slideWidth;
        rightY =  slideHeight;
        screen = new WrappedGraphics(240, 320);
        barHeight = (font = TextFont.create(0, 1, 8)).getHeight() - 2;
        // Vertically centres the loading bar on the screen midline, y = 160.
        barY = 160 - (barHeight >> 1);
        pointerSupported = false;
        pointerState = new int[] {
            0, 0
        };
        pointerX = new int[2];
        pointerY = new int[2];
        pointerDownX = new int[2];
        pointerDownY = new int[2];
        dragCount = 0;
        buttonMargin = SpriteSheet.frameSizes[15][3];
        buttonSize = SpriteSheet.frameSizes[15][4];
        vibrateEnabled = true;
        vibrateSupported = false;
        charTable = new char[100];
        // Each entry holds its own index as a char, covering codes 0 to 99.
        for(int i = 0; i < charTable.length; i++)
            charTable[i] = (char)i;
        // A fixed seed gives the same random sequence on every launch.
        random = new Random(0L);
    }
    
    /**
     * Defers the change: the run loop applies it through initState at the start of its next frame,
     * never in the middle of an update.
     */
    static void requestState(final int newState) {
        nextState = newState;
        statePending = true;
    }
    
    public CircuitCanvas(final Circuit circuit) {
        CircuitCanvas.midlet = circuit;
        CircuitCanvas.pointerSupported = false;
        // Pointer input counts only when both press and drag events are reported.
        CircuitCanvas.pointerSupported = (this.hasPointerEvents() && this.hasPointerMotionEvents());
        SpriteSheet.init();
        TextDraw.load(0);
        TextDraw.load(CircuitCanvas.lightFont);
        Storage.access("CIRCUITSYS", 1);
        System.gc();
        // Turns on full-screen mode after the sprites, fonts and stored data are loaded.
        this.setFullScreenMode(true);
        this.setTitle(null);
    }
    
    public final void run() {
        CircuitCanvas.instance = this;
        CircuitCanvas.screen.initialized = false;
        CircuitCanvas.frameDelta = 1;
        CircuitCanvas.lastFrameTime = System.currentTimeMillis();
        // Display.vibrate(0) returns false when the device has no vibrator, so the DeviceControl
        // start and stop test is tried only then. A failure leaves vibration off.
        if (!(CircuitCanvas.vibrateSupported = Display.getDisplay(CircuitCanvas.midlet).vibrate(0))) {
            try {
                DeviceControl.startVibra(1, 1L);
                CircuitCanvas.vibrateSupported = true;
                DeviceControl.stopVibra();
            }
            catch (Exception ex) {}
        }
        CircuitCanvas.frameRate = 30;
        // 1000 / 30 gives 33 ms per frame.
        CircuitCanvas.frameMillis = 1000 / CircuitCanvas.frameRate;
        requestState(1);
        while (!CircuitCanvas.exiting) {
            if (!CircuitCanvas.paused) {
                try {
                    // A requestState for the state already active still reinitialises it, because
                    // statePending is checked as well as the state number.
                    if (CircuitCanvas.statePending || CircuitCanvas.state != CircuitCanvas.nextState) {
                        initState(CircuitCanvas.nextState);
                        // Restarts the frame clock so that time spent entering the state does not
                        // count as lag.
                        CircuitCanvas.lastFrameTime = System.currentTimeMillis();
                    }
                    if (CircuitCanvas.state < 6) {
                        ComicScenes.updateStage();
                    }
                    else if (CircuitCanvas.state < 40) {
                        CircuitScreen.updateStage();
                    }
                    else {
                        CircuitGame.updateState();
                    }
                    Sound.update();
                }
                catch (Exception ex2) {}
                CircuitCanvas.stateTicks += CircuitCanvas.frameDelta;
                ++CircuitCanvas.frameCount;
                ++CircuitCanvas.paintCount;
                CircuitCanvas.instance.repaint();
            }
            CircuitCanvas.now = System.currentTimeMillis();
            // Counts whole frame periods since the last step. Example: 80 ms elapsed gives 80/33 =
            // 2.
            CircuitCanvas.frameDelta = (int)((CircuitCanvas.now - CircuitCanvas.lastFrameTime) / CircuitCanvas.frameMillis);
            // A cap of 5 limits how far one step can jump. lastFrameTime then advances by only 165
            // ms, so after a long stall the loop keeps reporting 5 until the backlog is used up.
            if (CircuitCanvas.frameDelta > 5) {
                CircuitCanvas.frameDelta = 5;
            }
            // If less than one period has passed, busy-wait with yields until one has, then count
            // exactly one frame.
            if (CircuitCanvas.frameDelta == 0) {
                CircuitCanvas.frameDelta = 1;
                while (System.currentTimeMillis() - CircuitCanvas.lastFrameTime < CircuitCanvas.frameMillis) {
                    Thread.yield();
                }
            }
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException ex3) {}
            // Advances by whole periods only, keeping the remainder. In the 80 ms example, 66 ms
            // is added and 14 ms carries over into the next frame.
            CircuitCanvas.lastFrameTime += CircuitCanvas.frameDelta * CircuitCanvas.frameMillis;
        }
        // The loop ends only when `exiting` is set, and then the app quits.
        Circuit.instance.quitApp();
    }
    
    public final void paint(final Graphics graphics) {
        try {
            // Every frame is drawn through the shared WrappedGraphics, which is attached to the
            // graphics passed to this call.
            CircuitCanvas.screen.attach(graphics);
            final WrappedGraphics screen = CircuitCanvas.screen;
            if (SpriteSheet.loading) {
                ++SpriteSheet.loadTicks;
                screen.setAlpha(255);
                screen.setScale(256, 256);
                // The panel, border lines and bar outline are drawn only on the first loading
                // paint; later paints redraw only the bar and the text.
                if (SpriteSheet.loadTicks == 1) {
                    screen.setColor(-587202560);
                    screen.fillRect(0, 140, 240, 40);
                    screen.setAlpha(255);
                    screen.setColor(16777215);
                    screen.fillRect(0, 140, 240, 1);
                    screen.fillRect(0, 179, 240, 1);
                    screen.drawRect(78, CircuitCanvas.barY - 2, 83, CircuitCanvas.barHeight + 3);
                }
                screen.setColor(-16777216);
                screen.fillRect(80, CircuitCanvas.barY, 80, CircuitCanvas.barHeight);
                screen.setColor(-7680826);
                // The fill width is 80 px times the share of sprites loaded.
                screen.fillRect(80, CircuitCanvas.barY, 80 * SpriteSheet.loadedCount / SpriteSheet.totalCount, CircuitCanvas.barHeight);
                // The percentage is worked out through 360 and comes to the same value as
                // loaded*100/total. Example: 3 of 8 gives 3*360/8 = 135, then 13500/360 = 37, so
                // the text is "37%".
                final String s = String.valueOf(new StringBuffer().append(SpriteSheet.loadedCount * 360 / SpriteSheet.totalCount * 100 / 360)) + "%";
                screen.setFont(CircuitCanvas.font);
                screen.setColor(-7680826);
                // The text is right-aligned to the bar's right edge at x = 160.
                screen.drawString(s, 160 - CircuitCanvas.font.stringWidth(s), 160 - (CircuitCanvas.font.getBaseline() >> 1) - 1, 0);
                // redraw the text in black over the filled part of the bar
                screen.setClip(80, CircuitCanvas.barY, 80 * SpriteSheet.loadedCount / SpriteSheet.totalCount, CircuitCanvas.barHeight);
                screen.setColor(-16777216);
                screen.drawString(s, 160 - CircuitCanvas.font.stringWidth(s), 160 - (CircuitCanvas.font.getBaseline() >> 1) - 1, 0);
                screen.setClip(0, 0, 320, 320);
            }
            else if (CircuitCanvas.state < 6) {
                ComicScenes.paintScreen(screen);
            }
            else if (CircuitCanvas.state < 40) {
                CircuitScreen.paintStage(screen);
            }
            else {
                CircuitGame.paintState(screen);
            }
        }
        catch (Exception ex) {}
    }
    
    public final void keyPressed(final int keyCode) {
        int gameAction = 0;
        try {
            // getGameAction can throw for a key code it doesn't know, so on failure gameAction
            // stays 0 and only the key-code tests below can match.
            gameAction = this.getGameAction(keyCode);
        }
        catch (Exception ex) {}
        if (keyCode == -6) {
            CircuitCanvas.keyMask |= 0x20;
        }
        else if (keyCode == -7) {
            CircuitCanvas.keyMask |= 0x40;
        }
        else if (keyCode == KEY_NUM0) {
            CircuitCanvas.keyMask |= 1024;
        }
        else if (keyCode == KEY_NUM1) {
            CircuitCanvas.keyMask |= 2048;
        }
        else if (keyCode == KEY_NUM2) {
            CircuitCanvas.keyMask |= 4096;
        }
        else if (keyCode == KEY_NUM3) {
            CircuitCanvas.keyMask |= 8192;
        }
        else if (keyCode == KEY_NUM4) {
            CircuitCanvas.keyMask |= 16384;
        }
        else if (keyCode == KEY_NUM5) {
            CircuitCanvas.keyMask |= 32768;
        }
        else if (keyCode == KEY_NUM6) {
            CircuitCanvas.keyMask |= 65536;
        }
        else if (keyCode == KEY_NUM7) {
            CircuitCanvas.keyMask |= 131072;
        }
        else if (keyCode == KEY_NUM8) {
            CircuitCanvas.keyMask |= 262144;
        }
        else if (keyCode == KEY_NUM9) {
            CircuitCanvas.keyMask |= 524288;
        }
        else if (gameAction == UP) {
            CircuitCanvas.keyMask |= 0x1;
        }
        else if (gameAction == DOWN) {
            CircuitCanvas.keyMask |= 0x2;
        }
        else if (gameAction == LEFT) {
            CircuitCanvas.keyMask |= 0x4;
        }
        else if (gameAction == RIGHT) {
            CircuitCanvas.keyMask |= 0x8;
        }
        else if (gameAction == FIRE && keyCode != KEY_NUM5) {
            CircuitCanvas.keyMask |= 0x10;
        }
    }
    
    /**
     * Clears the same bit that keyPressed set for the same key, through the same order of tests.
     */
    public final void keyReleased(final int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(keyCode);
        }
        catch (Exception ex) {}
        if (keyCode == -6) {
            CircuitCanvas.keyMask &= 0xFFFFFFDF;
        }
        else if (keyCode == -7) {
            CircuitCanvas.keyMask &= 0xFFFFFFBF;
        }
        else if (keyCode == KEY_NUM0) {
            CircuitCanvas.keyMask &= 0xFFFFFBFF;
        }
        else if (keyCode == KEY_NUM1) {
            CircuitCanvas.keyMask &= 0xFFFFF7FF;
        }
        else if (keyCode == KEY_NUM2) {
            CircuitCanvas.keyMask &= 0xFFFFEFFF;
        }
        else if (keyCode == KEY_NUM3) {
            CircuitCanvas.keyMask &= 0xFFFFDFFF;
        }
        else if (keyCode == KEY_NUM4) {
            CircuitCanvas.keyMask &= 0xFFFFBFFF;
        }
        else if (keyCode == KEY_NUM5) {
            CircuitCanvas.keyMask &= 0xFFFF7FFF;
        }
        else if (keyCode == KEY_NUM6) {
            CircuitCanvas.keyMask &= 0xFFFEFFFF;
        }
        else if (keyCode == KEY_NUM7) {
            CircuitCanvas.keyMask &= 0xFFFDFFFF;
        }
        else if (keyCode == KEY_NUM8) {
            CircuitCanvas.keyMask &= 0xFFFBFFFF;
        }
        else if (keyCode == KEY_NUM9) {
            CircuitCanvas.keyMask &= 0xFFF7FFFF;
        }
        else if (gameAction == UP) {
            CircuitCanvas.keyMask &= 0xFFFFFFFE;
        }
        else if (gameAction == DOWN) {
            CircuitCanvas.keyMask &= 0xFFFFFFFD;
        }
        else if (gameAction == LEFT) {
            CircuitCanvas.keyMask &= 0xFFFFFFFB;
        }
        else if (gameAction == RIGHT) {
            CircuitCanvas.keyMask &= 0xFFFFFFF7;
        }
        else if (gameAction == FIRE && keyCode != KEY_NUM5) {
            CircuitCanvas.keyMask &= 0xFFFFFFEF;
        }
    }
    
    /**
     * The bit number is the one keyPressed sets. With consume, the press is consumed, and the
     * XOR clears only a bit already known to be set.
     */
    static boolean takeKey(final byte bit, final boolean consume) {
        boolean pressed;
        // Example: bit 4 tests mask 16, which is fire. Without consume the bit stays set while the
        // key is held, so the press is seen on every frame.
        if ((pressed = (CircuitCanvas.keyMask & 1 << bit) != 0x0) && consume) {
            CircuitCanvas.keyMask ^= 1 << bit;
        }
        return pressed;
    }
    
    /**
     * The press position is also saved as the down position, so consumeButton can require a press
     * to both start and stay inside a corner button.
     */
    protected final void pointerPressed(final int x, final int y) {
        CircuitCanvas.pointerState[0] = 1;
        CircuitCanvas.pointerX[0] = x;
        CircuitCanvas.pointerY[0] = y;
        ++CircuitCanvas.dragCount;
        CircuitCanvas.pointerDownX[0] = CircuitCanvas.pointerX[0];
        CircuitCanvas.pointerDownY[0] = CircuitCanvas.pointerY[0];
    }
    
    protected final void pointerDragged(final int x, final int y) {
        CircuitCanvas.pointerState[0] = 2;
        CircuitCanvas.pointerX[0] = x;
        CircuitCanvas.pointerY[0] = y;
        ++CircuitCanvas.dragCount;
    }
    
    protected final void pointerReleased(final int x, final int y) {
        CircuitCanvas.pointerState[0] = 0;
        CircuitCanvas.pointerX[0] = x;
        CircuitCanvas.pointerY[0] = y;
        CircuitCanvas.dragCount = 0;
    }
    
    static boolean pointerTap(final boolean consume, final boolean includeDrags) {
        boolean tapped;
        // True for a fresh press, a short drag (under 5 events), or any drag when includeDrags is
        // set, and only if pointers are supported. Consuming is skipped when includeDrags is set.
        if ((tapped = (CircuitCanvas.pointerState[0] == 1 || (CircuitCanvas.pointerState[0] == 2 && CircuitCanvas.dragCount < 5) || (CircuitCanvas.pointerState[0] == 2 && includeDrags)) && CircuitCanvas.pointerSupported) && consume && !includeDrags) {
            // Setting state 0 and dragCount 5 makes later drag events of the same touch fail the
            // short-drag test, so one touch gives one tap until the next press.
            CircuitCanvas.pointerState[0] = 0;
            CircuitCanvas.dragCount = 5;
        }
        return tapped;
    }
    
    static boolean pointerInRect(final int left, final int top, final int right, final int bottom, final boolean b, final boolean b2) {
        // This comes down to "pressed or dragging". The edges are excluded on all four sides.
        final boolean down = CircuitCanvas.pointerState[0] == 1 || (CircuitCanvas.pointerState[0] == 2 && CircuitCanvas.dragCount < 5) || CircuitCanvas.pointerState[0] == 2;
        return down && CircuitCanvas.pointerSupported && CircuitCanvas.pointerX[0] > left && CircuitCanvas.pointerX[0] < right && CircuitCanvas.pointerY[0] > top && CircuitCanvas.pointerY[0] < bottom;
    }
    
    /**
     * Button 0 is the left corner, 1 the right corner and 2 the bottom strip between them. While
     * the pointer is held, the pressed flag follows the current position. On release, the call
     * returns true once if the flag was still set, then clears it, so a press that slides off the
     * button gives no click.
     */
    static boolean consumeButton(final int button) {
        boolean clicked = false;
        if (CircuitCanvas.pointerState[0] == 1 || CircuitCanvas.pointerState[0] == 2) {
            if (button == 2) {
                CircuitCanvas.firePressed = (CircuitCanvas.pointerX[0] > CircuitCanvas.buttonMargin && CircuitCanvas.pointerX[0] < 240 - CircuitCanvas.buttonMargin && CircuitCanvas.pointerY[0] > 320 - CircuitCanvas.buttonSize);
            }
            else if (button == 0) {
                // The corner buttons need both the down position and the current position inside,
                // so a drag that starts elsewhere never arms them.
                CircuitCanvas.leftPressed = (CircuitCanvas.pointerX[0] < CircuitCanvas.buttonMargin && CircuitCanvas.pointerY[0] > 320 - CircuitCanvas.buttonSize && CircuitCanvas.pointerDownX[0] < CircuitCanvas.buttonMargin && CircuitCanvas.pointerDownY[0] > 320 - CircuitCanvas.buttonSize);
            }
            else if (button == 1) {
                CircuitCanvas.rightPressed = (CircuitCanvas.pointerX[0] > 240 - CircuitCanvas.buttonMargin && CircuitCanvas.pointerY[0] > 320 - CircuitCanvas.buttonSize && CircuitCanvas.pointerDownX[0] > 240 - CircuitCanvas.buttonMargin && CircuitCanvas.pointerDownY[0] > 320 - CircuitCanvas.buttonSize);
            }
        }
        else if (CircuitCanvas.pointerState[0] == 0) {
            if (button == 2 && CircuitCanvas.firePressed) {
                CircuitCanvas.firePressed = false;
                clicked = true;
            }
            else if (button == 0 && CircuitCanvas.leftPressed) {
                CircuitCanvas.leftPressed = false;
                clicked = true;
            }
            else if (button == 1 && CircuitCanvas.rightPressed) {
                CircuitCanvas.rightPressed = false;
                clicked = true;
            }
        }
        return clicked;
    }
    
    static void vibrate(final int duration) {
        try {
            if (CircuitCanvas.vibrateSupported && CircuitCanvas.vibrateEnabled) {
                // Runs at level 50 for the given time, and only if the startup test found
                // vibration and it is enabled. Errors are ignored.
                DeviceControl.startVibra(50, duration);
            }
        }
        catch (Exception ex) {}
    }
    
    protected final void hideNotify() {
        // The guard stops a repeated hide from resetting pauseStart and losing paused time.
        if (!CircuitCanvas.paused) {
            CircuitCanvas.paused = true;
            CircuitCanvas.pauseStart = System.currentTimeMillis();
            // wait for the keypad to finish, at most 1.5 seconds
            while (Sound.busy && System.currentTimeMillis() - CircuitCanvas.pauseStart < 1500L) {
                try {
                    Thread.sleep(150L);
                }
                catch (Exception ex) {}
            }
            // The requests below take effect only after the loop resumes, because the run loop
            // skips state handling while paused.
            Sound.pause();
            if (CircuitCanvas.state == 4) {
                requestState(5);
            }
            if (CircuitCanvas.state == 102 || CircuitCanvas.state == 103) {
                requestState(110);
            }
        }
    }
    
    protected final void showNotify() {
        if (CircuitCanvas.paused) {
            // Clears `screen.initialized` before play resumes.
            CircuitCanvas.screen.initialized = false;
            Sound.resume();
            CircuitCanvas.paused = false;
            // Adds this pause's length to the running total.
            CircuitCanvas.totalPausedMs += System.currentTimeMillis() - CircuitCanvas.pauseStart;
        }
    }
    
    static int randomRange(final int min, final int max) {
        // Inclusive on both ends, so randomRange(3, 5) gives 3, 4 or 5. max must be at least min,
        // because max = min - 1 divides by zero.
        return min + Math.abs(CircuitCanvas.random.nextInt() % (max + 1 - min));
    }
    
    /**
     * For negative n, the result keeps the sign of nextInt, so n = -4 gives a value from -3 to 3.
     * For n = 0, the modulo throws and the catch returns 0.
     */
    static int randomBelow(final int n) {
        if (n < 0) {
            return CircuitCanvas.random.nextInt() % -n;
        }
        try {
            return Math.abs(CircuitCanvas.random.nextInt()) % n;
        }
        catch (Exception ex) {
            return 0;
        }
    }
    
    private static void initState(int nextState) {
        try {
            System.gc();
            new StringBuffer().append("** Initializing State ").append(nextState).toString();
            CircuitCanvas.previousState = CircuitCanvas.state;
            // Keeps nextState equal to state so the run loop's change test stays false until the
            // next request.
            CircuitCanvas.state = (CircuitCanvas.nextState = nextState);
            CircuitCanvas.frameCount = 0;
            CircuitCanvas.stateTicks = 0;
            // Clears the flag before calling the enter handler, so a requestState made inside the
            // handler survives and is applied on the next frame.
            CircuitCanvas.statePending = false;
            System.gc();
            if (CircuitCanvas.state < 6) {
                // Calls the handler for the range the new state is in, the same ranges that update
                // and paint use.
                ComicScenes.enterState(nextState);
            }
            else if (CircuitCanvas.state < 40) {
                CircuitScreen.enterStage(nextState);
            }
            else {
                CircuitGame.enterState(nextState);
            }
            new StringBuffer().append("** State ").append(nextState).append(" initialized").toString();
        }
        catch (Exception ex) {
            // If the handler throws, state keeps the new value and the loop goes on updating it.
            new StringBuffer().append("ERR InitState: St.").append(CircuitCanvas.state).append(" - Exception:").append(ex.getMessage()).append("(").append(ex.toString()).append(")").toString();
        }
    }
}
