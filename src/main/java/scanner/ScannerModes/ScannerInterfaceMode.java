/*
 * Asks the default ECU which CAN interface it uses. Start sends one 0xB2/0x01 request, each update
 * tick counts toward a timeout, and only a 0xF2/0x01 reply ends the mode with the answer.
 */
package scanner.ScannerModes;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerInterfaceMode extends ScannerMode {
    private int canInterface = 0;
    private int timeoutCount = 0;
    
    public ScannerInterfaceMode(Object initData){
        setUpdateTimer(100);
    }

    @Override
    public void start(){
        obd2Handler.transmitMessage(new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0xB2, 0x01, ""), false);
    }

    @Override
    public void update(){
        if(timeoutCount > 5){
            timeout();
        } else {
            timeoutCount += 1;
        }
    }

    @Override
    public void parseMessage(OBD2Message mesg){
        if(mesg.getMode() == 0xF2 && mesg.getPid() == 0x01){
            // The reported byte becomes a 1-based number, so a reply byte of 0 finishes with 1.
            canInterface = mesg.getIntAt(0) + 1;
            finish(canInterface);
        }
    }
}
