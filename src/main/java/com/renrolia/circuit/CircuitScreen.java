/*
 * Runs the menu screens as a state machine keyed on CircuitCanvas.state. enterStage prepares
 * sprites, option groups and layout when the program moves to a new state. updateStage handles one
 * tick of input and animation and asks CircuitCanvas for the next state, and paintStage draws
 * whatever state is current. Most list screens pass their option groups to CircuitBoard through
 * loadStageGroups. The row screen (12) and the level screen (13) instead run their own slide
 * animations with phase and subPhase counters. Progress is held in the shared arrays cellStates,
 * levelMedals and rowUnlocked, which computeRowTotals sums into rowSums and rowTotals for drawing,
 * all on a 240 by 320 area centred on 120,160.
 */
package com.renrolia.circuit;

import unnamed.WrappedGraphics;

public final class CircuitScreen {

    /**
     * Reads CircuitCanvas.previousState before changing anything, and ends by copying state into
     * previousState and setting state to destState. Per-state setup in the switch below calls
     * loadStageGroups, which switches on CircuitCanvas.state rather than on destState, so the
     * value state holds at that moment decides which case it takes.
     */
    static void enterStage(int destState) {
        // Leaving the game itself: bring the menu music back
        if (CircuitCanvas.previousState >= 40 && Sound.enabled) {
            // Tracks 3, 4 and 5 are stopped before the settings are applied again and track 0 is
            // restarted with the flag true.
            Sound.stop((byte)3);
            Sound.stop((byte)4);
            Sound.stop((byte)5);
            Sound.applySettings();
            Sound.play((byte) 0, true, 0);
        }
        if (CircuitCanvas.previousState < 6 || CircuitCanvas.previousState >= 40) {
            CircuitCanvas.state = destState;
            SpriteSheet.clearSprites();
            SpriteSheet.loadSprite(1);
            SpriteSheet.loadSprite(7);
            SpriteSheet.loadSprite(6);
            SpriteSheet.loadSprite(12);
            SpriteSheet.loadSprite(13);
            SpriteSheet.loadSprite(14);
            SpriteSheet.loadSprite(15);
            SpriteSheet.loadSprite(16);
            SpriteSheet.loadSprite(18);
            SpriteSheet.loadSprite(19);
            SpriteSheet.loadSprite(6);
            SpriteSheet.setSpritesReady(true);
        }
        switch (destState) {
            case 6: 
                // The main menu passes destination ids, so each row can later open its own state
                // through drawIds.
                loadStageGroups(stage6Groups, stage6Ids);
                break;
            case 7: 
                loadStageGroups(stage7Groups, stage7Ids);
                break;
            case 8: 
                // The groups passed here are not read by the language case of loadStageGroups,
                // which builds its own groups from langNames, and only when state reads 2 or 8 at
                // that point.
                loadStageGroups(languageGroups, null);
                break;
            case 10: {
                pageIndex = 0;
                // Resetting the timer start restarts scrollAmount at 0, and it then grows by 1 every
                // 50 ms.
                CircuitCanvas.totalPausedMs = CircuitCanvas.now;
                // Pointer devices get the five-page layoutsB and others the seven-page layoutsA,
                // and pageCount follows whichever set is chosen.
                activeLayouts = CircuitCanvas.pointerSupported ? layoutsB : layoutsA;
                pageCount = activeLayouts.length;
                // The first page's string indices are turned into text and wrapped to 225 px in
                // font 1 here, and listLoaded is set so updateStage does not wrap the page again
                // until the page changes.
                String[] lines = new String[activeLayouts[pageIndex].length];
                int i = 0;
                while (i < activeLayouts[pageIndex].length) {
                    lines[i] = CircuitCanvas.langStrings[activeLayouts[pageIndex][i]];
                    ++i;
                }
                TextDraw.lineCount = TextDraw.wrapLines(lines, 225, 1);
                listLoaded = true;
                break;
            }
            case 11: 
                loadStageGroups(stage11Groups, null);
                break;
            case 12: {
                // A slideOffset of 160 starts the labels 160 px up and the board 160 px down, and
                // phase 0 in updateStage eases both back to 0.
                slideOffset = 160;
                phase = 0;
                // Row 0 and its first level are forced open on every entry, and the totals are
                // recomputed before drawing so rowSums matches levelMedals.
                rowUnlocked[0] = 1;
                cellStates[0][0] = 1;
                CircuitScreen.computeRowTotals();
                loadStageGroups(stage12Groups, stage12Ids);
                // Column positions below start from CircuitBoard.rowX, which loadStageGroups sets
                // only when state is 12, so that call has to come first.
                short iconWidth = SpriteSheet.frameSizes[SpriteSheet.iconFrames[0]][3];
                // The label is measured with a " 0" suffix, together with the icon, medal and
                // "00:00" widths, to find how much panel width is left over.
                int labelWidth = TextDraw.stringWidth(0, new StringBuffer().append(CircuitCanvas.langStrings[13]).append(" 0").toString());
                short markWidth = SpriteSheet.frameSizes[SpriteSheet.iconFrames[2]][3];
                int scoreWidth = TextDraw.stringWidth(0, "00:00");
                // Spread the free width of the panel over the four columns
                int gap = (BuildInfo.panel[2] - (iconWidth + labelWidth + markWidth + scoreWidth)) / 5;
                // Example: panel width 200 with widths 20, 60, 16 and 40 leaves 64, so gap is 12.
                // That gives width1 38 and width2 66 (gap minus half gap, 6), width3 22 and width4
                // 58.
                int width1 = iconWidth + (gap + (gap >> 1));
                int width2 = labelWidth + (gap - (gap >> 1));
                int width3 = markWidth + (gap - (gap >> 1));
                int width4 = scoreWidth + (gap + (gap >> 1));
                // Each column X is the centre of its slot measured from the panel's left edge
                // rowX. With the numbers above, column1X is rowX plus 19 plus 6.
                CircuitScreen.column1X = CircuitBoard.rowX + (width1 >> 1) + (gap >> 1);
                CircuitScreen.column2X = CircuitBoard.rowX + width1 + (width2 >> 1) + (gap >> 1);
                CircuitScreen.column3X = CircuitBoard.rowX + width1 + width2 + width3 + (gap >> 1);
                CircuitScreen.column4X = CircuitBoard.rowX + width1 + width2 + width3 + (width4 >> 1) + (gap >> 1);
                // This second assignment replaces the column3X set just above. It places the medal
                // sprite by subtracting half of entry 5 of its frame instead of centring by width.
                CircuitScreen.column3X = CircuitBoard.rowX + width1 + width2 + width3 - (SpriteSheet.frameSizes[SpriteSheet.iconFrames[2]][5] >> 1) + (gap >> 1);
                break;
            }
            case 13: {
                // The frame starts 120 px to the right, and the corner pieces start displaced by
                // startX and startY, the sizes of those frame pieces. subPhase 0 of updateStage
                // moves them into place.
                CircuitScreen.offsetX = 120;
                CircuitScreen.shiftX = startX;
                CircuitScreen.shiftY = startY;
                CircuitScreen.subPhase = 0;
                CircuitScreen.phaseTimer = 0;
                // Base position and screen size are reset only when CircuitCanvas.state already
                // reads 13 at this point. Otherwise the values kept from the last setup stay.
                if (CircuitCanvas.state == 13) {
                    CircuitScreen.baseX = 120;
                    CircuitScreen.baseY = 160;
                    CircuitScreen.cameraX = 0;
                    CircuitScreen.cameraY = 0;
                    CircuitScreen.screenWidth = 240;
                    CircuitScreen.screenHeight = 320;
                }
                // The level list box is frame 0's size minus 15 px of width and 40 px of height,
                // placed by frame 0's entries 5 and 6 with a 7,20 inset.
                int menuWidth = SpriteSheet.frameSizes[0][3] - 15;
                int menuHeight = SpriteSheet.frameSizes[0][4] - 40;
                int menuX = CircuitScreen.baseX - SpriteSheet.frameSizes[SpriteSheet.menuFrames[0]][5] + 7;
                int menuY = CircuitScreen.baseY - SpriteSheet.frameSizes[SpriteSheet.menuFrames[0]][6] + 20;
                // Built once and kept until a level starts or another row is picked, because
                // updateStage drops it only then.
                if (menu == null) {
                    menu = new ScrollList(menuX, menuY, menuWidth, menuHeight, 1, 0);
                    // labelKey picks the label string. The test below measures the widest label,
                    // the long text plus " 100", three medal icons and one state icon against
                    // menuWidth, and switches to key 61 when fewer than 6 px would remain.
                    int labelKey = 15;
                    // Fall back to the shorter label when the long one does not fit
                    if (menuWidth - (TextDraw.stringWidth(0, new StringBuffer().append(CircuitCanvas.langStrings[15]).append(" 100").toString()) + SpriteSheet.frameSizes[SpriteSheet.iconFrames[2]][3] * 3 + SpriteSheet.frameSizes[SpriteSheet.iconFrames[0]][3]) < 6) {
                        labelKey = 61;
                    }
                    int i = 0;
                    // One item for each of the 20 levels of currentWorld. An item is enabled when
                    // its cell state is above 0, and it carries that level's medal count.
                    while (i < 20) {
                        menu.addItem(CircuitScreen.cellStates[CircuitScreen.currentWorld][i] > 0, new StringBuffer().append(CircuitCanvas.langStrings[labelKey]).append(" ").append(i + 1).toString(), levelMedals[CircuitScreen.currentWorld][i]);
                        ++i;
                    }
                }
                // rowHeight grows by half of frame 4's height on each entry to state 13. Only case
                // 12 of loadStageGroups sets it back to a fixed value.
                CircuitBoard.rowHeight += SpriteSheet.frameSizes[4][4] >> 1;
                // The white box shown while leaving is 90 percent of frame 0. A frame 200 px wide
                // gives 180. It starts at full size, and subPhase 2 shrinks it.
                CircuitScreen.maxWidth = SpriteSheet.frameSizes[SpriteSheet.menuFrames[0]][3] * 90 / 100;
                CircuitScreen.maxHeight = SpriteSheet.frameSizes[SpriteSheet.menuFrames[0]][4] * 90 / 100;
                CircuitScreen.curWidth = CircuitScreen.maxWidth;
                CircuitScreen.curHeight = CircuitScreen.maxHeight;
                break;
            }
        }
        CircuitCanvas.previousState = CircuitCanvas.state;
        CircuitCanvas.state = destState;
    }

