package scanner.ScannerModes;

import obd2.OBD2Message;

import scanner.ScannerMode;

/**
 * Unlocks a level of the device with a key: 67 <level> finishes the mode, a refused key (7F 27 35)
 * ends it in state 4.
 */
public class ScannerUnlockMode extends ScannerMode {
    private int unlockLevel = 0;
    private int unlockKey = 0;

    public ScannerUnlockMode(Object initData){
        // A null or non-Integer initData throws here.
        unlockLevel = (Integer)initData;
    }

    public void setUnlockKey(int unlockKey){
        this.unlockKey = unlockKey;
    }

    @Override
    public void start(){
        // Only the key's low 16 bits are sent, as four hex digits: 70000 goes out as "1170".
        obd2Handler.transmitMessage(new OBD2Message(obd2Handler.getDefaultEcuID(), 2, 0x27, unlockLevel, String.format("%04X", unlockKey & 0xFFFF)), false);
    }

    @Override
    public void update(){

    }

    @Override
    public void parseMessage(OBD2Message mesg){
        // Any 0x67 reply finishes, whatever level it carries; other 0x7F replies leave the mode
        // waiting for the timeout.
        if(mesg.getMode() == 0x67)
            finish(); //Return as soon as we have a response
        else if(mesg.getMode() == 0x7F && mesg.getPid() == 0x27 && mesg.getIntAt(0) == 0x35)
            finish(null, 4);
    }
}
