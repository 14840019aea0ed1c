/*
 * Converts a recorded BMS logfile into CSV files, running as a polling thread that drains messages
 * queued by a LogfilePort opened in the constructor. Each message is checksummed, then dispatched
 * on its id. The header (id 1) sets the start time and creates the data file, the definitions (ids
 * 2 and 7) choose which parameters and cells later records carry, and data, event and voltage
 * messages (ids 5, 3 and 4) become timestamped rows. The bitmask arrays, the running calendar and
 * the previous raw timestamp are shared between cases, so definitions must arrive before the
 * records they describe. In peek mode only the header is read, then polling stops.
 */
package loggerapp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import scanner.ScannerActivePid;
import scanner.ScannerParameter;
import scanner.ScannerParameterMap;

public class LoggerHarvester implements Runnable, Serializable {

	private static final long serialVersionUID = 42L;

	private ScannerParameterMap parameterMap;

	/**
	 * Number of data messages dropped between written rows; for example, 2 writes every third data
	 * message.
	 */
	private int skipCount = 0;
	private int skipCurrent = 0;
	private boolean skipCells = false;

	/**
	 * Flag per parameter index, 1 when the id 2 mask selects it; a selected index i is matched to
	 * the parameter whose active PID is 0xF000 + i.
	 */
	int[] loadedParameters = new int[128];
	int[] parameterData = new int[128];
	/**
	 * Last decoded raw value per cell and the id 7 selection flag per cell, both indexed from zero
	 * for "Cell #1".
	 */
	int[] cellVoltages = new int[180];
	int[] cellsLoaded = new int[180];
	File outputDirectory = null;

	File voltageFile = null;
	File dataFile = null;
	FileOutputStream dataOutputStream = null;
	FileOutputStream voltageOutputStream = null;

	ArrayList<File> outputFiles = new ArrayList<File>();

	int logType = 0;
	int logFirmware = 0;
	int logYear = 0;
	int logMonth = 0;
	int logDay = 0;
	int logHour = 0;
	int logMin = 0;
	int logSec = 0;
	boolean headerParsed = false;
	boolean voltageHeaderParsed = false;
	
	boolean peek = false;

	LoggerLoadingDialog loadingDialog;
	
	long totalBytes = 0;
	long processedBytes = 0;
	int totalProgress = 0;

	private int eventStatus = 0;

	BufferedInputStream bis;
	LogfilePort logfilePort;
	/**
	 * Largest raw message timestamp seen so far.
	 */
	int activeTimestamp = 0;

	Calendar logTimestamp;

	SimpleDateFormat timestampFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy");

	public LoggerHarvester(File inputFile, File outputDirectory, ScannerParameterMap parameterMap, boolean peek, LoggerLoadingDialog loadingDialog) {

		logfilePort = new LogfilePort();
		logfilePort.openLogfile(inputFile);
		logfilePort.startPolling();
		this.outputDirectory = outputDirectory;
		this.parameterMap = parameterMap;
		this.peek = peek;
		this.loadingDialog = loadingDialog;
		totalBytes = inputFile.length();
	}

	public void setSkipCells(boolean skipCells) {

		this.skipCells = skipCells;
	}

	public void setSkipCount(int skipCount) {

		this.skipCount = skipCount;
	}

	public File getDataFile() {

		return dataFile;
	}

	public File getVoltageFile() {

		return voltageFile;
	}

	public ArrayList<File> getOutputFiles() {

		return outputFiles;
	}

	public String getFormattedTimestamp() {

		// Two-digit year from the header, so year byte 5 prints as "2005"; it names both output
		// files.
		return String.format("20%02d-%02d-%02d_%02d-%02d-%02d", logYear, logMonth, logDay, logHour, logMin, logSec);
	}

	public int getLogFirmware() {

		return logFirmware;
	}

	public int getLogType() {

		return logType;
	}

	public Calendar getLogDatecode() {

		return logTimestamp;
	}
	
	public int getFileProgress() {
		
		return totalProgress;
	}

