// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps): a placed marker; the blank map never opens its info window.
package com.google.android.gms.maps.model;

public final class Marker
{
    private final LatLng objPosition;
    private final String sTitle, sSnippet;
    private final BitmapDescriptor objIcon;

    public Marker(MarkerOptions options)
    {
        objPosition = options.objPosition;
        sTitle = options.sTitle;
        sSnippet = options.sSnippet;
        objIcon = options.objIcon;
    }

    public LatLng getPosition()
    {
        return objPosition;
    }

    public String getTitle()
    {
        return sTitle;
    }

    public String getSnippet()
    {
        return sSnippet;
    }

    public void hideInfoWindow() {}

    public boolean isInfoWindowShown()
    {
        return false;
    }
}
