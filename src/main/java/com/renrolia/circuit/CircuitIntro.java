/*
 * Runs a staged startup sequence keyed on Engine.state: a timed splash (state 1), an optional
 * language menu (2), a sound on/off menu (3), an eight-page illustrated intro (4) and a title
 * scene (5) that moves on to state 6. changePage prepares a state and records it in Engine.state,
 * updatePage advances timers, input and positions once per call, and drawPage paints the current
 * state, handing intro pages to drawPageLayer. All three share the static fields below; most page
 * positions are pixel values shifted left by 8, built shortly before their page starts and shifted
 * back when drawn. Page 0's images load up front, a PageLoader is started for each later page
 * whose first slot is still empty, and rows of earlier pages are cleared as the intro advances.
 */
package com.renrolia.circuit;

import unnamed.Painter;
import unnamed.Picture;

/**
 * All members are static, so the fields below form one shared set of intro state; changePage(4)
 * and changePage(5) are where most of it is reset or dropped.
 */
public final class CircuitIntro {

    // ---------------------------------------------------------------
    // state variables for the page animations
    // ---------------------------------------------------------------

    // scene durations in ms for pages 0-7
    private static final int[] pageDurations = {
        8500, 5500, 7000, 9000, 6000, 7000, 7500, 8500
    };

    /**
     * One row per page, indexed like resourcePaths; loadPageAssets creates every row with nine
     * empty slots and then replaces row 0 with one sized to page 0's list. updatePage treats a row
     * whose slot 0 is still null as not yet loaded.
     */
    private static Picture[][] pageImages;
    /**
     * Stays -1 until loadPageAssets sets it to 0; updatePage then steps it from 0 to 7, and it
     * indexes pageDurations, pageImages and the per-page switches.
     */
    private static int pageIndex = -1;

    // page 0 animation vars
    private static final int[] leafPos = {90, 144};
    /**
     * Like leafPos, a plain pixel position that is not shifted by 8; page 0 draws its slot 0 image
     * at leafPos and its slot 1 image here.
     */
    private static final int[] leafPos2 = {90, 144};

    /**
     * Each keys array is passed as one group of four to Animator.approach for a page 0 layer, and
     * its first two values seed that layer's current position: keysA drives leafCur, keysB to
     * keysG drive cloudPos to cloudPos6 in order. Values are read back with >> 8, so 0xC700 gives
     * 199.
     */
    private static final int[] keysA = {0xC700, 0xB100, 0x7300, 0x5A00};
    private static final int[] keysB = {0x3E00, 0x8400, 0x1C00, 0x9C00};
    private static final int[] keysC = {0x1800, 0x27D800, -0x3C000, 0x3000};
    private static final int[] keysD = {0x2400, 0x5D00, 0x3000, 0x3600};
    private static final int[] keysE = {0x5D00, 0x6300, 0x8D00, 0x3C00};
    private static final int[] keysF = {0x5100, 0x7200, 0x8B00, 0x9C00};
    private static final int[] keysG = {0x3700, 0x7B00, 0x1F00, 0xA200};

    // pages 1 and 2 animation vars
    private static final int[] textPos = {139, 156};

    /**
     * Start x,y then end x,y, shifted left by 8; built during page 1's last 2000 ms and
     * interpolated on page 2 in x only.
     */
    private static int[] leftHandPath;
    private static int[] rightHandPath;
    /**
     * Only index 0 is updated on page 2, so index 1 keeps the start y from the path.
     */
    private static int[] leftHandCur;
    private static int[] rightHandCur;
    /**
     * Unlike the hand positions, this holds plain pixels: x runs from 157 toward 83 and y bobs
     * around textPos[1] + 4, and drawPageLayer uses both without shifting.
     */
    private static int[] textCur;
    /**
     * 64 signed offsets built in the static block and indexed by frameCount / 3, giving the text
     * its vertical bob on pages 1 and 2.
     */
    private static byte[] wobbleTable;

    // page 3 animation vars
    private static int[] sparkPath;
    /**
     * Current position of page 3's slot 2 image, eased from sparkPath's start pair to its end
     * pair; both arrays hold values shifted left by 8.
     */
    private static int[] sparkCur;

    // page 4 animation vars
    private static int[] nenePath;
    /**
     * Four values for Animator.approach on page 4, start x,y in indexes 0-1 and a second pair in
     * 2-3, all shifted left by 8; neneCur is seeded from the first pair. nenePath, by contrast,
     * holds plain pixels for the jittering image.
     */
    private static int[] neneTarget;
    /**
     * Drawn as (origin[0] + neneCur[0]) >> 8, so it is a shifted value, not pixels.
     */
    private static int[] neneCur;

    // page 6 animation vars
    private static final int[] flightPath = {0x6000, 0x7800};

    /**
     * Page 6 moves five images: dog (slot 0), second (slot 1), hover (slot 2), drop (slot 3) and
     * land (slot 4). Each Path holds start x,y and end x,y shifted left by 8, and each Cur holds
     * the live position, seeded from the start pair in updatePage.
     */
    private static int[] dogPath;
    private static int[] secondPath;
    private static int[] hoverPath;
    private static int[] dropPath;
    private static int[] landPath;
    private static int[] dogCur;
    private static int[] secondCur;
    private static int[] hoverCur;
    private static int[] dropCur;
    private static int[] landCur;

    // page 7 animation vars
    private static int[] lightPath;
    private static int[] lightCur;
    /**
     * One path shared by boltCurA, boltCurB and boltCurC, which are eased with identical arguments
     * and so move in step; page 7 uses A for the filled box, rays and scaled image, B for slot 1
     * and C for the clip and slot 3.
     */
    private static int[] boltPath;
    private static int[] boltCurA;
    private static int[] boltCurB;
    private static int[] boltCurC;

    // y positions of the scrolling layers in state 5
    private static int cloudY1;
    /**
     * Set together with cloudY1 in changePage(5) to the midpoints of the bands above and below the
     * scene area.
     */
    private static int cloudY2;

    // index of the page being preloaded
    private static int preloadIndex;

    // general layout
    private static int[] origin;
    /**
     * Size of page 0's slot 9 image, read in loadPageAssets; every page is centred in and clipped
     * to this frame, and changePage(4) computes origin from it, so loadPageAssets has to run
     * first.
     */
    private static int frameWidth;
    private static int frameHeight;
    /**
     * Width of page 6's slot 0 image, read when page 6 is set up if that slot has loaded by then;
     * it sizes page 6's clip rectangles.
     */
    private static int dogWidth;
    /**
     * Created in changePage(4) and dropped in changePage(5) when Animator.canRelease() allows;
     * pages 0, 1, 3, 4 and 5 query or drive it, and its scale is applied to page 1's highlight
     * image.
     */
    private static Animator effectLayer;

    // timing
    private static long pageStartTime;
    /**
     * Start of state 5, set in changePage(5); state 5 moves on to state 6 once 6000 ms have passed
     * since it.
     */
    private static long sceneStartTime;

    // page 0 positions
    private static int[] leafCur = {keysA[0], keysA[1]};
    private static int[] cloudPos = {keysB[0], keysB[1]};
    private static int[] cloudPos2 = {keysC[0], keysC[1]};
    private static int[] cloudPos3 = {keysD[0], keysD[1]};
    private static int[] cloudPos4 = {keysE[0], keysE[1]};
    private static int[] cloudPos5 = {keysF[0], keysF[1]};
    private static int[] cloudPos6 = {keysG[0], keysG[1]};
    /**
     * Holds {-1, -1} until page 0's last 2000 ms first fills it from effectLayer.pathPoint; page 1
     * draws its slot 1 image there.
     */
    private static int[] highlightPos = {-1, -1};

    // scrolling
    private static int scrollY;

    // entries of the sound on/off menu
    private static byte[][] soundItems = {{4}, {5}};
    /**
     * Read in changePage(4) as entry 4 of the layout picked by Assets.layoutIndex[0]; it bounds
     * the closing slide and places the state 5 layers.
     */
    private static int sceneHeight;

