import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources, in their plainest working form, into src/main/resources.
 * Every image is one flat colour. Run from the repository root: java tools/MakeResources.java
 * Formats: Sprite.java (/a entries), SpriteSheet.java (sheets), GameCanvas (/s, /p, /c, /sound.bin).
 */
public class MakeResources
{
	/**
	 * The path is relative to the working directory, so the tool must run from the repository
	 * root.
	 */
	static File out = new File("src/main/resources");

	public static void main(String[] args) throws IOException
	{
		// The folder must exist before any FileOutputStream opens a file in it.
		out.mkdirs();
		images();
		sheets();
		write("/a", spriteTable());
		write("/s", texts());
		write("/sound.bin", sounds());
		// Levels writes /p and /c through write() and sectioned() of this class.
		Levels.write();
	}

	// ---- images: one flat colour each, of the size the code draws from them
	static void png(String name, int w, int h, int rgb) throws IOException
	{
		ImageIO.write(flat(w, h, rgb), "png", new File(out, name));
	}

	static BufferedImage flat(int w, int h, int rgb)
	{
		// TYPE_INT_RGB has no alpha, so every pixel is opaque.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, rgb);
		return image;
	}

	static void images() throws IOException
	{
		png("icon.png", 16, 16, 0xC02080);
		// The logo colour is the one StartTest reads at the screen centre.
		png("gameloft.png", 64, 32, 0xE0E0E0);
		png("splash.png", 128, 160, 0x402060);
		png("loading_1.png", 5, 9, 0xFFD000);
		png("loading_2.png", 112, 9, 0x808080);
		// image sources of the sprite entries (Sprite.reset lists them in this order from 9)
		String[] names = { "item", "interface", "shadow", "cover", "ring", "help", "misc", "backactor", "tree", "shelf",
				"sand", "snow", "space", "door", "woohp" };
		int[] colours = { 0xFFE040, 0x40C0FF, 0x202020, 0x606060, 0xFFFFFF, 0xFF8000, 0xA07040, 0x705030, 0x208020,
				0x806040, 0xE0C080, 0xF0F0FF, 0x101040, 0x4060A0, 0x6080A0 };
		// names[i] is image source 9 + i: item is 9, interface 10, ring 13, misc 15, woohp 23.
		// These must match SOURCES.
		for (int i = 0; i < names.length; i++)
			png(names[i] + ".png", 128, 128, colours[i]);
		int[] kits = { 0x304060, 0x806040, 0x5070A0, 0xE0E0F0, 0x201830, 0x708090 };
		// i = 0..5 gives tilekit1_b, tilekit1_f, tilekit2_b, up to tilekit3_f, each a 128x16
		// strip.
		for (int i = 0; i < 6; i++)
			png("tilekit" + (i / 2 + 1) + (i % 2 == 0 ? "_b" : "_f") + ".png", 128, 16, kits[i]);
	}

	// ---- sheets: u16 frames, per frame u16 x, y, w, h, u8 variants, per variant u32 length + PNG
	static final int[][] SHEET_COLOURS = {
			{ 0xD02020, 0x2040D0, 0x20A040, 0xFF8080, 0x8080FF }, // spy: the three characters, then the echoes
			{ 0xF0C000, 0xF0C000, 0xF0C000 }, { 0xFFFF80 }, { 0xC0A060 }, { 0xC0B090 }, { 0x303030 }, { 0x600060 },
			{ 0xFFFFFF, 0x000000, 0xFFE000, 0xC8C8C8, 0x202040, 0xFF8000 }, // font_s colours 0..5
			{ 0xFFFFFF, 0x000000 } };
	/**
	 * SHEETS[s] is sheet source s. SHEET_COLOURS[s] holds one colour per variant, in the same
	 * order.
	 */
	static final String[] SHEETS = { "spy", "hair", "combo", "weapon", "mummy", "ninja", "spider", "font_s", "font_b" };

	static void sheets() throws IOException
	{
		// There is one sheet per source 0..8. Its frames are the images of the first kind with
		// that source, so sheet frame i is that entry's image i.
		for (int s = 0; s < 9; s++)
		{
			int kind = 0;
			// Every source 0..8 must appear in SOURCES, or this loop runs past the end of the
			// array.
			while (SOURCES[kind] != s)
				kind++;
			Entry e = entry(kind);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			int count = e.images.size();
			data.writeShort(count);
			// Frames sit side by side on row 0. The strip is as wide as their widths summed and as
			// high as the tallest, at least 1.
			int x = 0, h = 1;
			for (short[] image : e.images)
			{
				data.writeShort(x);
				data.writeShort(0);
				data.writeShort(image[2]);
				data.writeShort(image[3]);
				// The zero-width glyphs 64 and 66 add nothing. font_s is 92 x 3 = 276 px by 5 px,
				// and font_b is 94 x 5 = 470 px by 7 px.
				x += image[2];
				h = Math.max(h, image[3]);
			}
			data.writeByte(SHEET_COLOURS[s].length);
			for (int c : SHEET_COLOURS[s])
			{
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// Math.max keeps a strip with no frames 1 px wide, since a BufferedImage cannot
				// have width 0.
				ImageIO.write(flat(Math.max(x, 1), h, c), "png", png);
				// The u32 length comes first, so each PNG can be split from the next.
				data.writeInt(png.size());
				png.writeTo(data);
			}
			write("/" + SHEETS[s], bytes.toByteArray());
		}
	}

	// ---- /a: the sprite entries, one per actor kind
	static class Entry
	{
		int source;
		List<short[]> images = new ArrayList<>();
		List<byte[]> sequences = new ArrayList<>();
		List<short[]> motions = new ArrayList<>();

		Entry(int source)
		{
			this.source = source;
			// Motion 0 is all zeros, so a sequence given motion 0 does not move.
			motions.add(new short[4]);
		}

		/** An image: top left from the origin, size, then collision and hit box (l, t, r, b). */
		int image(int x, int y, int w, int h, int... boxes)
		{
			// Slots 4..11 hold the collision l, t, r, b, then the hit l, t, r, b. Boxes that are
			// not given stay 0.
			short[] image = new short[12];
			image[0] = (short) x;
			image[1] = (short) y;
			image[2] = (short) w;
			image[3] = (short) h;
			for (int i = 0; i < boxes.length; i++)
				image[4 + i] = (short) boxes[i];
			images.add(image);
			// Returns the image's index, which seq() takes as a frame's image.
			return images.size() - 1;
		}

		int motion(int velX, int velY, int accelX, int accelY)
		{
			// Units are 1/256 px per tick: 512 is 2 px a tick, as the sled shows, and an accel of
			// 256 adds 1 px a tick each tick.
			motions.add(new short[] { (short) velX, (short) velY, (short) accelX, (short) accelY });
			return motions.size() - 1;
		}

		/** Sequence number n: its motion index and its (image, duration) pairs. */
		void seq(int n, int motion, int... frames)
		{
			// Pads with null up to n. Every gap must be filled by seq or fill before bytes().
			while (sequences.size() <= n)
				sequences.add(null);
			byte[] s = new byte[frames.length + 1];
			for (int i = 0; i < frames.length; i++)
				s[i] = (byte) frames[i];
			// The motion index is stored last, after the (image, duration) pairs.
			s[frames.length] = (byte) motion;
			sequences.set(n, s);
		}

		/** Fills sequences 0..count-1 that are not set with one still frame of image. */
		Entry fill(int count, int image)
		{
			for (int i = 0; i < count; i++)
				if (i >= sequences.size() || sequences.get(i) == null)
					seq(i, 0, image, 4);
			return this;
		}

