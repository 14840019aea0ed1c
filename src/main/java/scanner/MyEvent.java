package scanner;

import java.util.EventObject;

/**
 * A generic event that carries an optional object back to its listener.
 */
public class MyEvent extends EventObject
{
    // Object passed back to the listener
    private Object returnObject = null;

    /**
     * Constructor
     * @param source - Initiatiator object
     */
    public MyEvent(Object source)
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
