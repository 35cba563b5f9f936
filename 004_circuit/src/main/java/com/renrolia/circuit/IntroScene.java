/*
 * Runs the start-up sequence as a state machine on Engine.state: a three-second logo (1), an
 * optional language menu (2), a sound menu (3), an eight-page animated intro (4) and a title stage
 * drawn by PuzzleScreen (5), which then moves to state 6. setScene prepares each state's data and
 * stores the new state number. update advances timers, menus and positions once per frame, and
 * draw renders from the same static fields. Intro positions are fixed-point pairs with 8 fraction
 * bits, moved along four-value paths {startX, startY, endX, endY}. Each page lasts its
 * pageDurations entry, and the next page's paths are built and wiped in during the last two
 * seconds. The intro ends with a curtain that closes, shrinks to the scene box and slides off to
 * the right.
 */
package com.renrolia.circuit;

import unnamed.Canvas;
import unnamed.Sprite;

/**
 * Every field and method is static, so there is one intro per loaded class. Values set by one
 * state, such as origin, frameWidth and pageIndex, are read by later states without being passed
 * along.
 */
public final class IntroScene
{
        /********************************* CONSTANTES  ****************/
        private static final int XDECOR = 64, YDECOR = 73;
        /**
         * Reference screen size in pixels, used for clips, full-width fills and the backdrop tile
         * loops in state 5. XDECOR and YDECOR (64, 73) are half of it, rounded down, and are the
         * centre the logo, the menus and the intro frame are placed around.
         */
        private static final int REF_WIDTH = 128, REF_HEIGHT = 147;


        /********************************* VARIABLES ******************/

        /**/private static boolean finished = false, inTransition = false, slideDone = false;
        /**/private static int slideAmount = 0, sceneHeight, frameWidth, frameHeight, cloudY, backdropY;
        /**/private static Sprite[][] gameImages;

        //--------------------------------------- Animaciones de paginas -------------------------------------------------------//
        private static int slideOffset = 0, wipeOffset = 0, speed, spriteSize, sparkPos[] = { -1, -1 };
        // diferenciar cada animacion por escena //
        private static int[] leftRope, rightRope, page3Path, page3Pos, page4Path, page4Pos, page4Pos2, origin;
        /**
         * Each Path array holds {startX, startY, endX, endY} and each Pos array holds the current
         * {x, y}, all shifted left by 8. They are created only when the page before theirs enters
         * its last two seconds, and setScene(5) sets them to null. labelPos is the exception: it
         * holds whole pixels.
         */
        private static int[] leftRopeTip, rightRopeTip, labelPos;
        /**
         * Five paths for page index 6, built while page 5 ends. A and B move together until A
         * reaches its end x, then B continues to page6PathEnd. D's arrival switches the motion
         * over to E.
         */
        private static int[] page6PathA, page6PathB, page6PathC, page6PathD, page6PathE;
        private static int[] page6PosA, page6PosB, page6PosC, page6PosD, page6PosE;
        /**
         * Second target for page6PosB once flowerDone is set, at pixel (51, 58).
         */
        private static final int[] page6PathEnd = { 51 << 8, 58 << 8 };
        private static int[] page7PathA, page7PathB;
        /**
         * page7PosB and page7PosC both follow page7PathB with the same speed and easing, so they
         * hold the same values. B places the yellow panel and burst, and C places the clip and the
         * image drawn inside it.
         */
        private static int[] page7PosA, page7PosB, page7PosC;

        //--------------------------------------- Duracion de cada pagina ------------------------------------------------------//
        private static final int[] pageDurations =
            {
                    8500, 5500, 7000, 9000, 6000, 7000, 7500, 8500 };

        /**
         * pageIndex stays -1 until loadImages sets it to 0, then counts pages 0 to 7. circleIndex
         * is the effect slot passed to the Animator effect calls. nextImageWidth caches the width
         * of page 6's first image for the clips in drawPage.
         */
        private static int pageIndex = -1, circleIndex, nextImageWidth;
        /**
         * animating switches draw to the four-strip wipe between pageIndex and pageIndex + 1.
         * flowerDone and flower2Done are one-way latches for page 6 and are never cleared.
         */
        private static boolean animating = false, flowerDone = false, flower2Done = false, pauseIntro =  false;
        private static boolean sparkStarted, sparkVisible, titleShown;

        /**
         * Created in setScene(4) with the band origin[1] - 11 and frameHeight + 22, which reaches
         * 11 pixels beyond the frame at top and bottom. It supplies the spark path, the spark
         * scale and the timed effects for pages 1, 3, 4 and 5.
         */
        private static Animator animator;

        /**
         * Two entries give the sound menu two items. In state 3, update treats selection 1 as
         * turning Pad off and any other selection as turning it on.
         */
        private static byte[][] soundMenu = { {4}, {5} };
        private static final String[][] pageImagePaths =
            {
                    //seccion 0 //
                    {
                            "/page_1/v1_dogkit.png",
                            "/page_1/v1_tapa.png",
                            "/page_1/v1_confetiA.png",
                            "/page_1/v1_confetiB.png",
                            "/page_1/v1_confetiC.png",
                            "/page_1/v1_nene.png",
                            "/marco.png" },

                    //seccion 1 //
                    {
                            "/page_2/v2_fondo.png",
                            "/page_2/v2_ball.png", },

                    //seccion 2 //
                    {
                            "/page_3/v3_fondo.png",
                            "/page_3/v3_nube1.png",
                            "/page_3/v3_nube2.png",
                            "/page_3/v3_nene.png",
                            "/marco.png" },

                    //seccion 3 //
                    {
                            "/page_4/v4_fondo.png",
                            "/page_4/v4_relampago.png",
                            "/page_4/v4_dogkit.png" },

                    //seccion 4 //
                    {
                            "/page_5/v5_fondo.png",
                            "/page_5/v5_nene.png",
                            "/page_5/v5_dogkit1.png",
                            "/page_5/v5_dogkit2.png" },

                    //seccion 5 //
                    {
                            "/page_6/v6_fondo.png", },

                    //seccion 6 //
                    {
                            "/page_7/v7_a.png",
                            "/page_7/v7_a_hand.png",
                            "/page_7/v7_b.png",
                            "/page_7/v7_c.png",
                            "/page_7/v7_c_hand.png" },

                    // seccion 7 //
                            {
                            "/page_8/v8_fondo.png",
                            "/page_8/v8_detalle.png",
                            "/page_8/v8_marco.png",
                    }                           };

        /*********************************************************** FLAGS **********************************************************/
        private static boolean blinkEnabled = true;
        /******************************************************** Pagina 1 **********************************************************/
        /**/private static final int[] labelOffset =
            { 48, 70 };
        /**/private static final int[] cloudPathA =
            { 106 << 8, 86 << 8, 61 << 8, 44 << 8 };
        /**/private static final int[] dogPathA =
            { 33 << 8, 64 << 8, 15 << 8, 76 << 8 };
        /**/private static final int[] dogPathB =
            { 12 << 8, 4998 << 8, -512 << 8, 23 << 8 };
        /**/private static final int[] dogPathC =
            { 19 << 8, 45 << 8, 25 << 8, 26 << 8 };
        /**/private static final int[] dogPathD =
            { 49 << 8, 48 << 8, 75 << 8, 29 << 8 };
        /******************************************************** Pagina 2 **********************************************************/
        /**/private static final int[] textBaseY =
            { 74, 76 };
        /****************************************************** Animaciones *********************************************************/
        //pagina 1 //
        private static int[] cloudPos = { cloudPathA[0], cloudPathA[1] };
        /**
         * Each dog and cloud position starts at its path's start and is replaced on every step by
         * the array Animator.moveTo returns. They are created only once, when the class loads.
         */
        private static int[] dogPos1 = { dogPathA[0], dogPathA[1] };
        private static int[] dogPos2 = { dogPathB[0], dogPathB[1] };
        private static int[] dogPos3 = { dogPathC[0], dogPathC[1] };
        private static int[] dogPos4 = { dogPathD[0], dogPathD[1] };
        // oscilacion vertical del texto, tomada de la tabla de senos //
        private static byte[] waveTable = new byte[64];

        /**
         * Fills waveTable once at class load from Gfx.sineTable. Each byte is (2 * sample) >> 16,
         * narrowed to a byte.
         */
        static
        {
                // The index i * 96 % 512 steps by 96 through a 512-entry table; for example, i = 6
                // gives 576 % 512 = 64. Since 96 * 16 = 3 * 512, the indices repeat every 16
                // steps, and both halves of the 64-byte table receive identical values.
                for (int i = 0; i < 32; i++)
                {
                        waveTable[i] = (byte) (2 * Gfx.sineTable[i * 96 % 512] >> 16);
                        waveTable[i + 32] = (byte) (2 * Gfx.sineTable[i * 96 % 512] >> 16);
                }
        }

