/*
 * Keeps the drawing state of a game screen: named images, sprites built on those images, a grid of
 * one-byte tile numbers indexing a 256-slot tile image table, a scroll offset, a map clip
 * rectangle and the last key pressed. Images enter through loadImage, loadImageData or
 * createImage, and are then bound by name to sprites or tile slots; the grid comes from initMap or
 * loadMap. paint puts background, visible tiles and sprites into buffer and then draws foreground
 * onto the given Graphics. paint, drawClipped, initMap and loadMap share the object lock. Failed
 * lookups and loads throw VMException with a numeric code.
 */
package com.elrivan.MkII.Midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.elrivan.MkII.VM.VMException;

/**
 * Holds named images, named sprites and one tile map.
 */
public class TileMap {
    /**
     * Image name to Image; one namespace shared by drawImage, sprites and tile slots.
     */
    private Hashtable images = new Hashtable();
    /**
     * Sprite name to an Object[] of {Image, int[]{x, y, frame}}; the setters change the int array
     * in place.
     */
    private Hashtable sprites = new Hashtable();
    Image background;
    int clipH = 0;
    int clipW = 0;
    int clipX = 0;
    int clipY = 0;
    Graphics buffer;
    Font font;
    Image foreground;
    public int keyCode = 0;
    /**
     * Holds at most one bit: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 to 256 for GAME_A to
     * GAME_D; zero after resetKey.
     */
    public int keyMask = 0;
    int mapCols;
    int mapRows;
    int scrollX = 0;
    int scrollY = 0;
    Graphics screen;
    /**
     * Indexed by tile number 0 to 255; paint skips null slots.
     */
    private Image[] tileImages = new Image[256];
    /**
     * Indexed [column][row]; it is null until initMap or loadMap, and paint draws no grid while it
     * is null.
     */
    private byte[][] tileIndices = null;
    int tileCount;
    int tileHeight;
    int tileWidth;

    // Maps a game action to the key state bit used by the interpreter
    protected void setKey(int keyCode, int gameAction) {
        // keyCode is stored even for a key with no game action, and then keyMask keeps its
        // previous value.
        this.keyCode = keyCode;
        switch (gameAction) {
            case Canvas.UP:
                this.keyMask = 1;
                return;
            case Canvas.LEFT:
                this.keyMask = 4;
                return;
            case Canvas.RIGHT:
                this.keyMask = 8;
                return;
            case Canvas.DOWN:
                this.keyMask = 2;
                return;
            case Canvas.FIRE:
                this.keyMask = 16;
                return;
            case Canvas.GAME_A:
                this.keyMask = 32;
                return;
            case Canvas.GAME_B:
                this.keyMask = 64;
                return;
            case Canvas.GAME_C:
                this.keyMask = 128;
                return;
            case Canvas.GAME_D:
                this.keyMask = 256;
                return;
            default:
                return;
        }
    }

    protected void resetKey() {
        this.keyCode = 0;
        this.keyMask = 0;
    }

    /**
     * Draws background at (-map_x, -map_y) into buffer, then copies only the (x, y, width, height)
     * rectangle of foreground to the screen. The screen's old clip is restored so later draws are
     * not limited to that rectangle. It holds the lock that paint holds, as both draw into buffer.
     */
    public synchronized void drawClipped(int map_x, int map_y, int width, int height, int x, int y) {
        int cx = this.screen.getClipX();
        int cy = this.screen.getClipY();
        int cw = this.screen.getClipWidth();
        int ch = this.screen.getClipHeight();
        this.buffer.drawImage(this.background, -map_x, -map_y, Graphics.LEFT | Graphics.TOP);
        this.screen.setClip(x, y, width, height);
        this.screen.drawImage(this.foreground, x, y, Graphics.LEFT | Graphics.TOP);
        this.screen.setClip(cx, cy, cw, ch);
    }

    public void loadImage(String name, String filename) {
        try {
            // The filename is resolved from the root of the application's resources; an
            // IOException becomes code 262.
            this.images.put(name, Image.createImage("/" + filename));
        } catch (IOException e) {
            throw new VMException(262, e);
        }
    }

    public void loadImageData(String name, String s) {
        if (s != null) {
            int n = s.length();
            if (n > 0) {
                byte[] data = new byte[n];
                for (int i = 0; i < n; i++) {
                    // The low 8 bits of each char become one byte, so the string must carry
                    // encoded image bytes one per char; null or empty input stores nothing and
                    // throws nothing.
                    data[i] = (byte) s.charAt(i);
                }
                try {
                    this.images.put(name, Image.createImage(data, 0, n));
                } catch (Exception e) {
                    throw new VMException(262, e);
                }
            }
        }
    }

