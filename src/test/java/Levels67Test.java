import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Levels 6 and 7 and the ending, played with the keys; each test starts its level afresh. */
public class Levels67Test
{
	/**
	 * One driver serves every test in the class; startLevel comes first in each test.
	 */
	static final GameDriver game = new GameDriver();

	/**
	 * A negative id matches any actor of the kind. Otherwise the actor must match both kind and
	 * id. Returns the first match or null.
	 */
	private static Actor find(final int kind, final int id)
	{
		for (int i = 0; i < GameCanvas.actorCount; ++i)
		{
			if (GameCanvas.actors[i].kind == kind && (id < 0 || GameCanvas.actors[i].id == id))
			{
				return GameCanvas.actors[i];
			}
		}

		return null;
	}

	/** Holds a direction until the player reaches x or stops, then lets go. */
	private static void walk(final int key, final int to)
	{
		game.hold(key);

		// Three exits: x is reached (moving right for -4, left for any other key), eight frames in
		// a row pass without movement, or 300 frames pass.
		for (int i = 0, still = 0; i < 300 && (key == -4 ? game.x() < to : game.x() > to) && still < 8; ++i)
		{
			final int last = game.x();
			game.frame();
			still = game.x() == last ? still + 1 : 0;
		}

		game.release(key);
		// One more frame after the release, so the next step starts with no key held.
		game.frame();
	}

	/** A jump the facing way, to its landing. */
	private static void jump()
	{
		// Twenty frames pass with no check that the jump has landed.
		game.press(-1);
		game.frames(20);
	}

	/** The record flags the level keeps in its script data (8 visible, 16 dead). */
	private static int flags(final int record)
	{
		// Byte 4 past the record's offset holds its flags.
		return GameCanvas.recordData[GameCanvas.recordOffsets[record] + 4];
	}

	/** Level 6 from the start: the block broken, door A opened, the hazard jumped, the arena. */
	private static Actor toTheArena()
	{
		// Each step needs the one before it: the block must be broken by the fire press before the
		// walk can reach 352.
		walk(-4, 400);
		game.press(-5);
		walk(-4, 352);
		jump();
		assertTrue(game.walkRightTo(560));
		// the zone pins the camera: the boss fights; jump the left wall into the corner, face it
		walk(-3, 546);
		jump();
		game.press(-4);
		// Returns null if the boss (kind 5, id 11) has no actor.
		return find(5, 11);
	}

	/** Fires while the boss is stunned or hurt; true once it was hit with its health bar drawn. */
	private static boolean fightUntil(final Actor boss, final int health)
	{
		boolean bar = false;

		// At most 1500 frames. The loop fires only while the boss shows seq 30 or 4 and otherwise
		// lets frames pass.
		for (int i = 0; i < 1500 && boss.health > health; ++i)
		{
			// The pixel is read only when moveFlags has 0x400 and moveKind is 3. Its screen x is
			// world x minus cameraX, and 0xFFFFEE00 is opaque ARGB.
			if (boss.frame == 30 || boss.frame == 4)
			{
				// the bar: a yellow frame from 12 px left of the boss, 30 px above its feet
				bar |= (boss.moveFlags & 0x400) != 0 && boss.moveKind == 3
						&& game.pixel((boss.posX >> 8) - GameCanvas.cameraX + 8, (boss.posY >> 8) - GameCanvas.cameraY - 30) == 0xFFFFEE00;
				game.press(-5);
			}
			else
			{
				game.frame();
			}
		}

		return bar;
	}

	@Test
	public void theBlockBreaksUnderAttacks()
	{
		game.startLevel(6);
		walk(-4, 400);
		// stopped at the block's left face
		assertEquals(185, game.x());
		final Actor block = find(15, 2);
		assertEquals(16, block.frame);
		game.press(-5);
		assertEquals(17, block.frame);
		game.frames(4);
		assertNull(find(15, 2));
		// Flag 16 is set on record 2 once the block breaks.
		assertEquals(16, flags(2) & 16);
		walk(-4, 250);
		// A delta of 3 accepts 247 to 253.
		assertEquals(250, game.x(), 3);
	}