        /**/private static int nextPageIdx, cloudScroll;

        /**
         * pageStartTime times the three-second logo. sceneStartTime, set by setScene(5), times the
         * six-second automatic exit from state 5.
         */
        private static long pageStartTime, sceneStartTime;
        /**/private static boolean sceneFinished = false, backdropVisible = false;

        //-------------------------------------------------- METODOS LOGICAS ----------------------------------------------------//

        /*
            Libera las imagenes de la pagina actual y fuerza el Garbage Collector
            Se desarrolla lazo FOR 0 hasta pagina actual, obtiene cantidad de imagenes en pagina, se setea a null las propiedades
        */
        private static void releaseImages()
        {
                // update calls this just before incrementing pageIndex, and setScene(5) calls it
                // before dropping the whole table.
                for (int i = 0; i < pageIndex; i++)
                        for (int k = 0; k < gameImages[pageIndex].length; k++)
                                gameImages[pageIndex][k] = null;
                // System.gc only asks the VM to collect; memory from the nulled sprites is
                // reclaimed only if nothing else still refers to them.
                System.gc();

        }

        /**
         * Prepares the data a state needs, then saves the old state in Engine.previousState and
         * stores sceneIndex in Engine.state. States with no case here, including 6, get only that
         * bookkeeping.
         */
        static void setScene(int sceneIndex)
        {

                switch (sceneIndex)
                {
                        case 1:
                                // State 1 resets Gfx's image set and loads the logo (index 0) plus
                                // images later states read. Among them are 13, whose frame height
                                // sizes the language menu, and 29 and 30, the backdrop rows of
                                // state 5.
                                Gfx.resetImages();
                                Gfx.loadImage(0);
                                Gfx.loadImage(1);
                                Gfx.loadImage(7);
                                Gfx.loadImage(6);
                                Gfx.loadImage(13);
                                Gfx.loadImage(19);
                                Gfx.loadImage(24);

                                Gfx.loadImage(5);
                                Gfx.loadImage(29);
                                Gfx.loadImage(30);
                                Gfx.setImagesReady(true);

                                // Starting the logo timer here lets update measure the
                                // three-second hold; update also sets it if it is still 0.
                                pageStartTime = System.currentTimeMillis();
                                Engine.stateCounter = 0;
                                break;

                        case 2:
                                // Half the length of menuLabels, used below to estimate how tall
                                // the language list would be.
                                int menuEntries = Engine.menuLabels.length >> 1;
                                CircuitScreen.setMenu(CircuitScreen.languageMenu, null);
                                // Advances the selection by one with wrap-around. For example,
                                // with 4 items, selection 3 becomes (4 + 3 + 1) % 4 = 0.
                                Menu.selected = (byte) ((Menu.itemCount + Menu.selected + 1) % Menu.itemCount);

                                // When not every row fits, the selection is kept visible. A wrap
                                // to 0 scrolls back to the top, and reaching the last visible row
                                // scrolls down one while rows remain below.
                                if (Menu.visibleRows < Menu.itemCount)
                                {
                                        if (Menu.selected == 0)
                                                Menu.scrollTop = 0;
                                        else if ((Menu.selected - Menu.scrollTop) >= (Menu.visibleRows - 1) && (Menu.scrollTop < (Menu.itemCount - Menu.visibleRows)))
                                                Menu.scrollTop++;

                                }
                                // If half the labels, stacked at image 13's frame height, would
                                // take more than 129 pixels, the cursor moves to the second half
                                // of menuLabels and column selection restarts at 0. For example, 5
                                // entries of 28 pixels give 140 > 129.
                                if (menuEntries * Gfx.images[13].getFrameHeight() > 129)
                                {
                                        Menu.cursor = Engine.menuLabels.length / 2;
                                        Menu.columnSelection[0] = 0;
                                }
                                break;

                        case 3:
                                // The menu is centred on the screen centre, with one item per
                                // soundMenu entry.
                                Menu.init(Engine.texts, soundMenu, null, (byte) 2, (short) XDECOR, (short) YDECOR, 0, soundMenu.length, 3, 0, Engine.menuStyle, Menu.layout);
                                break;

                        case 4:
                                // State 4 resets the curtain offsets and flags and builds what
                                // every page shares. frameWidth and frameHeight must already be
                                // set by loadImages.
                                slideOffset = 0;
                                wipeOffset = 0;
                                origin = new int[2];

                                // Top-left corner that centres the frame on (XDECOR, YDECOR). For
                                // example, a 100 x 90 frame gives origin (64 - 50, 73 - 45) = (14,
                                // 28).
                                origin[0] = XDECOR - (frameWidth >> 1);
                                origin[1] = YDECOR - (frameHeight >> 1);
                                // Engine.stateTime marks the start of the current page. Every page
                                // timer in update and draw measures from it, and update resets it
                                // at each page change.
                                Engine.stateTime = System.currentTimeMillis();
                                animator = new Animator(10, 512, 2000, origin[1] - 11, frameHeight + 22);

                                // Height of the scene box that the closing curtain shrinks down
                                // to. setScene(5) also uses it to place the backdrop rows.
                                sceneHeight = Gfx.boxData[Gfx.boxIndex[0]][4];

                                slideAmount = 0;

                                // speed divides the curtain steps (14 / 2 = 7 and 64 / 2 = 32
                                // pixels per frame) and is the move argument for pages 6 and 7.
                                // spriteSize scales the page 3 particle values.
                                speed = 2;
                                circleIndex = 1;
                                spriteSize = 4;

                                sparkStarted = false;
                                sparkVisible = false;
                                titleShown = false;

                                finished = false;
                                sceneFinished = false;

                                break;

                        case 5:
                                // State 5 starts the puzzle timer and releases the intro's images
                                // and arrays, since state 4 is left at this point.
                                PuzzleScreen.startTime = System.currentTimeMillis();

                                releaseImages();

                                // destruir animacion //
                                if (Animator.isActive() && animator != null)
                                {
                                        animator = null;
                                }

                                // State 4 must not be entered after this point. waveTable and the
                                // dog and cloud positions are only created when the class loads,
                                // and they are set to null below.
                                gameImages = null;
                                origin = null;

                                cloudPos = null;

                                dogPos1 = null;
                                dogPos2 = null;
                                dogPos3 = null;
                                dogPos4 = null;

                                sparkPos = null;
                                leftRope = null;
                                rightRope = null;
                                leftRopeTip = null;
                                rightRopeTip = null;
                                labelPos = null;

                                waveTable = null;
                                page3Path = null;
                                page3Pos = null;

                                page4Pos2 = null;
                                page4Path = null;
                                page4Pos = null;

                                page6PathA = null;
                                page6PathB = null;
                                page6PathC = null;
                                page6PathD = null;
                                page6PathE = null;

                                page6PosA = null;
                                page6PosB = null;
                                page6PosC = null;
                                page6PosD = null;
                                page6PosE = null;

                                page7PathA = null;
                                page7PosA = null;
                                page7PathB = null;
                                page7PosB = null;
                                page7PosC = null;

                                // Pad is reset and cleared before collection. It is refilled with
                                // entries 0, 1 and 2 in mode 3 only when the sound menu left
                                // Pad.active set.
                                Pad.reset();
                                Pad.clear();
                                System.gc();

                                if (Pad.active)
                                {
                                        Pad.add((byte) 0);
                                        Pad.add((byte) 1);
                                        Pad.add((byte) 2);
                                        Pad.setMode(3);
                                }

                                Pad.show((byte) 0, true, 0);

                                // Starts the six-second timer that update uses to leave state 5 on
                                // its own.
                                sceneStartTime = System.currentTimeMillis();
                                // These centre the two backdrop rows in the bands above and below
                                // the scene box. For example, sceneHeight 64 gives cloudY = 73 -
                                // ((147 - 41) >> 1) = 20 and backdropY = 105 + ((147 - 105) >> 1)
                                // = 126.
                                cloudY = YDECOR - ((REF_HEIGHT - (YDECOR - (sceneHeight >> 1))) >> 1);
                                backdropY = YDECOR + (sceneHeight >> 1) + ((REF_HEIGHT - (YDECOR + (sceneHeight >> 1))) >> 1);
                                // The backdrop stays hidden until update sees
                                // PuzzleScreen.introStage reach 2.
                                backdropVisible = false;
                                break;

                        default:
                                break;

                }
                // previousState keeps the state being left. Engine.state switches only after the
                // case above has prepared the new state's data.
                Engine.previousState = Engine.state;
                Engine.state = sceneIndex;

        } //end setScene 

