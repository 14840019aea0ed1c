/*
 * Shows the log files in a chosen directory in a table and turns the selected one into chart files
 * that open in LogAnalyzer windows. The directory comes from the memory card discoverer, from a
 * path cached in a serialized file in the user's settings folder, or from a folder chooser. Each
 * directory change clears the table and starts a SwingWorker scan: it sorts the ".odl" files by
 * the number in their names, runs a LoggerHarvester thread for each file to read its type and
 * date, and writes rows that pass the timeframe filter. The scan and the convert and close actions
 * share the stopUpdatingTable flag and localWorker, which stop a running scan. Converting runs a
 * second LoggerHarvester into the system temp directory, and the resolution and voltage controls
 * set how it samples the log.
 */
package loggerapp;

import java.awt.Desktop;
import java.awt.Frame;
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

import loganalyzer.LogAnalyzer;

import loggerutility.LoggerUtilityApp;

import org.jdesktop.application.Task;

import scanner.ScannerParameterMap;

/** Lets the user select a logfile from a source log directory, converts it to chart file(s) and opens them
    in the log analyzer.
    
    Customizable Chart Properties:
        - Whether cell voltages are charted
        - Charting Resolution Selector
 */
public class LogfileChartSelector extends javax.swing.JDialog {


    /**
     * Starts as an empty map and can be replaced through setParameterMap; every LoggerHarvester
     * built here, for scanning or converting, receives the map held at that moment.
     */
    private ScannerParameterMap parameterMap = new ScannerParameterMap();
    private java.awt.event.ActionListener helpsetListener = null;
    
    /**
     * Owner of each LoggerLoadingDialog made here, and the anchor for placing the convert progress
     * dialog.
     */
    private Frame parent = null;//required for window sizing/location
    
    /**
     * Bare file names, with no path, that convertDirectory is allowed to convert; a directory
     * entry whose name is not in this list is logged and skipped.
     */
    private ArrayList<String> filesToConvert = new ArrayList<String>();//Global list of files we are converting
    /**
     * Denominator for the overall progress in convertDirectory; while it is 0 the per-file
     * progress update is skipped.
     */
    private int totalFilesToConvert = 0;
    
    /**
     * Folder opened by the containingOpenPressed action; while it is null that action does
     * nothing.
     */
    private File containingFolder = null;//we need this to open the containing folder
    
    /**
     * Directory saved by writeCacheFile and read back in the constructor; only a confirmed
     * folder-chooser choice sets it, so card paths are not cached.
     */
    private File cacheFilePath = null;//we keep a cache of the last path selected
    /**
     * May be null, as in main; findCard then reports no card.
     */
    private MemoryCardDiscoverer cardDiscoverer = null;
    
    public void setParameterMap(ScannerParameterMap parameterMap) { this.parameterMap = parameterMap; }
  
    /**
     * Makes sure the settings folder exists under user.home and returns its path with a trailing
     * separator, so callers append a file name directly. It throws IllegalStateException if
     * user.home is unset or the folder cannot be created.
     */
    public static String getUserDataDirectory() {
        String userHome = System.getProperty("user.home");
        if (userHome==null) {
            throw new IllegalStateException("user.home==null");
        }
        File home = new File(userHome);
        File settingsDirectory = new File(home, ".orionlogger");
        if (!settingsDirectory.exists()) {
            if (!settingsDirectory.mkdir()) {
                throw new IllegalStateException(settingsDirectory.toString());
            }
        }
        // The returned string is built from user.home again rather than from settingsDirectory,
        // but it names the same folder.
        return System.getProperty("user.home")+File.separator+".orionlogger"+File.separator;
    }
    
    /** Stores path, filename, size, type and date of a logfile */
    public class LogfileEntry {
    	
    	/**
    	 * Set by updateTable from File.getAbsolutePath, so it points to the same file even when
    	 * the textbox path is relative.
    	 */
    	public String path;//absolute path to logfile


		public String filename;//filename (no path)
    	
    	public long filesize;//size of file in bytes
    	
    	/**
    	 * Read from the harvester after its thread ends; the table shows 1 as CHARGE and any other
    	 * value as DISCHARGE.
    	 */
    	public int logtype;//charge/discharge/unknown
    	
    	/**
    	 * May stay null when the harvester finds no date; such entries pass any timeframe filter
    	 * and display "N/A".
    	 */
    	public Calendar datecode;//timestamp when log was recorded
    	
        public LogfileEntry() { }
        
        public void setPath(String path) { this.path = path; }

        public void setFilename(String filename) { this.filename = filename; }
		
		public void setFilesize(long filesize) { this.filesize = filesize; }
		
		public void setLogtype(int logtype) { this.logtype = logtype; }
				
		public void setDatecode(Calendar datecode) { this.datecode = datecode; }
				
    	public String getPath() { return path; }

    	public String getFilename() { return filename; }
    	
		public int getLogtype() { return logtype; }
			
		public long getFilesize() { return filesize; }
			