	@Test
	public void thePlateOpensDoorA()
	{
		game.startLevel(6);
		walk(-4, 400);
		game.press(-5);
		walk(-4, 270);
		final Actor plate = find(19, 5);
		final Actor door = find(16, 4);
		assertEquals(5, plate.frame);
		assertEquals(3, door.frame);
		// Stepping onto the plate turns it to seq 8 and the door to seq 21.
		walk(-4, 300);
		assertEquals(8, plate.frame);
		assertEquals(21, door.frame);
		walk(-4, 352);
		assertEquals(352, game.x(), 3);
	}

	@Test
	public void theHazardHurtsWithABlinkAndKnocksBack()
	{
		game.startLevel(6);
		walk(-4, 400);
		game.press(-5);
		game.hold(-4);

		// At most 100 frames, ending at the first health loss.
		for (int i = 0; i < 100 && Actor.player.health == 4; ++i)
		{
			game.frame();
		}

		game.release(-4);
		assertEquals(3, Actor.player.health);
		assertEquals(4, Actor.player.state);
		assertEquals(18, Actor.player.frame);
		// sightRight counts down and reaches 0 within 12 frames.
		assertTrue(Actor.player.sightRight > 0);
		game.frames(12);
		assertEquals(0, Actor.player.sightRight);
		walk(-3, 352);
		game.press(-4);
		jump();
		assertEquals(3, Actor.player.health);
		// The jump from 352 facing right clears the hazard: health stays at 3 and x passes 390.
		assertTrue(game.x() > 390);
	}

	@Test
	public void theBossIsPinnedStunnedByItsChargeIntoTheWallAndHitWithItsBarShown()
	{
		game.startLevel(6);
		final Actor boss = toTheArena();
		assertNotNull(boss);
		assertTrue(GameCanvas.cameraLocked);
		// Camera and player are both pinned at x 520.
		assertEquals(520, GameCanvas.cameraX);
		assertEquals(520, game.x());
		assertEquals(24, boss.health);

		for (int i = 0; i < 300 && boss.frame != 30; ++i)
		{
			game.frame();
		}

		// it rammed the wall beside the player and is stunned
		assertEquals(30, boss.frame);
		// The boss stops at 536, 16 px right of the player.
		assertEquals(536, boss.posX >> 8);
		assertEquals(4, Actor.player.health);
		assertTrue(fightUntil(boss, 20));
		assertTrue(boss.health <= 20);
	}

	@Test
	public void theBossFoughtToItsEndOpensDoorBFreesTheCameraAndTheExitEndsTheLevel()
	{
		game.startLevel(6);
		final Actor boss = toTheArena();
		final Actor door = find(16, 12);
		fightUntil(boss, 0);
		assertEquals(3, door.frame);
		game.frames(20);
		// the corpse is saved dead, the trigger opens door B and kills the zone
		assertEquals(16, flags(11) & 16);
		// Within 20 frames door B goes from seq 3 to 0.
		assertEquals(0, door.frame);
		assertFalse(GameCanvas.cameraLocked);
		assertTrue(game.walkRightTo(760));
		assertTrue(game.until(14, 60));
		assertTrue(game.until(11, 80));
		assertEquals(7, GameCanvas.level);
	}

	/** Puts the player on the upper floor over the start of level 6 at x, the camera following. */
	private static void upstairs(final int x)
	{
		Actor.player.posX = x << 8;
		Actor.player.posY = 72 << 8;
		game.until(() -> GameCanvas.cameraX >= x - 44, 30);
	}

