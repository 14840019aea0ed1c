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

/**
 * Generic class for the Command map
 *
 * @see         ScannerCommand
 */
public class ScannerCommandMap
{
    // Member Variables
    private Vector<ScannerCommand> commandMap = new Vector<ScannerCommand>();

    /**
     * Adds a Command to the map
     *
     * @param  command   Command
     * @return           true if the command was added, false if it has no name
     *                   or a command with the same name already exists
     *
     * @see              ScannerCommand
     */
    public boolean addCommand(ScannerCommand command)
    {
        // Names are unique within the map; the first command with a given name wins, and later
        // duplicates are rejected.
        boolean found = false;
        // Check if all values are filled in (Name is a must)
        if((command.getName() != null) && (!command.getName().equals("")))
        {
            // Insert only if name isn't in map (check based on name)
            Iterator<ScannerCommand> itr = commandMap.iterator();
            while(itr.hasNext())
            {
                if(command.getName().equals(itr.next().getName()))
                {
                    found = true;
                    break;
                }
            }

            if(!found)
            {
                commandMap.add(command);
                System.out.println("Loaded Command: " + command.getName());
                return true;
            }
        }
        return false;
    }

    // Get the command vector
    public Vector<ScannerCommand> getCommandMap()
    {
        return commandMap;
    }

    // Delete commands from map
    public void clearCommands()
    {
        commandMap.clear();
    }

    /**
     * Loads commands from an XML stream and parses it. Adds the commands via
     * addCommand(ScannerCommand).
     *
     * @param  commandsFile   Command file.
     * @return                true if the file was loaded successfully and false when errors occur
     *
     * @see                   ScannerCommand
     */
    @SuppressWarnings("unchecked")
    public boolean loadCommands(InputStream commandsFile)
    {
        Document doc = null;
        SAXBuilder sb = new SAXBuilder();
        // Do not resolve external entities
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        try
        {
            doc = sb.build(commandsFile);
        }
        catch (JDOMException  e)
        {
            System.err.println(e);
            e.printStackTrace();
            return false;
        }
        catch (IOException  e)
        {
            System.err.println(e);
            e.printStackTrace();
            return false;
        }

        // Only direct children of the root are read; an element that is not ACTIVE_COMMAND is
        // reported and skipped, and loading still returns true.
        List<Element> allVars = doc.getRootElement().getChildren();
        Iterator<Element> iter = allVars.iterator();

        while (iter.hasNext())
        {
            Element el = iter.next();
            if(el.getName().equals("ACTIVE_COMMAND"))
            {
                ScannerCommand newCommand = new ScannerCommand();
                List<Attribute> allAttribs = el.getAttributes();
                Iterator<Attribute> attrIter = allAttribs.iterator();
                while (attrIter.hasNext())
                {
                    Attribute newAttr = attrIter.next();
                    // ECU, MODE, PID, LENGTH and OFFSET are parsed as hex, so "10" means 16; a
                    // non-hex value throws NumberFormatException, which is not caught here.
                    if(newAttr.getName().equals("ECU"))
                    {
                        newCommand.setEcu(Integer.parseInt(newAttr.getValue(),16));
                    }
                    else if(newAttr.getName().equals("NAME"))
                    {
                        newCommand.setName(newAttr.getValue());
                    }
                    else if(newAttr.getName().equals("DESCRIPTION"))
                    {
                        newCommand.setDescription(newAttr.getValue());
                    }
                    else if(newAttr.getName().equals("UNIT"))
                    {
                        newCommand.setUnit(newAttr.getValue());
                    }
                    else if(newAttr.getName().equals("MODE"))
                    {
                        newCommand.setMode(Integer.parseInt(newAttr.getValue(),16));
                    }
                    else if(newAttr.getName().equals("PID"))
                    {
                        newCommand.setPid(Integer.parseInt(newAttr.getValue(),16));
                    }
                    else if(newAttr.getName().equals("LENGTH"))
                    {
                        newCommand.setLength(Integer.parseInt(newAttr.getValue(),16));
                    }
                    else if(newAttr.getName().equals("OFFSET"))
                    {
                        newCommand.setOffset(Integer.parseInt(newAttr.getValue(),16));
                    }
                }

                // A command without a name, or with a name already in the map, is silently
                // dropped.
                addCommand(newCommand);
            }
            else
            {
                System.out.println("loadCommands: Error - Malformed XML file");
            }
        }
        return true;
    }

    /**
     * Find command by name
     *
     * @param  name        Command name
     * @return             matching command, or null if none is found
     *
     * @see                ScannerCommand
     */
    public ScannerCommand findCommand(String name)
    {
        Iterator<ScannerCommand> iter = commandMap.iterator();
        while(iter.hasNext())
        {
            ScannerCommand candidate = iter.next();
            // A stored command with a null name would throw here; addCommand never stores one, but
            // commands added through getCommandMap bypass that check.
            if(candidate.getName().equals(name))
            {
                return candidate;
            }
        }
        return null;
    }

    // Get iterator to the vector within
    public Iterator iterator()
    {
        return commandMap.iterator();
    }
}
