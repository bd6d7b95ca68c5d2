// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.components.Legend: the plain charts draw no legend.
package com.github.mikephil.charting.components;

public class Legend
{
    public void setEnabled(boolean enabled) {}

    public void setTextSize(float size) {}

    public void setTextColor(int color) {}
}
