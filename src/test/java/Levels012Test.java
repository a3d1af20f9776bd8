import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The objects of the first three levels, each met as its code has it, and levels 1 and 2 played to
 * their exits. Records are named by their number in the level (tools/MakeResources.java).
 */
public class Levels012Test
{
	static GameDriver game;

	/** Level n from its start, the enemies' choices seeded. */
	private static void start(final int level)
	{
		if (game == null)
		{
			game = new GameDriver();
		}

		game.startLevel(level);
		Actor.random.setSeed(1);
	}

	/** Level n with the player put down at x, once the camera and the records have caught up. */
	private static void at(final int level, final int x)
	{
		start(level);
		Actor.player.posX = x << 8;
		game.frames(60);
	}

	private static int x()
	{
		return Actor.player.posX >> 8;
	}

	private static int y()
	{
		return Actor.player.posY >> 8;
	}

	private static Actor rec(final int id)
	{
		return GameCanvas.actorForRecord(id);
	}

	/** Runs frames until the test holds, at most max; true when it does. */
	private static boolean until(final int max, final BooleanSupplier test)
	{
		for (int i = 0; i < max && !test.getAsBoolean(); ++i)
		{
			game.frame();
		}

		return test.getAsBoolean();
	}

	/** Holds right until the player reaches x, without jumping. */
	private static void walkTo(final int x)
	{
		game.hold(-4);
		until(200, () -> x() >= x);
		game.release(-4);
		game.frame();
	}

	/** The first actor of a kind spawned without a record (ids 180 and up). */
	private static Actor child(final int kind)
	{
		for (int i = 0; i < GameCanvas.actorCount; ++i)
		{
			if (GameCanvas.actors[i].kind == kind && GameCanvas.actors[i].id >= 180)
			{
				return GameCanvas.actors[i];
			}
		}

		return null;
	}

	@Test
	public void theSignLetsThePlayerSwingOnTheRingOverThePit()
	{
		start(1);
		assertTrue(game.walkRightTo(196));
		game.frame();
		final Actor ring = rec(4);
		assertEquals(0, Actor.player.state);
		assertEquals(9, Actor.pickupType);
		assertEquals(0, ring.frame);
		game.press(-5);
		assertEquals(9, Actor.player.state);
		assertEquals(1, ring.frame);
		assertTrue(until(5, () -> ring.frame == 2));
		// fire in sequence 33, past the ring, lets go with a jump forward
		assertTrue(until(40, () -> Actor.player.frame == 33 && x() > 224));
		game.hold(-5);
		game.frame();
		game.release(-5);
		assertEquals(1, Actor.player.state);
		assertEquals(8, Actor.player.frame);
		assertEquals(3, ring.frame);
		assertTrue(until(30, () -> Actor.player.state == 0));
		assertEquals(0, ring.frame);
		assertTrue(x() > 288);
		assertEquals(136, y());
	}

	@Test
	public void theBarCatchesAFallingPlayerAndThrowsHimOn()
	{
		at(1, 320);
		walkTo(330);
		final Actor bar = rec(5);
		assertEquals(2, bar.frame);
		game.press(-1);
		assertTrue(until(20, () -> Actor.player.state == 7));
		assertEquals(55, Actor.player.frame);
		assertEquals(3, bar.frame);
		assertTrue(Actor.player.velY < 0);
		assertTrue(until(40, () -> Actor.player.state == 0));
		assertEquals(2, bar.frame);
		assertTrue(x() > 390);
		assertEquals(136, y());
	}

	@Test
	public void theSpringboardLaunchesThePlayerOverIt()
	{
		at(1, 400);
		walkTo(426);
		final Actor board = rec(6);
		assertEquals(10, board.frame);
		game.press(-1);
		assertEquals(7, Actor.player.state);
		assertEquals(52, Actor.player.frame);
		assertEquals(440, x());
		assertEquals(11, board.frame);
		assertTrue(until(5, () -> Actor.player.frame == 53));
		assertTrue(until(40, () -> Actor.player.state == 0));
		assertEquals(10, board.frame);
		assertTrue(x() > 470);
	}

	@Test
	public void aJumpIntoTheChestOpensItAndDropsThreeCoins()
	{
		at(1, 490);
		walkTo(506);
		final Actor chest = rec(7);
		assertEquals(14, chest.frame);
		game.press(-1);
		assertEquals(7, Actor.player.state);
		assertEquals(15, chest.frame);
		assertTrue(until(10, () -> chest.frame == 16));
		int coins = 0;

		for (int i = 0; i < GameCanvas.actorCount; ++i)
		{
			coins += GameCanvas.actors[i].kind == 17 && GameCanvas.actors[i].id >= 180 ? 1 : 0;
		}

		assertEquals(3, coins);
		// saved open
		assertEquals(16, GameCanvas.scriptData[GameCanvas.recordOffsets[7] + 3]);
	}

