/*
 * Follows a first Start with no progress through the briefing, the intro and character select to
 * loading, checking screenState and Actor.dialogActor.sightLeft at each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void briefingIntroCharacterSelectThenLoading()
	{
		final GameDriver game = new GameDriver();
		game.toMenu(true);
		// no progress yet: Start goes straight to the briefing, without the new-game question
		game.press(-5);
		assertEquals(18, GameCanvas.screenState);
		assertEquals(74, Actor.dialogActor.sightLeft);
		// Fire moves to the next briefing page; the right soft key (-7) skips to the intro, where
		// the value starts at 34.
		game.press(-5);
		assertEquals(75, Actor.dialogActor.sightLeft);
		game.press(-7);
		assertEquals(16, GameCanvas.screenState);
		assertEquals(34, Actor.dialogActor.sightLeft);
		game.press(48);
		assertTrue(Actor.dialogActor.sightLeft > 34);
		game.press(-7);
		assertEquals(3, GameCanvas.screenState);
		game.press(-3);
		assertEquals(2, Actor.character);
		// The three characters wrap: right twice from 2 goes through 0 to 1.
		game.press(-4);
		game.press(-4);
		assertEquals(1, Actor.character);
		game.press(-5);
		assertEquals(10, GameCanvas.screenState);
		assertEquals(0, GameCanvas.level);
		assertEquals(1, GameCanvas.savedCharacter);
	}
}
