// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.data.Entry (the base type of the entries).
package com.github.mikephil.charting.data;

public class Entry {}
