/*
 * Runs a fresh driver from the logo (screen 0) through the title and the sound question (text 25),
 * where -6 answers yes and turns sound on, then through loading (2) to the menu at item 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void logoTitleSoundQuestionLoadingThenMenu()
	{
		final GameDriver game = new GameDriver();
		game.frames(10);
		assertEquals(0, GameCanvas.screenState);
		// the logo is drawn centred at 64,80
		assertEquals(0xFFE0E0E0, game.pixel(64, 80));
		assertTrue(game.until(1, 20));
		assertTrue(game.until(29, 10));
		assertEquals(25, GameCanvas.questionText);
		game.press(-6);
		assertEquals(2, GameCanvas.screenState);
		assertTrue(GameCanvas.soundOn);
		assertTrue(game.until(5, 10));
		assertEquals(0, GameCanvas.menuIndex);
	}
}
