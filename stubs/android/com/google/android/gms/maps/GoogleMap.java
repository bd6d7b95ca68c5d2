// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps): keeps markers, camera, map type and listener; draws nothing.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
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
    private LatLng objTarget;
    private float fZoom;
    private int iMapType = MAP_TYPE_NORMAL;
    private boolean bMyLocation;
    private OnInfoWindowClickListener objInfoWindowClickListener;

    GoogleMap(Context context)
    {
        objContext = context;
    }

    public void setMapType(int type)
    {
        iMapType = type;
    }

    public UiSettings getUiSettings()
    {
        return objUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled)
    {
        if (enabled && objContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && objContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");

        bMyLocation = enabled;
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker objMarker = new Marker(options);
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

    public void moveCamera(CameraUpdate update)
    {
        if (update.target != null) objTarget = update.target;
        fZoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update)
    {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback)
    {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
    {
        objInfoWindowClickListener = listener;
    }
}
