/*
 * Drives one memory round of the running game through reflection and direct updates, checking the
 * score, the time and the card states after a matching pair, a mismatch, a cleared level and time
 * running out. Each test starts a fresh round from the title menu and holds the game's lock
 * throughout, so the game loop's own updates wait and only the test's Phone.update calls advance
 * the round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MemoryGameTest {

	private static ScreenManager game;
	private MemoryGame round;

	@BeforeClass
	public static void startPhone() throws Exception {
		game = Phone.start();
	}

	/** Title menu, New Game. */
	@Before
	public void newGame() {
		// Holding the lock keeps the game loop from updating between these steps; keyPressed is
		// synchronized on the same object, and the lock is reentrant, so the key calls below still
		// run.
		synchronized (game) {
			game.setState(ScreenManager.STATE_NEW_GAME);
			game.setScreen(ScreenManager.SCREEN_TITLE);
			game.keyPressed(-5);
			assertEquals(ScreenManager.SCREEN_GAME_ACTION, game.getCurrentScreen());
			round = (MemoryGame) game.screens[ScreenManager.SCREEN_GAME_ACTION];
		}
	}

	private int state() throws Exception {
		// state comes back as a Byte and time as a Long, so the round keeps them as a byte and a
		// long; each call reads the current value afresh.
		return ((Byte) Phone.get(round, "state")).intValue();
	}

	private long time() throws Exception {
		return ((Long) Phone.get(round, "time")).longValue();
	}

	private Actor[] cards() throws Exception {
		return (Actor[]) Phone.get(round, "cards");
	}

	/** Updates and paints the round until it reaches the state, or the time is up. */
	private void until(int state, boolean roundDone) throws Exception {
		// At most 2000 update-and-paint steps, so a round that never reaches the wanted point
		// fails the asserts below instead of hanging the test.
		for (int i = 0; i < 2000 && (state() != state || round.roundDone != roundDone); i++) {
			Phone.update(game, 1);
			Phone.paint(game);
		}
		assertEquals(state, state());
		assertEquals(roundDone, round.roundDone);
	}

	private static int key(int card) {
		// Maps a card index to its keypad character: card 0 is '1', card 9 is '*', card 11 is '#'.
		return "123456789*0#".charAt(card);
	}

	private void open(int card) throws Exception {
		game.keyPressed(key(card));
		// Waits until the round is back in state 3 with roundDone true, the same point play()
		// waits for before the time runs.
		until(3, true);
	}

	private int partner(int card) throws Exception {
		for (int i = 0; i < 12; i++) {
			if (i != card && cards()[i].kind == cards()[card].kind) {
				return i;
			}
		}
		throw new AssertionError("no pair for window " + card);
	}

	private int other(int card) throws Exception {
		int i = 0;
		// Returns the lowest index that is neither the card itself nor of the card's kind.
		while (i == card || cards()[i].kind == cards()[card].kind) {
			i++;
		}
		return i;
	}

	/** The windows show, close, and the time runs 100 updates. */
	private void play() throws Exception {
		until(3, true);
		Phone.update(game, 100);
		// After those 100 updates the test expects 500 left on the time.
		assertEquals(500, time());
	}

	@Test
	public void matchingPairScoresAddsTimeAndStaysOpen() throws Exception {
		synchronized (game) {
			play();
			int first = 0;
			int second = partner(first);
			open(first);
			open(second);
			assertEquals(100, storeScore());
			// The matched pair adds 42 to the 500 left and 100 to the score.
			assertEquals(542, time());
			assertEquals(3, cards()[first].state);
			assertEquals(3, cards()[second].state);
			game.keyPressed(key(first));
			// roundDone stays true, so the key of a window that is already open starts nothing.
			assertTrue("an open window ignores its key", round.roundDone);
		}
	}

	@Test
	public void wrongPairCostsTimeAndCloses() throws Exception {
		synchronized (game) {
			play();
			int first = 0;
			int second = other(first);
			open(first);
			open(second);
			// The mismatch takes 120 from the 500 and adds nothing to the score.
			assertEquals(380, time());
			assertEquals(0, storeScore());
			assertEquals(0, cards()[first].state);
			assertEquals(0, cards()[second].state);
		}
	}

	@Test
	public void clearingAllPairsLeadsToTheNextLevel() throws Exception {
		synchronized (game) {
			play();
			boolean[] found = new boolean[12];
			// Five of the six pairs are opened by key, each starting at the lowest card not yet
			// found; the fifth pair's second key is pressed without waiting, since the remaining
			// pair then opens by itself.
			for (int pair = 0; pair < 5; pair++) {
				int first = 0;
				while (found[first]) {
					first++;
				}
				int second = partner(first);
				found[first] = found[second] = true;
				open(first);
				game.keyPressed(key(second));
				if (pair < 4) {
					until(3, true);
				}
			}
			// The last pair opens by itself
			until(8, false);
			for (int i = 0; i < 2000 && ((Integer) Phone.get(round, "level")).intValue() == 0; i++) {
				Phone.update(game, 1);
				Phone.paint(game);
			}
			assertEquals(1, ((Integer) Phone.get(round, "level")).intValue());
			assertEquals(1, state());
			// 2 × (50 + 60 + 70 + 80 + 90 + 100) = 900 points for the six pairs.
			assertEquals(2 * (50 + 60 + 70 + 80 + 90 + 100), storeScore());
			assertEquals(45, ((Integer) Phone.get(round, "initialTimer")).intValue());
		}
	}

	@Test
	public void timeRunningOutWithAScoreLeadsToNameEntry() throws Exception {
		synchronized (game) {
			play();
			int first = 0;
			open(first);
			open(partner(first));
			// One pair has scored 100, so when the time runs out the key leads to name entry
			// rather than to the title.
			until(7, true);
			game.keyPressed(-5);
			assertEquals(ScreenManager.SCREEN_ENTER_NAME, game.getCurrentScreen());
		}
	}

	@Test
	public void timeRunningOutWithNoScoreLeadsToTheTitle() throws Exception {
		synchronized (game) {
			play();
			until(7, false);
			game.keyPressed(-5);
			// While roundDone is false in state 7 the key is ignored; the screen changes only once
			// roundDone turns true.
			assertEquals("no key before Press Any Key", ScreenManager.SCREEN_GAME_ACTION, game.getCurrentScreen());
			until(7, true);
			game.keyPressed(-5);
			assertEquals(ScreenManager.SCREEN_TITLE, game.getCurrentScreen());
		}
	}

	private int storeScore() throws Exception {
		return ((GameStore) Phone.get(game, "resources")).score;
	}
}
