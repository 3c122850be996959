/**
 * An enemy unit: a GameObject with sub-units, a spawn tile and trigger flags.
 */
public class Monster extends GameObject {
    /** Sub-units; null when the unit has none. */
    public Monster[] parts;
    /** Spawn tile column and row; a respawn multiplies them by the tile size. */
    public int tileX;
    public int tileY;
    /** Set once the unit has noticed the hero or respawned. */
    public boolean triggered;
    public boolean relinked;
}
