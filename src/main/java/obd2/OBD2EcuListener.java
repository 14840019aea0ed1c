/*
 * Holds the reassembly state of one responding CAN ID, so replies from several ECUs can each be
 * rebuilt. OBD2Handler keeps one instance per ID, loads these fields before handling a frame and
 * writes the updated pointers back afterwards. The setters store values without checks.
 * getReceiveBuffer returns this object's own array, so the handler's writes through it land here.
 */
package obd2;

public class OBD2EcuListener {

    private int activePid = 0;
    private int activeEcu = 0;
    private int activePidLength = 0;
    private int activeLength = 0;
    private int activeMode = 0;
    private int activeFrame = 0;
    private int startLength = 0;

    /**
     * Count of bytes consumed toward activeLength, including the mode and PID bytes, while
     * receivePtr counts only bytes stored in receiveBuffer.
     */
    private int mesgReceivePtr = 0;
    private byte receiveBuffer[] = new byte[128];
    private int receivePtr = 0;

    public OBD2EcuListener() {
    }

    /**
     * Resets counters and protocol fields but keeps activeEcu and the bytes already in
     * receiveBuffer.
     */
    public void clear() {
        activePid = 0;
        activePidLength = 0;
        activeLength = 0;
        activeMode = 0;
        activeFrame = 0;
        startLength = 0;
        mesgReceivePtr = 0;
        receivePtr = 0;
    }

    public void setActivePid(int activePid) {
        this.activePid = activePid;
    }

    public void setActiveEcu(int activeEcu) {
        this.activeEcu = activeEcu;
    }

    public void setActivePidLength(int activePidLength) {
        this.activePidLength = activePidLength;
    }

    public void setActiveLength(int activeLength) {
        this.activeLength = activeLength;
    }

    public void setActiveMode(int activeMode) {
        this.activeMode = activeMode;
    }

    public void setActiveFrame(int activeFrame) {
        this.activeFrame = activeFrame;
    }

    public void setStartLength(int startLength) {
        this.startLength = startLength;
    }

    public void setReceivePtr(int receivePtr) {
        this.receivePtr = receivePtr;
    }

    public void setMesgReceivePtr(int mesgReceivePtr) {
        this.mesgReceivePtr = mesgReceivePtr;
    }

    /**
     * A place outside 0 to 127 throws ArrayIndexOutOfBoundsException.
     */
    public void setReceiveBufferAt(int place, byte value) {
        this.receiveBuffer[place] = value;
    }

    public int getActivePid() {
        return activePid;
    }

    public int getActiveEcu() {
        return activeEcu;
    }

    public int getActivePidLength() {
        return activePidLength;
    }

    public int getActiveLength() {
        return activeLength;
    }

    public int getActiveMode() {
        return activeMode;
    }

    public int getActiveFrame() {
        return activeFrame;
    }
    
    public int getReceivePtr() {
        return receivePtr;
    }

    public int getMesgReceivePtr() {
        return mesgReceivePtr;
    }

    public int getStartLength() {
        return startLength;
    }

    public byte[] getReceiveBuffer() {
        return receiveBuffer;
    }    
}
