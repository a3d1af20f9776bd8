/*
 * Typing 1 9 7 3 on the menu (key codes 49, 57, 55, 51) sets maxLevelReached to 8. A 0 in between
 * breaks the sequence and leaves it at 0. Levels then opens screen 17, where up wraps to 7.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnlockTest
{
	@Test
	public void keys1973OpenEveryLevelAndAnotherKeyBreaksTheSequence()
	{
		final GameDriver game = new GameDriver();
		game.toMenu(false);
		game.press(49);
		game.press(57);
		game.press(48);
		game.press(55);
		game.press(51);
		assertEquals(0, GameCanvas.maxLevelReached);
		game.press(49);
		game.press(57);
		game.press(55);
		game.press(51);
		assertEquals(8, GameCanvas.maxLevelReached);
		game.press(-2);
		game.press(-5);
		assertEquals(17, GameCanvas.screenState);
		game.press(-1);
		assertEquals(7, GameCanvas.menuIndex);
	}
}
