import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of /a: the images, boxes, sequences and motion of an actor kind. An entry is
 * u8 source (0..8 the sheet spriteSheets[source], else an image field of GameCanvas, see reset),
 * u8 imageCount, per image s16 x, y (top left from the origin), u16 width, height, u16 sourceX,
 * sourceY (where it lies in an image source; a sheet uses its own frame of that number) and
 * 8 s8 (collision box, then hit box: left, top, right, bottom from the origin),
 * u8 sequenceCount, per sequence u8 frameCount, that many (s8 image, s8 duration) pairs and
 * u8 motion index, then u8 motionCount and per motion s16 velX, velY, accelX, accelY.
 */
public final class Sprite
{
	short[] frameData;
	byte[] boxData;
	byte[][] sequences;
	byte[] frameCounts;
	byte[] sequenceIndex;
	short[] motionTable;
	Image sheetImage;
	SpriteSheet palette;
	private int source;
	private short[] sourceData;

	public final void load(final DataInputStream stream) throws Exception
	{
		source = stream.readUnsignedByte();
		final int images = stream.readUnsignedByte();
		// Four shorts per image (x, y, width, height), so image i starts at i * 4; image 3 starts
		// at 12.
		frameData = new short[images * 4];
		sourceData = new short[images * 2];
		// Eight box bytes per image: the collision box, then the hit box.
		boxData = new byte[images * 8];

		for (int i = 0; i < images; ++i)
		{
			for (int j = 0; j < 4; ++j)
			{
				frameData[i * 4 + j] = stream.readShort();
			}

			sourceData[i * 2] = stream.readShort();
			sourceData[i * 2 + 1] = stream.readShort();
			stream.readFully(boxData, i * 8, 8);
		}

		final int count = stream.readUnsignedByte();
		sequences = new byte[count][];
		frameCounts = new byte[count];
		sequenceIndex = new byte[count];

		for (int i = 0; i < count; ++i)
		{
			frameCounts[i] = stream.readByte();
			// Each frame is an (image, duration) pair, so a sequence of 5 frames takes 10 bytes.
			sequences[i] = new byte[frameCounts[i] * 2];
			stream.readFully(sequences[i]);
			sequenceIndex[i] = stream.readByte();
		}

		// Four shorts per motion: velX, velY, accelX, accelY.
		motionTable = new short[stream.readUnsignedByte() * 4];

		for (int i = 0; i < motionTable.length; ++i)
		{
			motionTable[i] = stream.readShort();
		}
	}

	/** Binds the entry again to its sheet, or to the image GameCanvas now holds for it. */
	public final void reset()
	{
		// At most one of palette and sheetImage is set; a source past the last image field leaves
		// both null, and draw then paints nothing.
		palette = (source < 9) ? GameCanvas.spriteSheets[source] : null;
		// The order of this list fixes the source numbers: 9 is itemImage and 23 is logoImage.
		final Image[] images = { GameCanvas.itemImage, GameCanvas.interfaceImage, GameCanvas.shadowImage,
				GameCanvas.coverImage, GameCanvas.ringImage, GameCanvas.helpImage, GameCanvas.miscImage,
				GameCanvas.backActorImage, GameCanvas.treeImage, GameCanvas.shelfImage, GameCanvas.sandImage,
				GameCanvas.snowImage, GameCanvas.spaceImage, GameCanvas.doorImage, GameCanvas.logoImage };
		sheetImage = (source >= 9 && source - 9 < images.length) ? images[source - 9] : null;
	}

	/** Draws an image with its origin at x, y, mirrored as asked, on the screen. */
	public final void draw(final int image, final int x, final int y, final boolean flipX, final boolean flipY)
	{
		// An image number outside the entry draws nothing.
		if (image < 0 || image * 4 >= frameData.length)
		{
			return;
		}

		final int width = frameData[image * 4 + 2];
		final int height = frameData[image * 4 + 3];
		// A flip mirrors the image around the origin. With x 50, offset 2 and width 16, the image
		// covers 52..68 unflipped and 32..48 flipped.
		final int left = flipX ? x - frameData[image * 4] - width : x + frameData[image * 4];
		final int top = flipY ? y - frameData[image * 4 + 1] - height : y + frameData[image * 4 + 1];
		// Sprite.TRANS_MIRROR is 2 and TRANS_MIRROR_ROT180 is 1; both together are TRANS_ROT180.
		final int transform = (flipX ? 2 : 0) | (flipY ? 1 : 0);
		final Graphics graphics = GameCanvas.screenGraphics;
		// The clip stays set after the draw, so it also applies to whatever is drawn next.
		graphics.setClip(left, top, width, height);

		if (palette != null)
		{
			palette.draw(graphics, image, left, top, transform);
		}
		else if (sheetImage != null)
		{
			graphics.drawRegion(sheetImage, sourceData[image * 2], sourceData[image * 2 + 1], width, height, transform,
					left, top, Graphics.TOP | Graphics.LEFT);
		}
	}
}