		byte[] bytes() throws IOException
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeByte(source);
			data.writeByte(images.size());
			for (short[] image : images)
			{
				for (int i = 0; i < 6; i++)
					data.writeShort(i < 4 ? image[i] : 0);
				for (int i = 4; i < 12; i++)
					data.writeByte(image[i]);
			}
			// Counts are single bytes, so there are at most 255 images, sequences and motions.
			data.writeByte(sequences.size());
			for (byte[] s : sequences)
			{
				// The pair count: seq(1, walk, body, 4, body, 4) stores 5 bytes, which is 2 pairs.
				data.writeByte((s.length - 1) / 2);
				data.write(s, 0, s.length - 1);
				// A gap that seq left null throws NullPointerException here.
				data.writeByte(s[s.length - 1]);
			}
			data.writeByte(motions.size());
			for (short[] m : motions)
				for (short v : m)
					data.writeShort(v);
			return bytes.toByteArray();
		}
	}

	// sheet or image source of each kind: 0..8 the sheets, 9.. the image fields (see Sprite.reset)
	static final int[] SOURCES = { 0, 1, 3, 2, 5, 6, 4, 7, 8, 13, 15, 15, 15, 15, 20, 22, 22, 9, 15, 22, 16, 15, 10, 16,
			17, 14, 12, 12, 23, 11 };
	/**
	 * Both fonts have 94 glyph images.
	 */
	static final int FONT_GLYPHS = 94;

	static Entry entry(int kind)
	{
		// SOURCES[kind] picks the sheet (0..8) or the image field (9 and up) that the entry draws
		// from. Kinds 0..29 are the 30 entries of /a.
		Entry e = new Entry(SOURCES[kind]);
		switch (kind)
		{
		case 7:
		case 8:
			// fonts: one image per glyph; the small font is 3x5, the big one 5x7
			// (small font 64 and 66 switch colour and take no width)
			for (int i = 0; i < FONT_GLYPHS; i++)
				e.image(0, 0, kind == 7 && (i == 64 || i == 66) ? 0 : kind == 7 ? 3 : 5, kind == 7 ? 5 : 7);
			// fill(1, 0) gives the single sequence that bytes() needs.
			return e.fill(1, 0);
		case 22:
		{
			// interface: HUD, faces, character select, dialog box and portraits
			int line = e.image(0, -18, 128, 2);
			int hud = e.image(0, -8, 24, 8);
			int heart = e.image(0, 0, 6, 6);
			int face = e.image(0, -16, 16, 16);
			int select = e.image(0, -24, 22, 24);
			int box = e.image(0, -34, 128, 28);
			int portrait = e.image(0, -24, 24, 24);
			int actor = e.image(-6, -24, 12, 24);
			e.seq(0, 0, line, 4);
			e.seq(41, 0, hud, 4);
			e.seq(37, 0, heart, 4);
			for (int c = 0; c < 3; c++)
			{
				e.seq(4 + c, 0, select, 4);
				// 7 + c alternates select and line every 2 ticks.
				e.seq(7 + c, 0, select, 2, line, 2);
				// Each character c has faces at 10, 19, 28, 31 and 34, plus c.
				for (int base : new int[] { 10, 19, 28, 31, 34 })
					e.seq(base + c, 0, face, 6);
			}
			e.seq(39, 0, box, 4);
			e.seq(40, 0, actor, 4);
			return e.fill(45, portrait);
		}
		case 28:
			// cutscene backdrops, drawn at 64,61 between the bars: 0 the intro, 1 the outro
			e.image(-64, -37, 128, 74);
			e.image(-64, -37, 128, 74);
			return e.fill(1, 0);
		default:
			// Every other kind is built by Levels.entry.
			return Levels.entry(kind, e);
		}
	}

	static byte[] spriteTable() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// 30 entries, one per kind, each after a u16 byte length.
		data.writeShort(30);
		for (int i = 0; i < 30; i++)
		{
			byte[] b = entry(i).bytes();
			data.writeShort(b.length);
			data.write(b);
		}
		return bytes.toByteArray();
	}

	// ---- /s: the texts, as glyph codes
	static final int FONT_BOUNDARY = 83;

	/** Glyph codes: 0-9 digits, 10-35 A-Z, -2 space, -1 line break, | ends a page, @ and # colour. */
	static byte[] glyphs(String s)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The text is upper-cased first, so lower case maps to the letters 10..35.
		for (char c : s.toUpperCase().toCharArray())
		{
			// Punctuation maps to ? 36, ! 40, ',' 41, - 42, ' 43, . 49, | 39, @ 64, # 66 and % -3.
			// Any other character becomes -2, a space. write() keeps the low 8 bits, so -2 is
			// stored as 0xFE.
			if (c >= '0' && c <= '9')
				b.write(c - '0');
			else if (c >= 'A' && c <= 'Z')
				b.write(c - 'A' + 10);
			else
				b.write(" \n?!,-'.|@#%".indexOf(c) < 0 ? -2
						: new int[] { -2, -1, 36, 40, 41, 42, 43, 49, 39, 64, 66, -3 }[" \n?!,-'.|@#%".indexOf(c)]);
		}
		// For example, "A1." gives 10, 1, 49.
		return b.toByteArray();
	}

	static byte[] dialog(int speaker, int expression, String s)
	{
		byte[] text = glyphs(s);
		// Three header bytes: speaker, expression and an unused zero.
		byte[] b = new byte[text.length + 3];
		b[0] = (byte) speaker;
		b[1] = (byte) expression;
		System.arraycopy(text, 0, b, 3, text.length);
		return b;
	}

	static byte[] texts() throws IOException
	{
		// There are 103 texts. An index left unset stays null and becomes empty below.
		byte[][] t = new byte[103][];
		String[] plain = new String[103];
		// The five 0 glyphs before % leave room for the version: the game writes 1.0.0 over them,
		// with % as the -3 mark after them. Each | ends an About page.
		plain[0] = "Action game\nVersion 00000% |Keys: arrows move, fire attacks.|Made with plain art.";
		plain[1] = "Action game";
		plain[2] = "";
		plain[3] = "Arrows or 2 4 6 8 move. Up jumps. Fire or 5 attacks. Left soft key pauses.";
		plain[4] = "Level";
		plain[5] = "On";
		plain[6] = "Off";
		plain[7] = "No";
		plain[8] = "Yes";
		plain[9] = "Back";
		plain[10] = "Select";
		plain[11] = "Back";
		plain[12] = "";
		plain[13] = "Skip";
		plain[14] = "Next";
		plain[15] = "Back";
		plain[16] = "Select";
		String[] pause = { "Resume", "Sound", "Help", "Characters", "Main menu", "Exit" };
		for (int i = 0; i < 6; i++)
			plain[17 + i] = pause[i];
		plain[23] = "";
		plain[24] = "";
		plain[25] = "Turn sound on?";
		plain[26] = "Start a new game?";
		plain[27] = "Exit the game?";
		plain[28] = "Back to character select?";
		plain[29] = "Back to the main menu?";
		plain[30] = "Red";
		plain[31] = "Blue";
		plain[32] = "Green";
		plain[33] = "Choose a hero";
		String[] menu = { "Start", "Levels", "Sound", "Help", "About", "Exit" };
		// Menu items 95..100 follow the main menu's order, 0 Start to 5 Exit.
		for (int i = 0; i < 6; i++)
			plain[95 + i] = menu[i];
		plain[101] = "On";
		plain[102] = "Off";
		for (int i = 0; i < 8; i++)
			plain[83 + i] = "Level " + (i + 1);
		plain[91] = "";
		plain[92] = "Level";
		plain[93] = "Complete";
		plain[94] = "Try again";
		// The plain texts go first. The dialogs below overwrite some of them, 91 among them, so
		// they must come after.
		for (int i = 0; i < 103; i++)
			t[i] = glyphs(plain[i] == null ? "" : plain[i]);
		// dialogs: speaker and expression pick the portrait (drawDialog), the third byte is unused
		for (int i = 34; i <= 42; i++)
			t[i] = dialog(i % 2 == 0 ? 23 : 19, 17, "Intro " + (i - 33) + ". The three heroes set out.");
		for (int i = 43; i <= 69; i++)
			t[i] = dialog(27, 28, "Dialog " + (i - 42) + ". Keep going, the exit is ahead.");
		t[70] = dialog(23, 29, "The ending. The heroes won.");
		t[71] = dialog(19, 14, "Thanks for playing.");
		t[72] = dialog(12, 21, "A stranger speaks.");
		t[73] = dialog(28, 10, "Watch out.");
		for (int i = 74; i <= 76; i++)
			t[i] = dialog(10, 15, "Briefing " + (i - 73) + ". Reach the exit of each level.");
		for (int i = 77; i <= 82; i++)
			t[i] = dialog(i % 2 == 0 ? 23 : 12, 17, "Final " + (i - 76) + ". It is over.");
		t[91] = dialog(27, 10, "A voice from the dark.");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// Header: u16 0, the FONT_BOUNDARY byte, one count byte (103 fits), then one u16 end
		// offset per text.
		data.writeShort(0);
		data.writeByte(FONT_BOUNDARY);
		data.writeByte(t.length);
		int end = 0;
		// The offsets are cumulative ends: lengths 5, 0, 3 give 5, 5, 8, and an empty text repeats
		// the previous end. The total must stay below 65536.
		for (byte[] b : t)
			data.writeShort(end += b.length);
		for (byte[] b : t)
			data.write(b);
		return bytes.toByteArray();
	}

	// ---- /sound.bin: 3 WAV effects, then 9 MIDI tracks
	static byte[] sounds() throws IOException
	{
		List<byte[]> sections = new ArrayList<>();
		// Sections 0..2 are square waves at 440, 880 and 1320 Hz, each 1600 samples, which is 0.2
		// s at 8 kHz.
		for (int i = 0; i < 3; i++)
			sections.add(wav(440 * (i + 1), 1600));
		// Sections 3..11 are tracks starting from note 60 and rising. Tracks 2..7 have 8 notes,
		// the rest 2.
		for (int i = 0; i < 9; i++)
			sections.add(midi(60 + i, i >= 2 && i <= 7 ? 8 : 2));
		return sectioned(sections);
	}

	static byte[] wav(int hz, int samples) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// WAV is little-endian but DataOutputStream writes big-endian, hence reverseBytes.
		data.writeBytes("RIFF");
		// The RIFF size is the 36 header bytes that follow this field, plus the sample bytes.
		data.writeInt(Integer.reverseBytes(36 + samples));
		data.writeBytes("WAVEfmt ");
		data.writeInt(Integer.reverseBytes(16));
		// Format 1 (PCM), with 1 channel.
		data.writeShort(Short.reverseBytes((short) 1));
		data.writeShort(Short.reverseBytes((short) 1));
		// 8000 Hz. The byte rate of 8000 is 8000 x 1 channel x 1 byte.
		data.writeInt(Integer.reverseBytes(8000));
		data.writeInt(Integer.reverseBytes(8000));
		// Block align 1, with 8 bits per sample.
		data.writeShort(Short.reverseBytes((short) 1));
		data.writeShort(Short.reverseBytes((short) 8));
		data.writeBytes("data");
		data.writeInt(Integer.reverseBytes(samples));
		// Samples are unsigned 8-bit: 160 and 96 lie 32 either side of the 128 centre. The level
		// flips every 8000 / (2 x hz) samples, which is about 9 at 440 Hz.
		for (int i = 0; i < samples; i++)
			data.writeByte(i * hz * 2 / 8000 % 2 == 0 ? 160 : 96);
		return bytes.toByteArray();
	}

	static byte[] midi(int note, int notes) throws IOException
	{
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (int i = 0; i < notes; i++)
		{
			// Delta 0, then note on, channel 0, velocity 80. The pitch steps through note, +2, +4,
			// +6 and repeats.
			track.write(new byte[] { 0, (byte) 0x90, (byte) (note + i % 4 * 2), 80 });
			// The delta 0x83 0x60 is the variable-length value 3 x 128 + 96 = 480 ticks, one
			// quarter note, followed by a note off.
			track.write(new byte[] { (byte) 0x83, 0x60, (byte) 0x80, (byte) (note + i % 4 * 2), 0 });
		}
		// The end-of-track meta event.
		track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeBytes("MThd");
		// Header: length 6, format 0, one track, 480 ticks per quarter note.
		data.writeInt(6);
		data.writeShort(0);
		data.writeShort(1);
		data.writeShort(480);
		data.writeBytes("MTrk");
		// The track length in bytes, followed by the events.
		data.writeInt(track.size());
		track.writeTo(data);
		return bytes.toByteArray();
	}

	/** u16 count, then count u32 cumulative end offsets, then the sections. */
	static byte[] sectioned(List<byte[]> sections) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(sections.size());
		int end = 0;
		// Section i runs from the previous end (0 for the first section) to its own end: sections
		// of 10 and 4 bytes give 10, 14.
		for (byte[] s : sections)
			data.writeInt(end += s.length);
		for (byte[] s : sections)
			data.write(s);
		return bytes.toByteArray();
	}

	static void write(String name, byte[] bytes) throws IOException
	{
		// Resource names start with /, and the file name drops it.
		try (FileOutputStream file = new FileOutputStream(new File(out, name.substring(1))))
		{
			file.write(bytes);
		}
	}
}