    /**
     * Builds the rows CircuitBoard shows for the current CircuitCanvas.state. drawGroups holds one
     * array of string indices per row, and drawIds holds the state each row opens, with -1 for
     * rows that do not navigate; updateStage looks both up by CircuitBoard.selectedCell. Most
     * cases finish with CircuitBoard.setUp centred at 120,160, then set wrapAround.
     */
    static void loadStageGroups(byte[][] stageGroups, byte[] stageIds) {
        int length = stageGroups.length;
        switch (CircuitCanvas.state) {
            case 2:
            case 8: {
                int languageCount = CircuitCanvas.langNames.length >> 1;
                int rowWidth = languageCount * SpriteSheet.sprites[13].getWidth();
                // Example: 8 languages with a 40 px sprite 13 need 320 px, which is over 280. They
                // all go into one group, a single row whose choice cycles. Otherwise each language
                // gets its own row.
                if (rowWidth > 280) {
                    drawGroups = new byte[1][languageCount];
                    for (int i = 0; i < drawGroups[0].length; ++i) {
                        CircuitScreen.drawGroups[0][i] = (byte)i;
                    }
                } else {
                    drawGroups = new byte[languageCount][1];
                    for (int i = 0; i < CircuitScreen.drawGroups.length; ++i) {
                        CircuitScreen.drawGroups[i][0] = (byte)i;
                    }
                }
                int groupCount = CircuitScreen.drawGroups.length;
                CircuitBoard.setUp(CircuitCanvas.langNames, drawGroups, null, stageHints[CircuitCanvas.state], (short) 120, (short) 160, 0, groupCount, 3, 0, CircuitCanvas.lightFont, CircuitBoard.noKey);
                // With a single row, the current language is shown as that row's choice and its
                // hint entry is picked. With one row per language, the row of the current language
                // is highlighted instead, without wrapping.
                if (CircuitBoard.cellCount == 1) {
                    CircuitBoard.choiceIndices[0] = (byte)CircuitCanvas.langIndex;
                    CircuitBoard.hintIndex = (byte)((CircuitCanvas.langNames.length >> 1) + CircuitCanvas.langIndex);
                    CircuitBoard.wrapAround = true;
                    break;
                }
                CircuitBoard.selectedCell = CircuitCanvas.langIndex;
                CircuitBoard.wrapAround = false;
                break;
            }
            case 6: 
                // Needs exactly five groups. Groups 2 and 3 trade places, and their ids move with
                // them, so every row still opens its own state. lastSelected restores the
                // highlight from the last visit.
                drawGroups = new byte[length][];
                drawIds = new byte[length];
                drawGroups[0] = stageGroups[0];
                drawIds[0] = stageIds[0];
                drawGroups[1] = stageGroups[1];
                drawIds[1] = stageIds[1];
                drawGroups[2] = stageGroups[3];
                drawIds[2] = stageIds[3];
                drawGroups[3] = stageGroups[2];
                drawIds[3] = stageIds[2];
                drawGroups[4] = stageGroups[4];
                drawIds[4] = stageIds[4];
                CircuitBoard.setUp(CircuitCanvas.langStrings, drawGroups, null, stageHints[CircuitCanvas.state], (short) 120, (short) 160, lastSelected, 5, 3, 0, CircuitCanvas.lightFont, CircuitBoard.noKey);
                CircuitBoard.wrapAround = true;
                break;
            case 7: {
                // Row count is one sound row, plus a vibrate row when supported, plus a language
                // row when more than one language file exists. With no vibration and 3 languages,
                // count is 2 and the language row sits at index 1.
                int count = 1;
                if (CircuitCanvas.vibrateSupported) {
                    ++count;
                }
                if (CircuitCanvas.langFiles.length > 1) {
                    ++count;
                }
                drawGroups = new byte[count][];
                drawIds = new byte[count];
                byte[] labels = new byte[count];
                int index = 0;
                labels[0] = stage7Labels[0];
                drawGroups[0] = stageGroups[0];
                drawIds[0] = stageIds[0];
                ++index;
                if (CircuitCanvas.vibrateSupported) {
                    labels[1] = stage7Labels[1];
                    drawGroups[1] = stageGroups[1];
                    drawIds[1] = stageIds[1];
                    ++index;
                }
                if (CircuitCanvas.langFiles.length > 1) {
                    // The language row gets label -1 instead of an entry from stage7Labels.
                    labels[index] = -1;
                    drawGroups[index] = stageGroups[2];
                    drawIds[index] = stageIds[2];
                    ++index;
                }
                CircuitBoard.setUp(CircuitCanvas.langStrings, drawGroups, labels, stageHints[CircuitCanvas.state], (short) 120, (short) 160, 0, index, 3, 0, CircuitCanvas.lightFont, CircuitBoard.noKey);
                CircuitBoard.wrapAround = true;
                // Values are set after setUp: row 0 shows Sound.level, and the vibrate row shows 0
                // when vibration is on and 1 when off. valueIndex ends at the language row's
                // index, which is highlighted when coming back from the language screen (8).
                int valueIndex = 0;
                CircuitBoard.setValue(0, Sound.level);
                ++valueIndex;
                if (CircuitCanvas.vibrateSupported) {
                    CircuitBoard.setValue(1, CircuitCanvas.vibrateEnabled ? 0 : 1);
                    ++valueIndex;
                }
                if (CircuitCanvas.previousState != 8) break;
                CircuitBoard.selectedCell = valueIndex;
                break;
            }
            case 11: 
                // The exit screen uses its groups unchanged and starts with the second option
                // (index 1) selected.
                length = stageGroups.length;
                drawGroups = stageGroups;
                CircuitBoard.setUp(CircuitCanvas.langStrings, drawGroups, null, stageHints[CircuitCanvas.state], (short) 120, (short) 160, 1, length, 3, 0, CircuitCanvas.lightFont, CircuitBoard.noKey);
                CircuitBoard.wrapAround = true;
                break;
            case 12: 
                // No setUp call here. The board fields are filled directly, with six one-entry
                // rows, no scroll and cleared flags. cellCount ends as cellStates.length, which is
                // 6.
                CircuitBoard.selectedCell = currentWorld;
                drawGroups = new byte[6][1];
                CircuitBoard.choices = drawGroups;
                CircuitBoard.scrollOffset = 0;
                CircuitBoard.committed = false;
                CircuitBoard.selectionChanged = false;
                CircuitBoard.valueChanged = false;
                CircuitBoard.tickCount = 0;
                CircuitBoard.cellCount = 6;
                CircuitBoard.cellCount = cellStates.length;
                CircuitBoard.rowHeight = BuildInfo.panel[3] / 7;
                // firstRowY holds the screen Y of the first row and rowX the panel's left edge, as
                // paintBoard and enterStage use them.
                CircuitBoard.firstRowY = 320 - SpriteSheet.sprites[16].getHeight() + BuildInfo.panel[1] + TextDraw.padding[0];
                CircuitBoard.rowX = 120 - SpriteSheet.sprites[16].getHalfWidth() + BuildInfo.panel[0];
                break;
            default: 
                // drawIds is replaced only when ids are given, so a call with null keeps the
                // previous ids.
                drawGroups = stageGroups;
                if (stageIds != null) {
                    drawIds = stageIds;
                }
                CircuitBoard.setUp(CircuitCanvas.langStrings, drawGroups, null, stageHints[CircuitCanvas.state], (short) 120, (short) 160, 0, length, 3, 0, CircuitCanvas.lightFont, CircuitBoard.noKey);
                CircuitBoard.wrapAround = true;
        }
    }

