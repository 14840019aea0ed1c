package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import canbus.CandapterPort;

import java.util.ArrayList;
import java.util.List;

import obd2.OBD2Message;

import org.junit.Test;

import scanner.ScannerModes.ScannerIdleMode;

public class ScannerModeTest {

    /** Records the events and update calls it gets. */
    static class RecordingMode extends ScannerMode {
        final List<String> seen = new ArrayList<String>();

        RecordingMode() {
            addMyEventListener(new MyEventListener() {
                public void myEventOccurred(MyEvent evt) {
                    seen.add("event" + evt.getSource() + "=" + evt.getReturnObject());
                }
            });
        }

        public void start() {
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
        for (int i = 0; i < 200 && !mode.isFinished(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void endStatesAndTheirEvents() throws Exception {
        RecordingMode mode = new RecordingMode();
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
        assertEquals("[event2=null]", mode.seen.toString());
    }

    @Test
    public void handlerTimeoutTimesTheModeOutAndEmptiesTheQueue() throws Exception {
        ScannerHandler handler = new ScannerHandler();
        handler.setCandapterPort(new CandapterPort());   // nothing answers
        handler.getOBD2Handler().setTimeoutDelay(20);
        handler.getOBD2Handler().setMaxTimeoutNum(2);
        handler.getOBD2Handler().setDefaultEcuID(0x7E3);
        RecordingMode mode = new RecordingMode();
        RecordingMode queued = new RecordingMode();
        handler.setMode(mode);
        handler.enqueueMode(queued);
        waitFor(mode);
        assertEquals(2, mode.getModeState());
        assertTrue(mode.seen.contains("event2=null"));
        assertFalse(mode.seen.contains("finishedHandler"));
        assertTrue(handler.getMode() instanceof ScannerIdleMode);
        assertFalse(queued.isFinished());
    }
}