/** The levels: maps (/p), records and scripts (/c), and the sprite entries of the actor kinds. */
class Levels
{
	/** The sprite entry of an actor kind: images with their boxes, sequences and motion. */
	static MakeResources.Entry entry(int kind, MakeResources.Entry e)
	{
		switch (kind)
		{
		case 0:
		case 1:
		{
			// the player (and the hair drawn with the player's image): feet at the origin
			int body = e.image(-6, -30, 12, kind == 0 ? 30 : 8, -6, -30, 6, 0);
			int attack = e.image(-6, -30, 12, kind == 0 ? 30 : 8, -6, -30, 6, 0, 0, -26, 20, -10);
			// on a vault block: the feet 1 px above its top, or the touch puts the player back to 52
			int perch = e.image(-6, -30, 12, kind == 0 ? 30 : 8, -6, -30, 6, -1);
			// The hair entry keeps only these three images. It has no sequences and no motion but
			// 0.
			if (kind == 1)
				return e;
			// A walk of 640 is 2.5 px a tick. fall adds 1 px a tick, every tick.
			int walk = e.motion(640, 0, 0, 0);
			int jump = e.motion(768, 0, 0, 0);
			int fall = e.motion(256, 0, 0, 256);
			e.seq(1, walk, body, 4, body, 4);
			e.seq(7, jump, body, 1);
			// The jump starts at -2048, 8 px a tick upwards, and is slowed by a gravity of 256.
			e.seq(8, e.motion(768, -2048, 0, 256), body, 8);
			e.seq(9, e.motion(768, 0, 0, 256), body, 4);
			e.seq(10, e.motion(0, -1536, 0, 256), body, 5);
			e.seq(11, 0, body, 1);
			e.seq(12, 0, body, 1);
			e.seq(17, fall, body, 4);
			e.seq(18, e.motion(-256, 0, 0, 0), body, 8);
			e.seq(20, e.motion(-256, 0, 0, 0), body, 8);
			e.seq(21, 0, body, 10);
			e.seq(22, e.motion(0, 0, 0, 256), body, 4);
			// Every attack is body for 1 tick, the attack image with its hit box for 2 ticks, then
			// body for 1.
			for (int s : new int[] { 23, 24, 25, 26, 27, 28, 29, 42, 43, 44, 45, 46, 47, 48, 49 })
				e.seq(s, 0, body, 1, attack, 2, body, 1);
			// auto-scroll run, up and down (the scroll gives velX), crash; hook; block vault; bars
			e.seq(36, 0, body, 4);
			e.seq(37, e.motion(0, -768, 0, 0), body, 4);
			e.seq(38, e.motion(0, 768, 0, 0), body, 4);
			e.seq(39, 0, body, 1);
			e.seq(41, 0, attack, 6);
			// on a block's top the feet stand 1 px above it, so touching edges do not catch the player again
			e.seq(52, 0, perch, 3);
			// the launch off a springboard or block: its box ends 11 px above the feet, so it is not caught again
			e.seq(53, e.motion(512, -2560, 0, 256), e.image(-6, -30, 12, 30, -6, -30, 6, -11), 10);
			e.seq(54, e.motion(0, -3072, 0, 256), body, 4);
			e.seq(55, e.motion(768, -3072, 0, 256), body, 4);
			e.seq(56, e.motion(768, -3072, 0, 256), body, 4);
			e.seq(57, fall, body, 4);
			e.seq(58, fall, body, 4);
			e.seq(60, e.motion(256, 0, 0, 0), body, 4);
			// on the seesaw: each of 61 to 63 moves the player on down the plank by minus its velX
			int slide = e.motion(-3072, 0, 0, 0);
			e.seq(61, slide, body, 4);
			e.seq(62, slide, body, 8);
			e.seq(63, slide, body, 4);
			// thrown off it: up and on, the box above the feet so the plank does not catch him again
			e.seq(64, e.motion(1024, -2048, 0, 256), e.image(-6, -30, 12, 30, -6, -30, 6, -11), 10);
			e.seq(67, 0, body, 2, body, 2);
			e.seq(69, 0, body, 2);
			// riding a device (and the level end): no box, so the cart under the player is not stopped
			e.seq(65, 0, e.image(-6, -30, 12, 30), 4);
			// Every gap up to 72 becomes one still frame of body.
			return e.fill(73, body);
		}
		case 2:
		{
			// the mummy's projectile
			int ball = e.image(-3, -3, 6, 6, -3, -3, 3, 3, -3, -3, 3, 3);
			int fly = e.motion(768, 0, 0, 0);
			e.seq(0, 0, ball, 2);
			e.seq(1, fly, ball, 4);
			e.seq(2, 0, ball, 3);
			e.seq(4, fly, ball, 4);
			e.seq(5, 0, ball, 3);
			return e.fill(6, ball);
		}
		case 3:
			// hit effects
			return e.fill(5, e.image(-8, -8, 16, 16));
		case 6:
		{
			// the mummy: whole-pixel motion, the same collision box on every image
			int body = e.image(-7, -30, 14, 30, -7, -30, 7, 0);
			int strike = e.image(-7, -30, 14, 30, -7, -30, 7, 0, 0, -26, 20, -10);
			// hand's hit box is a single point, at 10, -20.
			int hand = e.image(-7, -30, 14, 30, -7, -30, 7, 0, 10, -20, 10, -20);
			// Lying uses a 24x8 image but keeps the standing collision box.
			int lying = e.image(-12, -8, 24, 8, -7, -30, 7, 0);
			int back = e.motion(-256, 0, 0, 0);
			int lunge = e.motion(1024, 0, 0, 0);
			e.seq(0, 0, body, 10);
			e.seq(1, e.motion(256, 0, 0, 0), body, 4);
			e.seq(2, lunge, body, 6);
			e.seq(3, 0, body, 3, strike, 2, body, 1);
			e.seq(5, back, body, 5);
			e.seq(6, 0, body, 6);
			e.seq(7, back, body, 5);
			e.seq(8, 0, body, 3);
			e.seq(9, 0, body, 4);
			e.seq(10, 0, body, 2);
			e.seq(11, e.motion(-512, -1536, 0, 256), body, 4);
			e.seq(12, 0, body, 3);
			// the fall and the corpse (16, 20) end soon: the death is saved when the corpse ends, before
			// a player walking on can take it off screen
			e.seq(13, 0, lying, 4);
			e.seq(14, 0, body, 4);
			e.seq(15, 0, body, 4);
			e.seq(16, 0, lying, 2);
			e.seq(17, 0, body, 10);
			e.seq(18, 0, body, 4);
			e.seq(19, 0, body, 4);
			e.seq(20, 0, lying, 2);
			e.seq(23, lunge, body, 3, strike, 3);
			e.seq(24, 0, strike, 5);
			e.seq(27, 0, hand, 6);
			e.seq(31, 0, body, 12);
			// in the sarcophagus 22, rising 21; the lift guard rides 30, looks round 32 and steps off 33
			e.seq(21, 0, lying, 6, body, 6);
			e.seq(22, 0, lying, 8);
			e.seq(32, 0, body, 12);
			e.seq(33, e.motion(256, 0, 0, 0), body, 14, body, 14);
			return e.fill(34, body);
		}
		case 4:
		{
			// the ninja: whole-pixel motion, the same collision box on every image
			int body = e.image(-7, -30, 14, 30, -7, -30, 7, 0);
			int dash = e.image(-7, -30, 14, 30, -7, -30, 7, 0, 0, -24, 12, -8);
			int slash = e.image(-7, -30, 14, 30, -7, -30, 7, 0, 0, -26, 20, -10);
			int lying = e.image(-12, -8, 24, 8, -7, -30, 7, 0);
			int back = e.motion(-256, 0, 0, 0);
			e.seq(0, 0, body, 10);
			e.seq(1, 0, body, 10);
			e.seq(2, e.motion(256, 0, 0, 0), body, 8);
			e.seq(3, 0, body, 3);
			e.seq(4, e.motion(1024, 0, 0, 0), dash, 4);
			e.seq(5, 0, body, 5);
			e.seq(6, 0, body, 2, slash, 2, body, 2);
			e.seq(7, 0, body, 3);
			for (int s : new int[] { 10, 11, 12, 13 })
				e.seq(s, 0, slash, 3);
			e.seq(15, 0, body, 6);
			e.seq(16, back, body, 5);
			e.seq(18, back, body, 5);
			for (int s : new int[] { 17, 19, 20, 21, 23 })
				e.seq(s, 0, body, 3);
			e.seq(22, e.motion(-512, -1536, 0, 256), body, 4);
			// the fall and the corpse (27, 31) end soon, as the mummy's
			e.seq(24, 0, lying, 4);
			e.seq(25, 0, body, 4);
			e.seq(26, 0, body, 4);
			e.seq(27, 0, lying, 2);
			e.seq(28, back, body, 6);
			e.seq(29, 0, body, 5);
			e.seq(30, 0, body, 4);
			e.seq(31, 0, lying, 2);
			return e.fill(32, body);
		}
		case 5:
		{
			// the spider: the boss is hit while stunned; its corpse does not block. The body is
			// 20 px tall, so a player on a one-tile kerb reaches it; the charge hits in front of
			// the body only, so the kerb the boss rams is a safe place to stand
			int body = e.image(-8, -20, 16, 20, -8, -20, 8, 0);
			int bite = e.image(-8, -20, 16, 20, -8, -20, 8, 0, 0, -14, 14, -2);
			int charge = e.image(-8, -20, 16, 20, -8, -20, 8, 0, -3, -14, 3, 0);
			int beam = e.image(-8, -20, 16, 20, -8, -20, 8, 0, 8, -14, 9, -4);
			// Its collision box has zero width, since l and r are both 0.
			int corpse = e.image(-8, -4, 16, 4, 0, -20, 0, 0);
			int walk = e.motion(512, 0, 0, 0);
			e.seq(0, 0, body, 8);
			e.seq(2, walk, body, 4, body, 4);
			e.seq(4, 0, body, 4);
			e.seq(5, 0, body, 4);
			e.seq(6, e.motion(1024, 0, 0, 0), bite, 6);
			e.seq(7, 0, body, 4);
			e.seq(8, 0, corpse, 8);
			e.seq(9, walk, body, 4);
			e.seq(10, 0, bite, 4);
			// the drone of the auto-scroll run, its x speeds over the scroll: swoops in from above and
			// behind 11, follows up 12 and down 13, charges 16, beams 17 and flies off 18
			e.seq(11, e.motion(512, 2048, 0, 0), body, 4);
			e.seq(12, e.motion(128, -768, 0, 0), body, 4);
			e.seq(13, e.motion(128, 768, 0, 0), body, 4);
			e.seq(16, 0, body, 6);
			e.seq(17, e.motion(0, -512, 0, 0), beam, 12);
			e.seq(18, e.motion(0, -1024, 0, 0), body, 12);
			e.seq(20, 0, beam, 8);
			e.seq(22, 0, body, 3);
			e.seq(23, 0, body, 3);
			e.seq(24, e.motion(512, -2048, 0, 256), charge, 4);
			e.seq(25, 0, body, 3);
			e.seq(26, 0, body, 8);
			e.seq(27, 0, body, 6);
			e.seq(28, 0, bite, 6);
			e.seq(29, e.motion(2048, 0, 0, 0), charge, 4);
			e.seq(30, 0, body, 8);
			e.seq(31, 0, body, 4);
			e.seq(32, 0, body, 8);
			return e.fill(33, body);
		}
		case 15:
		{
			// hazards (hurt by the hit box; low enough to jump over) and the breakable block (marks
			// its box solid)
			int hazard = e.image(-8, -16, 16, 16, 0, 0, 0, 0, -8, -16, 8, 0);
			// The block's collision box stops 1 px short on the right and at the bottom (7, -1).
			int block = e.image(-8, -40, 16, 40, -8, -40, 7, -1);
			for (int s : new int[] { 1, 2, 4 })
				e.seq(s, 0, hazard, 4);
			// the ball: at rest 11, rolling under the rider 12, over an edge 13
			int ball = e.image(-12, -16, 24, 16, -12, -16, 12, 0);
			e.seq(11, 0, ball, 4);
			e.seq(12, e.motion(256, 0, 0, 0), ball, 4);
			e.seq(13, 0, ball, 4);
			e.seq(16, 0, block, 4);
			e.seq(17, 0, block, 2, block, 2);
			return e.fill(18, e.image(-8, -8, 16, 8));
		}
		case 16:
		{
			// the door: closed it blocks by its hit box, moving by its collision box, open not at all
			int closed = e.image(-4, -64, 8, 64, 0, 0, 0, 0, -4, -64, 4, 0);
			int moving = e.image(-4, -64, 8, 64, -4, -64, 4, 0);
			// No boxes are given, so both are zero.
			int open = e.image(-4, -64, 8, 4);
			e.seq(3, 0, closed, 4);
			e.seq(1, 0, moving, 3, moving, 3);
			e.seq(2, 0, moving, 3, moving, 3);
			// Every other sequence up to 21 shows the open door.
			return e.fill(22, open);
		}
		case 19:
		{
			// the pressure plate, up and pressed
			e.seq(5, 0, e.image(-8, -4, 16, 4, -8, -4, 8, 0), 4);
			// the seesaw 0 to 4: the plank runs from the box's top left down to the origin; the
			// partner sits at the hit box's top left
			int plank = e.image(-32, -16, 32, 16, -32, -16, 0, 0, -32, -16, 0, 0);
			for (int s = 0; s < 5; s++)
				e.seq(s, 0, plank, 4);
			return e.fill(11, e.image(-8, -2, 16, 2, -8, -2, 8, 0));
		}
		case 14:
		{
			// snow objects: sled, raft, blocks, icicle, bars, splash
			int board = e.image(-12, -8, 24, 8, -12, -8, 12, 0);
			int flat = e.image(-12, -8, 24, 8, 0, -8, 0, 0);
			int block = e.image(-8, -16, 16, 16, -8, -16, 8, 0);
			int icicle = e.image(-6, -16, 12, 16, -6, -16, 6, 0, -2, -16, 2, -12);
			int bar = e.image(-8, -4, 16, 8, -8, -4, 8, 4);
			int splash = e.image(-8, -12, 16, 12);
			int fall = e.motion(0, 0, 0, 256);
			e.seq(0, 0, board, 4);
			e.seq(1, e.motion(1024, 0, 0, 0), board, 4);
			// the sled off an edge falls 2 px a tick, so it lands flush on a floor a whole tile lower
			e.seq(2, e.motion(0, 512, 0, 0), board, 4);
			e.seq(3, 0, board, 6);
			e.seq(4, 0, board, 4);
			e.seq(5, e.motion(768, 0, 0, 0), board, 4);
			e.seq(6, 0, flat, 4);
			e.seq(7, 0, flat, 4);
			e.seq(8, e.motion(768, 0, 0, 0), board, 4);
			e.seq(9, 0, block, 4);
			e.seq(10, 0, block, 4);
			e.seq(11, fall, block, 4);
			e.seq(12, 0, block, 4);
			e.seq(13, 0, icicle, 4);
			e.seq(15, fall, icicle, 4);
			e.seq(16, 0, icicle, 4);
			for (int s = 19; s <= 24; s++)
				e.seq(s, 0, bar, 4);
			e.seq(26, 0, splash, 8);
			return e.fill(27, block);
		}
		case 17:
		{
			// pickups, the exit (tall, so it is not jumped over) and the HUD icons
			int item = e.image(-6, -12, 12, 12, -6, -12, 6, 0);
			int exit = e.image(-8, -64, 16, 64, -8, -64, 8, 0);
			int icon = e.image(-4, -8, 8, 8);
			// a coin from a chest stays where it drops until it is picked up or its time runs out
			e.seq(1, 0, item, 100);
			e.seq(2, 0, item, 2, item, 2);
			e.seq(3, 0, exit, 4);
			e.seq(19, 0, item, 2, item, 2);
			for (int s : new int[] { 6, 8, 10 })
				e.seq(s, 0, icon, 4);
			return e.fill(20, item);
		}
		case 9:
		{
			// the ring: grabbed 1, held 2, let go 3; hooked 4, pulled 5, held 6. The rope ends at its box bottom
			int ring = e.image(-6, -6, 12, 12, -6, -6, 6, 6);
			for (int s = 0; s < 7; s++)
				e.seq(s, 0, ring, s % 2 == 1 ? 3 : 4);
			// the drone's waypoint 7: a dot with a box as tall as the run
			e.seq(7, 0, e.image(0, -1, 1, 1, -4, -120, 4, 0), 4);
			return e;
		}
		case 10:
		{
			// the bar (sequences 0, 2, 4, 6) and its wobble after a catch (the odd ones)
			int bar = e.image(-12, -4, 24, 8, -12, -4, 12, 4);
			for (int s = 0; s < 8; s++)
				e.seq(s, 0, bar, s % 2 == 1 ? 4 : 8);
			return e;
		}
		case 11:
		{
			// the sarcophagus lid (0, 1, opening 4) and the cart (2), whose box meets the mover
			int lid = e.image(-12, -8, 24, 8, -12, -8, 12, 0);
			e.seq(2, 0, e.image(-8, -8, 16, 8, -8, -8, 8, 0), 4);
			e.seq(4, 0, lid, 3, lid, 3);
			return e.fill(5, lid);
		}
		case 12:
		{
			// the spawner (1, 2, 5, 6) and its rock: rolling 0 and 4, breaking 3
			int rock = e.image(-3, -6, 6, 6, -3, -6, 3, 0);
			e.seq(0, 0, rock, 4);
			e.seq(3, 0, rock, 3);
			e.seq(4, 0, rock, 4);
			return e.fill(7, e.image(-8, -16, 16, 16));
		}
		case 13:
		{
			// blocks, springboards, chests, device, hook target and bridge, gate, crate and door
			int block = e.image(-8, -16, 16, 16, -8, -16, 7, -1);
			int board = e.image(-8, -8, 16, 8, -8, -8, 8, 0);
			int chest = e.image(-8, -12, 16, 12, -8, -12, 8, 0);
			int device = e.image(-4, -20, 8, 20, -4, -20, 4, 0, -12, -20, 12, 0);
			int raised = e.image(-4, -40, 8, 40, 0, -40, 0, 0, 0, -40, 0, -40);
			int gate = e.image(-4, -64, 8, 64, -4, -64, 4, 0);
			int crate = e.image(-12, -40, 24, 40, -12, -40, 12, 0);
			int open = e.image(-4, -4, 8, 4);
			e.seq(0, 0, block, 4);
			e.seq(1, 0, block, 2, block, 2);
			e.seq(2, 0, block, 4);
			e.seq(3, 0, block, 2, block, 2);
			for (int s = 6; s <= 9; s++)
				e.seq(s, 0, device, 4);
			for (int s = 10; s <= 13; s++)
				e.seq(s, 0, board, 4);
			for (int s : new int[] { 14, 15, 16, 32, 33, 34 })
				e.seq(s, 0, chest, s == 15 || s == 33 ? 6 : 4);
			e.seq(17, 0, raised, 4);
			e.seq(18, 0, raised, 6);
			// the lowered bridge: its box is the cells it makes solid
			e.seq(19, 0, e.image(-80, 0, 80, 8, -80, 0, -1, 7), 4);
			e.seq(20, 0, gate, 4);
			e.seq(21, 0, gate, 6);
			e.seq(22, 0, gate, 6);
			e.seq(23, 0, open, 4);
			e.seq(25, 0, crate, 4);
			e.seq(26, 0, crate, 4);
			e.seq(27, e.motion(0, 2048, 0, 0), crate, 4);
			e.seq(29, 0, gate, 4);
			e.seq(30, 0, open, 6);
			e.seq(31, 0, open, 4);
			return e.fill(35, open);
		}
		case 18:
		{
			// the lift: its origin at the platform bottom; down 13, waits 11, up 12, pauses 10. Its hit
			// box reaches 8 px over its top, so a rider left 4 px behind as it starts down is carried
			int lift = e.image(-16, -16, 32, 16, -16, -16, 16, 0, -16, -24, 16, 0);
			e.seq(10, 0, lift, 20);
			e.seq(12, e.motion(0, -1024, 0, 0), lift, 4);
			e.seq(13, e.motion(0, 1024, 0, 0), lift, 4);
			return e.fill(14, lift);
		}
		case 20:
			// the mover: a strip on the floor that carries the player standing on it
			return e.fill(7, e.image(-48, -4, 96, 4, -48, -2, 48, 0));
		case 21:
			// the blocker: a column of solid cells beside its origin, the same box open and closed
			return e.fill(8, e.image(22, -116, 8, 128, 22, -124, 29, 11));
		case 23:
		case 24:
		default:
			// decorations: no box, nothing stops on them
			return e.fill(1, kind == 23 ? e.image(-8, -16, 16, 16) : e.image(-10, -48, 20, 48));
		case 25:
			return e.fill(18, e.image(-4, -8, 8, 8, -8, -16, 8, 0));
		case 26:
			// Kind 26 is the script and arena zones below, drawn as a 1x1 image.
			return e.fill(12, e.image(0, 0, 1, 1));
		case 27:
			// checkpoint and trigger: its box must meet the player
			return e.fill(5, e.image(-4, -48, 8, 48, -4, -48, 4, 0));
		case 29:
			// the follower shadow
			return e.fill(5, e.image(-6, -2, 12, 3));
		}
	}