    // control flags
    private static boolean flashActive;
    /**
     * True during the last 2000 ms of pages 0, 1, 2 and 6, while drawPage wipes to the next page;
     * cleared when the page changes.
     */
    private static boolean sceneTransitioning;
    /**
     * Set by a skip or when page 7 runs out; from then on updatePage stops page animation and runs
     * the closing bars and slide instead.
     */
    private static boolean endPhase;
    /**
     * Set only by a skip; it stops page 0 from drawing its own letterbox bars.
     */
    private static boolean finishedFlag;
    /**
     * Set once dogCur's whole-pixel x equals dogPath's end x; after that only the second figure
     * keeps moving, toward flightPath.
     */
    private static boolean dogArrived = false;
    /**
     * Set when dropCur's whole-pixel y reaches dropPath's end y; it switches page 6 from moving
     * the drop image to moving the land image.
     */
    private static boolean secondArrived = false;
    /**
     * Makes page 4's sound effect 6 play once, 20% into the page.
     */
    private static boolean dogTriggered;
    /**
     * Recomputed from effectLayer.isActive(1) on each page 3 update and cleared once effect 7 has
     * played.
     */
    private static boolean soundTriggered;
    /**
     * Makes page 0's sound effect 8 play once.
     */
    private static boolean soundPlayed;
    /**
     * Turns on the scrolling layers in state 5 once TitleScene.introPhase reaches 2; changePage(5)
     * clears it.
     */
    private static boolean cloudsActive;

    /**
     * Only page 4 reads or clears it.
     */
    private static boolean overlayVisible = true;

    private static boolean skipIntro = false;

    // closing slide state
    private static boolean slideFinished = false;
    /**
     * Set once scrollY passes three quarters of frameHeight in the closing phase; from then
     * drawPage stops drawing pages and shows the single shrinking, sliding bar.
     */
    private static boolean slideStarted = false;
    /**
     * Grows by 5 per update (30 / speedDivisor) while the bar is taller than sceneHeight, trimming
     * that much from the bar's top and bottom each time.
     */
    private static int slideOffset;
    /**
     * Grows by 20 per update (120 / speedDivisor) once the slide has finished, moving the bar
     * right; above 240 it is off screen and state 5 is requested.
     */
    private static int slideAmount;
    private static int extraScale;
    private static int flashScale;

    // speed divisor used during animations
    private static int speedDivisor;
    /**
     * Horizontal offset of state 5's layers, wrapped in updatePage so it never stays above the
     * width of Assets.images[29].
     */
    private static int cloudOffset;
    /**
     * Passed as the first argument of every effectLayer.trigger and update call; set to 3 in
     * changePage(4).
     */
    private static int burstIndex;
    /**
     * Scales page 3's particle velocities: at its value of 2 the three particle groups get shifted
     * velocities of (-512, 1024), (-1024, 2048) and (-2048, 4096).
     */
    private static int burstLevel;

    // asset paths per page
    private static final String[][] resourcePaths = {
        { // page 0
        "/resplandor_big.png",
            "/page_1/v1_dogkit.png",
            "/page_1/v1_tapa.png",
            "/page_1/v1_confetiA.png",
            "/page_1/v1_confetiB.png",
            "/page_1/v1_confetiC.png",
            "/page_1/v1_confetiD.png",
            "/page_1/v1_confetiE.png",
            "/page_1/v1_nene.png",
            "/marco.png"
        }, { // page 1
        "/page_2/v2_fondo.png", "/page_2/v2_ball.png"
        }, { // page 2
        "/page_3/v3_fondo.png",
            "/page_3/v3_nube1.png",
            "/page_3/v3_nube2.png",
            "/page_3/v3_nene.png",
            "/marco.png"
        }, { // page 3
        "/page_4/v4_fondo.png",
            "/page_4/v4_relampago.png",
            "/page_4/v4_dogkit.png"
        }, { // page 4
        "/page_5/v5_fondo.png",
            "/page_5/v5_nene.png",
            "/page_5/v5_dogkit1.png",
            "/page_5/v5_dogkit2.png"
        }, { // page 5
        "/page_6/v6_fondo.png"
        }, { // page 6
        "/page_7/v7_a.png",
            "/page_7/v7_a_hand.png",
            "/page_7/v7_b.png",
            "/page_7/v7_c.png",
            "/page_7/v7_c_hand.png"
        }, { // page 7
        "/page_8/v8_fondo.png",
            "/resplandor.png",
            "/page_8/v8_detalle.png",
            "/page_8/v8_marco.png"
        }
    };

    // ---------------------------------------------------------------
    // lifecycle methods
    // ---------------------------------------------------------------

    static {
        // The table is built once, when the class initializes, so it exists before any page runs;
        // changePage(5) drops it.
        wobbleTable = new byte[64];
        // Index (i << 5) % 512 samples every 32nd entry of Assets.sineTable and wraps at 512, so i
        // = 16 reads entry 0 again and the values repeat every 16 entries; each sample is
        // multiplied by 4 and shifted right by 16 to fit a byte.
        for (int i = 0; i < 0x20; i++) {
            wobbleTable[i] = (byte)(Assets.sineTable[(i << 5) % 512] * 4 >> 16);
            // The second half copies the first, so indexing with frameCount / 3 % 64 wraps without
            // a jump.
            wobbleTable[i + 0x20] = (byte)(Assets.sineTable[(i << 5) % 512] * 4 >> 16);
        }
    }

    /**
     * Prepares the given state and then records it in Engine.state, moving the old value to
     * Engine.previousState; states other than 1 to 5 only do the recording.
     */
    static void changePage(int state) {
        switch (state) {
            case 1:
                // Clears Assets' images and loads the fixed set the splash and menus draw from:
                // image 0 is the splash picture, image 13 sizes the language list, and images 29
                // and 30 are the tiles of state 5's layers.
                Assets.clearImages();
                Assets.loadImage(0);
                Assets.loadImage(1);
                Assets.loadImage(7);
                Assets.loadImage(6);
                Assets.loadImage(13);
                Assets.loadImage(19);
                Assets.loadImage(24);
                Assets.loadImage(5);
                Assets.loadImage(29);
                Assets.loadImage(30);
                Assets.initialize(true);
                // Starts the 3000 ms splash wait that updatePage checks.
                pageStartTime = System.currentTimeMillis();
                Engine.stateFrames = 0;
                break;

            case 2:
                // Half the length of Engine.languageNames is the language count; six names give
                // three.
                int numLanguages = Engine.languageNames.length >> 1;
                Scenery.configureMenu(Scenery.stepRows, null);
                // Moves the selection one entry forward, wrapping at itemCount: with itemCount 4
                // and selected 3, (4 + 3 + 1) % 4 gives 0. Adding itemCount keeps the sum
                // non-negative.
                Menu.selected = 
                    (byte)((Menu.itemCount + Menu.selected + 1) % Menu.itemCount);

                // Only a list longer than its window scrolls: back to the top when the selection
                // wrapped to 0, or one row down when the selection reaches the window's last row
                // and the window is not yet at the end of the list.
                if (Menu.visibleCount < Menu.itemCount) {
                    if (Menu.selected == 0) {
                        Menu.firstVisible = 0;
                    } else if (Menu.selected - Menu.firstVisible >= Menu.visibleCount - 1 && Menu.firstVisible < Menu.itemCount - Menu.visibleCount) {
                        Menu.firstVisible++;
                    }
                }

                // When the language count times the frame height of Assets.images[13] exceeds 263,
                // for example 3 × 90 = 270, textIndex is set to half the languageNames length and
                // the grid selection to entry 0.
                if (numLanguages * Assets.images[13].frameHeight() > 263) {
                    Menu.textIndex = Engine.languageNames.length / 2;
                    Menu.gridSelection[0] = 0;
                }
                break;

            case 3:
                // The two-entry sound menu is built from soundItems and centred at (120, 150); in
                // state 3, entry 1 switches sound off.
                Menu.open(Engine.languageStrings, CircuitIntro.soundItems, null, 
                    (byte)2, (short)120, (short)150, 0, CircuitIntro.soundItems.length, 3, 0, Engine.settingOn, Menu.flags);
                break;

            case 4:
                // Resets state for the intro pages; loadPageAssets must already have set
                // frameWidth and frameHeight.
                scrollY = 0;
                slideAmount = 0;
                origin = new int[2];
                // origin is the top-left corner that centres the frame on (120, 150), the middle
                // of the 240 × 300 area every clip here uses; a 200 × 240 frame gives (20, 30).
                origin[0] = 120 - (frameWidth >> 1);
                origin[1] = 150 - (frameHeight >> 1);
                // Engine.pausedMillis serves as the start time of the current page; page timing in
                // updatePage and drawPage is measured from it.
                Engine.pausedMillis = System.currentTimeMillis();
                effectLayer = new Animator(10, 960, 2000, origin[1] - 24, frameHeight + 48);
                sceneHeight = Assets.layouts[Assets.layoutIndex[0]][4];
                slideOffset = 0;
                // Reset for a fresh run. flashScale starts at 256, the value drawing resets the
                // scale to, and extraScale 0x9600 adds 150 to that scale on page 5.
                flashScale = 256;
                extraScale = 0x9600;
                flashActive = false;
                // speedDivisor 6 sets every step of the closing phase (30 / 6 = 5, 120 / 6 = 20,
                // 18 / 6 = 3) and the divisor of most Animator.approachEased calls on pages 6 and
                // 7.
                speedDivisor = 6;
                burstIndex = 3;
                burstLevel = 2;
                dogTriggered = false;
                soundTriggered = false;
                soundPlayed = false;
                endPhase = false;
                finishedFlag = false;
                break;

            case 5:
                // Starts the title scene: releases page images and drops every per-page array,
                // stops and unloads all sounds, reloads sounds 0 to 2 when sound is enabled, then
                // plays sound 0.
                TitleScene.startTime = System.currentTimeMillis();
                // releaseImages clears only rows below pageIndex; setting pageImages to null below
                // drops the remaining rows as well.
                releaseImages();
                // effectLayer is dropped only when Animator.canRelease() reports that it may be.
                if (Animator.canRelease())
                    if (effectLayer != null)
                        effectLayer = null;

                pageImages = null;
                origin = null;
                leafCur = null;
                cloudPos = null;
                cloudPos2 = null;
                cloudPos3 = null;
                cloudPos4 = null;
                cloudPos5 = null;
                cloudPos6 = null;
                highlightPos = null;
                leftHandPath = null;
                rightHandPath = null;
                leftHandCur = null;
                rightHandCur = null;
                textCur = null;
                wobbleTable = null;
                sparkPath = null;
                sparkCur = null;
                neneCur = null;
                neneTarget = null;
                nenePath = null;
                boltPath = null;
                dogPath = null;
                dogCur = null;
                secondCur = null;
                secondPath = null;
                hoverPath = null;
                dropPath = null;
                landPath = null;
                hoverCur = null;
                dropCur = null;
                landCur = null;
                lightPath = null;
                lightCur = null;
                boltCurA = null;
                boltCurC = null;
                boltCurB = null;
                Sound.stopAll();
                Sound.unloadAll();
                // The collection request comes after every reference and sound is dropped and
                // before the title scene's sounds load.
                System.gc();
                if (Sound.enabled) {
                    Sound.load((byte)0);
                    Sound.load((byte)1);
                    Sound.load((byte)2);
                    Sound.prepare(3);
                }
                Sound.play((byte)0, true, 0);
                sceneStartTime = System.currentTimeMillis();
                // These are the midpoints of the bands above and below a sceneHeight-tall area
                // centred at y 150: with sceneHeight 200 the bands are 0-50 and 250-300, giving 25
                // and 275.
                cloudY1 = 150 - (300 - (150 - (sceneHeight >> 1)) >> 1);
                cloudY2 = 150 + (sceneHeight >> 1) + (300 - (150 + (sceneHeight >> 1)) >> 1);
                cloudsActive = false;
                break;
        }
        // Recording comes after the setup above, so Engine.previousState receives the state being
        // left.
        Engine.previousState = Engine.state;
        Engine.state = state;
    }

