// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps): nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer
{
    private MapsInitializer() {}

    public static synchronized int initialize(Context context)
    {
        return 0;
    }
}
