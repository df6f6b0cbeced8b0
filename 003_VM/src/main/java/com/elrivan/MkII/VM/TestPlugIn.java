/*
 * Carries out numbered system calls for the interpreter: each code pops its arguments straight
 * from the interpreter's static int and object stacks, acts on the shared GameCanvas, the clock,
 * string helpers or device properties, and pushes any result back. Arguments come off in reverse,
 * so the last one pushed lands in the highest-numbered local and i1 is the first. Calls with no
 * real argument drop the top int and push their result in its place, so the caller must push a
 * placeholder first. A code with no case prints a message and returns false.
 */
package com.elrivan.MkII.VM;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

public class TestPlugIn implements SystemCallHandler {

	/**
	 * Static and shared by every instance; each date call sets its time again before reading a
	 * field.
	 */
	private static Calendar calendar = Calendar.getInstance();
	private static java.util.Random random = new java.util.Random();
	private static Runtime runtime = Runtime.getRuntime();

	private GameCanvas canvas;

	TestPlugIn(GameCanvas _canvas) {
		canvas = _canvas;
	}
	
	public boolean handle(BytecodeInterpreter vm, int code) {
		boolean handled = true;
					
		int i1,i2,i3,i4,i5,i6;
		String s1,s2;
		
		switch(code) {
			
			case 0:
				// Do nothing!
				break;
			case 2:
				// Debug print of a string
				System.out.println("TestPlugIn> " + BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp]);
				break;
			case 3:
				// Debug print of an integer
				System.out.println("TestPlugIn> " + BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp]);
				break;
			case 4:
				System.out.println("TestPlugIn> " + BytecodeInterpreter.longStack[--BytecodeInterpreter.longSp]);
				break;
			case 5:
				// Clear the drawing buffer to white
				canvas.drawGraphics.setColor(0xffffff);
				// Fills the whole canvas area, then sets black so later drawing starts in black.
				canvas.drawGraphics.fillRect(0,0,canvas.getWidth(),canvas.getHeight());
				canvas.drawGraphics.setColor(0x000000);
				break;
			case 6:
				// Pops blue, green, red; MIDP setColor throws IllegalArgumentException for any
				// part outside 0 to 255.
				i3 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				canvas.drawGraphics.setColor(i1,i2,i3);
				break;
			case 7:
				i4 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i3 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				canvas.drawGraphics.drawLine(i1,i2,i3,i4);
				break;
			case 8:
				// Only requests a repaint; compositing in paint happens later on the UI thread.
				canvas.repaint();
				break;
			case 9:
				// Arguments in call order: x, y, width, height.
				i4 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i3 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				canvas.drawGraphics.fillRect(i1,i2,i3,i4);
				break;
			case 10:
				i4 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i3 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				canvas.drawGraphics.drawRect(i1,i2,i3,i4);
				break;
			case 11:
				// x, y, width, height, then the corner arc width and height.
				i6 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i5 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i4 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i3 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				canvas.drawGraphics.fillRoundRect(i1,i2,i3,i4,i5,i6);
				break;
			case 12:
				i6 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i5 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i4 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i3 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				canvas.drawGraphics.drawRoundRect(i1,i2,i3,i4,i5,i6);
				break;
			case 13:
				// x, y, width, height, then start angle and arc angle in degrees.
				i6 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i5 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i4 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i3 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				canvas.drawGraphics.fillArc(i1,i2,i3,i4,i5,i6);
				break;
			case 14:
				i6 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i5 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i4 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i3 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				canvas.drawGraphics.drawArc(i1,i2,i3,i4,i5,i6);
				break;
			case 15:
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				// The text comes from the object stack, so it pops separately from its two
				// coordinates.
				canvas.drawGraphics.drawString(s1,i1,i2,Graphics.LEFT | Graphics.TOP);
				break;
			case 16:
				// Source x, y, width, height, then destination x, y, as drawScrolled expects.
				i6 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i5 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i4 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i3 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				canvas.drawScrolled(i1,i2,i3,i4,i5,i6);
				break;
			case 17:
				// The second string is the resource file, the first the name it is stored under.
				s2 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				canvas.loadImage(s1,s2);
				break;
			case 18:
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				// An unknown name pushes 0.
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.imageWidth(s1);
				break;
			case 19:
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.imageHeight(s1);
				break;
			case 20:
				i4 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i3 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				canvas.captureImage(s1,i1,i2,i3,i4);
				break;
			case 21:
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				canvas.drawImageAt(s1,i1,i2);
				break;
			case 22:
				s2 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				// Sprite name, then image name; an unknown image throws RuntimeException out of
				// handle.
				canvas.setSpriteImage(s1,s2);
				break;							
			case 23:
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				canvas.setSpritePosition(s1,i1,i2);
				break;
			case 24:
				s2 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				// Pushes 1 on overlap, 0 otherwise; an unknown sprite throws.
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.spritesCollide(s1,s2);
				break;
			case 25:
				// Drops the placeholder so the result takes its slot and intSp ends where it
				// began.
				BytecodeInterpreter.intSp--;
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.getWidth();
				break;
			case 26:
				BytecodeInterpreter.intSp--;
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.getHeight();
				break;
			case 27:
				// Days since the epoch
				BytecodeInterpreter.intSp--;
				// 86400000 is milliseconds per day; the long division truncates to whole days.
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = (int)(System.currentTimeMillis() / 86400000L);
				break;
			case 28:
				// Milliseconds into the current day
				BytecodeInterpreter.intSp--;
				// The remainder; together with code 27 it splits the current time into two ints,
				// since the full millisecond count does not fit in an int.
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = (int)(System.currentTimeMillis() % 86400000L);
				break;
			case 29:
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				// The L keeps the product long: in int, 25 * 86400000 = 2,160,000,000 would pass
				// the int maximum; e.g. i1=1, i2=3600000 gives 90000000 ms, read in the calendar's
				// default time zone.
				calendar.setTime(new java.util.Date(i1 * 86400000L + i2));
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = calendar.get(Calendar.YEAR);
				break;
			case 30:
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				calendar.setTime(new java.util.Date(i1 * 86400000L + i2));
				// Calendar months start at 0, so adding 1 gives 1 to 12.
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = calendar.get(Calendar.MONTH) + 1;
				break;
			case 31:
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				calendar.setTime(new java.util.Date(i1 * 86400000L + i2));
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = calendar.get(Calendar.DAY_OF_MONTH);
				break;
			case 32:
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				calendar.setTime(new java.util.Date(i1 * 86400000L + i2));
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = calendar.get(Calendar.HOUR_OF_DAY);
				break;
			case 33:
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				calendar.setTime(new java.util.Date(i1 * 86400000L + i2));
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = calendar.get(Calendar.MINUTE);
				break;
			case 34:
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				calendar.setTime(new java.util.Date(i1 * 86400000L + i2));
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = calendar.get(Calendar.SECOND);
				break;
			case 35:
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				calendar.setTime(new java.util.Date(i1 * 86400000L + i2));
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = calendar.get(Calendar.MILLISECOND);
				break;
			case 36:
				// Sleep for the given milliseconds, or yield if not positive
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				// Zero and negative values both just yield.
				if(i1 > 0) {
					try {
						Thread.sleep(i1);
					} catch(InterruptedException e) {}
				} else {
					Thread.yield();
				}
				break;
			case 37:
				// Fire key
				BytecodeInterpreter.intSp--;
				// Pushes the bit's value, not 1: fire gives 16 when held, so tests should compare
				// with nonzero.
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.keyState & 0x0010;
				break;
			case 38:
				// Up key
				BytecodeInterpreter.intSp--;
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.keyState & 0x0001;
				break;
			case 39:
				// Down key
				BytecodeInterpreter.intSp--;
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.keyState & 0x0002;
				break;
			case 40:
				// Left key
				BytecodeInterpreter.intSp--;
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.keyState & 0x0004;
				break;
			case 41:
				// Right key
				BytecodeInterpreter.intSp--;
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.keyState & 0x0008;
				break;
			case 42:
				// Game A key
				BytecodeInterpreter.intSp--;
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.keyState & 0x0020;
				break;
			case 43:
				// Game B key
				BytecodeInterpreter.intSp--;
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.keyState & 0x0040;
				break;
			case 44:
				// Game C key
				BytecodeInterpreter.intSp--;
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.keyState & 0x0080;
				break;
			case 45:
				// Game D key
				BytecodeInterpreter.intSp--;
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.keyState & 0x0100;
				break;
			case 46:
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				// Width in pixels of the string in the canvas font.
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.font.stringWidth(s1);
				break;
			case 47:
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				// Pops the string and pushes the font's line height, the same for any string.
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = canvas.font.getHeight();
				break;
			case 48:
				// Left part of a string
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				// Left count: "HELLO" with 2 gives substring(0,2) "HE"; a count above the length
				// throws.
				BytecodeInterpreter.objStack[BytecodeInterpreter.objSp++] = s1.substring(0,i2);
				break;
			case 50:
				// Right part of a string
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				// "HELLO" with 2 gives substring(3) "LO".
				BytecodeInterpreter.objStack[BytecodeInterpreter.objSp++] = s1.substring(s1.length() - i2);
				break;
			case 49:
				// Middle part of a string, 1-based start
				i2 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				// Start made 0-based: "HELLO", 2, 3 gives i1=1 and substring(1,4) "ELL".
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp] - 1;
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				BytecodeInterpreter.objStack[BytecodeInterpreter.objSp++] = s1.substring(i1, i1 + i2);
				break;
			case 51:
				char[] chr = new char[1];
				// The cast keeps the low 16 bits as the character code.
				chr[0] = (char)BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				BytecodeInterpreter.objStack[BytecodeInterpreter.objSp++] = new String(chr);
				break;
			case 52:
				i1 = BytecodeInterpreter.intStack[--BytecodeInterpreter.intSp];
				BytecodeInterpreter.objStack[BytecodeInterpreter.objSp++] = Integer.toString(i1);
				break;
			case 53:
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = s1.length();
				break;
			case 54:
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				// Code of the first character; an empty string throws
				// StringIndexOutOfBoundsException.
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = s1.charAt(0);
				break;
			case 55:
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				s1 = s1.trim();
				try {
					// Text that is not a whole decimal int, e.g. "3.5" or empty, yields 0.
					i1 = Integer.parseInt(s1);
				} catch(NumberFormatException e) {
					i1 = 0;
				}
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = i1;
				break;
			case 56:
				s1 = (String)BytecodeInterpreter.objStack[--BytecodeInterpreter.objSp];
				s2 = System.getProperty(s1);
				// A missing property becomes the empty string, so the program never gets null.
				if(s2 == null) s2 = "";
				BytecodeInterpreter.objStack[BytecodeInterpreter.objSp++] = s2;
				break;
			case 57:
				BytecodeInterpreter.intSp--;
				// Any int, negatives included.
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = random.nextInt();
				break;
			case 58:
				BytecodeInterpreter.intSp--;
				// Midlet.display is the static set in the Midlet constructor.
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = Midlet.display.isColor() ? 1 : 0;
				break;
			case 59:
				BytecodeInterpreter.intSp--;
				BytecodeInterpreter.intStack[BytecodeInterpreter.intSp++] = Midlet.display.numColors();
				break;
			default:
				// The stacks are left untouched and handle returns false to its caller.
				System.out.println("TestPlugIn>Bad System Call: " + code);
				handled = false;
				break;
		}
		
		return handled;
	}

}
