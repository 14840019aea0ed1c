package scanner;

import java.util.Vector;

/**
 * A named group of parameters, in the order the groups file lists them.
 *
 * @see     ScannerParameterGroupMap
 */
public class ScannerParameterGroup extends Vector<ScannerParameter>
{
	/**
	 * The group is itself the parameter list; being a Vector, it keeps insertion order and
	 * synchronizes each call.
	 */
	private String name = "";
	private String id = "";

	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setId(String id) { this.id = id; }
}
