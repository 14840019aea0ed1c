package loggerapp;

import static loggerapp.Windows.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

import scanner.ScannerHandler;

public class LoggerConnectTest {

    @Test
    public void discoversBothLoggersAndConnectsToTheChosenOne() throws Exception {
        try (LoggerDevice device = new LoggerDevice("--ecus", "7E3,7E4")) {
            ScannerHandler handler = device.open();
            // Run with null init data, the mode returns the list of ids it found.
            ScannerConnectLoggerMode discovery = new ScannerConnectLoggerMode(null);
            discovery.setUpdateTimer(250);
            assertEquals(1, device.run(discovery));
            // A sorted copy makes the check independent of the list's order.
            ArrayList<Integer> found = new ArrayList<Integer>((ArrayList<Integer>) discovery.getReturnValue());
            java.util.Collections.sort(found);
            assertEquals(Arrays.asList(0x7E3, 0x7E4), found);

            ScannerConnectLoggerMode connect = new ScannerConnectLoggerMode(0x7E4);
            connect.setUpdateTimer(100);
            assertEquals(1, device.run(connect));
            assertEquals(0x7E4, handler.getOBD2Handler().getDefaultEcuID());
            assertEquals("channel open at 500 kBit/s", device.output().get(0));
        }
    }

    /** Picks the port in the dialog and presses Connect. */
    static void pressConnect(final LoggerConnectDialog dialog, final String port) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JComboBox ports = (JComboBox) named(dialog, "candapterComboBox");
            // The port is added before it is selected, because a non-editable combo box ignores
            // setSelectedItem for an item not in its list.
            ports.addItem(port);
            ports.setSelectedItem(port);
            dialog.setConnectionPending(true);      // also enables Connect
            ((AbstractButton) named(dialog, "applyButton")).doClick();
        });
    }

    /** Connects on the port and waits for the attempt's end. */
    private static void attempt(LoggerConnectDialog dialog, String port) throws Exception {
        pressConnect(dialog, port);
        // Waits at most 600 × 50 ms, thirty seconds, for the pending flag to clear.
        for (int i = 0; i < 600 && dialog.getConnectionPending(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void theDialogKeepsOnlyTheLastAttemptsPortOpen() throws Exception {
        try (LoggerDevice device = new LoggerDevice()) {
            // This handler is not the device's, so device.close() finds no handler to close; the
            // test stops and closes it itself at the end.
            ScannerHandler handler = new ScannerHandler();
            LoggerConnectDialog dialog = new LoggerConnectDialog(null, false, handler);
            attempt(dialog, "/nonexistent/port");
            assertFalse(dialog.getConnectionStatus());
            assertFalse("the handler runs on no port", handler.isCanbusOpen());
            attempt(dialog, device.link);
            attempt(dialog, device.link);
            assertTrue(dialog.getConnectionStatus());
            // One file after two attempts on the same port shows that the earlier connection's
            // file was closed.
            assertEquals(1, device.openCount());
            handler.stopPolling();
            handler.closeCanbus();
            dialog.dispose();
        }
    }
}
