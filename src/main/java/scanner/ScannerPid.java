/*
 * Contract shared by active and passive PIDs: name, active flag, string firmware and cell count
 * limits, the per-kind equality used for de-duplication, and the sub-parameter list.
 */
package scanner;

import java.util.Vector;

public interface ScannerPid
{
	public void setName(String name);
	
	public String getName();
	
	public boolean getActive();
	
	public void setActive(boolean active);
	
	public boolean equals(ScannerPid pid);
	
	public void setMinCode(String minCode);
	
	public String getMinCode();
	
	public void setMaxCode(String maxCode);
	
	public String getMaxCode();
	
	public void setMinCellCount(String minCellCount);
	
	public String getMinCellCount();
	
	public Vector <ScannerParameter> getSubParameters();
}
