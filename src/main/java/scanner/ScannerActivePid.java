package scanner;

import java.util.Vector;

import obd2.OBD2Pid;

/**
 * PID contains parameters and texts
 *
 * @see     ScannerActiveParameter
 */
public class ScannerActivePid implements ScannerPid
{
    /**
     * Each instance starts with its own OBD2Pid, so the setters below never share state between
     * PIDs.
     */
    public OBD2Pid pid = new OBD2Pid();
    public String name = "";
    public Vector<ScannerParameter> subParameters = new Vector<ScannerParameter>();
    private boolean active = false;
    /**
     * The codes and the cell count are kept as strings with "0" as the default and are never
     * parsed here.
     */
    private String  minCode = "0";
    private String  maxCode = "0";
    private String  minCellCount = "0";

    public ScannerActivePid()
    {
    }

    public ScannerActivePid(OBD2Pid pid)
    {
        this.pid = pid;
    }

    // Get name
    public String getName()
    {
        return name;
    }

    // Set name
    public void setName(String name)
    {
        this.name = name;
    }

    // Set ECU
    public void setEcu(int ecu)
    {
        pid.setEcu(ecu);
    }

    // Set mode
    public void setMode(int mode)
    {
        pid.setMode(mode);
    }

    // Set pid
    public void setPid(int pid)
    {
        this.pid.setPid(pid);
    }

    // Set max code
    public void setMaxCode(String maxCode)
    {
        this.maxCode = maxCode;
    }

    // Get max code
    public String getMaxCode()
    {
        return maxCode;
    }

    // Set min code
    public void setMinCode(String minCode)
    {
        this.minCode = minCode;
    }

    // Get min code
    public String getMinCode()
    {
        return minCode;
    }

    // Set min cell count
    public void setMinCellCount(String minCellCount)
    {
        this.minCellCount = minCellCount;
    }

    // Get min cell count
    public String getMinCellCount()
    {
        return minCellCount;
    }

    // Get active status
    public boolean getActive()
    {
        return active;
    }

    // Set active status
    public void setActive(boolean active)
    {
        this.active = active;
    }

    // Get ECU address
    public int getEcu()
    {
        return pid.getEcu();
    }

    // Get mode
    public int getMode()
    {
        return pid.getMode();
    }

    // Get pid
    public int getPid()
    {
        return pid.getPid();
    }

    // Get OBD2 equivalent pid
    public OBD2Pid getOBD2Pid()
    {
        return pid;
    }

    // Set OBD2Pid
    public void setOBD2Pid(OBD2Pid pid)
    {
        this.pid = pid;
    }

    /**
     * Equal when both wrap OBD2Pids with the same ECU, mode and PID; any other ScannerPid type
     * compares unequal. This overloads rather than overrides Object.equals.
     */
    public boolean equals(ScannerPid pid)
    {
        if(pid instanceof ScannerActivePid)
        {
            OBD2Pid other = ((ScannerActivePid)pid).getOBD2Pid();
            return (other != null) && (this.pid != null) && other.equals(this.pid);
        }
        return false;
    }

    // Get String equivalent
    @Override
    public String toString()
    {
        // The hex parts are joined without padding or separators, so different triples can give
        // the same string; for example 1,23,4 and 12,3,4 both give "1234".
        return "" + Integer.toHexString(this.getEcu()) + Integer.toHexString(this.getMode()) + Integer.toHexString(this.getPid());
    }

    // Get parameter for PID
    public Vector<ScannerParameter> getSubParameters()
    {
        return subParameters;
    }

    // Add parameter
    public void addParameter(ScannerParameter param)
    {
        subParameters.add(param);
    }
}
