import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The first level played with the keys; each test starts it afresh from character select. */
public class Level0Test
{
	/**
	 * There is one static driver, so score and other statics carry from test to test; only the
	 * level is started afresh.
	 */
	static final GameDriver game = new GameDriver();

	@Before
	public void start()
	{
		// Once play has been reached, screenState is 5 or more, so startLevel skips the menu.
		game.startLevel(0);
	}

	@Test
	public void playStartsWithThePlayerAtItsStartAndTheCameraFollowing()
	{
		assertEquals(11, GameCanvas.screenState);
		// The level starts with the player at pixel 24, 136.
		assertEquals(24, game.x());
		assertEquals(136, game.y());
		assertSame(Actor.player, GameCanvas.focusActor);
		assertEquals(4, Actor.player.health);
		game.hold(-4);
		game.frames(10);
		game.release(-4);
		assertTrue(game.x() > 40);
		assertTrue(GameCanvas.cameraX > 0);
	}

	@Test
	public void walkJumpFallAndLandWhereTheMapSaysSo()
	{
		// the step at column 20 stops the walk
		game.hold(-4);
		game.frames(60);
		game.release(-4);
		assertEquals(153, game.x());
		// One frame with no key lets the release register before the jump.
		game.frame();
		game.press(-1);
		game.frames(3);
		// Three frames after the press, the player has risen above y 130.
		assertTrue(game.y() < 130);
		game.frames(20);
		// landed on the step, one tile above the floor
		assertEquals(0, Actor.player.state);
		assertEquals(128, game.y());
		game.hold(-4);
		game.frames(12);
		game.release(-4);
		game.frames(10);
		// walked off the step: fell and landed on the floor
		assertEquals(136, game.y());
		// key 1 jumps to the left, key 3 to the right
		game.press(49);
		assertEquals(1, Actor.player.state);
		assertTrue(Actor.player.facingLeft);
		game.frames(20);
		game.press(51);
		assertEquals(1, Actor.player.state);
		assertTrue(!Actor.player.facingLeft);
	}

	@Test
	public void pickupsCountTheScoreAndHealth()
	{
		// Health is set below the starting 4 so the pickup's +1 can be seen.
		Actor.player.health = 2;
		final int score = Actor.score;
		assertTrue(game.walkRightTo(120));
		game.frames(2);
		assertEquals(score + 1, Actor.score);
		assertEquals(3, Actor.player.health);
	}

	@Test
	public void theMummyFightsAndDiesByTheHitBoxes()
	{
		assertTrue(game.walkRightTo(540));
		final Actor mummy = GameDriver.find(6);
		assertNotNull(mummy);
		boolean flash = false;
		boolean hurt = false;

		for (int i = 0; i < 200 && mummy.health > 0; ++i)
		{
			game.press(-5);
			// Screen 31 must show at least once during the fight.
			flash |= GameCanvas.screenState == 31;
			// the mummy's strikes hurt; the player is healed to fight on
			hurt |= Actor.player.health < 4;
			// Health is reset after every tap so the player never dies in the fight.
			Actor.player.health = 4;
		}

		assertTrue(mummy.health <= 0);
		assertTrue(flash);
		assertTrue(hurt);
		// at full health the dead mummy leaves a score pickup
		final int score = Actor.score;
		game.frames(20);
		game.hold(-4);

		for (int i = 0; i < 40 && Actor.score == score; ++i)
		{
			game.frame();
		}

		game.release(-4);
		assertEquals(score + 1, Actor.score);
	}

	@Test
	public void theMummyDyingWhileTheActorPoolIsFullLeavesNoPickupAndPlayGoesOn()
	{
		assertTrue(game.walkRightTo(540));
		final Actor mummy = GameDriver.find(6);

		for (int i = 0; i < 200 && mummy.health > 0; ++i)
		{
			game.press(-5);
			Actor.player.health = 4;
		}

		// each frame begins with every free slot taken, by pickups held above the player
		for (int i = 0; i < 20 && mummy.frame != 16; ++i)
		{
			Actor filler;

			// spawnActor returns null once the pool is full. The fillers sit 40 pixels to the left
			// at y 60, so no pickup touches the player.
			while ((filler = GameCanvas.spawnActor(17, false)) != null)
			{
				filler.posX = Actor.player.posX - (40 << 8);
				filler.posY = 60 << 8;
			}

			game.frame();
		}

		// Frame 16 is where the mummy stops in this test.
		assertEquals(16, mummy.frame);
		assertEquals(11, GameCanvas.screenState);

		for (int i = 0; i < GameCanvas.actorCount; ++i)
		{
			// A kind-17 actor anywhere except y 60 would be a pickup the mummy left.
			assertTrue(GameCanvas.actors[i].kind != 17 || GameCanvas.actors[i].posY == 60 << 8);
		}
	}

	@Test
	public void deathFadesAndTheCheckpointBringsThePlayerBack()
	{
		assertTrue(game.walkRightTo(450));
		// The checkpoint is stored in 8.8, as pixel 440.
		assertEquals(440 << 8, Actor.checkpointX);
		// Health 1 means the next hit kills.
		Actor.player.health = 1;
		game.hold(-4);

		for (int i = 0; i < 200 && Actor.player.health > 0; ++i)
		{
			game.frame();
		}

		game.release(-4);
		assertEquals(0, Actor.player.health);
		game.frames(10);
		assertTrue(GameCanvas.deathSequence);
		// The fade and respawn fit in these 70 frames; afterwards the player is back at x 440 on
		// the floor with full health.
		game.frames(70);
		assertEquals(440, game.x());
		assertEquals(136, game.y());
		assertEquals(4, Actor.player.health);
		assertEquals(11, GameCanvas.screenState);
	}

