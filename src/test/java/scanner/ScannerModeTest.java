/*
 * Tests ScannerMode's end states and events through RecordingMode, which logs events, update calls
 * and finishedHandler. It also tests how ScannerHandler queues modes and hands over between them.
 * Other tests feed replies and CAN frames straight into the code, populated and live-cells modes
 * and check what they send or publish. The states are checked as numbers: 1 after finish, 5 after
 * finish(null, 5), 3 after terminate and 2 after timeout.
 */
package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import canbus.CanbusMessage;
import canbus.CandapterPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import obd2.OBD2Handler;
import obd2.OBD2HandlerTest.RecordingPort;
import obd2.OBD2Message;

import org.junit.Test;

import scanner.ScannerModes.ScannerCodeMode;
import scanner.ScannerModes.ScannerIdleMode;
import scanner.ScannerModes.ScannerLiveCellsMode;
import scanner.ScannerModes.ScannerPopulatedMode;

public class ScannerModeTest {

    /** Records the events and update calls it gets. */
    static class RecordingMode extends ScannerMode {
        final List<String> seen = new ArrayList<String>();

        RecordingMode() {
            addMyEventListener(new MyEventListener() {
                public void myEventOccurred(MyEvent evt) {
                    // An entry like event1=7 means source 1 with return object 7.
                    seen.add("event" + evt.getSource() + "=" + evt.getReturnObject());
                }
            });
        }

        public void start() {
            // Sends a real request, so the handler timeout test has a reply that never comes.
            obd2Handler.requestPid(0x22, 0xF00A, false);
        }

        public void update() {
            seen.add("update");
        }

        public void parseMessage(OBD2Message mesg) {
        }

        @Override
        public void finishedHandler() {
            seen.add("finishedHandler");
        }
    }

