package scanner;

import canbus.CanbusMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;
import javax.swing.event.EventListenerList;

import obd2.OBD2Handler;
import obd2.OBD2Message;
import obd2.TimeoutEvent;
import obd2.TimeoutEventListener;

/**
 * Base of every scanner mode. States: 0 running, 1 finished, 2 timed out, 3 terminated (the profile
 * modes also end in 4 and 5). Listeners get event 0 for pulseUpdate, 1 when the mode finishes and 2
 * when it times out; terminate fires none.
 */
public abstract class ScannerMode
{
    protected OBD2Handler obd2Handler;
    protected ScannerHandler scannerHandler;
    protected int modeState = 0;
    protected Object returnValue = null;
    // Set once an ended mode's listeners have run, so a caller waiting on isFinished() enqueues
    // its next mode only after the handler has moved on from this one.
    private volatile boolean ended = false;

    private EventListenerList listenerList = new EventListenerList();
    /**
     * A Swing timer, so update() runs on the event thread; the state check stops a tick already
     * queued when the mode ended.
     */
    private Timer updateTimer = new Timer(1000, new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            if(modeState == 0)
                update();
        }
    });
    // The handler's timeout, after its retries, times out the running mode.
    private TimeoutEventListener timeoutListener = new TimeoutEventListener()
    {
        public void timeoutEventOccurred(TimeoutEvent event)
        {
            timeout();
        }
    };

    public abstract void start();

    public abstract void update();

    public abstract void parseMessage(OBD2Message mesg);

    public void parseCanbusMessage(CanbusMessage mesg)
    {
    }

    public void finishedHandler()
    {
    }

    public void setObd2Handler(OBD2Handler obd2Handler)
    {
        this.obd2Handler = obd2Handler;
    }

    public void setScannerHandler(ScannerHandler scannerHandler)
    {
        this.scannerHandler = scannerHandler;
    }

    public void initMode()
    {
        // Cleared before the timer restarts, so a waiter on a reused mode cannot take the previous
        // run for this one.
        modeState = 0;
        ended = false;
        if(obd2Handler != null)
            obd2Handler.addTimeoutEventListener(timeoutListener);
        updateTimer.restart();
    }

    public void setUpdateTimer(int ms)
    {
        // Setting the initial delay too makes the first update come after ms rather than after the
        // default 1000.
        updateTimer.setDelay(ms);
        updateTimer.setInitialDelay(ms);
    }

    // Leaves state 0 once; returns false when the mode had already ended.
    private synchronized boolean end(int state)
    {
        // Synchronized because the timer, the handler's timeout and incoming replies can all try
        // to end a mode; the first caller wins and later calls change nothing.
        if(modeState != 0)
            return false;
        modeState = state;
        updateTimer.stop();
        if(obd2Handler != null)
            obd2Handler.removeTimeoutEventListener(timeoutListener);
        return true;
    }

    public void finish()
    {
        finish(returnValue, 1);
    }

    public void finish(Object value)
    {
        finish(value, 1);
    }

    public void finish(Object value, int state)
    {
        if(end(state))
        {
            // The value, finishedHandler and the event follow only a successful end, so a late
            // finish cannot overwrite the outcome of a timeout or termination.
            returnValue = value;
            finishedHandler();
            fireMyEvent(1, value);
        }
        // Set even when end failed, so isFinished() is true for any mode that has left state 0.
        ended = true;
    }

    public void timeout()
    {
        if(end(2))
            fireMyEvent(2, returnValue);
        ended = true;
    }

    public void terminate()
    {
        end(3);
        ended = true;
    }

    public void pulseUpdate(Object value)
    {
        fireMyEvent(0, value);
    }

    public boolean isFinished()
    {
        return ended;
    }

    public int getModeState()
    {
        return modeState;
    }

    public Object getReturnValue()
    {
        return returnValue;
    }

    public void addMyEventListener(MyEventListener listener)
    {
        listenerList.add(MyEventListener.class, listener);
    }

    private void fireMyEvent(int source, Object value)
    {
        MyEvent event = new MyEvent(Integer.valueOf(source));
        event.setReturnObject(value);
        for(MyEventListener listener : listenerList.getListeners(MyEventListener.class))
            listener.myEventOccurred(event);
    }
}
