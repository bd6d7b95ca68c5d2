// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps): a placed marker; showing its info window (a tap) asks the map's adapter for the window's view.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.function.Supplier;

public final class Marker
{
    private final String sTitle, sSnippet;
    private final Supplier<GoogleMap.InfoWindowAdapter> objAdapter;
    private boolean bInfoWindowShown;

    public Marker(MarkerOptions options, Supplier<GoogleMap.InfoWindowAdapter> adapter)
    {
        sTitle = options.sTitle;
        sSnippet = options.sSnippet;
        objAdapter = adapter;
    }

    public String getTitle()
    {
        return sTitle;
    }

    public String getSnippet()
    {
        return sSnippet;
    }

    /**
     * Only asks the adapter for a view; the view is dropped and nothing is drawn.
     */
    public void showInfoWindow()
    {
        GoogleMap.InfoWindowAdapter objWindow = objAdapter.get();
        if (objWindow != null && objWindow.getInfoWindow(this) == null) objWindow.getInfoContents(this);
        bInfoWindowShown = true;
    }

    public void hideInfoWindow()
    {
        bInfoWindowShown = false;
    }

    public boolean isInfoWindowShown()
    {
        return bInfoWindowShown;
    }
}
