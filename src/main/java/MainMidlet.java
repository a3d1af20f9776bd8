import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the host starts: it shows the game canvas and runs its frame loop on a thread. */
public final class MainMidlet extends MIDlet
{
	static MainMidlet midlet;

	public MainMidlet()
	{
		midlet = this;
	}

	protected final void startApp()
	{
		// startApp runs again after each pause, so this check stops a resume from making a second
		// canvas and frame loop.
		if (Display.getDisplay(this).getCurrent() == null)
		{
			final GameCanvas canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected final void pauseApp()
	{
	}

	public final void destroyApp(final boolean unconditional)
	{
		notifyDestroyed();
	}
}
