/*
 * Runs a single static vertical menu whose rows each show one option from a list of label indexes.
 * setup stores the labels and option lists, lays the rows out around the screen center and starts
 * every row off-screen. update is called once per tick: it handles touch and keys, sets
 * cursorMoved, choiceChanged and confirmed, and eases the rows in. render draws the optional title
 * bar, each row's text, icon frames, and arrows on the current row. All state lives in static
 * fields, so callers read cursor, itemChoice and confirmed after update, and setup must run before
 * update or render because it allocates the per-row arrays.
 */
package com.renrolia.circuit;

import unnamed.ScreenGraphics;

public final class ChoiceMenu
{
	static int centerX;
	static int listY;
	/**
	 * Horizontal offset of each row from centerX; render adds it on even rows and subtracts it on
	 * odd ones, so rows slide in from alternating sides.
	 */
	private static short[] itemSpread;
	/**
	 * Index into choices[row] of each row's current option; render shows
	 * labels[choices[row][itemChoice[row]]].
	 */
	static byte[] itemChoice;
	static int itemCount;
	static int cursor;
	static boolean confirmed;
	public static int tickCount = 0;
	private static int idleTicks = 0;
	private static int textAlign;
	private static int selectedColor;
	private static int normalColor;
	static boolean wrapAround;
	static boolean cursorMoved;
	static boolean choiceChanged;
	static boolean changedBack;
	static boolean changedForward;
	/**
	 * Per row, the indexes into labels of its options; a row with one entry confirms on tap even
	 * when wrapAround is set.
	 */
	static byte[][] choices;
	/**
	 * Per row, an index into labels drawn before the option text, or -1 for none; the array itself
	 * may be null.
	 */
	private static byte[] labelPrefixes;
	public static int rowHeight;
	private static int listHeight;
	static int visibleCount;
	/**
	 * First visible row; it only moves when visibleCount is below itemCount, which setup never
	 * makes it.
	 */
	static int scrollOffset;
	static int titleIndex;
	static boolean titleShown;
	private static String[] labels;
	private static boolean pressed;
	/**
	 * Row under the touch when the press began; a release counts as a tap only if pressCursor
	 * still equals it.
	 */
	private static int pressStartCursor;
	private static int pressCursor;
	private static int holdTicks;
	static int lastCursor = -1;
	private static int wobble;
	/**
	 * Set during class initialization, so Assets.pictures[13] must be loaded before ChoiceMenu is
	 * first used.
	 */
	private static int iconSize = Assets.pictures[13].getFrameHeight();

	public static void setup(String[] newLabels, byte[][] newChoices, byte[] newLabelPrefixes, byte newTitleIndex, short unusedCenterX, short unusedCenterY, int startCursor, int count, int unused, int selectedColorIn, int normalColorIn, int rowHeightIn)
	{
		labels = newLabels;
		choices = newChoices;
		labelPrefixes = newLabelPrefixes;
		titleIndex = newTitleIndex;
		centerX = 180;
		listY = 320;
		if (rowHeightIn > 0)
		{
			rowHeight = rowHeightIn;
		}
		else
		{
			// Without an explicit height, rows split 640 pixels among count plus two rows, held
			// between one and one and a half icon heights. With a 40-pixel frame and 6 items, 640
			// / 8 = 80 is capped at 60.
			rowHeight = Math.max(Assets.pictures[13].getFrameHeight(), Math.min(Assets.pictures[13].getFrameHeight() * 3 / 2, 640 / (count + 2)));
		}
		itemCount = count;
		listHeight = itemCount * rowHeight;
		cursor = startCursor;
		visibleCount = itemCount;
		Math.min(rowHeight >> 1, TextRenderer.glyphWidths[selectedColorIn]);
		// Centers the list on y = 320, moved down half a row when a title is shown above it. For 4
		// rows of 60 with a title: 320 + 30 + 30 - 120 = 260.
		listY += (rowHeight >> 1) + (titleIndex == -1 ? 0 : rowHeight >> 1) - (listHeight >> 1);
		scrollOffset = 0;
		confirmed = false;
		cursorMoved = false;
		choiceChanged = false;
		textAlign = 3;
		selectedColor = selectedColorIn;
		normalColor = normalColorIn;
		itemChoice = new byte[itemCount];
		for (int item = 0; item < itemCount; item++)
		{
			if (choices[item] != null)
			{
				itemChoice[item] = 0;
			}
		}
		// Items start off-screen and slide in towards the center
		itemSpread = new short[itemCount];
		for (int item = 0; item < itemCount; item++)
		{
			// Row i starts 360 * (i + 1) pixels out, so lower rows arrive later.
			itemSpread[item] = (short) (360 + item * 360);
		}
		tickCount = 0;
		titleShown = false;
	}

