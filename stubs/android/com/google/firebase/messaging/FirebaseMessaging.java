// Stand-in for com.google.firebase.messaging.FirebaseMessaging: a local token and topic list, no network.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging
{
    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    private final String sToken = UUID.randomUUID().toString();
    private final Set<String> sTopics = new HashSet<>();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance()
    {
        return sInstance;
    }

    public Task<Void> subscribeToTopic(String topic)
    {
        sTopics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<String> getToken()
    {
        return Tasks.forResult(sToken);
    }
}
