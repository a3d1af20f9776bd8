/*
 * Runs every actor on the map, the player included, using subpixel units: positions and speeds are
 * pixels shifted left by 8, and tiles are 8 pixels square. tick increments the counters and
 * dispatches on kind to the player state machine, the enemy and object rule interpreters or a
 * small per-kind block, then integrates velocity and acceleration. render draws the sprite and
 * advances the animation, which also reloads the collision and hit boxes from the current image.
 * Enemies and objects choose their next sequence through applyRule, which resolves compact table
 * entries into (mode, sequence, flags) triples. Shared state lives in statics such as player,
 * follower, focus, effect, actionState and the checkpoint, and persistent changes go back into
 * GameCanvas.recordData through saveState and saveRecordSequence.
 */
import java.util.Random;

public final class Actor {
    /**
     * Subpixel x: pixel value shifted left by 8, so 256 is one pixel and 2048 is one 8-pixel tile;
     * nearly every position test in this class shifts right by 8 to compare against box offsets in
     * pixels.
     */
    int posX;
    int posY;
    /**
     * isCollidable treats depths 21..69 as solid, so init's choice of 9, 20 or 30 for a sequence
     * also decides whether other actors collide with it.
     */
    int depth;
    /**
     * Added to posX at the end of tick, after the per-kind code ran, so code that moves an actor
     * by hand usually zeroes the velocity to avoid a second step.
     */
    int velX;
    int velY;
    /**
     * Added to velX only after the position step, so a new acceleration first shows up in the
     * position one tick later.
     */
    int accelX;
    int accelY;
    Sprite sprite;
    /**
     * Chooses the branch in tick and the sprite set through GameCanvas.actorTable; kind 0 covers
     * the player and the echo copies spawned by spawnEcho.
     */
    int kind;
    /**
     * Current sequence number, not a single image; setSequence changes it and restarts the image
     * counters, and saveRecordSequence persists it.
     */
    int frame;
    /**
     * Image drawn now, read from sprite.sequences by loadFrame; updateBoxes also uses it to pick
     * the 8 box bytes of that image.
     */
    int imageIndex;
    int frameDuration;
    int frameIndex;
    int frameTicks;
    /**
     * Set once the sequence wraps past its last image and kept until the next setSequence, so
     * branches that wait for it see true on every tick after the first loop.
     */
    boolean frameDoneCount;
    /**
     * Ticks since the sequence started, cleared by setSequence; state 18 writes -8 to delay the
     * next drift, and markers use it as a timeout.
     */
    int tickCount;
    /**
     * For the player, the state number that updateByState switches on; kind 5 reuses it as a
     * counter and moveId 10 waypoints store a value in it.
     */
    int state;
    int prevState;
    /**
     * Ticks since the last setState; a negative value makes collideWithActors skip actor contacts
     * until it counts back up to zero.
     */
    int stateTicks;
    /**
     * Record index: used with GameCanvas.recordOffsets for persistence and compared with partnerId
     * and pendingTarget values.
     */
    int id;
    short slot;
    /**
     * Ten record parameters read by loadState; reset fills them with -1, and many kinds give the
     * slots their own meaning in init.
     */
    short[] params;
    public boolean facingLeft;
    public boolean flippedY;
    public boolean alwaysActive;
    public boolean visible;
    public boolean wasFacingLeft;
    public boolean dead;

    // collision box and hit box, relative to the position in pixels
    short[] bounds = new short[4];
    /**
     * Both arrays hold left, top, right, bottom at indices 0..3 in pixels relative to the
     * position; updateBoxes refreshes them from the current image and mirrors them for facing and
     * vertical flip.
     */
    short[] hitBounds = new short[4];
    /**
     * Reused by several paths: init writes 30, 50 or 95 here, the player's ledge climb stores the
     * ledge corner in anchorX and anchorY in subpixels, and the jump keeps a vertical speed here
     * for one step.
     */
    int anchorX;
    int anchorY;
    /**
     * Hit points for most actors; some kinds use it for other values, such as kind 20's push
     * speed, kind 27's mode and the kind 11 movement result.
     */
    int health = 2;
    /**
     * Palette mode for the player sprite; echo copies step it to 3 and then 4 before they are
     * removed.
     */
    byte variant = 0;
    static Actor dialogActor;
    /**
     * Shared flag: true when the player is not lined up facing a usable kind 13 object; in state 0
     * the attack key starts state 5 only while it is true.
     */
    static boolean turnedBack;
    /**
     * The actor spawned as kind 29 when the player is set up; updateFollower keeps it on the
     * player, and its health of 0 or 1 selects whether it shows sequence 3.
     */
    static Actor follower;
    Actor target;
    /**
     * Number of score pickups collected, capped at 999 by touchItem.
     */
    static int score;
    /**
     * Counts down once per render of the player; while positive the streak digits are drawn.
     */
    static int flashTimer;
    static final Random random = new Random();
    /**
     * 1 when the player's vertical speed exceeded 30 pixels per tick on the last update;
     * setState(0) then lands with sequence 12 instead of 11.
     */
    private static byte hardLanding;
    /**
     * Queued follow-up for the attack chain in state 5: 0 none, 1 after the first swing, 2 after
     * the second; cleared when the sequence ends.
     */
    public static byte comboInput;
    public static byte character;
    /**
     * True once attackActors hit something during the current attack sequence; it opens the combo
     * window and stops further hits until setState or the sequence end clears it.
     */
    private static boolean attackHit;
    public static int checkpointX;
    public static int checkpointY;
    private static boolean checkpointFacingLeft;
    /**
     * Action offered by a touched sign for one tick; the attack key in states 0 and 18 turns it
     * into a state (9, 11, 15 or 23).
     */
    public static byte actionState;
    /**
     * Screen point in pixels where render draws the state 15 aiming line; state 18 also uses lineX
     * as a ±512 sideways drift.
     */
    public static int lineX;
    public static int lineY;
    /**
     * Pivot actor for the rope swing in state 9; findFocus and the sign record fill it, and render
     * draws the rope to it.
     */
    public static Actor focus;
    public static boolean swingStarted;
    /**
     * Rope phase for state 9: 1 and 2 play the throw, 3 computes the swing, 4 swings, 5 marks a
     * release.
     */
    public static byte phase;
    /**
     * Swing pivot in subpixels, copied from focus when state 9 starts and again every tick while
     * render draws the rope.
     */
    public static int startX;
    public static int startY;
    /**
     * Horizontal span and vertical depth of the swing arc in subpixels, scaled by the swing
     * curves.
     */
    public static int swingWidth;
    public static int swingHeight;
    /**
     * Top-left point of the swing arc; the curve values are added to it each tick.
     */
    public static int swingOriginX;
    public static int swingOriginY;
    /**
     * Current positions in swingCurveX and swingCurveY; both advance by one each swing tick and
     * wrap to 0.
     */
    public static int swingStepX;
    public static int swingStepY;

    // swing curves, scaled by 32
    public static int[] swingCurveX = {0, 1, 4, 9, 16, 23, 28, 31, 32, 31, 28, 23, 16, 9, 4, 1};
    /**
     * X runs 16 steps out and back while Y runs 8, so Y reaches its deepest value at each X
     * quarter and returns to 0 at both ends: the arc is highest at the far left and right and
     * lowest in the middle, like a pendulum.
     */
    public static int[] swingCurveY = {0, 2, 8, 18, 32, 18, 8, 2};
    /**
     * Single shared hit-effect actor; attackActors and applyHit spawn a new one only while it is
     * null, and reset clears it when the effect actor itself is reset.
     */
    public static Actor effect = null;
    /**
     * Echo copies alive now; spawnEcho stops at two and state 14 decrements it when a copy is
     * removed.
     */
    public static byte echoCount;

    // behaviour tables of the current actor kind
    private byte[] actionIndex;
    /**
     * actionIndex holds (start, count) pairs in units of two-short actionData entries: pair n*2 is
     * table n for findRule, slots 24 and 25 bound the distance table, 26 is the base for random
     * picks and 28 and 29 bound the hit table.
     */
    private short[] actionData;
    /**
     * Link rows: resolveRule picks a row by moveKind for link 0x3000, or by whether this actor
     * faces the same way as the player for link 0x4000.
     */
    private short[][] actionLinks;
    /**
     * Triples of (new moveId in the low byte with damage in the high byte, sequence, flags), read
     * three shorts at a time by resolveRule and loadRuleFlags.
     */
    private short[] actionRules;
    /**
     * Flags of the last applied rule. Among the bits tested: 1 and 4 hold off reacting when a
     * sequence ends, 2 drops a pickup, 8 and 0x100 shape movement, 0x80, 0x200 and 0x2000 steer
     * death rules, 0x1000 and 0x4000 limit being hit.
     */
    public int moveFlags;
    /**
     * Rule table in use; 0 triggers first-time setup in updateEnemy and updateObject, values up to
     * 11 select indexed tables and 12, 13 and 14 the distance, random and hit tables.
     */
    public int moveId;
    /**
     * Row of actionLinks used by link 0x3000, and a subtype several kinds branch on (kind 5 boss
     * modes, kind 12 direction, kind 18 and 19 platform types).
     */
    public int moveKind;
    /**
     * Compared as whole values: bit 2 marks enemies, 4 objects, 256 grab points, 512 climbable
     * tops, 768 breakables that mark tiles, 1024 actors that carry the player sideways, 1280
     * pushables and ledges, and 100 a pending state 20 for the player.
     */
    public int layerMask;
    /**
     * When true, canSeePlayer reports the player as seen without the sight box test; kinds 18 and
     * 19 use it as a latch instead.
     */
    public boolean lockedOn;
    /**
     * The first kind 0 actor that init runs for; enemies, markers and objects reach the player
     * through this static.
     */
    public static Actor player;
    /**
     * Record id of a linked actor or -1: the marker above an owner, a spawned child, a platform's
     * rider or the camera zone holding the player.
     */
    public int partnerId;
    /**
     * Enemy patrol limits in subpixels, filled from params; the player reuses patrolLeft for a
     * sequence or record to play in state 20 and for the auto-scroll offset, and patrolRight for
     * the vertical easing direction in state 8.
     */
    public int patrolLeft;
    public int patrolRight;
    /**
     * Enemy sight box in subpixels; the player reuses sightRight as an invulnerability countdown
     * and sightTop as the horizontal speed before tile movement, and markers keep their first
     * sequence and spawn y here.
     */
    public int sightLeft;
    public int sightRight;
    public int sightBottom;
    public int sightTop;
    /**
     * Scratch results written by resolveRule and loadRuleFlags and read back by applyRule and
     * takeHit; ruleFrame -1 means no rule was found.
     */
    private int ruleMode;
    private int ruleFrame;
    private int ruleFlags;
    private boolean ruleFacingLeft;
    private int ruleDamage;
    /**
     * Rule tables for kind 6, laid out as described at actionIndex; initTables assigns them on the
     * first update.
     */
    public static final byte[] KIND6_INDEX = {0, 0, 0, 0, 0, 7, 38, 3, 0, 0, 0, 0, 7, 4, 11, 5, 16, 6, 22, 16, 0, 0, 0, 0, 41, 2,
            43, 4, 47, 21};
    public static final short[] KIND6_DATA = {-9, 0, 21, 1, 33, 33, 32, 2, 0, 1, -11, 3, 29, 1, 1, 1, 0, 8196, 17, 8196, -2,
            12288, -3, 1, -4, 5, 17, 4098, 0, 12289, 2, 22, 3, 7, 4, 7, 23, 8, 24, 7, 27, 12290, 31, 6, 5, 7, 7, 7, 12,
            9, 11, 10, 6, 9, 8, 11, 9, 10, 10, 26, 13, 12, 14, 13, 15, 7, 18, 14, 19, 13, -10, 15, -12, 16, -13, 17, 5,
            16, 16, 18, 20, 18, 6400, 22, 14080, 21, 3150, 7, 3150, 5, 4410, 19, 1890, 20, -12, 16, -18, 31, -16, 26,
            23, 24, 42, 24, 46, 24, 24, 25, 28, 26, 44, 27, 45, 28, 48, 29, 49, 30, 16, 17, 31, 27, 32, 27, 33, 27, 41,
            30, 9, 32, 17, 32, 35, 32, -19, 27};
    public static final short[][] KIND6_LINKS = {{19, 4098, -1}, {19, 4098, -1}, {6, 6, 23}, {6, 6, 8215}};
    public static final short[] KIND6_RULES = {2, 21, 0, 6, 0, 0, 2, 30, 136, 2, 29, 0, 6, 1, 1, 7, 17, 0, 776, 27, 0, 7, 0, 0,
            8, 24, 32, 9, 13, 4224, 9, 12, 16520, 9, 10, 4232, 9, 14, 0, 9, 15, 0, 9, 19, 512, 9, 25, 0, 3, 16, 386, 3,
            5, 0, 4, -2, 384, 7, 1, 1, 7, 2, 0, 8, 23, 0, 8, 3, 0, 8, 31, 0, 265, 5, 8192, 2057, 8, 136, 1289, 11,
            16524, 1545, 6, 128, 265, 7, 8192, 1545, 9, 128, 1545, 18, 16512, 3, 20, 386, 265, 25, 0, 6, 30, 1, 2, 22,
            384, 2, 16, 384, 2, 20, 384};
    /**
     * Rule tables for kind 4, selected by initTables.
     */
    public static final byte[] KIND4_INDEX = {0, 0, 0, 0, 0, 1, 1, 4, 0, 0, 0, 0, 5, 4, 9, 6, 15, 9, 24, 19, 0, 0, 0, 0, 43, 3,
            46, 10, 56, 24};
    public static final short[] KIND4_DATA = {0, 0, 24, 1, 16, 1, 27, 2, 31, 2, -2, 3, 0, 8196, 1, 8196, 2, 4096, -3, 0, -4, 6,
            15, 7, -7, 7, 1, 8, 0, 8, 6, 7, 3, 9, -14, 8202, 5, 7, 7, 11, 11, 12, 12, 13, 13, 14, 10, 15, 16, 7, 18, 7,
            23, 21, 22, 22, 17, 21, 19, 23, 20, 22, 21, 33, 24, 24, 25, 25, 26, 7, 28, 26, 30, 25, -10, 27, -12, 1, -13,
            28, -15, 29, -17, 30, 29, 7, 6400, 12290, 14080, 12289, 25600, 12288, 3150, 0, 3150, 5, 5040, -1, 1260, 38,
            5040, 39, 1260, 38, 5040, -1, 1260, 40, 5040, 39, 1260, 40, -12, 1, -18, 29, -16, 33, 23, 31, 42, 31, 46,
            31, 24, 32, 28, 33, 44, 34, 45, 35, 48, 36, 49, 37, 16, 16387, 31, 16387, 32, 16387, 33, 16387, 41, 37, 9,
            42, 17, 42, 35, 42, 3595, 1, 3599, 37, 3585, 37, -19, 34};
    public static final short[][] KIND4_LINKS = {{4098, 4098, 4100, 37}, {-1, 4102, 4104, 28}};
    public static final short[] KIND4_RULES = {6, 0, 0, 3, 27, 386, 4, -2, 384, 7, 2, 1, 6, 2, 1, 6, 1, 0, 7, 1, 0, 7, 0, 0, 7,
            2, 1, 8, 4, 4097, 8, 5, 256, 8, 11, 2048, 8, 12, 2048, 8, 13, 2048, 8, 10, 2048, 7, 15, 0, 8, -2, 0, 8, -2,
            0, 8, -2, 0, 8, -2, 0, 7, -2, 0, 9, 24, 128, 9, 23, 16520, 9, 21, 4232, 9, 25, 0, 9, 26, 0, 9, 30, 512, 9,
            15, 0, 3, 16, 0, 3, 31, 386, 3, 24, 4096, 265, 16, 8192, 521, 19, 136, 1289, 22, 16524, 1545, 17, 128, 265,
            18, 8192, 1545, 20, 128, 1545, 28, 16512, 8, 3, 0, 8, 6, 0, 8, 7, 0, 8, -2, 0, 265, 29, 0, 2, 27, 384, 2,
            31, 384};
    /**
     * Rule tables for kind 5, selected by initTables, which also gives kind 5 its larger health.
     */
    public static final byte[] KIND5_INDEX = {0, 0, 0, 0, 0, 3, 40, 1, 0, 0, 0, 0, 3, 3, 6, 5, 11, 15, 38, 2, 43, 14, 58, 0, 26,
            2, 41, 2, 28, 10};
    public static final short[] KIND5_DATA = {0, 0, 14, 16, 15, 20, 2, 0, 0, 8193, -2, 12290, -3, 0, -4, 12291, 0, 2, -26, 42,
            27, 36, 5, 5, 6, 6, 7, 3, 2, 8224, 22, 33, 23, 34, 24, 33, -27, 35, 25, 36, -28, 39, -29, 38, 31, 31, 28,
            40, -26, 42, 32, 37, 2560, 12292, 20480, 12288, 23, 9, 42, 9, 46, 9, 24, 9, 28, 13, 44, 13, 45, 9, 48, 13,
            49, 13, -12, 10, -8, 14, 4, 38, 8, 11, 3150, 4, 3150, 7, 9, 17, 10, 18, 6, 19, -20, 21, -21, 22, -22, 24,
            16, 25, 17, 12289, 18, 19, -23, 27, 19, 28, 21, 29, 20, 12289, -24, 26};
    public static final short[][] KIND5_LINKS = {{4, 26, 2, 3, 4}, {7, 21, 2, 3, 7}, {4096, -1, 2, 3, 4096},
            {-1, -1, 8223, 40, 41}};
    public static final short[] KIND5_RULES = {6, 0, 0, 6, 2, 1, 7, 2, 1, 7, 0, 0, 8, 5, 0, 8, 6, 0, 8, 7, 0, 8, -1, 0, 8, -1, 0,
            265, 4, 1024, 3, 8, 384, 4, -2, 389, 9, -2, 261, 1545, 4, 0, 9, -2, 16384, 2, 14, 389, 10, 9, 453, 10, 10,
            200, 10, 6, 384, 4, -4, 389, 10, 11, 453, 10, 13, 205, 10, 12, 205, 2, 15, 389, 10, 16, 200, 10, 17, 1240,
            10, 18, 384, 10, 19, 453, 10, 21, 200, 10, 20, 1245, 11, -2, 384, 8, 2, 16393, 8, 22, 16384, 8, 23, 16392,
            8, 24, 16388, 8, 25, 16392, 7, 26, 16393, 8, 29, 16388, 8, 30, 1024, 8, 31, 16384, 7, 27, 16392, 8, 28,
            16392, 8, 32, 16397};
    /**
     * Rule tables shared by object kinds 2, 9, 12, 18 and 19, selected by initObject.
     */
    public static final byte[] OBJECT_INDEX = {0, 0, 0, 0, 5, 6, 0, 0, 0, 0, 18, 6, 11, 7, 0, 0, 0, 5, 0, 0, 24, 3, 0, 0, 0, 0,
            27, 18, 0, 0};
    public static final short[] OBJECT_DATA = {0, 12288, 1, 3, 4, 4, 2, 5, 5, 5, 5, 6, 10, 9, -7, 0, -7, 0, -7, 0, -7, 0, 13, 11,
            -2, 11, -3, 11, 11, 13, 9, 13, 12, 14, 10, 9, 0, 17, 1, 18, -30, 19, 3, 16, 4, 21, 5, 22, 0, 31, 4, 31, 3,
            5};
    public static final short[][] OBJECT_LINKS = {{1}, {1}, {1}, {2}};
    public static final short[] OBJECT_RULES = {8, 0, 136, 8, 1, 137, 8, 4, 137, 8, 2, 384, 8, 5, 384, 4, -3, 0, 2, 8, 389, 2, 5,
            389, 2, 10, 389, 6, 13, 389, 6, -1, 389, 6, 11, 384, 6, 9, 389, 6, 12, 389, 6, 10, 384, 2, 0, 389, 5, 0,
            389, 5, 1, 384, 5, 2, 389, 5, 3, 384, 5, 4, 389, 5, 5, 384, 5, 6, 389, 2, -1, 0, 2, -1, 0, 10, 0, 133, 10,
            4, 133, 10, 2, 389, 10, 6, 389, 10, 1, 389, 10, 5, 389, 10, 3, 384, 2, -1, 0, 2, -1, 0};
    /**
     * Player y seen at the previous moveId 10 check; the difference gives the player's vertical
     * motion since then.
     */
    static int lastPlayerY;
    /**
     * Record id of the actor found by sweepMove or recorded by a sign, or -1; the player also
     * stores its own id here while its marker is shown.
     */
    private int pendingTarget;
    /**
     * The player keeps its last settled position here; for other actors sweepMove writes the pixel
     * displacement of the sweep, and the platform setup reads savedY as a drop distance.
     */
    private int savedX;
    private int savedY;
    /**
     * Result bits of sweepMove: 1 ground probe, 2 wall, 4 floor, 16 and 32 slope type, 0x200,
     * 0x400 and 0x600 actor contacts, 0x8000 edge stop, 0x80000 uphill, 0x100000 contact rule;
     * handlePendingEvents consumes them on the next update.
     */
    private int collisionFlags;
    /**
     * Static scratch boxes in pixels used by sweepMove: currentBox is the box now, targetBox the
     * box stretched by this move.
     */
    private static int[] targetBox = new int[4];
    private static int[] currentBox = new int[4];
    /**
     * Horizontal speed given by the current sequence's motion entry, mirrored for facing; the
     * player uses it to resume walking after being blocked.
     */
    int baseSpeed;
    /**
     * Reaction type of the last hit on the player; -10 selects hurt sequence 20 in setState.
     */
    byte hitType;
    /**
     * Score pickups collected within 8 screen ticks of each other; render draws it while
     * flashTimer runs.
     */
    static int pickupStreak;
    static int lastPickupTime;

    Actor() {
        // Ten slots, matching the loops in reset and the maximum count loadState can read into
        // them.
        params = new short[10];
    }

    /** Set up a new animation sequence; no-op if the sequence is unchanged and {@code force} is false. */
    final void setSequence(int seq, boolean force) {
        // Re-requesting the running sequence keeps its animation, so update code can call this
        // every tick without restarting it.
        if (seq == frame && !force) {
            return;
        }
        tickCount = 0;
        frameDoneCount = false;
        frame = seq;
        frameIndex = 0;
        frameTicks = 0;
        // loadFrame reads the first image and its boxes, then loadSequenceMotion overwrites
        // velocity and acceleration from the motion table, so callers that want to keep a speed
        // must save it before this call and restore it after, as state 8 does.
        loadFrame();
        loadSequenceMotion();
    }

    /**
     * Turn the actor toward {@code f}: swap the facing flag and mirror the horizontal motion. Does nothing
     * if already facing that way.
     */
    private void setFacing(boolean f) {
        // Recorded even when nothing changes, so callers can compare it with facingLeft
        // afterwards; state 0 passes that comparison as the force flag of setSequence.
        wasFacingLeft = facingLeft;

        if (facingLeft == f) {
            return;
        }
        facingLeft = f;
        velX = -velX;
        accelX = -accelX;

        // Boxes must be mirrored for the new facing before the terrain check uses the edges.
        updateBoxes();

        // The player riding something in state 18 follows its carrier instead of the terrain.
        if (kind != 0 || state != 18) {
            alignToTerrain(false, true);
        }
    }

    private static void startFlashTimer(int f) {
        flashTimer = 8;
    }

