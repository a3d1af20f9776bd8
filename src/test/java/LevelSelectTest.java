import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelSelectTest
{
	@Test
	public void savedProgressListsTheLevelsReachedAndOneLoads() throws Exception
	{
		final GameDriver game = new GameDriver();
		// progress saved by an earlier run: level 2 reached
		final RecordStore store = RecordStore.openRecordStore("TS", true);
		store.addRecord(new byte[] { 2 }, 0, 1);
		store.closeRecordStore();
		game.toMenu(false);
		assertEquals(2, GameCanvas.maxLevelReached);
		// Down and fire from the main menu open level select, screen 17.
		game.press(-2);
		game.press(-5);
		assertEquals(17, GameCanvas.screenState);
		// levels 1 to 3 are listed: up from the first wraps to the third
		game.press(-1);
		assertEquals(2, GameCanvas.menuIndex);
		game.press(-5);
		assertEquals(3, GameCanvas.screenState);
		assertEquals(2, GameCanvas.level);
		game.press(-5);
		assertEquals(10, GameCanvas.screenState);
		assertEquals(2, GameCanvas.level);
	}
}
