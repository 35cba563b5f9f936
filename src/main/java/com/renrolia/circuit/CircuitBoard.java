/*
 * Runs a vertical menu whose state lives entirely in static fields. Each row shows an optional
 * label and the string picked from its own list of choices, sits on a two-frame sprite and slides
 * in from the side. setUp must run first, because it sizes the layout and allocates the per-row
 * arrays that update and render index. update runs once per tick: it reads the pointer and keys,
 * moves the selection, cycles choice indices and sets committed when the user confirms. render
 * then draws the hint banner, rows, arrows and sparkles from that same state.
 */
package com.renrolia.circuit;

import unnamed.WrappedGraphics;

public final class CircuitBoard {

	/**
	 * rowX and firstRowY are pixel centres. Once committed is true, update skips all key handling;
	 * only setUp clears it again.
	 */
	static int rowX, firstRowY, cellCount, selectedCell;
	static boolean committed;

	public static int tickCount = 0;
	private static int idleTicks = 0;

	private static int textFlags, selectedFont, normalFont;
	/**
	 * selectionChanged and valueChanged describe the current tick only and are cleared at the
	 * start of every update. wrapAround makes a confirm cycle a multi-choice row instead of
	 * committing.
	 */
	static boolean wrapAround, selectionChanged, valueChanged, decremented, incremented;

	/**
	 * choices[cell] lists string indices for a row, and choiceIndices[cell] picks which of them is
	 * shown.
	 */
	static byte[][] choices;
	/**
	 * Holds a string index per row, where -1 means the row has no label; a null array means no row
	 * has one.
	 */
	private static byte[] labelIndices;

	public static int rowHeight;
	private static int totalHeight;
	/**
	 * scrollOffset is the first visible row; update only scrolls while visibleCount is below
	 * cellCount.
	 */
	static int visibleCount, scrollOffset;
	/**
	 * hintIndex is the string index of the banner text, or -1 for none.
	 */
	static int hintIndex;
	static boolean hintDrawn;

	private static String[] strings;

	private static boolean touching;
	/**
	 * Track one pointer gesture: the row first touched, the row last touched and how many ticks it
	 * has been held.
	 */
	private static int touchStartCell, touchEndCell, holdFrames, sparkleRoll;

	/**
	 * Read once when the class initialises, so sprite 13 must already be loaded before this class
	 * is first used.
	 */
	private static int rowHalfWidth = SpriteSheet.sprites[13].getHalfWidth();
	private static int rowFrameHeight = SpriteSheet.sprites[13].getHalfHeight();

	private static short[] slideOffsets;
	static byte[] choiceIndices;
	static int noKey = -1;

	public static void setUp(String[] stringsIn, byte[][] choicesIn, byte[] labelIndicesIn, byte hintIndexIn,
							 short unusedShort1, short unusedShort2, int initialCell, int countIn, int unusedInt,
							 int selectedFontIn, int normalFontIn, int rowHeightIn) {

		strings = stringsIn;
		choices = choicesIn;
		labelIndices = labelIndicesIn;
		hintIndex = hintIndexIn;

		rowX = 120;
		firstRowY = 160;

		// With no fixed height given, rows take a third of the screen height shared by count + 2,
		// kept between one and one and a half sprite half heights. Example: half height 20 and 4
		// rows give 320 / 6 = 53, capped to 30.
		rowHeight = (rowHeightIn <= 0)
				? Math.max(SpriteSheet.sprites[13].getHalfHeight(),
				Math.min(SpriteSheet.sprites[13].getHalfHeight() * 3 / 2, 320 / (countIn + 2)))
				: rowHeightIn;

		cellCount = countIn;
		// totalHeight is only used to centre the block of rows.
		totalHeight = cellCount * rowHeight;
		selectedCell = initialCell;
		visibleCount = cellCount;

		Math.min(rowHeight >> 1, TextDraw.fontWidths[selectedFontIn]);

		// firstRowY holds the y of the first row's centre. The block of rows is centred on 160, pushed
		// down half a row, and half a row more when there is a hint. Example: 4 rows of 30 with a
		// hint give 160 + 15 + 15 - 60 = 130.
		firstRowY += (rowHeight >> 1) + ((hintIndex == -1) ? 0 : rowHeight >> 1) - (totalHeight >> 1);

		scrollOffset = 0;
		committed = false;
		selectionChanged = false;
		valueChanged = false;
		textFlags = 3;
		selectedFont = selectedFontIn;
		normalFont = normalFontIn;

		// Every row starts at its first choice.
		choiceIndices = new byte[cellCount];
		for (int cell = 0; cell < cellCount; cell++) {
			if (choicesIn[cell] != null) {
				choiceIndices[cell] = 0;
			}
		}

		// Rows start off screen and slide in.
		slideOffsets = new short[cellCount];
		for (int cell = 0; cell < cellCount; cell++) {
			// Each row starts 240 pixels further out than the one before (240, 480, 720), so the
			// rows arrive one after another.
			slideOffsets[cell] = (short) (240 + cell * 240);
		}

		tickCount = 0;
		hintDrawn = false;
	}

