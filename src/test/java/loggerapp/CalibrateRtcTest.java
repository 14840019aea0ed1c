package loggerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import scanner.ScannerModes.ScannerCalibrateRTCMode;
import scanner.ScannerModes.ScannerLockMode;
import scanner.ScannerModes.ScannerLockStatusMode;
import scanner.ScannerModes.ScannerUnlockMode;

/** The sequence of LoggerUtilityView's Calibrate RTC task, against the stand-in. */
public class CalibrateRtcTest {

    private static ScannerUnlockMode unlock(int level, int key) {
        ScannerUnlockMode mode = new ScannerUnlockMode(level);
        mode.setUnlockKey(key);
        return mode;
    }

    @Test
    public void rightPasswordSetsTheLoggersClock() throws Exception {
        try (LoggerDevice device = new LoggerDevice("--password", "4321")) {
            device.connect(0x7E3);
            assertEquals(1, device.run(new ScannerLockMode(null)));
            ScannerLockStatusMode status = new ScannerLockStatusMode(0);
            assertEquals(1, device.run(status));
            assertEquals(Integer.valueOf(0), status.getReturnValue());
            assertEquals(1, device.run(unlock(3, 4321)));
            assertEquals(1, device.run(unlock(1, 0x1234)));
            assertEquals(1, device.run(new ScannerCalibrateRTCMode(null)));
            assertEquals(1, device.run(new ScannerLockMode(null)));
            String set = device.output().get(1);
            assertTrue(set, set.startsWith("7E3 clock set to "));
            Date clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(set.substring(17));
            assertTrue(set, Math.abs(clock.getTime() - System.currentTimeMillis()) < 5000);
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try (LoggerDevice device = new LoggerDevice("--password", "4321")) {
            device.connect(0x7E3);
            assertEquals(4, device.run(unlock(3, 1234)));
        }
    }
}
