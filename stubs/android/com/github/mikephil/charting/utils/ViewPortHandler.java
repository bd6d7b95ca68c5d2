// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.utils.ViewPortHandler (a type only).
package com.github.mikephil.charting.utils;

public class ViewPortHandler {}