    /**
     * Draws the current state. Each branch paints the background first and calls drawTransition
     * last, with arguments that differ per state, so the transition lies on top.
     */
    static void paintStage(WrappedGraphics g) {
        switch (CircuitCanvas.state) {
            case 6: {
                CircuitScreen.paintBackground(g);
                // Sprite 14 is drawn at the screen's bottom only when it has been loaded.
                if (SpriteSheet.sprites[14] != null) {
                    g.drawImage(SpriteSheet.sprites[14], 0, 320, 32);
                }
                SpriteSheet.paint(g, true);
                CircuitBoard.render(g, true);
                CircuitCanvas.drawTransition(g, 0, -1);
                break;
            }
            case 7: 
            case 8: {
                CircuitScreen.paintBackground(g);
                SpriteSheet.paint(g, true);
                CircuitBoard.render(g, true);
                CircuitCanvas.drawTransition(g, 0, 2);
                break;
            }
            case 9: {
                CircuitScreen.paintBackground(g);
                int lineHeight = TextDraw.lineHeight(0);
                // The about text is centred vertically. With 16 px lines and 6 lines, drawing
                // starts at 160 minus 48, which is y 112.
                int y = 160 - (lineHeight * BuildInfo.aboutLines.length >> 1);
                int i = 0;
                while (i < BuildInfo.aboutLines.length) {
                    TextDraw.drawString(g, 1, BuildInfo.aboutLines[i], 120, y, 3, -1);
                    y += lineHeight;
                    ++i;
                }
                CircuitCanvas.drawTransition(g, -1, 2);
                break;
            }
            case 10: {
                // pagerWidth is the width of the "n / m" counter, and the arrows are placed on
                // either side of it.
                int pagerWidth = TextDraw.stringWidth(1, new StringBuffer().append(pageIndex + 1).append(" / ").append(pageCount).toString());
                int lineHeight = TextDraw.lineHeight(1);
                CircuitScreen.paintBackground(g);
                // scrollAmount is passed on each paint, and updateStage compares it with
                // TextDraw.revealLength to decide whether a key shows the whole page or turns it.
                TextDraw.drawText(g, 1, CircuitCanvas.langStrings, activeLayouts[pageIndex], 120, 160, 225, TextDraw.lineHeight(1), 65, 2, scrollAmount, false);
                listLoaded = true;
                TextDraw.drawString(g, 1, new StringBuffer().append(pageIndex + 1).append(" / ").append(pageCount).toString(), 120, 320 - lineHeight, 3, -1);
                g.setColor(-5647148);
                // Blinking arrows beside the page counter
                if (pageIndex > 0 && CircuitCanvas.paintCount % 15 > 7) {
                    g.fillTriangle(120 - pagerWidth - (lineHeight >> 1), 320 - lineHeight, 120 - pagerWidth, 320 - lineHeight - (lineHeight >> 1), 120 - pagerWidth, 320 - (lineHeight >> 1));
                }
                if (pageIndex < activeLayouts.length - 1 && CircuitCanvas.paintCount % 15 > 7) {
                    g.fillTriangle(pagerWidth + 120, 320 - lineHeight - (lineHeight >> 1), pagerWidth + 120 + (lineHeight >> 1), 320 - lineHeight, pagerWidth + 120, 320 - (lineHeight >> 1));
                }
                // The clip is reset to the full 240 by 320 screen after text drawing.
                g.setClip(0, 0, 240, 320);
                CircuitCanvas.drawTransition(g, 4, 2);
                break;
            }
            case 11: {
                CircuitScreen.paintBackground(g);
                SpriteSheet.paint(g, true);
                CircuitBoard.render(g, true);
                CircuitCanvas.drawTransition(g, 0, 2);
                break;
            }
            case 12: {
                CircuitScreen.paintBackground(g);
                // While sliding out toward the main menu (6), that menu's bottom sprite is already
                // drawn behind the panel.
                if (phase == 2 && nextStage == 6 && SpriteSheet.sprites[14] != null) {
                    g.drawImage(SpriteSheet.sprites[14], 0, 320, 32);
                }
                // Labels move up by slideOffset and the board moves down by it, so both settle
                // when slideOffset reaches 0.
                CircuitScreen.paintLabels(g, -slideOffset);
                CircuitScreen.paintBoard(g, slideOffset);
                // The soft-key sprites switch frames while their key is pressed, frame 7 or 8 on
                // the left and 9 or 10 on the right, and they slide with the board.
                SpriteSheet.drawSprite(7 + (CircuitCanvas.leftPressed ? 0 : 1), 3, CircuitCanvas.bottomY - SpriteSheet.frameSizes[SpriteSheet.softKeyFrames[0]][4] + slideOffset, 0);
                SpriteSheet.drawSprite(7 + (CircuitCanvas.rightPressed ? 2 : 3), 240 - SpriteSheet.frameSizes[7][3] - 3, CircuitCanvas.bottomY - SpriteSheet.frameSizes[SpriteSheet.softKeyFrames[0]][4] + slideOffset, 0);
                CircuitCanvas.drawTransition(g, -1, -1);
                break;
            }
            case 13: {
                // fadeSize is frameCount times 2, because the *30/30 leaves the value unchanged.
                // The background is painted while it is below 32, for example at frameCount 10, or
                // when leaving.
                int fadeSize = (CircuitCanvas.frameCount << 1) * 30 / 30;
                if (fadeSize < 32 || CircuitScreen.subPhase == 2) {
                    CircuitScreen.paintBackground(g);
                }
                if (CircuitScreen.subPhase == 0 || CircuitScreen.subPhase == 1) {
                    SpriteSheet.drawBackdrop(g, new int[]{-2302943, -3947746}, 120, 160, 0, 30, 30, 0, 0, 240, 320, fadeSize);
                } else if (CircuitScreen.phaseTimer < 15) {
                    int size = 32 - 32 * CircuitScreen.phaseTimer / 15;
                    int blend = (CircuitScreen.phaseTimer << 8) / 15;
                    SpriteSheet.drawBackdrop(g, new int[]{WrappedGraphics.blendColors(-2302943, 1724265, blend), WrappedGraphics.blendColors(-3947746, 1724265, blend)}, 120, 160, 0, 30, 30, 0, 0, 240, 320, size);
                }
                // Frame 0 is shifted by offsetX, and the other pieces are shifted by shiftX and
                // shiftY. updateStage animates these values.
                SpriteSheet.drawSprite(SpriteSheet.menuFrames[0], CircuitScreen.baseX + CircuitScreen.offsetX, CircuitScreen.baseY, 0);
                SpriteSheet.drawSprite(SpriteSheet.menuFrames[1], 0 - CircuitScreen.shiftX, 0 - CircuitScreen.shiftY, 0);
                if (CircuitScreen.subPhase == 1) {
                    menu.paint(g, 0);
                } else if (CircuitScreen.subPhase == 2 && CircuitScreen.phaseTimer < 15) {
                    if (CircuitScreen.phaseTimer < 7) {
                        g.setBlendedColor(-7798785, -1, (CircuitScreen.phaseTimer << 8) / 7);
                    } else {
                        g.setColor(-1);
                    }
                    g.fillRect(CircuitScreen.baseX - SpriteSheet.frameSizes[SpriteSheet.menuFrames[0]][5] + (SpriteSheet.frameSizes[SpriteSheet.menuFrames[0]][3] >> 1) - (CircuitScreen.curWidth >> 1), CircuitScreen.baseY - SpriteSheet.frameSizes[SpriteSheet.menuFrames[0]][6] + (SpriteSheet.frameSizes[SpriteSheet.menuFrames[0]][4] >> 1) - (CircuitScreen.curHeight >> 1), CircuitScreen.curWidth, CircuitScreen.curHeight);
                }
                SpriteSheet.drawSprite(SpriteSheet.menuFrames[2], 0 - CircuitScreen.shiftX, 0 - CircuitScreen.shiftY, 0);
                SpriteSheet.drawSprite(SpriteSheet.menuFrames[3], CircuitScreen.screenWidth + CircuitScreen.shiftX, CircuitScreen.screenHeight + CircuitScreen.shiftY, 0);
                SpriteSheet.drawSprite(SpriteSheet.menuFrames[4], CircuitScreen.screenWidth + CircuitScreen.shiftX, CircuitScreen.screenHeight + CircuitScreen.shiftY, 0);
                CircuitCanvas.drawTransition(g, 0, 2);
            }
        }
    }

