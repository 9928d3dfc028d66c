/*
 * Acts as the root screen of a MIDP game. It reads key codes, screen size, buffer and touch
 * options from a config resource, then loads fonts, texts and saved progress from a record store,
 * and starts a thread that calls refresh about every 50 ms. drawScene branches on phase: in phase
 * 0 it draws the menu screen for the current state and turns input into state changes through
 * handleAction; in phase 1 it steps the game model, draws it and plays sound or vibration from its
 * events. Key and pointer callbacks only record input (lastKey, lastKeyAction, hoverIndex,
 * pointerDown), and the next frame consumes it. Any code that reloads resources or swaps the model
 * calls stopThread first and startThread afterwards.
 */
package base;

import base.ui.BitmapFont;
import base.ui.GameCanvas;
import base.ui.ResourceReader;
import base.ui.SoundManager;
import base.ui.UiScene;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Root canvas: loads config, owns the UI scene and game model, drives the frame loop.
 */
public class GameScreen extends GameCanvas implements Runnable {
    /**
     * Host MIDlet, used for app properties, opening the buy link, font loading and exiting.
     */
    private gameMIDlet midlet;
    /**
     * The run loop keeps going only while this field still refers to the running thread, so
     * nulling it or replacing it ends the old loop after its current frame.
     */
    private volatile Thread gameThread = null;
    /**
     * Seeded from the clock once, so each launch gives a different sequence to randomInt.
     */
    private static Random random = new Random(System.currentTimeMillis());
    private SoundManager sound;
    /**
     * startSound copies this into SoundManager.enabled before it creates the sound manager.
     */
    public static final boolean enabled = true;
    /**
     * Four bitmap fonts, loaded by loadFonts from the folders /f0/ to /f3/.
     */
    public static BitmapFont[] fonts = new BitmapFont[4];
    public UiScene scene;
    public GameState gameState;
    /**
     * Target frame length in milliseconds. run sleeps for whatever part of it refresh left unused,
     * so a 20 ms frame is followed by a 30 ms sleep and a 60 ms frame by no sleep.
     */
    public static final int frameDelay = 50;
    /**
     * Soft key codes read from the config, with defaults -6 and -7 for the left key and -7 and -5
     * for the right. The left test always runs first, so a code present in both pairs, such as the
     * default -7, counts as the left key (action 4).
     */
    public static int leftKey1;
    public static int leftKey2;
    public static int rightKey1;
    public static int rightKey2;
    public static final byte stepIdle = 0;
    public static final byte stepRun = 1;
    public static final byte stepPause = 2;
    public static final byte stepEnd = 3;
    public static final byte stepWait = 4;
    public static final byte stepDone = 6;
    /**
     * Set by keyPressed for a left soft key and cleared again at the end of every menu frame and
     * in stepGame.
     */
    public static boolean softKeyPressed = false;
    public static boolean rightKeyPressed = false;
    /**
     * Raised by pauseGame and lowered by resumeGame.
     */
    public static boolean paused = false;
    public static final byte kindNormal = 2;
    public static final byte kindNone = 0;
    public static final byte kindSpecial = 1;
    /**
     * Selects what drawScene does: 2 draws nothing, 0 draws menu screens and 1 runs the game. It
     * starts at 2, so frames stay empty until it is changed.
     */
    public static int phase = 2;
    /**
     * Set by startThread and cleared by stopThread. While it is false, drawScene skips all
     * drawing.
     */
    public static boolean running;
    /**
     * Action of the first key or button still held, or -1 when none. It is set only when it is -1
     * and reset on release, so pressing a second key does not replace it. handleAction uses it to
     * keep scrolling panels.
     */
    private int lastKeyAction = -1;
    public static final int colorBlack = 0;
    public static final int colorNormal = 16764564;
    public static final int colorText = 0;
    public static final int colorWhite = 16777215;
    public static final int colorAlert = 16417069;
    // settings: [0]=sound, [1]=vibration, [2]=language
    public static int[] settings = {1, 0, 0};
    /**
     * Eight hint flags, saved byte by byte, zeroed by resetProgress and read back with readFlag.
     */
    public static byte[] hintsSeen = new byte[8];
    /**
     * Serialized game used to rebuild a GameState on resume. Null means no saved game. It is
     * written as the last field of the progress record.
     */
    private static byte[] savedState;
    /**
     * Localized strings T0..Tn-1. loadTexts sets this to null before reloading, so a failed read
     * leaves it null or only partly filled.
     */
    public static String[] texts;
    /**
     * The store holds a single record, always record 1.
     */
    public static final String recordStoreName = "zoo1_19";
    /**
     * Current screen id. It indexes imageForState, whose 27 entries bound it to 0..26.
     */
    public static int state = 2;
    private int lastKey = 0;
    /**
     * Set to 5 when the menu moves between two different states in 1..6, and to -1 on any other
     * target transition.
     */
    public static int flashTimer = -1;
    public static int selectedIndex = -1;
    /**
     * Set by fire on state 1 and cleared by fire on state 23. When state 17 is entered, it decides
     * whether to start a fresh game or resume one.
     */
    private boolean newGameChosen;
    /**
     * Read from the config with default 1. When it is 0, handleAction redirects any jump to state
     * 0 to state 6 or state 1.
     */
    private int moreGamesEnabled;
    /**
     * With default 1. When it is 0, a jump to state 20 is redirected to state 22 or state 2.
     */
    private int pediaEnabled;
    /**
     * True only when loadProgress found no usable record. Confirming a language then leads to
     * state 19 instead of state 1.
     */
    private boolean firstRun;
    /**
     * Chooses, inside endSession, between the return-to-menu path (state 8, no end sound) and the
     * normal end. drawScene sets it from pendingAction before it calls endSession.
     */
    private boolean returnToMenu;
    public static boolean touchEnabled = false;
    private Image buttonSheet;
    /**
     * Six touch button rectangles {x, y, width, height}, all placed in the strip below
     * screenHeight.
     */
    private int[][] buttonRects;
    /**
     * Eight 40x30 cells side by side on one sheet. Cell 0 is the normal button face, cell 1 the
     * pressed face, and cells 2..7 the icons of buttons 0..5.
     */
    private short[][] buttonFrames;
    /**
     * Index of the touch button under the pointer, or -1 when the pointer is on none.
     */
    private int hoverIndex;
    private int pressedIndex;
    private boolean pointerDown = false;
    private int pointerX;
    private int pointerY;
    public static int selectedPlayer = 0;
    /**
     * Type of each of the three players, kept within 0..1 by state 11. Player 0 starts at 0 and
     * the others start at 1.
     */
    public static int[] playerTypes = {0, 1, 1};
    public static int[] playerTypeFrames = {0, 2, 2};
    public static int[] playerTypeTargets = {0, 2, 2};
    public boolean customGame;
    /**
     * Ten bytes that resetProgress copies into order.
     */
    private static byte[] defaultOrder = {9, 0, 1, 2, 3, 4, 6, 7, 8, 5};
    public byte[] order;
    /**
     * Star counters for ranked players 1 and 2, indexed by ranking value minus 1. Each is capped
     * at 20 and saved as a byte.
     */
    public static int[] stars = new int[2];
    /**
     * Total play time in milliseconds. It is saved in whole seconds, so 61500 ms is stored as 61
     * and loads back as 61000.
     */
    public static long playTime;
    public long timeStamp;
    public static int winCount;
    public static int lossCount;
    public static int scoreTotal;
    /**
     * Win streak, kept within 0..10 by finishRound.
     */
    public static int streak;
    public static int counter = 0;
    private int maxPlayers = 3;
    /**
     * Together with the language code, it builds the property key in loadBuyUrl. Its value 0 gives
     * a key such as SG_BUYURL_GAME1_EN when the language index is 1.
     */
    private int linkedGame = 0;
    /**
     * Linked game whose background is currently in scene.image, or -1 when none is loaded.
     */
    private int shownLinkedGame = -1;
    /**
     * Two values per player from the game model, at [2i] and [2i+1]. finishRound clamps each
     * [2i+1] to at least 0.
     */
    public static int[] sessionStats;
    /**
     * Player indices returned by UiScene.sortIndices for the per-player keys built in finishRound.
     * runAnimation walks it from position 2 down to 0.
     */
    public static int[] ranking;
    private String[] playerNames = {"PLAYER 1", "PLAYER 2", "PLAYER 3"};
    /**
     * Step of the result animation in runAnimation. 1 waits for a delay, 100 jumps to the end, and
     * 101 is idle.
     */
    private int animState;
    /**
     * Step that the wait step moves to once animDelay has passed since animStart.
     */
    private int animNext;
    private long animStart;
    private int animDelay;
    /**
     * Two counters stepped by one per frame toward the active player's two stats during the result
     * animation.
     */
    public static int[] animOffset = {0, 0};
    public static boolean animOpenA;
    public static boolean animOpenB;
    public static int activeIndex;
    public static boolean scored;
    /**
     * Per ranking position, true once the animation has finished showing that player.
     */
    public static boolean[] cleared = new boolean[3];
    /**
     * Menu page whose panel is built. drawScene rebuilds the panel whenever this differs from
     * menuIndex.
     */
    public static int menuChoice = 0;
    /**
     * Selected menu page. Left and right move it with wraparound within 0..7.
     */
    public static int menuIndex = 0;
    /**
     * 26 values copied into the third column of BoardView.nodePositions, one per node.
     */
    private int[] levelThresholds = {0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6};
    /**
     * Layout values per slot; the column is chosen by the layout mode.
     */
    public static int[][] stageTable = {
            /*00*/	{0,	12,	20,	20,	27,	27,	48,	20,	48},
            /*01*/	{0,	40,	61,	61,	95,	95,	147,	61,	147},
            /*02*/	{0,	2,	8,	8,	8,	8,	8,	8,	8},
            /*03*/	{0,	8,	20,	20,	20,	20,	20,	20,	20},
            /*04*/	{0,	97,	136,	136,	203,	203,	286,	136,	286},
            /*05*/	{0,	50,	73,	73,	109,	109,	161,	73,	161},
            /*06*/	{0,	76,	88,	96,	99,	99,	163,	88,	163},
            /*07*/	{0,	26,	34,	34,	39,	39,	51,	34,	51},
            /*08*/	{0,	7,	9,	9,	12,	12,	17,	9,	17},
            /*09*/	{0,	14,	22,	22,	24,	24,	35,	22,	35},
            /*10*/	{0,	38,	52,	52,	72,	72,	107,	52,	107},
            /*11*/	{0,	2,	3,	3,	3,	3,	3,	3,	3},
            /*12*/	{0,	1,	1,	1,	0,	0,	0,	1,	0},
            /*13*/	{0,	65,	108,	108,	145,	145,	199,	108,	199},
            /*14*/	{0,	95,	146,	146,	198,	198,	278,	146,	278},
            /*15*/	{0,	22,	49,	49,	64,	64,	86,	49,	86},
            /*16*/	{0,	21,	34,	34,	49,	49,	68,	34,	68},
            /*17*/	{0,	14,	26,	26,	32,	32,	51,	26,	51},
            /*18*/	{0,	38,	60,	60,	83,	83,	116,	60,	116},
            /*19*/	{0,	15,	25,	25,	35,	35,	45,	25,	45},
            /*20*/	{0,	17,	27,	27,	36,	36,	51,	27,	51},
            /*21*/	{0,	22,	25,	25,	25,	25,	25,	25,	25},
            /*22*/	{0,	7,	11,	11,	24,	24,	20,	11,	20},
            /*23*/	{0,	2,	4,	4,	5,	5,	8,	4,	8},
            /*24*/	{0,	72,	72,	72,	72,	72,	72,	72,	72},
            /*25*/	{0,	32,	62,	62,	82,	82,	112,	62,	112},
            /*26*/	{0,	9,	14,	14,	22,	22,	30,	14,	30},
            /*27*/	{0,	10,	10,	10,	10,	10,	10,	10,	10},
            /*28*/	{0,	7,	11,	11,	14,	14,	34,	11,	34},
            /*29*/	{0,	13,	22,	22,	27,	27,	55,	22,	55},
            /*30*/	{0,	26,	36,	36,	45,	45,	65,	36,	65},
            /*31*/	{0,	4,	8,	8,	8,	8,	15,	8,	15},
            /*32*/	{0,	7,	7,	7,	9,	9,	10,	7,	10},
            /*33*/	{0,	17,	21,	21,	28,	28,	42,	21,	42},
            /*34*/	{0,	10,	13,	13,	19,	19,	30,	13,	30},
            /*35*/	{0,	24,	24,	24,	24,	24,	24,	24,	24},
            /*36*/	{0,	28,	28,	28,	28,	28,	28,	28,	28},
            /*37*/	{0,	64,	64,	64,	88,	88,	123,	64,	123},
            /*38*/	{0,	56,	75,	75,	105,	105,	146,	75,	146},
            /*39*/	{0,	100,	117,	147,	161,	231,	237,	157,	237},
            /*40*/	{0,	74,	88,	88,	120,	120,	173,	88,	173},
            /*41*/	{0,	8,	8,	8,	14,	14,	14,	8,	14},
            /*42*/	{0,	-2,	0,	0,	-3,	-3,	0,	0,	0},
            /*43*/	{0,	89,	100,	130,	143,	212,	198,	141,	198},
            /*44*/	{0,	2,	4,	4,	2,	2,	10,	4,	10},
            /*45*/	{0,	13,	17,	17,	27,	27,	36,	17,	36},
            /*46*/	{0,	75,	103,	103,	137,	137,	171,	103,	171},
            /*47*/	{0,	55,	83,	85,	90,	80,	90,	60,	90},
            /*48*/	{0,	10,	15,	15,	17,	17,	21,	15,	21},
            /*49*/	{0,	42,	61,	61,	85,	85,	115,	61,	115},
            /*50*/	{0,	112,	156,	156,	206,	206,	225,	156,	225},
            /*51*/	{0,	36,	47,	47,	54,	54,	80,	47,	80},
            /*52*/	{0,	9,	13,	13,	17,	17,	20,	13,	20},
            /*53*/	{0,	-1,	-4,	-4,	-4,	-4,	-4,	-4,	-4},
            /*54*/	{0,	6,	9,	9,	12,	12,	16,	9,	16},
            /*55*/	{0,	28,	36,	36,	47,	47,	67,	36,	67},
            /*56*/	{0,	16,	23,	23,	26,	26,	40,	23,	40},
            /*57*/	{0,	16,	22,	22,	26,	26,	40,	22,	40},
            /*58*/	{0,	16,	22,	22,	24,	24,	38,	22,	38},
            /*59*/	{0,	8,	12,	12,	16,	16,	25,	12,	25},
            /*60*/	{0,	107,	156,	156,	195,	195,	239,	156,	239},
            /*61*/	{0,	105,	152,	152,	205,	205,	281,	152,	281},
            /*62*/	{0,	10,	14,	14,	21,	21,	28,	14,	28},
            /*63*/	{0,	16,	19,	19,	25,	25,	35,	19,	35},
            /*64*/	{0,	118,	150,	150,	205,	205,	278,	150,	278},
            /*65*/	{0,	22,	33,	33,	47,	47,	66,	33,	66},
            /*66*/	{0,	14,	15,	15,	21,	21,	25,	15,	25},
            /*67*/	{0,	4,	6,	6,	10,	10,	14,	6,	14},
            /*68*/	{0,	19,	25,	25,	34,	34,	47,	25,	47},
            /*69*/	{0,	112,	160,	160,	212,	212,	288,	160,	288},
            /*70*/	{0,	15,	21,	21,	29,	29,	40,	21,	40},
            /*71*/	{0,	3,	5,	5,	6,	6,	7,	5,	7},
            /*72*/	{0,	1,	1,	1,	0,	0,	0,	1,	0},
            /*73*/	{0,	111,	156,	156,	195,	195,	239,	156,	239},
            /*74*/	{0,	85,	116,	116,	155,	155,	213,	116,	213},
            /*75*/	{0,	1,	2,	2,	2,	2,	2,	2,	2},
            /*76*/	{0,	16,	19,	19,	25,	25,	35,	19,	35},
            /*77*/	{0,	10,	10,	10,	11,	11,	12,	10,	12},
            /*78*/	{0,	86,	114,	132,	157,	197,	234,	137,	236},
            /*79*/	{0,	31,	42,	43,	53,	57,	72,	44,	72},
            /*80*/	{0,	43,	58,	58,	75,	77,	101,	58,	101},
            /*81*/	{0,	103,	152,	152,	212,	212,	297,	152,	297},
            /*82*/	{0,	74,	103,	103,	143,	143,	191,	103,	191},
            /*83*/	{0,	12,	20,	20,	20,	20,	30,	20,	30},
            /*84*/	{0,	40,	48,	50,	67,	65,	95,	50,	90},
            /*85*/	{0,	30,	30,	30,	55,	55,	85,	30,	80},
            /*86*/	{0,	8,	8,	9,	11,	11,	11,	9,	11},
            /*87*/	{0,	12,	20,	20,	20,	20,	30,	20,	30},
            /*88*/	{0,	55,	60,	60,	95,	70,	110,	60,	110},
            /*89*/	{0,	30,	35,	35,	55,	55,	85,	35,	85},
            /*90*/	{0,	8,	8,	9,	11,	11,	11,	9,	11},
            /*91*/	{0,	12,	20,	20,	25,	125,	30,	88,	30},
            /*92*/	{0,	79,	120,	110,	165,	65,	225,	48,	220},
            /*93*/	{0,	12,	20,	20,	25,	25,	30,	20,	30},
            /*94*/	{0,	27,	30,	30,	40,	45,	60,	30,	60},
            /*95*/	{0,	8,	8,	9,	11,	11,	11,	9,	11},
            /*96*/	{0,	-1,	2,	2,	2,	2,	4,	2,	4},
            /*97*/	{0,	0,	3,	3,	3,	3,	3,	3,	3},
            /*98*/	{0,	14,	15,	15,	18,	18,	29,	15,	29},
            /*99*/	{0,	15,	16,	16,	20,	20,	30,	16,	30},
            /*100*/	{0,	10,	10,	10,	10,	10,	10,	10,	10},
            /*101*/	{0,	5,	6,	7,	7,	10,	7,	7,	7},
            /*102*/	{0,	10,	15,	15,	20,	20,	20,	15,	20},
            /*103*/	{0,	43,	67,	81,	80,	120,	122,	90,	130},
            /*104*/	{0,	-11,	-13,	-13,	-15,	-15,	-20,	-13,	-20},
            /*105*/	{0,	33,	43,	43,	65,	65,	90,	43,	90},
    };
    /**
     * Filled by loadBuyUrl from the text between the first character of the property and the first
     * comma. For a value "(abc,xyz)" this is "abc".
     */
    private String buyUrl = "";
    /**
     * Text after the first comma, without the last character ("xyz" in the example above).
     * handleAction passes this value to openUrl.
     */
    private String buyLabel = "";
    /**
     * Seven language codes indexed by settings[2], which state 14 keeps within 0..6.
     */
    private String[] languageCodes = {"DE", "EN", "PL", "RU", "ES", "IT", "FR"};
    private boolean hasResume = true;
    public static int menuAnimFrame = 0;
    private int ticks = 0;
    private boolean buyUrlFailed = false;
    private int lastReleaseKey = -1;
    private long elapsed;
    private long timeBase;
    /**
     * Frames left before another game sound may start. It becomes 30 after sound 6 and 5 after any
     * other sound, so at 50 ms per frame sound 6 blocks others for about 1.5 s.
     */
    private int cooldown = 0;
    /**
     * Request returned by gameState.actionFor during a game frame. 0 means none, and drawScene
     * carries out 1..4 at the start of the next frame.
     */
    private int pendingAction = 0;
    // image sheet to load for each state
    public static final int[] imageForState = {0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
            0, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0};
    /**
     * Sheet index now loaded into scene.frames. -1 forces enterScreen to reload on the next menu
     * frame.
     */
    public static int currentImage = -1;
    public static final int baseImage = 0;
    /**
     * Seven sound resources. The index passed to playSound picks the path and its repeat count.
     */
    private String[] soundPaths = {"/s/0", "/s/1", "/s/2", "/s/3", "/s/4", "/s/5", "/s/6"};
    /**
     * Sound 0 is played with a count of 1000 and every other sound once.
     */
    private int[] soundRepeats = {1000, 1, 1, 1, 1, 1, 1};

