package loggerutility;

import java.awt.Window;
import java.util.Locale;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class LoggerUtilityApp extends SingleFrameApplication 
{
    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() 
    {
        show(new LoggerUtilityView(this));
    }
    
    /**
     * This method is to initialize the specified window by injecting resources.
     * No additional configuration is done here.
     */
    @Override
    protected void configureWindow(Window root) {}
    
    /**
     * A convenient static getter for the application instance.
     * @return the instance of LoggerUtilityApp
     */
    public static LoggerUtilityApp getApplication() 
    {
        return Application.getInstance(LoggerUtilityApp.class);
    }
    
    /**
     * Main method launching the application.
     */
    public static void main(String[] args) 
    {
    	// Set before launch so default-locale number and text formatting is the same on every
    	// host.
    	Locale.setDefault(Locale.US);
        launch(LoggerUtilityApp.class, args);
    }
}