	@Test
	public void aDialogOpensPagesAndCloses()
	{
		assertTrue(game.walkRightTo(250));
		game.hold(-4);

		for (int i = 0; i < 200 && GameCanvas.screenState == 11; ++i)
		{
			game.frame();
		}

		game.release(-4);
		assertEquals(19, GameCanvas.screenState);
		// sightLeft shows the dialog page: 43 at first, then 44 after key 0 (48).
		assertEquals(43, Actor.dialogActor.sightLeft);
		game.frames(8);
		game.press(48);
		assertEquals(44, Actor.dialogActor.sightLeft);

		// Up to 8 more pages, then the dialog must have closed.
		for (int i = 0; i < 8 && GameCanvas.screenState == 19; ++i)
		{
			game.press(48);
		}

		assertEquals(11, GameCanvas.screenState);
		// saved dead: the dialog does not come back
		assertEquals(0, GameCanvas.recordData[GameCanvas.recordOffsets[3] + 4] & 8);
		assertTrue(game.walkRightTo(420));
	}

	@Test
	public void aScriptMovesTheCameraAndTheRightSoftKeySkipsIt()
	{
		assertTrue(game.walkRightTo(500));
		// This puts the player just before the point where the script starts.
		Actor.player.posX = 660 << 8;
		game.hold(-4);

		for (int i = 0; i < 60 && GameCanvas.screenState != 20; ++i)
		{
			game.frame();
		}

		game.release(-4);
		assertEquals(20, GameCanvas.screenState);
		game.frames(10);
		// The camera is sampled after 10 frames and must have moved within 4 more.
		final int camera = GameCanvas.cameraX;
		game.frames(4);
		assertTrue(GameCanvas.cameraX != camera);
		game.press(-7);
		assertEquals(11, GameCanvas.screenState);
		assertEquals(0, Actor.player.state);
		assertTrue(game.walkRightTo(900));
	}

	@Test
	public void hidingInTheDeviceAsTheLiftComesDownSendsTheGuardOffAndOpensTheGate()
	{
		// 60 frames let the camera and the records catch up with the move.
		Actor.player.posX = 850 << 8;
		game.frames(60);
		// onto the step, and from it up onto the shelf
		assertTrue(game.walkRightTo(912));
		game.press(-1);
		assertTrue(game.until(() -> Actor.player.state == 0, 20));
		// y 96 is standing on the shelf.
		assertEquals(96, game.y());
		final Actor guard = GameCanvas.actorForRecord(9);
		final Actor gate = GameCanvas.actorForRecord(10);
		final Actor lift = GameCanvas.actorForRecord(11);
		assertEquals(10, lift.frame);
		// the trigger on the shelf sends the lift down; the device stops the walk
		game.hold(-4);
		assertTrue(game.until(() -> lift.frame == 13, 20));
		game.frames(10);
		game.release(-4);
		// the player in sight at the bottom: the guard looks round and rides up again
		assertTrue(game.until(() -> lift.frame == 11, 20));
		assertEquals(32, guard.frame);
		assertEquals(80, guard.posY >> 8);
		assertTrue(game.until(() -> lift.frame == 12, 20));
		// hidden in the device as it comes down again: the guard steps off onto the rise, the gate opens
		game.press(-5);
		assertTrue(game.until(() -> Actor.player.frame == 65, 20));
		assertTrue(game.until(() -> guard.frame == 33, 80));
		assertEquals(21, gate.frame);
		assertTrue(game.until(() -> guard.moveId == 6, 40));
		// wholly on the rise past the lift
		assertTrue(guard.posX >> 8 >= 1047);
		assertEquals(80, guard.posY >> 8);
		assertEquals(23, gate.frame);
		assertEquals(11, lift.frame);
		// out of the device and up to the lift: the block beside it keeps him off its side, so it
		// waits; a jump boards it and it carries him up unhurt
		game.press(-5);
		game.hold(-4);
		game.frames(20);
		game.release(-4);
		game.frames(30);
		assertEquals(11, lift.frame);
		assertEquals(4, Actor.player.health);
		game.press(-1);
		assertTrue(game.until(() -> lift.frame == 10, 40));
		// State 18 is riding the lift, and he arrives unhurt.
		assertEquals(18, Actor.player.state);
		assertEquals(4, Actor.player.health);
	}

	@Test
	public void theExitEndsTheLevelSavesAndLoadsTheNext() throws Exception
	{
		assertTrue(game.walkRightTo(1095));
		assertTrue(game.until(14, 40));
		assertTrue(game.until(10, 40));
		assertEquals(1, GameCanvas.level);
		assertEquals(1, GameCanvas.maxLevelReached);
		// Record 1 of "TS" holds the highest level reached: 1 after finishing level 0.
		final RecordStore store = RecordStore.openRecordStore("TS", false);
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();
		assertTrue(game.until(11, 20));
		// After the load, play runs on level 1.
		assertEquals(1, GameCanvas.level);
	}
}
