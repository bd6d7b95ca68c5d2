// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps): the marker icon's resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
    final int iResourceId;

    BitmapDescriptor(int resourceId)
    {
        iResourceId = resourceId;
    }
}
