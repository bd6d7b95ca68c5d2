package com.dradaza.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SublimePickerFragmentTest {

    @Test
    public void handsPickedDateAndTimeToCallback() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<String> picked = new ArrayList<>();
        SublimePickerFragment picker = new SublimePickerFragment();
        picker.setCallback(new SublimePickerFragment.Callback() {
            public void onCancelled() {
                picked.add("cancelled");
            }

            public void onDateTimeRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute,
                    SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
                SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
                picked.add(day.format(selectedDate.getStartDate().getTime()) + "/" + day.format(selectedDate.getEndDate().getTime())
                        + " " + hourOfDay + ":" + minute);
            }
        });
        picker.setStyle(SublimePickerFragment.STYLE_NO_TITLE, R.style.DatePickerDialog);
        picker.show(activity.getSupportFragmentManager(), "SUBLIME_PICKER");
        shadowOf(Looper.getMainLooper()).idle();

        List<View> views = new ArrayList<>();
        collect(picker.mSublimePicker, views);
        for (View v : views) {
            if (v instanceof DatePicker) ((DatePicker) v).updateDate(2021, 10, 6);
            if (v instanceof TimePicker) {
                ((TimePicker) v).setHour(14);
                ((TimePicker) v).setMinute(30);
            }
        }
        for (View v : views) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(activity.getString(android.R.string.ok))) v.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[2021-11-06/2021-11-06 14:30]", picked.toString());
        assertFalse(picker.isAdded());
    }

    private static void collect(View v, List<View> views) {
        views.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), views);
        }
    }
}
