// Stand-in for SublimePicker 2.1's com.appeaser.sublimepickerlibrary.SublimePicker: the framework's DatePicker
// (two for a range: from and to) and TimePicker, with OK and Cancel buttons that report to the listener.
package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SublimePicker extends FrameLayout
{
    public SublimePicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void initializePicker(SublimeOptions options, final SublimeListenerAdapter listener)
    {
        if (options == null) options = new SublimeOptions();
        final boolean bRange = options.bCanPickDateRange;
        boolean bDate = (options.iDisplayOptions & SublimeOptions.ACTIVATE_DATE_PICKER) != 0;
        Context c = getContext();
        removeAllViews();

        final DatePicker dpStart = datePicker(c, options, options.calStart);
        final DatePicker dpEnd = datePicker(c, options, options.calEnd);
        final TimePicker tpTime = new TimePicker(c, null, 0, 0);
        dpStart.setVisibility(bDate ? VISIBLE : GONE);
        dpEnd.setVisibility(bDate && bRange ? VISIBLE : GONE);
        tpTime.setVisibility((options.iDisplayOptions & SublimeOptions.ACTIVATE_TIME_PICKER) != 0 ? VISIBLE : GONE);

        Button btnCancel = new Button(c);
        btnCancel.setText(android.R.string.cancel);
        btnCancel.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                listener.onCancelled();
            }
        });

        Button btnOk = new Button(c);
        btnOk.setText(android.R.string.ok);
        btnOk.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Calendar calStart = day(dpStart), calEnd = bRange ? day(dpEnd) : day(dpStart);
                SelectedDate objDate = calEnd.before(calStart) ? new SelectedDate(calEnd, calStart) : new SelectedDate(calStart, calEnd);
                // Always reports no recurrence and a null rule, whereas the library's picker
                // reports the repeat option and rule the user chose.
                listener.onDateTimeRecurrenceSet(SublimePicker.this, objDate, tpTime.getCurrentHour(), tpTime.getCurrentMinute(),
                        SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
            }
        });

        LinearLayout llButtons = new LinearLayout(c);
        llButtons.addView(btnCancel);
        llButtons.addView(btnOk);

        LinearLayout llPicker = new LinearLayout(c);
        llPicker.setOrientation(LinearLayout.VERTICAL);
        llPicker.addView(dpStart);
        llPicker.addView(dpEnd);
        llPicker.addView(tpTime);
        llPicker.addView(llButtons);

        ScrollView svPicker = new ScrollView(c);
        svPicker.addView(llPicker);
        addView(svPicker);
    }

    // A spinner-mode DatePicker (no style given), kept within the options' date range, showing the given day.
    private static DatePicker datePicker(Context c, SublimeOptions options, Calendar calDay)
    {
        DatePicker dpDay = new DatePicker(c, null, 0, 0);
        dpDay.setCalendarViewShown(false);
        if (options.lMinDate < options.lMaxDate)
        {
            dpDay.setMinDate(options.lMinDate);
            dpDay.setMaxDate(options.lMaxDate);
        }
        if (calDay != null) dpDay.updateDate(calDay.get(Calendar.YEAR), calDay.get(Calendar.MONTH), calDay.get(Calendar.DAY_OF_MONTH));
        return dpDay;
    }

    private static Calendar day(DatePicker dpDay)
    {
        return new GregorianCalendar(dpDay.getYear(), dpDay.getMonth(), dpDay.getDayOfMonth());
    }
}