    public void createImage(String name, int x, int y, int width, int height) {
        // Copies the width by height region of background whose top-left is (x, y); for example, x
        // 32 and y 16 draw background at (-32, -16), so background pixel (32, 16) lands at (0, 0).
        Image img = Image.createImage(width, height);
        img.getGraphics().drawImage(this.background, -x, -y, Graphics.LEFT | Graphics.TOP);
        this.images.put(name, img);
    }

    /**
     * A missing name gives 0 here, while getImage throws 257 and drawImage draws nothing.
     */
    public int getImageWidth(String name) {
        Image img = (Image) this.images.get(name);
        if (img != null) {
            return img.getWidth();
        }
        return 0;
    }

    public int getImageHeight(String name) {
        Image img = (Image) this.images.get(name);
        if (img != null) {
            return img.getHeight();
        }
        return 0;
    }

    public Image getImage(String name) {
        Image img = (Image) this.images.get(name);
        if (img != null) {
            return img;
        }
        throw new VMException(257);
    }

    public void drawImage(String name, int x, int y) {
        Image img = (Image) this.images.get(name);
        if (img != null) {
            this.screen.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void bindSprite(String spriteName, String imageName) {
        Image img = (Image) this.images.get(imageName);
        if (img != null) {
            // Rebinding an existing sprite swaps its image but keeps its position and frame; a new
            // sprite starts at (0, 0) with frame 0.
            Object[] data = (Object[]) this.sprites.get(spriteName);
            if (data != null) {
                data[0] = img;
                return;
            }
            int[] cell = {0, 0, 0};
            this.sprites.put(spriteName, new Object[] {img, cell});
            return;
        }
        throw new VMException(257);
    }

    public void setSpritePosition(String name, int x, int y) {
        Object[] data = (Object[]) this.sprites.get(name);
        if (data != null) {
            int[] cell = (int[]) data[1];
            cell[0] = x;
            cell[1] = y;
            return;
        }
        // An unknown sprite name throws 256, as in setSpriteFrame and checkCollision.
        throw new VMException(256);
    }

    public void setSpriteFrame(String name, int frame) {
        Object[] data = (Object[]) this.sprites.get(name);
        if (data != null) {
            ((int[]) data[1])[2] = frame;
            return;
        }
        throw new VMException(256);
    }

    /**
     * Returns 1 when the bounding boxes overlap, else 0; each box comes from the sprite's position
     * and image size, and pixels are not compared. Example: a 16x16 sprite at (0, 0) and an 8x8
     * sprite at (10, 20) overlap in x because 10 < 16, but not in y, so the result is 0.
     */
    public int checkCollision(String name1, String name2) {
        Object[] data1 = (Object[]) this.sprites.get(name1);
        if (data1 != null) {
            Object[] data2 = (Object[]) this.sprites.get(name2);
            if (data2 != null) {
                Image img1 = (Image) data1[0];
                Image img2 = (Image) data2[0];
                int[] cel1 = (int[]) data1[1];
                int[] cel2 = (int[]) data2[1];
                int x1 = cel1[0];
                int y1 = cel1[1];
                int w1 = img1.getWidth();
                int h1 = img1.getHeight();
                int x2 = cel2[0];
                int y2 = cel2[1];
                int w2 = img2.getWidth();
                int h2 = img2.getHeight();
                // Far bounds are strict, so boxes that only touch at an edge do not collide.
                boolean x_coll = (x2 >= x1 && x2 < x1 + w1) || (x1 >= x2 && x1 < x2 + w2);
                boolean y_coll = (y2 >= y1 && y2 < y1 + h1) || (y1 >= y2 && y1 < y2 + h2);
                if (x_coll && y_coll) {
                    return 1;
                }
                return 0;
            }
        }
        throw new VMException(256);
    }

    public void setTileImage(int n, String name) {
        if (n < 0 || n >= this.tileImages.length) {
            throw new VMException(259);
        }
        // Clearing the slot first lets an empty name unbind the tile; with an unknown name the
        // slot is left null and 257 is thrown.
        this.tileImages[n] = null;
        if (name.length() > 0) {
            Image img = (Image) this.images.get(name);
            if (img == null) {
                throw new VMException(257);
            }
            this.tileImages[n] = img;
        }
    }

    public synchronized void initMap(int cols, int rows, int width, int height) {
        // Any non-positive argument makes the call do nothing, so the previous map and tile size
        // stay in place.
        if (cols > 0 && rows > 0 && width > 0 && height > 0) {
            this.mapCols = cols;
            this.mapRows = rows;
            this.tileWidth = width;
            this.tileHeight = height;
            // In the new grid every cell holds tile 0, so slot 0's image fills the map if that
            // slot is set.
            this.tileIndices = new byte[cols][rows];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    this.tileIndices[x][y] = 0;
                }
            }
        }
    }

