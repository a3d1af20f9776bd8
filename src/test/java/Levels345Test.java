/*
 * Plays levels 3 to 5 through one GameDriver by pressing, holding and releasing key codes,
 * stepping frames, and checking the static fields of Actor and GameCanvas. All game state is
 * static, so each test calls startLevel first and does not depend on the order the tests run in.
 * Helpers move the player straight to a place, scan the live actors, and run walks and fights.
 * Positions are fixed point with 8 fraction bits, so x << 8 stores a pixel and posX >> 8 reads it
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Levels 4 to 6 (3..5 in code) played with the keys: the ninja, the snow objects, water and the
 * auto-scroll run. Each test opens its level afresh; records are reached by their ids in /c.
 */
public class Levels345Test
{
	/**
	 * Every test shares this driver, which is why each one restarts its level instead of going on
	 * from where another test left off.
	 */
	static final GameDriver game = new GameDriver();

	/** Puts the player at x on the ground of height y, as the walk there would, and lets the camera follow. */
	private static void from(final int x, final int y)
	{
		// Shifting by 8 turns pixels into fixed point: x = 400 stores 102400.
		Actor.player.posX = x << 8;
		Actor.player.posY = y << 8;
		// Waits up to 60 frames for the camera's left edge to come within 44 px of the player, for
		// example cameraX >= 356 for x = 400. The result is ignored, so a camera that never gets
		// there only costs the 60 frames.
		game.until(() -> GameCanvas.cameraX >= x - 44, 60);
	}

	/**
	 * Returns the first live actor whose kind matches and whose current frame equals seq, or null.
	 * It matches on the shown sequence, not on the record id.
	 */
	private static Actor find(final int kind, final int seq)
	{
		// Only the first actorCount slots of the array are treated as live.
		for (int i = 0; i < GameCanvas.actorCount; ++i)
		{
			if (GameCanvas.actors[i].kind == kind && GameCanvas.actors[i].frame == seq)
			{
				return GameCanvas.actors[i];
			}
		}

		return null;
	}

	private static void jump()
	{
		game.frame();
		game.press(-1);
	}

	/** Holds right until a wall or a body stops the walk. */
	private static void walkToTheWall()
	{
		// Key -4 is held for the whole walk; the comment above calls it right.
		game.hold(-4);
		int last;

		// Samples posX every two frames and stops once two samples match. There is no frame cap,
		// so the method returns only when the player actually stops.
		do
		{
			last = Actor.player.posX;
			game.frames(2);
		}
		while (Actor.player.posX != last);

		// Releasing here keeps the held key from carrying over into the caller's next steps.
		game.release(-4);
	}

	/** Fights as in level 0: a step toward the ninja when out of reach, else fire; true if it was seen to hurt with seq. */
	private static boolean fight(final Actor ninja, final int hurt)
	{
		boolean seen = false;

		// At most 300 rounds, and the loop ends early once the ninja's health drops to zero or
		// below.
		for (int i = 0; i < 300 && ninja.health > 0; ++i)
		{
			// The flag is true when the ninja stands to the player's left.
			final boolean left = ninja.posX < Actor.player.posX;

			// The player steps only when standing (state 0) and either more than 18 px away (18 <<
			// 8 = 4608) or facing away; otherwise he fires with -5. Example: ninja at 100 px,
			// player at 130 px gives left = true and a gap of 30 px, so -3 is pressed.
			if (Actor.player.state == 0 && (Math.abs(ninja.posX - Actor.player.posX) > 18 << 8 || left != Actor.player.facingLeft))
			{
				game.press(left ? -3 : -4);
			}
			else
			{
				game.press(-5);
			}

			seen |= Actor.player.frame == hurt;
			// Health is reset each round so the player cannot die mid-fight. Health checks made
			// after fight therefore say nothing about the hits taken.
			Actor.player.health = 4;
		}

		return seen;
	}

