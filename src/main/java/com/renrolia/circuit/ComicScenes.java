package com.renrolia.circuit;

import unnamed.BitmapImage;
import unnamed.WrappedGraphics;

/**
 * Drives the intro flow through CircuitCanvas.state: 1 splash, 2 language choice, 3 sound choice,
 * 4 the eight-page comic, 5 the end screen. The screen size is fixed at 240x320 throughout. Most
 * positions are 24.8 fixed point (value << 8), so >> 8 gives whole pixels.
 */
public final class ComicScenes {
    private static final int[] cornerPos;
    private static final int[] wallPos;
    private static final int[] lightningPath;
    private static final int[] cloudAPath;
    private static final int[] cloudBPath;
    private static final int[] cloudCPath;
    private static final int[] cloudDPath;
    private static final int[] cloudEPath;
    private static final int[] cloudFPath;
    private static final int[] dogkitBasePos;
    private static final int[] fadeRange;
    private static int loadedIndex;
    private static int stageIndex;
    private static BitmapImage[][] pageImages;
    private static final String[][] pageImagePaths;
    private static int scrollX;
    private static int scrollY1;
    private static int scrollY2;
    private static boolean scrolling;
    private static int panelSlideY;
    private static byte[] flickerTable;
    private static long endStartTime;
    private static int[] sceneOrigin;
    private static int[] cloudPath;
    private static int[] rainPath;
    private static int[] nebulaPos;
    private static int[] dogkitPos;
    private static byte[][] branchPaths;
    private static int[] dogPath;
    private static Interpolator sparkTween;
    private static int imageWidth;
    private static int nextImageWidth;
    private static int imageHeight;
    private static int effectLevel;
    private static boolean firstLinkDone;
    private static boolean secondLinkDone;
    private static boolean panelDone;
    private static boolean panelStarted;
    private static boolean sparkVisible;
    private static boolean introDone;
    private static boolean cloudsReleased;
    private static boolean lightningStarted;
    private static int panelOffset;
    private static int panelShift;
    private static int animSpeed;
    private static int sceneHeight;
    private static int particleRadius;
    private static int[] babyPos;
    private static int[] dogPos;
    private static int[] sparkPath;
    private static int[] sparkPathB;
    private static int[] bagPath;
    private static int[] bagPos;
    private static int[] bagPosB;
    private static int[] bubblePos;
    private static int[] ballRoofPos;
    private static int[] bubblePosB;
    private static int[] hookPath;
    private static int[] hookPos;
    private static int[] fiberPath;
    private static int[] fiberPos;
    private static int[] leftPath;
    private static int[] rightPath;
    private static int[] leftPos;
    private static int[] rightPos;
    private static int[] captionPos;
    private static int[] ringPath;
    private static int[] ringPosA;
    private static int[] ringPosB;
    private static int[] ringPosC;
    private static int[] confettiAPos;
    private static int[] confettiBPos;
    private static int[] confettiCPos;
    private static int[] confettiDPos;
    private static int[] confettiEPos;
    private static final int[] stageDurations;
    private static long stageStartTime;
    private static int[] sparkPos;
    private static int frameCounter;
    private static boolean transitionActive;
    private static int fadeAmount;
    private static boolean baseImage = false;
    private static boolean sceneEnded;
    private static boolean finalized;
    private static boolean showPulse = true;

    static {
        cornerPos = new int[]{90, 153};
        wallPos = new int[]{90, 153};
        // Each *Path array holds {startX, startY, endX, endY} in 24.8 fixed point. The matching
        // position pair below (babyPos, dogPos, confetti*Pos) starts at that path's start point.
        lightningPath = new int[]{199 << 8, 188 << 8, 115 << 8, 96 << 8};
        cloudAPath = new int[]{62 << 8, 140 << 8, 28 << 8, 166 << 8};
        cloudBPath = new int[]{24 << 8, 10880 << 8, -960 << 8, 51 << 8};
        cloudCPath = new int[]{36 << 8, 99 << 8, 48 << 8, 57 << 8};
        cloudDPath = new int[]{93 << 8, 105 << 8, 141 << 8, 64 << 8};
        cloudEPath = new int[]{81 << 8, 121 << 8, 139 << 8, 166 << 8};
        cloudFPath = new int[]{55 << 8, 131 << 8, 31 << 8, 172 << 8};
        // Stays {-1, -1} until the spark tween first produces a position near the end of page 0.
        sparkPos = new int[]{-1, -1};
        dogkitBasePos = new int[]{139, 166};
        flickerTable = new byte[64];
        sceneOrigin = null;
        cloudPath = null;
        rainPath = null;
        nebulaPos = null;
        dogkitPos = null;
        branchPaths = new byte[][]{{8, 9, 10}, {7}};
        dogPath = null;
        sparkTween = null;
        firstLinkDone = false;
        secondLinkDone = false;
        panelDone = false;
        panelStarted = false;
        introDone = false;
        babyPos = new int[]{lightningPath[0], lightningPath[1]};
        dogPos = new int[]{cloudAPath[0], cloudAPath[1]};
        confettiAPos = new int[]{cloudBPath[0], cloudBPath[1]};
        confettiBPos = new int[]{cloudCPath[0], cloudCPath[1]};
        confettiCPos = new int[]{cloudDPath[0], cloudDPath[1]};
        confettiDPos = new int[]{cloudEPath[0], cloudEPath[1]};
        confettiEPos = new int[]{cloudFPath[0], cloudFPath[1]};
        // In 24.8 fixed point, 98304 >> 2 is 24576, i.e. 96 px, and 131072 >> 2 is 32768, i.e. 128
        // px. The first value also serves as leftPath[2] on page 2.
        fadeRange = new int[]{98304 >> 2, 131072 >> 2};
        // Milliseconds per comic page, one entry per pageImagePaths row, 59000 ms in all. The last
        // 2000 ms of each page overlap the loading of the next page and its wipe.
        stageDurations = new int[]{8500, 5500, 7000, 9000, 6000, 7000, 7500, 8500};
        // Stays -1 until loadInitialPages sets it to 0.
        stageIndex = -1;
        // One row of resource paths per comic page. The row index is the stage index passed to
        // drawStage, and the order within a row matches the pageImages[i][k] indices drawn there.
        pageImagePaths = new String[][]{{"/resplandor_big.png", "/page_1/v1_dogkit.png", "/page_1/v1_tapa.png", "/page_1/v1_confetiA.png", "/page_1/v1_confetiB.png", "/page_1/v1_confetiC.png", "/page_1/v1_confetiD.png", "/page_1/v1_confetiE.png", "/page_1/v1_nene.png", "/marco.png"}, {"/page_2/v2_fondo.png", "/page_2/v2_ball.png"}, {"/page_3/v3_fondo.png", "/page_3/v3_nube1.png", "/page_3/v3_nube2.png", "/page_3/v3_nene.png", "/marco.png"}, {"/page_4/v4_fondo.png", "/page_4/v4_relampago.png", "/page_4/v4_dogkit.png"}, {"/page_5/v5_fondo.png", "/page_5/v5_nene.png", "/page_5/v5_dogkit1.png", "/page_5/v5_dogkit2.png"}, {"/page_6/v6_fondo.png"}, {"/page_7/v7_a.png", "/page_7/v7_a_hand.png", "/page_7/v7_b.png", "/page_7/v7_c.png", "/page_7/v7_c_hand.png"}, {"/page_8/v8_fondo.png", "/resplandor.png", "/page_8/v8_detalle.png", "/page_8/v8_marco.png"}};
        pageImages = null;
        leftPath = null;
        rightPath = null;
        leftPos = null;
        rightPos = null;
        captionPos = null;
        ringPath = null;
        ringPosA = null;
        ringPosB = null;
        ringPosC = null;
        transitionActive = false;
        cloudsReleased = false;
        lightningStarted = false;
        sceneEnded = false;
        // bobbing offsets sampled from the sine table, repeated twice
        for (int i = 0; i < 32; ++i) {
            // i << 5 & 511 steps through the 512-entry table 32 entries at a time, so the 32
            // samples make two full passes. The second half repeats the first, giving 64 entries
            // that are read modulo their length.
            ComicScenes.flickerTable[i] = (byte) ((4 * SpriteSheet.sineTable[i << 5 & 512 - 1]) >> 16);
            ComicScenes.flickerTable[i + 32] = (byte) ((4 * SpriteSheet.sineTable[i << 5 & 512 - 1]) >> 16);
        }
        ComicScenes.finalized = false;
    }