	/** One level: three layers of one size and its records. */
	static class Level
	{
		int w, h;
		byte[][] layers;
		java.util.List<byte[]> records = new java.util.ArrayList<>();

		Level(int w, int h)
		{
			this.w = w;
			this.h = h;
			// Layer 0 (back) stays 0. Layers 1 (front tile) and 2 (collision) start at -1, which
			// is empty.
			layers = new byte[3][w * h];
			java.util.Arrays.fill(layers[1], (byte) -1);
			java.util.Arrays.fill(layers[2], (byte) -1);
			// the floor: the three bottom rows
			solid(0, h - 3, w - 1, h - 1);
		}

		/** Solid tiles from column x0, row y0 to x1, y1: drawn in front, collision 1. */
		Level solid(int x0, int y0, int x1, int y1)
		{
			return cells(x0, y0, x1, y1, 1, 1);
		}

		/** Water from column x0, row y0 to x1, y1: collision 0, nothing in front. */
		Level water(int x0, int y0, int x1, int y1)
		{
			return cells(x0, y0, x1, y1, 0, -1);
		}

		/** Cells of collision type from column x0, row y0 to x1, y1, drawn with tile (-1 none). */
		Level cells(int x0, int y0, int x1, int y1, int type, int tile)
		{
			// Bounds are inclusive. Cells sit at y * w + x, so x must stay in 0..w-1 or the write
			// lands in the next row.
			for (int y = y0; y <= y1; y++)
				for (int x = x0; x <= x1; x++)
				{
					layers[1][y * w + x] = (byte) tile;
					layers[2][y * w + x] = (byte) type;
				}
			return this;
		}

