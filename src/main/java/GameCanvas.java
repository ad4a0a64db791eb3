import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that runs the game: about ten updates and repaints a
 * second of the current screen, which also receives the keys and the
 * canvas being hidden and shown.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

	private static final Random random = new Random();

	protected GameListener[] screens;
	protected byte currentScreen;

	private MIDlet midlet;
	private short width;
	private short height;
	private SpriteSheet spriteSheet;
	private boolean running;

	/**
	 * @param width width of the area every screen draws on
	 * @param height height of that area
	 */
	protected GameCanvas(MIDlet midlet, short width, short height) {
		this.midlet = midlet;
		this.width = width;
		this.height = height;
		setFullScreenMode(true);

		FrameData.loadData();
		spriteSheet = new SpriteSheet((short) 25);
		new SoundManager((short) 9);
	}

	/**
	 * Starts the game loop.
	 */
	public final void start() {
		running = true;
		new Thread(this).start();
	}

	public final void run() {
		while (running) {
			long started = System.currentTimeMillis();
			// Update runs under the canvas lock, as do paint and the key and show/hide callbacks,
			// so no update overlaps them. A test that holds this lock stops the loop here.
			synchronized (this) {
				screens[currentScreen].update();
			}
			repaint();
			serviceRepaints();
			// Each frame gets 100 ms: a frame that took 30 ms sleeps 70. One that took 100 ms or
			// more still sleeps 1 ms, so other threads get a turn.
			long wait = 100 - (System.currentTimeMillis() - started);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected final synchronized void paint(Graphics g) {
		// Centers the fixed area. For example, a 240x240 area on a 240x320 canvas moves the origin
		// down 40.
		g.translate((getWidth() - width) / 2, (getHeight() - height) / 2);
		spriteSheet.setGraphics(g);
		screens[currentScreen].paint(spriteSheet);
	}

	protected final synchronized void keyPressed(int key) {
		screens[currentScreen].keyPressed(key);
	}

	protected final synchronized void keyReleased(int key) {
		screens[currentScreen].resetPointer();
	}

	protected final synchronized void hideNotify() {
		screens[currentScreen].releaseResources();
	}

	protected final synchronized void showNotify() {
		screens[currentScreen].onShow();
	}

	public final byte getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Ends the MIDlet.
	 */
	public final void exitGame() {
		// The loop ends after the frame it is in.
		running = false;
		midlet.notifyDestroyed();
	}

	public final String getAppProperty(String key) {
		return midlet.getAppProperty(key);
	}

	/**
	 * @return a random number from 0 to bound - 1
	 */
	public static int randomInt(int bound) {
		return random.nextInt(bound);
	}
}
