package com.elrivan.MkII.VM;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Loads /Autorun.bas, hands it with the plug-in list to the interpreter, and runs the interpreter
 * on its own thread.
 */
public class Midlet extends MIDlet implements Runnable, CommandListener {

	/**
	 * Static so TestPlugIn can query colour support through Midlet.display.
	 */
	static Display display;

	private GameCanvas canvas;
	private Command exitCommand;
	private List exitList;
	private Thread thread;

	private BytecodeInterpreter interpreter;

	public Midlet() {

		display = Display.getDisplay(this);
		
		exitCommand = new Command("Exit", Command.EXIT, 1);
		
		canvas = new GameCanvas();
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
		
		exitList = new List("Exit BASIC?",  Choice.IMPLICIT);
		exitList.append("No", null);
		exitList.append("Yes", null);
		exitList.setCommandListener(this);

		SystemCallHandler[] plugins = new SystemCallHandler[1];
		
		plugins[0] = new TestPlugIn(canvas);
		
		// Load BASIC .bas file
		
		byte[] prgData = null;
		
		try {
			
			int prgSize = 0;
			
			// Looked up through the plug-in's class; the leading slash makes the path absolute in
			// the JAR. If the resource is missing, prgData stays null and is passed on as null.
			InputStream inps = plugins[0].getClass().getResourceAsStream("/Autorun.bas");
			if(inps != null) {
				// available() can report 0 for a resource stream that still has data, hence the
				// byte-by-byte branch below.
				prgSize = inps.available();
				if(prgSize > 0) {
					prgData = new byte[prgSize];
					new DataInputStream(inps).readFully(prgData);
				} else {
					// The interpreter then gets the whole array, 16384 bytes or twice as many as often
					// as a longer program needs, with zeros after the bytes read.
					prgData = new byte[16384];
					// Use slow byte-by-byte read method
					int b;
					while((b = inps.read())!= -1) {
						if(prgSize == prgData.length) {
							byte[] larger = new byte[prgSize * 2];
							System.arraycopy(prgData, 0, larger, 0, prgSize);
							prgData = larger;
						}
						prgData[prgSize++] = (byte)(b & 0xff);
					}
				}
				inps.close();
			}
			
		} catch(IOException e) {
			e.printStackTrace();
		}		
		
		interpreter = new BytecodeInterpreter(plugins, prgData);
		
		display.setCurrent(canvas);
	}
	
	// ------------------------------------------------------------------------------------------------------------------------

	public void startApp() {
		// Fork off the virtual machine as a new thread, once: on a resume it is still running
		if(thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------

	public void pauseApp() {
		// The reference is kept; the interpreter thread keeps running.
	}

	// ------------------------------------------------------------------------------------------------------------------------

	public void destroyApp(boolean unconditional) {
		thread = null;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------

	public void commandAction(Command command, Displayable disp) {
		// exitList is IMPLICIT, so picking an entry fires SELECT_COMMAND. Index 1 is "Yes"; any
		// other choice returns to the canvas.
		if(disp == exitList) {
			if(command == List.SELECT_COMMAND) {
				if(exitList.getSelectedIndex() == 1) {
					destroyApp(false);
					notifyDestroyed();
				}
				display.setCurrent(canvas);
			}
		} else
		if(command == exitCommand) {
			// Preselect "No" each time the dialog opens.
			exitList.setSelectedIndex(0, true);
			display.setCurrent(exitList);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * Thread body started from startApp
	 */

	public void run() {
		// Run the virtual machine
		interpreter.execute();
	}

}
