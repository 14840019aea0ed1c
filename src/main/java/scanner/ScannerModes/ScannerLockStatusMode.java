/*
 * Asks for the unlock status with one 0xB2/0x03 request and finishes with a number: the second
 * data byte of the 0xF2/0x03 reply, or 1 when the ECU answers 0xB2 with a 0x7F negative reply.
 * Update does nothing, so the request is never repeated.
 */
package scanner.ScannerModes;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerLockStatusMode extends ScannerMode {
    private int unlockStatus = 0;
    
    public ScannerLockStatusMode(Object initData){
        
    }

    @Override
    public void start(){
        obd2Handler.requestPid(0xB2, 0x03, false);
    }

    @Override
    public void update(){
        
    }

    @Override
    public void parseMessage(OBD2Message mesg){
        if(mesg.getMode() == 0xF2){
            switch(mesg.getPid()){
                case 0x03: //PD's status unlocking
                    unlockStatus = mesg.getIntAt(1);
                    System.out.println("PD UNLOCK STATUS: " + unlockStatus);
                    finish(unlockStatus);
                break;
            }
        } else if(mesg.getMode() == 0x7F && mesg.getPid() == 0xB2){
            System.out.println("UNLOCKING TIER 2 NOT SUPPORTED");
            unlockStatus = 1;
            finish(unlockStatus);
        }
    }
}
