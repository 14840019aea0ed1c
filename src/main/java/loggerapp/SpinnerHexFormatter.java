/*
 * Spinner formatter factory that shows integers as uppercase hex with a "0x" prefix and parses
 * typed hex back, clamping it to a minimum and maximum. The inner formatter reads the bounds from
 * the enclosing factory, so setter calls affect later parses.
 */
package loggerapp;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

public class SpinnerHexFormatter extends DefaultFormatterFactory
{
  private int minValue = 0;
  private int maxValue = 0;

  @Override
  public JFormattedTextField.AbstractFormatter getDefaultFormatter()
  {
    return new HexFormatter();
  }

  public SpinnerHexFormatter(int minValue, int maxValue)
  {
    setMinValue(minValue);
    setMaxValue(maxValue);
  }

  public void setMaxValue(int maxValue) {
    this.maxValue = maxValue;
  }

  public void setMinValue(int minValue) {
    this.minValue = minValue;
  }
  
  private class HexFormatter extends DefaultFormatter
  {
    @Override
    public Object stringToValue(String text) throws ParseException
    {
      int retval = 0;
      
      // The prefix is stripped only when digits follow; a bare "0x" goes to the else branch and
      // fails. Both "1F" and "0x1F" give 31.
      if ((text.length() > 2) && (text.charAt(0) == '0') && (text.charAt(1) == 'x'))
      {
        try
        {
          retval = Integer.valueOf(text.substring(2), 16);
        }
        catch(NumberFormatException nfe)
        {
          throw new ParseException(text, 0);
        }
      }
      else
      {
        try
        {
          retval = Integer.valueOf(text, 16);
        }
        catch(NumberFormatException nfe)
        {
          throw new ParseException(text, 0);
        }        
      }

      // Out-of-range input is clamped, not rejected: "0xFFFF" with max 255 gives 255.
      if (retval > SpinnerHexFormatter.this.maxValue)
      {
        retval = SpinnerHexFormatter.this.maxValue;
      }
      else if (retval < SpinnerHexFormatter.this.minValue)
      {
        retval = SpinnerHexFormatter.this.minValue;
      }
      
      return new Integer(retval);
    }
  
    @Override
    public String valueToString(Object value) throws ParseException
    {
      if (value instanceof Long)
      {
        return "0x" + Long.toHexString(((Long)value).intValue()).toUpperCase();
      }
        
      // Negative values print in two's complement, so -1 shows as 0xFFFFFFFF.
      return "0x" + Integer.toHexString(((Integer)value).intValue()).toUpperCase();
    }
  }
}
