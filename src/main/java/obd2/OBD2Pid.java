package obd2;

/**
 * Identifies a request by its ECU, mode and PID; it also carries a display name.
 */
public class OBD2Pid
{
    public int ecu  = 0;
    public int mode = 0;
    public int pid  = 0;
    public String name = "";

    /**
     * Creates an instance of OBD-II PID
     */
    public OBD2Pid()
    {
        ecu = 0;
        mode = 0;
        pid = 0;
    }

    /**
     * Creates an instance of OBD-II PID
     *
     * @param ecu       Electronic Control Unit
     * @param mode      Mode
     * @param pid       PID
     */
    public OBD2Pid(int ecu, int mode, int pid)
    {
        setEcu(ecu);
        setMode(mode);
        setPid(pid);
    }

    // Set Name
    public void setName(String name)
    {
        this.name = name;
    }

    // Set ECU
    public void setEcu(int ecu)
    {
        this.ecu = ecu;
    }

    // Set Mode
    public void setMode(int mode)
    {
        this.mode = mode;
    }

    // Set PID
    public void setPid(int pid)
    {
        this.pid = pid;
    }

    // Get Name
    public String getName()
    {
        return name;
    }

    // Get ECU
    public int getEcu()
    {
        return ecu;
    }

    // Get Mode
    public int getMode()
    {
        return mode;
    }

    // Get PID
    public int getPid()
    {
        return pid;
    }

    // Create String OBD2 PID representation
    @Override
    public String toString()
    {
        // Each field is printed as at least 2 hex digits; a larger value, such as a 3-digit ECU,
        // widens the string.
        return String.format("%02X%02X%02X", ecu, mode, pid);
    }

    // Equal function for OBD2 pid objects
    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof OBD2Pid)) return false;
        OBD2Pid pid = (OBD2Pid) obj;
        if((pid.getEcu() == ecu) && (pid.getMode() == mode) && (pid.getPid() == this.pid)) return true;
        return false;
    }

    @Override
    public int hashCode()
    {
        return (ecu * 31 + mode) * 31 + pid;
    }
}
