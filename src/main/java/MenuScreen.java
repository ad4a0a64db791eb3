/*
 * Drives every menu-style screen of the game. initMenu builds the item list and starts the music
 * for whichever screen the ScreenManager reports. update advances per-frame timers, paint hands
 * off to a per-screen painter, and keyPressed hands off to a per-screen key handler. Painters and
 * handlers share the selected index, menuItems and visibleRows that initMenu sets up, so initMenu
 * has to run before painting or handling keys. Moving to another screen goes through the manager's
 * setScreen, which normally constructs a fresh MenuScreen and calls its initMenu. On the title
 * screen a left/right scroll is armed by keyPressed and completed a few updates later by update.
 */
import data.PriorityLevels;

import javax.microedition.lcdui.Canvas;

/**
 * ScreenManager.setScreen creates one of these for each screen index except the game-action
 * screen, so each instance serves a single screen.
 */
public final class MenuScreen implements GameListener {
	
	private ScreenManager manager;
	private GameStore resources;
	
	/**
	 * Static, so the renderer built by the most recent initMenu call is the one every instance
	 * draws with.
	 */
	public static TextRenderer textRenderer;
	
	/**
	 * On the splash screen this counts updates until the screen switches. On the press-any-key
	 * screen it cycles 0..9 to blink the prompt.
	 */
	private int frameCounter = 0;
	
	/**
	 * Its meaning depends on the screen: menu labels, high-score names, or wrapped text lines for
	 * the page screens.
	 */
	private String[] menuItems;			// Current menu items
	/**
	 * On the title, settings and pause screens this is the chosen item. On the page screens it is
	 * the top visible row. On name entry it is the letter slot, 0..4.
	 */
	private int selected;				// Selected menu item
	/**
	 * Holds -9999 after resetPointer, which disables auto-repeat in update. Before that it starts
	 * at 0, but keyHoldTimer is also 0, so nothing repeats.
	 */
	private int lastKey;				// Last pressed key
	/**
	 * keyPressed sets this to 5 and update counts it down. On reaching 0 it replays lastKey, so a
	 * key repeats every 5 updates until resetPointer is called.
	 */
	private int keyHoldTimer;
	
	// Text area
	private int areaWidth = 0;
    private int areaHeight = 0;
    private int areaX = 0;
    private int areaY = 0;
    /**
     * Number of text rows that fit in areaHeight; set in initMenu and used as the scrolling window
     * size.
     */
    private int visibleRows;
    
    /**
     * Indexes into the 27-character string "A..Z plus space", one per name slot. All start at 0,
     * so the default name is five 'A's.
     */
    private int[] letterIndices = new int[5];
    /**
     * Written to GameStore when the settings screen is left.
     */
    private int quality;
    
    // Right & Left key
    private byte[] pressed = new byte[2]; 	// 0-leftHeld, 1-rightHeld
	/**
	 * update ticks this 2 -> 1 -> 0 and applies the step on the following tick, so a scroll
	 * completes on the third update after the key press.
	 */
	private byte holdCounter = 2;				// Updates to wait before a scroll step completes
	/**
	 * Set by handleMainMenuKey and cleared by update once the step it requested is applied.
	 */
	private boolean leftHeld = false;
	private boolean rightHeld = false;
	
	/**
	 * Set when the press-any-key screen has already started track 0, so the next title screen
	 * skips restarting it and then clears the flag.
	 */
	public static boolean resumeFlag = false;
	
    /**
     * True while a title-screen scroll step is pending. handleMainMenuKey ignores every key
     * meanwhile, including select and exit.
     */
    boolean scrolling = false;
	
/**
 * Constructs a menu screen.
 * @param manager screen manager
 * @param resources resources storage
 */

	public MenuScreen(ScreenManager manager, GameStore resources)
	{
		this.manager = manager;
		this.resources = resources;
	}
	
/* Initialization methods */
	
