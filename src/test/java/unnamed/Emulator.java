package unnamed;

import Sablona.Main;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test support: MicroEmulator without a window inside the test JVM, as its Headless launcher sets
 * it up but with no MIDlet started. RMS is kept in memory; Image, Font and Canvas sizes come from
 * a plain 240x320 device. Call start() in @BeforeClass; calling it again does nothing.
 */
public class Emulator {

    /**
     * Set only after initParams returns. If set-up throws, the next call tries again.
     */
    private static boolean started;

    public static synchronized void start() {
        if (started) {
            return;
        }
        // Must be set before any AWT class loads, or a window system may be needed.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources come from the test classpath.
            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            // Refuses every platform request, so tests never open anything outside the JVM.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        // With memory RMS, records do not outlast the JVM. A 240x320 resizable device gives the
        // Canvas its size.
        List args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        args.add("--resizableDevice");
        args.add("240");
        args.add("320");
        new Common(context).initParams(args,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        started = true;
    }

    // The MIDlet as the emulator runs it: started, its splash, a key, then the main menu.
    public static synchronized Main startMidlet() throws Exception {
        start();
        // Only the first call starts the MIDlet. Later calls return the same Main, so test classes
        // share one game.
        if (Main.instance == null) {
            new Main().startApp();
            // Assumes the splash screen is shown first.
            SplashCanvas splash = (SplashCanvas) current(null);
            splash.keyPressed(Canvas.KEY_NUM5);
            // Waits for the splash to give way to the main menu.
            current(splash);
        }
        return Main.instance;
    }

    // Waits for the display to leave the given screen (setCurrent is queued).
    public static Displayable current(Displayable old) throws Exception {
        // Waits at most 100 x 20 ms = 2 s. After that it returns whatever is current, even the old
        // screen, so callers check the result.
        for (int i = 0; i < 100 && (Main.display.getCurrent() == null || Main.display.getCurrent() == old); i++) {
            Thread.sleep(20);
        }
        return Main.display.getCurrent();
    }
}
