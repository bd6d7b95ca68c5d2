// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps): a camera move, which the blank map does not draw.
package com.google.android.gms.maps;

public final class CameraUpdate
{
    CameraUpdate() {}
}