	/**
	 * Initializes the menu.
	 */
	public final void initMenu()
	{
		// The renderer is rebuilt from GameStore's font tables on every initMenu call, so the
		// static field always matches the current screen.
		textRenderer = new TextRenderer((short) 8, GameStore.fontWidths, (byte) 12, GameStore.fontGlyphs);
		
		// Fixed 130x130 text box with its top-left at (53,50). The page painters put their scroll
		// arrows at its right edge plus 8.
		areaWidth = 130;
		areaHeight = 130;
		areaX = 53;
		areaY = 50;
		// Each row takes the line height plus a 2-pixel gap. For example, a line height of 12
		// gives 130 / 14 = 9 rows.
		visibleRows = areaHeight / (textRenderer.lineHeight() + 2);
						
		// Create new menu items
		switch (manager.getCurrentScreen()) {
			case ScreenManager.SCREEN_PRESS_ANY_KEY:
				SoundManager.play(0, false);
				// Tells the title screen that follows that track 0 is already playing.
				resumeFlag = true;
				break;
			
			case ScreenManager.SCREEN_TITLE:
				// Starts track 0 only when it was not carried over from the press-any-key screen.
				// Otherwise the flag is consumed so the next title visit plays it again.
				if(resumeFlag == false) {
					SoundManager.play(0, false);
					}		
				else {
				resumeFlag = false;
				}
				// STATE_PAUSED is set by the pause menu's Back to Title, so only then is Resume
				// Game offered first. iconForLabel and handleMainMenuKey compare against these
				// exact strings.
				if (manager.getState() == ScreenManager.STATE_PAUSED)
					menuItems = new String[] {"Resume Game", "New Game", "High Score",
												"Settings", "Instructions", "About"};
				else
					menuItems = new String[] {"New Game", "High Score",
												"Settings", "Instructions", "About"};
				break;
			
			case ScreenManager.SCREEN_GAME_PAUSE:
				// The pause menu stays silent; its Settings entry starts track 7 itself.
				SoundManager.stopAsync();
								
				menuItems = new String[] {"Resume Game", "Settings", "Back to Title"};
								
				break;
			
			case ScreenManager.SCREEN_HIGH_SCORE:
				// The high-score list uses a 1-pixel row gap, matching paintHighScores, instead of
				// the 2-pixel gap used elsewhere, so more rows fit.
				visibleRows = areaHeight / (textRenderer.lineHeight() + 1);
				SoundManager.play(7, false);
				// paintHighScores reads getHighScores with the same index i, so the names and
				// scores arrays are read in parallel.
				menuItems = resources.getHighScoreNames();
				break;
			
			case ScreenManager.SCREEN_INSTRUCTIONS:
				SoundManager.play(7, false);
				// wrap turns the text into lines no wider than areaWidth. paintItemList then
				// scrolls through those lines one row per Up/Down press.
				menuItems = textRenderer.wrap((
					"Remember the evil being hidden underneath the 12 windows. Press the corresponding " + 
					"numbers on your phone to the window number " + 
					" on the screen. Select two windows at a time to pick the same pair of evil underneath.\n" +
					"\nIf you select the right pairs, you will get points and time bonus. The bar at the top right " +
					"fraction indicates the time left. If you run out of time, the game will be over.\n" +
					"Take your time and be prepared for the Halloween party!\n" +
					"\nLeft Softkey: Back to Title\nRight Softkey: Pause Menu").toCharArray(), areaWidth);
				break;
			case ScreenManager.SCREEN_ABOUT:
				SoundManager.play(7, false);
				StringBuffer buffer = new StringBuffer();
				buffer.append("Lantern Games\n");
				buffer.append("The Ghost Pub\n");
				// getVersionString returns an empty string when the property is missing or
				// malformed, which leaves this line blank.
				buffer.append(getVersionString() + "\n");
				buffer.append("\nProgram by Lantern Games.\n");
				buffer.append("(c) Lantern Games 2006.\nAll Rights Reserved.\nhttp://corp.lanterngames.example");
										
				// Wrapped the same way as the instructions, so the page scrolls when it is longer
				// than visibleRows.
				menuItems = textRenderer.wrap(buffer.toString().toCharArray(), areaWidth);
				break;
			
			case ScreenManager.SCREEN_ENTER_NAME:
				SoundManager.play(7, false);
				// Only the label is stored here; paintNameEntry draws the letters from
				// letterIndices.
				menuItems = new String[] {"Your Name: "};
				break;
			
			case ScreenManager.SCREEN_SETTINGS:
			case ScreenManager.SCREEN_SETTINGS_PAUSE:
				SoundManager.play(7, false);
				// The " On"/" Off" suffix of item 0 is the pending sound choice. handleSettingsKey
				// edits it on select and compares it with the real setting on exit.
				menuItems = new String[2];
				menuItems[0] = "Sound";
				
				if (SoundManager.isSoundEnabled()) {
					menuItems[0] = new StringBuffer().append(menuItems[0]).append(" On").toString();
				} else {
					menuItems[0] = new StringBuffer().append(menuItems[0]).append(" Off").toString();
				}
				
				menuItems[1] = "Vibration";
				// Vibration always shows N/A, and selecting it does nothing.
				menuItems[1] = new StringBuffer().append(menuItems[1]).append(" N/A").toString();
				break;

		}
	}
	
	/**
	 * Collects unreferenced game objects.
	 */
	public final void collectGarbage()
	{
		// Only a request to the VM. It is called before entering the game screen and by the
		// manager when this screen is replaced.
		System.gc();
	}
	
	/**
	 * Releases any unused resources.
	 */
	public final void releaseResources()
	{
		SoundManager.stopAsync();
	}
	
	/**
	 * Perform an action when the game is shown again.
	 */
	public final void onShow()
	{
		// Restart the menu music except on these screens
		switch (manager.getCurrentScreen()) {
			// These screens keep their current sound state when shown again; every other screen
			// restarts track 0.
			case ScreenManager.SCREEN_SOUND:
			case ScreenManager.SCREEN_SPLASH:
			case ScreenManager.SCREEN_SETTINGS_PAUSE:
			case ScreenManager.SCREEN_GAME_PAUSE:
				break;
			
			default:
				SoundManager.play(0, false);
		}
	}
	
/* Update methods */

