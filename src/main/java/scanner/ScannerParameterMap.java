/*
 * Loads PIDs and their parameters from an XML stream and keeps them in searchable lists.
 * loadParameters reads each ACTIVE_PID or PASSIVE_PID element and drops it when its firmware range
 * or minimum cell count excludes the values set through setFirmwareCode and setCellCount, so those
 * setters must run before loading. An accepted PID is registered, and then each of its child
 * parameters is linked back to it and registered. PIDs are kept in one combined list and in
 * per-kind lists, with duplicates rejected per kind, while parameters are unique by name. Firmware
 * codes are compared as dot-separated versions whose parts are padded to equal width.
 */
package scanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ScannerParameterMap 
{
	private Vector <ScannerParameter> parameterMap;
	/**
	 * Every accepted PID of either kind, in load order; findPid searches this list.
	 */
	private Vector <ScannerPid> pidMap;
	private Vector <ScannerPid> passivePidMap;
	private Vector <ScannerPid> activePidMap;
	/**
	 * Empty means no firmware filtering while loading.
	 */
	private String firmwareCode;
	/**
	 * Zero or less disables the minimum cell count filter.
	 */
	private int cellCount;
	
	public ScannerParameterMap()
	{
		parameterMap = new Vector <ScannerParameter> ();
		pidMap = new Vector <ScannerPid> ();
		passivePidMap = new Vector <ScannerPid> ();
		activePidMap = new Vector <ScannerPid> ();
		firmwareCode = "";
		cellCount = 0;
	}
	
	public void setCellCount(int cellCount) { this.cellCount = cellCount; }
	public int getCellCount() { return cellCount; }
	public void setFirmwareCode(String firmwareCode) { this.firmwareCode = firmwareCode; }
	public String getFirmwareCode() { return firmwareCode; }	
	
	/**
	 * Same rules as group names: a null, empty or exactly equal existing name is rejected with
	 * false.
	 */
	public boolean addParameter(ScannerParameter param)
	{
		boolean found = false;
		
		if(param.getName() == null || param.getName().equals(""))
			return false;
		
		Iterator <ScannerParameter> itr = parameterMap.iterator();
		while(itr.hasNext())
		{
			if(param.getName().equals(itr.next().getName()))
			{
				found = true;
				break;
			}
		}

		if(!found)
		{
			parameterMap.add(param);
			System.out.println("Loaded Parameter: " + param.getName());
		}
		else
			return false;
		
		return true;
	}
	
	/**
	 * Duplicates are found with the ScannerPid equals overload and are checked only against PIDs
	 * of the same kind; an accepted PID goes into its kind list and into the combined list.
	 */
	public boolean addPid(ScannerPid pid)
	{	
		boolean found = false;
		
		if(pid.getName() == null)
			return false;
		
		Iterator <ScannerPid> itr;
		
		if(pid instanceof ScannerActivePid)
			itr = activePidMap.iterator();
		else
			itr = passivePidMap.iterator();
		
		while(itr.hasNext())
		{
			if(pid.equals(itr.next()))
			{
				found = true;
				break;
			}
		}

		if(!found)
		{
			if(pid instanceof ScannerActivePid)
			{
				activePidMap.add(pid);
				System.out.println("Loaded Active PID: " + pid);
			}
			else
			{
				passivePidMap.add(pid);
				System.out.println("Loaded Passive PID: " + pid);
			}
			
			pidMap.add(pid);
		}
		else
			return false;
		
		return true;
	}
	
	public Vector <ScannerPid> getActivePidMap() { return activePidMap; }
	public Vector <ScannerPid> getPassivePidMap() { return passivePidMap; }
	public Vector <ScannerParameter> getParameterMap() { return parameterMap; }
	/**
	 * Clears only parameters; the PID lists are left as they are.
	 */
	public void clearParameters() { parameterMap.clear(); }
	public void clearPids() { pidMap.clear(); activePidMap.clear(); passivePidMap.clear(); }
	
	@SuppressWarnings("unchecked")
	public boolean loadParameters(InputStream parametersFile)
	{
		ScannerPid newPid;
		ScannerParameter newParam;
		
		//Handle XML file
		Document doc=null;
		SAXBuilder sb=new SAXBuilder();
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try { doc=sb.build(parametersFile); }
		catch(JDOMException e) { System.err.println(e); e.printStackTrace(); return false; }
		catch(IOException e) { System.err.println(e); e.printStackTrace(); return false; }
		
		List <Element> allVars=doc.getRootElement().getChildren();
		Iterator <Element> iter=allVars.iterator();
		
		while(iter.hasNext())
		{
			Element el=iter.next();
			
			if(el.getName().equals("ACTIVE_PID"))
			{
				newPid = new ScannerActivePid();
				
				List <Attribute> allAttribs=el.getAttributes();
				Iterator <Attribute> attrIter=allAttribs.iterator();
				
				while(attrIter.hasNext())
				{
					Attribute newAttr=attrIter.next();
					if(newAttr.getName().equals("ECU"))
						((ScannerActivePid) newPid).setEcu(Integer.parseInt(newAttr.getValue(),16));
					else if(newAttr.getName().equals("NAME"))
						((ScannerActivePid) newPid).setName(newAttr.getValue());
					else if(newAttr.getName().equals("PID"))
						((ScannerActivePid) newPid).setPid(Integer.parseInt(newAttr.getValue(),16));
					else if(newAttr.getName().equals("MODE"))
						((ScannerActivePid) newPid).setMode(Integer.parseInt(newAttr.getValue(),16));
					else if(newAttr.getName().equals("MINCODE"))
						((ScannerActivePid) newPid).setMinCode(newAttr.getValue());		
					else if(newAttr.getName().equals("MAXCODE"))
						((ScannerActivePid) newPid).setMaxCode(newAttr.getValue());
					else if(newAttr.getName().equals("MINCELLCOUNT"))
						((ScannerActivePid) newPid).setMinCellCount(newAttr.getValue());
				}
				
			}
			else if(el.getName().equals("PASSIVE_PID"))
			{
				newPid = new ScannerPassivePid();
				
				List <Attribute> allAttribs=el.getAttributes();
				Iterator <Attribute> attrIter=allAttribs.iterator();
				
				while(attrIter.hasNext())
				{
					Attribute newAttr=attrIter.next();
					if(newAttr.getName().equals("MESSAGE_ID"))
						((ScannerPassivePid) newPid).setMessageId(Integer.parseInt(newAttr.getValue(),16));
					else if(newAttr.getName().equals("NAME"))
						((ScannerPassivePid) newPid).setName(newAttr.getValue());
					else if(newAttr.getName().equals("LENGTH"))
						((ScannerPassivePid) newPid).setLength(Integer.parseInt(newAttr.getValue(),16));	
				}
			}
			else
			{
				System.out.println("loadParameters: Error - Malformed XML file");
				// Unknown top-level elements are skipped together with all their children.
				continue;
			}
			
			// A code of "0" means no bound. With firmware "1.10" and MINCODE "1.9", compareVersion
			// is negative and the PID is kept; a MINCODE of "2.0" compares greater and skips it.
			if(!newPid.getMinCode().equals("0") && !firmwareCode.equals(""))
				if(compareVersion(newPid.getMinCode(),firmwareCode) > 0)
				{
					System.out.println("SKIPPING MIN: " +newPid.getName());
					System.out.println("FIRMWARE: " +firmwareCode);
					continue;
				}	
			// Skipped when the firmware compares older than MAXCODE.
			if(!newPid.getMaxCode().equals("0") && !firmwareCode.equals(""))
				if(compareVersion(newPid.getMaxCode(),firmwareCode) < 0)
				{
					System.out.println("SKIPPING MAX: " +newPid.getName());
					System.out.println("FIRMWARE: " +firmwareCode);
					continue;
				}
			// MINCELLCOUNT is decimal; with cellCount 4, a PID needing "6" is skipped along with
			// all its parameters, since this happens before the child loop.
			if(!newPid.getMinCellCount().equals("0") && cellCount > 0)
			{
				if(Integer.parseInt(newPid.getMinCellCount()) > cellCount)
				{
					System.out.println("SKIPPING MINCELL: " +newPid.getName());
					continue;
				}
			}
			
			// Child parameters below are read whatever addPid returns.
			addPid(newPid);
			
			List <Element> allVars2=el.getChildren();
			Iterator<Element> iter2=allVars2.iterator();
			while(iter2.hasNext())
			{
				Element el2=iter2.next();
				
				if(el2.getName().equals("ACTIVE_PARAMETER"))
				{
					newParam = new ScannerActiveParameter();
				}
				else if(el2.getName().equals("PASSIVE_PARAMETER"))
				{
					newParam = new ScannerPassiveParameter();
				}
				else
				{
					System.out.println("loadParameters: Error - Malformed XML file");
					continue;
				}
				
				List <Attribute> allAttribs2=el2.getAttributes();
				Iterator <Attribute> attrIter2=allAttribs2.iterator();
				
				while(attrIter2.hasNext())
				{
					Attribute newAttr2=attrIter2.next();
					if(newAttr2.getName().equals("NAME"))
						newParam.setName(newAttr2.getValue());
					else if(newAttr2.getName().equals("DESC"))
						newParam.setDescription(newAttr2.getValue());
					else if(newAttr2.getName().equals("OFFSET"))
						newParam.setOffset(Integer.parseInt(newAttr2.getValue()));
					else if(newAttr2.getName().equals("LENGTH"))
						newParam.setLength(Integer.parseInt(newAttr2.getValue()));
					else if(newAttr2.getName().equals("MINVALUE"))
						newParam.setMinValue(Double.parseDouble(newAttr2.getValue()));
					else if(newAttr2.getName().equals("MAXVALUE"))
						newParam.setMaxValue(Double.parseDouble(newAttr2.getValue()));
					else if(newAttr2.getName().equals("SIGN"))
						newParam.setSignedBit(Integer.parseInt(newAttr2.getValue()));
					else if(newAttr2.getName().equals("MASK"))
						newParam.setMask(Integer.parseInt(newAttr2.getValue(),16));
					else if(newAttr2.getName().equals("SCALE"))
						newParam.setScale(Double.parseDouble(newAttr2.getValue()));
					else if(newAttr2.getName().equals("PRECISION"))
						newParam.setPrecision(Integer.parseInt(newAttr2.getValue()));
					else if(newAttr2.getName().equals("UNIT"))
						newParam.setUnit(newAttr2.getValue());
					else if(newAttr2.getName().equals("ENDIAN"))
						newParam.setEndian(Integer.parseInt(newAttr2.getValue()));	
					else if(newAttr2.getName().equals("YESNO"))
						newParam.setYesno(Integer.parseInt(newAttr2.getValue()));	
					else if(newAttr2.getName().equals("ADDVALUE"))
						newParam.setAddValue(Double.parseDouble(newAttr2.getValue()));	
				}
				// Links the parameter to its owning PID before registering it; a name already in
				// the map makes addParameter discard it.
				newParam.setPid(newPid);
				addParameter(newParam);	
			}
		}
		
		return true;
	}
	
	public ScannerParameter findParameter(String name)
	{
		Iterator <ScannerParameter> iter = parameterMap.iterator();
		while(iter.hasNext())
		{
			ScannerParameter var=iter.next();
			if(var.getName().equals(name))
				return var;
		}
		
		return null;
	}
	
	// find a parameter using its description
	public ScannerParameter findParameterDesc(String name)
	{
		Iterator <ScannerParameter> iter = parameterMap.iterator();
		while(iter.hasNext())
		{
			ScannerParameter var=iter.next();
			if(var.getDescription().equals(name))
				return var;
		}
		
		return null;
	}
	
	/**
	 * Searches both kinds in load order and returns the first exact name match, or null.
	 */
	public ScannerPid findPid(String name)
	{
		Iterator <ScannerPid> iter = pidMap.iterator();
		while(iter.hasNext())
		{
			ScannerPid var=iter.next();
			if(var.getName().equals(name))
				return var;
		}
		
		return null;
	}
	
	public Iterator <ScannerParameter> iterator() { return parameterMap.iterator(); }
	
    /**
     * Compares the padded forms as plain strings, so the sign of the result follows
     * String.compareTo.
     */
    private static int compareVersion(String v1, String v2)
    {
        String s1 = normalisedVersion(v1);
        String s2 = normalisedVersion(v2);
        int cmp = s1.compareTo(s2);
        return cmp;
    }
    
    private static String normalisedVersion(String version) 
    {
        return normalisedVersion(version, ".", 4);
    }

    /**
     * Splits on the literal separator and right-aligns each part in maxWidth characters: "1.10"
     * becomes "   1  10" and "1.9" becomes "   1   9", and because a space sorts before '1',
     * "1.10" ranks higher. Parts longer than maxWidth are kept whole, not cut.
     */
    private static String normalisedVersion(String version, String sep, int maxWidth) 
    {
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : split) 
        {
            sb.append(String.format("%" + maxWidth + 's', s));
        }
        return sb.toString();
    }
}
