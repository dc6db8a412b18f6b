/*
 * Runs MobileDisco inside MicroEmulator's headless emulator and checks what reaches the phone's
 * screen and the emulator's message log. start builds the emulator from a JAD, registers this
 * class as a repaint listener and launches the MIDlet. After each repaint, the listener records
 * two pixel colours into frames and greys the screen image, so each recorded frame holds only what
 * that paint drew. Tests drive the splash and Get More Games canvases with key and pointer calls,
 * and use await to poll for results that other threads produce. The After method stops the loops
 * of opened canvases and ends the MIDlet if it is still running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;

import com.basic.mobiledisco.MobileDisco;

/**
 * Drives MobileDisco as the phone joins it: MicroEmulator's Headless starts the MIDlet with the
 * suite's JAD, and the tests press keys, tap and paint on the screens it shows.
 */
public class MobileDiscoTest implements DisplayRepaintListener {
	/**
	 * Tests append the JAD's URL to this prefix and look for the whole string in messages, which
	 * shows the MIDlet asked the phone to open that URL.
	 */
	private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
	private static final int GREY = 0x808080;
	/**
	 * The list is synchronized because emulator threads may add to it while a test reads it, and
	 * static because one listener serves every test; start clears it for each launch.
	 */
	private static final List<String> messages = Collections.synchronizedList(new ArrayList<>());
	static {
		// The listener is registered once per JVM and keeps only each message's text.
		Message.addListener((level, title, text, throwable) -> messages.add(text));
	}
	private DisplayComponent screen;
	/** Centre and top-left colours of each paint on the phone's screen. */
	private final List<int[]> frames = Collections.synchronizedList(new ArrayList<>());
	private MobileDisco midlet;
	/** Get More Games screens opened; their loop threads outlive an ended MIDlet here, not on a phone. */
	private final List<LoopCanvas> opened = new ArrayList<>();

