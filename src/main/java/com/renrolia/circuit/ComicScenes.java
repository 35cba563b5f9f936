/*
 * Runs the start-up flow in five values of CircuitCanvas.state: a timed splash (1), language
 * detection or a language menu (2), a sound menu (3), an eight-page animated comic (4) and a
 * closing title screen with scrolling strips (5). enterState prepares a state once as it is
 * entered, updateStage advances it on each update, and paintScreen draws it, with drawStage
 * drawing single comic pages. All three share the static fields below. In state 4,
 * CircuitCanvas.totalPausedMs holds the current page's start time, and most positions are 24.8
 * fixed-point pairs that updateStage moves and drawStage reads. Page images are loaded one page
 * ahead, during the last 2000 ms of each page, and all comic data is dropped when state 5 begins.
 */
package com.renrolia.circuit;

import unnamed.BitmapImage;
import unnamed.WrappedGraphics;

public final class ComicScenes {
    /**
     * Whole-pixel screen points, not fixed point. drawStage(0) draws page 0's first two images at
     * these fixed points with anchor 3, so they never move.
     */
    private static final int[] glowPos;
    private static final int[] dogkitPos;
    private static final int[] babyPath;
    private static final int[] lidPath;
    private static final int[] confettiAPath;
    private static final int[] confettiBPath;
    private static final int[] confettiCPath;
    private static final int[] confettiDPath;
    private static final int[] confettiEPath;
    /**
     * Only index 1 is read. It is the resting y of page 2's baby, which updateStage offsets by 4
     * plus a bobTable entry.
     */
    private static final int[] floatingBabyBase;
    /**
     * Point that panel A's hand eases toward on page 6 once panel A has arrived, starting from the
     * end of handAPath.
     */
    private static final int[] handAEnd;
    /**
     * Page that loadPage was last asked for. It is set on every call and serves as the row index
     * inside loadPage.
     */
    private static int loadedIndex;
    /**
     * Current comic page, 0 to 7. It stays -1 until loadInitialPages sets it to 0, and it indexes
     * stageDurations, pageImages and the page switches in updateStage and drawStage.
     */
    private static int stageIndex;
    /**
     * One row per entry of pageImagePaths. loadInitialPages allocates every row with 9 empty
     * slots, and loadPage replaces a row with one of the path row's exact length the first time
     * that page is needed. A slot whose load failed stays null, and drawStage's catch then ends
     * that page's draw.
     */
    private static BitmapImage[][] pageImages;
    /**
     * Resource paths per page. The slot order in each row is the index drawStage reads, so
     * reordering a row means changing that page's draw case too. Page 0's slot 9 is the frame
     * image whose size becomes imageWidth and imageHeight.
     */
    private static final String[][] pageImagePaths;
    /**
     * Horizontal offset of state 5's two strips. It grows by 3 per update and is wrapped by the
     * width of sprite 29, so it never stays above that width.
     */
    private static int scrollX;
    /**
     * Vertical positions of state 5's upper and lower strips, computed in enterState(5) from
     * titleBandHeight.
     */
    private static int scrollY1;
    private static int scrollY2;
    /**
     * Set once CircuitGame.introPhase reaches 2. Until then state 5 neither moves nor draws the
     * strips.
     */
    private static boolean scrolling;
    /**
     * How far, in pixels, the closing band has shrunk from its top and from its bottom. It grows
     * by 32 / animSpeed per update, 5 px with animSpeed 6.
     */
    private static int bandInset;
    /**
     * 64 signed pixel offsets used to bob page 2's baby. The static block fills it and
     * enterState(5) releases it.
     */
    private static byte[] bobTable;
    /**
     * Start time of state 5. After 6000 ms updateStage moves on to state 6 without waiting for a
     * key.
     */
    private static long endStartTime;
    /**
     * Top-left of the centred comic image on the 240 x 320 screen, set by enterState(4). Nearly
     * every page position, clip and bar in state 4 is relative to it, so it must exist before
     * state 4 is updated or painted.
     */
    private static int[] sceneOrigin;
    /**
     * Paths here use the same {startX, startY, endX, endY} 24.8 layout as the final ones above.
     * They stay null until updateStage builds them during the previous page's last 2000 ms.
     */
    private static int[] dogkitSlidePath;
    private static int[] dogkitSlidePos;
    /**
     * Whole pixels, not fixed point. drawStage(4) draws the shaking dog at this point plus a
     * random jitter.
     */
    private static int[] shakingDogkitPos;
    private static int[] arrivingBabyPos;
    /**
     * Choice rows for the sound menu. enterState(3) passes them to CircuitBoard.setUp as two
     * cells, the first with three entries and the second with one, and updateStage(3) reads the
     * first cell as sound on and the second as sound off.
     */
    private static byte[][] soundChoices;
    private static int[] arrivingBabyPath;
    /**
     * Created in enterState(4) and shared by several pages. Pages 0 and 1 take the ball's position
     * and scale from it, and pages 3 to 5 use its trigger, update and isActive calls for timed
     * effects numbered 1 and 2.
     */
    private static Interpolator ballTween;
    /**
     * Width and height of page 0's frame image, both set in loadInitialPages. enterState(4)
     * centres the scene with them, and every page and the closing animation size their rectangles
     * from them.
     */
    private static int imageWidth;
    /**
     * Width of page 6's first image, read while page 6 is being prepared. drawStage(6) uses half
     * of it to clip both hands.
     */
    private static int panelWidth;
    private static int imageHeight;
    /**
     * First argument of every ballTween.trigger and update call. enterState(4) sets it to 3.
     */
    private static int flashCount;
    /**
     * Latched once panel A reaches its target column, or panel C its target row. Each flag changes
     * what page 6 moves next: panel A's hand, then panel C's hand.
     */
    private static boolean panelAArrived;
    private static boolean panelCArrived;
    /**
     * Closing phases. bandStarted replaces the two bars with one band and stops all page drawing.
     * bandShrunk stops the bars from growing and the band from shrinking, and it starts the band's
     * slide to the right.
     */
    private static boolean bandShrunk;
    private static boolean bandStarted;
    private static boolean lightningVisible;
    private static boolean introDone;
    private static boolean detailZooming;
    private static boolean lightningStarted;
    /**
     * Shared by two animations, page 0's opening bars and the closing bars. Each one starts from
     * 0: enterState(4) resets it for the opening, and entering page 7 or a skip resets it for the
     * closing.
     */
    private static int barOffset;
    /**
     * Horizontal slide of the closing band in pixels. Above 240 the band has left the screen and
     * state 5 is requested.
     */
    private static int bandShift;
    private static int animSpeed;
    /**
     * Height of the first title frame, taken from SpriteSheet.frameSizes. The closing band stops
     * shrinking at this height, and state 5 places its strips in the middle of the gaps above and
     * below a band this tall centred on the screen.
     */
    private static int titleBandHeight;
    /**
     * Base speed of page 3's rain. The three layers move by 1, 2 and 4 times it in negative x and
     * by twice that in positive y, all in 24.8 fixed point.
     */
    private static int rainSpeed;
    /**
     * Current 24.8 fixed-point positions and the paths they follow. On every update the page code
     * assigns an Interpolator result back to each field, so the field always holds the current
     * position.
     */
    private static int[] babyPos;
    private static int[] lidPos;
    private static int[] panelAPath;
    private static int[] handAPath;
    private static int[] handCPath;
    private static int[] panelAPos;
    private static int[] handAPos;
    private static int[] panelBPos;
    private static int[] handCPos;
    private static int[] panelCPos;
    private static int[] panelBPath;
    private static int[] panelCPath;
    private static int[] backdropPath;
    private static int[] backdropPos;
    private static int[] leftPath;
    private static int[] rightPath;
    private static int[] leftPos;
    private static int[] rightPos;
    /**
     * Whole pixels, unlike most positions here, since page 1 and page 2 compute it with lerp and
     * drawStage(2) draws it without shifting.
     */
    private static int[] floatingBabyPos;
    private static int[] detailPath;
    private static int[] detailPos;
    private static int[] detailGlowPos;
    private static int[] detailFramePos;
    private static int[] confettiAPos;
    private static int[] confettiBPos;
    private static int[] confettiCPos;
    private static int[] confettiDPos;
    private static int[] confettiEPos;
    /**
     * Length in ms of each comic page, indexed by stageIndex. Without a skip the comic runs 59000
     * ms in all. Every entry is above 2000, which the next-page preparation window and the ball
     * timing of pages 0 and 1 rely on.
     */
    private static final int[] stageDurations;
    /**
     * Set by enterState(1). If it is 0, updateStage starts the 3000 ms splash timer itself once
     * the splash sprite exists.
     */
    private static long splashStartTime;
    private static int[] ballPos;
    private static int detailScale;
    /**
     * True during the last 2000 ms of pages 0, 1, 2 and 6, when paintScreen wipes in strips to the
     * next page, and cleared at each page change.
     */
    private static boolean transitionActive;
    private static int zoomAmount;
    private static boolean baseImage = false;
    /**
     * Set when page 7 finishes or on a skip. From then on, updateStage runs only the closing
     * animation in state 4.
     */
    private static boolean sceneEnded;
    private static boolean skipped;
    /**
     * Cleared by updateStage 1000 ms into page 4. The white pulse in drawStage(4) shows only while
     * it is set.
     */
    private static boolean showPulse = true;

