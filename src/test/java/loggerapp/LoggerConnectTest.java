package loggerapp;

import static org.junit.Assert.assertEquals;


import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import scanner.ScannerHandler;

public class LoggerConnectTest {

    @Test
    public void discoversBothLoggersAndConnectsToTheChosenOne() throws Exception {
        try (LoggerDevice device = new LoggerDevice("--ecus", "7E3,7E4")) {
            ScannerHandler handler = device.open();
            ScannerConnectLoggerMode discovery = new ScannerConnectLoggerMode(null);
            discovery.setUpdateTimer(250);
            assertEquals(1, device.run(discovery));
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
}
