package obd2;

import java.util.EventObject;

/**
 * A timeout notification that carries an optional object for the listener.
 */
public class TimeoutEvent extends EventObject
{
    // Object passed back to the listener
    private Object returnObject = null;

    /**
     * Constructor
     * @param source - Initiatiator object
     */
    public TimeoutEvent(Object source)
    {
        // Call super constructor
        super(source);
    }

    // Set return object
	public void setReturnObject(Object returnObject)
	{
		this.returnObject = returnObject;
	}

	// Get return object
	public Object getReturnObject()
	{
		return returnObject;
	}
}
