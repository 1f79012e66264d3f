import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test driver: starts the real Midlet under MicroEmu's Headless (one game per JVM), presses keys
 * and touches on its canvas and reads the game's static state through the MIDlet class loader.
 */
final class Game {
    static MIDlet midlet;
    static Object canvas;

    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Thread host = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "640", "360", "Midlet"}));
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && (midlet == null || canvas == null); i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
        }
    }

    static Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(String path) throws Exception {
        int dot = path.indexOf('.');
        Field f = type(path.substring(0, dot)).getDeclaredField(path.substring(dot + 1));
        f.setAccessible(true);
        return f;
    }

    /** A static field, "Class.field". */
    static Object get(String path) throws Exception {
        return field(path).get(null);
    }

    static int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    static int num(String path, int... index) throws Exception {
        Object o = get(path);
        for (int i : index) {
            o = Array.get(o, i);
        }
        return ((Number) o).intValue();
    }

    static void set(String path, Object value) throws Exception {
        Field f = field(path);
        Class<?> t = f.getType();
        if (value instanceof Integer && t != int.class && t != Integer.class) {
            int v = (Integer) value;
            value = t == byte.class ? (Object) (byte) v : t == short.class ? (Object) (short) v : value;
        }
        f.set(null, value);
    }

    /** A static method, "Class.method", chosen by name and argument count; ints fit byte/short parameters. */
    static Object call(String path, Object... args) throws Exception {
        int dot = path.indexOf('.');
        for (Method m : type(path.substring(0, dot)).getDeclaredMethods()) {
            if (m.getName().equals(path.substring(dot + 1)) && m.getParameterTypes().length == args.length) {
                Class<?>[] p = m.getParameterTypes();
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof Integer && p[i] == byte.class) {
                        args[i] = (byte) (int) (Integer) args[i];
                    } else if (args[i] instanceof Integer && p[i] == short.class) {
                        args[i] = (short) (int) (Integer) args[i];
                    }
                }
                m.setAccessible(true);
                return invoke(m, null, args);
            }
        }
        throw new NoSuchMethodException(path);
    }

    private static void onCanvas(String method, Object... args) throws Exception {
        Class<?>[] p = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            p[i] = int.class;
        }
        Method m = canvas.getClass().getMethod(method, p);
        invoke(m, canvas, args);
    }

    /** Presses and releases a key (MicroEmu key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys). */
    static void key(int code) throws Exception {
        onCanvas("keyPressed", code);
        Thread.sleep(120);
        onCanvas("keyReleased", code);
        Thread.sleep(120);
    }

    static void touch(int x, int y) throws Exception {
        onCanvas("pointerPressed", x, y);
        Thread.sleep(120);
        onCanvas("pointerReleased", x, y);
        Thread.sleep(120);
    }

    static int screen() throws Exception {
        return num("MainGameCanvas.currentScreen");
    }

    /** Waits up to ten seconds for the screen; returns the screen shown then. */
    static int waitScreen(int wanted) throws Exception {
        for (int i = 0; i < 200 && screen() != wanted; i++) {
            Thread.sleep(50);
        }
        return screen();
    }

    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** Up to the title menu (4), music on. */
    static void toTitle() throws Exception {
        start();
        waitScreen(3);
        key(-5); // music on
        waitScreen(4);
    }

    /** How many of the item the bag holds. */
    static int bagCount(int item) throws Exception {
        int n = 0;
        for (short[] row : (short[][]) get("ItemTables.bagSlots")) {
            n += row[0] == item ? row[1] : 0;
        }
        return n;
    }

    /** A new game on slot 0 by confirm keys, up to the map (10) after the entry script; random battles off (noemy). */
    static void toMap() throws Exception {
        start();
        set("MainGameCanvas.noemy", true);
        for (int i = 0; i < 200 && (screen() != 10 || (Boolean) get("MainGameCanvas.transitioning")); i++) {
            if (screen() != 10 && screen() != 7) {
                key(-5);
            }
            sleep(100);
        }
        sleep(300); // the map ignores keys for three ticks after a script
    }

    /** Method.invoke turns into generated accessors after 15 calls, which MicroEmu's MIDlet class loader cannot define. */
    static Object invoke(Method m, Object target, Object[] args) throws Exception {
        try {
            MethodHandle h = MethodHandles.lookup().unreflect(m);
            return (target == null ? h : h.bindTo(target)).invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /** Closes HudPainter's message box by the confirm key (it reads keys only once fully open). */
    static void closeMessage() throws Exception {
        for (int i = 0; i < 20 && (Boolean) get("HudPainter.messageVisible"); i++) {
            key(-5);
        }
    }
}
