/*
 * Requests value 0xF006 under 0x22, then passes the first data byte of the matching 0x62 reply to
 * pulseUpdate() and finishes.
 */
package scanner.ScannerModes;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerChipNumMode extends ScannerMode {

	public ScannerChipNumMode(Object passValue){
	}

	@Override
	public void start() {
		// Unlike most of these modes, the ECU argument here is 0 rather than the handler's default
		// ID.
		obd2Handler.transmitMessage(new OBD2Message(0, 0, 0x22, 0xF006, ""),false);
	}

	@Override
	public void update() {
		
	}

	@Override
	public void parseMessage(OBD2Message obd2Message) {
		if(obd2Message.getMode() == 0x62 && obd2Message.getPid() == 0xF006){
			int chipNum = obd2Message.getIntAt(0);
			pulseUpdate(chipNum);
			finish();
		}
	}
}
