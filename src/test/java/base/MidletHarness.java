package base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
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
 * Starts the real MIDlet in MicroEmulator 2.0.4 in-process, as org.microemu.app.Headless does
 * (--rms memory --appclassloader system, java.awt.headless), on the 240x320 "large" device, with
 * src/main/jad/zoo.jad as --propertiesjad so getAppProperty sees GameLinkEnabled and the
 * SG_BUYURL_GAME1_* links. The emulator's Common is subclassed to record platformRequest URLs
 * ({@link #lastUrl}) and notifyDestroyed ({@link #destroyed}).
 * <p>
 * Frames are stepped by the test: after start (and after every frame) the MIDlet's frame thread is
 * stopped and joined, and the canvas is taken off the display so that no emulator paint runs
 * drawScene concurrently; {@link #frame()} calls {@code screen.drawScene} on an offscreen
 * 240x320 image, and fails (AssertionError) when drawScene caught and printed an exception.
 * {@link #press(int)} is keyPressed, one frame, keyReleased. Keys: {@link #UP} .. {@link #FIRE} are
 * the device's codes for the game actions, soft keys -6 (left, OK) and -7 (right, back).
 * <p>
 * Every non-final static field of the classes in base and base.ui is put back to its value from
 * before the first start on each {@link #start()}, so every test begins like a fresh launch.
 * {@link #restart()} launches a new MIDlet over the same in-memory RMS (a later run).
 * <pre>
 *   MidletHarness h = MidletHarness.start();     // first run: state 14
 *   h.press(h.DOWN); h.press(h.FIRE); h.frames(5);
 *   h = h.restart();                             // later run: reads record 1 of "zoo1_19"
 * </pre>
 */
public class MidletHarness {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5;
    public static final String JAD = "src/main/jad/zoo.jad";
    private static Map<Field, Object> statics;

    public int UP, DOWN, LEFT, RIGHT, FIRE;
    public gameMIDlet midlet;
    public GameScreen screen;
    /** The offscreen 240x320 image that {@link #frame()} draws into, and its Graphics. */
    public Image image;
    public Graphics g;
    /** Last URL given to MIDlet.platformRequest, null if none. */
    public String lastUrl;
    /** Set when the MIDlet called notifyDestroyed. */
    public boolean destroyed;
    private RecordStoreManager rms;

    /** A fresh launch with an empty in-memory RMS (a first run). */
    public static MidletHarness start() {
        return launch(null);
    }

    /** A new launch (fresh statics, new MIDlet) that keeps this run's RMS. */
    public MidletHarness restart() {
        stop();
        return launch(rms);
    }

    private static MidletHarness launch(RecordStoreManager rms) {
        MidletHarness h = new MidletHarness();
        h.rms = rms;
        h.boot();
        return h;
    }

    private void boot() {
        // without this, startMidlet would destroy the previous MIDlet (destroyApp sleeps 200 ms)
        MIDletBridge.clear();
        Common emu = new Common(context()) {
            public void notifyDestroyed(MIDletContext c) {
                destroyed = true;
            }
        };
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "base.gameMIDlet", "--propertiesjad", new File(JAD).getAbsolutePath()));
        emu.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (rms == null) {
            rms = emu.getRecordStoreManager();
        } else {
            emu.setRecordStoreManager(rms);
        }
        resetStatics();
        emu.initMIDlet(true);
        midlet = (gameMIDlet) MIDletBridge.getCurrentMIDlet();
        screen = (GameScreen) get(midlet, "canvas");
        image = Image.createImage(240, 320);
        g = image.getGraphics();
        UP = screen.getKeyCode(Canvas.UP);
        DOWN = screen.getKeyCode(Canvas.DOWN);
        LEFT = screen.getKeyCode(Canvas.LEFT);
        RIGHT = screen.getKeyCode(Canvas.RIGHT);
        FIRE = screen.getKeyCode(Canvas.FIRE);
        halt();
    }

    private EmulatorContext context() {
        return new EmulatorContext() {
            DisplayComponent dc = new NoUiDisplayComponent();
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return dc;
            }

            public InputMethod getDeviceInputMethod() {
                return im;
            }

            public DeviceDisplay getDeviceDisplay() {
                return dd;
            }

            public FontManager getDeviceFontManager() {
                return fm;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                lastUrl = url;
                return false;
            }
        };
    }

    /** Stops the MIDlet's frame thread (if one runs), waits for it, and hides the canvas. */
    public void halt() {
        join();
        // setCurrent is queued: wait until the placeholder is shown (after any queued canvas show)
        Display d = Display.getDisplay(midlet);
        Form f = new Form("");
        d.setCurrent(f);
        for (int i = 0; i < 200 && d.getCurrent() != f; i++) {
            sleep(10);
        }
        GameScreen.running = true;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** One frame: drawScene on the offscreen image; a thread the frame (re)started is stopped. */
    public void frame() {
        // drawScene catches every exception and prints it to System.out: such a frame fails here
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            screen.drawScene(g);
        } finally {
            System.setOut(out);
        }
        if (get(screen, "gameThread") != null) {
            halt();
        }
        String s = printed.toString();
        out.print(s);
        if (s.contains("Exception") || s.contains("Error")) {
            throw new AssertionError("drawScene in state " + GameScreen.state + ": " + s.trim());
        }
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** keyPressed, one frame, keyReleased. */
    public void press(int keyCode) {
        screen.keyPressed(keyCode);
        frame();
        screen.keyReleased(keyCode);
    }

    /** Stops the frame thread for good (the MIDlet object is left as it is). */
    public void stop() {
        join();
        GameScreen.running = false;
    }

    private void join() {
        Thread t = (Thread) get(screen, "gameThread");
        if (t != null) {
            screen.stopThread();
            try {
                t.join(2000);
            } catch (InterruptedException e) {
            }
        }
    }

    /** The ARGB pixels of a region of the last frame. */
    public int[] pixels(int x, int y, int w, int h) {
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, x, y, w, h);
        return px;
    }

    /** Record 1 of "zoo1_19", or null. */
    public byte[] record() {
        try {
            RecordStore rs = RecordStore.openRecordStore(GameScreen.recordStoreName, false);
            byte[] r = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            rs.closeRecordStore();
            return r;
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes record 1 of "zoo1_19" (read by the next {@link #restart()}). */
    public void putRecord(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(GameScreen.recordStoreName, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /** A private field of an object (or, with a Class, a static one). */
    public static Object get(Object o, String name) {
        try {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object o, String name, Object value) {
        try {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(o instanceof Class ? null : o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void resetStatics() {
        try {
            if (statics == null) {
                statics = new HashMap<Field, Object>();
                File root = new File(GameScreen.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                collect(root, new File(root, "base"));
            }
            for (Map.Entry<Field, Object> e : statics.entrySet()) {
                e.getKey().set(null, copy(e.getValue()));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void collect(File root, File dir) throws Exception {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                collect(root, f);
            } else if (f.getName().endsWith(".class")) {
                String n = root.toURI().relativize(f.toURI()).getPath();
                Class<?> c = Class.forName(n.substring(0, n.length() - 6).replace('/', '.'));
                for (Field fd : c.getDeclaredFields()) {
                    if (Modifier.isStatic(fd.getModifiers()) && !Modifier.isFinal(fd.getModifiers()) && !fd.isSynthetic()) {
                        fd.setAccessible(true);
                        statics.put(fd, copy(fd.get(null)));
                    }
                }
            }
        }
    }

    private static Object copy(Object v) {
        if (v == null || !v.getClass().isArray()) {
            return v;
        }
        int n = Array.getLength(v);
        Object c = Array.newInstance(v.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) {
            Array.set(c, i, copy(Array.get(v, i)));
        }
        return c;
    }
}
