/*
 * Runs the front-end screens as static functions switched on GameCanvas.state: main menu (6),
 * settings (7), language choice (8), a centred text screen (9), paged info (10), quit prompt (11),
 * stage list (12) and the level grid screen (13). enterState prepares a screen, reloading shared
 * resources when the previous state is below 6 or 40 and up, and setOptions fills the shared Menu
 * with that screen's rows. update handles input and animation each tick and moves on through
 * GameCanvas.setState, while render draws the current frame. All methods share the static fields;
 * the stage and level screens read and write the public unlock and star tables, and computeTotals
 * sums stars and opens the next stage.
 */
package com.renrolia.circuit;

import unnamed.ScreenGraphics;

public final class CircuitScreens
{
	private static final int MAX_LINES = 20;

	private static boolean textScreenActive;
	private static boolean totalsComputed;
	private static int[] drawCounters;
	/**
	 * Unlock flags per stage and level, 6 stages by MAX_LINES levels; 1 means playable. Stage 0
	 * level 0 is forced to 1 whenever the stage list opens.
	 */
	public static byte[][] levelUnlocked;
	public static byte[] stageUnlocked;
	public static int selectedLevel;
	public static int selectedStage;
	private static int iconColumnX;
	private static int labelColumnX;
	private static int starColumnX;
	private static int scoreColumnX;
	/**
	 * Stage list animation phase: 0 slides the list in, 1 accepts input, 2 slides it out and then
	 * switches to nextState.
	 */
	private static int listPhase;
	/**
	 * Vertical slide distance in pixels, starting at 320 and reaching 0 when the list is fully in
	 * place.
	 */
	private static int listOffset;
	/**
	 * Level screen phase: 0 is the opening slide, 1 runs levelGrid, 2 plays the closing flash and
	 * slide before switching to nextState.
	 */
	private static int loadingPhase;
	private static int loadingFrame;
	private static int slideX;
	private static int startOffsetX;
	private static int startOffsetY;
	private static int offsetX;
	private static int offsetY;
	/**
	 * Size of the white flash rectangle at full size, 90% of the loading frame; the flashCurrent
	 * pair is shrunk from it while phase 2 runs.
	 */
	private static int flashWidth;
	private static int flashHeight;
	private static int flashCurrentWidth;
	private static int flashCurrentHeight;
	/**
	 * Maximum stars per stage, 3 per level, summed once by computeTotals, so a 20-level stage
	 * reads 60.
	 */
	private static byte[] stageMaxStars;
	public static byte[][] levelStars;
	public static byte[] stageStars;
	private static boolean listTextReady;
	private static byte[] stateTitles;
	static final byte[][] languageOptions;
	private static byte[][] mainMenuOptions;
	private static byte[] mainMenuTargets;
	private static byte[][] stageListOptions;
	private static byte[] stageListTargets;
	private static byte[] settingsIcons;
	private static byte[][] settingsOptions;
	private static byte[] settingsTargets;
	private static byte[][] quitOptions;
	private static byte[][] currentOptions;
	private static byte[] currentTargets;
	/**
	 * Target state held while a slide-out animation plays on the stage list or level screen.
	 */
	private static int nextState;
	private static int[][] infoPages;
	private static int[][] infoPagesAlt;
	private static int[][] currentPages;
	private static int page;
	private static int pageCount;
	private static int revealProgress;
	private static int mainMenuSelection;
	static int counter;
	static LevelGrid levelGrid;
	private static int centerX;
	private static int centerY;
	private static int originX;
	private static int originY;
	private static int cornerX;
	private static int cornerY;
	private static int boltX;
	private static int boltY;

