/*
 * Runs the front-end screens of the circuit game as one static state machine keyed on
 * GameCanvas.currentState: the main menu (6), options (7), language list (8), an info page (9),
 * paged text (10), a quit prompt (11), the row list (12) and the slot dialog for one row (13).
 * enterState prepares a screen, mostly through buildMenu, which loads Cursor with the rows for
 * that state. update then reads input each tick and moves on through GameCanvas.goTo, and draw
 * renders whichever state is current. Progress sits in the shared unlocked and values tables,
 * indexed by row then slot, which updateUnlocks totals for the row list. States 12 and 13 animate
 * through the phase/timer and subPhase/subTimer counters, which update advances and draw reads.
 */
package com.renrolia.circuit;

import unnamed.Canvas;

public final class CircuitScreen {
   private static boolean pendingReset = false;
   /**
    * Set by the first updateUnlocks call, so rowMaxes is accumulated only once while rowSums is
    * recomputed on every call.
    */
   private static boolean initialized = false;
   private static int[] frameCounts = new int[30];
   /**
    * Slot flags per row. The dialog lists a slot as available when its entry is above 0, but
    * update accepts a pick only when the entry equals 1.
    */
   public static byte[][] unlocked = new byte[6][20];
   /**
    * A 1 marks a row that can be opened from the row list and gives it the open icon. Entering
    * state 12 always sets row 0.
    */
   public static byte[] rowUnlocked = new byte[6];
   /**
    * Slot confirmed last in the dialog. It is set just before leaving for state 101.
    */
   public static int currentSlot = 0;
   /**
    * Row whose dialog state 13 shows. Choosing a different row in state 12 drops the cached dialog
    * so its items are rebuilt.
    */
   public static int selectedRow = 0;
   private static int column1X;
   private static int column2X;
   private static int column3X;
   private static int column4X;
   /**
    * State 12 stage: 0 eases the list in, 1 takes input, 2 eases it out toward nextPhase. timer is
    * the vertical offset that both draw and update use.
    */
   private static int phase;
   private static int timer;
   /**
    * State 13 stage: 0 slides the panels in, 1 runs the dialog, 2 collapses it and slides out.
    * subTimer counts ticks within the stage.
    */
   private static int subPhase;
   private static int subTimer;
   /**
    * Horizontal offset of the dialog frame sprite. It falls from 64 to 0 while sliding in and
    * climbs past 128 while leaving.
    */
   private static int slideOffset;
   /**
    * Read from the sprite table during class initialization, so GameAssets tables must be filled
    * before this class is first used.
    */
   private static int startX = GameAssets.spriteInfo[GameAssets.dialogSprites[2]][3];
   private static int startY = GameAssets.spriteInfo[GameAssets.dialogSprites[3]][4];
   private static int offsetX;
   private static int offsetY;
   private static int scaledW;
   private static int scaledH;
   private static int currentW;
   private static int currentH;
   /**
    * Maximum total per row, 3 per slot, so 20 slots give 60.
    */
   private static byte[] rowMaxes = new byte[6];
   public static byte[][] values = new byte[6][20];
   public static byte[] rowSums = new byte[6];
   private static boolean listBuilt;
   /**
    * Title label per state number, passed to Cursor.setup. A -1 means no title, as for states 6
    * and 8.
    */
   private static byte[] titleIds = new byte[]{-1, -1, -1, 2, -1, -1, -1, 24, -1, -1, -1, 1, 12, 14};
   /**
    * Maps a language list position to a language index. Each of the eight entries holds its own
    * position.
    */
   static final byte[][] menuItems = new byte[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}};
   /**
    * Label rows of the main menu. mainMenuIds gives the state each row leads to, and buildMenu
    * shows them in the order 0, 1, 3, 2, 4.
    */
   private static byte[][] mainMenu = new byte[][]{{11}, {24}, {28}, {29}, {52}};
   private static byte[] mainMenuIds = new byte[]{12, 7, 9, 10, 11};
   private static byte[][] emptyRows = new byte[0][];
   private static byte[] emptyIds = new byte[0];
   /**
    * Options entries: label ids, two-choice rows for the two toggles, and target states where -1
    * means selecting only toggles the entry.
    */
   private static byte[] optionsLabelIds = new byte[]{25, 21, 26};
   private static byte[][] optionsMenu = new byte[][]{{6, 7}, {6, 7}, {26}};
   private static byte[] optionsIds = new byte[]{-1, -1, 8};
   private static byte[][] quitMenu = new byte[][]{{4}, {5}};
   /**
    * Rows and target states last built by buildMenu, indexed by Cursor.index in update.
    */
   private static byte[][] currentRows;
   private static byte[] currentIds;
   /**
    * State passed to goTo when the closing animation of state 12 or 13 finishes.
    */
   private static int nextPhase;
   /**
    * Pages of label indexes for state 10. layoutB is used when a pointer is supported; layoutA
    * otherwise.
    */
   private static int[][] layoutA = new int[][]{{30, 0, 31, 32}, {30, 0, 33, 34}, {35, 0, 36, 37}, {35, 0, 38, 39}, {42, 0, 43, 44}, {42, 0, 45, 46}, {42, 0, 47}};
   private static int[][] layoutB = new int[][]{{30, 0, 31, 32}, {30, 0, 33, 34}, {35, 0, 40, 41}, {42, 0, 48, 49}, {42, 0, 50, 51}};
   private static int[][] activeLayout;
   private static int pageIndex = 0;
   private static int pageCount = 0;
   /**
    * Ticks of 50 ms since the current page started. The text reveal reads it, and it is capped at
    * 9999.
    */
   private static int revealTicks;
   /**
    * Main menu cursor position, restored when the main menu is rebuilt.
    */
   private static int lastSelected;
   static int pendingIndex = 0;
   /**
    * Slot dialog cached between visits to state 13 for the same row.
    */
   static Dialog dialog;
   private static int baseX = 0;
   private static int baseY = 0;
   private static int scrollX = 0;
   private static int scrollY = 0;
   private static int panelX = 128;
   private static int panelY = 147;
   /**
    * Shared x of the map overlay sprites: 64 plus half of entry 2 in the first map sprite's table
    * row.
    */
   private static int labelX = 64 + (GameAssets.spriteInfo[GameAssets.mapSprites[0]][2] >> 1);
   private static int labelY;

   /**
    * Prepares the screen for state, then updates previousState and currentState. buildMenu picks
    * its case from GameCanvas.currentState rather than from its arguments.
    */
   static void enterState(int state) {
      // Coming from a state of 40 or above with the pad active, presses pads 3 to 5, clears them
      // and triggers pad 0 again.
      if(GameCanvas.previousState >= 40 && Pad.padActive) {
         Pad.pressPad((byte)3);
         Pad.pressPad((byte)4);
         Pad.pressPad((byte)5);
         Pad.clearPads();
         Pad.triggerPad((byte)0, true, 0);
      }

      // States below 6 or from 40 up are treated as entries from outside these screens: assets are
      // reset, a fixed set of layers is shown, and currentState is set to state early.
      if(GameCanvas.previousState < 6 || GameCanvas.previousState >= 40) {
         GameCanvas.currentState = state;
         GameAssets.reset();
         GameAssets.showLayer(1);
         GameAssets.showLayer(7);
         GameAssets.showLayer(6);
         GameAssets.showLayer(12);
         GameAssets.showLayer(13);
         GameAssets.showLayer(14);
         GameAssets.showLayer(15);
         GameAssets.showLayer(16);
         GameAssets.showLayer(18);
         GameAssets.showLayer(19);
         GameAssets.showLayer(6);
         GameAssets.setVisible(true);
      }

      StringBuffer text;
      int index;
      switch(state) {
      case 6:
         buildMenu(mainMenu, mainMenuIds);
         break;
      case 7:
         buildMenu(optionsMenu, optionsIds);
         break;
      case 8:
         buildMenu(menuItems, null);
         break;
      case 10:
         // Starts at page 0 and restarts the reveal clock, then wraps the first page to 120 px so
         // it is ready before the first draw.
         pageIndex = 0;
         GameCanvas.timeStart = GameCanvas.timeNow;
         activeLayout = GameCanvas.pointerSupported?layoutB:layoutA;
         pageCount = activeLayout.length;
         String[] lines = new String[activeLayout[pageIndex].length];

         for(index = 0; index < activeLayout[pageIndex].length; ++index) {
            lines[index] = GameCanvas.labels[activeLayout[pageIndex][index]];
         }

         Text.wrappedLines = Text.wrap(lines, 120, 1);
         listBuilt = true;
         break;
      case 11:
         buildMenu(quitMenu, null);
         break;
      case 12:
         // The map and list are drawn shifted by timer. Starting at 73 places them away from rest,
         // and phase 0 eases timer down to 0.
         timer = 73;
         phase = 0;
         rowUnlocked[0] = 1;
         unlocked[0][0] = 1;
         // Totals are refreshed before the row list is laid out, since drawPageList prints rowSums
         // and rowMaxes.
         updateUnlocks();
         buildMenu(emptyRows, emptyIds);
         // Column widths are measured from sample content: the row icon, the row label with a
         // one-digit number, the score icon and "00:00".
         int iconWidth = GameAssets.spriteInfo[GameAssets.rowIcons[0]][3];
         text = new StringBuffer();
         text.append(GameCanvas.labels[13]);
         text.append(" ");
         text.append("0");
         int labelWidth = Text.measure(0, text.toString());
         int scoreIconWidth = GameAssets.spriteInfo[GameAssets.rowIcons[2]][3];
         int scoreWidth = Text.measure(0, "00:00");
         // spread the remaining width over the four columns
         int gap = (Layout.layoutValues[2] - (iconWidth + labelWidth + scoreIconWidth + scoreWidth)) / 5;
         // The first and fourth columns each gain one and a half gaps, and the middle two half a
         // gap. For example, gap 10 adds 15, 5, 5 and 15, which is 40, or four gaps. The fifth gap
         // is split as a half-gap margin on each side.
         iconWidth += gap + (gap >> 1);
         labelWidth += gap - (gap >> 1);
         scoreIconWidth += gap - (gap >> 1);
         scoreWidth += gap + (gap >> 1);
         // Cursor.originX comes from the case-12 branch of buildMenu. Column positions are centres
         // measured from it, each shifted by the half-gap left margin.
         column1X = Cursor.originX + (iconWidth >> 1) + (gap >> 1);
         column2X = Cursor.originX + iconWidth + (labelWidth >> 1) + (gap >> 1);
         column3X = Cursor.originX + iconWidth + labelWidth + scoreIconWidth + (gap >> 1);
         column4X = Cursor.originX + iconWidth + labelWidth + scoreIconWidth + (scoreWidth >> 1) + (gap >> 1);
         column3X = Cursor.originX + iconWidth + labelWidth + scoreIconWidth - (GameAssets.spriteInfo[GameAssets.rowIcons[2]][5] >> 1) + (gap >> 1);
         break;
      case 13:
         // The frame starts 64 px right of its rest position, and the panels start at the
         // sprite-table offsets that subPhase 0 slides away.
         slideOffset = 64;
         offsetX = startX;
         offsetY = startY;
         subPhase = 0;
         subTimer = 0;
         // This condition holds only when currentState is already 13. Base and panel positions are
         // reset only then.
         if(GameCanvas.currentState != 12 && GameCanvas.currentState == 13) {
            baseX = 64;
            baseY = 73;
            scrollX = 0;
            scrollY = 0;
            panelX = 128;
            panelY = 147;
         }

         // The dialog's inner box is the first sprite's width less 8 and its height less 22,
         // placed 4 and 9 px inside the frame sprite's anchor (entries 5 and 6).
         int dialogW = GameAssets.spriteInfo[0][3] - 8;
         int dialogH = GameAssets.spriteInfo[0][4] - 18 - 4;
         int dialogX = baseX - GameAssets.spriteInfo[GameAssets.dialogSprites[0]][5] + 4;
         int dialogY = baseY - GameAssets.spriteInfo[GameAssets.dialogSprites[0]][6] + 9;
         // The slot dialog is built once per row. Its items keep the enabled flags and values read
         // at that moment.
         if(dialog == null) {
            dialog = new Dialog(dialogX, dialogY, dialogW, dialogH, 1, 0);
            int labelIndex = 15;
            text = new StringBuffer();
            text.append(GameCanvas.labels[15]);
            text.append(" ");
            text.append("100");
            // fall back to a shorter label when the long one does not fit
            if(dialogW - (Text.measure(0, text.toString()) + GameAssets.spriteInfo[GameAssets.rowIcons[2]][3] * 3 + GameAssets.spriteInfo[GameAssets.rowIcons[0]][3]) < 6) {
               labelIndex = 61;
            }

            // Adds 20 items, one per slot, labelled with the chosen label and the slot number
            // counted from 1.
            for(index = 0; index < 20; ++index) {
               text = new StringBuffer();
               text.append(GameCanvas.labels[labelIndex]);
               text.append(" ");
               text.append(index + 1);
               boolean available = unlocked[selectedRow][index] > 0;
               dialog.addItem(available, text.toString(), values[selectedRow][index]);
            }
         }

         Cursor.spacing += GameAssets.spriteInfo[4][4] >> 1;
         // Target size for the collapse rectangle in subPhase 2, 90 percent of the frame sprite. A
         // 100 px frame gives 90.
         scaledW = GameAssets.spriteInfo[GameAssets.dialogSprites[0]][3] * 90 / 100;
         scaledH = GameAssets.spriteInfo[GameAssets.dialogSprites[0]][4] * 90 / 100;
         currentW = scaledW;
         currentH = scaledH;
      }

      // When the reset block above has already set currentState to state, previousState also ends
      // up equal to state.
      GameCanvas.previousState = GameCanvas.currentState;
      GameCanvas.currentState = state;
   }

   /**
    * Loads Cursor with the rows for the state in GameCanvas.currentState. rows and ids are used
    * only by some cases; cases 2 and 8 read GameCanvas.langNames instead.
    */
   static void buildMenu(byte[][] rows, byte[] ids) {
      int count = rows.length;
      int index;
      switch(GameCanvas.currentState) {
      case 2:
      case 8:
         // Half of langNames.length is taken as the number of entries. Entries from that half
         // onward serve as the bound value in the single-row layout.
         count = GameCanvas.langNames.length >> 1;
         // When the language entries side by side would exceed 129 px, they become one horizontal
         // row. Otherwise each entry gets its own row. For example, 4 entries of 40 px each give
         // 160, which means one row.
         if(count * GameAssets.images[13].frameCount() > 129) {
            currentRows = new byte[1][count];

            for(index = 0; index < currentRows[0].length; ++index) {
               currentRows[0][index] = (byte)index;
            }
         } else {
            currentRows = new byte[count][1];

            for(index = 0; index < currentRows.length; ++index) {
               currentRows[index][0] = (byte)index;
            }
         }

         count = currentRows.length;
         Cursor.setup(GameCanvas.langNames, currentRows, null, titleIds[GameCanvas.currentState], (short)64, (short)73, 0, count, 3, 0, GameCanvas.tileIndex, Cursor.cursorArg);
         // With one horizontal row, Cursor.states[0] carries the choice, and bound points into the
         // second half of langNames. With one entry per row, the cursor index carries it.
         if(Cursor.count == 1) {
            Cursor.states[0] = (byte)GameCanvas.langIndex;
            Cursor.bound = (byte)((GameCanvas.langNames.length >> 1) + GameCanvas.langIndex);
            Cursor.done = true;
         } else {
            Cursor.index = GameCanvas.langIndex;
            Cursor.done = false;
         }

         return;
      case 6:
         // Positions 2 and 3 are swapped. For example, the third entry shows mainMenu[3] and leads
         // to state 10, and the fourth shows mainMenu[2] and leads to state 9.
         currentRows = new byte[count][];
         currentIds = new byte[count];
         currentRows[0] = rows[0];
         currentIds[0] = ids[0];
         currentRows[1] = rows[1];
         currentIds[1] = ids[1];
         currentRows[2] = rows[3];
         currentIds[2] = ids[3];
         currentRows[3] = rows[2];
         currentIds[3] = ids[2];
         currentRows[4] = rows[4];
         currentIds[4] = ids[4];
         // The count is fixed at 5, so rows and ids must hold at least five entries.
         Cursor.setup(GameCanvas.labels, currentRows, null, titleIds[GameCanvas.currentState], (short)64, (short)73, lastSelected, 5, 3, 0, GameCanvas.tileIndex, Cursor.cursorArg);
         Cursor.done = true;
         return;
      case 7:
         // Entry 0 is always present. Entry 1 appears only where vibration is supported, and the last
         // entry only when more than one language file exists. Each index must stay aligned with the
         // option counting in update.
         count = 0;
         ++count;
         if(GameCanvas.vibrateSupported) {
            ++count;
         }

         if(GameCanvas.langFiles.length > 1) {
            ++count;
         }

         currentRows = new byte[count][];
         currentIds = new byte[count];
         byte[] labelIds = new byte[count];
         index = 0;
         labelIds[0] = optionsLabelIds[0];
         currentRows[0] = rows[0];
         currentIds[0] = ids[0];
         ++index;
         if(GameCanvas.vibrateSupported) {
            labelIds[1] = optionsLabelIds[1];
            currentRows[1] = rows[1];
            currentIds[1] = ids[1];
            ++index;
         }

         if(GameCanvas.langFiles.length > 1) {
            labelIds[index] = -1;
            currentRows[index] = rows[2];
            currentIds[index] = ids[2];
            ++index;
         }

         Cursor.setup(GameCanvas.labels, currentRows, labelIds, titleIds[GameCanvas.currentState], (short)64, (short)73, 0, index, 3, 0, GameCanvas.tileIndex, Cursor.cursorArg);
         Cursor.done = true;
         count = 0;
         // Choice 0 means on and 1 means off, matching the "== 0" checks in update.
         Cursor.setState(0, Pad.padActive?0:1);
         ++count;
         if(GameCanvas.vibrateSupported) {
            Cursor.setState(1, GameCanvas.vibrateEnabled?0:1);
            ++count;
         }

         // The language entry sits right after the toggles, so its index equals the number of toggles
         // counted. Returning from the language list puts the cursor back on it.
         if(GameCanvas.previousState == 8) {
            Cursor.index = count;
         }
         break;
      case 11:
         count = rows.length;
         // Uses the rows as given, with the cursor starting on entry 1.
         currentRows = rows;
         Cursor.setup(GameCanvas.labels, currentRows, null, titleIds[GameCanvas.currentState], (short)64, (short)73, 1, count, 3, 0, GameCanvas.tileIndex, Cursor.cursorArg);
         Cursor.done = true;
         return;
      case 12:
         // State 12 skips Cursor.setup and sets the cursor fields directly: six one-column rows,
         // one per row of unlocked, with the cursor on selectedRow.
         Cursor.index = selectedRow;
         currentRows = new byte[6][1];
         Cursor.rows = currentRows;
         Cursor.stage = 0;
         Cursor.selected = false;
         Cursor.flagged = false;
         Cursor.moved = false;
         Cursor.level = 0;
         Cursor.count = 6;
         Cursor.count = unlocked.length;
         // A seventh of the layout height per row, so the six rows leave one spacing spare.
         Cursor.spacing = Layout.layoutValues[3] / 7;
         // The origin uses the same formula as the panel in drawPageList: image 16 is drawn
         // bottom-anchored at y 147 around x 64 and shifted by the layout offsets.
         Cursor.originY = 147 - GameAssets.images[16].height() + Layout.layoutValues[1] + Text.textOffsets[0];
         Cursor.originX = 64 - GameAssets.images[16].width() + Layout.layoutValues[0];
         return;
      default:
         // When ids is null, the previous currentIds stay in place.
         currentRows = rows;
         if(ids != null) {
            currentIds = ids;
         }

         Cursor.setup(GameCanvas.labels, currentRows, null, titleIds[GameCanvas.currentState], (short)64, (short)73, 0, count, 3, 0, GameCanvas.tileIndex, Cursor.cursorArg);
         Cursor.done = true;
      }

   }

   /**
    * Renders the current state. States not handled here draw nothing.
    */
   static void draw(Canvas g) {
      switch(GameCanvas.currentState) {
      case 6:
         drawBackground(g);
         if(GameAssets.images[14] != null) {
            g.drawImage(GameAssets.images[14], 0, 147, 32);
         }

         Cursor.draw(g, true);
         GameCanvas.drawSoftkeys(g, 0, -1);
         return;
      case 7:
      case 8:
         drawBackground(g);
         Cursor.draw(g, true);
         GameCanvas.drawSoftkeys(g, 0, 2);
         return;
      case 9: {
         drawBackground(g);
         // Centres the block of lines on y 73. For example, 4 lines of 12 px start at 73 - 24 =
         // 49.
         int lineHeight = Text.lineHeight(0);
         int lineY = 73 - (lineHeight * Layout.infoLines.length >> 1);

         for(int line = 0; line < Layout.infoLines.length; ++line) {
            Text.draw(g, 1, Layout.infoLines[line], 64, lineY, 3, -1);
            lineY += lineHeight;
         }

         GameCanvas.drawSoftkeys(g, -1, 2);
         return;
      }
      case 10: {
         // The width of the "n / m" page label sets how far from the centre the page arrows are
         // drawn.
         int pageLabelWidth = Text.measure(1, new StringBuffer().append(pageIndex + 1).append(" / ").append(pageCount).toString());
         int lineHeight = Text.lineHeight(1);
         drawBackground(g);
         Text.drawParagraphs(g, 1, GameCanvas.labels, activeLayout[pageIndex], 64, 73, 120, Text.lineHeight(1), 65, 2, revealTicks, false);
         listBuilt = true;
         Text.draw(g, 1, new StringBuffer().append(pageIndex + 1).append(" / ").append(pageCount).toString(), 64, 147 - lineHeight, 3, -1);
         g.setColor(-5647148);
         // blinking page arrows
         if(pageIndex > 0 && GameCanvas.tickCounter % 5 > 2) {
            g.fillTriangle(64 - pageLabelWidth - (lineHeight >> 1), 147 - lineHeight, 64 - pageLabelWidth, 147 - lineHeight - (lineHeight >> 1), 64 - pageLabelWidth, 147 - (lineHeight >> 1));
         }

         // The right arrow appears only when a later page exists. Both arrows show on 2 of every 5
         // ticks, when tickCounter % 5 is 3 or 4.
         if(pageIndex < activeLayout.length - 1 && GameCanvas.tickCounter % 5 > 2) {
            g.fillTriangle(pageLabelWidth + 64, 147 - lineHeight - (lineHeight >> 1), pageLabelWidth + 64 + (lineHeight >> 1), 147 - lineHeight, pageLabelWidth + 64, 147 - (lineHeight >> 1));
         }

         // Restores the full 128 by 147 clip after the text drawing.
         g.setClip(0, 0, 128, 147);
         GameCanvas.drawSoftkeys(g, 4, 2);
         return;
      }
      case 11:
         drawBackground(g);
         Cursor.draw(g, true);
         GameCanvas.drawSoftkeys(g, 0, 2);
         return;
      case 12:
         drawBackground(g);
         // While state 12 slides out toward the main menu, image 14 is also drawn, as in state 6.
         if(phase == 2 && nextPhase == 6 && GameAssets.images[14] != null) {
            g.drawImage(GameAssets.images[14], 0, 147, 32);
         }

         // The map is shifted by -timer and the list by +timer, so the two slide in and out in
         // opposite directions.
         drawMap(g, -timer);
         drawPageList(g, timer);
         // Arrow sprites 7 and 8 are the left arrow on and off; 9 and 10 are the right arrow on
         // and off.
         GameAssets.drawSprite(7 + (GameCanvas.leftArrowOn?0:1), 2, GameCanvas.screenBottom - GameAssets.spriteInfo[GameAssets.softkeySprites[0]][4] + timer, 0);
         GameAssets.drawSprite(7 + (GameCanvas.rightArrowOn?2:3), 128 - GameAssets.spriteInfo[7][3] - 2, GameCanvas.screenBottom - GameAssets.spriteInfo[GameAssets.softkeySprites[0]][4] + timer, 0);
         GameCanvas.drawSoftkeys(g, -1, -1);
         return;
      case 13: {
         int progress;
         // progress is elapsedFrames times 6. The background is redrawn while it is below 16 and
         // throughout subPhase 2. For example, 2 frames give 12 and draw, while 3 give 18 and
         // skip.
         if((progress = (GameCanvas.elapsedFrames << 1) * 30 / 10) < 16 || subPhase == 2) {
            drawBackground(g);
         }

         // In subPhase 2, over 5 ticks the checker tiles shrink from 16 px toward 0 while both
         // colours blend toward one. At subTimer 2 the tile is 16 - 6 = 10 and alpha is 512 / 5 =
         // 102.
         if(subPhase != 0 && subPhase != 1) {
            if(subTimer < 5) {
               int tileSize = 16 - 16 * subTimer / 5;
               int alpha = (subTimer << 8) / 5;
               GameAssets.drawChecker(g, new int[]{Canvas.blend(-2302943, 1724265, alpha), Canvas.blend(-3947746, 1724265, alpha)}, 64, 73, 0, 16, 16, 0, 0, 128, 147, tileSize);
            }
         } else {
            GameAssets.drawChecker(g, new int[]{-2302943, -3947746}, 64, 73, 0, 16, 16, 0, 0, 128, 147, progress);
         }

         GameAssets.drawSprite(GameAssets.dialogSprites[0], baseX + slideOffset, baseY, 0);
         GameAssets.drawSprite(GameAssets.dialogSprites[1], 0 - offsetX, 0 - offsetY, 0);
         // The dialog itself appears only in subPhase 1. In subPhase 2 a rectangle of currentW by
         // currentH stands in for it while it collapses.
         if(subPhase == 1) {
            dialog.draw(g, 0);
         } else if(subPhase == 2 && subTimer < 5) {
            if(subTimer < 2) {
               // For the first two ticks the fill blends between the two colours by subTimer;
               // after that it is solid.
               g.setBlendedColor(-7798785, -1, (subTimer << 8) / 2);
            } else {
               g.setColor(-1);
            }

            // Centres the rectangle on the frame sprite, using its anchor (entries 5 and 6) and
            // its size (entries 3 and 4).
            g.fillRect(baseX - GameAssets.spriteInfo[GameAssets.dialogSprites[0]][5] + (GameAssets.spriteInfo[GameAssets.dialogSprites[0]][3] >> 1) - (currentW >> 1), baseY - GameAssets.spriteInfo[GameAssets.dialogSprites[0]][6] + (GameAssets.spriteInfo[GameAssets.dialogSprites[0]][4] >> 1) - (currentH >> 1), currentW, currentH);
         }

         GameAssets.drawSprite(GameAssets.dialogSprites[2], 0 - offsetX, 0 - offsetY, 0);
         GameAssets.drawSprite(GameAssets.dialogSprites[3], panelX + offsetX, panelY + offsetY, 0);
         GameAssets.drawSprite(GameAssets.dialogSprites[4], panelX + offsetX, panelY + offsetY, 0);
         GameCanvas.drawSoftkeys(g, 0, 2);
         break;
      }
      default:
         break;
      }
   }

   /**
    * Advances the current state by one tick and reads input. Screen changes go through
    * GameCanvas.goTo.
    */
   static void update() {
      switch(GameCanvas.currentState) {
      case 6:
         Cursor.update();
         // Entries whose target id is -1 never navigate.
         if(Cursor.selected && currentIds[Cursor.index] != -1) {
            lastSelected = Cursor.index;
            GameCanvas.goTo(currentIds[Cursor.index]);
         }
         break;
      case 7:
         // The back key is checked before the cursor moves, so it returns to the main menu on the
         // same tick.
         if(GameCanvas.isPressed((byte)6, true) || GameCanvas.isKeyHeld(1)) {
            GameCanvas.goTo(6);
            break;
         }

         Cursor.update();
         if(Cursor.selected) {
            if(currentIds[Cursor.index] != -1) {
               GameCanvas.goTo(currentIds[Cursor.index]);
            }
         } else if(Cursor.moved) {
            int option = 0;
            if(Cursor.index == 0) {
               // Entry 0 toggles the pad: choice 0 turns it on, clears the pads and triggers pad
               // 0, and padIndex jumps to the last step.
               Pad.padActive = Cursor.states[Cursor.index] == 0;
               Pad.padIndex = Pad.padSteps.length - 1;
               if(Pad.padActive) {
                  Pad.clearPads();
                  Pad.triggerPad((byte)0, true, 0);
               } else {
                  Pad.clearPads();
               }
            }

            ++option;
            if(GameCanvas.vibrateSupported) {
               if(Cursor.index == 1) {
                  GameCanvas.vibrateEnabled = Cursor.states[1] == 0;
                  if(GameCanvas.vibrateEnabled) {
                     // Turning vibration on gives a 150 ms pulse as feedback, and the setting is
                     // saved right away.
                     GameCanvas.vibrate(150);
                  }

                  Storage.save("CIRCUITSYS", 0);
               }

               ++option;
            }

            // option counts the toggle entries above the language entry in the same way as buildMenu.
            // Selection wraps in both directions over langFiles.length, the number of language files.
            if(Cursor.index == option) {
               if(Cursor.flagNext) {
                  GameCanvas.langIndex = (GameCanvas.langIndex + 1) % GameCanvas.langFiles.length;
                  Cursor.flagNext = false;
               } else if(Cursor.prevPressed) {
                  GameCanvas.langIndex = GameCanvas.langIndex > 0?GameCanvas.langIndex - 1:GameCanvas.langFiles.length - 1;
                  Cursor.prevPressed = false;
               }
            }
         }
         break;
      case 8:
         // The back key returns to the options screen without changing the language.
         if(!GameCanvas.isPressed((byte)6, true) && !GameCanvas.isKeyHeld(1)) {
            // Confirm keys choose the highlighted language immediately. Both confirm paths load that
            // language's strings and save before returning to state 7.
            if(GameCanvas.isPressed((byte)5, true) || GameCanvas.isPressed((byte)4, true) || GameCanvas.isKeyHeld(0)) {
               if(Cursor.count == 1) {
                  GameCanvas.langIndex = menuItems[Cursor.states[0]][0];
               } else {
                  GameCanvas.langIndex = menuItems[Cursor.index][0];
               }

               Storage.loadStrings(GameCanvas.langFiles[GameCanvas.langIndex], 0, GameCanvas.labels);
               Storage.save("CIRCUITSYS", 0);
               GameCanvas.goTo(7);
               break;
            }

            Cursor.update();
            // In the single-row layout, bound follows the current choice so the displayed entry
            // stays in step with Cursor.states[0].
            if(Cursor.count == 1 && (Cursor.moved || Cursor.selected)) {
               Cursor.bound = (byte)((GameCanvas.langNames.length >> 1) + Cursor.states[0]);
               Cursor.pendingClear = false;
            }

            if(Cursor.selected) {
               if(Cursor.count == 1) {
                  GameCanvas.langIndex = menuItems[Cursor.states[0]][0];
               } else {
                  GameCanvas.langIndex = menuItems[Cursor.index][0];
               }

               Storage.loadStrings(GameCanvas.langFiles[GameCanvas.langIndex], 0, GameCanvas.labels);
               Storage.save("CIRCUITSYS", 0);
               GameCanvas.goTo(7);
            }
         } else {
            GameCanvas.goTo(7);
         }
         break;
      case 9:
         if(!GameCanvas.isPressed((byte)6, true) && !GameCanvas.isKeyHeld(1)) {
            break;
         }

         // Leaving the info page clears pendingReset before returning to the main menu.
         pendingReset = false;
         GameCanvas.goTo(6);
         break;
      case 10:
         if(GameCanvas.isPressed((byte)6, true) || GameCanvas.isKeyHeld(1)) {
            GameCanvas.goTo(6);
         }

         // Key 15 also counts as confirm on this screen.
         if(GameCanvas.isPressed((byte)5, true) || GameCanvas.isPressed((byte)4, true) || GameCanvas.isPressed((byte)15, true) || GameCanvas.isKeyHeld(0)) {
            // While the page is still being revealed, confirm moves the start time 9999 ms back.
            // That adds 199 to revealTicks, since one tick is 50 ms.
            if(revealTicks < Text.totalChars) {
               // reveal the rest of the page at once
               GameCanvas.timeStart = GameCanvas.timeNow - 9999L;
            } else if(pageIndex + 1 < activeLayout.length) {
               // Clearing listBuilt makes the block below rewrap the new page. Resetting timeStart
               // restarts its reveal.
               ++pageIndex;
               listBuilt = false;
               GameCanvas.timeStart = GameCanvas.timeNow;
            } else {
               // Confirm on the last page, once it is fully revealed, returns to the state this
               // screen was entered from.
               GameCanvas.goTo(GameCanvas.previousState);
            }
         }

         // Keys 2 or 14 go to the previous page and keys 3 or 16 to the next. Both stop at the
         // first and last page.
         if((GameCanvas.isPressed((byte)2, true) || GameCanvas.isPressed((byte)14, true)) && pageIndex > 0) {
            --pageIndex;
            listBuilt = false;
            GameCanvas.timeStart = GameCanvas.timeNow;
         }

         if((GameCanvas.isPressed((byte)3, true) || GameCanvas.isPressed((byte)16, true)) && pageIndex + 1 < activeLayout.length) {
            ++pageIndex;
            listBuilt = false;
            GameCanvas.timeStart = GameCanvas.timeNow;
         }

         // Rewraps the current page to 120 px after a page change, before revealTicks is read by
         // draw.
         if(!listBuilt) {
            String[] lines = new String[activeLayout[pageIndex].length];

            for(int line = 0; line < activeLayout[pageIndex].length; ++line) {
               lines[line] = GameCanvas.labels[activeLayout[pageIndex][line]];
            }

            Text.wrappedLines = Text.wrap(lines, 120, 1);
            listBuilt = true;
         }

         // For example, 1000 ms since the page started gives 20 ticks.
         revealTicks = (int)Math.min(9999L, (GameCanvas.timeNow - GameCanvas.timeStart) / 50L);
         break;
      case 11:
         if(GameCanvas.isPressed((byte)6, true) || GameCanvas.isKeyHeld(1)) {
            GameCanvas.goTo(6);
         }

         Cursor.update();
         if(Cursor.selected) {
            if(Cursor.index == 0) {
               GameCanvas.finishedFlag = true;
            } else if(Cursor.index == 1) {
               GameCanvas.goTo(6);
            }
         }
         break;
      case 12:
         if(phase == 0) {
            // Each step removes a quarter plus one. From 73 the first tick gives 54, 40, 29; the
            // next gives 21, 15, 11; then 8, 5, 3; then 2, 1, 0, so the list settles after 4
            // ticks.
            timer -= (timer >> 2) + 1;
            timer -= (timer >> 2) + 1;
            timer -= (timer >> 2) + 1;
            if(timer <= 0) {
               timer = 0;
               phase = 1;
            }
         } else if(phase == 1) {
            Cursor.update();
            if(Cursor.selected) {
               // Locked rows are ignored. selected is cleared in both cases so one press is
               // handled only once.
               if(rowUnlocked[Cursor.index] == 1) {
                  if(selectedRow != Cursor.index) {
                     dialog = null;
                  }
                  selectedRow = Cursor.index;
                  nextPhase = 13;
                  phase = 2;
               }

               Cursor.selected = false;
            }

            if(GameCanvas.isPressed((byte)6, true) || GameCanvas.isKeyHeld(1)) {
               nextPhase = 6;
               phase = 2;
            }
         } else if(phase == 2) {
            // Each step adds half plus one. From 0 the ticks reach 4, then 17, then 61, then 92,
            // so the list leaves on the fourth tick.
            timer += (timer >> 1) + 1;
            timer += (timer >> 1) + 1;
            timer += (timer >> 1) + 1;
            if(timer > 73) {
               GameCanvas.goTo(nextPhase);
            }
         }
         break;
      case 13:
         ++subTimer;
         if(subPhase == 0) {
            // The frame slides in at 32 px per tick: slideOffset goes 32, 0, then -32 at subTimer
            // 3. That last value ends the stage with the panels held at -8, -9.
            int stepX = startX + 1;
            int stepY = startY + 1;
            offsetX = startX - stepX * subTimer / 2;
            offsetY = startY - stepY * subTimer / 2;
            slideOffset = 64 - 64 * subTimer / 2;
            if(slideOffset < 0) {
               offsetX = -8;
               offsetY = -9;
               slideOffset = 0;
               subPhase = 1;
               subTimer = 0;
            }
         } else if(subPhase == 1) {
            // While the dialog runs, the panel offsets rest at 0.
            offsetX = 0;
            offsetY = 0;
            dialog.update();
            if(dialog.done) {
               // A slot counts only when its flag is exactly 1. That slot becomes currentSlot, and
               // the dialog closes toward state 101.
               if(unlocked[selectedRow][dialog.selectedItem()] == 1) {
                  currentSlot = dialog.selectedItem();
                  nextPhase = 101;
                  subPhase = 2;
                  subTimer = 0;
               }

               // done is cleared even when the pick is refused, so the dialog keeps taking input.
               dialog.done = false;
            }

            // The back key closes the dialog and returns to the row list.
            if(GameCanvas.isPressed((byte)6, true) || GameCanvas.isKeyHeld(1)) {
               nextPhase = 12;
               subPhase = 2;
               subTimer = 0;
            }
         } else if(subPhase == 2) {
            // The collapse flattens the height over ticks 0 to 1, then narrows the width over
            // ticks 2 to 4. With scaledW 90, ticks 2, 3 and 4 give 90, 45 and 1. Both sizes are
            // clamped to at least 1.
            if(subTimer < 5) {
               offsetX = 2;
               offsetY = 2;
               if(subTimer < 2) {
                  currentH = Math.max(1, scaledH - scaledH * subTimer / 2);
               } else {
                  currentH = 1;
                  currentW = Math.max(1, scaledW - scaledW * (subTimer - 2) / 2);
               }
            } else {
               // After tick 5 the panels move back out by startX and startY every 5 ticks, and the
               // frame moves right 24 px per tick. From 0 it passes 128 after six ticks, at 144.
               offsetX = 2 + startX * (subTimer - 5) / 5;
               offsetY = 2 + startY * (subTimer - 5) / 5;
               slideOffset += 24;
               if(slideOffset > 128) {
                  // The dialog is dropped on the way to state 101. Going back to state 12 keeps
                  // it, and enterState(13) then reuses it for the same row without adding items
                  // again; picking another row drops it.
                  if(nextPhase == 101) {
                     dialog = null;
                  }

                  GameCanvas.goTo(nextPhase);
                  break;
               }
            }
         }
         break;
      default:
         break;
      }

      // Requests a garbage collection once per update tick.
      System.gc();
   }

   /**
    * Recomputes rowSums from values for each row. On the first call it also fills rowMaxes. The
    * next row is opened when the current row's last slot is unlocked, currentSlot is 19 or more,
    * and every puzzle piece is solved.
    */
   public static void updateUnlocks() {
      for(int row = 0; row < unlocked.length; ++row) {
         rowSums[row] = 0;

         for(int slot = 0; slot < unlocked[row].length; ++slot) {
            rowSums[row] = (byte)(rowSums[row] + values[row][slot]);
            if(!initialized) {
               // Adds 3 per slot, giving 60 for a 20-slot row. The initialized flag stops this
               // from adding again on later calls.
               rowMaxes[row] = (byte)(rowMaxes[row] + 3);
            }

            if(unlocked[row][unlocked[row].length - 1] == 1 && row < unlocked.length - 1 && currentSlot + 1 >= 20 && PuzzleScreen.solvedCount == PuzzleScreen.pieceSolved.length) {
               rowUnlocked[row + 1] = 1;
               unlocked[row + 1][0] = 1;
            }
         }
      }

      initialized = true;
   }

   /**
    * Draws the row list panel and its six rows, all shifted down by y so the panel can slide with
    * timer.
    */
   private static void drawPageList(Canvas g, int y) {
      g.setColor(-15642784);
      g.fillRect(64 - GameAssets.images[16].width() + Layout.layoutValues[0], 147 - GameAssets.images[16].height() + Layout.layoutValues[1] + y, Layout.layoutValues[2], Layout.layoutValues[3]);
      g.drawImage(GameAssets.images[16], 64, y + 147, 33);
      // Row highlight height is three quarters of the spacing. For example, spacing 20 gives 10 +
      // 5 = 15.
      int rowHeight = (Cursor.spacing >> 1) + (Cursor.spacing >> 2);

      for(int row = 0; row < unlocked.length; ++row) {
         int rowY = Cursor.originY + Cursor.spacing * row - (Cursor.spacing >> 3) + (rowHeight >> 1) + y;
         if(row == Cursor.index) {
            g.setColor(-14155777);
            g.fillRect(64 - GameAssets.images[16].width() + Layout.layoutValues[0] + 1, rowY - (rowHeight >> 1), Layout.layoutValues[2] - 2, rowHeight);
         }

         // Icon 1 marks an open row and icon 0 a locked one. The highlighted row uses font 0 and
         // the others font 1.
         GameAssets.drawSprite(GameAssets.rowIcons[rowUnlocked[row] == 1?1:0], column1X, rowY, 0);
         StringBuffer text = new StringBuffer();
         text.append(GameCanvas.labels[13]);
         text.append(" ");
         text.append(row + 1);
         Text.draw(g, row == Cursor.index?0:1, text.toString(), column2X, rowY, 3, -1);
         GameAssets.drawSprite(GameAssets.rowIcons[3], column3X, rowY, 0);
         text = new StringBuffer();
         // Shows the row total over its maximum, such as "12/60".
         text.append(rowSums[row]);
         text.append("/");
         text.append(rowMaxes[row]);
         Text.draw(g, row == Cursor.index?0:1, text.toString(), column4X, rowY, 3, -1);
      }

      if(frameCounts[0] < unlocked.length) {
         ++frameCounts[0];
      }

      // Restores the full 128 by 147 clip after drawing the list.
      g.setClip(0, 0, 128, 147);
   }

   public static void drawBackground(Canvas g) {
      g.drawImage(GameAssets.images[1], 0, 0, 0);
   }

   /**
    * Draws the map image and its overlay sprites, shifted vertically by offset. Overlays blink on
    * 7 of every 14 ticks, when tickCounter % 14 is 7 or more.
    */
   private static void drawMap(Canvas g, int offset) {
      if(GameAssets.images[15] != null) {
         g.drawImage(GameAssets.images[15], 64, offset, 1);
         // Every overlay is drawn at the same point, labelX and half the map's height, so each
         // sprite carries its own placement.
         labelY = GameAssets.images[15].height() >> 1;
         GameAssets.drawSprite(GameAssets.mapSprites[0], labelX, labelY + offset, 0);

         for(int row = 0; row < unlocked.length - 1; ++row) {
            // When the highlighted row (other than row 5) has its last slot unlocked, the overlays
            // of rows 0 to 4 show steadily and the highlighted one blinks. On row 5 all five blink
            // together. Otherwise only the highlighted row's overlay blinks.
            if(unlocked[Cursor.index][unlocked[Cursor.index].length - 1] == 1 && Cursor.index != 5) {
               if(Cursor.index == row) {
                  if(GameCanvas.tickCounter % 14 >= 7) {
                     GameAssets.drawSprite(GameAssets.mapSprites[Cursor.index + 1], labelX, labelY + offset, 0);
                  }
               } else {
                  GameAssets.drawSprite(GameAssets.mapSprites[row + 1], labelX, labelY + offset, 0);
               }
            } else if(Cursor.index == 5) {
               if(GameCanvas.tickCounter % 14 >= 7) {
                  GameAssets.drawSprite(GameAssets.mapSprites[1], labelX, labelY + offset, 0);
                  GameAssets.drawSprite(GameAssets.mapSprites[2], labelX, labelY + offset, 0);
                  GameAssets.drawSprite(GameAssets.mapSprites[3], labelX, labelY + offset, 0);
                  GameAssets.drawSprite(GameAssets.mapSprites[4], labelX, labelY + offset, 0);
                  GameAssets.drawSprite(GameAssets.mapSprites[5], labelX, labelY + offset, 0);
               }
            } else if(Cursor.index == row && GameCanvas.tickCounter % 14 >= 7) {
               GameAssets.drawSprite(GameAssets.mapSprites[row + 1], labelX, labelY + offset, 0);
            }
         }
      }

   }
}
