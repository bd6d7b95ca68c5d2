// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps): a marker icon, which the blank map does not draw.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
    BitmapDescriptor() {}
}