    /**
     * Clears every slot of the rows before pageIndex, keeping the current page and any preloaded
     * later page, then asks for collection. updatePage calls it before incrementing pageIndex, so
     * moving from page 3 to 4 clears pages 0 to 2 and keeps page 3 until the next change.
     */
    private static void releaseImages() {
        for (int page = 0; page < pageIndex; page++) {
            for (int slot = 0; slot < pageImages[page].length; slot++)
                pageImages[page][slot] = null;
        }
        System.gc();
    }

    /**
     * Loads page 0's images synchronously, reads the frame size, loads the intro's sound effects
     * and starts sound 3, and returns the state to enter: 4 to play the intro, or 5 to go straight
     * to the title scene when an image fails to load.
     */
    private static byte loadPageAssets() {
        pageIndex = 0;
        // Rows for pages 1 to 7 start with nine empty slots each; updatePage's preload test looks
        // at slot 0 of these.
        pageImages = new Picture[CircuitIntro.resourcePaths.length][9];
        // Page 0's row is replaced by one sized to its ten paths.
        pageImages[pageIndex] = new Picture[CircuitIntro.resourcePaths[pageIndex].length];
        for (int i = 0; i < pageImages[pageIndex].length; i++) {
            try {
                pageImages[pageIndex][i] = Picture.load(CircuitIntro.resourcePaths[pageIndex][i]);
            } catch (Exception ex) {
                // The first failed image stops the loop and skips the intro; frameWidth and
                // frameHeight keep their previous values.
                return 5;
            }
        }

        // Slot 9 is the last of page 0's paths; its size becomes the frame every page is laid out
        // in.
        frameWidth = pageImages[pageIndex][9].width();
        frameHeight = pageImages[pageIndex][9].height();
        // Effects 8, 7 and 6 are the ones pages 0, 3 and 4 play.
        Sound.load((byte)8);
        Sound.load((byte)7);
        Sound.load((byte)6);
        Sound.prepare(3);
        Sound.play((byte)3, false, 0);
        return 4;
    }