	@Test
	public void theRunScrollsCrashesIntoTheBlockAndComesBackToSpeed()
	{
		game.startLevel(3);
		assertEquals(8, Actor.player.state);
		assertEquals(36, Actor.player.frame);
		final int camera = GameCanvas.cameraX;
		game.frames(5);
		// Five frames move the auto-scrolling camera 20 px, which is 4 px a frame.
		assertEquals(camera + 20, GameCanvas.cameraX);
		assertTrue(game.until(() -> Actor.player.frame == 39, 80));
		// the wall at columns 32..33 costs one health and half the speed; the blink passes through it
		assertTrue(game.x() > 240 && game.x() < 256);
		assertEquals(3, Actor.player.health);
		assertEquals(10, Actor.player.sightRight);
		// Half of the full speed of 5 in integer arithmetic is 2.
		assertEquals(2, GameCanvas.scrollSpeed);
		game.frames(12);
		assertTrue(game.x() > 272);
		assertEquals(36, Actor.player.frame);
		assertEquals(5, GameCanvas.scrollSpeed);
		game.frames(10);
		// With int arguments and a delta, JUnit uses the double overload, so 41 to 43 px past the
		// camera passes.
		assertEquals(42, game.x() - GameCanvas.cameraX, 1);
	}

	@Test
	public void upAndDownSteerTheRunOverTheWaterToTheExit()
	{
		game.startLevel(3);
		// until returns false on timeout, and the assertTrue wrapped around it turns that into a
		// failure.
		assertTrue(game.until(() -> game.x() >= 530, 150));
		game.hold(-1);
		game.frame();
		// Holding -1 during the run switches the player to seq 37.
		assertEquals(37, Actor.player.frame);
		assertTrue(game.until(() -> game.x() >= 660, 30));
		game.release(-1);
		game.frame();
		// held under the ceiling over the water, then steered down again
		assertEquals(94, game.y());
		assertEquals(36, Actor.player.frame);
		// Holding -2 steers down and gives seq 38.
		game.hold(-2);
		game.frames(5);
		game.release(-2);
		assertEquals(38, Actor.player.frame);
		assertTrue(game.y() > 100);
		// The level exit passes through screen state 14, then state 10, and the level counter
		// moves on to 4.
		assertTrue(game.until(() -> GameCanvas.screenState == 14, 150));
		assertEquals(20, Actor.player.state);
		assertTrue(game.until(10, 40));
		assertEquals(4, GameCanvas.level);
	}

	@Test
	public void theNinjaOnTheCeilingSeesTheRunAndTheBlockItDropsKillsIt()
	{
		game.startLevel(3);
		// actorForRecord returns null while a record has no live actor, so the test waits for
		// record 6 to spawn.
		assertTrue(game.until(() -> GameCanvas.actorForRecord(6) != null, 100));
		final Actor ninja = GameCanvas.actorForRecord(2);
		final Actor block = GameCanvas.actorForRecord(6);
		assertEquals(0, ninja.frame);
		assertEquals(9, block.frame);
		// it sees the player below and swings from its post, out of reach
		assertTrue(game.until(() -> ninja.frame == 2, 40));
		assertTrue(game.until(() -> ninja.frame == 7, 10));
		assertTrue(game.until(() -> block.frame == 11, 20));
		assertTrue(game.until(() -> ninja.frame == 27, 5));
		assertTrue(game.until(() -> block.frame == 12, 20));
		// The block rests at 48 px; the shift drops the fraction.
		assertEquals(48, block.posY >> 8);
		assertEquals(3, Actor.player.health);
		assertEquals(8, Actor.player.state);
	}

	@Test
	public void runningLowIntoTheWaterSplashesAndTheRunResumesAtTheCheckpoint()
	{
		game.startLevel(3);
		// With no key held the run ends up low in the water, giving state 22 with the splash seq
		// 65.
		assertTrue(game.until(() -> Actor.player.state == 22, 150));
		assertEquals(65, Actor.player.frame);
		assertNotNull(find(14, 26));
		assertTrue(GameCanvas.deathSequence);
		final int camera = GameCanvas.cameraX;
		game.frames(10);
		// The camera stays put during the death sequence.
		assertEquals(camera, GameCanvas.cameraX);
		assertTrue(game.until(() -> Actor.player.state == 8, 80));
		// The checkpoint is kept in fixed point, 520 px as 133120.
		assertEquals(520 << 8, Actor.checkpointX);
		assertTrue(game.x() >= 520 && game.x() < 530);
		assertEquals(36, Actor.player.frame);
		assertEquals(4, Actor.player.health);
		game.frames(5);
		assertTrue(GameCanvas.cameraX > camera - 60);
	}