		public Calendar getDatecode() { return datecode; }
			
		/** Pretty-Printed version of datecode string. */
		public String getDatecodeStr() {
			
			// The pattern gives an abbreviated month name, day, 24-hour time and four-digit year
			// in the default locale. A new formatter is made on each call because SimpleDateFormat
			// keeps mutable state.
			SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM d HH:mm yyyy");
			
			if (datecode!=null) {
				return timestampFormat.format(datecode.getTime());
			} else {
				return "N/A";
			}
			
		}
    }
    
    
    /** Accepts filenames ending with the given extension. */
     public class GenericExtFilter implements FilenameFilter {

		    /**
		     * Compared as a plain suffix: "odl" matches "x.odl" and also a name like "xodl", but
		     * not ".ODL".
		     */
		    private String ext;

		    public GenericExtFilter(String ext) {
		        this.ext = ext;
		    }

		    /**
		     * The dir argument is not used; only the name's ending decides.
		     */
		    public boolean accept(File dir, String name) {

		        return (name.endsWith(ext));
		    }
     }
    
    
    /** Converts the log files in the selected directory that are listed in filesToConvert. */
     public void convertDirectory(File logDir, File outDirectory) {
    	
    	// The extension is passed without its dot, so any name ending in those three lowercase
    	// letters is listed.
    	FilenameFilter filter = new GenericExtFilter("odl");
    	
    	
    	
    	int parsedFiles = 0;//keep track of files we've converted, report to user on success
    	
    	// A path that is not a directory returns quietly: there is no dialog, no progress window
    	// and no message.
    	if (logDir.isDirectory()==false) { return; }
    	
    	
    	// The mkdir result is not checked, so a failed creation shows up only later, when
    	// conversion writes there.
    	if (!outDirectory.exists()) { outDirectory.mkdir(); }

    	
    	LoggerLoadingDialog loadingDialog = new LoggerLoadingDialog(parent, false);
       
    	
    	// The names are bare file names; the full path is rebuilt for each name inside the loop.
    	String[] list = logDir.list(filter);
    	
    	// With no matching names the user gets a warning, and the method returns before the
    	// progress dialog is shown.
    	if (list.length == 0) {
    		
			System.out.println( "no files end with: " + "odl");
			JOptionPane.showMessageDialog(null,"There were no importable logfiles in that directory. Please select another directory.", "No Logfiles Found", JOptionPane.WARNING_MESSAGE);
			return;
    	}
    	
    	loadingDialog.setProgressValue(0);
    	loadingDialog.setOverallProgressValue(0);
        loadingDialog.setLocationRelativeTo(this);
        loadingDialog.setVisible(true);
    	
        // A listed file is converted only if filesToConvert holds its name, so a directory with
        // matching files can still report 0 imported.
        for (String file : list) {
        	
        	// here we can now be sure that we have a odl file
        	
        	String filePath = logDir.getAbsolutePath() + File.separator + file;
        	
        	System.out.println("file : " + filePath);
        	
        	// The lookup is by bare name and is case sensitive, so "A.odl" in the list does not
        	// match "a.odl" on disk.
        	if (!filesToConvert.contains(file)) {
        		
        		System.out.println("SKIPPING: " + file);
        		
        	}
        	
        	else {
	        	
	        	// now we can convert the odl file to a log file
	        	convertLog(new File(filePath), outDirectory, loadingDialog, false, 0);
	 
	        	
	        	// Cancel is checked after convertLog returns, so the file being converted when
	        	// Cancel was pressed finishes but is not counted in parsedFiles.
	        	if (loadingDialog.getCancelPressed()) {  break; }//allow cancel button
	
	        	parsedFiles++;
	        	
	        	// With 3 of 4 files done this sets 3/4 × 100 = 75; the guard stops a division by
	        	// zero when no total was set.
	        	if (totalFilesToConvert > 0) {
	            	loadingDialog.setOverallProgressValue((int)(((double)parsedFiles/totalFilesToConvert)*100.0));
	            }
	           
        	}


        }
    	

        // Set to 100 even after a cancel, just before the dialog is disposed.
        loadingDialog.setOverallProgressValue(100);
        
        
        
        loadingDialog.dispose();
    	
    	// and show a messageBox;
        JOptionPane.showMessageDialog(null, "Successfully imported: "+parsedFiles + " logfiles.", "Successful Import", JOptionPane.INFORMATION_MESSAGE);
    	
    	
    }
    
