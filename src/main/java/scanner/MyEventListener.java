package scanner;

import java.util.EventListener;

/**
 * Listeners implement this interface to receive MyEvent notifications.
 */
public interface MyEventListener extends EventListener
{
    /**
     * Event occurred callback function. Each listener must implement this
     * function to handle the event.
     *
     * @param event - event object
     */
    void myEventOccurred(MyEvent event);
}
