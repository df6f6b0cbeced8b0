/*
 * Gives a TileMap two canvas-sized off-screen images with their Graphics and the default font, and
 * forwards painting, key presses and key releases to it; Midlet builds one in its constructor and
 * makes it the current screen.
 */
package com.elrivan.MkII.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen of the TileMap: BASIC draws on background through TileMap.screen, and paint composes
 * foreground through TileMap.buffer.
 */
public class TileCanvas extends Canvas {

    private TileMap tileMap;

    TileCanvas(TileMap tileMap) {
        this.tileMap = tileMap;
        tileMap.background = Image.createImage(getWidth(), getHeight());
        tileMap.screen = tileMap.background.getGraphics();
        tileMap.foreground = Image.createImage(getWidth(), getHeight());
        tileMap.buffer = tileMap.foreground.getGraphics();
        tileMap.font = tileMap.screen.getFont();
    }

    protected void paint(Graphics g) {
        tileMap.paint(g);
    }

    protected void keyPressed(int keyCode) {
        // Passes the raw key code along with its game action, which the canvas resolves here.
        tileMap.setKey(keyCode, getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        tileMap.resetKey();
    }
}
