/*
 * Reads freeze-frame values for one frame number. start() keeps the active PIDs in modes 0x22,
 * 0x01 and 0x21 whose names are new, records their modes in send order in modeVector, and sends a
 * read for each with freezeId. parseMessage() pulls the mode and PID from the end of each reply,
 * parses every matching active parameter and drops the oldest pending entry. The mode finishes
 * when nothing is pending or the transmit queue is empty.
 */
package scanner.ScannerModes;

import java.util.Iterator;
import java.util.Vector;

import obd2.OBD2Message;

import scanner.ScannerActiveParameter;
import scanner.ScannerActivePid;
import scanner.ScannerMode;
import scanner.ScannerParameter;
import scanner.ScannerParameterMap;
import scanner.ScannerPassivePid;
import scanner.ScannerPid;

public class ScannerFreezeMode extends ScannerMode {
	private ScannerParameterMap parameterMap;
	private int freezeId = 0;
	private Vector<Integer> modeVector = new Vector<Integer>();
	private Vector<String> pidVector = new Vector<String>();

	public ScannerFreezeMode(Object passValue){
		if(passValue == null){
			freezeId = 0;
		}else{
			freezeId = (Integer) passValue;
		}
		// Values above 0xFF are capped, so 300 becomes 255; negative values pass unchanged.
		if(freezeId > 0xFF)freezeId = 0xFF;
	}

	@Override
	public void start() {		
		parameterMap = scannerHandler.getParameterMap();
		if(parameterMap == null || parameterMap.getActivePidMap() == null){
			finish();
			return;
		}
		
		modeVector.clear();
		pidVector.clear();
		Iterator<ScannerPid> itr = parameterMap.getActivePidMap().iterator();
		while(itr.hasNext()){
			ScannerPid activePid = itr.next();
			int activeMode = ((ScannerActivePid)activePid).getMode();
			// Names remove duplicates, so when two PIDs share a name only the first one is
			// requested.
			if((activeMode !=0x22 && activeMode != 0x01 && activeMode != 0x21) || pidVector.contains(activePid.getName())){
				continue;
			}
			pidVector.add(activePid.getName());
			modeVector.add(((ScannerActivePid)activePid).getMode());
			if(((ScannerActivePid)activePid).getMode() == 0x22){
				// Mode 0x22 data is 22 followed by a four-digit PID, so PID 0x1234 gives 221234.
				// Modes 0x01 and 0x21 send the mode and a one-byte PID instead, so 0x01 with 0x0C
				// gives 010C.
				obd2Handler.transmitMessage(new OBD2Message(0, 0x03, 0x02, freezeId, 
						String.format("22%04X", ((ScannerActivePid)activePid).getPid())), false);
			}else if(((ScannerActivePid)activePid).getMode() == 0x21 || ((ScannerActivePid)activePid).getMode() == 0x01){
				obd2Handler.transmitMessage(new OBD2Message(0, 0x02, 0x02, freezeId, 
						String.format("%02X%02X", ((ScannerActivePid)activePid).getMode(), ((ScannerActivePid)activePid).getPid())), false);
			}
		}
	}

	@Override
	public void update() {
	}

	@Override
	public void parseMessage(OBD2Message obd2Message) {
		int realMode = 0;
		int realPid = 0;
		int expectedMode = 0;
		boolean found = false;
        
		// A reply that arrives with nothing pending finishes the mode, including when start() sent
		// no request at all.
		if(modeVector.size() <= 0){
			finish();
			return;
		}
		
		// Replies are taken in send order. The oldest pending mode decides whether the last three
		// buffer bytes are read (mode, then a 16-bit PID) or the last two (mode, then an 8-bit
		// PID). A buffer ending 22 12 34 gives mode 0x22 and PID 0x1234.
		expectedMode = modeVector.firstElement();
		if(expectedMode == 0x22){
			realMode = obd2Message.getIntAt(obd2Message.getBufferLength()-3);
			realPid = (obd2Message.getIntAt(obd2Message.getBufferLength()-2) << 8 |
					obd2Message.getIntAt(obd2Message.getBufferLength()-1));
		}else if(expectedMode == 0x21 || expectedMode == 0x01){
			realMode = obd2Message.getIntAt(obd2Message.getBufferLength()-2);
			realPid = obd2Message.getIntAt(obd2Message.getBufferLength()-1);
		}
		
		Iterator<ScannerParameter> itr = parameterMap.iterator();
		while(itr.hasNext()){
			ScannerParameter scannerParam = itr.next();
			if(scannerParam instanceof ScannerActiveParameter){
				ScannerPid activePid = ((ScannerActiveParameter)scannerParam).getPid();
				if(activePid != null && !(activePid instanceof ScannerPassivePid)){
					if(((ScannerActivePid)activePid).getMode() == realMode){
						if(((ScannerActivePid)activePid).getPid() == realPid){
							scannerParam.parseValue(obd2Message.getBuffer());
							found = true;
						}
					}
				}
			}
		}
		// Only a matched reply removes a pending entry. An unmatched reply can still finish the
		// mode once the transmit queue is empty.
		if(found){
			modeVector.remove(0);
		}
		if(modeVector.isEmpty() || obd2Handler.isTxEmpty()){
			finish();
		}
	}
}
