/*
 * Plays levels 0 to 2 through the one shared GameDriver, so each test continues on the GameCanvas
 * statics the last left behind. Each test starts a level, moves the player by holding keys or by
 * setting his fixed-point position, then runs frames until an actor's frame, the player's state or
 * a position reaches the expected value. until returns false when its frame budget runs out, so
 * wrapping it in assertTrue turns a timeout into a failure. Positions are 8.8 fixed point, read in
 * pixels as posX >> 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The objects of the first three levels, each met as its code has it, and levels 1 and 2 played to
 * their exits. Records are named by their number in the level (tools/MakeResources.java).
 */
public class Levels012Test
{
	/**
	 * Shared by every test here; the constructor sets up the emulator, the MIDlet and the canvas
	 * only once per JVM.
	 */
	static final GameDriver game = new GameDriver();

	/** Level n with the player put down at x, once the camera and the records have caught up. */
	private static void at(final int level, final int x)
	{
		game.startLevel(level);
		// The position is 8.8 fixed point, so x << 8 puts the player at pixel x; for example, 320
		// becomes 81920.
		Actor.player.posX = x << 8;
		game.frames(60);
	}

	/** Holds right until the player reaches x, without jumping. */
	private static void walkTo(final int x)
	{
		game.hold(-4);
		// The until result is ignored here: if 200 frames pass without reaching x, the walk just
		// ends, and the caller's own asserts catch the miss.
		game.until(() -> game.x() >= x, 200);
		game.release(-4);
		// A frame after the release lets the key-up take effect before the caller checks the
		// player.
		game.frame();
	}

	/** The first actor of a kind spawned without a record (ids 180 and up). */
	private static Actor child(final int kind)
	{
		for (int i = 0; i < GameCanvas.actorCount; ++i)
		{
			// The scan follows actor slot order, so if several children of the kind are in play,
			// the one in the lowest slot is returned.
			if (GameCanvas.actors[i].kind == kind && GameCanvas.actors[i].id >= 180)
			{
				return GameCanvas.actors[i];
			}
		}

		return null;
	}

	@Test
	public void thePlayersFeetFollowTheHillUpAndDown()
	{
		game.startLevel(1);
		game.hold(-4);
		// the slope up, columns 13 to 15, rises a pixel every three
		assertTrue(game.until(() -> game.x() >= 112, 60));
		assertEquals(0, Actor.player.state);
		// Columns are eight pixels, so the slope starts at x 104 and rises 8 pixels over 24. At x
		// 112 the expected y is 136 - 8 / 3 = 133.33, and the tolerance of 1 accepts 133 or 134.
		assertEquals(136 - (game.x() - 104) / 3.0, game.y(), 1);
		assertTrue(game.until(() -> game.x() >= 130, 10));
		// At the slope's top the feet are a full column, 8 pixels, above the floor at 136.
		assertEquals(128, game.y());
		// the slope down, columns 18 to 20
		assertTrue(game.until(() -> game.x() >= 156, 20));
		assertEquals(0, Actor.player.state);
		// The slope down starts at column 18, x 144, and y grows again by a pixel every three.
		assertEquals(128 + (game.x() - 144) / 3.0, game.y(), 1);
		assertTrue(game.until(() -> game.x() >= 170, 10));
		game.release(-4);
		assertEquals(136, game.y());
	}

	@Test
	public void theSignLetsThePlayerSwingOnTheRingOverThePit()
	{
		game.startLevel(1);
		assertTrue(game.walkRightTo(196));
		game.frame();
		final Actor ring = GameCanvas.actorForRecord(4);
		assertEquals(0, Actor.player.state);
		// Standing next to the sign sets actionState 9, so the next tap of -5 starts the swing
		// instead of an attack.
		assertEquals(9, Actor.actionState);
		assertEquals(0, ring.frame);
		// The same tap puts the player in state 9 and the ring in frame 1, before any further
		// frame runs.
		game.press(-5);
		assertEquals(9, Actor.player.state);
		assertEquals(1, ring.frame);
		assertTrue(game.until(() -> ring.frame == 2, 5));
		// fire in sequence 33, past the ring, lets go with a jump forward
		assertTrue(game.until(() -> Actor.player.frame == 33 && game.x() > 224, 40));
		// -5 is held for exactly one frame so that it is seen during sequence 33; a longer hold is
		// not needed.
		game.hold(-5);
		game.frame();
		game.release(-5);
		assertEquals(1, Actor.player.state);
		assertEquals(8, Actor.player.frame);
		assertEquals(3, ring.frame);
		assertTrue(game.until(() -> Actor.player.state == 0, 30));
		assertEquals(0, ring.frame);
		// The release throws him forward over the pit and down onto the floor at 136.
		assertTrue(game.x() > 288);
		assertEquals(136, game.y());
	}

