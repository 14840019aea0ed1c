/*
 * Uploads a hex-encoded profile string to the ECU as a queue of chunk messages, sending the next
 * one only after a positive reply to the last. start builds the queue and sends the first chunk.
 * parseMessage advances, resends or counts failures, and ends the mode when the queue drains or
 * failures pile up. The two message counters feed getPercentDone, and finishedHandler restores the
 * adapter filters afterwards.
 */
package loggerapp;

import java.util.Vector;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerLoggerProfileTransmitMode extends ScannerMode
{
	/**
	 * Two hex characters per byte; an empty profile makes start finish at once.
	 */
	private String profile = "";
	private int totalMesgCount = 0;
	private int receivedMesgCount = 0;
	private int failResponse = 0;
	/**
	 * Raised by failure or resend replies and lowered by each success, so the mode gives up only
	 * after three net failures.
	 */
	private int invalidMesgCount = 0;
	private OBD2Message activeMessage = null;
	private Vector<OBD2Message> transmitMesgs = new Vector<OBD2Message>();
	private static final int MAX_INVALID_MESG_COUNT = 3;
	private boolean transmitDone = false;
	private int obd2EcuId = 0;

	public ScannerLoggerProfileTransmitMode(Object profileText)
	{
		profile = (String) profileText;
	}

	public void setObd2EcuId(int obd2EcuId)
	{
		this.obd2EcuId = obd2EcuId;
	}

	public void start()
	{
		int hook = 0, checksum;
		String messageSlice = "";

		if ("".equals(profile))
		{
			finish();
			return;
		}

		transmitMesgs.clear();

		transmitDone = false;

		// The bound includes the length so the trailing partial chunk is emitted; full chunks are
		// 112 hex characters (56 bytes). A 120-character profile gives slices ending at 112 and
		// 120, with headers 380000 (56 bytes at offset 0) and 040038 (4 bytes at offset 56).
		for (int i = 0; i <= profile.length(); ++i)
		{
			if (((i % (8 * 14) == 0) || (i == profile.length())) && (i > 0))
			{
				messageSlice = String.format("%02X%04X", (i-hook) / 2, hook / 2) + profile.substring(hook, i);

			    // 0x3B plus every header and data byte, kept to the low 16 bits and appended as
			    // four hex digits.
			    checksum = 0;
			    checksum += 0x3B;
			    for (int k = 0; k < messageSlice.length() - 1; k += 2)
			    {
			      checksum += Integer.parseInt(messageSlice.substring(k, k + 2), 16);
			    }
			    messageSlice = messageSlice + String.format("%04X", 0xFFFF & checksum);

			    if (i > 0)
			    {
					++totalMesgCount;
					transmitMesgs.add(new OBD2Message(obd2Handler.getDefaultEcuID(), messageSlice.length()/2, 0x3B, 0x00, messageSlice));
			    }
			    hook = i;
			}
		}

		obd2Handler.getCandapterPort().setFilter(1, 0, obd2EcuId + 8, false);

		// Closing message queued after all chunks, with its reply expected from obd2EcuId.
		OBD2Message obd2Message = new OBD2Message(obd2Handler.getDefaultEcuID(), 0x02, 0x3B, 0x03, "003E");
		obd2Message.setReturnEcu(obd2EcuId);
		transmitMesgs.add(obd2Message);
		++totalMesgCount;

		if (transmitMesgs.size() > 0)
		{
			activeMessage = transmitMesgs.remove(0);
			obd2Handler.transmitMessage(activeMessage, false);
		}
	}

	public int getPercentDone()
	{
		double percent= 0;
		if (totalMesgCount <= 0) return 0;
		percent = ((double)receivedMesgCount / totalMesgCount * 100);
		return (int)percent;
	}

	public void finishedHandler()
	{
		if (this.modeState == 1)
		{ // restore filters and address to enable logging
			obd2Handler.setDefaultEcuID(obd2EcuId);
			obd2Handler.getCandapterPort().setMask(0, 0x7FF, false);
			obd2Handler.getCandapterPort().setFilter(0, 0, obd2EcuId + 8, false);
			obd2Handler.getCandapterPort().setFilter(1, 0, obd2EcuId + 8, false);
		}
	}

	public void update() {}

	public void parseMessage(OBD2Message obd2Message)
	{
		if ((obd2Message.getMode() == 0x7F) && (obd2Message.getPid() == 0x3B))
		{
			switch (obd2Message.getIntAt(0))
			{
				case 0x40: // failure response
					// Aborts only when the failure answers the final message and is 4 bytes long;
					// its second byte becomes the finish result with code 4.
					if ((receivedMesgCount == (totalMesgCount-1)) && (obd2Message.getLength() == 4))
					{ // abort if last mesg
						failResponse = obd2Message.getIntAt(1);
						finish(Integer.valueOf(failResponse), 4);
						return;
					}
					else
						++invalidMesgCount;
					break;

				case 0x72: // success, continue dealing out messages
					++receivedMesgCount;
					if (invalidMesgCount > 0)
						--invalidMesgCount;

					if (transmitMesgs.size() > 0)
					{
						activeMessage = transmitMesgs.remove(0);
						obd2Handler.transmitMessage(activeMessage, false);
					}
					else
						transmitDone = true;

					break;

				case 0x77: // resend
					++invalidMesgCount;
					obd2Handler.clearTxBuffer();
					obd2Handler.sendMessage(activeMessage);
					break;

				case 0x75: // resend
					++invalidMesgCount;
					obd2Handler.clearTxBuffer();
					obd2Handler.sendMessage(activeMessage);
					break;

				// Unlisted reply codes are resent without counting toward the failure limit.
				default: // resend
					obd2Handler.clearTxBuffer();
					obd2Handler.sendMessage(activeMessage);
					break;
			}
		}

		if (transmitDone)
			finish();
		else if (invalidMesgCount >= MAX_INVALID_MESG_COUNT)
			finish(null, 5);
	}
}
