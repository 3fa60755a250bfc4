/*
 * Runs the FreeRADIUS script as a child process at most once per JVM, sending its combined output
 * to a log file. It then polls that log until the server reports it is ready, the process exits,
 * or polling runs out.
 */
package com.pelvaro.radius.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Starts FreeRADIUS once for the test run, through src/test/freeradius.sh, and ends it when the
 * run is over. It listens on 127.0.0.1, ports 1812 (authentication) and 1813 (accounting).
 */
final class LocalFreeRadius {

    static final String AUTH_SERVER = "127.0.0.1:1812";
    static final String ACCT_SERVER = "127.0.0.1:1813";
    static final String SECRET = "testing123";

    private static Process s_process = null;

    /**
     * The method is synchronized around the null check so that test classes calling it
     * concurrently share one process.
     */
    static synchronized void start() throws IOException, InterruptedException {
        if (s_process != null) {
            return;
        }
        File log = new File("target/freeradius.log");
        log.getParentFile().mkdirs();
        s_process = new ProcessBuilder("bash", "src/test/freeradius.sh").redirectErrorStream(true)
                .redirectOutput(log).start();
        // The hook ends the server when the JVM exits, since nothing else in this class stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(s_process::destroy));
        // 300 polls spaced 100 ms apart give the 30 s limit named in the final message.
        for (int i = 0; i < 300; i++) {
            String output = Files.readString(log.toPath());
            if (output.contains("Ready to process requests")) {
                return;
            }
            if (!s_process.isAlive()) {
                throw new IllegalStateException("FreeRADIUS did not start:\n" + output);
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("FreeRADIUS not ready after 30 s; see " + log);
    }
}