	@Test
	public void theDashingNinjaSeesHurtsDiesUnderTheAttacksAndStaysDead()
	{
		game.startLevel(4);
		assertTrue(game.walkRightTo(150));
		final Actor ninja = GameCanvas.actorForRecord(2);
		assertTrue(game.until(() -> ninja.frame == 4, 40));
		assertTrue(game.until(() -> Actor.player.health < 4, 40));
		assertEquals(18, Actor.player.frame);
		fight(ninja, 18);
		assertTrue(ninja.health <= 0);
		assertTrue(game.until(() -> ninja.frame == 27 || ninja.frame == 31, 60));
		// at full health the ninja leaves a score pickup
		assertNotNull(find(17, 0));
		// walked on at once until it is off screen, and back: it was saved dead and lies still
		assertTrue(game.walkRightTo(380));
		// Once the player has walked far enough, record 2 has no live actor.
		assertNull(GameCanvas.actorForRecord(2));
		Actor.player.health = 4;
		game.hold(-3);
		assertTrue(game.until(() -> game.x() <= 200, 120));
		game.release(-3);
		// Walking back respawns the record's actor with its dead flag set.
		assertTrue(GameCanvas.actorForRecord(2).dead);
		assertEquals(4, Actor.player.health);
	}

	@Test
	public void steppingIntoTheWaterSplashesFadesAndReturnsAtTheCheckpoint()
	{
		game.startLevel(4);
		from(400, 136);
		assertTrue(game.walkRightTo(440));
		game.hold(-4);
		assertTrue(game.until(() -> Actor.player.state == 22, 20));
		game.release(-4);
		assertEquals(65, Actor.player.frame);
		// The splash actor (kind 14, seq 26) appears at the player's x.
		assertEquals(game.x(), find(14, 26).posX >> 8);
		assertTrue(game.until(() -> !GameCanvas.deathSequence, 90));
		// The player returns at 420, 136 with full health.
		assertEquals(420, game.x());
		assertEquals(136, game.y());
		assertEquals(0, Actor.player.state);
		assertEquals(4, Actor.player.health);
	}

	@Test
	public void theRaftCarriesThePlayerOverTheWaterToTheShelf()
	{
		game.startLevel(4);
		from(400, 136);
		assertTrue(game.walkRightTo(440));
		jump();
		assertTrue(game.until(() -> Actor.player.state == 18, 30));
		final Actor raft = GameCanvas.actorForRecord(4);
		// The ridden actor is held in the player's target field.
		assertSame(raft, Actor.player.target);
		assertEquals(8, raft.frame);
		final int from = raft.posX;
		game.frames(4);
		// The raft moves 9 px a frame: 4 frames × 9 × 256 = 9216 units.
		assertEquals(from + 9 * 256, raft.posX);
		assertTrue(game.until(() -> raft.frame == 7, 40));
		assertTrue(game.until(() -> Actor.player.state == 0, 10));
		assertTrue(game.x() > 544);
		assertEquals(128, game.y());
		// the raft goes back to its place for the next crossing
		assertTrue(game.until(() -> GameCanvas.actorForRecord(4) != null && GameCanvas.actorForRecord(4).posX == 492 << 8, 20));
	}

	@Test
	public void theTimedBlockFallsRestsAndIsVaulted()
	{
		game.startLevel(4);
		from(560, 128);
		assertTrue(game.until(() -> GameCanvas.actorForRecord(5) != null, 20));
		final Actor block = GameCanvas.actorForRecord(5);
		assertEquals(10, block.frame);
		assertTrue(game.until(() -> block.frame == 11, 10));
		assertTrue(game.until(() -> block.frame == 12, 30));
		assertEquals(128, block.posY >> 8);
		walkToTheWall();
		// The fallen block stops the walk at 646 px.
		assertEquals(646, game.x());
		jump();
		assertTrue(game.until(() -> Actor.player.frame == 52, 10));
		assertTrue(game.until(() -> Actor.player.frame == 53, 10));
		assertTrue(game.until(() -> Actor.player.state == 0, 30));
		assertTrue(game.x() > 674);
		assertEquals(128, game.y());
	}

	@Test
	public void theRaftFromTheShelfRunsAgroundOnTheSlopeAndThrowsTheRiderOff()
	{
		game.startLevel(4);
		from(590, 128);
		game.press(49);
		assertTrue(game.until(() -> Actor.player.state == 18, 30));
		final Actor raft = GameCanvas.actorForRecord(10);
		assertSame(raft, Actor.player.target);
		assertEquals(8, raft.frame);
		assertTrue(raft.velX < 0);
		// the slope at columns 56 to 58 turns it to seq 5, down the bed to the bank
		assertTrue(game.until(() -> raft.frame == 5, 50));
		// Dividing the pixel x by 8 gives the 8 px tile column; for example 466 px is column 58.
		assertEquals(58, (raft.posX >> 8) / 8);
		assertTrue(game.until(() -> raft.frame == 6, 10));
		assertTrue(raft.posY > 136 << 8);
		assertEquals(3, Actor.player.state);
		// the rider lands on the slope
		assertTrue(game.until(() -> Actor.player.state == 0, 10));
		// The rider lands in column 57, at 456 to 463 px.
		assertEquals(57, game.x() / 8);
		assertEquals(141, game.y());
	}

