// Stand-in for SublimePicker 2.1's com.appeaser.sublimepickerlibrary.helpers.SublimeOptions: which pickers show,
// whether a date range may be picked, the allowed dates and the preselected range.
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class SublimeOptions implements Parcelable
{
    /**
     * Only DATE_PICKER exists here; the library's Picker also lists the time and repeat-option
     * pickers.
     */
    public enum Picker { DATE_PICKER }

    public static final int ACTIVATE_DATE_PICKER = 1, ACTIVATE_TIME_PICKER = 2;

    // Read by SublimePicker.
    public int iDisplayOptions = ACTIVATE_DATE_PICKER | ACTIVATE_TIME_PICKER;
    public boolean bCanPickDateRange;
    public long lMinDate, lMaxDate;
    public Calendar calStart, calEnd;

    public SublimeOptions() {}

    // Every activated picker is shown at once, so there is no first picker to choose.
    public SublimeOptions setPickerToShow(Picker picker)
    {
        return this;
    }

    /**
     * Stores any value, whereas the library's setter throws IllegalArgumentException for invalid
     * display options.
     */
    public SublimeOptions setDisplayOptions(int displayOptions)
    {
        iDisplayOptions = displayOptions;
        return this;
    }

    public SublimeOptions setCanPickDateRange(boolean canPickDateRange)
    {
        bCanPickDateRange = canPickDateRange;
        return this;
    }

    public SublimeOptions setDateRange(long minDate, long maxDate)
    {
        lMinDate = minDate;
        lMaxDate = maxDate;
        return this;
    }

    public SublimeOptions setDateParams(Calendar startDate, Calendar endDate)
    {
        calStart = startDate;
        calEnd = endDate;
        return this;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(iDisplayOptions);
        out.writeInt(bCanPickDateRange ? 1 : 0);
        out.writeLong(lMinDate);
        out.writeLong(lMaxDate);
        out.writeSerializable(calStart);
        out.writeSerializable(calEnd);
    }

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>()
    {
        public SublimeOptions createFromParcel(Parcel in)
        {
            SublimeOptions options = new SublimeOptions();
            options.iDisplayOptions = in.readInt();
            options.bCanPickDateRange = in.readInt() == 1;
            options.lMinDate = in.readLong();
            options.lMaxDate = in.readLong();
            options.calStart = (Calendar) in.readSerializable();
            options.calEnd = (Calendar) in.readSerializable();
            return options;
        }

        public SublimeOptions[] newArray(int size)
        {
            return new SublimeOptions[size];
        }
    };
}