		/**
		 * A slope of three cells from column x on row y, drawn in front: collision 8, 9, 10 rise 8 px to
		 * the right, 11, 12, 13 fall 8 px (Actor.slopeHeight). Give it solid cells below.
		 */
		Level slope(int x, int y, boolean rising)
		{
			for (int i = 0; i < 3; i++)
				cells(x + i, y, x + i, y, (rising ? 8 : 11) + i, (rising ? 8 : 11) + i);
			return this;
		}

		/** Empties the cells from column x0, row y0 to x1, y1 (the back layer stays). */
		Level clear(int x0, int y0, int x1, int y1)
		{
			return cells(x0, y0, x1, y1, -1, -1);
		}

		/** The floor's top in pixels. */
		int floor()
		{
			return (h - 3) * 8;
		}

		/** A record at x, y (pixels, the origin) spawning when the view meets x-r..x+r, y-2r..y. */
		int record(int kind, int seq, int flags, int x, int y, int r, int... params)
		{
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream d = new java.io.DataOutputStream(b);
			try
			{
				// The length counts the bytes after itself: kind, seq, flags and the param byte
				// count (4), plus six shorts (12), make 16, then 2 more per param.
				d.writeShort(16 + 2 * params.length);
				d.writeByte(kind);
				d.writeByte(seq);
				d.writeByte(flags);
				d.writeByte(2 * params.length);
				// Every value is a signed short, so coordinates must stay in -32768..32767.
				d.writeShort(x);
				d.writeShort(y);
				// Spawn box example: a mummy at 600, 136 with r 40 spans x 560..640 and y 56..136.
				d.writeShort(x - r);
				d.writeShort(y - 2 * r);
				d.writeShort(x + r);
				d.writeShort(y);
				for (int p : params)
					d.writeShort(p);
			}
			catch (java.io.IOException e)
			{
				throw new RuntimeException(e);
			}
			records.add(b.toByteArray());
			// The index counts records in call order. Other records take it as a param to refer to
			// this one.
			return records.size() - 1;
		}

