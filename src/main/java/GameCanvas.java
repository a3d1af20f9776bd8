/*
 * Runs the whole game on one full-screen Canvas. run repaints about every 80 ms, and paint reads
 * the keys, runs the branch for screenState to update and draw one screen into a 128x160 offscreen
 * image, then copies that image to the display. setScreen switches screens and does each screen's
 * one-time setup, and nearly all state sits in static fields shared by every method. Level data is
 * read from sectioned resources one step per frame by the loading screen, and unloadLevel frees it
 * again. The level view is copied from a wrapping tile back buffer, actors live in a packed pool
 * of 60 found by record id through actorSlots, and every text is a slice of one byte table.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{

	/**
	 * Tile kit images for map layers 0 and 1. loadTileKits fills this array and releaseMapTiles
	 * drops it.
	 */
	static Image[] tileImages;
	/**
	 * Number of 8-pixel tiles per row in each tile kit image. drawTiles uses it to turn a tile
	 * number into a source position.
	 */
	static byte[] tileWidths = new byte[2];

	/**
	 * Three map layers of mapWidth*mapHeight bytes each, stored row by row. Layers 0 and 1 are
	 * drawn as tiles. Layer 2 is read and written through tileAt, markTiles and tileColumn.
	 */
	public static byte[][] tileData;

	/**
	 * Map size in tiles. loadMap leaves the last layer's size here, and tileIndex uses it for all
	 * three layers.
	 */
	static int mapWidth;
	static int mapHeight;

	/**
	 * Current level. It selects the resource section and which group of sprites and images is
	 * loaded: 0..2, 3..5, or 6 and up.
	 */
	public static int level;

	/**
	 * This level's section of /c: a 2-byte record count followed by records that each start with a
	 * 2-byte length. spawnActor and removeActor read and write actor state in place here.
	 */
	static byte[] recordData;

	/**
	 * Copy of recordData, made only on level 7 and nulled by unloadLevel.
	 */
	static byte[] recordBackup;

	/**
	 * Offset of each record's length field within recordData, built by loadOffsets.
	 */
	static int[] recordOffsets;

	/**
	 * Set by setScreen and showNotify. While it is true, the character select screen redraws its
	 * full layout.
	 */
	static boolean needsRedraw = true;

	static boolean soundOn;

	/**
	 * Highlighted entry of the menu on screen. updateMenuSelection keeps it in 0..count-1.
	 */
	static int menuIndex;

	/**
	 * Main menu position, restored into menuIndex when setScreen(5) runs.
	 */
	static int lastMenuIndex;

	/**
	 * Per-screen counter with several uses: loading progress in percent for drawLoadingBar,
	 * letterbox height in 6-pixel steps, frame within a text page on screen 6, and the portrait
	 * sequence chosen by drawDialog.
	 */
	public static int stateTimer;

	/**
	 * Highest unlocked level, saved as one byte in the record store. The value 8 opens every level
	 * in level select.
	 */
	public static int maxLevelReached;

	/**
	 * Number of unlockKeys entries pressed in a row on the main menu.
	 */
	public static int unlockProgress;

	/**
	 * Key masks from mapKeyCode, in the order they must be pressed: 32, 8192, 2048 and 128 come
	 * from number keys 1, 9, 7 and 3.
	 */
	public static final int[] unlockKeys = new int[] { 32, 8192, 2048, 128 };
	/**
	 * Tile back buffer that wraps in both directions. It is 144x152, larger than the 128x142 view,
	 * so tiles drawn at the edges never land on pixels that are still visible.
	 */
	public static Image backBuffer;
	public static int bufferWidth;
	public static int bufferHeight;
	public static Graphics backGraphics;
	/**
	 * Actors kept outside the pool. comboEffect is drawn over the player on screen 31, and
	 * introHero draws the heroes on screen 16.
	 */
	static Actor comboEffect;
	static Actor cameraActor2;
	static Actor introHero;

	/**
	 * Heroes already standing in their slots on screen 16, from 0 to 3.
	 */
	static int heroesPlaced;

	/**
	 * Pool indices, sorted by depth before drawing.
	 */
	static byte[] drawOrder;

	/**
	 * Screen code that paint dispatches on. previousScreen is the screen before the last
	 * setScreen, and screenTimer counts frames since that call.
	 */
	static int screenState;
	static int previousScreen;
	static int screenTimer;
	/**
	 * Holds screenTimer across the pause menu. Screen 6 also subtracts it from the text's y
	 * position.
	 */
	static int savedTimer;
	/**
	 * Graphics of offscreenImage. Almost all drawing goes through it.
	 */
	public static Graphics screenGraphics;

	/**
	 * True while a cutscene script is fast-forwarded. drawText draws nothing in that state.
	 */
	public static boolean skippingScript;

	/**
	 * Character picked on screen 3. It is copied back into Actor.character during loading and
	 * picks the player portrait in dialogs.
	 */
	static byte savedCharacter;

	/**
	 * Text index shown by question screen 29. paint chooses the action by this value.
	 */
	static int questionText;

	/**
	 * True while the death letterbox plays on screen 11.
	 */
	static boolean deathSequence;

	/**
	 * Image drawn by drawLogo and also loaded on screens 16 and 18. Every setScreen call drops it.
	 */
	public static Image logoImage;

	/**
	 * 128x160 frame image that paint draws into and copies to the display at the end.
	 */
	static Image offscreenImage = Image.createImage(128, 160);
	/**
	 * Display Graphics kept from the first paint call. drawLogo draws straight onto it.
	 */
	static Graphics frameGraphics;
	/**
	 * Resource paths for spriteSheets, in the same index order. Indices 7 and 8 are the two font
	 * sheets.
	 */
	static final String[] sheetPaths = { "/spy", "/hair", "/combo", "/weapon", "/mummy", "/ninja", "/spider",
			"/font_s", "/font_b" };
	static SpriteSheet[] spriteSheets = new SpriteSheet[9];
	/**
	 * Sprites by kind, read from resource /a. Some indices load once and stay; the rest are loaded
	 * per level group.
	 */
	static Sprite[] actorTable;
	/**
	 * End offset of each text in textBytes, and the packed bytes of all texts.
	 */
	public static short[] textEnds;
	public static byte[] textBytes;
	/**
	 * Texts below this index measure with sprite 7 and draw with sheet 7, using 4-pixel spaces.
	 * Higher texts use sprite and sheet 8, with 6-pixel spaces.
	 */
	public static int fontBoundary;
	public static Image miscImage;
	public static Image itemImage;
	public static Image interfaceImage;
	public static Image shadowImage;
	public static Image treeImage;
	public static Image coverImage;
	public static Image sandImage;
	public static Image snowImage;
	public static Image ringImage;
	public static Image helpImage;
	public static Image backActorImage;
	public static Image spaceImage;
	public static Image doorImage;
	public static Image shelfImage;
	/**
	 * Cleared by answering yes to question 27. run then leaves its loop and destroys the MIDlet.
	 */
	static boolean running = true;
	/**
	 * Time at which the current frame started, used by run to pace frames.
	 */
	public static long frameStartTime;
	/**
	 * Set when a level finishes loading, so the first gameplay frame starts that level group's
	 * music.
	 */
	static boolean levelMusicPending = false;
	/**
	 * Pixel x of the three hero slots on screen 16.
	 */
	static final int[] heroSlotX = new int[] { 23, 64, 105 };
	/**
	 * Key state as bit masks from mapKeyCode. keysHeld is updated live by the key callbacks.
	 * updateKeys copies it into keysPrevious once per frame and derives keysPressed. keysDown and
	 * keysReleased keep the last press and release, so a tap shorter than a frame still counts.
	 */
	public static int keysHeld;
	public static int keysPrevious;
	public static int keysPressed;
	public static int keysDown;
	public static int keysReleased;
	/**
	 * Last press mask and the frames since it, used by updateKeys to spot the same key reported
	 * again.
	 */
	private static int lastKeyMask;
	private static int keyRepeatCount;
	/**
	 * Section table of the file last opened by openResourceStream: headerCount big-endian 4-byte
	 * end offsets. closeStream drops it.
	 */
	static byte[] headerBytes;
	static int headerCount;
	/**
	 * Main menu background image, loaded when the main menu opens and dropped at the start of
	 * level loading.
	 */
	static Image splashImage;
	/**
	 * Asks the current menu or text screen to redraw its static content once.
	 */
	static boolean redrawFlag = true;
	/**
	 * interfaceActor draws the HUD, the portraits and the dialog frame, and it serves as the
	 * dialog actor on screens 16 and 18. iconActor draws the HUD action icon.
	 */
	static Actor interfaceActor;
	static Actor iconActor;
	/**
	 * Makes drawHud repaint the HUD background, score and health. drawHud clears it at its end.
	 */
	static boolean dirty = false;
	public static boolean scoreFacePending = false;
	/**
	 * Frames of the dialog box slide, counted up while it enters and down while it leaves.
	 */
	public static int dialogSlide;
	/**
	 * Byte offset in the current text where the page being drawn starts, and where the next page
	 * starts. A nextPageStart of -1 means the text is finished, and a negative pageStart is drawn
	 * from 0.
	 */
	public static int pageStart;
	public static int nextPageStart;
	/**
	 * drawText mode. 0 draws the whole text. 1 and 16 page the text, drop a 3-byte header and act
	 * on the colour codes. 256 pages but keeps the header.
	 */
	static int textMode;
	/**
	 * Makes drawDialog redraw the scene behind the box, the box and the text.
	 */
	static boolean dialogDirty;
	public static Image loadingImage1;
	public static Image loadingImage2;
	/**
	 * Top-left corner of the view in map pixels.
	 */
	public static int cameraX = -1;
	public static int cameraY = -1;
	public static int savedCameraX;
	public static int savedCameraY;
	/**
	 * Actor the camera follows. When it is null, updateCamera aims at 0,0 and shouldSpawn rejects
	 * records that wait for the view.
	 */
	static Actor focusActor;
	/**
	 * Largest camera position, set by resetScroll from the map size.
	 */
	static int maxCameraX;
	static int maxCameraY;
	/**
	 * autoScroll moves the camera by scrollSpeed instead of following the focus actor.
	 * cameraLocked freezes updateCamera. cameraFixed centres the focus actor horizontally.
	 */
	static boolean autoScroll;
	static boolean cameraLocked;
	static boolean cameraFixed;
	/**
	 * Pixels added to cameraX per frame in auto-scroll. initLevel sets it to 4 on levels 3 and 7
	 * and otherwise keeps the previous value.
	 */
	public static int scrollSpeed;
	public static int cameraDelta;
	/**
	 * Largest distance the camera may move in one frame on each axis.
	 */
	static int cameraMaxStep;
	/**
	 * Four shorts per record, taken from bytes 10..17 after its length field. shouldSpawn compares
	 * them with the view as left, top, right and bottom.
	 */
	static short[] actorBounds;
	/**
	 * Pool of 60 actors. The first actorCount entries are live, and removeActor keeps them packed.
	 */
	static Actor[] actors;
	/**
	 * Number of records in recordData.
	 */
	static int recordCount;
	/**
	 * Pool slot of each id, or -1 when that id has no live actor. Record ids use the low indices,
	 * and 180..199 are ids for actors spawned without a record.
	 */
	static short[] actorSlots;
	public static short actorCount;
	/**
	 * Set by removeActor when another actor was moved into the removed slot, so loops over actors
	 * visit that index again.
	 */
	public static boolean actorRemoved = false;
	/**
	 * Reused result of tileColumn. It holds 10 values, so height can be at most 9.
	 */
	public static byte[] columnBuffer = new byte[10];
	/**
	 * One-byte buffer used to read and write maxLevelReached.
	 */
	public static byte[] saveBuffer = new byte[1];
	/**
	 * Players 0..2 hold the effects and player 3 holds the current music track.
	 */
	static Player[] soundPlayers = null;
	/**
	 * Section index of the loaded music and of the last effect started, -1 for none.
	 */
	static int currentMusic = -1;
	static int currentSfx = -1;
	/**
	 * Screen to return to from the pause menu, 0 when none. savedPreviousScreen and savedTimer are
	 * restored with it.
	 */
	static int savedScreenCode;
	static int savedPreviousScreen;
	/**
	 * Actor whose sightLeft selects the script that runs next, counted from 1.
	 */
	public static Actor scriptActor;
	/**
	 * Scripts read by loadScripts. activeScript is the one running, and scriptOffset is its first
	 * command not yet finished.
	 */
	private static short scriptCount;
	private static byte[][] scripts;
	private static byte[] activeScript;
	private static int scriptOffset;
	/**
	 * Current camera pan of a script: its target in pixels, the step per frame and the frames
	 * left.
	 */
	static int panTargetX;
	static int panTargetY;
	static int stepX;
	static int stepY;
	static int stepCount;
	/**
	 * Tile columns and rows already present in the back buffer.
	 */
	private static int drawMinX;
	private static int drawMinY;
	private static int drawMaxX;
	private static int drawMaxY;
	/**
	 * Makes the next drawCameraView redraw every visible tile instead of only the newly exposed
	 * ones.
	 */
	static boolean fullRedraw = true;

	/**
	 * Builds the fixed pools: 60 actors, 200 id slots and the sort array. It also creates the
	 * standalone actors, the 144x152 tile buffer and the Graphics objects. Resources are loaded
	 * later, screen by screen.
	 */
	public GameCanvas()
	{
		setFullScreenMode(true);
		actorSlots = new short[200];
		actors = new Actor[60];
		drawOrder = new byte[60];

		for (int i = 0; i < 60; ++i)
		{
			actors[i] = new Actor();
		}

		interfaceActor = new Actor();
		iconActor = new Actor();
		comboEffect = new Actor();
		cameraActor2 = new Actor();
		introHero = new Actor();
		bufferWidth = 144;
		bufferHeight = 152;
		backBuffer = Image.createImage(bufferWidth, bufferHeight);
		backGraphics = backBuffer.getGraphics();
		screenGraphics = offscreenImage.getGraphics();
	}

	/**
	 * Opens the yes/no screen for a text index. setScreen stores the current screen in
	 * previousScreen, so a no answer returns to it.
	 */
	private static void askQuestion(final int text)
	{
		questionText = text;
		setScreen(29);
		redrawFlag = true;
	}

	/**
	 * Frees what a level loaded and keeps what startup loaded. Sheets 0..2 are reset and 3..6
	 * released, level images and records are dropped, non-shared sprites are dropped, then the map
	 * and tile kits. Entering the main menu also calls it, so every step checks for already freed
	 * data.
	 */
	private static void unloadLevel()
	{
		actorBounds = null;
		recordOffsets = null;
		focusActor = null;
		skippingScript = false;
		Actor.actionState = 0;
		Actor.player = null;
		scriptActor = null;
		activeScript = null;

		// The loop stops at 6, so the font sheets 7 and 8 stay loaded.
		for (int i = 0; i < 7; ++i)
		{
			if (spriteSheets[i] != null)
			{
				if (i > 2)
				{
					spriteSheets[i].release();
					spriteSheets[i] = null;
				}
				else
				{
					spriteSheets[i].reset();
				}
			}
		}

		sandImage = null;
		shelfImage = null;
		miscImage = null;
		snowImage = null;
		backActorImage = null;
		spaceImage = null;
		doorImage = null;
		treeImage = null;
		recordData = null;
		recordBackup = null;
		System.gc();

		for (int i = 0; i < actorTable.length; ++i)
		{
			if (actorTable[i] != null)
			{
				// Kept sprites also lose their sheetImage and palette here.
				actorTable[i].sheetImage = null;
				actorTable[i].palette = null;
			}

			// These indices are the shared sprites loaded once by loadSharedSprites. They must match
			// that list, or they are dropped and never reloaded.
			if (i != 0 && i != 1 && i != 3 && i != 7 && i != 8 && i != 9 && i != 29 && i != 17 && i != 22 && i != 25
					&& i != 26 && i != 27 && i != 28)
			{
				actorTable[i] = null;
			}
		}

		// Frees the map layers and tile kits last. gc then runs again.
		releaseMapTiles();
		System.gc();
	}

	/**
	 * Loading screen 10 does one step per frame, chosen by screenTimer: unload, map, sprites and
	 * images, tile kits, records, offsets, then init and scripts. Each step sets stateTimer to the
	 * bar's percent. The order matters: loadOffsets parses what loadRecords read, and initLevel
	 * sizes the camera from the map. The last step switches to gameplay.
	 */
	private static void updateLoading()
	{
		System.gc();

		if (screenTimer == 0)
		{
			splashImage = null;
			clearActors();
			unloadLevel();
			stateTimer = 5;
		}

		if (screenTimer == 1)
		{
			loadMap();
			stateTimer = 20;
		}

		if (screenTimer == 2)
		{
			loadLevelSprites();
			loadLevelImages();
			stateTimer = 50;
		}

		if (screenTimer == 3)
		{
			loadTileKits();
			stateTimer = 60;
		}

		if (screenTimer == 4)
		{
			loadRecords();
			stateTimer = 75;
		}

		if (screenTimer == 5)
		{
			loadOffsets();
			stateTimer = 85;
		}

		if (screenTimer == 6)
		{
			initLevel();
			loadScripts();
			stateTimer = 100;
			levelMusicPending = true;
			setScreen(11);
		}

		drawBackground();
		drawLoadingBar();
		// Level titles are texts 83 onward, one per level.
		drawText(83 + level, 0, 40, 128, 2);
		System.gc();
	}

	/**
	 * Loads a sheet only when its slot is empty, so later calls keep the loaded sheet.
	 */
	private static void loadSpriteSheet(final byte index)
	{
		if (spriteSheets[index] == null)
		{
			spriteSheets[index] = new SpriteSheet();
			spriteSheets[index].load(sheetPaths[index]);
		}
	}

	/**
	 * Reads this level's section of /p: one skipped byte, then three layers. Each layer has a
	 * width, a height, two skipped bytes and width*height tile bytes. A read error is swallowed
	 * and can leave tileData partly filled.
	 */
	private static void loadMap()
	{
		try
		{
			final DataInputStream stream = openResourceStream("/p", level);
			stream.readByte();
			tileData = new byte[3][];

			for (int i = 0; i < 3; ++i)
			{
				mapWidth = stream.readUnsignedShort();
				mapHeight = stream.readUnsignedShort();
				stream.readByte();
				stream.readByte();
				tileData[i] = new byte[mapWidth * mapHeight];
				stream.readFully(tileData[i], 0, mapWidth * mapHeight);
			}

			closeStream(stream);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Reads resource /a: a count, then for each sprite a 2-byte length and its data. Only the
	 * shared indices are loaded, and the others are skipped by their length. Later entries stay
	 * aligned only if Sprite.load reads exactly length bytes.
	 */
	private static void loadSharedSprites()
	{
		try
		{
			final DataInputStream stream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
			final int count = stream.readUnsignedShort();
			actorTable = new Sprite[count];

			for (int i = 0; i < count; ++i)
			{
				final int length = stream.readUnsignedShort();
				if (i == 0 || i == 1 || i == 3 || i == 7 || i == 8 || i == 9 || i == 29 || i == 17 || i == 22
						|| i == 25 || i == 26 || i == 27 || i == 28)
				{
					final Sprite sprite = new Sprite();
					actorTable[i] = sprite;
					sprite.load(stream);
				}
				else
				{
					stream.skip(length);
				}
			}

			stream.close();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Reads /a again and loads the sprites of the current level group that are not loaded yet.
	 * Entries already present are skipped by length.
	 */
	private static void loadLevelSprites()
	{
		try
		{
			final DataInputStream stream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
			final int count = stream.readUnsignedShort();

			for (int i = 0; i < count; ++i)
			{
				final int length = stream.readUnsignedShort();

				// The other sprites are loaded per level group: levels 0..2, 3..5, and 6 and up.
				// Entries that are unused or already loaded are skipped by length.
				if (level < 3)
				{
					if (actorTable[i] == null && (i == 6 || i == 20 || i == 13 || i == 23 || i == 12 || i == 2 || i == 21
							|| i == 10 || i == 11 || i == 18 || i == 24))
					{
						final Sprite sprite = new Sprite();
						actorTable[i] = sprite;
						sprite.load(stream);
					}
					else
					{
						stream.skip(length);
					}
				}
				else if (level < 6)
				{
					if (actorTable[i] == null && (i == 4 || i == 14))
					{
						final Sprite sprite = new Sprite();
						actorTable[i] = sprite;
						sprite.load(stream);
					}
					else
					{
						stream.skip(length);
					}
				}
				else
				{
					if (actorTable[i] == null && (i == 15 || i == 5 || i == 19 || i == 16))
					{
						final Sprite sprite = new Sprite();
						actorTable[i] = sprite;
						sprite.load(stream);
					}
					else
					{
						stream.skip(length);
					}
				}
			}

			stream.close();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Reads /s: two skipped bytes, fontBoundary, a count of up to 255, count 2-byte end offsets,
	 * then every text byte. It then writes the MIDlet-Version property into the first text in
	 * front of its -3 marker.
	 */
	private static void loadTexts()
	{
		try
		{
			final DataInputStream stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
			stream.skip(2L);
			fontBoundary = stream.readByte();
			final int count = stream.readByte() & 0xFF;
			textEnds = new short[count];

			for (int i = 0; i < count; ++i)
			{
				textEnds[i] = stream.readShort();
			}

			// The last table entry is the total length of all texts, so textBytes holds every
			// string.
			textBytes = new byte[textEnds[count - 1]];
			stream.readFully(textBytes);
			stream.close();
			final short limit = textEnds[0];

			for (int i = 0; i < limit; ++i)
			{
				// a -3 marker is preceded by space for the version digits
				if (textBytes[i] == -3)
				{
					final String version = MainMidlet.midlet.getAppProperty("MIDlet-Version");

					// Characters are written right to left, ending just before the marker, as
					// glyph numbers: a digit becomes 0..9 and a dot becomes 49. Example: for
					// version 1.2 the marker is preceded by 1, 49, 2.
					for (int j = version.length() - 1; j >= 0; --j)
					{
						if (version.charAt(j) == '.')
						{
							textBytes[i - (version.length() - j)] = 49;
						}
						else
						{
							textBytes[i - (version.length() - j)] = (byte) (version.charAt(j) - 48);
						}
					}

					break;
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Walks the records. A record's 2-byte length does not count itself, and bytes 10..17 from its
	 * length field give the four bounds.
	 */
	private static void loadOffsets()
	{
		recordCount = readBigEndian(recordData, 0, 2);
		recordOffsets = new int[recordCount];
		int offset = 2;
		actorBounds = new short[recordCount * 4];

		for (int i = 0; i < recordCount; ++i)
		{
			recordOffsets[i] = offset;
			actorBounds[i * 4] = (short) readBigEndian(recordData, offset + 10, 2);
			actorBounds[i * 4 + 1] = (short) readBigEndian(recordData, offset + 12, 2);
			actorBounds[i * 4 + 2] = (short) readBigEndian(recordData, offset + 14, 2);
			actorBounds[i * 4 + 3] = (short) readBigEndian(recordData, offset + 16, 2);
			// Example: a record at offset 2 with length 18 puts the next record at 2 + 2 + 18 =
			// 22.
			offset += 2 + readBigEndian(recordData, offset, 2);
		}
	}

	/**
	 * Prepares a freshly loaded level. It sets the sprite sheet ranges, resets every loaded
	 * sprite, moves the camera to the map origin, clears the camera modes and resets the player
	 * flags used for each level. Errors are swallowed.
	 */
	private static void initLevel()
	{
		try
		{
			// The range of the player sheet starts at the chosen character.
			spriteSheets[0].setRange(Actor.character, 11);

			for (int i = 1; i < 9; ++i)
			{
				if (i != 7 && i != 8)
				{
					if (spriteSheets[i] != null)
					{
						// On level 7 sheet 6 gets setRange(0, 0). Elsewhere every loaded sheet
						// other than the fonts gets 0..11.
						if (level == 7 && i == 6)
						{
							spriteSheets[i].setRange(0, 0);
						}
						else
						{
							spriteSheets[i].setRange(0, 11);
						}
					}
				}
			}

			for (int i = 0; i < actorTable.length; ++i)
			{
				if (actorTable[i] != null)
				{
					actorTable[i].reset();
				}
			}

			resetScroll();
			dirty = true;
			autoScroll = false;
			cameraLocked = false;
			cameraFixed = false;

			if (level == 3)
			{
				scrollSpeed = 4;
			}

			if (level == 7)
			{
				scrollSpeed = 4;
			}

			// cameraDelta starts equal to scrollSpeed.
			cameraDelta = scrollSpeed;
			fullRedraw = true;
			Actor.turnedBack = true;
			Actor.pickupStreak = 0;
			deathSequence = false;
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Startup loading of sheets 0..2 and the images used on every level, called once from screen
	 * 2.
	 */
	private static void loadSprites()
	{
		try
		{
			for (byte i = 0; i < 3; ++i)
			{
				loadSpriteSheet(i);
			}

			itemImage = Image.createImage("/item.png");
			interfaceImage = Image.createImage("/interface.png");
			shadowImage = Image.createImage("/shadow.png");
			coverImage = Image.createImage("/cover.png");
			ringImage = Image.createImage("/ring.png");
			helpImage = Image.createImage("/help.png");
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Per-group sheets and images. Levels 0..2 load sheets 4 and 3 and the misc, backactor and
	 * tree images, plus sand on level 2 and shelf on level 0. Levels 3..5 load sheet 5 and snow.
	 * Level 6 loads sheet 6, space and door, and level 7 loads sheet 6 and door. unloadLevel nulls
	 * these same fields.
	 */
	private static void loadLevelImages()
	{
		try
		{
			if (level < 3)
			{
				loadSpriteSheet((byte) 4);
				loadSpriteSheet((byte) 3);

				if (level == 2)
				{
					sandImage = Image.createImage("/sand.png");
				}

				if (level == 0)
				{
					shelfImage = Image.createImage("/shelf.png");
				}

				miscImage = Image.createImage("/misc.png");
				backActorImage = Image.createImage("/backactor.png");
				treeImage = Image.createImage("/tree.png");
			}
			else if (level < 6)
			{
				loadSpriteSheet((byte) 5);
				snowImage = Image.createImage("/snow.png");
			}
			else if (level == 6)
			{
				loadSpriteSheet((byte) 6);
				spaceImage = Image.createImage("/space.png");
				doorImage = Image.createImage("/door.png");
			}
			else
			{
				loadSpriteSheet((byte) 6);
				doorImage = Image.createImage("/door.png");
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Drops the three layers and both tile kits. It does nothing when tileData is already null.
	 */
	private static void releaseMapTiles()
	{
		if (tileData != null)
		{
			for (int i = 0; i < 3; ++i)
			{
				tileData[i] = null;
			}

			tileData = null;

			for (int i = 0; i < 2; ++i)
			{
				tileImages[i] = null;
			}

			tileImages = null;
		}
	}

	/**
	 * Picks the kit by level / 3: levels 0..2 use kit 1, 3..5 use kit 2, and 6 and up use kit 3.
	 * Loaded kits are kept until releaseMapTiles.
	 */
	private static void loadTileKits()
	{
		try
		{
			if (tileImages == null)
			{
				tileImages = new Image[2];
			}

			if (tileImages[0] == null)
			{
				if (level / 3 < 1)
				{
					tileImages[0] = Image.createImage("/tilekit1_b.png");
					tileImages[1] = Image.createImage("/tilekit1_f.png");
				}
				else if (level / 3 < 2)
				{
					tileImages[0] = Image.createImage("/tilekit2_b.png");
					tileImages[1] = Image.createImage("/tilekit2_f.png");
				}
				else
				{
					tileImages[0] = Image.createImage("/tilekit3_b.png");
					tileImages[1] = Image.createImage("/tilekit3_f.png");
				}
			}

			// Tiles per row is the image width divided by 8. Example: a 128-pixel kit gives 16.
			tileWidths[0] = (byte) (tileImages[0].getWidth() / 8);
			tileWidths[1] = (byte) (tileImages[1].getWidth() / 8);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Reads this level's section of /c into recordData. The length must be read before
	 * closeStream, because closeStream clears the header.
	 */
	private static void loadRecords()
	{
		try
		{
			final DataInputStream stream = openResourceStream("/c", level);
			final int length = readSectionLength(level);
			recordData = new byte[length];
			stream.readFully(recordData, 0, length);
			closeStream(stream);

			if (level == 7)
			{
				// Level 7 keeps a pristine copy of its records, because spawning and saving change
				// recordData in place.
				recordBackup = new byte[length];
				System.arraycopy(recordData, 0, recordBackup, 0, length);
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Frame loop. It paints synchronously, then yields until 80 ms have passed since the frame
	 * began, which gives at most about 12 frames per second.
	 */
	public final void run()
	{
		while (running)
		{
			frameStartTime = System.currentTimeMillis();
			repaint();
			serviceRepaints();

			do
			{
				// The wait also ends if the clock goes back before frameStartTime.
				Thread.yield();
			} while (System.currentTimeMillis() < frameStartTime + 80L
					&& System.currentTimeMillis() >= frameStartTime);
		}

		MainMidlet.midlet.destroyApp(true);
	}

	/**
	 * One frame: read keys, run the branch for screenState, then finish the frame and copy
	 * offscreenImage to the display. If the screen did not change this frame, screenTimer advances
	 * and the soft key bar is drawn. A new screen therefore starts its first frame at screenTimer
	 * 0.
	 */
	public final void paint(final Graphics graphics)
	{
		if (frameGraphics == null)
		{
			frameGraphics = graphics;
		}

		updateKeys();
		// Kept so that a screen switch made during this frame can be detected below.
		final int previous = screenState;

		switch (screenState)
		{
		// The logo draws straight to the display and returns before the frame end. drawLogo
		// advances screenTimer itself.
		case 0:
		{
			if (drawLogo(screenTimer))
			{
				setScreen(1);
			}

			return;
		}
		// Pages of text, 24 frames each. Font mode 1 is used on frames 0..1 and 20..21 and mode 0
		// on 2..19, with a redraw at 0, 1, 2 and 20; frames 22..23 draw nothing. drawText stops a
		// page at byte 39 and stores where the next page begins, and -1 there returns to the main
		// menu.
		case 6:
		{
			if (redrawFlag)
			{
				// Requests music track 5 at the start of each page. playSound ignores the request
				// while that track plays.
				if (stateTimer == 0 && savedTimer == 0)
				{
					playSound(5);
				}

				screenGraphics.setClip(0, 0, 128, 160);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 128, 160);
			}

			++stateTimer;

			// Page finished. Move to the next page, or to the main menu when none is left.
			if (stateTimer >= 24)
			{
				pageStart = nextPageStart;

				if (pageStart == -1)
				{
					setScreen(5);
					savedTimer = 0;
					nextPageStart = 0;
					pageStart = 0;
				}

				redrawFlag = true;
				stateTimer = 0;
				break;
			}

			if (stateTimer <= 1)
			{
				redrawFlag = true;
				setFontMode(1);
			}
			else if (stateTimer <= 19)
			{
				if (stateTimer == 2)
				{
					redrawFlag = true;
				}

				setFontMode(0);
			}
			else
			{
				if (stateTimer > 21)
				{
					break;
				}

				if (stateTimer == 20)
				{
					redrawFlag = true;
				}

				setFontMode(1);
			}

			if (redrawFlag)
			{
				screenGraphics.setClip(0, 10, 128, 160);
				textMode = 256;
				// textMode 256 pages from pageStart and keeps the text's first 3 bytes.
				drawText(0, 0, 10 - savedTimer, 128, 2);
				textMode = 0;
				redrawFlag = false;
			}

			if (isKeyPressed(131072))
			{
				setScreen(5);
				nextPageStart = 0;
				pageStart = 0;
				savedTimer = 0;
			}

			break;
		}
		// Gameplay. Actors update, the camera follows, then the tiles, actors and HUD are drawn.
		// Level music starts on the first frame after loading.
		case 11:
		{
			// The pause key is ignored on the first two frames.
			if (screenTimer > 1 && isKeyPressed(65536))
			{
				setScreen(12);
				redrawFlag = true;
			}

			updateActors();
			updateCamera();
			drawCameraView(screenGraphics, cameraX, cameraY);
			sortAndDrawActors();
			drawHud();

			if (levelMusicPending)
			{
				if (level < 3)
				{
					playSound(8);
				}
				else if (level < 6)
				{
					playSound(9);
				}
				else
				{
					playSound(10);
				}

				levelMusicPending = false;
			}

			if (deathSequence)
			{
				// The player is stopped while black bars grow from the top and bottom, 6 pixels
				// per stateTimer.
				Actor.player.velX = 0;
				screenGraphics.setColor(0);
				screenGraphics.setClip(0, 0, 128, 160);
				screenGraphics.fillRect(0, 0, 128, 6 * stateTimer);
				screenGraphics.fillRect(0, 160 - 6 * stateTimer, 128, 6 * stateTimer);

				// The death letterbox closes 6 pixels per frame. "Try again" appears after 38 frames,
				// and the player is brought back at the checkpoint after 68.
				if (6 * stateTimer < 26)
				{
					++stateTimer;
					screenTimer = 0;
					break;
				}

				// This increment comes on top of the one at the end of paint, so screenTimer rises
				// by two per frame here.
				++screenTimer;

				if (screenTimer > 20)
				{
					++stateTimer;

					if (screenTimer > 38)
					{
						drawText(94, 0, 71, 128, 2);
					}

					if (screenTimer > 68)
					{
						deathSequence = false;
						Actor.player.respawn();
					}
				}
			}

			break;
		}
		// Yes/no question. 196608 combines the two soft key masks, and 65536 is the yes answer.
		case 29:
		{
			if (redrawFlag)
			{
				drawBackground();
				setFontMode(0);
				drawOutlinedText(questionText, 0, 0, 53, 128, 3, 4, 2);
				redrawFlag = false;
			}

			if (!isKeyPressed(196608))
			{
				break;
			}

			final boolean confirmed = isKeyPressed(65536);

			// Question 25 turns sound on or off and goes on to startup loading for either answer.
			if (questionText == 25)
			{
				drawBackground();
				setScreen(2);
				soundOn = confirmed;
			}
			else if (!confirmed)
			{
				// A no returns to the screen that asked the question.
				setScreen(previousScreen);
				dirty = true;
				redrawFlag = true;
			}
			else
			{
				// A yes clears the score. 26 starts level 0 through screen 18, 28 goes to
				// character select, 29 goes to the main menu, and 27 stops the loop.
				Actor.score = 0;
				savedScreenCode = 0;

				if (questionText == 26)
				{
					level = 0;
					setScreen(18);
				}
				else if (questionText == 28)
				{
					setScreen(3);
				}
				else if (questionText == 29)
				{
					setScreen(5);
				}
				else if (questionText == 27)
				{
					running = false;
				}
			}

			break;
		}
		// Pause menu with six entries: resume, sound, help, then three questions.
		case 12:
		{
			drawMenu(40, 6, 17, 128);

			if (isKeyPressed(131072))
			{
				menuIndex = 0;
				// the back key acts as selecting "resume"
				keysPressed = 1048576;
			}

			// 1114112 combines the left soft key mask 65536 with the select mask 1048576.
			if (isKeyPressed(1114112))
			{
				if (menuIndex == 0)
				{
					// Resume returns to the screen saved by hideNotify by restoring its timer and
					// previous screen directly. setScreen is not called, so that screen's setup
					// does not run again.
					if (savedScreenCode != 0)
					{
						screenTimer = savedTimer;
						previousScreen = savedPreviousScreen;
						screenState = savedScreenCode;
						savedScreenCode = 0;
					}
					else
					{
						setScreen(11);
					}

					dirty = true;
				}
				else if (menuIndex == 1)
				{
					redrawFlag = true;
					soundOn = !soundOn;
				}
				else if (menuIndex == 2)
				{
					setScreen(15);
					redrawFlag = true;
				}
				else if (menuIndex == 3)
				{
					previousScreen = screenState;
					askQuestion(28);
				}
				else if (menuIndex == 4)
				{
					askQuestion(29);
				}
				else if (menuIndex == 5)
				{
					askQuestion(27);
				}

				playSound(6);

				// Only the sound toggle keeps the cursor where it is.
				if (menuIndex != 1)
				{
					menuIndex = 0;
				}
			}
			else
			{
				updateMenuSelection(6);
			}

			break;
		}
		// Character select. Left and right change the character, select starts loading, and back
		// returns to level select or the main menu.
		case 3:
		{
			if (isKeyPressed(4))
			{
				--Actor.character;
				needsRedraw = true;
			}
			else if (isKeyPressed(8))
			{
				++Actor.character;
				needsRedraw = true;
			}
			else if (isKeyPressed(1114112))
			{
				savedCharacter = Actor.character;
				playSound(6);
				setScreen(10);
			}
			else if (isKeyPressed(131072))
			{
				if (previousScreen == 17)
				{
					setScreen(previousScreen);
					redrawFlag = true;
				}
				else
				{
					setScreen(5);
				}
			}

			// Wraps the character into 0..2: -1 becomes 2 and 3 becomes 0.
			Actor.character += 3;
			Actor.character %= 3;

			// After a switch the full layout is drawn once. Later frames only animate the
			// highlighted portrait.
			if (needsRedraw)
			{
				drawBackground();
				drawOutlinedText(33, 0, 0, 40, 128, 3, 4, 2);
				interfaceActor.setSequence(4, true);
				interfaceActor.render(-19, -80);
				interfaceActor.setSequence(5, true);
				interfaceActor.render(-49, -80);
				interfaceActor.setSequence(6, true);
				interfaceActor.render(-79, -80);
				drawOutlinedText(30, -2, 20, 85, 30, 3, 4, 2);
				drawOutlinedText(31, -1, 50, 85, 30, 3, 4, 2);
				drawOutlinedText(32, -1, 80, 85, 30, 3, 4, 2);
				needsRedraw = false;
			}
			else
			{
				interfaceActor.setSequence(7 + Actor.character, false);
				interfaceActor.render(-19 - Actor.character * 30, -80);
			}

			screenGraphics.setClip(0, 0, 128, 160);
			screenGraphics.setColor(16777215);
			// The frame moves 30 pixels per character, so it sits at x 15, 45 or 75.
			screenGraphics.drawRect(19 + Actor.character * 30 - 4, 55, 30, 25);
			break;
		}
		// Main menu. drawMenu shows only the highlighted entry, and select acts on menuIndex.
		case 5:
		{
			drawMenu(36, 6, 95, 80);

			// a fixed key sequence unlocks all levels
			if (isKeyPressed(unlockKeys[unlockProgress]))
			{
				++unlockProgress;

				if (unlockProgress >= 4)
				{
					unlockProgress = 0;
					maxLevelReached = 8;
				}
			}
			else if (isAnyKeyDown())
			{
				// Any other key restarts the unlock sequence.
				unlockProgress = 0;
			}

			if (isKeyPressed(1114112))
			{
				stopSound(currentMusic, false);

				switch (menuIndex)
				{
				case 0:
				{
					// With saved progress, a new game first asks for confirmation.
					if (maxLevelReached > 0)
					{
						askQuestion(26);
					}
					else
					{
						setScreen(18);
					}

					break;
				}
				case 1:
				{
					setScreen(17);
					redrawFlag = true;
					break;
				}
				case 3:
				{
					setScreen(15);
					redrawFlag = true;
					break;
				}
				case 5:
				{
					askQuestion(27);
					break;
				}
				case 2:
				{
					soundOn = !soundOn;
					redrawFlag = true;

					if (!soundOn)
					{
						stopSound(currentMusic, false);
					}

					break;
				}
				case 4:
				{
					setScreen(6);
					redrawFlag = true;
					stateTimer = 0;
					break;
				}
				}

				// The sound toggle plays track 5 instead, the track that setScreen(5) starts, so
				// turning sound on restarts the menu music.
				if (menuIndex != 2)
				{
					playSound(6);
					menuIndex = 0;
				}
				else
				{
					playSound(5);
				}
			}
			else
			{
				updateMenuSelection(6);
				lastMenuIndex = menuIndex;
			}

			break;
		}
		// Title text for five frames, then question 25.
		case 1:
		{
			drawBackground();
			drawOutlinedText(1, 0, 15, 30, 98, 3, 4, 2);

			if (screenTimer >= 5)
			{
				askQuestion(25);
			}

			break;
		}
		// Startup loading, one step per frame: sounds and save, then sprites and images, then the
		// standalone actors' kinds, then the main menu.
		case 2:
		{
			drawBackground();
			System.gc();

			if (screenTimer == 0)
			{
				stateTimer = 0;
			}

			if (screenTimer == 1)
			{
				stateTimer = 15;
			}

			if (screenTimer == 2)
			{
				loadSounds(0);
				loadSaveData();
				stateTimer = 25;
			}

			if (screenTimer == 3)
			{
				loadSprites();
				stateTimer = 80;
			}

			if (screenTimer == 4)
			{
				interfaceActor.setKind(22);
				iconActor.setKind(17);
				comboEffect.setKind(3);
				cameraActor2.setKind(25);
				introHero.setKind(0);
				stateTimer = 100;
			}

			if (screenTimer == 5)
			{
				// Resets the interface, icon and combo sprites just assigned to actors.
				actorTable[22].reset();
				actorTable[17].reset();
				actorTable[3].reset();
				setScreen(5);
			}

			drawLoadingBar();
			break;
		}
		// The chosen character is restored before the loading steps use it in initLevel.
		case 10:
		{
			setFontMode(0);
			Actor.character = savedCharacter;
			updateLoading();
			break;
		}
		// Level end. The frozen scene is drawn and two texts slide in from opposite sides at 12
		// pixels per frame.
		case 14:
		{
			drawCameraView(screenGraphics, cameraX, cameraY);
			sortAndDrawActors();
			drawHud();
			screenGraphics.setClip(0, 0, 128, 160);
			screenGraphics.setColor(15654635);
			screenGraphics.fillRect(0, 60, 128, 40);
			screenGraphics.setColor(10510770);
			screenGraphics.fillRect(0, 62, 128, 36);
			// Example: at screenTimer 8 the offset is 8*12-100 = -4. At 9 it would be 8 and is
			// clamped to 0. After that the texts shake by one pixel for seven frames.
			int offsetX = screenTimer * 12 - 100;
			int wobble = 0;

			if (offsetX >= 0)
			{
				offsetX = 0;
				wobble = screenTimer % 2;

				if (stateTimer++ > 6)
				{
					wobble = 0;
				}
			}

			drawText(92, offsetX + wobble, 67, 128, 2);
			drawText(93, -offsetX - wobble, 85, 128, 2);

			// After 27 frames the level is freed and the next one loads. A new best level is
			// saved. Past level 7 the game goes to screen 16 instead.
			if (screenTimer > 26)
			{
				unloadLevel();
				++level;

				if (level >= 8)
				{
					setScreen(16);
				}
				else
				{
					if (maxLevelReached < level)
					{
						maxLevelReached = level;
						writeSaveData();
					}

					setScreen(10);
					++menuIndex;
				}
			}

			break;
		}
		// Static help text. Back returns to the screen that opened it.
		case 15:
		{
			if (redrawFlag)
			{
				drawBackground();
				setFontMode(0);
				screenGraphics.setClip(0, 45, 128, 66);
				drawOutlinedText(3, 0, 0, 45, 128, 3, 4, 2);
				redrawFlag = false;
			}

			if (isKeyPressed(131072))
			{
				redrawFlag = true;
				setScreen(previousScreen);
			}

			break;
		}
		// Story screen with the heroes. The dialog actor's sightLeft is the current text and
		// sightRight the last one. Skipping leaves at once.
		case 16:
		{
			if (screenTimer == 0)
			{
				introHero.posX = 16384;
				introHero.posY = 9216;
			}

			updateIntro();

			if (isKeyPressed(131072))
			{
				Actor.dialogActor = null;

				if (previousScreen == 14)
				{
					setScreen(18);
					menuIndex = 0;
				}
				else
				{
					setScreen(3);
				}

				break;
			}

			// screenTimer -1 means a hero just landed (see updateIntro). On texts 34..36 that
			// advances to the next text.
			if (screenTimer == -1 && Actor.dialogActor.sightLeft < 37 && Actor.dialogActor.sightLeft >= 34)
			{
				++Actor.dialogActor.sightLeft;
				nextPageStart = 0;
				pageStart = 0;
				dialogDirty = true;
			}
			else if (isAnyKeyDown())
			{
				if (nextPageStart == -1)
				{
					++Actor.dialogActor.sightLeft;
					nextPageStart = 0;
					pageStart = 0;
				}

				pageStart = nextPageStart;
				dialogDirty = true;
			}

			// Past the last text the screen ends. After screen 14 it goes to screen 18, otherwise
			// to character select.
			if (Actor.dialogActor.sightLeft > Actor.dialogActor.sightRight)
			{
				Actor.dialogActor = null;

				if (previousScreen == 14)
				{
					setScreen(18);
					menuIndex = 0;
				}
				else
				{
					setScreen(3);
				}
			}

			break;
		}
		// Level select. It lists one entry more than maxLevelReached, at most 8, and opens
		// character select for the chosen level.
		case 17:
		{
			// Example: maxLevelReached 3 shows four levels, 0..3.
			drawMenu(40, maxLevelReached + ((maxLevelReached < 8) ? 1 : 0), 4, 128);

			if (isKeyPressed(131072))
			{
				setScreen(5);
			}
			else if (isKeyPressed(1114112))
			{
				setScreen(3);
				level = menuIndex;
				playSound(6);
				drawBackground();
			}
			else
			{
				updateMenuSelection(maxLevelReached + ((maxLevelReached < 8) ? 1 : 0));
			}

			break;
		}
		// Story dialog. It works like screen 16 but has no heroes.
		case 18:
		{
			updateCutscene();

			// On texts 77..79, screenTimer -1 makes the text advance by itself. The end of paint
			// then raises the timer to 0, so this repeats about every 10 frames.
			if (screenTimer > 8 && Actor.dialogActor.sightLeft < 80 && Actor.dialogActor.sightLeft > 76)
			{
				screenTimer = -1;
			}

			if (isKeyPressed(131072))
			{
				Actor.dialogActor = null;

				// From screen 16 the story goes on to screen 6. From anywhere else it goes to
				// screen 16.
				if (previousScreen == 16)
				{
					setScreen(6);
					redrawFlag = true;
					menuIndex = 0;
				}
				else
				{
					setScreen(16);
				}

				break;
			}

			if (screenTimer == -1)
			{
				++Actor.dialogActor.sightLeft;
				nextPageStart = 0;
				pageStart = 0;
				dialogDirty = true;
			}
			else if (isAnyKeyDown())
			{
				if (nextPageStart == -1)
				{
					++Actor.dialogActor.sightLeft;
					nextPageStart = 0;
					pageStart = 0;
				}

				pageStart = nextPageStart;
				dialogDirty = true;
			}

			if (Actor.dialogActor.sightLeft > Actor.dialogActor.sightRight)
			{
				Actor.dialogActor = null;

				if (previousScreen == 16)
				{
					setScreen(6);
					redrawFlag = true;
					menuIndex = 0;
				}
				else
				{
					setScreen(16);
				}
			}

			break;
		}
		// Dialog inside a level. Keys turn pages only once the box has fully slid in (sightTop 3).
		// Back or the end of the last text closes it and returns to the previous screen.
		case 19:
		{
			setFontMode(3);

			if (isKeyPressed(131072))
			{
				stateTimer = 4;
				setScreen(previousScreen);
				Actor.dialogActor.deactivate(true);
				Actor.dialogActor = null;
				dirty = true;
				break;
			}

			// At the end of a text, the next text starts from its first page.
			if (Actor.dialogActor.sightTop == 3 && isAnyKeyDown())
			{
				if (nextPageStart == -1)
				{
					++Actor.dialogActor.sightLeft;
					nextPageStart = 0;
					pageStart = 0;
				}

				dialogDirty = true;
				pageStart = nextPageStart;
			}

			if (Actor.dialogActor.sightLeft > Actor.dialogActor.sightRight)
			{
				stateTimer = 4;
				setScreen(previousScreen);
				Actor.dialogActor.deactivate(true);
				Actor.dialogActor = null;
				dirty = true;
			}
			else
			{
				drawDialog();
			}

			break;
		}
		case 20:
		{
			if (isKeyPressed(131072))
			{
				skippingScript = true;
			}

			// Pressing the back key sets skippingScript. The script then runs frame after frame in
			// a single paint until it reaches its end, which skips the cutscene.
			do
			{
				runScript();
			} while (skippingScript);

			dirty = true;
			break;
		}
		// Combo freeze. Actors are drawn without updating, only the player kind and kinds 4..6
		// with params[9] == 1, with the combo effect over the player. Gameplay resumes after nine
		// frames.
		case 31:
		{
			screenGraphics.setClip(0, 0, 128, 160);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, 160);

			for (byte i = 0; i < actorCount; ++i)
			{
				// drawOrder holds byte indices. This is enough because there are never more than
				// 60 actors.
				drawOrder[i] = i;
			}

			sortActorsByDepth(0, actorCount - 1, drawOrder);

			for (int i = 0; i < actorCount; ++i)
			{
				final Actor actor = actors[drawOrder[i]];

				// Kind 0 is drawn unconditionally. Kinds 6, 4 and 5 are drawn only when params[9]
				// is 1.
				if (actor.kind == 0 || (actor.kind == 6 || actor.kind == 4 || actor.kind == 5) && actor.params[9] == 1)
				{
					actor.sprite.draw(actor.imageIndex, (actor.posX >> 8) - cameraX, (actor.posY >> 8) - cameraY,
							actor.facingLeft, actor.flippedY);
				}
			}

			if (Actor.player.variant == 1)
			{
				actorTable[1].draw(Actor.player.imageIndex, (Actor.player.posX >> 8) - cameraX,
						(Actor.player.posY >> 8) - cameraY, Actor.player.facingLeft, Actor.player.flippedY);
			}

			comboEffect.posX = Actor.player.posX;
			comboEffect.posY = Actor.player.posY;
			comboEffect.setSequence(0, false);
			comboEffect.render(cameraX, cameraY);

			if (screenTimer > 8)
			{
				setScreen(11);
			}

			dirty = true;
			drawHud();
			break;
		}
		}

		// Skipped on the frame of a screen switch, so the new screen keeps screenTimer at 0.
		if (previous == screenState)
		{
			++screenTimer;
			setFontMode(0);
			drawSoftKeyBar();
		}

		frameGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws frame 1 of sprite 28 at 64,61, fills black bars over the top 24 rows and rows 98..117,
	 * then draws the dialog box.
	 */
	private static void updateCutscene()
	{
		actorTable[28].reset();
		actorTable[28].draw(1, 64, 61, false, false);
		screenGraphics.setClip(0, 0, 128, 160);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 128, 24);
		screenGraphics.fillRect(0, 98, 128, 20);
		setFontMode(3);
		drawDialog();
	}

	/**
	 * Draws frame 0 of sprite 28 and the heroes already placed, then moves the next hero down.
	 * Setting screenTimer to -1 on landing tells screen 16 to advance its text.
	 */
	private static void updateIntro()
	{
		actorTable[28].reset();
		actorTable[28].draw(0, 64, 61, false, false);

		for (byte i = 0; i < heroesPlaced; ++i)
		{
			introHero.posX = heroSlotX[i] << 8;
			introHero.posY = 28672;
			introHero.variant = i;
			introHero.facingLeft = false;
			introHero.setSequence(71, false);
			introHero.render(0, 2);
		}

		if (heroesPlaced < 3)
		{
			// The next hero glides from pixel (64,36) to its slot under heroSlotX over
			// screenTimer/8 steps. Work is done in pixels and shifted back into 8.8 fixed point.
			introHero.posX = 16384 + ((heroSlotX[heroesPlaced] - 64) * screenTimer / 8 << 8);
			// y starts at pixel 36 and gains 76 pixels every 8 frames, so the hero reaches row 112
			// at screenTimer 8.
			introHero.posY = 9216 + (76 * screenTimer / 8 << 8);
			introHero.variant = (byte) heroesPlaced;
			introHero.setSequence(9, false);
			introHero.render(0, 2);

			// Reaching pixel row 112 ends this hero's descent. screenTimer -1 turns into 0 after
			// the frame's increment, which restarts the path for the next hero.
			if (introHero.posY >> 8 >= 112)
			{
				screenTimer = -1;
				++heroesPlaced;
			}
		}

		screenGraphics.setClip(0, 0, 128, 160);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 128, 24);
		screenGraphics.fillRect(0, 98, 128, 20);
		setFontMode(3);
		drawDialog();
	}

	/**
	 * Called once per paint. A key counts as pressed if it is held now and was not held last
	 * frame, or if it was pressed and released since the last frame.
	 */
	private static void updateKeys()
	{
		// Example: a tap of key 5 within one frame leaves keysHeld at 0, but keysDown and
		// keysReleased are both 1048576, so keysPressed gets that bit.
		keysPressed = (~keysPrevious & keysHeld | keysDown & keysReleased);
		keysPrevious = keysHeld;
		keysReleased = 0;
		keysDown = 0;
		++keyRepeatCount;

		if (keysPressed != 0)
		{
			// ignore the same key reported again within a few frames
			if (lastKeyMask != 0 && keyRepeatCount < 6 && lastKeyMask == keysPressed)
			{
				lastKeyMask = 0;
			}
			else
			{
				keyRepeatCount = 0;
				lastKeyMask = keysPressed;
			}
		}
	}

	/**
	 * Platform callback. It only records masks, and updateKeys turns them into presses on the next
	 * frame.
	 */
	protected final void keyPressed(final int code)
	{
		keysDown = mapKeyCode(code);
		keysHeld |= keysDown;
	}

	/**
	 * A repeat only keeps the key held and produces no new press.
	 */
	protected final void keyRepeated(final int code)
	{
		keysHeld |= mapKeyCode(code);
	}

	/**
	 * Clears the key from keysHeld and keeps it in keysReleased for updateKeys.
	 */
	protected final void keyReleased(final int code)
	{
		keysReleased = mapKeyCode(code);
		keysHeld &= ~keysReleased;
	}

	private static boolean isAnyKeyDown()
	{
		if (keysPressed != 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * keysPrevious holds this frame's held keys once updateKeys has run.
	 */
	static boolean isKeyHeld(final int mask)
	{
		if ((keysPrevious & mask) != 0)
		{
			return true;
		}

		return false;
	}

	static boolean isKeyPressed(final int mask)
	{
		if ((keysPressed & mask) != 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Clears the press, held and repeat state, so a key held across a screen switch or a pause
	 * does not count as a new press.
	 */
	private static void resetKeys()
	{
		keyRepeatCount = 0;
		lastKeyMask = 0;
		keysPressed = 0;
		keysHeld = 0;
		keysPrevious = 0;
	}

	/**
	 * Turns a platform key code into one game bit, and unknown codes give 0. 48..57 are number
	 * keys 0..9, 42 is star and 35 is pound, and 1, 6, 2 and 5 equal the Canvas UP, DOWN, LEFT and
	 * RIGHT actions. The screens treat 65536 as confirm, 131072 as back and 1048576 as select.
	 */
	private static int mapKeyCode(final int code)
	{
		switch (code)
		{
		case -6:
		case 21:
		{
			return 65536;
		}
		case -7:
		case 22:
		{
			return 131072;
		}
		case -1:
		case 1:
		case 50:
		{
			return 1;
		}
		case -2:
		case 6:
		case 56:
		{
			return 2;
		}
		case -3:
		case 2:
		case 52:
		{
			return 4;
		}
		case -4:
		case 5:
		case 54:
		{
			return 8;
		}
		case 48:
		{
			return 16;
		}
		case 49:
		{
			return 32;
		}
		case 51:
		{
			return 128;
		}
		case 55:
		{
			return 2048;
		}
		case 57:
		{
			return 8192;
		}
		case -5:
		case 20:
		case 53:
		{
			return 1048576;
		}
		case 23:
		{
			return 262144;
		}
		case 42:
		{
			return 65536;
		}
		case 35:
		{
			return 131072;
		}
		default:
		{
			return 0;
		}
		}
	}

	/**
	 * Moves menuIndex back on mask 5 (up or left) or forward on mask 10 (down or right), wrapping
	 * within count entries.
	 */
	private static void updateMenuSelection(final int count)
	{
		// delta remembers the direction. With no movement it stays -1, so a cursor resting on a
		// hidden entry falls back to 0.
		int delta = -1;

		if (isKeyPressed(5))
		{
			--menuIndex;
			redrawFlag = true;
		}
		else if (isKeyPressed(10))
		{
			++menuIndex;
			delta = 1;
			redrawFlag = true;
		}

		// skip the level select entry while no level is unlocked
		if (screenState == 5 && maxLevelReached == 0 && menuIndex == 1)
		{
			menuIndex += delta;
		}

		// Adding count before the modulo wraps -1 to the last entry. Example: with count 6, -1
		// becomes 5.
		menuIndex += count;
		menuIndex %= count;
	}

	/**
	 * Opens a sectioned resource: a 2-byte count, count big-endian 4-byte end offsets, then the
	 * data. Section index begins where section index-1 ends, so the stream skips that many bytes.
	 * Example: with ends 100 and 250, section 1 starts after 100 bytes. The table stays in
	 * headerBytes for readSectionLength.
	 */
	private static DataInputStream openResourceStream(final String path, final int index) throws Exception
	{
		final DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		headerCount = stream.readUnsignedShort();
		headerBytes = new byte[headerCount * 4];
		stream.readFully(headerBytes, 0, headerCount * 4);
		int skip = 0;

		if (index > 0)
		{
			skip = readBigEndian(headerBytes, (index - 1) * 4, 4);
		}

		stream.skip(skip);
		return stream;
	}

	/**
	 * A section's length is its end minus the previous end, and section 0 starts at 0. With ends
	 * 100 and 250, section 1 is 150 bytes.
	 */
	private static int readSectionLength(final int index)
	{
		int start = 0;

		if (index > 0)
		{
			start = readBigEndian(headerBytes, (index - 1) * 4, 4);
		}

		return readBigEndian(headerBytes, index * 4, 4) - start;
	}

	/**
	 * Closes the stream and drops the section table. Section lengths must be read before this
	 * call.
	 */
	private static void closeStream(final DataInputStream stream) throws Exception
	{
		stream.close();
		headerBytes = null;
		System.gc();
	}

	/**
	 * Reads count bytes as an unsigned big-endian number. Example: bytes 1 and 2 give 1*256 + 2 =
	 * 258.
	 */
	static int readBigEndian(final byte[] bytes, int offset, final int count)
	{
		int value = 0;

		for (int i = 0; i < count; ++i)
		{
			value = (value << 8 | (bytes[offset + i] & 0xFF));
		}

		return value;
	}

	/**
	 * Switches screen and runs that screen's one-time setup. paint detects the change and skips
	 * its frame-end work for that frame.
	 */
	public static void setScreen(final int screen)
	{
		previousScreen = screenState;
		screenState = screen;
		// Actor.lastPickupTime is set to screenTimer minus its old value on each screen switch. This
		// depends on the order, since screenTimer is cleared on the next line.
		Actor.lastPickupTime = screenTimer - Actor.lastPickupTime;
		screenTimer = 0;
		dialogDirty = true;
		needsRedraw = true;
		logoImage = null;

		switch (screenState)
		{
		// Fonts, texts and shared sprites load when the title screen opens, before any text is
		// drawn.
		case 1:
		{
			loadTexts();
			loadSpriteSheet((byte) 7);
			spriteSheets[7].setRange(0, 11);
			loadSpriteSheet((byte) 8);
			spriteSheets[8].setRange(0, 11);
			loadSharedSprites();
			break;
		}
		case 3:
		{
			Actor.character = 0;
			break;
		}
		// Entering the main menu frees any loaded level and starts music track 5.
		case 5:
		{
			unloadLevel();
			playSound(5);
			menuIndex = lastMenuIndex;
			actorTable[22].reset();

			try
			{
				if (splashImage == null)
				{
					splashImage = Image.createImage("/splash.png");
				}
			}
			catch (Exception ex)
			{
			}

			break;
		}
		case 6:
		{
			stateTimer = 0;
			savedTimer = 0;
			nextPageStart = 0;
			pageStart = 0;
			break;
		}
		case 11:
		{
			resetKeys();
			break;
		}
		case 12:
		{
			menuIndex = 0;
			break;
		}
		case 14:
		{
			Actor.player.setSequence(65, false);
			stateTimer = 0;
			playSound(11);
			break;
		}
		// The intro shows texts 34..42, or texts 70..71 after screen 14. sightTop 2 starts the
		// dialog box sliding in.
		case 16:
		{
			try
			{
				Actor.dialogActor = interfaceActor;
				actorTable[22].reset();
				actorTable[0].reset();
				actorTable[1].reset();
				spriteSheets[0].setRange(0, 11);
				spriteSheets[1].setRange(0, 11);
				heroesPlaced = 0;

				if (previousScreen == 14)
				{
					interfaceActor.sightLeft = 70;
					interfaceActor.sightRight = 71;
				}
				else
				{
					interfaceActor.sightLeft = 34;
					interfaceActor.sightRight = 42;
				}

				// Both page offsets start equal, at -1, so the first drawDialog picks a portrait
				// and drawText starts at byte 0.
				nextPageStart = -1;
				pageStart = -1;
				interfaceActor.sightTop = 2;

				if (logoImage == null)
				{
					logoImage = Image.createImage("/woohp.png");
				}
			}
			catch (Exception ex2)
			{
			}

			break;
		}
		// Shows texts 77..82 after screen 16 and texts 74..76 otherwise, with the same page setup
		// as screen 16.
		case 18:
		{
			try
			{
				Actor.dialogActor = interfaceActor;
				actorTable[22].reset();

				if (previousScreen == 16)
				{
					interfaceActor.sightLeft = 77;
					interfaceActor.sightRight = 82;
				}
				else
				{
					interfaceActor.sightLeft = 74;
					interfaceActor.sightRight = 76;
				}

				nextPageStart = -1;
				pageStart = -1;
				interfaceActor.sightTop = 2;

				if (logoImage == null)
				{
					logoImage = Image.createImage("/woohp.png");
				}
			}
			catch (Exception ex3)
			{
			}

			break;
		}
		case 19:
		{
			Actor.dialogActor.visible = true;
			nextPageStart = -1;
			pageStart = -1;
			break;
		}
		}
	}

	/**
	 * Draws live actors from lowest depth to highest, using drawOrder so the pool itself is not
	 * reordered.
	 */
	private static void sortAndDrawActors()
	{
		for (int i = 0; i < actorCount; ++i)
		{
			drawOrder[i] = (byte) i;
		}

		sortActorsByDepth(0, actorCount - 1, drawOrder);

		for (int i = 0; i < actorCount; ++i)
		{
			actors[drawOrder[i]].render(cameraX, cameraY);
		}
	}

	/**
	 * Quicksort of order[lo..hi] by actor depth, with the last entry as pivot. The left scan stops
	 * at the pivot at the latest, and the right scan stops at lo, so neither leaves the range.
	 * Actors of equal depth can change order.
	 */
	private static void sortActorsByDepth(int lo, int hi, final byte[] order)
	{
		if (hi <= lo)
		{
			return;
		}

		int i = lo - 1;
		int j = hi;
		final int pivot = actors[order[hi]].depth;

		while (true)
		{
			while (actors[order[++i]].depth < pivot)
			{
			}

			while (pivot < actors[order[--j]].depth && j != lo)
			{
			}

			if (i >= j)
			{
				break;
			}

			final byte tmp = order[i];
			order[i] = order[j];
			order[j] = tmp;
		}

		// Moves the pivot to its final place i, then sorts each side.
		byte tmp = order[i];
		order[i] = order[hi];
		order[hi] = tmp;
		sortActorsByDepth(lo, i - 1, order);
		sortActorsByDepth(i + 1, hi, order);
	}

	/**
	 * On the main menu only the current entry is drawn, each frame, at y 138 between glyphs 37 and
	 * 38, and startY and width are not used. Other menus list count entries 9 pixels apart,
	 * highlight the current one and redraw only while redrawFlag is set.
	 */
	private static void drawMenu(final int startY, final int count, final int textBase, final int width)
	{
		if (screenState == 5)
		{
			if (splashImage != null)
			{
				screenGraphics.drawImage(splashImage, 0, 0, 0);
			}

			setFontMode(0);
			// Moves the side glyphs 2 pixels inward on even frames.
			int shake = (screenTimer % 2 == 0) ? -2 : 0;
			int lineWidth = textEnds[textBase + menuIndex] - textEnds[textBase + menuIndex - 1];
			int extra = 0;
			int extra2 = 0;

			// The sound entry is followed by its on or off text (textBase+6 or +7), so that text's
			// length is added.
			if (menuIndex == 2)
			{
				extra = (textEnds[textBase + menuIndex] - textEnds[textBase + menuIndex - 1]) * 6;
				extra2 = (textEnds[textBase + (soundOn ? 6 : 7)]
						- textEnds[textBase + (soundOn ? 6 : 7) - 1]) * 6;
				lineWidth += extra2 / 6;
			}

			// The side glyphs sit 6 pixels per text byte left and right of centre x 64.
			drawOutlinedGlyph(8, 37, 64 - lineWidth * 6 + shake, 138, 0, 1);
			drawOutlinedGlyph(8, 38, 64 + lineWidth * 6 - shake, 138, 0, 1);

			if (menuIndex == 2)
			{
				drawText(textBase + menuIndex, 5, 138, 88, 2);
				drawText(textBase + (soundOn ? 6 : 7), extra + extra2, 138, 88, 2);
			}
			else
			{
				drawText(textBase + menuIndex, 22, 138, 88, 2);
			}

			return;
		}

		if (redrawFlag)
		{
			drawBackground();

			for (int i = 0; i < count; ++i)
			{
				if (i == menuIndex)
				{
					setFontMode(0);
					drawMenuItem(startY + i * 9, textBase, i, width, 0, 4);
				}
				else
				{
					setFontMode(3);
					drawMenuItem(startY + i * 9, textBase, i, width, 3, 4);
				}
			}

			redrawFlag = false;
		}
	}

	/**
	 * Level select draws the level number glyph and text 4 as its label. The pause menu shifts the
	 * sound entry 10 pixels left and draws text 5 or 6 beside it; for the other entries icon is -1
	 * and drawText draws nothing. The result is always 0.
	 */
	private static int drawMenuItem(final int y, final int textBase, final int index, final int width,
			final int color, final int outline)
	{
		if (screenState == 17)
		{
			drawOutlinedGlyph(7, index + 1, 85, y, color, outline);
			drawOutlinedText(4, 0, 35, y, width, color, outline, 1);
			return 0;
		}

		final int text = index + textBase;

		if (screenState == 12 && index == 1)
		{
			drawOutlinedText(text, 0, -10, y, width, color, outline, 2);
		}
		else
		{
			drawOutlinedText(text, 0, 0, y, width, color, outline, 2);
		}

		if (screenState == 12)
		{
			int icon;

			if (index == 1)
			{
				icon = (soundOn ? 5 : 6);
			}
			else
			{
				icon = -1;
			}

			drawOutlinedText(icon, 0, 15, y, width, color, outline, 2);
		}

		return 0;
	}

	private static void setFontMode(final int value)
	{
		spriteSheets[7].setMode(value);
	}

	/**
	 * Draws the left label left-aligned and the right label right-aligned in the bottom 8 rows. A
	 * negative index draws no label.
	 */
	private static void drawSoftKeys(final int right, final int left)
	{
		screenGraphics.setClip(0, 152, 128, 8);

		if (left >= 0)
		{
			drawOutlinedText(left, 0, 0, 154, 128, 3, 4, 1);
		}

		if (right >= 0)
		{
			drawOutlinedText(right, 0, 0, 154, 128, 3, 4, 3);
		}
	}

	/**
	 * Soft key labels for each screen. -2 and any unlisted screen show no label.
	 */
	private static void drawSoftKeyBar()
	{
		switch (screenState)
		{
		case 3:
		case 12:
		case 17:
		{
			drawSoftKeys(9, 10);
			return;
		}
		case 5:
		{
			drawSoftKeys(-2, 10);
			return;
		}
		case 6:
		case 15:
		{
			drawSoftKeys(11, -2);
			return;
		}
		case 9:
		case 29:
		{
			drawSoftKeys(7, 8);
			return;
		}
		case 11:
		{
			return;
		}
		case 13:
		{
			drawSoftKeys(15, 16);
			return;
		}
		case 20:
		{
			drawSoftKeys(13, -2);
			return;
		}
		}
	}

	/**
	 * Draws the logo centred on black straight onto the display. It returns true once timer is
	 * above 20.
	 */
	private static boolean drawLogo(final int timer)
	{
		frameGraphics.setClip(0, 0, 128, 160);
		frameGraphics.setColor(0);
		frameGraphics.fillRect(0, 0, 128, 160);

		if (logoImage == null)
		{
			try
			{
				logoImage = Image.createImage("/gameloft.png");
			}
			catch (Exception ex)
			{
			}
		}

		if (logoImage != null)
		{
			frameGraphics.drawImage(logoImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
		}

		++screenTimer;
		return timer > 20;
	}

	/**
	 * Draws the 18-pixel HUD strip at y 142 by translating the Graphics. The background, score and
	 * health redraw only when dirty. The action icon and the face animation draw every frame.
	 */
	private static void drawHud()
	{
		screenGraphics.translate(0, 142);
		screenGraphics.setClip(0, 0, 128, 18);

		if (dirty)
		{
			screenGraphics.setColor(16711833);
			screenGraphics.fillRect(0, 0, 128, 18);
			interfaceActor.setSequence(0, true);
			interfaceActor.render(0, -18);
			interfaceActor.setSequence(41, false);
			interfaceActor.render(-72, -5);
			screenGraphics.setClip(0, 0, 128, 142);
			setFontMode(0);
			// While the score draws, the translation is removed and its offset is passed through
			// SpriteSheet.translateY. Both are restored afterwards.
			SpriteSheet.translateY = screenGraphics.getTranslateY();
			screenGraphics.translate(0, -142);
			// The score is drawn as three digit glyphs. Example: 347 gives 3, 4 and 7.
			spriteSheets[7].draw(screenGraphics, Actor.score / 100, 85, 6, 0);
			spriteSheets[7].draw(screenGraphics, Actor.score % 100 / 10, 90, 6, 0);
			spriteSheets[7].draw(screenGraphics, Actor.score % 100 % 10, 95, 6, 0);
			SpriteSheet.translateY = 0;
			screenGraphics.translate(0, 142);

			if (Actor.player.health > 0)
			{
				interfaceActor.setSequence(37, false);

				for (int i = 0; i < Actor.player.health; ++i)
				{
					interfaceActor.render(-34 - i * 8, -6);
				}
			}
		}

		if (Actor.actionState != 0)
		{
			switch (Actor.actionState)
			{
			case 9:
			{
				iconActor.setSequence(10, false);
				break;
			}
			case 11:
			case 23:
			{
				iconActor.setSequence(8, false);
				break;
			}
			case 15:
			{
				iconActor.setSequence(6, false);
				break;
			}
			}

			iconActor.render(-110, -13);
		}

		// A pending score face starts at once. Otherwise, when frameDoneCount is set, the next
		// face is chosen from the player's state, offset by the character.
		if (scoreFacePending)
		{
			interfaceActor.setSequence(34 + Actor.character, true);
			scoreFacePending = false;
		}
		else if (interfaceActor.frameDoneCount)
		{
			switch (Actor.player.state)
			{
			case 8:
			{
				if (Actor.player.sightRight > 0)
				{
					interfaceActor.setSequence(19 + Actor.character, true);
				}
				else
				{
					interfaceActor.setSequence(10 + Actor.character, true);
				}

				break;
			}
			case 4:
			{
				interfaceActor.setSequence(19 + Actor.character, true);
				break;
			}
			case 5:
			{
				interfaceActor.setSequence(31 + Actor.character, true);
				break;
			}
			case 6:
			{
				interfaceActor.setSequence(28 + Actor.character, true);
				break;
			}
			default:
			{
				interfaceActor.setSequence(10 + Actor.character, true);
				break;
			}
			}
		}

		interfaceActor.render(-6, -18);
		screenGraphics.translate(0, -142);
		dirty = false;
	}

	/**
	 * Dialog box over the bottom of the screen. On a change it redraws the frozen scene behind it
	 * (only when called from gameplay or a script), then the box, the portrait choice and the
	 * current page. It then animates the slide and draws the soft keys.
	 */
	private static void drawDialog()
	{
		if ((previousScreen == 20 || previousScreen == 11) && dialogDirty)
		{
			drawCameraView(screenGraphics, cameraX, cameraY);

			for (byte i = 0; i < actorCount; ++i)
			{
				drawOrder[i] = i;
			}

			sortActorsByDepth(0, actorCount - 1, drawOrder);

			for (int i = 0; i < actorCount; ++i)
			{
				final Actor actor = actors[drawOrder[i]];

				if (actor.sprite.palette != null && actor.kind == 0)
				{
					actor.sprite.palette.setMode(actor.variant);
				}

				actor.sprite.draw(actor.imageIndex, (actor.posX >> 8) - cameraX, (actor.posY >> 8) - cameraY,
						actor.facingLeft, actor.flippedY);
			}

			if (Actor.player.variant == 1)
			{
				actorTable[1].draw(Actor.player.imageIndex, (Actor.player.posX >> 8) - cameraX,
						(Actor.player.posY >> 8) - cameraY, Actor.player.facingLeft, Actor.player.flippedY);
			}
		}

		screenGraphics.translate(0, 120);

		if (dialogDirty)
		{
			dialogDirty = false;
			interfaceActor.setSequence(39, true);
			interfaceActor.render(0, -34);

			// pick the speaker portrait from the first two bytes of the text
			if (pageStart == nextPageStart)
			{
				if (textBytes[textEnds[Actor.dialogActor.sightLeft - 1]] == 19)
				{
					stateTimer = 38;
				}
				else if (textBytes[textEnds[Actor.dialogActor.sightLeft - 1]] == 12)
				{
					stateTimer = 0;
				}
				else if (textBytes[textEnds[Actor.dialogActor.sightLeft - 1]] == 28)
				{
					stateTimer = 1;
				}
				else if (textBytes[textEnds[Actor.dialogActor.sightLeft - 1]] == 10)
				{
					stateTimer = 2;
				}
				else if (textBytes[textEnds[Actor.dialogActor.sightLeft - 1]] == 23)
				{
					// The player's own portrait follows the character chosen on screen 3, which is
					// kept in savedCharacter.
					stateTimer = savedCharacter;
				}
				else if (textBytes[textEnds[Actor.dialogActor.sightLeft - 1]] == 27)
				{
					if (savedCharacter != 2)
					{
						stateTimer = savedCharacter + 1;
					}
					else
					{
						stateTimer = 0;
					}
				}

				// The first text byte sets a base sequence, and the second adds an offset unless
				// the base is 38. Example: first byte 12 and second 17 give sequence 0 + 13 = 13.
				if (stateTimer != 38)
				{
					if (textBytes[textEnds[Actor.dialogActor.sightLeft - 1] + 1] == 17)
					{
						stateTimer += 13;
					}
					else if (textBytes[textEnds[Actor.dialogActor.sightLeft - 1] + 1] == 28)
					{
						stateTimer += 16;
					}
					else if (textBytes[textEnds[Actor.dialogActor.sightLeft - 1] + 1] == 29)
					{
						stateTimer += 22;
					}
					else if (textBytes[textEnds[Actor.dialogActor.sightLeft - 1] + 1] == 14)
					{
						stateTimer += 25;
					}
					else if (textBytes[textEnds[Actor.dialogActor.sightLeft - 1] + 1] == 21)
					{
						stateTimer += 28;
					}
					else if (textBytes[textEnds[Actor.dialogActor.sightLeft - 1] + 1] == 10)
					{
						stateTimer += 31;
					}
					else if (textBytes[textEnds[Actor.dialogActor.sightLeft - 1] + 1] == 15)
					{
						stateTimer += 42;
					}
				}
			}

			screenGraphics.setClip(0, 0, 128, 40);
			SpriteSheet.translateY = screenGraphics.getTranslateY();
			screenGraphics.translate(0, -120);
			textMode = 16;
			setFontMode(4);
			// Four copies one pixel apart in font mode 4 make an outline, and mode 3 draws on top.
			// textMode 16 and 1 make the colour codes switch between matching modes.
			drawText(Actor.dialogActor.sightLeft, 32, 6, 91, 20);
			drawText(Actor.dialogActor.sightLeft, 30, 6, 91, 20);
			drawText(Actor.dialogActor.sightLeft, 31, 7, 91, 20);
			drawText(Actor.dialogActor.sightLeft, 31, 5, 91, 20);
			textMode = 0;
			textMode = 1;
			setFontMode(3);
			drawText(Actor.dialogActor.sightLeft, 31, 6, 91, 20);
			textMode = 0;
			SpriteSheet.translateY = 0;
			screenGraphics.translate(0, 120);
		}

		interfaceActor.setSequence(stateTimer, false);
		interfaceActor.render(-4, -26);
		screenGraphics.translate(0, -120);

		// sightTop counts the dialog box in over five frames to state 3. State 4 counts back down
		// and then hides the target.
		if (Actor.dialogActor.sightTop <= 2)
		{
			if (dialogSlide == 5)
			{
				Actor.dialogActor.sightTop = 3;
			}

			++dialogSlide;
		}

		if (Actor.dialogActor.sightTop == 4)
		{
			if (dialogSlide == 0)
			{
				Actor.dialogActor.visible = false;
			}

			--dialogSlide;
		}

		screenGraphics.setClip(0, 154, 128, 6);
		screenGraphics.setColor(5915292);
		screenGraphics.fillRect(0, 154, 128, 6);
		setFontMode(0);

		// The left soft key changes on the last page of the last text.
		if (nextPageStart == -1 && Actor.dialogActor.sightLeft == Actor.dialogActor.sightRight)
		{
			drawSoftKeys(13, 10);
		}
		else
		{
			drawSoftKeys(13, 14);
		}
	}

	/**
	 * Vertical gradient drawn from the bottom row up. The colours are in 8.8 fixed point and each
	 * row adds about 0.55 per channel. The bottom row is 167,0,157 and the top row about
	 * 253,86,243.
	 */
	private static void drawBackground()
	{
		screenGraphics.setClip(0, 0, 128, 160);
		int colorR = 42752;
		int colorG = 0;
		int colorB = 40192;

		for (int row = 160; row-- > 0;)
		{
			screenGraphics.setColor(colorR >> 8, colorG >> 8, colorB >> 8);
			screenGraphics.fillRect(0, row, 128, 1);
			colorR += 140;
			colorG += 139;
			colorB += 140;
		}
	}

	/**
	 * Draws the same gradient, then the progress bar for stateTimer in percent, loading the bar
	 * images when needed.
	 */
	private static void drawLoadingBar()
	{
		int colorR = 42752;
		int colorG = 0;
		int colorB = 40192;

		for (int row = 160; row-- > 0;)
		{
			screenGraphics.setColor(colorR >> 8, colorG >> 8, colorB >> 8);
			screenGraphics.fillRect(0, row, 128, 1);
			colorR += 140;
			colorG += 139;
			colorB += 140;
		}

		if (loadingImage2 == null)
		{
			try
			{
				loadingImage1 = Image.createImage("/loading_1.png");
				loadingImage2 = Image.createImage("/loading_2.png");
			}
			catch (Exception ex)
			{
			}
		}

		screenGraphics.drawImage(loadingImage2, 12, 130, Graphics.TOP | Graphics.LEFT);
		screenGraphics.setColor(16765696);
		// The fill starts at x 16 and is stateTimer*103/100 pixels wide, so 50% gives 51. The
		// marker image is centred on its end.
		screenGraphics.fillRect(16, 133, stateTimer * 103 / 100, 3);
		screenGraphics.drawImage(loadingImage1, 12 + stateTimer * 103 / 100, 130, Graphics.HCENTER | Graphics.VCENTER);

		// The bar images are freed at 100% and loaded again the next time a bar is drawn.
		if (stateTimer == 100)
		{
			loadingImage1 = null;
			loadingImage2 = null;
		}
	}

	/**
	 * Draws text number text with word wrap into width pixels, from y downward, left (align 1),
	 * centred (2) or right (3). Byte -1 ends a line and byte -2 is a break point. In paged modes
	 * it stops after three lines and records the next page in nextPageStart.
	 */
	private static void drawText(final int text, final int x, int y, final int width, final int align)
	{
		if (text < 0 || skippingScript)
		{
			return;
		}

		final Sprite sprite = (text < fontBoundary) ? actorTable[7] : actorTable[8];
		int lineCount = 0;
		int segStart;
		int segLen;

		// textEnds[i] is the end offset of text i in textBytes, so text i spans from the
		// previous entry's end to its own. Example: ends 5 and 12 make text 1 bytes 5..11.
		if (text == 0)
		{
			segLen = textEnds[text];
			segStart = 0;
		}
		else
		{
			segLen = textEnds[text] - textEnds[text - 1];
			segStart = textEnds[text - 1];
		}

		int lineStart = 0;
		int lineEnd = 0;

		// paged text resumes where the last page stopped
		if (textMode != 0)
		{
			// Dialog modes skip the 3-byte header at the start of a text. Mode 256 keeps it.
			// pageStart is the byte where the current page begins.
			if (textMode != 256)
			{
				segStart += 3;
				segLen -= 3;
			}

			lineStart = pageStart;

			if (lineStart < 0)
			{
				lineStart = 0;
			}

			lineEnd = lineStart;
			lineCount = 0;
		}

		// Each pass measures one line from lineStart, giving lineEnd and its width fit, then draws
		// it.
		while (lineStart < segLen)
		{
			int fit = 0;
			int breakAt = -1;
			int breakWidth = 0;

			while (lineEnd < segLen)
			{
				final byte ch = textBytes[lineEnd + segStart];

				if (ch == -1)
				{
					++lineEnd;
					break;
				}

				// A glyph's width is the third byte of its 4-byte frame record plus one pixel of
				// gap. Zero and negative codes count as spaces.
				final int glyphW = ((ch > 0) ? (sprite.frameData[(ch << 2) + 2] + 1)
						: ((text < fontBoundary) ? 4 : 6));

				// A glyph is added while it fits or while no break point has been seen, so a word
				// longer than the line overflows instead of never ending the line.
				if (fit + glyphW <= width || breakAt < 0)
				{
					fit += glyphW;

					if (ch == -2)
					{
						breakAt = lineEnd;
						breakWidth = fit;
					}

					++lineEnd;
				}
				else
				{
					// Too wide: the line ends just after the last break point, and fit goes back
					// to the width measured up to that point.
					lineEnd = breakAt;

					if (breakAt > 0)
					{
						++lineEnd;
					}

					fit = breakWidth;
					break;
				}
			}

			// Lines outside y -6..166 are measured but not drawn.
			if (y >= -6 && y <= 166)
			{
				int px = x;

				// Example: width 128 and fit 40 start a centred line at x + 44, or a right-aligned
				// one at x + 88.
				if (align == 3)
				{
					px += width - fit;
				}
				else if (align == 2)
				{
					px += (width - fit) / 2;
				}

				for (int k = lineStart; k < lineEnd; ++k)
				{
					final byte ch = textBytes[k + segStart];

					if (ch < 128)
					{
						if (ch == -1)
						{
							break;
						}

						// Codes outside 0..93 only move the pen by a space width.
						if (ch < 0 || ch > 93)
						{
							px += ((text < fontBoundary) ? 4 : 6);
							continue;
						}
					}

					if (text < fontBoundary)
					{
						// In the first font, 64 and 66 switch colour: to font modes 2 and 3 in
						// textMode 1, or 5 and 4 in textMode 16. They are never drawn and do not
						// move the pen.
						if (ch == 64)
						{
							if (textMode == 1)
							{
								setFontMode(2);
								continue;
							}

							if (textMode == 16)
							{
								setFontMode(5);
							}

							continue;
						}
						else
						{
							if (ch == 66)
							{
								if (textMode == 1)
								{
									setFontMode(3);
									continue;
								}

								if (textMode == 16)
								{
									setFontMode(4);
								}

								continue;
							}
							else
							{
								// On screen 6, byte 39 ends the page, and the byte after it
								// becomes the next page's start.
								if (screenState == 6 && ch == 39)
								{
									nextPageStart = k + 1;
									return;
								}

								spriteSheets[7].draw(screenGraphics, ch, px, y, 0);
							}
						}
					}
					else if (screenState == 14)
					{
						// Glyphs of the second font are drawn outlined from sheet 8. Screen 14
						// swaps the colour and outline modes.
						drawOutlinedGlyph(8, ch, px, y, 1, 0);
					}
					else if (screenState == 5)
					{
						drawOutlinedGlyph(8, ch, px, y, 0, 1);
					}
					else if (screenState == 10 || screenState == 11)
					{
						drawOutlinedGlyph(8, ch, px, y, 0, 1);
					}
					else
					{
						drawOutlinedGlyph(8, ch, px, y, 0, 1);
					}

					px += SpriteSheet.frameWidth + 1;
				}
			}

			lineStart = lineEnd;

			// Only lines followed by more text are counted.
			if (lineEnd < segLen)
			{
				++lineCount;
			}

			// Paged dialog stops after three wrapped lines and records where to continue.
			// Finishing the text sets nextPageStart to -1, which callers read as "no more pages".
			if (lineCount >= 3 && (textMode & 0x11) != 0x0)
			{
				nextPageStart = lineStart;
				return;
			}

			if (screenState == 19 || screenState == 18 || screenState == 16)
			{
				y += 8;
			}
			else
			{
				y += 6;
			}
		}

		if (textMode != 0)
		{
			nextPageStart = -1;
		}
	}

	/**
	 * The limits are the map size in pixels minus the 128x142 view. Example: a 40x30 tile map
	 * gives 192 and 98.
	 */
	private static void resetScroll()
	{
		maxCameraX = mapWidth * 8 - 128;
		maxCameraY = mapHeight * 8 - 142;
		cameraX = 0;
		cameraY = 0;
	}

	/**
	 * Sets the camera for this frame. The target depends on the focus actor, is limited to
	 * cameraMaxStep from the current position, then clamped to the map. In auto-scroll, x moves by
	 * scrollSpeed instead.
	 */
	private static void updateCamera()
	{
		if (cameraLocked)
		{
			return;
		}

		final int maxX = cameraX + cameraMaxStep;
		final int minX = cameraX - cameraMaxStep;
		final int maxY = cameraY + cameraMaxStep;
		final int minY = cameraY - cameraMaxStep;
		int targetX;
		int targetY;

		if (focusActor == null)
		{
			targetX = 0;
			targetY = 0;
		}
		else if (focusActor.kind == 0)
		{
			// In state 11 the actor is centred horizontally and 94 pixels down. Otherwise the view
			// leads ahead of it: 42 pixels behind when it faces right, 85 when it faces left, and
			// held in place while facingLeft differs from wasFacingLeft.
			if (focusActor.state == 11)
			{
				targetX = (focusActor.posX >> 8) - 64;
				targetY = (focusActor.posY >> 8) - 94;
			}
			else
			{
				if (cameraFixed)
				{
					targetX = (focusActor.posX >> 8) - 64;
				}
				else if (focusActor.wasFacingLeft == focusActor.facingLeft)
				{
					if (focusActor.facingLeft)
					{
						targetX = (focusActor.posX >> 8) - 85;
					}
					else
					{
						targetX = (focusActor.posX >> 8) - 42;
					}
				}
				else
				{
					targetX = cameraX;
				}

				// State 2 puts the actor at the bottom edge of the view. Otherwise it sits 114
				// pixels down on levels 6 and up, or 98 pixels down on earlier levels.
				if (focusActor.state == 2)
				{
					targetY = (focusActor.posY >> 8) - 142;
				}
				else if (level >= 6)
				{
					targetY = (focusActor.posY >> 8) - 106 - 8;
				}
				else
				{
					targetY = (focusActor.posY >> 8) - 106 + 8;
				}
			}

			// State 24 moves the view 20 more pixels in the facing direction.
			if (focusActor.state == 24)
			{
				targetX += focusActor.facingLeft ? -20 : 20;
			}
		}
		else
		{
			targetX = (focusActor.posX >> 8) - 42;
			targetY = (focusActor.posY >> 8) - 106 - 8;
		}

		// The first clamp stops the camera moving more than cameraMaxStep pixels from where it is.
		// After that the map edges are applied, so the map bounds always win.
		if (targetX > maxX)
		{
			// Example: with cameraMaxStep 4, cameraX 100 and target 130, the camera moves to 104.
			targetX = maxX;
		}
		else if (targetX < minX)
		{
			targetX = minX;
		}

		if (targetY > maxY)
		{
			targetY = maxY;
		}
		else if (targetY < minY)
		{
			targetY = minY;
		}

		if (targetX < 0)
		{
			targetX = 0;
		}
		else if (targetX > maxCameraX)
		{
			targetX = maxCameraX;
		}

		if (targetY < 0)
		{
			targetY = 0;
		}
		else if (targetY > maxCameraY)
		{
			targetY = maxCameraY;
		}

		// In auto-scroll levels X advances by scrollSpeed every frame and skips both clamps above,
		// so nothing here stops it at maxCameraX. It is held still during the death fade.
		if (autoScroll)
		{
			if (!deathSequence)
			{
				cameraX += scrollSpeed;
			}
		}
		else
		{
			cameraX = targetX;
		}

		cameraY = targetY;
	}

	/**
	 * First spawns every unspawned record that shouldSpawn accepts. Then it ticks each live actor
	 * that is on screen or always active, and deactivates the rest.
	 */
	private static void updateActors()
	{
		for (int i = 0; i < recordCount; ++i)
		{
			// Byte 4 of a record is its flag byte.
			if (actorSlots[i] == -1 && shouldSpawn(recordData[recordOffsets[i] + 4], i << 2))
			{
				spawnActor(i, true);
			}
		}

		for (int i = 0; i < actorCount; ++i)
		{
			final Actor actor = actors[i];

			if (!actor.alwaysActive && !isOnScreen(actor))
			{
				actor.deactivate(false);
			}
			else
			{
				actor.tick();
			}

			// a removed actor was replaced by the last one, so visit this slot again
			if (actorRemoved)
			{
				--i;
				actorRemoved = false;
			}
		}
	}

	/**
	 * Bit 8 must be set. Bit 4 then spawns at once; otherwise there must be a focus actor and the
	 * record's bounds must overlap the 128x142 view.
	 */
	private static boolean shouldSpawn(final int flags, int index)
	{
		if ((flags & 8) != 0 && (flags & 0x10) != 1)
		{
			if ((flags & 4) != 0)
			{
				return true;
			}

			if (focusActor == null)
			{
				return false;
			}

			final short left = actorBounds[index++];
			final short top = actorBounds[index++];

			// Example: with left 200 and right 260, a view at cameraX 100 overlaps because 100 +
			// 128 >= 200 and 100 <= 260.
			if (cameraX + 128 >= left && cameraY + 142 >= top)
			{
				final short right = actorBounds[index++];
				final short bottom = actorBounds[index];

				if (cameraX <= right && cameraY <= bottom)
				{
					return true;
				}

				return false;
			}

			return false;
		}

		return false;
	}

	/**
	 * Tests the actor's pixel position against the view, widened by anchorX on every side.
	 */
	static boolean isOnScreen(final Actor actor)
	{
		final int x = actor.posX >> 8;
		final int y = actor.posY >> 8;
		final int margin = actor.anchorX;

		if (y < cameraY + 142 + margin && y >= cameraY - margin && x < cameraX + 128 + margin && x >= cameraX - margin)
		{
			return true;
		}

		return false;
	}

	/**
	 * Takes the next pool slot and returns its actor, or null when 60 actors are live. The actor
	 * is counted as live before init runs.
	 */
	public static Actor spawnActor(final int value, final boolean fromRecord)
	{
		if (actorCount < 60)
		{
			final Actor actor = actors[actorCount];
			actor.slot = actorCount;

			// Without a record, the actor takes the first free id in 180..199 and gets kind value.
			if (!fromRecord)
			{
				// slots 180..199 hold actors that have no level record
				for (int i = 180; i < 200; ++i)
				{
					if (actorSlots[i] == -1)
					{
						actor.id = i;
						actorSlots[i] = actorCount;
						break;
					}
				}

				actor.setKind(value);
			}
			else
			{
				// With a record, the id is the record index. The actor's state is loaded from the
				// record, and flag bit 8 is set in it.
				actor.id = value;
				actorSlots[value] = actorCount;
				actor.loadState(recordData, recordOffsets[value]);
				recordData[recordOffsets[value] + 4] |= 8;
			}

			++actorCount;
			actor.init();
			return actor;
		}

		return null;
	}

	/**
	 * Frees the actor's id, optionally writes its state back into its record (ids under 180 only),
	 * removes it from the live range and resets it.
	 */
	public static void removeActor(final Actor actor, final boolean save)
	{
		final int recordId = actor.id;
		actorSlots[recordId] = -1;

		if (save && recordId < 180)
		{
			actor.saveState(recordData, recordOffsets[recordId]);
		}

		--actorCount;

		// Removal swaps with the last live slot so that actors[0..actorCount) stays packed.
		// actorSlots and scriptActor are repointed first, so record lookups keep finding the moved
		// actor.
		if (actor.slot != actorCount)
		{
			actorRemoved = true;
			final short slot = actor.slot;

			if (actors[actorCount].id >= 0)
			{
				actorSlots[actors[actorCount].id] = slot;
			}

			if (scriptActor == actor)
			{
				scriptActor = actors[actorCount];
			}

			actors[slot] = actors[actorCount];
			actors[slot].slot = slot;
			actors[actorCount] = actor;
		}

		// The removed actor now sits at index actorCount, just outside the live range, ready for
		// reuse.
		actor.reset();
	}

	/**
	 * Resets all 60 actors and marks every id as free.
	 */
	private static void clearActors()
	{
		for (int i = 0; i < 60; ++i)
		{
			actors[i].reset();
		}

		for (int i = 0; i < 200; ++i)
		{
			actorSlots[i] = -1;
		}

		actorCount = 0;
	}

	/**
	 * Returns the live actor for an id, or null for a negative id or a free one.
	 */
	static Actor actorForRecord(final int recordId)
	{
		if (recordId >= 0 && actorSlots[recordId] >= 0)
		{
			return actors[actorSlots[recordId]];
		}

		return null;
	}

	/**
	 * Tests bit 0x10 of the record's flag byte.
	 */
	static boolean isRecordDead(final int recordId)
	{
		if ((recordData[recordOffsets[recordId] + 4] & 0x10) != 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Reads layer 2 at tile coordinates as a signed byte. Tiles off the map read 1.
	 */
	public static int tileAt(final int x, final int y)
	{
		final int index;
		if ((index = tileIndex(x, y)) < 0)
		{
			return 1;
		}

		final byte value;
		if ((value = tileData[2][index]) == -1)
		{
			return -1;
		}

		return value;
	}

	/**
	 * Writes value into layer 2 for every tile under the actor's bounds box, whose entries are
	 * pixel offsets from its position. Tiles off the map are skipped. Example: x 100 with bounds
	 * 0..15 covers tiles 12..14.
	 */
	public static void markTiles(final Actor actor, final int value)
	{
		final int left = ((actor.posX >> 8) + actor.bounds[0]) / 8;
		final int right = ((actor.posX >> 8) + actor.bounds[2]) / 8;
		final int top = ((actor.posY >> 8) + actor.bounds[1]) / 8;
		final int bottom = ((actor.posY >> 8) + actor.bounds[3]) / 8;

		for (int tx = left; tx <= right; ++tx)
		{
			for (int ty = top; ty <= bottom; ++ty)
			{
				final int index;
				if ((index = tileIndex(tx, ty)) >= 0)
				{
					tileData[2][index] = (byte) value;
				}
			}
		}
	}

	/**
	 * Fills columnBuffer with layer 2 values from the tile under x,y upward through height tiles,
	 * height+1 values in all. Coordinates are 8.8 fixed point, and off-map tiles read 1.
	 */
	public static byte[] tileColumn(final int x, final int y, final int height)
	{
		// Negative coordinates become tile -1, which is off the map. Dividing them would round
		// toward 0 and give tile 0.
		final int tx = x < 0 ? -1 : (x >> 8) / 8;
		final int ty = y < 0 ? -1 : (y >> 8) / 8;

		for (int i = 0; i <= height; ++i)
		{
			columnBuffer[i] = -1;
			final int index;

			if ((index = tileIndex(tx, ty - i)) >= 0)
			{
				columnBuffer[i] = tileData[2][index];
			}
			else
			{
				columnBuffer[i] = 1;
			}
		}

		return columnBuffer;
	}

	/**
	 * Converts 8.8 fixed point pixel coordinates to a tile value. Example: 2560 is pixel 10, which
	 * is tile 1.
	 */
	public static int tileTypeAt(final int x, final int y)
	{
		return tileAt((x >> 8) / 8, (y >> 8) / 8);
	}

	/**
	 * Row-major index into a layer, or -1 off the map.
	 */
	private static int tileIndex(final int x, final int y)
	{
		if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
		{
			return -1;
		}

		return y * mapWidth + x;
	}

	/**
	 * Reads record 1 as one byte into maxLevelReached. An empty store leaves the value unchanged,
	 * and errors are ignored.
	 */
	private static void loadSaveData()
	{
		try
		{
			final RecordStore store;
			if ((store = RecordStore.openRecordStore("TS", true)).getNumRecords() == 0)
			{
				store.closeRecordStore();
				return;
			}

			store.getRecord(1, saveBuffer, 0);
			maxLevelReached = saveBuffer[0];
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Adds record 1 the first time and overwrites it afterwards.
	 */
	private static void writeSaveData()
	{
		try
		{
			final RecordStore store = RecordStore.openRecordStore("TS", true);
			saveBuffer[0] = (byte) maxLevelReached;

			if (store.getNumRecords() == 0)
			{
				store.addRecord(saveBuffer, 0, 1);
			}
			else
			{
				store.setRecord(1, saveBuffer, 0, 1);
			}

			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Opens sound.bin at section first. A first of 0..2 loads sections first..2 as WAV effects
	 * into matching slots. A higher first loads that one section as MIDI music into slot 3 and
	 * makes it currentMusic.
	 */
	private static void loadSounds(int first)
	{
		try
		{
			final DataInputStream stream = openResourceStream("/sound.bin", first);

			if (soundPlayers == null)
			{
				soundPlayers = new Player[4];
			}

			// entries 0..2 are effects loaded together, higher ones are single music tracks
			int last;
			if (first > 2)
			{
				last = first;
			}
			else
			{
				last = 2;
			}

			// Sections are read back to back, so their order in the file must follow their
			// indices.
			do
			{
				final byte[] data = new byte[readSectionLength(first)];
				stream.readFully(data);
				final ByteArrayInputStream input = new ByteArrayInputStream(data);

				if (first > 2)
				{
					soundPlayers[3] = Manager.createPlayer(input, "audio/midi");
					soundPlayers[3].realize();
					currentMusic = first;
				}
				else
				{
					soundPlayers[first] = Manager.createPlayer(input, "audio/x-wav");
					soundPlayers[first].realize();
				}
			} while (++first <= last);

			closeStream(stream);
			System.gc();
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}

	/**
	 * Plays effect 0..2 or music track 3 and up, only while sound is on.
	 */
	static void playSound(int index)
	{
		if (!soundOn)
		{
			return;
		}

		// A request for the sound that is already playing is ignored.
		if ((index <= 2 && index == currentSfx && soundPlayers[index].getState() == Player.STARTED)
				|| (index > 2 && index == currentMusic && soundPlayers[3].getState() == Player.STARTED))
		{
			return;
		}

		// A different track closes the old player and loads the new one. Music always plays from
		// slot 3.
		if (index > 2)
		{
			if (index != currentMusic && soundPlayers[3] != null)
			{
				stopSound(3, false);
			}

			if (index != currentMusic)
			{
				loadSounds(index);
			}

			index = 3;
		}
		else
		{
			// Any effect closes the music player, so the track must load again the next time it is
			// requested.
			stopSound(3, false);

			// A higher effect, or any effect once the current one has finished, replaces the
			// current one. A lower effect that arrives while a higher one plays is dropped.
			if (index > currentSfx
					|| (index < currentSfx && soundPlayers[currentSfx].getState() != Player.STARTED))
			{
				stopSound(currentSfx, false);
				currentSfx = index;
			}
			else if (index < currentSfx)
			{
				return;
			}
		}

		try
		{
			// Deallocating first makes start() replay the sound from the beginning.
			if (index <= 2 && soundPlayers[index].getState() == Player.PREFETCHED)
			{
				soundPlayers[index].deallocate();
			}

			soundPlayers[index].start();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * For music (index above 2), stop only stops the player, while false closes it and clears
	 * currentMusic. Effects are deallocated. A negative index does nothing, so passing
	 * currentMusic with no music loaded has no effect.
	 */
	private static void stopSound(final int index, final boolean stop)
	{
		try
		{
			if (index < 0)
			{
				return;
			}

			if (index > 2)
			{
				if (stop)
				{
					if (soundPlayers[3] != null)
					{
						soundPlayers[3].stop();
					}
				}
				else
				{
					if (soundPlayers[3] != null)
					{
						soundPlayers[3].close();
					}

					soundPlayers[3] = null;
					currentMusic = -1;
				}
			}
			else
			{
				soundPlayers[index].deallocate();
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The canvas is visible again. Keys are cleared and every redraw flag is set, so the next
	 * frame repaints fully.
	 */
	public final void showNotify()
	{
		resetKeys();
		redrawFlag = true;

		if (screenState == 12)
		{
			menuIndex = 0;
		}

		dialogDirty = true;
		needsRedraw = true;
		dirty = true;
	}

	/**
	 * The canvas is hidden. Music is closed. During gameplay, combo, script or level dialog, the
	 * screen, its timer and previous screen are saved and the pause menu opens; resume restores
	 * them.
	 */
	public final void hideNotify()
	{
		resetKeys();
		stopSound(currentMusic, false);

		if (screenState == 11 || screenState == 31 || screenState == 20 || screenState == 19)
		{
			savedTimer = screenTimer;
			savedPreviousScreen = previousScreen;
			savedScreenCode = screenState;
			setScreen(12);
		}
	}

	/**
	 * Reads every script from section 8 of /c, whatever the level: a count, then each script as a
	 * 2-byte length and its bytes.
	 */
	private static void loadScripts()
	{
		try
		{
			// This call reads the /c section table again, because loadRecords already closed its
			// stream.
			final DataInputStream stream = openResourceStream("/c", 8);
			scriptCount = stream.readShort();
			scripts = new byte[scriptCount][];

			for (int i = 0; i < scriptCount; ++i)
			{
				final short length = stream.readShort();
				scripts[i] = new byte[length];
				stream.readFully(scripts[i], 0, length);
			}

			closeStream(stream);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Runs one frame of a script made of 8-byte commands. Byte 0 is the type (0 pans the camera),
	 * byte 1 the grouping, byte 2 the frames left, and the rest are arguments. Commands are used
	 * up in place in scripts[], so a script plays once until loadScripts reads it again.
	 */
	private static void runScript()
	{
		resetKeys();

		if (activeScript == null)
		{
			if (scripts == null || scriptActor == null)
			{
				return;
			}

			// The script actor's sightLeft is the script number, counted from 1.
			activeScript = scripts[scriptActor.sightLeft - 1];
			scriptOffset = 0;
			stateTimer = 0;
		}

		// each script command takes 8 bytes; commands with no time left are skipped
		int offset;
		for (offset = scriptOffset * 8; offset < activeScript.length && activeScript[offset + 2] == 0; offset += 8)
		{
			++scriptOffset;
		}

		// End of the script. Optionally control passes to another player-kind actor, then play
		// returns to gameplay.
		if (offset >= activeScript.length)
		{
			skippingScript = false;
			activeScript = null;

			// When the script actor faces left, the first other actor of kind 0 becomes the player
			// and camera focus. One kind-29 actor other than the follower is removed.
			if (scriptActor.facingLeft)
			{
				for (int i = 0; i < actorCount; ++i)
				{
					final Actor actor = actors[i];

					if (actor.kind == 0 && actor != Actor.player)
					{
						Actor.player.deactivate(true);
						Actor.player = actor;
						focusActor = actor;
						Actor.player.depth = 60;
						Actor.player.health = 4;
						actorRemoved = false;
						Actor.character = actor.variant;
						break;
					}
				}

				for (int i = 0; i < actorCount; ++i)
				{
					final Actor actor = actors[i];

					if (actor.kind == 29 && actor != Actor.follower)
					{
						actor.deactivate(true);
						break;
					}
				}
			}

			// Gameplay resumes by setting screenState directly, so setScreen's setup, key reset
			// and timer reset do not run.
			screenState = 11;
			Actor.player.snapToFloor();

			if (Actor.player.prevState == 19)
			{
				Actor.player.target.setSequence(8, false);
				Actor.player.target.health = 10;
				Actor.player.state = 19;
			}
			else
			{
				Actor.player.state = 0;
			}

			fullRedraw = true;
			focusActor.wasFacingLeft = focusActor.facingLeft;
			scriptActor.visible = false;
			scriptActor.dead = true;
			scriptActor = null;
			return;
		}

		// Runs only once the letterbox is closed. The first pending command runs when its byte 1
		// is 0 or negative, and the commands after it join in the same frame while their byte 1 is
		// negative.
		for (int j = 0; offset < activeScript.length && (activeScript[offset + 1] == j || activeScript[offset + 1] <= -1) && 6 * stateTimer >= 26; j = -1, offset += 8)
		{
			// Pan: bytes 3 and 4 give the target in 16-pixel units, and -1 in byte 3 stops the
			// pan.
			if (activeScript[offset + 0] == 0)
			{
				if (activeScript[offset + 3] == -1)
				{
					stepX = 0;
					stepY = 0;
				}
				else
				{
					panTargetX = (activeScript[offset + 3] & 0xFF) * 16;
					panTargetY = (activeScript[offset + 4] & 0xFF) * 16;

					if (activeScript[offset + 2] != 0)
					{
						// Example: target byte 10 is pixel 160. From cameraX 100 over 20 frames,
						// the step is 3 pixels per frame.
						stepX = (panTargetX - cameraX) / activeScript[offset + 2];
						stepY = (panTargetY - cameraY) / activeScript[offset + 2];
					}
					else
					{
						stepX = panTargetX - cameraX;
						stepY = panTargetY - cameraY;
					}

					stepCount = activeScript[offset + 2];
				}
			}
			else
			{
				// Actor command: byte 3 is the record id, byte 5 == 1 makes the actor face left,
				// and byte 4 is its sequence. Kind 22 uses sequence 40 and, when facing left,
				// opens dialog screen 19.
				final byte index = activeScript[offset + 3];

				// Byte 1 becomes -2 after a command's first frame, so this setup runs once while
				// byte 2 keeps counting down.
				if (activeScript[offset + 1] > -2 && actorSlots[index] != -1)
				{
					if (activeScript[offset + 5] == 1)
					{
						actors[actorSlots[index]].facingLeft = true;

						if (actors[actorSlots[index]].kind == 22)
						{
							setScreen(19);
						}
					}
					else
					{
						actors[actorSlots[index]].facingLeft = false;
					}

					actors[actorSlots[index]].setSequence(activeScript[offset + 4], true);

					if (actors[actorSlots[index]].kind == 22)
					{
						actors[actorSlots[index]].setSequence(40, true);
					}

					if ((actors[actorSlots[index]].layerMask & 0x6) != 0x0)
					{
						actors[actorSlots[index]].refreshRuleFlags();
					}

					--actors[actorSlots[index]].tickCount;
				}
			}

			// Counts down the command's frames and marks it as started.
			--activeScript[offset + 2];
			activeScript[offset + 1] = -2;
		}

		updateActors();

		if ((stepX != 0 || stepY != 0) && stepCount > 0)
		{
			cameraX += stepX;
			cameraY += stepY;
			--stepCount;
		}
		else if (stepCount <= 0)
		{
			stepX = 0;
			stepY = 0;
		}

		// While skipping, nothing is drawn, and actors only advance their animation frames.
		if (!skippingScript)
		{
			drawCameraView(screenGraphics, cameraX, cameraY);
			sortAndDrawActors();
		}
		else
		{
			for (int i = 0; i < actorCount; ++i)
			{
				actors[i].nextImageIndex();
			}
		}

		drawHud();
		screenGraphics.setColor(0);
		screenGraphics.setClip(0, 0, 128, 160);
		screenGraphics.fillRect(0, 0, 128, 6 * stateTimer);
		screenGraphics.fillRect(0, 160 - 6 * stateTimer, 128, 6 * stateTimer);
		drawSoftKeyBar();

		// Until the bars reach 26 pixels, stateTimer grows and scriptOffset goes back to 0, so the
		// scan starts again from the first command.
		if (6 * stateTimer < 26)
		{
			++stateTimer;
			scriptOffset = 0;
		}
	}

	/**
	 * Keeps the back buffer filled for tile columns colStart..colEnd and rows rowStart..rowEnd,
	 * drawing only the tiles that become exposed. It then copies the 128x142 view out of the
	 * wrapping buffer. The view spans 17 columns (136 pixels) and at most 18 rows (144 pixels),
	 * which fits in the 144x152 buffer.
	 */
	private static void drawCameraView(final Graphics graphics, final int x, final int y)
	{
		final int colStart = x / 8;
		final int colEnd = (x + 128) / 8;
		final int rowStart = y / 8;
		final int rowEnd = (y + 142) / 8;

		// After a level load or a script, the whole visible range is drawn again.
		if (fullRedraw)
		{
			fullRedraw = false;
			drawTiles(colStart, rowStart, colEnd, rowEnd);
			drawMinX = colStart;
			drawMinY = rowStart;
			drawMaxX = colEnd;
			drawMaxY = rowEnd;
		}

		// only the newly exposed columns and rows are drawn into the wrapping buffer
		if (colStart != drawMinX || colEnd != drawMaxX)
		{
			if (colEnd > drawMaxX)
			{
				drawTiles(drawMaxX + 1, rowStart, colEnd, rowEnd);
			}
			else if (colStart < drawMinX)
			{
				drawTiles(colStart, rowStart, drawMinX - 1, rowEnd);
			}

			drawMinX = colStart;
			drawMaxX = colEnd;
		}

		if (rowStart != drawMinY || rowEnd != drawMaxY)
		{
			if (rowEnd > drawMaxY)
			{
				drawTiles(colStart, drawMaxY + 1, colEnd, rowEnd);
			}
			else if (rowStart < drawMinY)
			{
				drawTiles(colStart, rowStart, colEnd, drawMinY - 1);
			}

			drawMinY = rowStart;
			drawMaxY = rowEnd;
		}

		// Where the view falls in the buffer. When the end position wraps below the start, the
		// view crosses a buffer edge and is copied in pieces.
		final int srcX = x % bufferWidth;
		final int srcY = y % bufferHeight;
		final int srcX2 = (x + 128) % bufferWidth;
		final int srcY2 = (y + 142) % bufferHeight;

		if (srcX2 > srcX)
		{
			if (srcY2 > srcY)
			{
				blitRegion(graphics, srcX, srcY, 128, 142, 0, 0);
			}
			else
			{
				blitRegion(graphics, srcX, srcY, 128, 142 - srcY2, 0, 0);
				blitRegion(graphics, srcX, 0, 128, srcY2, 0, 142 - srcY2);
			}
		}
		else if (srcY2 > srcY)
		{
			// Example: x 100 gives srcX 100 and srcX2 228 % 144 = 84. Buffer columns 100..143 fill
			// the first 44 screen columns, and 0..83 fill the remaining 84.
			blitRegion(graphics, srcX, srcY, 128 - srcX2, 142, 0, 0);
			blitRegion(graphics, 0, srcY, srcX2, 142, 128 - srcX2, 0);
		}
		else
		{
			blitRegion(graphics, srcX, srcY, 128 - srcX2, 142 - srcY2, 0, 0);
			blitRegion(graphics, srcX, 0, 128 - srcX2, srcY2, 0, 142 - srcY2);
			blitRegion(graphics, 0, srcY, srcX2, 142 - srcY2, 128 - srcX2, 0);
			blitRegion(graphics, 0, 0, srcX2, srcY2, 128 - srcX2, 142 - srcY2);
		}
	}

	/**
	 * Draws layers 0 then 1 for the inclusive tile range into the back buffer, at positions
	 * wrapped by the buffer size. A byte of 255 is empty, bit 7 mirrors the tile (drawRegion
	 * transform 2) and the low 7 bits choose it.
	 */
	private static void drawTiles(final int colStart, final int rowStart, final int colEnd, final int rowEnd)
	{
		final int px = colStart * 8 % bufferWidth;
		int py = rowStart * 8 % bufferHeight;

		for (int ty = rowStart; ty <= rowEnd; ++ty)
		{
			int x = px;

			for (int tx = colStart; tx <= colEnd; ++tx)
			{
				for (int layer = 0; layer < 2; ++layer)
				{
					final int index;
					final int value;
					if ((index = tileIndex(tx, ty)) < 0 || (value = (tileData[layer][index] & 0xFF)) == 255)
					{
						continue;
					}

					// Example: tile 37 in a kit 16 tiles wide is in row 2, column 5, so its source
					// is 40,16.
					final int frame = value & 0x7F;
					final byte tilesPerRow = tileWidths[layer];
					final int srcY = frame / tilesPerRow * 8;
					final int srcX = frame % tilesPerRow * 8;
					int flip = 0;

					if ((tileData[layer][index] & 0x80) != 0x0)
					{
						flip = 2;
					}

					backGraphics.drawRegion(tileImages[layer], srcX, srcY, 8, 8, flip, x, py,
							Graphics.TOP | Graphics.LEFT);
				}

				x += 8;

				if (x >= bufferWidth)
				{
					x -= bufferWidth;
				}
			}

			py += 8;

			if (py >= bufferHeight)
			{
				py -= bufferHeight;
			}
		}
	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer shifted so that srcX,srcY
	 * lands on dstX,dstY.
	 */
	private static void blitRegion(final Graphics graphics, final int srcX, final int srcY, final int w, final int h,
			final int dstX, final int dstY)
	{
		graphics.setClip(dstX, dstY, w, h);
		graphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a glyph four times, one pixel off in each direction, in outline mode, then once in
	 * colour mode on top. For sheet 7 the mode goes through setFontMode; for any other sheet it is
	 * set on sheet 8.
	 */
	public static void drawOutlinedGlyph(final int sheet, final int glyph, final int x, final int y, final int color,
			final int outline)
	{
		if (sheet == 7)
		{
			setFontMode(outline);
		}
		else
		{
			spriteSheets[8].setMode(outline);
		}

		spriteSheets[sheet].draw(screenGraphics, glyph, x + 1, y, 0);
		spriteSheets[sheet].draw(screenGraphics, glyph, x - 1, y, 0);
		spriteSheets[sheet].draw(screenGraphics, glyph, x, y - 1, 0);
		spriteSheets[sheet].draw(screenGraphics, glyph, x, y + 1, 0);

		if (sheet == 7)
		{
			setFontMode(color);
		}
		else
		{
			spriteSheets[8].setMode(color);
		}

		spriteSheets[sheet].draw(screenGraphics, glyph, x, y, 0);
	}

	/**
	 * Draws a text outlined in the same way as drawOutlinedGlyph, after resetting the clip to the
	 * full screen. offsetX and x are added together for the position.
	 */
	private static void drawOutlinedText(final int text, final int offsetX, final int x, final int y, final int width,
			final int color, final int outline, final int align)
	{
		screenGraphics.setClip(0, 0, 128, 160);
		setFontMode(outline);
		drawText(text, x - 1 + offsetX, y, width, align);
		setFontMode(outline);
		drawText(text, x + 1 + offsetX, y, width, align);
		setFontMode(outline);
		drawText(text, x + offsetX, y + 1, width, align);
		setFontMode(outline);
		drawText(text, x + offsetX, y - 1, width, align);
		setFontMode(color);
		drawText(text, x + offsetX, y, width, align);
	}
}
