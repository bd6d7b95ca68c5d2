// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.data.PieDataSet: the slices and how they are drawn.
package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public class PieDataSet
{
    public enum ValuePosition { INSIDE_SLICE, OUTSIDE_SLICE }

    private final List<PieEntry> lValues;
    private int[] iColors = { Color.rgb(140, 234, 255) };
    private boolean bHighlight = true, bDrawValues = true;
    private float fSliceSpace, fValueTextSize = 13;
    private int iValueTextColor = Color.BLACK, iValueLineColor = Color.BLACK;
    private ValuePosition vpX = ValuePosition.INSIDE_SLICE, vpY = ValuePosition.INSIDE_SLICE;
    private IValueFormatter objFormatter;

    /**
     * The label is ignored by this stub; MPAndroidChart keeps it as the data set's label.
     */
    public PieDataSet(List<PieEntry> values, String label)
    {
        lValues = values;
    }

    public void setHighlightEnabled(boolean enabled)
    {
        bHighlight = enabled;
    }

    public void setColors(int... colors)
    {
        iColors = colors;
    }

    public void setColors(int[] colorResIds, Context context)
    {
        iColors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) iColors[i] = context.getResources().getColor(colorResIds[i]);
    }

    public void setDrawValues(boolean enabled)
    {
        bDrawValues = enabled;
    }

    /**
     * Stored as given; MPAndroidChart clamps the space to 0 to 20 dp and converts it to pixels.
     */
    public void setSliceSpace(float spaceDp)
    {
        fSliceSpace = spaceDp;
    }

    public void setValueTextSize(float size)
    {
        fValueTextSize = size;
    }

    public void setValueTextColor(int color)
    {
        iValueTextColor = color;
    }

    public void setValueLineColor(int color)
    {
        iValueLineColor = color;
    }

    public void setXValuePosition(ValuePosition position)
    {
        vpX = position;
    }

    public void setYValuePosition(ValuePosition position)
    {
        vpY = position;
    }

    public void setValueFormatter(IValueFormatter formatter)
    {
        objFormatter = formatter;
    }

    public List<PieEntry> getValues() { return lValues; }

    public int getColor(int index) { return iColors[index % iColors.length]; }

    public boolean isHighlightEnabled() { return bHighlight; }

    public boolean isDrawValuesEnabled() { return bDrawValues; }

    public float getSliceSpace() { return fSliceSpace; }

    public float getValueTextSize() { return fValueTextSize; }

    public int getValueTextColor() { return iValueTextColor; }

    public int getValueLineColor() { return iValueLineColor; }

    public ValuePosition getXValuePosition() { return vpX; }

    public ValuePosition getYValuePosition() { return vpY; }

    /**
     * Null when no formatter was set, where MPAndroidChart returns its default formatter.
     */
    public IValueFormatter getValueFormatter() { return objFormatter; }
}