    // find an actor of kind 9 more than 30 px above, straight up or ahead within 70 px
    private void findFocus() {
        focus = null;
        // The first match in actor order wins; dx > 0 ^ facingLeft is true for an actor ahead, and
        // 7680 and 17920 are 30 and 70 pixels.
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor e = GameCanvas.actors[i];
            int dx;
            if (e.kind == 9 && ((dx = e.posX - posX) == 0 || Math.abs(dx) < 17920 && dx > 0 ^ facingLeft)
                    && posY - e.posY > 7680) {
                focus = e;
                return;
            }
        }
    }

    /** Remove this actor from the active list. */
    final void deactivate(boolean save) {
        // Removal goes through GameCanvas; "save" is passed on unchanged.
        dead = true;
        visible = false;
        GameCanvas.removeActor(this, save);
    }

    // approximate distance without a square root
    private static int approxDistance(int a, int b) {
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        int min = a < b ? a : b;
        // Computes max + 0.375 * min (a + b - min/2 - min/4 + min/8); for 300 and 400 this gives
        // 700 - 150 - 75 + 37 = 512 against an exact 500.
        return a + b - (min >> 1) - (min >> 2) + (min >> 3);
    }

    /** Drop down until reaching ground, then snap to the top of that tile (or of the slope). */
    public final void snapToFloor() {
        // Starts at the bottom edge of the collision box and steps one tile (2048) at a time until
        // the tile under that point is a full block or a slope.
        int y = posY + (bounds[3] << 8);
        int t;
        for (t = GameCanvas.tileTypeAt(posX, y); !isGroundTile(t); t = GameCanvas.tileTypeAt(posX, y)) {
            y += 2048;
        }
        // Rounds down to the top pixel of the tile found; the bottom box offset is not added back,
        // so the position itself ends on the tile line.
        posY = (y >> 8) / 8 * 8 << 8;
        if (slopeType(t) != 0) {
            // On a slope the position moves down by 8 minus the slope height: tile 8 at x 5 in the
            // tile has height (0 + 5) / 3 = 1, so posY sits 7 pixels below the tile top.
            posY += 8 - slopeHeight((posX >> 8) % 8, t) << 8;
        }
    }

    private void landOnFloor() {
        int t;
        // Unlike snapToFloor this probes from the position itself and moves posY as it goes.
        for (t = GameCanvas.tileTypeAt(posX, posY); !isGroundTile(t); t = GameCanvas.tileTypeAt(posX, posY)) {
            posY += 2048;
        }
        // Falling past the last map row ends with sequence 3 instead of a snap.
        if (posY >> 8 >= GameCanvas.mapHeight * 8) {
            setSequence(3, false);
            return;
        }
        posY = (posY >> 8) / 8 * 8 << 8;
        // Slope tiles get a fixed drop of 682 subpixels, about 2.7 pixels, below the tile top.
        if (t >= 8 && t <= 13) {
            posY += 682;
        }
    }

    /**
     * Probe the tiles ahead in the direction of motion; returns true when ground is hit. With {@code ceiling}
     * the probe runs upward from the top edge and pushes the actor below the hit tile.
     */
    private boolean findGround(boolean ceiling) {
        // Leading edge offset in subpixels on the facing side, and the distance to probe in pixels
        // along that side.
        int probeX = facingLeft ? bounds[0] << 8 : bounds[2] << 8;
        int dist = facingLeft ? -velX >> 8 : velX >> 8;

        // Probes every 4 pixels ahead, starting at 4 or at the whole distance when it is shorter;
        // a distance of 0 still probes once at the edge.
        for (int start = dist > 4 ? 4 : dist; start <= dist; start += 4) {
            int cx;
            if (facingLeft) {
                // Integer division rounds toward zero, so a pixel left of the map would land in
                // column 0; forcing -1 makes tileAt look outside the map instead.
                if ((cx = ((posX >> 8) + (probeX >> 8) - start) / 8) < 0) {
                    cx = -1;
                }
            } else {
                cx = ((posX >> 8) + (probeX >> 8) + start) / 8;
            }

            // For each column probed, rows are checked every 4 pixels over the vertical distance
            // of this tick, starting 4 pixels past the box edge.
            for (int j = 0; j <= Math.abs(velY >> 8); j += 4) {
                int r;
                if (ceiling) {
                    // probe upwards from the actor's top edge
                    r = ((posY >> 8) + bounds[1] + 4 - j) / 8;
                } else {
                    // probe downwards from the actor's bottom edge
                    r = ((posY >> 8) + bounds[3] + 4 + j) / 8;
                }

                if (isGroundTile(GameCanvas.tileAt(cx, r))) {
                    if (ceiling) {
                        // Shifts posY by 4 - j pixels, so a hit on the first probe (j = 0) moves
                        // the actor 4 pixels down, away from the ceiling.
                        posY -= j - 4 << 8;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // true for ground: a full block (1) or a slope (8..13)
    private static boolean isGroundTile(int type) {
        // The checks in this class treat type 1 and slope types 8..13 as ground, -1 as empty and 0
        // and 14 as special cases.
        if (type != 1 && (type < 8 || type > 13)) {
            return false;
        }
        return true;
    }

    // tile type -1: nothing there
    private static boolean isVoid(int type) {
        if (type == -1) {
            return true;
        }
        return false;
    }

    // bit 0 of the record's flags byte
    private static boolean recordFacesLeft(int i) {
        // Record layout, as read by loadState: two bytes, kind, sequence, flags, a count byte,
        // then big-endian pixel x and y; bit 0 of the flags is the facing stored at spawn.
        int off = GameCanvas.recordOffsets[i] + 4;
        if ((GameCanvas.recordData[off] & 1) != 0) {
            return true;
        }
        return false;
    }

    private static int readAnchorX(int i) {
        int off = GameCanvas.recordOffsets[i] + 4;
        off++;
        off++;
        // Reads the record x (bytes 6 and 7), the spawn position rather than the live one, and
        // converts pixels to subpixels.
        return GameCanvas.readBigEndian(GameCanvas.recordData, off, 2) << 8;
    }

    private static int readAnchorY(int i) {
        int off = GameCanvas.recordOffsets[i] + 4;
        off++;
        off++;
        // Skips the x short to reach the record y at bytes 8 and 9.
        off += 2;
        return GameCanvas.readBigEndian(GameCanvas.recordData, off, 2) << 8;
    }

    // rewrites byte 3 of the actor's record, its sequence
    private static void saveRecordSequence(int i, int seq) {
        // Only the sequence byte changes; the rest of the record keeps its earlier values until
        // saveState writes them.
        int off = GameCanvas.recordOffsets[i] + 3;
        GameCanvas.recordData[off] = (byte) seq;
    }

    private boolean isCollidable() {
        // Actors are collidable while depth is in 21..69, which is what most kinds get in
        // init. A few kind/frame pairs of kinds 13 and 14 always count.
        if (depth < 70 && depth > 20 || kind == 14 && (frame == 8 || frame == 4)
                || kind == 13 && (frame == 20 || frame == 21 || frame == 23 || frame == 7)) {
            return true;
        }
        return false;
    }

    private static int randomBetween(int min, int max) {
        // Inclusive on both ends: randomBetween(0, 4) yields one of five values, so a test for < 2
        // passes two times in five.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /** Set the actor kind and its sprite set and reset sequence and position. */
    final void setKind(int kind) {
        this.kind = kind;
        // The sprite set is chosen by kind here and again by loadState; position and sequence
        // start at zero until a record is loaded.
        sprite = GameCanvas.actorTable[this.kind];
        frame = 0;
        dead = false;
        visible = true;
        posY = 0;
        posX = 0;
    }

    /** Restore this actor's state from the record at {@code buf[offset..]}. */
    public final void loadState(byte[] buf, int offset) {
        // Skips the two leading bytes, then reads kind, sequence and the flag byte in order.
        offset += 2;
        this.kind = buf[offset++];
        sprite = GameCanvas.actorTable[this.kind];
        frame = buf[offset++];

        byte tmp = buf[offset++];
        facingLeft = (tmp & 1) != 0;
        flippedY = (tmp & 2) != 0;
        alwaysActive = (tmp & 4) != 0;
        visible = (tmp & 8) != 0;
        dead = (tmp & 0x10) != 0;

        // The count byte is shifted right by one to get the number of parameter shorts stored
        // after the position.
        int paramCount = buf[offset++] >> 1;
        posX = GameCanvas.readBigEndian(buf, offset, 2) << 8;
        offset += 2;
        posY = GameCanvas.readBigEndian(buf, offset, 2) << 8;
        offset += 2;
        // Skips 8 more bytes after the position; parameters start right after them.
        offset += 8;
        // Slots past the stored count keep the values they had before.
        if (paramCount > 0) {
            for (int i = 0; i < paramCount; i++) {
                params[i] = (short) GameCanvas.readBigEndian(buf, offset, 2);
                offset += 2;
            }
        }
    }

    /** Run the per-kind behaviour for one tick, then integrate velocity and acceleration. */
    public final void tick() {
        // Both counters advance before any behaviour runs, so the first update after setSequence
        // sees tickCount 1.
        tickCount++;
        stateTicks++;

        // Breakable actors (layer 768) skip their kind code; applyHit sets params[0] to 1 and
        // starts the next sequence, and the actor is removed once that sequence has finished.
        if (layerMask == 768) {
            if (frameDoneCount && params[0] == 1) {
                deactivate(true);
            }
        } else {
            switch (kind) {
                case 0:
                    updateByState();
                    break;
                case 2:
                case 9:
                case 12:
                case 18:
                case 19:
                    updateObject();
                    break;
                case 3:
                    // Sequences 3 and up ride on the player; lower sequences are one-shot effects.
                    if (frame >= 3) {
                        // follow the player
                        posX = player.posX;
                        posY = player.posY;
                        // At 8 pixels per tick or more the faster sequence 3 is shown above the
                        // player at depth 61.
                        if (player.velX >= 0x800) {
                            setSequence(3, false);
                            depth = 61;
                            break;
                        }
                        setSequence(4, false);
                        break;
                    }
                    // Checks the shared effect actor, which attackActors and applyHit spawn as
                    // kind 3.
                    if (effect.frameDoneCount) {
                        effect.deactivate(false);
                    }
                    break;
                case 4:
                case 5:
                case 6:
                    updateEnemy();
                    break;
                case 10:
                    // Odd sequences play once and fall back to the even sequence before them.
                    if (frameDoneCount && (frame & 1) == 1) {
                        setSequence(frame - 1, false);
                    }
                    break;
                case 11:
                    if (frame == 2) {
                        Actor master;
                        // params[0] links this actor to the record it moves, and params[1] passes
                        // a facing to it.
                        if ((master = GameCanvas.actorForRecord(params[0])) != null) {
                            master.wasFacingLeft = params[1] == 1;
                        }

                        boolean pushed = false;
                        // Movement happens only while the player, in state 19 or 22, has that
                        // linked actor in sequence 7 as its target.
                        if (master != null && master.frame == 7 && (player.state == 19 || player.state == 22)
                                && player.target == master) {
                            for (int i = 0; i < GameCanvas.actorCount; i++) {
                                Actor actor = GameCanvas.actors[i];
                                // The first overlapping kind 20 actor below sequence 6 pushes 2
                                // pixels per tick, to the right when it faces left; any other
                                // overlapping actor stops the motion, and a later overlap in actor
                                // order overrides an earlier one.
                                if (!pushed && actor.kind == 20 && actor.frame < 6 && actor.overlapsBounds(this)) {
                                    velX = actor.facingLeft ? 0x200 : -0x200;
                                    pushed = true;
                                } else if (actor != this && actor.kind != 20 && actor != master
                                        && actor.overlapsBounds(this)) {
                                    velX = 0;
                                }
                            }
                            posX += velX;

                            // Over an empty tile it drops 12 pixels per tick; otherwise it stays
                            // at its height.
                            if (isVoid(GameCanvas.tileTypeAt(posX, posY))) {
                                velY = 0x0C00;
                            } else {
                                velY = 0;
                            }
                            posY += velY;

                            // The linked actor's health reports the result: 0 when nothing moved,
                            // which player state 19 waits for before accepting the next press, and
                            // 9 otherwise.
                            master.health = velX == 0 && velY == 0 ? 0 : 9;
                            master.posX = posX;
                            master.posY = posY;
                            // Both speeds are cleared after the manual move so the integration at
                            // the end of tick does not move it again.
                            velY = 0;
                            velX = 0;
                            break;
                        }
                        velX = 0;
                        break;
                    }
                    if (frameDoneCount) {
                        if (frame == 4) {
                            // Finishing sequence 4 drops the depth to 10, resets to a sequence
                            // chosen by level and replays event -9 on the linked actor with its
                            // depth at 40.
                            depth = 10;
                            if (GameCanvas.level == 0) {
                                setSequence(0, true);
                            } else {
                                setSequence(1, true);
                            }
                            Actor master = GameCanvas.actorForRecord(params[0]);
                            master.depth = 40;
                            master.applyRule(-9, master.moveId, true);
                            break;
                        }
                        Actor master;
                        // When the linked actor reaches sequence 21 it gets marker 9 and this
                        // actor moves to sequence 1, which is stored in its record.
                        if (frame == 0 && (master = GameCanvas.actorForRecord(params[0])) != null
                                && master.frame == 21) {
                            master.showMarker(9);
                            setSequence(1, true);
                            saveRecordSequence(id, 1);
                        }
                    }
                    break;
                case 13:
                    updateWaitOnTarget();
                    break;
                case 14:
                    // Sequences up to 8 move along the ground with updatePushable; higher ones are
                    // thrown or timed objects.
                    if (frame <= 8) {
                        updatePushable();
                        if (frame == 8) {
                            // Sequence 8 stops with sequence 7 when its leading edge would enter a
                            // full tile next tick.
                            if (1 == GameCanvas.tileTypeAt(posX + velX + (bounds[velX > 0 ? 2 : 0] << 8), posY)) {
                                setSequence(7, false);
                            }
                            break;
                        }
                        if (frame == 5) {
                            // Sequence 5 also adds its vertical speed to the test; a rider is
                            // dropped into falling state 3.
                            if (1 == GameCanvas.tileTypeAt(posX + velX + (bounds[velX > 0 ? 2 : 0] << 8),
                                    posY + velY)) {
                                setSequence(6, false);
                                if (player.target == this) {
                                    player.setState(3);
                                }
                            }
                            break;
                        }
                        if (frameDoneCount && (frame == 6 || frame == 7)) {
                            // Sequences 6 and 7 remove the actor when done, saving the record only
                            // while it still has health.
                            deactivate(health > 0);
                        }
                        break;
                    }
                    switch (frame) {
                        case 10:
                            // Sequence 10 waits params[0] ticks before switching to 11.
                            if (tickCount >= params[0]) {
                                setSequence(11, true);
                            }
                            break;
                        case 11:
                        case 15:
                            // Pending collisions from the previous sweep are handled first; mode
                            // 0x3003E tests walls, floors and actors without a ground probe and
                            // writes the clipped move back into both velocities.
                            handlePendingEvents();
                            sweepMove(0x3003E);
                            break;
                        case 16:
                            if (frameDoneCount) {
                                deactivate(true);
                            }
                            break;
                        case 20:
                        case 22:
                        case 24:
                            if (frameDoneCount) {
                                setSequence(frame - 1, false);
                            }
                            break;
                        case 26:
                            if (frameDoneCount) {
                                deactivate(true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 15:
                    // Sequences 6, 8 and 10 play once: 10 returns to 6, and 6 and 8 step back to 5
                    // and 7.
                    if (frameDoneCount && (frame == 6 || frame == 8 || frame == 10)) {
                        if (frame == 10) {
                            setSequence(6, false);
                            break;
                        }
                        setSequence(frame - 1, false);
                        break;
                    }
                    if (frame >= 11 && frame <= 14) {
                        updatePushable();
                    }
                    break;
                case 16:
                    if (frameDoneCount) {
                        if (frame == 1) {
                            setSequence(0, false);
                            break;
                        }
                        if (frame == 2) {
                            setSequence(3, false);
                        }
                    }
                    break;
                case 17:
                    // While the player stands on a sign in sequence 15 that touchItem tied to it,
                    // nothing else happens; once the player steps off, the marker is removed and
                    // the links cleared.
                    if (pendingTarget == player.id && frame == 15) {
                        if (!overlapsBounds(player)) {
                            pendingTarget = -1;
                            if (player.partnerId != -1 && GameCanvas.actorForRecord(player.partnerId).kind == 25) {
                                GameCanvas.actorForRecord(player.partnerId).deactivate(true);
                            }
                            player.pendingTarget = -1;
                            player.partnerId = -1;
                            actionState = 0;
                        }
                        // Returns before the integration, so this actor's velocity does not move
                        // it on these ticks.
                        return;
                    }
                    if (frameDoneCount) {
                        if (frame == 1) {
                            setSequence(2, true);
                            break;
                        }
                        if (frame != 2 && frame != 19) {
                            break;
                        }
                        // Sequences 2 and 19 end the actor and clear the player's link to it.
                        if (player.partnerId == id) {
                            player.partnerId = -1;
                        }
                        deactivate(true);
                    }
                    break;
                case 21:
                    updateBlocker();
                    break;
                case 25:
                    updateMarker();
                    break;
                case 26:
                    updateCameraZone();
                    break;
                case 27:
                    updateTrigger();
                    break;
                default:
                    break;
            }
        }

        posX += velX;
        posY += velY;
        velX += accelX;
        velY += accelY;

        if (velY > 0x2000) {
            velY = 0x2000;
        }

        if (kind == 0) {
            // keep the player inside the camera while it scrolls by itself
            if (GameCanvas.autoScroll) {
                // The left limit keeps the back edge ahead of the scrolling camera and the right
                // limit is 128 pixels, the width of the clipped screen.
                if (posX >> 8 < GameCanvas.cameraX + GameCanvas.scrollSpeed - bounds[0]) {
                    posX = GameCanvas.cameraX + GameCanvas.scrollSpeed - bounds[0] << 8;
                } else if (posX >> 8 > GameCanvas.cameraX + 128) {
                    posX = GameCanvas.cameraX + 128 << 8;
                }

                // Vertically the box top may not leave the map top, and the position may not go
                // past 142 pixels below the lowest camera y.
                if (posY >> 8 < -bounds[1]) {
                    posY = -bounds[1] << 8;
                } else if (posY >> 8 > GameCanvas.maxCameraY + 142) {
                    posY = GameCanvas.maxCameraY + 142 << 8;
                }
            }

            // The follower is placed after all of this tick's movement, so it matches the final
            // position.
            if (follower != null) {
                updateFollower();
            }
        }
    }

    /** Draw this actor relative to the camera at {@code (x, y)} and advance the animation. */
    public final void render(int x, int y) {
        if (this.kind == 0) {
            // Palette mode follows the variant, which changes the player's colours and fades echo
            // copies.
            if (sprite.palette != null) {
                sprite.palette.setMode(variant);
            }
            // State 9 draws the rope before the sprite, from the hit box corner to the pivot.
            if (state == 9) {
                // rope to the focus
                if (focus != null) {
                    startX = focus.posX;
                    startY = focus.posY;
                }
                int fromX = (posX >> 8) + hitBounds[0];
                int fromY = (posY >> 8) + hitBounds[1];
                int toX = startX >> 8;
                int toY = startY >> 8;
                int endY;
                // In phase 1 the rope reaches only halfway, to the midpoint between hand and
                // pivot; later phases reach the pivot's bottom edge.
                if (phase == 1) {
                    toX = (toX + fromX) >> 1;
                    endY = (toY + fromY) >> 1;
                } else {
                    endY = toY + focus.bounds[3];
                }
                int startLineX = fromX - x;
                int endLineX = toX - x;
                int startLineY = fromY - y;
                int endLineY = endY - y;

                // Clip and coordinates are in screen pixels: 128 by 142, with the camera position
                // subtracted.
                GameCanvas.screenGraphics.setClip(0, 0, 128, 142);
                GameCanvas.screenGraphics.setColor(0xFFFFFF);
                GameCanvas.screenGraphics.drawLine(startLineX, startLineY, endLineX, endLineY);
                // Drawn twice one pixel apart for a two-pixel rope.
                GameCanvas.screenGraphics.drawLine(startLineX, startLineY + 1, endLineX, endLineY + 1);
            } else if (state == 15 && (frame == 41 && frameIndex > 0 || frame == 30) && lineX != 0 && lineY != 0) {
                int fromX = (posX >> 8) + hitBounds[0];
                int fromY = (posY >> 8) + hitBounds[1];
                int startLineX = fromX - x;
                int endLineX = lineX - x;
                int startLineY = fromY - y;
                int endLineY = lineY - y;

                GameCanvas.screenGraphics.setClip(0, 0, 128, 142);
                // Red for the aim sequence 41, white for the rope sequence 30.
                GameCanvas.screenGraphics.setColor(frame == 41 ? 0xFF0000 : 0xFFFFFF);
                GameCanvas.screenGraphics.drawLine(startLineX, startLineY, endLineX, endLineY);

                lineX = 0;
                lineY = 0;
            }
            if (flashTimer > 0 && player == this) {
                // kill streak counter
                flashTimer--;
                GameCanvas.screenGraphics.setClip(0, 0, 128, 142);
                // Skipped when screenTimer is a multiple of 8, so the counter blinks; glyph 33
                // precedes the two digits, tens then ones, and moves with the remaining timer.
                if (pickupStreak > 0 && GameCanvas.screenTimer % 8 != 0) {
                    GameCanvas.drawOutlinedGlyph(7, 33, 85, 125 + flashTimer, 3, 2);
                    GameCanvas.drawOutlinedGlyph(7, pickupStreak % 100 / 10, 90, 125 + flashTimer, 3, 2);
                    GameCanvas.drawOutlinedGlyph(7, pickupStreak % 10, 95, 125 + flashTimer, 3, 2);
                }
            }
            // blink while invulnerable
            if (sightRight > 0 && (sightRight & 1) == 0) {
                return;
            }
        } else if (kind == 5 && (moveFlags & 0x400) != 0) {
            GameCanvas.screenGraphics.setClip(0, 0, 128, 142);
            int bx = (posX >> 8) - x;
            int by = (posY >> 8) - y;

            if (moveKind == 3) {
                // health bar
                bx -= 12;
                // The bar sits above the actor, half again its top offset; the outline is 25 wide
                // and the fill is health pixels, so the starting health of 24 fills it.
                int hy = by + bounds[1] * 3 / 2;
                GameCanvas.screenGraphics.setColor(0xFFEE00);
                GameCanvas.screenGraphics.drawRect(bx, hy, 25, 4);
                GameCanvas.screenGraphics.setColor(0xFF5A11);
                GameCanvas.screenGraphics.fillRect(bx + 1, hy + 1, health, 3);
            } else {
                // beam to the screen edge
                int lineStart;
                int lineEnd;
                if (facingLeft) {
                    lineStart = bx + hitBounds[2];
                    lineEnd = 0;
                } else {
                    lineStart = bx + hitBounds[0];
                    lineEnd = 128;
                }
                // Five rows make the beam: red at offsets 0 and 4, pink at 3 and 1, and the
                // lightest colour at 2 in the middle.
                int ly = by + hitBounds[1];
                GameCanvas.screenGraphics.setColor(0xFF0000);
                GameCanvas.screenGraphics.drawLine(lineStart, ly, lineEnd, ly);
                ly += 4;
                GameCanvas.screenGraphics.drawLine(lineStart, ly, lineEnd, ly);
                GameCanvas.screenGraphics.setColor(0xFF9292);
                ly--;
                GameCanvas.screenGraphics.drawLine(lineStart, ly, lineEnd, ly);
                ly -= 2;
                GameCanvas.screenGraphics.drawLine(lineStart, ly, lineEnd, ly);
                GameCanvas.screenGraphics.setColor(0xFFE3E3);
                ly++;
                GameCanvas.screenGraphics.drawLine(lineStart, ly, lineEnd, ly);
            }
        }

        sprite.draw(imageIndex, (posX >> 8) - x, (posY >> 8) - y, facingLeft, flippedY);

        // Variant 1 draws a second layer from sprite set 1 over the player with the same image.
        if (this.kind == 0 && variant == 1) {
            GameCanvas.actorTable[1].draw(imageIndex, (posX >> 8) - x, (posY >> 8) - y, facingLeft, flippedY);
        }

        // The image advances after drawing, so frameDoneCount set here is seen by the next tick.
        nextImageIndex();
    }

    private boolean overlapsHitbox(Actor actor) {
        return overlapsRect(actor.posX, actor.posY, actor.hitBounds);
    }

    private boolean overlapsBounds(Actor actor) {
        return overlapsRect(actor.posX, actor.posY, actor.bounds);
    }

    // box-box test against another rect
    private boolean overlapsRect(int fromX, int fromY, short[] fromBounds) {
        // A box with equal left and right on either side never overlaps, so actors whose image has
        // no box are ignored.
        if (fromBounds[0] != fromBounds[2] && bounds[0] != bounds[2]) {
            // The other actor's offset in pixels; edges are inclusive, so boxes that just touch
            // count as overlapping.
            int relativePosX = fromX - posX >> 8;
            int relativePosY = fromY - posY >> 8;
            if (relativePosX + fromBounds[0] <= bounds[2] && relativePosY + fromBounds[1] <= bounds[3]
                    && relativePosX + fromBounds[2] >= bounds[0] && relativePosY + fromBounds[3] >= bounds[1]) {
                return true;
            }
            return false;
        }
        return false;
    }

    // player: react to touching other actors
    private boolean collideWithActors() {
        // Negative stateTicks, set when a fall or a ride ends, suspends contacts for that many
        // ticks.
        if (stateTicks < 0) {
            return false;
        }

        // The box is stretched by this tick's vertical step toward the motion, so fast falls still
        // meet thin tops; updateBoxes at the end restores the box from the image.
        int stepY = velY >> 8;
        if (velY != 0) {
            bounds[velY > 0 ? 3 : 1] += stepY;
        }

        boolean wouldFall = false;
        // Falling faster than 12 pixels per tick also raises the top edge by the step.
        if (velY > 0xC00) {
            bounds[1] -= velY >> 8;
        } else if ((prevState == 7 || prevState == 3) && state == 0) {
            prevState = 0;
            bounds[1] -= 32;
            wouldFall = true;
        }

        boolean onMover = false;
        boolean hitR = false;
        boolean hitL = false;

        for (int collIdx = 0; collIdx < GameCanvas.actorCount; collIdx++) {
            Actor a = GameCanvas.actors[collIdx];

            // Only the first layer-1024 actor carries the player; it adds its health to the base
            // speed, and a side already blocked earlier in this loop cancels speed in that
            // direction.
            if (a.layerMask == 1024 && !onMover && state == 0 && a.overlapsBounds(this)) {
                if (frame == 51) {
                    velX = 0;
                } else {
                    velX = baseSpeed + a.health;
                    if (hitR && velX > 0 || hitL && velX < 0) {
                        velX = 0;
                    }
                }
                onMover = true;
                wasFacingLeft = facingLeft;
            }
            if (a.kind == 13 && a.frame == 7 && overlapsHitbox(a)) {
                target = a;
                // The player counts as lined up only at the same y and facing the object; anything
                // else sets turnedBack and drops the pending link.
                if (posY == a.posY && (facingLeft && posX > a.posX || !facingLeft && posX < a.posX)) {
                    turnedBack = false;
                } else {
                    turnedBack = true;
                    pendingTarget = -1;
                }

                if (state == 0 && !turnedBack) {
                    // Marker 9 while the object is still at its record x, marker 6 once it was
                    // moved.
                    showMarker(a.posX == readAnchorX(a.id) ? 9 : 6);
                    // Pressing key 0x100000 starts state 19 and moves the object to sequence 8.
                    if (GameCanvas.isKeyPressed(0x100000)) {
                        setState(19);
                        setSequence(0, false);
                        a.setSequence(8, false);
                    }
                } else if ((state == 3 || frame == 9) && a.overlapsBounds(this)) {
                    setState(18);
                }
            }

            if (a.kind == 15 && (a.frame == 1 || a.frame == 2 || a.frame == 4) && overlapsHitbox(a)) {
                // Type -7 only starts the 10-tick flicker in applyHit; damage is dealt only while
                // the player is not already invulnerable.
                if (sightRight == 0) {
                    applyHit(a, 1, -7);
                }
                if (state != 11 && state != 23 && state != 18) {
                    if ((state == 0 || state == 3 || state == 1) && a.frame == 4) {
                        setState(4);
                    }
                } else {
                    // In states 11, 23 and 18 the contact undoes this tick's movement by restoring
                    // the last settled position and stops all motion.
                    posX = savedX;
                    posY = savedY;
                    accelY = 0;
                    velY = 0;
                    velX = 0;
                }
            }

            if (a.kind == 16 && a.frame == 3 && overlapsHitbox(a)) {
                if (GameCanvas.level == 7) {
                    continue;
                }
                velX = 0;
                accelX = 0;
                if (posX > a.posX) {
                    // Places the player just outside the hit box on the side it came from; level 7
                    // skips this contact.
                    posX = a.posX + (a.hitBounds[2] - bounds[0] + 1 << 8);
                } else {
                    posX = a.posX + (a.hitBounds[0] - bounds[2] - 1 << 8);
                }
            }

            if (a != this && a.isCollidable() && a.overlapsBounds(this)) {
                // A grab point (layer 256) catches a falling, living player outside state 5; the
                // bottom stretch is removed first so only a real overlap counts.
                if (a.layerMask == 256 && health > 0 && velY > 0 && state != 5) {
                    bounds[3] -= stepY;
                    if (a.overlapsBounds(this)) {
                        // grab on
                        posX = a.posX;
                        posY = a.posY;
                        if (a.kind == 10) {
                            posY += 0;
                        }
                        params[2] = a.params[2];
                        // params[1] gives the facing while hanging: negative faces left, positive
                        // right, 0 takes the grab point's facing.
                        facingLeft = a.params[1] < 0;
                        if (a.params[1] == 0) {
                            facingLeft = a.facingLeft;
                        }
                        // With params[2] set and the player swinging toward the grab point's
                        // facing, sequence 56 is used instead of params[0].
                        if (a.params[2] > 0 && frame == 57 && (velX > 0 && !a.facingLeft || velX < 0 && a.facingLeft)) {
                            setSequence(56, false);
                        } else {
                            setSequence(a.params[0], false);
                        }
                        // The grab point advances one sequence, the player holds in state 7 and
                        // sound 4 plays.
                        a.setSequence(a.frame + 1, false);
                        setState(7);
                        GameCanvas.playSound(4);
                    } else {
                        bounds[3] += stepY;
                    }
                } else if (a.layerMask == 512) {
                    // A climbable top (layer 512) catches the player while falling or jumping
                    // toward it, in states 7, 3 or 9, or on the landing tick.
                    if (state == 1 && (facingLeft && posX > a.posX || !facingLeft && posX < a.posX || velY > 0)
                            || state == 7 || state == 3 || state == 9 || wouldFall) {
                        setSequence(52, false);
                        setState(7);
                        posX = a.posX;
                        if (a.kind == 13 && (a.frame == 14 || a.frame == 32)) {
                            // Kind 13 sequences 14 and 32 hold the player 10 pixels lower and
                            // advance, turned to the player's facing.
                            posY = a.posY + (a.bounds[1] << 8) + 2560;
                            a.facingLeft = facingLeft;
                            a.setSequence(a.frame + 1, false);
                        } else {
                            posY = a.posY + (a.bounds[1] << 8);
                        }
                        if (a.kind == 13 && (a.frame == 10 || a.frame == 12)) {
                            a.facingLeft = facingLeft;
                            a.setSequence(a.frame + 1, false);
                        }
                    }
                } else if (a.layerMask == 1280 && a.frame == a.params[0]) {
                    target = a;
                    if (state != 0 && state != 16) {
                        if (velY > 0) {
                            // In the air: falling decides between standing and hanging; rising
                            // close to its top while facing it grabs the edge; a finished climb in
                            // state 17 stands on it.
                            evaluateTarget(a);
                        } else if (state == 1 && posY + (bounds[1] << 8) - 2048 < a.posY + (a.bounds[1] << 8)
                                && (posX > a.posX && facingLeft || posX < a.posX && !facingLeft)) {
                            grabLedge(a);
                        } else if (state == 17 && frameDoneCount && frame == 16) {
                            setState(18);
                        }
                    } else if ((posY - a.posY < 2048 && a.posY - posY < 2048)
                            && (GameCanvas.isKeyHeld(4) && posX > a.posX && facingLeft
                            || GameCanvas.isKeyHeld(8) && posX < a.posX && !facingLeft)) {
                        setState(16);
                        setSequence(60, false);
                        if (facingLeft) {
                            posX = a.posX + (a.bounds[2] - bounds[0] - 2 << 8);
                        } else {
                            posX = a.posX + (a.bounds[0] - bounds[2] + 2 << 8);
                        }
                        a.facingLeft = facingLeft;
                        a.setSequence(a.params[0] + 1, false);
                        a.velX = velX;
                        a.velY = velY;
                        // Skips the blocking code below so the pushed object does not stop the
                        // player.
                        continue;
                    }
                } else if (a.kind == 14 && (a.frame == 8 || a.frame == 4) && (velY > 0 || wouldFall)) {
                    target = a;
                    if (evaluateTarget(a) && a.frame == 4) {
                        a.setSequence(8, false);
                        if (GameCanvas.level == 4) {
                            a.velX = a.velX * 3 / 4;
                        }
                        a.depth = 0;
                        posX = a.posX;
                    }
                }

                // A stomp needs the enemy's position more than 12 pixels below the player's bottom
                // edge, a player sequence other than 28, and a hit reaction from takeHit; the
                // player then bounces in state 7.
                if (a.isEnemyCapable() && a.kind != 5 && a.posY - posY - (bounds[3] << 8) > 0xC00 && frame != 28
                        && a.takeHit(this)) {
                    setSequence(10, false);
                    setState(7);
                    turnedBack = true;
                } else if (state != 1 || posY != a.posY + (a.bounds[1] << 8)) {
                    if (a.kind == 17) {
                        touchItem(a);
                    } else if ((a.kind == 13 && a.frame != 23 && (a.frame != 10 && a.frame != 12 || frame != 53)
                            && (a.frame != 25 || state == 5 || state == 1 || state == 3 || state == 4 || state == 0)
                            && (a.frame != 26 || state == 5)
                            && a.frame != 14 && a.frame != 16 && a.frame != 32 && a.frame != 34
                            && (a.frame != 7 || state != 18) && a.frame != 19
                            || a.kind == 6 && a.frame != 16 && a.frame != 20
                            || a.kind == 4 && a.frame != 27 && a.frame != 31 && a.frame != 4 && state != 18
                            || a.kind == 11 && a.frame != 2 && a.frame != 3
                            || a.kind == 14 && (a.frame == 12 || a.frame == 13 || a.frame == 15
                            || a.frame < 8 && (state == 0 || state == 5) || a.frame == 0)
                            || a.kind == 15 && (a.frame == 3 || a.frame == 11)
                            || a.kind == 16 && a.frame != 3
                            || a.kind == 5
                            || a.kind == 18 && a.frame >= 9 && state != 18)
                            && (GameCanvas.level != 7 || a.kind != 16)
                            && (velX >= 0 || a.posX <= posX)
                            && (velX <= 0 || a.posX >= posX)
                            && (target != a || state != 4 || prevState != 18)) {
                        // blocked by a solid actor
                        accelX = velX;
                        velX = 0;
                        // velX is 0 here, so the check reduces to whether the current sequence
                        // moves by itself.
                        if (baseSpeed != 0 && velX == 0) {
                            // Moving toward the object, the player is placed flush with its near
                            // side, while velX briefly keeps the old x.
                            if ((baseSpeed > 0 && posX < a.posX || baseSpeed < 0 && posX > a.posX)
                                    && (state != 18 || target != a)) {
                                velX = posX;
                                if (accelX >= 0 && (accelX != 0 || posX <= a.posX)) {
                                    posX = a.posX + (a.bounds[0] - bounds[2] << 8);
                                } else {
                                    posX = a.posX + (a.bounds[2] - bounds[0] << 8);
                                }
                                // If that spot has a full tile at the facing edge 2 pixels above
                                // the feet, the old x returns and an overlapping kind 4 or 6 is
                                // pushed aside instead.
                                if (1 == GameCanvas.tileTypeAt(posX + (bounds[facingLeft ? 2 : 0] << 8), posY - 512)) {
                                    posX = velX;
                                    if (a.kind == 6 || a.kind == 4) {
                                        if (posX > a.posX) {
                                            a.posX = posX + (bounds[0] - a.bounds[2] << 8);
                                        } else {
                                            a.posX = posX + (bounds[2] - a.bounds[0] << 8);
                                        }
                                    }
                                }
                                velX = 0;
                            } else {
                                // Moving away from the object keeps the sequence's own speed, so
                                // the player can walk off.
                                velX = baseSpeed;
                            }
                        }
                        accelX = 0;
                        // Records the blocked side so a carrier checked later in this loop does
                        // not push the player back into it.
                        if (posX < a.posX) {
                            hitR = true;
                        } else {
                            hitL = true;
                        }
                    }
                }
            }
        }

        updateBoxes();
        return false;
    }

    private boolean evaluateTarget(Actor target) {
        int targetMinX = target.posX + (target.bounds[0] << 8);
        int targetMaxX = target.posX + (target.bounds[2] << 8);

        // Only applies when the top edge before this tick's move was above the target's top, that
        // is, when coming from above.
        if (posY + (bounds[1] << 8) - velY < target.posY + (target.bounds[1] << 8)) {
            // A ledge passed beside its span with the top more than 16 pixels above it is grabbed
            // instead.
            if (target.layerMask == 1280 && (posX < targetMinX || posX > targetMaxX)
                    && posY + (bounds[1] << 8) + velY + 4096 < target.posY + (target.bounds[1] << 8)) {
                return grabLedge(target);
            }
            // Standing on it requires the bottom to have been above its top and empty tiles 24
            // pixels above the target at its centre and near edge.
            if (posY + (bounds[3] << 8) - velY < target.posY + (target.bounds[1] << 8)
                    && -1 == GameCanvas.tileTypeAt(target.posX, target.posY + (target.bounds[1] - 24 << 8))
                    && -1 == GameCanvas.tileTypeAt(target.posX + (target.bounds[posX < target.posX ? 0 : 2] << 8),
                    target.posY + (target.bounds[1] - 24 << 8))) {
                setState(18);
                return true;
            }
            if (target.kind != 14) {
                return grabLedge(target);
            }
        }
        return false;
    }

    // hang on the edge of {@code a}, or stand on it when landing from above
    private boolean grabLedge(Actor a) {
        // Only an actor on the facing side can be grabbed.
        if (facingLeft && posX < a.posX || !facingLeft && posX > a.posX) {
            return false;
        }
        // When its top is above where the player's top will be after this step, the player hangs
        // in state 17, top aligned and x at the near edge.
        if (health > 0 && (a.posY >> 8) + a.bounds[1] < (posY >> 8) + bounds[1] + (velY >> 8)) {
            setState(17);
            setSequence(13, false);
            posY = target.posY + (target.bounds[1] - bounds[1] << 8);
            posX = a.posX + (a.bounds[facingLeft ? 2 : 0] << 8);
            return true;
        }
        // Otherwise a fall whose previous position was above the top lands on it in state 18.
        if (velY > 0 && posY - velY < a.posY + (a.bounds[1] << 8)) {
            setState(18);
            return true;
        }
        return false;
    }

    // leave a fading copy of the player behind (at most two at a time)
    private void spawnEcho() {
        // Needs a free pool slot; the copy holds its place with zero motion, shows the same image
        // and runs state 14, where it fades over two ticks.
        if (echoCount < 2 && health > 0) {
            Actor child;
            if ((child = GameCanvas.spawnActor(0, false)) != null) {
                echoCount++;
                child.posX = posX;
                child.posY = posY;
                child.facingLeft = facingLeft;
                child.accelY = 0;
                child.accelX = 0;
                child.velY = 0;
                child.velX = 0;
                child.variant = 0;
                child.frame = frame;
                child.imageIndex = imageIndex;
                child.state = 14;
                child.depth = 30;
                child.alwaysActive = true;
            }
            return;
        }
    }

    // show a marker actor (kind 25) above this actor
    private void showMarker(int seq) {
        // One marker per owner; when one exists its tickCount is reset so the timeouts in
        // updateMarker restart.
        if (partnerId == -1) {
            Actor marker;
            if ((marker = GameCanvas.spawnActor(25, false)) != null) {
                partnerId = marker.id;
                marker.setSequence(seq, true);
                marker.posX = posX;
                marker.partnerId = id;
                // 8960 is 35 px above the owner, the same offset updateMarker keeps.
                marker.posY = posY - 8960;
                if (this == player) {
                    // The player stores its own id as pendingTarget; updateMarker removes marker 9
                    // once that value returns to -1.
                    pendingTarget = id;
                    return;
                }
            }
        } else {
            GameCanvas.actorForRecord(partnerId).tickCount = 0;
        }
    }

    // player input and state handling
    private void updateByState() {
        // The invulnerability countdown drops by one each update; render and isPlayerHittable read
        // it.
        if (sightRight > 0) {
            sightRight--;
        }
        switch (this.state) {
            case 0:
                // Standing still in sequence 0 on a full tile with empty tiles 9 pixels ahead at
                // the feet and one tile lower, the player is snapped to the edge and plays the
                // edge sequence 67.
                if (this.frame == 0 && GameCanvas.tileTypeAt(posX, posY) == 1
                        && GameCanvas.tileTypeAt(posX + (facingLeft ? -2304 : 2304), posY) == -1
                        && GameCanvas.tileTypeAt(posX + (facingLeft ? -2304 : 2304), posY + 2048) == -1) {
                    posX = (posX + (facingLeft ? -2304 : 2304) >> 8) / 8 * 8 + (facingLeft ? 12 : -6) << 8;
                    setSequence(67, false);
                    break;
                }
                // Key mask 12 covers both directions; isKeyHeld(4) is the one that turns the
                // player left.
                if (GameCanvas.isKeyHeld(12)) {
                    // At an edge (67 or 68), pressing away from the facing side plays turn
                    // sequence 69 instead of walking.
                    if (this.frame != 67 && this.frame != 68
                            || (!facingLeft || !GameCanvas.isKeyHeld(8)) && (facingLeft || !GameCanvas.isKeyHeld(4))) {
                        setFacing(GameCanvas.isKeyHeld(4));
                        setSequence(1, wasFacingLeft ^ facingLeft);
                        // A turn starts at zero speed; otherwise the walk sequence's base speed is
                        // used.
                        velX = wasFacingLeft ^ facingLeft ? 0 : baseSpeed;
                        break;
                    }
                    setSequence(69, false);
                    break;
                }
                if (this.frame == 67 && frameDoneCount) {
                    setSequence(68, false);
                    break;
                }
                if (this.frame == 69 && frameDoneCount) {
                    facingLeft = !facingLeft;
                    setSequence(1, false);
                    break;
                }
                if (GameCanvas.isKeyPressed(161)) {
                    setState(1);
                    wasFacingLeft = facingLeft;
                    break;
                }
                // Key 0x100000 takes the action offered by a sign: 9 swings when the sign's object
                // is in sequence 3 or lower and aims (state 15) in sequence 4; without an offer
                // the player attacks only when turnedBack is set.
                if (GameCanvas.isKeyPressed(1048576)) {
                    if (actionState != 0) {
                        if (actionState == 9) {
                            focus = GameCanvas.actorForRecord(player.params[0]);
                            if (focus != null) {
                                if (focus.frame <= 3) {
                                    setSequence(30, true);
                                    setState(9);
                                    break;
                                }
                                if (focus.frame == 4) {
                                    setState(15);
                                }
                                break;
                            }
                            setState(5);
                            break;
                        }
                        setState(actionState);
                        break;
                    }
                    if (turnedBack) {
                        setState(5);
                    }
                    break;
                }
                // Edge and turn sequences from 67 up keep playing; anything else returns to idle.
                if (this.frame < 67) {
                    setSequence(0, false);
                    velX = 0;
                }
                break;
            case 1:
                if (GameCanvas.isKeyPressed(1048576) && actionState != 0 && actionState == 9) {
                    // During a jump findFocus looks for a swing pivot nearby instead of using the
                    // sign's record.
                    findFocus();
                    if (focus != null) {
                        setSequence(30, true);
                        setState(9);
                    }
                }
                // setSequence reloads the vertical speed from the motion table, so the speed
                // before the change is kept in anchorX and added back.
                if (this.frame == 7) {
                    anchorX = this.velY;
                    setSequence(8, false);
                    this.velY += anchorX;
                } else if (this.frame == 8 && frameDoneCount) {
                    setSequence(9, false);
                }
                // The jump keeps the horizontal speed of the current sequence's motion entry,
                // mirrored for facing, and is set again every tick.
                velX = sprite.sequenceIndex[this.frame];
                velX = sprite.motionTable[velX << 2];
                if (facingLeft) {
                    velX = -velX;
                }
                break;
            case 2:
                if (frameDoneCount) {
                    if (this.frame == 13) {
                        // After sequence 13, an empty tile below and behind the ledge corner picks
                        // 14, otherwise 15.
                        if (isVoid(GameCanvas.tileAt((anchorX >> 8) / 8 + (facingLeft ? -1 : 0), (anchorY >> 8) / 8 + 1))) {
                            setSequence(14, false);
                        } else {
                            setSequence(15, false);
                        }
                    } else if (this.frame == 16) {
                        // The end of sequence 16 places the player on top of the ledge, one tile
                        // further in, and returns to idle.
                        if (facingLeft) {
                            posX = anchorX + (bounds[0] - 1 << 8);
                        } else {
                            posX = anchorX + (bounds[2] + 1 << 8);
                        }
                        posY = anchorY;
                        posX += facingLeft ? -2048 : 2048;
                        setState(0);
                    } else {
                        setSequence(16, false);
                    }
                }
                // Climbing still hits actors touched by the hit box.
                attackActors();
                break;
            case 4:
                if (frameDoneCount) {
                    // The end of the hurt reaction returns to riding if it came from state 18,
                    // otherwise to idle with an immediate terrain check; with no health left it
                    // goes to state 6.
                    if (health > 0) {
                        if (this.prevState == 18) {
                            setState(18);
                            break;
                        }
                        setState(0);
                        moveThroughTiles();
                        break;
                    }
                    setState(6);
                }
                break;
            case 5:
                // The finishing sequences leave echo copies behind.
                if (this.frame == 28 || this.frame == 29 || this.frame == 44 || this.frame == 48) {
                    spawnEcho();
                }
                // The combo window opens only after this attack connected: sequences 23 and 45
                // queue step 1 on ticks divisible by 2 or 3, and 24, 42 and 46 queue step 2.
                if (GameCanvas.isKeyPressed(1048576) && comboInput == 0 && attackHit) {
                    if (this.frame != 23 && this.frame != 45) {
                        if (this.frame == 24 || this.frame == 42 || this.frame == 46) {
                            comboInput = 2;
                        }
                    } else if (tickCount % 2 == 0 || tickCount % 3 == 0) {
                        comboInput = 1;
                    }
                }
                // Hits are checked until one lands; after that attackHit keeps the same swing from
                // hitting again.
                if (!attackHit) {
                    attackHit = attackActors();
                }
                if (frameDoneCount) {
                    attackHit = false;
                    if (comboInput == 1) {
                        // Step 1 after 23 picks 24 two times in five and 42 otherwise; after 45 it
                        // picks 46.
                        if (this.frame == 23) {
                            if (randomBetween(0, 4) < 2) {
                                setSequence(24, false);
                            } else {
                                setSequence(42, false);
                            }
                        } else if (this.frame == 45) {
                            setSequence(46, false);
                        }
                    } else if (comboInput == 2) {
                        // Step 2 chains into the finishers 25, 43 and 47; 43 and 47 call
                        // setScreen(31), as does the step from 26.
                        if (this.frame == 24) {
                            setSequence(25, false);
                        } else if (this.frame == 42) {
                            GameCanvas.setScreen(31);
                            setSequence(43, false);
                        } else if (this.frame == 46) {
                            GameCanvas.setScreen(31);
                            setSequence(47, false);
                        }
                    } else if (this.frame >= 25 && this.frame < 29) {
                        if (this.frame == 26) {
                            GameCanvas.setScreen(31);
                        }
                        setSequence(++this.frame, true);
                    } else if (this.frame == 43) {
                        if (frameDoneCount) {
                            setSequence(44, false);
                        }
                    } else if (this.frame == 47) {
                        setSequence(48, false);
                    } else if (this.frame == 29) {
                        setState(3);
                    } else {
                        setState(0);
                    }
                    if (facingLeft) {
                        accelX = -accelX;
                    }
                    comboInput = 0;
                }
                break;
            case 6:
                // An airborne death (22) waits for a ground tile at the position before switching
                // to 21.
                if (this.frame == 22) {
                    if (!isGroundTile(GameCanvas.tileTypeAt(posX, posY))) {
                        break;
                    }
                    setSequence(21, false);
                    GameCanvas.deathSequence = true;
                    GameCanvas.stateTimer = 0;
                }
                // The death sequence flag and its timer are started only once.
                if (!GameCanvas.deathSequence) {
                    GameCanvas.deathSequence = true;
                    GameCanvas.stateTimer = 0;
                }
                break;
            case 7:
                // Sequence 52 plays once into 53; 53 and 10 end in the fall sequence 9.
                if (this.frame == 52) {
                    if (frameDoneCount) {
                        setSequence(53, false);
                    }
                    break;
                }
                if (this.frame != 53 && this.frame != 10) {
                    if (this.frame != 54 && this.frame != 57 && this.frame != 64) {
                        if (this.frame != 55 && this.frame != 56 && this.frame != 58 || this.velY < 0) {
                            break;
                        }
                        setSequence(58, false);
                        break;
                    }
                    // While hanging, the attack key with a swing offer starts state 9.
                    if (GameCanvas.isKeyPressed(1048576)) {
                        if (actionState == 9) {
                            focus = GameCanvas.actorForRecord(player.params[0]);
                            if (focus != null) {
                                setSequence(30, true);
                                setState(9);
                            }
                        }
                        break;
                    }
                    // Falling or at rest while hanging shows 57.
                    if (this.velY >= 0) {
                        setSequence(57, false);
                    }
                    // Directions turn the player; params[2], copied from the grab point, allows a
                    // 3-pixel-per-tick swing.
                    if (GameCanvas.isKeyHeld(8)) {
                        setFacing(false);
                        if (params[2] > 0) {
                            velX = 768;
                        }
                        break;
                    }
                    if (GameCanvas.isKeyHeld(4)) {
                        setFacing(true);
                        if (params[2] > 0) {
                            velX = -768;
                        }
                    }
                    break;
                }
                if (frameDoneCount) {
                    GameCanvas.cameraMaxStep = 20;
                    setSequence(9, false);
                }
                break;
            case 8:
                // Sequence 39 follows a crash; it returns to 36 and checks whether the right edge,
                // 1 pixel in, is inside a wall.
                if (this.frame == 39) {
                    GameCanvas.dirty = true;
                    setSequence(36, false);
                    int column = (posX >> 8) + bounds[2] - 1;
                    boolean wall = false;
                    // Each row across the box height is tested; a wall counts only when five tiles
                    // in a row to the right are ground.
                    for (int row = (posY >> 8) + bounds[1]; row < (posY >> 8) + bounds[3] + 8; row += 8) {
                        wall = false;
                        if (isGroundTile(GameCanvas.tileTypeAt(column << 8, row << 8))) {
                            wall = true;
                            for (int n = 1; n < 5; n++) {
                                if (!isGroundTile(GameCanvas.tileTypeAt(column + 8 * n << 8, row << 8))) {
                                    wall = false;
                                    break;
                                }
                            }
                            if (wall) {
                                break;
                            }
                        }
                    }
                    if (!wall) {
                        break;
                    }
                    // push out of the wall, downward if possible, else upward
                    boolean goUp = true;
                    int down;
                    // Pushes out downward first: the first free tile below the top edge takes the
                    // top edge 1 pixel into it.
                    for (down = (posY >> 8) + bounds[1];
                         isGroundTile(GameCanvas.tileTypeAt(column << 8, down << 8)) && down < GameCanvas.mapHeight * 8;
                         down += 8) {
                    }
                    if (down < GameCanvas.mapHeight * 8 && !isGroundTile(GameCanvas.tileTypeAt(column << 8, down << 8))) {
                        posY = down - down % 8 + 1 - bounds[1] << 8;
                        goUp = false;
                    }
                    if (goUp) {
                        int up;
                        // With no free tile below inside the map, the bottom edge is placed on the
                        // last pixel of the first free tile above.
                        for (up = (posY >> 8) + bounds[3];
                             isGroundTile(GameCanvas.tileTypeAt(column << 8, up << 8)) && up >= 0; up -= 8) {
                        }
                        posY = up - up % 8 + 8 - 1 - bounds[3] << 8;
                    }
                    break;
                }
                // Keys 1 and 2 switch to sequences 37 and 38 but keep the current vertical speed
                // and acceleration, which setSequence would reset.
                if (GameCanvas.isKeyHeld(1)) {
                    int keptVelY = this.velY;
                    int keptAccelY = this.accelY;
                    setSequence(37, false);
                    this.velY = keptVelY;
                    this.accelY = keptAccelY;
                    if (patrolRight >= 0) {
                        loadSequenceMotion();
                    }
                } else if (GameCanvas.isKeyHeld(2)) {
                    int keptVelY = this.velY;
                    int keptAccelY = this.accelY;
                    setSequence(38, false);
                    this.velY = keptVelY;
                    this.accelY = keptAccelY;
                    if (patrolRight <= 0) {
                        loadSequenceMotion();
                    }
                } else if (this.frame == 37 || this.frame == 38) {
                    int keptVelY = this.velY;
                    int lastFrame = this.frame;
                    setSequence(36, false);
                    if (lastFrame == 37) {
                        patrolRight = 1;
                    } else {
                        patrolRight = -1;
                    }
                    this.velY = keptVelY;
                }
                if (patrolRight != 0) {
                    // ease the vertical speed out
                    this.accelY = 0;
                    // Each tick removes a quarter of the vertical speed until it is within one
                    // pixel per tick: -1024 goes -768, -576, -432, -324, -243 and then to 0.
                    this.velY -= this.velY / 4;
                    if (patrolRight > 0 && this.velY >= -256 || patrolRight < 0 && this.velY <= 256) {
                        patrolRight = 0;
                        this.velY = 0;
                        if (this.frame != 36) {
                            loadSequenceMotion();
                        }
                    }
                }
                break;
            case 9:
                GameCanvas.dirty = true;
                if (phase < 3) {
                    if (++phase == 3) {
                        // start the swing around the focus point
                        int ropeY = posY - 6400;
                        int ratio = 1966080 / approxDistance(startX - posX, startY - ropeY);
                        posX = posX * ratio + startX * (256 - ratio) >> 8;
                        int swingY = ropeY * ratio + startY * (256 - ratio) >> 8;
                        posY = swingY + 6400;
                        swingOriginX = posX;
                        swingOriginY = posY;
                        // The arc spans twice the horizontal distance to the pivot; when the
                        // player is right of it, the origin moves to the mirrored point and the
                        // curve starts at step 8, whose value 32 puts the player at the far end.
                        swingWidth = startX - posX << 1;
                        if (swingWidth < 0) {
                            swingWidth = -swingWidth;
                            swingOriginX -= swingWidth;
                            swingStepX = 8;
                        } else {
                            swingStepX = 0;
                        }
                        // The depth is half the distance from the rope point to 30 pixels below
                        // the pivot.
                        swingHeight = startY + 7680 - swingY >> 1;
                        swingStepY = 0;
                        phase = 4;
                        swingStarted = false;
                    }
                } else if (phase != 5) {
                    // Swinging continues until key 0x100003 is pressed, or key 32 is pressed left
                    // of the pivot, or key 128 right of it; the centre sequence 32 ignores the
                    // direction keys.
                    if (!GameCanvas.isKeyPressed(1048579) && (this.frame == 32
                            || (!GameCanvas.isKeyPressed(32) || posX >= focus.posX)
                            && (!GameCanvas.isKeyPressed(128) || posX <= focus.posX))) {
                        // The first time the curve reaches step 4 the arc is replaced by a
                        // standard one, 80 pixels wide and 10 deep.
                        if (!swingStarted && swingStepX == 4) {
                            swingOriginX = startX - 10240;
                            swingOriginY = startY + 2560 + 6400;
                            swingWidth = 20480;
                            swingHeight = 2560;
                            swingStarted = true;
                        }
                        // The origin is recomputed from the pivot each tick, so a moving pivot
                        // carries the whole arc.
                        if (swingWidth != 0 || swingHeight != 0) {
                            swingOriginX = startX - (swingWidth >> 1);
                            swingOriginY = startY + 7680 + 6400 - swingHeight;
                            posX = swingOriginX + (swingWidth * swingCurveX[swingStepX] >> 5);
                            posY = swingOriginY + (swingHeight * swingCurveY[swingStepY] >> 5);
                            if (++swingStepX >= swingCurveX.length) {
                                swingStepX = 0;
                            }
                            if (++swingStepY >= swingCurveY.length) {
                                swingStepY = 0;
                            }
                        }
                        int offset;
                        // Within 20 pixels of the pivot the centre sequence 32 plays; otherwise 31
                        // or 33 depending on side and facing, and 33 shows marker 9.
                        if (Math.abs(offset = posX - startX >> 8) < 20) {
                            setSequence(32, true);
                            pendingTarget = -1;
                        } else if (offset > 0) {
                            if (facingLeft) {
                                setSequence(31, true);
                                pendingTarget = -1;
                            } else {
                                setSequence(33, true);
                                showMarker(9);
                            }
                        } else if (facingLeft) {
                            setSequence(33, true);
                            showMarker(9);
                        } else {
                            setSequence(31, true);
                            pendingTarget = -1;
                        }
                        // A pivot with a patrol range adds its own speed.
                        if (focus != null && focus.patrolRight > focus.patrolLeft) {
                            velX += focus.velX;
                        }
                    } else {
                        // let go
                        pendingTarget = -1;
                        // Letting go replays event -30 on the pivot; from the centre the player
                        // falls, from 33 it can catch the next pivot in reach, and otherwise it
                        // jumps off in sequence 8.
                        focus.applyRule(-30, focus.moveId, true);
                        if (this.frame == 32) {
                            setState(3);
                        } else {
                            findFocus();
                            if (focus != null && this.frame == 33) {
                                setSequence(31, true);
                                setState(9);
                                break;
                            }
                            if (this.frame == 31) {
                                facingLeft = !facingLeft;
                            }
                            setState(1);
                            setSequence(8, false);
                            phase = 5;
                        }
                        GameCanvas.dirty = true;
                    }
                }
                attackActors();
                break;
            case 11:
                if (this.frame == 34) {
                    if (frameDoneCount) {
                        // Finishing sequence 34 lifts the player 42 pixels.
                        posY -= 10752;
                        setSequence(35, false);
                    }
                    break;
                }
                // Gravity is one pixel per tick squared and direction keys push sideways as much;
                // key 0x100001 reverses the vertical acceleration.
                this.accelY = 256;
                accelX = 0;
                if (GameCanvas.isKeyHeld(4)) {
                    facingLeft = true;
                    accelX = -256;
                } else if (GameCanvas.isKeyHeld(8)) {
                    facingLeft = false;
                    accelX = 256;
                } else if (GameCanvas.isKeyHeld(1048577)) {
                    this.accelY = -256;
                    if (this.velY < 0) {
                        this.velY = 256;
                    }
                }
                // Both speeds are capped at 2 pixels per tick.
                if (Math.abs(velX) > 512) {
                    velX = velX < 0 ? -512 : 512;
                }
                if (Math.abs(this.velY) > 512) {
                    this.velY = this.velY < 0 ? -512 : 512;
                }
                break;
            case 14:
                // echo copy fading out
                if (variant < 3) {
                    variant = 3;
                    break;
                }
                if (variant == 3) {
                    variant = 4;
                    break;
                }
                deactivate(false);
                echoCount--;
                // Returns before collisions and tile movement, which echo copies never use.
                return;
            case 15:
                {
                    int idx = 0;
                    while (idx < GameCanvas.actorCount) {
                        Actor other;
                        // Only the first on-screen actor in front of the player of the listed kind
                        // and sequence pairs is aimed at; the loop ends after it.
                        if (((other = GameCanvas.actors[idx]).kind != 13 || other.frame != 17)
                                && (other.kind != 6 || other.frame != 0)
                                && (other.kind != 14 || other.frame != 13) && (other.kind != 9 || other.frame != 4)
                                || !GameCanvas.isOnScreen(other)
                                || (posX >= other.posX || facingLeft) && (posX <= other.posX || !facingLeft)) {
                            idx++;
                            continue;
                        }
                        // Kind 9 uses sequence 30, every other target 41; sound 3 plays on the
                        // first tick of 41.
                        setSequence(other.kind == 9 ? 30 : 41, false);
                        if (this.frame == 41 && tickCount == 1) {
                            GameCanvas.playSound(3);
                        }
                        if (target != null) {
                            velX = target.velX;
                        }
                        // The aiming line ends at the target's hit box corner.
                        lineX = (other.posX >> 8) + other.hitBounds[0];
                        lineY = (other.posY >> 8) + other.hitBounds[1];
                        // When the aim sequence ends, each kind gets its own effect; kind 6 is hit
                        // through takeHit with the line ending at its near edge.
                        if (frameDoneCount) {
                            if (other.kind == 13) {
                                other.setSequence(18, false);
                            } else if (other.kind == 9) {
                                other.reactToFrame();
                            } else if (other.kind == 14) {
                                other.setSequence(15, false);
                            } else if (other.kind == 6) {
                                lineX = (other.posX >> 8) + other.bounds[facingLeft ? 2 : 0];
                                lineY = (other.posY >> 8) + other.bounds[1] + 3;
                                other.takeHit(this);
                            }
                        }
                        break;
                    }
                    if (frameDoneCount) {
                        // Aiming returns to the state before it, or to idle when no carrier is
                        // set.
                        setState(target == null ? 0 : this.prevState);
                        if (this.state == 18) {
                            velX = target.velX;
                        }
                    }
                    break;
                }
            case 16:
                // Pushing continues while a direction toward the facing side is held.
                if (GameCanvas.isKeyHeld(12) && (!GameCanvas.isKeyHeld(4) || facingLeft)
                        && (!GameCanvas.isKeyHeld(8) || !facingLeft)) {
                    break;
                }
                // Releasing returns kind 14 to sequence 0 and others to their idle sequence.
                if (target.kind == 14) {
                    target.setSequence(0, false);
                } else {
                    target.setSequence(target.params[0], false);
                }
                setState(0);
                break;
            case 17:
                if (frameDoneCount) {
                    // Hanging plays 13 and 15 into 16, the pull-up.
                    if (this.frame == 13) {
                        setSequence(15, false);
                        break;
                    }
                    if (this.frame == 15) {
                        setSequence(16, false);
                    }
                    break;
                }
                if (this.frame == 16) {
                    int top = posY + (bounds[1] << 8);
                    // During the pull-up, a ground tile anywhere across the top edge drops the
                    // player beside the ledge in state 3.
                    for (int px = posX + (bounds[0] << 8); px < posX + (bounds[2] << 8); px += 2048) {
                        if (isGroundTile(GameCanvas.tileTypeAt(px, top))) {
                            if (facingLeft) {
                                posX = target.posX + (target.bounds[2] - bounds[0] + 1 << 8);
                            } else {
                                posX = target.posX + (target.bounds[0] - bounds[2] - 1 << 8);
                            }
                            posY = target.posY;
                            target = null;
                            setState(3);
                            velX = 0;
                            break;
                        }
                    }
                }
                break;
            case 18:
                wasFacingLeft = facingLeft;
                // A kind 14 in sequence 1 or kind 15 in sequence 12 carries the player with a
                // sideways drift in lineX.
                if (target.kind == 14 && target.frame == 1 || target.kind == 15 && target.frame == 12) {
                    if (target.kind == 14 && target.frame == 2) {
                        break;
                    }
                    // The drift starts at 2 pixels per tick in a direction chosen by screenTimer's
                    // parity.
                    if (lineX == 0) {
                        lineX = 512;
                        if ((GameCanvas.screenTimer & 1) == 0) {
                            lineX = -lineX;
                        }
                    } else if (lineX > 0 && tickCount > 0) {
                        // Pressing against the drift cancels it, recentres the player and pauses
                        // for 8 ticks; otherwise marker 7 or 8 shows the key to press.
                        if (GameCanvas.isKeyHeld(4)) {
                            lineX = 0;
                            posX = target.posX;
                            tickCount = -8;
                        } else {
                            showMarker(7);
                        }
                    } else if (lineX < 0 && tickCount > 0) {
                        if (GameCanvas.isKeyHeld(8)) {
                            lineX = 0;
                            posX = target.posX;
                            tickCount = -8;
                        } else {
                            showMarker(8);
                        }
                    }
                    // The rider follows the carrier's speed plus the drift, and sits on its top
                    // after this tick's vertical step, sinking one pixel per tick of tickCount.
                    player.velX = target.velX + (player.tickCount > 0 ? lineX : 0);
                    player.posY = target.posY + target.velY + (target.bounds[1] << 8);
                    if (player.tickCount > 0) {
                        player.posY += player.tickCount << 8;
                    }
                    if (GameCanvas.isKeyPressed(161)) {
                        setState(1);
                        if (target.layerMask == 1280) {
                            target.setSequence(target.params[0], false);
                        }
                        target = null;
                    }
                    break;
                }
                // An attack on a carrier (sequence 23) runs until it ends.
                if (this.frame == 23 && !frameDoneCount) {
                    attackActors();
                    break;
                }
                // Near the carrier's edge, while it does not move away, the player snaps to the
                // edge and plays edge sequence 67.
                if (this.frame == 0 && target.kind != 18
                        && (facingLeft && posX < target.posX + (target.bounds[0] << 8) && target.velX >= 0
                        || !facingLeft && posX > target.posX + (target.bounds[2] << 8) && target.velX <= 0)) {
                    posX = target.posX + target.velX + (target.bounds[facingLeft ? 0 : 2] << 8);
                    setSequence(67, false);
                    break;
                }
                if (this.frame == 67 && frameDoneCount) {
                    setSequence(68, false);
                    break;
                }
                if (this.frame == 69 && frameDoneCount) {
                    facingLeft = !facingLeft;
                    setSequence(1, false);
                    break;
                }
                // Walking on a carrier works as in state 0, with the carrier's speed added.
                if (GameCanvas.isKeyHeld(12)) {
                    if (this.frame != 67 && this.frame != 68
                            || (!facingLeft || !GameCanvas.isKeyHeld(8)) && (facingLeft || !GameCanvas.isKeyHeld(4))) {
                        setFacing(GameCanvas.isKeyHeld(4));
                        setSequence(1, wasFacingLeft ^ facingLeft);
                        velX = baseSpeed;
                    } else {
                        posX = target.posX + target.velX + (target.bounds[facingLeft ? 0 : 2] << 8);
                        setSequence(69, false);
                    }
                    velX += target.velX;
                    break;
                }
                // Jumping off adds the carrier's speed to the jump.
                if (GameCanvas.isKeyPressed(161)) {
                    setState(1);
                    this.velY += target.velY;
                    velX += target.velX;
                    target = null;
                    break;
                }
                // The attack key may aim, swing or attack in place; the attack keeps state 18 and
                // only plays sequence 23.
                if (GameCanvas.isKeyPressed(1048576)) {
                    if (actionState == 15) {
                        setState(15);
                        break;
                    }
                    if (actionState == 9) {
                        focus = GameCanvas.actorForRecord(player.params[0]);
                        if (focus != null) {
                            setSequence(30, true);
                            setState(9);
                            break;
                        }
                        setState(5);
                        break;
                    }
                    setSequence(23, false);
                    velX = target.velX;
                    break;
                }
                if (this.frame < 67) {
                    setSequence(0, false);
                    velX = target.velX;
                }
                break;
            case 19:
                // While sequence 65 plays the player stays on the target.
                if (player.frame == 65) {
                    posX = target.posX;
                    posY = target.posY;
                }
                if (frameDoneCount && this.frame == 51) {
                    setSequence(65, false);
                    target.setSequence(9, false);
                    break;
                }
                // With the target at rest (health 0), key 0x100001 sets its health to 10;
                // updateWaitOnTarget then plays the exit.
                if (this.frame == 65 && target.health == 0 && tickCount > 1 && GameCanvas.isKeyPressed(1048577)) {
                    target.setSequence(8, false);
                    target.health = 10;
                    break;
                }
                // The exit sequence 50 ends with the player beside the target, facing away, at
                // depth 60.
                if (frameDoneCount && this.frame == 50) {
                    if (posX > target.posX) {
                        posX = target.posX + (target.bounds[2] - bounds[0] << 8);
                    } else {
                        posX = target.posX + (target.bounds[0] - bounds[2] << 8);
                    }
                    target.setSequence(9, false);
                    target = null;
                    turnedBack = true;
                    depth = 60;
                    setState(0);
                }
                break;
            case 20:
                // patrolLeft is played as a sequence once, then cleared.
                if (patrolLeft > 0) {
                    setSequence(patrolLeft, false);
                    patrolLeft = 0;
                }
                break;
            case 22:
                // State 22 returns before collisions and movement, so the player stays in place.
                return;
            case 23:
                if (this.frame == 34) {
                    // Finishing sequence 34 lifts the player 42 pixels and sets a sideways
                    // acceleration.
                    if (frameDoneCount) {
                        posY -= 10752;
                        setSequence(40, false);
                        accelX = facingLeft ? -256 : 256;
                    }
                    break;
                }
                // Speeds before the keys are kept; an axis with no key keeps its old speed.
                patrolLeft = velX;
                patrolRight = this.velY;
                if (GameCanvas.isKeyHeld(4)) {
                    wasFacingLeft = true;
                    facingLeft = true;
                    setSequence(36, false);
                    velX = -768;
                } else if (GameCanvas.isKeyHeld(8)) {
                    wasFacingLeft = false;
                    facingLeft = false;
                    setSequence(36, false);
                    velX = 768;
                } else if (GameCanvas.isKeyHeld(1048577)) {
                    setSequence(37, false);
                    this.velY = -768;
                } else if (GameCanvas.isKeyHeld(2)) {
                    setSequence(38, false);
                    this.velY = 768;
                } else {
                    setSequence(40, false);
                }
                if (velX == 0) {
                    velX = patrolLeft;
                }
                if (this.velY == 0) {
                    this.velY = patrolRight;
                }
                // Left speed is capped at 3 pixels per tick.
                if (velX < -768) {
                    velX = -768;
                }
                break;
            default:
                break;
        }
        // Falling faster than 30 pixels per tick makes the next landing hard.
        if (this.velY >> 8 > 30) {
            hardLanding = 1;
        } else {
            hardLanding = 0;
        }
        // actionState lasts one tick. touchItem sets it again each tick while the player touches
        // a sign.
        actionState = 0;
        // Actor contacts run before tile movement, so carriers and blockers set the speed that
        // moveThroughTiles then clips.
        collideWithActors();
        boolean scrolling = this.state == 8;
        // The speed before tile movement is kept so a crash can halve it.
        sightTop = velX;
        // In auto-scroll a vertical hit clears the vertical speed.
        if (scrolling && snapVertical()) {
            this.velY = 0;
        }
        // Tile movement is skipped when still, in states 20 and 6, and during the auto-scroll
        // flicker.
        if ((velX != 0 || this.velY != 0) && this.state != 20 && this.state != 6
                && (this.state != 8 || sightRight <= 0)) {
            moveThroughTiles();
        }
        if (scrolling) {
            // auto-scrolling section: speed up toward the stage's maximum speed
            if (GameCanvas.level == 3) {
                if (posX >= GameCanvas.mapWidth * 8 << 7) {
                    GameCanvas.cameraDelta = 8;
                } else {
                    GameCanvas.cameraDelta = 4 * posX / (GameCanvas.mapWidth * 8 << 7) + 4;
                }
            }
            if (health <= 0) {
                setState(6);
            }
            if (velX != 0) {
                // Every third screen tick the scroll speed rises by one, up to the target, and the
                // player gains a pixel per tick with it.
                if (GameCanvas.scrollSpeed < GameCanvas.cameraDelta && GameCanvas.screenTimer % 3 == 0) {
                    GameCanvas.scrollSpeed++;
                    velX += 256;
                }
                if (Math.abs(velX - (GameCanvas.scrollSpeed << 8)) < 256) {
                    velX = GameCanvas.scrollSpeed << 8;
                }
                if (velX != GameCanvas.scrollSpeed << 8) {
                    // Closes a fifth of the gap to the scroll speed each tick, snapping when
                    // within one pixel per tick.
                    velX += ((GameCanvas.scrollSpeed << 8) - velX) / 5;
                }
                // Ahead of the offset stored at spawn, the player runs one pixel per tick slower
                // and drifts back.
                if (posX - (GameCanvas.cameraX << 8) > patrolLeft && velX == GameCanvas.scrollSpeed << 8) {
                    velX = GameCanvas.scrollSpeed - 1 << 8;
                }
            } else {
                // crashed into something
                setSequence(39, false);
                velX = sightTop / 2;
                GameCanvas.scrollSpeed /= 2;
                sightRight = 10;
                health--;
                if (health <= 0) {
                    setState(6);
                }
            }
        }
        // A ceiling hit while rising stops the vertical motion.
        if (this.velY < 0 && findGround(true)) {
            this.velY = 0;
            this.accelY = 0;
        }
        // With the camera locked the player stays inside the 128-pixel screen; in state 20 leaving
        // it calls setScreen(14) instead.
        if (GameCanvas.cameraLocked) {
            if (posX + velX < GameCanvas.cameraX << 8) {
                if (this.state == 20) {
                    GameCanvas.setScreen(14);
                } else {
                    velX = 0;
                    posX = GameCanvas.cameraX << 8;
                }
            } else if (posX + velX >= GameCanvas.cameraX + 128 << 8) {
                if (this.state == 20) {
                    GameCanvas.setScreen(14);
                } else {
                    velX = 0;
                    posX = GameCanvas.cameraX + 128 << 8;
                }
            }
        }
        // This is the last position after all movement. The kind 15 contact in collideWithActors
        // restores it to undo a move.
        savedX = posX;
        savedY = posY;
    }

    /** Put the player back at the last checkpoint. */
    final void respawn() {
        // Position comes from the last checkpoint; health returns to 4.
        posX = checkpointX;
        posY = checkpointY;
        health = 4;
        facingLeft = checkpointFacingLeft;
        wasFacingLeft = facingLeft;
        GameCanvas.focusActor = this;
        if (GameCanvas.level == 6) {
            GameCanvas.cameraLocked = false;
        }
        actionState = 0;
        focus = null;
        // Kind 5 actors go back to their record position with full health, or are removed on level
        // 7.
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor other;
            if ((other = GameCanvas.actors[i]).kind == 5) {
                if (GameCanvas.level == 7) {
                    other.deactivate(false);
                } else {
                    other.health = 24;
                    other.posX = readAnchorX(other.id);
                    other.posY = readAnchorY(other.id);
                }
            }
        }
        partnerId = -1;
        GameCanvas.dirty = true;
        GameCanvas.cameraX = GameCanvas.savedCameraX;
        GameCanvas.cameraY = GameCanvas.savedCameraY;
        GameCanvas.fullRedraw = true;
        // On levels other than 3 and 7 the player lands and idles; on those two it starts
        // auto-scrolling facing right.
        if (GameCanvas.level != 3 && GameCanvas.level != 7) {
            snapToFloor();
            setState(0);
            return;
        }
        if (GameCanvas.level == 7) {
            // Level 7 restores all records from the backup copy.
            System.arraycopy(GameCanvas.recordBackup, 0, GameCanvas.recordData, 0, GameCanvas.recordData.length);
        }
        facingLeft = false;
        wasFacingLeft = facingLeft;
        setState(8);
        setSequence(36, true);
        GameCanvas.cameraLocked = false;
    }

    private void setState(int state) {
        // Echo copies stay in state 14 until removed.
        if (this.state == 14) {
            return;
        }
        if (follower != null) {
            // The follower shows again on every change; state 18 onto a ledge hides it by setting
            // health 0.
            follower.health = 1;
        }
        wasFacingLeft = facingLeft;
        attackHit = false;
        // cameraMaxStep is set again on every change. State 7 halves it for sequence 52.
        GameCanvas.cameraMaxStep = 20;
        switch (state) {
            case 0:
                target = null;
                // Ending a fall (9, 17, 57, 58) plays a landing sequence, 12 for a hard one; other
                // sequences return to 0 when done or after pushing.
                if (frame != 9 && frame != 17 && frame != 57 && frame != 58) {
                    if (frameDoneCount || frame == 60) {
                        setSequence(0, false);
                    }
                } else {
                    if (hardLanding == 0) {
                        setSequence(11, false);
                    } else if (hardLanding == 1) {
                        setSequence(12, false);
                    }
                    hardLanding = 0;
                }
                GameCanvas.dirty = true;
                // layerMask 100 is set by touchItem while the player is in the air. On landing
                // it turns into state 20.
                if (layerMask == 100) {
                    // The inner call already stored state 20 and reset the counters, so returning
                    // skips the outer assignment.
                    setState(20);
                    return;
                }
                break;
            case 1:
                GameCanvas.focusActor = this;
                // Key mask 160 chooses a jump direction, left when key 32 is pressed.
                if (GameCanvas.isKeyPressed(160)) {
                    facingLeft = GameCanvas.isKeyPressed(32);
                }
                setSequence(7, false);
                wasFacingLeft = facingLeft;
                break;
            case 2:
                setSequence(13, false);
                // The climb starts from the ledge corner in anchorX and anchorY; with a full tile
                // under the feet it becomes an idle landing instead.
                posY = anchorY - (bounds[1] << 8);
                if (facingLeft) {
                    posX = anchorX - (bounds[0] << 8);
                } else {
                    posX = anchorX - (bounds[2] << 8);
                }
                if (GameCanvas.tileTypeAt(posX, posY + (bounds[3] << 8)) == 1) {
                    setState(0);
                    alignToTerrain(true, true);
                    return;
                }
                break;
            case 3:
                GameCanvas.focusActor = this;
                GameCanvas.dirty = true;
                // Leaving state 23 releases the camera hold flag.
                if (this.state == 23) {
                    GameCanvas.cameraFixed = false;
                }
                setSequence(17, false);
                // A ledge target goes back to its idle sequence.
                if (target != null && target.layerMask == 1280) {
                    target.setSequence(target.params[0], false);
                }
                break;
            case 4:
                // Being hurt while pushing releases the pushed object.
                if (this.state == 16) {
                    target.setSequence(target.params[0], false);
                    target = null;
                }
                if (hitType == -10) {
                    setSequence(20, false);
                    break;
                }
                setSequence(18, false);
                break;
            case 5:
                for (int i = 0; i < GameCanvas.actorCount; i++) {
                    Actor other;
                    // A kind 4 or 6 enemy within 50 pixels, alive, past setup, facing the same way
                    // and in front of the player, gets sequence 49; otherwise 23 is chosen two
                    // times in three and 45 once.
                    if (((other = GameCanvas.actors[i]).kind == 6 || other.kind == 4) && !other.dead
                            && other.moveId != 2 && other.health > 0
                            && Math.abs(other.posX - posX) < 12800 && Math.abs(other.posY - posY) < 12800
                            && other.facingLeft == facingLeft && facingLeft == other.posX - posX < 0) {
                        setSequence(49, false);
                        break;
                    }
                }
                if (frame != 49) {
                    if (randomBetween(0, 2) < 2) {
                        setSequence(23, false);
                        break;
                    }
                    setSequence(45, false);
                }
                break;
            case 6:
                // Sequences 35..40 are auto-scroll sequences; dying there plays 72 and locks the
                // camera.
                if (frame >= 35 && frame <= 40) {
                    setSequence(72, false);
                    GameCanvas.dirty = true;
                    GameCanvas.cameraLocked = true;
                    break;
                }
                // Dying while still plays 21; while moving vertically 22, which state 6 holds
                // until ground.
                if (velY == 0) {
                    setSequence(21, false);
                    break;
                }
                setSequence(22, false);
                break;
            case 7:
                if (frame == 52) {
                    GameCanvas.cameraMaxStep >>= 1;
                }
                break;
            case 9:
                // The pivot position is copied and the pivot reacts to its current sequence.
                startX = focus.posX;
                startY = focus.posY;
                focus.reactToFrame();
                phase = 1;
                target = null;
                break;
            case 11:
            case 23:
                setSequence(34, false);
                if (state == 23) {
                    GameCanvas.cameraFixed = true;
                }
                break;
            case 18:
                // Landing in the airborne death sequence turns into death instead.
                if (frame == 22) {
                    velY = 0;
                    setState(6);
                    return;
                }
                // The player stands on the target's top; kind 18 keeps its x.
                posY = target.posY + (target.bounds[1] << 8);
                if (target.kind == 18) {
                    break;
                }
                // From a hang the player steps one tile in; otherwise it moves to the target's x.
                if (this.state == 17) {
                    posX += facingLeft ? -2048 : 2048;
                } else {
                    posX = target.posX;
                }
                // A ledge that is not kind 13 is ridden facing right in sequence 66, with the
                // camera following the target and the follower hidden.
                if (target.layerMask == 1280 && target.kind != 13) {
                    target.facingLeft = false;
                    facingLeft = false;
                    setSequence(66, false);
                    GameCanvas.focusActor = target;
                    target.setSequence(target.params[0] + 1, false);
                    lineX = 0;
                    follower.health = 0;
                    break;
                }
                // Otherwise x is clamped inside the target's span.
                if (posX > target.posX + (target.bounds[2] << 8)) {
                    posX = target.posX + (target.bounds[2] << 8);
                } else if (posX < target.posX + (target.bounds[0] << 8)) {
                    posX = target.posX + (target.bounds[0] << 8);
                }
                setSequence(0, false);
                break;
            case 20:
                // A positive patrolLeft spawns that record; coming from auto-scroll the current
                // sequence is kept to play, otherwise patrolLeft becomes 1 so state 20 plays
                // sequence 1.
                if (patrolLeft > 0) {
                    GameCanvas.spawnActor(patrolLeft, true);
                    if (this.state == 8) {
                        patrolLeft = frame;
                        accelY = 0;
                        velY = 0;
                        break;
                    }
                    setSequence(0, false);
                    patrolLeft = 1;
                    break;
                }
                if (this.state == 8) {
                    accelY = 0;
                    velY = 0;
                    break;
                }
                setSequence(1, false);
                break;
            default:
                break;
        }
        // prevState is set even when the state does not change.
        this.prevState = this.state;
        this.state = state;
        stateTicks = 0;
    }

    // snap to the tile hit by the vertical motion; true if something was hit
    private boolean snapVertical() {
        if (velY == 0) {
            return false;
        }
        // Tests the leading edge after this tick's step; the bottom gets two pixels of margin.
        int nextY = posY + velY >> 8;
        int edge;
        if (velY > 0) {
            edge = nextY + (bounds[3] + 2);
        } else {
            edge = nextY + bounds[1];
        }
        // Edges outside the map count as a hit without moving, so the caller clears the vertical
        // speed.
        if (edge >= 0 && edge < GameCanvas.mapHeight * 8) {
            if (GameCanvas.tileTypeAt(posX, edge << 8) == 1) {
                // Walks to the first free row: below the tile when rising, the tile's last pixel
                // above when falling, stepping a tile at a time through full tiles.
                int free = edge - edge % 8;
                if (velY < 0) {
                    free += 8;
                } else {
                    free--;
                }
                while (free > 0 && free < GameCanvas.mapHeight * 8 && GameCanvas.tileTypeAt(posX, free << 8) == 1) {
                    if (velY < 0) {
                        free += 8;
                        continue;
                    }
                    free -= 8;
                }
                int newY;
                if (velY < 0) {
                    newY = free - bounds[1];
                } else {
                    newY = free - (bounds[3] + 2);
                }
                posY = newY << 8;
                return true;
            }
            return false;
        }
        return true;
    }

    // player: move against the tile map
    private void moveThroughTiles() {
        // Tile type 0 at the position starts a death: a kind 14 splash at sequence 26, the player
        // in state 22 and 16 pixels higher; nothing happens if the splash cannot be spawned.
        if (GameCanvas.tileTypeAt(posX, this.posY) == 0 && state != 18) {
            Actor splash;
            if ((splash = GameCanvas.spawnActor(14, false)) != null) {
                splash.posX = posX;
                splash.posY = this.posY;
                splash.setSequence(26, false);
                splash.depth = 61;
                setSequence(65, false);
                setState(22);
                this.posY -= 4096;
                GameCanvas.deathSequence = true;
                GameCanvas.stateTimer = 0;
            }
            return;
        }
        if (state != 18) {
            alignToTerrain(false, true);
        }
        // The front edge follows the motion, or the facing when not moving sideways.
        int frontX;
        if (velX != 0) {
            frontX = posX + ((velX < 0 ? bounds[0] : bounds[2]) << 8);
        } else {
            frontX = posX + ((facingLeft ? bounds[0] : bounds[2]) << 8);
        }
        // The foot probe starts 2 pixels below the bottom; faster than 8 pixels per tick it looks
        // only 4 down or 8 up.
        int footY = this.posY + (bounds[3] << 8) + 512;
        int nextX = frontX + velX;
        int nextFootY;
        if (Math.abs(this.velY >> 8) <= 8) {
            nextFootY = footY + this.velY;
        } else {
            nextFootY = footY + (this.velY > 0 ? 1024 : -2048);
        }
        if (state == 8 && nextFootY >= GameCanvas.mapHeight * 8 << 8) {
            nextFootY = GameCanvas.mapHeight * 8 - 1 << 8;
        }
        // One tile type per row of the box height, plus one, read at the next front x.
        int rows = (bounds[3] + 2 - bounds[1]) / 8;
        byte[] column = GameCanvas.tileColumn(nextX, nextFootY, rows);
        for (int row = 0; row <= rows; row++) {
            // Type 1 always blocks, 14 blocks except in states 23 and 11, and type 2 ends state 23
            // in a fall.
            if (column[row] != 1 && (column[row] != 14 || state == 23 || state == 11)) {
                if (column[row] == 2 && state == 23) {
                    setState(3);
                }
            } else if ((row != 0 || !isGroundTile(GameCanvas.tileTypeAt(posX, footY)) && state != 18) && state != 20) {
                // wall ahead
                if (state != 16) {
                    if (velX < 0) {
                        // The front edge is moved 1 pixel inside the free tile it was in.
                        posX = (frontX >> 8) / 8 * 8 - bounds[0] + 1 << 8;
                        frontX = posX + (bounds[0] << 8);
                    } else if (velX > 0) {
                        posX = ((frontX >> 8) / 8 + 1) * 8 - bounds[2] - 1 << 8;
                        frontX = posX + (bounds[2] << 8);
                    }
                }
                velX = 0;
                nextX = frontX;
                break;
            }
        }
        // Ground states (0, 4, 16 and the ground attacks) follow the floor; the rest move through
        // the air.
        if (state != 0 && state != 4 && state != 16 && (state != 5 || frame >= 25 && (frame < 42 || frame > 48))) {
            if (this.velY < 0) {
                // moving up: look for a ceiling or a ledge to grab
                int probeY = this.posY + (bounds[1] << 8) + this.velY;
                int col = (nextX >> 8) / 8;
                int steps = 1;
                do {
                    int row = ((probeY >> 8) + 1) / 8;
                    int tile;
                    if ((tile = GameCanvas.tileAt(col, row)) == 1) {
                        if (tile == 1) {
                            this.velY = 0;
                            accelY = 0;
                            // A full tile with something above it or behind it bumps the head: the
                            // top goes just below the tile.
                            if (GameCanvas.tileAt(col, row - 1) != -1) {
                                this.posY = (row + 1) * 8 - bounds[1] << 8;
                                return;
                            }
                            if (GameCanvas.tileAt(col + (facingLeft ? 1 : -1), row) != -1) {
                                this.posY = (row + 1) * 8 - bounds[1] << 8;
                                return;
                            }
                            // A free corner above the tile can be climbed.
                            tryLedge(col, row);
                            return;
                        }
                    } else {
                        tryLedge(col + (facingLeft ? -1 : 1), row);
                    }
                    steps++;
                    probeY -= 1024;
                } while (steps * 8 / 2 < Math.abs(this.velY >> 8));
                return;
            }
            if (this.velY > 0) {
                // moving down: look for ground to land on
                int gapY = 0;
                if (velX == 0) {
                    nextX = posX;
                }
                int probeY = this.posY;
                // noGap starts as health, nonzero while alive, and becomes 0 once a type 0 tile is
                // passed.
                int noGap = health;
                do {
                    probeY += 1024;
                    int ahead;
                    // Ground ahead with something under the position lands; after a type 0 gap the
                    // player moves into it instead and the recursion starts the death at the top
                    // of this method.
                    if (isGroundTile(ahead = GameCanvas.tileTypeAt(nextX, probeY))) {
                        int below;
                        if ((below = GameCanvas.tileTypeAt(posX, probeY)) != -1 && (below != 14 || state != 11)) {
                            if (noGap == 0) {
                                posX = nextX;
                                this.posY = gapY;
                                this.velY = 0;
                                velX = 0;
                                // State -1 leaves the later state checks false, so the recursion
                                // runs the type 0 case.
                                state = -1;
                                moveThroughTiles();
                                return;
                            }
                            land();
                            return;
                        }
                        // Ground ahead without support under the position stops the horizontal
                        // step.
                        velX = 0;
                    } else if (ahead == 0) {
                        noGap = 0;
                        gapY = probeY;
                    }
                } while (probeY < this.posY + this.velY);
                int col = (nextX >> 8) / 8;
                int lastRow = ((this.posY >> 8) + bounds[1] + (this.velY >> 8)) / 8;
                // Rows swept by the top edge this tick are tried as ledges, in this column and the
                // next one ahead.
                for (int row = ((this.posY >> 8) + bounds[1] - (this.velY - accelY >> 8) + 4) / 8; row <= lastRow; row++) {
                    if (!tryLedge(col, row)) {
                        tryLedge(col + (facingLeft ? -1 : 1), row);
                    }
                }
            }
        } else {
            byte[] under;
            // When the foot tile is full, the next entry decides: slopes 8..10 set the vertical
            // speed to -velX/3, 11..13 to velX/3, and anything else rounds y to the nearest tile
            // line.
            if ((under = GameCanvas.tileColumn(posX + velX, this.velY > 0 ? nextFootY : footY, 1))[0] == 1) {
                if (under[1] != 8 && under[1] != 9 && under[1] != 10) {
                    if (under[1] != 11 && under[1] != 12 && under[1] != 13) {
                        this.posY = ((this.posY >> 8) + 4) / 8 * 8 << 8;
                        this.velY = 0;
                        return;
                    }
                    // One pixel of height per three of width matches slopeHeight.
                    this.velY = velX / 3;
                    return;
                }
                this.velY = -velX / 3;
                return;
            }
            // Standing on a slope also follows it at a third of the horizontal speed.
            if (under[0] != -1 && under[0] != 0) {
                if (under[0] == 8 || under[0] == 9 || under[0] == 10) {
                    this.velY = -velX / 3;
                    return;
                }
                if (under[0] == 11 || under[0] == 12 || under[0] == 13) {
                    this.velY = velX / 3;
                    return;
                }
            } else if (state == 16 && target != null) {
                // While pushing over a gap, the object drops back to its idle sequence and the
                // player stops.
                if (-1 == GameCanvas.tileTypeAt(target.posX, target.posY)) {
                    target.setSequence(target.params[0], true);
                    setState(0);
                    return;
                }
                if (-1 == GameCanvas.tileTypeAt(posX + (bounds[facingLeft ? 2 : 0] << 8), this.posY)) {
                    this.posY = target.posY;
                    return;
                }
            } else {
                // nothing below: start falling
                if (state != 6) {
                    // A player not moved by its sequence turns toward the motion before falling.
                    if (velX != 0 && baseSpeed == 0) {
                        facingLeft = velX < 0;
                    }
                    if (facingLeft || !facingLeft && state == 4) {
                        posX += velX;
                    }
                    setState(3);
                }
                // A fall that begins right after a hit reaction waits 2 ticks (stateTicks -2)
                // before collideWithActors runs again.
                if (prevState == 4) {
                    stateTicks = -2;
                    velX = 0;
                    return;
                }
            }
        }
    }

    private boolean tryLedge(int col, int row) {
        // Ledges are ignored in states 11, 8 and 5 and in sequence 64.
        if (state != 11 && state != 8 && state != 5 && frame != 64) {
            int dir = facingLeft ? -1 : 1;
            // A corner is a full tile with nothing above it and nothing on the near side.
            if (GameCanvas.tileAt(col, row) == 1 && GameCanvas.tileAt(col, row - 1) == -1
                    && GameCanvas.tileAt(col - dir, row) == -1) {
                startClimb(col, row);
                return true;
            }
            return false;
        }
        return false;
    }

    private void startClimb(int col, int row) {
        int behind;
        if (facingLeft) {
            behind = col + 1;
        } else {
            behind = col - 1;
        }
        int tile;
        // Climbing also needs an empty tile three rows down behind the ledge.
        if ((tile = GameCanvas.tileAt(behind, row + 3)) == -1 && tile != 0) {
            // The anchor is the tile's top-left corner in subpixels, or its top-right corner when
            // facing left.
            anchorY = row * 8 << 8;
            anchorX = col * 8 << 8;
            if (facingLeft) {
                anchorX += 2048;
            }
            setState(2);
            return;
        }
    }

    // true when there is nothing under the actor, its front edge and a point further ahead
    private boolean isOverVoid(boolean left) {
        if (!isVoid(GameCanvas.tileTypeAt(posX, posY))) {
            return false;
        }
        int edgeX;
        if (!isVoid(GameCanvas.tileTypeAt(edgeX = posX + (bounds[left ? 0 : 2] << 8), posY))) {
            return false;
        }
        // The third probe sits two thirds of the box width from the given edge toward the other
        // side: 16 pixels for a 24-pixel box.
        return isVoid(GameCanvas.tileTypeAt(edgeX + (left ? 1 : -1) * (bounds[2] - bounds[0] << 8) * 2 / 3, posY));
    }

    private void land() {
        // Auto-scroll ignores landings and state 23 only stops vertically.
        if (state == 8) {
            return;
        }
        if (state == 23) {
            velY = 0;
            accelY = 0;
            return;
        }
        accelY = 0;
        velY = 0;
        // The pending horizontal step is applied before snapping to the floor and walls.
        posX += velX;
        velX = 0;
        snapToFloor();
        alignToTerrain(true, true);
        if (health > 0) {
            setState(0);
            // Facing right with a full tile at the left edge, the player moves 3 pixels right.
            if (!facingLeft && 1 == GameCanvas.tileTypeAt(posX + (bounds[0] << 8), posY - 512)) {
                posX += 768;
                return;
            }
        } else {
            setState(6);
        }
    }

    // player: hit the actors touched by the current attack; true if any was hit
    private boolean attackActors() {
        boolean hitAny = false;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor other;
            // Enemies, breakables still at params[0] -1, and kind 12 can be hit.
            if ((other = GameCanvas.actors[i]).isEnemyCapable() || other.layerMask == 768 && other.params[0] < 0
                    || other.kind == 12) {
                if (other.isEnemyCapable() && (frame < 24 || frame > 29)) {
                    other.params[9] = 0;
                }
                // While swinging the player's collision box is used; otherwise the hit box of the
                // current image.
                if (state == 9 ? other.overlapsBounds(this) : other.overlapsHitbox(this)) {
                    hitAny = true;
                    // Only one hit effect at a time: sequence 1 for the finishers, 2 for the
                    // listed sequences, placed halfway up the target.
                    if (effect == null) {
                        effect = GameCanvas.spawnActor(3, false);
                        if (effect != null) {
                            effect.depth = 70;
                            if (frame != 44 && frame != 29 && frame != 48) {
                                if (frame == 23 || frame == 24 || frame == 42 || frame == 45 || frame == 46
                                        || frame == 9 || frame == 17 || frame == 35 || frame == 16) {
                                    effect.setSequence(2, false);
                                }
                            } else {
                                effect.setSequence(1, false);
                            }
                            effect.posX = other.posX;
                            effect.posY = other.posY + (other.bounds[1] << 7);
                        }
                    }
                    // Sound 0 for sequence 23, 2 for the finishers, 1 for the rest.
                    if (frame == 23) {
                        GameCanvas.playSound(0);
                    } else if (frame != 28 && frame != 44 && frame != 48) {
                        GameCanvas.playSound(1);
                    } else {
                        GameCanvas.playSound(2);
                    }
                    // Breakables take 5 damage with type -4, kind 12 replays its rule, and enemies
                    // go through takeHit.
                    if (other.layerMask == 768) {
                        other.applyHit(this, 5, -4);
                    } else if (other.kind == 12) {
                        other.reactToFrame();
                    } else {
                        other.params[9] = 1;
                        other.takeHit(this);
                    }
                }
            }
        }
        return hitAny;
    }

    private boolean reactToFrame() {
        // Keys the lookup with the current sequence, so tables can map each sequence to the next.
        return applyRule(frame, moveId, true);
    }

    /**
     * Look up the rule for {@code key} in table {@code table} and, if {@code apply}, switch to its sequence.
     * Returns true if a rule was found.
     */
    private boolean applyRule(int key, int table, boolean apply) {
        ruleFrame = -1;
        // Table 13 is the random pick, 12 the distance table, 14 the hit table and lower numbers
        // the indexed tables.
        if (table == 13) {
            pickRandomRule(key);
        } else if (table < 12) {
            findRule(key, table);
        } else if (table == 12) {
            findDistanceRule(key);
        } else if (table == 14) {
            findHitRule(key);
        }
        if (ruleFrame != -1) {
            // The high byte of the mode word is the damage and the low byte the next moveId.
            ruleDamage = (short) (ruleMode >> 8);
            ruleMode = (short) (ruleMode & 0xff);
            if (apply) {
                facingLeft = ruleFacingLeft;
                moveFlags = ruleFlags;
                if (ruleMode != moveId) {
                    moveId = ruleMode;
                }
                // Non-negative values are sequences; -3 removes the actor, -4 removes it and saves
                // its record, other negatives change only facing, flags and moveId.
                if (ruleFrame >= 0) {
                    setSequence(ruleFrame, true);
                    onRuleApplied();
                    // An actor out of health, without flag 0x80, runs the hit table's death event:
                    // -18 with flag 0x200, otherwise -12.
                    if (health <= 0 && (moveFlags & 0x80) == 0) {
                        applyRule((moveFlags & 0x200) == 0 ? -12 : -18, 14, true);
                    }
                } else if (ruleFrame == -3) {
                    deactivate(false);
                } else if (ruleFrame == -4) {
                    deactivate(true);
                }
            }
            return true;
        }
        return false;
    }

    private void findRule(int key, int table) {
        // Each table is a (start, count) pair at table * 2; entries are two shorts, key then
        // reference, so with start 7 and count 4 the scan covers actionData[14..21].
        int slot = table * 2;
        int countSlot = slot + 1;
        byte start = actionIndex[slot];
        int end = actionIndex[countSlot] + start;
        int from = start * 2;
        int to = end * 2;
        for (int i = from; i < to; i += 2) {
            if (key == actionData[i]) {
                resolveRule(actionData[i + 1]);
                return;
            }
        }
    }

    // weighted random pick: weights add up to 6300
    private void pickRandomRule(int key) {
        // Pairs start at the random base plus the key and are (weight, reference); the roll picks
        // the first pair whose running sum exceeds it, so weights of 3150 and 3150 split evenly.
        int pos = (key + actionIndex[26]) * 2;
        int sum = 0;
        int roll = randomBetween(0, 6300);
        while (sum < 6300) {
            sum += actionData[pos];
            if (roll < sum) {
                resolveRule(actionData[pos + 1]);
                return;
            }
            pos += 2;
        }
    }

    private void findDistanceRule(int distance) {
        // The first threshold greater than the distance wins, so thresholds are in ascending
        // order.
        byte start = actionIndex[24];
        int to = (actionIndex[25] + start) * 2;
        for (int i = start * 2; i < to; i += 2) {
            if (distance < actionData[i]) {
                resolveRule(actionData[i + 1]);
                return;
            }
        }
    }

    /**
     * Hit keys are the attacker's kind << 8 | frame (see takeHit), or negative event codes. Pair
     * 28/29 of actionIndex bounds them.
     */
    private void findHitRule(int key) {
        byte start = actionIndex[28];
        int to = (actionIndex[29] + start) * 2;
        for (int i = start * 2; i < to; i += 2) {
            if (key == actionData[i]) {
                resolveRule(actionData[i + 1]);
                return;
            }
        }
    }

    // follow links (bits 0x7000) until a rule entry is reached
    private void resolveRule(int ref) {
        // -1 means no rule and leaves ruleFrame at -1.
        if (ref == -1) {
            ruleFrame = -1;
            return;
        }
        // Bits 0x7000 select the link type and the low 12 bits the index.
        int link = ref & 0x7000;
        int index = ref & 0xfff;
        if (link == 12288) {
            resolveRule(actionLinks[moveKind][index]);
            return;
        }
        if (link == 4096) {
            pickRandomRule(index);
            return;
        }
        if (link == 16384) {
            // Row 0 is used when this actor faces the same way as the player, row 1 otherwise.
            resolveRule(actionLinks[facingLeft == player.facingLeft ? 0 : 1][index]);
            return;
        }
        // Plain and 0x2000 references name a rule triple; 0x2000 turns the actor around.
        int pos = index * 3;
        ruleMode = actionRules[pos];
        ruleFrame = actionRules[pos + 1];
        ruleFlags = actionRules[pos + 2];
        ruleFacingLeft = facingLeft ^ link == 8192;
    }

    private void loadRuleFlags(int seq, int mode, boolean apply) {
        // Searches all triples for this mode and sequence to read the flags without switching
        // sequence.
        int length = actionRules.length;
        int i = 0;
        while (i < length) {
            if ((actionRules[i] & 0xff) != mode || actionRules[i + 1] != seq) {
                i += 3;
                continue;
            }
            ruleFlags = actionRules[i + 2];
            ruleDamage = (short) (actionRules[i] >> 8);
            if (apply) {
                moveFlags = ruleFlags;
            }
            break;
        }
        // Non-enemies without a matching triple get flags 389: bits 1, 4, 0x80 and 0x100.
        if (i >= length && (layerMask & 2) == 0) {
            moveFlags = 389;
        }
    }

    public final void refreshRuleFlags() {
        // Re-reads the flags of the current sequence and moveId.
        loadRuleFlags(frame, moveId, true);
    }

    private void onRuleApplied() {
        if (kind == 9) {
            // A kind 9 with no patrol range stays still in sequence 0.
            if (frame == 0 && patrolRight <= patrolLeft) {
                velX = 0;
            }
        } else if (kind == 6) {
            // Kind 6 in sequence 29 stores sequence 0 in its record.
            if (frame == 29) {
                saveRecordSequence(id, 0);
            }
        } else if (kind == 4) {
            // Kind 4 sequences 22 and 23 take away 100 health.
            if (frame == 22 || frame == 23) {
                health -= 100;
            }
        } else if (kind == 5) {
            // With flag 0x40, kind 5 keeps its own speed in patrolLeft and adds the scroll speed,
            // moving with the screen.
            if ((moveFlags & 0x40) != 0) {
                patrolLeft = velX;
                velX += GameCanvas.scrollSpeed << 8;
                if (frame == 17) {
                    // Sequence 17 flips the vertical speed when above the player; 20 takes its
                    // direction from the sign of state and its duration from its magnitude.
                    if (posY < player.posY) {
                        velY = -velY;
                    }
                } else if (frame == 20) {
                    stateTicks = state;
                    if (stateTicks < 0) {
                        stateTicks = -stateTicks;
                        velY = -velY;
                    }
                }
            } else if (frame == 29) {
                // Sequence 29 resets the counter to 3 and 25 the timer.
                stateTicks = 0;
                state = 3;
            } else if (frame == 25) {
                stateTicks = 0;
            } else if (frame == 22) {
                state = 1;
            } else if (moveId == 8 && frame == 2 && canSeePlayer()) {
                facingLeft = !facingLeft;
                setSequence(frame, true);
            }
        }
        // Flag 2 drops a pickup at the top-left corner, while the actor pool has room. When the
        // player is below 4 health it is a health pickup (18), otherwise a score pickup (0).
        if ((moveFlags & 2) != 0) {
            // drop a pickup
            Actor drop;
            if ((drop = GameCanvas.spawnActor(17, false)) == null) {
                return;
            }
            drop.posX = posX + (bounds[0] << 8);
            drop.posY = posY + (bounds[1] << 8);
            if (player.health < 4) {
                drop.setSequence(18, true);
                return;
            }
            drop.setSequence(0, true);
        }
    }

    // enemy behaviour for kinds 4, 5 and 6
    private void updateEnemy() {
        boolean react = false;
        int nextFrame = this.frame;
        // Reacting is the default once a sequence ends, unless flags 1 or 4 hold the actor.
        if (frameDoneCount && (moveFlags & 5) == 0) {
            react = true;
        }
        // Collisions from the previous update are handled before this tick's decision.
        handlePendingEvents();
        switch (moveId) {
            case 0:
                // Patrol and sight limits are params offsets in pixels from the spawn point,
                // turned into absolute subpixels.
                patrolLeft = posX + (params[0] << 8);
                patrolRight = posX + (params[1] << 8);
                sightLeft = posX + (params[2] << 8);
                sightTop = posY + (params[3] << 8);
                sightRight = posX + (params[4] << 8);
                sightBottom = posY + (params[5] << 8);
                moveKind = params[6];
                layerMask = 2;
                health = 6;
                partnerId = -1;
                moveFlags = 0;
                // The draw depths are staggered by record id.
                depth = 40 + id;
                lockedOn = false;
                // initTables may raise health and set lockedOn after the defaults above.
                initTables();
                moveId = 2;
                setSequence(this.frame, true);
                loadRuleFlags(this.frame, moveId, true);
                if ((moveFlags & 0x108) == 0) {
                    // Mode 131204 pushes a 1000-pixel drop with floor tests and keeps the result,
                    // so the enemy starts on the floor.
                    moveWithBias(131204);
                }
                react = false;
                break;
            case 2:
                // Kind 6 in sequence 34 moves overlapping players, kind 11 and kind 13 in sequence
                // 7 with its own speed.
                if (this.kind == 6 && this.frame == 34) {
                    for (int i = 0; i < GameCanvas.actorCount; i++) {
                        Actor other = GameCanvas.actors[i];
                        if ((other.kind == 13 && other.frame == 7 || other.kind == 11 || other.kind == 0)
                                && other.overlapsHitbox(this)) {
                            other.posX += velX;
                        }
                    }
                    react = false;
                }
                break;
            case 4:
                // Table 4 marks the actor dead and saves its record.
                dead = true;
                saveRecordSequence(id, this.frame);
                saveState(GameCanvas.recordData, GameCanvas.recordOffsets[id]);
                react = false;
                break;
            case 6:
                // Passing a patrol limit while moving outward replays the current sequence's rule.
                if (posX >= patrolRight && velX > 0 || posX <= patrolLeft && velX < 0) {
                    react = true;
                } else if (react && patrolRight <= patrolLeft && isNear(patrolRight, 2560)) {
                    facingLeft = recordFacesLeft(id);
                    react = false;
                }
                // Seeing the player uses event -2.
                if (canSeePlayer()) {
                    nextFrame = -2;
                    react = true;
                }
                break;
            case 7:
                // While held, a visible player gets a reaction; otherwise event -4.
                if ((moveFlags & 5) != 0) {
                    if (canSeePlayer()) {
                        reactToPlayer();
                    } else {
                        nextFrame = -4;
                        react = true;
                    }
                } else if (react) {
                    // Once a sequence ends the actor looks both ways, and event -3 follows if the
                    // player is not seen either way.
                    if (!canSeePlayer()) {
                        facingLeft = !facingLeft;
                        if (!canSeePlayer()) {
                            facingLeft = !facingLeft;
                            nextFrame = -3;
                        } else {
                            reactToPlayer();
                        }
                    } else {
                        reactToPlayer();
                    }
                }
                // Kind 5 in mode 3 moves on after 30 ticks with event -26.
                if (this.kind == 5 && moveKind == 3 && stateTicks >= 30) {
                    react = true;
                    nextFrame = -26;
                }
                break;
            case 8:
                // Touching the player resets kind 5 in sequence 29, and flag 0x20 makes it react.
                if (touchPlayer()) {
                    if (this.kind == 5 && this.frame == 29) {
                        state = 0;
                    }
                    if ((moveFlags & 0x20) != 0) {
                        react = true;
                    }
                }
                if (this.kind == 6 && this.frame == 27) {
                    // Kind 6 sequence 27 fires a kind 2 child on tick 4 and repeats as long as
                    // ruleDamage counts down: a value of 3 plays it three times.
                    if (tickCount == 4) {
                        spawnChild(2);
                    }
                    if (frameDoneCount && --ruleDamage > 0) {
                        react = false;
                        setSequence(27, true);
                    }
                    break;
                }
                if (this.kind == 4 && this.frame == 4) {
                    // Kind 4 in sequence 4 stops chasing when the player is more than 20 pixels
                    // behind it or out of sight.
                    if (facingLeft && posX < player.posX - 5120 || !facingLeft && posX > player.posX + 5120
                            || !canSeePlayer()) {
                        react = true;
                        nextFrame = -14;
                    }
                    break;
                }
                // Kind 5 in mode 3 switches after 30 ticks in sequences 28 and 30 and after 8
                // ticks in 32.
                if (this.kind == 5 && moveKind == 3) {
                    if (this.frame == 28 && stateTicks >= 30) {
                        react = true;
                        nextFrame = -26;
                        break;
                    }
                    if (this.frame == 30 && stateTicks >= 30) {
                        react = true;
                        nextFrame = -28;
                        break;
                    }
                    if (this.frame == 32 && tickCount >= 8) {
                        react = true;
                    }
                }
                break;
            case 10:
                {
                    // With flag 0x40, table 10 moves with the screen except in sequence 10.
                    if ((moveFlags & 0x40) != 0 && this.frame != 10) {
                        velX = patrolLeft + (GameCanvas.scrollSpeed << 8);
                    }
                    if (this.frame == 9) {
                        // Sequence 9 waits until 10 pixels inside the screen.
                        if (posX >> 8 >= GameCanvas.cameraX + 10) {
                            react = true;
                        }
                        break;
                    }
                    if (this.frame == 10) {
                        touchPlayer();
                        break;
                    }
                    if (this.frame == 17) {
                        // Sequences 17 and 20 stretch the hit box to the screen's right edge, 128
                        // pixels past the camera.
                        hitBounds[2] = (short) (GameCanvas.cameraX - (posX >> 8) + 128);
                        touchPlayer();
                        break;
                    }
                    if (this.frame == 11) {
                        // Sequence 11 turns toward the player's height once it is on screen.
                        if (posX >> 8 >= GameCanvas.cameraX) {
                            nextFrame = posY < player.posY ? -20 : -21;
                            react = true;
                        }
                        break;
                    }
                    if (this.frame == 19) {
                        // Sequences 19 and 20 count down two per tick, then snap to the left
                        // screen edge.
                        stateTicks -= 2;
                        if (stateTicks <= 0) {
                            posX = GameCanvas.cameraX << 8;
                            react = true;
                        }
                        break;
                    }
                    if (this.frame == 20) {
                        hitBounds[2] = (short) (GameCanvas.cameraX - (posX >> 8) + 128);
                        touchPlayer();
                        stateTicks -= 2;
                        if (stateTicks <= 0) {
                            posX = GameCanvas.cameraX << 8;
                            react = true;
                        }
                        break;
                    }
                    if (this.frame != 12 && this.frame != 13) {
                        break;
                    }
                    int playerDy = player.posY - lastPlayerY;
                    lastPlayerY = player.posY;
                    // The player moving vertically toward this actor makes it turn; beyond 30
                    // pixels away in the direction it moves, it turns back.
                    if (playerDy != 0 && (posY < player.posY ^ playerDy > 0)) {
                        nextFrame = velY < 0 ? -20 : -21;
                        react = true;
                    } else if (posY - player.posY > 7680 && velY > 0) {
                        nextFrame = -21;
                        react = true;
                    } else if (posY - player.posY < -7680 && velY < 0) {
                        nextFrame = -20;
                        react = true;
                    }
                    // Falling more than 30 pixels behind the left screen edge removes it.
                    if (posX >> 8 < GameCanvas.cameraX - 30) {
                        react = false;
                        deactivate(true);
                    }
                    break;
                }
            default:
                break;
        }
        if (react) {
            applyRule(nextFrame, moveId, true);
        }
        if ((moveFlags & 0x100) == 0) {
            // Mode 62 tests walls, floors and actors; without flag 8 bit 1 adds the ground probe,
            // and flag 0x4000 drops the actor test.
            int moveMode = 62;
            if ((moveFlags & 8) == 0) {
                moveMode = 63;
            }
            if ((moveFlags & 0x4000) != 0) {
                moveMode &= ~8;
            }
            // Table 10 moves without writing the sweep result back to its speed.
            if (moveId == 10) {
                sweepMove(moveMode);
                return;
            }
            // Flag 0x800 stops the actor at edges: a probe that finds no floor within 10 pixels
            // cancels the move.
            if ((moveFlags & 0x800) != 0) {
                moveMode |= 0x8000;
            }
            sweepMove(moveMode | 0x30000);
        }
    }

    private void initTables() {
        switch (kind) {
            case 4:
                actionIndex = KIND4_INDEX;
                actionData = KIND4_DATA;
                actionLinks = KIND4_LINKS;
                actionRules = KIND4_RULES;
                return;
            case 5:
                actionIndex = KIND5_INDEX;
                actionData = KIND5_DATA;
                actionLinks = KIND5_LINKS;
                actionRules = KIND5_RULES;
                // Kind 5 starts with 24 health, the full bar in render.
                health = 24;
                // Kind 5 keeps a hit counter in state, starting at 24. prevState counts hits
                // toward a pickup drop (see takeHit).
                state = health;
                prevState = 1;
                break;
            case 6:
                actionIndex = KIND6_INDEX;
                actionData = KIND6_DATA;
                actionLinks = KIND6_LINKS;
                actionRules = KIND6_RULES;
                // Kind 6 in sequence 22 drops to depth 20, outside the solid range.
                if (frame == 22) {
                    depth = 20;
                }
                if (moveKind != 2 && moveKind != 3) {
                    break;
                }
                // Modes 2 and 3 always see the player.
                lockedOn = true;
                return;
            default:
                break;
        }
    }

    private boolean isNear(int x, int range) {
        int dx;
        // Distance strictly below range on either side.
        if ((dx = posX - x) >= 0 && dx < range || dx < 0 && dx > -range) {
            return true;
        }
        return false;
    }

    private boolean canSeePlayer() {
        // The player in sequence 65 or without health is never seen.
        if (isPlayerInactive()) {
            return false;
        }
        if (kind == 5 && moveKind == 3 && !GameCanvas.cameraLocked) {
            return false;
        }
        if (lockedOn) {
            return true;
        }
        // Otherwise the player must be inside the vertical band and on the facing side, between
        // the sight edge and this actor's x.
        if (player.posY <= sightBottom && player.posY >= sightTop) {
            if (facingLeft) {
                if (player.posX >= sightLeft && player.posX <= posX) {
                    return true;
                }
            } else if (player.posX <= sightRight && player.posX >= posX) {
                return true;
            }
        }
        return false;
    }

    // take a hit from {@code attacker}; true if a reaction rule was found
    private boolean takeHit(Actor attacker) {
        // Flag 0x4000 blocks hits except the player's sequence 28; kind 5 is never hit with it.
        if ((moveFlags & 0x4000) != 0 && (player.frame != 28 || kind == 5)) {
            return false;
        }
        if (kind == 5) {
            if (moveKind == 2) {
                // In mode 2 kind 5 is hurt by the player only in table 9 and by others only
                // outside it.
                if (moveId == 9 ^ attacker == player) {
                    return false;
                }
                if (attacker == player) {
                    prevState = 0;
                }
            } else {
                if (moveKind < 2) {
                    return false;
                }
                // Other modes count hits in prevState: starting at 1, the third hit reaches 4,
                // drops a pickup and starts again.
                if (++prevState >= 4) {
                    prevState = 1;
                    Actor drop;
                    if ((drop = GameCanvas.spawnActor(17, false)) != null) {
                        drop.posX = posX + ((facingLeft ? bounds[0] : bounds[2]) << 8);
                        drop.posY = posY + (bounds[1] << 8) - 5120;
                        if (player.health < 4) {
                            drop.setSequence(18, true);
                        } else {
                            drop.setSequence(0, true);
                        }
                    }
                }
            }
        }
        // The key is the hitter's kind shifted left 8 plus its sequence: the player (kind 0) in 23
        // gives 23, kind 14 in sequence 1 gives 3585.
        applyRule(attacker.kind << 8 | attacker.frame, 14, true);
        health -= ruleDamage;
        // Flag 0x2000 runs death event -19 when health is gone.
        if (health <= 0 && (moveFlags & 0x2000) != 0) {
            applyRule(-19, 14, true);
        }
        if (ruleFrame != -1) {
            return true;
        }
        return false;
    }

    private void reactToPlayer() {
        // A vertically flipped mismatch uses event -25; otherwise the horizontal distance in
        // subpixels picks the rule.
        if (player.flippedY != flippedY) {
            applyRule(-25, 11, true);
            return;
        }
        applyRule(Math.abs(posX - player.posX), 12, true);
    }

    // hurt the player on contact; true if touching
    private boolean touchPlayer() {
        if (isPlayerHittable() && player.overlapsHitbox(this)) {
            // Kind 4 in sequences 9..13 hits with type -10; kind 6 in sequence 31 touches without
            // hurting.
            if (kind == 4 && frame >= 9 && frame <= 13) {
                player.applyHit(this, 1, -10);
            } else if (kind != 6 || frame != 31) {
                player.applyHit(this, 1, -1);
            }
            return true;
        }
        return false;
    }

    private static boolean isPlayerInactive() {
        if (player.frame != 65 && player.health > 0) {
            return false;
        }
        return true;
    }

    private static boolean isPlayerHittable() {
        if (player.state != 4 && player.state != 19 && player.sightRight == 0) {
            return true;
        }
        return false;
    }

    private boolean isEnemyCapable() {
        // Enemies count only after setup (moveId 5 and up) and while flag 0x1000 is clear.
        if ((layerMask & 2) != 0 && moveId >= 5 && (moveFlags & 0x1000) == 0) {
            return true;
        }
        return false;
    }

    private void spawnChild(int childKind) {
        Actor child;
        // The child gets moveId 0 so its first tick runs setup, which here happens at once.
        if ((child = GameCanvas.spawnActor(childKind, false)) != null) {
            partnerId = child.id;
            child.partnerId = id;
            child.moveId = 0;
            child.tick();
        }
    }

    // object behaviour for kinds 2, 9, 12, 18 and 19
    private void updateObject() {
        boolean react = false;
        int nextFrame = this.frame;
        // Same reaction rule as updateEnemy.
        if (frameDoneCount && (moveFlags & 5) == 0) {
            react = true;
        }
        handlePendingEvents();
        switch (moveId) {
            case 0:
                initObject();
                loadRuleFlags(this.frame, moveId, true);
                react = false;
                break;
            case 2:
                if (moveKind == 2) {
                    // In mode 2, sequence 5 touching its partner switches the linked record to 21
                    // and stores 8 as its own sequence.
                    if (this.frame == 5 && partnerId != -1 && overlapsBounds(GameCanvas.actorForRecord(partnerId))) {
                        react = true;
                        Actor linked;
                        if ((linked = GameCanvas.actorForRecord(params[1])) != null) {
                            linked.setSequence(21, true);
                        }
                        saveRecordSequence(id, 8);
                    }
                    break;
                }
                if (moveKind == 1) {
                    // Mode 1 takes the player for a ride: touching it sets state 24 and sequence
                    // 61; the ride ends after sequence 4 with the player hanging in 64.
                    if (lockedOn) {
                        if (frameDoneCount && this.frame == 4) {
                            lockedOn = false;
                            setSequence(0, true);
                            player.setState(7);
                            player.setSequence(64, true);
                        }
                    } else if (overlapsBounds(player)) {
                        setSequence(0, true);
                        player.setState(24);
                        player.setSequence(61, true);
                        lockedOn = true;
                    }
                    if (lockedOn) {
                        // Sequence 2 lasts 12 ticks; each step moves the player to 62 and 63.
                        if (frameDoneCount && this.frame != 2 || this.frame == 2 && tickCount > 11) {
                            setSequence(this.frame + 1, true);
                            if (this.frame == 2) {
                                player.setSequence(62, true);
                            } else if (this.frame == 3) {
                                player.setSequence(63, true);
                            }
                        }
                        // slide the player along the slope of the box
                        if (facingLeft) {
                            // Slope of the box diagonal in 1/256 units: top -16 and left -32 gives
                            // 128, half a pixel of height per pixel.
                            patrolLeft = (bounds[3] << 8) / bounds[2];
                        } else {
                            patrolLeft = (bounds[1] << 8) / bounds[0];
                        }
                        // The player's y follows that slope from this actor's position; its x step
                        // is taken back and both speeds cleared.
                        player.posY = ((player.posX - posX) * patrolLeft >> 8) + posY;
                        player.posX -= player.velX;
                        player.velX = 0;
                        player.velY = 0;
                        if (player.frame == 62 && player.frameDoneCount) {
                            player.setSequence(0, true);
                        }
                        if (this.frame == 2 && tickCount > 2) {
                            // From tick 3 of sequence 2 the partner drops 5 pixels more each tick;
                            // otherwise it sits on the hit box corner.
                            GameCanvas.actorForRecord(partnerId).posY += (tickCount - 7) * 5 << 8;
                            break;
                        }
                        GameCanvas.actorForRecord(partnerId).posY = posY + ((facingLeft ? hitBounds[3] : hitBounds[1]) << 8);
                    }
                }
                break;
            case 5:
                if (dead) {
                    deactivate(true);
                }
                break;
            case 6:
                // moving platform between sightTop and sightBottom
                if (velY > 0 && posY + velY > sightBottom) {
                    velY = sightBottom - posY;
                    react = true;
                } else if (velY < 0 && posY + velY < sightTop) {
                    velY = sightTop - posY;
                    react = true;
                } else if (this.frame == 9 && player.overlapsHitbox(this) && player.frame == 0) {
                    react = true;
                }
                // At sequence 13 the partner wins or loses: unseen and with the player in 65 it
                // gets 33, the platform -3 and the linked record 21; otherwise 32 and -2.
                if (this.frame == 13 && react) {
                    if (partnerId != -1) {
                        Actor partner;
                        if (!(partner = GameCanvas.actorForRecord(partnerId)).canSeePlayer() && player.frame == 65) {
                            partner.setSequence(33, true);
                            nextFrame = -3;
                            Actor linked;
                            if ((linked = GameCanvas.actorForRecord(params[1])) != null) {
                                linked.setSequence(21, true);
                            }
                            partnerId = -1;
                        } else {
                            partner.setSequence(32, true);
                            nextFrame = -2;
                        }
                    }
                } else if (this.frame == 11 && partnerId == -1) {
                    if (player.overlapsHitbox(this) && player.frame == 0) {
                        react = true;
                    } else {
                        react = false;
                    }
                }
                // The player above it, not rising and not in sequence 7, rides it in state 18,
                // placed on its top after this tick's step.
                if (player.overlapsHitbox(this) && player.posY < posY && player.frame != 7
                        && (player.state != 1 || player.velY >= 0)) {
                    // carry the player
                    player.target = this;
                    if (player.state != 18) {
                        player.setState(18);
                    }
                    player.posY = posY + velY + (bounds[1] << 8);
                    player.updateFollower();
                    // A standing rider is kept within 2 pixels of its edges.
                    if (player.frame != 1) {
                        if (posX > player.posX && posX + (bounds[0] << 8) > player.posX) {
                            player.posX = posX + (bounds[0] - 2 << 8);
                        } else if (posX < player.posX && posX + (bounds[2] << 8) < player.posX) {
                            player.posX = posX + (bounds[2] + 2 << 8);
                        }
                    }
                } else if (player.target == this) {
                    player.setState(3);
                    player.target = null;
                }
                // A player more than 24 pixels below its position takes 10 damage.
                if (player.overlapsBounds(this) && player.posX < posX + (bounds[2] << 8) && player.posY > posY + 6144) {
                    player.applyHit(this, 10, -1);
                }
                // A riding partner is kept on its top.
                if (partnerId != -1 && GameCanvas.actorForRecord(partnerId).overlapsHitbox(this)) {
                    GameCanvas.actorForRecord(partnerId).posY = posY + velY + (bounds[1] << 8);
                }
                break;
            case 10:
                // Modes 0 and 1 spawn one kind 12 child when killed; modes 2 and 3 spawn one every
                // 40 ticks.
                if (moveKind < 2) {
                    if (dead) {
                        spawnChild(12);
                        deactivate(true);
                    }
                    break;
                }
                if (moveKind < 4 && stateTicks % 40 == 0) {
                    spawnChild(12);
                }
                break;
            default:
                break;
        }
        if (react) {
            applyRule(nextFrame, moveId, true);
        }
        if ((moveFlags & 0x100) == 0) {
            int moveMode;
            if (this.kind == 12) {
                // Kind 12 uses 0x3003F: ground probe, walls, floors, actors and write-back; others
                // 0x7003E, which also keeps the direction when stopped, or only the ground probe
                // without flag 8.
                moveMode = 196671;
            } else {
                moveMode = 458814;
                if ((moveFlags & 8) == 0) {
                    moveMode = 1;
                }
            }
            sweepMove(moveMode);
        }
    }

    private void initObject() {
        // Objects use layer 4 and share one set of tables.
        layerMask = 4;
        actionIndex = OBJECT_INDEX;
        actionData = OBJECT_DATA;
        actionLinks = OBJECT_LINKS;
        actionRules = OBJECT_RULES;
        switch (kind) {
            case 2:
                {
                    Actor owner = GameCanvas.actorForRecord(partnerId);
                    facingLeft = owner.facingLeft;
                    // A kind 2 starts at its owner's hit box front and takes its mode.
                    posX = owner.posX + ((facingLeft ? owner.hitBounds[0] : owner.hitBounds[2]) << 8);
                    posY = owner.posY + (owner.hitBounds[1] << 8);
                    moveKind = owner.moveKind;
                    partnerId = -1;
                    moveId = 8;
                    setSequence(0, true);
                    depth = 41;
                    return;
                }
            case 9:
                {
                    // Kind 9 patrols between params[0] and params[1]; sequence 7 is solid at depth
                    // 30.
                    patrolLeft = params[0];
                    patrolRight = params[1];
                    Actor linked;
                    if ((linked = GameCanvas.actorForRecord(params[2])) != null) {
                        partnerId = linked.id;
                    }
                    moveId = 5;
                    if (frame == 7) {
                        depth = 30;
                        return;
                    }
                    depth = 20;
                    return;
                }
            case 12:
                // Ids of 180 and above take position and speed from their owner; the owner's mode
                // parity picks the direction and sequence.
                if (id >= 180) {
                    Actor owner = GameCanvas.actorForRecord(partnerId);
                    posX = owner.posX;
                    posY = owner.posY;
                    params[0] = owner.params[0];
                    alwaysActive = true;
                    if (owner.moveKind % 2 == 0) {
                        setSequence(0, true);
                        velX = -params[0];
                        moveKind = 4;
                    } else {
                        setSequence(4, true);
                        velX = params[0];
                        moveKind = 5;
                    }
                    velX <<= 8;
                    partnerId = -1;
                } else if (frame == 2) {
                    moveKind = 0;
                } else if (frame == 6) {
                    moveKind = 1;
                } else if (frame == 1) {
                    moveKind = 2;
                } else {
                    moveKind = 3;
                }
                moveId = 10;
                depth = 25;
                return;
            case 18:
            case 19:
                {
                    Actor linked;
                    if ((linked = GameCanvas.actorForRecord(params[0])) != null) {
                        partnerId = linked.id;
                    } else {
                        partnerId = -1;
                    }
                    // Sequence 10 is a platform: a measuring drop with mode 132 leaves savedY as
                    // the distance to the floor, so it travels between its spawn height and the
                    // floor.
                    if (frame == 10) {
                        moveKind = 0;
                        sightTop = posY;
                        moveWithBias(132);
                        sightBottom = posY + (savedY << 8);
                        depth = 33;
                    } else {
                        depth = 20;
                        if (frame != 0 && frame != 0) {
                            if (frame == 5 || frame == 8) {
                                moveKind = 2;
                            }
                        } else {
                            // Sequence 0 starts mode 1 with its partner placed at the hit box
                            // corner opposite the facing.
                            Actor partner = GameCanvas.actorForRecord(partnerId);
                            moveKind = 1;
                            partner.posX = posX + ((facingLeft ? hitBounds[2] : hitBounds[0]) << 8);
                            partner.posY = posY + ((facingLeft ? hitBounds[3] : hitBounds[1]) << 8);
                            lockedOn = false;
                        }
                    }
                    moveId = 2;
                    break;
                }
            default:
                break;
        }
    }

    private void handlePendingEvents() {
        // The flags come from the previous update, so reactions run one tick after the contact.
        if (collisionFlags != 0) {
            // Bits 0x30 are the slope bits from sweepMove. Contact from onContact
            // (0x100000) replays the current rule; other flags are handled by kind.
            if ((collisionFlags & 0x30) != 0) {
                velY = 0;
            }
            if ((collisionFlags & 0x100000) != 0) {
                reactToFrame();
            } else {
                handleCollisionEvents();
            }
            collisionFlags = 0;
        }
    }

    private void handleCollisionEvents() {
        if ((layerMask & 2) != 0) {
            // Enemies landing from a probe at 10 pixels per tick run event -16; if they were
            // moving right they turn left.
            if ((collisionFlags & 1) != 0 && velY >= 2560) {
                int oldVelX = velX;
                if (applyRule(-16, 14, true) && oldVelX > 0) {
                    facingLeft = true;
                    setSequence(this.frame, true);
                    return;
                }
            } else if (moveId == 10) {
                // A waypoint from the sweep decides: -1 and -2 for events -24 and -22, a positive
                // x for -23.
                if (pendingTarget != -1) {
                    Actor waypoint;
                    short waypointX;
                    if ((waypointX = (waypoint = GameCanvas.actorForRecord(pendingTarget)).params[0]) == -1) {
                        applyRule(-24, 10, true);
                    } else if (waypointX == -2) {
                        applyRule(-22, 10, true);
                    } else if (waypointX > 0) {
                        applyRule(-23, 10, true);
                        // Ticks to reach the waypoint x at the current speed set the vertical
                        // speed: 100 px away at 2 px per tick is 50 ticks, and 20 px down gives
                        // 5120 / 50 = 102.
                        stateTicks = ((waypointX << 8) - posX) / velX;
                        if (stateTicks == 0) {
                            velY = 0;
                        } else {
                            velY = ((waypoint.params[1] << 8) - posY) / stateTicks;
                        }
                        state = waypoint.params[2];
                    }
                    // Each waypoint is used once.
                    waypoint.dead = true;
                    return;
                }
            } else {
                if ((collisionFlags & 1) != 0) {
                    // A probe contact is ground under the feet, so the floor and actor-below bits
                    // are cleared.
                    collisionFlags &= ~0x404;
                }
                if ((collisionFlags & 0x606) != 0 && (collisionFlags & 0x30) == 0) {
                    int nextFrame = this.frame;
                    // Kind 4 in sequence 4 uses -14; kind 5 in 29 picks -29 or -28 by its counter,
                    // and in 24 counts down to -27.
                    if (kind == 4) {
                        if (this.frame == 4) {
                            nextFrame = -14;
                        }
                    } else if (kind == 5) {
                        if (this.frame == 29) {
                            nextFrame = state > 0 ? -29 : -28;
                        } else if (this.frame == 24 && --state == 0) {
                            nextFrame = -27;
                        }
                    }
                    // The rule runs on a floor or actor-below contact, or when not moving
                    // vertically.
                    if ((collisionFlags & 0x404) != 0 || velY == 0) {
                        applyRule(nextFrame, moveId, true);
                        return;
                    }
                }
            }
        } else {
            if (kind == 2) {
                applyRule(this.frame, moveId, true);
                return;
            }
            if (kind == 12) {
                if (pendingTarget == -1) {
                    if ((collisionFlags & 1) != 0 && velY >= 2560) {
                        // Kind 12 landing fast takes its horizontal speed as vertical speed with
                        // half that as acceleration.
                        velY = Math.abs(velX);
                        accelY = velY >> 1;
                        return;
                    }
                    // Going uphill with positive acceleration turns it around at 4 pixels per
                    // tick.
                    if (accelY > 0 && (collisionFlags & 0x80004) != 0) {
                        accelY = 0;
                        moveKind++;
                        if (moveKind % 2 == 0) {
                            setSequence(0, true);
                            velX = -4;
                            moveKind = 4;
                        } else {
                            setSequence(4, true);
                            velX = 4;
                            moveKind = 5;
                        }
                        velX <<= 8;
                        return;
                    }
                    if ((collisionFlags & 2) != 0) {
                        applyRule(this.frame, moveId, true);
                        return;
                    }
                }
            } else if (kind == 14) {
                // Kind 14 in sequence 11 becomes climbable (512) in sequence 12 and saves its
                // record; otherwise it plays 16.
                if (this.frame == 11) {
                    setSequence(12, true);
                    saveRecordSequence(id, 12);
                    saveState(GameCanvas.recordData, GameCanvas.recordOffsets[id]);
                    layerMask = 512;
                    return;
                }
                setSequence(16, true);
            }
        }
    }

    private boolean overlapsBox(int[] box) {
        if (box[0] == box[2]) {
            return false;
        }
        int px = posX >> 8;
        int py = posY >> 8;
        // Strict edges: boxes that only touch do not overlap, unlike overlapsRect.
        if (px + bounds[0] < box[2] && py + bounds[1] < box[3] && px + bounds[2] > box[0] && py + bounds[3] > box[1]) {
            return true;
        }
        return false;
    }

    /**
     * Move by the current velocity against tiles and actors; {@code mode} bits select which collisions
     * are tested and whether the result is written back to the velocity. Results land in the collision flags.
     */
    private void sweepMove(int mode) {
        // The flags and pendingTarget are rebuilt on every call; pendingTarget ends as the last
        // blocking actor.
        collisionFlags = 0;
        pendingTarget = -1;
        if (bounds[0] != bounds[2] && bounds[1] != bounds[3]) {
            // An actor standing still vertically probes 10 pixels (2560) down for ground, or up
            // when flipped. Bit 0 of the flags records that this probe was made. With no ground
            // probe and no horizontal motion there is nothing to sweep.
            if (velY == 0) {
                if ((mode & 1) != 0) {
                    collisionFlags |= 1;
                    velY = 2560;
                    if (flippedY) {
                        velY = -velY;
                    }
                    mode &= ~0x40000;
                } else if (velX == 0) {
                    return;
                }
            }
            boolean onSlope;
            // On a slope y rounds down to a tile line and walls are ignored.
            if (slopeType(GameCanvas.tileTypeAt(posX, posY - 256)) != 0) {
                posY -= posY % 2048;
                onSlope = true;
            } else {
                onSlope = false;
            }
            int px = posX >> 8;
            int py = posY >> 8;
            int dx = velX >> 8;
            int dy = velY >> 8;
            // Sides 2 and 3 are the leading edges when moving right or down, 0 and 1 otherwise;
            // only those sides of targetBox are stretched.
            int sideX = dx >= 0 ? 2 : 0;
            int sideY = dy >= 0 ? 3 : 1;
            currentBox[sideX] = px + bounds[sideX];
            currentBox[sideY] = py + bounds[sideY];
            currentBox[2 - sideX] = px + bounds[2 - sideX];
            currentBox[4 - sideY] = py + bounds[4 - sideY];
            System.arraycopy(currentBox, 0, targetBox, 0, 4);
            targetBox[sideX] += dx;
            targetBox[sideY] += dy;
            // Subtracting one from right and bottom edges keeps an edge on a tile line in the tile
            // it touches: a right edge at 16 is column 1.
            int fromCol = (currentBox[sideX] - (sideX >> 1)) / 8;
            int fromRow = (currentBox[sideY] - (sideY >> 1)) / 8;
            int col = (targetBox[2 - sideX] - (2 - sideX >> 1)) / 8;
            int firstRow = (targetBox[4 - sideY] - (4 - sideY >> 1)) / 8;
            int toCol = (targetBox[sideX] - (sideX >> 1)) / 8;
            int toRow = (targetBox[sideY] - (sideY >> 1)) / 8;
            int wallX = -1;
            int floorY = -1;
            // Steps are +1 or -1 for the scan direction.
            int stepX = sideX - 1;
            int stepY = sideY - 2;
            int endCol = toCol + stepX;
            int endRow = toRow + stepY;
            // scan the swept tiles for walls and floors
            do {
                int row = firstRow;
                do {
                    int tile;
                    if ((tile = GameCanvas.tileAt(col, row)) == 1 || tile == 14) {
                        // The first solid column beyond the starting leading column gives the
                        // wall, at the tile's near side.
                        if (wallX < 0 && (col - fromCol) * stepX > 0 && row <= fromRow) {
                            wallX = (col + (2 - sideX >> 1)) * 8;
                        }
                        // The first solid row beyond the leading row gives the floor and shortens
                        // the scan of later columns.
                        if ((row - fromRow) * stepY > 0) {
                            floorY = (row + (4 - sideY >> 1)) * 8;
                            endRow = row;
                            break;
                        }
                    }
                } while ((row += stepY) != endRow);
            } while ((col += stepX) != endCol);
            // Walls apply only with mode bit 2; floors need mode bit 4 and a positive line.
            if (wallX >= 0 && (mode & 2) != 0 && !onSlope) {
                collisionFlags |= 2;
                targetBox[sideX] = wallX;
            }
            if (floorY > 0 && (mode & 4) != 0) {
                collisionFlags |= 4;
                targetBox[sideY] = floorY;
            }
            if ((mode & 8) != 0) {
                // actors in the way
                int limitX = targetBox[sideX];
                int limitY = targetBox[sideY];
                int startEdgeX = currentBox[sideX];
                int startEdgeY = currentBox[sideY];
                for (int i = 0; i < GameCanvas.actorCount; i++) {
                    Actor other = GameCanvas.actors[i];
                    int mask;
                    if ((mask = collisionMask(other)) != 0 && other.overlapsBox(targetBox)) {
                        int edgeX = other.bounds[2 - sideX] + (other.posX >> 8);
                        int edgeY = other.bounds[4 - sideY] + (other.posY >> 8);
                        // An actor blocks when its near edge lies between the start edge and the
                        // current limit; the XOR with the step tests that sign.
                        if (((limitX - edgeX ^ stepX) & 0x80000000) == 0 && ((edgeX - startEdgeX ^ stepX) & 0x80000000) == 0
                                && ((mask & 0x200) != 0 || onContact(other))) {
                            limitX = edgeX;
                            pendingTarget = other.id;
                            collisionFlags |= 0x200;
                        }
                        if (((limitY - edgeY ^ stepY) & 0x80000000) == 0 && ((edgeY - startEdgeY ^ stepY) & 0x80000000) == 0
                                && ((mask & 0x400) != 0 || onContact(other))) {
                            limitY = edgeY;
                            pendingTarget = other.id;
                            collisionFlags |= 0x400;
                        }
                        // Mask 0x800 also reports an actor overlapping the box before moving.
                        if (pendingTarget != other.id && (mask & 0x800) != 0 && other.overlapsBox(currentBox)
                                && ((mask & 0x600) != 0 || onContact(other))) {
                            pendingTarget = other.id;
                            collisionFlags |= 0x600;
                        }
                    }
                }
                if (pendingTarget != -1) {
                    targetBox[sideX] = limitX;
                    targetBox[sideY] = limitY;
                }
            }
            if ((mode & 0x40000) != 0 && (collisionFlags & 0x606) != 0) {
                // keep the direction of motion when stopped early
                int moveX = targetBox[sideX] - currentBox[sideX];
                int moveY = targetBox[sideY] - currentBox[sideY];
                if (moveX == 0) {
                    moveY = 0;
                } else if (moveY == 0) {
                    moveX = 0;
                } else {
                    int fullX = dx << 8;
                    int fullY = dy << 8;
                    int ratioX = fullX / moveX;
                    int ratioY = fullY / moveY;
                    if (ratioX >= 256 && ratioY >= 256) {
                        if (ratioX < ratioY) {
                            moveX = fullX / ratioY;
                        } else if (ratioX > ratioY) {
                            moveY = fullY / ratioX;
                        }
                    } else {
                        moveX = 0;
                        moveY = 0;
                    }
                }
                targetBox[sideX] = moveX + currentBox[sideX];
                targetBox[sideY] = moveY + currentBox[sideY];
            }
            // The new position in pixels, one pixel above the feet, is checked for a slope, or the
            // row below when the edge is on a tile line.
            int footX = targetBox[sideX] - bounds[sideX];
            int footY = targetBox[sideY] - bounds[sideY] - 1;
            int footCol = footX / 8;
            int footRow = footY / 8;
            int tile;
            int slope;
            if ((slope = slopeType(tile = GameCanvas.tileAt(footCol, footRow))) == 0 && targetBox[sideY] % 8 == 0) {
                footRow++;
                slope = slopeType(tile = GameCanvas.tileAt(footCol, footRow));
            }
            if (slope != 0) {
                // On a slope the leading edge follows its height, the probe bit is replaced by the
                // slope type and 0x80000 marks moving uphill.
                targetBox[sideY] = (footRow + 1) * 8 - slopeHeight(footX % 8, tile) + bounds[sideY];
                collisionFlags &= ~1;
                collisionFlags |= slope;
                if ((slope == 32 ^ velX < 0) && velX != 0) {
                    collisionFlags |= 0x80000;
                }
            }
            // Pixel displacement of the leading edges, used below and by moveWithBias.
            savedX = targetBox[sideX] - currentBox[sideX];
            savedY = targetBox[sideY] - currentBox[sideY];
            // Mode 0x8000 cancels a move whose probe found no floor within 10 pixels and flags
            // 0x8000.
            if ((mode & 0x8000) != 0 && (collisionFlags & 1) != 0 && savedY >= 10) {
                savedX = 0;
                savedY = 0;
                collisionFlags &= ~1;
                collisionFlags |= 0x8000;
            }
            // Bits 0x10000 and 0x20000 write the clipped move back into the speed.
            if ((mode & 0x10000) != 0) {
                velX = savedX << 8;
            }
            if ((mode & 0x20000) != 0) {
                velY = savedY << 8;
            }
            return;
        }
    }

    private int collisionMask(Actor other) {
        if (other != this && !other.dead && other.isCollidable()) {
            if ((layerMask & 2) != 0) {
                // Enemies are blocked on both axes by other enemies, kind 18, kind 9 in sequence 7
                // and kind 13 in sequences 20 and 25.
                if (other.isEnemyCapable() || other.kind == 18 || other.kind == 9 && other.frame == 7
                        || other.kind == 13 && (other.frame == 20 || other.frame == 25)) {
                    return 1536;
                }
            } else if (kind != 2 && kind != 12) {
                // Kind 14 asks onContact about the player and enemies; kinds 2 and 12 do the same
                // for the player and kind 13.
                if (kind == 14 && (other.kind == 0 || other.isEnemyCapable())) {
                    return 4096;
                }
            } else if (other.kind == 0 || other.kind == 13) {
                return 6144;
            }
            return 0;
        }
        return 0;
    }

    private boolean onContact(Actor other) {
        // Kind 14 hurts what it touches and never blocks.
        if (kind != 2 && kind != 12) {
            if (kind == 14) {
                if (other == player) {
                    other.applyHit(this, 1, -1);
                } else {
                    other.takeHit(this);
                }
            }
            return false;
        }
        if (other == player) {
            // A falling player touching kind 12 catches it and hangs in state 7; otherwise the
            // player is hit.
            if (kind == 12 && (player.state == 3 || player.frame == 9 || player.frame == 11)) {
                player.posX = posX;
                player.posY = posY + (bounds[1] << 8);
                player.setSequence(52, false);
                player.setState(7);
            } else {
                player.applyHit(this, 1, -1);
            }
        }
        // The contact replays the current rule on the next update.
        collisionFlags |= 0x100000;
        return true;
    }

    // height of slope tile 8..13 at column x inside the tile
    private static int slopeHeight(int x, int tile) {
        int height;
        // Mask 0x700 is tiles 8..10, heights rising with x; 11..13 fall. Tile 9 at x 4 is (8 + 4)
        // / 3 = 4.
        if (((1 << tile) & 0x700) != 0) {
            height = ((tile - 8) * 8 + x) / 3;
        } else {
            height = ((13 - tile + 1) * 8 - x) / 3;
        }
        return height;
    }

    // 32 for slopes 8..10, 16 for slopes 11..13, else 0
    private static int slopeType(int tile) {
        int type;
        if (tile > 7 && tile < 14) {
            // Only 8..10 fall in mask 0x7c0 within 8..13.
            type = ((1 << tile) & 0x7c0) != 0 ? 32 : 16;
        } else {
            type = 0;
        }
        return type;
    }

    private void moveWithBias(int mode) {
        int oldVelY = this.velY;
        // Bits 0x80 and 0x40 push a 1000-pixel sweep down or up.
        if ((mode & 0x80) != 0) {
            this.velY = 256000;
        } else if ((mode & 0x40) != 0) {
            this.velY = -256000;
        }
        sweepMove(mode);
        if ((mode & 0x20000) != 0) {
            // Only the position changes; the speed returns to the value before the call.
            posY += savedY << 8;
        }
        this.velY = oldVelY;
    }

    // trigger (kind 27): fires the linked slots once its conditions hold
    private void updateTrigger() {
        // A facing trigger waits on conditions; others react to the player.
        if (facingLeft) {
            boolean ready = true;
            if (!flippedY) {
                int slot;
                // Up to three slots in params[1..3], low byte, ending at 0; a live actor must be
                // in a given sequence or the record dead.
                for (int i = 1; i <= 3 && (slot = params[i] & 0xff) != 0; i++) {
                    if (!GameCanvas.isRecordDead(slot)) {
                        Actor other;
                        if ((other = GameCanvas.actorForRecord(slot)) == null) {
                            ready = false;
                            break;
                        }
                        if (other.kind == 6) {
                            if (!GameCanvas.isRecordDead(slot) && other.frame != 33) {
                                ready = false;
                                break;
                            }
                        } else if (other.kind == 9) {
                            if (other.frame != 6) {
                                ready = false;
                                break;
                            }
                        } else if (other.kind == 11) {
                            if (player.state != 19 || player.frame != 65) {
                                ready = false;
                                break;
                            }
                        } else {
                            if (other.kind != 13) {
                                ready = false;
                                break;
                            }
                            if (other.frame != 20 && !GameCanvas.isRecordDead(slot)) {
                                ready = false;
                                break;
                            }
                        }
                    }
                }
                if (ready) {
                    // Fires params[4..6] once and is removed.
                    for (int i = 4; i <= 6 && params[i] != 0; i++) {
                        triggerSlot(params[i] & 0xff);
                    }
                    deactivate(true);
                }
                return;
            }
            // Flipped, it fires on touch.
            if (!overlapsBounds(player)) {
                ready = false;
            }
            if (ready) {
                for (int i = 4; i <= 6 && params[i] != 0; i++) {
                    triggerSlot(params[i] & 0xff);
                }
                deactivate(true);
                return;
            }
            return;
        }
        if (overlapsBounds(player)) {
            // Health set by init picks the mode: 1 checkpoint, 0 camera toggle, other values do
            // nothing.
            if (health == 1) {
                // checkpoint
                checkpointX = posX;
                checkpointY = posY;
                GameCanvas.savedCameraX = GameCanvas.cameraX;
                GameCanvas.savedCameraY = GameCanvas.cameraY;
                checkpointFacingLeft = player.facingLeft;
                deactivate(true);
                return;
            }
            if (health == 0) {
                if (params[0] == 0) {
                    return;
                }
                if (params[0] == 1) {
                    GameCanvas.cameraFixed = !GameCanvas.cameraFixed;
                    deactivate(true);
                    return;
                }
                deactivate(true);
            }
        }
    }

    // spawn the actor of {@code slot} or make it react to the trigger
    private static Actor triggerSlot(int slot) {
        Actor other;
        if ((other = GameCanvas.actorForRecord(slot)) == null) {
            // The slot is spawned if absent, unless the actor pool is full. A new player copy gets
            // the next variant mod 3 and waits in state 22.
            if ((other = GameCanvas.spawnActor(slot, true)) == null) {
                return null;
            }
            if (other.kind == 26) {
                other.params[1] = 1;
            } else if (other.kind == 0) {
                // Player variant 2 gives 3, plus 3 is 6, mod 3 is 0.
                other.variant = (byte) (player.variant + 1);
                other.variant += 3;
                other.variant %= 3;
                other.state = 22;
            }
        } else if (other.kind == 6) {
            // Kind 6 in sequence 28 gets event -11, others -8.
            if (other.frame == 28) {
                other.applyRule(-11, other.moveId, true);
            } else {
                other.applyRule(-8, other.moveId, true);
            }
        } else if (other.kind == 11) {
            // Kind 11 restarts and its record and its linked record return to their first
            // sequences.
            other.setSequence(4, true);
            if (GameCanvas.level == 0) {
                saveRecordSequence(other.id, 0);
            } else {
                saveRecordSequence(other.id, 1);
            }
            Actor linked;
            saveRecordSequence((linked = GameCanvas.actorForRecord(other.params[0])).id, 0);
        } else if (other.kind == 13) {
            // Kind 13 sequences 23, 20 and 29 step to 22, 21 and 30.
            if (other.frame == 23) {
                other.setSequence(22, true);
            } else if (other.frame == 20) {
                other.setSequence(21, true);
            } else if (other.frame == 29) {
                other.setSequence(30, true);
            }
        } else if (other.kind == 14) {
            if (other.frame == 9) {
                other.setSequence(10, true);
            }
        } else if (other.kind == 12) {
            other.dead = true;
        } else if (other.kind == 18 && other.frame == 10) {
            other.applyRule(other.frame, other.moveId, true);
        } else if (other.kind == 5) {
            other.reactToFrame();
        } else if (other.kind == 26) {
            other.dead = true;
        } else if (other.kind == 16) {
            // Kind 16 swaps between 0 and 2 and between 3 and 1.
            if (other.frame == 0) {
                other.setSequence(2, false);
            } else if (other.frame == 3) {
                other.setSequence(1, false);
            }
        } else if (other.kind == 25) {
            other.dead = true;
        }
        return other;
    }

    // kind 13 objects
    private void updateWaitOnTarget() {
        switch (frame) {
            case 6:
                // Sequence 6 holds the player: idle puts it inside at depth 10 in sequence 51;
                // health 10, set by state 19, places it 8 pixels to the side in 50.
                if (player.target == this) {
                    if (player.frame == 0) {
                        player.posX = posX;
                        player.setSequence(51, false);
                        player.depth = 10;
                        return;
                    }
                    if (health == 10) {
                        player.setFacing(wasFacingLeft);
                        player.posX = posX + ((wasFacingLeft ? -8 : 8) << 8);
                        player.posY = posY;
                        player.setSequence(50, false);
                        health = 0;
                        return;
                    }
                }
                break;
            case 7:
                if (player.target == this) {
                    // Sequence 7 releases a rider that left, or a standing player who stepped
                    // away.
                    if (player.state == 18 && !overlapsBounds(player)) {
                        player.setState(3);
                        player.target = null;
                        return;
                    }
                    if (player.state == 0 && !player.overlapsHitbox(this)) {
                        turnedBack = true;
                        player.target = null;
                        return;
                    }
                }
                break;
            case 8:
                if (frameDoneCount) {
                    setSequence(6, false);
                    return;
                }
                break;
            case 9:
                if (frameDoneCount) {
                    setSequence(7, false);
                    return;
                }
                break;
            case 11:
            case 13:
                if (frameDoneCount) {
                    setSequence(frame - 1, false);
                }
                break;
            case 15:
            case 33:
                if (frameDoneCount) {
                    // release three pickups
                    int spacing = (facingLeft ? -10 : 10) << 8;
                    int offset = (facingLeft ? -12 : 12) << 8;
                    for (int i = 0; i < 3; i++) {
                        Actor drop;
                        if ((drop = GameCanvas.spawnActor(17, false)) != null) {
                            drop.setSequence(1, true);
                            drop.depth = 30;
                            drop.posX = posX + spacing * i + offset;
                            drop.posY = posY + -2560 * i - 512;
                        }
                    }
                    setSequence(frame + 1, true);
                    saveRecordSequence(id, frame);
                    return;
                }
                break;
            case 18:
                // Sequence 18 ends at 19 with its tiles marked and saved.
                if (frameDoneCount) {
                    setSequence(19, true);
                    saveRecordSequence(id, 19);
                    GameCanvas.markTiles(this, 1);
                    return;
                }
                break;
            case 21:
                if (frameDoneCount) {
                    setSequence(23, true);
                    saveRecordSequence(id, frame);
                    return;
                }
                break;
            case 22:
                if (frameDoneCount) {
                    setSequence(20, true);
                    return;
                }
                break;
            case 25:
            case 26:
            case 27:
                updatePushable();
                return;
            case 30:
                if (frameDoneCount) {
                    setSequence(31, true);
                    saveRecordSequence(id, frame);
                    return;
                }
                break;
            default:
                break;
        }
    }

    // pushable and rideable objects (kinds 13, 14 and 15)
    private void updatePushable() {
        // Kind 14 in sequence 1 hits enemies it overlaps unless they have flag 0x4000.
        if (this.kind == 14 && frame == 1) {
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Actor other;
                if ((other = GameCanvas.actors[i]).isEnemyCapable() && other.overlapsBounds(this)
                        && (other.moveFlags & 0x4000) == 0) {
                    other.takeHit(this);
                }
            }
        } else if (this.kind == 15) {
            // Kind 15 tracks the player's health and is removed once the player has more than last
            // tick.
            if (player.health > health) {
                deactivate(false);
                return;
            }
            health = player.health;
        }
        // Falling sequences land on ground two sequences back; kind 14 goes to 1 if ridden and
        // kind 13 saves its record.
        if (this.kind == 14 && frame == 2 || this.kind == 13 && frame == 27) {
            if (isGroundTile(GameCanvas.tileTypeAt(posX, posY))) {
                alignToTerrain(false, true);
                if (this.kind == 14 && player.state == 18) {
                    setSequence(1, false);
                    return;
                }
                setSequence(frame - 2, false);
                if (this.kind == 13) {
                    saveState(GameCanvas.recordData, GameCanvas.recordOffsets[id]);
                    return;
                }
            } else if (player.state == 18 && player.target == this && this.kind == 14 && frame <= 2) {
                player.posY = posY + (bounds[1] << 8) + this.velY;
            }
            return;
        }
        if (frameDoneCount && this.kind == 14 && frame == 3) {
            deactivate(true);
        }
        // A pushed object takes the player's speed.
        if (player.target == this && player.state == 16) {
            velX = player.velX;
        }
        int tile;
        // On a slope kind 14 speeds up by half; sequence 8 becomes 5; off slopes vertical speed
        // clears.
        if ((tile = GameCanvas.tileTypeAt(posX, posY)) >= 8 && tile <= 13) {
            if (this.kind == 14) {
                if (frame <= 1) {
                    velX = baseSpeed * 3 / 2;
                } else if (frame == 8) {
                    setSequence(5, false);
                }
            }
        } else {
            this.velY = 0;
        }
        // Unmoved and untouched objects skip the rest.
        if (player.target != this && velX == 0 && this.velY == 0) {
            return;
        }
        // The y before alignment lets a rider move with the change.
        anchorY = posY;
        alignToTerrain(false, true);
        if (player.target == this && player.state == 18) {
            player.posY += posY - anchorY;
        }
        // Slopes move a third of the horizontal speed vertically, up for 8..10.
        if (tile >= 8) {
            this.velY = velX / 3;
            if (tile < 11) {
                this.velY = -this.velY;
            }
        }
        // Over empty ground it is snapped to the tile line; kind 14 from sequence 5 falls away and
        // drops its rider, others play params[0] + 2.
        if (isOverVoid(velX < 0)) {
            posX = ((posX >> 8) / 8 + (velX >= 0 ? 0 : 1)) * 8 - bounds[facingLeft ? 2 : 0] << 8;
            if (this.kind == 14 && frame >= 5) {
                if (player.target == this) {
                    player.setState(3);
                    player.velX = velX;
                }
                deactivate(false);
            } else {
                setSequence(params[0] + 2, false);
            }
            alignToTerrain(true, false);
            if (player.state == 16) {
                player.target = null;
                player.setState(0);
            }
        }
        // A full tile ahead 8 pixels above its position stops it; kind 15 returns to its idle
        // sequence and its rider settles.
        if (velX > 0 && 1 == GameCanvas.tileTypeAt(posX + velX + (bounds[2] << 8), posY + this.velY - 2048)
                || velX < 0 && 1 == GameCanvas.tileTypeAt(posX + velX + (bounds[0] << 8), posY + this.velY - 2048)) {
            // hit a wall
            if (this.kind == 15) {
                velX = 0;
                setSequence(params[0], false);
                if (player.target == this && player.state == 18) {
                    player.setSequence(0, false);
                    player.posY = posY + (bounds[1] << 8);
                    lineX = 0;
                }
            }
            if (this.kind == 14 && frame >= 5) {
                return;
            }
            if (player.target == this && player.state == 16 && velX != 0) {
                player.velX = 0;
                player.velY = 0;
            }
            velX = 0;
            this.velY = 0;
            // Kind 14 in sequence 1 breaks (3) and drops the player.
            if (this.kind == 14 && frame == 1) {
                setSequence(3, false);
                if (player.target == this) {
                    player.target = null;
                    if (player.state == 16) {
                        player.setState(0);
                        return;
                    }
                    player.setState(3);
                    return;
                }
            } else if (this.kind == 13 && frame == 26) {
                setSequence(25, false);
            }
        }
        if (player.target == this && player.state == 18) {
            // A rider off its top falls with its speed; params[1] 1 pauses contacts for 20 ticks,
            // and kind 15 puts the player at its edge.
            if (!overlapsBounds(player)) {
                player.setState(3);
                player.target = null;
                player.velX += velX;
                if (params[1] == 1) {
                    player.stateTicks = -20;
                    if (this.kind == 15) {
                        player.posX = posX + (bounds[posX > player.posX ? 0 : 2] << 8)
                                - (player.bounds[posX > player.posX ? 2 : 0] << 8);
                        player.velX = 0;
                        setSequence(params[0], false);
                        return;
                    }
                }
            } else if (this.kind == 14) {
                if (frame == 8 || frame == 5) {
                    player.posY += this.velY;
                    return;
                }
            } else if (this.kind == 15 && velX == 0) {
                // Stopped kind 15 lowers its rider by half the distance from its centre: 16 pixels
                // off gives 8 lower.
                player.posY = posY + (bounds[1] << 8) + Math.abs(posX - player.posX) / 2;
                return;
            }
        } else if (player.target == this && !overlapsBounds(player)) {
            player.target = null;
            if (player.state == 16) {
                player.setState(0);
                setSequence(params[0], false);
            }
            if (player.state == 15) {
                player.setState(3);
            }
        }
    }

    // camera zone (kind 26)
    private void updateCameraZone() {
        // sightLeft, copied from the starting sequence in init, chooses scripted or locked zones.
        if (sightLeft >= 1) {
            if (dead) {
                deactivate(true);
                return;
            }
            // Freshly spawned scripted zones wait for the player to be on the ground, idle, hit or
            // in state 19.
            if (params[1] == 1) {
                if (player.state == 0 || player.state == 5 || player.state == 4 || player.state == 19) {
                    params[1] = 0;
                }
                return;
            }
            // The camera jumps to the zone, screenState 20 starts and the player waits in state
            // 22.
            if (GameCanvas.scriptActor == null) {
                GameCanvas.cameraX = posX >> 8;
                GameCanvas.cameraY = posY >> 8;
                GameCanvas.scriptActor = this;
                GameCanvas.screenState = 20;
                if (player.velX != 0 || player.velY != 0) {
                    player.setSequence(0, true);
                }
                player.setState(22);
                return;
            }
        } else {
            // Otherwise the camera is pinned, right-aligned 128 pixels when facing left, and the
            // player is tied to the zone until it is dead.
            if (facingLeft) {
                GameCanvas.cameraX = (posX >> 8) - 128;
            } else {
                GameCanvas.cameraX = posX >> 8;
            }
            GameCanvas.cameraY = posY >> 8;
            player.partnerId = id;
            GameCanvas.cameraLocked = true;
            if (dead) {
                player.partnerId = -1;
                GameCanvas.cameraLocked = false;
                deactivate(true);
            }
        }
    }

    // marker and hint actors (kind 25)
    private void updateMarker() {
        if (partnerId != -1) {
            // Owned markers stay 35 pixels above their owner.
            Actor owner = GameCanvas.actorForRecord(partnerId);
            posX = owner.posX;
            posY = owner.posY - 8960;
            // Markers 7 and 8 end on their key or when the ride ends; 9 ends on the attack key,
            // when the player's link clears, or after 20 ticks.
            if (frame == 7) {
                if (GameCanvas.isKeyPressed(4) || player.state != 18) {
                    owner.partnerId = -1;
                    deactivate(false);
                }
            } else if (frame == 8) {
                if (GameCanvas.isKeyPressed(8) || player.state != 18) {
                    owner.partnerId = -1;
                    deactivate(false);
                }
            } else if (frame == 9 && (GameCanvas.isKeyPressed(1048576)
                    || player.pendingTarget == -1 && partnerId == player.id || tickCount > 20)) {
                owner.partnerId = -1;
                deactivate(false);
            }
            if (frame == 6 && GameCanvas.isKeyPressed(161)) {
                owner.partnerId = -1;
                deactivate(false);
            }
            return;
        }
        // Sequence 11 waits for the player and then plays its first sequence.
        if (frame == 11) {
            if (!overlapsBounds(player)) {
                return;
            }
            setSequence(sightLeft, false);
        }
        switch (frame) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 13:
                // Screen markers sit 96 pixels right of the camera plus scroll, at the bottom or
                // flipped to the top.
                posX = GameCanvas.cameraX + 96 + GameCanvas.scrollSpeed << 8;
                if (flippedY) {
                    posY = GameCanvas.cameraY - bounds[1] << 8;
                } else {
                    posY = GameCanvas.cameraY + 142 + bounds[1] << 8;
                }
                if (frame != 13 && frame != 0) {
                    // Arrows 3, 4 and 5 point toward the player's y versus the spawn y, with 25
                    // pixels of slack; tickCount survives the setSequence.
                    sightBottom = tickCount;
                    posY = GameCanvas.cameraY + 71 << 8;
                    if (sightRight - player.posY >= 6400) {
                        setSequence(5, false);
                    } else if (player.posY - sightRight >= 6400) {
                        setSequence(4, false);
                    } else {
                        setSequence(3, false);
                    }
                    tickCount = sightBottom;
                }
                // params[0] ticks end it.
                if (tickCount > params[0]) {
                    deactivate(false);
                    return;
                }
                break;
            case 1:
            case 2:
                posX = GameCanvas.cameraX + 64 << 8;
                posY = GameCanvas.cameraY + 142 - 8 << 8;
                // Sequence 2 boosts the player and scroll by params[0] on its first tick.
                if (frame == 2) {
                    if (tickCount == 0) {
                        player.posX += params[0] << 8;
                        player.velX += params[0] << 8;
                        GameCanvas.scrollSpeed += params[0];
                        GameCanvas.cameraDelta += params[0];
                    }
                    if (tickCount >= params[0]) {
                        deactivate(false);
                        return;
                    }
                }
                break;
            case 6:
                if (!GameCanvas.isKeyPressed(1) && !dead) {
                    break;
                }
                deactivate(true);
                return;
            case 7:
            case 14:
                if (GameCanvas.isKeyPressed(4)) {
                    deactivate(true);
                    return;
                }
                break;
            case 8:
            case 15:
                if (GameCanvas.isKeyPressed(8)) {
                    deactivate(true);
                    return;
                }
                break;
            case 9:
                if (GameCanvas.isKeyPressed(1048576)) {
                    deactivate(true);
                    return;
                }
                break;
            case 10:
                if (!overlapsBounds(player)) {
                    setSequence(12, false);
                }
                if (GameCanvas.isKeyPressed(1048576)) {
                    deactivate(true);
                    return;
                }
                break;
            case 12:
                if (overlapsBounds(player)) {
                    setSequence(10, false);
                    return;
                }
                break;
            case 16:
            case 17:
                if (frame == 17) {
                    posY = GameCanvas.cameraY - bounds[1] << 8;
                } else {
                    posY = GameCanvas.cameraY + 142 + bounds[1] << 8;
                }
                posX = GameCanvas.cameraX + 96 + GameCanvas.scrollSpeed << 8;
                if (tickCount > params[0]) {
                    deactivate(false);
                    return;
                }
                break;
            default:
                // Other sequences end when done unless their record is dead.
                if (!GameCanvas.isRecordDead(id) && frameDoneCount) {
                    deactivate(true);
                }
                break;
        }
    }

    // kind 21: toggles with the tile under it
    private void updateBlocker() {
        switch (frame) {
            case 0:
                {
                    int tile;
                    // The tile at 2 pixels left and 2 down toggles it: empty opens it, solid
                    // closes it, marks tiles and saves.
                    if ((tile = GameCanvas.tileAt(((posX >> 8) - 2) / 8, ((posY >> 8) + 2) / 8)) == -1) {
                        setSequence(1, true);
                        GameCanvas.markTiles(this, -1);
                        return;
                    }
                    break;
                }
            case 1:
                {
                    int tile;
                    if ((tile = GameCanvas.tileAt(((posX >> 8) - 2) / 8, ((posY >> 8) + 2) / 8)) == 1) {
                        setSequence(0, true);
                        GameCanvas.markTiles(this, 1);
                        saveState(GameCanvas.recordData, GameCanvas.recordOffsets[id]);
                    }
                    break;
                }
            default:
                break;
        }
    }

    // keep the follower on the player with a sequence matching the player's
    private void updateFollower() {
        follower.posX = player.posX;
        follower.posY = player.posY;
        // Health 0 hides the follower in sequence 3.
        if (follower.health == 0) {
            follower.setSequence(3, false);
            return;
        }
        // Player sequences map to follower sequences 0, 1, 3 or 4; 67..69 also copy the facing.
        switch (frame) {
            case 8:
            case 9:
            case 10:
            case 17:
            case 26:
            case 27:
            case 28:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                follower.setSequence(1, false);
                break;
            case 13:
            case 14:
            case 15:
            case 16:
                follower.setSequence(1, false);
                break;
            case 65:
                follower.setSequence(3, false);
                break;
            case 67:
            case 68:
            case 69:
                follower.facingLeft = facingLeft;
                follower.setSequence(4, false);
                break;
            default:
                follower.setSequence(0, false);
                break;
        }
        // Away from idle and riding, the follower drops to the floor below.
        if (state != 0 && state != 18) {
            follower.landOnFloor();
        }
    }

    /** Kind-specific setup after the actor was loaded. */
    public final void init() {
        // Defaults first; each kind overrides them.
        depth = 20;
        setSequence(frame, true);
        anchorX = 50;
        switch (kind) {
            case 0:
                // Sequence 36 starts auto-scroll at the scroll speed.
                if (frame == 36) {
                    setState(8);
                    GameCanvas.autoScroll = true;
                    velX = GameCanvas.scrollSpeed << 8;
                } else {
                    setState(0);
                }
                if (player == null) {
                    player = this;
                    GameCanvas.focusActor = this;
                    // The camera starts 85 or 42 pixels behind the player, 42 on level 3, 56 on
                    // level 7, and 106 pixels above.
                    if (facingLeft) {
                        GameCanvas.cameraX = (posX >> 8) - 85;
                    } else {
                        GameCanvas.cameraX = (posX >> 8) - 42;
                    }
                    if (GameCanvas.level == 3) {
                        GameCanvas.cameraX = (posX >> 8) - 42;
                    }
                    if (GameCanvas.level == 7) {
                        GameCanvas.cameraX = (posX >> 8) - 56;
                    }
                    if (frame == 36) {
                        // The auto-scroll offset is kept for state 8.
                        patrolLeft = posX - (GameCanvas.cameraX << 8);
                    }
                    GameCanvas.cameraY = (posY >> 8) - 106;
                    GameCanvas.savedCameraX = GameCanvas.cameraX;
                    GameCanvas.savedCameraY = GameCanvas.cameraY;
                    depth = 60;
                    checkpointX = posX;
                    checkpointY = posY;
                    health = 4;
                    variant = character;
                    // The first player also spawns its follower.
                    follower = GameCanvas.spawnActor(29, false);
                    follower.health = 1;
                    follower.alwaysActive = true;
                    follower.depth = 59;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 9:
            case 12:
            case 18:
            case 19:
                // Enemies and objects start in table 0 for setup.
                anchorX = 95;
                moveId = 0;
                break;
            case 10:
            case 17:
                anchorX = 30;
                if (frame != 0 && frame != 18) {
                    depth = 30;
                } else {
                    depth = 41;
                }
                if (kind == 10) {
                    // Grab points: params[0] the hang sequence, params[1] the facing, params[2] 56
                    // enables swinging.
                    layerMask = 256;
                    if (frame == 0) {
                        params[0] = 55;
                        params[1] = -1;
                        break;
                    }
                    if (frame == 2) {
                        params[0] = 55;
                        params[1] = 1;
                        break;
                    }
                    if (frame != 4 && frame != 6) {
                        break;
                    }
                    params[0] = 54;
                    params[1] = 0;
                    if (frame == 4) {
                        params[2] = 56;
                    }
                }
                break;
            case 11:
                anchorX = 95;
                // Kind 11 in sequence 2 sits on the floor at depth 11.
                if (frame == 2) {
                    snapToFloor();
                    depth = 11;
                    break;
                }
                if (params[0] != -1) {
                    depth = 30;
                    break;
                }
                depth = 10;
                break;
            case 13:
                // Kind 13 depth: 30 for some sequences, 9 for others.
                if (frame != 0 && frame != 17 && frame != 10 && frame != 12 && frame != 2 && frame != 25
                        && frame != 14 && frame != 32 && frame != 29) {
                    if (frame != 5 && frame != 7) {
                        if (frame == 19) {
                            anchorX = 95;
                            depth = 9;
                        } else if (frame >= 20 && frame <= 23) {
                            anchorX = 95;
                            depth = 9;
                        }
                    } else {
                        anchorX = 95;
                        depth = 9;
                    }
                } else {
                    anchorX = 95;
                    depth = 30;
                }
                // Sequence 25 is a ledge with idle sequence 25; 10, 12, 14 and 32 climbable; 0 and
                // 2 breakable.
                if (frame == 25) {
                    snapToFloor();
                    params[0] = 25;
                    layerMask = 1280;
                }
                if (frame == 7) {
                    snapToFloor();
                }
                if (frame != 2 && frame != 0) {
                    if (frame != 10 && frame != 12 && frame != 14 && frame != 32) {
                        break;
                    }
                    layerMask = 512;
                    break;
                }
                layerMask = 768;
                break;
            case 14:
                anchorX = 95;
                // Kind 14 sequence 0 is pushable with idle 0 and a ride pause; 19, 21, 23 grab
                // points; 4 drops to ground and lifts a player inside it.
                if (frame == 0) {
                    snapToFloor();
                    alignToTerrain(false, true);
                    params[0] = 0;
                    params[1] = 1;
                    layerMask = 1280;
                } else if (frame == 19) {
                    layerMask = 256;
                    params[0] = 54;
                    params[1] = 0;
                } else if (frame == 21) {
                    layerMask = 256;
                    params[0] = 55;
                    params[1] = -1;
                } else if (frame == 23) {
                    layerMask = 256;
                    params[0] = 55;
                    params[1] = 1;
                } else if (frame == 4) {
                    for (int tile = GameCanvas.tileTypeAt(posX, posY); -1 == tile; tile = GameCanvas.tileTypeAt(posX, posY)) {
                        posY += 2048;
                    }
                    alignToTerrain(false, true);
                    if (player.overlapsBounds(this)) {
                        player.setState(3);
                        player.posY = posY + (bounds[1] - 1 << 8);
                    }
                } else if (frame == 12) {
                    layerMask = 512;
                }
                depth = 30;
                if (frame == 14) {
                    depth = 29;
                    break;
                }
                if (frame == 25) {
                    depth = 31;
                }
                break;
            case 15:
                anchorX = 95;
                depth = 30;
                if (frame == 11 || frame == 3) {
                    depth++;
                }
                // Kind 15 sequence 11 is pushable and tracks player health.
                if (frame == 11) {
                    snapToFloor();
                    params[0] = (short) frame;
                    params[1] = 1;
                    layerMask = 1280;
                    health = player.health;
                    break;
                }
                if (frame >= 5 && frame < 10) {
                    layerMask = 256;
                    if (frame == 5) {
                        params[0] = 54;
                    } else {
                        params[0] = 55;
                    }
                    if (frame == 7) {
                        params[1] = -1;
                        break;
                    }
                    params[1] = 0;
                    break;
                }
                if (frame == 7) {
                    layerMask = 256;
                    params[0] = 55;
                    params[1] = -1;
                    break;
                }
                if (frame == 9) {
                    layerMask = 256;
                    params[0] = 55;
                    params[1] = 0;
                    break;
                }
                if (frame == 16) {
                    layerMask = 768;
                    break;
                }
                if (frame == 3) {
                    layerMask = 512;
                }
                break;
            case 16:
                depth = 30;
                break;
            case 20:
            case 23:
                depth = 5;
                anchorX = 95;
                // Kind 20 below sequence 6 pushes 2 pixels per tick toward its facing.
                if (kind == 20 && frame < 6) {
                    layerMask = 1024;
                    health = facingLeft ? 512 : -512;
                }
                break;
            case 21:
                if (frame == 7) {
                    depth = 25;
                } else {
                    depth = 31;
                }
                if (frame == 3) {
                    depth = 4;
                }
                // Kind 21 in sequence 0 marks its tiles.
                if (frame == 0) {
                    GameCanvas.markTiles(this, 1);
                }
                break;
            case 22:
                setSequence(40, true);
                // Kind 22 copies params and opens the dialog screen unless facing left.
                dialogActor = this;
                sightLeft = params[0];
                sightRight = params[1];
                sightTop = 2;
                GameCanvas.dialogSlide = -1;
                if (!facingLeft) {
                    GameCanvas.setScreen(19);
                }
                break;
            case 25:
                // Markers keep their first sequence and spawn y.
                sightLeft = frame;
                sightRight = posY;
                if (frame == 10) {
                    setSequence(12, true);
                } else {
                    setSequence(11, true);
                }
                depth = 32;
                break;
            case 26:
                anchorX = 95;
                sightLeft = frame;
                setSequence(11, true);
                break;
            case 27:
                // Kind 27: sequences 0 and 3 checkpoints, 1 camera toggles.
                if (frame != 0 && frame != 3) {
                    if (frame == 1) {
                        health = 0;
                    }
                } else {
                    health = 1;
                }
                if (frame == 3) {
                    setSequence(4, true);
                    break;
                }
                setSequence(2, true);
                break;
            default:
                break;
        }
        // Breakables mark their tiles.
        if (layerMask == 768) {
            GameCanvas.markTiles(this, 1);
        }
    }

    /** Write this actor's sequence, flags and position back into its record at {@code buffer[offset..]}. */
    public final void saveState(byte[] buffer, int offset) {
        // The write starts at byte 3, the sequence. The flags byte matches loadState but without
        // bit 1 (flippedY). The parameter count byte is skipped. x and y are written as big-endian
        // pixel shorts.
        offset += 3;
        buffer[offset++] = (byte) frame;
        byte flags = 0;
        if (facingLeft) {
            flags = 1;
        }
        if (alwaysActive) {
            flags += 4;
        }
        if (visible) {
            flags += 8;
        }
        if (dead) {
            flags += 16;
        }
        buffer[offset++] = flags;
        // Skips the count byte.
        offset++;
        int px = posX >> 8;
        buffer[offset++] = (byte) (px >> 8);
        buffer[offset++] = (byte) px;
        int py = posY >> 8;
        buffer[offset++] = (byte) (py >> 8);
        buffer[offset] = (byte) py;
    }

    /** Advance the animation by one tick and return the current image index. */
    public final int nextImageIndex() {
        // A negative frameTicks freezes the image; with duration 3 the image changes on the third
        // call.
        if (frameTicks >= 0) {
            frameTicks++;
        }
        if (frameTicks < frameDuration) {
            return imageIndex;
        }
        frameIndex++;
        // Wrapping sets frameDoneCount.
        if (frameIndex >= sprite.frameCounts[frame]) {
            frameIndex = 0;
            frameDoneCount = true;
        }
        frameTicks = 0;
        loadFrame();
        return imageIndex;
    }

    private void loadFrame() {
        // Pairs of (image, duration) per step; stored signed, so +256 maps them to 0..255.
        imageIndex = sprite.sequences[frame][frameIndex << 1];
        if (imageIndex < 0) {
            imageIndex += 256;
        }
        frameDuration = sprite.sequences[frame][(frameIndex << 1) + 1];
        updateBoxes();
    }

    // read the boxes of the current image, mirrored as needed
    private void updateBoxes() {
        if (imageIndex >= 0 && sprite.boxData != null) {
            // Eight bytes per image: collision box then hit box.
            int off = imageIndex << 3;
            // Flipping negates and swaps top and bottom.
            if (flippedY) {
                bounds[1] = (byte) -sprite.boxData[off + 3];
                bounds[3] = (byte) -sprite.boxData[off + 1];
                hitBounds[1] = (byte) -sprite.boxData[off + 3 + 4];
                hitBounds[3] = (byte) -sprite.boxData[off + 1 + 4];
            } else {
                bounds[1] = sprite.boxData[off + 1];
                bounds[3] = sprite.boxData[off + 3];
                hitBounds[1] = sprite.boxData[off + 1 + 4];
                hitBounds[3] = sprite.boxData[off + 3 + 4];
            }
            // Facing left negates and swaps left and right: -4..10 becomes -10..4.
            if (facingLeft) {
                bounds[0] = (byte) -sprite.boxData[off + 2];
                bounds[2] = (byte) -sprite.boxData[off + 0];
                hitBounds[0] = (byte) -sprite.boxData[off + 2 + 4];
                hitBounds[2] = (byte) -sprite.boxData[off + 0 + 4];
                return;
            }
            bounds[0] = sprite.boxData[off + 0];
            bounds[2] = sprite.boxData[off + 2];
            hitBounds[0] = sprite.boxData[off + 0 + 4];
            hitBounds[2] = sprite.boxData[off + 2 + 4];
        }
    }

    // take {@code damage} from {@code attacker}; {@code type} selects the reaction
    private boolean applyHit(Actor attacker, int damage, int type) {
        // The player is immune while hurt or after a crash.
        if (this.kind == 0 && (state == 4 || frame == 39)) {
            return false;
        }
        // Breakables release their tiles and advance; tick removes them.
        if (layerMask == 768) {
            GameCanvas.markTiles(this, -1);
            setSequence(frame + 1, false);
            params[0] = 1;
            return false;
        }
        health -= damage;
        if (this.kind == 0) {
            // Player health stops at 0.
            if (health < 0) {
                health = 0;
            }
            // An effect is shown when an enemy hits the player.
            if (health > 0 && attacker.isEnemyCapable() && (moveFlags & 0x10) == 0 && effect == null) {
                effect = GameCanvas.spawnActor(3, false);
                if (effect != null) {
                    effect.depth = 70;
                    effect.setSequence(2, true);
                    effect.posX = posX;
                    effect.posY = posY + (bounds[1] << 8) / 2;
                }
            }
            hitType = (byte) type;
            GameCanvas.dirty = true;
            // Crashing in auto-scroll pushes the player 10 pixels per tick with flicker.
            if (state == 8) {
                setSequence(39, false);
                velX += 2560;
                sightRight = 10;
            } else if (health == 0) {
                setState(6);
            } else if (type == -7) {
                sightRight = 10;
            } else {
                // The player faces against the hitter's motion, or away from it when still.
                facingLeft = attacker.velX > 0;
                if (attacker.velX == 0) {
                    facingLeft = posX > attacker.posX;
                }
                setState(4);
            }
        }
        return true;
    }

    // settle on slopes ({@code snapSlope}) and push out of walls ({@code snapWalls})
    private void alignToTerrain(boolean snapWalls, boolean snapSlope) {
        int tile;
        // On a slope y follows the height: tile 9 at x 4 is 4 pixels down.
        if (snapSlope && (tile = GameCanvas.tileTypeAt(posX, posY)) >= 8 && tile <= 13) {
            int x = (posX >> 8) % 8;
            if (tile < 11) {
                posY = (posY >> 8) / 8 * 8 + 8 - ((tile - 8) * 8 + x) / 3 << 8;
            } else {
                posY = (posY >> 8) / 8 * 8 + ((tile - 11) * 8 + x) / 3 << 8;
            }
        }
        if (snapWalls) {
            int backX = posX + (bounds[facingLeft ? 0 : 2] << 8);
            int testY = posY - 512;
            // A facing edge in a full tile moves to 1 pixel past its column start, one tile more
            // when that is behind.
            if (1 == GameCanvas.tileTypeAt(backX, testY)) {
                if (facingLeft) {
                    int snapped;
                    if ((snapped = (backX >> 8) / 8 * 8 - bounds[0] + 1 << 8) < posX) {
                        posX = snapped + 2048;
                    } else {
                        posX = snapped;
                    }
                } else {
                    int snapped;
                    if ((snapped = ((backX >> 8) / 8 + 1) * 8 - bounds[2] - 1 << 8) > posX) {
                        posX = snapped - 2048;
                    } else {
                        posX = snapped;
                    }
                }
            }
            int frontX = posX + (bounds[facingLeft ? 2 : 0] << 8);
            // A full or type 14 tile at the opposite edge with the centre empty pushes the actor
            // off.
            if ((1 == GameCanvas.tileTypeAt(frontX, testY) || 14 == GameCanvas.tileTypeAt(frontX, testY))
                    && -1 == GameCanvas.tileTypeAt(posX, testY)) {
                if (facingLeft) {
                    posX = (frontX >> 8) / 8 * 8 - bounds[2] - 1 << 8;
                    return;
                }
                posX = (frontX >> 8) / 8 * 8 - bounds[0] + 8 + 1 << 8;
            }
        }
    }

    // player touched a pickup or sign (kind 17)
    private void touchItem(Actor a) {
        if (a.frame != 0 && a.frame != 1) {
            if (a.frame == 3) {
                // Sequence 3 locks the camera; walking players keep moving in its direction.
                if (!GameCanvas.cameraLocked && (state == 0 || state == 8 || state == 1)) {
                    GameCanvas.cameraLocked = true;
                    if (frame == 1) {
                        velX = baseSpeed;
                        setFacing(a.facingLeft);
                    }
                    // The record to spawn for state 20.
                    patrolLeft = a.params[1];
                    if (state != 1 && state != 7) {
                        setState(20);
                        return;
                    }
                    layerMask = 100;
                    return;
                }
            } else {
                if (a.frame == 15 || a.frame == 16) {
                    // Signs 15 and 16 store their target record in the player's params[0].
                    params[0] = a.params[1];
                    short signType;
                    // Types 3 and up offer states 11 or 23; lower types need the object ahead.
                    if ((signType = a.params[0]) >= 3) {
                        if (state == 0) {
                            actionState = 11;
                            if (signType == 4) {
                                actionState = 23;
                            }
                            showMarker(9);
                            a.pendingTarget = player.id;
                        }
                    } else {
                        Actor obj;
                        if ((obj = GameCanvas.actorForRecord(params[0])) != null) {
                            if ((facingLeft && posX > obj.posX || !facingLeft && posX < obj.posX)
                                    && state != 1 && state != 3) {
                                wasFacingLeft = facingLeft;
                                a.pendingTarget = player.id;
                                if (signType == 0) {
                                    if (obj.kind == 13 && obj.frame == 17 || obj.kind == 6 && obj.frame == 0
                                            || obj.kind == 14 && obj.frame == 13) {
                                        actionState = 15;
                                        showMarker(9);
                                    }
                                } else if (signType == 1) {
                                    if (state != 9) {
                                        actionState = 9;
                                        showMarker(9);
                                    }
                                } else if (signType == 2 && obj.frame == 4) {
                                    actionState = 9;
                                    showMarker(9);
                                }
                            } else {
                                a.pendingTarget = -1;
                                pendingTarget = -1;
                            }
                        }
                    }
                    GameCanvas.dirty = true;
                    return;
                }
                if (a.frame == 18) {
                    // extra health
                    if (player.health < 4) {
                        player.health++;
                        GameCanvas.playSound(7);
                    }
                    a.setSequence(19, true);
                    GameCanvas.dirty = true;
                }
            }
            return;
        }
        // score pickup: count pickups that come within 8 ticks of each other as a streak
        GameCanvas.scoreFacePending = true;
        // Pickups at 100, 105 and 120 give streaks 1, 2 and 1.
        pickupStreak = GameCanvas.screenTimer - lastPickupTime > 8 ? 1 : pickupStreak + 1;
        lastPickupTime = GameCanvas.screenTimer;
        startFlashTimer(24);
        if (score < 999) {
            score++;
        }
        a.setSequence(2, true);
        a.alwaysActive = true;
        GameCanvas.dirty = true;
    }

    final void reset() {
        facingLeft = false;
        flippedY = false;
        visible = false;
        alwaysActive = false;
        dead = false;
        // Pool slots restart with params -1, no sprite and no links.
        for (int i = 0; i < 10; i++) {
            params[i] = -1;
        }
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        stateTicks = 0;
        frame = -1;
        tickCount = 0;
        slot = -1;
        state = -1;
        prevState = -1;
        target = null;
        partnerId = -1;
        sprite = null;
        health = 0;
        variant = 0;
        moveKind = 0;
        layerMask = 0;
        sightLeft = 0;
        sightRight = 0;
        collisionFlags = 0;
        if (this == effect) {
            effect = null;
        }
    }

    // start motion and acceleration of the current sequence
    private void loadSequenceMotion() {
        // Four entries per motion index: speed x, y, acceleration x, y.
        byte seqIndex = sprite.sequenceIndex[frame];
        accelY = 0;
        accelX = 0;
        velY = 0;
        // Auto-scroll keeps the current speed, starting at the scroll speed.
        if (kind == 0 && state == 8) {
            if (velX == 0) {
                velX = GameCanvas.scrollSpeed << 8;
            }
        } else {
            velX = sprite.motionTable[seqIndex << 2];
            if (facingLeft) {
                velX = -velX;
            }
        }
        // baseSpeed keeps the mirrored sequence speed.
        baseSpeed = velX;
        velY = sprite.motionTable[(seqIndex << 2) + 1];
        accelX = sprite.motionTable[(seqIndex << 2) + 2];
        accelY = sprite.motionTable[(seqIndex << 2) + 3];
        if (facingLeft) {
            accelX = -accelX;
        }
    }
}
