/*
 * Builds the logger utility's main window and runs each of its buttons as a background Task. The
 * constructor lays out the form, starts the memory card discoverer, loads a parameter map, turns
 * off saved window state for the frame and its dialogs, and connects a TaskMonitor to the
 * status-bar timers. The import and chart tasks pass the shared discoverer and parameter map to
 * their dialogs. The live-data and RTC tasks each build their own ScannerHandler, wait on a
 * connect dialog, then poll scanner modes with 50 ms sleeps until the modes finish. Except when
 * the RTC connect is cancelled, both scanner tasks stop polling and close the bus before they
 * report a result.
 */
package loggerutility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.Timer;

import loggerapp.LogfileChartSelector;
import loggerapp.LogfileImporter;
import loggerapp.LoggerConnectDialog;
import loggerapp.LoggerLiveData;
import loggerapp.LoggerSettingsManager;
import loggerapp.MemoryCardDiscoverer;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskMonitor;

import scanner.MyEvent;
import scanner.MyEventListener;
import scanner.ScannerHandler;
import scanner.ScannerModes.ScannerCalibrateRTCMode;
import scanner.ScannerModes.ScannerDataMode;
import scanner.ScannerModes.ScannerLockMode;
import scanner.ScannerModes.ScannerLockStatusMode;
import scanner.ScannerModes.ScannerUnlockMode;
import scanner.ScannerParameterMap;

/**
 * The application's main frame.
 */
public class LoggerUtilityView extends FrameView {

    /**
     * One map for the whole window, filled once in the constructor and handed to both the log
     * importer and the chart selector, so each sees the same parameter definitions.
     */
    private ScannerParameterMap parameterMap = new ScannerParameterMap();
    /**
     * Created with the view and started in the constructor; the same instance goes to the importer
     * and chart dialogs rather than each one making its own.
     */
    private MemoryCardDiscoverer cardDiscoverer = new MemoryCardDiscoverer();