		byte[] map() throws java.io.IOException
		{
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream d = new java.io.DataOutputStream(b);
			// One byte 0, then for each layer (back, front, collision) a u16 w, a u16 h, a u16 0
			// and w x h cells.
			d.writeByte(0);
			for (byte[] layer : layers)
			{
				d.writeShort(w);
				d.writeShort(h);
				d.writeShort(0);
				d.write(layer);
			}
			return b.toByteArray();
		}

		byte[] recordBytes() throws java.io.IOException
		{
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream d = new java.io.DataOutputStream(b);
			// u16 count, then the records back to back. Each record starts with its own length.
			d.writeShort(records.size());
			for (byte[] r : records)
				d.write(r);
			return b.toByteArray();
		}
	}

	// record flags
	static final int LEFT = 1, FLAGGED = 4, VISIBLE = 8;

	/**
	 * Level 0: a walk to the exit past pickups, a step, a dialog, a checkpoint, a mummy, a script zone
	 * and a shelf over the floor with the lift guard.
	 */
	static Level level0()
	{
		Level l = new Level(150, 20);
		int y = l.floor();
		// Records are numbered in call order, and records are referred to by number (record 5 is
		// the mummy). New records go at the end so those numbers stay.
		l.record(0, 0, FLAGGED | VISIBLE, 24, y, 8);
		l.record(17, 0, VISIBLE, 80, y, 20);
		l.record(17, 18, VISIBLE, 110, y, 20);
		// a step to jump onto, and a wall one tile higher past it
		l.solid(20, 16, 27, 16);
		l.solid(34, 15, 35, 16);
		l.record(22, 0, VISIBLE, 400, y, 30, 43, 44);
		l.record(27, 0, VISIBLE, 440, y, 20);
		// the mummy: patrol -40..40 from x, sight box, melee walker
		l.record(6, 0, VISIBLE | LEFT, 600, y, 40, -40, 40, -80, -48, 80, 16, 0);
		l.record(17, 0, VISIBLE, 700, y, 20);
		// the script zone pins the camera here and runs script 0
		l.record(26, 1, VISIBLE, 800, 18, 40);
		l.record(17, 3, VISIBLE, 1100, y, 20);
		// a shelf over the floor, reached from a step, with a rise at its end: the lift (in view with
		// its guard, so it finds it) carries the guard down to the rise and back; hiding in the device
		// as it comes down sends the guard off and opens the gate to the heart; the block left of
		// the lift keeps a player on the shelf off its side, where it would crush him as it rises
		l.solid(110, 16, 115, 16);
		l.solid(118, 12, 133, 12);
		l.solid(130, 10, 133, 11);
		l.solid(125, 11, 125, 11);
		int guard = l.record(6, 30, VISIBLE, 1024, 40, 40, -16, 16, -64, -40, 64, 64, 0);
		int gate = l.record(13, 20, VISIBLE, 1056, 80, 40);
		// The lift takes the guard's and the gate's indices as params, so those two are made
		// first.
		int lift = l.record(18, 10, VISIBLE, 1024, 56, 40, guard, gate);
		l.record(13, 7, VISIBLE, 976, 96, 30);
		// The fifth param is the lift's index.
		l.record(27, 1, LEFT | 2 | VISIBLE, 972, 50, 20, 0, 0, 0, 0, lift, 0, 0);
		l.record(17, 18, VISIBLE, 1066, 80, 20);
		return l;
	}

