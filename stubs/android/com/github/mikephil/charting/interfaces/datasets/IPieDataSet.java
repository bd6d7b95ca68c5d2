// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.interfaces.datasets.IPieDataSet: what PieChart reads to draw.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public interface IPieDataSet
{
    List<PieEntry> getValues();

    int getColor(int index);

    boolean isHighlightEnabled();

    boolean isDrawValuesEnabled();

    float getSliceSpace();

    float getValueTextSize();

    int getValueTextColor();

    int getValueLineColor();

    PieDataSet.ValuePosition getYValuePosition();

    IValueFormatter getValueFormatter();
}