    /** Converts a single file's log entries to chart file(s) in outDirectory.
     * @param skipCells - if true, cell voltages are not charted
     * @param skipCount - number of log entries skipped after each exported one
     *  */
    public ArrayList<File> convertLog(File logFile, File outDirectory, LoggerLoadingDialog loadingDialog, boolean skipCells, int skipCount) {
    	
        // The harvester is given the output directory and the loading dialog, whose cancel state
        // the callers read afterwards.
        LoggerHarvester loggerHarvester = new LoggerHarvester(logFile, outDirectory, parameterMap, false, loadingDialog);
        

        
     	loggerHarvester.setSkipCells(skipCells);//checks include voltage checkbox
     	loggerHarvester.setSkipCount(skipCount);//checks resolution
        
     	
		// The harvest runs on its own thread but is joined at once, so convertLog blocks its
		// caller until the harvest ends.
		Thread loggerHarvesterThread = new Thread(loggerHarvester);
		
        loggerHarvesterThread.start();
        
	
		try {
			// An interrupt or other exception during join is ignored, and whatever output files
			// the harvester holds at that point are returned.
			loggerHarvesterThread.join();
		} catch (Exception e) { }
		
		
		// Each caller gets its own list; ConvertLogfilesPressedTask opens every file in it and
		// then deletes it.
		return loggerHarvester.getOutputFiles();
    					
    }
    
