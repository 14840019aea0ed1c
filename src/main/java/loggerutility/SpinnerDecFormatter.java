/*
 * Converts between spinner text and a scaled integer. Text is parsed as a decimal, multiplied by
 * ten once per calcPrecision step, clamped to the min and max, and rounded to an Integer. An
 * Integer value is divided back down and printed with dispPrecision decimals. DecFormatter is an
 * inner class, so each conversion reads the factory's current settings, and a setter call applies
 * from the next conversion on.
 */
package loggerutility;

import java.text.ParseException;
import java.util.Locale;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

public class SpinnerDecFormatter extends DefaultFormatterFactory {

	/**
	 * Number of decimal digits kept in the stored integer; minValue and maxValue are compared
	 * after scaling, so they are in these scaled units.
	 */
	private int calcPrecision = 0;
    private int dispPrecision = 0;    
    private int minValue = 0;
    private int maxValue = 500000;

    /**
     * Hands out a new DecFormatter on each call rather than sharing one instance.
     */
    public JFormattedTextField.AbstractFormatter getDefaultFormatter() {
        return new DecFormatter();
    }

    public SpinnerDecFormatter(int calcPrecision, int dispPrecision, int minValue, int maxValue) {
        setCalcPrecision(calcPrecision);
        setDispPrecision(dispPrecision);
        setMinValue(minValue);
        setMaxValue(maxValue);
    }
    
    public void setMinValue(int minValue) {
    	this.minValue = minValue;
    }
    
    public void setMaxValue(int maxValue) {
    	this.maxValue = maxValue;
    }

    public void setCalcPrecision(int calcPrecision) {
        this.calcPrecision = calcPrecision;
    }

    public void setDispPrecision(int dispPrecision) {
        this.dispPrecision = dispPrecision;
    }

    private class DecFormatter extends DefaultFormatter {

        @Override
        public Object stringToValue(String text) throws ParseException {
            int i = 0;
            int retval = 0;
            double temp = 0;

            try {
                // Text that is not a number, an empty string included, surfaces as a
                // ParseException so the field can reject the edit.
                temp = Double.parseDouble(text);
            } catch (NumberFormatException nfe) {
                throw new ParseException(text, 0);
            }

            System.out.println("TEMP: " + temp);

            for (i = 0; i < calcPrecision; i++) {
                temp *= 10;
            }

            // Clamping acts on the scaled value before rounding: with calcPrecision 2, "1.234"
            // becomes 123.4 and then 123, while "6000" becomes 600000 and is cut to the default
            // max of 500000. Text "NaN" passes both tests and Math.round turns it into 0.
            if(temp > maxValue) {
            	temp = maxValue;
            } else if(temp < minValue) {
            	temp = minValue;
            }
            
            retval = (int) Math.round(temp);
            
            return new Integer(retval);
        }

        @Override
        public String valueToString(Object value) throws ParseException {
            int i = 0;
            double temp = 0;
            String retString = "";
            // Anything other than an Integer, null included, is shown as "0".
            if (value instanceof java.lang.Integer) {
                 
                temp = ((Integer) value).intValue();

                // Dividing by 10.0 undoes the scaling from stringToValue, so 123 with
                // calcPrecision 2 becomes 1.23 and, with dispPrecision 2, shows as "1.23".
                for (i = 0; i < calcPrecision; i++) {
                    temp = temp / 10.0;
                }               
                
                // Only 1 to 4 decimals are supported; any other dispPrecision, including negative
                // or above 4, shows a whole number. The decimal point is always a dot, as
                // stringToValue parses it.
                switch (dispPrecision) {
                    case 1:
                        retString = String.format(Locale.ROOT, "%.1f", temp);
                        break;
                    case 2:
                        retString = String.format(Locale.ROOT, "%.2f", temp);
                        break;
                    case 3:
                        retString = String.format(Locale.ROOT, "%.3f", temp);
                        break;
                    case 4:
                        retString = String.format(Locale.ROOT, "%.4f", temp);
                        break;
                    default:
                        retString = String.format("%.0f", temp);
                        break;
                }
            } else {
            retString = "0";
            }
            return retString;
        }
    }
}