	/**
	 * Starts the MIDlet as Headless.main does, with a listener on the phone's screen.
	 */
	private SplashCanvas start(String jad) throws Exception {
		messages.clear();
		// Headless keeps its Common in a private field, so reflection is used to reach it. The
		// parameters match what main would pass: an in-memory record store, the system class
		// loader and the given JAD file.
		Common emulator = (Common) field(new Headless(), "emulator");
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, MobileDisco.class.getName())),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// The display component is private inside the device display's context, so reflection
		// reaches it there.
		screen = ((EmulatorContext) field(DeviceFactory.getDevice().getDeviceDisplay(), "context")).getDisplayComponent();
		// Removing before adding keeps a single registration when one test launches the MIDlet
		// twice, as tapsHitTheButtonsEdgesIncluded does. Without it, each repaint would be
		// recorded twice.
		screen.removeDisplayRepaintListener(this);
		screen.addDisplayRepaintListener(this);
		// The image may not exist before the first launch. When it does exist, greying it wipes
		// what an earlier MIDlet left on it.
		if (screen.getDisplayImage() != null)
			blank(screen.getDisplayImage());
		emulator.initMIDlet(true);
		// current uses this MIDlet for its Display lookups.
		midlet = (MobileDisco) MIDletBridge.getCurrentMIDlet();
		return (SplashCanvas) current(SplashCanvas.class);
	}

	private GetMoreGamesCanvas openGetMoreGames() throws Exception {
		SplashCanvas splash = start("MobileDisco.jad");
		// The first key ends the intro; pound then opens Get More Games.
		splash.keyPressed(Canvas.KEY_NUM1);
		splash.keyPressed(Canvas.KEY_POUND);
		// The canvas is kept in opened so end can stop its loop.
		opened.add((LoopCanvas) current(GetMoreGamesCanvas.class));
		return (GetMoreGamesCanvas) opened.get(opened.size() - 1);
	}

	private Displayable current(Class<?> type) throws InterruptedException {
		// The test fails if a screen of that type is not shown within await's limit.
		assertTrue(await(() -> type.isInstance(Display.getDisplay(midlet).getCurrent())));
		return Display.getDisplay(midlet).getCurrent();
	}

	private boolean ended() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/**
	 * Polls every 10 ms up to 1000 times, about ten seconds in all. The final check after the loop
	 * returns the state at the end of the wait.
	 */
	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		return condition.getAsBoolean();
	}

	/**
	 * getDeclaredField looks only in the object's own class, so the field must be declared there
	 * and not in a superclass.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static int rgb(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off alpha so results compare against plain 0xRRGGBB values.
		return rgb[0] & 0xFFFFFF;
	}

	public void repaintInvoked(MutableImage image) {
		// Tests read index 0 as the centre pixel and index 1 as the top-left pixel.
		frames.add(new int[] { rgb(image, image.getWidth() / 2, image.getHeight() / 2), rgb(image, 0, 0) });
		blank(image);
	}

	/** Greys the phone's screen, so that the next frame shows only what its own paint draws. */
	private static void blank(Image screen) {
		Graphics g = screen.getGraphics();
		g.setColor(GREY);
		g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
	}

	@After
	public void end() {
		// Nothing needs cleaning up when a test never launched the MIDlet.
		if (midlet == null)
			return;
		screen.removeDisplayRepaintListener(this);
		for (LoopCanvas canvas : opened)
			canvas.running = false;
		// Skipped when the test already ended the MIDlet through a canvas.
		if (!ended())
			midlet.exitMIDlet();
	}

	@Test
	public void splashShowsLogoAtThirdPaintAndStartsMusic() throws Exception {
		SplashCanvas splash = start("MobileDisco.jad");
		// Three paints are enough here: the first two come before the logo and the third shows it.
		assertTrue(await(() -> frames.size() >= 3));
		assertEquals(Player.STARTED, ((Player) field(splash, "player")).getState());
		assertNotEquals(0, frames.get(0)[1]);
		assertNotEquals(0, frames.get(1)[1]);
		assertEquals(0xFFFFFF, frames.get(2)[0]);
		assertEquals(0, frames.get(2)[1]);
	}

	/** A colour whose components are 0 or 240, not all 0, such as a flash paints. */
	private static boolean flash(int colour) {
		// Black is excluded here because it would pass the per-component check below.
		boolean flash = colour != 0;
		for (int shift = 0; shift <= 16; shift += 8)
			flash &= (colour >> shift & 0xFF) % 240 == 0;
		return flash;
	}

	@Test
	public void discoFlashesEvery11thPaintAfterTheIntroAndFades() throws Exception {
		start("MobileDisco.jad");
		// Index 92 is the paint after the second flash (80 + 11 + 1), so 93 frames are needed.
		assertTrue(await(() -> frames.size() >= 93));
		int first = 0;
		while (!flash(frames.get(first)[0]))
			first++;
		// After 70 intro paints, the first flash comes 10 paints later, at index 80.
		assertEquals(70 + 10, first);
		for (int flash = first; flash <= first + 11; flash += 11) {
			int colour = frames.get(flash)[0], faded = 0;
			assertTrue(flash(colour));
			// Each 240 component must read 220 on the next paint, so 0xF000F0 should fade to
			// 0xDC00DC.
			for (int shift = 0; shift <= 16; shift += 8)
				if ((colour >> shift & 0xFF) == 240)
					faded |= 220 << shift;
			assertEquals(faded, frames.get(flash + 1)[0]);
		}
	}

	@Test
	public void keyDuringIntroSkipsIt() throws Exception {
		SplashCanvas splash = start("MobileDisco.jad");
		// The test paints into its own image, so the timer's repaints of the real screen cannot
		// change the result.
		Image screen = Image.createImage(splash.getWidth(), splash.getHeight());
		CountDownLatch painted = new CountDownLatch(1);
		// callSerially runs the key and the paint together on the event thread, so the paint sees
		// the state the key left.
		Display.getDisplay(midlet).callSerially(() -> {
			splash.keyPressed(Canvas.KEY_NUM5);
			splash.paint(screen.getGraphics());
			painted.countDown();
		});
		assertTrue(painted.await(5, TimeUnit.SECONDS));
		// An intro paint leaves the white image or draws the logo; a disco paint fills it.
		assertEquals(0, rgb(screen, screen.getWidth() / 2, screen.getHeight() / 2));
		assertSame(splash, Display.getDisplay(midlet).getCurrent());
		assertFalse(ended());
	}

	@Test
	public void poundAfterIntroStopsTimerAndOpensGetMoreGames() throws Exception {
		// The en-GB locale should select the English image.
		System.setProperty("microedition.locale", "en-GB");
		GetMoreGamesCanvas moreGames = openGetMoreGames();
		assertEquals("/gmg_en.png", moreGames.imagePath);
		// Scheduling on a cancelled java.util.Timer throws IllegalStateException, so reaching fail
		// means the timer was still running.
		try {
			((Timer) field(midlet, "timer")).schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void localePicksTheImage() throws Exception {
		SplashCanvas splash = start("MobileDisco.jad");
		splash.keyPressed(Canvas.KEY_NUM1);
		// Only the language matters: de and fr get their own images, while es, a one-letter code
		// and a missing locale fall back to English.
		String[][] cases = { { "de-DE", "/gmg_de.png" }, { "fr", "/gmg_fr.png" }, { "es-ES", "/gmg_en.png" }, { "d", "/gmg_en.png" }, { null, "/gmg_en.png" } };
		for (String[] locale : cases) {
			if (locale[0] == null)
				System.clearProperty("microedition.locale");
			else
				System.setProperty("microedition.locale", locale[0]);
			// Each pound opens a new screen. Waiting for a different Displayable keeps the test
			// from reading the previous case's canvas.
			Displayable before = Display.getDisplay(midlet).getCurrent();
			splash.keyPressed(Canvas.KEY_POUND);
			assertTrue(await(() -> Display.getDisplay(midlet).getCurrent() != before));
			// The locale is the assertion message, so a failure names its case.
			assertEquals(locale[0], locale[1], ((GetMoreGamesCanvas) current(GetMoreGamesCanvas.class)).imagePath);
		}
	}

	@Test
	public void withoutUrlPoundEndsTheMIDlet() throws Exception {
		// The three cases are a JAD without the key, one whose value is only spaces, and one whose
		// value is GMGL. In each, pound must end the MIDlet.
		for (String property : new String[] { "", "Basic-Get-More-URL:  \n", "Basic-Get-More-URL: GMGL\n" }) {
			// Each case writes its own temporary JAD, holding only the MIDlet name and that
			// property.
			File jad = File.createTempFile("rule", ".jad");
			jad.deleteOnExit();
			Files.write(jad.toPath(), ("MIDlet-Name: MobileDisco\n" + property).getBytes());
			SplashCanvas splash = start(jad.getPath());
			splash.keyPressed(Canvas.KEY_NUM1);
			splash.keyPressed(Canvas.KEY_POUND);
			assertTrue(property, await(this::ended));
		}
	}

	/** Paints the screen after the loop thread has had time to set the frames. */
	private static Image paint(GetMoreGamesCanvas moreGames) throws InterruptedException {
		Thread.sleep(200);
		Image screen = Image.createImage(moreGames.getWidth(), moreGames.getHeight());
		moreGames.paint(screen.getGraphics());
		return screen;
	}

	@Test
	public void directionKeyTogglesTheButtons() throws Exception {
		GetMoreGamesCanvas moreGames = openGetMoreGames();
		// The rows just above and just below the centre fall on the Go and Exit buttons.
		int x = moreGames.getWidth() / 2, go = moreGames.getHeight() / 2 - 1, exit = moreGames.getHeight() / 2 + 1;
		// The placeholder sheet's frames: 0 Go 0x006000, 1 Go selected 0x00F000, 2 Exit 0x600000,
		// 3 Exit selected 0xF00000.
		Image screen = paint(moreGames);
		assertEquals(0x00F000, rgb(screen, x, go));
		assertEquals(0x600000, rgb(screen, x, exit));
		// getKeyCode maps the game action to this device's key, and DOWN moves the selection from
		// Go to Exit.
		moreGames.keyPressed(moreGames.getKeyCode(Canvas.DOWN));
		screen = paint(moreGames);
		assertEquals(0x006000, rgb(screen, x, go));
		assertEquals(0xF00000, rgb(screen, x, exit));
	}

	@Test
	public void fireOnGoHandsTheUrlToThePhoneAndEnds() throws Exception {
		GetMoreGamesCanvas moreGames = openGetMoreGames();
		String url = midlet.getAppProperty("Basic-Get-More-URL");
		// Go is selected when the screen opens, so FIRE hands its URL to the phone.
		moreGames.keyPressed(moreGames.getKeyCode(Canvas.FIRE));
		assertTrue(await(() -> messages.contains(REQUEST + url)));
		assertTrue(ended());
	}

	@Test
	public void fireOnExitEnds() throws Exception {
		GetMoreGamesCanvas moreGames = openGetMoreGames();
		// LEFT toggles the selection to Exit, just as DOWN does.
		moreGames.keyPressed(moreGames.getKeyCode(Canvas.LEFT));
		moreGames.keyPressed(moreGames.getKeyCode(Canvas.FIRE));
		assertTrue(await(this::ended));
		// The short wait lets any late URL request reach the log, so an empty log shows Exit
		// requested none.
		Thread.sleep(100);
		assertTrue(messages.isEmpty());
	}

	@Test
	public void tapsHitTheButtonsEdgesIncluded() throws Exception {
		GetMoreGamesCanvas moreGames = openGetMoreGames();
		Image sheet = Image.createImage(moreGames.imagePath);
		// The sheet holds four frames side by side, so each button is a quarter of its width wide
		// and centred. Go spans one sheet height above the centre row and Exit one below.
		int left = (moreGames.getWidth() - sheet.getWidth() / 4) / 2, right = left + sheet.getWidth() / 4;
		int top = moreGames.getHeight() / 2 - sheet.getHeight(), bottom = moreGames.getHeight() / 2 + sheet.getHeight();
		paint(moreGames);
		// These taps land one pixel outside each outer edge of the buttons, and none of them may
		// act.
		int[][] off = { { left - 1, top }, { right + 1, bottom }, { left, top - 1 }, { right, bottom + 1 } };
		for (int[] tap : off)
			moreGames.pointerPressed(tap[0], tap[1]);
		assertFalse(ended());
		// The bottom-right corner lies on Exit, which shows that edges count as inside.
		moreGames.pointerPressed(right, bottom);
		assertTrue(await(this::ended));
		Thread.sleep(100);
		assertTrue(messages.isEmpty());
		// This second launch in the same test relies on start re-registering the listener.
		moreGames = openGetMoreGames();
		String url = midlet.getAppProperty("Basic-Get-More-URL");
		paint(moreGames);
		moreGames.pointerPressed(left, top);
		assertTrue(await(() -> messages.contains(REQUEST + url)));
		assertTrue(ended());
	}

	@Test
	public void colourComponentsAreOnly0And240() {
		RandomColorSource source = new RandomColorSource();
		HashSet<Integer> components = new HashSet<>();
		// With 1000 draws, both values are all but certain to appear, and the set must hold
		// exactly 0 and 240.
		for (int i = 0; i < 1000; i++)
			components.add(source.nextComponent());
		assertEquals(new HashSet<>(Arrays.asList(0, 240)), components);
	}
}
