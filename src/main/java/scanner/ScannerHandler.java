/*
 * Reads CAN frames from the port on its own thread and routes them. Standard-ID frames from 0x700
 * to 0x7FF go through the OBD2 handler to the current scanner mode, and all other frames update
 * the passive parameters whose message ID matches before they also reach the mode. One mode runs
 * at a time: further modes wait in a queue, and a listener attached in setMode starts the next
 * queued mode, or an idle mode, when the current one reports completion. The volatile busOpen and
 * busPaused flags drive the run loop, so openCanbus or setCandapterPort must be called before run,
 * or the loop exits at once.
 */
package scanner;

import canbus.CanbusMessage;
import canbus.CandapterPort;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;

import obd2.OBD2Handler;
import obd2.OBD2Message;

import scanner.ScannerModes.ScannerIdleMode;

public class ScannerHandler implements Runnable
{

	private CandapterPort candapterPort;
	private OBD2Handler obd2Handler;

	private ScannerDTCMap scannerDTCMap = new ScannerDTCMap();
	private ScannerMode scannerMode = new ScannerIdleMode();
	private ScannerParameterMap parameterMap = new ScannerParameterMap();
	private ScannerCommandMap commandMap = new ScannerCommandMap();
	private ScannerParameterGroupMap groupMap = new ScannerParameterGroupMap();
	private LinkedList<ScannerMode> modeQueue = new LinkedList<ScannerMode>();

	/**
	 * Cleared by closeCanbus or stopPolling, which ends run.
	 */
	private volatile boolean busOpen = false;
	private String firmwareCode = "";
	private int cellCount = 0;
	private volatile boolean busPaused = false;

	public ScannerHandler(CandapterPort candapterPort, int baudrate)
	{
		openCanbus(candapterPort, baudrate);
	}

	public ScannerHandler()
	{
	}

	/**
	 * The firmware code and cell count are passed to the parameter map before parsing, so
	 * setFirmwareCode and setCellCount must be called before this. Groups are resolved against
	 * this parameter map, so loadParameterGroups belongs after it.
	 */
	public boolean loadParameters(InputStream parameterFile)
	{
		parameterMap.setFirmwareCode(firmwareCode);
		parameterMap.setCellCount(cellCount);
		return parameterMap.loadParameters(parameterFile);
	}

	public boolean loadCommands(InputStream commandsFile)
	{
		return commandMap.loadCommands(commandsFile);
	}

	public boolean loadParameterGroups(InputStream groupsFile)
	{
		return groupMap.loadGroups(groupsFile, parameterMap);
	}

	public String getFirmwareCode()
	{
		return firmwareCode;
	}

	public OBD2Handler getOBD2Handler()
	{
		return obd2Handler;
	}

	public ScannerCommandMap getCommandMap()
	{
		return commandMap;
	}

	public ScannerParameterMap getParameterMap()
	{
		return parameterMap;
	}

	public ScannerParameterGroupMap getParameterGroupMap()
	{
		return groupMap;
	}

	public ScannerDTCMap getScannerDTCMap()
	{
		return scannerDTCMap;
	}

	public void setFirmwareCode(String firmwareCode)
	{
		this.firmwareCode = firmwareCode;
	}

	public void setCellCount(int cellCount)
	{
		this.cellCount = cellCount;
	}

	public void openCanbus(CandapterPort port, int baudrate)
	{
		candapterPort = port;
		candapterPort.setBaudrate(baudrate);
		candapterPort.startPolling();
		obd2Handler = new OBD2Handler(port);
		busOpen = true;
		busPaused = false;
	}

	public void closeCanbus()
	{
		clearModeQueue();
		if (scannerMode != null)
			scannerMode.terminate();
		if (obd2Handler != null)
		{
			obd2Handler.clearTxBuffer();
			obd2Handler.abortTx();
		}
		if (candapterPort != null)
			candapterPort.closeCanbus();
		busOpen = false;
		busPaused = false;
	}

	/**
	 * Ends the run loop and any mode like closeCanbus, but leaves the port itself open.
	 */
	public void stopPolling()
	{
		clearModeQueue();
		if (scannerMode != null)
			scannerMode.terminate();
		if (obd2Handler != null)
		{
			obd2Handler.clearTxBuffer();
			obd2Handler.abortTx();
		}
		busOpen = false;
		busPaused = false;
	}

	@Override
	public void run()
	{

		while (busOpen)
			if (!busPaused)
				try
				{
					// With no pending frame the loop sleeps 5 ms instead of spinning. An exception
					// from a frame is logged and the loop goes on.
					if (candapterPort == null || candapterPort.getRxSize() <= 0)
					{
						try
						{
							Thread.sleep(5);
						}
						catch (Exception e)
						{
							System.err.println(e);
						}
						continue;
					}

					CanbusMessage canbusMessage = candapterPort.receiveMessage();
					if (canbusMessage == null)
						continue; // nothing from the Candapter
					handleMessage(canbusMessage);
				}
				catch (Exception e)
				{
					System.err.println(e);
					e.printStackTrace();
				}
			else
				try
				{
					// While paused no frames are read from the port, and the flag is checked again
					// every 100 ms.
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}

	}

