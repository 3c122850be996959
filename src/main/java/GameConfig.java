public class GameConfig extends TileCollision {

    /**
     * Index 0 is empty. Rows 1 to 11 hold three arrays of lengths 2, 2 and 3. Rows 12 to 19 switch
     * to lengths 5, 1 and 5, so code that reads a row has to handle both shapes.
     */
    protected byte[][][] waveTable = new byte[][][]{
        new byte[0][],
        new byte[][]{new byte[]{12, 9}, new byte[]{1, 0}, new byte[]{7, -1, 50}},
        new byte[][]{new byte[]{12, 9}, new byte[]{1, 0}, new byte[]{7, -1, 75}},
        new byte[][]{new byte[]{15, 9}, new byte[]{0, 0}, new byte[]{7, 0, 80}},
        new byte[][]{new byte[]{12, 10}, new byte[]{1, 1}, new byte[]{7, -1, 4}},
        new byte[][]{new byte[]{13, 10}, new byte[]{1, 1}, new byte[]{0, 1, 4}},
        new byte[][]{new byte[]{15, 9}, new byte[]{0, 1}, new byte[]{10, 0, 3}},
        new byte[][]{new byte[]{15, 10}, new byte[]{0, 0}, new byte[]{15, 0, 90}},
        new byte[][]{new byte[]{13, 9}, new byte[]{1, 1}, new byte[]{0, 1, 3}},
        new byte[][]{new byte[]{13, 10}, new byte[]{1, 1}, new byte[]{0, 2, 3}},
        new byte[][]{new byte[]{14, 10}, new byte[]{1, 1}, new byte[]{0, 1, 4}},
        new byte[][]{new byte[]{14, 11}, new byte[]{1, 1}, new byte[]{0, 2, 2}},
        new byte[][]{new byte[]{19, 9, 10, 13, 15}, new byte[]{0}, new byte[]{20, 50, 15, 15, 10}},
        new byte[][]{new byte[]{21, 9, 10, 13, 15}, new byte[]{0}, new byte[]{15, 52, 20, 10, 10}},
        new byte[][]{new byte[]{23, 9, 10, 13, 15}, new byte[]{0}, new byte[]{10, 55, 25, 5, 10}},
        new byte[][]{new byte[]{24, 9, 10, 13, 7}, new byte[]{0}, new byte[]{5, 55, 30, 0, 10}},
        new byte[][]{new byte[]{25, 10, 11, 13, 6}, new byte[]{0}, new byte[]{2, 58, 5, 25, 10}},
        new byte[][]{new byte[]{26, 10, 11, 14, 5}, new byte[]{0}, new byte[]{1, 59, 10, 20, 10}},
        new byte[][]{new byte[]{27, 10, 11, 14, 4}, new byte[]{0}, new byte[]{1, 59, 15, 15, 10}},
        new byte[][]{new byte[]{3, 10, 11, 14, 3}, new byte[]{0}, new byte[]{20, 40, 20, 10, 10}},
    };
    /**
     * Entries come in runs that each end with a pair whose first byte is 0. Keep that closing pair
     * when adding or editing a run, because the shown data gives no other boundary between runs.
     */
    protected byte[][] spawnTable = new byte[][]{
        {3, 34}, {0, 5},
        {5, 24}, {0, 4},
        {4, 34}, {0, 7},
        {2, 12}, {0, 4},
        {2, 26}, {0, 4},
        {7, 24}, {0, 4},
        {8, 32}, {0, 14},
        {3, 12}, {5, 38}, {0, 18},
        {6, 22}, {0, 14},
        {3, 16}, {8, 30}, {0, 14}
    };
    /**
     * This is not initialised here, so it is null until something assigns it.
     */
    protected byte[][] tempTable;
    protected byte[][][] itemTable;
    /**
     * There are 122 entries, and every value lies between 1 and 6.
     */
    protected byte[] mapLayout = new byte[]{
        6, 1, 2, 1, 2, 1, 2, 1,
        3, 1, 3, 1, 3, 1, 1, 1,
        1, 2, 1, 2, 1, 2, 1, 2,
        1, 1, 1, 1, 1, 1, 2, 1,
        1, 2, 1, 1, 1, 1, 2, 1,
        2, 1, 3, 1, 3, 1, 1, 3,
        1, 3, 3, 1, 2, 1, 1, 1,
        2, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 3, 1, 3, 1, 4, 1,
        4, 1, 1, 2, 1, 2, 1, 2,
        3, 1, 2, 1, 2, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 2, 1,
        2, 1, 3, 1, 3, 1, 1, 2,
        1, 2, 2, 1, 1, 1, 1, 1,
        1, 1, 2, 1, 3, 1, 2, 1,
        2, 1
    };
    /**
     * This stays null until it is assigned. Reads must check for null first.
     */
    protected byte[][] bonusTable = null;
    /**
     * Index 0 is empty. Every other row has seven weights that add up to 100, so changing one
     * weight means adjusting another in the same row.
     */
    protected byte[][] scriptWeights = new byte[][]{
        new byte[0], new byte[]{0, 100, 0, 0, 0, 0, 0}, new byte[]{0, 0, 0, 0, 50, 50, 0},
        new byte[]{0, 70, 30, 0, 0, 0, 0}, new byte[]{0, 30, 70, 0, 0, 0, 0}, new byte[]{0, 0, 0, 0, 30, 70, 0},
        new byte[]{0, 0, 0, 0, 50, 50, 0}, new byte[]{0, 0, 0, 0, 70, 30, 0}, new byte[]{0, 0, 0, 0, 100, 0, 0},
        new byte[]{0, 0, 0, 0, 100, 0, 0}, new byte[]{0, 0, 0, 0, 100, 0, 0}, new byte[]{0, 0, 0, 0, 100, 0, 0}
    };

    /**
     * Both flags start at 0.
     */
    public byte[] lockFlags = new byte[]{0, 0};
    public int[] counters = new int[]{0, 0};
    protected byte[][] pendingData;

    String smsKey = "zhanyao3_7610_sms";
    String rmsName = "zhanyao3_rms";
    public boolean paused = false;

    public byte[] charMap = new byte[]{
        0x1c, 0x1d, 0x1e, 0x1f, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25,
        0x26, 0x27, 0x28, 0x29, 0x2a, 0x2b, 0x2c, 0x2d, 0x2e, 0x2f,
        0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x1e, 0x3e,
        0x3e, 0x3e, 0x3e, 0x3e, 0x3e, 0x3e, 0x3e, 0x3e, 0x3e, 0x3e,
        0x3e, 0x3e, 0x3e, 0x3e, 0x3e
    };
    /**
     * A value of -1 marks a position with no mapping. Code that reads this table has to check for
     * it before using the value as an index.
     */
    public byte[] indexMap = new byte[]{
        0, 1, 2, 3, 4, 5, 6, 7, 8, -1,
        -1, -1, 9, 10, 11, 12, 13, 14, 15, 16,
        17, 18, 19, 20, 21, 22, 23, 24, 2, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    public byte[] digitCodes = new byte[]{0xf, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18};
    public byte[] letterCodes = new byte[]{0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f, 0x20, 0x21, 0x22,
        0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a};

    /**
     * Every row has fourteen bytes. Columns 9 to 11 count upward from 0 to 29 across the rows, so
     * each row owns three consecutive slots. Adding a row means continuing that count.
     */
    protected byte[][] weaponTypeTable = new byte[][]{
        new byte[]{1, 7, 47, 31, 2, 27, 18, 9, 6, 0, 1, 2, 6, 8},
        new byte[]{2, 0, 33, 31, 0, 12, 26, 3, 6, 3, 4, 5, 0, 7},
        new byte[]{1, 3, 37, 31, 1, 26, 22, 6, 9, 6, 7, 8, 3, 8},
        new byte[]{2, 6, 44, 31, 2, 27, 18, 0, 3, 9, 10, 11, 6, 7},
        new byte[]{0, 1, 33, 31, 0, 12, 26, 1, 4, 12, 13, 14, 1, 9},
        new byte[]{1, 4, 38, 31, 1, 26, 22, 7, 10, 15, 16, 17, 4, 8},
        new byte[]{2, 7, 47, 31, 2, 27, 18, 9, 6, 18, 19, 20, 7, 7},
        new byte[]{1, 2, 33, 31, 0, 12, 18, 8, 11, 21, 22, 23, 2, 8},
        new byte[]{2, 5, 39, 31, 1, 26, 26, 12, 6, 24, 25, 26, 5, 7},
        new byte[]{0, 8, 50, 31, 2, 27, 22, 2, 5, 27, 28, 29, 8, 9}
    };
    protected short[] prizeIds = new short[]{128, 129, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127};
    /**
     * There are ten rows of twelve ids. The first two columns step through 0x82..0x95 without
     * gaps. The last ten columns repeat one of three blocks chosen by row modulo 3: 0xaa.., 0x96..
     * or 0xa0... The width matches the twelve entries of prizeIds.
     */
    protected short[][] skillTable = new short[][]{
        {0x82, 0x83, 0xaa, 0xab, 0xac, 0xad, 0xae, 0xaf, 0xb0, 0xb1, 0xb2, 0xb3},
        {0x84, 0x85, 0x96, 0x97, 0x98, 0x99, 0x9a, 0x9b, 0x9c, 0x9d, 0x9e, 0x9f},
        {0x86, 0x87, 0xa0, 0xa1, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9},
        {0x88, 0x89, 0xaa, 0xab, 0xac, 0xad, 0xae, 0xaf, 0xb0, 0xb1, 0xb2, 0xb3},
        {0x8a, 0x8b, 0x96, 0x97, 0x98, 0x99, 0x9a, 0x9b, 0x9c, 0x9d, 0x9e, 0x9f},
        {0x8c, 0x8d, 0xa0, 0xa1, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9},
        {0x8e, 0x8f, 0xaa, 0xab, 0xac, 0xad, 0xae, 0xaf, 0xb0, 0xb1, 0xb2, 0xb3},
        {0x90, 0x91, 0x96, 0x97, 0x98, 0x99, 0x9a, 0x9b, 0x9c, 0x9d, 0x9e, 0x9f},
        {0x92, 0x93, 0xa0, 0xa1, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9},
        {0x94, 0x95, 0xaa, 0xab, 0xac, 0xad, 0xae, 0xaf, 0xb0, 0xb1, 0xb2, 0xb3}
    };

    public int[] enchantBonuses = new int[]{0, 0, 0, 0, 0, 0};
    /**
     * There are 18 rows, read as groups of three. The first, third and fifth groups begin with a
     * row whose first value is 1.
     */
    protected short[][] enchantTable = new short[][]{
        {1, 30}, {0, 50}, {0, 100},
        {0, 30}, {0, 50}, {0, 100},
        {1, 10}, {0, 30}, {0, 50},
        {0, 5}, {0, 10}, {0, 30},
        {1, 50}, {0, 100}, {0, 200},
        {0, 50}, {0, 100}, {0, 200}
    };
    public int[] playTime = new int[]{0, 0, 1000};
    /**
     * The second value starts at 100000.
     */
    public int[] killCount = new int[]{0, 100000};

    /**
     * There are 22 rows, the same count as explorePercent has entries. Only the first three rows start
     * out non-zero.
     */
    protected byte[][] flagRows = new byte[][]{
        {1, 1}, {0, 1}, {0, 1},
        {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0},
        {0, 0}
    };
    /**
     * The length of 22 matches the row count of flagRows.
     */
    public byte[] explorePercent = new byte[]{
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0
    };
    public byte[] enabledBytes = new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * There are four rows of ten lists each. The lists differ in length, and row 3 has two empty
     * ones at positions 4 and 9, so readers must allow for a length of zero.
     */
    public short[][][] scriptParams = new short[][][]{
        new short[][]{{80}, {80}, {120}, {80, 80, 80, 80}, {100, 80, 120}, {80, 100, 120}, {80, 120}, {80, 80, 80, 80}, {100}, {100, 80, 100, 80, 100}},
        new short[][]{{100}, {100}, {80, 80}, {100}, {100, 100}, {100}, {100}, {80, 80, 100}, {100}, {100, 100, 100}},
        new short[][]{{90}, {90}, {130}, {90, 90, 90, 90}, {130, 130}, {90, 90}, {130, 130}, {130}, {90, 90}, {130, 90, 90, 90}},
        new short[][]{{100}, {100}, {100}, {100}, new short[0], {100}, {100}, {100}, {100, 100}, new short[0]}
    };
    /**
     * Most entries are empty arrays rather than null, so a length check is enough before reading
     * one.
     */
    protected byte[][] effectTable = new byte[][]{
        new byte[0], new byte[0], new byte[0], new byte[0],
        new byte[]{0, -6, 0}, new byte[0], new byte[0], new byte[0],
        new byte[0], new byte[0], new byte[0], new byte[0],
        new byte[0], new byte[0], new byte[0], new byte[0],
        new byte[0], new byte[0], new byte[0], new byte[0],
        new byte[0], new byte[]{0, 2, 5, 1, 0}, new byte[]{0, 2, 5, 1, 1, 0}, new byte[]{0, 1, 2, 5, 1, 1, 0},
        new byte[0], new byte[]{1, 2}, new byte[]{1, 2, 0},
        new byte[]{2, 4, 1}, new byte[]{9, 3, 0, 0}, new byte[]{12, 4},
        new byte[]{8, 0, 0, 0}, new byte[0], new byte[0],
        new byte[0], new byte[0], new byte[0], new byte[0],
        new byte[0], new byte[0], new byte[0], new byte[0],
        new byte[]{-1, 0}, new byte[0], new byte[0],
        new byte[0], new byte[0], new byte[0], new byte[0],
        new byte[0], new byte[0], new byte[0], new byte[0],
        new byte[0]
    };

    /**
     * In each row the first and second arrays run in parallel and must have the same length. The
     * second array holds weights that add up to 100; for example, row 2 has 5*5 + 10 + 45 + 10 +
     * 10 = 100.
     */
    protected byte[][][] itemPools = new byte[][][]{
        new byte[][]{new byte[]{9, 10, 12, 15}, new byte[]{70, 10, 10, 10}},
        new byte[][]{new byte[]{10, 11, 13, 16, 17}, new byte[]{60, 10, 10, 10, 10}},
        new byte[][]{new byte[]{4, 5, 6, 7, 8, 10, 11, 14, 16}, new byte[]{5, 5, 5, 5, 5, 10, 45, 10, 10}},
        new byte[][]{new byte[]{3, 4, 5, 6, 7, 8}, new byte[]{50, 10, 10, 10, 10, 10}}
    };

    /**
     * Encounters by area: [area][encounter][row][column]. No file holds them: the plainest, one
     * boss in each of ten areas (the save record keeps columns 0 and 6 of these ten monster rows in
     * its 20 slots after the stage and room). Row 0: [0] the room (-1: none; the plainest rooms
     * have only the bosses of level 0, of stage 21 (the ending's), and the two whose kills start
     * the story scenes 46 and 47: type 15 in area 1's second room, 18 in area 2's room); the
     * monster row: [1] type, [5] 1 fights to the end, [13] [14] tile, [15] level, [16] the vars
     * slot of its weapon counter.
     */
    protected byte[][][][] encounters = new byte[22][0][][];
    {
        int[][] bosses = {{0, 2, 16}, {3, -1, 12}, {5, -1, 13}, {7, -1, 14}, {1, 1, 15}, {11, -1, 17},
            {13, -1, 16}, {2, 0, 18}, {17, -1, 17}, {21, 0, 19}};  // area, room, type
        int[] levels = {12, 25, 31, 37, 50, 57, 65, 90};
        for (int i = 0; i < bosses.length; i++) {
            int type = bosses[i][2];
            encounters[bosses[i][0]] = new byte[][][]{{{(byte) bosses[i][1]},
                {0, (byte) type, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 10, 1, (byte) levels[type - 12], (byte) (100 + type - 12)}}};
        }
    }
    /**
     * Actor programs by [layer = role group][script id][position]. No file holds them: every
     * program is only the end mark -2, except the plainest ones the hero (layer 0), monster
     * type 2 and the bosses (12-19) need. A pair "action, loops" starts an action (loops 0 = for
     * ever); -28 id goes to program id; -16 waits for the top of a jump; -18 waits for the ground,
     * then goes on 1, 3 (a hard landing) or 5 values after it; -24 starts the weapon's
     * attack; -3 faces the hero; -13 speed, -9 4 d a move of d toward the hero, -6 0 starts it,
     * -36 waits for its end; -10 n waits n frames.
     */
    protected short[][][] scriptData = new short[22][128][];
    {
        for (int i = 0; i < 22 * 128; i++) scriptData[i >> 7][i & 127] = new short[]{-2};
        short[][] hero = scriptData[0];
        hero[0] = new short[]{0, 0, -2};           // stand
        hero[1] = new short[]{-28, 2};             // turn, then run
        hero[2] = new short[]{1, 0, -2};           // run (transitionOffsets[1] moves)
        hero[3] = new short[]{-28, 0};             // stop
        hero[4] = new short[]{4, 0, -2};           // knocked back (lands in 10)
        hero[5] = new short[]{4, 1, -28, 0};       // hurt on the ground
        hero[6] = new short[]{8, 0, -18, -28, 0, -28, 10, -28, 0};  // hurt in the air: falls, lands
        hero[8] = new short[]{-16, -28, 9};        // jump (action 9) up to the top, then fall
        hero[9] = new short[]{8, 0, -2};           // fall (lands in 2 or 3)
        hero[10] = new short[]{10, 1, -28, 0};     // hard landing
        hero[11] = new short[]{-24, -28, 0};       // attack (5)
        hero[12] = new short[]{-24, -28, 0};
        hero[13] = new short[]{40, 1, -28, 0};     // magic (7, 9) by the weapon's form
        hero[14] = new short[]{-16, -28, 9};       // jump in the air
        hero[15] = new short[]{15, 1, -28, 0};     // dodge
        hero[16] = new short[]{-24, -28, 9};       // attack in the air
        hero[17] = new short[]{7, 0, -10, 6, -28, 0};  // crouch (8)
        hero[18] = new short[]{-24, -28, 0};
        hero[19] = new short[]{-24, -28, 0};
        hero[20] = new short[]{-24, -28, 0};
        hero[21] = new short[]{-24, -28, 0};
        hero[22] = new short[]{41, 1, -28, 0};
        hero[23] = new short[]{42, 1, -28, 0};
        short[][] monster = scriptData[2];         // picked by scriptWeights[2] (4, 5), 7 alone
        monster[4] = new short[]{-3, -13, 2, -9, 4, 60, -6, 0, 1, 0, -36, -2};  // walk at the hero
        monster[5] = new short[]{-3, 2, 1, -10, 8, -2};   // attack (action 2 reaches further)
        monster[7] = new short[]{0, 0, -10, 10, -2};      // stand
        monster[8] = new short[]{3, 1, -2};               // hurt (reactions 3, 6, 7: 8, 11, 12)
        monster[11] = monster[8];
        monster[12] = monster[8];
        monster[9] = new short[]{4, 1, -2};               // die (reactions 4, 11: 9, 16)
        monster[16] = monster[9];
        monster[10] = new short[]{5, 0, -2};              // fallen (after 9, 16): a frame with no box
        for (int type = 12; type <= 19; type++) {         // bosses: walk, attack by turns; die
            for (int pos = 0; pos < 10; pos++) scriptData[type][pos] = monster[(pos & 1) == 0 ? 4 : 5];
            scriptData[type][10] = monster[9];
            scriptData[type][11] = monster[9];
        }
    }
    /**
     * Jump and fall arcs [row][column][step] (y grows upward): column 0 jump, 1 fall, 2 on the
     * ground, 3 knocked back; row vars[90] (0, or 2 on difficulty 2); row 3 the drops' arcs, a
     * column at random. Every list needs a step.
     */
    protected byte[][][] jumpArcs = new byte[4][7][1];
    {
        for (int row = 0; row <= 2; row += 2) {
            jumpArcs[row][0] = new byte[]{12, 10, 8, 6, 4, 2, 0, -2, -4, -6, -8, -10, -12};
            jumpArcs[row][1] = new byte[]{-2, -4, -6, -8, -10, -12};
            jumpArcs[row][3] = new byte[]{6, 4, 2, 0, -2, -4, -6, -8, -10, -12};
        }
        for (int column = 0; column < 7; column++) jumpArcs[3][column] = new byte[]{4, 2, 0, -2, -4};
    }
    protected byte[] spriteIndex = new byte[45];
    protected byte[][][][] itemPlacements = new byte[22][0][][];
    protected int[] templateIds = new int[22];
    protected int[][] statIndex = new int[22][1];
    /**
     * Base, growth and divisor for each of four stats (HP, attack, defence, EXP given); a divisor
     * of 0 would throw, and so would a defence of 0 (damage divides by it).
     */
    protected int[][] statTable = new int[][]{{300, 0, 1000, 20, 0, 1000, 10, 0, 1000, 30, 0, 1000}};
    /**
     * Boss HP by type - 12.
     */
    protected int[] bossHp = new int[]{300, 300, 300, 300, 300, 300, 300, 300, 300, 300};
    protected int[][] criticalTable = new int[10][3];
    /**
     * Magic power by form, in percent.
     */
    protected int[] powerTable = new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100};
    /**
     * The hero's damage in percent by action: 0 (touching), 100 for the weapon attacks 17-31.
     */
    protected int[] attackRates = new int[53];
    {
        for (int a = 17; a <= 31; a++) attackRates[a] = 100;
    }
    /**
     * Damage taken by monster type, in percent: column 1 by weapons, 2-4 by magic forms, 5 the
     * extra factor.
     */
    protected int[][] monsterTable = new int[22][];
    {
        for (int t = 0; t < 22; t++) monsterTable[t] = new int[]{0, 100, 100, 100, 100, 100};
    }
    protected byte[] stageMaps = new byte[]{
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    /**
     * The hero's step per frame of each action [action][frame] (none: it stands): run, knocked
     * back.
     */
    protected byte[][] transitionOffsets = new byte[53][0];
    {
        transitionOffsets[1] = new byte[]{6};
        transitionOffsets[4] = new byte[]{-4};
    }
    protected int edgeMargin = 10;
    protected int edgeDepth = 10;
    /**
     * Minimap room lists [kind][area][]: 0 boss, 1 teleport, 2 save rooms. Each list needs an entry.
     */
    protected byte[][][] minimapRooms = new byte[3][22][1];
    /**
     * The map screen's last row and column of cells [map]: as far as the rooms of roomsinfo reach
     * (map 0: rooms to column 12; map 1: two rooms; the others one room six cells wide).
     */
    protected byte[][] maxLimits = new byte[22][];
    {
        for (int map = 0; map < 22; map++) {
            maxLimits[map] = new byte[]{0, (byte) (map == 0 ? 12 : map == 1 ? 11 : 5)};
        }
    }
    /**
     * Cutscene backgrounds [scene - 44][vars[99]]: fill colour, and 1 to draw the overlay.
     */
    protected int[][][] backgroundTable = new int[6][6][2];
}
