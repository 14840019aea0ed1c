/*
 * Holds one command's name, description and unit, plus its ecu, mode, pid, length and offset
 * numbers. Setters fill each value, and only the name can be read back.
 */
package scanner;

/**
 * A command that ScannerCommandMap loads from an ACTIVE_COMMAND element.
 *
 * @see     ScannerCommandMap
 */
public class ScannerCommand
{
    /**
     * Each text field starts as an empty string and each number as zero until its setter replaces
     * it.
     */
    private String name = "";
    private String description = "";
    private String unit = "";
    private int ecu = 0;
    private int mode = 0;
    private int pid = 0;
    private int length = 0;
    private int offset = 0;

    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setDescription(String description) { this.description = description; }
    public void setUnit(String unit) { this.unit = unit; }
    public void setEcu(int ecu) { this.ecu = ecu; }
    public void setMode(int mode) { this.mode = mode; }
    public void setPid(int pid) { this.pid = pid; }
    public void setLength(int length) { this.length = length; }
    public void setOffset(int offset) { this.offset = offset; }
}