	@Test
	public void theCrateIsPushedUntilTheStep()
	{
		at(1, 640);
		final Actor crate = rec(9);
		assertEquals(25, crate.frame);
		game.hold(-4);
		assertTrue(until(20, () -> Actor.player.state == 16));
		assertEquals(60, Actor.player.frame);
		assertEquals(26, crate.frame);
		final int from = crate.posX >> 8;
		game.frames(10);
		assertEquals(from + 10, crate.posX >> 8);
		// the step at column 92 stops it
		game.frames(50);
		assertEquals(723, crate.posX >> 8);
		game.frames(5);
		assertEquals(723, crate.posX >> 8);
		game.release(-4);
		game.frame();
		assertEquals(0, Actor.player.state);
		assertEquals(25, crate.frame);
	}

	@Test
	public void thePlayerHangsFromTheCrateAndClimbsOnIt()
	{
		at(1, 640);
		walkTo(652);
		final Actor crate = rec(9);
		game.press(-1);
		assertTrue(until(20, () -> Actor.player.state == 17));
		assertEquals(13, Actor.player.frame);
		assertEquals(25, crate.frame);
		assertTrue(until(20, () -> Actor.player.state == 18));
		assertEquals(crate.posY - (40 << 8), Actor.player.posY);
		assertEquals(0, Actor.player.frame);
	}

	@Test
	public void breakingTheBlockOpensTheBlocker()
	{
		at(1, 770);
		walkTo(785);
		final Actor block = rec(10);
		final Actor blocker = rec(11);
		assertEquals(0, block.frame);
		assertEquals(1, GameCanvas.tileAt(100, 16));
		assertEquals(1, GameCanvas.tileAt(103, 10));
		assertEquals(0, blocker.frame);
		game.press(-5);
		assertEquals(1, block.frame);
		assertEquals(-1, GameCanvas.tileAt(100, 16));
		assertEquals(1, blocker.frame);
		assertEquals(-1, GameCanvas.tileAt(103, 10));
		game.frames(5);
		assertNull(rec(10));
		assertTrue(game.walkRightTo(850));
	}

	@Test
	public void theTriggerSendsTheLiftDownAndItCarriesThePlayerUp()
	{
		at(1, 960);
		final Actor lift = rec(13);
		assertEquals(10, lift.frame);
		walkTo(1000);
		assertEquals(13, lift.frame);
		game.hold(-3);
		until(40, () -> x() <= 930);
		game.release(-3);
		assertTrue(until(20, () -> lift.frame == 11));
		assertEquals(136, lift.posY >> 8);
		game.press(-1);
		assertTrue(until(20, () -> Actor.player.state == 18));
		assertTrue(until(10, () -> lift.frame == 12));
		assertTrue(until(30, () -> lift.frame == 10));
		assertEquals(48, y());
		walkTo(940);
		assertTrue(until(10, () -> Actor.player.state == 0));
		assertEquals(48, y());
	}

	@Test
	public void level1PlaysToItsExit()
	{
		start(1);
		// past the ring's pit, the bar, the springboard and the step; then up the crate
		assertTrue(game.walkRightTo(640));
		until(20, () -> Actor.player.state == 0);
		walkTo(652);
		game.press(-1);
		assertTrue(until(40, () -> Actor.player.state == 18));
		assertTrue(game.walkRightTo(770));
		walkTo(785);
		game.press(-5);
		assertTrue(game.walkRightTo(1070));
		assertTrue(game.until(14, 60));
		assertTrue(game.until(10, 40));
		assertEquals(2, GameCanvas.level);
	}

	@Test
	public void theThrowersBallHitsThePlayer()
	{
		start(2);
		walkTo(150);
		assertTrue(until(60, () -> child(2) != null));
		final Actor ball = child(2);
		assertTrue(until(10, () -> ball.frame == 1));
		final int from = ball.posX >> 8;
		game.frame();
		assertEquals(from - 3, ball.posX >> 8);
		assertTrue(until(40, () -> Actor.player.state == 4));
		assertEquals(18, Actor.player.frame);
		assertEquals(3, Actor.player.health);
		assertTrue(until(3, () -> ball.frame == 2));
	}

	@Test
	public void theSpawnersRockRollsAtThePlayer()
	{
		at(2, 420);
		assertTrue(until(50, () -> child(12) != null));
		final Actor rock = child(12);
		assertEquals(0, rock.frame);
		final int from = rock.posX >> 8;
		game.frame();
		assertEquals(from - 2, rock.posX >> 8);
		assertTrue(until(60, () -> Actor.player.state == 4));
		assertEquals(18, Actor.player.frame);
		assertEquals(3, Actor.player.health);
		assertTrue(until(10, () -> child(12) == null));
	}

