package obd2;

import canbus.CanbusMessage;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 *  OBD-II message
 *
 * @see         OBD2Handler
 */
public class OBD2Message
{
    private int mode = 0;
    private int pid  = 0;
    private int ecu  = 0;
    private int returnEcu  = 0;
    private int length   = 0;
    private boolean repeat = false;
    private boolean matchPid = false;
    private ByteBuffer buffer;
    private OBD2Message responseMessage = null;
    private Vector<CanbusMessage> canbusMessages = new Vector<CanbusMessage>();

    /**
     * Creates an OBD-II message.
     *
     * @param ecu        target address.
     * @param length     message length.
     * @param mode       mode.
     * @param pid        PID.
     * @param message    message (hex string)
     */
    public OBD2Message(int ecu, int length, int mode, int pid, String message)
    {
        int offset = 0;
        String chunk = "";
        // Each pair of hex digits becomes one byte, so "0A1B" gives a 2-byte buffer; an odd
        // trailing digit is dropped and a non-hex pair throws NumberFormatException.
        buffer  = ByteBuffer.allocate(message.length() / 2);

        for(int i = 0;  i <  (message.length() / 2); i++)
        {
            chunk = message.substring(offset, offset + 2);
            offset += 2;
            buffer.put((byte) (Integer.parseInt(chunk, 16) & 0xFF));
        }
        // Rewind so later reads start at byte 0; this constructor does not build the CAN frames,
        // so updateCanbusBuffers must be called before getCanbusMessages returns anything.
        buffer.rewind();

        setEcu(ecu);
        setLength(length);
        setMode(mode);
        setPid(pid);
    }

    /**
     * Creates an OBD-II message.
     *
     * @param ecu        target address.
     * @param length     message length.
     * @param mode       mode.
     * @param pid        PID.
     * @param buffer     message
     * @param bufferLength     buffer length.
     */
    public OBD2Message(int ecu, int length, int mode, int pid, byte[] buffer, int bufferLength)
    {
        setEcu(ecu);
        setLength(length);
        setMode(mode);
        setPid(pid);
        // Unlike setBuffer(ByteBuffer), this path also leaves canbusMessages empty until
        // updateCanbusBuffers runs.
        setBuffer(buffer, bufferLength);
    }

    // Set response message
    public void setResponseMessage(OBD2Message responseMessage)
    {
        this.responseMessage = responseMessage;
    }

    // Set pid match flag
    public void setMatchPidResponse(boolean matchPid)
    {
        this.matchPid = matchPid;
    }

    // Set return ECU address
    public void setReturnEcu(int returnEcu)
    {
        this.returnEcu = returnEcu;
    }

    // Repeat message flag
    public void setRepeat(boolean repeat)
    {
        this.repeat = repeat;
    }

    // Set OBD-II Mode
    public void setMode(int mode)
    {
        this.mode = mode;
    }

    // Set OBD-II PID
    public void setPid(int pid)
    {
        this.pid = pid;
    }

    // Set OBD-II ECU
    public void setEcu(int ecu)
    {
        this.ecu = ecu;
    }

    // Set OBD-II Length
    public void setLength(int length)
    {
        this.length = length;
    }

    // Set OBD-II buffer
    public void setBuffer(ByteBuffer buffer)
    {
        this.buffer = buffer;
        updateCanbusBuffers();
    }

    //Set OBD-II buffer
    public void setBuffer(byte[] buffer, int length)
    {
        // Copies only the first length bytes; a length larger than the array throws
        // ArrayIndexOutOfBoundsException.
        this.buffer = ByteBuffer.allocate(length);
        for(int i = 0; i < length; i++)
        {
            this.buffer.put(buffer[i]);
        }
        this.buffer.rewind();
    }

    // Get hex string OBD-II PID
    public String getStrPid()
    {
        String retval = "";
        // Emits the PID most significant byte first, using as many bytes as the mode's PID
        // transmit length; for example a 2-byte PID 0x1234 gives "1234".
        for(int i = OBD2Handler.getPidTxLength(getMode()); i > 0; i--)
        {
            retval += String.format("%02X", (getPid() >> (8 * (i - 1))) & 0xFF);
        }
        return retval;
    }

    // Get response message
    public OBD2Message getResponseMessage()
    {
        return responseMessage;
    }

