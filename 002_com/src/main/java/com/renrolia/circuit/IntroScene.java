/*
 * Runs the game's opening sequence as a state machine keyed on GameCanvas.state: a timed splash
 * (state 1), a language menu (2), a sound menu (3), an intro of eight timed stages (4) and a
 * credits screen (5). enterState prepares a state, update advances it once per tick and render
 * draws it, and all three switch on the same state value. During state 4 everything lives in
 * static fields. update rebuilds the next stage's coordinate arrays in the final two seconds of a
 * stage and moves fixed-point positions, while render and drawStage read those positions and wipe
 * between stages in four strips. Entering state 5 drops the intro's sprites and arrays and reloads
 * sounds before the credits run.
 */
package com.renrolia.circuit;

public final class IntroScene {

    /**
     * Set when the last stage times out or the player skips. From then on update runs the closing
     * curtain instead of stage animation, and render draws the black bands.
     */
    private static boolean slideFull;
    /**
     * Option rows handed to Menu.setup for the sound menu. Its length of 2 goes in as a count, and
     * in update the cursor row 0 means sound on, any other row sound off.
     */
    private static byte[][] soundOptions = {{8, 9, 10}, {7}};
    /**
     * Grows by a fixed step per frame. drawStage case 0 uses it to open the bands over stage 0,
     * and the closing curtain uses it to grow the two bands until bandsClosing is set. It is reset
     * in enterState(4), on a skip before the curtain starts, and on entering stage 7.
     */
    private static int skipAnimStep;
    /**
     * Horizontal offset of the single closing band once slidePhase is on. When it exceeds 360,
     * update switches to state 5.
     */
    private static int curtainX;
    /**
     * Set to 2 in enterState(4). It divides every curtain step size, so a value of 0 would throw
     * ArithmeticException, and it is also the speed argument for the eased moves in stages 6 and
     * 7.
     */
    private static int characterSpeed;
    /**
     * First argument to every ballAnim effect call in stages 3 to 5. It is set to 1 in
     * enterState(4).
     */
    private static int ballState;
    /**
     * Scales the stage 3 streak particle velocities. With 4, the first group gets velocity (-4 <<
     * 8, 8 << 8), the second doubles both parts and the third doubles them again.
     */
    private static int streakSpeed;
    /**
     * False while the bands close vertically. Once true, each tick grows curtainX instead of
     * skipAnimStep.
     */
    private static boolean slidePhase = false;
    /**
     * Once set, render stops drawing stages and draws one band whose top moves down by
     * photoYOffset2 and whose height shrinks by twice that.
     */
    private static boolean bandsClosing = false;
    /**
     * Read from layout data in enterState(4). The closing band shrinks until it reaches this
     * height, and enterState(5) centres the credit banners around a block of this height.
     */
    private static int photoYOffset1;
    /**
     * How far the closing band has moved in from top and bottom. It grows by 64 / characterSpeed,
     * which is 32 per tick at speed 2.
     */
    private static int photoYOffset2;
    /**
     * Created in enterState(4). It supplies the ball path across stages 0 and 1 and the timed
     * effects 0, 1 and 2 used in stages 3 to 5.
     */
    private static Animator ballAnim;
    /**
     * Set in stage 6 when the base sprite reaches its target x. After that, Nene moves on from its
     * own target toward stage2LampStart instead of continuing its first path.
     */
    private static boolean stage6ArmCaptureDone = false;
    /**
     * Set in stage 6 when the clip sprite reaches its target y. After that, the arm moves instead
     * of the clip.
     */
    private static boolean stage6WalkCaptureDone = false;
    private static boolean reservedFlag = false;
    /**
     * True during the final two seconds of stages 0, 1, 2 and 6, which makes render draw the strip
     * wipe into the next stage. It is cleared when the stage advances.
     */
    private static boolean phaseTransitioning;

    /**
     * Milliseconds each stage lasts, indexed by currentStage. For example, stage 0 runs 8500 ms,
     * its successor is prepared from 6500 ms, and it ends just after 8500 ms.
     */
    private static final int[] stageDurations = new int[]{8500, 5500, 7000, 9000, 6000, 7000, 7500, 8500};

    /**
     * -1 until playIntro sets it to 0. It indexes stageDurations, pageImages and introImages
     * together, so it must stay within 0..7.
     */
    private static int currentStage = -1;
    /**
     * Set once 20 percent into stage 4, which is 1200 ms of its 6000.
     */
    private static boolean stage3FinalFlash;
    /**
     * Copied from ballAnim.isEffectActive(1) on each stage 3 tick.
     */
    private static boolean stage3LightningVisible;
    /**
     * Set on the first stage 0 tick.
     */
    private static boolean stage0Revealed;

    /**
     * Resource paths per stage. Row r is loaded into introImages[r], and the column order is the
     * order drawStage indexes. Column 6 of row 0 is the frame image whose size becomes frameWidth
     * and frameHeight.
     */
    private static final String[][] pageImages = new String[][]{
            {"/page_1/v1_dogkit.png", "/page_1/v1_tapa.png", "/page_1/v1_confetiA.png", "/page_1/v1_confetiB.png", "/page_1/v1_confetiC.png", "/page_1/v1_nene.png", "/marco.png"},
            {"/page_2/v2_fondo.png", "/page_2/v2_ball.png"},
            {"/page_3/v3_fondo.png", "/page_3/v3_nube1.png", "/page_3/v3_nube2.png", "/page_3/v3_nene.png", "/marco.png"},
            {"/page_4/v4_fondo.png", "/page_4/v4_relampago.png", "/page_4/v4_dogkit.png"},
            {"/page_5/v5_fondo.png", "/page_5/v5_nene.png", "/page_5/v5_dogkit1.png", "/page_5/v5_dogkit2.png"},
            {"/page_6/v6_fondo.png"},
            {"/page_7/v7_a.png", "/page_7/v7_a_hand.png", "/page_7/v7_b.png", "/page_7/v7_c.png", "/page_7/v7_c_hand.png"},
            {"/page_8/v8_fondo.png", "/page_8/v8_detalle.png", "/page_8/v8_marco.png"}
    };

    /**
     * Loaded sprites in the same shape as pageImages. playIntro first creates every row with six
     * empty slots and fills row 0. loadIntroStage replaces a row with one sized to its pageImages
     * row whenever slot 0 is null.
     */
    private static unnamed.Sprite[][] introImages;
    /**
     * Starts true, so drawStage case 4 fills the frame on every even tick. update clears it 1000
     * ms into stage 4.
     */
    private static boolean stage4Lightning = true;
    /**
     * Size of the stage 0 frame image, set in playIntro. Most stage coordinates are derived from
     * these two values, so they must be set before enterState(4) and before any stage is prepared.
     */
    private static int frameHeight;
    private static int frameWidth;
    /**
     * Holds the pixel width of row 6's first sprite, stored when stage 6 is prepared. drawStage
     * case 6 uses half of it to place two clip rectangles.
     */
    private static int nextStageIndex;
    /**
     * Top-left corner of the frame centred on the 360 x 640 screen. For a 300 x 400 frame it is
     * (180 - 150, 320 - 200) = (30, 120).
     */
    private static int[] framePos;

    /**
     * Point where stage 0's first sprite is drawn, passing anchor value 3.
     */
    private static final int[] stage0TextPos = new int[]{135, 307};

    // Fixed-point (value << 8) start and end coordinates of the stage 0 layers
    private static final int[] stage0Layer5Start = new int[]{76288, 96512, 44032, 49152};
    /**
     * Each Start array holds from-x, from-y, to-x, to-y in the order moveTowards takes them. Stage
     * 0 layer 1, for example, goes from (23808 >> 8, 71936 >> 8) = (93, 281) to (43, 332) in
     * pixels.
     */
    private static final int[] stage0Layer1Start = new int[]{23808, 71936, 11008, 84992};
    private static final int[] stage0Layer2Start = new int[]{9216, 5570560, -368640, 26112};
    private static final int[] stage0Layer3Start = new int[]{13824, 50688, 18432, 29440};
    private static final int[] stage0Layer4Start = new int[]{35840, 54016, 54272, 32768};

    /**
     * Current fixed-point positions, seeded with each Start array's from pair. Every tick they are
     * replaced by the array moveTowards returns.
     */
    private static int[] stage0Layer5Pos = new int[]{76288, 96512};
    private static int[] stage0Layer1Pos = new int[]{23808, 71936};
    private static int[] stage0Layer2Pos = new int[]{9216, 5570560};
    private static int[] stage0Layer3Pos = new int[]{13824, 50688};
    private static int[] stage0Layer4Pos = new int[]{35840, 54016};

