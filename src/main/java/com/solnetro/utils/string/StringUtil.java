package com.solnetro.utils.string;

public class StringUtil {

    /**
     * Parses the digits of text from index up to the first non-digit.
     */
    public static int parseInteger(String text, int index) {
        int end = index;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return Integer.parseInt(text.substring(index, end));
    }
}