        /**
         * Loads page 0's seven images and returns the next state. It returns 4 to play the intro,
         * or 5 to go straight to the title stage if any load throws.
         */
        private static byte loadImages()
        {
                pageIndex = 0;
                // Eight rows of six slots. Rows after 0 keep fixed-length null slots until filled
                // outside this method, and update checks the first slot of the next row to decide
                // whether to start a Preloader.
                gameImages = new Sprite[pageImagePaths.length][6];

                // Row 0 is replaced by an exact-size row because page 0 has seven images, and slot
                // 6, the frame, is read below.
                gameImages[pageIndex] = new Sprite[pageImagePaths[pageIndex].length];

                for (int j = 0; j < gameImages[pageIndex].length; j++)
                {
                        try
                        {
                                gameImages[pageIndex][j] = Sprite.load(pageImagePaths[pageIndex][j]);
                        }
                        catch (Exception ex)
                        {
                                // The first failing load ends the loop at once. Images already
                                // loaded stay in row 0, and the caller moves straight to state 5.
                                return 5;
                        }
                }

                // The frame image in slot 6 sets frameWidth and frameHeight. These size origin,
                // the black band, both curtains and most page clips.
                frameWidth = gameImages[pageIndex][6].getWidth();
                frameHeight = gameImages[pageIndex][6].getHeight();

                // Registers Pad entries 8, 7 and 6 in mode 3, then shows entry 3 with false and 0
                // for the intro.
                Pad.add((byte) 8);
                Pad.add((byte) 7);
                Pad.add((byte) 6);

                Pad.setMode(3);

                Pad.show((byte) 3, false, 0);
                return 4;

        }

