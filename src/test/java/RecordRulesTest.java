import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Records spawn by the view or by flag 4, go when culled and come back; the map's edges are solid. */
public class RecordRulesTest
{
	static final GameDriver game = new GameDriver();

	@Before
	public void start()
	{
		game.startLevel(0);
	}

	@Test
	public void recordsSpawnByTheViewOrFlag4AndCulledOnesComeBack()
	{
		// the player's record has flag 4; the mummy (record 5) waits for the view
		assertEquals(Actor.player, GameCanvas.actorForRecord(0));
		// Record 5 is the mummy at x 600 with radius 40. It spawns when the view meets x 560..640.
		assertEquals(-1, GameCanvas.actorSlots[5]);
		// Positions are fixed point with 8 fraction bits: 560 << 8 is x 560.
		Actor.player.posX = 560 << 8;

		for (int i = 0; i < 40; ++i)
		{
			// the dialog on the way opens as the view passes it: closed with the right soft key
			game.press(GameCanvas.screenState == 19 ? -7 : 0);
		}

		assertNotNull(GameCanvas.actorForRecord(5));
		// This is far left of the spawn box, so the mummy is culled.
		Actor.player.posX = 40 << 8;
		game.frames(40);
		// culled off screen, not dead: its record still has the visible bit and spawns again
		assertEquals(-1, GameCanvas.actorSlots[5]);
		// Offset + 4 is the flags byte, after the u16 length, the kind and the sequence. 8 is
		// VISIBLE.
		assertTrue((GameCanvas.recordData[GameCanvas.recordOffsets[5] + 4] & 8) != 0);
		Actor.player.posX = 560 << 8;
		game.frames(40);
		assertNotNull(GameCanvas.actorForRecord(5));
	}

	@Test
	public void tilesOutsideTheMapAreSolid()
	{
		// Cells outside the map read as collision 1 (solid). Inside the map, -1 is empty.
		assertEquals(1, GameCanvas.tileAt(-1, 5));
		assertEquals(1, GameCanvas.tileAt(GameCanvas.mapWidth, 5));
		assertEquals(1, GameCanvas.tileAt(5, GameCanvas.mapHeight));
		assertEquals(-1, GameCanvas.tileAt(5, 5));
		// Cell 20,16 is the step of level 0.
		assertEquals(1, GameCanvas.tileAt(20, 16));
	}
}
