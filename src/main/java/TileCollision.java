public class TileCollision extends GameUtils 
{

	private int frameCount = 60;
	
	public short[][][] roleModules = new short[frameCount][0][];
	public short[][][][] roleFrames = new short[frameCount][0][][];
	public short[][][][] roleActions = new short[frameCount][0][][];
	// collision boxes per frame and tile: left, top, right, bottom
	public short[][][] frameBoxes = new short[frameCount][0][];
	public short[][][] attackBoxes = new short[frameCount][0][];
	public short[][][] mapModules = new short[6][][];
	// the role file id for each role slot
	public int[] cRoleIds = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
		22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
		42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59
	};
	// the image group each group takes its images from; the hero's are role 24's
	public int[] aliasOf = {
		24, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
		22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
		42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59
	};

	// the tile type for each tile id, offset by one
	private static byte[] tileTypeTable = { -1, 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	// the width of the tiles
	public int tileWidth = 16;
	// the height of the tiles
	public int tileHeight = 16;
	// the width of the map
	public int mapWidth;
	// the height of the map
	public int mapHeight;
	public int boundsRight = 192;
	public int boundsBottom = 208;
	public int offsetX = 0;
	public int offsetY = 0;
	public int scrollX = 0;
	public int scrollY = 0; 
	public int velocityX = 0;
	public int velocityY = 0;
	public int targetX = 0;
	public int targetY = 0;
	public int stepCount = 0;

	/**
	 * Collides one actor with a tile range.
	 * 
	 * @param actor The actor object to collide with the tiles.
	 * @param curX The x position of the actor box.
	 * @param curY The y position of the actor box.
	 * @param w The width of the actor box.
	 * @param h The height of the actor box.
	 * @param mapData The tile map, indexed by tile column and tile row.
	 * @param viewDir The direction of the view collision detection concerns itself with.
	 * @param collisionMove Whether or not object motion will be constrained by collision.
	 * 
	 * @return 1000 plus the type of the tile hit, or 3000 if no tile was hit.
	 */
	protected final int scanTiles(Actor actor, int curX, int curY, int w, int h, short[][] mapData, int viewDir, boolean collisionMove)
	{
		int scanX = curX;
		int scanY = curY;
		int rows = 2;
		int columns = 2;
		switch (viewDir)
		{
			case 1:
				// Counts whole 16-pixel tiles the box spans, rounding up, e.g. w 20 gives 2; the
				// inner loop runs one step more than this, so one extra tile is always checked.
				rows = (w / 16 + (w % 16 != 0 ? 1 : 0));
				columns = (h / 16 + (h % 16 != 0 ? 1 : 0));
				scanX = curX;
				scanY = curY;
				break;
			case 2:
				rows = (w / 16 + (w % 16 != 0 ? 1 : 0));
				columns = (h / 16 + (h % 16 != 0 ? 1 : 0));
				scanX = curX;
				// Direction 2 starts the scan at the far edge of the box, h - 1 pixels below curY.
				scanY = curY - h + 1;
				break;
			case 4:
				rows = (h / 16 + (h % 16 != 0 ? 1 : 0));
				columns = (w / 16 + (w % 16 != 0 ? 1 : 0));
				scanX = curX;
				scanY = curY;
				break;
			case 8:
				rows = (h / 16 + (h % 16 != 0 ? 1 : 0));
				columns = (w / 16 + (w % 16 != 0 ? 1 : 0));
				// Direction 8 starts the scan at the right edge of the box, w - 1 pixels right of
				// curX.
				scanX = curX + w - 1;
				scanY = curY;
				break;
			default:
				break;
		}
		
		// Each step of the inner loop moves along one edge of the box and clamps at its end, so
		// the last step repeats the box corner instead of passing it.
		for (int i = 0; i < columns; i++)
		{
			for (int j = 0; j <= rows; j++)
			{
				// pixel position of the tile under the scan position
				int xStart = scanX - scanX % 16;
				// Rounds up to the last pixel row of the tile holding scanY, e.g. scanY 37 with
				// 16-pixel tiles gives 37 + (16 - 5 - 1) = 47; this is a bottom edge, not a top
				// edge like xStart.
				int yStart = (scanY + (tileHeight - scanY % 16 - 1));
				// Tiles outside the map are skipped, so an actor may move past the map edge
				// without being stopped.
				if ((xStart >= 0 && xStart < mapWidth) && (yStart >= 0 && yStart < mapHeight))
				{
					// The upper bits of a map cell give the tile id and the low three bits are
					// dropped; ids above 8 fall outside the table and throw.
					int tileId = mapData[xStart / 16][yStart / 16] >> 3;
					// Index 0 of the table holds -1, so id -1 maps to no type and hits the default
					// branch; every other id maps to the id itself.
					int tileType = tileTypeTable[tileId + 1];
					switch (tileType)
					{
						case 0:
							if (collide(curX, curY, w, h, xStart, yStart, 16, 16, viewDir) == 1000)
							{
								if ((collisionMove) && null != actor)
								{
									adjustPosition(actor, rectPoints(curX, curY, w, h), rectPoints(xStart, yStart, 16, 16), viewDir);
								}
								// The first tile hit ends the scan, so tiles checked later in the
								// same call are never tested or moved against.
								return tileType + 1000;
							}
							break;
						case 1:
							// Type 1 is a rising slope of 1000/1000 (one pixel up for each pixel
							// across), tested from the top of the tile; collideSlope moves the actor by
							// itself, without regard to collisionMove.
							if (collideSlope(actor, curX, curY, w, h, xStart, yStart - tileHeight + 1, 1000, 1000, tileWidth, 0, viewDir))
							{
								return tileType + 1000;
							}
							break;
						case 2:
							if (collideSlope(actor, curX, curY, w, h, xStart, yStart, -1000, 1000, tileWidth, 0, viewDir))
							{
								return tileType + 1000;
							}
							break;
						case 3:
							// Type 3 only stops upward-facing motion and tests a one-pixel strip
							// at the top of the box against a two-pixel strip, so it can be passed
							// from other directions.
							if (viewDir == 2 && collide(curX, curY - h, w, 1, xStart, yStart - 16, 16, 2, viewDir) < 3000)
							{
								if ((collisionMove) && null != actor)
								{
									adjustPosition(actor, rectPoints(curX, curY - h, w, 1), rectPoints(xStart, yStart - 16, 16, 1), viewDir);
								}
								return tileType + 1000;
							}
							break;
						case 4:
							// Type 4 only acts for direction 1 and tests the box against a
							// two-pixel strip at the tile's position.
							if (viewDir == 1 && collide(curX, curY, w, h, xStart, yStart, 16, 2, viewDir) < 3000)
							{
								if ((collisionMove) && null != actor)
								{
									adjustPosition(actor, rectPoints(curX, curY, w, h), rectPoints(xStart, yStart, 16, 1), viewDir);
								}
								return tileType + 1000;
							}
							break;
						case 5:
							if (viewDir == 4 || viewDir == 8)
							{
								if (collide(curX, curY, w, h, xStart, yStart, 16, 16, viewDir) == 1000)
								{
									if ((collisionMove) && null != actor)
									{
										adjustPosition(actor, rectPoints(curX, curY, w, h), rectPoints(xStart, yStart, 16, 16), viewDir);
									}
									return tileType + 1000;
								}
							}
							break;
						case 6:
							if (viewDir == 8 && collide(curX, curY, w, h, xStart, yStart, 16, 16, viewDir) == 1000)
							{
								if ((collisionMove) && null != actor)
								{
									adjustPosition(actor, rectPoints(curX, curY, w, h), rectPoints(xStart, yStart, 16, 16), viewDir);
								}
								return tileType + 1000;
							}
							break;
						case 7:
							if (viewDir == 4 && collide(curX, curY, w, h, xStart, yStart, 16, 16, viewDir) == 1000)
							{
								if ((collisionMove) && null != actor)
								{
									adjustPosition(actor, rectPoints(curX, curY, w, h), rectPoints(xStart, yStart, 16, 16), viewDir);
								}
								return tileType + 1000;
							}
							break;
						case 8:
							// Type 8 reports a hit but never moves the actor.
							if (collide(curX, curY, w, h, xStart, yStart, 16, 16, viewDir) == 1000)
							{
								return tileType + 1000;
							}
							break;
						default:
							break;
					}
				}
				switch (viewDir)
				{
					case 1:
					case 2:
						scanX += tileWidth;
						if (scanX > curX + w)
						{
							scanX = curX + w;
						}
						break;
					case 4:
					case 8:
						scanY -= tileHeight;
						if (scanY < curY - h)
						{
							scanY = curY - h;
						}
						break;
					default:
						break;
				}
			}
			// The next line across the box: up (1) or down (2) a row, right (4) or left (8) a
			// column.
			switch (viewDir)
			{
				case 1:
					scanY -= tileHeight;
					if (scanY < curY - h)
					{
						scanY = curY - h;
					}
					scanX = curX;
					break;
				case 2:
					scanY += tileHeight;
					if (scanY > curY + h)
					{
						scanY = curY + h;
					}
					scanX = curX;
					break;
				case 4:
					scanX += tileWidth;
					if (scanX > curX + w)
					{
						scanX = curX + w;
					}
					scanY = curY;
					break;
				case 8:
					scanX -= tileWidth;
					if (scanX < curX - w)
					{
						scanX = curX - w;
					}
					scanY = curY;
					break;
				default:
					break;
			}
		}
		// 3000 is the same "no contact" code that collide returns.
		return 3000;
	}

	/**
	 * Computes the collision box of an actor from its current frame.
	 * 
	 * @param actor The actor whose box is computed.
	 * 
	 * @return The x, y, width and height of the box.
	 */
	protected final int[] getBounds(Actor actor)
	{
		int[] bounds = new int[4];
		//determine collision boundaries
		int curFrame = actor.frameIndex;
		// Only the first tile index of the actor is used to pick the frame box.
		int curTile = actor.tileIndices[0];
		// When facing is not 1 the box is mirrored around posX by using the right edge negated.
		bounds[0] = actor.posX + (actor.facing == 1 ? frameBoxes[curFrame][curTile][0] : -frameBoxes[curFrame][curTile][2]);
		// Box values count upwards from posY, so the top edge is posY minus the stored value.
		bounds[1] = actor.posY - frameBoxes[curFrame][curTile][1];
		bounds[2] = (frameBoxes[curFrame][curTile][2] - frameBoxes[curFrame][curTile][0]);
		bounds[3] = (frameBoxes[curFrame][curTile][3] - frameBoxes[curFrame][curTile][1]);

		return bounds;
	}

	/**
	 * Tests an actor box against a sloped tile and moves the actor onto the slope.
	 * 
	 * @param actor The actor object to collide with the tile.
	 * @param x1 The starting x position of the object.
	 * @param y1 The starting y position of the object.
	 * @param w1 The width of the actor-object.
	 * @param h1 The height of the actor-object.
	 * @param x2 The x position of the tile.
	 * @param y2 The y position of the tile.
	 * @param slope The slope of the tile, scaled by 1000; its sign selects the rising or falling case.
	 * @param yVelocity Not used.
	 * @param tSize The size of the tile.
	 * @param moveDir Not used.
	 * @param viewDir The direction to test, or 0 to use the actor's speed field.
	 * 
	 * @return true if the actor touches the slope and false otherwise.
	 */
	private boolean collideSlope(Actor actor, int x1, int y1, int w1, int h1, int x2, int y2, int slope, int yVelocity, int tSize, int moveDir, int viewDir)
	{
		int[] bounds = rectPoints(x1, y1, w1, h1);
		// A viewDir of 0 takes the direction from the actor's speed field, which needs a non-null
		// actor.
		int dir = viewDir == 0 ? actor.speed : viewDir;
		if (slope > 0)
		{
			switch (dir)
			{
				case 2:
					if (bounds[4] < x2 + tSize && bounds[4] >= x2)
					{
						// The slope height at the box's corner column is (offset * 1000 /
						// slope); with slope 1000 and offset 5 the surface lies 5 pixels
						// in, plus a 2-pixel tolerance.
						if (bounds[5] <= y2 + 2 + (bounds[4] - x2) * 1000 / slope)
						{
							if (null != actor)
							{
								// Moves the actor so its edge sits 2 pixels past the slope surface
								// at that column.
								actor.posY += ((bounds[4] - x2) * 1000 / slope) - (bounds[5] - y2) + 2;
							}
							return true;
						}
					}
					else if (isInside(x2 + tSize - 1, y2 + (tSize * 1000 / slope), bounds))
					{
						if (null != actor)
						{
							actor.posY += y2 + (tSize * 1000 / slope) - bounds[5] + 1;
						}
						return true;
					}
					break;
				case 8:
					// tSize * 1000 / slope is the total height the slope climbs across one
					// tile, 16 for slope 1000.
					if (bounds[5] < y2 + (tSize * 1000 / slope) && bounds[5] >= y2)
					{
						if (bounds[4] >= x2 + 1 + (bounds[5] - y2) * slope / 1000)
						{
							if (null != actor)
							{
								actor.posY += ((bounds[4] - x2) * 1000 / slope) - (bounds[5] - y2);
							}
							return true;
						}
					}
					else if (isInside(x2, y2, bounds))
					{
						if (null != actor)
						{
							actor.posX -= (bounds[4] - x2 + 1);
						}
						return true;
					}
					break;
				default:
					break;
			}
		}
		else if (slope < 0)
		{
			switch (dir)
			{
				case 2:
					if (bounds[6] < x2 + tSize && bounds[6] > x2)
					{
						if (bounds[7] <= y2 + 2 - (bounds[6] - x2) * 1000 / -slope)
						{
							if (null != actor)
							{
								actor.posY += (y2 - bounds[7]) - ((bounds[6] - x2) * 1000 / -slope) + 2;
							}
							return true;
						}
					}
					else if (isInside(x2, y2, bounds))
					{
						if (null != actor)
						{
							actor.posY += y2 - bounds[5] + 2;
						}
						return true;
					}
					break;
				case 4:
					// The negative slope is measured upward from y2, so the valid band ends tSize
					// * 1000 / -slope pixels above it.
					if (bounds[7] < y2 && bounds[7] >= y2 - (tSize * 1000 / -slope))
					{
						if (bounds[6] <= x2 + (y2 - bounds[7]) * -slope / 1000)
						{
							if (null != actor)
							{
								actor.posY += (y2 - bounds[7]) - ((bounds[6] - x2) * -1000 / slope);
							}
							return true;
						}
					}
					else if (isInside(x2 + tSize - 1, y2 - (tSize * 1000) / -slope, bounds))
					{
						if (null != actor)
						{
							actor.posX += (x2 + tSize - 1) - bounds[6] + 1;
						}
						return true;
					}
					break;
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * Determines if a point lies inside the given bounds.
	 * 
	 * @param x The x position of the point.
	 * @param y The y position of the point.
	 * @param bounds The bounds being tested.
	 * 
	 * @return true if the point lies inside the bounds.
	 */
	private static boolean isInside(int x, int y, int[] bounds)
	{
		// Here bounds[2] is the right edge, bounds[3] the lower y and bounds[5] the higher y, so y
		// is tested between two corner rows.
		if (x >= bounds[0] && x <= bounds[2] && y >= bounds[5] && y <= bounds[3])
		{
			return true;
		}
		return false;
	}

	/**
	 * Tests two rectangles for collision.
	 * 
	 * @param x1 The starting x position of the object.
	 * @param y1 The starting y position of the object.
	 * @param w1 The width of the actor-object.
	 * @param h1 The height of the actor-object.
	 * @param x2 The x position of the object to collide with.
	 * @param y2 The y position of the object to collide with.
	 * @param w2 The width of the object to collide with.
	 * @param h2 The height of the object to collide with.
	 * @param colDir The direction of the collision.
	 * 
	 * @return 1000 if the rectangles overlap, 2000 if they touch along colDir, 3000 otherwise.
	 */
	protected static int collide(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int colDir)
	{
		int[] bounds1 = rectPoints(x1, y1, w1, h1);
		int[] bounds2 = rectPoints(x2, y2, w2, h2);
		
		// A box with both sizes zero never collides, even when its point lies inside the other
		// box.
		if ((w1 == 0 && h1 == 0) || (w2 == 0 && h2 == 0))
		{
			return 3000;
		}
		// a corner of one rectangle inside the other
		for (int i = 0; i < 4; i++)
		{
			// Even and odd slots of the bounds array hold the x and y of its four corners, so i <<
			// 1 steps from corner to corner.
			if ((bounds1[i << 1] >= bounds2[0] && bounds1[i << 1] <= bounds2[2]) && (bounds1[(i << 1) + 1] <= bounds2[3] && bounds1[(i << 1) + 1] >= bounds2[5]))
			{
				return 1000;
			}
			else if ((bounds2[i << 1] >= bounds1[0] && bounds2[i << 1] <= bounds1[2]) && (bounds2[(i << 1) + 1] <= bounds1[3] && bounds2[(i << 1) + 1] >= bounds1[5]))
			{
				return 1000;
			}
		}
		// Covers a cross-shaped overlap where no corner of either box lies inside the other.
		if ((bounds2[0] >= bounds1[0] && bounds2[2] <= bounds1[2]) && (bounds2[1] >= bounds1[3] && bounds2[7] <= bounds1[5]))
		{
			return 1000;
		}
		else if ((bounds1[0] >= bounds2[0] && bounds1[2] <= bounds2[2]) && (bounds1[1] >= bounds2[3] && bounds1[7] <= bounds2[5]))
		{
			return 1000;
		}
		else
		{
			switch (colDir)
			{
				case 1:
					// 2000 means the boxes are exactly one pixel apart along colDir and overlap on
					// the other axis.
					if (bounds1[1] == bounds2[5] - 1)
					{
						if ((bounds1[0] >= bounds2[0] && bounds1[0] <= bounds2[2]) || (bounds1[2] >= bounds2[0] && bounds1[2] <= bounds2[2]) || 
								(bounds2[0] >= bounds1[0] && bounds2[0] <= bounds1[2]) || (bounds2[2] >= bounds1[0] && bounds2[2] <= bounds1[2]))
						{
							return 2000;
						}
					}
					break;
				case 2:
					if (bounds1[5] == bounds2[1] + 1)
					{
						if ((bounds1[0] >= bounds2[0] && bounds1[0] <= bounds2[2]) || (bounds1[2] >= bounds2[0] && bounds1[2] <= bounds2[2]) || 
								(bounds2[0] >= bounds1[0] && bounds2[0] <= bounds1[2]) || (bounds2[2] >= bounds1[0] && bounds2[2] <= bounds1[2]))
						{
							return 2000;
						}
					}
					break;
				case 4:
					if (bounds1[0] == bounds2[2] + 1)
					{
						if ((bounds1[1] <= bounds2[1] && bounds1[1] >= bounds2[7]) || (bounds1[7] <= bounds2[1] && bounds1[7] >= bounds2[7]) || 
								(bounds2[1] <= bounds1[1] && bounds2[1] >= bounds1[7]) || (bounds2[7] <= bounds1[1] && bounds2[7] >= bounds1[7]))
						{
							return 2000;
						}
					}
					break;
				case 8:
					if (bounds1[2] == bounds2[0] - 1)
					{
						if ((bounds2[1] <= bounds1[1] && bounds2[1] >= bounds1[7]) || (bounds2[7] <= bounds1[1] && bounds2[7] >= bounds1[7]) || 
								(bounds1[1] <= bounds2[1] && bounds1[1] >= bounds2[7]) || (bounds1[7] <= bounds2[1] && bounds1[7] >= bounds2[7]))
						{
							return 2000;
						}
					}
					break;
				default:
					break;
			}
			return 3000;
		}
	}

	/**
	 * Collides two actors.
	 * 
	 * @param first The first actor to be tested.
	 * @param second The second actor to be tested.
	 * @param colDir Not used.
	 * @param lowDir Not used.
	 * @param validate Not used.
	 * 
	 * @return 1000 plus the second actor's frame index plus 500 on overlap, 2000 plus the same when touching, 3000 otherwise.
	 */
	protected final int resolveContact(Actor first, Actor second, int colDir, int lowDir, boolean validate)
	{
		int[] boxes = null;
		if (null == first)
		{
			return -1;
		}
		else if (null == second)
		{
			return -1;
		}
		// the test always runs downwards; the passed directions are ignored
		int testDir = 2;
		int shiftDir = 1;
		boxes = new int[9];
		int index = 0;
		int[] bounds = getBounds(first);
		for (int i = 0; i < bounds.length; i++)
		{
			boxes[i] = bounds[i];
		}
		bounds = getBounds(second);
		for (int i = 0; i < bounds.length; i++)
		{
			boxes[i + 4] = bounds[i];
		}
		
		switch (shiftDir)
		{
			case 2:
				boxes[1] -= boxes[3];
				boxes[3] = 0;
				break;
			default:
				break;
		}
		
		// The frame index and 500 are added before the range checks, so a large frame index can
		// push a real overlap out of the 1000 to 2000 range.
		boxes[8] =  collide(boxes[index], boxes[index + 1], boxes[index + 2], boxes[index + 3], 
				boxes[index + 4], boxes[index + 5], boxes[index + 6], boxes[index + 7], testDir) + second.frameIndex + 500;
					
		int[] collision = null;
		collision = (boxes[8] >= 1000 && boxes[8] < 3000 ? boxes : null);
		if (null != collision)
		{
			if (collision[8] >= 1000 && collision[8] < 2000)
			{
				// The result packs the second actor's frame index into the code, e.g. frame 3 on
				// overlap gives 1503.
				return 1000 + second.frameIndex + 500;
			}
			else if (collision[8] >= 2000 && collision[8] < 3000)
			{
				return 2000 + second.frameIndex + 500;
			}
		}
		return 3000;
	}

	/**
	 * Adjusts the position of an actor.
	 * 
	 * @param actor The actor being tested.
	 * @param actorBounds The bounds of the actor being tested.
	 * @param blockBounds The bounds of the tile the actor is being tested against.
	 * @param dir The direction of the actor movement.
	 */
	private static void adjustPosition(Actor actor, int[] actorBounds, int[] blockBounds, int dir)
	{
		// Only the lowest set direction bit is used, so a combined value like 3 is handled as
		// direction 1.
		if ((dir & 1) == 1)
		{
			actor.posY -= actorBounds[1] - blockBounds[5] + 1;
		}
		else if ((dir & 2) == 2)
		{
			// Places the actor 2 pixels past the blocking edge, matching the 2-pixel offset used
			// for slopes.
			actor.posY += blockBounds[1] - actorBounds[5] + 2;
		}
		else if ((dir & 4) == 4)
		{
			actor.posX += blockBounds[2] - actorBounds[0] + 1;
		}
		else if ((dir & 8) == 8)
		{
			actor.posX -= actorBounds[2] - blockBounds[0] + 1;
		}
	}

}
