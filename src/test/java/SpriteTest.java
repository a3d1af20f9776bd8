/*
 * Checks Sprite against a hand-built /a entry, and SpriteSheet against the /font_s resource. It
 * draws into GameCanvas.screenGraphics and reads pixels back from GameCanvas.offscreenImage, with
 * alpha masked off.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Sprite and SpriteSheet: an entry read exactly, draw positions with flips and translateY, the variant drawn. */
public class SpriteTest
{
	static final GameDriver game = new GameDriver();

	/** An entry of /a: one image (x -2, y -30, 12x30) with a box, one sequence, one motion. */
	static byte[] entry(final int source) throws Exception
	{
		// Bytes in load order: the source; one image as six shorts (x -2, y -30, 12x30, two zeros)
		// and eight box bytes; one sequence of one frame (image 0, duration 4, then motion 1); and
		// two motions of four shorts each.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(source);
		data.writeByte(1);
		for (final int v : new int[] { -2, -30, 12, 30, 0, 0 })
		{
			data.writeShort(v);
		}
		data.write(new byte[] { -6, -30, 6, 0, 0, -26, 20, -10 });
		data.writeByte(1);
		data.write(new byte[] { 1, 0, 4, 1 });
		data.writeByte(2);
		for (final int v : new int[] { 0, 0, 0, 0, 640, -2048, 0, 256 })
		{
			data.writeShort(v);
		}
		return bytes.toByteArray();
	}

	static int pixel(final int x, final int y)
	{
		final int[] rgb = new int[1];
		GameCanvas.offscreenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static void clear()
	{
		GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
		GameCanvas.screenGraphics.setColor(0);
		GameCanvas.screenGraphics.fillRect(0, 0, 128, 160);
	}

	@Test
	public void loadReadsOneEntryExactly() throws Exception
	{
		final ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(entry(9));
		// A 0x7E byte after the entry must still be unread after load, which proves that load
		// consumes exactly the entry's bytes.
		both.write(new byte[] { 0x7E });
		final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(both.toByteArray()));
		final Sprite sprite = new Sprite();
		sprite.load(stream);
		assertEquals(0x7E, stream.read());
		assertEquals(20, sprite.boxData[6]);
		assertEquals(1, sprite.sequenceIndex[0]);
		// Index 5 is the second short of the second motion, -2048.
		assertEquals(-2048, sprite.motionTable[5]);
	}

	@Test
	public void drawPlacesTheImageByItsOriginAndMirrorsIt() throws Exception
	{
		final Sprite sprite = new Sprite();
		sprite.load(new DataInputStream(new ByteArrayInputStream(entry(9))));
		GameCanvas.itemImage = Image.createImage(12, 30);
		final Graphics graphics = GameCanvas.itemImage.getGraphics();
		graphics.setColor(0xFF0000);
		graphics.fillRect(0, 0, 12, 30);
		sprite.reset();
		clear();
		// The origin offset x -2, y -30 from 50,100 puts the 12x30 image at columns 48 to 59 and
		// rows 70 to 99, so the pixels just outside stay black.
		sprite.draw(0, 50, 100, false, false);
		assertEquals(0xFF0000, pixel(48, 70));
		assertEquals(0xFF0000, pixel(59, 99));
		assertEquals(0, pixel(47, 70));
		assertEquals(0, pixel(59, 100));
		clear();
		// Mirrored in x, the image spans columns 50+2-12 = 40 to 51.
		sprite.draw(0, 50, 100, true, false);
		assertEquals(0xFF0000, pixel(40, 70));
		assertEquals(0, pixel(52, 70));
		clear();
		// Flipped in y, it spans rows 100+30-30 = 100 to 129, below the origin.
		sprite.draw(0, 50, 100, false, true);
		assertEquals(0xFF0000, pixel(48, 129));
		assertEquals(0, pixel(48, 99));
	}

	@Test
	public void sheetDrawsTheVariantOfItsModeAtYPlusTranslateY() throws Exception
	{
		// /font_s: its colours 0 (white) and 2 (yellow) are variants 0 and 2
		final SpriteSheet sheet = new SpriteSheet();
		sheet.load("/font_s");
		sheet.setRange(0, 2);
		clear();
		sheet.setMode(2);
		// translateY is static and shared by every sheet, so it is set back to 0 straight after
		// the draw; the glyph asked for at y 6 lands at 148.
		SpriteSheet.translateY = 142;
		sheet.draw(GameCanvas.screenGraphics, 10, 20, 6, 0);
		SpriteSheet.translateY = 0;
		assertEquals(3, SpriteSheet.frameWidth);
		assertEquals(0, pixel(20, 6));
		assertEquals(0xFFE000, pixel(20, 148));
		sheet.setMode(0);
		sheet.draw(GameCanvas.screenGraphics, 10, 20, 6, 0);
		assertEquals(0xFFFFFF, pixel(20, 6));
		// a variant not made by setRange draws nothing
		clear();
		// setRange(0, 2) made only variants 0 to 2, so mode 3 leaves the 0x123456 fill untouched.
		sheet.setMode(3);
		GameCanvas.screenGraphics.setColor(0x123456);
		GameCanvas.screenGraphics.fillRect(0, 0, 128, 160);
		sheet.draw(GameCanvas.screenGraphics, 10, 20, 6, 0);
		assertEquals(0x123456, pixel(20, 6));
	}
}
