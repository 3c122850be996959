/**
 * Holds one game entity's state on top of Actor: three-slot stat arrays, status flags, counters, a
 * tile-animation position and several four-int arrays, along with static helpers that write into
 * an object passed to them. setPosition stores the same coordinates as both the current and the
 * start position. clearState zeroes both slots of history, and setQuad fills any four-int array in
 * order. setTile reads the first entry of the cell at the given row and column into currentTile
 * and restarts tileStep at 0. templateTable is static, so all instances share one copy.
 */
public class GameObject extends Actor {
    public GameObject[][] subObjects;
    public boolean active = true;
    public boolean visible = true;
    public boolean dead = false;
    public boolean collidable = false;
    public short targetId = -1;
    /**
     * Each instance gets its own arrays from these initialisers, so changing one object's stats
     * does not touch another's.
     */
    public int[] hp = new int[]{150, 150, 0};
    public int[] attack = new int[]{10, 200, 0};
    public int[] defense = new int[]{10, 10, 0};
    public int[] mp = new int[]{60, 60, 0};
    public int[] exp = new int[2];
    public int[] level = new int[]{1, 9999, 0};
    public byte currentAction = -1;
    public byte direction = 1;
    public boolean[] flags = new boolean[20];
    public short[] counters = new short[10];
    public int currentTile = 0;
    public int tileRow = 0;
    public int tileCol = 0;
    public int tileStep = 0;
    /** 0 until the object's first update has set it up (also on drops in subObjects). */
    public int initFlag = 0;
    public short[][][] projectiles;
    public byte[] projectileCounts;
    /**
     * The table has 22 groups, and most are empty. Rows in groups 0 and 7 hold 11 shorts, while
     * rows in groups 12, 14 and 15 hold 8, so code reading past index 7 must check a row's length
     * first.
     */
    public static short[][][] templateTable = new short[][][]{{{1, 5, 5, 0, 320, -1, 5, 0, 9, 34, 0}, {2, 5, 5, 0, 320, -1, 10, 0, 10, 34, 0}, {3, 5, 5, 0, 320, -1, 15, 0, 11, 34, 0}, {1, 5, 5, 0, 320, -1, 1, 0, -1, 0, 0}, {1, 5, 5, 0, 320, -1, 1, 0, -1, 0, 1}, {1, 5, 5, 0, 320, -1, 1, 0, -1, 0, 0}, {1, 5, 5, 0, 320, -1, 1, 0, -1, 0, 0}, {1, 0, 0, 0, 320, -1, 1, 0, -1, 0, 0}, {1, 5, 5, 0, 320, -1, 1, 0, -1, 0, 0}, {1, 5, 5, 0, 320, -1, 5, 0, 12, 35, 1}, {2, 5, 5, 0, 320, -1, 10, 0, 13, 35, 1}, {3, 5, 5, 0, 320, -1, 15, 0, 14, 35, 1}, {1, 5, 5, 0, 320, -1, 5, 0, -1, 0, 0}, {2, 5, 5, 0, 320, -1, 10, 0, -1, 0, 0}, {3, 5, 5, 0, 320, -1, 15, 0, -1, 0, 0}}, new short[0][], new short[0][], new short[0][], new short[0][], new short[0][], new short[0][], new short[][]{{1, 5, 5, 0, 320, -1, 5, 0, -1, 0, 0}}, new short[0][], new short[0][], new short[0][], new short[0][], new short[][]{{3, 20, 20, 0, 320, -1, 50, 90}, {1, 80, 0, 320, 200, -1, 6, 80}}, new short[0][], new short[][]{{1, 5, 5, 0, 320, -1, 5, 80}, {3, 5, 5, 0, 320, -1, 15, 80}, {5, 5, 5, 0, 320, -1, 25, 80}, {1, 5, 5, 0, 320, -1, 5, 80}}, new short[][]{{5, 20, 20, 0, 320, -1, 30, 75}, {5, 20, 20, 0, 320, -1, 70, 90}}, new short[0][], new short[0][], new short[0][], new short[0][], new short[0][], new short[0][]};
    public int[] moveSegment = new int[4];
    public int[] sightBox = new int[4];
    public int[] stateValues = new int[4];
    public int[] roamArea = new int[4];
    public int scriptPos = 0;
    public int moveFlags = 0;
    public int[] knockback = new int[2];
    public int spriteId = 0;
    public int waitTicks = 0;
    public boolean attacking = false;
    public boolean pendingSpawn = false;

    public static void setPosition(GameObject obj, int x, int y) {
        obj.posX = x;
        obj.startX = x;
        obj.posY = y;
        obj.startY = y;
    }

    public static void setScriptId(GameObject obj, byte scriptId) {
        // Both slots, current and previous, end up equal to the new id, because slot 0 is written
        // first.
        obj.scriptIds[0] = scriptId;
        obj.scriptIds[1] = obj.scriptIds[0];
    }

    public static void clearState(GameObject obj, byte ignored) {
        obj.history[0] = 0;
        obj.history[1] = obj.history[0];
    }

    public static void setQuad(int[] quad, int a, int b, int c, int d) {
        quad[0] = a;
        quad[1] = b;
        quad[2] = c;
        quad[3] = d;
    }

    public final void setTile(byte[][][] tiles, int row, int col, int step) {
        tileRow = row;
        tileCol = col;
        tileStep = 0;
        // tileRow, tileCol and tileStep are already updated if this lookup throws on an
        // out-of-range row or column or an empty cell.
        currentTile = tiles[row][col][0];
    }
}