        /**
         * Advances the current state once per frame. Input and timers may call Engine.setState and
         * return at once. Each intro frame first starts any needed preload, then checks the page
         * timing, then runs either the page's motion or the closing curtain.
         */
        static void update()
        {
                switch (Engine.state)
                {

                        case 1: //%%% esperar 3 segundos para saltar logo
                                // Nothing happens until Gfx has the logo image. pageStartTime is
                                // set here if setScene(1) left it at 0.
                                if (Gfx.images[0] != null)
                                {
                                        if (pageStartTime == 0)
                                                pageStartTime = System.currentTimeMillis();

                                        // Once more than 3000 ms have passed, the language is
                                        // resolved and, when no menu is needed, the texts are
                                        // loaded and the sound menu follows.
                                        if (System.currentTimeMillis() - pageStartTime > 3000)
                                        {

                                                Music.record("CIRCUITSYS", 1);
                                                Music.refresh();
                                                // language -1 means no language chosen yet.
                                                // Detection tries "/lang-COUNTRY.lng" first, then
                                                // "/lang.lng" (e.g. "/es-AR.lng", then "/es.lng"),
                                                // and falls back to the language menu when nothing
                                                // matches. The strings and state 3 then wait for
                                                // that menu.
                                                boolean askLanguage = false;
                                                if (Engine.language == -1)
                                                {
                                                        Circuit.checkLanguage();
                                                        // In the empty-language path, Engine.language stays
                                                        // 0 while the language menu is shown.
                                                        Engine.language = 0;
                                                        if (Circuit.ms_zLanguage == null || Circuit.ms_zLanguage.equals(""))
                                                        {
                                                                askLanguage = true;
                                                                Engine.setState(2);
                                                        }
                                                        else
                                                        {
                                                                Engine.language = -1;
                                                                for (int i = 0; i < Engine.languageFiles.length; i++)
                                                                {
                                                                        if (("/" + Circuit.ms_zLanguage + "-" + Circuit.ms_zCountry + ".lng").equals(Engine.languageFiles[i]))
                                                                        {
                                                                                Engine.language = i;
                                                                                break;
                                                                        }
                                                                }
                                                                if (Engine.language == -1)
                                                                {
                                                                        for (int i = 0; i < Engine.languageFiles.length; i++)
                                                                        {
                                                                                if (("/" + Circuit.ms_zLanguage + ".lng").equals(Engine.languageFiles[i]))
                                                                                {
                                                                                        Engine.language = i;
                                                                                        break;
                                                                                }
                                                                        }
                                                                }
                                                                askLanguage = Engine.language == -1;
                                                                if (askLanguage)
                                                                        Engine.setState(2);
                                                        }
                                                        // After detection, 0 is recorded under CIRCUITSYS
                                                        // whether or not the menu is needed; 1 was recorded
                                                        // before the hold ended.
                                                        Music.record("CIRCUITSYS", 0);
                                                }

                                                if (!askLanguage)
                                                {
                                                        // When Engine.language was already set on entry,
                                                        // detection is skipped and its stored index is used
                                                        // as it is.
                                                        Music.loadTexts(Engine.languageFiles[Engine.language], 0, Engine.texts);

                                                        Engine.setState(3);
                                                }
                                        }
                                }
                                break;

                        case 2: //%%% menu
                                // Confirm keys 5, 4 and 15, or a pointer press, take the current
                                // choice before Menu.update runs this frame.
                                if (Engine.isKeyPressed((byte) 5, true) || Engine.isKeyPressed((byte) 4, true) || Engine.isKeyPressed((byte) 15, true) || Engine.isPointerPressed(0))
                                {

                                        // With a single item, the language comes from the column
                                        // selection; otherwise it comes from the selected row.
                                        // Column 0 of the chosen languageMenu row is the index
                                        // into languageFiles.
                                        if (Menu.itemCount == 1)
                                                Engine.language = CircuitScreen.languageMenu[Menu.columnSelection[0]][0];
                                        else
                                                Engine.language = CircuitScreen.languageMenu[Menu.selected][0];
                                        Music.loadTexts(Engine.languageFiles[Engine.language], 0, Engine.texts);
                                        Music.record("CIRCUITSYS", 0);
                                        Engine.setState(3);
                                        return;
                                }
                                Menu.update();
                                if (Menu.itemCount == 1 && (Menu.moved || Menu.confirmed))
                                {
                                        // In single-item mode, a move or confirm points the cursor
                                        // at the matching label in the second half of menuLabels.
                                        // For example, 10 labels and column 2 give 5 + 2 = 7.
                                        Menu.cursor = (byte) ((Engine.menuLabels.length >> 1) + Menu.columnSelection[0]);
                                        Menu.scrolling = false;
                                }
                                // Same choice as the key path above, for confirmations that
                                // Menu.update detected.
                                if (Menu.confirmed)
                                {
                                        if (Menu.itemCount == 1)
                                                Engine.language = CircuitScreen.languageMenu[Menu.columnSelection[0]][0];
                                        else
                                                Engine.language = CircuitScreen.languageMenu[Menu.selected][0];

                                        Music.loadTexts(Engine.languageFiles[Engine.language], 0, Engine.texts);
                                        Music.record("CIRCUITSYS", 0);
                                        Engine.setState(3);
                                        return;
                                }

                                break;

                        case 3: //%%% menu
                                Menu.update();

                                if (Menu.confirmed)
                                {
                                        // Item 1 disables Pad with step 0; any other item enables
                                        // it at the last entry of Pad.steps.
                                        if (Menu.selected == 1)
                                        {
                                                Pad.active = false;
                                                Pad.step = 0;
                                        }
                                        else
                                        {
                                                Pad.active = true;
                                                Pad.step = Pad.steps.length - 1;
                                        }
                                        // loadImages runs before Engine.setState, and its return
                                        // value picks 4 or 5. This way frameWidth and frameHeight
                                        // are known before the intro state starts.
                                        Engine.setState(loadImages());
                                        return;
                                }

                                break;

                        case 4: //%%% Introduccion

                                // Any key skips the intro: the page stops advancing and the
                                // closing curtain starts. slideOffset is zeroed only on the first
                                // press, so further presses during the curtain do not restart it.
                                if (Engine.isKeyPressed((byte) 5, true) || Engine.isKeyPressed((byte) 4, true) || Engine.isKeyPressed((byte) 15, true) || Engine.isAnyKeyPressed(true, false))
                                {
                                        if (!finished)
                                        {
                                                slideOffset = 0;
                                        }
                                        finished = true;
                                        sceneFinished = true;
                                        return;
                                }

                                // Any exception in the intro update is caught here and ends this
                                // frame's update silently. One example is reading the width of a
                                // next-page image that is still null.
                                try {

                                        // While a next page exists, a new Preloader is started
                                        // whenever that page's first image is still null.
                                        // nextPageIdx is the value getNextPageIndex returns.
                                        if (pageIndex < 7)
                                        {
                                                nextPageIdx = pageIndex + 1;
                                                if (gameImages[nextPageIdx][0] == null)
                                                {
                                                        Preloader preload = new Preloader();
                                                        preload.start();
                                                }
                                        }

                                        if (!finished)
                                        {

                                                // During the last 2000 ms of a page, the next page's
                                                // paths are built; page 0 lasts 8500 ms, so this
                                                // starts 6500 ms in. The arrays are rebuilt on every
                                                // frame of that window, so their positions stay at
                                                // the path starts until the page actually changes.
                                                if ((Engine.stateTime + pageDurations[pageIndex]) - 2000 < System.currentTimeMillis())
                                                {
                                                        // Only pages 0, 1, 2 and 6 hand over with the strip
                                                        // wipe. The changes into pages 4, 5 and 6 are cuts,
                                                        // and page 7 has no next page.
                                                        if (pageIndex != 3 && pageIndex != 4 && pageIndex != 5 && pageIndex != 7)
                                                                animating = true;

                                                        // Cases name the page about to start, so case 2
                                                        // builds data while pageIndex is 1. Pages 1 and 5
                                                        // need no new arrays here.
                                                        switch (pageIndex + 1)
                                                        {

                                                                case 2:
                                                                        // The two rope paths start at the frame's top-left
                                                                        // and top-right corners and end at x 51 and 74 on
                                                                        // the same row. The tips copy the starts, and update
                                                                        // moves only their x.
                                                                        leftRope = new int[]
                                                                            {   (XDECOR - (frameWidth >> 1)) << 8, (YDECOR - (frameHeight >> 1)) << 8, 51 << 8, (YDECOR - (frameHeight >> 1)) << 8 };

                                                                        rightRope = new int[]
                                                                            {   (XDECOR + (frameWidth >> 1)) << 8, (YDECOR - (frameHeight >> 1)) << 8, 74 << 8, (YDECOR - (frameHeight >> 1)) << 8 };

                                                                        leftRopeTip = new int[]
                                                                            {   leftRope[0], leftRope[1] };

                                                                        rightRopeTip = new int[]
                                                                            {   rightRope[0], rightRope[1] };
                                                                        // labelPos is in whole pixels: x starts at XDECOR +
                                                                        // 18 = 82 and y at textBaseY[1] = 76.
                                                                        labelPos = new int[]
                                                                            { (18 + XDECOR), textBaseY[1] };

                                                                        break;

                                                                case 3: //PAGINA 3
                                                                        // Starts one frame width left of XDECOR and ends at
                                                                        // origin[0], at y 70. For example, frameWidth 100
                                                                        // gives x from -36 to 14.
                                                                        page3Path = new int[]
                                                                            {   (XDECOR - frameWidth) << 8, 70 << 8, origin[0] << 8, 70 << 8 };
                                                                        page3Pos = new int[]
                                                                            { page3Path[0], page3Path[1] };

                                                                        break;

                                                                case 4: //PAGINA 4
                                                                        // Whole-pixel anchor (49, YDECOR) for the shaking
                                                                        // dog sprite drawn in drawPage case 4.
                                                                        page4Pos = new int[]
                                                                            {

                                                                                            49, YDECOR
                                                                        };

                                                                        // frameWidth + (REF_WIDTH - frameWidth) equals
                                                                        // REF_WIDTH. The slide therefore starts at x 128, 5%
                                                                        // of the frame height below YDECOR, and ends at
                                                                        // (XDECOR + frameWidth / 4, YDECOR).
                                                                        page4Path = new int[]
                                                                            {   (frameWidth + (REF_WIDTH - frameWidth)) << 8, (YDECOR + (frameHeight * 5 / 100)) << 8,
                                                                                            XDECOR + (frameWidth >> 2) << 8, YDECOR << 8 };
                                                                        page4Pos2 = new int[]
                                                                            { page4Path[0], page4Path[1] };

                                                                        break;

                                                                case 6: //PAGINA 6
                                                                        // Caches the width of page 6's first image for
                                                                        // drawPage's clips. If that image is not loaded yet,
                                                                        // the old value is kept.
                                                                        if (gameImages[pageIndex + 1][0] != null)
                                                                                nextImageWidth = gameImages[pageIndex + 1][0].getWidth();

                                                                        // A starts at XDECOR plus one and a half frame
                                                                        // widths and ends at x 32 - frameWidth / 16. B
                                                                        // starts further right by half the width of page 6's
                                                                        // second image and ends at (38, 61).
                                                                        page6PathA = new int[]
                                                                            {   ((XDECOR + frameWidth) + (frameWidth >> 1)) << 8,
                                                                                            YDECOR << 8, (32 - (frameWidth >> 4)) << 8,
                                                                                            ((YDECOR - frameHeight) >> 1) << 8 };

                                                                        page6PathB = new int[]
                                                                            {   ((XDECOR + frameWidth) + (frameWidth >> 1) + (gameImages[pageIndex + 1][1].getWidth() >> 1)) << 8,
                                                                                            61 << 8, 38 << 8,
                                                                                            61 << 8 };
                                                                        page6PosB = new int[]
                                                                            { page6PathB[0], page6PathB[1] };

                                                                        // C drops in from above, starting half a frame
                                                                        // height plus one pixel above y 0, down to YDECOR at
                                                                        // x XDECOR. D rises from half a frame height below
                                                                        // REF_HEIGHT up to YDECOR.
                                                                        page6PathC = new int[]
                                                                            { XDECOR << 8, -((frameHeight >> 1) + 1) << 8, XDECOR << 8,
                                                                                            YDECOR << 8 };
                                                                        page6PathD = new int[]
                                                                            { (96 + (frameWidth >> 4)) << 8,
                                                                                            (REF_HEIGHT + (frameHeight >> 1)) << 8,
                                                                                            (96 + (frameWidth >> 4)) << 8, YDECOR << 8 };
                                                                        page6PosA = new int[]
                                                                            { page6PathA[0], page6PathA[1] };

                                                                        page6PosC = new int[]
                                                                            { page6PathC[0], page6PathC[1] };

                                                                        page6PosD = new int[]
                                                                            { page6PathD[0], page6PathD[1] };

                                                                        // E starts at x 87, half a frame height above
                                                                        // origin[1].
                                                                        page6PathE = new int[]
                                                                            { 87 << 8, (origin[1] - (frameHeight >> 1)) << 8,
                                                                                            5701632, 58 << 8 };
                                                                        page6PosE = new int[]
                                                                            { page6PathE[0], page6PathE[1] };
                                                                        break;

                                                                case 7: //PAGINA 7
                                                                        // A enters from one frame width left of XDECOR to
                                                                        // XDECOR + frameWidth / 2, keeping y at the frame's
                                                                        // top. B starts to the right of the frame and ends
                                                                        // at (46, 67), and C is placed at the same start.
                                                                        page7PathA = new int[]
                                                                            {   (XDECOR - frameWidth) << 8, (YDECOR - (frameHeight >> 1)) << 8,
                                                                                            XDECOR + (frameWidth >> 1) << 8, (YDECOR - (frameHeight >> 1)) << 8 };
                                                                        page7PosA = new int[]
                                                                            { page7PathA[0], page7PathA[1] };

                                                                        page7PathB = new int[]
                                                                            {   (XDECOR + frameWidth + (gameImages[pageIndex][2].getWidth() >> 1)) << 8,
                                                                                            67 << 8,
                                                                                            46 << 8,
                                                                                            67 << 8 };
                                                                        page7PosB = new int[]
                                                                            { page7PathB[0], page7PathB[1] };

                                                                        page7PosC = new int[]
                                                                            { page7PathB[0], page7PathB[1] };

                                                                        break;
                                                                default:
                                                                        break;

                                                        }
                                                }

                                                // At a page change, the timer restarts, the wipe
                                                // stops and pageIndex moves on. After page 7, the
                                                // intro is marked finished instead.
                                                if (Engine.stateTime + pageDurations[pageIndex] < System.currentTimeMillis())
                                                {
                                                        Engine.stateTime = System.currentTimeMillis();
                                                        animating = false;

                                                        if (pageIndex < 7)
                                                        {

                                                                releaseImages();

                                                                pageIndex++;
                                                                // Entering page 4 vibrates for 1000 ms, and entering
                                                                // page 5 clears particle group 0, which page 3
                                                                // filled. Entering page 7 zeroes slideOffset, which
                                                                // page 0's opening curtain advanced, so the closing
                                                                // curtain starts from zero.
                                                                if (pageIndex == 4)
                                                                {
                                                                        Engine.vibrate(1000);
                                                                }
                                                                else if (pageIndex == 5)
                                                                {
                                                                        Gfx.clearParticles(0);
                                                                }
                                                                else if (pageIndex == 7)
                                                                {
                                                                        slideOffset = 0;
                                                                }

                                                        }
                                                        else
                                                        {
                                                                finished = true;
                                                        }
                                                }

                                        }

                                        if (!finished)
                                        {
                                                switch (pageIndex)
                                                {
                                                        case 0:
                                                                // Page 0 motion starts 200 ms in. The cloud waits
                                                                // until 15% of the page, 15 * (8500 / 100) = 1275
                                                                // ms.
                                                                if (Engine.stateTime + 200 < System.currentTimeMillis())
                                                                {
                                                                        dogPos1 = Animator.moveTo(dogPos1[0], dogPos1[1], dogPathA[0], dogPathA[1], dogPathA[2], dogPathA[3], 16, false);
                                                                        dogPos2 = Animator.moveTo(dogPos2[0], dogPos2[1], dogPathB[0], dogPathB[1], dogPathB[2], dogPathB[3], 18, false);
                                                                        dogPos3 = Animator.moveTo(dogPos3[0], dogPos3[1], dogPathC[0], dogPathC[1], dogPathC[2], dogPathC[3], 18, false);
                                                                        dogPos4 = Animator.moveTo(dogPos4[0], dogPos4[1], dogPathD[0], dogPathD[1], dogPathD[2], dogPathD[3], 18, false);

                                                                        // el (pageDurations[pageIndex] / 100) divide el tiempo en porcentajes para activar el
                                                                        //  desplazamiento dentro del intervalo de tiempo de la pagina
                                                                        if (Engine.stateTime + 15 * (pageDurations[pageIndex] / 100) < System.currentTimeMillis())
                                                                        {
                                                                                cloudPos = Animator.moveTo(cloudPos[0], cloudPos[1], cloudPathA[0], cloudPathA[1], cloudPathA[2], cloudPathA[3], 16, false);
                                                                        }
                                                                }

                                                                // The spark path starts 2000 ms before page 0 ends.
                                                                // Its total span is pageDurations[1] + 2000 = 7500
                                                                // ms, so it can continue through page 1.
                                                                if (System.currentTimeMillis() - Engine.stateTime > pageDurations[pageIndex] - 2000)
                                                                {
                                                                        int time = ((int) (System.currentTimeMillis() - Engine.stateTime)) - (pageDurations[pageIndex] - 2000);
                                                                        int duration = pageDurations[pageIndex + 1] + 2000;
                                                                        sparkPos = animator.pointAt(time, duration, frameWidth);

                                                                }

                                                                if (!titleShown)
                                                                        titleShown = true;
                                                                break;

                                                        case 1:
                                                                // Adding 2000 makes the time passed to pointAt
                                                                // continue across the page change: page 0 ends at
                                                                // 2000, and page 1 starts at 2000 within a span of
                                                                // 5500 + 2000 + 1 = 7501 ms.
                                                                int time = (int) (System.currentTimeMillis() - Engine.stateTime + 2000);
                                                                int duration = pageDurations[pageIndex] + 2000 + 1;
                                                                sparkPos = animator.pointAt(time, duration, frameWidth);
                                                                // In page 1's last 2000 ms, the label starts moving
                                                                // from x 82 toward 46 over pageDurations[2] + 2000 =
                                                                // 9000 ms. Page 2 passes elapsed + 2000, so the
                                                                // motion continues without a jump.
                                                                if (System.currentTimeMillis() - Engine.stateTime > pageDurations[pageIndex] - 2000)
                                                                {
                                                                        labelPos[0] = (int) Animator.interpolate((18 + XDECOR), (XDECOR - 18), System.currentTimeMillis() - Engine.stateTime - (pageDurations[pageIndex] - 2000), pageDurations[2] + 2000);
                                                                        // Vertical bob: y is 78 plus a waveTable byte. The
                                                                        // index advances every third frame and wraps after
                                                                        // 64 entries.
                                                                        labelPos[1] = textBaseY[1] + 2 + waveTable[(Engine.frameCount / 3) % waveTable.length];
                                                                }
                                                                break;

                                                        case 2:
                                                                // Rope tips move from their start x to their end x
                                                                // across the whole 7000 ms of page 2. The label
                                                                // keeps the motion begun on page 1.
                                                                leftRopeTip[0] = (int) Animator.interpolate(leftRope[0], leftRope[2], System.currentTimeMillis() - Engine.stateTime, pageDurations[pageIndex]);
                                                                rightRopeTip[0] = (int) Animator.interpolate(rightRope[0], rightRope[2], System.currentTimeMillis() - Engine.stateTime, pageDurations[pageIndex]);
                                                                labelPos[0] = (int) Animator.interpolate((18 + XDECOR), (XDECOR - 18), System.currentTimeMillis() - Engine.stateTime + 2000, pageDurations[2] + 2000);
                                                                labelPos[1] = textBaseY[1] + 2 + waveTable[(Engine.frameCount / 3) % waveTable.length];

                                                                break;

                                                        case 3:
                                                                // Page 3 (9000 ms) starts effect 1 in the
                                                                // circleIndex slot on every frame. drawPage shows
                                                                // the lightning image while that effect is on.
                                                                animator.startEffect(circleIndex, 1, 20, 500, true);
                                                                sparkVisible = animator.isEffectOn(1);
                                                                int baseY = origin[1];
                                                                // lapHeight climbs from 0 to 63 across the page; for
                                                                // example, 4500 ms gives 63 * 4500 / 9000 = 31.
                                                                int lapHeight = (int) (63 * (System.currentTimeMillis() - Engine.stateTime)) / pageDurations[pageIndex];

                                                                // As lapHeight grows, the bounds passed to
                                                                // Engine.randomInt shrink. At lapHeight 0 the three
                                                                // layers use 65, 32 and 22; at 63 they use 2, 1 and
                                                                // 1. Each layer makes 6, 4 or 2 draws per frame.
                                                                int splashesCount1 = lapHeight / 2;
                                                                int splashesCount2 = lapHeight / 3;

                                                                int attempt = 0;
                                                                for (attempt = 0; attempt < 6; attempt++)
                                                                {
                                                                        if (Engine.randomInt(64 - lapHeight + 1) == 0)
                                                                        {
                                                                                // All three layers spawn at random x from 0 to 144,
                                                                                // at the frame's top edge, into particle group 0.
                                                                                // Each later layer doubles the spriteSize values and
                                                                                // uses a lighter colour.
                                                                                Gfx.addParticle(Engine.randomRange(0, 144) << 8, baseY << 8, -spriteSize << 8, (spriteSize << 1) << 8, (byte) 0, 0xff8d849e);
                                                                        }
                                                                }

                                                                for (attempt = 0; attempt < 4; attempt++)
                                                                {
                                                                        if (Engine.randomInt(32 - splashesCount1) == 0)
                                                                        {
                                                                                Gfx.addParticle(Engine.randomRange(0, 144) << 8, origin[1] << 8, -(spriteSize << 1) << 8, spriteSize << 2 << 8, (byte) 0, 0xffa39bb1);
                                                                        }
                                                                }

                                                                for (attempt = 0; attempt < 2; attempt++)
                                                                {
                                                                        if (Engine.randomInt(21 - splashesCount2 + 1) == 0)
                                                                        {
                                                                                Gfx.addParticle(Engine.randomRange(0, 144) << 8, origin[1] << 8, -(spriteSize << 2) << 8, (spriteSize << 3) << 8, (byte) 0, 0xffd8d4e1);
                                                                        }
                                                                }

                                                                // The dog slides in along page3Path after 10% of the
                                                                // page, which is 900 ms.
                                                                if ((Engine.stateTime + pageDurations[pageIndex] * 10 / 100) < System.currentTimeMillis())
                                                                        page3Pos = Animator.moveEased(page3Pos[0], page3Pos[1], page3Path[0], page3Path[1], page3Path[2], page3Path[3], 36, (byte) 3, false);

                                                                break;

                                                        case 4:
                                                                // Page 4 lasts 6000 ms. sparkStarted is set once,
                                                                // after 20% of the page (1200 ms).
                                                                if (!sparkStarted && Engine.stateTime + 20 * (pageDurations[pageIndex] / 100) < System.currentTimeMillis())
                                                                {
                                                                        sparkStarted = true;
                                                                }

                                                                animator.updateEffect(circleIndex, 0);
                                                                // blink intro //
                                                                if ((Engine.stateTime + 1000) < System.currentTimeMillis())
                                                                {
                                                                        blinkEnabled = false;
                                                                        page4Pos2 = Animator.moveTo(page4Pos2[0], page4Pos2[1], page4Path[0], page4Path[1], page4Path[2], page4Path[3], 8, false);
                                                                }
                                                                break;

                                                        case 5:

                                                                // Page 5 lasts 7000 ms. From 40% of the page (2800
                                                                // ms), effect 2 is started on every frame. Until it
                                                                // reports on, nine particles per frame are added to
                                                                // group 1.
                                                                if ((Engine.stateTime + 40 * (pageDurations[pageIndex] / 100)) < System.currentTimeMillis())
                                                                        animator.startEffect(circleIndex, 2, 20, 25, true);

                                                                if (!animator.isEffectOn(2))
                                                                {
                                                                        for (int i = 0; i < 9; i++)
                                                                        {
                                                                                Gfx.addParticle(Engine.random.nextInt() % (6 << 8) << 8, Engine.random.nextInt() % 882 << 8, 12 << 8, 12 << 8, (byte) 1, 0xffffffff);
                                                                        }
                                                                }

                                                                break;

                                                        case 6:
                                                                // A and B move together until A's whole-pixel x
                                                                // reaches its end x. From then on, B alone eases
                                                                // from its path end to page6PathEnd.
                                                                if (!flowerDone)
                                                                {
                                                                        page6PosA = Animator.moveEased(page6PosA[0], page6PosA[1], page6PathA[0], page6PathA[1], page6PathA[2], page6PathA[3], speed, (byte) 2, false);
                                                                        page6PosB = Animator.moveEased(page6PosB[0], page6PosB[1], page6PathB[0], page6PathB[1], page6PathB[2], page6PathB[3], speed, (byte) 2, false);
                                                                }
                                                                else
                                                                        page6PosB = Animator.moveEased(page6PosB[0], page6PosB[1], page6PathB[2], page6PathB[3], page6PathEnd[0], page6PathEnd[1], 24, (byte) 3, false);

                                                                // The comparison is in whole pixels (>> 8), so
                                                                // sub-pixel remainders do not delay the switch.
                                                                if ((page6PosA[0] >> 8) == (page6PathA[2] >> 8) && flowerDone == false)
                                                                        flowerDone = true;

                                                                // C starts at 30% of 7500 ms, which is 2250 ms. D
                                                                // starts at 60% (4500 ms), and once its whole-pixel
                                                                // y reaches YDECOR, the motion passes to E.
                                                                if ((Engine.stateTime + pageDurations[pageIndex] * 30 / 100) < System.currentTimeMillis())
                                                                        page6PosC = Animator.moveEased(page6PosC[0], page6PosC[1], page6PathC[0], page6PathC[1], page6PathC[2], page6PathC[3], speed, (byte) 1, false);

                                                                if (!flower2Done)
                                                                {
                                                                        if ((Engine.stateTime + pageDurations[pageIndex] * 60 / 100) < System.currentTimeMillis())
                                                                                page6PosD = Animator.moveEased(page6PosD[0], page6PosD[1], page6PathD[0], page6PathD[1], page6PathD[2], page6PathD[3], speed, (byte) 0, false);
                                                                }
                                                                else
                                                                        page6PosE = Animator.moveEased(page6PosE[0], page6PosE[1], page6PathE[0], page6PathE[1], page6PathE[2], page6PathE[3], 16, (byte) 1, false);

                                                                if ((page6PosD[1] >> 8) == (page6PathD[3] >> 8) && !flower2Done)
                                                                        flower2Done = true;
                                                                break;

                                                        case 7: //PAGINA 7

                                                                // Page 7 lasts 8500 ms. A moves from the start,
                                                                // while B and C start after 20% (1700 ms) along the
                                                                // same path.
                                                                page7PosA = Animator.moveEased(page7PosA[0], page7PosA[1], page7PathA[0], page7PathA[1], page7PathA[2], page7PathA[3], speed, (byte) 3, false);

                                                                if ((Engine.stateTime + pageDurations[pageIndex] * 20 / 100) < System.currentTimeMillis())
                                                                {
                                                                        page7PosB = Animator.moveEased(page7PosB[0], page7PosB[1], page7PathB[0], page7PathB[1], page7PathB[2], page7PathB[3], speed, (byte) 3, false);
                                                                        page7PosC = Animator.moveEased(page7PosC[0], page7PosC[1], page7PathB[0], page7PathB[1], page7PathB[2], page7PathB[3], speed, (byte) 3, false);
                                                                }

                                                                break;
                                                        default:
                                                                break;

                                                }
                                        }
                                        else // cortina //
                                        {
                                                // Closing curtain: the bars grow 7 pixels per frame
                                                // at speed 2. Once the slide is done, wipeOffset
                                                // grows 32 per frame instead.
                                                if (!slideDone)
                                                        slideOffset += 14 / speed;
                                                else
                                                        wipeOffset += 64 / speed;

                                                // When the bars pass three quarters of the frame
                                                // height, draw switches to the single box.
                                                // slideOffset then stops growing.
                                                if (slideOffset > (frameHeight >> 1) + (frameHeight >> 2) && !slideDone)
                                                        inTransition = true;

                                                if (inTransition)
                                                {
                                                        // The left side is the height of the box drawn while
                                                        // inTransition, shrinking by 14 per step until it is
                                                        // no larger than sceneHeight. For example, with
                                                        // frameHeight 90, origin[1] 28 and sceneHeight 64,
                                                        // 104 - 2s stays above 64 for s = 0, 7 and 14, so s
                                                        // ends at 21 (104 - 42 = 62).
                                                        if ((frameHeight + (origin[1] >> 1)) - (slideAmount << 1) > sceneHeight)
                                                                slideAmount += 14 / speed;
                                                        else
                                                                slideDone = true;
                                                }

                                                // At 32 pixels per frame, wipeOffset first exceeds
                                                // 128 on the fifth frame (160), and the title stage
                                                // begins.
                                                if (wipeOffset > REF_WIDTH)
                                                        Engine.setState(5);

                                        }

                                } catch (Exception ex)
                                {
                                }
                                break;
                        // State 5: a confirm key, a pointer press or 6000 ms switches to state 6.
                        // The timeout path does not return, so the puzzle still updates in this
                        // frame.
                        case 5:
                                if (Engine.isKeyPressed((byte) 5, true) || Engine.isKeyPressed((byte) 4, true) || Engine.isKeyPressed((byte) 15, true) || Engine.isPointerPressed(0))
                                {
                                        Music.record("CIRCUITPLY", 1);
                                        Engine.setState(6);
                                        return;
                                }
                                if ((System.currentTimeMillis() - sceneStartTime) > 6000)
                                {
                                        Music.record("CIRCUITPLY", 1);
                                        Engine.setState(6);
                                }

                                if (backdropVisible)
                                {
                                        // cloudScroll advances 2 per frame, and subtracting the
                                        // tile width keeps it from exceeding that width. For
                                        // example, with a 40-pixel tile it goes 40, then 42 - 40 =
                                        // 2.
                                        if ((cloudScroll += 2) > Gfx.images[29].getWidth())
                                                cloudScroll -= Gfx.images[29].getWidth();
                                }

                                PuzzleScreen.update();

                                // backdropVisible latches on once PuzzleScreen reaches introStage
                                // 2 and is not cleared in this state.
                                if (PuzzleScreen.introStage == 2)
                                        backdropVisible = true;

                                break;

                        default:
                                break;
                }

        }

