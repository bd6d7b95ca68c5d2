// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.highlight.Highlight: a selected entry, handed to the listener.
package com.github.mikephil.charting.highlight;

public class Highlight
{
    /**
     * Both arguments are dropped here; the library's Highlight keeps them.
     */
    public Highlight(float x, int dataSetIndex) {}
}
