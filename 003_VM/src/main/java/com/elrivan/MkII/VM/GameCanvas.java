/*
 * Keeps two off-screen images: programs draw into drawBuffer through drawGraphics, and paint
 * copies it into screenBuffer, draws every sprite over it and shows the result on the canvas.
 * Images are kept by name in one table and sprites in another, each sprite being a two-slot array
 * of its image and an int pair for its position, so setSpriteImage must run for a name before
 * setSpritePosition or spritesCollide can use it. Key presses become one bit in keyState, which
 * the canvas writes and other code reads.
 */
package com.elrivan.MkII.VM;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Double-buffered canvas with named images and sprites
 */

public class GameCanvas extends Canvas {

	/**
	 * screenBuffer also serves as scratch space in drawScrolled; paint refills it completely each
	 * time, so that use never shows.
	 */
	private Image drawBuffer,screenBuffer;
	private Hashtable images = new Hashtable();
	private Hashtable sprites = new Hashtable();
	Graphics drawGraphics,screenGraphics;
	Font font;

	/**
	 * Holds at most one key bit: 0x0001 up, 0x0002 down, 0x0004 left, 0x0008 right, 0x0010 fire,
	 * 0x0020 to 0x0100 game A to D; 0 means none.
	 */
	public int keyState = 0;

	GameCanvas() {
		super();
		// Both buffers take the canvas size once, here, and are not resized later.
		drawBuffer = Image.createImage(this.getWidth(), this.getHeight()); 
		drawGraphics = drawBuffer.getGraphics();
		screenBuffer = Image.createImage(this.getWidth(), this.getHeight()); 
		screenGraphics = screenBuffer.getGraphics();
		font = drawGraphics.getFont();
	}

	// ----------------------------------------------------------------------------

	protected void keyPressed(int keyCode) {
		// Each press replaces keyState instead of adding a bit, so with two keys held only the
		// newer shows; keys with no listed game action leave it as it was.
		switch(getGameAction(keyCode)) {
			case Canvas.GAME_A:
				keyState = 0x0020;
				break;
			case Canvas.GAME_B:
				keyState = 0x0040;
				break;
			case Canvas.GAME_C:
				keyState = 0x0080;
				break;
			case Canvas.GAME_D:
				keyState = 0x0100;
				break;
			case Canvas.DOWN:
				keyState = 0x0002;
				break;
			case Canvas.LEFT:
				keyState = 0x0004;
				break;
			case Canvas.RIGHT:
				keyState = 0x0008;
				break;
			case Canvas.UP:
				keyState = 0x0001;
				break;
			case Canvas.FIRE:
				keyState = 0x0010;
				break;
			default:
				break;
		}
	}

	// ----------------------------------------------------------------------------

	protected void keyReleased(int keyCode) {
		// Releasing any key clears the whole state.
		keyState = 0;
	}

	// ----------------------------------------------------------------------------

	protected void pointerPressed(int x, int y) {
	}

	// ----------------------------------------------------------------------------

	protected void pointerReleased(int x, int y) {
	}

	// ----------------------------------------------------------------------------

	protected void pointerDragged(int x, int y) {
	}

	// ----------------------------------------------------------------------------

	public void drawScrolled(int sx, int sy, int sw, int sh, int dx, int dy) {
		// The clip is saved because the copy below narrows it, and the caller's clip is put back
		// afterward.
		int ox = drawGraphics.getClipX();
		int oy = drawGraphics.getClipY();
		int ow = drawGraphics.getClipWidth();
		int oh = drawGraphics.getClipHeight();

		// Puts the source corner (sx,sy) at the top-left of screenBuffer.
		screenGraphics.drawImage(drawBuffer,-sx,-sy,Graphics.LEFT | Graphics.TOP);

		drawGraphics.setClip(dx,dy,sw,sh);
		// Drawing that corner at (dx,dy), clipped to sw by sh, moves the region; e.g. sx=0, sy=8,
		// dx=0, dy=0, sh=height-8 scrolls the picture up 8 pixels.
		drawGraphics.drawImage(screenBuffer,dx,dy,Graphics.LEFT | Graphics.TOP);
		drawGraphics.setClip(ox,oy,ow,oh);
	}

	// ----------------------------------------------------------------------------

