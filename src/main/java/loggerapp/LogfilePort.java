/*
 * Reads a binary log file on a background thread, splits its bytes into framed records and queues
 * each one as a LogfileMessage for consumers to take with receiveMessage. openLogfile must come
 * before startPolling, which creates the queue and starts the reader; until then the queue
 * accessors throw a NullPointerException. The reader and the port share the queue under the port's
 * lock. The reader sets the stop flag at end of file or on error, and isDone reports it. Each
 * record with id 0x05 advances the Second from getSecond by one.
 */
package loggerapp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.jfree.data.time.Millisecond;
import org.jfree.data.time.Second;

public class LogfilePort {
	
	private ArrayList<LogfileMessage> rxBuffer;
	private Thread readerThread;
	private Millisecond milSec;
	private volatile Second sec;
	private FileInputStream fis;
	private BufferedInputStream bis;
	
	private boolean stopPolling = false;
	
	private boolean debugging = false;
	
	public LogfilePort() {
		milSec = new Millisecond();
		sec = new Second();
	}
	public boolean openLogfile(File inputFile) {
		try {
			fis = new FileInputStream(inputFile);
			bis = new BufferedInputStream(fis);
			return true;
		} catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
		}
		return false;
	}
	
	public synchronized void closeLogfile() {
		try {
			if(fis != null) {
				fis.close();
			}
		} catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
		}
		try {
			if(bis != null) {
				bis.close();
			}
		} catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
		}
	}
	
	public boolean isDebugging() {
		return debugging;
	}
	
	/**
	 * Used as a condition for when reading the logfile has finished.
	 * @return boolean
	 */
	public synchronized boolean isDone() {
		return stopPolling;
	}
	
	public LogfileMessage readMessage() {
		return receiveMessage();
	}
	
	public int getRxSize() {
		return rxBuffer.size();
	}
	
	public synchronized Second getSecond() {
		return sec;
	}

	public synchronized Millisecond getMilSec() {
		return milSec;
	}
	
	public boolean isRxEmpty() {
		return rxBuffer.isEmpty();
	}
	
	/**
	 * Removes from the front, so records come out in file order; returns null when nothing is
	 * queued.
	 */
	public synchronized LogfileMessage receiveMessage() {
		if(rxBuffer.size() > 0) {
			return rxBuffer.remove(0);
		} else {
			return null;
		}
	}
	
	public void startPolling() {
		rxBuffer = new ArrayList<LogfileMessage>();
		// Without an open file there is nothing to read, so the port is done at once.
		stopPolling = (bis == null);
		if(bis != null) {
			readerThread = new Thread(new LogfileReader(bis));
		}
		if(bis != null) {
			readerThread.start();
		}
	}
	
	public void stopPolling() {
		stopPolling = true;
		if(readerThread != null) {
			readerThread.interrupt();
			readerThread.stop();
		}
		// The stopped reader may not have reached its own close.
		closeLogfile();
	}
	
	private class LogfileReader implements Runnable {
		private FileInputStream fis;
		private BufferedInputStream bis;
		
		public LogfileReader(BufferedInputStream bis) {
			this.bis = bis;
		}
		/**
		 * Locks the port, as receiveMessage does.
		 */
		public void enqueue(LogfileMessage message) {
			synchronized(LogfilePort.this) {
				rxBuffer.add(message);
			}
		}
		
		public void run() {
			int input = 0;
			int rxptr = 0;
			int rxlength = 0;
			int rxid = 0;
			int rxtimestamp = 0;
			ByteBuffer rxbuffer = null;
			boolean rxescape = false;
			// After an unescaped 0xFF a frame is an id byte, a length byte, four big-endian
			// timestamp bytes, then length payload bytes; 0xFE lets the next byte pass as data.
			while(!stopPolling) {
				try {
					input = bis.read();
					if(input != -1) {
						// An unescaped 0xFF drops any partial frame and starts a new one.
						if(input == 0xFF && rxescape != true) {
							rxptr = 0;
							rxlength = 0;
							rxtimestamp = 0;
						} else if(input == 0xFE && rxescape != true) {
							rxescape = true;
						} else {
							if(rxptr == 0) {
								rxid = input;
							} else if(rxptr == 1) {
								rxlength = input;
								rxbuffer = ByteBuffer.allocate(rxlength);
							} else if(rxptr < 6) {
								// rxptr 2 to 5 shift by 24, 16, 8 and 0, so bytes 00 00 01 02 give
								// 258.
								rxtimestamp |= (input << (8*(5-rxptr)));
							} else {
								rxbuffer.put((byte)input);
							}
							// A byte taken while escaped clears the escape, so only the single
							// next byte is literal.
							if(input != 0xFE) {
								rxescape = false;
							}
							if(input == 0xFE && rxescape == true) {
								rxescape = false;
							}
							rxptr++;
						}
						// For FF 05 02 00 00 00 0A 11 22, rxptr reaches 8 = 2+6 and queues id 5,
						// timestamp 10, payload 11 22; rxptr > 1 ensures the length byte was read.
						if(rxptr >= rxlength+6 && rxptr > 1){
							rxbuffer.rewind();
							enqueue(new LogfileMessage(rxid, rxlength, rxtimestamp, rxbuffer));
							if(rxid == 0x05) {
								sec = (Second) sec.next();
							}
							rxid = 0;
							rxptr = 0;
							rxlength = 0;
							rxescape = false;
						}
					} else {
						// read returns -1 at end of file; the loop then exits and isDone turns
						// true.
						stopPolling = true;
					}
				} catch (Exception e) {
					System.err.println(e);
					e.printStackTrace();
					stopPolling = true;
				}
			}
			System.out.println("STOPPING READ!");
			closeLogfile();
			try {
				Thread.sleep(3000);
			} catch (Exception e) {}
		}
	}
}
