import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's window-less host and drives its screens
 * directly. Hold the ScreenManager's lock while driving: the game loop then waits.
 */
final class Phone {

	static ScreenManager start() throws Exception {
		// The descriptor is a temporary file deleted when the JVM exits.
		File jad = File.createTempFile("ghostpub", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-Name: The Ghost Pub\nMIDlet-Version: 1.0.0\n");
		out.close();
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "240",
			"--propertiesjad", jad.getPath(), "GhostPub"});
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Waits up to 5 s for the MIDlet to set its canvas.
		for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
			Thread.sleep(50);
		}
		return (ScreenManager) display.getCurrent();
	}

	static void update(ScreenManager game, int times) {
		for (int i = 0; i < times; i++) {
			// Calls update directly, without the loop's 100 ms pacing and without repainting.
			game.screens[game.getCurrentScreen()].update();
		}
	}

	/** Paints the current screen on a 240x240 image, as the phone would. */
	static void paint(ScreenManager game) {
		game.paint(Image.createImage(240, 240).getGraphics());
	}

	static Object get(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared on the owner's exact class, not inherited
		// ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