    public void setMapTile(int col, int row, int n) {
        if (col < 0 || col >= this.mapCols || row < 0 || row >= this.mapRows) {
            throw new VMException(258);
        } else if (n < 0 || n >= this.tileImages.length) {
            throw new VMException(259);
        } else {
            // Values 128 to 255 are stored as negative bytes, and getMapTile masks with 255 to
            // undo this; for example, 200 is stored as -56 and read back as 200.
            this.tileIndices[col][row] = (byte) n;
        }
    }

    public int getMapTile(int col, int row) {
        if (col < 0 || col >= this.mapCols || row < 0 || row >= this.mapRows) {
            throw new VMException(258);
        }
        return this.tileIndices[col][row] & 255;
    }

    /**
     * Screen rectangle where paint draws tiles; getColumnAt and getRowAt also subtract its origin.
     */
    public void setClip(int x, int y, int w, int h) {
        this.clipX = x;
        this.clipY = y;
        this.clipW = w;
        this.clipH = h;
    }

    /**
     * Map pixel offset shown at the clip origin; it has no bounds, and paint leaves cells outside
     * the map empty.
     */
    public void setScroll(int x, int y) {
        this.scrollX = x;
        this.scrollY = y;
    }

    /**
     * Needs tileWidth from initMap or loadMap first; zero would divide by zero. Example: scrollX
     * 40, x 10, clipX 2, tileWidth 16 gives (40+10-2)/16 = 3. A negative offset is left of column
     * 0, though the division truncates it to 0.
     */
    public int getColumnAt(int x) {
        int offset = (this.scrollX + x) - this.clipX;
        int col = offset / this.tileWidth;
        if (offset < 0 || col >= this.mapCols) {
            return -1;
        }
        return col;
    }

    /**
     * Works like getColumnAt with scrollY, clipY and tileHeight: scrollY 0, y 33, clipY 1 and
     * tileHeight 16 give 32/16 = 2; a result at or past mapRows gives -1.
     */
    public int getRowAt(int y) {
        int offset = (this.scrollY + y) - this.clipY;
        int row = offset / this.tileHeight;
        if (offset < 0 || row >= this.mapRows) {
            return -1;
        }
        return row;
    }

