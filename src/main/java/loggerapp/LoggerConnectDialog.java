/*
 * Lets the user pick a serial or TCP port and a CAN bit rate, then opens the port, finds the ECUs
 * that answer on the bus and connects to one of them. A 20-second Swing timer and the Refresh
 * action rebuild the port list on the event thread. The Connect action runs ApplyPressedTask in
 * the background: it opens the port, starts the scanner handler on a new thread, queues a
 * discovery mode and then a connect mode, and waits for each to finish. The task, the cancel
 * action and the window listener share the port and the status flags, which callers read through
 * the getters.
 */
package loggerapp;

import canbus.CandapterPort;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import org.jdesktop.application.Action;
import org.jdesktop.application.Task;

import scanner.ScannerHandler;

public class LoggerConnectDialog extends javax.swing.JDialog {

    /**
     * Exposes the help button, which initComponents adds to the layout hidden and without an
     * action.
     */
    public JButton getConnectHelpButton() {
        return connectHelpButton;
    }

    /**
     * Replaced by the constructor's argument or by setScanner; ApplyPressedTask opens the bus
     * through it and runs it as a Runnable.
     */
    private ScannerHandler scannerHandler = null;
    /**
     * Assigned only when a connect attempt starts the scanner handler; each attempt starts a new
     * thread on the same handler.
     */
    private Thread scannerHandlerThread;

    /**
     * bmsCode and bmsChips are cleared to "" and 0 at the start of each connect attempt.
     */
    private String bmsCode = "";
    private String bmsSerial = "";
    private int bmsChips = 0;
    /**
     * Set to true only by succeeded() when the connect mode ends in state 1, or by
     * setConnectionStatus.
     */
    private boolean connectionStatus = false;
    /**
     * Starts true and stays true until an attempt ends, the dialog is cancelled or closed, or
     * setConnectionPending clears it.
     */
    private boolean connectionPending = true;
    /**
     * Set to true at the start of each connect attempt; nothing in this class clears it except the
     * constructor and setConnectPressed.
     */
    private boolean connectPressed = false;
    private boolean cancelPressed = false;
    /**
     * Field initializers run before the constructor body, so initComponents already sees 2 here
     * and selects the third rate in the four-entry combo.
     */
    private int defaultBaudrate = 2;

    /**
     * Fires every 20 seconds to rescan ports; ApplyPressedTask, cancel and window close all stop
     * it.
     */
    private Timer candapterTimer;//refresh timer

    /**
     * Takes an index into the four-entry rate combo, not a rate; JComboBox throws
     * IllegalArgumentException for an index outside -1..3.
     */
    public void setDefaultBaudrate(int rate) {
        canBaudRateCombo.setSelectedIndex(rate);
    }

    /**
     * Replaces the handler passed to the constructor; it must be set before Connect is pressed,
     * because the connect task calls it without a null check.
     */
    public void setScanner(ScannerHandler scannerHandler) {
        this.scannerHandler = scannerHandler;
    }

    /**
     * Clicks the Refresh button, which runs refreshPressed and then RefreshPressedTask, the same
     * path as a user click.
     */
    public void pressUpdate() {
        refreshButton.doClick();
    }

    /**
     * Rebuilds the port combo from CandapterPort.getPorts(); Connect ends up enabled only if at
     * least one port was listed.
     */
    public void updateCandapterList() {
        //Check for candapters
        candapterComboBox.removeAllItems();
        // Shown while the scan runs; the second removeAllItems below clears it before the real
        // names are added.
        candapterComboBox.addItem("Updating...");
        // Both buttons are disabled so a connect or a second refresh cannot start against a
        // half-built list.
        applyButton.setEnabled(false);
        refreshButton.setEnabled(false);
        // Blocking port enumeration; the refresh task and the timer both run it on the EDT.
        Vector<String> candapterPorts = CandapterPort.getPorts();
        // Counts the added names so an empty scan can be told apart, for example zero ports gives
        // the "None Found" entry with Connect left disabled.
        int totalCount = 0;
        candapterComboBox.removeAllItems();
        Iterator<String> itr = candapterPorts.iterator();
        while (itr.hasNext()) {
            String name = itr.next();
            candapterComboBox.addItem(name);
            totalCount++;
        }
        if (totalCount == 0) {
            candapterComboBox.addItem("None Found");
        } else {
            applyButton.setEnabled(true);
        }
        // Refresh is re-enabled whatever the scan found, so the user can always retry.
        refreshButton.setEnabled(true);
    }