	/**
	 * Updates the state of the menu screen.
	 * Performs animation operations.
	 */
	public final void update()
	{
		// Only the splash, press-any-key, title and page screens have per-frame work.
		switch (manager.getCurrentScreen()) {
		
			case ScreenManager.SCREEN_SPLASH:
				frameCounter++;
				
				// Switches on the 21st update. The counter starts at 0 because setScreen builds a
				// fresh instance for each screen.
				if (frameCounter > 20) {
					manager.setScreen(ScreenManager.SCREEN_PRESS_ANY_KEY);
				}
				break;
				
			case ScreenManager.SCREEN_PRESS_ANY_KEY:
				frameCounter++;
				// Keeps the counter in 0..9. paintPressAnyKey shows the prompt while it is at most
				// 6, so the text is visible 7 of every 10 frames.
				frameCounter %= 10;
				break;
				
			case ScreenManager.SCREEN_TITLE:
				// handleMainMenuKey sets scrolling and one direction flag. This block delays the
				// move, then applies it and unlocks key input.
				if (scrolling) {
			        // Check if left scrolling
			        if (leftHeld) {
			            pressed[0] = 1;
			        } 
			        
			        // Check if right scrolling
			        if (rightHeld) {
			            pressed[1] = 1;
			        }
			                                
			        // Scroll
			        for (int i = 0; i < pressed.length; i++) {
			            if (pressed[i] == 1) {
			                if (holdCounter > 0) {
			                    holdCounter--;
			                } else {
			                    // Whichever flag is set moves selected by one. Edge checks were
			                    // already made in handleMainMenuKey, so selected stays within
			                    // menuItems.
			                    if (leftHeld) {
			                        selected--;
			                        leftHeld = false;
			                    } if (rightHeld) {
			                        selected++;
			                        rightHeld = false;
			                    }
			                                        
			                    // Rearms the delay and clears the pressed slot, which also brings
			                    // the arrow graphic back in paintMainMenu.
			                    holdCounter = 2;
			                    pressed[i] = 0;
			                    scrolling = false;
			                }
			            }
			        }
			    }
				break;
				
			case ScreenManager.SCREEN_HIGH_SCORE:
			case ScreenManager.SCREEN_INSTRUCTIONS:
			case ScreenManager.SCREEN_ABOUT:
				if (lastKey != -9999) {
					if (keyHoldTimer > 0) {
						// keyPressed resets keyHoldTimer to 5, so while lastKey stays set the key
						// repeats every 5 updates, for example scrolling a long page continuously.
						keyHoldTimer--;

						// Repeat the held key
						if (keyHoldTimer == 0)
							keyPressed(lastKey);
					}
				}
				break;
		}
	}

/* Paint methods */
	
	/**
	 * Renders the menu interface with the speficied graphics context.
	 * @param spriteSheet spriteSheet for rendering calls
	 */
	public final void paint(final SpriteSheet spriteSheet)
	{
		// SCREEN_GAME_ACTION has no case here because that screen is served by another listener.
		switch (manager.getCurrentScreen()) {
		
			case ScreenManager.SCREEN_SOUND:
				paintSoundPrompt(spriteSheet);
				break;
			
			case ScreenManager.SCREEN_SPLASH:
				paintSplash(spriteSheet);
				break;
			
			case ScreenManager.SCREEN_PRESS_ANY_KEY:
				paintPressAnyKey(spriteSheet);
				break;
				
			case ScreenManager.SCREEN_TITLE:
				paintMainMenu(spriteSheet);
				break;
				
			case ScreenManager.SCREEN_GAME_PAUSE:
				paintSubMenu(spriteSheet);
				break;
			case ScreenManager.SCREEN_SETTINGS:
			case ScreenManager.SCREEN_SETTINGS_PAUSE:
				paintSettings(spriteSheet);
				break;
			
			case ScreenManager.SCREEN_HIGH_SCORE:
				paintHighScores(spriteSheet);
				break;
			
			case ScreenManager.SCREEN_INSTRUCTIONS:
				paintTextPage(spriteSheet);
				break;
			
			case ScreenManager.SCREEN_ABOUT:
				paintInfo(spriteSheet);
				break;
			
			case ScreenManager.SCREEN_ENTER_NAME:
				paintNameEntry(spriteSheet);
				break;
		}
	}

// Sound prompt
	
	private void paintSoundPrompt(SpriteSheet spriteSheet) {
		paintBackground(spriteSheet);
		
		// Drawn in the middle of the 240-pixel screen. (240 - lineHeight) >> 1 centres the single
		// line vertically.
		textRenderer.drawText(spriteSheet, 240/2, (240 - textRenderer.lineHeight()) >> 1, "Enable Sound?", (byte) 1);
		
		paintSoftKeys(spriteSheet, "Yes", "No");
	}
	
// Splash screen
	
	/**
	 * Renders the splash screen.
	 */
	private static void paintSplash(SpriteSheet spriteSheet) {
		// Clears the screen to white, then centres image 0. For example, an image 100 wide is
		// drawn at x = 70.
		spriteSheet.setColorRgb(255, 255, 255);
		spriteSheet.fillRect(0, 0, 240, 240);
		
		spriteSheet.drawImage(0, (240 - FrameData.spriteWidths[0]) >> 1,
			(240 - FrameData.spriteHeights[0]) >> 1);
	}

// Press any key screen
	
	/**
	 * Renders the press any key screen.
	 */
	private void paintPressAnyKey(SpriteSheet spriteSheet) {
		// Image 1 covers the screen from the top-left corner and serves as the title backdrop.
		FrameData.drawImageAt(spriteSheet, 1, 0, 0);
		
		// Blinks the prompt using frameCounter's 0..9 cycle.
		if (frameCounter <= 6)
			textRenderer.drawText(spriteSheet, 120, 180, "Press Any Key", (byte) 1);
	}

/* High-level paint methods */	
	