	/**
	 * Level 1: a hill, a ring swung over a pit, a bar, a springboard, a chest, a crate pushed or climbed, a
	 * block that holds a blocker shut, and a lift sent down by a trigger under a ledge with a sarcophagus.
	 */
	static Level level1()
	{
		Level l = new Level(140, 20);
		int y = l.floor();
		// A pit: rows 17..18 are emptied over columns 26..35, and row 19 stays solid.
		l.clear(26, 17, 35, 18);
		l.solid(74, 16, 74, 16);
		l.solid(92, 16, 92, 16);
		l.solid(115, 6, 127, 7);
		// a hill on the way: a slope up, a flat top and a slope down
		l.slope(13, 16, true).solid(16, 16, 17, 16).slope(18, 16, false);
		l.record(0, 0, FLAGGED | VISIBLE, 24, y, 8);
		l.record(17, 0, VISIBLE, 100, y, 20);
		l.record(24, 0, VISIBLE, 140, y, 20);
		// the sign (type 1) lets fire swing on ring 4
		l.record(17, 15, VISIBLE, 196, y, 20, 1, 4);
		l.record(9, 0, VISIBLE, 224, 72, 60);
		l.record(10, 2, VISIBLE, 360, 112, 20);
		l.record(13, 10, VISIBLE, 440, y, 40);
		l.record(13, 14, VISIBLE, 520, y, 40);
		l.record(27, 0, VISIBLE, 570, y, 20);
		l.record(13, 25, VISIBLE, 680, y, 60);
		// the block keeps its cells solid; the blocker (record 11) opens when they empty
		l.record(13, 0, VISIBLE, 800, y, 40);
		l.record(21, 0, VISIBLE, 802, 124, 40);
		l.record(27, 0, VISIBLE, 860, y, 20);
		// the lift waits at the ledge's height until trigger 14 sends it down
		l.record(18, 10, FLAGGED | VISIBLE, 904, 64, 64);
		// 13 is the lift's index by position, so the records above must keep their order.
		l.record(27, 1, LEFT | 2 | VISIBLE, 1000, 88, 40, 0, 0, 0, 0, 13, 0, 0);
		l.record(17, 0, VISIBLE, 990, 48, 20);
		l.record(17, 3, VISIBLE, 1060, y, 20);
		// the sarcophagus on the ledge: the trigger opens the lid, and the mummy in it rises and patrols
		int mummy = l.record(6, 22, VISIBLE | LEFT, 1010, 48, 40, -40, 8, -40, -40, 8, 8, 0);
		int lid = l.record(11, 1, VISIBLE, 1010, 48, 40, mummy);
		l.record(27, 1, LEFT | 2 | VISIBLE, 964, 40, 20, 0, 0, 0, 0, lid, 0, 0);
		return l;
	}

	/**
	 * Level 2: a mummy that throws, a rock spawner, a mover that carries the player to a device on a
	 * cart (riding it opens a gate), a bridge hooked down and a ring hooked to open a door.
	 */
	static Level level2()
	{
		Level l = new Level(160, 20);
		int y = l.floor();
		l.solid(50, 16, 50, 16);
		l.clear(100, 17, 109, 18);
		l.record(0, 0, FLAGGED | VISIBLE, 24, y, 8);
		l.record(6, 0, VISIBLE | LEFT, 260, y, 40, 0, 0, -80, -48, 80, 16, 2);
		l.record(27, 0, VISIBLE, 340, y, 20);
		l.record(12, 1, VISIBLE, 500, y, 60, 2);
		l.record(20, 0, VISIBLE | LEFT, 640, y, 60);
		l.record(13, 7, VISIBLE, 620, y, 40);
		// 5 is the device record just above.
		l.record(11, 2, VISIBLE, 620, y, 40, 5, 0);
		// riding the cart (kind 11 record 6) opens gate 8
		l.record(27, 1, LEFT | VISIBLE, 600, y, 40, 0, 6, 0, 0, 8, 0, 0);
		// Flagged, so the gate is there whether or not the view meets it.
		l.record(13, 20, FLAGGED | VISIBLE, 728, y, 40);
		l.record(23, 0, VISIBLE, 692, y, 40);
		l.record(27, 0, VISIBLE, 760, y, 20);
		// the sign (type 0) hooks the raised bridge 12 down over the pit
		l.record(17, 15, VISIBLE, 788, y, 20, 0, 12);
		l.record(13, 17, VISIBLE, 880, y, 90);
		// the sign (type 2) hooks ring 14; the ring pulled opens door 16
		l.record(17, 16, VISIBLE, 980, y, 20, 2, 14);
		l.record(9, 4, VISIBLE, 1020, 80, 60);
		l.record(27, 1, LEFT | VISIBLE, 1030, y, 40, 0, 14, 0, 0, 16, 0, 0);
		l.record(13, 29, FLAGGED | VISIBLE, 1056, y, 40);
		l.record(24, 0, VISIBLE, 1150, y, 20);
		l.record(17, 3, VISIBLE, 1220, y, 20);
		// a heart past the thrower
		l.record(17, 18, VISIBLE, 380, y, 20);
		return l;
	}

	/** Level 3: the auto-scroll run over a floor under a ceiling, past an obstacle and water. */
	static Level level3()
	{
		Level l = new Level(180, 20);
		// Rows 6..7 are the ceiling across the whole map. The floor rows 17..19 come from the
		// constructor.
		l.solid(0, 6, 179, 7);
		l.solid(32, 14, 33, 16);
		l.water(72, 16, 79, 17);
		// a post on the ceiling keeps the ninja at its guard place
		l.solid(49, 4, 49, 5);
		// Sequence 36 starts the player in the auto-scroll run.
		l.record(0, 36, FLAGGED | VISIBLE, 48, 136, 8);
		l.record(27, 0, VISIBLE, 200, 136, 20);
		// the ninja guards the ceiling, out of the player's reach: it sees the run below and swings
		l.record(4, 0, VISIBLE | LEFT, 408, 48, 40, 0, 0, -48, -48, 48, 88, 1);
		l.record(27, 0, VISIBLE, 520, 136, 20);
		l.record(14, 14, VISIBLE, 700, 48, 8);
		l.record(17, 3, VISIBLE, 1200, 136, 20);
		// the block over the ninja falls when the player runs under it
		int block = l.record(14, 9, VISIBLE, 408, 18, 16, 0);
		// The fifth param is the block's index.
		l.record(27, 1, LEFT | 2 | VISIBLE, 408, 88, 24, 0, 0, 0, 0, block, 0, 0);
		return l;
	}

