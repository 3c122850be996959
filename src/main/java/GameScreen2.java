/*
 * Holds the state of a game screen canvas: a random source, images, counters, menu and choice
 * bytes, arrays of the hero, monsters, actors, ambient nodes and items, plus map layers and camera
 * data. The constructor sets starting values and gives three sprites fixed-size frame tables. It
 * then builds a Device from the renderer's midlet and loads SMS data and strings from files chosen
 * by Device.getChannel().
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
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

    private int[] frameCounters = new int[4];

    public PlayerState player;

    /**
     * The object arrays start at length zero, so loops over them run no times instead of failing
     * on null.
     */
    Monster[] enemies = new Monster[0];

    private Actor[] actors = new Actor[0];

    private Actor[] hazards = new Actor[0];

    private Actor cursor = new Actor();

    private Actor[] eventActors = new Actor[0];

    private Actor[] ambientNodes = new Actor[0];

    private Actor[] ambientEffects = new Actor[0];

    private Actor mapSprite;

    private Actor effectSprite = new Actor();

    private GameObject[] mapItems = new GameObject[0];

    private GameObject[] placedItems = new GameObject[0];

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
    private static int[] entryPoint = new int[2];

    private static int[] cameraBounds = new int[4];

    private Image[][] effectImages = new Image[10][];

    private Image[][] tileImages = new Image[60][];

    private int currentAction = 0;

    private SoundPlayer mediaCache = new SoundPlayer();

    private Object[] musicTracks = new Object[10];

    private int[] bounds = new int[4];

    private int animStep = 0;

    int[] screenStates = {40, 33};

    private int defaultAction = 0;

    public byte[] modes = new byte[2];

    private int[] anchor = new int[2];

    private int[] scratchBox = new int[4];

    private boolean pending = false;

    private int hudOffsetY = 80;

    private int[] dialogueFlags = new int[21];

    private int[][] musicState = new int[2][3];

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
     * One row per script id: runs left, kind, text entry, priority. No file holds the rows: each id
     * gets the kind its handlers take it as (8: the reward texts 1-11 and 161; 1: the dialogues whose
     * ends open the shop and the enchanter; 9: the yes/no prompts; 11-13: the kill-time, level-up
     * and weapon level-up screens; 7: 159, which loading a scene marks, on at boot, with column 3
     * at 1 so the scene's own script runs); every other id is an effect (kind 0), on text entry 0.
     */
    private byte[][] eventTable = new byte[168][4];
    {
        int[][] kinds = {{8, 1, 11}, {8, 161, 161}, {1, 24, 29}, {1, 31, 31}, {1, 39, 39}, {1, 156, 158},
            {9, 116, 125}, {9, 128, 129}, {9, 160, 160}, {11, 130, 130}, {12, 92, 92}, {13, 93, 93},
            {7, 159, 159}};
        for (int i = 0; i < kinds.length; i++) {
            for (int id = kinds[i][1]; id <= kinds[i][2]; id++) eventTable[id][1] = (byte) kinds[i][0];
        }
        eventTable[159][0] = -1;
        eventTable[159][3] = 1;
    }

    private static String[] noLabels = {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };

    /**
     * Text groups [group][entry][line][0]; group 1 entry 0 holds the label rows. No file holds the
     * texts, so every entry is empty.
     */
    public String[][][][] textTable = {{{{""}}, {{""}}},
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

    private byte[] shopPages = {27, 28};

    private byte[] pauseMenuEntries = {30, 31, 33, 26, 2, 6, 20};

    private byte[] choiceOffsets = {0, 1, 2, 3};

    private byte[] titleMenu = {1, 2, 3, 4, 5, 7, 8, 6};

    private byte[] shortTitleMenu = {1, 3, 4, 5, 7, 8, 6};

    public byte[] codexPages = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    public byte[][] partyData = new byte[30][9];

    private int[] expPoints = new int[30];

    public int[] weaponPower = new int[30];

    /**
     * Each weapon type's attack, and the per cent of it that each weapon level (0 to 4) gives:
     * placeholder values, the real tables are not known; with zeros every weapon was worth nothing.
     */
    public short[][] baseStats = {{10}, {20}, {30}, {40}, {50}, {60}, {70}, {80}, {90}, {100}};

    public int[] baseDamage = {100, 120, 140, 160, 180};

    private byte[] roleData = {0};

    private byte[] heldItems = {12};

    private byte[] buyList = {12, 15, 17, 18};

    private byte[] stockList = {12};

    private byte[] sellList = new byte[0];

    public byte[] enchantIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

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

    /**
     * Buy prices by item id (weapons at 18 + type) and enchant base prices by enchant id:
     * placeholder values, the real tables are not known; with zeros everything was free.
     */
    private int[] buyPrices = {5000, 20000, 10000, 1000, 500, 500, 300, 300, 500, 0, 0, 0, 50, 150, 300, 100, 300, 100,
            500, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 0, 0};

    private int[] enchantPrices = {100, 100, 100, 100, 100, 100, 200, 200, 200, 200, 200, 200, 300, 300, 300, 300, 300, 300};

    /**
     * The special weapons on offer by area: [area][offer] = {{room}, {tile x, tile y, item (18 +
     * weapon type), taken, charge (5: one of the three of areas 1, 16 and 18; 6: this room's),
     * action, attack per cent, enchant 1 to 3}}. Placeholders of the plainest kind: level 0's
     * second room and the first rooms of areas 1, 16 and 18.
     */
    public byte[][][][] mapObjects = new byte[22][0][][];
    {
        mapObjects[0] = new byte[][][] {{{1}, {10, 1, 20, 0, 6, 0, 125, 1, 2, 3}}};
        mapObjects[1] = new byte[][][] {{{0}, {10, 1, 21, 0, 5, 0, 120, 4, 5, 6}}};
        mapObjects[16] = new byte[][][] {{{0}, {10, 1, 23, 0, 5, 0, 120, 4, 5, 6}}};
        mapObjects[18] = new byte[][][] {{{0}, {10, 1, 25, 0, 5, 0, 120, 4, 5, 6}}};
    }

    private byte[][] roomTable = null;

    private byte[][][] zoneEvents = null;

    private byte[][][][] arrowData = null;

    private byte[][] visited = null;

    private byte[][][] tileData;

    private byte[][] spawnFlags;

    private int moduleId = 0;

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
        // Channel 1 loads the mdo files. Any other channel leaves chargeProgress and smsStrings
        // unassigned by this constructor.
        if (Device.getChannel() == 1) {
            chargeProgress = ResourceLoader.loadData("/data/data/smsData_mdo.mid");
            smsStrings = ResourceLoader.loadStrings("/data/data/smsString_mdo.mid");
        }
    }


    /*
 * Drives a menu-heavy screen: each call to update() reads pending status flags through getStatus,
 * changes the screen state, and then advances several counters. The current top-level state is
 * screenStates[0], and modes[0] picks a sub-state inside it. The confirm/back handlers move
 * between states with pushInt and pushByte, usually handing them the previous entry at index 1.
 * The menu flows keep their position in per-slot arrays: animFrames holds the step of the active
 * slot, menuPhase holds which message or outcome that step shows, choices holds the highlighted
 * row, and vars[8] holds the quantity being chosen. After the dispatch, and whatever state is
 * active, the method also counts down vars[3] and vars[29] and advances the playTime counters.
 */
    /**
 * Extends GameConfig, whose inherited members this class reads and writes directly: vars, status
 * flags, item tables, the player's pools and the music calls.
 */
    /**
     * Steps one tick of input handling and timers. Calls arrive with status flags already set, and
     * each handler resets the flags it consumed, so one press is not handled again on the next
     * call.
     */
    public final void update() {
        // State 29 reacts only to status -7. Clearing it brings back defaultAction and, when
        // currentMusic is not negative, restarts that track.
        if (this.screenStates[0] == 29) {
            if (getStatus(-7) == 1) {
                setStatus(-7, 0);
                this.screenStates[0] = this.defaultAction;
                if (this.currentMusic >= 0) playMusic(this.currentMusic, -1);
            }
        } else if (!this.inputLocked) {
            // While vars[44] is positive, the normal dispatch is skipped. The script advances only
            // when vars[47] is positive and vars[68] is 0.
            if (this.vars[44] > 0) {
                if (this.vars[47] > 0 && this.vars[68] == 0)
                    advanceScript();
            } else {
                // Only states 4, 7, 27 and 42 have handlers here; any other value of
                // screenStates[0] goes straight to the counters at the end.
                switch (this.screenStates[0]) {
                    case 4:
                        // processSelection runs before every state-4 mode handler, so those
                        // handlers see the selection it leaves behind.
                        processSelection();
                        switch (this.modes[0]) {
                            case 1:
                                // Nothing happens in mode 1 unless vars[73] is 1; the sign of
                                // vars[34] then chooses titleMenu (positive) or shortTitleMenu (zero or
                                // negative).
                                if (this.vars[73] == 1) if (this.vars[34] > 0) {
                                    handleTitleMenu(this.titleMenu);
                                } else {
                                    handleTitleMenu(this.shortTitleMenu);
                                }
                                break;
                            case 3:
                                // Statuses -3/102 set SoundPlayer option 1 to false and -4/104 set
                                // it to true. Each change is saved at once, and all statuses are
                                // reset so one press changes it only once.
                                if (getStatus(-3) == 1 || getStatus(102) == 1) {
                                    SoundPlayer.setOption((byte) 1, false);
                                    SoundPlayer.saveOptions();
                                    resetStatuses();
                                } else if (getStatus(-4) == 1 || getStatus(104) == 1) {
                                    SoundPlayer.setOption((byte) 1, true);
                                    SoundPlayer.saveOptions();
                                    resetStatuses();
                                }
                                // On -7 or -11, control goes back to the entries stored at index
                                // 1. The check of modes[0] comes after pushByte, so music resumes
                                // only when the restored mode is 1.
                                if (getStatus(-7) == 1 || getStatus(-11) == 1) {
                                    resetStatuses();
                                    pushInt(this.screenStates, this.screenStates[1]);
                                    pushByte(this.modes, this.modes[1]);
                                    if (this.modes[0] == 1)
                                        playMusic(this.musicState[0][0], -1);
                                }
                                break;
                            case 4:
                                // Pages vars[66] through 0..vars[67]-1 and wraps at both ends.
                                // With vars[67]=2, stepping down from 0 gives -1 and wraps to 1,
                                // and stepping up from 1 gives 2, which is more than 1, so it
                                // wraps to 0.
                                if (getStatus(102) == 1 || getStatus(-3) == 1) {
                                    resetStatuses();
                                    this.vars[66] = (short) (this.vars[66] - 1);
                                    if (this.vars[66] < 0)
                                        this.vars[66] = (short) (this.vars[67] - 1);
                                } else if (getStatus(-4) == 1 || getStatus(104) == 1) {
                                    resetStatuses();
                                    this.vars[66] = (short) (this.vars[66] + 1);
                                    if (this.vars[66] > this.vars[67] - 1)
                                        this.vars[66] = 0;
                                }
                                if (getStatus(-7) == 1 || getStatus(-11) == 1) {
                                    resetStatuses();
                                    pushInt(this.screenStates, this.screenStates[1]);
                                    pushByte(this.modes, this.modes[1]);
                                    if (this.modes[0] == 1)
                                        playMusic(this.musicState[0][0], -1);
                                }
                                break;
                            case 5:
                                // Mode 5 ignores status flags and leaves only when currentAction
                                // is -7, restoring the saved state and mode like modes 3 and 4.
                                if (this.currentAction == -7) {
                                    resetStatuses();
                                    pushInt(this.screenStates, this.screenStates[1]);
                                    pushByte(this.modes, this.modes[1]);
                                    if (this.modes[0] == 1)
                                        playMusic(this.musicState[0][0], -1);
                                }
                                break;

                            case 11:
                                // For a slot of type 22 on step 0, the preview images are rebuilt
                                // only when the highlighted entry differs from vars[46]. vars[46]
                                // keeps the entry last previewed, so the copy runs once per change
                                // of selection and not on every call.
                                if (this.itemKinds[this.currentSlot] == 22 && this.animFrames[this.currentSlot] == 0 && this.choices[this.currentSlot][0][0] != this.vars[46]) {
                                    this.vars[46] = (short) this.choices[this.currentSlot][0][0];
                                    // The group comes from partyData[roleData[entry]][1]; position
                                    // j of that skillTable row gives the source column in row 24
                                    // for each prizeIds[j].
                                    for (int j = 0; j < this.prizeIds.length; j++)
                                        this.tileImages[24][this.prizeIds[j]] = this.tileImages[24][this.skillTable[this.partyData[this.roleData[this.vars[46]]][1]][j]];
                                    setActorFrame(this.cursor, 11, 52, this.vars[13], this.vars[14], 1, 24, 1, 1, -1, 2, 0);
                                }
                                // Statuses -6, -5 and 103 all count as confirm here; each slot
                                // type then advances its own step.
                                if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
                                    resetStatuses();
                                    switch (this.itemKinds[this.currentSlot]) {
                                        case 22:
                                            switch (this.animFrames[this.currentSlot]) {
                                                case 0:
                                                    // When partyData[roleData[id]][0] is not positive,
                                                    // confirm does nothing, because the else belongs to
                                                    // the inner test. Otherwise an entry that is not the
                                                    // equipped id calls changeLevel and shows step 3
                                                    // with phase 0, while the equipped one shows step 3
                                                    // with phase 1.
                                                    if (this.partyData[this.roleData[this.choices[this.currentSlot][0][0]]][0] > 0) if (this.player.currentAction != this.roleData[this.choices[this.currentSlot][0][0]]) {
                                                        changeLevel(this.roleData[this.choices[this.currentSlot][0][0]]);
                                                        this.animFrames[this.currentSlot] = 3;
                                                        this.menuPhase = 0;
                                                    } else {
                                                        this.animFrames[this.currentSlot] = 3;
                                                        this.menuPhase = 1;
                                                    }
                                                    break;
                                                // Confirming the step-3 result goes back to the
                                                // list.
                                                case 3:
                                                    this.animFrames[this.currentSlot] = 0;
                                                    this.menuPhase = 0;
                                                    break;
                                            }
                                            break;
                                        case 23:
                                            switch (this.animFrames[this.currentSlot]) {
                                                case 0:
                                                    // Acts only for kinds 12..17 with a positive
                                                    // itemCounts entry; any other kind leaves the step
                                                    // unchanged. Kinds 12-14 need hp[0] below
                                                    // hp[1], kind 15 needs mp[0] below
                                                    // mp[1], kind 16 is always allowed, and kind 17
                                                    // needs currentMap not 0 and cleared not 1. An allowed
                                                    // kind moves to step 2; a refused one moves to step
                                                    // 3 with phase 1.
                                                    if (this.heldItems[this.choices[this.currentSlot][0][0]] >= 12 && this.heldItems[this.choices[this.currentSlot][0][0]] <= 17 && this.itemCounts[this.heldItems[this.choices[this.currentSlot][0][0]]] > 0) if (this.heldItems[this.choices[this.currentSlot][0][0]] >= 12 && this.heldItems[this.choices[this.currentSlot][0][0]] <= 14) {
                                                        if (this.player.hp[0] < this.player.hp[1]) {
                                                            this.animFrames[this.currentSlot] = 2;
                                                        } else {
                                                            this.animFrames[this.currentSlot] = 3;
                                                            this.menuPhase = 1;
                                                        }
                                                    } else if (this.heldItems[this.choices[this.currentSlot][0][0]] == 15) {
                                                        if (this.player.mp[0] < this.player.mp[1]) {
                                                            this.animFrames[this.currentSlot] = 2;
                                                        } else {
                                                            this.animFrames[this.currentSlot] = 3;
                                                            this.menuPhase = 1;
                                                        }
                                                    } else if (this.heldItems[this.choices[this.currentSlot][0][0]] == 16) {
                                                        this.animFrames[this.currentSlot] = 2;
                                                    } else if (this.heldItems[this.choices[this.currentSlot][0][0]] == 17) {
                                                        if (this.currentMap != 0 && this.cleared != 1) {
                                                            this.animFrames[this.currentSlot] = 2;
                                                        } else {
                                                            this.animFrames[this.currentSlot] = 3;
                                                            this.menuPhase = 1;
                                                        }
                                                    }
                                                    break;
                                                case 2:
                                                    // useConsumable runs on the second confirm, after
                                                    // step 0 has already checked the kind.
                                                    useConsumable(this.heldItems[this.choices[this.currentSlot][0][0]]);
                                                    // Kind 17 does not show a step-3 result. It resets
                                                    // the slot, returns to state 7 mode 0, clears busy,
                                                    // locks input, starts a flash and sets targetLevel to
                                                    // 1.
                                                    if (this.heldItems[this.choices[this.currentSlot][0][0]] == 17) {
                                                        this.animFrames[this.currentSlot] = 0;
                                                        this.menuPhase = 0;
                                                        pushInt(this.screenStates, 7);
                                                        pushByte(this.modes, 0);
                                                        this.busy = false;
                                                        this.inputLocked = true;
                                                        // When vars[90] is 1, entry 24 of roleModules,
                                                        // roleFrames, frameBoxes, roleActions and attackBoxes
                                                        // is copied into entry 0. player.posY is reduced by
                                                        // scale(50), vars[90] is cleared and
                                                        // player.path[19][1] is set to 80.
                                                        if (this.vars[90] == 1) {
                                                            this.roleModules[0] = this.roleModules[24];
                                                            this.roleFrames[0] = this.roleFrames[24];
                                                            this.frameBoxes[0] = this.frameBoxes[24];
                                                            this.roleActions[0] = this.roleActions[24];
                                                            this.attackBoxes[0] = this.attackBoxes[24];
                                                            this.player.posY -= scale(50);
                                                            this.vars[90] = 0;
                                                            this.player.path[19][1] = 80;
                                                        }
                                                        startFlash(2, 16, 2);
                                                        this.targetLevel = 1;
                                                        // This break leaves the step switch, so the step-3
                                                        // assignments below run only for kinds other than
                                                        // 17.
                                                        break;
                                                    }
                                                    this.animFrames[this.currentSlot] = 3;
                                                    this.menuPhase = 0;
                                                    break;
                                                case 3:
                                                    this.animFrames[this.currentSlot] = 0;
                                                    this.menuPhase = 0;
                                                    break;
                                            }
                                            break;
                                    }
                                }
                                // -7 and -11 are cleared one by one here instead of through
                                // resetStatuses, so any other pending status stays set.
                                if (getStatus(-7) == 1 || getStatus(-11) == 1) {
                                    setStatus(-7, 0);
                                    setStatus(-11, 0);
                                    switch (this.animFrames[this.currentSlot]) {
                                        // Leaving from step 0 returns to state 7 mode 0 and
                                        // rebuilds the prizeIds entries of tileImages row 0
                                        // from the skillTable row picked by player.nextState.
                                        case 0:
                                            pushInt(this.screenStates, 7);
                                            pushByte(this.modes, 0);
                                            playMusic(this.musicState[0][0], -1);
                                            this.busy = false;
                                            for (int j = 0; j < this.prizeIds.length; j++)
                                                this.tileImages[0][this.prizeIds[j]] = this.tileImages[0][this.skillTable[this.player.nextState][j]];
                                            break;
                                        case 1:
                                            this.animFrames[this.currentSlot] = 0;
                                            break;
                                        // Back from step 2 returns to step 1 for type-22 slots and
                                        // to step 0 for type-23 slots; step 3 has no back action.
                                        case 2:
                                            if (this.itemKinds[this.currentSlot] == 22)
                                                this.animFrames[this.currentSlot] = 1;
                                            if (this.itemKinds[this.currentSlot] == 23)
                                                this.animFrames[this.currentSlot] = 0;
                                            break;
                                    }
                                }
                                break;
                            case 12:
                                // For action 27, the quantity in vars[8] can change only on step 1
                                // with phase 0. The holding cap is 999 when itemCounts[2] is 1 and
                                // 10 otherwise, and vars[8] itself stays below 100.
                                if (this.shopPages[this.currentSlot] == 27 && this.animFrames[this.currentSlot] == 1 && this.menuPhase == 0) {
                                    if (getStatus(102) == 1 || getStatus(-3) == 1) {
                                        resetStatuses();
                                        // A single step down never takes the quantity below 1.
                                        if (this.vars[8] > 1) {
                                            this.vars[8] = (short) (this.vars[8] - 1);
                                        }
                                    } else if (getStatus(-4) == 1 || getStatus(104) == 1) {
                                        resetStatuses();
                                        byte type;
                                        type = this.buyList[this.choices[this.currentSlot][0][0]];
                                        // The test is strict, but it is made before the increment,
                                        // so holdings can reach the cap exactly. With 8 held and a
                                        // cap of 10, vars[8]=1 becomes 2 (total 10), after which
                                        // 10 < 10 fails and the quantity stays.
                                        if (this.itemCounts[type] + this.vars[8] < ((this.itemCounts[2] == 1) ? 999 : 10) && this.vars[8] < 99)
                                            this.vars[8] = (short) (this.vars[8] + 1);
                                    } else if (getStatus(-1) == 1 || getStatus(116) == 1) {
                                        resetStatuses();
                                        int capStep, increment, ceilingStep;
                                        byte type;
                                        type = this.buyList[this.choices[this.currentSlot][0][0]];
                                        if (this.itemCounts[type] + this.vars[8] < ((this.itemCounts[2] == 1) ? 999 : 10) && this.vars[8] < 99) {
                                            // step up by 10, limited by the stock cap and by 99
                                            increment = 10;
                                            capStep = 10;
                                            ceilingStep = 10;
                                            // capStep shrinks the step when adding 10 would pass the
                                            // cap. With 3 held, vars[8]=2 and cap 10: 5 < 10 and
                                            // 15 > 10, so capStep = 10 - 5 = 5.
                                            if (this.itemCounts[type] + this.vars[8] < ((this.itemCounts[2] == 1) ? 999 : 10) && this.itemCounts[type] + this.vars[8] + 10 > ((this.itemCounts[2] == 1) ? 999 : 10))
                                                capStep = ((this.itemCounts[2] == 1) ? 999 : 10) - (this.itemCounts[type] + this.vars[8]);
                                            // ceilingStep shrinks the step near 99. For vars[8]=95 with
                                            // cap 999, ceilingStep = 4 and the quantity lands on 99.
                                            if (this.vars[8] < 99 && this.vars[8] + 10 > 99)
                                                ceilingStep = 99 - this.vars[8];
                                            // increment ends up as the smallest of 10, capStep and
                                            // ceilingStep. In the example with 3 held, it is 5, which
                                            // leaves vars[8] at 7 and the total at exactly 10.
                                            if (10 > capStep)
                                                increment = capStep;
                                            if (increment > ceilingStep)
                                                increment = ceilingStep;
                                            this.vars[8] = (short) (this.vars[8] + increment);
                                        }
                                    } else if (getStatus(-2) == 1 || getStatus(98) == 1) {
                                        resetStatuses();
                                        if (this.vars[8] > 1) {
                                            // The large step down takes 10 away first and then
                                            // clamps, so 4 becomes -6 and then 1, while 15 becomes
                                            // 5.
                                            this.vars[8] = (short) (this.vars[8] - 10);
                                            if (this.vars[8] < 1)
                                                this.vars[8] = 1;
                                        }
                                    }
                                }
                                // For action 28 the quantity is bounded by the count held,
                                // itemCounts[sellList[entry]], rather than by a holding cap.
                                if (this.shopPages[this.currentSlot] == 28 && this.animFrames[this.currentSlot] == 1 && this.menuPhase == 0) {
                                    if (getStatus(102) == 1 || getStatus(-3) == 1) {
                                        resetStatuses();
                                        if (this.vars[8] > 1) {
                                            this.vars[8] = (short) (this.vars[8] - 1);
                                        }
                                    } else if (getStatus(-4) == 1 || getStatus(104) == 1) {
                                        resetStatuses();
                                        byte type;
                                        type = this.sellList[this.choices[this.currentSlot][0][0]];
                                        if (this.vars[8] < this.itemCounts[type])
                                            this.vars[8] = (short) (this.vars[8] + 1);
                                    } else if (getStatus(-1) == 1 || getStatus(116) == 1) {
                                        resetStatuses();
                                        byte type;
                                        type = this.sellList[this.choices[this.currentSlot][0][0]];
                                        // A step up of 10 that would pass the held count snaps to
                                        // that count. With 25 held, 12 becomes 22 and then 25.
                                        if (this.vars[8] < this.itemCounts[type] - 10) {
                                            this.vars[8] = (short) (this.vars[8] + 10);
                                        } else {
                                            this.vars[8] = (short) this.itemCounts[type];
                                        }
                                    } else if (getStatus(-2) == 1 || getStatus(98) == 1) {
                                        resetStatuses();
                                        // The large step down stops at 1: 15 becomes 5, and 7
                                        // becomes 1.
                                        if (this.vars[8] > 10) {
                                            this.vars[8] = (short) (this.vars[8] - 10);
                                        } else {
                                            this.vars[8] = 1;
                                        }
                                    }
                                }
                                // Because back is handled in the else-if below, a confirm status
                                // on the same call takes priority and back is ignored.
                                if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
                                    resetStatuses();
                                    switch (this.shopPages[this.currentSlot]) {
                                        case 27:
                                            switch (this.animFrames[this.currentSlot]) {
                                                case 0:
                                                    // The quantity resets to 1 before pricing. Types 0-2
                                                    // already held go to step 3 with phase 4. If
                                                    // buyPrice at quantity 1 is more than gold[0],
                                                    // the result is step 3 with phase 1. An affordable
                                                    // entry that is at its limit gives phase 2, types
                                                    // 8-17 go to the quantity step, and anything else is
                                                    // priced into gold[1] and goes straight to step 2.
                                                    if (this.menuPhase == 0) {
                                                        this.vars[8] = 1;
                                                        if (this.buyList[this.choices[this.currentSlot][0][0]] >= 0 && this.buyList[this.choices[this.currentSlot][0][0]] <= 2 && this.itemCounts[this.buyList[this.choices[this.currentSlot][0][0]]] > 0) {
                                                            this.animFrames[this.currentSlot] = 3;
                                                            this.menuPhase = 4;
                                                        } else if (this.player.gold[0] >= buyPrice(this.buyList[this.choices[this.currentSlot][0][0]], this.vars[8])) {
                                                            // && binds tighter than ||. For types up to 17 the
                                                            // limit is the holding cap, and for types from 18 it
                                                            // is roleData already holding 30 or more entries.
                                                            if (this.buyList[this.choices[this.currentSlot][0][0]] <= 17 && this.itemCounts[this.buyList[this.choices[this.currentSlot][0][0]]] >= ((this.itemCounts[2] == 1) ? 999 : 10) || this.buyList[this.choices[this.currentSlot][0][0]] >= 18 && this.roleData.length >= 30) {
                                                                this.animFrames[this.currentSlot] = 3;
                                                                this.menuPhase = 2;
                                                            } else if (this.buyList[this.choices[this.currentSlot][0][0]] >= 8 && this.buyList[this.choices[this.currentSlot][0][0]] <= 17) {
                                                                this.animFrames[this.currentSlot] = 1;
                                                                this.menuPhase = 0;
                                                            } else {
                                                                this.player.gold[1] = buyPrice(this.buyList[this.choices[this.currentSlot][0][0]], this.vars[8]);
                                                                this.animFrames[this.currentSlot] = 2;
                                                                this.menuPhase = 0;
                                                            }
                                                        } else {
                                                            this.animFrames[this.currentSlot] = 3;
                                                            this.menuPhase = 1;
                                                        }
                                                        break;
                                                    }
                                                    // Reached on step 0 only with phase 1 or 2 still
                                                    // set; the flow then restarts at the commit step
                                                    // with quantity 1 and phase 0.
                                                    if (this.menuPhase == 1 || this.menuPhase == 2) {
                                                        this.vars[8] = 1;
                                                        this.animFrames[this.currentSlot] = 2;
                                                        this.menuPhase = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    if (this.menuPhase == 0) {
                                                        // The price for the quantity chosen on step 1 is
                                                        // stored in gold[1] before the commit step.
                                                        this.player.gold[1] = buyPrice(this.buyList[this.choices[this.currentSlot][0][0]], this.vars[8]);
                                                        this.animFrames[this.currentSlot] = 2;
                                                        this.menuPhase = 0;
                                                    }
                                                    break;
                                                case 2:
                                                    // Affordability is checked again at commit with the
                                                    // current quantity, so a shortfall shows the phase-1
                                                    // result instead of making gold[0] negative through
                                                    // the subtraction below.
                                                    if (this.player.gold[0] < buyPrice(this.buyList[this.choices[this.currentSlot][0][0]], this.vars[8])) {
                                                        this.animFrames[this.currentSlot] = 3;
                                                        this.menuPhase = 1;
                                                        break;
                                                    }
                                                    this.player.gold[0] -= this.player.gold[1];
                                                    // Types 3-7 also increment stateValues at index 11 +
                                                    // type - 3, which covers indices 11..15; type 5, for
                                                    // example, increments index 13.
                                                    if (this.buyList[this.choices[this.currentSlot][0][0]] >= 3 && this.buyList[this.choices[this.currentSlot][0][0]] <= 7) {
                                                        this.stateValues[11 + this.buyList[this.choices[this.currentSlot][0][0]] - 3]++;
                                                        this.animFrames[this.currentSlot] = 3;
                                                        this.menuPhase = 3;
                                                    } else {
                                                        this.animFrames[this.currentSlot] = 3;
                                                        this.menuPhase = 0;
                                                    }
                                                    // applyItemEffect runs after the result step and
                                                    // phase are set, and it receives the quantity
                                                    // chosen.
                                                    applyItemEffect(this.buyList[this.choices[this.currentSlot][0][0]], this.vars[8], 0);
                                                    // For types 18-27, weaponPower[vars[12]] is reloaded
                                                    // from column 0 of the baseStats row given by
                                                    // partyData[vars[12]][1].
                                                    if (this.buyList[this.choices[this.currentSlot][0][0]] >= 18 && this.buyList[this.choices[this.currentSlot][0][0]] <= 27)
                                                        this.weaponPower[this.vars[12]] = this.baseStats[this.partyData[this.vars[12]][1]][0];
                                                    break;
                                                case 3:
                                                    // Dismissing a phase-1 result, the one set when
                                                    // gold[0] is short, also calls loadStage(1).
                                                    if (this.menuPhase == 1)
                                                        loadStage(1);
                                                    this.menuPhase = 0;
                                                    this.animFrames[this.currentSlot] = 0;
                                                    break;
                                            }
                                            break;

                                        case 28:
                                            switch (this.animFrames[this.currentSlot]) {
                                                case 0:
                                                    this.vars[8] = 1;
                                                    // Entries below stockList.length are stock items. A
                                                    // single held item is priced at once with
                                                    // sellPrice mode 0; more than one goes through
                                                    // the quantity step.
                                                    if (this.choices[this.currentSlot][0][0] < this.stockList.length) {
                                                        if (this.itemCounts[this.stockList[this.choices[this.currentSlot][0][0]]] == 1) {
                                                            this.player.gold[1] = sellPrice(0, this.sellList[this.choices[this.currentSlot][0][0]], this.vars[8]);
                                                            this.animFrames[this.currentSlot] = 2;
                                                            this.menuPhase = 0;
                                                            break;
                                                        }
                                                        this.animFrames[this.currentSlot] = 1;
                                                        this.menuPhase = 0;
                                                        break;
                                                    }
                                                    // Entries past the stock list are priced with
                                                    // sellPrice mode 1, unless the entry is the
                                                    // equipped id, which gives a step-3 result with
                                                    // phase 1.
                                                    if (this.player.currentAction != this.sellList[this.choices[this.currentSlot][0][0]]) {
                                                        this.player.gold[1] = sellPrice(1, this.sellList[this.choices[this.currentSlot][0][0]], this.vars[8]);
                                                        this.animFrames[this.currentSlot] = 2;
                                                        this.menuPhase = 0;
                                                        break;
                                                    }
                                                    this.animFrames[this.currentSlot] = 3;
                                                    this.menuPhase = 1;
                                                    break;

                                                case 1:
                                                    if (this.menuPhase == 0) {
                                                        this.player.gold[1] = sellPrice(0, this.sellList[this.choices[this.currentSlot][0][0]], this.vars[8]);
                                                        this.animFrames[this.currentSlot] = 2;
                                                    }
                                                    break;

                                                case 2:
                                                    // gold[1] still holds the price computed when step 2
                                                    // was entered, and it is added to gold[0] here.
                                                    this.player.gold[0] += this.player.gold[1];
                                                    if (this.choices[this.currentSlot][0][0] < this.stockList.length) {
                                                        // Stock counts drop by the quantity; when a count
                                                        // reaches 0, the list returned by updateByteList
                                                        // replaces stockList.
                                                        this.itemCounts[this.sellList[this.choices[this.currentSlot][0][0]]] -= this.vars[8];
                                                        if (this.itemCounts[this.sellList[this.choices[this.currentSlot][0][0]]] == 0)
                                                            this.stockList = updateByteList(this.stockList, this.sellList[this.choices[this.currentSlot][0][0]], 0, 0);
                                                    } else {
                                                        // For non-stock entries, roleData is replaced by
                                                        // updateSlotList's result. itemCounts[18..27] are
                                                        // then counted again by category: ids with
                                                        // categories 0, 0 and 3 give itemCounts[18]=2 and
                                                        // itemCounts[21]=1.
                                                        this.roleData = updateSlotList(this.roleData, this.partyData, 0, this.sellList[this.choices[this.currentSlot][0][0]]);
                                                        for (int j = 18; j <= 27; j++)
                                                            this.itemCounts[j] = 0;
                                                        for (int j = 0; j < this.roleData.length; j++)
                                                            this.itemCounts[18 + this.partyData[this.roleData[j]][1]]++;
                                                    }
                                                    joinBuffers();
                                                    // Checked after joinBuffers, against sellList as it
                                                    // stands then. A highlighted index that now points
                                                    // past the end is moved back to the first row.
                                                    if (this.choices[this.currentSlot][0][0] >= this.sellList.length) {
                                                        this.choices[this.currentSlot][0][0] = 0;
                                                        this.choices[this.currentSlot][0][1] = 0;
                                                        this.choices[this.currentSlot][0][2] = 0;
                                                    }
                                                    this.animFrames[this.currentSlot] = 3;
                                                    this.menuPhase = 0;
                                                    break;

                                                case 3:
                                                    this.menuPhase = 0;
                                                    this.animFrames[this.currentSlot] = 0;
                                                    break;
                                            }
                                            break;
                                    }
                                } else if (getStatus(-7) == 1 || getStatus(-11) == 1) {
                                    setStatus(-7, 0);
                                    setStatus(-11, 0);
                                    switch (this.animFrames[this.currentSlot]) {
                                        case 0:
                                            if (this.menuPhase == 0) {
                                                pushInt(this.screenStates, 7);
                                                pushByte(this.modes, 0);
                                                playMusic(this.musicState[0][0], -1);
                                                this.busy = false;
                                                break;
                                            }
                                            this.menuPhase = 0;
                                            this.animFrames[this.currentSlot] = 0;
                                            break;

                                        case 1:
                                            this.menuPhase = 0;
                                            this.animFrames[this.currentSlot] = 0;
                                            break;

                                        case 2:
                                            this.menuPhase = 0;
                                            this.animFrames[this.currentSlot] = 0;
                                            break;
                                    }
                                }
                                // Status 109 is cleared on any step, but it calls loadStage(1)
                                // only on step 0 of an action-27 slot with phase 0.
                                if (getStatus(109) == 1) {
                                    setStatus(109, 0);
                                    switch (this.animFrames[this.currentSlot]) {
                                        case 0:
                                            if (this.menuPhase == 0 && this.shopPages[this.currentSlot] == 27 && this.menuPhase == 0)
                                                loadStage(1);
                                            break;
                                    }
                                }
                                break;
                            case 21:
                                // Mode 21 moves to mode 30 and loads vars[39] with 40. Mode 30
                                // takes status 109 only once vars[39] is 0.
                                if (getStatus(109) == 1) {
                                    setStatus(109, 0);
                                    pushInt(this.screenStates, 4);
                                    pushByte(this.modes, 30);
                                    this.vars[39] = 40;
                                }
                                break;
                            case 13:
                                scrollMinimap();
                                break;
                            case 28:
                                handleEnchantInput();
                                break;
                            case 30:
                                // Leaving mode 30 restores play through playDefaultMusic rather
                                // than the stored musicState track.
                                if (this.vars[39] == 0 && getStatus(109) == 1) {
                                    setStatus(109, 0);
                                    this.busy = false;
                                    pushInt(this.screenStates, 7);
                                    pushByte(this.modes, 0);
                                    playDefaultMusic();
                                }
                                break;
                            case 31:
                                processMenuInput();
                                break;
                            case 35:
                                handleLinkMenu(this.currentAction);
                                break;
                            case 34:
                            case 33:
                                // Modes 34 and 33 share this option cycler. resultData must be
                                // non-null whenever either mode runs, because it is read below
                                // even when colors is null.
                                byte[] options;
                                options = this.colors;
                                int action;
                                action = this.currentAction;
                                // For any value other than 45, both key pairs (-3/102 and -4/104)
                                // cycle through colors. Once the value is 45, only -3 and -4
                                // cycle.
                                if (options != null && this.resultData[0] != 45) {
                                    if (getStatus(-3) == 1 || getStatus(102) == 1) {
                                        if (this.resultData[2] > 0) {
                                            this.resultData[2]--;
                                        } else {
                                            // Moving back from index 0 wraps to the last entry:
                                            // with 4 options, index 0 becomes 3.
                                            this.resultData[2] = (byte) (options.length - 1);
                                        }
                                        this.resultData[0] = options[this.resultData[2]];
                                        // The status cleared here is the one named by
                                        // currentAction, not necessarily the one that was read.
                                        setStatus(action, 0);
                                    }
                                    if (getStatus(-4) == 1 || getStatus(104) == 1) {
                                        if (this.resultData[2] < options.length - 1) {
                                            this.resultData[2]++;
                                        } else {
                                            // Moving forward from the last entry wraps to index 0.
                                            this.resultData[2] = 0;
                                        }
                                        this.resultData[0] = options[this.resultData[2]];
                                        setStatus(action, 0);
                                    }
                                }
                                if (options != null && this.resultData[0] == 45) {
                                    if (getStatus(-3) == 1) {
                                        if (this.resultData[2] > 0) {
                                            this.resultData[2]--;
                                        } else {
                                            this.resultData[2] = (byte) (options.length - 1);
                                        }
                                        this.resultData[0] = options[this.resultData[2]];
                                        setStatus(action, 0);
                                    }
                                    if (getStatus(-4) == 1) {
                                        if (this.resultData[2] < options.length - 1) {
                                            this.resultData[2]++;
                                        } else {
                                            this.resultData[2] = 0;
                                        }
                                        this.resultData[0] = options[this.resultData[2]];
                                        setStatus(action, 0);
                                    }
                                }
                                // Index 1 mirrors index 0 on every call, whether or not the value
                                // changed.
                                this.resultData[1] = this.resultData[0];
                                // handleDialogKeys is called on every call while the value is
                                // anywhere in 40..46, not only when it changes.
                                switch (this.resultData[0]) {
                                    case 40:
                                    case 41:
                                    case 42:
                                    case 43:
                                    case 44:
                                    case 45:
                                    case 46:
                                        handleDialogKeys(this.currentAction, this.cursorItem, this.resultData[0]);
                                        break;
                                }
                                break;
                            case 32:
                                // On step 1, vars[66] pages through 0..vars[67]-1 with
                                // wrap-around, the same way as mode 4.
                                if (this.animFrames[this.currentSlot] == 1) {
                                    if (getStatus(102) == 1 || getStatus(-3) == 1) {
                                        resetStatuses();
                                        this.vars[66] = (short) (this.vars[66] - 1);
                                        if (this.vars[66] < 0)
                                            this.vars[66] = (short) (this.vars[67] - 1);
                                    } else if (getStatus(-4) == 1 || getStatus(104) == 1) {
                                        resetStatuses();
                                        this.vars[66] = (short) (this.vars[66] + 1);
                                        if (this.vars[66] > this.vars[67] - 1)
                                            this.vars[66] = 0;
                                    }
                                }
                                if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
                                    resetStatuses();
                                    if (this.animFrames[this.currentSlot] == 0) {
                                        this.animFrames[this.currentSlot] = 1;
                                        this.vars[66] = 0;
                                        // The page count is rounded up: 23 entries with pageSize
                                        // 10 give (23 + 9) / 10 = 3 pages. music must be
                                        // non-null when this runs.
                                        this.vars[67] = (short) ((this.music[this.choiceOffsets[this.choices[this.currentSlot][0][0]]].length + this.pageSize - 1) / this.pageSize);
                                    }
                                } else if (getStatus(-7) == 1 || getStatus(-11) == 1) {
                                    resetStatuses();
                                    if (this.animFrames[this.currentSlot] == 0) {
                                        pushInt(this.screenStates, 7);
                                        pushByte(this.modes, 0);
                                        playMusic(this.musicState[0][0], -1);
                                        this.busy = false;
                                        // Leaving from step 0 drops music, so it has to be
                                        // set again before mode 32 is confirmed next time.
                                        this.music = null;
                                    } else if (this.animFrames[this.currentSlot] == 1) {
                                        this.animFrames[this.currentSlot] = 0;
                                    }
                                }
                                break;

                        }
                        break;

                    case 7:
                        switch (this.modes[0]) {
                            case 0:
                                // Nothing in play mode 0 reacts while vars[58] is non-zero.
                                if (this.vars[58] == 0) {
                                    // -6 opens the mode-2 menu with its first entry set to 4. busy
                                    // is set, so handleInput is skipped until a menu clears it.
                                    if (getStatus(-6) == 1) {
                                        cancelPendingAction();
                                        this.busy = true;
                                        setStatus(-6, 0);
                                        pushByte(this.modes, 2);
                                        initFormation();
                                        resetPlayerState();
                                        stopMusic();
                                        this.choices[0][0][0] = 4;
                                    }
                                    if (getStatus(109) == 1) {
                                        setStatus(109, 0);
                                        initFormation();
                                        // Uses the same formula as menu kind 30. With
                                        // cameraPos[0]=700 and subStage 2, this gives 700 / 320 = 2
                                        // plus roomTable[currentMap][9]; the next line reads
                                        // index 10.
                                        this.vars[17] = (short) (cameraPos[0] / 320 + this.roomTable[this.currentMap][(this.subStage << 2) + 1]);
                                        this.vars[18] = (short) (cameraPos[1] / 240 + this.roomTable[this.currentMap][(this.subStage << 2) + 2]);
                                        cancelPendingAction();
                                        this.busy = true;
                                        pushInt(this.screenStates, 7);
                                        pushByte(this.modes, 13);
                                    }
                                    // -7 moves to state 4 mode 11 and clears counters[0].
                                    if (getStatus(-7) == 1) {
                                        setStatus(-7, 0);
                                        cancelPendingAction();
                                        stopMusic();
                                        resetPlayerState();
                                        initFormation();
                                        this.busy = true;
                                        pushInt(this.screenStates, 4);
                                        pushByte(this.modes, 11);
                                        this.counters[0] = 0;
                                    }
                                    // Status 117 is cleared and acted on only while itemCounts[0]
                                    // is 1; otherwise it stays pending.
                                    if (this.itemCounts[0] == 1 && getStatus(117) == 1) {
                                        setStatus(117, 0);
                                        resetStageState();
                                    }
                                    if (getStatus(106) == 1) {
                                        setStatus(106, 0);
                                        // Status 106 calls loadStage(0) only when chargeProgress[0][3]
                                        // has reached chargeProgress[0][2]; the flag is cleared either
                                        // way.
                                        if (this.chargeProgress[0][3] >= this.chargeProgress[0][2])
                                            loadStage(0);
                                    }
                                    // Runs after the status checks on the same call, unless one of
                                    // them set busy or player flag 9 is set.
                                    if (!this.busy && !this.player.flags[9])
                                        handleInput();
                                }
                                break;
                            case 2:
                                processSelection();
                                if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
                                    // In this menu the row is chosen by animFrames of the slot,
                                    // not row 0, and pauseMenuEntries of that row's entry decides the
                                    // action.
                                    switch (this.pauseMenuEntries[this.choices[this.currentSlot][this.animFrames[this.currentSlot]][0]]) {
                                        case 6:
                                            stopMusic();
                                            pushInt(this.screenStates, 4);
                                            pushByte(this.modes, 3);
                                            break;
                                        case 2:
                                            stopMusic();
                                            // Kind 2 opens mode 4 with two pages, starting at page
                                            // 0.
                                            this.vars[66] = 0;
                                            this.vars[67] = 2;
                                            initFormation();
                                            pushInt(this.screenStates, 4);
                                            pushByte(this.modes, 4);
                                            break;
                                        case 20:
                                            returnToTitle();
                                            break;
                                        case 26:
                                            // Kind 26 returns to mode 0 without changing
                                            // screenStates, so play continues in the same state.
                                            pushByte(this.modes, 0);
                                            playMusic(this.musicState[0][0], -1);
                                            this.busy = false;
                                            break;
                                        case 30:
                                            playMusic(this.musicState[0][0], -1);
                                            this.busy = true;
                                            pushInt(this.screenStates, 7);
                                            pushByte(this.modes, 13);
                                            initFormation();
                                            this.vars[17] = (short) (cameraPos[0] / 320 + this.roomTable[this.currentMap][(this.subStage << 2) + 1]);
                                            this.vars[18] = (short) (cameraPos[1] / 240 + this.roomTable[this.currentMap][(this.subStage << 2) + 2]);
                                            break;
                                        case 31:
                                            if (this.chargeProgress[0][3] >= this.chargeProgress[0][2])
                                                loadStage(0);
                                            break;
                                        case 33:
                                            if (this.itemCounts[0] == 1)
                                                resetStageState();
                                            break;
                                    }
                                    // All statuses are reset after confirm, whichever kind was
                                    // chosen, including kinds that do nothing.
                                    resetStatuses();
                                }
                                // Back only moves the mode back to 0; screenStates is left as it
                                // is.
                                if (getStatus(-7) == 1 || getStatus(-11) == 1) {
                                    pushByte(this.modes, 0);
                                    playMusic(this.musicState[0][0], -1);
                                    this.busy = false;
                                    resetStatuses();
                                }
                                break;
                            case 19:
                                // Mode 19 has two phases: on phase 0, confirm leaves and -7 calls
                                // returnToTitle; phase 1 handles the choice below.
                                if (this.menuPhase == 0) {
                                    if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
                                        resetStatuses();
                                        this.busy = false;
                                        pushInt(this.screenStates, 32);
                                        this.frameCounters[2] = 0;
                                        stopMusic();
                                    }
                                    if (getStatus(-7) == 1) {
                                        resetStatuses();
                                        returnToTitle();
                                    }
                                    break;
                                }
                                if (this.menuPhase == 1) {
                                    // Confirming phase 1 uses one of itemCounts[8], restores
                                    // hp[0] and mp[0] to their maxima, clears player
                                    // flag 1 and sets a 10-tick stunTimer[0]. It then returns to
                                    // play with frame 81 when vars[90] is 1 and 80 otherwise.
                                    if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
                                        resetStatuses();
                                        this.itemCounts[8]--;
                                        this.player.hp[0] = this.player.hp[1];
                                        this.player.mp[0] = this.player.mp[1];
                                        this.player.flags[1] = false;
                                        this.player.dirty = true;
                                        setScriptPosition(this.player, 0, 0);
                                        this.stunTimer[0] = 10;
                                        setActorFrame(this.player, 19, (this.vars[90] == 1) ? 81 : 80, 0, 0, this.player.facing, 26, 1, 1, -1, 1, 0);
                                        this.player.counters[0] = 2;
                                        this.busy = false;
                                        pushInt(this.screenStates, 7);
                                        pushByte(this.modes, 0);
                                        playMusic(this.musicState[1][0], -1);
                                    }
                                    // Back from phase 1 returns to phase 0 and calls loadStage(3)
                                    // only when chargeProgress[0][3] has reached chargeProgress[0][2].
                                    if (getStatus(-7) == 1) {
                                        this.menuPhase = 0;
                                        setStatus(-7, 0);
                                        if (this.chargeProgress[0][3] >= this.chargeProgress[0][2])
                                            loadStage(3);
                                    }
                                }
                                break;
                            case 23:
                                // Any of the four statuses dismisses mode 23 and clears
                                // activeScript[0].
                                if (getStatus(103) == 1 || getStatus(-5) == 1 || getStatus(-6) == 1 || getStatus(-7) == 1) {
                                    resetStatuses();
                                    this.busy = false;
                                    pushInt(this.screenStates, 7);
                                    pushByte(this.modes, 0);
                                    this.activeScript[0] = 0;
                                }
                                break;

                            case 24:
                                // Dismissing mode 24 decides, from player.direction 2, 3 or 4,
                                // which partyData[player.currentAction] field (3, 5 or 7) is cleared
                                // and which row (0, 1 or 2) row 0 of choices starts on. It then
                                // opens state 4 mode 28 with the slot on step 1.
                                if (getStatus(103) == 1 || getStatus(-5) == 1 || getStatus(-6) == 1 || getStatus(-7) == 1) {
                                    resetStatuses();
                                    resetPlayerState();
                                    initFormation();
                                    this.renderer.updateScroll();
                                    this.animFrames[this.currentSlot] = 1;
                                    this.menuPhase = 0;
                                    if (this.player.direction == 2) {
                                        this.partyData[this.player.currentAction][3] = 0;
                                        this.choices[0][0][0] = 0;
                                        this.choices[0][0][1] = 0;
                                        this.choices[0][0][2] = 0;
                                    } else if (this.player.direction == 3) {
                                        this.partyData[this.player.currentAction][5] = 0;
                                        this.choices[0][0][0] = 1;
                                        this.choices[0][0][1] = 1;
                                        this.choices[0][0][2] = 0;
                                    } else if (this.player.direction == 4) {
                                        this.partyData[this.player.currentAction][7] = 0;
                                        this.choices[0][0][0] = 2;
                                        this.choices[0][0][1] = 2;
                                        this.choices[0][0][2] = 0;
                                    }
                                    this.vars[32] = 0;
                                    stopMusic();
                                    this.busy = true;
                                    pushInt(this.screenStates, 4);
                                    pushByte(this.modes, 28);
                                }
                                break;
                            case 25:
                                if (getStatus(103) == 1 || getStatus(-5) == 1 || getStatus(-6) == 1 || getStatus(-7) == 1) {
                                    resetStatuses();
                                    this.busy = false;
                                    pushInt(this.screenStates, 7);
                                    pushByte(this.modes, 0);
                                    this.activeScript[0] = 0;
                                    // Leaves without the event when enemies is null or empty. Otherwise
                                    // event 127 fires only if the first enemy is kind 14 with
                                    // flagRows[8][1] at 0, kind 15 with flagRows[10][1] at 0,
                                    // or kind 16 with flagRows[15][1] at 0.
                                    if (this.enemies == null || this.enemies.length == 0 || (this.enemies[0].frameIndex != 14 || this.flagRows[8][1] != 0) && (this.enemies[0].frameIndex != 15 || this.flagRows[10][1] != 0) && (this.enemies[0].frameIndex != 16 || this.flagRows[15][1] != 0))
                                        break;
                                    markEventTriggered(127);
                                }
                                break;
                            case 13:
                                scrollMinimap();
                                break;
                        }
                        break;
                    case 27:
                        // vars[74] is loaded with 25 or 1000 when state 42 leads here, and status
                        // 109 is accepted only once it is 0.
                        if (this.mapSprite.frameIndex == 49 && this.vars[74] == 0 && getStatus(109) == 1) {
                            setStatus(109, 0);
                            returnToTitle();
                            this.activeScript[0] = 0;
                        }
                        break;

                    case 42:
                        // The two branches differ only in enabling or disabling SoundPlayer option
                        // 1. Both save the options, reload frameCounters[0], free layer 27, play track
                        // 5 and go to state 27.
                        if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
                            resetStatuses();
                            SoundPlayer.setOption((byte) 1, true);
                            SoundPlayer.saveOptions();
                            this.frameCounters[0] = this.frameCounters[1];
                            releaseRoleAnimation(27);
                            releaseSpriteImages(27);
                            playMusic(5, -1);
                            pushInt(this.screenStates, 27);
                            pushByte(this.modes, 0);
                            this.busy = false;
                            // A negative vars[34] sets the state-27 wait to 1000 instead of 25.
                            if (this.vars[34] < 0) {
                                this.vars[74] = 1000;
                            } else {
                                this.vars[74] = 25;
                            }
                        }
                        // Checked separately from the confirm branch; resetStatuses there clears
                        // -7, so both branches cannot run on the same call.
                        if (getStatus(-7) == 1) {
                            resetStatuses();
                            SoundPlayer.setOption((byte) 1, false);
                            SoundPlayer.saveOptions();
                            this.frameCounters[0] = this.frameCounters[1];
                            releaseRoleAnimation(27);
                            releaseSpriteImages(27);
                            playMusic(5, -1);
                            pushInt(this.screenStates, 27);
                            pushByte(this.modes, 0);
                            this.busy = false;
                            if (this.vars[34] < 0) {
                                this.vars[74] = 1000;
                            } else {
                                this.vars[74] = 25;
                            }
                        }
                        break;
                }
            }
        }
        // Runs on every call, whatever the state. A positive vars[3] delays update2: with
        // vars[3]=2, two calls only count down and the third calls update2.
        if (this.vars[3] > 0) {
            this.vars[3] = (short) (this.vars[3] - 1);
        } else {
            update2();
        }
        // vars[29] keeps counting down with no lower bound; once it is at 0 or below, resetTimer
        // is set to 80 on every call.
        this.vars[29] = (short) (this.vars[29] - 1);
        if (this.vars[29] <= 0)
            this.resetTimer = 80;
        // playTime[1] counts calls and rolls over into playTime[0] every 45000, and counting stops
        // once playTime[0] reaches playTime[2]. Event 84 is marked at a rollover that leaves
        // playTime[0] at 3 or more, first when it goes from 2 to 3.
        if (this.playTime[0] < this.playTime[2]) {
            this.playTime[1] += 1;
            if (this.playTime[1] >= 45000) {
                this.playTime[0] += 1;
                this.playTime[1] = 0;
                if (this.playTime[0] >= 3)
                    markEventTriggered(84);
            }
        }
    }


    /*
 * Draws one frame of the game screen by switching on screenStates[0] as the top-level screen
 * state, and, for states 4 and 7, on modes[0] as the sub-screen within it. Most branches hand the
 * shared tile images and maps to GameScreen, with currentSlot choosing which row of animFrames
 * and choices the menus read. Some images are loaded lazily on first use and then kept in numbers,
 * characterImages and bigImage for later frames. After the state switch, the dialog layer and the
 * flash overlay are drawn on top, except in states that already draw them or must not show them.
 */
	//渲染
   public final void  render() {
		switch(screenStates[0]){//显示场景内容
			case -1:
				// Collection is requested only once frameCounters[0] has reached frameCounters[1]; below
				// that this state draws nothing.
				if(frameCounters[0]>=frameCounters[1]){
					System.gc();
				}
				break;
			case 4:
				// Menu-style sub-screens; unlike state 7, these draw no scene underneath first.
				switch(modes[0]){
					case 1:
						// Each image loads only while its slot is still null, so the file is read
						// once and then reused on every later frame.
						if(numbers[5]==null){
							numbers[5]=GameUtils.loadImage("/s60/1.png");
						}
						if(numbers[6]==null){
							numbers[6]=GameUtils.loadImage("/s60/2.png");
						}
						
						if(vars[34]>0){
							renderer.drawTitleMenu(numbers,choices[currentSlot],menuPhase,menuPanel,tileImages,roleModules,roleFrames);
							break;
						}
						renderer.drawTitleMenu(numbers,choices[currentSlot],menuPhase,menuPanel,tileImages,roleModules,roleFrames);
						break;
					case 3:
						renderer.drawOptionsScreen(tileImages, mediaCache, roleModules, roleFrames);
						break;
					case 4:
						renderer.drawHelpPage(tileImages, cursor, vars[66], vars[67], roleModules, roleFrames);
						break;
					case 5:
						renderer.drawContactScreen(tileImages, roleModules, roleFrames);
						break;
					case 11:
						// The page is chosen by the job id of the current slot; ids outside 21 to
						// 25 draw nothing.
						switch(itemKinds[currentSlot])
						{
							case 21://属性
							{
						  	   renderer.drawSprites(tileImages[27],roleFrames[27][1],0,240,roleModules[27],(byte)1,0,0,0,0,320,240);
						  	   renderer.drawSprites(tileImages[31],roleFrames[31][12],0,220,roleModules[31],(byte)1,0,0,0,0,320,240);
				
							   // The stats page lists level, life, mana, attack, defense,
							   // experience and the two damage percentages. Attack bonus is
							   // weaponPower[currentAction]*baseDamage[direction]/100, so 50
							   // and 120 give +60; defense bonus uses integer division, so
							   // 30*15/100 shows +4.
							   GameScreen.setTextStyle(0xfdffca, renderer.fonts[0]);
							   GameScreen.graphics.drawString("等级:"+player.level[0]+"级",123,33,Graphics.TOP | Graphics.LEFT);
							   GameScreen.graphics.drawString("生命:"+player.hp[0]+"/"+player.hp[1],123,55,Graphics.TOP | Graphics.LEFT);
							   GameScreen.graphics.drawString("魔力:"+player.mp[0]+"/"+player.mp[1],123,77,Graphics.TOP | Graphics.LEFT);
							   GameScreen.graphics.drawString("攻击力:"+player.attack[0]+"+"+(renderer.engine.weaponPower[player.currentAction]*renderer.engine.baseDamage[player.direction]/100),123,99,Graphics.TOP | Graphics.LEFT);
							   GameScreen.graphics.drawString("防御力:"+player.defense[0]+"+"+(player.defense[0]*enchantBonuses[2]/100),123,121,Graphics.TOP | Graphics.LEFT);
							   GameScreen.graphics.drawString("经验值:"+player.exp[0]+"/"+player.exp[1],123,143,Graphics.TOP | Graphics.LEFT);
							   // A stored bonus of 25 shows as 125%, since 100 is added to the raw
							   // value.
							   GameScreen.graphics.drawString("5键武器伤害:"+(enchantBonuses[0]+100)+"%", 123, 165,Graphics.TOP | Graphics.LEFT);
							   GameScreen.graphics.drawString("9键魔法伤害:"+(enchantBonuses[1]+100)+"%", 123, 187,Graphics.TOP | Graphics.LEFT);
							   break;
							}
							case 22:
								renderer.drawWeaponDetail(tileImages,animFrames[currentSlot],menuPhase,cursor,partyData,expPoints,roleData,choices[currentSlot],player,textTable[1][0],roleModules,roleFrames);
								break;
							case 23:
								renderer.drawItemMenu(tileImages,animFrames[currentSlot],cursor,heldItems,choices[currentSlot],itemCounts,textTable[1][0],roleModules,roleFrames);
								break;
							case 24:
								renderer.drawAchievementList(tileImages,cursor,enchantIds,enchantTable,choices[currentSlot],player,textTable[1][0],roleModules,roleFrames);
								break;
							case 25:
								renderer.drawCodexPage(tileImages,cursor,codexPages,choices[currentSlot],textTable[1][0],roleModules,roleFrames);
								break;
							default:
								break;
						}
						break;
					case 12:
						// Only trade ids 27 (buy) and 28 (sell) draw a dialog; any other id leaves
						// this sub-screen blank.
						switch(shopPages[currentSlot])
						{
							case 27:
								renderer.drawShopBuy(tileImages,cursor,menuPhase,itemCounts,buyList,animFrames[currentSlot],choices[currentSlot],player,textTable[1][0],roleModules,roleFrames);
								break;
							case 28:
								renderer.drawShopSell(tileImages,cursor,menuPhase,itemCounts,stockList,sellList,partyData,animFrames[currentSlot],choices[currentSlot],player,textTable[1][0],roleModules,roleFrames);
								break;
							default:
								break;
						}
						break;
					case 21:
					{
						short top=vars[42];
						short lineHeight=vars[43];
						short width=vars[65];
						GameScreen.graphics.setColor(0xd0a460);
						GameScreen.graphics.setFont(renderer.fonts[0]);
						// The clip stops the wrapped text above the black strip filled at y 210,
						// where the "press 0 to skip" hint is drawn.
						GameScreen.graphics.setClip(0, 0, 320, 215);
						// The text block is centred horizontally: a width of 280 gives x =
						// (320-280)>>1 = 20.
						GameScreen.drawWrappedText(GameScreen.graphics, textTable[2][0][1][0], 0xd0a460, (320-width)>>1, top, lineHeight, width, renderer.fonts[0]);
						GameScreen.fillBox(0,210,320,30,0x000000);
						renderer.drawText("按0键跳过", 160, 215, Graphics.TOP | Graphics.HCENTER, 0xffffff, renderer.fonts[0]);
						break;
					}
					case 28:
						renderer.drawEnchantPanel(tileImages,partyData, expPoints, enchantIds, cursor, enchantTable, animFrames[currentSlot], menuPhase, choices[currentSlot], player,textTable[1][0],roleModules,roleFrames);
						break;
					case 30:
						renderer.drawEnding(vars[39]);
						break;
					case 31:
						renderer.drawMessagePage(tileImages, chargeIndex, screenState, stepValue, smsStrings, roleModules, roleFrames);
						break;
					case 32:
						renderer.drawSelectMenu(tileImages, cursor, animFrames[currentSlot], choices[currentSlot], music, vars[66], vars[67], pageSize, roleModules, roleFrames);
						break;
					case 33:
					case 34:
						// The ranking panel is drawn only for result codes 40 through 46; other
						// codes leave the screen as it is.
						switch(resultData[0]){
							case 40:
							case 41:
							case 42:
							case 43:
							case 44:
							case 45:
							case 46:
								renderer.drawDialog(resultData[0], actionCodes, phoneNumber, callSucceeded, cursorItem, fonts[0], tileImages, roleModules, roleFrames);
								break;
							default:
								break;
						}
						break;
					case 35:
						// Splash images load once each; bigImage is loaded here as well, although
						// drawTitleScreen receives only numbers and level.
						if(numbers[3]==null){
							numbers[3]=GameUtils.loadImage("/s60/left.png");
						}
						if(numbers[4]==null){
							numbers[4]=GameUtils.loadImage("/s60/right.png");
						}
						if(numbers[0]==null){
							numbers[0]=GameUtils.loadImage("/s60/ads.png");
						}
						if(numbers[1]==null){
							numbers[1]=GameUtils.loadImage("/s60/ads1.png");
						}
						if(numbers[2]==null){
							numbers[2]=GameUtils.loadImage("/s60/ads2.png");
						}
						
						if(characterImages[0][0]==null){
							characterImages[0][0]=GameUtils.loadImage("/s60/12.png");
						}
						if(characterImages[0][1]==null){
							characterImages[0][1]=GameUtils.loadImage("/s60/11.png");
						}
						if(characterImages[1][0]==null){
							characterImages[1][0]=GameUtils.loadImage("/s60/22.png");
						}
						if(characterImages[1][1]==null){
							characterImages[1][1]=GameUtils.loadImage("/s60/21.png");
						}
						if(characterImages[2][0]==null){
							characterImages[2][0]=GameUtils.loadImage("/s60/32.png");
						}
						if(characterImages[2][1]==null){
							characterImages[2][1]=GameUtils.loadImage("/s60/31.png");
						}
						if(bigImage==null){
							bigImage=GameUtils.loadImage("/s60/loading.png");
						}

						renderer.drawTitleScreen(numbers, level);
						break;
					default:
						break;
				}
				break;
			case 7:
			{
				// render2() draws first, so every mode below is layered over what it draws.
				render2();
				switch(modes[0]){
					case 2:
						renderer.drawPauseMenu(tileImages,cursor,pauseMenuEntries,choices[currentSlot][animFrames[currentSlot]],roleModules,roleFrames);
						break;
					case 13:
						// roomTable[currentMap] holds four values per subStage, so subStage 3 reads
						// its offsets at 13 and 14; offsets are scaled by 320 and 240, which moves
						// the group by whole screens from the player position.
						renderer.drawMinimap(tileImages,0,cursor, minimapRooms, roomTable[currentMap], zoneEvents[currentMap], visited[currentMap], mapLayout,player.posX+roomTable[currentMap][(subStage<<2)+1]*320,player.posY+roomTable[currentMap][(subStage<<2)+2]*240, vars[17],vars[18], roleModules, roleFrames);
						break;
					case 14: //存档
					   // Phase 0 shows "saving"; phase 1 shows "save succeeded" and "life and mana
					   // full"; any other phase draws only what render2() left.
					   if(menuPhase==0){
					  	   renderer.drawSprites(tileImages[27],roleFrames[27][20],0,240,roleModules[27],(byte)1,0,0,0,0,320,240);
					  	   renderer.drawSprites(tileImages[27],roleFrames[27][10],0,240,roleModules[27],(byte)1,0,0,0,0,320,240);
						   GameScreen.drawOutlinedText("存储中……",160,104,Graphics.TOP | Graphics.HCENTER,GameScreen.graphics,renderer.fonts[0],0xfdffca,0x000000);
						   break;
					   }
					   if(menuPhase==1){
				  	   renderer.drawSprites(tileImages[27],roleFrames[27][20],0,240,roleModules[27],(byte)1,0,0,0,0,320,240);
				  	   renderer.drawSprites(tileImages[27],roleFrames[27][10],0,240,roleModules[27],(byte)1,0,0,0,0,320,240);
		
						   // The two lines sit half a line step above and below y 104; a font
						   // height of 16 gives 94 and 114, 20 pixels apart.
						   GameScreen.drawOutlinedText("存储成功",160,104-(renderer.fontHeight+4)/2,Graphics.TOP | Graphics.HCENTER,GameScreen.graphics,renderer.fonts[0],0xfdffca,0x000000);
						   GameScreen.drawOutlinedText("生命魔力全满",160,104+(renderer.fontHeight+4)/2,Graphics.TOP | Graphics.HCENTER,GameScreen.graphics,renderer.fonts[0],0xfdffca,0x000000);
					   }
					   break;
					case 19:
						renderer.drawGameOver(tileImages,menuPhase,roleModules,roleFrames);
						break;	
					case 22:
					{
						short result=vars[63];
						renderer.drawSprites(tileImages[27],roleFrames[27][49],0,240,roleModules[27],(byte)1,0,0,0,0,320,240);
						//时、分、秒
						int[] time=renderer.splitTime(tickCount);
						// Result 0 labels the time as a kill time, 1 as a new record; any other
						// value draws only the background panel.
						if(result==0){
							renderer.drawText("击杀时间:", 160, 180, Graphics.TOP | Graphics.HCENTER, 0xfdffca, renderer.fonts[0]);
							renderer.drawText(time[0]+"时"+time[1]+"分"+time[2]+"秒", 160, 204, Graphics.TOP | Graphics.HCENTER, 0xfdffca, renderer.fonts[0]);
							break;
						}
						if(result==1){
							renderer.drawText("记录更新!", 160, 180, Graphics.TOP | Graphics.HCENTER, 0xfdffca, renderer.fonts[0]);
							renderer.drawText(time[0]+"时"+time[1]+"分"+time[2]+"秒", 160, 204, Graphics.TOP | Graphics.HCENTER, 0xfdffca, renderer.fonts[0]);
						}
						break;
					}
					case 23:
						renderer.drawSprites(tileImages[27],roleFrames[27][12],0,240,roleModules[27],(byte)1,0,0,0,0,320,240);
						renderer.engine.drawSprite(cursor.path[4],0,0);
						GameScreen.drawOutlinedText("角色等级提升！",160,50,Graphics.TOP | Graphics.HCENTER,GameScreen.graphics,renderer.fonts[0],0xfdffca,0x000000);
						// The markup pairs each old value, kept in entry 2, with the new value in
						// entry 0, for level, life, mana, attack and defense.
						GameScreen.drawWrappedText(GameScreen.graphics, "等级:"+player.level[2]+"-->#2"+player.level[0]+"#n#0生命:"+
					 	 player.hp[2]+"-->#2"+player.hp[0]+"#n#0魔力:"+
					 	 player.mp[2]+"-->#2"+player.mp[0]+"#n#0攻击:"+player.attack[2]+"-->#2"+player.attack[0]+"#n#0防御:"+player.defense[2]+"-->#2"+player.defense[0], 0xfdffca, 110, 74, 24, 300, renderer.fonts[0]);
						break;
					case 24://武器升级
					{
			   		   	   // The pre-upgrade weapon level, shown against player.direction as the
			   		   	   // new one; "max level" is appended once direction reaches 4.
			   		   	   short level=vars[23];//记录原来的等级
				   		   renderer.drawSprites(tileImages[27],roleFrames[27][12],0,240,roleModules[27],(byte)1,0,0,0,0,320,240);
						   renderer.engine.drawSprite(cursor.path[4],0,0);
						   GameScreen.drawOutlinedText("武器等级提升！",160,50,Graphics.TOP | Graphics.HCENTER,GameScreen.graphics,renderer.fonts[0],0xfdffca,0x000000);
						   // Both attack figures use the same formula, with baseDamage indexed
						   // by the old level and by the new one.
						   GameScreen.drawWrappedText(GameScreen.graphics, "等级:"+level+"-->#2"+player.direction+(player.direction>=4?"#1(满级)":"")+"#n#0攻击:"+(renderer.engine.weaponPower[player.currentAction]*renderer.engine.baseDamage[level]/100)+"-->#2"+(renderer.engine.weaponPower[player.currentAction]*renderer.engine.baseDamage[player.direction]/100), 0xfdffca, 130, 74, 24, 260,renderer. fonts[0]);
						   GameScreen.drawWrappedText(GameScreen.graphics, "恭喜！您获得一次武器附魔机会！只有武器升级才可附魔。", 0xfdffca, 100, 122, 24, 150,renderer. fonts[0]);
					}
						break;
					case 25:
						// The scene row comes from vars[22], and its entry [1][1] is used
						// both as the panel index and as the waveTable row; the second value is
						// that row's first column minus 18.
						renderer.drawBossInfo(tileImages,cursor,encounters[currentMap][vars[22]][1][1],waveTable[encounters[currentMap][vars[22]][1][1]][0][0]-18,roleModules,roleFrames);
						break;
					default:
						break;
				}
				break;
			}
			case 27:
				if(mapSprite!=null){
					// Scene ids are offset by 44, so scene 49 reads row 5, and vars[99] picks
					// the column whose entry 0 is the fill colour.
					GameScreen.fillBox(0, 0,320,240,backgroundTable[mapSprite.frameIndex-44][vars[99]][0]);
					// Frames 1 and 0 are drawn first at a fixed offset; the rest follow at no
					// offset, and only those whose entry 11 is zero.
					drawSprite(mapSprite.path[1],160,-120);
					drawSprite(mapSprite.path[0],160,-120);
					for(int i=2;i<mapSprite.path.length;i++){
						if(mapSprite.path[i][11]==0){
							drawSprite(mapSprite.path[i],0,0);
						}
					}
				}
				// Clearing the flag right after the white fill limits that fill to one frame.
				if(vars[1] == 1){//开场白切换
					GameScreen.fillBox(0, 0,320,240,0xFFFFFF);
					vars[1] = 0;
				}
				// The text area grows by 2 per frame up to vars[11]; from 9 toward 10 it
				// steps to 11 and is then clamped back to 10.
				if(vars[10] < vars[11]){// 文字区域渐显
					vars[10] += 2;
					if(vars[10] > vars[11]){
						vars[10] = vars[11];
					}
				}
			
				renderer.drawScriptDialog(effectSprite,cursor,vars[47],vars[68],activeScript[0],eventTable,textTable,tileImages,roleModules,roleFrames);
			
				//半透明盖一层
				if(backgroundTable[mapSprite.frameIndex-44][vars[99]][1]==1){
					GameScreen.drawFrameAlpha(128,0xcdae6a, 0, 0, 320, 240, null);
				}
				// The dialog and flash are drawn inside this state, which is why the layer code
				// after the switch skips state 27.
				drawFlash();
				if(mapSprite.frameIndex==49&&vars[74]==0){
					renderer.drawText("按0键跳过", 160, 240-renderer.fontHeight, Graphics.TOP | Graphics.HCENTER, 0xffffff, renderer.fonts[0]);
				}
				break;
			case 29: //暂停菜单
				// The sprite-based pause screen is used only when the first pause image has
				// loaded; otherwise the plain text fallback below runs.
				if(tileImages[27]!=null&&tileImages[27].length>0&&tileImages[27][0]!=null){
					renderer.drawSprites(tileImages[27],roleFrames[27][0],0,240,roleModules[27],(byte)1,0,0,0,0,320,240);
					GameScreen.graphics.setClip(0, 0, 320, 240);
					GameScreen.graphics.setFont(renderer.fonts[0]);
					GameScreen.graphics.setColor(0xfdffca);
					GameScreen.graphics.drawString("暂停", 160, 100, Graphics.TOP | Graphics.HCENTER);
					renderer.drawSprites(tileImages[27],roleFrames[27][48],0,240,roleModules[27],(byte)1,0,0,0,0,320,240);
					break;
				}
				GameScreen.graphics.setClip(0, 0, 320, 240);
				GameScreen.graphics.setFont(renderer.fonts[0]);
				GameScreen.graphics.setColor(0xfdffca);
				GameScreen.graphics.drawString("暂停", 160, 100, Graphics.TOP | Graphics.HCENTER);
				// The "back" label is placed two characters from the right edge with a 2 pixel
				// margin: a character width of 12 gives x = 320-24-2 = 294.
				GameScreen.graphics.drawString("返回", 320-(renderer.charWidth<<1)-2, 240-renderer.fontHeight, Graphics.TOP | Graphics.LEFT);
				break;
			case 32:
			case 33:
			case 36:
			case 37:
			case 38:
				GameScreen.fillBox(0,0,320,240,0);
				GameScreen.drawProgressBar(tileImages,frameCounters[2],frameCounters[3]);
				if(messages!=null){
					GameScreen.setTextStyle(0xffffff, renderer.fonts[0]);
					// The message row is picked by stateValues[10], and only its first string is
					// shown.
					GameScreen.drawWrappedText(GameScreen.graphics, messages[stateValues[10]][0], 0xffffff, 16, 100, renderer.fontHeight+2, 290, renderer.fonts[0]);
				}
				break;
			case 34:
				// Same group draw as mode 13 of state 7, but with 1 in place of 0 as the second
				// argument and a progress bar drawn over it.
				renderer.drawMinimap(tileImages,1,cursor, minimapRooms, roomTable[currentMap], zoneEvents[currentMap], visited[currentMap], mapLayout,player.posX+roomTable[currentMap][(subStage<<2)+1]*320,player.posY+roomTable[currentMap][(subStage<<2)+2]*240, vars[17],vars[18], roleModules, roleFrames);
				GameScreen.drawProgressBar(tileImages,frameCounters[2],frameCounters[3]);
				break;
			case 35: //纯色界面
				GameScreen.fillBox(0, 0, 320, 240, 0xffffff);
				break;
			case 40:
				bannerImage=loadImage("/s60/02.png");
				GameScreen.graphics.setColor(0xff9000);
				GameScreen.graphics.fillRect(0, 0, 320, 240);
				GameScreen.graphics.drawImage(bannerImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 41:
				// This state hands the whole frame to drawPreview().
				drawPreview();
				break;
			case 42:
				renderer.drawSprites(tileImages[49],roleFrames[49][3],0,240,roleModules[49],(byte)1,0,0,0,0,320,240);
				renderer.drawText("是否开启声音?", 160,110, Graphics.TOP | Graphics.HCENTER, 0xfdffca, renderer.fonts[0]);
				// "Yes" sits at the bottom-left corner and "No" one character width plus 5 pixels
				// from the right edge.
				renderer.drawText("是", 5,240- renderer.fontHeight, Graphics.TOP | Graphics.LEFT, 0xfdffca, renderer.fonts[0]);
				renderer.drawText("否",320-renderer.charWidth-5,240- renderer.fontHeight, Graphics.TOP | Graphics.LEFT, 0xfdffca, renderer.fonts[0]);
				renderer.drawText("关闭声音运行会更流畅",160, 140, Graphics.TOP | Graphics.HCENTER, 0xfdffca, renderer.fonts[0]);
				GameScreen.drawFrame(40,60,240,120,0xfdffca);
				break;
			default:
				break;
	}
	// The pause state draws no dialog or flash over it; state 27 has drawn both already, and state
	// 14 gets the flash but not the dialog.
	if(screenStates[0]!=29){
		if(screenStates[0]!=27&&screenStates[0]!=14)
			renderer.drawScriptDialog(effectSprite,cursor,vars[47],vars[68],activeScript[0],eventTable,textTable,tileImages,roleModules,roleFrames);
		if(screenStates[0]!=27)
			drawFlash();

	}
}


    /*
 * Draws a full-screen preview picture and builds game units from a type code and stat tables.
 * spawnUnit is the main path. Type 0 becomes a PlayerState, types 1 to 11 become Monsters placed by
 * placeMonster, and types 12 to 21 become Monsters spread over the frame area. Every Monster then
 * gets animation buffers sized by its template and stats scaled by level through computeStat.
 * placeMonster and spawnUnit share the scratchBox and anchor fields as scratch space, so those fields
 * only describe the unit built most recently.
 */
    /**
     * Fills the 320x240 screen and centres one cached image on it, preferring image 1 and falling
     * back to image 2; with neither image it shows a red text notice instead.
     */
    private void drawPreview()
    {
        // 先尝试在/s60/0[i].png 路径载入编号为 1,2 的图片
        if (iconImages[0] == null)
        {
            // Slots 1 and 2 hold the two preview images, and the checks below cover either slot
            // being left null.
            for (int i = 1; i <= 2; i++)
            {
                iconImages[i] = loadImage("/s60/0" + i + ".png");
            }
        }

        Image[] imgs = iconImages;
        // drawn ends as the slot to show: 1 when image 1 exists, 2 when only image 2 exists, 0
        // when both are null. E.g. imgs[1] null and imgs[2] loaded: the first test fails, the
        // second sets 2, and the third keeps 2.
        int drawn = 1;
        Graphics g = GameScreen.graphics;
        // 限定绘制区域为整个屏幕
        g.setClip(0, 0, 320, 240);

        // 两张图片都没有时不绘制图片
        if (imgs[2] == null && imgs[1] == null)
        {
            drawn = 0;
        }
        if (drawn == 1 && imgs[1] == null)
        {
            drawn = 2;
        }
        if (drawn == 2 && imgs[2] == null)
        {
            drawn = 1;
        }

        // 背景色: 1-黑色, 其他-白色
        int insetColor = (drawn == 1) ? 0x000000 : 0xFFFFFF;
        g.setColor(insetColor);
        // Clearing the whole area first stops an earlier frame from showing around a smaller
        // image.
        g.fillRect(0, 0, 320, 240);

        // 没有图片时绘制文字提示
        if (drawn != 2 && drawn != 1)
        {
            g.setColor(0xFF0000);
            // Anchor 17 is HCENTER|TOP, so the text is centred horizontally with its top edge at
            // the middle of the screen.
            g.drawString("没有图片", 160, 120, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Anchor 3 is HCENTER|VCENTER, which centres the image on (160,120), the middle of the
        // 320x240 area.
        g.drawImage(imgs[drawn], 160, 120, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Builds a plain Actor whose template equals its type. slots gets segments rows of 12
     * ints only when segments is positive. action and frameId go to handleKey last, so that call sees
     * the type and position already set.
     */
    private Actor createNode(int templateId, int x, int y, int action, int frameId, int segments)
    {
        Actor node = new Actor();
        if (segments > 0)
        {
            node.path = new int[segments][12];
        }
        node.frameIndex = templateId;
        node.active = true;
        node.posX = x;
        node.posY = y;
        node.typeId = node.frameIndex;
        handleKey(node, action, frameId);
        return node;
    }

    // 按单位类型设置区域并放置到初始位置
    private void placeMonster(Monster monster, int unitType, int x, int y)
    {
        int ox = x;
        int oy = y;
        // Each case gives sightBox a fixed box for its type, gives roamArea a region, and then
        // places the unit. Types 1, 3 and 4 take the region from the frame offsets. Types 2 and 5
        // to 9 use a flat band 200 wide centred on x. Types 10 and 11 use a zero-size box at the
        // unit itself. Any other type leaves the Monster untouched, including active.
        switch (unitType)
        {
        case 1:
            monster.active = true;
            Monster.setQuad(monster.sightBox, -190, 100, 380, 250);
            // scratchBox now refers to the array getRoomBox returned, so the four writes below
            // change that array's entries.
            scratchBox = getRoomBox(subStage);
            // The frame box loses 40 from its second value and 80 from its fourth before it
            // becomes the roamArea quad.
            Monster.setQuad(monster.roamArea, scratchBox[0], scratchBox[1] - 40, scratchBox[2], scratchBox[3] - 80);
            scratchBox[0] = ox - 40;
            scratchBox[1] = oy + 40;
            scratchBox[2] = 80;
            scratchBox[3] = 80;
            // The placement box is 80 by 80, starting 40 left of x and at y plus 40; e.g. x=100
            // and y=50 give (60, 90, 80, 80).
            anchor = randomizePosition(scratchBox);
            GameObject.setPosition(monster, anchor[0] + 10, anchor[1] + 23);
            break;
        case 2:
            monster.active = true;
            Monster.setQuad(monster.sightBox, -80, 40, 160, 130);
            // E.g. x=100 and y=50 give a roamArea band of (0, 50, 200, 0) and a placement box of
            // (20, 50, 160, 0), which has zero height.
            scratchBox[0] = ox - 100;
            scratchBox[1] = oy;
            scratchBox[2] = 200;
            scratchBox[3] = 0;
            Monster.setQuad(monster.roamArea, scratchBox[0], scratchBox[1], scratchBox[2], scratchBox[3]);
            scratchBox[0] = ox - 80;
            scratchBox[1] = oy;
            scratchBox[2] = 160;
            scratchBox[3] = 0;
            anchor = randomizePosition(scratchBox);
            GameObject.setPosition(monster, anchor[0] + 17, anchor[1]);
            break;
        case 3:
            monster.active = true;
            Monster.setQuad(monster.sightBox, -100, 100, 200, 250);
            scratchBox = getRoomBox(subStage);
            Monster.setQuad(monster.roamArea, scratchBox[0], scratchBox[1] - 40, scratchBox[2], scratchBox[3] - 80);
            scratchBox[0] = ox - 40;
            scratchBox[1] = oy + 40;
            scratchBox[2] = 80;
            scratchBox[3] = 80;
            anchor = randomizePosition(scratchBox);
            GameObject.setPosition(monster, anchor[0] + 14, anchor[1] + 9);
            break;
        case 4:
            monster.active = true;
            Monster.setQuad(monster.sightBox, -50, 150, 100, 350);
            scratchBox = getRoomBox(subStage);
            Monster.setQuad(monster.roamArea, scratchBox[0], scratchBox[1] - 40, scratchBox[2], scratchBox[3] - 80);
            scratchBox[0] = ox - 40;
            scratchBox[1] = oy + 40;
            scratchBox[2] = 80;
            scratchBox[3] = 80;
            anchor = randomizePosition(scratchBox);
            GameObject.setPosition(monster, anchor[0] + 11, anchor[1] + 28);
            break;
        case 5:
            // Only type 5 resets these fields here; spawnUnit sets the same fields again for every
            // type from 1 to 21 after this returns.
            monster.frameIndex = unitType;
            monster.actionFrame = 0;
            monster.frameTick = 0;
            monster.targetId = -1;
            monster.active = true;
            Monster.setQuad(monster.sightBox, -100, 40, 200, 130);
            scratchBox[0] = ox - 100;
            scratchBox[1] = oy;
            scratchBox[2] = 200;
            scratchBox[3] = 0;
            Monster.setQuad(monster.roamArea, scratchBox[0], scratchBox[1], scratchBox[2], scratchBox[3]);
            scratchBox[0] = ox - 80;
            scratchBox[1] = oy;
            scratchBox[2] = 160;
            scratchBox[3] = 0;
            anchor = randomizePosition(scratchBox);
            GameObject.setPosition(monster, anchor[0] + 26, anchor[1]);
            break;
        case 6:
            monster.active = true;
            Monster.setQuad(monster.sightBox, -75, 40, 150, 130);
            scratchBox[0] = ox - 100;
            scratchBox[1] = oy;
            scratchBox[2] = 200;
            scratchBox[3] = 0;
            Monster.setQuad(monster.roamArea, scratchBox[0], scratchBox[1], scratchBox[2], scratchBox[3]);
            // Types 6 to 8 narrow the placement line to 120 wide and type 9 narrows it to 80,
            // while the roamArea band stays 200 wide.
            scratchBox[0] = ox - 60;
            scratchBox[1] = oy;
            scratchBox[2] = 120;
            scratchBox[3] = 0;
            anchor = randomizePosition(scratchBox);
            GameObject.setPosition(monster, anchor[0] + 10, anchor[1]);
            break;
        case 7:
            monster.active = true;
            Monster.setQuad(monster.sightBox, -115, 40, 230, 130);
            scratchBox[0] = ox - 100;
            scratchBox[1] = oy;
            scratchBox[2] = 200;
            scratchBox[3] = 0;
            Monster.setQuad(monster.roamArea, scratchBox[0], scratchBox[1], scratchBox[2], scratchBox[3]);
            scratchBox[0] = ox - 60;
            scratchBox[1] = oy;
            scratchBox[2] = 120;
            scratchBox[3] = 0;
            anchor = randomizePosition(scratchBox);
            GameObject.setPosition(monster, anchor[0] + 10, anchor[1]);
            break;
        case 8:
            monster.active = true;
            Monster.setQuad(monster.sightBox, -40, 40, 80, 130);
            scratchBox[0] = ox - 100;
            scratchBox[1] = oy;
            scratchBox[2] = 200;
            scratchBox[3] = 0;
            Monster.setQuad(monster.roamArea, scratchBox[0], scratchBox[1], scratchBox[2], scratchBox[3]);
            scratchBox[0] = ox - 60;
            scratchBox[1] = oy;
            scratchBox[2] = 120;
            scratchBox[3] = 0;
            anchor = randomizePosition(scratchBox);
            GameObject.setPosition(monster, anchor[0] + 12, anchor[1]);
            break;
        case 9:
            monster.active = true;
            Monster.setQuad(monster.sightBox, -95, 40, 190, 130);
            scratchBox[0] = ox - 100;
            scratchBox[1] = oy;
            scratchBox[2] = 200;
            scratchBox[3] = 0;
            Monster.setQuad(monster.roamArea, scratchBox[0], scratchBox[1], scratchBox[2], scratchBox[3]);
            scratchBox[0] = ox - 40;
            scratchBox[1] = oy;
            scratchBox[2] = 80;
            scratchBox[3] = 0;
            anchor = randomizePosition(scratchBox);
            GameObject.setPosition(monster, anchor[0] + 20, anchor[1]);
            break;
        case 10:
            monster.active = true;
            Monster.setQuad(monster.sightBox, -100, 65, 200, 180);
            // There is no placement box here: the unit sits 20 to the right of x, and roamArea is a
            // zero-size box at that same point.
            GameObject.setPosition(monster, ox + 20, oy);
            Monster.setQuad(monster.roamArea, ox + 20, oy, 0, 0);
            break;
        case 11:
            monster.active = true;
            Monster.setQuad(monster.sightBox, -100, 65, 200, 180);
            GameObject.setPosition(monster, ox + 20, oy);
            Monster.setQuad(monster.roamArea, ox + 20, oy, 0, 0);
            break;
        default:
            break;
        }
    }

    // 按单位类型创建并初始化单位
    private GameObject spawnUnit(int unitType, byte facing, int ox, int oy, int hp, int atk, int def, int res, int lifespan)
    {
        // Precondition: unitType must be 0 to 21. For any other value, unit stays null and the
        // facing write after the switch throws NullPointerException.
        GameObject unit = null;
        switch (unitType)
        {
        case 0:
            PlayerState hero = new PlayerState();
            hero.path = new int[30][12];
            hero.frameIndex = 0;
            hero.typeId = hero.frameIndex;
            // The hero's programs are layer 0 of scriptData.
            hero.layer = 0;
            PlayerState.setScriptId(hero, (byte)0);
            hero.facing = facing;
            hero.actionFrame = 0;
            hero.frameTick = 0;
            hero.currentTile = 0;
            // It starts on the ground arc (jumpArcs column 2), not in a jump (column 0).
            hero.tileCol = 2;
            hero.knockback[1] = 0;
            hero.flags[6] = false;
            hero.flags[5] = false;
            hero.flags[4] = false;
            // flags[5] is cleared and then set, so it ends true.
            hero.flags[5] = true;
            hero.flags[10] = false;
            // --- allocate animation slots first, then fill ---
            if (GameObject.templateTable[hero.typeId].length > 0)
            {
                // Ten animation rows, one for each weaponTypeTable row. Row j holds as many 16-short
                // frames as column 6 of the template entry that weaponTypeTable[j][1] selects. Nothing
                // is allocated when the template has no entries.
                hero.projectiles = new short[10][][];
                for (int j = 0; j < hero.projectiles.length; j++)
                {
                    hero.projectiles[j] = new short[GameObject.templateTable[hero.typeId][weaponTypeTable[j][1]][6]][16];
                }
            }
            hero.projectileCounts = new byte[10];
            hero.counters[1] = 6;
            hero.collidable = true;
            hero.flags[11] = true;
            // The hero skips the shared Monster setup below, because that block only runs for types
            // 1 to 21.
            unit = hero;
            GameObject.setPosition(hero, ox, oy);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
            Monster monster = new Monster();
            placeMonster(monster, unitType, ox, oy);
            // Type 11 alone faces direction 2; types 1 to 10 face 0.
            if (unitType == 11)
            {
                Monster.setScriptId(monster, (byte)2);
            }
            else
            {
                Monster.setScriptId(monster, (byte)0);
            }
            unit = monster;
            break;
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            Monster champion = new Monster();
            champion.active = true;
            // This sightBox box is 4000 across, far wider than the boxes used for types 1 to 11.
            Monster.setQuad(champion.sightBox, -2000, 2000, 4000, 4000);
            Monster.setScriptId(champion, (byte)0);
            unit = champion;
            scratchBox = getRoomBox(subStage);
            // The roamArea quad is the frame box shifted or shrunk by 20 on the first value, 100 on
            // the second, 40 on the third and 140 on the fourth.
            Monster.setQuad(((Monster)unit).roamArea, scratchBox[0] + 20, scratchBox[1] - 100, scratchBox[2] - 40, scratchBox[3] - 140);
            GameObject.setPosition(unit, ox + 20, oy);
            break;
        default:
            unit = null;
            break;
        }
        // Common Monster setup. the unit can be hit (collidable, which attack reads), and template comes from templateIds, overriding
        // any value placeMonster left.
        if (unitType >= 1 && unitType <= 21)
        {
            unit.frameIndex = unitType;
            // A monster's programs are its group's layer of scriptData.
            unit.layer = (byte) unitType;
            unit.collidable = true;
            unit.actionFrame = 0;
            unit.frameTick = 0;
            unit.targetId = -1;
            unit.typeId = templateIds[unit.frameIndex];
            if (GameObject.templateTable[unit.typeId].length > 0)
            {
                // One animation row for each template entry, sized by that entry's column 6 times
                // 16 shorts; projectileCounts below gets one byte for each entry.
                unit.projectiles = new short[GameObject.templateTable[unit.typeId].length][][];
                for (int i = 0; i < unit.projectiles.length; i++)
                {
                    unit.projectiles[i] = new short[GameObject.templateTable[unit.typeId][i][6]][16];
                }
            }
            unit.projectileCounts = new byte[GameObject.templateTable[unit.typeId].length];
            unit.phase = 0;
            if (unitType >= 12 && unitType <= 21)
            {
                // Champions take their level from the stage table, using the current stage and
                // vars[22], instead of the fixed per-stage list.
                unit.level[0] = encounters[currentMap][vars[22]][1][15];
                unit.attack[0] = computeStat(statTable[statIndex[unit.frameIndex][0]][3], statTable[statIndex[unit.frameIndex][0]][4], statTable[statIndex[unit.frameIndex][0]][5], unit.level[0]);
                unit.attack[1] = unit.attack[0];
                unit.defense[1] = computeStat(statTable[statIndex[unit.frameIndex][0]][6], statTable[statIndex[unit.frameIndex][0]][7], statTable[statIndex[unit.frameIndex][0]][8], unit.level[0]);
                // bossHp is indexed from 0, so type 12 reads entry 0 and type 21 reads
                // entry 9.
                unit.hp[1] = bossHp[unit.frameIndex - 12];
                unit.hp[0] = unit.hp[1];
                // exp[1] grows quadratically with level: level 3 gives 10 + 30 + 90 = 130.
                unit.exp[1] = 10 + unit.level[0] * 10 + unit.level[0] * unit.level[0] * 10;
                unit.path = new int[4][12];
                unit.subObjects = new GameObject[10][];
            }
            else
            {
                // Level for each stage for ordinary Monsters; the list has 22 entries, so stage
                // must lie in 0 to 21.
                int[] stageLevels = new int[] { 3, 5, 10, 13, 17, 23, 30, 32, 35, 37, 40, 42, 45, 50, 60, 60, 62, 65, 70, 90, 90, 100 };
                unit.level[0] = stageLevels[currentMap];
                // Each stat reads three consecutive columns of the unit's statTable row as base,
                // growth and divisor: columns 0-2 give hp, 3-5 attack, 6-8 defense and 9-11
                // exp.
                unit.hp[1] = computeStat(statTable[statIndex[unit.frameIndex][0]][0], statTable[statIndex[unit.frameIndex][0]][1], statTable[statIndex[unit.frameIndex][0]][2], unit.level[0]);
                unit.hp[0] = unit.hp[1];
                unit.attack[0] = computeStat(statTable[statIndex[unit.frameIndex][0]][3], statTable[statIndex[unit.frameIndex][0]][4], statTable[statIndex[unit.frameIndex][0]][5], unit.level[0]);
                unit.attack[1] = unit.attack[0];
                unit.defense[1] = computeStat(statTable[statIndex[unit.frameIndex][0]][6], statTable[statIndex[unit.frameIndex][0]][7], statTable[statIndex[unit.frameIndex][0]][8], unit.level[0]);
                unit.exp[1] = computeStat(statTable[statIndex[unit.frameIndex][0]][9], statTable[statIndex[unit.frameIndex][0]][10], statTable[statIndex[unit.frameIndex][0]][11], unit.level[0]);
                unit.path = new int[1][12];
                unit.subObjects = new GameObject[1][];
                // Type 1 replaces its computed speed with a fixed 1.
                if (unitType == 1)
                {
                    unit.hp[1] = 1;
                    unit.hp[0] = unit.hp[1];
                }
            }
        }
        // This also runs for the hero, whose facing was already set.
        unit.facing = facing;
        // The template test comes before the champion range, so a champion whose template is 12
        // gets the larger scaled box. The hero matches no branch and gets no stateValues box.
        if (unit.frameIndex >= 1 && unit.frameIndex <= 11)
        {
            Monster.setQuad(((Monster)unit).stateValues, (-200), 200, 400, 450);
        }
        else if (unit.typeId == 12)
        {
            Monster.setQuad(((Monster)unit).stateValues, scale((-200)), scale(200), scale(400), scale(300));
        }
        else if (unit.frameIndex >= 12 && unit.frameIndex <= 21)
        {
            Monster.setQuad(((Monster)unit).stateValues, scale((-100)), scale(100), scale(200), scale(200));
        }
        return unit;
    }

    /**
     * Integer stat curve base + level*growth + (level*level)/divisor, where the last term is
     * truncated. E.g. base 10, growth 2, divisor 5 and level 3 give 10 + 6 + 9/5 = 17. A divisor
     * of 0 throws ArithmeticException.
     */
    private static int computeStat(int base, int growthRate, int divisor, int level)
    {
        return base + level * growthRate + (level * level) / divisor;
    }


    /**
 * Turns input statuses into player state changes, and moves a two-axis camera inside stored
 * limits. handleInput reads statuses through getStatus and checks player.scriptIds[0] and the
 * player flags. It answers by calling setScriptPosition, handleKey, markEventTriggered or
 * loadStage, and resets most of the statuses it consumes with setStatus so they act once.
 * updateCamera steps cameraPos toward a point taken from an actor or from explicit coordinates,
 * chosen by vars[96], which setCameraTarget writes. Each step refreshes cameraOffsets through
 * applyCameraOffsets, and because cameraBounds is static, computeCameraPosition and every instance
 * share the same limits.
 */
    /**
     * Any runtime exception thrown here is printed by the catch at the end, and the rest of that
     * call is skipped.
     */
    private void handleInput() {
        try {
            // With vars[6] at 0 the action must be paid for: it needs player.mp[0] to be at
            // least the cost from magicCost. With vars[6] above 0 it is free.
            if((getStatus(110) == 1 || getStatus(118) == 1) && (player.scriptIds[0] == 1 || player.scriptIds[0] == 0 || player.scriptIds[0] == 2 || player.scriptIds[0] == 3 || player.scriptIds[0] == 7 || player.scriptIds[0] == 17 || player.scriptIds[0] == 10 || player.scriptIds[0] == 12 || player.scriptIds[0] == 19) && (vars[6] > 0 || vars[6] == 0 && player.mp[0] >= magicCost(weaponTypeTable[player.nextState][12])))
            {
                // The cost is checked in every zone but deducted only outside zone 0. For example,
                // hp 50 and cost 20 leave hp 30 in zone 1, and hp stays 50 in zone 0.
                if(vars[6] == 0 && currentMap != 0)
                    player.mp[0] -= magicCost(weaponTypeTable[player.nextState][12]);
                // Column 4 of the class row picks the script position; case 1 also clears both
                // triggering statuses so it fires once.
                switch(weaponTypeTable[player.nextState][4]) {
                case 0:
                    setScriptPosition(player, 13, 0);
                    break;

                case 1:
                    setStatus(118, 0);
                    setStatus(110, 0);
                    setScriptPosition(player, 22, 0);
                    break;

                case 2:
                    setScriptPosition(player, 23, 0);
                    break;

                default:
                    break;
                }
            }
            if(player.scriptIds[0] == 12 || player.scriptIds[0] == 19)
            {
                // vars[56] is updated only in states 12 and 19, so in other states it keeps
                // its last value.
                if(getStatus(103) == 1 || getStatus(-5) == 1)
                    vars[56] = 1;
                else
                    vars[56] = 0;
            }
            // Refreshed on every call; the last branch of the chain below reads it in the same
            // call.
            if(getStatus(103) == 1 || getStatus(-5) == 1)
                vars[57] = 1;
            else
                vars[57] = 0;
            // Only the first of flags 37, 28 and 49 that equals 1 is handled. Each branch consumes
            // statuses 103 and -5, so the fallback branch cannot also see them.
            if(vars[37] == 1)
            {
                if(getStatus(103) == 1 || getStatus(-5) == 1)
                {
                    setStatus(103, 0);
                    setStatus(-5, 0);
                    markEventTriggered(27);
                }
            } else
            if(vars[28] == 1)
            {
                if(getStatus(103) == 1 || getStatus(-5) == 1)
                {
                    setStatus(103, 0);
                    setStatus(-5, 0);
                    markEventTriggered(29);
                }
            } else
            if(vars[49] == 1)
            {
                if(getStatus(103) == 1 || getStatus(-5) == 1)
                {
                    setStatus(103, 0);
                    setStatus(-5, 0);
                    // In zone 1, when chargeProgress[0][2] exceeds chargeProgress[0][3], the stage
                    // reload takes priority over the chosen menu item.
                    if(currentMap == 1 && chargeProgress[0][2] > chargeProgress[0][3])
                        loadStage(0);
                    else
                    if(flagRows[menuChoice[0]][0] == 0)
                    {
                        // Event ids are offset by the menu choice: choice 3 with flagRows[3][1]
                        // == 0 triggers event 51.
                        if(flagRows[menuChoice[0]][1] == 0)
                            markEventTriggered(48 + menuChoice[0]);
                        else
                            markEventTriggered(31);
                    } else
                    {
                        if(menuChoice[0] == 2 && vars[97] == 1)
                            vars[97] = 0;
                        if(menuChoice[0] == 1)
                        {
                            // item index per zone, -1 where the zone has none
                            int zoneItems[] = {
                                -1, -1, 3, -1, 5, 7, -1, -1, 9, -1, 
                                11, -1, 13, -1, -1, 16, -1, 18, -1, -1, 
                                21, -1
                            };
                            // A zone with an item fires 94 plus the item index, provided the
                            // item's column 1 is 0 and subStage equals the last entry of that
                            // zone's minimapRooms[1] row. For example, zone 4 maps to item 5 and
                            // fires event 99. Event 128 follows in every case.
                            if(zoneItems[currentMap] >= 0 && flagRows[zoneItems[currentMap]][1] == 0 && subStage == minimapRooms[1][currentMap][minimapRooms[1][currentMap].length - 1])
                                markEventTriggered(94 + zoneItems[currentMap]);
                            markEventTriggered(128);
                        } else
                        if(menuChoice[0] == 6 || menuChoice[0] == 14 || menuChoice[0] == 19)
                        {
                            // Each of these three choices stores its own amount in
                            // player.gold[1] before event 160.
                            if(menuChoice[0] == 6)
                                player.gold[1] = 1000;
                            else
                            if(menuChoice[0] == 14)
                                player.gold[1] = 10000;
                            else
                            if(menuChoice[0] == 19)
                                player.gold[1] = 30000;
                            markEventTriggered(160);
                        } else
                        {
                            markEventTriggered(129);
                        }
                    }
                }
            } else
            if((getStatus(103) == 1 || getStatus(-5) == 1) && vars[57] == 1)
            {
                // States outside this list resolve only for 12 and 19 when flags[5] is set. States
                // in the list always get position 11 or 16 and are marked dirty.
                if(player.scriptIds[0] != 1 && player.scriptIds[0] != 0 && player.scriptIds[0] != 2 && player.scriptIds[0] != 3 && player.scriptIds[0] != 7 && player.scriptIds[0] != 17 && player.scriptIds[0] != 8 && player.scriptIds[0] != 14 && player.scriptIds[0] != 9 && player.scriptIds[0] != 10)
                {
                    if(player.scriptIds[0] == 12)
                    {
                        if(player.flags[5])
                            setScriptPosition(player, 18, 0);
                    } else
                    if(player.scriptIds[0] == 19 && player.flags[5])
                        setScriptPosition(player, 20, 0);
                } else
                {
                    if(player.flags[5])
                        setScriptPosition(player, 11, 0);
                    else
                        setScriptPosition(player, 16, 0);
                    player.dirty = true;
                }
            }
            // Both statuses are cleared before either branch is tried, so one press is handled
            // once even when neither branch applies.
            if(getStatus(116) == 1 || getStatus(-1) == 1)
            {
                setStatus(116, 0);
                setStatus(-1, 0);
                // Equivalent to flags[4] && (moduleId == 2 || !flags[6]): moduleId 2 skips the
                // flags[6] check.
                if(player.flags[4] && ((!player.flags[6] && moduleId != 2) || moduleId == 2))
                {
                    if(player.scriptIds[0] == 8 || player.scriptIds[0] == 9 || player.scriptIds[0] == 14)
                    {
                        if(player.flags[14])
                            player.flags[14] = false;
                        player.flags[6] = true;
                        player.setTile(jumpArcs, vars[90], 0, 0);
                        player.moveFlags |= 1;
                        player.dirty = true;
                        handleKey(player, 14, 0);
                        setScriptPosition(player, 14, 0);
                    }
                } else
                if(player.flags[5] && !player.flags[9] && !player.flags[4] && (player.scriptIds[0] == 0 || player.scriptIds[0] == 1 || player.scriptIds[0] == 3 || player.scriptIds[0] == 10 || player.scriptIds[0] == 12 || player.scriptIds[0] == 19 || player.scriptIds[0] == 15 || player.scriptIds[0] == 7 || player.scriptIds[0] == 17 || player.scriptIds[0] == 2 || player.scriptIds[0] == 11 || player.scriptIds[0] == 18 || player.scriptIds[0] == 13))
                {
                    player.moveFlags |= 1;
                    player.flags[4] = true;
                    player.flags[5] = false;
                    player.setTile(jumpArcs, vars[90], 0, 0);
                    player.dirty = true;
                    setScriptPosition(player, 8, 0);
                    handleKey(player, 9, 1);
                }
            }
            if(getStatus(114) == 1 || getStatus(121) == 1)
            {
                // The two blocks below need opposite values of flags[4], and neither changes it,
                // so at most one runs per call.
                if(player.flags[4] && ((!player.flags[6] && moduleId != 2) || moduleId == 2))
                    if(player.scriptIds[0] == 8 || player.scriptIds[0] == 9)
                    {
                        player.flags[14] = true;
                        player.flags[6] = true;
                        player.setTile(jumpArcs, vars[90], 0, 0);
                        setScriptPosition(player, 14, 0);
                        handleKey(player, 14, 0);
                        player.dirty = true;
                    }
                if(player.flags[5] && !player.flags[9] && !player.flags[4])
                    if(player.scriptIds[0] == 0 || player.scriptIds[0] == 1 || player.scriptIds[0] == 3 || player.scriptIds[0] == 17 || player.scriptIds[0] == 10 || player.scriptIds[0] == 15 || player.scriptIds[0] == 2)
                    {
                        player.moveFlags |= 1;
                        player.flags[4] = true;
                        player.flags[5] = false;
                        player.flags[14] = true;
                        player.setTile(jumpArcs, vars[90], 0, 0);
                        setScriptPosition(player, 8, 0);
                        handleKey(player, 9, 1);
                        player.dirty = true;
                    }
                // Keeping the low two bits and setting 4 or 8 turns, for example, stateBits 13
                // into 5. When both statuses are set, 121 is applied second and its 8 wins.
                if(getStatus(114) == 1)
                {
                    player.stateBits &= 3;
                    player.stateBits |= 4;
                }
                if(getStatus(121) == 1)
                {
                    player.stateBits &= 3;
                    player.stateBits |= 8;
                }
                // Cleared only after both bits have been read, so each status adds its bit once.
                setStatus(114, 0);
                setStatus(121, 0);
            }
            if(getStatus(-2) == 1 || getStatus(98) == 1)
            {
                player.flags[16] = true;
                setStatus(-2, 0);
                setStatus(98, 0);
            }
            // Reduces to state != 15 || !flags[5].
            if(player.scriptIds[0] != 15 || player.scriptIds[0] == 15 && !player.flags[5])
            {
                // Status 102 or -3 is checked first, so bit 4 wins over bit 8 when both are held.
                // These statuses are not cleared, so they apply again on every call while set.
                if(getStatus(102) == 1 || getStatus(-3) == 1)
                {
                    player.moveFlags &= 3;
                    player.moveFlags |= 4;
                    if(player.flags[14])
                        player.flags[14] = false;
                } else
                if(getStatus(104) == 1 || getStatus(-4) == 1)
                {
                    player.moveFlags &= 3;
                    player.moveFlags |= 8;
                    if(player.flags[14])
                        player.flags[14] = false;
                }
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Starting a new delay restarts its counter at 0.
     */
    public final void setPressedKey(int ticks)
    {
        currentAction = ticks;
        animStep = 0;
    }

    public final void clearPressedKey()
    {
        currentAction = 0;
    }

    /**
     * Reads column 13 of the class row in weaponTypeTable; updateCamera scales it into the horizontal
     * step.
     */
    private int getMoveSpeed()
    {
        byte speed = 0;
        speed = weaponTypeTable[player.nextState][13];
        return speed;
    }

    // Steps the camera toward the target actor (or the given point); returns true while it is still moving.
    private boolean updateCamera(GameObject target, int x, int y)
    {
        boolean movedX = false;
        boolean movedY = false;
        int speedX = 0;
        int targetX = 0;
        int targetY = 0;
        // A nonzero vars[96] ignores the actor and uses the coordinates given. A zero value
        // uses them only when target is null.
        if(vars[96] == 0)
        {
            if(target != null)
            {
                targetY = target.posY - 30;
                // Only facings 1 and 2 set an x offset; any other facing leaves targetX at 0.
                switch(target.facing)
                {
                default:
                    break;

                case 1:
                    targetX = target.posX - 128;
                    break;

                case 2:
                    targetX = target.posX - 192;
                    break;
                }
            } else
            {
                targetY = y;
                targetX = x;
            }
        } else
        {
            targetY = y;
            targetX = x;
        }
        // Integer maths: a speed of 5 gives a step of 7.
        speedX = 3 * getMoveSpeed() / 2;
        int speedY = 0;
        if(target != null)
            if(target.currentTile > 0)
                speedY = 10;
            else
                speedY = 40;
        // Overrides the actor-based value whenever the camera is off target vertically: 40 while
        // moving to smaller y, 10 toward larger y. The earlier choice remains only for the edge
        // snapping below.
        if(cameraPos[1] > targetY)
            speedY = 40;
        else
        if(cameraPos[1] < targetY)
            speedY = 10;
        if(targetY < 0)
            targetY = 0;
        // Horizontal target is kept between cameraBounds[0] and cameraBounds[1] - 320. The
        // vertical target is limited only at 0 here, and vertical bounds are enforced by the
        // checks below.
        if(targetX < cameraBounds[0])
            targetX = cameraBounds[0];
        else
        if(targetX > cameraBounds[1] - 320)
            targetX = cameraBounds[1] - 320;
        if(cameraPos[0] < targetX)
        {
            if(cameraPos[0] < cameraBounds[1] - 320)
            {
                cameraPos[0] += speedX;
                movedX = true;
                // Stepping stops exactly on the target instead of overshooting. For example, x
                // 100, target 105 and step 7 give 105.
                if(cameraPos[0] >= targetX)
                    cameraPos[0] = targetX;
                applyCameraOffsets();
            }
        } else
        if(cameraPos[0] > targetX && cameraPos[0] > cameraBounds[0])
        {
            cameraPos[0] -= speedX;
            movedX = true;
            if(cameraPos[0] <= targetX)
                cameraPos[0] = targetX;
            applyCameraOffsets();
        }
        // Snaps to an edge when it is less than one step away. For example, x -3 with bound 0 and
        // step 7 becomes 0. Resting on an edge reports no horizontal movement, even after a step
        // in this call.
        if(cameraPos[0] <= cameraBounds[0])
        {
            if(cameraBounds[0] - cameraPos[0] < speedX)
                cameraPos[0] = cameraBounds[0];
            if(cameraPos[0] == cameraBounds[0])
                movedX = false;
        } else
        if(cameraPos[0] >= cameraBounds[1] - 320)
        {
            if(cameraPos[0] - (cameraBounds[1] - 320) < speedX)
                cameraPos[0] = cameraBounds[1] - 320;
            if(cameraPos[0] == cameraBounds[1] - 320)
                movedX = false;
        }
        // Vertical movement mirrors the horizontal rules, with cameraBounds[3] as the smallest y
        // and cameraBounds[2] - 200 as the largest.
        if(cameraPos[1] > targetY)
        {
            if(cameraPos[1] > cameraBounds[3])
            {
                cameraPos[1] -= speedY;
                movedY = true;
                if(cameraPos[1] <= targetY)
                    cameraPos[1] = targetY;
                applyCameraOffsets();
            }
        } else
        if(cameraPos[1] < targetY && cameraPos[1] < cameraBounds[2] - 200)
        {
            cameraPos[1] += speedY;
            movedY = true;
            if(cameraPos[1] >= targetY)
                cameraPos[1] = targetY;
            applyCameraOffsets();
        }
        if(cameraPos[1] >= cameraBounds[2] - 200)
        {
            if(cameraPos[1] + 200 - cameraBounds[2] < speedY)
                cameraPos[1] = cameraBounds[2] - 200;
            if(cameraPos[1] == cameraBounds[2] - 200)
                movedY = false;
        } else
        if(cameraPos[1] <= cameraBounds[3])
        {
            if(cameraBounds[3] - cameraPos[1] < speedY)
                cameraPos[1] = cameraBounds[3];
            if(cameraPos[1] == cameraBounds[3])
                movedY = false;
        }
        // The result is true while either axis changed and is not resting on an edge, so callers
        // can repeat the call until it returns false.
        return movedX | movedY;
    }

    /**
     * Values are cast to short, so they keep only the low 16 bits. Writing a nonzero followPoint into
     * vars[96] makes updateCamera follow explicit coordinates; y is not stored.
     */
    private void setCameraTarget(boolean force, int x, int y, int arrivalAction, int followPoint)
    {
        vars[94] = (short)x;
        vars[95] = 0;
        vars[93] = (short)arrivalAction;
        forced = force;
        vars[96] = (short)followPoint;
    }

    /**
     * Gives the same actor-based target as updateCamera but clamps y into the vertical bounds too,
     * and returns it at once in a new array instead of stepping.
     */
    private static int[] computeCameraPosition(Actor actor)
    {
        int pos[] = new int[2];
        int y;
        if((y = actor.posY - 30) < 0)
            y = 0;
        switch(actor.facing)
        {
        default:
            break;

        case 1:
            pos[0] = actor.posX - 128;
            break;

        case 2:
            pos[0] = actor.posX - 192;
            break;
        }
        if(pos[0] < cameraBounds[0])
            pos[0] = cameraBounds[0];
        else
        if(pos[0] > cameraBounds[1] - 320)
            pos[0] = cameraBounds[1] - 320;
        pos[1] = y;
        if(pos[1] > cameraBounds[2] - 200)
            pos[1] = cameraBounds[2] - 200;
        else
        if(pos[1] < cameraBounds[3])
            pos[1] = cameraBounds[3];
        return pos;
    }

    /**
     * Mode 0 halves both axes for both rows: cameraPos (400, 60) gives (200, 30) twice. Modes 1 to
     * 5 divide x by 4 and by 2 and keep y, giving (100, 60) and (200, 60). Any other mode leaves
     * the offsets unchanged.
     */
    private void applyCameraOffsets()
    {
        switch(moduleId)
        {
        case 0:
            cameraOffsets[0][0] = cameraPos[0] / 2;
            cameraOffsets[1][0] = cameraPos[0] / 2;
            cameraOffsets[0][1] = cameraPos[1] / 2;
            cameraOffsets[1][1] = cameraPos[1] / 2;
            return;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            cameraOffsets[0][0] = cameraPos[0] / 4;
            cameraOffsets[0][1] = cameraPos[1];
            cameraOffsets[1][0] = cameraPos[0] / 2;
            cameraOffsets[1][1] = cameraPos[1];
            break;

        default:
            break;
        }
    }


    /*
 * Runs one frame of game logic for a MIDP canvas. The state code in screenStates[0] picks between
 * menu, gameplay, special-stage and staged loading work. Before that switch, every loaded scripted
 * object gets its pending events run through processScriptEvent. The loading states spread heavy
 * work over many frames: frameCounters[2] counts the frames and frameCounters[3] holds how many frames the
 * state takes. When a loading state finishes, it pushes onto screenStates to hand over to the next
 * state, clears busy and sometimes sets transitioning. Gameplay, loaders and scripts all share the
 * short array vars as their working memory.
 */
    /**
 * Holds the screen's object lists and image tables, which stay alive between frames; the loading
 * states in update2 replace or null them as rooms and levels change.
 */
    /**
     * Per-frame update of the current game state; loading states advance one step per frame.
     */
    private void update2() {
        // Menu state with the panel shown: runs the panel's events from the last index down to the
        // first.
        if (screenStates[0] == 4 && modes[0] == 1 && menuPanel != null) {
            for (int i = menuPanel.path.length - 1; i >= 0; --i) {
                processScriptEvent(menuPanel.path[i], menuPanel);
            }
        }

        // The cursor and the effect sprite run their events only after their image rows 27 and 26
        // exist, so their scripts wait until their sprites are loaded.
        if (cursor != null && tileImages[27] != null && tileImages[27][0] != null) {
            for (int i = 0; i < cursor.path.length; ++i) {
                processScriptEvent(cursor.path[i], cursor);
            }
        }

        if (effectSprite != null && tileImages[26] != null && tileImages[26][0] != null) {
            for (int i = 0; i < effectSprite.path.length; ++i) {
                processScriptEvent(effectSprite.path[i], effectSprite);
            }
        }

        // effectState has no image gate, so its events run every frame whatever the state.
        if (effectState != null) {
            for (int i = 0; i < effectState.path.length; ++i) {
                processScriptEvent(effectState.path[i], effectState);
            }
        }

        if (eventActors != null) {
            for (int i = 0; i < eventActors.length; ++i) {
                if (eventActors[i] != null && eventActors[i].active) {
                    for (int j = 0; j < eventActors[i].path.length; ++j) {
                        processScriptEvent(eventActors[i].path[j], eventActors[i]);
                    }
                }
            }
        }

        // All actors run their script events in every state, before the state-specific work below.
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                for (int j = 0; j < actors[i].path.length; ++j) {
                    processScriptEvent(actors[i].path[j], actors[i]);
                }
            }
        }

        // Dispatch on the current state code; a loading state moves on through pushInt(screenStates, ...)
        // once its step counter passes its limit.
        switch (screenStates[0]) {
            case 4:
                switch (modes[0]) {
                    // Sub-mode 11 only refreshes the player's frame.
                    case 11:
                        updatePlayerFrame();
                        break;
                    // Counts vars[42] down and resets the three values once [42] + [41]*[43]
                    // drops to 60 or below. For example, a string of 29 characters and a square of
                    // 25 give 300/25 = 12, so [41] = 30/12 = 2. After that reset the sum is 215 +
                    // 2*25 = 265, so the next reset comes 205 frames later. If the square is above
                    // 300, the divisor is 0 and the division throws.
                    case 21:
                        --vars[42];
                        if (vars[42] + vars[41] * vars[43] <= 60) {
                            vars[65] = 300;
                            vars[41] =
                                    (short) ((textTable[2][0][1][0].length() + 1) /
                                            (vars[65] / GameUtils.characterWidth(fonts[0])));
                            vars[42] = 215;
                            vars[43] = 25;
                        }
                        break;
                    case 30:
                        // Counts down to zero and then stays there.
                        vars[39] = vars[39] > 0 ? (short) (vars[39] - 1) : 0;
                        break;
                    default:
                        break;
                }
                break;
            // Main gameplay state.
            case 7:
                if (!busy) {
                    // A value of 1 is a one-shot request that clears both offsets in [19] and
                    // [20].
                    if (this.vars[9] == 1) {
                        this.vars[9] = 0;
                        this.vars[19] = 0;
                        this.vars[20] = 0;
                    }

                    // While [21] counts down, [20] swings between -4 on odd counts and +4 on even
                    // counts, which gives a shake. When [21] reaches 0, [19] and [20] are zeroed
                    // first, then the next assignment sets [20] to 4 because 0 is even.
                    if (this.vars[21] > 0) {
                        --this.vars[21];
                        if (this.vars[21] == 0) {
                            this.vars[19] = 0;
                            this.vars[20] = 0;
                        }

                        this.vars[20] = (short) (this.vars[21] % 2 == 1 ? -4 : 4);
                    }

                    // Player events run only when the player's sprite row is loaded.
                    if (this.player != null && this.tileImages[this.player.frameIndex] != null) {
                        for (int i = 0; i < this.player.path.length; ++i) {
                            processScriptEvent(this.player.path[i], this.player);
                        }
                    }

                    if (enemies != null) {
                        for (int e = 0; e < enemies.length; ++e) {
                            if (enemies[e] != null) {
                                if (enemies[e].path != null) {
                                    for (int i = 0; i < enemies[e].path.length; ++i) {
                                        processScriptEvent(enemies[e].path[i], enemies[e]);
                                    }
                                }

                                // Only children whose alive flag is set and that have events run
                                // them.
                                if (enemies[e].parts != null) {
                                    for (int i = 0; i < enemies[e].parts.length; ++i) {
                                        if (enemies[e].parts[i].active &&
                                                enemies[e].parts[i].path != null) {
                                            for (int k = 0; k < enemies[e].parts[i].path.length; ++k) {
                                                processScriptEvent(enemies[e].parts[i].path[k],
                                                        enemies[e].parts[i]);
                                            }
                                        }
                                    }
                                }

                                // Each non-null slot object runs only its first event row.
                                if (enemies[e].subObjects != null) {
                                    for (int i = 0; i < enemies[e].subObjects.length; ++i) {
                                        if (enemies[e].subObjects[i] != null) {
                                            for (int k = 0; k < enemies[e].subObjects[i].length; ++k) {
                                                if (enemies[e].subObjects[i][k] != null) {
                                                    processScriptEvent(enemies[e].subObjects[i][k].path[0],
                                                            enemies[e].subObjects[i][k]);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Advances the player, then steps the three spawned object lists, before any
                    // distance tests use their positions.
                    advanceActor(this.player);
                    updateMonsters(this.mapItems);
                    updateMonsters(this.placedItems);
                    updateMonsters(this.effectList);

                    GameObject[] list = this.effectList;
                    // The spawn rows for the current level; row [0][0] names the sub-stage, [1][2]
                    // gives a value offset by 18, [1][3] must be 0 for the row to fire, and [1][4]
                    // is the stage event to play.
                    byte[][][] spawns = this.mapObjects[this.currentMap];
                    // While the player is within 3000 of effectList[0], the latch vars[84]
                    // lets matching spawn rows fire only once. There is no break in the loop, so
                    // every matching row plays, and the last one decides [85]. Leaving the range
                    // clears the latch so that the next approach fires again.
                    if (list.length > 0 && list[0] != null) {
                        if (resolveContact(this.player, list[0], 2, 0, false) < 3000) {
                            if (this.vars[84] == 0) {
                                for (int i = 0; i < spawns.length; ++i) {
                                    if (spawns[i][0][0] == this.subStage && spawns[i][1][3] == 0) {
                                        this.vars[84] = 1;
                                        this.vars[85] = (short) (spawns[i][1][2] - 18);
                                        loadStage(spawns[i][1][4]);
                                    }
                                }
                            }
                        } else {
                            this.vars[84] = 0;
                        }
                    }

                    // A map item within reach is taken only while its type count in itemCounts is
                    // below the cap. The cap is 999 when itemCounts[2] is 1 and 10 otherwise.
                    // Taking it records it in triggered, bumps the player's counter 5, starts
                    // frame 59 at the object's position, and removes it from the list.
                    list = this.mapItems;
                    if (list != null) {
                        for (int i = 0; i < list.length; ++i) {
                            if (list[i] != null) {
                                if (resolveContact(this.player, list[i], 2, 0, false) < 3000) {
                                    if (this.itemCounts[list[i].spriteId] <
                                            (this.itemCounts[2] == 1 ? 999 : 10)) {
                                        pickUpItem(list[i].spriteId);
                                        // Index i is the object's position in mapItems, so the
                                        // triggered table relies on the list keeping the order it
                                        // was spawned in.
                                        this.tileData[this.currentMap][this.subStage][i] = 1;
                                        this.player.counters[5] = clampStep(this.player.counters[5], 1, 1, 3);
                                        setActorFrame(this.player, this.player.counters[5], 59, list[i].posX, list[i].posY,
                                                this.player.facing, 26, 1, 1, -1, 0, 1);
                                        list[i] = null;
                                    } else if (!list[i].flags[17]) {
                                        list[i].flags[17] = true;
                                        // The effect goes at the box's horizontal centre, 10 below
                                        // its top edge; for example, x 100 and width 30 give 115.
                                        this.scratchBox = getBounds(this.player);
                                        drawIcon(this.player, 18, this.scratchBox[0] + (this.scratchBox[2] >> 1),
                                                this.scratchBox[1] + 10);
                                    }
                                } else if (list[i].flags[17]) {
                                    list[i].flags[17] = false;
                                }
                            }
                        }
                    }

                    // Rewards in range are applied once and then removed; leaving the range only
                    // resets the latch on rewards that remain.
                    list = this.placedItems;
                    if (list != null) {
                        for (int i = 0; i < list.length; ++i) {
                            if (list[i] != null) {
                                if (resolveContact(this.player, list[i], 2, 0, false) < 3000) {
                                    if (!list[i].flags[17]) {
                                        list[i].flags[17] = true;
                                        int[] rewards;
                                        // spriteId must lie between 29 and 44, since the table has
                                        // 16 entries. For example, 29 maps to 1, 39 to 11, 40 to
                                        // 163 and 44 to 167; any other spriteId throws an index
                                        // error.
                                        if ((rewards = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 163, 164, 165, 166,
                                                167})[list[i].spriteId - 29] == 167) {
                                            ++stateValues[10];
                                            // The value wraps to 0 when it reaches
                                            // getMarchFrame(); for example, with a result of 6,
                                            // the value 5 becomes 6 and then 0.
                                            stateValues[10] = stateValues[10] >= getMarchFrame() ? 0 : stateValues[10];
                                        }

                                        markEventTriggered(rewards[list[i].spriteId - 29]);
                                        list[i] = null;
                                    }
                                } else if (list[i].flags[17]) {
                                    list[i].flags[17] = false;
                                }
                            }
                        }
                    }

                    // With vars[93] at 0, the result of updateCamera is ignored. Otherwise,
                    // once the camera stops moving (the point given is [94] and [95]), the action
                    // coded in [93] runs.
                    if (this.vars[93] == 0) {
                        updateCamera(this.player, 0, 0);
                    } else if (!updateCamera(this.player, this.vars[94], this.vars[95])) {
                        switch (this.vars[93]) {
                            case 1:
                                // The first actor of type 2 becomes the target. If there is none,
                                // [48] keeps whatever index it held before the call.
                                for (int i = 0; i < this.actors.length; ++i) {
                                    if (this.actors[i].type == 2) {
                                        this.vars[48] = (short) i;
                                        break;
                                    }
                                }

                                handleKey(this.actors[this.vars[48]], 2, 1);
                                break;
                            case 2:
                                setCameraTarget(false, 0, 0, 0, 0);
                                markEventTriggered(157);
                                break;
                            case 3:
                                setCameraTarget(false, 100, 0, -1, 1);
                                markEventTriggered(158);
                                break;
                            default:
                                break;
                        }
                    }

                    // The player runs through a fixed order: state machine, movement, collision,
                    // slope, then frame delta, physics and animation.
                    this.updateHeroInput();
                    this.moveSprite(this.player);
                    this.runScript(this.player, this.player);
                    // slope under the player sets the facing bits and the speed
                    if (this.transitionOffsets[this.player.actionIds[0]].length > 0 && this.player.actionFrame >= 0) {
                        // Keeps the low two facing bits and clears bits 4 and 8. For example, an
                        // offset of -3 with facing 1 sets bit 4 and gives a speed of 3. A positive
                        // offset sets bit 8 for facing 1 and bit 4 for any other facing.
                        this.player.moveFlags &= 3;
                        if (this.transitionOffsets[this.player.actionIds[0]][this.player.actionFrame] > 0) {
                            this.player.moveFlags |= this.player.facing == 1 ? 8 : 4;
                        } else if (this.transitionOffsets[this.player.actionIds[0]][this.player.actionFrame] < 0) {
                            this.player.moveFlags |= this.player.facing == 1 ? 4 : 8;
                        }

                        this.player.knockback[0] =
                                Math.abs(this.transitionOffsets[this.player.actionIds[0]][this.player.actionFrame]);
                    }

                    this.settleSprite(this.player);
                    this.spawnAttacks(this.player);
                    this.updateMonsters(this.player);
                    // While flags[1] is set, hit resolution and the player frame update are
                    // skipped.
                    if (!this.player.flags[1]) {
                        this.checkCollisions(this.player);
                        updatePlayerFrame();
                    }

                    if (enemies != null) {
                        for (int i = 0; i < enemies.length; ++i) {
                            if (enemies[i] != null) {
                                this.updateMonster(enemies[i]);
                                // Kind 20 followers die with enemies[0], so enemies[0] must be
                                // non-null while followers exist. When the leader is in another
                                // map index, the follower is flagged, made collidable, and moved
                                // to the leader's index at the first value of the last lookup
                                // entry for that index, then marked relinked.
                                if (enemies[i].typeId == 20) {
                                    if (!enemies[0].active) {
                                        enemies[i].active = false;
                                    } else if (enemies[i].actionIds[0] != enemies[0].actionIds[0]) {
                                        enemies[i].flags[11] = true;
                                        enemies[i].collidable = true;
                                        handleKey(enemies[i], enemies[0].actionIds[0],
                                                this.roleActions[enemies[0].frameIndex][enemies[0].actionIds[0]]
                                                        [this.roleActions[enemies[0].frameIndex][enemies[0].actionIds[0]]
                                                        .length - 1][0]);
                                        enemies[i].relinked = true;
                                    }
                                }
                            }
                        }
                    }

                    this.updateEventActors();
                    if (this.actors != null) {
                        for (int i = 0; i < this.actors.length; ++i) {
                            // Only actors whose delay has reached zero are advanced.
                            if (this.actors[i] != null && this.actors[i].delay == 0) {
                                this.advanceActor(this.actors[i]);
                            }
                        }

                        // Targeting uses vars[49] as a latch. While it is 0, the first actor
                        // whose box scores below 3000 against the player's becomes the target, and
                        // the break allows only one per frame. While it is set, the target is
                        // released once an actor of the same type scores 3000 or more; the match
                        // is by type, not by index.
                        for (int i = 0; i < this.actors.length; ++i) {
                            if (this.actors[i] != null) {
                                int[] actorBox = getBounds(this.actors[i]);
                                int[] playerBox = getBounds(this.player);
                                if (this.vars[49] == 0) {
                                    if (collide(actorBox[0], actorBox[1], actorBox[2], actorBox[3], playerBox[0],
                                            playerBox[1], playerBox[2], playerBox[3], 4) < 3000) {
                                        // On level 1 the target type is also copied into [33], and
                                        // [87] is set to 3.
                                        if (this.currentMap == 1) {
                                            this.vars[33] = (short) this.actors[i].type;
                                            this.vars[87] = 3;
                                            this.vars[88] = 0;
                                        }

                                        this.menuChoice[0] = this.actors[i].type;
                                        this.vars[49] = 1;
                                        this.vars[48] = (short) i;
                                        setActorFrame(this.actors[i], 0, 11, this.player.posX,
                                                this.player.posY + this.hudOffsetY, 1, 32, 1, 1, -1, 1, 0);
                                        break;
                                    }
                                } else if (this.menuChoice[0] == this.actors[i].type &&
                                        collide(actorBox[0], actorBox[1], actorBox[2], actorBox[3], playerBox[0],
                                                playerBox[1], playerBox[2], playerBox[3], 4) >= 3000) {
                                    this.vars[33] = -1;
                                    this.vars[49] = 0;
                                    setActorFrame(this.actors[i], 0, 11, this.player.posX,
                                            this.player.posY + this.hudOffsetY, 1, 32, 1, 0, -1, 1, 0);
                                }
                            }
                        }
                    }

                    this.updateMovingObjects();
                    // When vars[22] is negative, zone events are checked only while [4] is
                    // 0. Otherwise they wait until there is no live leader enemy: the array is
                    // null or empty, or enemies[0] is dead. After that, [62] counts down to 0
                    // before the check runs every frame; a room change sets [62] to 5.
                    if (this.vars[22] < 0 || this.vars[22] >= 0 &&
                            (enemies == null || enemies != null &&
                                    (enemies.length == 0 ||
                                            enemies.length > 0 && !enemies[0].active))) {
                        if (this.vars[22] >= 0) {
                            if (this.vars[62] <= 0) {
                                checkZoneEvents(this.subStage);
                            } else {
                                --this.vars[62];
                            }
                        } else if (this.vars[4] == 0) {
                            checkZoneEvents(this.subStage);
                        }
                    }

                    updateStageEvents();
                    // While flags[9] is clear, the slope bits are dropped again unless the action
                    // code is 15, and flags[16] is cleared.
                    if (!this.player.flags[9]) {
                        if (this.player.scriptIds[0] != 15) {
                            this.player.moveFlags &= 3;
                        }

                        this.player.flags[16] = false;
                    }
                }

                // Runs even while busy. updateFlash is called here only when [58] is 0 and
                // counters[0] is positive, because of short-circuit evaluation. Once the flash
                // reports true with counters[5] at 2, the target level becomes current, sub-stage
                // 0 is chosen, and field [1][6] of every map record is zeroed. Then state 35
                // starts with its step counter at 0.
                if (this.vars[58] == 0 && this.counters[0] > 0 && updateFlash() && this.counters[5] == 2) {
                    this.currentMap = this.targetLevel;
                    this.subStage = 0;
                    if (this.encounters[this.currentMap].length > 0) {
                        for (int i = 0; i < this.encounters[this.currentMap].length; ++i) {
                            this.encounters[this.currentMap][i][1][6] = 0;
                        }
                    }

                    pushInt(this.screenStates, 35);
                    this.frameCounters[2] = 0;
                }

                updateStateMachine();
                // The script moves on only in mode 0 and while no transition is marked.
                if (modes[0] == 0 && !this.transitioning) {
                    updateScript();
                }
                break;
            // Special-stage state. advanceScript needs [44] and [47] to be positive and the
            // cooldown [68] to be 0; [68] counts down at the end of each frame while [47] is 1.
            case 27:
                if (vars[44] > 0 && this.vars[47] > 0 && this.vars[68] == 0) {
                    advanceScript();
                }

                updateFlash();
                if (mapSprite != null && activeScript[0] > 0 && eventTable[activeScript[0]][3] == 1) {
                    // Runs the map sprite's events from the last index down to the first. It stops
                    // as soon as an event nulls mapSprite.
                    for (int i = mapSprite.path.length - 1; i >= 0; --i) {
                        processScriptEvent(mapSprite.path[i], mapSprite);
                        if (mapSprite == null) {
                            break;
                        }
                    }
                }

                updateScript();
                break;
            // Full game load spread over 50 steps, with work on steps 2, 12, 16, 18, 20, 28, 32
            // and 36. The finish test uses a strict comparison, so the state ends on its 51st
            // frame.
            case 32:
                frameCounters[3] = 50;
                ++frameCounters[2];
                switch (frameCounters[2]) {
                    case 2:
                        releaseSpriteImages(33);
                        releaseRoleAnimation(33);
                        releaseSpriteImages(39);
                        releaseRoleAnimation(39);

                        for (int i = 1; i <= 21; ++i) {
                            releaseSpriteImages(i);
                            releaseRoleAnimation(i);
                        }

                        releaseSpriteImages(29);
                        releaseRoleAnimation(29);
                        releaseSpriteImages(30);
                        releaseRoleAnimation(30);
                        releaseSpriteImages(37);
                        releaseRoleAnimation(37);
                        releaseSpriteImages(41);
                        releaseRoleAnimation(41);
                        releaseSpriteImages(42);
                        releaseRoleAnimation(42);
                        releaseRoleAnimation(25);
                        loadRoleAnimation(27);
                        loadImages(27);
                        loadRoleAnimation(26);
                        loadImages(26);
                        loadRoleAnimation(24);
                        // Slot 0 takes slot 24's tables by reference, so loadImages(0) loads role
                        // 24's images under slot 0, and both slots then share the same arrays.
                        roleModules[0] = roleModules[24];
                        roleFrames[0] = roleFrames[24];
                        frameBoxes[0] = frameBoxes[24];
                        roleActions[0] = roleActions[24];
                        attackBoxes[0] = attackBoxes[24];
                        loadImages(0);
                        break;
                    case 12:
                        loadRoleAnimation(31);
                        loadImages(31);
                        break;
                    case 16:
                        loadRoleAnimation(28);
                        loadRoleAnimation(29);
                        loadRoleAnimation(30);
                        loadRoleAnimation(32);
                        loadRoleAnimation(37);
                        break;
                    case 18:
                        loadImages(24);
                        break;
                    case 20:
                        // Each room is 4 bytes in roomTable: the map id, then x and y cell offsets,
                        // then one more byte. So the visited count for a level is its row length
                        // divided by 4.
                        this.roomTable = readByteMatrix("/data/data/roomsinfo.mid");
                        this.zoneEvents = readByteCube("/data/data/rolejump.mid");
                        this.lastMap = this.currentMap;
                        this.visited = new byte[this.roomTable.length][];
                        this.tileData = new byte[this.roomTable.length][][];
                        this.spawnFlags = new byte[this.roomTable.length][];

                        for (int i = 0; i < this.roomTable.length; ++i) {
                            this.visited[i] = new byte[this.roomTable[i].length / 4];
                            // One pickup flag per type-5 record of a room's map, at most 8.
                            this.tileData[i] = new byte[this.visited[i].length][8];
                            this.spawnFlags[i] = new byte[this.visited[i].length];
                        }

                        // The new vars array is all zeros, so [34] is 0 and loadGameState
                        // always runs here. startNewGame runs only if loading leaves [34] negative.
                        this.vars = new short[this.vars.length];
                        this.pendingQueue = new int[0];
                        if (this.vars[34] < 0) {
                            startNewGame();
                        } else {
                            loadGameState();
                            if (this.vars[34] < 0) {
                                startNewGame();
                            }
                        }

                        // Experience, lives and gold are reset after the save loads, whatever the
                        // save held.
                        this.player.score = 0;
                        this.player.lives = 2;
                        this.player.mode = 0;
                        loadChargeProgress();
                        break;
                    // Room setup step: picks the map and music group for the current room, loads
                    // its tiles and roles, marks it visited and builds the stage.
                    case 28: {
                        this.vars[35] = 0;
                        this.vars[86] = 0;
                        // [34] of 0 or more means a save was loaded; [86] records this, and every
                        // eventActors entry with sprite 29 is sent handleKey(0, 0).
                        if (this.vars[34] >= 0) {
                            this.vars[35] = 0;
                            this.vars[86] = 1;
                            if (eventActors != null) {
                                for (int i = 0; i < eventActors.length; ++i) {
                                    if (eventActors[i].frameIndex == 29) {
                                        handleKey(eventActors[i], 0, 0);
                                    }
                                }
                            }
                        }

                        this.mapId = roomTable[currentMap][subStage << 2];
                        this.tmpMap = eventIndexFor(currentMap);
                        // The current group's module is dropped before moduleId changes, so only
                        // the new group's module stays loaded.
                        mapModules[moduleId] = null;
                        this.moduleId = templateId(tmpMap);
                        mapModules[moduleId] =
                                GameUtils.readShortMatrix(openResource("/data/data/mapmodule_" + moduleId + ".mid"));

                        this.visited[currentMap][subStage] = 1;
                        loadSceneImage(tmpMap);
                        loadRoleAnimation(28);
                        loadRoleAnimation(29);
                        loadRoleAnimation(30);
                        loadRoleAnimation(32);
                        loadRoleAnimation(37);
                        loadImages(28);
                        loadImages(29);
                        loadImages(30);
                        loadImages(32);
                        loadImages(37);
                        // Music group 1 puts the player in key state 15 and any other group in 0;
                        // group 2 sets [90] to 2.
                        if (moduleId == 1) {
                            handleKey(player, 15, 0);
                        } else {
                            handleKey(player, 0, 0);
                        }

                        if (this.moduleId == 2) {
                            this.vars[90] = 2;
                        } else {
                            this.vars[90] = 0;
                        }

                        // Progress is the percentage of rooms visited; for example, 3 of 8 rooms
                        // give 300/8 = 37. A level with no rooms would divide by zero.
                        int visitedCount = 0;

                        for (int i = 0; i < this.visited[currentMap].length; ++i) {
                            if (this.visited[currentMap][i] == 1) {
                                ++visitedCount;
                            }
                        }

                        this.explorePercent[currentMap] =
                                (byte) (visitedCount * 100 / this.visited[currentMap].length);
                        // The effect objects are rebuilt with empty event buffers so the new room
                        // starts with no pending effect events.
                        this.effectSprite = new Actor();
                        this.effectSprite.path = new int[12][12];
                        this.effectState = new Actor();
                        this.effectState.path = new int[30][12];
                        this.vars[4] = 0;
                        loadMap(this.mapId);
                        buildSpawnPoints();
                        loadStage();
                        // Camera bounds are set from the stage start point before the player's
                        // camera position is read.
                        setCameraBounds(0, this.startX, this.startY, 0);
                        this.vars[87] = 0;
                        this.vars[88] = 0;
                        this.cameraPos = computeCameraPosition(this.player);
                        break;
                    }
                    // Builds the encounter, camera offsets, menu items and buffers, and records
                    // the level as the last one entered.
                    case 32:
                        loadEncounter();
                        applyCameraOffsets();
                        spawnAmbientNodes();
                        joinBuffers();
                        this.lastMap = this.currentMap;
                        break;
                    // Spawns the room's reward and stage-trigger objects and starts the player's
                    // entry frame, choosing 81 or 80 from [90].
                    case 36:
                        this.placedItems = loadMapItems(this.subStage, this.itemPlacements[this.currentMap]);
                        this.vars[24] = 0;
                        this.effectList = createChargeObjects(this.subStage, this.mapObjects[this.currentMap]);
                        this.stunTimer[0] = 0;
                        setActorFrame(this.player, 19, this.vars[90] == 1 ? 81 : 80, 0, 0, this.player
                                .facing, 26, 1, 0, -1, 1, 0);
                        break;
                    default:
                        break;
                }

                // At the end, gameplay resumes in mode 0, the default music starts and the
                // transition mark is cleared.
                if (frameCounters[2] > frameCounters[3]) {
                    frameCounters[2] = 0;
                    pushInt(this.screenStates, 7);
                    pushByte(this.modes, 0);
                    this.busy = false;
                    playDefaultMusic();
                    this.transitioning = false;
                }
                break;
            // Boot load over 20 steps.
            case 33:
                ++frameCounters[2];
                frameCounters[3] = 20;
                switch (frameCounters[2]) {
                    case 6: {
                        // The first byte stored under rmsName becomes the save index in [34]; an
                        // empty store gives -1, which means no save.
                        Encoder store = new Encoder(rmsName);
                        byte[] data = new byte[]{-1};
                        if (store.size() == 0) {
                            data[0] = -1;
                        } else {
                            data = store.get(1);
                        }

                        this.vars[34] = (short) data[0];
                        store.close();
                        break;
                    }
                    // Clears vars 100 to 107.
                    case 8:
                        for (int i = 0; i < 8; ++i) {
                            this.vars[i + 100] = 0;
                        }
                        break;
                    // Restores actionCodes from 4-byte words; a store of 34 codes holds 136 bytes.
                    // An empty store, or one of the wrong size, triggers saveScore. Each code
                    // comes from 4 bytes in a row; for example, code 1 comes from bytes 4 to 7.
                    // With no save, the codes are reset to zero instead of copied.
                    case 10: {
                        int[] values = new int[this.actionCodes.length];
                        byte[] word = new byte[4];
                        Encoder store;
                        if ((store = new Encoder("con1_qq_j")).size() == 0) {
                            this.saveScore();
                        } else {
                            byte[] data;
                            if ((data = store.get(1)).length != values.length << 2) {
                                store.reset();
                                this.saveScore();
                            }

                            int pos = 0;

                            for (int i = 0; i < values.length; ++i) {
                                for (int k = 0; k < word.length; ++k) {
                                    word[k] = data[pos++];
                                }

                                values[i] = (int) GameUtils.bytesToLong(word);
                            }

                            int source = 0;
                            if (this.vars[34] < 0) {
                                this.actionCodes = new int[34];
                            } else {
                                for (int i = 0; i < this.actionCodes.length; ++i) {
                                    this.actionCodes[i] = values[source++];
                                }
                            }
                        }

                        store.close();
                        // Loads music 5 into cache slot 5 and starts playback.
                        this.musicTracks[5] = SoundPlayer.load("/data/music/music_5.mid", 1);
                        SoundPlayer.startPlayback(1);
                        break;
                    }
                    case 12:
                        loadLevel(49);
                        break;
                    default:
                        break;
                }

                // At 20 steps, the step count is preset to 50 for the next loader, stateValues[10]
                // is advanced with the same wrap, and state 42 begins.
                if (frameCounters[2] >= frameCounters[3]) {
                    frameCounters[2] = 0;
                    frameCounters[3] = 50;
                    ++stateValues[10];
                    stateValues[10] = stateValues[10] >= this.getMarchFrame() ? 0 : stateValues[10];
                    pushInt(this.screenStates, 42);
                }
                break;
            // Room change within the current level, over 10 steps.
            case 34:
                frameCounters[3] = 10;
                ++frameCounters[2];
                switch (frameCounters[2]) {
                    // Step 1 unloads the room's sprites, drops the enemies and the map sprite,
                    // then frees memory before any new data loads.
                    case 1:
                        for (int i = 1; i <= 21; ++i) {
                            releaseSpriteImages(i);
                            releaseRoleAnimation(i);
                        }

                        this.enemies = null;
                        this.mapSprite = null;

                        for (int i = 44; i <= 48; ++i) {
                            releaseSpriteImages(i);
                            releaseRoleAnimation(i);
                        }

                        releaseSpriteImages(29);
                        releaseRoleAnimation(29);
                        releaseSpriteImages(30);
                        releaseRoleAnimation(30);
                        releaseSpriteImages(37);
                        releaseRoleAnimation(37);
                        releaseSpriteImages(41);
                        releaseRoleAnimation(41);
                        releaseSpriteImages(42);
                        releaseRoleAnimation(42);
                        releaseRoleAnimation(25);
                        releaseRoleAnimation(33);
                        releaseSpriteImages(33);
                        releaseRoleAnimation(39);
                        releaseSpriteImages(39);
                        loadRoleAnimation(25);
                        System.gc();
                        cancelPendingAction();
                        break;
                    case 5: {
                        // The world cell coordinates of the room being left are stored in [17] and
                        // [18] before subStage changes. For example, camera x 650 with a room
                        // offset of 3 gives 650/320 + 3 = 5.
                        this.vars[17] =
                                (short) (this.cameraPos[0] / 320 +
                                        this.roomTable[this.currentMap][(this.subStage << 2) + 1]);
                        this.vars[18] =
                                (short) (this.cameraPos[1] / 240 +
                                        this.roomTable[this.currentMap][(this.subStage << 2) + 2]);

                        this.subStage = this.hitZone;
                        this.mapId = roomTable[currentMap][subStage << 2];
                        this.tmpMap = eventIndexFor(currentMap);
                        mapModules[moduleId] = null;
                        this.moduleId = templateId(tmpMap);
                        mapModules[moduleId] =
                                GameUtils.readShortMatrix(openResource("/data/data/mapmodule_" + moduleId + ".mid"));

                        this.visited[currentMap][subStage] = 1;
                        int visitedCount = 0;

                        for (int i = 0; i < this.visited[currentMap].length; ++i) {
                            if (this.visited[currentMap][i] == 1) {
                                ++visitedCount;
                            }
                        }

                        explorePercent[currentMap] =
                                (byte) (visitedCount * 100 / this.visited[currentMap].length);
                        this.effectSprite = new Actor();
                        this.effectSprite.path = new int[12][12];
                        this.effectState = new Actor();
                        this.effectState.path = new int[30][12];
                        this.vars[4] = 0;
                        loadMap(this.mapId);
                        buildSpawnPoints();
                        // The player gets a new 46-row event buffer. Its animation data is rebuilt
                        // for all 10 forms unless the current form's size entry and first
                        // animation value are both 1.
                        this.player.path = new int[46][12];
                        if (weaponTypeTable[this.player.nextState][4] != 1 ||
                                this.player.projectiles[this.player.nextState][0][0] != 1) {
                            this.player.projectiles = new short[10][][];

                            for (int i = 0; i < this.player.projectiles.length; ++i) {
                                this.player.projectiles[i] =
                                        new short[GameObject.templateTable[this.player.typeId][weaponTypeTable[i][1]][6]][16];
                            }

                            this.player.projectileCounts = new byte[10];
                        }

                        loadStage();
                        cancelPendingAction();
                        setCameraBounds(0, this.startX, this.startY, 0);
                        // The player is placed at the shared point in entryPoint after the stage
                        // and camera bounds are set up.
                        GameObject.setPosition(this.player, entryPoint[0], entryPoint[1]);
                        break;
                    }
                    // Step 6 clears per-room script values. It sets the zone-check delay [62] to 5
                    // and clears the target [33] to -1. [87] becomes 0 when the level changed and
                    // 3 when it did not.
                    case 6:
                        this.cameraPos = computeCameraPosition(this.player);
                        applyCameraOffsets();
                        loadEncounter();
                        spawnAmbientNodes();
                        shakeScreen(0, 0);
                        this.vars[35] = 0;
                        this.vars[1] = 0;
                        this.vars[55] = 0;
                        this.vars[24] = 0;
                        this.vars[61] = 0;
                        this.vars[76] = 0;
                        this.vars[49] = 0;
                        this.vars[33] = -1;
                        this.vars[93] = 0;
                        this.vars[96] = 0;
                        this.vars[62] = 5;
                        this.vars[15] = 0;
                        this.tickCount = 0;
                        this.placedItems = loadMapItems(this.subStage, this.itemPlacements[this.currentMap]);
                        this.effectList = createChargeObjects(this.subStage, this.mapObjects[this.currentMap]);

                        if (this.lastMap != this.currentMap) {
                            this.lastMap = this.currentMap;
                            this.vars[87] = 0;
                            this.vars[88] = 0;
                        } else {
                            this.vars[87] = 3;
                            this.vars[88] = 0;
                        }
                        break;
                    case 7:
                        System.gc();
                        break;
                    default:
                        break;
                }

                // The cell coordinates are recomputed here from the new room's camera, since those
                // from step 5 belong to the room that was left.
                if (frameCounters[2] >= frameCounters[3]) {
                    frameCounters[2] = 0;
                    this.vars[17] =
                            (short) (this.cameraPos[0] / 320 +
                                    this.roomTable[this.currentMap][(this.subStage << 2) + 1]);
                    this.vars[18] =
                            (short) (this.cameraPos[1] / 240 +
                                    this.roomTable[this.currentMap][(this.subStage << 2) + 2]);
                    busy = false;
                    pushInt(this.screenStates, 7);
                }
                break;
            // Level reload over 2 steps.
            case 35:
                frameCounters[3] = 2;
                ++frameCounters[2];
                switch (frameCounters[2]) {
                    case 1:
                        loadLevel();
                        break;
                    default:
                        break;
                }

                if (frameCounters[2] >= frameCounters[3]) {
                    frameCounters[2] = 0;
                    // The first time stateValues[21] is 1, the state detours to 37 to load level
                    // 48. It sets [22] so the detour happens once, and the break skips the normal
                    // return to gameplay.
                    if (stateValues[21] == 1 && stateValues[22] == 0) {
                        this.vars[16] = 48;
                        pushInt(this.screenStates, 37);
                        frameCounters[2] = 0;
                        stateValues[22] = 1;
                        break;
                    }

                    // The normal return: resumes gameplay, loads sprite 39, resets the HUD and
                    // starts the effect sprite at the HUD point held in [13] and [14].
                    playDefaultMusic();
                    busy = false;
                    pushInt(this.screenStates, 7);
                    pushByte(this.modes, 0);
                    loadRoleAnimation(39);
                    loadImages(39);
                    updateHudPosition();
                    setActorFrame(this.effectSprite, 9, 0, this.vars[13], this.vars[14], 1, 39, 1, 1, -1,
                            2, 1);
                }
                break;
            // Leaving the map sprite, over 10 steps. mapSprite must stay non-null until the end,
            // because its frameIndex is read at steps 2 and 8 and at the finish.
            case 36:
                frameCounters[3] = 10;
                ++frameCounters[2];
                switch (frameCounters[2]) {
                    case 2:
                        if (this.mapSprite.frameIndex == 45) {
                            loadLevel();
                        }

                        System.gc();
                        break;
                    case 8:
                        // A one-time change, guarded by stateValues[17], resets partyData[0][1] and
                        // weaponPower[0]. It picks the player's form (player.nextState) from
                        // partyData, then copies image references inside tileImages row 0 so that
                        // each prizeIds slot shows the image skillTable gives for that form.
                        if (this.mapSprite.frameIndex == 45 && stateValues[17] == 0) {
                            stateValues[17] = 1;
                            partyData[0][1] = 0;
                            weaponPower[0] = this.baseStats[partyData[0][1]][0];
                            this.player.nextState = partyData[this.player.currentAction][1];

                            for (int i = 0; i < prizeIds.length; ++i) {
                                this.tileImages[0][prizeIds[i]] =
                                        this.tileImages[0][this.skillTable[this.player.nextState][i]];
                            }

                            markEventTriggered(23);
                        }

                        playDefaultMusic();
                        break;
                    default:
                        break;
                }

                // Sprite 45 ends with a flash and any other sprite with the flash stopped; then
                // the map sprite is released.
                if (frameCounters[2] >= frameCounters[3]) {
                    frameCounters[2] = 0;
                    if (this.mapSprite.frameIndex == 45) {
                        startFlash(1, 16, 0);
                    } else {
                        stopFlash();
                    }

                    this.mapSprite = null;
                    pushInt(this.screenStates, 7);
                    pushByte(this.modes, 0);
                    this.busy = false;
                    this.transitioning = false;
                }
                break;
            // Loads the special level in [16] over 10 steps. Level 44 also unloads sprites 39 and
            // 33 first.
            case 37:
                frameCounters[3] = 10;
                ++frameCounters[2];
                switch (frameCounters[2]) {
                    case 2:
                        if (this.vars[16] == 44) {
                            releaseRoleAnimation(39);
                            releaseSpriteImages(33);
                            releaseRoleAnimation(33);
                        }

                        loadRoleAnimation(26);
                        loadImages(26);
                        loadRoleAnimation(31);
                        loadImages(31);
                        break;
                    case 8:
                        loadLevel(this.vars[16]);
                        break;
                    default:
                        break;
                }

                // Moves on to state 27 with transitioning set, so that once back in state 7 the
                // script waits until a later loader clears it. Levels 44, 46 and 47 flash with
                // mode 1, and 48 with mode 3.
                if (frameCounters[2] >= frameCounters[3]) {
                    frameCounters[2] = 0;
                    pushInt(this.screenStates, 27);
                    pushByte(this.modes, 0);
                    playMusic(6, -1);
                    this.busy = false;
                    this.transitioning = true;
                    switch (this.vars[16]) {
                        case 44:
                        case 46:
                        case 47:
                            startFlash(1, 16, 0);
                            break;
                        case 48:
                            startFlash(3, 16, 0);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Return to the menu over 10 steps: unloads the gameplay sprites, builds the menu
            // panel with four actor frames, and ends in state 4 with mode 1.
            case 38:
                frameCounters[3] = 10;
                ++frameCounters[2];
                switch (frameCounters[2]) {
                    case 2:
                        this.mapSprite = null;
                        releaseSpriteImages(49);
                        releaseRoleAnimation(49);
                        break;
                    case 4:
                        this.menuPanel = new Actor();
                        this.menuPanel.path = new int[4][12];
                        this.menuPanel.frameIndex = 39;
                        releaseRoleAnimation(26);
                        releaseSpriteImages(26);
                        releaseRoleAnimation(24);
                        releaseSpriteImages(24);
                        releaseRoleAnimation(0);
                        releaseSpriteImages(0);
                        releaseRoleAnimation(31);
                        releaseSpriteImages(31);
                        releaseRoleAnimation(37);
                        releaseSpriteImages(37);
                        loadRoleAnimation(33);
                        loadImages(33);
                        loadRoleAnimation(39);
                        loadImages(39);
                        loadRoleAnimation(27);
                        loadImages(27);
                        System.gc();
                        break;
                    case 8:
                        updateHudPosition();
                        setActorFrame(this.menuPanel, 0, 0, this.vars[13], this.vars[14], 1, 33, 1, 1, -1,
                                2, 1);
                        setActorFrame(this.menuPanel, 1, 1, this.vars[13], this.vars[14], 1, 33, 1, 0, -1,
                                2, 0);
                        setActorFrame(this.menuPanel, 2, 0, this.vars[13], this.vars[14], 1, 39, 1, 0, -1,
                                2, 1);
                        setActorFrame(this.menuPanel, 3, 2, this.vars[13], this.vars[14], 1, 33, 1, 1, -1,
                                2, 0);
                        resetPlayerState();
                        // A positive save index marks the current slot's choice entry.
                        if (this.vars[34] > 0) {
                            this.choices[this.currentSlot][this.animFrames[this.currentSlot]][0] = 1;
                        }

                        this.vars[73] = 0;
                        playMusic(5, -1);
                        break;
                    default:
                        break;
                }

                if (frameCounters[2] >= frameCounters[3]) {
                    pushInt(this.screenStates, 4);
                    pushByte(this.modes, 1);
                }
                break;
            // Shows the banner for 12 frames, releases it, presets the loader counters and moves
            // to state 41.
            case 40:
                ++frameCounters[0];
                frameCounters[1] = 12;
                if (frameCounters[0] >= frameCounters[1]) {
                    frameCounters[0] = 0;
                    if (bannerImage != null) {
                        this.bannerImage = null;
                    }

                    frameCounters[2] = 0;
                    frameCounters[3] = 50;
                    this.screenStates[0] = 41;
                }
                break;
            // After 12 more frames, releases the icons, loads the single image for sprite 34,
            // seeds stateValues[10] from randomBelow(6) and starts the boot load in state 33.
            case 41:
                ++frameCounters[0];
                frameCounters[1] = 12;
                if (frameCounters[0] >= frameCounters[1]) {
                    frameCounters[0] = 0;

                    for (int i = 0; i < this.iconImages.length; ++i) {
                        this.iconImages[i] = null;
                    }

                    frameCounters[2] = 0;
                    frameCounters[3] = 50;
                    this.tileImages[34] = new Image[1];
                    this.tileImages[34][0] = buildPngImage("/data/role/role_34_0.mid");
                    this.stateValues[10] = (short) randomBelow(6);
                    this.screenStates[0] = 33;
                }
                break;
            default:
                break;
        }

        // Cooldowns that run in every state: [68] counts down only while [47] is 1, and [74]
        // always counts down, stopping at zero.
        if (this.vars[47] == 1 && this.vars[68] > 0) {
            --this.vars[68];
        }

        if (this.vars[74] > 0) {
            --this.vars[74];
        }
    }


    /**
 * Runs the per-frame logic of a game screen. loadLevel frees the old layers and sprite images,
 * reads the map module for the current stage and cursor, places the player and camera, and resets
 * the per-stage tables and flags. updateStateMachine carries out timed steps chosen by modes[0],
 * including packing the game state into bytes written through an Encoder. updateStageEvents runs a
 * phased flash sequence kept in vars[58]. updatePlayerFrame handles level-ups, buff totals,
 * timers, contact checks against hazards and event triggers. The methods share state through
 * inherited arrays, along with the busy and menuPhase fields.
 */
 /**
  * Old layers and images are released before the new map is read. Any exception stops the load at
  * the step it reached, with nothing reported.
  */
 private void loadLevel() {
 	try {
 		for (int i = 1; i <= 21; i++) {
				releaseRoleAnimation(i);
 		} 
 		enemies = null;
 		for (int i = 44; i <= 48; i++) {
				releaseSpriteImages(i);
				releaseRoleAnimation(i);
 		} 
 		releaseRoleAnimation(29); 
 		releaseRoleAnimation(30); 
 		releaseRoleAnimation(37); 
 		releaseRoleAnimation(41); 
 		releaseRoleAnimation(42); 
		System.gc();
		// The zone is read from column cursor*4 of the stage's row; for example, cursor 3 reads
		// column 12.
		mapId = roomTable[currentMap][subStage << 2];
		tmpMap = eventIndexFor(currentMap);
		// The old slot is cleared before moduleId is recomputed, so the previous module is not
		// kept. For moduleId 2 the path read is "/data/data/mapmodule_2.mid".
		mapModules[moduleId] = null;
		moduleId = templateId(tmpMap);
 		mapModules[moduleId] = GameUtils.readShortMatrix(openResource("/data/data/mapmodule_" + moduleId + ".mid"));
		visited[currentMap][subStage] = 1; 
 		if (moduleId == 1) {
 			handleKey(player, 15, 0);
 		} else {
 			handleKey(player, 0, 0);
 		}
 		if (moduleId == 2) {
 			vars[90] = 2; 
 		} else {
 			vars[90] = 0; 
 		}
 		// Progress is the percentage of visited cells, with integer division: 3 of 8 visited gives
 		// 300/8 = 37.
 		int visitedCount = 0;
 		for (int i = 0; i < visited[currentMap].length; i++) {
 			if (visited[currentMap][i] == 1) visitedCount++;
 		}
 		explorePercent[currentMap] = (byte)(visitedCount * 100 / visited[currentMap].length); 
 		effectSprite = new Actor(); 
 		effectSprite.path = new int[12][12];
 		effectState = new Actor(); 
 		effectState.path = new int[30][12];
 		vars[4] = 0; 
 		loadMap(mapId); 
 		buildSpawnPoints(); 
 		loadEncounter(); 
 		// lastMap is only updated near the end, so this compares the previous stage's group with
 		// the new one and swaps images only when they differ.
 		if (eventIndexFor(lastMap) != tmpMap) {
 			releasePortraits(eventIndexFor(lastMap)); 
 			loadSceneImage(tmpMap); 
 		}
 		player.path = new int[46][12];
 		// The animation tables are rebuilt unless both the stat and the active flag equal 1; each
 		// row is sized from templateTable.
 		if (weaponTypeTable[player.nextState][4] != 1 || player.projectiles[player.nextState][0][0] != 1) {
 			player.projectiles = new short[10][][];
 			for (int i = 0; i < player.projectiles.length; i++) {
 				player.projectiles[i] = new short[GameObject.templateTable[player.typeId][weaponTypeTable[i][1]][6]][16];
 			}
 			player.projectileCounts = new byte[10]; 
 		}
 		setCameraBounds(0, startX, startY, 0); 
 		// Stage 1 scales the cell by (2,3) and other stages by (6,5): cell (10,4) gives (20,12) or
 		// (60,20).
 		if (currentMap == 1) {
 			GameObject.setPosition(player, cellX << 1, cellY * 3);
 		} else {
 			GameObject.setPosition(player, cellX * 6, cellY * 5);
 		}
 		player.facing = 1;
 		cameraPos = computeCameraPosition(player);
 		applyCameraOffsets();
 		loadStage(); 
 		spawnAmbientNodes(); 
 		// This stage's tile and spawn tables are zeroed before the effects and sprites for the
 		// cursor are spawned.
 		for (int i = 0; i < tileData[currentMap].length; i++) {
 			for (int j = 0; j < tileData[currentMap][i].length; j++) {
 				tileData[currentMap][i][j] = 0;
 			}
 		}
 		for (int i = 0; i < spawnFlags[currentMap].length; i++) {
 			spawnFlags[currentMap][i] = 0;
 		}
 		placedItems = loadMapItems(subStage, itemPlacements[currentMap]); 
 		effectList = createChargeObjects(subStage, mapObjects[currentMap]); 
 		shakeScreen(0, 0);
 		vars[35] = 0; 
 		vars[86] = 0; 
 		vars[1] = 0;
 		vars[55] = 0; 
 		vars[24] = 0; 
 		vars[49] = 0; 
 		vars[33] = -1; 
 		vars[93] = 0; 
 		vars[96] = 0; 
 		vars[15] = 0; 
 		// vars[87] becomes 0 when entering a different stage and 3 when the same stage is loaded
 		// again.
 		if (lastMap != currentMap) {
 			lastMap = currentMap;
 			vars[87] = 0; 
 			vars[88] = 0; 
 		} else {
 			vars[87] = 3; 
 			vars[88] = 0; 
 		}
 	} catch (Exception e) {
 		
 	}
 }

 private void updateStateMachine() {
 	// Only modes 14 and 22 do anything here; any other mode leaves this method with no effect.
 	switch (modes[0]) {
 		
 	case 14: {
 		// The limit is 2, so the save runs on the second frame, and on that same frame the check
 		// below moves to phase 1.
 		if (menuPhase == 0) { 
 			frameCounters[2]++; 
 			frameCounters[3] = 2; 
 			switch (frameCounters[2]) {
 				case 2:
 					player.hp[0] = player.hp[1];
 					player.mp[0] = player.mp[1];
 					
 					// pack the game state into ints, then into bytes, and store it
 					int[] packed = new int[2000];
 					// One leading marker byte plus four bytes per int: 2000 ints give 8001 bytes.
 					// Everything written below, including packTableBytes, must fit within the 2000
 					// slots.
 					byte[] buffer = new byte[packed.length * 4 + 1];
 					buffer[0] = 1;
 					vars[34] = buffer[0];
 					
 					// slot is the next free index; slots 0 and 1 hold stage and cursor. Each helper
 					// gets slot and returns the advanced index.
 					int slot = 2;
 					packed[0] = currentMap;
 					packed[1] = subStage;
 					slot = packFieldIntoInts(packed, slot, encounters, 0);
 					slot = packFieldIntoInts(packed, slot, encounters, 6);
 					slot = packTableBytes(packed, slot, partyData);
 					for (int i = 0; i < expPoints.length; i++) {
 						packed[slot++] = expPoints[i];
 					}
 					for (int i = 0; i < weaponPower.length; i++) {
 						packed[slot++] = weaponPower[i];
 					}
 					for (int i = 0; i < stateValues.length; i++) {
 						packed[slot++] = stateValues[i];
 					}
 					slot = copyBytesToInts(packed, slot, spawnBytesLen, roleData);
 					slot = copyBytesToInts(packed, slot, itemBytesLen, heldItems);
 					slot = copyBytesToInts(packed, slot, trapBytesLen, buyList);
 					slot = copyBytesToInts(packed, slot, flagBytesLen, stockList);
 					for (int i = 0; i < itemCounts.length; i++) {
 						packed[slot++] = itemCounts[i];
 					}
 					packed[slot++] = player.posX;
 					packed[slot++] = player.posY; 
 					packed[slot++] = player.level[0]; 
 					packed[slot++] = player.attack[0]; 
 					packed[slot++] = player.defense[0]; 
 					packed[slot++] = player.currentAction; 
 					packed[slot++] = player.direction; 
 					packed[slot++] = player.nextState; 
 					packed[slot++] = player.hp[1]; 
 					packed[slot++] = player.mp[1];
 					packed[slot++] = player.exp[0]; 
 					packed[slot++] = player.gold[0]; 
 					packed[slot++] = cameraPos[0]; 
 					packed[slot++] = cameraPos[1]; 
 					packed[slot++] = player.facing; 
 					byte[][][] waves = waveTable;
 					// Only element [1][0] of layers 12 to 19 is kept, which adds eight values.
 					for (int i = 12; i <= 19; i++) {
 						packed[slot++] = waves[i][1][0];
 					}
 					byte[][][] tiles = tileData;
 					for (int i = 0; i < tiles.length; i++) {
 						if (tiles[i].length > 0) {
 							for (int j = 0; j < tiles[i].length; j++) {
 								if (tiles[i][j].length > 0) {
 									for (int k = 0; k < tiles[i][j].length; k++) {
 										packed[slot++] = tiles[i][j][k];
 									}
 								}
 							}
 						}
 					}
 					byte[][] spawns = spawnFlags;
 					for (int i = 0; i < spawns.length; i++) {
 						if (spawns[i].length > 0) {
 							for (int j = 0; j < spawns[i].length; j++) {
 								packed[slot++] = spawns[i][j];
 							}
 						}
 					}
 					for (int i = 0; i < visited.length; i++) {
 						for (int j = 0; j < visited[i].length; j++) {
 							packed[slot++] = visited[i][j];
 						}
 					}
 					for (int i = 70; i <= 115; i++) {
 						packed[slot++] = eventTable[i][0];
 					}
 					for (int i = 0; i < enchantTable.length; i++) {
 						packed[slot++] = enchantTable[i][0];
 					}
 					for (int i = 0; i < playTime.length; i++) {
 						packed[slot++] = playTime[i];
 					}
 					for (int i = 0; i < killCount.length; i++) {
 						packed[slot++] = killCount[i];
 					}
 					// The switches on stand at the fixed slots that an SMS weapon's patch writes
 					// (saveChargeResult), whatever the size of the tables before them.
 					slot = 1638;
 					for (int i = 0; i < flagRows.length; i++) {
 						for (int j = 0; j < flagRows[i].length; j++) {
 							packed[slot++] = flagRows[i][j];
 						}
 					}
 					for (int i = 0; i < explorePercent.length; i++) {
 						packed[slot++] = explorePercent[i];
 					}
 					for (int i = 0; i < enabledBytes.length; i++) {
 						packed[slot++] = enabledBytes[i];
 					}
 					
 					packTileFlags(packed, slot, mapObjects);
 					// Int i lands at bytes 1+4i through 4+4i; for example, slot 2 fills bytes 9 to
 					// 12.
 					int start = 0;
 					buffer[start++] = 1;
 					for (int i = 0; i < packed.length; i++) {
 						byte[] intBytes = GameUtils.toBytes(packed[i], 4);
 						for (int j = 0; j < intBytes.length; j++) {
 							buffer[start++] = intBytes[j];
 						}
 					}
 					Encoder store;
 					store = new Encoder(rmsName);
 					// Mode 0 writes the buffer directly; any other mode writes it with a leading
 					// argument of 1. Both paths flush afterwards.
 					if (store.size() == 0) {
 						store.add(buffer, 0, buffer.length);
 					} else {
 						store.set(1, buffer, 0, buffer.length);
 					}
 					store.close();
 					player.hp[0] = player.hp[1];
 					player.mp[0] = player.mp[1];
 					break;
 			}
 			if (frameCounters[2] >= frameCounters[3]) {
 				frameCounters[2] = 0;
 				menuPhase = 1; 
 			} 
 		} else if (menuPhase == 1) { 
 			// After 8 frames, kind-29 actors in eventActors are triggered, busy is cleared and the
 			// mode returns to 0.
 			frameCounters[2]++;
 			if (frameCounters[2] >= 8) {
 				frameCounters[2] = 0;
 				vars[35] = 1;
 				if (eventActors != null) {
 					for (int i = 0; i < eventActors.length; i++) {
 						if (eventActors[i].frameIndex == 29) {
 							handleKey(eventActors[i], 1, 1);
 						}
 					}
 				} 
				busy = false;
 				pushInt(screenStates, 7);
 				pushByte(modes, 0);
 			} 
 		} 
 		break;
 	} 
 	
 	case 22: {
 		// The countdown runs once per frame; at zero the pending route is cleared.
 		vars[64]--;
 		if (vars[64] <= 0) {
 			activeScript[0] = 0;
 			if (currentMap == 21 && stateValues[18] == 0) {
 				// stateValues[18] is set first, so the stage-21 sequence runs only once.
 				stateValues[18] = 1;
 				pushInt(screenStates, 4);
 				pushByte(modes, 21);
 				vars[65] = 300;
 				// For example, a 29-character title with a characterWidth result of 10 gives 30 /
 				// (300/10) = 1.
 				vars[41] = (short)((textTable[2][0][1][0].length() + 1) / (vars[65] / GameUtils.characterWidth(fonts[0])));
 				vars[42] = 215;
 				vars[43] = 25;
 				playMusic(6, -1);
 			} else {
				busy = false;
 				pushInt(screenStates, 7);
 				pushByte(modes, 0);
 			}
 		} 
 	} 
 	} 
 }

 private void updateStageEvents() {
 	// This one-shot trigger starts phase 1 with a 3-frame delay and then clears itself.
 	if (player.flags[1]) {
 		player.flags[1] = false;
 		player.hp[0] = 0;
 		vars[58] = 1;
 		vars[59] = 3;
 		pauseTimer = 300;
 		cancelPendingAction();
 	} 
 	
 	
 	if (vars[58] != 0) {
 		if (vars[58] == 1) {
 			// Phase 1 counts vars[59] down. Phases 2 and 3 each wait for their flash to end with
 			// counters[5] at 1; phase 2 then starts the second flash and music.
 			if (vars[59] <= 0) {
 				vars[58] = 2;
 				startFlash(0, 4, 1);
 			} else {
 				vars[59]--;
 			}
 		} else if (vars[58] == 2) {
 			if (updateFlash()) {
 				if (counters[5] == 1) {
 					vars[58] = 3;
 					pauseTimer = 80;
 					playMusic(9, 1);
 					startFlash(4, 5, 1);
 				}
 			}
 		} else if (vars[58] == 3) {
 			if (updateFlash()) {
 				if (counters[5] == 1) {
 					cancelPendingAction();
 					vars[58] = 0;
 					vars[61] = 0;
 					vars[76] = 0;
 					pauseTimer = 80;
 					pushInt(screenStates, 7);
 					pushByte(modes, 19);
 					busy = true;
 					// A positive itemCounts[8] skips straight to menuPhase 1. Otherwise phase 0
 					// runs, and loadStage(3) is called when chargeProgress[0][3] has reached
 					// chargeProgress[0][2].
 					if (itemCounts[8] > 0) {
 						menuPhase = 1;
 					} else {
 						menuPhase = 0;
 						if (chargeProgress[0][3] >= chargeProgress[0][2]) {
 							loadStage(3);
 						}
 					} 
 				}
 			}
 		}
 	} 
 	
 	// While any phase is active, the player is held in state 5 every frame.
 	if (vars[58] > 0) {
 		player.stateCode[0] = 5; 
 		player.moveCounter = 0;
 	} 
 }

 private void updatePlayerFrame() {
 	// At most one level is gained per frame: experience resets to 0, and the old level is kept in
 	// vars[23].
 	if (player.direction < 4) {
 		if (expPoints[player.currentAction] >= calculateValue(player.nextState, player.direction)) {
 			vars[23] = (short)player.direction;
 			partyData[player.currentAction][2]++;
 			player.direction = partyData[player.currentAction][2];
 			expPoints[player.currentAction] = 0;
 			setActorFrame(player, 0, 54, 0, 0, player.facing, 26, 1, 1, -1, 1, 1);
 			markEventTriggered(93);
 			
 			cancelPendingAction();
 		} 
 	} 
 	
 	// The totals are rebuilt every frame from three slot pairs (columns 3/4, 5/6, 7/8). When a
 	// count is positive, item id feeds bucket id/3; for example, id 7 adds enchantTable[7][1] to
 	// bucket 2.
 	for (int i = 0; i < enchantBonuses.length; i++) {
 		enchantBonuses[i] = 0;
 	}
 	for (int i = 0; i < 3; i++) {
 		if (partyData[player.currentAction][3 + (i << 1)] > 0) { 
 			enchantBonuses[partyData[player.currentAction][3 + (i << 1) + 1] / 3] += enchantTable[partyData[player.currentAction][3 + (i << 1) + 1]][1];
 		} 
 	} 
 	
 	
 	// Timers run only with no pending route, or when the route's eventTable column 3 is at least
 	// 57, and only while not busy.
 	if (activeScript[0] == 0 || (activeScript[0] > 0 && eventTable[activeScript[0]][3] >= 57)) {
 		if (!busy) {
 			if (currentMap == 6 || currentMap == 14 || currentMap == 19) {
 				if (vars[51] > 0) {
 					vars[51]--;
 				} else if (vars[51] == 0) {
 					vars[51] = -1;
 					pushInt(screenStates, 7);
 					pushByte(modes, 0);
 					busy = false;
 					inputLocked = true;
 					setStatus(118, 0);
 					setStatus(110, 0);
 					startFlash(2, 16, 2);
 					targetLevel = 1;
 				} 
 			} 
 			if (vars[6] > 0) {
 				vars[6]--;
 			}
 			// The stun action fires only on the frame the timer reaches 0. counters[0] recovers
 			// toward counters[1] only while the player is not stunned.
 			if (stunTimer[0] > 0) {
 				stunTimer[0]--;
 				if (stunTimer[0] == 0) {
 					setActorFrame(player, 19, (vars[90] == 1) ? 81 : 80, 0, 0, player.facing, 26, 1, 0, -1, 1, 0);
 					
 				}
 			} else if (player.counters[0] < player.counters[1]) {
 				player.counters[0]++;
 			}
 			
 			// Fires once hp[0] falls into 1..max/4; for example, a max of 200 gives
 			// 1..50. vars[61] latches it until updateStageEvents resets it. The animation ids are
 			// 56 to 58.
 			if (player.hp[0] > 0 && player.hp[0] <= player.hp[1] / 4) {
 				vars[69] = (short)findHealthPotion();
 				if (vars[61] == 0 && vars[69] >= 0) {
 					setActorFrame(effectSprite, 6, 56 + (vars[69] - 12), 0, 0, 1, 28, 1, 1, -1, 1, 1);
 					vars[61] = 1;
 				} 
 			} 
 			// The same pattern applies with a size threshold of a fifth and vars[76] as the
 			// latch; the ids are 63 and 64.
 			if (player.hp[0] > 0 && player.mp[0] <= player.mp[1] / 5) {
 				vars[75] = (short)findManaItem();
 				if (vars[76] == 0 && vars[75] >= 0) {
 					setActorFrame(effectSprite, 8, 63 + (vars[75] - 15), 0, 0, 1, 28, 1, 1, -1, 1, 1);
 					vars[76] = 1;
 				} 
 			} 
 
 			// While active, size drains each frame unless vars[6] is counting or the stage is 0.
 			// It ends once size drops below one drain step. Otherwise size regains 1 point every
 			// attackTimer[1] frames, capped at its maximum.
 			if (player.projectiles[player.nextState][0][0] == 1) {
 				if (vars[6] == 0 && currentMap != 0) {
 					player.mp[0] -= magicDrain(weaponTypeTable[player.nextState][12]);
 				} 
 				if (player.mp[0] < magicDrain(weaponTypeTable[player.nextState][12])) {
 					player.projectiles[player.nextState][0][0] = 0;
 					player.projectileCounts[player.nextState]--;
 					if (weaponTypeTable[player.nextState][4] == 2) {
 						handleKey(player, scriptData[0][player.scriptIds[0]][player.scriptPos + 1], scriptData[0][player.scriptIds[0]][player.scriptPos + 2]);
 						player.scriptPos += 3;
 					} 
 					setStatus(118, 0);
 					setStatus(110, 0);
 				} 
 			} else {
 				if (--attackTimer[0] <= 0) {
 					attackTimer[0] = attackTimer[1];
 					player.mp[0]++;
 					if (player.mp[0] >= player.mp[1]) player.mp[0] = player.mp[1]; 
 				}
 			}
 		} 
 	} 
 	// For example, base 50 with weapon 30 and damage 120 gives 50 + 3600/100 = 86.
 	player.attack[1] = player.attack[0] + (weaponPower[player.currentAction] * baseDamage[player.direction]) / 100;
 	if (player.attack[1] >= 500) markEventTriggered(71);
 
 	// A buff total of 25 scales an offset of 40 to 40*125/100 = 50.
 	player.defense[1] = player.defense[0] * (100 + enchantBonuses[2]) / 100;
 	if (player.mp[1] >= 300) markEventTriggered(73);
 	if (player.level[0] >= 70) markEventTriggered(113);
 	if (player.level[0] >= 45) { markEventTriggered(106); markEventTriggered(108); }
 	if (player.level[0] >= 20) markEventTriggered(83);
 	if (player.level[0] >= 15) markEventTriggered(100);
 	if (player.gold[0] >= 30000) markEventTriggered(86);
 	for (int i = 0; i < hazards.length; i++) {
 		player.flags[13] = false;
 		Actor performer = hazards[i];
 		vars[5] = 1;
 		// The knockback branch runs only when attack returns 1000, counters[0] is 0 and
 		// hp[0] is positive.
 		if (attack(player, performer.posX, performer.posY + (20), 20, 20, 10, 1, 100, -1) == 1000) {
 			if (player.counters[0] == 0 && player.hp[0] > 0) {
 				if (player.projectiles[player.nextState][0][0] != 1 || weaponTypeTable[player.nextState][4] != 1) {
 					if (player.projectiles[player.nextState][0][0] == 1 && weaponTypeTable[player.nextState][4] == 2) {
 						player.projectiles[player.nextState][0][0] = 0;
 						player.projectileCounts[player.nextState]--;
 						handleKey(player, scriptData[0][player.scriptIds[0]][player.scriptPos + 1], scriptData[0][player.scriptIds[0]][player.scriptPos + 2]);
 						player.scriptPos += 3;
 						setStatus(118, 0);
 						setStatus(110, 0);
 					} 
 					setScriptPosition(player, 4, 0);
 					player.dirty = true;
 					player.moveFlags &= 3;
 					player.stateBits &= 3;
 
 					player.moveFlags |= (player.facing == 1) ? 4 : 8;
 					player.flags[9] = true;
 					player.flags[4] = true;
 					player.flags[5] = false;
 					player.setTile(jumpArcs, vars[90], 3, 0);
 				}
 			} 
 		} 
 	} 
 	// The vars[71] request waits until the mode is 0, then is consumed once.
 	if (modes[0] == 0 && vars[71] == 1) {
 		vars[71] = 0;
 		initFormation();
 		resetPlayerState();
 		busy = true;
 		pushByte(modes, 25);
 	}
 	if (percentComplete() >= 75) {
 		markEventTriggered(114);
 	}
 	
 	if (vars[55] > 0) {
 		vars[55]--;
 	} 
 }

 /**
  * Returns the first of 14, 13, 12 whose resource is positive, or -1 if none is.
  */
 public final int findHealthPotion() {
 	int buff = -1;
 	if (itemCounts[14] > 0) {
 		buff = 14;
 	} else if (itemCounts[13] > 0) {
 		buff = 13;
 	} else if (itemCounts[12] > 0) {
 		buff = 12;
 	}
 	return buff;
 }

 /**
  * Returns 15, else 16, whichever resource is positive first, or -1 if neither is.
  */
 public final int findManaItem() {
 	int buff = -1;
 	if (itemCounts[15] > 0) {
 		buff = 15;
 	} else if (itemCounts[16] > 0) {
 		buff = 16;
 	}
 	return buff;
 }


    /**
 * Drives per-tick behavior for monsters and the hero's horizontal input on the game screen.
 * updateMonster runs a state machine keyed on history[0]. Types 1 to 11 take a small branch,
 * while types 12 to 19 take a richer one that also writes progress, events, music and the record
 * timer. It then steps straight-line movement, runs the shared movement, animation and effect
 * updates, handles owned sub-objects and their pickup by the hero, and recurses into active
 * minions. updateHeroInput reads player.moveFlags bits 4 and 8 and player.scriptIds[0] to pick
 * script positions and facing. Both methods share vars, progress and the hero through this
 * screen's fields, and objects are initialized lazily on first update through initFlag.
 */
    /**
     * Advances one monster by one tick: lazy init, the type-specific state machine, straight-line
     * movement toward a target point, the shared updates, its sub-objects and item pickup, then
     * each active minion through this same method.
     */
    private void updateMonster(Monster monster) {
        // initObject runs on the first update only, as long as it sets initFlag nonzero;
        // everything below reads state it prepares.
        if (monster.initFlag == 0) {
            initObject(monster);
        }
        // Nothing else steps a monster's animation (the hero's is stepped in the play update).
        advanceActor(monster);

        // Types 1 to 11 use a small loop: state 0 looks for the hero, state 1 picks a weighted
        // script, state 2 plays it, and states 3 to 11 hand off to resetUnit. An inactive unit may
        // instead count toward a respawn.
        if (monster.frameIndex >= 1 && monster.frameIndex <= 11) {
            int index = 0;
            if (monster != null) {
                int type = monster.frameIndex;
                if (monster.active) {
                    // history[0] holds the current state set by pushInt; history[1] is
                    // tested separately below to choose how state 2 ends.
                    switch (monster.history[0]) {
                        case 0:
                            // flags[11] is set before every target check in this branch, both here
                            // and when a script ends with history[1] at 3 or 6.
                            monster.flags[11] = true;
                            // A positive result from detectTarget against the hero using the
                            // sightBox area moves the unit to state 1 to choose an action;
                            // otherwise it plays script 7 in state 2.
                            if (detectTarget(this.player, monster, monster.sightBox, 2) > 0) {
                                pushInt(monster.history, 1);
                                break;
                            } else {
                                setScriptPosition(monster, 7, 0);
                                pushInt(monster.history, 2);
                            }
                            break;
                        case 1:
                            pushInt(monster.history, 2);
                            // scriptWeights is indexed by the unit type, so each type 1 to 11
                            // needs its own weight row; the picked index becomes the script
                            // position.
                            setScriptPosition(monster, selectWeightedIndex(this.scriptWeights[type]), 0);
                            if (monster.scriptIds[0] == -1) {}
                            break;
                        case 2:
                            // For types 2 and 4 to 9 playing script 7, the hero check repeats
                            // every tick, so spotting the hero interrupts the script and jumps to
                            // state 1; with no hero the script runs until scriptPos reaches -1
                            // and the unit returns to state 0. Types 1, 3, 10 and 11 skip this and
                            // go to the history[1] checks.
                            if (monster.scriptIds[0] == 7 && (monster.frameIndex == 2 || monster.frameIndex == 4 || monster.frameIndex == 5 || monster.frameIndex == 6 || monster.frameIndex == 7 || monster.frameIndex == 8 || monster.frameIndex == 9)) {
                                if (detectTarget(this.player, monster, monster.sightBox, 2) > 0) {
                                    pushInt(monster.history, 1);
                                } else {
                                    this.runScript(monster, this.player);
                                    if (monster.scriptPos == -1) {
                                        pushInt(monster.history, 0);
                                    }
                                }
                                break;
                            } else {
                                // When history[1] is 4 or 11 the script is a final one: once
                                // scriptPos is -1 or scriptIds[0] is -1, the unit is switched off.
                                if (monster.history[1] == 4 || monster.history[1] == 11) {
                                    this.runScript(monster, this.player);
                                    if (monster.scriptPos == -1 || monster.scriptIds[0] == -1) {
                                        monster.active = false;
                                        // Types 10 and 11 also set vars[4] to 0, redraw the
                                        // selector and mark the current world and room in
                                        // spawnFlags; other types only become inactive.
                                        if (monster.frameIndex != 10 && monster.frameIndex != 11) {
                                            break;
                                        } else {
                                            this.vars[4] = 0;
                                            this.drawSelector(this.vars[4]);
                                            this.spawnFlags[this.currentMap][this.subStage] = 1;
                                            break;
                                        }
                                    }
                                    break;
                                } else if (monster.history[1] == 3 || monster.history[1] == 6) {
                                    this.runScript(monster, this.player);
                                    if (monster.scriptPos == -1 || monster.finished) {
                                        monster.flags[11] = true;
                                        if (detectTarget(this.player, monster, monster.sightBox, 2) > 0) {
                                            pushInt(monster.history, 1);
                                        } else {
                                            setScriptPosition(monster, 7, 0);
                                            pushInt(monster.history, 2);
                                        }
                                        break;
                                    } else {
                                        break;
                                    }
                                } else {
                                    // Any other history[1] just returns to state 0 when the
                                    // script ends, and the hero check happens on the next call.
                                    this.runScript(monster, this.player);
                                    if (monster.scriptPos == -1 || monster.finished) {
                                        pushInt(monster.history, 0);
                                    }
                                    break;
                                }
                            }
                        // States 3, 4 and 6 to 11 each call resetUnit with the state number plus
                        // 5, for example state 3 gives 8 and state 11 gives 16, always with 2 as
                        // the last argument.
                        case 3:
                            this.resetUnit(monster, 8, 2);
                            break;
                        case 4:
                            this.resetUnit(monster, 9, 2);
                            break;
                        case 5:
                            // State 5 waits until the hero enters the stateValues area;
                            // triggered makes this a one-time wake-up into state 0.
                            if (!monster.triggered && detectTarget(this.player, monster, monster.stateValues, 2) > 0) {
                                monster.triggered = true;
                                pushInt(monster.history, 0);
                                break;
                            }

                            break;
                        case 6:
                            this.resetUnit(monster, 11, 2);
                            break;
                        case 7:
                            this.resetUnit(monster, 12, 2);
                            break;
                        case 8:
                            this.resetUnit(monster, 13, 2);
                            break;
                        case 9:
                            this.resetUnit(monster, 14, 2);
                            break;
                        case 10:
                            this.resetUnit(monster, 15, 2);
                            break;
                        case 11:
                            this.resetUnit(monster, 16, 2);
                            break;
                        default:
                            break;
                    }
                } else if (this.vars[53] < 30 && monster.flags[1] && this.vars[4] == 1 && monster.frameIndex >= 1 && monster.frameIndex <= 9) {
                    ++monster.counters[6];
                    if (monster.counters[6] >= 80) {
                        this.vars[53]++;
                        // placeActor places the new unit at the tile position converted to pixels,
                        // for example tile (3, 5) with 16 by 16 tiles gives (48, 80).
                        this.placeActor(monster, monster.frameIndex, monster.tileX * this.tileWidth, monster.tileY * this.tileHeight);
                        this.handleKey(monster, 0, 0);
                        monster.counters[6] = 0;
                        monster.flags[1] = false;
                        // hp[0] is restored to the limit in hp[1], the same pair
                        // the type 12 to 19 branch uses to compute its stage.
                        monster.hp[0] = monster.hp[1];
                        pushInt(monster.history, 1);
                        monster.triggered = true;
                        setScriptPosition(monster, 7, 0);
                        // getBounds is refreshed right before use because the effect is placed
                        // half the bounds height ([3]) below monster.posY.
                        this.scratchBox = this.getBounds(monster);
                        this.setActorFrame(monster, 0, 65, monster.posX, monster.posY + this.scratchBox[3] / 2, 1, 26, 1, 1, -1, 0, 1);
                        monster.active = false;
                    }
                }
            }
        } else if (monster.frameIndex >= 12 && monster.frameIndex <= 19) {
            if (monster != null) {
                int type = monster.frameIndex;
                int index = 0;
                if (monster.active) {
                    switch (monster.history[0]) {
                        case 0:
                            // State 0 goes straight to state 1 without any hero check;
                            // vars[72] is cleared here and again at every new choice.
                            monster.flags[11] = true;
                            pushInt(monster.history, 1);
                            this.vars[72] = 0;
                            break;
                        case 1: {
                            // Weighted script choices, one row per damage stage
                            byte[][][] weights = new byte[][][]{{{100}, {50, 50}, {33, 33, 34}, {25, 25, 25, 25}, {20, 20, 20, 20, 20}}, {{16, 16, 17, 17, 17, 17}, {0, 16, 16, 17, 17, 17, 17}, {0, 0, 16, 16, 17, 17, 17, 17}, {0, 0, 0, 16, 16, 17, 17, 17, 17}, {0, 0, 0, 0, 16, 16, 17, 17, 17, 17}}};
                            // Types 16 to 19 use the second group of weight rows. Each row there
                            // adds one more leading zero per stage, so stage k can never pick the
                            // first k script positions.
                            int group = 0;
                            if (monster.frameIndex == 17 || monster.frameIndex == 18 || monster.frameIndex == 19 || monster.frameIndex == 16) {
                                group = 1;
                            }

                            int stage;
                            int scriptPos;
                            // Stage is the lost share of hp[1] in steps of 20 percent:
                            // with a limit of 200 and a current 110, (200 - 110) * 100 / 200 = 45
                            // and 45 / 20 = 2. When this passes the stored vars[24] and is
                            // below 5, the stored stage rises and the last script of its row is
                            // forced (index 2 in group 0, 7 in group 1); otherwise a weighted pick
                            // from the stored stage is made. The stored stage never drops here.
                            if ((stage = (monster.hp[1] - monster.hp[0]) * 100 / monster.hp[1] / 20) > this.vars[24] && stage < 5) {
                                this.vars[24] = (short) stage;
                                scriptPos = weights[group][this.vars[24]].length - 1;
                            } else {
                                scriptPos = selectWeightedIndex(weights[group][this.vars[24]]);
                            }
                            this.vars[72] = 0;
                            setScriptPosition(monster, scriptPos, 0);
                            pushInt(monster.history, 2);
                            if (monster.scriptIds[0] == -1) {}
                            break;
                        }
                        case 2:
                            // When history[1] is 4 the script runs in this check and again in
                            // the else below, so it advances twice in one call; reaching
                            // scriptPos -1 here switches the unit off.
                            if (monster.history[1] == 4) {
                                this.runScript(monster, this.player);
                                if (monster.scriptPos == -1) {
                                    monster.active = false;
                                }
                            }

                            // Ending a script when history[1] is 6 returns to state 0, ends the
                            // specialPhase set by state 6 and marks event 162; any other script
                            // end returns to state 1 for a new pick.
                            if (monster.history[1] == 6) {
                                this.runScript(monster, this.player);
                                if (monster.scriptPos == -1) {
                                    pushInt(monster.history, 0);
                                    this.specialPhase = false;
                                    this.markEventTriggered(162);
                                }
                            } else {
                                this.runScript(monster, this.player);
                                if (monster.scriptPos == -1) {
                                    pushInt(monster.history, 1);
                                }
                            }
                            break;
                        case 4:
                            // State 4 winds the unit down: movement stops and it is marked
                            // finished. Script 11 or 10 is then chosen by progress flag [1][5] of
                            // the current world and the area in vars[22].
                            monster.moveFlags = 0;
                            monster.targetId = -1;
                            monster.finished = true;
                            if (this.encounters[this.currentMap][this.vars[22]][1][5] == 0) {
                                // Facing follows progress flag [1][8]: 1 when it is 1, otherwise
                                // 2; populateDrops is called only on the script 11 path.
                                if (this.encounters[this.currentMap][this.vars[22]][1][8] == 1) {
                                    monster.facing = 1;
                                } else {
                                    monster.facing = 2;
                                }
                                setScriptPosition(monster, 11, 0);
                                this.populateDrops(monster, 1);
                            } else {
                                setScriptPosition(monster, 10, 0);
                            }

                            monster.dirty = true;
                            monster.actionFrame = 0;
                            // When vars[90] is 1, layer slot 24 is copied over slot 0 field
                            // by field and the hero is lifted by scale(50). vars[90] then
                            // leaves 1 (to 2 when moduleId is 2, else 0), so this runs once.
                            if (this.vars[90] == 1) {
                                this.roleModules[0] = this.roleModules[24];
                                this.roleFrames[0] = this.roleFrames[24];
                                this.frameBoxes[0] = this.frameBoxes[24];
                                this.roleActions[0] = this.roleActions[24];
                                this.attackBoxes[0] = this.attackBoxes[24];
                                this.player.posY -= scale(50);
                                if (this.moduleId == 2) {
                                    this.vars[90] = 2;
                                } else {
                                    this.vars[90] = 0;
                                }

                                this.player.path[19][1] = 80;
                            }

                            // Each animation entry has its first value zeroed, and projectileCounts for
                            // its set is lowered once per entry, so a set with 3 entries lowers
                            // projectileCounts[set] by 3.
                            if (monster.projectiles != null && monster.projectiles.length > 0) {
                                for (int set = 0; set < monster.projectiles.length; ++set) {
                                    for (int entry = 0; entry < monster.projectiles[set].length; ++entry) {
                                        monster.projectiles[set][entry][0] = 0;
                                        --monster.projectileCounts[set];
                                    }
                                }
                            }

                            // path is replaced by a fresh zeroed 26 by 12 table and minions
                            // are dropped, so the minion recursion at the end of this method stops
                            // for this unit.
                            monster.path = new int[26][12];
                            monster.parts = null;
                            pushInt(monster.history, 2);
                            this.playDefaultMusic();
                            this.vars[4] = 0;
                            this.drawSelector(this.vars[4]);
                            // Progress flag [1][0] guards the first-clear events: each type marks
                            // its base id plus twice vars[22], for example type 13 in area 3
                            // gives 36 + 6 = 42. Types without a case, such as 18, mark none here;
                            // flag [1][5] adds extra events for types 12 to 15.
                            if (this.encounters[this.currentMap][this.vars[22]][1][0] == 0) {
                                this.encounters[this.currentMap][this.vars[22]][1][0] = 1;
                                switch (type) {
                                    case 12:
                                        this.markEventTriggered(34 + (this.vars[22] << 1));
                                        if (this.encounters[this.currentMap][this.vars[22]][1][5] == 1) {
                                            this.markEventTriggered(85);
                                            this.markEventTriggered(98);
                                        }
                                        break;
                                    case 13:
                                        this.markEventTriggered(36 + (this.vars[22] << 1));
                                        if (this.encounters[this.currentMap][this.vars[22]][1][5] == 1) {
                                            this.markEventTriggered(79);
                                        }
                                        break;
                                    case 14:
                                        this.markEventTriggered(38 + (this.vars[22] << 1));
                                        if (this.encounters[this.currentMap][this.vars[22]][1][5] == 1) {
                                            this.markEventTriggered(77);
                                        }
                                        break;
                                    case 15:
                                        this.markEventTriggered(40 + (this.vars[22] << 1));
                                        if (this.encounters[this.currentMap][this.vars[22]][1][5] == 1) {
                                            this.markEventTriggered(74);
                                        }
                                        break;
                                    case 16:
                                        this.markEventTriggered(42 + (this.vars[22] << 1));
                                        break;
                                    case 17:
                                        this.markEventTriggered(44 + (this.vars[22] << 1));
                                        break;
                                    case 19:
                                        this.markEventTriggered(47 + (this.vars[22] << 1));
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Flag [1][6] is set on every pass through state 4, independent of the
                            // first-clear flag.
                            if (this.encounters[this.currentMap][this.vars[22]][1][6] == 0) {
                                this.encounters[this.currentMap][this.vars[22]][1][6] = 1;
                            }

                            // Record handling applies only to types 16 to 19 when flag [1][5] is
                            // 1. The slot is 1 + encounters[..][..][1][1] - 12, so a stored 16 uses
                            // stateValues[5].
                            if (this.encounters[this.currentMap][this.vars[22]][1][5] == 1 && (type == 17 || type == 18 || type == 19 || type == 16)) {
                                int recordSlot = 1 + this.encounters[this.currentMap][this.vars[22]][1][1] - 12;
                                // Equal times count as a new record. vars[63] tells whether
                                // tickCount was stored, and times under 387 also mark a
                                // type-specific event.
                                if (this.tickCount <= this.stateValues[recordSlot]) {
                                    this.stateValues[recordSlot] = this.tickCount;
                                    this.vars[63] = 1;
                                    if (this.tickCount < 387) {
                                        switch (type) {
                                            case 16:
                                                this.markEventTriggered(87);
                                                break;
                                            case 17:
                                                this.markEventTriggered(78);
                                                break;
                                            case 18:
                                                this.markEventTriggered(75);
                                                break;
                                            case 19:
                                                this.markEventTriggered(72);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    this.vars[63] = 0;
                                }

                                // vars[64] is set to 40 and event 130 is marked whether or
                                // not a record was set.
                                this.vars[64] = 40;
                                this.markEventTriggered(130);
                            }
                            break;
                        case 5:
                            // Waking up works like state 5 of the small units, but it also marks
                            // the pre-fight event (base id plus twice vars[22]) while flag
                            // [1][0] is still 0. It starts music 8 for types 15, 18 and 19, or
                            // music 7 for the rest.
                            if (!monster.triggered && detectTarget(this.player, monster, monster.stateValues, 2) > 0) {
                                if (this.encounters[this.currentMap][this.vars[22]][1][0] == 0) {
                                    switch (type) {
                                        case 12:
                                            this.markEventTriggered(33 + (this.vars[22] << 1));
                                            break;
                                        case 13:
                                            this.markEventTriggered(35 + (this.vars[22] << 1));
                                            break;
                                        case 14:
                                            this.markEventTriggered(37 + (this.vars[22] << 1));
                                            break;
                                        case 15:
                                            this.markEventTriggered(39 + (this.vars[22] << 1));
                                            break;
                                        case 16:
                                            this.markEventTriggered(41 + (this.vars[22] << 1));
                                            break;
                                        case 17:
                                            this.markEventTriggered(43 + (this.vars[22] << 1));
                                            break;
                                        case 18:
                                            this.markEventTriggered(45 + (this.vars[22] << 1));
                                            break;
                                        case 19:
                                            this.markEventTriggered(46 + (this.vars[22] << 1));
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                if (type == 15 || type == 18 || type == 19) {
                                    this.playMusic(8, -1);
                                } else {
                                    this.playMusic(7, -1);
                                }

                                monster.triggered = true;
                                pushInt(monster.history, 0);
                            }
                            break;
                        case 6:
                            // Only type 15 reacts to state 6: it forces script 11 in state 2 and
                            // sets specialPhase, which the history[1] 6 ending in state 2
                            // clears.
                            if (type == 15) {
                                monster.dirty = true;
                                setScriptPosition(monster, 11, 0);
                                pushInt(monster.history, 2);
                                this.specialPhase = true;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Boss fight timer runs while the fight is on
                if (monster.triggered && !monster.flags[1] && (monster.frameIndex == 17 || monster.frameIndex == 18 || monster.frameIndex == 19 || monster.frameIndex == 16)) {
                    // Runs after the switch even for inactive units, as long as triggered is set
                    // and flags[1] is clear.
                    ++this.tickCount;
                }
            }
        }

        // Straight-line movement runs only while dirs[0] is positive and targetId is 0;
        // arriving or hitting the bounds sets targetId to -1, which ends it.
        if (monster.dirs[0] > 0 && monster.targetId == 0) {
            GameObject mover = monster;
            int startX = mover.posX;
            int startY = mover.posY;
            int destX = mover.moveSegment[2];
            int destY = mover.moveSegment[3];
            int[] zeroes = new int[]{0, 0, 0};
            Object target = null;
            // The step vector comes from x and y toward the destination in moveSegment[2] and [3],
            // scaled to dirs[0]; result[2] becomes the arrival flag.
            int[] result = this.scaleToDirection((long) (destX - startX), (long) (destY - startY), (long) mover.dirs[0]);
            int dx = mover.startX - destX;
            int dy = mover.startY - destY;
            // Squared distances avoid a square root: with speed 4 and posX 3 away on one axis, 9
            // is at most 16, so posX and posY snap to the destination instead of overshooting.
            if (dx * dx + dy * dy <= mover.dirs[0] * mover.dirs[0]) {
                result[2] = 1;
                mover.startX = destX;
                mover.startY = destY;
            } else {
                mover.startX = mover.startX + result[0];
                mover.startY = mover.startY + result[1];
            }

            mover.posX = mover.startX;
            mover.posY = mover.startY;
            // The bounds check treats roamArea as a box: x from roamArea[0] to roamArea[0] +
            // roamArea[2], and y from roamArea[1] - roamArea[3] up to roamArea[1]. Only the first
            // violated side is clamped per call, and any clamp counts as arrival.
            if (result[2] != 1) {
                if (mover.startX < mover.roamArea[0]) {
                    mover.startX = mover.roamArea[0];
                    result[2] = 1;
                } else if (mover.startX > mover.roamArea[0] + mover.roamArea[2]) {
                    mover.startX = mover.roamArea[0] + mover.roamArea[2];
                    result[2] = 1;
                } else if (mover.startY < mover.roamArea[1] - mover.roamArea[3]) {
                    mover.startY = mover.roamArea[1] - mover.roamArea[3];
                    result[2] = 1;
                } else if (mover.startY > mover.roamArea[1]) {
                    mover.startY = mover.roamArea[1];
                    result[2] = 1;
                }
            }

            // x and y are copied again because a clamp above changed only posX and posY.
            if (result[2] == 1) {
                mover.posX = mover.startX;
                mover.posY = mover.startY;
                mover.moveFlags = 0;
                mover.targetId = -1;
            }
        }

        // Shared movement, animation and effects run for every monster each call, after the type
        // logic has set scripts and states.
        spawnAttacks(monster);
        updateMonsters(monster);
        checkCollisions(monster);
        // Sub-objects form a jagged array whose rows and cells may be null. Each one is
        // initialized once, then moved, settled and clamped horizontally to its own roamArea range.
        if (monster != null && monster.subObjects != null) {
            for (int row = 0; row < monster.subObjects.length; ++row) {
                if (monster.subObjects[row] != null) {
                    for (int col = 0; col < monster.subObjects[row].length; ++col) {
                        if (monster.subObjects[row][col] != null) {
                            if (monster.subObjects[row][col].initFlag == 0) {
                                this.initObject(monster.subObjects[row][col]);
                            }

                            if (!this.busy) {
                                this.moveSprite(monster.subObjects[row][col]);
                                this.settleSprite(monster.subObjects[row][col]);
                                if (monster.subObjects[row][col].posX < monster.subObjects[row][col].roamArea[0]) {
                                    monster.subObjects[row][col].posX = monster.subObjects[row][col].roamArea[0];
                                } else if (monster.subObjects[row][col].posX > monster.subObjects[row][col].roamArea[0] + monster.subObjects[row][col].roamArea[2]) {
                                    monster.subObjects[row][col].posX = monster.subObjects[row][col].roamArea[0] + monster.subObjects[row][col].roamArea[2];
                                }
                            }
                        }
                    }
                }
            }
        }

        // Item pickup by the hero
        // Runs after the movement loop so pickup uses this tick's positions. flags[17] marks a
        // sub-object that has already given its message, so the message is not repeated while the
        // hero stays near; it is cleared once the hero moves 3000 or more away.
        if (monster.subObjects != null) {
            for (int row = 0; row < monster.subObjects.length; ++row) {
                if (monster.subObjects[row] != null) {
                    for (int col = 0; col < monster.subObjects[row].length; ++col) {
                        if (monster.subObjects[row][col] != null) {
                            int distance;
                            if ((distance = this.resolveContact(this.player, monster.subObjects[row][col], 2, 0, false)) < 3000) {
                                // Items 18 to 27 are refused while roleData.length has reached
                                // maxListSize, and event 126 fires once per approach.
                                if (monster.subObjects[row][col].spriteId >= 18 && monster.subObjects[row][col].spriteId <= 27 && this.roleData.length >= this.maxListSize) {
                                    if (!monster.subObjects[row][col].flags[17]) {
                                        this.markEventTriggered(126);
                                    }
                                    monster.subObjects[row][col].flags[17] = true;
                                } else if (this.itemCounts[monster.subObjects[row][col].spriteId] < (this.itemCounts[2] == 1 ? 999 : 10)) {
                                    this.pickUpItem(monster.subObjects[row][col].spriteId);
                                    this.player.counters[5] = clampStep(this.player.counters[5], 1, 1, 3);
                                    this.setActorFrame(this.player, this.player.counters[5], 59, monster.subObjects[row][col].posX, monster.subObjects[row][col].posY,
                                            this.player.facing, 26, 1, 1, -1, 0, 1);
                                    monster.subObjects[row][col] = null;
                                } else if (!monster.subObjects[row][col].flags[17]) {
                                    monster.subObjects[row][col].flags[17] = true;
                                    this.scratchBox = this.getBounds(this.player);
                                    this.drawIcon(this.player, 18, this.scratchBox[0] + (this.scratchBox[2] >> 1), this.scratchBox[1] + 10);
                                }
                            } else if (monster.subObjects[row][col].flags[17]) {
                                monster.subObjects[row][col].flags[17] = false;
                            }
                        }
                    }
                }
            }
        }

        // Only active minions are updated, each through this same method; entries are read without
        // a null check, so the array must hold no null.
        if (monster.parts != null) {
            for (int m = 0; m < monster.parts.length; ++m) {
                if (monster.parts[m].active) {
                    updateMonster(monster.parts[m]);
                }
            }
        }
    }

    /**
     * Applies the hero's current move bits and flags to its script position and facing. Bits 4 and
     * 8 of moveFlags (mask 12) are the two horizontal directions: 4 gives facing 2 and 8 gives
     * facing 1. A new script position is paired with dirty where the script must restart.
     */
    private void updateHeroInput() {
        // With flags[5] set and action 1 or 2, no horizontal bit falls back to script 3. For
        // action 2 with a bit, a press opposite to facing (facing 2 with 8, facing 1 with 4) gives
        // script 1 and a same-direction press gives script 2; facing then follows the bit.
        if (this.player.flags[5]) {
            switch (this.player.scriptIds[0]) {
                case 1:
                case 2:
                    if ((this.player.moveFlags & 12) == 0) {
                        setScriptPosition(this.player, 3, 0);
                        this.player.dirty = true;
                    } else if (this.player.scriptIds[0] != 1) {
                        if (this.player.facing == 2 && (this.player.moveFlags & 12) == 8 || this.player.facing == 1 && (this.player.moveFlags & 12) == 4) {
                            setScriptPosition(this.player, 1, 0);
                            this.player.dirty = true;
                        } else {
                            setScriptPosition(this.player, 2, 0);
                        }

                        if ((this.player.moveFlags & 12) == 4) {
                            this.player.facing = 2;
                        } else if ((this.player.moveFlags & 12) == 8) {
                            this.player.facing = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Without flags[5], bit 2 is set on moveFlags. Actions 0, 2, 7, 15 and 17 switch to
            // script 9 and call setTile with vars[90]; action 9 only switches the script.
            this.player.moveFlags |= 2;
            switch (this.player.scriptIds[0]) {
                case 0:
                case 2:
                case 7:
                case 15:
                case 17:
                    setScriptPosition(this.player, 9, 0);
                    this.player.dirty = true;
                    this.player.setTile(this.jumpArcs, this.vars[90], 1, 0);
                    break;
                case 9:
                    setScriptPosition(this.player, 9, 0);
                    this.player.dirty = true;
                    break;
                default:
                    break;
            }
        }

        // Horizontal handling runs only with flags[9] clear and exactly one of bits 4 and 8 set,
        // since both set gives 12.
        if (!this.player.flags[9] && ((this.player.moveFlags & 12) == 4 || (this.player.moveFlags & 12) == 8)) {
            // Pressing against facing with flags[5] set during actions 11, 12, 13, 18, 19, 20 or
            // 22 (and not 15) switches to script 15 and clears vars[0]. This check comes
            // first, so actions 12 and 19 reach the walking branch below only without such a
            // reversed press.
            if (this.player.flags[5] && this.player.scriptIds[0] != 15 && ((this.player.moveFlags & 12) == 4 && this.player.facing == 1 || (this.player.moveFlags & 12) == 8 && this.player.facing == 2) && (this.player.scriptIds[0] == 11 || this.player.scriptIds[0] == 12 || this.player.scriptIds[0] == 18 || this.player.scriptIds[0] == 19 || this.player.scriptIds[0] == 20 || this.player.scriptIds[0] == 13 || this.player.scriptIds[0] == 22)) {
                setScriptPosition(this.player, 15, 0);
                this.player.dirty = true;
                this.vars[0] = 0;
            } else if (this.player.scriptIds[0] == 0 || this.player.scriptIds[0] == 2 || this.player.scriptIds[0] == 3 || this.player.scriptIds[0] == 7 || this.player.scriptIds[0] == 17 || this.player.scriptIds[0] == 8 || this.player.scriptIds[0] == 9 || this.player.scriptIds[0] == 10 || (this.player.scriptIds[0] == 12 || this.player.scriptIds[0] == 19) && this.player.flags[5] && (this.player.moveFlags & 12) != 0) {
                switch (this.player.scriptIds[0]) {
                    case 0:
                    case 2:
                    case 3:
                    case 7:
                    case 12:
                    case 17:
                    case 19:
                        // Clearing projectiles[0][0][0] restarts the first animation entry. A
                        // reversed press then gives script 1 and a refresh. A same-direction press
                        // gives script 2 and resets animTick only when animFlags[0] changes to 1,
                        // so holding the key keeps the walk cycle running.
                        this.player.projectiles[0][0][0] = 0;
                        if (this.player.facing == 2 && (this.player.moveFlags & 12) == 8 || this.player.facing == 1 && (this.player.moveFlags & 12) == 4) {
                            setScriptPosition(this.player, 1, 0);
                            this.player.dirty = true;
                            break;
                        }
                        setScriptPosition(this.player, 2, 0);
                        if (this.player.animFlags[0] != 1) {
                            this.player.animFlags[0] = 1;
                            this.player.animTick = 0;
                        }
                        break;
                    default:
                        break;
                }

                if ((this.player.moveFlags & 12) == 4) {
                    this.player.facing = 2;
                } else if ((this.player.moveFlags & 12) == 8) {
                    this.player.facing = 1;
                }
            }
        }

        // With flags[14], stateBits overrides the direction: moveFlags keeps only its low two bits
        // before the new bit is added, so for example 22 becomes 2 and then 6 for bit 4.
        if (this.player.flags[14]) {
            if ((this.player.stateBits & 12) == 4) {
                this.player.moveFlags &= 3;
                this.player.moveFlags |= 4;
                this.player.facing = 2;
            } else if ((this.player.stateBits & 12) == 8) {
                this.player.moveFlags &= 3;
                this.player.moveFlags |= 8;
                this.player.facing = 1;
            }
        }

        // With flags[16], action 17 moves the hero up 2 through setPosition and returns at once; the
        // listed actions instead switch to script 17 and call handleKey with 7 and 1.
        if (this.player.flags[16]) {
            if (this.player.scriptIds[0] == 17) {
                PlayerState.setPosition(this.player, this.player.posX, this.player.posY - 2);
                return;
            }
            if (this.player.scriptIds[0] == 0 || this.player.scriptIds[0] == 3 || this.player.scriptIds[0] == 10 || this.player.scriptIds[0] == 12 || this.player.scriptIds[0] == 11 || this.player.scriptIds[0] == 19 || this.player.scriptIds[0] == 18 || this.player.scriptIds[0] == 20 || this.player.scriptIds[0] == 13 || this.player.scriptIds[0] == 22) {
                setScriptPosition(this.player, 17, 0);
                this.handleKey(this.player, 7, 1);
                this.player.dirty = true;
            }
        }
    }


    /**
 * Runs scripted actors and keeps the tile map for a game screen. runScript reads a per-actor
 * bytecode program from scriptData, and that program sets facing, speeds, destinations and key
 * actions. It draws on the actor, a target object, the player and the shared vars array.
 * setScriptPosition chooses which program and offset an actor runs next. Opcodes pass values to
 * one another through the shared result field and slots such as vars[30] and vars[31],
 * so an earlier opcode must store a value before a later one reads it. resetTileMap fills every
 * map cell with -1, and pickMove passes the actor's getBounds box and the first map layer to
 * scanTiles, then filters the outcome.
 */
    // 将地图所有格子重置为 -1
    private void resetTileMap() {
        // A null map does not throw. A stack trace from a new Throwable is printed instead, and
        // the method returns with nothing changed.
        if (this.mapLayers != null) {
            for (int i = 0; i < this.mapLayers.length; ++i) {
                // Each inner length is read separately, so ragged arrays are also filled
                // completely.
                for (int j = 0; j < this.mapLayers[i].length; ++j) {
                    for (int k = 0; k < this.mapLayers[i][j].length; ++k) {
                        this.mapLayers[i][j][k] = -1;
                    }
                }
            }

        } else {
            (new Throwable("\"mapReset();\"map is NULL!")).printStackTrace();
        }
    }

    // 执行关卡数据中的脚本指令
    private boolean runScript(GameObject actor, GameObject target) {
        // The actor's layer selects the set of programs. The running program is
        // scriptData[layer][actor.scriptIds[0]], a short array of negative opcodes with inline
        // operands, mixed with non-negative action/parameter pairs.
        int layer = actor.layer;
        // Only the last entry of the actor's current path row is read, in the check below.
        int tileCount = roleActions[actor.frameIndex][actor.actionIds[0]].length;
        long dx = 0L;
        long dy = 0L;
        long step = 0L;
        int destX;
        int destY;
        // A pending wait uses up the whole call. With waitTicks at 2, the next two calls drop it
        // to 1 and then 0, and the third call reaches the script.
        if (actor.waitTicks - 1 >= 0) {
            --actor.waitTicks;
            return true;
        } else if (actor.stopped || actor.finished || roleActions[actor.frameIndex][actor.actionIds[0]][tileCount - 1][0] <= 0) {
            if (actor.scriptIds[0] >= 0) {
                // A negative position, which -2 sets when a program finishes, stops
                // interpretation. The program then stays idle until setScriptPosition moves the
                // actor elsewhere.
                if (actor.scriptPos > scriptData[layer][actor.scriptIds[0]].length || actor.scriptPos < 0) {
                    return true;
                }

                // Opcodes that only change state run one after another within a single call. The
                // first action pair, a wait, a jump into an action, or a blocking check ends the
                // call, so an actor issues at most one action per call.
                do {
                    // -2 marks the end of the program and parks the position at -1.
                    if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -2) {
                        actor.scriptPos = -1;
                        break;
                    }

                    // -12 is skipped without effect.
                    if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -12) {
                        ++actor.scriptPos;
                    } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -3) {
                        // -3 turns the actor toward the target: facing 1 when the target's x is
                        // larger, otherwise 2.
                        if (actor.facing != (target.posX > actor.posX ? 1 : 2)) {
                            actor.facing = target.posX > actor.posX ? (byte) 1 : (byte) 2;
                        }

                        ++actor.scriptPos;
                    } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -5) {
                        // -5 takes the opposite of the target's facing: a target facing 2 gives 1,
                        // and any other value gives 2.
                        actor.facing = target.facing == 2 ? (byte) 1 : (byte) 2;
                        ++actor.scriptPos;
                    } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -58) {
                        // -58 faces the point stored by -42 in vars[30]: 2 when the actor is
                        // to its right, otherwise 1.
                        actor.facing = actor.posX > vars[30] ? (byte) 2 : (byte) 1;
                        ++actor.scriptPos;
                    } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -23) {
                        // -23 skips itself and one operand that is never read.
                        actor.scriptPos += 2;
                    } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -16) {
                        // -16 blocks without advancing, so the same opcode is checked again on the
                        // next call. It passes only when vars[90] is 1 and currentTile is
                        // zero or more, or when vars[90] is not 1 and currentTile is zero or
                        // less. For example, vars[90]=1 with currentTile=-3 waits.
                        if ((vars[90] == 1 || actor.currentTile > 0) && (vars[90] != 1 || actor.currentTile < 0)) {
                            break;
                        }

                        ++actor.scriptPos;
                    } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -18) {
                        // -18 waits until flags[5] is set, then branches three ways by skipping 3,
                        // 1 or 5 values, so the values after the opcode hold alternative
                        // sequences.
                        if (!actor.flags[5]) {
                            break;
                        }

                        if (actor.flags[15]) {
                            // flags[15] is consumed: it is cleared here, so the three-value skip
                            // happens only once per setting.
                            actor.flags[15] = false;
                            actor.scriptPos += 3;
                        } else if (actor.state == 0) {
                            ++actor.scriptPos;
                        } else {
                            actor.scriptPos += 5;
                        }
                    } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -10) {
                        // -10 stores its operand as a wait and ends the call. With operand 3, the
                        // next three calls only count waitTicks down from 3 to 0, and the fourth
                        // continues after the operand.
                        actor.waitTicks = scriptData[layer][actor.scriptIds[0]][++actor.scriptPos];
                        ++actor.scriptPos;
                        break;
                    } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -13) {
                        // -13 sets dirs[0] from its operand. A negative operand takes the result
                        // field instead, which an earlier -53 or -56 fills.
                        if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] >= 0) {
                            actor.dirs[0] = (byte) scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1];
                            // Operands above 2 are replaced by randomOffset of themselves.
                            if (actor.dirs[0] > 2) {
                                actor.dirs[0] = randomOffset(actor.dirs[0]);
                            }
                        } else {
                            actor.dirs[0] = (byte) result;
                        }

                        actor.scriptPos += 2;
                    } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -14) {
                        // -14 loads dirs[0] from getMoveSpeed.
                        actor.dirs[0] = this.getMoveSpeed();
                        ++actor.scriptPos;
                    } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -15) {
                        // -15 runs the instruction that follows only on difficulty 1. On any other
                        // difficulty it skips the opcode and the four values after it.
                        if (moduleId == 1) {
                            ++actor.scriptPos;
                        } else {
                            actor.scriptPos += 5;
                        }
                    } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -53) {
                        // -53 draws a random result from the operands lo and hi. For example, lo=2
                        // and hi=5 give randomBelow(4)+2. Later opcodes with negative operands
                        // read this value.
                        result = randomBelow(scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2] - scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] + 1)
                                + scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1];
                        actor.scriptPos += 3;
                    } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -54) {
                        // -54 sets speed from a non-negative operand.
                        if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] >= 0) {
                            actor.speed = scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1];
                        } else {
                            // A negative operand lets randomBelow(2) choose between speed 1 and
                            // the byte value of result.
                            actor.speed = randomBelow(2) == 0 ? (short) 1 : (byte) result;
                        }

                        actor.scriptPos += 2;
                    } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -56) {
                        // -56 computes result as base plus (vars[24]+1) times step. For
                        // example, base 10, step 5 and vars[24]=2 give 10+3*5=25.
                        result = scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] + (vars[24] + 1) * scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2];
                        actor.scriptPos += 3;
                    } else {
                        if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -9) {
                            // -9 plans a move from the actor's position. Here destX and destY are
                            // offsets that are added to the current position at setQuad. The
                            // default aim point is the target with a randomOffset(20) shift in y.
                            dx = target.posX - actor.posX;
                            dy = target.posY + randomOffset(20) - actor.posY;
                            // The current position is saved as startX/startY before a new
                            // destination is set, as in every movement opcode.
                            actor.startX = actor.posX;
                            actor.startY = actor.posY;
                            // The second operand is the length passed to scaleToDirection. Modes
                            // 2, 3 and 6 use the same operand directly as a distance.
                            step = scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2];
                            destX = 0;
                            destY = 0;
                            int[] vec;
                            // The first operand selects the mode. Mode 1 scales the full vector to
                            // the target.
                            if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 1) {
                                vec = scaleToDirection(dx, dy, step);
                                destX = vec[0];
                                destY = vec[1];
                            } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 2) {
                                destX = scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2];
                                destY = 0;
                            } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 3) {
                                destX = 0;
                                destY = scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2];
                            } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 4) {
                                // Mode 4 keeps only the horizontal part and mode 5 only the
                                // vertical part before scaling.
                                vec = scaleToDirection(dx, 0L, step);
                                destX = vec[0];
                                destY = vec[1];
                            } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 5) {
                                vec = scaleToDirection(0L, dy, step);
                                destX = vec[0];
                                destY = vec[1];
                            } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 6) {
                                // Mode 6 moves horizontally in a direction taken from
                                // vars[25], which -45 stores from an actor's facing.
                                destX = vars[25] == 1 ? (int) scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2]
                                        : -scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2];
                                destY = 0;
                            } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 7) {
                                // Mode 7 aims at the point stored by -42, with a larger random y
                                // spread of 60.
                                dx = vars[30] - actor.posX;
                                dy = vars[31] + randomOffset(60) - actor.posY;
                                actor.startX = actor.posX;
                                actor.startY = actor.posY;
                                vec = scaleToDirection(dx, dy, step);
                                destX = vec[0];
                                destY = vec[1];
                            } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 8) {
                                // Mode 8 aims at the target with an even wider y spread of 110.
                                vec = scaleToDirection(target.posX - actor.posX, target.posY + randomOffset(110) - actor.posY, step);
                                destX = vec[0];
                                destY = vec[1];
                            }

                            // In the modes that move horizontally, a zero x offset is replaced
                            // with GameUtils.randomBelow(30), so the move does not collapse on
                            // that axis.
                            if ((scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 1
                                    || scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 2
                                    || scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 4
                                    || scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 6)
                                    && destX == 0) {
                                destX = GameUtils.randomBelow(30);
                            }

                            // Modes 1, 3 and 5 do the same vertically with randomBelow(40).
                            if ((scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 1
                                    || scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 3
                                    || scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 5)
                                    && destY == 0) {
                                destY = GameUtils.randomBelow(40);
                            }

                            // setQuad receives the start point and the start plus the offsets. The
                            // opcode and its two operands take three values.
                            GameObject.setQuad(actor.moveSegment, actor.posX, actor.posY, actor.posX + destX, actor.posY + destY);
                            actor.scriptPos += 3;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -6) {
                            // -6 sets targetId. -36 later waits for it to be -1 again.
                            actor.targetId = (byte) scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1];
                            actor.scriptPos += 2;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -24) {
                            // -24 picks an action from the running program id, and for some ids
                            // also from the player's weaponTypeTable row, column 0, which holds 0, 1 or 2.
                            // Unmatched cases keep -1 and still pass it to handleKey. This opcode
                            // ends the call.
                            int action = -1;
                            switch (actor.scriptIds[0]) {
                                case 11:
                                    switch (weaponTypeTable[this.player.nextState][0]) {
                                        case 0:
                                            action = 17;
                                            break;
                                        case 1:
                                            action = 18;
                                            break;
                                        case 2:
                                            action = 19;
                                    }
                                    break;
                                case 12:
                                    action = 20;
                                    break;
                                case 16:
                                    action = 31;
                                    break;
                                case 18:
                                    switch (weaponTypeTable[this.player.nextState][0]) {
                                        case 0:
                                            action = 21;
                                            break;
                                        case 1:
                                            action = 22;
                                            break;
                                        case 2:
                                            action = 23;
                                    }
                                    break;
                                case 19:
                                    action = 24;
                                    break;
                                case 20:
                                    switch (weaponTypeTable[this.player.nextState][0]) {
                                        case 0:
                                            action = 25;
                                            break;
                                        case 1:
                                            action = 26;
                                            break;
                                        case 2:
                                            action = 27;
                                    }
                                    break;
                                case 21:
                                    action = 28;
                            }

                            handleKey(actor, action, 1);
                            ++actor.scriptPos;
                            break;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -27) {
                            // -27 is skipped without effect.
                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -28) {
                            // && binds tighter than ||, so the player part runs for operand 25 in
                            // any group, and for operand 21 only when the actor's group is 0. It
                            // starts a player action, sets moveFlags bit 0, and sets flags[4]
                            // while clearing flags[5].
                            if (actor.frameIndex == 0 && scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 21
                                    || scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] == 25) {
                                this.player.setTile(jumpArcs, vars[90], 6, 0);
                                this.player.moveFlags |= 1;
                                this.player.flags[4] = true;
                                this.player.flags[5] = false;
                            }

                            // -28 jumps to the program named by its operand. Because scriptIds[0]
                            // changes, the checks after this chain and the loop condition read the
                            // new program at position 0. A jump that lands on an action pair
                            // therefore runs that action in this same call.
                            setScriptPosition(actor, scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1], 0);
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -30) {
                            // -30 holds two jump targets: the first when flags[5] is clear, the
                            // second when it is set. The exception is programs 12 and 19 when
                            // vars[56] is 1.
                            if (actor.scriptIds[0] != 12 && actor.scriptIds[0] != 19 || vars[56] != 1) {
                                ++actor.scriptPos;
                                if (actor.flags[5]) {
                                    ++actor.scriptPos;
                                }

                                setScriptPosition(actor, scriptData[layer][actor.scriptIds[0]][actor.scriptPos], 0);
                            } else {
                                // In that exception the flag is consumed and the actor is sent to
                                // program 11 instead.
                                vars[56] = 0;
                                setScriptPosition(actor, 11, 0);
                                actor.stopped = true;
                            }
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -25) {
                            // The first target is taken when vars[0] is 0 and either status
                            // 102 or -3 is 1 while the player faces 1, or status 104 or -4 is 1
                            // while the player faces 2. Any other case goes to the second target.
                            if (vars[0] != 0 || (getStatus(102) != 1 && getStatus(-3) != 1 || this.player.facing != 1) && (getStatus(104) != 1 && getStatus(-4) != 1 || this.player.facing != 2)) {
                                // vars[0] counts uses: after a first-target jump raises it to
                                // 1, the next -25 takes the second target and resets it to 0. The
                                // first target is therefore never taken twice in a row.
                                vars[0] = 0;
                                setScriptPosition(actor, scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2], 0);
                                actor.stopped = true;
                            } else {
                                setScriptPosition(actor, scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1], 0);
                                actor.stopped = true;
                                ++vars[0];
                            }
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -26) {
                            // -26 goes to the first target when status 103 or -5 is 1, and
                            // otherwise to the second.
                            if (getStatus(103) != 1 && getStatus(-5) != 1) {
                                setScriptPosition(actor, scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2], 0);
                                actor.stopped = true;
                            } else {
                                setScriptPosition(actor, scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1], 0);
                                actor.stopped = true;
                            }
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -52) {
                            // -52 takes the first target when status 110 or 118 is 1 and either
                            // vars[6] is positive, or vars[6] is 0 and mp[0] can pay the
                            // magicCost cost. With mp 30 and cost 10, it passes and mp drops to
                            // 20. With mp 5, it fails.
                            if ((getStatus(110) == 1 || getStatus(118) == 1) && (vars[6] > 0 || vars[6] == 0 && this.player.mp[0] - magicCost(weaponTypeTable[this.player.nextState][12]) >= 0)) {
                                // On stage 0 the check still applies but nothing is deducted.
                                if (vars[6] == 0 && currentMap != 0) {
                                    this.player.mp[0] -= magicCost(weaponTypeTable[this.player.nextState][12]);
                                }

                                setScriptPosition(actor, scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1], 0);
                                actor.stopped = true;
                            } else {
                                setScriptPosition(actor, scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2], 0);
                                actor.stopped = true;
                            }
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -4) {
                            // -4 blocks while status 110 or 118 is 1.
                            if (getStatus(110) != 1 && getStatus(118) != 1) {
                                // The player is sent a key only when its animation entry is
                                // positive. That entry is zeroed and projectileCounts decremented, so one
                                // stored entry yields one key, with the two operands as key and
                                // parameter.
                                if (this.player.projectiles[this.player.nextState][0][0] > 0) {
                                    --this.player.projectileCounts[this.player.nextState];
                                    this.player.projectiles[this.player.nextState][0][0] = 0;
                                    handleKey(this.player, scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1], scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2]);
                                    actor.scriptPos += 3;
                                }
                            } else {
                                break;
                            }
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -31) {
                            ++actor.scriptPos;
                            // moveFlags & 12 can be 0, 4, 8 or 12. -31 jumps to its first target
                            // when exactly one of those two bits is set (4 or 8), and to its
                            // second when both or neither are set.
                            if ((this.player.moveFlags & 3 * 4) != 2 * 4 && (this.player.moveFlags & 3 * 4) != 4 * 1) {
                                ++actor.scriptPos;
                            }

                            setScriptPosition(actor, scriptData[layer][actor.scriptIds[0]][actor.scriptPos], 0);
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -32) {
                            // -32 writes its operand into vars[21].
                            vars[21] = scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1];
                            actor.scriptPos += 2;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -35) {
                            // -35 sets facing directly from its operand.
                            actor.facing = (byte) scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1];
                            actor.scriptPos += 2;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -36) {
                            // -36 waits until the actor is idle (state 0) and has no target (-1).
                            if (actor.state != 0 || actor.targetId != -1) {
                                break;
                            }

                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -19) {
                            // -19 sets ended, although the assignment after the loop clears it
                            // again before the call returns.
                            actor.stopped = true;
                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -38) {
                            // -38 waits while flags[9] is set, then either runs the next
                            // instruction (flags[5] set) or skips the opcode and two values after
                            // it.
                            if (actor.flags[9]) {
                                break;
                            }

                            if (actor.flags[5]) {
                                ++actor.scriptPos;
                            } else {
                                actor.scriptPos += 3;
                            }
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -39) {
                            destX = 0;
                            destY = 0;
                            // -39 places an absolute destination around the target. Random spreads
                            // come from operands 2 and 3, and the mode comes from operand 1, or
                            // from result when operand 1 is negative.
                            int spreadX = randomOffset(scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2]);
                            int spreadY = randomOffset(scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 3]);
                            actor.startX = actor.posX;
                            actor.startY = actor.posY;
                            int mode;
                            if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] >= 0) {
                                mode = scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1];
                            } else {
                                mode = result;
                            }

                            switch (mode) {
                                case 0:
                                    // Modes 0 to 5 mirror the x spread by the player's facing, not
                                    // the actor's. Odd modes place the destination on the opposite
                                    // side from even ones.
                                    destX = this.player.facing == 1 ? target.posX + spreadX : target.posX - spreadX;
                                    destY = target.posY;
                                    break;
                                case 1:
                                    destX = this.player.facing == 1 ? target.posX - spreadX : target.posX + spreadX;
                                    destY = target.posY;
                                    break;
                                case 2:
                                    destX = this.player.facing == 1 ? target.posX + spreadX : target.posX - spreadX;
                                    destY = target.posY + spreadY;
                                    break;
                                case 3:
                                    destX = this.player.facing == 1 ? target.posX - spreadX : target.posX + spreadX;
                                    destY = target.posY + spreadY;
                                    break;
                                case 4:
                                    destX = this.player.facing == 1 ? target.posX + spreadX : target.posX - spreadX;
                                    destY = actor.posY;
                                    break;
                                case 5:
                                    destX = this.player.facing == 1 ? target.posX - spreadX : target.posX + spreadX;
                                    destY = actor.posY;
                                    break;
                                case 6:
                                    destX = actor.posX;
                                    destY = target.posY;
                                    break;
                                case 7:
                                    // Mode 7 steps away along x in the direction of the target,
                                    // keeping the actor's own y.
                                    destX = actor.posX < target.posX ? actor.posX + spreadX : actor.posX - spreadX;
                                    destY = actor.posY;
                                    break;
                                case 8:
                                    destX = actor.posX;
                                    destY = actor.posY - spreadY;
                                    break;
                                case 9:
                                    destX = target.posX - spreadX;
                                    destY = target.posY + spreadY;
                                    break;
                                case 10:
                                    destX = target.posX + spreadX;
                                    destY = target.posY + spreadY;
                                    break;
                                case 11:
                                    destX = target.posX - spreadX;
                                    destY = target.posY;
                                    break;
                                case 12:
                                    destX = target.posX + spreadX;
                                    destY = target.posY;
                                    break;
                                case 13:
                                    // Modes 13 and 14 enlarge the spread by 3/2 with integer
                                    // division. A spread of 7 gives 21/2 = 10.
                                    destX = target.posX - spreadX * 3 / 2;
                                    destY = target.posY;
                                    break;
                                case 14:
                                    destX = target.posX + spreadX * 3 / 2;
                                    destY = target.posY;
                            }

                            // The actor turns toward the absolute destination before the move is
                            // set. The opcode uses four values.
                            actor.facing = actor.posX < destX ? (byte) 1 : (byte) 2;
                            GameObject.setQuad(actor.moveSegment, actor.posX, actor.posY, destX, destY);
                            actor.scriptPos += 4;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -55) {
                            destX = 0;
                            destY = 0;
                            short offsetX = scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1];
                            short offsetY = scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2];
                            actor.startX = actor.posX;
                            actor.startY = actor.posY;
                            // -55 backs away from the target on both axes. A target to the right
                            // with offsetX 20 gives destX = actor.posX - 20.
                            destX = target.posX > actor.posX ? actor.posX - offsetX : actor.posX + offsetX;
                            destY = target.posY > actor.posY ? actor.posY - offsetY : actor.posY + offsetY;
                            GameObject.setQuad(actor.moveSegment, actor.posX, actor.posY, destX, destY);
                            actor.scriptPos += 3;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -40) {
                            actor.actionIds[0] = 0;
                            actor.actionFrame = 0;
                            // -40 restarts the path and sets a wait from the stage table, reduced
                            // by vars[24] steps. With a base of 40 and a step of 5,
                            // vars[24]=2 gives 30.
                            actor.waitTicks = encounters[currentMap][vars[22]][1][2] - vars[24] * encounters[currentMap][vars[22]][1][3];
                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -41) {
                            // -41 waits until waitTicks has run out.
                            if (actor.waitTicks > 0) {
                                break;
                            }

                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -42) {
                            // -42 stores the target's position as shorts. -58, mode 7 of -9, and
                            // -43 read it later.
                            vars[30] = (short) target.posX;
                            vars[31] = (short) target.posY;
                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -43) {
                            // -43 places the actor around the point stored by -42. A non-negative
                            // operand selects mode 0 to 3, and any other mode leaves the position
                            // unchanged.
                            if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1] >= 0) {
                                int offset = randomOffset(80);
                                switch (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1]) {
                                    case 0:
                                        actor.posX = vars[30] + randomSigned(100);
                                        actor.posY = vars[31] + randomBelow(60);
                                        break;
                                    case 1:
                                        actor.posX = vars[30] - offset;
                                        actor.posY = vars[31];
                                        break;
                                    case 2:
                                        actor.posX = vars[30] + offset;
                                        actor.posY = vars[31];
                                        break;
                                    case 3:
                                        actor.posX = vars[30];
                                        actor.posY = vars[31] + offset;
                                }
                            } else {
                                // With a negative operand, result 1 or 2 shifts x by
                                // testBytes[vars[26]] times the next operand. Other result
                                // values leave the position unchanged.
                                switch (result) {
                                    case 1:
                                        actor.posX = vars[30]
                                                + testBytes[vars[26]] * scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2];
                                        actor.posY = vars[31];
                                        break;
                                    case 2:
                                        actor.posX = vars[30]
                                                - testBytes[vars[26]] * scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2];
                                        actor.posY = vars[31];
                                }
                            }

                            // The position advances by two in both branches.
                            actor.scriptPos += 2;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -44) {
                            destX = 0;
                            destY = 0;
                            short offsetX = scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 2];
                            short offsetY = scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 3];
                            actor.startX = actor.posX;
                            actor.startY = actor.posY;
                            // -44 offsets the destination from the target (mode 0) or from the
                            // actor (modes 2 and 3), mirrored by the actor's facing. Mode 1 and
                            // unknown modes pass the destination (0, 0) to setQuad.
                            switch (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1]) {
                                case 0:
                                    destX = actor.facing == 1 ? target.posX - offsetX : target.posX + offsetX;
                                    destY = target.posY;
                                    break;
                                case 1:
                                default:
                                    break;
                                case 2:
                                    destX = actor.facing == 1 ? actor.posX + offsetX : actor.posX - offsetX;
                                    destY = actor.posY + offsetY;
                                    break;
                                case 3:
                                    destX = actor.facing == 1 ? actor.posX - offsetX : actor.posX + offsetX;
                                    destY = actor.posY + offsetY;
                            }

                            GameObject.setQuad(actor.moveSegment, actor.posX, actor.posY, destX, destY);
                            actor.scriptPos += 4;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -45) {
                            // -45 stores the actor's facing for mode 6 of -9.
                            vars[25] = (short) actor.facing;
                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -57) {
                            // -57 stores the target's facing, which -43 uses as the testBytes
                            // index.
                            vars[26] = (short) target.facing;
                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -46) {
                            // -46 sends the actor to position 6 of program 17 while
                            // player.flags[16] is set.
                            if (this.player.flags[16]) {
                                setScriptPosition(actor, 17, 6);
                            } else {
                                ++actor.scriptPos;
                            }
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -47) {
                            destX = 0;
                            destY = 0;
                            // The distance is dirs[0] times the same stage value that -40
                            // computes. dirs[0]=3 with a stage value of 30 gives 90. Mode 0 moves
                            // forward along the actor's facing, mode 1 moves backward, and other
                            // modes give (0, 0).
                            int distance = actor.dirs[0] * (encounters[currentMap][vars[22]][1][2] - vars[24] * encounters[currentMap][vars[22]][1][3]);
                            actor.startX = actor.posX;
                            actor.startY = actor.posY;
                            switch (scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1]) {
                                case 0:
                                    destX = actor.facing == 1 ? actor.posX + distance : actor.posX - distance;
                                    destY = actor.posY;
                                    break;
                                case 1:
                                    destX = actor.facing == 1 ? actor.posX - distance : actor.posX + distance;
                                    destY = actor.posY;
                            }

                            GameObject.setQuad(actor.moveSegment, actor.posX, actor.posY, destX, destY);
                            actor.scriptPos += 2;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -49) {
                            // -49 needs a layer of at least 12. vars[72] moves forward on
                            // every use, so successive uses read successive entries of the
                            // parameter table.
                            actor.counters[9] = scriptParams[layer - 12][actor.scriptIds[0]][vars[72]];
                            ++vars[72];
                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -50) {
                            // -50 swaps facing between 1 and 2. Any other value becomes 1.
                            actor.facing = (byte) (actor.facing == 1 ? 2 : 1);
                            ++actor.scriptPos;
                        }
                    }

                    // A non-negative value is an action with one parameter. It is sent to
                    // handleKey and ends the call.
                    if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] >= 0) {
                        short param = scriptData[layer][actor.scriptIds[0]][actor.scriptPos + 1];
                        handleKey(actor, scriptData[layer][actor.scriptIds[0]][actor.scriptPos], param);
                        actor.scriptPos += 2;
                        break;
                    }

                    // -2 can also be reached directly after a chain of opcodes.
                    if (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] == -2) {
                        actor.scriptPos = -1;
                        break;
                    }
                } while (scriptData[layer][actor.scriptIds[0]][actor.scriptPos] < -2);
            }

            // Every call that reaches the script section clears ended, including values set by the
            // opcodes above.
            actor.stopped = false;
            return true;
        } else {
            return true;
        }
    }

    // 结果在 1000 到 2000 之间时返回该结果，否则返回 3000
    private int pickMove(GameObject actor, int count, boolean flag) {
        int[] parts;
        int outcome;
        // A count of zero or less returns 3000 without calling getBounds or scanTiles.
        // For example, an outcome of 1500 is returned as is, while 999 or 2000 becomes 3000.
        if (count > 0
                && (outcome = scanTiles(actor, (parts = getBounds(actor))[0], parts[1], parts[2], parts[3], this.mapLayers[0], count, true)) >= 1000
                && outcome < 2000) {
            return outcome;
        } else {
            return 3000;
        }
    }

    /**
     * Switches an actor to another program. The previous id is kept in scriptIds[1], and a null
     * object is ignored.
     */
    private static void setScriptPosition(GameObject obj, int scriptId, int position) {
        if (obj == null) {
            return;
        }

        obj.scriptIds[1] = obj.scriptIds[0];
        // The id is narrowed to byte, so ids above 127 wrap; 200 is stored as -56.
        obj.scriptIds[0] = (byte) scriptId;
        obj.scriptPos = position;
    }


    /*
 * Drives per-actor animation and movement for the game canvas and lazily loads role images.
 * handleKey switches an actor to an action and resets its frame counters. advanceActor then ticks
 * through roleActions each update and runs game events when it reaches frames whose duration is 0 or
 * -1. Both end with updateFrameDelta, which derives a width delta from frameData. moveSprite and
 * settleSprite step positions in fixed increments while pickMove keeps returning 3000, so pickMove
 * decides where movement stops. Status codes map to dialogueFlags slots, and loadImages fills
 * tileImages per group, sharing arrays between aliased groups.
 */
	/**
	 * Pushes action into the two-entry history and restarts the animation (frame, tick, loop
	 * count, finished) only when the action changed or the actor was marked dirty, so repeating
	 * the same action keeps its place. A non-negative frameId is written into the action's last
	 * entry, which advanceActor reads as the loop limit. The entry is shared by every actor of the
	 * group.
	 */
	private void handleKey(Actor actor, int action, int frameId) {
		actor.actionIds[1] = actor.actionIds[0];
		actor.actionIds[0] = (byte) action;
		if (actor.actionIds[1] != actor.actionIds[0] || actor.dirty) {
			actor.finished = false;
			actor.actionFrame = 0;
			actor.loopCount = 0;
			actor.frameTick = 0;
			actor.dirty = false;
		}
		int group = actor.frameIndex;
		int length = roleActions[group][action].length;
		// The last entry of an action's frame list holds its follow-up frame id.
		if (frameId >= 0) roleActions[group][action][(length - 1)][0] = (short) frameId;
		// Slot 1 of a frame entry is the frameData step index; it is copied so other code sees the
		// current step without walking roleActions.
		actor.tileIndices[0] = roleActions[group][actor.actionIds[0]][actor.actionFrame][1];
		updateFrameDelta(actor);
		// For the player group, actions 40 and 42 pick one of three frames from column 12 of
		// weaponTypeTable for the actor's nextState, e.g. value 7 gives frame 46 for action 40 and 48
		// for action 42; other values set nothing.
		if (actor.frameIndex == 0) {
			if (actor.actionIds[0] == 40) {
				switch (weaponTypeTable[actor.nextState][12]) {
				case 6: setActorFrame(player, 20, 43, 0, 0, player.facing, 0, 1, 1, -1, 1, 1); break;
				case 7: setActorFrame(player, 20, 46, 0, 0, player.facing, 0, 1, 1, -1, 1, 1); break;
				case 8: setActorFrame(player, 20, 49, 0, 0, player.facing, 0, 1, 1, -1, 1, 1); break;
				}
			} else if (actor.actionIds[0] == 42) {
				switch (weaponTypeTable[actor.nextState][12]) {
				case 6: setActorFrame(player, 20, 45, 0, 0, player.facing, 0, 1, 1, -1, 1, 1); break;
				case 7: setActorFrame(player, 20, 48, 0, 0, player.facing, 0, 1, 1, -1, 1, 1); break;
				case 8: setActorFrame(player, 20, 51, 0, 0, player.facing, 0, 1, 1, -1, 1, 1); break;
				}
			} else if (actor.actionIds[0] == 41) {
				actor.stopped = true;
			}
		}
	}

	/**
	 * Advances one update of the actor's animation, then reacts to the frame it lands on. Duration
	 * 0 frames fire per-group events such as stopping, state changes and spawning. Duration -1
	 * frames fire completion events. Category and group checks follow for every frame, and the
	 * step index and delta are refreshed last.
	 */
	private void advanceActor(Actor actor) {
		if (actor == null) return;
		int group = actor.frameIndex;
		// Each action's list ends with one terminator entry, so the real frames are 0..length-2;
		// with length 4, lastFrame is 2 and entry 3 holds the loop limit.
		int lastFrame = roleActions[group][actor.actionIds[0]].length - 2;

		// frameDelay[1] is a divider: with 2, frameTick advances on every second call; with 0 or
		// 1, on every call.
		if (actor.frameDelay[0] < actor.frameDelay[1]) actor.frameDelay[0]++;
		if (actor.frameDelay[0] >= actor.frameDelay[1]) {
			actor.frameDelay[0] = 0;
			// When frameTick reaches the frame's duration (slot 0), the actor moves to the next
			// frame, except on the last frame, where it stays for the loop check below.
			if (++actor.frameTick >= roleActions[group][actor.actionIds[0]][actor.actionFrame][0]) {
				if (actor.actionFrame < lastFrame) {
					actor.actionFrame++;
					actor.frameTick = 0;
				}
				// At the end of the last frame a limit of 0 loops forever. Otherwise loopCount
				// counts passes: with limit 2 the first pass restarts at frame 0, and the second
				// clamps loopCount to 2, sets finished and stays on the last frame.
				if (actor.actionFrame >= lastFrame && actor.frameTick >= roleActions[group][actor.actionIds[0]][actor.actionFrame][0]) {
					actor.frameTick = 0;
					if (roleActions[group][actor.actionIds[0]][(lastFrame + 1)][0] != 0) {
						if (actor.loopCount < roleActions[group][actor.actionIds[0]][(lastFrame + 1)][0]) actor.loopCount++;
						if (actor.loopCount >= roleActions[group][actor.actionIds[0]][(lastFrame + 1)][0]) {
							actor.loopCount = roleActions[group][actor.actionIds[0]][(lastFrame + 1)][0];
							actor.finished = true;
						} else actor.actionFrame = 0;
					} else actor.actionFrame = 0;
				}
			}
		}
		// A duration of 0 marks an event frame; the tick check above never ends it, so the
		// handlers below decide what happens next.
		if (roleActions[actor.frameIndex][actor.actionIds[0]][actor.actionFrame][0] == 0) {
			if (actor.frameIndex == 0) {
				if (actor.scriptIds[0] == 13) actor.stopped = true;
				else if (actor.scriptIds[0] == 22) {
					// Event 22 stops the player only when the first projectiles flag of its
					// state is already 0; otherwise it consumes the flag and decrements that
					// state's counter.
					if (this.player.projectiles[this.player.nextState][0][0] == 0) actor.stopped = true;
					else {
						this.player.projectiles[this.player.nextState][0][0] = 0;
						this.player.projectileCounts[this.player.nextState]--;
					}
				}
			} else if (actor.frameIndex == 7) {
				if (actor.actionIds[0] == 2) {
					actor.stopped = true;
					actor.nextState = 0;
				}
			} else if (actor.frameIndex >= 12 && (actor.frameIndex <= 19)) {
				// Event 10 starts vars[55] at 25 and raises vars[1] only if the
				// countdown is not already running; the facing and monster repopulation happen on
				// every such frame.
				if (actor.scriptIds[0] == 10) {
					if (this.vars[55] == 0) {
						this.vars[1] = 1;
						this.vars[55] = 25;
					}
					this.shakeScreen(0, 4);
					this.populateDrops((GameObject) actor, 0);
				} else {
					if (actor.typeId == 12) {
						if (actor.actionIds[0] == 6 || actor.actionIds[0] == 7) {
							actor.stopped = true;
							actor.nextState = 1;
							this.shakeScreen(0, 7);
						} else {
							if (actor.actionIds[0] == 10) this.layoutEntities((Monster) actor);
						}
					} else if (actor.typeId == 13) {
						if (actor.actionIds[0] == 15) this.layoutEntities((Monster) actor);
					} else if (actor.typeId == 14) {
						if (actor.actionIds[0] == 3) {
							actor.stopped = true;
							actor.nextState = 0;
						} else if (actor.actionIds[0] == 4) {
							actor.stopped = true;
							actor.nextState = 1;
						} else if (actor.actionIds[0] == 5) {
							actor.stopped = true;
							actor.nextState = 2;
						} else if (actor.actionIds[0] == 6) {
							actor.stopped = true;
							actor.nextState = 3;
						} else if (actor.actionIds[0] == 12) this.layoutEntities((Monster) actor);
						else if (actor.actionIds[0] == 8 && this.counters[0] == 0) {
							// Toggles vars[90] between 1 and a non-1 value (2 on difficulty
							// 2, else 0). The player's group 0 direction, frame, animation and
							// offset tables are swapped with set 25 or 24, and pos is moved by
							// scratchBox[3] in opposite directions, so two toggles return the player
							// to the start.
							if (this.vars[90] != 1) {
								this.roleFrames[0] = this.roleFrames[25];
								this.frameBoxes[0] = this.frameBoxes[25];
								this.roleActions[0] = this.roleActions[25];
								this.attackBoxes[0] = this.attackBoxes[25];
								this.scratchBox = this.getBounds(actor);
								this.player.posY += this.scratchBox[3];
								this.vars[90] = 1;
								this.player.path[19][1] = 'Q';
							} else {
								this.roleFrames[0] = this.roleFrames[24];
								this.frameBoxes[0] = this.frameBoxes[24];
								this.roleActions[0] = this.roleActions[24];
								this.attackBoxes[0] = this.attackBoxes[24];
								this.scratchBox = this.getBounds(actor);
								this.player.posY -= this.scratchBox[3];
								if (this.moduleId == 2) this.vars[90] = 2;
								else this.vars[90] = 0;
								this.player.path[19][1] = 'P';
							}
							// A set flags[5] is turned back into flags[4] so the player does not
							// keep the state it had before the switch.
							if (this.player.flags[5]) {
								this.player.flags[5] = false;
								this.player.flags[4] = true;
							}
							if (this.player.projectiles[this.player.nextState][0][0] == 1) {
								if (this.weaponTypeTable[this.player.nextState][4] == 2 || this.weaponTypeTable[this.player.nextState][4] == 0) {
									this.player.projectileCounts[this.player.nextState]--;
									this.player.projectiles[this.player.nextState][0][0] = 0;
									this.setStatus(118, 0);
									this.setStatus(110, 0);
								}
							}
							// dirty forces handleKey to restart the animation even if the scripted
							// action matches the current one.
							setScriptPosition(this.player, 9, 0);
							this.player.dirty = true;
							this.player.setTile(this.jumpArcs, this.vars[90], 1, 0);
							if (this.vars[58] == 0) this.startFlash(3, 5, 0);
						}

					} else if (actor.typeId == 15) {
						if (actor.actionIds[0] == 4) {
							actor.stopped = true;
							actor.nextState = 0;
						} else {
							if (actor.actionIds[0] == 8) this.layoutEntities((Monster) actor);
						}
					}
				}
			} else if (actor.frameIndex == 37) this.vars[1] = 1;
    else if (actor.frameIndex == 29) {
      if (actor.actionIds[0] == 1) {
        this.handleKey(actor, 0, 0);
        this.vars[35] = 0;
      }
    }
		} else if (this.roleActions[actor.frameIndex][actor.actionIds[0]][actor.actionFrame][0] == -1) {
			// A duration of -1 marks a completion frame; group 37 is moved to action 3 and records
			// a hit for its id before the quest branch.
			if (actor.frameIndex == 37) {
				this.handleKey(actor, 3, 0);
				this.flagRows[actor.type][0] = 1;
				if (actor.type == 2) this.setCameraTarget(true, this.player.posX, 0, 2, 0);
				else {
					this.busy = false;
					if (this.questState == 0) this.startTeleport();
					else {
						if (actor.type == 1) this.markEventTriggered(128);
						else if (this.menuChoice[0] == 6 || this.menuChoice[0] == 14 || this.menuChoice[0] == 19) {
							// Selected items 6, 14 and 19 set gold[1] to 1000, 10000 and 30000,
							// then all three trigger event 160.
							if (this.menuChoice[0] == 6) this.player.gold[1] = 1000;
							else if (this.menuChoice[0] == 14) this.player.gold[1] = 10000;
							else if (this.menuChoice[0] == 19) this.player.gold[1] = 30000;
							this.markEventTriggered(160);
						} else this.markEventTriggered(129);
					}
				}
			} else if (actor.frameIndex >= 12 && actor.frameIndex <= 19) {
				// Event 10 either clears the group's hit count once vars[54] is 1 or counts
				// up, capped at 5.
				if (actor.scriptIds[0] == 10) {
					if (this.vars[54] == 1) {
						this.waveTable[actor.frameIndex][1][0] = 0;
						this.vars[54] = 0;
					} else {
						this.waveTable[actor.frameIndex][1][0]++;
						if (this.waveTable[actor.frameIndex][1][0] > 5) this.waveTable[actor.frameIndex][1][0] = 5;
					}
				}
			}
		}

		// These checks run on every frame, not only on event frames, so the state change happens
		// as soon as the action is current.
		if (actor.typeId == 12) {
			if (actor.actionIds[0] == 5) {
				actor.stopped = true;
				actor.nextState = 0;
			}
		} else if (actor.typeId == 13) {
			if (actor.actionIds[0] == 8) {
				// Actions 8, 9 and 10 run the same steps: place the effect actor at a jittered
				// point from the actor's bounds and pass vars[89] through clampStep with 1,
				// 22 and 28 before using it as the effect id.
				this.scratchBox = this.getBounds(actor);
				this.anchor = randomizePosition(this.scratchBox);
				this.vars[89] = clampStep(this.vars[89], 1, 22, 28);
				this.setActorFrame(this.effectState, this.vars[89], 77, this.anchor[0], this.anchor[1], 1, 26, 1, 1, -1, 0, 1);
			}
			else if (actor.actionIds[0] == 9) {
				this.scratchBox = this.getBounds(actor);
				this.anchor = randomizePosition(this.scratchBox);
				this.vars[89] = clampStep(this.vars[89], 1, 22, 28);
				this.setActorFrame(this.effectState, this.vars[89], 77, this.anchor[0], this.anchor[1], 1, 26, 1, 1, -1, 0, 1);
			}
			else if (actor.actionIds[0] == 10) {
				this.scratchBox = this.getBounds(actor);
				this.anchor = randomizePosition(this.scratchBox);
				this.vars[89] = clampStep(this.vars[89], 1, 22, 28);
				this.setActorFrame(this.effectState, this.vars[89], 77, this.anchor[0], this.anchor[1], 1, 26, 1, 1, -1, 0, 1);
			}
		} else if (actor.typeId == 15) {
			if (actor.actionIds[0] == 6) {
				actor.stopped = true;
				actor.nextState = 1;
			}
		}

		// Matches groups 2 to 9 only. Event 9 (dying) finishes once its action reaches its last
		// frame (read before from an Actor field that nothing set: no kill dropped anything);
		// event 16 finishes at once.
		if (actor.frameIndex >= 1 && actor.frameIndex <= 11 && actor.frameIndex != 1 && actor.frameIndex != 10 && actor.frameIndex != 11) {
			if ((actor.scriptIds[0] == 9 && actor.actionFrame >= lastFrame) || actor.scriptIds[0] == 16) {
				actor.finished = true;
				actor.dirty = true;
				setScriptPosition((GameObject) actor, 10, 0);
				actor.delay = 0;
				populateDrops((GameObject) actor, 0);
			}
		}
		// Refreshed last because the event handlers above may have changed the action or frame.
		actor.tileIndices[0] = roleActions[group][actor.actionIds[0]][actor.actionFrame][1];
		updateFrameDelta(actor);
	}

	/**
	 * Derives the current frame's width as frameData slot 3 minus slot 1. The last non-zero value
	 * is kept in slot 1: previous 0 and new 12 gives [12, 12]; previous 12 and new 8 gives [8,
	 * 12].
	 */
	private void updateFrameDelta(Actor actor) {
		int group = actor.frameIndex;
		byte actionId = actor.actionIds[0];
		short step = roleActions[group][actionId][actor.actionFrame][1];

		int previousDelta = actor.stepDelta[0];
		actor.stepDelta[0] = frameBoxes[group][step][3] - frameBoxes[group][step][1];
		if (previousDelta != 0) actor.stepDelta[1] = previousDelta;
		else actor.stepDelta[1] = actor.stepDelta[0];
	}

	/**
	 * Moves the actor by the next offset in its jumpArcs row, probing 2 units at a time, and
	 * returns pickMove's last result (3000 if nothing was hit). The player then lands, keeps
	 * moving or returns, depending on the result, the flags and vars[90].
	 */
	private int moveSprite(GameObject obj) {
		int action = 0;
		obj.startY = obj.posY;
		

		// startY becomes the target: posY plus this step's offset.
		obj.currentTile = this.jumpArcs[obj.tileRow][obj.tileCol][obj.tileStep];
		obj.startY += obj.currentTile;
		if (obj.frameIndex == 0) {
			if (obj.flags[9] && obj.tileStep == this.jumpArcs[this.vars[90]][obj.tileCol].length - 1)
				obj.flags[9] = false;
		}
		// tileStep stops at the row's last entry, so that offset repeats on later calls.
		if (obj.tileStep < this.jumpArcs[obj.tileRow][obj.tileCol].length - 1) obj.tileStep++;
		
		// 3000 is the value pickMove returns when nothing blocks; any other value ends the probe
		// loops.
		int hit = 3000;

		// Step towards the target position until something blocks the move.
		if (this.vars[90] != 1) {
			if (obj.currentTile <= 0) {
				// A zero or negative offset probes up to 20 units past the target, e.g. pos 100
				// and offset -8 probe down to 72 unless hit earlier. The vars[90] == 1
				// branch instead probes 10 units past upward.
				while (hit == 3000 && obj.posY > obj.startY - 20) {
					obj.posY -= 2;
					hit = this.pickMove(obj, 2, true);
					// Keeps only bits 2 and 3 of moveFlags, clearing bits 0 and 1 after each
					// probe.
					obj.moveFlags &= 12;
				}
			} else if (obj.currentTile > 0) {
				while (hit == 3000 && obj.posY < obj.startY) {
					obj.posY += 2;
					hit = this.pickMove(obj, 1, true);
					obj.moveFlags &= 12;
				}
			}
		} else if (this.vars[90] == 1) {
			if (obj.currentTile >= 0) {
				while (hit == 3000 && obj.posY < obj.startY + 10) {
					obj.posY += 2;
					hit = this.pickMove(obj, 1, true);
					obj.moveFlags &= 12;
				}
			} else if (obj.currentTile < 0) {
				while (hit == 3000 && obj.posY > obj.startY) {
					obj.posY -= 2;
					hit = this.pickMove(obj, 2, true);
					obj.moveFlags &= 12;
				}
			}
		}

		action = hit;
		if (obj.frameIndex == 0) {
			// Results from 1000 up to 2999 count as a contact for the player; anything else
			// restores pos to the target.
			if (action >= 1000 && action < 3000) {
				// By operator precedence the vars[90] == 1 half does not require flags[4].
				if (obj.flags[4] && vars[90] != 1 && obj.currentTile <= 0
						|| vars[90] == 1 && obj.currentTile >= 0) {
					obj.flags[4] = false;
					obj.flags[6] = false;
					obj.flags[14] = false;
					obj.flags[5] = true;
					obj.moveFlags &= 12;
					// The landing threshold is the first jumpArcs offset of the mode times 10/7 in
					// integer math, e.g. 14 gives 20.
					if ((vars[90] != 1 && -player.currentTile >= jumpArcs[vars[90]][0][0] * 10 / 7
							|| vars[90] == 1
									&& -player.currentTile <= jumpArcs[vars[90]][0][0] * 10 / 7)
							|| obj.scriptIds[0] == 4) {
						player.flags[15] = true;
						obj.moveFlags &= 3;
						player.dirty = true;
						setScriptPosition(player, 10, 0);
					} else if (obj.scriptIds[0] == 16) {
						player.dirty = true;
						setScriptPosition(player, 3, 0);
					} else if (obj.scriptIds[0] == 9) {
						player.dirty = true;
						if ((obj.moveFlags & 12) == 0) setScriptPosition(player, 3, 0);
						else setScriptPosition(player, 2, 0);
					}
					player.setTile(jumpArcs, vars[90], 2, 0);
				} else if (obj.flags[4]) {
					player.dirty = true;
					setScriptPosition(player, 9, 0);
					player.setTile(jumpArcs, vars[90], 1, 0);
				} else player.setTile(jumpArcs, vars[90], 2, 0);
				if (obj.flags[9]) obj.flags[9] = false;
				obj.startY = obj.posY;
			} else {
				// Without contact the move completes at the target; a set flags[5] switches back
				// to flags[4] and may consume the state flag as in advanceActor.
				obj.posY = obj.startY;
				if (obj.flags[5]) {
					player.dirty = true;
					setScriptPosition(player, 9, 0);
					player.setTile(jumpArcs, vars[90], 1, 0);
					player.moveFlags |= 2;
					obj.flags[5] = false;
					obj.flags[4] = true;
					if (weaponTypeTable[player.nextState][4] == 2 && player.projectiles[player.nextState][0][0] > 0) {
						player.projectileCounts[player.nextState]--;
						player.projectiles[player.nextState][0][0] = 0;
						setStatus(118, 0);
						setStatus(110, 0);
					}
				}
			}
		} else if (obj.frameIndex == 28 && (action >= 1000 && action < 3000)) {
			if (obj.flags[4] && (vars[90] != 1 && obj.currentTile < 0
					|| vars[90] == 1 && obj.currentTile > 0)) {
				obj.flags[4] = false;
				obj.flags[6] = false;
				obj.flags[14] = false;
				obj.flags[5] = true;
				obj.moveFlags &= 12;
				if (obj.frameIndex == 28) obj.phase = 0;
			}
			if ((obj.moveFlags & 3) == 0 && !obj.flags[4]) {
				obj.flags[5] = true;
				obj.flags[4] = false;
				obj.currentTile = 0;
				obj.knockback[0] = 0;
				if (obj.frameIndex == 28 && obj.phase == 1) {
					obj.phase = 0;
				}
			}
		}
		return action;
	}

	/**
	 * Walks posX toward startX in steps of 10, never overshooting (100 to 125 goes 110,
	 * 120, 125). It calls pickMove with the direction bits after each step, stops at the first
	 * non-3000 result and returns it.
	 */
	private int settleSprite(GameObject obj) {
		int hit = 3000;
		// Non-player groups are kept 6 units inside the level; the player is kept inside
		// cameraBounds[0]..cameraBounds[1], less 6 on each side.
		if (obj.frameIndex > 0) clampTarget(obj, 6, mapWidth - 6);
		else clampTarget(obj, cameraBounds[0] + 6, cameraBounds[1] - 6);

		while (hit == 3000 && obj.posX != obj.startX) {
			if (obj.posX < obj.startX) {
				obj.posX += 10;
				if (obj.posX > obj.startX)
					obj.posX = obj.startX;
			} else {
				if (obj.posX > obj.startX) {
					obj.posX -= 10;
					if (obj.posX < obj.startX)
						obj.posX = obj.startX;
				}
			}
			hit = this.pickMove(obj, obj.moveFlags & 12, true);
		}
		// The target is pulled back to where movement stopped, so a blocked move is not retried
		// next call.
		obj.startX = obj.posX;
		obj.startX = obj.posX;
		return hit;
	}

	/**
	 * Only slots 1 and 2 take arguments: each is pushed 16 further unless within 32 of the level
	 * edge, e.g. mapWidth 240 and minY 100 give 116, while 220 stays 220.
	 */
	private void setCameraBounds(int leftBound, int minY, int maxY, int rightBound) {
		cameraBounds[0] = 0;
		cameraBounds[1] = (minY < mapWidth - 32) ? minY + 16 : minY;
		cameraBounds[2] = (maxY < mapHeight - 32) ? maxY + 16 : maxY;
		cameraBounds[3] = 0;
	}

	/**
	 * Starts the target startX at posX and applies knockback by direction bits: 4 subtracts, 8 adds,
	 * and 0 or 12 leave it. The result is clamped to min, then max, so max wins if the range is
	 * inverted.
	 */
	private static void clampTarget(GameObject obj, int min, int max) {
		obj.startX = obj.posX;

		if ((obj.moveFlags & 0xC) == 4) {
			obj.startX -= obj.knockback[0];
		} else if ((obj.moveFlags & 0xC) == 8) {
			obj.startX += obj.knockback[0];
		}

		if (obj.startX <= min) {
			obj.startX = min;
		}

		if (obj.startX >= max) {
			obj.startX = max;
		}
	}

	/**
	 * Clears all statuses and music, then sets renderer.paused.
	 */
	public final void pauseGame() {
		resetStatuses();
		if (currentMusic >= 0) releaseMusicTracks();

		switch (screenStates[0]) {
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		break;
		default:
			// Codes 32 to 42, code 29 and modes 31 and 34 keep their action. Any other code is
			// saved in defaultAction and replaced by 29, and serviceRepaints makes the repaint
			// finish before renderer.paused is set.
			if ((screenStates[0] != 29) && (modes[0] != 31) && modes[0] != 34) {
				defaultAction = screenStates[0];
				screenStates[0] = 29;
				renderer.repaint();
				renderer.serviceRepaints();
			}
			break;
		}
		renderer.paused = true;
	}

	/**
	 * Clears renderer.paused and asks the VM to collect garbage; System.gc is only a hint.
	 */
	public final void resumeGame() {
		renderer.paused = false;
		System.gc();
	}

	// Maps a status code to its slot in dialogueFlags, or a negative value if unknown.
	private static int indexOfStatus(int code) { return indexOfInt(code, new int[] {-1982, 'm', 'r', 't', 'y', 'f',
				'g', 'h', 'v', 'b', 'n', -1, -2, -3, -4, -6, -7, -5, 'j', 'u', -11}); }

	/**
	 * Codes not in the table are ignored.
	 */
	public final void setStatus(int code, int state) {
		int index = indexOfStatus(code);
		if (index >= 0) dialogueFlags[index] = state;
	}

	/**
	 * Replacing the array zeroes every slot without changing its length.
	 */
	private void resetStatuses() {
		dialogueFlags = new int[dialogueFlags.length];
	}

	/**
	 * Assumes code is in the table; there is no negative-index guard here.
	 */
	private int getStatus(int code) {
		int index = indexOfStatus(code);
		return dialogueFlags[index];
	}

	/**
	 * Loads a group's images once and caches them in tileImages. Groups 44 to 48 are composed from
	 * other groups and effect images, recursively loading any that are still empty. The try block
	 * swallows every exception, leaving partly filled arrays.
	 */
	private void loadImages(int group) {
		try {
			// Image count per group, indexed by group number.
			int[] imageCounts = {30, 1, 1, 1, 1, 1, 1, 2, 1, 1, 2, 2, 1, 1, 2, 1, 1, 1, 1, 2, 1, 1, 1, 1, 180, 30, 17, 11, 1, 1, 1, 1, 1, 2, 1, 1, 2, 1, 1, 1, 1, 1, 2, 1, 26, 17, 7, 7, 7, 34, 1, 1, 1, 1, 1, 1, 1};
			int alias = aliasOf[group];
			if (tileImages[group]==null) tileImages[group] = new Image[imageCounts[group]];

			int pairIndex;
			if (group < 44 || group > 48) {
				if (tileImages[group][0]==null&&imageCounts[group]>0) {
					// An aliased group loads its alias first, then shares the alias's array.
					if (group != alias) {
						if (tileImages[alias]==null || tileImages[alias][0]==null) {
							loadRoleAnimation(alias);
							loadImages(alias);
						}
						tileImages[group] = tileImages[alias];
					} else {
						// These groups load only slot 0, from a PNG.
						if ((group==40) || (group==43) || (group==50) || (group==51) || (group==52) || (group==53) || (group==54) || (group==55) || (group==56))  {
							tileImages[group][0] = loadImage("/data/role/role_"+group+"_0.png");
						} else {
							for (int k=0; k<tileImages[group].length; k++) {
								// Alias 14 takes slot 1 from group 26's frame 12 file.
								if ((alias == 14) && (k == 1)) {
									tileImages[group][k] = buildPngImage("/data/role/role_26_12.mid");
								} else {

									tileImages[group][k] = buildPngImage("/data/role/role_"+alias+"_"+k+".mid");
								}
							}
						// Group 27's slot 3 is replaced after the loop with a PNG.
						if (group == 27) {
							tileImages[group][3] = loadImage("/data/role/role_27_3.png");
						}
						}
					}
				}
			} else {
				if (tileImages[group][0]==null && imageCounts[group]>0) {
					int sourceGroup, sourceFrame;
					// Pairs of (role group, frame); a negative group takes frame 0 of an effect image set.
					int[][] sources = { {0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 23, 0, 13, 0, 29,
							    2, 0, 5, 0, 9, 0, 15, 0, 26, 2, 26, 3, 26, 4, 26, 5, 26, 6, 26, 12, 41, 0, -1, 0},
							   {0, 1, 0, 2, 0, 3, 0, 5, 0, 6, 0, 8, 0, 9, 0, 10, 0, 23, 0, 29, 15, 0, 26, 2, 26, 3, 26, 4, 26, 5, 26, 6,
							    -1, 0},
							   {0, 0, 0, 1, 0, 2, 0, 9, 41, 0, -1, 4, -1, 1},
							   {0, 0, 0, 9, 15, 0, 41, 0, 42, 0, -1, 0, -1, 5},
							   {0, 0, 0, 1, 0, 2, 0, 9, 42, 0, 42, 1, -1, 1} };
					for (int i = 0; i < tileImages[group].length; i++) {
						// Entries are (group, frame) pairs, so image i reads positions 2i and
						// 2i+1.
						pairIndex = i<<1;
						sourceGroup = sources[group-44][pairIndex];
						sourceFrame = sources[group-44][pairIndex+1];
						if (sourceGroup>=0) {
							if (tileImages[sourceGroup] == null || ((tileImages[sourceGroup] != null) && (tileImages[sourceGroup][sourceFrame] == null))) {
								loadImages(sourceGroup);
							}
							tileImages[group][i] = tileImages[sourceGroup][sourceFrame];
						} else {
							// A negative group means an effect set, loaded through loadSceneImage
							// when empty.
							if (effectImages[sourceFrame] == null || ((effectImages[sourceFrame] != null) && (effectImages[sourceFrame][0] == null))) {
								loadSceneImage(sourceFrame);
							}
							tileImages[group][i] = effectImages[sourceFrame][0];
						}
					}
				}
			}
		} catch (Exception ex) {}
	}


    /*
 * Handles per-object combat and room travel for a game screen. checkCollisions decides which pairs
 * of objects get hit tests. spawnAttacks fills an object's free projectile slots when an attack is
 * pending, and drawProjectiles draws the slots marked active. checkZoneEvents tests the player against
 * the exits listed for its current cell, finds the neighbouring room, stores the entry point in
 * the static entryPoint and switches state. Projectile slots are short arrays shared by these
 * methods: field 0 flags a slot active, 1–2 hold the launch point, 3–4 the drawn position, 5 the
 * facing, 7 and 11 pick the frame-table row and image set, and 9 a direction index.
 */
    /**
 * Extends GameConfig; the methods below read and write tables (vars, roleActions, roomTable,
 * zoneEvents, GameObject.templateTable and others) directly.
 */
    // Runs the hit checks between the given object and the player or the enemies.
    private void checkCollisions(GameObject obj) {
        // Any object other than kind 0 that is attacking and has projectile slots tests them
        // against the player with codes 4 then 3. This runs on its own, before the kind-based
        // branches below.
        if (obj.frameIndex != 0 && obj.projectiles != null && obj.attacking) {
            resolveAttacks(4, player, obj);
            resolveAttacks(3, player, obj);
        }
        // A kind-0 object is tested against every enemy and every active part, with code 2 then
        // code 1. Kinds 1–11 are skipped in state 9 and kinds 12–21 in state 10; parts use the
        // same filter.
        if (obj.frameIndex == 0) {
            if (enemies != null) {
                for (int e = 0; e < enemies.length; e++) {
                    if (enemies[e] != null) {
                        if (enemies[e].frameIndex >= 1 && enemies[e].frameIndex <= 11 && enemies[e].scriptIds[0] != 9
                                || enemies[e].frameIndex >= 12 && enemies[e].frameIndex <= 21 && enemies[e].scriptIds[0] != 10) {
                            resolveAttacks(2, obj, enemies[e]);
                            resolveAttacks(1, obj, enemies[e]);
                        }
                        // Parts may be null. Each part must also be active before it is tested.
                        if (enemies[e].parts != null) {
                            for (int k = 0; k < enemies[e].parts.length; k++) {
                                if (enemies[e].parts[k].active && (enemies[e].parts[k].frameIndex >= 1 && enemies[e].parts[k].frameIndex <= 11
                                        && enemies[e].parts[k].scriptIds[0] != 9 || enemies[e].parts[k].frameIndex >= 12
                                        && enemies[e].parts[k].frameIndex <= 21 && enemies[e].parts[k].scriptIds[0] != 10)) {
                                    resolveAttacks(2, obj, enemies[e].parts[k]);
                                    resolveAttacks(1, obj, enemies[e].parts[k]);
                                }
                            }
                        }
                    }
                }
                // Nothing follows the branch chain, so this return only ends the method early.
                return;
            }
        } else if (obj.frameIndex == 1 && obj.scriptIds[0] == 9) {
            // A kind-1 object in state 9 uses code 5 against the player, unless the player is in
            // state 15, 24 or 25. It also uses code 5 against enemies passing the usual filter;
            // kinds 12–21 are additionally skipped in state 11.
            if (player.scriptIds[0] != 15 && player.scriptIds[0] != 24 && player.scriptIds[0] != 25) {
                resolveAttacks(5, obj, player);
            }
            if (enemies != null) {
                for (int e = 0; e < enemies.length; e++) {
                    if (enemies[e] != null && (enemies[e].frameIndex >= 1 && enemies[e].frameIndex <= 11 && enemies[e].scriptIds[0] != 9
                            || enemies[e].frameIndex >= 12 && enemies[e].frameIndex <= 21 && enemies[e].scriptIds[0] != 10
                            && enemies[e].scriptIds[0] != 11)) {
                        resolveAttacks(5, obj, enemies[e]);
                    }
                }
                return;
            }
        } else if (obj.frameIndex >= 1 && obj.frameIndex <= 21 && player.scriptIds[0] != 15 && player.scriptIds[0] != 24
                && player.scriptIds[0] != 25 && (obj.frameIndex >= 1 && obj.frameIndex <= 11 && obj.scriptIds[0] != 9
                || obj.frameIndex >= 12 && obj.frameIndex <= 21 && obj.scriptIds[0] != 10 && obj.scriptIds[0] != 11)) {
            // Other kinds 1–21 test only against the player. Neither the player (states 15, 24,
            // 25) nor the object itself may be in an excluded state. Code 2 needs projectile
            // slots, code 1 always runs, and template 12 also adds code 0.
            if (obj.projectiles != null) {
                resolveAttacks(2, obj, player);
            }
            resolveAttacks(1, obj, player);
            if (obj.typeId == 12) {
                resolveAttacks(0, obj, player);
            }
        }
    }

    // Draws the active projectiles of the object.
    private void drawProjectiles(GameObject obj) {
        // An object without projectile slots draws nothing.
        if (obj.projectiles == null) {
            return;
        }

        if (obj.projectiles.length > 0) {
            for (int layer = 0; layer < obj.projectiles.length; layer++) {
                for (int frameIdx = 0; frameIdx < obj.projectiles[layer].length; frameIdx++) {
                    short[] frame;
                    // Only slots whose field 0 is 1 are drawn; spawnAttacks sets that flag when it
                    // fills a slot. Field 11 picks the image set, the flip entry and the frame
                    // table. Fields 7 and 6 pick the row and the step within it, and entry 1 of
                    // that step indexes roleFrames.
                    if ((frame = obj.projectiles[layer][frameIdx])[0] == 1 && frame[0] == 1) {
                        // The sprite is placed at fields 3 and 4 with y lifted by 30, and the same
                        // 30 is taken off the camera y. Both therefore share the offset, while
                        // vars[19] and vars[20] shift the camera.
                        renderer.drawSprites(tileImages[frame[11]], roleFrames[frame[11]][roleActions[frame[11]][frame[7]][frame[6]][1]], frame[3], frame[4] - 30,
                                roleModules[frame[11]], (byte) frame[5], cameraPos[0] + vars[19], cameraPos[1] + vars[20] - 30, 0, 30, 320, 200);
                    }
                }
            }
        }
    }

    // Starts the pending attack of the object by filling its free projectile slots.
    private void spawnAttacks(GameObject obj) {
        // A null object returns at once, leaving every field, pendingSpawn included, untouched.
        if (obj == null) {
            return;
        } else {
            // Box of x, y, width and height handed to randomizePosition for near-player
            // launches.
            int[] launchDir = new int[4];
            int kind = obj.frameIndex;
            // Each row holds direction indices by facing. Entry 0 of every row is empty, so only
            // facings 1 and 2 can be read. Row 1 lists five directions for template 15's fan; rows
            // 0 and 2 list three for random picks.
            short[][][] dirTable = {{new short[0], {0, 1, 23}, {12, 11, 13}},
                    {new short[0], {0, 1, 23, 2, 22}, {12, 11, 13, 10, 14}}, {new short[0], {0, 1, 23}, {12, 11, 13}},
                    new short[0][]};
            // spawnCount caps the slots filled in this call, while projectileCounts[slot] keeps a running
            // total across calls.
            int spawnCount = 0;
            int actionIdx = 0;
            // Nothing happens unless an attack was requested. The request is cleared at the end
            // whether or not any slot was free.
            if (obj.pendingSpawn) {
                // For kind 0 the templateTable row is reached through weaponTypeTable[slot][1]. Its entry
                // 6 caps the running total and entry 0 caps the slots filled per call.
                if (obj.frameIndex == 0) {
                    byte idx = obj.nextState;
                    if (obj.projectileCounts[idx] < GameObject.templateTable[obj.typeId][weaponTypeTable[idx][1]][6]
                            && obj.projectiles[idx] != null) {
                        for (int j = 0; j < obj.projectiles[idx].length; j++) {
                            short[] shot;
                            // A slot is free while field 0 is 0. Setting it to 1 keeps later calls
                            // from reusing the slot and makes drawProjectiles draw it.
                            if ((shot = obj.projectiles[idx][j])[0] == 0 && spawnCount < GameObject.templateTable[obj.typeId][weaponTypeTable[idx][1]][0]) {
                                ++spawnCount;
                                ++obj.projectileCounts[idx];
                                shot[0] = 1;
                                // Facing is copied from player.facing, not from obj.facing.
                                shot[5] = (short) player.facing;
                                shot[6] = 0;
                                shot[11] = 0;
                                shot[10] = 0;
                                shot[7] = (short) weaponTypeTable[obj.nextState][2];
                                // Entries 8, 9 and 10 of the templateTable row go into fields 12, 13
                                // and 14.
                                shot[12] = GameObject.templateTable[obj.typeId][weaponTypeTable[obj.nextState][1]][8];
                                shot[13] = GameObject.templateTable[obj.typeId][weaponTypeTable[obj.nextState][1]][9];
                                shot[14] = GameObject.templateTable[obj.typeId][weaponTypeTable[obj.nextState][1]][10];
                                shot[15] = 0;
                                int distance;
                                // Actions 0–2 launch near the player with a facing-based
                                // direction. Actions 3–5 and 6–8 start at the object's own
                                // position.
                                switch (weaponTypeTable[obj.nextState][1]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        // Direction is 3 for facing 1 or 9 for facing 2, becoming
                                        // 21 or 15 when vars[90] is 1. Any other facing leaves
                                        // field 9 unchanged.
                                        if (vars[90] != 1) {
                                            if (shot[5] == 1) {
                                                shot[9] = 3;
                                            } else if (shot[5] == 2) {
                                                shot[9] = 9;
                                            }
                                        } else if (vars[90] == 1) {
                                            if (shot[5] == 1) {
                                                shot[9] = 21;
                                            } else if (shot[5] == 2) {
                                                shot[9] = 15;
                                            }
                                        }

                                        scratchBox = getBounds(player);
                                        // Builds a 60-by-60 box offset by 30 from the point (x +
                                        // width/2, y − height/2) of the player's bounds. For
                                        // example, bounds {100, 200, 40, 80} give x = 100 + 20 −
                                        // 30 = 90, y = 200 − 40 + 30 = 190.
                                        launchDir[0] = scratchBox[0] + (scratchBox[2] >> 1) - (distance = 30);
                                        launchDir[1] = scratchBox[1] - (scratchBox[3] >> 1) + distance;
                                        launchDir[2] = distance << 1;
                                        launchDir[3] = distance << 1;
                                        // The launch point comes from the jittered point for this
                                        // box.
                                        anchor = randomizePosition(launchDir);
                                        shot[1] = (short) anchor[0];
                                        shot[2] = (short) anchor[1];
                                        // The last step of this frame-table row gets flag 1 here
                                        // and flag 0 in the other groups. roleActions is shared, so
                                        // the change applies to every slot that uses that row, not
                                        // only this one.
                                        roleActions[shot[11]][shot[7]][roleActions[shot[11]][shot[7]].length - 1][0] = 1;
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                        shot[1] = (short) obj.posX;
                                        shot[2] = (short) obj.posY;
                                        roleActions[shot[11]][shot[7]][roleActions[shot[11]][shot[7]].length - 1][0] = 0;
                                        break;
                                    case 6:
                                    case 7:
                                    case 8:
                                        shot[1] = (short) obj.posX;
                                        shot[2] = (short) obj.posY;
                                        roleActions[shot[11]][shot[7]][roleActions[shot[11]][shot[7]].length - 1][0] = 0;
                                        break;
                                }
                                shot[3] = shot[1];
                                // The drawn position starts equal to the launch point; field 3 was
                                // copied the same way just above.
                                shot[4] = shot[2];
                            }
                        }
                    }
                } else if (kind >= 1 && kind <= 21) {
                    // Enemy kinds index templateTable by slot directly rather than through
                    // weaponTypeTable. Templates with no spawn rows are skipped.
                    if (GameObject.templateTable[obj.typeId].length > 0) {
                        byte idx = obj.nextState;
                        if (obj.projectileCounts[idx] < GameObject.templateTable[obj.typeId][idx][6] && obj.projectiles[idx] != null) {
                            for (int j = 0; j < obj.projectiles[idx].length; j++) {
                                short[] shot;
                                if ((shot = obj.projectiles[idx][j])[0] == 0 && spawnCount < GameObject.templateTable[obj.typeId][idx][0]) {
                                    ++spawnCount;
                                    ++obj.projectileCounts[idx];
                                    // Only templates 7, 12, 14 and 15 set up the slot. For any
                                    // other template the counters still advance, but field 0 stays
                                    // 0.
                                    switch (obj.typeId) {
                                        case 7:
                                            shot[0] = 1;
                                            shot[5] = (short) obj.facing;
                                            shot[6] = 0;
                                            // Enemy shots always get −1 in field 12 instead of a
                                            // templateTable value.
                                            shot[12] = -1;
                                            switch (idx) {
                                                case 0:
                                                    // The launch point is the object's position plus the
                                                    // attackBoxes entry for its kind and current move.
                                                    // The x offset is multiplied by testBytes for the
                                                    // facing, and the y offset is subtracted.
                                                    shot[1] = (short) (obj.posX
                                                            + attackBoxes[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing]);
                                                    shot[2] = (short) (obj.posY - attackBoxes[obj.frameIndex][obj.tileIndices[0]][1]);
                                                    shot[11] = (short) obj.frameIndex;
                                                    shot[7] = 9;
                                                    shot[10] = 0;
                                                    if (shot[5] == 1) {
                                                        shot[9] = 21;
                                                    } else if (shot[5] == 2) {
                                                        shot[9] = 15;
                                                    }
                                                    roleActions[shot[11]][shot[7]][roleActions[shot[11]][shot[7]].length - 1][0] = 1;
                                                    break;
                                            }
                                            break;
                                        case 12:
                                            shot[0] = 1;
                                            shot[5] = (short) obj.facing;
                                            shot[6] = 0;
                                            shot[12] = -1;
                                            switch (idx) {
                                                case 0:
                                                    // Template 12, slot 0 moves x back by
                                                    // randomBelow(10), shifts y by randomOffset(10), and
                                                    // takes one of the three row-0 directions for the
                                                    // facing.
                                                    shot[1] = (short) (obj.posX
                                                            + attackBoxes[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing] - randomBelow(10));
                                                    shot[2] = (short) (obj.posY - attackBoxes[obj.frameIndex][obj.tileIndices[0]][1] + randomOffset(10));
                                                    shot[11] = (short) obj.frameIndex;
                                                    shot[7] = 9;
                                                    shot[9] = dirTable[0][shot[5]][randomBelow(3)];
                                                    roleActions[shot[11]][shot[7]][roleActions[shot[11]][shot[7]].length - 1][0] = 0;
                                                    break;
                                                case 1:
                                                    shot[5] = (short) obj.facing;
                                                    // Slot 1 uses frame row 8 and jitters x by
                                                    // randomOffset(20). It does not set field 9, so that
                                                    // field keeps its earlier value.
                                                    shot[1] = (short) (obj.posX
                                                            + attackBoxes[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing] + randomOffset(20));
                                                    shot[2] = (short) (obj.posY - attackBoxes[obj.frameIndex][obj.tileIndices[0]][1]);
                                                    shot[11] = (short) obj.frameIndex;
                                                    shot[7] = 8;
                                                    roleActions[shot[11]][shot[7]][roleActions[shot[11]][shot[7]].length - 1][0] = 1;
                                                    break;
                                            }
                                            break;
                                        case 14:
                                            shot[0] = 1;
                                            shot[5] = (short) obj.facing;
                                            shot[6] = 0;
                                            shot[12] = -1;
                                            switch (idx) {
                                                case 0:
                                                    shot[7] = 9;
                                                    shot[1] = (short) (obj.posX
                                                            + attackBoxes[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing]);
                                                    shot[2] = (short) (obj.posY - attackBoxes[obj.frameIndex][obj.tileIndices[0]][1]);
                                                    shot[11] = (short) obj.frameIndex;
                                                    roleActions[shot[11]][shot[7]][roleActions[shot[11]][shot[7]].length - 1][0] = 0;
                                                    shot[10] = 0;
                                                    // Template 14 aims at the player's position, with y
                                                    // spread by randomSigned(30), converted into a
                                                    // direction index.
                                                    shot[9] = (short) getRotationIndex(shot[1], shot[2], player.posX,
                                                            player.posY + randomSigned(30));
                                                    shot[12] = -1;
                                                    break;
                                                case 1:
                                                    shot[7] = 9;
                                                    shot[1] = (short) (obj.posX
                                                            + attackBoxes[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing]);
                                                    shot[2] = (short) (obj.posY - attackBoxes[obj.frameIndex][obj.tileIndices[0]][1]);
                                                    shot[11] = (short) obj.frameIndex;
                                                    roleActions[shot[11]][shot[7]][roleActions[shot[11]][shot[7]].length - 1][0] = 0;
                                                    shot[10] = 0;
                                                    // Adds (spawnCount − 2) × 2, since − binds tighter
                                                    // than <<, so three shots fan out: spawnCount 1, 2
                                                    // and 3 give −2, 0 and +2.
                                                    shot[9] = (short) (getRotationIndex(shot[1], shot[2], player.posX,
                                                            player.posY + randomSigned(30)) + (spawnCount - 2 << 1));
                                                    shot[12] = -1;
                                                    break;
                                                case 2:
                                                    shot[7] = 9;
                                                    shot[1] = (short) (obj.posX
                                                            + attackBoxes[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing]);
                                                    shot[2] = (short) (obj.posY - attackBoxes[obj.frameIndex][obj.tileIndices[0]][1]);
                                                    shot[11] = (short) obj.frameIndex;
                                                    roleActions[shot[11]][shot[7]][roleActions[shot[11]][shot[7]].length - 1][0] = 0;
                                                    shot[10] = 0;
                                                    // (spawnCount − 3) × 2 spreads five shots: 1 gives
                                                    // −4, 2 gives −2, 3 gives 0, 4 gives +2 and 5 gives
                                                    // +4.
                                                    shot[9] = (short) (getRotationIndex(shot[1], shot[2], player.posX,
                                                            player.posY + randomSigned(30)) + (spawnCount - 3 << 1));
                                                    shot[12] = -1;
                                                    break;
                                                case 3:
                                                    // Slot 3 uses frame row 10 and aims straight at the
                                                    // player with no fan offset.
                                                    shot[7] = 10;
                                                    shot[1] = (short) (obj.posX
                                                            + attackBoxes[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing]);
                                                    shot[2] = (short) (obj.posY - attackBoxes[obj.frameIndex][obj.tileIndices[0]][1]);
                                                    shot[11] = (short) obj.frameIndex;
                                                    roleActions[shot[11]][shot[7]][roleActions[shot[11]][shot[7]].length - 1][0] = 0;
                                                    shot[10] = 0;
                                                    shot[9] = (short) getRotationIndex(shot[1], shot[2], player.posX,
                                                            player.posY + randomSigned(30));
                                                    shot[12] = -1;
                                                    break;
                                            }
                                            // keep the direction index inside the direction table
                                            if (shot[9] < 0) {
                                                // Only one wrap is applied, so a fan offset must
                                                // stay smaller than the table length. For example,
                                                // −2 with 24 entries becomes 22.
                                                shot[9] += rotationTable.length;
                                            }
                                            if (shot[9] >= rotationTable.length) {
                                                shot[9] -= rotationTable.length;
                                            }
                                            break;
                                        case 15:
                                            shot[0] = 1;
                                            shot[5] = (short) obj.facing;
                                            shot[6] = 0;
                                            shot[12] = -1;
                                            switch (idx) {
                                                case 0:
                                                    shot[1] = (short) (obj.posX
                                                            + attackBoxes[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing]);
                                                    shot[2] = (short) (obj.posY - attackBoxes[obj.frameIndex][obj.tileIndices[0]][1]);
                                                    shot[11] = (short) obj.frameIndex;
                                                    shot[7] = 9;
                                                    // Shot n (spawnCount n) gets the n-th of the five
                                                    // directions for the facing. A per-call cap above 5
                                                    // would therefore read past the row.
                                                    shot[9] = dirTable[1][shot[5]][spawnCount - 1];
                                                    roleActions[shot[11]][shot[7]][roleActions[shot[11]][shot[7]].length - 1][0] = 0;
                                                    break;
                                                case 1:
                                                    // Slot 1 jitters both axes by randomOffset(10) and
                                                    // picks one of the three row-2 directions.
                                                    shot[1] = (short) (obj.posX
                                                            + attackBoxes[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing] + randomOffset(10));
                                                    shot[2] = (short) (obj.posY - attackBoxes[obj.frameIndex][obj.tileIndices[0]][1] + randomOffset(10));
                                                    shot[11] = (short) obj.frameIndex;
                                                    shot[7] = 9;
                                                    shot[9] = dirTable[2][shot[5]][randomBelow(3)];
                                                    roleActions[shot[11]][shot[7]][roleActions[shot[11]][shot[7]].length - 1][0] = 0;
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    shot[3] = shot[1];
                                    shot[4] = shot[2];
                                    // Field 15 starts at 0 for every enemy slot handled here.
                                    shot[15] = 0;
                                }
                            }
                        }
                    }
                }

                // Cleared even when no slot was free or the cap was reached, so each request gets
                // exactly one attempt.
                obj.pendingSpawn = false;
            }
        }
    }

    // Checks whether the player crosses an exit of the current room in the given zone and moves to the next room.
    private void checkZoneEvents(int zone) {
        // Room width is 320 when mapLayout[mapId × 2] is 1, else 240. The player's cell
        // is its pixel position divided by that width and by scaleY.
        int roomW = mapLayout[mapId << 1] == 1 ? 320 : 240;
        int cellX = player.posX / roomW;
        int cellY = player.posY / scaleY;
        int startX = 0;
        int startY = 0;
        int w = 0;
        int h = 0;
        int flags = 0;
        Object extra = null;
        // The event list is read in triples: cell x, cell y, and a bit mask of exits.
        for (int eventIdx = 0; eventIdx < zoneEvents[currentMap][zone].length; eventIdx += 3) {
            if (zoneEvents[currentMap][zone][eventIdx] == cellX
                    && zoneEvents[currentMap][zone][eventIdx + 1] == cellY) {
                // Each of the four bits is tested separately, so one cell can have several exits.
                for (int bit = 0; bit < 4; bit++) {
                    int matchedFlags;
                    switch (matchedFlags = zoneEvents[currentMap][zone][eventIdx + 2] & 1 << bit) {
                        // Bit 1 is a strip 4 high lying edgeDepth below the cell's bottom edge,
                        // inset by edgeMargin on both sides. With roomW 240 and edgeMargin 10 it
                        // is 220 wide.
                        case 1:
                            startX = cellX * roomW + edgeMargin;
                            startY = (cellY + 1) * scaleY + edgeDepth;
                            w = roomW - (edgeMargin << 1);
                            h = 4;
                            break;
                        // Bit 2 is a strip 24 high that starts edgeDepth above the cell's top
                        // edge.
                        case 2:
                            startX = cellX * roomW + edgeMargin;
                            startY = cellY * scaleY - edgeDepth;
                            w = roomW - (edgeMargin << 1);
                            h = 24;
                            break;
                        // Bit 4 is a column 4 wide at the cell's left edge.
                        case 4:
                            startX = cellX * roomW;
                            startY = (cellY + 1) * scaleY - edgeDepth;
                            w = 4;
                            h = scaleY - edgeDepth;
                            break;
                        // Bit 8 is a column 4 wide ending at the cell's right edge.
                        case 8:
                            startX = (cellX + 1) * roomW - 4;
                            startY = (cellY + 1) * scaleY - edgeDepth;
                            w = 4;
                            h = scaleY - edgeDepth;
                            break;
                        // When the bit is clear, matchedFlags is 0 and the previous rectangle is
                        // kept. None of the later cases match 0, so no move can follow.
                        default:
                            break;
                    }
                    int[] bounds = getBounds(player);
                    // The target cell in map coordinates is the zone's origin (entries 1 and 2 of
                    // its four-entry roomTable record) plus the local cell.
                    int targetX = roomTable[currentMap][(zone << 2) + 1] + cellX;
                    int targetY = roomTable[currentMap][(zone << 2) + 2] + cellY;
                    int distance;
                    // A collide result below 3000 counts as reaching the exit.
                    if ((distance = collide(startX, startY, w, h, bounds[0], bounds[1], bounds[2], bounds[3],
                            matchedFlags)) < 3000) {
                        // Steps the target one cell across the crossed edge.
                        switch (matchedFlags) {
                            case 1:
                                targetY++;
                                break;
                            case 2:
                                targetY--;
                                break;
                            case 4:
                                targetX--;
                                break;
                            case 8:
                                targetX++;
                                break;
                            default:
                                break;
                        }
                        int side = matchedFlags;
                        int searchY = targetY;
                        int searchX = targetX;
                        int fromZone = zone;
                        int room = 0;
                        int targetZone;
                        // find the room that contains the target cell and place the player at its entrance
                        while (true) {
                            // Rooms are scanned four entries at a time. If no room holds the cell,
                            // the result is −1.
                            if (room >= this.roomTable[this.currentMap].length) {
                                targetZone = -1;
                                break;
                            }
                            // A room holds the cell when x lies in [origin x, origin x + width)
                            // and y in [origin y, origin y + height). Width and height come from
                            // mapLayout at twice the room's size index and the entry after it.
                            if (searchX < this.roomTable[this.currentMap][room + 1]
                                    || searchX >= this.roomTable[this.currentMap][room + 1] + this.mapLayout[this.roomTable[this.currentMap][room] << 1]
                                    || searchY < this.roomTable[this.currentMap][room + 2]
                                    || searchY >= this.roomTable[this.currentMap][room + 2] + this.mapLayout[(this.roomTable[this.currentMap][room] << 1) + 1]) {
                                room += 4;
                                continue;
                            }
                            switch (side) {
                                case 1:
                                    // Bit 1: keep the player's column, snapped to the middle of
                                    // its tile and shifted by the difference of the room x
                                    // origins; y is 20. For example, with scaleX 320, x 500
                                    // snaps to 480, which becomes 160 in a room starting one
                                    // column further right.
                                    entryPoint[0] = this.player.posX / this.scaleX * this.scaleX + this.scaleX / 2
                                            - (this.roomTable[this.currentMap][room + 1] - this.roomTable[this.currentMap][(fromZone << 2) + 1]) * this.scaleX;
                                    entryPoint[1] = 20;
                                    break;
                                case 2:
                                    entryPoint[0] = this.player.posX / this.scaleX * this.scaleX + this.scaleX / 2
                                            - (this.roomTable[this.currentMap][room + 1] - this.roomTable[this.currentMap][(fromZone << 2) + 1]) * this.scaleX;
                                    // Bit 2: same column rule, with y placed 25 above the new
                                    // room's bottom edge.
                                    entryPoint[1] = this.mapLayout[(this.roomTable[this.currentMap][room] << 1) + 1] * this.scaleY - 25;
                                    break;
                                case 4:
                                    {
                                        int roomWidth = this.mapLayout[this.roomTable[this.currentMap][room] << 1] == 1 ? 320 : 240;
                                        // Bit 4: x sits 20 inside the new room's right edge. y is
                                        // kept, shifted by the difference of the room y origins.
                                        entryPoint[0] = this.mapLayout[this.roomTable[this.currentMap][room] << 1] * roomWidth - 20;
                                        entryPoint[1] = this.player.posY
                                                - (this.roomTable[this.currentMap][room + 2] - this.roomTable[this.currentMap][(fromZone << 2) + 2]) * this.scaleY;
                                        break;
                                    }
                                case 8:
                                    // Bit 8: x is 14 from the new room's left edge, with y shifted
                                    // as for bit 4.
                                    entryPoint[0] = 14;
                                    entryPoint[1] = this.player.posY
                                            - (this.roomTable[this.currentMap][room + 2] - this.roomTable[this.currentMap][(fromZone << 2) + 2]) * this.scaleY;
                                    break;
                                default:
                                    break;
                            }
                            // Converts the entry offset into a room number.
                            targetZone = room / 4;
                            break;
                        }
                        hitZone = targetZone;
                        // Because && binds tighter than ||, exits 1 and 2 fire on contact alone.
                        // Exits 4 and 8 also need facing 2 or 1 respectively and player state 1, 2
                        // or 8. No room found means no move.
                        if ((matchedFlags == 1 || matchedFlags == 2 || (matchedFlags == 4 && player.facing == 2 || matchedFlags == 8 && player.facing == 1)
                                && (player.scriptIds[0] == 1 || player.scriptIds[0] == 2 || player.scriptIds[0] == 8)) && hitZone >= 0) {
                            // Map 0, zone 24 marks the zone visited and recomputes the percent
                            // visited (3 of 12 gives 25). It then continues with the next exit bit
                            // instead of returning.
                            if (currentMap == 0 && hitZone == 24) {
                                vars[16] = 45;
                                pushInt(screenStates, 37);
                                frameCounters[2] = 0;
                                visited[currentMap][hitZone] = 1;
                                int visitedCount = 0;
                                for (int k = 0; k < visited[currentMap].length; k++) {
                                    if (visited[currentMap][k] == 1) {
                                        visitedCount++;
                                    }
                                }
                                explorePercent[currentMap] = (byte) (visitedCount * 100 / visited[currentMap].length);
                                continue;
                            }
                            // These map and zone pairs end with a rating and a result state
                            // instead of a room change, then go on to the next bit.
                            if (currentMap == 3 && zone == 2 || currentMap == 7 && zone == 2 || currentMap == 9 && zone == 2
                                    || currentMap == 11 && zone == 2 || currentMap == 13 && zone == 6 || currentMap == 16 && zone == 6
                                    || currentMap == 18 && zone == 6 || currentMap == 21 && zone == 6) {
                                resetStatuses();
                                cursorItem = 1;
                                computeScore(actionCodes);
                                pushInt(screenStates, 4);
                                pushByte(modes, 34);
                                resultData[0] = 41;
                                resultData[2] = 0;
                                continue;
                            }
                            // Normal move: vars[17] and vars[18] record the camera's screen
                            // cell in map coordinates, then the state changes and checking stops.
                            // For example, cameraPos {650, 250} with origin (2, 1) gives 4 and 2.
                            computeScore(actionCodes);
                            busy = true;
                            vars[17] = (short) (cameraPos[0] / 320 + roomTable[currentMap][(zone << 2) + 1]);
                            vars[18] = (short) (cameraPos[1] / 240 + roomTable[currentMap][(zone << 2) + 2]);
                            pushInt(screenStates, 34);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps event types 0–21 to event indices through a fixed table built on each call, e.g. 9
     * gives 9 and 16 gives 7; any other type throws ArrayIndexOutOfBoundsException.
     */
    private static int eventIndexFor(int type) {
        int[] evtIdx;
        return (evtIdx = new int[]{0, 1, 2, 2, 3, 3, 0, 4, 5, 9, 4, 4, 6, 6, 5, 7, 7, 8, 0, 3, 0, 9})[type];
    }

    /**
     * Folds event indices 0–9 into templates 0–5: 0 and 4 give 0, 2 and 6 give 2, 3 and 7 give 3,
     * 5 and 8 give 4, and 1 and 9 stand alone; any other value gives −1.
     */
    private static int templateId(int eventType) {
        switch (eventType) {
            case 0:
            case 4:
                return 0;
            case 1:
                return 1;
            case 2:
            case 6:
                return 2;
            case 3:
            case 7:
                return 3;
            case 5:
            case 8:
                return 4;
            case 9:
                return 5;
            default:
                return -1;
        }
    }

    // Picks an index with a chance given in percent by its weight.
    private static int selectWeightedIndex(byte[] weights) {
        // Stays −1 when the roll lands past the sum of the weights.
        int index = -1;
        int roll = randomBelow(100);
        int cap = 0;
        for (int i = 0; i < weights.length; i++) {
            // Each weight owns the range [cap, cap + weight). For example, weights {20, 50, 30}
            // with roll 65 skip [0, 20) and land in [20, 70), giving 1. A zero weight is never
            // picked.
            if (roll >= cap && roll < cap + weights[i]) {
                index = i;
                break;
            }
            cap += weights[i];
        }
        return index;
    }

    // Scales (dx, dy) to the given length; result[2] is 1 when the direction is zero.
    private static int[] scaleToDirection(long dx, long dy, long magnitude) {
        int[] result = {0, 0, 0};
        int length;
        // A zero-length input returns {0, 0, 1}, with both components left at 0.
        if ((length = isqrt(dx * dx + dy * dy)) == 0) {
            result[2] = 1;
            return result;
        }
        // Components are magnitude × d / length in long arithmetic, truncated toward zero: (3, 4)
        // at magnitude 10 has length 5 and gives (6, 8).
        if (dy != 0L) {
            result[0] = (int) (magnitude * dx / length);
        }
        if (dx != 0L) {
            result[1] = (int) (magnitude * dy / length);
        }
        // On an axis the component is ±magnitude. (d & ~0x7fffffffL) >> 31 is −1 for negative d
        // and 0 for d from 0 up to 2^31 − 1, so dy = −5 with magnitude 8 gives 8 − 16 = −8.
        if (dx == 0L) {
            result[0] = 0;
            result[1] = (int) (magnitude + 2L * magnitude * ((dy & ~0x7fffffffL) >> 31));
        }
        if (dy == 0L) {
            result[1] = 0;
            result[0] = (int) (magnitude + 2L * magnitude * ((dx & ~0x7fffffffL) >> 31));
        }
        return result;
    }


    /*
 * Resolves hits against heroes and monsters and turns them into damage, on-screen effects, kills
 * and experience. attack checks that a target is ready and overlapping through collide, then
 * computes damage and subtracts it from the target's hp[0]. A target reaching zero there
 * is flagged as dead, and a monster kill pays experience through gainExperience, which levels the
 * hero up and unlocks entries. drawDigits, drawStatus and drawIcon place effect frames in small
 * blocks of slots that clampStep rotates, keeping the rotating index in vars[80],
 * vars[81] or the object's counters[6]. loadEncounter sizes enemies for the current tile, and
 * spawnUnit can only fill slots after that.
 */
	/**
	 * Returns 3000 when the target is skipped or not ready, and otherwise the value from
	 * collide. Only a result of 1000 applies damage. target.frameIndex 0 must be a PlayerState and any
	 * positive frameIndex must be a Monster, because counters are read through those casts.
	 */
	private short attack(GameObject target, int ax, int ay, int aw, int ah, int attackPower, int attackType, int scale, int targetType) {
		int result = 3000;
		int ready = 0;
		if (target.hp[0] != 0) {
			short[] targetCounters = null;
			if (target.frameIndex == 0) {
				targetCounters = ((PlayerState) target).counters;
			} else if (target.frameIndex >= 1) {
				targetCounters = ((Monster) target).counters;
			}
			// The target is ready only once counters[0] has reached counters[1]; every applied hit
			// sets counters[0] back to 0 below.
			if (targetCounters[0] >= targetCounters[1] && target.hp[0] > 0) {
				ready = 1;
			}
			if (ready != 0 && target.collidable) {
				scratchBox = getBounds(target);
				result = (short) collide(ax, ay, aw, ah, scratchBox[0], scratchBox[1], scratchBox[2], scratchBox[3], 4);
			}
			if (result == 1000 && target.collidable) {
				bounds = computeOverlap(ax, ay, aw, ah, scratchBox[0], scratchBox[1], scratchBox[2], scratchBox[3]);
				// Apply the hit: compute the damage, show the effects and handle a kill.
				int hitType = target.frameIndex;
				short[] hitCounters = null;
				if (hitType == 0) {
					hitCounters = ((PlayerState) target).counters;
				} else if (hitType >= 1) {
					hitCounters = ((Monster) target).counters;
				}
				long damage = 0L;
				// Cleared on every hit and set again only by a critical roll, which then selects
				// the critical spark and the large digits.
				target.flags[12] = false;
				anchor = centerOf(bounds);
				// Alternates between effect slots 0 and 1: from 1, adding 1 gives 2, which is past
				// max, so it wraps to 0.
				vars[80] = clampStep(vars[80], 1, 0, 1);
				// Mode 0 uses the damage formulas and mode 1 uses attackPower unchanged. Any other
				// mode leaves damage at 0.
				if (vars[5] == 0) {
					if (target.frameIndex == 0) {
						// Example: attackPower 100 and defense[1] 20 give 100*50/20-50 = 200.
						long base = attackPower * 50 / target.defense[1] - 50;
						if (attackType == 0) {
							target.counters[7] = 0;
							// Attack type 0 keeps 60%, so 200 becomes 120.
							base = base * 6L / 10L;
						} else if (attackType == 3) {
							target.counters[7] = 2;
						} else {
							if (attackType == 2) {
								target.counters[7] = 1;
							} else {
								target.counters[7] = 0;
							}
							if (targetType >= 12 && targetType <= 21) {
								base = base * scale / 100L;
							}
						}
						if (player.projectiles[player.nextState][0][0] == 1 && weaponTypeTable[player.nextState][4] == 1) {
							base /= 2L;
						}
						damage = base * (100 + randomSigned(11)) / 100L;
						// Applies only while an encounter is active, since loadEncounter sets
						// vars[22] to -1 when there is none. Example: 120 with vars[24]
						// = 2 becomes 135 and then 152.
						if (vars[22] >= 0) {
							for (int n = 0; n < vars[24]; n++) {
								damage = damage * 113L / 100L;
							}
						}
						if (damage < 1L) {
							damage = 1L;
						}
						if (damage > 9999L) {
							damage = 9999L;
						}
						int percent;
						// Frame 57 is used when the hit is below 1% of the target's remaining
						// pool; otherwise frame 55.
						if ((percent = (int) damage * 100 / target.hp[0]) < 1) {
							setActorFrame(effectState, vars[80], 57, anchor[0], anchor[1], target.facing, 26, 1, 1, -1, 0, 1);
						} else if (percent >= 1) {
							setActorFrame(effectState, vars[80], 55, anchor[0], anchor[1], target.facing, 26, 1, 1, -1, 0, 1);
						}
					} else if (target.frameIndex >= 1 && target.frameIndex <= 21 && target.collidable) {
						int roll = randomBelow(100);
						long base = attackPower * 50 / target.defense[1] - 50;
						long scaled;
						if (attackType == 2) {
							target.counters[7] = 1;
							long raw;
							// A critical hit multiplies by the class critical factor, a power
							// entry and the bonus percent. Example: base 200, factor 150, power
							// 120 and bonus 0 give 360, where the normal path gives 240.
							if (roll < criticalTable[player.nextState][1]) {
								raw = base * criticalTable[player.nextState][2] * powerTable[weaponTypeTable[player.nextState][12]] * (100 + enchantBonuses[1])
										/ 1000000L;
								target.flags[12] = true;
								// The vars[1] and vars[55] pair is only started when
								// vars[55] is idle.
								if (vars[55] == 0) {
									vars[1] = 1;
									vars[55] = 12;
								}
							} else {
								raw = base * powerTable[weaponTypeTable[player.nextState][12]] * (100 + enchantBonuses[1]) / 10000L;
							}
							// The resistance column depends on the player's class entry at
							// weaponTypeTable index 4.
							scaled = raw * monsterTable[target.frameIndex][2 + weaponTypeTable[player.nextState][4]] / 100L;
							// Types 1–11 take the column-5 factor only with actionIds[0] 14. Kind
							// 15 in mode 2 takes four times the damage, and every other target
							// always takes the factor.
							if (target.frameIndex >= 1 && target.frameIndex <= 11) {
								if (target.actionIds[0] == 14) {
									scaled = scaled * monsterTable[target.frameIndex][5] / 100L;
								}
							} else if (target.typeId == 15 && target.history[0] == 2) {
								scaled <<= 2;
							} else {
								scaled = scaled * monsterTable[target.frameIndex][5] / 100L;
							}
							// Matching the given targetType multiplies the damage tenfold.
							if (target.frameIndex == targetType) {
								scaled *= 10L;
							}
						} else if (attackType == 3) {
							target.counters[7] = 2;
							// Type 3 ignores the tables: 15 times base for types 1–11, twice base
							// otherwise.
							if (target.frameIndex >= 1 && target.frameIndex <= 11) {
								scaled = base * 15L;
							} else {
								scaled = base << 1;
							}
						} else {
							target.counters[7] = 0;
							long raw;
							if (roll < criticalTable[player.nextState][1]) {
								raw = base * criticalTable[player.nextState][2] * (100 + enchantBonuses[0]) / 10000L;
								target.flags[12] = true;
								if (vars[55] == 0) {
									vars[1] = 1;
									vars[55] = 12;
								}
							} else {
								raw = base * (100 + enchantBonuses[0]) / 100L;
							}
							scaled = raw * attackRates[player.actionIds[0]] * monsterTable[target.frameIndex][1] / 10000L;
							if (target.frameIndex >= 1 && target.frameIndex <= 11) {
								if (target.actionIds[0] == 14) {
									scaled = scaled * monsterTable[target.frameIndex][5] / 100L;
								}
							} else if (target.typeId == 15 && target.history[0] == 2) {
								scaled <<= 2;
							} else {
								scaled = scaled * monsterTable[target.frameIndex][5] / 100L;
							}
							// Only this branch also sets movement state and calls shakeScreen(1, 1),
							// which changes vars[9] and vars[20] only while
							// vars[21] is 0.
							vars[3] = 2;
							vars[29] = 3;
							moveDelay = 40;
							shakeScreen(1, 1);
						}
						if ((damage = scaled * (100 + randomSigned(11)) / 100L) < 1L) {
							damage = 1L;
						}
						if (damage > 9999L) {
							damage = 9999L;
						}
						if (target.flags[12]) {
							setActorFrame(effectState, vars[80], 56, anchor[0], anchor[1], player.posX <= target.posX ? 1 : 2, 26, 1, 1, -1, 0, 1);
						} else {
							setActorFrame(effectState, vars[80], 55, anchor[0], anchor[1], player.posX <= target.posX ? 1 : 2, 26, 1, 1, -1, 0, 1);
						}
					}
				} else if (vars[5] == 1) {
					damage = attackPower;
					setActorFrame(effectState, vars[80], 55, anchor[0], anchor[1], target.facing, 26, 1, 1, -1, 0, 1);
				}
				// Attack type 1 against a monster restores enchantBonuses[3] to both of the player's
				// pools, each capped at its [1] maximum.
				if (target.frameIndex >= 1 && target.frameIndex <= 21 && attackType == 1) {
					player.hp[0] += enchantBonuses[3];
					if (player.hp[0] > player.hp[1]) {
						player.hp[0] = player.hp[1];
					}
					player.mp[0] += enchantBonuses[3];
					if (player.mp[0] > player.mp[1]) {
						player.mp[0] = player.mp[1];
					}
				}
				// Damage is zeroed after the effect was already chosen, so the spark still shows
				// and the digits read 0.
				if (buffState[0] > 0 && vars[44] > 0 || damageDisabled) {
					damage = 0L;
				}
				// The subtraction below reads the damage back from counters[4].
				target.counters[4] = (short) (int) damage;
				if (target.hp[0] > 0) {
					// Kind 20 passes its damage to enemies[0], so that array must be non-empty.
					if (target.typeId == 20) {
						enemies[0].hp[0] -= target.counters[4];
						if (enemies[0].hp[0] <= 0) {
							enemies[0].hp[0] = 0;
							enemies[0].flags[1] = true;
							if (enemies[0].frameIndex >= 12 && enemies[0].frameIndex <= 19) {
								onMonsterKilled(player, enemies[0], enemies[0].frameIndex);
							}
						}
					} else {
						target.hp[0] -= target.counters[4];
						if (target.hp[0] <= 0) {
							target.hp[0] = 0;
							target.flags[1] = true;
							// Only types 12–19 call onMonsterKilled; other types are just flagged
							// dead.
							if (target.frameIndex >= 12 && target.frameIndex <= 19) {
								onMonsterKilled(player, target, target.frameIndex);
							}
						}
					}
				}
				hitCounters[0] = 0;
				if (target.frameIndex != 0) {
					if (target.frameIndex >= 1 && target.frameIndex <= 21) {
						if (target.flags[12]) {
							drawDigits(1, (int) damage, anchor[0], anchor[1]);
						} else {
							drawDigits(0, (int) damage, anchor[0], anchor[1]);
						}
					}
				} else {
					drawDigits(0, (int) damage, anchor[0], anchor[1]);
				}
				// A hero target raises the threshold that counters[0] must reach before the
				// readiness check passes again.
				if (hitType == 0) {
					hitCounters[1] = 15;
				} else if (target.hp[0] == 0) {
					// Experience for the kill, scaled by stage and level difference.
					int reward = target.exp[1];
					int gained;
					// Stages 6, 14 and 19 pay five times the base. Example: a reward of 40 with no
					// bonus gives 40, or 200 in those stages.
					if (currentMap != 6 && currentMap != 14 && currentMap != 19) {
						gained = reward * (100 + enchantBonuses[4]) / 100;
					} else {
						gained = reward * (500 + enchantBonuses[4]) / 100;
					}
					// A player 10 or more levels above gets a tenth. A gap d from 0 to 9 keeps
					// (10-d)/10, so d = 3 keeps 70%. A lower-level player gets the full amount.
					if (player.level[0] >= target.level[0] + 10) {
						gained /= 10;
					} else if (player.level[0] >= target.level[0]) {
						gained = gained * (10 - (player.level[0] - target.level[0])) / 10;
					}
					// Under this quest condition at level 40 or above, no experience is paid.
					// drawStatus with -1 shows frame 78 instead of digits, and help 7 is shown
					// once per vars[15].
					if (chargeProgress[7][2] > chargeProgress[7][3] && player.level[0] >= 40) {
						scratchBox = getBounds(player);
						drawStatus(player, 1, -1, scratchBox[0] + (scratchBox[2] >> 1) + randomSigned(4) * 12, scratchBox[1] + 10 + randomSigned(4) * 6);
						if (vars[15] == 0) {
							loadStage(7);
							vars[15] = 1;
						}
					} else {
						gainExperience(player, gained);
					}
					// The count stops at killCount[1]. Past 1000 or 2000, every further kill calls
					// markEventTriggered again.
					if (killCount[0] < killCount[1]) {
						killCount[0]++;
						if (killCount[0] >= 2000) {
							markEventTriggered(81);
						} else if (killCount[0] >= 1000) {
							markEventTriggered(80);
						}
					}
				}
				if (target.frameIndex >= 1 && target.frameIndex <= 21) {
					player.flags[10] = true;
				}
			}
		}
		return (short) result;
	}

	/**
	 * An out-of-range value resets to min; otherwise it steps and wraps to min once past max.
	 * Example with (2, 4, 2, 21): 2, 6, 10, 14, 18, then 22 wraps to 2.
	 */
	private static short clampStep(short value, int step, int min, int max) {
		short next = value;
		if ((value < min) || (value > max)) {
			next = (short) min;
		} else {
			next = (short) (next + step);
			if (next > max) {
				next = (short) min;
			}
		}
		return next;
	}

	/**
	 * Rotates a four-slot block in vars[81] and resets all four slots with the 0 flag. It
	 * then sets one slot per digit, most significant first. Type 0 uses frames 0–9 spaced 7 pixels
	 * apart, and type 1 uses frames 10–19 spaced 14 pixels apart.
	 */
	private void drawDigits(int type, int num, int x, int y) {
		vars[81] = clampStep(vars[81], 4, 2, 21);
		setActorFrame(effectState, vars[81], 0, x, y, 1, 26, 1, 0, -1, 0, 1);
		setActorFrame(effectState, vars[81] + 1, 0, x, y, 1, 26, 1, 0, -1, 0, 1);
		setActorFrame(effectState, vars[81] + 2, 0, x, y, 1, 26, 1, 0, -1, 0, 1);
		setActorFrame(effectState, vars[81] + 3, 0, x, y, 1, 26, 1, 0, -1, 0, 1);
		int digitLength = digitCount(num);
		if (type == 0) {
			int startX = x - digitLength * 1;
			for (int n = 0; n < digitLength; n++) {
				int digitPower = powerOfTen(digitLength + 1 - n);
				int digitPower2 = powerOfTen(digitLength - n);
				int digit = num % digitPower / digitPower2;
				setActorFrame(effectState, vars[81] + n, digit + 0, startX + n * 7, y, 1, 26, 1, 1, -1, 0, 1);
			}
		}
		if (type == 1) {
			int startX = x - digitLength * 3;
			for (int n = 0; n < digitLength; n++) {
				int digitPower = powerOfTen(digitLength + 1 - n);
				int digitPower2 = powerOfTen(digitLength - n);
				int digit = num % digitPower / digitPower2;
				setActorFrame(effectState, vars[81] + n, digit + 10, startX + n * 14, y, 1, 26, 1, 1, -1, 0, 1);
			}
		}
	}

	/**
	 * Rotates owner.counters[6] through 4, 9 and 14 for five-slot blocks. The label frame sits at x
	 * minus four pixels per digit, and the digits start 20 pixels to its right, 8 pixels apart,
	 * using frames strBase+1+digit.
	 */
	private void drawStatus(GameObject owner, int index, int num, int x, int y) {
		owner.counters[6] = clampStep(owner.counters[6], 5, 4, 18);
		int strBase = 0;
		if (index == 0) {
			strBase = 20;
		} else if (index == 1) {
			strBase = 31;
		}
		setActorFrame(owner, owner.counters[6], strBase, x, y, 1, 26, 1, 0, -1, 0, 1);
		setActorFrame(owner, owner.counters[6] + 1, strBase, x, y, 1, 26, 1, 0, -1, 0, 1);
		setActorFrame(owner, owner.counters[6] + 2, strBase, x, y, 1, 26, 1, 0, -1, 0, 1);
		setActorFrame(owner, owner.counters[6] + 3, strBase, x, y, 1, 26, 1, 0, -1, 0, 1);
		setActorFrame(owner, owner.counters[6] + 4, strBase, x, y, 1, 26, 1, 0, -1, 0, 1);
		if (num < 0) {
			setActorFrame(owner, owner.counters[6] + 4, 78, x, y, 1, 26, 1, 1, -1, 0, 1);
			return;
		}
		int digitLen = digitCount(num);
		int labelX;
		int adjustedX = (labelX = x - (digitLen << 3 >> 1)) + 20;
		setActorFrame(owner, owner.counters[6] + 4, strBase, labelX, y, 1, 26, 1, 1, -1, 0, 1);
		for (int n = 0; n < digitLen; n++) {
			int digit = num % powerOfTen(digitLen + 1 - n) / powerOfTen(digitLen - n);
			setActorFrame(owner, owner.counters[6] + n, strBase + 1 + digit, adjustedX + (n << 3), y, 1, 26, 1, 1, -1, 0, 1);
		}
	}

	private void drawIcon(GameObject owner, int kind, int x, int y) {
		// Entries that are not positive draw nothing, and kind must index within this table.
		byte[] iconFrames = new byte[] { (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) 42, (byte) 43, (byte) 44, (byte) 45, (byte) 46, (byte) -1, (byte) -1, (byte) -1, (byte) 47, (byte) 48, (byte) 49, (byte) 50, (byte) 51, (byte) 52, (byte) 53 };
		if (iconFrames[kind] > 0) {
			owner.counters[6] = clampStep(owner.counters[6], 5, 4, 18);
			setActorFrame(owner, owner.counters[6], iconFrames[kind], x, y, 1, 26, 1, 0, -1, 0, 1);
			setActorFrame(owner, owner.counters[6] + 1, iconFrames[kind], x, y, 1, 26, 1, 0, -1, 0, 1);
			setActorFrame(owner, owner.counters[6] + 2, iconFrames[kind], x, y, 1, 26, 1, 0, -1, 0, 1);
			setActorFrame(owner, owner.counters[6] + 3, iconFrames[kind], x, y, 1, 26, 1, 0, -1, 0, 1);
			setActorFrame(owner, owner.counters[6] + 4, iconFrames[kind], x, y, 1, 26, 1, 0, -1, 0, 1);
			setActorFrame(owner, owner.counters[6], iconFrames[kind], x, y, 1, 26, 1, 1, -1, 0, 1);
		}
	}

	/**
	 * exp[0] holds accumulated experience and exp[1] the current threshold. Nothing is
	 * paid once level[0] reaches the cap level[1].
	 */
	private void gainExperience(PlayerState hero, int amount) {
		int levelThreshold = experienceForLevel(hero.level[0]);
		hero.exp[1] = levelThreshold;
		boolean levelChanged = false;
		if (hero.level[0] < hero.level[1]) {
			if (amount > 0) {
				if (amount > 9999) {
					amount = 9999;
				}
				scratchBox = getBounds(hero);
				drawStatus(hero, 1, amount, scratchBox[0] + (scratchBox[2] >> 1) + randomSigned(4) * 12, scratchBox[1] + 10 + randomSigned(4) * 6);
				hero.exp[0] += amount;
				// Before the first level-up, the previous level and stats are copied into their
				// [2] entries.
				if (hero.exp[0] >= levelThreshold) {
					hero.level[2] = hero.level[0];
					hero.hp[2] = hero.hp[1];
					hero.mp[2] = hero.mp[1];
					hero.defense[2] = hero.defense[0];
					hero.attack[2] = hero.attack[0];
				}
				// The loop allows several level-ups from one gain. At the cap, it only subtracts
				// thresholds. Example: at level 11 the threshold is 1523, and each level adds 20
				// and 10 to the maxima, 2+level/12 to defense[0] and 2+level/6 to attack[0].
				while (hero.exp[0] >= levelThreshold) {
					hero.exp[0] -= levelThreshold;
					if (hero.level[0] < hero.level[1]) {
						hero.level[0]++;
						hero.exp[1] = experienceForLevel(hero.level[0]);
						levelChanged = true;
						levelThreshold = experienceForLevel(hero.level[0]);
						hero.hp[1] += 20;
						hero.mp[1] += 10;
						hero.defense[0] += 2 + (hero.level[0] / 12);
						hero.attack[0] += 2 + (hero.level[0] / 6);
						if (this.modes[0] == 0) {
							markEventTriggered(92);
						}
					}
				}
			}
			// A level-up refills both pools. Every row whose level is reached sets any entry still
			// reading negative and raises stateValues[23]; the level is read from player rather
			// than hero.
			if (levelChanged) {
				setActorFrame(player, 0, 54, 0, 0, player.facing, 26, 1, 1, -1, 1, 1);
				hero.hp[0] = hero.hp[1];
				hero.mp[0] = hero.mp[1];
				// Each row: required level, then the entries unlocked at that level.
				byte[][] unlockRows = { new byte[] { (byte) 10, (byte) 2, (byte) 8, (byte) 20 }, new byte[] { (byte) 15, (byte) 13 }, new byte[] { (byte) 20, (byte) 0, (byte) 6, (byte) 7 }, new byte[] { (byte) 25, (byte) 16, (byte) 22 }, new byte[] { (byte) 30, (byte) 4, (byte) 5, (byte) 3 }, new byte[] { (byte) 35, (byte) 1, (byte) 14 } };
				for (int i = 0; i < unlockRows.length; i++) {
					if (player.level[0] >= unlockRows[i][0]) {
						for (int j = 1; j < unlockRows[i].length; j++) {
							if (indexOfByte(unlockRows[i][j], buyList) < 0) {
								buyList = updateByteList(buyList, unlockRows[i][j], 1, 0);
								stateValues[23] = 1;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Example: level 1 needs 63 and level 10 needs 1260.
	 */
	private static int experienceForLevel(int level) { return level + 50 + level * level * 12; }

	/**
	 * index must be 0–8.
	 */
	private static int magicCost(int index) {
		int[] costs = new int[]{10, 20, 30, 10, 20, 30, 10, 20, 30};
		return costs[index];
	}

	/**
	 * level must be 0–8.
	 */
	private static int magicDrain(int level) {
		int[] damageLevels = new int[]{0, 0, 0, 1, 3, 5, 2, 6, 10};
		return damageLevels[level];
	}

	/**
	 * Places up to three arrows from the cached data at tile coordinates times 20, choosing frames
	 * 60–63 by each entry's third byte, and clears the unused slots. The data is dropped
	 * afterwards, so every call reads the file again.
	 */
	private void loadStage() {
		if (this.arrowData == null) { this.arrowData = GameUtils.readByte4D("/data/data/arrow.mid"); }
		int[] arrowFrames = new int[]{60, 61, 62, 63};
		for (int i = 0; i < 3; i++) {
			if (i < arrowData[currentMap][subStage].length) { setActorFrame(effectSprite, i, arrowFrames[arrowData[currentMap][subStage][i][2]], arrowData[currentMap][subStage][i][0] * 20, arrowData[currentMap][subStage][i][1] * 20, 1, 26, 1, 1, -1, 0, 0); }
			else { setActorFrame(effectSprite, i, 0, 0, 0, 1, 26, 1, 0, -1, 0, 0); }
		}
		arrowData = null;
	}

	private void spawnUnit(int slot, int col, int row, int roleId) {
		byte facing;
		// Roles 10 and 11 spawn only while this tile's spawnFlags entry is 0; every other role
		// always spawns.
		if (this.enemies.length > 0 && (((roleId == 10 || roleId == 11) && spawnFlags[currentMap][subStage] == 0) || (roleId != 10 && roleId != 11))) {
			loadRoleAnimation(roleId);
			loadImages(roleId);
			if (player.posX >= col * tileWidth) { facing = 1; }
			else { facing = 2; }
			enemies[slot] = (Monster) spawnUnit(roleId, facing, col * tileWidth, row * tileHeight, 0, 0, 0, 0, 0);
			enemies[slot].tileX = col;
			enemies[slot].tileY = row;
			// That special spawn gets a fivefold pool, filled to the full amount, and turns the
			// selector on.
			if ((roleId == 10 || roleId == 11) && spawnFlags[currentMap][subStage] == 0) {
				enemies[slot].hp[1] = enemies[slot].hp[1] * 5;
				enemies[slot].hp[0] = enemies[slot].hp[1];
				vars[4] = 1;
				vars[53] = 0;
				drawSelector(this.vars[4]);
			}
		}
	}

	/**
	 * Picks the first encounter whose [0][0] equals subStage and rejects it when row 1 column 6 is
	 * non-zero. Each later row gives the role, tile position and last spawnUnit argument of one
	 * enemy, and the enemies are confined to the frame offsets inset by one tile.
	 */
	private void loadEncounter() {
		vars[22] = -1;
		if (encounters[currentMap].length > 0) {
			int i = 0;
			while (true) {
				if (i >= encounters[currentMap].length) {
					break;
				}
				if (subStage == encounters[currentMap][i][0][0]) {
					vars[22] = (short) i;
					break;
				}
				i++;
			}
			if (vars[22] < 0 || encounters[currentMap][vars[22]][1][6] != 0) {
				vars[22] = -1;
			} else {
				vars[71] = 1;
				vars[45] = 0;
				vars[54] = 0;
				enemies = new Monster[encounters[currentMap][vars[22]].length - 1];
				scratchBox = getRoomBox(subStage);
				for (int slot = 0; slot < enemies.length; slot++) {
					byte roleId = encounters[currentMap][vars[22]][slot + 1][1];
					loadRoleAnimation(roleId);
					loadImages(roleId);
					enemies[slot] = (Monster) spawnUnit(roleId, player.posX >= encounters[currentMap][vars[22]][slot + 1][13] * tileWidth ? (byte) 1 : (byte) 2, encounters[currentMap][vars[22]][slot + 1][13] * tileWidth, encounters[currentMap][vars[22]][slot + 1][14] * tileHeight, scratchBox[0] + tileWidth, scratchBox[1] - tileHeight, scratchBox[2] - 2 * tileWidth, scratchBox[3] - 2 * tileHeight, encounters[currentMap][vars[22]][slot + 1][15] - 5);
					if (enemies[slot].typeId == 14) {
						loadRoleAnimation(25);
					}
					if (roleId == 15 && encounters[currentMap][vars[22]][1][0] == 0) {
						Monster.setScriptId(enemies[slot], (byte) 11);
					}
					// Column 10 equal to 1 adds column 12 inactive sub-units of role column 11,
					// each created at the origin.
					if (encounters[currentMap][vars[22]][slot + 1][10] == 1) {
						loadRoleAnimation(encounters[currentMap][vars[22]][slot + 1][11]);
						loadImages(encounters[currentMap][vars[22]][slot + 1][11]);
						enemies[slot].parts = new Monster[encounters[currentMap][vars[22]][slot + 1][12]];
						for (int j = 0; j < enemies[slot].parts.length; j++) {
							enemies[slot].parts[j] = (Monster) spawnUnit(encounters[currentMap][vars[22]][slot + 1][11], (player.posX >= 0 * tileWidth ? (byte) 1 : (byte) 2), 0 * tileWidth, 0 * tileHeight, 0, 0, 0, 0, 0);
							enemies[slot].parts[j].active = false;
						}
					}
				}
				vars[4] = 1;
				drawSelector(this.vars[4]);
			}
		}
		this.pending = false;
	}

	/**
	 * Type 0 clears all four state slots. Candidate 0 stores type and sets vars[20] to -4 for
	 * an odd type or 4 for an even one. Candidate 1 acts only while vars[21] is 0.
	 */
	private void shakeScreen(int candidate, int type) {
		if (type == 0) {
			vars[9] = 0;
			this.vars[21] = 0;
			this.vars[19] = 0;
			this.vars[20] = 0;
			return;
		}
		if (candidate == 0) {
			vars[21] = (short) type;
			vars[19] = 0;
			if (vars[21] % 2 == 1) {
				vars[20] = -4;
			} else {
				vars[20] = 4;
			}
		} else if (candidate == 1 && vars[21] == 0) {
			vars[9] = 1;
			vars[19] = 0;
			vars[20] = 1;
		}
	}


    /*
 * Sets up levels, scatters ambient sprites, resets all progress for a new game and turns key
 * statuses into menu cursor moves, on top of the shared GameConfig state (vars, stage,
 * itemTable and the like). loadLevel and spawnAmbientNodes load a stage's sprite data and fill the
 * actor arrays. startNewGame rebuilds the hero and clears every progress table. processSelection and
 * scrollMinimap poll getStatus for key codes and write cursor positions into choices or into
 * vars[17] and vars[18]. The cursor for a menu lives at
 * choices[currentSlot][animFrames[currentSlot]], and modes[0] picks which list it walks.
 */
	/**
	 * The role animation and images for levelId are loaded before mapSprite is built with sprite
	 * index levelId and a 10 by 12 frameData grid.
	 */
	private void loadLevel(int levelId) {
		loadRoleAnimation(levelId);
		loadImages(levelId);
		mapSprite = new Actor();
		mapSprite.frameIndex = levelId;
		mapSprite.path = new int[10][12];
		// Runs before the two setActorFrame calls, which both place mapSprite frames at
		// (vars[13], vars[14]).
		updateHudPosition();
		setActorFrame(mapSprite, 0, 0, vars[13], vars[14], 1, levelId, 1, 1, -1, 2, 0);
		setActorFrame(mapSprite, 1, 1, vars[13], vars[14], 1, levelId, 1, 1, -1, 2, 0);
		// Level 49 sets vars[10] to 35 and every other level sets it to 0; vars[11] is
		// 35 either way.
		if (levelId == 49) {
			vars[10] = 35;
			vars[11] = 35;
		} else {
			vars[10] = 0;
			vars[11] = 35;
		}
		vars[99] = 0;
		
		markEventTriggered(159);
	}

	private void layoutEntities(Monster monster) {
		int index = 0;
		
		// With vars[24] set to 4, the loop covers part indices 0..5, so monster.parts needs
		// at least six entries.
		vars[24] = 4;
		for (index = 0; index < vars[24] + 2; index++) {
			// Only inactive parts are placed, and a null parts array skips every index.
			if (monster.parts == null || monster.parts[index].active) {
				continue;
			}
			// If the kind is not 12 to 15, scratchBox and anchor keep the values left by an earlier
			// iteration or call, because both are fields.
			if (monster.typeId == 12) {
				scratchBox = getRoomBox(subStage);
				anchor = randomizePosition(scratchBox);
			} else if (monster.typeId == 13 || monster.typeId == 14) {
				scratchBox = getBounds(monster);
				// The monster's box is moved by margin on both axes, and margin << 1 is added to
				// the width and height; with margin 8 the box grows by 16 each way.
				int margin = clampUnit(40);
				scratchBox[0] -= margin;
				scratchBox[1] += margin;
				scratchBox[2] += margin << 1;
				scratchBox[3] += margin << 1;
				anchor = randomizePosition(scratchBox);
			} else if (monster.typeId == 15) {
				// Builds a strip clampUnit(160) wide and 1 high, starting clampUnit(80) left of
				// the player and lying clampUnit(110) below the player.
				scratchBox[0] = player.posX - clampUnit(80);
				scratchBox[1] = player.posY + clampUnit(110);
				scratchBox[2] = clampUnit(160);
				scratchBox[3] = 1;
				anchor = randomizePosition(scratchBox);
			} 
			placeActor(monster.parts[index], monster.parts[index].frameIndex, anchor[0], anchor[1]);
			setActorVelocity(monster.parts[index], 0, 0);
			monster.parts[index].flags[1] = false;
			// Restores the part's first speed limit from the second before it is made collidable
			// again.
			monster.parts[index].hp[0] = monster.parts[index].hp[1];
			pushInt(monster.parts[index].history, 1);
			monster.parts[index].collidable = true;
			setScriptPosition(monster.parts[index], 7, 0);
			// The bounds are recomputed for the part itself, so the effect frame is drawn half the
			// part's height below its y.
			scratchBox = getBounds(monster.parts[index]);
			setActorFrame(monster.parts[index], 0, 65, monster.parts[index].posX, monster.parts[index].posY + scratchBox[3] / 2, 1, 26, 1, 1, -1, 0, 1);
		}
	}

	private void buildSpawnPoints() {
		int index = 0;
		
		// Each spawn record in layer4Data[0] takes three entries and only the first two are read,
		// as tile column and row; integer division drops any incomplete record at the end.
		hazards = new Actor[layer4Data[0].length / 3];
		for (index = 0; index < hazards.length; index++) {
			hazards[index] = new Actor();
			// Tile units are converted at 20 pixels each, so a record {3, 5, x} gives the point
			// (60, 100).
			hazards[index].posX = layer4Data[0][index * 3] * 20;
			hazards[index].posY = layer4Data[0][index * 3 + 1] * 20;
		}
	}

	private void drawSelector(int index) {
		setActorFrame(effectSprite, 10, 76, 0, 0, 1, 26, 1, index, -1, 0, 0);
		// The second frame is shifted right by the width of the current room, times scaleX; the
		// size index is found at roomTable[currentMap][subStage << 2] and doubled to index
		// mapLayout.
		setActorFrame(effectSprite, 11, 76, mapLayout[roomTable[currentMap][subStage << 2] << 1] * scaleX, 0, 1, 26, 1, index, -1, 0, 0);
	}

	private void spawnAmbientNodes() {
		int index = 0;
		
		// A stage change empties both ambient arrays and unloads the layer and sprite images of
		// every mapped stage, so only the new stage's data is loaded below.
		if (lastMap != currentMap) {
			ambientNodes = new Actor[0];
			ambientEffects = new Actor[0];
			for (index = 0; index < stageMaps.length; index++) if (stageMaps[index] >= 0) {
				releaseRoleAnimation(stageMaps[index]);
				releaseSpriteImages(stageMaps[index]);
			}
		}
		
		// A negative map entry means no ambient sprites; the arrays then stay empty after a stage
		// change or keep their old contents otherwise, and the same holds for a motionMode other
		// than 0 to 4.
		if (stageMaps[tmpMap] >= 0) {
			loadRoleAnimation(stageMaps[tmpMap]);
			loadImages(stageMaps[tmpMap]);
			
			if (motionMode == 1) {
				ambientNodes = new Actor[30];
				for (index = 0; index < ambientNodes.length; index++) {
					// Thirty nodes scatter over the camera area, each with a random animation and
					// a horizontal speed of 10 plus a small random signed change.
					ambientNodes[index] = createNode(stageMaps[tmpMap], cameraPos[0] + randomBelow(320), cameraPos[1] + randomBelow(200), randomBelow(roleActions[stageMaps[tmpMap]].length), 0, 0);
					ambientNodes[index].actionFrame = randomBelow(roleActions[stageMaps[tmpMap]][0].length - 1);
					ambientNodes[index].dirs[0] = 10 + randomSigned(3);
				}
				// spawnPoints holds column and row pairs, so a list of 8 values gives 4 effect
				// nodes, each placed at a random x inside its 20-pixel tile using animation 4.
				ambientEffects = new Actor[spawnPoints.length / 2];
				for (index = 0; index < ambientEffects.length; index++) {
					ambientEffects[index] = createNode(stageMaps[tmpMap], spawnPoints[index << 1] * 20 + randomBelow(20), spawnPoints[(index << 1) + 1] * 20, 4, 1, 0);
					ambientEffects[index].actionFrame = randomBelow(roleActions[stageMaps[tmpMap]][4].length - 1);
				}
			} else if (motionMode == 0 || motionMode == 3 || motionMode == 4) {
				int count = 0;
				
				// Layout 0 uses 6 drifting nodes and layouts 3 and 4 use 15; none of them use
				// effect nodes.
				switch (motionMode) {
				case 0:
					count = 6;
					break;
				case 3:
				case 4:
					count = 15;
					break;
				}
				ambientNodes = new Actor[count];
				for (index = 0; index < ambientNodes.length; index++) {
					ambientNodes[index] = createNode(stageMaps[tmpMap], cameraPos[0] + randomBelow(320), cameraPos[1] + randomBelow(200), 0, 0, 0);
					ambientNodes[index].actionFrame = randomBelow(roleActions[stageMaps[tmpMap]][0].length - 1);
					ambientNodes[index].dirs[0] = randomSigned(3);
				}	
				ambientEffects = new Actor[0];
			} else if (motionMode == 2) {
				ambientNodes = new Actor[6];
				for (index = 0; index < ambientNodes.length; index++) {
					// Nodes use random animations from 0 to 3, drift sideways and get the extra
					// vertical speed 4 + randomBelow(5).
					ambientNodes[index] = createNode(stageMaps[tmpMap], cameraPos[0] + randomBelow(320), cameraPos[1] + randomBelow(200), randomBelow(4), 0, 0);
					ambientNodes[index].actionFrame = randomBelow(roleActions[stageMaps[tmpMap]][0].length - 1);
					ambientNodes[index].dirs[0] = randomSigned(3);
					ambientNodes[index].dirs[1] = 4 + randomBelow(5);
				}
				ambientEffects = new Actor[4];
				for (index = 0; index < ambientEffects.length; index++) {
					// The four effect nodes alternate animations 4 and 5 by index parity, and the
					// frame range is read from that same animation.
					ambientEffects[index] = createNode(stageMaps[tmpMap], cameraPos[0] + randomBelow(320), cameraPos[1] + randomBelow(200), 4 + index % 2, 0, 0);
					ambientEffects[index].actionFrame = randomBelow(roleActions[stageMaps[tmpMap]][4 + index % 2].length - 1);
					ambientEffects[index].dirs[0] = 1 + randomBelow(2);
				}
			} 
		}
	}

	/**
	 * Requests a redraw, clears busy, sets action 7 and mode 0, starts a flash and restarts the
	 * script at its first entry; scrollMinimap's cancel path sets the same action and mode but neither
	 * flashes nor restarts the script.
	 */
	private void startTeleport() {
		inputLocked = true;
		busy = false;
		pushInt(screenStates, 7);
		pushByte(modes, 0);
		startFlash(2, 16, 2);
		targetLevel = menuChoice[0];
	}

	private void resetPlayerState() {
		// New arrays are zero-filled, so every slot's page and every cursor go back to their first
		// entries.
		animFrames = new byte[5];
		currentSlot = 0;
		choices = new byte[5][4][3];
		menuPhase = 0;
	}

	private void startNewGame() {
		// The old stage is stored first so a later spawnAmbientNodes sees lastMap != currentMap.
		lastMap = currentMap;
		currentMap = 0;
		subStage = 0;
		// The hero spawns at the spawn cell times 3, and the fixed starting stats are written
		// after spawnUnit.
		player = (PlayerState)spawnUnit(0, (byte)1, spawnCol * 3, spawnRow * 3, 0, mapWidth, mapHeight, mapWidth, 1);
		player.exp[0] = 0;
		player.exp[1] = experienceForLevel(player.level[0]);
		
		player.hp[0] = player.hp[1] = 350;
		player.attack[0] = 20;
		player.defense[0] = 10;
		player.mp[0] = player.mp[1] = 100;
		player.level[0] = 1;
		player.gold[0] = 1000;
		player.jobClass = 1;
		
		// Every slot is reset before row 0 is filled with the starting item, so only row 0 holds
		// data.
		for (int index = 0; index < partyData.length; index++) {
			resetSlot(index);
		}
		partyData[0][0] = 1;
		partyData[0][1] = 6;
		partyData[0][2] = 4;
		partyData[0][3] = 1;
		partyData[0][4] = 10;
		partyData[0][5] = 1;
		partyData[0][6] = 7;
		partyData[0][7] = 1;
		partyData[0][8] = 16;
		expPoints[0] = 0;
		player.currentAction = 0;
		
		changeLevel(0);
		roleData = new byte[] {0};
		for (int index = 0; index < weaponPower.length; index++) weaponPower[index] = 0;
		// The first ammo count is the price of item type partyData[0][1] (6) divided by 20; a
		// price of 400 would give 20.
		weaponPower[0] = baseStats[partyData[0][1]][0] / 20;
		
		for (int index = 0; index < encounters.length; index++) {
			if (encounters[index].length > 0) {
				for (int j = 0; j < encounters[index].length; j++) {
					// k starts at 1, so entry 0 of each group is left alone while fields 0 and 6
					// of the others are cleared.
					for (int k = 1; k < encounters[index][j].length; k++) {
						encounters[index][j][k][0] = 0;
						encounters[index][j][k][6] = 0;
					}
				}
			}
		}
		
		for (int index = 0; index < expPoints.length; index++) expPoints[index] = 0;
		for (int index = 0; index < itemCounts.length; index++) itemCounts[index] = 0;
		
		int[] table = new int[500];
		unpackTableBytes(table, 0, tileData);
		unpackCounterBytes(table, 0, waveTable);
		for (int i = 0; i < spawnFlags.length; i++) for (int j = 0; j < spawnFlags[i].length; j++) spawnFlags[i][j] = 0;
		heldItems = new byte[] {12};
		// itemCounts is cleared again here, so after this line only the starting skill 12 is
		// flagged.
		for (int index = 0; index < itemCounts.length; index++) itemCounts[index] = 0;
		itemCounts[heldItems[0]] = 1;
		buyList = new byte[] {12, 15, 17, 18};
		stockList = new byte[] {12};
		
		joinBuffers();
		
		for (int index = 0; index < stateValues.length; index++) {
			// Entries 1..9 start at 22500 (150 * 150) and all others at 0.
			if (index >= 1 && index <= 9) stateValues[index] = 150 * 150;
			else stateValues[index] = 0;
		}
		for (int index = 0; index < eventTable.length; index++) {
			// Marks 70..87 and 94..115 start enabled (1) and the rest start at -1.
			if ((index >= 70 && index <= 87) || (index >= 94 && index <= 115)) {
				eventTable[index][0] = 1;
			} else eventTable[index][0] = -1;
		}
		for (int index = 0; index < enchantTable.length; index++) {
			if (index == 0 || index == 6 || index == 12) enchantTable[index][0] = 1;
			else enchantTable[index][0] = 0;
		}
		playTime = new int[] {0, 0, 1000};
		killCount = new int[] {0, 100000};
		for (int i = 0; i < flagRows.length; i++) for (int j = 0; j < flagRows[i].length; j++) {
			// Rows 0 and 1 get both columns 0 and 1 set, row 2 only column 1, and everything else
			// is 0.
			if ((i >= 0 && i <= 2 && j == 1) || (i >= 0 && i <= 1 && j == 0)) flagRows[i][j] = 1;
			else flagRows[i][j] = 0;
		}
		for (int i = 0; i < explorePercent.length; i++) explorePercent[i] = 0;
		for (int index = 0; index < enabledBytes.length; index++) if (index == 0) enabledBytes[index] = 1;
			else enabledBytes[index] = 0;
		
		for (int i = 0; i < mapObjects.length; i++) {
			if (mapObjects[i].length > 0) {
				for (int j = 0; j < mapObjects[i].length; j++) {
					if (mapObjects[i][j].length > 0) {
						// As with encounters, entry 0 of each group is skipped and only field 3 is
						// cleared.
						for (int k = 1; k < mapObjects[i][j].length; k++) mapObjects[i][j][k][3] = 0;
					}
				}
			}
		}
	}

	private void processSelection() {
		// Keys are only handled on every fourth call; when called each tick, ticks 0, 4, 8 and so
		// on read them.
		if (animStep == 0) {
			byte[] items = null, slotIds = null, dirs = null;
			// mode 0: list scrolls up/down, 1: slots switch left/right, 2: both, 3: any key cycles the entry
			int mode = -1, step = 0;
			
			// step is the visible window length for list scrolling, and it stays 0 where no case
			// sets it.
			switch (modes[0]) {
			case 1:
				if (menuPhase == 0 && vars[73] == 1) {
					if (vars[34] > 0) dirs = titleMenu;
					else dirs = shortTitleMenu;
					mode = 3;
				}
				break;
			case 2:
				items = pauseMenuEntries;
				mode = 0;
				break;
			case 11:
				switch (itemKinds[currentSlot]) {
				case 21:
					slotIds = itemKinds;
					mode = 1;
					break;
				case 22:
					if (animFrames[currentSlot] == 0) {
						items = roleData;
						slotIds = itemKinds;
						mode = 2;
						step = 1;
					}
					break;
				case 23:
					if (animFrames[currentSlot] == 0) {
						items = heldItems;
						slotIds = itemKinds;
						mode = 2;
						step = 3;
					}
					break;
				case 24:
					items = enchantIds;
					slotIds = itemKinds;
					mode = 2;
					step = 3;
					break;
				case 25:
					items = codexPages;
					slotIds = itemKinds;
					mode = 2;
					step = 3;
					break;
				}
				break;
			case 12:
				switch (shopPages[currentSlot]) {
				case 27:
					if (animFrames[currentSlot] == 0 && menuPhase == 0) {
						items = buyList;
						mode = 2;
						step = 3;
						slotIds = shopPages;
					}
					break;
				case 28:
					if (animFrames[currentSlot] == 0 && menuPhase == 0) {
						items = sellList;
						mode = 2;
						step = 3;
						slotIds = shopPages;
					}
					break;
				}
				break;
			case 28:
				if (animFrames[currentSlot] == 0 && menuPhase == 0) {
					items = hitBytes;
					mode = 0;
					step = 3;
				}
				if (animFrames[currentSlot] == 1) {
					items = enchantIds;
					mode = 0;
					step = 3;
				}
				break;
			case 32:
				if (animFrames[currentSlot] == 0) {
					items = choiceOffsets;
					mode = 0;
				}
				break;
			}
			if ((mode == 0 || mode == 2) && items.length > 0) {
				if (items != null) {
					if (getStatus(-1) == 1 || getStatus(116) == 1) {
						// Moving back from the top wraps to the last item: with 5 items and step
						// 3, [0]=4, [2]=2 and [1]=2, so the last three rows show with the cursor
						// on the bottom one.
						if (choices[currentSlot][animFrames[currentSlot]][0] > 0) {
							choices[currentSlot][animFrames[currentSlot]][0] --;
							if (choices[currentSlot][animFrames[currentSlot]][1] > 0) choices[currentSlot][animFrames[currentSlot]][1] --;
							else choices[currentSlot][animFrames[currentSlot]][2] --;
						} else {
							choices[currentSlot][animFrames[currentSlot]][0] = (byte)(items.length - 1);
							choices[currentSlot][animFrames[currentSlot]][2] = (byte)(items.length < step ? 0 : items.length - step);
							choices[currentSlot][animFrames[currentSlot]][1] = (byte)(choices[currentSlot][animFrames[currentSlot]][0] - choices[currentSlot][animFrames[currentSlot]][2]);
						}
						renderer.updateScroll();
					}
					
					if (getStatus(-2) == 1 || getStatus(98) == 1) {
						// Moving forward lowers the cursor within the window until row step - 1,
						// then scrolls the window; from the last item everything wraps to 0.
						if (choices[currentSlot][animFrames[currentSlot]][0] < items.length - 1) {
							choices[currentSlot][animFrames[currentSlot]][0] ++;
							if (choices[currentSlot][animFrames[currentSlot]][1] < step - 1) choices[currentSlot][animFrames[currentSlot]][1] ++;
							else choices[currentSlot][animFrames[currentSlot]][2] ++;
						} else {
							choices[currentSlot][animFrames[currentSlot]][0] = 0;
							choices[currentSlot][animFrames[currentSlot]][1] = 0;
							choices[currentSlot][animFrames[currentSlot]][2] = 0;
						}
						renderer.updateScroll();
					}
				}
			}
			if ((mode == 1 || mode == 2) && slotIds.length > 0) {
				if (slotIds != null) {
					if (getStatus(-3) == 1 || getStatus(102) == 1) {
						// Slot changes wrap at both ends of slotIds.
						if (currentSlot > 0) currentSlot --;
						else currentSlot = (byte)(slotIds.length - 1);
						
						// Entering a slot of kind 22 moves the cursor to indexOfByte's result and
						// clamps the window top so it fits inside roleData: with 5 roles, step 1
						// and index 4, the top is 4 and the row is 0.
						if (modes[0] == 11 && itemKinds[currentSlot] == 22) {
							choices[currentSlot][animFrames[currentSlot]][0] = (byte)indexOfByte(player.currentAction, roleData);
							choices[currentSlot][animFrames[currentSlot]][2] = (byte)(roleData.length < step ? 0 : (choices[currentSlot][animFrames[currentSlot]][0] >= roleData.length - step ? roleData.length - step : choices[currentSlot][animFrames[currentSlot]][0]));
							choices[currentSlot][animFrames[currentSlot]][1] = (byte)(choices[currentSlot][animFrames[currentSlot]][0] - choices[currentSlot][animFrames[currentSlot]][2]);
							
							// The role picked on page 0 chooses which skillTable row is copied
							// into the prizeIds frames of tileImages[24], and the cursor sprite
							// is rebuilt to show it.
							vars[46] = choices[currentSlot][0][0];
							for (int j = 0; j < prizeIds.length; j++) {
								tileImages[24][prizeIds[j]] = tileImages[24][skillTable[partyData[roleData[(int)vars[46]]][1]][j]];
							}
							
							setActorFrame(cursor, 11, 52, vars[13], vars[14], 1, 24, 1, 1, -1, 2, 0);
						}
						renderer.updateScroll();
					}
					
					if (getStatus(-4) == 1 || getStatus(104) == 1) {
						if (currentSlot < slotIds.length - 1) currentSlot ++;
						else currentSlot = 0;
						
						if (modes[0] == 11 && itemKinds[currentSlot] == 22) {
							choices[currentSlot][animFrames[currentSlot]][0] = (byte)indexOfByte(player.currentAction, roleData);
							choices[currentSlot][animFrames[currentSlot]][2] = (byte)(roleData.length < step ? 0 : (choices[currentSlot][animFrames[currentSlot]][0] >= roleData.length - step ? roleData.length - step : choices[currentSlot][animFrames[currentSlot]][0]));
							choices[currentSlot][animFrames[currentSlot]][1] = (byte)(choices[currentSlot][animFrames[currentSlot]][0] - choices[currentSlot][animFrames[currentSlot]][2]);
							
							vars[46] = choices[currentSlot][0][0];
							for (int j = 0; j < prizeIds.length; j++) {
								tileImages[24][prizeIds[j]] = tileImages[24][skillTable[partyData[roleData[(int)vars[46]]][1]][j]];
							}
							
							setActorFrame(cursor, 11, 52, vars[13], vars[14], 1, 24, 1, 1, -1, 2, 0);
						}
						renderer.updateScroll();
					}
				}
			}
			if (mode == 3 && dirs.length > 0) {
				if (dirs != null) {
					// In mode 3 all four directions cycle [0] through dirs, wrapping at both ends.
					if (getStatus(-1) == 1 || getStatus(116) == 1 || getStatus(-3) == 1 || getStatus(102) == 1) {
						if (choices[currentSlot][animFrames[currentSlot]][0] > 0) choices[currentSlot][animFrames[currentSlot]][0] --;
						else choices[currentSlot][animFrames[currentSlot]][0] = (byte)(dirs.length - 1);
					}
					
					if (getStatus(-2) == 1 || getStatus(98) == 1 || getStatus(-4) == 1 || getStatus(104) == 1) {
						if (choices[currentSlot][animFrames[currentSlot]][0] < dirs.length - 1) choices[currentSlot][animFrames[currentSlot]][0] ++;
						else choices[currentSlot][animFrames[currentSlot]][0] = 0;
					}
					// This runs even with no key pressed, so [2] equals [1] whenever the value did
					// not change.
					choices[currentSlot][animFrames[currentSlot]][2] = choices[currentSlot][animFrames[currentSlot]][1];
					choices[currentSlot][animFrames[currentSlot]][1] = dirs[choices[currentSlot][animFrames[currentSlot]][0]];
				}
			}
		}

		// The counter advances on every call, whether or not keys were handled.
		if ((++animStep) >= 4) animStep = 0;
	}

	private void returnToTitle() {
		stateValues[10] ++;
		// The counter wraps to 0 when it reaches getMarchFrame(); with 4 it goes 3, then 0.
		stateValues[10] = stateValues[10] >= getMarchFrame() ? 0 : stateValues[10];
		pushInt(screenStates, 38);
		stopMusic();
		frameCounters[2] = 0;
	}

	private void scrollMinimap() {
		// Because of the else-if chain, only one direction applies per call, and each value is
		// clamped to 0..maxLimits for the current stage.
		if (getStatus(116) == 1 || getStatus(-1) == 1) {
			if (vars[18] < maxLimits[currentMap][0]) vars[18] ++;
		} else if (getStatus(98) == 1 || getStatus(-2) == 1) {
			if (vars[18] > 0) vars[18] --;
		} else if (getStatus(102) == 1 || getStatus(-3) == 1) {
			if (vars[17] > 0) vars[17] --;
		} else if (getStatus(104) == 1 || getStatus(-4) == 1) {
			if (vars[17] < maxLimits[currentMap][1]) vars[17] ++;
		}
		
		// Any of the three cancel codes returns to action 7 and mode 0 and clears every key
		// status.
		if (getStatus(-7) == 1 || getStatus(109) == 1 || getStatus(-11) == 1) {
			pushInt(screenStates, 7);
			pushByte(modes, 0);
			busy = false;
			resetStatuses();
		}
	}

	public final int buyPrice(byte index, int level) {
		int value = 0;
		
		// For index from 3 to 7, level is ignored and stateValues[index + 8] is scaled by
		// {200, 200, 100, 100, 1000}[index - 3]; index = 5 gives buyPrices[5] + stateValues[13] * 100.
		if (index >= 3 && index <= 7) {
			int[] multipliers = {200, 200, 100, 100, 1000};
			value = buyPrices[index] + stateValues[index + 11 - 3] * multipliers[index - 3];
		} else {
			value = buyPrices[index] * level;
		}
			
		// itemCounts[1] halves the result by integer division, so 205 becomes 102.
		if (itemCounts[1] == 1) value /= 2;
		
		return value;
	}

	public final int sellPrice(int kind, byte index, int level) {
		int value = 0;
		
		if (kind == 0) {
			// For non-negative prices the shift halves and rounds down before multiplying: a price
			// of 15 at level 3 gives 7 * 3 = 21.
			value = (buyPrices[index] >> 1) * level;
		} else if (kind == 1) {
			// Here index is a partyData row, and the price for its item type is multiplied before
			// dividing by 12: 30 * 4 / 12 = 10. Any kind other than 0 or 1 returns 0.
			value = buyPrices[18 + partyData[index][1]] * partyData[index][2] / 12;
		}
		
		return value;
	}


    /**
 * Applies item pickups and consumable use to the player and inventory state inherited from
 * GameConfig, and computes item value and progress totals. applyItemEffect routes an item id by
 * range into count counters, the sorted heldItems/stockList lists, the slot table, or the
 * player's attack, defense, health, energy, experience and money. The lists stay ordered by
 * getTableField keys through updateByteList and updateSlotList. updateSlotList reports the slot row
 * it used through vars[12] and vars[78], so applyItemEffect must call it before reading either.
 * useConsumable then spends counters, clamps the player's stats and drops empty entries from
 * stockList.
 */
    /**
     * Worked example: level 5, a rarity that maps to bonus 2, and class 1 (rate 50) give (5 + 2) *
     * 50 / 2 = 175.
     */
    public final int calculateValue(final int unit, final int level) {

        final int rarity = GameScreen.rarityColor(unit);

        // Three specific values returned by rarityColor map to bonuses 1 to 3, and every other
        // value maps to 0.
        int bonus = 0;
        switch (rarity) {
            default: {
                bonus = 0;
                break;
            }
            case 4044011: {
                bonus = 2;
                break;
            }
            case 6674541: {
                bonus = 1;
                break;
            }
            case 11689977: {
                bonus = 3;
                break;
            }
        }

        final int classId = this.weaponTypeTable[unit][0];

        // Any class outside 0 to 2 keeps the rate at 0, so the value comes out as 0 whatever the
        // level.
        int rate = 0;
        switch (classId) {
            case 2: {
                rate = 40;
                break;
            }
            case 1: {
                rate = 50;
                break;
            }
            case 0: {
                rate = 60;
                break;
            }
        }

        return (level + bonus) * rate / 2;
    }

    /**
     * A column-0 value of 0 marks the row as free, which is what updateSlotList looks for when it
     * adds an entry. Columns 3 to 8 are set to -1 and column 2 to 1.
     */
    private void resetSlot(final int row) {
        this.partyData[row][0] = 0;
        this.partyData[row][1] = 0;
        this.partyData[row][2] = 1;
        this.partyData[row][3] = -1;
        this.partyData[row][4] = -1;
        this.partyData[row][5] = -1;
        this.partyData[row][6] = -1;
        this.partyData[row][7] = -1;
        this.partyData[row][8] = -1;
        this.expPoints[row] = 0;
    }

    /**
     * Returns a new index array into rows rather than changing the given one. Mode 0 removes the
     * entry at slot id and frees that row. Mode 1 adds the type id in a newly claimed row, ordered
     * by getTableField kind 3 of each row's column 1.
     */
    private byte[] updateSlotList(final byte[] list, final byte[][] rows, final int mode, final int id) {
        byte[] updated = null;
        if (mode == 0)                    //remove
        {
            updated = new byte[list.length - 1];
            final int position = this.indexOfByte((byte) id, list);
            // j defaults to the last position, or stops at the first listed row that is already
            // free. Entries after the removed position are shifted down only up to j.
            int j = list.length - 1;
            for (int i = 0; i < list.length; ++i) {
                if (rows[list[i]][0] == 0) {
                    j = i;
                    break;
                }
            }
            for (int k = 0; k < position; ++k) {
                updated[k] = list[k];
            }
            for (int l = position; l < j; ++l) {
                updated[l] = list[l + 1];
            }
            this.resetSlot(id);
        } else if (mode == 1)                                            //add
        {
            // When the list is full, nothing changes and vars[78] = -1 tells the caller no row was
            // claimed.
            if (list.length >= maxListSize) {
                vars[78] = -1;
                return list;
            }

            // Claims the first row whose column 0 is 0. If every row is in use, vars[12] keeps its
            // previous value.
            for (int row = 0; row < rows.length; ++row)            //get free slot
            {
                if (rows[row][0] == 0) {
                    vars[12] = (short) row;
                    break;
                }
            }

            updated = new byte[list.length + 1];
            // The insertion point defaults to the end. It becomes 0 when the new key is smaller
            // than a listed key, or lands between two used neighbours whose keys bracket it.
            int insertAt = list.length;
            final int length = list.length;
            for (int i = 0; i < list.length; ++i) {
                if (this.getTableField(id, 3) < this.getTableField(rows[list[i]][1], 3)) {
                    insertAt = 0;
                    break;
                }
                if (rows[list[i]][0] == 1 && i != list.length - 1 && this.getTableField(id, 3) >= this.getTableField(rows[list[i]][1], 3) && this.getTableField(id, 3) < this.getTableField(rows[list[i + 1]][1], 3)) {
                    insertAt = i + 1;
                    break;
                }
            }
            for (int k = 0; k < insertAt; ++k) {
                updated[k] = list[k];
            }
            for (int l = length; l > insertAt; --l) {
                updated[l] = list[l - 1];
            }
            // The claimed row is reset, marked used, and tagged with type id. vars[78] echoes the
            // row so callers can tell success from the full case.
            updated[insertAt] = (byte) vars[12];
            this.resetSlot(vars[12]);
            rows[vars[12]][0] = 1;
            rows[vars[12]][1] = (byte) id;
            vars[78] = vars[12];
        }
        return updated;
    }

    /**
     * Byte counterpart of updateIntList, with the same rules: a missing id on remove or a
     * duplicate on add returns the original array unchanged.
     */
    private byte[] updateByteList(final byte[] list, final int id, final int mode, final int kind) {
        byte[] updated = null;
        int position = list.length;
        final int length = list.length;
        if (mode == 0)                    //remove
        {
            updated = new byte[list.length - 1];
            for (int i = 0; i < list.length; ++i) {
                if (list[i] == id) {
                    position = i;
                    break;
                }
            }
            if (position == list.length) {
                return list;
            }
            for (int j = 0; j < position; ++j) {
                updated[j] = list[j];
            }
            for (int k = position; k < updated.length; ++k) {
                updated[k] = list[k + 1];
            }
        } else    //add, kept sorted by getTableField
        {
            updated = new byte[list.length + 1];
            for (int l = 0; l < list.length; ++l) {
                if (id == list[l]) {
                    return list;
                }
                if (this.getTableField(id, kind) < this.getTableField(list[l], kind)) {
                    position = l;
                    break;
                }
                if (l == list.length - 1 && this.getTableField(id, kind) > this.getTableField(list[l], kind)) {
                    position = l + 1;
                    break;
                }
                if (this.getTableField(id, kind) > this.getTableField(list[l], kind) && this.getTableField(id, kind) < this.getTableField(list[l + 1], kind)) {
                    position = l + 1;
                    break;
                }
            }
            for (int i = 0; i < position; ++i) {
                updated[i] = list[i];
            }
            for (int j = length; j > position; --j) {
                updated[j] = list[j - 1];
            }
            updated[position] = (byte) id;
        }
        return updated;
    }

    /**
     * Returns a new array with the id removed (mode == 0) or inserted (otherwise) in ascending order
     * of getTableField(id, kind). An empty array on add gets id at position 0, because the search
     * loop never runs and the copy loops do nothing.
     */
    private int[] updateIntList(final int[] list, final int id, final int mode, final int kind) {
        int[] updated = null;
        int position = list.length;
        final int length = list.length;
        if (mode == 0)                    //remove
        {
            updated = new int[list.length - 1];
            for (int i = 0; i < list.length; ++i) {
                if (list[i] == id) {
                    position = i;
                    break;
                }
            }
            // The id was not found, so the array comes back as given. The preallocated shorter
            // array is discarded.
            if (position == list.length) {
                return list;
            }
            for (int j = 0; j < position; ++j) {
                updated[j] = list[j];
            }
            for (int k = position; k < updated.length; ++k) {
                updated[k] = list[k + 1];
            }
        } else    //add, kept sorted by getTableField
        {
            updated = new int[list.length + 1];
            // The scan stops at the first element whose key is larger (insert before it), at the
            // last element when the new key is larger (append), or between two neighbours that
            // bracket the new key.
            for (int l = 0; l < list.length; ++l) {
                if (id == list[l]) {
                    return list;
                }
                if (this.getTableField(id, kind) < this.getTableField(list[l], kind)) {
                    position = l;
                    break;
                }
                if (l == list.length - 1 && this.getTableField(id, kind) > this.getTableField(list[l], kind)) {
                    position = l + 1;
                    break;
                }
                if (this.getTableField(id, kind) > this.getTableField(list[l], kind) && this.getTableField(id, kind) < this.getTableField(list[l + 1], kind)) {
                    position = l + 1;
                    break;
                }
            }
            for (int i = 0; i < position; ++i) {
                updated[i] = list[i];
            }
            for (int j = length; j > position; --j) {
                updated[j] = list[j - 1];
            }
            updated[position] = id;
        }
        return updated;
    }

    /**
     * id is the item id and amount the amount added. unused is never read.
     */
    private void applyItemEffect(final int id, int amount, final int unused) {
        if (id >= 0 && id <= 2)
        {
            this.heldItems = this.updateByteList(this.heldItems, id, 1, 0);
            this.itemCounts[id] += amount;
        }
        // Ids 8 and 12 to 17 go into both sorted lists and are capped at 999 when itemCounts[2] is
        // 1, otherwise at 10. For example, 8 held plus 5 picked up becomes 10.
        if ((id >= 12 && id <= 17) || id == 8)
        {
            this.heldItems = this.updateByteList(this.heldItems, id, 1, 0);
            this.stockList = this.updateByteList(this.stockList, id, 1, 0);
            this.joinBuffers();
            this.itemCounts[id] += amount;
            if (this.itemCounts[id] > ((this.itemCounts[2] == 1) ? 999 : 10)) {
                this.itemCounts[id] = ((this.itemCounts[2] == 1) ? 999 : 10);
            }
        }
        if (id >= 18 && id <= 27)
        {
            // The counters for 18 to 27 are rebuilt from scratch by tallying each listed slot's
            // type, so they always match the slot list.
            this.roleData = this.updateSlotList(this.roleData, this.partyData, 1, id - 18);
            for (int i = 18; i <= 27; ++i) {
                this.itemCounts[i] = 0;
            }
            for (int j = 0; j < this.roleData.length; ++j) {
                ++this.itemCounts[18 + this.partyData[this.roleData[j]][1]];
            }
            // Reads the row that updateSlotList just recorded in vars[12] and marks that type as
            // seen in enabledBytes; a full list (vars[78] -1) claimed none.
            if (vars[78] != -1 && this.enabledBytes[this.partyData[vars[12]][1]] == 0) {
                this.enabledBytes[this.partyData[vars[12]][1]] = 1;
            }
            // Event 111 fires once totalYield reaches 80, for example eight enabledBytes entries of
            // 1.
            if (this.totalYield() >= 80) {
                this.markEventTriggered(111);
            }
            this.joinBuffers();
        }
        if (id == 4)
        {
            this.player.attack[0] += 10;
        } else if (id == 5)
        {
            this.player.defense[0] += 5;
        } else if (id == 6)
        {
            this.player.hp[1] += 20;
        } else if (id == 7)
        {
            this.player.mp[1] += 10;
        } else if (id == 3)
        {
            // Experience is granted in chunks of at most 9999. For example, 25000 is given as
            // 9999, 9999 and 7002.
            for (int k = this.experienceForLevel(this.player.level[0]); k > 0; k -= 9999) {
                if (k <= 9999) {
                    this.gainExperience(this.player, k);
                } else {
                    this.gainExperience(this.player, 9999);
                }
            }
        } else if (id >= 9 && id <= 11) {
            // Ids 9, 10 and 11 give 1, 10 and 100 coins. The amount is kept in gold[1] for the
            // floating number and added to gold[0].
            final int[] coins = {1, 10, 100};
            this.player.gold[1] = coins[id - 9];
            if (this.player.gold[1] > 9999) {
                this.player.gold[1] = 9999;
            }
            this.player.gold[0] += this.player.gold[1];
            this.scratchBox = this.getBounds(this.player);
            this.drawStatus(this.player, 0, this.player.gold[1], this.scratchBox[0] + (this.scratchBox[2] >> 1), this.scratchBox[1] + 10);
        }
        // Every id from 4 to 17 also shows a popup centred horizontally over the player, 10 below
        // the top of its bounds.
        if (id >= 4 && id <= 17) {
            this.scratchBox = this.getBounds(this.player);
            this.drawIcon(this.player, id, this.scratchBox[0] + (this.scratchBox[2] >> 1), this.scratchBox[1] + 10);
        }
    }

    // Sort key of an entry: its position in the ordering table of the given kind, or -1.
    private int getTableField(final int id, final int kind) {
        int key = -1;
        if (kind == 0)
        {
            key = this.indexOfInt(id, new int[]{0, 1, 2, 28, 3, 4, 5, 6, 7, 8, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27});
        } else if (kind == 1) {
            // Kind 1 looks up column 3 of eventTable for entry id, so the key equals that value when
            // it is between 0 and 60.
            key = this.indexOfInt(this.eventTable[id][3], new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60});
        } else if (kind == 3) {
            key = this.indexOfInt(id, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        }
        return key;
    }

    /**
     * Each enabledBytes entry counts 10 toward the total.
     */
    public final int totalYield() {
        int sum = 0;
        for (int i = 0; i < this.enabledBytes.length; ++i) {
            sum += this.enabledBytes[i];
        }
        return sum * 10;
    }

    /**
     * Mean of column 0 scaled by 100 with integer division. For example, column values 1, 1, 1, 0
     * give 300 / 4 = 75. An empty table throws ArithmeticException.
     */
    public final int averagePercent() {
        int sum = 0;
        for (int i = 0; i < this.flagRows.length; ++i) {
            sum += this.flagRows[i][0];
        }
        return sum * 100 / this.flagRows.length;
    }

    /**
     * Plain sum of yields with no scaling.
     */
    public final int sumCounts() {
        int sum = 0;
        for (int i = 0; i < this.explorePercent.length; ++i) {
            sum += this.explorePercent[i];
        }
        return sum;
    }

    /**
     * Same calculation as averagePercent, but over enchantTable column 0, with the same
     * divide-by-zero case on an empty table.
     */
    public final int percentComplete() {
        int sum = 0;
        for (int i = 0; i < this.enchantTable.length; ++i) {
            sum += this.enchantTable[i][0];
        }
        return sum * 100 / this.enchantTable.length;
    }

    /**
     * Does nothing unless at least one of item id is held. Ids outside 12 to 17 only go through the
     * clamping and the empty check below.
     */
    private void useConsumable(final int id) {
        if (this.itemCounts[id] > 0) {
            switch (id) {
                case 12: {
                    this.player.hp[0] += 100;
                    --this.itemCounts[id];
                    break;
                }
                case 13: {
                    this.player.hp[0] += 300;
                    --this.itemCounts[id];
                    break;
                }
                case 14: {
                    this.player.hp[0] += 600;
                    --this.itemCounts[id];
                    break;
                }
                case 15: {
                    this.player.mp[0] += 200;
                    --this.itemCounts[id];
                    break;
                }
                case 16: {
                    // Id 16 refills energy to its maximum and sets vars[6] to 375. Id 17 only uses
                    // up the item.
                    this.player.mp[0] = this.player.mp[1];
                    vars[6] = 375;
                    --this.itemCounts[id];
                    break;
                }
                case 17: {
                    --this.itemCounts[id];
                    break;
                }
            }
            // Health and energy are capped at their maxima in index 1, so overhealing is lost.
            if (this.player.hp[0] > this.player.hp[1]) {
                this.player.hp[0] = this.player.hp[1];
            }
            if (this.player.mp[0] > this.player.mp[1]) {
                this.player.mp[0] = this.player.mp[1];
            }
            // Once the last item of a kind is used, its id leaves stockList. It stays in
            // heldItems.
            if (this.itemCounts[id] == 0) {
                this.stockList = this.updateByteList(this.stockList, id, 0, 0);
            }
        }
    }

    /**
     * The results are narrowed to short, so sums outside the short range wrap around.
     */
    private void updateHudPosition() {
        vars[13] = (short) (this.cameraPos[0] + vars[19]);
        vars[14] = (short) (this.cameraPos[1] + vars[20] + 240);
    }


    /*
 * Steps per-actor animation scripts and reacts to marker values in their frames, and rebuilds the
 * whole game state from one saved record. processScriptEvent moves a runtime int array through the
 * columns of roleActions. A column's first word is read both as a duration and as a marker that
 * can set actor frames, start flashes, use consumables or mark events. loadGameState turns record
 * 1 into 2000 ints and walks one cursor through them in a fixed order to fill fields, tables, the
 * player and the camera. The static pack/unpack helpers write and read slices of that int image,
 * so writer and reader must visit fields in exactly the same order.
 */
    // Advances the animation script of an actor and reacts to the marker values in its frames.
    private void processScriptEvent(int[] animationState, Actor actor) {
        // animationState layout as used here: [0] script id, [1] sequence, [2] column, [3] ticks in
        // column, [4] repeats done, [5..7] passed on to setFrameState, [8] nonzero while playing,
        // [10] follow-on frame id or negative for none.
        if (animationState[8] > 0) {
            // Empty scripts or sequences are skipped, so no column is indexed when there is
            // nothing to play.
            if (this.roleActions[animationState[0]].length > 0 && this.roleActions[animationState[0]][animationState[1]].length > 0) {
                // The last column is not played as a frame; its first word is the repeat count,
                // with zero or less meaning loop forever.
                int lastColumn = this.roleActions[animationState[0]][animationState[1]].length - 1;
                int currentWord = animationState[3] + 1;
                animationState[3] = currentWord;
                if (currentWord >= this.roleActions[animationState[0]][animationState[1]][animationState[2]][0]) {
                    animationState[2] = animationState[2] + 1;
                    // Passing the last playable column (lastColumn - 1) either wraps to column 0
                    // or counts one repeat.
                    if (animationState[2] > lastColumn - 1) {
                        if (this.roleActions[animationState[0]][animationState[1]][lastColumn][0] <= 0) {
                            animationState[2] = 0;
                        } else {
                            animationState[4] = animationState[4] + 1;
                            // Example: a repeat count of 2 stops the script on the second pass;
                            // animationState[8] becomes 0, so later calls do nothing until it is set
                            // again.
                            if (animationState[4] >= this.roleActions[animationState[0]][animationState[1]][lastColumn][0]) {
                                animationState[4] = 0;
                                animationState[8] = 0;
                                if (animationState[10] >= 0) {
                                    // Chains into frame animationState[10] with the same [5..7] values,
                                    // so one script can hand over to another when it ends.
                                    setFrameState(animationState, animationState[10], animationState[5], animationState[6], animationState[7],
                                            animationState[0], 1, 1, -1, 0, 0);
                                }
                            }
                        }
                    }
                    animationState[3] = 0;
                }
                // The marker tested is the first word of the column just reached. A nonzero value
                // is checked only for -1 on script 33; a zero value runs the per-script handlers
                // below.
                if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] != 0) {
                    if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == -1) {
                        if (animationState[0] == 33) {
                            this.vars[73] = 1;
                            this.setActorFrame(this.menuPanel, 0, 0, this.vars[13], this.vars[14], 1, 33, 1, 0, -1, 2, 1);
                            this.setActorFrame(this.menuPanel, 1, 1, this.vars[13], this.vars[14], 1, 33, 1, 1, -1, 2, 0);
                        }
                    }
                } else if (animationState[0] == 26) {
                    // For script 26, reaching a zero column in sequence 65 switches on the actor,
                    // which must then be a Monster or the cast fails.
                    if (animationState[1] == 65) {
                        ((Monster) actor).active = true;
                    }
                } else if (animationState[0] == 27) {
                    if (animationState[1] == 9) {
                        // Sequence 9 of script 27 sets two state slots and then calls
                        // initFormation, so those slots are set before it runs.
                        this.vars[47] = 1;
                        this.vars[68] = 5;
                        this.initFormation();
                    }
                } else if (animationState[0] == 28) {
                    // Sequences 56 to 58 use the consumable in vars[69] and sequences 63 to 64
                    // the one in vars[75]. Neither runs while modes[0] is 19 or vars[58] is
                    // nonzero.
                    if (this.modes[0] != 19 && this.vars[58] == 0 && animationState[1] >= 56
                            && animationState[1] <= 58) {
                        this.useConsumable(this.vars[69]);
                        // The used item id is copied to vars[79] before its slot is cleared, so
                        // it stays readable after the slot is emptied.
                        this.vars[79] = this.vars[69];
                        this.vars[61] = 0;
                        this.setActorFrame(this.effectSprite, 7, 64, 0, 0, 1, 26, 1, 1, -1, 1, 1);
                    } else if (this.modes[0] != 19 && this.vars[58] == 0 && animationState[1] >= 63
                            && animationState[1] <= 64) {
                        this.useConsumable(this.vars[75]);
                        this.vars[79] = this.vars[75];
                        this.vars[76] = 0;
                        this.setActorFrame(this.effectSprite, 7, 64, 0, 0, 1, 26, 1, 1, -1, 1, 1);
                    }
                } else if (animationState[0] == 39) {
                    if (animationState[1] == 0) {
                        // Runs only while screenStates[0] is 7. It unlocks input, clears busy,
                        // moves the HUD, stops the effect sprite's role-39 slot (while the role is
                        // still loaded: setActorFrame skips an unloaded role, and a running slot
                        // of an unloaded role fails to draw), then releases and resets layer 39.
                        if (this.screenStates[0] == 7) {
                            this.inputLocked = false;
                            this.busy = false;
                            pushInt(this.screenStates, 7);
                            pushByte(this.modes, 0);
                            this.updateHudPosition();
                            this.setActorFrame(this.effectSprite, 9, 0, this.vars[13],
                                    this.vars[14], 1, 39, 1, 0, -1, 2, 0);
                            this.releaseSpriteImages(39);
                            this.releaseRoleAnimation(39);
                        }
                    }
                } else if (animationState[0] == 33) {
                    this.setActorFrame(this.menuPanel, 2, 0, this.vars[13],
                            this.vars[14], 1, 39, 1, 1, -1, 2, 1);
                }
                // Scripts 44 to 49 read the same first word again with their own meanings. 0 sets
                // vars[1]; -1 to -13 pick poses, flashes and effects; -40 and below mark events.
                if (animationState[0] >= 44 && animationState[0] <= 49) {
                    if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == 0) {
                        // This runs for every zero column in these scripts, so it also runs
                        // together with any handler matched above for the same column.
                        this.vars[1] = 1;
                    } else if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == -1) {
                        if (animationState[0] == 44) {
                            this.setActorFrame(this.mapSprite, 1, 1, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        }
                    } else if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == -2) {
                        if (animationState[0] == 44) {
                            this.setActorFrame(this.mapSprite, 1, 2, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        }
                    } else if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == -3) {
                        // -3, -4 and -5 call startFlash with different first and second arguments:
                        // (0, 8), (1, 8) and (3, 4).
                        this.startFlash(0, 8, 0);
                    } else if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == -4) {
                        this.startFlash(1, 8, 0);
                    } else if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == -5) {
                        this.startFlash(3, 4, 0);
                    } else if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == -6) {
                        // -6 steps the march value in stateValues[10]. Script 44 gets a new value
                        // from randomBelow(6); scripts 45 to 48 add one and wrap; script 49 calls
                        // returnToTitle. Every branch then clears pending[0].
                        if (animationState[0] == 44) {
                            this.counters[0] = 0;
                            this.stateValues[10] = (short) randomBelow(6);
                            pushInt(this.screenStates, 32);
                            this.frameCounters[2] = 0;
                        } else if (animationState[0] == 46 || animationState[0] == 47 || animationState[0] == 48) {
                            this.counters[0] = 0;
                            this.stateValues[10]++;
                            // Wraps to 0 at getMarchFrame(). Example: if getMarchFrame() returns
                            // 5, the value goes 3, 4, then 0 instead of 5.
                            this.stateValues[10] =
                                    this.stateValues[10] >= this.getMarchFrame() ? 0 : this.stateValues[10];
                            pushInt(this.screenStates, 36);
                            this.frameCounters[2] = 0;
                        } else if (animationState[0] == 45) {
                            // Script 45 also moves to stage 1, phase 0 before stepping the march
                            // value.
                            this.currentMap = 1;
                            this.subStage = 0;
                            this.counters[0] = 0;
                            this.stateValues[10]++;
                            this.stateValues[10] =
                                    this.stateValues[10] >= this.getMarchFrame() ? 0 : this.stateValues[10];
                            pushInt(this.screenStates, 36);
                            this.frameCounters[2] = 0;
                        } else if (animationState[0] == 49) {
                            this.returnToTitle();
                        }
                        this.activeScript[0] = 0;
                    } else if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == -7) {
                        // -7 to -12 store 1, 2, 3, 4, 0 and 5 in vars[99] and set a mapSprite
                        // pose that depends on the script. Example: -9 gives pose 4 for scripts 46
                        // and 49 but pose 1 for 47 and 48.
                        this.vars[99] = 1;
                        if (animationState[0] == 46) {
                            this.setActorFrame(this.mapSprite, 1, 2, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        } else if (animationState[0] == 47) {
                            this.setActorFrame(this.mapSprite, 1, 2, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        } else if (animationState[0] == 48) {
                            this.setActorFrame(this.mapSprite, 1, 1, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        } else if (animationState[0] == 49) {
                            this.setActorFrame(this.mapSprite, 1, 2, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        }
                    } else if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == -8) {
                        this.vars[99] = 2;
                        if (animationState[0] == 46) {
                            this.setActorFrame(this.mapSprite, 1, 3, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        } else if (animationState[0] == 47) {
                            this.setActorFrame(this.mapSprite, 1, 3, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        } else if (animationState[0] == 48) {
                            this.setActorFrame(this.mapSprite, 1, 1, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        } else if (animationState[0] == 49) {
                            this.setActorFrame(this.mapSprite, 1, 3, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        }
                    } else if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == -9) {
                        this.vars[99] = 3;
                        if (animationState[0] == 46) {
                            this.setActorFrame(this.mapSprite, 1, 4, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        } else if (animationState[0] == 47) {
                            this.setActorFrame(this.mapSprite, 1, 1, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        } else if (animationState[0] == 48) {
                            this.setActorFrame(this.mapSprite, 1, 1, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        } else if (animationState[0] == 49) {
                            this.setActorFrame(this.mapSprite, 1, 4, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        }
                    } else if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == -10) {
                        // Script 47 has no pose for -10; only vars[99] changes.
                        this.vars[99] = 4;
                        if (animationState[0] == 46) {
                            this.setActorFrame(this.mapSprite, 1, 1, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        } else if (animationState[0] == 48) {
                            this.setActorFrame(this.mapSprite, 1, 1, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        } else if (animationState[0] == 49) {
                            this.setActorFrame(this.mapSprite, 1, 5, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        }
                    } else if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == -11) {
                        this.vars[99] = 0;
                        if (animationState[0] == 49) {
                            this.setActorFrame(this.mapSprite, 1, 1, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        }
                    } else if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == -12) {
                        this.vars[99] = 5;
                        if (animationState[0] == 49) {
                            this.setActorFrame(this.mapSprite, 1, 6, this.vars[13],
                                    this.vars[14], 1, animationState[0], 1, 1, -1, 2, 0);
                        }
                    } else if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] == -13) {
                        // -13 spawns two random effect frames side by side in slots vars[70] and
                        // vars[70] + 1, after clampStep updates vars[70].
                        this.vars[70] = clampStep(this.vars[70], 2, 2, 9);
                        // The position comes from offsets, indexed by the column's second word.
                        // Example: an entry {10, 5} gives x = 160 + 10 = 170 and y = -120 - 5 =
                        // -125, both added to vars[13] and vars[14].
                        int offsetX = 160 + this.attackBoxes[animationState[0]]
                                [this.roleActions[animationState[0]][animationState[1]][animationState[2]][1]][0];
                        int offsetY = -120 - this.attackBoxes[animationState[0]]
                                [this.roleActions[animationState[0]][animationState[1]][animationState[2]][1]][1];
                        this.updateHudPosition();
                        this.setActorFrame(this.mapSprite, this.vars[70], 66 + randomBelow(3),
                                this.vars[13] + offsetX, this.vars[14] + offsetY, 1, 26, 1,
                                1, -1, 0, 1);
                        this.setActorFrame(this.mapSprite, this.vars[70] + 1, 69 + randomBelow(7),
                                this.vars[13] + offsetX, this.vars[14] + offsetY, 1, 26, 1,
                                1, -1, 0, 1);
                    } else if (this.roleActions[animationState[0]][animationState[1]][animationState[2]][0] <= -40) {
                        // Codes of -40 and below map to event ids from a per-script base. Example:
                        // -42 in script 44 gives 132 + (-40 + 42) = 134. Event 159 is marked every
                        // time.
                        this.activeScript[0] = 0;
                        if (animationState[0] == 44) {
                            this.markEventTriggered(132 + (-40 - this.roleActions[animationState[0]][animationState[1]][animationState[2]][0]));
                        } else if (animationState[0] == 45) {
                            this.markEventTriggered(139 + (-40 - this.roleActions[animationState[0]][animationState[1]][animationState[2]][0]));
                        } else if (animationState[0] == 46) {
                            this.markEventTriggered(142 + (-40 - this.roleActions[animationState[0]][animationState[1]][animationState[2]][0]));
                        } else if (animationState[0] == 47) {
                            this.markEventTriggered(147 + (-40 - this.roleActions[animationState[0]][animationState[1]][animationState[2]][0]));
                        } else if (animationState[0] == 48) {
                            this.markEventTriggered(151 + (-40 - this.roleActions[animationState[0]][animationState[1]][animationState[2]][0]));
                        }
                        this.markEventTriggered(159);
                    }
                }
            }
        }
    }

    // Finds the rotation table entry matching the direction from (x1, y1) to (x2, y2).
    private static int getRotationIndex(int x1, int y1, int x2, int y2) {
        // side 0 is the right half-plane (x2 >= x1); it searches a different range of the table in
        // the other direction.
        int side = x2 >= x1 ? 0 : 1;

        int dx = x2 - x1;
        int dy = y2 - y1;
        int len = GameUtils.isqrt((long) (dx * dx + dy * dy));
        // Gives the sine of the angle as dy over length, scaled by GameUtils.pow(2, 16) so it
        // stays an integer. Example: dx = 3, dy = 4 passes 25 to isqrt as the squared length.
        int sine = dy * GameUtils.fixedPointOne(2, 16) / len;
        if (side == 0) {
            // On the right half the table's second column is scanned for an exact hit or an
            // interval between consecutive entries that rises.
            for (int index = 0; index < 24; ++index) {
                if (sine == rotationTable[index][1]) {
                    return index;
                }

                if (sine > rotationTable[index][1] && sine < rotationTable[index + 1][1]) {
                    return index;
                }
            }
        } else {
            // On the left half only entries 6 to 18 are scanned, and the interval test is reversed
            // because the values fall there.
            for (int index = 6; index <= 18; ++index) {
                if (sine == rotationTable[index][1]) {
                    return index;
                }

                if (sine < rotationTable[index][1] && sine > rotationTable[index + 1][1]) {
                    return index;
                }
            }
        }

        // -1 means no entry matched the sine.
        return -1;
    }

    /**
     * area is {x, y, width, height}. Example: {100, 200, 0, 30} keeps x at 100 and sets y to 200
     * minus randomBelow(30). The y offset is subtracted, so the area extends upward from y, and
     * zero or negative extents keep the base value.
     */
    private static int[] randomizePosition(int[] area) {
        int[] position = new int[]{0, 0};

        if (area[2] > 0) {
            position[0] = area[0] + randomBelow(area[2]);
        } else {
            position[0] = area[0];
        }

        if (area[3] > 0) {
            position[1] = area[1] - randomBelow(area[3]);
        } else {
            position[1] = area[1];
        }
        return position;
    }

    /**
     * Size comes from the frame roomTable[currentMap] gives for the slot, in groups of four.
     * Example: slot 2 reads roomTable[currentMap][8]; if that is 5, width is mapLayout[10] * scaleX
     * and height is mapLayout[11] * scaleY. The box origin is (0, height).
     */
    private int[] getRoomBox(int slot) {
        int[] box;
        (box = new int[4])[2] = this.mapLayout[roomTable[currentMap][slot << 2] << 1] * scaleX;
        box[3] = this.mapLayout[(roomTable[currentMap][slot << 2] << 1) + 1] * scaleY;
        box[0] = 0;
        box[1] = box[3];
        return box;
    }

    // Reads the saved game record (creating an empty one if missing) and restores the game state from it.
    private void loadGameState() {
        // The player is cleared first and only rebuilt once the record has been decoded.
        this.player = null;
        int[] values = new int[2000];
        // One leading byte plus four bytes per int: 1 + 2000 * 4 = 8001 bytes.
        byte[] data = new byte[1 + (values.length << 2)];
        byte[] chunk = new byte[4];
        Encoder enc;
        // A store with no records gets a blank record whose first byte is -1 and whose other bytes
        // are 0. A record of the wrong length is replaced by such a blank, so decoding never runs
        // past the array.
        if ((enc = new Encoder(rmsName)).size() == 0) {
            data[0] = -1;
            byte[] raw = data;
            enc.add(raw, 0, raw.length);
        } else if ((data = enc.get(1)).length != 1 + (values.length << 2)) {
            data = new byte[1 + (values.length << 2)];
            data[0] = -1;
            byte[] raw = data;
            enc.set(1, raw, 0, raw.length);
        }

        // The leading byte is kept in vars[34] and is not part of the int image.
        this.vars[34] = (short) data[0];
        enc.close();

        int index = 1;
        // Ints are rebuilt from four consecutive bytes each via bytesToLong. Example: values[0]
        // comes from bytes 1 to 4 and values[1] from bytes 5 to 8.
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < chunk.length; j++) {
                chunk[j] = data[index++];
            }
            values[i] = (int) GameUtils.bytesToLong(chunk);
        }

        // From here one cursor moves through values in a fixed order. Adding, removing or resizing
        // any field shifts every field after it, so the writer must change the same way.
        int cursor = 0;
        this.currentMap = values[cursor++];
        this.subStage = values[cursor++];

        // Component 0 and then component 6 of encounters are read, each skipping entry 0 of every
        // innermost group.
        cursor = unpackFieldFromInts(values, cursor, this.encounters, 0);
        cursor = unpackFieldFromInts(values, cursor, this.encounters, 6);

        int[] flatTiles = values;
        int idx = cursor;
        for (int i = 0; i < this.partyData.length; i++) {
            for (int j = 0; j < this.partyData[i].length; j++) {
                this.partyData[i][j] = (byte) flatTiles[idx++];
            }
        }

        int[] flatLocations = flatTiles;
        int cursorLocations = idx;

        for (int i = 0; i < this.expPoints.length; i++) {
            this.expPoints[i] = flatLocations[cursorLocations++];
        }

        for (int i = 0; i < this.weaponPower.length; i++) {
            this.weaponPower[i] = flatLocations[cursorLocations++];
        }

        for (int i = 0; i < this.stateValues.length; i++) {
            this.stateValues[i] = flatLocations[cursorLocations++];
        }

        // Each byte list takes a fixed slot of its Len ints whatever its real length, because the
        // cursor always moves by the full Len.
        this.roleData = extractByteArray(flatLocations, cursorLocations, spawnBytesLen);
        cursorLocations += spawnBytesLen;

        this.heldItems = extractByteArray(flatLocations, cursorLocations, itemBytesLen);
        cursorLocations += itemBytesLen;

        this.buyList = extractByteArray(flatLocations, cursorLocations, trapBytesLen);
        cursorLocations += trapBytesLen;

        this.stockList = extractByteArray(flatLocations, cursorLocations, flagBytesLen);
        cursorLocations += flagBytesLen;

        for (int i = 0; i < this.itemCounts.length; i++) {
            this.itemCounts[i] = flatLocations[cursorLocations++];
        }

        entryPoint[0] = flatLocations[cursorLocations++];
        entryPoint[1] = flatLocations[cursorLocations++];

        // The player is rebuilt at the saved position before its saved fields are read onto it, so
        // these reads need the object to exist.
        this.player = (PlayerState) spawnUnit(
            0,
            (byte) 1,
            entryPoint[0],
            entryPoint[1],
            0,
                this.mapWidth,
                this.mapHeight,
                this.mapWidth,
            1
        );

        GameObject.setPosition(this.player, entryPoint[0], entryPoint[1]);

        // Only the stored element of each player array is read here, for example hp[1]
        // and mp[1]. The other elements are derived at the end.
        this.player.level[0] = flatLocations[cursorLocations++];
        this.player.attack[0] = flatLocations[cursorLocations++];
        this.player.defense[0] = flatLocations[cursorLocations++];
        this.player.currentAction = (byte) flatLocations[cursorLocations++];
        this.player.direction = (byte) flatLocations[cursorLocations++];
        this.player.nextState = (byte) flatLocations[cursorLocations++];
        this.player.hp[1] = flatLocations[cursorLocations++];
        this.player.mp[1] = flatLocations[cursorLocations++];
        this.player.exp[0] = flatLocations[cursorLocations++];

        this.player.gold[0] = flatLocations[cursorLocations++];

        this.cameraPos[0] = flatLocations[cursorLocations++];
        this.cameraPos[1] = flatLocations[cursorLocations++];

        this.player.facing = (byte) flatLocations[cursorLocations++];

        // unpackCounterBytes copies the next eight ints into waveTable entries 12 to 19.
        cursorLocations = unpackCounterBytes(flatLocations, cursorLocations, this.waveTable);

        cursorLocations = unpackTableBytes(values, cursorLocations, this.tileData);

        flatTiles = values;
        idx = cursorLocations;

        // Empty rows take no ints, so the number read depends on how the table is shaped now.
        for (int i = 0; i < this.spawnFlags.length; i++) {
            if (this.spawnFlags[i].length > 0) {
                for (int j = 0; j < this.spawnFlags[i].length; j++) {
                    this.spawnFlags[i][j] = (byte) flatTiles[idx++];
                }
            }
        }

        flatLocations = flatTiles;
        cursorLocations = idx;

        for (int i = 0; i < this.visited.length; i++) {
            for (int j = 0; j < this.visited[i].length; j++) {
                this.visited[i][j] = (byte) flatLocations[cursorLocations++];
            }
        }

        // Only eventTable entries 70 to 115 are stored, 46 ints in all, and each gives element 0
        // of its entry.
        for (int i = 70; i <= 115; i++) {
            this.eventTable[i][0] = (byte) flatLocations[cursorLocations++];
        }

        for (int i = 0; i < this.enchantTable.length; i++) {
            this.enchantTable[i][0] = (byte) flatLocations[cursorLocations++];
        }

        for (int i = 0; i < this.playTime.length; i++) {
            this.playTime[i] = flatLocations[cursorLocations++];
        }

        for (int i = 0; i < this.killCount.length; i++) {
            this.killCount[i] = flatLocations[cursorLocations++];
        }

        cursorLocations = 1638;

        for (int i = 0; i < this.flagRows.length; i++) {
            for (int j = 0; j < this.flagRows[i].length; j++) {
                this.flagRows[i][j] = (byte) flatLocations[cursorLocations++];
            }
        }

        for (int i = 0; i < this.explorePercent.length; i++) {
            this.explorePercent[i] = (byte) flatLocations[cursorLocations++];
        }

        for (int i = 0; i < this.enabledBytes.length; i++) {
            this.enabledBytes[i] = (byte) flatLocations[cursorLocations++];
        }

        // Component 3 of every mapObjects entry from index 1 on is read, in the same order
        // packTileFlags writes it.
        for (int i = 0; i < this.mapObjects.length; i++) {
            if (this.mapObjects[i].length > 0) {
                for (int j = 0; j < this.mapObjects[i].length; j++) {
                    if (this.mapObjects[i][j].length > 0) {
                        for (int k = 1; k < this.mapObjects[i][j].length; k++) {
                            this.mapObjects[i][j][k][3] = (byte) flatLocations[cursorLocations++];
                        }
                    }
                }
            }
        }

        // Current speed and size start equal to the saved values in element 1.
        this.player.hp[0] = this.player.hp[1];
        this.player.mp[0] = this.player.mp[1];

        // Depends on player.nextState having been read. Example: prizeIds[i] = 3 and
        // skillTable[nextState][i] = 12 copy image 12 of row 0 into slot 3.
        for (int i = 0; i < this.prizeIds.length; i++) {
            this.tileImages[0][this.prizeIds[i]] = this.tileImages[0][this.skillTable[this.player.nextState][i]];
        }

        // exp[1] is not stored; it is recomputed from level[0] through
        // experienceForLevel, so it must come after that field is read.
        this.player.exp[1] = experienceForLevel(this.player.level[0]);
    }

    // Copies up to length values as bytes, stopping at the first negative one.
    private static byte[] extractByteArray(int[] src, int offset, int length) {
        // result starts at full length and shrinks only when a terminator is found.
        byte[] result = new byte[length];
        byte[] buffer = new byte[length];

        for (int i = 0; i < buffer.length; ++i) {
            buffer[i] = (byte) src[offset++];
            // Any value that is negative after the byte cast ends the list, including stored
            // values from 128 to 255. Example: {4, 7, -1, 0} with length 4 yields {4, 7}.
            if (buffer[i] < 0) {
                result = new byte[i];
                break;
            }
        }

        for (int i = 0; i < result.length; i++) {
            result[i] = buffer[i];
        }

        return result;
    }

    // Writes count values from src, padding with -1 past its end.
    private static int copyBytesToInts(int[] dest, int offset, int count, byte[] src) {
        // Pads with -1 so extractByteArray stops at the real end when the slot is read back.
        // Example: src {5, 6} with count 4 writes {5, 6, -1, -1}. Only count ints are written, and
        // the offset after them is returned.
        for (int i = 0; i < count; ++i) {
            if (i < src.length) {
                dest[offset++] = src[i];
            } else {
                dest[offset++] = -1;
            }
        }

        return offset;
    }

    /**
     * Writes the given component of every innermost entry from index 1 on, skipping empty outer
     * groups. It visits entries in the same order unpackFieldFromInts reads them.
     */
    private static int packFieldIntoInts(int[] dest, int offset, byte[][][][] data, int component) {
        for (int i = 0; i < data.length; ++i) {
            if (data[i].length > 0) {
                for (int j = 0; j < data[i].length; ++j) {
                    for (int k = 1; k < data[i][j].length; ++k) {
                        dest[offset++] = data[i][j][k][component];
                    }
                }
            }
        }
        return offset;
    }

    /**
     * Reads back what packFieldIntoInts wrote, narrowing each int to a byte. The tables must
     * already have the shape they had when written, or the cursor drifts.
     */
    private static int unpackFieldFromInts(int[] src, int offset,
                                           byte[][][][] data, int component) {
        for (int i = 0; i < data.length; ++i) {
            if (data[i].length > 0) {
                for (int j = 0; j < data[i].length; ++j) {
                    for (int k = 1; k < data[i][j].length; ++k) {
                        data[i][j][k][component] = (byte) src[offset++];
                    }
                }
            }
        }
        return offset;
    }

    /**
     * Copies the next eight ints (i = 12 to 19) into dest[i][1][0] and returns offset + 8.
     */
    private static int unpackCounterBytes(int[] src, int offset, byte[][][] dest) {
        for (int i = 12; i <= 19; ++i) {
            dest[i][1][0] = (byte) src[offset++];
        }

        return offset;
    }

    /**
     * Writes a two-level byte table row by row with no length prefix; the reader must know the row
     * lengths.
     */
    private static int packTableBytes(int[] dest, int offset, byte[][] src) {
        for (int i = 0; i < src.length; ++i) {
            for (int k = 0; k < src[i].length; ++k) {
                dest[offset++] = src[i][k];
            }
        }
        return offset;
    }

    /**
     * Reads a three-level table in order, taking no ints for empty groups, and returns the cursor
     * after the last one read.
     */
    private static int unpackTableBytes(int[] src, int offset, byte[][][] dest) {
        int cursor = offset;
        for (int i = 0; i < dest.length; ++i) {
            if (dest[i].length > 0) {
                for (int j = 0; j < dest[i].length; ++j) {
                    if (dest[i][j].length > 0) {
                        for (int k = 0; k < dest[i][j].length; ++k) {
                            dest[i][j][k] = (byte) src[cursor++];
                        }
                    }
                }
            }
        }

        return cursor;
    }

    /**
     * Writes component 3 of every src entry (mapObjects at both call sites) from index 1 on, in
     * the order loadGameState reads it back.
     */
    private static int packTileFlags(int[] dest, int offset, byte[][][][] src) {
        int cursor = offset;
        for (int i = 0; i < src.length; ++i) {
            if (src[i].length > 0) {
                for (int j = 0; j < src[i].length; ++j) {
                    if (src[i][j].length > 0) {
                        for (int k = 1; k < src[i][j].length; ++k) {
                            dest[cursor++] = src[i][j][k][3];
                        }
                    }
                }
            }
        }

        return cursor;
    }


    /**
 * Runs per-frame world and dialog logic for one game screen. Objects in eventActors start events when
 * the player comes near them, scenery and projectile arrays are moved and wrapped around a 320 by
 * 200 view whose top-left corner is cameraPos, and status codes read through getStatus drive both
 * a step-based menu and the running event script. State is shared through inherited tables such as
 * vars, stateValues, partyData, eventTable and activeScript. activeScript[0] holds the running
 * event id, with 0 meaning none, and vars[43] holds its current line. Every branch that enters
 * an interaction sets busy true together with pushInt(screenStates, ..) and pushByte(modes, ..),
 * and every branch that leaves one sets busy false, codes 7 and mode 0. The input handlers clear
 * the status entries they consume, so a single press is acted on once.
 */
    /**
     * Updates the actors that react when the player comes close to them.
     */
    private void updateEventActors()
    {
        // The array reference is checked here, and each entry is checked separately below because
        // slots may hold null.
        if (this.eventActors != null)
        {
            for (int idx = 0; idx < this.eventActors.length; idx++)
            {
                if (this.eventActors[idx] != null && this.eventActors[idx].active)
                {
                    // Only unpaused objects animate, but the distance test below still runs for
                    // paused ones, so they can still fire their triggers.
                    if (this.eventActors[idx].delay == 0)
                    {
                        this.advanceActor(this.eventActors[idx]);
                    }
                    // Both bounding boxes go to collide with a final argument of 4. A
                    // result under 3000 counts as near for every type below.
                    int[] bounds = getBounds(this.eventActors[idx]);
                    int[] playerBounds = getBounds(this.player);
                    // Type 29 fires at most once while vars[35] is 0. vars[86] is a latch
                    // set on firing and cleared only while the player is out of range and
                    // vars[35] is still 0. Once firing sets vars[35] to 1, this branch
                    // does nothing until other code clears it.
                    if (this.eventActors[idx].frameIndex == 29)
                    {
                        if (vars[35] == 0)
                        {
                            if (collide(bounds[0], bounds[1], bounds[2],
                                bounds[3], playerBounds[0], playerBounds[1], playerBounds[2], playerBounds[3], 4) < 3000)
                            {
                                if (vars[86] == 0)
                                {
                                    // Formation, player state and any kind 0 or 7 script are reset
                                    // before the screen switches to busy mode 14, so the menu
                                    // opens from a clean state at phase 0.
                                    initFormation();
                                    resetPlayerState();
                                    cancelPendingAction();
                                    this.busy = true;
                                    vars[35] = 1;
                                    pushByte(this.modes, 14);
                                    vars[86] = 1;
                                    this.menuPhase = 0;
                                    this.frameCounters[2] = 0;
                                }
                            }
                            else
                            {
                                vars[86] = 0;
                            }
                        }
                    }
                    else if (this.eventActors[idx].frameIndex == 30)
                    {
                        // Type 30 keeps vars[36] and [37] at 1 while the player is near and at
                        // 0 while away. The eighth setActorFrame argument follows the same
                        // pattern, 1 near and 0 away.
                        if (collide(bounds[0], bounds[1], bounds[2],
                            bounds[3], playerBounds[0], playerBounds[1], playerBounds[2], playerBounds[3], 4) < 3000)
                        {
                            // While stateValues[16] is 0, this branch marks event 24 on every near
                            // frame. advanceScript sets the flag to 1 when script 24, 27 or 28
                            // finishes.
                            if (this.stateValues[16] == 0)
                            {
                                vars[36] = 1;
                                vars[37] = 1;
                                handleKey(this.eventActors[idx], 1, 0);
                                setActorFrame(this.eventActors[idx], 0, 11, this.player.posX,
                                    this.player.posY + hudOffsetY, 1, 32, 1, 1, -1,
                                    1, 0);
                                this.markEventTriggered(24);
                            }
                            else if (this.stateValues[23] == 1)
                            {
                                stateValues[23] = 0;
                                vars[36] = 1;
                                vars[37] = 1;
                                handleKey(this.eventActors[idx], 1, 0);
                                setActorFrame(this.eventActors[idx], 0, 11, this.player.posX,
                                    this.player.posY + hudOffsetY, 1, 32, 1, 1, -1,
                                    1, 0);
                                this.markEventTriggered(28);
                            }
                            else if (vars[36] == 0)
                            {
                                vars[36] = 1;
                                vars[37] = 1;
                                handleKey(this.eventActors[idx], 1, 0);
                                setActorFrame(this.eventActors[idx], 0, 11, this.player.posX,
                                    this.player.posY + hudOffsetY, 1, 32, 1, 1, -1,
                                    1, 0);
                            }
                        }
                        else
                        {
                            // Runs on every frame the player is out of range, which re-arms the
                            // plain approach above.
                            vars[36] = 0;
                            vars[37] = 0;
                            handleKey(this.eventActors[idx], 0, 0);
                            setActorFrame(this.eventActors[idx], 0, 11, this.player.posX,
                                this.player.posY + hudOffsetY, 1, 32, 1, 0, -1,
                                1, 0);
                        }
                    } else if (this.eventActors[idx].frameIndex == 42)
                    {
                        // Type 42 runs a chain of one-time story steps. Each step sets its own
                        // stateValues entry, so it fires once, and the first pending step wins.
                        // Steps 25 and 26 also need their encounters entry to be 1.
                        if (collide(bounds[0], bounds[1], bounds[2],
                            bounds[3], playerBounds[0], playerBounds[1], playerBounds[2], playerBounds[3], 4) < 3000)
                        {
                            if (this.stateValues[19] == 0)
                            {
                                stateValues[19] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                setActorFrame(this.eventActors[idx], 0, 11, this.player.posX,
                                    this.player.posY + hudOffsetY, 1, 32, 1, 1, -1,
                                    1, 0);
                                this.markEventTriggered(156);
                                // Keeps only the two low bits of the player's flags.
                                player.moveFlags &= 3;
                            }
                            else if (this.stateValues[24] == 0 && encounters[3][0][1][0] == 1)
                            {
                                stateValues[24] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                setActorFrame(this.eventActors[idx], 0, 11, this.player.posX,
                                    this.player.posY + hudOffsetY, 1, 32, 1, 1, -1,
                                    1, 0);
                                this.markEventTriggered(25);
                                player.moveFlags &= 3;
                            }
                            else if (this.stateValues[25] == 0 && encounters[11][0][1][0] == 1)
                            {
                                stateValues[25] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                setActorFrame(this.eventActors[idx], 0, 11, this.player.posX,
                                    this.player.posY + hudOffsetY, 1, 32, 1, 1, -1,
                                    1, 0);
                                this.markEventTriggered(26);
                                player.moveFlags &= 3;
                            }
                            else if (vars[27] == 0)
                            {
                                vars[27] = 1;
                                vars[28] = 1;
                                setActorFrame(this.eventActors[idx], 0, 11, this.player.posX,
                                    this.player.posY + hudOffsetY, 1, 32, 1, 1, -1,
                                    1, 0);
                            }
                        }
                        else
                        {
                            // Runs every frame while the player is away and clears both approach
                            // variables, so the next approach fires again.
                            vars[27] = 0;
                            vars[28] = 0;
                            setActorFrame(this.eventActors[idx], 0, 11, this.player.posX,
                                this.player.posY + hudOffsetY, 1, 32, 1, 0, -1,
                                1, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves ambientEffects and ambientNodes according to motionMode. ambientEffects only moves in
     * modes 1 and 2, and ambientNodes in modes 0 to 4. Entries of both arrays are used without null checks, so every
     * slot must hold an object.
     */
    private void updateMovingObjects()
    {
        if (this.ambientEffects != null && this.ambientEffects.length > 0)
        {
            if (this.motionMode == 1)
            {
                for (int idx = 0; idx < this.ambientEffects.length; idx++)
                {
                    // Only objects whose x lies inside the 320-wide view, edges included, are
                    // animated; objects off screen stay frozen in place.
                    if (this.ambientEffects[idx].posX >= this.cameraPos[0] &&
                        this.ambientEffects[idx].posX <= this.cameraPos[0] + 320)
                    {
                        this.advanceActor(this.ambientEffects[idx]);
                        if (this.ambientEffects[idx].finished)
                        {
                            // Respawn x is spawnPoints[2 * idx] * 20 plus randomBelow(20). For idx
                            // 2 this reads spawnPoints[4]; a value of 7 gives 140 plus the random
                            // part. y is left unchanged.
                            this.ambientEffects[idx].posX = spawnPoints[idx << 1] * 20 + randomBelow(20);
                            this.ambientEffects[idx].dirty = true;
                            this.handleKey(this.ambientEffects[idx], 4, 1);
                        }
                    }
                }
            }
            else if (this.motionMode == 2)
            {
                for (int idx = 0; idx < this.ambientEffects.length; idx++)
                {
                    // Horizontal drift by dirs[0], with no vertical motion, and wrapping margins
                    // of 40 on x and 15 on y.
                    this.moveWithinBounds(this.ambientEffects[idx], this.ambientEffects[idx].dirs[0], 0, 40, 15);
                }
            }
        }
        if (this.ambientNodes != null && this.ambientNodes.length > 0)
        {
            if (this.motionMode == 0)
            {
                for (int idx = 0; idx < this.ambientNodes.length; idx++)
                {
                    // Mode 0 passes zero deltas, so bullets stay put but still get the wrap check
                    // and advanceActor.
                    this.moveWithinBounds(this.ambientNodes[idx], 0, 0, 10, 10);
                }
            }
            else if (this.motionMode == 1)
            {
                for (int idx = 0; idx < this.ambientNodes.length; idx++)
                {
                    // Moves left by dirs[0] and down by dirs[0] * 3 when actionIds[0] is 0 or
                    // 1, otherwise by dirs[0] * 2. For example, dirs[0] of 2 gives dy 6 for
                    // actionIds[0] 0 and dy 4 for actionIds[0] 2.
                    this.moveWithinBounds(this.ambientNodes[idx], -this.ambientNodes[idx].dirs[0],
                        this.ambientNodes[idx].actionIds[0] != 0 && this.ambientNodes[idx].actionIds[0] != 1 ?
                            this.ambientNodes[idx].dirs[0] << 1 : this.ambientNodes[idx].dirs[0] * 3, 10, 10);
                }
            }
            else if (this.motionMode == 2 || this.motionMode == 3 || this.motionMode == 4)
            {
                for (int idx = 0; idx < this.ambientNodes.length; idx++)
                {
                    // x moves by dirs[0] in all three modes. y moves by -2 in mode 4, by dirs[1]
                    // in mode 2 and by +2 in mode 3.
                    this.moveWithinBounds(this.ambientNodes[idx], this.ambientNodes[idx].dirs[0],
                        (this.motionMode == 4) ? -2 : (this.motionMode == 2) ? this.ambientNodes[idx].dirs[1] : 2,
                        10, 10);
                }
            }
        }
    }

    /**
     * Moves the actor and wraps it to the opposite side once it leaves the visible area.
     */
    private void moveWithinBounds(final Actor actor, final int deltaX, final int deltaY, final int boundsX, final int boundsY)
    {
        // A paused actor neither moves nor animates.
        if (actor.delay == 0)
        {
            actor.posX += deltaX;
            actor.posY += deltaY;
            // Horizontal exits take precedence, and only one edge is wrapped per call. With
            // cameraPos[0] 100 and boundsX 10, x of 90 or less jumps to 430, and x of 430 or more
            // jumps to 90.
            if (actor.posX <= this.cameraPos[0] - boundsX)
            {
                actor.posX = this.cameraPos[0] + 320 + boundsX;
            }
            else if (actor.posX >= this.cameraPos[0] + 320 + boundsX)
            {
                actor.posX = this.cameraPos[0] - boundsX;
            }
            else if (actor.posY >= this.cameraPos[1] + 200 + boundsY)
            {
                actor.posY = this.cameraPos[1] - boundsY;
            }
            else if (actor.posY <= this.cameraPos[1] - boundsY)
            {
                actor.posY = this.cameraPos[1] + 200 + boundsY;
            }
            // Animation advances after the position update, so it sees the wrapped coordinates.
            this.advanceActor(actor);
        }
    }

    /**
     * Reads three groups of status codes in priority order and handles only the first group that
     * is set. Each group is cleared before use so it is not seen on the next frame. The switch on
     * animFrames[currentSlot] picks the menu step, and menuPhase picks the behaviour inside it.
     */
    private void handleEnchantInput()
    {
        if (this.getStatus(103) == 1 || this.getStatus( -6) == 1 ||
            this.getStatus( -5) == 1)
        {
            this.setStatus(103, 0);
            this.setStatus( -6, 0);
            this.setStatus( -5, 0);
            switch (this.animFrames[this.currentSlot])
            {
                case 0:
                {
                    if (this.menuPhase == 0)
                    {
                        // Looks up the player's partyData row at column 3 + 2 *
                        // choices[slot][0][1]; a choice value of 1 reads column 5. 0 moves to step
                        // 1, a positive value to step 3 phase 3, and -1 to step 3 phase 4. Any
                        // other negative value leaves the state unchanged.
                        if (partyData[player.currentAction][3 + (this.choices[this.currentSlot][this.animFrames[this.currentSlot]][1] << 1)] == 0)
                        {
                            this.animFrames[this.currentSlot] = 1;
                            this.menuPhase = 0;
                        }
                        else if (partyData[player.currentAction][3 + (this.choices[this.currentSlot][this.animFrames[this.currentSlot]][1] << 1)] > 0)
                        {
                            this.animFrames[this.currentSlot] = 3;
                            this.menuPhase = 3;
                        }
                        else if (partyData[player.currentAction][3 + (this.choices[this.currentSlot][this.animFrames[this.currentSlot]][1] << 1)] == -1)
                        {
                            this.animFrames[this.currentSlot] = 3;
                            this.menuPhase = 4;
                        }
                    }
                    break;
                }
                case 1:
                {
                    if (this.menuPhase == 0)
                    {
                        // price check
                        if (enchantTable[enchantIds[this.choices[this.currentSlot][this.animFrames[this.currentSlot]][0]]][0] == 1)
                        {
                            // The step is 1 here, so the item comes from choices[slot][1][0]. The
                            // price is computed into gold[1] from player.direction, the rarity
                            // colour and item id, and gold[0] holds what the player has.
                            this.player.gold[1] = this.getEnchantCost(player.direction, GameScreen.rarityColor(
                                player.nextState), enchantIds[this.choices[this.currentSlot][this.animFrames[this.currentSlot]][0]]);
                            // Enough funds go to step 2 phase 0, where the payment is made; too
                            // little goes to step 3 phase 1.
                            if (this.player.gold[0] >= this.player.gold[1])
                            {
                                this.animFrames[this.currentSlot] = 2;
                                this.menuPhase = 0;
                            }
                            else
                            {
                                this.animFrames[this.currentSlot] = 3;
                                this.menuPhase = 1;
                            }
                        }
                        else
                        {
                            // A locked item goes to step 3 phase 5 without computing a price.
                            this.animFrames[this.currentSlot] = 3;
                            this.menuPhase = 5;
                        }
                    }
                    else if (this.menuPhase == 1)
                    {
                        // Phase 1 of step 1 closes the menu: music resumes, busy clears, codes 7
                        // and mode 0 are applied, and the running script is cleared.
                        this.playMusic( musicState[0][0], -1);
                        this.busy = false;
                        this.pushInt(this.screenStates, 7);
                        this.pushByte(this.modes, 0);
                        this.activeScript[0] = 0;
                    }
                    break;
                }
                case 2:
                {
                    if (this.menuPhase == 0)
                    {
                        // No funds check here. In this code, step 2 phase 0 is entered only from
                        // the funds check in step 1, which left the price in gold[1].
                        this.player.gold[0] -= this.player.gold[1];
                        // Fills the pair for the chosen slot: the marker column gets 1 and the
                        // next column gets the item id. A slot value of 2 writes columns 7 and 8.
                        partyData[this.player.currentAction][3 + (this.choices[this.currentSlot][0][
                            1] << 1)] = 1;
                        partyData[this.player.currentAction][3 + (this.choices[this.currentSlot][0][
                            1] << 1) + 1] = enchantIds[this.choices[this.currentSlot][1][0]];
                        this.animFrames[this.currentSlot] = 3;
                        this.menuPhase = 0;
                    }
                    else if (this.menuPhase == 1)
                    {
                        // clear every slot that is marked with 1
                        for (int idx = 0; idx < 3; idx++)
                        {
                            // Only three pairs are scanned, columns 3 to 8. A cleared pair becomes
                            // 0 with its item column set to -1.
                            if (partyData[this.player.currentAction][3 + (idx << 1)] == 1)
                            {
                                partyData[this.player.currentAction][3 + (idx << 1)] = 0;
                                partyData[this.player.currentAction][3 + (idx << 1) + 1] = -1;
                            }
                        }
                        this.animFrames[this.currentSlot] = 3;
                        this.menuPhase = 2;
                    }
                    break;
                }
                case 3:
                {
                    if (this.menuPhase == 0)
                    {
                        // vars[32] chooses between closing the menu (0) and returning to step
                        // 0 (1). Script 29 sets it to 1 when it ends.
                        if (vars[32] == 0)
                        {
                            this.busy = false;
                            this.pushInt(this.screenStates, 7);
                            this.pushByte(this.modes, 0);
                            this.playMusic( musicState[0][0], -1);
                            this.activeScript[0] = 0;
                        }
                        else if (vars[32] == 1)
                        {
                            this.animFrames[this.currentSlot] = 0;
                            this.menuPhase = 0;
                        }
                    }
                    else
                    {
                        if (this.menuPhase == 1)
                        {
                            // Phase 1 loads stage 1 first; every phase other than 0 then returns
                            // to a step chosen by vars[32].
                            this.loadStage(1);
                        }
                        if (vars[32] == 0)
                        {
                            this.animFrames[this.currentSlot] = 1;
                            this.menuPhase = 0;
                        }
                        else if (vars[32] == 1)
                        {
                            this.animFrames[this.currentSlot] = 0;
                            this.menuPhase = 0;
                        }
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        else if (this.getStatus( -7) == 1 || this.getStatus(
            -11) == 1)
        {
            this.setStatus( -7, 0);
            this.setStatus( -11, 0);
            switch (this.animFrames[this.currentSlot])
            {
                case 0:
                {
                    if (this.menuPhase == 0)
                    {
                        this.busy = false;
                        this.pushInt(this.screenStates, 7);
                        this.pushByte(this.modes, 0);
                        this.playMusic( musicState[0][0], -1);
                        this.activeScript[0] = 0;
                    }
                    else if (this.menuPhase == 1)
                    {
                        // From step 0 phase 1, the state resetStageState opens with, this goes to
                        // step 1 phase 1, where the next first-group press closes the menu.
                        this.animFrames[this.currentSlot] = 1;
                        this.menuPhase = 1;
                    }
                    break;
                }
                case 1:
                {
                    if (this.menuPhase == 0)
                    {
                        // Same vars[32] choice as in step 3: 0 goes to step 1 phase 1, and 1
                        // goes back to step 0.
                        if (vars[32] == 0)
                        {
                            this.animFrames[this.currentSlot] = 1;
                            this.menuPhase = 1;
                        }
                        else if (vars[32] == 1)
                        {
                            this.animFrames[this.currentSlot] = 0;
                            this.menuPhase = 0;
                        }
                    }
                    break;
                }
                case 2:
                {
                    // Backs out of step 2: phase 0 returns to the price check and phase 1 returns
                    // to step 0.
                    if (this.menuPhase == 0)
                    {
                        this.animFrames[this.currentSlot] = 1;
                        this.menuPhase = 0;
                    }
                    else if (this.menuPhase == 1)
                    {
                        this.animFrames[this.currentSlot] = 0;
                        this.menuPhase = 0;
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        else if (this.getStatus(109) == 1)
        {
            this.setStatus(109, 0);
            switch (this.animFrames[this.currentSlot])
            {
                case 0:
                {
                    if (this.menuPhase == 0)
                    {
                        this.animFrames[this.currentSlot] = 2;
                        this.menuPhase = 1;
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Advances the active script when a confirm or cancel key is pressed.
     */
    private void advanceScript()
    {
        // eventTable[id][1] is the script kind and eventTable[id][2] an index into textTable.
        // vars[43] counts lines, and reaching the array length ends the script.
        if (activeScript[0] > 0)
        {
            if (this.getStatus(103) == 1 || this.getStatus(-5) == 1 || this.getStatus(-6) == 1 || this.getStatus(-7) == 1)
            {
                // For kind 9 the statuses stay set so the second block below can act on them. For
                // other kinds they are cleared here, which also stops the second block from
                // firing.
                if (this.eventTable[activeScript[0]][1] != 9)
                {
                    this.setStatus(103, 0);
                    this.setStatus(-5, 0);
                    this.setStatus(-6, 0);
                    this.setStatus(-7, 0);
                }

                switch (this.eventTable[activeScript[0]][1])
                {
                    case 1:
                        vars[43]++;
                        // Kind 1 lines come from textTable[2][index]. When the counter reaches the
                        // end, the ending depends on the event id.
                        if (vars[43] >= this.textTable[2][this.eventTable[activeScript[0]][2]].length)
                        {
                            if (activeScript[0] == 31)
                            {
                                // Script 31 hands control to actors[vars[48]] and leaves
                                // vars[43] and [44] as they are.
                                this.scriptEnded = true;
                                activeScript[0] = 0;
                                this.busy = false;
                                this.handleKey(this.actors[vars[48]], 2, 1);
                            }
                            else if (activeScript[0] == 24 || activeScript[0] == 27 || activeScript[0] ==
                                28) {
                                // Setting stateValues[16] stops the type 30 object in updateEventActors
                                // from marking event 24 again.
                                if (this.stateValues[16] == 0)
                                {
                                    this.stateValues[16] = 1;
                                }

                                activeScript[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                // Ends by opening busy mode 12 through resetStageState instead of
                                // returning to normal play.
                                this.resetStageState();
                            }
                            else if (activeScript[0] == 29)
                            {
                                activeScript[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                resetPlayerState();
                                initFormation();
                                this.stopMusic();
                                resetPlayerState();
                                initFormation();

                                this.renderer.updateScroll();
                                // Script 29 leaves the screen in busy mode 28 with vars[32]
                                // set to 1, so the menu steps in handleEnchantInput return to step 0
                                // instead of closing.
                                vars[32] = 1;
                                this.busy = true;
                                this.pushInt(this.screenStates, 4);
                                this.pushByte(this.modes, 28);
                            }
                            else if (activeScript[0] == 39)
                            {
                                this.busy = false;
                                this.pushInt(this.screenStates, 7);
                                this.pushByte(this.modes, 0);
                                activeScript[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                // Requires enemies to hold at least one entry when script 39 ends.
                                pushInt(this.enemies[0].history, 6);
                            }
                            else if (activeScript[0] == 156)
                            {
                                activeScript[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.busy = false;
                                this.pushInt(this.screenStates, 7);
                                this.pushByte(this.modes, 0);
                                setCameraTarget(true, 220, 0, 1, 1);
                            }
                            else if (activeScript[0] == 157)
                            {
                                activeScript[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.busy = false;
                                this.pushInt(this.screenStates, 7);
                                this.pushByte(this.modes, 0);
                                vars[97] = 1;
                            }
                            else if (activeScript[0] == 158)
                            {
                                // Script 158 resets vars[47] and [44] and calls startTeleport,
                                // without changing busy, codes or modes.
                                vars[47] = 0;
                                vars[44] = 0;
                                activeScript[0] = 0;
                                this.startTeleport();
                            }
                            else
                            {
                                // Default kind 1 ending: return to normal play and reset both
                                // counters.
                                this.busy = false;
                                this.pushInt(this.screenStates, 7);
                                this.pushByte(this.modes, 0);
                                activeScript[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                            }
                            break;
                        }
                        else
                        {
                            // Not finished yet: clear vars[47], rebuild the formation and
                            // place the cursor at vars[13], vars[14] for the next line.
                            vars[47] = 0;
                            this.initFormation();
                            this.setActorFrame(this.cursor, 9, 9, vars[13],
                                vars[14], 1, 27, 1, 1, -1, 2, 1);
                        }
                    break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        vars[43]++;
                        // Kinds 2 to 6 read textTable[kind + 2], so kind 3 reads textTable[5]. Their
                        // ending clears the script without touching busy, codes or modes.
                        if (vars[43] >= this.textTable[this.eventTable[activeScript[0]][1] - 2 + 4][
                            this.eventTable[activeScript[0]][2]].length)
                        {
                            activeScript[0] = 0;
                            vars[43] = 0;
                            vars[44] = 0;
                        }
                        else
                        {
                            vars[47] = 0;
                            this.initFormation();
                            this.setActorFrame(this.cursor, 9, 9, vars[13],
                                vars[14], 1, 27, 1, 1, -1, 2, 1);
                        }
                        break;
                    case 8:
                        vars[43]++;
                        // Kind 8 reads textTable[0][0][index] and does not move the cursor between
                        // lines. Ids 1 to 11 mark event id + 11 when they end, so id 5 marks event
                        // 16.
                        if (vars[43] >= this.textTable[0][0][this.eventTable[activeScript[0]][2]].length)
                        {
                            if (activeScript[0] >= 1 && activeScript[0] <= 11)
                            {
                                this.markEventTriggered(activeScript[0] + 11);
                            }
                            int ended = activeScript[0];
                            activeScript[0] = 0;
                            vars[43] = 0;
                            vars[44] = 0;
                            this.busy = false;
                            this.pushInt(this.screenStates, 7);
                            this.pushByte(this.modes, 0);
                            if (ended == 161) {
                                // Script 161 opens the SMS gold page (stage 1) after the common
                                // ending, so the page is not closed by it; play, which the page
                                // goes back to, is not left busy.
                                this.loadStage(1);
                                this.busy = false;
                            }
                        }
                        break;
                    case 15:
                        vars[43]++;
                        // Kind 15 reads textTable[3][index] and moves the cursor on each line like
                        // kind 1.
                        if (vars[43] >= this.textTable[3][this.eventTable[activeScript[0]][2]].length)
                        {
                            activeScript[0] = 0;
                            vars[43] = 0;
                            vars[44] = 0;
                            this.busy = false;
                            this.pushInt(this.screenStates, 7);
                            this.pushByte(this.modes, 0);
                        }
                        else
                        {
                            vars[47] = 0;
                            this.initFormation();
                            this.setActorFrame(this.cursor, 9, 9, vars[13],
                                vars[14], 1, 27, 1, 1, -1, 2, 1);
                        }
                        break;
                    case 16:
                        // Kind 16 does not advance the line counter. A press ends it only for id
                        // 167.
                        if (activeScript[0] == 167)
                        {
                            activeScript[0] = 0;
                            vars[43] = 0;
                            vars[44] = 0;
                            this.busy = false;
                            this.pushInt(this.screenStates, 7);
                            this.pushByte(this.modes, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Reached with statuses still set only for kind 9, because the first block cleared
            // them for every other kind.
            if (this.getStatus( -6) == 1 || this.getStatus(-5) == 1 ||
                this.getStatus(103) == 1)
            {
                if (this.eventTable[activeScript[0]][1] == 9)
                {
                    this.setStatus( -6, 0);
                    this.setStatus( -5, 0);
                    this.setStatus(103, 0);
                }
                switch (this.eventTable[activeScript[0]][1])
                {
                    case 9:
                        if (activeScript[0] == 128 || activeScript[0] == 129 || activeScript[0] == 160)
                        {
                            // First visit on stage 2: set stateValues[26], return to normal play,
                            // call setCameraTarget, and return at once.
                            if (this.menuChoice[0] == 2 && stateValues[26] == 0)
                            {
                                stateValues[26] = 1;

                                activeScript[0] = 0;
                                vars[47] = 0;
                                vars[44] = 0;
                                this.busy = false;
                                this.pushInt(this.screenStates, 7);
                                this.pushByte(this.modes, 0);
                                setCameraTarget(true, 100, 0, 3, 1);
                                return;
                            }
                            else if (this.menuChoice[0] == 6 ||
                                this.menuChoice[0] == 14 ||
                                this.menuChoice[0] == 19)
                            {
                                // pay the price if the player can afford it
                                if (this.player.gold[0] >= this.player.gold[1])
                                {
                                    // Payment deducts gold[1], which must already hold the price.
                                    // It sets vars[51] to 3750 and calls startTeleport while
                                    // staying in busy mode.
                                    this.player.gold[0] -= this.player.gold[1];
                                    vars[47] = 0;
                                    vars[44] = 0;
                                    vars[51] = 3750;
                                    activeScript[0] = 0;
                                    this.startTeleport();
                                    return;
                                }
                                else
                                {
                                    // When the player cannot pay, the script ends and event 161 is
                                    // marked. advanceScript loads stage 1 when script 161 ends
                                    // under kind 8.
                                    activeScript[0] = 0;
                                    vars[47] = 0;
                                    vars[44] = 0;
                                    this.markEventTriggered(161);
                                }
                            }
                            else
                            {
                                vars[47] = 0;
                                vars[44] = 0;
                                activeScript[0] = 0;
                                this.startTeleport();
                            }
                        }
                        else if (activeScript[0] >= 116 && activeScript[0] <= 125)
                        {
                            // Ids 116 to 125 change to the level held in vars[12] and return
                            // to normal play.
                            this.changeLevel(vars[12]);
                            vars[44] = 0;
                            vars[47] = 0;
                            activeScript[0] = 0;
                            this.busy = false;
                            this.pushInt(this.screenStates, 7);
                            this.pushByte(this.modes, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
            else if (this.getStatus( -7) == 1)
            {
                this.setStatus( -7, 0);
                // This status cancels only kind 9 scripts, returning to normal play; for other
                // kinds it is cleared and ignored.
                if (this.eventTable[activeScript[0]][1] == 9)
                {
                    vars[44] = 0;
                    vars[47] = 0;
                    activeScript[0] = 0;
                    this.busy = false;
                    this.pushInt(this.screenStates, 7);
                    this.pushByte(this.modes, 0);
                }
            }
        }
    }

    /**
     * Opens busy mode 12, resets counters[0], joins buffers, resets player and formation, and
     * stops music. It may then open the menu, and it always recounts party members per group.
     */
    private void resetStageState()
    {
        this.busy = true;
        this.pushInt(this.screenStates, 4);
        this.pushByte(this.modes, 12);
        // A local alias of this object, so the write below changes this screen's own counters.
        this.counters[0] = 0;
        this.joinBuffers();
        this.resetPlayerState();
        this.initFormation();
        this.stopMusic();

        // Opens the menu only when vars[52] is 0, itemCounts[2] is 0 and indexOfByte finds a
        // buyList entry equal to 2. Setting vars[52] means this runs once until other code
        // clears it.
        if (vars[52] == 0 && this.itemCounts[2] == 0 &&
            indexOfByte((byte) 2, this.buyList) >= 0)
        {
            vars[52] = 1;
            this.choices[0][0][0] = (byte) indexOfByte((byte) 2, this.buyList);
            this.choices[0][0][2] = 0;
            // With field 2 set to 0, field 1 always equals field 0, so slot 4 gives choices[0][0]
            // = {4, 4, 0}.
            this.choices[0][0][1] = (byte) (this.choices[0][0][0] - this.choices[0][0][2]);
            // Price for the slot comes from buyPrice, read later when payment is made.
            this.player.gold[1] = buyPrice((byte) 2, 1);
            this.animFrames[this.currentSlot] = 0;
            // The menu starts at step 0 phase 1, where only the second status group acts.
            this.menuPhase = 1;
        }

        // recount the party members per group
        for (int i = 18; i <= 27; i++)
        {
            // Ten group tallies live at indices 18 to 27, so partyData[member][1] must lie in
            // 0..9; group 3 increments itemCounts[21].
            this.itemCounts[i] = 0;
        }
        for (int i = 0; i < roleData.length; i++)
        {
            this.itemCounts[18 + this.partyData[roleData[i]][1]]++;
        }

    }

    /**
     * Ignores events whose eventTable[id][0] is 0. Ids 70 to 87 unlock enchantTable[id - 70][0] and
     * set the event bit only the first time. Ids 94 to 115 flip flagRows[id - 94][1] once, set
     * the bit and wake linked actors. Any other id just sets its bit.
     */
    private void markEventTriggered(final int eventId)
    {
        if (this.eventTable[eventId][0] == 0)
        {
            return;
        }
        if (((eventId >= 70 && eventId <= 87) || (eventId >= 94 && eventId <= 115)))
        {
            if (eventId >= 70 && eventId <= 87)
            {
                // A repeat unlock returns early, so the event bit is set only on the first unlock.
                if (enchantTable[eventId - 70][0] == 0)
                {
                    enchantTable[eventId - 70][0] = 1;
                }
                else
                {
                    return;
                }
            }
            else if (eventId >= 94 && eventId <= 115)
            {
                // A repeat switch returns without doing anything; the first one returns after
                // waking actors, skipping the final bit-setting line because the bit is set here.
                if (flagRows[eventId - 94][1] == 0)
                {
                    flagRows[eventId - 94][1] = 1;
                    this.pendingQueue = updateIntList(this.pendingQueue, eventId, 1, 1);
                    if (this.actors != null && this.actors.length > 0)
                    {
                        for (int idx = 0; idx < this.actors.length; idx++)
                        {
                            // Wakes actors whose type equals the switch index and whose
                            // actionIds[0] is still 0; event 100 wakes actors linked to switch 6.
                            if (this.actors[idx].type == eventId - 94 &&
                                this.actors[idx].actionIds[0] == 0)
                            {
                                this.handleKey(this.actors[idx], 1, 0);
                            }
                        }
                    }
                    return;
                }
                else
                {
                    return;
                }
            }
            else
            {
                return;
            }
        }
        this.pendingQueue = updateIntList(this.pendingQueue, eventId, 1, 1);
    }

    /**
     * Cancels the running script only when its kind is 0 or 7. It clears vars[38] and resets
     * effectSprite at the player, passing 0 in the argument position that updateEventActors sets to 0
     * when the player is away.
     */
    private void cancelPendingAction()
    {
        if (activeScript[0] > 0)
        {
            if (this.eventTable[activeScript[0]][1] == 0 ||
                this.eventTable[activeScript[0]][1] == 7)
            {
                activeScript[0] = 0;
                vars[38] = 0;
                this.setActorFrame(this.effectSprite, 5, 0, this.player.posX,
                    this.player.posY, 1, 32, 1, 0, -1, 1, 0);
            }
        }
    }


    /*
 * Resolves combat hits between game objects and runs a stage purchase menu on top of the shared
 * GameConfig state. resolveAttacks picks a bounds table by kind and builds attacker and defender
 * rectangles from sprite frame bounds and facing. tryHit hands these to attack, and on a
 * hit applyHitReaction queues a reaction code into the defender's scriptIds. Active clips in
 * projectiles are walked per slot and are consumed by clearing clip[0] and decrementing
 * projectileCounts. loadStage opens the menu and lays out the cursor frames; processMenuInput then moves
 * stage between paired entries, sends a request through Connector and, on success, pushes the next
 * action and mode.
 */
	// Resolves hits between two objects for the given kind of attack
	private void resolveAttacks(int kind, GameObject attacker, GameObject defender)
	{
		int layer = 0;
		int attackGroup = attacker.frameIndex;
		int defendGroup = defender.frameIndex;

		int slot = 0, clipIndex = 0, other = 0;
		int clipFrame = 0, f = 0;

		short[][][] boxes = null;

		// Kind 0 reads attackBoxes and every other kind reads frameBoxes. Kinds 3 and 4 leave
		// layer at 0, but they never reach tryHit.
		if (kind == 0)
		{
			boxes = attackBoxes;
			layer = 0;
		}
		else if (kind == 1)
		{
			boxes = frameBoxes;
			layer = 1;
		}
		else if (kind == 2)
		{
			boxes = frameBoxes;
			layer = 2;
		}
		else if (kind == 3 || kind == 4)
			boxes = frameBoxes;
		else if (kind == 5)
		{
			boxes = frameBoxes;
			layer = 3;
		}

		switch (kind)
		{
			case 0:
			case 1:
			case 5:
				// Bounds rows hold left, top, right and bottom offsets. For {5, 10, 25, 50} at
				// posX 100 and posY 200: width 20 and height 40; facing 1 gives x 105, any other
				// facing mirrors it to x 75; y is 190.
				int width = boxes[attackGroup][attacker.tileIndices[0]][2] - boxes[attackGroup][attacker.tileIndices[0]][0];
				int height = boxes[attackGroup][attacker.tileIndices[0]][3] - boxes[attackGroup][attacker.tileIndices[0]][1];

				// Only group 0 attackers count hits, and only while player.direction is below 4,
				// so expPoints[player.currentAction] grows per landed player action.
				if (tryHit(attacker, defender, attackGroup, defendGroup, 
					attacker.posX + (attacker.facing == 1 
					? boxes[attackGroup][attacker.tileIndices[0]][0] 
					: -boxes[attackGroup][attacker.tileIndices[0]][2]), attacker.posY - boxes[attackGroup][attacker.tileIndices[0]][1], width, height, layer) == 1000 &&
					attackGroup == 0)
					if (player.direction < 4)
						expPoints[player.currentAction]++; 

			break;

			// Walks every active clip (clip[0] == 1) in every slot. A clip from groups 1 to 21
			// flagged clip[15] == 1 and aimed at group 0 is re-run against each non-null enemy
			// instead, so it strikes monsters rather than the player.
			case 2:
				for (slot = 0; slot < attacker.projectiles.length; slot++)
					if (attacker.projectiles[slot] != null)
						for (clipIndex = 0; clipIndex < attacker.projectiles[slot].length; clipIndex++)
						{
							short[] clip;

							if ((clip = attacker.projectiles[slot][clipIndex])[0] == 1)
								if (attacker.frameIndex >= 1 && attacker.frameIndex <= 21 && defendGroup == 0 && clip[15] == 1)
								{
									for (other = 0; other < enemies.length; other++)
										if (enemies[other] != null)
											resolveAttacks(2, attacker, enemies[other]);
								}
								else
								{
									// Clip fields used: [3] and [4] position, [5] facing, [11]
									// table group, [7] animation, [6] frame index. The bounds row
									// comes from element [1] of that roleActions entry.
									short frameId = roleActions[clip[11]][clip[7]][clip[6]][1];

									if (tryHit(attacker, defender, attackGroup, defendGroup, 
										clip[3] + (clip[5] == 1 
										? frameBoxes[clip[11]][frameId][0] 
										: -frameBoxes[clip[11]][frameId][2]), clip[4] - frameBoxes[clip[11]][frameId][1], 
										frameBoxes[clip[11]][frameId][2] - frameBoxes[clip[11]][frameId][0], 
										frameBoxes[clip[11]][frameId][3] - frameBoxes[clip[11]][frameId][1], layer) == 1000)
									{
										// A landed player clip with weaponTypeTable[slot][12] / 3 == 0,
										// animation 34 and clip[12] > -1 chains to a follow-up
										// animation. Any other landed clip is consumed, but only
										// for types 12 (slot 0), 14 and 15.
										if (!(attacker.frameIndex == 0 && weaponTypeTable[slot][12] / 3 == 0 && clip[7] == 34 && clip[12] > -1))
										{
											if (attacker.typeId == 12 && slot == 0 ||
												attacker.typeId == 14 || attacker.typeId == 15)
											{
												clip[0] = 0;
												attacker.projectileCounts[slot]--;
											}
										}
										else
										{
											// Restarts the clip at frame 0 of animation clip[13]
											// and writes clip[14] into that animation's last
											// frame. It then loads the next triple from
											// templateTable row clip[12]; clip[12] is overwritten
											// last because the two lines before it still index by
											// the old value.
											clip[6] = 0;
											clip[7] = clip[13];
											roleActions[clip[11]][clip[7]][roleActions[clip[11]][clip[7]].length - 1][0] = clip[14];
											clip[13] = GameObject.templateTable[attacker.typeId][clip[12]][9];
											clip[14] = GameObject.templateTable[attacker.typeId][clip[12]][10];
											clip[12] = GameObject.templateTable[attacker.typeId][clip[12]][8];
										}
									}
								}
						}
						
			break;

			// Tests the attacker's body rectangle against each active clip the defender owns of
			// type 12 (slot 0), 14 or 15. A collide result below 3000 counts as contact.
			case 3:
				for (slot = 0; slot < defender.projectiles.length; slot++)
					if (defender.projectiles[slot] != null)
						for (clipIndex = 0; clipIndex < defender.projectiles[slot].length; clipIndex++)
						{	
							short[] clip;
	
							if ((clip = defender.projectiles[slot][clipIndex])[0] == 1)
								if (defender.typeId == 12 && slot == 0 || defender.typeId == 14 || defender.typeId == 15)
								{
									width = frameBoxes[attackGroup][attacker.tileIndices[0]][2] - 
										frameBoxes[attackGroup][attacker.tileIndices[0]][0];
									height = frameBoxes[attackGroup][attacker.tileIndices[0]][3] - 
										frameBoxes[attackGroup][attacker.tileIndices[0]][1];

									int x = attacker.posX + (attacker.facing == 1 
										? frameBoxes[attackGroup][attacker.tileIndices[0]][0] 
										: -frameBoxes[attackGroup][attacker.tileIndices[0]][2]);
									int y = attacker.posY - frameBoxes[attackGroup][attacker.tileIndices[0]][1];

									clipFrame = roleActions[clip[11]][clip[7]][clip[6]][1];

									f = collide(x, y, width, height, clip[3] + (clip[5] == 1 
										? frameBoxes[clip[11]][clipFrame][0] : -frameBoxes[clip[11]][clipFrame][2]), 
										clip[4] - frameBoxes[clip[11]][clipFrame][1], 
										frameBoxes[clip[11]][clipFrame][2] - frameBoxes[clip[11]][clipFrame][0], 
										frameBoxes[clip[11]][clipFrame][3] - frameBoxes[clip[11]][clipFrame][1], 4);
									
									if (f < 3000)
									{
										if (defender.typeId == 14)
										{
											// Type 14 turns only its slot-3 clip, and only once.
											// clip[9] is aimed at the defender's position plus
											// randomSigned(30), and clip[15] = 1 stops later contacts
											// from re-aiming it.
											if (slot == 3 && clip[15] == 0)
											{
												clip[9] = (short) getRotationIndex(clip[3], clip[4], 
													defender.posX, defender.posY + randomSigned(30));
												
												clip[15] = 1;

												bounds = computeOverlap(x, y, width, height, clip[3] + (clip[5] == 1 
													? frameBoxes[clip[11]][clipFrame][0] : -frameBoxes[clip[11]][clipFrame][2]), 
													clip[4] - frameBoxes[clip[11]][clipFrame][1], 
													frameBoxes[clip[11]][clipFrame][2] - frameBoxes[clip[11]][clipFrame][0], 
													frameBoxes[clip[11]][clipFrame][3] - frameBoxes[clip[11]][clipFrame][1]);

												// Shared hit-effect steps: the overlap rectangle
												// gives a jittered point, vars[81] is cycled by
												// clampStep, and frame 55 is placed there facing the
												// player.
												anchor = randomizePosition(bounds);
												vars[81] = clampStep(vars[81], 1, 0, 1);

												setActorFrame(defender, vars[81], 55, anchor[0], anchor[1], 
													player.facing, 26, 1, 1, -1, 0, 1); 
											}
										}
										else
										{
											// Any other type cancels the clip and lowers the
											// slot's active count before the same effect is shown.
											clip[0] = 0;
											defender.projectileCounts[slot]--;

											bounds = computeOverlap(x, y, width, height, clip[3] + (clip[5] == 1 
												? frameBoxes[clip[11]][clipFrame][0] : -frameBoxes[clip[11]][clipFrame][2]), 
												clip[4] - frameBoxes[clip[11]][clipFrame][1], 
												frameBoxes[clip[11]][clipFrame][2] - frameBoxes[clip[11]][clipFrame][0], 
												frameBoxes[clip[11]][clipFrame][3] - frameBoxes[clip[11]][clipFrame][1]);

											anchor = randomizePosition(bounds);
											vars[81] = clampStep(vars[81], 1, 0, 1);

											setActorFrame(defender, vars[81], 55, anchor[0], anchor[1], 
												player.facing, 26, 1, 1, -1, 0, 1); 
										}
									}
								}
						}

			break;

			// Checks every active clip in the attacker's current slot against each defender clip
			// of type 12 (slot 0) or 15. Any overlap cancels the defender's clip.
			case 4:
				for (slot = 0; slot < defender.projectiles.length; slot++)
					if (defender.projectiles[slot] != null)
						for (clipIndex = 0; clipIndex < defender.projectiles[slot].length; clipIndex++)
						{	
							short[] clip;

							if ((clip = defender.projectiles[slot][clipIndex])[0] == 1)
								if (defender.typeId == 12 && slot == 0 || defender.typeId == 15)
								{
									clipFrame = roleActions[clip[11]][clip[7]][clip[6]][1];

									for (other = 0; other < attacker.projectiles[attacker.nextState].length; other++)
									{
										short[] clip2;

										if ((clip2 = attacker.projectiles[attacker.nextState][other])[0] == 1)
										{
											f = roleActions[clip2[11]][clip2[7]][clip2[6]][1];

											int w1 = frameBoxes[clip2[11]][f][2] - frameBoxes[clip2[11]][f][0];
											int h1 = frameBoxes[clip2[11]][f][3] - frameBoxes[clip2[11]][f][1];
											int x1 = clip2[3] + (clip2[5] == 1 
												? frameBoxes[clip2[11]][f][0] : -frameBoxes[clip2[11]][f][2]);
											int y1 = clip2[4] - frameBoxes[clip2[11]][f][1];
										
											width = frameBoxes[clip[11]][clipFrame][2] - frameBoxes[clip[11]][clipFrame][0];
											height = frameBoxes[clip[11]][clipFrame][3] - frameBoxes[clip[11]][clipFrame][1];
											int x2 = clip[3] + (clip[5] == 1 ? frameBoxes[clip[11]][clipFrame][0] : -frameBoxes[clip[11]][clipFrame][2]);
											int y2 = clip[4] - frameBoxes[clip[11]][clipFrame][1];

											if (collide(x1, y1, w1, h1, x2, y2, width, height, 4) < 3000)
											{
												clip[0] = 0;
												defender.projectileCounts[slot]--;

												bounds = computeOverlap(x1, y1, w1, h1, x2, y2, width, height);
												anchor = randomizePosition(bounds);
												vars[81] = clampStep(vars[81], 1, 0, 1);

												setActorFrame(defender, vars[81], 55, anchor[0], anchor[1], 
													player.facing, 26, 1, 1, -1, 0, 1); 
											}
										}
									}
								}
						}

			break;
		}
	}

	// Returns 1000 when the attack lands, 3000 otherwise
	private short tryHit(GameObject attacker, GameObject defender, int group, 
		int targetGroup, int x, int y, int width, int height, int layer)
	{
		// Starts at 3000, so attackers outside groups 0 to 21, or without flags[11], report a
		// miss.
		short result = 3000;

		if (group == 0 || group >= 1 && group <= 11 || group >= 12 && group <= 21)
		{
			if (attacker.flags[11] == true)
			{
				// Marks the defender before attack; applyHitReaction later reads flags[13] to turn
				// the player toward the attacker.
				defender.flags[13] = true;
				vars[5] = 0;

				// A reaction is queued only for target groups 0 to 11. Groups 12 to 21 never get
				// one from this path.
				if ((result = attack(defender, x, y, width, height, attacker.attack[1], layer, 
					attacker.counters[9], group)) == 1000)
					if (targetGroup == 0 || targetGroup >= 1 && targetGroup <= 11)
						applyHitReaction(attacker, defender, targetGroup);
			}
		}

		return result;
	}

	// Picks the reaction of a hit object
	private void applyHitReaction(GameObject attacker, GameObject defender, int group)
	{
		if (group == 0)
		{
			if (defender.counters[4] > 0 && defender.hp[0] > 0)
			{
				// Percentage of counters[4] over hp[0]: 30 of 200 gives 15, which takes
				// the low branch below. Anything under 1% skips every reaction.
				int hpPct = (player.counters[4] * 100) / player.hp[0];

				// With the slot's first clip active, weaponTypeTable[slot][4] == 1 blocks the reaction.
				// A value of 2 instead cancels that clip and clears statuses 118 and 110.
				if (!(player.projectiles[player.nextState][0][0] == 1 && weaponTypeTable[player.nextState][4] == 1) && hpPct >= 1)
				{
					if (player.flags[13])
						player.facing = (byte) (attacker.posX > player.posX ? 1 : 2);

					if (player.projectiles[player.nextState][0][0] == 1 && weaponTypeTable[player.nextState][4] == 2)
					{
						player.projectileCounts[player.nextState]--;
						player.projectiles[player.nextState][0][0] = 0;

						setStatus(118, 0);
						setStatus(110, 0);
					}
					
					// Under 20% the player moves to script 5 or 6, depending on flags[5]. At 20%
					// or more it moves to script 4 and gets the knockback setup that follows.
					if (hpPct >= 1 && hpPct < 20)
					{
						if (player.flags[5])
						{
							player.dirty = true;
							setScriptPosition(player, 5, 0);
						}
						else
						{
							player.dirty = true;
							setScriptPosition(player, 6, 0);
						}
					}
					else if (hpPct >= 20)
					{
						player.dirty = true;
						setScriptPosition(player, 4, 0);

						// Masking with 3 keeps only the low two bits. Bit 4 or 8 then records the
						// facing: 4 for facing 1, 8 otherwise.
						player.moveFlags &= 3;
						player.stateBits &= 3;

						if (player.facing == 1)
							player.moveFlags |= 4;
						else
							player.moveFlags |= 8;

						player.flags[9] = true;
						player.flags[4] = true;
						player.flags[5] = false;
						player.setTile(jumpArcs, vars[90], 3, 0);
					}
				}
			}
		}
		else if (group >= 1 && group <= 11)
		{
			if (defender.flags[1])
			{
				// Defenders with flags[1] get only codes 4 or 11. All others get 3, 6, 7 or 9.
				switch (group)
				{
					case 1:
					case 3:
					case 4:
					case 8:
					case 10:
					case 11:
						pushInt(defender.history, 4);
					break;

					case 2:
					case 5:
					case 6:
						if (defender.actionIds[0] == 11 || defender.actionIds[0] == 12)
							pushInt(defender.history, 11);
						else
							pushInt(defender.history, 4);
					break;

					case 7:
					case 9:
						pushInt(defender.history, 11);
					break;
				}
			}
			else
			{
				switch (group)
				{
					case 1:
						pushInt(defender.history, 3);
					break;

					case 2:
					case 5:
					case 6:
						if (defender.actionIds[0] == 12)
							break;
						else
						{
							if (defender.actionIds[0] == 11 && defender.counters[7] == 0)
								pushInt(defender.history, 7);
							else if (attacker.actionIds[0] == 20 || attacker.actionIds[0] == 21 ||
								attacker.actionIds[0] == 24 || attacker.actionIds[0] == 25)
								pushInt(defender.history, 6);
							else
								pushInt(defender.history, 3);
						}
					break;

					case 3:
						// Case 3 can push two codes: 9 first, then 6 or 3.
						if (weaponTypeTable[attacker.nextState][12] / 3 == 1 && defender.counters[7] == 1)
							pushInt(defender.history, 9);

						// Attackers in actions 20, 21, 24 or 25 turn the usual code 3 into 6.
						if (attacker.actionIds[0] == 20 || attacker.actionIds[0] == 21 ||
							attacker.actionIds[0] == 24 || attacker.actionIds[0] == 25)
							pushInt(defender.history, 6);
						else
							pushInt(defender.history, 3);
					break;

					case 4:
						if (attacker.actionIds[0] == 20 || attacker.actionIds[0] == 21 ||
							attacker.actionIds[0] == 24 || attacker.actionIds[0] == 25)
							pushInt(defender.history, 6);
						else
							pushInt(defender.history, 3);
					break;

					case 7:
						if (defender.actionIds[0] == 14 && 
							(attacker.actionIds[0] == 20 || attacker.actionIds[0] == 21 ||
							attacker.actionIds[0] == 24 || attacker.actionIds[0] == 25))
							pushInt(defender.history, 6);
						else if (defender.actionIds[0] == 12 || defender.actionIds[0] == 14 || 
							defender.actionIds[0] == 15)
							break;
						else if (defender.counters[7] == 1)
							pushInt(defender.history, 3);
						else
							pushInt(defender.history, 7);
					break;

					case 9:
						if (defender.counters[7] == 1)
							pushInt(defender.history, 6);
						else if (defender.actionIds[0] == 14)
							break;
						else
							pushInt(defender.history, 3);
					break;
				}
			}
		}
		else if (group >= 12 && group <= 21)
			if (encounters[currentMap][vars[22]][1][5] == 1 && defender.hp[0] == 0 || 
				encounters[currentMap][vars[22]][1][5] == 0 && 
				(defender.hp[0] * 100) / defender.hp[1] <= 
				encounters[currentMap][vars[22]][1][4])
			{
				vars[62] = 20;
				pushInt(defender.history, 4);

				// After this the defender stops taking collisions.
				defender.collidable = false;
			}
	}

	// Joins header and tail buffers
	private void joinBuffers()
	{
		// Sized to both lengths. Indices before the end of stockList copy from it and the rest are
		// offset into roleData: with a head of 3 and a tail of 2, sellList[3] is roleData[0].
		sellList = new byte[stockList.length + roleData.length];

		for (int i = 0; i < sellList.length; i++)
			if (i < stockList.length)
				sellList[i] = stockList[i];
			else
				sellList[i] = roleData[i - stockList.length];
	}

	/**
	 * Returns enchantPrices[index] times two multipliers. An unlisted type or color leaves its
	 * multiplier at 0, so the result is 0. For example, type 3 with the color mapped to 3 and a
	 * base of 10 returns 90.
	 */
	public final int getEnchantCost(int type, int color, int index)
	{
		int typeMultiplier = 0;
		int colorMultiplier = 0;

		switch (type)
		{
			case 1:
				typeMultiplier = 1;
			break;

			case 2:
				typeMultiplier = 1;
			break;

			case 3:
				typeMultiplier = 3;
			break;

			case 4:
				typeMultiplier = 5;
			break;
		}

		switch (color)
		{
			case 0:
				colorMultiplier = 1;
			break;

			case 4044011:
				colorMultiplier = 5;
			break;

			case 6674541:
				colorMultiplier = 3;
			break;

			case 11689977:
				colorMultiplier = 7;
			break;
		}

		return enchantPrices[index] * typeMultiplier * colorMultiplier;
	}

	/**
	 * The highest set flag wins: rows 8, 4, 2 and 1 are checked in that order. With rows 2 and 4
	 * both set, the result is 25; with none set, it is 6.
	 */
	private int getMarchFrame()
	{
		if (flagRows[8][0] == 1)
			return 34;
		else {
			if (flagRows[4][0] == 1)
				return 25;
			else {
				if (flagRows[2][0] == 1)
					return 21;
				else {
					if (flagRows[1][0] == 1)
						return 12;
					else
						return 6;
				}
			}
		}
	}

	// Resets a monster's state and moves it to the given script position
	private void resetUnit(Monster monster, int frame, int script)
	{
		// Clears state and target, then moves to the frame argument. delay is reset after
		// setScriptPosition, and code 2 is queued last.
		monster.state = 0;
		monster.targetId = -1;
		monster.visible = true;
		monster.dirty = true;

		setScriptPosition(monster, frame, 0);

		monster.delay = 0;

		pushInt(monster.history, 2);
	}

	private void initFormation()
	{
		// Runs first so that vars[13] and vars[14] hold the current anchor used by every frame
		// below.
		updateHudPosition();

		for (int i = 0; i <= 8; i++)
			setActorFrame(cursor, i, i, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 0);

		setActorFrame(cursor, 10, 60, vars[13], vars[14], 1, 28, 1, 1, -1, 2, 0);

		setActorFrame(cursor, 11, 52, vars[13], vars[14], 1, 24, 1, 1, -1, 2, 0);

		setActorFrame(cursor, 12, 10, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 0);
		setActorFrame(cursor, 13, 11, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 0);
		setActorFrame(cursor, 14, 12, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 0);
		setActorFrame(cursor, 15, 13, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 0);
	}

	private void loadStage(int id)
	{
		boolean transition = false;
		
		// A stage needs the purchase menu when levelStats[id][0] is non-zero or entry [3] is below
		// entry [2].
		if (chargeProgress[id][0] != 0 || chargeProgress[id][3] < chargeProgress[id][2])
			transition = true;

		if (transition)
		{
			cancelPendingAction();

			// With [2] = 10, [3] = 4 and [1] = 3, stepValue is (10 - 4) / 3 = 2. When [2] does not
			// exceed [1], stepValue is 1.
			if (chargeProgress[id][2] > chargeProgress[id][1])
				stepValue = (chargeProgress[id][2] - chargeProgress[id][3]) / chargeProgress[id][1];
			else
				stepValue = 1;

			pushInt(screenStates, 4);
			pushByte(modes, 31);

			screenState = 0;

			busy = true;
			
			chargeIndex = id;
			
			initFormation();
		}
		else
		{
			// Without a transition, only ids 0 and 5 do anything. Id 0 reads the music table once,
			// opens mode 32 and resets the player; id 5 resets the stage.
			if (id == 0)
			{
				cancelPendingAction();

				if (music == null)
					music = GameUtils.readStringTable("/data/data/gamesecret.mid");

				busy = true;
				pushInt(screenStates, 4);
				pushByte(modes, 32);

				counters[0] = 0;
				resetPlayerState();

				initFormation();

				stopMusic();
			}

			if (id == 5)
			{
				cancelPendingAction();

				resetStageState();
			}
		}
	}

	// Handles the keys of the stage purchase menu
	private void processMenuInput()
	{
		// The first status pair moves stage 2 to 1 and 4 to 3, and the second pair moves 1 to 2
		// and 3 to 4. Stages therefore toggle within the pairs {1, 2} and {3, 4}, and stepValue is
		// recomputed exactly as in loadStage.
		if (getStatus(116) == 1 || getStatus(-1) == 1)
		{
			resetStatuses();

			if (screenState == 0)
			{
				if (chargeIndex == 2)
					chargeIndex--;
				else if (chargeIndex == 4)
					chargeIndex--;

				if (chargeProgress[chargeIndex][2] > chargeProgress[chargeIndex][1])
					stepValue = (chargeProgress[chargeIndex][2] - chargeProgress[chargeIndex][3]) / chargeProgress[chargeIndex][1];
				else
					stepValue = 1;
			}
		}
		else if (getStatus(98) == 1 || getStatus(-2) == 1)
		{
			resetStatuses();

			if (screenState == 0)
			{
				if (chargeIndex == 1)
					chargeIndex++;
				else if (chargeIndex == 3)
					chargeIndex++;

				if (chargeProgress[chargeIndex][2] > chargeProgress[chargeIndex][1])
					stepValue = (chargeProgress[chargeIndex][2] - chargeProgress[chargeIndex][3]) / chargeProgress[chargeIndex][1];
				else
					stepValue = 1;
			}
		}
		else if (getStatus(102) == 1 || getStatus(-3) == 1)
		{
			// 4 and 6 turn between the intro page (0) and the offer page (1).
			resetStatuses();
			payPage = 0;
		}
		else if (getStatus(104) == 1 || getStatus(-4) == 1)
		{
			resetStatuses();
			payPage = 1;
		}
		else if (getStatus(103) == 1 || getStatus(-6) == 1 || getStatus(-5) == 1)
		{
			String[] template;

			// In states 0 and 4, only status -6 sends. menuState becomes 1 while sending, then 2
			// on success (which also calls updateProgress) or 3 on failure.
			if (screenState == 0 || screenState == 4)
			{
				if (getStatus(-6) == 1)
				{
					screenState = 1;

					switch (Device.connectionType())
					{
						case 0:
							// Stages 1 and 3 use field set 1 and all others set 2. The message
							// appends device identity values, the stage label and the stage number
							// to the first field.
							if (chargeIndex == 1 || chargeIndex == 3)
								template = Device.requestFields(1);
							else
								template = Device.requestFields(2);

							if (Connector.sendRequest(template[1], new StringBuffer()
								.append(template[0])
								.append(" 58 057 Z600 ")
								.append(Device.imei())
								.append(" ")
								.append(Device.imsi())
								.append(" ")
								.append(Device.deviceModel())
								.append(" ")
								.append(Device.deviceVersion())
								.append(" ")
								.append(Device.carrier())
								.append(" ")
								.append(smsStrings[chargeIndex][0])
								.append(" 0")
								.append(chargeIndex)
								.append(" Z600")
								.toString()))
							{
								screenState = 2;
				
								advanceCharge();
							}
							else
								screenState = 3;
						break;

						default:
							// Maps stage to a request level: 0 gives 1; 1 and 2 give 2; 3, 4 and 7
							// give 3; 5 and 6 give 4.
							switch (chargeIndex)
							{
								case 0:
									levelIndex = 1;
								break;

								case 1:
									levelIndex = 2;
								break;

								case 2:
									levelIndex = 2;
								break;

								case 3:
									levelIndex = 3;
								break;

								case 4:
									levelIndex = 3;
								break;

								case 5:
									levelIndex = 4;
								break;

								case 6:
									levelIndex = 4;
								break;

								case 7:
									levelIndex = 3;
								break;
							}

							template = requester.buildRequest(levelIndex, 58);

							if (Connector.sendRequest(template[1], template[0]))
							{
								screenState = 2;
				
								advanceCharge();
							}
							else
								screenState = 3;
						break;
					}
				}
			}
			else if (screenState == 2)
			{
				// After a successful send, the next confirm applies the purchase. Stages 1 and 2
				// return to the stored action and mode. Stages 3 and 4 also clear values[72] and
				// stop music. The others release busy and push action 7 with mode 0.
				switch (chargeIndex)
				{
					case 0:
						busy = false;
	
						pushInt(screenStates, 7);
						pushByte(modes, 0);
  					break;
	
					case 1:
						pushInt(screenStates, screenStates[1]);
						pushByte(modes, modes[1]);
					break;
	
					case 2:
						pushInt(screenStates, screenStates[1]);
						pushByte(modes, modes[1]);
					break;
	
					case 3:
						vars[72] = 0;
						busy = false;
	
						pushInt(screenStates, 7);
						pushByte(modes, 0);
	
						stopMusic();
					break;
	
					case 4:
						vars[72] = 0;
						busy = false;
	
						pushInt(screenStates, 7);
						pushByte(modes, 0);
	
						stopMusic();
					break;
	
					case 5:
						busy = false;
	
						pushInt(screenStates, 7);
						pushByte(modes, 0);
					break;
	
					case 6:
						busy = false;
	
						pushInt(screenStates, 7);
						pushByte(modes, 0);
					break;
	
					case 7:
						busy = false;
	
						pushInt(screenStates, 7);
						pushByte(modes, 0);
					break;
				}

				screenState = 0;
			}
			else if (screenState == 3)
				screenState = 0;

			// Statuses are cleared after the branch here, so a confirm is consumed even when no
			// state applies.
			resetStatuses();
		}
		else if (getStatus(-7) == 1 || getStatus(-11) == 1)
		{
			resetStatuses();

			// Cancel: stages 5 and 6 push action 7 with mode 0, and all other stages return to the
			// stored action. Stages 0, 5, 6 and 7 release busy; stages 1 to 4 leave it set.
			if (screenState == 0 || screenState == 4)
			{
				switch (chargeIndex)
				{
					case 0:
						busy = false;
	
						pushInt(screenStates, screenStates[1]);
						pushByte(modes, modes[1]);
					break;
	
					case 1:
						pushInt(screenStates, screenStates[1]);
						pushByte(modes, modes[1]);
					break;
	
					case 2:
						pushInt(screenStates, screenStates[1]);
						pushByte(modes, modes[1]);
					break;
	
					case 3:
						pushInt(screenStates, screenStates[1]);
						pushByte(modes, modes[1]);
					break;
	
					case 4:
						pushInt(screenStates, screenStates[1]);
						pushByte(modes, modes[1]);
					break;
	
					case 5:
						busy = false;
	
						pushInt(screenStates, 7);
						pushByte(modes, 0);
					break;
	
					case 6:
						busy = false;
	
						pushInt(screenStates, 7);
						pushByte(modes, 0);
					break;
	
					case 7:
						busy = false;

						pushInt(screenStates, screenStates[1]);
						pushByte(modes, modes[1]);
					break;
				}
			}
		}
	}


    /*
 * Runs a group of menu and purchase screens on the base canvas: it steps a charge counter toward
 * its target and, when the target is reached, grants gold, levels or a map item. Counter values
 * are read from one record store by loadChargeProgress; saveChargeResult writes them back after
 * each advanceCharge, together with a fixed-layout snapshot of the hero and the world.
 * handleDialogKeys is a small state machine that collects a digit string and sends it with the
 * best score, which computeScore weights and saveScore stores. handleLinkMenu cycles among three
 * configured links and opens the one chosen.
 */
  /**
   * Each charge row holds a repeat flag [0], a step [1], a target [2] and the current count [3];
   * the step must not be zero because it is a divisor. For example, with step 1 and target 3, the
   * first call leaves count 1 and remainingSteps 2 (screenState 4), and the third call reaches 3,
   * grants the reward and sets screenState 2.
   */
  private void advanceCharge()
  {
    chargeProgress[chargeIndex][3] += chargeProgress[chargeIndex][1];
    // Computed before the repeat reset, so a finished charge reports 0 or less here even when its
    // count goes back to 0.
    stepValue = ((chargeProgress[chargeIndex][2] - chargeProgress[chargeIndex][3]) / chargeProgress[chargeIndex][1]);
    if (chargeProgress[chargeIndex][3] >= chargeProgress[chargeIndex][2])
    {
      if (chargeProgress[chargeIndex][0] == 1) {
        chargeProgress[chargeIndex][3] = 0;
      }
      // Captured before any experience is added, so the level ranges below stay fixed while the
      // hero levels up during the loops.
      int startLevel = player.level[0];
      switch (chargeIndex)
      {
      case 0: 
        player.gold[0] += 5000;
        break;
      case 1: 
        if (Device.getVariant() == 0) {
          player.gold[0] += 10000;
        } else {
          player.gold[0] += 30000;
        }
        break;
      case 2: 
        player.gold[0] += 100000;
        break;
      case 3: 
        player.hp[0] = player.hp[1];
        player.mp[0] = player.mp[1];
        for (int i = startLevel; i < startLevel + 3; i++) {
          // Each level's experience is fed in pieces of at most 9999; a need of 25000 is given as
          // 9999, 9999 and 7002.
          for (int exp = experienceForLevel(i); exp > 0; exp -= 9999) {
            if (exp <= 9999) {
              gainExperience(player, exp);
            } else {
              gainExperience(player, 9999);
            }
          }
        }
        player.flags[1] = false;
        setScriptPosition(player, 0, 0);
        player.dirty = true;
        break;
      case 4: 
        player.hp[0] = player.hp[1];
        player.mp[0] = player.mp[1];
        for (int j = startLevel; j < startLevel + 10; j++) {
          for (int exp = experienceForLevel(j); exp > 0; exp -= 9999) {
            if (exp <= 9999) {
              gainExperience(player, exp);
            } else {
              gainExperience(player, 9999);
            }
          }
        }
        player.flags[1] = false;
        setScriptPosition(player, 0, 0);
        player.dirty = true;
        stunTimer[0] = 3750;
        setActorFrame(player, 19, vars[90] == 1 ? 81 : 80, 0, 0, player.facing, 26, 1, 1, -1, 1, 0);
        player.counters[0] = 2;
        break;
      case 5: 
      case 6: 
        // Only the first map object whose id equals entryIndex is used: it is marked taken, its
        // item is added, and its data fills the party row selected by gameVars[78].
        if (mapObjects[currentMap].length > 0) {
          for (int i = 0; i < mapObjects[currentMap].length; i++) {
            if (subStage == mapObjects[currentMap][i][0][0])
            {
              mapObjects[currentMap][i][1][3] = 1;
              applyItemEffect(mapObjects[currentMap][i][1][2], 1, 0);
              if (mapObjects[currentMap][i][1][2] == 21) {
                markEventTriggered(99);
              } else if (mapObjects[currentMap][i][1][2] == 23) {
                markEventTriggered(101);
              } else if (mapObjects[currentMap][i][1][2] == 25) {
                markEventTriggered(109);
              }
              partyData[vars[78]][2] = 4;
              partyData[vars[78]][3] = 1;
              partyData[vars[78]][4] = mapObjects[currentMap][i][1][7];
              partyData[vars[78]][5] = 1;
              partyData[vars[78]][6] = mapObjects[currentMap][i][1][8];
              partyData[vars[78]][7] = 1;
              partyData[vars[78]][8] = mapObjects[currentMap][i][1][9];
              expPoints[vars[78]] = 0;
              // Scaled by the class stat as a percentage; an object value of 150 with a class stat
              // of 40 gives 60.
              weaponPower[vars[78]] = 
                mapObjects[currentMap][i][1][6] * baseStats[partyData[vars[78]][1]][0] / 100;
              effectList[0] = null;
              changeLevel(vars[78]);
              break;
            }
          }
        }
        break;
      default: 
        break;
      }
      // Both outcomes persist the updated counter, so progress survives even when the target has
      // not been reached.
      saveChargeResult();
      screenState = 2;
    }
    else
    {
      saveChargeResult();
      screenState = 4;
    }
  }

  /**
   * The snapshot store holds 2000 four-byte ints after the marker byte, so a record of any other
   * length than 8001 bytes is replaced by a zeroed one before it is read. Only the slots for the
   * current chargeIndex are overwritten, and every other slot keeps its stored value.
   */
  private void saveChargeResult()
  {
    int[] r = new int[2000];
    int size = 1 + (r.length << 2);
    byte[] cache = new byte[size];
    byte[] b = new byte[4];
    Encoder t = new Encoder(rmsName);
    // the save record starts with one marker byte
    if (t.size() == 0)
    {
      cache[0] = -1;
      t.add(cache, 0, cache.length);
    }
    else if ((cache = t.get(1)).length != size)
    {
      cache = new byte[size];
      cache[0] = -1;
      t.set(1, cache, 0, cache.length);
    }
    int pos = 1;
    for (int i = 0; i < r.length; i++)
    {
      for (int j = 0; j < b.length; j++) {
        b[j] = cache[(pos++)];
      }
      r[i] = ((int)GameUtils.bytesToLong(b));
    }
    switch (chargeIndex)
    {
    case 0: 
    case 1: 
    case 2: 
      // Gold charges change only slot 505.
      r[505] = player.gold[0];
      break;
    case 3: 
    case 4: 
      // Level charges store level, experience, cap, maximum hp and mp, and skill points in slots
      // 496 to 504.
      r[496] = player.level[0];
      r[497] = player.attack[0];
      r[498] = player.defense[0];
      r[502] = player.hp[1];
      r[503] = player.mp[1];
      r[504] = player.exp[0];
      break;
    case 5: 
    case 6: 
      {
        // Map-item charges save position in 499 to 501, then party, items, slots, map objects,
        // flags and switches at their fixed offsets; these offsets must not overlap as array sizes
        // change.
        r[499] = player.currentAction;
        r[500] = player.direction;
        r[501] = player.nextState;
        int i = 292;
        for (int j = 0; j < expPoints.length; j++) {
          r[(i++)] = expPoints[j];
        }
        i = 322;
        for (int j = 0; j < weaponPower.length; j++) {
          r[(i++)] = weaponPower[j];
        }
        copyBytesToInts(r, 382, spawnBytesLen, roleData);
        packTableBytes(r, 22, partyData);
        packTileFlags(r, 1714, mapObjects);
        i = 1638;
        for (int k = 0; k < flagRows.length; k++) {
          for (int j = 0; j < flagRows[k].length; j++) {
            r[(i++)] = flagRows[k][j];
          }
        }
        i = 1704;
        for (int j = 0; j < enabledBytes.length; j++) {
          r[(i++)] = enabledBytes[j];
        }
        break;
      }
    default: 
      break;
    }
    int i = 1;
    for (int j = 0; j < r.length; j++)
    {
      byte[] temp = GameUtils.toBytes(r[j], 4);
      for (int k = 0; k < temp.length; k++) {
        cache[(i++)] = temp[k];
      }
    }
    // The whole record is rewritten as record 1 after re-encoding every int.
    t.set(1, cache, 0, cache.length);
    t.close();
    
    // The second store holds only each row's current count followed by chargeExtra, four bytes
    // each.
    r = new int[chargeProgress.length + 1];
    cache = new byte[r.length << 2];
    
    int c = 0;
    for (int j = 0; j < chargeProgress.length; j++) {
      r[(c++)] = chargeProgress[j][3];
    }
    r[c] = chargeExtra;
    i = 0;
    for (int j = 0; j < r.length; j++)
    {
      b = GameUtils.toBytes(r[j], 4);
      for (int k = 0; k < b.length; k++) {
        cache[(i++)] = b[k];
      }
    }
    if ((t = new Encoder(smsKey)).size() == 0) {
      t.add(cache, 0, cache.length);
    } else {
      t.set(1, cache, 0, cache.length);
    }
    t.close();
  }

  /**
   * Reads the charge counts back in the order saveChargeResult writes them. A missing or wrongly
   * sized record is first replaced by one holding zero counts and chargeExtraDefault, so the
   * decode loop always has a record of the right length to read.
   */
  private void loadChargeProgress()
  {
    int[] values = new int[chargeProgress.length + 1];
    int size = values.length << 2;
    byte[] b = new byte[size];
    byte[] t = new byte[4];
    Encoder q = new Encoder(smsKey);
    if (q.size() == 0)
    {
      values[chargeProgress.length] = chargeExtraDefault;
      int i = 0;
      for (int j = 0; j < values.length; j++)
      {
        t = GameUtils.toBytes(values[j], 4);
        for (int k = 0; k < t.length; k++) {
          b[(i++)] = t[k];
        }
      }
      q.add(b, 0, b.length);
    }
    else if ((b = q.get(1)).length != size)
    {
      b = new byte[size];
      values[chargeProgress.length] = chargeExtraDefault;
      int i = 0;
      for (int j = 0; j < values.length; j++)
      {
        t = GameUtils.toBytes(values[j], 4);
        for (int k = 0; k < t.length; k++) {
          b[(i++)] = t[k];
        }
      }
      q.set(1, b, 0, b.length);
    }
    int i = 0;
    for (int j = 0; j < values.length; j++)
    {
      for (int k = 0; k < t.length; k++) {
        t[k] = b[(i++)];
      }
      values[j] = ((int)GameUtils.bytesToLong(t));
    }
    i = 0;
    for (int j = 0; j < chargeProgress.length; j++) {
      chargeProgress[j][3] = values[(i++)];
    }
    chargeExtra = values[i];
    q.close();
  }

  /**
   * Builds objects for the first entry of s whose id equals i, but only once charge 0 has reached
   * its target. An entry whose [1][4] is 5 is also skipped once any of three fixed map objects is
   * marked taken. Rows after the header map to array slots one lower, and rows whose [3] is not 0
   * leave their slot null. When nothing is created, the result is an empty array rather than null.
   */
  private GameObject[] createChargeObjects(int i, byte[][][] s)
  {
    boolean middle = true;
    GameObject[] objs = null;
    if (s.length > 0) {
      for (int j = 0; j < s.length; j++) {
        if ((middle) && 
          (s[j][0][0] == i) && 
          (chargeProgress[0][3] >= chargeProgress[0][2]) && ((s[j][1][4] != 5) || ((mapObjects[1][0][1][3] != 1) && (mapObjects[16][0][1][3] != 1) && (mapObjects[18][0][1][3] != 1))))
        {
          objs = new GameObject[s[j].length - 1];
          int q = 1;
          for (int k = 0; q < s[j].length; k++)
          {
            if (s[j][q][3] == 0)
            {
              // Cleared once a single object is made, which stops later entries of s from
              // replacing this array.
              middle = false;
              objs[k] = new GameObject();
              objs[k].path = new int[1][12];
              
              objs[k].spriteId = s[j][q][2];
              
              objs[k].frameIndex = 28;
              
              handleKey((Actor)objs[k], (int)s[j][q][5], 0);
              
              GameObject.setPosition(objs[k], s[j][q][0] * tileWidth, s[j][q][1] * tileHeight);
              objs[k].delay = 1;
              objs[k].setTile(jumpArcs, 0, 4, 0);
              // Type 65 starts with action 79; every other type starts with 58.
              if (s[j][q][5] == 65) {
                setActorFrame(objs[k], 0, 79, 0, 0, 1, 26, 0, 1, -1, 1, 0);
              } else {
                setActorFrame(objs[k], 0, 58, 0, 0, 1, 26, 0, 1, -1, 1, 0);
              }
            }
            q++;
          }
        }
      }
    }
    if (middle) {
      objs = new GameObject[0];
    }
    return objs;
  }

  /**
   * keyAct selects the dialog state. State 40 moves to 41, 41 starts digit entry in 45 or exits,
   * 45 sends and moves to 46, and 46 moves to 43, which can open a link. Each forward move records
   * the old state in dialogState[1].
   */
  private void handleDialogKeys(int keyCode, byte keyState, int keyAct)
  {
    boolean p = false;
    switch (keyAct)
    {
    case 40: 
      if (getStatus(-7) == 1)
      {
        resultData[2] = 1;
        resultData[1] = resultData[0];
        resultData[0] = 41;
      }
      break;
    case 41: 
      if ((getStatus(-6) == 1) || (getStatus(-5) == 1) || (getStatus(103) == 1))
      {
        phoneNumber = "";
        resultData[1] = resultData[0];
        resultData[0] = 45;
      }
      if (getStatus(-7) == 1) {
        p = true;
      }
      break;
    case 43: 
      if ((getStatus(-6) == 1) || (getStatus(-5) == 1) || (getStatus(103) == 1))
      {
        renderer.openUrl("http://games.example");
        resetStatuses();
      }
      if (getStatus(-7) == 1) {
        p = true;
      }
      break;
    case 44: 
      if (getStatus(-7) == 1) {
        p = true;
      }
      break;
    case 45: 
      if (active)
      {
        // letter keys act as digit keys
        switch (keyCode)
        {
        case 109: 
          phoneNumber = (phoneNumber + "0");
          currentAction = 0;
          break;
        case 121: 
          phoneNumber = (phoneNumber + "3");
          currentAction = 0;
          break;
        case 98: 
          phoneNumber = (phoneNumber + "8");
          currentAction = 0;
          break;
        case 114: 
          phoneNumber = (phoneNumber + "1");
          currentAction = 0;
          break;
        case 116: 
          phoneNumber = (phoneNumber + "2");
          currentAction = 0;
          break;
        case 118: 
          phoneNumber = (phoneNumber + "7");
          currentAction = 0;
          break;
        case 102: 
          phoneNumber = (phoneNumber + "4");
          currentAction = 0;
          break;
        case 103: 
          phoneNumber = (phoneNumber + "5");
          currentAction = 0;
          break;
        case 104: 
          phoneNumber = (phoneNumber + "6");
          currentAction = 0;
          break;
        case 110: 
          phoneNumber = (phoneNumber + "9");
          currentAction = 0;
          break;
        case 117: 
          // Both branches drop the last character or leave the string empty, so deleting from an
          // empty string does nothing.
          if (phoneNumber.length() > 1) {
            phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
          } else {
            phoneNumber = phoneNumber.substring(0, 0);
          }
          currentAction = 0;
          break;
        default: 
          break;
        }
        if (phoneNumber.length() > 13) {
          phoneNumber = phoneNumber.substring(0, 13);
        }
        if (getStatus(-6) == 1)
        {
          if (phoneNumber.length() == 0) {
            phoneNumber = "0";
          }
          // Sending happens only on pages 33 and 34; on other pages the -6 key just resets
          // idleTicks.
          if ((modes[0] == 33) || (modes[0] == 34))
          {
            screenState = 1;
            String[] t_F = Device.getSmsInfo();
            Formatter t_L = new Formatter();
            // The check value is the first two and last two characters of a hash over the fixed
            // prefix, the entered number and the best score.
            String constr1 = t_L.hash("58 057 " + phoneNumber + " " + actionCodes[1]);
            String constr1a = constr1.substring(0, 2);
            String constr2 = constr1a + constr1.substring(constr1.length() - 2);
            
            boolean mark = Connector.sendRequest(t_F[1], "" + t_F[0] + " 58 057 " + phoneNumber + " " + actionCodes[1] + " " + constr2 + "#Z600");
            // Both results move to state 46; sendSucceeded records which one happened, and only
            // success stores the score.
            if (mark)
            {
              saveScore();
              callSucceeded = true;
              choices[1] = choices[0];
              resultData[0] = 46;
            }
            else
            {
              callSucceeded = false;
              choices[1] = choices[0];
              resultData[0] = 46;
            }
          }
          currentAction = 0;
        }
        if (getStatus(-7) == 1)
        {
          resultData[1] = resultData[0];
          resultData[0] = 41;
          resultData[2] = 0;
        }
      }
      break;
    case 46: 
      if (getStatus(-7) == 1)
      {
        resultData[2] = 2;
        resultData[1] = resultData[0];
        resultData[0] = 43;
      }
      break;
    default: 
      break;
    }
    // Clears the key after it is handled, so one press acts only once.
    setStatus(keyCode, 0);
    if (p)
    {
      // keyState 0 returns to the saved menu and page states; keyState 1 first stores a map
      // position and then switches to menu state 34.
      if (keyState == 0)
      {
        resetStatuses();
        currentAction = 0;
        pushInt(screenStates, screenStates[1]);
        pushByte(modes, modes[1]);
        playMusic(musicState[0][0], 1);
        return;
      }
      if (keyState == 1)
      {
        // The view origin is converted to whole 320 by 240 screens and added to the entry's stored
        // offset (three values per entry); an origin x of 640 with offset 5 gives 7.
        vars[17] = ((short)(cameraPos[0] / 320 + roomTable[currentMap][subStage * 3 + 1]));
        vars[18] = ((short)(cameraPos[1] / 240 + roomTable[currentMap][subStage * 3 + 2]));
        pushInt(screenStates, 34);
        pushByte(modes, modes[1]);
        playMusic(musicState[0][0], 1);
      }
    }
  }

  /**
   * Each part is truncated separately: parts of 100, 50 and 33 give 30, 15 and 13, for a total of
   * 58.
   */
  private void computeScore(int[] score)
  {
    score[0] = 0;
    score[2] = 0;
    score[31] = 0;
    score[32] = 0;
    score[33] = 0;
    score[31] = averagePercent() * 30 / 100;
    score[32] = totalYield() * 30 / 100;
    score[33] = percentComplete() * 40 / 100;
    score[0] = score[31] + score[32] + score[33];
    score[2] = score[0];
    // keep the best score in slot 1
    if (score[1] < score[2]) {
      score[1] = score[2];
    }
    saveScore();
  }

  /**
   * Writes all 34 score ints as 136 bytes into record 1 of a fixed store, adding the record the
   * first time.
   */
  private void saveScore()
  {
    int count = 0;
    int[] values = new int[actionCodes.length];
    byte[] data = new byte[actionCodes.length << 2];
    for (int j = 0; j < actionCodes.length; j++) {
      values[(count++)] = actionCodes[j];
    }
    int pos = 0;
    data[0] = 1;
    for (int j = 0; j < values.length; j++)
    {
      byte[] bytes = GameUtils.toBytes(values[j], 4);
      for (int k = 0; k < bytes.length; k++) {
        data[(pos++)] = bytes[k];
      }
    }
    Encoder store = new Encoder("con1_qq_j");
    if (store.size() == 0) {
      store.add(data, 0, data.length);
    } else {
      store.set(1, data, 0, data.length);
    }
    store.close();
  }

  /**
   * Left or up style keys step level down with a wrap from 0 to 2, other keys step it up with
   * a wrap from 2 to 0, and three keys pick 0, 1 or 2 directly. Each handled key is cleared along
   * with currentAction so it does not repeat on the next frame.
   */
  private void handleLinkMenu(int keyCode)
  {
    if ((getStatus(102) == 1) || (getStatus(-3) == 1) || (getStatus(-1) == 1))
    {
      setStatus(keyCode, 0);
      currentAction = 0;
      if (level > 0) {
        level -= 1;
      } else {
        level = 2;
      }
    }
    else if ((getStatus(-4) == 1) || (getStatus(104) == 1) || (getStatus(-2) == 1) || (getStatus(118) == 1) || (getStatus(98) == 1) || (getStatus(110) == 1) || (getStatus(109) == 1) || (getStatus(106) == 1) || (getStatus(117) == 1))
    {
      setStatus(keyCode, 0);
      currentAction = 0;
      if (level < 2) {
        level += 1;
      } else {
        level = 0;
      }
    }
    else if (getStatus(114) == 1)
    {
      setStatus(keyCode, 0);
      currentAction = 0;
      level = 0;
    }
    else if (getStatus(116) == 1)
    {
      setStatus(keyCode, 0);
      currentAction = 0;
      level = 1;
    }
    else if (getStatus(121) == 1)
    {
      setStatus(keyCode, 0);
      currentAction = 0;
      level = 2;
    }
    String cfgUrl = "";
    if (level == 0) {
      cfgUrl = GameMIDlet.Tj1Url;
    } else if (level == 1) {
      cfgUrl = GameMIDlet.Tj2Url;
    } else if (level == 2) {
      cfgUrl = GameMIDlet.Tj3Url;
    }
    // Confirming opens the chosen link, leaves the menu and quits the controller, so nothing after
    // this runs.
    if ((getStatus(-6) == 1) || (getStatus(-5) == 1) || (getStatus(103) == 1))
    {
      setStatus(keyCode, 0);
      renderer.openUrl(cfgUrl);
      resetStatuses();
      renderer.requestStop();
      return;
    }
    // Backing out resets the choice to the first link and restores the saved menu and page states.
    if (getStatus(-7) == 1)
    {
      setStatus(keyCode, 0);
      currentAction = 0;
      level = 0;
      pushInt(screenStates, screenStates[1]);
      pushByte(modes, modes[1]);
      resetStatuses();
      if (modes[0] == 1) {
        restoreScreen();
      }
    }
  }


    /*
 * The title menu's confirm dispatch, the screen flash (counters[0] ticks left, [1] kind, [2]
 * length, [5] end code), the return to the title music, small monster helpers of the updates, and
 * the play screen that the state-7 modes are drawn over.
 */
    /**
     * Runs the title entry under the cursor on confirm. The codes are the role-33 label frames:
     * 1 new game, 2 continue, 3 settings, 4 help, 5 about, 6 quit, 7 QQ score, 8 more games. Over a
     * save, a new game first shows the box of menuPhase 1: -6 blanks the save record (marker -1,
     * which loading takes for no save) and goes on as a new game, -7 closes the box.
     */
    private void handleTitleMenu(byte[] entries) {
        if (menuPhase == 1) {
            if (getStatus(-7) == 1) {
                resetStatuses();
                menuPhase = 0;
            }
            if (getStatus(-6) != 1) return;
            byte[] blank = new byte[8001];
            blank[0] = -1;
            Encoder store = new Encoder(rmsName);
            store.set(1, blank, 0, blank.length);
            store.close();
            vars[34] = -1;
            menuPhase = 0;
        }
        if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
            resetStatuses();
            byte entry = entries[choices[currentSlot][animFrames[currentSlot]][0]];
            switch (entry) {
                case 1:
                    if (vars[34] > 0) {
                        menuPhase = 1;
                        break;
                    }
                    // The prologue, scene 44, is loaded by state 37.
                    vars[16] = 44;
                    frameCounters[2] = 0;
                    pushInt(screenStates, 37);
                    break;
                case 2:
                    frameCounters[2] = 0;
                    pushInt(screenStates, 32);
                    break;
                case 4:
                    // Help opens on page 0 of 2, then goes on as settings and about do.
                    vars[66] = 0;
                    vars[67] = 2;
                    initFormation();
                case 3:
                case 5:
                    stopMusic();
                    pushInt(screenStates, 4);
                    pushByte(modes, entry);
                    break;
                case 6:
                    renderer.requestStop();
                    break;
                case 7:
                    // cursorItem 0: leaving the score pages returns to this menu.
                    resultData[0] = 41;
                    resultData[2] = 0;
                    cursorItem = 0;
                    stopMusic();
                    pushInt(screenStates, 4);
                    pushByte(modes, 33);
                    break;
                case 8:
                    stopMusic();
                    pushInt(screenStates, 4);
                    pushByte(modes, 35);
                    break;
            }
        }
    }

    /**
     * Starts a flash of the given kind for ticks ticks; endCode is left in counters[5] for the
     * caller that waits for the flash to end.
     */
    private void startFlash(int kind, int ticks, int endCode) {
        counters[0] = ticks;
        counters[1] = kind;
        counters[2] = ticks;
        counters[5] = endCode;
    }

    // Counts the flash down; true on the tick it ends.
    private boolean updateFlash() {
        return counters[0] > 0 && --counters[0] == 0;
    }

    private void stopFlash() {
        counters[0] = 0;
    }

    /**
     * Covers the screen in white while a flash runs: kind 2 (the teleport, followed by the white
     * screen of state 35) fades in, the other kinds fade out.
     */
    private void drawFlash() {
        if (counters[0] > 0) {
            int alpha = 255 * counters[0] / counters[2];
            GameScreen.drawFrameAlpha(counters[1] == 2 ? 255 - alpha : alpha, 0xFFFFFF, 0, 0, 320, 240, null);
        }
    }

    /**
     * Draws the play screen that every state-7 mode is layered over, in the band y 30 to 230: the
     * two far tile layers scrolled by cameraOffsets, the back and hazard tiles, the objects, the
     * front tiles, then the HUD. Tiles are the area's scene images sized by the room's map module;
     * the rest scrolls with the camera plus the shake of vars[19] and [20].
     * Each object is drawn as a unit (drawUnit skips dead monsters), then its frame slots: those
     * with anchor 1 at the object (effectSprite's at the hero), the others at their own point,
     * then, for game objects, its shots. Monster parts and drops come before the monsters, and the
     * weather nodes (bullets) and the effect slots of effectSprite and effectState last.
     * effectSprite's slot 5, the script bubble, is left to drawScriptDialog.
     */
    private void render2() {
        int camX = cameraPos[0] + vars[19];
        int camY = cameraPos[1] + vars[20];
        short[][][] layers = {layer0Data, backgroundLayers, layer4Data};
        for (int k = 0; k < layers.length; k++) {
            for (int i = 0; i < layers[k].length; i++) {
                if (layers[k][i] != null) {
                    GameScreen.drawSpriteBatch(layers[k][i], effectImages[tmpMap], k == 0 ? cameraOffsets[i][0] : camX, k == 0 ? cameraOffsets[i][1] : camY, mapModules[moduleId], null, 0, 30, 320, 200);
                }
            }
        }
        // A monster has at most ten drop rows, so each takes eleven lists with its parts.
        int last = 9 + (enemies == null ? 0 : enemies.length * 11);
        Actor[][] lists = new Actor[last + 1][];
        System.arraycopy(new Actor[][]{ambientEffects, eventActors, actors, mapItems, placedItems, effectList}, 0, lists, 0, 6);
        for (int e = 0; enemies != null && e < enemies.length; e++) {
            if (enemies[e] != null) {
                lists[6 + e * 11] = enemies[e].parts;
                for (int k = 0; enemies[e].subObjects != null && k < enemies[e].subObjects.length; k++) {
                    lists[7 + e * 11 + k] = enemies[e].subObjects[k];
                }
            }
        }
        System.arraycopy(new Actor[][]{enemies, {player}, ambientNodes, {effectSprite, effectState}}, 0, lists, last - 3, 4);
        for (int n = 0; n <= last; n++) {
            for (int i = 0; lists[n] != null && i < lists[n].length; i++) {
                Actor actor = lists[n][i];
                if (actor == null) {
                    continue;
                }
                if (n < last) {
                    renderer.drawUnit(actor, tileImages, roleModules, roleFrames, roleActions, camX, camY);
                }
                Actor owner = actor == effectSprite ? player : actor;
                for (int j = 0; actor.path != null && j < actor.path.length; j++) {
                    if (actor != effectSprite || j != 5) {
                        drawSprite(actor.path[j], actor.path[j][11] == 1 ? owner.posX : 0, actor.path[j][11] == 1 ? owner.posY : 0);
                    }
                }
                // Lists 3 to last - 2 hold game objects: items, parts, drops, monsters, the hero.
                if (n >= 3 && n <= last - 2) {
                    drawProjectiles((GameObject) actor);
                }
            }
        }
        for (int i = 0; i < foregroundLayers.length; i++) {
            if (foregroundLayers[i] != null) {
                GameScreen.drawSpriteBatch(foregroundLayers[i], effectImages[tmpMap], camX, camY, mapModules[moduleId], null, 0, 30, 320, 200);
            }
        }
        renderer.drawMainHud(tileImages, player, vars[22], encounters[currentMap], roleModules, roleFrames);
    }

    // Back on the title from the more-games page: its music plays again, as from the other pages.
    private void restoreScreen() {
        playMusic(musicState[0][0], -1);
    }

    /**
     * 1 when the hero's body box meets the box zone placed on the unit ({x, y} offsets from its
     * position, width, height), else 0.
     */
    private int detectTarget(GameObject hero, GameObject unit, int[] zone, int dir) {
        int[] box = getBounds(hero);
        return collide(unit.posX + zone[0], unit.posY + zone[1], zone[2], zone[3], box[0], box[1], box[2], box[3], dir) < 3000 ? 1 : 0;
    }

    // First update of a monster or drop: its frame data is set for the action it holds.
    private void initObject(GameObject obj) {
        obj.initFlag = 1;
        handleKey(obj, obj.actionIds[0], -1);
    }

    // Puts a unit back at x, y; dirty makes its next action start from the first frame.
    private void placeActor(Monster unit, int role, int x, int y) {
        unit.frameIndex = role;
        GameObject.setPosition(unit, x, y);
        unit.dirty = true;
    }

    private void setActorVelocity(Actor actor, int vx, int vy) {
        actor.dirs[0] = vx;
        actor.dirs[1] = vy;
    }

    // A boss's health reached 0: its state 4 (updateMonster) winds it down and gives the rewards.
    private void onMonsterKilled(PlayerState hero, GameObject boss, int type) {
        pushInt(boss.history, 4);
    }

    // 0 to bound - 1, from this screen's own random source.
    private int randomOffset(int bound) {
        return Math.abs(random.nextInt() % bound);
    }


    /*
 * Runs the scripted-event, item-drop, music and resource-release logic of one game class. Each
 * frame `updateScript` counts down the active script's timer, then may move the head of
 * `pendingQueue` into `activeScript[0]` and set dialogue and mode state for that script's type.
 * `loadMapItems`, `populateDrops` and `initDrop` build item `GameObject`s with kind 28;
 * `populateDrops` must fill `scratchBox` before `initDrop` places each drop at that box's midpoint.
 * `busy` links the script code to `updateMonsters`, which stops moving items while it is
 * true. The music helpers keep `musicState` row 0 as the current track and row 1 as the previous
 * one.
 */
    /**
     * 更新脚本：处理当前脚本的计时，并从待处理队列中取出下一个脚本执行。
     */
    private void updateScript() {
        // Types 0 and 7 count down `vars[38]` only while `screenStates[0]` is 7. For example, a type
        // 0 script starts with 100, so it ends after 100 such frames. Reaching zero clears the
        // slot, which lets the queue start the next script.
        if (activeScript[0] > 0)  //检查当前是否有正在执行的脚本
        {
            switch (eventTable[activeScript[0]][1]) {
                case 0:
                    if (screenStates[0] == 7 && vars[38] > 0) {
                        vars[38]--;
                        if (vars[38] <= 0) {
                            activeScript[0] = 0;
                            setActorFrame(effectSprite, 5, 0, player.posX, player.posY, 1, 32, 1, 0, -1, 1, 0);
                        }
                    }
                    break;
                case 7:
                    if (screenStates[0] == 7 && vars[38] > 0) {
                        vars[38]--;
                        if (vars[38] <= 0) {
                            activeScript[0] = 0;
                        }
                    }
                    break;
            }

        }

        // A new script may start only outside game states 32 to 42, and only when no script is
        // active or the active script's column 3 is at least 57.
        if ((screenStates[0] < 32 || screenStates[0] > 42) &&
                (activeScript[0] == 0 || (activeScript[0] > 0 && eventTable[activeScript[0]][3] >= 57)))
        {
            if (pendingQueue != null && pendingQueue.length > 0) //脚本队列是否为空
            {
                // 移除剩余次数为0的脚本
                while (pendingQueue.length > 0 && eventTable[pendingQueue[0]][0] == 0) {
                    pendingQueue = updateIntList(pendingQueue, pendingQueue[0], 0, 0);
                }

                if ((pendingQueue.length > 0)) {
                    if (screenStates[0] != 27) {
                        counters[0] = 0;
                    }
                    //脚本剩余次数减1
                    if (eventTable[pendingQueue[0]][0] > 0) {
                        eventTable[pendingQueue[0]][0]--;
                    }
                    // Column 1 of a script row selects its type; column 2 selects the text entry
                    // used by the dialogue types.
                    switch (eventTable[pendingQueue[0]][1]) {
                        case 0:
                            vars[40] = 1;
                            vars[38] = 100;
                            setActorFrame(effectSprite, 5, pendingQueue[0] - 12, player.posX, player.posY, 1, 32, 1, 1, -1, 1, 0);
                            break;

                        case 1:
                            busy = true;
                            pushInt(screenStates, 7);
                            pushByte(modes, 0);
                            vars[44] = 1;
                            vars[43] = 0;
                            // 按文本长度和字符宽度计算行数
                            vars[40] = (short) ((textTable[2][eventTable[pendingQueue[0]][2]][vars[43]][0].length() + 1) / (300 / GameUtils.characterWidth(fonts[0])));
                            vars[47] = 0;
                            initFormation();
                            setActorFrame(cursor, 9, 9, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 1);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // Types 2 to 6 fill the dialogue state like type 1, but leave
                            // `busy`, `screenStates` and `modes` unchanged.
                            vars[44] = 1;
                            vars[43] = 0;
                            // The text group is type − 2 + 4, so type 2 reads group 4 and type 6
                            // reads group 8.
                            vars[40] = (short) ((textTable[eventTable[pendingQueue[0]][1] - 2 + 4][eventTable[pendingQueue[0]][2]][vars[43]][0].length() + 1) / (300 / GameUtils.characterWidth(fonts[0])));
                            vars[47] = 0;
                            initFormation();
                            setActorFrame(cursor, 9, 9, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 1);
                            break;
                        case 7:
                            // Type 7 sets a 20-frame countdown, which the code at the top consumes
                            // only while `screenStates[0]` is 7.
                            vars[40] = 1;
                            vars[38] = 20;
                            break;
                        case 8:
                            busy = true;
                            pushInt(screenStates, 7);
                            pushByte(modes, 0);
                            vars[44] = 1;
                            vars[43] = 0;
                            vars[40] = 1;                                        // 单行
                            vars[47] = 0;
                            initFormation();
                            setActorFrame(cursor, 9, 9, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 1);
                            break;

                        case 9:
                            busy = true;
                            pushInt(screenStates, 7);
                            pushByte(modes, 0);
                            // Type 9 sets `vars[47]` to 1 rather than 0, and sets no line count or
                            // speaker frame.
                            vars[47] = 1;
                            vars[44] = 1;
                            break;


                        case 11:
                            // Types 11 to 13 reset player state and set `modes[0]` to 22, 23 or
                            // 24; of these, only type 11 switches `screenStates` to 7.
                            resetPlayerState();
                            busy = true;
                            pushInt(screenStates, 7);
                            pushByte(modes, 22);
                            break;

                        case 12:
                            initFormation();
                            resetPlayerState();
                            busy = true;
                            pushByte(modes, 23);
                            break;
                        case 13:
                            initFormation();
                            resetPlayerState();
                            busy = true;
                            pushByte(modes, 24);
                            break;


                        case 15:
                            busy = true;
                            pushInt(screenStates, 7);
                            pushByte(modes, 0);
                            vars[44] = 1;
                            vars[43] = 0;
                            // Type 15 takes its line count from text group 3 instead of group 2.
                            vars[40] = (short) ((textTable[3][eventTable[pendingQueue[0]][2]][vars[43]][0].length() + 1) / (300 / GameUtils.characterWidth(fonts[0])));
                            vars[47] = 0;
                            initFormation();
                            setActorFrame(cursor, 9, 9, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 1);
                            break;
                        case 16:
                            busy = true;
                            pushInt(screenStates, 7);
                            pushByte(modes, 0);
                            vars[44] = 1;
                            vars[43] = 0;
                            // Type 16 leaves `vars[40]` at whatever value it had before.
                            vars[47] = 0;
                            initFormation();
                            setActorFrame(cursor, 9, 9, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 1);
                            break;
                    }
                    // Whatever the type, the queue head becomes the active slot and is removed
                    // from the queue. The method then returns, so the state-7 triggers below are
                    // not checked in the same frame.
                    resetStatuses();
                    activeScript[0] = pendingQueue[0];
                    pendingQueue = updateIntList(pendingQueue, pendingQueue[0], 0, 0);
                    initFormation();
                    return;
                }

            } else if (screenStates[0] == 7) {
                // These triggers run only when the queue is null or empty. Each is guarded by its
                // own `stateValues` entry, so it fires once. `vars[22]` must be a non-negative row
                // index into the current level's table.
                if (vars[22] >= 0 && encounters[currentMap][vars[22]][1][1] == 15 && encounters[currentMap][vars[22]][1][6] == 1 && stateValues[20] == 0) {
                    vars[16] = 46;
                    pushInt(screenStates, 37);
                    frameCounters[2] = 0;
                    stateValues[20] = 1;
                    // 结束所有类型41的效果
                    if (eventActors != null && eventActors.length > 0) {
                        for (int i = 0; i < eventActors.length; i++) {
                            if (eventActors[i] != null && eventActors[i].frameIndex == 41) {
                                if (!eventActors[i].done) {
                                    eventActors[i].done = true;
                                }
                            }
                        }
                    }
                }
                else if (vars[22] >= 0 && encounters[currentMap][vars[22]][1][1] == 18 && encounters[currentMap][vars[22]][1][6] == 1 && stateValues[21] == 0) {
                    vars[16] = 47;
                    pushInt(screenStates, 37);
                    frameCounters[2] = 0;
                    stateValues[21] = 1;
                }
            }
        }
    }

    /**
     * 按地图编号生成该地图上的物品对象。
     * 表中每组的第0项为地图编号，其余各项为 [列, 行, 物品类型]。
     */
    private GameObject[] loadMapItems(int mapId, byte itemTable[][][]) {
        // Returns null when the table is null or empty, or when no group has this map id. Only the
        // first matching group is used, because of the break.
        GameObject[] items = null;
        if (itemTable != null && itemTable.length > 0) {
            for (int row = 0; row < itemTable.length; row++) {
                if (itemTable[row][0][0] != mapId) {
                    continue;
                }
                // One object per entry after the header; a group that has only a header yields an
                // empty array.
                items = new GameObject[itemTable[row].length - 1];
                int count = 0;
                for (int entry = 1; entry < itemTable[row].length; entry++) {
                    items[count] = new GameObject();
                    items[count].path = new int[1][12];
                    items[count].spriteId = itemTable[row][entry][2];
                    items[count].frameIndex = 28;
                    handleKey(items[count], spriteIndex[items[count].spriteId], 0);
                    // Tile coordinates become pixels; for example, column 3 with a tile width of
                    // 16 gives x = 48.
                    GameObject.setPosition(items[count], itemTable[row][entry][0] * tileWidth, itemTable[row][entry][1] * tileHeight);


                    // A `delay` of 1 makes `updateMonsters` skip `advanceActor` for this item.
                    items[count].delay = 1;
                    // This reads `tileIdx` and `frameIndex`, so it must run after `handleKey` has
                    // set up the sprite.
                    items[count].tileIndices[0] = roleActions[items[count].frameIndex][items[count].actionIds[0]][items[count].actionFrame][1];
                    setActorFrame(items[count], 0, 58, 0, 0, 1, 26, 0, 1, -1, 1, 0);
                    items[count].setTile(jumpArcs, 0, 4, 0);
                    count++;
                }

                break;
            }
        }
        return items;
    }

    /**
     * 为被击败的敌人生成掉落物。
     */
    private void populateDrops(GameObject monster, int mode) {
        // Must run first, because every drop position and both flash positions below are taken
        // from `scratchBox`.
        scratchBox = getBounds(monster);
        // Kinds 1 to 11 fill every sub-slot, and only in mode 0. Kinds 12 to 19 fill only the slot
        // equal to `vars[45]` in mode 0, or ten fixed items in mode 1.
        if (monster.frameIndex >= 1 && monster.frameIndex <= 11)
        {
            if (mode == 0)
            {
                byte weights[];
                (weights = new byte[]
                        {
                                0, 0, 0
                        })[0] = waveTable[monster.frameIndex][1][0] == 0 ? waveTable[monster.frameIndex][2][0] :
                        (byte) (waveTable[monster.frameIndex][2][0] + waveTable[monster.frameIndex][2][1] * currentMap);
                // Weight 0 is the base value, plus growth × `currentMap` when flag [1][0] is set.
                // Weight 1 is the base, multiplied by `currentMap` when flag [1][1] is set. Weight
                // 2 takes the rest of 100. For example: base 20, growth 5 and level 2 give 30;
                // base 10 with the flag set gives 20; so 50 is left. The byte casts wrap any value
                // above 127.
                weights[1] = waveTable[monster.frameIndex][1][1] == 0 ? waveTable[monster.frameIndex][2][2] : (byte) (waveTable[monster.frameIndex][2][2] * currentMap);
                weights[2] = (byte) (100 - (weights[0] + weights[1]));
                for (int slot = 0; slot < monster.subObjects.length; slot++) {
                    // The drop count is 1 + enchantBonuses[5]/100, plus 1 when there is a remainder
                    // and `randomBelow(2)` is nonzero. For example, 150 gives 2 or 3, and 200
                    // gives exactly 3.
                    monster.subObjects[slot] = new GameObject[1 + enchantBonuses[5] / 100 + (enchantBonuses[5] % 100 == 0 ? 0 : randomBelow(2) == 0 ? 0 : 1)];
                    for (int n = 0; n < monster.subObjects[slot].length; n++) {
                        monster.subObjects[slot][n] = new GameObject();
                        int pick;
                        // Picks 0 and 1 become items; pick 2, or any other result, leaves a null
                        // entry in the array.
                        if ((pick = selectWeightedIndex(weights)) >= 0 && pick <= 1) {
                            initDrop(monster.frameIndex, monster.subObjects[slot][n], pick, mode);
                        } else {
                            monster.subObjects[slot][n] = null;
                        }
                    }
                }

                monster.collidable = false;
                // `clampStep` returns the flash slot. The two frames are drawn at the box's
                // horizontal centre and at `scratchBox[1]` minus half the height.
                vars[89] = clampStep(vars[89], 2, 22, 28);
                setActorFrame(effectState, vars[89], 66 + randomBelow(3), scratchBox[0] + (scratchBox[2] >> 1), scratchBox[1] - (scratchBox[3] >> 1), 1, 26, 1, 1, -1, 0, 1);
                setActorFrame(effectState, vars[89] + 1, 69 + randomBelow(7), scratchBox[0] + (scratchBox[2] >> 1), scratchBox[1] - (scratchBox[3] >> 1), 1, 26, 1, 1, -1, 0, 1);
            }
        } else if (monster.frameIndex >= 12 && monster.frameIndex <= 19)
        {
            if (mode == 0)
            {
                byte weights[];
                (weights = new byte[]
                        {
                                0, 0, 0, 0, 0
                        })[0] = (byte) (waveTable[monster.frameIndex][2][0] + waveTable[monster.frameIndex][1][0] * 3);
                // Weight 0 is the base + [1][0] × 3, and weight 1 is 60 minus that. For example,
                // base 10 with 5 gives 25 and 35. Weights 2 to 4 come straight from the table.
                weights[1] = (byte) (60 - weights[0]);
                weights[2] = waveTable[monster.frameIndex][2][2];
                weights[3] = waveTable[monster.frameIndex][2][3];
                weights[4] = waveTable[monster.frameIndex][2][4];
                for (int slot = 0; slot < monster.subObjects.length; slot++) {
                    // `vars[45]` is incremented after each call, so successive calls fill
                    // successive slots.
                    if (slot == vars[45]) {
                        int pick;
                        monster.subObjects[slot] = new GameObject[1 + enchantBonuses[5] / 100 + (enchantBonuses[5] % 100 == 0 ? 0 : randomBelow(2) == 0 ? 0 : 1)];
                        for (int n = 0; n < monster.subObjects[slot].length; n++) {
                            monster.subObjects[slot][n] = new GameObject();
                            // The weighted pick indexes the drop table; if that slot's item type
                            // is 18 to 27, `pending` decides whether to keep it.
                            if (waveTable[monster.frameIndex][0][pick = selectWeightedIndex(weights)] >= 18 && waveTable[monster.frameIndex][0][pick] <= 27) {
                                // 已生成过18-27类物品时改用槽位1
                                if (pending) {
                                    pick = 1;

                                } else {
                                    pending = true;
                                }

                            }
                            initDrop(monster.frameIndex, monster.subObjects[slot][n], pick, mode);
                            // 检查是否生成了类型18-27的物品
                            if (monster.subObjects[slot][n].spriteId >= 18 && monster.subObjects[slot][n].spriteId <= 27) {
                                vars[54] = 1;
                            }
                        }


                    }
                }
                vars[45]++;
                vars[89] = clampStep(vars[89], 2, 22, 28);
                setActorFrame(effectState, vars[89], 66 + randomBelow(3), scratchBox[0] + (scratchBox[2] >> 1), scratchBox[1] - (scratchBox[3] >> 1), 1, 26, 1, 1, -1, 0, 1);
                setActorFrame(effectState, vars[89] + 1, 69 + randomBelow(7), scratchBox[0] + (scratchBox[2] >> 1), scratchBox[1] - (scratchBox[3] >> 1), 1, 26, 1, 1, -1, 0, 1);
            } else if (mode == 1)
            {
                // Mode 1 passes types 9 to 11 directly as the `spriteId`, creates no flash and
                // leaves `vars[45]` unchanged.
                monster.subObjects[0] = new GameObject[10];
                for (int n = 0; n < monster.subObjects[0].length; n++) {
                    monster.subObjects[0][n] = new GameObject();
                    // 随机掉落类型9-11的物品
                    int itemType = randomBelow(3) + 9;
                    initDrop(monster.frameIndex, monster.subObjects[0][n], itemType, mode);
                }
            }
        }
    }

    /**
     * 掉落物生成工具，物品出现在当前包围盒的中心。
     *
     * @param monsterId 敌人类型，用于索引掉落表。
     * @param itemObj   传出的物品对象。
     * @param itemSlot  模式0时为掉落表中的槽位，模式1时为物品类型。
     * @param spawnMode 0：按掉落表生成；1：直接使用物品类型。
     */
    private void initDrop(int monsterId, GameObject itemObj, int itemSlot, int spawnMode) {
        itemObj.path = new int[1][12];
        itemObj.frameIndex = 28;
        if (spawnMode == 0) {
            // In mode 0 the item type comes from row 0 of the monster's drop table; any other mode
            // value leaves `spriteId` as it was.
            itemObj.spriteId = waveTable[monsterId][0][itemSlot];
        } else if (spawnMode == 1) {
            itemObj.spriteId = itemSlot;
        }
        handleKey(itemObj, spriteIndex[itemObj.spriteId], 0);
        // Since a box's y is its top and its bottom is y − height, this places the item at the
        // box's midpoint.
        GameObject.setPosition(itemObj, scratchBox[0] + (scratchBox[2] >> 1), scratchBox[1] - (scratchBox[3] >> 1));
        itemObj.tileIndices[0] = roleActions[itemObj.frameIndex][itemObj.actionIds[0]][itemObj.actionFrame][1];
        itemObj.delay = 1;
        // The tile is chosen at random from `jumpArcs[3]`.
        itemObj.setTile(jumpArcs, 3, randomBelow(jumpArcs[3].length), 0);
        itemObj.knockback[0] = randomSigned(11);
        // Whatever the starting value, these four steps always leave `moveFlags` at 9. Masking
        // with 3, then OR 8, then masking with 12 keeps only bit 3; OR 1 then gives 9.
        itemObj.moveFlags &= 3;
        itemObj.moveFlags |= 8;
        itemObj.flags[4] = true;
        itemObj.moveFlags &= 12;
        itemObj.moveFlags |= 1;
        itemObj.roamArea[0] = 10;
        // Derived from `scaleX` and a scale factor looked up through
        // `mapLayout[roomTable[currentMap][subStage × 4] × 2]`, minus 20.
        itemObj.roamArea[2] = scaleX * mapLayout[roomTable[currentMap][subStage << 2] << 1] - 20;
        setActorFrame(itemObj, 0, 58, 0, 0, 1, 26, 0, 1, -1, 1, 0);
    }

    /**
     * 拾取物品后的处理。
     */
    private void pickUpItem(int itemType) {


        // The item's effect always applies; the events below fire only while `modes[0]` is 0.
        applyItemEffect(itemType, 1, 0);
        if (modes[0] == 0) {
            if (itemType >= 4 && itemType <= 7) {
                // Item types 4 to 7 map to events 88 to 91.
                markEventTriggered(88 + (itemType - 4));
            } else if (itemType >= 18 && itemType <= 27) {
                // 等级上限为8
                if (vars[encounters[currentMap][vars[22]][1][16]] > 8) {
                    vars[encounters[currentMap][vars[22]][1][16]] = 8;
                }
                // The counter index comes from column 16 of the current table row. Energy is base
                // × (80 + 5 × counter) / 100; for example, base 200 with counter 2 gives 180. The
                // cap is applied before the increment, so the counter can reach 9 and is pulled
                // back to 8 on the next pickup.
                weaponPower[vars[12]] = baseStats[partyData[vars[12]][1]][0] * (80 + 5 * vars[encounters[currentMap][vars[22]][1][16]]) / 100;
                vars[encounters[currentMap][vars[22]][1][16]]++;
                // Item types 18 to 27 map to events 116 to 125.
                markEventTriggered(116 + (itemType - 18));

            }
            // Types 21 and 23 also fire events 102 and 104, and type 25 fires event 109.
            if (itemType == 21) {
                markEventTriggered(102);
                return;
            }
            if (itemType == 23) {
                markEventTriggered(104);
                return;
            }
            if (itemType == 25) {
                markEventTriggered(109);
            }
        }

    }

    /**
     * 更新物品对象列表。
     */
    private void updateMonsters(GameObject items[]) {
        // A null array is ignored, and null entries are skipped below.
        if (items == null) {
            return;
        }
        for (int k = 0; k < items.length; k++) {
            if (items[k] == null) {
                continue;
            }


            // 更新状态
            if (items[k].delay == 0) {
                advanceActor(items[k]);
            }

            // Runs every call for each item, even while `busy` stops its movement.
            processScriptEvent(items[k].path[0], items[k]);
            //弹出对话框就不上下移动
            if (!busy) {
                moveSprite(items[k]);
            }

        }
    }

    /**
     * 计算两个矩形的交集 [x, y, 宽, 高]，y 为上边，向下减去高度。
     */
    private static int[] computeOverlap(int x1, int y1, int w1, int h1, int x2, int y2,
                                        int w2, int h2) {
        int result[];
        (result = new int[4])[0] = x1 > x2 ? x1 : x2;
        result[1] = y1 < y2 ? y1 : y2;
        int right = x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2;
        int bottom = y1 - h1 > y2 - h2 ? y1 - h1 : y2 - h2;
        result[2] = right - result[0];
        result[3] = result[1] - bottom;
        return result;
    }

    /**
     * 切换当前关卡，并用该关卡的图片替换共享图片。
     */
    private void changeLevel(int level) {
         // Must run before `player.nextState` changes, because it clears the flag and `projectileCounts` of
         // the old index and also resets statuses 118 and 110.
         if (player.projectiles[player.nextState][0][0] == 1) {
            player.projectiles[player.nextState][0][0] = 0;
            player.projectileCounts[player.nextState]--;
            setStatus(118, 0);
            setStatus(110, 0);
        }
        player.currentAction = (byte) level;
        // `level` selects a `partyData` row: column 2 is the direction and column 1 is the new
        // layout index.
        player.direction = partyData[player.currentAction][2];
        player.nextState = partyData[player.currentAction][1];
        for (int k = 0; k < prizeIds.length; k++) {
            // Copies references within `tileImages[0]`. The row `skillTable[player.nextState]`
            // needs at least as many entries as `prizeIds`.
            tileImages[0][prizeIds[k]] = tileImages[0][skillTable[player.nextState][k]];
        }
    }

    /**
     * 播放音乐。
     */
    private void playMusic(int track, int loopCount)
    {
        // A loop count of 0 leaves the current music untouched.
        if (loopCount != 0) {
            // Stopping comes before the slots are cleared, because `releaseMusicTracks` stops the
            // track through its slot in `musicTracks`.
            stopMusic();
            for (int k = 0; k < musicTracks.length; k++) {
                musicTracks[k] = null;
            }
            // The track number must be 0 to 9 to fit `musicTracks`. For example, track 2 loads
            // music_2.mid.
            musicTracks[track] = SoundPlayer.load("/data/music/music_" + track + ".mid", 1);
            musicState[1][0] = musicState[0][0];
            musicState[1][1] = musicState[0][1];
            musicState[1][2] = musicState[0][2];
            musicState[0][0] = track;
            musicState[0][1] = loopCount;
            musicState[0][2] = 1;
            SoundPlayer.play(musicTracks[track], 1, 1, loopCount, 1);
            if (loopCount == -1) {
                currentMusic = track;
            }
        }

    }

    // 按当前场景播放对应的音乐
    private void playDefaultMusic() {
        // Scenes 0 to 4 use the track with the same number, and scene 5 reuses track 4. Any other
        // scene plays track 0. The music always loops, so `playMusic` gets a loop count of -1.
        int track = 0;
        switch (tmpMap) {
            case 0:
                track = 0;
                break;
            case 1:
                track = 1;
                break;
            case 2:
                track = 2;
                break;
            case 3:
                track = 3;
                break;
            case 4:
                track = 4;
                break;
            case 5:
                track = 4;
                break;
        }
        playMusic(track, -1);
    }

    /**
     * 停止音乐。
     */
    private void stopMusic() {
        currentMusic = -1;
        releaseMusicTracks();
    }

    /**
     * 释放当前播放的音乐轨道。
     */
    private void releaseMusicTracks() {
        for (int k = 0; k < musicTracks.length; k++) {
            // Only the slot whose index matches the current track id is stopped and cleared; an id
            // outside 0 to 9 stops nothing.
            if (musicState[0][0] == k) {
                SoundPlayer.stop(musicTracks[k], 1);
                // The current playing status moves into the previous row, and the current row's
                // status is then marked 0.
                musicState[1][2] = musicState[0][2];
                musicState[0][2] = 0;
                musicTracks[k] = null;
            }
        }
    }

    /**
     * 清空某一类的图块数据。
     */
    private void releaseRoleAnimation(int layer) {
        // A layer that is already empty is left untouched.
        if (roleModules[layer].length == 0) {
            return;
        }
        roleModules[layer] = new short[0][];
        roleFrames[layer] = new short[0][][];
        frameBoxes[layer] = new short[0][];
        attackBoxes[layer] = new short[0][];
        // Elsewhere in this class `roleActions` is indexed by object kind, so clearing a layer also
        // clears the frames of the kind with the same number.
        roleActions[layer] = new short[0][][];
    }

    /**
     * 重置某一类图片
     */
    private void releaseSpriteImages(int group) {
        // Entries are set to null, but the group array keeps its length, so later code can refill
        // it by index.
        if (tileImages[group] == null || tileImages[group].length <= 0) {
            return;
        }
        for (int k = 0; k < tileImages[group].length; k++) {
            if (tileImages[group][k] == null) {
                continue;
            }
            tileImages[group][k] = null;
        }

    }

    /**
     * 重置某一组头像图片。
     */
    private void releasePortraits(int group) {
        // As with `releaseSpriteImages`, the group array stays in place and only its entries are
        // cleared.
        if (effectImages[group].length > 0) {
            for (int k = 0; k < effectImages[group].length; k++) {
                if (effectImages[group][k] == null) {
                    continue;
                }
                effectImages[group][k] = null;
            }

        }
    }


    /*
 * Runs one loaded game level: it reads a map file into tile layers and spawns monsters, effect
 * nodes, enemies and gates from it, lazily loads each role's module, frame, collision, attack and
 * action tables, steps monster entries each tick, and draws animated sprites relative to the
 * camera. Every sprite of a role shares the action tables in roleActions. The last row of each
 * action is a terminator whose first value decides looping; setFrameState writes it and
 * updateMonsters reads it. A role's tables must be loaded by loadRoleAnimation first, because
 * setActorFrame does nothing while the role's action table is empty.
 */
    /**
 * loadMap replaces the per-level arrays on each call, but it never touches the role tables read
 * through roleModules, roleFrames, frameBoxes, attackBoxes and roleActions.
 */
   /**
    * Draws one animation state array laid out as setFrameState fills it: [0] role, [1] action, [2]
    * step, [5] and [6] offsets, [7] flip, [8] mode, [11] anchor. Nothing is drawn unless the mode
    * is exactly 1 and the action has more than one row, which, counting the terminator row, means
    * at least one real step. The frame shown is column 1 of the current step row.
    */
   public final void drawSprite(int[] state, int x, int y) {
      if (state[8] > 0) {
         GameScreen renderer = this.renderer;
         Image[][] images = this.tileImages;
         short[][][] modules = this.roleModules;
         short[][][][] frames = this.roleFrames;
         short[][][][] actions = this.roleActions;
         // The camera origin handed to drawFrame combines cameraPos with the view offsets held in
         // vars[19] and vars[20].
         int cameraX = this.cameraPos[0] + this.vars[19];
         int cameraY = this.cameraPos[1] + this.vars[20];
         int originX = cameraX;
         int baseY = y;
         int baseX = x;
         if (state[8] == 1 && actions[state[0]][state[1]].length > 1) {
            int role = state[0];
            int action = state[1];
            int step = state[2];
            short frame = actions[role][action][step][1];
            int drawX = 0;
            int drawY = 0;
            int clipY = 0;
            // With an unrecognised anchor the draw point stays at 0,0 and the clip covers the full
            // 240-pixel height.
            int clipHeight = 240;
            // anchor mode 1 draws at the given point, modes 0 and 2 add the stored offset
            if (state[11] == 1) {
               drawX = baseX;
               drawY = baseY;
               // Anchors 0 and 1 clip to the band from y 30 to y 230; anchor 2 keeps the full
               // height.
               clipY = 30;
               clipHeight = 200;
            } else if (state[11] == 0) {
               drawX = baseX + state[5];
               drawY = baseY + state[6];
               clipY = 30;
               clipHeight = 200;
            } else if (state[11] == 2) {
               drawX = baseX + state[5];
               drawY = baseY + state[6];
            }

            // The clip rectangle always starts at x 0 and is 320 wide; the flip value is narrowed
            // to a byte.
            renderer.drawSprites(images[role], frames[role][frame], drawX, drawY, modules[role], (byte)state[7], originX, cameraY, 0, clipY, 320, clipHeight);
         }
      }
   }

   /**
    * Sets one frame slot of a sprite, but only once the role's action table has been loaded; an
    * empty table means loadRoleAnimation has not filled it yet. The link argument is not
    * forwarded, so the slot always gets -1.
    */
   private void setActorFrame(Actor sprite, int slot, int action, int offsetX, int offsetY, int flip, int role, int tag, int mode, int link, int anchor, int loopCount) {
      if (roleActions[role].length > 0) {
         setFrameState(sprite.path[slot], action, offsetX, offsetY, flip, role, tag, mode, -1, anchor, loopCount);
      }
   }

   /**
    * Restarts an animation state at step 0 with counters [3] and [4] cleared, and records role,
    * action, offsets, flip, mode, tag, link and anchor.
    */
   private void setFrameState(int[] animationState, int action, int offsetX, int offsetY, int flip, int role, int tag, int mode, int link, int anchor, int loopCount) {
      // Throws if the role's table is empty or the action index is out of range, so callers must
      // check the table first, as setActorFrame does.
      int length = roleActions[role][action].length;
      animationState[0] = role;
      animationState[1] = action;
      animationState[2] = 0;
      animationState[3] = 0;
      animationState[8] = mode;
      animationState[4] = 0;
      animationState[5] = offsetX;
      animationState[6] = offsetY;
      animationState[7] = flip;
      animationState[9] = tag;
      animationState[10] = link;
      animationState[11] = anchor;
      // A non-negative loopCount is written into the action's last row, which every sprite and
      // entry playing that role and action shares. In updateMonsters a 0 there restarts the action
      // from step 0, and any other value ends it or chains to the next action. A negative
      // loopCount leaves the stored value unchanged.
      if (loopCount >= 0) {
         roleActions[role][action][length - 1][0] = (short)loopCount;
      }
   }

   /**
    * Advances every live entry of a monster by one tick. Entries are grouped, and projectileCounts[group]
    * counts the live entries of a group, dropping by one each time one is switched off. In an
    * entry, [0] is the live flag, [1],[2] and [3],[4] are two points whose distance is checked
    * against a range, [6] step, [7] action, [8] tick within the step, [9] a rotationTable row,
    * [10] extra speed, [11] role, and [12] to [14] the next chain row, action and loop value.
    */
   private void updateMonsters(GameObject monster) {
      // Only the monster types handled in the switch below set this, and it is never reset, so
      // entries of other types never step their animation here.
      int advance = 0;
      if (monster.projectiles == null) {
         return;
      }

      for(int group = 0; group < monster.projectiles.length; ++group) {
         if (monster.projectiles[group] != null) {
            for(int animIndex = 0; animIndex < monster.projectiles[group].length; ++animIndex) {
               short[] entry = monster.projectiles[group][animIndex];
               if (monster.frameIndex == 0) {
                  if (entry[0] > 0) {
                     if (this.weaponTypeTable[group][4] == 0) {
                        // Squared distances are compared, so no square root is needed;
                        // cooldowns[group][1] picks the range row. For example, a range of 50
                        // allows a squared distance up to 2500, so points 30 and 40 apart (900 +
                        // 1600 = 2500) still count as in range.
                        if (square(entry[3] - entry[1]) + square(entry[4] - entry[2]) > square(GameObject.templateTable[monster.typeId][this.weaponTypeTable[group][1]][4])) {
                           // Past its range, an entry playing action 33 with a chain row switches
                           // to its next action instead of ending; any other entry is switched
                           // off.
                           if (entry[7] == 33 && entry[12] > -1) {
                              entry[6] = 0;
                              entry[7] = entry[13];
                              // The new action's terminator receives the stored loop value before
                              // the chain fields move on.
                              this.roleActions[entry[11]][entry[7]][this.roleActions[entry[11]][entry[7]].length - 1][0] = entry[14];
                              entry[13] = GameObject.templateTable[monster.typeId][entry[12]][9];
                              entry[14] = GameObject.templateTable[monster.typeId][entry[12]][10];
                              entry[12] = GameObject.templateTable[monster.typeId][entry[12]][8];
                           } else {
                              entry[0] = 0;
                              monster.projectileCounts[group]--;
                           }
                        }
                     } else if (this.weaponTypeTable[group][4] == 2 && this.getStatus(110) != 1 && this.getStatus(118) != 1 && this.player.projectiles[this.player.nextState][0][0] > 0) {
                        // Reached when weaponTypeTable[group][4] is 2, statuses 110 and 118 are not
                        // 1, and the player's first entry in its active set is live. That entry is
                        // consumed, and the next two values of the player's path in scriptData[0]
                        // go to handleKey.
                        this.player.projectileCounts[this.player.nextState]--;
                        this.player.projectiles[this.player.nextState][0][0] = 0;
                        this.handleKey(
                           this.player,
                           (int)scriptData[0][this.player.scriptIds[0]][this.player.scriptPos + 1],
                           (int)scriptData[0][this.player.scriptIds[0]][this.player.scriptPos + 2]
                        );
                        // Path records are three values wide; the two just used sit at +1 and +2,
                        // so this moves to the next record.
                        this.player.scriptPos += 3;
                     }
                  }
               } else if (monster.typeId == 13) {
                  // Type 13 entries end on vertical distance alone: more than 120 between [2] and
                  // [4], whatever the horizontal distance.
                  if (entry[0] > 0 && square(entry[4] - entry[2]) > square(120)) {
                     entry[0] = 0;
                     monster.projectileCounts[group]--;
                  }
               } else if (monster.frameIndex >= 1 && monster.frameIndex <= 19 && entry[0] > 0 && square(entry[3] - entry[1]) + square(entry[4] - entry[2]) > square(GameObject.templateTable[monster.typeId][group][4])) {
                  // For states 1 to 19 the range comes from the group's own skill row, not the row
                  // chosen by cooldowns; states of 20 and above end no entries by distance here.
                  entry[0] = 0;
                  monster.projectileCounts[group]--;
               }

               // positions move in 16.16 fixed point along the stored direction
               movement: {
                  // Only entries whose flag is exactly 1 move. Each move adds speed times a
                  // rotationTable component, shifted right by 16; for example, a speed of 4 with a
                  // component of 32768 moves (4 * 32768) >> 16 = 2. The sum is stored back into a
                  // short, so it is truncated to 16 bits.
                  if (entry[0] == 1) {
                     // A plain break leaves this switch and falls through to the straight move
                     // below, while break movement skips that move. So type 13 and group 1 of type
                     // 15 take the straight move, and unhandled types do not move.
                     straight: switch (monster.typeId) {
                        case 0:
                           advance = 1;
                           switch (this.weaponTypeTable[group][1]) {
                              case 0:
                              case 1:
                              case 2:
                                 // Action 34 accelerates: entry[10] is added to the base speed and
                                 // grows by 6 each tick. If it starts at 0 with a base of 4, the
                                 // speeds run 4, 10, 16 and so on.
                                 if (entry[7] == 34) {
                                    short direction = monster.projectiles[group][animIndex][9];
                                    entry[3] += (GameObject.templateTable[monster.typeId][group][1] + entry[10]) * rotationTable[direction][0] >> 16;
                                    entry[4] += (GameObject.templateTable[monster.typeId][group][2] + entry[10]) * rotationTable[direction][1] >> 16;
                                    entry[10] += 6;
                                 }
                                 break;
                              case 3:
                              case 4:
                              case 5:
                                 // These cooldown rows pin the entry to the monster's anchor point
                                 // instead of moving it.
                                 entry[3] = (short)monster.posX;
                                 entry[4] = (short)monster.posY;
                                 break;
                              case 6:
                              case 7:
                              case 8:
                                 entry[3] = (short)monster.posX;
                                 entry[4] = (short)monster.posY;
                                 break;
                              default:
                                 break;
                           }
                           break movement;
                        case 7:
                           advance = 1;
                           switch (group) {
                              case 0:
                                 // Type 7 accelerates the same way, but only for group 0 entries
                                 // playing action 9.
                                 if (entry[7] == 9) {
                                    short direction = monster.projectiles[group][animIndex][9];
                                    entry[3] += (GameObject.templateTable[monster.typeId][group][1] + entry[10]) * rotationTable[direction][0] >> 16;
                                    entry[4] += (GameObject.templateTable[monster.typeId][group][2] + entry[10]) * rotationTable[direction][1] >> 16;
                                    entry[10] += 6;
                                 }
                                 break;
                              default:
                                 break;
                           }
                           break movement;
                        case 12:
                           advance = 1;
                           switch (group) {
                              case 0: {
                                 short direction = monster.projectiles[group][animIndex][9];
                                 entry[3] += GameObject.templateTable[monster.typeId][group][1] * rotationTable[direction][0] >> 16;
                                 entry[4] += GameObject.templateTable[monster.typeId][group][2] * rotationTable[direction][1] >> 16;
                                 break;
                              }
                              default:
                                 break;
                           }
                           break movement;
                        case 13:
                           advance = 1;
                           break;
                        case 14:
                           advance = 1;
                           switch (group) {
                              case 0:
                              case 1:
                              case 2:
                              case 3: {
                                 // Type 14 adds entry[10] to the speed but leaves it unchanged, so
                                 // the extra speed stays constant.
                                 short direction = monster.projectiles[group][animIndex][9];
                                 entry[3] += (GameObject.templateTable[monster.typeId][group][1] + entry[10]) * rotationTable[direction][0] >> 16;
                                 entry[4] += (GameObject.templateTable[monster.typeId][group][2] + entry[10]) * rotationTable[direction][1] >> 16;
                                 entry[10] = entry[10];
                                 break;
                              }
                              default:
                                 break;
                           }
                           break movement;
                        case 15:
                           advance = 1;
                           switch (group) {
                              case 0: {
                                 short direction = monster.projectiles[group][animIndex][9];
                                 entry[3] += GameObject.templateTable[monster.typeId][group][1] * rotationTable[direction][0] >> 16;
                                 entry[4] += GameObject.templateTable[monster.typeId][group][2] * rotationTable[direction][1] >> 16;
                                 break;
                              }
                              case 1:
                                 break straight;
                              default:
                                 break;
                           }
                           break movement;
                        default:
                           break movement;
                     }

                     // Straight move using the base speeds from the group's skill row.
                     short direction = monster.projectiles[group][animIndex][9];
                     entry[3] += GameObject.templateTable[monster.typeId][group][1] * rotationTable[direction][0] >> 16;
                     entry[4] += GameObject.templateTable[monster.typeId][group][2] * rotationTable[direction][1] >> 16;
                  }
               }

               // [8] counts ticks up to the step's duration in column 0, then the step advances.
               // The final row is a terminator, so lastStep is length - 2. For example, with a
               // duration of 3, [8] goes 0, 1, 2 and on the next tick resets and moves to the next
               // step.
               if (advance == 1 && entry[0] == 1) {
                  int lastStep = this.roleActions[entry[11]][entry[7]].length - 2;
                  if (entry[8] < this.roleActions[entry[11]][entry[7]][entry[6]][0] - 1) {
                     entry[8]++;
                  } else {
                     entry[8] = 0;
                     if (entry[6] < lastStep) {
                        entry[6]++;
                     } else if (this.roleActions[entry[11]][entry[7]][lastStep + 1][0] == 0) {
                        // A zero terminator loops the action from step 0.
                        entry[6] = 0;
                     } else if (entry[12] > -1) {
                        // A chain row switches to the stored next action. entry[12] is overwritten
                        // last because it indexes the skill row that supplies the other two
                        // fields.
                        entry[6] = 0;
                        entry[7] = entry[13];
                        this.roleActions[entry[11]][entry[7]][this.roleActions[entry[11]][entry[7]].length - 1][0] = entry[14];
                        entry[13] = GameObject.templateTable[monster.typeId][entry[12]][9];
                        entry[14] = GameObject.templateTable[monster.typeId][entry[12]][10];
                        entry[12] = GameObject.templateTable[monster.typeId][entry[12]][8];
                     } else {
                        // With a non-zero terminator and no chain, the entry ends after one play.
                        entry[0] = 0;
                        monster.projectileCounts[group]--;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Loads the five tables of one role on demand; each table is read only while it is still empty,
    * so repeat calls do nothing once all are loaded. File names use the id from cRoleIds, not the
    * role index itself. Any exception ends the method silently, and tables not yet read stay
    * empty, so a later call tries them again.
    */
   private void loadRoleAnimation(int roleIndex) {
      String resourcePrefix = "/data/animate/role_";
      int roleId = this.cRoleIds[roleIndex];

      try {
         InputStream readerInput;
         if (this.roleModules[roleIndex].length == 0) {
            readerInput = this.openResource(resourcePrefix + roleId + "_module.mid");
            this.roleModules[roleIndex] = this.readShortMatrix(readerInput);
            if (readerInput != null) {
               readerInput.close();
            }
         }

         if (this.roleFrames[roleIndex].length == 0) {
            readerInput = this.openResource(resourcePrefix + roleId + "_frame.mid");
            this.roleFrames[roleIndex] = this.readShortCube(readerInput);
            if (readerInput != null) {
               readerInput.close();
            }
         }

         if (this.frameBoxes[roleIndex].length == 0) {
            readerInput = this.openResource(resourcePrefix + roleId + "_colli.mid");
            this.frameBoxes[roleIndex] = this.readShortMatrix(readerInput);
            if (readerInput != null) {
               readerInput.close();
            }
         }

         if (this.attackBoxes[roleIndex].length == 0) {
            readerInput = this.openResource(resourcePrefix + roleId + "_att.mid");
            this.attackBoxes[roleIndex] = this.readShortMatrix(readerInput);
            if (readerInput != null) {
               readerInput.close();
            }
         }

         if (this.roleActions[roleIndex].length == 0) {
            readerInput = this.openResource(resourcePrefix + roleId + "_action.mid");
            this.roleActions[roleIndex] = this.readShortCube(readerInput);
            if (readerInput != null) {
               readerInput.close();
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Loads the single scene image of a stage once, creating the one-slot array on first use; after
    * an error the slot stays null and a later call retries.
    */
   private void loadSceneImage(int stage) {
      try {
         if (this.effectImages[stage] == null) {
            this.effectImages[stage] = new Image[1];
         }

         if (this.effectImages[stage][0] == null) {
            Image img = this.loadImage("/data/scene/scene_" + stage + "_0.mid");
            this.effectImages[stage][0] = img;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Replaces the level from map file mapId. After a 6-byte header, one byte gives the width in
    * bytes of every later small field, and the layer count, width and height in tiles follow as
    * such fields. Each section starts with a marker below -1, a type byte, a 4-byte record count
    * and the first marker. Records follow while the marker is non-negative: a column (the marker),
    * a row field, usually a 4-byte value, then the next marker. Any exception ends loading
    * silently with whatever was filled so far.
    */
   private void loadMap(int mapId) {
      // Buffer for the 4-byte counts and record values.
      byte[] word = new byte[4];
      // Each index is advanced before use, so the first section of a type goes to slot 0.
      byte backgroundIndex = -1;
      byte foregroundIndex = -1;
      byte layer0Index = -1;
      byte layer4Index = -1;

      try {
         String path = "/data/map/map_" + mapId + ".mid";
         InputStream is = "".getClass().getResourceAsStream(path);
         DataInputStream dis = new DataInputStream(is);
         dis.skip(6L);
         byte length = dis.readByte();
         byte[] field = new byte[length];
         dis.read(field);
         byte layerCount = (byte)((int)this.bytesToInt(field));
         dis.read(field);
         int w = (int)this.bytesToInt(field);
         dis.read(field);
         int h = (int)this.bytesToInt(field);
         // Map size in pixels; for example, 40 tiles of width 16 give 640.
         this.mapWidth = w * this.tileWidth;
         this.mapHeight = h * this.tileHeight;
         // The camera's right and bottom bounds (setCameraBounds) are the map's edges.
         this.startX = this.mapWidth;
         this.startY = this.mapHeight;
         // Fixed slot counts: a file may hold at most two type 0 sections, three type 1 sections
         // and one each of types 3 and 4.
         this.layer0Data = new short[2][];
         this.cameraOffsets = new int[2][2];
         this.mapLayers = new short[1][w][h];
         this.backgroundLayers = new short[1][];
         this.foregroundLayers = new short[3][];
         this.layer4Data = new short[1][];
         this.resetTileMap();
         // Reads through the raw stream and the DataInputStream alternate; both see the same
         // position because DataInputStream adds no buffering.
         is.read(field);
         short marker = (short)((int)this.bytesToInt(field));

         for(int layer = 0; layer < layerCount; ++layer) {
            // A marker of -1 or more here starts no section, so the pass ends without reading.
            if (marker < -1) {
               byte layerType = dis.readByte();
               short pos = 0;
               is.read(word);
               int count = (int)this.bytesToInt(word);
               is.read(field);
               marker = (short)((int)this.bytesToInt(field));
               switch (layerType) {
                  case 0:
                     // Tile sections hold count triples of column, row and value.
                     this.layer0Data[++layer0Index] = new short[count * 3];
                     break;
                  case 1:
                     this.foregroundLayers[++foregroundIndex] = new short[count * 3];
                     break;
                  case 3:
                     this.backgroundLayers[++backgroundIndex] = new short[count * 3];
                     break;
                  case 4:
                     this.layer4Data[++layer4Index] = new short[count * 3];
                     break;
                  case 5:
                     this.mapItems = new GameObject[count];
                     break;
                  case 6:
                     this.eventActors = new Actor[count];
                     break;
                  // layer types 7 to 9 only apply to the stage variant's matching enemy set
                  case 7:
                     // variant << 2 is variant * 4, so variant 1 reads column 7 of the stage row;
                     // its value of 0, 1 or 2 picks which of types 7, 8 or 9 supplies the enemies.
                     if (this.roomTable[this.currentMap][(this.subStage << 2) + 3] == 0) {
                        this.enemies = new Monster[count];
                     }
                     break;
                  case 8:
                     if (this.roomTable[this.currentMap][(this.subStage << 2) + 3] == 1) {
                        this.enemies = new Monster[count];
                     }
                     break;
                  case 9:
                     if (this.roomTable[this.currentMap][(this.subStage << 2) + 3] == 2) {
                        this.enemies = new Monster[count];
                     }
                     break;
                  case 10:
                     this.actors = new Actor[count];
                     break;
                  default:
                     break;
               }

               // The next marker is read at the end of each record, so a negative value read there
               // ends the section.
               for(; marker >= 0; marker = (short)((int)this.bytesToInt(field))) {
                  short col = marker;
                  is.read(field);
                  short row = (short)((int)this.bytesToInt(field));
                  switch (layerType) {
                     case 0:
                        this.layer0Data[layer0Index][pos++] = col;
                        this.layer0Data[layer0Index][pos++] = row;
                        is.read(word);
                        this.layer0Data[layer0Index][pos++] = (short)((int)this.bytesToInt(word));
                        break;
                     case 1:
                        this.foregroundLayers[foregroundIndex][pos++] = col;
                        this.foregroundLayers[foregroundIndex][pos++] = row;
                        is.read(word);
                        this.foregroundLayers[foregroundIndex][pos++] = (short)((int)this.bytesToInt(word));
                        break;
                     case 2:
                        is.read(word);
                        // Type 2 writes into the grid rather than a list and uses no pos counter.
                        this.mapLayers[0][col][row] = (short)((int)this.bytesToInt(word));
                        break;
                     case 3:
                        // The value is read before column and row are stored, but the triple order
                        // matches the other lists.
                        is.read(word);
                        this.backgroundLayers[backgroundIndex][pos++] = col;
                        this.backgroundLayers[backgroundIndex][pos++] = row;
                        this.backgroundLayers[backgroundIndex][pos++] = (short)((int)this.bytesToInt(word));
                        break;
                     case 4:
                        is.read(word);
                        this.layer4Data[layer4Index][pos++] = col;
                        this.layer4Data[layer4Index][pos++] = row;
                        this.layer4Data[layer4Index][pos++] = (short)((int)this.bytesToInt(word));
                        break;
                     case 5:
                        is.read(word);
                        // pos follows file order for every record, killed or not, so
                        // tileData[currentMap][subStage] and mapItems share indexes.
                        if (this.tileData[this.currentMap][this.subStage][pos] == 0) {
                           this.mapItems[pos] = new GameObject();
                           this.mapItems[pos].path = new int[1][12];
                           // Record values are shifted right by 3 and rebased; for example, a
                           // value of 80 gives 10 - 9 = 1.
                           int unitRoleIndex = ((int)this.bytesToInt(word) >> 3) - 9;
                           // The kind is drawn from the spawn row's first list, using a weighted
                           // pick over its second list.
                           this.mapItems[pos].spriteId = this.itemPools[unitRoleIndex][0][selectWeightedIndex(this.itemPools[unitRoleIndex][1])];
                           this.mapItems[pos].frameIndex = 28;
                           this.handleKey(this.mapItems[pos], (int)this.spriteIndex[this.mapItems[pos].spriteId], 0);
                           GameObject.setPosition(this.mapItems[pos], col * this.tileWidth, row * this.tileHeight);
                           this.mapItems[pos].delay = 1;
                           // tileIndices[0] takes column 1 of the current step row, the frame index,
                           // with the monster's state used as the role index.
                           this.mapItems[pos].tileIndices[0] = this.roleActions[this.mapItems[pos].frameIndex][this.mapItems[pos].actionIds[0]][this.mapItems[pos].actionFrame][1];
                           // Frame slot 0 gets action 58 of role 26 with mode 1 and anchor 1;
                           // loopCount 0 also writes 0 into that action's terminator.
                           this.setActorFrame(this.mapItems[pos], 0, 58, 0, 0, 1, 26, 0, 1, -1, 1, 0);
                           this.mapItems[pos].setTile(this.jumpArcs, 0, 4, 0);
                        }

                        ++pos;
                        break;
                     case 6: {
                        is.read(word);
                        short index = pos;
                        ++pos;
                        // The value is rebased into the five-entry role list below, so valid
                        // values give 0 to 4; for example, 104 gives 13 - 13 = 0, which is role
                        // 30.
                        int effectType = ((int)this.bytesToInt(word) >> 3) - 13;
                        short tileRow = row;
                        short tileCol = col;
                        short slot = index;
                        // The role's tables and images are loaded before createNode; pos still
                        // advances when the array is empty.
                        if (this.eventActors.length > 0) {
                           int[] typeId = new int[]{30, 29, 42, 42, 41};
                           this.loadRoleAnimation(typeId[effectType]);
                           this.loadImages(typeId[effectType]);
                           // Role 42 starts in mode 1 when stateValues[21] is 1; every other node
                           // starts in mode 0.
                           if (typeId[effectType] == 42 && this.stateValues[21] == 1) {
                              this.eventActors[slot] = this.createNode(typeId[effectType], tileCol * this.tileWidth, tileRow * this.tileHeight, 1, 0, 1);
                           } else {
                              this.eventActors[slot] = this.createNode(typeId[effectType], tileCol * this.tileWidth, tileRow * this.tileHeight, 0, 0, 1);
                           }
                        }
                        break;
                     }
                     case 7:
                        is.read(word);
                        // Unlike type 5, pos advances only for records of the selected enemy type,
                        // so enemy slots are packed.
                        if (this.roomTable[this.currentMap][(this.subStage << 2) + 3] == 0) {
                           short slot = pos;
                           ++pos;
                           // The enemy type is (value >> 3) - 17; for example, a value of 144
                           // gives 1.
                           this.spawnUnit(slot, col, row, ((int)this.bytesToInt(word) >> 3) - 18 + 1);
                        }
                        break;
                     case 8:
                        is.read(word);
                        if (this.roomTable[this.currentMap][(this.subStage << 2) + 3] == 1) {
                           short slot = pos;
                           ++pos;
                           this.spawnUnit(slot, col, row, ((int)this.bytesToInt(word) >> 3) - 18 + 1);
                        }
                        break;
                     case 9:
                        is.read(word);
                        if (this.roomTable[this.currentMap][(this.subStage << 2) + 3] == 2) {
                           short slot = pos;
                           ++pos;
                           this.spawnUnit(slot, col, row, ((int)this.bytesToInt(word) >> 3) - 18 + 1);
                        }
                        break;
                     case 10: {
                        is.read(word);
                        short index = pos;
                        ++pos;
                        // The gate index is (value >> 3) - 28; for example, 232 gives 1.
                        int gateIndex = ((int)this.bytesToInt(word) >> 3) - 29 + 1;
                        short tileRow = row;
                        short tileCol = col;
                        short slot = index;
                        if (this.actors.length > 0) {
                           this.loadRoleAnimation(37);
                           this.loadImages(37);
                           int gateMode;
                           // Flag 0 of the gate state wins over flag 1, giving mode 3, then 1,
                           // then 0.
                           if (this.flagRows[gateIndex][0] == 1) {
                              gateMode = 3;
                           } else if (this.flagRows[gateIndex][1] == 1) {
                              gateMode = 1;
                           } else {
                              gateMode = 0;
                           }

                           this.actors[slot] = this.createNode(37, tileCol * this.tileWidth, tileRow * this.tileHeight, gateMode, 0, 1);
                           // The gate index is kept on the node, narrowed to a byte.
                           this.actors[slot].type = (byte)gateIndex;
                        }
                        break;
                     }
                     default:
                        // Unknown types still consume their 4-byte value, so the stream stays
                        // aligned.
                        is.read(word);
                        break;
                  }

                  // Reads the next marker for the loop test.
                  is.read(field);
               }
            }
         }

         // Reached only when every section was read without an exception.
         is.close();
      } catch (Exception e) {
      }
   }

}
