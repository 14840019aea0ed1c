/*
 * Shows live battery data from the default ECU in one CellTable that pulseUpdate publishes: pack
 * voltage, current, state of charge, charge and discharge limits, balancing state, and per-cell
 * voltage, open-cell voltage, resistance and shunting. Start builds the chip list from the
 * populated-cell flags and sends pack, per-chip and broadcast-setup requests. While passivePolling
 * is false, update repeats the polling. If the broadcast-setup reply names an ID on the active
 * interface, the CAN filter is set, queued requests are dropped, and cell data then comes from
 * parseCanbusMessage frames. finishedHandler resets the filter.
 */
package scanner.ScannerModes;

import canbus.CanbusMessage;

import java.util.Vector;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerLiveCellsMode extends ScannerMode {
    /**
     * Record when a reply from the first and from the last used chip was last seen.
     */
    long startTime = 0, stopTime = 0;
    private Vector<Integer> cellsPopulated;
    private Vector<Integer> chipsUsed;
    private CellTable cellTable;
    
    /**
     * Default table size and chip-scan limit; setMaxCellNumber only takes effect if called before
     * start, because start sizes the table from it.
     */
    private int maxCellNumber = 180;
    /**
     * 11-bit CAN ID of the cell broadcast, taken from the 0xF2/0x02 reply; it stays 0 until then.
     */
    private int cellBcastId = 0;
    /**
     * Set by setActiveInterface; 0 means none, which keeps the mode polling because broadcast
     * setup needs a matching interface.
     */
    private int activeInterface = 0;
    
    /**
     * Set once broadcast setup succeeds; this stops update's requests and lets parseCanbusMessage
     * accept frames.
     */
    private boolean passivePolling = false; 
    
    /**
     * Per-cell arrays sized by cellCount, plus pack values kept as the raw integers from the
     * replies. balancing is 0 until a balancing reply arrives, then 1 or 2.
     */
    public class CellTable {
        public double cellList[], opencellList[], intresList[];
        public boolean shuntingList[];
        
        //Pack parameters
        public int packVoltage, packSoc, packCurrent, packDcl, packCcl;
        public int balancing;
        
        public CellTable(int cellCount) {
            cellList = new double[cellCount];
            opencellList = new double[cellCount];
            intresList = new double[cellCount];
            shuntingList = new boolean[cellCount];
            
            balancing = 0;
        }
        
        public void setBalancing(int balancing) {
            this.balancing = balancing;
        }
        
        public void setCellVoltage(int cellID, double voltage){
            cellList[cellID] = voltage;
            
            if(voltage > 6 || voltage < 0.2)
                voltage = 0.0;
        }
        
        public void setOpencellVoltage(int cellID, double voltage){
            opencellList[cellID] = voltage;
            
            if(voltage > 6 || voltage < 0.2)
                voltage = 0.0;
            
            
        }
        
        public void setResistance(int cellID, double resistance){
            intresList[cellID] = resistance;
        }
    
        public void setShunting(int cellID, boolean shunting){
            shuntingList[cellID] = shunting;
        }
        
        public void setPackDcl(int packDcl){
            this.packDcl = packDcl;
        }
        
        public void setPackCcl(int packCcl){
            this.packCcl = packCcl;
        }
        
        public void setPackSoc(int packSoc){
            this.packSoc = packSoc;
        }
        
        public void setPackVoltage(int packVoltage){
            this.packVoltage = packVoltage;
        }
        
        public void setPackCurrent(int packCurrent){
            this.packCurrent = packCurrent;
        }
        
        public int getPackDcl(){
            return(packDcl);
        }
        
        public int getPackCcl(){
            return(packCcl);
        }
        
        public int getPackSoc(){
            return(packSoc);
        }
        
        public int getPackVoltage(){
            return(packVoltage);
        }
        
        public int getPackCurrent(){
            return(packCurrent);
        }
        
        public int getBalancing(){
            return(balancing);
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
    public ScannerLiveCellsMode(Object initData){
        if(initData != null){
            cellsPopulated = (Vector<Integer>)initData;
        } else {
            System.out.println("ERROR: INVALID POP DATA");
        }
    }
    
    public void setMaxCellNumber(int cellNumber){
        maxCellNumber = cellNumber;
    }
    
    public void setActiveInterface(int activeInterface){
        this.activeInterface = activeInterface;
    }

    @Override
    public void start() {
        if(cellsPopulated == null){
            finish();
            return;
        }
        
        chipsUsed = new Vector<Integer>();
        
        for(int i = 0; i < maxCellNumber; i++) {
            int chipID = i / 12;
            // Cell i belongs to chip i / 12. The size check lets a flag list shorter than
            // maxCellNumber pass. Chips are added in ascending order, which the first and last
            // checks in parseMessage depend on. For example, flags set only for cells 0 and 30
            // give chips 0 and 2.
            if(cellsPopulated.size() > i && cellsPopulated.get(i) == 1 && !chipsUsed.contains(chipID)){
                chipsUsed.add(chipID);
            }
        }
        
        cellTable = new CellTable(maxCellNumber);
        
        //Pack data update
        OBD2Message mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00F, ""); //Pack SOC
        obd2Handler.transmitMessage(mesg, false);
                    
        mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00A, ""); //Pack CCL
        obd2Handler.transmitMessage(mesg, false);
            
        mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00B, ""); //Pack DCL
        obd2Handler.transmitMessage(mesg, false);
        
        mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00C, ""); //Pack current
        obd2Handler.transmitMessage(mesg, false);
        
        mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00D, ""); //Pack voltage
        obd2Handler.transmitMessage(mesg, false);
        
        for(int i = 0; i < chipsUsed.size(); i++){
            int chip = chipsUsed.get(i);
            //Cell data PID update
            mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF100 + chip, "");
            // The cell voltage group is requested only here; update refreshes just the 0xF200 and
            // 0xF300 groups.
            mesg.setMatchPidResponse(true);
            obd2Handler.transmitMessage(mesg, true);
            
            //Cell status PID update
            mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF200 + chip, "");
            mesg.setMatchPidResponse(true);
            obd2Handler.transmitMessage(mesg, false);
            
            mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF300 + chip, "");
            mesg.setMatchPidResponse(true);
            obd2Handler.transmitMessage(mesg, false);
        }
        
        //Bring into dedicated mode
        mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0xB2, 0x02, "");
        // Its 0xF2/0x02 reply decides in parseMessage whether to switch to broadcast listening.
        obd2Handler.transmitMessage(mesg, false);
    }

    @Override
    public void update() {
        System.out.println("OBD2 REQUESTING!");
        // After passivePolling is set nothing is sent from here; the broadcast path in
        // parseMessage queues one round of pack and balancing requests instead.
        if(!passivePolling) {
        //Pack data update
            OBD2Message mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00F, ""); //Pack SOC
            obd2Handler.transmitMessage(mesg, false);
            
            mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00A, ""); //Pack CCL
            obd2Handler.transmitMessage(mesg, false);
            
            mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00B, ""); //Pack DCL
            obd2Handler.transmitMessage(mesg, false);
            
            // Balancing status request, answered by a 0xF2/0x06 reply.
            mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0xB2, 0x06, "");
            obd2Handler.transmitMessage(mesg, false);
        
        //Update cell data
            for(int i = 0; i < chipsUsed.size(); i++){
                int chip = chipsUsed.get(i);
                // Pack current and voltage are requested twice per chip, so with three chips each
                // goes out six times per tick, and every pack voltage reply publishes the table.
                mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00C, ""); //Pack current
                obd2Handler.transmitMessage(mesg, false);
                mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00D, ""); //Pack voltage
                obd2Handler.transmitMessage(mesg, false);
                
                mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF200 + chip, "");
                mesg.setMatchPidResponse(true);
                obd2Handler.transmitMessage(mesg, false);
                
                mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00C, ""); //Pack current
                obd2Handler.transmitMessage(mesg, false);
                mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00D, ""); //Pack voltage
                obd2Handler.transmitMessage(mesg, false);
                
            //Open-cell voltage PID update
                mesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF300 + chip, "");
                mesg.setMatchPidResponse(true);
                obd2Handler.transmitMessage(mesg, false);
            }
        }
    }

    @Override
    public void parseMessage(OBD2Message mesg) {
        String dataBuffer = "";
        
        // Replies arrive in mode 0x62, the 0x22 request mode plus 0x40. Pack values are the first
        // four hex digits of the data, read as unsigned 16-bit.
        if(mesg.getMode() == 0x62){
            if(mesg.getPid() == 0xF00D) { //Pack voltage
                dataBuffer = mesg.getStrBuffer();
                cellTable.setPackVoltage(Integer.parseInt(dataBuffer.substring(0, 4), 16));
                // Each pack voltage reply publishes the whole table, including cell values kept
                // from earlier replies.
                pulseUpdate(cellTable);
            } else if(mesg.getPid() == 0xF00A) { //Pack CCL
                dataBuffer = mesg.getStrBuffer();
                cellTable.setPackCcl(Integer.parseInt(dataBuffer.substring(0, 4), 16));
            }else if(mesg.getPid() == 0xF00B) { //Pack DCL
                dataBuffer = mesg.getStrBuffer();
                cellTable.setPackDcl(Integer.parseInt(dataBuffer.substring(0, 4), 16));
            }else if(mesg.getPid() == 0xF00C) { //Pack current
                dataBuffer = mesg.getStrBuffer();
                
                int packCurrent = Integer.parseInt(dataBuffer.substring(0, 4), 16);
                // Example: "FFF6" parses to 65526; its top bit is set, so the upper bits are
                // filled and the stored current is -10.
                if((packCurrent & 0x8000) > 0)
                    packCurrent |= 0xFFFF0000; //Perform sign extension
                
                cellTable.setPackCurrent(packCurrent);
            } else if(mesg.getPid() == 0xF00F){ //Pack SOC
                dataBuffer = mesg.getStrBuffer();
                // SOC is taken from the first data byte, not from four hex digits.
                cellTable.setPackSoc(mesg.getIntAt(0));
            } else if(mesg.getPid() >= 0xF100 && mesg.getPid() < 0xF400){ //Cell data update
                dataBuffer = mesg.getStrBuffer();
                // The chip is the low four bits of the PID, so 0xF20E is chip 14, which covers
                // cells 168 to 179.
                int chip = mesg.getPid() & 0x000F;
                if(chip == chipsUsed.firstElement()){
                    startTime = System.currentTimeMillis();
                }
            
                if(chip == chipsUsed.lastElement()){
                    stopTime = System.currentTimeMillis();
                }
            
                // Values are four hex digits taken from the front of the buffer, which is
                // shortened only after a populated cell is stored; once fewer than four digits
                // remain, the remaining iterations do nothing.
                for(int i = 0; i < 12; i++){
                    if(dataBuffer.length() < 4) //Protect against data overruns
                        continue;
                    // For example "80E8" parses to 33000, which is stored as a voltage of 3.3.
                    int val = Integer.parseInt(dataBuffer.substring(0, 4), 16);
                    int cellID = (chip * 12) + i;
                    if(cellsPopulated.size() <= cellID || cellsPopulated.get(cellID) == 0) //Skip cell if unpopulated
                        continue;
                
                    if(mesg.getPid() >= 0xF100 && mesg.getPid() < 0xF200) //Cell voltage messages
                        cellTable.setCellVoltage(cellID, val / 10000.0);
                    else if(mesg.getPid() >= 0xF300 && mesg.getPid() < 0xF300 + 256) //Open-cell voltage messages
                        cellTable.setOpencellVoltage(cellID, val / 10000.0);
                    else if(mesg.getPid() >= 0xF200 && mesg.getPid() < 0xF200 + 256){ //Resistance messages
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
        } else if(mesg.getMode() == 0xF2 && mesg.getPid() == 0x02){ //Setup cell broadcast mode
            int bcastInterface = 0;
            // Example: bytes 0x0A and 0x10 form 0x0A10; bit 11 is set, so the broadcast is on
            // interface 2 and the masked ID is 0x210.
            cellBcastId = (mesg.getIntAt(0) << 8) | mesg.getIntAt(1);
            
            if((cellBcastId & 0x0800) > 0) //Bit 11 determines active interface
                bcastInterface = 2;
            else
                bcastInterface = 1;
            cellBcastId = cellBcastId & 0x07FF; //Mask out interface bit
            
            // Broadcast is used only for an ID strictly between 0 and 0x7FF that arrives on the
            // interface given to setActiveInterface; otherwise polling continues.
            if(cellBcastId < 0x07FF && cellBcastId > 0x00 && 
               activeInterface > 0 && activeInterface == bcastInterface){
                // The adapter filter is set to the broadcast ID; finishedHandler later sets it
                // back to 0.
                obd2Handler.getCandapterPort().setFilter(1, 0, cellBcastId, false);
                passivePolling = true;
                
                // Pending polled requests are cancelled and cleared, so the queue holds only the
                // pack and balancing requests below.
                obd2Handler.abortTx();
                obd2Handler.clearTxBuffer();
                
                OBD2Message tmesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00C, ""); //Pack current
                obd2Handler.transmitMessage(tmesg, true);
                tmesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00D, ""); //Pack voltage
                obd2Handler.transmitMessage(tmesg, true);
                tmesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00F, ""); //Pack SOC
                obd2Handler.transmitMessage(tmesg, true);
                tmesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00A, ""); //Pack CCL
                obd2Handler.transmitMessage(tmesg, true);
                tmesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0x22, 0xF00B, ""); //Pack DCL        
                obd2Handler.transmitMessage(tmesg, true);
            
                tmesg = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x00, 0xB2, 0x06, "");
                obd2Handler.transmitMessage(tmesg, true);
            }
        } else if(mesg.getMode() == 0xF2 && mesg.getPid() == 0x06){ //Update balancing status
            // A reply byte of 1 stores 2 and any other value stores 1, so 0 still means no reply
            // yet.
            cellTable.setBalancing(mesg.getIntAt(0) == 1 ? 2 : 1);
        }
    }
    
    @Override
    public void finishedHandler(){
        // Sets the filter ID back to 0, undoing the broadcast filter set during setup.
        obd2Handler.getCandapterPort().setFilter(1, 0, 0, false);
    }
    
    @Override
    public void parseCanbusMessage(CanbusMessage mesg) {
        // Frames are used only after broadcast setup and only from its ID. Each frame carries one
        // cell: byte 0 is the cell ID, bytes 1-2 the voltage, 3-4 resistance and shunting, 5-6 the
        // open-cell voltage, and byte 7 a checksum, all big-endian.
        if(passivePolling && mesg != null && mesg.getId() == cellBcastId) {
            int cellID = mesg.getIntAt(0);
                    
            int cellVoltage = (mesg.getIntAt(1) << 8) | mesg.getIntAt(2);
            int opencellVoltage = (mesg.getIntAt(5) << 8) | mesg.getIntAt(6);
            int cellRes = (mesg.getIntAt(3) << 8) | mesg.getIntAt(4);
            int checksumByte = mesg.getIntAt(7);
            
            //Confirm checksum
            int cksum = cellBcastId + 0x08;
            // The checksum is the low byte of the ID plus 8 plus bytes 0 to 6. For ID 0x210 and
            // bytes 05 80 E8 00 64 81 02 this gives 0x218 + 0x254 = 0x46C, so byte 7 must be 0x6C.
            for(int j = 0; j < 7; j++){
                cksum += mesg.getIntAt(j);
            }
            cksum = cksum & 0x00FF;
                    
            // A cell ID beyond the table is skipped.
            if(cksum == checksumByte && cellID < maxCellNumber){
                // With those example bytes, cell 5 gets 3.3 V, an open-cell voltage of 3.3026 and
                // a resistance of 1.0, with shunting off.
                cellTable.setCellVoltage(cellID, cellVoltage / 10000.0);
                cellTable.setOpencellVoltage(cellID, opencellVoltage / 10000.0);
                cellTable.setResistance(cellID, (cellRes & 0x7FFF) / 100.0);
                cellTable.setShunting(cellID, (cellRes & 0x8000) > 0);
                        
                // The table is published when the last cell's ID arrives.
                if(cellID == maxCellNumber - 1)
                    pulseUpdate(cellTable);
            }
        }
    }
}
