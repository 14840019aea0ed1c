/*
 * Shows two progress bars, one for the current file and one for the whole run, and a Cancel button
 * that only sets a flag. Callers set both bars and poll getCancelPressed to learn that they should
 * stop. Neither Cancel nor the window's close button closes the dialog, so the caller must hide
 * it.
 */
package loggerapp;

import org.jdesktop.application.Action;

/**
 * Progress of a logfile conversion: the current file and all files, with a Cancel button that the
 * harvester and the dialogs read through getCancelPressed.
 */
public class LoggerLoadingDialog extends javax.swing.JDialog {

    /**
     * Volatile because Cancel sets it on the event thread while the working thread reads it. It is
     * never cleared, so each run needs a new dialog.
     */
    private volatile boolean cancelPressed = false;

    public LoggerLoadingDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // The import and chart dialogs are modal; Cancel must still take clicks while they wait
        setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
    }

    /**
     * The bars keep JProgressBar's default range of 0 to 100, so values are percentages, and the
     * model clamps values outside that range.
     */
    public void setProgressValue(int value) {
        fileProgressBar.setValue(value);
    }

    /**
     * Uses the same 0 to 100 range as the file bar.
     */
    public void setOverallProgressValue(int value) {
        overallProgressBar.setValue(value);
    }

    public boolean getCancelPressed() {
        return cancelPressed;
    }

    @Action
    public void cancelPressed() {
        // The button is disabled so a second click does nothing; the dialog stays open until the
        // caller closes it.
        cancelPressed = true;
        cancelButton.setEnabled(false);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        fileLabel = new javax.swing.JLabel();
        fileProgressBar = new javax.swing.JProgressBar();
        overallLabel = new javax.swing.JLabel();
        overallProgressBar = new javax.swing.JProgressBar();
        cancelButton = new javax.swing.JButton();

        // The window's close button is ignored, so Cancel is the user's only way to ask for a
        // stop.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // The title and all label and button texts come from the resource map the application
        // keeps for this class.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class).getContext().getResourceMap(LoggerLoadingDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N
        getContentPane().setLayout(new java.awt.GridBagLayout());

        fileLabel.setText(resourceMap.getString("fileLabel.text")); // NOI18N
        fileLabel.setName("fileLabel"); // NOI18N
        // The widgets stack in one column, rows 0 to 4: file label, file bar, overall label,
        // overall bar, Cancel.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 2, 10);
        getContentPane().add(fileLabel, gridBagConstraints);

        // Painting the string shows the percentage on the bar.
        fileProgressBar.setStringPainted(true);
        fileProgressBar.setName("fileProgressBar"); // NOI18N
        // Both bars prefer 300 by 20 pixels, and pack sizes the dialog from them.
        fileProgressBar.setPreferredSize(new java.awt.Dimension(300, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
        getContentPane().add(fileProgressBar, gridBagConstraints);

        overallLabel.setText(resourceMap.getString("overallLabel.text")); // NOI18N
        overallLabel.setName("overallLabel"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 2, 10);
        getContentPane().add(overallLabel, gridBagConstraints);

        overallProgressBar.setStringPainted(true);
        overallProgressBar.setName("overallProgressBar"); // NOI18N
        overallProgressBar.setPreferredSize(new java.awt.Dimension(300, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
        getContentPane().add(overallProgressBar, gridBagConstraints);

        // Cancel is bound to the @Action method cancelPressed by its name.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class).getContext().getActionMap(LoggerLoadingDialog.class, this);
        cancelButton.setAction(actionMap.get("cancelPressed")); // NOI18N
        cancelButton.setText(resourceMap.getString("cancelButton.text")); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        getContentPane().add(cancelButton, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel fileLabel;
    private javax.swing.JProgressBar fileProgressBar;
    private javax.swing.JLabel overallLabel;
    private javax.swing.JProgressBar overallProgressBar;
    // End of variables declaration//GEN-END:variables
}
