// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps).
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    String sTitle, sSnippet;

    /**
     * The position is dropped.
     */
    public MarkerOptions position(LatLng latLng)
    {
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

    /**
     * The icon is dropped.
     */
    public MarkerOptions icon(BitmapDescriptor icon)
    {
        return this;
    }
}
