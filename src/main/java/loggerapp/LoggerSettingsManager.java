/*
 * Shows one checkbox row per logger parameter slot and per cell, and reads or writes the logger's
 * profile as hex characters packed from those checkboxes. The constructor loads the parameter list
 * and fills rowBits, which ties each row to its bit. byteOf and maskOf place that bit in the
 * profile, and getProfile and setProfile convert between ticks and hex. Read and Write run as
 * background tasks. Each task connects through the connect dialog, runs a profile receive or
 * transmit mode until it finishes, and closes the bus; a successful read updates the table on the
 * event thread.
 */
package loggerapp;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

import loggerutility.LoggerUtilityApp;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;

import scanner.ScannerActivePid;
import scanner.ScannerHandler;
import scanner.ScannerMode;
import scanner.ScannerParameter;
import scanner.ScannerParameterMap;

/**
 * Edits the logger's logging profile: which parameters and which cells it logs. The profile is 39
 * bytes: bytes 0-15 map parameter slots least significant bit first (slot n is PID 0xF000 + n),
 * bytes 16-38 map cells 1 to 180 most significant bit first.
 */
public class LoggerSettingsManager extends javax.swing.JDialog {

    /**
     * The profile length in hex characters, two digits for each of 39 bytes; it is also the length
     * the receive mode is asked for.
     */
    private static final int PROFILE_LENGTH = 78;
    /**
     * Cells are numbered 1 to 180 in the table and 0 to 179 in the code.
     */
    private static final int CELL_COUNT = 180;
    /**
     * The parameter slot count, 16 bytes of 8 bits each. It is also the offset that marks a
     * rowBits entry as a cell, so rowBits holds 0 to 127 for slots and 128 to 307 for cells.
     */
    private static final int CELL_ROW = 128;

    /**
     * Filled from the bundled parameter file in the constructor and used only to name the slot
     * rows.
     */
    private ScannerParameterMap parameterMap = new ScannerParameterMap();
    // Per table row: the parameter slot, or CELL_ROW + cell index
    private int[] rowBits = new int[CELL_ROW + CELL_COUNT];

    public LoggerSettingsManager(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // The dialog is handed no map, so it loads the logfile parameter file as the main view does
        parameterMap.setFirmwareCode("100.0.0");
        parameterMap.loadParameters(LoggerUtilityApp.class.getResourceAsStream("resources/orion_parameters.xml"));
        DefaultTableModel model = (DefaultTableModel) settingsTable.getModel();
        int row = 0;
        // Rows follow slot order, not file order. A slot with no parameter whose PID is 0xF000 +
        // slot gets no row, and two parameters on one slot give two rows that share one bit.
        for (int slot = 0; slot < CELL_ROW; slot++) {
            for (ScannerParameter param : parameterMap.getParameterMap()) {
                // Example: a parameter with PID 0xF00A lands on slot 10.
                if (param.getPid() instanceof ScannerActivePid && ((ScannerActivePid) param.getPid()).getPid() == 0xF000 + slot) {
                    model.addRow(new Object[] { Boolean.FALSE, param.getName() });
                    rowBits[row++] = slot;
                }
            }
        }
        // The 180 cell rows come after all parameter rows and map to CELL_ROW + cell.
        for (int cell = 0; cell < CELL_COUNT; cell++) {
            model.addRow(new Object[] { Boolean.FALSE, "Cell #" + (cell + 1) });
            rowBits[row++] = CELL_ROW + cell;
        }
    }

    /**
     * Example: slot 10 is in byte 10 / 8 = 1. Cell index 9 (Cell #10) is bit 137, in byte 16 + 9 /
     * 8 = 17. Cell index 179 falls in byte 38, the last one.
     */
    private int byteOf(int bit) {
        return bit < CELL_ROW ? bit / 8 : 16 + (bit - CELL_ROW) / 8;
    }

    /**
     * Slots count from the low bit and cells from the high bit: slot 10 gives 1 << 2 = 0x04, and
     * cell index 9 gives 0x80 >> 1 = 0x40.
     */
    private int maskOf(int bit) {
        return bit < CELL_ROW ? 1 << (bit % 8) : 0x80 >> ((bit - CELL_ROW) % 8);
    }

