package com.elrivan.MkII.Midlet;

import com.elrivan.MkII.VM.Interpreter;
import com.elrivan.MkII.VM.SysCallHandler;
import com.elrivan.MkII.VM.VMException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDLET entry points.
 *
 * run() is the thread of execution while the MIDlet is active.
 */
public class Midlet extends MIDlet implements java.lang.Runnable {

    private Interpreter interpreter;
    private Thread thread;

    /**
     * Static so that CorePlugIn can reach the display and TileMap the canvas size. Both are set in
     * the constructor, before the interpreter thread exists.
     */
    static Display display;
    static TileCanvas screen;

    public Midlet() {

        display = Display.getDisplay(this);
        TileMap tileMap = new TileMap();
        screen = new TileCanvas(tileMap);

        SysCallHandler[] handlers = { new CorePlugIn(tileMap) };

        // A missing or empty /Autorun.bas leaves the program null.
        byte[] autorun = null;
        int autorunSize = getResourceSize("/Autorun.bas");
        if (autorunSize > 0) {
            autorun = new byte[autorunSize];
            try {
                DataInputStream autorunStream = new DataInputStream(getClass().getResourceAsStream("/Autorun.bas"));
                autorunStream.readFully(autorun);
                autorunStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        interpreter = new Interpreter(handlers, autorun);

        display.setCurrent(screen);
    }

    public void startApp() {
        // On a resume the program's thread is still running, so no second one is started.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void run() {
        try {
            interpreter.execute(false);
            // Program has ended; shut down the MIDlet.
            destroyApp(false);
            notifyDestroyed();
        } catch (VMException e) {
            Alert alertExit = new Alert("MIDlet Error", "BASIC Error: " + e.code, null, AlertType.ERROR);
            alertExit.setTimeout(Alert.FOREVER);
            display.setCurrent(alertExit);
        }
    }

    /**
     * Returns the byte count, 0 for an empty resource, or -1 if it is missing or a read fails.
     */
    static int getResourceSize(String name) {
        int length = -1;
        try {
            InputStream resource = Midlet.class.getResourceAsStream(name);
            if (resource != null) {
                length = 0;
                while (resource.read() != -1) {
                    length++;
                }
                resource.close();
            }
        } catch (IOException ignore) {
            length = -1;
        }
        return length;
    }
}
