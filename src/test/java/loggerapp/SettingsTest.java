/*
 * Drives a LoggerDevice through the profile receive and transmit modes and checks that a written
 * profile reads back unchanged. It also checks that LoggerSettingsManager rebuilds a profile from
 * its rows. Each read connects at 0x7E3, runs the receive mode and disconnects, so the device is
 * free for the next connect.
 */
package loggerapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The profile modes as LoggerSettingsManager runs them, against the stand-in. */
public class SettingsTest {

    private static final String DEFAULT_PROFILE = "00FC0000000000000000000000000000" + "FFF0" + "000000000000000000000000000000000000000000";

    private static String read(LoggerDevice device) {
        device.connect(0x7E3);
        ScannerLoggerProfileReceiveMode receive = new ScannerLoggerProfileReceiveMode(78);
        // The received profile is only read after run returns 1.
        assertEquals(1, device.run(receive));
        device.disconnect();
        return receive.getProfileReceived();
    }

    @Test
    public void readsTheProfileAndWritesANewOne() throws Exception {
        // This is the default profile with characters 0 to 3 replaced by 0150 and characters 32 to
        // 35 replaced by 8001, so its length stays the same.
        String profile = "0150" + DEFAULT_PROFILE.substring(4, 32) + "8001" + DEFAULT_PROFILE.substring(36);
        try (LoggerDevice device = new LoggerDevice()) {
            assertEquals(DEFAULT_PROFILE, read(device));

            device.connect(0x7E3);
            ScannerLoggerProfileTransmitMode transmit = new ScannerLoggerProfileTransmitMode(profile);
            // The transmit mode is aimed at the ECU id that the OBD2 handler uses by default.
            transmit.setObd2EcuId(device.scannerHandler.getOBD2Handler().getDefaultEcuID());
            assertEquals(1, device.run(transmit));
            device.disconnect();

            assertEquals(profile, read(device));
        }
    }

    @Test
    public void ticksFollowTheProfilesBitOrder() throws Exception {
        LoggerSettingsManager dialog = new LoggerSettingsManager(null, false);
        // getProfile is built from the dialog's rows, so a bit set in the input survives only if a
        // row holds it.
        dialog.setProfile(DEFAULT_PROFILE);
        // Slot 14 has no parameter in the logfile parameter file, so it has no row to keep it
        assertEquals("00BC0000000000000000000000000000FFF0" + DEFAULT_PROFILE.substring(36), dialog.getProfile());
        dialog.dispose();
    }
}
