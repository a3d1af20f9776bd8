import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Drives the game frame by frame in a headless MicroEmulator context, as the phone would: each
 * frame calls GameCanvas.paint on one 128x160 screen image. GameCanvas keeps its state in statics,
 * so all drivers of a JVM drive the one canvas: each test of a class goes on where the last stopped.
 */
final class GameDriver
{
	private static MainMidlet midlet;
	static GameCanvas canvas;
	static Image screen;
	private static Graphics graphics;

	GameDriver()
	{
		// The emulator, MIDlet and canvas are built only once per JVM; every later driver reuses
		// them.
		if (midlet == null)
		{
			final Common common = emulator();

			// the jad the build writes for the tests gives getAppProperty the MIDlet-Version
			try
			{
				// This reads the test jad into Common's private manifest field, so that
				// getAppProperty can answer.
				final java.lang.reflect.Field jad = Common.class.getDeclaredField("jad");
				jad.setAccessible(true);
				((java.util.jar.Manifest) jad.get(common)).read(new java.io.FileInputStream("target/home/test.jad"));
			}
			catch (final Exception e)
			{
				throw new IllegalStateException(e);
			}

			midlet = new MainMidlet();
			// This must come before the GameCanvas is built, because the emulator context loads
			// resources through the current MIDlet's class.
			MIDletBridge.setCurrentMIDlet(midlet);
			// The screen size matches the 128x160 resizable device that emulator sets up.
			screen = Image.createImage(128, 160);
			graphics = screen.getGraphics();
			canvas = new GameCanvas();
		}
	}

	/** The emulator, set up as org.microemu.app.Headless does, with these arguments added. */
	static Common emulator(final String... args)
	{
		// A memory record store means each JVM starts with no saved progress.
		final ArrayList<String> list = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "160"));
		list.addAll(Arrays.asList(args));
		final Common common = new Common(new EmulatorContext()
		{
			final DisplayComponent display = new NoUiDisplayComponent();
			final InputMethod input = new J2SEInputMethod();
			final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(final String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
			public boolean platformRequest(final String url) { return false; }
		});
		common.initParams(list, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		return common;
	}

	/** One frame of GameCanvas.run: paint once. */
	void frame()
	{
		// Calling paint directly, with no thread, keeps every frame in step with the test.
		canvas.paint(graphics);
	}

	void frames(final int n)
	{
		for (int i = 0; i < n; ++i)
		{
			frame();
		}
	}

	/** A tap: down for one frame, up for one frame. */
	void press(final int keyCode)
	{
		// The key is down for one whole frame so the game sees it, then up for one frame so the
		// next press counts as new.
		hold(keyCode);
		frame();
		release(keyCode);
		frame();
	}

	void hold(final int keyCode)
	{
		canvas.keyPressed(keyCode);
	}

	void release(final int keyCode)
	{
		canvas.keyReleased(keyCode);
	}

	/** Runs frames until the game shows screen, at most max frames; true when it got there. */
	boolean until(final int state, final int max)
	{
		// The screen is checked before each frame, so no frame runs if the game is already there.
		for (int i = 0; i < max && GameCanvas.screenState != state; ++i)
		{
			frame();
		}

		return GameCanvas.screenState == state;
	}

	/** From the start: logo, title, the sound question answered, loading, main menu. */
	void toMenu(final boolean sound)
	{
		// Screen 29 is the sound question: -6 answers yes and -7 answers no. Screen 5 is the main
		// menu.
		until(29, 40);
		press(sound ? -6 : -7);
		until(5, 20);
		frame();
	}

	/** Opens level n from character select, as level select does, and runs its loading. */
	void startLevel(final int n)
	{
		// Screens below 5 come before the main menu.
		if (GameCanvas.screenState < 5)
		{
			toMenu(false);
		}

		// The level is set directly and screen 3 is opened; fire there starts loading, and screen
		// 11 is play.
		GameCanvas.level = n;
		GameCanvas.setScreen(3);
		frame();
		press(-5);
		until(11, 20);
		frame();
		// the enemies' choices are random: a fixed seed makes each run the same
		Actor.random.setSeed(1);
	}

	/** The player's position in pixels. */
	int x()
	{
		// Positions are in 8.8 fixed point: a posX of 6144 is pixel 24.
		return Actor.player.posX >> 8;
	}

	int y()
	{
		return Actor.player.posY >> 8;
	}

	/** Runs frames until the test holds, at most max; true when it does. */
	boolean until(final BooleanSupplier test, final int max)
	{
		for (int i = 0; i < max && !test.getAsBoolean(); ++i)
		{
			frame();
		}

		return test.getAsBoolean();
	}

	/** The first actor of a kind in play, or null. */
	static Actor find(final int kind)
	{
		for (int i = 0; i < GameCanvas.actorCount; ++i)
		{
			if (GameCanvas.actors[i].kind == kind)
			{
				return GameCanvas.actors[i];
			}
		}

		return null;
	}

	/**
	 * Holds right until the player reaches x, jumping where a wall stops it and closing dialogs and
	 * scripts on the way; false if it never gets there.
	 */
	boolean walkRightTo(final int x)
	{
		int last = -1;

		// This is at most 600 steps, each of one to three frames plus any jumps.
		for (int i = 0; i < 600; ++i)
		{
			// a dialog or a script on the way is closed or skipped with the right soft key
			if (GameCanvas.screenState == 19 || GameCanvas.screenState == 20)
			{
				// Right is released before the soft key, so the walk does not carry on under the
				// dialog.
				release(-4);
				press(-7);
				continue;
			}

			// Any other screen, such as a level end or a death, ends the walk and it returns
			// false.
			if (GameCanvas.screenState != 11)
			{
				break;
			}

			final int now = Actor.player.posX >> 8;

			if (now >= x)
			{
				release(-4);
				return true;
			}

			// If the player is standing and has not moved, he is stuck: let go, wait a frame,
			// jump, spend 20 frames in the air, then hold right again.
			if (now == last && Actor.player.state == 0)
			{
				release(-4);
				frame();
				press(-1);
				frames(20);
			}

			last = now;
			hold(-4);
			frame();
		}

		release(-4);
		return false;
	}

	/** The screen's pixel at x, y as 0xAARRGGBB. */
	int pixel(final int x, final int y)
	{
		final int[] rgb = new int[1];
		// One pixel, read into rgb[0].
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}
}
