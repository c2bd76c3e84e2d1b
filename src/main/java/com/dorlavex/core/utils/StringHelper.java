/*
 * Provides small static string helpers for blank checks, minute labels, trimming arrays and
 * splitting comma lists.
 */
package com.dorlavex.core.utils;

public class StringHelper {

    public static boolean isNullOrEmptyTrimmed(String string) {
        return (string == null || string.trim().equals(""));
    }

    /**
     * Example: "" gives "n/a", "0" gives "due" and "7" gives "7 min"; min must not be null.
     */
    public static String createFormattedMinuteString(String min) {
        String minuteString;
        if (min.equals("")) {
            minuteString = "n/a";
        } else if (min.equals("0")) {
            minuteString = "due";
        } else {
            minuteString = min + " min";
        }
        return minuteString;
    }

    /**
     * Returns a new array of the same length, with null entries turned into empty strings.
     */
    public static String[] createTrimmedStringArray(String[] inStringArray) {
        int length = inStringArray.length;
        String[] trimmedStringArray = new String[length];

        for (int i = 0; i < length; i++) {
            String inString = inStringArray[i];
            String trimmedStr = "";
            if (inString != null) {
                trimmedStr = inString.trim();
            }
            trimmedStringArray[i] = trimmedStr;
        }

        return trimmedStringArray;
    }

    public static String[] createStringArrayFromCsvString(String csvString) {
        // Splits only where a comma is followed by at least one whitespace character, so "a, b,c"
        // yields "a" and "b,c".
        return csvString.split(",\\s+");
    }
}
