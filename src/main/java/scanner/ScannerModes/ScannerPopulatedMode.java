/*
 * Requests the populated-cell flags with a 0xB0 request and finishes with a list of 0/1 entries,
 * one per bit of the 0xF0 reply.
 */
package scanner.ScannerModes;

import java.util.Vector;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerPopulatedMode extends ScannerMode {
    private Vector<Integer> populatedList = new Vector<Integer>();
    int maxCellNumber = 0;
    
    public ScannerPopulatedMode(Object initData){
        if(initData != null){
            populatedList = (Vector<Integer>)initData;
        }
    }

    @Override
    public void start() {
        obd2Handler.transmitMessage(new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0xB0, ScannerCellFlagMode.CELLFLAG_POPULATED, ""), false);
    }

    @Override
    public void update() {
    }

    @Override
    public void parseMessage(OBD2Message mesg){
        if(mesg.getMode() == 0xF0){
            int bitID = 0;
            
            // Bits are read most significant first, so a first byte of 0xC1 adds 1, 1, 0, 0, 0, 0,
            // 0, 1 as entries 0 to 7. Each entry is inserted at bitID, ahead of any entries
            // already in a list given as init data.
            for(int i = 0; i < mesg.getLength(); i++){
                for(int k = 7; k >= 0; k--){
                    int num = mesg.getIntAt(i);
                    //Check if bit is high or low
                    if((num & (1 << k)) > 0)
                        populatedList.add(bitID, 1);
                    else
                        populatedList.add(bitID, 0);
                    bitID++;
                }
            }
            finish(populatedList); //Return as soon as we have a response
        }
    }   
}
