// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics: keeps the crash-report settings, sends nothing.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics
{
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private boolean bEnabled;
    private String sUserId;
    private final Map<String, String> mKeys = new HashMap<>();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance()
    {
        return sInstance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled)
    {
        bEnabled = enabled;
    }

    public void setUserId(String identifier)
    {
        sUserId = identifier;
    }

    public void setCustomKey(String key, String value)
    {
        mKeys.put(key, value);
    }
}
