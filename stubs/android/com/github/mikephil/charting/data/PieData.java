// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.data.PieData: holds the chart's one data set.
package com.github.mikephil.charting.data;

public class PieData
{
    private final PieDataSet objDataSet;

    public PieData(PieDataSet dataSet)
    {
        objDataSet = dataSet;
    }

    public PieDataSet getDataSet()
    {
        return objDataSet;
    }
}
