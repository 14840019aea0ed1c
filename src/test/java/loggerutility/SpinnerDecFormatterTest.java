/*
 * Checks that SpinnerDecFormatter's text round-trips while the default locale uses a comma decimal
 * separator. The previous locale is restored in finally.
 */
package loggerutility;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import javax.swing.JFormattedTextField.AbstractFormatter;

import org.junit.Test;

public class SpinnerDecFormatterTest {

    @Test
    public void aShownValueCommitsUnderACommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            AbstractFormatter formatter = new SpinnerDecFormatter(2, 2, 0, 500000).getDefaultFormatter();
            // The shown text uses a point even under the German locale, and parsing it must give
            // back 1234.
            String shown = formatter.valueToString(1234);
            assertEquals("12.34", shown);
            assertEquals(1234, formatter.stringToValue(shown));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