	@Test
	public void theBarCatchesAFallingPlayerAndThrowsHimOn()
	{
		at(1, 320);
		walkTo(330);
		final Actor bar = GameCanvas.actorForRecord(5);
		assertEquals(2, bar.frame);
		game.press(-1);
		assertTrue(game.until(() -> Actor.player.state == 7, 20));
		assertEquals(55, Actor.player.frame);
		assertEquals(3, bar.frame);
		// A negative velY means the bar throws him upward as it catches him.
		assertTrue(Actor.player.velY < 0);
		assertTrue(game.until(() -> Actor.player.state == 0, 40));
		assertEquals(2, bar.frame);
		assertTrue(game.x() > 390);
		assertEquals(136, game.y());
	}

	@Test
	public void theSpringboardLaunchesThePlayerOverIt()
	{
		at(1, 400);
		walkTo(426);
		final Actor board = GameCanvas.actorForRecord(6);
		assertEquals(10, board.frame);
		game.press(-1);
		assertEquals(7, Actor.player.state);
		assertEquals(52, Actor.player.frame);
		// The tap moves him onto the board at x 440 at once; the launch follows from frame 53.
		assertEquals(440, game.x());
		assertEquals(11, board.frame);
		assertTrue(game.until(() -> Actor.player.frame == 53, 5));
		assertTrue(game.until(() -> Actor.player.state == 0, 40));
		assertEquals(10, board.frame);
		assertTrue(game.x() > 470);
	}

	@Test
	public void aJumpIntoTheChestOpensItAndItsThreeCoinsArePickedUp()
	{
		at(1, 490);
		walkTo(506);
		final Actor chest = GameCanvas.actorForRecord(7);
		assertEquals(14, chest.frame);
		final int score = Actor.score;
		game.press(-1);
		assertEquals(7, Actor.player.state);
		assertEquals(15, chest.frame);
		assertTrue(game.until(() -> chest.frame == 16, 10));
		int coins = 0;

		for (int i = 0; i < GameCanvas.actorCount; ++i)
		{
			// Only kind 17 actors with ids of 180 and up are counted, so record-placed pickups are
			// left out and only what the chest spawned remains.
			coins += GameCanvas.actors[i].kind == 17 && GameCanvas.actors[i].id >= 180 ? 1 : 0;
		}

		assertEquals(3, coins);
		// saved open
		assertEquals(16, GameCanvas.recordData[GameCanvas.recordOffsets[7] + 3]);
		// the coins wait to be picked up, and each scores: the launch takes the player over them, he walks back
		assertTrue(game.until(() -> Actor.player.state == 0, 40));
		// -3 walks left, back over the three coins the launch carried him past; each adds one to
		// the score.
		game.hold(-3);
		assertTrue(game.until(() -> game.x() <= 534, 60));
		game.release(-3);
		assertEquals(score + 3, Actor.score);
	}

	@Test
	public void theCrateIsPushedUntilTheStep()
	{
		at(1, 640);
		final Actor crate = GameCanvas.actorForRecord(9);
		assertEquals(25, crate.frame);
		game.hold(-4);
		assertTrue(game.until(() -> Actor.player.state == 16, 20));
		assertEquals(60, Actor.player.frame);
		assertEquals(26, crate.frame);
		final int from = crate.posX >> 8;
		game.frames(10);
		// While pushed, the crate moves one pixel a frame: ten frames give from + 10.
		assertEquals(from + 10, crate.posX >> 8);
		// the step at column 92 stops it
		game.frames(50);
		assertEquals(723, crate.posX >> 8);
		game.frames(5);
		// Five more frames without movement show that the step holds it, rather than the push
		// having slowed.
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
		final Actor crate = GameCanvas.actorForRecord(9);
		game.press(-1);
		assertTrue(game.until(() -> Actor.player.state == 17, 20));
		assertEquals(13, Actor.player.frame);
		assertEquals(25, crate.frame);
		assertTrue(game.until(() -> Actor.player.state == 18, 20));
		// He stands 40 pixels above the crate's origin: 40 << 8 = 10240 in fixed point.
		assertEquals(crate.posY - (40 << 8), Actor.player.posY);
		assertEquals(0, Actor.player.frame);
	}

