/*
 * Looks for a device whose 09/0B reply carries the expected ten-character type string. A target of
 * 0 or less broadcasts on 0x7DF and gathers other responding base IDs in ecuIdList, which finish()
 * returns after nine repeats. A positive target tunes the port to that device first and times out
 * after nine repeats. Reply IDs are taken as the base ID plus 8.
 */
package scanner.ScannerModes;

import java.util.ArrayList;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerConnectMode extends ScannerMode {
	private int timeoutCount = 0;
	private int prevBaudrate = 0;
	private int targetEcuId = 0;
	private ArrayList<Integer> ecuIdList = new ArrayList<Integer>(); 

	public ScannerConnectMode(Object passValue) {
		if(passValue != null){
			targetEcuId = (Integer)passValue;
		}else{
			targetEcuId = 0;
		}
	}
	
	@Override
	public void start() {
		if(targetEcuId <= 0){
			obd2Handler.requestPid(0x7DF, 0x09, 0x0B, false);
		}else{
			// configureCandapterForId() takes the reply ID, so the default ID becomes the base and
			// the filter the base plus 8; target 0x7E0 filters on 0x7E8.
			configureCandapterForId(targetEcuId + 8);
			obd2Handler.requestPid(0x09, 0x0B, false);
		}
	}

	@Override
	public void update() {
		if(timeoutCount >= 9){
			if(targetEcuId <= 0){
				returnValue = ecuIdList;
				finish(ecuIdList);
			}else{
				timeout();
			}
			return;
		}
		if(targetEcuId <= 0){
			obd2Handler.requestPid(0x7DF, 0x09, 0x0B, false);
		}else{
			obd2Handler.requestPid(0x09, 0x0B, false);
		}
		timeoutCount++;
	}
	
	private void configureCandapterForId(int ecuId){
		obd2Handler.setDefaultEcuID(ecuId-8);
		// Mask 0x7FF covers all eleven bits of a standard CAN ID, so filter 0 compares the whole
		// ID.
		obd2Handler.getCandapterPort().setMask(0, 0x7FF, false);
		obd2Handler.getCandapterPort().setFilter(0, 0, ecuId, false);
	}

	@Override
	public void parseMessage(OBD2Message obd2Message) {
		if(obd2Message.getMode() == 0x49 && obd2Message.getPid() == 0x0B){
			String bmsType = "";
			for(int i = 1; i < 11; i++){
				bmsType += ""+(char)obd2Message.getIntAt(i);
			}
			if(bmsType.equals("ORIONBMS01")){
				// A type match from any base other than the target is added to ecuIdList once and
				// does not finish. A target of -1 finishes on the first match and tunes the port
				// to that sender. A match whose base equals the target also finishes, which for
				// target 0 means a device at base 0.
				if(targetEcuId != -1 && targetEcuId != (obd2Message.getEcu()-8)){
					int newEcu = 0;
					newEcu = obd2Message.getEcu()-8;
					if(!ecuIdList.contains(newEcu)){
						ecuIdList.add(newEcu);
					}
				}else{
					if(targetEcuId == -1){
						configureCandapterForId(obd2Message.getEcu());
					}
					finish();
				}
			}
		}
	}

}
