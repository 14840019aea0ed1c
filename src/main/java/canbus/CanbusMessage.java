package canbus;

import java.nio.ByteBuffer;

/**
 * One CAN frame: an 11-bit or 29-bit id and up to eight data bytes.
 */
public class CanbusMessage
{
    private int id;
    private int length;
    private boolean extended;
    private ByteBuffer buffer;

    /**
     * The buffer is kept, not copied, so later writes by the caller show through; rewind only
     * resets the position.
     */
    public CanbusMessage(int id, int length, ByteBuffer data, boolean extended)
    {
        this.id = id;
        this.length = length;
        this.extended = extended;
        buffer = data;
        buffer.rewind();
    }

    public CanbusMessage(int id, int length, String hexData, boolean extended)
    {
        // Each pair of hex digits becomes one byte, as in OBD2Message; an odd trailing digit is
        // dropped.
        this(id, length, ByteBuffer.allocate(hexData.length() / 2), extended);
        for(int i = 0; i < hexData.length() / 2; i++)
        {
            // Absolute put, so the position stays 0. Example: "0AFF" gives bytes 0x0A and 0xFF.
            buffer.put(i, (byte) Integer.parseInt(hexData.substring(2 * i, 2 * i + 2), 16));
        }
    }

    public int getId()
    {
        return id;
    }

    public boolean isExtended()
    {
        return extended;
    }

    public ByteBuffer getBuffer()
    {
        buffer.rewind();
        return buffer;
    }

    // An index outside the data gives 0, as LogfileMessage does
    public byte getByteAt(int index)
    {
        if(index >= 0 && index < length && index < buffer.capacity())
            return buffer.get(index);
        return 0;
    }

    public int getIntAt(int index)
    {
        // The mask gives 0 to 255, so byte 0xFF reads as 255, not -1.
        return getByteAt(index) & 0xFF;
    }

    // The adapter's line form: t<iii><l><dd>... or T<iiiiiiii><l><dd>...
    @Override
    public String toString()
    {
        // Example: standard id 0x123 with bytes 0x0A 0xFF gives "t12320AFF".
        int count = Math.min(length, buffer.capacity());
        StringBuilder line = new StringBuilder(extended ? String.format("T%08X%d", id, count) : String.format("t%03X%d", id, count));
        for(int i = 0; i < count; i++)
        {
            line.append(String.format("%02X", getIntAt(i)));
        }
        return line.toString();
    }
}
