package loggerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import loggerutility.LoggerUtilityApp;

import org.junit.Test;

import scanner.MyEvent;
import scanner.MyEventListener;
import scanner.ScannerHandler;
import scanner.ScannerModes.ScannerDataMode;

/** The Live Data task's joins: the two files, ScannerDataMode and the window's refresh. */
public class LiveDataTest {

    /**
     * Table cells are read on the event thread; the one-element array carries the value out of the
     * lambda.
     */
    private static Object cell(final JTable table, final int row, final int column) throws Exception {
        final Object[] value = new Object[1];
        SwingUtilities.invokeAndWait(() -> value[0] = table.getValueAt(row, column));
        return value[0];
    }

    @Test
    public void windowShowsTheLoggersScaledValues() throws Exception {
        try (LoggerDevice device = new LoggerDevice()) {
            ScannerHandler handler = device.connect(0x7E3);
            handler.loadParameters(LoggerUtilityApp.class.getResourceAsStream("resources/parameters.xml"));
            handler.loadParameterGroups(LoggerUtilityApp.class.getResourceAsStream("resources/parameterGroups.xml"));
            final ScannerDataMode dataMode = new ScannerDataMode(null);
            final LoggerLiveData window = new LoggerLiveData(null, false);
            window.setDataMode(dataMode);
            window.setScannerHandler(handler);
            window.updateParameters();
            final int[] updates = new int[1];
            dataMode.addMyEventListener(new MyEventListener() {
                public void myEventOccurred(MyEvent evt) {
                    // Source 0 is the pulseUpdate event; finish and timeout events are ignored.
                    if (((Integer) evt.getSource()) == 0) {
                        window.refreshParameterValues();
                        updates[0]++;
                    }
                }
            });
            handler.setMode(dataMode);
            long end = System.currentTimeMillis() + 10000;
            // Ends after two refreshes or ten seconds; a timeout is caught only by the asserts
            // below.
            while (updates[0] < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // The table is the view of the scroll pane that is the window's first component.
            JTable table = (JTable) ((javax.swing.JScrollPane) window.getContentPane().getComponent(0)).getViewport().getView();
            assertEquals(5, table.getRowCount());
            // Row 0 carries the group name in column 0, its first parameter in column 1 and the
            // unit in column 3; rows 1 to 3 hold values in column 2.
            assertEquals("Pack Values", cell(table, 0, 0));
            assertEquals("Pack Current", cell(table, 0, 1));
            assertEquals("A", cell(table, 0, 3));
            double voltage = (Double) cell(table, 1, 2);
            double soc = (Double) cell(table, 2, 2);
            double ccl = (Double) cell(table, 3, 2);
            assertTrue("voltage " + voltage, voltage > 350 && voltage < 370);
            assertTrue("soc " + soc, soc > 85 && soc <= 90);
            assertTrue("ccl " + ccl, ccl > 79 && ccl <= 100);
            window.closePressed();
        }
    }
}