        /**************************************************** RENDER GRAFICO ************************************************************/
        private static void drawPage(Canvas canvas, int pageIdx)
        {

                // Draws one page inside whatever clip the caller set; during the wipe, draw calls
                // it up to twice per strip. Any exception, such as from an image not yet loaded,
                // abandons the rest of the page for this frame.
                try
                {
                        switch (pageIdx)
                        {

                                case 0: // Pagina 1
                                        // Page 0 draws a yellow card with an orange burst behind
                                        // the frame. The title and characters are clipped to the
                                        // frame, and the frame image goes on top.
                                        canvas.setColor(0xffffeb32);

                                        canvas.fillRect(origin[0], origin[1], gameImages[pageIdx][6].getWidth(), gameImages[pageIdx][6].getHeight());
                                        Gfx.drawBurst(canvas, 0xfff26509, 48, (origin[1] + (gameImages[pageIdx][6].getHeight() >> 1)), 32, origin[0], origin[1], gameImages[pageIdx][6].getWidth(), gameImages[pageIdx][6].getHeight());
                                        canvas.saveClip();
                                        // The clip spans the frame's width from the top of the
                                        // screen down to the frame's bottom edge. Pieces entering
                                        // from above are visible there but not beside the frame.
                                        canvas.clipRect(origin[0], 0, gameImages[pageIdx][6].getWidth(), origin[1] + gameImages[pageIdx][6].getHeight());

                                        canvas.drawImage(gameImages[pageIdx][0], labelOffset[0], labelOffset[1], 3);

                                        canvas.drawImage(gameImages[pageIdx][1], origin[0] + dogPos1[0] >> 8, dogPos1[1] >> 8, 3);

                                        canvas.drawImage(gameImages[pageIdx][2], origin[0] + dogPos2[0] >> 8, dogPos2[1] >> 8, 0);
                                        canvas.drawImage(gameImages[pageIdx][3], origin[0] + dogPos3[0] >> 8, dogPos3[1] >> 8, 0);
                                        canvas.drawImage(gameImages[pageIdx][4], origin[0] + dogPos4[0] >> 8, dogPos4[1] >> 8, 0);

                                        canvas.drawImage(gameImages[pageIdx][5], origin[0] + cloudPos[0] >> 8, cloudPos[1] >> 8, 0);

                                        canvas.restoreClip();
                                        canvas.clipRect(origin[0], 0, REF_WIDTH, REF_HEIGHT);

                                        // marco //
                                        canvas.drawImage(gameImages[pageIdx][6], origin[0], origin[1], 0);
                                        canvas.restoreClip();

                                        // Opening curtain over page 0: two black bars of height
                                        // frameHeight / 2 + origin[1] / 2 - slideOffset. The lower
                                        // bar is also pushed down by slideOffset, so the gap
                                        // between them widens as slideOffset grows.
                                        if (!sceneFinished)
                                        {
                                                canvas.setColorRGB(0, 0, 0);
                                                canvas.fillRect(0, origin[1] - (origin[1] >> 2), REF_WIDTH, (frameHeight >> 1) + (origin[1] >> 1) - slideOffset);
                                                canvas.fillRect(0, origin[1] + (frameHeight >> 1) - (origin[1] >> 2) + slideOffset, REF_WIDTH, (frameHeight >> 1) + (origin[1] >> 1) - slideOffset);
                                        }

                                        // drawPage advances the opening itself, by 4 pixels per
                                        // call at speed 2, until slideOffset reaches frameHeight.
                                        // Setting sceneFinished by skipping hides the bars at
                                        // once.
                                        if (slideOffset < frameHeight)
                                                slideOffset += 8 / speed;
                                        break;

                                case 1: // Pagina 2
                                        // Page 1 draws its background, then the spark: a filled
                                        // orange circle with a black outline, centred on sparkPos.
                                        canvas.drawImage(gameImages[pageIdx][0], origin[0], origin[1], 0);

                                        canvas.setColor(0xfffe5e12);
                                        // animator.scale is applied with 8 fraction bits. For
                                        // example, a 20-pixel image with scale 384 gives 20 * 384
                                        // >> 8 = 30 pixels.
                                        int ovalSize = gameImages[pageIdx][1].getWidth() * animator.scale >> 8;
                                        canvas.fillOval(sparkPos[0] - (ovalSize >> 1), sparkPos[1] - (ovalSize >> 1), ovalSize, ovalSize);
                                        canvas.setColor(0xff000000);
                                        canvas.drawOval(sparkPos[0] - (ovalSize >> 1), sparkPos[1] - (ovalSize >> 1), ovalSize, ovalSize);
                                        break;

                                case 2: // Pagina 3
                                        //fondo //
                                        canvas.drawImage(gameImages[pageIdx][0], origin[0], origin[1], 0);
                                        canvas.saveClip();
                                        canvas.clipRect(origin[0], origin[1], frameWidth, frameHeight);

                                        // Rope tips are drawn at their moving x, clipped to the
                                        // frame. The clip then widens to the full width so the
                                        // border can be drawn.
                                        canvas.drawImage(gameImages[pageIdx][1], leftRopeTip[0] >> 8, leftRopeTip[1] >> 8, 24);
                                        canvas.drawImage(gameImages[pageIdx][2], rightRopeTip[0] >> 8, rightRopeTip[1] >> 8, 20);

                                        canvas.drawImage(gameImages[pageIdx][3], labelPos[0], labelPos[1], 3);

                                        canvas.clipRect(origin[0], 0, REF_WIDTH, 147);
                                        // borde //
                                        canvas.drawImage(gameImages[pageIdx][4], origin[0], origin[1], 0);

                                        canvas.restoreClip();
                                        break;

                                case 3: // Pagina 4
                                        // Page 3 draws its background, with the lightning overlay
                                        // only while effect 1 is on. The sliding dog and particle
                                        // group 0 are then clipped to the frame.
                                        canvas.drawImage(gameImages[pageIdx][0], origin[0], origin[1], 0);
                                        if (animator.isEffectOn(1))
                                                canvas.drawImage(gameImages[pageIdx][1], origin[0], origin[1], 0);

                                        canvas.saveClip();
                                        canvas.clipRect(origin[0], origin[1], frameWidth, frameHeight);
                                        canvas.drawImage(gameImages[pageIdx][2], page3Pos[0] >> 8, page3Pos[1] >> 8, 20);

                                        Gfx.drawParticles(canvas, 0, true);
                                        canvas.restoreClip();

                                        break;

                                case 4: // Pagina 5
                                        canvas.drawImage(gameImages[pageIdx][0], origin[0], origin[1], 0);
                                        canvas.saveClip();
                                        // The clip runs from the left edge to the right side of
                                        // the page's background. The figure sliding in from x 128
                                        // appears only once it crosses that edge.
                                        canvas.clipRect(0, 0, origin[0] + gameImages[pageIdx][0].getWidth(), REF_HEIGHT);

                                        canvas.drawImage(gameImages[pageIdx][1], origin[0] + page4Pos2[0] >> 8, page4Pos2[1] >> 8, 0);

                                        canvas.restoreClip();

                                        int frame;
                                        // Two-frame shake: image 2 shows for the first 250 ms of
                                        // each 500 ms and image 3 for the rest. Random jitter adds
                                        // -1 to 1 in x and (n % 147) >> 6, from -3 to 2, in y.
                                        frame = Engine.currentTime % 500 < 250 ? 2 : 3;

                                        canvas.drawImage(gameImages[pageIdx][frame], page4Pos[0] + Engine.random.nextInt() % 2, page4Pos[1] + ((Engine.random.nextInt() % REF_HEIGHT) >> 6), 3);

                                        // During the first second of page 4, a translucent white
                                        // layer covers the frame on every other frame.
                                        if (blinkEnabled)
                                        {
                                                if ((Engine.frameCount % 2) == 0)
                                                {
                                                        canvas.setColor(0x88ffffff);
                                                        canvas.fillRect(origin[0], origin[1], frameWidth, frameHeight);
                                                        canvas.setColor(0xffffffff);
                                                }
                                        }
                                        break;

                                case 5: // Pagina 6
                                        canvas.saveClip();
                                        canvas.clipRect(origin[0], origin[1], frameWidth, frameHeight);

                                        // Page 5 draws its background and particle group 1 until
                                        // effect 2 turns on, then only a translucent white layer.
                                        if (!animator.isEffectOn(2))
                                        {
                                                canvas.drawImage(gameImages[pageIdx][0], XDECOR, YDECOR, 3);
                                                canvas.restoreClip();
                                                canvas.clipRect(origin[0], origin[1], frameWidth, frameHeight);
                                                Gfx.drawParticles(canvas, 1, true);
                                        }

                                        if (animator.isEffectOn(2))
                                        {
                                                canvas.setColor(0x88ffffff);
                                                canvas.fillRect(origin[0], origin[1], frameWidth, frameHeight);
                                                canvas.setColor(0xffffffff);
                                        }

                                        canvas.restoreClip();
                                        break;

                                case 6: // Pagina 7
                                        canvas.saveClip();
                                        // Page 6 draws image 0 at A. Image 1 is clipped to a strip
                                        // that starts half of nextImageWidth left of A's x and is
                                        // as wide as image 0, so it is cut along that edge as A
                                        // moves.
                                        canvas.drawImage(gameImages[pageIdx][0], page6PosA[0] >> 8, page6PosA[1] >> 8, 3);
                                        canvas.clipRect((page6PosA[0] >> 8) - (nextImageWidth >> 1), 0, gameImages[pageIdx][0].getWidth(), REF_HEIGHT);
                                        canvas.drawImage(gameImages[pageIdx][1], page6PosB[0] >> 8, page6PosB[1] >> 8, 3);

                                        canvas.restoreClip();

                                        canvas.drawImage(gameImages[pageIdx][2], page6PosC[0] >> 8, page6PosC[1] >> 8, 3);
                                        canvas.drawImage(gameImages[pageIdx][3], page6PosD[0] >> 8, page6PosD[1] >> 8, 3);
                                        canvas.restoreClip();

                                        // Image 4 is clipped to the area below origin[1] and left
                                        // of D's x plus half of nextImageWidth.
                                        canvas.clipRect(0, origin[1], 96 + (frameWidth >> 4) + (nextImageWidth >> 1), REF_HEIGHT);
                                        canvas.drawImage(gameImages[pageIdx][4], page6PosE[0] >> 8, page6PosE[1] >> 8, 0);

                                        canvas.restoreClip();

                                        break;
                                case 7: // Pagina 8
                                        // Page 7 draws image 0 at A, then a yellow panel with an
                                        // orange burst at B. Image 1 and image 2 follow, inside a
                                        // clip set to image 2's rectangle at C.
                                        canvas.drawImage(gameImages[pageIdx][0], page7PosA[0] >> 8, page7PosA[1] >> 8, 24);
                                        canvas.setColor(0xffffeb32);
                                        canvas.fillRect(page7PosB[0] >> 8, origin[0] + page7PosB[1] >> 8, gameImages[pageIdx][2].getWidth(), gameImages[pageIdx][2].getHeight());
                                        Gfx.drawBurst(canvas, 0xfff26509, (page7PosB[0] >> 8) + (gameImages[pageIdx][2].getWidth() >> 1), (page7PosB[1] >> 8) + (gameImages[pageIdx][2].getHeight() >> 1), 8, origin[0] + page7PosB[0] >> 8, page7PosB[1] >> 8, gameImages[pageIdx][2].getWidth(), gameImages[pageIdx][2].getHeight());
                                        canvas.setClip(page7PosC[0] >> 8, page7PosC[1] >> 8, gameImages[pageIdx][2].getWidth(), gameImages[pageIdx][2].getHeight());
                                        canvas.drawImage(gameImages[pageIdx][1], (page7PosB[0] >> 8) + (gameImages[pageIdx][1].getWidth() >> 1), (page7PosB[1] >> 8) + (gameImages[pageIdx][2].getHeight() - (gameImages[pageIdx][1].getHeight() >> 1)), 3);
                                        canvas.drawImage(gameImages[pageIdx][2], page7PosC[0] >> 8, page7PosC[1] >> 8, 0);
                                        break;

                        }

                } catch (Exception ex)
                {

                }

        }

