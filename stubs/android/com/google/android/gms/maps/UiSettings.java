// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps): keeps the flags.
package com.google.android.gms.maps;

public final class UiSettings
{
    private boolean bZoomControls, bZoomGestures, bRotateGestures, bMyLocationButton, bCompass;

    UiSettings() {}

    public void setZoomControlsEnabled(boolean enabled)
    {
        bZoomControls = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled)
    {
        bZoomGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled)
    {
        bRotateGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled)
    {
        bMyLocationButton = enabled;
    }

    public void setCompassEnabled(boolean enabled)
    {
        bCompass = enabled;
    }
}
