/**
 * Holds one actor's mutable state as public fields with defaults and no methods. Collision code
 * reads frameIndex and tileIndices[0] to choose a box, and moves posX and posY to push the actor
 * out of tiles.
 */
public class Actor {
   public boolean active = false;
   public int frameIndex = 0;
   public int delay = 0;
   public byte direction = 0;
   public int[] size = {4, 4};
   public int target = -1;
   public int phase = 0;
   public short[] tileIndices = {0, 0};
   public boolean visible = false;
   public byte[] actionIds = new byte[2];
   public int actionFrame = 0;
   public byte state = 0;
   public byte[] anchor = {0, 0};
   public boolean looping = false;
   public int lastFrame = -1;
   public int[] history = {5, 5};
   public int posX;
   public int posY;
   public int startX;
   public int startY;
   /**
    * With 1, getBounds adds the box's left edge to posX; any other value places the box left of
    * posX.
    */
   public byte facing = 1;
   /**
    * collideSlope uses this as the direction when viewDir is 0.
    */
   public short speed = 0;
   public short health = 0;
   public int[][] path = null;
   public byte layer = -1;
   public boolean done = false;
   public int score = 0;
   public byte[] jumpHeights = {-1, -1};
   public int lives = 0;
   public byte mode = 0;
   /**
    * Script id, current and previous.
    */
   public byte[] scriptIds = {5, 5};
   public boolean dirty = false;
   public boolean finished = false;
   public boolean stopped = false;
   public byte nextState = 0;
   public int typeId = 0;
   public int frameTick = 0;
   public int loopCount = 0;
   public byte type = 0;
   public int[] stepDelta = new int[2];
   public int[] frameDelay = new int[2];
   public int[] dirs = new int[2];
   
}