	public ScannerMode getMode()
	{
		return scannerMode;
	}

	/**
	 * A mode starts at once only when the current one is idle; otherwise it waits until the
	 * running mode finishes.
	 */
	public synchronized void enqueueMode(ScannerMode mode)
	{
		if (scannerMode instanceof ScannerIdleMode)
			setMode(mode);
		else
			modeQueue.add(mode);
	}

	public synchronized void clearModeQueue()
	{
		if (scannerMode != null)
			scannerMode.terminate();
		modeQueue.clear();
		setMode(new ScannerIdleMode(null));
	}

	public boolean isCanbusOpen()
	{
		if (busOpen && obd2Handler != null && scannerDTCMap != null)
			return true;
		return false;
	}

	public boolean isPaused()
	{
		return busPaused;
	}

	/**
	 * Stops an unfinished mode and drops pending and in-progress transmits, so the new mode's
	 * requests are not mixed with the old one's.
	 */
	public synchronized void setMode(ScannerMode mode)
	{
		if (!scannerMode.isFinished())
			scannerMode.terminate();
		if (obd2Handler != null)
		{
			obd2Handler.clearTxBuffer();
			obd2Handler.abortTx();
		}

		mode.addMyEventListener(new MyEventListener()
		{
			@Override
			public void myEventOccurred(MyEvent evt)
			{
				// event 0 and events while idle are ignored; event 2 is a timeout
				if ((Integer) evt.getSource() == 0 || scannerMode instanceof ScannerIdleMode)
					return;
				else if ((Integer) evt.getSource() == 2)
				{
					System.out.println("MODE TIMEOUT: " + scannerMode + " " + evt);
					// After a timeout the rest of the queue is dropped, so the handler falls back
					// to idle.
					modeQueue.clear();
				}
				else
					System.out.println("MODE COMPLETE: " + scannerMode + " " + evt);

				if (obd2Handler != null)
				{
					obd2Handler.clearTxBuffer();
					obd2Handler.abortTx();
				}

				// Calls back into setMode, so each completion event chains on to the next queued
				// mode.
				if (modeQueue.peek() != null)
					setMode(modeQueue.removeFirst());
				else
					setMode(new ScannerIdleMode(null));
			}
		});

		mode.setObd2Handler(obd2Handler);
		mode.setScannerHandler(this);
		mode.initMode();
		// Assigned before start, so a reply to the first request, or the mode ending in start,
		// is handled as this mode's.
		scannerMode = mode;
		mode.start();
	}

	public void setCandapterPort(CandapterPort candapterPort)
	{
		this.candapterPort = candapterPort;
		obd2Handler = new OBD2Handler(candapterPort);
		busOpen = true;
		busPaused = false;
	}

	public CandapterPort getCandapterPort()
	{
		return candapterPort;
	}

	/**
	 * Aborting and clearing transmits means no request is left waiting on a reply the paused loop
	 * would not read.
	 */
	public void pauseHandler()
	{
		busPaused = true;
		obd2Handler.abortTx();
		obd2Handler.clearTxBuffer();
	}

	public void resumeHandler()
	{
		busPaused = false;
	}

	public void handleMessage(CanbusMessage canbusMessage)
	{
		// 11-bit IDs from 0x700 to 0x7FF are the OBD2 request and response range, and the OBD2
		// handler assembles them into messages.
		if (canbusMessage.getId() >= 0x700 && canbusMessage.getId() <= 0x7FF && !canbusMessage.isExtended())
		{
			obd2Handler.handleMessage(canbusMessage);
			// get obd2 messages from the obd2Handler and resolve them
			if (obd2Handler.getRxSize() > 0)
			{
				OBD2Message obd2Mesg = obd2Handler.readMessage();
				// make sure it isn't null
				if (obd2Mesg == null)
					return;
				// let the ScannerMode parse it
				try
				{
					// Parse errors from a mode are logged and dropped so one bad reply does not
					// stop the receive loop.
					scannerMode.parseMessage(obd2Mesg);
				}
				catch (Exception e)
				{
					System.err.println(e);
					e.printStackTrace();
				}
			}
		}
		else
		{
			Iterator<ScannerParameter> itr = parameterMap.iterator();
			while (itr.hasNext())
			{
				ScannerParameter scannerParam = itr.next();
				if (scannerParam instanceof ScannerPassiveParameter)
				{
					ScannerPassiveParameter passiveParam = (ScannerPassiveParameter) scannerParam;
					// Each passive parameter's PID is cast to ScannerPassivePid, and its message
					// ID picks which raw frames feed it. Several parameters may match one frame.
					if (((ScannerPassivePid) passiveParam.getPid()).getMessageId() == canbusMessage.getId())
					{
						passiveParam.parseValue(canbusMessage.getBuffer());
					}
				}
			}
			scannerMode.parseCanbusMessage(canbusMessage);
		}
	}

}