    /**
     * Builds the form, stores the handler and starts the periodic port rescan before the dialog is
     * shown.
     */
    public LoggerConnectDialog(java.awt.Frame parent, boolean modal, final ScannerHandler scannerHandler) {
        super(parent, modal);
        initComponents();
        connectPressed = false;
        this.scannerHandler = scannerHandler;

        // The first scan runs 20 seconds after construction; until then the combo holds the "None
        // Found" entry from initComponents.
        candapterTimer = new Timer(20000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Stopping before the scan and starting after it restarts the 20-second count, so
                // the next rescan is 20 seconds after this one finishes, not after it began.
                candapterTimer.stop();
                System.out.println("UPDATE CANDAPTERS");
                updateCandapterList();
                candapterTimer.start();
            }
        });
        candapterTimer.start();


        // Closing the window (DISPOSE_ON_CLOSE) takes the same cleanup as Cancel: the timer stops,
        // the port closes and the flags report a cancel.
        this.addWindowListener(new WindowAdapter() {

            public void windowClosed(WindowEvent e) {
                candapterTimer.stop();
                if (candapterPort != null) {
                    candapterPort.closeCanbus();
                }
                connectionPending = false;
                cancelPressed = true;
            }
        });
    }

    /**
     * Installs a new integer model on the spinner with a hex display; the spinner's value must be
     * an Integer, or the cast below throws. For example, max 0xFF with init 0x100 gives init 0xFF.
     */
    void configureSpinner(JSpinner spinner, int max, int min, int init, int increment, int digits) {
        // Clamps the current value before the model is swapped, so the spinner never shows a value
        // above the new maximum.
        if (((Integer) spinner.getValue()).intValue() > max) {
            spinner.setValue(new Integer(max));
        }

        if (init > max) {
            init = max;
        }

        // SpinnerNumberModel throws IllegalArgumentException unless min <= init <= max, so init is
        // clamped above first; an init below min is not clamped.
        spinner.setModel(new SpinnerNumberModel(init, min, max, increment));

        ((JSpinner.NumberEditor) spinner.getEditor()).getTextField().setFormatterFactory(new MyFormatterFactory());

        // Steps the value away and back so a change event fires and the editor redraws its text
        // through the hex formatter; at max there is no next value, so it steps down and then back
        // up instead.
        if (spinner.getModel().getNextValue() != null) {
            spinner.setValue(spinner.getModel().getNextValue());
            spinner.setValue(spinner.getModel().getPreviousValue());
        } else if (spinner.getModel().getPreviousValue() != null) {
            // When both next and previous are null (min equals max), neither branch runs and the
            // text keeps its old format until the value changes.
            spinner.setValue(spinner.getModel().getPreviousValue());
            spinner.setValue(spinner.getModel().getNextValue());
        }
    }

    /**
     * Returns a new HexFormatter on each call, so no formatter state is shared between fields.
     */
    private class MyFormatterFactory extends DefaultFormatterFactory {

        public JFormattedTextField.AbstractFormatter getDefaultFormatter() {
            return new HexFormatter();
        }
    }

    /**
     * Parses and prints spinner values in hexadecimal, with or without a leading "0x".
     */
    private class HexFormatter extends DefaultFormatter {

        /**
         * "0x1F" and "1F" both parse to 31; an uppercase "0X1F" takes the else branch and fails,
         * as does "0x" on its own.
         */
        public Object stringToValue(String text) throws ParseException {
            int retval = 0;

            // The length check keeps a bare "0x" out of this branch, so substring(2) never returns
            // an empty string here.
            if (text.length() > 2 && text.charAt(0) == '0' && text.charAt(1) == 'x') {
                try {
                    retval = Integer.valueOf(text.substring(2), 16);
                } catch (NumberFormatException nfe) {
                    throw new ParseException(text, 0);
                }
            } else {
                // Text without the lowercase prefix is read as plain hex digits; Integer.valueOf
                // also accepts a leading minus sign, such as "-A" giving -10.
                try {
                    retval = Integer.valueOf(text, 16);
                } catch (NumberFormatException nfe) {
                    throw new ParseException(text, 0);
                }
            }

            // Any NumberFormatException above becomes a ParseException at offset 0, which the
            // formatted field treats as an invalid edit.
            return new Integer(retval);
        }

        /**
         * Prints uppercase hex with the prefix, for example 255 becomes "0xFF"; a negative value
         * prints its two's-complement form, such as -1 becoming "0xFFFFFFFF".
         */
        public String valueToString(Object value) throws ParseException {
            return "0x" + Integer.toHexString(((Integer) value).intValue()).toUpperCase();
        }
    }

    /**
     * Shows the dialog on its own with a throwaway parent frame and no scanner handler; closing
     * the window exits the JVM.
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                LoggerConnectDialog dialog = new LoggerConnectDialog(new javax.swing.JFrame(), true, null);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    public boolean getCancelPressed() {
        return cancelPressed;
    }

    public void setCancelPressed(boolean cancelPressed) {
        this.cancelPressed = cancelPressed;
    }

    public void setConnectPressed(boolean connectPressed) {
        this.connectPressed = connectPressed;
    }

    public boolean getConnectPressed() {
        return connectPressed;
    }

    /**
     * Lets callers turn Connect back on or off regardless of what the last port scan found.
     */
    public void setConnectEnabled(boolean connectEnabled) {
        applyButton.setEnabled(connectEnabled);
    }

    /**
     * Returns the rate combo's index (0 to 3, or -1 with no selection), not the port selection.
     */
    public int getSelectedIndex() {
        return canBaudRateCombo.getSelectedIndex();
    }

    /**
     * Returns the port from the latest connect attempt; it is null before any attempt and may
     * already be closed after a cancel or a close.
     */
    public CandapterPort getCandapter() {
        return candapterPort;
    }

    /**
     * True only after a connect mode ended in state 1; reset to false at the start of every
     * attempt.
     */
    public boolean getConnectionStatus() {
        return connectionStatus;
    }

    public boolean getConnectionPending() {
        return connectionPending;
    }

    public String getBmsCode() {
        return bmsCode;
    }

    public int getBmsChips() {
        return bmsChips;
    }

    public String getBmsSerial() {
        return bmsSerial;
    }

    /**
     * Also re-enables Connect, whatever value is passed.
     */
    public void setConnectionPending(boolean connectionPending) {
        this.connectionPending = connectionPending;
        applyButton.setEnabled(true);
    }

    public void setConnectionStatus(boolean connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    /**
     * The application framework binds this method to the Connect button by name through the action
     * map and runs the returned Task.
     */
    @Action
    public Task applyPressed() {
        // Disabled here, on the event thread, so a second click cannot start an overlapping
        // attempt while the task runs.
        applyButton.setEnabled(false);
        return new ApplyPressedTask(org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class));
    }

    /**
     * Runs one connect attempt: it opens the port, discovers ECUs, asks which one to use if
     * several answer, connects, and returns the final mode state (or 0 on an early exit) for
     * succeeded().
     */
    private class ApplyPressedTask extends org.jdesktop.application.Task<Object, Void> {

        /**
         * Queued with a null target, so it looks for every ECU instead of connecting to one; its
         * return value is the list of IDs found.
         */
        ScannerConnectLoggerMode discoveryConnectMode = new ScannerConnectLoggerMode(null);
        /**
         * Created per attempt in doInBackground; when discovery finds nothing it is a new mode
         * that is never queued, and only its state is read.
         */
        ScannerConnectLoggerMode connectMode;

        /**
         * The constructor runs on the event thread inside applyPressed, so the timer stops before
         * the background work begins and cannot rebuild the port combo during the attempt.
         */
        ApplyPressedTask(org.jdesktop.application.Application app) {
            super(app);

            candapterTimer.stop();
        }

        @Override
        protected Object doInBackground() {
            try {
                // An interrupt during this pause is ignored and the attempt goes on.
                Thread.sleep(100);
            } catch (Exception ex) {
            }

            // Flags are reset before any work, so a reader sees pending=true and status=false for
            // the whole attempt.
            connectionStatus = false;
            connectionPending = true;
            connectPressed = true;
            // A port left open by an earlier attempt is closed before a new one is opened.
            if (candapterPort != null) {
                candapterPort.closeCanbus();
            }
            // A fresh port object per attempt; getCandapter returns this one from here on, even if
            // the open fails.
            candapterPort = new CandapterPort();
            String portName = "";
            bmsCode = "";
            bmsChips = 0;
            // A non-empty TCP field wins over the combo; the field is hidden, so its text is
            // whatever the resource map or other code put there.
            if (tcpTextBox.getText() != null && !tcpTextBox.getText().equals("")) {
                portName = "TCP:" + tcpTextBox.getText();
                System.out.println("FINDING PORT: " + portName);
            } else {
                // Connect is enabled after a scan only when real port names were listed, so this
                // is normally one of those names and not the placeholder.
                portName = (String) candapterComboBox.getSelectedItem();
            }
            try {
                // A failed open hides the dialog and ends the attempt; succeeded() then reports
                // no connection.
                if (!candapterPort.openCanbus(portName)) {
                    // Hides the dialog and returns 0, so succeeded() clears pending and leaves the
                    // status false.
                    setVisible(false);
                    connectionPending = false;
                    return 0;
                }
            } catch (UnsatisfiedLinkError error) {
                // Thrown when the native serial library cannot be loaded; it is reported to the
                // user and ends the attempt the same way as a failed open.
                setVisible(false);
                JOptionPane.showMessageDialog(null, "Missing or invalid library file 'rxtxSerial' for application. Please reinstall and try again.", "Missing DLL file.", JOptionPane.ERROR_MESSAGE);
                connectionPending = false;
                return 0;
            } catch (NoClassDefFoundError error) {
                setVisible(false);
                JOptionPane.showMessageDialog(null, "Missing or invalid library file 'rxtxSerial' for application. Please reinstall and try again.", "Missing DLL file.", JOptionPane.ERROR_MESSAGE);
                connectionPending = false;
                return 0;
            }

            // A selected index outside 0..3, including -1, leaves the code at 0x00.
            int baud = 0x00;
            // Maps the rate index to the code passed to the scanner handler; for example the
            // default index 2 gives 0x06.
            switch (canBaudRateCombo.getSelectedIndex()) {
                case 0:
                    baud = 0x04;
                    break; //125 kBit/sec
                case 1:
                    baud = 0x05;
                    break; //250 kBit/sec
                case 2:
                    baud = 0x06;
                    break; //500 kBit/sec
                case 3:
                    baud = 0x07;
                    break; //1 MBit/sec
            }
            // The handler must have the bus before it starts, so the open comes before the thread
            // below.
            scannerHandler.openCanbus(candapterPort, baud);
            // The handler runs on its own thread and processes the queued modes; this task only
            // polls their finished flags.
            scannerHandlerThread = new Thread(scannerHandler);
            scannerHandlerThread.start();
            // Discovery is queued with a 250 ms update period; the connect mode below uses 100 ms.
            discoveryConnectMode.setUpdateTimer(250);
            scannerHandler.enqueueMode(discoveryConnectMode);
            // Polls every 50 ms with no timeout, so the task waits as long as the mode takes;
            // interrupts are swallowed.
            while (!discoveryConnectMode.isFinished()) {
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
            }
            // The unchecked cast assumes discovery returns an ArrayList of integer ECU IDs, or
            // null.
            ArrayList<Integer> bmsList = (ArrayList<Integer>) discoveryConnectMode.getReturnValue();
            System.out.println("DISCMOD: " + discoveryConnectMode.getModeState());
            // A discovery state of 2, a null list or an empty list all skip the connect step and
            // fall to the else branch.
            if (discoveryConnectMode.getModeState() != 2 && bmsList != null && bmsList.size() > 0) {
                //We found BMS units on the network
                int targetEcuId = 0;
                // With exactly one ECU it connects without asking; with two or more the user
                // chooses.
                if (bmsList.size() != 1) {
                    //Multiple ECUs were found.
                    //Multiple BMSs were detected, so ask the user to specify which one to connect to
                    ArrayList<String> optionsArray = new ArrayList<String>();
                    String selectedOption = "";
                    boolean found = false;

                    // Hides the dialog first, because it is always-on-top and would otherwise
                    // cover the choice prompt.
                    setVisible(false);

                    // Sorting before the labels are built keeps label i matched to bmsList.get(i)
                    // in the lookup loop below.
                    Collections.sort(bmsList);

                    // Formats each ID as three hex digits, for example 0x1A gives "ECU ID: 0x01A";
                    // IDs above 0xFFF print more digits.
                    for (int i = 0; i < bmsList.size(); i++) {
                        optionsArray.add(String.format("ECU ID: 0x%03X", bmsList.get(i)));
                    }

                    // The first sorted ID is preselected; the prompt returns null if the user
                    // cancels or closes it.
                    selectedOption = (String) JOptionPane.showInputDialog(null, "The utility has detected that there are multiple OrionBMS units responding.\nWhich BMS unit would you like to connect to?", "Multiple ECUs Detected", JOptionPane.QUESTION_MESSAGE, null, optionsArray.toArray(), optionsArray.get(0));
                    // Cancelling the choice closes the port, marks a cancel and returns 0;
                    // succeeded() still runs and clears pending.
                    if (selectedOption == null) {
                        candapterTimer.stop();
                        if (candapterPort != null) {
                            candapterPort.closeCanbus();
                        }
                        cancelPressed = true;
                        return 0;
                    }

                    // Recovers the ID by matching the chosen label back to its index in the sorted
                    // list.
                    for (int i = 0; i < optionsArray.size(); i++) {
                        if (optionsArray.get(i).equals(selectedOption)) {
                            targetEcuId = bmsList.get(i);
                            found = true;
                            break;
                        }
                    }
                    // A label that matched nothing leaves -1 as the target.
                    if (found == false) {
                        targetEcuId = -1;
                    }

                } else {
                    //We found only one BMS, connect to that one
                    targetEcuId = bmsList.get(0);
                }

                System.out.println("CONNECT TO: " + targetEcuId);
                // The connect mode is built with the chosen ID and queued on the same running
                // handler thread.
                connectMode = new ScannerConnectLoggerMode(targetEcuId);
                connectMode.setUpdateTimer(100);
                scannerHandler.enqueueMode(connectMode);

                // Same unbounded 50 ms poll as discovery.
                while (!connectMode.isFinished()) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                    }
                }
                System.out.println("ENDING!");
            } else {
                // Reached when discovery found no ECU; its state is returned without the mode ever
                // being queued.
                connectMode = new ScannerConnectLoggerMode(null);
            }
            // Returns the connect mode's state, which succeeded() reads as connected only when it
            // is 1.
            return connectMode.getModeState();
        }

        /**
         * Also runs after the early returns of 0, so pending is cleared on every path that returns
         * normally.
         */
        @Override
        protected void succeeded(Object result) {
            // Runs on the EDT.  Update the GUI based on
            // the result computed by doInBackground().

            setVisible(false);
            // The result is always an Integer here, either a boxed 0 or the mode state.
            if (((Integer) result).intValue() == 1) {
                connectionStatus = true;
            } else {
                connectionStatus = false;
            }
            connectionPending = false;
        }
    }
    /**
     * Shared by the connect task, the cancel action and the window listener; each attempt replaces
     * it, and the earlier port is closed first.
     */
    private CandapterPort candapterPort = null;

    /**
     * Bound to the Cancel button by name through the action map.
     */
    @Action
    public void cancelPressed() {
        setVisible(false);

        // The timer is stopped before the port closes so no rescan starts during teardown.
        candapterTimer.stop();
        // Any exception from closing is swallowed so the flags below are always set.
        try {
            if (candapterPort != null) {
                candapterPort.closeCanbus();
            }
        } catch (Exception ex) {
        }
        // A cancel always reads as not pending and cancelled, whether or not a connect was in
        // progress.
        connectionPending = false;
        cancelPressed = true;
    }

    /**
     * Bound to the Refresh button and reached through pressUpdate as well.
     */
    @Action
    public Task refreshPressed() {
        return new RefreshPressedTask(org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class));
    }

    /**
     * Refresh rescans the ports on completion, on the EDT, since the scan updates the combo and
     * the buttons itself.
     */
    private class RefreshPressedTask extends org.jdesktop.application.Task<Object, Void> {

        /**
         * Holds no state; each click creates a new task.
         */
        RefreshPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }

        @Override
        protected Object doInBackground() {
            // Nothing runs off the event thread; the null result reaches succeeded(), which
            // ignores it.
            return null;
        }

        @Override
        protected void succeeded(Object result) {
            // Runs on the event thread, so the rescan blocks the UI while ports are listed.
            updateCandapterList();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Rows: 0 holds the port label, combo and Refresh; 1 holds the hidden TCP label and field;
        // 3 holds the rate label and combo; 4 holds Connect, Cancel and the hidden help button.
        java.awt.GridBagConstraints gridBagConstraints;

        jPanel1 = new javax.swing.JPanel();
        applyButton = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        canBaudRateCombo = new javax.swing.JComboBox();
        jLabel4 = new javax.swing.JLabel();
        candapterComboBox = new javax.swing.JComboBox();
        refreshButton = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        tcpTextBox = new javax.swing.JTextField();
        connectHelpButton = new javax.swing.JButton();

        // Disposing on close fires windowClosed, which runs the constructor's cleanup listener.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class).getContext().getResourceMap(LoggerConnectDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        // Keeps the dialog above other windows, which is why the connect task hides it before
        // showing its own prompts.
        setAlwaysOnTop(true);
        setMinimumSize(new java.awt.Dimension(370, 122));
        setName("Form"); // NOI18N
        getContentPane().setLayout(new java.awt.GridBagLayout());

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel1.border.title"))); // NOI18N
        jPanel1.setMaximumSize(new java.awt.Dimension(349, 125));
        jPanel1.setMinimumSize(new java.awt.Dimension(349, 125));
        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setPreferredSize(new java.awt.Dimension(349, 125));
        jPanel1.setLayout(new java.awt.GridBagLayout());

        // Links buttons to the @Action methods by method name, so renaming applyPressed,
        // cancelPressed or refreshPressed breaks the buttons silently.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class).getContext().getActionMap(LoggerConnectDialog.class, this);
        applyButton.setAction(actionMap.get("applyPressed")); // NOI18N
        applyButton.setText(resourceMap.getString("applyButton.text")); // NOI18N
        applyButton.setName("applyButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(7, 3, 0, 3);
        jPanel1.add(applyButton, gridBagConstraints);
        // Connect starts disabled and is turned on only by a scan that finds ports, by
        // setConnectEnabled or by setConnectionPending.
        applyButton.setEnabled(false);
        jButton2.setAction(actionMap.get("cancelPressed")); // NOI18N
        jButton2.setText(resourceMap.getString("jButton2.text")); // NOI18N
        jButton2.setName("jButton2"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 46;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(7, 3, 0, 3);
        jPanel1.add(jButton2, gridBagConstraints);
        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jLabel3.setName("jLabel3"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 3, 0, 3);
        jPanel1.add(jLabel3, gridBagConstraints);
        // The four entries are in the index order the connect task maps to rate codes, so
        // reordering them changes the code sent.
        canBaudRateCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "125 kBit/sec", "250 kBit/sec", "500 kBit/sec", "1 MBit/sec" }));
        canBaudRateCombo.setSelectedIndex(2);
        canBaudRateCombo.setName("canBaudRateCombo"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 4, 0, 4);
        jPanel1.add(canBaudRateCombo, gridBagConstraints);
        // Replaces the hardcoded index 2 with the defaultBaudrate field, which also holds 2 at
        // this point.
        canBaudRateCombo.setSelectedIndex(defaultBaudrate);
        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jLabel4.setName("jLabel4"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
        jPanel1.add(jLabel4, gridBagConstraints);
        // The placeholder stays until the first timer or refresh scan replaces it.
        candapterComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "None Found" }));
        candapterComboBox.setName("candapterComboBox"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 4, 0, 4);
        jPanel1.add(candapterComboBox, gridBagConstraints);
        // Sets the same rate index again; the result matches the earlier call.
        canBaudRateCombo.setSelectedIndex(defaultBaudrate);
        refreshButton.setAction(actionMap.get("refreshPressed")); // NOI18N
        refreshButton.setText(resourceMap.getString("refreshButton.text")); // NOI18N
        refreshButton.setName("refreshButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
        jPanel1.add(refreshButton, gridBagConstraints);
        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jLabel5.setName("jLabel5"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
        jPanel1.add(jLabel5, gridBagConstraints);
        // The TCP label and field take up row 1 but are hidden, so users cannot edit the TCP
        // address from this dialog.
        jLabel5.setVisible(false);
        tcpTextBox.setText(resourceMap.getString("tcpTextBox.text")); // NOI18N
        tcpTextBox.setName("tcpTextBox"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 4, 0, 4);
        jPanel1.add(tcpTextBox, gridBagConstraints);
        // Hidden but still read by the connect task, so text placed here switches the connection
        // to "TCP:" plus that text.
        tcpTextBox.setVisible(false);
        connectHelpButton.setText(resourceMap.getString("connectHelpButton.text")); // NOI18N
        connectHelpButton.setName("connectHelpButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(7, 0, 0, 0);
        jPanel1.add(connectHelpButton, gridBagConstraints);
        // Hidden, with no action bound here; callers reach it through getConnectHelpButton.
        connectHelpButton.setVisible(false);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(11, 10, 11, 0);
        // The whole panel sits in one cell of the content pane, with margins on every side except
        // the right.
        getContentPane().add(jPanel1, gridBagConstraints);

        // Sizes the dialog to its preferred layout, within the minimum size set above.
        pack();
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton applyButton;
    /**
     * Index source for the rate code; read only through getSelectedIndex and the connect task.
     */
    private javax.swing.JComboBox canBaudRateCombo;
    /**
     * Holds port names, "Updating..." during a scan, or "None Found".
     */
    private javax.swing.JComboBox candapterComboBox;
    private javax.swing.JButton connectHelpButton;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JButton refreshButton;
    /**
     * Text from here, when present, overrides the port combo in the connect task.
     */
    private javax.swing.JTextField tcpTextBox;
    // End of variables declaration//GEN-END:variables
}