	/**
	 * Graphics displayed at the top of the menu.
	 */
	private void paintMainMenu(SpriteSheet spriteSheet) {
		// Draw main user interface graphics
		FrameData.drawImageAt(spriteSheet, 1, 0, 0);
		
		// Draw the selection frame
		FrameData.drawPart(spriteSheet, 160, 41, 182);
		// Draws part 160 a second time, one part-width further right, through drawAligned with a
		// final argument of 1, so the frame spans twice the part width from x = 41.
		spriteSheet.drawAligned(6,
			41 + FrameData.partWidth[160], 182,
			FrameData.partWidth[160], FrameData.partHeight[160],
			FrameData.partOffsetX[160], FrameData.partOffsetY[160],
			1);
		
		// Draw the corresponding selected item
		int partName = iconForLabel(menuItems[selected]);
		// Centres the icon inside the doubled frame. For example, frame part width 79 and icon
		// width 60 give x = 41 + (158 - 60) / 2 = 90.
		FrameData.drawPart(spriteSheet, partName,
			41 + (FrameData.partWidth[160] * 2 - FrameData.partWidth[partName]) / 2, 185);

		// Draw left & right scrolling arrows
		for (int i = 0; i < 2; i++) {
			// An arrow is hidden while its scroll step is pending. The left arrow is also hidden
			// on the first item and the right arrow on the last.
			if (pressed[i] == 0)
				if (i == 0) {
					// Left arrow
					if (selected != 0)
						FrameData.drawPart(spriteSheet, 161, 41, 182);
				} else {
					// Right arrow
					if (selected != menuItems.length - 1)
						spriteSheet.drawAligned(6,
							41 + FrameData.partWidth[160] * 2 -
								FrameData.partWidth[161], 182,
							FrameData.partWidth[161], FrameData.partHeight[161],
							FrameData.partOffsetX[161], FrameData.partOffsetY[161],
							1);
				}
		}

		// Draw soft keys
		paintSoftKeys(spriteSheet, "Select", "Exit");
	}

	/**
	 * Maps a title-menu label to its icon part. Any other text returns 0, so labels must match the
	 * strings set in initMenu exactly.
	 */
	private static int iconForLabel(String item) {
		if (item.equals("Resume Game"))
			return 155;
		else if (item.equals("New Game"))
			return 154;
		else if (item.equals("High Score"))
			return 159;
		else if (item.equals("Settings"))
			return 158;
		else if (item.equals("Instructions"))
			return 156;
		else if (item.equals("About"))
			return 157;
		return 0;
	}

// Background graphics
	
	/**
	 * Draws the baseline background graphics for non-title screens.
	 */
	private void paintBackground(SpriteSheet spriteSheet) {
		// Draw the background graphics
		spriteSheet.resetClip();
		
		// Fills the top 220 rows, then two strips 16 and 5 pixels high starting at the header
		// image's width.
		spriteSheet.setColor(0x0A1427);
		spriteSheet.fillRect(0, 0, 240, 220);
		
		spriteSheet.setColor(0x211104);
		spriteSheet.fillRect(FrameData.spriteWidths[2], 220, 160, 16);
		spriteSheet.setColor(0x361D08);
		spriteSheet.fillRect(FrameData.spriteWidths[2], 236, 160, 5);

		// Draw the header image at the left and, transformed, at the right edge
		FrameData.drawImageAt(spriteSheet, 2, 0, 0);
		// Repeats header image 2 flush with the right edge, using drawDirect with a final argument
		// of 1.
		spriteSheet.drawDirect(2, 240 - FrameData.spriteWidths[2], 0, 1);
		
		// Draw the centred bottom image
		FrameData.drawImageAt(spriteSheet, 9, (240 - FrameData.spriteWidths[9]) / 2, 240
				- FrameData.spriteHeights[9]);

		// Determine the banner to display
		int partWidth;
		
		// The banner part depends on the screen and sits where the bottom image starts. Screens
		// without a case here, such as the sound prompt, get no banner.
		switch (manager.getCurrentScreen()) {
		case ScreenManager.SCREEN_SETTINGS:
		case ScreenManager.SCREEN_SETTINGS_PAUSE:
			partWidth = FrameData.partWidth[150];
			FrameData.drawPart(spriteSheet, 150, (240 - partWidth) / 2, 240 - FrameData.spriteHeights[9]);
			break;

		case ScreenManager.SCREEN_HIGH_SCORE:
		case ScreenManager.SCREEN_ENTER_NAME:
			partWidth = FrameData.partWidth[149];
			FrameData.drawPart(spriteSheet, 149, (240 - partWidth) / 2, 240 - FrameData.spriteHeights[9]);
			break;

		case ScreenManager.SCREEN_INSTRUCTIONS:
			partWidth = FrameData.partWidth[147];
			FrameData.drawPart(spriteSheet, 147, (240 - partWidth) / 2,  240 - FrameData.spriteHeights[9]);
			break;

		case ScreenManager.SCREEN_ABOUT:
			partWidth = FrameData.partWidth[148];
			FrameData.drawPart(spriteSheet, 148, (240 - partWidth) / 2, 240 - FrameData.spriteHeights[9]);
			break;

		case ScreenManager.SCREEN_GAME_PAUSE:
			partWidth = FrameData.partWidth[151];
			FrameData.drawPart(spriteSheet, 151, (240 - partWidth) / 2, 240 - FrameData.spriteHeights[9]);
			break;
		}
	}

// Settings Screen
	