    /**
     * Loads page n at most once. A row whose slot 0 is still null is resized to its path count and
     * filled. A failing image is printed and left null, and drawStage's catch absorbs the
     * exception this later causes.
     */
    private static void loadPage(int n) {
        loadedIndex = n;
        // Rows start with nine empty slots from loadInitialPages, so a null slot 0 marks a page
        // not yet loaded. The row is resized because pages hold between 1 and 10 images.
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
     * Drops the image references in the row at stageIndex, and does nothing while stageIndex is 0.
     * Then asks for a collection. It is called just before stageIndex advances.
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
     * Runs the set-up for state i, then records the old state in previousState and switches to i.
     * States without a case still switch.
     */
    static void enterState(int i) {
        switch (i) {
            case 1:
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
                ComicScenes.stageStartTime = System.currentTimeMillis();
                CircuitCanvas.frameCount = 0;
                break;
            case 2:
                // Half the length of langNames. It is used below to test whether that many frames
                // of image 13 fit in 280 px.
                int m = CircuitCanvas.langNames.length >> 1;
                CircuitScreen.loadStageGroups(CircuitScreen.languageGroups, null);
                // Moves the selection one cell forward with wrap-around. Adding cellCount first
                // keeps the sum non-negative. Example: cellCount 4, selected 3 gives (4 + 3 + 1) %
                // 4 = 0.
                CircuitBoard.selectedCell = (byte) ((CircuitBoard.cellCount + CircuitBoard.selectedCell + 1) % CircuitBoard.cellCount);
                // The list scrolls only when it does not fit. Wrapping to cell 0 resets the
                // scroll. Otherwise the window moves one step once the selection reaches its last
                // visible row, capped at cellCount - visibleCount.
                if (CircuitBoard.visibleCount < CircuitBoard.cellCount) {
                    if (CircuitBoard.selectedCell == 0) {
                        CircuitBoard.scrollOffset = 0;
                    } else {
                        if ((CircuitBoard.selectedCell - (int) CircuitBoard.scrollOffset) >= (CircuitBoard.visibleCount - 1)) {
                            if (CircuitBoard.scrollOffset < (CircuitBoard.cellCount - CircuitBoard.visibleCount)) {
                                ++CircuitBoard.scrollOffset;
                            }
                        }
                    }
                }
                // When m frames of image 13 would be wider than 280 px, the hint jumps to the
                // middle of langNames and the first choice resets to 0.
                if (m * SpriteSheet.sprites[13].getWidth() > 280) {
                    CircuitBoard.hintIndex = (byte) (CircuitCanvas.langNames.length / 2);
                    CircuitBoard.choiceIndices[0] = 0;
                }
                break;
            case 3:
                // The board is centred at (120, 160) on the 240x320 screen.
                CircuitBoard.setUp(CircuitCanvas.langStrings, branchPaths, null, (byte) 2, (short) (240 >> 1), (short) (320 >> 1), 0, branchPaths.length, 3, 0, CircuitCanvas.lightFont, CircuitBoard.noKey);
                break;
            case 4:
                ComicScenes.panelOffset = 0;
                ComicScenes.panelShift = 0;
                // Centres the page frame on screen. Example: imageWidth 200 gives x = 120 - 100 =
                // 20. imageWidth and imageHeight come from loadInitialPages, so that must run
                // before this state.
                ComicScenes.sceneOrigin = new int[2];
                ComicScenes.sceneOrigin[0] = (240 >> 1) - (ComicScenes.imageWidth >> 1);
                ComicScenes.sceneOrigin[1] = (320 >> 1) - (ComicScenes.imageHeight >> 1);
                // From here on totalPausedMs holds the start time of the current page, and every
                // page timer measures against it.
                CircuitCanvas.totalPausedMs = System.currentTimeMillis();
                ComicScenes.sparkTween = new Interpolator(10, 960, 2000, ComicScenes.sceneOrigin[1] - 25, ComicScenes.imageHeight + 50);
                // sceneHeight is read again in state 5 to place the scrolling strips.
                ComicScenes.sceneHeight = SpriteSheet.frameSizes[SpriteSheet.panelIds[0]][4];
                ComicScenes.panelSlideY = 0;
                // 256 is unit scale, the value setScale is reset to after each scaled draw.
                // frameCounter grows by one per paint once cloudsReleased is set on the last page.
                ComicScenes.frameCounter = 256;
                // Page 5 draws its image at scale 256 + (fadeAmount >> 8), so it starts at 406 and
                // eases back toward unit scale.
                ComicScenes.fadeAmount = 150 << 8;
                ComicScenes.cloudsReleased = false;
                // Divisor for the closing steps. With 6, panelOffset and panelSlideY move 32 / 6 =
                // 5 px and panelShift 120 / 6 = 20 px per update, and page 0's bars move 19 / 6 =
                // 3 px per paint. It must not be 0.
                ComicScenes.animSpeed = 6;
                ComicScenes.effectLevel = 3;
                ComicScenes.particleRadius = 2;
                ComicScenes.lightningStarted = false;
                ComicScenes.sparkVisible = false;
                ComicScenes.introDone = false;
                ComicScenes.sceneEnded = false;
                ComicScenes.finalized = false;
                break;
            case 5:
                // Entering the end screen: every comic image, path and position is released before
                // the end-screen sounds are loaded.
                CircuitGame.startTime = System.currentTimeMillis();
                unloadPages();
                if (Interpolator.canRelease() && ComicScenes.sparkTween != null) {
                    ComicScenes.sparkTween = null;
                }
                ComicScenes.pageImages = null;
                ComicScenes.sceneOrigin = null;
                ComicScenes.babyPos = null;
                ComicScenes.dogPos = null;
                ComicScenes.confettiAPos = null;
                ComicScenes.confettiBPos = null;
                ComicScenes.confettiCPos = null;
                ComicScenes.confettiDPos = null;
                ComicScenes.confettiEPos = null;
                ComicScenes.sparkPos = null;
                ComicScenes.leftPath = null;
                ComicScenes.rightPath = null;
                ComicScenes.leftPos = null;
                ComicScenes.rightPos = null;
                ComicScenes.captionPos = null;
                ComicScenes.flickerTable = null;
                ComicScenes.cloudPath = null;
                ComicScenes.rainPath = null;
                ComicScenes.dogkitPos = null;
                ComicScenes.dogPath = null;
                ComicScenes.nebulaPos = null;
                ComicScenes.sparkPath = null;
                ComicScenes.sparkPathB = null;
                ComicScenes.hookPath = null;
                ComicScenes.hookPos = null;
                ComicScenes.bagPath = null;
                ComicScenes.bagPos = null;
                ComicScenes.bagPosB = null;
                ComicScenes.bubblePos = null;
                ComicScenes.bubblePosB = null;
                ComicScenes.ballRoofPos = null;
                ComicScenes.fiberPath = null;
                ComicScenes.fiberPos = null;
                ComicScenes.ringPath = null;
                ComicScenes.ringPosA = null;
                ComicScenes.ringPosC = null;
                ComicScenes.ringPosB = null;
                Sound.stopAll();
                Sound.unload();
                System.gc();
                if (Sound.enabled) {
                    Sound.load((byte) 0);
                    Sound.load((byte) 1);
                    Sound.load((byte) 2);
                    Sound.prepare(3);
                }
                Sound.play((byte) 0, true, 0);
                ComicScenes.endStartTime = System.currentTimeMillis();
                // Java reads this as 160 - ((320 - (160 - h/2)) >> 1), because - binds tighter
                // than >>. With sceneHeight 200, scrollY1 = 160 - (260 >> 1) = 30 and scrollY2 =
                // 260 + (60 >> 1) = 290.
                ComicScenes.scrollY1 = 160 - (320 - (160 - (ComicScenes.sceneHeight >> 1)) >> 1);
                ComicScenes.scrollY2 = 160 + (ComicScenes.sceneHeight >> 1) + (320 - (160 + (ComicScenes.sceneHeight >> 1)) >> 1);
                ComicScenes.scrolling = false;
                break;
            default:
                break;
        }
        CircuitCanvas.previousState = CircuitCanvas.state;
        CircuitCanvas.state = i;
    }

    /**
     * Loads page 0 and returns the state to request next: 5 (end screen) if any page-0 image
     * fails, 4 (comic) otherwise. Unlike loadPage, a single failure here skips the whole comic.
     */
    private static byte loadInitialPages() {
        ComicScenes.stageIndex = 0;
        // Every row gets nine slots. Page 0 is then replaced by a full-length row, because it has
        // ten images and slot 9 is read below.
        ComicScenes.pageImages = new BitmapImage[ComicScenes.pageImagePaths.length][9];
        ComicScenes.pageImages[ComicScenes.stageIndex] = new BitmapImage[ComicScenes.pageImagePaths[ComicScenes.stageIndex].length];
        for (int i = 0; i < ComicScenes.pageImages[ComicScenes.stageIndex].length; ++i) {
            try {
                ComicScenes.pageImages[ComicScenes.stageIndex][i] = BitmapImage.load(ComicScenes.pageImagePaths[ComicScenes.stageIndex][i]);
            } catch (Exception ex) {
                return 5;
            }
        }
        // The page-0 image at index 9 sets imageWidth and imageHeight. These size every page's
        // frame, clip and path.
        ComicScenes.imageWidth = ComicScenes.pageImages[ComicScenes.stageIndex][9].getWidth();
        ComicScenes.imageHeight = ComicScenes.pageImages[ComicScenes.stageIndex][9].getHeight();
        Sound.load((byte) 8);
        Sound.load((byte) 7);
        Sound.load((byte) 6);
        Sound.prepare(3);
        Sound.play((byte) 3, false, 0);
        return 4;
    }

    static void updateStage() {
        switch (CircuitCanvas.state) {
            case 1:
                // Waits until the splash image loaded in enterState(1) is present.
                if (SpriteSheet.sprites[0] != null) {
                    if (ComicScenes.stageStartTime == 0L) {
                        ComicScenes.stageStartTime = System.currentTimeMillis();
                    }
                    // The splash stays up at least 3000 ms before the language is resolved.
                    if ((System.currentTimeMillis() - ComicScenes.stageStartTime) > 3000L) {
                        Storage.access("CIRCUITSYS", 1);
                        Sound.applySettings();
                        // -1 means no language has been stored yet. The device language is then
                        // matched against langFiles, first as "lang-COUNTRY.lng", then as
                        // "lang.lng".
                        if (CircuitCanvas.langIndex == -1) {
                            Circuit.checkLanguage();
                            CircuitCanvas.langIndex = 0;
                            if (Circuit.ms_zLanguage != null && !Circuit.ms_zLanguage.equals("")) {
                                CircuitCanvas.langIndex = -1;
                                for (int indexC = 0; indexC < CircuitCanvas.langFiles.length; ++indexC) {
                                    if (new StringBuffer().append("/").append(Circuit.ms_zLanguage).append("-").append(Circuit.ms_zCountry).append(".lng").toString().equals(CircuitCanvas.langFiles[indexC])) {
                                        CircuitCanvas.langIndex = indexC;
                                        break;
                                    }
                                }
                                // If the longer name found nothing, the language-only name is
                                // tried next.
                                if (CircuitCanvas.langIndex == -1) {
                                    for (int index = 0; index < CircuitCanvas.langFiles.length; ++index) {
                                        if (new StringBuffer().append("/").append(Circuit.ms_zLanguage).append(".lng").toString().equals(CircuitCanvas.langFiles[index])) {
                                            CircuitCanvas.langIndex = index;
                                            break;
                                        }
                                    }
                                }
                                // No file matched, so state 2 lets the player choose.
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
                // Keys 5, 4, 15 or button 0 confirm the current selection.
                if (CircuitCanvas.takeKey((byte) 5, true) || CircuitCanvas.takeKey((byte) 4, true) || CircuitCanvas.takeKey((byte) 15, true) || CircuitCanvas.consumeButton(0)) {
                    // With a single cell the language comes from that cell's choice index.
                    // Otherwise it comes from the selected cell.
                    if (CircuitBoard.cellCount == 1) {
                        CircuitCanvas.langIndex = CircuitScreen.languageGroups[CircuitBoard.choiceIndices[0]][0];
                    } else {
                        CircuitCanvas.langIndex = CircuitScreen.languageGroups[CircuitBoard.selectedCell][0];
                    }
                    Storage.loadStrings(CircuitCanvas.langFiles[CircuitCanvas.langIndex], 0, CircuitCanvas.langStrings);
                    Storage.access("CIRCUITSYS", 0);
                    CircuitCanvas.requestState(3);
                } else {
                    CircuitBoard.update();
                    if (CircuitBoard.cellCount == 1 && (CircuitBoard.valueChanged || CircuitBoard.committed)) {
                        // The hint index is offset past the first half of langNames, by the
                        // current choice.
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
                if (CircuitBoard.committed) {
                    // Cell 0 turns sound on with volume (choice + 1) % 4, so choice 3 wraps to 0.
                    // Any other cell turns sound off.
                    if (CircuitBoard.selectedCell == 0) {
                        Sound.enabled = true;
                        Sound.level = (CircuitBoard.choiceIndices[CircuitBoard.selectedCell] + 1) % 4;
                    } else {
                        Sound.enabled = false;
                        Sound.level = 0;
                    }
                    // Page 0 is loaded here, so the comic state is entered only if all of its
                    // images loaded.
                    CircuitCanvas.requestState(loadInitialPages());
                }
                break;
            case 4:
                // Any of these keys or a tap skips straight to the closing animation in the else
                // branch below.
                if (!CircuitCanvas.takeKey((byte) 5, true) && !CircuitCanvas.takeKey((byte) 4, true) && !CircuitCanvas.takeKey((byte) 15, true) && !CircuitCanvas.pointerTap(true, false)) {
                    try {
                        if (!ComicScenes.sceneEnded) {
                            // This is the last 2000 ms of the current page. Example: page 0 (8500
                            // ms) enters the window at 6500 ms.
                            if (CircuitCanvas.totalPausedMs + ComicScenes.stageDurations[ComicScenes.stageIndex] - 2000L < System.currentTimeMillis()) {
                                // Page 7 is the last, so there is no next page to preload.
                                if (ComicScenes.stageIndex < 7) {
                                    loadPage(ComicScenes.stageIndex + 1);
                                }
                                // Pages 3, 4, 5 and 7 cut without the strip wipe. The others wipe
                                // to the next page.
                                if (!(ComicScenes.stageIndex == 3 || ComicScenes.stageIndex == 4 || ComicScenes.stageIndex == 5 || ComicScenes.stageIndex == 7)) {
                                    ComicScenes.transitionActive = true;
                                }
                                // The next page's start points are rebuilt on every update in this
                                // window. That page therefore holds still at its start while the
                                // wipe shows it, and its own animation begins from there once it
                                // becomes current.
                                switch (ComicScenes.stageIndex + 1) {
                                    case 2:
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
                                        ComicScenes.captionPos = new int[2];
                                        ComicScenes.captionPos[0] = 160;
                                        ComicScenes.captionPos[1] = ComicScenes.dogkitBasePos[1];
                                        break;
                                    case 3:
                                        ComicScenes.cloudPath = new int[4];
                                        ComicScenes.cloudPath[0] = (240 >> 1) - ComicScenes.imageWidth << 8;
                                        ComicScenes.cloudPath[1] = 153 << 8;
                                        // The end point uses sceneOrigin, which enterState(4) set.
                                        ComicScenes.cloudPath[2] = ComicScenes.sceneOrigin[0] << 8;
                                        ComicScenes.cloudPath[3] = 153 << 8;
                                        ComicScenes.rainPath = new int[2];
                                        ComicScenes.rainPath[0] = ComicScenes.cloudPath[0];
                                        ComicScenes.rainPath[1] = ComicScenes.cloudPath[1];
                                        break;
                                    case 4:
                                        ComicScenes.nebulaPos = new int[2];
                                        ComicScenes.nebulaPos[0] = 93;
                                        ComicScenes.nebulaPos[1] = 320 >> 1;
                                        ComicScenes.dogPath = new int[4];
                                        // Java reads this as (imageWidth + (240 - imageWidth)) <<
                                        // 8, which is 240 << 8. The dog starts at the right screen
                                        // edge whatever the image width.
                                        ComicScenes.dogPath[0] = ComicScenes.imageWidth + (240 - ComicScenes.imageWidth) << 8;
                                        // Example: imageHeight 200 gives (160 + 10) << 8.
                                        ComicScenes.dogPath[1] = (320 >> 1) + ((5 * ComicScenes.imageHeight) / 100) << 8;
                                        ComicScenes.dogPath[2] = (240 >> 1) + (ComicScenes.imageWidth >> 2) << 8;
                                        ComicScenes.dogPath[3] = 160 << 8;
                                        ComicScenes.dogkitPos = new int[2];
                                        ComicScenes.dogkitPos[0] = ComicScenes.dogPath[0];
                                        ComicScenes.dogkitPos[1] = ComicScenes.dogPath[1];
                                        break;
                                    case 6:
                                        // If the next page's first image did not load,
                                        // nextImageWidth keeps its previous value.
                                        if (ComicScenes.pageImages[ComicScenes.stageIndex + 1][0] != null) {
                                            ComicScenes.nextImageWidth = ComicScenes.pageImages[ComicScenes.stageIndex + 1][0].getWidth();
                                        }
                                        ComicScenes.sparkPath = new int[4];
                                        ComicScenes.sparkPath[0] = ((240 >> 1) + ComicScenes.imageWidth + (ComicScenes.imageWidth >> 1)) << 8;
                                        ComicScenes.sparkPath[1] = 160 << 8;
                                        ComicScenes.sparkPath[2] = (60 - (ComicScenes.imageWidth >> 4)) << 8;
                                        ComicScenes.sparkPath[3] = ((160 - ComicScenes.imageHeight) >> 1) << 8;
                                        ComicScenes.sparkPathB = new int[4];
                                        ComicScenes.sparkPathB[0] = ((240 >> 1) + ComicScenes.imageWidth + (ComicScenes.imageWidth >> 1) + (ComicScenes.pageImages[ComicScenes.stageIndex + 1][1].getWidth() >> 1)) << 8;
                                        ComicScenes.sparkPathB[1] = 134 << 8;
                                        ComicScenes.sparkPathB[2] = 72 << 8;
                                        ComicScenes.sparkPathB[3] = 134 << 8;
                                        ComicScenes.bagPosB = new int[2];
                                        ComicScenes.bagPosB[0] = ComicScenes.sparkPathB[0];
                                        ComicScenes.bagPosB[1] = ComicScenes.sparkPathB[1];
                                        ComicScenes.hookPath = new int[4];
                                        ComicScenes.hookPath[0] = 120 << 8;
                                        // Starts half an image plus one pixel above the top edge,
                                        // so it enters from off screen.
                                        ComicScenes.hookPath[1] = (0 - (ComicScenes.imageHeight >> 1)) - 1 << 8;
                                        ComicScenes.hookPath[2] = 120 << 8;
                                        ComicScenes.hookPath[3] = 160 << 8;
                                        ComicScenes.hookPos = new int[4];
                                        ComicScenes.hookPos[0] = 180 + (ComicScenes.imageWidth >> 4) << 8;
                                        // Starts half an image below the 320 px bottom edge.
                                        ComicScenes.hookPos[1] = (320 + (ComicScenes.imageHeight >> 1)) << 8;
                                        ComicScenes.hookPos[2] = 180 + (ComicScenes.imageWidth >> 4) << 8;
                                        ComicScenes.hookPos[3] = 160 << 8;
                                        ComicScenes.bagPos = new int[2];
                                        ComicScenes.bagPos[0] = ComicScenes.sparkPath[0];
                                        ComicScenes.bagPos[1] = ComicScenes.sparkPath[1];
                                        ComicScenes.bubblePos = new int[2];
                                        ComicScenes.bubblePos[0] = ComicScenes.hookPath[0];
                                        ComicScenes.bubblePos[1] = ComicScenes.hookPath[1];
                                        ComicScenes.bubblePosB = new int[2];
                                        ComicScenes.bubblePosB[0] = ComicScenes.hookPos[0];
                                        ComicScenes.bubblePosB[1] = ComicScenes.hookPos[1];
                                        ComicScenes.bagPath = new int[4];
                                        ComicScenes.bagPath[0] = 163 << 8;
                                        ComicScenes.bagPath[1] = (ComicScenes.sceneOrigin[1] - (ComicScenes.imageHeight >> 1)) << 8;
                                        ComicScenes.bagPath[2] = 41728 << 8;
                                        ComicScenes.bagPath[3] = 128 << 8;
                                        ComicScenes.ballRoofPos = new int[2];
                                        ComicScenes.ballRoofPos[0] = ComicScenes.bagPath[0];
                                        ComicScenes.ballRoofPos[1] = ComicScenes.bagPath[1];
                                        break;
                                    case 7:
                                        ComicScenes.fiberPath = new int[4];
                                        ComicScenes.fiberPath[0] = (240 >> 1) - ComicScenes.imageWidth << 8;
                                        ComicScenes.fiberPath[1] = (320 >> 1) - (ComicScenes.imageHeight >> 1) << 8;
                                        ComicScenes.fiberPath[2] = (240 >> 1) + (ComicScenes.imageWidth >> 1) << 8;
                                        ComicScenes.fiberPath[3] = (320 >> 1) - (ComicScenes.imageHeight >> 1) << 8;
                                        ComicScenes.fiberPos = new int[2];
                                        ComicScenes.fiberPos[0] = ComicScenes.fiberPath[0];
                                        ComicScenes.fiberPos[1] = ComicScenes.fiberPath[1];
                                        ComicScenes.ringPath = new int[4];
                                        ComicScenes.ringPath[0] = ((240 >> 1) + ComicScenes.imageWidth + (ComicScenes.pageImages[ComicScenes.stageIndex][2].getWidth() >> 1)) << 8;
                                        ComicScenes.ringPath[1] = 147 << 8;
                                        ComicScenes.ringPath[2] = 86 << 8;
                                        ComicScenes.ringPath[3] = 147 << 8;
                                        ComicScenes.ringPosA = new int[2];
                                        ComicScenes.ringPosA[0] = ComicScenes.ringPath[0];
                                        ComicScenes.ringPosA[1] = ComicScenes.ringPath[1];
                                        ComicScenes.ringPosB = new int[2];
                                        ComicScenes.ringPosB[0] = ComicScenes.ringPath[0];
                                        ComicScenes.ringPosB[1] = ComicScenes.ringPath[1];
                                        ComicScenes.ringPosC = new int[2];
                                        ComicScenes.ringPosC[0] = ComicScenes.ringPath[0];
                                        ComicScenes.ringPosC[1] = ComicScenes.ringPath[1];
                                        break;
                                }
                            }
                            // Page time is up: the page clock restarts and the wipe stops. Before
                            // page 7 the page advances. After page 7 the comic ends.
                            if (CircuitCanvas.totalPausedMs + ComicScenes.stageDurations[ComicScenes.stageIndex] < System.currentTimeMillis()) {
                                CircuitCanvas.totalPausedMs = System.currentTimeMillis();
                                ComicScenes.transitionActive = false;
                                if (ComicScenes.stageIndex < 7) {
                                    unloadPages();
                                    ++ComicScenes.stageIndex;
                                    // Entering page 4 calls vibrate(1000). Entering page 5 clears
                                    // particle group 0 left from page 3. Entering page 7 resets
                                    // panelOffset, which page 0's reveal left at imageHeight or
                                    // more, so the closing bars start from 0.
                                    if (ComicScenes.stageIndex == 4) {
                                        CircuitCanvas.vibrate(1000);
                                    } else {
                                        if (ComicScenes.stageIndex == 5) {
                                            SpriteSheet.clearParticles(0);
                                        } else {
                                            if (ComicScenes.stageIndex == 7) {
                                                ComicScenes.panelOffset = 0;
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
                                    // Page 0 motion starts 200 ms in. The baby waits until 15% of
                                    // the page: 15 * (8500 / 100) = 1275 ms.
                                    if (CircuitCanvas.totalPausedMs + 200L < System.currentTimeMillis()) {
                                        ComicScenes.dogPos = Interpolator.approach(ComicScenes.dogPos[0], ComicScenes.dogPos[1], ComicScenes.cloudAPath[0], ComicScenes.cloudAPath[1], ComicScenes.cloudAPath[2], ComicScenes.cloudAPath[3], 16, false);
                                        ComicScenes.confettiAPos = Interpolator.approach(ComicScenes.confettiAPos[0], ComicScenes.confettiAPos[1], ComicScenes.cloudBPath[0], ComicScenes.cloudBPath[1], ComicScenes.cloudBPath[2], ComicScenes.cloudBPath[3], 38, false);
                                        ComicScenes.confettiBPos = Interpolator.approach(ComicScenes.confettiBPos[0], ComicScenes.confettiBPos[1], ComicScenes.cloudCPath[0], ComicScenes.cloudCPath[1], ComicScenes.cloudCPath[2], ComicScenes.cloudCPath[3], 38, false);
                                        ComicScenes.confettiCPos = Interpolator.approach(ComicScenes.confettiCPos[0], ComicScenes.confettiCPos[1], ComicScenes.cloudDPath[0], ComicScenes.cloudDPath[1], ComicScenes.cloudDPath[2], ComicScenes.cloudDPath[3], 38, false);
                                        ComicScenes.confettiDPos = Interpolator.approach(ComicScenes.confettiDPos[0], ComicScenes.confettiDPos[1], ComicScenes.cloudEPath[0], ComicScenes.cloudEPath[1], ComicScenes.cloudEPath[2], ComicScenes.cloudEPath[3], 38, false);
                                        ComicScenes.confettiEPos = Interpolator.approach(ComicScenes.confettiEPos[0], ComicScenes.confettiEPos[1], ComicScenes.cloudFPath[0], ComicScenes.cloudFPath[1], ComicScenes.cloudFPath[2], ComicScenes.cloudFPath[3], 38, false);
                                        if (CircuitCanvas.totalPausedMs + 15 * (ComicScenes.stageDurations[ComicScenes.stageIndex] / 100) < System.currentTimeMillis()) {
                                            ComicScenes.babyPos = Interpolator.approach(ComicScenes.babyPos[0], ComicScenes.babyPos[1], ComicScenes.lightningPath[0], ComicScenes.lightningPath[1], ComicScenes.lightningPath[2], ComicScenes.lightningPath[3], 24, false);
                                        }
                                    }
                                    // One spark timeline covers page 0's final 2000 ms plus all of
                                    // page 1, for a duration of 5500 + 2000 = 7500 ms.
                                    if (System.currentTimeMillis() - CircuitCanvas.totalPausedMs > ComicScenes.stageDurations[ComicScenes.stageIndex] - 2000) {
                                        int elapsed = (int) (System.currentTimeMillis() - CircuitCanvas.totalPausedMs) - (ComicScenes.stageDurations[ComicScenes.stageIndex] - 2000);
                                        int duration = ComicScenes.stageDurations[ComicScenes.stageIndex + 1] + 2000;
                                        ComicScenes.sparkPos = ComicScenes.sparkTween.positionAt(elapsed, duration, ComicScenes.imageWidth);
                                    }
                                    if (!ComicScenes.introDone) {
                                        ComicScenes.introDone = true;
                                        break;
                                    }
                                    break;
                                case 1:
                                    {
                                        // Adding 2000 continues the timeline page 0 started, so
                                        // the spark does not jump at the page change.
                                        int elapsed = (int) (System.currentTimeMillis() - CircuitCanvas.totalPausedMs + 2000L);
                                        int duration = ComicScenes.stageDurations[ComicScenes.stageIndex];
                                        ComicScenes.sparkPos = ComicScenes.sparkTween.positionAt(elapsed, duration + 2000 + 1, ComicScenes.imageWidth);
                                        if (System.currentTimeMillis() - CircuitCanvas.totalPausedMs > ComicScenes.stageDurations[ComicScenes.stageIndex] - 2000) {
                                            // The caption moves from x 160 to 80 over
                                            // stageDurations[2] + 2000 = 9000 ms, starting 2000 ms
                                            // before page 1 ends. Page 2 keeps the same clock
                                            // through its own +2000 offset. The y value bobs by a
                                            // flickerTable entry that changes every third paint.
                                            ComicScenes.captionPos[0] = (int) Interpolator.lerp(160, 80, System.currentTimeMillis() - CircuitCanvas.totalPausedMs - (ComicScenes.stageDurations[ComicScenes.stageIndex] - 2000), ComicScenes.stageDurations[2] + 2000);
                                            ComicScenes.captionPos[1] = ComicScenes.dogkitBasePos[1] + 4 + ComicScenes.flickerTable[(CircuitCanvas.paintCount / 3) % ComicScenes.flickerTable.length];
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        // Both halves slide in fixed point across the whole page
                                        // duration.
                                        ComicScenes.leftPos[0] = (int) Interpolator.lerp(ComicScenes.leftPath[0], ComicScenes.leftPath[2], System.currentTimeMillis() - CircuitCanvas.totalPausedMs, ComicScenes.stageDurations[ComicScenes.stageIndex]);
                                        ComicScenes.rightPos[0] = (int) Interpolator.lerp(ComicScenes.rightPath[0], ComicScenes.rightPath[2], System.currentTimeMillis() - CircuitCanvas.totalPausedMs, ComicScenes.stageDurations[ComicScenes.stageIndex]);
                                        ComicScenes.captionPos[0] = (int) Interpolator.lerp(160, 80, System.currentTimeMillis() - CircuitCanvas.totalPausedMs + 2000L, ComicScenes.stageDurations[2] + 2000);
                                        ComicScenes.captionPos[1] = ComicScenes.dogkitBasePos[1] + 4 + ComicScenes.flickerTable[(CircuitCanvas.paintCount / 3) % ComicScenes.flickerTable.length];
                                        break;
                                    }
                                case 3:
                                    {
                                        ComicScenes.sparkTween.trigger(ComicScenes.effectLevel, 1, 20, 500, true);
                                        ComicScenes.sparkVisible = ComicScenes.sparkTween.isActive(1);
                                        int originY = ComicScenes.sceneOrigin[1];
                                        // particle density grows from 0 to 63 over the stage
                                        int density = (int) (63L * (System.currentTimeMillis() - CircuitCanvas.totalPausedMs)) / ComicScenes.stageDurations[ComicScenes.stageIndex];
                                        int densityHalf = density / 2;
                                        int densityThird = density / 3;
                                        int count = 0;
                                        while (count < 6) {
                                            // This bound falls from 65 at the start of the page to
                                            // 2 at its end, and the other two loops fall to 1.
                                            // Density must stay at or below 63, since at 64 the
                                            // second loop's bound would reach 0.
                                            if (CircuitCanvas.randomBelow(64 - density + 1) == 0) {
                                                // x spans 0 to 270 px, a little wider than the 240
                                                // px screen.
                                                int r = CircuitCanvas.randomRange(0, 270);
                                                SpriteSheet.spawnParticle(r << 8, originY << 8, -ComicScenes.particleRadius << 8, (ComicScenes.particleRadius << 1) << 8, (byte) 0, -7502690);
                                            }
                                            ++count;
                                        }
                                        count = 0;
                                        while (count < 4) {
                                            if (CircuitCanvas.randomBelow(32 - densityHalf) == 0) {
                                                int r = CircuitCanvas.randomRange(0, 270);
                                                SpriteSheet.spawnParticle(r << 8, ComicScenes.sceneOrigin[1] << 8, -(ComicScenes.particleRadius << 1) << 8, (ComicScenes.particleRadius << 2) << 8, (byte) 0, -6054991);
                                            }
                                            ++count;
                                        }
                                        count = 0;
                                        while (count < 2) {
                                            if (CircuitCanvas.randomBelow(21 - densityThird + 1) == 0) {
                                                int r = CircuitCanvas.randomRange(0, 270);
                                                SpriteSheet.spawnParticle(r << 8, ComicScenes.sceneOrigin[1] << 8, -(ComicScenes.particleRadius << 2) << 8, (ComicScenes.particleRadius << 3) << 8, (byte) 0, -2566943);
                                            }
                                            ++count;
                                        }
                                        // The rain starts at 10% of the page: 9000 * 10 / 100 =
                                        // 900 ms.
                                        if (CircuitCanvas.totalPausedMs + ComicScenes.stageDurations[ComicScenes.stageIndex] * 10 / 100 < System.currentTimeMillis()) {
                                            ComicScenes.rainPath = Interpolator.approachEased(ComicScenes.rainPath[0], ComicScenes.rainPath[1], ComicScenes.cloudPath[0], ComicScenes.cloudPath[1], ComicScenes.cloudPath[2], ComicScenes.cloudPath[3], 36, (byte) 3, false);
                                            break;
                                        }
                                        break;
                                    }
                                case 4:
                                    // Set once, at 20 * (6000 / 100) = 1200 ms.
                                    if (!ComicScenes.lightningStarted && CircuitCanvas.totalPausedMs + 20 * (ComicScenes.stageDurations[ComicScenes.stageIndex] / 100) < System.currentTimeMillis()) {
                                        ComicScenes.lightningStarted = true;
                                    }
                                    ComicScenes.sparkTween.update(ComicScenes.effectLevel, 0);
                                    // After the first 1000 ms the white flash in drawStage(4)
                                    // stops and the dog starts moving.
                                    if (CircuitCanvas.totalPausedMs + 1000L < System.currentTimeMillis()) {
                                        ComicScenes.showPulse = false;
                                        ComicScenes.dogkitPos = Interpolator.approach(ComicScenes.dogkitPos[0], ComicScenes.dogkitPos[1], ComicScenes.dogPath[0], ComicScenes.dogPath[1], ComicScenes.dogPath[2], ComicScenes.dogPath[3], 18, false);
                                        break;
                                    }
                                    break;
                                case 5:
                                    // Effect 2 is triggered from 40 * (7000 / 100) = 2800 ms on.
                                    if (CircuitCanvas.totalPausedMs + 40 * (ComicScenes.stageDurations[ComicScenes.stageIndex] / 100) < System.currentTimeMillis()) {
                                        ComicScenes.sparkTween.trigger(ComicScenes.effectLevel, 2, 20, 25, true);
                                    }
                                    if (!ComicScenes.sparkTween.isActive(2)) {
                                        int spawned = 0;
                                        while (spawned < 3) {
                                            // Java's % keeps the sign of nextInt(), so these
                                            // offsets range from -2879 to 2879 before the shift.
                                            SpriteSheet.spawnParticle(CircuitCanvas.random.nextInt() % 2880 << 8, CircuitCanvas.random.nextInt() % 1920 << 8, 3072, 3072, (byte) 1, -1);
                                            ++spawned;
                                        }
                                        break;
                                    }
                                    break;
                                case 6:
                                    if (!ComicScenes.firstLinkDone) {
                                        ComicScenes.bagPos = Interpolator.approachEased(ComicScenes.bagPos[0], ComicScenes.bagPos[1], ComicScenes.sparkPath[0], ComicScenes.sparkPath[1], ComicScenes.sparkPath[2], ComicScenes.sparkPath[3], ComicScenes.animSpeed, (byte) 2, false);
                                        ComicScenes.bagPosB = Interpolator.approachEased(ComicScenes.bagPosB[0], ComicScenes.bagPosB[1], ComicScenes.sparkPathB[0], ComicScenes.sparkPathB[1], ComicScenes.sparkPathB[2], ComicScenes.sparkPathB[3], ComicScenes.animSpeed, (byte) 2, false);
                                    } else {
                                        ComicScenes.bagPosB = Interpolator.approachEased(ComicScenes.bagPosB[0], ComicScenes.bagPosB[1], ComicScenes.sparkPathB[2], ComicScenes.sparkPathB[3], ComicScenes.fadeRange[0], ComicScenes.fadeRange[1], 72, (byte) 3, false);
                                    }
                                    // The arrival check compares whole pixels, so the fraction of
                                    // the fixed-point position does not matter. Once it is set,
                                    // the second image moves on from sparkPathB's end toward
                                    // fadeRange.
                                    if ((ComicScenes.bagPos[0] >> 8) == (ComicScenes.sparkPath[2] >> 8) && !ComicScenes.firstLinkDone) {
                                        ComicScenes.firstLinkDone = true;
                                    }
                                    // 30% of 7500 is 2250 ms. The 60% check below is 4500 ms.
                                    if (CircuitCanvas.totalPausedMs + ComicScenes.stageDurations[ComicScenes.stageIndex] * 30 / 100 < System.currentTimeMillis()) {
                                        ComicScenes.bubblePos = Interpolator.approachEased(ComicScenes.bubblePos[0], ComicScenes.bubblePos[1], ComicScenes.hookPath[0], ComicScenes.hookPath[1], ComicScenes.hookPath[2], ComicScenes.hookPath[3], ComicScenes.animSpeed, (byte) 1, false);
                                    }
                                    if (!ComicScenes.secondLinkDone) {
                                        if (CircuitCanvas.totalPausedMs + ComicScenes.stageDurations[ComicScenes.stageIndex] * 60 / 100 < System.currentTimeMillis()) {
                                            ComicScenes.bubblePosB = Interpolator.approachEased(ComicScenes.bubblePosB[0], ComicScenes.bubblePosB[1], ComicScenes.hookPos[0], ComicScenes.hookPos[1], ComicScenes.hookPos[2], ComicScenes.hookPos[3], ComicScenes.animSpeed, (byte) 0, false);
                                        }
                                    } else {
                                        // After the second arrival the roof image moves instead.
                                        ComicScenes.ballRoofPos = Interpolator.approachEased(ComicScenes.ballRoofPos[0], ComicScenes.ballRoofPos[1], ComicScenes.bagPath[0], ComicScenes.bagPath[1], ComicScenes.bagPath[2], ComicScenes.bagPath[3], 24, (byte) 1, false);
                                    }
                                    if (ComicScenes.bubblePosB[1] >> 8 == (ComicScenes.hookPos[3] >> 8) && !ComicScenes.secondLinkDone) {
                                        ComicScenes.secondLinkDone = true;
                                        break;
                                    }
                                    break;
                                case 7:
                                    ComicScenes.fiberPos = Interpolator.approachEased(ComicScenes.fiberPos[0], ComicScenes.fiberPos[1], ComicScenes.fiberPath[0], ComicScenes.fiberPath[1], ComicScenes.fiberPath[2], ComicScenes.fiberPath[3], ComicScenes.animSpeed, (byte) 3, false);
                                    // The rings start at 25% of 8500 = 2125 ms.
                                    if (CircuitCanvas.totalPausedMs + ComicScenes.stageDurations[ComicScenes.stageIndex] * 25 / 100 < System.currentTimeMillis()) {
                                        ComicScenes.ringPosA = Interpolator.approachEased(ComicScenes.ringPosA[0], ComicScenes.ringPosA[1], ComicScenes.ringPath[0], ComicScenes.ringPath[1], ComicScenes.ringPath[2], ComicScenes.ringPath[3], ComicScenes.animSpeed, (byte) 3, false);
                                        ComicScenes.ringPosB = Interpolator.approachEased(ComicScenes.ringPosB[0], ComicScenes.ringPosB[1], ComicScenes.ringPath[0], ComicScenes.ringPath[1], ComicScenes.ringPath[2], ComicScenes.ringPath[3], ComicScenes.animSpeed, (byte) 3, false);
                                        ComicScenes.ringPosC = Interpolator.approachEased(ComicScenes.ringPosC[0], ComicScenes.ringPosC[1], ComicScenes.ringPath[0], ComicScenes.ringPath[1], ComicScenes.ringPath[2], ComicScenes.ringPath[3], ComicScenes.animSpeed, (byte) 3, false);
                                    }
                                    // After 4000 ms cloudsReleased is set once. drawStage(7) then
                                    // grows its scale on every paint.
                                    if (ComicScenes.cloudsReleased || CircuitCanvas.totalPausedMs + 4000L >= System.currentTimeMillis()) {
                                        break;
                                    }
                                    ComicScenes.cloudsReleased = true;
                                    break;
                            }
                        } else {
                            // Closing animation. The bars grow by panelOffset. Past three quarters
                            // of imageHeight, panelStarted switches painting to a single band that
                            // shrinks by panelSlideY until it no longer exceeds sceneHeight.
                            // panelDone then slides the band right by panelShift.
                            if (!ComicScenes.panelDone) {
                                ComicScenes.panelOffset += 32 / ComicScenes.animSpeed;
                            } else {
                                ComicScenes.panelShift += 120 / ComicScenes.animSpeed;
                            }
                            // Example: imageHeight 200 needs panelOffset > 150, reached after 31
                            // steps of 5 px.
                            if (ComicScenes.panelOffset > ((ComicScenes.imageHeight >> 1) + (ComicScenes.imageHeight >> 2)) && !ComicScenes.panelDone) {
                                ComicScenes.panelStarted = true;
                            }
                            if (ComicScenes.panelStarted) {
                                if (ComicScenes.imageHeight + (ComicScenes.sceneOrigin[1] >> 1) - (ComicScenes.panelSlideY << 1) > ComicScenes.sceneHeight) {
                                    ComicScenes.panelSlideY += 32 / ComicScenes.animSpeed;
                                } else {
                                    ComicScenes.panelDone = true;
                                }
                            }
                            // At 20 px per update this takes 13 updates after panelDone.
                            if (ComicScenes.panelShift > 240) {
                                CircuitCanvas.requestState(5);
                            }
                        }
                    } catch (Exception ex2) {
                    }
                } else {
                    // Only the first skip resets panelOffset, so a further tap during the close
                    // does not restart it. finalized stops page 0 from drawing its own bars.
                    if (!ComicScenes.sceneEnded) {
                        ComicScenes.panelOffset = 0;
                    }
                    ComicScenes.sceneEnded = true;
                    ComicScenes.finalized = true;
                }
                break;
            case 5:
                if (CircuitCanvas.takeKey((byte) 5, true) || CircuitCanvas.takeKey((byte) 4, true) || CircuitCanvas.takeKey((byte) 15, true) || CircuitCanvas.consumeButton(0)) {
                    Storage.access("CIRCUITPLY", 1);
                    CircuitCanvas.requestState(6);
                } else {
                    // The end screen advances by itself after 6000 ms.
                    if (System.currentTimeMillis() - ComicScenes.endStartTime > 6000L) {
                        Storage.access("CIRCUITPLY", 1);
                        CircuitCanvas.requestState(6);
                    }
                    if (ComicScenes.scrolling) {
                        // Moves 3 px per update and wraps by one strip width, so the tiled rows in
                        // paintScreen stay seamless.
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
     * Draws page i. It is called for both the current and the next page during the wipe, under the
     * caller's clip. An exception, such as a missing image or a released position array, ends the
     * draw silently.
     */
    private static void drawStage(WrappedGraphics cg, int i) {
        try {
            int x = 0;
            int n = 0;
            switch (i) {
                case 0:
                    cg.setColor(-5326);
                    cg.fillRect(ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], ComicScenes.pageImages[i][9].getWidth(), ComicScenes.pageImages[i][9].getHeight());
                    x = ComicScenes.sceneOrigin[0];
                    int width = ComicScenes.pageImages[i][9].getWidth();
                    int top = ComicScenes.sceneOrigin[1];
                    int height = ComicScenes.pageImages[i][9].getHeight();
                    SpriteSheet.drawGlow(cg, -891639, 90, top + (height >> 1), 16, x, top, width, height);
                    cg.saveClip();
                    cg.clipRect(x, 0, width, top + height);
                    cg.clipRect(x, 0, 240, 320);
                    cg.drawImage(ComicScenes.pageImages[i][9], x, top, 0);
                    cg.restoreClip();
                    cg.drawImage(ComicScenes.pageImages[i][0], ComicScenes.cornerPos[0], ComicScenes.cornerPos[1], 3);
                    cg.drawImage(ComicScenes.pageImages[i][1], ComicScenes.wallPos[0], ComicScenes.wallPos[1], 3);
                    cg.drawImage(ComicScenes.pageImages[i][2], x + ComicScenes.dogPos[0] >> 8, ComicScenes.dogPos[1] >> 8, 3);
                    cg.drawImage(ComicScenes.pageImages[i][3], x + ComicScenes.confettiAPos[0] >> 8, ComicScenes.confettiAPos[1] >> 8, 0);
                    cg.drawImage(ComicScenes.pageImages[i][4], x + ComicScenes.confettiBPos[0] >> 8, ComicScenes.confettiBPos[1] >> 8, 0);
                    cg.drawImage(ComicScenes.pageImages[i][5], x + ComicScenes.confettiCPos[0] >> 8, ComicScenes.confettiCPos[1] >> 8, 0);
                    cg.drawImage(ComicScenes.pageImages[i][6], x + ComicScenes.confettiDPos[0] >> 8, ComicScenes.confettiDPos[1] >> 8, 0);
                    cg.drawImage(ComicScenes.pageImages[i][7], x + ComicScenes.confettiEPos[0] >> 8, ComicScenes.confettiEPos[1] >> 8, 0);
                    cg.restoreClip();
                    cg.clipRect(x, top, ComicScenes.imageWidth, ComicScenes.imageHeight);
                    cg.drawImage(ComicScenes.pageImages[i][8], x + ComicScenes.babyPos[0] >> 8, ComicScenes.babyPos[1] >> 8, 0);
                    cg.restoreClip();
                    if (!ComicScenes.finalized) {
                        cg.setRGB(0, 0, 0);
                        // Black bars above and below page 0 part as panelOffset grows by 3 px per
                        // paint, up to imageHeight. This reveals the page.
                        cg.fillRect(0, ComicScenes.sceneOrigin[1] - (ComicScenes.sceneOrigin[1] >> 2), 240, (ComicScenes.imageHeight >> 1) + (ComicScenes.sceneOrigin[1] >> 1) - ComicScenes.panelOffset);
                        cg.fillRect(0, ComicScenes.sceneOrigin[1] + (ComicScenes.imageHeight >> 1) - (ComicScenes.sceneOrigin[1] >> 2) + ComicScenes.panelOffset, 240, (ComicScenes.imageHeight >> 1) + (ComicScenes.sceneOrigin[1] >> 1) - ComicScenes.panelOffset);
                    }
                    if (ComicScenes.panelOffset < ComicScenes.imageHeight) {
                        ComicScenes.panelOffset += 19 / ComicScenes.animSpeed;
                        return;
                    }
                    return;
                case 1:
                    cg.drawImage(ComicScenes.pageImages[i][0], ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], 0);
                    // The spark is drawn at the tween's scale. The scale is reset to 256
                    // afterwards so later draws are unscaled.
                    cg.setScale(ComicScenes.sparkTween.scale, ComicScenes.sparkTween.scale);
                    cg.drawImage(ComicScenes.pageImages[i][1], ComicScenes.sparkPos[0], ComicScenes.sparkPos[1], 3);
                    cg.setScale(256, 256);
                    return;
                case 2:
                    cg.drawImage(ComicScenes.pageImages[i][0], ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], 0);
                    cg.saveClip();
                    cg.clipRect(ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], ComicScenes.imageWidth, ComicScenes.imageHeight);
                    cg.drawImage(ComicScenes.pageImages[i][1], ComicScenes.leftPos[0] >> 8, ComicScenes.leftPos[1] >> 8, 24);
                    cg.drawImage(ComicScenes.pageImages[i][2], ComicScenes.rightPos[0] >> 8, ComicScenes.rightPos[1] >> 8, 20);
                    cg.drawImage(ComicScenes.pageImages[i][3], ComicScenes.captionPos[0], ComicScenes.captionPos[1], 3);
                    cg.clipRect(ComicScenes.sceneOrigin[0], 0, 240, 320);
                    cg.drawImage(ComicScenes.pageImages[i][4], ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], 0);
                    cg.restoreClip();
                    return;
                case 3:
                    cg.drawImage(ComicScenes.pageImages[i][0], ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], 0);
                    // The overlay image shows only while effect 1 of sparkTween is active.
                    if (ComicScenes.sparkTween.isActive(1)) {
                        cg.drawImage(ComicScenes.pageImages[i][1], ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], 0);
                    }
                    cg.saveClip();
                    cg.clipRect(ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], ComicScenes.imageWidth, ComicScenes.imageHeight);
                    cg.drawImage(ComicScenes.pageImages[i][2], ComicScenes.rainPath[0] >> 8, ComicScenes.rainPath[1] >> 8, 20);
                    SpriteSheet.drawParticles(cg, 0, true);
                    cg.restoreClip();
                    return;
                case 4:
                    cg.drawImage(ComicScenes.pageImages[i][0], ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], 0);
                    cg.saveClip();
                    cg.clipRect(0, 0, ComicScenes.sceneOrigin[0] + ComicScenes.pageImages[i][0].getWidth(), 320);
                    cg.drawImage(ComicScenes.pageImages[i][1], ComicScenes.sceneOrigin[0] + ComicScenes.dogkitPos[0] >> 8, ComicScenes.dogkitPos[1] >> 8, 0);
                    cg.restoreClip();
                    // alternate the two frames every quarter second
                    int frame = CircuitCanvas.lastFrameTime % 500L < 250L ? 2 : 3;
                    // random.nextInt() % 3 jitters x by -2..2 px. (nextInt() % 320) >> 6 jitters y
                    // by -5..4 px.
                    cg.drawImage(ComicScenes.pageImages[i][frame], ComicScenes.nebulaPos[0] + (CircuitCanvas.random.nextInt() % 3), ComicScenes.nebulaPos[1] + (CircuitCanvas.random.nextInt() % 320 >> 6), 3);
                    // Flashes on every other paint while showPulse holds, which is the first 1000
                    // ms of page 4.
                    if (ComicScenes.showPulse && CircuitCanvas.paintCount % 2 == 0) {
                        cg.setColor(-1996488705);
                        cg.fillRect(ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], ComicScenes.imageWidth, ComicScenes.imageHeight);
                        cg.setColor(-1);
                        return;
                    }
                    return;
                case 5:
                    cg.saveClip();
                    cg.clipRect(ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], ComicScenes.imageWidth, ComicScenes.imageHeight);
                    if (!ComicScenes.sparkTween.isActive(2)) {
                        cg.setScale(256 + (ComicScenes.fadeAmount >> 8), 256 + (ComicScenes.fadeAmount >> 8));
                        cg.drawImage(ComicScenes.pageImages[i][0], 120, 160, 3);
                        cg.setScale(256, 256);
                        // Example: 38400 falls to 36864, then 35390. Integer division stops the
                        // decay once fadeAmount is below 25, where >> 8 already gives 0.
                        ComicScenes.fadeAmount -= ComicScenes.fadeAmount / 25;
                        cg.restoreClip();
                        cg.clipRect(ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], ComicScenes.imageWidth, ComicScenes.imageHeight);
                        SpriteSheet.drawParticles(cg, 1, true);
                    }
                    if (ComicScenes.sparkTween.isActive(2)) {
                        cg.setColor(-1996488705);
                        cg.fillRect(ComicScenes.sceneOrigin[0], ComicScenes.sceneOrigin[1], ComicScenes.imageWidth, ComicScenes.imageHeight);
                        cg.setColor(-1);
                    }
                    cg.restoreClip();
                    return;
                case 6:
                    cg.saveClip();
                    cg.drawImage(ComicScenes.pageImages[i][0], ComicScenes.bagPos[0] >> 8, ComicScenes.bagPos[1] >> 8, 3);
                    cg.clipRect((ComicScenes.bagPos[0] >> 8) - (ComicScenes.nextImageWidth >> 1), 0, ComicScenes.pageImages[i][0].getWidth(), 320);
                    cg.drawImage(ComicScenes.pageImages[i][1], ComicScenes.bagPosB[0] >> 8, ComicScenes.bagPosB[1] >> 8, 3);
                    cg.restoreClip();
                    cg.drawImage(ComicScenes.pageImages[i][2], ComicScenes.bubblePos[0] >> 8, ComicScenes.bubblePos[1] >> 8, 3);
                    cg.drawImage(ComicScenes.pageImages[i][3], ComicScenes.bubblePosB[0] >> 8, ComicScenes.bubblePosB[1] >> 8, 3);
                    cg.restoreClip();
                    cg.clipRect(0, ComicScenes.sceneOrigin[1], 180 + (ComicScenes.imageWidth >> 4) + (ComicScenes.nextImageWidth >> 1), 320);
                    cg.drawImage(ComicScenes.pageImages[i][4], ComicScenes.ballRoofPos[0] >> 8, ComicScenes.ballRoofPos[1] >> 8, 0);
                    cg.restoreClip();
                    return;
                case 7:
                    cg.drawImage(ComicScenes.pageImages[i][0], ComicScenes.fiberPos[0] >> 8, ComicScenes.fiberPos[1] >> 8, 24);
                    cg.setColor(-5326);
                    cg.fillRect(ComicScenes.ringPosA[0] >> 8, ComicScenes.sceneOrigin[0] + ComicScenes.ringPosA[1] >> 8, ComicScenes.pageImages[i][3].getWidth(), ComicScenes.pageImages[i][3].getHeight());
                    x = ComicScenes.ringPosA[0] >> 8;
                    n = ComicScenes.ringPosA[1] >> 8;
                    width = ComicScenes.pageImages[i][3].getWidth();
                    height = ComicScenes.pageImages[i][3].getHeight();
                    SpriteSheet.drawGlow(cg, -891639, x + (width >> 1), n + (height >> 1), 4, ComicScenes.sceneOrigin[0] + ComicScenes.ringPosA[0] >> 8, ComicScenes.ringPosA[1] >> 8, width, height);
                    cg.drawImage(ComicScenes.pageImages[i][1], (ComicScenes.ringPosB[0] >> 8) + (ComicScenes.pageImages[i][3].getWidth() >> 1), (ComicScenes.ringPosB[1] >> 8) + (ComicScenes.pageImages[i][3].getHeight() >> 1), 3);
                    if (ComicScenes.cloudsReleased) {
                        // Starting from unit scale 256, the image grows slightly on every paint
                        // inside ringPosC's clip.
                        cg.setScale(ComicScenes.frameCounter, ComicScenes.frameCounter);
                        ++ComicScenes.frameCounter;
                    }
                    cg.setClip(ComicScenes.ringPosC[0] >> 8, ComicScenes.ringPosC[1] >> 8, ComicScenes.pageImages[i][3].getWidth(), ComicScenes.pageImages[i][3].getHeight());
                    cg.drawImage(ComicScenes.pageImages[i][2], (ComicScenes.ringPosA[0] >> 8) + (ComicScenes.pageImages[i][2].getWidth() >> 1), (ComicScenes.ringPosA[1] >> 8) + (ComicScenes.pageImages[i][3].getHeight() - (ComicScenes.pageImages[i][2].getHeight() >> 1)), 3);
                    cg.setScale(256, 256);
                    cg.drawImage(ComicScenes.pageImages[i][3], ComicScenes.ringPosC[0] >> 8, ComicScenes.ringPosC[1] >> 8, 0);
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Paints the current state. In state 4 the wipe and the closing bars are drawn here on top of
     * drawStage's output.
     */
    static void paintScreen(WrappedGraphics cg) {
        switch (CircuitCanvas.state) {
            case 1:
                if (SpriteSheet.sprites[0] == null) {
                    break;
                }
                // Splash: white background with image 0 centred on screen.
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
                    // A black backdrop sits behind the page until the closing band takes over.
                    if (!ComicScenes.panelStarted) {
                        cg.setColor(-16777216);
                        cg.fillRect(0, ComicScenes.sceneOrigin[1] - (ComicScenes.sceneOrigin[1] >> 2), 240, ComicScenes.imageHeight + (ComicScenes.sceneOrigin[1] >> 1));
                    }
                    if (ComicScenes.transitionActive) {
                        // wipe from the current page to the next one in four vertical strips
                        int t = (int) (System.currentTimeMillis() - (CircuitCanvas.totalPausedMs + (ComicScenes.stageDurations[ComicScenes.stageIndex] - 2000)));
                        for (int i = 0; i < 4; i++) {
                            // The screen is split into four 61 px strips (244 px, covering 240).
                            // Each strip starts 250 ms after the previous one, and des = 2 * (61 *
                            // (t - 250i) / 2000) reaches the full 61 px about 1017 ms after its
                            // start. Example: strip 0 at t = 500 shows 2 * 15 = 30 px of the next
                            // page. Strip 3 finishes near 1770 ms, inside the 2000 ms window.
                            int des = Math.max(0, 61 * (t - (i * (500 >> 1))) / 2000) << 1;
                            if (des > 0 && !ComicScenes.panelStarted) {
                                cg.setClip(i * 61, 0, des, 320);
                                drawStage(cg, ComicScenes.stageIndex + 1);
                            }
                            if (des < 61 && !ComicScenes.panelStarted) {
                                cg.setClip((i * 61) + des, 0, 61 - des, 320);
                                drawStage(cg, ComicScenes.stageIndex);
                            }
                        }
                        cg.setClip(0, 0, 240, 320);
                    } else if (!ComicScenes.panelStarted) {
                        drawStage(cg, ComicScenes.stageIndex);
                    }
                    // Closing: two bars grow inward by panelOffset. Once panelStarted is set, a
                    // single band shrinks vertically by panelSlideY and slides right by
                    // panelShift.
                    if (ComicScenes.sceneEnded) {
                        cg.setClip(0, 0, 240, 320);
                        cg.setRGB(0, 0, 0);
                        if (!ComicScenes.panelStarted) {
                            cg.fillRect(0, ComicScenes.sceneOrigin[1] - (ComicScenes.sceneOrigin[1] >> 2), 240, ComicScenes.panelOffset);
                            cg.fillRect(0, ComicScenes.sceneOrigin[1] + (ComicScenes.sceneOrigin[1] >> 2) + ComicScenes.imageHeight - ComicScenes.panelOffset, 240, ComicScenes.panelOffset);
                        } else {
                            cg.fillRect(ComicScenes.panelShift, ComicScenes.sceneOrigin[1] - (ComicScenes.sceneOrigin[1] >> 2) + ComicScenes.panelSlideY, 240, ComicScenes.imageHeight + (ComicScenes.sceneOrigin[1] >> 1) - (ComicScenes.panelSlideY << 1));
                        }
                    }
                } catch (Exception ex2) {
                }

                // The clip is reset outside the try, so the transition overlay covers the full
                // screen even when page drawing threw.
                cg.setClip(0, 0, 240, 320);
                CircuitCanvas.drawTransition(cg, 0, -1);
                break;
            case 5:
                cg.setClip(0, 0, 240, 320);
                CircuitScreen.paintBackground(cg);
                if (ComicScenes.scrolling) {
                    int scrollStep = SpriteSheet.sprites[29].getWidth();
                    // The right-moving row starts one strip width to the left so no gap opens at
                    // the left edge. The left-moving row below instead runs one strip width past
                    // the right edge.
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