    /**
     * The ticked rows as the profile's 78 hex characters.
     */
    String getProfile() {
        // One int per profile byte, all starting at 0, so bits with no ticked row stay clear.
        int[] profile = new int[PROFILE_LENGTH / 2];
        for (int row = 0; row < settingsTable.getRowCount(); row++) {
            // Each ticked row ORs its mask in, and rows that share a bit just set it again.
            if (Boolean.TRUE.equals(settingsTable.getValueAt(row, 0))) {
                profile[byteOf(rowBits[row])] |= maskOf(rowBits[row]);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (int value : profile) {
            // Each byte becomes two uppercase hex digits, byte 0 first, which gives exactly 78
            // characters.
            hex.append(String.format("%02X", value));
        }
        return hex.toString();
    }

    /**
     * Ticks the rows the profile's hex characters log.
     */
    void setProfile(String profile) {
        // Each row's tick is set from its own bit, so a row whose bit is clear is unticked rather
        // than left as it was.
        for (int row = 0; row < settingsTable.getRowCount(); row++) {
            // Byte n sits at characters 2n and 2n+1. The profile must hold at least 78 characters
            // or substring throws, and a non-hex digit throws NumberFormatException.
            int at = 2 * byteOf(rowBits[row]);
            int value = Integer.parseInt(profile.substring(at, at + 2), 16);
            settingsTable.setValueAt((value & maskOf(rowBits[row])) != 0, row, 0);
        }
    }

    /**
     * Connects as the main view's tasks do; null when cancelled or when the logger did not answer.
     */
    private ScannerHandler connect() {
        // Each operation gets a fresh handler. On success the caller receives it open and must
        // stop and close it, which runMode does.
        ScannerHandler scannerHandler = new ScannerHandler();
        JFrame mainFrame = LoggerUtilityApp.getApplication().getMainFrame();
        // The connect dialog is non-modal, so show returns and this thread can poll the dialog's
        // state every 50 ms.
        LoggerConnectDialog connectBox = new LoggerConnectDialog(mainFrame, false, scannerHandler);
        connectBox.setLocationRelativeTo(mainFrame);
        connectBox.setSize(370, 142);
        connectBox.pressUpdate();
        LoggerUtilityApp.getApplication().show(connectBox);
        // Loops until the dialog reports no pending connection; cancel is checked before the
        // connection status.
        while (connectBox.getConnectionPending()) {
            sleep();
        }
        if (connectBox.getCancelPressed()) {
            return null;
        }
        // After a failed connection the handler is stopped and closed here, because the caller
        // only gets null.
        if (!connectBox.getConnectionStatus()) {
            showMessage("commError", JOptionPane.ERROR_MESSAGE);
            scannerHandler.stopPolling();
            scannerHandler.closeCanbus();
            return null;
        }
        return scannerHandler;
    }

    // Runs the mode, waits for it to end, then closes the bus; returns the mode's end state
    private int runMode(ScannerHandler scannerHandler, ScannerMode mode) {
        // The mode is queued on the handler and this thread waits in 50 ms steps until it
        // finishes; callers treat state 1 as success.
        scannerHandler.enqueueMode(mode);
        while (!mode.isFinished()) {
            sleep();
        }
        // Polling stops before the bus closes, whether the mode succeeded or failed.
        scannerHandler.stopPolling();
        scannerHandler.closeCanbus();
        return mode.getModeState();
    }

    /**
     * An interrupt is swallowed, so the waiting loops carry on.
     */
    private void sleep() {
        try {
            Thread.sleep(50);
        } catch (Exception e) {
        }
    }

    private void showMessage(String key, int type) {
        ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(LoggerUtilityApp.class).getContext().getResourceMap(LoggerSettingsManager.class);
        // Looks up key.text and key.title in this class's resource map, for example
        // readFailed.text and readFailed.title.
        JOptionPane.showMessageDialog(null, resourceMap.getString(key + ".text"), resourceMap.getString(key + ".title"), type);
    }

    @Action
    public Task readPressed() {
        // An @Action method that returns a Task has the framework run it in the background, so the
        // waits in connect and runMode stay off the event thread.
        return new ReadPressedTask(org.jdesktop.application.Application.getInstance(LoggerUtilityApp.class));
    }

    private class ReadPressedTask extends org.jdesktop.application.Task<Object, Void> {

        ReadPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }

        @Override
        protected Object doInBackground() {
            ScannerHandler scannerHandler = connect();
            if (scannerHandler == null) {
                // A cancelled or failed connection ends without a further message; connect has
                // already reported a failure.
                return null;
            }
            // Asks for PROFILE_LENGTH characters, the amount setProfile reads.
            ScannerLoggerProfileReceiveMode receiveMode = new ScannerLoggerProfileReceiveMode(PROFILE_LENGTH);
            if (runMode(scannerHandler, receiveMode) != 1) {
                showMessage("readFailed", JOptionPane.ERROR_MESSAGE);
                return null;
            }
            // The received profile is passed to succeeded as the task's result.
            return receiveMode.getProfileReceived();
        }

        @Override
        protected void succeeded(Object result) {
            // succeeded runs on the event thread, so the table is changed there; null means
            // nothing was read.
            if (result != null) {
                setProfile((String) result);
            }
        }
    }

    @Action
    public Task writePressed() {
        return new WritePressedTask(org.jdesktop.application.Application.getInstance(LoggerUtilityApp.class));
    }

    private class WritePressedTask extends org.jdesktop.application.Task<Object, Void> {

        /**
         * Read while writePressed builds the task on the event thread, so the background work
         * never touches the table.
         */
        private String profile = getProfile();

        WritePressedTask(org.jdesktop.application.Application app) {
            super(app);
        }

        @Override
        protected Object doInBackground() {
            ScannerHandler scannerHandler = connect();
            if (scannerHandler == null) {
                return null;
            }
            ScannerLoggerProfileTransmitMode transmitMode = new ScannerLoggerProfileTransmitMode(profile);
            // The transmit mode is aimed at the handler's default ECU id.
            transmitMode.setObd2EcuId(scannerHandler.getOBD2Handler().getDefaultEcuID());
            // Unlike a read, both outcomes of a write are reported to the user.
            if (runMode(scannerHandler, transmitMode) == 1) {
                showMessage("written", JOptionPane.INFORMATION_MESSAGE);
            } else {
                showMessage("writeFailed", JOptionPane.ERROR_MESSAGE);
            }
            return null;
        }
    }

    @Action
    public void closePressed() {
        // Hides the dialog, then disposes it.
        setVisible(false);
        dispose();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        jScrollPane1 = new javax.swing.JScrollPane();
        settingsTable = new javax.swing.JTable();
        readButton = new javax.swing.JButton();
        writeButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class).getContext().getResourceMap(LoggerSettingsManager.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N
        getContentPane().setLayout(new java.awt.GridBagLayout());

        jScrollPane1.setName("jScrollPane1"); // NOI18N
        jScrollPane1.setPreferredSize(new java.awt.Dimension(420, 360));

        settingsTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                resourceMap.getString("settingsTable.columnModel.title0"), resourceMap.getString("settingsTable.columnModel.title1")
            }
        ) {
            // Column 0 reports Boolean, so JTable draws it as a checkbox; column 1 holds the row's
            // name.
            Class[] types = new Class [] {
                java.lang.Boolean.class, java.lang.String.class
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            // Only the checkbox column can be changed by the user.
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return columnIndex == 0;
            }
        });
        settingsTable.setName("settingsTable"); // NOI18N
        jScrollPane1.setViewportView(settingsTable);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // The table spans all three button columns in row 0.
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        getContentPane().add(jScrollPane1, gridBagConstraints);

        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class).getContext().getActionMap(LoggerSettingsManager.class, this);
        // Each button is bound by name to its @Action method: readPressed, writePressed and
        // closePressed.
        readButton.setAction(actionMap.get("readPressed")); // NOI18N
        readButton.setText(resourceMap.getString("readButton.text")); // NOI18N
        readButton.setName("readButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 5);
        getContentPane().add(readButton, gridBagConstraints);

        writeButton.setAction(actionMap.get("writePressed")); // NOI18N
        writeButton.setText(resourceMap.getString("writeButton.text")); // NOI18N
        writeButton.setName("writeButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 10, 5);
        getContentPane().add(writeButton, gridBagConstraints);

        closeButton.setAction(actionMap.get("closePressed")); // NOI18N
        closeButton.setText(resourceMap.getString("closeButton.text")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 10, 10);
        getContentPane().add(closeButton, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton closeButton;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton readButton;
    private javax.swing.JTable settingsTable;
    private javax.swing.JButton writeButton;
    // End of variables declaration//GEN-END:variables
}
