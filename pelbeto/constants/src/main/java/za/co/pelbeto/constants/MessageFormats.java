package za.co.pelbeto.constants;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Shared formats for the text sent to the web tier.
 */
public final class MessageFormats {
    /**
     * Station labels for the charts, two digits ("07", "12"). The chart listeners share this instance and
     * DecimalFormat is not thread-safe, so each thread formats with its own.
     */
    public static final Format stationNumberFormat = new Format() {
        private final ThreadLocal<DecimalFormat> twoDigits = ThreadLocal.withInitial(() -> new DecimalFormat("00"));

        @Override
        public StringBuffer format(Object number, StringBuffer toAppendTo, FieldPosition pos) {
            return twoDigits.get().format(number, toAppendTo, pos);
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            return twoDigits.get().parseObject(source, pos);
        }
    };

    private MessageFormats() {
    }
}
