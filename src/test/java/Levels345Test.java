import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Levels 4 to 6 (3..5 in code) played with the keys: the ninja, the snow objects, water and the
 * auto-scroll run. Each test opens its level afresh; records are reached by their ids in /c.
 */
public class Levels345Test
{
	static GameDriver game;

	private static void start(final int level)
	{
		if (game == null)
		{
			game = new GameDriver();
		}

		game.startLevel(level);
		// the enemies' choices are random: a fixed seed makes each run the same
		Actor.random.setSeed(1);
	}

	/** Puts the player at x on the ground of height y, as the walk there would, and lets the camera follow. */
	private static void from(final int x, final int y)
	{
		Actor.player.posX = x << 8;
		Actor.player.posY = y << 8;
		until(() -> GameCanvas.cameraX >= x - 44, 60);
	}

	private static int x()
	{
		return Actor.player.posX >> 8;
	}

	private static int y()
	{
		return Actor.player.posY >> 8;
	}

	private static Actor record(final int id)
	{
		return GameCanvas.actorForRecord(id);
	}

	private static Actor find(final int kind, final int seq)
	{
		for (int i = 0; i < GameCanvas.actorCount; ++i)
		{
			if (GameCanvas.actors[i].kind == kind && GameCanvas.actors[i].frame == seq)
			{
				return GameCanvas.actors[i];
			}
		}

		return null;
	}

	/** Runs frames until the test holds, at most max; true when it does. */
	private static boolean until(final BooleanSupplier test, final int max)
	{
		for (int i = 0; i < max && !test.getAsBoolean(); ++i)
		{
			game.frame();
		}

		return test.getAsBoolean();
	}

	private static void jump()
	{
		game.frame();
		game.press(-1);
	}

	/** Holds right until a wall or a body stops the walk. */
	private static void walkToTheWall()
	{
		game.hold(-4);
		int last;

		do
		{
			last = Actor.player.posX;
			game.frames(2);
		}
		while (Actor.player.posX != last);

		game.release(-4);
	}

	/** Fights as in level 0: a step toward the ninja when out of reach, else fire; true if it was seen to hurt with seq. */
	private static boolean fight(final Actor ninja, final int hurt)
	{
		boolean seen = false;

		for (int i = 0; i < 300 && ninja.health > 0; ++i)
		{
			final boolean left = ninja.posX < Actor.player.posX;

			if (Actor.player.state == 0 && (Math.abs(ninja.posX - Actor.player.posX) > 18 << 8 || left != Actor.player.facingLeft))
			{
				game.press(left ? -3 : -4);
			}
			else
			{
				game.press(-5);
			}

			seen |= Actor.player.frame == hurt;
			Actor.player.health = 4;
		}

		return seen;
	}

	@Test
	public void theRunScrollsCrashesIntoTheBlockAndComesBackToSpeed()
	{
		start(3);
		assertEquals(8, Actor.player.state);
		assertEquals(36, Actor.player.frame);
		final int camera = GameCanvas.cameraX;
		game.frames(5);
		assertEquals(camera + 20, GameCanvas.cameraX);
		assertTrue(until(() -> Actor.player.frame == 39, 80));
		// the wall at columns 32..33 costs one health and half the speed; the blink passes through it
		assertTrue(x() > 240 && x() < 256);
		assertEquals(3, Actor.player.health);
		assertEquals(10, Actor.player.sightRight);
		assertEquals(2, GameCanvas.scrollSpeed);
		game.frames(12);
		assertTrue(x() > 272);
		assertEquals(36, Actor.player.frame);
		assertEquals(5, GameCanvas.scrollSpeed);
		game.frames(10);
		assertEquals(42, x() - GameCanvas.cameraX, 1);
	}

	@Test
	public void upAndDownSteerTheRunOverTheWaterToTheExit()
	{
		start(3);
		assertTrue(until(() -> x() >= 530, 150));
		game.hold(-1);
		game.frame();
		assertEquals(37, Actor.player.frame);
		assertTrue(until(() -> x() >= 660, 30));
		game.release(-1);
		game.frame();
		// held under the ceiling over the water, then steered down again
		assertEquals(94, y());
		assertEquals(36, Actor.player.frame);
		game.hold(-2);
		game.frames(5);
		game.release(-2);
		assertEquals(38, Actor.player.frame);
		assertTrue(y() > 100);
		assertTrue(until(() -> GameCanvas.screenState == 14, 150));
		assertEquals(20, Actor.player.state);
		assertTrue(game.until(10, 40));
		assertEquals(4, GameCanvas.level);
	}

