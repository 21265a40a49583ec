/*
 * Runs the Python content server in stubs/server as a child process for the tests. It is started
 * at most once per JVM and can be reused if something already listens on the port.
 */
package de.dorvaza.quickandeasy;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the content server stand-in (stubs/server) on the port the app's config names, unless it
 * already runs there, and stops it when the JVM ends.
 */
public final class StubServer {
    /**
     * The app's configured server address uses this port.
     */
    public static final int PORT = 8765;
    /**
     * Kept for the whole JVM and only changed inside the synchronized ensureRunning.
     */
    private static Process process;

    private StubServer() {
    }

    public static synchronized void ensureRunning() throws IOException, InterruptedException {
        // A server already on the port, for example one started by hand, is reused and not started
        // again.
        if (process != null || isListening()) {
            return;
        }
        // The server's output and errors go together to target/stub-server.log.
        process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(PORT))
                .redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log"))
                .start();
        // The shutdown hook only ends a process this class started.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls up to 100 times, 100 ms apart, so it waits about 10 s plus the connect timeouts.
        // If the server never answers, it returns anyway.
        for (int i = 0; i < 100 && !isListening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean isListening() {
        try (Socket socket = new Socket()) {
            // A refused or timed-out connect, limited to 200 ms, counts as nothing listening.
            socket.connect(new InetSocketAddress("localhost", PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
