// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.data.PieEntry: one slice's value and label.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry
{
    private final float fValue;
    private final String sLabel;

    public PieEntry(float value, String label)
    {
        fValue = value;
        sLabel = label;
    }

    public float getValue()
    {
        return fValue;
    }

    public String getLabel()
    {
        return sLabel;
    }
}