	public static void update()
	{
		cursorMoved = false;
		choiceChanged = false;
		if (pressed)
		{
			holdTicks++;
		}
		byte index = 0;
		while (index < itemCount)
		{
			// The hit box is picture 13's width around x = 180 and one row tall around the row's
			// center; the first matching row wins.
			if (CircuitCanvas.inArea(180 - Assets.pictures[13].getHalfWidth(), listY + (index * rowHeight) - (rowHeight >> 1), 180 + Assets.pictures[13].getHalfWidth(), listY + (index * rowHeight) + (rowHeight >> 1), false, true) && cursor < itemCount)
			{
				if (!pressed)
				{
					pressStartCursor = index;
					pressCursor = index;
					pressed = true;
				}
				if (cursor != index)
				{
					cursor = index;
					pressCursor = index;
					cursorMoved = true;
				}
				break;
			}
			index++;
		}
		// A short press released on the row it started on counts as a tap
		if (!CircuitCanvas.consumeTap(false, true) && pressed)
		{
			// holdTicks counts update calls during the press, so a tap must end within
			// CircuitCanvas.fps of them.
			if (pressStartCursor == pressCursor && holdTicks < CircuitCanvas.fps)
			{
				if (!wrapAround || choices[cursor].length == 1)
				{
					confirmed = true;
				}
				else
				{
					// Adding the length keeps the sum non-negative before the modulo; with 3
					// options, option 2 moves to (3 + 2 + 1) % 3 = 0.
					itemChoice[cursor] = (byte) ((choices[cursor].length + itemChoice[cursor] + 1) % choices[cursor].length);
					choiceChanged = true;
				}
			}
			pressed = false;
			holdTicks = 0;
		}
		if (!confirmed)
		{
			if (CircuitCanvas.consumeKey((byte) 0, true) || CircuitCanvas.consumeKey((byte) 12, true))
			{
				// Moves to the previous row with wrap: with 5 rows, cursor 0 becomes (5 + 0 - 1) %
				// 5 = 4, and the scroll then jumps to show the last rows.
				cursor = (byte) ((itemCount + cursor - 1) % itemCount);
				if (visibleCount < itemCount)
				{
					if (cursor == itemCount - 1)
					{
						scrollOffset = itemCount - visibleCount;
					}
					else if ((cursor - scrollOffset <= 0) && (scrollOffset > 0))
					{
						scrollOffset--;
					}
				}
				cursorMoved = true;
			}
			else if (CircuitCanvas.consumeKey((byte) 1, true) || CircuitCanvas.consumeKey((byte) 18, true))
			{
				cursor = (byte) ((itemCount + cursor + 1) % itemCount);
				if (visibleCount < itemCount)
				{
					if (cursor == 0)
					{
						scrollOffset = 0;
					}
					else
					{
						// Scrolls one row when the cursor reaches the bottom visible slot, but not
						// past itemCount - visibleCount.
						if ((cursor - scrollOffset >= visibleCount - 1) && (scrollOffset < itemCount - visibleCount))
						{
							scrollOffset++;
						}
					}
				}
				cursorMoved = true;
			}
			else if (choices[cursor].length > 0)
			{
				if (CircuitCanvas.consumeKey((byte) 2, true) || CircuitCanvas.consumeKey((byte) 14, true))
				{
					itemChoice[cursor] = (byte) ((choices[cursor].length + itemChoice[cursor] - 1) % choices[cursor].length);
					choiceChanged = true;
					// update never clears changedBack or changedForward, unlike cursorMoved and
					// choiceChanged.
					changedBack = true;
				}
				else if (CircuitCanvas.consumeKey((byte) 3, true) || CircuitCanvas.consumeKey((byte) 16, true))
				{
					itemChoice[cursor] = (byte) ((choices[cursor].length + itemChoice[cursor] + 1) % choices[cursor].length);
					choiceChanged = true;
					changedForward = true;
				}
			}
			if (CircuitCanvas.consumeKey((byte) 5, true) || CircuitCanvas.consumeKey((byte) 4, true) || CircuitCanvas.consumeKey((byte) 15, true) || CircuitCanvas.isButtonTapped(0))
			{
				// In state 3 any confirm key sets confirmed, even on a row that would otherwise
				// cycle its option.
				if (CircuitCanvas.state != 3)
				{
					if (!wrapAround || choices[cursor].length == 1)
					{
						confirmed = true;
					}
					else
					{
						itemChoice[cursor] = (byte) ((choices[cursor].length + itemChoice[cursor] + 1) % choices[cursor].length);
						choiceChanged = true;
					}
				}
				else
				{
					confirmed = true;
				}
			}
		}
		if (cursorMoved || choiceChanged)
		{
			idleTicks = 0;
		}
		byte spreadIndex = 0;
		while (spreadIndex < itemSpread.length)
		{
			if (itemSpread[spreadIndex] > 0)
			{
				// Three easing steps per tick, each removing a third plus one, capped at 90 and
				// never past 0. For example, 360 goes to 270, then 180, then 119.
				itemSpread[spreadIndex] -= Math.min(90, (itemSpread[spreadIndex] / 3) + 1);
				itemSpread[spreadIndex] -= Math.min(90, Math.min(itemSpread[spreadIndex], (itemSpread[spreadIndex] / 3) + 1));
				itemSpread[spreadIndex] -= Math.min(90, Math.min(itemSpread[spreadIndex], (itemSpread[spreadIndex] / 3) + 1));
			}
			spreadIndex++;
		}
		if (cursorMoved || choiceChanged)
		{
			idleTicks = 0;
		}
		idleTicks++;
		tickCount++;
	}