    static {
        glowPos = new int[]{90, 153};
        dogkitPos = new int[]{90, 153};
        // Each *Path array holds {startX, startY, endX, endY} in 24.8 fixed point. The matching
        // position pair below (babyPos, lidPos, confetti*Pos) starts at that path's start point.
        babyPath = new int[]{199 << 8, 188 << 8, 115 << 8, 96 << 8};
        lidPath = new int[]{62 << 8, 140 << 8, 28 << 8, 166 << 8};
        confettiAPath = new int[]{24 << 8, 10880 << 8, -960 << 8, 51 << 8};
        confettiBPath = new int[]{36 << 8, 99 << 8, 48 << 8, 57 << 8};
        confettiCPath = new int[]{93 << 8, 105 << 8, 141 << 8, 64 << 8};
        confettiDPath = new int[]{81 << 8, 121 << 8, 139 << 8, 166 << 8};
        confettiEPath = new int[]{55 << 8, 131 << 8, 31 << 8, 172 << 8};
        // Stays {-1, -1} until the ball tween first produces a position near the end of page 0.
        ballPos = new int[]{-1, -1};
        floatingBabyBase = new int[]{139, 166};
        bobTable = new byte[64];
        sceneOrigin = null;
        dogkitSlidePath = null;
        dogkitSlidePos = null;
        shakingDogkitPos = null;
        arrivingBabyPos = null;
        soundChoices = new byte[][]{{8, 9, 10}, {7}};
        arrivingBabyPath = null;
        ballTween = null;
        panelAArrived = false;
        panelCArrived = false;
        bandShrunk = false;
        bandStarted = false;
        introDone = false;
        babyPos = new int[]{babyPath[0], babyPath[1]};
        lidPos = new int[]{lidPath[0], lidPath[1]};
        confettiAPos = new int[]{confettiAPath[0], confettiAPath[1]};
        confettiBPos = new int[]{confettiBPath[0], confettiBPath[1]};
        confettiCPos = new int[]{confettiCPath[0], confettiCPath[1]};
        confettiDPos = new int[]{confettiDPath[0], confettiDPath[1]};
        confettiEPos = new int[]{confettiEPath[0], confettiEPath[1]};
        // In 24.8 fixed point, 98304 >> 2 is 24576, i.e. 96 px, and 131072 >> 2 is 32768, i.e. 128
        // px. leftPath[2] on page 2 has the first value as well.
        handAEnd = new int[]{98304 >> 2, 131072 >> 2};
        stageDurations = new int[]{8500, 5500, 7000, 9000, 6000, 7000, 7500, 8500};
        stageIndex = -1;
        pageImagePaths = new String[][]{{"/resplandor_big.png", "/page_1/v1_dogkit.png", "/page_1/v1_tapa.png", "/page_1/v1_confetiA.png", "/page_1/v1_confetiB.png", "/page_1/v1_confetiC.png", "/page_1/v1_confetiD.png", "/page_1/v1_confetiE.png", "/page_1/v1_nene.png", "/marco.png"}, {"/page_2/v2_fondo.png", "/page_2/v2_ball.png"}, {"/page_3/v3_fondo.png", "/page_3/v3_nube1.png", "/page_3/v3_nube2.png", "/page_3/v3_nene.png", "/marco.png"}, {"/page_4/v4_fondo.png", "/page_4/v4_relampago.png", "/page_4/v4_dogkit.png"}, {"/page_5/v5_fondo.png", "/page_5/v5_nene.png", "/page_5/v5_dogkit1.png", "/page_5/v5_dogkit2.png"}, {"/page_6/v6_fondo.png"}, {"/page_7/v7_a.png", "/page_7/v7_a_hand.png", "/page_7/v7_b.png", "/page_7/v7_c.png", "/page_7/v7_c_hand.png"}, {"/page_8/v8_fondo.png", "/resplandor.png", "/page_8/v8_detalle.png", "/page_8/v8_marco.png"}};
        pageImages = null;
        leftPath = null;
        rightPath = null;
        leftPos = null;
        rightPos = null;
        floatingBabyPos = null;
        detailPath = null;
        detailPos = null;
        detailGlowPos = null;
        detailFramePos = null;
        transitionActive = false;
        detailZooming = false;
        lightningStarted = false;
        sceneEnded = false;
        // bobbing offsets sampled from the sine table, repeated twice
        for (int i = 0; i < 32; ++i) {
            // << binds tighter than &, and 512 - 1 is 511, so the index is (i << 5) & 511. i from
            // 0 to 15 reads entries 0, 32, ... 480, and i from 16 to 31 wraps to read the same
            // entries again. Each 32-entry half therefore holds one 16-step cycle twice, and the
            // whole table repeats that cycle four times.
            ComicScenes.bobTable[i] = (byte) ((4 * SpriteSheet.sineTable[i << 5 & 512 - 1]) >> 16);
            ComicScenes.bobTable[i + 32] = (byte) ((4 * SpriteSheet.sineTable[i << 5 & 512 - 1]) >> 16);
        }
        ComicScenes.skipped = false;
    }

