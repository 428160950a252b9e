/*
 * Text and date helpers: word capitalization, millisecond-to-text formatting, a LocalDate
 * converter for JavaFX controls, and today's date in the default locale's full style.
 */
package com.valrinia.absuite.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javafx.application.Platform;
import javafx.util.StringConverter;

public class Strings {

    private static final SimpleDateFormat YMD_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat FULL_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Trims, cuts to max characters, lowercases, splits on runs of whitespace and uppercases each
     * word's first letter, joining with single spaces. Example: ("  hELLO   wORLD ", 8) trims to
     * "hELLO   wORLD", cuts to "hELLO   " and returns "Hello".
     */
    public static String capitalizeFully(String str, int max) {
        if (str == null || str.trim().length() == 0) {
            return "";
        }
        String[] split;
        str = str.trim();
        if (str.length() > max) {
            split = str.substring(0, max).toLowerCase().split("\\s+");
        } else {
            split = str.toLowerCase().split("\\s+");
        }
        StringBuilder sb = new StringBuilder();
        for (String part : split) {
            sb.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                sb.append(part.substring(1));
            }
            sb.append(" ");
        }
        return sb.toString().trim();
    }

    public static String formatYMD(Long time) {
        // The Long is read as milliseconds since the epoch; SimpleDateFormat is not thread-safe,
        // so the shared instance is used only on the FX thread and other threads get their own.
        if (Platform.isFxApplicationThread()) {
            return YMD_FORMAT.format(time);
        } else {
            return new SimpleDateFormat("yyyy-MM-dd").format(time);
        }
    }

    public static String formatFULL(Long time) {
        if (Platform.isFxApplicationThread()) {
            return FULL_FORMAT.format(time);
        } else {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time);
        }
    }

    public static final StringConverter<LocalDate> DATE_CONVERTER = new StringConverter<LocalDate>() {

        final DateTimeFormatter DT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        @Override
        public String toString(LocalDate object) {
            return (object == null) ? "" : DT_FORMATTER.format(object);
        }

        @Override
        public LocalDate fromString(String string) {
            // Null or blank text maps to null; text not in yyyy-MM-dd form makes parse throw
            // DateTimeParseException.
            if (string == null || string.isBlank()) {
                return null;
            }
            return LocalDate.parse(string, DT_FORMATTER);
        }

    };

    public static String getFullDate() {
        return DateFormat.getDateInstance(DateFormat.FULL).format(new Date());
    }
    
}
