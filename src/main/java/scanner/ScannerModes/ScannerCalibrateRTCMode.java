/*
 * Sends the current local time to the device and waits for one reply. start() reads year, month,
 * day, hour, minute and second from a single Calendar, adds a 16-bit checksum, and transmits them
 * as one hex string. parseMessage() finishes the mode on a matching reply. update() is empty, so
 * this mode raises no timeout of its own.
 */
package scanner.ScannerModes;

import java.util.Calendar;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerCalibrateRTCMode extends ScannerMode {

	public ScannerCalibrateRTCMode(Object passValue) {
	}

	@Override
	public void start() {
		int checksum = 0;
		// Every field reads the same Calendar instance, so all six come from one moment.
		Calendar now = Calendar.getInstance();
		// The year goes out as an offset from 2000 so it fits two hex digits, and Calendar.MONTH
		// counts from 0, so 1 is added on the next line.
		int dateYear = now.get(Calendar.YEAR)-2000;
		int dateMonth = now.get(Calendar.MONTH)+1;
		int dateDay = now.get(Calendar.DAY_OF_MONTH);
		int dateHour = now.get(Calendar.HOUR_OF_DAY);
		int dateMin = now.get(Calendar.MINUTE);
		int dateSec = now.get(Calendar.SECOND);
		
		// The checksum is a fixed 0x3F plus the six fields, masked to 16 bits; fields 24, 5, 17,
		// 9, 30, 0 give 63+24+5+17+9+30+0 = 148, which is 0x0094.
		checksum += 0x3F;
		checksum += dateYear;
		checksum += dateMonth;
		checksum += dateDay;
		checksum += dateHour;
		checksum += dateMin;
		checksum += dateSec;
		checksum &= 0xFFFF;
		
		
		// Twelve hex digits of time are followed by four of checksum, so the fields above become
		// 180511091E000094.
		String dateStr = String.format("%02X%02X%02X%02X%02X%02X%04X", dateYear, dateMonth, dateDay, dateHour, dateMin, dateSec, checksum);
		System.out.println("DATESTR: "+dateStr);
		obd2Handler.transmitMessage(new OBD2Message(obd2Handler.getDefaultEcuID(), 8, 0x3b, 4, dateStr), false);
		System.out.println("STARTING CALIBRATION!!");
	}

	@Override
	public void update() {
	}

	@Override
	public void parseMessage(OBD2Message obd2Message) {
		// Only a 0x7F reply for 0x3B whose first data byte is 0x72 ends the mode; any other reply
		// is ignored.
		if(obd2Message.getMode() == 0x7F && obd2Message.getPid() == 0x3B){
			if(obd2Message.getIntAt(0) == 0x72){
				System.out.println("PACK CALIBRATION SUCCESS");
				finish();
			}
		}
	}

}