    // Update buffers for TX over Canbus
    public synchronized void updateCanbusBuffers()
    {
        // Splits the message into 8-byte CAN frames: a first frame with a length header, mode and
        // PID, then frames headed 0x21, 0x22 and so on, each followed by data bytes.
        int messageCount = 0;
        ByteBuffer txBuffer = ByteBuffer.allocate(8);
        String debugBuf = "";
        int t;
        int x = 0;

        // Rebuilds from scratch, so calling this again replaces the previous frames rather than
        // appending to them.
        canbusMessages.clear();

        // Generate header information
        // A single frame holds seven bytes after its length byte: mode, PID and data
        if(buffer.capacity() + 1 + OBD2Handler.getPidTxLength(getMode()) > 7)
        {
            // Multi frame
            txBuffer.put((byte)0x10);
            debugBuf += "10";
        }
        // The length byte counts data bytes plus one mode byte plus the PID bytes; for example
        // length 2 with a 1-byte PID gives 0x04.
        txBuffer.put((byte)(getLength() + 1 + OBD2Handler.getPidTxLength(getMode())));
        debugBuf += String.format("%02X", (getLength() + 1 + OBD2Handler.getPidTxLength(getMode())));
        txBuffer.put((byte)getMode());
        debugBuf += String.format("%02X", getMode());
        for(int i = OBD2Handler.getPidTxLength(getMode()); i > 0; i--)
        {
            txBuffer.put((byte)((getPid() >> (8 * (i - 1))) & 0xFF));
            debugBuf += String.format("%02X", ((getPid() >> (8 * (i - 1))) & 0xFF));
        }

        // Copy message data to buffer (if length > length specified or < 0, skip remaining bytes)
        x = 0;
        // t tracks the absolute byte position across all frames, so t % 8 == 0 marks a frame
        // boundary.
        t = txBuffer.position();
        while(x < getLength() && x < buffer.capacity())
        {
            // At end of data, move the counter to the next frame boundary
            if(((x >= getLength()) || (x >= buffer.capacity())) && t % 8 != 0)
            {
                while(t % 8 != 0)
                {
                    t++;
                }
            }
            // If at end of canbus frame, store it and add header
            if(t % 8 == 0)
            {
                // Copy the full frame into its own buffer because txBuffer is reused for the next
                // frame.
                ByteBuffer cloneBuffer = ByteBuffer.allocate(8);
                txBuffer.rewind();
                cloneBuffer.put(txBuffer);
                cloneBuffer.rewind();

                // Reset pointer
                txBuffer.rewind();

                // Add canbus message in vector
                CanbusMessage newMesg = new CanbusMessage(getEcu(),8,cloneBuffer,false);
                canbusMessages.add(newMesg);

                // Add header
                txBuffer.put((byte)(0x21 + messageCount));
                messageCount++;
                t++;
            }
            // Absolute get, so the source buffer's position is not moved while copying.
            txBuffer.put(buffer.get(x));
            x++; t++;
        }

        // End of message
        if((x == getLength()) || (txBuffer.position() < 8))
        {
            while(txBuffer.position() < 8)
            {
                txBuffer.put((byte)0x0);
            }
            // Reset pointer
            txBuffer.rewind();

            // Add canbus message in vector
            CanbusMessage newMesg = new CanbusMessage(getEcu(),8,txBuffer,false);
            canbusMessages.add(newMesg);
        }
        // Reset buffer pointer
        buffer.rewind();
    }

    // Get match pid information
    public boolean getMatchPidResponse()
    {
        return matchPid;
    }

    // Get return ECU address
    public int getReturnEcu()
    {
        return returnEcu;
    }

    // Get messages for TX over canbus
    public Vector<CanbusMessage> getCanbusMessages()
    {
        return canbusMessages;
    }

    // Get repeat message flag
    public boolean getRepeat()
    {
        return repeat;
    }

    // Get OBD-II mode
    public int getMode()
    {
        return mode;
    }

    // Get OBD-II PID
    public int getPid()
    {
        return pid;
    }

    // Get OBD-II ECU address
    public int getEcu()
    {
        return ecu;
    }

    // Get OBD-II length specified
    public int getLength()
    {
        return length;
    }

    // Get OBD-II buffer capacity
    public int getBufferLength()
    {
        return buffer.capacity();
    }

    // Get OBD-II ByteBuffer
    public ByteBuffer getBuffer()
    {
        // Returns the live buffer rather than a copy, rewound so the caller reads from byte 0.
        buffer.rewind();
        return buffer;
    }

    // Get integer at index
    public int getIntAt(int index)
    {
        int retval = 0;
        // An out-of-range index gives 0 instead of throwing, so callers cannot tell a missing byte
        // from a real zero.
        if((buffer.capacity() > index) && (index >= 0))
        {
            retval = buffer.get(index) & 0xFF;
        }
        else
        {
            retval = 0;
        }
        buffer.rewind();
        return retval;
    }

    // Get buffer in ASCII format
    public String getStrBuffer()
    {
        String retLine = "";
        byte element = 0;

        buffer.rewind();
        while(buffer.hasRemaining())
        {
            element = buffer.get();
            retLine += String.format("%02X", (element & 0xFF));
        }
        buffer.rewind();
        return retLine;
    }

    // Get OBD-II message in ASCII format
    @Override
    public String toString()
    {
        // The ECU is printed as 3 hex digits, followed by the length byte, mode and PID, which
        // matches the header layout used for the CAN frames.
        return String.format("%03X%02X%02X%s%s",
                             getEcu(),
                             (getLength() + 1 + OBD2Handler.getPidTxLength(getMode())),
                             getMode(),
                             getStrPid(),
                             getStrBuffer());
    }

}