	/**
	 * choice is not range-checked; it must be a valid index into choices[index] before render
	 * reads it.
	 */
	public static void setChoice(int index, int choice)
	{
		itemChoice[index] = (byte) choice;
	}

	public static void render(ScreenGraphics screen, boolean withIcons)
	{
		if (titleIndex != -1)
		{
			if (CircuitCanvas.state != 105 && CircuitCanvas.state != 106)
			{
				// Line layout runs once per setup, since setup resets titleShown.
				if (!titleShown)
				{
					TextRenderer.layoutLines(new String[]
					{
						labels[titleIndex]
					}, 315, 1);
					titleShown = true;
				}
				int barHeight = (TextRenderer.metrics[1] * TextRenderer.lineSpacing) << 1;
				// The bar sits around the title line drawn at listY - rowHeight, with 5-pixel
				// strips inside its top and bottom edges.
				int barY = listY - rowHeight - (TextRenderer.metrics[1] + barHeight >> 1);
				screen.setArgb(1066323);
				screen.fillRect(0, barY, 360, barHeight);
				screen.setArgb(1245179);
				screen.fillRect(0, barY - 5, 360, 5);
				screen.fillRect(0, barY + barHeight - 5, 360, 5);
			}
			if (CircuitCanvas.state != 105 && CircuitCanvas.state != 106)
			{
				TextRenderer.drawLines(screen, 1, new String[]
				{
					labels[titleIndex]
				}, 180, listY - rowHeight, 315, TextRenderer.fontHeight(1), 3, 2, 999, false);
			}
			else
			{
				// In states 105 and 106 the title gets selectedIndex + 1 appended and labels[16]
				// goes on a second line, each a quarter row from the title line.
				TextRenderer.drawString(screen, selectedColor, "" + labels[titleIndex] + " " + (CircuitScreens.selectedIndex + 1), 180, listY - rowHeight - (rowHeight >> 2), 65, -1);
				TextRenderer.drawString(screen, selectedColor, "" + labels[16], 180, listY - rowHeight + (rowHeight >> 2), 65, -1);
			}
		}
		// The current row shows its upper icon frame unless wobble is 18 or 19, so its icon
		// briefly flickers.
		wobble = Math.abs(CircuitCanvas.random.nextInt()) % 20;
		int y = listY;
		for (int index = 0; index < itemCount; index++)
		{
			int x = centerX + (index % 2 == 0 ? itemSpread[index] : -itemSpread[index]);
			if (withIcons)
			{
				// The clip shows one of two stacked frames of the icon
				screen.setClipRect(0, y - (iconSize >> 1), 360, iconSize);
				// Offset 0 puts the image's top frame in the clip window, used for the current
				// row; other rows, and the current row when wobble is 18 or 19, draw one iconSize
				// higher so the lower frame shows.
				screen.drawImage(Assets.pictures[13], x, y - (iconSize >> 1) - (index == cursor && wobble < 18 ? 0 : iconSize), 1);
			}
			if (labelPrefixes != null && labelPrefixes[index] != -1)
			{
				TextRenderer.drawString(screen, index == cursor ? selectedColor : normalColor, "" + labels[labelPrefixes[index]] + " " + labels[choices[index][itemChoice[index]]], x, y, textAlign, -1);
			}
			else
			{
				TextRenderer.drawString(screen, index == cursor ? selectedColor : normalColor, labels[choices[index][itemChoice[index]]], x, y, textAlign, -1);
			}
			if (choices[index].length > 1)
			{
				int iconW = Assets.pictures[13].getWidth() - (Assets.pictures[13].getWidth() >> 3);
				screen.setArgb(-48128);
				// Arrows on the current row are drawn on 3 of every 4 ticks, 15 pixels outside
				// seven-eighths of the icon width, each 11 pixels deep and pointing outward.
				if (index == cursor && (CircuitCanvas.tickCounter & 3) > 0)
				{
					screen.fillTriangle(x - (iconW >> 1) - 15 - 11, y, x - (iconW >> 1) - 15, y - 11, x - (iconW >> 1) - 15, y + 11);
					screen.fillTriangle(x + (iconW >> 1) + 15, y - 11, x + (iconW >> 1) + 15 + 11, y, x + (iconW >> 1) + 15, y + 11);
				}
			}
			y += rowHeight;
		}
	}
}
