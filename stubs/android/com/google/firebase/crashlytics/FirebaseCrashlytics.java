// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics: takes the crash-report settings, sends nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics
{
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance()
    {
        return sInstance;
    }

    /**
     * Ignored, like the user id and keys.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {}

    public void setUserId(String identifier) {}

    public void setCustomKey(String key, String value) {}
}
