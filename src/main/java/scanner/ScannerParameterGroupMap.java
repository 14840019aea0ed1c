/*
 * Holds named groups of scanner parameters, built from an XML groups stream that refers to
 * parameters already loaded into a ScannerParameterMap. loadGroups parses each PARAM_GROUP
 * element, registers the group through addGroup, then fills it with parameters looked up by
 * description in the given map, so that map must be loaded first. Group names stay unique within
 * the list, and lookups are linear scans in insertion order.
 */
package scanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ScannerParameterGroupMap 
{
	/**
	 * Insertion-ordered list; addGroup keeps every stored name non-empty and unique.
	 */
	private Vector <ScannerParameterGroup> groupMap;
	
	public ScannerParameterGroupMap()
	{
		groupMap = new Vector <ScannerParameterGroup> ();
	}
	
	/**
	 * Returns false and stores nothing when the name is null, empty or already present; the
	 * comparison is exact and case-sensitive.
	 */
	public boolean addGroup(ScannerParameterGroup group)
	{
		boolean found = false;
		
		if(group.getName() == null || group.getName().equals(""))
			return false;
		
		Iterator <ScannerParameterGroup> itr = groupMap.iterator();
		while(itr.hasNext())
		{
			if(group.getName().equals(itr.next().getName()))
			{
				found = true;
				break;
			}
		}
		
		if(!found)
		{
			groupMap.add(group);
			System.out.println("Loaded Group: " + group.getName());
		}
		else
			return false;
		
		return true;
	}
	
	public Vector <ScannerParameterGroup> getGroupMap()
	{
		return groupMap;
	}
	
	public void clearGroups()
	{
		groupMap.clear();
	}
	
	@SuppressWarnings("unchecked")
	public boolean loadGroups(InputStream groupsFile, ScannerParameterMap parameterMap)
	{
		ScannerParameterGroup newGroup;
		
		//Handle XML file
		Document doc=null;
		SAXBuilder sb=new SAXBuilder();
		// Turns off resolving external general and parameter entities, so only the stream's own
		// content is parsed.
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try { doc=sb.build(groupsFile); }
		catch(JDOMException e) { System.err.println(e); e.printStackTrace(); return false; }
		catch(IOException e) { System.err.println(e); e.printStackTrace(); return false; }
		
		List <Element> allVars=doc.getRootElement().getChildren();
		Iterator <Element> iter=allVars.iterator();
		
		while(iter.hasNext())
		{
			Element el=iter.next();
			
			if(el.getName().equals("PARAM_GROUP"))
			{
				newGroup = new ScannerParameterGroup();
				
				List <Attribute> allAttribs=el.getAttributes();
				Iterator <Attribute> attrIter=allAttribs.iterator();
				
				while(attrIter.hasNext())
				{
					Attribute newAttr=attrIter.next();
					if(newAttr.getName().equals("NAME"))
						newGroup.setName(newAttr.getValue());
					else if(newAttr.getName().equals("ID"))
						newGroup.setId(newAttr.getValue());
				}
				// The group is registered before its parameters are read; parameters added
				// afterwards still reach the stored group because the list holds this same object.
				// If the name is rejected, the group is filled but not stored.
				addGroup(newGroup);
				
				List <Element> allVars2=el.getChildren();
				Iterator<Element> iter2=allVars2.iterator();
				while(iter2.hasNext())
				{
					Element el2=iter2.next();
					
					if(el2.getName().equals("PARAMETER"))
					{
						List <Attribute> allAttribs2=el2.getAttributes();
						Iterator <Attribute> attrIter2=allAttribs2.iterator();
						
						while(attrIter2.hasNext())
						{
							Attribute newAttr2=attrIter2.next();
							// The NAME attribute is matched against parameter descriptions, not
							// names; an entry with no matching description is dropped without a
							// message.
							if(newAttr2.getName().equals("NAME"))
							{
								String searchStr = newAttr2.getValue();
								ScannerParameter targetParam = parameterMap.findParameterDesc(searchStr);
								if(targetParam != null)
									newGroup.add(parameterMap.findParameterDesc(searchStr));
							}
						}
					}
					else
						System.out.println("loadGroups: Error - Malformed XML file");
				}
			}
			else
			{
				System.out.println("loadGroups: Error - Malformed XML file");
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the first group whose name is exactly equal, or null.
	 */
	public ScannerParameterGroup findGroup(String name)
	{
		Iterator <ScannerParameterGroup> iter = groupMap.iterator();
		while(iter.hasNext())
		{
			ScannerParameterGroup var=iter.next();
			if(var.getName().equals(name))
				return var;
		}
		
		return null;
	}
	
	public Iterator iterator() { return groupMap.iterator(); }
}
