/*
 * Launches the MIDlet once per JVM in the emulator's headless runner, from a JAD copy whose
 * leaderboard URL points at a local port. It also runs the leaderboard server from stubs as a
 * separate java process on that same port, which tests can stop and start again. The rest gives
 * tests private access through reflection (fields, static fields, methods and constructors) and
 * plays input: commands, menu picks and polled waits. start must run before any other helper,
 * since the others read Application.instance and Application.display.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/** Starts the MIDlet once per JVM in MicroEmulator's Headless, beside the stand-in world-table server. */
final class Phone {
    /**
     * A port free when start looked for it; the server listens on it and the JAD copy sends to it.
     */
    static int port;
    static Process server;

    /**
     * synchronized, and it returns as soon as Application.instance is set, so every test class in
     * the JVM shares one MIDlet.
     */
    static synchronized void start() throws Exception {
        if (Application.instance != null) {
            return;
        }
        // Binding to port 0 lets the system pick a free port, which is then released for the
        // server to take.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        startServer();
        Path jad = Files.createTempFile("summit", ".jad");
        // Only the Leaderboard-URL line of the JAD copy changes; everything else is read from
        // 3cardsummit.jad.
        Files.writeString(jad, Files.readString(Path.of("3cardsummit.jad"))
                .replaceAll("Leaderboard-URL: .*", "Leaderboard-URL: http://localhost:" + port + "/summit"));
        // The emulator runs on its own thread, so this one can poll for the main screen.
        new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--propertiesjad", jad.toString(), "Application"})).start();
        // The MIDlet counts as started once its main screen is the current display, waiting up to
        // 40 s.
        waitFor(() -> Application.mainScreen != null && Application.display.getCurrent() == Application.mainScreen, 40000);
        Thread.sleep(300); // the loader ends
    }

    static void startServer() throws Exception {
        // The server is run as a Java source file, with the same JDK that runs the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/LeaderboardServer.java", "" + port).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/leaderboard-server.log"))).start();
        // Each start adds a hook, so every server process started is destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Ready once a socket connects to the port, checked for up to 30 s.
        waitFor(() -> {
            try (Socket s = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 30000);
    }

    static void stopServer() throws Exception {
        // Also waits for the process to end, so a request made right after fails.
        server.destroy();
        server.waitFor();
    }

    static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that holds is accepted even when
        // late; the test fails only while it still does not hold after the deadline.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void command(Command c, Displayable d) {
        // Calls the MIDlet's listener directly on the test thread, as pressing the softkey would.
        Application.instance.commandAction(c, d);
    }

    static Displayable current() {
        return Application.display.getCurrent();
    }

    static boolean hasCommand(Displayable d, Command c) throws Exception {
        // getCommands is not public on Displayable, so it is reached through reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return ((Vector<?>) m.invoke(d)).contains(c);
    }

    /** The main menu as resetMainMenu leaves it, shown. */
    static MenuCanvas menu() throws Exception {
        // resetMainMenu turns the main screen back into the main menu, after use as a pause menu,
        // for example.
        call(Application.instance, "resetMainMenu");
        Application.showScreen(Application.mainScreen);
        return Application.mainScreen;
    }

    /** Picks an item of a menu screen with its keys: 8 moves down, 5 selects. */
    static void pick(MenuCanvas screen, int index) {
        // Only presses '8', so it depends on the selection reaching index by moving down; an index
        // it never reaches keeps this loop going.
        while (screen.selectedIndex != index) {
            screen.keyPressed('8');
        }
        screen.keyPressed('5');
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) throws Exception {
        // A Class argument reads a static field, so the target passed is null.
        return (T) field(o, name).get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // Searches the class and then its superclasses, and invokes the first method whose name
        // and parameter count match, in the order getDeclaredMethods returns them.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object construct(Class<?> type, Object... args) throws Exception {
        // Picks the first declared constructor with the same number of parameters, private ones
        // included.
        for (java.lang.reflect.Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(type.getName());
    }

    private static Field field(Object o, String name) throws Exception {
        // A Class argument starts the search at that class; anything else starts at the object's
        // runtime class. Fields are searched from subclass to superclass.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
