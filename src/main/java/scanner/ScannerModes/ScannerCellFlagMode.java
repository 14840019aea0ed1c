/*
 * Reads one kind of per-cell flag as a bitmap and returns it as one boolean per cell. The
 * constructor takes the cell count, and setFlagType() picks which CELLFLAG value start() sends
 * under 0xB0, so it must be called before start(). parseMessage() unpacks the 0xF0 reply and
 * finishes with the array. With no cell count or no handler, start() finishes at once.
 */
package scanner.ScannerModes;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerCellFlagMode extends ScannerMode {
	
	public static final int CELLFLAG_POPULATED = 0;
	public static final int CELLFLAG_SHUNTING = 1;
	public static final int CELLFLAG_LOW = 2;
	public static final int CELLFLAG_OPEN = 3;
	public static final int CELLFLAG_WEAK = 4;
	public static final int CELLFLAG_ADC = 5;
	public static final int CELLFLAG_BLANK = 6;
	public static final int CELLFLAG_GUESSPOP = 7;
	
	int flagNum = 0;
	int maxCellNumber = 0;
	private boolean[] flagList;

	/**
	 * A null passValue leaves flagList unallocated and the count 0, which start() treats as
	 * nothing to read.
	 */
	public ScannerCellFlagMode(Object passValue){
		if(passValue != null){
			maxCellNumber = (Integer) passValue;
			flagList = new boolean[maxCellNumber];
		}else{
			maxCellNumber = 0;
		}
	}
	public void setFlagType(int flagNum){
		this.flagNum = flagNum;
	}

	@Override
	public void start() {
		if(maxCellNumber > 0 && obd2Handler != null){
			obd2Handler.transmitMessage(new OBD2Message(obd2Handler.getDefaultEcuID(), 0, 0xB0, flagNum, ""),false);
		}else{
			finish();	
		}
	}

	@Override
	public void update() {
	}

	@Override
	public void parseMessage(OBD2Message obd2Message) {
		if(obd2Message.getMode() == 0xF0 ){
			System.out.println("FLAG DATA: "+obd2Message);
			int cellNum = 0;
			// Bytes are read in order and bits from the top down, so bit 7 of byte 0 is cell 0 and
			// bit 0 of byte 1 is cell 15. Both loops stop once maxCellNumber cells are set, so 10
			// cells use byte 0 and the top two bits of byte 1.
			for(int i=0; i < obd2Message.getLength(); i++){
				for(int k = 7; k >= 0; k--){
					int num = obd2Message.getIntAt(i);
					System.out.println("NUM: "+num);
					if((num & (1<<k)) > 0){
						flagList[cellNum]= true;
					}else{
						flagList[cellNum]= false;
					}
					System.out.println("CELL "+cellNum+": "+flagList[cellNum]);
					cellNum++;
					if(cellNum >= maxCellNumber)break;
				}
				if(cellNum >= maxCellNumber)break;
			}
			finish(flagList);
		}
	}

}
