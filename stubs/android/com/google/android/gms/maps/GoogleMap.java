// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps): keeps markers and the info-window adapter; draws nothing.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;

    public interface CancelableCallback
    {
        void onFinish();

        void onCancel();
    }

    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter
    {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Context objContext;
    private final UiSettings objUiSettings = new UiSettings();
    private final List<Marker> lMarkers = new ArrayList<>();
    private InfoWindowAdapter objInfoWindowAdapter;

    GoogleMap(Context context)
    {
        objContext = context;
    }

    public void setMapType(int type) {}

    public UiSettings getUiSettings()
    {
        return objUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled)
    {
        if (enabled && objContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && objContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
    }

    /** A marker's info window is drawn by the adapter set here when the marker is tapped (Marker.showInfoWindow). */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter)
    {
        objInfoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker objMarker = new Marker(options, () -> objInfoWindowAdapter);
        lMarkers.add(objMarker);
        return objMarker;
    }

    public List<Marker> getMarkers()
    {
        return lMarkers;
    }

    public void clear()
    {
        lMarkers.clear();
    }

    /**
     * Camera moves are ignored.
     */
    public void moveCamera(CameraUpdate update) {}

    public void animateCamera(CameraUpdate update) {}

    /**
     * Calls onFinish at once on the calling thread; Google Maps calls it when the animation ends.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback)
    {
        if (callback != null) callback.onFinish();
    }

    /**
     * The listener is dropped, so no info-window click is ever reported.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {}
}
