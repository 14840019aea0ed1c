package scanner;

import java.nio.ByteBuffer;

/**
 * Variable is a parameter returned from PIDs
 *
 * @see     ScannerActivePid
 */
public class ScannerActiveParameter implements ScannerParameter
{
    /**
     * Decodes one raw field from a response into a scaled, clamped and rounded value.
     */
    public ScannerPid pid = null;
    public String  name        = "";
    public String  description = "";
    public double  value       = 0;
    public double  minValue    = 0;
    /**
     * With the default min and max of 0, every decoded value clamps to 0, so both must be set
     * before use.
     */
    public double  maxValue    = 0;
    public int     length      = 0;
    public int     offset      = 0;
    public int     mask        = 0;
    public int     signedBit   = 0;
    public double  scale       = 0;
    public double  addValue    = 0;
    public int     precision   = 3;
    private String  unit        = "";
    private int     endian      = 1;
    private boolean updated     = false;
    private int     yesno       = 0;

    public ScannerActiveParameter()
    {
        pid  = null;
    }

    public ScannerActiveParameter(ScannerPid pid)
    {
        this.pid  = pid;
    }

    // Set scaled value
    public synchronized void setValueScaled(int tempValue)
    {
        double tempValue2 = 0;

        // Apply mask
        if(mask > 0)
        {
            tempValue &= mask;
        }
        // Apply signBit
        if(signedBit > 0)
        {
            // signedBit is the bit index of the sign; for example with signedBit 7, the value 0x80
            // becomes -128.
            if((tempValue & (1 << signedBit)) > 0)
            {
                for(int i = signedBit; i < 32; i++)
                { // Sign bit is set. Add 1's until 32 bit
                    tempValue |= (1 << i);
                }
            }
        }
        tempValue2 = tempValue;
        // Apply scale if any
        if(scale != 0)
        {
            tempValue2 *= scale;
        }

        // Apply addValue
        if((addValue > 0) || (addValue < 0))
        {
            tempValue2 = tempValue2 + addValue;
        }

        // If not in range set to min or max
        if(tempValue2 > maxValue)
        {
            tempValue2 = maxValue;
        }
        else if(tempValue2 < minValue)
        {
            tempValue2 = minValue;
        }
        // Scale for rounding
        int temp = 1;
        // Rounds to precision decimal places; for example precision 3 turns 1.23456 into 1.235.
        for(int i = 0; i < precision; i++)
        {
            temp *= 10;
        }
        tempValue2 *= temp;
        // Round to nearest integer
        tempValue2 = Math.round(tempValue2);
        // Now re-scale
        tempValue2 /= temp;

        // Set value
        value = tempValue2;
        updated = true;
    }

    // Parse value and perform appropriate scale, unit conversion if needed
    public synchronized void parseValue(ByteBuffer message)
    {
        long tempValue = 0;
        double tempValue2 = 0;

        // Get value and render to integer
        int i = offset;
        // Reads length bytes starting at offset; bytes past the end of the message are skipped, so
        // a short message yields a partial value without throwing.
        for(int t = (length - 1), k = 0; (t >= 0) && (i < message.capacity()); t--, k++)
        {
            if(endian == 1)
            {
                // big endian
                tempValue |= ((long)(message.get(i) & 0xFF) << (t * 8));
            }
            else
            {
                // little endian
                tempValue |= ((long)(message.get(i) & 0xFF) << (k * 8));
            }
            i++;
        }
        // Leaves the caller's buffer rewound after the absolute reads.
        message.rewind();

        // Apply mask
        if(mask > 0)
        {
            tempValue &= mask;
        }

        // Apply signBit
        if(signedBit > 0)
        {
            if((tempValue & (1 << signedBit)) > 0)
            {
                for(int bit = signedBit; bit < 32; bit++)
                { // Sign bit is set. Add 1's until 32 bit
                    tempValue |= (1 << bit);
                }
            }
        }
        tempValue2 = tempValue;
        // Apply scale if any
        if(scale != 0)
        {
            tempValue2 *= scale;
        }

        // Apply addValue
        if((addValue > 0) || (addValue < 0))
        {
            tempValue2 = tempValue2 + addValue;
        }

        // If not in range set to min or max
        if(tempValue2 > maxValue)
        {
            tempValue2 = maxValue;
        }
        else if(tempValue2 < minValue)
        {
            tempValue2 = minValue;
        }
        // Scale for rounding
        int temp = 1;
        for(int j = 0; j < precision; j++)
        {
            temp *= 10;
        }
        tempValue2 *= temp;
        // Round to nearest integer
        tempValue2 = Math.round(tempValue2);
        // Now re-scale
        tempValue2 /= temp;

        // Set value
        value = tempValue2;
        updated = true;
    }

