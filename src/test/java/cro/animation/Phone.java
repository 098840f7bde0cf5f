package cro.animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet in MicroEmulator without a window, with a new record store in memory, and
 * works its screens as a user would.
 */
public class Phone {

    public static Satellite start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "cro.animation.Satellite"});
        await("the first screen", () -> current() != null);
        return (Satellite) MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses the command with this label on the current screen and waits for the next one. */
    public static void press(String label) throws Exception {
        Displayable screen = current();
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, screen);
                await("the screen after " + label, () -> current() != screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen);
    }

    /** Chooses an item of the main menu. */
    public static void choose(String item) throws Exception {
        List menu = (List) current();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(item)) {
                menu.setSelectedIndex(i, true);
                press("Select");
                return;
            }
        }
        fail("no menu item " + item);
    }

    public static void keys(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
        }
    }

    /** Record 1 of the record store "Satellite", or null while it has none. */
    public static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Satellite", true);
        return store.getNumRecords() == 0 ? null : store.getRecord(1);
    }

    /** Waits for record 1 to hold these bytes, as keys are handled after they are sent. */
    public static void awaitRecord(byte[] expected) throws Exception {
        poll(() -> Arrays.equals(expected, record()));
        assertArrayEquals(expected, record());
    }

    /** A port on this machine that nothing listens on. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the image server's stand-in from stubs/ on this port. */
    public static Process startServer(int port) throws Exception {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/SatelliteServer.java", Integer.toString(port)).inheritIO().start();
        await("the image server", () -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return server;
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        if (!poll(condition)) {
            fail("timed out waiting for " + what);
        }
    }

    /** Whether the condition comes true within ten seconds. */
    static boolean poll(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
