/*
 * Shows a dialog that lists the .odl logfiles in an input directory, lets the user tick the ones
 * to convert, and converts the ticked files into an output directory the user chooses. The input
 * directory comes from a detected memory card, from the path cached by an earlier session, or from
 * a folder chooser. Each change of directory clears the table and starts a SwingWorker that runs
 * updateTable, which sorts the files by their numeric name, runs a LoggerHarvester on each file to
 * read its type and date, and fills the rows that pass the time-frame filter. The Convert action
 * gathers the ticked filenames into filesToConvert, then convertDirectory runs convertLog on each
 * file, one harvester thread at a time, and can delete each source file after it converts. The
 * last input and output directories are serialized to a cache file when the dialog closes and read
 * back by the constructor.
 */
package loggerapp;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import loggerutility.LoggerUtilityApp;

import org.jdesktop.application.Task;

import scanner.ScannerParameterMap;

public class LogfileImporter extends javax.swing.JDialog  {    

    /**
     * Passed unchanged to every harvester this dialog creates, for both scanning and conversion;
     * setParameterMap affects only scans and conversions started after the call.
     */
    private ScannerParameterMap parameterMap = new ScannerParameterMap();
    private ActionListener helpsetListener = null;
    /**
     * Owner of the loading dialog shown during conversion; set once by the constructor.
     */
    private Frame parent = null;
    
    public void setParameterMap(ScannerParameterMap parameterMap) {
        this.parameterMap = parameterMap;
    }

    /**
     * Source of the memory card location; null when none is given, as in main.
     */
    private MemoryCardDiscoverer cardDiscoverer = null;

    public void setMemoryCardDiscoverer(MemoryCardDiscoverer cardDiscoverer) {
        this.cardDiscoverer = cardDiscoverer;
    }
    
    public File findCard() {
        // No card without a discoverer, as main supplies none.
        return cardDiscoverer == null ? null : cardDiscoverer.getMemoryCard();
    }    
    
    /**
     * One logfile before it is shown: updateTable fills name, path and size from the directory
     * listing, then log type and datecode from a scanning harvester.
     */
    public class LogfileEntry {
        public LogfileEntry() {
        }
        
        public String path;
        public String filename;
        public long filesize;
        public int logtype;
        public Calendar datecode;
        
        public void setPath(String path) {this.path = path;}
        public void setFilename(String filename) {this.filename = filename;}
        public void setFilesize(long filesize) {this.filesize = filesize;}
        public void setLogtype(int logtype) {this.logtype = logtype;}
        public void setDatecode(Calendar datecode) {this.datecode = datecode;}
        
        public String getPath() {return path;}
        public String getFilename() {return filename;}
        public int getLogtype() {return logtype;}
        public long getFilesize() {return filesize;}
        public Calendar getDatecode() {return datecode;}
        /**
         * Formats the datecode as abbreviated month, day, 24-hour time and year, or gives "N/A"
         * when no datecode was found, so the Log Date column always gets text. A new formatter is
         * built on each call.
         */
        public String getDatecodeStr() {
            SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM d HH:mm yyyy");
            if(datecode != null)
                return timestampFormat.format(datecode.getTime());
            else
                return "N/A";
        }
    }
    

    /**
     * Filters directory listings by name suffix; convertDirectory uses it with "odl" to pick the
     * files it will consider.
     */
    public class GenericExtFilter implements FilenameFilter {

	private String ext;
    	
	public GenericExtFilter(String ext) {
            this.ext = ext;
	}
        /**
         * Only the name is tested. It is lower-cased but the suffix is compared as given, so only
         * a lower-case suffix can match.
         */
        public boolean accept(File dir, String name) {
            return (name.toLowerCase().endsWith(ext));
        }
    }
    
