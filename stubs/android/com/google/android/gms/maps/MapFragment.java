// Stand-in for com.google.android.gms.maps.MapFragment (Google Maps): a blank view whose GoogleMap only keeps what it is given.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment
{
    private GoogleMap objMap;

    public MapFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        objMap = new GoogleMap(inflater.getContext());
        return new View(inflater.getContext());
    }

    /**
     * Before onCreateView this hands null, where Google Maps waits until the map exists.
     */
    public void getMapAsync(final OnMapReadyCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                callback.onMapReady(objMap);
            }
        });
    }
}
