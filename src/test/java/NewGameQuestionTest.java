/*
 * Once a level has been reached, Start asks question 26 before a new game: no (-7) returns to the
 * menu, and yes (-6) opens the briefing of level 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameQuestionTest
{
	@Test
	public void startWithProgressAsksForANewGame()
	{
		final GameDriver game = new GameDriver();
		game.toMenu(false);
		GameCanvas.maxLevelReached = 2;
		game.press(-5);
		assertEquals(29, GameCanvas.screenState);
		assertEquals(26, GameCanvas.questionText);
		game.press(-7);
		assertEquals(5, GameCanvas.screenState);
		game.press(-5);
		game.press(-6);
		assertEquals(18, GameCanvas.screenState);
		assertEquals(0, GameCanvas.level);
	}
}
