import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames with colour variants, read from a resource such as /spy or /font_s:
 * u16 frameCount, then per frame u16 x, y, width, height (its rectangle in the image), then u8
 * variantCount and per variant u32 length and that many bytes of PNG, the same frames in the
 * variant's colours. Only the variants made by setRange have an image.
 */
public final class SpriteSheet
{
	// the frame width of the last draw; drawText advances by it
	static int frameWidth;
	// added to y on every draw, for callers that undo their translation around a draw
	static int translateY;

	private short[] frames;
	private byte[][] variantData;
	private Image[] variants;
	private int mode;

	public final void load(final String path)
	{
		try
		{
			final DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			frames = new short[stream.readUnsignedShort() * 4];

			for (int i = 0; i < frames.length; ++i)
			{
				frames[i] = (short) stream.readUnsignedShort();
			}

			// Only the PNG bytes are kept here; each variant image stays null until setRange makes
			// it.
			variantData = new byte[stream.readUnsignedByte()][];
			variants = new Image[variantData.length];

			for (int i = 0; i < variantData.length; ++i)
			{
				variantData[i] = new byte[stream.readInt()];
				stream.readFully(variantData[i]);
			}

			stream.close();
		}
		catch (Exception ex)
		{
		}
	}

	/** Makes the images of the variants from..to that the sheet has. */
	public final void setRange(final int from, final int to)
	{
		// The range is inclusive, and numbers past the last variant are skipped.
		for (int i = from; i <= to && i < variantData.length; ++i)
		{
			// Variants already made are kept, so calling this again costs nothing.
			if (variants[i] == null)
			{
				variants[i] = Image.createImage(variantData[i], 0, variantData[i].length);
			}
		}
	}

	/** Drops the variant images and keeps what was loaded. */
	public final void reset()
	{
		// The variant bytes stay, so setRange can build the images again.
		for (int i = 0; i < variants.length; ++i)
		{
			variants[i] = null;
		}
	}

	public final void release()
	{
		frames = null;
		variantData = null;
		variants = null;
	}

	public final void setMode(final int value)
	{
		mode = value;
	}

	public final void draw(final Graphics graphics, final int frame, final int x, final int y, final int transform)
	{
		// frameWidth is set even when nothing is drawn, so text still advances past a glyph whose
		// variant is not made.
		frameWidth = frames[frame * 4 + 2];

		// If the mode is out of range or its variant is not made yet, nothing is drawn.
		if (mode >= 0 && mode < variants.length && variants[mode] != null)
		{
			graphics.drawRegion(variants[mode], frames[frame * 4], frames[frame * 4 + 1], frameWidth,
					frames[frame * 4 + 3], transform, x, y + translateY, Graphics.TOP | Graphics.LEFT);
		}
	}
}
