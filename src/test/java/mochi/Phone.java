package mochi;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The phone for the tests: runs the MIDlet in MicroEmulator's headless mode in this JVM, and acts
 * and looks as the player does.
 */
class Phone {
	static final int HIT = 0, READY = 1, WAIT = 2, NEUTRAL = 3;

	static void start() throws Exception {
		if (MochiApp.midlet != null) return;
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
				"--rms", "memory", "--appclassloader", "system", "mochi.MochiApp"});
		waitFor(() -> MochiApp.gameCanvas != null && command(MochiApp.gameCanvas, "ﾗﾝｷﾝｸﾞ") != null);
	}

	static Displayable current() {
		return Display.getDisplay(MochiApp.midlet).getCurrent();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** The command of that label that the screen offers now, or null. */
	static Command command(Displayable d, String label) {
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			for (Object c : (List<?>) m.invoke(d))
				if (((Command) c).getLabel().equals(label)) return (Command) c;
			return null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for the current screen to offer the command, then chooses it there. */
	static void choose(String label) throws InterruptedException {
		waitFor(() -> current() != null && command(current(), label) != null);
		Displayable d = current();
		((CommandListener) d).commandAction(command(d, label), d);
	}

	static void press(int gameAction) {
		MochiApp.gameCanvas.keyPressed(MochiApp.gameCanvas.getKeyCode(gameAction));
	}

	/** Back to the title from wherever the last test left the game. */
	static void toTitle() throws InterruptedException {
		Display.getDisplay(MochiApp.midlet).setCurrent(MochiApp.gameCanvas);
		waitFor(() -> current() == MochiApp.gameCanvas);
		waitFor(() -> pixels(0x646464) < 1000); // the ranking's title bar is gone
		waitFor(() -> command(MochiApp.gameCanvas, "ﾗﾝｷﾝｸﾞ") != null || command(MochiApp.gameCanvas, "終了") != null);
		if (command(MochiApp.gameCanvas, "終了") != null) choose("終了");
	}

	/** Starts a game from the title and waits until the rabbits move. */
	static GameCanvas play() throws InterruptedException {
		press(Canvas.FIRE);
		waitFor(() -> MochiApp.gameCanvas.usaT.status() == WAIT);
		return MochiApp.gameCanvas;
	}

	/** Waits for the pounder's next strike, then presses the key (0: none). */
	static void atStrike(int gameAction) throws InterruptedException {
		waitFor(() -> MochiApp.gameCanvas.usaT.status() != HIT);
		waitFor(() -> MochiApp.gameCanvas.usaT.status() == HIT);
		if (gameAction != 0) press(gameAction);
	}

	/** Both rabbits' state, to see whether they move. */
	static String rabbits(GameCanvas gc) {
		return gc.usaT.m_stat + "/" + gc.usaT.m_nextcnt + "/" + gc.usaT.m_score + " " + gc.usaK.m_stat + "/"
				+ gc.usaK.m_nextcnt;
	}

	/** How many pixels of this colour the phone's screen shows. */
	static int pixels(int rgb) {
		Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		if (screen == null) return 0;
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		int n = 0;
		for (int p : pixels) if ((p & 0xffffff) == rgb) n++;
		return n;
	}

	/** Replaces the stored high scores with these "score,name" records. */
	static void store(String... records) throws Exception {
		try {
			RecordStore.deleteRecordStore("HiScores");
		} catch (Exception e) {
		}
		RecordStore rs = RecordStore.openRecordStore("HiScores", true);
		for (String r : records) rs.addRecord(r.getBytes(), 0, r.length());
		rs.closeRecordStore();
	}

	/** The stored high scores in the order they were written. */
	static List<String> stored() throws Exception {
		// The ranking's paint opens and closes the same store: read again if it closed it meanwhile.
		while (true) {
			try {
				RecordStore rs = RecordStore.openRecordStore("HiScores", true);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				int[] ids = new int[re.numRecords()];
				for (int i = 0; i < ids.length; i++) ids[i] = re.nextRecordId();
				Arrays.sort(ids);
				List<String> records = new ArrayList<>();
				for (int id : ids) records.add(new String(rs.getRecord(id)));
				rs.closeRecordStore();
				return records;
			} catch (RecordStoreNotOpenException e) {
				Thread.sleep(10);
			}
		}
	}
}
