/*
 * Holds the state of a game screen canvas: a random source, images, counters, menu and choice
 * bytes, arrays of the hero, monsters, actors, bullets and effects, plus map layers and camera
 * data. The constructor sets starting values and gives three sprites fixed-size frame tables. It
 * then builds a Device from the renderer's midlet and loads SMS data and strings from files chosen
 * by Device.getChannel().
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameConfig {

    public Random random = new Random();

    private GameScreen renderer;

    private Image[] iconImages = new Image[10];
    private Image bannerImage;

    public int tickCount = 0;
    /**
     * Six counters that all start at zero.
     */
    private int[] counters = {0, 0, 0, 0, 0, 0};
    private boolean busy = false;

    public byte[] animFrames = new byte[5];
    public byte currentSlot = 0;
    public byte menuPhase = 0;
    public byte[][][] choices = new byte[5][5][3];

    private int[] counters2 = new int[4];
    public PlayerState player;

    /**
     * The object arrays start at length zero, so loops over them run no times instead of failing
     * on null.
     */
    Monster[] enemies = new Monster[0];

    private Actor[] actors = new Actor[0];
    private Actor[] actorsB = new Actor[0];
    private Actor cursor = new Actor();
    private Actor[] effects2 = new Actor[0];
    private Actor[] bullets = new Actor[0];
    private Actor[] effects3 = new Actor[0];
    private Actor mapSprite;

    private Actor effectSprite = new Actor();
    private GameObject[] hostiles = new GameObject[0];
    private GameObject[] effects = new GameObject[0];
    private Actor effectState = new Actor();
    private GameObject[] effectList = new GameObject[0];
    private Actor menuPanel = null;

    private short[][][] mapLayers;
    private short[][] backgroundLayers;
    private short[][] foregroundLayers;
    private short[][] layer0Data;
    private int[][] cameraOffsets;
    private short[][] layer4Data;
    private int[] cameraPos = new int[2];
    /**
     * These two arrays are static, so every instance shares the same camera position and bounds.
     */
    private static int[] cameraPos2 = new int[2];
    private static int[] cameraBounds = new int[4];

    private Image[][] effectImages = new Image[10][];
    private Image[][] tileImages = new Image[60][];

    private int currentAction = 0;
    private SoundPlayer mediaCache = new SoundPlayer();
    private Object[] pool = new Object[10];
    private int[] bounds = new int[4];
    private int animStep = 0;

    int[] actionCodes2 = {40, 33};
    private int defaultAction = 0;
    public byte[] modes = new byte[2];
    private int[] anchor = new int[2];
    private int[] bounds2 = new int[4];
    private boolean pending = false;
    private int hudOffsetY = 80;
    private int[] dialogueFlags = new int[21];
    private int[][] cursorPositions = new int[2][3];
    private int currentMusic = -1;
    private int levelIndex;
    private int[] actionCodes = new int[34];
    private String phoneNumber;
    private byte cursorItem;
    private byte[] colors;
    private boolean callSucceeded;
    private boolean active;
    private Device requester;
    private int[] resultData;
    private int selectedIndex;

    public int level;
    private int maxLevels;
    private Image[] numbers;
    public Image bigImage;
    public Image[][] characterImages;

    /**
     * The shared state array: indices 0 to 99 by number, 100 to 107 cleared at boot.
     */
    public short[] vars = new short[108];
    public int[] stateValues = new int[30];
    public int currentMap = 0;
    private int subStage = 0;
    private int targetLevel = 0;
    public int[] menuChoice = new int[1];
    private int lastMap = 0;
    private boolean inputLocked = false;
    private boolean transitioning = false;
    private boolean scriptEnded = false;
    private int questState = 0;
    private int cleared = 0;
    private int resetTimer = 0;
    private int[] stunTimer = new int[1];
    private int[] attackTimer = new int[2];
    private int pauseTimer = 0;
    private int[] activeScript = new int[1];
    private int[] pendingQueue = new int[0];
    /**
     * One row per script id: runs left, kind, text entry, priority. No file holds the rows, so
     * every script starts off.
     */
    private byte[][] eventTable = new byte[168][4];
    private static String[] noLabels = {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    /**
     * Text groups [group][entry][line][0]; group 1 entry 0 holds the label rows. No file holds the
     * texts, so every entry is empty.
     */
    public String[][][][] textTable = {{{{""}}},
        {{noLabels, noLabels, noLabels, noLabels, noLabels, noLabels, noLabels, noLabels, noLabels,
            noLabels, noLabels, noLabels, noLabels}},
        {{{""}, {""}}}, {{{""}}}, {{{""}}}, {{{""}}}, {{{""}}}, {{{""}}}, {{{""}}}};
    /**
     * Stays null: the loading tips are drawn only when present.
     */
    public String[][] messages;
    public int[][] chargeProgress;
    private String[][] smsStrings;
    private int chargeIndex = 0;
    private int screenState = 0;
    public int stepValue = 0;
    private int chargeExtra = 0;
    private int chargeExtraDefault = 0;
    private String[][] music = null;
    private int pageSize = 10;
    public byte[] itemKinds = {21, 22, 23, 24, 25};
    private byte[] slotActions = {27, 28};
    private byte[] tileKinds = {2, 6, 20, 26, 30, 31, 33};
    private byte[] choiceOffsets = {0, 1, 2, 3};
    private byte[] scriptA = {1, 2, 3, 4, 5, 7, 8, 6};
    private byte[] scriptB = {1, 3, 4, 5, 7, 8, 6};
    public byte[] statIcons = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    public byte[][] partyData = new byte[30][9];
    private int[] expPoints = new int[30];
    public int[] weaponPower = new int[30];
    public short[][] baseStats = new short[10][1];
    public int[] baseDamage = new int[5];
    private byte[] roleData = {0};
    private byte[] slotKinds = {12};
    private byte[] skillTypes = {12, 15, 17, 18};
    private byte[] stockList = {12};
    private byte[] skillIds = new byte[0];
    public byte[] itemIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    private byte[] hitBytes = {0, 1, 2};
    public int[] itemCounts = new int[30];
    /**
     * Save slots of the four lists; with itemCounts they take 112 ints.
     */
    private int spawnBytesLen = 30;
    private int itemBytesLen = 18;
    private int trapBytesLen = 18;
    private int flagBytesLen = 16;
    private int maxListSize = 30;
    private int[] spawnTimers = new int[30];
    private int[] baseValues = new int[18];
    public byte[][][][] mapObjects = new byte[22][0][][];

    private byte[][] roomTable = null;
    private byte[][][] zoneEvents = null;
    private byte[][][][] arrowData = null;
    private byte[][] visited = null;
    private byte[][][] tileData;
    private byte[][] spawnFlags;
    private int musicId = 0;
    private int tmpMap = 0;
    private int mapId = 0;
    private int hitZone = -1;
    private int startX = 0;
    private int startY = 0;
    private int cellX = 0;
    private int cellY = 0;
    private int spawnCol = 0;
    private int spawnRow = 0;
    private int scaleX = 320;
    private int scaleY = 200;
    private int motionMode = 0;
    private byte[] spawnPoints = new byte[0];
    private int result = 0;
    private boolean specialPhase = false;
    private int[] buffState = new int[1];
    private boolean damageDisabled = false;
    private int moveDelay = 0;
    private boolean forced = false;

    public int frameDelay = 80;
    public byte[] enchantIcons = new byte[18];
    public byte[] itemIcons = new byte[30];
    public byte[] weaponIcons = new byte[10];
    public int payPage = 0;
    public String[] payIntro = new String[0];

    public GameScreen2(GameScreen renderer) {
        int[] initialValues = {1200000, 1200000, 1200000, 1200000, 1200000};
        phoneNumber = "";
        cursorItem = 0;
        colors = new byte[]{41, 45, 43, 44};
        callSucceeded = false;
        active = true;
        resultData = new int[3];
        // Starts at -1, which is outside any array index.
        selectedIndex = -1;
        level = 0;
        maxLevels = 3;
        numbers = new Image[10];
        bigImage = null;
        characterImages = new Image[3][2];
        // Must be assigned before the Device is built below, because that call reads
        // renderer.midlet and would throw on a null renderer.
        this.renderer = renderer;
        // Each frame table gets a fixed row count (16, 12 and 30) with 12 ints per row.
        cursor.path = new int[16][12];
        effectSprite.path = new int[12][12];
        effectState.path = new int[30][12];
        // A new instance has no value in requester yet, so this branch always runs in the
        // constructor.
        if (requester == null) {
            requester = new Device(this.renderer.midlet);
        }
        // SMS resources depend on the distribution channel
        if (Device.getChannel() == 0) {
            // Channel 0 loads the qq files and returns early, so the channel 1 check is skipped.
            chargeProgress = ResourceLoader.loadData("/data/data/smsData_qq.mid");
            smsStrings = ResourceLoader.loadStrings("/data/data/smsString_qq.mid");
            return;
        }
        // Channel 1 loads the mdo files. Any other channel leaves smsData and smsStrings
        // unassigned by this constructor.
        if (Device.getChannel() == 1) {
            chargeProgress = ResourceLoader.loadData("/data/data/smsData_mdo.mid");
            smsStrings = ResourceLoader.loadStrings("/data/data/smsString_mdo.mid");
        }
    }
}
