/*
 * Describes one numeric field inside a PID message and turns its raw bits into a scaled, clamped
 * and rounded value. parseValue pulls the bytes out of a message itself, while setValueScaled
 * takes an integer that has already been extracted. Both then apply the same mask, sign extension,
 * scale, add, clamp and rounding steps and set the updated flag. Readers get the value through the
 * synchronized getter and can poll or reset the flag.
 */
package scanner;

import java.nio.ByteBuffer;

public class ScannerPassiveParameter implements ScannerParameter
{
	public String name;
	public String description;
	public double value;
	public double minValue;
	public double maxValue;
	public ScannerPid pid;
	public int length;
	public int offset;
	public int mask;
	public int signedBit;
	public double scale;
	/**
	 * Decimal places kept after rounding; three by default.
	 */
	private int precision;
	private String unit;
	private double addValue;
	/**
	 * 1 reads the first byte as most significant; any other value reads it as least significant.
	 */
	private int endian;
	private boolean updated;
	private int yesno;

	public ScannerPassiveParameter()
	{
		name = "";
		description = "";
		value = 0;
		minValue = 0;
		maxValue = 0;
		pid = null;
		length = 0;
		offset = 0;
		mask = 0;
		signedBit = 0;
		scale = 0;
		precision = 3;
		unit = "";
		addValue = 0;
		endian = 1;
		updated = false;
		yesno = 0;
	}
	
	public ScannerPassiveParameter(ScannerPid pid)
	{
		name = "";
		description = "";
		value = 0;
		minValue = 0;
		maxValue = 0;
		this.pid = pid;
		length = 0;
		offset = 0;
		mask = 0;
		signedBit = 0;
		scale = 0;
		precision = 3;
		unit = "";
		addValue = 0;
		endian = 1;
		updated = false;
		yesno = 0;
	}
	
	public synchronized void setValueScaled(int tempValue)
	{
		double tempValue2 = 0.0;
		
		if(mask > 0)
			tempValue &= mask;
		
		// When bit signedBit is set, that bit and every bit above it up to 31 are set: with
		// signedBit 7, 0xFF becomes -1.
		if(signedBit > 0 && ((tempValue & (1 << signedBit)) > 0))
			for(int i=signedBit;i<32;i++)
				tempValue |= (1 << i);
		
		tempValue2 = tempValue;
		
		if(scale != 0.0)
			tempValue2 *= scale;
		
		if(addValue > 0.0 || addValue < 0.0)
			tempValue2 += addValue;
		
		// minValue and maxValue both default to 0, so every result clamps to 0 until they are set.
		if(tempValue2 > maxValue)
			tempValue2 = maxValue;
		else if(tempValue2 < minValue)
			tempValue2 = minValue;

		// round to 'precision' decimal places
		int temp = 1;
		// A precision of 3 gives 1000, so 12.34567 becomes 12345.67, rounds to 12346 and ends as
		// 12.346.
		for(int i=0;i<precision;i++)
			temp *= 10;
		
		tempValue2 *= temp;
		tempValue2 = Math.round(tempValue2);
		tempValue2 /= temp;
		
		value = tempValue2;
		updated = true;
	}
	
	public synchronized void parseValue(ByteBuffer message)
	{
		long tempValue = 0;
		double tempValue2 = 0.0;
		
		//parse value from message (endian 1: first byte is the most significant)
		int i=offset;
		int t=length-1;
		int k = 0;
		// With offset 2 and length 2 over the bytes 0x01, 0x02, the big-endian result is 0x0102 =
		// 258 and the little-endian one is 0x0201 = 513; bytes past the buffer capacity are not
		// read.
		while(t >= 0 && i < message.capacity())
		{
			if(endian == 1)
				tempValue |= ((long)(message.get(i) & 0xFF) << (t*8));
			else
				tempValue |= ((long)(message.get(i) & 0xFF) << (k*8));
			i++;
			t--;
			k++;
		}
		// get(i) reads by absolute index and leaves the position alone; rewinding sets the
		// position back to zero for the next reader of the buffer.
		message.rewind();
		
		if(mask > 0)
			tempValue &= mask;
		
		if(signedBit > 0 && ((tempValue & (1 << signedBit)) > 0))
			for(int bit = signedBit;bit < 32;bit++)
				tempValue |= (1 << bit);
		
		tempValue2 = tempValue;
		
		if(scale != 0.0)
			tempValue2 *= scale;
		
		if(addValue > 0.0 || addValue < 0.0)
			tempValue2 += addValue;
		
		if(tempValue2 > maxValue)
			tempValue2 = maxValue;
		else if(tempValue2 < minValue)
			tempValue2 = minValue;

		// round to 'precision' decimal places
		int temp = 1;
		for(int j=0;j<precision;j++)
			temp *= 10;
		
		tempValue2 *= temp;
		tempValue2 = Math.round(tempValue2);
		tempValue2 /= temp;
		
		value = tempValue2;
		updated = true;
	}
	
	public void setYesno(int yesno) { this.yesno = yesno; }
	
	public void clearUpdatedStatus() { updated = false; }
	
	public void setPid(ScannerPid pid) { this.pid = pid; }
	public void setName(String name) { this.name = name; }
	public void setUnit(String unit) { this.unit = unit; }
	public void setDescription(String description) { this.description = description; }
	public void setLength(int length) { this.length = length; }
	public void setOffset(int offset) { this.offset = offset; }
	public void setScale(double scale) { this.scale = scale; }
	public void setMask(int mask) { this.mask = mask; }
	public void setValue(double value) { this.value = value; }
	public void setSignedBit(int signedBit) { this.signedBit = signedBit; }
	public void setMinValue(double minValue) { this.minValue = minValue; }
	public void setAddValue(double addValue) { this.addValue = addValue; }
	public void setMaxValue(double maxValue) { this.maxValue = maxValue; }
	public void setEndian(int endian) { this.endian = endian; }
	public void setPrecision(int precision) { this.precision = precision; }
	
	public int getYesno() { return yesno; }
	public boolean hasBeenUpdated() { return updated; }
	public String getName() { return name; }
	public int getEndian() { return endian; }
	public String getDescription() { return description; }
	public double getAddValue() { return addValue; }
	public String getUnit() { return unit; }
	public synchronized double getValue() { return value; }
	public double getMaxValue() { return maxValue; }
	public double getMinValue() { return minValue; }
	public int getPrecision() { return precision; }
	public int getLength() { return length; }
	public int getOffset() { return offset; }
	public int getMask() { return mask; }
	public double getScale() { return scale; }
	public ScannerPid getPid() { return pid; }
	public int getSignedBit() { return signedBit; }
}