	@Test
	public void theNinjaOnTheCeilingSeesTheRunAndTheBlockItDropsKillsIt()
	{
		start(3);
		assertTrue(until(() -> record(6) != null, 100));
		final Actor ninja = record(2);
		final Actor block = record(6);
		assertEquals(0, ninja.frame);
		assertEquals(9, block.frame);
		// it sees the player below and swings from its post, out of reach
		assertTrue(until(() -> ninja.frame == 2, 40));
		assertTrue(until(() -> ninja.frame == 7, 10));
		assertTrue(until(() -> block.frame == 11, 20));
		assertTrue(until(() -> ninja.frame == 27, 5));
		assertTrue(until(() -> block.frame == 12, 20));
		assertEquals(48, block.posY >> 8);
		assertEquals(3, Actor.player.health);
		assertEquals(8, Actor.player.state);
	}

	@Test
	public void runningLowIntoTheWaterSplashesAndTheRunResumesAtTheCheckpoint()
	{
		start(3);
		assertTrue(until(() -> Actor.player.state == 22, 150));
		assertEquals(65, Actor.player.frame);
		assertNotNull(find(14, 26));
		assertTrue(GameCanvas.inScriptEvent);
		final int camera = GameCanvas.cameraX;
		game.frames(10);
		assertEquals(camera, GameCanvas.cameraX);
		assertTrue(until(() -> Actor.player.state == 8, 80));
		assertEquals(520 << 8, Actor.checkpointX);
		assertTrue(x() >= 520 && x() < 530);
		assertEquals(36, Actor.player.frame);
		assertEquals(4, Actor.player.health);
		game.frames(5);
		assertTrue(GameCanvas.cameraX > camera - 60);
	}

	@Test
	public void theDashingNinjaSeesHurtsAndDiesUnderTheAttacks()
	{
		start(4);
		assertTrue(game.walkRightTo(150));
		final Actor ninja = record(2);
		assertTrue(until(() -> ninja.frame == 4, 40));
		assertTrue(until(() -> Actor.player.health < 4, 40));
		assertEquals(18, Actor.player.frame);
		fight(ninja, 18);
		assertTrue(ninja.health <= 0);
		assertTrue(until(() -> ninja.frame == 27 || ninja.frame == 31, 60));
		// at full health the ninja leaves a score pickup
		assertNotNull(find(17, 0));
	}

	@Test
	public void steppingIntoTheWaterSplashesFadesAndReturnsAtTheCheckpoint()
	{
		start(4);
		from(400, 136);
		assertTrue(game.walkRightTo(440));
		game.hold(-4);
		assertTrue(until(() -> Actor.player.state == 22, 20));
		game.release(-4);
		assertEquals(65, Actor.player.frame);
		assertEquals(x(), find(14, 26).posX >> 8);
		assertTrue(until(() -> !GameCanvas.inScriptEvent, 90));
		assertEquals(420, x());
		assertEquals(136, y());
		assertEquals(0, Actor.player.state);
		assertEquals(4, Actor.player.health);
	}

	@Test
	public void theRaftCarriesThePlayerOverTheWaterToTheShelf()
	{
		start(4);
		from(400, 136);
		assertTrue(game.walkRightTo(440));
		jump();
		assertTrue(until(() -> Actor.player.state == 18, 30));
		final Actor raft = record(4);
		assertSame(raft, Actor.player.target);
		assertEquals(8, raft.frame);
		final int from = raft.posX;
		game.frames(4);
		assertEquals(from + 9 * 256, raft.posX);
		assertTrue(until(() -> raft.frame == 7, 40));
		assertTrue(until(() -> Actor.player.state == 0, 10));
		assertTrue(x() > 544);
		assertEquals(128, y());
		// the raft goes back to its place for the next crossing
		assertTrue(until(() -> record(4) != null && record(4).posX == 492 << 8, 20));
	}

	@Test
	public void theTimedBlockFallsRestsAndIsVaulted()
	{
		start(4);
		from(560, 128);
		assertTrue(until(() -> record(5) != null, 20));
		final Actor block = record(5);
		assertEquals(10, block.frame);
		assertTrue(until(() -> block.frame == 11, 10));
		assertTrue(until(() -> block.frame == 12, 30));
		assertEquals(128, block.posY >> 8);
		walkToTheWall();
		assertEquals(646, x());
		jump();
		assertTrue(until(() -> Actor.player.frame == 52, 10));
		assertTrue(until(() -> Actor.player.frame == 53, 10));
		assertTrue(until(() -> Actor.player.state == 0, 30));
		assertTrue(x() > 674);
		assertEquals(128, y());
	}

