/*
 * Sends OBD2 requests over a CAN adapter one at a time and rebuilds the replies into OBD2Message
 * objects. transmitMessage and injectMessage queue a request and start sending when no reply is
 * awaited. sendMessage writes the first CAN frame, records the expected reply ID, mode and PID,
 * sets the status to RX and starts a Swing timer. Frames fed to handleMessage are collected per
 * sending ID in OBD2EcuListener objects; a finished reply goes into a bounded receive buffer read
 * by readMessage, and the next request is sent. The timer resends, skips or raises a TimeoutEvent
 * when no reply arrives, and for broadcasts it ends the reply window.
 */
package obd2;

import canbus.CanbusMessage;
import canbus.CandapterPort;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Timer;
import javax.swing.event.EventListenerList;

public class OBD2Handler {
    private CandapterPort candapterPort;    
    /**
     * RX means a reply is awaited and is the only state in which handleMessage accepts frames.
     */
    public final int STATUS_MESSAGE_IDLE = 0;
    public final int STATUS_MESSAGE_RX = 1;
    public final int STATUS_MESSAGE_TIMEOUT = 2;
    public final int STATUS_MESSAGE_READY = 3;    
    public static final int RX_BUFFER_SIZE = 20;
    private int obd2MessageStatus = STATUS_MESSAGE_IDLE;        
    /**
     * Used when a request's ECU is 0; 0x7DF is treated throughout as a broadcast, for which
     * replies from any ID are accepted.
     */
    private int defaultEcuId = 0x7DF;
    private int responsePid = 0;
    private int responseMode = 0;
    /**
     * Expected reply ID, mode and PID of the request in flight, set by sendMessage and cleared by
     * abortTx.
     */
    private int responseEcu = 0;       
    private Timer responseTimer;
    /**
     * Working copies of the current sender's OBD2EcuListener state, reloaded from that listener
     * for every handled frame.
     */
    private int activePid = 0;
    private int activeEcu = 0;
    private int activePidLength = 0;
    private int activeLength = 0;
    private int activeMode = 0;
    private int activeFrame = 0;
    /**
     * Request in flight: resent on timeout, requeued if it repeats, and the source of the
     * remaining frames when flow control arrives.
     */
    private OBD2Message activeObd2Message = null;
    /**
     * At most one pending injected request, sent ahead of the queue by autoSendMessage.
     */
    private OBD2Message injectMessage = null;
    private Iterator<OBD2Message> txMessageItr = null;
    private Vector<OBD2Message> rxMessageBuffer = new Vector();
    /**
     * Queue of requests; its head stays in place while it is being sent and is removed by the next
     * autoSendMessage call without a timeout.
     */
    private Vector<OBD2Message> txMessageBuffer = new Vector();
    private Vector<OBD2EcuListener> ecuListenerList = new Vector();
    /**
     * Rebound to the current listener's own array in handleMessage, so bytes copied here are
     * stored in that listener.
     */
    private byte receiveBuffer[] = new byte[128];
    private int receivePtr = 0;
    private int mesgReceivePtr = 0;
    private EventListenerList listenerList = new EventListenerList();
    /**
     * Milliseconds to wait for a reply; maxTimeoutNum is how many timeouts in a row are allowed,
     * counted by timeoutNumCount.
     */
    private int timeoutDelay = 750;
    private int maxTimeoutNum = 8;
    private int timeoutNumCount = 0;
    /**
     * When set, a timeout moves on to the next request instead of resending.
     */
    private boolean allowTimeoutSkip = false;

