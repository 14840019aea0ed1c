/*
 * Gathers per-cell data used to judge which cells are populated. start() reads one 0xF1xx value
 * per chip of twelve cells and then queues the GUESSPOP flag bitmap. parseMessage() stores each
 * cell's 16-bit reading in the low bits of populatedList and the flag in bit 16. It finishes with
 * the array when the bitmap arrives.
 */
package scanner.ScannerModes;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerGuessPopMode extends ScannerMode {
	int maxCellNumber = 0;
	private int[] populatedList;

	public ScannerGuessPopMode(Object passValue){
		if(passValue != null){
			maxCellNumber = (Integer) passValue;
			populatedList = new int[maxCellNumber];
		}else{
			maxCellNumber = 0;
		}
	}

	@Override
	public void start() {
		if(maxCellNumber > 0){
			// Rounded up to whole chips: with 30 cells chips 0 to 2 are read.
			for(int i = 0; i < ((maxCellNumber + 11) / 12); i++){
				obd2Handler.transmitMessage(new OBD2Message(obd2Handler.getDefaultEcuID(), 0, 0x22, 0xF100 + i, ""),false);
			}
			obd2Handler.transmitMessage(new OBD2Message(obd2Handler.getDefaultEcuID(), 0, 0xB0, ScannerCellFlagMode.CELLFLAG_GUESSPOP, ""),false);	
		}else{
			finish();
		}
	}

	@Override
	public void update() {
	}

	@Override
	public void parseMessage(OBD2Message obd2Message) {
		String mesgBuffer = "";
		int chipNum = 0;
		if(obd2Message.getMode() == 0x62 && obd2Message.getPid() >= 0xF100 && obd2Message.getPid() < 0xF200){
			mesgBuffer = obd2Message.getStrBuffer();
			// The chip number is the PID's low nibble, so 0xF102 covers cells 24 to 35. Each cell
			// consumes the next four hex characters of the string buffer.
			chipNum = obd2Message.getPid() & 0xF;
			// The last chip's cells past maxCellNumber are not read.
			for(int i=0; i < 12 && (chipNum*12)+i < maxCellNumber; i++){
				// OR keeps bit 16 if the bitmap arrived first, and the reading fills bits 0 to 15.
				populatedList[(chipNum*12)+i] |= (Integer.parseInt(mesgBuffer.substring(0, 4),16) & 0xFFFF);
				mesgBuffer = mesgBuffer.substring(4);
				System.out.println("CELL "+((chipNum*12)+i)+": "+populatedList[(chipNum*12)+i]);
			}
		}

		if(obd2Message.getMode() == 0xF0 ){
			System.out.println("GUESSPOP DATA: "+obd2Message);
			int cellNum = 0;
			for(int i=0; i < obd2Message.getLength(); i++ ){
				for(int k = 7; k >= 0; k--){
					int num = obd2Message.getIntAt(i);
					System.out.println("NUM: "+num);
					if((num & (1<<k)) > 0){
						// Bit 16 keeps the flag clear of the 16-bit reading, so a reading of
						// 0x0123 with the flag set is stored as 0x10123.
						populatedList[cellNum] |= (1 << 16);
					}else{
						populatedList[cellNum] &= ~(1 << 16);
					}
					System.out.println("CELL "+cellNum+": "+(populatedList[cellNum] & 0xFFFF));
					cellNum++;
					if(cellNum >= maxCellNumber)break;
				}
				if(cellNum >= maxCellNumber)break;
			}
			finish(populatedList);
		}
	}

}
