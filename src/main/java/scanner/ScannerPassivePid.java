/*
 * Identifies a passive message by its message ID and length and lists the parameters decoded from
 * it. The firmware and cell count limits default to "0", which loadParameters treats as no limit.
 */
package scanner;

import java.util.Vector;

public class ScannerPassivePid implements ScannerPid
{
	public long messageId;
	public int length;
	public String name;
	private boolean active;
	private String minCode;
	private String maxCode;
	private String minCellCount;
	public Vector <ScannerParameter> subParameters;
	
	public ScannerPassivePid()
	{
		messageId = 0;
		length = 0;
		name = "";
		active = false;
		minCode = "0";
		maxCode = "0";
		minCellCount = "0";
		subParameters = new Vector <ScannerParameter> ();
	}
	
	public ScannerPassivePid(long messageId)
	{
		this.messageId = messageId;
		length = 0;
		name = "";
		active = false;
		minCode = "0";
		maxCode = "0";
		minCellCount = "0";
		subParameters = new Vector <ScannerParameter> ();
	}
	
	public boolean getActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getMaxCode() { return maxCode; }
	public void setMaxCode(String maxCode) { this.maxCode = maxCode; }
	public void setMinCellCount(String minCellCount) { this.minCellCount = minCellCount; }
	public String getMinCellCount() { return minCellCount; }
	public String getMinCode() { return minCode; }
	public void setMinCode(String minCode) { this.minCode = minCode;  }
	public long getMessageId() { return messageId; }
	/**
	 * Takes an int that is widened into the long field; loadParameters passes the parsed
	 * hexadecimal MESSAGE_ID.
	 */
	public void setMessageId(int messageId) { this.messageId = messageId; }
	public int getLength() { return length; }
	public void setLength(int length) { this.length = length; }
	
	/**
	 * Overloads Object.equals rather than overriding it, so only calls with a ScannerPid argument
	 * reach it. The name is ignored, and any PID that is not passive compares unequal.
	 */
	public boolean equals(ScannerPid pid)
	{
		if(pid instanceof ScannerPassivePid)
			return (messageId == ((ScannerPassivePid) pid).getMessageId()) && (length == ((ScannerPassivePid) pid).getLength());
		else
			return false;
	}
	
	public Vector <ScannerParameter> getSubParameters() { return subParameters; }
	public void addParameter(ScannerParameter param) { subParameters.add(param); }
}
