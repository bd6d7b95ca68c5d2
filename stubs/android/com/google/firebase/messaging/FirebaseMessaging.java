// Stand-in for com.google.firebase.messaging.FirebaseMessaging: a local token; topics are taken, no network.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging
{
    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    /**
     * A random token made once per process, not one issued by Firebase.
     */
    private final String sToken = UUID.randomUUID().toString();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance()
    {
        return sInstance;
    }

    public Task<Void> subscribeToTopic(String topic)
    {
        return Tasks.forResult(null);
    }

    public Task<String> getToken()
    {
        return Tasks.forResult(sToken);
    }
}
