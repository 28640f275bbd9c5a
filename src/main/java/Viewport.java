/*
 * Scrolls the background with an easing camera and draws its tiles. setViewport must run before
 * init, which reads maxX and maxY, and before render, which bakes the seven sprites into cached 32
 * by 24 images on first use. follow moves the camera target, and clampScroll keeps scrollX and
 * scrollY inside the map.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Viewport
{
	private static int TILE_WIDTH = 32;
	private static int TILE_HEIGHT = 24;
	private static int mapCols;
	private static int mapRows;
	private static short[] visibleTiles;
	private static int viewCols;
	private static int viewRows;
	static int scrollX;
	static int scrollY;
	private static int viewWidth;
	private static int viewHeight;
	private static int maxX;
	private static int maxY;
	private static int screenW;
	private static int screenH;
	private static Palette[] tileSprites;
	private static Image[] tileImages;
	private static int camX;
	static int camY;
	/**
	 * Each follow step closes about 1 / 2^easeShift of the gap; reset sets it to 1.
	 */
	private static int easeShift;
	
	static
	{
		int[] frameWidths = {6, 5, 6, 6};
		int[] frameHeights = {7, 7, 6, 6};
	}
	
	public static void setViewport(int x, int y, int maxWidth, int maxHeight)
	{
		maxX = maxWidth;
		maxY = maxHeight;
		tileSprites = new Palette[7];
		tileSprites[0] = new Palette(Assets.loadFrames(589871, false), true);
		tileSprites[1] = new Palette(Assets.loadFrames(589872, false), true);
		tileSprites[2] = new Palette(Assets.loadFrames(589873, false), true);
		tileSprites[3] = new Palette(Assets.loadFrames(589874, false), true);
		tileSprites[4] = new Palette(Assets.loadFrames(655360, false), true);
		tileSprites[5] = new Palette(Assets.loadFrames(589875, false), true);
		tileSprites[6] = new Palette(Assets.loadFrames(655361, false), true);
	}
	
	public static void init(byte[] data, int cols, int rows)
	{
		screenW  = Storage.getWidth();
		screenH  = Storage.getHeight();
		scrollX = 0;
		scrollY = 0;
		mapCols = cols;
		mapRows = rows;
		scrollY = scrollX = 0;
		viewWidth  = maxX;
		viewHeight  = maxY;
		// One extra tile covers a partial tile during scrolling, two when the width is not a whole
		// number of tiles: a width of 176 gives 5 + 2 = 7 columns. Both counts are then capped at
		// the map size.
		viewCols  = viewWidth  / TILE_WIDTH  + ((viewWidth  % TILE_WIDTH  == 0) ? 1 : 2);
		viewRows = viewHeight / TILE_HEIGHT + ((viewHeight % TILE_HEIGHT == 0) ? 1 : 2);
		if(viewCols > cols)
		{
			viewCols = cols;
			viewWidth = cols * TILE_WIDTH;
		}
		if(viewRows > rows)
		{
			viewRows = rows;
			viewHeight = rows * TILE_HEIGHT;
		}
		visibleTiles = new short[viewCols * viewRows];
		for(int i = 0; i < visibleTiles.length; i++)
			visibleTiles[i] = -1;
	}
	
	public static void reset()
	{
		scrollX = scrollY = camX = camY = 0;
		easeShift = 1;
	}
	
	/**
	 * Clamps x to 0 through map width minus view width, and y to minY through map height minus
	 * view height minus bottomPad.
	 */
	public static void clampScroll(int x, int y, int minY, int bottomPad)
	{
		if(x < 0)
			x = 0;
		else if(x >= mapCols * TILE_WIDTH - viewWidth)
			x = mapCols * TILE_WIDTH - viewWidth;
		if(y < minY)
			y = minY;
		else if(y >= (mapRows * TILE_HEIGHT - viewHeight - bottomPad))
			y = (mapRows * TILE_HEIGHT - viewHeight - bottomPad);
		// These loops fold any remaining value back into the map by whole map lengths, for example
		// when bottomPad makes the lower limit negative.
		while(x < 0)
			x += (mapCols * TILE_WIDTH);
		while(y < 0)
			y += (mapRows * TILE_HEIGHT);
		while(x >= mapCols * TILE_WIDTH)
			x -= (mapCols * TILE_WIDTH);
		while(y >= mapRows * TILE_HEIGHT)
			y -= (mapRows * TILE_HEIGHT);
		scrollX = x;
		scrollY = y;
	}
	
	public static void follow(int x, int y, int bottomPad)
	{
		// the horizontal target is always the screen center, the passed x is not used
		x = 0 - screenW / 2;
		y += -screenH / 2;
		// Adding 1 makes the camera reach the target. With easeShift 1 and a gap of 100 it moves
		// 51, and a gap of 1 moves 1 instead of 0.
		if(x > camX)
			camX += ((x - camX) >> easeShift) + 1;
		else if(x < camX)
			camX -= ((camX - x) >> easeShift) + 1;
		if(y > camY)
			camY += ((y - camY) >> easeShift) + 1;
		else if(y < camY)
			camY -= ((camY - y) >> easeShift) + 1;
		// A minimum y of 72 keeps the top three tile rows out of view while following.
		clampScroll(0 + camX, 0 + camY, 72, bottomPad);
	}
	
	public static void centerOn(int y, int bottomPad)
	{
		// The negative x always clamps to 0.
		clampScroll(-(viewCols >> 1), y - (viewRows >> 1), 0, bottomPad);
	}
	
	public static void render(Graphics graphics)
	{
		// The sprites are drawn into images once, and later frames draw those cached images.
		if(tileImages == null)
		{
			tileImages = new Image[tileSprites.length];
			for(int i = 0; i < tileImages.length; i++)
			{
				tileImages[i] = Image.createImage(TILE_WIDTH, TILE_HEIGHT);
				Graphics tileGfx = tileImages[i].getGraphics();
				tileSprites[i].draw(tileGfx, 0, 0);
			}
		}
		int tile = 0;
		// When the panel is shown, tiles are clipped above it; the full-screen clip is restored at
		// the end.
		int bottom = BoardScreen.panelVisible ? BoardScreen.panelY : screenH;
		graphics.setClip(0, 0, screenW, bottom);
		for(int y = 0; y < mapRows; y++)
			for(int x = 0; x < mapCols; x++)
			{
				int px = GameMap.originX;
				px += (x << 5);
				px -= scrollX;
				int py = 0;
				py += y * TILE_HEIGHT;
				py -= scrollY;
				if((px + TILE_WIDTH >= 0) &&
						(px <= screenW) &&
						(py + TILE_HEIGHT >= 0) &&
						(py < bottom))
				{
					tile = 2;
					// Rows from the layerTopY row down to the row above layerBottomY get edge
					// tiles 3 and 5 just outside the playable columns, and tiles 0 and 1
					// alternating inside them. All other tiles use 2.
					if(y > (GameMap.layerTopY / 786432) - 1)
						if(y < (GameMap.layerBottomY / 786432))
						{
							if(x == TileMap.offsetX - 1)
								tile = 3;
							else if(x == TileMap.lastX + 1)
								tile = 5;
							else if((x >= TileMap.offsetX) && (x <= TileMap.lastX))
								tile = (x + y * mapCols) % 2;
						}
					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					graphics.drawImage(tileImages[tile], px, py, 20);
				}
			}
		graphics.setClip(0, 0, screenW, screenH);
	}
}
