/*
 * Keeps the list of diagnostic trouble codes seen on the bus and updates it from decoded OBD2
 * replies passed to handleMessage. Each code is held once by its letter-and-hex name: clear
 * replies drop codes, read replies add codes and set their active, stored or history flags, and
 * freeze-frame replies attach a frame number to a code already listed. toString gives a one-line
 * summary of the list and its flags.
 */
package scanner;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Vector;

import obd2.OBD2Message;

public class ScannerDTCMap
{

	private Vector<ScannerDTC> dtcMap = new Vector<ScannerDTC>();

	/**
	 * Replaces every entry whose name matches, so a code appears once; a new name is appended at
	 * the end.
	 */
	public void addDTC(ScannerDTC dtc)
	{
		boolean found = false;
		for (int i = 0; i < dtcMap.size(); i++)
		{
			if (dtcMap.get(i).getName().equals(dtc.getName()))
			{
				dtcMap.set(i, dtc);
				found = true;
			}
		}
		if (!found)
			dtcMap.add(dtc);
	}

	/**
	 * The ecu value compared here is the one the DTC was created with, which handleMessage stores
	 * as the reply ID minus 8.
	 */
	public void removeECUDTCs(int ecu)
	{
		System.out.println("REMOVING DTCS FOR: " + String.format("%02X", ecu));
		Iterator<ScannerDTC> itr = dtcMap.iterator();
		while (itr.hasNext())
		{
			ScannerDTC workDtc = itr.next();
			if (workDtc.getEcu() == ecu)
			{
				System.out.println("REMOVED: " + workDtc);
				itr.remove();
			}
		}
	}

	public void removeAllDTCs()
	{
		System.out.println("CLEARED ALL DTCs");
		dtcMap.clear();
	}

	public void clearDTCs()
	{
		System.out.println("CLEAR DTCS!!!!!");
	}

	public ScannerDTC findDTC(String name)
	{
		Iterator<ScannerDTC> itr = dtcMap.iterator();
		while (itr.hasNext())
		{
			ScannerDTC dtc = itr.next();
			if (dtc.getName().equals(name))
			{
				return dtc;
			}
		}
		return null;
	}

	/**
	 * Builds the name from the two top bits (letter) and the low 14 bits (four hex digits).
	 * Example: 0x0133 gives P0133, 0x4123 gives type 1 and 0x0123, so C0123, and 0xC001 gives
	 * U0001.
	 */
	private String dtcIntToString(int dtcValue)
	{
		int dtcType = 0;
		String dtcString = "";
		dtcType = (dtcValue & 0xC000) >> 14;
		dtcValue &= 0x3FFF;
		dtcString = String.format("%04X", dtcValue);
		switch (dtcType)
		{
			case 0:
				dtcString = "P" + dtcString;
				break;
			case 1:
				dtcString = "C" + dtcString;
				break;
			case 2:
				dtcString = "B" + dtcString;
				break;
			case 3:
				dtcString = "U" + dtcString;
				break;
			default:
				dtcString = "?" + dtcString;
				break;
		}
		return dtcString;
	}

	public void handleMessage(OBD2Message obd2Mesg)
	{
		String dtcString = "";
		int dtcValue = 0;
		int freezeHolder = 0;
		switch (obd2Mesg.getMode())
		{
			case 0x04:
			case 0x44:
				// 0x7DF is the OBD2 broadcast request ID, so a clear sent to all ECUs empties the
				// list. Otherwise subtracting 8 turns the responding ECU's ID back into the ID the
				// codes are stored under.
				if (obd2Mesg.getEcu() != 0x7DF)
					removeECUDTCs(obd2Mesg.getEcu() - 8);
				else
					removeAllDTCs();
				System.out.println("POST REMOVAL: " + this);
				break;
			case 0x42:
			case 0x52:
				// Only a reply whose last two bytes are 0x01 then 0x02 is used. Its first two
				// bytes name the DTC, and the value from getPid is recorded as that code's freeze
				// frame. A code not yet in the list is left alone.
				if (obd2Mesg.getIntAt(obd2Mesg.getBufferLength() - 2) == 0x01 && obd2Mesg.getIntAt(obd2Mesg.getBufferLength() - 1) == 0x02)
				{
					freezeHolder = obd2Mesg.getPid();
					ByteBuffer buffer = obd2Mesg.getBuffer();
					buffer.rewind();
					dtcValue = buffer.getChar();
					dtcString = dtcIntToString(dtcValue);
					ScannerDTC workDtc = findDTC(dtcString);
					if (workDtc != null)
						workDtc.setFreezeFrame(freezeHolder);
				}
				else
				{
					System.out.println("IGNORING: " + String.format("%02X", obd2Mesg.getBuffer().get(obd2Mesg.getBufferLength() - 1)));
				}
				break;
			case 0x43:
			case 0x47:
			case 0x4A:
			case 0x53:
				ByteBuffer buffer = obd2Mesg.getBuffer();
				buffer.rewind();
				int dtcNum = 0;
				// The value from getPid is used as the number of two-byte codes packed in the
				// buffer, read from the start after the rewind.
				dtcNum = obd2Mesg.getPid();
				for (int i = 0; i < dtcNum; i++)
				{
					dtcValue = buffer.getShort() & 0xFFFF;
					dtcString = dtcIntToString(dtcValue);
					// A code already listed keeps its original ECU and only gains the flag for
					// this mode, so flags from several read modes add up.
					ScannerDTC workDtc = findDTC(dtcString);
					if (workDtc == null)
					{
						System.out.println("ADDING CODE: " + String.format("%04X", dtcValue));
						workDtc = new ScannerDTC(obd2Mesg.getEcu() - 8, dtcString, dtcValue);
						addDTC(workDtc);
					}
					switch (obd2Mesg.getMode())
					{
						case 0x43:
						case 0x53:
							workDtc.setActive(true);
							break;
						case 0x47:
							workDtc.setStored(true);
							break;
						case 0x4A:
							workDtc.setHistory(true);
							break;
						case 0x57:
							System.out.println("DTC STATUS");
							break;
					}
				}
				break;
		}
	}

	/**
	 * Example output: "P0133(AF), U0001". The letters show active, stored and history, and F shows
	 * a freeze frame of 0 or more. A code with no flag has no brackets.
	 */
	@Override
	public String toString()
	{
		String retval = "";
		ScannerDTC workDtc;
		Iterator<ScannerDTC> itr = dtcMap.iterator();
		while (itr.hasNext())
		{
			workDtc = itr.next();
			retval += workDtc.getName();
			if (workDtc.getActive() || workDtc.getStored() || workDtc.getHistory() || workDtc.getFreezeFrame() >= 0)
			{
				retval += "(";
				if (workDtc.getActive())
					retval += "A";
				if (workDtc.getStored())
					retval += "S";
				if (workDtc.getHistory())
					retval += "H";
				if (workDtc.getFreezeFrame() >= 0)
					retval += "F";
				retval += ")";
			}
			if (itr.hasNext())
				retval += ", ";
		}
		return retval;
	}

	public Iterator<ScannerDTC> iterator()
	{
		return dtcMap.iterator();
	}

	public Vector<ScannerDTC> getDTCMap()
	{
		return dtcMap;
	}

}
