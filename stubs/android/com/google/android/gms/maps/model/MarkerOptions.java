// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps).
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    LatLng objPosition;
    String sTitle, sSnippet;
    BitmapDescriptor objIcon;

    public MarkerOptions position(LatLng latLng)
    {
        objPosition = latLng;
        return this;
    }

    public MarkerOptions title(String title)
    {
        sTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet)
    {
        sSnippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        objIcon = icon;
        return this;
    }
}