    /**
     * Advances the current state once per call: splash timing and language detection in 1, menu
     * input in 2 and 3, page timing, preloading and animation in 4, and the title scene in 5.
     * State changes go through Engine.setState.
     */
    static void updatePage() {
        switch (Engine.state) {
            case 1:
                if (Assets.images[0] != null) {
                    // Guards against a zero pageStartTime so the 3000 ms wait counts from the
                    // first update that finds the splash image loaded.
                    if (pageStartTime == 0L)
                        pageStartTime = System.currentTimeMillis();


                    // After 3000 ms the stored settings are synced and, if no language has been
                    // chosen before (langIndex -1), one is detected.
                    if (System.currentTimeMillis() - pageStartTime > 3000L) {
                        Storage.sync("CIRCUITSYS", 1);
                        Storage.apply();
                        if (Engine.langIndex == -1) {
                            Circuit.checkLanguage();
                            // langIndex becomes 0 first and goes back to -1 only when a language
                            // code is reported, so an empty or null code leaves 0 and opens the
                            // language menu.
                            Engine.langIndex = 0;
                            if (Circuit.ms_zLanguage != null && !Circuit.ms_zLanguage.equals("")) {
                                Engine.langIndex = -1;
                                // First look for a file named from language and country, "/" +
                                // language + "-" + country + ".lng", then for one from the
                                // language alone; the first match in languageFiles wins.
                                for (int i = 0; i < Engine.languageFiles.length; i++) {
                                    if (("/" + Circuit.ms_zLanguage + "-" + Circuit.ms_zCountry + ".lng").equals(Engine.languageFiles[i])) {
                                        Engine.langIndex = i;
                                        break;
                                    }
                                }

                                if (Engine.langIndex == -1) {
                                    for (int i = 0; i < Engine.languageFiles.length; i++) {
                                        if (("/" + Circuit.ms_zLanguage + ".lng").equals(Engine.languageFiles[i])) {
                                            Engine.langIndex = i;
                                            break;
                                        }
                                    }
                                }

                                // No matching file: the player picks from the language menu.
                                if (Engine.langIndex == -1)
                                    Engine.setState(2);

                            } else {
                                Engine.setState(2);
                            }

                            Storage.sync("CIRCUITSYS", 0);
                        }

                        // Strings are loaded and state 3 requested only while no state change is
                        // pending, which covers both a remembered language and a detected one.
                        if (!Engine.statePending) {
                            Storage.loadStrings(Engine.languageFiles[Engine.langIndex], 0, Engine.languageStrings);
                            Engine.setState(3);
                        }
                    }
                }
                break;

            case 2:
                // Keys 5, 4 and 15 or button 0 confirm the highlighted language at once, before
                // Menu.update runs.
                if (Engine.consumeKey((byte)5, true) || Engine.consumeKey((byte)4, true)
                    || Engine.consumeKey((byte)15, true) || Engine.consumeButton(0)) {
                    // With a single grid-style item the choice comes from gridSelection[0],
                    // otherwise from the selected row; either index picks a Scenery.stepRows row
                    // whose first value is the languageFiles index.
                    if (Menu.itemCount == 1) {
                        Engine.langIndex = 
                            Scenery.stepRows[Menu.gridSelection[0]][0];
                    } else {
                        Engine.langIndex = 
                            Scenery.stepRows[Menu.selected][0];
                    }
                    Storage.loadStrings(Engine.languageFiles[Engine.langIndex], 0, Engine.languageStrings);
                    Storage.sync("CIRCUITSYS", 0);
                    Engine.setState(3);
                    // Leaving the case here keeps Menu.update from running on a frame that already
                    // confirmed.
                    break;
                }

                Menu.update();
                // textIndex becomes half the languageNames length plus gridSelection[0]: six names
                // with entry 2 give index 5.
                if (Menu.itemCount == 1
                    && (Menu.changed || Menu.confirmed)) {
                    Menu.textIndex = (byte)((Engine.languageNames.length >> 1) + Menu.gridSelection[0]);
                    Menu.animating = false;
                }
                // Menu confirmation picks the language the same way as the keys above.
                if (Menu.confirmed) {
                    if (Menu.itemCount == 1) {
                        Engine.langIndex = 
                            Scenery.stepRows[Menu.gridSelection[0]][0];
                    } else {
                        Engine.langIndex = 
                            Scenery.stepRows[Menu.selected][0];
                    }
                    Storage.loadStrings(Engine.languageFiles[Engine.langIndex], 0, Engine.languageStrings);
                    Storage.sync("CIRCUITSYS", 0);
                    Engine.setState(3);
                }
                break;

            case 3:
                Menu.update();
                if (Menu.confirmed) {
                    // Any entry other than 1 enables sound at the highest index of
                    // Sound.volumeLevels; entry 1 also sets the volume to 0.
                    if (Menu.selected == 1) {
                        Sound.enabled = false;
                        Sound.volume = 0;
                    } else {
                        Sound.enabled = true;
                        Sound.volume = Sound.volumeLevels.length - 1;
                    }
                    // loadPageAssets runs before setState, so the next state is 4 on success or 5
                    // when page 0's images fail.
                    Engine.setState(loadPageAssets());
                }
                break;

            case 4:
                // Any skip input ends the pages: scrollY is zeroed only on the first skip so the
                // closing bars start at height 0, and finishedFlag stops page 0's own bars.
                if (Engine.consumeKey((byte)5, true) || Engine.consumeKey((byte)4, true)
                    || Engine.consumeKey((byte)15, true) || Engine.consumeTap(true, false)) {
                    if (!endPhase)
                        scrollY = 0;

                    endPhase = true;
                    finishedFlag = true;
                    break;
                }

                try {
                    // While a later page exists, a loader is started for it whenever its slot 0 is
                    // still empty; the test repeats on every update until that slot fills.
                    if (pageIndex < 7) {
                        preloadIndex = pageIndex + 1;
                        if (pageImages[preloadIndex][0] == null) {
                            PageLoader loader = new PageLoader();
                            loader.start();
                        }
                    }

                    if (!endPhase) {
                        // In each page's last 2000 ms the wipe flag is set for pages 0, 1, 2 and 6
                        // and the next page's paths are built. The arrays are rebuilt on every
                        // update in that window, so they still hold their start values when the
                        // next page begins.
                        if (Engine.pausedMillis + pageDurations[pageIndex] - 2000L < System.currentTimeMillis()) {
                            if (pageIndex != 3 && pageIndex != 4 
                                && pageIndex != 5 &&
                                pageIndex != 7)
                                sceneTransitioning = true;

                            // Only pages 2, 3, 4, 6 and 7 have paths to build; pages 1 and 5 have
                            // none.
                            switch (pageIndex + 1) {
                                case 2:
                                    leftHandPath = new int[4];
                                    // The hands start at the frame's left and right edges at its
                                    // top, for a 200 × 240 frame (20 << 8, 30 << 8) and (220 << 8,
                                    // 30 << 8); the shift applies after the arithmetic because <<
                                    // binds looser than + and -.
                                    leftHandPath[0] = 120 - (frameWidth >> 1) << 8;
                                    leftHandPath[1] = 150 - (frameHeight >> 1) << 8;
                                    leftHandPath[2] = 0x6000;
                                    leftHandPath[3] = 150 - (frameHeight >> 1) << 8;
                                    rightHandPath = new int[4];
                                    rightHandPath[0] = 120 + (frameWidth >> 1) << 8;
                                    rightHandPath[1] = 150 - (frameHeight >> 1) << 8;
                                    rightHandPath[2] = 0x8B00;
                                    rightHandPath[3] = 150 - (frameHeight >> 1) << 8;
                                    leftHandCur = new int[2];
                                    leftHandCur[0] = leftHandPath[0];
                                    leftHandCur[1] = leftHandPath[1];
                                    rightHandCur = new int[2];
                                    rightHandCur[0] = rightHandPath[0];
                                    rightHandCur[1] = rightHandPath[1];
                                    textCur = new int[2];
                                    // 157 matches the start x page 1 interpolates from, so the
                                    // text does not jump at the handover.
                                    textCur[0] = 157;
                                    textCur[1] = textPos[1];
                                    break;

                                case 3:
                                    sparkPath = new int[4];
                                    // Starts one frame width left of centre, (120 - frameWidth) <<
                                    // 8, and ends at origin's x; y stays at 0x9000.
                                    sparkPath[0] = 120 - frameWidth << 8;
                                    sparkPath[1] = 0x9000;
                                    sparkPath[2] = origin[0] << 8;
                                    sparkPath[3] = 0x9000;
                                    sparkCur = new int[2];
                                    sparkCur[0] = sparkPath[0];
                                    sparkCur[1] = sparkPath[1];
                                    break;

                                case 4:
                                    nenePath = new int[2];
                                    nenePath[0] = 93;
                                    nenePath[1] = 150;
                                    neneTarget = new int[4];
                                    // (frameWidth + 240 - frameWidth) << 8 is 240 << 8 whatever
                                    // the frame size; page 4 adds origin[0] before shifting back.
                                    neneTarget[0] = frameWidth + (240 - frameWidth) << 8;
                                    // Start y is 5% of the frame height below 150: 12 for a
                                    // 240-pixel frame, giving 162 << 8.
                                    neneTarget[1] = (150 + 5 * frameHeight / 100) << 8;
                                    neneTarget[2] = (120 + (frameWidth >> 2)) << 8;
                                    neneTarget[3] = 0x9600;
                                    neneCur = new int[2];
                                    neneCur[0] = neneTarget[0];
                                    neneCur[1] = neneTarget[1];
                                    break;

                                case 6:
                                    // dogWidth is read only if page 6's slot 0 has loaded by now;
                                    // otherwise it keeps its last value.
                                    if (pageImages[pageIndex + 1][0] != null)
                                        dogWidth = pageImages[pageIndex + 1][0].width();

                                    dogPath = new int[4];
                                    // The dog starts one and a half frame widths right of centre,
                                    // past the right edge of the 240-pixel area for any frame
                                    // wider than 80 pixels.
                                    dogPath[0] = (120 + frameWidth + (frameWidth >> 1)) << 8;
                                    dogPath[1] = 0x9600;
                                    dogPath[2] = 60 - (frameWidth >> 4) << 8;
                                    dogPath[3] = 150 - (frameHeight >> 1) << 8;
                                    secondPath = new int[4];
                                    // The second figure starts a further half of its own image
                                    // width to the right.
                                    secondPath[0] = 120 + frameWidth + (frameWidth >> 1) + (pageImages[pageIndex + 1][1].width() >> 1) << 8;
                                    secondPath[1] = 0x7E00;
                                    secondPath[2] = 0x4800;
                                    secondPath[3] = 0x7E00;
                                    secondCur = new int[2];
                                    secondCur[0] = secondPath[0];
                                    secondCur[1] = secondPath[1];
                                    hoverPath = new int[4];
                                    hoverPath[0] = 0x7800;
                                    // Starts at y = -(frameHeight / 2) - 1, -121 for a 240-pixel
                                    // frame, and ends at 0x9600.
                                    hoverPath[1] = -(frameHeight >> 1) - 1 << 8;
                                    hoverPath[2] = 0x7800;
                                    hoverPath[3] = 0x9600;
                                    dropPath = new int[4];
                                    dropPath[0] = 180 + (frameWidth >> 4) << 8;
                                    // Starts below the 300-pixel area, at 300 plus half the frame
                                    // height.
                                    dropPath[1] = 300 + (frameHeight >> 1) << 8;
                                    dropPath[2] = 180 + (frameWidth >> 4) << 8;
                                    dropPath[3] = 0x9600;
                                    dogCur = new int[2];
                                    dogCur[0] = dogPath[0];
                                    dogCur[1] = dogPath[1];
                                    hoverCur = new int[2];
                                    hoverCur[0] = hoverPath[0];
                                    hoverCur[1] = hoverPath[1];
                                    dropCur = new int[2];
                                    dropCur[0] = dropPath[0];
                                    dropCur[1] = dropPath[1];
                                    landPath = new int[4];
                                    landPath[0] = 41728;
                                    landPath[1] = origin[1] - (frameHeight >> 1) << 8;
                                    landPath[2] = 10682368;
                                    landPath[3] = 0x7800;
                                    landCur = new int[2];
                                    landCur[0] = landPath[0];
                                    landCur[1] = landPath[1];
                                    break;

                                case 7:
                                    lightPath = new int[4];
                                    // Starts one frame width left of centre and ends half a frame
                                    // right of it, both at the frame's top.
                                    lightPath[0] = 120 - frameWidth << 8;
                                    lightPath[1] = 150 - (frameHeight >> 1) << 8;
                                    lightPath[2] = 120 + (frameWidth >> 1) << 8;
                                    lightPath[3] = 150 - (frameHeight >> 1) << 8;
                                    lightCur = new int[2];
                                    lightCur[0] = lightPath[0];
                                    lightCur[1] = lightPath[1];
                                    boltPath = new int[4];
                                    // The start x uses the current page's slot 2 width, because
                                    // this runs while pageIndex is still 6.
                                    boltPath[0] = 120 + frameWidth + (pageImages[pageIndex][2].width() >> 1) << 8;
                                    boltPath[1] = 0x8A00;
                                    boltPath[2] = 0x5600;
                                    boltPath[3] = 0x8A00;
                                    boltCurA = new int[2];
                                    boltCurA[0] = boltPath[0];
                                    boltCurA[1] = boltPath[1];
                                    boltCurB = new int[2];
                                    boltCurB[0] = boltPath[0];
                                    boltCurB[1] = boltPath[1];
                                    boltCurC = new int[2];
                                    boltCurC[0] = boltPath[0];
                                    boltCurC[1] = boltPath[1];
                                    break;
                            }
                        }

                        // When the page's time is up its start time restarts and the wipe ends;
                        // after page 7 there is no next page, so the closing phase begins instead.
                        if (Engine.pausedMillis + pageDurations[pageIndex] < System.currentTimeMillis()) {
                            Engine.pausedMillis = System.currentTimeMillis();
                            sceneTransitioning = false;
                            if (pageIndex < 7) {
                                releaseImages();
                                pageIndex++;
                                // Entry actions for the new page: vibrate(1000) on page 4,
                                // clearing particle set 0 on page 5, and resetting scrollY on page
                                // 7.
                                if (pageIndex == 4)
                                    Engine.vibrate(1000);
                                else if (pageIndex == 5)
                                    Assets.clearParticles(0);
                                else if (pageIndex == 7)
                                    scrollY = 0;
                            } else {
                                endPhase = true;
                            }
                        }
                    }

                    if (!endPhase) {
                        switch (pageIndex) {
                            case 0:
                                // Clouds start 200 ms in, with divisor 16 for cloudPos and 38 for
                                // the rest; the leaf starts after 15% of the page, 15 × (8500 /
                                // 100) = 1275 ms, with divisor 24.
                                if (Engine.pausedMillis + 200L < System.currentTimeMillis()) {
                                    cloudPos =
                                        Animator.approach(cloudPos[0], cloudPos[1], keysB[0],
                                            keysB[1], keysB[2],
                                            keysB[3], 16, false);
                                    cloudPos2 =
                                        Animator.approach(cloudPos2[0], cloudPos2[1], keysC[0],
                                            keysC[1], keysC[2],
                                            keysC[3], 38, false);
                                    cloudPos3 =
                                        Animator.approach(cloudPos3[0], cloudPos3[1], keysD[0],
                                            keysD[1], keysD[2],
                                            keysD[3], 38, false);
                                    cloudPos4 =
                                        Animator.approach(cloudPos4[0], cloudPos4[1], keysE[0],
                                            keysE[1], keysE[2],
                                            keysE[3], 38, false);
                                    cloudPos5 =
                                        Animator.approach(cloudPos5[0], cloudPos5[1], keysF[0],
                                            keysF[1], keysF[2],
                                            keysF[3], 38, false);
                                    cloudPos6 =
                                        Animator.approach(cloudPos6[0], cloudPos6[1], keysG[0],
                                            keysG[1], keysG[2],
                                            keysG[3], 38, false);
                                    if (Engine.pausedMillis + 15 * (pageDurations[pageIndex] / 100) < System.currentTimeMillis())
                                        leafCur = Animator.approach(leafCur[0], leafCur[1],
                                            keysA[0], keysA[1], keysA[2], keysA[3], 24, false);
                                }

                                // In page 0's last 2000 ms highlightPos follows
                                // effectLayer.pathPoint over a span of page 1's duration plus 2000
                                // (7500 ms), with passed counting from 0; page 1 continues with
                                // its elapsed plus 2000 over 7501 ms, so both pass 2000 at the
                                // handover and the path carries on.
                                if (System.currentTimeMillis() - Engine.pausedMillis > pageDurations[pageIndex] - 2000) {
                                    int passed = (int)(System.currentTimeMillis() - Engine.pausedMillis) - (pageDurations[pageIndex] - 2000);
                                    int span = pageDurations[pageIndex + 1] + 2000;
                                    highlightPos = effectLayer.pathPoint(passed, span, frameWidth);
                                }

                                if (!soundPlayed) {
                                    Sound.playEffect((byte)8);
                                    soundPlayed = true;
                                }
                                break;

                            case 1:
                                int elapsed = (int)(System.currentTimeMillis() - Engine.pausedMillis + 2000L);
                                int duration = pageDurations[pageIndex] + 2000 + 1;
                                highlightPos = effectLayer.pathPoint(elapsed, duration, frameWidth);

                                // After 3500 of page 1's 5500 ms the text x moves from 157 toward
                                // 83 over page 2's duration plus 2000 (9000 ms); page 2 passes its
                                // own elapsed plus 2000, so at the handover both pass 2000.
                                if (System.currentTimeMillis() - Engine.pausedMillis > pageDurations[pageIndex] - 2000) {
                                    textCur[0] = 
                                        (int)Animator.interpolate(157, 83, System.currentTimeMillis() - Engine.pausedMillis - (pageDurations[pageIndex] - 2000), pageDurations[2] + 2000);
                                    // textPos[1] + 4 plus a wobble entry that changes every third
                                    // frame.
                                    textCur[1] = textPos[1] + 4 + wobbleTable[Engine.frameCount / 3 % wobbleTable.length];
                                }
                                break;

                            case 2:
                                // The hands move across page 2's whole duration; their y stays
                                // where the setup put it.
                                leftHandCur[0] = (int)Animator.interpolate(leftHandPath[0], leftHandPath[2], System.currentTimeMillis() - Engine.pausedMillis, pageDurations[pageIndex]);
                                rightHandCur[0] = (int)Animator.interpolate(rightHandPath[0], rightHandPath[2], System.currentTimeMillis() - Engine.pausedMillis, pageDurations[pageIndex]);
                                textCur[0] = (int)Animator.interpolate(157, 83, System.currentTimeMillis() - Engine.pausedMillis + 2000L, pageDurations[2] + 2000);
                                textCur[1] = textPos[1] + 4 + wobbleTable[Engine.frameCount / 3 % wobbleTable.length];
                                break;

                            case 3:
                                effectLayer.trigger(burstIndex, 1, 20, 500, true);
                                soundTriggered = effectLayer.isActive(1);
                                // Effect 7 plays when layer 1 is active, sound is enabled and the
                                // current player's state is not 400.
                                if (soundTriggered && Sound.enabled
                                    && Sound.players[Sound.current].getState() != 400) {
                                    Sound.playEffect((byte)7);
                                    soundTriggered = false;
                                }

                                int spawnY = origin[1];
                                // progress runs from 0 at the page start to 63 at its end: 4500 ms
                                // into the 9000 ms page gives 283500 / 9000 = 31, so halfProgress
                                // 15 and thirdProgress 10.
                                int progress = (int)(63L * (System.currentTimeMillis() - Engine.pausedMillis)) / pageDurations[pageIndex];
                                int halfProgress = progress / 2;
                                int thirdProgress = progress / 3;

                                // particle bursts grow denser as the page progresses
                                for (int n = 0; n < 6; n++) {
                                    // The bound passed to randomBelow shrinks as progress grows:
                                    // at progress 31 the three groups use 34, 17 and 12, and at 63
                                    // they reach 2, 1 and 1.
                                    if (Engine.randomBelow(64 - progress + 1) == 0) {
                                        // Spawn x comes from Engine.randomRange(0, 270) and y is
                                        // origin's top, both shifted left by 8.
                                        int spawnX = Engine.randomRange(0, 270);
                                        Assets.addParticle(spawnX << 8, spawnY << 8, -burstLevel << 8,
                                            burstLevel << 1 << 8, (byte)0, -7502690);
                                    }
                                }

                                for (int n = 0; n < 4; n++) {
                                    if (Engine.randomBelow(32 - halfProgress) == 0) {
                                        Assets.addParticle(Engine.randomRange(0, 270) << 8, origin[1] << 8,
                                            -(burstLevel << 1) << 8, burstLevel << 2 << 8,
                                            (byte)0, -6054991);
                                    }
                                }

                                for (int n = 0; n < 2; n++) {
                                    if (Engine.randomBelow(21 - thirdProgress + 1) == 0) {
                                        Assets.addParticle(Engine.randomRange(0, 270) << 8, origin[1] << 8,
                                            -(burstLevel << 2) << 8, burstLevel << 3 << 8,
                                            (byte)0, -2566943);
                                    }
                                }

                                // The spark starts moving after 10% of the page, 900 ms.
                                if (Engine.pausedMillis + pageDurations[pageIndex] * 10 / 100 < System.currentTimeMillis())
                                    sparkCur = Animator.approachEased(sparkCur[0], sparkCur[1], sparkPath[0],
                                        sparkPath[1], sparkPath[2], sparkPath[3], 36, (byte)0x3, false);
                                break;

                            case 4:
                                // After 20% of page 4, 20 × (6000 / 100) = 1200 ms, effect 6 plays
                                // once.
                                if (!dogTriggered && Engine.pausedMillis + 20 * (pageDurations[pageIndex] / 100) < System.currentTimeMillis()) {
                                    Sound.playEffect((byte)6);
                                    dogTriggered = true;
                                }

                                effectLayer.update(burstIndex, 0);
                                // After the first 1000 ms overlayVisible drops, which ends page 4's
                                // flashing overlay, and the figure starts moving.
                                if (Engine.pausedMillis + 1000L < System.currentTimeMillis()) {
                                    overlayVisible = false;
                                    neneCur = Animator.approach(neneCur[0], neneCur[1],
                                        neneTarget[0], neneTarget[1], neneTarget[2], neneTarget[3], 18, false);
                                }
                                break;

                            case 5:
                                // From 40% of page 5 (2800 ms) on, layer 2 is triggered on every
                                // update.
                                if (Engine.pausedMillis + 40 * (pageDurations[pageIndex] / 100) < System.currentTimeMillis())
                                    effectLayer.trigger(burstIndex, 2, 20, 25, true);

                                // While layer 2 is inactive, three particles per update go into
                                // set 1 at nextInt() % 2880 and nextInt() % 1800; Java's % keeps
                                // the sign, so these range over -2879..2879 and -1799..1799 before
                                // the shift.
                                if (!effectLayer.isActive(2)) {
                                    for (int n = 0; n < 3; n++) {
                                        Assets.addParticle((Engine.random.nextInt() % 2880) << 8,
                                            (Engine.random.nextInt() % 1800) << 8, 3072, 3072, (byte)1, -1);
                                    }
                                }
                                break;

                            case 6:
                                // Until the dog arrives, it and the second figure move together
                                // with speedDivisor; afterwards the second figure heads from its
                                // path's end toward flightPath with divisor 72.
                                if (!dogArrived) {
                                    dogCur = Animator.approachEased(dogCur[0], dogCur[1], dogPath[0],
                                        dogPath[1], dogPath[2], dogPath[3], speedDivisor, (byte)0x2, false);

                                    secondCur = Animator.approachEased(secondCur[0], secondCur[1],
                                        secondPath[0], secondPath[1], secondPath[2], secondPath[3], speedDivisor, (byte)0x2, false);
                                } else {
                                    secondCur = Animator.approachEased(secondCur[0], secondCur[1],
                                        secondPath[2], secondPath[3], flightPath[0], flightPath[1], 72, (byte)0x3, false);
                                }

                                // Arrival compares whole pixels (>> 8) rather than the shifted
                                // values.
                                if (dogCur[0] >> 8 == dogPath[2] >> 8 && !dogArrived)
                                    dogArrived = true;

                                // Hover starts at 30% (2250 ms) and the drop at 60% (4500 ms) of
                                // page 6's 7500 ms.
                                if (Engine.pausedMillis + pageDurations[pageIndex] * 30 / 100 < System.currentTimeMillis()) {
                                    hoverCur = Animator.approachEased(hoverCur[0], hoverCur[1], hoverPath[0],
                                        hoverPath[1], hoverPath[2], hoverPath[3], speedDivisor, (byte)0x1, false);
                                }

                                if (!secondArrived) {
                                    if (Engine.pausedMillis + pageDurations[pageIndex] * 60 / 100 < System.currentTimeMillis()) {
                                        dropCur = 
                                            Animator.approachEased(dropCur[0], dropCur[1], dropPath[0],
                                                dropPath[1], dropPath[2], dropPath[3], speedDivisor, (byte)0, false);
                                    }
                                } else {
                                    landCur = Animator.approachEased(landCur[0], landCur[1], landPath[0],
                                        landPath[1], landPath[2], landPath[3], 24, (byte)0x1, false);
                                }

                                // Once the drop image's whole-pixel y reaches 150 (0x9600 >> 8),
                                // the land image takes over from it.
                                if (dropCur[1] >> 8 == dropPath[3] >> 8 && !secondArrived)
                                    secondArrived = true;

                                break;

                            case 7:
                                lightCur = Animator.approachEased(lightCur[0], lightCur[1], lightPath[0],
                                    lightPath[1], lightPath[2], lightPath[3], speedDivisor, (byte)0x3, false);

                                // The bolt positions start at 25% of page 7, 8500 × 25 / 100 =
                                // 2125 ms.
                                if (Engine.pausedMillis + pageDurations[pageIndex] * 25 / 100 < System.currentTimeMillis()) {
                                    boltCurA = Animator.approachEased(boltCurA[0], boltCurA[1], boltPath[0],
                                        boltPath[1], boltPath[2], boltPath[3], speedDivisor, (byte)0x3, false);
                                    boltCurB = Animator.approachEased(boltCurB[0], boltCurB[1], boltPath[0],
                                        boltPath[1], boltPath[2], boltPath[3], speedDivisor, (byte)0x3, false);
                                    boltCurC = Animator.approachEased(boltCurC[0], boltCurC[1], boltPath[0],
                                        boltPath[1], boltPath[2], boltPath[3], speedDivisor, (byte)0x3, false);
                                }

                                // After 4000 ms flashActive stays on, and page 7 drawing starts
                                // growing its scale from flashScale.
                                if (!flashActive && Engine.pausedMillis + 4000L < System.currentTimeMillis())
                                    flashActive = true;

                                break;
                        }
                    } else {
                        // Closing phase, one step per update: scrollY grows by 5 until the slide
                        // has finished, then slideAmount grows by 20.
                        if (!slideFinished) {
                            scrollY += 30 / speedDivisor;
                        } else {
                            slideAmount += 120 / speedDivisor;
                        }

                        // Past three quarters of frameHeight, 180 for a 240-pixel frame, the slide
                        // begins.
                        if (scrollY > (frameHeight >> 1) + (frameHeight >> 2) && !slideFinished)
                            slideStarted = true;

                        if (slideStarted) {
                            // The bar's height is frameHeight + origin[1] / 2 - 2 × slideOffset;
                            // it shrinks by 10 per update until it is no taller than sceneHeight.
                            if (frameHeight + (origin[1] >> 1) - (slideOffset << 1) > sceneHeight) {
                                slideOffset += 30 / speedDivisor;
                            } else {
                                slideFinished = true;
                            }
                        }
                        // At 20 per step slideAmount first exceeds 240 on the 13th step (260).
                        if (slideAmount > 240)
                            Engine.setState(5);
                    }
                } catch (Exception ex) {
                }
                break;

            case 5:
                // Keys 5, 4, 15 or button 0 skip the title scene; both exits sync the same store
                // before requesting state 6.
                if (Engine.consumeKey((byte)5, true) || Engine.consumeKey((byte)4, true)
                    || Engine.consumeKey((byte)15, true) || Engine.consumeButton(0)) {
                    Storage.sync("CIRCUITPLY", 1);
                    Engine.setState(6);
                    break;
                }

                if (System.currentTimeMillis() - sceneStartTime > 6000L) {
                    Storage.sync("CIRCUITPLY", 1);
                    Engine.setState(6);
                }

                if (cloudsActive) {
                    // The layer offset moves 3 per update and wraps by image 29's width: with
                    // width 100, 99 becomes 102 and then 2.
                    if ((cloudOffset += 3) > Assets.images[29].width()) {
                        cloudOffset -= Assets.images[29].width();
                    }
                }
                TitleScene.updateFly();
                // Once set here, cloudsActive stays on for the rest of this state.
                if (TitleScene.introPhase == 2)
                    cloudsActive = true;
                break;
        }
    }