	@Test
	public void theSignOfType4StartsAFlightThatTheCellsOfType2End()
	{
		game.startLevel(6);
		walk(-4, 40);
		game.press(-5);
		assertEquals(23, Actor.player.state);
		assertTrue(GameCanvas.cameraFixed);
		// the take-off lifts the player 42 px, then he drifts the way he faces
		assertTrue(game.until(() -> Actor.player.frame == 40, 10));
		// 136 - 42 = 94.
		assertEquals(94, game.y());
		game.frames(4);
		assertTrue(game.x() > 41);
		// up rises 3 px a tick under the upper floor's ledge; right keeps the rise
		game.hold(-1);
		game.frames(12);
		game.release(-1);
		assertEquals(37, Actor.player.frame);
		// Twelve frames of up at 3 px each: 94 - 36 = 58.
		assertEquals(58, game.y());
		game.hold(-4);
		game.frame();
		assertEquals(36, Actor.player.frame);
		// One more frame with right held rises another 3 px, to 55.
		assertEquals(55, game.y());
		// the column of cells 2 ends it: a fall onto the upper floor
		assertTrue(game.until(() -> Actor.player.state != 23, 10));
		game.release(-4);
		assertEquals(3, Actor.player.state);
		// cameraFixed clears when the flight ends.
		assertFalse(GameCanvas.cameraFixed);
		assertTrue(game.until(() -> Actor.player.state == 0, 20));
		assertEquals(72, game.y());
	}

	@Test
	public void theSignOfType3StartsAHoverThroughTheCellsOfType14ThatEndsOnLanding()
	{
		game.startLevel(6);
		upstairs(80);
		// the wall of cells 14 stops a walk at the sign
		walk(-4, 120);
		assertEquals(97, game.x());
		game.press(-5);
		assertEquals(11, Actor.player.state);
		assertTrue(game.until(() -> Actor.player.frame == 35, 10));
		// The hover lifts 42 px here as well: 72 - 42 = 30.
		assertEquals(30, game.y());
		// up slows the fall to half a pixel a tick; alone it would be 2
		game.hold(-1);
		game.frames(10);
		game.release(-1);
		// Ten frames at half a pixel add 5, so 30 + 5 = 35, within 36; at 2 px a frame it would be
		// 50.
		assertTrue(game.y() <= 36);
		// right steers through the wall to a landing past it
		game.hold(-4);
		assertTrue(game.until(() -> Actor.player.state != 11, 40));
		game.release(-4);
		assertEquals(0, Actor.player.state);
		assertEquals(72, game.y());
		assertTrue(game.x() - 6 > 119);
	}

	@Test
	public void theSeesawSlidesThePlayerDownItsPlankAndThrowsHimWhenItsPartnerComesDown()
	{
		game.startLevel(6);
		upstairs(130);
		final Actor seesaw = find(19, 19);
		final Actor partner = find(15, 18);
		game.hold(-4);
		assertTrue(game.until(() -> Actor.player.state == 24, 20));
		game.release(-4);
		assertEquals(61, Actor.player.frame);
		// on the plank from its top left corner (160, 56) down to its origin (192, 72), a step at
		// each of his sequences; his height follows a tick later
		int top = partner.posY;

		// top keeps the partner's highest point, which is its smallest posY.
		for (int last = game.x(); Actor.player.state == 24; last = game.x())
		{
			game.frame();
			top = Math.min(top, partner.posY);

			if (game.x() == last)
			{
				// Integer division: at x 160 the height is 72 - 16 = 56, and at 192 it is 72. It
				// is checked only on frames where x did not change, with 1 px slack.
				assertEquals(72 - (192 - last) / 2, game.y(), 1);
			}
		}

		// the partner hopped 50 px and came down at the top end; the player is thrown on
		assertEquals(6, top >> 8);
		// The hop went from 56 up to 6, which is 50 px.
		assertEquals(56, partner.posY >> 8);
		assertEquals(7, Actor.player.state);
		assertEquals(64, Actor.player.frame);
		assertEquals(191, game.x());
		assertTrue(game.until(() -> Actor.player.state == 0, 40));
		assertEquals(72, game.y());
		assertTrue(game.x() > 230);
		// clear of the plank, not caught again
		game.frames(10);
		// The player stays in state 0 and the seesaw stays at seq 0.
		assertEquals(0, Actor.player.state);
		assertEquals(0, seesaw.frame);
	}