	@Test
	public void barNineteenLiftsOntoTheWallBarTwentyOneThrowsBackAndTheExitFollows()
	{
		game.startLevel(4);
		from(700, 128);
		walkToTheWall();
		jump();
		// Seq 54 is the lift, while record 6 shows seq 20.
		assertTrue(game.until(() -> Actor.player.frame == 54, 30));
		assertEquals(20, GameCanvas.actorForRecord(6).frame);
		assertTrue(game.until(() -> Actor.player.state == 0, 40));
		assertEquals(48, game.y());
		assertTrue(game.walkRightTo(960));
		jump();
		// Seq 55 throws the player back facing left; record 7 shows seq 22.
		assertTrue(game.until(() -> Actor.player.frame == 55, 30));
		assertTrue(Actor.player.facingLeft);
		assertEquals(22, GameCanvas.actorForRecord(7).frame);
		assertTrue(game.until(() -> Actor.player.state == 0, 60));
		assertEquals(128, game.y());
		assertTrue(game.x() < 970);
		// turned right again, the walk passes under the bar
		game.press(-4);
		assertTrue(game.walkRightTo(1100));
		assertTrue(game.until(14, 40));
		assertTrue(game.until(10, 40));
		assertEquals(5, GameCanvas.level);
	}

	@Test
	public void theSledIsPushedThenRiddenUntilItBreaksAtTheStep()
	{
		game.startLevel(5);
		final Actor sled = GameCanvas.actorForRecord(1);
		game.hold(-4);
		// Walking into the sled pushes it, putting the player in state 16 with seq 60.
		assertTrue(game.until(() -> Actor.player.state == 16, 40));
		assertEquals(60, Actor.player.frame);
		assertEquals(1, sled.frame);
		final int pushed = sled.posX;
		game.frames(4);
		// A pushed sled moves 1 px a frame: 4 frames add 1024 units.
		assertEquals(pushed + 4 * 256, sled.posX);
		game.release(-4);
		game.frame();
		// Letting go stops the sled at seq 0.
		assertEquals(0, sled.frame);
		// back off, turn and jump onto it
		game.hold(-3);
		assertTrue(game.until(() -> game.x() < (sled.posX >> 8) - 44, 30));
		game.release(-3);
		game.press(-4);
		jump();
		assertTrue(game.until(() -> Actor.player.state == 18, 30));
		assertEquals(66, Actor.player.frame);
		// The camera's focus passes to the sled once it is ridden.
		assertSame(sled, GameCanvas.focusActor);

		// the rider keeps its balance with the key the marker shows
		for (int i = 0; i < 150 && sled.frame != 3; ++i)
		{
			game.release(-3);
			game.release(-4);

			if (Actor.lineX != 0)
			{
				game.hold(Actor.lineX > 0 ? -3 : -4);
			}

			game.frame();
			// The rider has to stay in state 18 every frame until the sled reaches seq 3.
			assertTrue(Actor.player.state == 18 || sled.frame == 3);
		}

		game.release(-3);
		game.release(-4);
		assertEquals(3, sled.frame);
		assertTrue(game.until(() -> GameCanvas.actorForRecord(1) == null, 20));
		// Byte 4 of record 1 in recordData holds its flags; the bit of value 8 is cleared once the
		// sled is gone.
		assertEquals(0, GameCanvas.recordData[GameCanvas.recordOffsets[1] + 4] & 8);
		assertTrue(game.until(() -> Actor.player.state == 0, 20));
		assertEquals(136, game.y());
		assertTrue(game.x() > 400 && game.x() < 416);
	}