	@Test
	public void breakingTheBlockOpensTheBlocker()
	{
		at(1, 770);
		walkTo(785);
		final Actor block = GameCanvas.actorForRecord(10);
		final Actor blocker = GameCanvas.actorForRecord(11);
		assertEquals(0, block.frame);
		assertEquals(1, GameCanvas.tileAt(100, 16));
		assertEquals(1, GameCanvas.tileAt(103, 10));
		assertEquals(0, blocker.frame);
		game.press(-5);
		assertEquals(1, block.frame);
		// The block's tile at column 100 is emptied (-1) in the same tap, and the blocker frees
		// column 103 at once too.
		assertEquals(-1, GameCanvas.tileAt(100, 16));
		assertEquals(1, blocker.frame);
		assertEquals(-1, GameCanvas.tileAt(103, 10));
		game.frames(5);
		// Five frames later record 10 has no actor, so the broken block has left play.
		assertNull(GameCanvas.actorForRecord(10));
		assertTrue(game.walkRightTo(850));
	}

	@Test
	public void theTriggerSendsTheLiftDownAndItCarriesThePlayerUp()
	{
		at(1, 960);
		final Actor lift = GameCanvas.actorForRecord(13);
		assertEquals(10, lift.frame);
		walkTo(1000);
		// Walking to 1000 crosses the trigger, which sends the lift down (frame 13).
		assertEquals(13, lift.frame);
		game.hold(-3);
		// The until result is ignored; the walk left only has to clear the lift's shaft before it
		// arrives.
		game.until(() -> game.x() <= 930, 40);
		game.release(-3);
		assertTrue(game.until(() -> lift.frame == 11, 20));
		// At the bottom the lift stands at y 136, the floor, where a jump can board it.
		assertEquals(136, lift.posY >> 8);
		game.press(-1);
		assertTrue(game.until(() -> Actor.player.state == 18, 20));
		assertTrue(game.until(() -> lift.frame == 12, 10));
		assertTrue(game.until(() -> lift.frame == 10, 30));
		// The lift ends its ride (frame 10) with his feet at y 48, the ledge level.
		assertEquals(48, game.y());
		walkTo(940);
		assertTrue(game.until(() -> Actor.player.state == 0, 10));
		assertEquals(48, game.y());
	}

	@Test
	public void theTriggerOnTheLedgeOpensTheSarcophagusAndTheMummyRisesToPatrol()
	{
		game.startLevel(1);
		// on the ledge the lift goes up to
		Actor.player.posX = 944 << 8;
		// y 48 is the ledge height that the lift test ends at.
		Actor.player.posY = 48 << 8;
		game.frames(60);
		final Actor mummy = GameCanvas.actorForRecord(17);
		final Actor lid = GameCanvas.actorForRecord(18);
		assertEquals(22, mummy.frame);
		assertEquals(1, lid.frame);
		game.hold(-4);
		assertTrue(game.until(() -> lid.frame == 4, 20));
		game.release(-4);
		assertTrue(game.until(() -> mummy.frame == 21, 10));
		assertEquals(1, lid.frame);
		// saved out of the sarcophagus
		assertEquals(0, GameCanvas.recordData[GameCanvas.recordOffsets[17] + 3]);
		// moveId 6 is the patrol the risen mummy settles into.
		assertTrue(game.until(() -> mummy.moveId == 6, 20));
		// it patrols from 970 to 1018 and does not see the player left of it
		assertTrue(game.until(() -> mummy.posX >> 8 == 1018, 40));
		// The leg back from 1018 to 970 is 48 pixels, so it gets 80 frames.
		assertTrue(game.until(() -> mummy.posX >> 8 == 970, 80));
		assertEquals(6, mummy.moveId);
		// Full health shows the mummy never reached or struck him during the patrol.
		assertEquals(4, Actor.player.health);
	}