	/**
	 * Order matters: touches are handled before keys, and the slide and counters advance last,
	 * whether or not anything changed.
	 */
	public static void update() {
		selectionChanged = false;
		valueChanged = false;

		if (touching) {
			// holdFrames tells a tap from a hold, since only a release before frameRate ticks
			// acts.
			holdFrames++;
		}

		for (byte cell = 0; cell < cellCount; cell++) {
			// Hit-tests each row's box, which spans the sprite's width around x 120 and half a row
			// above and below the row centre. The first hit wins.
			if (CircuitCanvas.pointerInRect(120 - SpriteSheet.sprites[13].getHalfWidth(),
					firstRowY + cell * rowHeight - (rowHeight >> 1),
					120 + SpriteSheet.sprites[13].getHalfWidth(),
					firstRowY + cell * rowHeight + (rowHeight >> 1), false, true)
					&& selectedCell < cellCount) {

				// The first contact fixes the start row. Dragging onto other rows moves the
				// selection and the end row, so a drag never counts as a tap.
				if (!touching) {
					touchStartCell = cell;
					touchEndCell = cell;
					touching = true;
				}

				if (selectedCell != cell) {
					selectedCell = cell;
					touchEndCell = cell;
					selectionChanged = true;
				}
				break;
			}
		}

		// The release branch runs only while a touch is active and pointerTap returns false.
		if (CircuitCanvas.pointerTap(false, true) || !touching) {
			// no action
		} else {
			// A short tap that stays on one row cycles its value or commits.
			if (touchStartCell == touchEndCell && holdFrames < CircuitCanvas.frameRate) {
				if (wrapAround && choices[selectedCell].length != 1) {
					// Example: 3 choices at index 2 give (3 + 2 + 1) % 3 = 0, wrapping to the
					// first choice.
					choiceIndices[selectedCell] = (byte) (
							(choices[selectedCell].length + choiceIndices[selectedCell] + 1)
									% choices[selectedCell].length);
					valueChanged = true;
				} else {
					committed = true;
				}
			}

			// Any release ends the gesture, whether or not it acted.
			touching = false;
			holdFrames = 0;
		}

		if (!committed) {
			if (CircuitCanvas.takeKey((byte) 0, true) || CircuitCanvas.takeKey((byte) 12, true)) {
				// Moving up wraps: row 0 of 5 gives (5 + 0 - 1) % 5 = 4. Jumping to the last row
				// scrolls to the end; otherwise the view scrolls by one when the selection reaches
				// its top.
				selectedCell = (byte) ((cellCount + selectedCell - 1) % cellCount);
				if (visibleCount < cellCount) {
					if (selectedCell == cellCount - 1) {
						scrollOffset = cellCount - visibleCount;
					} else if (selectedCell - scrollOffset <= 0 && scrollOffset > 0) {
						scrollOffset--;
					}
				}
				selectionChanged = true;
			} else if (CircuitCanvas.takeKey((byte) 1, true) || CircuitCanvas.takeKey((byte) 18, true)) {
				// Moving down wraps the last row to 0 and resets scrolling to the top.
				selectedCell = (byte) ((cellCount + selectedCell + 1) % cellCount);
				if (visibleCount < cellCount) {
					if (selectedCell == 0) {
						scrollOffset = 0;
					} else if (selectedCell - scrollOffset >= visibleCount - 1 && scrollOffset < cellCount - visibleCount) {
						scrollOffset++;
					}
				}
				selectionChanged = true;
			} else if (choices[selectedCell].length > 0) {
				if (CircuitCanvas.takeKey((byte) 2, true) || CircuitCanvas.takeKey((byte) 14, true)) {
					// Adding the length keeps the operand non-negative, since Java's % keeps the
					// dividend's sign. Example: 3 choices at index 0 give 2.
					choiceIndices[selectedCell] = (byte) (
							(choices[selectedCell].length + choiceIndices[selectedCell] - 1)
									% choices[selectedCell].length);
					valueChanged = true;
					decremented = true;
				} else if (CircuitCanvas.takeKey((byte) 3, true) || CircuitCanvas.takeKey((byte) 16, true)) {
					choiceIndices[selectedCell] = (byte) (
							(choices[selectedCell].length + choiceIndices[selectedCell] + 1)
									% choices[selectedCell].length);
					valueChanged = true;
					incremented = true;
				}
			}

			// Short-circuit evaluation consumes only the first confirm input found. In state 3 a
			// confirm always commits; otherwise wrapAround on a multi-choice row cycles it.
			if (CircuitCanvas.takeKey((byte) 5, true) || CircuitCanvas.takeKey((byte) 4, true)
					|| CircuitCanvas.takeKey((byte) 15, true) || CircuitCanvas.consumeButton(0)) {
				if (CircuitCanvas.state != 3) {
					if (wrapAround && choices[selectedCell].length != 1) {
						choiceIndices[selectedCell] = (byte) (
								(choices[selectedCell].length + choiceIndices[selectedCell] + 1)
										% choices[selectedCell].length);
						valueChanged = true;
					} else {
						committed = true;
					}
				} else {
					committed = true;
				}
			}
		}

		// idleTicks counts ticks since the last selection or value change; after a change it is 1
		// at the end of the tick.
		if (selectionChanged || valueChanged) {
			idleTicks = 0;
		}

		for (byte slide = 0; slide < slideOffsets.length; slide++) {
			if (slideOffsets[slide] > 0) {
				// Each step is at most 60 and about a third of what is left, and never more than
				// that remainder, so a row stops at exactly zero. From 240: 180, 120, 79, 52, 34,
				// 22, 14, 9, 5, 3, 1, 0.
				slideOffsets[slide] -= Math.min(60, slideOffsets[slide] / 3 + 1);
			}
		}

		if (selectionChanged || valueChanged) {
			idleTicks = 0;
		}

		idleTicks++;
		tickCount++;
	}

