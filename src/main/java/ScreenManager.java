import javax.microedition.midlet.MIDlet;

/**
 * Owns one listener slot per screen index and switches between them.
 */
public final class ScreenManager extends GameCanvas {
	
	// Game variables
	private GameStore resources;
	private byte state = STATE_NEW_GAME;
	
	// Game states
	public static final byte
		STATE_NEW_GAME			= 0,
		STATE_PAUSED			= 1,
		STATE_RESUME			= 2;
	
	// Screen indices
	public static final byte
		SCREEN_SOUND			= 0,
		SCREEN_SPLASH			= 1,
		SCREEN_PRESS_ANY_KEY	= 2,
		SCREEN_TITLE			= 3,
		SCREEN_SETTINGS			= 4,
		SCREEN_SETTINGS_PAUSE	= 5,
		SCREEN_GAME_PAUSE		= 6,
		SCREEN_HIGH_SCORE		= 7,
		SCREEN_INSTRUCTIONS		= 8,
		SCREEN_ABOUT			= 9,
		SCREEN_ENTER_NAME		= 10,
		SCREEN_GAME_ACTION		= 11,
	
		MAX_SCREENS				= 20;
		
	/**
	 * Constructs a game canvas.
	 */
	public ScreenManager(MIDlet midlet, byte initialScreen, short width, short height)
	{
		super(midlet, width, height);
		
		resources = new GameStore();
		// The slot array must exist before the first setScreen below.
		screens = new GameListener[MAX_SCREENS];
        setScreen(initialScreen);
	}

	/**
	 * Sets the next game screen state.
	 * @param screen specified game screen to set
	 */
	public final synchronized void setScreen(byte screen)
	{
		// Disable existing screen
		if (screens[currentScreen] != null) {
			screens[currentScreen].collectGarbage();
		}
		
		// Keep the previous screen while a game is paused
		if (state != STATE_PAUSED)
			screens[currentScreen] = null;
		
		currentScreen = screen;
		
		// Reuse the existing screen when resuming
		if (state != STATE_RESUME) {
			// Create a new instance of the specified element
			switch (screen) {
				
				case SCREEN_SOUND:
				case SCREEN_SPLASH:
				case SCREEN_PRESS_ANY_KEY:
				case SCREEN_TITLE:
				case SCREEN_SETTINGS:
				case SCREEN_SETTINGS_PAUSE:
				case SCREEN_GAME_PAUSE:
				case SCREEN_HIGH_SCORE:
				case SCREEN_INSTRUCTIONS:
				case SCREEN_ABOUT:
				case SCREEN_ENTER_NAME:
				// Index 12 is also served by a MenuScreen.
				case 12:
					screens[screen] = new MenuScreen(this, resources); break;
				
				case SCREEN_GAME_ACTION:
					screens[screen] = new MemoryGame(this, resources); break;
			}
		}
		
		// initMenu runs on every switch, for both fresh and reused instances.
		screens[screen].initMenu();
	}

	/**
	 * Set state of the game.
	 */
	public final void setState(byte newState)
	{
		state = newState;
	}
	
	/**
	 * Retrieve game state.
	 */
	public final int getState()
	{
		return state;
	}
}