	/**
	 * Graphics for the settings screen.
	 */
	private void paintSettings(SpriteSheet spriteSheet) {
		// Draw background
		paintBackground(spriteSheet);

		// Draw item list
		int startY = areaY + (areaHeight - (textRenderer.lineHeight() * 2 + 2)) / 2;
		// startY centres two rows with a 2-pixel gap in the area. For example, a line height of 12
		// gives 50 + (130 - 26) / 2 = 102.
		int itemCount = 2;
		
		for (int i = 0; i < itemCount; i++)
			textRenderer.drawText(spriteSheet, 120, startY + i * (textRenderer.lineHeight() + 2), menuItems[i],
				(byte) 1);
		
		// Markers are placed on the selected row, one at x = 170 through drawAligned and one at x
		// = 65, so they move with selected.
		spriteSheet.drawAligned(13, 170, startY + 1 + selected * (textRenderer.lineHeight() + 2),
			FrameData.partWidth[152], FrameData.partHeight[152],
			FrameData.partOffsetX[152], FrameData.partOffsetY[152],
			1);
		
		FrameData.drawPart(spriteSheet, 152, 65, startY + 1 + selected * (textRenderer.lineHeight() + 2));
		
		// Draw soft keys
		paintSoftKeys(spriteSheet, "Select", "Confirm");
	}

// Submenu screen
	
	/**
	 * Graphics for a typical submenu screen.
	 */
	private void paintSubMenu(SpriteSheet spriteSheet) {
		// Draw background
		paintBackground(spriteSheet);

		// Draw item list
		int startY = areaY + (areaHeight - (textRenderer.lineHeight() * 3 + 4)) / 2;
		// Three rows with two gaps. For example, a line height of 12 gives 50 + (130 - 40) / 2 =
		// 95.
		int itemCount = 3;
		
		for (int i = 0; i < itemCount; i++)
			textRenderer.drawText(spriteSheet, 120, startY + i * (textRenderer.lineHeight() + 2), menuItems[i],
				(byte) 1);
		
		spriteSheet.drawAligned(13, 170, startY + 1 + selected * (textRenderer.lineHeight() + 2),
			FrameData.partWidth[152], FrameData.partHeight[152],
			FrameData.partOffsetX[152], FrameData.partOffsetY[152],
			1);
		
		FrameData.drawPart(spriteSheet, 152, 65, startY + 1 + selected * (textRenderer.lineHeight() + 2));
		
		// Draw soft keys
		paintSoftKeys(spriteSheet, "Select", null);
	}

// High Score Screen
	
	/**
	 * Graphics for the high scores screen.
	 */
	private void paintHighScores(SpriteSheet spriteSheet) {
		// Read on every paint, so the figures always reflect the current GameStore contents.
		int[] highScores = resources.getHighScores();
		
		// Draw background
		paintBackground(spriteSheet);
		
		// Draws at most visibleRows entries starting at selected, stopping at the end of the list.
		// The rank uses i + 1, so the first entry is "1. ".
		for (int i = selected; i < selected + visibleRows && i < menuItems.length; i++) {
			textRenderer.drawText(spriteSheet, areaX + 4,
				areaY + 4 + (i - selected) * (textRenderer.lineHeight() + 1), (i + 1) + ". ");
			
			textRenderer.drawText(spriteSheet, areaX + 4 + 15,
				areaY + 4 + (i - selected) * (textRenderer.lineHeight() + 1), menuItems[i]);
			
			// Scores end at the area's right edge, drawn with a final argument of 2, unlike the
			// names beside them.
			textRenderer.drawText(spriteSheet, areaX + areaWidth,
				areaY + 4 + (i - selected) * (textRenderer.lineHeight() + 1), "" + highScores[i],
				(byte) 2);
		}
		
		// Arrows appear only when the list is longer than the window. Part 145 is drawn where more
		// rows lie beyond that edge and part 146 where there are none. For example, 12 entries and
		// 9 rows change the bottom arrow at selected = 3.
		if (menuItems.length > visibleRows) {
			if (selected != 0)
				FrameData.drawPart(spriteSheet, 145, areaX + areaWidth + 8, 42);
			else
				FrameData.drawPart(spriteSheet, 146, areaX + areaWidth + 8, 42);
			
			if (selected != menuItems.length - visibleRows)
				spriteSheet.drawAligned(13, areaX + areaWidth + 8, 160,
					FrameData.partWidth[145], FrameData.partHeight[145],
					FrameData.partOffsetX[145], FrameData.partOffsetY[145], 2);
			else
				spriteSheet.drawAligned(13, areaX + areaWidth + 8, 160,
					FrameData.partWidth[146], FrameData.partHeight[146],
					FrameData.partOffsetX[146], FrameData.partOffsetY[146],
					2);
		}

		// The high-score page has only a right soft key, matching handlePageKey's back key.
		paintSoftKeys(spriteSheet, null, "Back");
	}

	/**
	 * Graphics for a help topic screen.
	 */
	private void paintTextPage(SpriteSheet spriteSheet) {
		// Draw background
		paintBackground(spriteSheet);

		// Draw text
		paintItemList(spriteSheet, areaX, areaY, areaWidth);
		
		// Draw soft keys
		paintSoftKeys(spriteSheet, null, "Back");
	}

	/**
	 * The about text uses the same layout and scrolling as the instructions page.
	 */
	private void paintInfo(SpriteSheet spriteSheet) {
		paintTextPage(spriteSheet);
	}

// Name Entry Screen
	
