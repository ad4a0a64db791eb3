/*
 * Builds one ScreenManager on the first startApp call at 240 by 240, shows it on the display and
 * starts it; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The Ghost Pub MIDlet.
 */
public final class GhostPub extends MIDlet {

	private ScreenManager game;

	protected void startApp() {
		// startApp runs again after each resume, so the null check keeps later calls from creating
		// and starting a second game.
		if (game == null) {
			game = new ScreenManager(this, ScreenManager.SCREEN_SOUND, (short) 240, (short) 240);
			Display.getDisplay(this).setCurrent(game);
			game.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
