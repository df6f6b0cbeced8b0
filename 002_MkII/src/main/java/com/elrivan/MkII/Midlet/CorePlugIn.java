package com.elrivan.MkII.Midlet;

import com.elrivan.MkII.VM.Interpreter;
import com.elrivan.MkII.VM.SysCallHandler;
import com.elrivan.MkII.VM.VMException;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * <p>Core plug-in: the call numbers of 001_MkII's CorePlugIn, against the Interpreter's stacks and
 * the TileMap, plus 56 (image from string data) and 57 (sprite frame).</p>
 */
public class CorePlugIn implements SysCallHandler {

  /** Time handling calendar. */
  private static Calendar calendar = Calendar.getInstance();

  /** Random number generator. */
  private static Random random = new Random();

  /** Runtime environment. */
  private static Runtime runtime = Runtime.getRuntime();

  /** The date and time fields of calls 64 to 70. */
  private static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
    Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };

  /** The key state bits of calls 80 to 88. */
  private static final int[] KEY_BITS = { 0x10, 0x01, 0x02, 0x04, 0x08, 0x20, 0x40, 0x80, 0x100 };

  private TileMap map;

  CorePlugIn( TileMap map) {
    this.map = map;
  }

  /**
   * Performs a system call. Arguments are popped last first, and strings and ints sit on separate
   * stacks.
   *
   * @return <code>true</code> if the call is handled by this handler.
   */
  public boolean handle( Interpreter vm, int offset) {
    int i, j, k, l;
    String s, sVal;
    RecordStore rs = null;
    boolean handled = true;
    switch ( offset) {
      case 0:
        // Do nothing
        break;

      case 1:
        // String: Print a string
        System.out.println ( "CorePlugIn> " + vm.refStack[ --vm.refSp]);
        break;

      case 2:
        // Integer: Sleep for millisecond delay; zero or less only yields
        i = vm.intStack[ --vm.intSp];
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
        vm.intStack[ vm.intSp++] = random.nextInt ();
        break;

      case 5:
        // Integer: Get free memory
        vm.intStack[ vm.intSp++] = (int)runtime.freeMemory ();
        break;

      case 6:
        // String: property name, String: not used. A system property, else record 1 of the
        // record store named after the property, else "".
        vm.refSp--;
        s = (String)vm.refStack[ --vm.refSp];
        sVal = System.getProperty ( s);
        if ( sVal == null) {
          try {
            rs = RecordStore.openRecordStore ( s, false);
            byte[] sBytes = rs.getRecord ( 1);
            sVal = ( sBytes != null) ? new String ( sBytes) : "";
          } catch ( RecordStoreException e) {
          }
        }
        vm.refStack[ vm.refSp++] = (( sVal != null) ? sVal : "");
        break;

      case 7:
        // String: property name, String: property value, kept as record 1 of its record store
        sVal = (String)vm.refStack[ --vm.refSp];
        s = (String)vm.refStack[ --vm.refSp];
        try {
          byte[] sBytes = sVal.getBytes ();
          rs = RecordStore.openRecordStore ( s, true);
          if ( rs.getNextRecordID () == 1) {
            rs.addRecord ( sBytes, 0, sBytes.length);
          } else {
            rs.setRecord ( 1, sBytes, 0, sBytes.length);
          }
        } catch ( RecordStoreException e) {
        }
        break;

      case 16:
        // void: Clear the screen to white and reset the colour to black
        map.screen.setColor ( 0xffffff);
        map.screen.fillRect ( 0, 0, Midlet.screen.getWidth (), Midlet.screen.getHeight ());
        map.screen.setColor ( 0x000000);
        break;

      case 17:
        // void: Set the drawing colour, red;green;blue
        k = vm.intStack[ --vm.intSp];
        j = vm.intStack[ --vm.intSp];
        i = vm.intStack[ --vm.intSp];
        map.screen.setColor ( i, j, k);
        break;

      case 18:
        // void: Draw a single pixel at x;y
        j = vm.intStack[ --vm.intSp];
        i = vm.intStack[ --vm.intSp];
        map.screen.drawLine ( i, j, i, j);
        break;

      case 19:
      case 21:
      case 22:
        // void: line x1;y1;x2;y2, filled rectangle or rectangle x;y;width;height
        l = vm.intStack[ --vm.intSp];
        k = vm.intStack[ --vm.intSp];
        j = vm.intStack[ --vm.intSp];
        i = vm.intStack[ --vm.intSp];
        if ( offset == 19) {
          map.screen.drawLine ( i, j, k, l);
        } else if ( offset == 21) {
          map.screen.fillRect ( i, j, k, l);
        } else {
          map.screen.drawRect ( i, j, k, l);
        }
        break;

      case 20:
        // void: Repaint the screen
        Midlet.screen.repaint ();
        break;

      case 23:
      case 24:
      case 25:
      case 26:
      case 28:
        // Six ints: rounded rectangles and arcs take x;y;width;height and two arc values (the
        // start and arc angles for arcs); 28 copies the viewport x;y;width;height to x;y.
        int[] a = new int[ 6];
        for ( i = 5; i >= 0; i--) {
          a[ i] = vm.intStack[ --vm.intSp];
        }
        switch ( offset) {
          case 23:
            map.screen.fillRoundRect ( a[ 0], a[ 1], a[ 2], a[ 3], a[ 4], a[ 5]);
            break;
          case 24:
            map.screen.drawRoundRect ( a[ 0], a[ 1], a[ 2], a[ 3], a[ 4], a[ 5]);
            break;
          case 25:
            map.screen.fillArc ( a[ 0], a[ 1], a[ 2], a[ 3], a[ 4], a[ 5]);
            break;
          case 26:
            map.screen.drawArc ( a[ 0], a[ 1], a[ 2], a[ 3], a[ 4], a[ 5]);
            break;
          default:
            map.drawClipped ( a[ 0], a[ 1], a[ 2], a[ 3], a[ 4], a[ 5]);
            break;
        }
        break;

      case 27:
        // void: Draw a text string at x;y, anchored at its top-left corner
        j = vm.intStack[ --vm.intSp];
        i = vm.intStack[ --vm.intSp];
        s = (String)vm.refStack[ --vm.refSp];
        map.screen.drawString ( s, i, j, Graphics.LEFT | Graphics.TOP);
        break;

      case 29:
        // Integer: Get the width of a string for the current text size
        s = (String)vm.refStack[ --vm.refSp];
        vm.intStack[ vm.intSp++] = map.font.stringWidth ( s);
        break;

      case 30:
        // Integer: Get the height of a string for the current text size
        vm.refSp--;
        vm.intStack[ vm.intSp++] = map.font.getHeight ();
        break;

      case 31:
        // Integer: Get the current window width
        vm.intStack[ vm.intSp++] = Midlet.screen.getWidth ();
        break;

      case 32:
        // Integer: Get the current window height
        vm.intStack[ vm.intSp++] = Midlet.screen.getHeight ();
        break;

      case 33:
        // Integer: Test device for colour screen
        vm.intStack[ vm.intSp++] = (( Midlet.display.isColor ()) ? 1 : 0);
        break;

      case 34:
        // Integer: Get colour count
        vm.intStack[ vm.intSp++] = Midlet.display.numColors ();
        break;

      case 35:
        // Integer: Get current keypress
        vm.intStack[ vm.intSp++] = map.keyCode;
        break;

      case 48:
        // void: Load an image resource under a name, name;file
        s = (String)vm.refStack[ --vm.refSp];
        sVal = (String)vm.refStack[ --vm.refSp];
        map.loadImage ( sVal, s);
        break;

      case 49:
        // Integer: Get the width of an image
        s = (String)vm.refStack[ --vm.refSp];
        vm.intStack[ vm.intSp++] = map.getImageWidth ( s);
        break;

      case 50:
        // Integer: Get the height of an image
        s = (String)vm.refStack[ --vm.refSp];
        vm.intStack[ vm.intSp++] = map.getImageHeight ( s);
        break;

      case 51:
        // void: Capture part of the screen as an image, name;x;y;width;height
        l = vm.intStack[ --vm.intSp];
        k = vm.intStack[ --vm.intSp];
        j = vm.intStack[ --vm.intSp];
        i = vm.intStack[ --vm.intSp];
        s = (String)vm.refStack[ --vm.refSp];
        map.createImage ( s, i, j, k, l);
        break;

      case 52:
        // void: Draw an image at x;y
        j = vm.intStack[ --vm.intSp];
        i = vm.intStack[ --vm.intSp];
        s = (String)vm.refStack[ --vm.refSp];
        map.drawImage ( s, i, j);
        break;

      case 53:
        // void: Assign an image to a sprite, sprite;image
        s = (String)vm.refStack[ --vm.refSp];
        sVal = (String)vm.refStack[ --vm.refSp];
        map.bindSprite ( sVal, s);
        break;

      case 54:
        // void: Position a sprite at x;y
        j = vm.intStack[ --vm.intSp];
        i = vm.intStack[ --vm.intSp];
        s = (String)vm.refStack[ --vm.refSp];
        map.setSpritePosition ( s, i, j);
        break;

      case 55:
        // Integer: Check for collision between two sprites
        s = (String)vm.refStack[ --vm.refSp];
        sVal = (String)vm.refStack[ --vm.refSp];
        vm.intStack[ vm.intSp++] = map.checkCollision ( sVal, s);
        break;

      case 56:
        // void: Make an image from string data, name;data
        s = (String)vm.refStack[ --vm.refSp];
        sVal = (String)vm.refStack[ --vm.refSp];
        map.loadImageData ( sVal, s);
        break;

      case 57:
        // void: Set the frame of a sprite, sprite;frame
        i = vm.intStack[ --vm.intSp];
        s = (String)vm.refStack[ --vm.refSp];
        map.setSpriteFrame ( s, i);
        break;

      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
        // Integer: Get a date or time field of the given time value
        calendar.setTime ( new Date ( vm.longStack[ --vm.longSp]));
        // Calendar months count from 0, so January is pushed as 1.
        vm.intStack[ vm.intSp++] = calendar.get ( FIELDS[ offset - 64]) + (( offset == 65) ? 1 : 0);
        break;

      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
      case 87:
      case 88:
        // Integer: the key state bit of fire, up, down, left, right, game A, B, C and D
        vm.intStack[ vm.intSp++] = map.keyMask & KEY_BITS[ offset - 80];
        break;

      case 96:
        // LEFT: the leftmost i characters
        i = vm.intStack[ --vm.intSp];
        s = (String)vm.refStack[ --vm.refSp];
        vm.refStack[ vm.refSp++] = s.substring ( 0, i);
        break;

      case 97:
        // MID: the 1-based start is pushed before the length; a start outside the string is
        // error 5
        i = vm.intStack[ --vm.intSp];
        j = vm.intStack[ --vm.intSp] - 1;
        s = (String)vm.refStack[ --vm.refSp];
        if ( j < 0 || j >= s.length ()) {
          throw new VMException ( 5);
        }
        vm.refStack[ vm.refSp++] = s.substring ( j, j + i);
        break;

      case 98:
        // RIGHT: the rightmost i characters
        i = vm.intStack[ --vm.intSp];
        s = (String)vm.refStack[ --vm.refSp];
        vm.refStack[ vm.refSp++] = s.substring ( s.length () - i);
        break;

      case 99:
        // CHR
        vm.refStack[ vm.refSp++] = String.valueOf ( (char)vm.intStack[ --vm.intSp]);
        break;

      case 100:
        // STR
        vm.refStack[ vm.refSp++] = Integer.toString ( vm.intStack[ --vm.intSp]);
        break;

      case 101:
        // LEN
        s = (String)vm.refStack[ --vm.refSp];
        vm.intStack[ vm.intSp++] = s.length ();
        break;

      case 102:
        // ASC
        s = (String)vm.refStack[ --vm.refSp];
        vm.intStack[ vm.intSp++] = s.charAt ( 0);
        break;

      case 103:
        // VAL: a trimmed decimal int, else error 7
        s = ((String)vm.refStack[ --vm.refSp]).trim ();
        try {
          i = Integer.parseInt ( s);
        } catch ( NumberFormatException e) {
          throw new VMException ( 7);
        }
        vm.intStack[ vm.intSp++] = i;
        break;

      case 144:
        // void: Set the image of a tile, tile;image
        s = (String)vm.refStack[ --vm.refSp];
        i = vm.intStack[ --vm.intSp];
        map.setTileImage ( i, s);
        break;

      case 145:
        // void: Initialise the map, columns;rows;tile width;tile height
        l = vm.intStack[ --vm.intSp];
        k = vm.intStack[ --vm.intSp];
        j = vm.intStack[ --vm.intSp];
        i = vm.intStack[ --vm.intSp];
        map.initMap ( i, j, k, l);
        break;

      case 146:
        // void: Load the map and its tile sheet from resources, map;tiles
        s = (String)vm.refStack[ --vm.refSp];
        sVal = (String)vm.refStack[ --vm.refSp];
        map.loadMap ( sVal, s);
        break;

      case 147:
        // void: Set a map cell, column;row;tile
        k = vm.intStack[ --vm.intSp];
        j = vm.intStack[ --vm.intSp];
        i = vm.intStack[ --vm.intSp];
        map.setMapTile ( i, j, k);
        break;

      case 148:
        // Integer: Get a map cell, column;row
        j = vm.intStack[ --vm.intSp];
        i = vm.intStack[ --vm.intSp];
        vm.intStack[ vm.intSp++] = map.getMapTile ( i, j);
        break;

      case 149:
        // void: Set the map window, x;y;width;height
        l = vm.intStack[ --vm.intSp];
        k = vm.intStack[ --vm.intSp];
        j = vm.intStack[ --vm.intSp];
        i = vm.intStack[ --vm.intSp];
        map.setClip ( i, j, k, l);
        break;

      case 150:
        // void: Scroll the map to x;y
        j = vm.intStack[ --vm.intSp];
        i = vm.intStack[ --vm.intSp];
        map.setScroll ( i, j);
        break;

      case 151:
        // Integer: the map column at screen x
        vm.intStack[ vm.intSp - 1] = map.getColumnAt ( vm.intStack[ vm.intSp - 1]);
        break;

      case 152:
        // Integer: the map row at screen y
        vm.intStack[ vm.intSp - 1] = map.getRowAt ( vm.intStack[ vm.intSp - 1]);
        break;

      case 153:
        vm.intStack[ vm.intSp++] = map.mapCols;
        break;

      case 154:
        vm.intStack[ vm.intSp++] = map.mapRows;
        break;

      case 155:
        // Map width in pixels
        vm.intStack[ vm.intSp++] = map.mapCols * map.tileWidth;
        break;

      case 156:
        vm.intStack[ vm.intSp++] = map.mapRows * map.tileHeight;
        break;

      default:
        // Unknown offsets touch no stack and report false.
        handled = false;
        break;
    }
    if ( rs != null) {
      try {
        rs.closeRecordStore ();
      } catch ( RecordStoreException e) {
      }
    }
    return handled;
  }
}