    /**
     * Handles one tick for the current state. It reads keys through CircuitCanvas.takeKey and
     * consumeButton and moves on only by calling CircuitCanvas.requestState. It ends with
     * System.gc on every call.
     */
    static void updateStage() {
        switch (CircuitCanvas.state) {
            case 6: {
                CircuitBoard.update();
                // Rows with id -1 stay on the menu. Other rows open their state, and the row is
                // kept in lastSelected so the highlight returns there next time.
                if (!CircuitBoard.committed || drawIds[CircuitBoard.selectedCell] == -1) break;
                lastSelected = CircuitBoard.selectedCell;
                CircuitCanvas.requestState(drawIds[CircuitBoard.selectedCell]);
                break;
            }
            case 7: {
                // Back (key 6 or button 1) is checked before the board handles input, so it wins
                // over a selection in the same tick.
                if (CircuitCanvas.takeKey((byte)6, true) || CircuitCanvas.consumeButton(1)) {
                    CircuitCanvas.requestState(6);
                    break;
                }
                CircuitBoard.update();
                if (CircuitBoard.committed) {
                    if (drawIds[CircuitBoard.selectedCell] == -1) break;
                    CircuitCanvas.requestState(drawIds[CircuitBoard.selectedCell]);
                    break;
                }
                if (!CircuitBoard.valueChanged) break;
                // item walks the row positions in the same order loadStageGroups case 7 built
                // them: sound, then vibrate if supported, then language.
                int item = 0;
                if (CircuitBoard.selectedCell == item) {
                    // Tracks 0 to 2 are stopped and unloaded before the new level is applied. A
                    // choice of 0 turns sound off, and any other choice becomes the level and
                    // restarts track 0.
                    Sound.stopAll();
                    Sound.unload((byte)0);
                    Sound.unload((byte)1);
                    Sound.unload((byte)2);
                    Sound.reset(3);
                    Sound.enabled = CircuitBoard.choiceIndices[CircuitBoard.selectedCell] != 0;
                    Sound.level = CircuitBoard.choiceIndices[CircuitBoard.selectedCell];
                    if (Sound.enabled) {
                        Sound.applySettings();
                        Sound.play((byte) 0, true, 0);
                    } else {
                        Sound.applySettings();
                    }
                }
                ++item;
                if (CircuitCanvas.vibrateSupported) {
                    if (CircuitBoard.selectedCell == 1) {
                        CircuitCanvas.vibrateEnabled = CircuitBoard.choiceIndices[1] == 0;
                        if (CircuitCanvas.vibrateEnabled) {
                            CircuitCanvas.vibrate(150);
                        }
                        Storage.access("CIRCUITSYS", 0);
                    }
                    ++item;
                }
                // Without a language row, item equals the row count, so no selectedCell matches
                // and this step is skipped.
                if (CircuitBoard.selectedCell != item) break;
                if (CircuitBoard.incremented) {
                    // Cycles through the langFiles.length languages in both directions, wrapping at each
                    // end.
                    CircuitCanvas.langIndex = (CircuitCanvas.langIndex + 1) % CircuitCanvas.langFiles.length;
                    CircuitBoard.incremented = false;
                    break;
                }
                if (!CircuitBoard.decremented) break;
                // Example with 3 languages: index 2 going up wraps to 0, and index 0 going down
                // wraps to 2.
                CircuitCanvas.langIndex = CircuitCanvas.langIndex > 0 ? CircuitCanvas.langIndex - 1 : CircuitCanvas.langFiles.length - 1;
                CircuitBoard.decremented = false;
                break;
            }
            case 8: {
                // Back returns to the options screen (7) without changing the language.
                if (CircuitCanvas.takeKey((byte)6, true) || CircuitCanvas.consumeButton(1)) {
                    CircuitCanvas.requestState(7);
                    break;
                }
                // Keys 5 or 4, or button 0, confirm at once, before CircuitBoard.update runs.
                if (CircuitCanvas.takeKey((byte)5, true) || CircuitCanvas.takeKey((byte)4, true) || CircuitCanvas.consumeButton(0)) {
                    if (CircuitBoard.cellCount == 1) {
                        // A single group reads its choice and a list reads the highlighted row.
                        // languageGroups maps either to a language index and has eight entries.
                        CircuitCanvas.langIndex = CircuitScreen.languageGroups[CircuitBoard.choiceIndices[0]][0];
                    } else {
                        CircuitCanvas.langIndex = CircuitScreen.languageGroups[CircuitBoard.selectedCell][0];
                    }
                    // The chosen language's strings are loaded into langStrings before saving, so
                    // the options screen is drawn in that language.
                    Storage.loadStrings(CircuitCanvas.langFiles[CircuitCanvas.langIndex], 0, CircuitCanvas.langStrings);
                    Storage.access("CIRCUITSYS", 0);
                    CircuitCanvas.requestState(7);
                    break;
                }
                CircuitBoard.update();
                // In single-row mode the hint follows the choice as it changes, and clearing
                // hintDrawn makes the board draw it again.
                if (CircuitBoard.cellCount == 1 && (CircuitBoard.valueChanged || CircuitBoard.committed)) {
                    CircuitBoard.hintIndex = (byte)((CircuitCanvas.langNames.length >> 1) + CircuitBoard.choiceIndices[0]);
                    CircuitBoard.hintDrawn = false;
                }
                if (!CircuitBoard.committed) break;
                if (CircuitBoard.cellCount == 1) {
                    CircuitCanvas.langIndex = CircuitScreen.languageGroups[CircuitBoard.choiceIndices[0]][0];
                } else {
                    CircuitCanvas.langIndex = CircuitScreen.languageGroups[CircuitBoard.selectedCell][0];
                }
                Storage.loadStrings(CircuitCanvas.langFiles[CircuitCanvas.langIndex], 0, CircuitCanvas.langStrings);
                Storage.access("CIRCUITSYS", 0);
                CircuitCanvas.requestState(7);
                break;
            }
            case 9: {
                if (!(CircuitCanvas.takeKey((byte)6, true) || CircuitCanvas.consumeButton(1))) break;
                CircuitScreen.finished = false;
                CircuitCanvas.requestState(6);
                break;
            }
            case 10: {
                // Back requests the main menu (6) but does not leave the case, so the keys below
                // are still read in this tick.
                if (CircuitCanvas.takeKey((byte)6, true) || CircuitCanvas.consumeButton(1)) {
                    CircuitCanvas.requestState(6);
                }
                if (CircuitCanvas.takeKey((byte)5, true) || CircuitCanvas.takeKey((byte)4, true) || CircuitCanvas.takeKey((byte)15, true) || CircuitCanvas.consumeButton(0)) {
                    // First press reveals the whole page, the next one turns it
                    if (scrollAmount < TextDraw.revealLength) {
                        // Moving the timer start 9999 ms back makes the next scrollAmount 9999 /
                        // 50, which is 199, so the page shows in full at once.
                        CircuitCanvas.totalPausedMs = CircuitCanvas.now - 9999L;
                    } else if (pageIndex + 1 < activeLayouts.length) {
                        ++pageIndex;
                        listLoaded = false;
                        CircuitCanvas.totalPausedMs = CircuitCanvas.now;
                    } else {
                        // After the last page the screen returns to whatever state previousState
                        // holds.
                        CircuitCanvas.requestState(CircuitCanvas.previousState);
                    }
                }
                // Keys 2 or 14 go back a page and keys 3 or 16 go forward. Each page change clears
                // listLoaded and restarts the reveal timer.
                if ((CircuitCanvas.takeKey((byte)2, true) || CircuitCanvas.takeKey((byte)14, true)) && pageIndex > 0) {
                    --pageIndex;
                    listLoaded = false;
                    CircuitCanvas.totalPausedMs = CircuitCanvas.now;
                }
                if ((CircuitCanvas.takeKey((byte)3, true) || CircuitCanvas.takeKey((byte)16, true)) && pageIndex + 1 < activeLayouts.length) {
                    ++pageIndex;
                    listLoaded = false;
                    CircuitCanvas.totalPausedMs = CircuitCanvas.now;
                }
                // The page is wrapped again only after it changes, with the same width and font as
                // in enterStage.
                if (!listLoaded) {
                    String[] lines = new String[activeLayouts[pageIndex].length];
                    int i = 0;
                    while (i < activeLayouts[pageIndex].length) {
                        lines[i] = CircuitCanvas.langStrings[activeLayouts[pageIndex][i]];
                        ++i;
                    }
                    TextDraw.lineCount = TextDraw.wrapLines(lines, 225, 1);
                    listLoaded = true;
                }
                // Elapsed milliseconds divided by 50, capped at 9999. One second after a page
                // change gives 20.
                scrollAmount = (int) Math.min(9999L, (CircuitCanvas.now - CircuitCanvas.totalPausedMs) / 50L);
                break;
            }
            case 11: {
                // Back requests the main menu but still lets the board run in this tick. Option 0
                // sets CircuitCanvas.exiting, and option 1 also returns to the menu.
                if (CircuitCanvas.takeKey((byte)6, true) || CircuitCanvas.consumeButton(1)) {
                    CircuitCanvas.requestState(6);
                }
                CircuitBoard.update();
                if (!CircuitBoard.committed) break;
                if (CircuitBoard.selectedCell == 0) {
                    CircuitCanvas.exiting = true;
                    break;
                }
                if (CircuitBoard.selectedCell != 1) break;
                CircuitCanvas.requestState(6);
                break;
            }
            case 12: {
                if (phase == 0) {
                    // The slide-in removes a quarter plus 1 each tick: 160, 119, 89, 66, 49, 36
                    // and so on. Once it reaches 0 or below it is clamped to 0 and input starts
                    // (phase 1).
                    CircuitScreen.slideOffset -= (slideOffset >> 2) + 1;
                    if (slideOffset <= 0) {
                        slideOffset = 0;
                        CircuitScreen.phase = 1;
                    }
                    break;
                }
                if (CircuitScreen.phase == 1) {
                    CircuitBoard.update();
                    if (CircuitBoard.committed) {
                        // Locked rows ignore a commit. Picking a different row drops menu so
                        // enterStage builds the level list for that row. committed is cleared in
                        // both cases so the next tick does not act on it again.
                        if (CircuitScreen.rowUnlocked[CircuitBoard.selectedCell] == 1) {
                            if (CircuitScreen.currentWorld != CircuitBoard.selectedCell) {
                                menu = null;
                            }
                            CircuitScreen.currentWorld = CircuitBoard.selectedCell;
                            nextStage = 13;
                            CircuitScreen.phase = 2;
                        }
                        CircuitBoard.committed = false;
                    }
                    if (CircuitCanvas.takeKey((byte)6, true) || CircuitCanvas.consumeButton(1)) {
                        nextStage = 6;
                        CircuitScreen.phase = 2;
                    }
                    break;
                }
                if (CircuitScreen.phase != 2) break;
                // The slide-out adds half plus 1 each tick: 0, 1, 2, 4, 7, 11, 17 and so on. Once
                // past 160 it requests nextStage, which is 13 after a pick or 6 after back.
                CircuitScreen.slideOffset += (slideOffset >> 1) + 1;
                if (slideOffset <= 160) break;
                CircuitCanvas.requestState(nextStage);
                break;
            }
            case 13: {
                // phaseTimer counts ticks in every subPhase and is set back to 0 at each subPhase
                // change.
                ++CircuitScreen.phaseTimer;
                // Slide the frame in
                if (CircuitScreen.subPhase == 0) {
                    // offsetX goes from 120 to 0 at tick 7. At tick 8 it becomes 120 minus 137,
                    // which is -17, so the frame snaps to its final place with corners at -15,-20,
                    // and the level list takes input.
                    int stepX = CircuitScreen.startX + 1;
                    int stepY = CircuitScreen.startY + 2;
                    CircuitScreen.shiftX = CircuitScreen.startX - stepX * CircuitScreen.phaseTimer / 7;
                    CircuitScreen.shiftY = CircuitScreen.startY - stepY * CircuitScreen.phaseTimer / 7;
                    CircuitScreen.offsetX = 120 - 120 * CircuitScreen.phaseTimer / 7;
                    if (CircuitScreen.offsetX >= 0) break;
                    CircuitScreen.shiftX = -15;
                    CircuitScreen.shiftY = -20;
                    CircuitScreen.offsetX = 0;
                    CircuitScreen.subPhase = 1;
                    CircuitScreen.phaseTimer = 0;
                    break;
                }
                // Level choice
                if (CircuitScreen.subPhase == 1) {
                    CircuitScreen.shiftX = 0;
                    CircuitScreen.shiftY = 0;
                    menu.update();
                    if (menu.finished) {
                        // Only a level whose cell state is exactly 1 starts (nextStage 101). Other
                        // states ignore the choice, and menu.finished is cleared either way.
                        if (CircuitScreen.cellStates[CircuitScreen.currentWorld][menu.getSelectedIndex()] == 1) {
                            CircuitScreen.currentLevel = menu.getSelectedIndex();
                            nextStage = 101;
                            CircuitScreen.subPhase = 2;
                            CircuitScreen.phaseTimer = 0;
                        }
                        menu.finished = false;
                    }
                    if (CircuitCanvas.takeKey((byte) 6, true) || CircuitCanvas.consumeButton(1)) {
                        nextStage = 12;
                        CircuitScreen.subPhase = 2;
                        CircuitScreen.phaseTimer = 0;
                    }
                    break;
                }
                // Shrink the list away, then slide the frame out
                if (CircuitScreen.subPhase != 2) break;
                // Example with maxHeight 180: at tick 3 the height is 180 minus 77, which is 103.
                // From tick 7 the height stays 1 while the width shrinks until tick 14, and both
                // stay at least 1 px.
                if (CircuitScreen.phaseTimer < 15) {
                    CircuitScreen.shiftX = 3;
                    CircuitScreen.shiftY = 5;
                    if (CircuitScreen.phaseTimer < 7) {
                        CircuitScreen.curHeight = Math.max(1, CircuitScreen.maxHeight - CircuitScreen.maxHeight * CircuitScreen.phaseTimer / 7);
                        break;
                    }
                    CircuitScreen.curHeight = 1;
                    CircuitScreen.curWidth = Math.max(1, CircuitScreen.maxWidth - CircuitScreen.maxWidth * (CircuitScreen.phaseTimer - 7) / 7);
                    break;
                }
                // From tick 15 the corners move back out and the frame moves right by 15 px a
                // tick. Starting from offsetX 0, the 17th step reaches 255, which is past 240, and
                // ends the screen.
                CircuitScreen.shiftX = 3 + CircuitScreen.startX * (CircuitScreen.phaseTimer - 15) / 15;
                CircuitScreen.shiftY = 5 + CircuitScreen.startY * (CircuitScreen.phaseTimer - 15) / 15;
                CircuitScreen.offsetX += 15;
                if (CircuitScreen.offsetX <= 240) break;
                // The level list is dropped when a level starts. Going back to the row list keeps
                // it for the next visit to the same row; picking another row drops it.
                if (nextStage == 101) {
                    menu = null;
                }
                CircuitCanvas.requestState(nextStage);
            }
        }
        System.gc();
    }

