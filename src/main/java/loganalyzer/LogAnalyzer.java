/*
 * Reads a comma-separated log whose header row names the columns. Column 0 of each later row is
 * parsed as a timestamp, and every other column adds one point per row to a time series named by
 * its header. All series are shown together in one JFreeChart time chart as the frame's content.
 */
package loganalyzer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Charts a CSV file written by LoggerHarvester: a time series per column after the time column.
 */
public class LogAnalyzer extends JFrame {

    // The format LoggerHarvester writes its time column in
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy");

    public LogAnalyzer() {
        // Closing the chart frame disposes only this frame, not the application.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    public void parseLogfile(File logfile) {
        setTitle(logfile.getName());
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        try (BufferedReader reader = new BufferedReader(new FileReader(logfile))) {
            String line = reader.readLine();
            // An empty file returns before any chart is set, so the frame has no content.
            if (line == null) {
                return;
            }
            String[] columns = line.split(",");
            // Index 0 stays null because column 0 is the time, so series[i] lines up with
            // values[i].
            TimeSeries[] series = new TimeSeries[columns.length];
            for (int i = 1; i < columns.length; i++) {
                series[i] = new TimeSeries(columns[i]);
                dataset.addSeries(series[i]);
            }
            while ((line = reader.readLine()) != null) {
                String[] values = line.split(",");
                try {
                    Millisecond time = new Millisecond(timestampFormat.parse(values[0]));
                    // Values past the header's column count are ignored, and a short row adds only
                    // the columns it has.
                    for (int i = 1; i < values.length && i < columns.length; i++) {
                        // addOrUpdate replaces the value when two rows fall in the same
                        // millisecond.
                        series[i].addOrUpdate(time, Double.parseDouble(values[i]));
                    }
                } catch (ParseException | NumberFormatException e) {
                    // A bad timestamp skips the whole row. A bad number skips the rest of the row
                    // but keeps the values already added from it.
                    System.err.println("Skipping row: " + line);
                }
            }
        } catch (IOException e) {
            System.err.println(e);
        }
        // Still built after a read error, from the rows read so far: no axis labels, with legend
        // and tooltips, without URLs.
        JFreeChart chart = ChartFactory.createTimeSeriesChart(logfile.getName(), null, null, dataset, true, true, false);
        setContentPane(new ChartPanel(chart));
    }
}
