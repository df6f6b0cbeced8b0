package com.elrivan.MkII;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Runs a part's MIDlet in MicroEmulator inside the test's JVM, as org.microemu.app.Headless starts
 * it, and reads what the MIDlet prints and shows.
 */
public class Emulator {

	private static final StringBuffer log = new StringBuffer();

	static {
		Logger.removeAllAppenders();
		Logger.setLocationEnabled(false);
		Logger.addAppender(event -> log.append(event.getMessage()).append('\n'));
	}

	/**
	 * Writes the program as Autorun.bas, and the resources, name and bytes in turn, to a new
	 * folder placed ahead of the part's classes on --appclasspath, and starts the MIDlet.
	 */
	public static void start(String midlet, byte[] autorun, Object... resources) throws IOException {
		File folder = Files.createTempDirectory("midlet").toFile();
		folder.deleteOnExit();
		write(new File(folder, "Autorun.bas"), autorun);
		for (int i = 0; i < resources.length; i += 2) {
			write(new File(folder, (String) resources[i]), (byte[]) resources[i + 1]);
		}
		log.setLength(0);
		Headless.main(new String[] { "--appclasspath", folder + File.pathSeparator + "target/classes", midlet });
	}

	private static void write(File file, byte[] bytes) throws IOException {
		Files.write(file.toPath(), bytes);
		file.deleteOnExit();
	}

	/**
	 * Waits up to ten seconds for the text to be logged, and returns the log so far.
	 */
	public static String waitFor(String text) throws InterruptedException {
		for (int i = 0; i < 200 && log.indexOf(text) < 0; i++) {
			Thread.sleep(50);
		}
		if (log.indexOf(text) < 0) {
			throw new AssertionError("no \"" + text + "\" in:\n" + log);
		}
		return log.toString();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Pauses the MIDlet and resumes it, as the platform does around a call or another app.
	 */
	public static void pauseAndResume() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
	}

	/**
	 * Waits up to ten seconds for the display to show a screen of the given type.
	 */
	public static Displayable waitForScreen(Class type) throws InterruptedException {
		for (int i = 0; i < 200 && !type.isInstance(display().getCurrent()); i++) {
			Thread.sleep(50);
		}
		if (!type.isInstance(display().getCurrent())) {
			throw new AssertionError("no " + type.getSimpleName() + " shown");
		}
		return display().getCurrent();
	}

	/**
	 * The canvas as painted, once it shows, pixel (x, y) as 0xRRGGBB.
	 */
	public static int pixel(int x, int y) throws InterruptedException {
		Displayable current = waitForScreen(Canvas.class);
		Image image = Image.createImage(current.getWidth(), current.getHeight());
		display().paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/**
	 * Asserts each {x, y, 0xRRGGBB} of the current screen as painted.
	 */
	public static void assertPixels(int[][] expected) throws InterruptedException {
		for (int[] point : expected) {
			assertEquals(point[0] + "," + point[1], point[2], pixel(point[0], point[1]));
		}
	}

	/**
	 * Presses the key of the game action on the canvas, once it shows, and returns the canvas.
	 */
	public static Canvas pressKey(int gameAction) throws InterruptedException {
		Canvas canvas = (Canvas) waitForScreen(Canvas.class);
		display().keyPressed(canvas.getKeyCode(gameAction));
		return canvas;
	}

	/**
	 * Opens the canvas's Exit list, answers No and sees the canvas again, then answers Yes and
	 * waits for the MIDlet to close.
	 */
	public static void exitNoThenYes() throws Exception {
		Displayable canvas = waitForScreen(Canvas.class);
		command("Exit");
		List list = (List) waitForScreen(List.class);
		assertEquals("Exit BASIC?", list.getTitle());
		assertEquals("No", list.getString(list.getSelectedIndex()));
		display().commandAction(List.SELECT_COMMAND, list);
		assertSame(canvas, waitForScreen(Canvas.class));
		command("Exit");
		waitForScreen(List.class);
		list.setSelectedIndex(1, true);
		display().commandAction(List.SELECT_COMMAND, list);
		waitFor("notifyDestroyed");
	}

	/**
	 * Selects the screen's command with the given label.
	 */
	public static void command(String label) throws Exception {
		Displayable current = display().getCurrent();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector) commands.invoke(current)) {
			if (((Command) command).getLabel().equals(label)) {
				display().commandAction((Command) command, current);
			}
		}
	}

	/**
	 * The lines a plug-in printed, after its "Name> " prefix, joined by commas.
	 */
	public static String printed(String log, String prefix) {
		StringBuilder lines = new StringBuilder();
		for (String line : log.split("\n")) {
			if (line.startsWith(prefix)) {
				lines.append(lines.length() > 0 ? "," : "").append(line.substring(prefix.length()));
			}
		}
		return lines.toString();
	}

	/**
	 * Assembles bytes: an Integer is one byte, a byte array itself, ":name" marks a label,
	 * "@name" is its address in two bytes, any other String is a length byte and its characters,
	 * and an Object array is its parts in turn.
	 */
	public static byte[] code(Object... nested) {
		java.util.List<Object> parts = new java.util.ArrayList<>();
		flatten(nested, parts);
		Map<String, Integer> labels = new HashMap<>();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int pass = 0; pass < 2; pass++) {
			out.reset();
			for (Object part : parts) {
				String text = part instanceof String ? (String) part : "";
				if (part instanceof Integer) {
					out.write((Integer) part);
				} else if (part instanceof byte[]) {
					out.write((byte[]) part, 0, ((byte[]) part).length);
				} else if (text.startsWith(":")) {
					labels.put(text.substring(1), out.size());
				} else if (text.startsWith("@")) {
					int at = labels.getOrDefault(text.substring(1), 0);
					out.write(at >> 8);
					out.write(at);
				} else {
					out.write(text.length());
					out.write(text.getBytes(StandardCharsets.ISO_8859_1), 0, text.length());
				}
			}
		}
		return out.toByteArray();
	}

	/**
	 * Big-endian ints, as the map and tile files hold them.
	 */
	public static byte[] ints(int... values) {
		ByteBuffer bytes = ByteBuffer.allocate(4 * values.length);
		for (int value : values) {
			bytes.putInt(value);
		}
		return bytes.array();
	}

	private static void flatten(Object[] nested, java.util.List<Object> parts) {
		for (Object part : nested) {
			if (part instanceof Object[]) {
				flatten((Object[]) part, parts);
			} else {
				parts.add(part);
			}
		}
	}

	/**
	 * A PNG strip of square tiles of the given side, one a colour, left to right.
	 */
	public static byte[] png(int side, int... colours) throws IOException {
		BufferedImage image = new BufferedImage(side * colours.length, side, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < colours.length; i++) {
			image.setRGB(i * side, 0, side, side, Collections.nCopies(side * side, colours[i]).stream()
					.mapToInt(Integer::intValue).toArray(), 0, side);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
