// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.components.Description (a type only).
package com.github.mikephil.charting.components;

public class Description {}
