package scanner;

/**
 * DTC contains DTC information
 *
 */
public class ScannerDTC
{
    public  String name  = "";
    public  int    ecu   = 0;
    public  boolean active = false;
    public  boolean history     = false;
    public  boolean stored     = false;
    private int     code   = 0;
    /**
     * A freeze frame value of -1 means no frame has been set.
     */
    public  int     freezeFrame = -1;
    private int     subcode = 0;

    public ScannerDTC()
    {
    }

    // Constructor
    public ScannerDTC(int ecu, String name)
    {
        this.ecu = ecu;
        this.name = name;
    }

    // Constructor
    public ScannerDTC(int ecu, String name, int code)
    {
        this.ecu = ecu;
        this.name = name;
        this.code = code;
    }

    // Set name
    public void setDtcName(String name)
    {
        this.name = name;
    }

    // Set code
    public void setCode(int code)
    {
        this.code = code;
    }

    // Set ECU
    public void setEcu(int ecu)
    {
        this.ecu = ecu;
    }

    // Set active
    public void setActive(boolean active)
    {
        this.active = active;
    }

    // Set stored
    public void setStored(boolean stored)
    {
        this.stored = stored;
    }

    // Set history
    public void setHistory(boolean history)
    {
        this.history = history;
    }

    // Set freeze frame
    public void setFreezeFrame(int freezeFrame)
    {
        this.freezeFrame = freezeFrame;
    }

    // Set sub-code
    public void setSubcode(int subcode)
    {
        this.subcode = subcode;
    }

    // Get name
    public String getName()
    {
        return name;
    }

    // Get ECU address
    public int getEcu()
    {
        return ecu;
    }

    // Get code
    public int getCode()
    {
        return code;
    }

    // Get active
    public boolean getActive()
    {
        return active;
    }

    // Get stored
    public boolean getStored()
    {
        return stored;
    }

    // Get history
    public boolean getHistory()
    {
        return history;
    }

    // Get freeze frame
    public int getFreezeFrame()
    {
        return freezeFrame;
    }

    // Get sub-code
    public int getSubcode()
    {
        return subcode;
    }

    // toString method
    @Override
    public String toString()
    {
        // Only the name is printed, so different codes and ECUs with the same name look the same.
        return name;
    }
}