	/**
	 * Graphics for the name entry screen.
	 */
	private void paintNameEntry(SpriteSheet spriteSheet) {
		// Draw background
		paintBackground(spriteSheet);

		// Draw item list
		textRenderer.drawText(spriteSheet, 120, areaY + 4 + (textRenderer.lineHeight() + 1) * 3,
			menuItems[0], (byte) 1);
		
		// Draw letter selector
		int startX = areaX + (areaWidth >> 1) - 24;
		
		// Letter selector above name
		spriteSheet.drawAligned(13, startX + (12 * selected) - 4,
			areaY + 4 + (textRenderer.lineHeight() + 1) * 4 + 4,
			FrameData.partWidth[153], FrameData.partHeight[153],
			FrameData.partOffsetX[153], FrameData.partOffsetY[153],
			2);
		
		// startX = 53 + 65 - 24 = 94, so the five letters sit 12 pixels apart from x = 94. The
		// markers above and below are drawn at 94 + 12 * selected - 4, which follows the active
		// slot.
		for (int i = 0; i < 5; i++)
			textRenderer.drawText(spriteSheet, startX + i * 12, areaY + 4 + (textRenderer.lineHeight() + 1) * 5,
				"" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(letterIndices[i]), (byte) 1);
		
		// Letter selector below name
		FrameData.drawPart(spriteSheet, 153, startX + (12 * selected) - 4,
			areaY + 4 + (textRenderer.lineHeight() + 1) * 6 + 1);
		
		// Part 152 is drawn through drawAligned to the left of the letters, and again just after
		// the fifth letter at startX + 57, bracketing the name.
		spriteSheet.drawAligned(13, startX - 15,
			areaY + 4 + (textRenderer.lineHeight() + 1) * 5 + 1,
			FrameData.partWidth[152], FrameData.partHeight[152],
			FrameData.partOffsetX[152], FrameData.partOffsetY[152],
			1);
		
		FrameData.drawPart(spriteSheet, 152, startX + 60 - 3,
			areaY + 4 + (textRenderer.lineHeight() + 1) * 5 + 1);
		
		// Draw soft keys
		paintSoftKeys(spriteSheet, "Confirm", null);
	}
	
/* Helper paint methods */
	
	private void paintItemList(SpriteSheet spriteSheet, int moveX, int moveY, int width) {
		
		// Row spacing is the line height plus 2, the same spacing visibleRows was computed with in
		// initMenu.
		for (int i = selected; i < selected + visibleRows && i < menuItems.length; i++)
			textRenderer.drawText(spriteSheet, moveX, moveY + ((i - selected) * (textRenderer.lineHeight() + 2)),
				menuItems[i]);

		// Same arrow rule as paintHighScores, placed relative to the given x and width.
		if (menuItems.length > visibleRows) {
			if (selected != 0)
				FrameData.drawPart(spriteSheet, 145, moveX + width + 8, 42);
			else
				FrameData.drawPart(spriteSheet, 146, moveX + width + 8, 42);
			
			if (selected != menuItems.length - visibleRows)
				spriteSheet.drawAligned(13, moveX + width + 8, 160,
					FrameData.partWidth[145], FrameData.partHeight[145],
					FrameData.partOffsetX[145], FrameData.partOffsetY[145], 2);
			else
				spriteSheet.drawAligned(13, moveX + width + 8, 160,
					FrameData.partWidth[146], FrameData.partHeight[146],
					FrameData.partOffsetX[146], FrameData.partOffsetY[146],
					2);
		}
	}
	
	/**
	 * Displays the soft keys.
	 */
	private static void paintSoftKeys(SpriteSheet spriteSheet,
			String leftLabel, String rightLabel
	) {
		// Draw soft keys
		if (leftLabel != null) {
			// The left graphic is the same for every label; the label text itself is not drawn.
			FrameData.drawPart(spriteSheet, 162, 0, 240 - FrameData.partHeight[162]);
		}

		if (rightLabel != null) {
			// "Exit" and "No" use part 163; any other right label uses part 164.
			if (rightLabel.equals("Exit") || rightLabel.equals("No"))
				FrameData.drawPart(spriteSheet, 163, 240 - FrameData.partWidth[163],
					240 - FrameData.partHeight[163]);
			else
				FrameData.drawPart(spriteSheet, 164, 240 - FrameData.partWidth[164],
					240 - FrameData.partHeight[164]);
		}
	}
	
/* Event handling methods */

	/**
	 * Resets the menu pointer.
	 */
	public final void resetPointer() {
		// -9999 is the sentinel that update checks before auto-repeating a key.
		lastKey = -9999;
	}
	
	/**
	 * Handles keyboard inputs to the menu screen.
	 * Responds to left/right/fire selections
	 * @param key specifies the key code fired by the event
	 */
	public final void keyPressed(int key)
	{
		// Recording the key and rearming the timer on every call, including repeats from update,
		// keeps auto-repeat running at 5-update intervals.
		lastKey = key;
		keyHoldTimer = 5;
		
		// Key codes follow the Canvas convention: positive values are keypad characters and
		// negative values are device keys. This class uses -1/-2 for up/down, -3/-4 for
		// left/right, -5/-6 to select, and -7 to go back or exit.
		switch (manager.getCurrentScreen()) {

			// Sound enable prompt
			case ScreenManager.SCREEN_SOUND:
				handleSoundChoice(key);
				break;
				
			case ScreenManager.SCREEN_SPLASH:
				// Splash screen can't be interrupted
				break;

			// Press any key to continue	
			case ScreenManager.SCREEN_PRESS_ANY_KEY:
				// Any key at all moves to the title screen.
				manager.setScreen(ScreenManager.SCREEN_TITLE);
				break;

			// Title screen main menu
			case ScreenManager.SCREEN_TITLE:
				handleMainMenuKey(key);
				break;
				
			// Settings menu
			case ScreenManager.SCREEN_SETTINGS:
			case ScreenManager.SCREEN_SETTINGS_PAUSE:
				handleSettingsKey(key);
				break;
				
			// Pause menu
			case ScreenManager.SCREEN_GAME_PAUSE:
				handlePauseMenuKey(key);
				break;
				
			case ScreenManager.SCREEN_ENTER_NAME:
				handleNameKey(key);
				break;
				
			case ScreenManager.SCREEN_HIGH_SCORE:
			case ScreenManager.SCREEN_INSTRUCTIONS:
			case ScreenManager.SCREEN_ABOUT:
				handlePageKey(key);
				break;
		}
	}
	