    /**
     * Order matters here: initComponents must run before anything touches the form, and the
     * discoverer is started before any dialog that reads from it can be opened.
     */
    public LoggerUtilityView(SingleFrameApplication app) {
        super(app);
        ResourceMap frameResourceMap = this.getResourceMap();
        // Reads the window icon from this view's resource map; a missing "orionLogoLabel2.icon"
        // entry makes getImageIcon return null and this line throw.
        this.getFrame().setIconImage(frameResourceMap.getImageIcon("orionLogoLabel2.icon").getImage());

        
        initComponents();
        cardDiscoverer.start();
        // The firmware code and a cell count of zero are set on the map before the XML is loaded,
        // so the load runs against these values.
        parameterMap.setFirmwareCode("100.0.0");
        parameterMap.setCellCount(0);
        // The XML is read from the "resources" folder beside this class on the classpath, not from
        // the file system.
        parameterMap.loadParameters(this.getClass().getResourceAsStream("resources/orion_parameters.xml"));

        
        // disable session state storage for the main frame and the dialog windows
        app.getContext().getSessionStorage().putProperty(JFrame.class, null);
        // Each dialog class the app opens gets its own entry, so none of them has its size or
        // position saved and restored between runs.
        app.getContext().getSessionStorage().putProperty(loggerapp.LoggerConnectDialog.class, null);
        app.getContext().getSessionStorage().putProperty(loggerapp.LoggerLiveData.class, null);
        app.getContext().getSessionStorage().putProperty(loggerapp.LogfileChartSelector.class, null);
        app.getContext().getSessionStorage().putProperty(loggerapp.LoggerLoadingDialog.class, null);
        app.getContext().getSessionStorage().putProperty(loggerapp.LoggerSettingsManager.class, null);
        app.getContext().getSessionStorage().putProperty(loggerapp.LogfileImporter.class, null);
        // A class mapped to null falls back to its superclass's property, so Window is unmapped too
        app.getContext().getSessionStorage().putProperty(java.awt.Window.class, null);

        
        // status bar initialization - message timeout, idle icon and busy animation, etc
        ResourceMap resourceMap = getResourceMap();
        // The timeout comes from the resource bundle; getInteger on a missing key yields null, and
        // unboxing it here would throw.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        // The listener does nothing, so the restarts from the "message" event below have no
        // visible effect as written.
        messageTimer = new Timer(messageTimeout, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
            }
        });
        // Non-repeating, so each restart fires at most once after the timeout instead of ticking
        // forever.
        messageTimer.setRepeats(false);
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        // The loop runs over the fixed 15 slots, reading keys "StatusBar.busyIcons[0]" through
        // "StatusBar.busyIcons[14]"; an absent key leaves that slot null.
        for (int i = 0; i < busyIcons.length; i++) {
            busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
        }
        // Ticks at the resource-defined rate only while a task is running; the "started" and
        // "done" events below start and stop it.
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Wraps the frame counter with the modulo, so with 15 icons the index goes 13, 14,
                // 0, 1 and never leaves the array.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
            }
        });
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");


        // connecting action tasks to status bar via TaskMonitor
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        // The monitor reports property changes of the application's tasks, which is how the
        // buttons' Tasks drive the busy animation.
        taskMonitor.addPropertyChangeListener(new java.beans.PropertyChangeListener() {

            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                // A second "started" event while the timer already runs leaves it alone, so the
                // animation is not reset to frame 0 by an overlapping task.
                if ("started".equals(propertyName)) {
                    if (!busyIconTimer.isRunning()) {
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                } else if ("done".equals(propertyName)) {
                    // Stops the animation at the first "done" event, even if another task is still
                    // running.
                    busyIconTimer.stop();
                } else if ("message".equals(propertyName)) {
                    messageTimer.restart();
                }
            }
        });
    }
    
    /**
     * Returns the per-user settings folder as a string ending in the separator, creating it first
     * when absent; for a user.home of "/home/u" on a system using "/" the result is
     * "/home/u/.orionlogger/".
     */
    public static String getUserDataDirectory() {
        String userHome = System.getProperty("user.home");
        // Without a home directory there is no place to put the folder, so the call fails at once
        // rather than building a path from "null".
        if (userHome == null) {
            throw new IllegalStateException("user.home==null");
        }
        File home = new File(userHome);
        File settingsDirectory = new File(home, ".orionlogger");
        if (!settingsDirectory.exists()) {
            // mkdir creates only the last level, so this needs user.home itself to exist; a failed
            // create is reported with the folder's path as the message.
            if (!settingsDirectory.mkdir()) {
                throw new IllegalStateException(settingsDirectory.toString());
            }
        }
        // The string is rebuilt from the system property rather than taken from settingsDirectory,
        // so it always carries the trailing separator callers can append file names to.
        return System.getProperty("user.home")+File.separator+".orionlogger"+File.separator;
    }

    /**
     * The framework binds this to the import button by the method's name ("importLogsPressed"),
     * and because it returns a Task the framework runs that task off the event thread.
     */
    @Action
    public Task importLogsPressed() {
        return new ImportLogsPressedTask(org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class));
    }

    /**
     * Opens the log importer with the shared discoverer and parameter map; the task's result is
     * always null.
     */
    private class ImportLogsPressedTask extends org.jdesktop.application.Task<Object, Void> {

        ImportLogsPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }

        @Override
        protected Object doInBackground() {
             JFrame mainFrame = LoggerUtilityApp.getApplication().getMainFrame();
            // The importer is given the window's own discoverer rather than a new one, so it sees
            // the cards already found since start-up.
            LogfileImporter loggerChooser = new LogfileImporter(mainFrame, false,cardDiscoverer);
            loggerChooser.setParameterMap(parameterMap);
            LoggerUtilityApp.getApplication().show(loggerChooser);
            return null;
        }

        /**
         * Nothing is done on completion; showing the dialog is the task's only effect.
         */
        @Override
        protected void succeeded(Object result) {
        }
        }

    /**
     * Bound to the calibrate button through the action name "calibrateRtcPressed"; the returned
     * task is run by the framework.
     */
    @Action
    public Task calibrateRtcPressed() {
        return new CalibrateRtcPressedTask(org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class));
    }

    /**
     * Syncs the logger's real-time clock from this computer after a connect dialog and a confirm
     * prompt, wrapping the calibration between lock, optional password unlock and re-lock steps on
     * the scanner. Each step is a mode object whose completion is polled every 50 ms; once any
     * step sets timedout, the later waits are skipped, and the user gets one success or error
     * message at the end.
     */
    private class CalibrateRtcPressedTask extends org.jdesktop.application.Task<Object, Void> {


        CalibrateRtcPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }

        @Override
        protected Object doInBackground() {
            // Starts as null, so the null check below always builds a fresh dialog for each run.
            LoggerConnectDialog connectBox=null;
            boolean timedout=false;
            boolean invalidPass=false;

            // A new handler per run; it is closed at the end of this method on every path except a
            // cancelled connect.
            ScannerHandler scannerHandler = new ScannerHandler();
            if (null == connectBox) {
                JFrame mainFrame = LoggerUtilityApp.getApplication().getMainFrame();
                connectBox = new LoggerConnectDialog(mainFrame,false,scannerHandler);
                connectBox.setLocationRelativeTo(mainFrame);
            }
            // Show status dialog
            connectBox.setSize(370, 142);
             // pressUpdate is called before the dialog is shown, and the loop below waits on the
             // state that the dialog reports back.
             connectBox.pressUpdate();
            LoggerUtilityApp.getApplication().show(connectBox);
            // wait for the connection attempt to finish
                 while (connectBox.getConnectionPending()) {
                     try {
                         Thread.sleep(50);
                     } catch (Exception e) {}
                }
                  // A cancel during connect returns straight away, before the failure check and
                  // without the stopPolling and closeCanbus calls the other exits make.
                  if (connectBox.getCancelPressed()) {
                      System.out.println("CANCEL STATE TRUE!");
                      return null;
                  }
                  // A finished connect that did not succeed gets the error box, then the handler
                  // is shut down before returning.
                  if (!connectBox.getConnectionStatus()) {
                            JOptionPane.showMessageDialog(null, "There was a connection problem with the data logger.\nPlease make sure the logger is powered and connected properly.", "Communication Error", JOptionPane.ERROR_MESSAGE);
                            scannerHandler.stopPolling();
                            scannerHandler.closeCanbus();
                            return null;
                    }
                  String mesg="This will sync the RTC clock on the data logger.\nPlease make sure the computer clock is accurate first.\n\nContinue?";
                        int result = 0;
                         result = JOptionPane.showConfirmDialog(null, mesg, "Confirm Action", JOptionPane.OK_CANCEL_OPTION);
                        // Closing the window counts as Cancel; either one closes the bus.
                        if (result !=JOptionPane.OK_OPTION) {
                            scannerHandler.stopPolling();
                            scannerHandler.closeCanbus();
                            // This is the only path that returns 1; every other exit returns null,
                            // and succeeded ignores the value either way.
                            return 1;
                        }
                        
                      // All the mode objects are built up front; scannerUnlockMode gets its key
                      // now, while scannerUnlockMode2 gets its key later from the password prompt.
                      ScannerUnlockMode scannerUnlockMode = new ScannerUnlockMode(1);
                      scannerUnlockMode.setUnlockKey(0x1234);
                      ScannerUnlockMode scannerUnlockMode2 = new ScannerUnlockMode(3);
                      ScannerLockStatusMode scannerLockStatusMode = new ScannerLockStatusMode(0);
                      ScannerLockMode scannerLockMode1 = new ScannerLockMode(null);
                      // Two separate lock objects: the first runs before the status check and the
                      // second runs after calibration, so each can be waited on with its own
                      // isFinished.
                      ScannerLockMode scannerLockMode2 = new ScannerLockMode(null);
                      System.out.println("STARTING LOCK!");
                      // The lock goes to setMode and the status query to enqueueMode, and the two
                      // waits below follow that same order.
                      scannerHandler.setMode(scannerLockMode1);
                      scannerHandler.enqueueMode(scannerLockStatusMode);
                      // Each wait loop checks timedout first, so after one step has timed out the
                      // later waits end at once and the run goes on to the final lock and
                      // shutdown.
                      while (!timedout&&!scannerLockMode1.isFinished())  {
                         try {
                             Thread.sleep(50);
                         } catch (Exception e) {
                         }
                      }
                      // A mode state of 2 on any step is handled as a timeout in this method.
                      if (scannerLockMode1.getModeState()==2)
                                timedout=true;
                      System.out.println("CHECKING STATUS OF LOCK");
                      // Waits for the status query whose return value picks the password branch
                      // below.
                      while (!timedout&&!scannerLockStatusMode.isFinished())  {
                         try {
                             Thread.sleep(50);
                         } catch (Exception e) {
                         }
                      }
                      // Only a status return value of 0 leads to the password prompt; any other
                      // value goes straight to the fixed-key unlock.
                      if (scannerLockStatusMode.getReturnValue()==Integer.valueOf(0)) {
                          JPasswordField passwordField = new JPasswordField();
                          int password = 0x0000;
                          passwordField.setEchoChar('*');
                          Object[] obj = {"Input Password", passwordField};
                          Object stringArray[] = {"OK", "Cancel"};
                          // The options array puts "OK" at index 0, and YES_OPTION is 0, so the
                          // test passes only on "OK"; "Cancel" gives 1 and closing the window
                          // gives -1.
                          if (JOptionPane.showOptionDialog(null, obj, "Input Password",
                              JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                              stringArray, obj) == JOptionPane.YES_OPTION) {
                              try {
                                String pass = new String(passwordField.getPassword());
                                // The field is parsed as a decimal int, so "1234" gives 1234,
                                // while an empty or non-numeric entry throws and falls back to 0.
                                password = Integer.parseInt(pass);
                              } catch (Exception e) {
                                  password=0x0000;
                              }
                          }
                          // The password unlock is queued even when the prompt was cancelled, in
                          // which case the key is still 0.
                          scannerUnlockMode2.setUnlockKey(password);
                          scannerHandler.enqueueMode(scannerUnlockMode2);
                          System.out.println("UNLOCKING1");
                          // The password unlock is waited on like every other step; its state then
                          // decides between a timeout and a bad password.
                          while (!timedout&&!scannerUnlockMode2.isFinished())   {
                                 try {
                                     Thread.sleep(50);
                                 } catch (Exception e) {}
                          }

                          // State 2 counts as a timeout and state 4 as a bad password; either one
                          // skips the unlock and calibration block below.
                          if (scannerUnlockMode2.getModeState()==2)
                              timedout=true;
                          else if (scannerUnlockMode2.getModeState()==4)
                              invalidPass=true;
                      }
                // Reached both when no password was asked for and when the password unlock
                // succeeded; the fixed-key unlock is queued in both cases.
                if (!timedout&&!invalidPass) {
                    System.out.println("UNLOCKING2");
                      // Queued here, after any password step, so the unlock with the fixed key set
                      // above runs last.
                      scannerHandler.enqueueMode(scannerUnlockMode);
                      while (!timedout&&!scannerUnlockMode.isFinished())  {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                            }
                      }
                      System.out.println("UNLOCKING COMPLETE!");
                      // A timed-out unlock marks the run as failed, which keeps calibration from
                      // running and changes the final message to the error one.
                      if (scannerUnlockMode.getModeState()==2)
                                timedout=true;
                      // A timed-out unlock skips the calibration.
                      if (!timedout) {
                      System.out.println("STARTING CLEAR CYCLE MODE");
                       // The calibration mode is a new object for each run and is started with
                       // setMode, not queued.
                       ScannerCalibrateRTCMode scannerCalibrateRTCMode = new ScannerCalibrateRTCMode(null);
                      scannerHandler.setMode(scannerCalibrateRTCMode);
                      // This wait has no timedout check, so it lasts until the calibration mode
                      // reports finished.
                      while (!scannerCalibrateRTCMode.isFinished())    {
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                }
                      }
                      if (scannerCalibrateRTCMode.getModeState()==2)
                                timedout=true;
                      }
                      
                     
                }
                     // The second lock is started on every path that got past the confirm prompt,
                     // including after a timeout or a bad password.
                     scannerHandler.setMode(scannerLockMode2);
                      // After a timeout this wait is skipped at once, so the lock is started but
                      // its end is not waited on.
                      while (!timedout&&!scannerLockMode2.isFinished())    {
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                }
                      }
                        
                         // Shutdown comes before the result message, so the bus is already closed
                         // while the user reads it.
                         scannerHandler.stopPolling();
                        scannerHandler.closeCanbus();
                        // Success is reported only when no step timed out and the password, if
                        // asked for, was accepted.
                        if (!timedout&&!invalidPass) {
                            JOptionPane.showMessageDialog(null, "RTC clock has been syncronized with the computer clock.", "RTC Clock Set", JOptionPane.INFORMATION_MESSAGE);
                        } else
                            JOptionPane.showMessageDialog(null, "There was a problem setting the RTC clock, it has not been syncronized.", "RTC Clock Not Set", JOptionPane.ERROR_MESSAGE);
                        

                return null;
        }

        @Override
        protected void succeeded(Object result) {
        }
    }

    /**
     * Bound to the chart button through "chartLogPressed"; the framework runs the returned task.
     */
    @Action
    public Task chartLogPressed() {
        return new ChartLogPressedTask(org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class));
    }

    /**
     * Opens the chart selector with the shared discoverer and parameter map, mirroring the import
     * task; the result is always null.
     */
    private class ChartLogPressedTask extends org.jdesktop.application.Task<Object, Void> {
        File inputFile;

        ChartLogPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }

        @Override
        protected Object doInBackground() {
             JFrame mainFrame = LoggerUtilityApp.getApplication().getMainFrame();
            // Like the importer, the chart selector is given the window's discoverer and, on the
            // next line, the shared parameter map.
            LogfileChartSelector loggerChooser = new LogfileChartSelector(mainFrame, false,cardDiscoverer);
            loggerChooser.setParameterMap(parameterMap);
            LoggerUtilityApp.getApplication().show(loggerChooser);
            return null;
        }

        @Override
        protected void succeeded(Object result) {
        }
    }
   
   /**
    * Bound to the settings button through "editSettingsPressed".
    */
   @Action
    public Task editSettingsPressed() {
        return new EditSettingsPressedTask(org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class));
    }

    /**
     * Opens the settings dialog; unlike the import and chart tasks, it passes neither the
     * discoverer nor the parameter map.
     */
    private class EditSettingsPressedTask extends org.jdesktop.application.Task<Object, Void> {

        EditSettingsPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }

        @Override
        protected Object doInBackground() {
             JFrame mainFrame = LoggerUtilityApp.getApplication().getMainFrame();
            LoggerSettingsManager loggerDialog = new LoggerSettingsManager(mainFrame, false);
            LoggerUtilityApp.getApplication().show(loggerDialog);
            return null;
        }

        @Override
        protected void succeeded(Object result) {
        }
    }

    /**
     * Bound to the close button; System.exit ends the JVM at once rather than going through the
     * application framework's exit path.
     */
    @Action
    public void closePressed() {
        System.exit(0);
    }

    /**
     * Bound to the live-data button through "liveDataPressed"; each press builds a new task with
     * its own handler and window.
     */
    @Action
    public Task liveDataPressed() {
        return new LiveDataPressedTask(org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class));
    }

    /**
     * Connects to the logger, streams values into a live-data window and shuts the bus down when
     * the stream ends or the window closes. A connect cancelled by the user ends quietly, while a
     * failed connect or a timed-out data mode shows a communication error.
     */
    private class LiveDataPressedTask extends org.jdesktop.application.Task<Object, Void> {

        /**
         * Kept as a field so the anonymous event listener below can reach the window it refreshes.
         */
        private LoggerLiveData loggerLiveData;
        LiveDataPressedTask(org.jdesktop.application.Application app) {
            super(app);
        }

        @Override
        protected Object doInBackground() {
            LoggerConnectDialog connectBox=null;
            boolean timedout=false;
                  // A fresh handler and data mode for each run; both end with this method, whose
                  // last steps stop polling and close the bus.
                  ScannerHandler scannerHandler = new ScannerHandler();
                  ScannerDataMode dataMode = new ScannerDataMode(null);
                JFrame mainFrame = LoggerUtilityApp.getApplication().getMainFrame();
                loggerLiveData = new LoggerLiveData(mainFrame,false);
                 
                      // The handler loads its parameter and group definitions from this class's
                      // resources before the window is told to update, so updateParameters runs
                      // against loaded data.
                      scannerHandler.loadParameters(this.getClass().getResourceAsStream("resources/parameters.xml"));
                      scannerHandler.loadParameterGroups(this.getClass().getResourceAsStream("resources/parameterGroups.xml"));
                      // The window is given the same data mode and handler that the scan uses, so
                      // its refreshes read the values being polled.
                      loggerLiveData.setDataMode(dataMode);
                      loggerLiveData.setScannerHandler(scannerHandler);
                      loggerLiveData.updateParameters();

                // connectBox is always null at this point, so a new dialog is built on each run.
                if (null == connectBox) {
                    JFrame connectParent = LoggerUtilityApp.getApplication().getMainFrame();
                    connectBox = new LoggerConnectDialog(connectParent,false,scannerHandler);
                    connectBox.setLocationRelativeTo(connectParent);
                }
                // Show status dialog
                connectBox.setSize(370, 142);
                connectBox.pressUpdate();
                LoggerUtilityApp.getApplication().show(connectBox);
                     // Polls every 50 ms until the connect dialog reports the attempt has ended,
                     // whether it succeeded, failed or was cancelled.
                     while (connectBox.getConnectionPending()) {
                         try {
                             Thread.sleep(50);
                         } catch (Exception e) {}
                    }
                    // On a failed or cancelled connect the live window is never shown and timedout
                    // is set; the check below then uses getCancelPressed to tell the two apart.
                    if (connectBox.getConnectionStatus()) {
                          scannerHandler.setMode(dataMode);
                          System.out.println("STARTING CLEAR CYCLE MODE");
                          // Refreshes the window only for events whose source is the Integer 0;
                          // events with any other source are ignored.
                          MyEventListener eventListener = new MyEventListener() {
                            public void myEventOccurred(MyEvent evt) {
                            // The cast assumes the event source is an Integer; any other type of
                            // source would throw here.
                            if (((Integer)(evt.getSource()))==0)
                                 loggerLiveData.refreshParameterValues();
                            }
                          };
                          dataMode.addMyEventListener(eventListener);
                          LoggerUtilityApp.getApplication().show(loggerLiveData);
                          // The stream runs until the data mode finishes or the user hides the
                          // window, polled every 50 ms.
                          while (!dataMode.isFinished()&&loggerLiveData.isVisible()) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception e) {}
                          }
                          // As in the RTC task, a mode state of 2 counts as a timeout.
                          if (dataMode.getModeState()==2)
                                    timedout=true;

                    } else timedout=true;
                        // Runs on every path through this method, so the handler is shut down
                        // whether the session ended normally, timed out or was cancelled.
                        scannerHandler.stopPolling();
                        scannerHandler.closeCanbus();
                        // A cancelled connect also leaves timedout true, so the cancel check is
                        // what keeps the user from getting an error after pressing Cancel.
                        if (timedout&&!connectBox.getCancelPressed()) {
                            // The live window is closed before the error box appears, so the error
                            // is not shown behind a live window left open.
                            loggerLiveData.closePressed();
                            JOptionPane.showMessageDialog(null, "There was a connection problem with the data logger.\nPlease make sure the logger is powered and connected properly.", "Communication Error", JOptionPane.ERROR_MESSAGE);
                        }
                return null;
        }

        @Override
        protected void succeeded(Object result) {
        }
    }