    /**
     * Rebuilds rowSums from levelMedals for every row. rowTotals gets 3 per cell only while
     * initialized is false, so the first call gives each 20-cell row 60, and later calls leave it
     * alone. The unlock check runs inside the inner loop, so it is tested once per cell of the
     * row.
     */
    public static void computeRowTotals() {
        for (int i = 0; i < cellStates.length; ++i) {
            // rowSums is rebuilt from levelMedals on every call and stored as a byte, so it wraps
            // above 127.
            CircuitScreen.rowSums[i] = 0;
            for (int j = 0; j < cellStates[i].length; ++j) {
                CircuitScreen.rowSums[i] = (byte)(CircuitScreen.rowSums[i] + levelMedals[i][j]);
                if (!initialized) {
                    CircuitScreen.rowTotals[i] = (byte)(rowTotals[i] + 3);
                }
                // Finishing a row's last cell unlocks the next row
                if (cellStates[i][cellStates[i].length - 1] != 1 || i >= cellStates.length - 1 || currentLevel + 1 < 20 || CircuitGame.completedCount != CircuitGame.completed.length) continue;
                // This needs the row's last cell at state 1, a row after it, currentLevel at 19 or
                // more, and every level in CircuitGame solved.
                rowUnlocked[i + 1] = 1;
                cellStates[i + 1][0] = 1;
            }
        }
        initialized = true;
    }