	@Test
	public void barNineteenLiftsOntoTheWallBarTwentyOneThrowsBackAndTheExitFollows()
	{
		start(4);
		from(700, 128);
		walkToTheWall();
		jump();
		assertTrue(until(() -> Actor.player.frame == 54, 30));
		assertEquals(20, record(6).frame);
		assertTrue(until(() -> Actor.player.state == 0, 40));
		assertEquals(48, y());
		assertTrue(game.walkRightTo(960));
		jump();
		assertTrue(until(() -> Actor.player.frame == 55, 30));
		assertTrue(Actor.player.facingLeft);
		assertEquals(22, record(7).frame);
		assertTrue(until(() -> Actor.player.state == 0, 60));
		assertEquals(128, y());
		assertTrue(x() < 970);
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
		start(5);
		final Actor sled = record(1);
		game.hold(-4);
		assertTrue(until(() -> Actor.player.state == 16, 40));
		assertEquals(60, Actor.player.frame);
		assertEquals(1, sled.frame);
		final int pushed = sled.posX;
		game.frames(4);
		assertEquals(pushed + 4 * 256, sled.posX);
		game.release(-4);
		game.frame();
		assertEquals(0, sled.frame);
		// back off, turn and jump onto it
		game.hold(-3);
		assertTrue(until(() -> x() < (sled.posX >> 8) - 44, 30));
		game.release(-3);
		game.press(-4);
		jump();
		assertTrue(until(() -> Actor.player.state == 18, 30));
		assertEquals(66, Actor.player.frame);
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
			assertTrue(Actor.player.state == 18 || sled.frame == 3);
		}

		game.release(-3);
		game.release(-4);
		assertEquals(3, sled.frame);
		assertTrue(until(() -> record(1) == null, 20));
		assertEquals(0, GameCanvas.scriptData[GameCanvas.recordOffsets[1] + 4] & 8);
		assertTrue(until(() -> Actor.player.state == 0, 20));
		assertEquals(136, y());
		assertTrue(x() > 400 && x() < 416);
	}

	@Test
	public void theFencerNinjaHurtsWithItsComboAndDiesUnderTheAttacks()
	{
		start(5);
		from(600, 136);
		assertTrue(game.walkRightTo(730));
		final Actor ninja = record(6);
		// its combo hits are the kind that the player answers with seq 20
		assertTrue(fight(ninja, 20));
		assertTrue(until(() -> ninja.frame == 27 || ninja.frame == 31, 60));
	}

	@Test
	public void theHookAtTheSignDropsTheIcicleOnTheNinja()
	{
		start(5);
		from(600, 136);
		assertTrue(game.walkRightTo(690));
		game.frame();
		assertEquals(15, Actor.pickupType);
		assertNotNull(find(25, 9));
		final Actor icicle = record(4);
		final Actor ninja = record(6);
		game.press(-5);
		assertEquals(15, Actor.player.state);
		assertEquals(41, Actor.player.frame);
		assertTrue(until(() -> icicle.frame == 15, 10));
		assertTrue(until(() -> ninja.frame == 28, 20));
		assertTrue(until(() -> ninja.frame == 31, 10));
		assertTrue(until(() -> record(4) == null, 20));
		assertNotNull(find(17, 0));
	}

	@Test
	public void crossingTheTriggerDropsTheBlockInTheWay()
	{
		start(5);
		from(790, 136);
		game.hold(-4);
		assertTrue(until(() -> record(7) != null, 20));
		final Actor block = record(7);
		assertEquals(9, block.frame);
		assertTrue(until(() -> block.frame == 10, 30));
		assertTrue(x() < 840);
		assertTrue(until(() -> block.frame == 12, 30));
		game.release(-4);
		assertEquals(920 << 8, block.posX);
		assertEquals(136, block.posY >> 8);
		walkToTheWall();
		assertEquals(906, x());
	}

	@Test
	public void barTwentyThreeLiftsOntoTheWallAndTheExitFollows()
	{
		start(5);
		from(940, 136);
		walkToTheWall();
		jump();
		assertTrue(until(() -> Actor.player.frame == 55, 30));
		assertFalse(Actor.player.facingLeft);
		assertEquals(24, record(9).frame);
		assertTrue(until(() -> Actor.player.state == 0, 40));
		assertEquals(56, y());
		assertTrue(game.walkRightTo(1140));
		assertTrue(game.until(14, 40));
		assertTrue(game.until(10, 40));
		assertEquals(6, GameCanvas.level);
	}
}