/** This method is called from within the constructor to
 * initialize the form.
 * WARNING: Do NOT modify this code. The content of this method is
 * always regenerated by the Form Editor.
 */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The form uses a GridBagLayout of four rows of labels above two rows of three buttons,
        // each button set from a named action in the action map.
        mainPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        jButton5 = new javax.swing.JButton();
        jButton6 = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();

        // The same 578 by 506 size is set as both minimum and preferred, so the layout starts at
        // that size and is not packed smaller.
        mainPanel.setMinimumSize(new java.awt.Dimension(578, 506));
        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setPreferredSize(new java.awt.Dimension(578, 506));
        mainPanel.setLayout(new java.awt.GridBagLayout());

        // Icons, texts and fonts are read from this view's resource map by key, such as
        // "jLabel1.icon", so they are changed in the resources, not here.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class).getContext().getResourceMap(LoggerUtilityView.class);
        jLabel1.setIcon(resourceMap.getIcon("jLabel1.icon")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 10, 0);
        mainPanel.add(jLabel1, gridBagConstraints);

        // The action map is built for this instance and class, so each @Action method above is
        // found by name; renaming one of those methods without updating its key here leaves its
        // button with no action.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(loggerutility.LoggerUtilityApp.class).getContext().getActionMap(LoggerUtilityView.class, this);
        jButton1.setAction(actionMap.get("editSettingsPressed")); // NOI18N
        jButton1.setIcon(resourceMap.getIcon("jButton1.icon")); // NOI18N
        jButton1.setName("jButton1"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 0);
        mainPanel.add(jButton1, gridBagConstraints);

        jButton2.setAction(actionMap.get("importLogsPressed")); // NOI18N
        jButton2.setIcon(resourceMap.getIcon("jButton2.icon")); // NOI18N
        // setText runs after setAction, so the resource text replaces the action's own name on
        // this button; the same holds for the other buttons that call setText.
        jButton2.setText(resourceMap.getString("jButton2.text")); // NOI18N
        jButton2.setName("jButton2"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 0);
        mainPanel.add(jButton2, gridBagConstraints);

        jButton3.setAction(actionMap.get("chartLogPressed")); // NOI18N
        jButton3.setIcon(resourceMap.getIcon("jButton3.icon")); // NOI18N
        jButton3.setName("jButton3"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        mainPanel.add(jButton3, gridBagConstraints);

        jButton4.setAction(actionMap.get("calibrateRtcPressed")); // NOI18N
        jButton4.setIcon(resourceMap.getIcon("jButton4.icon")); // NOI18N
        jButton4.setText(resourceMap.getString("jButton4.text")); // NOI18N
        jButton4.setName("jButton4"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        mainPanel.add(jButton4, gridBagConstraints);

        jLabel2.setFont(resourceMap.getFont("jLabel2.font")); // NOI18N
        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 0);
        mainPanel.add(jLabel2, gridBagConstraints);

        jButton5.setAction(actionMap.get("liveDataPressed")); // NOI18N
        jButton5.setIcon(resourceMap.getIcon("jButton5.icon")); // NOI18N
        jButton5.setName("jButton5"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Live data sits at column 0 of row 4 with extra horizontal padding; settings and import
        // fill columns 1 and 2 of the same row.
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 15;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        mainPanel.add(jButton5, gridBagConstraints);

        jButton6.setAction(actionMap.get("closePressed")); // NOI18N
        jButton6.setIcon(resourceMap.getIcon("jButton6.icon")); // NOI18N
        jButton6.setText(resourceMap.getString("jButton6.text")); // NOI18N
        jButton6.setName("jButton6"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Close sits at column 0 of row 5, below live data, with chart and calibrate to its right.
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mainPanel.add(jButton6, gridBagConstraints);

        jLabel3.setFont(resourceMap.getFont("jLabel3.font")); // NOI18N
        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        mainPanel.add(jLabel3, gridBagConstraints);

        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        // Aligned to the line end of its three-column span, with a 24-pixel right inset holding it
        // off the edge.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 24);
        mainPanel.add(jLabel4, gridBagConstraints);

        // Makes the filled panel the frame's content; nothing shows until the framework displays
        // the view.
        setComponent(mainPanel);
    }// </editor-fold>//GEN-END:initComponents


    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JButton jButton5;
    private javax.swing.JButton jButton6;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel mainPanel;

    /**
     * Set only in the constructor; restarted by the task monitor's "message" events and, not
     * repeating, fires at most once per restart.
     */
    private final Timer messageTimer;
    /**
     * Started by the first "started" event and stopped by "done"; each tick moves busyIconIndex on
     * by one frame.
     */
    private final Timer busyIconTimer;
    private final Icon idleIcon;
    /**
     * Fixed at 15 slots, which sets both how many resource keys the constructor reads and the
     * modulo for the frame index.
     */
    private final Icon[] busyIcons = new Icon[15];
    /**
     * Current animation frame, reset to 0 each time the animation starts from stopped and kept in
     * the range 0 to 14 by the timer.
     */
    private int busyIconIndex = 0;

    private JDialog aboutBox;
}