    private static void paintBoard(WrappedGraphics g, int yOffset) {
        g.setColor(-15642784);
        // The panel area is filled first, then sprite 16 is drawn over it. Both are shifted by
        // yOffset so the board slides with slideOffset.
        g.fillRect(120 - SpriteSheet.sprites[16].getHalfWidth() + BuildInfo.panel[0], 320 - SpriteSheet.sprites[16].getHeight() + BuildInfo.panel[1] + yOffset, BuildInfo.panel[2], BuildInfo.panel[3]);
        g.drawImage(SpriteSheet.sprites[16], 120, 320 + yOffset, 33);
        // The highlight is three quarters of a row: rowHeight 28 gives 14 plus 7, which is 21 px.
        int highlightHeight = (CircuitBoard.rowHeight >> 1) + (CircuitBoard.rowHeight >> 2);
        for (int i = 0; i < cellStates.length; ++i) {
            // rowY is the vertical centre of row i. With rowHeight 28 and i 1, it is firstRowY
            // plus 28, minus 3, plus 10, plus yOffset.
            int rowY = CircuitBoard.firstRowY + CircuitBoard.rowHeight * i - (CircuitBoard.rowHeight >> 3) + (highlightHeight >> 1) + yOffset;
            if (i == CircuitBoard.selectedCell) {
                g.setColor(-14155777);
                g.fillRect(120 - SpriteSheet.sprites[16].getHalfWidth() + BuildInfo.panel[0] + 1, rowY - (highlightHeight >> 1), BuildInfo.panel[2] - 2, highlightHeight);
            }
            // Unlocked rows show icon frame 1 and locked rows frame 0. The selected row's text
            // uses font 0 and the others font 1, with a "sum/total" score drawn in the fourth
            // column.
            SpriteSheet.drawSprite(SpriteSheet.iconFrames[CircuitScreen.rowUnlocked[i] == 1 ? 1 : 0], column1X, rowY, 0);
            TextDraw.drawString(g, i == CircuitBoard.selectedCell ? 0 : 1, new StringBuffer().append(CircuitCanvas.langStrings[13]).append(" ").append(i + 1).toString(), column2X, rowY, 3, -1);
            SpriteSheet.drawSprite(SpriteSheet.iconFrames[3], column3X, rowY, 0);
            TextDraw.drawString(g, i == CircuitBoard.selectedCell ? 0 : 1, new StringBuffer().append(rowSums[i]).append("/").append(rowTotals[i]).toString(), column4X, rowY, 3, -1);
        }
        // tickCounts[0] counts paints up to cellStates.length, which is 6, and then stops.
        if (tickCounts[0] < cellStates.length) {
            ++tickCounts[0];
        }
        g.setClip(0, 0, 240, 320);
    }