	@Test
	public void theBallJumpedOnRollsWithThePlayerBalancedByTheKeysUntilTheKerbStopsIt()
	{
		game.startLevel(6);
		upstairs(212);
		final Actor ball = find(15, 20);
		game.press(-1);
		assertTrue(game.until(() -> Actor.player.state == 18, 30));
		assertEquals(12, ball.frame);
		assertSame(ball, GameCanvas.focusActor);
		// the rider drifts the way lineX says; the other key puts him back on top
		int balanced = 0;

		// Releases the key lineX does not ask for and holds the other. lineX > 0 holds -3, as in
		// the sled tests.
		for (int i = 0; i < 60 && ball.frame == 12; ++i)
		{
			game.release(Actor.lineX > 0 ? -4 : -3);
			game.hold(Actor.lineX > 0 ? -3 : -4);
			game.frame();
			// A frame counts as balanced when tickCount is -8 and the player is at the ball's
			// exact x; at least two such frames are required.
			balanced += Actor.player.tickCount == -8 && Actor.player.posX == ball.posX ? 1 : 0;
			assertEquals(18, Actor.player.state);
		}

		game.release(-3);
		game.release(-4);
		assertTrue(balanced >= 2);
		// the kerb stops the ball; a jump leaves it, the camera follows the player again, and he lands
		// short of the hazard
		assertEquals(11, ball.frame);
		assertEquals(267, ball.posX >> 8);
		assertEquals(0, Actor.player.frame);
		game.press(-1);
		assertEquals(1, Actor.player.state);
		// The jump press hands focusActor back to the player at once.
		assertSame(Actor.player, GameCanvas.focusActor);
		final int health = Actor.player.health;
		assertTrue(game.until(() -> Actor.player.state == 0, 40));
		assertEquals(health, Actor.player.health);
		// by closed door A: it stops him, he walks away onto the plate, and it lets him through
		final Actor door = find(16, 4);
		walk(-4, 352);
		assertEquals(3, door.frame);
		assertTrue(game.x() < 340);
		walk(-3, 300);
		assertEquals(8, find(19, 5).frame);
		assertEquals(21, door.frame);
		walk(-4, 352);
		assertEquals(352, game.x(), 3);
	}

	/** Level 7: up over the pillars and the hazards, down to the exit; the ending follows. */
	private static void flyToTheExit()
	{
		game.hold(-1);
		game.frames(12);
		game.release(-1);

		// At most 300 frames while screenState stays 11. From x 1000 on, down is held for the
		// descent to the exit.
		for (int i = 0; i < 300 && GameCanvas.screenState == 11; ++i)
		{
			if (game.x() >= 1000)
			{
				game.hold(-2);
			}

			game.frame();
			// Health is checked every frame, so the route must take no hit.
			assertEquals(4, Actor.player.health);
		}

		game.release(-2);
	}

	@Test
	public void theAutoScrollRunFliesOverThePillarsToTheExit()
	{
		game.startLevel(7);
		assertEquals(8, Actor.player.state);
		assertEquals(36, Actor.player.frame);
		final int camera = GameCanvas.cameraX;
		game.hold(-1);
		game.frames(5);
		assertEquals(37, Actor.player.frame);
		assertTrue(Actor.player.posY >> 8 < 125);
		game.release(-1);
		game.frame();
		assertEquals(36, Actor.player.frame);
		// Six frames move the camera 24 px, 4 px a frame, whether up is held or not.
		assertEquals(camera + 24, GameCanvas.cameraX);
		flyToTheExit();
		assertEquals(14, GameCanvas.screenState);
		assertEquals(65, Actor.player.frame);
	}

	@Test
	public void theDroneFliesInFromBehindAndBeamsAtItsWaypoint()
	{
		game.startLevel(7);
		final Actor drone = find(5, 7);
		assertEquals(15, drone.frame);
		// over the first pillars, then low past the third: the trigger there wakes the drone behind the view
		game.hold(-1);
		game.frames(12);
		game.release(-1);
		assertTrue(game.until(() -> game.x() >= 660, 200));
		game.hold(-2);
		assertTrue(game.until(() -> drone.frame == 11, 10));
		game.release(-2);
		// The drone wakes left of the camera's left edge.
		assertTrue(drone.posX >> 8 < GameCanvas.cameraX);
		// it comes in and follows the run up and down
		assertTrue(game.until(() -> drone.frame == 13, 20));
		assertTrue(drone.posX >> 8 >= GameCanvas.cameraX);
		// the waypoint (record 9) makes it charge and beam
		assertTrue(game.until(() -> drone.frame == 16, 40));
		game.frame();
		// Record 9's actor is gone one frame after the drone reaches seq 16.
		assertNull(find(9, 9));
		assertTrue(game.until(() -> drone.frame == 17, 10));
		assertEquals(4, Actor.player.health);
		assertTrue(game.until(() -> Actor.player.health == 3, 12));
		// one beam (p6 0), then it flies off for good
		assertTrue(game.until(() -> drone.frame == 18, 12));
		assertTrue(game.until(() -> find(5, 7) == null, 20));
		// Flag 16 of record 7 is set once the drone has left.
		assertEquals(16, flags(7) & 16);
	}