    public void loadMap(String mapFile, String tileFile) {
        synchronized (this) {
            try {
                DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/" + mapFile));
                // map file header magic
                if (din.readInt() != 1296125952) {
                    throw new VMException(260);
                }
                // After the magic come the column and row counts as big-endian ints, then one byte
                // per cell, row by row. A negative count, a short file or a bad magic all end as
                // code 260, since this catch rewraps every exception.
                this.mapCols = din.readInt();
                this.mapRows = din.readInt();
                this.tileIndices = new byte[this.mapCols][this.mapRows];
                for (int y = 0; y < this.mapRows; y++) {
                    for (int x = 0; x < this.mapCols; x++) {
                        this.tileIndices[x][y] = din.readByte();
                    }
                }
                din.close();
            } catch (Exception e) {
                throw new VMException(260, e);
            }
            if (tileFile.length() > 0) {
                try {
                    String filePath = "/" + tileFile;
                    // The resource size is needed because the image data after the 16-byte header
                    // of four ints runs to the end of the file.
                    int size = Midlet.getResourceSize(filePath);
                    if (size <= 0) {
                        throw new VMException(261);
                    }
                    InputStream is = getClass().getResourceAsStream(filePath);
                    DataInputStream din2 = new DataInputStream(is);
                    // tile set header magic
                    if (din2.readInt() != 1414089728) {
                        throw new VMException(261);
                    }
                    this.tileCount = din2.readInt();
                    this.tileWidth = din2.readInt();
                    this.tileHeight = din2.readInt();
                    byte[] tileImage = new byte[size - 16];
                    int read;
                    // A read may return fewer bytes than asked, so this loops until all size - 16
                    // bytes are in, and an early end of stream throws 261. Reading from is picks
                    // up right after the header, because readInt takes its four bytes straight
                    // from that stream.
                    for (int readBytes = 0; readBytes < size - 16; readBytes += read) {
                        read = is.read(tileImage, readBytes, (size - 16) - readBytes);
                        if (read == -1) {
                            throw new VMException(261);
                        }
                    }
                    is.close();
                    Image tile_bmap = Image.createImage(tileImage, 0, size - 16);
                    // The tile image is one horizontal strip, and tile i starts at x = tileWidth *
                    // i; with width 16, tile 2 is copied from x 32 to 47.
                    for (int i = 0; i < this.tileCount; i++) {
                        Image tile = Image.createImage(this.tileWidth, this.tileHeight);
                        tile.getGraphics().drawImage(tile_bmap, -(this.tileWidth * i), 0,
                            Graphics.LEFT | Graphics.TOP);
                        this.tileImages[i] = tile;
                    }
                } catch (Exception e2) {
                    throw new VMException(261, e2);
                }
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        this.buffer.drawImage(this.background, 0, 0, Graphics.LEFT | Graphics.TOP);
        // No tile size, as after loadMap with no tile file and no initMap, leaves no grid to draw.
        if (this.tileIndices != null && this.tileWidth > 0 && this.tileHeight > 0) {
            int cx = this.buffer.getClipX();
            int cy = this.buffer.getClipY();
            int cw = this.buffer.getClipWidth();
            int ch = this.buffer.getClipHeight();
            // Tiles are limited to the map clip; the old clip is restored afterwards, so sprites
            // drawn later are not limited.
            this.buffer.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
            // With tileWidth 16, scrollX 40 gives colStart 2 and xOffset clipX - 8, so column 2
            // starts 8 pixels left of the clip. scrollX -20 gives colStart -1 and xOffset clipX +
            // 4, so column -1 is skipped and column 0 lands at clipX + 20.
            int colStart = this.scrollX / this.tileWidth;
            int xOffset = (-(this.scrollX % this.tileWidth)) + this.clipX;
            int rowStart = this.scrollY / this.tileHeight;
            int yOffset = (-(this.scrollY % this.tileHeight)) + this.clipY;
            // The loops run to the full screen size rather than the clip's far edge; the clip cuts
            // off cells past it.
            int colEnd = Midlet.screen.getWidth();
            int rowEnd = Midlet.screen.getHeight();
            int yAbs = yOffset;
            int y = rowStart;
            while (yAbs < rowEnd) {
                if (y >= 0 && y < this.mapRows) {
                    int xAbs = xOffset;
                    int x = colStart;
                    while (xAbs < colEnd) {
                        if (x >= 0 && x < this.mapCols) {
                            int tileNum = this.tileIndices[x][y] & 255;
                            if (this.tileImages[tileNum] != null) {
                                this.buffer.drawImage(this.tileImages[tileNum], xAbs, yAbs,
                                    Graphics.LEFT | Graphics.TOP);
                            }
                        }
                        xAbs += this.tileWidth;
                        x++;
                    }
                }
                yAbs += this.tileHeight;
                y++;
            }
            this.buffer.setClip(cx, cy, cw, ch);
        }
        // Sprites are drawn over the tiles in ascending frame order, so a higher frame covers a
        // lower one.
        Enumeration e = getSortedSprites().elements();
        while (e.hasMoreElements()) {
            Object[] data = (Object[]) e.nextElement();
            this.buffer.drawImage((Image) data[0], ((int[]) data[1])[0], ((int[]) data[1])[1],
                Graphics.LEFT | Graphics.TOP);
        }
        g.drawImage(this.foreground, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    // Sprites ordered by their frame value (bubble sort)
    Vector getSortedSprites() {
        Vector vec = null;
        Enumeration e = this.sprites.elements();
        if (e != null) {
            vec = new Vector();
            while (e.hasMoreElements()) {
                vec.addElement(e.nextElement());
            }
            int n = vec.size();
            boolean done = true;
            // Each pass carries the largest remaining frame to the end, so n shrinks by one, and
            // the loop stops after a pass with no swap. Sprites with equal frames keep the
            // Hashtable's enumeration order, which is unspecified.
            while (done) {
                done = false;
                for (int i = 0; i < n - 1; i++) {
                    Object[] data1 = (Object[]) vec.elementAt(i);
                    Object[] data2 = (Object[]) vec.elementAt(i + 1);
                    if (((int[]) data1[1])[2] > ((int[]) data2[1])[2]) {
                        vec.setElementAt(data2, i);
                        vec.setElementAt(data1, i + 1);
                        done = true;
                    }
                }
                n--;
            }
        }
        return vec;
    }
}
