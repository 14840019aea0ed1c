/*
 * Holds one log record (an id, a declared length, a timestamp and payload bytes in a ByteBuffer)
 * and renders them as uppercase hex. Some readers use absolute indexes and leave the buffer
 * position alone. getStrBuffer reads to the end and then rewinds, so later calls see every byte
 * again.
 */
package loggerapp;

import java.nio.ByteBuffer;

public class LogfileMessage {
	private int id;
	private int timestamp;
	private int length;
	private ByteBuffer buffer;
	public LogfileMessage(int id, int length, int timestamp, ByteBuffer buffer) {
		this.id = id;
		this.timestamp = timestamp;
		this.length = length;
		this.buffer = buffer;
	}
	/**
	 * Each two-character pair becomes one byte, so "0AFF" gives 0x0A, 0xFF. With an odd length the
	 * halving drops the last character, and the length argument is stored without being checked
	 * against the bytes parsed.
	 */
	public LogfileMessage(int id, int length, int timestamp, String message) {
		String chunk = "";
		int offset = 0;
		int ptr = 0;
		ByteBuffer buffer = ByteBuffer.allocate(message.length()/2);
		while (ptr < message.length()/2) {
			chunk = message.substring(offset, offset + 2);
			offset += 2;
			buffer.put((byte)(Integer.parseInt(chunk, 16) & 0xFF));
			ptr++;
		}
		// Rewinds so getStrBuffer starts from byte 0.
		buffer.rewind();
		this.id = id;
		this.length = length;
		this.timestamp = timestamp;
		this.buffer = buffer;
	}
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}
	public ByteBuffer getBuffer() {
		return buffer;
	}
	public int getTimestamp() {
		return timestamp;
	}
	/**
	 * Reads from the current position to the limit and pads each byte to two digits (5 becomes
	 * "05", -1 becomes "FF"), then rewinds to position 0.
	 */
	public String getStrBuffer() {
		String retLine = "";
		String tmpLine = "";
		byte element = 0;
		while(buffer.hasRemaining()) {
			element = buffer.get();
			tmpLine = Integer.toString(element & 0xFF, 16).toUpperCase();
			if(tmpLine.length() < 2) {
				tmpLine = "0" + tmpLine;
			}
			retLine = retLine + tmpLine;
		}
		buffer.rewind();
		return retLine;
	}
	/**
	 * Uses an absolute get, so the position does not move; an index outside the capacity returns 0
	 * instead of throwing.
	 */
	public byte getByteAt(int index) {
		if(buffer.capacity() > index && index >= 0) {
			return buffer.get(index);
		} else {
			return 0;
		}
	}
	/**
	 * Same as getByteAt but masked to 0..255, so byte -1 reads as 255.
	 */
	public int getIntAt(int index) {
		if(buffer.capacity() > index && index >= 0) {
			return buffer.get(index) & 0xff;
		} else {
			return 0;
		}
	}
	public String getStrFrom(byte element) {
		String retLine = "";
		retLine = Integer.toString(element & 0xFF, 16).toUpperCase();
		if(retLine.length() < 2) {
			retLine = "0" + retLine;
		}
		return retLine;
	}
	public String getStrAt(int index) {
		byte element = 0;
		String retLine = "";
		element = getByteAt(index);
		retLine = Integer.toString(element & 0xFF, 16).toUpperCase();
		if(retLine.length() < 2) {
			retLine = "0" + retLine;
		}
		return retLine;
	}
	/**
	 * Runs from start inclusive to stop exclusive; indexes out of range show as "00".
	 */
	public String getStrAt(int start, int stop) {
		byte element = 0;
		String retLine = "";
		String chunk = "";
		for(int i = start;i < stop;i++) {
			element = getByteAt(i);
			chunk = Integer.toString(element & 0xFF, 16).toUpperCase();
			if(chunk.length() < 2) {
				chunk = "0" + chunk;
			}
			retLine = retLine + chunk;
		}
		return retLine;
	}
	/**
	 * Unpadded, so id 5 prints as "5".
	 */
	public String getStrId() {
		return Integer.toHexString(id).toUpperCase();
	}
	public String getStrLength() {
		return Integer.toHexString(length).toUpperCase();
	}
	public int getId() {
		return id;
	}
	public int getLength() {
		return length;
	}
	public String toString() {
		return getStrId() + " " + getStrLength() + " " + getStrBuffer();
	}
}
