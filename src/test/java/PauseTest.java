/*
 * Exercises the pause screen (12) during play (11). Before every test, level 0 starts afresh on
 * the one shared driver. Each test opens the pause with -6 or hideNotify, then steps menuIndex
 * down to an item and fires it. Items 3 to 5 first ask a question on screen 29, which -7 answers
 * no (back to the pause) and -6 answers yes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The pause menu of play, opened by the left soft key or by leaving the app. */
public class PauseTest
{
	static final GameDriver game = new GameDriver();

	@Before
	public void start()
	{
		game.startLevel(0);
		game.frames(3);
	}

	static void pick(final int item)
	{
		while (GameCanvas.menuIndex != item)
		{
			game.press(-2);
		}

		game.press(-5);
	}

	@Test
	public void leftSoftKeyPausesAndResumeReturnsToPlay()
	{
		game.press(-6);
		assertEquals(12, GameCanvas.screenState);
		pick(0);
		assertEquals(11, GameCanvas.screenState);
	}

	@Test
	public void soundAndHelpFromPause()
	{
		game.press(-6);
		final boolean sound = GameCanvas.soundOn;
		pick(1);
		assertEquals(!sound, GameCanvas.soundOn);
		pick(2);
		assertEquals(15, GameCanvas.screenState);
		game.press(-7);
		assertEquals(12, GameCanvas.screenState);
	}

	@Test
	public void characterSelectMainMenuAndExitAskFirst()
	{
		game.press(-6);
		pick(3);
		assertEquals(29, GameCanvas.screenState);
		assertEquals(28, GameCanvas.questionText);
		game.press(-7);
		assertEquals(12, GameCanvas.screenState);
		pick(5);
		assertEquals(27, GameCanvas.questionText);
		game.press(-7);
		assertEquals(12, GameCanvas.screenState);
		pick(3);
		// Answering yes to question 28 leaves play for character select (screen 3), so play is
		// started again before the next item is tried.
		game.press(-6);
		assertEquals(3, GameCanvas.screenState);
		game.startLevel(0);
		game.frames(3);
		game.press(-6);
		pick(4);
		assertEquals(29, GameCanvas.questionText);
		game.press(-6);
		assertEquals(5, GameCanvas.screenState);
		assertTrue(GameCanvas.running);
	}

	@Test
	public void leavingTheAppDuringPlayPausesAndResumeRestoresPlay()
	{
		// The right key is still held when the app is hidden; the final check shows that resuming
		// clears keysHeld.
		game.hold(-4);
		game.frames(5);
		GameDriver.canvas.hideNotify();
		assertEquals(12, GameCanvas.screenState);
		GameDriver.canvas.showNotify();
		game.frame();
		// Showing the app again keeps the pause open until Resume is picked.
		assertEquals(12, GameCanvas.screenState);
		pick(0);
		assertEquals(11, GameCanvas.screenState);
		assertEquals(0, GameCanvas.keysHeld);
	}

	@Test
	public void mainMenuAfterLeavingDuringADialogForgetsIt()
	{
		assertTrue(game.walkRightTo(250));
		game.hold(-4);
		assertTrue(game.until(19, 200));
		game.release(-4);
		GameDriver.canvas.hideNotify();
		GameDriver.canvas.showNotify();
		pick(4);
		game.press(-6);
		assertEquals(5, GameCanvas.screenState);
		game.startLevel(0);
		game.frames(3);
		game.press(-6);
		pick(0);
		assertEquals(11, GameCanvas.screenState);
	}
}
