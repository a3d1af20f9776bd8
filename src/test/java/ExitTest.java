/*
 * Drives the game to the main menu with sound, presses -1 then -5 to reach question 27, and
 * confirms with -6, which clears running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitConfirmedEndsTheMidlet()
	{
		final GameDriver game = new GameDriver();
		game.toMenu(true);
		game.press(-1);
		game.press(-5);
		assertEquals(27, GameCanvas.questionText);
		game.press(-6);
		assertFalse(GameCanvas.running);
		// the frame loop ends and destroys the MIDlet
		GameDriver.canvas.run();
	}
}