    /**
     * All setup, including starting the frame thread, happens in loadConfig, so the screen is live
     * once the constructor returns.
     */
    public GameScreen(gameMIDlet midlet) {
        this.midlet = midlet;
        loadConfig();
    }

    /**
     * Any exception while reading the config is printed, and the values not yet read keep their
     * field defaults. Fonts, the menu scene, progress, texts and the thread are set up after the
     * try, so they are reached either way.
     */
    private void loadConfig() {
        try {
            ResourceReader reader = new ResourceReader("/cfg.d", false);
            leftKey1 = reader.readInt("LSK1", -6);
            leftKey2 = reader.readInt("LSK2", -7);
            rightKey1 = reader.readInt("RSK1", -7);
            rightKey2 = reader.readInt("RSK2", -5);
            startSound("SOUND_PRIORITY");
            // Layout mode picks the stageTable column as layoutMode - 1. The default 5 uses column
            // 4.
            layoutMode = reader.readInt("STAGE", 5);
            // The buffer is at least as tall as the physical screen. A smaller HEIGHT leaves room
            // below the play area: a 320 pixel display with HEIGHT 240 gives an 80 pixel strip for
            // the touch buttons.
            bufferHeight = screenHeight;
            int screenH = reader.readInt("HEIGHT", -1);
            if (screenH != -1) {
                screenHeight = screenH;
            }
            if (bufferHeight < screenHeight) {
                bufferHeight = screenHeight;
            }
            // The off-screen image covers the full buffer height, so the touch strip is drawn into
            // it too.
            if (reader.readInt("BUFFER", -1) > 0) {
                buffer = Image.createImage(screenWidth, bufferHeight);
                useBuffer = true;
            }
            // Touch buttons are placed from bufferHeight and screenHeight, so they must be set up
            // after both are final.
            if (reader.readInt("KEYBOARD", -1) > 0) {
                touchEnabled = true;
                initTouchButtons();
            }
            moreGamesEnabled = reader.readInt("MOREGAMES", 1);
            pediaEnabled = reader.readInt("PEDIA", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadFonts();
        scene = new UiScene("m.n");
        // Initial screen. loadProgress changes it to 14 when no usable record exists.
        state = 19;
        loadProgress();
        // Texts are loaded after progress because the language index comes from the saved
        // settings.
        loadTexts(settings[2]);
        startThread();
    }

    /**
     * Reads the count LEN_TEXT (default 0) and then the strings T0, T1, … into a fresh array. A
     * failure is swallowed, leaving texts null or only partly filled.
     */
    private void loadTexts(int language) {
        try {
            texts = null;
            String file = "/t" + language + ".txt";
            ResourceReader reader = new ResourceReader(file, true);
            int count = reader.readInt("LEN_TEXT", 0);
            texts = new String[count];
            for (int i = 0; i < count; i++) {
                texts[i] = reader.readString("T" + i);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads one layout value for the current mode. With layoutMode 5, slot 7 gives
     * stageTable[7][4] = 39. Mode 1 reads column 0, which is all zeros.
     */
    public static int stageValue(int slot) {
        return stageTable[slot][layoutMode - 1];
    }


    /**
     * A missing property makes getAppProperty return null, and a value without a comma makes
     * substring throw. Both land in the catch and turn the game link off.
     */
    private void loadBuyUrl() {
        String key = "SG_BUYURL_GAME" + (linkedGame + 1) + "_" + languageCodes[settings[2]];
        try {
            String value = midlet.getAppProperty(key);
            int separator = value.indexOf(",");
            buyUrl = value.substring(1, separator);
            buyLabel = value.substring(separator + 1, value.length() - 1);
            gameMIDlet.gameLinkEnabled = true;
        } catch (Exception e) {
            gameMIDlet.gameLinkEnabled = false;
        }
    }

    /**
     * Asking for state 1 while in state 18 with a saved game present goes to state 23 instead. Any
     * other request is stored unchanged.
     */
    public static void setState(int newState) {
        if (newState == 1 && state == 18 && savedState != null) {
            newState = 23;
        }

        state = newState;
    }

    /**
     * If the sheet fails to load, buttonSheet stays null and drawTouchButtons paints only the
     * black strip. With a width of 240, height of 240 and buffer of 320, buttons 0 and 1 sit at
     * (5,245) and (195,245), button 2 at (100,250), and the bottom row has button 5 at x 55,
     * button 4 at x 100 and button 3 at x 145, all at y 285.
     */
    private void initTouchButtons() {
        try {
            buttonSheet = Image.createImage("/img/k.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        buttonFrames = new short[][]{
                {0, 0, 40, 30},
                {40, 0, 40, 30},
                {0 + 40 * 2, 0, 40, 30},
                {0 + 40 * 3, 0, 40, 30},
                {0 + 40 * 4, 0, 40, 30},
                {0 + 40 * 5, 0, 40, 30},
                {0 + 40 * 6, 0, 40, 30},
                {0 + 40 * 7, 0, 40, 30}
        };

        int extra = bufferHeight - screenHeight;
        int panelX = screenWidth >> 1;
        int panelY = screenHeight + (extra >> 1);
        int bw = 40;
        int hw = bw >> 1;
        int bh = 30;
        int hh = bh >> 1;
        int pad = 5;
        buttonRects = new int[6][];
        buttonRects[0] = new int[]{pad, screenHeight + pad, bw, bh};
        buttonRects[1] = new int[]{screenWidth - bw - pad, screenHeight + pad, bw, bh};
        buttonRects[2] = new int[]{panelX - hw, bufferHeight - bh - pad - bh - pad, bw, bh};
        buttonRects[3] = new int[]{panelX - hw + bw + pad, bufferHeight - bh - pad, bw, bh};
        buttonRects[4] = new int[]{panelX - hw, bufferHeight - bh - pad, bw, bh};
        buttonRects[5] = new int[]{panelX - hw - bw - pad, bufferHeight - bh - pad, bw, bh};
    }

    /**
     * Copies the cell f = {x, y, width, height} of the sheet untransformed, with its top-left
     * corner at (x, y).
     */
    public void drawFrame(Graphics g, Image img, int x, int y, short[] f) {
        g.drawRegion(img, f[0], f[1], f[2], f[3], 0, x, y, 0);
    }

    /**
     * Clears the strip below the play area, then draws each button face (pressed only while the
     * pointer is held on it) with its icon cell i + 2 on top.
     */
    private void drawTouchButtons(Graphics g) {
        g.setColor(0);
        g.fillRect(0, screenHeight, screenWidth, bufferHeight - screenHeight);

        if (buttonSheet == null) {
            return;
        }
        for (int i = 0; i < buttonRects.length; i++) {
            if (pointerDown && hoverIndex == i) {
                drawFrame(g, buttonSheet, buttonRects[i][0], buttonRects[i][1], buttonFrames[1]);
            } else {
                drawFrame(g, buttonSheet, buttonRects[i][0], buttonRects[i][1], buttonFrames[0]);
            }
            drawFrame(g, buttonSheet, buttonRects[i][0], buttonRects[i][1], buttonFrames[i + 2]);
        }
    }

    /**
     * Runs one frame. It first carries out the request left by the previous game frame, then draws
     * nothing unless phase is 0 or 1 and the loop is running. The background uses the alert colour
     * in state 18. The clip is then limited to the play area so that screen drawing never covers
     * the touch strip.
     */
    public void drawScene(Graphics g) {
        // Requests raised by the game during phase 1 (via stepGame) are carried out at the start
        // of the next frame, outside the try. returnToMenu must be set before endSession, which
        // reads it. Action 3 also drops the save and goes to state 11.
        if (pendingAction == 1) {
            returnToMenu = false;
            endSession();
        } else if (pendingAction == 2) {
            returnToMenu = false;
            finishRound();
        } else if (pendingAction == 3) {
            returnToMenu = false;
            endSession();
            customGame = false;
            gameState = null;
            savedState = null;
            state = 11;
        } else if (pendingAction == 4) {
            returnToMenu = true;
            endSession();
        }
        try {
            if (phase == 2) {
                return;
            }
            if (!running) {
                return;
            }
            if (state == 18) {
                g.setColor(colorAlert);
            } else {
                g.setColor(colorNormal);
            }
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (touchEnabled) {
                drawTouchButtons(g);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (phase == 0) {
                // Makes sure the image sheet for the current state is loaded before it is drawn.
                enterScreen(state);
                if (state == 7) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(scene.image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    scene.image = null;
                }
                // The panel flag is kept only on the panel screens 8, 12 and 21, so entering one
                // of them from another screen always rebuilds its panel.
                if (state != 8 && state != 12 && state != 21) {
                    UiScene.loaded = false;
                }
                if (state == 8 && !UiScene.loaded) {
                    showInfoPanel(20);
                } else if (state == 12 && !UiScene.loaded) {
                    showHelpPanel(24);
                } else if (state == 21 && (!UiScene.loaded || menuChoice != menuIndex)) {
                    menuChoice = menuIndex;
                    showMenuPanel(77 + menuChoice);
                }
                if (state == 16) {
                    runAnimation(g);
                }
                scene.drawScreen(g, state);
                // Input is handled once per frame. Outside panels, lastKey is cleared just below,
                // so a press acts once. On a panel, lastKey persists and scrolling continues until
                // the key is released.
                handleAction(keyToAction(lastKey));
                if (UiScene.loaded) {
                    scene.drawPanel(g);
                } else {
                    lastKey = 0;
                    hoverIndex = -1;
                    pointerDown = false;
                }
                // Soft key flags last only one frame.
                softKeyPressed = false;
                rightKeyPressed = false;
            } else if (phase == 1) {
                // The camera offset moves the game drawing, and layout slot 7 adds a vertical
                // shift.
                stepGame(keyToAction(lastKey), lastKey);
                gameState.draw(g, -scene.camX, -scene.camY + stageValue(7));
                // Event byte 0 is a sound index and byte 1 a vibration request. -56 marks no
                // event.
                byte[] events = gameState.pollEvents();
                if (settings[1] == 1 && events[1] != -56) {
                    SoundManager.vibrate(200);
                }
                // A game sound plays only when sound is on and the cooldown has run out.
                if (settings[0] == 1 && events[0] != -56 && cooldown == 0) {
                    playSound(events[0], settings[0] == 1);
                    if (events[0] == 6) {
                        cooldown = 30;
                    } else {
                        cooldown = 5;
                    }
                }
                if (cooldown > 0) {
                    cooldown--;
                }
            }

        } catch (Exception e) {
            // An exception costs only this frame, and the loop keeps running.
            System.out.println(e);
            e.printStackTrace();
        }

    }

    /**
     * Records the raw key for the next frame, and marks the two soft key flags.
     */
    public void keyPressed(int keyCode) {
        lastKey = keyCode;
        if (lastKeyAction == -1) {
            lastKeyAction = keyToAction(keyCode);
        }
        if (keyCode == leftKey1 || keyCode == leftKey2) {
            softKeyPressed = true;
        } else if (keyCode == rightKey1 || keyCode == rightKey2) {
            rightKeyPressed = true;
        }
    }

    /**
     * Clears the held action, but lastKey stays until the frame code consumes it. The game model
     * is told about the release when one exists.
     */
    public void keyReleased(int keyCode) {
        lastReleaseKey = -1;
        lastKeyAction = -1;
        if (gameState != null) {
            gameState.releaseKey();
        }
    }

    // Maps a key or touch button to an action: 0 right, 1 left, 2 up, 3 down, 4 fire, 6 right soft key.
    private int keyToAction(int key) {
        int result = -1;
        // While a touch button is held, it alone decides the action, and the key code is ignored.
        // Button 0 is fire, 1 is the right soft key, 2 up, 3 right, 4 down and 5 left.
        if (touchEnabled && pointerDown) {
            switch (hoverIndex) {
                case 0:
                    result = 4;
                    break;
                case 1:
                    result = 6;
                    break;
                case 2:
                    result = 2;
                    break;
                case 3:
                    result = 0;
                    break;
                case 4:
                    result = 3;
                    break;
                case 5:
                    result = 1;
                    break;
            }
            return result;
        }
        // Soft keys are tested before game actions, so a soft key code is never mapped through
        // getGameAction. Key 0 stands for no key and yields -1.
        if (key == leftKey1 || key == leftKey2) {
            result = 4;
        } else if (key == rightKey1 || key == rightKey2) {
            result = 6;
        }
        if (result == -1 && key != 0) {
            int gameAction = getGameAction(key);
            if (gameAction == Canvas.UP) {
                result = 2;
            } else if (gameAction == Canvas.DOWN) {
                result = 3;
            } else if (gameAction == Canvas.FIRE) {
                result = 4;
            } else if (gameAction == Canvas.RIGHT) {
                result = 0;
            } else if (gameAction == Canvas.LEFT) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Each font is loaded from its numbered folder with system fonts turned off.
     */
    private void loadFonts() {
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = new BitmapFont();
            fonts[i].load(midlet, "/f" + i + "/", false);
            fonts[i].useSystemFont = false;
        }
    }

    /**
     * Drops the game and the saved game, resets progress (settings stay as they are), writes the
     * record and returns to state 1.
     */
    private void restartGame() {
        gameState = null;
        savedState = null;
        resetProgress();
        saveProgress();
        System.gc();
        state = 1;
    }

    /**
     * Turns one action into screen changes in three layers. First, an open panel consumes up/down
     * or any held key for scrolling. Next, per-state rules adjust fields. Last, scene.targets maps
     * the action to a move. There, 255 means no move, values below 100 are state ids, and 100,
     * 101, 102, 104 and 105 start a new game, continue, toggle sound, reset progress and exit.
     */
    private void handleAction(int keyAction) {
        int oldState;
        // When scrolling ends (no key held), pending input is cleared so the release does not also
        // trigger a move.
        if (UiScene.loaded && (keyAction == 2 || keyAction == 3 || lastKeyAction != -1)) {
            scene.scrollBy(lastKeyAction);
            if (lastKeyAction == -1) {
                lastKey = 0;
                hoverIndex = -1;
                pointerDown = false;
            }
            return;
        }
        if (state == 1 && keyAction == 4) {
            newGameChosen = true;
        } else if (state == 7) {
            if (keyAction == 4 && gameMIDlet.gameLinkEnabled) {
                midlet.openUrl(buyLabel);
            }
            if (keyAction == 6) {
                scene.image = null;
                System.gc();
            }
        } else if (state == 8) {
            // On state 8 reached from a game, the right soft key goes back into play: a custom
            // game without a model starts fresh, and anything else resumes.
            if (keyAction == 6 && returnToMenu) {
                stopThread();
                if (customGame) {
                    if (gameState != null) {
                        startGame(false);
                    } else {
                        startGame(true);
                    }
                } else {
                    startGame(false);
                }
                startThread();
            }
            if (keyAction != 2 && keyAction != 3) {
                hoverIndex = -1;
                pointerDown = false;
            }
        } else if (state == 11) {
            // Fire confirms a custom game setup. The current and saved games are dropped and the
            // empty save is written.
            if (keyAction == 4) {
                customGame = true;
                if (gameState != null) {
                    gameState = null;
                }
                savedState = null;
                saveProgress();
            } else if (keyAction == 2) {
                // Up and down move the selection among players 0..2.
                if (selectedPlayer > 0) {
                    selectedPlayer--;
                }
            } else if (keyAction == 3) {
                if (selectedPlayer < 2) {
                    selectedPlayer++;
                }
            } else if (keyAction == 1) {
                // Player types stay within 0..1 (1 = CPU). playerTypeTargets records 0 after a
                // decrease and 2 after an increase.
                if (playerTypes[selectedPlayer] > 0) {
                    playerTypes[selectedPlayer]--;
                    playerTypeTargets[selectedPlayer] = 0;
                }
            } else if (keyAction == 0 && playerTypes[selectedPlayer] < 1) {
                playerTypes[selectedPlayer]++;
                playerTypeTargets[selectedPlayer] = 2;
            }
        } else if (state == 12) {
            if (keyAction != 2 && keyAction != 3) {
                hoverIndex = -1;
                pointerDown = false;
            }
        } else if (state == 16) {
            // The first fire skips to the end of the result animation. A second fire, once
            // animState is 100 or more, replays it from the start.
            if (keyAction == 4) {
                if (animState < 100) {
                    animState = 100;
                    return;
                }
                animState = 0;
                playSound(0, settings[0] == 1);
            }
        } else if (state == 14) {
            // Up and down move the language through 0..6.
            if (keyAction == 2 && settings[2] != 0) {
                settings[2]--;
            } else if (keyAction == 3 && settings[2] < 6) {
                settings[2]++;
            }
            // Confirming a language reloads the buy link and texts for it and saves the choice.
            if (keyAction == 4) {
                loadBuyUrl();
                loadTexts(settings[2]);
                if (firstRun) {
                    firstRun = false;
                    state = 19;
                } else {
                    state = 1;
                }
                saveProgress();
            }
        } else if (state == 19) {
            // Fire turns sound on and right soft turns it off. Playing with false releases the
            // player, so nothing plays.
            if (keyAction == 4) {
                settings[0] = 1;
                playSound(0, true);
            } else if (keyAction == 6) {
                settings[0] = 0;
                playSound(0, false);
            }
        } else if (state == 21) {
            // Left and right page through the menu with wraparound, and lastKey is cleared so one
            // press moves one page.
            if (keyAction == 1) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 7;
                }
                lastKey = 0;
            } else if (keyAction == 0) {
                menuIndex++;
                if (menuIndex > 7) {
                    menuIndex = 0;
                }
                lastKey = 0;
            }
            if (keyAction != 2 && keyAction != 3) {
                hoverIndex = -1;
                pointerDown = false;
            }
        } else if (state == 22 && keyAction == 4) {
            // Fire on state 22 starts a custom game, either fresh or from the model in hand, and
            // in other cases resets the selected player.
            if (customGame) {
                if (gameState != null) {
                    startGame(false);
                } else {
                    startGame(true);
                }
            } else {
                selectedPlayer = 0;
            }
        } else if (state == 23 && keyAction == 4) {
            newGameChosen = false;
        }
        // slot 7 of the scene's target table is a forced transition
        if (keyAction != -1 && scene.targets[keyAction] != 255 || scene.targets[7] != 255) {
            if (scene.targets[7] != 255) {
                state = scene.targets[7];
            } else {
                // Codes 100 and 101 replace the menu with a running game and return at once. The
                // game is started with the loop stopped.
                if (scene.targets[keyAction] == 100) {
                    stopThread();
                    startGame(true);
                    startThread();
                    return;
                }
                if (scene.targets[keyAction] == 101) {
                    stopThread();
                    if (customGame) {
                        if (gameState != null) {
                            startGame(false);
                        } else {
                            startGame(true);
                        }
                    } else {
                        startGame(false);
                    }
                    startThread();
                    return;
                }
                if (scene.targets[keyAction] == 104) {
                    restartGame();
                } else {
                    // Code 102 flips sound between 0 and 1, plays or releases to match, and saves.
                    if (scene.targets[keyAction] == 102) {
                        settings[0] = 1 - settings[0];
                        playSound(0, settings[0] == 1);
                        saveProgress();
                        return;
                    }
                    if (scene.targets[keyAction] == 105) {
                        exitGame();
                        return;
                    }
                    if (scene.targets[keyAction] < 100) {
                        // Up gives 0 and down gives 1. Left and right give -1 and -2.
                        selectedIndex = keyAction - 2;
                        flashTimer = -1;
                        oldState = state;
                        state = scene.targets[keyAction];
                        // With more games disabled, state 0 is skipped: left leads to 6 and right
                        // to 1.
                        if (state == 0 && moreGamesEnabled == 0) {
                            if (keyAction == 1) {
                                state = 6;
                            } else if (keyAction == 0) {
                                state = 1;
                            }
                        } else if (state == 17) {
                            stopThread();
                            if (!newGameChosen) {
                                startGame(false);
                            } else {
                                if (customGame) {
                                    customGame = false;
                                    gameState = null;
                                    savedState = null;
                                    saveProgress();
                                }
                                if (gameState == null && savedState == null) {
                                    startGame(true);
                                }
                            }
                            startThread();
                        } else if (state == 20 && pediaEnabled == 0) {
                            if (keyAction == 1) {
                                state = 22;
                            } else if (keyAction == 0) {
                                state = 2;
                            }
                        }
                        // State 23 is skipped when there is nothing to resume or when the game in
                        // hand is a custom one.
                        if (state == 23 && (gameState == null && savedState == null || customGame)) {
                            if (keyAction == 1) {
                                state = 1;
                            } else if (keyAction == 0) {
                                state = 22;
                            }
                        }
                        // Only moves between two different states inside 1..6 start the flash.
                        if (oldState != state && oldState > 0 && oldState <= 6 && state > 0 && state <= 6) {
                            flashTimer = 5;
                        }
                    }
                }
            }
        }
    }


    /**
     * Ends a session without scoring. Time is added and progress saved only when the model reports
     * it is not finished. The next screen depends on returnToMenu and customGame, and the loop is
     * stopped during the switch.
     */
    private void endSession() {
        if (!returnToMenu) {
            playSound(0, settings[0] == 1);
        }
        stopThread();
        scene.freeImages();
        gameState.suspend();
        if (!gameState.finished) {
            playTime += gameState.takeTime();
            saveProgress();
        }
        lastKey = 0;
        // After a session, state 8 is shown when returning to the menu, 22 after a custom game
        // and otherwise 23. A fresh scene and currentImage = -1 make the next frame reload
        // its images.
        if (returnToMenu) {
            state = 8;
        } else if (customGame) {
            state = 22;
        } else {
            state = 23;
        }
        scene = new UiScene("m.n");
        currentImage = -1;
        pendingAction = 0;
        startThread();
    }

    /**
     * Scores a finished round. Each player's key is second stat * 256 + first stat, so stats (40,
     * 2) give 552 and the second stat dominates. When not finished, result 0 adds a win and player
     * 0's first stat to the score, and any other result adds a loss. When player 0 ranks first,
     * stars and streak rise, and otherwise the streak drops toward 0.
     */
    private void finishRound() {
        stopThread();
        scene.freeImages();
        gameState.suspend();
        sessionStats = gameState.getStats();
        int[] keys = new int[3];
        for (int i = 0; i < 3; i++) {
            if (sessionStats[i * 2 + 1] < 0) {
                sessionStats[i * 2 + 1] = 0;
            }
            keys[i] = sessionStats[i * 2 + 1] * 256 + sessionStats[i * 2];
        }
        ranking = UiScene.sortIndices(keys);
        scored = false;
        if (!gameState.finished) {
            playTime += gameState.takeTime();
            if (gameState.getResult() == 0) {
                winCount++;
                scoreTotal += sessionStats[0];
            } else {
                lossCount++;
            }
            if (ranking[0] == 0) {
                // ranking[1] and ranking[2] index stars through "- 1", so when
                // ranking[0] is 0 they must be 1 or 2. The first gains 2 stars, the second
                // gains 1, and both are capped at 20.
                stars[ranking[1] - 1] += 2;
                stars[ranking[2] - 1]++;
                if (stars[ranking[1] - 1] > 20) {
                    stars[ranking[1] - 1] = 20;
                }
                if (stars[ranking[2] - 1] > 20) {
                    stars[ranking[2] - 1] = 20;
                }
                scored = true;
                if (streak < 10) {
                    streak++;
                }
            } else if (streak > 0) {
                streak--;
            }
        }
        // The game is dropped and the save cleared, so the menu has nothing to resume after the
        // results.
        gameState = null;
        savedState = null;
        saveProgress();
        animState = 0;
        // State 16 shows the results. animState 0 makes runAnimation start from its reset step.
        state = 16;
        scene = new UiScene("m.n");
        currentImage = -1;
        pendingAction = 0;
        startThread();
    }

    /**
     * Input is consumed on every game frame, so a key or button counts once. The model's answer
     * becomes the request that drawScene handles next frame.
     */
    private void stepGame(int keyAction, int keyCode) {
        pendingAction = gameState.actionFor(keyAction);
        lastKey = 0;
        hoverIndex = -1;
        pointerDown = false;
        softKeyPressed = false;
        rightKeyPressed = false;
    }


    /**
     * Stops the loop, and when a game is on screen, suspends it and saves its elapsed time.
     */
    public void pauseGame() {
        stopThread();
        paused = true;
        lastKey = 0;
        if (gameState != null && phase == 1) {
            gameState.suspend();
            playTime += gameState.takeTime();
            saveProgress();
        }
    }

    /**
     * Resumes the model only when a game is on screen, then restarts the loop.
     */
    public void resumeGame() {
        paused = false;
        if (gameState != null && phase == 1) {
            gameState.resume();
        }
        startThread();
    }

    private void exitGame() {
        midlet.notifyDestroyed();
    }


    /**
     * Each call makes a new thread. The previous one, if still looping, sees that gameThread no
     * longer matches and exits.
     */
    public void startThread() {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Does not wait for the thread. It leaves after finishing the frame it is in.
     */
    public void stopThread() {
        running = false;
        gameThread = null;
    }

    /**
     * Loops until gameThread points elsewhere, so every frame is refresh plus a sleep that fills
     * up frameDelay. Exceptions end the loop silently.
     */
    public void run() {
        Thread thread = Thread.currentThread();
        try {
            while (thread == gameThread) {
                long t0 = System.currentTimeMillis();
                refresh();
                long elapsed = System.currentTimeMillis() - t0;
                if (elapsed < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsed);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void setSavedState(byte[] data) {
        savedState = data;
    }

    public byte[] getSavedState() {
        return savedState;
    }

    /**
     * The field order here must match loadProgress exactly: 3 settings bytes, 8 hint bytes, 2
     * star bytes, play time in seconds, three shorts, the streak byte, then the order bytes and
     * the saved game. writeShort keeps only the low 16 bits of each counter.
     */
    public void saveProgress() {
        // Buffer for one progress record.
        DataStream ds = new DataStream(1024);
        for (int i = 0; i < settings.length; i++) {
            ds.writeByte((byte) settings[i]);
        }
        for (int i = 0; i < hintsSeen.length; i++) {
            ds.writeByte(hintsSeen[i]);
        }
        for (int i = 0; i < 2; i++) {
            ds.writeByte((byte) stars[i]);
        }
        // Stored as whole seconds.
        ds.writeInt((int) (playTime / 1000L));
        ds.writeShort(winCount);
        ds.writeShort(lossCount);
        ds.writeShort(scoreTotal);
        ds.writeByte((byte) streak);
        ds.writeBytes(order);
        ds.writeBytes(savedState);
        byte[] record = ds.toByteArray();
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            // setRecord needs record 1 to exist, so an empty store first gets an empty record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(1, record, 0, record.length);
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Settings and the saved game are left untouched. order gets a fresh copy of defaultOrder.
     */
    private void resetProgress() {
        for (int i = 0; i < hintsSeen.length; i++) {
            hintsSeen[i] = 0;
        }
        for (int i = 0; i < 2; i++) {
            stars[i] = 0;
        }
        order = null;
        order = new byte[defaultOrder.length];
        for (int i = 0; i < defaultOrder.length; i++) {
            order[i] = defaultOrder[i];
        }
        playTime = 0L;
        winCount = 0;
        lossCount = 0;
        scoreTotal = 0;
        streak = 0;
    }

    /**
     * Reads record 1. A missing or unreadable store, or a record shorter than 38 bytes, is treated
     * as a first run: defaults are set, a fresh record is written, the language screen (state 14)
     * is chosen and false is returned. Otherwise the fields are read in the order saveProgress
     * writes them.
     */
    private boolean loadProgress() {
        byte[] rec = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() != 0) {
                rec = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        if (rec == null || rec.length < 38) {
            settings[0] = 1;
            settings[1] = 0;
            settings[2] = 0;
            resetProgress();
            saveProgress();
            state = 14;
            firstRun = true;
            return false;
        }
        DataStream ds = new DataStream(rec);
        for (int i = 0; i < settings.length; i++) {
            settings[i] = ds.readByte();
        }
        for (int i = 0; i < hintsSeen.length; i++) {
            hintsSeen[i] = ds.readFlag();
        }
        for (int i = 0; i < 2; i++) {
            stars[i] = ds.readByte();
        }
        // Seconds are turned back into milliseconds.
        playTime = ds.readInt() * 1000L;
        winCount = ds.readInt16();
        lossCount = ds.readInt16();
        scoreTotal = ds.readInt16();
        streak = ds.readByte();
        byte[] orderData = ds.readBytes();
        // order is given its own array of the stored length.
        order = new byte[orderData.length];
        for (int i = 0; i < orderData.length; i++) {
            order[i] = orderData[i];
        }
        savedState = ds.readBytes();
        return true;
    }


    /**
     * If loading fails, the frame stays null.
     */
    private void loadImageSheet(int index) {
        try {
            String file = "/img/";
            // Sheet index 0 loads "/img/a.png", index 1 "/img/b.png", and so on.
            file += (char) ('a' + index) + ".png";
            scene.frames[index] = Image.createImage(file);
        } catch (Exception e) {
        }
    }

    private void loadBackground(String path) {
        try {
            scene.image = Image.createImage(path);
        } catch (Exception e) {
        }
    }

    /**
     * Loads the sheet that the state needs and does nothing when it is already loaded. For state 7
     * it also loads the language-specific background and buy link, with the loop stopped while
     * they load.
     */
    private void enterScreen(int nextState) {
        if (nextState != 7) {
            shownLinkedGame = -1;
        }
        // The background is reloaded only when entering state 7 for a game other than the one
        // last shown; leaving state 7 resets shownLinkedGame, so the next visit reloads it.
        // Resetting currentImage forces the sheet below to reload too.
        if (nextState == 7 && linkedGame != shownLinkedGame) {
            stopThread();
            scene.image = null;
            String file = "/m/";
            if (settings[2] == 0) {
                file += "g1.png";
            } else {
                file += "g2.png";
            }
            loadBackground(file);
            loadBuyUrl();
            startThread();
            currentImage = -1;
            shownLinkedGame = linkedGame;
        }
        if (imageForState[nextState] == currentImage) {
            return;
        }
        // All frames are released before System.gc, so the old sheet can be collected before the
        // new one is loaded.
        if (nextState != 7) {
            for (int i = 0; i < scene.frames.length; i++) {
                scene.frames[i] = null;
            }
        }
        for (int i = 0; i < scene.frames.length; i++) {
            scene.frames[i] = null;
        }
        System.gc();
        currentImage = imageForState[nextState];
        loadImageSheet(imageForState[nextState]);
    }

    /**
     * Prepares play. Input and soft key flags are cleared, the game scene "a.l" replaces the menu
     * images, and sound is released. The static BoardView tables are filled from hotspot groups
     * 10, 6, 12, 17, 42 and 45 only when still null, so later games reuse them. isNewGame then
     * decides between a fresh model, one rebuilt from savedState, or resuming the current one.
     */
    private void startGame(boolean isNewGame) {
        pendingAction = 0;
        lastKey = 0;
        softKeyPressed = false;
        rightKeyPressed = false;
        UiScene.loaded = false;
        scene.freeImages();
        scene.load("a.l");
        playSound(0, false);
        if (BoardView.nodePositions == null) {
            BoardView.nodePositions = new int[26][3];
            int[][] positions = scene.readHotspots(null, 10, 0, 0, 0);
            for (int i = 0; i < 26; i++) {
                BoardView.nodePositions[i][0] = positions[i][0];
                BoardView.nodePositions[i][1] = positions[i][1];
                // Node positions take x and y from the hotspots and the third value from
                // levelThresholds.
                BoardView.nodePositions[i][2] = levelThresholds[i];
            }
        }
        if (BoardView.slotPositions == null) {
            BoardView.slotPositions = scene.readHotspots(null, 6, 0, 0, 0);
        }
        if (BoardView.labelPositions == null) {
            BoardView.labelPositions = scene.readHotspots(null, 12, 0, 0, 0);
        }
        if (BoardView.menuOffsets == null) {
            BoardView.menuOffsets = scene.readHotspots(null, 17, 0, 0, 0);
        }
        if (BoardView.buttonOffsets == null) {
            BoardView.buttonOffsets = scene.readHotspots(null, 42, 0, 0, 0);
        }
        if (BoardView.unitSlots == null) {
            BoardView.unitSlots = scene.readHotspots(null, 45, 0, 0, 0);
        }
        if (isNewGame) {
            gameState = new GameState(this, null, layoutMode, playerNames, customGame);
        } else if (gameState == null) {
            gameState = new GameState(this, null, layoutMode, savedState);
        } else {
            gameState.resume();
        }
    }

    /**
     * Puts the animation into its wait step, which moves to nextState once delay milliseconds have
     * passed.
     */
    private void startAnim(int delay, int nextState) {
        animState = 1;
        this.animDelay = delay;
        this.animNext = nextState;
        animStart = System.currentTimeMillis();
    }

    // Steps the result animation; state 1 waits animDelay ms before moving to animNext.
    private void runAnimation(Graphics g) {
        // Both values are read before the switch, so sessionStats and ranking must already be
        // filled (by finishRound) before state 16 draws.
        int slideValue = sessionStats[ranking[activeIndex] * 2 + 1];
        int upValue = sessionStats[ranking[activeIndex] * 2];
        switch (animState) {
            // Reset step: offsets are cleared, the active position starts at 2 (last ranked),
            // nothing is cleared yet, and after 500 ms the first slide opens.
            case 0:
                animOffset[0] = 0;
                animOffset[1] = 0;
                activeIndex = 2;
                animOpenA = false;
                animOpenB = false;
                for (int i = 0; i < 3; i++) {
                    cleared[i] = false;
                }
                startAnim(500, 3);
                break;
            case 1:
                if (System.currentTimeMillis() - animStart > animDelay) {
                    animState = animNext;
                }
                break;
            case 2:
                startAnim(500, 3);
                break;
            case 3:
                animOpenA = true;
                animState = 4;
                break;
            case 4:
                // The first offset moves one unit per frame toward the active player's second
                // stat, so a value of 3 takes three frames and a negative value counts down.
                if (animOffset[0] != slideValue) {
                    if (slideValue < 0) {
                        animOffset[0]--;
                    } else {
                        animOffset[0]++;
                    }
                } else {
                    startAnim(500, 5);
                }
                break;
            case 5:
                animOpenB = true;
                startAnim(100, 6);
                break;
            case 6:
                // The second offset moves the same way toward the first stat. The last player
                // (position 0) skips the pause.
                if (animOffset[1] != upValue) {
                    if (upValue < 0) {
                        animOffset[1]--;
                    } else {
                        animOffset[1]++;
                    }
                } else if (activeIndex == 0) {
                    animState = 7;
                } else {
                    startAnim(500, 7);
                }
                break;
            case 7:
                // Marks the active player done and closes both parts before the next one.
                cleared[activeIndex] = true;
                animOpenA = false;
                animOpenB = false;
                animOffset[0] = 0;
                animOffset[1] = 0;
                if (activeIndex == 0) {
                    animState = 8;
                } else {
                    startAnim(500, 8);
                }
                break;
            case 8:
                // Position 0 ends the animation. Otherwise the next position repeats from step 2.
                if (activeIndex == 0) {
                    animState = 100;
                } else {
                    activeIndex--;
                    animState = 2;
                }
                break;
            case 100:
                // Final step: every player is shown cleared and the machine idles at 101.
                animOpenA = false;
                animOpenB = false;
                for (int i = 0; i < 3; i++) {
                    cleared[i] = true;
                }
                animState = 101;
                break;
            default:
                break;
        }

    }

    /**
     * Result is in 0..i-1. For example, nextInt -7 with i = 5 gives 7 % 5 = 2. i must not be 0,
     * because % 0 throws ArithmeticException.
     */
    public static int randomInt(int i) {
        int j = random.nextInt();
        return (j <= 0 ? -j : j) % i;
    }

    /**
     * The first four values are the panel rectangle from layout slots 83..85, centred
     * horizontally. With layout mode 5, slot 83 is 20, so a 240 pixel screen gives a 200 pixel
     * wide panel at x 20.
     */
    public void showInfoPanel(int textIndex) {
        scene.setConfig(new int[]{stageValue(83), stageValue(84), screenWidth - stageValue(83) * 2, screenHeight - stageValue(84) - stageValue(85),
                1, 0, 0, 3, 3, 1, 3, 2,
                stageValue(86), 5, textIndex, 3, 3, 3});
    }

    /**
     * Same layout as the info panel, taken from slots 87..90.
     */
    public void showHelpPanel(int textIndex) {
        scene.setConfig(new int[]{stageValue(87), stageValue(88), screenWidth - stageValue(87) * 2, screenHeight - stageValue(88) - stageValue(89),
                1, 0, 0, 3, 3, 1, 3, 2,
                stageValue(90), 5, textIndex, 3, 3, 3});
    }

    /**
     * Unlike the other panels, the right margin comes from its own slot 93, so the panel need not
     * be centred.
     */
    public void showMenuPanel(int textIndex) {
        scene.setConfig(new int[]{stageValue(91), stageValue(92), screenWidth - stageValue(91) - stageValue(93) , screenHeight - stageValue(92) - stageValue(94),
                1, 0, 0, 3, 3, 1, 3, 2,
                stageValue(95), 5, textIndex, 3, 3, 3});
    }

    private void startSound(String priority) {
        SoundManager.enabled = enabled;
        sound = new SoundManager(midlet, this, soundPaths);
        sound.setPriority(priority);
    }

    /**
     * When not allowed, the player is released instead, which silences whatever is playing.
     */
    private void playSound(int soundIndex, boolean allowed) {
        if (!allowed) {
            this.sound.releasePlayer();
            return;
        }
        this.sound.play(soundIndex, soundRepeats[soundIndex]);
    }

    /**
     * Edges count as inside, so a button at x 5 with width 40 covers x 5..45. The first matching
     * button wins.
     */
    private int hitButton(int x, int y) {
        for (int i = 0; i < buttonRects.length; i++) {
            if (x >= buttonRects[i][0] && y >= buttonRects[i][1]
                    && x <= buttonRects[i][0] + buttonRects[i][2]
                    && y <= buttonRects[i][1] + buttonRects[i][3]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A press outside every button clears pointerDown. A press on a button records the held
     * action, which comes from hoverIndex because pointerDown is already true.
     */
    protected void pointerPressed(int x, int y) {
        if (!touchEnabled) {
            return;
        }
        pointerX = x;
        pointerY = y;
        hoverIndex = hitButton(x, y);
        pressedIndex = hoverIndex;
        if (hoverIndex < 0) {
            pointerDown = false;
        } else {
            pointerDown = true;
            if (lastKeyAction == -1) {
                lastKeyAction = keyToAction(lastKey);
            }
        }
    }

    protected void pointerDragged(int x, int y) {
        if (!touchEnabled) {
            return;
        }
    }

    /**
     * The held action is cleared and the model is told about the release. When a button was held,
     * the hit test is redone at the release point, and pointerDown stays set, so that button acts
     * on the next frame until the frame code clears it.
     */
    protected void pointerReleased(int x, int y) {
        if (!touchEnabled) {
            return;
        }
        lastReleaseKey = -1;
        lastKeyAction = -1;
        if (gameState != null) {
            gameState.releaseKey();
        }
        if (pointerDown) {
            hoverIndex = hitButton(x, y);
            pressedIndex = hoverIndex;
            pointerX = x;
            pointerY = y;
        }
    }
}
