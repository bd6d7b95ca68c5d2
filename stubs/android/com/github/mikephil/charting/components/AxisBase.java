// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.components.AxisBase (a type only).
package com.github.mikephil.charting.components;

public abstract class AxisBase {}