    /**
     * Stays (-1, -1) until ballAnim.position fills it in the last two seconds of stage 0.
     * drawStage case 1 uses it directly as pixel coordinates, with no shift.
     */
    private static int[] stage0BallPos = new int[]{-1, -1};

    /**
     * Only index 1 is read. It is the lamp's resting y, to which 6 and a sine offset are added
     * each tick.
     */
    private static final int[] lampBasePos = new int[]{208, 332};

    /**
     * Rope data for stage 2, built in update while stage 1 is ending. The Start arrays hold from
     * and to coordinates shifted left by 8, and the Pos arrays hold the current x and y. Only x
     * changes during the stage.
     */
    private static int[] stage2RopeLeftStart;
    private static int[] stage2RopeRightStart;
    private static int[] stage2RopeLeftPos;
    private static int[] stage2RopeRightPos;
    /**
     * Unlike the rope arrays, it holds plain pixels. x starts at 260 and y bobs around
     * lampBasePos[1].
     */
    private static int[] stage2LampPos;

    /**
     * 64 wave samples filled by the static block. They are indexed with tickCounter / 3 % 64, so
     * the lamp's offset changes every third tick.
     */
    private static byte[] introSineTable = new byte[64];
    /**
     * Wire data for stage 3, built while stage 2 is ending. Pos starts at the from pair and eases
     * toward the to pair.
     */
    private static int[] stage3WireLeftStart;
    private static int[] stage3WireLeftPos;
    /**
     * Stage 4 spark point in plain pixels, built with the stage 4 wire arrays while stage 3 is
     * ending.
     */
    private static int[] stage4SparkPos;
    private static int[] stage4WireRightStart;
    private static int[] stage4WireRightPos;

    /**
     * Assigned once in the static block, to (36864 >> 8, 65536 >> 8) = (144, 256). It is read only
     * in stage 6, as Nene's final target.
     */
    private static final int[] stage2LampStart;

    /**
     * Start and Pos arrays for the sprites animated while currentStage is 6. They are built while
     * stage 5 is ending, and each Start array is from-x, from-y, to-x, to-y shifted left by 8.
     */
    private static int[] stage5PhysicsBaseStart;
    private static int[] stage5NeneStart;
    private static int[] stage5PendingStart;
    private static int[] stage5ClipStart;
    private static int[] stage5ArmStart;
    private static int[] stage5PhysicsBasePos;
    private static int[] stage5NenePos;
    private static int[] stage5PendingPos;
    private static int[] stage5ClipPos;
    private static int[] stage5ArmPos;
    /**
     * Arrays for the sprites animated while currentStage is 7, built while stage 6 is ending.
     * stage6ArmStart and stage6ArmEnd both start at the walk start and follow the same path.
     */
    private static int[] stage6HandStart;
    private static int[] stage6HandPlatformPos;
    private static int[] stage6WalkStart;
    private static int[] stage6ArmStart;
    private static int[] stage6ArmEnd;

    /**
     * Last stage passed to loadIntroStage.
     */
    private static int loadedStageIndex;
    /**
     * Set when the player skips the intro. From then on drawStage case 0 stops drawing its opening
     * bands.
     */
    private static boolean skipIntro;
    /**
     * Horizontal scroll of the credit banners. It wraps by the width of image 29 so it stays below
     * one banner width.
     */
    private static int bannerScrollLeft;
    /**
     * Vertical positions of the two credit banners, computed in enterState(5) from photoYOffset1.
     */
    private static int bannerTopY;
    private static int bannerBottomY;
    /**
     * Turns on when Credits.phase reaches 2. Only then do the banners scroll and get drawn.
     */
    private static boolean bannersShown;

    /**
     * Start of the splash. Language resolution waits until more than 3000 ms have passed.
     */
    private static long splashStartTime;
    /**
     * Start of the credits. After 6000 ms they end on their own and go to state 6.
     */
    private static long creditsStartTime;

    static {
        // Two identical copies of a small wave sampled from the shared sine table
        for (int i = 0; i < 32; i++) {
            // Sample i is read at sine index i * 96 mod 512, so i = 1 reads 96 and i = 6 reads 576
            // - 512 = 64. It is multiplied by 6 before the >> 16, which keeps the small scale from
            // collapsing to zero first.
            introSineTable[i] = (byte) ((6 * Resources.sineTable[(i * 96) % 512]) >> 16);
            // Fills the upper half with the same values, so indexes i and i + 32 always read the
            // same sample.
            introSineTable[i + 32] = (byte) ((6 * Resources.sineTable[(i * 96) % 512]) >> 16);
        }
        // A blank static final field has to be assigned exactly once, here in the initializer.
        stage2LampStart = new int[]{36864, 65536};
    }