	@Test
	public void theRiddenSledFallsOffTheEdgeAndLandsCarryingTheRider()
	{
		game.startLevel(5);
		final Actor sled = GameCanvas.actorForRecord(1);
		// The player is moved to 60 px without waiting for the camera.
		Actor.player.posX = 60 << 8;
		game.press(-4);
		jump();
		assertTrue(game.until(() -> Actor.player.state == 18, 30));

		// balanced with the key the marker shows up to the edge of the raised start (column 30)
		for (int i = 0; i < 60 && sled.frame == 1; ++i)
		{
			game.release(-3);
			game.release(-4);

			if (Actor.lineX != 0)
			{
				game.hold(Actor.lineX > 0 ? -3 : -4);
			}

			game.frame();
		}

		game.release(-3);
		game.release(-4);
		// Seq 2 is the sled in the air past the edge, still above 136 px.
		assertEquals(2, sled.frame);
		assertTrue(sled.posY >> 8 < 136);
		assertTrue(sled.posX >> 8 >= 240);
		assertTrue(game.until(() -> sled.frame == 1, 10));
		// flush on the floor below, the rider still on it, and on it goes
		assertEquals(136, sled.posY >> 8);
		assertEquals(18, Actor.player.state);
		assertSame(sled, Actor.player.target);
		// The rider stands 8 px above the sled's floor of 136 px.
		assertEquals(128, game.y());
		final int landed = sled.posX;
		game.frames(2);
		// A landed sled moves 4 px a frame: 2 frames add 2048 units.
		assertEquals(landed + 8 * 256, sled.posX);
	}

	@Test
	public void theFencerNinjaHurtsWithItsComboAndDiesUnderTheAttacks()
	{
		game.startLevel(5);
		from(600, 136);
		assertTrue(game.walkRightTo(730));
		final Actor ninja = GameCanvas.actorForRecord(6);
		// its combo hits are the kind that the player answers with seq 20
		assertTrue(fight(ninja, 20));
		assertTrue(game.until(() -> ninja.frame == 27 || ninja.frame == 31, 60));
	}

	@Test
	public void theHookAtTheSignDropsTheIcicleOnTheNinja()
	{
		game.startLevel(5);
		from(600, 136);
		assertTrue(game.walkRightTo(690));
		game.frame();
		// At the sign, actionState becomes 15 and a marker of kind 25 showing seq 9 appears.
		assertEquals(15, Actor.actionState);
		assertNotNull(find(25, 9));
		final Actor icicle = GameCanvas.actorForRecord(4);
		final Actor ninja = GameCanvas.actorForRecord(6);
		game.press(-5);
		// Firing there uses the hook, which puts the player in state 15 with seq 41.
		assertEquals(15, Actor.player.state);
		assertEquals(41, Actor.player.frame);
		assertTrue(game.until(() -> icicle.frame == 15, 10));
		// The ninja shows seq 28 when hit and seq 31 as it falls, after which the icicle's record
		// is freed.
		assertTrue(game.until(() -> ninja.frame == 28, 20));
		assertTrue(game.until(() -> ninja.frame == 31, 10));
		assertTrue(game.until(() -> GameCanvas.actorForRecord(4) == null, 20));
		assertNotNull(find(17, 0));
	}

	@Test
	public void crossingTheTriggerDropsTheBlockInTheWay()
	{
		game.startLevel(5);
		from(790, 136);
		game.hold(-4);
		assertTrue(game.until(() -> GameCanvas.actorForRecord(7) != null, 20));
		final Actor block = GameCanvas.actorForRecord(7);
		assertEquals(9, block.frame);
		assertTrue(game.until(() -> block.frame == 10, 30));
		// The block starts falling (seq 10) while the player is still short of 840 px.
		assertTrue(game.x() < 840);
		assertTrue(game.until(() -> block.frame == 12, 30));
		game.release(-4);
		assertEquals(920 << 8, block.posX);
		assertEquals(136, block.posY >> 8);
		walkToTheWall();
		// The walk stops at 906 px, 14 px short of the block's origin at 920 px.
		assertEquals(906, game.x());
	}

	@Test
	public void barTwentyThreeLiftsOntoTheWallAndTheExitFollows()
	{
		game.startLevel(5);
		from(940, 136);
		walkToTheWall();
		jump();
		// Bar 23 (record 9, seq 24) lifts the player facing right onto the wall at 56 px.
		assertTrue(game.until(() -> Actor.player.frame == 55, 30));
		assertFalse(Actor.player.facingLeft);
		assertEquals(24, GameCanvas.actorForRecord(9).frame);
		assertTrue(game.until(() -> Actor.player.state == 0, 40));
		assertEquals(56, game.y());
		assertTrue(game.walkRightTo(1140));
		assertTrue(game.until(14, 40));
		assertTrue(game.until(10, 40));
		// Leaving the exit moves the level counter on to 6.
		assertEquals(6, GameCanvas.level);
	}
}
