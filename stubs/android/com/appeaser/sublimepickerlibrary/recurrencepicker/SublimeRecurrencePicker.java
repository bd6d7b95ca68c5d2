// Stand-in for SublimePicker 2.1's com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker:
// only the RecurrenceOption type; the stand-in picker offers no recurrence.
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public class SublimeRecurrencePicker
{
    public enum RecurrenceOption { DOES_NOT_REPEAT }
}
