/*
 * Tracks two horizontal rows of cells across the board (row 0 top, row 1 bottom), advances their
 * animations and lane spawning each frame, and paints them. Values ending in << 15 are 15-bit
 * fixed point, so 786432 is one 24-pixel row and 1048576 one 32-pixel column. computeLayout runs
 * inside initialize before any array is sized, and reset needs those arrays to exist. handleEvent
 * changes cell and lane state, update advances timers from that state, and isLost and isDone read
 * the counters to end play. Viewport reads originX and the row limits, and this class reads
 * Viewport.scrollY.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMap
{
	/**
	 * 96 pixels in the 15-bit fixed-point scale.
	 */
	public static final int MAP_FIXED_WIDTH = 96 << 15;
	
	public static int originX;
	private static int scrollMinY;
	public static int scrollLimitY;
	
	public static int layerTopY;
	public static int layerBottomY;
	public static int exitY;
	
	public static boolean effectsEnabled;
	/**
	 * Starts at 1, so a single event 0 makes isLost true.
	 */
	private static int livesLeft;
	
	public static int firstColumn;
	public static int lastColumn;
	
	private static Palette cellSprite;
	private static Palette markerSprite;
	
	/**
	 * Per row and column: -2 hidden, -1 idle, 0 or more means the marker animation is playing.
	 */
	private static int[][] cellStates;
	private static int[][] cellTimers;
	/**
	 * Cell sprite frame 0 to 4: 4 is a hit cell, 2 and 3 are the untouched left and right
	 * neighbours of a hit, and 1 is a cell next to hits on both sides.
	 */
	private static int[][] cellFlags;
	
	public static int spriteSpan;
	
	private static int startX;
	private static int columns;
	
	/**
	 * Per lane: -1 idle, 0 to 3 counts spawns so far, 4 stops spawning.
	 */
	private static int[] unitTimers;
	private static int[] unitStates;
	
	private static int elapsedTime;
	public static int currentStep;
	public static int totalSteps;
	private static int stepCounter;
	private static boolean finished;
	
	public static void initialize()
	{
		// Row positions are converted to fixed point, so exitY sits exactly one row above
		// layerBottomY.
		scrollMinY = (TileMap.extraColumns + 2) * 24 << 15;
		scrollLimitY = (TileMap.rowCount - 3) * 24 << 15;
		layerTopY = (TileMap.extraColumns + 5) * 24 << 15;
		layerBottomY = (TileMap.rowCount - 3 - 1) * 24 << 15;
		exitY = layerBottomY - 786432;
		
		computeLayout();
		
		// Sprites and the state and timer arrays are built only on the first call after a release;
		// cellFlags and the lane arrays are rebuilt on every call.
		if(cellSprite == null)
		{
			cellStates = new int[2][columns];
			cellTimers = new int[2][columns];
			
			cellSprite = new Palette(Assets.loadFrames(458793, false), false);
			cellSprite.setFrame(0);
			spriteSpan = cellSprite.width() - cellSprite.height();
			
			markerSprite = new Palette(Assets.loadFrames(new int[] {458794, 458795}, false), false);
		}
		
		cellFlags = new int[2][columns];
		unitTimers = new int[TileMap.width];
		unitStates = new int[TileMap.width];
		
		reset();
	}
	
	public static void release()
	{
		cellFlags = null;
		unitTimers = null;
		unitStates = null;
		
		if(cellSprite != null)
		{
			cellStates = null;
			cellTimers = null;
			
			cellSprite.release();
			cellSprite = null;
			
			markerSprite.release();
			markerSprite = null;
		}
	}
	
	public static void reset()
	{
		livesLeft = 1;
		
		totalSteps = WaveDirector.unitCount;
		currentStep = 0;
		stepCounter = 0;
		
		effectsEnabled = true;
		
		firstColumn = 0;
		elapsedTime = 0;
		
		for(int layer = 0; layer < 2; layer++)
			for(int col = 0; col < columns; col++)
			{
				// Columns outside the playable range start at -2, so update never times them and
				// paintLayer never draws their markers.
				if((col < TileMap.offsetX) || (col > TileMap.lastX))
					cellStates[layer][col] = -2;
				else
					cellStates[layer][col] = -1;
				
				cellTimers[layer][col] = 0;
				cellFlags[layer][col] = 0;
			}
		
		for(int lane = 0; lane < TileMap.width; lane++)
		{
			unitTimers[lane] = 0;
			unitStates[lane] = -1;
		}
		
		// Passed to Viewport.follow as the bottom scroll padding.
		lastColumn = 48;
		finished = false;
	}
	
	public static void computeLayout()
	{
		originX = (GameController.screenWidth - (TileMap.rowStride << 5)) >> 1;
		
		columns = TileMap.rowStride;
		
		final int span = 32 * columns;
		startX = (GameController.screenWidth - span) >> 1;
	}
	
	public static void setFirstColumn(int column)
	{
		firstColumn = column;
	}
	
	public static int columnToX(int column)
	{
		return column << 5;
	}
	
	public static int rowToY(int index)
	{
		return index * 24;
	}
	
	public static int indexToX(int index)
	{
		return (index % TileMap.rowStride) << 5;
	}
	
	public static int indexToY(int index)
	{
		return (index / TileMap.rowStride) * 24;
	}
	
	public static int indexToScreenX(int index)
	{
		int x = originX;
		x += indexToX(index);
		
		return x;
	}
	
	public static int indexToScreenY(int index)
	{
		int y = 0;
		y += indexToY(index);
		y -= Viewport.scrollY;
		
		return y;
	}
	
	public static int pixelsToIndex(int pixelX, int pixelY)
	{
		// fixed-point tile sizes: 32 << 15 wide, 24 << 15 high
		final int col = pixelX / 1048576;
		return (pixelY / 786432) * TileMap.rowStride + col;
	}
	
	public static boolean isVisible(int y, int height)
	{
		if((y + height >= scrollMinY) && (y <= scrollLimitY))
			return true;
		return false;
	}
	
	public static void update(int delta)
	{
		elapsedTime += delta;
		
		// Key bit 0x40 only ends the game while saving is disabled; finished makes isDone true and
		// isLost false.
		if(GameScreen.saveDisabled)
			if((GameController.keyState & 0x40) != 0)
				finished = true;
		
		if(effectsEnabled)
		{
			WaveDirector.tick(delta);
			ActorGrid.advance(delta);
		}
		
		Viewport.follow(0, firstColumn, lastColumn);
		
		// Each row selects its own marker animation first, so getLength gives that row's duration
		// before any cell is hidden at -2.
		for(int layer = 0; layer < 2; layer++)
		{
			markerSprite.setAnimation(layer, -1, false);
			
			for(int col = TileMap.offsetX; col <= TileMap.lastX; col++)
				if(cellStates[layer][col] > -1)
				{
					cellTimers[layer][col] += delta;
					
					if(cellTimers[layer][col] >= markerSprite.getLength())
						cellStates[layer][col] = -2;
				}
		}
		
		Unit.advanceEffects(delta);
		
		// After a bottom-row hit, a lane spawns one unit at once (timer 0 minus delta is
		// negative), then one every 400 time units. Each spawn is one row higher, from
		// layerBottomY up three rows; after four spawns the state reaches 4 and the lane stops.
		for(int lane = 0; lane < TileMap.width; lane++)
			if((unitStates[lane] > -1) && (unitStates[lane] < 4))
			{
				unitTimers[lane] -= delta;
				
				if(unitTimers[lane] < 0)
				{
					final int col = lane + TileMap.offsetX;
					
					final Unit unit = Unit.spawn(34, 5, col << 5, (layerBottomY >> 15) - unitStates[lane] * 24);
					if(unit != null)
					{
						// One tile width and height in fixed point.
						unit.stats[7] = 1048576;
						unit.stats[8] = 786432;
						unit.stats[4] = 9999;
					}
					
					unitTimers[lane] = 400;
					unitStates[lane]++;
				}
			}
	}
	
	public static void handleEvent(int event, Unit unit)
	{
		switch(event)
		{
		case 0:
			// Lives never go below zero.
			if(livesLeft > 0)
				livesLeft--;
			break;
		
		case 1:
			currentStep++;
			
			BoardScreen.cursorSprite.setAnimation(0, 1, true);
			
			// Score is added and the spin flag set only when the unit's score is positive.
			if(Geometry.scoreFor(unit.type, unit.level) > 0)
			{
				BoardScreen.addScore(Geometry.scoreFor(unit.type, unit.level));
				BoardScreen.spinning = true;
			}
			
			BoardScreen.dirtyHud = true;
			break;
		
		case 2:
			stepCounter++;
			BoardScreen.dirtyHud = true;
			break;
		
		case 3:
		case 5:
			final int centerX = unit.xAt(0) + (Unit.sizeX[0][unit.type] >> 1);
			final int row = event == 3 ? 1 : 0;
			
			// lastCol equals col, so exactly one column, the one under the unit's centre, is
			// processed.
			for(int col = ActorGrid.columnAt(centerX), lastCol = col; col <= lastCol; col++)
				if(cellFlags[row][col] != 4)
				{
					cellStates[row][col] = 0;
					
					if((col < cellFlags[0].length) && (cellFlags[row][col] != 4))
					{
						cellFlags[row][col] = 4;
						
						// Example: flags 0,0,0 and a hit on column 1 give 2,4,3. A later hit on
						// column 3 turns column 2 from 3 into 1, because it now has hits on both
						// sides.
						if(col > 0)
							if(cellFlags[row][col - 1] == 0)
								cellFlags[row][col - 1] = 2;
							else if(cellFlags[row][col - 1] != 4)
								cellFlags[row][col - 1] = 1;
						
						if(col < cellFlags[0].length - 1)
							if(cellFlags[row][col + 1] == 0)
								cellFlags[row][col + 1] = 3;
							else if(cellFlags[row][col + 1] != 4)
								cellFlags[row][col + 1] = 1;
					}
					
					// Only bottom-row hits start lane spawning, for the lane matching that column.
					if(row == 1)
						unitStates[col - TileMap.offsetX] = 0;
				}
			break;
		
		case 4:
			break;
		}
	}
	
	public static void paint(Graphics g)
	{
		TileMap.draw(g);
		
		for(int layer = 0; layer < 2; layer++)
			paintLayer(g, layer, true);
		
		ActorGrid.draw(g);
	}
	
	/**
	 * The foreground pass draws only hit cells inside the playable range. The background pass
	 * draws every unhit cell, including cells outside that range, plus the markers.
	 */
	public static void paintLayer(Graphics g, int layer, boolean foreground)
	{
		// Row 0 shows markers only while they animate (state 0 or more). Row 1 also shows idle
		// markers at -1.
		final int threshold = layer == 0 ? -1 : -2;
		final int layerY = layer == 0 ? layerTopY : layerBottomY;
		final int pad = 0;
		int screenY = pad;
		screenY += layerY >> 15;
		screenY -= Viewport.scrollY;
		
		// Raises the top row by the sprite's width minus its height.
		if(layer == 0)
			screenY -= spriteSpan;
		
		for(int col = 0; col < columns; col++)
		{
			final int screenX = (col << 5) + startX;
			
			if(foreground && (cellFlags[layer][col] == 4) && (col >= TileMap.offsetX) && (col <= TileMap.lastX) || (!foreground) && (cellFlags[layer][col] != 4))
			{
				cellSprite.setFrame(cellFlags[layer][col]);
				cellSprite.draw(g, screenX, screenY);
			}
			
			if((!foreground) && (cellStates[layer][col] > threshold))
			{
				markerSprite.setAnimation(layer, -1, false);
				markerSprite.setAnimTime(cellTimers[layer][col]);
				markerSprite.draw(g, screenX, screenY);
			}
		}
	}
	
	public static boolean isLost()
	{
		if(finished)
			return false;
		
		if(livesLeft == 0)
			return true;
		
		return false;
	}
	
	/**
	 * True only when no playable bottom-row cell is hit or next to a hit.
	 */
	public static boolean isBottomRowEmpty()
	{
		for(int col = TileMap.offsetX; col <= TileMap.lastX; col++)
			if(cellFlags[1][col] != 0)
				return false;
		
		return true;
	}
	
	public static boolean isDone()
	{
		if(finished)
			return true;
		
		if(currentStep >= totalSteps)
			return true;
		
		return false;
	}
}