	@Test
	public void theMoverPushesTheIdlePlayer()
	{
		at(2, 560);
		walkTo(588);
		final int from = x();
		game.frames(5);
		assertEquals(0, Actor.player.frame);
		assertEquals(from + 10, x());
		// against the device it stops
		game.frames(20);
		assertEquals(620 - 4 - 6, x());
	}

	@Test
	public void theDeviceRidesTheCartAndOpensTheGate()
	{
		at(2, 600);
		walkTo(609);
		final Actor device = rec(5);
		final Actor cart = rec(6);
		final Actor gate = rec(8);
		assertEquals(7, device.frame);
		assertEquals(20, gate.frame);
		game.press(-5);
		assertEquals(19, Actor.player.state);
		assertTrue(until(20, () -> Actor.player.frame == 65));
		assertTrue(until(10, () -> gate.frame == 23));
		assertTrue(until(60, () -> device.health == 0 && device.frame == 7));
		// the mover's box ends at 688: the cart stops with its box past it, over the roller
		assertEquals(698, cart.posX >> 8);
		assertEquals(cart.posX, device.posX);
		assertEquals(cart.posX, Actor.player.posX);
		game.press(-5);
		assertTrue(until(20, () -> Actor.player.state == 0));
		assertEquals(708, x());
		assertTrue(game.walkRightTo(760));
	}

	@Test
	public void theHookPullsTheBridgeDownOverThePit()
	{
		at(2, 760);
		assertTrue(game.walkRightTo(788));
		game.frame();
		final Actor bridge = rec(12);
		assertEquals(17, bridge.frame);
		assertEquals(15, Actor.pickupType);
		assertEquals(-1, GameCanvas.tileAt(100, 17));
		game.press(-5);
		assertEquals(15, Actor.player.state);
		assertEquals(41, Actor.player.frame);
		assertTrue(until(10, () -> bridge.frame == 18));
		assertEquals(0, Actor.player.state);
		assertTrue(until(10, () -> bridge.frame == 19));
		assertEquals(1, GameCanvas.tileAt(100, 17));
		assertEquals(1, GameCanvas.tileAt(109, 17));
		assertTrue(game.walkRightTo(900));
		assertEquals(136, y());
	}

	@Test
	public void theHookedRingOpensTheDoor()
	{
		at(2, 960);
		assertTrue(game.walkRightTo(980));
		game.frame();
		final Actor ring = rec(14);
		final Actor door = rec(16);
		assertEquals(4, ring.frame);
		assertEquals(29, door.frame);
		game.press(-5);
		assertEquals(15, Actor.player.state);
		assertEquals(30, Actor.player.frame);
		assertTrue(until(10, () -> ring.frame == 5));
		assertTrue(until(10, () -> ring.frame == 6));
		assertTrue(until(5, () -> door.frame == 30));
		assertNull(rec(15));
		assertTrue(until(10, () -> door.frame == 31));
		assertTrue(game.walkRightTo(1100));
	}

	@Test
	public void level2PlaysToItsExit()
	{
		start(2);

		// jump the thrower's balls and land on it: stomped (25, a key KIND6 table 9 lacks), it throws no more
		for (int i = 0; i < 300 && x() < 300; ++i)
		{
			boolean ball = false;

			for (int j = 0; j < GameCanvas.actorCount; ++j)
			{
				final int dx = (GameCanvas.actors[j].posX - Actor.player.posX) >> 8;
				ball |= GameCanvas.actors[j].kind == 2 && dx > 0 && dx < 40;
			}

			if (Actor.player.state == 0 && ball)
			{
				game.release(-4);
				game.press(-1);
			}
			else
			{
				game.hold(-4);
				game.frame();
			}
		}

		game.release(-4);
		assertEquals(25, rec(1).frame);
		assertTrue(game.walkRightTo(590));
		walkTo(609);
		game.press(-5);
		assertTrue(until(80, () -> rec(5).health == 0 && rec(5).frame == 7 && rec(5).posX >> 8 == 698));
		game.press(-5);
		assertTrue(until(20, () -> Actor.player.state == 0));
		assertTrue(game.walkRightTo(980));
		game.press(-5);
		assertTrue(until(20, () -> rec(16).frame == 31));
		assertTrue(game.walkRightTo(1230));
		assertTrue(game.until(14, 60));
		assertTrue(game.until(10, 40));
		assertEquals(3, GameCanvas.level);
	}
}