    // ---------------------------------------------------------------
    // rendering methods
    // ---------------------------------------------------------------

    private static void drawPageLayer(Painter painter, int page) {
        // Any exception while drawing ends this page's drawing without reporting it.
        try {
            switch (page) {
                case 0:
                    // Page 0 fills the frame area, draws rays from x 90 at the frame's vertical
                    // centre, then the frame image and the layers updatePage moves.
                    painter.setColor(-5326);
                    painter.fillRect(origin[0], origin[1], pageImages[page][9].width(), pageImages[page][9].height());
                    Assets.drawRays(painter, -891639, 90, (origin[1] + (pageImages[page][9].height() >> 1)),
                        16, origin[0], origin[1], pageImages[page][9].width(), pageImages[page][9].height());
                    painter.saveClip();
                    painter.clipRect(origin[0], 0, pageImages[page][9].width(), origin[1] + pageImages[page][9].height());
                    painter.clipRect(origin[0], 0, 240, 300);
                    painter.drawImage(pageImages[page][9], origin[0], origin[1], 0);
                    painter.restoreClip();
                    // Slots 0 and 1 sit at fixed pixel positions; the cloud and leaf layers add
                    // origin[0] to their shifted positions before shifting back.
                    painter.drawImage(pageImages[page][0], leafPos[0], leafPos[1], 3);
                    painter.drawImage(pageImages[page][1], leafPos2[0], leafPos2[1], 3);
                    painter.drawImage(pageImages[page][2], (origin[0] + cloudPos[0]) >> 8, cloudPos[1] >> 8, 3);
                    painter.drawImage(pageImages[page][3], (origin[0] + cloudPos2[0]) >> 8, (cloudPos2[1] >> 8), 0);
                    painter.drawImage(pageImages[page][4], (origin[0] + cloudPos3[0]) >> 8, cloudPos3[1] >> 8, 0);
                    painter.drawImage(pageImages[page][5], (origin[0] + cloudPos4[0]) >> 8, cloudPos4[1] >> 8, 0);
                    painter.drawImage(pageImages[page][6], (origin[0] + cloudPos5[0]) >> 8, cloudPos5[1] >> 8, 0);
                    painter.drawImage(pageImages[page][7], (origin[0] + cloudPos6[0]) >> 8, cloudPos6[1] >> 8, 0);
                    painter.restoreClip();
                    painter.clipRect(origin[0], origin[1], frameWidth, frameHeight);
                    painter.drawImage(pageImages[page][8], (origin[0] + leafCur[0]) >> 8, leafCur[1] >> 8, 0);
                    painter.restoreClip();
                    // Letterbox bars: together they cover frameHeight + origin[1] / 2 from y
                    // origin[1] - origin[1] / 4, and each scrollY step shortens both and moves the
                    // lower one down. For a 240-pixel frame with origin y 30 they span 23 to 278
                    // at scrollY 0.
                    if (!finishedFlag) {
                        painter.setRgb(0, 0, 0);
                        painter.fillRect(0, origin[1] - (origin[1] >> 2), 240, (frameHeight >> 1) + (origin[1] >> 1) - scrollY);
                        painter.fillRect(0, origin[1] + (frameHeight >> 1) - (origin[1] >> 2) + scrollY, 240, (frameHeight >> 1) + (origin[1] >> 1) - scrollY);
                    }

                    // The bars stop opening once scrollY reaches frameHeight; until then each
                    // drawn frame adds 3 (18 / speedDivisor).
                    if (scrollY >= frameHeight)
                        return;

                    scrollY += 18 / speedDivisor;
                    break;

                case 1:
                    painter.drawImage(pageImages[page][0], origin[0], origin[1], 0);
                    // The highlight is scaled by effectLayer.scale, and the scale returns to 256
                    // before anything else draws.
                    painter.setScale(CircuitIntro.effectLayer.scale, CircuitIntro.effectLayer.scale);
                    painter.drawImage(pageImages[page][1], highlightPos[0], highlightPos[1], 3);
                    painter.setScale(256, 256);
                    break;

                case 2:
                    painter.drawImage(pageImages[page][0], origin[0], origin[1], 0);
                    painter.saveClip();
                    painter.clipRect(origin[0], origin[1], frameWidth, frameHeight);
                    painter.drawImage(pageImages[page][1], leftHandCur[0] >> 8, leftHandCur[1] >> 8, 24);
                    painter.drawImage(pageImages[page][2], rightHandCur[0] >> 8, rightHandCur[1] >> 8, 20);
                    painter.drawImage(pageImages[page][3], textCur[0], textCur[1], 3);
                    painter.clipRect(origin[0], 0, 240, 300);
                    painter.drawImage(pageImages[page][4], origin[0], origin[1], 0);
                    painter.restoreClip();
                    break;

                case 3:
                    painter.drawImage(pageImages[page][0], origin[0], origin[1], 0);
                    // Slot 1 shows over the background only while layer 1 is active.
                    if (CircuitIntro.effectLayer.isActive(1))
                        painter.drawImage(pageImages[page][1], origin[0], origin[1], 0);

                    painter.saveClip();
                    painter.clipRect(origin[0], origin[1], frameWidth, frameHeight);
                    painter.drawImage(pageImages[page][2], sparkCur[0] >> 8, sparkCur[1] >> 8, 20);
                    // Particle set 0, filled by page 3's bursts, is drawn inside the frame clip.
                    Assets.drawParticles(painter, 0, true);
                    painter.restoreClip();
                    break;

                case 4:
                    painter.drawImage(pageImages[page][0], origin[0], origin[1], 0);
                    painter.saveClip();
                    // Slot 1 is clipped at the background image's right edge.
                    painter.clipRect(0, 0, origin[0] + pageImages[page][0].width(), 300);
                    painter.drawImage(pageImages[page][1], (origin[0] + neneCur[0]) >> 8, neneCur[1] >> 8, 0);
                    painter.restoreClip();
                    // Slots 2 and 3 alternate every 250 ms of Engine.lastFrameMillis.
                    int frame = Engine.lastFrameMillis % 500L < 250L ? 2 : 3;
                    // Jitter: nextInt() % 3 gives -2..2 in x, and (nextInt() % 300) >> 6 gives
                    // -5..4 in y, since >> rounds negative values down.
                    painter.drawImage(pageImages[page][frame], nenePath[0] + Engine.random.nextInt() % 3,
                        nenePath[1] + (Engine.random.nextInt() % 300 >> 6), 3);

                    // The overlay is drawn on even frames only, and only while overlayVisible is
                    // still true.
                    if (!overlayVisible || Engine.frameCount % 2 != 0)
                        return;

                    painter.setColor(-1996488705);
                    painter.fillRect(origin[0], origin[1], frameWidth, frameHeight);
                    painter.setColor(-1);
                    break;

                case 5:
                    painter.saveClip();
                    painter.clipRect(origin[0], origin[1], frameWidth, frameHeight);
                    if (!CircuitIntro.effectLayer.isActive(2)) {
                        // extraScale shrinks by 1/25 per drawn frame, so the scale eases from 256 +
                        // 150 = 406 toward 256. For example, 38400 becomes 36864, which gives a
                        // scale of 400.
                        painter.setScale(256 + (extraScale >> 8), 256 + (extraScale >> 8));
                        painter.drawImage(pageImages[page][0], 120, 150, 3);
                        painter.setScale(256, 256);
                        extraScale -= extraScale / 25;
                        painter.restoreClip();
                        painter.clipRect(origin[0], origin[1], frameWidth, frameHeight);
                        Assets.drawParticles(painter, 1, true);
                    }

                    // While layer 2 is active a fill covers the frame instead of the scaled image
                    // and particles.
                    if (CircuitIntro.effectLayer.isActive(2)) {
                        painter.setColor(-1996488705);
                        painter.fillRect(origin[0], origin[1], frameWidth, frameHeight);
                        painter.setColor(-1);
                    }

                    painter.restoreClip();
                    break;

                case 6:
                    painter.saveClip();
                    // Slot 1 shows only inside a column that starts dogWidth / 2 left of the dog's
                    // x and is as wide as the dog image.
                    painter.drawImage(pageImages[page][0], dogCur[0] >> 8, dogCur[1] >> 8, 3);
                    painter.clipRect((dogCur[0] >> 8) - (dogWidth >> 1), 0, pageImages[page][0].width(), 300);
                    painter.drawImage(pageImages[page][1], secondCur[0] >> 8, secondCur[1] >> 8, 3);
                    painter.restoreClip();
                    painter.drawImage(pageImages[page][2], hoverCur[0] >> 8, hoverCur[1] >> 8, 3);
                    painter.drawImage(pageImages[page][3], dropCur[0] >> 8, dropCur[1] >> 8, 3);
                    painter.restoreClip();
                    // Slot 4 is clipped at x 180 + frameWidth / 16 + dogWidth / 2, the drop path's
                    // x plus half dogWidth.
                    painter.clipRect(0, origin[1], 180 + (frameWidth >> 4) + (dogWidth >> 1), 300);
                    painter.drawImage(pageImages[page][4], landCur[0] >> 8, landCur[1] >> 8, 0);
                    painter.restoreClip();
                    break;

                case 7:
                    painter.drawImage(pageImages[page][0], lightCur[0] >> 8, lightCur[1] >> 8, 24);
                    painter.setColor(-5326);
                    painter.fillRect(boltCurA[0] >> 8, origin[0] + boltCurA[1] >> 8, pageImages[page][3].width(), pageImages[page][3].height());
                    Assets.drawRays(painter, -891639, (boltCurA[0] >> 8) + (pageImages[page][3].width() >> 1),
                            (boltCurA[1] >> 8) + (pageImages[page][3].height() >> 1),
                            4, origin[0] + boltCurA[0] >> 8, boltCurA[1] >> 8, pageImages[page][3].width(), pageImages[page][3].height());
                    painter.drawImage(pageImages[page][1], (boltCurB[0] >> 8) + (pageImages[page][3].width() >> 1),
                            (boltCurB[1] >> 8) + (pageImages[page][3].height() >> 1), 3);

                    if (flashActive) {
                        // flashScale grows by one per drawn frame while flashActive is on,
                        // enlarging the following image until setScale(256, 256) below.
                        painter.setScale(flashScale, flashScale);
                        flashScale++;
                    }

                    // The clip follows boltCurC, so the scaled slot 2 image shows only inside slot
                    // 3's rectangle.
                    painter.setClip(boltCurC[0] >> 8, boltCurC[1] >> 8, pageImages[page][3].width(), pageImages[page][3].height());
                    painter.drawImage(pageImages[page][2], (boltCurA[0] >> 8) + (pageImages[page][2].width() >> 1),
                            (boltCurA[1] >> 8) + (pageImages[page][3].height() - (pageImages[page][2].height() >> 1)),
                            3);
                    // The scale returns to 256 before slot 3 is drawn, so only slot 2 is enlarged.
                    painter.setScale(256, 256);
                    painter.drawImage(pageImages[page][3], boltCurC[0] >> 8, boltCurC[1] >> 8, 0);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Paints the current Engine.state on the 240 × 300 area; state 4 hands intro pages to
     * drawPageLayer and adds the wipe and closing bars around them.
     */
    static void drawPage(Painter painter) {
        switch (Engine.state) {
            case 1:
                // The splash is drawn only once image 0 has loaded, placed at (120, 150).
                if (Assets.images[0] != null) {
                    painter.setColor(16777215);
                    painter.setClip(0, 0, 240, 300);
                    painter.fillRect(0, 0, 240, 300);
                    painter.drawRegion(Assets.images[0], 0, 0, Assets.images[0].width(), Assets.images[0].height(), 0, 120, 150, 3);
                }
                break;

            case 2:
                painter.setClip(0, 0, 240, 300);
                Scenery.renderBackground(painter);
                Engine.drawTransition(painter, 0, -1);
                Assets.drawAllParticles(painter, true);
                Menu.draw(painter, true);
                break;

            case 3:
                Scenery.renderBackground(painter);
                Assets.drawAllParticles(painter, true);
                Menu.draw(painter, true);
                Engine.drawTransition(painter, 0, -1);
                break;

            case 4:
                try {
                    Scenery.renderBackground(painter);
                    // Until the slide starts, a band fills frameHeight + origin[1] / 2 from y
                    // origin[1] - origin[1] / 4, the same area page 0's letterbox covers.
                    if (!slideStarted) {
                        painter.setColor(-16777216);
                        painter.fillRect(0, origin[1] - (origin[1] >> 2), 240, frameHeight + (origin[1] >> 1));
                    }

                    if (sceneTransitioning) {
                        // wipe to the next page in four vertical strips
                        int elapsed = (int)(System.currentTimeMillis() - (Engine.pausedMillis + (pageDurations[pageIndex] - 2000)));
                        for (int strip = 0; strip < 4; strip++) {
                            // Each 61-pixel strip starts 250 ms after the one on its left (strip ×
                            // 500 >> 1) and widens as 2 × (61 × t / 2000): at elapsed 1000 the
                            // widths are 60, 44, 30 and 14. The rightmost strip fills 1017 ms
                            // after it starts, inside the 2000 ms window.
                            int stripWidth = Math.max(0, 61 * (elapsed - (strip * 500 >> 1)) / 2000) << 1;
                            // The left part of each strip shows the next page and the rest the
                            // current one; once the width reaches 61 only the next page shows
                            // there.
                            if (stripWidth > 0 && !slideStarted) {
                                painter.setClip(strip * 61, 0, stripWidth, 300);
                                drawPageLayer(painter, pageIndex + 1);
                            }

                            if (stripWidth < 61 && !slideStarted) {
                                painter.setClip(strip * 61 + stripWidth, 0, 61 - stripWidth, 300);
                                drawPageLayer(painter, pageIndex);
                            }
                        }

                        painter.setClip(0, 0, 240, 300);
                    } else if (!slideStarted) {
                        drawPageLayer(painter, pageIndex);
                    }

                    // Before the slide, two bars of height scrollY close in from the band's top
                    // and bottom; after it starts, one bar is trimmed by slideOffset at each end
                    // and moved right by slideAmount.
                    if (endPhase) {
                        painter.setClip(0, 0, 240, 300);
                        painter.setRgb(0, 0, 0);
                        if (!slideStarted) {
                            painter.fillRect(0, origin[1] - (origin[1] >> 2), 240, scrollY);
                            painter.fillRect(0, origin[1] + (origin[1] >> 2) + frameHeight - scrollY, 240, scrollY);
                        } else {
                            painter.fillRect(slideAmount, origin[1] - (origin[1] >> 2) + slideOffset, 240, frameHeight + (origin[1] >> 1) - (slideOffset << 1));
                        }
                    }
                } catch (Exception ex) {
                }
                // The clip is reset even if drawing failed, before the transition overlay.
                painter.setClip(0, 0, 240, 300);
                Engine.drawTransition(painter, 0, -1);
                break;

            case 5:
                painter.setClip(0, 0, 240, 300);
                Scenery.renderBackground(painter);
                if (cloudsActive) {
                    int tileWidth = Assets.images[29].width();
                    // Image 29 tiles start one tile left and move right by cloudOffset; image 30
                    // tiles start at 0 and move left, so the two rows scroll in opposite
                    // directions. With width 100 the x values are -100, 0, 100 and 200 before the
                    // offset.
                    for (int x = -tileWidth; x < 240; x += tileWidth)
                        painter.drawImage(Assets.images[29], x + cloudOffset, cloudY1, 2);

                    for (int x = 0; x < tileWidth + 240; x += tileWidth)
                        painter.drawImage(Assets.images[30], x - cloudOffset, cloudY2, 2);
                }
                TitleScene.drawIntroAnim(painter);
                Engine.drawTransition(painter, 0, -1);
                break;
        }
    }

    /**
     * Returns the live array, not a copy; changePage(5) sets it to null.
     */
    static Picture[][] getPageImages() {
        return pageImages;
    }

    /**
     * Returns the page being preloaded (preloadIndex), not pageIndex.
     */
    static int getCurrentPageIndex() {
        return preloadIndex;
    }

    /**
     * Returns the path table itself; callers share its rows.
     */
    static String[][] getPagePaths() {
        return resourcePaths;
    }
}