    // Set yesno bitmask (0 = NO, >= 1 = YES)
    public void setYesno(int yesno)
    {
        this.yesno = yesno;
    }

    // Clear updated status
    public void clearUpdatedStatus()
    {
        updated = false;
    }

    // Set PID
    public void setPid(ScannerPid pid)
    {
        this.pid  = pid;
    }

    // Set name
    public void setName(String name)
    {
        this.name = name;
    }

    // Set description
    public void setDescription(String description)
    {
        this.description = description;
    }

    // Set length (byte, word, long,...)
    public void setLength(int length)
    {
        this.length = length;
    }

    // Set additional value added to the scaled value
    public void setAddValue(double addValue)
    {
        this.addValue = addValue;
    }

    // Set offset in buffer
    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    // Set scale
    public void setScale(double scale)
    {
        this.scale = scale;
    }

    // Set mask
    public void setMask(int mask)
    {
        this.mask = mask;
    }

    // Set value directly
    public void setValue(double value)
    {
        this.value = value;
    }

    // Set sign bit
    public void setSignedBit(int signedBit)
    {
        this.signedBit = signedBit;
    }

    // Set minimum value
    public void setMinValue(double minValue)
    {
        this.minValue = minValue;
    }

    // Set maximum value
    public void setMaxValue(double maxValue)
    {
        this.maxValue = maxValue;
    }

    // Set precision
    public void setPrecision(int precision)
    {
        this.precision = precision;
    }

    // Set Endian (little = 0, big = 1)
    public void setEndian(int endian)
    {
        this.endian = endian;
    }

    // Set unit (rpm, m/s, etc.)
    public void setUnit(String unit)
    {
        this.unit = unit;
    }

    // Get YES/NO bitmask
    public int getYesno()
    {
        return yesno;
    }

    // Return updated status
    public boolean hasBeenUpdated()
    {
        return updated;
    }

    // Get name
    public String getName()
    {
        return name;
    }

    // Get endian setting
    public int getEndian()
    {
        return endian;
    }

    // Get description
    public String getDescription()
    {
        return description;
    }

    // get unit (rpm, m/s, etc.)
    public String getUnit()
    {
        return unit;
    }

    // Get value  directly
    public synchronized double getValue()
    {
        return value;
    }

    // Get maximum value
    public double getMaxValue()
    {
        return maxValue;
    }

    // Get minimum value
    public double getMinValue()
    {
        return minValue;
    }

    // Get precision
    public int getPrecision()
    {
        return precision;
    }

    // Get length (byte, word, long,...)
    public int getLength()
    {
        return length;
    }

    // Get additional value added to the scaled value
    public double getAddValue()
    {
        return addValue;
    }

    // Get offset in buffer
    public int getOffset()
    {
        return offset;
    }

    // Get mask
    public int getMask()
    {
        return mask;
    }

    // Get scale
    public double getScale()
    {
        return scale;
    }

    // Get sign bit
    public int getSignedBit()
    {
        return signedBit;
    }

    // Get Pid
    public ScannerPid getPid()
    {
        return pid;
    }
}
