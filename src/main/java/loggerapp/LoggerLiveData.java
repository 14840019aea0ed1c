/*
 * Shows one table row per parameter of the handler's parameter groups and fills in each row's live
 * value on request. setScannerHandler and setDataMode must both be called before updateParameters.
 * updateParameters rebuilds the rows and registers each active PID with the data mode so it is
 * polled. refreshParameterValues then copies each parameter's current value into column 2 on the
 * event thread, using rowParameters, whose indexes match the table rows.
 */
package loggerapp;

import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.application.Action;

import scanner.ScannerActivePid;
import scanner.ScannerHandler;
import scanner.ScannerModes.ScannerDataMode;
import scanner.ScannerParameter;
import scanner.ScannerParameterGroup;

/**
 * Lists the handler's parameter groups, a row per parameter, and shows the values the data mode
 * polls.
 */
public class LoggerLiveData extends javax.swing.JDialog {

    private ScannerHandler scannerHandler;
    private ScannerDataMode dataMode;
    /**
     * Parallel to the table: element i is the parameter shown in row i, and refreshParameterValues
     * depends on this order.
     */
    private Vector<ScannerParameter> rowParameters = new Vector<ScannerParameter>();

    public LoggerLiveData(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    public void setScannerHandler(ScannerHandler scannerHandler) {
        this.scannerHandler = scannerHandler;
    }

    public void setDataMode(ScannerDataMode dataMode) {
        this.dataMode = dataMode;
    }

    /**
     * Builds a row per parameter of each group, in file order, and has the data mode poll each
     * row's PID.
     */
    public void updateParameters() {
        DefaultTableModel model = (DefaultTableModel) parameterTable.getModel();
        // The rows and the row list are cleared together so their indexes stay aligned.
        model.setRowCount(0);
        rowParameters.clear();
        for (ScannerParameterGroup group : scannerHandler.getParameterGroupMap().getGroupMap()) {
            for (ScannerParameter param : group) {
                // The columns are group name, description, value and unit; the value stays blank
                // until the next refresh.
                model.addRow(new Object[] { group.getName(), param.getDescription(), "", param.getUnit() });
                rowParameters.add(param);
                // Only active PIDs are handed to the data mode; other parameters get a row but are
                // not registered here.
                if (param.getPid() instanceof ScannerActivePid) {
                    dataMode.addActivePid((ScannerActivePid) param.getPid());
                }
            }
        }
    }

    // Called from the handler's thread, so the table is changed on the event thread
    public void refreshParameterValues() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (int i = 0; i < rowParameters.size(); i++) {
                    // setValueAt writes through the model even though isCellEditable returns
                    // false, because that flag only blocks edits by the user.
                    parameterTable.setValueAt(rowParameters.get(i).getValue(), i, 2);
                }
            }
        });
    }

    @Action
    public void closePressed() {
        // Hides the dialog, then disposes it to release its window resources.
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
        parameterTable = new javax.swing.JTable();
        closeButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The title and the column headings come from the resource map the application keeps for
        // this class.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class).getContext().getResourceMap(LoggerLiveData.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N
        getContentPane().setLayout(new java.awt.GridBagLayout());

        jScrollPane1.setName("jScrollPane1"); // NOI18N
        // This is the preferred size of the table area; pack sizes the dialog around it.
        jScrollPane1.setPreferredSize(new java.awt.Dimension(560, 300));

        parameterTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                resourceMap.getString("parameterTable.columnModel.title0"), resourceMap.getString("parameterTable.columnModel.title1"), resourceMap.getString("parameterTable.columnModel.title2"), resourceMap.getString("parameterTable.columnModel.title3")
            }
        ) {
            // No cell can be edited by the user.
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }
        });
        parameterTable.setName("parameterTable"); // NOI18N
        jScrollPane1.setViewportView(parameterTable);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // The table fills row 0 and takes all spare space when the dialog grows.
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        getContentPane().add(jScrollPane1, gridBagConstraints);

        // The Close button finds its action by the name of the @Action method closePressed, so
        // renaming that method breaks the binding.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class).getContext().getActionMap(LoggerLiveData.class, this);
        closeButton.setAction(actionMap.get("closePressed")); // NOI18N
        closeButton.setText(resourceMap.getString("closeButton.text")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        // Close sits at the right edge of row 1.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
        getContentPane().add(closeButton, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton closeButton;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable parameterTable;
    // End of variables declaration//GEN-END:variables
}
