/*
 * Checks the CAN frames that OBD2Handler and OBD2Message send by recording each line in a port
 * subclass. The tests cover flow control for a multi-frame reply, first and consecutive frames for
 * a long request, and a broadcast to 0x7DF holding later requests until its reply window ends.
 */
package obd2;

import static org.junit.Assert.assertEquals;

import canbus.CanbusMessage;
import canbus.CandapterPort;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Requests and replies as OBD2Handler frames them, with the adapter's lines recorded. */
public class OBD2HandlerTest {

    public static class RecordingPort extends CandapterPort {
        private final List<String> lines = new ArrayList<String>();

        /**
         * Synchronized with lines, because the broadcast test's second request goes out later from
         * inside the handler. lines hands back a copy, so each assertion sees a snapshot.
         */
        @Override
        public synchronized void writeMessage(CanbusMessage message) {
            lines.add(message.toString());
        }

        public synchronized List<String> lines() {
            return new ArrayList<String>(lines);
        }
    }

    @Test
    public void longRepliesGetOneFlowControlForAllTheirFrames() {
        RecordingPort port = new RecordingPort();
        OBD2Handler handler = new OBD2Handler(port);
        handler.setDefaultEcuID(0x7E3);
        handler.requestPid(0x09, 0x0B, false);
        // In ISO-TP, a reply starting 10 is a first frame, so the handler sends one flow-control
        // frame for the whole reply.
        handler.handleMessage(new CanbusMessage(0x7EB, 8, "100D490B014F5249", false));
        assertEquals("[t7E3802090B0000000000, t7E383000070000000000]", port.lines().toString());
    }

    @Test
    public void aRequestLongerThanSevenBytesStartsWithAFirstFrame() {
        // The length byte 08 counts the mode, the two-byte PID and five data bytes, which is too
        // many for one frame.
        OBD2Message message = new OBD2Message(0x7E3, 5, 0x22, 0xF00A, "0102030405");
        message.updateCanbusBuffers();
        assertEquals("[t7E38100822F00A010203, t7E382104050000000000]", message.getCanbusMessages().toString());
    }

    @Test
    public void aBroadcastTakesEveryLoggersReplyBeforeTheNextRequest() throws Exception {
        RecordingPort port = new RecordingPort();
        OBD2Handler handler = new OBD2Handler(port);
        handler.requestPid(0x7DF, 0x22, 0xF00A, false);
        handler.requestPid(0x7DF, 0x22, 0xF00B, false);
        handler.handleMessage(new CanbusMessage(0x7EB, 8, "0562F00A00640000", false));
        handler.handleMessage(new CanbusMessage(0x7EC, 8, "0562F00A00320000", false));
        // Only the first request has gone out; the second waits while both loggers' replies are
        // taken.
        assertEquals(1, port.lines().size());
        assertEquals(0x7EB, handler.readMessage().getEcu());
        assertEquals(0x7EC, handler.readMessage().getEcu());
        Thread.sleep(1200);         // the 750 ms broadcast window ends
        assertEquals("t7DF80322F00B00000000", port.lines().get(1));
    }
}
