package loggerapp;

import canbus.CandapterPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import scanner.ScannerHandler;
import scanner.ScannerMode;

/**
 * Runs stubs/logger_device.py on a pseudo-terminal under target/ and connects a ScannerHandler to
 * it as LoggerConnectDialog does.
 */
class LoggerDevice implements AutoCloseable {

    final String link;
    final List<String> output = new ArrayList<String>();
    private final Process process;
    ScannerHandler scannerHandler;

    LoggerDevice(String... options) throws Exception {
        // nanoTime gives each device its own link path, so a test never meets a link left by
        // another.
        link = new File("target/ttyLogger" + System.nanoTime()).getAbsolutePath();
        List<String> command = new ArrayList<String>(Arrays.asList("python3", "stubs/logger_device.py", "--link", link));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Waits for the script's first output line and drops it; the constructor does not return
        // before the script has written it.
        reader.readLine();
        // Drains the merged output so the process never stalls on a full pipe; as a daemon it
        // cannot keep the JVM alive.
        Thread outputReader = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null;) {
                    // Locked on the list itself, which output() also locks to copy it.
                    synchronized (output) {
                        output.add(line);
                    }
                }
            } catch (Exception e) {
            }
        });
        outputReader.setDaemon(true);
        outputReader.start();
    }

    /** Opens the port at 500 kBit/s and starts the handler's thread, as the connect dialog does. */
    ScannerHandler open() {
        CandapterPort port = new CandapterPort();
        if (!port.openCanbus(link)) {
            throw new IllegalStateException("cannot open " + link);
        }
        scannerHandler = new ScannerHandler();
        // Code 6 opens the channel at 500 kBit/s, the rate the tests' "channel open" line reports.
        scannerHandler.openCanbus(port, 6);
        new Thread(scannerHandler).start();
        return scannerHandler;
    }

    /** Discovers the loggers and connects to the given one (or the only one), as the dialog does. */
    ScannerHandler connect(int ecuId) {
        open();
        // Discovery runs first and its result is ignored, as in the dialog.
        ScannerConnectLoggerMode discovery = new ScannerConnectLoggerMode(null);
        discovery.setUpdateTimer(250);
        run(discovery);
        ScannerConnectLoggerMode connect = new ScannerConnectLoggerMode(ecuId);
        connect.setUpdateTimer(100);
        // Any state but 1, including a mode still running at the deadline, counts as no
        // connection.
        if (run(connect) != 1) {
            throw new IllegalStateException("no connection");
        }
        return scannerHandler;
    }

    int run(ScannerMode mode) {
        scannerHandler.enqueueMode(mode);
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms for up to 30 s; a mode still running then is returned as state 0.
        while (!mode.isFinished() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        return mode.getModeState();
    }

    /** How many files this process holds open on the stand-in's pseudo-terminal. */
    int openCount() throws Exception {
        // The link points at the pseudo-terminal; each descriptor of this process that points at
        // the same device counts once.
        String pty = Files.readSymbolicLink(Paths.get(link)).toString();
        int count = 0;
        // /proc/self/fd exists only on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (Files.isSymbolicLink(fd.toPath()) && pty.equals(String.valueOf(Files.readSymbolicLink(fd.toPath())))) {
                count++;
            }
        }
        return count;
    }

    List<String> output() {
        synchronized (output) {
            return new ArrayList<String>(output);
        }
    }

    /** Stops polling and closes the bus, as the tasks do when they are done. */
    void disconnect() {
        // Null when neither open() nor connect() has run.
        if (scannerHandler != null) {
            scannerHandler.stopPolling();
            scannerHandler.closeCanbus();
        }
    }

    @Override
    public void close() {
        disconnect();
        // The bus is closed before the process that owns the pseudo-terminal goes away.
        process.destroy();
    }
}
