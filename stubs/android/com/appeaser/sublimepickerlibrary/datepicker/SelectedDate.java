// Stand-in for SublimePicker 2.1's com.appeaser.sublimepickerlibrary.datepicker.SelectedDate: the chosen day or range.
package com.appeaser.sublimepickerlibrary.datepicker;

import java.util.Calendar;

public class SelectedDate
{
    private final Calendar calStart, calEnd;

    public SelectedDate(Calendar startDate, Calendar endDate)
    {
        calStart = startDate;
        calEnd = endDate;
    }

    public Calendar getStartDate()
    {
        return calStart;
    }

    public Calendar getEndDate()
    {
        return calEnd;
    }
}