	@Test
	public void level1PlaysToItsExit()
	{
		game.startLevel(1);
		// past the ring's pit, the bar, the springboard and the step; then up the crate
		assertTrue(game.walkRightTo(640));
		// The until result is ignored; it only gives a landing from walkRightTo's jumps time to
		// finish.
		game.until(() -> Actor.player.state == 0, 20);
		walkTo(652);
		game.press(-1);
		assertTrue(game.until(() -> Actor.player.state == 18, 40));
		assertTrue(game.walkRightTo(770));
		walkTo(785);
		// -5 breaks the block as in breakingTheBlockOpensTheBlocker, clearing the way on to 1070.
		game.press(-5);
		assertTrue(game.walkRightTo(1070));
		// The exit goes through screen 14 and then 10, the same pair the first level's exit passes
		// before the next level loads.
		assertTrue(game.until(14, 60));
		assertTrue(game.until(10, 40));
		assertEquals(2, GameCanvas.level);
	}

	@Test
	public void theThrowersBallHitsThePlayer()
	{
		game.startLevel(2);
		walkTo(150);
		assertTrue(game.until(() -> child(2) != null, 60));
		final Actor ball = child(2);
		assertTrue(game.until(() -> ball.frame == 1, 10));
		final int from = ball.posX >> 8;
		game.frame();
		// The thrown ball travels 3 pixels left per frame.
		assertEquals(from - 3, ball.posX >> 8);
		assertTrue(game.until(() -> Actor.player.state == 4, 40));
		assertEquals(18, Actor.player.frame);
		// One hit takes one point from the 4 he starts the level with.
		assertEquals(3, Actor.player.health);
		assertTrue(game.until(() -> ball.frame == 2, 3));
	}

	@Test
	public void theSpawnersRockRollsAtThePlayer()
	{
		at(2, 420);
		assertTrue(game.until(() -> child(12) != null, 50));
		final Actor rock = child(12);
		assertEquals(0, rock.frame);
		final int from = rock.posX >> 8;
		game.frame();
		// The rock rolls 2 pixels left per frame.
		assertEquals(from - 2, rock.posX >> 8);
		assertTrue(game.until(() -> Actor.player.state == 4, 60));
		assertEquals(18, Actor.player.frame);
		assertEquals(3, Actor.player.health);
		// After the hit the rock leaves play within 10 frames.
		assertTrue(game.until(() -> child(12) == null, 10));
	}

	@Test
	public void theMoverPushesTheIdlePlayer()
	{
		at(2, 560);
		walkTo(588);
		final int from = game.x();
		game.frames(5);
		assertEquals(0, Actor.player.frame);
		// The mover shifts the idle player 2 pixels a frame: five frames give from + 10, with
		// frame 0 showing he stands still.
		assertEquals(from + 10, game.x());
		// against the device it stops
		game.frames(20);
		// The expected stop is written as 620 - 4 - 6, that is, x 610.
		assertEquals(620 - 4 - 6, game.x());
	}

	@Test
	public void theDeviceRidesTheCartAndOpensTheGate()
	{
		at(2, 600);
		walkTo(609);
		final Actor device = GameCanvas.actorForRecord(5);
		final Actor cart = GameCanvas.actorForRecord(6);
		final Actor gate = GameCanvas.actorForRecord(8);
		assertEquals(7, device.frame);
		assertEquals(20, gate.frame);
		game.press(-5);
		assertEquals(19, Actor.player.state);
		assertTrue(game.until(() -> Actor.player.frame == 65, 20));
		assertTrue(game.until(() -> gate.frame == 23, 10));
		// Health 0 with frame 7 marks the end of the device's ride on the cart.
		assertTrue(game.until(() -> device.health == 0 && device.frame == 7, 60));
		// the mover's box ends at 688: the cart stops with its box past it, over the roller
		assertEquals(698, cart.posX >> 8);
		assertEquals(cart.posX, device.posX);
		// Device and player ride at exactly the cart's fixed-point x.
		assertEquals(cart.posX, Actor.player.posX);
		game.press(-5);
		assertTrue(game.until(() -> Actor.player.state == 0, 20));
		// Getting out leaves him at 708, ten pixels past the cart at 698.
		assertEquals(708, game.x());
		assertTrue(game.walkRightTo(760));
	}

