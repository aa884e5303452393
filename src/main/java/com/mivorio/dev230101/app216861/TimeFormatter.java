/*
 * Formats milliseconds as minutes and zero-padded seconds, with minutes not capped: 3725000 gives
 * "62:05".
 */
package com.mivorio.dev230101.app216861;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    // Milliseconds as m:ss, e.g. 75000 gives "1:15"
    static String format(int ms) {
        return String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }
}
