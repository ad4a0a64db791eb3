/**
 * A game screen driven by the GameCanvas.
 */
public interface GameListener {

	/**
	 * Starts or resumes the screen when it becomes the current one.
	 */
	void initMenu();

	/**
	 * The screen is left.
	 */
	void collectGarbage();

	/**
	 * The canvas is hidden.
	 */
	void releaseResources();

	/**
	 * The canvas is shown again.
	 */
	void onShow();

	/**
	 * Advances the screen by one step.
	 */
	void update();

	/**
	 * Renders the screen.
	 */
	void paint(SpriteSheet spriteSheet);

	/**
	 * A key is released.
	 */
	void resetPointer();

	/**
	 * A key is pressed.
	 */
	void keyPressed(int key);
}