    public static void paintBackground(WrappedGraphics g) {
        // Sprite 1 fills the screen from the top-left corner and is drawn under every screen.
        g.drawImage(SpriteSheet.sprites[1], 0, 0, 0);
    }

    /**
     * Draws title sprite 15 centred at the top, moved by yOffset, then world title frame 0 and a
     * title frame for each of the rows 0 to 4 on top of it. labelY is taken again from the
     * sprite's half height on every paint, so nothing is drawn until sprite 15 is loaded.
     */
    private static void paintLabels(WrappedGraphics g, int yOffset) {
        if (SpriteSheet.sprites[15] != null) {
            g.drawImage(SpriteSheet.sprites[15], 120, yOffset, 1);
            labelY = SpriteSheet.sprites[15].getHeight() >> 1;
            SpriteSheet.drawSprite(SpriteSheet.worldTitleFrames[0], labelX, labelY + yOffset, 0);
            int i = 0;
            while (i < cellStates.length - 1) {
                // If the selected row's last cell is 1 and it is not row 5, every other title
                // shows steadily and the selected one blinks. Row 5 blinks frames 1 to 5 together,
                // redrawn on each loop pass. Otherwise only the selected title blinks, 7 of every
                // 14 paints.
                if (cellStates[CircuitBoard.selectedCell][cellStates[CircuitBoard.selectedCell].length - 1] == 1 && CircuitBoard.selectedCell != 5) {
                    if (CircuitBoard.selectedCell == i) {
                        if (CircuitCanvas.paintCount % 14 >= 7) {
                            SpriteSheet.drawSprite(SpriteSheet.worldTitleFrames[CircuitBoard.selectedCell + 1], labelX, labelY + yOffset, 0);
                        }
                    } else {
                        SpriteSheet.drawSprite(SpriteSheet.worldTitleFrames[i + 1], labelX, labelY + yOffset, 0);
                    }
                } else if (CircuitBoard.selectedCell == 5) {
                    if (CircuitCanvas.paintCount % 14 >= 7) {
                        SpriteSheet.drawSprite(SpriteSheet.worldTitleFrames[1], labelX, labelY + yOffset, 0);
                        SpriteSheet.drawSprite(SpriteSheet.worldTitleFrames[2], labelX, labelY + yOffset, 0);
                        SpriteSheet.drawSprite(SpriteSheet.worldTitleFrames[3], labelX, labelY + yOffset, 0);
                        SpriteSheet.drawSprite(SpriteSheet.worldTitleFrames[4], labelX, labelY + yOffset, 0);
                        SpriteSheet.drawSprite(SpriteSheet.worldTitleFrames[5], labelX, labelY + yOffset, 0);
                    }
                } else if (CircuitBoard.selectedCell == i && CircuitCanvas.paintCount % 14 >= 7) {
                    SpriteSheet.drawSprite(SpriteSheet.worldTitleFrames[i + 1], labelX, labelY + yOffset, 0);
                }
                ++i;
            }
        }
    }

