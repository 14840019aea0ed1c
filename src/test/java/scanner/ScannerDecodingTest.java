/*
 * Checks how ScannerParameter decodes reply bytes and that ScannerParameterMap reloads the bundled
 * parameter file after clearPids.
 */
package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.ByteBuffer;

import loggerutility.LoggerUtilityApp;

import org.junit.Test;

/** Parameter values decoded from reply bytes, and the parameter file's PIDs. */
public class ScannerDecodingTest {

    @Test
    public void fourByteFieldsReadUnsigned() {
        ScannerParameter param = new ScannerActiveParameter();
        param.setLength(4);
        param.setMaxValue(1e12);
        param.setPrecision(0);
        // Read as a signed int, 0x80000001 would be negative. The expected 2147483649 shows that
        // the top bit counts as value, with the max set far above it.
        param.parseValue(ByteBuffer.wrap(new byte[] { (byte) 0x80, 0x00, 0x00, 0x01 }));
        assertEquals(2147483649.0, param.getValue(), 0.0);
    }

    @Test
    public void pidsLoadAgainAfterTheyAreCleared() {
        ScannerParameterMap map = new ScannerParameterMap();
        map.loadParameters(LoggerUtilityApp.class.getResourceAsStream("resources/parameters.xml"));
        map.clearPids();
        map.loadParameters(LoggerUtilityApp.class.getResourceAsStream("resources/parameters.xml"));
        // Pack CCL is a PID that the reloaded file must provide again.
        assertNotNull(map.findPid("Pack CCL"));
    }
}