    public OBD2Handler(CandapterPort candapterPort) {
        this.candapterPort = candapterPort;
        responseTimer = new Timer(timeoutDelay, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A Swing timer repeats by default, so it is stopped at once to fire only once per
                // wait; sendMessage and sendTxFlowControl restart it.
                responseTimer.stop();
                // For a directed request, getting here means no complete reply arrived in time.
                if (responseEcu != 0x7DF) {
                                        
                    if (!allowTimeoutSkip) {
                        System.out.println("OBD2 TIMED OUT!!!!!!!!!!!");
                        

                        // With maxTimeoutNum 8 the request is resent after timeouts 1 to 7 and the
                        // eighth raises the event, after which no further request is sent from
                        // here.
                        timeoutNumCount++;
                                                
                        if (timeoutNumCount >= maxTimeoutNum) {                        
                            obd2MessageStatus = STATUS_MESSAGE_TIMEOUT;
                            TimeoutEvent timeoutEvent = new TimeoutEvent(obd2MessageStatus);
                            fireTimeoutEvent(timeoutEvent);
                        } else {
                            autoSendMessage(true);
                            System.out.println("RESEND!!");
                        }
                    } else {
                        // Skipping clears the count; autoSendMessage(false) requeues the request
                        // only if it repeats.
                        timeoutNumCount = 0;
                        autoSendMessage(false);
                        System.out.println("SEND NEXT MESG! ALLOW TIMEOUT");
                    }                    
                } else {
                    // For a broadcast, expiry is the normal end of the reply window: replies that
                    // arrived have been collected, so the handler goes idle and sends the next
                    // request.
                    obd2MessageStatus = STATUS_MESSAGE_IDLE;
                    autoSendMessage(false);
                }
            }
        });
    }

    public void addTimeoutEventListener(TimeoutEventListener listener) {
        listenerList.add(TimeoutEventListener.class, listener);
    }


    public void removeTimeoutEventListener(TimeoutEventListener listener) {
        listenerList.remove(TimeoutEventListener.class, listener);
    }
    
    /**
     * EventListenerList keeps pairs of class and listener in one array, hence the step of two and
     * the check on the even entry.
     */
    void fireTimeoutEvent(TimeoutEvent evt) {
        // Get the listener list
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners first to last, notifying
        // those that are interested in this event
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == TimeoutEventListener.class) {
                ((TimeoutEventListener) listeners[i + 1]).timeoutEventOccurred(evt);
            }
        }
    }

    public void setMaxTimeoutNum(int maxTimeoutNum) {
        this.maxTimeoutNum = maxTimeoutNum;
    }

    public int getMaxTimeoutNum() {
        return this.maxTimeoutNum;
    }

    public void setAllowTimeoutSkip(boolean allowTimeoutSkip) {
        this.allowTimeoutSkip = allowTimeoutSkip;
    }

    public boolean getAllowTimeoutSkip() {
        return this.allowTimeoutSkip;
    }

    public int getTimeoutDelay() {
        return this.timeoutDelay;
    }

    public void setTimeoutDelay(int timeoutDelay) {
        this.timeoutDelay = timeoutDelay;
        // The running timer also gets the new delay, so it applies to the waits that follow.
        if(responseTimer != null) {
            responseTimer.setDelay(timeoutDelay);
        }
    }

    public CandapterPort getCandapterPort() {
        return candapterPort;
    }

    public void setDefaultEcuID(int defaultEcuId) {
        this.defaultEcuId = defaultEcuId;
    }

    public int getDefaultEcuID() {
        return defaultEcuId;
    }

    public void handleMessage(final CanbusMessage message) {
        //collect single and multi frame responses per ecu, answer flow control
        //requests by sending the remaining frames of the active message

        boolean overload = false;
        int tempLength = 0;
        int startLength = 0;
        OBD2EcuListener ecuListener = null;
        Iterator<OBD2EcuListener> itr = null;

        // Frames arriving while no reply is awaited, such as after a timeout or abortTx, are
        // dropped.
        if (obd2MessageStatus != STATUS_MESSAGE_RX) {
            System.out.println("STATUS NOT RX!: " + message);
            return;
        }        

        boolean found = false;

        //check if an ecu is an ecuListener
        itr = ecuListenerList.iterator();
        while (itr.hasNext()) {
            ecuListener = itr.next();
            if (ecuListener.getActiveEcu() == message.getId()) {
                found = true;
                break;
            }
        }

        //add listener
        if (!found) {
            // A listener is created for every new sender ID, even one filtered out just below, and
            // is never removed.
            ecuListener = new OBD2EcuListener();
            ecuListener.setActiveEcu(message.getId());
            ecuListenerList.add(ecuListener);
            System.out.println("ADDING ECU LISTENER: " + String.format("%03X",message.getId()));           
        }

        // For a directed request only the expected reply ID goes further; for a broadcast every ID
        // does.
        if (message.getId()!= responseEcu && responseEcu != 0x7DF) {            
            return;            
        }

        activeFrame = ecuListener.getActiveFrame();
        // Byte 0 picks the frame kind: exactly 0x10 starts a multi-frame reply, 0x30 is flow
        // control from the ECU, the previous sequence byte plus one is a following frame, and 7 or
        // less is a single frame.
        tempLength = message.getByteAt(0) & 0xFF;        

        if (tempLength == 0x10) {

            overload = true;
            activeLength = message.getByteAt(1) & 0xFF;
            activeMode = message.getByteAt(2) & 0xFF;
            activeEcu = message.getId();
            // The reply mode is the request mode plus 0x40, so subtracting it gives the mode used
            // to look up how many PID bytes follow.
            activePidLength = getPidRxLength(activeMode - 0x40);
            activePid = 0;

            for (int i = 3, t = activePidLength - 1; t >= 0 && i < tempLength; i++, t--) {
                activePid |= ((message.getByteAt(i) & 0xFF) << (8 * t));
            }

            // Following frames are then expected to start at 0x21.
            activeFrame = 0x20;
            receivePtr = 0;
            // Payload starts after the type, length, mode and PID bytes, while mesgReceivePtr
            // counts mode and PID toward the length. Example: mode 0x49 has one PID byte, so
            // startLength is 4, mesgReceivePtr 2, and bytes 4 to 7 bring it to 6.
            startLength = 3 + activePidLength;
            mesgReceivePtr = startLength - 2;
            ecuListener.setActiveMode(activeMode);
            ecuListener.setActiveLength(activeLength);
            ecuListener.setActivePidLength(activePidLength);
            ecuListener.setActivePid(activePid);
            ecuListener.setStartLength(startLength);
            ecuListener.setReceivePtr(receivePtr);
            ecuListener.setActiveFrame(activeFrame);
            ecuListener.setMesgReceivePtr(mesgReceivePtr);
        } else if (tempLength == 0x30) {

            // The ECU is asking for the rest of a multi-frame request, which does not touch reply
            // reassembly.
            sendTxFlowControl();
            return;
        } else if (tempLength > 0x10 && tempLength == activeFrame + 1) {


            // Keeps this sequence byte so the next frame must be one higher; payload starts right
            // after byte 0.
            activeFrame = message.getByteAt(0) & 0xFF;
            startLength = 1;
            ecuListener.setActiveFrame(activeFrame);
            ecuListener.setStartLength(startLength);
        } else if (tempLength <= 7) {


            activeLength = message.getByteAt(0) & 0xFF;
            activeMode = message.getByteAt(1) & 0xFF;

            // Modes below 0x40 are not replies and are skipped.
            if (activeMode < 0x40) {
                return;
            }

            activeEcu = message.getId();
            activePidLength = getPidRxLength(activeMode - 0x40);
            activePid = 0;

            for (int i = 2, t = activePidLength - 1; t >= 0 && i < tempLength; i++, t--) {
                activePid |= ((message.getByteAt(i) & 0xFF) << (8 * t));
            }

            receivePtr = 0;
            // Example: frame 04 41 0C 1A F8 gives length 4, mode 0x41, PID 0x0C, startLength 3 and
            // mesgReceivePtr 2; bytes 3 and 4 are copied, the count reaches 4 and the reply
            // completes with receivePtr 2.
            startLength = 2 + activePidLength;
            mesgReceivePtr = startLength - 1;
            ecuListener.setActiveMode(activeMode);
            ecuListener.setActiveLength(activeLength);
            ecuListener.setActivePidLength(activePidLength);
            ecuListener.setActivePid(activePid);
            ecuListener.setStartLength(startLength);
            ecuListener.setReceivePtr(receivePtr);
            ecuListener.setMesgReceivePtr(mesgReceivePtr);
        } else {
            // Any other first byte, an out-of-order sequence byte included, sets the expected
            // frame to -2; no byte can equal -1, so this sender's following frames are dropped
            // until a new first or single frame.
            ecuListener.setActiveFrame(-2);
            return;
        }

        //move listener data for processing
        activeEcu = ecuListener.getActiveEcu();
        activeMode = ecuListener.getActiveMode();
        activeLength = ecuListener.getActiveLength();
        activePidLength = ecuListener.getActivePidLength();
        activePid = ecuListener.getActivePid();
        startLength = ecuListener.getStartLength();
        receivePtr = ecuListener.getReceivePtr();
        activeFrame = ecuListener.getActiveFrame();
        receivePtr = ecuListener.getReceivePtr();
        // From here receiveBuffer is the listener's own array, so the copy loop below writes into
        // that listener.
        receiveBuffer = ecuListener.getReceiveBuffer();
        mesgReceivePtr = ecuListener.getMesgReceivePtr();

        //if mode or ecu does not match then ignore canbus message
        if ((activeMode == responseMode || activeMode == 127) && (message.getId() == responseEcu || responseEcu == 0x7DF)) {
        } else {
            // Reached when the mode is neither the expected reply mode nor 127 (0x7F), which is
            // let through so negative replies reach the checks below, or when the ID does not
            // match.
            System.out.println("IGNORING OBD2 MESSAGE: " + message);
            return;
        }

        //catch negative responses

        if (activeMode == 127) {
            // Byte 3 of a negative reply is compared with three codes; those replies are logged
            // and dropped, and any other negative reply goes on to complete as a message.
            if ((message.getByteAt(3) & 0xFF) == 0x21) {
                System.out.println("SLEEPING: " + message);
                return;
            } else if ((message.getByteAt(3) & 0xFF) == 0x77) {
                System.out.println("CHECKSUM!: " + message);
                return;
            } else if ((message.getByteAt(3) & 0xFF) == 0x11) {
                System.out.println("INVALID MODE!: " + message);
                return;
            }
        }

        if (overload) {
            // Flow control goes to the sender ID minus 8, the reverse of the plus-8 rule in
            // sendMessage, and only after the first frame has passed the filters.
            sendRxFlowControl(message.getId() - 8);
        }

        // Copying stops after byte 7, when the length byte is reached or when the 128-byte buffer
        // is full, so padding after the payload is not stored.
        for (int i = startLength; i < 8 && mesgReceivePtr < activeLength && receivePtr < receiveBuffer.length; i++) {
            receiveBuffer[receivePtr] = message.getByteAt(i);
            receivePtr++;
            mesgReceivePtr++;
        }

        ecuListener.setMesgReceivePtr(mesgReceivePtr);
        ecuListener.setReceivePtr(receivePtr);

        // A multi-frame reply usually completes here on its last following frame.
        if (mesgReceivePtr >= activeLength) {
            // The PID check applies only when the request asks for matching, the parsed PID is
            // nonzero and the frame is not a first frame.
            if (activeObd2Message.getMatchPidResponse() && activePid != responsePid && !overload && activePid != 0) {
                System.out.println("IGNORING WRONG PID: " + activePid + " " + responsePid + " " + message.toString());
                return;
            }
            // While RX_BUFFER_SIZE unread replies are waiting, a new reply is neither stored nor
            // linked to its request.
            if (rxMessageBuffer.size() < RX_BUFFER_SIZE) {
               
                OBD2Message newMessage = null;
                newMessage = new OBD2Message(activeEcu, activeLength, activeMode, activePid, receiveBuffer, receivePtr);
                activeObd2Message.setResponseMessage(newMessage);
                addRxMessage(newMessage);
            }

            // For broadcasts the status stays RX so more ECUs can answer until the timer fires,
            // and the timer then sends the next message.
            if (responseEcu != 0x7DF) {
                obd2MessageStatus = STATUS_MESSAGE_READY;
                responseTimer.stop();

                //send next message if one is available
                autoSendMessage(false);
            }

        }
    }

    /**
     * With timedOut set the request in flight is sent again. Otherwise the timeout count is
     * cleared, a repeating request is appended before the head is removed, and an injected request
     * goes before the queue head. Example: with one repeating request A the queue goes from [A] to
     * [A, A] to [A], and A is sent again.
     */
    private synchronized void autoSendMessage(boolean timedOut) {
        OBD2Message txMesg = null;                
        if (timedOut) {
            txMesg = activeObd2Message;
        } else {
            timeoutNumCount = 0;
            if (activeObd2Message != null) {
                if (activeObd2Message.getRepeat()) {
                    txMessageBuffer.add(activeObd2Message);
                }
                if (txMessageBuffer.size() > 0 && activeObd2Message == txMessageBuffer.firstElement()) {
                    txMessageBuffer.remove(0);
                }
            }

            if (injectMessage != null) {
                txMesg = injectMessage;
                injectMessage = null;
            } else if (txMessageBuffer.size() > 0) {
                // The head is sent but stays queued until this method runs again without a
                // timeout.
                txMesg = txMessageBuffer.firstElement();
            }
        }

        if (txMesg != null) {
            sendMessage(txMesg);
        }
    }

    private void sendRxFlowControl(int ecu) {
        // The data's first byte 0x30 is the same value handleMessage treats as flow control from
        // the other side.
        candapterPort.writeMessage(new CanbusMessage(ecu, 8, "3000070000000000", false));
    }

    /**
     * Sends every CAN frame of the request in flight except the first, which sendMessage already
     * wrote, 8 ms apart, then restarts the timer so the reply wait begins after the last frame.
     */
    private void sendTxFlowControl() {
        if (activeObd2Message == null) {
            return;
        }

        Iterator<CanbusMessage> itr = activeObd2Message.getCanbusMessages().iterator();
        CanbusMessage txMesg = null;
        
        if (itr.hasNext()) {
            txMesg = itr.next();
        }

        while (itr.hasNext()) {
            txMesg = itr.next();
            
            try {
                // An interrupted pause is ignored and the next frame goes out at once.
                Thread.sleep(8);
            } catch (Exception e) {
            }
            
            candapterPort.writeMessage(txMesg);
        }

        //restart response timer
        responseTimer.restart();
    }

    //send obd2 message ahead of the buffered messages
    public synchronized boolean injectMessage(OBD2Message obd2Message, boolean repeat) {

        // Only one injected request can wait; another call is refused until it has been sent.
        if (injectMessage != null) {
            return false;
        }

        obd2Message.setRepeat(repeat);
        injectMessage = obd2Message;

        // Sending starts here only when no reply is awaited and the queue holds at most one entry;
        // otherwise autoSendMessage picks the injected request up at its next call without a
        // timeout.
        if (txMessageBuffer.size() <= 1) {
            if (obd2MessageStatus != STATUS_MESSAGE_RX) {
                autoSendMessage(false);
            }
        }

        return true;

    }

    //places message into the buffer to be sent as soon as possible
    public synchronized boolean transmitMessage(OBD2Message obd2Message, boolean repeat) {
        // Always returns true; sending starts at once only when this is the sole entry and no
        // reply is awaited.
        obd2Message.setRepeat(repeat);
        txMessageBuffer.add(obd2Message);

        if (txMessageBuffer.size() <= 1) {
            if (obd2MessageStatus != STATUS_MESSAGE_RX) {
                autoSendMessage(false);                
            }
        }
        return true;
    }

    /**
     * A queued request stays at the head until its reply completes, so this is false while it is
     * in flight.
     */
    public boolean isTxEmpty() {
        if (txMessageBuffer.isEmpty() != true) {
            return false;
        } else {
            return true;
        }
    }

    public synchronized void abortTx() {
        // Leaves the queue untouched; with no request in flight, the next autoSendMessage neither
        // requeues nor removes one, and late frames are dropped because the status is no longer
        // RX.
        obd2MessageStatus = STATUS_MESSAGE_IDLE;
        responseEcu = 0;
        responseMode = 0;
        responsePid = 0;
        activeObd2Message = null;
        responseTimer.stop();
    }

    public synchronized void clearTxBuffer() {
        // A repeating request in flight is appended again when its reply completes, so it survives
        // this call.
        txMessageBuffer.clear();
    }

    /**
     * The caller already checks the size before building the message; this check repeats it.
     */
    private void addRxMessage(OBD2Message obd2Message) {
        if (rxMessageBuffer.size() < RX_BUFFER_SIZE) {
            rxMessageBuffer.add(obd2Message);
                       
        } else {
            //buffer full, discard
        }
    }

    //sends the first frame of the message and waits for the response
    public synchronized boolean sendMessage(OBD2Message obd2Message) {


        // An ECU of 0 means the default ID, 0x7DF unless setDefaultEcuID changed it.
        if (obd2Message.getEcu() == 0) {
            obd2Message.setEcu(defaultEcuId);
        }

        // Builds the CAN frames read just below.
        obd2Message.updateCanbusBuffers();

        //set listener state
        if (obd2Message.getEcu() == 0x7DF) {
            // A broadcast accepts replies from any ID.
            responseEcu = 0x7DF;
        } else if (obd2Message.getReturnEcu() != 0) {
            // Replies come from the return ECU plus 8 when one is set, else from the request ID
            // plus 8, e.g. 0x7E0 gives 0x7E8.
            responseEcu = obd2Message.getReturnEcu() + 8;
        } else {
            responseEcu = obd2Message.getEcu() + 8;
        }

        // A positive reply carries the mode plus 0x40, e.g. 0x01 expects 0x41.
        responseMode = obd2Message.getMode() + 0x40;
        responsePid = obd2Message.getPid();
        obd2MessageStatus = STATUS_MESSAGE_RX;

        //only send first frame, wait for flow control if necessary
        if (obd2Message.getCanbusMessages().capacity() > 1) {
            // Only when this test holds is the message kept as the request in flight, used for
            // resends, requeuing and flow control.
            activeObd2Message = obd2Message;
        }

        candapterPort.writeMessage(obd2Message.getCanbusMessages().firstElement());

        //restart response timer
        responseTimer.restart();
        responseTimer.start();
        return true;
    }

    public int getMessageStatus() {
        return obd2MessageStatus;
    }

    /**
     * Returns replies oldest first and removes them; null when none are waiting.
     */
    public OBD2Message readMessage() {
        if (rxMessageBuffer.size() > 0) {
            return rxMessageBuffer.remove(0);
        } else {
            return null;
        }
    }

    //returns # of OBD2Messages in buffer
    public int getRxSize() {
        return rxMessageBuffer.size();
    }

    /**
     * Number of PID bytes after the mode byte in a reply to the given request mode; unlisted modes
     * count as one, so a negative reply (0x7F minus 0x40 is 0x3F) gets one.
     */
    public static int getPidRxLength(int mode) {

        int length = 0;
        switch (mode) {

            case 0x01: length = 1; break;
            case 0x02: length = 1; break;
            case 0x03: length = 1; break;
            case 0x04: length = 0; break;
            case 0x05: length = 2; break;
            case 0x06: length = 1; break;
            case 0x07: length = 1; break;
            case 0x08: length = 1; break;
            case 0x09: length = 1; break;
            case 0x0A: length = 1; break;
            case 0x12: length = 1; break;
            case 0x17: length = 2; break;
            case 0x21: length = 1; break;
            case 0x22: length = 2; break;
            case 0x23: length = 3; break;
            case 0x3C: length = 4; break;            
            case 0xA3: length = 4; break;
            default: length = 1; break;
        }
        return length;
    }

    /**
     * Number of PID bytes in a request; unlike the reply table, modes 0x03, 0x07 and 0x0A take
     * none here.
     */
    public static int getPidTxLength(int mode) {
        int length = 0;
        switch (mode) {

            case 0x01: length = 1; break;
            case 0x02: length = 1; break;
            case 0x03: length = 0; break;
            case 0x04: length = 0; break;
            case 0x05: length = 2; break;
            case 0x06: length = 1; break;
            case 0x07: length = 0; break;
            case 0x08: length = 1; break;
            case 0x09: length = 1; break;
            case 0x0A: length = 0; break;
            case 0x12: length = 1; break;
            case 0x17: length = 2; break;
            case 0x21: length = 1; break;
            case 0x22: length = 2; break;
            case 0x23: length = 3; break;
            case 0x3C: length = 4; break;
            case 0xA3: length = 4; break;
            default: length = 1; break;
        }
        return length;
    }

    /**
     * Example: mode 0x01 with pid 0x0C gives pidLength 1, PID text "0C", payload "010C" and result
     * "02010C". A negative pid adds no PID bytes and leaves pidLength 0; a pid wider than
     * pidLength bytes is not cut.
     */
    private OBD2Message buildPidMessage(int ecuId, int mode, int pid) {
        //payload is mode + zero padded pid, prefixed with its byte count

        String obd2Pid = "";
        int pidLength = 0;
        String obd2Message = "";

        if (pid >= 0) {
            pidLength = getPidTxLength(mode);

            obd2Pid = String.format("%X", pid);

            while (obd2Pid.length() < (pidLength * 2)) {
                obd2Pid = "0" + obd2Pid;
            }

        } else {
            obd2Pid = "";
        }

        obd2Message = String.format("%02X%s", mode, obd2Pid);
        obd2Message = String.format("%02X", obd2Message.length() / 2) + obd2Message;
        return new OBD2Message(ecuId, pidLength, mode, pid, obd2Message);
    }

    public boolean requestPid(int ecuId, int mode, int pid, boolean repeat) {
        // The message starts with length 0 and no data; sendMessage later builds its frames and
        // turns an ecuId of 0 into the default ID.
        return transmitMessage(new OBD2Message(ecuId,0,mode,pid,""),repeat);        
    }

    public boolean requestPid(int mode, int pid, boolean repeat) {
        return transmitMessage(new OBD2Message(defaultEcuId,0,mode,pid,""),repeat);
    }

    public boolean requestMonitor(int ecuId, int monitor) {
        // Refused while a reply is awaited; otherwise queued once, without repeat.
        if (obd2MessageStatus == STATUS_MESSAGE_RX) {
            return false;
        }
        return requestPid(ecuId, 0x06, monitor, false);
    }

    public boolean requestDataPids(int ecuId, int mode) {
        if (obd2MessageStatus == STATUS_MESSAGE_RX) {
            return false;
        }
        // Asks under the given mode with PID 0.
        return requestPid(ecuId, mode, 0, false);
    }    
}