	/**
	 * Stores the value with no range check, but render indexes choices[cell] with it, so it must
	 * be a valid choice index for that row.
	 */
	public static void setValue(int cell, int value) {
		choiceIndices[cell] = (byte) value;
	}

	/**
	 * drawBase turns the row sprites and sparkles on or off; text, arrows and the hint are always
	 * drawn.
	 */
	public static void render(WrappedGraphics graphics, boolean drawBase) {
		if (hintIndex != -1) {
			// In states 105 and 106 the hint becomes two centred lines: the hint with currentLevel
			// + 1, then string 16. Other states get a wrapped banner.
			if (CircuitCanvas.state != 105 && CircuitCanvas.state != 106) {
				if (!hintDrawn) {
					// The wrap runs only once after setUp; the banner height below reads
					// TextDraw.lineCount.
					TextDraw.wrapLines(new String[]{strings[hintIndex]}, 210, 1);
					hintDrawn = true;
				}
				// Shift binds looser than multiplication, so this is font height times lines times
				// two. Example: 12-pixel font and 2 lines give 48.
				int hintHeight = TextDraw.fontHeights[1] * TextDraw.lineCount << 1;
				// Centres the banner on the hint's y, one row above the first row. Example:
				// firstRowY 130, rowHeight 30, font 12 and height 48 give 100 - 30 = 70.
				int hintTop = firstRowY - rowHeight - (TextDraw.fontHeights[1] + hintHeight >> 1);
				graphics.setColor(1066323);
				graphics.fillRect(0, hintTop, 240, hintHeight);
				graphics.setColor(1245179);
				// Draws two 2-pixel strips: one just above the banner and one inside its bottom
				// edge.
				graphics.fillRect(0, hintTop - 2, 240, 2);
				graphics.fillRect(0, hintTop + hintHeight - 2, 240, 2);
			}

			if (CircuitCanvas.state != 105 && CircuitCanvas.state != 106) {
				TextDraw.drawTyped(graphics, 1, new String[]{strings[hintIndex]},
						120, firstRowY - rowHeight, 210,
						TextDraw.lineHeight(1), 3, 2, 999, false);
			} else {
				TextDraw.drawString(graphics, selectedFont,
						"" + strings[hintIndex] + " " + (CircuitScreen.currentLevel + 1),
						120, firstRowY - rowHeight - (rowHeight >> 2), 65, -1);
				TextDraw.drawString(graphics, selectedFont, "" + strings[16],
						120, firstRowY - rowHeight + (rowHeight >> 2), 65, -1);
			}
		}

		int y = firstRowY;
		// Rolled once per render, 0 to 19. Below 18 the selected row shows its upper frame; 18 or
		// 19 shows the lower frame and spawns sparkles.
		sparkleRoll = Math.abs(CircuitCanvas.random.nextInt()) % 20;

		for (int cell = 0; cell < cellCount; cell++) {
			// rowX holds the x of the row centre. The slide offset is added for even rows and
			// subtracted for odd ones.
			int cellPixelX = rowX + (cell % 2 == 0 ? slideOffsets[cell] : -slideOffsets[cell]);

			if (drawBase) {
				// The sprite holds two frames stacked and the clip is one frame tall. Offset 0
				// shows the upper frame; shifting up by rowFrameHeight shows the lower one.
				graphics.setClip(0, y - (rowFrameHeight >> 1), 240, rowFrameHeight);
				// Anchor 1 centres the sprite horizontally on cellPixelX, with its top at y.
				graphics.drawImage(SpriteSheet.sprites[13], cellPixelX,
						y - (rowFrameHeight >> 1)
								- (cell == selectedCell && sparkleRoll < 18 ? 0 : rowFrameHeight), 1);
			}

			// The text is drawn at the row centre: the label and chosen string joined by a space,
			// or the chosen string alone.
			if (labelIndices != null && labelIndices[cell] != -1) {
				TextDraw.drawString(graphics, cell == selectedCell ? selectedFont : normalFont,
						strings[labelIndices[cell]] + " " + strings[choices[cell][choiceIndices[cell]]],
						cellPixelX, y, textFlags, -1);
			} else {
				TextDraw.drawString(graphics, cell == selectedCell ? selectedFont : normalFont,
						strings[choices[cell][choiceIndices[cell]]],
						cellPixelX, y, textFlags, -1);
			}

			// Arrows appear only on rows with more than one choice, and only on the selected row,
			// skipping one paint in four so they blink.
			if (choices[cell].length > 1) {
				// arrowWidth is seven eighths of the sprite width, for example 140 of 160. The
				// 7-pixel triangles point outward 10 pixels beyond it on each side.
				int arrowWidth = SpriteSheet.sprites[13].getWidth() - (SpriteSheet.sprites[13].getWidth() >> 3);
				graphics.setColor(-48128);

				if (cell == selectedCell && (CircuitCanvas.paintCount & 3) > 0) {
					graphics.fillTriangle(
							cellPixelX - (arrowWidth >> 1) - 10 - 7, y,
							cellPixelX - (arrowWidth >> 1) - 10, y - 7,
							cellPixelX - (arrowWidth >> 1) - 10, y + 7);

					graphics.fillTriangle(
							cellPixelX + (arrowWidth >> 1) + 10, y - 7,
							cellPixelX + (arrowWidth >> 1) + 10 + 7, y,
							cellPixelX + (arrowWidth >> 1) + 10, y + 7);
				}
			}

			y += rowHeight;
		}

		// Sparkles share the frames where the selected row shows its lower sprite frame.
		if (drawBase && sparkleRoll > 17) {
			int sparkCount = CircuitCanvas.randomRange(8, 16);
			for (int spark = 0; spark < sparkCount; spark++) {
				// Shift binds looser than + and -, so each coordinate is passed scaled by 256. x
				// is the right or left edge of the selected row, an eighth of the half width
				// inside; it is the right edge when randomBelow(10) is below 8.
				SpriteSheet.spawnParticle(
						CircuitCanvas.randomBelow(10) < 8
								? 120 + rowHalfWidth - (rowHalfWidth >> 3) << 8
								: 120 - rowHalfWidth + (rowHalfWidth >> 3) << 8,
						firstRowY + selectedCell * rowHeight - (rowFrameHeight >> 2) << 8,
						SpriteSheet.random.nextInt() % 1024,
						-CircuitCanvas.randomRange(256, 1024),
						0, 64, 2, 2, (byte) 15,
						CircuitCanvas.randomBelow(10) < 4 ? -134143 : -1,
						(byte) 1);
			}
		}
	}
}
