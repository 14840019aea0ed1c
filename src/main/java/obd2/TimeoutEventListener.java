package obd2;

import java.util.EventListener;

/**
 * Listeners implement this interface to be notified of a timeout.
 */
public interface TimeoutEventListener extends EventListener
{
    /**
     * Event occurred callback function. Each listener must implement this
     * function to determine the cause of timeout.
     *
     * @param event - timeout event object
     */
    void timeoutEventOccurred(TimeoutEvent event);
}
