/*
 * Reads the code under request 09/04. start() sends the request once, and each update() repeats it
 * on 0x7DF. The first 0x49/0x04 reply has bytes 1 to 6 turned into a six-character string for
 * pulseUpdate(), and the mode finishes.
 */
package scanner.ScannerModes;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerCodeMode extends ScannerMode {
	int timeoutCount = 0;
	
	public ScannerCodeMode(Object passValue){
	}

	@Override
	public void start() {
		obd2Handler.transmitMessage(new OBD2Message(0, 0, 9, 4, ""),false);
	}

	@Override
	public void update() {
		// Three repeats are sent; the fourth update() raises the timeout instead of a fifth
		// request.
		if(timeoutCount >= 3){
			timeout();
			return;
		}
		obd2Handler.requestPid(0x7DF, 0x09, 0x04, false);
		timeoutCount++;
	}

	@Override
	public void parseMessage(OBD2Message obd2Message) {
		if(obd2Message.getMode() == 0x49 && obd2Message.getPid() == 0x04){
			String codeNum = "";
			for(int i = 1; i < 7; i++){
				codeNum += (char)obd2Message.getIntAt(i);
			}
			System.out.println("CODE NUMBER: "+codeNum);
			pulseUpdate(codeNum);
			finish();
		}
	}
}
