/*
 * Checks both directions of the adapter's text form of CAN frames, checks the acceptance filters,
 * and checks that a port whose open failed takes every later call without queuing anything.
 */
package canbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CandapterPortTest {

    @Test
    public void framesTravelAsAdapterLines() {
        assertEquals("t7E38023E000000000000", new CanbusMessage(0x7E3, 8, "023E000000000000", false).toString());
        // An extended id gets T and eight hex digits where a standard one gets t and three, then
        // one length digit and the data.
        assertEquals("T18DAF1F12AABB", new CanbusMessage(0x18DAF1F1, 2, "AABB", true).toString());

        CandapterPort port = new CandapterPort();
        port.parseLine("t7eb3a1ff02");
        port.parseLine("T18DAF1F100");
        port.parseLine("");          // the bare CR that acknowledges a command
        port.parseLine("z");
        port.parseLine("t7E");       // cut short
        // Only the first two lines give frames; the empty, unknown and truncated ones are dropped.
        assertEquals(2, port.getRxSize());
        CanbusMessage frame = port.receiveMessage();
        assertEquals(0x7EB, frame.getId());
        assertEquals(0xFF, frame.getIntAt(1));
        // Reading past the three data bytes A1 FF 02 gives 0.
        assertEquals(0, frame.getIntAt(3));
        assertEquals(true, port.receiveMessage().isExtended());
        assertNull(port.receiveMessage());
    }

    @Test
    public void filtersPassOnlyMatchingIdsOnceSet() {
        CandapterPort port = new CandapterPort();
        port.parseLine("t1231AA");
        assertEquals(1, port.getRxSize());

        port.setMask(0, 0x7F0, false);
        port.setFilter(0, 0, 0x7E8, false);
        port.setFilter(1, 0, 0x100, false);
        port.parseLine("t7EB1AA");  // 0x7EB & 0x7F0 == 0x7E8 & 0x7F0
        port.parseLine("t1051AA");
        port.parseLine("t7DF1AA");
        port.parseLine("t2001AA");
        // Under mask 0x7F0, 0x105 gives 0x100 and passes; 0x7DF and 0x200 match neither filter, so
        // two frames join the first one.
        assertEquals(3, port.getRxSize());
    }

    @Test
    public void anUnopenedPortWritesAndClosesNothing() {
        CandapterPort port = new CandapterPort();
        assertEquals(false, port.openCanbus("/nonexistent/port"));
        port.setBaudrate(6);
        port.startPolling();
        port.writeMessage(new CanbusMessage(0x7DF, 8, "0209", false));
        port.closeCanbus();
        assertEquals(0, port.getRxSize());
    }
}
