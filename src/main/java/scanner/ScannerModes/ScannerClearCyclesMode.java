/*
 * Sends one request with sendMessage() and then polls on a 250 timer. A 0x7F reply for 0x11 whose
 * first byte is 0x72 finishes the mode; otherwise update() times it out.
 */
package scanner.ScannerModes;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerClearCyclesMode extends ScannerMode {
	int timeoutCounter = 0;
	
	public ScannerClearCyclesMode(Object passValue){
	}

	@Override
	public void start() {
		obd2Handler.sendMessage(new OBD2Message(obd2Handler.getDefaultEcuID(), 1, 0x11, 10, "2C"));
		setUpdateTimer(250);
	}

	@Override
	public void update() {
		timeoutCounter++;
		// The counter first exceeds 5 on the sixth tick, about 1.5 seconds after start if the
		// timer counts milliseconds.
		if(timeoutCounter > 5){
			timeout();
		}
	}

	@Override
	public void parseMessage(OBD2Message obd2Message) {
		if(obd2Message.getMode() == 0x7F && obd2Message.getPid() == 0x11){
			if(obd2Message.getIntAt(0) == 0x72){
				finish();
			}
		}
	}
}
