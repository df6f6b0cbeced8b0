package com.elrivan.MkII.Midlet;

import com.elrivan.MkII.VM.SystemCallHandler;
import com.elrivan.MkII.VM.VMException;
import com.elrivan.MkII.VM.VirtualMachine;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 *
 * <p>Core plug-in for the ElriVan MIDlet.</p>
 *
 * <p>This plug-in implements all the core commands of the BASIC
 * language and all the commands related to mobile apps.</p>
 *
 * <p>It covers system calls, persistent properties, graphics, images
 * and sprites, key state, timer fields, string functions and tiling.</p>
 */
public class CorePlugIn implements SystemCallHandler {

  /** Time handling calendar. */
  private static Calendar calendar = Calendar.getInstance();

  /** Random number generator. */
  private static Random random = new Random();

  /** Runtime environment. */
  private static Runtime runtime = Runtime.getRuntime();

  /**
   * Performs a system call.
   *
   * @param vm      The virtual machine.
   * @param offset  The handler offset.
   *
   * @return <code>true</code> if the call is handled by
   *         this handler, <code>false</code> if it is not
   *         handled by this module.
   */
  public boolean handleSystemCall( VirtualMachine vm, int offset) {
    int i = 0;
    int j = 0;
    int k = 0;
    long lTm = 0;
    boolean handled = true;
    // The int stack pointer is worked on in a local copy and stored back only at the end. A
    // VMException thrown from a case skips that store, so vm.intSp keeps its value from before the
    // call, while the string and long stack pointers are changed on vm directly.
    int intSP = vm.intSp;
    // All cases share one switch scope, so later cases reuse variables declared in earlier ones: s
    // in case 1, sVal in case 7, r, g and b in case 17, x1 to y2 in case 19, cx1 to height in case
    // 21. Each declaration must stay above every case that uses it.
    switch ( offset) {
    // System calls
      case 0:
      // Do nothing
        break;

      case 1:
        // String: Print a string
        String s = (String)vm.stringStack[ --vm.stringSp];
        System.out.println ( "CorePlugIn> " + s);
        break;

      case 2:
        // Integer: Sleep for millisecond delay
        i = vm.intStack[ --intSP];
        // Zero or a negative delay only yields. An interrupt ends the sleep early and is ignored.
        if ( i > 0) {
          try {
            Thread.sleep ( i);
          } catch ( InterruptedException e) {
          }
        } else {
          Thread.yield ();
        }
        break;

      case 3:
        // Long: Get current time
        vm.longStack[ vm.longSp++] = System.currentTimeMillis ();
        break;

      case 4:
        // Integer: Generate random number
        vm.intStack[ intSP++] = random.nextInt ();
        break;

      case 5:
        // Integer: Get free memory
        vm.intStack[ intSP++] = (int)runtime.freeMemory ();
        break;

      case 6:
        // String: property name, String: not used
        String sKey = (String)vm.stringStack[ --vm.stringSp];
        String sPro = (String)vm.stringStack[ --vm.stringSp];
        // Try the system property first
        String result = System.getProperty ( sPro);
        // Not a system property, so fall back to record 1 of a record store named after the
        // property, as written by case 7. A missing store or record leaves result null, which is
        // pushed as an empty string.
        if ( result == null) {
          // Try to get a previous value for the property
          RecordStore rs = null;
          try {
            rs = RecordStore.openRecordStore ( sPro, false);
            byte[] sBytes = rs.getRecord ( 1);
            // Decoded with the platform default encoding, matching getBytes in case 7.
            result = ( sBytes != null) ? new String ( sBytes) : "";
          } catch ( RecordStoreException e) {
          } finally {
            if ( rs != null) {
              try {
                rs.closeRecordStore ();
              } catch ( RecordStoreException e) {
              }
            }
          }
        }
        vm.stringStack[ vm.stringSp++] = (( result != null) ? result : "");
        break;

      case 7:
        // String: property name, String: property value
        String sVal = (String)vm.stringStack[ --vm.stringSp];
        String sProp = (String)vm.stringStack[ --vm.stringSp];
        RecordStore rs = null;
        try {
          // Store the value of the property
          byte[] sBytes = sVal.getBytes ();
          rs = RecordStore.openRecordStore ( sProp, true);
          // A next ID of 1 means the store has never held a record, so addRecord creates record 1.
          // Otherwise record 1 is overwritten. Store errors are ignored, and the store is closed
          // either way.
          if ( rs.getNextRecordID () == 1) {
            rs.addRecord ( sBytes, 0, sBytes.length);
          } else {
            rs.setRecord ( 1, sBytes, 0, sBytes.length);
          }
        } catch ( RecordStoreException e) {
        } finally {
          if ( rs != null) {
            try {
              rs.closeRecordStore ();
            } catch ( RecordStoreException e) {
            }
          }
        }
        break;

      case 16:
        // void: Clear the screen to white and reset the colour to black
        Midlet.canvas.mapGraphics.setColor ( 0xffffff);
        Midlet.canvas.mapGraphics.fillRect ( 0, 0, Midlet.canvas.getWidth (), Midlet.canvas.getHeight ());
        Midlet.canvas.mapGraphics.setColor ( 0x000000);
        break;

      case 17:
        // void: Set the drawing colour, int;int;int=red;green;blue
        int b = vm.intStack[ --intSP];
        int g = vm.intStack[ --intSP];
        int r = vm.intStack[ --intSP];
        Midlet.canvas.mapGraphics.setColor ( r, g, b);
        break;

      case 19:
        // void: Draw a line from x1;y1 to x2;y2, int;int;int;int
        int y2 = vm.intStack[ --intSP];
        int x2 = vm.intStack[ --intSP];
        int y1 = vm.intStack[ --intSP];
        int x1 = vm.intStack[ --intSP];
        Midlet.canvas.mapGraphics.drawLine ( x1, y1, x2, y2);
        break;

      // Placed after case 19 because it reuses x1 and y1 declared there, and moving it above would
      // not compile. A pixel is drawn as a line of zero length.
      case 18:
        // void: Draw a single pixel at x;y, int;int
        y1 = vm.intStack[ --intSP];
        x1 = vm.intStack[ --intSP];
        Midlet.canvas.mapGraphics.drawLine ( x1, y1, x1, y1);
        break;

      case 20:
        // void: Repaint the screen
        Midlet.canvas.repaint ();
        break;

      case 21:
        // void: Draw a filled rectangle at x;y with width;height, int;int;int;int
        int height = vm.intStack[ --intSP];
        int width = vm.intStack[ --intSP];
        int cy1 = vm.intStack[ --intSP];
        int cx1 = vm.intStack[ --intSP];
        Midlet.canvas.mapGraphics.fillRect ( cx1, cy1, width, height);
        break;

      case 22:
        // void: Draw a rectangle at x;y with width;height, int;int;int;int
        height = vm.intStack[ --intSP];
        width = vm.intStack[ --intSP];
        cy1 = vm.intStack[ --intSP];
        cx1 = vm.intStack[ --intSP];
        Midlet.canvas.mapGraphics.drawRect ( cx1, cy1, width, height);
        break;

      case 23:
        // void: Fill a rounded rectangle using current colour, int;int;int;int;int;int
        int cHeight = vm.intStack[ --intSP];
        int cWidth = vm.intStack[ --intSP];
        int arcHeight = vm.intStack[ --intSP];
        int arcWidth = vm.intStack[ --intSP];
        cy1 = vm.intStack[ --intSP];
        cx1 = vm.intStack[ --intSP];
        Midlet.canvas.mapGraphics.fillRoundRect ( cx1, cy1, arcWidth, arcHeight, cWidth, cHeight);
        break;

      case 24:
        // void: Draw a rounded rectangle, int;int;int;int;int;int
        cHeight = vm.intStack[ --intSP];
        cWidth = vm.intStack[ --intSP];
        arcHeight = vm.intStack[ --intSP];
        arcWidth = vm.intStack[ --intSP];
        cy1 = vm.intStack[ --intSP];
        cx1 = vm.intStack[ --intSP];
        Midlet.canvas.mapGraphics.drawRoundRect ( cx1, cy1, arcWidth, arcHeight, cWidth, cHeight);
        break;

      case 25:
        // void: Fills an arc using current colour, int;int;int;int;int;int
        cHeight = vm.intStack[ --intSP];
        cWidth = vm.intStack[ --intSP];
        arcHeight = vm.intStack[ --intSP];
        arcWidth = vm.intStack[ --intSP];
        cy1 = vm.intStack[ --intSP];
        cx1 = vm.intStack[ --intSP];
        // For fillArc and drawArc, the last two values are the start angle and the arc angle, in
        // degrees.
        Midlet.canvas.mapGraphics.fillArc ( cx1, cy1, arcWidth, arcHeight, cWidth, cHeight);
        break;

      case 26:
        // void: Draw an arc, int;int;int;int;int;int
        cHeight = vm.intStack[ --intSP];
        cWidth = vm.intStack[ --intSP];
        arcHeight = vm.intStack[ --intSP];
        arcWidth = vm.intStack[ --intSP];
        cy1 = vm.intStack[ --intSP];
        cx1 = vm.intStack[ --intSP];
        Midlet.canvas.mapGraphics.drawArc ( cx1, cy1, arcWidth, arcHeight, cWidth, cHeight);
        break;

      // Text functionality
      case 27:
        // void: Draw a text string at x;y, text;int;int
        y1 = vm.intStack[ --intSP];
        x1 = vm.intStack[ --intSP];
        sVal = (String)vm.stringStack[ --vm.stringSp];
        // The text is anchored at its top-left corner.
        Midlet.canvas.mapGraphics.drawString ( sVal, x1, y1, Graphics.LEFT | Graphics.TOP);
        break;

      // Viewport functionality
      case 28:
        // void: Display the contents of the viewport, int;int;int;int;int;int
        y2 = vm.intStack[ --intSP];
        x2 = vm.intStack[ --intSP];
        height = vm.intStack[ --intSP];
        width = vm.intStack[ --intSP];
        y1 = vm.intStack[ --intSP];
        x1 = vm.intStack[ --intSP];
        Midlet.canvas.drawViewport ( x1, y1, width, height, x2, y2);
        break;

      // Window functionality
      case 29:
        // Integer: Get the width of a string for the current text size
        s = (String)vm.stringStack[ --vm.stringSp];
        vm.intStack[ intSP++] = Midlet.canvas.font.stringWidth ( s);
        break;

      case 30:
        // Integer: Get the height of a string for the current text size
        s = (String)vm.stringStack[ --vm.stringSp];
        vm.intStack[ intSP++] = Midlet.canvas.font.getHeight ();
        break;

      case 31:
        // Integer: Get the current window width
        vm.intStack[ intSP++] = Midlet.canvas.getWidth ();
        break;

      case 32:
        // Integer: Get the current window height
        vm.intStack[ intSP++] = Midlet.canvas.getHeight ();
        break;

      case 33:
        // Integer: Test device for colour screen
        vm.intStack[ intSP++] = ((Midlet.display.isColor ()) ? 1 : 0);
        break;

      case 34:
        // Integer: Get colour count
        vm.intStack[ intSP++] = Midlet.display.numColors ();
        break;

      // Keydown functionality
      case 35:
        // Integer: Get current keypress
        vm.intStack[ intSP++] = Midlet.canvas.keyCode;
        break;

      // Resource functionality
      case 48:
        // void: Load an image to an internal resource
        s = (String)vm.stringStack[ --vm.stringSp];
        sVal = (String)vm.stringStack[ --vm.stringSp];
        Midlet.canvas.loadImage ( sVal, s);
        break;

      case 49:
        // Integer: Get the width of an image resource
        s = (String)vm.stringStack[ --vm.stringSp];
        vm.intStack[ intSP++] = Midlet.canvas.getImageWidth ( s);
        break;

      case 50:
        // Integer: Get the height of an image resource
        s = (String)vm.stringStack[ --vm.stringSp];
        vm.intStack[ intSP++] = Midlet.canvas.getImageHeight ( s);
        break;

      case 51:
        // void: Extract part of an image resource, string;int;int;int;int
        height = vm.intStack[ --intSP];
        width = vm.intStack[ --intSP];
        cy1 = vm.intStack[ --intSP];
        cx1 = vm.intStack[ --intSP];
        s = (String)vm.stringStack[ --vm.stringSp];
        Midlet.canvas.extractImage ( s, cx1, cy1, width, height);
        break;

      case 52:
        // void: Draw an image resource at x;y, int;int
        y1 = vm.intStack[ --intSP];
        x1 = vm.intStack[ --intSP];
        s = (String)vm.stringStack[ --vm.stringSp];
        Midlet.canvas.drawImage ( s, x1, y1);
        break;

      case 53:
        // void: Assign an image resource to an internal sprite
        s = (String)vm.stringStack[ --vm.stringSp];
        sVal = (String)vm.stringStack[ --vm.stringSp];
        Midlet.canvas.setSpriteImage ( sVal, s);
        break;

      case 54:
        // void: Position an internal sprite at x;y, int;int
        y1 = vm.intStack[ --intSP];
        x1 = vm.intStack[ --intSP];
        s = (String)vm.stringStack[ --vm.stringSp];
        Midlet.canvas.setSpritePosition ( s, x1, y1);
        break;

      case 55:
        // Integer: Check for collision between two sprites
        s = (String)vm.stringStack[ --vm.stringSp];
        sVal = (String)vm.stringStack[ --vm.stringSp];
        vm.intStack[ intSP++] = Midlet.canvas.checkCollision ( sVal, s);
        break;

      // Timer functionality
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
        // Integer: Get a date or time field of the given time value
        lTm = vm.longStack[ --vm.longSp];
        // One shared Calendar serves all seven fields, read in its default time zone.
        calendar.setTime ( new Date ( lTm));
        switch ( offset) {
          case 64:
            vm.intStack[ intSP++] = calendar.get ( Calendar.YEAR);
            break;
          case 65:
            // Calendar months count from 0, so January is pushed as 1.
            vm.intStack[ intSP++] = calendar.get( Calendar.MONTH) + 1;
            break;
          case 66:
            vm.intStack[ intSP++] = calendar.get ( Calendar.DAY_OF_MONTH);
            break;
          case 67:
            vm.intStack[ intSP++] = calendar.get ( Calendar.HOUR_OF_DAY);
            break;
          case 68:
            vm.intStack[ intSP++] = calendar.get ( Calendar.MINUTE);
            break;
          case 69:
            vm.intStack[ intSP++] = calendar.get ( Calendar.SECOND);
            break;
          case 70:
            vm.intStack[ intSP++] = calendar.get ( Calendar.MILLISECOND);
            break;
        }
        break;

      // Keypress functions: test a bit of the key state
      case 80:
        // Each key case pushes the masked bit itself, not 0 or 1. With keyState 0x30 this case
        // pushes 16 (0x10), so test the result for nonzero.
        vm.intStack[ intSP++] = Midlet.canvas.keyState & 0x10;
        break;

      case 81:
        vm.intStack[ intSP++] = Midlet.canvas.keyState & 0x01;
        break;

      case 82:
        vm.intStack[ intSP++] = Midlet.canvas.keyState & 0x02;
        break;

      case 83:
        vm.intStack[ intSP++] = Midlet.canvas.keyState & 0x04;
        break;

      case 84:
        vm.intStack[ intSP++] = Midlet.canvas.keyState & 0x08;
        break;

      case 85:
        vm.intStack[ intSP++] = Midlet.canvas.keyState & 0x20;
        break;

      case 86:
        vm.intStack[ intSP++] = Midlet.canvas.keyState & 0x40;
        break;

      case 87:
        vm.intStack[ intSP++] = Midlet.canvas.keyState & 0x80;
        break;

      case 88:
        vm.intStack[ intSP++] = Midlet.canvas.keyState & 0x100;
        break;

      // String and conversion functions
      case 96:
        // Takes the leftmost i characters. An i outside 0 to the string length throws
        // StringIndexOutOfBoundsException, not a VMException.
        i = vm.intStack[ --intSP];
        sVal = (String)vm.stringStack[ --vm.stringSp];
        vm.stringStack[ vm.stringSp++] = sVal.substring ( 0, i);
        break;

      case 97:
        i = vm.intStack[ --intSP];
        // The start position is 1-based and is pushed before the length: "HELLO", 2, 3 gives j = 1
        // and "ELL". Only the start is range-checked, raising error 5. A length running past the
        // end throws from substring.
        j = vm.intStack[ --intSP] - 1;
        sVal = (String)vm.stringStack[ --vm.stringSp];
        if ( j < 0 || j >= sVal.length ()) {
          throw new VMException ( 5);
        }
        vm.stringStack[ vm.stringSp++] = sVal.substring ( j, j + i);
        break;

      case 98:
        i = vm.intStack[ --intSP];
        sVal = (String)vm.stringStack[ --vm.stringSp];
        // Takes the rightmost i characters: "HELLO", 2 gives substring(3), which is "LO".
        vm.stringStack[ vm.stringSp++] = sVal.substring ( sVal.length () - i);
        break;

      case 99:
        char[] cArray = new char[ 1];
        // Only the low 16 bits of the int become the character.
        cArray[ 0] = (char)vm.intStack[ --intSP];
        vm.stringStack[ vm.stringSp++] = new String ( cArray);
        break;

      case 100:
        i = vm.intStack[ --intSP];
        vm.stringStack[ vm.stringSp++] = Integer.toString ( i);
        break;

      case 101:
        sVal = (String)vm.stringStack[ --vm.stringSp];
        vm.intStack[ intSP++] = sVal.length ();
        break;

      case 102:
        sVal = (String)vm.stringStack[ --vm.stringSp];
        // An empty string throws StringIndexOutOfBoundsException here.
        vm.intStack[ intSP++] = sVal.charAt ( 0);
        break;

      case 103:
        sVal = (String)vm.stringStack[ --vm.stringSp];
        // Blanks at either end are trimmed first, so " 42 " yields 42. Anything else that is not a
        // decimal int raises error 7.
        sVal = sVal.trim ();
        try {
          i = Integer.parseInt ( sVal);
          vm.intStack[ intSP++] = i;
        } catch ( NumberFormatException e) {
          throw new VMException ( 7);
        }
        break;

      // Tiling support
      case 144:
        // void: Set the tile image resource
        sVal = (String)vm.stringStack[ --vm.stringSp];
        i = vm.intStack[ --intSP];
        Midlet.canvas.setTileImage ( i, sVal);
        break;

      case 145:
        // void: Initialise the map
        b = vm.intStack[ --intSP];
        g = vm.intStack[ --intSP];
        r = vm.intStack[ --intSP];
        // The map argument is pushed before the colour, so the pop order is b, g, r, then i.
        i = vm.intStack[ --intSP];
        Midlet.canvas.initMap ( i, r, g, b);
        break;

      case 146:
        // void: Load the map from a resource
        s = (String)vm.stringStack[ --vm.stringSp];
        sVal = (String)vm.stringStack[ --vm.stringSp];
        Midlet.canvas.loadMap ( sVal, s);
        break;

      case 147:
        // void: Set a map cell
        i = vm.intStack[ --intSP];
        j = vm.intStack[ --intSP];
        k = vm.intStack[ --intSP];
        Midlet.canvas.setMapCell ( k, j, i);
        break;

      case 148:
        // Integer: Get a map cell
        j = vm.intStack[ --intSP];
        i = vm.intStack[ --intSP];
        vm.intStack[ intSP++] = Midlet.canvas.getMapCell ( i, j);
        break;

      case 149:
        i = vm.intStack[ --intSP];
        j = vm.intStack[ --intSP];
        k = vm.intStack[ --intSP];
        int l = vm.intStack[ --intSP];
        Midlet.canvas.setViewport ( l, k, j, i);
        break;

      case 150:
        i = vm.intStack[ --intSP];
        j = vm.intStack[ --intSP];
        Midlet.canvas.setScroll ( j, i);
        break;

      case 151:
        i = vm.intStack[ --intSP];
        vm.intStack[ intSP++] = Midlet.canvas.columnAt ( i);
        break;

      case 152:
        i = vm.intStack[ --intSP];
        vm.intStack[ intSP++] = Midlet.canvas.rowAt ( i);
        break;

      case 153:
        vm.intStack[ intSP++] = Midlet.canvas.mapWidth;
        break;

      case 154:
        vm.intStack[ intSP++] = Midlet.canvas.mapHeight;
        break;

      case 155:
        // Map width in pixels: 20 columns of 16-pixel tiles give 320.
        vm.intStack[ intSP++] = Midlet.canvas.mapWidth * Midlet.canvas.tileWidth;
        break;

      case 156:
        vm.intStack[ intSP++] = Midlet.canvas.mapHeight * Midlet.canvas.tileHeight;
        break;

      default:
        // Unknown offsets touch no stack and report false.
        handled = false;
        break;
    }
    vm.intSp = intSP;
    return handled;
  } // handleSystemCall()
} // CorePlugIn