	static
	{
		int[] menuIds = new int[] { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3 };

		textScreenActive = false;
		totalsComputed = false;
		drawCounters = new int[30];
		levelUnlocked = new byte[6][MAX_LINES];
		stageUnlocked = new byte[6];
		selectedLevel = 0;
		selectedStage = 0;
		startOffsetX = Resources.frameData[Resources.loadingFrames[2]][3];
		startOffsetY = Resources.frameData[Resources.loadingFrames[3]][4];
		stageMaxStars = new byte[6];
		levelStars = new byte[6][MAX_LINES];
		stageStars = new byte[6];
		// Title text id for each state index, with -1 where a state has no title; setOptions looks
		// it up with GameCanvas.state.
		stateTitles = new byte[] { -1, -1, -1, 2, -1, -1, -1, 24, -1, -1, -1, 1, 12, 14 };
		languageOptions = new byte[][] { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 } };
		mainMenuOptions = new byte[][] { { 11 }, { 24 }, { 28 }, { 29 }, { 52 } };
		// Target states for the main menu rows, index-aligned with mainMenuOptions before
		// setOptions reorders the pair.
		mainMenuTargets = new byte[] { 12, 7, 9, 10, 11 };
		stageListOptions = new byte[0][];
		stageListTargets = new byte[0];
		settingsIcons = new byte[] { 25, 21, 26 };
		settingsOptions = new byte[][] { { 7, 8, 9, 10 }, { 6, 7 }, { 26 } };
		// Settings row targets; -1 rows change a value in place, and the language row leads to
		// state 8.
		settingsTargets = new byte[] { -1, -1, 8 };
		quitOptions = new byte[][] { { 4 }, { 5 } };
		infoPages = new int[][] { { 30, 0, 31, 32 }, { 30, 0, 33, 34 }, { 35, 0, 36, 37 }, { 35, 0, 38, 39 }, { 42, 0, 43, 44 },
				{ 42, 0, 45, 46 }, { 42, 0, 47 } };
		infoPagesAlt = new int[][] { { 30, 0, 31, 32 }, { 30, 0, 33, 34 }, { 35, 0, 40, 41 }, { 42, 0, 48, 49 }, { 42, 0, 50, 51 } };
		page = 0;
		pageCount = 0;
		(new short[1][])[0] = new short[] { 0 };
		counter = 0;
		centerX = 0;
		centerY = 0;
		originX = 0;
		originY = 0;
		cornerX = 360;
		cornerY = 640;
		// Bolt overlays are centred on the screen's middle column, shifted right by half the width
		// of the first bolt frame.
		boltX = 180 + (Resources.frameData[Resources.boltFrames[0]][2] >> 1);
	}

	static void enterState(int newState)
	{
		// Coming back from a state of 40 or more with sound on stops channels 3 to 5 and restarts
		// looping track 0 for the menus.
		if (GameCanvas.prevState >= 40 && SoundManager.enabled)
		{
			SoundManager.stop((byte) 3);
			SoundManager.stop((byte) 4);
			SoundManager.stop((byte) 5);
			SoundManager.apply();
			SoundManager.play((byte) 0, true, 0);
		}

		// Resources are reloaded only when arriving from below 6 or from 40 and up; moves between
		// menu screens keep what is already loaded.
		if (GameCanvas.prevState < 6 || GameCanvas.prevState >= 40)
		{
			// The state is set before loading, so the setOptions call and the state-13 check below
			// see the new state on this path.
			GameCanvas.state = newState;

			Resources.unloadAll();

			Resources.load(1);
			Resources.load(7);
			Resources.load(6);
			Resources.load(12);
			Resources.load(13);
			Resources.load(14);
			Resources.load(15);
			Resources.load(16);
			Resources.load(18);
			Resources.load(19);
			Resources.load(6);
			Resources.finishLoading(true);
		}

		switch (newState)
		{
		case 6:
			setOptions(mainMenuOptions, mainMenuTargets);
			break;

		case 7:
			setOptions(settingsOptions, settingsTargets);
			break;

		case 8:
			setOptions(languageOptions, null);
			break;

		case 10:
			page = 0;
			GameCanvas.pageTime = GameCanvas.currentTime;
			// Chooses the page table by GameCanvas.alternativeInfo; each page is a list of text
			// ids wrapped to 338 pixels before the first frame.
			currentPages = GameCanvas.alternativeInfo ? infoPagesAlt : infoPages;
			pageCount = currentPages.length;
			String[] strings = new String[currentPages[page].length];
			for (int i = 0; i < currentPages[page].length; i++)
			{
				strings[i] = GameCanvas.texts[currentPages[page][i]];
			}

			TextRenderer.wrappedText = TextRenderer.wrapTexts(strings, 338, 1);

			listTextReady = true;
			break;

		case 11:
			setOptions(quitOptions, null);
			break;

		case 12:
			listOffset = 320;
			listPhase = 0;
			// Guarantees the first stage and its first level are always playable before the totals
			// are computed.
			stageUnlocked[0] = 1;
			levelUnlocked[0][0] = 1;

			computeTotals();

			setOptions(stageListOptions, stageListTargets);

			int iconWidth = Resources.frameData[Resources.iconFrames[0]][3];
			int labelWidth = TextRenderer.stringWidth(0, new StringBuffer().append(GameCanvas.texts[13]).append(" 0").toString());
			int starWidth = Resources.frameData[Resources.iconFrames[2]][3];
			int timeWidth = TextRenderer.stringWidth(0, "00:00");

			// Shares the unused list width across the four columns. For example, with a 300-pixel
			// box and 200 pixels of content the gap is 20: icon and time get 30 more, label and
			// star get 10 more, and the 10-pixel left margin brings the total to 300.
			int gap = (Layout.listBox[2] - (iconWidth + labelWidth + starWidth + timeWidth)) / 5;
			iconWidth += gap + (gap >> 1);
			labelWidth += gap - (gap >> 1);
			starWidth += gap - (gap >> 1);
			timeWidth += gap + (gap >> 1);

			// Each column X is the centre of its widened column, measured from Menu.listX after a
			// half-gap margin.
			iconColumnX = Menu.listX + (iconWidth >> 1) + (gap >> 1);
			labelColumnX = Menu.listX + iconWidth + (labelWidth >> 1) + (gap >> 1);
			starColumnX = Menu.listX + iconWidth + labelWidth + (starWidth >> 1) + (gap >> 1);
			scoreColumnX = Menu.listX + iconWidth + labelWidth + starWidth + (timeWidth >> 1) + (gap >> 1);

			// Replaces the centred star position with one measured back from the star column's
			// right edge by half of field 5 of the star frame's data.
			starColumnX = Menu.listX + iconWidth + labelWidth + starWidth - (Resources.frameData[Resources.iconFrames[2]][5] >> 1) + (gap >> 1);

			break;

		case 13:
			slideX = 180;

			offsetX = startOffsetX;
			offsetY = startOffsetY;

			loadingPhase = 0;
			loadingFrame = 0;

			// GameCanvas.state still holds the outgoing state here unless the reload branch above
			// set it, so the centre and corners are reset only on that path.
			if (GameCanvas.state == 13)
			{
				centerX = 180;
				centerY = 320;

				originX = 0;
				originY = 0;
				cornerX = 360;
				cornerY = 640;
			}

			int gridWidth = Resources.frameData[0][3] - 22;
			int gridHeight = Resources.frameData[0][4] - 80;

			int pivotX = Resources.frameData[Resources.loadingFrames[0]][5];
			int pivotY = Resources.frameData[Resources.loadingFrames[0]][6];

			// The grid is offset 11 and 40 pixels into the loading frame and is 22 and 80 pixels
			// smaller than frame 0, leaving an equal 11-pixel side margin.
			int x = (centerX - pivotX) + 11;
			int y = (centerY - pivotY) + 40;

			// The grid is built once and kept across visits until update() clears it on the way to
			// state 101 or when a different stage is picked. Its unlock flags and stars are the ones
			// read when it was built.
			if (levelGrid == null)
			{
				levelGrid = new LevelGrid(x, y, gridWidth, gridHeight, 1, 0);

				int messageID = 15;
				int tw = TextRenderer.stringWidth(0, new StringBuffer().append(GameCanvas.texts[15]).append(" 100").toString());

				// fall back to the shorter label when the full one does not fit
				if ((gridWidth - (tw + Resources.frameData[Resources.iconFrames[2]][3] * 3 + Resources.frameData[Resources.iconFrames[0]][3])) < 6)
				{
					messageID = 61;
				}

				for (int i = 0; i < MAX_LINES; i++)
				{
					levelGrid.addItem(levelUnlocked[selectedStage][i] > 0, 
							new StringBuffer().append(GameCanvas.texts[messageID]).append(" ").append(i + 1).toString(), 
							levelStars[selectedStage][i]);
				}
			}

			// Adds half the height of frame 4 to the shared row height on each entry; the stage
			// list's setOptions resets it from Layout.listBox.
			Menu.itemHeight += Resources.frameData[4][4] >> 1;

			flashWidth = Resources.frameData[Resources.loadingFrames[0]][3] * 90 / 100;
			flashHeight = Resources.frameData[Resources.loadingFrames[0]][4] * 90 / 100;

			flashCurrentWidth = flashWidth;
			flashCurrentHeight = flashHeight;

			break;

		default:
			break;
		}

		GameCanvas.prevState = GameCanvas.state;
		GameCanvas.state = newState;
	}

	static void setOptions(byte[][] options, byte[] ids)
	{
		// The layout is chosen from GameCanvas.state at call time, not from the arrays passed in.
		int numItems = options.length;

		switch (GameCanvas.state)
		{
		case 2:
		case 8:
			// Half the language names are counted as languages, and the other half is reached
			// through optionOffset. If their total width over image 13 exceeds 560, for example 4
			// at 150 pixels, they become one spinner row; otherwise there is one row each.
			int numColumns = GameCanvas.languageNames.length >> 1;

			if (numColumns * Resources.images[13].width() > 560)
			{
				currentOptions = new byte[1][numColumns];

				for (int i = 0; i < currentOptions[0].length; i++)
				{
					currentOptions[0][i] = (byte) i;
				}
			}
			else
			{
				currentOptions = new byte[numColumns][1];

				for (int i = 0; i < currentOptions.length; i++)
				{
					currentOptions[i][0] = (byte) i;
				}
			}

			numItems = currentOptions.length;

			Menu.setup(GameCanvas.languageNames, currentOptions, null, stateTitles[GameCanvas.state], 
				(short) 180, 
				(short) 320, 
				0, numItems, 3, 
				0, GameCanvas.menuStyle, Menu.itemStyle);

			// A single spinner row shows the current language as its option value; a vertical list
			// instead puts the cursor on it.
			if (Menu.rowCount == 1)
			{
				Menu.optionValues[0] = (byte) GameCanvas.language;
				Menu.optionOffset = (byte) (GameCanvas.language + (GameCanvas.languageNames.length >> 1));

				Menu.optionsVisible = true;
			}
			else
			{
				Menu.selected = GameCanvas.language;
				Menu.optionsVisible = false;
			}
			break;

		case 6:
			int menuSize = options.length;
			currentOptions = new byte[menuSize][];
			currentTargets = new byte[menuSize];

			// the third and fourth entries are shown in swapped order
			currentOptions[0] = options[0];
			currentTargets[0] = ids[0];
			currentOptions[1] = options[1];
			currentTargets[1] = ids[1];
			currentOptions[2] = options[3];
			currentTargets[2] = ids[3];
			currentOptions[3] = options[2];
			currentTargets[3] = ids[2];
			currentOptions[4] = options[4];
			currentTargets[4] = ids[4];

			Menu.setup(GameCanvas.texts, currentOptions, null, stateTitles[GameCanvas.state], 
					(short) 180, 
					(short) 320, 
					mainMenuSelection, 5, 3, 
					0, GameCanvas.menuStyle, Menu.itemStyle);
			Menu.optionsVisible = true;
			break;

		case 12:
			Menu.selected = selectedStage;
			// The stage list draws its own rows in drawPageList, so Menu only gets six placeholder
			// items and the geometry for selection.
			currentOptions = Menu.items = new byte[6][1];
			Menu.scroll = 0;
			Menu.confirmed = false;
			Menu.pressed = false;
			Menu.optionChanged = false;
			Menu.animationFrame = 0;
			Menu.rowCount = 6;
			Menu.rowCount = levelUnlocked.length;
			// Seven row heights fit the list box, and the list is placed inside image 16, which is
			// anchored to the bottom of the 640-pixel screen.
			Menu.itemHeight = Layout.listBox[3] / 7;
			Menu.listY = (640 - Resources.images[16].height()) + Layout.listBox[1] + TextRenderer.fontOffsets[0];
			Menu.listX = (180 - Resources.images[16].halfWidth()) + Layout.listBox[0];
			break;

		case 7:
			// One row is always present for sound, plus one for vibration if supported and one for
			// language if more than one file exists.
			int optionCount = 0;
			optionCount++;
			if (GameCanvas.vibrationSupported)
			{
				optionCount++;
			}
			if (GameCanvas.languageFiles.length > 1)
			{
				optionCount++;
			}

			currentOptions = new byte[optionCount][];
			currentTargets = new byte[optionCount];

			byte[] idx = new byte[optionCount];

			int count = 0;

			idx[count] = settingsIcons[0];
			currentOptions[0] = options[count];
			currentTargets[0] = ids[count];

			count++;

			if (GameCanvas.vibrationSupported)
			{
				idx[count] = settingsIcons[1];
				currentOptions[1] = options[count];
				currentTargets[1] = ids[count];

				count++;
			}

			if (GameCanvas.languageFiles.length > 1)
			{
				// The language row has no icon (-1) and takes options and target index 2 whatever
				// its visible position.
				idx[count] = -1;
				currentOptions[count] = options[2];
				currentTargets[count] = ids[2];
				count++;
			}

			Menu.setup(GameCanvas.texts, currentOptions, idx, stateTitles[GameCanvas.state], 
					(short) 180, 
					(short) 320, 
					0, count, 3, 
					0, GameCanvas.menuStyle, Menu.itemStyle);
			Menu.optionsVisible = true;
			int selectedItem = 0;

			// Presets the rows from current settings; the vibration row uses 0 for on and 1 for
			// off.
			Menu.select(0, SoundManager.option);
			selectedItem++;

			if (GameCanvas.vibrationSupported)
			{
				Menu.select(1, GameCanvas.vibrationEnabled ? 0 : 1);
				selectedItem++;
			}

			// Returning from the language screen puts the cursor on the row after sound and
			// vibration; with vibration supported that is row 2.
			if (GameCanvas.prevState == 8)
			{
				Menu.selected = selectedItem;
			}

			break;

		case 11:
			currentOptions = options;
			Menu.setup(GameCanvas.texts, currentOptions, null, stateTitles[GameCanvas.state], 
					(short) 180, 
					(short) 320, 
					1, numItems, 3, 
					0, GameCanvas.menuStyle, Menu.itemStyle);
			Menu.optionsVisible = true;
			break;

		default:
			currentOptions = options;

			if (ids != null)
			{
				currentTargets = ids;
			}

			Menu.setup(GameCanvas.texts, currentOptions, null, stateTitles[GameCanvas.state], 
					(short) 180, 
					(short) 320, 
					0, numItems, 3, 
					0, GameCanvas.menuStyle, Menu.itemStyle);
			Menu.optionsVisible = true;
			break;
		}
	}


	static void render(ScreenGraphics g)
	{
		switch (GameCanvas.state)
		{
		case 6:
			drawBackground(g);

			if (Resources.images[14] != null)
			{
				g.drawImage(Resources.images[14], 0, 640, 32);
			}

			Menu.render(g, true);

			GameCanvas.drawScene(g, 0, -1);
			break;

		case 7:
		case 8:
			drawBackground(g);

			Menu.render(g, true);

			GameCanvas.drawScene(g, 0, 2);
			break;

		case 9:
			drawBackground(g);

			int lineH = TextRenderer.lineHeight(0);
			// Centres the block of info lines vertically around y 320.
			int y = 320 - (lineH * Layout.infoLines.length >> 1);

			for (int i = 0; i < Layout.infoLines.length; i++)
			{
				TextRenderer.drawString(g, 1, Layout.infoLines[i], 
					180, y, 
					3, 
					-1);

				y += lineH;
			}

			GameCanvas.drawScene(g, -1, 2);
			break;

		case 10:
			// Width of the page label, such as "2 / 7", used to place the arrows on either side of
			// it.
			int w = TextRenderer.stringWidth(1, (page + 1) + " / " + pageCount);
			lineH = TextRenderer.lineHeight(1);

			drawBackground(g);

			TextRenderer.drawList(g, 1, GameCanvas.texts, currentPages[page],
					180, 320,
					338,
					TextRenderer.lineHeight(1), 
					65, 
					2, revealProgress, false);

			listTextReady = true;

			TextRenderer.drawString(g, 1, 
					(page + 1) + " / " + pageCount, 
					180, 640 - lineH, 
					3, 
					-1);

			g.setArgb(-5647148); 

			// blinking page arrows
			if (page > 0)
			{
				// frameCount mod 5 above 2 shows each arrow on 2 of every 5 frames.
				if (GameCanvas.frameCount % 5 > 2)
				{
					g.fillTriangle(180 - w - (lineH >> 1), 640 - lineH, 
										180 - w, 640 - lineH - (lineH >> 1),
										180 - w, 640 - (lineH >> 1));
				}
			}

			if (page < (currentPages.length - 1))
			{
				if (GameCanvas.frameCount % 5 > 2)
				{
					g.fillTriangle(w + 180, 640 - lineH - (lineH >> 1),
										w + 180 + (lineH >> 1),
										640 - lineH,
										w + 180, 640 - (lineH >> 1));
				}
			}

			g.setClipRect(0, 0, 360, 640);
			GameCanvas.drawScene(g, 4, 2);
			break;

		case 11:
			drawBackground(g);

			Menu.render(g, true);

			GameCanvas.drawScene(g, 0, 2);
			break;

		case 12:
			drawBackground(g);

			// During the slide out back to the main menu, image 14 is drawn underneath as the main
			// menu screen draws it.
			if (listPhase == 2 && nextState == 6 && Resources.images[14] != null)
			{
				g.drawImage(Resources.images[14], 0, 640, 32);
			}

			// The header slides up and the list slides down by the same offset, so both leave or
			// enter the screen together.
			drawStatusIcons(g, -listOffset);

			drawPageList(g, listOffset);

			// Frames 7 and 8 are the pressed and released left button, and 9 and 10 the right one,
			// raised by listOffset with the list.
			Resources.drawFrame(7 + ((GameCanvas.leftButtonDown) ? 0 : 1), 5, GameCanvas.buttonY - Resources.frameData[Resources.buttonFrames[0]][4] + listOffset, 0);

			Resources.drawFrame(7 + ((GameCanvas.rightButtonDown) ? 2 : 3),
					360 - Resources.frameData[7][3] - 5, 
					GameCanvas.buttonY - Resources.frameData[Resources.buttonFrames[0]][4] + listOffset, 0);

			GameCanvas.drawScene(g, -1, -1);
			break;

		case 13:
			// Burst size is loadingProgress times 6; from progress 3 (size 18) on, the burst
			// covers the screen and the background is skipped.
			int height = ((GameCanvas.loadingProgress << 1) * 30) / 10;

			if (height < 16 || loadingPhase == 2)
			{
				drawBackground(g);
			}

			if (loadingPhase == 0 || loadingPhase == 1)
			{
				Resources.drawBurst(g, new int[] { -2302943, -3947746 }, 180, 320, 
						0, 45, 45, 
						0, 0, 360, 640, height);
			}
			else
			{
				if (loadingFrame < 5)
				{
					// During the closing phase the burst shrinks from 16 to zero over five frames
					// while its colours blend toward 1724265, for example size 10 and alpha 102 at
					// frame 2.
					int burstSize = 16 - (16 * loadingFrame) / 5;
					int alpha = (loadingFrame << 8) / 5;
					Resources.drawBurst(g, new int[] {
							ScreenGraphics.blendArgb(-2302943, 1724265, alpha), 
							ScreenGraphics.blendArgb(-3947746, 1724265, alpha) }, 
							180, 320,
							0, 45, 45,
							0, 0, 360, 640,
							burstSize);
				}
			}

			Resources.drawFrame(Resources.loadingFrames[0], centerX + slideX, centerY, 0);
			Resources.drawFrame(Resources.loadingFrames[1], 0 - offsetX, 0 - offsetY, 0);

			if (loadingPhase == 1)
			{
				levelGrid.draw(g, 0);
			}
			else if (loadingPhase == 2)
			{
				if (loadingFrame < 5)
				{
					if (loadingFrame < 2)
					{
						// The flash blends toward white over the first two frames and is then
						// plain white while update collapses its size.
						g.setBlendedColor(-7798785, -1, (loadingFrame << 8) / 2);
					}
					else
					{
						g.setArgb(-1);
					}

					// Centres the flash rectangle on the loading frame, using fields 5 and 6 as
					// the frame's pivot and 3 and 4 as its size.
					g.fillRect(centerX - Resources.frameData[Resources.loadingFrames[0]][5] + (Resources.frameData[Resources.loadingFrames[0]][3] >> 1) - (flashCurrentWidth >> 1), 
								centerY - Resources.frameData[Resources.loadingFrames[0]][6] + (Resources.frameData[Resources.loadingFrames[0]][4] >> 1) - (flashCurrentHeight >> 1), 
								flashCurrentWidth, flashCurrentHeight);
				}
			}

			Resources.drawFrame(Resources.loadingFrames[2], 0 - offsetX, 0 - offsetY, 0);
			Resources.drawFrame(Resources.loadingFrames[3], cornerX + offsetX, cornerY + offsetY, 0);
			Resources.drawFrame(Resources.loadingFrames[4], cornerX + offsetX, cornerY + offsetY, 0);

			GameCanvas.drawScene(g, 0, 2);

			break;

		default:
			break;
		}
	}

	static void update()
	{
		switch (GameCanvas.state)
		{
		case 6:
			Menu.update();

			if (Menu.confirmed)
			{
				// Rows with target -1 confirm without leaving the menu.
				if (currentTargets[Menu.selected] != -1)
				{
					mainMenuSelection = Menu.selected;
					GameCanvas.setState(currentTargets[Menu.selected]);
				}
			}
			break;

		case 7:
			if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas.isButtonTapped(1))
			{
				GameCanvas.setState(6);
				break;
			}

			Menu.update();

			if (Menu.confirmed)
			{
				if (currentTargets[Menu.selected] != -1)
				{
					GameCanvas.setState(currentTargets[Menu.selected]);
				}
			}
			else if (Menu.optionChanged)
			{
				// Row indexes here follow the order setOptions built, skipping vibration when it
				// is unsupported.
				int i = 0;
				if (Menu.selected == i)
				{
					// Sound is reset and channels 0 to 2 released before the new option is
					// applied; only track 0 restarts, looped.
					SoundManager.reset();

					SoundManager.release((byte) 0);
					SoundManager.release((byte) 1);
					SoundManager.release((byte) 2);

					SoundManager.select(3);
					SoundManager.enabled = Menu.optionValues[Menu.selected] != 0;
					SoundManager.option = (byte) Menu.optionValues[Menu.selected];

					if (SoundManager.enabled)
					{
						SoundManager.apply();
						SoundManager.play((byte) 0, true, 0);
					}
					else
					{
						SoundManager.apply();
					}
				}

				i++;

				if (GameCanvas.vibrationSupported)
				{
					if (Menu.selected == i)
					{
						// Option value 0 means vibration on; a short 150 ms buzz confirms it, and
						// the settings are saved at once.
						GameCanvas.vibrationEnabled = (Menu.optionValues[i] == 0);

						if (GameCanvas.vibrationEnabled)
						{
							GameCanvas.vibrate(150);
						}

						Storage.save("CIRCUITSYS", 0);
					}

					i++;
				}

				if (Menu.selected == i)
				{
					if (Menu.rightPressed)
					{
						// Left and right wrap around the language files; with 3 files, 2 plus one
						// gives 0 and 0 minus one gives 2.
						GameCanvas.language = (GameCanvas.language + 1) % GameCanvas.languageFiles.length;
						Menu.rightPressed = false;
					}
					else if (Menu.leftPressed)
					{
						GameCanvas.language = (GameCanvas.language > 0) ? GameCanvas.language - 1 : (GameCanvas.languageFiles.length - 1);
						Menu.leftPressed = false;
					}
				}
			}
			break;

		case 8:
			if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas.isButtonTapped(1))
			{
				GameCanvas.setState(7);
				break;
			}

			// Keys 5 and 4 or button 0 confirm at once, before Menu.update runs, reloading texts
			// in the chosen language and returning to settings.
			if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas.consumeKey((byte) 4, true) || GameCanvas.isButtonTapped(0))
			{
				if (Menu.rowCount == 1)
				{
					GameCanvas.language = languageOptions[Menu.optionValues[0]][0];
				}
				else
				{
					GameCanvas.language = languageOptions[Menu.selected][0];
				}

				Storage.loadTexts(GameCanvas.languageFiles[GameCanvas.language], 0, GameCanvas.texts);
				Storage.save("CIRCUITSYS", 0);
				GameCanvas.setState(7);
				break;
			}

			Menu.update();

			if (Menu.rowCount == 1 && (Menu.optionChanged || Menu.confirmed))
			{
				// Keeps the spinner's offset in step with the shown language, the second half of
				// the names table being offset by half its length.
				Menu.optionOffset = (byte) (Menu.optionValues[0] + (GameCanvas.languageNames.length >> 1));
				Menu.optionAnimating = false;
			}

			if (Menu.confirmed)
			{
				if (Menu.rowCount == 1)
				{
					GameCanvas.language = languageOptions[Menu.optionValues[0]][0];
				}
				else
				{
					GameCanvas.language = languageOptions[Menu.selected][0];
				}

				Storage.loadTexts(GameCanvas.languageFiles[GameCanvas.language], 0, GameCanvas.texts);
				Storage.save("CIRCUITSYS", 0);

				GameCanvas.setState(7);
			}
			break;

		case 9:
			if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas.isButtonTapped(1))
			{
				textScreenActive = false;
				GameCanvas.setState(6);
			}

			break;

		case 10:
			if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas
					.isButtonTapped(1))
			{
				GameCanvas.setState(6);
			}

			if (GameCanvas.consumeKey((byte) 5, true) || GameCanvas
					.consumeKey((byte) 4, true) || GameCanvas.consumeKey((byte) 15, true) || GameCanvas.isButtonTapped(0))
			{
				// Pushing pageTime back 9999 ms makes the next revealProgress larger by 9999 / 50,
				// about 200 units.
				if (revealProgress < TextRenderer.wrappedLength)
				{
					// reveal the whole page at once
					GameCanvas.pageTime = GameCanvas.currentTime - 9999L;
				}
				else
				{
					if (page + 1 < currentPages.length)
					{
						page++;
						listTextReady = false;
						GameCanvas.pageTime = GameCanvas.currentTime;
					}
					else
					{
						// Confirming on the fully shown last page returns to whichever state
						// opened the info pages.
						GameCanvas.setState(GameCanvas.prevState);
					}
				}
			}

			if (GameCanvas.consumeKey((byte) 2, true) || GameCanvas
					.consumeKey((byte) 14, true))
			{
				if (page > 0)
				{
					page--;
					listTextReady = false;
					GameCanvas.pageTime = GameCanvas.currentTime;
				}
			}

			if (GameCanvas.consumeKey((byte) 3, true) || GameCanvas
					.consumeKey((byte) 16, true))
			{
				if (page + 1 < currentPages.length)
				{
					page++;
					listTextReady = false;

					GameCanvas.pageTime = GameCanvas.currentTime;
				}
			}

			// Set whenever the page changes, so the new page is wrapped once and not on every
			// frame.
			if (!listTextReady)
			{
				String[] strings = new String[currentPages[page].length];

				for (int i = 0; i < currentPages[page].length; i++)
				{
					strings[i] = GameCanvas.texts[currentPages[page][i]];
				}

				TextRenderer.wrappedText = TextRenderer.wrapTexts(strings, 338, 1);

				listTextReady = true;
			}

			// One reveal unit per 50 ms on the page, capped at 9999.
			revealProgress = (int) Math.min(9999L, (GameCanvas.currentTime - GameCanvas.pageTime) / 50L);

			break;

		case 11:
			if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas.isButtonTapped(1))
			{
				GameCanvas.setState(6);
			}

			Menu.update();

			if (Menu.confirmed)
			{
				if (Menu.selected == 0)
				{
					GameCanvas.quitRequested = true;
				}
				else if (Menu.selected == 1)
				{
					GameCanvas.setState(6);
				}
			}
			break;

		case 12:
			if (listPhase == 0)
			{
				// slide the list in
				listOffset -= (listOffset >> 2) + 1;
				listOffset -= (listOffset >> 2) + 1;
				listOffset -= (listOffset >> 2) + 1;

				if (listOffset <= 0)
				{
					listOffset = 0;
					listPhase = 1;
				}
			}
			else if (listPhase == 1)
			{
				Menu.update();

				if (Menu.confirmed)
				{
					// Locked stages consume the confirm without leaving; a different stage drops
					// the cached levelGrid so enterState rebuilds it.
					if (stageUnlocked[Menu.selected] == 1)
					{
						if (selectedStage != Menu.selected)
						{
							levelGrid = null;
						}
						selectedStage = Menu.selected;
						nextState = 13;
						listPhase = 2;
					}

					Menu.confirmed = false;
				}

				if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas.isButtonTapped(1))
				{
					nextState = 6;
					listPhase = 2;
				}
			}
			else if (listPhase == 2)
			{
				// slide the list out
				listOffset += (listOffset >> 1) + 1;
				listOffset += (listOffset >> 1) + 1;
				listOffset += (listOffset >> 1) + 1;

				if (listOffset > 320)
				{
					GameCanvas.setState(nextState);
				}
			}
			break;

		case 13:
			loadingFrame++;

			if (loadingPhase == 0)
			{
				int dx = startOffsetX + 2;
				int dy = startOffsetY + 5;

				// Over three ticks slideX goes 90, 0, -90; the offsets move from their start
				// toward -2 and -5, and the negative slideX ends the phase with fixed offsets of
				// -22 and -40.
				offsetX = startOffsetX - dx * loadingFrame / 2;
				offsetY = startOffsetY - dy * loadingFrame / 2;

				slideX = 180 - (180 * loadingFrame / 2);

				if (slideX < 0)
				{
					offsetX = -22;
					offsetY = -40;
					slideX = 0;

					loadingPhase = 1;
					loadingFrame = 0;
				}
			}
			else if (loadingPhase == 1)
			{
				offsetX = 0;
				offsetY = 0;

				levelGrid.update();

				if (levelGrid.itemChosen)
				{
					// Only unlocked levels start play; the choice flag is cleared either way so
					// one tap is handled once.
					if (levelUnlocked[selectedStage][levelGrid.getSelected()] == 1)
					{
						selectedLevel = levelGrid.getSelected();
						nextState = 101;
						loadingPhase = 2;
						loadingFrame = 0;
					}

					levelGrid.itemChosen = false;
				}

				if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas
						.isButtonTapped(1))
				{
					nextState = 12;
					loadingPhase = 2;
					loadingFrame = 0;
				}
			}
			else if (loadingPhase == 2)
			{
				if (loadingFrame < 5)
				{
					offsetX = 5;
					offsetY = 10;

					if (loadingFrame < 2)
					{
						// The flash first collapses in height (half at frame 1, 1 pixel at frame
						// 2), then in width (half at frame 3, 1 pixel at frame 4).
						flashCurrentHeight = Math.max(1, flashHeight - (flashHeight * loadingFrame) / 2);
					}
					else
					{
						flashCurrentHeight = 1;
						flashCurrentWidth = Math.max(1, flashWidth - (flashWidth * (loadingFrame - 2)) / 2);
					}
				}
				else
				{
					offsetX = 5 + startOffsetX * (loadingFrame - 5) / 5;
					offsetY = 10 + startOffsetY * (loadingFrame - 5) / 5;

					// From frame 5 the loading frame slides right 66 pixels a tick; starting from
					// 0 it passes 360 after six ticks.
					slideX += 66;

					if (slideX > 360)
					{
						if (nextState == 101)
						{
							// Going into play discards the grid so the next visit rebuilds it with
							// current unlocks and stars.
							levelGrid = null;
						}

						GameCanvas.setState(nextState);
					}
				}
			}
			break;

		default:
			break;
		}

		// A garbage collection is requested after every update tick.
		System.gc();
	}


	/**
	 * Sums each stage's stars and adds 3 per level to the maxima only on the first call. A stage's
	 * successor opens only when its last level is unlocked, it is not the last stage,
	 * selectedLevel is the 20th level or later, and every puzzle counts as solved.
	 */
	public static void computeTotals()
	{
		for (int i = 0; i < levelUnlocked.length; i++)
		{
			stageStars[i] = 0;

			for (int level = 0; level < levelUnlocked[i].length; level++)
			{
				stageStars[i] += levelStars[i][level];

				if (!totalsComputed)
				{
					stageMaxStars[i] += 3;
				}

				if (levelUnlocked[i][levelUnlocked[i].length - 1] == 1)
				{
					if (i < levelUnlocked.length - 1 && ((selectedLevel + 1) >= 20))
					{
						if (Progress.solvedCount == Progress.puzzles.length)
						{
							stageUnlocked[i + 1] = 1;
							levelUnlocked[i + 1][0] = 1;
						}
					}
				}
			}
		}

		totalsComputed = true;
	}

	private static void drawPageList(ScreenGraphics g, int y)
	{
		g.setArgb(-15642784);

		g.fillRect((180 - Resources.images[16].halfWidth()) + Layout.listBox[0], Layout.listBox[1] + (640 - Resources.images[16].height()) + y, 
				Layout.listBox[2], Layout.listBox[3]);

		g.drawImage(Resources.images[16], 180, y + 640, 33);

		// The highlight box is three quarters of a row high, for example 30 pixels for 40-pixel
		// rows.
		int boxHeight = (Menu.itemHeight >> 1) + (Menu.itemHeight >> 2);

		for (int i = 0; i < levelUnlocked.length; i++)
		{
			int rowY = Menu.listY + (Menu.itemHeight * i);

			// Moves the row centre up an eighth of a row and down half a box, so text and icons
			// sit in the middle of the highlight.
			rowY = rowY - (Menu.itemHeight >> 3) + (boxHeight >> 1);

			rowY += y;

			if (i == Menu.selected)
			{
				g.setArgb(-14155777);
				g.fillRect((180 - Resources.images[16].halfWidth()) + Layout.listBox[0] + 1, (rowY - (boxHeight >> 1)), 
						Layout.listBox[2] - 2, boxHeight);
			}

			Resources.drawFrame(Resources.iconFrames[(stageUnlocked[i] == 1) ? 1 : 0], iconColumnX, rowY, 0);
			TextRenderer.drawString(g, i == Menu.selected ? 0 : 1, 
					new StringBuffer().append(GameCanvas.texts[13]).append(" ").append(i + 1).toString(), 
					labelColumnX, rowY, 3, 
					-1);

			Resources.drawFrame(Resources.iconFrames[3], starColumnX, rowY, 0);

			// Shows collected over maximum stars, such as "12/60".
			TextRenderer.drawString(g, i == Menu.selected ? 0 : 1, 
					new StringBuffer().append(stageStars[i]).append("/").append(stageMaxStars[i]).toString(), 
					scoreColumnX, rowY, 3, 
					-1);
		}

		// drawCounters[0] counts drawn passes up to the number of stages and then stays there.
		if (drawCounters[0] < levelUnlocked.length)
		{
			drawCounters[0]++;
		}

		g.setClipRect(0, 0, 360, 640);
	}

	public static void drawBackground(ScreenGraphics g)
	{
		g.drawImage(Resources.images[1], 0, 0, 0);
	}

	private static void drawStatusIcons(ScreenGraphics g, int y)
	{
		if (Resources.images[15] != null)
		{
			g.drawImage(Resources.images[15], 180, y, 1);

			boltY = (Resources.images[15].height() >> 1);
			Resources.drawFrame(Resources.boltFrames[0], boltX, boltY + y, 0);

			for (int i = 0; i < levelUnlocked.length - 1; i++)
			{
				// If the selected stage's last level is unlocked, other stages' bolts stay lit and
				// the selected one blinks; stage 5 blinks all five; otherwise only the selected
				// stage's bolt blinks, shown on 7 of every 14 frames.
				if (levelUnlocked[Menu.selected][levelUnlocked[Menu.selected].length - 1] == 1 && Menu.selected != 5)
				{
					if (Menu.selected == i)
					{
						if (GameCanvas.frameCount % 14 >= 7)
						{
							Resources.drawFrame(Resources.boltFrames[Menu.selected + 1], boltX, boltY + y, 0);
						}
					}
					else
					{
						Resources.drawFrame(Resources.boltFrames[i + 1], boltX, boltY + y, 0);
					}
				}
				else if (Menu.selected == 5)
				{
					if (GameCanvas.frameCount % 14 >= 7)
					{
						for (int frame = 1; frame <= 5; frame++)
						{
							Resources.drawFrame(Resources.boltFrames[frame], boltX, boltY + y, 0);
						}
					}
				}
				else
				{
					if (Menu.selected == i && GameCanvas.frameCount % 14 >= 7)
					{
						Resources.drawFrame(Resources.boltFrames[i + 1], boltX, boltY + y, 0);
					}
				}
			}
		}
	}
}
