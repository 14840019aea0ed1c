/*
 * Scanner mode that looks for logger ECUs by asking for OBD-II mode 9 PID 11 and matching the
 * returned identifier text. With a target id above zero it filters the CAN adapter to that ECU and
 * finishes when it answers; otherwise it broadcasts and, depending on the target value, finishes
 * on the first match or collects every responding ECU id until nine updates pass.
 */
package loggerapp;

import java.util.ArrayList;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerConnectLoggerMode extends ScannerMode {

	private int timeoutCount = 0;
	private int prevBaudrate = 0;
	private int targetEcuId = 0;

	private ArrayList<Integer> ecuIdList = new ArrayList<Integer>();

	public ScannerConnectLoggerMode(Object obj) {

		if (obj != null) {

			// Target semantics: above zero addresses that ECU, -1 accepts the first matching ECU,
			// 0 or null collects all of them.
			targetEcuId = (int) obj;
		}
		else
		{
			targetEcuId = 0;
		}
	}

	public void start() {

		if (targetEcuId <= 0) {

			// 0x7df is the OBD-II functional broadcast address, reaching every ECU at once.
			obd2Handler.requestPid(0x7df, 9, 11, false);
		}
		else
		{
			configureCandapterForId(targetEcuId + 8);
			obd2Handler.requestPid(9, 11, false);
		}
	}

	public void update() {

		// After nine update calls with no finish, collect mode returns the ids gathered so far and
		// targeted mode times out.
		if (timeoutCount >= 9) {

			if (targetEcuId <= 0) {

				returnValue = ecuIdList;
				finish(ecuIdList);
			}
			else {

				timeout();
			}

			return;
		}

		if (targetEcuId <= 0) {

			obd2Handler.requestPid(0x7df, 9, 11, false);
		}
		else
		{
			obd2Handler.requestPid(9, 11, false);
		}

		timeoutCount++;
	}

	/**
	 * Takes the response id, which is the request id plus 8; for example 0x7E8 sets the default
	 * ECU to 0x7E0 and accepts only 0x7E8 frames.
	 */
	private void configureCandapterForId(int ecuId) {

		obd2Handler.setDefaultEcuID(ecuId-8);
		obd2Handler.getCandapterPort().setMask(0, 0x7FF, false);
		obd2Handler.getCandapterPort().setFilter(0, 0, ecuId, false);
	}

	public void parseMessage(OBD2Message obd2Message) {

		// Positive responses carry the request mode plus 64.
		if ((obd2Message.getMode() == 9+64) && (obd2Message.getPid() == 11)) {

			String bmsType = "";

			// Bytes 1 to 10 are read as ten characters of identifier text.
			for (int i = 1; i < 11; i++) {

				bmsType += "" + (char)obd2Message.getIntAt(i);
			}

			if (bmsType.equals("ORIONDATA1")) {

				if ((targetEcuId == -1) || (targetEcuId == obd2Message.getEcu()-8)) {

					configureCandapterForId(obd2Message.getEcu());
					finish();
				}
				else
				{
					int newEcu = 0;
					newEcu = obd2Message.getEcu() - 8;

					if (!ecuIdList.contains(newEcu)) {

						ecuIdList.add(newEcu);
					}
				}
			}
		}
	}
}
