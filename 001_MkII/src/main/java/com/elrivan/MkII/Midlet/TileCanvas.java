/*
 * Draws a tile-and-sprite game screen on a MIDP Canvas that callers drive by name and number.
 * Callers draw into an off-screen map image, register named images, place named sprites and fill a
 * byte grid of tile indices, either by initMap and setMapCell or by loadMap from resources. Each
 * paint copies the map image into a second buffer, draws the visible part of the grid inside the
 * viewport, offset by the scroll, puts every sprite on top and sends that buffer to the screen.
 * Lookups of unknown names or out-of-range cells throw VMException with an error code. The key
 * handlers keep only the last key pressed.
 */
package com.elrivan.MkII.Midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.elrivan.MkII.VM.VMException;

public class TileCanvas
	extends Canvas
{

	/**
	 * Background that drawImage and drawViewport write into; paint only copies it and never
	 * changes it.
	 */
	private Image mapImage;
	/**
	 * Frame buffer that paint rebuilds from scratch on every call.
	 */
	private Image spriteImage;
	/**
	 * Maps a caller's key to an Image; tiles, sprites and drawImage all take their images from
	 * here.
	 */
	private Hashtable images = new Hashtable ();
	/**
	 * Maps a sprite name to an Object[2]: slot 0 is the Image, slot 1 an int[2] holding x and y.
	 */
	private Hashtable sprites = new Hashtable ();
	Graphics mapGraphics;
	Graphics spriteGraphics;
	Font font;
	public int keyCode = 0;
	/**
	 * Holds one power of two per key (UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, GAME_A to GAME_D 32
	 * to 256), only for the last key pressed.
	 */
	public int keyState = 0;

	/**
	 * 256 slots, so every unsigned byte value read from the grid indexes a slot.
	 */
	private Image tiles[] = new Image[256];
	/**
	 * Indexed as [column][row]; null until initMap or loadMap runs.
	 */
	private byte tileMap[][] = null;
	int tileCount;
	int tileWidth;
	int tileHeight;
	int mapWidth;
	int mapHeight;

	private int viewX = 0, viewY = 0, viewWidth = 0, viewHeight = 0;
	private int scrollX = 0, scrollY = 0;

	TileCanvas ()
	{
		// Both buffers take the canvas size at construction and are never resized.
		mapImage = Image.createImage (getWidth (), getHeight ());
		mapGraphics = mapImage.getGraphics ();
		spriteImage = Image.createImage (getWidth (), getHeight ());
		spriteGraphics = spriteImage.getGraphics ();
		font = mapGraphics.getFont ();
	}

	protected void keyPressed (int keyCode)
	{
		this.keyCode = keyCode;
		// A key with no game action updates keyCode but leaves keyState as it was.
		switch (getGameAction (keyCode)) {
			case UP:
				keyState = 1;
				break;
			case LEFT:
				keyState = 4;
				break;
			case RIGHT:
				keyState = 8;
				break;
			case DOWN:
				keyState = 2;
				break;
			case FIRE:
				keyState = 16;
				break;
			case GAME_A:
				keyState = 32;
				break;
			case GAME_B:
				keyState = 64;
				break;
			case GAME_C:
				keyState = 128;
				break;
			case GAME_D:
				keyState = 256;
				break;
		}
	}

	protected void keyReleased (int key)
	{
		keyCode = 0;
		keyState = 0;
	}

	/**
	 * spriteImage is used as scratch space here; paint rebuilds it on the next frame. Both hold the
	 * canvas lock, so the copy never lands in a frame that paint is composing.
	 */
	public synchronized void drawViewport (int srcX, int srcY, int width, int height, int dstX, int dstY)
	{

		// The clip is saved here and restored at the end, so later drawImage calls are not limited
		// to this rectangle.
		int clipX = mapGraphics.getClipX ();
		int clipY = mapGraphics.getClipY ();
		int clipWidth = mapGraphics.getClipWidth ();
		int clipHeight = mapGraphics.getClipHeight ();

		// The map is shifted so that pixel (srcX, srcY) lands at the buffer origin; srcX 16 draws
		// mapImage at x -16.
		spriteGraphics.drawImage (mapImage, -srcX, -srcY, Graphics.LEFT | Graphics.TOP);
		mapGraphics.setClip (dstX, dstY, width, height);
		// With the clip in place, only a width by height block reaches mapImage at (dstX, dstY).
		mapGraphics.drawImage (spriteImage, dstX, dstY, Graphics.LEFT | Graphics.TOP);
		mapGraphics.setClip (clipX, clipY, clipWidth, clipHeight);

	}

	public void loadImage (String key, String name)
	{
		try {
			// The name is looked up from the resource root; if loading fails the key stays absent,
			// so a later getImage raises 257.
			Image image = Image.createImage ("/" + name);
			images.put (key, image);
		} catch (IOException e) {
		}
	}

	public void extractImage (String target, int x, int y, int width, int height)
	{
		Image image = Image.createImage (width, height);
		// The region is cut from mapImage, not from the images table, so it takes whatever has
		// been drawn there.
		image.getGraphics ().drawImage (mapImage, -x, -y, Graphics.LEFT | Graphics.TOP);
		images.put (target, image);
	}

	public int getImageWidth (String key)
	{
		// An unknown key gives 0 rather than an exception.
		Image im = (Image)images.get (key);
		if (im != null)
			return im.getWidth ();
		else
			return 0;
	}

	public int getImageHeight (String key)
	{
		Image im = (Image)images.get (key);
		if (im != null)
			return im.getHeight ();
		else
			return 0;
	}

	public Image getImage (String key)
	{
		Image im = (Image)images.get (key);

		if (im == null)
			throw new VMException (257);

		return im;
	}

	public void drawImage (String name, int x, int y)
	{
		Image im = (Image)images.get (name);
		if (im != null)
			mapGraphics.drawImage (im, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public void setSpriteImage (String spriteName, String imageName)
	{
		Image img = (Image)images.get (imageName);
		if (img != null) {
			// An existing sprite keeps its position and only swaps its image; a new one starts at
			// (0, 0).
			Object[] spriteProps = (Object[])sprites.get (spriteName);
			if (spriteProps != null)
				spriteProps[0] = img;
			else {
				int sprite[] = new int[2];
				sprite[0] = 0;
				sprite[1] = 0;
				spriteProps = new Object[2];
				spriteProps[0] = img;
				spriteProps[1] = sprite;
				sprites.put (spriteName, spriteProps);
			}
		} else
			throw new VMException (257);
	}

	public void setSpritePosition (String spriteName, int x, int y)
	{
		// A sprite exists only after setSpriteImage, so positioning an unknown name raises 256.
		Object[] spriteProps = (Object[])sprites.get (spriteName);
		if (spriteProps != null) {
			int[] sprite = (int[])spriteProps[1];
			sprite[0] = x;
			sprite[1] = y;
		} else
			throw new VMException (256);
	}

	public int checkCollision (String spriteName1, String spriteName2)
	{
		Object[] spriteProps1 = (Object[])sprites.get (spriteName1);
		if (spriteProps1 == null)
			throw new VMException (256);

		Object[] spriteProps2 = (Object[])sprites.get (spriteName2);
		if (spriteProps2 == null)
			throw new VMException (256);

		Image img1 = (Image)spriteProps1[0];
		Image img2 = (Image)spriteProps2[0];

		int[] sprite1 = (int[])spriteProps1[1];
		int[] sprite2 = (int[])spriteProps2[1];
		int left1 = sprite1[0];
		int top1 = sprite1[1];

		int width1 = img1.getWidth ();
		int height1 = img1.getHeight ();
		int left2 = sprite2[0];
		int top2 = sprite2[1];
		int width2 = img2.getWidth ();
		int height2 = img2.getHeight ();

		// Boxes that share a left or top edge collide; boxes that only touch at an edge do not.
		if ((((left2 >= left1) && (left2 < left1 + width1)) || ((left1 >= left2) && (left1 < left2 + width2)))
			&& (((top2 >= top1) && (top2 < top1 + height1)) || ((top1 >= top2) && (top1 < top2 + height2)))) {
			// For example, left 0 width 8 against left 8: 8 < 0 + 8 fails and 0 >= 8 fails, so
			// there is no horizontal overlap.
			return 1;
		}

		return 0;
	}

	public void setTileImage (int tile, String imageName)
	{
		if ((tile < 0) || (tile >= tiles.length))
			throw new VMException (259);

		// The slot is cleared first, so an empty name removes the tile and that grid value then
		// draws nothing.
		tiles[tile] = null;
		if (imageName.length () > 0) {
			Image image = (Image)images.get (imageName);
			if (image == null)
				throw new VMException (257);
			tiles[tile] = image;
		}
	}

	public synchronized void initMap (int mapColumns, int mapRows, int tileWidth, int tileHeight)
	{
		if ((mapColumns > 0) && (mapRows > 0) && (tileWidth > 0) && (tileHeight > 0)) {
			mapWidth = mapColumns;
			mapHeight = mapRows;
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
			// This grid replaces the old one with every cell 0; if any argument is not positive,
			// the previous map stays as it was.
			tileMap = new byte[mapColumns][mapRows];
			for (int y = 0; y < mapRows; y++)
				for (int x = 0; x < mapColumns; x++)
					tileMap[x][y] = 0;
		}
	}

	public void setMapCell (int column, int row, int tile)
	{
		if ((column >= 0) && (column < mapWidth) && (row >= 0) && (row < mapHeight)) {
			if ((tile >= 0) && (tile < tiles.length)) {
				// Values 128 to 255 are stored as negative bytes; getMapCell masks them back, so
				// 200 is stored as -56 and read back as 200.
				tileMap[column][row] = (byte)tile;
			} else
				throw new VMException (259);
		} else
			throw new VMException (258);
	}

	public int getMapCell (int column, int row)
	{
		if ((column >= 0) && (column < mapWidth) && (row >= 0) && (row < mapHeight)) {
			return tileMap[column][row] & 0xff;
		} else
			throw new VMException (258);
	}

	public void setViewport (int x, int y, int width, int height)
	{
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	public void setScroll (int X, int Y)
	{
		scrollX = X;
		scrollY = Y;
	}

	public int columnAt (int x)
	{
		// This divides by tileWidth, which stays 0 until initMap or loadMap sets it. Division
		// truncates toward zero, so a negative offset is tested itself: -3 is left of column 0.
		int offset = scrollX + x - viewX;
		int column = offset / tileWidth;
		if ((offset < 0) || (column >= mapWidth))
			column = -1;
		return column;
	}

	public int rowAt (int y)
	{
		// Same as columnAt, on the vertical axis.
		int offset = scrollY + y - viewY;
		int row = offset / tileHeight;
		if ((offset < 0) || (row >= mapHeight))
			row = -1;
		return row;
	}

	public void loadMap (String mapName, String tileName)
	{
		boolean loaded = false;

		synchronized (this) {
			try {
				String gridResource = "/" + mapName;
				InputStream inputStream = getClass ().getResourceAsStream (gridResource);
				DataInputStream ds = new DataInputStream (inputStream);

				int headerValue = ds.readInt ();
				// The grid is read only after this header matches; otherwise loaded stays false
				// and 260 is thrown. The data is stored row by row, mapWidth bytes per row.
				if (headerValue == 1296125952) {  // grid header
					mapWidth = ds.readInt ();
					mapHeight = ds.readInt ();
					tileMap = new byte[mapWidth][mapHeight];
					for (int y = 0; y < mapHeight; y++)
						for (int x = 0; x < mapWidth; x++) {
							tileMap[x][y] = ds.readByte ();
						}
					ds.close ();
					loaded = true;
				}
			} catch (Exception e) {
				System.out.println ("ERROR: Get Map Resource: <" + mapName + ">");
				e.printStackTrace ();
			}
			if (!loaded)
				throw new VMException (260);

			if (tileName.length () > 0) {
				try {
					String tileResource = "/" + tileName;
					// The length is needed up front to size the buffer for the embedded image.
					int tileSize = Midlet.getResourceLength (tileResource);
					if (tileSize > 0) {
						InputStream inputStream = getClass ().getResourceAsStream (tileResource);
						DataInputStream ds = new DataInputStream (inputStream);
						int headerValue = ds.readInt ();
						if (headerValue == 1414089728) {  // tile sheet header
							tileCount = ds.readInt ();
							tileWidth = ds.readInt ();
							tileHeight = ds.readInt ();
							// The image is the rest of the resource, past the 16 header bytes.
							byte tileSheet[] = new byte[tileSize - 16];
							ds.readFully (tileSheet);
							ds.close ();

							// Cut the horizontal sheet into single tiles
							Image sheetImage = Image.createImage (tileSheet, 0, tileSheet.length);
							// Tile i is taken from x = i * tileWidth; with 16-pixel tiles, tile 3
							// starts at x 48.
							for (int index = 0; index < tileCount; index++) {
								Image tileImage = Image.createImage (tileWidth, tileHeight);
								tileImage.getGraphics ().drawImage (sheetImage,
									-(index * tileWidth), 0,
									Graphics.LEFT | Graphics.TOP);
								tiles[index]=tileImage;
							}
						} else
							throw new VMException (261);
					} else
						throw new VMException (261);
				} catch (Exception e) {
					// Any failure in this block, including the 261s thrown above, comes out as
					// 261.
					throw new VMException (261);
				}
			}
		}
	}

	protected synchronized void paint (Graphics g)
	{
		// The frame starts as a copy of the map, so the background stays visible outside the
		// viewport.
		spriteGraphics.drawImage (mapImage, 0, 0, Graphics.LEFT | Graphics.TOP);

		// Without a tile size, as after loadMap with no tile sheet and no initMap, there is no
		// grid to draw.
		if ((tileMap != null) && (tileWidth > 0) && (tileHeight > 0)) {
			int clipX = spriteGraphics.getClipX ();
			int clipY = spriteGraphics.getClipY ();
			int clipWidth = spriteGraphics.getClipWidth ();
			int clipHeight = spriteGraphics.getClipHeight ();
			spriteGraphics.setClip (viewX, viewY, viewWidth, viewHeight);

			int startCol = scrollX / tileWidth;
			// With scrollX 20 and tileWidth 16, startCol is 1 and xOffset is viewX - 4, so column
			// 1 begins 4 pixels left of the viewport and the clip trims it.
			int xOffset = -(scrollX % tileWidth) + viewX;
			int startRow = scrollY / tileHeight;
			int yOffset = -(scrollY % tileHeight) + viewY;

			int displayWidth = getWidth ();
			int displayHeight = getHeight ();
			int x, y, column, row;
			row = startRow;
			// The loops run to the display edge, not the viewport edge, and the clip hides the
			// rest; cells outside the grid are skipped while the counters still advance.
			for (y = yOffset; y < displayHeight; y += tileHeight) {
				if ((row >= 0) && (row < mapHeight)) {
					column = startCol;
					for (x = xOffset; x < displayWidth; x += tileWidth) {
						if ((column >= 0) && (column < mapWidth)) {
							int tile = tileMap[column][row] & 0xff;
							if (tiles[tile]!=null)
								spriteGraphics.drawImage (tiles[tile], x, y,
									Graphics.LEFT | Graphics.TOP);
						}
						column++;
					}
				}
				row++;
			}
			spriteGraphics.setClip (clipX, clipY, clipWidth, clipHeight);
		}

		int x, y;
		int[] sprite;
		Image image;
		Object[] spriteProps;

		// Sprites go on top of the tiles in Hashtable order, so which of two overlapping sprites
		// is in front is not fixed.
		for (Enumeration e = sprites.elements (); e.hasMoreElements ();) {
			spriteProps = (Object[])e.nextElement ();
			image = (Image)spriteProps[0];
			sprite = (int[])spriteProps[1];
			x = sprite[0];
			y = sprite[1];
			spriteGraphics.drawImage (image, x, y, Graphics.LEFT | Graphics.TOP);
		}

		// The finished frame reaches the screen in one copy.
		g.drawImage (spriteImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
}
