package loggerapp;

import static loggerapp.Windows.named;
import static loggerapp.Windows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import loggerutility.LoggerUtilityApp;
import loggerutility.LoggerUtilityView;

import org.jdesktop.application.Task;
import org.junit.Test;

import scanner.ScannerModes.ScannerCalibrateRTCMode;
import scanner.ScannerModes.ScannerLockMode;
import scanner.ScannerModes.ScannerLockStatusMode;
import scanner.ScannerModes.ScannerUnlockMode;

/** The sequence of LoggerUtilityView's Calibrate RTC task, against the stand-in. */
public class CalibrateRtcTest {

    /**
     * The level is the mode's init data; the key is sent as four hex digits of its low 16 bits, so
     * 4321 goes out as 10E1.
     */
    private static ScannerUnlockMode unlock(int level, int key) {
        ScannerUnlockMode mode = new ScannerUnlockMode(level);
        mode.setUnlockKey(key);
        return mode;
    }

    @Test
    public void rightPasswordSetsTheLoggersClock() throws Exception {
        try (LoggerDevice device = new LoggerDevice("--password", "4321")) {
            device.connect(0x7E3);
            // run returns the mode's state; 1 means it finished.
            assertEquals(1, device.run(new ScannerLockMode(null)));
            ScannerLockStatusMode status = new ScannerLockStatusMode(0);
            assertEquals(1, device.run(status));
            assertEquals(Integer.valueOf(0), status.getReturnValue());
            assertEquals(1, device.run(unlock(3, 4321)));
            assertEquals(1, device.run(unlock(1, 0x1234)));
            assertEquals(1, device.run(new ScannerCalibrateRTCMode(null)));
            assertEquals(1, device.run(new ScannerLockMode(null)));
            // The connect step's channel-open line comes first, so the clock report is the second
            // line.
            String set = device.output().get(1);
            assertTrue(set, set.startsWith("7E3 clock set to "));
            // The prefix is 17 characters long, so the rest of the line is the timestamp.
            Date clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(set.substring(17));
            assertTrue(set, Math.abs(clock.getTime() - System.currentTimeMillis()) < 5000);
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try (LoggerDevice device = new LoggerDevice("--password", "4321")) {
            device.connect(0x7E3);
            // A refused key ends the unlock mode in state 4 instead of finishing it.
            assertEquals(4, device.run(unlock(3, 1234)));
        }
    }

    /** Runs the main window's Calibrate RTC task on the stand-in's port up to its confirmation. */
    private static Task confirmation(LoggerDevice device, final boolean cancel) throws Exception {
        Task task = new LoggerUtilityView(LoggerUtilityApp.getApplication()).calibrateRtcPressed();
        task.execute();
        final LoggerConnectDialog connect = (LoggerConnectDialog) shown("Connect To Data Logger");
        Thread.sleep(1000);      // the port list's first refresh
        LoggerConnectTest.pressConnect(connect, device.link);
        final Dialog confirm = shown("Confirm Action");
        SwingUtilities.invokeAndWait(() -> {
            if (cancel) {
                ((AbstractButton) named(confirm, "Cancel")).doClick();
            } else {
                confirm.dispatchEvent(new WindowEvent(confirm, WindowEvent.WINDOW_CLOSING));
            }
        });
        // Waits at most 100 × 50 ms, five seconds, and returns the task whether or not it ended;
        // the caller checks.
        for (int i = 0; i < 100 && !task.isDone(); i++) {
            Thread.sleep(50);
        }
        return task;
    }

    @Test
    public void cancellingOrClosingTheConfirmationSetsNothingAndClosesTheAdapter() throws Exception {
        try (LoggerDevice device = new LoggerDevice("--password", "4321")) {
            for (boolean cancel : new boolean[] { true, false }) {
                assertTrue("task ended", confirmation(device, cancel).isDone());
                // Zero open files on the pseudo-terminal means the task closed the adapter after
                // the refusal.
                assertEquals("adapter left open", 0, device.openCount());
            }
            // Each pass opened the channel once, and no clock line followed.
            assertEquals("[channel open at 500 kBit/s, channel open at 500 kBit/s]", device.output().toString());
        }
    }
}