    /**
     * Converts each selected logfile in logDir into outDirectory, one at a time, while a loading
     * dialog shows overall progress. A file is processed only when its name is in filesToConvert,
     * which the Convert task fills from the ticked table rows just before calling this. The loop
     * stops when the dialog's cancel is pressed, and at the end a message reports how many files
     * produced output.
     */
    public void convertDirectory(
            File logDir,
            File outDirectory
                    ) {
        
        GenericExtFilter filter = new GenericExtFilter("odl");
        int parsedFiles = 0;
        
        // A path that is not a directory ends the call with no message, and no output directory is
        // created.
        if (!logDir.isDirectory()) {
            return;
        }
        
        // Only the last level of the output path is created here.
        if(!outDirectory.exists()) {
            outDirectory.mkdir();
        }
        
        // Created before the empty-directory check, but shown only once there is something to
        // convert.
        LoggerLoadingDialog loadingDialog = new LoggerLoadingDialog(parent,false);
        
        // Names only, matched by suffix; below they are joined back onto logDir's absolute path.
        String[] list = logDir.list(filter);
        
        // This check counts every file that matches the suffix, not just the ticked ones, so a
        // directory with matching files but no ticked rows goes on and reports zero imports.
        if (list.length == 0) {
            System.out.println("no files end with: " + "odl");
            JOptionPane.showMessageDialog(null, "There were no importable logfiles in that directory. Please select another directory.", "No Logfiles Found", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        loadingDialog.setProgressValue(0); 
        loadingDialog.setOverallProgressValue(0); 
        loadingDialog.setLocationRelativeTo(this);

        loadingDialog.setVisible(true);    
        
        // Files are visited in the order list returns them, not in the table's sorted order.
        for (String file : list) {
            String filePath = logDir.getAbsolutePath() + File.separator + file;
            System.out.println("file : " + filePath);
            
            if(!filesToConvert.contains(file)) {    // NOT SELECTED
                System.out.println("SKIPPING: " + file);
                continue;
            }
            
            // Blocks until this file's harvester thread ends, so a cancel pressed while a file is
            // converting takes effect after that file.
            boolean converted = convertLog(new File(filePath), outDirectory, loadingDialog);            

            if(loadingDialog.getCancelPressed())
                break;

            // A logfile whose conversion wrote no output file is neither deleted nor counted.
            if(!converted)
                continue;
            
            // A source file is deleted only after its conversion produced output, and the boolean
            // result of delete is not checked.
            if(deleteAfterImportingCheckbox.isSelected()) {
                try {
                    File delfile = new File(filePath);
                    delfile.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            
            // Overall progress is measured against the number of ticked rows, not the number of
            // files listed: 2 converted of 3 ticked gives (2/3)*100, which the int cast makes 66.
            parsedFiles++;
            
            // Dont want to divide by 0!!!!
            if(totalFilesToConvert > 0)
                loadingDialog.setOverallProgressValue((int)(((double)parsedFiles / totalFilesToConvert)*100));
        }

        // Set to full even when the loop ended through cancel or skipped files, just before the
        // dialog is closed.
        loadingDialog.setOverallProgressValue(100); 

        loadingDialog.dispose();

        // Only files that produced output are counted, so the number can be lower than the number
        // ticked.
        JOptionPane.showMessageDialog(null, "Successfully imported: " + parsedFiles + " logfiles." , "Successful Import", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Raises the flag that updateTable checks before each entry, so a running scan returns at the
     * next file instead of in the middle of a harvest. Called when the dialog closes.
     */
    private synchronized void stopWorker() {
        stopUpdatingTable = true;
    }   

    /**
     * The most recent table scan, kept so that the next scan can cancel it.
     */
    SwingWorker <Boolean, Integer> localWorker = null;
    
    /**
     * Starts a fresh scan of the input directory on a SwingWorker, so the dialog stays responsive
     * while each file is harvested. Callers clear the table first, because updateTable writes from
     * row 0 and adds rows only when the table is too short.
     */
    public void updateTableInBackground() {
        final LogfileImporter currentObject = this;

        // Cancels any scan still running so that two workers do not write rows into the same
        // table. The old worker stops when the interrupt reaches its harvest's join, so the
        // shared stop flag can be reset on the next line.
        if(localWorker != null)
            localWorker.cancel(true);

        stopUpdatingTable = false;
        
        // The worker puts the progress bar into indeterminate mode for the whole scan and resets
        // it in done, which runs after doInBackground returns or the worker is cancelled.
        localWorker = new SwingWorker <Boolean, Integer> () {
            
            @Override
            protected Boolean doInBackground() throws Exception {
                // Do a time-consuming task.
                currentObject.searchProgressBar.setIndeterminate(true);
                currentObject.updateTable();
                return true;
            }

            protected void done() {
                currentObject.searchProgressBar.setIndeterminate(false);
            }

            protected void process(List<Integer> chunks) {
                int mostRecentValue = chunks.get(chunks.size()-1);
            }
        };
        
        localWorker.execute();
    }
    
    /**
     * Runs the harvester in full conversion mode on a separate thread and blocks until it
     * finishes, so files are converted strictly one after another. An interrupt while waiting is
     * swallowed and the method returns early. Returns whether the harvester handed on any output
     * file.
     */
    public boolean convertLog(File logFile, File outDirectory, LoggerLoadingDialog loadingDialog ) {

        // HARVESTER
        LoggerHarvester loggerHarvester = new LoggerHarvester(logFile, outDirectory, parameterMap, false, loadingDialog);

        // The harvester is a Runnable; starting it on its own thread and joining right away keeps
        // conversions in strict order.
        Thread loggerHarvesterThread = new Thread(loggerHarvester); 
        loggerHarvesterThread.start();

        // Wait for thread to complete.
        try {
            loggerHarvesterThread.join();
        }
        catch (Exception ex)
        {
            
        }
        // The result depends only on whether the output-file list is non-empty, not on how many
        // files it holds.
        return !loggerHarvester.getOutputFiles().isEmpty();
    }
    
    /**
     * Output directory of the last conversion, opened by the open-containing action; null until a
     * conversion has run.
     */
    private File containingFolder = null;
    
    /**
     * Returns the path of the .orionlogger folder under the user's home and creates that folder on
     * first use. The path ends with a separator, so callers append a file name directly, as in
     * home/.orionlogger/import_logcache.obj. Throws IllegalStateException when user.home is unset
     * or the folder cannot be made; the cache reader and writer in this class catch it.
     */
    public static String getUserDataDirectory() {
	
        // Create the application directory in the user's home folder.
        String userHome = System.getProperty("user.home");
        if (userHome == null) {
            throw new IllegalStateException("user.home==null");
        }
        File home = new File(userHome);
        File settingsDirectory = new File(home, ".orionlogger");
        if (!settingsDirectory.exists()) {
            if (!settingsDirectory.mkdir()) {
                throw new IllegalStateException(settingsDirectory.toString());
            }
        }
        // The path is rebuilt as a string from the property instead of being taken from
        // settingsDirectory, so that it ends in the separator.
        return (System.getProperty("user.home") + File.separator + ".orionlogger" + File.separator);
    }
    /**
     * Last input directory used for a conversion, or the one read back from the cache file; it is
     * the fallback input directory when no card is detected.
     */
    private File cacheFilePath = null;   
    /**
     * Last output directory, used as the starting folder of the save chooser. writeCacheFile saves
     * only when both cache paths are non-null.
     */
    private File cacheOutputPath = null;    

    /**
     * Saves the last input and output directories as two serialized strings, in the order the
     * constructor reads them back. While either path is still null nothing is saved, and the
     * cache file is left as it is.
     */
    public void writeCacheFile() {
        System.out.println("Running LOGGER IMPORT shutdown hook.");
        if((cacheFilePath == null) || (cacheOutputPath == null))
            return;
        
        try {
            // Opening the stream replaces the previous cache file; any exception from here on is
            // caught and dropped.
            ObjectOutputStream objstream = new ObjectOutputStream(new FileOutputStream(getUserDataDirectory() + "import_logcache.obj"));
            objstream.writeObject(cacheFilePath.getAbsolutePath());
            objstream.writeObject(cacheOutputPath.getAbsolutePath());
            
            System.out.println("CACHE WRITE: " + cacheFilePath);
            
            objstream.close();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Creates new form LogfileImporter
     */
    public LogfileImporter(Frame parent, boolean modal, MemoryCardDiscoverer cardDiscoverer) {
        super(parent, modal);
        this.parent = parent;

        // Must run first, because everything below writes to the text box, the table and the
        // progress bar that initComponents creates.
        initComponents();

        // Set after initComponents but before findCard below, which reads it; a null discoverer
        // means no card.
        setMemoryCardDiscoverer(cardDiscoverer);
        setTitle("Convert Compressed Logfiles");

        // Read Cache file - Even if we automatically detect
        // we need to know the output directory
        try {
            // The same file name that writeCacheFile uses; if the file is missing, both cache
            // paths stay null.
            File file = new File(getUserDataDirectory() + "import_logcache.obj");
            
            if (file.exists()) {
                // LOAD CACHE FILE  
                ObjectInputStream objstream = new ObjectInputStream(new FileInputStream(getUserDataDirectory() + "import_logcache.obj"));

                try {
                    // Read in the order written: the input path first, then the output path. A
                    // failure on either read clears both, so the pair is never half set.
                    String filePath = (String) objstream.readObject();
                    
                    cacheFilePath = new File(filePath);
                    
                    filePath = (String) objstream.readObject();
                    cacheOutputPath = new File(filePath);
                } 
                catch (Exception ex) {
                    ex.printStackTrace();
                    cacheFilePath = null;
                    cacheOutputPath = null;
                }
                
                objstream.close();
            }
        } 
        catch (Exception ex) {
            // A failure to open the stream, or from getUserDataDirectory, also clears both paths;
            // the dialog then starts with an empty input directory unless a card is found.
            ex.printStackTrace();
            cacheFilePath = null;
            cacheOutputPath = null;
        }
        
        // Saves the cache when the window is closed from its frame; closeDialog, registered in
        // initComponents, also handles this same event.
        addWindowListener(new java.awt.event.WindowAdapter() {
            // This is the callback method for a window closing event
            @Override
            public void windowClosing(WindowEvent e) {
                writeCacheFile();
            }
         });
        
        
        // A detected memory card takes priority over the cached input directory.
        File cardPath = findCard();
        if (cardPath != null) {            
            inputDirectoryTextbox.setText(cardPath.getAbsolutePath());
            
            clearTable();
            updateTableInBackground();
        }
        else if((cacheFilePath != null) && cacheFilePath.exists()) {
            // The cached input directory is used only if it still exists.
            inputDirectoryTextbox.setText(cacheFilePath.getAbsolutePath());
            
            clearTable();
            updateTableInBackground();
        }
        else {
            // With neither source available the text is emptied and no scan starts, so the table
            // stays empty.
            inputDirectoryTextbox.setText("");
        }
    }   

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("rawtypes")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        inputDirectoryTextbox = new javax.swing.JTextField();
        convertButton = new javax.swing.JButton();
        inputBrowseButton = new javax.swing.JButton();
        openContainingButton = new javax.swing.JButton();
        autoDetectButton = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        deleteAfterImportingCheckbox = new javax.swing.JCheckBox();
        jScrollPane1 = new javax.swing.JScrollPane();
        logfileTable = new javax.swing.JTable();
        selectAllButton = new javax.swing.JButton();
        timeframeCombo = new javax.swing.JComboBox<>();
        jLabel2 = new javax.swing.JLabel();
        closeButton = new javax.swing.JButton();
        searchProgressBar = new javax.swing.JProgressBar();

        // Fixed preferred and minimum size. The dialog is modal whatever modal argument the
        // constructor received, because setModal(true) runs after super(parent, modal).
        setMinimumSize(new java.awt.Dimension(629, 469));
        setModal(true);
        setName("Form"); // NOI18N
        setPreferredSize(new java.awt.Dimension(629, 469));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });
        getContentPane().setLayout(new java.awt.GridBagLayout());

        // Label texts, button texts and icons come from the application framework's resource map
        // for this class, keyed by the component name plus ".text" or ".icon".
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(LoggerUtilityApp.class).getContext().getResourceMap(LogfileImporter.class);
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 3);
        getContentPane().add(jLabel1, gridBagConstraints);

        // Read-only: the directory changes only through the constructor, browse or auto-detect,
        // and each of these starts a rescan after setting it.
        inputDirectoryTextbox.setEditable(false);
        inputDirectoryTextbox.setText(resourceMap.getString("inputDirectoryTextbox.text")); // NOI18N
        inputDirectoryTextbox.setMaximumSize(new java.awt.Dimension(6, 20));
        inputDirectoryTextbox.setName("inputDirectoryTextbox"); // NOI18N
        inputDirectoryTextbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                inputDirectoryTextboxActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        getContentPane().add(inputDirectoryTextbox, gridBagConstraints);

        // Buttons are bound by name to the @Action methods below through the framework's action
        // map; the setText calls that follow setAction replace the action's own text.
        LoggerUtilityApp context = (LoggerUtilityApp) org.jdesktop.application.Application.getInstance(LoggerUtilityApp.class);
        javax.swing.ActionMap actionMap = context.getContext().getActionMap(LogfileImporter.class, this);
        convertButton.setAction(actionMap.get("convertLogfilesPressed")); // NOI18N
        convertButton.setIcon(resourceMap.getIcon("convertButton.icon")); // NOI18N
        convertButton.setText(resourceMap.getString("convertButton.text")); // NOI18N
        convertButton.setName("convertButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(15, 0, 0, 0);
        getContentPane().add(convertButton, gridBagConstraints);

        inputBrowseButton.setAction(actionMap.get("browseInputPressed")); // NOI18N
        inputBrowseButton.setText(resourceMap.getString("inputBrowseButton.text")); // NOI18N
        inputBrowseButton.setName("inputBrowseButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        getContentPane().add(inputBrowseButton, gridBagConstraints);

        openContainingButton.setAction(actionMap.get("containingOpenPressed")); // NOI18N
        openContainingButton.setIcon(resourceMap.getIcon("openContainingButton.icon")); // NOI18N
        openContainingButton.setText(resourceMap.getString("openContainingButton.text")); // NOI18N
        // Disabled until a conversion sets containingFolder.
        openContainingButton.setEnabled(false);
        openContainingButton.setName("openContainingButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(15, 0, 0, 0);
        getContentPane().add(openContainingButton, gridBagConstraints);

        autoDetectButton.setAction(actionMap.get("autodetectPressed")); // NOI18N
        autoDetectButton.setText(resourceMap.getString("autoDetectButton.text")); // NOI18N
        autoDetectButton.setName("autoDetectButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        getContentPane().add(autoDetectButton, gridBagConstraints);

        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 20, 0);
        getContentPane().add(jLabel3, gridBagConstraints);

        deleteAfterImportingCheckbox.setText(resourceMap.getString("deleteAfterImportingCheckbox.text")); // NOI18N
        deleteAfterImportingCheckbox.setName("deleteAfterImportingCheckbox"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
        getContentPane().add(deleteAfterImportingCheckbox, gridBagConstraints);

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // Five columns. updateTable writes them by index 0 to 4 in this order, and the convert
        // task reads column 0 as the tick and column 1 as the filename.
        logfileTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Selected", "Filename", "Log Date", "Size", "Log Type"
            }
        ) {
            // Column 0 is Boolean, so the table draws and edits it as a check box; the other cells
            // hold strings written by updateTable.
            Class[] types = new Class [] {
                java.lang.Boolean.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.Object.class
            };
            // Only the tick column is editable, so the user cannot change filename, date, size or
            // type.
            boolean[] canEdit = new boolean [] {
                true, false, false, false, false
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        logfileTable.setName("logfileTable"); // NOI18N
        jScrollPane1.setViewportView(logfileTable);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // An extra 160 pixels of internal height gives the table its visible rows within the fixed
        // dialog size.
        gridBagConstraints.ipady = 160;
        getContentPane().add(jScrollPane1, gridBagConstraints);

        selectAllButton.setAction(actionMap.get("selectAllPressed")); // NOI18N
        selectAllButton.setText(resourceMap.getString("selectAllButton.text")); // NOI18N
        selectAllButton.setName("selectAllButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
        getContentPane().add(selectAllButton, gridBagConstraints);

        // Item order must match the switch in updateTable: index 0 is all logs, 1 past week, 2
        // past month and 3 past year.
        timeframeCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Show All Recorded Logs", "Only From Past Week", "Only From Past Month", "Only From Past Year" }));
        timeframeCombo.setName("timeframeCombo"); // NOI18N
        timeframeCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                timeframeComboActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
        getContentPane().add(timeframeCombo, gridBagConstraints);

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 5);
        getContentPane().add(jLabel2, gridBagConstraints);

        closeButton.setAction(actionMap.get("closePressed")); // NOI18N
        closeButton.setIcon(resourceMap.getIcon("closeButton.icon")); // NOI18N
        closeButton.setText(resourceMap.getString("closeButton.text")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(15, 0, 0, 0);
        getContentPane().add(closeButton, gridBagConstraints);

        // Placed in the same grid row as the select button and the time-frame label, with insets
        // that keep it between them.
        searchProgressBar.setName("searchProgressBar"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 90, 0, 120);
        getContentPane().add(searchProgressBar, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs when the window's close box is used: it stops any running scan at its next file, closes
     * the dialog and saves the cache.
     */
    private void closeDialog(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_closeDialog
        stopWorker();

        setVisible(false);
        dispose();

        writeCacheFile();
    }//GEN-LAST:event_closeDialog

    /**
     * Orders logfiles by the number in their name, largest first. Example: 12.odl against 7.odl
     * gives value1 12 and value2 7, so compare returns -1 and 12.odl is placed first.
     */
    public class CustomComparator implements Comparator<LogfileEntry> {
        
        @Override
        public int compare(LogfileEntry l1, LogfileEntry l2) {
            // Each value stays 0 unless its name parses. At most nine digits are accepted, so
            // parseInt cannot overflow an int. A name such as log.odl sorts after every file
            // numbered above zero, and a name without a dot never reaches substring because it
            // fails the contains test.
            int value1 = 0;
            int value2 = 0;
            String name1 = l1.getFilename();
            String name2 = l2.getFilename(); 
            // A name whose part before the extension is not a plain number sorts as 0.
            if((name1.contains(".odl") || name1.contains(".ODL")) && name1.substring(0, name1.lastIndexOf('.')).matches("\\d{1,9}")) 
                value1 = Integer.parseInt(name1.substring(0, name1.lastIndexOf('.')));
            if((name2.contains(".odl") || name2.contains(".ODL")) && name2.substring(0, name2.lastIndexOf('.')).matches("\\d{1,9}")) 
                value2 = Integer.parseInt(name2.substring(0, name2.lastIndexOf('.')));
            
            // The reversed comparison gives descending order; equal numbers return 0, and
            // Collections.sort, being stable, keeps such entries in their listing order.
            return (value1 > value2 ? -1 : value1 == value2  ? 0 : 1); 
        } 
    } 
    
    /**
     * Removes every row so the next updateTable writes from row 0 into an empty model; each caller
     * runs it before starting a new scan.
     */
    void clearTable() {
        DefaultTableModel dm = (DefaultTableModel) logfileTable.getModel();
        
        while (dm.getRowCount() > 0) {
            dm.removeRow(0);        
        }
    }

    /**
     * Set by stopWorker and reset by updateTableInBackground; updateTable returns when it finds
     * this true before starting the next file.
     */
    private boolean stopUpdatingTable = false;
    
    /**
     * Scans the directory named in the text box, runs a harvester in scanning mode on each .odl
     * file in sorted order, and writes one row for each file whose datecode passes the time-frame
     * filter. Runs on the worker thread. Any exception is printed and ends the scan, leaving the
     * rows already written.
     */
    void updateTable() {
        System.out.println("UPDATE INPUT DIRECTORY!");
        
        try {
            ArrayList<LogfileEntry> fileCollection = new ArrayList<>();

            // Directory path here
            File folder = new File(inputDirectoryTextbox.getText());

            // listFiles returns null when the path is not a directory, an empty text box included;
            // the loop then throws and the catch below ends the scan.
            File[] listOfFiles = folder.listFiles();

            for (int i = 0; i < listOfFiles.length; i++) 
            {
                if (listOfFiles[i].isFile()) 
                {
                    String fileName = listOfFiles[i].getName();

                    // EXTENSION FILTER
                    if(fileName.endsWith(".odl") || fileName.endsWith(".ODL")) {
                        // Only the exact extensions .odl and .ODL are listed here, while the
                        // filter in convertDirectory lower-cases names before it compares them.
                        LogfileEntry logEntry = new LogfileEntry();

                        logEntry.setFilename(fileName);
                        logEntry.setPath(listOfFiles[i].getAbsolutePath());
                        logEntry.setFilesize(listOfFiles[i].length());

                        fileCollection.add(logEntry);    
                    }
                }
            }

            // Sorted before harvesting, so rows appear in descending numeric order and the stop
            // flag is checked in that order.
            Collections.sort(fileCollection, new CustomComparator());

            DefaultTableModel dtm = (DefaultTableModel) logfileTable.getModel();

            // Filter Out Dates
            Calendar targetDate = Calendar.getInstance();

            // The cutoff is now minus the chosen span. Index 0 goes back a hundred years and so
            // keeps every dated log; with past week, a log dated eight days ago has fewer millis
            // than the cutoff and is skipped.
            switch(timeframeCombo.getSelectedIndex())
            {
                case 0: targetDate.add(Calendar.YEAR, -100);    break;  // all recorded logs
                case 1: targetDate.add(Calendar.DAY_OF_MONTH, -7);       break;  // past week
                case 2: targetDate.add(Calendar.MONTH, -1);     break; // past month
                case 3: targetDate.add(Calendar.YEAR, -1);      break; // past year
            }

            // i counts only rows actually written, so files dropped by the date filter leave no
            // gaps.
            int i = 0;
            for(LogfileEntry entry : fileCollection) {
                // Checked only between files, so a stop waits for the current harvest to finish.
                if(stopUpdatingTable)
                    return;
                
                // HARVESTER
                LoggerHarvester loggerHarvester = new LoggerHarvester(new File(entry.getPath()), null, parameterMap, true, null);

                // The harvester above is built in scanning mode: no output directory, a true flag
                // where convertLog passes false, and no loading dialog. Only its log type and
                // datecode are read back.
                Thread loggerHarvesterThread = new Thread(loggerHarvester); 
                loggerHarvesterThread.start();

                // Wait for thread to complete; a worker cancelled by a new scan is interrupted here
                // and stops.
                try {
                    loggerHarvesterThread.join();
                }
                catch (Exception ex)
                {
                    return;
                }            

                // Read only after join, once the harvester thread has ended.
                entry.setLogtype(loggerHarvester.getLogType());
                entry.setDatecode(loggerHarvester.getLogDatecode());

                // An entry with no datecode is never filtered out; its date column shows "N/A".
                if(entry.getDatecode() != null) {
                    if(entry.getDatecode().getTimeInMillis() < targetDate.getTimeInMillis())
                        continue;
                }

                // A worker cancelled by a new scan writes no more rows.
                if(Thread.currentThread().isInterrupted())
                    return;

                // After clearTable the model is empty, so every row written here is appended; rows
                // left in a table that was not cleared are overwritten in place.
                if(dtm.getRowCount() <= i) {
                    dtm.addRow(new Object[]{false, "", "", "", ""});
                }

                // Each written row starts unticked, whatever that row held before.
                logfileTable.setValueAt(false, i, 0);
                logfileTable.setValueAt(entry.getFilename(), i, 1);
                logfileTable.setValueAt(entry.getDatecodeStr(), i, 2);
                // Size is shown in units of 1024 bytes to one decimal: 2560 bytes gives 2560/1024
                // = 2.5, shown as "2.5 KB".
                logfileTable.setValueAt(String.format("%.1f",((double)entry.getFilesize() / 1024)) + " KB", i, 3);
                // Log type 1 is labelled CHARGE and any other value DISCHARGE.
                logfileTable.setValueAt((entry.getLogtype() == 1)?"CHARGE":"DISCHARGE", i, 4);

                System.out.println(entry.getFilename());
                System.out.println("LOGFILE DATECODE: " + loggerHarvester.getFormattedTimestamp());

                i++;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void inputDirectoryTextboxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_inputDirectoryTextboxActionPerformed
    }//GEN-LAST:event_inputDirectoryTextboxActionPerformed

    /**
     * A new time frame rescans the directory and runs every harvester again; the existing rows are
     * not filtered in place.
     */
    private void timeframeComboActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_timeframeComboActionPerformed
        clearTable();
        updateTableInBackground();
    }//GEN-LAST:event_timeframeComboActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Standalone start with no discoverer, so findCard returns null and only the
                // cached input directory can prefill the dialog; closing the window exits the
                // process.
                LogfileImporter dialog = new LogfileImporter(new java.awt.Frame(), true, null);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Framework action bound to the convert button; the framework runs the returned Task's
     * doInBackground off the event thread.
     */
    @org.jdesktop.application.Action
    public Task convertLogfilesPressed() {
        return new ConvertLogfilesPressedTask(org.jdesktop.application.Application.getInstance(LoggerUtilityApp.class));
    }
    
    /**
     * Names of the ticked rows, rebuilt by each convert action and matched against directory
     * entries in convertDirectory.
     */
    private ArrayList<String> filesToConvert = new ArrayList<>();
    /**
     * Number of ticked rows, the denominator for overall progress in convertDirectory.
     */
    private int totalFilesToConvert = 0;
    
    /**
     * Asks for an output directory, confirms deletion when the delete box is ticked, collects the
     * ticked filenames and runs convertDirectory, then records the directories for the cache and
     * for the open-containing button.
     */
    private class ConvertLogfilesPressedTask extends org.jdesktop.application.Task<Object, Void> {
        ConvertLogfilesPressedTask(org.jdesktop.application.Application app) {
            super(app);

            // Controls that could start another action or close the dialog are disabled from the
            // moment the task is created until succeeded enables them again.
            convertButton.setEnabled(false);
            inputBrowseButton.setEnabled(false);
            deleteAfterImportingCheckbox.setEnabled(false);
            autoDetectButton.setEnabled(false);
            closeButton.setEnabled(false);
        }
        
        @Override protected Object doInBackground() {
            JFileChooser chooser = new JFileChooser();

            // Start folder precedence: the working directory, then bms_datalogs in the user's
            // home, then the cached output directory if it still exists; each later call overrides
            // the one before it.
            chooser.setCurrentDirectory(new java.io.File("."));

            try {
                // SETTING THE CURRENT DIRECTORY TO THE USER HOME DIR + /bms_datalogs
                chooser.setCurrentDirectory(new File(System.getProperty("user.home") + File.separator + "bms_datalogs"));
            } 
            catch (Exception ex) {
                chooser.setCurrentDirectory(new java.io.File("."));
            }

            try {
                if((cacheOutputPath != null) && cacheOutputPath.exists())
                    chooser.setCurrentDirectory(cacheOutputPath.getAbsoluteFile());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            chooser.setDialogTitle("Save Logs To This Directory");
            chooser.setApproveButtonText("Save");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);

            // Cancelling the chooser converts nothing and leaves the cache and the open-containing
            // button as they were.
            if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) { 
              System.out.println("getCurrentDirectory(): "  + chooser.getCurrentDirectory());
              System.out.println("getSelectedFile() : " +  chooser.getSelectedFile());

                File outputDirectory = chooser.getSelectedFile();
                
                // CONFIRMATION DIALOG
                if(deleteAfterImportingCheckbox.isSelected()) {
                    String mesg = "<html><b>WARNING:</b> <p>You have selected to delete the logs from the external card after import." +"<br><br>"
                                    + "Please confirm that the logs on the external memory card should be erased." + "<br></p></html>";

                    int result = 0;

                    Object[] optionsArray = new Object[] { "Continue", "Cancel"};

                    // Index 1 is "Cancel"; closing the dialog returns -1 and also cancels.
                    // Returning early here still leaves the buttons re-enabled in succeeded.
                    result = JOptionPane.showOptionDialog(null, mesg, "Confirm Action", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, optionsArray, optionsArray[1]);

                    if(result != 0)
                        return 1;
                }
                
                // Both are reset before the table is read, so the selection of an earlier run does
                // not carry over.
                filesToConvert = new ArrayList<>();
                totalFilesToConvert = 0;
                
                System.out.println("STARTING TO IMPORT!");
                // EXTRACT SELECTED FILES
                for (int row=0; row<logfileTable.getRowCount(); row++)
                {
                    // Column 0 holds the Boolean values written by updateTable and the select
                    // action, so it is cast and unboxed to boolean.
                    if((boolean)logfileTable.getValueAt(row,0))
                    {   
                        System.out.println("FOUND!: " + logfileTable.getValueAt(row, 1));
                        totalFilesToConvert++;
                        filesToConvert.add((String)logfileTable.getValueAt(row,1));
                    }
                }
                
                // The input directory is read again from the text box, and it must be the
                // directory the table was built from for the names to match.
                File inputDirectory = new File(inputDirectoryTextbox.getText());
                convertDirectory(inputDirectory, outputDirectory);
                
                // Recorded even when nothing was converted or the conversion was cancelled.
                containingFolder = outputDirectory;
                openContainingButton.setEnabled(true);
                
                // The cache pair is updated in memory only; it is written to disk when the dialog
                // closes.
                cacheOutputPath = outputDirectory;
                cacheFilePath = inputDirectory;
            } 
            else {
              System.out.println("No Selection ");
            }

            return null;
        }
        /**
         * Enables the controls again after doInBackground returns, whether it converted, was
         * cancelled at the chooser or stopped at the confirmation.
         */
        @Override protected void succeeded(Object result) {
            convertButton.setEnabled(true);
            inputBrowseButton.setEnabled(true);
            deleteAfterImportingCheckbox.setEnabled(true);
            autoDetectButton.setEnabled(true);
            closeButton.setEnabled(true);
        }
    }

    @org.jdesktop.application.Action
    public Task browseInputPressed() {
        return new BrowseInputPressedTask(org.jdesktop.application.Application.getInstance(LoggerUtilityApp.class));
    }

    private class BrowseInputPressedTask extends org.jdesktop.application.Task<Object, Void> {
        BrowseInputPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }
        /**
         * Opens a directory chooser that starts at the current input directory, or at the working
         * directory if that one no longer exists, and rescans the table afterwards.
         */
        @Override protected Object doInBackground() {
            JFrame tmpFrame = new JFrame();
            
            JFileChooser chooser = new JFileChooser();
            File existingPath = new File(inputDirectoryTextbox.getText());
            
            if(existingPath.exists())
                chooser.setCurrentDirectory(existingPath);
            else
                chooser.setCurrentDirectory(new java.io.File("."));

            chooser.setDialogTitle("Select Input Logfile Directory");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);

            if (chooser.showOpenDialog(tmpFrame) == JFileChooser.APPROVE_OPTION) { 
              System.out.println("getSelectedFile() : " +  chooser.getSelectedFile());
              inputDirectoryTextbox.setText(chooser.getSelectedFile().getAbsolutePath());
            } 
            else {
              System.out.println("No Selection ");
            }

            // Runs whether or not a directory was chosen, so cancelling the chooser rescans the
            // unchanged directory.
            clearTable();
            updateTableInBackground();
            
            return null;
        }
        @Override protected void succeeded(Object result) {
        }
    }

    @org.jdesktop.application.Action
    public Task containingOpenPressed() {
        return new ContainingOpenPressedTask(org.jdesktop.application.Application.getInstance(LoggerUtilityApp.class));
    }

    private class ContainingOpenPressedTask extends org.jdesktop.application.Task<Object, Void> {
        ContainingOpenPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }
        /**
         * Opens the last output directory with the platform's file browser. Before the first
         * conversion nothing happens, and errors are only printed.
         */
        @Override protected Object doInBackground() {
            try {
                if(containingFolder != null)
                    Desktop.getDesktop().open(containingFolder);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }
        @Override protected void succeeded(Object result) {
        }
    }

    @org.jdesktop.application.Action
    public Task autodetectPressed() {
        return new AutodetectPressedTask(org.jdesktop.application.Application.getInstance(LoggerUtilityApp.class));
    }

    private class AutodetectPressedTask extends org.jdesktop.application.Task<Object, Void> {
        AutodetectPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }
        /**
         * Runs card detection again; a found card replaces the input directory and starts a
         * rescan.
         */
        @Override protected Object doInBackground() {
            File cardPath = findCard();

            if (cardPath != null) {            
                inputDirectoryTextbox.setText(cardPath.getAbsolutePath());

                clearTable();
                updateTableInBackground();
            }
            else {
                // With no card the input text is emptied, but the table is left as it is.
                inputDirectoryTextbox.setText("");
            }
            
            return null;
        }
        @Override protected void succeeded(Object result) {
        }
    }
    
    /**
     * The value the select button writes next: true ticks every row and false clears them.
     */
    boolean selectShown = true;
    
    @org.jdesktop.application.Action
    public Task selectAllPressed() {
        return new SelectAllPressedTask(org.jdesktop.application.Application.getInstance(LoggerUtilityApp.class));
    }

    private class SelectAllPressedTask extends org.jdesktop.application.Task<Object, Void> {
        SelectAllPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }
        @Override protected Object doInBackground() {
            for(int i=0; i<logfileTable.getRowCount(); i++) {
                logfileTable.setValueAt(selectShown, i, 0);
            }
            
            // Example: the first press ticks all rows, labels the button Clear All and sets
            // selectShown to false, so the second press clears them.
            if(selectShown)
                selectAllButton.setText("Clear All");
            else
                selectAllButton.setText("Select All");

            selectShown = !selectShown;
            
            return null;
        }
        @Override protected void succeeded(Object result) {
        }
    }

    /**
     * Bound to the close button. It takes the same steps as closeDialog: stops the scan, disposes
     * the dialog and saves the cache.
     */
    @org.jdesktop.application.Action
    public void closePressed() {
        stopWorker();

        dispose();

        writeCacheFile();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton autoDetectButton;
    private javax.swing.JButton closeButton;
    private javax.swing.JButton convertButton;
    private javax.swing.JCheckBox deleteAfterImportingCheckbox;
    private javax.swing.JButton inputBrowseButton;
    private javax.swing.JTextField inputDirectoryTextbox;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable logfileTable;
    private javax.swing.JButton openContainingButton;
    private javax.swing.JProgressBar searchProgressBar;
    private javax.swing.JButton selectAllButton;
    private javax.swing.JComboBox timeframeCombo;
    // End of variables declaration//GEN-END:variables
}
