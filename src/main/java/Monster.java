/**
 * An enemy unit (also called Enemy, and Player in GameCanvas.java). Only the members the callers
 * use that Actor and GameObject do not declare.
 */
public class Monster extends GameObject {
    /** Sub-units (parts, children, subUnits, minions); null when the unit has none. */
    public Monster[] parts;
    /** Spawn tile column and row; a respawn multiplies them by the tile size. */
    public int tileX;
    public int tileY;
    /** Set once the unit has noticed the hero or respawned. */
    public boolean triggered;
    public boolean relinked;
}
