/*
 * Builds binary logs byte by byte, writes them to a temporary folder and runs LoggerHarvester on
 * each on its own thread. The tests check the converted data and cell voltage CSV files and the
 * chart LogAnalyzer draws from them. They also cover a header-only read that writes nothing and
 * inputs or outputs that cannot be used. The last test checks that the import dialog reports no
 * import and keeps the log when the target is a plain file. The log buffer is shared, so each
 * makeLog call resets it first.
 */
package loggerapp;

import static loggerapp.Windows.named;
import static loggerapp.Windows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import loganalyzer.LogAnalyzer;
import loggerutility.LoggerUtilityApp;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scanner.ScannerParameterMap;

/** Logfiles in the LogfilePort format, converted as the import and chart dialogs convert them. */
public class LoggerHarvesterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder(new File("target"));

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    // 0xFF, then id, length, timestamp and payload with its checksum, 0xFF and 0xFE escaped
    private void message(int id, int timestamp, boolean goodChecksum, int... payload) {
        // The body is the id, a length that counts the payload plus the checksum byte, four
        // timestamp bytes, the payload and one checksum byte.
        int[] body = new int[6 + payload.length + 1];
        body[0] = id;
        body[1] = payload.length + 1;
        for (int i = 0; i < 4; i++) {
            // Big-endian: 2500 ms becomes 00 00 09 C4.
            body[2 + i] = (timestamp >> (24 - 8 * i)) & 0xFF;
        }
        int checksum = 0;
        // Sums every byte but the checksum slot, copying the payload in as it goes; message(3,
        // 2000, true, 0) sums 3 + 2 + 0x07 + 0xD0 + 0 = 220, checksum DC.
        for (int i = 0; i < body.length - 1; i++) {
            if (i >= 6) {
                body[i] = payload[i - 6];
            }
            checksum += body[i];
        }
        // Only the low byte is kept; adding 1 makes the checksum bad.
        body[body.length - 1] = (checksum + (goodChecksum ? 0 : 1)) & 0xFF;
        log.write(0xFF);
        for (int b : body) {
            // Only the leading marker stays a bare 0xFF: any 0xFF or 0xFE in the body gets a 0xFE
            // first, so 0xFE goes out as FE FE.
            if (b == 0xFF || b == 0xFE) {
                log.write(0xFE);
            }
            log.write(b);
        }
    }

    private File makeLog() throws Exception {
        return makeLog("log1.odl", 24);
    }

    // A log from May 17th of 20yy, 10:30:00
    private File makeLog(String name, int yy) throws Exception {
        log.reset();
        // The date bytes yy, 5, 17, 10, 30, 0 name the outputs 20yy-05-17_10-30-00.
        message(1, 0, true, 2, 1, yy, 5, 17, 10, 30, 0);
        int[] map = new int[16];
        // 0x14 sets bits 2 and 4 of the second byte, which covers slots 8 to 15.
        map[1] = 0x14;                                        // slots 10 and 12: CCL and current
        message(2, 0, true, map);
        int[] cells = new int[23];
        // 0xC0 is the top two bits of the first byte.
        cells[0] = 0xC0;                                      // cells 1 and 2
        message(7, 0, true, cells);
        // 0x00FE is 254, and 0xFFF6 read as signed is -10, shown as -1.0; the FE and FF payload
        // bytes also exercise the escaping.
        message(5, 1000, true, 0x00, 0xFE, 0xFF, 0xF6);       // 254 A, -1.0 A
        message(4, 1000, true, 0xFF, 0xF6, 0x90, 0x88, 0x8E, 0x94);
        // The expected CSV shows this 2 s message as a row with Event Status 1, with the last CCL
        // and current repeated.
        message(3, 2000, true, 0);
        message(5, 2500, false, 0x00, 0x01, 0x00, 0x01);      // bad checksum: skipped
        message(5, 3000, true, 0x00, 0x64, 0x00, 0x64);       // 100 A, 10.0 A
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), log.toByteArray());
        return file;
    }

    /**
     * The firmware code and cell count are set before the Orion parameter file is loaded.
     */
    private static ScannerParameterMap parameterMap() {
        ScannerParameterMap map = new ScannerParameterMap();
        map.setFirmwareCode("100.0.0");
        map.setCellCount(0);
        map.loadParameters(LoggerUtilityApp.class.getResourceAsStream("resources/orion_parameters.xml"));
        return map;
    }

    private static void harvest(LoggerHarvester harvester) throws InterruptedException {
        Thread thread = new Thread(harvester);
        thread.start();
        // Waits up to ten seconds; a harvest still running fails the test.
        thread.join(10000);
        assertFalse("the harvest ended", thread.isAlive());
    }

    private static String time(int second) {
        // GregorianCalendar months count from zero, so 4 is May; the pattern and the default time
        // zone must match the time column written to the CSV.
        return new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy").format(new GregorianCalendar(2024, 4, 17, 10, 30, second).getTime());
    }

    @Test
    public void convertsALogIntoScaledCsvFiles() throws Exception {
        File out = folder.newFolder("out");
        // false asks for a full conversion; the header test passes true.
        LoggerHarvester harvester = new LoggerHarvester(makeLog(), out, parameterMap(), false, null);
        harvest(harvester);

        List<String> data = Files.readAllLines(new File(out, "2024-05-17_10-30-00_bmsdata.csv").toPath());
        // The 2.5 s message with the bad checksum adds no row.
        assertEquals(Arrays.asList("Time,Event Status,Pack CCL,Pack Current",
                time(1) + ",0,254.0,-1.0",
                time(2) + ",1,254.0,-1.0",
                time(3) + ",0,100.0,10.0"), data);
        List<String> voltages = Files.readAllLines(new File(out, "2024-05-17_10-30-00_cellvoltages.csv").toPath());
        assertEquals(Arrays.asList("Time,Amperage,Cell #1,Cell #2", time(1) + ",-1.0,3.700,3.650"), voltages);
        assertEquals(2, harvester.getOutputFiles().size());

        LogAnalyzer analyzer = new LogAnalyzer();
        analyzer.parseLogfile(harvester.getDataFile());
        XYDataset chart = ((ChartPanel) analyzer.getContentPane()).getChart().getXYPlot().getDataset();
        // One series per data column after Time: Event Status, Pack CCL and Pack Current.
        assertEquals(3, chart.getSeriesCount());
        assertEquals("Pack Current", chart.getSeriesKey(2));
        assertEquals(3, chart.getItemCount(2));
        assertEquals(10.0, chart.getYValue(2, 2), 0.0);
        analyzer.dispose();
    }

    @Test
    public void headerReadFillsTheListsWithoutWritingFiles() throws Exception {
        File out = folder.newFolder("peek");
        LoggerHarvester harvester = new LoggerHarvester(makeLog(), out, parameterMap(), true, null);
        harvest(harvester);
        assertEquals(new GregorianCalendar(2024, 4, 17, 10, 30, 0), harvester.getLogDatecode());
        assertEquals(2, harvester.getLogType());
        assertEquals("2024-05-17_10-30-00", harvester.getFormattedTimestamp());
        assertTrue(harvester.getOutputFiles().isEmpty());
        assertEquals(0, out.list().length);
    }

    @Test
    public void aLogThatCannotBeReadOrWrittenEndsWithNoOutput() throws Exception {
        File out = folder.newFolder("out");
        LoggerHarvester missing = new LoggerHarvester(new File(out, "gone.odl"), out, parameterMap(), false, null);
        harvest(missing);
        assertTrue(missing.getOutputFiles().isEmpty());

        // A directory with the data file's name blocks that file, and the harvest then lists no
        // outputs.
        new File(out, "2024-05-17_10-30-00_bmsdata.csv").mkdir();         // no data file
        LoggerHarvester noData = new LoggerHarvester(makeLog(), out, parameterMap(), false, null);
        harvest(noData);
        assertTrue(noData.getOutputFiles().isEmpty());

        // A separate folder, so that only the cell voltage file is blocked this time.
        File out2 = folder.newFolder("out2");
        new File(out2, "2024-05-17_10-30-00_cellvoltages.csv").mkdir();   // no cell voltage file
        LoggerHarvester noVoltages = new LoggerHarvester(makeLog(), out2, parameterMap(), false, null);
        harvest(noVoltages);
        assertTrue(noVoltages.getOutputFiles().isEmpty());
    }

    @Test
    public void importKeepsALogWhoseConversionWroteNothing() throws Exception {
        File logFile = makeLog("1.odl", 24);
        // A plain file is picked as the target folder, so the conversion writes nothing.
        final File notAFolder = folder.newFile("out");
        // The old user.home is kept and restored at the end.
        String home = System.setProperty("user.home", folder.newFolder("home").getPath());    // no remembered folders
        LogfileImporter importer = new LogfileImporter(null, false, new MemoryCardDiscoverer());
        ((JTextField) named(importer, "inputDirectoryTextbox")).setText(folder.getRoot().getPath());
        importer.updateTable();
        final JTable table = (JTable) named(importer, "logfileTable");
        SwingUtilities.invokeAndWait(() -> table.setValueAt(true, 0, 0));
        ((JCheckBox) named(importer, "deleteAfterImportingCheckbox")).setSelected(true);
        importer.convertLogfilesPressed().execute();
        final JFileChooser chooser = (JFileChooser) ((JDialog) shown("Save Logs To This Directory")).getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(notAFolder);
            chooser.approveSelection();
        });
        final Dialog confirm = shown("Confirm Action");
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) named(confirm, "Continue")).doClick());
        final Dialog report = shown("Successful Import");
        String text = ((JLabel) named(report, "OptionPane.label")).getText();
        SwingUtilities.invokeAndWait(() -> report.dispose());
        importer.dispose();
        System.setProperty("user.home", home);
        assertEquals("Successfully imported: 0 logfiles.", text);
        // Although delete-after-import was checked, the unconverted log stays.
        assertTrue(logFile.exists());
    }
}
