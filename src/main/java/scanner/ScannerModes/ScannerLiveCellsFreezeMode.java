/*
 * Polls per-chip cell data from the default ECU and publishes a table of cell voltages, open-cell
 * voltages, resistances and shunting flags. The init data is a list of 0/1 flags indexed by cell.
 * Start groups populated cells into chips of twelve, builds the table and sends three requests per
 * chip. Replies of mode 0x42 carry a two-byte ID that picks the quantity and chip, and pulseUpdate
 * publishes the table after the last chip's reply is parsed.
 */
package scanner.ScannerModes;

import java.util.Vector;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerLiveCellsFreezeMode extends ScannerMode {
    /**
     * Record when a reply from the first and from the last used chip was last seen.
     */
    long startTime = 0, stopTime = 0;
    private Vector<Integer> cellsPopulated;
    private Vector<Integer> chipsUsed;
    private CellTable cellTable;
    
    /**
     * Bounds both the chip scan in start and the table size; 108 cells at twelve per chip gives
     * chips 0 to 8.
     */
    private int maxCellNumber = 108;
    
    /**
     * Parallel arrays with one slot per cell index; setters and getters index them directly, so a
     * cell ID at or past cellCount throws.
     */
    public class CellTable {
        public double cellList[], opencellList[], intresList[];
        public boolean shuntingList[];
        
        public CellTable(int cellCount) {
            cellList = new double[cellCount];
            opencellList = new double[cellCount];
            intresList = new double[cellCount];
            shuntingList = new boolean[cellCount];
        }
    
        public void setCellVoltage(int cellID, double voltage){
            cellList[cellID] = voltage;
        }
        
        public void setOpencellVoltage(int cellID, double voltage){
            opencellList[cellID] = voltage;
        }
        
        public void setResistance(int cellID, double resistance){
            intresList[cellID] = resistance;
        }
    
        public void setShunting(int cellID, boolean shunting){
            shuntingList[cellID] = shunting;
        }
    
        public boolean getShunting(int cellID){
            return(shuntingList[cellID]);
        }
        
        public double getCellVoltage(int cellID){
            return(cellList[cellID]);
        }
        
        public double getOpencellVoltage(int cellID){
            return(opencellList[cellID]);
        }
        
        public double getResistance(int cellID){
            return(intresList[cellID]);
        }
    }
    
    /**
     * The init data must be a Vector of Integers; null leaves cellsPopulated null, so start
     * finishes the mode at once.
     */
    public ScannerLiveCellsFreezeMode(Object initData){
        if(initData != null){
            cellsPopulated = (Vector<Integer>)initData;
        } else {
            System.out.println("ERROR: INVALID POP DATA");
        }
    }

    @Override
    public void start() {
        if(cellsPopulated == null){
            finish();
            return;
        }
        
        chipsUsed = new Vector<Integer>();
        
        // Cell i belongs to chip i / 12, so populated cells 13 and 20 add chip 1 once. Chips are
        // added in ascending order, which the first and last checks in parseMessage rely on.
        for(int i = 0; i < maxCellNumber; i++) {
            int chipID = i / 12;
            if(cellsPopulated.get(i) == 1 && !chipsUsed.contains(chipID)){
                chipsUsed.add(chipID);
            }
        }
        
        cellTable = new CellTable(maxCellNumber);
        
        for(int i = 0; i < chipsUsed.size(); i++){
            int chip = chipsUsed.get(i);
            // The payload is hex text with the chip as two hex digits, so chip 5 gives "22F105";
            // the F1, F2 and F3 prefixes line up with the ID ranges parseMessage sorts replies by.
            OBD2Message mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x03, 0x02, 0x00, "22F1" + String.format("%02X", chip));
            mesg.setMatchPidResponse(true);
            obd2Handler.transmitMessage(mesg, true);
                
            mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x03, 0x02, 0x00, "22F2" + String.format("%02X", chip));
            mesg.setMatchPidResponse(true);
            obd2Handler.transmitMessage(mesg, false);
                
            mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x03, 0x02, 0x00, "22F3" + String.format("%02X", chip));
            mesg.setMatchPidResponse(true);
            obd2Handler.transmitMessage(mesg, false);
        }
    }

    @Override
    public void update() {
        //Update cell data
        for(int i = 0; i < chipsUsed.size(); i++){
            // Only the 0xF200 and 0xF300 groups are repeated each tick; cell voltages are
            // requested in start alone.
            int chip = chipsUsed.get(i);
        //Cell status PID update
            OBD2Message mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF200 + chip, "");
            mesg.setMatchPidResponse(true);
            obd2Handler.transmitMessage(mesg, false);
            
            mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF300 + chip, "");
            mesg.setMatchPidResponse(true);
            obd2Handler.transmitMessage(mesg, false);
        }
    }

    @Override
    public void parseMessage(OBD2Message mesg) {
        String dataBuffer = "";
        
        if(mesg.getMode() == 0x42){
            System.out.println("OBD2MESG PID: " + mesg.getPid());
            System.out.println("FIRST BYTE: " + mesg.getIntAt(0));
            System.out.println("LEN: " + mesg.getLength());
            
            // The ID is read big-endian from bytes 25 and 26, so 0xF1 then 0x03 gives 0xF103: a
            // cell voltage reply for chip 3, cells 36 to 47.
            int mesgID = ((mesg.getIntAt(25) & 0x00FF) << 8) | (mesg.getIntAt(26) & 0x00FF);
            System.out.println("ID: " + String.format("%04X", mesgID));
            
            if(mesgID < 0xF100 || mesgID >= 0xF400) //Filter out unrelated messages
                return;
           
            dataBuffer = mesg.getStrBuffer();
            int chip = mesgID & 0x000F;
            if(chip == chipsUsed.firstElement()){
                startTime = System.currentTimeMillis();
            }
            
            if(chip == chipsUsed.lastElement()){
                stopTime = System.currentTimeMillis();
            }
            
            // Values are four hex digits taken from the front of the buffer, which is shortened
            // only after a populated cell is stored; once fewer than four digits remain, the
            // remaining iterations do nothing.
            for(int i = 0; i < 12; i++){
                if(dataBuffer.length() < 4) //Protect against data overruns
                    continue;
                // For example "80E8" parses to 33000, which is stored as a voltage of 3.3.
                int val = Integer.parseInt(dataBuffer.substring(0, 4), 16);
                int cellID = (chip * 12) + i;
                if(cellsPopulated.size() <= cellID || cellsPopulated.get(cellID) == 0) //Skip cell if unpopulated
                    continue;
                
                if(mesgID >= 0xF100 && mesgID < 0xF200) //Cell voltage messages
                    cellTable.setCellVoltage(cellID, val / 10000.0);
                else if(mesgID >= 0xF300 && mesgID < 0xF300 + 256) //Open-cell voltage messages
                    cellTable.setOpencellVoltage(cellID, val / 10000.0);
                else if(mesgID >= 0xF200 && mesgID < 0xF200 + 256){ //Resistance messages
                    // The low 15 bits are the resistance in hundredths and the top bit is the
                    // shunting flag, so 0x8064 stores 1.0 with shunting on.
                    cellTable.setResistance(cellID, (val & 0x7FFF) / 100.0);
                    cellTable.setShunting(cellID, (val & 0x8000) > 0);
                }
                
                dataBuffer = dataBuffer.substring(4);
            }
            // The table is published when the last chip answers, after its cells are parsed.
            if(chip == chipsUsed.lastElement())
                pulseUpdate(cellTable);
        }
    }
}
