package com.elrivan.MkII.Midlet;

import com.elrivan.MkII.VM.SystemCallHandler;
import com.elrivan.MkII.VM.VMException;
import com.elrivan.MkII.VM.VirtualMachine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * MIDLET entry points.
 *
 * run() is the thread of execution while the MIDlet is active.
 */
public class Midlet extends MIDlet implements java.lang.Runnable, javax.microedition.lcdui.CommandListener {

    private Command exitCommand;
    private List exitList;
    private Thread thread;
    private VirtualMachine interpreter = null;

    /**
     * Static so that CorePlugIn can reach the display and canvas. Both are set in the constructor,
     * before the interpreter thread exists.
     */
    static Display display;
    static TileCanvas canvas;



    public Midlet() {

        // Create the user interface
        display = Display.getDisplay(this);
        exitCommand = new Command("Exit", Command.EXIT, 1);
        canvas = new TileCanvas();

        canvas.addCommand(exitCommand);
        canvas.setCommandListener(this);

        exitList = new List("Exit BASIC?", List.IMPLICIT);
        exitList.append("No", null);
        exitList.append("Yes", null);
        exitList.setCommandListener(this);


        try {

            // Construct a list of imported modules
            SystemCallHandler[] modules = null;

            // Modules.dat holds an int count followed by that many class names in readUTF format.
            // Each class needs a public no-argument constructor and must implement
            // SystemCallHandler. Without the file, modules stays null.
            InputStream moduleList = getClass( ).getResourceAsStream( "/Modules.dat");
            if( moduleList != null) {
                DataInputStream moduleStream = new DataInputStream( moduleList);
                int moduleCount = moduleStream.readInt( );
                modules = new SystemCallHandler[ moduleCount];
                for( int i = 0; i < moduleCount; i++) {
                    String moduleName = moduleStream.readUTF( );
                    Class moduleClass = Class.forName( moduleName);
                    modules[ i] = (SystemCallHandler)moduleClass.newInstance( );
                }
                moduleStream.close( );
            }


            // Load the Autorun resource if there is one
            byte[] autorun = null;
            // The resource is read once to count its bytes, then opened again to fill the array. A
            // missing or empty file leaves autorun null.
            int autorunSize = getResourceLength( "/Autorun.bas");
            if( autorunSize > 0) {
                autorun = new byte[ autorunSize];
                DataInputStream autorunStream = new DataInputStream( getClass( ).getResourceAsStream( "/Autorun.bas"));
                autorunStream.readFully( autorun);
                autorunStream.close( );
            }


            // Create the VM
            interpreter = new VirtualMachine( modules, autorun);
            
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }



        // interpreter stays null when any caught exception occurred. In that case startApp starts
        // no thread, and the alert returns to the canvas when dismissed.
        if( interpreter == null) {
            // The interpreter was not properly created. Display a
            // "fatal error" message to the user.
            Alert errorAlert = new Alert( "MIDlet Error", "Initialisation failed", null, AlertType.ERROR);
            errorAlert.setTimeout( Alert.FOREVER);
            display.setCurrent( errorAlert, canvas);
        } else {
            // Continue as normal
            display.setCurrent( canvas);
        }

    }// Midlet()



    public void startApp() {

        // On a resume the thread from the first start is still set, so no second one runs the VM.
        if( interpreter != null && thread == null) {

            // Create and start the thread of execution
            thread = new Thread(this);
            thread.start( );

        }

    }// startApp()



    public void pauseApp() {
        // The reference is kept: the running thread continues until interpreter.run returns.
    }



    public void destroyApp( boolean unconditional) {
        thread = null;
    }



    public void commandAction( Command command, Displayable displayable) {

        if( displayable == exitList) {

            if( command == List.SELECT_COMMAND) {
                // Index 1 is "Yes", the second entry appended.
                if( exitList.getSelectedIndex( ) == 1) {
                    destroyApp( false);
                    notifyDestroyed( );
                }
                display.setCurrent( canvas);
            }

        } else {

            if( command == exitCommand) {
                // Reselect "No" so the dialog always opens on it.
                exitList.setSelectedIndex( 0, true);
                display.setCurrent( exitList);
            }

        }

    }// commandAction()



    public void run( ) {

        Alert alertExit;

        try {

            // Run the interpreter loop
            interpreter.run( );

            // Program has ended; shut down the MIDlet.
            alertExit = null;
            destroyApp( false);
            notifyDestroyed( );

        } catch( VMException e) {

            // There was a VM exception
            alertExit = new Alert( "MIDlet Error", "BASIC Error: " + e.errorCode, null, AlertType.ERROR);

        } catch( Throwable ouch) {

            // We have no idea what happened
            alertExit = new Alert( "MIDlet Error", "Error detected", null, AlertType.ERROR);

        }

        // There has been an error, so display a message to the user
        // and wait for a confirmation from the user
        if( alertExit != null) {
            alertExit.setTimeout( Alert.FOREVER);
            display.setCurrent( alertExit);
        }

    }// run()




    /**
     * Returns the byte count, 0 for an empty resource, or -1 if it is missing or a read fails. The
     * lookup goes through String's class, so the name needs a leading '/'; a relative name would
     * resolve against String's package.
     */
    static int getResourceLength( String name) {

        int length = -1;
        try {

            // Get the resource
            InputStream resource = name.getClass( ).getResourceAsStream( name);

            // Check if found
            if( resource != null) {

                // Read it counting the number of bytes
                length = 0;
                while( resource.read( ) != -1) {
                    length++;
                }
                resource.close( );

            }

        } catch( IOException ignore) {
            length = -1;
        }

        return length;

    }// getResourceLength()


}

// EOF