	/**
	 * Handles key events for the sound choice screen.
	 */
	private void handleSoundChoice(int key) {
		boolean enable;
		
		switch (key) {
			// -7 turns sound off and -6 turns it on. Any other key returns early and leaves the
			// prompt on screen.
			case -7:
				// Set sound disabled
				enable = false;
				break;
			
			case -6:
				// Set sound enabled
				enable = true;
				break;
				
			default:
				return;
		}
		
		SoundManager.setSoundEnabled(enable);
		// Both answers continue to the splash screen once the setting is stored.
		manager.setScreen(ScreenManager.SCREEN_SPLASH);
	}
	
	/**
	 * Handles key events for main menu.
	 */
	private void handleMainMenuKey(int key) {
		// Scroll
		if (!scrolling) {
			// Scroll left
			if (key == -3 || key == Canvas.KEY_NUM4) {
				// At either end the handler returns before setting scrolling, so no step is armed
				// and the arrow stays hidden.
				if (selected > 0) {
					leftHeld = true;
				} else {
					return;
				}
			}
			// Scroll Right
			else if (key == -4 || key == Canvas.KEY_NUM6) {
				if (selected < menuItems.length - 1) {
					rightHeld = true;
				} else {
					return;
				}
			}
			// Enter
			else if (key == -6 || key == -5 || key == Canvas.KEY_NUM5) {
				// The selected label decides the action, so this relies on the exact strings set
				// in initMenu.
				String item = menuItems[selected];
				if (item.equals("Resume Game")) {
					// STATE_RESUME must be set before setScreen, because the manager then reuses
					// the game instance it kept while paused instead of constructing a new one.
					manager.setState(ScreenManager.STATE_RESUME);
					SoundManager.stopAsync();
					SoundManager.stop2();
					
					collectGarbage();
					manager.setScreen(ScreenManager.SCREEN_GAME_ACTION);
				} else if (item.equals("New Game")) {
					// STATE_NEW_GAME makes setScreen construct a new game instance.
					manager.setState(ScreenManager.STATE_NEW_GAME);
					SoundManager.stopAsync();
					SoundManager.stop2();
					
					collectGarbage();
					manager.setScreen(ScreenManager.SCREEN_GAME_ACTION);
				} else if (item.equals("High Score")) {
					manager.setScreen(ScreenManager.SCREEN_HIGH_SCORE);
				} else if (item.equals("Settings")) {
					manager.setScreen(ScreenManager.SCREEN_SETTINGS);
				} else if (item.equals("Instructions")) {
					manager.setScreen(ScreenManager.SCREEN_INSTRUCTIONS);
				} else if (item.equals("About")) {
					manager.setScreen(ScreenManager.SCREEN_ABOUT);
				}
				
				// Returning here keeps scrolling false, so selecting does not lock input.
				return;
			}
			// Exit
			else if (key == -7) {
				// -7 leaves the application from the title menu.
				manager.exitGame();
				return;
			} else {
				return;
			}
			
			// Reached only when a left or right key armed a step; update clears the flag when the
			// step completes.
			scrolling = true;
		}
	}
	
	/**
	 * Handles key events for settings menu.
	 */
	private void handleSettingsKey(int key) {
		// Back
		if (key == -7) {
			// Apply the sound setting
			boolean soundEnabled = SoundManager.isSoundEnabled();
			// The label holds the pending choice. The setting changes only when it differs from
			// the current state, for example "Sound On" while sound is disabled.
			if (!soundEnabled && menuItems[0].endsWith(" On")) {
				SoundManager.setSoundEnabled(true);
			} else if (soundEnabled && menuItems[0].endsWith(" Off")) {
				SoundManager.setSoundEnabled(false);
			}

			// Quality is stored and GameStore saved before leaving, whichever screen is returned
			// to.
			GameStore.setQuality(quality);
			GameStore.save();
			
			// Returns to the screen settings was opened from: the title with music, or the pause
			// menu silently.
			switch (manager.getCurrentScreen()) {
				case ScreenManager.SCREEN_SETTINGS:
					SoundManager.play(0, false);
					manager.setScreen(ScreenManager.SCREEN_TITLE);
					break;
				
				case ScreenManager.SCREEN_SETTINGS_PAUSE:
					SoundManager.stopAsync();
					manager.setScreen(ScreenManager.SCREEN_GAME_PAUSE);
					break;
			}
			
			return;
		}
		
		// Enter
		if (key == -6 || key == -5 || key == Canvas.KEY_NUM5) {
			// Toggling only rewrites the label; the change is applied when the screen is left with
			// -7.
			if (selected == 0) {
				// Toggle sound
				if (menuItems[0].endsWith(" Off")) {
					menuItems[0] = "Sound On";
				} else {
					menuItems[0] = "Sound Off";
				}
			} else if (selected == 1) {
				// Vibration is not available
			} else if (selected == 2) {
				quality = (quality + 1) % 3;
				menuItems[2] = new StringBuffer().append("Quality ").append(PriorityLevels.levels[quality]).toString();
			}
			
			return;
		}
		
		// Up
		if (key == -1 || key == Canvas.KEY_NUM2) {
			// Up and Down are clamped to the list, and a blocked move returns without changes.
			if (selected > 0) {
				selected--;
			} else {
				return;
			}
		}
		// Down
		else if (key == -2 || key == Canvas.KEY_NUM8) {
			if (selected < menuItems.length - 1) {
				selected++;
			} else {
				return;
			}
		} else
			return;
	}
	