	private static boolean nearAHazard()
	{
		for (int i = 0; i < GameCanvas.actorCount; ++i)
		{
			if (GameCanvas.actors[i].kind == 15 && Math.abs((GameCanvas.actors[i].posX >> 8) - game.x()) < 30)
			{
				return true;
			}
		}

		return false;
	}

	@Test
	public void aDeathRestoresTheRecordsAndThePlayerReturnsAtTheCheckpoint()
	{
		game.startLevel(7);
		final int score = Actor.score;

		for (int i = 0; i < 60 && Actor.score == score; ++i)
		{
			game.frame();
		}

		// the pickup is taken and its record saved gone
		assertEquals(score + 1, Actor.score);
		game.frames(5);
		// Flag 8 of record 2 is cleared after the pickup is taken.
		assertEquals(0, flags(2) & 8);
		// with no key the run crashes into the pillars and the hazards, each blinking
		int health = 4;
		// No key is held. The loop runs at most 300 frames, until health reaches 0.
		boolean hazard = false;

		for (int i = 0; i < 300 && Actor.player.health > 0; ++i)
		{
			game.frame();

			if (Actor.player.health < health)
			{
				health = Actor.player.health;
				// A health loss counts as a hazard hit only while the blink runs and a kind 15
				// actor is within 30 px.
				hazard |= Actor.player.sightRight > 0 && nearAHazard();
			}
		}

		assertTrue(hazard);
		// the death: its sequence, the camera held, the fade
		assertEquals(72, Actor.player.frame);
		assertTrue(GameCanvas.cameraLocked);
		game.frames(10);
		assertTrue(GameCanvas.deathSequence);

		for (int i = 0; i < 100 && Actor.player.state != 8; ++i)
		{
			game.frame();
		}

		// back at the checkpoint, every record as loaded: the pickup is there again
		assertEquals(160, game.x(), 2);
		assertEquals(4, Actor.player.health);
		assertEquals(36, Actor.player.frame);
		// Flag 8 is back on record 2 after the death.
		assertEquals(8, flags(2) & 8);

		for (int i = 0; i < 60 && Actor.score == score + 1; ++i)
		{
			game.frame();
		}

		// The score rises again, so the restored pickup can be taken a second time.
		assertEquals(score + 2, Actor.score);
	}

	@Test
	public void theEndingShowsTheDialogsTheCreditsAndReturnsToTheMainMenu()
	{
		game.startLevel(7);
		flyToTheExit();
		assertTrue(game.until(16, 40));
		assertEquals(8, GameCanvas.level);
		assertEquals(70, Actor.dialogActor.sightLeft);
		game.frames(5);
		game.press(-5);
		assertEquals(71, Actor.dialogActor.sightLeft);
		game.frames(5);
		game.press(-5);
		assertEquals(18, GameCanvas.screenState);
		assertEquals(77, Actor.dialogActor.sightLeft);

		// 77 to 80 turn by themselves
		for (int i = 0; i < 60 && Actor.dialogActor.sightLeft < 80; ++i)
		{
			game.frame();
		}

		assertEquals(80, Actor.dialogActor.sightLeft);
		game.frames(20);
		// Seq 80 stays over 20 frames, so from here each page waits for a press.
		assertEquals(80, Actor.dialogActor.sightLeft);

		// Three presses, five frames apart, pass the remaining dialogs.
		for (int i = 0; i < 3; ++i)
		{
			game.frames(5);
			game.press(-5);
		}

		// the credits, a page at a time, then the main menu
		assertEquals(6, GameCanvas.screenState);
		assertTrue(game.until(5, 100));
	}
}
