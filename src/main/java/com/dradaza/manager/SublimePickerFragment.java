/*
 * Hosts the SublimePicker date, time and recurrence picker in a dialog and reports the user's
 * choice through a Callback. The picker options arrive as the "SUBLIME_OPTIONS" argument, and
 * onCreateView builds the picker with mListener. mListener passes a cancel or a finished selection
 * to the callback set by setCallback, then dismisses the dialog.
 */
package com.dradaza.manager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class SublimePickerFragment extends DialogFragment
{

    /**
     * Implemented by the screen that opens the picker. It receives either a cancel or the chosen
     * date, time and recurrence.
     */
    public interface Callback {
        void onCancelled();

        void onDateTimeRecurrenceSet(SelectedDate selectedDate,
                                     int hourOfDay, int minute,
                                     SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                     String recurrenceRule);
    }

    SublimePicker mSublimePicker;
    /**
     * Optional. When it is null, results are dropped but the dialog still closes.
     */
    Callback mCallback;

    /**
     * Listener passed to initializePicker. Both handlers dismiss the dialog whether or not a
     * callback is set.
     */
    SublimeListenerAdapter mListener = new SublimeListenerAdapter() 
    {
        @Override
        public void onCancelled() 
        {
            if (mCallback != null) 
            {
                mCallback.onCancelled();
            }

            dismiss();
        }

        @Override
        public void onDateTimeRecurrenceSet(SublimePicker sublimeMaterialPicker,
                                            SelectedDate selectedDate,
                                            int hourOfDay, int minute,
                                            SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                            String recurrenceRule) 
        {
            if (mCallback != null) 
            {
                // The picker instance argument is not passed on, only the selected values.
                mCallback.onDateTimeRecurrenceSet(selectedDate,
                        hourOfDay, minute,
                        recurrenceOption,
                        recurrenceRule);
            }

            // Should be called after user has made his selection
            dismiss();
        }
    };

    DateFormat mDateFormatter;
    DateFormat mTimeFormatter;
    
    public SublimePickerFragment() 
    {
        super();
        // Dates use the device locale's medium style, and times use the short style.
        mDateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        // The time formatter shows times in the fixed GMT+05:00 zone instead of the device's zone.
        mTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
    }

    /**
     * Must be called before the user confirms or cancels, or the result is not received.
     */
    public void setCallback(Callback callback) 
    {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) 
    {
        mSublimePicker = (SublimePicker) requireActivity().getLayoutInflater().inflate(R.layout.sublime_picker, container);

        // Retrieve the picker options passed to SublimePickerFragment
        SublimeOptions options = null;
        Bundle args = getArguments();
        // Without arguments, options stays null and is passed to initializePicker as it is.
        if (args != null) 
        {
            options = args.getParcelable("SUBLIME_OPTIONS");
        }

        mSublimePicker.initializePicker(options, mListener);

        return mSublimePicker;
    }
}
