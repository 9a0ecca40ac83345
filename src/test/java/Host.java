import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/// Starts the MIDlet in MicroEmulator's headless host, as the README's start does, and presses keys
/// the way the emulator's keypad delivers them. Each test class runs in a JVM of its own.
public class Host {
    static boolean started;

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "320", "240",
                    "--propertiesjad", "src/main/jad/GloftPG09.jad", "GloftPG09" });
        }
        waitFor(() -> GloftPG09.getInstance() != null && GloftPG09.getInstance().game != null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GloftPG09.getInstance()).getDisplayAccess();
    }

    /// A key pressed and let go, held for about two frames.
    static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(150);
        display().keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /// The exceptions the program printed (the loop's and the painter's catch-alls print them)
    /// since watchErrors; the host's report that it has no audio line is not one of them.
    static final java.util.List<Throwable> errors = new java.util.Vector<>();

    static synchronized void watchErrors() {
        errors.clear();
        if (!(System.err instanceof ErrorTee)) {
            System.setErr(new ErrorTee());
        }
    }

    static class ErrorTee extends java.io.PrintStream {
        ErrorTee() {
            super(System.err, true);
        }

        public void println(Object x) {
            if (x instanceof Throwable && !(x instanceof javax.sound.midi.MidiUnavailableException)) {
                errors.add((Throwable) x);
            }
            super.println(x);
        }
    }
}
