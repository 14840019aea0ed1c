/*
 * Downloads a logger profile by splitting it into read requests, each sent only after the previous
 * one is answered with a valid checksum. start builds every request up front and sends the first;
 * parseMessage checks each reply, appends its bytes to both a hex string and a byte stream, then
 * sends the next queued request. The mode finishes once every request is answered, or fails after
 * three net invalid replies; percent done counts answered requests.
 */
package loggerapp;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerLoggerProfileReceiveMode extends ScannerMode {

	private String profileReceived = "";
	private int profileLength = 0;
	
	private int totalMesgCount = 0;
	private int receivedMesgCount = 0;
	
	private Vector<OBD2Message> transmitMesgs = new Vector<OBD2Message>();
	private OBD2Message activeMessage = null;
	private boolean receiveDone = false;
	private int invalidMesgCount = 0;
	private ByteArrayOutputStream profileByteReceived = new ByteArrayOutputStream();
	
	private static final int MAX_INVALID_MESG_COUNT = 3; 
	
	public ScannerLoggerProfileReceiveMode(Object mode) {
				
		// Profile length counts two units per requested byte, as every slice halves it.
		profileLength = (Integer)mode;
	}

	public void start() {
		
		String messageSlice = "";
		String pidSlice = "";
		int hook = 0;
		int checksum = 0;
		
		profileReceived = "";
		receiveDone = false;
		transmitMesgs.clear();
		
		// Slices end every 112 units and at the end; for length 250 this gives requests
		// "00380000", "00380038" and "000D0070", with length in the high bytes and start address
		// in the low 16 bits.
		for (int i = 0; i <= profileLength; i++) {
			
			if (((i % 112) == 0) || (i == profileLength)) {
				
				if (i > 0) {
					
					pidSlice = String.format("00%02X%04X", (i-hook)/2, (hook/2));
					
					// Request checksum is 0x3c plus each byte of the 8-digit pid string.
					checksum = 0x3c;
					
					for (int k=0; k < pidSlice.length()-1; k+=2) {
						
						checksum += Integer.parseInt(pidSlice.substring(k,k+2),16);
					}
	
					messageSlice = String.format("%04X", checksum & 0xFFFF);
					
					totalMesgCount++;
					
					OBD2Message obd2Message = new OBD2Message(obd2Handler.getDefaultEcuID(),2,0x3c,Integer.parseInt(pidSlice,16),messageSlice);
					obd2Message.setMatchPidResponse(true);
					transmitMesgs.add(obd2Message);
					hook = i;
				}
			}
		}
		
		// A zero length builds no request, so nothing is sent and the mode never finishes on its
		// own.
		if (transmitMesgs.size() > 0) {
			
			activeMessage = transmitMesgs.remove(0);
			obd2Handler.transmitMessage(activeMessage,false);
		}
	}

	public void update() {

		
	}
	
	public int getPercentDone() {
		
		double percent = 0.0;
		
		if (totalMesgCount <= 0) {
			
			return 0;
		}
		
		percent = ((double)receivedMesgCount/totalMesgCount)*100;
		
		return (int)percent;
	}
	
	public ByteArrayOutputStream getProfileBytesReceived() {
		
		return profileByteReceived;
	}
	
	public String getProfileReceived() {
		
		return profileReceived;
	}

	public void parseMessage(OBD2Message obd2Message) {
		
		int readLength = 0;
		int readAddr = 0;
		
		int checksumCalc = 0;
		int readChecksum = 0;
		
		if (obd2Message.getMode() == 0x7C) {	
			
			// Reply pid repeats the request: length in bits 16 to 23, address in the low 16 bits.
			readLength = (obd2Message.getPid() & 0xFF0000) >> 16;
			readAddr = obd2Message.getPid() & 0xFFFF;
			// The reply checksum sits in two bytes at 7 and 6 from the end, and is compared
			// against the pid bytes plus up to readLength payload bytes.
			readChecksum = (obd2Message.getIntAt(obd2Message.getLength()-7) << 8) | obd2Message.getIntAt(obd2Message.getLength()-6);
			
			checksumCalc = ((obd2Message.getPid() & 0xFF000000) >> 24) + ((obd2Message.getPid() & 0x00FF0000) >> 16) + ((obd2Message.getPid() & 0x0000FF00) >> 8) + (obd2Message.getPid() & 0xFF);
			
			for (int i = 0; (i < readLength) && (i < obd2Message.getLength()); i++) {
				
				checksumCalc += obd2Message.getIntAt(i) & 0xFF;
			}
			
			// Reply must answer the request in flight; otherwise it counts as invalid.
			if ((obd2Message.getPid() == activeMessage.getPid()) && (readChecksum == checksumCalc)) {
				
				for (int i = 0; (i < readLength) && (i < obd2Message.getLength()); i++) {
					
					checksumCalc += obd2Message.getIntAt(i) & 0xFF;
					profileReceived += String.format("%02X",obd2Message.getIntAt(i));
					profileByteReceived.write(obd2Message.getIntAt(i) & 0xFF);
				}
				
				receivedMesgCount++;
				
				if (invalidMesgCount > 0) {
					
					// Each good reply cancels one earlier failure, so the limit counts net
					// failures.
					invalidMesgCount--;
				}
				
				if (transmitMesgs.size() > 0) {
					
					activeMessage = transmitMesgs.remove(0);
					obd2Handler.transmitMessage(activeMessage,false);
				}
				else
				{
					receiveDone = true;
				}
			}
			else
			{
				System.out.println("CHECKSUM: " + String.format("%04X - %04X", readChecksum, checksumCalc)); 
				invalidMesgCount++;
				// A failed reply clears pending output and resends the same request, keeping the
				// queue order.
				obd2Handler.clearTxBuffer();
				obd2Handler.sendMessage(activeMessage);
			}
			
			if ((receivedMesgCount >= totalMesgCount) && receiveDone) {
				
				finish();
			}
			else if (invalidMesgCount >= MAX_INVALID_MESG_COUNT)
			{
				// Error code 5 marks a failed download.
				finish(null,5);
			}
		}
	}
}
