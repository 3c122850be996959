import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class TileCollisionTest {

    // 3 by 3 tiles, all empty (id -1) but the solid one (id 0) in the middle.
    private short[][] cells = {{-8, -8, -8}, {-8, 0, -8}, {-8, -8, -8}};
    private TileCollision map = new TileCollision();
    {
        map.mapWidth = 48;
        map.mapHeight = 48;
    }

    @Test
    public void moveIntoSolidTileIsStopped() {
        Actor actor = new Actor();
        actor.posX = 10;
        // An 8 by 8 box at x 10..17 moving right reaches 2 pixels into the tile at x 16..31.
        assertEquals(1000, map.scanTiles(actor, 10, 25, 8, 8, cells, 8, true));
        assertEquals(8, actor.posX);
    }

    @Test
    public void wideBoxMeetsTheTileUnderItsMiddle() {
        // A 40-pixel box at x 4..43 has the solid tile (x 16..31) under its middle column only:
        // the scan from either edge goes on across the box to it.
        assertEquals(1000, map.scanTiles(null, 4, 25, 40, 8, cells, 8, false));
        assertEquals(1000, map.scanTiles(null, 4, 25, 40, 8, cells, 4, false));
    }

    @Test
    public void overlappingBoxesAreFound() {
        assertEquals(1000, TileCollision.collide(0, 10, 10, 10, 5, 15, 10, 10, 0));
        assertEquals(3000, TileCollision.collide(0, 10, 10, 10, 30, 10, 10, 10, 0));
    }
}
