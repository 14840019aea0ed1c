/*
 * Declares what a decoded parameter offers: setters for its identity and PID, for where its bits
 * sit in a message and for how the raw number is converted, then parseValue to read from a
 * ByteBuffer and getValue to return the result.
 */
package scanner;

import java.nio.ByteBuffer;

/**
 * A value decoded from an active or passive PID.
 *
 * @see     ScannerActiveParameter
 * @see     ScannerPassiveParameter
 */
public interface ScannerParameter
{
	public void setName(String name);

	public String getName();

	public void setDescription(String description);

	public String getDescription();

	public void setPid(ScannerPid pid);

	public ScannerPid getPid();

	public void setOffset(int offset);

	public void setLength(int length);

	public void setMinValue(double minValue);

	public void setMaxValue(double maxValue);

	public void setSignedBit(int signedBit);

	public void setMask(int mask);

	public void setScale(double scale);

	public void setPrecision(int precision);

	public void setUnit(String unit);

	public String getUnit();

	public void setEndian(int endian);

	public void setYesno(int yesno);

	public void setAddValue(double addValue);

	public void parseValue(ByteBuffer message);

	public void setValueScaled(int value);

	public double getValue();
}
