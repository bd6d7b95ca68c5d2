// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps): the blank map has no controls to set.
package com.google.android.gms.maps;

public final class UiSettings
{
    UiSettings() {}

    public void setZoomControlsEnabled(boolean enabled) {}

    public void setZoomGesturesEnabled(boolean enabled) {}

    public void setRotateGesturesEnabled(boolean enabled) {}

    public void setMyLocationButtonEnabled(boolean enabled) {}

    public void setCompassEnabled(boolean enabled) {}
}
