/*
 * Sends a 0x20/0x00 request at start and again on every update. The mode finishes on the first
 * mode-0x60 reply, or on a 0x7F negative reply to 0x20 whose first byte is 0x22.
 */
package scanner.ScannerModes;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerLockMode extends ScannerMode {
    
    public ScannerLockMode(Object initData){
        
    }

    @Override
    public void start() {
        obd2Handler.requestPid(0x20, 0x00, false);
    }

    @Override
    public void update() {
        System.out.println("LOCK UPDATE!");
        obd2Handler.requestPid(0x20, 0x00, false); //Request status of unlock
    }

    @Override
    public void parseMessage(OBD2Message mesg) {
        if(mesg.getMode() == 0x60)
            finish(); //Return as soon as we have a response
        else if(mesg.getMode() == 0x7F && mesg.getPid() == 0x20 && mesg.getIntAt(0) == 0x22)
            finish();
    }
    
}