	/**
	 *  Polling thread
	 */
	public void run() {

		// Raw timestamp of the previous timed message; the difference is added to logTimestamp, so
		// rows advance by the logged delta rather than restarting from the header time.
		int prevTimestamp = 0;
		int diffTimestamp = 0;
		boolean stopPolling = false;
		int prevProgress = 0;
		// Runs until the port reports done with an empty queue, or until cancel, peek or an
		// output-file failure sets stopPolling.
		while ((!logfilePort.isDone() || !logfilePort.isRxEmpty()) && !stopPolling) {

			try {
				if ((logfilePort == null) || logfilePort.isRxEmpty()) // thread spinner
														// prevention
				{
					try { Thread.sleep(1); } catch (Exception e) { e.printStackTrace(); }
					continue;
				}
				else {

					// decode message
					LogfileMessage logfileMessage = logfilePort.readMessage();

					if (logfileMessage == null) {

						continue;
					}

					// Counts 6 bytes of framing on top of the payload; for example 500 of 2000
					// file bytes gives progress 25.
					processedBytes += logfileMessage.getLength() + 6; // msgid, timestamp, length, data, checksum
					totalProgress = (int)(((double)processedBytes/totalBytes)*100);

					// Cancel is checked after each decoded message, so at most one more message is
					// read before the loop ends and the streams are closed.
					if ((loadingDialog != null) && loadingDialog.getCancelPressed()) {

						stopPolling = true;
						continue;
					}
					else
					{
						if ((totalProgress != prevProgress) && (loadingDialog != null)) {
							
							loadingDialog.setProgressValue(totalProgress);
						}
						prevProgress = totalProgress;
					}

					// Sum of id, length, the four timestamp bytes and every payload byte but the
					// last, kept to 8 bits and compared with that last byte.
					int checksum = logfileMessage.getId() + logfileMessage.getLength();
					checksum += (logfileMessage.getTimestamp() & 0xFF000000) >> 24;
					checksum += (logfileMessage.getTimestamp() & 0x00FF0000) >> 16;
					checksum += (logfileMessage.getTimestamp() & 0x0000FF00) >> 8;
					checksum += (logfileMessage.getTimestamp() & 0x000000FF);

					for (int i = 0; i < logfileMessage.getLength() - 1; i++) {

						checksum += logfileMessage.getByteAt(i) & 0xFF;
					}

					checksum &= 0xFF;

					if ((checksum & 0xFF) != (logfileMessage.getByteAt(logfileMessage.getLength() - 1) & 0xFF)) {
						
						System.out.println("CHECKSUM ERROR: " + checksum + " " + (logfileMessage.getByteAt(logfileMessage.getLength() - 1) & 0xFF));
						System.out.println("CHECKMESG: " + logfileMessage + " " + logfileMessage.getLength() + " ID:" + logfileMessage.getId());
						// A bad message is only printed and skipped; it still counted toward
						// progress.
						continue;
					}

					if (logfileMessage.getTimestamp() > activeTimestamp)	{

						activeTimestamp = logfileMessage.getTimestamp();				
					}

					// Before a header arrives only ids 1 and 7 are handled; in peek mode
					// everything but the header is ignored.
					if (((headerParsed || (logfileMessage.getId() == 1) || (logfileMessage.getId() == 7))) && !((peek) && (logfileMessage.getId() != 1)) ) {

						switch (logfileMessage.getId()) {

						case 4:	// Voltage message

							String voltageLine = "";
							int curAmps = 0;

							// Without a voltage header (skipCells, or no id 7 yet) the cell
							// selection is unknown, so voltage messages write nothing.
							if (voltageHeaderParsed) {

								diffTimestamp = logfileMessage.getTimestamp() - prevTimestamp;

								// A timestamp at or below the previous one leaves the clock
								// unchanged, but prevTimestamp still moves to it.
								if (diffTimestamp > 0) {

									logTimestamp.setTimeInMillis(logTimestamp.getTimeInMillis() + (diffTimestamp));
								}

								prevTimestamp = logfileMessage.getTimestamp();

								// Payload starts with a big-endian 16-bit current in tenths of an
								// amp, then two bytes per selected cell in cell order.
								curAmps = (logfileMessage.getIntAt(0) << 8) | logfileMessage.getIntAt(1);

								// sign-extend the 16-bit current value
								if ((curAmps & 0x8000) > 0) {

									// For example 0xFF9C becomes -100, written as -10.0.
									curAmps |= 0xFFFF0000;
								}

								voltageLine = timestampFormat.format(logTimestamp.getTime()) + "," + (curAmps / 10.0);

								for (int i = 0, k = 2; i < 180; i++) {

									if (cellsLoaded[i] == 1) {

										cellVoltages[i] = (logfileMessage.getIntAt(k) << 8) | logfileMessage.getIntAt(k+1);

										k += 2;

										// Raw value in tenths of a millivolt: 37000 prints as
										// 3.700.
										voltageLine += "," + String.format("%.3f",(cellVoltages[i] / 10000.0));
									}
								}

								voltageLine += System.getProperty("line.separator");

								voltageOutputStream.write(voltageLine.getBytes());
							}

							break;

						case 5:	// Data message

							int paramWork = 0;
							String outputLine = "";

							// Skipped messages do not update prevTimestamp, so the next written
							// row jumps by the whole gap.
							if (skipCurrent < skipCount) {

								skipCurrent++;
								break;
							}

							skipCurrent = 0;

							diffTimestamp = logfileMessage.getTimestamp() - prevTimestamp;

							if (diffTimestamp > 0) {

								logTimestamp.setTimeInMillis(logTimestamp.getTimeInMillis() + (diffTimestamp));
							}

							prevTimestamp = logfileMessage.getTimestamp();

							outputLine = timestampFormat.format(logTimestamp.getTime()) + "," + eventStatus;

							for (int i = 0, k = 0; i < 128; i++) {

								if (loadedParameters[i] == 1) {

									// paramWork equals i here; k advances only for selected
									// parameters, so payload pairs map to the selected indices in
									// ascending order.
									parameterData[paramWork] = (logfileMessage.getIntAt(k) << 8) | logfileMessage.getIntAt(k+1);

									k += 2;

									Iterator<ScannerParameter> itr = parameterMap.iterator();

									while (itr.hasNext()) {

										ScannerParameter param = itr.next();

										if (param.getPid() instanceof ScannerActivePid) {

											ScannerActivePid activePid = (ScannerActivePid)param.getPid();

											if (activePid.getPid() == (0xF000 + paramWork)) {

												// Stores the scaled value in the shared parameter so
												// a later event row can repeat it.
												param.setValueScaled(parameterData[paramWork]);
												outputLine += "," + param.getValue(); 
											}
										}
									}
								}

								paramWork++;
							}

							outputLine += System.getProperty("line.separator");

							dataOutputStream.write(outputLine.getBytes());

							break;

						case 6:	// CAN message

							int canId = 0;
							int canLen = 0;

							canId |= (logfileMessage.getIntAt(0) << 24);
							canId |= (logfileMessage.getIntAt(1) << 16);
							canId |= (logfileMessage.getIntAt(2) << 8);
							canId |= (logfileMessage.getIntAt(3));

							canLen = logfileMessage.getIntAt(4);

							String canMessageStr = String.format("t%03x%x", canId, canLen);

							for (int k=0; k < canLen; k++) {

								canMessageStr += String.format("%X",logfileMessage.getIntAt(5+k));
							}

							break;

						case 2:	// Parameter count definition

							int paramNum = 0;
							String headerLine = "";

							headerLine = "Time,Event Status";

							// 16 mask bytes give 128 parameters, least significant bit first: bit
							// k of byte i selects parameter i*8 + k.
							for (int i = 0; i < 16; i++) {

								int byteWork = logfileMessage.getByteAt(i);

								for (int k = 0; k < 8; k++) {

									if ((byteWork & (1 << k)) > 0) {

										loadedParameters[paramNum] = 1;
									}
									else
									{
										loadedParameters[paramNum] = 0;
									}

									if (loadedParameters[paramNum] == 1) {

										Iterator<ScannerParameter> itr = parameterMap.iterator();

										while (itr.hasNext()) {

											ScannerParameter param = itr.next();

											if (param.getPid() instanceof ScannerActivePid) {

												ScannerActivePid activePid = (ScannerActivePid)param.getPid();

												if (activePid.getPid() == (0xF000 + paramNum)) {

													headerLine += "," + param.getName(); 
												}
											}
										}
									}

									paramNum++;
								}
							}

							headerLine += System.getProperty("line.separator");

							dataOutputStream.write(headerLine.getBytes());

							System.out.print(headerLine);
							break;

						case 1:	// File header

							// Only the first header sets the time and opens the data file; later
							// headers are passed over.
							if (!headerParsed) {

								logType = logfileMessage.getByteAt(0);
								logFirmware = logfileMessage.getByteAt(1);
								logYear = logfileMessage.getByteAt(2);
								logMonth = logfileMessage.getByteAt(3);
								logDay = logfileMessage.getByteAt(4);
								logHour = logfileMessage.getByteAt(5);
								logMin = logfileMessage.getByteAt(6);
								logSec = logfileMessage.getByteAt(7);

								// Year byte is offset from 2000 and Calendar months count from
								// zero, hence the +2000 and -1.
								logTimestamp = new GregorianCalendar(logYear + 2000, logMonth - 1, logDay, logHour, logMin, logSec);

								// Message timestamps restart relative to this header time.
								prevTimestamp = 0;

								if (!peek) {

									try {

										dataFile = new File(outputDirectory.getAbsolutePath() + File.separator + getFormattedTimestamp() + "_bmsdata.csv");
										dataOutputStream = new FileOutputStream(dataFile);
										outputFiles.add(dataFile);

									} catch (Exception e) {

										e.printStackTrace();
										// Without its data file the log cannot be converted, so the
										// harvest ends here.
										logfilePort.stopPolling();
										stopPolling = true;
									}
								}
							}

							headerParsed = true;

							// Peek mode needs only header fields such as type, firmware and
							// timestamp, so reading ends here.
							if (peek) {

								logfilePort.stopPolling();
								stopPolling = true;
							}

							break;

						case 3:	// Event message

							System.out.println("EVENT MESSAGE: " + logfileMessage);

							// The event row is written with status 1 and the status drops back to
							// 0, so data rows always show 0.
							eventStatus = 1;

							int paramEventWork = 0;
							String eventLine = "";

							diffTimestamp = logfileMessage.getTimestamp() - prevTimestamp;

							if (diffTimestamp > 0) {

								logTimestamp.setTimeInMillis(logTimestamp.getTimeInMillis() + (diffTimestamp));
							}

							prevTimestamp = logfileMessage.getTimestamp();

							eventLine = timestampFormat.format(logTimestamp.getTime()) + "," + eventStatus;

							// Repeats the values last set by a data message for each selected
							// parameter; no values are read from the event payload.
							for (int i = 0; i < 128; i++) {

								if (loadedParameters[i] == 1) {

									Iterator<ScannerParameter> itr = parameterMap.iterator();

									while (itr.hasNext()) {

										ScannerParameter param = itr.next();

										if (param.getPid() instanceof ScannerActivePid) {

											ScannerActivePid activePid = (ScannerActivePid)param.getPid();

											if (activePid.getPid() == (0xF000 + paramEventWork)) {

												eventLine += "," + param.getValue(); 
											}
										}
									}
								}

								paramEventWork++;
							}

							eventStatus = 0;

							eventLine += System.getProperty("line.separator");

							dataOutputStream.write(eventLine.getBytes());

							break;

						case 7:	// Cell voltage header

							String voltageHeader = "";
							int voltageParam = 0;

							// continue rather than break, but both just move to the next message.
							if (skipCells) {

								continue;
							}

							try {

								voltageFile = new File(outputDirectory.getAbsolutePath() + File.separator + getFormattedTimestamp() + "_cellvoltages.csv");
								voltageOutputStream = new FileOutputStream(voltageFile);
								outputFiles.add(voltageFile);

							} catch (Exception e) {

								e.printStackTrace();
								// Without its cell voltage file the log cannot be converted whole,
								// so the harvest ends here and hands on no output file.
								outputFiles.clear();
								logfilePort.stopPolling();
								stopPolling = true;
								continue;
							}

							voltageHeaderParsed = true;

							voltageHeader = "Time,Amperage";

							// 23 bytes read most significant bit first: bit 7 of byte 0 is cell
							// #1; the 180 cap ignores the last 4 of the 184 bits.
							for (int i = 0; i < 23; i++) {

								int byteWork = logfileMessage.getByteAt(i) & 0xFF;

								for (int k = 7; (k >= 0) && (voltageParam < 180); voltageParam++, k--) {

									if ((byteWork & (1 << k)) > 0) {

										cellsLoaded[voltageParam] = 1;
										voltageHeader += ",Cell #" + (voltageParam+1);
									}
									else
									{
										cellsLoaded[voltageParam] = 0;
									}
								}
							}

							voltageHeader += System.getProperty("line.separator");

							voltageOutputStream.write(voltageHeader.getBytes());

							break;
						}
					}
				}
			} 
			catch (Exception e) {

				// Any failure in one message, such as a missing stream or short payload, is
				// printed and the loop goes on to the next message.
				System.err.println(e);
				e.printStackTrace();
			}			
		}

		// Each stream is closed in its own try so one failure does not leave the other open.
		try {

			if (dataOutputStream != null) {

				dataOutputStream.close();
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		try {

			if (voltageOutputStream != null) {

				voltageOutputStream.close();
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		System.out.println("DONE READING MESSAGES IN HARVESTER!");
	}

	public int getRX() {

		// The messages waiting on the logfile port this harvester reads from.
		return logfilePort.getRxSize();
	}
}