	/**
	 * Handles key events for pause menu.
	 */
	private void handlePauseMenuKey(int key) {
		// Up
		if (key == -1 || key == Canvas.KEY_NUM2) {
			// Same clamped Up/Down navigation as settings, over the three pause items.
			if (selected > 0) {
				selected--;
			} else {
				return;
			}
		}
		// Down
		else if (key == -2 || key == Canvas.KEY_NUM8) {
			if (selected < menuItems.length - 1) {
				selected++;
			} else {
				return;
			}
		}
		// Enter
		else if (key == -6 || key == -5 || key == Canvas.KEY_NUM5) {
			String item = menuItems[selected];
			
			if (item.equals("Resume Game")) {
				manager.setState(ScreenManager.STATE_RESUME);
				SoundManager.stopAsync();
				SoundManager.stop2();
				
				collectGarbage();
				manager.setScreen(ScreenManager.SCREEN_GAME_ACTION);
			} else if (item.equals("Settings")) {
				SoundManager.play(7, false);
				manager.setScreen(ScreenManager.SCREEN_SETTINGS_PAUSE);
			} else if (item.equals("Back to Title")) {
				// STATE_PAUSED makes the manager keep the game screen and makes the title list
				// offer Resume Game.
				manager.setState(ScreenManager.STATE_PAUSED);
				SoundManager.stopAsync();
				SoundManager.play(0, false);
				manager.setScreen(ScreenManager.SCREEN_TITLE);
			}
			
			return;
		} else
			return;
	}
	
	/**
	 * Handles key events for the high score, instructions and about pages.
	 */
	private void handlePageKey(int key) {
		// Up
		if (key == -1 || key == Canvas.KEY_NUM2) {
			// selected is the top visible row, so Up scrolls the page by one line.
			if (selected > 0) {
				selected--;
			} else {
				return;
			}
		}
		// Down
		else if (key == -2 || key == Canvas.KEY_NUM8) {
			// The top row can go up to length - visibleRows. For example, 20 lines with 9 rows
			// allow a top row of 0..11. A list no longer than the window never scrolls.
			if (selected < (menuItems.length - visibleRows)) {
				selected++;
			} else {
				return;
			}
		} else if (key == -7) {
			// Any page goes back to the title and restarts track 0.
			SoundManager.play(0, false);
			manager.setScreen(ScreenManager.SCREEN_TITLE);
			return;
		} else
			return;
	}
	
	/**
	 * Handles key events for name prompt.
	 */
	private void handleNameKey(int key) {
		// 27 characters: A..Z plus a trailing space.
		int numChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
		
		// Left
		if (key == -3 || key == Canvas.KEY_NUM4) {
			if (selected > 0) {
				selected--;
			}
		}
		// Right
		else if (key == -4 || key == Canvas.KEY_NUM6) {
			if (selected < letterIndices.length - 1) {
				selected++;
			}
		}
		// Down
		else if (key == -2 || key == Canvas.KEY_NUM8) {
			// Wraps forward, so index 26 (the space) becomes 0 ('A').
			letterIndices[selected] = (letterIndices[selected] + 1) % numChars;
		}
		// Up
		else if (key == -1 || key == Canvas.KEY_NUM2) {
			// Adding numChars - 1 keeps the value non-negative, so 0 ('A') wraps back to 26 (the
			// space).
			letterIndices[selected] = (letterIndices[selected] + numChars - 1) % numChars;
		}
		// Enter
		else if (key == -6 || key == -5 || key == Canvas.KEY_NUM5) {
			// Get name
			String name = "";
			
			// Builds a five-character name, spaces included. For example, indices 0,1,2,26,26 give
			// "ABC  ".
			for (int i = 0; i < 5; i++)
				name = new StringBuffer().append(name).append("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(letterIndices[i])).toString();

			// Add high score and exit to high score menu
			resources.addHighScore(name);
			// The high-score screen then shows the list with the new entry.
			manager.setScreen(ScreenManager.SCREEN_HIGH_SCORE);
		}
	}
	
	/**
	 * Retrieves the version string defined in the Java Application Descriptor file.
	 * @return the version string of the midlet
	 */
	private String getVersionString() {
		String version;
		
		// Accepts only a non-blank version with '.' as its second character. For example, "1.0"
		// gives "V.1.0", while "10.2" gives an empty string.
		if (((version = manager.getAppProperty("MIDlet-Version")) != null)
			&& !version.trim().equals("") && version.length() >= 2 && version.charAt(1) == '.')
			return new StringBuffer().append("V.").append(version).toString();
		
		return "";
	}
}
