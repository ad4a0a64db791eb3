/*
 * Tests the menus of the running game: the sound prompt and settings, menu music on show, a sound
 * type the emulated phone cannot play, high-score entry read back through a new GameStore, pausing
 * and resuming a round, scrolling instructions, the About page and text wrapping. Private fields
 * of the screens and of SoundManager are read by reflection, and most tests hold the game's lock
 * so the game loop's updates wait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	private static ScreenManager game;

	@BeforeClass
	public static void startPhone() throws Exception {
		game = Phone.start();
	}

	private static Object sound(String name) throws Exception {
		// The fields read here are static, hence the null owner passed to get.
		Field field = SoundManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** Waits for SoundManager's player thread to finish. */
	private static void soundIdle() throws Exception {
		// Polls for up to 100 × 50 ms, five seconds, for the player thread field to be cleared.
		for (int i = 0; i < 100 && sound("thread") != null; i++) {
			Thread.sleep(50);
		}
		assertNull(sound("thread"));
	}

	private static Player player(int index) throws Exception {
		return ((Player[]) sound("players"))[index];
	}

	private static String[] items() throws Exception {
		return (String[]) Phone.get(game.screens[game.getCurrentScreen()], "menuItems");
	}

	private static void titleItem(String item) throws Exception {
		game.setScreen(ScreenManager.SCREEN_TITLE);
		// Key 54, the character '6', steps the title selection, with three updates after each
		// press; the loop has no bound, so the item must exist on the title menu.
		while (!items()[((Integer) Phone.get(game.screens[ScreenManager.SCREEN_TITLE], "selected")).intValue()]
				.equals(item)) {
			game.keyPressed(54);
			Phone.update(game, 3);
		}
		Phone.paint(game);
		game.keyPressed(-5);
	}

	@Test
	public void soundChoiceAndSettingsAreReadBack() throws Exception {
		synchronized (game) {
			game.setScreen(ScreenManager.SCREEN_SOUND);
			// The test expects a newly built SoundManager to report the choice made here: sound
			// off after this key, and on again after the settings change below.
			game.keyPressed(-7);
			assertEquals(ScreenManager.SCREEN_SPLASH, game.getCurrentScreen());
			new SoundManager((short) 9);
			assertFalse(SoundManager.isSoundEnabled());

			titleItem("Settings");
			assertEquals(ScreenManager.SCREEN_SETTINGS, game.getCurrentScreen());
			assertEquals("Sound Off", items()[0]);
			game.keyPressed(-2);
			// After -2 and -5 the second item reads "Vibration N/A"; after -1 and -5 the first
			// reads "Sound On".
			game.keyPressed(-5);
			assertEquals("Vibration N/A", items()[1]);
			game.keyPressed(-1);
			game.keyPressed(-5);
			assertEquals("Sound On", items()[0]);
			Phone.paint(game);
			game.keyPressed(-7);
			assertEquals(ScreenManager.SCREEN_TITLE, game.getCurrentScreen());
			new SoundManager((short) 9);
			assertTrue(SoundManager.isSoundEnabled());
		}
	}

	@Test
	public void menuMusicStartsWhenShownWithSoundOnAndNotWithSoundOff() throws Exception {
		synchronized (game) {
			game.setScreen(ScreenManager.SCREEN_HIGH_SCORE);
		}
		SoundManager.setSoundEnabled(false);
		soundIdle();
		Player before = player(0);
		game.showNotify();
		// With sound off, showNotify starts no player thread and the first player stays the same
		// object.
		assertNull(sound("thread"));
		assertSame(before, player(0));

		SoundManager.setSoundEnabled(true);
		game.showNotify();
		// Waits up to 100 × 20 ms for a new player to replace the old one and report a media time
		// above zero.
		for (int i = 0; i < 100 && (player(0) == before || player(0).getMediaTime() == 0); i++) {
			Thread.sleep(20);
		}
		assertTrue(player(0) != before && player(0).getMediaTime() > 0);
	}

	@Test
	public void aSoundThePhoneCannotPlayLeavesTheNextSoundFree() throws Exception {
		SoundManager.setSoundEnabled(true);
		soundIdle();
		byte[] types = (byte[]) sound("types");
		byte type = types[4];
		types[4] = 3; // AMR, for which this phone makes no player
		try {
			SoundManager.play(4, false);
			// The test passes only if the player thread ends even though no player can be made for
			// that type.
			soundIdle();
		} finally {
			// The original type is put back so later plays of sound 4 are unaffected.
			types[4] = type;
		}
	}

	@Test
	public void enteredHighScoreIsListedByANewGameStore() throws Exception {
		synchronized (game) {
			((GameStore) Phone.get(game, "resources")).score = 1234;
			game.setScreen(ScreenManager.SCREEN_ENTER_NAME);
			game.keyPressed(-2);
			game.keyPressed(-4);
			game.keyPressed(-2);
			game.keyPressed(-2);
			game.keyPressed(-4);
			game.keyPressed(-1);
			Phone.paint(game);
			// The arrow keys above spell the name "BC AA" checked below, and -6 confirms it,
			// leading to the high-score screen.
			game.keyPressed(-6);
			assertEquals(ScreenManager.SCREEN_HIGH_SCORE, game.getCurrentScreen());
			Phone.paint(game);
			game.keyPressed(-7);
			assertEquals(ScreenManager.SCREEN_TITLE, game.getCurrentScreen());
		}
		// A new GameStore reads the table back from the record store; on the default table every
		// score is 0, so addHighScore found no entry at least 1234, put it at rank 0 and shifted
		// the defaults down.
		GameStore store = new GameStore();
		assertEquals("BC AA", store.getHighScoreNames()[0]);
		assertEquals(1234, store.getHighScores()[0]);
		assertEquals("-----", store.getHighScoreNames()[1]);
		store.score = 1234;
		// isHighScore compares with the last entry: 1234 is above it, 0 is not.
		assertTrue(store.isHighScore());
		store.score = 0;
		assertFalse(store.isHighScore());
	}

	@Test
	public void pauseAndResumeKeepTheRound() throws Exception {
		synchronized (game) {
			game.setState(ScreenManager.STATE_NEW_GAME);
			titleItem("New Game");
			GameListener round = game.screens[ScreenManager.SCREEN_GAME_ACTION];
			// Cards are compared by identity later and time by equals, because each reflective
			// read boxes a new Long.
			Phone.update(game, 200);
			Object cards = Phone.get(round, "cards");
			Object time = Phone.get(round, "time");

			game.keyPressed(-7);
			assertEquals(ScreenManager.SCREEN_GAME_PAUSE, game.getCurrentScreen());
			Phone.paint(game);
			game.keyPressed(-2);
			game.keyPressed(-5);
			assertEquals(ScreenManager.SCREEN_SETTINGS_PAUSE, game.getCurrentScreen());
			game.keyPressed(-7);
			assertEquals(ScreenManager.SCREEN_GAME_PAUSE, game.getCurrentScreen());
			game.keyPressed(-5);
			assertEquals(ScreenManager.SCREEN_GAME_ACTION, game.getCurrentScreen());
			assertSame(round, game.screens[ScreenManager.SCREEN_GAME_ACTION]);

			// -6 leaves the round for the title, whose first item becomes "Resume Game"; -5 on it
			// returns to the same round with its cards and time unchanged.
			game.keyPressed(-6);
			assertEquals(ScreenManager.SCREEN_TITLE, game.getCurrentScreen());
			assertEquals("Resume Game", items()[0]);
			game.keyPressed(-5);
			assertSame(round, game.screens[ScreenManager.SCREEN_GAME_ACTION]);
			assertSame(cards, Phone.get(round, "cards"));
			assertEquals(time, Phone.get(round, "time"));

			// Reaching the title through the pause menu, with -7, -2, -2 and -5, also keeps
			// "Resume Game" first.
			game.keyPressed(-7);
			game.keyPressed(-2);
			game.keyPressed(-2);
			game.keyPressed(-5);
			assertEquals(ScreenManager.SCREEN_TITLE, game.getCurrentScreen());
			assertEquals("Resume Game", items()[0]);
		}
	}

	@Test
	public void hidingTheCanvasMidRoundShowsThePauseMenu() throws Exception {
		synchronized (game) {
			game.setState(ScreenManager.STATE_NEW_GAME);
			titleItem("New Game");
			Phone.update(game, 100);
			// hideNotify during a round switches to the pause screen.
			game.hideNotify();
			assertEquals(ScreenManager.SCREEN_GAME_PAUSE, game.getCurrentScreen());
		}
	}

	@Test
	public void instructionsScrollAndAHeldKeyRepeats() throws Exception {
		synchronized (game) {
			titleItem("Instructions");
			assertEquals(ScreenManager.SCREEN_INSTRUCTIONS, game.getCurrentScreen());
			GameListener page = game.screens[ScreenManager.SCREEN_INSTRUCTIONS];
			assertTrue(items().length > 9);
			game.keyPressed(-2);
			// One press moves the selection to 1; kept held for five updates it repeats once to 2;
			// after keyReleased, ten more updates leave it at 2.
			assertEquals(1, ((Integer) Phone.get(page, "selected")).intValue());
			Phone.update(game, 5);
			assertEquals(2, ((Integer) Phone.get(page, "selected")).intValue());
			game.keyReleased(-2);
			Phone.update(game, 10);
			assertEquals(2, ((Integer) Phone.get(page, "selected")).intValue());
			Phone.paint(game);
			game.keyPressed(-7);
			assertEquals(ScreenManager.SCREEN_TITLE, game.getCurrentScreen());
		}
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		synchronized (game) {
			titleItem("About");
			assertEquals(ScreenManager.SCREEN_ABOUT, game.getCurrentScreen());
			// "V.1.0.0" matches the MIDlet-Version 1.0.0 that Phone.start writes into the jad.
			assertEquals("V.1.0.0", items()[2]);
		}
	}

	@Test
	public void wrapBreaksAtNewlinesAndBetweenWordsToFitTheWidth() {
		// The break inside "efgh" is moved back to the space after "cd", the first '\n' ends
		// "efgh", and the second '\n' gives an empty line, four lines in all.
		String[] lines = MenuScreen.textRenderer.wrap("ab cd efgh\n\nij".toCharArray(), 7 * 6);
		assertEquals(4, lines.length);
		assertEquals("ab cd", lines[0]);
		assertEquals("efgh", lines[1]);
		assertEquals("", lines[2]);
		assertEquals("ij", lines[3]);
	}
}
