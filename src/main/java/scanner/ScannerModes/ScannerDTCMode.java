/*
 * Collects trouble codes and per-cell fault flags in one pass. start() takes the DTC map from
 * scannerHandler and queues, all with the true flag, requests for modes 03, 07 and 0A, two
 * messages with data 0102, and flag reads for low, open and weak cells. parseMessage() forwards
 * the listed reply modes to the map and turns each 0xF0 bitmap into CellFaultEntry flags.
 * getCellFaultList() hands out the list those replies update.
 */
package scanner.ScannerModes;

import java.util.ArrayList;

import obd2.OBD2Message;

import scanner.ScannerDTCMap;
import scanner.ScannerMode;

public class ScannerDTCMode extends ScannerMode {
	private ScannerDTCMap scannerDTCMap;
	private int maxCellNum = 0;
	private ArrayList<CellFaultEntry> cellFaultList = new ArrayList<CellFaultEntry>();
	
	public static final int CELLFLAG_POPULATED = 0;
	public static final int CELLFLAG_SHUNTING = 1;
	public static final int CELLFLAG_LOW = 2;
	public static final int CELLFLAG_OPEN = 3;
	public static final int CELLFLAG_WEAK = 4;
	public static final int CELLFLAG_ADC = 5;
	public static final int CELLFLAG_BLANK = 6;
	public static final int CELLFLAG_GUESSPOP = 7;

	/**
	 * One entry per cell is built up front and numbered from 1, so index i holds cell i+1. A null
	 * passValue leaves the list empty, and start() then finishes at once.
	 */
	public ScannerDTCMode(Object passValue){
		if(passValue != null){
			maxCellNum = (Integer) passValue;
		}else{
			maxCellNum = 0;
		}
		for(int i = 0; i < maxCellNum; i++){
			cellFaultList.add(new CellFaultEntry(i+1));
		}
	}

	@Override
	public void start() {
		if(scannerHandler != null){
			scannerDTCMap = scannerHandler.getScannerDTCMap();
		}else{
			scannerDTCMap = null;
		}
		// Without cells or a DTC map there is nothing to fill, so the mode finishes before any
		// request is queued.
		if(maxCellNum == 0 || scannerDTCMap == null){
			finish();
			return;
		}
		
		obd2Handler.requestPid(0x03, 0x00, true);
		obd2Handler.requestPid(0x07, 0x00, true);
		obd2Handler.requestPid(0x0A, 0x00, true);
		obd2Handler.transmitMessage(new OBD2Message(0, 2, 2, 0,"0102"), true);
		obd2Handler.transmitMessage(new OBD2Message(0, 2, 2, 1,"0102"), true);
		obd2Handler.transmitMessage(new OBD2Message(obd2Handler.getDefaultEcuID(), 0, 0xB0, CELLFLAG_LOW, ""),true);
		obd2Handler.transmitMessage(new OBD2Message(obd2Handler.getDefaultEcuID(), 0, 0xB0, CELLFLAG_OPEN, ""),true);
		obd2Handler.transmitMessage(new OBD2Message(obd2Handler.getDefaultEcuID(), 0, 0xB0, CELLFLAG_WEAK, ""),true);	
	}
	
	/**
	 * Returns the list that parseMessage() changes in place rather than a copy, so its entries
	 * keep changing after the call.
	 */
	public synchronized ArrayList<CellFaultEntry> getCellFaultList(){
		return cellFaultList;
	}

	@Override
	public void update() {
		
	}

	@Override
	public void parseMessage(OBD2Message obd2Message) {	
		// Each reply mode is its request mode plus 0x40: 0x43 answers 03, 0x47 answers 07, 0x4A
		// answers 0A and 0x42 answers 02. Modes 0x44, 0x52, 0x53, 0x57 and 0x04 also go to the
		// map.
		switch(obd2Message.getMode()){
		case 0x42:
		case 0x43:
		case 0x44:
		case 0x47:
		case 0x4A:
		case 0x52:
		case 0x53:
		case 0x57:
		case 0x04:
			scannerDTCMap.handleMessage(obd2Message);
			break;
		case 0xF0:
			// The reply PID names which flag the bitmap carries, so one 0xF0 reply sets one field
			// on every cell. Bit 7 of byte 0 is index 0, and counting stops at maxCellNum.
			int cellNum = 0;
			for(int i=0; i < obd2Message.getLength(); i++){
				for(int k = 7; k >= 0; k--){
					int num = obd2Message.getIntAt(i);
					if((num & (1<<k)) > 0){
						updateCellFault(cellNum, obd2Message.getPid(), true);
					}else{
						updateCellFault(cellNum, obd2Message.getPid(), false);
					}
					cellNum++;
					if(cellNum >= maxCellNum)break;
				}
				if(cellNum >= maxCellNum)break;
			}
			break;
		}
	}
	/**
	 * Holds the fault state of one cell, numbered from 1. All three flags stay false until a
	 * matching 0xF0 reply sets them.
	 */
	public class CellFaultEntry{
		private boolean weakCell = false;
		private boolean openCell = false;
		private boolean lowCell = false;
		private int cellNumber = 0;
		public CellFaultEntry(int cellNumber){
			this.cellNumber = cellNumber;
		}
		public void setCellNumber(int cellNumber){
			this.cellNumber = cellNumber;
		}
		public void setWeakCell(boolean weakCell){
			this.weakCell = weakCell;
		}
		public void setOpenCell(boolean openCell){
			this.openCell = openCell;
		}
		public void setLowCell(boolean lowCell){
			this.lowCell = lowCell;
		}
		public int getCellNumber(){
			return cellNumber;
		}
		public boolean getWeakCell(){
			return weakCell;
		}
		public boolean getOpenCell(){
			return openCell;
		}
		public boolean getLowCell(){
			return lowCell;
		}
	}
	/**
	 * cellNum is a zero-based index into cellFaultList, and a PID other than low, open or weak
	 * changes nothing.
	 */
	private void updateCellFault(int cellNum, int pid, boolean value){
		switch(pid){
		case CELLFLAG_LOW:
			cellFaultList.get(cellNum).setLowCell(value);
			break;
		case CELLFLAG_OPEN:
			cellFaultList.get(cellNum).setOpenCell(value);
			break;
		case CELLFLAG_WEAK:
			cellFaultList.get(cellNum).setWeakCell(value);
			break;
		}
	}
}