    /**
     * Fills introImages[stage] from its pageImages row unless the row's slot 0 already holds a
     * sprite. A load that throws is printed with its path, and that slot stays null while the rest
     * of the row keeps loading.
     */
    private static void loadIntroStage(int stage) {
        int i;
        loadedStageIndex = stage;

        // Rows made by playIntro start empty, and releaseStageAssets nulls slot 0 of released
        // rows, so either case reloads the row here.
        if (introImages[loadedStageIndex][0] == null) {
            introImages[loadedStageIndex] = new unnamed.Sprite[pageImages[loadedStageIndex].length];

            for (i = 0; i < introImages[loadedStageIndex].length; i++) {
                try {
                    introImages[loadedStageIndex][i] = unnamed.Sprite.load(pageImages[loadedStageIndex][i]);
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("No se ha podido cargar ").append(pageImages[loadedStageIndex][i]).toString());
                }
            }
        }
    }

    /**
     * Drops the sprites of earlier stages so their memory can be reclaimed. System.gc() only
     * requests a collection and does not force one.
     */
    private static void releaseStageAssets() {
        int i;

        // Clears every slot of the rows before currentStage. With currentStage 0 the body never
        // runs. A cleared row has a null slot 0, and that makes loadIntroStage load it again.
        for (i = 0; i < currentStage; i++) {
            for (int j = 0; j < introImages[i].length; j++) {
                introImages[i][j] = null;
            }
        }

        System.gc();
    }

    /**
     * Runs the setup for a state, then records the old state in prevState and switches to the new
     * one. Any value other than 1 to 5 only does that bookkeeping.
     */
    static void enterState(int state) {
        int colHalf;
        switch (state) {

            case 1:
                // Clears the image table and loads the images later states use. render draws image
                // 0 during the splash and update waits for it, 13 sizes the language menu, and 29
                // and 30 are the credit banners.
                Resources.resetImages();
                Resources.loadImage(0);
                Resources.loadImage(1);
                Resources.loadImage(7);
                Resources.loadImage(6);
                Resources.loadImage(13);
                Resources.loadImage(19);
                Resources.loadImage(24);
                Resources.loadImage(5);
                Resources.loadImage(29);
                Resources.loadImage(30);
                Resources.loadPending(true);
                // Restarts the splash timer and the frame counter, so the 3000 ms wait in update
                // counts from here.
                splashStartTime = System.currentTimeMillis();
                GameCanvas.frameCount = 0;
                break;

            case 2:
                // Half the number of language names.
                colHalf = GameCanvas.languageNames.length >> 1;
                Layout.setOptions(Layout.rowToIndex, null);

                // Moves the cursor down one row with wrap-around. With 5 items, cursor 4 gives (5
                // + 5) % 5 = 0, and adding itemCount keeps the sum non-negative.
                Menu.cursor = (byte) ((Menu.itemCount + (Menu.cursor + 1)) % Menu.itemCount);

                // Scrolling only matters when the list is taller than the visible rows. Wrapping
                // to row 0 resets the scroll, and nearing the last visible row scrolls down one
                // while rows remain below.
                if (Menu.visibleCount < Menu.itemCount) {
                    if (Menu.cursor == 0) {
                        Menu.scrollOffset = 0;
                    } else if (Menu.cursor - Menu.scrollOffset >= Menu.visibleCount - 1 && Menu.scrollOffset < Menu.itemCount - Menu.visibleCount) {
                        Menu.scrollOffset++;
                    }
                }

                // If half the names side by side, each as wide as a frame of image 13, exceed 560
                // px, the menu switches title index and resets the first choice. For example, 8
                // names at 150 px give 4 * 150 = 600 > 560.
                if (colHalf * Resources.images[13].getFrameWidth() > 560) {
                    Menu.titleIndex = GameCanvas.languageNames.length / 2;
                    Menu.itemChoice[0] = 0;
                }
                break;

            case 3:
                // Builds the sound menu around the screen centre (180, 320), with soundOptions as
                // its option rows.
                Menu.setup(GameCanvas.strings, soundOptions, null,
                        (byte) 2, (short) 180, (short) 320, 0,
                        soundOptions.length, 3, 0, GameCanvas.sideRight, Menu.lastCursor);
                break;

            case 4:
                // frameWidth and frameHeight must already be set here, which playIntro does before
                // it returns 4.
                skipAnimStep = 0;
                curtainX = 0;
                framePos = new int[2];
                framePos[0] = 180 - (frameWidth >> 1);
                framePos[1] = 320 - (frameHeight >> 1);
                // Marks the start of stage 0. Every stage timer in update measures from this
                // value.
                GameCanvas.pausedMillis = System.currentTimeMillis();
                // The ball path's arguments come from framePos and frameHeight, so it is created
                // after framePos.
                ballAnim = new Animator(10, 1440, 2000, framePos[1] - 51, frameHeight + 102);
                photoYOffset1 = Resources.layouts[Resources.layoutIndex[0]][4];
                photoYOffset2 = 0;
                characterSpeed = 2;
                ballState = 1;
                streakSpeed = 4;
                // Clears the per-run flags so a fresh run starts with no flash, no lightning and
                // no skip.
                stage3FinalFlash = false;
                stage3LightningVisible = false;
                stage0Revealed = false;
                slideFull = false;
                skipIntro = false;
                break;

            case 5:
                // releaseStageAssets runs while currentStage still holds the last stage reached,
                // so only the rows before it are cleared. The whole table is dropped two lines
                // later anyway.
                Credits.startTime = System.currentTimeMillis();
                releaseStageAssets();

                // ballAnim is released only when Animator.canRelease() allows it.
                if (Animator.canRelease() && ballAnim != null) {
                    ballAnim = null;
                }

                // Drops every intro array so the credits and later states run without them.
                introImages = null;
                framePos = null;
                stage0Layer5Pos = null;
                stage0Layer1Pos = null;
                stage0Layer2Pos = null;
                stage0Layer3Pos = null;
                stage0Layer4Pos = null;
                stage0BallPos = null;
                stage2RopeLeftStart = null;
                stage2RopeRightStart = null;
                stage2RopeLeftPos = null;
                stage2RopeRightPos = null;
                stage2LampPos = null;
                introSineTable = null;
                stage3WireLeftStart = null;
                stage3WireLeftPos = null;
                stage4WireRightPos = null;
                stage4WireRightStart = null;
                stage4SparkPos = null;
                stage5PhysicsBaseStart = null;
                stage5NeneStart = null;
                stage5PendingStart = null;
                stage5ClipStart = null;
                stage5ArmStart = null;
                stage5PhysicsBasePos = null;
                stage5NenePos = null;
                stage5PendingPos = null;
                stage5ClipPos = null;
                stage5ArmPos = null;
                stage6HandStart = null;
                stage6HandPlatformPos = null;
                stage6WalkStart = null;
                stage6ArmStart = null;
                stage6ArmEnd = null;
                // Sound is stopped and released, memory is collected, and the three credit sounds
                // are reloaded only when sound is enabled. The play call runs either way.
                Sound.stop();
                Sound.release();
                System.gc();

                if (Sound.enabled) {
                    Sound.load((byte) 0);
                    Sound.load((byte) 1);
                    Sound.load((byte) 2);
                    Sound.prepare(3);
                }

                Sound.play((byte) 0, true, 0);
                creditsStartTime = System.currentTimeMillis();
                // Centres the banners in the space above and below a centred block of height
                // photoYOffset1. With photoYOffset1 = 200, top is 320 - ((640 - 220) >> 1) = 110
                // and bottom is 320 + 100 + ((640 - 420) >> 1) = 530.
                bannerTopY = 320 - ((640 - (320 - (photoYOffset1 >> 1))) >> 1);
                bannerBottomY = 320 + (photoYOffset1 >> 1) + ((640 - (320 + (photoYOffset1 >> 1))) >> 1);
                bannersShown = false;
                break;

            default:
                break;
        }

        // prevState has to be read before state is overwritten.
        GameCanvas.prevState = GameCanvas.state;
        GameCanvas.state = state;
    }

    /**
     * Loads stage 0 and its sounds, then returns the state to enter: 4 when every stage 0 sprite
     * loaded, or 5 when any load throws, which goes straight to the credits. It allocates an
     * eight-row introImages table of six-slot rows, then replaces row 0 with a full-length row.
     */
    private static byte playIntro() {
        int i;
        currentStage = 0;
        introImages = new unnamed.Sprite[pageImages.length][6];
        introImages[currentStage] = new unnamed.Sprite[pageImages[currentStage].length];

        for (i = 0; i < introImages[currentStage].length; i++) {
            try {
                introImages[currentStage][i] = unnamed.Sprite.load(pageImages[currentStage][i]);
            } catch (Exception e) {
                return 5;
            }
        }

        // Column 6 exists only in the full-length row 0, which is why row 0 is rebuilt above
        // before this read.
        frameWidth = introImages[currentStage][6].getWidth();
        frameHeight = introImages[currentStage][6].getHeight();

        Sound.load((byte) 8);
        Sound.load((byte) 7);
        Sound.load((byte) 6);
        Sound.prepare(3);
        Sound.play((byte) 3, false, 0);
        return 4;
    }

    /**
     * Advances the current state by one tick. States outside 1 to 5 do nothing.
     */
    static void update() {
        int li;
        int ey;
        switch (GameCanvas.state) {
            case 2:

                // Keys 5, 4 and 15 or button 0 confirm at once. Otherwise Menu.update handles
                // navigation, and its confirmed flag leads to the same result.
                if (GameCanvas.consumeKey((byte) 5, true) ||
                    GameCanvas.consumeKey((byte) 4, true) ||
                    GameCanvas.consumeKey((byte) 15, true) ||
                    GameCanvas.isButtonTapped(0)) {

                    // A one-row menu picks the language through itemChoice[0]. Otherwise the
                    // cursor row is used, and rowToIndex maps either one to an index into
                    // languageFiles.
                    if (Menu.itemCount == 1) {
                        GameCanvas.langIndex = Layout.rowToIndex[Menu.itemChoice[0]][0];
                    } else {
                        GameCanvas.langIndex = Layout.rowToIndex[Menu.cursor][0];
                    }

                    // Strings load in the chosen language before state 3, so the sound menu shows
                    // them.
                    Storage.loadStrings(GameCanvas.languageFiles[GameCanvas.langIndex], 0, GameCanvas.strings);
                    Storage.persist("CIRCUITSYS", 0);
                    GameCanvas.setState(3);
                } else {
                    Menu.update();

                    // In one-row mode the title tracks the choice. With 8 names and choice 2 it
                    // becomes 4 + 2 = 6.
                    if (Menu.itemCount == 1 && (Menu.choiceChanged || Menu.confirmed)) {
                        Menu.titleIndex = (byte) ((GameCanvas.languageNames.length >> 1) + Menu.itemChoice[0]);
                        Menu.titleShown = false;
                    }

                    if (Menu.confirmed) {
                        if (Menu.itemCount == 1) {
                            GameCanvas.langIndex = Layout.rowToIndex[Menu.itemChoice[0]][0];
                        } else {
                            GameCanvas.langIndex = Layout.rowToIndex[Menu.cursor][0];
                        }

                        Storage.loadStrings(GameCanvas.languageFiles[GameCanvas.langIndex], 0, GameCanvas.strings);
                        Storage.persist("CIRCUITSYS", 0);
                        GameCanvas.setState(3);
                    }
                }
                break;

            case 3:
                Menu.update();

                // Row 0 turns sound on with volume (choice + 1) % 4, so choices 0, 1, 2, 3 give
                // volumes 1, 2, 3, 0. Any other row turns sound off.
                if (Menu.confirmed) {
                    if (Menu.cursor == 0) {
                        Sound.enabled = true;
                        Sound.volume = (Menu.itemChoice[Menu.cursor] + 1) % 4;
                    } else {
                        Sound.enabled = false;
                        Sound.volume = 0;
                    }

                    // playIntro loads stage 0 inside this tick, and its return value, 4 or 5, is
                    // the next state.
                    GameCanvas.setState(playIntro());
                }
                break;

            case 1:
                // Nothing happens until image 0 exists, and the timer starts on the first tick
                // that sees it if it is still zero.
                if (Resources.images[0] != null) {

                    if (splashStartTime == 0L) {
                        splashStartTime = System.currentTimeMillis();
                    }

                    if (System.currentTimeMillis() - splashStartTime > 3000L) {
                        Storage.persist("CIRCUITSYS", 1);
                        Storage.close();
                        // -1 means no language is stored yet. The device language is matched first
                        // as language-country (for example "en" and "GB" give "/en-GB.lng"), then
                        // as the language alone. With no match, or no device language, setState(2)
                        // is called, and the strings and state 3 then wait for the language menu.
                        boolean askLanguage = false;
                        if (GameCanvas.langIndex == -1) {
                            Circuit.checkLanguage();
                            // Index 0 is the default when no device language string is available.
                            // In that case the language menu opens, and this index is what the
                            // menu starts from.
                            GameCanvas.langIndex = 0;

                            if (Circuit.ms_zLanguage != null && !Circuit.ms_zLanguage.equals("")) {
                                GameCanvas.langIndex = -1;

                                // First pass: exact language-country file name.
                                for (int i = 0; i < GameCanvas.languageFiles.length; i++) {
                                    if ((new StringBuffer()).append("/").append(Circuit.ms_zLanguage).append("-").append(Circuit.ms_zCountry).append(".lng").toString().equals(GameCanvas.languageFiles[i])) {
                                        GameCanvas.langIndex = i;
                                        break;
                                    }
                                }

                                if (GameCanvas.langIndex == -1) {
                                    // Second pass: language-only file name, tried only when the
                                    // first pass found nothing.
                                    for (int i = 0; i < GameCanvas.languageFiles.length; i++) {
                                        if ((new StringBuffer()).append("/").append(Circuit.ms_zLanguage).append(".lng").toString().equals(GameCanvas.languageFiles[i])) {
                                            GameCanvas.langIndex = i;
                                            break;
                                        }
                                    }
                                }

                                askLanguage = GameCanvas.langIndex == -1;
                                if (askLanguage) {
                                    GameCanvas.setState(2);
                                }
                            } else {
                                askLanguage = true;
                                GameCanvas.setState(2);
                            }

                            Storage.persist("CIRCUITSYS", 0);
                        }

                        // Reached when a language was already stored or was found above. It loads
                        // the strings and goes to the sound menu.
                        if (!askLanguage) {
                            Storage.loadStrings(GameCanvas.languageFiles[GameCanvas.langIndex], 0, GameCanvas.strings);
                            GameCanvas.setState(3);
                        }
                    }
                }
                break;

            case 4:
                // A skip press resets skipAnimStep only if the curtain is not already running, so
                // repeated presses don't restart it. The return ends the tick before any stage
                // work.
                if (GameCanvas.consumeKey((byte) 5, true) ||
                    GameCanvas.consumeKey((byte) 4, true) ||
                    GameCanvas.consumeKey((byte) 15, true) ||
                    GameCanvas.consumeTap(true, false)) {
                    if (!slideFull) {
                        skipAnimStep = 0;
                    }
                    slideFull = true;
                    skipIntro = true;
                    return;
                }

                // Any exception in stage logic, such as reading an array not yet built, is caught
                // at the end and only ends this tick.
                try {
                    if (!slideFull) {
                        // Two seconds before a stage ends, the next stage is loaded and set up
                        if (GameCanvas.pausedMillis + stageDurations[currentStage] - 2000L < System.currentTimeMillis()) {
                            // The last stage has no next row to load.
                            if (currentStage < pageImages.length - 1) {
                                loadIntroStage(currentStage + 1);
                            }

                            // Stages 3, 4, 5 and 7 cut straight to the next stage, and the others
                            // get the strip wipe.
                            if (currentStage != 3 && currentStage != 4 && currentStage != 5 && currentStage != 7) {
                                phaseTransitioning = true;
                            }

                            // li is the stage about to start. This block runs on every tick of the
                            // final two seconds, so the arrays are rebuilt each time and hold
                            // their start values until the new stage begins to move them.
                            li = currentStage + 1;
                            switch (li) {
                                case 2:
                                    stage2RopeLeftStart = new int[4];
                                    // The ropes start at the frame's top corners and only x
                                    // changes: left goes to 36864 >> 8 = 144 and right to 53248 >>
                                    // 8 = 208.
                                    stage2RopeLeftStart[0] = (180 - (frameWidth >> 1)) << 8;
                                    stage2RopeLeftStart[1] = (320 - (frameHeight >> 1)) << 8;
                                    stage2RopeLeftStart[2] = 36864;
                                    stage2RopeLeftStart[3] = (320 - (frameHeight >> 1)) << 8;
                                    stage2RopeRightStart = new int[4];
                                    stage2RopeRightStart[0] = (180 + (frameWidth >> 1)) << 8;
                                    stage2RopeRightStart[1] = (320 - (frameHeight >> 1)) << 8;
                                    stage2RopeRightStart[2] = 53248;
                                    stage2RopeRightStart[3] = (320 - (frameHeight >> 1)) << 8;
                                    stage2RopeLeftPos = new int[2];
                                    stage2RopeLeftPos[0] = stage2RopeLeftStart[0];
                                    stage2RopeLeftPos[1] = stage2RopeLeftStart[1];
                                    stage2RopeRightPos = new int[2];
                                    stage2RopeRightPos[0] = stage2RopeRightStart[0];
                                    stage2RopeRightPos[1] = stage2RopeRightStart[1];
                                    stage2LampPos = new int[2];
                                    stage2LampPos[0] = 260;
                                    stage2LampPos[1] = lampBasePos[1];
                                    break;

                                case 3:
                                    stage3WireLeftStart = new int[4];
                                    // The wire starts one frame width left of the screen centre
                                    // and slides to the frame's left edge, at y 78592 >> 8 = 307.
                                    stage3WireLeftStart[0] = (180 - frameWidth) << 8;
                                    stage3WireLeftStart[1] = 78592;
                                    stage3WireLeftStart[2] = framePos[0] << 8;
                                    stage3WireLeftStart[3] = 78592;
                                    stage3WireLeftPos = new int[2];
                                    stage3WireLeftPos[0] = stage3WireLeftStart[0];
                                    stage3WireLeftPos[1] = stage3WireLeftStart[1];
                                    break;

                                case 4:
                                    stage4SparkPos = new int[2];
                                    stage4SparkPos[0] = 140;
                                    stage4SparkPos[1] = 320;
                                    stage4WireRightStart = new int[4];
                                    // (frameWidth + (360 - frameWidth)) reduces to 360, the right
                                    // screen edge. y starts 5 percent of frameHeight below the
                                    // centre, so a 400-px frame gives 320 + 20 = 340, and the
                                    // target y is 81920 >> 8 = 320.
                                    stage4WireRightStart[0] = (frameWidth + (360 - frameWidth)) << 8;
                                    stage4WireRightStart[1] = (320 + 5 * frameHeight / 100) << 8;
                                    stage4WireRightStart[2] = (180 + (frameWidth >> 2)) << 8;
                                    stage4WireRightStart[3] = 81920;
                                    stage4WireRightPos = new int[2];
                                    stage4WireRightPos[0] = stage4WireRightStart[0];
                                    stage4WireRightPos[1] = stage4WireRightStart[1];
                                    break;

                                case 6:
                                    // Row 6 was just loaded by loadIntroStage. If its slot 0
                                    // failed, the previous width is kept.
                                    if (introImages[currentStage + 1][0] != null) {
                                        nextStageIndex = introImages[currentStage + 1][0].getWidth();
                                    }

                                    stage5PhysicsBaseStart = new int[4];
                                    // The base starts one and a half frame widths right of centre,
                                    // off screen, and eases to x 90 - w/16 at the frame's top.
                                    stage5PhysicsBaseStart[0] = (180 + frameWidth + (frameWidth >> 1)) << 8;
                                    stage5PhysicsBaseStart[1] = 320 << 8;
                                    stage5PhysicsBaseStart[2] = (90 - (frameWidth >> 4)) << 8;
                                    stage5PhysicsBaseStart[3] = (320 - (frameHeight >> 1)) << 8;
                                    stage5NeneStart = new int[4];
                                    // Nene starts half its own width further right. A null sprite
                                    // here makes getWidth throw, and the surrounding try absorbs
                                    // it.
                                    stage5NeneStart[0] = (180 + frameWidth + (frameWidth >> 1) + (introImages[li][1].getWidth() >> 1)) << 8;
                                    stage5NeneStart[1] = 268 << 8;
                                    stage5NeneStart[2] = 108 << 8;
                                    stage5NeneStart[3] = 268 << 8;
                                    stage5NenePos = new int[2];
                                    stage5NenePos[0] = stage5NeneStart[0];
                                    stage5NenePos[1] = stage5NeneStart[1];
                                    stage5PendingStart = new int[4];
                                    // The pending sprite drops at x 46080 >> 8 = 180 from just
                                    // above the screen, -(h/2) - 1, to y 320.
                                    stage5PendingStart[0] = 46080;
                                    stage5PendingStart[1] = (-(frameHeight >> 1) - 1) << 8;
                                    stage5PendingStart[2] = 46080;
                                    stage5PendingStart[3] = 320 << 8;
                                    stage5ClipStart = new int[4];
                                    // The clip rises at x 270 + w/16 from half a frame below the
                                    // screen bottom to y 320.
                                    stage5ClipStart[0] = (270 + (frameWidth >> 4)) << 8;
                                    stage5ClipStart[1] = (640 + (frameHeight >> 1)) << 8;
                                    stage5ClipStart[2] = (270 + (frameWidth >> 4)) << 8;
                                    stage5ClipStart[3] = 320 << 8;
                                    stage5PhysicsBasePos = new int[2];
                                    stage5PhysicsBasePos[0] = stage5PhysicsBaseStart[0];
                                    stage5PhysicsBasePos[1] = stage5PhysicsBaseStart[1];
                                    stage5PendingPos = new int[2];
                                    stage5PendingPos[0] = stage5PendingStart[0];
                                    stage5PendingPos[1] = stage5PendingStart[1];
                                    stage5ClipPos = new int[2];
                                    stage5ClipPos[0] = stage5ClipStart[0];
                                    stage5ClipPos[1] = stage5ClipStart[1];
                                    stage5ArmStart = new int[4];
                                    stage5ArmStart[0] = 62464;
                                    stage5ArmStart[1] = (framePos[1] - (frameHeight >> 1)) << 8;
                                    stage5ArmStart[2] = 15990784;
                                    stage5ArmStart[3] = 65536;
                                    stage5ArmPos = new int[2];
                                    stage5ArmPos[0] = stage5ArmStart[0];
                                    stage5ArmPos[1] = stage5ArmStart[1];
                                    break;

                                case 7:
                                    stage6HandStart = new int[4];
                                    // The hand slides from one frame width left of centre to half
                                    // a frame right, along the frame's top edge.
                                    stage6HandStart[0] = (180 - frameWidth) << 8;
                                    stage6HandStart[1] = (320 - (frameHeight >> 1)) << 8;
                                    stage6HandStart[2] = (180 + (frameWidth >> 1)) << 8;
                                    stage6HandStart[3] = (320 - (frameHeight >> 1)) << 8;
                                    stage6HandPlatformPos = new int[2];
                                    stage6HandPlatformPos[0] = stage6HandStart[0];
                                    stage6HandPlatformPos[1] = stage6HandStart[1];
                                    stage6WalkStart = new int[4];
                                    // The walk sprites start right of the screen by half the width
                                    // of row 7 slot 2, and move to (129, 294).
                                    stage6WalkStart[0] = (180 + frameWidth + (introImages[currentStage + 1][2].getWidth() >> 1)) << 8;
                                    stage6WalkStart[1] = 294 << 8;
                                    stage6WalkStart[2] = 129 << 8;
                                    stage6WalkStart[3] = 294 << 8;
                                    stage6ArmStart = new int[2];
                                    stage6ArmStart[0] = stage6WalkStart[0];
                                    stage6ArmStart[1] = stage6WalkStart[1];
                                    stage6ArmEnd = new int[2];
                                    stage6ArmEnd[0] = stage6WalkStart[0];
                                    stage6ArmEnd[1] = stage6WalkStart[1];
                                    break;

                                default:
                                    break;
                            }
                        }

                        // When the stage ends, the timer restarts so every stage measures from its
                        // own start.
                        if (GameCanvas.pausedMillis + stageDurations[currentStage] < System.currentTimeMillis()) {
                            GameCanvas.pausedMillis = System.currentTimeMillis();
                            phaseTransitioning = false;

                            // Entry hooks for the new stage: vibration on stage 4, clearing
                            // particle pool 0 used by stage 3 on stage 5, and a fresh skipAnimStep
                            // on stage 7. After the last stage the curtain starts instead.
                            if (currentStage < pageImages.length - 1) {
                                // Called before the increment, so it clears the rows of the
                                // stages before the outgoing one.
                                releaseStageAssets();
                                currentStage++;

                                if (currentStage == 4) {
                                    GameCanvas.vibrate(1000);
                                } else if (currentStage == 5) {
                                    Resources.clearParticles(0);
                                } else if (currentStage == 7) {
                                    skipAnimStep = 0;
                                }
                            } else {
                                slideFull = true;
                            }
                        }
                    }

                    if (!slideFull) {
                        switch (currentStage) {
                            case 0:
                                // Layers 1 to 4 move after a 200 ms pause. Layer 5 waits until 15
                                // percent of 8500 ms, which is 1275 ms, and all positions stay
                                // fixed-point.
                                if (GameCanvas.pausedMillis + 200L < System.currentTimeMillis()) {
                                    stage0Layer1Pos = Animator.moveTowards(stage0Layer1Pos[0], stage0Layer1Pos[1], stage0Layer1Start[0], stage0Layer1Start[1], stage0Layer1Start[2], stage0Layer1Start[3], 16, false);
                                    stage0Layer2Pos = Animator.moveTowards(stage0Layer2Pos[0], stage0Layer2Pos[1], stage0Layer2Start[0], stage0Layer2Start[1], stage0Layer2Start[2], stage0Layer2Start[3], 18, false);
                                    stage0Layer3Pos = Animator.moveTowards(stage0Layer3Pos[0], stage0Layer3Pos[1], stage0Layer3Start[0], stage0Layer3Start[1], stage0Layer3Start[2], stage0Layer3Start[3], 18, false);
                                    stage0Layer4Pos = Animator.moveTowards(stage0Layer4Pos[0], stage0Layer4Pos[1], stage0Layer4Start[0], stage0Layer4Start[1], stage0Layer4Start[2], stage0Layer4Start[3], 18, false);

                                    if (GameCanvas.pausedMillis + 15 * (stageDurations[currentStage] / 100) < System.currentTimeMillis()) {
                                        stage0Layer5Pos = Animator.moveTowards(stage0Layer5Pos[0], stage0Layer5Pos[1], stage0Layer5Start[0], stage0Layer5Start[1], stage0Layer5Start[2], stage0Layer5Start[3], 16, false);
                                    }
                                }

                                if (System.currentTimeMillis() - GameCanvas.pausedMillis > stageDurations[currentStage] - 2000) {
                                    // li is milliseconds since the 6500 ms mark, and the whole
                                    // path lasts the next stage's 5500 plus 2000 = 7500 ms.
                                    li = (int) (System.currentTimeMillis() - GameCanvas.pausedMillis) - (stageDurations[currentStage] - 2000);
                                    ey = stageDurations[currentStage + 1] + 2000;
                                    stage0BallPos = ballAnim.position(li, ey, frameWidth);
                                }

                                if (!stage0Revealed) {
                                    stage0Revealed = true;
                                }
                                break;

                            case 1:
                                // Adding 2000 continues the stage 0 path without a jump. Stage 0
                                // ended at li about 2000, and stage 1 starts at li 2000.
                                li = (int) (System.currentTimeMillis() - GameCanvas.pausedMillis + 2000L);
                                ey = stageDurations[currentStage] + 2000 + 1;

                                stage0BallPos = ballAnim.position(li, ey, frameWidth);

                                if (System.currentTimeMillis() - GameCanvas.pausedMillis > stageDurations[currentStage] - 2000) {
                                    // In stage 1's last 2000 ms the lamp x interpolates from 260
                                    // toward 100 over 9000 ms. Stage 2 continues the same line
                                    // with elapsed + 2000.
                                    stage2LampPos[0] = (int) Animator.interpolate(260, 100, System.currentTimeMillis() - GameCanvas.pausedMillis - (stageDurations[currentStage] - 2000), stageDurations[2] + 2000);
                                    stage2LampPos[1] = lampBasePos[1] + 6 + introSineTable[GameCanvas.tickCounter / 3 % introSineTable.length];
                                }
                                break;

                            case 2:
                                // The ropes move linearly in x across the whole 7000 ms of the
                                // stage.
                                stage2RopeLeftPos[0] = (int) Animator.interpolate(stage2RopeLeftStart[0], stage2RopeLeftStart[2], System.currentTimeMillis() - GameCanvas.pausedMillis, stageDurations[currentStage]);
                                stage2RopeRightPos[0] = (int) Animator.interpolate(stage2RopeRightStart[0], stage2RopeRightStart[2], System.currentTimeMillis() - GameCanvas.pausedMillis, stageDurations[currentStage]);
                                stage2LampPos[0] = (int) Animator.interpolate(260, 100, System.currentTimeMillis() - GameCanvas.pausedMillis + 2000L, stageDurations[2] + 2000);
                                stage2LampPos[1] = lampBasePos[1] + 6 + introSineTable[GameCanvas.tickCounter / 3 % introSineTable.length];
                                break;

                            case 3:
                                // The effect is started on every tick. stage3LightningVisible and
                                // drawStage both follow whether effect 1 is active.
                                ballAnim.startEffect(ballState, 1, 20, 500, true);
                                stage3LightningVisible = ballAnim.isEffectActive(1);

                                int spawnY = framePos[1];
                                // h1 grows linearly from 0 to 63 over the stage. At 3500 of 7000
                                // ms it is 63 * 3500 / 7000 = 31, and h2 and h3 are its half and
                                // third.
                                int h1 = (int) (63L * (System.currentTimeMillis() - GameCanvas.pausedMillis)) / stageDurations[currentStage];
                                int h2 = h1 / 2;
                                int h3 = h1 / 3;

                                for (li = 0; li < 6; li++) {
                                    // The bound shrinks from 65 toward 2 as h1 rises, so a roll of
                                    // 0 grows more likely and streaks thicken. Each of six tries
                                    // per tick spawns at a random x in 0..405 at the frame's top.
                                    if (GameCanvas.randomBelow(64 - h1 + 1) == 0) {
                                        ey = GameCanvas.randomRange(0, 405);
                                        Resources.addParticle(ey << 8, spawnY << 8, -streakSpeed << 8, streakSpeed << 1 << 8, (byte) 0, -7502690);
                                    }
                                }

                                for (ey = 0; ey < 4; ey++) {
                                    // A second, faster group: up to four per tick, with a bound
                                    // falling from 32 toward 1.
                                    if (GameCanvas.randomBelow(32 - h2) == 0) {
                                        Resources.addParticle(GameCanvas.randomRange(0, 405) << 8, framePos[1] << 8, -(streakSpeed << 1) << 8, streakSpeed << 2 << 8, (byte) 0, -6054991);
                                    }
                                }

                                for (ey = 0; ey < 2; ey++) {
                                    // The fastest group: up to two per tick, with a bound falling
                                    // from 22 toward 1.
                                    if (GameCanvas.randomBelow(21 - h3 + 1) == 0) {
                                        Resources.addParticle(GameCanvas.randomRange(0, 405) << 8, framePos[1] << 8, -(streakSpeed << 2) << 8, streakSpeed << 3 << 8, (byte) 0, -2566943);
                                    }
                                }

                                // The wire starts easing 10 percent in, which is 700 ms of 7000.
                                if (GameCanvas.pausedMillis + stageDurations[currentStage] * 10 / 100 < System.currentTimeMillis()) {
                                    stage3WireLeftPos = Animator.moveTowardsEased(stage3WireLeftPos[0], stage3WireLeftPos[1], stage3WireLeftStart[0], stage3WireLeftStart[1], stage3WireLeftStart[2], stage3WireLeftStart[3], 36, (byte) 3, false);
                                }
                                break;

                            case 4:
                                if (!stage3FinalFlash && GameCanvas.pausedMillis + 20 * (stageDurations[currentStage] / 100) < System.currentTimeMillis()) {
                                    stage3FinalFlash = true;
                                }

                                ballAnim.updateEffect(ballState, 0);

                                // After 1000 ms the flicker stops and the wire moves with step 8.
                                if (GameCanvas.pausedMillis + 1000L < System.currentTimeMillis()) {
                                    stage4Lightning = false;
                                    stage4WireRightPos = Animator.moveTowards(stage4WireRightPos[0], stage4WireRightPos[1],
                                            stage4WireRightStart[0], stage4WireRightStart[1],
                                            stage4WireRightStart[2], stage4WireRightStart[3], 8, false);
                                }
                                break;

                            case 5:
                                // Effect 2 starts at 40 percent, which is 2800 ms of 7000.
                                if (GameCanvas.pausedMillis + 40 * (stageDurations[currentStage] / 100) < System.currentTimeMillis()) {
                                    ballAnim.startEffect(ballState, 2, 20, 25, true);
                                }

                                if (!ballAnim.isEffectActive(2)) {
                                    // While effect 2 is inactive, nine particles go into pool 1
                                    // each tick. Java's % keeps the sign, so x spans -4319..4319
                                    // and y -3839..3839 before the << 8.
                                    for (li = 0; li < 9; li++) {
                                        Resources.addParticle(GameCanvas.random.nextInt() % 4320 << 8, GameCanvas.random.nextInt() % 3840 << 8, 3072, 3072, (byte) 1, -1);
                                    }
                                }
                                break;

                            case 6:
                                if (!stage6ArmCaptureDone) {
                                    // Base and Nene ease together until the capture flag is set.
                                    // After that, Nene alone continues from its first target
                                    // toward stage2LampStart.
                                    stage5PhysicsBasePos = Animator.moveTowardsEased(stage5PhysicsBasePos[0], stage5PhysicsBasePos[1], stage5PhysicsBaseStart[0], stage5PhysicsBaseStart[1], stage5PhysicsBaseStart[2], stage5PhysicsBaseStart[3], characterSpeed, (byte) 2, false);
                                    stage5NenePos = Animator.moveTowardsEased(stage5NenePos[0], stage5NenePos[1], stage5NeneStart[0], stage5NeneStart[1], stage5NeneStart[2], stage5NeneStart[3], characterSpeed, (byte) 2, false);
                                } else {
                                    stage5NenePos = Animator.moveTowardsEased(stage5NenePos[0], stage5NenePos[1], stage5NeneStart[2], stage5NeneStart[3], stage2LampStart[0], stage2LampStart[1], 24, (byte) 3, false);
                                }

                                // Compared after >> 8, so reaching the same whole pixel counts as
                                // arrival.
                                if ((stage5PhysicsBasePos[0] >> 8 == stage5PhysicsBaseStart[2] >> 8) && !stage6ArmCaptureDone) {
                                    stage6ArmCaptureDone = true;
                                }

                                // The pending sprite starts at 30 percent (2250 ms of 7500), and
                                // the clip at 60 percent (4500 ms).
                                if (GameCanvas.pausedMillis + stageDurations[currentStage] * 30 / 100 < System.currentTimeMillis()) {
                                    stage5PendingPos = Animator.moveTowardsEased(stage5PendingPos[0], stage5PendingPos[1], stage5PendingStart[0], stage5PendingStart[1], stage5PendingStart[2], stage5PendingStart[3], characterSpeed, (byte) 1, false);
                                }

                                if (!stage6WalkCaptureDone) {
                                    if (GameCanvas.pausedMillis + stageDurations[currentStage] * 60 / 100 < System.currentTimeMillis()) {
                                        stage5ClipPos = Animator.moveTowardsEased(stage5ClipPos[0], stage5ClipPos[1], stage5ClipStart[0], stage5ClipStart[1], stage5ClipStart[2], stage5ClipStart[3], characterSpeed, (byte) 0, false);
                                    }
                                } else {
                                    stage5ArmPos = Animator.moveTowardsEased(stage5ArmPos[0], stage5ArmPos[1], stage5ArmStart[0], stage5ArmStart[1], stage5ArmStart[2], stage5ArmStart[3], 16, (byte) 1, false);
                                }

                                // Arrival at the clip's target y hands the motion over to the arm
                                // on later ticks.
                                if ((stage5ClipPos[1] >> 8 == stage5ClipStart[3] >> 8) && !stage6WalkCaptureDone) {
                                    stage6WalkCaptureDone = true;
                                }
                                break;

                            case 7:
                                stage6HandPlatformPos = Animator.moveTowardsEased(stage6HandPlatformPos[0], stage6HandPlatformPos[1], stage6HandStart[0], stage6HandStart[1], stage6HandStart[2], stage6HandStart[3], characterSpeed, (byte) 3, false);

                                // The walk sprites start at 20 percent, which is 1700 ms of 8500.
                                if (GameCanvas.pausedMillis + stageDurations[currentStage] * 20 / 100 < System.currentTimeMillis()) {
                                    stage6ArmStart = Animator.moveTowardsEased(stage6ArmStart[0], stage6ArmStart[1], stage6WalkStart[0], stage6WalkStart[1], stage6WalkStart[2], stage6WalkStart[3], characterSpeed, (byte) 3, false);
                                    stage6ArmEnd = Animator.moveTowardsEased(stage6ArmEnd[0], stage6ArmEnd[1], stage6WalkStart[0], stage6WalkStart[1], stage6WalkStart[2], stage6WalkStart[3], characterSpeed, (byte) 3, false);
                                }
                                break;

                            default:
                                break;
                        }
                    } else {
                        // Closing curtain: the bands close first, then slide off to the right
                        if (!slidePhase) {
                            // At speed 2 each tick adds 32 while the bands close, or 90 to
                            // curtainX once sliding.
                            skipAnimStep += 64 / characterSpeed;
                        } else {
                            curtainX += 180 / characterSpeed;
                        }

                        // The bands close until skipAnimStep passes three quarters of frameHeight,
                        // for example 300 for a 400-px frame.
                        if (skipAnimStep > (frameHeight >> 1) + (frameHeight >> 2) && !slidePhase) {
                            bandsClosing = true;
                        }

                        if (bandsClosing) {
                            // The band shrinks from both ends until its height reaches
                            // photoYOffset1, and then the slide begins.
                            if (frameHeight + (framePos[1] >> 1) - (photoYOffset2 << 1) > photoYOffset1) {
                                photoYOffset2 += 64 / characterSpeed;
                            } else {
                                slidePhase = true;
                            }
                        }

                        // curtainX is the band's x offset, and past the 360-px screen width
                        // the band is off screen. At characterSpeed 2 that takes five steps of 90
                        // (450 > 360).
                        if (curtainX > 360) {
                            GameCanvas.setState(5);
                        }
                    }
                } catch (Exception e) {
                }
                return;

            case 5:
                if (GameCanvas.consumeKey((byte) 5, true)
                        || GameCanvas.consumeKey((byte) 4, true)
                        || GameCanvas.consumeKey((byte) 15, true)
                        || GameCanvas.isButtonTapped(0)) {
                    // A skip press and the 6000 ms timeout both save and go to state 6. Only the
                    // press returns at once, so after a timeout the rest of this tick still runs.
                    Storage.persist("CIRCUITPLY", 1);
                    GameCanvas.setState(6);
                    return;
                }
                if (System.currentTimeMillis() - creditsStartTime > 6000L) {
                    Storage.persist("CIRCUITPLY", 1);
                    GameCanvas.setState(6);
                }
                // Scrolls 5 px per tick and wraps. With a 100-px banner, 98 + 5 = 103 becomes 3.
                if (bannersShown && (bannerScrollLeft += 5) > Resources.images[29].getWidth()) {
                    bannerScrollLeft -= Resources.images[29].getWidth();
                }
                Credits.update();

                if (Credits.phase == 2) {
                    bannersShown = true;
                }

                break;

            default:
                break;
        }
    }

    /**
     * Draws stage i inside whatever clip render set, then changes the clip itself. render calls it
     * for both the current and the next stage during a wipe. Any exception stops drawing that
     * stage for the frame.
     */
    private static void drawStage(unnamed.Painter g, int i) {
        int ballSize;
        try {
            switch (i) {
                case 0:
                    // Backdrop and glow sized to the frame image. The layers are then clipped to
                    // the frame's columns, and the frame is drawn over them.
                    g.setColor(-5326);
                    g.fillRect(framePos[0], framePos[1], introImages[i][6].getWidth(), introImages[i][6].getHeight());
                    Resources.drawGlow(g, -891639, 135, framePos[1] + (introImages[i][6].getHeight() >> 1), 32, framePos[0], framePos[1], introImages[i][6].getWidth(), introImages[i][6].getHeight());
                    g.saveClip();
                    g.clipRect(framePos[0], 0, introImages[i][6].getWidth(), framePos[1] + introImages[i][6].getHeight());

                    g.drawImage(introImages[i][0], stage0TextPos[0], stage0TextPos[1], 3);
                    g.drawImage(introImages[i][1], framePos[0] + stage0Layer1Pos[0] >> 8, stage0Layer1Pos[1] >> 8, 3);
                    g.drawImage(introImages[i][2], framePos[0] + stage0Layer2Pos[0] >> 8, stage0Layer2Pos[1] >> 8, 0);
                    g.drawImage(introImages[i][3], framePos[0] + stage0Layer3Pos[0] >> 8, stage0Layer3Pos[1] >> 8, 0);
                    g.drawImage(introImages[i][4], framePos[0] + stage0Layer4Pos[0] >> 8, stage0Layer4Pos[1] >> 8, 0);
                    g.drawImage(introImages[i][5], framePos[0] + stage0Layer5Pos[0] >> 8, stage0Layer5Pos[1] >> 8, 0);
                    g.restoreClip();
                    g.clipRect(framePos[0], 0, 360, 640);
                    g.drawImage(introImages[i][6], framePos[0], framePos[1], 0);
                    g.restoreClip();

                    // The two opening bands shrink as skipAnimStep grows. For a 400-px frame at y
                    // 120, the top band starts at 90 with height 260 - step, and the lower one
                    // starts at 290 + step.
                    if (!skipIntro) {
                        g.setColorRgb(0, 0, 0);
                        g.fillRect(0, framePos[1] - (framePos[1] >> 2), 360, (frameHeight >> 1) + (framePos[1] >> 1) - skipAnimStep);
                        g.fillRect(0, framePos[1] + (frameHeight >> 1) - (framePos[1] >> 2) + skipAnimStep, 360, (frameHeight >> 1) + (framePos[1] >> 1) - skipAnimStep);
                    }

                    // The step advances here in the draw call, by 19 at speed 2, so the opening
                    // follows frame rate and stops at frameHeight.
                    if (skipAnimStep < frameHeight) {
                        skipAnimStep += 38 / characterSpeed;
                    }

                    return;

                case 1:
                    g.drawImage(introImages[i][0], framePos[0], framePos[1], 0);
                    g.setColor(-106990);
                    // The ball's diameter is the sprite width scaled by ballAnim.scale / 256. A
                    // scale of 128 gives half the width.
                    ballSize = introImages[i][1].getWidth() * ballAnim.scale >> 8;
                    g.fillOval(stage0BallPos[0] - (ballSize >> 1), stage0BallPos[1] - (ballSize >> 1), ballSize, ballSize);
                    g.setColor(-16777216);
                    g.drawOval(stage0BallPos[0] - (ballSize >> 1), stage0BallPos[1] - (ballSize >> 1), ballSize, ballSize);
                    break;

                case 2:
                    g.drawImage(introImages[i][0], framePos[0], framePos[1], 0);
                    g.saveClip();
                    g.clipRect(framePos[0], framePos[1], frameWidth, frameHeight);
                    // The ropes and lamp are clipped to the frame. The frame overlay is then drawn
                    // with the clip widened.
                    g.drawImage(introImages[i][1], stage2RopeLeftPos[0] >> 8, stage2RopeLeftPos[1] >> 8, 24);
                    g.drawImage(introImages[i][2], stage2RopeRightPos[0] >> 8, stage2RopeRightPos[1] >> 8, 20);
                    g.drawImage(introImages[i][3], stage2LampPos[0], stage2LampPos[1], 3);
                    g.clipRect(framePos[0], 0, 360, 640);
                    g.drawImage(introImages[i][4], framePos[0], framePos[1], 0);
                    g.restoreClip();
                    break;

                case 3:
                    g.drawImage(introImages[i][0], framePos[0], framePos[1], 0);

                    // The lightning overlay follows effect 1 started in update.
                    if (ballAnim.isEffectActive(1)) {
                        g.drawImage(introImages[i][1], framePos[0], framePos[1], 0);
                    }

                    g.saveClip();
                    g.clipRect(framePos[0], framePos[1], frameWidth, frameHeight);
                    g.drawImage(introImages[i][2], stage3WireLeftPos[0] >> 8, stage3WireLeftPos[1] >> 8, 20);
                    Resources.drawParticles(g, 0, true);
                    g.restoreClip();
                    break;

                case 4:
                    g.drawImage(introImages[i][0], framePos[0], framePos[1], 0);
                    g.saveClip();
                    // The wire is clipped to the right edge of the background, so it slides in
                    // from behind it.
                    g.clipRect(0, 0, framePos[0] + introImages[i][0].getWidth(), 640);
                    g.drawImage(introImages[i][1], framePos[0] + stage4WireRightPos[0] >> 8, stage4WireRightPos[1] >> 8, 0);
                    g.restoreClip();

                    // Swaps spark images every 250 ms of lastMillis, with jitter of -4..4 in x and
                    // -10..9 in y, because -639 >> 6 is -10.
                    g.drawImage(introImages[i][GameCanvas.lastMillis % 500L < 250L ? 2 : 3], stage4SparkPos[0] + GameCanvas.random.nextInt() % 5, stage4SparkPos[1] + (GameCanvas.random.nextInt() % 640 >> 6), 3);

                    // While stage4Lightning is set, the frame is filled on every even tick, so it
                    // flickers.
                    if (stage4Lightning && GameCanvas.tickCounter % 2 == 0) {
                        g.setColor(-1996488705);
                        g.fillRect(framePos[0], framePos[1], frameWidth, frameHeight);
                        g.setColor(-1);
                    }

                    break;

                case 5:
                    g.saveClip();
                    g.clipRect(framePos[0], framePos[1], frameWidth, frameHeight);
                    // The background is drawn centred and clipped to the frame, then the pool 1
                    // particles, then the flash while effect 2 is active.
                    g.drawImage(introImages[i][0], 180, 320, 3);
                    g.restoreClip();
                    g.clipRect(framePos[0], framePos[1], frameWidth, frameHeight);
                    Resources.drawParticles(g, 1, true);

                    if (ballAnim.isEffectActive(2)) {
                        g.setColor(-1996488705);
                        g.fillRect(framePos[0], framePos[1], frameWidth, frameHeight);
                        g.setColor(-1);
                    }

                    g.restoreClip();
                    break;

                case 6:
                    g.saveClip();
                    g.drawImage(introImages[i][0], stage5PhysicsBasePos[0] >> 8, stage5PhysicsBasePos[1] >> 8, 3);

                    // Nene is clipped to a column starting half the base width left of the base's
                    // x, so it shows only over the base.
                    g.clipRect((stage5PhysicsBasePos[0] >> 8) - (nextStageIndex >> 1), 0, introImages[i][0].getWidth(), 640);
                    g.drawImage(introImages[i][1], stage5NenePos[0] >> 8, stage5NenePos[1] >> 8, 3);
                    g.restoreClip();
                    g.drawImage(introImages[i][2], stage5PendingPos[0] >> 8, stage5PendingPos[1] >> 8, 3);
                    g.drawImage(introImages[i][3], stage5ClipPos[0] >> 8, stage5ClipPos[1] >> 8, 3);
                    g.restoreClip();
                    // The arm is clipped to start at the frame's top and end at the clip's x plus
                    // half of nextStageIndex.
                    g.clipRect(0, framePos[1], 270 + (frameWidth >> 4) + (nextStageIndex >> 1), 640);
                    g.drawImage(introImages[i][4], stage5ArmPos[0] >> 8, stage5ArmPos[1] >> 8, 0);
                    g.restoreClip();
                    break;

                case 7:
                    g.drawImage(introImages[i][0], stage6HandPlatformPos[0] >> 8, stage6HandPlatformPos[1] >> 8, 24);
                    g.setColor(-5326);
                    // Backdrop and glow placed at the first walk sprite's position and size,
                    // before the hand and second sprite are drawn over them.
                    g.fillRect(stage6ArmStart[0] >> 8, framePos[0] + stage6ArmStart[1] >> 8, introImages[i][2].getWidth(), introImages[i][2].getHeight());
                    Resources.drawGlow(g, -891639, (stage6ArmStart[0] >> 8) + (introImages[i][2].getWidth() >> 1), (stage6ArmStart[1] >> 8) + (introImages[i][2].getHeight() >> 1), 8, framePos[0] + stage6ArmStart[0] >> 8, stage6ArmStart[1] >> 8, introImages[i][2].getWidth(), introImages[i][2].getHeight());
                    g.setClip(stage6ArmEnd[0] >> 8, stage6ArmEnd[1] >> 8, introImages[i][2].getWidth(), introImages[i][2].getHeight());
                    g.drawImage(introImages[i][1], (stage6ArmStart[0] >> 8) + (introImages[i][1].getWidth() >> 1), (stage6ArmStart[1] >> 8) + (introImages[i][2].getHeight() - (introImages[i][1].getHeight() >> 1)), 3);
                    g.drawImage(introImages[i][2], stage6ArmEnd[0] >> 8, stage6ArmEnd[1] >> 8, 0);
                    return;

                default:
                    return;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Draws the current state. Splash, menus and credits draw straight to the screen, and state 4
     * composes the intro stages, wipe and curtain.
     */
    static void render(unnamed.Painter g) {
        switch (GameCanvas.state) {
            case 1:
                if (Resources.images[0] != null) {
                    // Fills the whole screen, then centres image 0 at (180, 320).
                    g.setColor(16777215);
                    g.setClip(0, 0, 360, 640);
                    g.fillRect(0, 0, 360, 640);
                    g.drawRegion(Resources.images[0], 0, 0, Resources.images[0].getWidth(), Resources.images[0].getHeight(), 0, 180, 320, 3);
                }
                break;

            case 2:
                g.setClip(0, 0, 360, 640);
                Layout.drawBackground(g);
                // The language menu draws the scene before the menu, while the sound menu draws it
                // after.
                GameCanvas.drawScene(g, 0, -1);
                Menu.render(g, true);
                break;

            case 3:
                Layout.drawBackground(g);
                Menu.render(g, true);
                GameCanvas.drawScene(g, 0, -1);
                break;

            case 4:

                try {
                    Layout.drawBackground(g);

                    if (!bandsClosing) {
                        // A backing band behind the frame, from three quarters of framePos[1] down
                        // by frameHeight + framePos[1] / 2.
                        g.setColor(-16777216);
                        g.fillRect(0, framePos[1] - (framePos[1] >> 2), 360, frameHeight + (framePos[1] >> 1));
                    }

                    int wipeTime;
                    if (phaseTransitioning) {
                        // Four vertical strips wipe from the current stage to the next one
                        wipeTime = (int) (System.currentTimeMillis() - (GameCanvas.pausedMillis + (stageDurations[currentStage] - 2000)));

                        for (int i = 0; i < 4; i++) {
                            // Strip i starts 250 * i ms later and widens by 91 * t / 2000,
                            // doubled. It is full after 1000 ms, so strip 3 finishes at 1750 ms,
                            // inside the 2000 ms window. At 750 ms strip 1 is 91 * 500 / 2000 =
                            // 22, doubled to 44.
                            int rightWidth = Math.max(0, 91 * (wipeTime - (i * 500 >> 1)) / 2000) << 1;

                            if (rightWidth > 0 && !bandsClosing) {
                                g.setClip(i * 91, 0, rightWidth, 640);
                                drawStage(g, currentStage + 1);
                            }

                            // The old stage fills the rest of each strip. Four 91-px strips cover
                            // the 360-px screen.
                            if (rightWidth < 91 && !bandsClosing) {
                                g.setClip(i * 91 + rightWidth, 0, 91 - rightWidth, 640);
                                drawStage(g, currentStage);
                            }
                        }

                        g.setClip(0, 0, 360, 640);
                    } else if (!bandsClosing) {
                        drawStage(g, currentStage);
                    }

                    // Before bandsClosing, two bands grow inward from top and bottom by
                    // skipAnimStep. After it, one shrinking band is drawn, shifted right by
                    // curtainX.
                    if (slideFull) {
                        g.setClip(0, 0, 360, 640);
                        g.setColorRgb(0, 0, 0);

                        if (!bandsClosing) {
                            g.fillRect(0, framePos[1] - (framePos[1] >> 2), 360, skipAnimStep);
                            g.fillRect(0, framePos[1] + (framePos[1] >> 2) + frameHeight - skipAnimStep, 360, skipAnimStep);
                        } else {
                            g.fillRect(curtainX, framePos[1] - (framePos[1] >> 2) + photoYOffset2, 360, frameHeight + (framePos[1] >> 1) - (photoYOffset2 << 1));
                        }
                    }
                } catch (Exception e) {
                }

                // The clip is reset and the scene drawn on top, even after an exception above.
                g.setClip(0, 0, 360, 640);
                GameCanvas.drawScene(g, 0, -1);
                break;

            case 5:
                g.setClip(0, 0, 360, 640);
                Layout.drawBackground(g);

                if (bannersShown) {
                    int bannerWidth = Resources.images[29].getWidth();
                    int bannerX;
                    // The top row starts one banner width left and shifts right by the scroll, so
                    // the whole screen stays covered.
                    for (bannerX = -bannerWidth; bannerX < 360; bannerX += bannerWidth) {
                        g.drawImage(Resources.images[29], bannerX + bannerScrollLeft, bannerTopY, 2);
                    }

                    // The bottom row shifts left by the same amount, so the two rows move in
                    // opposite directions.
                    for (bannerX = 0; bannerX < bannerWidth + 360; bannerX += bannerWidth) {
                        g.drawImage(Resources.images[30], bannerX - bannerScrollLeft, bannerBottomY, 2);
                    }
                }

                Credits.render(g);
                GameCanvas.drawScene(g, 0, -1);
                break;

            default:
                break;
        }
    }
}