	public void loadImage(String name, String fname) {
		try {
			// On IOException the name keeps whatever it held before, so a missing file later reads
			// as width and height 0.
			Image img = Image.createImage("/" + fname);
			images.put(name, img);
		} catch(IOException e) {}
	}

	// ----------------------------------------------------------------------------

	public void captureImage(String name, int x, int y, int w, int h) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		// Copies from drawBuffer, so sprites, which reach only screenBuffer, are left out of the
		// capture.
		g.drawImage(drawBuffer, -x, -y, Graphics.LEFT | Graphics.TOP);
		images.put(name, img);
	}

	// ----------------------------------------------------------------------------

	public int imageWidth(String name) {
		Image img = (Image) images.get(name);
		return (img != null) ? img.getWidth() : 0;
	}

	// ----------------------------------------------------------------------------

	public int imageHeight(String name) {
		Image img = (Image) images.get(name);
		return (img != null) ? img.getHeight() : 0;
	}

	// ----------------------------------------------------------------------------

	public void drawImageAt(String name, int x, int y) {
		Image img = (Image) images.get(name);
		if(img != null) drawGraphics.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
	}

	// ----------------------------------------------------------------------------

	public void setSpriteImage(String sprite, String image) {
		Image img = (Image) images.get(image);
		if(img != null) {
			// If a sprite of this name already exists, simply update the image,
			// otherwise create a new sprite list item
			Object[] spr = (Object[]) sprites.get(sprite);
			// Replacing the image keeps the position; a new sprite starts at (0,0).
			if(spr != null) {
				spr[0] = img;
			} else {
				sprites.put(sprite, new Object[] { img, new int[] { 0, 0 } } );
			}
		} else {
			throw new RuntimeException("Invalid GEL");
		}
	}

	// ----------------------------------------------------------------------------

	public void setSpritePosition(String sprite, int x, int y) {
		Object[] spr = (Object[]) sprites.get(sprite);
		if(spr != null) {
			int[] loc = (int[])spr[1];
			loc[0] = x;
			loc[1] = y;
		} else {
			throw new RuntimeException("Invalid Sprite");
		}
	}

	// ----------------------------------------------------------------------------

	public int spritesCollide(String s1, String s2) {
		int result = 0;

		Object[] spr1 = (Object[]) sprites.get(s1);
		if(spr1 != null) {
			Object[] spr2 = (Object[]) sprites.get(s2);
			if(spr2 != null) {

				Image img1 = (Image)spr1[0];
				Image img2 = (Image)spr2[0];

				int[] loc1 = (int[])spr1[1];
				int[] loc2 = (int[])spr2[1];

				int x1 = loc1[0];
				int y1 = loc1[1];
				int w1 =  img1.getWidth();
				int h1 =  img1.getHeight();

				int x2 = loc2[0];
				int y2 = loc2[1];
				int w2 =  img2.getWidth();
				int h2 =  img2.getHeight();

				// Boxes overlap when, on both axes, one start lies inside the other's half-open
				// span; with x1=0 and w1=10, x2=9 overlaps but x2=10 does not.
				if(((x2 >= x1 && x2 < x1+w1) || (x1 >= x2 && x1 < x2+w2)) &&
				   ((y2 >= y1 && y2 < y1+h1) || (y1 >= y2 && y1 < y2+h2))) {
					result = 1;
				}

			} else {
				throw new RuntimeException("Invalid Sprite");
			}
		} else {
			throw new RuntimeException("Invalid Sprite");
		}

		return result;
	}

	// ----------------------------------------------------------------------------

	/**
	 * Composites the drawing buffer and all sprites onto the screen
	 */

	protected void paint(Graphics canvasGraphics) {

		screenGraphics.drawImage(drawBuffer,0,0,Graphics.LEFT | Graphics.TOP);

		// Draw Sprites

		Object[] spr;
		// Hashtable order is not insertion order, so which of two overlapping sprites ends on top
		// is not set by the program.
		for(Enumeration e = sprites.elements(); e.hasMoreElements(); ) {
			spr = (Object[])e.nextElement();
			Image img = (Image)spr[0];
			int[] loc = (int[])spr[1];
			screenGraphics.drawImage(img, loc[0], loc[1], Graphics.LEFT | Graphics.TOP);
		}

		canvasGraphics.drawImage(screenBuffer,0,0,Graphics.LEFT | Graphics.TOP);
	}

}