    /** Creates new form LogfileChartSelector */
    public LogfileChartSelector(java.awt.Frame parent, boolean modal, MemoryCardDiscoverer cardDiscoverer) {
        // The parent is also stored in a field because the loading dialogs created later need it
        // as their owner.
        super(parent, modal);

    	this.parent = parent;
    	
        // Components must exist before the textbox is filled and the table is scanned below.
        initComponents();
        
        // The discoverer must be set before findCard runs on the next line, or it would always see
        // null.
        setMemoryCardDiscoverer(cardDiscoverer);
        
        setTitle("Chart Data Logfiles");
        
        // A detected card is checked before the cache is read, and it takes precedence over the
        // cached path.
        File cardPath = findCard();
        
        //read serialized cache file to load last selected path
        try {

            // The cache holds one serialized String, the absolute path written by writeCacheFile.
            File file = new File( getUserDataDirectory() + "chart_logcache.obj");

            if (file.exists()) {
                // If the object read is not a String or cannot be read, the inner catch leaves
                // cacheFilePath null; an error opening the stream reaches the outer catch, which
                // prints it.
                ObjectInputStream objstream = new ObjectInputStream(new FileInputStream(getUserDataDirectory() + "chart_logcache.obj"));
                try {

                    String filePath = (String)objstream.readObject();
                    
                    // Not checked here; the exists test below decides whether the cached path is
                    // used.
                    cacheFilePath = new File(filePath);//assume we were given a directory

                } catch (Exception e) { cacheFilePath = null; }

                objstream.close();
                
            }

        }
        catch (Exception e) { e.printStackTrace(); cacheFilePath = null; }
        
        
        // This listener runs next to the generated one that calls closeDialog, so the cache is
        // also saved on this path.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosing(java.awt.event.WindowEvent e) {
            	
            	writeCacheFile();    	
            }
        });
        
        
        // Order of choice: a detected card first, then a cached path that still exists, otherwise
        // an empty textbox and no scan.
        if (cardPath!=null) {
        	inputDirectoryTextbox.setText(cardPath.getAbsolutePath());
        	clearTable();
        	updateTableInBackground();
        }
        else if (cacheFilePath != null && cacheFilePath.exists()) {
            // A cached path that has since been deleted falls through to the empty-textbox branch.
            inputDirectoryTextbox.setText(cacheFilePath.getAbsolutePath());
            clearTable();
            updateTableInBackground();
        }
        else {
        	inputDirectoryTextbox.setText("");
        }
        
    }

	/**
	 * The scan currently running, kept so a new scan can cancel it first.
	 */
	SwingWorker<Boolean, Integer> localWorker = null;
	/**
	 * Checked by updateTable before each file; stopWorker sets it and updateTableInBackground
	 * clears it.
	 */
	private boolean stopUpdatingTable = false;	
    public void updateTableInBackground()
    {
	      	
	      	// A running scan is cancelled before a new one starts, so two workers never fill the
	      	// table at the same time: the interrupt ends the old worker at its harvest's join.
	      	if (localWorker!=null) {
	      		
	      		// cancel(true) interrupts the worker thread; updateTable notices this at its join
	      		// or at its interrupt check before writing a row.
	      		localWorker.cancel(true);
	      		
	      	}
	     	
      		// Cleared after the old worker is cancelled, so a stop requested earlier by stopWorker
      		// does not block the new scan.
      		stopUpdatingTable = false;
      		
	      	localWorker = new SwingWorker<Boolean, Integer>() {

	              @Override
	              protected Boolean doInBackground() throws Exception {
	            	  
	                  // The bar is indeterminate while the scan runs and is reset in done, whether
	                  // the scan ends normally or is cancelled.
	                  searchingProgressBar.setIndeterminate(true);
	
	            	  
	                  updateTable();
	                  
	                  return true;
	              }
	              @Override
	              protected void done()  {
	              
	            	  searchingProgressBar.setIndeterminate(false);
	
	              }
	
	              @Override
	              protected void process(List<Integer> chunks) { 
	            	  
	                  int i = chunks.get(chunks.size() - 1);
	                  
	              
	              }
	      	    
	
	          };
	          
	          // Each call builds a new worker, because a SwingWorker can run only once.
	          localWorker.execute();
    	
    }
    
    //writes the last selected path to the user config folder
    public void writeCacheFile() {
    	
    	// Called from both close paths and from the window listener added in the constructor.
    	System.out.println("Running LOGGER CHART shutdown hook.");
    	
        // If no path was ever chosen there is nothing to save, and the cache file is left as it is.
        if (this.cacheFilePath == null) {
            return;
        }
        try {
            
            // The file is overwritten each time with a single serialized String; write errors are
            // caught and ignored.
            ObjectOutputStream objstream = new ObjectOutputStream(new FileOutputStream(getUserDataDirectory() + "chart_logcache.obj"));

            // Stored as an absolute path so the constructor can rebuild the File without knowing
            // the working directory.
            String cachePath = this.cacheFilePath.getAbsolutePath();
            objstream.writeObject(cachePath);
            objstream.close();


        } catch (Exception e) { }

    }
    
    
    public void setMemoryCardDiscoverer(MemoryCardDiscoverer cardDiscoverer) { this.cardDiscoverer = cardDiscoverer; }
    
    
    /**
     * Returns null when there is no discoverer; otherwise the discoverer's result, which may also
     * be null.
     */
    public File findCard() {
    	
    	// No card without a discoverer, as main supplies none.
    	return cardDiscoverer == null ? null : cardDiscoverer.getMemoryCard();//take care of it internally!
    	
    }
    


   
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        inputDirectoryTextbox = new javax.swing.JTextField();
        convertButton = new javax.swing.JButton();
        inputBrowseButton = new javax.swing.JButton();
        autoDetectButton = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        logfileTable = new javax.swing.JTable();
        timeframeCombo = new javax.swing.JComboBox<String>();
        jLabel2 = new javax.swing.JLabel();
        closeButton = new javax.swing.JButton();
        searchingProgressBar = new javax.swing.JProgressBar();
        chartVoltagesCheckbox = new javax.swing.JCheckBox();
        resolutionComboBox = new javax.swing.JComboBox<String>();

        // The form is sized for the tall table row, whose ipady of 160 sets its height.
        setMinimumSize(new java.awt.Dimension(650, 466));
        // Document modality set on the next line means only windows of the same document are
        // blocked while this dialog is open.
        setModal(true);
        setModalityType(java.awt.Dialog.ModalityType.DOCUMENT_MODAL);
        setName("Form"); // NOI18N
        setPreferredSize(new java.awt.Dimension(650, 443));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });
        getContentPane().setLayout(new java.awt.GridBagLayout());

        // Label texts and icons are looked up by keys such as "jLabel1.text" in this class's
        // resource map.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class).getContext().getResourceMap(LogfileChartSelector.class);
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 3);
        getContentPane().add(jLabel1, gridBagConstraints);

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
        gridBagConstraints.ipadx = 175;
        getContentPane().add(inputDirectoryTextbox, gridBagConstraints);

        // Each button's action is found by name in this map, so a name like
        // "convertLogfilesPressed" must match an @Action method of this class.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class).getContext().getActionMap(LogfileChartSelector.class, this);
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

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // Four read-only columns: name, date string, size string and log type. updateTable fills
        // them by index 0 to 3.
        logfileTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Filename", "Log Date", "Size", "Log Type"
            }
        ) {
            // getColumnClass returns these classes by column index, so the array must keep one
            // entry per column.
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.Object.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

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
        gridBagConstraints.ipady = 160;
        getContentPane().add(jScrollPane1, gridBagConstraints);

        // The index order here is what updateTable's timeframe switch relies on: 0 all, 1 week, 2
        // month, 3 year.
        timeframeCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Show All Recorded Logs", "Only From Past Week", "Only From Past Month", "Only From Past Year" }));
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
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 4, 0);
        getContentPane().add(timeframeCombo, gridBagConstraints);

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 4, 5);
        getContentPane().add(jLabel2, gridBagConstraints);

        closeButton.setAction(actionMap.get("closePressed")); // NOI18N
        closeButton.setIcon(resourceMap.getIcon("closeButton.icon")); // NOI18N
        closeButton.setText(resourceMap.getString("closeButton.text")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(15, 0, 0, 0);
        getContentPane().add(closeButton, gridBagConstraints);

        searchingProgressBar.setName("searchingProgressBar"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
        getContentPane().add(searchingProgressBar, gridBagConstraints);

        // Selected by default, so cells are charted unless the user unticks it; the convert task
        // passes the inverse as skipCells.
        chartVoltagesCheckbox.setSelected(true);
        chartVoltagesCheckbox.setText(resourceMap.getString("chartVoltagesCheckbox.text")); // NOI18N
        chartVoltagesCheckbox.setName("chartVoltagesCheckbox"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(15, 0, 0, 0);
        getContentPane().add(chartVoltagesCheckbox, gridBagConstraints);

        // The index order here is what the convert task maps to skipCount: 0, 1, 4, 9.
        resolutionComboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Chart every entry Line in log (highest resolution)", "Chart every 2 entries in log (reduced resolution)", "Chart every 5 entries in log (low resolution)", "Chart every 10 entries in log (lowest resolution)" }));
        resolutionComboBox.setName("resolutionComboBox"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        getContentPane().add(resolutionComboBox, gridBagConstraints);

        pack();
    }// </editor-fold>//GEN-END:initComponents
    
    /**
     * Only sets the flag; the running scan stops at its next file, and the current harvester
     * thread still finishes.
     */
    private synchronized void stopWorker() {
    	stopUpdatingTable = true;
    }
    
    /**
     * Stops the scan before disposing, so a running scan stops adding rows at its next file once
     * the dialog is gone.
     */
    private void closeDialog(java.awt.event.WindowEvent evt) {                             

    	stopWorker();
        setVisible(false);
        dispose();
        
        // save the last selected path
        writeCacheFile();
    }                            
      
    
    /** Sorts logfile entries by the number in their filename, highest first. */
    public class CustomComparator implements Comparator<LogfileEntry> 
    {
        
		/**
		 * Entries with larger numbers come first. For "12.odl" and "7.odl" the numbers are 12 and
		 * 7, so the result is -1 and "12.odl" sorts ahead.
		 */
		@Override
		public int compare(LogfileEntry entry1, LogfileEntry entry2) 
        {
			
			// Both numbers default to 0, so unparsable names tie with each other and sort after
			// every positive number.
			int number1 = 0;
			int number2 = 0;
				
				String name1 = entry1.getFilename();
				String name2 = entry2.getFilename();
				
				// The test needs lowercase ".odl", so "5.ODL" sorts as 0. The one-to-nine-digit
				// rule keeps parseInt within int range: "1234567890.odl" has ten digits and also
				// sorts as 0.
				if (name1.contains(".odl") && name1.substring(0,name1.lastIndexOf('.')).matches("\\d{1,9}")) {
					
					// Only a part before the last dot that is all digits is parsed; other names,
					// and names without ".odl", sort as 0.
					number1 = Integer.parseInt(name1.substring(0,name1.lastIndexOf('.')));
				}
				
				if (name2.contains(".odl") && name2.substring(0,name2.lastIndexOf('.')).matches("\\d{1,9}")) {
					number2 = Integer.parseInt(name2.substring(0,name2.lastIndexOf('.')));
				}
				
				// Written as explicit comparisons rather than number2 - number1, which could
				// overflow.
				return number1 > number2 ? -1 : (number1 == number2 ? 0 : 1);
				
        }
    }
    
    /**
     * Removes row 0 until the model is empty; a scan that reuses the table afterwards then adds
     * new rows from index 0.
     */
    void clearTable() {
    	
    	DefaultTableModel dm = (DefaultTableModel) logfileTable.getModel();
    	

    	// Each removal shifts the remaining rows up, so index 0 is always the next one to remove.
    	while(dm.getRowCount() > 0){
    	   dm.removeRow(0);
    	}
    	
    }

    
    /** Call to update table after selecting something new */
    void updateTable() {

		// Runs on the scan worker thread, not the event thread.
		System.out.println("UPDATE INPUT DIRECTORY!");
        
        try {
            
             ArrayList<LogfileEntry> fileCollection = new ArrayList<LogfileEntry>();

             // An empty textbox gives new File(""), whose listFiles returns null; the loop then
             // throws, and the catch below prints the error and leaves the table unchanged.
             File folder = new File(inputDirectoryTextbox.getText());
                               
                
             // Only plain files at the top level are looked at; subfolders are not searched.
             File[] listOfFiles = folder.listFiles();

             for (int i = 0; i < listOfFiles.length; i++)
             {
               if (listOfFiles[i].isFile())
               {
                 String fileName = listOfFiles[i].getName();
                 
                 // Accepts only the all-lowercase or all-uppercase extension; ".Odl" is left out.
                 if ((fileName.endsWith(".odl") || fileName.endsWith(".ODL")))
                 {
                   
                   LogfileEntry logEntry = new LogfileEntry();
                   logEntry.setFilename(fileName);
                   logEntry.setPath(listOfFiles[i].getAbsolutePath());
                   logEntry.setFilesize(listOfFiles[i].length());
                   
                   fileCollection.add(logEntry);
                 }
               }
             }
             
             
             
             // Sorted before harvesting, so rows appear in order of the number in the file name.
             Collections.sort(fileCollection, new CustomComparator());
             
             DefaultTableModel dtm = ((DefaultTableModel)logfileTable.getModel());
         
         
  	       // Cutoff time: entries dated earlier than this are left out of the table.
  	       Calendar targetDate = Calendar.getInstance();
  	       
  	       	// An out-of-range index hits the default case and leaves the cutoff at the present
  	       	// moment.
  	       	switch (timeframeCombo.getSelectedIndex()) {
	  	  		// A hundred years back lets, in practice, every dated log through.
	  	  		case 0:// all
	  	  			targetDate.add(Calendar.YEAR,-100);
	  	  			break;
	  	  		case 1://week
	  	  			targetDate.add(Calendar.DAY_OF_MONTH, -7);
	  	  			break;
	  	  		case 2://month
	  	  			targetDate.add(Calendar.MONTH,-1);
	  	  			break;
	  	  		case 3://year
	  	  			targetDate.add(Calendar.YEAR, -1);
	  	  			break;
	  	  		default:
	  	  			break;
  	  		}

         // Next table row to write; it only advances when a row is written, so filtered entries
         // leave no gaps.
         int i = 0;
         
         // Every listed file gets a harvester run before its date is known, so filtering does not
         // shorten the scan.
         for(LogfileEntry entry : fileCollection) {

        	 // Returns without writing anything further; rows already written stay in the table.
        	 if (stopUpdatingTable) { return; }
        	 
         	//Run the harvester to read the log type and date.
         	LoggerHarvester loggerHarvester = new LoggerHarvester(new File(entry.getPath()), null, parameterMap, true, null);
             
         		
         	Thread loggerHarvesterThread = new Thread(loggerHarvester);
         	
           loggerHarvesterThread.start();
           
     	
     		try {
     			// Joining right after start makes each file's scan run in order on this worker
     			// thread; the table is filled only after both values are known. A worker
     			// cancelled by a new scan is interrupted here and stops.
     			loggerHarvesterThread.join();
     		} catch (Exception e) { return; }
         	
         	
             // Read only after join returns, so the harvester thread has finished when its results
             // are read.
             entry.setLogtype(loggerHarvester.getLogType());
             entry.setDatecode(loggerHarvester.getLogDatecode());
	         
	         
		  	// If timestamp is before targetDate, don't add.
		  	
		  	
		  	if (entry!=null && entry.getDatecode()!= null && targetDate!=null && entry.getDatecode().getTimeInMillis() < targetDate.getTimeInMillis())
		  	{
		  		// Filtered entries skip the row write and do not move i, so the next kept entry
		  		// takes this row.
		  		continue;
		  	}
		  	
	         // A worker cancelled by a new scan writes no more rows.
	         if (Thread.currentThread().isInterrupted()) { return; }

	         // Grows the table by one row only when needed; otherwise the existing row i is
	         // overwritten.
	         if (dtm.getRowCount() <= i) {
         		dtm.addRow(new Object[]{Boolean.valueOf(false), "", "", "" , ""});
         	}

         	// Values are written through the JTable with view indexes.
         	logfileTable.setValueAt(entry.getFilename(), i, 0);
         	logfileTable.setValueAt(entry.getDatecodeStr(), i, 1);
         	// Bytes divided by 1024 to one decimal: 2560 bytes shows as "2.5 KB". The decimal
         	// separator follows the default locale.
         	logfileTable.setValueAt(String.format("%.1f",entry.getFilesize()/(double)1024)+" KB", i, 2);
         	
         	
         	// Type 1 shows CHARGE and any other value, including an unset 0, shows DISCHARGE.
         	logfileTable.setValueAt(entry.getLogtype() == 1 ? "CHARGE" : "DISCHARGE", i, 3);
         	
         	System.out.println(entry.getFilename());
         	
             // Counts written rows, so it also equals the number of rows filled so far.
             i++;
         }
         
        } catch (Exception e) {
        	
        	// Any exception, including a null file list, ends the scan here with its stack trace
        	// printed; rows written before it stay.
        	e.printStackTrace();
        	
        }
        
    }

    private void inputDirectoryTextboxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_inputDirectoryTextboxActionPerformed
        
        
        
    }//GEN-LAST:event_inputDirectoryTextboxActionPerformed

    /**
     * Changing the timeframe rescans the whole directory, so each file's harvest runs again.
     */
    private void timeframeComboActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_timeframeComboActionPerformed
        
    	clearTable();
        updateTableInBackground();
    	
    }//GEN-LAST:event_timeframeComboActionPerformed
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Standalone launch on the event thread with no card discoverer, so the dialog starts on
        // the cached path or empty.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The Application lookups in initComponents still need the LoggerUtilityApp
                // instance.
                LogfileChartSelector dialog = new LogfileChartSelector(new java.awt.Frame(), true, null);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
    
    /**
     * Bound to convertButton by name through the action map.
     */
    @org.jdesktop.application.Action
    public Task convertLogfilesPressed() {
        return new ConvertLogfilesPressedTask(org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class));
    }
    

    /**
     * The constructor runs when the action is invoked and before doInBackground, so controls are
     * disabled before any work starts.
     */
    private class ConvertLogfilesPressedTask extends org.jdesktop.application.Task<Object, Void> {
        ConvertLogfilesPressedTask(org.jdesktop.application.Application app) {
            super(app);
            
            // finished re-enables these same controls once the task ends.
            convertButton.setEnabled(false);
            inputBrowseButton.setEnabled(false);
            resolutionComboBox.setEnabled(false);
            chartVoltagesCheckbox.setEnabled(false);
            closeButton.setEnabled(false);
            autoDetectButton.setEnabled(false);
            
            // Stops the table scan, so a partially filled table stays as it is while converting.
            stopWorker();
            
            
            
        }
        
        @Override protected Object doInBackground() {
        	
        	
        	// Runs only when a row is selected and that row still exists; otherwise the task
        	// returns with no dialog.
        	if (logfileTable.getSelectedRow()>=0 && logfileTable.getRowCount() > logfileTable.getSelectedRow()) {
	
	        	String filePath = "";

	        	// The path is the textbox directory joined with column 0 of the selected row,
	        	// which holds the bare file name.
	        	filePath = inputDirectoryTextbox.getText() + File.separator + logfileTable.getValueAt(logfileTable.getSelectedRow(), 0); 

                        System.out.println("FILE PATH: " + filePath);
	    		
	
	        	// The dialog is passed to convertLog, and its cancel flag is read after
	        	// conversion.
	        	LoggerLoadingDialog loadingDialog = new LoggerLoadingDialog(parent, false);
	            
	        	loadingDialog.setProgressValue(0);
	        	loadingDialog.setOverallProgressValue(0);
	            loadingDialog.setLocationRelativeTo(parent);
	            loadingDialog.setVisible(true);
	            
	            // keep track of skipcount
	            int skipCount = 0;
	            // skipCount is the number of entries skipped after each exported one: index 2
	            // gives 4, so one kept plus four skipped charts every 5th entry.
	            switch (resolutionComboBox.getSelectedIndex()) {
	                default:
	                case 0://"Chart every entry Line in log (highest resolution)"
	                    skipCount = 0;
	                    break;
	                case 1://"Chart every 2 entries in log (reduced resolution)"
	                    skipCount = 1;
	                    break;
	                case 2://"Chart every 5 entries in log (low resolution)"
	                    skipCount = 4;
	                    break;
	                case 3://"Chart every 10 entries in log (lowest resolution)"
	                    skipCount = 9;
	                    break;
	            }
	            
	        	
	        	// The checkbox asks to chart voltages, so skipping cells is its inverse.
	        	boolean skipCells = !chartVoltagesCheckbox.isSelected();

                // Output goes to the system temp directory, and this call blocks until the harvest
                // ends.
                ArrayList<File> outputFiles = convertLog(new File(filePath), new File( System.getProperty("java.io.tmpdir")), loadingDialog, skipCells, skipCount);

                loadingDialog.setOverallProgressValue(100);

                loadingDialog.dispose();

                // After a cancel no window is opened, and the output files are not deleted here.
                if (!loadingDialog.getCancelPressed()) {

                	// Each output file gets its own LogAnalyzer window.
                	for (File outputFile : outputFiles) {
                		
	                    LogAnalyzer logAnalyzerBox = null;
	
	                    if (logAnalyzerBox==null) {
	                        //Open JFrame
	                        JFrame mainFrame = LoggerUtilityApp.getApplication().getMainFrame();
	                        // A new analyzer is created for every file, and each is placed
	                        // relative to the application's main frame.
	                        logAnalyzerBox = new LogAnalyzer();
	                        logAnalyzerBox.setLocationRelativeTo(mainFrame);
	                        // The file is parsed here, before it is deleted further down in the
	                        // same iteration.
	                        logAnalyzerBox.parseLogfile(outputFile);
	                    }
	                    // Fixed window size of 1050 by 650, set before the window is shown.
	                    logAnalyzerBox.setSize(1050, 650);
	                    logAnalyzerBox.setVisible(true);

                        // we have now displayed chart, delete file

                        outputFile.delete();
                	}

                }
	     	
        	}
        	
            return null;
        }
        /**
         * The buttons are re-enabled here, on the EDT, whether or not doInBackground threw.
         */
        @Override protected void finished() {

        	// Re-enables the controls disabled in the constructor; the table scan is not
        	// restarted.
        	convertButton.setEnabled(true);
            resolutionComboBox.setEnabled(true);
            chartVoltagesCheckbox.setEnabled(true);
            closeButton.setEnabled(true);
            inputBrowseButton.setEnabled(true);
            autoDetectButton.setEnabled(true);
                    
            
        }
    	
    }
    
    @org.jdesktop.application.Action
    public Task browseInputPressed() {
        return new BrowseInputPressedTask(org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class));
    }
    

    /**
     * Lets the user pick a directory; a confirmed choice replaces the textbox, rescans and sets
     * the path to cache.
     */
    private class BrowseInputPressedTask extends org.jdesktop.application.Task<Object, Void> {
        BrowseInputPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }
        @Override protected Object doInBackground() {

            JFrame tmpFrame = new JFrame();
           JFileChooser chooser = new JFileChooser(); 
           
           // Opens the chooser at the current textbox directory when it exists.
           File existingPath = new File(inputDirectoryTextbox.getText());
           
           if (existingPath.exists()) {
               chooser.setCurrentDirectory(existingPath);
           }
           else {
               // "." is the process's working directory.
               chooser.setCurrentDirectory(new java.io.File("."));
           }
           
           
           chooser.setDialogTitle("Select Input Logfile Directory");
           // Only directories can be chosen, and the next line removes the all-files filter.
           chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
           // disable the "All files" option.
           chooser.setAcceptAllFileFilterUsed(false);
           File newPath = null;
           // The chooser is modal to a new JFrame that is never shown.
           if (chooser.showOpenDialog(tmpFrame) == JFileChooser.APPROVE_OPTION) { 
             System.out.println("getSelectedFile() : " + chooser.getSelectedFile() );
             newPath = chooser.getSelectedFile();
             
             existingPath = newPath;
              
              // Same sequence as the constructor: set the path, clear the table, then start a new
              // scan.
              inputDirectoryTextbox.setText(newPath.getAbsolutePath());
              clearTable();
              updateTableInBackground();
              
              // Only this path updates the cache; card paths from autodetect are not saved.
              cacheFilePath = existingPath;
           }
           else {
             System.out.println("No Selection ");
           }

            
            return null;
        }
        @Override protected void succeeded(Object result) {
            // runs on the EDT if doInBackground didn't throw
        }
    }
    
    
    @org.jdesktop.application.Action
    public Task containingOpenPressed() {
        return new ContainingOpenPressedTask(org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class));
    }
    

    /**
     * Opens containingFolder in the system file browser through Desktop.
     */
    private class ContainingOpenPressedTask extends org.jdesktop.application.Task<Object, Void> {
        ContainingOpenPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }
        @Override protected Object doInBackground() {
        
            try {
                // With no folder set nothing happens; failures from Desktop are printed.
                if (containingFolder!=null) {
                    Desktop.getDesktop().open(containingFolder);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            
            return null;
        }
        @Override protected void succeeded(Object result) {
            // runs on the EDT if doInBackground didn't throw
        }
    }
    
    @org.jdesktop.application.Action
    public Task autodetectPressed() {
        return new AutodetectPressedTask(org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class));
    }
    

    /**
     * Looks for a card again and switches the table to it when found.
     */
    private class AutodetectPressedTask extends org.jdesktop.application.Task<Object, Void> {
        AutodetectPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }
        @Override protected Object doInBackground() {
        
            // findCard returns null without a discoverer, as in main.
            File cardPath = findCard();
            
            if ( cardPath!=null) {
                
                inputDirectoryTextbox.setText(cardPath.getAbsolutePath());
                clearTable();
                updateTableInBackground();
                
            }
            else {
                // With no card the textbox is emptied, but the table keeps its current rows.
                inputDirectoryTextbox.setText("");
            }
                       
            return null;
        }
        @Override protected void succeeded(Object result) {
            // runs on the EDT if doInBackground didn't throw
        }
    }
    

    
    @org.jdesktop.application.Action
    public Task selectAllPressed() {
        return new SelectAllPressedTask(org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class));
    }
    
    /**
     * Value written into column 0 of every row by SelectAllPressedTask.
     */
    boolean selectShown = true;
    

    /**
     * Sets column 0 of every current row to selectShown.
     */
    private class SelectAllPressedTask extends org.jdesktop.application.Task<Object, Void> {
        SelectAllPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }
        @Override protected Object doInBackground() {
            //user wants to select all visible rows
            
            for(int i = 0; i < logfileTable.getRowCount(); i++) {
                // Uses view indexes, so it covers all rows currently shown in the table.
                logfileTable.setValueAt(selectShown, i, 0);
            }
            
            return null;
        }
        @Override protected void succeeded(Object result) {
            // runs on the EDT if doInBackground didn't throw
        }
    }
    

    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton autoDetectButton;
    private javax.swing.JCheckBox chartVoltagesCheckbox;
    private javax.swing.JButton closeButton;
    private javax.swing.JButton convertButton;
    private javax.swing.JButton inputBrowseButton;
    private javax.swing.JTextField inputDirectoryTextbox;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Rows are filled by updateTable, and the convert task reads column 0 of the selected row.
     */
    private javax.swing.JTable logfileTable;
    /**
     * Its selected index sets skipCount in the convert task.
     */
    private javax.swing.JComboBox resolutionComboBox;
    private javax.swing.JProgressBar searchingProgressBar;
    private javax.swing.JComboBox<String> timeframeCombo;
    // End of variables declaration//GEN-END:variables

    
    @org.jdesktop.application.Action
    public void closePressed() {
    	
    	// Same close order as closeDialog: stop the scan, dispose the dialog, then save the cached
    	// path.
    	stopWorker();
    	this.dispose();
        
        // save the last selected path
        writeCacheFile();
    }
    
}
