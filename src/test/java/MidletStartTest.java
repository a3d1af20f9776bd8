import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The whole MIDlet starts in MicroEmulator, headless, and its first screen (the logo) runs frames. */
public class MidletStartTest
{
	@Test
	public void logoScreenRuns() throws Exception
	{
		// The loop below only polls fields; it drives no frames itself.
		GameDriver.emulator("MainMidlet").initMIDlet(true);
		int state = 0;
		int timer = 0;
		// Polls for up to 5 s, and stops once the logo screen has left state 0 or its timer has
		// reached 5.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && state == 0 && timer < 5;)
		{
			Thread.sleep(10);
			if (MIDletBridge.getCurrentMIDlet() != null)
			{
				// the emulator loads the game's classes with its own class loader
				final Class<?> game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
				state = get(game, "screenState");
				timer = get(game, "screenTimer");
			}
		}
		assertTrue("screen 0 ran no frames: state " + state + ", timer " + timer, state > 0 || timer >= 5);
	}

	private static int get(final Class<?> c, final String name) throws Exception
	{
		final Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// The fields are static, so no instance is passed.
		return f.getInt(null);
	}
}
