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
