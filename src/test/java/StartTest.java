/*
 * Launches a fresh game and walks from the sound prompt through the splash to the title menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void soundPromptSplashAndAnyKeyLeadToTheTitleMenu() throws Exception {
		ScreenManager game = Phone.start();
		synchronized (game) {
			assertEquals(ScreenManager.SCREEN_SOUND, game.getCurrentScreen());
			Phone.paint(game);
			game.keyPressed(-6);
			assertEquals(ScreenManager.SCREEN_SPLASH, game.getCurrentScreen());
			Phone.paint(game);
			game.keyPressed(53);
			// Key 53 does not skip the splash: it stays for 20 updates and gives way on the 21st.
			Phone.update(game, 20);
			assertEquals(ScreenManager.SCREEN_SPLASH, game.getCurrentScreen());
			Phone.update(game, 1);
			assertEquals(ScreenManager.SCREEN_PRESS_ANY_KEY, game.getCurrentScreen());
			Phone.paint(game);
			game.keyPressed(42);
			assertEquals(ScreenManager.SCREEN_TITLE, game.getCurrentScreen());
			Phone.paint(game);
		}
	}
}