	/**
	 * Level 4: a dashing ninja, water crossed on a raft, a raft back that runs aground on the pool's slope,
	 * a falling block and a bar up a tall wall.
	 */
	static Level level4()
	{
		Level l = new Level(140, 20);
		l.water(56, 17, 69, 19);
		l.solid(66, 16, 69, 16);
		l.solid(70, 16, 139, 16);
		l.solid(100, 6, 110, 15);
		// the pool's bed rises to a slope at its left end, where the raft from the shelf runs aground
		l.slope(56, 17, true).solid(56, 18, 58, 19);
		l.record(0, 0, FLAGGED | VISIBLE, 24, 136, 8);
		l.record(17, 0, VISIBLE, 100, 136, 20);
		l.record(4, 0, VISIBLE | LEFT, 240, 136, 40, -32, 32, -96, -48, 96, 16, 0);
		l.record(27, 0, VISIBLE, 420, 136, 20);
		l.record(14, 4, VISIBLE, 492, 136, 20);
		l.record(14, 10, VISIBLE, 660, 64, 16, 4);
		l.record(14, 19, VISIBLE, 788, 112, 16, 0, 0, 1);
		l.record(14, 21, VISIBLE, 1000, 112, 16);
		l.record(17, 18, VISIBLE, 960, 128, 20);
		l.record(17, 3, VISIBLE, 1040, 128, 20);
		// a second raft, under the shelf, is ridden back: the slope turns it and it runs aground
		l.record(14, 4, VISIBLE | LEFT, 540, 136, 20);
		return l;
	}

	/** Level 5: a sled ridden off a raised start, water, an icicle hooked down on a ninja, a block and a bar. */
	static Level level5()
	{
		Level l = new Level(150, 20);
		// the start is a tile higher: the sled ridden off its edge falls and lands on the floor
		l.solid(0, 16, 29, 16);
		l.solid(52, 15, 53, 16);
		l.water(70, 17, 73, 19);
		l.solid(124, 7, 126, 16);
		l.record(0, 0, FLAGGED | VISIBLE, 24, 128, 8);
		l.record(14, 0, VISIBLE, 100, 128, 20);
		l.record(27, 0, VISIBLE, 500, 136, 20);
		l.record(17, 0, VISIBLE, 620, 136, 20);
		l.record(14, 13, VISIBLE, 760, 88, 16);
		l.record(17, 15, VISIBLE, 700, 136, 20, 0, 4);
		l.record(4, 0, VISIBLE | LEFT, 760, 136, 40, 0, 0, -40, -48, 40, 16, 1);
		l.record(14, 9, VISIBLE, 920, 72, 16, 6);
		// The fifth param, 7, is the block record at 920.
		l.record(27, 1, LEFT | 2 | VISIBLE, 840, 88, 24, 0, 0, 0, 0, 7, 0, 0);
		l.record(14, 23, VISIBLE, 980, 120, 16);
		l.record(17, 3, VISIBLE, 1140, 136, 20);
		return l;
	}

	/**
	 * Level 6: a breakable block, a plate that opens a door, and the spider fought as the boss; above
	 * the start, free flight, the hover, the seesaw and the ball.
	 */
	static Level level6()
	{
		Level l = new Level(110, 20);
		l.solid(24, 9, 25, 11);
		// the upper floor over the start: reached in flight from the sign at 40 (its exit is the
		// column of cells 2), or by its left ledge; on it the hover passes the wall of cells 14,
		// then the seesaw and the ball, which the kerb stops short of the floor's end, so the jump off
		// it lands short of the hazard
		l.solid(8, 9, 40, 9);
		// Collision type 2 with no tile makes an invisible column.
		l.cells(9, 0, 9, 8, 2, -1);
		l.cells(13, 0, 14, 8, 14, 2);
		l.solid(35, 8, 35, 8);
		// the arena's walls: the boss rams them; the player is safe on the left one, in the corner
		// of the pinned view, and hits the stunned boss from there
		l.solid(64, 16, 65, 16);
		l.solid(80, 16, 80, 16);
		l.record(0, 0, FLAGGED | VISIBLE, 24, 136, 8);
		l.record(17, 0, VISIBLE, 80, 136, 20);
		l.record(15, 16, VISIBLE, 200, 136, 30);
		l.record(17, 0, VISIBLE, 250, 136, 20);
		l.record(16, 3, FLAGGED | VISIBLE, 340, 136, 20);
		l.record(19, 5, VISIBLE, 300, 136, 30, 0, 4);
		l.record(27, 0, VISIBLE, 420, 136, 20);
		l.record(17, 18, VISIBLE, 460, 136, 20);
		// the arena: a zone that pins the camera, spawned by the trigger at 560
		l.record(26, 0, 0, 520, 18, 0);
		l.record(27, 0, VISIBLE, 548, 136, 20);
		// The fifth param, 8, is the arena zone's index.
		l.record(27, 1, LEFT | 2 | VISIBLE, 560, 88, 20, 0, 0, 0, 0, 8, 0, 0);
		l.record(5, 0, LEFT | VISIBLE, 620, 136, 30, -16, 12, -110, -60, 110, 16, 3);
		l.record(16, 3, FLAGGED | VISIBLE, 644, 136, 20);
		// the boss saved dead opens door B and frees the camera
		l.record(27, 1, LEFT | FLAGGED | VISIBLE, 600, 200, 8, 0, 11, 0, 0, 12, 8, 0);
		l.record(17, 3, VISIBLE, 760, 136, 20);
		// a hazard that knocks the player back: jump over it
		l.record(15, 4, VISIBLE, 380, 136, 30);
		// the signs: 4 free flight, 3 hover
		l.record(17, 15, VISIBLE, 40, 136, 20, 4);
		l.record(17, 15, VISIBLE, 92, 72, 20, 3);
		// the seesaw and its partner (flagged, so it is there when the seesaw starts); the ball
		int partner = l.record(15, 0, FLAGGED | VISIBLE, 160, 56, 8);
		l.record(19, 0, VISIBLE, 192, 72, 40, partner);
		l.record(15, 11, VISIBLE, 252, 72, 30);
		return l;
	}

	/** Level 7: the auto-scroll run past pillars, a hazard and a drone; a death restores every record. */
	static Level level7()
	{
		Level l = new Level(150, 20);
		for (int c = 40; c <= 120; c += 20)
			l.solid(c, 14, c + 1, 16);
		l.record(0, 36, FLAGGED | VISIBLE, 64, 136, 8);
		l.record(27, 0, VISIBLE, 160, 136, 20);
		l.record(17, 0, VISIBLE, 230, 136, 20);
		l.record(15, 1, VISIBLE, 560, 136, 30);
		l.record(15, 2, VISIBLE, 400, 136, 30);
		l.record(17, 3, VISIBLE, 1080, 136, 20);
		l.record(17, 3, VISIBLE, 1080, 72, 20);
		// the drone waits above the view until the trigger, low past the third pillar, wakes it; it
		// beams at the waypoint and leaves
		int drone = l.record(5, 15, FLAGGED | VISIBLE, 600, 0, 8, 0, 0, 0, 0, 0, 0, 0);
		l.record(27, 1, LEFT | 2 | VISIBLE, 680, 100, 20, 0, 0, 0, 0, drone, 0, 0);
		l.record(9, 7, VISIBLE, 760, 136, 20, -2);
		return l;
	}

	/** Script 0: the camera pans right and back, then control returns. Commands are 8 bytes. */
	static byte[] scripts() throws java.io.IOException
	{
		// One script of 16 bytes, which is two 8-byte commands. The format is a u16 count, then
		// for each script a u16 length and its bytes.
		byte[][] scripts = { { 0, 0, 8, 56, 1, 0, 0, 0, 0, 0, 8, 50, 1, 0, 0, 0 } };
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream d = new java.io.DataOutputStream(b);
		d.writeShort(scripts.length);
		for (byte[] s : scripts)
		{
			d.writeShort(s.length);
			d.write(s);
		}
		return b.toByteArray();
	}

	static void write() throws java.io.IOException
	{
		java.util.List<byte[]> maps = new java.util.ArrayList<>();
		java.util.List<byte[]> records = new java.util.ArrayList<>();
		for (int i = 0; i < 8; i++)
		{
			// Levels 0..7 become sections 0..7 of /p and of /c.
			Level l = i == 0 ? level0() : i == 1 ? level1() : i == 2 ? level2() : i == 3 ? level3() : i == 4 ? level4()
					: i == 5 ? level5() : i == 6 ? level6() : level7();
			maps.add(l.map());
			records.add(l.recordBytes());
		}
		// The scripts are section 8 of /c, after the eight levels' records.
		records.add(scripts());
		MakeResources.write("/p", MakeResources.sectioned(maps));
		MakeResources.write("/c", MakeResources.sectioned(records));
	}
}
