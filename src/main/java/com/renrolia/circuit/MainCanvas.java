/*
 * Runs the game on its own thread, with a fixed-rate loop in run() that applies any pending state
 * change, updates one of three state handlers and asks for a repaint. The state number picks the
 * handler: below 6 goes to IntroState, below 40 to GameState, and the rest to PuzzleGame. paint()
 * uses the same split, but draws a progress bar instead while Sprites.loading is set. Key and
 * pointer callbacks only record input in static fields, and the handlers read those fields through
 * consumeKey, isPointerTapped, isPointerInRect and consumeSoftKey. hideNotify and showNotify pause
 * and resume both the loop and the sound.
 */
package com.renrolia.circuit;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;
import unnamed.ImageBuffer;

public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Icon number now drawn on the left soft key panel; -1 means no panel is drawn. It changes
     * only when the panel is fully hidden in drawTransition.
     */
    private static int leftSoftKeyTarget = -1;
    private static int rightSoftKeyTarget = -1;
    static int leftSoftKey = -1;
    static int rightSoftKey = -1;
    static int state;
    private static int nextState;
    static int previousState;
    private static int accumulatedTicks;
    static int frameTick;
    private static boolean stateChangePending;
    /**
     * The loop's timing uses frameDelayMs, which run() sets again from this rate as 1000 / 30 = 33
     * ms.
     */
    static int targetFps = 30;
    private static int frameDelayMs = 33;
    public static boolean paused;
    static boolean quit = false;
    public static MainCanvas instance;
    private static Circuit app;
    /**
     * Holds the size of languageTexts, 64 strings.
     */
    private static int[] languageTextCount = new int[] { 64 };
    static int lastStateIndex = -1;
    /**
     * Has three entries, in the same order as languageNames.
     */
    static String languageFiles[] = {
        "/en.lng",
        "/es.lng",
        "/br.lng"
    };
    static String languageTexts[] = new String[languageTextCount[0]];
    static String[] languageNames = new String[] {
        "English",
        "Español",
        "Brasileiro"
    };
    public static int languageIndex = 0;
    public static int defaultLanguage = 1;
    private static int leftTransitionPhase;
    private static int rightTransitionPhase;
    /**
     * Panel width in 16.16 fixed point, so a shift right by 16 turns a slide value back into
     * pixels.
     */
    private static int slideMaxX = Sprites.frameData[Sprites.panelFrames[0]][3] << 16;
    private static int slideMaxY = Sprites.frameData[Sprites.panelFrames[0]][4] << 16;
    /**
     * One twelfth of the full slide per frame, floored. For a 40-pixel panel the step is 218453
     * against a maximum of 2621440, so the slide takes a thirteenth step to clear the last 4
     * units.
     */
    private static final int slideStepX = slideMaxX / 12 * 30 / 30;
    private static final int slideStepY = slideMaxY / 12 * 30 / 30;
    public static final int slideBaseY = 201 + Sprites.frameData[Sprites.panelFrames[0]][4] - Sprites.frameData[7][4];
    private static int leftSlideX = slideMaxX;
    private static int leftSlideY = slideMaxY;
    private static int rightSlideX = slideMaxX;
    private static int rightSlideY = slideMaxY;
    public static int frameCount;
    private static int deltaTicks;
    static long frameStartMillis;
    static long nextFrameTime;
    static long pausedMillis;
    private static long hideStartMillis;
    static ImageBuffer backBuffer = new ImageBuffer(176, 204);
    private static BitmapFont font;
    /**
     * Assigns font and derives from it the height of the loading bar, two pixels less than the
     * font height.
     */
    private static int fontHeight = (font = BitmapFont.getFont(0, 1, 8)).getHeight() - 2;
    /**
     * Centres the loading bar vertically on y = 102.
     */
    private static int barY = 102 - (fontHeight >> 1);
    /**
     * One bit per key, set by keyPressed and cleared by keyReleased. For example '0' to '9' use
     * bits 10 to 19, and -10 uses bit 0.
     */
    private static int keyMask;
    static boolean pointerEnabled = false;
    static int[] pointerX = new int[2];
    static int[] pointerY = new int[2];
    private static int[] pointerStartX = new int[2];
    static int[] pointerStartY = new int[2];
    /**
     * Index 0 holds 0 when released, 1 just after a press and 2 while dragging.
     */
    private static int[] pointerState = new int[] { 0, 0 };
    /**
     * Counts press and drag events since the last release. isPointerTapped sets it to 5 so that
     * later drags no longer count as a tap.
     */
    private static int pointerEventCount = 0;
    private static int softKeyWidth = Sprites.frameData[15][3];
    static final int softKeyHeight = Sprites.frameData[15][4];
    static boolean leftSoftKeyDown;
    static boolean rightSoftKeyDown;
    private static boolean centreKeyDown;
    static boolean vibrationEnabled = true;
    static boolean vibrationSupported = false;
    private static char[] charTable = new char[100];
    public static Random random;

    static {
        // Fills the table so that each entry holds the character with its own index as code.
        for (int index = 0; index < 100; index++) {
            charTable[index] = (char)index;
        }
        // A fixed seed gives the same random sequence on every run.
        random = new Random(0L);
    }

    /**
     * Animates the soft key panels sliding out and back in when their icons change.
     */
    static void  drawTransition(ImageBuffer buffer, int leftIcon, int rightIcon) {
        // Each soft key has three phases: 0 is idle, 1 slides the panel out until its slide value
        // reaches 0, and 2 slides it back in. A changed icon starts phase 1 on the next call, and
        // only one phase step runs per call.
        if (leftTransitionPhase == 0 && leftSoftKeyTarget != leftIcon) {
            leftTransitionPhase = 1;
        } else if (leftTransitionPhase == 1) {
            if (leftSlideX > 0) leftSlideX -= slideStepX;
            if (leftSlideY > 0) leftSlideY -= slideStepY;
            if (leftSlideX <= 0) {
                leftSlideX = leftSlideY = 0;
                leftTransitionPhase = 2;
                // Switching the icon here, while the panel is out of view, keeps the swap from
                // showing.
                leftSoftKeyTarget = leftIcon;
            }
        } else if (leftTransitionPhase == 2) {
            // Only the left key copies the new icon into its public field, and it does so on every
            // call in phase 2.
            leftSoftKey = leftIcon;
            if (leftSlideX < slideMaxX) leftSlideX += slideStepX;
            if (leftSlideY < slideMaxY) leftSlideY += slideStepY;
            if (leftSlideX >= slideMaxX) {
                leftSlideX = slideMaxX;
                leftSlideY = slideMaxY;
                leftTransitionPhase = 0;
            }
        }

        if (rightTransitionPhase == 0 && rightSoftKeyTarget != rightIcon) {
            rightTransitionPhase = 1;
        } else if (rightTransitionPhase == 1) {
            if (rightSlideX > 0) rightSlideX -= slideStepX;
            if (rightSlideY > 0) rightSlideY -= slideStepY;
            if (rightSlideX <= 0) {
                rightSlideX = rightSlideY = 0;
                rightTransitionPhase = 2;
                rightSoftKeyTarget = rightIcon;
            }
        } else if (rightTransitionPhase == 2) {
            if (rightSlideX < slideMaxX) rightSlideX += slideStepX;
            if (rightSlideY < slideMaxY) rightSlideY += slideStepY;
            if (rightSlideX >= slideMaxX) {
                rightSlideX = slideMaxX;
                rightSlideY = slideMaxY;
                rightTransitionPhase = 0;
            }
        }

        buffer.setClip(0, 0, 176, 204);

        if (leftSoftKeyTarget != -1) {
            // Converts the fixed-point slide values to pixels. At slideMaxX the panel x is 0, and
            // at 0 it is one full panel width left of the screen.
            int leftPosX = leftSlideX >> 16;
            int leftPosY = leftSlideY >> 16;
            // Icons 9 and 10 on the left, and 8 on the right, are drawn as single frames without
            // the panel behind them.
            if (leftSoftKeyTarget == 9 || leftSoftKeyTarget == 10) {
                // Special case: sprite drawn without the background panel
                Sprites.draw(7 + leftSoftKeyTarget,
                    leftPosX - Sprites.frameData[Sprites.panelFrames[0]][3],
                    204 - Sprites.frameData[7 + leftSoftKeyTarget][4],
                    0);
            } else {
                // Normal: draw background panel then overlay icon
                Sprites.draw(Sprites.panelFrames[0],
                    -Sprites.frameData[Sprites.panelFrames[0]][3] + leftPosX,
                    204 + Sprites.frameData[Sprites.panelFrames[0]][4] - leftPosY,
                    0);
                // Frame 7 + icon is used while the key is held and the next frame otherwise, so
                // each icon takes two consecutive frames.
                Sprites.draw(7 + leftSoftKeyTarget + (leftSoftKeyDown ? 0 : 1),
                    leftPosX + 2 - Sprites.frameData[Sprites.panelFrames[0]][3],
                    slideBaseY - leftPosY,
                    0);
            }
        }

        if (rightSoftKeyTarget != -1) {
            // Mirrors the left side: the panel enters from beyond x = 176 as rightSlideX grows.
            int rightPosX = Sprites.frameData[Sprites.panelFrames[1]][3] - (rightSlideX >> 16);
            int rightPosY = rightSlideY >> 16;
            if (rightSoftKeyTarget == 8) {
                // Special case: sprite drawn without the background panel
                Sprites.draw(7 + rightSoftKeyTarget,
                    rightPosX + 178,
                    204 - Sprites.frameData[7 + rightSoftKeyTarget][4],
                    0);
            } else {
                // Normal: draw background panel then overlay icon
                Sprites.draw(Sprites.panelFrames[1],
                    rightPosX + 176,
                    204 + Sprites.frameData[Sprites.panelFrames[1]][4] - rightPosY,
                    0);
                Sprites.draw(7 + rightSoftKeyTarget + (rightSoftKeyDown ? 0 : 1),
                    176 - Sprites.frameData[7 + rightSoftKeyTarget][3] + 2 + rightPosX,
                    slideBaseY - rightPosY,
                    0);
            }
        }
    }



    public MainCanvas(Circuit midlet) {
        app = midlet;
        pointerEnabled = false;
        // Pointer input is used only when the device reports both press and motion events.
        pointerEnabled = hasPointerEvents() && hasPointerMotionEvents();
        Sprites.init();
        TextRenderer.load(0);
        TextRenderer.load(defaultLanguage);
        Settings.load("CIRCUITSYS", 1);
        System.gc();
        setFullScreenMode(true);
        setTitle(null);
    }

    public final void run() {
        // The loop and the static input methods reach the canvas through this field.
        instance = this;
        backBuffer.valid = false;
        deltaTicks = 1;
        nextFrameTime = System.currentTimeMillis();
        // Calls vibrate(0), which returns whether the device can vibrate. vibrate() checks the
        // stored result before every call.
        vibrationSupported = Display.getDisplay(app).vibrate(0);
        targetFps = 30;
        frameDelayMs = 1000 / targetFps;
        // Only stores the request; the first loop pass calls initState(1).
        requestState(1);

        while (!quit) {
            if (!paused) {
                try {
                    // Simulation Logic
                    if (stateChangePending || state != nextState) {
                        initState(nextState);
                        // Resets the frame clock after initialisation, so time spent in init does
                        // not count as frames that are behind.
                        nextFrameTime = System.currentTimeMillis();
                    }
                    if (state < 6) IntroState.update();
                    else if (state < 40) GameState.update();
                    else PuzzleGame.update();

                    Sound.update();
                } catch (Exception ignored) {}

                accumulatedTicks += deltaTicks;
                frameTick++;
                frameCount++;

                // Request a repaint of the screen
                instance.repaint();
            }

            // Frame Timing Logic
            frameStartMillis = System.currentTimeMillis();
            // Counts whole frame periods since the scheduled frame time. Being 100 ms late at 33
            // ms per frame gives 3 ticks, which is added to accumulatedTicks and to the schedule.
            deltaTicks = (int) ((frameStartMillis - nextFrameTime) / frameDelayMs);
            if (deltaTicks > 5) deltaTicks = 5; // Cap ticks to prevent huge jumps

            // If we are early, wait
            if (deltaTicks == 0) {
                // If no full period has passed, the loop spins until one has, then counts a single
                // tick.
                deltaTicks = 1;
                // Spin until the frame time is reached
                while (System.currentTimeMillis() - nextFrameTime < frameDelayMs) {
                    Thread.yield(); 
                }
            }

            try { Thread.sleep(5); } catch (InterruptedException e) {} // Give OS a small breather
            // Moves the schedule forward by the ticks just counted, so a late frame does not shift
            // later frames.
            nextFrameTime += deltaTicks * frameDelayMs;
        }
        // Runs after quit ends the loop.
        Circuit.instance.quitApp();
    }

    public final void paint(Graphics graphics) {
        try {
            backBuffer.setGraphics(graphics);

            ImageBuffer buffer = backBuffer;

            if (Sprites.loading) {
                // Counts paints during loading, so the decorations below are drawn only on the
                // first one.
                Sprites.loadingFrames++;
                buffer.setAlpha(255);
                buffer.setScale(256, 256);

                // Draw Loading Screen Decorations
                if (Sprites.loadingFrames == 1) {
                    buffer.setColor(-587202560);
                    buffer.fillRect(0, 90, 176, 25);
                    buffer.setAlpha(255);
                    buffer.setColor(16777215);
                    buffer.fillRect(0, 90, 176, 1);
                    buffer.fillRect(0, 114, 176, 1);
                    buffer.drawRect(57, barY - 2, 62, fontHeight + 3);
                }

                // Draw Black Background for Bar
                buffer.setColor(-16777216);
                buffer.fillRect(59, barY, 59, fontHeight);

                // Draw Green Progress
                buffer.setColor(-7680826);
                // The filled width is in proportion to progress: 30 of 60 loaded fills 29 of 59
                // pixels.
                buffer.fillRect(59, barY, 59 * Sprites.loadedCount / Sprites.totalCount, fontHeight);

                // Calculate Percentage
                int angle = 360 * Sprites.loadedCount / Sprites.totalCount;
                String percentStr = new StringBuffer()
                        .append(angle * 100 / 360)
                        .append("%")
                        .toString();

                // Setup Text Drawing
                buffer.setFont(font);
                buffer.setColor(-7680826);
                buffer.drawString(percentStr, 117 - font.stringWidth(percentStr), 102 - (font.getBaseline() >> 1) - 1, 0);

                // Clip to the filled part of the bar and redraw the text in black
                buffer.setClip(59, barY, 59 * Sprites.loadedCount / Sprites.totalCount, fontHeight);
                buffer.setColor(-16777216);
                buffer.drawString(percentStr, 117 - font.stringWidth(percentStr), 102 - (font.getBaseline() >> 1) - 1, 0);

                // Reset Clip
                buffer.setClip(0, 0, 204, 204);
                return;
            }

            // Draw Game Content based on State
            if (state < 6) {
                IntroState.paint(buffer);
            } else if (state < 40) {
                GameState.paint(buffer);
            } else {
                PuzzleGame.paint(buffer);
            }

        } catch (Exception ignored) {
        }
    }

    public final void keyPressed(int key) {
		if(key == -20) keyMask |= 32;
		else if(key == -21) keyMask |= 64;
        else if (key == '0') keyMask |= 1024;
        else if (key == '1') keyMask |= 2048;
        else if (key == '2') keyMask |= 4096;
        else if (key == '3') keyMask |= 8192;
        else if (key == '4') keyMask |= 16384;
        else if (key == '5') keyMask |= 32768;
        else if (key == '6') keyMask |= 65536;
        else if (key == '7') keyMask |= 131072;
        else if (key == '8') keyMask |= 262144;
        else if (key == '9') keyMask |= 524288;
		else if(key == -10) keyMask |= 1;
		else if(key == -11) keyMask |= 2;
        else if(key == -13) keyMask |= 4;
		else if(key == -12) keyMask |= 8;        
        else if (key == -23 && key != 53) keyMask |= 16;
        else if (key == '*')  keyMask |= 256;
        else if (key == '#') keyMask |= 128;
	}

	public final void keyReleased(int key) {
		if(key == -20) keyMask &= -33;
		else if(key == -21) keyMask &= -65;
        else if (key == '0') keyMask &= -1025;
        else if (key == '1') keyMask &= -2049;
        else if (key == '2') keyMask &= -4097;
        else if (key == '3') keyMask &= -8193;
        else if (key == '4') keyMask &= -16385;
        else if (key == '5') keyMask &= -32769;
        else if (key == '6') keyMask &= -65537;
        else if (key == '7') keyMask &= -131073;
        else if (key == '8') keyMask &= -262145;
        else if (key == '9') keyMask &= -524289;
		else if(key == -10) keyMask &= -2;
		else if(key == -11) keyMask &= -3;
        else if(key == -13) keyMask &= ~4;
		else if(key == -12) keyMask &= -9;
        else if (key == -23 && key != 53) keyMask &= -17;
        else if (key == '*') keyMask &= -257;
        else if (key == '#') keyMask &= -129;
	}

	static boolean consumeKey(byte key, boolean consume) {
		// key is a bit index into keyMask, not a key code; for example 10 reads '0'.
		boolean pressed = (keyMask & 1<<key) != 0;
		// XOR clears the bit here, since it is known to be set.
		if(pressed && consume) keyMask ^= 1<<key;
		return pressed;
	}


    protected final void pointerPressed(int x, int y) {
        pointerState[0] = 1;
        pointerX[0] = x;
        pointerY[0] = y;
        pointerEventCount++;
        // The start point stays fixed during the drag, and consumeSoftKey checks it.
        pointerStartX[0] = pointerX[0];
        pointerStartY[0] = pointerY[0];
    }

    protected final void pointerDragged(int x, int y) {
        pointerState[0] = 2;
        pointerX[0] = x;
        pointerY[0] = y;
        pointerEventCount++;
    }

    protected final void pointerReleased(int x, int y) {
        pointerState[0] = 0;
        pointerX[0] = x;
        pointerY[0] = y;
        // Resetting the count lets the next press count as a tap again.
        pointerEventCount = 0;
    }

    static boolean isPointerTapped(boolean consume, boolean allowDragging) {
        // A press, a short drag of fewer than 5 events, or any drag when allowDragging is set all
        // count as a tap.
        boolean wasTapped =
                pointerState[0] == 1 || pointerState[0] == 2 && pointerEventCount < 5 ||
                pointerState[0] == 2 && allowDragging;
        
        // Consuming clears the state and sets the count to 5. Further drags in the same gesture
        // then fail the short-drag test until release.
        if (wasTapped && pointerEnabled && consume && !allowDragging) {
            pointerState[0] = 0;
            pointerEventCount = 5;
        }
        return wasTapped && pointerEnabled;
    }

    static boolean isPointerInRect(int x, int y, int x2, int y2, boolean consume, boolean allowDragging) {
        // True while the pointer is down (pressed or dragging), pointer input is enabled and the
        // point lies strictly inside the rectangle.
        return (pointerState[0] == 1 || pointerState[0] == 2 && pointerEventCount < 5 ||
                pointerState[0] == 2) && pointerEnabled
        && pointerX[0] > x && pointerX[0] < x2 && pointerY[0] > y && pointerY[0] < y2;
    }

    /**
     * softKey 0 is left, 1 is right and 2 is centre. While the pointer is down, this only updates
     * the matching down flag. After release, it returns true once if that flag was still set, then
     * clears it.
     */
    static boolean consumeSoftKey(int softKey) {
        boolean wasTapped = false;
        if (pointerState[0] == 1 || pointerState[0] == 2) {
             if (softKey == 2) {
                 centreKeyDown = pointerX[0] > softKeyWidth && pointerX[0] < 176 - softKeyWidth
                         && pointerY[0] > 204 - softKeyHeight;
             } else if (softKey == 0) {
                 // The left and right keys also need the press to have started in their corner, so
                 // a drag into the corner does not trigger them.
                 leftSoftKeyDown = pointerX[0] < softKeyWidth
                         && pointerY[0] > 204 - softKeyHeight
                         && pointerStartX[0] < softKeyWidth
                         && pointerStartY[0] > 204 - softKeyHeight;
             } else if (softKey == 1) {
                 rightSoftKeyDown = pointerX[0] > 176 - softKeyWidth
                         && pointerY[0] > 204 - softKeyHeight
                         && pointerStartX[0] > 176 - softKeyWidth
                         && pointerStartY[0] > 204 - softKeyHeight;
             }
        } else if (pointerState[0] == 0) {
             if (softKey == 2) {
                 if (centreKeyDown) {
                     centreKeyDown = false;
                     wasTapped = true;
                 }
             } else if (softKey == 0) {
                 if (leftSoftKeyDown) {
                     leftSoftKeyDown = false;
                     wasTapped = true;
                 }
             } else if (softKey == 1) {
                 if (rightSoftKeyDown) {
                     rightSoftKeyDown = false;
                     wasTapped = true;
                 }
             }
        }
        return wasTapped;
    }

    static void vibrate(int ms) {
        try {
            // vibrationSupported comes from the probe in run(). Exceptions from the device are
            // dropped.
            if (vibrationSupported && vibrationEnabled)
              Display.getDisplay(app).vibrate(ms);
        } catch (Exception ignored) {
        }
    }

    protected final void hideNotify() {
        // Records the time hidden so that showNotify can add the time spent paused to
        // pausedMillis.
        if (!paused) {
            paused = true;
            hideStartMillis = System.currentTimeMillis();

            // Wait up to 1.5 s for the sound to finish
            while (Sound.playing && System.currentTimeMillis() - hideStartMillis < 1500L) {
                try {
                    Thread.sleep(150L);
                } catch (Exception ignored) {
                }
            }

            // Then pause the audio
            Sound.pause();

            // States 4, 102 and 103 request other states (5 or 110) when the canvas is hidden. The
            // change is applied once the loop runs again after showNotify.
            if (state == 4) {
                requestState(5);
            }
            if (state == 102 || state == 103) {
                requestState(110);
            }
        }
    }

    protected final void showNotify() {
        if (paused) {
            // Marks the back buffer invalid when the canvas is shown again. run() does the same
            // before its loop.
            backBuffer.valid = false;
            Sound.resume();
            paused = false;
            pausedMillis += System.currentTimeMillis() - hideStartMillis;
        }
    }

    static int randomRange(int min, int max) {
        // The range includes both ends. For (2, 5), nextInt() % 4 lies in -3..3, its absolute
        // value in 0..3, and adding 2 gives 2..5.
        return min + Math.abs(random.nextInt() % (max + 1 - min));
    }

    static int randomBelow(int bound) {
        if (bound < 0) {
            // With a negative bound the result keeps the sign of nextInt(), so it can be negative.
            return random.nextInt() % -bound;
        } else {
            try {
                return Math.abs(random.nextInt()) % bound;
            } catch (Exception ignored) {
                // A bound of 0 throws ArithmeticException in the modulo, so the method returns 0.
                return 0;
            }
        }
    }

    static void requestState(int newState) {
        // The change is applied by the loop thread at the start of its next pass, not here.
        nextState = newState;
        stateChangePending = true;
    }

    private static void initState(int newState) {
        try {
            System.gc();
            new StringBuffer().append("** Initializing State ").append(newState).toString();

            // Updates the state fields before calling the handler's init, so an exception in init
            // still leaves the new state set, with its counters reset.
            previousState = state;
            nextState = newState;
            state = newState;
            frameTick = 0;
            accumulatedTicks = 0;
            stateChangePending = false;

            System.gc();
            if (state < 6) {
                IntroState.init(newState);
            } else if (state < 40) {
                GameState.init(newState);
            } else {
                PuzzleGame.init(newState);
            }

            new StringBuffer().append("** State ").append(newState).append(" initialized").toString();

        } catch (Exception e) {
            new StringBuffer().append("ERR InitState: St.").append(state).append(" - Exception:")
                    .append(e.getMessage()).append("(").append(e.toString()).append(")").toString();
        }
    }
}
