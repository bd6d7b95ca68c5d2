// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.components.Legend: keeps its settings (the plain charts draw no legend).
package com.github.mikephil.charting.components;

public class Legend
{
    private boolean bEnabled = true;
    private float fTextSize = 10;
    private int iTextColor;

    public void setEnabled(boolean enabled)
    {
        bEnabled = enabled;
    }

    public void setTextSize(float size)
    {
        fTextSize = size;
    }

    public void setTextColor(int color)
    {
        iTextColor = color;
    }
}