    /**
     * Loads every image of page n the first time it is needed. A row that loadInitialPages
     * allocated still has slot 0 empty, and that is how a first need is detected. A failed image
     * is logged and left null. Because only slot 0 is checked, a page whose first image failed is
     * loaded again on every later call. pageImages must already exist, which loadInitialPages
     * ensures.
     */
    private static void loadPage(int n) {
        loadedIndex = n;
        if (ComicScenes.pageImages[ComicScenes.loadedIndex][0] == null) {
            ComicScenes.pageImages[ComicScenes.loadedIndex] = new BitmapImage[ComicScenes.pageImagePaths[ComicScenes.loadedIndex].length];
            for (int i = 0; i < ComicScenes.pageImages[ComicScenes.loadedIndex].length; ++i) {
                try {
                    ComicScenes.pageImages[ComicScenes.loadedIndex][i] = BitmapImage.load(ComicScenes.pageImagePaths[ComicScenes.loadedIndex][i]);
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("No se ha podido cargar ").append(ComicScenes.pageImagePaths[ComicScenes.loadedIndex][i]).toString());
                }
            }
        }
    }

    /**
     * Works on the pageImages row at stageIndex and then calls System.gc(). updateStage calls it
     * just before stageIndex advances, and enterState(5) calls it before it drops pageImages.
     */
    private static void unloadPages() {
        for (int i = 0; i < ComicScenes.stageIndex; ++i) {
            for (int j = 0; j < ComicScenes.pageImages[ComicScenes.stageIndex].length; ++j) {
                ComicScenes.pageImages[ComicScenes.stageIndex][j] = null;
            }
        }
        System.gc();
    }

    /**
     * Runs the set-up for newState, then records the old state in previousState and switches to it.
     * States without a case still switch.
     */
    static void enterState(int newState) {
        switch (newState) {
            case 1:
                // Clears any loaded sprites and loads ten, then marks them ready. Sprite 0 is the
                // splash image that states 1 wait for, sprite 13 is measured in state 2's set-up,
                // and sprites 29 and 30 are state 5's strips.
                SpriteSheet.clearSprites();
                SpriteSheet.loadSprite(0);
                SpriteSheet.loadSprite(1);
                SpriteSheet.loadSprite(7);
                SpriteSheet.loadSprite(6);
                SpriteSheet.loadSprite(13);
                SpriteSheet.loadSprite(19);
                SpriteSheet.loadSprite(24);
                SpriteSheet.loadSprite(5);
                SpriteSheet.loadSprite(29);
                SpriteSheet.loadSprite(30);
                SpriteSheet.setSpritesReady(true);
                // Starts the 3000 ms splash timer that updateStage(1) checks.
                ComicScenes.splashStartTime = System.currentTimeMillis();
                CircuitCanvas.frameCount = 0;
                break;
            case 2:
                // Half of langNames' length. It is the number of frames of sprite 13 that are
                // checked against the 280 px width below.
                int langCount = CircuitCanvas.langNames.length >> 1;
                CircuitScreen.loadStageGroups(CircuitScreen.languageGroups, null);
                // Advances the selection by one with wrap-around. Adding cellCount keeps the sum
                // non-negative, so a selectedCell of -1 becomes 0. Example: with 3 cells, 2
                // becomes (3 + 2 + 1) % 3 = 0.
                CircuitBoard.selectedCell = (byte) ((CircuitBoard.cellCount + CircuitBoard.selectedCell + 1) % CircuitBoard.cellCount);
                // Scrolling matters only when fewer cells are visible than exist. Selection 0
                // jumps back to the top. Otherwise the list scrolls by one when the selection
                // reaches the last visible row, but never past cellCount - visibleCount.
                if (CircuitBoard.visibleCount < CircuitBoard.cellCount) {
                    if (CircuitBoard.selectedCell == 0) {
                        CircuitBoard.scrollOffset = 0;
                    } else {
                        if ((CircuitBoard.selectedCell - CircuitBoard.scrollOffset) >= (CircuitBoard.visibleCount - 1)) {
                            if (CircuitBoard.scrollOffset < (CircuitBoard.cellCount - CircuitBoard.visibleCount)) {
                                ++CircuitBoard.scrollOffset;
                            }
                        }
                    }
                }
                // When langCount frames of image 13 are wider than 280 px, the hint jumps to the
                // middle of langNames and the first choice resets to 0.
                if (langCount * SpriteSheet.sprites[13].getWidth() > 280) {
                    CircuitBoard.hintIndex = (byte) (CircuitCanvas.langNames.length / 2);
                    CircuitBoard.choiceIndices[0] = 0;
                }
                break;
            case 3:
                // Builds the sound menu board centred at (120, 160) from soundChoices, drawn with
                // the light font.
                CircuitBoard.setUp(CircuitCanvas.langStrings, soundChoices, null, (byte) 2, (short) (240 >> 1), (short) (320 >> 1), 0, soundChoices.length, 3, 0, CircuitCanvas.lightFont, CircuitBoard.noKey);
                break;
            case 4:
                ComicScenes.barOffset = 0;
                ComicScenes.bandShift = 0;
                // sceneOrigin centres the image on the 240 x 320 screen. Example: imageWidth 200
                // and imageHeight 200 give (120 - 100, 160 - 100) = (20, 60).
                ComicScenes.sceneOrigin = new int[2];
                ComicScenes.sceneOrigin[0] = (240 >> 1) - (ComicScenes.imageWidth >> 1);
                ComicScenes.sceneOrigin[1] = (320 >> 1) - (ComicScenes.imageHeight >> 1);
                // From here on totalPausedMs serves as the current page's start time. updateStage
                // sets it again at each page change.
                CircuitCanvas.totalPausedMs = System.currentTimeMillis();
                ComicScenes.ballTween = new Interpolator(10, 960, 2000, ComicScenes.sceneOrigin[1] - 25, ComicScenes.imageHeight + 50);
                // titleBandHeight is read again in state 5 to place the scrolling strips.
                ComicScenes.titleBandHeight = SpriteSheet.frameSizes[SpriteSheet.titleFrames[0]][4];
                ComicScenes.bandInset = 0;
                // 256 is unit scale, the value setScale is reset to after each scaled draw.
                // detailScale grows by one per paint once detailZooming is set on the last page.
                ComicScenes.detailScale = 256;
                // Page 5 draws its image at scale 256 + (zoomAmount >> 8), so it starts at 406 and
                // eases back toward unit scale.
                ComicScenes.zoomAmount = 150 << 8;
                ComicScenes.detailZooming = false;
                // Divisor for the closing steps. With 6, barOffset and bandInset move 32 / 6 =
                // 5 px and bandShift 120 / 6 = 20 px per update, and page 0's bars move 19 / 6 =
                // 3 px per paint. It must not be 0.
                ComicScenes.animSpeed = 6;
                ComicScenes.flashCount = 3;
                ComicScenes.rainSpeed = 2;
                ComicScenes.lightningStarted = false;
                ComicScenes.lightningVisible = false;
                ComicScenes.introDone = false;
                ComicScenes.sceneEnded = false;
                ComicScenes.skipped = false;
                break;
            case 5:
                // Releases everything the comic used, such as page images, positions, paths, the
                // ball tween and bobTable, then replaces the loaded sounds with state 5's sounds.
                CircuitGame.startTime = System.currentTimeMillis();
                // Must come before pageImages is set to null, because unloadPages indexes
                // pageImages.
                unloadPages();
                if (Interpolator.canRelease() && ComicScenes.ballTween != null) {
                    ComicScenes.ballTween = null;
                }
                ComicScenes.pageImages = null;
                ComicScenes.sceneOrigin = null;
                ComicScenes.babyPos = null;
                ComicScenes.lidPos = null;
                ComicScenes.confettiAPos = null;
                ComicScenes.confettiBPos = null;
                ComicScenes.confettiCPos = null;
                ComicScenes.confettiDPos = null;
                ComicScenes.confettiEPos = null;
                ComicScenes.ballPos = null;
                ComicScenes.leftPath = null;
                ComicScenes.rightPath = null;
                ComicScenes.leftPos = null;
                ComicScenes.rightPos = null;
                ComicScenes.floatingBabyPos = null;
                ComicScenes.bobTable = null;
                ComicScenes.dogkitSlidePath = null;
                ComicScenes.dogkitSlidePos = null;
                ComicScenes.arrivingBabyPos = null;
                ComicScenes.arrivingBabyPath = null;
                ComicScenes.shakingDogkitPos = null;
                ComicScenes.panelAPath = null;
                ComicScenes.handAPath = null;
                ComicScenes.panelBPath = null;
                ComicScenes.panelCPath = null;
                ComicScenes.handCPath = null;
                ComicScenes.panelAPos = null;
                ComicScenes.handAPos = null;
                ComicScenes.panelBPos = null;
                ComicScenes.panelCPos = null;
                ComicScenes.handCPos = null;
                ComicScenes.backdropPath = null;
                ComicScenes.backdropPos = null;
                ComicScenes.detailPath = null;
                ComicScenes.detailPos = null;
                ComicScenes.detailFramePos = null;
                ComicScenes.detailGlowPos = null;
                Sound.stopAll();
                Sound.unload();
                System.gc();
                // Sounds 0 to 2 are loaded only when sound is enabled, but play is called either
                // way.
                if (Sound.enabled) {
                    Sound.load((byte) 0);
                    Sound.load((byte) 1);
                    Sound.load((byte) 2);
                    Sound.prepare(3);
                }
                Sound.play((byte) 0, true, 0);
                ComicScenes.endStartTime = System.currentTimeMillis();
                // Java reads this as 160 - ((320 - (160 - h/2)) >> 1), because - binds tighter
                // than >>. With titleBandHeight 200, scrollY1 = 160 - (260 >> 1) = 30, scrollY2 =
                // 260 + (60 >> 1) = 290.
                ComicScenes.scrollY1 = 160 - (320 - (160 - (ComicScenes.titleBandHeight >> 1)) >> 1);
                ComicScenes.scrollY2 = 160 + (ComicScenes.titleBandHeight >> 1) + (320 - (160 + (ComicScenes.titleBandHeight >> 1)) >> 1);
                ComicScenes.scrolling = false;
                break;
            default:
                break;
        }
        CircuitCanvas.previousState = CircuitCanvas.state;
        CircuitCanvas.state = newState;
    }

    /**
     * Loads page 0 and returns the state to switch to: 4 when every page 0 image loads, or 5 to
     * skip the comic as soon as one throws. It sets stageIndex to 0, gives every page an empty
     * 9-slot row for loadPage to fill later, reads the scene size from page 0's frame image, loads
     * sounds 8, 7 and 6, and starts sound 3.
     */
    private static byte loadInitialPages() {
        ComicScenes.stageIndex = 0;
        ComicScenes.pageImages = new BitmapImage[ComicScenes.pageImagePaths.length][9];
        ComicScenes.pageImages[ComicScenes.stageIndex] = new BitmapImage[ComicScenes.pageImagePaths[ComicScenes.stageIndex].length];
        for (int i = 0; i < ComicScenes.pageImages[ComicScenes.stageIndex].length; ++i) {
            try {
                ComicScenes.pageImages[ComicScenes.stageIndex][i] = BitmapImage.load(ComicScenes.pageImagePaths[ComicScenes.stageIndex][i]);
            } catch (Exception ex) {
                return 5;
            }
        }
        ComicScenes.imageWidth = ComicScenes.pageImages[ComicScenes.stageIndex][9].getWidth();
        ComicScenes.imageHeight = ComicScenes.pageImages[ComicScenes.stageIndex][9].getHeight();
        Sound.load((byte) 8);
        Sound.load((byte) 7);
        Sound.load((byte) 6);
        Sound.prepare(3);
        Sound.play((byte) 3, false, 0);
        return 4;
    }

    /**
     * Advances the current state by one step, reading keys and the clock and leaving drawing to
     * paintScreen. States 1 to 3 move on through CircuitCanvas.requestState. State 4 steps the
     * comic page by page against CircuitCanvas.totalPausedMs. State 5 waits for a key or for 6000
     * ms.
     */
    static void updateStage() {
        switch (CircuitCanvas.state) {
            case 1:
                // Nothing happens until the splash sprite exists.
                if (SpriteSheet.sprites[0] != null) {
                    if (ComicScenes.splashStartTime == 0L) {
                        ComicScenes.splashStartTime = System.currentTimeMillis();
                    }
                    if ((System.currentTimeMillis() - ComicScenes.splashStartTime) > 3000L) {
                        Storage.access("CIRCUITSYS", 1);
                        Sound.applySettings();
                        // After 3000 ms of splash the language is settled. A langIndex of -1 means
                        // none is known yet, so one is detected here.
                        if (CircuitCanvas.langIndex == -1) {
                            Circuit.checkLanguage();
                            CircuitCanvas.langIndex = 0;
                            // The reported language is matched against langFiles, first with its
                            // country and then without it. With language xx and country YY, the
                            // names tried are /xx-YY.lng and then /xx.lng. If neither is listed,
                            // or no language is reported, state 2 lets the player choose.
                            if (Circuit.ms_zLanguage != null && !Circuit.ms_zLanguage.equals("")) {
                                CircuitCanvas.langIndex = -1;
                                for (int index = 0; index < CircuitCanvas.langFiles.length; ++index) {
                                    if (new StringBuffer().append("/").append(Circuit.ms_zLanguage).append("-").append(Circuit.ms_zCountry).append(".lng").toString().equals(CircuitCanvas.langFiles[index])) {
                                        CircuitCanvas.langIndex = index;
                                        break;
                                    }
                                }
                                if (CircuitCanvas.langIndex == -1) {
                                    for (int index = 0; index < CircuitCanvas.langFiles.length; ++index) {
                                        if (new StringBuffer().append("/").append(Circuit.ms_zLanguage).append(".lng").toString().equals(CircuitCanvas.langFiles[index])) {
                                            CircuitCanvas.langIndex = index;
                                            break;
                                        }
                                    }
                                }
                                if (CircuitCanvas.langIndex == -1) {
                                    CircuitCanvas.requestState(2);
                                }
                            } else {
                                CircuitCanvas.requestState(2);
                            }
                            Storage.access("CIRCUITSYS", 0);
                        }
                        // A language choice asked for above keeps state 2 and loads no strings yet.
                        if (!CircuitCanvas.statePending) {
                            Storage.loadStrings(CircuitCanvas.langFiles[CircuitCanvas.langIndex], 0, CircuitCanvas.langStrings);
                            CircuitCanvas.requestState(3);
                        }
                    }
                }
                break;
            case 2:
                // Keys 5, 4 and 15 or button 0 confirm the menu. A single-cell board takes the
                // language from its choice index and a multi-cell board from its selected cell.
                // Either way, the chosen group's first entry is the index into langFiles.
                if (CircuitCanvas.takeKey((byte) 5, true) || CircuitCanvas.takeKey((byte) 4, true) || CircuitCanvas.takeKey((byte) 15, true) || CircuitCanvas.consumeButton(0)) {
                    if (CircuitBoard.cellCount == 1) {
                        CircuitCanvas.langIndex = CircuitScreen.languageGroups[CircuitBoard.choiceIndices[0]][0];
                    } else {
                        CircuitCanvas.langIndex = CircuitScreen.languageGroups[CircuitBoard.selectedCell][0];
                    }
                    Storage.loadStrings(CircuitCanvas.langFiles[CircuitCanvas.langIndex], 0, CircuitCanvas.langStrings);
                    Storage.access("CIRCUITSYS", 0);
                    CircuitCanvas.requestState(3);
                } else {
                    // Otherwise the board handles input itself. A change on a single-cell board
                    // moves the hint to langNames' midpoint plus the choice and marks it for
                    // redraw, and a commit picks the language as above.
                    CircuitBoard.update();
                    if (CircuitBoard.cellCount == 1 && (CircuitBoard.valueChanged || CircuitBoard.committed)) {
                        CircuitBoard.hintIndex = (byte) ((CircuitCanvas.langNames.length >> 1) + CircuitBoard.choiceIndices[0]);
                        CircuitBoard.hintDrawn = false;
                    }
                    if (CircuitBoard.committed) {
                        if (CircuitBoard.cellCount == 1) {
                            CircuitCanvas.langIndex = CircuitScreen.languageGroups[CircuitBoard.choiceIndices[0]][0];
                        } else {
                            CircuitCanvas.langIndex = CircuitScreen.languageGroups[CircuitBoard.selectedCell][0];
                        }
                        Storage.loadStrings(CircuitCanvas.langFiles[CircuitCanvas.langIndex], 0, CircuitCanvas.langStrings);
                        Storage.access("CIRCUITSYS", 0);
                        CircuitCanvas.requestState(3);
                    }
                }
                break;
            case 3:
                CircuitBoard.update();
                // The first cell turns sound on at level (choice + 1) % 4, so choice 0 gives level
                // 1 and choice 2 gives level 3. The other cell turns sound off with level 0.
                // loadInitialPages then picks state 4, or 5 when page 0 fails to load.
                if (CircuitBoard.committed) {
                    if (CircuitBoard.selectedCell == 0) {
                        Sound.enabled = true;
                        Sound.level = (CircuitBoard.choiceIndices[CircuitBoard.selectedCell] + 1) % 4;
                    } else {
                        Sound.enabled = false;
                        Sound.level = 0;
                    }
                    CircuitCanvas.requestState(loadInitialPages());
                }
                break;
            case 4:
                // Keys 5, 4 and 15 or a pointer tap skip the comic through the else branch below.
                // Any other update runs the page timeline.
                if (!CircuitCanvas.takeKey((byte) 5, true) && !CircuitCanvas.takeKey((byte) 4, true) && !CircuitCanvas.takeKey((byte) 15, true) && !CircuitCanvas.pointerTap(true, false)) {
                    try {
                        if (!ComicScenes.sceneEnded) {
                            // Last 2000 ms of a page: the next page is loaded and its paths are
                            // built, and pages 0, 1, 2 and 6 also start the wipe. This block runs
                            // on every update in that window, so the arrays below are allocated
                            // again each time and the next page's positions stay at their path
                            // start until it becomes current. floatingBabyPos is the exception,
                            // since page 1's step moves it afterwards.
                            if (CircuitCanvas.totalPausedMs + ComicScenes.stageDurations[ComicScenes.stageIndex] - 2000L < System.currentTimeMillis()) {
                                if (ComicScenes.stageIndex < 7) {
                                    loadPage(ComicScenes.stageIndex + 1);
                                }
                                if (!(ComicScenes.stageIndex == 3 || ComicScenes.stageIndex == 4 || ComicScenes.stageIndex == 5 || ComicScenes.stageIndex == 7)) {
                                    ComicScenes.transitionActive = true;
                                }
                                // Keyed on the next page. Pages 1 and 5 need no paths, and after
                                // page 7 there is no next page.
                                switch (ComicScenes.stageIndex + 1) {
                                    case 2:
                                        // Page 2's two halves slide inward at the scene's top: the
                                        // left one from the scene's left edge to x 96, the right
                                        // one from its right edge to x 139. With imageWidth 200
                                        // these are 20 to 96 and 220 to 139.
                                        ComicScenes.leftPath = new int[4];
                                        ComicScenes.leftPath[0] = ((240 >> 1) - (ComicScenes.imageWidth >> 1)) << 8;
                                        ComicScenes.leftPath[1] = ((320 >> 1) - (ComicScenes.imageHeight >> 1)) << 8;
                                        ComicScenes.leftPath[2] = 98304 >> 2;
                                        ComicScenes.leftPath[3] = ((320 >> 1) - (ComicScenes.imageHeight >> 1)) << 8;
                                        ComicScenes.rightPath = new int[4];
                                        ComicScenes.rightPath[0] = ((240 >> 1) + (ComicScenes.imageWidth >> 1)) << 8;
                                        ComicScenes.rightPath[1] = ((320 >> 1) - (ComicScenes.imageHeight >> 1)) << 8;
                                        ComicScenes.rightPath[2] = 139 << 8;
                                        ComicScenes.rightPath[3] = ((320 >> 1) - (ComicScenes.imageHeight >> 1)) << 8;
                                        ComicScenes.leftPos = new int[2];
                                        ComicScenes.leftPos[0] = ComicScenes.leftPath[0];
                                        ComicScenes.leftPos[1] = ComicScenes.leftPath[1];
                                        ComicScenes.rightPos = new int[2];
                                        ComicScenes.rightPos[0] = ComicScenes.rightPath[0];
                                        ComicScenes.rightPos[1] = ComicScenes.rightPath[1];
                                        // Whole pixels: x 160 and the resting y of 166.
                                        ComicScenes.floatingBabyPos = new int[2];
                                        ComicScenes.floatingBabyPos[0] = 160;
                                        ComicScenes.floatingBabyPos[1] = ComicScenes.floatingBabyBase[1];
                                        break;
                                    case 3:
                                        // - binds before <<, so the start x is (120 - imageWidth)
                                        // << 8. With imageWidth 200 the dog starts at x -80 and
                                        // slides to the scene's left edge, 20, at y 153.
                                        ComicScenes.dogkitSlidePath = new int[4];
                                        ComicScenes.dogkitSlidePath[0] = (240 >> 1) - ComicScenes.imageWidth << 8;
                                        ComicScenes.dogkitSlidePath[1] = 153 << 8;
                                        ComicScenes.dogkitSlidePath[2] = ComicScenes.sceneOrigin[0] << 8;
                                        ComicScenes.dogkitSlidePath[3] = 153 << 8;
                                        ComicScenes.dogkitSlidePos = new int[2];
                                        ComicScenes.dogkitSlidePos[0] = ComicScenes.dogkitSlidePath[0];
                                        ComicScenes.dogkitSlidePos[1] = ComicScenes.dogkitSlidePath[1];
                                        break;
                                    case 4:
                                        // Whole pixels: x 93 and the screen's vertical centre,
                                        // 160.
                                        ComicScenes.shakingDogkitPos = new int[2];
                                        ComicScenes.shakingDogkitPos[0] = 93;
                                        ComicScenes.shakingDogkitPos[1] = 320 >> 1;
                                        ComicScenes.arrivingBabyPath = new int[4];
                                        // Java reads this as (imageWidth + (240 - imageWidth)) <<
                                        // 8, which is 240 << 8. The baby starts at the right screen
                                        // edge whatever the image width.
                                        ComicScenes.arrivingBabyPath[0] = ComicScenes.imageWidth + (240 - ComicScenes.imageWidth) << 8;
                                        // The baby starts 5% of the image height below the screen
                                        // centre, at 170 for height 200. It ends at x 120 +
                                        // imageWidth / 4 and y 160.
                                        ComicScenes.arrivingBabyPath[1] = (320 >> 1) + ((5 * ComicScenes.imageHeight) / 100) << 8;
                                        ComicScenes.arrivingBabyPath[2] = (240 >> 1) + (ComicScenes.imageWidth >> 2) << 8;
                                        ComicScenes.arrivingBabyPath[3] = 160 << 8;
                                        ComicScenes.arrivingBabyPos = new int[2];
                                        ComicScenes.arrivingBabyPos[0] = ComicScenes.arrivingBabyPath[0];
                                        ComicScenes.arrivingBabyPos[1] = ComicScenes.arrivingBabyPath[1];
                                        break;
                                    case 6:
                                        // If the next page's first image did not load,
                                        // panelWidth keeps its previous value.
                                        if (ComicScenes.pageImages[ComicScenes.stageIndex + 1][0] != null) {
                                            ComicScenes.panelWidth = ComicScenes.pageImages[ComicScenes.stageIndex + 1][0].getWidth();
                                        }
                                        // Panel A enters from the right. It starts at x 120 + 1.5
                                        // * imageWidth, 420 for width 200, and ends at x 60 -
                                        // imageWidth / 16, which is 48.
                                        ComicScenes.panelAPath = new int[4];
                                        ComicScenes.panelAPath[0] = ((240 >> 1) + ComicScenes.imageWidth + (ComicScenes.imageWidth >> 1)) << 8;
                                        ComicScenes.panelAPath[1] = 160 << 8;
                                        ComicScenes.panelAPath[2] = (60 - (ComicScenes.imageWidth >> 4)) << 8;
                                        ComicScenes.panelAPath[3] = ((160 - ComicScenes.imageHeight) >> 1) << 8;
                                        ComicScenes.handAPath = new int[4];
                                        // The hand starts half its own width further right than
                                        // panel A and moves left to x 72 at a fixed y of 134.
                                        // After panel A arrives, it continues from there to
                                        // handAEnd.
                                        ComicScenes.handAPath[0] = ((240 >> 1) + ComicScenes.imageWidth + (ComicScenes.imageWidth >> 1) + (ComicScenes.pageImages[ComicScenes.stageIndex + 1][1].getWidth() >> 1)) << 8;
                                        ComicScenes.handAPath[1] = 134 << 8;
                                        ComicScenes.handAPath[2] = 72 << 8;
                                        ComicScenes.handAPath[3] = 134 << 8;
                                        ComicScenes.handAPos = new int[2];
                                        ComicScenes.handAPos[0] = ComicScenes.handAPath[0];
                                        ComicScenes.handAPos[1] = ComicScenes.handAPath[1];
                                        // - binds before <<, so panel B's centre starts at
                                        // -(imageHeight / 2) - 1, just above the screen, and drops
                                        // to y 160 at x 120.
                                        ComicScenes.panelBPath = new int[4];
                                        ComicScenes.panelBPath[0] = 120 << 8;
                                        ComicScenes.panelBPath[1] = (0 - (ComicScenes.imageHeight >> 1)) - 1 << 8;
                                        ComicScenes.panelBPath[2] = 120 << 8;
                                        ComicScenes.panelBPath[3] = 160 << 8;
                                        // Panel C rises from below the screen, from y 320 +
                                        // imageHeight / 2 to 160, at x 180 + imageWidth / 16. That
                                        // x plus half of panelWidth is the right edge that
                                        // drawStage(6) clips panel C's hand to.
                                        ComicScenes.panelCPath = new int[4];
                                        ComicScenes.panelCPath[0] = 180 + (ComicScenes.imageWidth >> 4) << 8;
                                        ComicScenes.panelCPath[1] = (320 + (ComicScenes.imageHeight >> 1)) << 8;
                                        ComicScenes.panelCPath[2] = 180 + (ComicScenes.imageWidth >> 4) << 8;
                                        ComicScenes.panelCPath[3] = 160 << 8;
                                        ComicScenes.panelAPos = new int[2];
                                        ComicScenes.panelAPos[0] = ComicScenes.panelAPath[0];
                                        ComicScenes.panelAPos[1] = ComicScenes.panelAPath[1];
                                        ComicScenes.panelBPos = new int[2];
                                        ComicScenes.panelBPos[0] = ComicScenes.panelBPath[0];
                                        ComicScenes.panelBPos[1] = ComicScenes.panelBPath[1];
                                        ComicScenes.panelCPos = new int[2];
                                        ComicScenes.panelCPos[0] = ComicScenes.panelCPath[0];
                                        ComicScenes.panelCPos[1] = ComicScenes.panelCPath[1];
                                        ComicScenes.handCPath = new int[4];
                                        ComicScenes.handCPath[0] = 163 << 8;
                                        ComicScenes.handCPath[1] = (ComicScenes.sceneOrigin[1] - (ComicScenes.imageHeight >> 1)) << 8;
                                        ComicScenes.handCPath[2] = 41728 << 8;
                                        ComicScenes.handCPath[3] = 128 << 8;
                                        ComicScenes.handCPos = new int[2];
                                        ComicScenes.handCPos[0] = ComicScenes.handCPath[0];
                                        ComicScenes.handCPos[1] = ComicScenes.handCPath[1];
                                        break;
                                    case 7:
                                        // The backdrop slides right at the scene's top, from x 120
                                        // - imageWidth to 120 + imageWidth / 2. With width 200
                                        // that is -80 to 220.
                                        ComicScenes.backdropPath = new int[4];
                                        ComicScenes.backdropPath[0] = (240 >> 1) - ComicScenes.imageWidth << 8;
                                        ComicScenes.backdropPath[1] = (320 >> 1) - (ComicScenes.imageHeight >> 1) << 8;
                                        ComicScenes.backdropPath[2] = (240 >> 1) + (ComicScenes.imageWidth >> 1) << 8;
                                        ComicScenes.backdropPath[3] = (320 >> 1) - (ComicScenes.imageHeight >> 1) << 8;
                                        ComicScenes.backdropPos = new int[2];
                                        ComicScenes.backdropPos[0] = ComicScenes.backdropPath[0];
                                        ComicScenes.backdropPos[1] = ComicScenes.backdropPath[1];
                                        // The detail, its glow and its frame share one path, from
                                        // beyond the scene's right side to x 86 at y 147, so the
                                        // three move together.
                                        ComicScenes.detailPath = new int[4];
                                        ComicScenes.detailPath[0] = ((240 >> 1) + ComicScenes.imageWidth + (ComicScenes.pageImages[ComicScenes.stageIndex][2].getWidth() >> 1)) << 8;
                                        ComicScenes.detailPath[1] = 147 << 8;
                                        ComicScenes.detailPath[2] = 86 << 8;
                                        ComicScenes.detailPath[3] = 147 << 8;
                                        ComicScenes.detailPos = new int[2];
                                        ComicScenes.detailPos[0] = ComicScenes.detailPath[0];
                                        ComicScenes.detailPos[1] = ComicScenes.detailPath[1];
                                        ComicScenes.detailGlowPos = new int[2];
                                        ComicScenes.detailGlowPos[0] = ComicScenes.detailPath[0];
                                        ComicScenes.detailGlowPos[1] = ComicScenes.detailPath[1];
                                        ComicScenes.detailFramePos = new int[2];
                                        ComicScenes.detailFramePos[0] = ComicScenes.detailPath[0];
                                        ComicScenes.detailFramePos[1] = ComicScenes.detailPath[1];
                                        break;
                                }
                            }
                            // Page over. The clock restarts from the update that notices the end,
                            // not from the exact end time, and the wipe stops. After page 7 the
                            // closing animation takes over instead.
                            if (CircuitCanvas.totalPausedMs + ComicScenes.stageDurations[ComicScenes.stageIndex] < System.currentTimeMillis()) {
                                CircuitCanvas.totalPausedMs = System.currentTimeMillis();
                                ComicScenes.transitionActive = false;
                                if (ComicScenes.stageIndex < 7) {
                                    unloadPages();
                                    ++ComicScenes.stageIndex;
                                    // Entering page 4 calls vibrate(1000). Entering page 5 clears
                                    // particle group 0 left from page 3. Entering page 7 resets
                                    // barOffset, which page 0's reveal left at imageHeight or
                                    // more, so the closing bars start from 0.
                                    if (ComicScenes.stageIndex == 4) {
                                        CircuitCanvas.vibrate(1000);
                                    } else {
                                        if (ComicScenes.stageIndex == 5) {
                                            SpriteSheet.clearParticles(0);
                                        } else {
                                            if (ComicScenes.stageIndex == 7) {
                                                ComicScenes.barOffset = 0;
                                            }
                                        }
                                    }
                                } else {
                                    ComicScenes.sceneEnded = true;
                                }
                            }
                        }
                        if (!ComicScenes.sceneEnded) {
                            switch (ComicScenes.stageIndex) {
                                case 0:
                                    // Page 0: from 200 ms in, the lid and the five confetti pieces
                                    // move. The baby follows after 15% of the page, 15 * (8500 /
                                    // 100) = 1275 ms.
                                    if (CircuitCanvas.totalPausedMs + 200L < System.currentTimeMillis()) {
                                        ComicScenes.lidPos = Interpolator.approach(ComicScenes.lidPos[0], ComicScenes.lidPos[1], ComicScenes.lidPath[0], ComicScenes.lidPath[1], ComicScenes.lidPath[2], ComicScenes.lidPath[3], 16, false);
                                        ComicScenes.confettiAPos = Interpolator.approach(ComicScenes.confettiAPos[0], ComicScenes.confettiAPos[1], ComicScenes.confettiAPath[0], ComicScenes.confettiAPath[1], ComicScenes.confettiAPath[2], ComicScenes.confettiAPath[3], 38, false);
                                        ComicScenes.confettiBPos = Interpolator.approach(ComicScenes.confettiBPos[0], ComicScenes.confettiBPos[1], ComicScenes.confettiBPath[0], ComicScenes.confettiBPath[1], ComicScenes.confettiBPath[2], ComicScenes.confettiBPath[3], 38, false);
                                        ComicScenes.confettiCPos = Interpolator.approach(ComicScenes.confettiCPos[0], ComicScenes.confettiCPos[1], ComicScenes.confettiCPath[0], ComicScenes.confettiCPath[1], ComicScenes.confettiCPath[2], ComicScenes.confettiCPath[3], 38, false);
                                        ComicScenes.confettiDPos = Interpolator.approach(ComicScenes.confettiDPos[0], ComicScenes.confettiDPos[1], ComicScenes.confettiDPath[0], ComicScenes.confettiDPath[1], ComicScenes.confettiDPath[2], ComicScenes.confettiDPath[3], 38, false);
                                        ComicScenes.confettiEPos = Interpolator.approach(ComicScenes.confettiEPos[0], ComicScenes.confettiEPos[1], ComicScenes.confettiEPath[0], ComicScenes.confettiEPath[1], ComicScenes.confettiEPath[2], ComicScenes.confettiEPath[3], 38, false);
                                        if (CircuitCanvas.totalPausedMs + 15 * (ComicScenes.stageDurations[ComicScenes.stageIndex] / 100) < System.currentTimeMillis()) {
                                            ComicScenes.babyPos = Interpolator.approach(ComicScenes.babyPos[0], ComicScenes.babyPos[1], ComicScenes.babyPath[0], ComicScenes.babyPath[1], ComicScenes.babyPath[2], ComicScenes.babyPath[3], 24, false);
                                        }
                                    }
                                    // One ball timeline covers page 0's final 2000 ms plus all of
                                    // page 1, for a duration of 5500 + 2000 = 7500 ms.
                                    if (System.currentTimeMillis() - CircuitCanvas.totalPausedMs > ComicScenes.stageDurations[ComicScenes.stageIndex] - 2000) {
                                        // elapsed counts from 6500 ms into page 0, so it runs from
                                        // 0 to 2000 here, and page 1 carries on from 2000.
                                        int elapsed = (int) (System.currentTimeMillis() - CircuitCanvas.totalPausedMs) - (ComicScenes.stageDurations[ComicScenes.stageIndex] - 2000);
                                        int duration = ComicScenes.stageDurations[ComicScenes.stageIndex + 1] + 2000;
                                        ComicScenes.ballPos = ComicScenes.ballTween.positionAt(elapsed, duration, ComicScenes.imageWidth);
                                    }
                                    if (!ComicScenes.introDone) {
                                        ComicScenes.introDone = true;
                                        break;
                                    }
                                    break;
                                case 1:
                                    {
                                        // Adding 2000 continues the timeline page 0 started, so
                                        // the ball does not jump at the page change.
                                        int elapsed = (int) (System.currentTimeMillis() - CircuitCanvas.totalPausedMs + 2000L);
                                        int duration = ComicScenes.stageDurations[ComicScenes.stageIndex];
                                        ComicScenes.ballPos = ComicScenes.ballTween.positionAt(elapsed, duration + 2000 + 1, ComicScenes.imageWidth);
                                        if (System.currentTimeMillis() - CircuitCanvas.totalPausedMs > ComicScenes.stageDurations[ComicScenes.stageIndex] - 2000) {
                                            // The baby moves from x 160 to 80 over
                                            // stageDurations[2] + 2000 = 9000 ms, starting 2000 ms
                                            // before page 1 ends. Page 2 keeps the same clock
                                            // through its own +2000 offset. The y value bobs by a
                                            // bobTable entry that changes every third paint.
                                            ComicScenes.floatingBabyPos[0] = (int) Interpolator.lerp(160, 80, System.currentTimeMillis() - CircuitCanvas.totalPausedMs - (ComicScenes.stageDurations[ComicScenes.stageIndex] - 2000), ComicScenes.stageDurations[2] + 2000);
                                            ComicScenes.floatingBabyPos[1] = ComicScenes.floatingBabyBase[1] + 4 + ComicScenes.bobTable[(CircuitCanvas.paintCount / 3) % ComicScenes.bobTable.length];
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        // The two halves move linearly over the page's 7000 ms.
                                        // The baby carries on the timeline that page 1 started,
                                        // and at the end of page 2 it has used the full 9000 ms
                                        // and reached x 80.
                                        ComicScenes.leftPos[0] = (int) Interpolator.lerp(ComicScenes.leftPath[0], ComicScenes.leftPath[2], System.currentTimeMillis() - CircuitCanvas.totalPausedMs, ComicScenes.stageDurations[ComicScenes.stageIndex]);
                                        ComicScenes.rightPos[0] = (int) Interpolator.lerp(ComicScenes.rightPath[0], ComicScenes.rightPath[2], System.currentTimeMillis() - CircuitCanvas.totalPausedMs, ComicScenes.stageDurations[ComicScenes.stageIndex]);
                                        ComicScenes.floatingBabyPos[0] = (int) Interpolator.lerp(160, 80, System.currentTimeMillis() - CircuitCanvas.totalPausedMs + 2000L, ComicScenes.stageDurations[2] + 2000);
                                        ComicScenes.floatingBabyPos[1] = ComicScenes.floatingBabyBase[1] + 4 + ComicScenes.bobTable[(CircuitCanvas.paintCount / 3) % ComicScenes.bobTable.length];
                                        break;
                                    }
                                case 3:
                                    {
                                        // Effect 1 of ballTween drives the lightning overlay.
                                        // drawStage(3) asks isActive(1) itself, and
                                        // lightningVisible keeps a copy of the result.
                                        ComicScenes.ballTween.trigger(ComicScenes.flashCount, 1, 20, 500, true);
                                        ComicScenes.lightningVisible = ComicScenes.ballTween.isActive(1);
                                        int originY = ComicScenes.sceneOrigin[1];
                                        // particle density grows from 0 to 63 over the stage
                                        int density = (int) (63L * (System.currentTimeMillis() - CircuitCanvas.totalPausedMs)) / ComicScenes.stageDurations[ComicScenes.stageIndex];
                                        int densityHalf = density / 2;
                                        int densityThird = density / 3;
                                        // Three rain layers with 6, 4 and 2 tries per update. As
                                        // density climbs from 0 to 63, the bound given to
                                        // randomBelow falls from 65 to 2 for the first layer, from
                                        // 32 to 1 for the second and from 22 to 1 for the third.
                                        // Example: at 4500 ms density is 31 and the bounds are 34,
                                        // 17 and 12. Drops start at a random x up to 270 at the
                                        // scene's top.
                                        int count = 0;
                                        while (count < 6) {
                                            if (CircuitCanvas.randomBelow(64 - density + 1) == 0) {
                                                int r = CircuitCanvas.randomRange(0, 270);
                                                SpriteSheet.spawnParticle(r << 8, originY << 8, -ComicScenes.rainSpeed << 8, (ComicScenes.rainSpeed << 1) << 8, (byte) 0, -7502690);
                                            }
                                            ++count;
                                        }
                                        count = 0;
                                        while (count < 4) {
                                            if (CircuitCanvas.randomBelow(32 - densityHalf) == 0) {
                                                int r = CircuitCanvas.randomRange(0, 270);
                                                SpriteSheet.spawnParticle(r << 8, ComicScenes.sceneOrigin[1] << 8, -(ComicScenes.rainSpeed << 1) << 8, (ComicScenes.rainSpeed << 2) << 8, (byte) 0, -6054991);
                                            }
                                            ++count;
                                        }
                                        count = 0;
                                        while (count < 2) {
                                            if (CircuitCanvas.randomBelow(21 - densityThird + 1) == 0) {
                                                int r = CircuitCanvas.randomRange(0, 270);
                                                SpriteSheet.spawnParticle(r << 8, ComicScenes.sceneOrigin[1] << 8, -(ComicScenes.rainSpeed << 2) << 8, (ComicScenes.rainSpeed << 3) << 8, (byte) 0, -2566943);
                                            }
                                            ++count;
                                        }
                                        // After 10% of page 3, 900 ms, the dog eases from left of
                                        // the scene to its left edge in ease mode 3.
                                        if (CircuitCanvas.totalPausedMs + ComicScenes.stageDurations[ComicScenes.stageIndex] * 10 / 100 < System.currentTimeMillis()) {
                                            ComicScenes.dogkitSlidePos = Interpolator.approachEased(ComicScenes.dogkitSlidePos[0], ComicScenes.dogkitSlidePos[1], ComicScenes.dogkitSlidePath[0], ComicScenes.dogkitSlidePath[1], ComicScenes.dogkitSlidePath[2], ComicScenes.dogkitSlidePath[3], 36, (byte) 3, false);
                                            break;
                                        }
                                        break;
                                    }
                                case 4:
                                    // lightningStarted latches 20% into page 4, at 1200 ms, while
                                    // ballTween is updated on every step.
                                    if (!ComicScenes.lightningStarted && CircuitCanvas.totalPausedMs + 20 * (ComicScenes.stageDurations[ComicScenes.stageIndex] / 100) < System.currentTimeMillis()) {
                                        ComicScenes.lightningStarted = true;
                                    }
                                    ComicScenes.ballTween.update(ComicScenes.flashCount, 0);
                                    // After the first 1000 ms the white flash in drawStage(4)
                                    // stops and the baby starts moving.
                                    if (CircuitCanvas.totalPausedMs + 1000L < System.currentTimeMillis()) {
                                        ComicScenes.showPulse = false;
                                        ComicScenes.arrivingBabyPos = Interpolator.approach(ComicScenes.arrivingBabyPos[0], ComicScenes.arrivingBabyPos[1], ComicScenes.arrivingBabyPath[0], ComicScenes.arrivingBabyPath[1], ComicScenes.arrivingBabyPath[2], ComicScenes.arrivingBabyPath[3], 18, false);
                                        break;
                                    }
                                    break;
                                case 5:
                                    // From 40% of page 5, 2800 ms, effect 2 is triggered on every
                                    // update. While it is inactive, three group 1 particles spawn
                                    // per update. % keeps the sign of nextInt(), so the start x
                                    // spans -2879 to 2879 and the start y -1919 to 1919 before the
                                    // shift, and 3072 is 12 px in 24.8 fixed point.
                                    if (CircuitCanvas.totalPausedMs + 40 * (ComicScenes.stageDurations[ComicScenes.stageIndex] / 100) < System.currentTimeMillis()) {
                                        ComicScenes.ballTween.trigger(ComicScenes.flashCount, 2, 20, 25, true);
                                    }
                                    if (!ComicScenes.ballTween.isActive(2)) {
                                        int spawned = 0;
                                        while (spawned < 3) {
                                            SpriteSheet.spawnParticle(CircuitCanvas.random.nextInt() % 2880 << 8, CircuitCanvas.random.nextInt() % 1920 << 8, 3072, 3072, (byte) 1, -1);
                                            ++spawned;
                                        }
                                        break;
                                    }
                                    break;
                                case 6:
                                    // Panel A and its hand slide in together at animSpeed with
                                    // ease mode 2. Once panel A has arrived, the hand alone eases
                                    // on to handAEnd. Panel B starts at 30% of the page, 2250 ms,
                                    // and panel C at 60%, 4500 ms.
                                    if (!ComicScenes.panelAArrived) {
                                        ComicScenes.panelAPos = Interpolator.approachEased(ComicScenes.panelAPos[0], ComicScenes.panelAPos[1], ComicScenes.panelAPath[0], ComicScenes.panelAPath[1], ComicScenes.panelAPath[2], ComicScenes.panelAPath[3], ComicScenes.animSpeed, (byte) 2, false);
                                        ComicScenes.handAPos = Interpolator.approachEased(ComicScenes.handAPos[0], ComicScenes.handAPos[1], ComicScenes.handAPath[0], ComicScenes.handAPath[1], ComicScenes.handAPath[2], ComicScenes.handAPath[3], ComicScenes.animSpeed, (byte) 2, false);
                                    } else {
                                        ComicScenes.handAPos = Interpolator.approachEased(ComicScenes.handAPos[0], ComicScenes.handAPos[1], ComicScenes.handAPath[2], ComicScenes.handAPath[3], ComicScenes.handAEnd[0], ComicScenes.handAEnd[1], 72, (byte) 3, false);
                                    }
                                    // The arrival check compares whole pixels, so the fraction of
                                    // the fixed-point position does not matter. Once it is set,
                                    // the hand of panel A moves on from handAPath's end toward
                                    // handAEnd.
                                    if ((ComicScenes.panelAPos[0] >> 8) == (ComicScenes.panelAPath[2] >> 8) && !ComicScenes.panelAArrived) {
                                        ComicScenes.panelAArrived = true;
                                    }
                                    if (CircuitCanvas.totalPausedMs + ComicScenes.stageDurations[ComicScenes.stageIndex] * 30 / 100 < System.currentTimeMillis()) {
                                        ComicScenes.panelBPos = Interpolator.approachEased(ComicScenes.panelBPos[0], ComicScenes.panelBPos[1], ComicScenes.panelBPath[0], ComicScenes.panelBPath[1], ComicScenes.panelBPath[2], ComicScenes.panelBPath[3], ComicScenes.animSpeed, (byte) 1, false);
                                    }
                                    if (!ComicScenes.panelCArrived) {
                                        if (CircuitCanvas.totalPausedMs + ComicScenes.stageDurations[ComicScenes.stageIndex] * 60 / 100 < System.currentTimeMillis()) {
                                            ComicScenes.panelCPos = Interpolator.approachEased(ComicScenes.panelCPos[0], ComicScenes.panelCPos[1], ComicScenes.panelCPath[0], ComicScenes.panelCPath[1], ComicScenes.panelCPath[2], ComicScenes.panelCPath[3], ComicScenes.animSpeed, (byte) 0, false);
                                        }
                                    } else {
                                        // After panel C arrives its hand moves instead.
                                        ComicScenes.handCPos = Interpolator.approachEased(ComicScenes.handCPos[0], ComicScenes.handCPos[1], ComicScenes.handCPath[0], ComicScenes.handCPath[1], ComicScenes.handCPath[2], ComicScenes.handCPath[3], 24, (byte) 1, false);
                                    }
                                    if (ComicScenes.panelCPos[1] >> 8 == (ComicScenes.panelCPath[3] >> 8) && !ComicScenes.panelCArrived) {
                                        ComicScenes.panelCArrived = true;
                                        break;
                                    }
                                    break;
                                case 7:
                                    // The backdrop slides from the page's start. The detail, its
                                    // glow and its frame follow after 25%, 2125 ms, all easing
                                    // along detailPath at animSpeed.
                                    ComicScenes.backdropPos = Interpolator.approachEased(ComicScenes.backdropPos[0], ComicScenes.backdropPos[1], ComicScenes.backdropPath[0], ComicScenes.backdropPath[1], ComicScenes.backdropPath[2], ComicScenes.backdropPath[3], ComicScenes.animSpeed, (byte) 3, false);
                                    if (CircuitCanvas.totalPausedMs + ComicScenes.stageDurations[ComicScenes.stageIndex] * 25 / 100 < System.currentTimeMillis()) {
                                        ComicScenes.detailPos = Interpolator.approachEased(ComicScenes.detailPos[0], ComicScenes.detailPos[1], ComicScenes.detailPath[0], ComicScenes.detailPath[1], ComicScenes.detailPath[2], ComicScenes.detailPath[3], ComicScenes.animSpeed, (byte) 3, false);
                                        ComicScenes.detailGlowPos = Interpolator.approachEased(ComicScenes.detailGlowPos[0], ComicScenes.detailGlowPos[1], ComicScenes.detailPath[0], ComicScenes.detailPath[1], ComicScenes.detailPath[2], ComicScenes.detailPath[3], ComicScenes.animSpeed, (byte) 3, false);
                                        ComicScenes.detailFramePos = Interpolator.approachEased(ComicScenes.detailFramePos[0], ComicScenes.detailFramePos[1], ComicScenes.detailPath[0], ComicScenes.detailPath[1], ComicScenes.detailPath[2], ComicScenes.detailPath[3], ComicScenes.animSpeed, (byte) 3, false);
                                    }
                                    // After 4000 ms detailZooming is set once. drawStage(7) then
                                    // grows its scale on every paint.
                                    if (ComicScenes.detailZooming || CircuitCanvas.totalPausedMs + 4000L >= System.currentTimeMillis()) {
                                        break;
                                    }
                                    ComicScenes.detailZooming = true;
                                    break;
                            }
                        } else {
                            // Closing animation. The bars grow by barOffset. Past three quarters
                            // of imageHeight, bandStarted switches painting to a single band that
                            // shrinks by bandInset until it no longer exceeds titleBandHeight.
                            // bandShrunk then slides the band right by bandShift.
                            if (!ComicScenes.bandShrunk) {
                                ComicScenes.barOffset += 32 / ComicScenes.animSpeed;
                            } else {
                                ComicScenes.bandShift += 120 / ComicScenes.animSpeed;
                            }
                            // Example: imageHeight 200 needs barOffset > 150, reached after 31
                            // steps of 5 px.
                            if (ComicScenes.barOffset > ((ComicScenes.imageHeight >> 1) + (ComicScenes.imageHeight >> 2)) && !ComicScenes.bandShrunk) {
                                ComicScenes.bandStarted = true;
                            }
                            if (ComicScenes.bandStarted) {
                                // Shrinking stops once the band height, imageHeight +
                                // sceneOrigin[1] / 2 - 2 * bandInset, is no longer above
                                // titleBandHeight. Example: imageHeight 200, origin y 60 and title
                                // 120 give 230 - 2 * bandInset, which reaches 120 at bandInset 55
                                // after 11 steps of 5 px.
                                if (ComicScenes.imageHeight + (ComicScenes.sceneOrigin[1] >> 1) - (ComicScenes.bandInset << 1) > ComicScenes.titleBandHeight) {
                                    ComicScenes.bandInset += 32 / ComicScenes.animSpeed;
                                } else {
                                    ComicScenes.bandShrunk = true;
                                }
                            }
                            // At 20 px per update this takes 13 updates after bandShrunk.
                            if (ComicScenes.bandShift > 240) {
                                CircuitCanvas.requestState(5);
                            }
                        }
                    } catch (Exception ex2) {
                    }
                } else {
                    // Only the first skip resets barOffset, so a further tap during the close
                    // does not restart it. skipped stops page 0 from drawing its own bars.
                    if (!ComicScenes.sceneEnded) {
                        ComicScenes.barOffset = 0;
                    }
                    ComicScenes.sceneEnded = true;
                    ComicScenes.skipped = true;
                }
                break;
            case 5:
                // A confirm key, or 6000 ms without one, leads to state 6 after Storage.access on
                // CIRCUITPLY with 1.
                if (CircuitCanvas.takeKey((byte) 5, true) || CircuitCanvas.takeKey((byte) 4, true) || CircuitCanvas.takeKey((byte) 15, true) || CircuitCanvas.consumeButton(0)) {
                    Storage.access("CIRCUITPLY", 1);
                    CircuitCanvas.requestState(6);
                } else {
                    if (System.currentTimeMillis() - ComicScenes.endStartTime > 6000L) {
                        Storage.access("CIRCUITPLY", 1);
                        CircuitCanvas.requestState(6);
                    }
                    // The strips advance 3 px per update and are wrapped by sprite 29's width, so
                    // the tile offsets paintScreen draws with stay within one tile.
                    if (ComicScenes.scrolling) {
                        ComicScenes.scrollX += 3;
                        if (ComicScenes.scrollX > SpriteSheet.sprites[29].getWidth()) {
                            ComicScenes.scrollX -= SpriteSheet.sprites[29].getWidth();
                        }
                    }
                    CircuitGame.spawnFlyers();
                    if (CircuitGame.introPhase == 2) {
                        ComicScenes.scrolling = true;
                    }
                }
                break;
        }
    }

    /**
     * Draws a page. It is called for the current and the next page during the wipe, under the
     * caller's clip. An exception, such as a missing image or a released position array, ends the
     * draw silently.
     */
    private static void drawStage(WrappedGraphics cg, int page) {
        try {
            int x = 0;
            int y = 0;
            switch (page) {
                case 0:
                    // Page 0 fills the frame area, draws the glow behind it, then draws the frame
                    // image clipped to the scene's columns.
                    cg.setColor(-5326);
                    cg.fillRect(ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], ComicScenes.pageImages[page][9].getWidth(), ComicScenes.pageImages[page][9].getHeight());
                    x = ComicScenes.sceneOrigin[0];
                    int width = ComicScenes.pageImages[page][9].getWidth();
                    int top = ComicScenes.sceneOrigin[1];
                    int height = ComicScenes.pageImages[page][9].getHeight();
                    SpriteSheet.drawGlow(cg, -891639, 90, top + (height >> 1), 16, x, top, width, height);
                    cg.saveClip();
                    cg.clipRect(x, 0, width, top + height);
                    cg.clipRect(x, 0, 240, 320);
                    cg.drawImage(ComicScenes.pageImages[page][9], x, top, 0);
                    cg.restoreClip();
                    // The glow image and the dog stay fixed, while the lid and the confetti take
                    // their 24.8 positions.
                    cg.drawImage(ComicScenes.pageImages[page][0], ComicScenes.glowPos[0], ComicScenes.glowPos[1], 3);
                    cg.drawImage(ComicScenes.pageImages[page][1], ComicScenes.dogkitPos[0], ComicScenes.dogkitPos[1], 3);
                    cg.drawImage(ComicScenes.pageImages[page][2], x + ComicScenes.lidPos[0] >> 8, ComicScenes.lidPos[1] >> 8, 3);
                    cg.drawImage(ComicScenes.pageImages[page][3], x + ComicScenes.confettiAPos[0] >> 8, ComicScenes.confettiAPos[1] >> 8, 0);
                    cg.drawImage(ComicScenes.pageImages[page][4], x + ComicScenes.confettiBPos[0] >> 8, ComicScenes.confettiBPos[1] >> 8, 0);
                    cg.drawImage(ComicScenes.pageImages[page][5], x + ComicScenes.confettiCPos[0] >> 8, ComicScenes.confettiCPos[1] >> 8, 0);
                    cg.drawImage(ComicScenes.pageImages[page][6], x + ComicScenes.confettiDPos[0] >> 8, ComicScenes.confettiDPos[1] >> 8, 0);
                    cg.drawImage(ComicScenes.pageImages[page][7], x + ComicScenes.confettiEPos[0] >> 8, ComicScenes.confettiEPos[1] >> 8, 0);
                    cg.restoreClip();
                    cg.clipRect(x, top, ComicScenes.imageWidth, ComicScenes.imageHeight);
                    cg.drawImage(ComicScenes.pageImages[page][8], x + ComicScenes.babyPos[0] >> 8, ComicScenes.babyPos[1] >> 8, 0);
                    cg.restoreClip();
                    if (!ComicScenes.skipped) {
                        cg.setRGB(0, 0, 0);
                        // Black bars above and below page 0 part as barOffset grows by 3 px per
                        // paint, up to imageHeight. This reveals the page.
                        cg.fillRect(0, ComicScenes.sceneOrigin[1] - (ComicScenes.sceneOrigin[1] >> 2), 240, (ComicScenes.imageHeight >> 1) + (ComicScenes.sceneOrigin[1] >> 1) - ComicScenes.barOffset);
                        cg.fillRect(0, ComicScenes.sceneOrigin[1] + (ComicScenes.imageHeight >> 1) - (ComicScenes.sceneOrigin[1] >> 2) + ComicScenes.barOffset, 240, (ComicScenes.imageHeight >> 1) + (ComicScenes.sceneOrigin[1] >> 1) - ComicScenes.barOffset);
                    }
                    if (ComicScenes.barOffset < ComicScenes.imageHeight) {
                        ComicScenes.barOffset += 19 / ComicScenes.animSpeed;
                        return;
                    }
                    return;
                case 1:
                    cg.drawImage(ComicScenes.pageImages[page][0], ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], 0);
                    // The ball is drawn at the tween's scale. The scale is reset to 256
                    // afterwards so later draws are unscaled.
                    cg.setScale(ComicScenes.ballTween.scale, ComicScenes.ballTween.scale);
                    cg.drawImage(ComicScenes.pageImages[page][1], ComicScenes.ballPos[0], ComicScenes.ballPos[1], 3);
                    cg.setScale(256, 256);
                    return;
                case 2:
                    cg.drawImage(ComicScenes.pageImages[page][0], ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], 0);
                    // The halves and the baby are clipped to the scene, and the frame image in
                    // page 2's last slot is drawn over them.
                    cg.saveClip();
                    cg.clipRect(ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], ComicScenes.imageWidth, ComicScenes.imageHeight);
                    cg.drawImage(ComicScenes.pageImages[page][1], ComicScenes.leftPos[0] >> 8, ComicScenes.leftPos[1] >> 8, 24);
                    cg.drawImage(ComicScenes.pageImages[page][2], ComicScenes.rightPos[0] >> 8, ComicScenes.rightPos[1] >> 8, 20);
                    cg.drawImage(ComicScenes.pageImages[page][3], ComicScenes.floatingBabyPos[0], ComicScenes.floatingBabyPos[1], 3);
                    cg.clipRect(ComicScenes.sceneOrigin[0], 0, 240, 320);
                    cg.drawImage(ComicScenes.pageImages[page][4], ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], 0);
                    cg.restoreClip();
                    return;
                case 3:
                    cg.drawImage(ComicScenes.pageImages[page][0], ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], 0);
                    // The overlay image shows only while effect 1 of ballTween is active.
                    if (ComicScenes.ballTween.isActive(1)) {
                        cg.drawImage(ComicScenes.pageImages[page][1], ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], 0);
                    }
                    cg.saveClip();
                    cg.clipRect(ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], ComicScenes.imageWidth, ComicScenes.imageHeight);
                    // The dog and the group 0 rain are clipped to the scene, so drops that spawn
                    // up to x 270 show only inside it.
                    cg.drawImage(ComicScenes.pageImages[page][2], ComicScenes.dogkitSlidePos[0] >> 8, ComicScenes.dogkitSlidePos[1] >> 8, 20);
                    SpriteSheet.drawParticles(cg, 0, true);
                    cg.restoreClip();
                    return;
                case 4:
                    cg.drawImage(ComicScenes.pageImages[page][0], ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], 0);
                    cg.saveClip();
                    // The arriving baby is clipped to the left of the background's right edge, so
                    // it stays hidden until it passes that edge.
                    cg.clipRect(0, 0, ComicScenes.sceneOrigin[0] + ComicScenes.pageImages[page][0].getWidth(), 320);
                    cg.drawImage(ComicScenes.pageImages[page][1], ComicScenes.sceneOrigin[0] + ComicScenes.arrivingBabyPos[0] >> 8, ComicScenes.arrivingBabyPos[1] >> 8, 0);
                    cg.restoreClip();
                    // alternate the two frames every quarter second
                    int frame = CircuitCanvas.lastFrameTime % 500L < 250L ? 2 : 3;
                    // Jitter: random % 3 gives -2 to 2 px in x, and (random % 320) >> 6 gives -5
                    // to 4 px in y, because the shift rounds negative values down.
                    cg.drawImage(ComicScenes.pageImages[page][frame], ComicScenes.shakingDogkitPos[0] + (CircuitCanvas.random.nextInt() % 3), ComicScenes.shakingDogkitPos[1] + (CircuitCanvas.random.nextInt() % 320 >> 6), 3);
                    // While showPulse is set, a translucent fill covers the scene on even paints,
                    // so the scene flashes.
                    if (ComicScenes.showPulse && CircuitCanvas.paintCount % 2 == 0) {
                        cg.setColor(-1996488705);
                        cg.fillRect(ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], ComicScenes.imageWidth, ComicScenes.imageHeight);
                        cg.setColor(-1);
                        return;
                    }
                    return;
                case 5:
                    // Until effect 2 starts, the image zooms back from scale 406 toward 256 around
                    // the screen centre, and the group 1 particles are drawn. While effect 2 is
                    // active, a translucent fill covers the scene instead.
                    cg.saveClip();
                    cg.clipRect(ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], ComicScenes.imageWidth, ComicScenes.imageHeight);
                    if (!ComicScenes.ballTween.isActive(2)) {
                        cg.setScale(256 + (ComicScenes.zoomAmount >> 8), 256 + (ComicScenes.zoomAmount >> 8));
                        cg.drawImage(ComicScenes.pageImages[page][0], 120, 160, 3);
                        cg.setScale(256, 256);
                        // Example: 38400 falls to 36864, then 35390. Integer division stops the
                        // decay once zoomAmount is below 25, where >> 8 already gives 0.
                        ComicScenes.zoomAmount -= ComicScenes.zoomAmount / 25;
                        cg.restoreClip();
                        cg.clipRect(ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], ComicScenes.imageWidth, ComicScenes.imageHeight);
                        SpriteSheet.drawParticles(cg, 1, true);
                    }
                    if (ComicScenes.ballTween.isActive(2)) {
                        cg.setColor(-1996488705);
                        cg.fillRect(ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], ComicScenes.imageWidth, ComicScenes.imageHeight);
                        cg.setColor(-1);
                    }
                    cg.restoreClip();
                    return;
                case 6:
                    cg.saveClip();
                    cg.drawImage(ComicScenes.pageImages[page][0], ComicScenes.panelAPos[0] >> 8, ComicScenes.panelAPos[1] >> 8, 3);
                    // Panel A's hand is clipped to panel A's columns, starting at its centre less
                    // half of panelWidth and spanning its image's width.
                    cg.clipRect((ComicScenes.panelAPos[0] >> 8) - (ComicScenes.panelWidth >> 1), 0, ComicScenes.pageImages[page][0].getWidth(), 320);
                    cg.drawImage(ComicScenes.pageImages[page][1], ComicScenes.handAPos[0] >> 8, ComicScenes.handAPos[1] >> 8, 3);
                    cg.restoreClip();
                    cg.drawImage(ComicScenes.pageImages[page][2], ComicScenes.panelBPos[0] >> 8, ComicScenes.panelBPos[1] >> 8, 3);
                    cg.drawImage(ComicScenes.pageImages[page][3], ComicScenes.panelCPos[0] >> 8, ComicScenes.panelCPos[1] >> 8, 3);
                    cg.restoreClip();
                    // Panel C's hand is clipped from the scene's top down and from the left up to
                    // panel C's right edge, its centre plus half of panelWidth.
                    cg.clipRect(0, ComicScenes.sceneOrigin[1], 180 + (ComicScenes.imageWidth >> 4) + (ComicScenes.panelWidth >> 1), 320);
                    cg.drawImage(ComicScenes.pageImages[page][4], ComicScenes.handCPos[0] >> 8, ComicScenes.handCPos[1] >> 8, 0);
                    cg.restoreClip();
                    return;
                case 7:
                    // Page 7 draws the backdrop, then a filled rectangle and a glow behind the
                    // detail, then the glow image centred on the detail frame.
                    cg.drawImage(ComicScenes.pageImages[page][0], ComicScenes.backdropPos[0] >> 8, ComicScenes.backdropPos[1] >> 8, 24);
                    cg.setColor(-5326);
                    cg.fillRect(ComicScenes.detailPos[0] >> 8, ComicScenes.sceneOrigin[0] + ComicScenes.detailPos[1] >> 8, ComicScenes.pageImages[page][3].getWidth(), ComicScenes.pageImages[page][3].getHeight());
                    x = ComicScenes.detailPos[0] >> 8;
                    y = ComicScenes.detailPos[1] >> 8;
                    width = ComicScenes.pageImages[page][3].getWidth();
                    height = ComicScenes.pageImages[page][3].getHeight();
                    SpriteSheet.drawGlow(cg, -891639, x + (width >> 1), y + (height >> 1), 4, ComicScenes.sceneOrigin[0] + ComicScenes.detailPos[0] >> 8, ComicScenes.detailPos[1] >> 8, width, height);
                    cg.drawImage(ComicScenes.pageImages[page][1], (ComicScenes.detailGlowPos[0] >> 8) + (ComicScenes.pageImages[page][3].getWidth() >> 1), (ComicScenes.detailGlowPos[1] >> 8) + (ComicScenes.pageImages[page][3].getHeight() >> 1), 3);
                    if (ComicScenes.detailZooming) {
                        // Starting from unit scale 256, the image grows slightly on every paint
                        // inside detailFramePos's clip.
                        cg.setScale(ComicScenes.detailScale, ComicScenes.detailScale);
                        ++ComicScenes.detailScale;
                    }
                    // The detail image is clipped to the frame's rectangle at detailFramePos, so
                    // zooming grows it only inside the frame. Scale is reset before the frame
                    // itself is drawn.
                    cg.setClip(ComicScenes.detailFramePos[0] >> 8, ComicScenes.detailFramePos[1] >> 8, ComicScenes.pageImages[page][3].getWidth(), ComicScenes.pageImages[page][3].getHeight());
                    cg.drawImage(ComicScenes.pageImages[page][2], (ComicScenes.detailPos[0] >> 8) + (ComicScenes.pageImages[page][2].getWidth() >> 1), (ComicScenes.detailPos[1] >> 8) + (ComicScenes.pageImages[page][3].getHeight() - (ComicScenes.pageImages[page][2].getHeight() >> 1)), 3);
                    cg.setScale(256, 256);
                    cg.drawImage(ComicScenes.pageImages[page][3], ComicScenes.detailFramePos[0] >> 8, ComicScenes.detailFramePos[1] >> 8, 0);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the current state, and states 2 to 5 finish with CircuitCanvas.drawTransition. In
     * state 4 any exception while drawing the comic is swallowed, and the clip is reset to the
     * full screen before the transition is drawn.
     */
    static void paintScreen(WrappedGraphics cg) {
        switch (CircuitCanvas.state) {
            case 1:
                // The splash draws nothing until its sprite exists.
                if (SpriteSheet.sprites[0] == null) {
                    break;
                }
                cg.setColor(16777215);
                cg.setClip(0, 0, 240, 320);
                cg.fillRect(0, 0, 240, 320);
                cg.drawRegion(SpriteSheet.sprites[0], 0, 0, SpriteSheet.sprites[0].getWidth(), SpriteSheet.sprites[0].getHeight(), 0, 240 >> 1, 320 >> 1, 3);
                break;
            case 2:
                cg.setClip(0, 0, 240, 320);
                CircuitScreen.paintBackground(cg);
                CircuitCanvas.drawTransition(cg, 0, -1);
                SpriteSheet.paint(cg, true);
                CircuitBoard.render(cg, true);
                break;
            case 3:
                CircuitScreen.paintBackground(cg);
                SpriteSheet.paint(cg, true);
                CircuitBoard.render(cg, true);
                CircuitCanvas.drawTransition(cg, 0, -1);
                break;
            case 4:
                try {
                    CircuitScreen.paintBackground(cg);
                    // Black backing over the same rectangle the closing bars cover. It is dropped
                    // once the closing band takes over.
                    if (!ComicScenes.bandStarted) {
                        cg.setColor(-16777216);
                        cg.fillRect(0, ComicScenes.sceneOrigin[1] - (ComicScenes.sceneOrigin[1] >> 2), 240, ComicScenes.imageHeight + (ComicScenes.sceneOrigin[1] >> 1));
                    }
                    if (ComicScenes.transitionActive) {
                        // wipe from the current page to the next one in four vertical strips
                        int t = (int) (System.currentTimeMillis() - (CircuitCanvas.totalPausedMs + (ComicScenes.stageDurations[ComicScenes.stageIndex] - 2000)));
                        for (int i = 0; i < 4; i++) {
                            // The screen is split into four 61 px strips (244 px, covering 240).
                            // Each strip starts 250 ms after the last, and revealed = 2 * (61 *
                            // (t - 250i) / 2000) reaches the full 61 px about 1017 ms after its
                            // start. Example: strip 0 at t = 500 shows 2 * 15 = 30 px of the next
                            // page. Strip 3 finishes near 1770 ms, inside the 2000 ms window.
                            int revealed = Math.max(0, 61 * (t - (i * (500 >> 1))) / 2000) << 1;
                            // Each strip is painted in two clipped parts: the revealed left part
                            // shows the next page, and the rest shows the current one.
                            if (revealed > 0 && !ComicScenes.bandStarted) {
                                cg.setClip(i * 61, 0, revealed, 320);
                                drawStage(cg, ComicScenes.stageIndex + 1);
                            }
                            if (revealed < 61 && !ComicScenes.bandStarted) {
                                cg.setClip((i * 61) + revealed, 0, 61 - revealed, 320);
                                drawStage(cg, ComicScenes.stageIndex);
                            }
                        }
                        cg.setClip(0, 0, 240, 320);
                    } else if (!ComicScenes.bandStarted) {
                        drawStage(cg, ComicScenes.stageIndex);
                    }
                    // Closing: two bars grow inward by barOffset. Once bandStarted is set, a
                    // single band shrinks vertically by bandInset and slides right by
                    // bandShift.
                    if (ComicScenes.sceneEnded) {
                        cg.setClip(0, 0, 240, 320);
                        cg.setRGB(0, 0, 0);
                        if (!ComicScenes.bandStarted) {
                            cg.fillRect(0, ComicScenes.sceneOrigin[1] - (ComicScenes.sceneOrigin[1] >> 2), 240, ComicScenes.barOffset);
                            cg.fillRect(0, ComicScenes.sceneOrigin[1] + (ComicScenes.sceneOrigin[1] >> 2) + ComicScenes.imageHeight - ComicScenes.barOffset, 240, ComicScenes.barOffset);
                        } else {
                            cg.fillRect(ComicScenes.bandShift, ComicScenes.sceneOrigin[1] - (ComicScenes.sceneOrigin[1] >> 2) + ComicScenes.bandInset, 240, ComicScenes.imageHeight + (ComicScenes.sceneOrigin[1] >> 1) - (ComicScenes.bandInset << 1));
                        }
                    }
                } catch (Exception ex2) {
                }

                cg.setClip(0, 0, 240, 320);
                CircuitCanvas.drawTransition(cg, 0, -1);
                break;
            case 5:
                cg.setClip(0, 0, 240, 320);
                CircuitScreen.paintBackground(cg);
                if (ComicScenes.scrolling) {
                    // Tiles start one tile left of the screen so that the gap opened by scrollX is
                    // covered. The top strip moves right, and the bottom strip, sprite 30 placed
                    // with the same step, moves left.
                    int scrollStep = SpriteSheet.sprites[29].getWidth();
                    for (int i = -scrollStep; i < 240; i += scrollStep) {
                        cg.drawImage(SpriteSheet.sprites[29], i + ComicScenes.scrollX, ComicScenes.scrollY1, 2);
                    }
                    for (int i = 0; i < scrollStep + 240; i += scrollStep) {
                        cg.drawImage(SpriteSheet.sprites[30], i - ComicScenes.scrollX, ComicScenes.scrollY2, 2);
                    }
                }
                CircuitGame.paintIntro(cg);
                CircuitCanvas.drawTransition(cg, 0, -1);
                break;
            default:
                break;
        }
    }
}