    private static boolean finished = false;
    private static boolean initialized = false;
    private static int[] tickCounts = new int[30];
    /**
     * Six rows of 20 levels. A value above 0 enables the level's list item, and exactly 1 lets the
     * level start.
     */
    public static byte[][] cellStates = new byte[6][20];
    /**
     * 1 marks a row that can be picked and shows icon frame 1.
     */
    public static byte[] rowUnlocked = new byte[6];
    public static int currentLevel = 0;
    public static int currentWorld = 0;
    private static int column1X;
    private static int column2X;
    private static int column3X;
    private static int column4X;
    /**
     * phase for state 12 and subPhase for state 13: 0 slides in, 1 takes input, 2 slides out.
     */
    private static int phase;
    private static int slideOffset;
    private static int subPhase;
    private static int phaseTimer;
    private static int offsetX;
    private static int shiftX;
    private static int shiftY;
    private static int maxWidth;
    private static int maxHeight;
    private static int curWidth;
    private static int curHeight;
    private static byte[] rowTotals = new byte[6];
    /**
     * Per-level medal counts, summed for each row into rowSums by computeRowTotals.
     */
    public static byte[][] levelMedals = new byte[6][20];
    public static byte[] rowSums = new byte[6];
    private static boolean listLoaded;
    /**
     * Indexed by CircuitCanvas.state, so it covers states 0 to 13 only.
     */
    private static byte[] stageHints = new byte[]{-1, -1, -1, 2, -1, -1, -1, 24, -1, -1, -1, 1, 12, 14};
    /**
     * Eight one-entry groups that map a row or choice position to a language index.
     */
    static final byte[][] languageGroups = new byte[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}};
    private static byte[][] stage6Groups = new byte[][]{{11}, {24}, {28}, {29}, {52}};
    /**
     * The state each main-menu row opens, listed in the order of stage6Groups before
     * loadStageGroups swaps rows 2 and 3.
     */
    private static byte[] stage6Ids = new byte[]{12, 7, 9, 10, 11};
    private static byte[][] stage12Groups = new byte[0][];
    private static byte[] stage12Ids = new byte[0];
    private static byte[] stage7Labels = new byte[]{25, 21, 26};
    private static byte[][] stage7Groups = new byte[][]{{7, 8, 9, 10}, {6, 7}, {26}};
    /**
     * The sound and vibrate rows stay on the screen (-1), and the language row opens state 8.
     */
    private static byte[] stage7Ids = new byte[]{-1, -1, 8};
    private static byte[][] stage11Groups = new byte[][]{{4}, {5}};
    private static byte[][] drawGroups;
    private static byte[] drawIds;
    private static int nextStage;
    /**
     * Each inner array is one help page of langStrings indices, shown by wrapLines and drawText.
     */
    private static int[][] layoutsA = new int[][]{{30, 0, 31, 32}, {30, 0, 33, 34}, {35, 0, 36, 37}, {35, 0, 38, 39}, {42, 0, 43, 44}, {42, 0, 45, 46}, {42, 0, 47}};
    private static int[][] layoutsB = new int[][]{{30, 0, 31, 32}, {30, 0, 33, 34}, {35, 0, 40, 41}, {42, 0, 48, 49}, {42, 0, 50, 51}};
    private static int[][] activeLayouts;
    private static int pageIndex = 0;
    private static int pageCount = 0;
    private static int scrollAmount;
    private static int lastSelected;
    static int counter = 0;
    static ScrollList menu;
    private static int baseX = 0;
    private static int baseY = 0;
    private static int cameraX = 0;
    private static int cameraY = 0;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /**
     * These values come from SpriteSheet.frameSizes when the class is initialised, so the frame
     * tables must be filled before CircuitScreen is first used.
     */
    private static int startX = SpriteSheet.frameSizes[SpriteSheet.menuFrames[2]][3];
    private static int startY = SpriteSheet.frameSizes[SpriteSheet.menuFrames[3]][4];
    /**
     * Title frames are drawn at 120 plus half of entry 2 of world title frame 0.
     */
    private static int labelX = 120 + (SpriteSheet.frameSizes[SpriteSheet.worldTitleFrames[0]][2] >> 1);
    private static int labelY;
}