        /**
         * Renders the current state. Within each case the call order decides what ends up on top.
         */
        static void draw(Canvas canvas)
        {

                switch (Engine.state)
                {

                        // State 1 draws a white screen with the logo centred at (XDECOR, YDECOR),
                        // only once Gfx has loaded it.
                        case 1:

                                // fondo blanco //
                                if (Gfx.images[0] != null)
                                {
                                        canvas.setColor(0xffffffff);
                                        canvas.setClip(0, 0, REF_WIDTH, REF_HEIGHT);
                                        canvas.fillRect(0, 0, REF_WIDTH, REF_HEIGHT);

                                        canvas.drawRegion(Gfx.images[0], 0, 0, Gfx.images[0].getWidth(), Gfx.images[0].getHeight(), 0, XDECOR, YDECOR, 3);
                                }
                                break;

                        case 2:
                                canvas.setClip(0, 0, REF_WIDTH, REF_HEIGHT);
                                CircuitScreen.drawBackground(canvas);

                                // In state 2 the overlay is drawn under the menu; in state 3 it is
                                // drawn over it.
                                Engine.drawOverlay(canvas, 0, -1);
                                Menu.draw(canvas, true);
                                break;

                        case 3:
                                CircuitScreen.drawBackground(canvas);

                                Menu.draw(canvas, true);
                                Engine.drawOverlay(canvas, 0, -1);

                                break;

                        case 4: // intro
                                Canvas target = canvas;

                                try {

                                        CircuitScreen.drawBackground(target);

                                        // Black band from a quarter of origin[1] above the frame
                                        // to the same distance below it. It is hidden once the
                                        // curtain becomes the single box.
                                        if (!inTransition)
                                        {
                                                target.setColor(0xff000000);
                                                target.fillRect(0, origin[1] - (origin[1] >> 2), REF_WIDTH, frameHeight + (origin[1] >> 1));
                                        }

                                        // Strip wipe: the time since the page's last 2000 ms began
                                        // decides how much of each 33-pixel strip shows the next
                                        // page.
                                        if (animating)
                                        {
                                                // la pagina siguiente entra en 4 franjas de 33 pixeles //
                                                int pageTimeElapsed = (int) (System.currentTimeMillis() - (Engine.stateTime + (pageDurations[pageIndex] - 2000)));

                                                for (int i = 0; i < 4; i++)
                                                {
                                                        int ox = i * 33;
                                                        // Strip i starts 250 ms after the one before, and
                                                        // its width is 33 * t / 2000, doubled. At t = 1000,
                                                        // strip 0 shows 32 pixels and strip 1 shows 12 * 2 =
                                                        // 24. Strip 0 is full from about t = 1031 and strip
                                                        // 3 by about 1781, before the 2000 ms page change.
                                                        int ow = Math.max(0, 33 * (pageTimeElapsed - ((500 * i) >> 1)) / 2000) << 1;

                                                        if (ow > 0 && !inTransition)
                                                        {
                                                                target.setClip(ox, 0, ow, REF_HEIGHT);
                                                                drawPage(target, pageIndex + 1);
                                                        }

                                                        // The rest of each strip still shows the current
                                                        // page; once ow reaches 33 there is no rest and this
                                                        // draw is skipped.
                                                        if (ow < 33 && !inTransition)
                                                        {
                                                                target.setClip(ox + ow, 0, 33 - ow, REF_HEIGHT);
                                                                drawPage(target, pageIndex);
                                                        }
                                                }

                                                // restaura el clip
                                                target.setClip(0, 0, REF_WIDTH, REF_HEIGHT);

                                        }
                                        else
                                        {
                                                // Without the wipe only the current page is drawn,
                                                // and nothing is drawn at all once inTransition is
                                                // set.
                                                if (!inTransition)
                                                {
                                                        drawPage(target, pageIndex);
                                                }
                                        }

                                        // Closing curtain: first, two black bars of height
                                        // slideOffset close in from the band's top and bottom
                                        // edges. During the transition, a single box starts at x
                                        // wipeOffset, inset slideAmount from top and bottom. Its
                                        // height is the same value update compares with
                                        // sceneHeight.
                                        if (finished)
                                        {
                                                target.setClip(0, 0, REF_WIDTH, REF_HEIGHT);
                                                target.setColorRGB(0, 0, 0);

                                                if (!inTransition)
                                                {
                                                        target.fillRect(0, origin[1] - (origin[1] >> 2), REF_WIDTH, slideOffset);
                                                        target.fillRect(0, origin[1] + (origin[1] >> 2) + frameHeight - slideOffset, REF_WIDTH, slideOffset);
                                                }
                                                else
                                                {
                                                        target.fillRect(wipeOffset, origin[1] - (origin[1] >> 2) + slideAmount, REF_WIDTH, frameHeight + (origin[1] >> 1) - (slideAmount << 1));
                                                }

                                        }

                                } catch (Exception ex1)
                                {
                                }

                                // The clip is reset outside the try, so the overlay is drawn full
                                // screen even if the intro drawing threw.
                                canvas.setClip(0, 0, REF_WIDTH, REF_HEIGHT);
                                Engine.drawOverlay(canvas, 0, -1);
                                break;
                        case 5:
                                canvas.setClip(0, 0, REF_WIDTH, REF_HEIGHT);

                                CircuitScreen.drawBackground(canvas);

                                if (backdropVisible == true)
                                {
                                        // Image 29 tiles start one width left of 0 and shift right
                                        // by cloudScroll. Image 30 tiles run one width past
                                        // REF_WIDTH and shift left. Both rows therefore cover 0 to
                                        // 128 for any cloudScroll up to the tile width.
                                        int spriteWidth = Gfx.images[29].getWidth();

                                        for (int i = -spriteWidth; i < REF_WIDTH; i += spriteWidth)
                                        {
                                                canvas.drawImage(Gfx.images[29], i + cloudScroll, cloudY, 2);
                                        }

                                        for (int i = 0; i < REF_WIDTH + spriteWidth; i += spriteWidth)
                                        {
                                                canvas.drawImage(Gfx.images[30], i - cloudScroll, backdropY, 2);
                                        }

                                }
                                // The puzzle screen is drawn over the backdrop rows, and the
                                // overlay over everything.
                                PuzzleScreen.draw(canvas);
                                Engine.drawOverlay(canvas, 0, -1);
                                break;
                        default:
                                break;
                }
        }

        /**
         * Returns the live table, not a copy, so rows filled or nulled through it are the ones
         * drawPage reads.
         */
        static Sprite[][] getPageImages()
        {
                return gameImages;
        }

        /**
         * The page index the preload check in the intro update last targeted; it keeps its last
         * value after page 7.
         */
        static int getNextPageIndex()
        {
                return nextPageIdx;
        }

        static String[][] getPageImagePaths()
        {
                return pageImagePaths;
        }

} //end IntroScene
