import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/// Starts the MIDlet once per test run in MicroEmulator's headless host, as the README's start does.
public class Host {
    static boolean started;

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "320", "240",
                    "GloftPG09" });
        }
        waitFor(() -> GloftPG09.getInstance() != null && GloftPG09.getInstance().game != null);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
