// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.highlight.Highlight: which entry of which data set is selected.
package com.github.mikephil.charting.highlight;

public class Highlight
{
    private final float fX;
    private final int iDataSetIndex;

    public Highlight(float x, int dataSetIndex)
    {
        fX = x;
        iDataSetIndex = dataSetIndex;
    }
}