	@Test
	public void theHookPullsTheBridgeDownOverThePit()
	{
		at(2, 760);
		assertTrue(game.walkRightTo(788));
		game.frame();
		final Actor bridge = GameCanvas.actorForRecord(12);
		assertEquals(17, bridge.frame);
		assertEquals(15, Actor.actionState);
		// Before the pull, column 100 of row 17 is open pit.
		assertEquals(-1, GameCanvas.tileAt(100, 17));
		game.press(-5);
		assertEquals(15, Actor.player.state);
		assertEquals(41, Actor.player.frame);
		assertTrue(game.until(() -> bridge.frame == 18, 10));
		assertEquals(0, Actor.player.state);
		assertTrue(game.until(() -> bridge.frame == 19, 10));
		assertEquals(1, GameCanvas.tileAt(100, 17));
		// The lowered bridge makes columns 100 to 109 of row 17 solid, so the walk to 900 stays on
		// the floor at 136.
		assertEquals(1, GameCanvas.tileAt(109, 17));
		assertTrue(game.walkRightTo(900));
		assertEquals(136, game.y());
	}

	@Test
	public void theHookedRingOpensTheDoor()
	{
		at(2, 960);
		assertTrue(game.walkRightTo(980));
		game.frame();
		final Actor ring = GameCanvas.actorForRecord(14);
		final Actor door = GameCanvas.actorForRecord(16);
		assertEquals(4, ring.frame);
		assertEquals(29, door.frame);
		game.press(-5);
		assertEquals(15, Actor.player.state);
		assertEquals(30, Actor.player.frame);
		assertTrue(game.until(() -> ring.frame == 5, 10));
		assertTrue(game.until(() -> ring.frame == 6, 10));
		assertTrue(game.until(() -> door.frame == 30, 5));
		// Record 15 has no actor once the door starts opening.
		assertNull(GameCanvas.actorForRecord(15));
		assertTrue(game.until(() -> door.frame == 31, 10));
		assertTrue(game.walkRightTo(1100));
	}

	@Test
	public void level2PlaysToItsExit()
	{
		game.startLevel(2);

		// jump the thrower's balls and land on it: stomped (25, a key KIND6 table 9 lacks), it throws no more
		for (int i = 0; i < 300 && game.x() < 300; ++i)
		{
			boolean ball = false;

			for (int j = 0; j < GameCanvas.actorCount; ++j)
			{
				// dx is in pixels; a ball 1 to 39 pixels ahead of the player counts as incoming.
				final int dx = (GameCanvas.actors[j].posX - Actor.player.posX) >> 8;
				ball |= GameCanvas.actors[j].kind == 2 && dx > 0 && dx < 40;
			}

			// He jumps only from standing (state 0); otherwise, mid-air or with no ball near, he
			// keeps holding right.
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
		// Frame 25 is the stomped thrower, which throws no more balls.
		assertEquals(25, GameCanvas.actorForRecord(1).frame);
		assertTrue(game.walkRightTo(590));
		walkTo(609);
		game.press(-5);
		// The device must end its ride at x 698, as in theDeviceRidesTheCartAndOpensTheGate,
		// before -5 gets the player out.
		assertTrue(game.until(() -> GameCanvas.actorForRecord(5).health == 0 && GameCanvas.actorForRecord(5).frame == 7 && GameCanvas.actorForRecord(5).posX >> 8 == 698, 80));
		game.press(-5);
		assertTrue(game.until(() -> Actor.player.state == 0, 20));
		assertTrue(game.walkRightTo(980));
		game.press(-5);
		assertTrue(game.until(() -> GameCanvas.actorForRecord(16).frame == 31, 20));
		assertTrue(game.walkRightTo(1230));
		assertTrue(game.until(14, 60));
		assertTrue(game.until(10, 40));
		// Reaching the exit of level 2 loads level 3.
		assertEquals(3, GameCanvas.level);
	}
}