    private static void waitFor(ScannerMode mode) throws InterruptedException {
        // Polls at most 200 times at 10 ms, about two seconds, and returns even if the mode never
        // ends.
        for (int i = 0; i < 200 && !mode.isFinished(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void endStatesAndTheirEvents() throws Exception {
        RecordingMode mode = new RecordingMode();
        // The update count over the sleep varies, so update entries are removed before the order
        // of events is compared.
        mode.setUpdateTimer(20);
        mode.initMode();
        assertFalse(mode.isFinished());
        mode.pulseUpdate("x");
        Thread.sleep(100);
        assertTrue(mode.seen.contains("update"));
        mode.finish(7);
        assertEquals(1, mode.getModeState());
        assertEquals(7, mode.getReturnValue());
        assertTrue(mode.isFinished());
        mode.seen.removeIf("update"::equals);
        // finishedHandler runs before the end event, which carries the return value.
        assertEquals("[event0=x, finishedHandler, event1=7]", mode.seen.toString());
        mode.seen.clear();
        Thread.sleep(60);        // the update timer has stopped
        mode.timeout();          // already ended: nothing changes
        assertEquals("[]", mode.seen.toString());
        assertEquals(1, mode.getModeState());

        mode.initMode();
        mode.finish(null, 5);
        assertEquals(5, mode.getModeState());
        assertEquals("[finishedHandler, event1=null]", mode.seen.toString());

        mode.seen.clear();
        mode.initMode();
        mode.terminate();
        assertEquals(3, mode.getModeState());
        mode.initMode();
        mode.timeout();
        assertEquals(2, mode.getModeState());
        // terminate logged nothing, and the timeout logged only its event, without
        // finishedHandler.
        assertEquals("[event2=null]", mode.seen.toString());
    }

    @Test
    public void handlerTimeoutTimesTheModeOutAndEmptiesTheQueue() throws Exception {
        ScannerHandler handler = new ScannerHandler();
        handler.setCandapterPort(new CandapterPort());   // nothing answers
        handler.getOBD2Handler().setTimeoutDelay(20);
        // After two 20 ms timeouts the handler gives up, well inside waitFor's two seconds.
        handler.getOBD2Handler().setMaxTimeoutNum(2);
        handler.getOBD2Handler().setDefaultEcuID(0x7E3);
        RecordingMode mode = new RecordingMode();
        RecordingMode queued = new RecordingMode();
        handler.setMode(mode);
        handler.enqueueMode(queued);
        waitFor(mode);
        assertEquals(2, mode.getModeState());
        assertTrue(mode.seen.contains("event2=null"));
        // On a handler timeout, finishedHandler is skipped, the handler falls back to idle, and
        // the queued mode is dropped without running.
        assertFalse(mode.seen.contains("finishedHandler"));
        assertTrue(handler.getMode() instanceof ScannerIdleMode);
        assertFalse(queued.isFinished());
    }

    @Test
    public void aModeThatEndsInStartHandsOnToTheNextQueuedMode() throws Exception {
        ScannerHandler handler = new ScannerHandler();
        handler.setCandapterPort(new CandapterPort());
        RecordingMode first = new RecordingMode();
        ScannerMode endsAtOnce = new RecordingMode() {
            public void start() {
                // Ending inside start means the handler must move on while it is still starting
                // this mode.
                finish();
            }
        };
        RecordingMode next = new RecordingMode();
        handler.enqueueMode(first);
        handler.enqueueMode(endsAtOnce);
        handler.enqueueMode(next);
        // All the handovers happen before finish returns, as the assertions that follow need no
        // waiting.
        first.finish();
        assertTrue(endsAtOnce.isFinished());
        assertTrue(handler.getMode() == next);
    }

    @Test
    public void codeModeRetriesAskForTheCodePid() {
        RecordingPort port = new RecordingPort();
        ScannerCodeMode mode = new ScannerCodeMode(null);
        mode.setObd2Handler(new OBD2Handler(port));
        mode.update();
        // With no reply, update asks again on broadcast id 0x7DF for mode 09, PID 04.
        assertEquals("[t7DF80209040000000000]", port.lines().toString());
    }

    @Test
    public void populatedModeWithoutAListBuildsItsOwn() {
        ScannerPopulatedMode mode = new ScannerPopulatedMode(null);
        // 0xC0 has its top two bits set, giving 1 for the first two slots and 0 for the other six.
        mode.parseMessage(new OBD2Message(0x7EB, 1, 0xF0, 0, new byte[] { (byte) 0xC0 }, 1));
        assertEquals(Arrays.asList(1, 1, 0, 0, 0, 0, 0, 0), mode.getReturnValue());
    }

    // A cell broadcast frame on id 0x020: cell ID, voltage, resistance, open-cell voltage, checksum
    private static CanbusMessage cellFrame(int cell) {
        int[] bytes = { cell, 0x90, 0x88, 0x00, 0x64, 0x90, 0x88 };
        // The checksum is the id plus the length 8 plus every data byte, and its low byte is sent
        // as the eighth byte.
        int checksum = 0x020 + 0x08;
        StringBuilder hex = new StringBuilder();
        for (int b : bytes) {
            checksum += b;
            hex.append(String.format("%02X", b));
        }
        return new CanbusMessage(0x020, 8, hex.append(String.format("%02X", checksum & 0xFF)).toString(), false);
    }

    @Test
    public void cellBroadcastsPublishTheTableAtTheLastCell() {
        final List<Object> published = new ArrayList<Object>();
        ScannerLiveCellsMode mode = new ScannerLiveCellsMode(new Vector<Integer>(Arrays.asList(1, 1)));
        mode.setMaxCellNumber(2);
        mode.setActiveInterface(2);
        mode.setObd2Handler(new OBD2Handler(new CandapterPort()));
        mode.addMyEventListener(new MyEventListener() {
            public void myEventOccurred(MyEvent evt) {
                published.add(evt.getReturnObject());
            }
        });
        mode.start();
        mode.parseMessage(new OBD2Message(0x7EB, 2, 0xF2, 0x02, new byte[] { 0x08, 0x20 }, 2));
        mode.parseCanbusMessage(cellFrame(0));
        assertEquals(0, published.size());
        // Cell 1 is the last of the two cells, so the table is published only now.
        mode.parseCanbusMessage(cellFrame(1));
        assertEquals(1, published.size());
        assertEquals(3.7, ((ScannerLiveCellsMode.CellTable) published.get(0)).getCellVoltage(1), 0.0);
        mode.parseCanbusMessage(cellFrame(2));     // beyond the table: skipped
        assertEquals(1, published.size());
    }
}
