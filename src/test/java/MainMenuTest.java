/*
 * Drives the main menu by key presses through GameDriver. The setup reaches the menu once. Each
 * test then steps menuIndex with down (-2) or up (-1), selects with -5 and reads the GameCanvas
 * statics. The driver and those statics outlast each test, and JUnit may run the tests in any
 * order, so each test must end on the menu (screen 5) with sound off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends on the main menu, with sound left off by the sound question. */
public class MainMenuTest
{
	static GameDriver game;

	@BeforeClass
	public static void start()
	{
		game = new GameDriver();
		game.toMenu(false);
		assertFalse(GameCanvas.soundOn);
	}

	@Test
	public void menuWrapsAndSkipsLevelsWithoutProgress()
	{
		moveTo(0);
		game.press(-1);
		// From item 0, up wraps round to the last item, 5.
		assertEquals(5, GameCanvas.menuIndex);
		game.press(-2);
		assertEquals(0, GameCanvas.menuIndex);
		game.press(-2);
		// With no level reached, item 1 is skipped: down from 0 lands on 2, and up from 2 returns
		// to 0.
		assertEquals(2, GameCanvas.menuIndex);
		game.press(-1);
		assertEquals(0, GameCanvas.menuIndex);
	}

	@Test
	public void soundTogglesOnAndOff()
	{
		moveTo(2);
		game.press(-5);
		assertTrue(GameCanvas.soundOn);
		assertEquals(2, GameCanvas.menuIndex);
		game.press(-5);
		assertFalse(GameCanvas.soundOn);
	}

	@Test
	public void helpOpensAndBackReturns()
	{
		select(3);
		assertEquals(15, GameCanvas.screenState);
		game.press(-7);
		assertEquals(5, GameCanvas.screenState);
	}

	@Test
	public void aboutShowsTheVersionPagesAndReturns()
	{
		select(4);
		assertEquals(6, GameCanvas.screenState);
		// the version mark -3 is preceded by the manifest's MIDlet-Version, 1.0.0, in glyphs
		int mark = 0;
		while (GameCanvas.textBytes[mark] != -3)
		{
			++mark;
		}
		assertArrayEquals(new byte[] { 1, 49, 0, 49, 0 }, java.util.Arrays.copyOfRange(GameCanvas.textBytes, mark - 5, mark));
		game.frames(30);
		// the second page begins after the first page's end mark
		assertTrue(GameCanvas.pageStart > 0);
		game.press(-7);
		assertEquals(5, GameCanvas.screenState);
	}

	@Test
	public void exitAskedNoReturns()
	{
		select(5);
		assertEquals(29, GameCanvas.screenState);
		assertEquals(27, GameCanvas.questionText);
		game.press(-7);
		assertEquals(5, GameCanvas.screenState);
		assertTrue(GameCanvas.running);
	}

	static void select(final int item)
	{
		moveTo(item);
		game.press(-5);
	}

	static void moveTo(final int item)
	{
		// The target must be reachable by pressing down; item 1, which is skipped without
		// progress, would keep this loop pressing forever.
		while (GameCanvas.menuIndex != item)
		{
			game.press(-2);
		}
	}
}
