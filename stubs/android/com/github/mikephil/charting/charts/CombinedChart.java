// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.charts.CombinedChart: the app only names the type; an empty view.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CombinedChart extends View
{
    public CombinedChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
