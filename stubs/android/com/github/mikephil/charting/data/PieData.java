// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.data.PieData: holds the chart's one data set.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

public class PieData
{
    private final IPieDataSet objDataSet;

    public PieData(IPieDataSet dataSet)
    {
        objDataSet = dataSet;
    }

    public IPieDataSet getDataSet()
    {
        return objDataSet;
    }
}
