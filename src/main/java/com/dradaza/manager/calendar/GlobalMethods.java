/*
 * Converts a date string from one SimpleDateFormat pattern to another, returning null instead of
 * throwing when parsing fails.
 */
package com.dradaza.manager.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GlobalMethods {

    public static String convertDate(String inputTime, SimpleDateFormat inputFormat, SimpleDateFormat outputFormat) {
        // Stays null unless both parse and format succeed.
        String str = null;
        try {
            Date date = inputFormat.parse(inputTime);
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }
}
